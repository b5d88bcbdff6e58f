/*
 * Builds and runs a JavaFX dialog where the point-of-sale operator asks for an extra discount on
 * one sold item. createComponentsExtraDiscount stores the product bean and the owning ScreenPDV,
 * lays out the form, and fills the collaborator combo from the config JSON. recalculeDiscount
 * keeps the net unit value field, the percentage field and the total label in step. The request
 * button, or F4, runs eventHandlerClickOptions, which checks the inputs and builds a JSON payload.
 * interpreteButtonClick then queues a REQUEST_EXTRA_DISCOUNT message and a close message on
 * ControllerTasks and asks the owner to run them. Choosing the password entry in the combo opens a
 * user/password screen, and its result is kept for the next request.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_Screens_PDV;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV_ItemExtraDiscount implements I_Screens_PDV{

    //Window Properties
    public static int WINDOW_WIDTH = 600;
    public static int WINDOW_HEIGHT = 500;
    //Controls of Button click
    private static int BTN_REQUEST = 1;
    //Components of class
    private Scene myScene;
    private Stage aOwnStage = null;
    /**
     * Set by createComponentsExtraDiscount; executeTasks is called on it after tasks are queued,
     * so the dialog can't send or close before that method has run.
     */
    private ScreenPDV screen_PDV_owner = null;
    /**
     * The item being discounted; recalculeDiscount and the click handler read its unit value,
     * quantity and sequence, so it must be set first.
     */
    private BeanProduct beanProduct;
    //Pane results
    private  Label label_Total = new Label();
    private  CurrencyField_Own textPercDescto = new CurrencyField_Own(Locale.getDefault());
    private  CurrencyField_Own textUnityValue = new CurrencyField_Own(Locale.getDefault());
    /**
     * Created inside createComponentsExtraDiscount rather than here, so it is null until the scene
     * is built.
     */
    private  ComboBox<BeanCollaboratorExtraDiscount> comboBoxCollaborator = null;
    private  TextField textReason = new TextField();
    private  DatePicker textDateCompetitorPromotion = new DatePicker();
    private  CurrencyField_Own textUnityCompetitorValue = new CurrencyField_Own(Locale.getDefault());
    /**
     * Result of the manual user/password screen; stays null until the password entry is chosen,
     * and the click handler reads its "cpf" and "pass" keys.
     */
    private JsonObject jsonResCPFandPassManually = null;
    
    /**
     * Handles the request button: it checks the collaborator and then the reason, and stops at the
     * first missing one with a warning and focus on that field. Only then does it build the
     * payload and hand it on with code 1.
     */
    EventHandler eventHandlerClickOptions = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent t) {
            ConfigurationApp configurationApp = ConfigurationApp.getInstance();
            try {
                if (t.getSource() instanceof Button){
                    JsonObjectBuilder addBuilder = Json.createObjectBuilder();
                    BeanUtilPDV bUtil = new BeanUtilPDV();
                    // The user data is an autoboxed Integer, so equals compares it by value with
                    // BTN_REQUEST.
                    if(((Button) t.getSource()).getUserData().equals(BTN_REQUEST)){
                        BeanCollaboratorExtraDiscount objCollaborator = comboBoxCollaborator.getValue();
                        if (objCollaborator == null){
                            configurationApp.showMsg("Faltando informação", "Informe o colaborador responsável em efetuar a liberação do desconto informado",
                                                        Alert.AlertType.WARNING);

                            comboBoxCollaborator.requestFocus();
                            return;
                        }
                        
                        if (bUtil.isStringNullOrEmpty(textReason.getText())){
                            configurationApp.showMsg("Faltando informação", "Informe a razão ou motivo principal para tal solicitação",
                                                        Alert.AlertType.WARNING);
                            textReason.requestFocus();
                            return;
                        }
                        
                        // The competitor date is optional; an empty string is written when none is
                        // picked, so "dt_competitor" is always in the payload.
                        if (textDateCompetitorPromotion.getValue() != null){
                            DateTimeFormatter sdfText = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.getDefault());
                            addBuilder.add("dt_competitor", ((LocalDate) textDateCompetitorPromotion.getValue()).format(sdfText));
                        } else{
                            addBuilder.add("dt_competitor","");
                        }
                        
                        // The competitor value goes out as two-decimal text, while "perc_discount"
                        // below goes out as raw Double.toString text.
                        addBuilder.add("value_competitor", bUtil.formatDoubleToString2Decimal(textUnityCompetitorValue.getAmount()));
                       
                        addBuilder.add("sequency", beanProduct.getSequenceView());
                        addBuilder.add("reason", textReason.getText());
                        addBuilder.add("perc_discount", Double.toString(textPercDescto.getAmount()));
                        addBuilder.add("id_cfg104", objCollaborator.getId_cfg104());
                        
                        //Check if exists information manual password 
                        boolean isExistsCPFandPassManually = false;
                        // Manual credentials count only when the chosen entry is the password
                        // entry (id ≤ 0) and the stored result has a non-empty "cpf"; containsKey
                        // runs before getString, which would throw on a missing key.
                        if (jsonResCPFandPassManually != null && jsonResCPFandPassManually.containsKey("cpf") && objCollaborator.getId_cfg104() <= 0 && !bUtil.isStringNullOrEmpty(jsonResCPFandPassManually.getString("cpf"))){
                           isExistsCPFandPassManually = true;
                        }
        
                        if(isExistsCPFandPassManually){
                            addBuilder.add("cpf_manual", jsonResCPFandPassManually.getString("cpf"));
                            addBuilder.add("pass_manual", jsonResCPFandPassManually.getString("pass"));
                        }else if (objCollaborator.getId_cfg104() <= 0){
                            configurationApp.showMsg("Faltando informação", "Informe o colaborador que a solicitação será direcionada",
                                                        Alert.AlertType.WARNING);
                            comboBoxCollaborator.requestFocus();
                            return;                 
                        }
                        
                        // Only reached when every check passed; the payload is built once here and
                        // becomes the message's values.
                        interpreteButtonClick(BTN_REQUEST, addBuilder.build());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                configurationApp.showMsg("Falha em eventHandlerClickOptions", e.getMessage(), Alert.AlertType.ERROR);
                configurationApp.addMsgToLog("eventHandlerClickOptions", e.getMessage());
            }
        }
    };    
    
    
    /**
     * Must run before any handler fires, because it sets beanProduct, the owner and the combo. It
     * returns the finished scene, or null after showing and logging an error. Focus is given to
     * the percentage field with its text selected.
     */
    public Scene createComponentsExtraDiscount(Stage aStage, ScreenPDV owner, BeanProduct parmBeanProduct, JsonObject jsonConfig){
        //Save the refered bean product and screen owner properties
        this.beanProduct = parmBeanProduct;
        this.screen_PDV_owner = owner;
                
        ConfigurationApp configurationApp = ConfigurationApp.getInstance();
        try {
            BorderPane mainPane = new BorderPane();
            mainPane.setId("root_Main_Screen");
            
            BeanUtilPDV bUtil = new BeanUtilPDV();
            GridPane gridFull = new GridPane();
            gridFull.setAlignment(Pos.TOP_LEFT);
            gridFull.setHgap(10);
            gridFull.setVgap(10);
            gridFull.setPadding(new Insets(5, 5, 5, 5));
            // This second call replaces the TOP_LEFT alignment set above, so the grid ends up
            // centred on the baseline.
            gridFull.setAlignment(Pos.BASELINE_CENTER);
            
            TextField txtDescription = new TextField(parmBeanProduct.getDescription() + " " + parmBeanProduct.getApresentation());
            txtDescription.setId("textField_Default");
            txtDescription.setEditable(false);
             
            GridPane gridPaneNumbers = new GridPane();
            gridPaneNumbers.setAlignment(Pos.TOP_LEFT);
            gridPaneNumbers.setHgap(5);
            gridPaneNumbers.setVgap(5);
            // Three equal 33% columns hold quantity, net unit value and percentage side by side.
            ColumnConstraints colConst1 = new ColumnConstraints();
            colConst1.setPercentWidth(33);
            ColumnConstraints colConst2 = new ColumnConstraints();
            colConst2.setPercentWidth(33);
            ColumnConstraints colConst3 = new ColumnConstraints();
            colConst3.setPercentWidth(33);            
            gridPaneNumbers.getColumnConstraints().addAll(colConst1, colConst2, colConst3);
            
            TextField textQtde = new TextField(Integer.toString(parmBeanProduct.getQtdeSale()));
            textQtde.setId("textField_Default_Right");
            textQtde.setEditable(false);
            
            // Starts at the full sale unit price; the recalculeDiscount call further down replaces
            // it with the discounted value.
            textUnityValue.setText(bUtil.formatDoubleToString2Decimal(parmBeanProduct.getValueForSaleUnit()));
            textUnityValue.setId("textField_Default_Right");
            // When the unit value field loses focus, a positive typed value is turned back into a
            // percentage. Empty or non-positive text is ignored, and text Double.parseDouble can't
            // read reaches the catch, which zeroes the percentage without recomputing the value.
            textUnityValue.focusedProperty().addListener(new ChangeListener<Boolean>(){
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean newValue) {
                    //When the focus is out
                    if (newValue == false){
                        try{
                            
                            if (textUnityValue.getText().length() > 0){
                                double valueInput = Double.parseDouble(textUnityValue.getText());
                                if (valueInput > 0){
                                    recalculeDiscount(valueInput, false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            textPercDescto.setAmount(0.00);
                        }
                    }
                }
            });
            
            
            textPercDescto.setId("textField_Default_Right");
            // Any typed amount above 99 resets the field to 0, so the percentage stays in the 0 to
            // 99 range.
            textPercDescto.setOnKeyTyped(key -> {
                //Here can not be greater than 99%
                if (textPercDescto.getAmount() > 99){
                    textPercDescto.setAmount(0.00);
                }
            });
            

            // When the percentage field loses focus, only amounts above zero cause a
            // recalculation. An amount above 99 is recalculated as 0, which gives the undiscounted
            // price.
            textPercDescto.focusedProperty().addListener(new ChangeListener<Boolean>(){
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean newValue) {
                    //When the focus is out
                    if (newValue == false){
                        try{
                            if (textPercDescto.getAmount() > 0){
                                double valueInput = textPercDescto.getAmount();
                                if (valueInput > 99){
                                    valueInput = 0.00;
                                }
                                recalculeDiscount(valueInput, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On failure the field shows "0", but the unit value and total keep
                            // their last computed values.
                            textPercDescto.setText("0");
                        }
                    }
                }
             });            
            
            textPercDescto.setOnKeyReleased(key -> {
                if (key.getCode() == KeyCode.ESCAPE){
                    myScene.getWindow().hide();
                }
            });

            //Calculate and set discount percentual
            double percDiscount = 0.00;
            //If the percentual discount from normal operator has value
            if (parmBeanProduct.getPercentDiscountUser() >= 0){
                percDiscount = parmBeanProduct.getPercentDiscountUser();
            }else{
                //Use the automatic informed
                percDiscount = parmBeanProduct.getPercentDiscountApp();
            }

            //Set percementual discount 
            textPercDescto.setText(bUtil.formatDoubleToString2Decimal(percDiscount));

            label_Total.setId("label_Right");
            //Recalcule the discount and value final for unit
            recalculeDiscount(percDiscount, true);
            
            comboBoxCollaborator = new ComboBox<>();
            comboBoxCollaborator.setMaxWidth(WINDOW_WIDTH * 0.70);
            comboBoxCollaborator.setId("comboDefault");
            //Create a items listener by User
            int index = 0;
            // Reads cfg104_1, cfg104_2 and so on until getJsonObject returns null for a missing
            // key, so a gap in the numbering ends the list. Each entry must carry an int
            // "id_cfg104" and the strings "nome_colab" and "cpf", or getInt/getString throws and
            // the whole build fails.
            while(true){
                ++index;
                JsonObject jsonUser = jsonConfig.getJsonObject("cfg104_" + index);
                if (jsonUser == null){
                    break;
                }
                BeanCollaboratorExtraDiscount beanCollab = new BeanCollaboratorExtraDiscount();
                beanCollab.setId_cfg104(jsonUser.getInt("id_cfg104"));
                beanCollab.setName_Collaborator(jsonUser.getString("nome_colab"));
                beanCollab.setCpf_cnpj(jsonUser.getString("cpf"));
                comboBoxCollaborator.getItems().add(beanCollab);
            };
            //Create a items alterntive to action
            BeanCollaboratorExtraDiscount beanCollAlt = new BeanCollaboratorExtraDiscount();
            beanCollAlt.setId_cfg104(-1);
            beanCollAlt.setName_Collaborator("Liberar agora mediante senha... validando na sequência junto ao servidor");
            beanCollAlt.setCpf_cnpj("0");
            comboBoxCollaborator.getItems().add(beanCollAlt);
            
            //<++++++++++++++++++++++++++++++++++++++++++ Output components
            //Create the button request 
            Button btnRequest = new Button("Processar informações (F4)");
            btnRequest.setMinWidth(WINDOW_WIDTH - 10);
            btnRequest.setId("btn_primary");
            // Identifies this button to eventHandlerClickOptions.
            btnRequest.setUserData(BTN_REQUEST);
            btnRequest.setOnAction(eventHandlerClickOptions);
            //Controls the rows managing
            int currentRow = 0;
            //Product description
            gridFull.add(new Label("Descrição do item"), 0, currentRow++);
            gridFull.add(txtDescription, 0, currentRow++);
            // A protocol id above zero means an earlier request exists. Its status is shown as a
            // bold line: 1 is approved in green, 2 rejected in red, and any other value awaiting
            // in blue.
            if (parmBeanProduct.getId_cfg132_DiscountExtraRequest() > 0){
                String message = "Desconto de " + bUtil.formatDoubleToString2Decimal(parmBeanProduct.getPercentDiscountExtraRequest()) + "% já solicitado. [Prot. " + parmBeanProduct.getId_cfg132_DiscountExtraRequest() + "]";
                String messageAdit = "";
                Label labelExtract = new Label();
                switch(parmBeanProduct.getStatus_DiscountExtraRequest()){
                    case 1:
                        messageAdit = " requisição APROVADA";
                        labelExtract.setTextFill(Color.web("#009933"));
                        break;
                    case 2:
                        messageAdit = " requisição REJEITADA";
                        labelExtract.setTextFill(Color.web("#ff0000"));
                        break;
                    default:   
                        messageAdit = " AGUARDANDO RETORNO";
                        labelExtract.setTextFill(Color.web("#0000ff"));
                        break;
                }
                labelExtract.setText(message + messageAdit);
                labelExtract.setStyle("-fx-font-weight: bold");
                gridFull.add(labelExtract, 0, currentRow++);
            }
            //Main Screen
            textReason.setId("textField_Default");
            //Create a grip pane to control the inputs
            gridPaneNumbers.add(new Label("Quantidade"), 0, 0);
            gridPaneNumbers.add(new Label("Líquido R$"), 1, 0);
            gridPaneNumbers.add(new Label("% Desconto atual"), 2, 0);
            gridPaneNumbers.add(textQtde, 0, 1);
            gridPaneNumbers.add(textUnityValue, 1, 1);
            gridPaneNumbers.add(textPercDescto, 2, 1);
            gridFull.add(gridPaneNumbers, 0 ,currentRow++);
            gridFull.add(label_Total, 0 ,currentRow++);
            

            //Create a grid pane controller to collaborator choice
            GridPane gridPaneCollaborator = new GridPane();
            gridPaneCollaborator.setAlignment(Pos.TOP_LEFT);
            gridPaneCollaborator.setHgap(10);
            gridPaneCollaborator.setVgap(10);
            
            ColumnConstraints colColab1 = new ColumnConstraints();
            colColab1.setPercentWidth(70);
            ColumnConstraints colColab2 = new ColumnConstraints();
            colColab2.setPercentWidth(30);    
            
            gridPaneCollaborator.getColumnConstraints().addAll(colColab1, colColab2);
            gridPaneCollaborator.add(new Label("Selecione o colaborador que efetuará a analise/liberação"), 0, 0);
            gridPaneCollaborator.add(comboBoxCollaborator, 0, 1);
            
            gridFull.add(gridPaneCollaborator, 0 ,currentRow++);
            //Reason
            gridFull.add(new Label("Informe a motivação da solicitação desse desconto/concorrente (se for o caso)"), 0 ,currentRow++);
            gridFull.add(textReason, 0 ,currentRow++);
            
            // Choosing an entry with id ≤ 0 (the password entry) at once opens the credentials
            // screen through operation code 2, with no extra JSON.
            EventHandler<ActionEvent> onListenerCollaborator = new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    //Show new screen to get login and password for authenticate by manual method
                    if (comboBoxCollaborator.getValue() != null && comboBoxCollaborator.getValue().getId_cfg104() <= 0){
                        interpreteButtonClick(2, null);
                    }
                }
            };
            
            comboBoxCollaborator.setOnAction(onListenerCollaborator);
            
            textUnityCompetitorValue.setId("textField_Default_Right");
            textDateCompetitorPromotion.setId("textField_Default");
            // Not editable, so a date can only come from the calendar popup, which keeps the
            // dd/MM/yyyy formatting in the click handler on a real LocalDate.
            textDateCompetitorPromotion.setEditable(false);
            //Create a grid pane controller to competitor information
            GridPane gridPaneCompetitor = new GridPane();
            gridPaneCompetitor.setAlignment(Pos.TOP_LEFT);
            gridPaneCompetitor.setHgap(10);
            gridPaneCompetitor.setVgap(10);
            
            ColumnConstraints colComp1 = new ColumnConstraints();
            colComp1.setPercentWidth(50);
            ColumnConstraints colComp2 = new ColumnConstraints();
            colComp2.setPercentWidth(50);    
            
            gridPaneCompetitor.getColumnConstraints().addAll(colComp1, colComp2);
            gridPaneCompetitor.add(new Label("Val. folder concorrente(se for o caso)"), 0, 0);
            gridPaneCompetitor.add(new Label("Valor concorrente(se for o caso)"), 1, 0);
            gridPaneCompetitor.add(textDateCompetitorPromotion, 0, 1);
            gridPaneCompetitor.add(textUnityCompetitorValue, 1, 1);
            gridFull.add(gridPaneCompetitor, 0 ,currentRow++);
            //Add a button to responder
            gridFull.add(btnRequest, 0, currentRow++);

            myScene = new Scene(mainPane, WINDOW_WIDTH, WINDOW_HEIGHT);
            myScene.getStylesheets().clear();
            // The CSS file path is turned into a file URL, with backslashes replaced by forward
            // slashes so Windows paths load.
            myScene.getStylesheets().add("file:///" + configurationApp.getCSSFile().getAbsolutePath().replace("\\", "/"));
            
            // A scene-level filter sees key releases before the focused control does. F4 fires the
            // request button, so it goes through the same checks as a click. Escape queues a close
            // message and runs the owner's tasks without sending a request. Both keys are
            // consumed.
            myScene.addEventFilter(KeyEvent.KEY_RELEASED, key -> {
                //If press button F4, fire just the button request
                if (key.getCode() == KeyCode.F4){
                    btnRequest.fire();
                    key.consume();
                }
                //If press out key
                if (key.getCode() == KeyCode.ESCAPE){
                    ControllerTasks.getInstance().addTask(configurationApp.getMessageFormatedToClose(ScreenPDV_ItemExtraDiscount.class.getName()));
                    screen_PDV_owner.executeTasks("via descto extra");
                    key.consume();                  
                }
            });
            
            // A null fill leaves the scene background transparent, so only the styled root pane is
            // painted.
            myScene.setFill(null);
            mainPane.setTop(gridFull);
            //Set the focus to input percent discount
            this.textPercDescto.requestFocus();
            this.textPercDescto.selectAll();
            
            return myScene;
        } catch(Exception e) {
            configurationApp.showMsg("Falha em createComponentsExtraDiscount", e.getMessage(), Alert.AlertType.ERROR);
            configurationApp.addMsgToLog("createComponentsExtraDiscount", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Interprete the buttons type selected
     *
     * @param btnCode The operation code
     * @param jsonExtra The values for the operation
     */
    public void interpreteButtonClick(int btnCode, JsonObject jsonExtra) {
        ConfigurationApp configurationApp = ConfigurationApp.getInstance();
        try{
            switch(btnCode){
                case 1: //Request to extra discount
                {
                    //Setting the message to controller task
                    Message addMem = new Message();
                    addMem.setJsonValues(jsonExtra);
                    addMem.setMessageType(MessageType.REQUEST_EXTRA_DISCOUNT);

                    ControllerTasks.getInstance().addTask(addMem);
                    //Hide the windows screens
                    ControllerTasks.getInstance().addTask(configurationApp.getMessageFormatedToClose(ScreenPDV_ItemExtraDiscount.class.getName()));
                    screen_PDV_owner.executeTasks("extra discount");               
                    break;        
                }
                case 2:{                    
                    //Create a screen to attend the requested 
                    ScreenPDV_GetUserAndPassword screenGetPass = new ScreenPDV_GetUserAndPassword();
                    //Get the list of User items
                    List<String> listItemsID = new ArrayList<>();
                    // Every combo entry's CPF is passed, including "0" from the password entry.
                    for(BeanCollaboratorExtraDiscount beanItem : comboBoxCollaborator.getItems()){
                        listItemsID.add(beanItem.getCpf_cnpj());
                    }                    
                    //Call the screen 'User and Pass'
                    jsonResCPFandPassManually = screenGetPass.createComponentsUserAndPassword(jsonExtra, listItemsID);
                    
                    break;
                }
                default:
                {
                    configurationApp.showMsg("Comando inexistente", "Falha ao executar o método interpreteButtonClick. Comando " + btnCode + " sem interpretação", 
                                             Alert.AlertType.ERROR);
                    break;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            configurationApp.showMsg("Falha em interpreteButtonClick", e.getMessage(), Alert.AlertType.ERROR);
            configurationApp.addMsgToLog("interpreteButtonClick", e.getMessage());
        }
    }
    
    /**
    * Recalcule discount 
    * @param valueInput The percentual discount or final value
    * @param flagLoadPercent true value is percentual, and false is value
    */
    private void recalculeDiscount(double valueInput, boolean flagLoadPercent) {
        double percDiscount = 0.00;
        double valueDiscount = 0.00;
        
        BeanUtilPDV bUtil = new BeanUtilPDV();
        if (flagLoadPercent){
            percDiscount = valueInput;
            valueDiscount = bUtil.caluleLiquidValueFromPercentual(percDiscount, beanProduct.getValueForSaleUnit());
            textPercDescto.setText(bUtil.formatDoubleToString2Decimal(percDiscount));
        } else {
            valueDiscount = valueInput;
            // Divides by the product's sale unit value, so the result depends on that price being
            // non-zero.
            percDiscount = 100 - ((valueDiscount / beanProduct.getValueForSaleUnit()) * 100);
            valueDiscount = bUtil.caluleLiquidValueFromPercentual(percDiscount, beanProduct.getValueForSaleUnit());
            textPercDescto.setText(bUtil.formatDoubleToString2Decimal(percDiscount));
        }

        //Set the final value with discount per unit
        textUnityValue.setText(bUtil.formatDoubleToString2Decimal(valueDiscount));
        //Set to summarize
        label_Total.setText("Simulação do valor total R$ " + bUtil.formatDoubleToString2Decimal((valueDiscount * beanProduct.getQtdeSale())));
            
    }

    @Override
    public Stage getStageScreen() {
        return aOwnStage;
    }

    @Override
    public void setStageScreen(Stage aStage) {
        this.aOwnStage = aStage;
    }    

    /**
     * One combo entry: a collaborator from the config, or the extra password entry with id -1.
     * id_cfg104 goes into the payload and cpf_cnpj into the list for the password screen.
     */
    private class BeanCollaboratorExtraDiscount{
        private int id_cfg104;
        private String name_Collaborator;
        private String cpf_cnpj;

        public int getId_cfg104() {
            return id_cfg104;
        }

        public void setId_cfg104(int id_cfg104) {
            this.id_cfg104 = id_cfg104;
        }

        public String getName_Collaborator() {
            return name_Collaborator;
        }

        public void setName_Collaborator(String name_Collaborator) {
            this.name_Collaborator = name_Collaborator;
        }

        public String getCpf_cnpj() {
            return cpf_cnpj;
        }

        public void setCpf_cnpj(String cpf_cnpj) {
            this.cpf_cnpj = cpf_cnpj;
        }
        
        @Override
        public String toString(){
            // The ComboBox displays entries through toString, so the list shows collaborator
            // names.
            return this.getName_Collaborator();
        }
    }
}
