/*
 * Builds the JavaFX scene for opening or closing a daily cashier in offline contingency mode. It
 * picks the form from the daily-cashier index that CommLocalDB loads. A non-"+" result with code
 * "10" shows an opening form with a bank combo and an amount. A "+" result shows the open
 * cashier's details plus one currency field per payment type. The OK button stores a command
 * number as user data, and the shared click handler validates input and forwards it to
 * interpreteButtonClick. That method calls the local database, writes JSON files, queues a close
 * task and asks the owning ScreenPDV to run its tasks, which ESC also does.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_Screens_PDV;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.File;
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
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV_DailyCashierOffLine implements I_Screens_PDV{
    /**
     * Command codes stored as the OK button's user data; the handler compares them with equals,
     * and interpreteButtonClick switches on the matching literals 1 and 2.
     */
    private static int BTN_OPEN_DAILY_CASHIER = 1;
    private static int BTN_CLOSE_DAILY_CASHIER = 2;
    /**
     * Instance field so the click handler can read the selected account; it is filled only by
     * getPaneForOpenDailyCashier.
     */
    private ComboBox<Class_Bank> cb_Bank = new ComboBox<>();
    /**
     * Opening amount typed on the open form; the handler reads it when it builds the open request.
     */
    private CurrencyField_Own text_ValueOpen = new CurrencyField_Own( new Locale ("pt", "BR") );
    /**
     * Built only on the close path by getPanePayments; getValuesInformed walks its children, so it
     * must exist before a close command runs.
     */
    private GridPane gridPanePayments = null;
    /**
     * Owner whose executeTasks runs the queued close message after ESC or a successful open or
     * close.
     */
    private ScreenPDV screen_PDV_owner = null;
    private Stage aOwnStage = null;
    private Scene myScene = null;
    
    /**
     * Returns the scene, or null when the index load reports "-" or any exception occurs; in both
     * cases an error message has already been shown.
     */
    public Scene createComponentsDailyOffLine(ScreenPDV screen_PDV_owner){
        // Old scene and payments grid are dropped so a rebuild never reads fields from a previous
        // form.
        if (myScene != null)
            myScene = null;
        if (gridPanePayments != null)
            gridPanePayments = null;
        this.screen_PDV_owner = screen_PDV_owner;
        ControllerDataPDV cData = ControllerDataPDV.getInstance();
        ConfigurationApp confApp = ConfigurationApp.getInstance();
        try{
        // Definindo o container.
        BorderPane border_Pane = new BorderPane();
        border_Pane.setId("root_Main_Screen");
        
        // The index JSON carries "result", "msg" and, when no cashier is open, a "code"; all later
        // choices depend on these keys.
        JsonObject jIndexDailyCashier = CommLocalDB.getInstance().loadLocalDailyCashier();
        // "-" means the index could not be loaded, so no scene is built.
        if (jIndexDailyCashier.getString("result").equalsIgnoreCase("-")){
            confApp.showMsg("Falha carregando index", jIndexDailyCashier.getString("msg"), Alert.AlertType.ERROR);
            return null;
        }
        GridPane gridTofill = null;
        
        Button btnNext = new Button("OK");
        btnNext.setMinSize(120, 40);
        btnNext.setId("btn_primary");
        btnNext.setOnAction(eventHandlerClickOptions);
        // A non-"+" result with a code other than "10" leaves gridTofill null and the button
        // without user data, so the top area stays empty.
        if (!jIndexDailyCashier.getString("result").equalsIgnoreCase("+") ){
            if (jIndexDailyCashier.getString("code").equalsIgnoreCase("10") ){
                gridTofill = getPaneForOpenDailyCashier();
                btnNext.setUserData(BTN_OPEN_DAILY_CASHIER);
            }
        }
        else{
            // "+" means a cashier is already open, and the index also holds its opening details,
            // so the close summary and the payment fields are shown.
            gridTofill = getPaneForCloseDailyCashier(jIndexDailyCashier);
            btnNext.setUserData(BTN_CLOSE_DAILY_CASHIER);
            border_Pane.setCenter( getPanePayments());
        }
        
        // Criando o container no BOTTOM
        HBox box_Bottom = new HBox();
        box_Bottom.setPadding( new Insets(10, 10, 10, 10) );
        // Spacer that grows to fill the row and pushes the OK button to the right edge.
        Pane pane_Middle = new Pane();
        HBox.setHgrow( pane_Middle, Priority.ALWAYS);
        pane_Middle.setMinSize( 10, 1);
        
        box_Bottom.getChildren().addAll(pane_Middle, btnNext);
        
        // Definindo a dimensão da tela.
        myScene = new Scene( border_Pane, 450, 250 + (cData.getListPaymentsApp().size() * 20));
        // The scene just created is 450 px wide and grows 20 px per payment type; for example 5
        // payment types give 250 + 5 * 20 = 350 px. The payment list is counted on the open form
        // too, even though that form shows no payment rows.
        myScene.getStylesheets().clear();
        // Backslashes in a Windows path are turned into slashes so the stylesheet can be loaded as
        // a file URL.
        myScene.getStylesheets().add("file:///" + confApp.getCSSFile().getAbsolutePath().replace("\\", "/") );
        myScene.setFill(null); // Permita uma janela transparente.
        
        border_Pane.setTop(gridTofill);
        border_Pane.setBottom(box_Bottom);
        
        // On ESC, a close message naming this class is queued and the owner runs its tasks.
        // Consuming the event stops other handlers from acting on the same key.
        myScene.addEventFilter( KeyEvent.KEY_RELEASED, (EventHandler<KeyEvent>) (KeyEvent event) -> {
            // ESC fecha a tela
            if(event.getCode() == KeyCode.ESCAPE){
                ControllerTasks.getInstance().addTask( confApp.getMessageFormatedToClose(ScreenPDV_DailyCashierOffLine.class.getName()));
                this.screen_PDV_owner.executeTasks("daily cashier offline");
                event.consume();
                return;
            }
        });
        return (myScene);
        }catch(Exception ex){
            confApp.showMsg("Falha em createComponentsDailyOffLine", ex.getMessage(), Alert.AlertType.ERROR);
            confApp.addMsgToLog("createComponentsDailyOffLine", ex.getMessage());
            ex.printStackTrace();
            return(null);
        }
    }//end createComponentsDailyOffLine
    
    /**
     * Reads the company's "id_cfg113" and uses it as the key of the nested object in the index
     * that holds the opening date, time, amount and CPF. A missing key throws, and the caller's
     * catch turns that into an error message and a null scene.
     */
    private GridPane getPaneForCloseDailyCashier(JsonObject jsonDailyCashier){
        String idCFG113 = ConfigurationApp.getInstance().getJsonCompany().getString("id_cfg113");
        GridPane grid = new GridPane();
        grid.setAlignment(Pos.TOP_LEFT);
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding( new Insets(5, 5, 5, 5) );
        // Row counter: the title takes row 0 alone, then each detail takes one row with its
        // caption in column 0 and its value in column 1.
        int row = 0;
        Label lbl_title = new Label("FECHAR o caixa di\u00e1rio - Conting\u00eancia");
        lbl_title.setId("labelDefault_Bold");
        grid.add(lbl_title, 0, row++);
        
        Label lbl_Open = new Label("Data de abertura:");
        lbl_Open.setId("labelDefault");
        grid.add(lbl_Open, 0, row);
        // Opening date and time are joined with a single space into one label.
        lbl_Open = new Label(jsonDailyCashier.getJsonObject(idCFG113).getString("d_aber") + " " + jsonDailyCashier.getJsonObject(idCFG113).getString("h_aber"));
        lbl_Open.setId("labelDefault_Bold");
        grid.add(lbl_Open, 1, row);
        row++;
        
        lbl_Open = new Label("Valor abertura:");
        lbl_Open.setId("labelDefault");
        grid.add(lbl_Open, 0, row);
        lbl_Open = new Label("R$: " + jsonDailyCashier.getJsonObject(idCFG113).getString("valor_ab") );
        lbl_Open.setId("labelDefault_Bold");
        grid.add(lbl_Open, 1, row);
        row++;
        
        lbl_Open = new Label("CPF abertura:");
        lbl_Open.setId("labelDefault");
        grid.add(lbl_Open, 0, row);
        lbl_Open = new Label( jsonDailyCashier.getJsonObject(idCFG113).getString("cpf") );
        lbl_Open.setId("labelDefault_Bold");
        grid.add(lbl_Open, 1, row);
        return( grid );
    }//end getPaneForCloseDailyCashier
    
    /**
     * Collects the close amounts into a JSON object with one "mapa_N" entry per field above zero,
     * numbered from 1 in grid order. For example, amounts 0, 50.5 and 20 give mapa_1 for the
     * second payment and mapa_2 for the third. Each entry holds id_fin134 and the value with two
     * decimals. Returns null if reading any amount throws.
     */
    private JsonObject getValuesInformed(){
        JsonObjectBuilder joMaps = Json.createObjectBuilder();
        // Counts the positive fields and also supplies the next map number.
        int idMap = 0;
        BeanUtilPDV bUtilPDV = new BeanUtilPDV();
        for (int idx = 0; idx < gridPanePayments.getChildren().size(); idx ++){
            // Labels share the grid with the fields, so only currency fields are read.
            if (gridPanePayments.getChildren().get(idx) instanceof CurrencyField_Own){
                CurrencyField_Own curText = (CurrencyField_Own) gridPanePayments.getChildren().get(idx);
                try{
                // Zero or negative amounts are left out of the close data.
                if (curText.getAmount().doubleValue() > 0){
                    // The payment bean was attached as user data in getPanePayments; this is how
                    // an amount is tied to its id_fin134.
                    BeanPayment bPayment = (BeanPayment) curText.getUserData();
                    idMap++;
                    JsonObjectBuilder joMap = Json.createObjectBuilder();
                    joMap.add("id_fin134", bPayment.getId_fin134());
                    joMap.add("value", bUtilPDV.formatDoubleToString2Decimal( curText.getAmount().doubleValue() ));
                    joMaps.add("mapa_" + idMap, joMap.build() );
                }
                }catch(Exception ex){
                    return( null );
                }
            }
        }
        
        // With no positive amount, the result is "-" with a message, which blocks the close.
        if (idMap <= 0){
            joMaps.add("msg", "Informe pelo menos um valor para seu caixa di\u00e1rio");
            joMaps.add("result", "-" );
        }
        else
            joMaps.add("result", "+" );

        return( joMaps.build() );
    }
    
    /**
     * Adds one row per payment type from ControllerDataPDV, a label and a currency field, and
     * stores the grid in gridPanePayments so getValuesInformed can scan it later.
     */
    private GridPane getPanePayments(){
        gridPanePayments = new GridPane();
        gridPanePayments.setAlignment(Pos.CENTER);
        gridPanePayments.setHgap(5);
        gridPanePayments.setVgap(5);
        gridPanePayments.setPadding( new Insets(5, 5, 5, 5) );
        
        int row = 0;
        for(BeanPayment bPayment : ControllerDataPDV.getInstance().getListPaymentsApp()){
            Label lblPay = new Label(bPayment.getDescription());
            CurrencyField_Own curPayment = new CurrencyField_Own( new Locale ("pt", "BR") );
            curPayment.setUserData(bPayment);
            curPayment.setPrefWidth(160);
            curPayment.setPromptText("Valor?");
            curPayment.setAlignment( Pos.BASELINE_RIGHT);
            curPayment.setId("textField_Default_Right");
            
            // Adiciona um listener para o evento: foco
            curPayment.focusedProperty().addListener(new ChangeListener<Boolean>(){ 
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue){
                    if (newValue == false){
                        
                    }
                }
            });
            // The label goes in column 0 and the field in column 1; row follows the order of the
            // payment list.
            gridPanePayments.addRow( row++, lblPay, curPayment);
        }
        
        return(gridPanePayments);
    }//end getPanePayments
    
    /**
     * Builds the opening form. It reuses the cb_Bank and text_ValueOpen fields so the click
     * handler can read them after this method returns.
     */
    private GridPane getPaneForOpenDailyCashier(){
        GridPane grid = new GridPane();
        grid.setAlignment(Pos.TOP_LEFT);
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding( new Insets(5, 5, 5, 5) );
        int row = 0;
        Label lbl_title = new Label("ABRIR um novo caixa di\u00e1rio - Conting\u00eancia");
        lbl_title.setId("labelDefault_Bold");
        grid.add(lbl_title, 0, row++);
        
        Label lbl_Origin = new Label("Origem do valor de abertura");
        lbl_Origin.setId("labelDefault");
        grid.add(lbl_Origin, 0, row++);
        
        cb_Bank.setMinWidth(350);
        cb_Bank.setMaxWidth(350);
        cb_Bank.setId("comboDefault");
        
        grid.add(cb_Bank, 0, row++);
        // A partir das contas cadastradas, monta-se a relação.
        int currentBank = 0;
        // Cleared first so building the form again does not list the accounts twice.
        cb_Bank.getItems().clear();
        JsonObject jBank;
        // Reads cfg_110_1, cfg_110_2 and so on from the company JSON until a key is missing
        // (getJsonObject gives null). A gap ends the list, so keys 1, 2 and 4 would list only two
        // accounts.
        while(true){
            currentBank++;   
            jBank = ConfigurationApp.getInstance().getJsonCompany().getJsonObject("cfg_110_" + currentBank);
            if (jBank == null)
                break;
            Class_Bank cBank = new Class_Bank();
            cBank.setId_cfg110(jBank.getInt("id_cfg110"));
            cBank.setAgency(jBank.getString("agencia"));
            cBank.setAccount(jBank.getString("conta"));
            cBank.setName_bank(jBank.getString("banco"));
            // Adiciona no combo
            cb_Bank.getItems().add(cBank);
        }
        
        lbl_Origin = new Label("Valor de abertura");
        lbl_Origin.setId("labelDefault");
        grid.add(lbl_Origin, 0, row++);
        
        text_ValueOpen.setPrefWidth(160);
        // Reset to zero on each build; the handler checks only the bank, so a zero opening value
        // is sent as "0.00"-style formatted text.
        text_ValueOpen.setAmount(new Double(0));
        text_ValueOpen.setPromptText("Valor abertura?");
        text_ValueOpen.setAlignment( Pos.BASELINE_RIGHT);
        text_ValueOpen.setMinWidth(350);
        text_ValueOpen.setMaxWidth(350);
        text_ValueOpen.setId("textField_Default_Right");
        
        grid.add(text_ValueOpen, 0, row++);
        return( grid );
    }//end getPaneForOpenDailyCashier
    
    // Deve ser gerenciado apenas o gerenciador de eventos
    EventHandler eventHandlerClickOptions = new EventHandler<ActionEvent>() {
        // Dispatches on the clicked button's user data. Any exception, including one from the
        // command run, is shown and logged instead of reaching JavaFX.
        @Override
        public void handle(ActionEvent ev) {
            ConfigurationApp confApp = ConfigurationApp.getInstance();
            try{
                
            // Only a Button carries the command in its user data.
            if (! (ev.getSource() instanceof Button) )
                return;
            
            // Opening requires a selected account. The request carries its id_cfg110 and the
            // amount with two decimals, and goes to command 1.
            if (((Button) ev.getSource()).getUserData().equals( BTN_OPEN_DAILY_CASHIER) ){
                if (cb_Bank.getValue() == null){
                    confApp.showMsg("Selecione a origem do dinheiro", "Faltou selecionar a origem do dinheiro", Alert.AlertType.WARNING);
                    return;
                }
                BeanUtilPDV b = new BeanUtilPDV();
                Class_Bank cBank = (Class_Bank) cb_Bank.getValue();
                JsonObjectBuilder jBuilder = Json.createObjectBuilder();
                jBuilder.add("id_cfg110", cBank.getId_cfg110());
                jBuilder.add("value", b.formatDoubleToString2Decimal(text_ValueOpen.getAmount().doubleValue() ));
                ScreenPDV_DailyCashierOffLine.this.interpreteButtonClick(1, jBuilder.build() );
            }
            // Closing passes no JSON because interpreteButtonClick gathers the amounts itself
            // through getValuesInformed.
            if (((Button) ev.getSource()).getUserData().equals( BTN_CLOSE_DAILY_CASHIER) ){
                ScreenPDV_DailyCashierOffLine.this.interpreteButtonClick(2, null);
                return;
            }
            return;
            }catch(Exception ex){
                ex.printStackTrace();
                confApp.showMsg("Falha em eventHandlerClickOptions", ex.getMessage(), Alert.AlertType.ERROR);
                confApp.addMsgToLog("eventHandlerClickOptions", ex.getMessage());
            }
        }//end ev
    };//end eventHandlerClickOptions
 
    /**
     * Runs command 1 (open, with the bank and amount JSON) or 2 (close, collecting amounts
     * itself). On success it writes the result files and queues closing this screen. On failure it
     * shows the message and returns, so the form stays up for another try.
     */
    public void interpreteButtonClick(int bCommand, JsonObject jValuesInformed){
        ConfigurationApp confApp = ConfigurationApp.getInstance();
        CommLocalDB comLocalDB = CommLocalDB.getInstance();
        CommServerApplication.getInstance();
        BeanUtilPDV bUtilPDV = new BeanUtilPDV();
        switch(bCommand){
        case 1:{
            // Comando = abrir caixa
            JsonObject jResultOpen = comLocalDB.executeOpenNewDailyCashier(jValuesInformed);
            // Any result other than "+" stops here, and nothing is written or queued.
            if (!jResultOpen.getString("result").equalsIgnoreCase("+")){
                confApp.showMsg("Abrindo caixa di\u00e1rio", jResultOpen.getString("msg"), Alert.AlertType.ERROR);
                return;
            }
            // Salvar o arquivo local de index do Caixa.
            bUtilPDV.saveStrToFile( jResultOpen.toString(), confApp.getFullPath("live_configs") + "local_index_dailycashier.json");
            // Along with the write just above, the open result goes to live_configs as the local
            // index and also to json_submit under a random name, so each opening gets its own
            // file.
            bUtilPDV.saveStrToFile( jResultOpen.toString(), confApp.getFullPath("json_submit") + "local_index_dailycashier_" + bUtilPDV.getRandomFile() + ".json");

            //Adiciona a task para fechar a tela.
            ControllerTasks.getInstance().addTask( confApp.getMessageFormatedToClose(ScreenPDV_DailyCashierOffLine.class.getName()));
            // The close message queued above is run only by the executeTasks call after this
            // notice.
            confApp.showMsg("Caixa di\u00e1rio aberto com sucesso", "O caixa di\u00e1rio foi aberto com sucesso", Alert.AlertType.INFORMATION);
            screen_PDV_owner.executeTasks("from daily cashier");
            return;
        }
        case 2:{
            // Comando = fechar caixa
            JsonObject jConferential = getValuesInformed();
            // For example, all fields left at zero give "-" here, and the close is not sent to the
            // local database.
            if (!jConferential.getString("result").equalsIgnoreCase("+")){
                confApp.showMsg("Fechando caixa di\u00e1rio", jConferential.getString("msg"), Alert.AlertType.ERROR);
                return;
            }
            // The local database receives the "mapa_N" entries built by getValuesInformed.
            JsonObject jResultClose = comLocalDB.executeCloseDailyCashier(jConferential);
            if (!jResultClose.getString("result").equalsIgnoreCase("+")){
                confApp.showMsg("Fechando caixa di\u00e1rio", jResultClose.getString("msg"), Alert.AlertType.ERROR);
                return;
            }
            // Salvar o arquivo com o caixa na pasta de envio.
            bUtilPDV.saveStrToFile( jResultClose.toString(), confApp.getFullPath("json_submit") + "daily_" + jResultClose.getJsonObject("abertura").getString("id_fin131") + ".json");

            // The submit file written just above is named after abertura.id_fin131 from the close
            // result. Then the live_configs index file is deleted, its path built from the
            // root_path property and the platform separator.
            File oldIndexDailyCashier = new File(confApp.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + 
                        "live_configs" + System.getProperty("file.separator") + "local_index_dailycashier.json");
            oldIndexDailyCashier.delete();

            confApp.showMsg("Caixa di\u00e1rio fechado com sucesso", "O caixa di\u00e1rio foi fechado com sucesso", Alert.AlertType.INFORMATION);

            //Adiciona a task para fechar a tela.
            ControllerTasks.getInstance().addTask( confApp.getMessageFormatedToClose(ScreenPDV_DailyCashierOffLine.class.getName()));
            screen_PDV_owner.executeTasks("from daily cashier");
            return;
        }
        default:{
            // Any command other than 1 or 2 only reports the unknown number.
            confApp.showMsg("Comando inexistente", "Falha ao executar o m\u00e9todo interpreteButtonClick. Comando " + bCommand + " sem interpreta\u00e7\u00e3o", Alert.AlertType.ERROR);
            return;
        }
        }//end switch
    }
    
    @Override
    public Stage getStageScreen() {
        return this.aOwnStage;
    }

    @Override
    public void setStageScreen(Stage aStage) {
        this.aOwnStage = aStage;
    }
    
    /**
     * One bank account from the company configuration as shown in the opening combo. toString
     * supplies the combo's display text, because ComboBox renders its items with toString by
     * default.
     */
    private class Class_Bank {
        /**
         * Stays 0 until set from the "id_cfg110" read from configuration; it is sent as the origin
         * of the opening value.
         */
        private int id_cfg110 = 0;
        private String agency;
        private String account;
        private String name_bank;
            
        public int getId_cfg110() {
            return id_cfg110;
        }

        public void setId_cfg110(int id_cfg110) {
            this.id_cfg110 = id_cfg110;
        }

        public String getAgency() {
            return agency;
        }

        public void setAgency(String agency) {
            this.agency = agency;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getName_bank() {
            return name_bank;
        }

        public void setName_bank(String name_bank) {
            this.name_bank = name_bank;
        }

        @Override
        public String toString(){
            // Shows the bank name followed by the agency and account in brackets, for example "X[
            // Agência: 1 ] [ Conta: 2 ]".
            return( getName_bank() + "[ Ag\u00eancia: " + getAgency() + " ] [ Conta: " + getAccount() + " ]" );
        }

    }//end Class_Bank
    
}//end ScreenPDV_DailyCashierOffLine
