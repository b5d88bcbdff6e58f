/*
 * Builds an NFC-e consumer invoice from the current PDV sale and either sends it to SEFAZ or, in
 * SEFAZ contingency, only serializes it. It then stores the XML, the next sequence number and a
 * proprietary JSON copy on disk and in the local submit database. processFull_NFC_e drives the
 * flow: it checks the certificate CNPJ and the clock gap, takes numbering from getHeaderDataNF,
 * and fills the ide, emit, dest, det, total, transp, pag, infAdic and infRespTec groups through
 * private builders. getDet must run before getTotal and formatOwnData, because it fills the shared
 * tax sums and each product's tax total. The built InfNFe is exposed through getInfNFe, and
 * generateNFC_ePDFFile takes such an InfNFe plus a JSON carrying the same qrCode,
 * jsonInfoDailyCashier and jsonSumIBPT keys that the main flow returns in result_extra_info.
 */
package br.com.quabeto.pdv.engines;

import br.com.applive.nfe.engine.Nfe;
import br.com.applive.nfe.engine.XmlNfeUtil;
import br.com.applive.nfe.enumerators.AmbienteEnum;
import br.com.applive.nfe.enumerators.DocumentoEnum;
import br.com.applive.nfe.enumerators.ServicosEnum;
import br.com.applive.nfe.enumerators.StatusEnum;
import br.com.applive.nfe.schema.enviNFe.TEnderEmi;
import br.com.applive.nfe.schema.enviNFe.TEnviNFe;
import br.com.applive.nfe.schema.enviNFe.TInfRespTec;
import br.com.applive.nfe.schema.enviNFe.TNFe;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Dest;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Prod;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Emit;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Ide;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.InfAdic;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Pag;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Pag.DetPag;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Total;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Transp;
import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFeSupl;
import br.com.applive.nfe.schema.enviNFe.TUfEmi;
import br.com.applive.nfe.schema.retEnviNFe.TRetConsReciNFe;
import br.com.applive.nfe.schema.retEnviNFe.TRetEnviNFe;
import br.com.applive.nfe.utils.ChaveUtil;
import br.com.applive.nfe.utils.ConfiguracoesNfe;
import br.com.applive.nfe.utils.NFCeUtil;
import br.com.applive.nfe.utils.RetornoUtil;
import br.com.applive.nfe.utils.WebServiceUtil;
import br.com.dalsano.calculos.BeanCalcularTributos;
import br.com.quabeto.pdv.beans.BeanFilesGeneratedOnSale;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.beans.BeanProductLot;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.utils.BeanCriptoPDV;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Alert.AlertType;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * @info Geracao do xml da NFC-e e sua confirmacao na SEFAZ
 *
 */
public class ProcessNFC_e {
	/**
	 * Invoice body built by the last processFull_NFC_e run; null until a run reaches the build
	 * step, and replaced by each later run.
	 */
	private InfNFe infNFe = null;
	/**
	 * Tax sums per key, filled by getDet through addValueToSumNFCe and read by getTotal; values
	 * add up over every getDet call made on this instance.
	 */
	@SuppressWarnings("rawtypes")
	private Map<String, Double> hashSumValuesNFCe = new HashMap<>();

	/**
	 * Returns the field's own object rather than a copy, so changes made through it reach the
	 * field.
	 */
	public InfNFe getInfNFe() {
		return infNFe;
	}

	/**
	 * @info Verificar se temos alguma inconsistencia de informaçoes referentes
	 *       a NFC-e
	 * @param typeEnvironment
	 *            int 1-Producao (valida tambem os arquivos e diretorios)
	 * @return String vazio se estiver ok
	 */
	public String validateInformations(int typeEnvironment) {
		// Checks run in order and the first failing check's message is returned, so the caller
		// sees one problem at a time; an empty string means every check passed.
		ConfigurationApp config = ConfigurationApp.getInstance();
		ControllerDataPDV controllerPdv = ControllerDataPDV.getInstance();

		try {
			BeanUtilPDV util = new BeanUtilPDV();

			// A missing company JSON is checked first because every later check and the whole
			// invoice flow read from it.
			if (config.getJsonCompany() == null) {
				return "informações da empresa impedem de continuar a lançar a NFC-e";
			}

			// A blank CNPJ fails here as well as a missing one; processFull_NFC_e later compares
			// this value against the certificate.
			if (util.isStringNullOrEmpty(config.getJsonCompany().getString("cnpj"))) {
				return "CNPJ existente nas configurações da empresa está nulo";
			}

			// File and directory checks run only for environment 1; any other value goes straight
			// to the product check.
			if (typeEnvironment == 1/* Producao */) {
				// Validar se Arquivo de Certificado existe
				if (!(new File(config.getNameCertificateFile())).exists()) {
					return "Arquivo de certificado " + config.getNameCertificateFile() + " é inexistente";
				}
				// Validar se Arquivo CACERTS existe
				if (!(new File(config.getFullPath("certificate") + config.getConfigFile().get("filename_cacerts")))
						.exists()) {
					return "Arquivo CACERTS da SEFAZ: " + config.getFullPath("certificate")
							+ config.getConfigFile().get("filename_cacerts") + " inexistente";
				}
				// Validar se Dir dos Schemas existe
				if (!(new File(config.getFullPath("schemas"))).isDirectory()) {
					return "O diretório dos SCHEMAS XSD: " + config.getFullPath("schemas") + " é inexistente";
				}
				// Validar se Arquivo Webservices existe
				if (!(new File(config.getFullPath("certificate") + "WebServicesNfe.ini")).exists()) {
					return "Arquivo " + config.getFullPath("certificate") + "WebServicesNfe.ini é inexistente";
				}
				// Validar se Diretorio de Envio existe
				if (!(new File(config.getFullPath("xml_submit"))).isDirectory()) {
					return "O diretório de gravação e envio dos XML/NFC-e: " + config.getFullPath("xml_submit")
							+ " é inexistente";
				}

				// The NFC-e structure file is looked up directly under root_path, not through
				// getFullPath like the other paths.
				File f = new File(config.getConfigFile().getProperty("root_path") + System.getProperty("file.separator")
						+ "structure_nfce.json");
				if (!f.exists()) {
					return "Arquivo de configuração da estrutura NFC-e " + f.getAbsoluteFile().toString()
							+ " INEXISTENTE";
				}
			}

			// Runs in every environment: each product needs its NCM tax profile, which getDet,
			// getProduto, getSumIBPT and formatOwnData all read; an empty product list passes.
			for (BeanProduct p : controllerPdv.getListProductsPDV()) {
				if (p.getJsonNCM_InfosTributes() == null) {
					return "O produto " + p.getDescription() + " " + p.getApresentation() + " está com o NCM "
							+ p.getNCM() + " sem configuração de Perfil tributário";
				}
			}

		} catch (Exception e) {
			// Any exception, for example from a missing config entry, becomes a message instead of
			// propagating.
			e.printStackTrace();
			return "Falha em validateInformations " + e.getMessage();
		}

		return "";
	}

	/**
	 * @return boolean
	 * @info Verificar se o host da SEFAZ pode ser resolvido
	 */
	public boolean isOffLineToSEFAZ(ConfiguracoesNfe config) {
		// Off-line here means the SEFAZ send host cannot be resolved; any exception in the block,
		// including one from reading the certificate expiry, is reported the same way as true.
		try {
			System.out.println("VENCIMENTO CERTIFICADO: " + config.getCertificado().getVencimento().toString());

			String urlSEFAZ = WebServiceUtil.getUrl(config, DocumentoEnum.NFCE, ServicosEnum.ENVIO);
			// Drops the scheme by skipping past the first colon and the two characters after it;
			// the host is then the text up to the next slash.
			urlSEFAZ = urlSEFAZ.substring(urlSEFAZ.indexOf(":") + 3, urlSEFAZ.length());
			// Only name resolution is tried and no connection is opened; if no slash follows the
			// host, indexOf gives -1, substring throws, and that also counts as off-line.
			InetAddress addr = InetAddress.getByName(urlSEFAZ.substring(0, urlSEFAZ.indexOf("/")));
			System.out.println("IP SEFAZ: " + addr.getHostName());
			System.out.println("ON-LINE");
		} catch (Exception e) {
			System.out.println("OFF-LINE - EM CONTINGENCIA");
			return true;
		}

		return false;
	}

