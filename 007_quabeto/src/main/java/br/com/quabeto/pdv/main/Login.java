/*
 * Shows the login window and validates CPF and password either against the server or, in
 * contingency mode, against local session files. createAndShowComponents builds the form and
 * blocks in showAndWait. Its button handler calls validateLogin and closes the window when that
 * succeeds. validateLogin runs in two stages: it first creates the session, then loads the branch
 * data into ConfigurationApp. An online login also saves session.json and company.json, and those
 * are the files a later contingency login reads.
 */
package br.com.quabeto.pdv.main;

import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import javax.json.JsonObject;

public class Login{
    
    private static final String C_WELLCOME_MSG = "bem-vindo ao QUABETO";
    /**
     * Written by the button handler and returned by createAndShowComponents after the window
     * closes. It stays false if the window is closed without a successful login.
     */
    private boolean bIsOkLoggin = false;

    /**
     * Returns true only when both the session and the company data were obtained. Every failure
     * path shows an alert, or returns false without one when a server reply cannot be parsed or is
     * not "+". An exception is caught and reported as an alert.
     */
    public boolean validateLogin(String cpf,String senha,boolean isContingency) {
        ConfigurationApp conf = ConfigurationApp.getInstance();
        conf.addMsgToLog("validateLogin", "Vou efetuar login...");
        try {
            if (String.valueOf(cpf).equalsIgnoreCase("")) {
                conf.showMsg("Informe o CPF", "Ao efetuar login no servidor "+conf.getConfigFile().getProperty("url_app"),Alert.AlertType.ERROR);
                return false;
            }
            if (String.valueOf(senha).equalsIgnoreCase("")) {
                conf.showMsg("Informe a Senha", "Ao efetuar login no servidor "+conf.getConfigFile().getProperty("url_app"),Alert.AlertType.ERROR);
                return false;
            }
            // The local database check runs only after company.json exists, so the first login on
            // a machine skips it.
            if (new File(conf.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "live_configs" + System.getProperty("file.separator") + "company.json").exists() ){
                JsonObject jResult = CommLocalDB.getInstance().createAndValidateConnectionWarrantyDB();
                if (!jResult.getString("result").equalsIgnoreCase("+")) {
                    conf.showMsg("Banco de dados SAFE BOX", jResult.getString("msg"),Alert.AlertType.ERROR);
                    return false;
                }
            }
            JsonObject jResult = null;
            BeanUtilPDV beanUtilPDV = new BeanUtilPDV();
            CommServerApplication server_app = CommServerApplication.getInstance();
            CommLocalDB commLocalDB= CommLocalDB.getInstance();
            String strResultLines = "";
            // Online mode posts the credentials to CreateSession, and a null reply or an
            // unparseable one ends the login.
            if (!isContingency) {
                strResultLines = server_app.sendDataToServer(
                    conf.getConfigFile().getProperty("url_app"),
                    "/001_Session/CreateSession",
                    server_app.formatParametersLogin(conf, cpf, senha),
                    null
                );
                if (strResultLines == null) {
                    conf.showMsg("A requisição de login retornou nulo", "Ao efetuar login no servidor "+conf.getConfigFile().getProperty("url_app"),Alert.AlertType.ERROR);
                    return false;
                }                     
                jResult = server_app.parserResultServerToJson(strResultLines);
                if (jResult == null) {
                    return false;
                }
            }else{
                // Contingency mode reads session.json saved by an earlier online login and checks
                // the typed CPF and password against it.
                commLocalDB = CommLocalDB.getInstance();
                jResult = commLocalDB.executeLoadJson(
                    new File(conf.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "live_configs" + System.getProperty("file.separator") + "session.json") 
                );
                if (!jResult.getString("result").equalsIgnoreCase("+")) {
                    conf.showMsg("Falha ao acessar session", jResult.getString("msg"), Alert.AlertType.ERROR);
                    return false;
                }
                
                JsonObject jValidate = commLocalDB.validateContingencySession(cpf, senha, jResult);
                if (!jValidate.getString("result").equalsIgnoreCase("+")) {
                    conf.showMsg("Falha ao validar informações", jValidate.getString("msg"), Alert.AlertType.ERROR);
                    return false;
                }
                
            } 
            conf.addMsgToLog("validateLogin", "Validando dados retornado da aplicação");
            // On success the contingency flag and session are stored in ConfigurationApp before
            // any company data is requested.
            if (jResult.getString("result").equalsIgnoreCase("+")) {
                //JSon com sucesso carregado
                conf.setContingenciaQuabeTo(isContingency);
                conf.setSessionSucessLogin(jResult,cpf);
                // Only an online session is written back to disk, so a contingency login never
                // overwrites session.json.
                if (!isContingency) {
                    beanUtilPDV.saveStrToFile(
                        jResult.toString(),
                        conf.getFullPath("live_configs") + "session.json"
                    );                
                }
            }else{
                //JSon sem sucesso -> sair do método
                return false;
            }
            strResultLines = null;
            jResult = null;
            
            //Enviar dados para o servidor
            if (!isContingency) {
                // The second stage requests the PDV data with command CFG_011_INFO_PDV, keeps a
                // copy in company.json for contingency use, and loads it into ConfigurationApp.
                conf.addMsgToLog("validateLogin", "Enviando dados login ao servidor...");
                strResultLines = server_app.sendDataToServer(
                        conf.getConfigFile().getProperty("url_app"),
                        "/001_Session/MainEntranceNoTransaction",
                        "cmd=CFG_011_INFO_PDV",
                        server_app.formatParametersLoadDadosPDV(conf)
                );
                if (strResultLines == null) {
                    conf.showMsg("A requisição de login retornou nulo", "Ao efetuar login no servidor "+conf.getConfigFile().getProperty("url_app"),Alert.AlertType.ERROR);
                    return false;
                }
                
                conf.addMsgToLog("validateLogin", "Analisando retorno dados...");
                jResult = server_app.parserResultServerToJson(strResultLines);
                if (jResult == null) {
                    return false;
                }
                
                beanUtilPDV.saveStrToFile(
                    jResult.toString(),
                    conf.getFullPath("live_configs") + "company.json"
                );
                conf.setJsonCompanyLoaded(jResult);
            }else{
                // Contingency mode uses the company.json left by the last online login, and a load
                // result other than "+" stops the login.
                jResult = commLocalDB.executeLoadJson(
                    new File(conf.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "live_configs" + System.getProperty("file.separator") + "company.json") 
                );
                if (!jResult.getString("result").equalsIgnoreCase("+")) {
                    conf.showMsg("Falha ao carregar informações da filial", jResult.getString("msg"), Alert.AlertType.ERROR);
                    return false;
                }
                conf.setJsonCompanyLoaded(jResult);
            }
            
            conf.addMsgToLog("validateLogin", "FIM");            
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            conf.showMsg("Falha em validateLogin", e.getMessage(),Alert.AlertType.ERROR);
        }
        return false;
    }
    
