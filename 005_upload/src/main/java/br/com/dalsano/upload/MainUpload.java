/*
 * Uploads pending XML and PDF files from a submission directory to a remote storage server, one
 * run per process. main sends standard output to an appended log file, loads properties from a
 * fixed configuration path, takes an exclusive file lock so a second instance exits, and reads
 * company data from a JSON file under the configured root. It then connects to an H2 database over
 * TCP and writes unsent stored records for this company back out as XML files. After that it posts
 * every XML or PDF file in the directory; accepted XML files are deleted and marked sent in the
 * database. The static config_file and connectionWarrantyData are shared by the helpers and must
 * be filled in that order before use.
 */
package br.com.dalsano.upload;

import br.com.dalsano.upload.utils.BeanCripto;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

public class MainUpload {

    /**
     * Resolved against the working directory; main creates it if missing, and mkdir creates only
     * this last level.
     */
    private static final File TEMP_DIRECTORY = new File("./log/");
    /**
     * loadConfigurationFile loads into this same instance and returns it, so main's reassignment
     * keeps this object unless loading fails and main exits.
     */
    private static Properties config_file = new Properties();

    private static final String C_VERSAO = "1.0.11";

    private static final String JDBC_DRIVER = "org.h2.Driver";

    /**
     * Port of the H2 TCP server on the loopback address, passed to connectWarrantyDB.
     */
    private static final int PORT_SERVER_H2 = 9095;
    /**
     * Stays null if connectWarrantyDB fails; restoreDBForPathToResend is then skipped and
     * confirmSendFileToDB fails inside its own catch, so uploads still run but nothing is marked
     * sent.
     */
    private static Connection connectionWarrantyData = null;

    public static void main(String[] args) {
        try {
            if (TEMP_DIRECTORY.exists() == false) {
                TEMP_DIRECTORY.mkdir();
            }
            //Definicao do path do arquivo de log
            String v_cPathLog = "./log/logLiveUploadNFCe.log";
            File file = new File(v_cPathLog);
            //Se o arquivo de log for maior que 5 MB deletar
            if ((file.exists() && ((file.length() / 1048576) > 5))) {
                try {
                    // File.delete reports most failures by returning false, which is not checked;
                    // the catch only sees runtime exceptions such as SecurityException. This
                    // message is printed before the redirect below, so it reaches the original
                    // console.
                    file.delete();
                } catch (Exception t) {
                    System.out.println("Impossivel remover arquivo " + file.getAbsolutePath() + ". Continuarei normalmente");
                }
            }

            // Append mode keeps the output of earlier runs in the same log.
            FileOutputStream v_cLog
                    = new FileOutputStream(new File(v_cPathLog), true);
            PrintStream printStream = new PrintStream(v_cLog);
            // From here on every System.out.println, including addMsgToLog, writes into the log
            // file.
            System.setOut(printStream);

            //Carregar as configuracoes basicas disponiveis
            config_file = MainUpload.loadConfigurationFile(File.separator + "quabeto"
                    + File.separator + "app" + File.separator + "app_configs.cfg");
            // null only when loadConfigurationFile caught an IOException, for example when the
            // file is absent.
            if (config_file == null) {
                MainUpload.addMsgToLog("main", "O arquivo /quabeto/app/app_configs.cfg nao foi localizado");
                System.exit(1);
                return;
            }
            System.out.println("[ Diretorio raiz dos arquivos e demais configuracoes -> " + config_file.getProperty("root_path") + " ]");
            System.out.println("Versao: " + C_VERSAO);

            // Must run before any upload; false means another process already holds the lock,
            // which is treated as a normal exit with code 0.
            if (createLockFile() == false) {
                System.out.println("[ Ja existe uma instancia sendo executada do LIVE UPLOAD ] " + (new Date()));
                System.exit(0);
                return;
            }

            // null when company.json is missing or cannot be parsed, and nothing is sent in that
            // case.
            JsonObject jCompany = readCompanyInfos();

            if (jCompany == null) {
                System.out.println("Falha ao ler as informacoes da empresa");
                System.exit(0);
                return;
            }

            // The trailing separator is required because restoreDBForPathToResend appends the
            // record id directly to this path.
            String xmlPath = config_file.getProperty("root_path") + File.separator + "xml_submit" + File.separator;

            // An empty string means success. On failure the error is printed and the restore step
            // is skipped, but sending still runs.
            String vError = connectWarrantyDB(PORT_SERVER_H2);
            if (vError.length() > 0) {
                System.out.println(vError);
            } else {
                // Restoring before sending lets the recreated files be picked up by the directory
                // listing in the same run.
                vError = restoreDBForPathToResend(xmlPath, jCompany);
                if (vError.length() > 0) {
                    System.out.println(vError);
                }
            }

            sendFilesXMLToServer(xmlPath, jCompany);

            // The lock channel is not closed here; the lock lasts until the JVM exits, when
            // deleteOnExit removes the lock file.
            if (connectionWarrantyData != null) {
                connectionWarrantyData.close();
                connectionWarrantyData = null;
            }

        } catch (Exception e) {
            // The stack trace is turned into a string so it goes through the redirected System.out
            // into the log.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            System.out.println("Alguma falha ocorreu - " + errors.toString());
        }
    }