	/**
	 * @info Process para gerar xml da NFC-e
	 * @param jsonDailyCashier
	 *            JsonObject com as informacoes do caixa
	 * @return JsonObject
	 */
	@SuppressWarnings("rawtypes")
	public JsonObject processFull_NFC_e(JsonObject jsonSale, JsonObject jsonDailyCashier, ConfiguracoesNfe config) {
		// Early returns and caught exceptions give result '-' with a msg; success gives result
		// '+', idnfce, seq_nfce and result_extra_info.
		ConfigurationApp configApp = ConfigurationApp.getInstance();
		// Each numbered log block marks progress, so the last block logged shows where a failed
		// run stopped.
		configApp.addMsgToLog("processFull_NFC_e", "Confirmando a venda junto a SEFAZ");

		ControllerDataPDV controllerPdv = ControllerDataPDV.getInstance();
		JsonObjectBuilder jsonResult = Json.createObjectBuilder();
		try {
			BeanCriptoPDV cripto = new BeanCriptoPDV();
			// Token and CSC are used only for the QR code; protocol, status, date and reason stay
			// empty in SEFAZ contingency because nothing is sent.
			String id_token = "";
			String csc = "";
			String sTxtXmlNF = "";
			String protocoloNfe = "";
			String statusProtNfe = "";
			String dataProtNfe = "";
			String motivoProtNfe = "";
			String sQRCode = "";

			// The certificate must belong to the company of the login; the comparison ignores
			// case, and nothing is built or sent when the two differ.
			if (!config.getCertificado().getCnpjCpf()
					.equalsIgnoreCase(configApp.getJsonCompany().getString("cnpj"))) {
				jsonResult.add("msg", "CNPJ do certificado: " + config.getCertificado().getCnpjCpf()
						+ " difere do CNPJ registrado para seu login/PDV: "
						+ configApp.getJsonCompany().getString("cnpj"));
				jsonResult.add("result", "-");
				return jsonResult.build();
			}

			configApp.addMsgToLog("processFull_NFC_e", "Bloco 1...");
			BeanUtilPDV util = new BeanUtilPDV();
			// Antes de efetuar o processo de comunicação a SEFAZ, vamos
			// verificar a diferença entre o horário do PC e o horário do
			// servidor
			configApp.addMsgToLog("processFull_NFC_e", "Bloco 2...");
			System.out.println("ZoneId.systemDefault(): " + ZoneId.systemDefault());
			// time_server comes from the cfg113_1 block and must parse as an ISO local date-time,
			// or the exception ends the run with result '-'.
			LocalDateTime timeServer = LocalDateTime.parse(configApp.getJsonInfoPDV().getJsonObject("cfg113_1")
					.getString("time_server"));

			LocalDateTime timeNow = LocalDateTime.now();
			// until truncates to whole minutes and abs ignores direction: server 10:00:00 with PC
			// 10:04:59 gives 4 and passes, while PC 09:54:00 gives 6 and is rejected.
			long diffInMinutes = Math.abs(timeNow.until(timeServer, ChronoUnit.MINUTES));
			// In QuabeTo contingency the clock check is skipped; getHeaderDataNF then uses the PC
			// time when a cached sequence number is positive.
			if (diffInMinutes >= 5 && !configApp.isContingenciaQuabeTo()) {
				DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
				jsonResult.add("msg",
						"O horário do servidor está com diferença igual ou maior que 5 minutos com Relação a este terminal. horário SERVIDOR: "
								+ timeServer.format(fmt) + " horário PDV: " + timeNow.format(fmt)
								+ ". DIFERENÇA EM MINUTOS: " + diffInMinutes);
				jsonResult.add("result", "-");
				return jsonResult.build();
			}

			// The IBPT sum is taken before getDet runs, so it depends only on quantities, prices,
			// discounts and ind_ibpt, not on the tax calculator.
			JsonObject jsonSumIBPT = getSumIBPT(controllerPdv.getListProductsPDV(), util);

			// Obtendo os numeros automaticos e codigo aleatorio
			HashMap<String, String> mapDataNF = getHeaderDataNF(configApp, timeServer, timeNow,
					configApp.getJsonInfoPDV().getJsonObject("cfg113_1"));
			// The key uses the same serie, number, emission type, formatted random code and
			// emission time that getIde later receives, so key and ide agree; changing the
			// arguments of one call and not the other breaks that.
			ChaveUtil chaveUtil = new ChaveUtil(config.getEstado(), configApp.getJsonCompany().getString("cnpj"),
					configApp.getJsonInfoPDV().getJsonObject("cfg113_1").getString("modelo"),
					Integer.parseInt(mapDataNF.get("serie")), Integer.parseInt(mapDataNF.get("num_nf")),
					mapDataNF.get("tipoemissao"), util.formatStr(mapDataNF.get("aleat"), true, 8),
					LocalDateTime.parse(mapDataNF.get("emissao")));

			configApp.addMsgToLog("processFull_NFC_e", "Bloco 3...");
			// The key becomes the InfNFe Id and later names the XML, JSON and PDF files.
			String chaveDeAcesso = chaveUtil.getChaveNF();
			String cDV = chaveUtil.getDigitoVerificador();

			infNFe = new InfNFe();
			infNFe.setId(chaveDeAcesso);
			// Version 4.00 is set here and again on the batch below.
			infNFe.setVersao("4.00");
			// Formando tag <ide>
			id_token = cripto.decrypt(configApp.getJsonCompany().getString("id_token"), "pdvlive");
			csc = cripto.decrypt(configApp.getJsonCompany().getString("csc"), "pdvlive");
			infNFe.setIde(getIde(config, util.formatStr(mapDataNF.get("aleat"), true, 8),
					Integer.parseInt(mapDataNF.get("num_nf")), mapDataNF.get("tipoemissao"),
					configApp.getJsonInfoPDV().getJsonObject("cfg113_1").getString("modelo"),
					Integer.parseInt(mapDataNF.get("serie")), cDV, LocalDateTime.parse(mapDataNF.get("emissao"))));

			// Formando tag <emit>
			infNFe.setEmit(getEmitente(config, configApp.getJsonCompany().getString("cnpj"), util));

			// Formando tag <dest>
			if (!util.isStringNullOrEmpty(controllerPdv.getCPF_CNPJ_Sale())) {
				// The dest group is set only when the sale has a CPF or CNPJ; otherwise the
				// invoice carries no recipient.
				infNFe.setDest(getDestinatario(controllerPdv.getCPF_CNPJ_Sale(), config.getAmbiente()));
			}

			// getDet runs before getTotal on purpose: it accumulates tax sums into
			// hashSumValuesNFCe and sets each product's tax total, which getTotal and
			// formatOwnData read later.
			configApp.addMsgToLog("processFull_NFC_e", "Bloco 4...");
			// Formando tag <det>
			infNFe.getDet().addAll(getDet(controllerPdv.getListProductsPDV(), util, config.getAmbiente()));

			configApp.addMsgToLog("processFull_NFC_e", "Bloco 5...");
			// Formando tag <total>
			infNFe.setTotal(getTotal(controllerPdv.getListProductsPDV(), util));

			configApp.addMsgToLog("processFull_NFC_e", "Bloco 6...");
			// Formando tag <transp>
			infNFe.setTransp(getTransporte());

			// Change is passed along so getPag can add vTroco when it is positive.
			configApp.addMsgToLog("processFull_NFC_e", "Bloco 7...");
			// Formando tag <pag>
			infNFe.setPag(getPag(controllerPdv.getListPaymentsSelected(), util, controllerPdv.getValor_troco()));

			// The additional-info text reuses the IBPT figures computed earlier.
			configApp.addMsgToLog("processFull_NFC_e", "Bloco 8...");
			// Formando Informações Adicionais
			infNFe.setInfAdic(getInfAdic(jsonSumIBPT));

			configApp.addMsgToLog("processFull_NFC_e", "Bloco 9...");
			// Formando Reponsavel Técnico
			infNFe.setInfRespTec(getResponsavelTecnico());

			configApp.addMsgToLog("processFull_NFC_e", "Bloco 10...");
			// The invoice is wrapped in TNFe and then in a batch holding only this invoice, with
			// batch id 1 and the synchronous flag set.
			TNFe tnfe = new TNFe();
			tnfe.setInfNFe(infNFe);

			// Informaçoes de Envio
			TEnviNFe enviNFe = new TEnviNFe();
			enviNFe.setVersao("4.00");
			enviNFe.setIdLote("1");
			enviNFe.setIndSinc("1");
			enviNFe.getNFe().add(tnfe);

			configApp.addMsgToLog("processFull_NFC_e", "Bloco 11...");
			// The batch returned here is used from now on; the QR code is computed after this call
			// because the contingency QR code reads this batch's signature digest.
			TEnviNFe nfeEnvio = Nfe.montaNfe(config, enviNFe, true);
			sQRCode = preencheQRCode(nfeEnvio, config, id_token, csc, configApp.isContingenciaSEFAZ());
			// Colocando o conteudo do QRCode e a URL de consulta
			InfNFeSupl info = new InfNFeSupl();
			info.setQrCode(sQRCode);
			info.setUrlChave(WebServiceUtil.getUrl(config, DocumentoEnum.NFCE, ServicosEnum.URL_CONSULTANFCE));
			// The QR code and query URL are attached to the first invoice of the returned batch.
			nfeEnvio.getNFe().get(0).setInfNFeSupl(info);

			// In SEFAZ contingency the signed batch is only turned into XML; otherwise it is sent,
			// and the reply is either synchronous or a receipt that has to be polled.
			configApp.addMsgToLog("processFull_NFC_e", "Bloco 12...");
			// Enviando a NFC-e a SEFAZ
			if (configApp.isContingenciaSEFAZ()) {
				// Geração do XML para depois ser enviado a SEFAZ
				sTxtXmlNF = XmlNfeUtil.objectToXml(nfeEnvio);
			} else {
				// Enviando o XML assinado
				TRetEnviNFe retorno = Nfe.enviarNfe(config, nfeEnvio, DocumentoEnum.NFCE);

				// An asynchronous reply holds only a receipt number, which is polled below.
				if (RetornoUtil.isRetornoAssincrono(retorno)) {
					String recibo = retorno.getInfRec().getNRec();
					TRetConsReciNFe protocolo = null;

					int x = 0;
					// Polls at most 15 times and sleeps one second after each reply that still
					// reports the batch in processing, so the wait is about 15 seconds at most;
					// any other status ends the loop early.
					for (x = 0; x < 15; x++) {
						protocolo = Nfe.consultaRecibo(config, recibo, DocumentoEnum.NFCE);
						if (!protocolo.getCStat().equals(StatusEnum.LOTE_EM_PROCESSAMENTO.getCodigo())) {
							break;
						}
						System.out.println("INFO: Lote Em Processamento, vai tentar novamente apos 1 Segundo.");
						Thread.sleep(1000);
					}

					// Validation runs on the last reply however the loop ended, so a batch still
					// in processing after 15 tries reaches validaAssincrono in that state.
					RetornoUtil.validaAssincrono(protocolo);
					statusProtNfe = protocolo.getProtNFe().get(0).getInfProt().getCStat();
					motivoProtNfe = protocolo.getProtNFe().get(0).getInfProt().getXMotivo();
					System.out.println();
					System.out.println("# Status: " + protocolo.getProtNFe().get(0).getInfProt().getCStat() + " - "
							+ protocolo.getProtNFe().get(0).getInfProt().getXMotivo());
					System.out.println("# Protocolo: " + protocolo.getProtNFe().get(0).getInfProt().getNProt());
					protocoloNfe = protocolo.getProtNFe().get(0).getInfProt().getNProt();
					dataProtNfe = protocolo.getProtNFe().get(0).getInfProt().getDhRecbto();
					// The final XML joins the sent invoice with its protocol entry.
					sTxtXmlNF = XmlNfeUtil.criaNfeProc(nfeEnvio, protocolo.getProtNFe().get(0));
					System.out.println("# XML Final: " + sTxtXmlNF);
				} else {
					// A synchronous reply already carries the protocol, so no polling is needed.
					RetornoUtil.validaSincrono(retorno);
					statusProtNfe = retorno.getProtNFe().getInfProt().getCStat();
					motivoProtNfe = retorno.getProtNFe().getInfProt().getXMotivo();
					System.out.println();
					System.out.println("# Status: " + retorno.getProtNFe().getInfProt().getCStat() + " - "
							+ retorno.getProtNFe().getInfProt().getXMotivo());
					System.out.println("# Protocolo: " + retorno.getProtNFe().getInfProt().getNProt());
					protocoloNfe = retorno.getProtNFe().getInfProt().getNProt();
					dataProtNfe = retorno.getProtNFe().getInfProt().getDhRecbto();
					sTxtXmlNF = XmlNfeUtil.criaNfeProc(nfeEnvio, retorno.getProtNFe());
					System.out.println("# Xml Final :" + sTxtXmlNF);
				}
			}

			// Files are written in a fixed order: XML, then the next sequence number, then the
			// JSON copy; a failure returns that save result at once and leaves earlier files on
			// disk.
			configApp.addMsgToLog("processFull_NFC_e", "Bloco 13...");
			// Gravando o arquivo XML da NFC-e
			JsonObject jsonSave = util.saveStrToFile(sTxtXmlNF,
					configApp.getFullPath("xml_submit") + infNFe.getId() + ".xml");
			// A save result other than '+' is returned unchanged as this method's result.
			if (!jsonSave.getString("result").equalsIgnoreCase("+")) {
				return jsonSave;
			}

			// Atualiza o sequencial da NFC-e
			String fileNameSequencialNFe = "seq_nfce_on_"
					+ configApp.getJsonInfoPDV().getJsonObject("cfg113_1").getInt("serie_on") + ".cfg";
			// The sequence file follows the mode: seq_nfce_on_ plus serie_on normally,
			// seq_nfce_off_ plus serie_off in SEFAZ contingency; getHeaderDataNF reads the on file
			// in QuabeTo contingency.
			if (configApp.isContingenciaSEFAZ()) {
				fileNameSequencialNFe = "seq_nfce_off_"
						+ configApp.getJsonInfoPDV().getJsonObject("cfg113_1").getInt("serie_off") + ".cfg";
			}

			// Stores the number just used plus one: issuing number 120 writes 121, which is also
			// returned as seq_nfce.
			int iSequencialNfe = Integer.parseInt(mapDataNF.get("num_nf")) + 1;
			jsonSave = util.saveStrToFile(Integer.toString(iSequencialNfe),
					configApp.getFullPath("live_configs") + fileNameSequencialNFe);
			if (!jsonSave.getString("result").equalsIgnoreCase("+")) {
				return jsonSave;
			}

			// formatOwnData needs the protocol values, so it can only run after the send step.
			configApp.addMsgToLog("processFull_NFC_e", "Bloco 14...");
			// Gravando o arquivo JSON Proprietario da NFC-e
			JsonObject jsonOwn = formatOwnData(infNFe, util, jsonDailyCashier, jsonSumIBPT, sQRCode, protocoloNfe,
					statusProtNfe, motivoProtNfe);
			jsonSave = util.saveStrToFile(jsonOwn.toString(),
					configApp.getFullPath("json_submit") + infNFe.getId() + ".json");
			if (!jsonSave.getString("result").equalsIgnoreCase("+")) {
				return jsonSave;
			}

			// These keys are the ones generateNFC_ePDFFile reads from its jsonData argument.
			configApp.addMsgToLog("processFull_NFC_e", "Bloco 15...");
			// Informações extra do processo da NFC-e
			JsonObjectBuilder jsonFull = Json.createObjectBuilder();
			jsonFull.add("protocolo", protocoloNfe);
			jsonFull.add("dt_protocolo", dataProtNfe);
			jsonFull.add("jsonInfoDailyCashier", jsonDailyCashier);
			jsonFull.add("qrCode", sQRCode);
			jsonFull.add("jsonSumIBPT", jsonSumIBPT);

			configApp.addMsgToLog("processFull_NFC_e", "Bloco 16...");
			// Atualiza o cache da validade do certificado
			DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
			// A failure to cache the certificate expiry date is only printed, and the sale still
			// succeeds.
			try {
				util.saveStrToFile(config.getCertificado().getVencimento().format(fmt),
						configApp.getFullPath("certificate") + "date_expire.info");
			} catch (Exception e) {
				System.out.println(
						"Falha salvando arquivo: " + configApp.getFullPath("certificate") + "date_expire.info. Falha: "
								+ e.getMessage());
			}

			// Adicionando o Json Personalizado no Banco de dados do Safe BOX
			JsonObject jsonSQLFile = CommLocalDB.getInstance().addDataToDBSubmit(infNFe.getId(), jsonOwn.toString(), 1);
			// Database failures do not stop the run: the user sees a message and the method still
			// returns result '+'.
			if (!jsonSQLFile.getString("result").equalsIgnoreCase("+")) {
				System.out.println("Falha salvando json no banco de dados SAFE BOX - " + jsonSQLFile.toString());
				configApp.showMsg("Falha salvando json", jsonSQLFile.getString("msg"), AlertType.INFORMATION);
			}

			// The XML is stored under the same invoice Id as the JSON, with type 2 instead of 1.
			jsonSQLFile = CommLocalDB.getInstance().addDataToDBSubmit(infNFe.getId(), sTxtXmlNF, 2);
			if (!jsonSQLFile.getString("result").equalsIgnoreCase("+")) {
				System.out.println("Falha salvando XML no banco de dados SAFE BOX - " + jsonSQLFile.toString());
				configApp.showMsg("Falha salvando XML", jsonSQLFile.getString("msg"), AlertType.INFORMATION);
			}

			jsonResult.add("msg", "NFC-e processada com sucesso");
			jsonResult.add("idnfce", infNFe.getId());
			jsonResult.add("seq_nfce", iSequencialNfe);
			jsonResult.add("result_extra_info", jsonFull.build());
			jsonResult.add("result", "+");
			configApp.addMsgToLog("processFull_NFC_e", "Confirmação SEFAZ finalizada");
		} catch (Exception e) {
			// Any exception from building, sending or saving ends here with result '-' and its
			// message; files written before the failure stay on disk.
			e.printStackTrace();
			jsonResult.add("msg", "Falha ao processar NFC-e. " + e.getMessage());
			jsonResult.add("result", "-");
		}
		return jsonResult.build();
	}

