/*
 * Runs a PBM sale against the Funcional Card GraphQL service over HTTP POST for a point-of-sale
 * screen. initServicePBM asks the operator for an authorization code, gets a bearer token using
 * the company credentials after decrypting them, then queries the pre-authorized transaction and
 * hands the result to the screen. confirmTransactionPBM later confirms that transaction with the
 * cart's products, and getLinesToPrintPBM splits the confirmation receipt into printable lines.
 * The token, the transaction and the confirmation responses are kept in fields, so these calls
 * must run in that order on the same instance. All network traffic goes through sendDataToServer,
 * which reports every outcome as a JSON object whose "result" is "+" or "-".
 */
package br.com.quabeto.pbm;

import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.screens.ScreenPDV;
import br.com.quabeto.pdv.utils.BeanCriptoPDV;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class PBM_Funcional_Card implements I_PBM_Services {
	
	/**
	 * Re-entry guard for sendDataToServer: true only while a request is in flight, and reset in
	 * its finally block.
	 */
	private boolean isWorkingSendDataServer = false;
	/**
	 * Stays -1 until initServicePBM or jsonToBean reads "index_pbm".
	 */
	private int index_PBM=-1;
	private ScreenPDV screenPDV;
	/**
	 * Parsed token response; confirmTransactionPBM reads data.createToken.token from it, so it
	 * must be set before a confirm.
	 */
	private JsonObject jsonRequestToken=null;
	/**
	 * Parsed Sales_transaction response; its authorizationID is reused when confirming.
	 */
	private JsonObject jsonRequestDataItensTransaction=null;
	/**
	 * Parsed confirmation response; getLinesToPrintPBM reads its receipt and needs it to be
	 * non-null.
	 */
	private JsonObject jsonRequestConfirmTransaction=null;
	
	
		
	

	@Override
	public JsonObject beanToJson() {
		// Serializes only the token and the transaction data, plus the index; the confirmation
		// response is not written, so a restored instance can confirm but cannot print until it
		// confirms again.
		JsonObjectBuilder json = Json.createObjectBuilder();
		
		if (jsonRequestToken != null) {
			json.add("token", jsonRequestToken);
		}
		if (jsonRequestDataItensTransaction != null) {
			json.add("itens_transaction", jsonRequestDataItensTransaction);
		}
		
		json.add("index_pbm", this.index_PBM);
		
		return json.build();
	}

	@Override
	public JsonObject jsonToBean(JsonObject json) {
		if (json.containsKey("token")) {
			jsonRequestToken = json.getJsonObject("token");
		}
		if (json.containsKey("itens_transaction")) {
			jsonRequestDataItensTransaction = json.getJsonObject("itens_transaction");
		}
		
		// getInt throws when "index_pbm" is missing, so the input must always carry it; the method
		// returns null rather than a result object.
		this.index_PBM =json.getInt("index_pbm");
		
		
		
		return null;
	}

	@Override
	public void initServicePBM(JsonObject jsonRequest,ScreenPDV screenPDV) {
		// Every exit path, early returns included, reports to the screen through
		// process_ResultPBM_initServicePBM exactly once instead of returning a value.
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		ConfigurationApp config=ConfigurationApp.getInstance();
		
		try {
			
			this.screenPDV =screenPDV;
			// All three cached responses are cleared first so nothing from an earlier sale leaks
			// into this one.
			this.index_PBM=jsonRequest.getInt("index_pbm");
			this.jsonRequestToken=null;
			this.jsonRequestDataItensTransaction=null;
			this.jsonRequestConfirmTransaction=null;
			
			
			ScreenPBM_002_GetTransaction screenGetTrn=new ScreenPBM_002_GetTransaction();
			String cod_autorizado=screenGetTrn.showGetAutorization();
			// An empty code from the dialog is treated as the operator cancelling.
			if (cod_autorizado.length() <= 0) {
				jsonReturn.add("result", "-");
				jsonReturn.add("msg", "Solicitação cancelada");
				screenPDV.process_ResultPBM_initServicePBM(jsonRequest,jsonReturn.build());
  		  		return;
			}
			
			BeanCriptoPDV cript=new BeanCriptoPDV();
			// The user name and password are stored encrypted under the company's "pbm_002" entry
			// and are decrypted with a fixed key just before the token request.
			String user=cript.decrypt(config.getJsonCompany().getJsonObject("pbm_002").getString("usu"), "pdvlive");
			String pass=cript.decrypt(config.getJsonCompany().getJsonObject("pbm_002").getString("sen"), "pdvlive");
			
			// An empty token string makes sendDataToServer omit the Authorization header, which is
			// what the token mutation needs.
			JsonObject jsonTK=sendDataToServer(config.getJsonCompany().getJsonObject("pbm_002").getString("url"), _formatStrToRequestToken(user, pass),"");
			
			// A "-" from sendDataToServer already carries its own msg, so it goes to the screen
			// unchanged.
			if (!jsonTK.getString("result").equalsIgnoreCase("+")) {
				screenPDV.process_ResultPBM_initServicePBM(jsonRequest,jsonTK);
				return;
			}

			JsonObject token=Json.createReader(new StringReader(jsonTK.getString("return_server"))).readObject();
			
			// GraphQL reports failures in an "errors" array even when HTTP succeeds; only the
			// first message is shown, and an empty array falls back to the raw response text.
			if (token.containsKey("errors")) {
				JsonArray errors=token.getJsonArray("errors");
				if (errors.size() > 0) {
					jsonReturn.add("msg", "Retorno do Funcional Card: "+errors.getJsonObject(0).getString("message"));
				}else {
					jsonReturn.add("msg", "Retorno do Funcional Card SEM TRATAMENTO: "+token.toString());
				}
				jsonReturn.add("result", "-");
				screenPDV.process_ResultPBM_initServicePBM(jsonRequest,jsonReturn.build());
				
				return;
			
			}
			
			
			this.jsonRequestToken=token;
			
			Date data=new Date(); 

			
			
			//Enviar a requisição de dados da TRANSAÇÃO
			JsonObject jsonTRN=sendDataToServer(config.getJsonCompany().getJsonObject("pbm_002").getString("url")
					, _formatRequestSales(config.getJsonCompany().getString("cnpj"), cod_autorizado, data)
					, this.jsonRequestToken.getJsonObject("data").getJsonObject("createToken").getString("token"));
			
			System.out.println("VALORES RETORNADOS TRN: " + jsonTRN.toString());
			
			this.jsonRequestDataItensTransaction=Json.createReader(new StringReader(jsonTRN.getString("return_server"))).readObject();
			
			System.out.println("VALORES RETORNADO ITENS: " + this.jsonRequestDataItensTransaction.toString());
			// A null totalValue means the service found no transaction for this code, CNPJ and
			// date.
			if (this.jsonRequestDataItensTransaction.getJsonObject("data").getJsonObject("Sales_transaction").isNull("totalValue")) {
				jsonReturn.add("msg", "Funcional Card retornou que não localizou a autorização informada. 1-Verificar sua existência 2-Verifique se pertence a seu CNPJ");
				jsonReturn.add("result", "-");
				screenPDV.process_ResultPBM_initServicePBM(jsonRequest,jsonReturn.build());
				return;
			}
			
			// An empty product list gets its own message, since the code was found but has nothing
			// to sell.
			if (this.jsonRequestDataItensTransaction.getJsonObject("data").getJsonObject("Sales_transaction").getJsonArray("products").size() <= 0) {
				jsonReturn.add("msg", "Funcional Card não localizou nenhum item/produto na referida autorização. Pode ser que tal autorização esteja com data diferente de hoje ou número incorreto");
				jsonReturn.add("result", "-");
				screenPDV.process_ResultPBM_initServicePBM(jsonRequest,jsonReturn.build());
				return;
			}
			
			// Only the "data" branch goes to the screen, which builds the sale from it.
			jsonReturn.add("data_transaction_fc",this.jsonRequestDataItensTransaction.getJsonObject("data"));
			
			jsonReturn.add("result", "+");
			
			
		}catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("exception initServicePBM "+ex.getMessage());
			jsonReturn.add("result", "-");
			jsonReturn.add("msg", "Falha ao executar método initServicePBM "+ex.getMessage()+" Classe: "+this.getClass().getName());
		}
		
		// Reached after success or after the catch; the early-return paths above never get here.
		screenPDV.process_ResultPBM_initServicePBM(jsonRequest,jsonReturn.build());
	}

	
	@Override
	public JsonObject requestTransactionPBM(JsonObject jsonRequest) {
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		
		try {
			
			
			jsonReturn.add("result", "+");
		}catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("exception requestTransactionPBM "+ex.getMessage());
			jsonReturn.add("result", "-");
			jsonReturn.add("msg", "Falha ao executar método requestTransactionPBM "+ex.getMessage()+" Classe: "+this.getClass().getName());
		}
		
		return jsonReturn.build();
	}

	@Override
	public boolean confirmTransactionPBMBeforePayments() {
		return false;
	}
	
	@Override
	public JsonObject confirmTransactionPBM(JsonObject jsonRequest) {
		
		System.out.println("confirmTransactionPBM.BEGIN -- "+jsonRequest);
		
		if (jsonRequest != null) {
			System.out.println("confirmTransactionPBM.1 -- "+jsonRequest.toString());
		}
		
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		ConfigurationApp config=ConfigurationApp.getInstance();
		try {
			
			//Enviar a requisição de dados da TRANSAÇÃO
			JsonObject jsonConfirm=sendDataToServer(config.getJsonCompany().getJsonObject("pbm_002").getString("url")
					, _formatConfirmSale(config.getJsonCompany().getString("cnpj"), this.jsonRequestDataItensTransaction.getJsonObject("data").getJsonObject("Sales_transaction").getString("authorizationID"))
					, this.jsonRequestToken.getJsonObject("data").getJsonObject("createToken").getString("token"));
			
			// Transport failures are passed back with sendDataToServer's own msg.
			if (!jsonConfirm.getString("result").equalsIgnoreCase("+")) {
				return jsonConfirm;
			}
			
			this.jsonRequestConfirmTransaction=Json.createReader(new StringReader(jsonConfirm.getString("return_server"))).readObject();

			// A non-zero statusCode from Sales_confirmPreAuthorizedSale is a business rejection,
			// and its statusMessage is shown to the operator.
			if (this.jsonRequestConfirmTransaction.getJsonObject("data").getJsonObject("Sales_confirmPreAuthorizedSale").getInt("statusCode") != 0) {
				jsonReturn.add("msg", "Falha ao confirmar FUNCIONAL CARD: "+this.jsonRequestConfirmTransaction.getJsonObject("data").getJsonObject("Sales_confirmPreAuthorizedSale").getString("statusMessage"));
				jsonReturn.add("result", "-");
				return jsonReturn.build();
			}
			System.out.println("VALORES RETORNADO CONFIRMAção: " + this.jsonRequestConfirmTransaction.toString());
			
			jsonReturn.add("result", "+");
		}catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("exception confirmTransactionPBM "+ex.getMessage());
			jsonReturn.add("result", "-");
			jsonReturn.add("msg", "Falha ao executar método confirmTransactionPBM "+ex.getMessage()+" Classe: "+this.getClass().getName());
		}
		
		return jsonReturn.build();
	}

	@Override
	public JsonObject finishTransactionPBM(JsonObject jsonRequest) {
		System.out.println("finishTransactionPBM.BEGIN -- "+jsonRequest);
		if (jsonRequest != null) {
			System.out.println("finishTransactionPBM. "+jsonRequest.toString());
		}
		
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		
		try {
			
			jsonReturn.add("result", "+");
		}catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("exception finishTransactionPBM "+ex.getMessage());
			jsonReturn.add("result", "-");
			jsonReturn.add("msg", "Falha ao executar método finishTransactionPBM "+ex.getMessage()+" Classe: "+this.getClass().getName());
		}
		
		return jsonReturn.build();
	}

	@Override
	public JsonObject recalculeValuesAfterConfirmTransactionPBM(JsonObject jsonRequest) {
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		jsonReturn.add("result", "+");
		return jsonReturn.build();
	}

	@Override
	public void cancelFinishedTransactionPBM(JsonObject jsonRequest,ScreenPDV screenPDV) {
		
		this.screenPDV=screenPDV;
		
	}

	/**
	 * Returns {"result":"+","return_server":<raw body>} on success, or {"result":"-","msg":...};
	 * callers parse return_server themselves.
	 */
	private JsonObject sendDataToServer(String url, String body, String token) {
		
		// the token request (sent without a token) carries the login and password
		if (token.length() > 0) {
			System.out.println("<<<sendDataToServer>>>:"+body);
		}
		
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		try {
			
			// A second call while one is in flight fails at once instead of waiting; this return
			// is outside the inner try, so the flag is left set for the call that owns it.
			if (this.isWorkingSendDataServer) {
				jsonReturn.add("result", "-");
				jsonReturn.add("msg", "Aguardando retorno do servidor Funcional Card - requisição anterior ainda não terminou");
				return jsonReturn.build();
			}
			
			
			
			HttpURLConnection httpConn =null;
			
			
			try {
				
				System.setProperty("file.encoding", "UTF-8");

				// Set before connecting so that the finally block below resets it on every exit,
				// including a thrown IOException.
				this.isWorkingSendDataServer=true;
					
				httpConn =(HttpURLConnection)  new URL(url).openConnection();
				httpConn.setDoOutput(true);
				httpConn.setRequestMethod("POST");

				httpConn.setRequestProperty("Content-Type", "application/json");
				
				httpConn.setRequestProperty("Accept", "application/json");
			    
				httpConn.setRequestProperty("Connection","keep-alive");
				// The length is computed from the body's bytes in the platform default charset,
				// while the body itself is written as UTF-8 below.
				httpConn.setRequestProperty("Content-Length", "" +
					                   Integer.toString(body.getBytes().length));
				
				httpConn.setRequestProperty("Content-Language", "pt-BR");  
				
				
				// Only requests made after the token exists send "Bearer <token>".
				if (token.length() >0) {
					httpConn.setRequestProperty("Authorization", "Bearer "+token);
				}

			    httpConn.setUseCaches (false);
			    httpConn.setDoInput(true);
			    httpConn.setDoOutput(true);

			    // opening the output stream here detects connection failures early
			    try {
					 httpConn.getOutputStream();
				} catch (IOException e) {
					
					httpConn.disconnect();
					
					e.printStackTrace();
					
					// Connection failures are reported with the URL and the underlying message
					// instead of being thrown.
					jsonReturn.add("result", "-");
					jsonReturn.add("msg", "Ocorreu algum problema ao conectar com servidor FUNCIONAL CARD "+url+" Mensagem original "+e.getMessage());
					return jsonReturn.build();
				}
			    
			   
			    Charset.forName("UTF-8").encode(body);

	
			    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8"));
			    
			    writer.write(body);
			    writer.flush();    
			    writer.close();
				
			    
			    // For an HTTP error status, getInputStream throws IOException, which the outer
			    // catch turns into a "-" result.
			    Reader in = new InputStreamReader(httpConn.getInputStream(), "UTF-8");
			    StringBuilder contentBuffer = new StringBuilder();
			    char[] buf = new char[1024];
			    int nRead;
			    // Reads in 1024-char chunks until read returns -1, so a response of any length is
			    // collected whole.
			    while ((nRead = in.read(buf)) != -1) {
			    	contentBuffer.append(buf, 0, nRead);
			    }
			    
			    String response=contentBuffer.toString();
			    
			    // the token response carries the access token
			    if (token.length() > 0) {
			    	System.out.println("FUNCIONAL CARD:"+response.toString());
			    }
			    	
			    in.close();
			    
				httpConn.disconnect();

			    jsonReturn.add("result", "+");
			    jsonReturn.add("return_server", response.toString());
				
			    
			}finally {
				this.isWorkingSendDataServer=false;
			}
			
		}catch (IOException ex) {
			// Only IOException is caught here; other runtime exceptions propagate to the calling
			// method's own catch.
			ex.printStackTrace();
			jsonReturn.add("msg", "Falha em sendDataToServer FUNCIONAL CARD "+ex.getMessage());
			jsonReturn.add("result", "-");
		}
		return jsonReturn.build();
	}

	@Override
	public boolean isRequireRegisteredCustomer(ControllerDataPDV pdv) {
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
		// -1 means no request or restored state has set the index yet.
		return this.index_PBM;
	}

	/**
	 * Reads neither argument and always answers "+".
	 */
	private JsonObject transformRequestToControllerData(JsonObject jsonRequestData,JsonObject jsonControllerData) {
	
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		
		try {
			
			jsonReturn.add("result", "+");
			
		}catch (Exception ex) {
			ex.printStackTrace();
			jsonReturn.add("msg", "Falha em transformRequestToControllerData "+ex.getMessage());
			jsonReturn.add("result", "-");
		}
		
		return jsonReturn.build();
	}
	

	@Override
	public boolean showRequestTransactionPBM(JsonObject jsonReturnRequest) {
		//nao mostrar nenhuma tela adicional
		return true;
	}

	

	@Override
	public boolean allRightAfterShowRequestTransactionPBM(JsonObject jsonReturnRequest) {
		//Tudo certo para usar os dados e digitar o CPF do cliente ok
		return true;
	}

	@Override
	public JsonObject getLinesToPrintPBM() {
		JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
		
		int lines=0;
		// Output keys are line_1, line_2, … in receipt order, plus has_line and result.
		String lines_be=this.jsonRequestConfirmTransaction.getJsonObject("data").getJsonObject("Sales_confirmPreAuthorizedSale").getString("receipt");
		int posX=0;
		// the receipt separates its lines with '@'
		while (lines_be.indexOf("@") >=0) {
			// Each '@' closes one line, and an empty segment still becomes a line: "A@@B" yields
			// line_1 "A", line_2 "", line_3 "B".
			lines++;
			
			posX=lines_be.indexOf("@");
			
			String linex=lines_be.substring(0, posX);
			jsonReturn.add("line_"+lines, linex);
			
			lines_be=lines_be.substring((posX+1), lines_be.length());
			
		}
		// Text after the last '@' becomes a final line, but a trailing '@' adds no empty line:
		// "A@B@" yields only line_1 "A" and line_2 "B".
		if (lines_be.length() > 0) {
			lines++;
			jsonReturn.add("line_"+lines, lines_be);
		}
		
		jsonReturn.add("has_line", (lines >0));
		jsonReturn.add("result", "+");
		
		return jsonReturn.build();
	}
	
	/**
	 * Escapes a value placed in a GraphQL string that is itself inside a JSON string.
	 */
	private String _escapeQueryValue(String value) {
		if (value == null) {
			return null;
		}
		// Both a JSON layer and a GraphQL layer unescape the value: one backslash becomes four
		// here, JSON turns them into two, and GraphQL turns those into one; a quote becomes
		// backslash, backslash, backslash, quote, which JSON turns into backslash-quote and
		// GraphQL into a plain quote.
		return value.replace("\\", "\\\\\\\\").replace("\"", "\\\\\\\"");
	}
	
	private String _formatStrToRequestToken(String login,String password) {
		StringBuilder strB=new StringBuilder();
		// The mutation text sits inside the JSON "query" string, so its own string quotes are
		// written as backslash-escaped quotes in the JSON.
		strB.append("{\"query\":\"mutation{createToken(login:\\\""+_escapeQueryValue(login)+"\\\",password:\\\""+_escapeQueryValue(password)+"\\\"){token}}\"}");
		return strB.toString();
	}
	
	private String _formatRequestSales(String CNPJ,String cod_autorizado,Date data) {
		
		// The lookup date uses only the day: it is formatted yyyy-MM-dd and given a fixed
		// T00:00:00Z time, so the transaction must belong to the same calendar day.
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");
		
		StringBuilder strB=new StringBuilder();
		// Arguments are not comma-separated because commas are optional in GraphQL; customerCode
		// is always sent as an empty string.
		strB.append("{"
			+"\"query\":\""
			+"query {"
			+"Sales_transaction("
			+"storeCode: \\\""+CNPJ+"\\\""
			+"customerCode: \\\"\\\""
			+"authorizationID: \\\""+_escapeQueryValue(cod_autorizado)+"\\\""
			+"createdAt: \\\""+ft.format(data)+"T00:00:00Z\\\""
			+"){"
			+"createdAt"
			+" authorizationID"
			+" totalValue"
			+" moneyPaidValue"
			+" cardPaidValue"
			+" products {"
			+"ean "
			+" description"
			+" maxConsumerPrice"
			+" unitPrice"
			+" quantity"
			+" medicalPrescription {"
			+"date"
			+" quantity"
			+" prescriber {"
			+"council"
			+" registerNumber"
			+" stateAbbr"
			+"}"
			+"}"
			+" status"
            +" statusCode"
            +" statusMessage"
			+"}"
			+"}"
			+"}"
			+"\"}");
		
		return strB.toString();
	}
	
	
	/**
	 * Builds one product object for each cart item in ControllerDataPDV, in list order, and puts
	 * them in the products list of the confirm mutation.
	 */
	private String _formatConfirmSale(String CNPJ,String cod_autorizado) {
		StringBuilder strB=new StringBuilder();
		StringBuilder strProduct=new StringBuilder();
		
		BeanUtilPDV util=new BeanUtilPDV();
		
		for (int i=0;i < ControllerDataPDV.getInstance().getListProductsPDV().size();i++) {
			
			BeanProduct oProduct=(BeanProduct) ControllerDataPDV.getInstance().getListProductsPDV().get(i);
			
			strProduct.append("{");
			
			strProduct.append(" ean: \\\""+oProduct.getGTIN_EAN()+"\\\"");
			
			
			double discount=0;
			// The user's discount percentage replaces the app's whenever it is above zero: app 10
			// and user 0 gives 10, while app 10 and user 15 gives 15.
			discount=oProduct.getPercentDiscountApp();
			
			if (oProduct.getPercentDiscountUser() > 0) {
				discount=oProduct.getPercentDiscountUser();
			}
			
			// unitPrice is the value that caluleLiquidValueFromPercentual returns for that
			// percentage and the unit sale value, formatted to two decimals; maxConsumerPrice is
			// the undiscounted unit value.
			strProduct.append(" unitPrice: "+util.formatDoubleToString2Decimal(util.caluleLiquidValueFromPercentual(discount, oProduct.getValueForSaleUnit())));
			strProduct.append(" maxConsumerPrice: "+oProduct.getValueForSaleUnit());
			
			strProduct.append(" quantity: "+Integer.toString(oProduct.getQtdeSale()));
			
			
			SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");
			
			String council="CRM";
			// Prescriber types 1 to 4 map to CRMV, CRO, CRF and RMS, and any other type keeps CRM;
			// the council is written unquoted, as a GraphQL enum value.
			switch (oProduct.getSngpc_Prescritor().getType_prescriber()) {
		        case 1:
		        	council="CRMV";
		         break;
		        case 2:
		        	council="CRO";
		         break;
		        case 3:
		        	council="CRF";
		         break;
		        case 4:
		        	council="RMS";
		         break;
		        default:
		         break;
		    }
			
			// the congregation has the form "<number>/<state>"
			String registerNumber=oProduct.getSngpc_Prescritor().getCongregation();
			// Every product needs a prescriber whose congregation holds a '/' and at least two
			// characters; "12345/SP" gives stateAbbr "SP" here and registerNumber 12345 below, and
			// any other form throws StringIndexOutOfBoundsException.
			String stateAbbr=registerNumber.substring(registerNumber.length()-2, registerNumber.length());
			
			strProduct.append(" medicalPrescription: {date: \\\""+ft.format(oProduct.getSngpc_Data_Prescricao())+"\\\"");
			
			strProduct.append(" quantity: "+Integer.toString(oProduct.getQtdeSale()));
			
			strProduct.append(" prescriber: {council: "+council);
			
			// registerNumber is written unquoted, so the part before '/' must be numeric for the
			// query to parse.
			strProduct.append(" registerNumber: "+registerNumber.substring(0, registerNumber.indexOf("/")));
			
			strProduct.append(" stateAbbr: \\\""+stateAbbr+"\\\"");
			
			// Closes prescriber, medicalPrescription and the product object; objects follow one
			// another with no commas, which GraphQL allows.
			strProduct.append("}}}");
		}
		
		
		
		
		// authorizationID here is the one the service itself returned, not the operator's typed
		// code.
		strB.append("{\"query\":\"mutation{"
			+"  Sales_confirmPreAuthorizedSale("
			+"    storeCode: \\\""+CNPJ+"\\\""
			+"    customerCode: \\\"\\\""
			+"    authorizationID: \\\""+cod_autorizado+"\\\""
			+"products:  "
			+"["+strProduct.toString()+"]"
			+"){"
			+"    createdAt"
			+"    authorizationID"
			+"    totalValue"
			+"    moneyPaidValue"
			+"    cardPaidValue"
			+"    cardBalance"
			+"    products {"
			+"      ean"
			+"      description"
			+"      quantity"
			+"    }"
			+"    status"
			+"    statusCode"
			+"    statusMessage"
			+"    receipt"
			+"  }"
			+"}\"}");
		
		return strB.toString();
	
	}

	
	@Override
	public boolean isBlockTemporarilyRequestQuantity() {
		return true;
	}

	@Override
	public boolean isBlockTemporarilyRequestDiscount() {
		return true;
	}

	@Override
	public String getPBMName() {
		return "Funcional Card";
		
	}

	@Override
	public boolean isBlockAddNewItemsViaUser() {
		return true;
	}
}
