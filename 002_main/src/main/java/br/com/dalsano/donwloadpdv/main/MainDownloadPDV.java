/*
 * Keeps a point-of-sale machine's offline H2 database and its PFX certificate file up to date.
 * main redirects console output to a log file and loads a shared configuration file. It takes a
 * single-instance file lock and reads company data from JSON. It then asks the server for a
 * download link, fetches a zip of SQL scripts, and runs them into a freshly numbered H2 database.
 * Next it points the configuration file at that database and deletes the older numbered ones.
 * Last, it downloads the PFX file if it is not present locally. Each step reports through a small
 * JSON object whose "result" is "+" on success, and most failures end the run early.
 */
package br.com.dalsano.donwloadpdv.main;

import br.com.dalsano.downloadpdv.utils.BeanCripto;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import org.h2.tools.RunScript;

public class MainDownloadPDV {

    /**
     * Relative to the working directory; it must match the folder part of the log path built in
     * main.
     */
    private static final File TEMP_DIRECTORY = new File("./log/");
    private static final String JDBC_DRIVER = "org.h2.Driver";
    private static final int PORT_SERVER_H2 = 9095;
    /**
     * Shared by nearly every method (root_path, url_app, node_app, filial_app, url_local_db,
     * final_pfx_downloaded), so loadConfigurationFile must fill it before any of them runs.
     */
    private static Properties config_file = new Properties();
    /**
     * Printed to the log at startup only.
     */
    private static final String C_VERSAO = "1.0.12";
    