	/**
	 * @info Obter numerico da NFC-e e codigo aleatorio
	 * @param timeServer
	 *            LocalDateTime
	 * @param timeNow
	 *            LocalDateTime
	 * @return HashMap<String, String> tipoemisao,serie,num_nf,emissao,aleat
	 * @throws Exception
	 */
	public HashMap<String, String> getHeaderDataNF(ConfigurationApp config, LocalDateTime timeServer,
			LocalDateTime timeNow, JsonObject jsonInfoDailyCashier) throws NumberFormatException, Exception {
		// Em contingencia QuabeTo, pega o sequencial de NF do cache do PDV
		int seqOn = -1;
		// In QuabeTo contingency the number comes from the on-sequence file for serie_on; a
		// missing or non-numeric file throws, and processFull_NFC_e reports that as a failure.
		if (config.isContingenciaQuabeTo()) {
			seqOn = Integer.parseInt(new BeanUtilPDV()
					.readStrContentFile(config.getConfigFile().getProperty("root_path")
							+ System.getProperty("file.separator") + "live_configs" + System.getProperty("file.separator")
							+ "seq_nfce_on_" + jsonInfoDailyCashier.getInt("serie_on") + ".cfg").toString());
		}

		HashMap<String, String> map = new HashMap<>();

		if (!config.isContingenciaSEFAZ()) {
			// Normal emission uses serie_on; when seqOn is positive it uses the cached number with
			// the PC time, otherwise seq_nf_on with the server time. Outside QuabeTo contingency
			// seqOn stays -1, so the server-time branch is taken.
			map.put("tipoemissao", "1");
			map.put("serie", Integer.toString(jsonInfoDailyCashier.getInt("serie_on")));
			if (seqOn > 0) {
				map.put("emissao", timeNow.toString());
				map.put("num_nf", Integer.toString(seqOn));
			} else {
				map.put("num_nf", Integer.toString(jsonInfoDailyCashier.getInt("seq_nf_on")));
				map.put("emissao", timeServer.toString());
			}
		} else {
			// SEFAZ contingency uses type 9, serie_off, seq_nf_off and the PC time whatever the
			// QuabeTo mode, so a sequence read above is ignored here.
			map.put("tipoemissao", "9");
			map.put("serie", Integer.toString(jsonInfoDailyCashier.getInt("serie_off")));
			map.put("num_nf", Integer.toString(jsonInfoDailyCashier.getInt("seq_nf_off")));
			map.put("emissao", timeNow.toString());
		}
		// The random code is the PC time's minutes and seconds read as a number, plus the invoice
		// number: at 10:07:35 with number 120, 0735 gives 735 and the code is 855. Callers pass it
		// through formatStr with 8 before use.
		map.put("aleat", Integer.toString(
				Integer.parseInt(timeNow.format(DateTimeFormatter.ofPattern("mmss"))) + Integer.parseInt(map.get("num_nf"))));
		return map;
	}

