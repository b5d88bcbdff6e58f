/*
 * Implements the PBM service contract for the Farmácia Popular programme by driving an external
 * executable and reading its XML output. initServicePBM clears state and checks that the
 * executable file exists. requestTransactionPBM builds a request XML from the sale's prescription
 * data and items, writes it to a temporary file, runs the module and converts its reply to JSON.
 * showRequestTransactionPBM turns the reply's per-item subsidies into a fixed payment on the sale,
 * and allRightAfterShowRequestTransactionPBM stores the reply. confirmTransactionPBM later reads
 * the authorization number from that stored reply and sends it with the coupon sequence. The
 * printable lines it produces are kept for getLinesToPrintPBM.
 */
package br.com.quabeto.pbm;

import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.screens.ScreenPDV;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.scene.control.Alert.AlertType;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Farmácia Popular (PBM 1): a venda segue normal, com os dados da receita em cada item (F8);
 * ao finalizar, a solicitação vai ao módulo do governo (lib/pbm_001/gbasmsb.exe), o resultado
 * é exibido em ScreenPBM_001_ResultRequest e o subsídio entra na venda como pagamento fixo (pbm_001.id_fin134).
 * Após a NFC-e, a autorização é confirmada com o número do cupom.
 */
public class PBM_Farmacia_Popular implements I_PBM_Services {

	/**
	 * Stays -1 until initServicePBM or jsonToBean sets it from "index_pbm". It is written back out
	 * by beanToJson.
	 */
	private int index_PBM = -1;
	/**
	 * Receives the result of initServicePBM. cancelFinishedTransactionPBM also replaces it.
	 */
	private ScreenPDV screenPDV;
	/**
	 * Holds the module reply accepted by the user, with "header" and "itens" objects.
	 * confirmTransactionPBM reads header.xml_1.nuautorizacao from it, so it must be set before
	 * confirmation.
	 */
	private JsonObject jsonRequestDataItensTransaction = null;
	/**
	 * Stays null until a confirmation succeeds, so getLinesToPrintPBM returns null before that.
	 * beanToJson does not save it.
	 */
	private JsonObject jsonRequestConfirmTransaction = null;

	/**
	 * Writes "itens_transaction" only when a reply is stored, so the key is absent before the user
	 * accepts a reply.
	 */
	@Override
	public JsonObject beanToJson() {
		JsonObjectBuilder json = Json.createObjectBuilder();
		if (jsonRequestDataItensTransaction != null) {
			json.add("itens_transaction", jsonRequestDataItensTransaction);
		}
		json.add("index_pbm", this.index_PBM);
		return json.build();
	}

	@Override
	public JsonObject jsonToBean(JsonObject json) {
		// "itens_transaction" is optional here, but getInt throws when "index_pbm" is missing. The
		// method always returns null.
		if (json.containsKey("itens_transaction")) {
			jsonRequestDataItensTransaction = json.getJsonObject("itens_transaction");
		}
		this.index_PBM = json.getInt("index_pbm");
		return null;
	}

	@Override
	public void initServicePBM(JsonObject jsonRequest, ScreenPDV screenPDV) {
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();

		// Both stored replies are cleared, so data from a previous sale can't reach this one. The
		// existence check only looks for the file and does not run it.
		this.screenPDV = screenPDV;
		this.index_PBM = jsonRequest.getInt("index_pbm");
		this.jsonRequestDataItensTransaction = null;
		this.jsonRequestConfirmTransaction = null;

		if (!new File(_getPathModulo()).exists()) {
			jsonReturn.add("result", "-");
			jsonReturn.add("msg", "Módulo da Farmácia Popular inexistente: " + _getPathModulo());
		} else {
			jsonReturn.add("result", "+");
		}
		screenPDV.process_ResultPBM_initServicePBM(jsonRequest, jsonReturn.build());
	}

