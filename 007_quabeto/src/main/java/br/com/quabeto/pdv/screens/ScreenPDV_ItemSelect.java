/*
 * Builds a small pop-up scene where the cashier types the 1-based position of an item on the sale
 * receipt. For the command named in the external JSON arguments, it queues a message asking the
 * main PDV screen to change that item's quantity, remove it, or apply an extra discount.
 * createComponents must run first, because it stores the owner screen and the arguments and
 * creates textIndexItem, all of which the click handler reads later. On a valid choice the handler
 * queues a close request for this window plus one action message in ControllerTasks, then calls
 * executeTasks on the owner so the queue is processed at once. Escape in the field takes the same
 * close-and-run path without any action message.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_Screens_PDV;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.text.DecimalFormat;
import java.text.ParsePosition;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Tela pop-up para selecionar um item da fita detalhe
 */
public class ScreenPDV_ItemSelect   implements I_Screens_PDV {

    /**
     * Base size of the pop-up. The width also sets the OK button's minimum width, and the height
     * is grown per grid row when the scene is built.
     */
    public static int WINDOW_WIDTH = 350;
    public static int WINDOW_HEIGHT = 250;
    /**
     * Stage handed in through setStageScreen; this class only stores it and returns it.
     */
    private Stage aOwnStage = null;
    private Scene myScene;
    private ScreenPDV aScreen_PDV;
    private JsonObject jsonArgs_External;
    /**
     * Tag stored as the OK button's user data. The handler compares it with Integer equals after
     * autoboxing, so only this button's clicks are acted on.
     */
    private static int BTN_SELECT_ITEM  = 1;

    private TextField textIndexItem;