	@SuppressWarnings("rawtypes")
	private double getValueSumNFCe(String key) {
		// A key never added reads as 0.0, so getTotal gets zero for any sum the calculator did not
		// report.
		if (hashSumValuesNFCe.containsKey(key)) {
			return hashSumValuesNFCe.get(key).doubleValue();
		} else {
			return 0.0;
		}
	}

	private void addValueToSumNFCe(String key, double value) {
		// The first value for a key is stored as it is and later values are added to it: 1.20 and
		// then 0.80 for VICMS leaves about 2.00.
		if (hashSumValuesNFCe.containsKey(key)) {
			Double add = hashSumValuesNFCe.get(key) + value;
			hashSumValuesNFCe.replace(key, add);
		} else {
			hashSumValuesNFCe.put(key, value);
		}
	}

	/**
	 * @info Gerar o PDF da NFC-e
	 * @param infNFe
	 *            InfNFe
	 * @param controllerPdv
	 *            ControllerDataPDV
	 * @param util
	 *            BeanUtilPDV
	 * @param jsonData
	 *            JsonObject Deve conter o QRCode e protocolo da NFC-e
	 * @param listStrInfoExtra
	 *            List<String>, Informacoes extras que quiser adicionar ao PDF
	 *            da venda
	 * @return JsonObject: msg, result
	 */

	public JsonObject generateNFC_ePDFFile(InfNFe infNFe, ControllerDataPDV controllerPdv, BeanUtilPDV util,
			JsonObject jsonData, List<String> listStrInfoExtra) {
		// Criando o objeto json result
		JsonObjectBuilder jsonResult = Json.createObjectBuilder();
		// Configurações
		ConfigurationApp config = ConfigurationApp.getInstance();

		// Each failing step returns its own JSON; exceptions are caught below and reported with
		// the full stack trace as msg.
		try {
			FormatStructurePrint f = new FormatStructurePrint();
			// The printer layout supplies the QR code pixel size, which is used for both width and
			// height.
			JsonObject jsonCfgLayout = f.loadConfigFilePrinter(config);
			if (!jsonCfgLayout.getString("result").equalsIgnoreCase("+")) {
				return jsonCfgLayout;
			}

			PrinterAndPDFEngine structurePrint = new PrinterAndPDFEngine();

			// The QR image is written to tmp under root_path, named by invoice Id, and the PDF
			// engine reads it from that path.
			String imagePath = config.getConfigFile().getProperty("root_path") + System.getProperty("file.separator")
					+ "tmp" + System.getProperty("file.separator") + infNFe.getId() + ".png";
			// Criar a imagem PNG do QRCODE
			structurePrint.generateQRCodeImage(jsonData.getString("qrCode"),
					jsonCfgLayout.getJsonObject("structure").getInt("qrcode_pixel"),
					jsonCfgLayout.getJsonObject("structure").getInt("qrcode_pixel"), imagePath);

			// Formar Documento PDF
			PDDocument document = new PDDocument();
			// The finally block closes the document on every path, including the early return
			// after a failed PDF build.
			try {
				List<String> lines = f.getLinesToPrint_NFCe(infNFe, controllerPdv, util, jsonCfgLayout, jsonData,
						jsonData.getJsonObject("jsonInfoDailyCashier"), jsonData.getJsonObject("jsonSumIBPT"));

				// When there are extra lines, they start after a <NEW_PAGE> marker line; the list
				// itself must not be null.
				if (listStrInfoExtra.size() > 0) {
					lines.add("<NEW_PAGE>");
					for (int x = 0; x < listStrInfoExtra.size(); x++) {
						lines.add(listStrInfoExtra.get(x));
					}
				}

				JsonObject jsonResultPDF = structurePrint.generatePDFFile(document, jsonCfgLayout, lines, imagePath);
				if (!jsonResultPDF.getString("result").equalsIgnoreCase("+")) {
					return jsonResultPDF;
				}

				// The PDF is saved next to the submitted XML under xml_submit, named by invoice
				// Id; the tmp copy, not this file, is the one recorded among the sale's generated
				// files.
				String pdfFilename = config.getConfigFile().getProperty("root_path")
						+ System.getProperty("file.separator") + "xml_submit" + System.getProperty("file.separator")
						+ infNFe.getId() + ".pdf";
				document.save(pdfFilename);

				String pdfFilenameTmp = config.copyFileToTmp(pdfFilename);
				BeanFilesGeneratedOnSale fileGenerated = new BeanFilesGeneratedOnSale();
				fileGenerated.setDescription("Nota Fiscal Eletrônica do Consumidor");
				fileGenerated.setFileName(pdfFilenameTmp);
				fileGenerated.setNFCe(true);
				config.getListFilesGeneratedSale().add(fileGenerated);

				jsonResult.add("result", "+");
				jsonResult.add("msg", "PDF gerado com sucesso");
			} finally {
				document.close();
				document = null;
			}
		} catch (Exception e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			// The stack trace text is both printed and returned as msg.
			System.out.println(errors.toString());
			jsonResult.add("msg", errors.toString());
			jsonResult.add("result", "-");
		}
		return jsonResult.build();
	}