	/**
	 * Returns "I" when prescription data is missing and "-" with a msg on any exception. A failed
	 * file save or module run is returned unchanged.
	 */
	@Override
	public JsonObject requestTransactionPBM(JsonObject jsonRequest) {
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		ConfigurationApp config = ConfigurationApp.getInstance();
		BeanUtilPDV util = new BeanUtilPDV();

		try {
			ControllerDataPDV pdv = ControllerDataPDV.getInstance();

			JsonObject comprador = pdv.getFirstBuyerSNGPCOthers();
			BeanProduct produtoReceita = pdv.getFirstProductPrescritor();
			// The buyer lookup must report "+", and the first prescription product must exist and
			// carry a prescription date. Otherwise the operator is told to fill these in on the
			// items with F8.
			if (!comprador.getString("result").equalsIgnoreCase("+") || produtoReceita == null || produtoReceita.getSngpc_Data_Prescricao() == null) {
				jsonReturn.add("result", "I");
				jsonReturn.add("msg", "Venda FARMÁCIA POPULAR: informe nos itens (F8) o CPF do paciente, o prescritor e a data da receita");
				return jsonReturn.build();
			}

			// o conselho tem a forma "<número>/<UF>"
			String conselho = produtoReceita.getSngpc_Prescritor().getCongregation();

			StringBuilder xml = new StringBuilder("<solicitacao>");
			xml.append("<cnpj>" + config.getJsonCompany().getString("cnpj") + "</cnpj>");
			xml.append("<cpf>" + util.getOnlyNumbers(comprador.getString("doc")) + "</cpf>");
			// Example: "12345/SP" gives crm "12345" and ufcrm "SP". Without a slash, indexOf
			// returns -1, substring throws, and the catch returns "-".
			xml.append("<crm>" + conselho.substring(0, conselho.indexOf("/")) + "</crm>");
			xml.append("<ufcrm>" + conselho.substring(conselho.length() - 2) + "</ufcrm>");
			xml.append("<dtemissaoreceita>" + util.formatDateTimeToStrSpecificFormat(produtoReceita.getSngpc_Data_Prescricao(), "yyyy-MM-dd") + "</dtemissaoreceita>");

			// Each product on the sale becomes one item element, in list order.
			for (BeanProduct produto : pdv.getListProductsPDV()) {
				// The user's percentage replaces the application's whenever it is above zero. For
				// example, an app discount of 10 and a user discount of 15 send 15.
				double desconto = produto.getPercentDiscountApp();
				if (produto.getPercentDiscountUser() > 0) {
					desconto = produto.getPercentDiscountUser();
				}
				// Example: 2 packs with a presentation quantity of 30 gives 60 units. A
				// presentation quantity of 0 counts as 1, so the result is never below the sale
				// quantity.
				int unidades = produto.getQtdeSale() * Math.max(produto.getQtdeApres(), 1);
				xml.append("<item>");
				xml.append("<cocodigobarra>" + produto.getGTIN_EAN() + "</cocodigobarra>");
				xml.append("<qtprescrita>" + produto.getUso_Continuo_Qtde_Prescrita() + "</qtprescrita>");
				xml.append("<qtsolicitada>" + unidades + "</qtsolicitada>");
				// The line total is the value BeanUtilPDV derives from the chosen percentage and
				// the unit sale price, multiplied by the sale quantity and formatted with two
				// decimals.
				xml.append("<vlprecovenda>" + util.formatDoubleToString2Decimal(util.caluleLiquidValueFromPercentual(desconto, produto.getValueForSaleUnit()) * produto.getQtdeSale()) + "</vlprecovenda>");
				xml.append("</item>");
			}
			xml.append("</solicitacao>");

			// The module receives this path after "--solicitacao". The file lives under
			// root_path/tmp, so that folder must be writable.
			String arquivo = config.getConfigFile().getProperty("root_path") + File.separator + "tmp" + File.separator + "pbm_001_solicitacao.xml";
			JsonObject jsonSave = util.saveStrToFile(xml.toString(), arquivo);
			if (!jsonSave.getString("result").equalsIgnoreCase("+")) {
				return jsonSave;
			}

			JsonObject jsonModulo = util.runCMDandGetResult(_getPathModulo(), " --solicitacao " + arquivo);
			if (!jsonModulo.getString("result").equalsIgnoreCase("+")) {
				return jsonModulo;
			}

			// The module's standard output in result_so must be XML, or parsing throws into the
			// catch. Elements are numbered xml_1, xml_2 and so on, and later steps read them by
			// those keys.
			Document doc = _parseXML(jsonModulo.getString("result_so"));
			jsonReturn.add("header", _xmlToJson(doc, "cabecalho"));
			jsonReturn.add("itens", _xmlToJson(doc, "item"));
			jsonReturn.add("result", "+");

		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("exception requestTransactionPBM " + ex.getMessage());
			jsonReturn.add("result", "-");
			jsonReturn.add("msg", "Falha ao executar método requestTransactionPBM " + ex.getMessage() + " Classe: " + this.getClass().getName());
		}

		return jsonReturn.build();
	}

