/*
 * Runs as a thread that writes the given lines to a request file in the path_req folder, then
 * polls the path_resp folder for a file of the same name and turns its lines into a JSON object.
 * The caller must set the lines and the file name before starting it. When run ends, the result is
 * stored and the shared latch is counted down, so a thread waiting on the latch can then read
 * getJsonResult. The result carries "result" as "+" or "-", with "msg" on failure.
 */
package br.com.quabeto.pdv.threads;

import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.screens.ScreenPDV;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/** ----------------------------------------------------------------------------------------------------------
 | THREAD RESPONSÁVEL POR ENVIAR O ARQUIVO DE REQUISIÇÃO (REQ) E AGUARDAR O RETORNO DO ARQUIVO DE RESPOSTA (RESP)
 | ----------------------------------------------------------------------------------------------------------
**/
public class WorkerSendReceiveFile extends Thread {

	/**
	 * Stays null until run finishes.
	 */
	private JsonObject jsonResult = null;
	private List<String> listLinesToSend; 
	private String fileNameSend;
	/**
	 * Counted down once at the end of run, after success or after any Exception.
	 */
	private CountDownLatch latch;
	private ScreenPDV screen_PDV;

	public WorkerSendReceiveFile(CountDownLatch latch, ScreenPDV screen_PDV){

		this.screen_PDV = screen_PDV;

		this.latch = latch;

	}
	
	public List<String> getListLinesToSend() {
		return listLinesToSend;
	}

	public void setListLinesToSend(List<String> listLinesToSend) {
		this.listLinesToSend = listLinesToSend;
	}

	public String getFileNameSend() {
		return fileNameSend;
	}

	public void setFileNameSend(String fileNameSend) {
		this.fileNameSend = fileNameSend;
	}

	public void setJsonResult(JsonObject jsonResult) {
		this.jsonResult = jsonResult;
	}
	
	public JsonObject getJsonResult() {
		return this.jsonResult;
	}
	
	public void run() {

		JsonObjectBuilder jsonFeedBuilder = Json.createObjectBuilder();

		try {

			ConfigurationApp confPDV  = ConfigurationApp.getInstance();

			BeanUtilPDV beanUtilPDV = new BeanUtilPDV();

			// The file name is appended directly, so path_req must end with a path separator.
			final String fullSavePath = confPDV.getJsonCompany().getJsonObject("pbm_003").getString("path_req") + getFileNameSend();

			
			FileOutputStream stream = new FileOutputStream( fullSavePath );// salva o arquivo
	        Writer writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
	        try {
	        	// Each line is written with a trailing newline, so the file ends with one.
	        	for (int c=0; c<getListLinesToSend().size(); c++) {
	        		System.out.println("SALVANDO PBM:"+getListLinesToSend().get(c)+"\n");
	        		writer.write( getListLinesToSend().get(c)+"\n" );
	        	}
	        } finally {
	            writer.close();
	        }

	        
	        boolean isSuccess=false;
	        // Counts polls, not seconds: 1000 polls of 100 ms give about 100 seconds of waiting.
	        int limitSeconds = 1000;
	        int cont =0;
	        // verifica a cada 100 ms se o retorno chegou, no máximo "limitSeconds" tentativas
	        while( cont < limitSeconds) {
	        	
	                // Apenas uma pausa para dar tempo hábil de o arquivo de retorno ser gravado
	        	TimeUnit.MILLISECONDS.sleep(100);
	        	
	        	// The response file is looked up under the same name as the request file.
	        	File destination = new File( confPDV.getJsonCompany().getJsonObject("pbm_003").getString("path_resp") + getFileNameSend() );
	        	
		        if( !destination.exists() ){
		        	cont ++;  
		        }else{  
		        	
		        	isSuccess=true;
		        	
		        	// Ler o conteúdo do arquivo RESPONSE
		        	List<String> lineLinesFromResponse = beanUtilPDV.readLineByLineContentFile(destination.getAbsolutePath());
		        	
		        	// Preciso envelopar em JSON no formato CHAVE-VALOR
		        	for(int u=0; u< lineLinesFromResponse.size(); u++){
		        		// The key is the first 7 characters and the value starts at index 10; for
		        		// example "KEY0001 = value" yields key KEY0001 and value "value". A line
		        		// shorter than 10 characters throws and ends in the catch. A repeated key
		        		// replaces the earlier value.
		        		jsonFeedBuilder.add( ((String) lineLinesFromResponse.get(u)).subSequence(0, 7).toString() , ((String) lineLinesFromResponse.get(u)).substring(10, ((String) lineLinesFromResponse.get(u)).length() ) );
		        	}
		        	break;
		        }
	        }
	        
	        if(isSuccess){
	        	jsonFeedBuilder.add( "result" , "+");
	        }else{
	        	jsonFeedBuilder.add( "result" , "-");
	        	jsonFeedBuilder.add( "msg" , "O Quabeto aguardou "+limitSeconds+" segundos o retorno do arquivo em RESP. Tal retorno NÃO chegou" );
	        }
	        
		} catch (Exception ex) {
			// Any failure in writing, waiting or parsing gives result "-" with msg; keys already
			// added from the response stay in the object.
			ex.printStackTrace();
			// getMessage() pode ser nulo e o builder não aceita valor nulo
			jsonFeedBuilder.add( "msg" , ex.getMessage() != null ? ex.getMessage() : ex.toString() );
			jsonFeedBuilder.add( "result" , "-");
		}

		// The result is set before countDown so a thread released by the latch sees it.
		setJsonResult( jsonFeedBuilder.build() );
		latch.countDown();
	}
}