	/**
	 * @info Obter a estrutura em JSON proprietaria da NFC-e para ser salva
	 *       localmente
	 * 
	 * @apiNote PROPRIETARIA
	 * @return JsonObject
	 */
	@SuppressWarnings("deprecation")
	private JsonObject formatOwnData(InfNFe infNFe, BeanUtilPDV util, JsonObject jsonDailyCashier, JsonObject jsonSumIBPT,
			String sQRCode, String protocoloNfe, String statusProtNfe, String motivoProtNfe) {
		// Builds one JSON with identification fields, a header, positive payments, an optional
		// delivery, totals copied from the built invoice and one prd entry per product. It reads
		// both the InfNFe argument and the controller's current sale, so both must still describe
		// the same sale.
		ConfigurationApp configApp = ConfigurationApp.getInstance();
		configApp.addMsgToLog("formatOwnData", "Entrando...");

		JsonObjectBuilder jsonArrayPrds = Json.createObjectBuilder();
		jsonArrayPrds.add("tipo_json", "50_nfce");
		jsonArrayPrds.add("ver", "1.0.0");
		jsonArrayPrds.add("ver_pdv", "1.0.51");// Versao do PDV

		ControllerDataPDV controllerPdv = ControllerDataPDV.getInstance();
		JsonObjectBuilder jsonHeader = Json.createObjectBuilder();
		jsonHeader.add("Id", infNFe.getId());
		jsonHeader.add("NNF", infNFe.getIde().getNNF());
		jsonHeader.add("CNF", infNFe.getIde().getCNF());
		jsonHeader.add("TpEmis", infNFe.getIde().getTpEmis());
		jsonHeader.add("DhEmi", infNFe.getIde().getDhEmi());
		jsonHeader.add("prot_receita", controllerPdv.getProtocol_Prescription());// Protocolo da Prescricao
		
		// filial_app must be an integer string, or parseInt throws.
		jsonHeader.add("id_cfg100", Integer.parseInt(configApp.getConfigFile().getProperty("filial_app")));
		
		// Without a selected customer all three customer ids are written as 0; with one, the
		// accord and dependent ids each fall back to 0 on their own.
		if (controllerPdv.getCustomerSelected() != null) {
			jsonHeader.add("id_car110", controllerPdv.getCustomerSelected().getId_car110());
			if (controllerPdv.getCustomerSelected().getSelectedAccord() != null) {
				jsonHeader.add("id_car105_crediario", controllerPdv.getCustomerSelected().getSelectedAccord().getId_car105());
			} else {
				jsonHeader.add("id_car105_crediario", 0);
			}
			if (controllerPdv.getCustomerSelected().getSelectedDependent() != null) {
				jsonHeader.add("id_car112",
						controllerPdv.getCustomerSelected().getSelectedDependent().getId_car112());
			} else {
				jsonHeader.add("id_car112", 0);
			}
		} else {
			jsonHeader.add("id_car112", 0);
			jsonHeader.add("id_car110", 0);
			jsonHeader.add("id_car105_crediario", 0);
		}
		// index_pbm is 0 when no PBM service instance exists.
		if (ControllerDataPBM.getInstance().getInstanceServicePBM() != null) {
			jsonHeader.add("index_pbm", ControllerDataPBM.getInstance().getInstanceServicePBM().getIndexPBM());
		} else {
			jsonHeader.add("index_pbm", 0);
		}
		jsonHeader.add("email_destinatarios", "");// Obsoleto
		jsonHeader.add("id_car105", 0);// Obsoleto
		jsonHeader.add("id_cpa100", 0);// Obsoleto
		jsonHeader.add("id_cfg104_cpf", configApp.getLoginCPF());
		jsonHeader.add("id_cfg104", configApp.getSessionLogged().getInt("id_cfg104"));
		jsonHeader.add("id_cfg113", configApp.getConfigFile().getProperty("id_pdv").toString());
		jsonHeader.add("operador", configApp.getSessionLogged().getString("operator"));
		if (controllerPdv.getCustomerSelected() != null) {
			jsonHeader.add("x_dest", controllerPdv.getCustomerSelected().getName_Customer());
			if (controllerPdv.getCustomerSelected().getSelectedDependent() != null) {
				jsonHeader.add("nome_depend",
						controllerPdv.getCustomerSelected().getSelectedDependent().getName() + " " + controllerPdv
								.getCustomerSelected().getSelectedDependent().getLevel_parent());
			} else {
				jsonHeader.add("nome_depend", "");
			}
		} else {
			jsonHeader.add("x_dest", "n/i");
			jsonHeader.add("nome_depend", "");
		}
		jsonHeader.add("inf_complem", "");// Informacoes Adicionais do Cliente

		jsonHeader.add("valor_troco", controllerPdv.getValor_troco());
		// The cashier id key depends on the mode: normally id_fin131_on is read from fin_131; in
		// QuabeTo contingency id_fin131_off is read from the block keyed by the PDV id. Exactly
		// one of the two keys is written.
		if (!configApp.isContingenciaQuabeTo()) {
			jsonHeader.add("id_fin131_on", jsonDailyCashier.getJsonObject("fin_131").getString("id_fin131"));
		} else {
			jsonHeader.add("id_fin131_off", jsonDailyCashier.getJsonObject(configApp.getConfigFile().getProperty("id_pdv"))
					.getString("id_fin131"));
		}

		jsonHeader.add("id_cfg112", configApp.getJsonInfoPDV().getJsonObject("cfg113_1").getString("id_cfg112"));

		// Informando o tipo de atendiento com 0-NAO DEFINIDO;1-PRESENCIAL;2-
		// INTERNET(ECOMMERC);4-DELIVERY
		jsonHeader.add("IndPres", infNFe.getIde().getIndPres());
		jsonHeader.add("id_cfg110", -1);// Id do processo de condicoes
										// especiais, ficara como -1
		jsonHeader.add("id_pct102", "");
		jsonHeader.add("datas_base_crediario", "");

		// Infos de decorrencia da NFC-e e reflexo em baixa de estoque
		jsonHeader.add("decorrencia_nfce", 0);// 0-Nenhuma;1-Venda
												// Cliente;2-Venda Cartao;3-Venda
												// Convenio
		jsonHeader.add("consid_vda", 1);// 1|0
		jsonHeader.add("consid_cpr", 0);// 1|0
		jsonHeader.add("consid_perc_vcto", 0);// 1|0
		jsonHeader.add("consid_transf", 0);// 1|0
		jsonHeader.add("calc_cmc", 0);// 1|0

		jsonHeader.add("Mod", infNFe.getIde().getMod());
		jsonHeader.add("meio_pgto", -1);
		jsonHeader.add("ent_sai", "1");

		// Adicionando TAGs geradas durante a Confirmacao SEFAZ
		jsonHeader.add("Serie", infNFe.getIde().getSerie());
		jsonHeader.add("TpAmb", infNFe.getIde().getTpAmb());
		jsonHeader.add("qrc", sQRCode);
		jsonHeader.add("prot", protocoloNfe);
		jsonHeader.add("status", statusProtNfe);
		jsonHeader.add("motivo", motivoProtNfe);

		// is_from_pre is true whenever a pre-sale id is set.
		if (util.isStringNullOrEmpty(ControllerDataPDV.getInstance().getId_pre_sale())) {
			jsonHeader.add("is_from_pre", false);
		} else {
			jsonHeader.add("is_from_pre", true);
		}

		jsonArrayPrds.add("header", jsonHeader.build());

		// Montando o json - Formas de Pgto
		JsonArrayBuilder jsonPayment = Json.createArrayBuilder();
		// Only payments with a positive value are written, the same filter getPag uses.
		for (int x = 0; x < controllerPdv.getListPaymentsSelected().size(); x++) {
			BeanPayment p = controllerPdv.getListPaymentsSelected().get(x);
			if (p.getBd_Value().floatValue() > 0) {
				JsonObjectBuilder jNode = Json.createObjectBuilder();
				jNode.add("grupo", p.getFormGroup());
				jNode.add("id_fin134", p.getId_fin134());
				jNode.add("descr", p.getDescription());
				jNode.add("processo_especifico", p.getSpecificProcess());
				jNode.add("valor", util.formatFloatToString(p.getBd_Value().floatValue()));
				jsonPayment.add(jNode.build());
			}
		}
		jsonArrayPrds.add("payments", jsonPayment.build());

		// Obtendo o delivery
		if (controllerPdv.getBeanCustomerDelivery() != null) {
			// The delivery key is present only when a delivery customer is set.
			jsonArrayPrds.add("delivery", controllerPdv.getBeanCustomerDelivery().beanToJson());

		}

		// Inicio dos valores totais
		JsonObjectBuilder jsonTotais = Json.createObjectBuilder();
		// Totals are copied from the ICMSTot group built by getTotal, plus _VTotIBPT from the IBPT
		// sum, so they match the XML.
		jsonTotais.add("VBC", infNFe.getTotal().getICMSTot().getVBC());
		jsonTotais.add("VBCST", infNFe.getTotal().getICMSTot().getVBCST());
		jsonTotais.add("VCOFINS", infNFe.getTotal().getICMSTot().getVCOFINS());
		jsonTotais.add("VDesc", infNFe.getTotal().getICMSTot().getVDesc());
		jsonTotais.add("VFCP", infNFe.getTotal().getICMSTot().getVFCP());
		jsonTotais.add("VFCPST", infNFe.getTotal().getICMSTot().getVFCPST());
		jsonTotais.add("VFCPSTRet", infNFe.getTotal().getICMSTot().getVFCPSTRet());
		jsonTotais.add("VFCPUFDest", infNFe.getTotal().getICMSTot().getVFCPUFDest());
		jsonTotais.add("VFrete", infNFe.getTotal().getICMSTot().getVFrete());
		jsonTotais.add("VICMS", infNFe.getTotal().getICMSTot().getVICMS());
		jsonTotais.add("VICMSDeson", infNFe.getTotal().getICMSTot().getVICMSDeson());
		jsonTotais.add("VICMSUFDest", infNFe.getTotal().getICMSTot().getVICMSUFDest());
		jsonTotais.add("VICMSUFRemet", infNFe.getTotal().getICMSTot().getVICMSUFRemet());
		jsonTotais.add("VNF", infNFe.getTotal().getICMSTot().getVNF());
		jsonTotais.add("VOutro", infNFe.getTotal().getICMSTot().getVOutro());
		jsonTotais.add("VPIS", infNFe.getTotal().getICMSTot().getVPIS());
		jsonTotais.add("VProd", infNFe.getTotal().getICMSTot().getVProd());
		jsonTotais.add("VSeg", infNFe.getTotal().getICMSTot().getVSeg());
		jsonTotais.add("VST", infNFe.getTotal().getICMSTot().getVST());
		jsonTotais.add("VTotTrib", infNFe.getTotal().getICMSTot().getVTotTrib());
		jsonTotais.add("_VTotIBPT", jsonSumIBPT.getString("total"));
		jsonArrayPrds.add("vTotais", jsonTotais.build());

		// Products are keyed prd_1, prd_2 and so on in list order, the same order getDet uses for
		// nItem.
		int x = 1;
		for (BeanProduct p : controllerPdv.getListProductsPDV()) {
			JsonObjectBuilder jsonArrayPrd = Json.createObjectBuilder();
			jsonArrayPrd.add("id", p.getId_est120());
			jsonArrayPrd.add("ean", p.getGTIN_EAN());
			jsonArrayPrd.add("qtd", util.formatDoubleToString3Decimal(p.getQtdeSale()));
			jsonArrayPrd.add("v_unt", util.formatDoubleToString2Decimal(p.getValueForSaleUnit()));

			// User percentage when positive, otherwise the app percentage: user 0 and app 5 gives
			// 5.
			double perc = 0.0;
			if (p.getPercentDiscountUser() > 0) {
				perc = p.getPercentDiscountUser();
			} else {
				perc = p.getPercentDiscountApp();
			}

			// v_desc is perc percent of quantity times unit price, taken on the gross line value
			// and rounded half-up to two places.
			jsonArrayPrd.add("v_desc", util.formatDoubleToString2Decimal(new BigDecimal(
					util.caluleValueFromPercentual(perc, p.getQtdeSale() * p.getValueForSaleUnit()))
							.setScale(2, RoundingMode.HALF_UP).doubleValue()));
			jsonArrayPrd.add("p_desc", util.formatDoubleToString2Decimal(perc));

			jsonArrayPrd.add("icms_cst", p.getJsonNCM_InfosTributes().getString("icms_cst"));
			jsonArrayPrd.add("pis_cst", p.getJsonNCM_InfosTributes().getString("pis_cst"));
			jsonArrayPrd.add("pis_aliq", p.getJsonNCM_InfosTributes().getString("pis_aliq"));
			jsonArrayPrd.add("cof_cst", p.getJsonNCM_InfosTributes().getString("cofins_cst"));
			jsonArrayPrd.add("cof_aliq", p.getJsonNCM_InfosTributes().getString("cofins_aliq"));

			// t_trib is the value set by getDet through setTotalTrib, so getDet must already have
			// run for this product.
			jsonArrayPrd.add("t_trib", util.formatDoubleToString2Decimal(p.getTotalTrib()));
			jsonArrayPrd.add("u_med", p.getUniMed());
			jsonArrayPrd.add("id_cfg104", p.getId_cfg104());
			// CST 60 or 10 selects id_cfg112_st as the CFOP and anything else id_cfg112, the same
			// rule getDet applies.
			if (p.getCST() == 60 || p.getCST() == 10) {// Se for Substituto
				// Tributario
				jsonArrayPrd.add("cfop", configApp.getJsonInfoPDV().getJsonObject("cfg113_1").getString("id_cfg112_st"));
			} else {
				jsonArrayPrd.add("cfop", configApp.getJsonInfoPDV().getJsonObject("cfg113_1").getString("id_cfg112"));
			}

			// Array de Lote
			JsonArrayBuilder jsonArrayLotes = Json.createArrayBuilder();
			// Only lots with a positive sold quantity are written; an empty array is written when
			// none qualify.
			for (int y = 0; y < p.getListLots().size(); y++) {
				BeanProductLot lote = p.getListLots().get(y);
				System.out.println("formatOwnData.Lote - Qtde Sale: " + lote.getQtde_sale());
				if (lote.getQtde_sale() > 0) {
					JsonObjectBuilder jsonLote = Json.createObjectBuilder();
					jsonLote.add("lot", lote.getLote());
					jsonLote.add("val", util.formatDateToStr(lote.getValidade()));
					jsonLote.add("fab", util.formatDateToStr(lote.getFabricacao()));
					jsonLote.add("qtd", util.formatDoubleToString3Decimal(lote.getQtde_sale()));
					jsonArrayLotes.add(jsonLote.build());
				}
			}
			jsonArrayPrd.add("arr_lote", jsonArrayLotes.build());

			// Dados de SNGPC
			JsonObjectBuilder jsonSNGPC = Json.createObjectBuilder();
			// The sngpc object is always added, but it stays empty unless the product is
			// SNGPC-controlled.
			if (p.isControlar_SNGPC()) {
				jsonSNGPC.add("id_cfg120", p.getSngpc_Prescritor().getId_cfg120());
				jsonSNGPC.add("tp_receita", p.getSngpc_Tipo_Receita());
				// A prescription number of two characters or fewer is written as blank.
				if (p.getSngpc_Num_Receita().length() <= 2) {
					jsonSNGPC.add("nr_receita", "");
				} else {
					jsonSNGPC.add("nr_receita", p.getSngpc_Num_Receita());
				}
				jsonSNGPC.add("dt_prescr", util.formatDateToStr(p.getSngpc_Data_Prescricao()));
				jsonSNGPC.add("uso_prolongado", p.isSngpc_Uso_Prolongado());
				jsonSNGPC.add("nome_pac", p.getSngpc_Nome_Paciente());
				jsonSNGPC.add("nasc_pac", util.formatDateToStr(p.getSngpc_Nascimento_Paciente()));
				jsonSNGPC.add("sx_pac", p.getSngpc_Sexo_Paciente());
				jsonSNGPC.add("consid_vda", true);
				jsonSNGPC.add("nome_compr", p.getSngpc_Compr_Nome());
				jsonSNGPC.add("doc_compr", p.getSngpc_Compr_Docto());
				jsonSNGPC.add("uf_compr", p.getSngpc_Compr_UF());
				jsonSNGPC.add("orgao_doc_compr", p.getSngpc_Compr_Orgao_Exp());
				jsonSNGPC.add("prot_receita", controllerPdv.getProtocol_Prescription());

			}

			// uso_cont is present only for continuous-use products.
			if (p.isUso_Continuo()) {
				JsonObjectBuilder jsonNovo = Json.createObjectBuilder();
				jsonNovo.add("q_cx", p.getUso_Continuo_Qtde_Caixa());
				jsonNovo.add("q_dia", p.getUso_Continuo_Qtde_Diaria());
				jsonNovo.add("q_presc", p.getUso_Continuo_Qtde_Prescrita());
				jsonNovo.add("fone", p.getUso_Continuo_Telefone());
				jsonNovo.add("dt_fim", util.formatDateToStr(p.getUso_Continuo_Data_Termino()));
				jsonArrayPrd.add("uso_cont", jsonNovo.build());
			}

			jsonArrayPrd.add("sngpc", jsonSNGPC.build());

			jsonArrayPrds.add("prd_" + (x++), jsonArrayPrd.build());
		}
		configApp.addMsgToLog("formatOwnData", "FIM");
		return jsonArrayPrds.build();
	}

