/*
 * Runs a PBM sale against an external portal through files: each request is a list of "tag =
 * value" lines written to path_req under the current HHmmss plus ".001". The answer is polled for
 * in path_resp under the same name for about ten seconds and parsed into JSON keyed by tag.
 * initServicePBM sends the 0100 on a background thread and keeps the answer for
 * confirmTransactionPBM. That method's 0200 answer feeds recalculeValuesAfterConfirmTransactionPBM
 * and getLinesToPrintPBM, and finishTransactionPBM then sends the 0202. The 0200 and 0202 lines
 * are saved as a pendence file, which cancelFinishedTransactionPBM turns into a 0420.
 */
package br.com.quabeto.pbm;

import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.screens.ScreenPDV;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Keeps per-sale state between the interface calls: the two parsed portal answers and the last
 * worker thread. A new sale goes through initServicePBM, which clears both answers before anything
 * is sent.
 */
public class PBM_Portal_Drogaria_SevenPDV implements I_PBM_Services {

	
	private boolean isWorkingSendDataServer = false;
	private int index_PBM = -1;
	private ScreenPDV screenPDV;
	/**
	 * Worker of the last threaded exchange (codes 100 and 420), checked by
	 * _sendDataAndWaitResultThread to allow only one at a time.
	 */
	private Thread threadSendFile = null;
	
	
	/**
	 * Parsed answer to the 0100 request, set only when that exchange is interpreted as "+". The
	 * 0200 and 0202 builders copy its 040-000 and 012-000 tags, so they fail while it is null.
	 */
	private JsonObject jsonRequestDataItensTransaction = null;
	/**
	 * Parsed answer to the 0200 request. It is read by getLinesToPrintPBM and
	 * recalculeValuesAfterConfirmTransactionPBM, and both throw if it is still null.
	 */
	private JsonObject jsonRequestConfirmTransaction = null;
	
