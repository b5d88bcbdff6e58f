/*
 * Sends pending JSON files from a submit directory to an HTTP service and records each accepted
 * upload in an H2 database. main sends standard output to a log file, loads a properties file into
 * the shared static config_file, takes a single-instance file lock and reads the company JSON. It
 * then connects to H2, writes out unsent database rows that have no file yet, and posts every
 * .json file. The helpers catch their own exceptions and report by a returned string, a result
 * object or a log line, so main keeps going after most failures. config_file must be loaded before
 * anything reads root_path, and connectionWarrantyData must be open before the restore and confirm
 * steps use it.
 */
package br.com.dalsano.uploaddata.main;

import br.com.dalsano.uploaddata.utils.BeanCripto;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonException;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

public class MainUpload {

    /**
     * Relative to the working directory; the log file is written inside it.
     */
    private final static File TEMP_DIRECTORY = new File("./log/");
    /**
     * Filled by loadConfigurationFile and read by almost every other method for root_path, id_pdv,
     * filial_app, node_app and url_app.
     */
    private static Properties config_file = new Properties();
    private static final String JDBC_DRIVER
            = "org.h2.Driver";
    /**
     * Port of the H2 TCP server that connectWarrantyDB dials on 127.0.0.1.
     */
    private static final int PORT_SERVER_H2 = 9095;
    /**
     * Opened by connectWarrantyDB, used by restoreDBForPathToResend and confirmSendFileToDB, and
     * closed at the end of main.
     */
    private static Connection connectionWarrantyData = null;
    private static final String C_VERSAO = "1.0.10";

    
    /**
     * 
     *      Faz o upload automatico dos JSONs que ainda nao foram transmitidos ao servidor.
     * 
     *      Localização do diretório dos JSONs:
     *         <root_path>/json_submit/
     * 
    */
    public static void main(String[] args) {
        try{
            
            // mkdir creates only this one level; the directory must exist before the
            // FileOutputStream below opens the log.
            if(!TEMP_DIRECTORY.exists())
               TEMP_DIRECTORY.mkdir();

            
            /*
            *   Redirecionar output para nosso arquivo de logging
            
            ./log/...
            
            */
            

            String logFile = "./log/logLiveUploadData.log";
            
            File arq = new File(logFile);
            if(arq.exists()){
               // Integer division truncates to whole MiB, so the log is removed only from 6 MiB
               // up: 6,291,456 bytes gives 6144 KiB, then 6, which is greater than 5, while 5.9
               // MiB truncates to 5 and is kept.
               if((arq.length()/1024)/1024 > 5){
                    try{
                        // File.delete reports failure by returning false, so the catch is reached
                        // only for exceptions such as a SecurityException.
                        arq.delete();
                    }catch(Exception e){
                        System.out.println("Impossivel remover arquivo "+arq.getAbsolutePath()+". Continuarei normalmente" );
                    }
               }
            }
            
            // Opened in append mode, so output from earlier runs is kept.
            FileOutputStream logOut = new FileOutputStream(new File(logFile),true);
            PrintStream printOut = new PrintStream(logOut);
            // From here on every System.out line, including addMsgToLog, goes to the log file
            // instead of the console.
            System.setOut(printOut);

            
            // Carrega o arquivo de configurações do agente
            //


            config_file = loadConfigurationFile(System.getProperty("file.separator")+"quabeto"+System.getProperty("file.separator")+"app"+System.getProperty("file.separator")+"app_configs.cfg");



            // null comes back only when loadConfigurationFile hit an IOException.
            if(config_file == null){
               addMsgToLog("main","O arquivo /quabeto/app/app_configs.cfg nao foi localizado");
               // Exit status 1 marks a missing configuration; the return after it is never reached
               // in practice.
               System.exit(1);               
               return;
            }


            System.out.println("[ Diretorio raiz dos arquivos e demais configuracoes -> "+config_file.getProperty("root_path")+" ]");
            System.out.println("Versão: "+C_VERSAO);
            
            /**
             *  Somente uma instancia do AGENTE poderá ser executada  
             */
            
            if(createLockFile() == false){
               // A second process fails to get the file lock and stops here with status 0.
               System.out.println("[ Ja existe uma instancia sendo executada do LIVE UPLOAD DATA ] "+new java.util.Date());   
               System.exit(0);
               return;
            }
            // The cnpj and csc fields of this object are read later by the restore and send steps.
            JsonObject o_companies_info = readCompanyInfos();
            
            if(o_companies_info == null){
               System.out.println("Falha ao ler as informacoes da empresa");
               System.exit(0);  
               return;
            }
            
            
            
            // Ends with a separator because the restore and send steps append file names directly
            // to it.
            String home_json_path_submit = config_file.getProperty("root_path")+System.getProperty("file.separator")+"json_submit"+System.getProperty("file.separator");            
            String result = connectWarrantyDB(PORT_SERVER_H2);

            // An empty string means success, so the database rows are restored only when a
            // connection exists.
            if(!result.isEmpty()){
               System.out.println(result);   
            }else{
                result = restoreDBForPathToResend(home_json_path_submit,o_companies_info);
                if(!result.isEmpty()){
                   System.out.println(result);   
                }
            }
            
            
            
            // Runs even if the database connection failed; each confirmSendFileToDB call then
            // fails, and the failure is only returned as text.
            sendFilesJsonToServerApp(home_json_path_submit,o_companies_info);
            

            // Setting the field to null after close keeps the static state consistent.
            if(connectionWarrantyData != null){
               connectionWarrantyData.close();
               connectionWarrantyData = null;
            }
            
           

            
            
        }catch(Exception e){
            // The stack trace is captured as text so it lands in the redirected log rather than on
            // standard error.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            System.out.println("Alguma falha ocorreu - "+errors.toString());  
        }
        
    }

    
      