	private Ide getIde(ConfiguracoesNfe config, String codigoNumerico, int iNumeroNota, String tipoEmissao, String sMod,
			int ser, String digitoVerificador, LocalDateTime dhEmiss) throws Exception {
		// Fills the ide group from the same values processFull_NFC_e gave ChaveUtil, so it must
		// match the access key; the remaining fields are fixed for an in-person final-consumer
		// sale.
		ConfigurationApp configApp = ConfigurationApp.getInstance();
		Ide ide = new Ide();
		ide.setCUF(config.getEstado().getCodigoUF());
		ide.setCNF(codigoNumerico);
		ide.setNatOp("VENDA CONSUMIDOR");
		ide.setMod(sMod);
		ide.setSerie(String.valueOf(ser));
		ide.setNNF(String.valueOf(iNumeroNota));
		ide.setDhEmi(XmlNfeUtil.dataNfe(dhEmiss));
		ide.setTpNF("1");
		ide.setIdDest("1");
		ide.setCMunFG(configApp.getJsonCompany().getString("cod_mun"));
		ide.setTpImp("4");
		ide.setTpEmis(tipoEmissao); // 1 - NORMAL; 9 - CONTINGENCIA OFF-LINE
		// Type 9 also needs the contingency time and reason; the emission time also serves as the
		// contingency start.
		if (tipoEmissao.equalsIgnoreCase("9")) {
			ide.setDhCont(XmlNfeUtil.dataNfe(dhEmiss));
			ide.setXJust("Instabilidade ao comunicar-se com a internet/SEFAZ");
		}
		ide.setCDV(digitoVerificador);
		ide.setTpAmb(config.getAmbiente().getCodigo()); // 1 - PRODUÇÃO; 2 =
														// HOMOLOGAÇÃO
		ide.setFinNFe("1"); // 1 - NORMAL; 2 = COMPLEMENTAR; 3 = AJUSTE
		ide.setIndFinal("1"); // 1 - CONSUMIDOR FINAL
		ide.setIndPres("1"); // 1 VENDA PRESENCIAL
		ide.setProcEmi("0"); // 0 - EMISSÃO DE NFC COM APLICATIVO DO
								// CONTRIBUINTE
		ide.setVerProc("Quabeto 1.0");
		return ide;
	}

	private Emit getEmitente(ConfiguracoesNfe config, String cnpj, BeanUtilPDV util) {
		// Text fields go through removeSpecialChar and the phone through getOnlyNumbers; a missing
		// company key makes getString throw.
		ConfigurationApp configApp = ConfigurationApp.getInstance();
		Emit emt = new Emit();
		emt.setCNPJ(cnpj);
		emt.setXNome(util.removeSpecialChar(configApp.getJsonCompany().getString("razao")));
		emt.setXFant(util.removeSpecialChar(configApp.getJsonCompany().getString("fantasia")));

		TEnderEmi enderEmit = new TEnderEmi();
		enderEmit.setXLgr(util.removeSpecialChar(configApp.getJsonCompany().getString("endereco")));
		enderEmit.setNro(configApp.getJsonCompany().getString("ender_nr"));
		enderEmit.setXCpl("1");
		enderEmit.setXBairro(util.removeSpecialChar(configApp.getJsonCompany().getString("bairro")));
		enderEmit.setCMun(configApp.getJsonCompany().getString("cod_mun"));
		enderEmit.setXMun(util.removeSpecialChar(configApp.getJsonCompany().getString("cidade")));
		// The UF enum is looked up by the state's name; valueOf throws IllegalArgumentException if
		// that name has no TUfEmi constant.
		enderEmit.setUF(TUfEmi.valueOf(config.getEstado().toString()));
		enderEmit.setCEP(configApp.getJsonCompany().getString("cep"));
		enderEmit.setCPais("1058");
		enderEmit.setXPais("Brasil");
		enderEmit.setFone(util.getOnlyNumbers(configApp.getJsonCompany().getString("fone")));

		emt.setEnderEmit(enderEmit);
		emt.setIE(configApp.getJsonCompany().getString("inscr_est"));
		emt.setCRT(Integer.toString(configApp.getJsonCompany().getInt("crt")));

		return emt;
	}