    /**
     * Returns the finished scene, or null after showing and logging the error if anything throws.
     * The owner and arguments are saved before the try, so the click handler can read them later.
     */
    public Scene createComponents(  ScreenPDV  aScreen,
                                    JsonObject jsonArgs_External) {

        aScreen_PDV = aScreen;
        this.jsonArgs_External = jsonArgs_External;
        ConfigurationApp configApp = ConfigurationApp.getInstance();

        try {

            BorderPane mainContainer = new BorderPane();
            mainContainer.setId("root_Main_Screen");

            GridPane grid = new GridPane();
            grid.setAlignment(Pos.TOP_LEFT);
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(5, 5, 5, 5));
            grid.setAlignment(Pos.BASELINE_CENTER);

            // getString throws when info is missing or is not a string, which lands in the catch
            // block and makes the method return null.
            Label labelTitle = new Label(jsonArgs_External.getString("info"));
            labelTitle.setId("Label");

            Label labelProtocol = new Label("Informe a sequência do item na fita detalhe");
            labelProtocol.setId("Label");

            textIndexItem       = new TextField();
            textIndexItem.setPromptText("");
            textIndexItem.setId("textField_Number");
            // Pattern with integer digits only, used solely to check each edit in the filter
            // below.
            DecimalFormat decimalFormat = new DecimalFormat("0");

            //resctrição apenas para números
            textIndexItem.setTextFormatter(new TextFormatter<String>(aChange -> {
                // An empty result is always allowed so the field can be cleared; the click handler
                // rejects empty input on its own.
                if (aChange.getControlNewText().isEmpty()) {
                    return aChange;
                }

                ParsePosition parsePosition = new ParsePosition(0);
                Object object = decimalFormat.parse(aChange.getControlNewText(), parsePosition);

                // Rejects the edit when nothing parses or parsing stops before the end. For
                // example, 12a is refused because parsing halts at the letter. Returning null
                // discards the change, so the field keeps its previous text.
                if (object == null || parsePosition.getIndex() < aChange.getControlNewText().length()) {
                    return null;
                } else {
                    return aChange;
                }
            }));


            Button btnSelect   = new Button("OK");
            btnSelect.setMinWidth(WINDOW_WIDTH  - 30);
            btnSelect.setId("btn_primary");
            btnSelect.setUserData(BTN_SELECT_ITEM);
            btnSelect.setOnAction(eventHandlerClickOptions);

            grid.add(labelTitle, 0, 0);
            grid.add(labelProtocol, 0, 1);
            grid.add(textIndexItem, 0, 2);
            grid.add(btnSelect, 0, 3);

            // Height grows by 45 for each grid child: with the four children added above, this
            // gives 250 + 4 * 45 = 430.
            myScene = new Scene(mainContainer, WINDOW_WIDTH, WINDOW_HEIGHT + grid.getChildren().size() * 45);
            myScene.getStylesheets().clear();
            // Builds a file URL from the configured CSS path, turning Windows backslashes into
            // forward slashes so the stylesheet loader gets a well-formed URL.
            myScene.getStylesheets().add("file:///" + configApp.getCSSFile().getAbsolutePath().replace("\\", "/"));


            textIndexItem.setOnKeyReleased(aEvent -> {
                if (aEvent.getCode() == KeyCode.ESCAPE) {
                    // Escape closes through the task queue rather than hiding the window directly,
                    // then asks the owner to run the queued close right away.
                    ControllerTasks.getInstance().addTask( configApp.getMessageFormatedToClose(ScreenPDV_ItemSelect.class.getName()) );
                    aScreen_PDV.executeTasks("via select item");
                }

                if (aEvent.getCode() == KeyCode.ENTER) {
                    // Enter reuses the OK button's action, so keyboard and mouse go through the
                    // same checks.
                    btnSelect.fire();
                }

                // Every key released in the field is consumed, whatever its code, so it does not
                // bubble further up.
                aEvent.consume();
            });


            // A null fill leaves the scene unpainted, so only its nodes and their styles show.
            myScene.setFill(null);

            mainContainer.setTop(grid);

            return myScene;

        } catch (Exception e) {
            configApp.showMsg("Falha em createComponents", e.getMessage(), Alert.AlertType.ERROR);
            configApp.addMsgToLog("createComponents"    , e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Evento de clique do botão de seleção do item
     */
    EventHandler eventHandlerClickOptions = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {

            ConfigurationApp configApp = ConfigurationApp.getInstance();

            try {

                if( event.getSource() instanceof Button ) {

                    // A button whose tag is not BTN_SELECT_ITEM makes the handler return without
                    // doing anything.
                    if( !((Button)event.getSource()).getUserData().equals( BTN_SELECT_ITEM))
                        return;


                    // Each rejection shows a message, clears the field and puts focus back there,
                    // so the user retypes from scratch.
                    if( (new BeanUtilPDV()).isStringNullOrEmpty(textIndexItem.getText()) == true ) {
                        configApp.showMsg("Faltou informação", "Informe a sequencia do item", Alert.AlertType.INFORMATION);
                        textIndexItem.setText("");
                        textIndexItem.requestFocus();
                        return;
                    }

                    // Zero or a negative value is refused here. Text too long for an int makes
                    // parseInt throw, which reaches the catch below and shows an error dialog.
                    if(  Integer.parseInt(textIndexItem.getText()) <= 0){
                        configApp.showMsg("Faltou informação", "A sequência do item deve ser maior ou igual a 1", Alert.AlertType.INFORMATION);
                        textIndexItem.setText("");
                        textIndexItem.requestFocus();
                        return;
                    }


                    // The user counts from 1, while the data controller is queried with a 0-based
                    // position: typing 3 looks up index 2. A null result is treated as no such
                    // item.
                    BeanProduct productToSelect = ControllerDataPDV.getInstance().getProductBySequency(Integer.parseInt(textIndexItem.getText()) - 1);

                    if( productToSelect == null){
                        configApp.showMsg("Item inexistente", "Item inexistente na fita detalhe", Alert.AlertType.INFORMATION);
                        textIndexItem.setText("");
                        textIndexItem.requestFocus();
                        return;
                    }


                    //sinaliza para fechar essa tela atual
                    ControllerTasks.getInstance().addTask( configApp.getMessageFormatedToClose(ScreenPDV_ItemSelect.class.getName()) );

                    //via tarefa, efetua ação solicitada
                    if( jsonArgs_External.getString("cmd").equalsIgnoreCase("change_qtde") ){
                        //altera quantidades
                        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
                        // The message carries the product's own view sequence under the key
                        // sequency, not the number typed. The close request is already queued
                        // ahead of it.
                        objectBuilder.add("sequency", productToSelect.getSequenceView());

                        Message message = new Message();
                        message.setJsonValues(objectBuilder.build());
                        message.setMessageType(MessageType.SELECT_ITEM_CHANGE_QUANTITY);

                        ControllerTasks.getInstance().addTask(message);

                    }

                    // The three cmd checks are independent and ignore case. A cmd matching none
                    // still queues the close, with no action message.
                    if( jsonArgs_External.getString("cmd").equalsIgnoreCase("remove_item") ){
                        //remover item
                        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
                        objectBuilder.add("sequency", productToSelect.getSequenceView());

                        Message message = new Message();
                        message.setJsonValues(objectBuilder.build());
                        message.setMessageType(MessageType.REMOVE_PRODUCT);

                        ControllerTasks.getInstance().addTask(message);
                    }

                    if( jsonArgs_External.getString("cmd").equalsIgnoreCase("extra_discount") ){
                        //desconto extra no item
                        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
                        objectBuilder.add("sequency", productToSelect.getSequenceView());

                        Message message = new Message();
                        message.setJsonValues(objectBuilder.build());
                        message.setMessageType(MessageType.EXTRA_DISCOUNT);

                        ControllerTasks.getInstance().addTask(message);
                    }




                    //forçando para ler as tarefas pendentes
                    aScreen_PDV.executeTasks("via select item");

                }

            } catch (Exception e) {
                // Failures are printed, shown in a dialog and logged. When an exception occurs,
                // executeTasks is not reached in this call.
                e.printStackTrace();
                configApp.showMsg("Falha em eventHandlerClickOptions", e.getMessage(), Alert.AlertType.ERROR);
                configApp.addMsgToLog("eventHandlerClickOptions"    , e.getMessage());
            }
        }
    };



    @Override
    public Stage getStageScreen() {
        return aOwnStage;
    }

    @Override
    public void setStageScreen(Stage stage) {
        this.aOwnStage = stage;
    }

}
