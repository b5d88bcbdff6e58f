/*
 * Holds process-wide application settings and session state: a Properties object loaded from a
 * file, JSON for the company, the point of sale, the daily cashier and the login session,
 * contingency flags, and a list of files produced during a sale. Its private constructor runs
 * through getInstance and redirects standard output to an append-mode file under ./log, so
 * addMsgToLog lines and any later println land there. Path helpers build locations under the
 * root_path property or a fixed quabeto/app tree. loadConfigurationFile needs to run first,
 * otherwise root_path reads as null and those paths begin with the text null. JavaFX dialog
 * helpers and a PBM id-to-class-name map complete the class.
 */
package br.com.quabeto.pdv.engines;

import br.com.quabeto.pdv.beans.BeanFilesGeneratedOnSale;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ConfigurationApp {

    public static final String QR_CODE_STR_LINE_PRINT = "<QR_CODE>";
    public static final String NEW_PAGE_PDF = "<NEW_PAGE>";
    public static final String C_VERSAO_PDV = "1.0.51";

    /**
     * getListFilesGeneratedSale returns this field itself, so callers add to and clear this one
     * shared list directly.
     */
    private List<BeanFilesGeneratedOnSale> listFilesGeneratedSale = new ArrayList<>();

    private boolean isContingenciaSEFAZ = false;
    /**
     * Read and written through the QuabeTo accessors.
     */
    private boolean isContingenciaLIVE = false;

    private JsonObject jsonCompany;
    private JsonObject jsonInfoPDV;
    private JsonObject jsonInfoDailyCashier;

    private static ConfigurationApp singleton_Configuration = null;
    private Properties config_file = new Properties();
    private JsonObject jsonSessionInfo;
    
    /**
     * Defaults until setSessionSucessLogin replaces them: an empty CPF and the time the singleton
     * was built.
     */
    private String loginCPF = "";
    private Date loginDate = new Date();

    public String getVersaoPDV() {
        return C_VERSAO_PDV;
    }

    public List<BeanFilesGeneratedOnSale> getListFilesGeneratedSale() {
        return listFilesGeneratedSale;
    }

    public boolean isContingenciaSEFAZ() {
        return isContingenciaSEFAZ;
    }

    public boolean isContingenciaQuabeTo() {
        return isContingenciaLIVE;
    }

    public void setContingenciaSEFAZ(boolean isContingenciaSEFAZ) {
        this.isContingenciaSEFAZ = isContingenciaSEFAZ;
    }

    public void setContingenciaQuabeTo(boolean isContingenciaLIVE) {
        this.isContingenciaLIVE = isContingenciaLIVE;
    }

    public String getLoginCPF() {
        return loginCPF;
    }
    
    public Date getLoginDate() {
        return loginDate;
    }
    
    public Image getIconImage(String imageType, String imageName) {

        // Resolves root_path/css/imageType/imageName with the platform separator; root_path
        // /opt/pdv, type icons and name ok.png give /opt/pdv/css/icons/ok.png.
        File image = new File(getConfigFile().getProperty("root_path")
                + System.getProperty("file.separator")
                + "css"
                + System.getProperty("file.separator")
                + imageType
                + System.getProperty("file.separator")
                + imageName
        );

        return new Image("file:///" + image.getAbsolutePath().replace("\\", "/"));
    }

    public File getCSSFile() {
        File fileCSS = new File(getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "css"
                + System.getProperty("file.separator") + "screenpdv.css");

        // A missing stylesheet is fatal: the error dialog blocks until dismissed, then the JVM
        // exits with status 0.
        if (!fileCSS.exists()) {
            showMsg("Arquivo CSS inexistente", "O arquivo " + fileCSS.getAbsolutePath() + " inexistente", Alert.AlertType.ERROR);
            System.exit(0);
        }

        return fileCSS;
    }

    /**
     * The message JSON carries only the closed screen's name, under the key screen.
     */
    public Message getMessageFormatedToClose(String screenClosed) {

        JsonObjectBuilder jsonMessage = Json.createObjectBuilder();
        Message msg = new Message();
        jsonMessage.add("screen", screenClosed);

        msg.setJsonValues(jsonMessage.build());
        msg.setMessageType(MessageType.CLOSE_SCREEN_PDV);

        return msg;
    }

    /**
     * Ids 1 to 3 map to fully qualified PBM class names of the kind loaded reflectively; any other
     * id returns an empty string.
     */
    public String getClassNamePBM(int idPBM) {

        String pbm_class = "";
        switch (idPBM) {
            
            case 1:
                pbm_class = "br.com.quabeto.pbm.PBM_Farmacia_Popular";
                break;
                
            case 2:
                pbm_class = "br.com.quabeto.pbm.PBM_Funcional_Card";
                break;
                
            case 3:
                pbm_class = "br.com.quabeto.pbm.PBM_Portal_Drogaria_SevenPDV";
                break;
        }

        return pbm_class;
    }
    
    public String getNameCertificateFile() {
        // Joins the fixed certificate folder, such as /quabeto/app/certificate/ on Unix, with the
        // file name stored under final_pfx_downloaded.
        return getFullPath("certificate") + getConfigFile().getProperty("final_pfx_downloaded");
    }

    /**
     * Copies the file into root_path/tmp under its own name, overwriting any file already there,
     * and returns the copy's absolute path. A missing source raises IOException before any output
     * is opened.
     */
    public String copyFileToTmp(String originalFileWithAbsolutePath) throws IOException {

        File originalFile = new File(originalFileWithAbsolutePath);

        if (!originalFile.exists()) {
            throw new IOException("Arquivo de origem " + originalFileWithAbsolutePath + " inexistente");
        }

        // The tmp folder must already exist, otherwise opening the output stream throws
        // FileNotFoundException.
        File finalFile = new File(getConfigFile().getProperty("root_path") + System.getProperty("file.separator")
                + "tmp"
                + System.getProperty("file.separator") + originalFile.getName()
        );

        InputStream in = new FileInputStream(originalFile);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(finalFile));
        byte[] buffer = new byte[1024];
        int lengthRead;
        // read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
        // actually read into the 1024-byte buffer.
        while ((lengthRead = in.read(buffer)) > 0) {
            out.write(buffer, 0, lengthRead);
            out.flush();
        }
        in.close();
        out.close();

        return finalFile.getAbsoluteFile().getAbsolutePath();
    }
    
    /**
     * Logs the whole login JSON, then records the CPF, a fresh login time, and the JSON itself,
     * which getSessionLogged later returns.
     */
    public void setSessionSucessLogin(JsonObject resultLogin, String loginCPF1) {
        addMsgToLog("setSessionSucessLogin", "Login efetuado com sucesso - " + resultLogin.toString());
        this.loginCPF = loginCPF1;
        this.loginDate = new Date();
        this.jsonSessionInfo = resultLogin;
        
    }
    
    public JsonObject getSessionLogged() {
        return jsonSessionInfo;
    }

    /**
     * Writes to System.out, which is the log file after construction. Each line carries a readable
     * time and epoch milliseconds, taken from two separate Calendar calls.
     */
    public void addMsgToLog(String tag, String msg) {
        String dtHR = Calendar.getInstance().getTime().toString();
        System.out.println(dtHR + " Mil: " + Calendar.getInstance().getTimeInMillis() + " ORIGEM: " + tag + " LOG: " + msg);
    }

    /**
     * If opening the log file fails, the error goes to the original standard output and the
     * instance is still created.
     */
    private ConfigurationApp() {
        try {

            setContingenciaSEFAZ(false);
            setContingenciaQuabeTo(false);

            File file = new File("./log");
            if (!file.exists()) {
                file.mkdir();
            }
            
            // redirects standard output to the append-mode log file
            OutputStream os = new FileOutputStream(new File("./log/logQuabeTo_PDV.txt"), true);
            System.setOut(new PrintStream(os));
        } catch (Exception e) {
            System.out.println("Falha em " + this.getClass().getName() + " >> " + e.getMessage());
        }
    }

    /**
     * The pattern always gives three decimals with no grouping; 2.3456 becomes "2.346". In a
     * comma-decimal locale "2,346" is turned into "2.346".
     */
    public String formatQtde(Double _qtde) {
        String cFormat = "0.000";
        DecimalFormat fmt = new DecimalFormat(cFormat);
        return fmt.format(_qtde).replace(",", ".");
    }

    /**
     * Builds the instance on the first call, which also redirects output to the log file.
     */
    public static ConfigurationApp getInstance() {
        if (singleton_Configuration == null) {
            singleton_Configuration = new ConfigurationApp();
        }
        return singleton_Configuration;
    }

    /**
     * Loads into the same Properties object each time, so keys from earlier files remain unless
     * overwritten. Returns that object, or null when reading fails.
     */
    public Properties loadConfigurationFile(String filePath) {

        try {
            config_file.load(new FileInputStream(filePath));
            return config_file;
        } catch (IOException e) {
            addMsgToLog("loadConfigurationFile", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    public Properties getConfigFile() {
        return config_file;
    }

    /**
     * The window title follows the alert type, and showAndWait blocks until the user closes the
     * dialog.
     */
    public void showMsg(String titleMsg, String contentMsg, Alert.AlertType type) {
        Alert alert = new Alert(type);

        if (type == Alert.AlertType.ERROR) {
            alert.setTitle("Atenção - Erro");
        } else if (type == Alert.AlertType.INFORMATION) {
            alert.setTitle("informação");
        } else {
            alert.setTitle("Atenção");
        }

        alert.setHeaderText(titleMsg);
        alert.setContentText(contentMsg);

        alert.showAndWait();
    }

    /**
     * Returns true only when the user presses OK; any other button gives false.
     */
    public boolean question(String msgTop, String title, String msg) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(msgTop);
        alert.setHeaderText(title);
        alert.setContentText(msg);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
           return true;
        } else {
           return false;
        }
    }

    /**
     * Always an absolute path from the filesystem root ending in a separator; "certificate" on
     * Windows yields \quabeto\app\certificate\.
     */
    public String getFullPath(String appendPAth) {
        return System.getProperty("file.separator") + "quabeto"
                + System.getProperty("file.separator") + "app"
                + System.getProperty("file.separator") + appendPAth
                + System.getProperty("file.separator");
    }

    /*
    *   <json com informações da empresa>
    */
    public JsonObject getJsonCompany() {
        return jsonCompany;
    }

    public void setJsonCompanyLoaded(JsonObject _jsonCompany) {
        jsonCompany = _jsonCompany;
    }

    public JsonObject getJsonInfoPDV() {
        return jsonInfoPDV;
    }

    public void setJsonPDVLoaded(JsonObject _jsonPDV) {
        jsonInfoPDV = _jsonPDV;
    }

    public JsonObject getJsonInfoDailyCashier() {
        return jsonInfoDailyCashier;
    }

    public void setJsonDailyCashier(JsonObject jsonResult) {
        jsonInfoDailyCashier = jsonResult;
    }
}