    // -------------------------------------------------------------------------------------------------------------------------//
    // Conectar no banco H2 que é deposito das informacoes a ser transmitidas ao servidor                                       //
    //-------------------------------------------------------------------------------------------------------------------------//
    private static String connectWarrantyDB(int port_server){
        
        try{
           
             // Needs an H2 server already listening on the given port; the database lives under
             // root_path/local_db.
             connectionWarrantyData = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:"+Integer.toString(port_server)+"/"+config_file.getProperty("root_path")+"/local_db/database_safe_box","sa","");
             return "";
        
        }catch(Exception e){
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            
            addMsgToLog("connectWarrantyDB",errors.toString());
            
            // Callers treat any non-empty return as failure and print it.
            return "Falha em connectWarrantyDB: "+e.getMessage();
        }

    }
    
    
    
    
    /**
     * Marks the table row that matches the given file name as sent and stamps the send time.
     */
    private static String confirmSendFileToDB(String file_name_send){
        
        PreparedStatement statement_insert = null;
        
        try{    
           
            
           try{   
               
               // Auto-commit is turned off and the update is committed explicitly; the shared
               // connection stays in manual-commit mode afterwards.
               connectionWarrantyData.setAutoCommit(false);

               statement_insert = connectionWarrantyData.prepareStatement("update \"quabeto_json_submit\" set \"enviado\"=1,\"dt_envio\"=now() where \"id\"=?");

               // The id is the part of the name before the first dot: "123.json" gives "123" and
               // "a.b.json" gives "a". A name with no dot would make substring throw, which the
               // outer catch turns into a failure string.
               statement_insert.setString(1,file_name_send.substring(0, file_name_send.indexOf(".")));       
               
               statement_insert.executeUpdate();                  
               connectionWarrantyData.commit();

           }finally{
                 // The statement is closed whether the update succeeded or threw.
                 if(statement_insert != null){
                     statement_insert.close();
                     statement_insert = null;
                 }
           }

           return "";
                          
        }catch(Exception e){
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            
            addMsgToLog("confirmSendFileToDB",errors.toString());
            
            return "Falha em confirmSendFileToDB: "+e.getMessage();
        }
     
    }    
    