    /**
     * Reads root_path/live_configs/company.json as one JSON object; the callers read its csc, cnpj
     * and site_storage fields. Returns null and logs the reason when the file is missing or
     * reading or parsing throws.
     */
    private static JsonObject readCompanyInfos() {
        try {
            File v_cFile = new File(config_file.getProperty("root_path") + File.separator
                    + "live_configs" + File.separator + "company.json");
            if (v_cFile.exists() == false) {
                MainUpload.addMsgToLog("readCompanyInfos", "Arquivo " + v_cFile.getAbsolutePath() + " inexistente");
                return null;
            }
            // If reading fails, readContentFileGenerical yields the text "null", which is not a
            // JSON object, so parsing throws and this method returns null.
            StringBuilder v_cFileContent = MainUpload.readContentFileGenerical(v_cFile.getAbsolutePath());
            JsonReader reader = Json.createReader(new StringReader(v_cFileContent.toString()));
            return reader.readObject();
        } catch (Exception t) {
            StringWriter errors = new StringWriter();
            t.printStackTrace(new PrintWriter(errors));
            addMsgToLog("readCompanyInfos", errors.toString());
            return null;
        }
    }

    /**
     * Reads the whole file as UTF-8 into a new StringBuilder. On IOException the trace is printed
     * and xmlContent stays null, so StringBuilder.append stores the four characters "null" instead
     * of throwing.
     */
    private static StringBuilder readContentFileGenerical(String xmlFilePath) throws Exception {
        StringBuilder contentCte = new StringBuilder();
        String xmlContent = null;

        try (InputStream inputStream = Files.newInputStream(Paths.get(xmlFilePath))) {
            // readAllBytes holds the entire file in memory at once.
            byte[] streamBytes = inputStream.readAllBytes();
            xmlContent = new String(streamBytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }

        contentCte.append(xmlContent);
        return contentCte;
    }

    /**
     * Posts each regular file in the directory: XML files go as JSON through sendDataToServer, PDF
     * files as multipart through uploadFileToServer. Any exception ends the loop for the remaining
     * files and is logged by the outer catch.
     */
    private static void sendFilesXMLToServer(String path_xml_path, JsonObject jCompany) {
        try {
            BeanCripto v_beanCripto = new BeanCripto();
            // listFiles returns null when the path is not a readable directory; files.length then
            // throws, and the outer catch logs it. The order of the returned files is not
            // specified.
            File files[] = new File(path_xml_path).listFiles();
            MainUpload.addMsgToLog("sendFilesXMLToServer", "Arquivos encontrados: " + files.length);
            for (File file : files) {
                if (file.isFile()) {
                    if (getExtension(file.getName()).equalsIgnoreCase("XML")) {
                        MainUpload.addMsgToLog("sendFilesXMLToServer", "Vou transmitir um arquivo XML");
                        StringBuilder contentXML = readContentFileGenerical(file.getAbsolutePath());
                        JsonObjectBuilder v_jPostFields = Json.createObjectBuilder();
                        // The company's stored csc value is passed through BeanCripto.decrypt with
                        // a fixed key string before it is added to the posted JSON.
                        v_jPostFields.add("csc", BeanCripto.decrypt(jCompany.getString("csc"), "pdvlive"));
                        v_jPostFields.add("xml_nfe", contentXML.toString());
                        //Enviar dados XML para o servidor
                        Map<String, String> v_cQueryString = new HashMap<>();
                        v_cQueryString.put("cnpj", jCompany.getString("cnpj"));
                        // site_storage is joined to the script path with no separator added, so it
                        // must end with a slash.
                        String version = sendDataToServer(jCompany.getString("site_storage"),
                                "scripts/nfe_nfce/upload_xml_nfe_nfce.php", v_cQueryString, v_jPostFields.build());
                        MainUpload.addMsgToLog("sendFilesXMLToServer", "Retorno servidor:" + version);
                        // Only a reply starting with "+OK" counts as accepted. confirmSendFileToDB
                        // then takes the file name without its extension as the database id.
                        if (version.startsWith("+OK")) {
                            file.delete();
                            confirmSendFileToDB(file.getName());
                        }
                    }

                    // A name has one extension, so a file matches at most one of the two branches.
                    if (getExtension(file.getName()).equalsIgnoreCase("PDF")) {
                        MainUpload.addMsgToLog("sendFilesXMLToServer", "Vou transmitir um arquivo PDF");
                        Calendar v_cCal = Calendar.getInstance();
                        Map<String, String> v_cQueryString = new HashMap<>();
                        v_cQueryString.put("cnpj", jCompany.getString("cnpj"));
                        // Calendar.MONTH counts from 0, hence the +1; formatStr left-pads it, so
                        // March gives "3", then "03". The current date is used, not the file's
                        // date.
                        v_cQueryString.put("mes", formatStr(Integer.toString((v_cCal.get(Calendar.MONTH) + 1)), true, 2));
                        v_cQueryString.put("ano", formatStr(Integer.toString(v_cCal.get(Calendar.YEAR)), true, 4));
                        // Unlike the XML call, a "/" is added here between site_storage and the
                        // script path.
                        String version = uploadFileToServer(jCompany.getString("site_storage") + "/scripts/nfe_nfce/upload_pdf_nfce.php",
                                file.getAbsolutePath(), v_cQueryString);
                        MainUpload.addMsgToLog("sendFilesXMLToServer", "Retorno servidor:" + version);
                        // Any reply starting with "+" counts as accepted. PDFs have no database
                        // record, so only the file is deleted.
                        if (version.startsWith("+")) {
                            file.delete();
                        }
                    }
                }
            }

        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            addMsgToLog("sendFilesXMLToServer", errors.toString());
        }
    }

    /**
     * Returns the text after the last dot in lower case, or "" when the name is null or empty,
     * ends in '/', '\\' or '.', or when the last dot lies in a directory part. Examples: "123.XML"
     * gives "xml"; "dir.v2/file" has its dot at 3 and its separator at 6, so it gives "".
     */
    public static String getExtension(String v_cFileName) {
        int v_nLen;
        // The length is assigned inside the condition; short-circuit evaluation means charAt is
        // reached only when the name is non-null and non-empty.
        if (v_cFileName == null
                || (v_nLen = v_cFileName.length()) == 0
                || (v_cFileName.charAt(v_nLen - 1) == '/'
                || v_cFileName.charAt(v_nLen - 1) == '\\'
                || v_cFileName.charAt(v_nLen - 1) == '.')) {
            return ""; // empty extension
        }

        int index = v_cFileName.lastIndexOf('.');
        int lastSeparator = Math.max(v_cFileName.lastIndexOf('/'),
                v_cFileName.lastIndexOf('\\'));

        // With no dot, index is -1; with no separator, lastSeparator is also -1, and -1 <= -1
        // returns "".
        if (index <= lastSeparator) {
            return "";
        } else {
            return v_cFileName.substring(index + 1).toLowerCase();
        }
    }

    /**
     * Takes an exclusive lock on user.dir/lock/lockLiveUploadNFCe.lock. The file and channel stay
     * open on purpose so the lock lasts for the life of the process.
     */
    private static boolean createLockFile() throws Exception {
        RandomAccessFile v_RandomAccessFile = null;
        File v_cFile = null;
        FileChannel v_FileChannel = null;

        System.out.println("Diretorio do App: " + System.getProperty("user.dir"));
        String v_cPath = System.getProperty("user.dir") + File.separator + "lock" + File.separator;
        File v_cDirectory = new File(v_cPath);
        if (v_cDirectory.exists() == false) {
            v_cDirectory.mkdir();
        }

        String v_cName = "lockLiveUploadNFCe.lock";
        v_cFile = new File(v_cPath, v_cName);
        v_RandomAccessFile = new RandomAccessFile(v_cFile, "rw");
        System.out.println("Arquivo de lock - " + v_cPath + " >> " + v_cName);
        v_FileChannel = v_RandomAccessFile.getChannel();
        FileLock v_fileLock = null;
        // tryLock returns null when another process holds the lock. Within the same JVM an
        // overlapping lock throws instead, and that exception propagates to main.
        v_fileLock = v_FileChannel.tryLock();
        if (v_fileLock != null) {
            // Removes the lock file when the JVM exits normally, after the OS has released the
            // lock.
            v_cFile.deleteOnExit();
            // Long.SIZE / Byte.SIZE is 64 / 8 = 8 bytes, enough for one long: the current time in
            // milliseconds plus 10000.
            ByteBuffer v_byteBuffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
            long v_nValue = System.currentTimeMillis() + 10000;
            v_byteBuffer.putLong(v_nValue);
            // flip sets the limit to 8 and the position to 0, so write sends the long just put;
            // without it nothing would be written.
            v_byteBuffer.flip();
            v_FileChannel.write(v_byteBuffer);
            // force(false) flushes the content to storage without also forcing file metadata.
            v_FileChannel.force(false);
            return true;
        }
        return false;
    }

    /**
     * Loads into the shared config_file, so repeated calls merge keys into the same object.
     * Returns null only on IOException, after logging the trace.
     */
    public static Properties loadConfigurationFile(String path) {
        try {
            config_file.load(new FileInputStream(path));
            return config_file;
        } catch (IOException ex) {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            MainUpload.addMsgToLog("loadConfigurationFile", errors.toString());
            return null;
        }
    }

    /**
     * Goes to System.out, which is the log file after main redirects it, and is suffixed with the
     * current time.
     */
    public static void addMsgToLog(String p_cOrigem, String p_cMsg) {
        System.out.println("Origem:" + p_cOrigem + " msg: " + p_cMsg + " " + (new Date()));
    }

    /**
     * Sends the file as a multipart POST to p_cUrl with the URL-encoded params as its query
     * string. Returns the reply body, or a text starting "Falha" on any exception; that text never
     * starts with "+", so the caller keeps the file.
     */
    public static String uploadFileToServer(String p_cUrl, String p_cFileToSave, Map<?, ?> p_cParams) {
        try {
            StringBuilder v_cQueryString = new StringBuilder();
            // Keys and values are cast to String; a non-String entry throws ClassCastException,
            // which ends in the failure text.
            for (Iterator<?> iterator = p_cParams.keySet().iterator(); iterator.hasNext();) {
                if (v_cQueryString.length() != 0) {
                    v_cQueryString.append('&');
                }
                String v_cKey = (String) iterator.next();
                v_cQueryString.append(URLEncoder.encode(v_cKey, "UTF-8")).append('=')
                        .append(URLEncoder.encode((String) p_cParams.get(v_cKey), "UTF-8"));
            }
            HttpURLConnection v_cHttpURLConnection = (HttpURLConnection) new URL(p_cUrl + "?"
                    + v_cQueryString.toString()).openConnection();
            // The boundary is built from the current time so it is unlikely to occur in the file
            // bytes.
            String vStringject = "----" + System.currentTimeMillis();
            File v_cFile = new File(p_cFileToSave);
            v_cHttpURLConnection.setDoOutput(true);
            v_cHttpURLConnection.addRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + vStringject);
            // The raw stream and the writer wrap the same connection stream. The flushes at 313
            // and 321 keep the order: text headers, then raw file bytes, then the closing
            // boundary.
            OutputStream vStringput = v_cHttpURLConnection.getOutputStream();
            BufferedWriter vStringputStream = new BufferedWriter(
                    new OutputStreamWriter(vStringput));
            vStringputStream.write("\n\n--" + vStringject + "\n");
            vStringputStream.write("Content-Disposition: form-data; name=\"generical_file\"");
            vStringputStream.write("\n\n");
            // The first part, named generical_file, carries an empty body; the file itself goes in
            // the myFile part.
            vStringputStream.write("\n--" + vStringject + "\n");
            vStringputStream.write("Content-Disposition: form-data;"
                    + "name=\"myFile\";filename=\"" + v_cFile.getName() + "\"\nContent-Type:"
                    + " multipart/form-data\n\n");
            vStringputStream.flush();
            FileInputStream vFileInputStream = new FileInputStream(v_cFile);
            byte[] vBuffer = new byte[1024];
            int bytesRead = -1;
            // Copies the file in 1024-byte chunks straight to the raw stream, bypassing the writer
            // so the bytes are not re-encoded.
            while ((bytesRead = vFileInputStream.read(vBuffer)) != -1) {
                vStringput.write(vBuffer, 0, bytesRead);
            }
            vFileInputStream.close();
            vStringput.flush();
            vStringputStream.write("\n--" + vStringject + "--\n");
            vStringputStream.flush();
            vStringput.close();
            vStringputStream.close();
            // HttpURLConnection throws an IOException here for error status codes, which turns
            // into the failure text.
            Reader v_cReader = new InputStreamReader(v_cHttpURLConnection.getInputStream(), "UTF-8");
            StringBuilder data = new StringBuilder();
            char[] v_cChars = new char[1024];
            for (int v_nRead; (v_nRead = v_cReader.read(v_cChars)) != -1;) {
                data.append(v_cChars, 0, v_nRead);
            }
            v_cReader.close();
            return (data.toString());
        } catch (Exception v_eException) {
            v_eException.printStackTrace();
            return ("Falha em uploadFileToServer " + v_eException.getMessage());
        }
    }