	private Dest getDestinatario(String cpfCnpj, AmbienteEnum ambiente) {
		// An empty value returns an empty Dest; processFull_NFC_e calls this only for non-empty
		// values.
		Dest dest = new Dest();
		if (!cpfCnpj.isEmpty()) {
			dest.setIndIEDest("9");

			if (ambiente.equals(AmbienteEnum.HOMOLOGACAO)) {
				// em ambiente de homologação o nome do destinatario deve
				// conter o texto padrao de homologação
				dest.setXNome("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
			}

			// Length alone decides the type: an 11-character value is stored as CPF, and 14 or
			// more characters as CNPJ, with no other check.
			if (cpfCnpj.length() < 14) {
				dest.setCPF(cpfCnpj);
			} else {
				dest.setCNPJ(cpfCnpj);
			}
		}
		return dest;
	}

	private List<Det> getDet(List<BeanProduct> listProducts, BeanUtilPDV util, AmbienteEnum ambiente) throws Exception {
		// nItem counts from 1 in list order.
		int item = 0;
		List<Det> listDet = new ArrayList<Det>();

		for (BeanProduct p : listProducts) {
			item++;
			Det det = new Det();
			det.setNItem(Integer.toString(item));

			// The CFOP defaults to id_cfg112 and switches to id_cfg112_st for CST 60 or 10.
			String cfop = ConfigurationApp.getInstance().getJsonInfoPDV().getJsonObject("cfg113_1")
					.getString("id_cfg112");
			if (p.getCST() == 60 || p.getCST() == 10) {// Se for Substituto
														// Tributario
				cfop = ConfigurationApp.getInstance().getJsonInfoPDV().getJsonObject("cfg113_1")
						.getString("id_cfg112_st");
			}

			det.setProd(getProduto(p, cfop, util, ambiente));

			// A new calculator for each product, so its getSumNFe holds only this product's sums
			// before they are merged into the shared map.
			BeanCalcularTributos calculoImposto = new BeanCalcularTributos();

			JsonObjectBuilder jsonNCM = Json.createObjectBuilder();

			jsonNCM.add("descricao", p.getDescription() + " " + p.getApresentation());
			jsonNCM.add("origem", p.getOrigem());
			double perc = 0.0;

			if (p.getPercentDiscountUser() > 0) {
				perc = p.getPercentDiscountUser();
			} else {
				perc = p.getPercentDiscountApp();
			}

			// Tag de Imposto NFC-e
			det.setImposto(calculoImposto.getImposto(p.getJsonNCM_InfosTributes(), jsonNCM.build(), perc,
					p.getQtdeSale(), p.getValueForSaleUnit(), true));

			// Merging each product's sums by key is what lets getTotal read invoice-wide figures;
			// the product's tax total is stored on the bean for formatOwnData.
			Map<String, Double> map = calculoImposto.getSumNFe();
			for (Map.Entry<String, Double> entry : map.entrySet()) {
				addValueToSumNFCe(entry.getKey(), (double) entry.getValue());
			}

			// Atualiza o total de imposto trib do produto
			p.setTotalTrib(calculoImposto.getValorTotalTrib());

			listDet.add(det);
		}
		System.out.println("getDet.G");
		return listDet;
	}

	private Prod getProduto(BeanProduct product, String cfop, BeanUtilPDV util, AmbienteEnum ambiente) {
		Prod prod = new Prod();
		// cProd is the product id as text.
		prod.setCProd(Integer.toString(product.getId_est120()));
		// A GTIN shorter than 13 characters is replaced by SEM GTIN, and cEANTrib later copies
		// whichever value was chosen.
		if (product.getGTIN_EAN().length() >= 13) {
			prod.setCEAN(product.getGTIN_EAN()); // EAN ou GTIN do produto
		} else {
			prod.setCEAN("SEM GTIN");
		}
		// In homologation every item description is replaced by the fixed test text.
		if (ambiente.equals(AmbienteEnum.HOMOLOGACAO)) {
			prod.setXProd("NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
		} else {
			prod.setXProd(product.getDescription() + " " + product.getApresentation());
		}
		prod.setNCM(product.getNCM().trim());
		// CEST is set only when it is non-blank after trimming; trim on a null CEST would throw.
		if (product.getCEST().trim().length() > 0) {
			prod.setCEST(product.getCEST().trim());
		}
		// Indicador de Escala Produzido ou não (produto produzido=S (default)
		// ou não produzido = N)
		prod.setIndEscala("S");
		// cBenef is set only when the tax profile has a non-empty c_benef.
		if (!util.isStringNullOrEmpty(product.getJsonNCM_InfosTributes().getString("c_benef"))) {
			prod.setCBenef(product.getJsonNCM_InfosTributes().getString("c_benef"));// Codigo
																					// de
																					// beneficio
																					// Estadual
		}

		prod.setCFOP(cfop);
		prod.setUCom(product.getUniMed().trim());
		prod.setQCom(util.formatDoubleToString3Decimal(product.getQtdeSale()));
		prod.setVUnCom(util.formatDoubleToString2Decimal(product.getValueForSaleUnit()));

		// Gross line value rounded half-up to cents: 1.5 times 7.30 gives 10.95.
		BigDecimal bd_valor = new BigDecimal(product.getQtdeSale() * product.getValueForSaleUnit())
				.setScale(2, RoundingMode.HALF_UP);
		// Calcular o Percentual de Desconto
		double perc = 0.0;
		if (product.getPercentDiscountUser() > 0) {
			perc = product.getPercentDiscountUser();
		} else {
			perc = product.getPercentDiscountApp();
		}

		// The discount is gross minus the per-unit net value times quantity, rounded half-up;
		// vDesc is written only when it is above zero.
		double valorDescontado = util.caluleLiquidValueFromPercentual(perc, product.getValueForSaleUnit())
				* product.getQtdeSale();// Valor
		// Liquido

		BigDecimal discount = new BigDecimal((product.getQtdeSale() * product.getValueForSaleUnit()) - valorDescontado)
				.setScale(2, RoundingMode.HALF_UP);// Valor Bruto -
		// Valor Liquido

		if (discount.floatValue() > 0) {
			prod.setVDesc(util.formatDoubleToString2Decimal(discount.doubleValue()));
		}

		// vProd carries the gross value, and the discount is carried separately in vDesc.
		prod.setVProd(util.formatFloatToString(bd_valor.floatValue()));
		prod.setCEANTrib(prod.getCEAN()); // EAN ou GTIN do produto
		prod.setUTrib(product.getUniMed().trim());
		prod.setQTrib(util.formatDoubleToString3Decimal(product.getQtdeSale()));
		prod.setVUnTrib(util.formatDoubleToString2Decimal(product.getValueForSaleUnit()));
		// Indica se o valor do Item (vProd) entra no valor total da NF-e
		// (vProd) 0=Não;1=Sim(default);
		prod.setIndTot("1");
		return prod;
	}

	private Total getTotal(List<BeanProduct> listProducts, BeanUtilPDV util) {
		// Tax fields come from the sums getDet accumulated, read by key with 0.0 for absent keys;
		// vST reads VICMSST and vTotTrib reads vTotTrib, so those names must match what the
		// calculator reports.
		Total total = new Total();
		Total.ICMSTot icms = new Total.ICMSTot();
		icms.setVBC(util.formatDoubleToString2Decimal(this.getValueSumNFCe("VBC")));
		icms.setVICMS(util.formatDoubleToString2Decimal(this.getValueSumNFCe("VICMS")));
		icms.setVICMSDeson(util.formatDoubleToString2Decimal(this.getValueSumNFCe("VICMSDeson")));
		icms.setVICMSUFDest("0.00"); // Valor do ICMS para a UF de destino
		icms.setVICMSUFRemet("0.00"); // Valor do ICMS para a UF do remetente
		icms.setVFCP(util.formatDoubleToString2Decimal(this.getValueSumNFCe("VFCP")));
		icms.setVFCPST(util.formatDoubleToString2Decimal(this.getValueSumNFCe("VFCPST")));
		icms.setVFCPSTRet(util.formatDoubleToString2Decimal(this.getValueSumNFCe("VFCPSTRet")));
		icms.setVFCPUFDest("0.00"); // Valor do FCP para a UF de destino
		icms.setVBCST(util.formatDoubleToString2Decimal(this.getValueSumNFCe("VBCST")));
		icms.setVST(util.formatDoubleToString2Decimal(this.getValueSumNFCe("VICMSST")));
		icms.setVTotTrib(util.formatDoubleToString2Decimal(this.getValueSumNFCe("vTotTrib")));
		System.out.println("VALOR TOTAL TRIB: " + icms.getVTotTrib());

		double vlTotalDesc = 0.00;
		double vlTotalGeral = 0.00;

		// Gross and discount totals are recomputed here from the products with the same per-unit
		// net formula as getProduto, summed without rounding and formatted once at the end.
		for (BeanProduct p : listProducts) {
			double valorDescontado = 0;
			double perc = 0.0;
			if (p.getPercentDiscountUser() > 0) {
				perc = p.getPercentDiscountUser();
			} else {
				perc = p.getPercentDiscountApp();
			}

			valorDescontado = util.caluleLiquidValueFromPercentual(perc, p.getValueForSaleUnit()) * p.getQtdeSale();// Valor
			// Liquido

			vlTotalDesc += (p.getQtdeSale() * p.getValueForSaleUnit()) - valorDescontado;
			vlTotalGeral += p.getQtdeSale() * p.getValueForSaleUnit();
		}
		icms.setVProd(util.formatDoubleToString2Decimal(vlTotalGeral));
		icms.setVFrete("0.00");
		icms.setVSeg("0.00");
		icms.setVDesc("0.00");
		// vDesc stays 0.00 unless the summed discount is positive.
		if (vlTotalDesc > 0) {
			icms.setVDesc(util.formatDoubleToString2Decimal(vlTotalDesc));
		}
		icms.setVII("0.00");
		icms.setVIPI("0.00");
		icms.setVIPIDevol("0.00");
		icms.setVPIS(util.formatDoubleToString2Decimal(this.getValueSumNFCe("VPIS")));
		icms.setVCOFINS(util.formatDoubleToString2Decimal(this.getValueSumNFCe("VCOFINS")));
		icms.setVOutro(util.formatDoubleToString2Decimal(this.getValueSumNFCe("VOutro")));
		// vNF is gross minus discount: 20.00 gross with a 2.00 discount gives 18.00.
		icms.setVNF(util.formatDoubleToString2Decimal((vlTotalGeral - vlTotalDesc)));
		total.setICMSTot(icms);
		return total;
	}

	private Transp getTransporte() {
		Transp transp = new Transp();
		// Fixed freight mode, and no carrier data is added.
		transp.setModFrete("9");
		return transp;
	}

	private TInfRespTec getResponsavelTecnico() {
		TInfRespTec tec = new TInfRespTec();
		ConfigurationApp configApp = ConfigurationApp.getInstance();

		// All four values come from the rt_software block of the company JSON; a missing block or
		// key makes the call throw.
		tec.setCNPJ(configApp.getJsonCompany().getJsonObject("rt_software").getString("cnpj"));
		tec.setEmail(configApp.getJsonCompany().getJsonObject("rt_software").getString("email"));
		tec.setFone(configApp.getJsonCompany().getJsonObject("rt_software").getString("fone"));
		tec.setXContato(configApp.getJsonCompany().getJsonObject("rt_software").getString("resp"));
		return tec;
	}

	private Pag getPag(List<BeanPayment> listPayments, BeanUtilPDV util, double troco) {
		Pag pag = new Pag();

		// Each positive payment becomes one detPag and zero or negative ones are skipped, so a
		// list with no positive value gives an empty group.
		for (BeanPayment p : listPayments) {
			if (p.getBd_Value().doubleValue() > 0) {
				DetPag detPag = new DetPag();

				// Groups 1, 2 and 3 each map to their own code, and any other group gets the
				// default code.
				switch (p.getFormGroup()) {
				case 1:
					detPag.setTPag("01");
					break;
				case 2:
					detPag.setTPag("03");
					break;
				case 3:
					detPag.setTPag("04");
					break;
				default:
					detPag.setTPag("05");
				}
				detPag.setVPag(util.formatDoubleToString2Decimal(p.getBd_Value().doubleValue()));
				pag.getDetPag().add(detPag);
			}
		}

		// vTroco is added only for positive change.
		if (troco > 0) {// Informa o valor do Troco
			pag.setVTroco(util.formatDoubleToString2Decimal(troco));
		}
		return pag;
	}

	private InfAdic getInfAdic(JsonObject jsonIbpt) {
		InfAdic adic = new InfAdic();
		// Uses the total and perc strings produced by getSumIBPT.
		adic.setInfAdFisco("Valor aproximado dos tributos R$ " + jsonIbpt.getString("total") + " ("
				+ jsonIbpt.getString("perc") + "%) Fonte: IBPT");
		return adic;
	}

	/**
	 * @apiNote Forma o conteudo do QRCode
	 * @param enviNFe
	 * @param config
	 * @param id_token
	 * @param csc
	 * @param isContingencia
	 * @throws Exception
	 */
	private String preencheQRCode(TEnviNFe enviNFe, ConfiguracoesNfe config, String id_token, String csc,
			boolean isContingencia) throws Exception {
		// Both branches pass the Id without its first three characters. Online mode needs only
		// key, environment, token, CSC and URL; contingency also needs the emission time, vNF and
		// the Base64 of the signature digest, so the batch must already be signed.
		if (!isContingencia) {// On-Line
			return NFCeUtil.getCodeQRCode(enviNFe.getNFe().get(0).getInfNFe().getId().substring(3),
					config.getAmbiente().getCodigo(), id_token, csc,
					WebServiceUtil.getUrl(config, DocumentoEnum.NFCE, ServicosEnum.URL_QRCODE));
		} else {// Contingencia
			return NFCeUtil.getCodeQRCodeContingencia(enviNFe.getNFe().get(0).getInfNFe().getId().substring(3),
					config.getAmbiente().getCodigo(), enviNFe.getNFe().get(0).getInfNFe().getIde().getDhEmi(),
					enviNFe.getNFe().get(0).getInfNFe().getTotal().getICMSTot().getVNF(),
					Base64.getEncoder()
							.encodeToString(enviNFe.getNFe().get(0).getSignature().getSignedInfo().getReference()
									.getDigestValue()),
					id_token, csc, WebServiceUtil.getUrl(config, DocumentoEnum.NFCE, ServicosEnum.URL_QRCODE));

		}
	}

	/**
	 * @info Obter o Total IBPT dos produtos
	 * @param listProducts
	 * @param util
	 * @return JsonObject (total,perc)
	 */
	private JsonObject getSumIBPT(List<BeanProduct> listProducts, BeanUtilPDV util) {
		JsonObjectBuilder jsonR = Json.createObjectBuilder();

		// bdPerc accumulates the IBPT tax amount, and bdTotalValue accumulates the net sale value.
		BigDecimal bdPerc = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);
		BigDecimal bdTotalValue = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);
		for (BeanProduct p : listProducts) {
			// ind_ibpt must be a numeric string; it is rounded to two places before use.
			BigDecimal bdIbpt = new BigDecimal(p.getJsonNCM_InfosTributes().getString("ind_ibpt"))
					.setScale(2, RoundingMode.HALF_UP);

			// Calcular o Percentual de Desconto
			double perc = 0.0;
			if (p.getPercentDiscountUser() > 0) {
				perc = p.getPercentDiscountUser();
			} else {
				perc = p.getPercentDiscountApp();
			}

			// Calculo o valor final
			double valor = p.getQtdeSale() * p.getValueForSaleUnit();
			double descontoAplicado = util.caluleValueFromPercentual(perc, valor);
			valor -= descontoAplicado;
			// Example: quantity 2 at 25.00 with no discount gives 50.00, and ind_ibpt 30 gives
			// 15.00; with that single product perc is 15.00 times 100 divided by 50.00, which is
			// 30.00.
			double valorIBPT = valor * bdIbpt.doubleValue() / 100;
			BigDecimal bdTemp = new BigDecimal(valorIBPT).setScale(2, RoundingMode.HALF_UP);
			bdTotalValue = bdTotalValue.add(new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP));
			bdPerc = bdPerc.add(new BigDecimal(bdTemp.doubleValue()).setScale(2, RoundingMode.HALF_UP));
		}
		BeanUtilPDV u = new BeanUtilPDV();
		jsonR.add("total", u.formatDoubleToString2Decimal(bdPerc.doubleValue()));
		// perc is computed only when some tax amount was found; otherwise 0.00 is written.
		if (bdPerc.doubleValue() > 0) {
			jsonR.add("perc", u.formatDoubleToString2Decimal(bdPerc.doubleValue() * 100 / bdTotalValue.doubleValue()));
		} else {
			jsonR.add("perc", "0.00");
		}
		return jsonR.build();
	}

	@SuppressWarnings({ "unused", "unchecked" })
	private Map<String, Double> processValuesICMS(double aliqOri, double aliqRedOri, double valorProduto,
			BeanUtilPDV util) {
		// Returns the rates, reduced base, ICMS and desonerated ICMS in a map. With a helper that
		// gives perc percent of a value, a product of 100 with reduction 20 and rate 18 gives base
		// 80, ICMS 14.40 and desonerated 18.00 minus 14.40, which is 3.60.
		Map<String, Double> mapICMS = new HashMap<>();
		mapICMS.put("aliq", aliqOri);
		mapICMS.put("aliq_red", aliqRedOri);

		util.caluleValueFromPercentual(aliqRedOri, valorProduto);
		double vBC = valorProduto - util.caluleValueFromPercentual(aliqRedOri, valorProduto);
		mapICMS.put("base", vBC);

		// Base de Calculo e VICMS
		double vICM = util.caluleValueFromPercentual(aliqOri, vBC);
		mapICMS.put("valor_icms", vICM);

		// Valor do ICMS Desonerado
		double vICMS_Deson = util.caluleValueFromPercentual(aliqOri, valorProduto) - vICM;
		mapICMS.put("valor_icms_deson", vICMS_Deson);

		return mapICMS;
	}

}