    /**
     * Rewrites the payload of every unsent row for this company's cnpj as a file in the submit
     * directory, oldest dh_insert first, so failed uploads are retried.
     */
    private static String restoreDBForPathToResend(String home_json_path_submit,JsonObject o_companies_info){

        PreparedStatement statement_select = null;
        ResultSet res_select = null;
        
        try{    

            
           try{   
               
               /**
                * 
                * Preparar e ler os registros de configuracao 
                *      
                */
               
               statement_select = connectionWarrantyData.prepareStatement("select \"id\",\"data_to_send\" from \"quabeto_json_submit\" where \"enviado\"=0 and \"cnpj\"=? order by \"dh_insert\"");
               statement_select.setString(1, o_companies_info.getString("cnpj"));
               res_select = statement_select.executeQuery();

               while(res_select.next()){
                   
                   // Naming the file after the row id lets confirmSendFileToDB recover the id from
                   // the file name.
                   File arq = new File(home_json_path_submit+res_select.getString("id")+".json");
                   
                   // An existing file is not overwritten, so a file already on disk takes priority
                   // over the database copy.
                   if(!arq.exists()){
                      // The success or failure object returned by saveStrToFile is not checked.
                      saveStrToFile(res_select.getString("data_to_send"),arq.getAbsolutePath());
                   }
                   
               }
 
              
           }finally{
               
               // The result set is closed before its statement.
               if(res_select != null){
                  res_select.close();
                  res_select = null;
               }
               
               if(statement_select != null){
                  statement_select.close();
                  statement_select = null;
               }

           }

           return "";
                          
        }catch(Exception e){
             StringWriter errors = new StringWriter();
             e.printStackTrace(new PrintWriter(errors));
            
             addMsgToLog("restoreDBForPathToResend",errors.toString());
            
             return "Falha em restoreDBForPathToResend: "+e.getMessage();
        }
     
    }    

    
    /**
     * Ler as configuracoes da empresa
     * @return 
     */
    private static JsonObject readCompanyInfos(){
        
        try{
            
            // Expected at root_path/live_configs/company.json.
            File arq = new File(config_file.getProperty("root_path")+System.getProperty("file.separator")+"live_configs"+System.getProperty("file.separator")+"company.json");
            
            // A missing file returns null, which makes main exit.
            if(!arq.exists()){    
               addMsgToLog("readCompanyInfos","Arquivo "+arq.getAbsolutePath()+" inexistente");            
               return null;
            }
            
            StringBuilder o_content_file = readContentFileGenerical(arq.getAbsolutePath());
            // Preparar um json com os dados do arquivo lido para tratar a partir daqui
                    
            JsonReader reader = Json.createReader(new StringReader(o_content_file.toString()));
            // readObject throws if the content is not a JSON object; the catch below then logs it
            // and the method returns null.
            return reader.readObject();
            
                    
        }catch(Exception e){
            
             StringWriter errors = new StringWriter();
             e.printStackTrace(new PrintWriter(errors));

             addMsgToLog("readCompanyInfos",errors.toString());
        }        
       
        return null;
        
    }
    
    
    /**
     * Leitura generica de arquivo
     * @param file_path
     * @return StringBuilder
     * @throws Exception 
     */    
    private static StringBuilder readContentFileGenerical(String file_path) throws Exception{
        
        // Reads the whole file as UTF-8 into a new builder.
        StringBuilder o_sb_imploded = new StringBuilder();
        String decodedBytes = null;
        
        try (InputStream inputStream = Files.newInputStream(Paths.get(file_path))) {
            // Loads the entire file into memory in one call.
            byte[] byteText = inputStream.readAllBytes();
            decodedBytes = new String(byteText, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // On an IOException decodedBytes stays null, and appending a null String puts the four
            // characters null in the builder.
            e.printStackTrace();
        }         

        o_sb_imploded.append(decodedBytes);

        return o_sb_imploded;
    }  

    
    /**
     * Overwrites the server error file on each call, so it holds only the most recent error
     * response.
     */
    private static void saveResultErrorFromServer(String post_str){
        saveStrToFile(post_str,config_file.getProperty("root_path")+System.getProperty("file.separator")+"err_server_sending_json.log");
    }
    
    /**
     * Returns an object whose result is "+" on success or "-" on failure, with msg holding the
     * error text.
     */
    public static JsonObject saveStrToFile(String file_content,String file_nfce_retorno){
        
        JsonObjectBuilder o_result = Json.createObjectBuilder();
        
        try{
            
            // Opening the stream truncates any existing file at this path.
            FileOutputStream file = new FileOutputStream(file_nfce_retorno);
            OutputStreamWriter newfile = new OutputStreamWriter(file, "UTF-8"); 
            Writer writer = new BufferedWriter(newfile);
                 
            try {
                writer.write(file_content);
            } finally {
                // Closing the BufferedWriter flushes it and closes the chained writer and file
                // stream.
                writer.close();
            }            
            
            o_result.add("result", "+");
            

        }catch(Exception e){
            e.printStackTrace();
            o_result.add("msg", "Falha grave em saveStrToFile. Salvar texto no arquivo "+file_nfce_retorno+" Mensagem: "+e.getMessage());      
            o_result.add("result", "-");
            
        }
        
        return o_result.build();
    }
    

    /**
     * Envia os arquivos json ao servidor da aplicacao
     * @param home_json_path_submit : str
     * @param o_companies_info : JsonObject
     */
    private static void sendFilesJsonToServerApp(String home_json_path_submit, JsonObject o_companies_info){
        
        
        try{
            
            File folder = new File(home_json_path_submit);
            // listFiles returns null when the path is not a readable directory; the length access
            // then throws, and the outer catch logs it.
            File[] listOfFiles = folder.listFiles();  
            BeanCripto o_cripto = new BeanCripto();
            
            addMsgToLog("sendFilesJsonToServerApp","Arquivos encontrados: "+listOfFiles.length);
            
            /**
             *  Deletar o log de erro anterior se existir
             */
            
            File err_deadlock = new File(config_file.getProperty("root_path")+System.getProperty("file.separator")+"err_server_sending_json.log");
            // The previous run's server error log is removed, so after this run it holds only this
            // run's last error.
            err_deadlock.delete();                      

            // transmitir cada arquivo json encontrado
            for (File file : listOfFiles) {
                if (file.isFile()) {
                    
                    // The extension is compared case-insensitively, so FILE.JSON also qualifies.
                    if(getExtension(file.getName()).equalsIgnoreCase("JSON")){
                        
                        addMsgToLog("sendFilesJsonToServerApp","Vou transmitir um arquivo JSON");
                        
                        StringBuilder file_str = readContentFileGenerical(file.getAbsolutePath());
                        
                        final String decriptKey = "pdvlive";
                      
                        JsonObjectBuilder o_obj_send = Json.createObjectBuilder();
                        
                        //
                        // Carregar as configuracoes do PDV
                        //
                      
                        o_obj_send.add("csc", o_cripto.decrypt(o_companies_info.getString("csc"), decriptKey));
                        // The file content is sent as one string field, without being parsed here.
                        o_obj_send.add("str_objects", file_str.toString());        
                        // id_pdv fills both id_machine and id_cfg113.
                        o_obj_send.add("id_machine", config_file.getProperty("id_pdv").toString());
                        o_obj_send.add("id_cfg113", config_file.getProperty("id_pdv").toString());
                        // A non-numeric filial_app throws NumberFormatException, which the outer
                        // catch takes, so no further files are sent in this run.
                        o_obj_send.add("id_cfg100", Integer.parseInt(config_file.getProperty("filial_app").toString()));
                        o_obj_send.add("node",config_file.getProperty("node_app").toString());
                        o_obj_send.add("id_session_app","via_csc_cnpj");
                                
                         
                        // parametros adicionais da url
                       
                        Map pars = new HashMap();
                       
                        // pars is empty, so no extra query parameters are added; unique_hash is
                        // the MAC-based id from getUniqueID_PDV.
                        String post_str = sendDataToServer(config_file.getProperty("url_app"),"/090_Services/Service_SaveJsonFromExternal?cmd=CFG_023_SAVE_EXTERNAL_JSON&id_cfg113="+config_file.getProperty("id_pdv")+"&unique_hash="+getUniqueID_PDV(),pars,o_obj_send.build());
                            
                        addMsgToLog("sendFilesJsonToServerApp", "Retorno servidor: "+post_str);    
                        
                        // When sendDataToServer fails it returns plain failure text, which fails
                        // to parse here, gets saved as the error log, and leaves the file for the
                        // next run.
                        JsonReader o_txt = Json.createReader(new StringReader(post_str));
                        JsonObject obj_result;
                        try{
                            obj_result = o_txt.readObject();
                        }catch(JsonException e){
                            saveResultErrorFromServer(post_str);
                            continue;
                        }
                        
                        // A reply of {} counts as empty; it is logged and the file is kept.
                        if(obj_result.isEmpty()){
                            addMsgToLog("sendFilesJsonToServerApp", "Resultado do json do servidor está em branco ou sem chaveamento:"+post_str); 
                        }else{
                           // getString throws if result is missing or not a string, and the outer
                           // catch then skips all remaining files.
                           if(obj_result.getString("result").equalsIgnoreCase("+")){
                              // excluir o arquivo json enviado
                              file.delete();
                              // atualizar o arquivo H2 de deposito
                              confirmSendFileToDB(file.getName());
                           }else{
                              // em caso de erro oque fazer
                              saveResultErrorFromServer(post_str);  
                           }
                        }
                            
                    }
                  
                   
                }
            }            
            
            
            
        }catch(Exception e){
             StringWriter errors = new StringWriter();
             e.printStackTrace(new PrintWriter(errors));
            
             addMsgToLog("sendFilesJsonToServerApp",errors.toString());
        }
        
        
    }
    
    
    
    /**
     * Pegar o tipo de extensão de um determinado arquivo<br><br>
     * getExtension("imagem.jpg") = "jpg"
     * @param s : String
     * @return String
     */
    public static String getExtension(String s) {
        // Worked cases: "a.JSON" gives "json"; "dir.v1/file" gives "" because the last dot comes
        // before the last slash; "file." and "noext" also give "".
        String ext = "";
        int i;
        // i is reused: first it holds the length, used to test the last character, then the
        // position of the last dot, which must come after the last slash or backslash.
        if ((s != null) && ((i = s.length()) != 0) && (s.charAt(i - 1) != '/') && (s.charAt(i - 1) != '\\') && (s.charAt(i - 1) != '.') && ((i = s.lastIndexOf('.')) > Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')))) {
           ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    
    /**
     * Returns true when this process holds an exclusive lock on
     * user.dir/lock/lockLiveUploadData.lock, and false when another process holds it.
     */
    private static  boolean createLockFile() throws Exception{
        FileChannel channel = null;

        System.out.println("Diretorio do App: "+System.getProperty("user.dir"));
        
        
        // Built from the working directory, so separate working directories use separate lock
        // files.
        String path_start = System.getProperty("user.dir") + System.getProperty("file.separator") + "lock" + System.getProperty("file.separator");
        
        File dir = new File(path_start);
                 
        // mkdir creates only the final lock directory.
        if(!dir.exists()){
           dir.mkdir();
        }
        
        String lock_file_name = "lockLiveUploadData.lock";
        
        File f = new File(dir, lock_file_name);
        
                
        // Mode rw creates the file if it does not exist.
        RandomAccessFile randomAccessFile = new RandomAccessFile(f, "rw");
        
        System.out.println("Arquivo de lock - " + path_start  + " >> "+lock_file_name);
            
        //create the file if not exits, otherwise open it
        channel = randomAccessFile.getChannel();

        // tryLock returns null while another process holds the lock. The channel is not closed
        // here, so the lock lasts until the JVM exits.
        if(channel.tryLock() != null) {
            //holds the lock until close the channel
            f.deleteOnExit();
            //write lock expiration to lock file
            ByteBuffer b = ByteBuffer.allocate(8);
            // Writes the current time plus 10 seconds as an 8-byte long; flip sets the limit to 8
            // so write sends exactly those bytes.
            b.putLong(System.currentTimeMillis() + 10000l).flip();
            channel.write(b);
            channel.force(false);

            return true;
        }else{
            return false;
        }
    }    
    

        
        
    /**
     * 
     *  Carregar o arquivo de configuração global
     * 
     * @param path
     * @return 
     */
    public static Properties loadConfigurationFile(String path){
       // Loads into the existing static object and returns that same object, so repeated calls
       // merge keys into it.
       try{
           config_file.load(new FileInputStream(path));          
           return config_file;
       }catch(IOException e){
           StringWriter errors = new StringWriter();
           e.printStackTrace(new PrintWriter(errors));

           // Stdout is already redirected when main calls this, so the trace goes to the log file.
           addMsgToLog("loadConfigurationFile",errors.toString());          
           return null;
       }
    
    }
      
    
   
       
    /**
     * Imprimir uma mensagem ao arquivo de logging (output )
     * @param method_name
     * @param msg 
     */
    public static void addMsgToLog(String method_name,String msg){
      // Each log line ends with the current Date in its default toString form.
      System.out.println("Origem:"+method_name+ " msg: "+msg+" "+new Date());
    }
    
  
    
    /**
     * Obter o unico ID do computador<br>
     * @return String
     */
    public static String getUniqueID_PDV(){
       
      // Any null on the way, such as an interface with no hardware address, throws and gives the
      // fallback text instead.
      try{  
          InetAddress ip = InetAddress.getLocalHost();
          // Looks up the interface that carries the host's own resolved address.
          NetworkInterface network = NetworkInterface.getByInetAddress(ip);

          byte[] mac = network.getHardwareAddress();


          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < mac.length; i++) {
               // Each byte becomes two uppercase hex digits, with hyphens between bytes: bytes
               // 0x00, 0x1A, 0xFF give "00-1A-FF".
               sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));        
          }

          return sb.toString();
      }catch(Exception e){
          e.printStackTrace();
          return "falha_em_getUniqueID_PDV";
      }
        
    }
        
    
    

    /**
     * Posts the JSON object as the request body and returns the trimmed response text, or a text
     * starting with "Falha em sendDataToServer" on any error.
     */
    public static String sendDataToServer(String url,String url_query,Map<?,?> params, JsonObject json) {
        
        
        
        try {
            
            StringBuilder postData = new StringBuilder();
            
            // Each map entry is URL-encoded as key=value and joined with &; keys and values must
            // be Strings or the casts throw.
            for (Iterator<?> iterator = params.keySet().iterator(); iterator.hasNext();) {
                
                if (postData.length() != 0) postData.append('&');
                
                Object key = iterator.next();
                postData.append(URLEncoder.encode((String) key, "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode((String)params.get(key), "UTF-8"));

            }
            
            URL urlObj = new URL(url+url_query+(postData.length() > 0 ? (url_query.contains("?") ? "&" : "?")+postData.toString() : ""));
            
            
            
            //url com o caminho e com a porta
            HttpURLConnection conn = (HttpURLConnection)urlObj.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            
            conn.setRequestProperty("Content-Length", ""+Integer.toString(postData.toString().getBytes().length));
            
            conn.setRequestProperty("Content-Language", "pt-BR");
            
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            
            
            // A null json sends the body {}.
            String j_contentData = "{}";
            
            if(json != null){
               j_contentData = json.toString();
            }
            
            
            DataOutputStream wr        = null;            
            
            Charset utf8charset = Charset.forName("UTF-8");
            wr = new DataOutputStream(conn.getOutputStream());
            
            ByteBuffer input = utf8charset.encode(j_contentData);
            
            // The JSON text is written as UTF-8, and closing the writer finishes the request body.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));   
            
            out.write(j_contentData);
            
            out.flush();
            out.close();
            

            
            // getInputStream throws an IOException for error statuses, which the catch below turns
            // into the failure text.
            InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
            
            int size;
            char[] buffer = new char[1024];
            
            StringBuilder buffer_font = new StringBuilder();
            
            // Reads in chunks of up to 1024 chars until end of stream.
            while ((size = in.read(buffer)) != -1) {
                
              buffer_font.append(buffer, 0, size);                    
            }
            
            
            in.close();
            return buffer_font.toString().trim();
            
        } catch(Exception e) {
        
           StringWriter errors = new StringWriter();
           e.printStackTrace(new PrintWriter(errors));
            
           // Failures come back as text instead of exceptions, so the caller tells them apart only
           // because the text does not parse as JSON.
           return "Falha em sendDataToServer: "+errors.toString();
        }
        
    }  
    
}
