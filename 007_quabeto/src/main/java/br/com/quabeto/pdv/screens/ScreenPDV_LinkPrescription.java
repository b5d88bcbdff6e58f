/*
 * Builds a pop-up scene where the cashier enters an 8-digit prescription protocol and checks it
 * against the company's storage server. On success it stores the protocol in ControllerDataPDV for
 * the current sale, then queues this window's close and runs the owner screen's tasks. Two links
 * point at the protocol-creation web page: one opens it in an embedded browser window, the other
 * copies its URL to the system clipboard. createComponentsLinkPrescription must run before any
 * click, since it creates textProtocol and saves the owner screen. The button, the links and the
 * keys all lead to the shared handler or to validateProcotol, and their failures are shown in a
 * dialog and logged rather than thrown.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_Screens_PDV;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import javax.json.JsonObject;

/**
 * Tela para vincular um protocolo de receita à venda atual
 */
public class ScreenPDV_LinkPrescription  implements I_Screens_PDV {

    public static int WINDOW_WIDTH = 400;
    public static int WINDOW_HEIGHT = 320;
    /**
     * Stage supplied through setStageScreen; showPageToLink passes it to the browser screen as its
     * window.
     */
    private Stage aOwnStage = null;//referencia desse ownstage
    private Scene myScene;
    private ScreenPDV screen_PDV_owner;
    /**
     * User-data tags the shared click handler compares to tell the validate button and the two
     * links apart.
     */
    private static int BTN_FINISH = 1;
    private static int BTN_OPEN_PAGE_PDV = 2;
    private static int BTN_COPY_LINK = 3;
    private TextField textProtocol;

    private JsonObject jsonArgs_External;


    /**
     * Returns the built scene, or null after reporting an error. The owner screen is saved before
     * the try, so validateProcotol can later ask it to run queued tasks.
     */
    public Scene createComponentsLinkPrescription(  ScreenPDV aScreen_PDV, JsonObject jsonArgs_External) {

        this.jsonArgs_External = jsonArgs_External;
        ConfigurationApp configApp = ConfigurationApp.getInstance();

        this.screen_PDV_owner = aScreen_PDV;

        try {

            BorderPane mainContainer = new BorderPane();
            mainContainer.setId("root_Main_Screen");

            GridPane grid = new GridPane();
            grid.setAlignment(Pos.TOP_LEFT);
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(5, 5, 5, 5));
            grid.setAlignment(Pos.BASELINE_CENTER);


            Label labelProtocol = new Label("Informe o protocolo (são 8 números)");
            labelProtocol.setId("Label");


            textProtocol        = new TextField();
            textProtocol.setPromptText("");
            textProtocol.setId("textField_Number");

            // A protocol already linked to the sale is shown again, so reopening the window lets
            // the user check it or replace it.
            if(ControllerDataPDV.getInstance().getProtocol_Prescription().length() > 0 )
                textProtocol.setText(ControllerDataPDV.getInstance().getProtocol_Prescription());

            Button btnFinish   = new Button("Validar e anexar protocolo a esta venda (F4)");
            btnFinish.setMinWidth(WINDOW_WIDTH  - 30);
            btnFinish.setId("btn_primary");
            btnFinish.setUserData(BTN_FINISH);
            btnFinish.setOnAction(eventHandlerClickOptions);


            Hyperlink btnOpenPagePrescription = new Hyperlink();
            btnOpenPagePrescription.setText("Criar um novo protocolo, enviando imagen da receita");
            btnOpenPagePrescription.setUserData(BTN_OPEN_PAGE_PDV);
            btnOpenPagePrescription.setId("Link");
            btnOpenPagePrescription.setOnAction(eventHandlerClickOptions);

            Hyperlink btnCopyLinkToShare = new Hyperlink();
            btnCopyLinkToShare.setId("Link");
            btnCopyLinkToShare.setUserData(BTN_COPY_LINK);
            btnCopyLinkToShare.setText("Copiar link responsável pela criação do protocolo para compartilhar");
            btnCopyLinkToShare.setOnAction(eventHandlerClickOptions);

            grid.add(labelProtocol, 0, 0);
            grid.add(textProtocol, 0, 1);
            grid.add(btnFinish, 0, 2);
            grid.add(btnOpenPagePrescription, 0, 3);
            grid.add(btnCopyLinkToShare, 0, 4);

            myScene = new Scene(mainContainer, WINDOW_WIDTH, WINDOW_HEIGHT );
            myScene.getStylesheets().clear();
            // Builds a file URL from the configured CSS path with backslashes turned into forward
            // slashes.
            myScene.getStylesheets().add("file:///" + configApp.getCSSFile().getAbsolutePath().replace("\\", "/"));


            // Field-level keys: Enter fires the validate button, and Escape hides the window
            // directly without going through the task queue.
            textProtocol.setOnKeyReleased(aEvent -> {
                if (aEvent.getCode() == KeyCode.ESCAPE) {
                    myScene.getWindow().hide();
                }

                if (aEvent.getCode() == KeyCode.ENTER) {
                    btnFinish.fire();
                    aEvent.consume();
                }
            });


            // A scene filter runs in the capture phase before the focused control gets the event,
            // so F4 validates and Escape hides from anywhere in the scene. Both keys are consumed
            // here; Enter is not, and passes on to the field.
            myScene.addEventFilter(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
                public void handle(KeyEvent key) {

                    if( key.getCode() == KeyCode.F4) {
                        btnFinish.fire();
                        key.consume();
                    }

                    if( key.getCode() == KeyCode.ESCAPE) {
                        myScene.getWindow().hide();
                        key.consume();
                    }
                }
            });