    /**
     * Builds and shows the login form, blocks in showAndWait until the stage closes, then returns
     * bIsOkLoggin.
     */
    public boolean createAndShowComponents(MainApp aplicacao){
            ConfigurationApp conf = ConfigurationApp.getInstance();
        try {
            Stage stage = new Stage();
            stage.getIcons().add(conf.getIconImage("","favicon.png"));
            stage.setResizable(false);
            stage.setMaximized(false);

            stage.setTitle("Login QuabeTo [ 1.0.51 ]");

            GridPane gridPane = new GridPane();

            gridPane.setAlignment(Pos.CENTER);
            gridPane.setHgap(10);
            gridPane.setVgap(10);
            gridPane.setPadding(new Insets(25, 25, 25, 25));
            gridPane.setId("root_Main_Screen");

            Text scenetitle = new Text(C_WELLCOME_MSG);
            scenetitle.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
            gridPane.add(scenetitle, 0, 0, 2, 1);

            Label userName = new Label("C.P.F:");
            userName.setId("labelDefault");
            gridPane.add(userName, 0, 1);

            final TextField userTextField = new TextField();
            // If autologin.txt exists under root_path, its content pre-fills the CPF and focus
            // moves to the password field further down.
            File fileAutoLogin = new File(  conf.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "autologin.txt");
            if (fileAutoLogin.exists()) {
                userTextField.setText(new BeanUtilPDV().readStrContentFile(fileAutoLogin.getAbsolutePath()).toString());
            }
            gridPane.add(userTextField, 1, 1);

            Label pw = new Label("Senha:");
            pw.setId("labelDefault");
            gridPane.add(pw, 0, 2);

            final PasswordField pwBox = new PasswordField();
            gridPane.add(pwBox, 1, 2);
            
            // Enter in the CPF field only moves focus to the password, so it does not submit.
            userTextField.setOnKeyReleased((event) -> {
                if (event.getCode() == KeyCode.ENTER) {
                    pwBox.requestFocus();
                    event.consume();
                }
            });
            
            final CheckBox cb_contingency = new CheckBox("Entrar em modo contingênica QUABETO");
            gridPane.add(cb_contingency, 1, 3);

            final Button btnLogin = new Button("Efetuar login (F4)");
            btnLogin.setId("btn_primary");
            btnLogin.setMinSize(120, 40);
            HBox hbBtn = new HBox(5);
            hbBtn.setAlignment(Pos.BOTTOM_RIGHT);
            hbBtn.getChildren().add(btnLogin);
            gridPane.add(hbBtn, 1, 4);

            // Runs validateLogin on the JavaFX event thread. The controls are locked while it runs
            // and are unlocked by the finally block even if validateLogin throws.
            btnLogin.setOnAction(new EventHandler<ActionEvent>() {
                 @Override
                 public void handle(ActionEvent t) {
                     try {
                        try {
                            btnLogin.setDisable(true);
                            cb_contingency.setDisable(true);
                            userTextField.setEditable(false);
                            pwBox.setVisible(false);
                            
                            bIsOkLoggin = validateLogin(userTextField.getText(),
                                                        pwBox.getText(),
                                                        cb_contingency.isSelected());
                            
                        } finally {
                            btnLogin.setDisable(false);
                            cb_contingency.setDisable(false);
                            userTextField.setEditable(true);
                            pwBox.setVisible(true);
                        }
                        // Closing the stage ends showAndWait, which lets createAndShowComponents
                        // return true.
                        if (bIsOkLoggin) {
                            stage.close();
                        }
                        
                     } catch (Exception e) {
                         e.printStackTrace();
                         conf.showMsg("Falha ao iniciar processo login",e.getMessage(),Alert.AlertType.ERROR);
                     }
                 }
            });
            
            // Enter in the password field submits through btnLogin.fire, the same path as
            // clicking.
            pwBox.setOnKeyReleased((event) -> {
                if (event.getCode() == KeyCode.ENTER) {
                    btnLogin.fire();
                    event.consume();
                }
            });

            Scene scene = new Scene(gridPane, 380, 350);
            // An event filter on the scene catches F4 before any focused control, so F4 submits
            // from anywhere in the window.
            scene.addEventFilter(KeyEvent.KEY_RELEASED, (event) -> {
                 if (event.getCode() == KeyCode.F4) {
                    btnLogin.fire();
                    event.consume();
                 }
            });
            if (fileAutoLogin.exists()) {
                pwBox.requestFocus();
            }
            // The CSS file path becomes a file URL, with backslashes turned into forward slashes.
            scene.getStylesheets().add("file:///" + conf.getCSSFile().getAbsolutePath().replace("\\", "/"));
            // A null fill leaves the scene background transparent, so only the stylesheet colours
            // show.
            scene.setFill(null);
            stage.setScene(scene);
            stage.showAndWait();
        }catch (Exception e){
            e.printStackTrace();      
            conf.showMsg("Falha em createAndShowComponents - login", e.getMessage(),Alert.AlertType.ERROR);
        }      
        return bIsOkLoggin;
    }
}