    public static void main(String[] args) {

        
        
        // Any exception escaping the steps below is logged with its stack trace, and the process
        // then ends normally instead of with an error status.
        try {
            
            if (!TEMP_DIRECTORY.exists()) {
                TEMP_DIRECTORY.mkdir();
            }

            String file_complete_name_log = "./log/logLiveDownloadPDV.log";
            File fileLog = new File(file_complete_name_log);

            
            // The log is deleted only when integer division yields more than 5 whole mebibytes.
            // For example, 6,000,000 bytes gives 5859 KB and then 5 MB, so it is kept; deletion
            // starts at 6,291,456 bytes.
            if (fileLog.exists()) {
                long bytes = fileLog.length();
                long kilobytes = (bytes / 1024);
                long megabytes = (kilobytes / 1024);
                if (megabytes > 5) {
                    try {
                        fileLog.delete();
                    } catch (Exception e) {
                        System.out.println("Impossivel remover arquivo " + fileLog.getAbsolutePath() + ". Continuarei normalmente");
                    }
                }
            }

            FileOutputStream f;
            // Opened in append mode and installed as System.out, so every later println and
            // addMsgToLog call lands in this file. The redirect must come before any logging that
            // should be kept.
            f = new FileOutputStream(new File(file_complete_name_log), true);
            System.setOut(new PrintStream(f));

            // Built from file.separator alone, so it is an absolute path from the filesystem root,
            // e.g. /quabeto/app/app_configs.cfg on Unix-like systems.
            String file_name_config = System.getProperty("file.separator") + "quabeto" + System.getProperty("file.separator") + "app" + System.getProperty("file.separator") + "app_configs.cfg";

            // A null return means the file could not be read; the process then exits with status
            // 1, the only non-zero exit here.
            config_file = loadConfigurationFile(file_name_config);
            if (config_file == null) {
                addMsgToLog("main", "O arquivo /quabeto/app/app_configs.cfg nao foi localizado");
                System.exit(1);
                return;
            }

            System.out.println("[ Diretorio raiz dos arquivos e demais configuracoes -> " + config_file.getProperty("root_path") + " ]");
            System.out.println("Versão: " + C_VERSAO);

            // A false return means another process holds the lock file, so this run exits with
            // status 0 and does nothing.
            if (!createLockFile()) {
                System.out.println("[ já existe uma instancia sendo executada do LIVE UPLOAD DATA ] " + new Date());
                System.exit(0);
                return;
            }
          
            //ler dados da empresa
            JsonObject jsonCompany = readCompanyInfos();
            if (jsonCompany == null) {
                System.out.println("Falha ao ler as informacoes da empresa");
                System.exit(0);
                return;
            }
           
            addMsgToLog("[MAIN]", "[ count numbers args: " + args.length + " ]");
            JsonObject jsonResult;

            // The safe-box database step runs only with exactly two arguments. Its failure,
            // including the "I" result for a non-matching command, is only printed, and the run
            // continues.
            if (args.length == 2) {
                jsonResult = createDatabaseWarrantyData(args, jsonCompany, "sa", "");
                if (!jsonResult.getString("result").equalsIgnoreCase("+")) {
                    System.out.println("Falha ao executar createDatabaseWarrantyData " + jsonResult.getString("msg"));
                }
            }

     
            //obter link para download arquivo BD PDV off-line
            jsonResult = obterLinkToDownload(jsonCompany);
            if (!jsonResult.getString("result").equalsIgnoreCase("+")) {
                System.out.println(jsonResult.getString("msg"));
                System.exit(0);
                return;
            }
            // The link step succeeded, so "url" is present in its result.
            String url = jsonResult.getString("url");

    
            // Skips download and import when statistics.cfg already records this same URL,
            // compared ignoring case.
            if (!isDownloadURLEffected(url)) {
          
                String full_path = config_file.getProperty("root_path") + "/local_db/";
                File fPath = new File(full_path);
                if (!fPath.exists()) {
                    fPath.mkdir();
                }
                
                // The zip is always written to the same name and overwrites any earlier copy.
                jsonResult = downloadFileFromServer(url, full_path + "live_pdv.zip");
                // A failed zip download is only printed; control falls through to the PFX step
                // instead of exiting.
                if (!jsonResult.getString("result").equalsIgnoreCase("+")) {
                    System.out.println(jsonResult.getString("msg"));
                } else {
      
               
                    //mover os arquivo necessario para o caminho de root para os DBs
                    jsonResult = moveZipFileToDB(full_path + "live_pdv.zip", fPath, file_name_config);
                    if (!jsonResult.getString("result").equalsIgnoreCase("+")) {
                        System.out.println(jsonResult.getString("msg"));
                        System.exit(0);
                        return;
                    }

                    // Recorded only after a successful import, so a failed import is retried with
                    // the same URL on the next run.
                    saveStatisticsURL(url);

                }
            } else {
                addMsgToLog("[MAIN]", "URL apontada pelo servidor para download do banco de dados OFFLINE já fora baixada e processada em outro momento");
            }
            
            // The PFX counts as present whenever a file with that name exists in the certificate
            // folder; its contents are not checked.
            if (!isDownloadPFX_Effected(jsonCompany.getString("pfx"))) {
                String full_path = config_file.getProperty("root_path") + "/certificate/";
                File fPath = new File(full_path);
                if (!fPath.exists()) {
                    fPath.mkdir();
                }
                
                jsonResult = downloadFileFromServer(config_file.getProperty("url_app").toString() + "/ctx_quabeto" + "/_app_live_pfx/" + config_file.getProperty("node_app").toString() + "/" + config_file.getProperty("filial_app").toString() + "/" + jsonCompany.getString("pfx"), full_path + jsonCompany.getString("pfx"));
                if (!jsonResult.getString("result").equalsIgnoreCase("+")) {
                    System.out.println(jsonResult.getString("msg"));
                    System.exit(0);
                    return;
                }

                // Called only after a successful download. It edits the configuration file on
                // disk, not the in-memory config_file.
                setFinalPFXDownloaded(file_name_config, jsonCompany.getString("pfx"));

            } else {
                addMsgToLog("[MAIN]", "Arquivo PFX já atualizado nesse PDV");
            }

            
            
            
            System.out.println("FIM - Processo de download dos arquivos OFFLINE e PFX, bem como sua inclusão no BD local");
        } catch (Exception e) {
            StringWriter sw;
            PrintWriter pw;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sRet = sw.toString();
            addMsgToLog("[MAIN]", sRet);
        }

    }
    
        
    /**
     * Reads root_path/local_db/statistics.cfg and returns true only when its last_url_download
     * equals url, ignoring case. A missing file, missing key or read error gives false, which
     * leads main to download again.
     */
    private static boolean isDownloadURLEffected(String url) {
        addMsgToLog("isDownloadURLEffected", "Verificando se o download já fora efetuado em outro momento");
        File fStatistics = new File(config_file.getProperty("root_path") + "/local_db/statistics.cfg");
        if (!fStatistics.exists())
            return false;
        
        try (InputStream is = new FileInputStream(fStatistics)) {
            if (is != null) {  
                Properties properties = new Properties();  
                properties.load(is);
                if (properties.getProperty("last_url_download") != null && properties.getProperty("last_url_download").equalsIgnoreCase(url))
                    return true;
            }
        } catch (IOException ioex) {
            StringWriter sw;
            PrintWriter pw;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            ioex.printStackTrace(pw);
            String sRet = sw.toString();
            addMsgToLog("isDownloadURLEffected", "FALHA: "+sRet);
        } 
        return false;
    }
    