            // A null fill leaves the scene unpainted, so only its nodes and their styles show.
            myScene.setFill(null);

            mainContainer.setTop(grid);

            return myScene;

        } catch (Exception e) {
            e.printStackTrace();
            configApp.showMsg("Falha em createComponentsLinkPrescription", e.getMessage(), Alert.AlertType.ERROR);
            configApp.addMsgToLog("createComponentsLinkPrescription"    , e.getMessage());
            return null;
        }
    }

    /**
     * Evento de clique do botão ou dos links disponibilizados
     */
    EventHandler eventHandlerClickOptions = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {

            ConfigurationApp configApp = ConfigurationApp.getInstance();

            try {

                // Dispatch goes first by the source's type and then by its tag. Validation reads
                // the field's text at click time, so edits made after opening are used.
                if( event.getSource() instanceof Button ) {

                    if( ((Button)event.getSource()).getUserData().equals( BTN_FINISH))
                        validateProcotol(textProtocol.getText());
                }

                if( event.getSource() instanceof Hyperlink ){

                    // Each link compares its own tag, so a link with any other tag does nothing.
                    if( ((Hyperlink)event.getSource()).getUserData().equals(BTN_OPEN_PAGE_PDV))
                        showPageToLink();

                    if( ((Hyperlink)event.getSource()).getUserData().equals(BTN_COPY_LINK)){

                        // Puts the creation URL on the system clipboard as plain text, then shows
                        // the same URL in a confirmation dialog.
                        final Clipboard clipboard = Clipboard.getSystemClipboard();
                        final ClipboardContent contentClip = new ClipboardContent();
                        contentClip.putString(getURL());
                        clipboard.setContent(contentClip);

                        configApp.showMsg("Copiado ok",
                                            "Link de acesso " + getURL() + " copiado para área de transferência. Para colocar, pression CTRL+V no browser",
                                            Alert.AlertType.INFORMATION);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                configApp.showMsg("Falha em eventHandlerClickOptions", e.getMessage(), Alert.AlertType.ERROR);
                configApp.addMsgToLog("eventHandlerClickOptions"    , e.getMessage());
            }
        }
    };


    /**
     * Checks the entered text locally, then asks the server to confirm the protocol. Only when the
     * server accepts it is the protocol linked to the sale and this window closed.
     */
    private void validateProcotol( String protocol){

        ConfigurationApp configApp = ConfigurationApp.getInstance();

        try {

            BeanUtilPDV        util                    = new BeanUtilPDV();
            // The length check and the server call use this getOnlyNumbers result, while the empty
            // check below looks at the raw text.
            String             sProtocol_onlyNumbers   = util.getOnlyNumbers(protocol);

            if( util.isStringNullOrEmpty(protocol) ){
                configApp.showMsg("Protocolo inválido"  , "O protocolo enviado está inválido", Alert.AlertType.ERROR);
                textProtocol.setText("");
                return;
            }

            // A value whose digit-only form does not have exactly 8 characters, for example 7, is
            // rejected before any network call, and the field is cleared.
            if( sProtocol_onlyNumbers.length() != 8){
                configApp.showMsg("Protocolo inválido"  , "O número do protocolo deve ser composto por 8(oito) números", Alert.AlertType.ERROR);
                textProtocol.setText("");
                return;
            }

            CommServerApplication comm = CommServerApplication.getInstance();
            ControllerDataPDV data = ControllerDataPDV.getInstance();

            // The server base and the company cnpj come from the company JSON in configuration.
            // getString throws if either is missing, which ends in the catch block.
            String url = configApp.getJsonCompany().getString("site_storage");

            String script  = "scripts/protocol/validate_protocol.php";
            // Form-style query, cnpj=<company cnpj>&protocol=<the 8 digits>, sent to the
            // validation script under the storage base.
            String params = "cnpj=" +  configApp.getJsonCompany().getString("cnpj") +
                            "&protocol=" + sProtocol_onlyNumbers;

            String retorno = comm.sendDataToServer(url, script, params, null);

            // The reply is read as text. A leading plus sign means accepted; anything else is
            // shown to the user unchanged, and the window stays open for another try.
            if( retorno.startsWith("+")){

                data.setProtocol_Prescription(sProtocol_onlyNumbers);

                configApp.showMsg("Vinculado EFETUADO ok",
                        "O protocolo de documento " + sProtocol_onlyNumbers + " vinculado com sucesso a essa venda", Alert.AlertType.INFORMATION);

                // The close goes through the task queue, and executeTasks makes the owner process
                // it now.
                ControllerTasks.getInstance().addTask( configApp.getMessageFormatedToClose(ScreenPDV_LinkPrescription.class.getName()) );

                screen_PDV_owner.executeTasks("protocol prescription");
            }
            else {
                configApp.showMsg("Resultado da consulta ao servidor", retorno, Alert.AlertType.INFORMATION);
            }


        } catch (Exception e) {
            e.printStackTrace();
            configApp.showMsg("Falha ao exibir screen validateProcotol", e.getMessage(), Alert.AlertType.ERROR);
            configApp.addMsgToLog("validateProcotol", e.getMessage());

        }

    }

    /**
     * Creation page URL: site_storage followed directly by the script path, with the company cnpj
     * as a query parameter. No separator is added, so site_storage is expected to end with a
     * slash.
     */
    private String getURL(){

        return  ConfigurationApp.getInstance().getJsonCompany().getString("site_storage") +
                "scripts/protocol/index.php" + "?cnpj=" + ConfigurationApp.getInstance().getJsonCompany().getString("cnpj");

    }

    /**
     * Opens the creation page in a ScreenBrowser window, giving it this screen's stage as its
     * window. Failures are shown and logged, not thrown.
     */
    public void showPageToLink(){
        ConfigurationApp configApp = ConfigurationApp.getInstance();

        try {

            //carrega em uma nova tela um browser embutido com o link
            ScreenBrowser screen_Browser = new ScreenBrowser();
            screen_Browser.setMyWindow(aOwnStage);
            screen_Browser.showPageFromURL(getURL(), "Vincular uma imagem/pdf/zip da receita nessa venda", 600, 570 );

        } catch (Exception e) {
            e.printStackTrace();
            configApp.showMsg("Falha ao exibir screen showPageToLink", e.getMessage(), Alert.AlertType.ERROR);
            configApp.addMsgToLog("showPageToLink", e.getMessage());
        }
    }


    @Override
    public Stage getStageScreen() {
        return aOwnStage;
    }

    @Override
    public void setStageScreen(Stage stage) {
        this.aOwnStage = stage;
    }
}