	/**
	 * Returns false when the user does not accept the result screen or when the configured payment
	 * method is not found. In both cases the sale is left without the subsidy payment.
	 */
	@Override
	public boolean showRequestTransactionPBM(JsonObject jsonReturnRequest) {
		ScreenPBM_001_ResultRequest screenResult = new ScreenPBM_001_ResultRequest();
		if (!screenResult.showResultRequest(jsonReturnRequest)) {
			return false;
		}

		ConfigurationApp config = ConfigurationApp.getInstance();
		ControllerDataPDV pdv = ControllerDataPDV.getInstance();

		// subsídio do Ministério da Saúde: por item e, na soma, pagamento fixo da venda
		BigDecimal bdSubsidio = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);
		int i = 0;
		// The pre-increment makes the loop read xml_1, xml_2 and so on, stopping at the first
		// missing key. A gap in the numbering would end it early.
		while (jsonReturnRequest.getJsonObject("itens").containsKey("xml_" + (++i))) {
			JsonObject item = jsonReturnRequest.getJsonObject("itens").getJsonObject("xml_" + i);
			BeanProduct produto = pdv.getProductByGTIN(item.getString("cocodigobarra"));
			// Items whose barcode is not found on the sale are skipped, so their subsidy is not
			// added to the payment.
			if (produto != null) {
				double subsidio = Double.parseDouble(item.getString("vlprecosubsidiadoms"));
				// The value is stored per sale unit; for example, 30.00 over 3 units gives 10.00.
				// The division is done in double, so a sale quantity of 0 yields Infinity.
				produto.setValueSubsidyForSaleUnit(subsidio / produto.getQtdeSale());
				// Each item is rounded to cents with HALF_UP before summing. For example, 0.125
				// and 0.125 become 0.13 + 0.13 = 0.26, not 0.25.
				bdSubsidio = bdSubsidio.add(new BigDecimal(subsidio).setScale(2, RoundingMode.HALF_UP));
			}
		}