    /**
     * Builds the URL as p_cUrl + p_cPath, adding "?" and the encoded params only when there are
     * params. It posts jDataToSend as a UTF-8 JSON body and returns the trimmed reply, or a text
     * starting "Falha" on any exception.
     */
    public static String sendDataToServer(String p_cUrl, String p_cPath, Map<?, ?> p_cParams, JsonObject jDataToSend) {
        try {
            StringBuilder v_cQueryString = new StringBuilder();
            for (Iterator<?> iterator = p_cParams.keySet().iterator(); iterator.hasNext();) {
                if (v_cQueryString.length() != 0) {
                    v_cQueryString.append('&');
                }
                String v_cKey = (String) iterator.next();
                v_cQueryString.append(URLEncoder.encode(v_cKey, "UTF-8")).append('=').append(URLEncoder.encode((String) p_cParams.get(v_cKey), "UTF-8"));
            }

            //Montar agora a URL completa
            String v_cUrlFull = "";
            v_cUrlFull = p_cUrl;
            // The parts are joined with no separator, so p_cUrl must end with a slash when a path
            // is given.
            if (p_cPath.length() > 0) {
                v_cUrlFull += p_cPath;
            }
            if (v_cQueryString.toString().length() > 0) {
                v_cUrlFull += "?" + v_cQueryString.toString();
            }

            HttpURLConnection v_cHttpURLConnection = (HttpURLConnection) (new URL(v_cUrlFull)).openConnection();
            v_cHttpURLConnection.setDoOutput(true);
            v_cHttpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            v_cHttpURLConnection.setRequestProperty("Content-Length", "" + Integer.toString(v_cQueryString.toString().getBytes().length));
            v_cHttpURLConnection.setRequestProperty("Content-Language", "pt-BR");
            v_cHttpURLConnection.setUseCaches(false);
            v_cHttpURLConnection.setDoInput(true);
            v_cHttpURLConnection.setDoOutput(true);
            //Recuperar o conteudo JSON a ser enviado

            String v_cDataToSend = "{}";

            // A body is written only when jDataToSend is non-null; otherwise the request is sent
            // with no body.
            if (jDataToSend != null) {
                v_cDataToSend = jDataToSend.toString();

                OutputStream vStringput = null;
                vStringput = v_cHttpURLConnection.getOutputStream();
                Charset.forName("UTF-8").encode(v_cDataToSend);
                BufferedWriter v_cBuffer = new BufferedWriter(new OutputStreamWriter(
                        v_cHttpURLConnection.getOutputStream(), "UTF-8"));
                v_cBuffer.write(v_cDataToSend);
                v_cBuffer.flush();
                v_cBuffer.close();
            }

            Reader v_cReader = new InputStreamReader(v_cHttpURLConnection.getInputStream(), "UTF-8");
            StringBuilder data = new StringBuilder();
            char[] v_cChars = new char[1024];
            for (int v_nRead; (v_nRead = v_cReader.read(v_cChars)) != -1;) {
                data.append(v_cChars, 0, v_nRead);
            }
            v_cReader.close();
            // Trimming lets callers test startsWith("+OK") even when the reply has leading
            // whitespace or line breaks.
            return (data.toString()).trim();
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            return ("Falha em sendDataToServer: " + errors.toString());
        }
    }

