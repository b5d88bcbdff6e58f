/*
 * Builds request payloads for a remote application server, sends them over HTTP and reads the JSON
 * replies. Most builders start from the same identifying fields taken from ConfigurationApp:
 * session id, terminal id, branch, node and md5node. They then add fields for their own call and
 * return a JsonObject. sendDataToServer writes such an object as the POST body, puts its
 * plain-text parameters in the URL query and returns the raw reply text. parserResultServerToJson
 * and parserResultServerToJsonWithoutMsg turn that text into a JsonObject keyed by "result". Two
 * static fields are shared by every caller: the isWorking flag, which refuses overlapping
 * sendDataToServer calls, and the cached hardware-address id.
 */
package br.com.quabeto.pdv.engines;

import br.com.quabeto.pdv.beans.BeanCustomer;
import br.com.quabeto.pdv.beans.BeanCustomerAccord;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javafx.scene.control.Alert.AlertType;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

/**
 * Singleton holding no instance fields; the state that matters lives in the static fields below,
 * so it is shared across the whole process.
 */
public class CommServerApplication {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static CommServerApplication singleton_Communication = null;
	/**
	 * True only while sendDataToServer is between its own check and its finally block. While it is
	 * set, any other sendDataToServer call returns a "-" error JSON without touching the network.
	 * sendSimpleDataToServer ignores it.
	 */
	private static boolean isWorking = false;
	/**
	 * Filled only after a successful lookup in getUniqueID_PDV. A failed lookup leaves it null, so
	 * the next call tries the lookup again.
	 */
	private static String myMAC_Add = null;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private CommServerApplication() {
	}

	// Retorna o ID de proteção do microcomputador atual. Na real, coleta o mac address
	public String getUniqueID_PDV() {
		
		// Ja foi carregado?
		if (myMAC_Add != null) return myMAC_Add;
		
		// Any failure in the lookup below lands in the catch and yields the fallback text. This
		// covers getByInetAddress returning null when no interface owns the address, and
		// getHardwareAddress returning null, for example on a loopback-only host; each of these
		// ends in a NullPointerException.
		try {
			InetAddress ip = InetAddress.getLocalHost();

			// The interface is chosen by the address the local host name resolves to, so the
			// resulting id depends on how the host name resolves.
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);

			byte[] mac = network.getHardwareAddress();

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				// Each byte becomes two uppercase hex digits, with a dash after every byte except
				// the last. Byte is formatted as unsigned, so negative bytes print correctly:
				// {0x00, 0x1A, (byte)0xF0} gives "00-1A-F0".
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
			}