		// The payment method id comes from pbm_001.id_fin134 in the company configuration. The
		// payment is flagged as specific process 1 and fixed on the sale.
		BeanPayment payment = pdv.getPaymentAppById(config.getJsonCompany().getJsonObject("pbm_001").getInt("id_fin134"));
		if (payment == null) {
			config.showMsg("Falha carregando modalidade", "A modalidade " + config.getJsonCompany().getJsonObject("pbm_001").getInt("id_fin134") + " inexiste no aplicativo", AlertType.ERROR);
			return false;
		}
		payment.setBd_Value(bdSubsidio);
		payment.setSpecificProcess(1);
		payment.setFixOnSale(true);
		// On a repeated call the value is replaced, but the payment is not added a second time.
		if (!pdv.getListPaymentsSelected().contains(payment)) {
			pdv.addPaymentSelected(payment);
		}
		return true;
	}

	@Override
	public boolean allRightAfterShowRequestTransactionPBM(JsonObject jsonReturnRequest) {
		// The whole reply is stored, and confirmTransactionPBM depends on it being present.
		this.jsonRequestDataItensTransaction = jsonReturnRequest;
		return true;
	}

	@Override
	public boolean confirmTransactionPBMBeforePayments() {
		// Confirmation needs the seq_nfce number from its request, and that number only exists
		// once the sale's coupon has been issued.
		return false;
	}

	@Override
	public JsonObject confirmTransactionPBM(JsonObject jsonRequest) {
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		try {
			// If no reply was stored, this line throws, and the catch returns "-".
			String nuAutorizacao = jsonRequestDataItensTransaction.getJsonObject("header").getJsonObject("xml_1").getString("nuautorizacao");

			// The arguments are the authorization number followed by the coupon sequence, each
			// preceded by a space.
			JsonObject jsonModulo = new BeanUtilPDV().runCMDandGetResult(_getPathModulo(), " --confirmacao " + nuAutorizacao + " " + jsonRequest.getInt("seq_nfce"));
			if (!jsonModulo.getString("result").equalsIgnoreCase("+")) {
				return jsonModulo;
			}

			Document doc = _parseXML(jsonModulo.getString("result_so"));
			JsonObject cabecalho = _xmlToJson(doc, "cabecalho").getJsonObject("xml_1");
			// Only the code "00" is accepted. Any other value returns "-" with the module's
			// descmensagemerro text.
			if (!cabecalho.getString("inconfirmacao").equals("00")) {
				jsonReturn.add("result", "-");
				jsonReturn.add("msg", "Falha ao confirmar FARMÁCIA POPULAR: " + cabecalho.getString("descmensagemerro"));
				return jsonReturn.build();
			}

			JsonObjectBuilder linhas = Json.createObjectBuilder();
			NodeList nodes = doc.getElementsByTagName("linha");
			// Each linha element becomes line_1, line_2 and so on, in document order. has_line is
			// false when there are none.
			for (int i = 0; i < nodes.getLength(); i++) {
				linhas.add("line_" + (i + 1), nodes.item(i).getTextContent());
			}
			linhas.add("has_line", nodes.getLength() > 0);
			linhas.add("result", "+");
			this.jsonRequestConfirmTransaction = linhas.build();

			jsonReturn.add("result", "+");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("exception confirmTransactionPBM " + ex.getMessage());
			jsonReturn.add("result", "-");
			jsonReturn.add("msg", "Falha ao executar método confirmTransactionPBM " + ex.getMessage() + " Classe: " + this.getClass().getName());
		}
		return jsonReturn.build();
	}

	@Override
	public JsonObject recalculeValuesAfterConfirmTransactionPBM(JsonObject jsonTotais) {
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		jsonReturn.add("result", "+");
		return jsonReturn.build();
	}

	@Override
	public JsonObject finishTransactionPBM(JsonObject vendaPDV) {
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		jsonReturn.add("result", "+");
		return jsonReturn.build();
	}

	@Override
	public JsonObject getLinesToPrintPBM() {
		return this.jsonRequestConfirmTransaction;
	}

	@Override
	public void cancelFinishedTransactionPBM(JsonObject vendaPDV, ScreenPDV screenPDV) {
		this.screenPDV = screenPDV;
	}

	@Override
	public boolean isRequireRegisteredCustomer(ControllerDataPDV controllerData) {
		return false;
	}

	@Override
	public JsonObject allRightBeforeTransactionPBM() {
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		jsonReturn.add("result", "+");
		return jsonReturn.build();
	}

	@Override
	public int getIndexPBM() {
		return this.index_PBM;
	}

	@Override
	public boolean isBlockTemporarilyRequestQuantity() {
		return false;
	}

	@Override
	public boolean isBlockAddNewItemsViaUser() {
		return false;
	}

	@Override
	public boolean isBlockTemporarilyRequestDiscount() {
		// This is the only block hook that returns true, so discount requests are blocked during
		// this PBM. Discounts already on the items are still sent in the request.
		return true;
	}

	@Override
	public String getPBMName() {
		return "Farmácia Popular";
	}

	private String _getPathModulo() {
		// The path is rebuilt from root_path on each call, so a change to the configuration takes
		// effect on the next use.
		return ConfigurationApp.getInstance().getConfigFile().getProperty("root_path") + File.separator + "lib" + File.separator + "pbm_001" + File.separator + "gbasmsb.exe";
	}

	private Document _parseXML(String xml) throws Exception {
		// A new factory and builder are created on each call. Any parse error is thrown to the
		// caller's catch.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Cada elemento "tag" da resposta do módulo vira xml_1, xml_2... com o texto de seus filhos.
	 */
	private JsonObject _xmlToJson(Document doc, String tag) {
		JsonObjectBuilder json = Json.createObjectBuilder();
		// getElementsByTagName searches the whole document in order, so same-named elements at any
		// depth are numbered together.
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			JsonObjectBuilder campos = Json.createObjectBuilder();
			NodeList filhos = nodes.item(i).getChildNodes();
			for (int x = 0; x < filhos.getLength(); x++) {
				// Only element children are kept, which skips whitespace text. Tag names are
				// lowercased, so NuAutorizacao is read as nuautorizacao. If a child name repeats,
				// the later value replaces the earlier one.
				if (filhos.item(x).getNodeType() == Node.ELEMENT_NODE) {
					campos.add(((Element) filhos.item(x)).getTagName().toLowerCase(), filhos.item(x).getTextContent());
				}
			}
			json.add("xml_" + (i + 1), campos);
		}
		return json.build();
	}
}