	/**
	 * Serializes only the PBM index; the portal answers and the worker thread are not part of the
	 * saved state.
	 */
	@Override
	public JsonObject beanToJson() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("index_pbm", index_PBM);
		return builder.build();
	}

	/**
	 * Restores the index written by beanToJson and always returns null; a missing index_pbm key
	 * makes getInt fail.
	 */
	@Override
	public JsonObject jsonToBean(JsonObject jsonBean) {
		index_PBM = jsonBean.getInt("index_pbm");
		return null;
	}

	/**
	 * Collects the 029-NNN tags of the 0200 answer in order and stops at the first missing index,
	 * so a gap ends the list. With 029-000 and 029-001 present, cont ends at 2, giving line_1,
	 * line_2 and has_line true. With none, cont stays 0 and has_line is false.
	 */
	@Override
	public JsonObject getLinesToPrintPBM() {
		
		
		JsonObjectBuilder builderResult = Json.createObjectBuilder();
		BeanUtilPDV util = new BeanUtilPDV();
		int cont = -1;
		while(true){
			cont++;
			// The counter is formatted with formatStr(…, true, 3), the same call the 0200 builder
			// uses for item sequences, so the keys match the parsed tags.
			String strContAux = util.formatStr(Integer.toString(cont), true, 3);
			if (!jsonRequestConfirmTransaction.containsKey("029-"+strContAux)) break;
			builderResult.add("line_"+(cont+1), jsonRequestConfirmTransaction.getString("029-"+strContAux));
		}
		builderResult.add("has_line",cont>0);
		builderResult.add("result","+");
		return builderResult.build();
		
	}

	/**
	 * Shows the authorization window and, only on a "+" answer, starts the 0100 exchange on a
	 * background thread, then returns at once. The outcome reaches
	 * screenPDV.process_ResultPBM_initServicePBM later, on the JavaFX thread.
	 */
	@Override
	public void initServicePBM(JsonObject jsonArgs, ScreenPDV screenPDV) {
		
		
		
		this.screenPDV = screenPDV;
		
		
			 
		 
		
			 
		try{
			
			
			index_PBM = jsonArgs.getInt("index_pbm");
		
		
			// Clearing both answers here makes a confirm or finish called before this sale's 0100
			// succeeds fail, instead of reusing the previous sale's data.
			jsonRequestDataItensTransaction = null;
			jsonRequestConfirmTransaction = null;
			
			ScreenPBM_003_GetAutorization windowGetAutorization = new ScreenPBM_003_GetAutorization();
			
			
			JsonObject jsonAutorizacao = windowGetAutorization.showGetAutorization();
		
			
			
			// Any answer other than "+" from the window is handed straight to the screen callback
			// and nothing is sent to the portal.
			if (!jsonAutorizacao.getString("result").equalsIgnoreCase("+")){
				screenPDV.process_ResultPBM_initServicePBM(jsonArgs, jsonAutorizacao);
				return;
			}
			String strMyNSU = _getMyNSU();
			
			// Code 100 selects the initServicePBM callback and makes the worker store the answer
			// in jsonRequestDataItensTransaction. If an earlier worker is still alive, nothing is
			// sent and no callback follows.
			_sendDataAndWaitResultThread(jsonArgs, 
								_formatLinePreAutorizacao_0100_800_500(strMyNSU, 
			   							             				   jsonAutorizacao,
			   							             				   false 
			   							             	    ), 
			 				   strMyNSU+ ".001", 
			 				   100
			 				  );
			
			return ;
			
		}catch (Exception ex){
			// Exceptions here, such as a missing index_pbm, reach the screen through the same
			// callback as "-" rather than being thrown to the caller.
			ex.printStackTrace();
			JsonObjectBuilder builderResult = Json.createObjectBuilder();
			System.out.println("exception initServicePBM "+ex.getMessage());
			builderResult.add("result","-");
			builderResult.add("msg","Falha ao executar método initServicePBM " +  ex.getMessage()+ " Classe: "+getClass().getName());
			screenPDV.process_ResultPBM_initServicePBM(jsonArgs, builderResult.build());
			return;
		}
		
		
 
				
	}

	/**
	 * Makes no exchange with the portal and answers "+"; the sale items travel in the 0200 built
	 * by confirmTransactionPBM.
	 */
	@Override
	public JsonObject requestTransactionPBM(JsonObject jsonArgs) {
		
		JsonObjectBuilder builderResult = Json.createObjectBuilder();
		try{
			
			
			
			builderResult.add("result","+");
			
		}catch (Exception ex){
			ex.printStackTrace();
			System.out.println("exception requestTransactionPBM "+ex.getMessage());
			builderResult.add("result","-");
			builderResult.add("msg","Falha ao executar método requestTransactionPBM " +  ex.getMessage()+ " Classe: "+getClass().getName());
		}

		return builderResult.build();

	}

	@Override
	public boolean confirmTransactionPBMBeforePayments() {
		return true;
	}
	
	/**
	 * Builds the 0200 from the stored 0100 answer, the current sale items and seq_nfce, saves it
	 * as the pendence file, and then blocks the calling thread for up to about ten seconds. A
	 * missing reply returns the "-" from the wait. Otherwise the answer is stored and the caller
	 * gets the interpreted "+", "I" or "-".
	 */
	@Override
	public JsonObject confirmTransactionPBM(JsonObject jsonArgs) {
		
		System.out.println("confirmTransactionPBM.BEGIN -- " + jsonArgs);
		if (jsonArgs != null) System.out.println("confirmTransactionPBM.1 -- " + jsonArgs.toString());
		
	
		
		JsonObjectBuilder builderResult = Json.createObjectBuilder();
		try{
			
			String strMyNSU = _getMyNSU();
			
			List<String> listFieldsRequestData = _formatLineEfetivacaoTransacao_0200_800_300(
																							 strMyNSU, 
    									   	 													 jsonRequestDataItensTransaction,
    									   	 													 jsonArgs.getInt("seq_nfce"),
		  														 							 false
		  														 						   );
			
			
			// Written before sending, so if the process stops during the wait the request lines
			// stay on disk for cancelFinishedTransactionPBM to annul.
			_generatePendenceFile(listFieldsRequestData, "confirmTransaction.info");
			
			Thread thread = null;
			
			JsonObject json_Result = _sendDataAndWaitResultNoThread(     listFieldsRequestData, strMyNSU+".001");
			if (!json_Result.getString("result").equalsIgnoreCase("+")){
				return json_Result;
			}
			// Stored before _interpreteResultSendFile runs, so an answer whose 009-000 marks an
			// error is still kept for printing and recalculation.
			jsonRequestConfirmTransaction = json_Result;
			return _interpreteResultSendFile(json_Result);
			
		}catch (Exception ex){
			ex.printStackTrace();
			System.out.println("exception confirmTransactionPBM "+ex.getMessage());
			builderResult.add("result","-");
			builderResult.add("msg","Falha ao executar método confirmTransactionPBM " + ex.getMessage()+ " Classe: "+getClass().getName());
		}

		return builderResult.build();
	}
	
	/**
	 * Applies the 0200 answer to the sale. It walks items 000, 001, … until the first missing 902
	 * tag and skips items whose 919 code is not "00". For approved items it sets the discount,
	 * trims the quantity to the authorized 905 value and totals the price cut. Nothing is caught
	 * here: a missing tag or a non-numeric 905 throws to the caller.
	 */
	@Override
	public JsonObject recalculeValuesAfterConfirmTransactionPBM(JsonObject jsonArgs) {
		
		
		
		
		
		JsonObjectBuilder builderResult = Json.createObjectBuilder();
		
		int posXarray = -1;
		BeanUtilPDV util = new BeanUtilPDV();
		StringBuffer strTextMessageChange = new StringBuffer();
		
		// Running total of (911 − 912) × authorized quantity over approved items whose two values
		// differ, kept at two decimals.
		BigDecimal bdDifference = new BigDecimal(0).setScale(2,RoundingMode.HALF_UP);
		
		while(true){
			posXarray++;
			String strPosXarray = util.formatStr(Integer.toString(posXarray), true, 3);
			
			
			// The first absent 902 tag ends the walk, so the payment and result steps below run
			// once, after every item has been processed.
			if (!jsonRequestConfirmTransaction.containsKey("902-"+strPosXarray)){
				
				// The value removed by the PBM is charged through the configured payment method
				if (bdDifference.doubleValue() > 0){
					ConfigurationApp cliPDV = ConfigurationApp.getInstance();
					// The payment method id comes from pbm_003.id_fin134 in the company JSON. The
					// payment is added before the "I"/"+" choice, so it is added whether or not
					// quantities changed.
					BeanPayment clipp = ControllerDataPDV.getInstance().getPaymentAppById(cliPDV.getJsonCompany().getJsonObject("pbm_003").getInt("id_fin134"));
				     if (clipp != null){
				     	clipp.setBd_Value(bdDifference);
				     	clipp.setSpecificProcess(3);
				     	clipp.setFixOnSale(true);
			     		ControllerDataPDV.getInstance().addPaymentSelected(clipp);
				     }else{
				    	 // An unknown id ends with "-" after quantities and discounts have already
				    	 // been written to the products.
				    	 builderResult.add("result","-");
				    	 builderResult.add("msg","A modalidade "+cliPDV.getJsonCompany().getJsonObject("pbm_003").getInt("id_fin134")+" inexiste no aplicativo");
				    	 return builderResult.build();
				     }
					
				}
 
				// Quantity changes do not stop the sale; they are returned as "I", with one
				// paragraph per changed product.
				if (strTextMessageChange.length() > 0){
					builderResult.add("result","I");
					builderResult.add("msg",strTextMessageChange.toString());
					return builderResult.build();
				}
				
				builderResult.add("result","+");
				return builderResult.build();
			}
			
			
			// Items the portal did not approve keep their quantity and discount untouched and add
			// nothing to the difference.
			if (!jsonRequestConfirmTransaction.getString("919-"+strPosXarray).equals("00")){
				continue;
			}
			
			// The 909 value is stored through setPercentDiscountUser. The 0200 builder prefers
			// that value over the app discount whenever it is above zero.
			BigDecimal bdDescontoReais = util.formatFullStringToCurrency(jsonRequestConfirmTransaction.getString("909-"+strPosXarray));
			
			
			
			// Matched by GTIN against the sale list; an item that is not found is skipped and adds
			// nothing to the difference.
			BeanProduct productPDV = ControllerDataPDV.getInstance().getProductByGTIN(jsonRequestConfirmTransaction.getString("902-"+strPosXarray));
			
			if (productPDV != null){
				
				productPDV.setPercentDiscountUser(bdDescontoReais.doubleValue());
				
				int iQtdeAutorizada = Integer.parseInt(jsonRequestConfirmTransaction.getString("905-"+strPosXarray));
				// Example: 3 requested and 2 authorized. A lot-controlled product asks its lots to
				// drop 3 − 2 = 1 unit, and any other product simply gets quantity 2.
				if (productPDV.getQtdeSale() != iQtdeAutorizada ){
					int iQtdeOld = productPDV.getQtdeSale();
					if (productPDV.getSumQtdeLots() > 0){
     					// A false return from the lot reduction ends the whole recalculation with
     					// "-", leaving earlier items already changed.
     					if (!productPDV.decreaseQtdeFromLots(productPDV.getQtdeSale() - iQtdeAutorizada)){
         					builderResult.add("result","-");
        					builderResult.add("msg","Quantidade aprovada PBM diversa da quantidade solicitada e ITEM com controle de lotes. Ocorreu uma falha ao subtrair quantidades");
        					return builderResult.build();
        				} 
					}else{
						productPDV.setQtdeSale(iQtdeAutorizada);
					}
					strTextMessageChange.append("O produto "+productPDV.getDescription() + " " + productPDV.getApresentation() + " teve "+iQtdeOld+" unidade(s) solictada(s), mas teve somente "+iQtdeAutorizada+" AUTORIZADA\n\n");
				}
				

				// 911 and 912 are compared as raw strings. Only when they differ is the per-unit
				// gap computed in double, multiplied by the authorized quantity and rounded
				// half-up to cents. Example: 10.00 and 7.50 with 2 units add 5.00.
				if (!jsonRequestConfirmTransaction.getString("911-"+strPosXarray).equalsIgnoreCase(jsonRequestConfirmTransaction.getString("912-"+strPosXarray))){
					BigDecimal bdAntesPBM = util.formatFullStringToCurrency(jsonRequestConfirmTransaction.getString("911-"+strPosXarray));
					BigDecimal bdDepoisPBM = util.formatFullStringToCurrency(jsonRequestConfirmTransaction.getString("912-"+strPosXarray));
					bdDifference = bdDifference.add( new BigDecimal( 
							( bdAntesPBM.doubleValue()	- bdDepoisPBM.doubleValue() ) * iQtdeAutorizada).setScale(2,RoundingMode.HALF_UP)
					);
				}
				
				
			}
			
		}
		
	}
	

	/**
	 * Reduces a parsed answer to result and msg: 030-000 supplies the message and 009-000 the
	 * code, where anything outside 0–9 is an error. Examples: "00" with a message gives "I", "12"
	 * gives "-", and "00" without a message gives "+". A non-numeric 009-000 throws
	 * NumberFormatException to the caller.
	 */
	private JsonObject _interpreteResultSendFile(JsonObject json){
		
		JsonObjectBuilder builderResult = Json.createObjectBuilder();
		String strMessage = "";
		boolean hasError = false;
		
		if (json.containsKey("030-000")){
			strMessage = json.getString("030-000");
		}
		
		if (json.containsKey("009-000")){
			int iCodError = Integer.parseInt(json.getString("009-000"));
			if (iCodError <0 || iCodError > 9){
				hasError = true;
			}
		}
		
		if (hasError){
			builderResult.add("result","-");
			// A failure always carries text, falling back to a fixed message when the portal sent
			// none.
			if (strMessage.length()<=0) strMessage = "Alguma falha ocorreu ao processar o RETONO DO PORTAL DA DROGARIA";
		}else{
			if (strMessage.length()> 0){
				builderResult.add("result","I");	
			}else{
				builderResult.add("result","+");
			}
		}
		
		builderResult.add("msg",strMessage);
		
		return builderResult.build();
		
	}
	
	/**
	 * Sends the 0202 synchronously after saving its lines as the pendence file. The interpreted
	 * object holds only result and msg, so on "+" the else branch deletes the pendence file. An
	 * "I" or "-" result leaves the file for cancelFinishedTransactionPBM.
	 */
	@Override
	public JsonObject finishTransactionPBM(JsonObject jsonInteractionTransactionPBM) {
		
		System.out.println("finishTransactionPBM.BEGIN -- " + jsonInteractionTransactionPBM);
		if (jsonInteractionTransactionPBM != null) System.out.println("finishTransactionPBM. " + jsonInteractionTransactionPBM.toString());
		
		JsonObjectBuilder builderResult = Json.createObjectBuilder();
		try{
			
			String strMyNSU = _getMyNSU();
			
			List<String> listFieldsRequestFinishData = _formatLineConfirmacaoTransacao_0202_800_300(
					 strMyNSU);
			
			// Same file name as the 0200 pendence, so the 0202 lines replace it. Both carry the
			// 040-000 and 012-000 taken from the 0100 answer, which is all the 0420 reads back.
			_generatePendenceFile(listFieldsRequestFinishData, "confirmTransaction.info");
			
			Thread thread = null;
			
			JsonObject json_resultSendData = _sendDataAndWaitResultNoThread(listFieldsRequestFinishData, strMyNSU+".001");
			if (!json_resultSendData.getString("result").equalsIgnoreCase("+")){
				return json_resultSendData;
			}
			
			JsonObject jsonResultInterpretedSendFile = _interpreteResultSendFile(json_resultSendData);
			
			if (jsonResultInterpretedSendFile.getString("result").equalsIgnoreCase("+")){
				if (jsonResultInterpretedSendFile.containsKey("009-000")){
					if (Integer.parseInt(jsonResultInterpretedSendFile.getString("009-000")) == 0){
						_removePendenceFile("confirmTransaction.info");	
					}	
				}else{
					_removePendenceFile("confirmTransaction.info");	
				}
			}
			
			return jsonResultInterpretedSendFile;
			
		}catch (Exception ex){
			ex.printStackTrace();
			System.out.println("exception finishTransactionPBM "+ex.getMessage());
			builderResult.add("result","-");
			builderResult.add("msg","Falha ao executar método finishTransactionPBM " + ex.getMessage()+ " Classe: "+getClass().getName());
			return builderResult.build();
		}

	}
	
	/**
	 * Saves the lines under root_path/log/pbm_003. File.mkdir creates only that last folder, so
	 * root_path/log must already exist for the folder to be created.
	 */
	private void _generatePendenceFile(List<String> list, String strDocument){
		ConfigurationApp vonConfig = ConfigurationApp.getInstance();
		BeanUtilPDV util = new BeanUtilPDV();
		String pathInfo = vonConfig.getConfigFile().getProperty("root_path") + File.separator+"log"+File.separator+"pbm_003"+File.separator;
		File dir = new File(pathInfo);
		if (!dir.exists()) dir.mkdir();
		pathInfo += strDocument;
		util.saveLinesToFile(list, pathInfo);
	}
	
	/**
	 * Deletes the pendence file if it is present; a missing file is silently ignored.
	 */
	private void _removePendenceFile(String strDocument){
		ConfigurationApp vonConfig = ConfigurationApp.getInstance();
		String pathInfo = vonConfig.getConfigFile().getProperty("root_path") + File.separator+"log"+File.separator+"pbm_003"+File.separator;
		File fPendence = new File(pathInfo+strDocument);
		if (fPendence.exists()){
			fPendence.delete();
		}
	}
	
	/**
	 * Annuls a pending transaction found on disk. The saved lines are parsed back by tag, and
	 * their 040-000 and 012-000 go into a 0420 sent on the worker thread with code 420. Without
	 * the file nothing is sent and no callback is made. The callback receives null jsonArgs, and
	 * on "+" the worker deletes the pendence file.
	 */
	@Override
	public void cancelFinishedTransactionPBM(JsonObject jsonArgs, ScreenPDV screenPDV) {
		
		this.screenPDV = screenPDV;
		
		index_PBM = jsonArgs.getInt("index_pbm"); 
		
		ConfigurationApp vonConfig = ConfigurationApp.getInstance();
		BeanUtilPDV util = new BeanUtilPDV();
		
		try {
			String pathInfo = vonConfig.getConfigFile().getProperty("root_path") + File.separator+"log"+File.separator+"pbm_003"+File.separator;
			
	    	File fPendenceInfo = new File(pathInfo + "confirmTransaction.info");
	    	
	    	if (fPendenceInfo.exists()){
	    		
	    		// The pendence file holds the same "tag = value" lines that were sent, so the
	    		// response parser can read it as well.
	    		JsonObject jsonPendenceInfo = _transformListResultToJson(util.readLineByLineContentFile(fPendenceInfo.getAbsolutePath()));
	    		
	    		String strMyNSU = _getMyNSU();
	    		_sendDataAndWaitResultThread(null, 
	    				                     _formatLineAnulaTransacao_0420_800_300(strMyNSU, jsonPendenceInfo),
										     strMyNSU+".001",
										     420);
	    	}

			
		} catch (Exception e) {
			System.out.println("falha em cancelFinishedTransactionPBM" + e.getMessage());
			e.printStackTrace();
		}
		
		
		
		
	}

	
	@Override
	public boolean isRequireRegisteredCustomer(ControllerDataPDV controllerDataPDV) {
		return false;
		
	}

	@Override
	public JsonObject allRightBeforeTransactionPBM() {
		
		JsonObjectBuilder builder = Json.createObjectBuilder();
		
		builder.add("result", "+");
		
		return builder.build();
	}

	@Override
	public int getIndexPBM() {
		return index_PBM;
	}
	
	
	private JsonObject transformRequestToControllerData(JsonObject json_autorization, JsonObject jsonArgs){
		
		JsonObjectBuilder builderResultJson = Json.createObjectBuilder();
		try{
			builderResultJson.add("result","+");
		}catch (Exception ex){
			ex.printStackTrace();
			builderResultJson.add("msg","Falha em transformRequestToControllerData "+  ex.getMessage());
			builderResultJson.add("result","-");
		}
		
		return builderResultJson.build();
	}
	
	@Override
	public boolean showRequestTransactionPBM(JsonObject jsonParamParticular) {
		return true;
	}

	@Override
	public boolean allRightAfterShowRequestTransactionPBM(JsonObject jsonParamParticular) {
		return true;
	}
	
	
	/**
	 * Builds one "tag = value" line. _transformListResultToJson depends on this shape: a
	 * seven-character tag, with the value starting at index 10.
	 */
	private String _formatKey(String tag, String value){
		return tag+" = "+value; 
	}
	
	/**
	 * Builds the 0100 lines from the authorization window's answer. The carrier_name and
	 * fields_value keys must exist, since getString fails otherwise, and each adds its tag only
	 * when non-empty. The carrier_nsu and carrier_id_cart keys are optional.
	 */
	private List<String> _formatLinePreAutorizacao_0100_800_500(String strMyNSU, JsonObject json_autorization, boolean isUseAllValueCoupon){
		
		JsonObjectBuilder builderandroid = Json.createObjectBuilder();
		
		BeanUtilPDV util = new BeanUtilPDV();
		ConfigurationApp configPDV = ConfigurationApp.getInstance();
		
    	List<String> list = new ArrayList<>();
    	list.add(_formatKey("000-000","0100"));
    	list.add(_formatKey("011-000","800500"));
    	list.add(_formatKey("001-000",strMyNSU));
    	
    	
    	
    	if (json_autorization.getString("carrier_name").length()>0){
    		list.add(_formatKey("040-000", util.rightStr(json_autorization.getString("carrier_name"),20)));
    	}
    	
    	
    	if (json_autorization.containsKey("carrier_nsu")){
    		list.add(_formatKey("012-000", util.formatStr(json_autorization.getString("carrier_nsu"), true, 12)));
    	}
    		
    	if (json_autorization.containsKey("carrier_id_cart")){
    		list.add(_formatKey("953-000", json_autorization.getString("carrier_id_cart")));
    	}
    	
    	list.add(_formatKey("940-000", "003"));
    	list.add(_formatKey("942-000", configPDV.getJsonCompany().getString("cnpj")));
    	list.add(_formatKey("941-000", util.formatStr(Integer.toString(configPDV.getJsonCompany().getInt("seq_pdv")), true, 3)));
    	list.add(_formatKey("023-000", util.formatStr(util.formatDateTimeToStrSpecificFormat(Calendar.getInstance().getTime(), "HHmmss"), true, 6)));
    	list.add(_formatKey("022-000", util.formatStr(util.formatDateTimeToStrSpecificFormat(Calendar.getInstance().getTime(), "MMdd"), true, 4)));
    	
    	
		list.add(_formatKey("004-000", "REA"));
		
		if (json_autorization.getString("fields_value").length() > 0){
			list.add(_formatKey("949-000", json_autorization.getString("fields_value")));
		}
    	
    	
		
    	// Every caller in this class passes false, so 900-000 is always sent as "0".
    	list.add(_formatKey("900-000", isUseAllValueCoupon?"1":"0"));
    	
    	
    	for (int i=0; i< list.size(); i++ ){
			builderandroid.add("line_"+(i+1), list.get(i));
		}
			
		builderandroid.add("result","+");
		
    	return list;

	}
	
	/**
	 * Builds the 0200 from the stored 0100 answer, whose 012-000 must be present, plus one tag
	 * group per sale item indexed by its position in the sale list.
	 * recalculeValuesAfterConfirmTransactionPBM reads the portal's reply through the same 902, 905
	 * and 911 tags.
	 */
	private List<String> _formatLineEfetivacaoTransacao_0200_800_300(String strMyNSU, 
																     JsonObject jsonAutorization,
																     int iNumberNFCE,
																     boolean isUseAllValueCoupon){
		JsonObjectBuilder builderandroid = Json.createObjectBuilder();
		
		BeanUtilPDV util = new BeanUtilPDV();
		ConfigurationApp configPDV = ConfigurationApp.getInstance();
		
    	List<String> list = new ArrayList<>();
    	list.add(_formatKey("000-000","0200"));
    	list.add(_formatKey("011-000","800300"));
    	list.add(_formatKey("001-000",strMyNSU));
    	
    	if (jsonAutorization.containsKey("040-000")){
    		list.add(_formatKey("040-000", jsonAutorization.getString("040-000")));
    	}
    	list.add(_formatKey("012-000", jsonAutorization.getString("012-000")));
    	
    	list.add(_formatKey("940-000", "003"));
    	list.add(_formatKey("942-000", configPDV.getJsonCompany().getString("cnpj")));
    	list.add(_formatKey("941-000", util.formatStr(Integer.toString(configPDV.getJsonCompany().getInt("seq_pdv")), true, 3)));
    	list.add(_formatKey("023-000", util.formatStr(util.formatDateTimeToStrSpecificFormat(Calendar.getInstance().getTime(), "HHmmss"), true, 6)));
    	list.add(_formatKey("022-000", util.formatStr(util.formatDateTimeToStrSpecificFormat(Calendar.getInstance().getTime(), "MMdd"), true, 4)));
    	
		
    	
    	
    	
    	// The NFC-e number is sent unpadded, unlike the sequence and quantity fields.
    	list.add(_formatKey("002-000",Integer.toString(iNumberNFCE)));
		
		
    	
    	
    	
    	
    	
    	list.add(_formatKey("900-000", isUseAllValueCoupon?"1":"0"));
    	for (int i=0; i < ControllerDataPDV.getInstance().getListProductsPDV().size(); i++){
    		
    		BeanProduct product = ControllerDataPDV.getInstance().getListProductsPDV().get(i);
    		
    		// The list index becomes the tag suffix through formatStr(…, true, 3), the same call
    		// the response readers use to build their keys.
    		String strXSequence = util.formatStr(Integer.toString(i), true, 3);
    		
    		list.add(_formatKey("902-"+strXSequence, product.getGTIN_EAN()));
    		list.add(_formatKey("906-"+strXSequence,"U"));
    		list.add(_formatKey("905-"+strXSequence,util.formatStr(Integer.toString(product.getQtdeSale()), true, 3)));
    		// Unit price with two decimals and the dot removed, so 12.50 is sent as 1250 before
    		// formatStr sizes it to 7.
    		list.add(_formatKey("910-"+strXSequence,util.formatStr(util.formatDoubleToString2Decimal(product.getValueForSaleUnit()).replace(".", ""), true, 7)));
    		
    		double dPercentDesc = product.getPercentDiscountApp();
    		// The user discount wins whenever it is above zero; after a recalculation that is the
    		// 909 value from the portal.
    		if (product.getPercentDiscountUser() > 0) dPercentDesc = product.getPercentDiscountUser();
    		// 911 carries the net unit value after that percentage, formatted the same way as 910.
    		list.add(_formatKey("911-"+strXSequence,util.formatStr(util.formatDoubleToString2Decimal(util.caluleLiquidValueFromPercentual(dPercentDesc, product.getValueForSaleUnit() )).replace(".", ""), true, 7)));
    		
    	}
    	
    	
		for (int i=0; i< list.size(); i++ ){
			builderandroid.add("line_"+(i+1), list.get(i));
		}
			
		builderandroid.add("result","+");
		
    	return list;

	}
	
	/**
	 * Same header as the 0200, without items or NFC-e number. It reads 040-000 and 012-000 from
	 * the stored 0100 answer, so it throws while that answer is null.
	 */
	private List<String> _formatLineConfirmacaoTransacao_0202_800_300(String strMyNSU){
		
		BeanUtilPDV util = new BeanUtilPDV();
		ConfigurationApp configPDV = ConfigurationApp.getInstance();
		
    	List<String> list = new ArrayList<>();
    	list.add(_formatKey("000-000","0202"));
    	list.add(_formatKey("011-000","800300"));
    	list.add(_formatKey("001-000",strMyNSU));
    	
    	if (jsonRequestDataItensTransaction.containsKey("040-000")){
    		list.add(_formatKey("040-000", jsonRequestDataItensTransaction.getString("040-000")));
    	}
    	
    	list.add(_formatKey("012-000", jsonRequestDataItensTransaction.getString("012-000")));
    	
    	list.add(_formatKey("940-000", "003"));
    	list.add(_formatKey("942-000", configPDV.getJsonCompany().getString("cnpj")));
    	list.add(_formatKey("941-000", util.formatStr(Integer.toString(configPDV.getJsonCompany().getInt("seq_pdv")), true, 3)));
    	
    	list.add(_formatKey("023-000", util.formatStr(util.formatDateTimeToStrSpecificFormat(Calendar.getInstance().getTime(), "HHmmss"), true, 6)));
    	list.add(_formatKey("022-000", util.formatStr(util.formatDateTimeToStrSpecificFormat(Calendar.getInstance().getTime(), "MMdd"), true, 4)));
    	
    	
    	
    	   	
    	return list;

	}
	
	
	
	/**
	 * Same header fields as the 0202, but 040-000 and 012-000 come from the pendence file. The
	 * annulment therefore needs neither in-memory answer.
	 */
	private List<String> _formatLineAnulaTransacao_0420_800_300(String strMyNSU, JsonObject jsonPendenceInfo){
		
		BeanUtilPDV util = new BeanUtilPDV();
		ConfigurationApp configPDV = ConfigurationApp.getInstance();
		
    	List<String> list = new ArrayList<>();
    	list.add(_formatKey("000-000","0420"));
    	list.add(_formatKey("011-000","800300"));
    	list.add(_formatKey("001-000",strMyNSU));
    	
    	if (jsonPendenceInfo.containsKey("040-000")){
    		list.add(_formatKey("040-000", jsonPendenceInfo.getString("040-000")));
    	}
    	
    	list.add(_formatKey("012-000", jsonPendenceInfo.getString("012-000")));
    	
    	list.add(_formatKey("940-000", "003"));
    	list.add(_formatKey("942-000", configPDV.getJsonCompany().getString("cnpj")));
    	list.add(_formatKey("941-000", util.formatStr(Integer.toString(configPDV.getJsonCompany().getInt("seq_pdv")), true, 3)));
    	
    	list.add(_formatKey("023-000", util.formatStr(util.formatDateTimeToStrSpecificFormat(Calendar.getInstance().getTime(), "HHmmss"), true, 6)));
    	list.add(_formatKey("022-000", util.formatStr(util.formatDateTimeToStrSpecificFormat(Calendar.getInstance().getTime(), "MMdd"), true, 4)));
    	
    	
    	
    	
    	return list;

	}
	
	
	
	
	
	/**
	 * Turns "tag = value" lines into JSON: characters 0–6 are the key and everything from index 10
	 * is the value. Example: "009-000 = 00" maps 009-000 to "00". A line shorter than 10
	 * characters throws StringIndexOutOfBoundsException. A repeated tag keeps its last value,
	 * since JsonObjectBuilder.add replaces an existing name.
	 */
	private JsonObject _transformListResultToJson(List<String> listResult){
		JsonObjectBuilder builder = Json.createObjectBuilder();
		for (int i=0; i < listResult.size(); i++){
			builder.add(listResult.get(i).subSequence(0, 7).toString() ,listResult.get(i).substring( 10, listResult.get(i).length()) );
		}
		return builder.build();
	}
	
	/**
	 * Writes the request with saveLinesToFile and then sleeps one second before each of ten
	 * checks, so a reply is seen about 1 to 10 seconds later. The calling thread is blocked
	 * meanwhile. A found reply returns its tags plus "+"; a missing reply or any exception returns
	 * "-" with msg instead of throwing.
	 */
	private JsonObject _sendDataAndWaitResultNoThread(final List<String> list, final String nameFile) throws Exception{
		
		JsonObjectBuilder builderResult = Json.createObjectBuilder();
		JsonObject jsonResultNoThread = null;
		
		
		try{
			
			ConfigurationApp vonConfig = ConfigurationApp.getInstance();
			BeanUtilPDV util = new BeanUtilPDV();
			
			util.saveLinesToFile(list,vonConfig.getJsonCompany().getJsonObject("pbm_003").getString("path_req") + nameFile);
							
    		boolean existResp = false;
    		int qtdeInterationsWaiting = 10;
    		// Poll the response folder once per second
    		for (int i=0; i< qtdeInterationsWaiting; i++){
				TimeUnit.MILLISECONDS.sleep(1000);
				File fResp = new File(vonConfig.getJsonCompany().getJsonObject("pbm_003").getString("path_resp") + nameFile);
				if (fResp.exists()){
					System.out.println("Aguardando localizado");
					
					existResp = true;
					List<String> listResp = util.readLineByLineContentFile(fResp.getAbsolutePath());
					builderResult.addAll(
							   Json.createObjectBuilder(
												 _transformListResultToJson(listResp)
										        )		   
							);
				}
				if (existResp) break;
				
    		}
    		
    		if (existResp) builderResult.add("result","+");
 			else{
 				builderResult.add("result","-");
 				builderResult.add("msg","O Quabeto aguardou "+qtdeInterationsWaiting+" segundos o retorno do arquivo em RESP. Tal retorno NÃO chegou");
 			}	
			
		}catch (Exception ex){
			ex.printStackTrace();
			builderResult.add("msg","Falha em _sendDataAndWaitResultNoThread "+ ex.getMessage());
			builderResult.add("result","-");
		}
		
		jsonResultNoThread =  builderResult.build();
		return jsonResultNoThread;
		
	}
	
	/**
	 * Runs the exchange on a daemon thread and reports only through Platform.runLater, so
	 * screenPDV is touched on the JavaFX thread. aCodMensagem picks the callback: 100 goes to
	 * process_ResultPBM_initServicePBM, and 420 goes to
	 * process_ResultPBM_cancelFinishedTransactionPBM followed by _clearInstanceUsedToCancel. Any
	 * other code sends the file but reports nothing.
	 */
	private void _sendDataAndWaitResultThread(final JsonObject jsonArgs,
										      final List<String> aList, 
										      final String aNameFile, 
										      final int aCodMensagem
										      ) throws Exception{
		try{
			// While the previous worker is alive the call is dropped, and the caller gets no
			// callback for it.
			if (threadSendFile != null && threadSendFile.isAlive()) return;
			
			threadSendFile = new Thread(new Runnable() {
			      public void run() {
			
						   	Runnable methodShowMessage = new Runnable(){
								@Override
								public void run() {
									screenPDV.showAnimatedProcess("Aguardando resposta PBM");
									screenPDV.updateMessageBotton("Enviando e aguardando resposta PBM...");
									
								}	    						
						    };
							
						try {
			    		
			    		JsonObjectBuilder builderResult = Json.createObjectBuilder();
			    		
			    		ConfigurationApp vonConfig = ConfigurationApp.getInstance();
			    		BeanUtilPDV util = new BeanUtilPDV();
			    		
			    		FileOutputStream aOutputStream;
			    		Writer aWriter;
			    		
			    		String strPathReq = vonConfig.getJsonCompany().getJsonObject("pbm_003").getString("path_req") + aNameFile;
			    		
			    		// Written directly as UTF-8 with "\n" after each line; the finally block
			    		// closes the writer even if a write fails.
			    		aOutputStream = new FileOutputStream(strPathReq);
			    		
			    		aWriter = new OutputStreamWriter(aOutputStream,"UTF-8");
						aWriter = new BufferedWriter(aWriter);
						try {
							for (int i=0; i< aList.size(); i++ ){
								System.out.println("SALVANDO PBM:" + aList.get(i) + "\n");
								aWriter.write(aList.get(i) + "\n");
							}
						}	    					
						finally {
							aWriter.close();
						}
			    		
			    		boolean existResp = false;
			    		int qtdeInterationsWaiting = 10;
			    		// Poll the response folder once per second
			    		for (int i=0; i< qtdeInterationsWaiting; i++){
		    				// Re-posts the waiting animation and status text to the JavaFX thread
		    				// on each of the ten polls.
		    				Platform.runLater(methodShowMessage);
							TimeUnit.MILLISECONDS.sleep(1000);
							File fResp = new File(vonConfig.getJsonCompany().getJsonObject("pbm_003").getString("path_resp") + aNameFile);
							if (fResp.exists()){
								System.out.println("Aguardando localizado");	
								existResp = true;
								List<String> listResp = util.readLineByLineContentFile(fResp.getAbsolutePath());
								builderResult.addAll(
														   Json.createObjectBuilder(
																			 _transformListResultToJson(listResp)
													        )		   
										);
							}
							if (existResp) break;
			    			
			    		}
			    		
			    		if (existResp) builderResult.add("result","+");
		     			else{
		     				builderResult.add("result","-");
		     				builderResult.add("msg","O Quabeto aguardou "+qtdeInterationsWaiting+" segundos o retorno do arquivo em RESP. Tal retorno NÃO chegou");
		     			}
			    		
			    		JsonObject jsonResultSendFile = builderResult.build();
		    			JsonObject jsonResultInterpretedSendFile = _interpreteResultSendFile(jsonResultSendFile);
		    			// Anything other than "+" takes this path, "I" included. The screen then
		    			// gets only result and msg, the 0100 answer is not stored and the pendence
		    			// file is not removed.
		    			if (!jsonResultInterpretedSendFile.getString("result").equalsIgnoreCase("+")){
		    				
		    			    Platform.runLater(new Runnable() {
		    			      public void run() {
		    			      	try{
		    			      		if (aCodMensagem == 100){
		    			      			screenPDV.process_ResultPBM_initServicePBM(jsonArgs, jsonResultInterpretedSendFile);
		    			      		}
		    			      		if (aCodMensagem == 420){
		    			      			screenPDV.process_ResultPBM_cancelFinishedTransactionPBM(jsonArgs, jsonResultInterpretedSendFile);	
		    			      			_clearInstanceUsedToCancel();
		    			      		}
		    			      	}catch (Exception ex){ex.printStackTrace();}
		    			      }
		    			    });
		    				
		    				return;
		    			}
		    			
			    		// On "+" the screen gets result and msg plus the raw answer, under
			    		// data_transaction_portal_drogaria for code 100 or
			    		// data_cnc_portal_drogaria for code 420.
			    		JsonObjectBuilder jsonBuildFullResult = Json.createObjectBuilder();
			    		jsonBuildFullResult.addAll(Json.createObjectBuilder(jsonResultInterpretedSendFile));
			    		
			    		if (aCodMensagem == 100){
			    			
			    			// Stores the raw parsed answer rather than the interpreted one,
			    			// because the 0200 and 0202 builders need its 040-000 and 012-000
			    			// tags.
			    			jsonRequestDataItensTransaction = jsonResultSendFile;
			    			jsonBuildFullResult.add("data_transaction_portal_drogaria", jsonResultSendFile);
			    		}
			    		
			    		if (aCodMensagem == 420){
			    			// An accepted annulment removes the pendence file, so the next cancel
			    			// call finds nothing left to annul.
			    			_removePendenceFile("confirmTransaction.info");
			    			jsonBuildFullResult.add("data_cnc_portal_drogaria", jsonResultSendFile);
			    		}
			    		
	    			    Platform.runLater(new Runnable() {
	    			      public void run() {
	    			      	try{

	    			      		if (aCodMensagem == 100){
	    			      			screenPDV.process_ResultPBM_initServicePBM(jsonArgs, jsonBuildFullResult.build());
	    			      		}
	    			      		
	    			      		if (aCodMensagem == 420){
	    			      			screenPDV.process_ResultPBM_cancelFinishedTransactionPBM(jsonArgs, jsonBuildFullResult.build());	
	    			      			_clearInstanceUsedToCancel();
	    			      		}
	    			      		
	    			      	}catch (Exception ex){ex.printStackTrace();}
	    			      }
	    			    });
			    		
			    		
			    		
			    	} catch (Exception ex) {
			    		// Any failure inside the worker, such as an unwritable path_req, still
			    		// reaches the screen as "-" through the same callbacks.
			    		final JsonObject jsonError = Json.createObjectBuilder().add("result","-").add("msg","Falha em _sendDataAndWaitResultThread "+ ex.getMessage()).build();
			    		Platform.runLater(new Runnable() {
			    			public void run() {
			    				try{
			    					if (aCodMensagem == 100){
			    						screenPDV.process_ResultPBM_initServicePBM(jsonArgs, jsonError);
			    					}
			    					if (aCodMensagem == 420){
			    						screenPDV.process_ResultPBM_cancelFinishedTransactionPBM(jsonArgs, jsonError);
			    						_clearInstanceUsedToCancel();
			    					}
			    				}catch (Exception e){e.printStackTrace();}
			    			}
			    		});
						ex.printStackTrace();	
			    	} 

			      }
			    });
			// As a daemon, the worker does not keep the JVM running when the application exits.
			threadSendFile.setDaemon(true);
			threadSendFile.start();
		}catch (Exception ex){
			
			System.out.println("falha em _sendDataAndWaitResultThread" + ex.getMessage());
			ex.printStackTrace();
		}

		
 
		
	}
	
	/** A instância criada só para anular a pendência (0420) não fica como PBM da venda seguinte. */
	private void _clearInstanceUsedToCancel(){
		// Compares by identity, so a different service registered in ControllerDataPBM is left in
		// place.
		if (ControllerDataPBM.getInstance().getInstanceServicePBM() == this) ControllerDataPBM.getInstance().clearInstanceServicePBM();
	}
	
	/**
	 * The NSU is the local time to the second, so 14:03:27 gives 140327 and file 140327.001.
	 * Exchanges started in the same second share request and response names, and each name recurs
	 * every day.
	 */
	private String _getMyNSU(){
		BeanUtilPDV util = new BeanUtilPDV();
		return util.formatDateTimeToStrSpecificFormat(Calendar.getInstance().getTime(), "HHmmss");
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
		return "Portal da Drogaria";
	}

	@Override
	public boolean isBlockAddNewItemsViaUser() {
		return false;
	}

}