    private static boolean isDownloadPFX_Effected(String file) {
        addMsgToLog("isDownloadPFX_Effected", "Verificando se o download do PFX já fora efetuado em outro momento");
        // Only the file's existence decides the result.
        File fPFX = new File(config_file.getProperty("root_path") + "/certificate/" + file);
        if (fPFX.exists())
            return true;
        
        return false;
    }


    /**
     * Rewrites statistics.cfg with last_url_download as its single key; any earlier keys in that
     * file are dropped.
     */
    private static void saveStatisticsURL(String url) {
        addMsgToLog("saveStatisticsURL", "Salvando estatisticas do download efetuado...");
        
        try (OutputStream output = new FileOutputStream(config_file.getProperty("root_path") + "/local_db/statistics.cfg")) {
            Properties prop = new Properties();
            prop.setProperty("last_url_download", url);
            prop.store(output, null);
        } catch (IOException io) {
            StringWriter sw;
            PrintWriter pw;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            io.printStackTrace(pw);
            String sRet = sw.toString();
            addMsgToLog("saveStatisticsURL", "FALHA: "+sRet);
        }
    }

    /**
     * Extracts every zip entry into destinationDir and collects the extracted file paths in zip
     * order. It runs them as SQL scripts into a new H2 database, then writes that database's TCP
     * URL into fileConfig and deletes the older numbered databases. The configuration and old
     * databases are touched only when the scripts succeed. Any exception yields a "-" result with
     * the stack trace in "msg".
     */
    private static JsonObject moveZipFileToDB(String zipFile, File destinationDir, String fileConfig) {
        
        addMsgToLog("moveZipFileToDB", "Processando zip " + zipFile);
        JsonObjectBuilder builderResult = Json.createObjectBuilder();
        
        try {
            List<String> listFileNames = new ArrayList<>();
            // One buffer is reused for all entries; each entry is copied until read returns a
            // non-positive count at the end of that entry.
            byte[] buffer = new byte[1024];
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                // newFile rejects entries that resolve outside destinationDir, and the resulting
                // IOException aborts the whole import.
                File newFile = newFile(destinationDir, zipEntry);
                if (zipEntry.isDirectory()) {
                    if (!newFile.isDirectory() && !newFile.mkdirs()) {
                        throw new IOException("Falha em criar o diretório " + newFile);
                    }
                } else {
                    File parent = newFile.getParentFile();
                    // Entries can appear without a preceding directory entry, so parent folders
                    // are created as needed.
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Falha em criar o diretório " + parent);
                    }

                    FileOutputStream fos = new FileOutputStream(newFile);

                    addMsgToLog("moveZipFileToDB", "Arquivo encontrado no zip: " + newFile.getAbsoluteFile().toString());

                    // Only file entries are recorded, and in zip order; that order is the order
                    // createOffLineDatabase runs them as scripts.
                    listFileNames.add(newFile.getAbsoluteFile().toString());

                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
            
            // Picks the first unused number, so the new database never overwrites an existing
            // database_pdv_N file.
            String name_database = getNewDatabaseName(config_file.getProperty("root_path") + "/local_db");          
            String url_DataBase = "jdbc:h2:" +config_file.getProperty("root_path") + "/local_db/" + name_database;
            String url_RemoteDataBase = "jdbc:h2:tcp://127.0.0.1:" + Integer.toString(PORT_SERVER_H2) + "/" + config_file.getProperty("root_path") + "/local_db/" + name_database;

            JsonObject json_ret = createOffLineDatabase(listFileNames, url_DataBase, "sa", "");

            if (!json_ret.getString("result").equalsIgnoreCase("+")) {
                return json_ret;
            }

           
            // The configuration is repointed before the old databases are removed, so its URL
            // always names a database that still exists.
            setNewDatabaseCFG(fileConfig, url_RemoteDataBase);
            removeOLDsDatabases(config_file.getProperty("root_path") + "/local_db",name_database);

            builderResult.add("result", "+");

        } catch (Exception e) {
            StringWriter sw;
            PrintWriter pw;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sRet = sw.toString();
            addMsgToLog("moveZipFileToDB", "FALHA: " + sRet);
            builderResult.add("msg", sRet);
            builderResult.add("result", "-");
        }

        return builderResult.build();

    }