			// Cached before returning, so later calls skip the network-interface lookup.
			myMAC_Add = sb.toString();
			
			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fixed fallback text, not cached. It is what formatParametersSetSeqNFC_e and
		// formatParametersLoadDadosPDV send as unique_id_hash when the lookup fails.
		return "falha_em_getUniqueID_PDV";

	}

	/**
	 * Lazily creates the single instance on first use; the check and the assignment are not
	 * locked.
	 */
	public static CommServerApplication getInstance() {

		if (singleton_Communication == null) {
			singleton_Communication = new CommServerApplication();
		}

		return singleton_Communication;
	}

	/**
	 * Sends the common header plus an access type fixed at 2 and the caller's id_cfg132.
	 */
	public JsonObject formatParametersRequestStatusExtraDiscount(ConfigurationApp configApp, int id_cfg132) throws Exception {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		// Header used throughout the class. id_session and md5node come from the logged session,
		// so a session must already exist. JsonObject.getString throws if a key is missing or not
		// a string. filial_app must parse as an int, or Integer.parseInt throws
		// NumberFormatException.
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		// Hard-coded access type 2. formatParametersRequestSpecificAccess and
		// formatParametersCollaboratorAccess take this value as an argument instead.
		parameters.add("id_cfg130", 2);
		parameters.add("id_cfg132", id_cfg132);

		return parameters.build();

	}

	/**
	 * Common header plus the destination phone and message text, both passed through unchanged.
	 */
	public JsonObject formatParametersRequestAddSMS(ConfigurationApp configApp, String foneDest, String smstext) throws Exception {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		parameters.add("fone_dest", foneDest);
		parameters.add("text", smstext);

		return parameters.build();

	}

	/**
	 * Common header plus the long URL, and the server that shortens it, read from the url_app
	 * property.
	 */
	public JsonObject formatParametersRequestShortLink(ConfigurationApp configApp, String urlFull) throws Exception {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		parameters.add("url_full", urlFull);
		parameters.add("url_server_shortlink", configApp.getConfigFile().getProperty("url_app").toString());

		return parameters.build();
	}

	/**
	 * Payload for simulating instalments of a payment modality for a given customer and accord.
	 * All three beans must be non-null because their getters are called unconditionally.
	 */
	public JsonObject formatParametersRequestSimulateParcels(ConfigurationApp configApp, BeanPayment modalidade,
			BeanCustomer customer, BeanCustomerAccord convenio, boolean retorna_ticket) throws Exception {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		// Remaining-balance calculation is always requested; only the printable ticket is
		// optional.
		parameters.add("calcular_saldo_restante", true);
		parameters.add("retornar_ticket_impressao", retorna_ticket);

		parameters.add("id_car110", customer.getId_car110());
		parameters.add("id_car105", convenio.getId_car105());

		parameters.add("d_modalidade", modalidade.getDescription());
		// The modality amount is converted to a double so the JSON carries a plain number.
		parameters.add("vlr_modalidade", modalidade.getBd_Value().doubleValue());

		// Montando a filtragem por bases de dados
		StringBuilder strDatas = new StringBuilder();
		// Each enabled data base appends a comma and its number, giving a comma-led list.
		if (modalidade.isUseDataBase1()) strDatas.append(",1");
		if (modalidade.isUseDataBase2()) strDatas.append(",2");
		if (modalidade.isUseDataBase3()) strDatas.append(",3");
		if (modalidade.isUseDataBase4()) strDatas.append(",4");
		if (modalidade.isUseDataBase5()) strDatas.append(",5");
		if (modalidade.isUseDataBase6()) strDatas.append(",6");
		String datas_base = strDatas.toString();
		// Drops the leading comma. Bases 2 and 5 give ",2,5", which becomes "2,5". With no base
		// enabled the string stays empty and "" is sent.
		if (datas_base.startsWith(",")) datas_base = datas_base.substring(1, datas_base.length());
		parameters.add("datas_base", datas_base);

		return parameters.build();
	}

	/**
	 * Builds a URL query string, not JSON, with the same identifiers plus the user CPF. Values are
	 * concatenated as they are; only formatParametersLogin applies URLEncoder. paramSuffix is
	 * appended directly, so it must begin with "&" to form new pairs, e.g. "&id_x=5".
	 */
	public String getURLBase(ConfigurationApp configApp, String paramSuffix) {

		StringBuilder parameters = new StringBuilder();
		parameters.append("id_session=" + configApp.getSessionLogged().getString("id_session"));
		// The terminal id goes out twice, as idmac and as id_machine.
		parameters.append("&idmac=" + configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.append("&id_machine=" + configApp.getConfigFile().getProperty("id_pdv").toString());
		// filial_app is parsed to int and written back as text, so a non-numeric branch throws
		// NumberFormatException here too.
		parameters.append("&id_fg=" + Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.append("&node=" + configApp.getConfigFile().getProperty("node_app").toString());
		parameters.append("&md5node=" + configApp.getSessionLogged().getString("md5node"));
		parameters.append("&id_user=" + configApp.getLoginCPF());
		parameters.append(paramSuffix);

		return parameters.toString();
	}

	/**
	 * Payload for a supervisor-authorized access of the given type. It is built from an
	 * authorization object that must hold reason and id_cfg104.
	 */
	public JsonObject formatParametersRequestSpecificAccess(ConfigurationApp configApp, JsonObject objAcesso, String chaveamentoUnico,
			String obsAdicionais, int tipoAcesso) throws Exception {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		parameters.add("id_cfg130", tipoAcesso);
		parameters.add("chaveamento_unico", chaveamentoUnico);
		// Reason and extra notes are joined with no separator: "Troca" + " item 3" gives "Troca
		// item 3".
		parameters.add("obs_operador", objAcesso.getString("reason") + obsAdicionais);
		parameters.add("id_cfg104_gestor", objAcesso.getInt("id_cfg104"));

		// Manual credentials are sent only when cpf_manual is present. pass_manual must then exist
		// as well, or getString throws.
		if (objAcesso.containsKey("cpf_manual")) {
			parameters.add("cpf_manual", objAcesso.getString("cpf_manual"));
			parameters.add("pass_manual", objAcesso.getString("pass_manual"));
		}

		return parameters.build();
	}

	/**
	 * Common header plus the requested access type.
	 */
	public JsonObject formatParametersCollaboratorAccess(ConfigurationApp configApp, int id_cfg130) throws Exception {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		parameters.add("id_cfg130", id_cfg130);

		return parameters.build();
	}

	/**
	 * Cross-selling lookup for one main product. The branch is sent twice, once as the caller's
	 * branch and once as the filter branch.
	 */
	public JsonObject formatParametersLoadProductsCrossSelling(ConfigurationApp configApp, int idProdPrinc) throws Exception {
		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("id_cfg100_filter", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		parameters.add("is_prod_principal", true);
		parameters.add("is_from_venda", true);

		parameters.add("id_est120", idProdPrinc);

		return parameters.build();

	}

	/**
	 * Payload to load this terminal's data. It includes the locally stored NFC-e sequence numbers
	 * for the online and offline series.
	 */
	public JsonObject formatParametersLoadPDVInfo(ConfigurationApp configApp, int pdv_mode) throws Exception {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		BeanUtilPDV utilPdv = new BeanUtilPDV();
		// -1 stands for "no PDV info loaded yet". With -1 the file names become seq_nfce_on_-1.cfg
		// and seq_nfce_off_-1.cfg.
		int id_cfg117_serie_on = -1;
		int id_cfg117_serie_off = -1;
		if (configApp.getJsonInfoPDV() != null) {

			// Both series ids come from the nested cfg113_1 object, which must exist once PDV info
			// is present.
			id_cfg117_serie_on = configApp.getJsonInfoPDV().getJsonObject("cfg113_1").getInt("serie_on");
			id_cfg117_serie_off = configApp.getJsonInfoPDV().getJsonObject("cfg113_1").getInt("serie_off");

		}

		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg113", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100_find", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("pdv_mode", pdv_mode);

		// Reads root_path/live_configs/seq_nfce_on_<serie>.cfg using the platform separator. With
		// serie 3 on Windows and root_path C:\pdv, that is C:\pdv\live_configs\seq_nfce_on_3.cfg.
		// The text read is sent as is.
		parameters.add("my_id_pdv_nfce_on", utilPdv
				.readStrContentFile(configApp.getConfigFile().getProperty("root_path") + System.getProperty("file.separator")
						+ "live_configs" + System.getProperty("file.separator") + "seq_nfce_on_" + id_cfg117_serie_on + ".cfg")
				.toString());
		// Same lookup for the offline series file.
		parameters.add("my_id_pdv_nfce_off", utilPdv
				.readStrContentFile(configApp.getConfigFile().getProperty("root_path") + System.getProperty("file.separator")
						+ "live_configs" + System.getProperty("file.separator") + "seq_nfce_off_" + id_cfg117_serie_off + ".cfg")
				.toString());

		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		return parameters.build();
	}

	/**
	 * Daily cashier query. MAC_PC carries the configured id_pdv, not the hardware address from
	 * getUniqueID_PDV. info_completa "N" asks for the short form.
	 */
	public JsonObject formatParametersLoadDaily_Cashier(ConfigurationApp configApp) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("MAC_PC", configApp.getConfigFile().getProperty("id_pdv").toString());

		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));
		parameters.add("info_completa", "N");

		return parameters.build();
	}

	/**
	 * Reports the NFC-e sequence this terminal has reached. The contingency flag travels as "S" or
	 * "N".
	 */
	public JsonObject formatParametersSetSeqNFC_e(ConfigurationApp configApp, int seq_nfct, boolean contingencia) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		// May be the fallback text if the hardware address could not be read.
		parameters.add("unique_id_hash", getUniqueID_PDV());

		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("id_cfg113", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("contingencia", (contingencia ? "S" : "N"));
		parameters.add("seq_nfce", seq_nfct);

		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		return parameters.build();
	}

	/**
	 * Customer search. The filters are serialized into a JSON string inside json_filtros rather
	 * than nested as an object.
	 */
	public JsonObject formatParametersLoadCustomers(ConfigurationApp configApp, String text) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));

		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		JsonObjectBuilder filters = Json.createObjectBuilder();
		filters.add("text_search", text);
		// situacao 0 is sent as a fixed filter value in every search built here.
		filters.add("situacao", 0);

		parameters.add("json_filtros", filters.build().toString());
		return parameters.build();
	}

	/**
	 * Prescriber search. Like the customer search, but the branch also goes inside the filter
	 * string.
	 */
	public JsonObject formatParametersLoadPrescritor(ConfigurationApp configApp, String text) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));

		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		JsonObjectBuilder filters = Json.createObjectBuilder();
		filters.add("text_search", text);
		filters.add("situacao", 0);

		filters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));

		parameters.add("json_filtros", filters.build().toString());
		return parameters.build();
	}

	/**
	 * Loads one prescriber by its id.
	 */
	public JsonObject formatParametersLoadPrescritorById(ConfigurationApp configApp, int idPrescritor) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));

		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		parameters.add("id_cfg120", idPrescritor);

		return parameters.build();
	}

	/**
	 * Product search. search and est125 must be non-null because their length is read.
	 */
	public JsonObject formatParametersLoadProducts(ConfigurationApp configApp, String search, String est125) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg113", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		JsonObjectBuilder filters = Json.createObjectBuilder();
		// Text and code filters are added only when non-empty. With both empty, only situacao,
		// return_localizacao and the branch are sent.
		if (search.length() > 0) {
			filters.add("text_search", search);
		}

		if (est125.length() > 0) {
			// The code is sent as a string, not as a number.
			filters.add("id_est125", est125);
		}

		filters.add("situacao", 0);

		filters.add("return_localizacao", true);

		filters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));

		parameters.add("json_filtros", filters.build().toString());
		return parameters.build();
	}

	/**
	 * Delivery customer lookup by phone, name and the given id_del100, all sent unchanged.
	 */
	public JsonObject formatParametersLoadCustomersDelivery(ConfigurationApp configApp, String fone, String nome, int id_del100) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));

		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		parameters.add("fone", fone);
		parameters.add("nome", nome);
		parameters.add("id_del100", id_del100);

		return parameters.build();
	}

	/**
	 * Address lookup by the given postal code, sent unchanged.
	 */
	public JsonObject formatParametersLoadCEP(ConfigurationApp configApp, String cep) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		parameters.add("id_101a_cep", cep);

		return parameters.build();
	}

	/**
	 * Loads one customer either by id or by CPF/CNPJ.
	 */
	public JsonObject formatParametersLoadCustomerByID(ConfigurationApp configApp, int idCustomerSearch, String cpf_cnpj_search) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));

		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		// A positive id wins and the document is blanked. Otherwise the document is used and the
		// id is 0: id 0 with "123" sends id_car110 0 and cpf_cnpj "123".
		if (idCustomerSearch > 0) {
			parameters.add("id_car110", idCustomerSearch);
			parameters.add("cpf_cnpj", "");
		} else {
			parameters.add("cpf_cnpj", cpf_cnpj_search);
			parameters.add("id_car110", 0);
		}

		parameters.add("situacao", 0);

		return parameters.build();
	}

	/**
	 * Asks the server to price the current sale with discounts. The product list comes from the
	 * ControllerDataPDV singleton, while the customer and payments come from the pdv argument.
	 */
	public JsonObject formatParametersLoadDiscountProducts(ConfigurationApp configApp, ControllerDataPDV pdv) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		ControllerDataPDV controllerPDV = ControllerDataPDV.getInstance();

		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg113", configApp.getConfigFile().getProperty("id_pdv").toString());

		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		JsonArrayBuilder arrayOfProduct = Json.createArrayBuilder();
		// Each sale item becomes {id_est120, qtde}; an empty sale sends an empty arr_est120 array.
		for (int i = 0; i < controllerPDV.getListProductsPDV().size(); i++) {
			BeanProduct p_pdv = controllerPDV.getListProductsPDV().get(i);
			JsonObjectBuilder parameters_product = Json.createObjectBuilder();
			parameters_product.add("id_est120", p_pdv.getId_est120());
			parameters_product.add("qtde", p_pdv.getQtdeSale());

			arrayOfProduct.add(parameters_product.build());
		}

		parameters.add("arr_est120", arrayOfProduct.build());

		// Zero means that no customer or no accord is selected. The accord fields stay 0 when a
		// customer has no accord.
		int idCar100 = 0, id_car105 = 0, id_car110 = 0;

		// Verifica se tem algum cliente e convênio selecionado
		if (pdv.getCustomerSelected() != null) {
			id_car110 = pdv.getCustomerSelected().getId_car110();
			if (pdv.getCustomerSelected().getSelectedAccord() != null) {
				id_car105 = pdv.getCustomerSelected().getSelectedAccord().getId_car105();
				idCar100 = pdv.getCustomerSelected().getSelectedAccord().getId_car100();

			}
		}

		parameters.add("id_car100", idCar100);
		parameters.add("id_car105", id_car105);
		parameters.add("id_car110", id_car110);

		// Price-list flag always sent as 0.
		parameters.add("bl_lst_precos", 0);

		// Forma de pagamento usada no calculo do preco: a primeira selecionada ou,
		// com cfg_consid_din_multiplas = 0, a primeira fora do grupo 1
		if (pdv.getListPaymentsSelected().size() > 0) {

			int id_fin134 = pdv.getListPaymentsSelected().get(0).getId_fin134();
			int id_mp = pdv.getListPaymentsSelected().get(0).getFormGroup();

			if (configApp.getJsonCompany().getInt("cfg_consid_din_multiplas") == 0) {

				// Example with cfg_consid_din_multiplas 0 and payments in groups [1, 3, 4]: the
				// loop picks the group-3 entry. With groups [1, 1] no entry qualifies and the
				// first is kept. With any other setting the loop is skipped.
				for (int i = 0; i < pdv.getListPaymentsSelected().size(); i++) {
					BeanPayment modalidade = pdv.getListPaymentsSelected().get(i);
					if (modalidade.getFormGroup() != 1) {
						id_fin134 = modalidade.getId_fin134();
						id_mp = modalidade.getFormGroup();
						break;
					}
				}

			}

			parameters.add("id_fin134", id_fin134);
			parameters.add("id_mp", id_mp);

		} else {
			// With no payment selected, both payment fields are sent as 0.
			parameters.add("id_fin134", 0);
			parameters.add("id_mp", 0);
		}

		return parameters.build();
	}

	/**
	 * Loads one product, by id or by EAN, with lots and pricing context for the current sale.
	 */
	public JsonObject formatParametersLoadProductByID(ConfigurationApp configApp, int idProductSearch, String ean, int qtde,
			ControllerDataPDV pdv) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg113", configApp.getConfigFile().getProperty("id_pdv").toString());

		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		// Three fixed "S" flags asking for item lots, SNGPC info, and only lots that have
		// quantity.
		parameters.add("obter_lotes_item", "S");
		parameters.add("obter_info_sngpc", "S");
		parameters.add("apenas_lotes_com_qtde", "S");

		// A positive id wins and the EAN is blanked; otherwise the EAN is used with id 0.
		if (idProductSearch > 0) {
			parameters.add("id_est120", idProductSearch);
			parameters.add("id_est125", "");
		} else {
			parameters.add("id_est125", ean);
			parameters.add("id_est120", 0);
		}

		JsonObjectBuilder argumentsExt = Json.createObjectBuilder();
		// Tax-setup fields and state are read as strings from the company JSON; a missing or
		// non-string key throws.
		argumentsExt.add("id_cfg112", configApp.getJsonCompany().getString("id_cfg112"));
		argumentsExt.add("id_cfg112_st", configApp.getJsonCompany().getString("id_cfg112_st"));
		argumentsExt.add("uf", configApp.getJsonCompany().getString("uf"));
		argumentsExt.add("ret_desc", "S");
		argumentsExt.add("qtde", qtde);

		// index_pbm_pdv is added only when a PBM service instance exists; otherwise the key is
		// absent.
		if (ControllerDataPBM.getInstance().getInstanceServicePBM() != null) {

			argumentsExt.add("index_pbm_pdv",
					ControllerDataPBM.getInstance().getInstanceServicePBM().getIndexPBM());

		}

		// Verifica se tem algum cliente e convênio selecionado
		int id_car100 = 0, id_car105 = 0, id_car110 = 0;
		if (pdv.getCustomerSelected() != null) {
			id_car110 = pdv.getCustomerSelected().getId_car110();
			if (pdv.getCustomerSelected().getSelectedAccord() != null) {
				id_car105 = pdv.getCustomerSelected().getSelectedAccord().getId_car105();
				id_car100 = pdv.getCustomerSelected().getSelectedAccord().getId_car100();
			}
		}

		// Customer and accord ids, chosen as in formatParametersLoadDiscountProducts, go into
		// args_ext, not the top level.
		argumentsExt.add("id_car100", id_car100);
		argumentsExt.add("id_car105", id_car105);
		argumentsExt.add("id_car110", id_car110);

		// Forma de pagamento usada no calculo do preco: a primeira selecionada ou,
		// com cfg_consid_din_multiplas = 0, a primeira fora do grupo 1
		if (pdv.getListPaymentsSelected().size() > 0) {

			// Same payment choice as in formatParametersLoadDiscountProducts; the result is stored
			// inside args_ext.
			int id_fin134 = pdv.getListPaymentsSelected().get(0).getId_fin134();
			int id_mp = pdv.getListPaymentsSelected().get(0).getFormGroup();

			if (configApp.getJsonCompany().getInt("cfg_consid_din_multiplas") == 0) {

				for (int i = 0; i < pdv.getListPaymentsSelected().size(); i++) {
					BeanPayment modalidade = pdv.getListPaymentsSelected().get(i);
					if (modalidade.getFormGroup() != 1) {
						id_fin134 = modalidade.getId_fin134();
						id_mp = modalidade.getFormGroup();
						break;
					}
				}

			}

			argumentsExt.add("id_fin134", id_fin134);
			argumentsExt.add("id_mp", id_mp);

		} else {
			argumentsExt.add("id_fin134", 0);
			argumentsExt.add("id_mp", 0);
		}

		// args_ext is serialized to a JSON string inside the payload, not nested as an object.
		parameters.add("args_ext", argumentsExt.build().toString());

		// situacao 0 is added at the top level, outside args_ext.
		parameters.add("situacao", 0);

		return parameters.build();
	}

	/**
	 * Payload sent when loading terminal data. It carries the terminal's clock and hardware id
	 * along with the header.
	 */
	public JsonObject formatParametersLoadDadosPDV(ConfigurationApp configApp) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();

		// The pattern is day/month/year with 24-hour time, in the JVM's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg113", configApp.getConfigFile().getProperty("id_pdv").toString());

		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));

		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("time_pdv", sdf.format(new Date()));
		// The hardware id here may be the fallback text if the address lookup failed.
		parameters.add("unique_id_hash", getUniqueID_PDV());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		return parameters.build();

	}

	/**
	 * Basic data load. It also asks for the fin_134 records with situacao 0.
	 */
	public JsonObject formatParametersLoadDadosBasicos(ConfigurationApp configApp) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();

		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv").toString());
		parameters.add("id_cfg113", configApp.getConfigFile().getProperty("id_pdv").toString());

		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		parameters.add("fin_134_situacao", 0);
		parameters.add("dados_fin_134", "S");

		return parameters.build();

	}

	/**
	 * Login query string. It reads no session fields, so it can run before any session exists.
	 * Every value is URL-encoded as UTF-8, so a password "a&b" goes out as "a%26b" and cannot
	 * split the query. A null login or password throws from URLEncoder.
	 */
	public String formatParametersLogin(ConfigurationApp configApp, String login, String senha) throws UnsupportedEncodingException {

		return "app_filial=" + URLEncoder.encode(configApp.getConfigFile().getProperty("filial_app"), "UTF-8") + "&app_user="
				+ URLEncoder.encode(login, "UTF-8") + "&app_pass=" + URLEncoder.encode(senha, "UTF-8") + "&app_id_machine="
				+ URLEncoder.encode(configApp.getConfigFile().getProperty("id_pdv"), "UTF-8") + "&only_autentic="
				+ URLEncoder.encode("S", "UTF-8") + "&app_id_node="
				+ URLEncoder.encode(configApp.getConfigFile().getProperty("node_app"), "UTF-8");

	}

	/**
	 * Logoff payload. The session to drop is the same session that sends the request.
	 */
	public JsonObject formatParametersLogoff(ConfigurationApp configApp) {

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		parameters.add("id_session_app", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_session_drop", configApp.getSessionLogged().getString("id_session"));
		parameters.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app").toString()));
		parameters.add("id_machine", configApp.getConfigFile().getProperty("id_pdv"));
		parameters.add("node", configApp.getConfigFile().getProperty("node_app").toString());
		parameters.add("md5node", configApp.getSessionLogged().getString("md5node"));

		return parameters.build();
	}

	/**
	 * Parses a reply without any dialog, always returning a non-null object. A reply holding
	 * "result" is returned as is, whatever its value. Every other case becomes
	 * {"result":"-","msg":...}: an empty object, a missing key, malformed text, or the plain-text
	 * error returned by sendDataToServer.
	 */
	public JsonObject parserResultServerToJsonWithoutMsg(String result) {
		JsonObjectBuilder parameters = Json.createObjectBuilder();

		try {

			JsonReader jsonReader = Json.createReader(new StringReader(result));
			JsonObject objectJson = jsonReader.readObject();

			if (objectJson.isEmpty()) {
				parameters.add("result", "-");
				// The raw reply is appended right after the message, with no separator.
				parameters.add("msg", "Resultado do json do servidor está em branco ou sem chaveamento" + result);
				return parameters.build();
			}

			if (objectJson.containsKey("result")) {
				return objectJson;
			} else {
				parameters.add("result", "-");
				parameters.add("msg", "Por algum motivo, o servidor retornou algo Impossível de tratar");
				return parameters.build();
			}

		} catch (Exception ex) {
			// Also reached when result is null, because StringReader rejects null; the message
			// then ends with "null".
			parameters.add("result", "-");
			parameters.add("msg", "Falha grave em parserResultServerToJson. Por algum motivo, o servidor retornou algo Impossível de tratar. "
					+ result + " Falha: " + ex.getMessage());
			return parameters.build();
		}

	}

	/**
	 * Parses a reply and reports problems through configApp.showMsg. It returns the object only
	 * when result is "+" or "I", and null in every other case.
	 */
	public JsonObject parserResultServerToJson(String result) {

		ConfigurationApp configApp = ConfigurationApp.getInstance();
		try {

			JsonReader jsonReader = Json.createReader(new StringReader(result));
			JsonObject objectJson = jsonReader.readObject();

			if (objectJson.isEmpty()) {
				configApp.showMsg("Resultado do json do servidor está em branco ou sem chaveamento", "O retorno do servidor está nulo " + result,
						AlertType.INFORMATION);
				return null;
			}

			// Only a string result works here. A non-string value makes getString throw, which
			// leads to the catch and its error dialog.
			if (objectJson.containsKey("result")) {

				// Success returns quietly, with no dialog.
				if (objectJson.getString("result").equalsIgnoreCase("+"))
					return objectJson;
				else {

					// equalsIgnoreCase also accepts "i". The server msg is shown and the object is
					// still returned, so callers treat it as usable. A missing msg makes getString
					// throw, ending in the catch and null.
					if (objectJson.getString("result").equalsIgnoreCase("I")) {
						configApp.showMsg("informação do servidor",
								"O servidor retornou uma informação ao client \n\n" + objectJson.getString("msg").toString(),
								AlertType.INFORMATION);
						return objectJson;
					}

					// Failure: the server's msg is shown as a warning and null is returned. A
					// missing msg also ends in the catch.
					if (objectJson.getString("result").equalsIgnoreCase("-")) {
						configApp.showMsg("Execução retornou sem sucesso", objectJson.getString("msg"), AlertType.WARNING);
						return null;
					}

					// Any other result value gets a generic error dialog and null.
					configApp.showMsg("RETORNO SEM TRATAMENTO", "Por algum motivo, o servidor retornou algo Impossível de tratar",
							AlertType.ERROR);
					return null;
				}

			} else {
				configApp.showMsg("RETORNO SEM TRATAMENTO", "Por algum motivo, o servidor retornou algo Impossível de tratar", AlertType.ERROR);
				return null;
			}

		} catch (Exception ex) {

			// Covers malformed JSON, a null reply, non-string fields and missing msg keys, as well
			// as the plain-text error that sendDataToServer returns on IOException.
			configApp.showMsg("Falha grave em parserResultServerToJson",
					"Por algum motivo, o servidor retornou algo Impossível de tratar. " + result, AlertType.ERROR);

			System.out.println("Falha ao efecutar o parser " + result);
			return null;
		}

	}

	/**
	 * Sends one POST. The parameters text goes in the URL query and json_parameters is the body.
	 * It returns the trimmed reply, a "-" JSON string for busy or unreachable cases, or plain text
	 * holding the exception message and stack trace for other I/O failures.
	 */
	public String sendDataToServer(String urlBase, String pathPage, String parameters, JsonObject json_parameters) {

		try {

			System.out.println("sendDataToServer.ENTRY - " + urlBase + " path:" + pathPage + " Parameters: " + parameters);

			JsonObjectBuilder parametersError = Json.createObjectBuilder();

			// Esperando resposta anterior ?
			if (isWorking) {
				parametersError.add("result", "-");
				parametersError.add("msg", "Aguardando retorno do servidor ORION - requisição anterior ainda não terminou");
				return parametersError.build().toString();
			}

			try {
				// Set before any network work. The finally at 851 clears it on every exit from
				// this block, including the early return at 824 and exceptions.
				isWorking = true;

				// Verificar se tem proxy
				if (urlBase.indexOf("127.0.0.1") > 0 || urlBase.toLowerCase().indexOf("localhost") > 0) {

					// Loopback nao usa proxy

				} else {

					// Proxy configurado na empresa
					ConfigurationApp configApp = ConfigurationApp.getInstance();

					if (configApp.getJsonCompany() != null) {
						if (configApp.getJsonCompany().containsKey("cfg_proxy_host")) {
							if (configApp.getJsonCompany().getString("cfg_proxy_host").length() > 0) {

								// Only a non-empty host triggers this, and cfg_proxy_port must
								// then exist as a string or getString throws.
								System.setProperty("http.proxyHost", configApp.getJsonCompany().getString("cfg_proxy_host"));
								System.setProperty("http.proxyPort", configApp.getJsonCompany().getString("cfg_proxy_port"));
								System.setProperty("https.proxyHost", configApp.getJsonCompany().getString("cfg_proxy_host"));
								System.setProperty("https.proxyPort", configApp.getJsonCompany().getString("cfg_proxy_port"));
							}
						}
					}

				}

				// The pieces are joined with no separator between urlBase and pathPage, and "?" is
				// always added. "B" + "P" + "x=1" gives "BP?x=1", and empty parameters give a
				// trailing "?".
				URL url = new URL(urlBase + pathPage + "?" + parameters);

				HttpURLConnection connection = null;

				connection = (HttpURLConnection) url.openConnection();

				connection.setDoOutput(true);
				// setRequestMethod must be called before the connection opens, which first happens
				// at getOutputStream.
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				connection.setRequestProperty("Content-Length", "" + Integer.toString(parameters.getBytes().length));
				connection.setRequestProperty("Content-Language", "pt-BR");

				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);

				// Parametros contados
				String strJsonInfo = "{}";
				// A null json_parameters sends the empty object "{}" as the body.
				if (json_parameters != null) {
					strJsonInfo = json_parameters.toString();
				}
				try {
					// Opening the output stream here connects to the server. A connection failure
					// is caught on its own and turned into a "-" JSON that names urlBase, instead
					// of the stack-trace text from the outer catch.
					connection.getOutputStream();
				} catch (IOException e) {
					connection.disconnect();
					e.printStackTrace();
					parametersError = Json.createObjectBuilder();
					parametersError.add("result", "-");
					parametersError.add("msg", "Este terminal está sem acesso ao servidor da ORION " + urlBase
							+ " Mensagem original " + e.getMessage());
					return parametersError.build().toString();
				}

				Charset.forName("UTF-8").encode(strJsonInfo);
				// The body is written as UTF-8 and closed before the response is read;
				// getInputStream then completes the request.
				BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
				wr.write(strJsonInfo);
				wr.flush();
				wr.close();

				// ===========================================================================================
				// INPUT DATA
				// ===========================================================================================

				Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
				// Reads the whole response in 1024-char chunks until read returns -1. An HTTP
				// error status makes getInputStream throw an IOException, which the outer catch
				// turns into text.
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[1024];
				for (int l = 0; (l = in.read(buf)) != -1;) {
					sb.append(buf, 0, l);
				}
				String resultValue = sb.toString().trim();
				in.close();
				connection.disconnect();
				return resultValue.toString();

			} finally {
				System.out.println(
						"sendDataToServer.END - " + urlBase + " path:" + pathPage + " Parameters: " + parameters);
				// Logs the end of the call and releases the busy flag for the next request.
				isWorking = false;
			}

		} catch (IOException e) {
			// I/O failures, including a malformed URL, return the message followed by the stack
			// trace as plain text, not JSON. Other runtime exceptions pass out of the method after
			// the finally has run.
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();
			return e.getMessage() + sw.toString();
		}

	}

	/**
	 * Static helper for a simple request, with no busy flag and no proxy setup of its own. It
	 * builds a URL-encoded query from the map and returns the trimmed response body, or the
	 * exception message on any failure.
	 */
	public static String sendSimpleDataToServer(String urlBase, String pathPage, Map<?, ?> parameters) {

		try {

			URL url;
			StringBuilder postData = new StringBuilder();
			// Pairs follow the map's iteration order, with "&" placed only between them. {"a":"1
			// 2","b":"x"} gives "a=1+2&b=x", since URLEncoder writes spaces as "+".
			for (Iterator<?> it = parameters.keySet().iterator(); it.hasNext();) {

				if (postData.length() != 0)
					postData.append('&');

				// Keys and values must be Strings. Anything else throws ClassCastException, which
				// lands in the catch and returns its message.
				String parametros = (String) it.next();

				postData.append(URLEncoder.encode(parametros, "UTF-8")).append('=')
						.append(URLEncoder.encode((String) parameters.get(parametros), "UTF-8"));
			}

			String urlTotal = urlBase;

			if (pathPage.length() > 0)
				urlTotal += pathPage;

			// An empty map adds no "?", so the URL is just urlBase plus pathPage.
			if (postData.toString().length() > 0)
				urlTotal += "?" + postData.toString();

			url = new URL(urlTotal);
			// No output is enabled, so an HTTP connection sends a GET. The request actually goes
			// out when getInputStream is called below.
			URLConnection conn = url.openConnection();

			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("Content-Length", "" + Integer.toString(postData.toString().getBytes().length));
			conn.setRequestProperty("Content-Language", "pt-BR");

			conn.setUseCaches(false);
			conn.setDoInput(true);

			// ===========================================================================================
			// INPUT DATA
			// ===========================================================================================

			Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			for (int l = 0; (l = in.read(buf)) != -1;) {
				sb.append(buf, 0, l);
			}

			in.close();
			return sb.toString().trim();

		} catch (Exception all) {
			all.printStackTrace();
			// getMessage can be null for some exceptions, so the caller may receive null.
			return all.getMessage();
		}
	}

}