    /**
     * Pads with '0', at the front when insertFirst is true and at the end otherwise, until the
     * length reaches len. ("7", true, 2) gives "07"; a longer string such as "12345" with len 4
     * comes back unchanged. A null p_cStr throws NullPointerException.
     */
    public static String formatStr(String p_cStr, boolean insertFirst, int len) {
        String p_cReturn = p_cStr;
        while (p_cReturn.length() < len) {
            if (insertFirst == false) {
                p_cReturn += "0";
            } else {
                p_cReturn = "0" + p_cReturn;
            }
        }
        return p_cReturn;
    }

    private static String connectWarrantyDB(int p_nPort) {
        try {
            connectionWarrantyData
                    = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + Integer.toString(p_nPort) + "/" + config_file.getProperty("root_path") + "/local_db/database_safe_box",
                            "sa", "");
            return "";
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            MainUpload.addMsgToLog("connectWarrantyDB", errors.toString());
            return ("Falha em connectWarrantyDB: " + e.getMessage());
        }
    }

    /**
     * For this company's rows with enviado=0, oldest dh_insert first, writes data_to_send to
     * <p_cPathXml><id>.xml. The next send loop then picks these files up. Returns "" or a failure
     * message.
     */
    private static String restoreDBForPathToResend(String p_cPathXml, JsonObject jCompany) {
        try {
            PreparedStatement st = null;
            ResultSet rs = null;

            try {

                st = connectionWarrantyData.prepareStatement("select \"id\",\"data_to_send\""
                        + " from \"quabeto_xml_submit\" "
                        + " where \"enviado\"=0 and "
                + "\"cnpj\"=?"
                + " order by \"dh_insert\"");

                // jCompany.getString throws when cnpj is missing; the outer catch turns that into
                // the failure message.
                st.setString(1, jCompany.getString("cnpj"));

                rs = st.executeQuery();

                while (rs.next()) {
                    //Gerar o arquivo para transmissao
                    File v_cFile = new File(p_cPathXml + rs.getString("id") + ".xml");
                    // An existing file is kept as is, so a pending file already in the directory
                    // is not overwritten.
                    if (v_cFile.exists() == false) {
                        // saveStrToFile reports failure in its returned object instead of
                        // throwing, so one failed write does not stop the loop.
                        saveStrToFile(rs.getString("data_to_send"), v_cFile.getAbsolutePath());
                    }
                }

            } finally {
                // The result set is closed before its statement, and both are closed even when the
                // query or a write throws.
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (st != null) {
                    st.close();
                    st = null;
                }
            }
            return "";
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            MainUpload.addMsgToLog("restoreDBForPathToResend", errors.toString());
            return ("Falha em restoreDBForPathToResend: " + e.getMessage());
        }
    }

    /**
     * Writes the text as UTF-8, replacing any existing file. Returns {"result":"+"} on success, or
     * on failure a "msg" with the reason plus {"result":"-"}.
     */
    public static JsonObject saveStrToFile(String p_cText, String p_cFile) {
        JsonObjectBuilder jReturn = Json.createObjectBuilder();
        try {
            //Salvar o texto no arquivo em UTF-8
            FileOutputStream fileOutputStream = new FileOutputStream(p_cFile);

            OutputStreamWriter v_cWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");

            Writer output = new BufferedWriter(v_cWriter);
            try {
                output.write(p_cText);
            } finally {
                // Closing the BufferedWriter flushes its buffer and closes the wrapped writer and
                // file stream.
                output.close();
            }
            jReturn.add("result", "+");
        } catch (Exception e) {
            e.printStackTrace();
            jReturn.add("msg", "Falha grave em saveStrToFile. " + "Salvar texto no arquivo " + p_cFile + " " + "Mensagem: " + e.getMessage());
            jReturn.add("result", "-");
        }
        return jReturn.build();
    }

    /**
     * Marks the row sent, with enviado=1 and dt_envio=now(). The id is the file name up to its
     * first dot: "42.xml" gives "42". If no row matches, nothing changes.
     */
    private static String confirmSendFileToDB(String p_cNameFileXML) {
        try {
            PreparedStatement st = null;
            try {
                // Autocommit is turned off and the update is committed explicitly. The connection
                // stays in manual-commit mode for later calls, and each later call commits its own
                // update.
                connectionWarrantyData.setAutoCommit(false);
                st = connectionWarrantyData.prepareStatement("update \"quabeto_xml_submit\" "
                        + "set \"enviado\"=1,\"dt_envio\"=now() where \"id\"=?");
                st.setString(1, p_cNameFileXML.substring(0, p_cNameFileXML.indexOf(".")));
                st.executeUpdate();
                connectionWarrantyData.commit();
            } finally {
                if (st != null) {
                    st.close();
                    st = null;
                }
            }
            return "";
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            MainUpload.addMsgToLog("confirmSendFileToDB", errors.toString());
            return ("Falha em confirmSendFileToDB: " + e.getMessage());
        }
    }

}