    /**
     * Creates two tables in root_path/local_db/database_safe_box over the H2 TCP server, only when
     * args contain "-create_safe_box_db" followed by a value equal to the company cnpj, ignoring
     * case. It returns "+" when created, "I" when no matching pair was found, and "-" with the
     * stack trace on an exception.
     */
    private static JsonObject createDatabaseWarrantyData(String[] args, JsonObject jsonCompany, String db_user, String db_password) {
        addMsgToLog("createDatabaseWarrantyData", "Tentando criar database SAFE BOX de dados");
        JsonObjectBuilder builderResult = Json.createObjectBuilder();
        
        try {
            boolean success = false;
        
   
            for (int i = 0; i < args.length; i++) {
                // The bounds check lets a trailing flag with no value be ignored instead of
                // throwing.
                if (args[i].equalsIgnoreCase("-create_safe_box_db") && args.length > i + 1) {
                    if (args[i+1].equalsIgnoreCase(jsonCompany.getString("cnpj"))) {
                    
                        Class.forName(JDBC_DRIVER);
                        // A tcp URL needs an H2 server already listening on PORT_SERVER_H2;
                        // otherwise getConnection throws and the result is "-".
                        String url_database = "jdbc:h2:tcp://127.0.0.1:" + Integer.toString(PORT_SERVER_H2) + "/" + config_file.getProperty("root_path") + "/local_db/database_safe_box";
                        addMsgToLog("createDatabaseWarrantyData", "Criei database SAFE BOX");
                        Connection con = DriverManager.getConnection(url_database, db_user, db_password);

                        // Both tables share the same columns. IF NOT EXISTS lets the command be
                        // repeated without failing on tables created by an earlier run.
                        String table = "CREATE TABLE IF NOT EXISTS \"quabeto_json_submit\" (" +
                        "  \"id\"              VARCHAR(47) NOT NULL," +
                        "  \"cnpj\"            VARCHAR(14) NOT NULL," + 
                        "  \"enviado\"         INTEGER NOT NULL," +
                        "  \"data_to_send\"    TEXT NOT NULL," +   
                        "  \"dh_insert\"       TIMESTAMP(2) NOT NULL," +
                        "  \"dt_envio\"        TIMESTAMP(2) DEFAULT NULL," +     
                        " PRIMARY KEY (\"id\")" + 
                        ");";


                        String table2 = "CREATE TABLE IF NOT EXISTS \"quabeto_xml_submit\" (" +
                        "  \"id\"              VARCHAR(47) NOT NULL," +
                        "  \"cnpj\"            VARCHAR(14) NOT NULL," + 
                        "  \"enviado\"         INTEGER NOT NULL," +
                        "  \"data_to_send\"    TEXT NOT NULL," +   
                        "  \"dh_insert\"       TIMESTAMP(2) NOT NULL," +
                        "  \"dt_envio\"        TIMESTAMP(2) DEFAULT NULL," +     
                        " PRIMARY KEY (\"id\")" + 
                        ");";

                        List<String> listTables = new ArrayList<>();

                        listTables.add(table);
                        listTables.add(table2);

                        PreparedStatement stmt;

                        for (int t = 0; t < listTables.size(); t++) {
                            System.out.println("Criando tabela para database SAFE BOX... Table number " + t);
                            stmt = con.prepareStatement(listTables.get(t));
                            stmt.executeUpdate();
                            stmt.close();
                            stmt = null;
                            System.out.println("Executei database SAFE BOX... Table number: "+t);
                        }
                       
                        System.out.println("Finalizando database SAFE BOX...");
                        con.close();
                        con = null;
                        
                        success = true;

                    } else {
                        System.out.println("Falha... comando para criar o database SAFE BOX acionado, mas CNPJ não confere");
                    }
                }
            }
         
    
            if (success) {
                builderResult.add("result", "+");
                builderResult.add("msg", "Database SAFE BOX criado com sucesso");
            } else {
                builderResult.add("result", "I");
                builderResult.add("msg", "Falha ao criar database SAFE BOX");
            }
        } catch (Exception e) {
            StringWriter sw;
            PrintWriter pw;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sRet = sw.toString();
            addMsgToLog("createDatabaseWarrantyData", "Falha: " + sRet);

            builderResult.add("msg", sRet);
            builderResult.add("result", "-");
        }

        return builderResult.build();

    }

    
    /**
     * Connects to url_DataBase, which an embedded H2 URL creates on first connection, and executes
     * each listed file through H2's RunScript in list order. The script files are deleted only
     * after all of them ran and the connection closed. Any exception stops the loop and returns
     * "-" with the stack trace.
     */
    private static JsonObject createOffLineDatabase(List<String> listFileNames, String url_DataBase, String db_user, String db_password) {
        addMsgToLog("createOffLineDatabase", "Re-criando banco de dados pdv - " + url_DataBase);
        JsonObjectBuilder builderResult = Json.createObjectBuilder();
        try {
      
            Class.forName(JDBC_DRIVER);
            addMsgToLog("createOffLineDatabase", "Conectando a base de dados...");
            Connection con = DriverManager.getConnection(url_DataBase, db_user, db_password);
            addMsgToLog("createOffLineDatabase", "Conectado...");
            
            for (int i = 0; i < listFileNames.size(); i++) {
                addMsgToLog("createOffLineDatabase", "Processando script: " + listFileNames.get(i));
                InputStream inputStream = new FileInputStream(listFileNames.get(i));
                // InputStreamReader without a charset decodes the scripts with the platform
                // default encoding.
                Reader     reader      = new InputStreamReader(inputStream);

                try {
                    RunScript.execute(con, reader);
                } finally {
                    reader.close();
                    inputStream.close();
                }
                addMsgToLog("createOffLineDatabase", "Script: "+(i+1)+" de "+listFileNames.size()+" - "+listFileNames.get(i) + " processado com sucesso");
            }
            
         
            con.close();
            
            
            for (int i = 0; i < listFileNames.size(); i++) {
                File dff = new File(listFileNames.get(i));
                dff.delete();
            }
     
            builderResult.add("result", "+");

        } catch (Exception e) {
            StringWriter sw;
            PrintWriter pw;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sRet = sw.toString();
            addMsgToLog("createOffLineDatabase", "Falha: " + sRet);

            builderResult.add("msg", sRet);
            builderResult.add("result", "-");
        }

        return builderResult.build();

    }

    /**
     * Resolves a zip entry against destinationDir and compares canonical paths. An entry such as
     * "../x.sql" that resolves outside the folder throws, while "sub/a.sql" passes. The separator
     * is appended before startsWith so that a sibling folder like local_db2 does not match the
     * prefix local_db.
     */
    private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("(newFile) A entrada está fora do diretório de destino: " + zipEntry.getName());
        }

        return destFile;
    }
    
    /**
     * Posts company and node data to the server's Service_ProcessZipToOffLine service with
     * cmd=OBTER_LINK. On success it returns "+" with a download "url". A server reply whose result
     * is not "+" is returned unchanged.
     */
    private static JsonObject obterLinkToDownload(JsonObject jsonCompany) {

        addMsgToLog("obterLinkToDownload", "Vou obter o link para download do ZIP PDV off-line...");

        JsonObjectBuilder builderResult = Json.createObjectBuilder();

        try {
        
            BeanCripto bCripto = new BeanCripto();
            // The csc value stored in company.json is decrypted through BeanCripto before it is
            // sent.
            builderResult.add("csc", bCripto.decrypt(jsonCompany.getString("csc"), "pdvlive"));
            builderResult.add("cnpj", jsonCompany.getString("cnpj"));
            // id_machine and id_cfg113 are both filled from the company's id_cfg113.
            builderResult.add("id_machine", jsonCompany.getString("id_cfg113"));
            builderResult.add("id_cfg113", jsonCompany.getString("id_cfg113"));
            builderResult.add("id_cfg100", jsonCompany.getInt("id_cfg100"));
            builderResult.add("node", config_file.getProperty("node_app").toString());
            builderResult.add("id_session_app", "obter_link_zippdv");

            Map<String, String> params = new HashMap<>();
            // The query string takes id_cfg100 from filial_app, while the JSON body takes it from
            // the company data.
            params.put("id_cfg100", config_file.getProperty("filial_app").toString());
            params.put("node", config_file.getProperty("node_app").toString());
            params.put("cmd", "OBTER_LINK");

            // On a failed request this returns a "Falha em sendDataToServer: ..." text instead of
            // JSON, which the parsing below then fails on.
            String jsonRetorno = sendDataToServer(config_file.getProperty("url_app"), "/090_Services/Service_ProcessZipToOffLine", params, builderResult.build());

            addMsgToLog("obterLinkToDownload", "Retorno servidor: " + jsonRetorno);

            JsonObject json = null;
            JsonReader jsonReader;
            try {

                jsonReader = Json.createReader(new StringReader(jsonRetorno));

            } catch (Exception e) {
                builderResult.add("msg", "Retorno da conexão para baixar o banco offline NÃO é um json válido: " + jsonRetorno);
                builderResult.add("result", "-");
                return builderResult.build();
            }
            // Parsing happens here. A reply that is not a JSON object throws, and the outer catch
            // turns that into a "-" result.
            json = jsonReader.readObject();

            if (json.isEmpty()) {
                builderResult.add("msg", "Resultado do json do servidor está em branco ou sem chaveamento:" + jsonRetorno);
                builderResult.add("result", "-");
                return builderResult.build();
            }

            if (!json.getString("result").equalsIgnoreCase("+")) {
                return json;
            }

            // url_external is used as a complete URL; otherwise url_owner is treated as a path
            // appended to url_app.
            if (json.containsKey("url_external"))
                builderResult.add("url", json.getString("url_external"));
            else 
                builderResult.add("url", config_file.getProperty("url_app").toString() + json.getString("url_owner"));
            addMsgToLog("obterLinkToDownload", "Link obtido...");

            builderResult.add("result", "+");

        } catch (Exception e) {
            StringWriter sw;
            PrintWriter pw;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sRet = sw.toString();
            addMsgToLog("obterLinkToDownload", "FALHA: " + sRet);

            builderResult.add("msg", sRet);
            builderResult.add("result", "-");
        }

        return builderResult.build();

    }
   
    
    /**
     * Counts up from 1 and returns the first name whose .mv.db file is absent. For example, with
     * database_pdv_1 and database_pdv_2 present it returns "database_pdv_3".
     */
    private static String getNewDatabaseName(String path) {
        int i = 0;
        do {
            i++;
            File f = new File(path + "/database_pdv_" + i + ".mv.db");
            if (!f.exists())
                break;
        } while(true);
        
        return "database_pdv_" + i;
    }
    
    /**
     * Walks database_pdv_1, 2, ... until the first missing .mv.db file. It deletes each found
     * .mv.db and its matching .trace.db unless the path contains newDatabase. For example, with 1
     * to 3 present and database_pdv_3 new, it removes 1 and 2, keeps 3 and stops at 4.
     */
    private static void removeOLDsDatabases(String path, String newDatabase) {
        int i = 0;
        do {
            i++;
            File f = new File(path + "/database_pdv_" + i + ".mv.db");
            if (!f.exists())
                break;
            else {
                if (f.getAbsoluteFile().toString().indexOf(newDatabase) > 0) {
                    //não apagar  
                } else {
                    f.delete();
                    f = new File(path + "/database_pdv_" + i + ".trace.db"); 
                    f.delete();
                }
            }
               
        } while(true);
    }
    
    /**
     * Rewrites the configuration file's url_local_db line to newDatabase. It uses the value loaded
     * at startup to locate the old line; with no such value it appends a comment and the key at
     * the end.
     */
    private static void setNewDatabaseCFG(String file, String newDatabase) throws IOException {

        Path path = Paths.get(file);
        Charset charset = StandardCharsets.UTF_8;
        String content = new String(Files.readAllBytes(path), charset);
        
        // replaceAll treats the search text as a regular expression. When it finds no match, the
        // file is written back with its content unchanged.
        if (config_file.getProperty("url_local_db") != null && config_file.getProperty("url_local_db").length() > 0)
            content = content.replaceAll("url_local_db="+config_file.getProperty("url_local_db"), "url_local_db="+newDatabase);
        else 
            content = content + "\n\n" + "# URL do banco de dados local OFF-LINE" + "\n" + "url_local_db=" + newDatabase;
        
        Files.write(path, content.getBytes(charset));

    }
    
    /**
     * Same pattern as setNewDatabaseCFG, applied to the final_pfx_downloaded key.
     */
    private static void setFinalPFXDownloaded(String file, String pfx_filename) throws IOException {
        Path path = Paths.get(file);
        Charset charset = StandardCharsets.UTF_8;
        String content = new String(Files.readAllBytes(path), charset);
        
        if (config_file.getProperty("final_pfx_downloaded") != null && config_file.getProperty("final_pfx_downloaded").length() > 0)
            content = content.replaceAll("final_pfx_downloaded="+config_file.getProperty("final_pfx_downloaded"), "final_pfx_downloaded="+pfx_filename);
        else 
            content = content + "\n\n" + "# Último arquivo pfx baixado com sucesso" + "\n" + "final_pfx_downloaded=" + pfx_filename;
        
        Files.write(path, content.getBytes(charset));
    }

    /**
     * Streams the response body of a GET request to destino in 1024-byte chunks, overwriting the
     * file. HttpURLConnection throws from getInputStream on an HTTP error status, which yields a
     * "-" result whose msg holds the exception message.
     */
    public static JsonObject downloadFileFromServer(String sURL, String destino) {
        addMsgToLog("downloadFileFromServer", "Efetuando download de " + sURL + " destino " + destino);

        JsonObjectBuilder builderResult = Json.createObjectBuilder();

        HttpURLConnection conn = null;
        try {
            TrustAllCertificates.install();

            String fileName;
            fileName = sURL;
            URL url = new URL(fileName);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Language", "pt-BR");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(false);

            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

            FileOutputStream fileOutputStream = new FileOutputStream(destino);
            int bytesRead;
            byte[] dataBuffer = new byte[1024];
            while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
                fileOutputStream.write(dataBuffer, 0, bytesRead);
            }
            in.close();
            fileOutputStream.close();

            builderResult.add("msg", "Download efetuado com sucesso");
            builderResult.add("result", "+");
        } catch (Exception e) {
            StringWriter sw;
            PrintWriter pw;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sRet = sw.toString();
            addMsgToLog("downloadFileFromServer", "FALHA: "+sRet);

            builderResult.add("msg", "Falha em downloadFileFromServer "+e.getMessage());
            builderResult.add("result", "-");
        }

        return builderResult.build();

    }

    /**
     * Parses root_path/live_configs/company.json into a JsonObject. A missing file, unreadable
     * content or invalid JSON returns null, which makes main exit.
     */
    private static JsonObject readCompanyInfos() {

        try {

            File iFile = new File(config_file.getProperty("root_path") + System.getProperty("file.separator") + "live_configs" + System.getProperty("file.separator") + "company.json");
            if (!iFile.exists()) {
                addMsgToLog("readCompanyInfos", "Arquivo " + iFile.getAbsolutePath() + " inexistente");
                return null;
            }

            StringBuilder sBuffer = readContentFileGenerical(iFile.getAbsolutePath());

            javax.json.JsonReader jsonReader = javax.json.Json.createReader(new StringReader(sBuffer.toString()));
            return jsonReader.readObject();

        } catch (Exception e) {
            StringWriter sw;
            PrintWriter pw;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sRet = sw.toString();
            addMsgToLog("readCompanyInfos", sRet);
            return null;
        }

    }

    /**
     * If reading fails, content stays null and the builder holds the text "null". The JSON reader
     * in readCompanyInfos then rejects that, so that method returns null.
     */
    private static StringBuilder readContentFileGenerical(String path) throws Exception {

        StringBuilder sB = new StringBuilder();

        String content = null;
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }

        sB.append(content);

        return sB;

    }

    /**
     * Overwrites root_path/err_server_download_pdv.log with the latest failure text on each call,
     * keeping only the most recent error.
     */
    private static void saveResultErrorFromServer(String contents) {
        try {

            File f = new File(config_file.getProperty("root_path") + System.getProperty("file.separator") + "err_server_download_pdv.log");

            FileWriter myWriter = new FileWriter(f);
            myWriter.write(contents);
            myWriter.close();

        } catch (Exception e) {
            StringWriter sw;
            PrintWriter pw;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sRet = sw.toString();
            addMsgToLog("saveResultErrorFromServer", "FALHA: "+sRet);
        }
    }

    /**
     * Creates user.dir/lock/lockLiveDownloadPDV.lock and tries a non-blocking exclusive lock on
     * it. Success writes an 8-byte timestamp (now plus 10 seconds) and marks the file for deletion
     * when the JVM exits. A null from tryLock means another process owns it.
     */
    private static boolean createLockFile() throws Exception {
        addMsgToLog("createLockFile", "Diretorio do App para criação do lock: " + System.getProperty("user.dir"));
        FileOutputStream out = null;
        java.nio.channels.FileLock lock = null;
        RandomAccessFile lockFile = null;
        String lockFileDir = System.getProperty("user.dir") + System.getProperty("file.separator") + "lock" + System.getProperty("file.separator");
        File fDir = new File(lockFileDir);
        if (!fDir.exists())
            fDir.mkdir();
        
        String lockFilePath = "lockLiveDownloadPDV.lock";
        File hlockFile = new File(lockFileDir, lockFilePath);
        lockFile = new RandomAccessFile(hlockFile, "rw");
        System.out.println("Arquivo de lock - " + lockFileDir + " >> " + lockFilePath);
        FileChannel fileChannel = lockFile.getChannel();
        // the lock is held until the process ends; another running instance makes tryLock fail
        if (fileChannel.tryLock() != null) {
            hlockFile.deleteOnExit();
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.putLong(System.currentTimeMillis() + (10 * 1000)).flip();
            fileChannel.write(buf);
            fileChannel.force(false);
            return true;
        } else {
            return false;
        }

    }


    /**
     * Loads into the shared config_file itself, so the returned object is that same static
     * instance. An IOException is logged and turned into a null return.
     */
    public static Properties loadConfigurationFile(String file_name) {

        Properties props;

        props = config_file;
        try {
            InputStream in = new FileInputStream(file_name);
            props.load(in);
            return props;
        } catch (IOException e) {
            StringWriter sw;
            PrintWriter pw;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sRet = sw.toString();
            addMsgToLog("loadConfigurationFile", sRet);
        }

        return null;
    }

    /**
     * Output goes to System.out, which main points at the log file, so messages logged before that
     * redirect reach the original console instead.
     */
    public static void addMsgToLog(String sRotina, String msg) {
        String sLevel = "";

        System.out.println(sLevel + "Origem:" + sRotina + " msg: " + msg + " [" + new Date() + "]");

    }

    /**
     * Encodes params as a URL-encoded query string and sends content_json as a UTF-8 JSON body,
     * using "{}" when it is null. It returns the trimmed response text. Every exception is saved
     * via saveResultErrorFromServer and returned as a text beginning "Falha em sendDataToServer:
     * ", so callers must check the text before parsing it.
     */
    public static String sendDataToServer(String sURL, String service, Map<?, ?> params, JsonObject content_json) {

        HttpURLConnection conn = null;
        BufferedWriter writer = null;
        Reader in = null;
        try {

            StringBuilder postData = new StringBuilder();
            for (Map.Entry<?, ?> param : params.entrySet()) {
                if (postData.length() != 0) {
                    postData.append('&');
                }
                // Keys and values are cast to String; any other type throws ClassCastException,
                // which ends in the failure text.
                String key = (String) param.getKey();
                postData.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode((String) param.getValue(), "UTF-8"));
            }
            
            TrustAllCertificates.install();
            URL url = new URL(sURL + service + "?" + postData.toString());
            conn = (HttpURLConnection) url.openConnection();
            // Enabling output makes HttpURLConnection send the request as a POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Content-Length", "" + Integer.toString(postData.toString().getBytes().length));
            conn.setRequestProperty("Content-Language", "pt-BR");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            String content = "{}";
            if (content_json != null) {
                content = content_json.toString();
            }
            byte[] contentBytes = null;
            OutputStream os = conn.getOutputStream();
            Charset charset = Charset.forName("UTF-8");
            charset.encode(content);
            writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            writer.write(content);
            writer.flush();
            writer.close();

            in = new InputStreamReader(conn.getInputStream(), "UTF-8");

            StringBuilder sBufferR = new StringBuilder();
            char[] buffer = new char[1024];
            int bytesRead = -1;
            // The response is read as UTF-8 text in 1024-character chunks until end of stream.
            while ((bytesRead = in.read(buffer)) != -1) {
                sBufferR.append(buffer, 0, bytesRead);
            }

            in.close();

            return sBufferR.toString().trim();
        } catch (Exception e) {
            StringWriter sw;
            PrintWriter pw;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sRet = sw.toString();
            saveResultErrorFromServer(sRet);
            addMsgToLog("sendDataToServer", "FALHA: "+sRet);
            return "Falha em sendDataToServer: "+sRet;
        }

    }


}
