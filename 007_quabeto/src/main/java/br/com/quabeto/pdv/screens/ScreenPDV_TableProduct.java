/*
 * Builds a JavaFX product search screen: a search field and button on top, a results table in the
 * centre, and a progress indicator with a status label at the bottom. A search runs on a daemon
 * thread, which queries the server application or, in contingency mode, the local database. The
 * reply is then handed back through Platform.runLater to processReturnThread, which fills the
 * table from the entries "e120_1", "e120_2" and so on. Choosing a row queues an add-item message
 * and a close message for the owner ScreenPDV. The options button of each row stores the row's id
 * in iId_est120_Selected, and the three context menu entries read that field to open browser pages
 * for the product. A key in ControllerDataPDV is set when a search starts and cleared when its
 * result is processed, so overlapping searches are refused.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_Screens_PDV;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * One instance can be rebuilt many times through createComponentsTableProducts; the table,
 * progress indicator and label are fields kept across rebuilds, while the scene and search field
 * are replaced each time.
 */
public class ScreenPDV_TableProduct implements I_Screens_PDV{

        /**
         * Tabela para exibir dados.
         */
        private TableView tableViewProducts = new TableView();
        /**
         * Shown only while a search is running; showAnimatedProcessSearch toggles it together with
         * the label text.
         */
        private ProgressIndicator progressWaitSearch = new ProgressIndicator();
        private Label label_info_search = new Label();
        /**
         * Holds the last search thread, so executeItemTextSearch can refuse a new search while
         * this one is still alive.
         */
        private Thread backgroundThreadSearchProducts = null;
        private Scene myScene;
        /**
         * Stage given through setStageScreen and passed as owner window to every ScreenBrowser
         * opened here; it stays null until that setter is called.
         */
        private Stage aOwnStage = null;
        /**
         * These values are stored as user data on the search button and menu items, where they are
         * boxed to Integer, so equals() in the shared handler compares them by value.
         */
        private static int BTN_FIND_ITEM = 1;
        private static int BTN_MOVIMENT_ITEM = 2;
        private static int BTN_FAULTS_ITEM = 3;
        private static int BTN_ORDEM_ITEM=4;
        /**
         * Set by a row's options button just before its context menu is shown; the menu entries
         * read it later, so it always refers to the row whose menu was opened last.
         */
        private int iId_est120_Selected = 0;
        private TextField textSearch = null;
        private ScreenPDV screenPDV_Owner;
        /**
         * Kept as a field so the previous filter can be removed from the reused table before a new
         * one is attached.
         */
        private EventHandler<KeyEvent> keyFilterTableProducts = null;
        /**
         * Shared by the search button and all three context menu entries, and dispatched on source
         * type and user data; any exception is shown to the user and logged rather than propagated
         * to JavaFX.
         */
        EventHandler eventHandlerClickOptions = new EventHandler<ActionEvent>() {
            public void handle (ActionEvent actionEvent) {
                ConfigurationApp cfg = ConfigurationApp.getInstance();
                try {
                    if(actionEvent.getSource() instanceof Button){
                        if (((Button)actionEvent.getSource()).getUserData().equals(BTN_FIND_ITEM)){
                            // Pressing Enter in the search field also lands here, because the key
                            // handler fires this button.
                            fireSearch(textSearch.getText());
                            textSearch.requestFocus();
                        }
                    }
                    if(actionEvent.getSource() instanceof MenuItem){
                        if (((MenuItem)actionEvent.getSource()).getUserData().equals(BTN_MOVIMENT_ITEM)){
                            // The menu entries carry no product data themselves; the id comes from
                            // the field set when the menu was opened.
                            showMovimentItem(iId_est120_Selected);
                        }
                        if (((MenuItem)actionEvent.getSource()).getUserData().equals(BTN_FAULTS_ITEM)){
                            showFaultLackItem(iId_est120_Selected);
                        }
                        if (((MenuItem)actionEvent.getSource()).getUserData().equals(BTN_ORDEM_ITEM)){
                            showPackageItem(iId_est120_Selected);
                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                    cfg.showMsg("Falha em eventHandlerClickOptions", e.getMessage(), Alert.AlertType.ERROR);
                    cfg.addMsgToLog("eventHandlerClickOptions", e.getMessage());
                }
            }
        };

        /**
         * Monta a cena da pesquisa de produtos
         */
        public Scene createComponentsTableProducts(ScreenPDV screenPDV, String texto_search){
            // A second call on the same instance drops the old rows and scene before a new scene
            // is built; the columns are kept.
            if (myScene != null){
                tableViewProducts.getItems().clear();
                myScene = null;
            }
            ConfigurationApp cfg = ConfigurationApp.getInstance();
            screenPDV_Owner=screenPDV;
            try{
                BorderPane aBoderPanePhoto = new BorderPane();
                // The scene is 950 by 500, with a BorderPane as root; top, centre and bottom are
                // filled further down.
                myScene = new Scene(aBoderPanePhoto, 950, 500);
                myScene.getStylesheets().clear();
                myScene.getStylesheets().add("file:///" + cfg.getCSSFile().getAbsolutePath().replace("\\", "/"));
                GridPane gridPaneSearch = new GridPane();
                ColumnConstraints column1_95_quant = new ColumnConstraints();
                // The search field takes 90 percent of the row width and the button the remaining
                // 10 percent.
                column1_95_quant.setPercentWidth(90);
                ColumnConstraints column2_05_ok = new ColumnConstraints();
                column2_05_ok.setPercentWidth(10);

                textSearch = new TextField();
                textSearch.setId("textField_Top_Search");
                textSearch.setText(texto_search);
                Button btn_search = new Button();
                btn_search.setId("btn_Search_Item");
                // The user data identifies the button inside eventHandlerClickOptions.
                btn_search.setUserData(BTN_FIND_ITEM);
                btn_search.setOnAction(eventHandlerClickOptions);
                //Intercepta o [Enter] e mapeia o [ESCAPE]
                textSearch.setOnKeyReleased((KeyEvent keyEvent) -> {
                    if (keyEvent.getCode() == KeyCode.ENTER){
                        btn_search.fire();
                        keyEvent.consume();
                    }else if (keyEvent.getCode() == KeyCode.ESCAPE){
                        ControllerTasks.getInstance().addTask(cfg.getMessageFormatedToClose(ScreenPDV_TableProduct.class.getName()));
                        screenPDV.executeTasks("close chec");
                        keyEvent.consume();
                    }
                });

                gridPaneSearch.getColumnConstraints().addAll(column1_95_quant, column2_05_ok);
                gridPaneSearch.add(textSearch, 0 , 0);
                gridPaneSearch.add(btn_search, 1 , 0);

                //TABLEVIEW
                if (tableViewProducts.getColumns().size() <= 0){
                    //Define colunas e tipos de colunas, assim como seu preenchimento individual
                    TableColumn columnDesc = new TableColumn("Descrição");
                    // Each row is a Map, so every MapValueFactory key here must match a key put
                    // into the row maps in processReturnThread.
                    columnDesc.setCellValueFactory(new MapValueFactory("n_descricao"));
                    columnDesc.setMinWidth(200);
                    columnDesc.setId("column_alignLeft");

                    TableColumn columnApres = new TableColumn("Apresentação");
                    columnApres.setCellValueFactory(new MapValueFactory("n_apresentacao"));
                    columnApres.setMinWidth(200);
                    columnApres.setId("column_alignLeft");

                    TableColumn columnFab = new TableColumn("Fabricante");
                    columnFab.setCellValueFactory(new MapValueFactory("n_fabricante"));
                    columnFab.setMinWidth(100);
                    columnFab.setId("column_alignLeft");

                    TableColumn columnGrp = new TableColumn("Grupo");
                    columnGrp.setMinWidth(100);
                    columnGrp.setCellValueFactory(new MapValueFactory("n_grupo"));
                    columnGrp.setId("column_alignLeft");

                    TableColumn columnLoc = new TableColumn("Localização");
                    columnLoc.setMinWidth(100);
                    columnLoc.setCellValueFactory(new MapValueFactory("n_local"));
                    columnLoc.setId("column_alignLeft");

                    TableColumn columnEstq = new TableColumn("Estoque");
                    // The stock column shows an Integer while the price column shows the price
                    // string as received, since processReturnThread reads them with getInt and
                    // getString.
                    columnEstq.setCellValueFactory(new MapValueFactory("n_estoque"));
                    columnEstq.setId("column_alignRight");

                    TableColumn columnPVda = new TableColumn("Preço Venda");
                    columnPVda.setCellValueFactory(new MapValueFactory("p_venda"));
                    columnPVda.setId("column_alignRight");

                    // This column has no value factory; its cells only carry a button, and the row
                    // data is looked up by index when the button is pressed.
                    TableColumn columnOpcoes = new TableColumn("Opções...");
                    //Define a coluna com botões
                    columnOpcoes.setCellFactory(
                            new Callback<TableColumn<Map, String>, TableCell<Map, String>>() {
                                @Override
                                public TableCell call( final TableColumn<Map, String> param ) {
                                    final TableCell<Map, String> cell = new TableCell<Map, String>() {
                                        final Button btn = new Button( "Opções..." );

                                        @Override
                                        public void updateItem( String item, boolean empty ) {
                                            super.updateItem( item, empty );
                                            // Empty cells must clear the graphic, or a recycled
                                            // cell would keep showing a button under the last row.
                                            if (empty ) {
                                                setGraphic( null );
                                                setText( null );
                                            } else {
                                                // The handler is set again on each update and reads
                                                // getIndex() only when pressed, so a recycled cell
                                                // always acts on the row it currently shows.
                                                btn.setOnAction(event -> {
                                                    ContextMenu cm = new ContextMenu();
                                                    SeparatorMenuItem sep_menu1 = new SeparatorMenuItem();
                                                    SeparatorMenuItem sep_menu2 = new SeparatorMenuItem();
                                                    // The row id is stored before the menu opens,
                                                    // because the menu items go through the shared
                                                    // handler, which has no access to the row.
                                                    iId_est120_Selected = Integer.parseInt(((Map)getTableView().getItems().get(getIndex())).get("id_est120").toString());
                                                    // The menu labels join description and presentation
                                                    // with a space, e.g. "Dipirona" and "500mg" give
                                                    // "Movimentações de Dipirona 500mg".
                                                    String sProduto = ((Map)getTableView().getItems().get(getIndex())).get("n_descricao") + " " +
                                                            ((Map)getTableView().getItems().get(getIndex())).get("n_apresentacao");
                                                    MenuItem itFindMoviments = new MenuItem("Movimentações de " + sProduto);
                                                    itFindMoviments.setUserData(BTN_MOVIMENT_ITEM);
                                                    itFindMoviments.setOnAction(eventHandlerClickOptions);
                                                    MenuItem itFaultsProducts = new MenuItem("Adicionar no caderno de faltas o " + sProduto);
                                                    itFaultsProducts.setUserData(BTN_FAULTS_ITEM);
                                                    itFaultsProducts.setOnAction(eventHandlerClickOptions);
                                                    MenuItem itAddProductsToOrder = new MenuItem("Requisitar encomenda de " + sProduto);
                                                    itAddProductsToOrder.setUserData(BTN_ORDEM_ITEM);
                                                    itAddProductsToOrder.setOnAction(eventHandlerClickOptions);
                                                    cm.getItems().addAll(itFindMoviments, itFaultsProducts, itAddProductsToOrder);
                                                    // Separators are inserted after the three items:
                                                    // [moves, faults, order] becomes [moves, sep1,
                                                    // faults, order] after index 1, then [moves, sep1,
                                                    // faults, sep2, order] after index 3.
                                                    cm.getItems().add(1, sep_menu1);
                                                    cm.getItems().add(3, sep_menu2);
                                                    // A new ContextMenu is built on every press, so no
                                                    // menu state is carried between rows.
                                                    cm.show(myScene.getWindow());
                                                });
                                                setGraphic( btn );
                                                setText( null );
                                            }
                                        }
                                    };
                                    return cell;
                                }
                            });

                    tableViewProducts.getColumns().add(columnDesc);
                    tableViewProducts.getColumns().add(columnApres);
                    tableViewProducts.getColumns().add(columnFab);
                    tableViewProducts.getColumns().add(columnGrp);
                    tableViewProducts.getColumns().add(columnLoc);
                    tableViewProducts.getColumns().add(columnEstq);
                    tableViewProducts.getColumns().add(columnPVda);
                    tableViewProducts.getColumns().add(columnOpcoes);
                }
                // setOnMouseClicked replaces any earlier handler, so rebuilding the scene does not
                // pile up click handlers the way addEventFilter would.
                tableViewProducts.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        // Clicks on a column header, used for sorting, are ignored, so they never
                        // select a product.
                        if (mouseEvent.getTarget() instanceof TableColumnHeader ){
                            return ;
                        }
                        if(mouseEvent.getClickCount() == 2){
                            // A double click adds the currently selected row to the sale and
                            // closes this screen.
                            selectProductToPDV(Integer.parseInt(((Map)tableViewProducts.getSelectionModel().getSelectedItem()).get("id_est120").toString()));
                        }
                    }
                });

                // Filters added with addEventFilter accumulate, so the previous one is removed
                // first; otherwise each rebuild would make Enter add the product more than once.
                if (keyFilterTableProducts != null){
                    tableViewProducts.removeEventFilter(KeyEvent.KEY_RELEASED, keyFilterTableProducts);
                }
                keyFilterTableProducts = new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent keyEvent) {
                        // Escape inside the table only returns focus to the search field; a second
                        // Escape there closes the screen through the field's own handler.
                        if (keyEvent.getCode() == KeyCode.ESCAPE){
                            textSearch.requestFocus();
                        }
                        if(keyEvent.getCode() == KeyCode.ENTER){
                            selectProductToPDV(Integer.parseInt(((Map)tableViewProducts.getSelectionModel().getSelectedItem()).get("id_est120").toString()));
                        }
                        // Every released key is consumed here, so key-released handlers further
                        // along the table never see one.
                        keyEvent.consume();
                    }
                };
                tableViewProducts.addEventFilter(KeyEvent.KEY_RELEASED , keyFilterTableProducts);
                //Insere Search e tableview do aBoderPane
                aBoderPanePhoto.setTop(gridPaneSearch);
                aBoderPanePhoto.setCenter(tableViewProducts);
                progressWaitSearch.setMaxHeight(35);
                progressWaitSearch.setMaxWidth(35);
                progressWaitSearch.setVisible(false);
                progressWaitSearch.setId("progressIndicator");
                label_info_search.setId("labelDefault_Alert");
                // The progress indicator is hidden and the label cleared at the start, so no state
                // from an earlier search is left in view.
                showAnimatedProcessSearch("",false);

                GridPane gridPaneInfo = new GridPane();
                gridPaneInfo.setAlignment(Pos.CENTER_LEFT);
                gridPaneInfo.getChildren().add(progressWaitSearch);
                gridPaneInfo.getChildren().add(label_info_search);

                aBoderPanePhoto.setBottom(gridPaneInfo);

                // Opening the screen with search text starts the search at once; text of one
                // character or less runs nothing.
                fireSearch(textSearch.getText());

                return myScene;
            }catch (Exception e){
                cfg.showMsg("Falha em createComponentsTableProducts", e.getMessage(), Alert.AlertType.ERROR);
                cfg.addMsgToLog("createComponentsTableProducts", e.getMessage());
                e.printStackTrace();
            }
            // Reached only after a failure has been shown and logged, so the caller receives null
            // instead of a scene.
            return null;
        }

    /**
     * Adiciona o item selecionado na venda do cliente
     * @param id_est120
     */
    private void selectProductToPDV(int id_est120) {
            // The product is identified only by id_est120, and id_est125 is sent empty, so the
            // receiver looks the item up by that id.
            JsonObjectBuilder jsonBuild = Json.createObjectBuilder();
            jsonBuild.add("id_est120",id_est120);
            jsonBuild.add("id_est125","");
            Message msg = new Message();
            msg.setJsonValues(jsonBuild.build());
            msg.setMessageType(MessageType.FIND_AND_ADD_ITEM_TO_SALE);
            // The order matters: the add-item task is queued before this screen's close task, and
            // then the owner runs both.
            ControllerTasks.getInstance().addTask(msg);
            ControllerTasks.getInstance().addTask(ConfigurationApp.getInstance().getMessageFormatedToClose(ScreenPDV_TableProduct.class.getName()));
            screenPDV_Owner.executeTasks("from table products");
    }

    /**
         * Executa busca via texto
         */
        private void fireSearch(String sText){
            // Null text and text of zero or one characters are ignored, e.g. "a" runs no search
            // while "ab" does.
            if (sText == null){
                return;
            }
            if (sText.length() <= 1 ){
                return;
            }
            BeanUtilPDV beanUtilPDV = new BeanUtilPDV();
            JsonObjectBuilder jsonB = Json.createObjectBuilder();
            // When getOnlyNumbers returns the text unchanged, it is sent as the id_est125 code
            // with an empty text_search; otherwise the reverse. Both keys are always present
            // because executeItemTextSearch reads each with getString.
            if (beanUtilPDV.getOnlyNumbers(sText).equals(sText)){//É código
                jsonB.add("id_est125", sText);
                jsonB.add("text_search","");
            }else{
                jsonB.add("text_search", sText);
                jsonB.add("id_est125","");
            }
            executeItemTextSearch(jsonB.build());
        }

        /**
         * Responsável por atualizar os controles visuais de progresso da pesquisa
         */
        public void showAnimatedProcessSearch(String sDesrc, boolean bInWaitSearch){
            // Controls are changed through Platform.runLater, so this can be called from the
            // search thread as well as from the FX thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    /**
                     * Controle do Progress...
                     */
                    progressWaitSearch.setVisible(bInWaitSearch);
                    label_info_search.setText(sDesrc);
                }
            });
        }

        /**
         * Envia comando de pesquisa rápida de produtos
         */
        private void executeItemTextSearch(JsonObject jsonArgs){
            //Bloqueia execução em duplo chamamento
            if (ControllerDataPDV.getInstance().isExistKeyAvoidingDoubleOccurrence(ScreenPDV.ENUM_EVENT_PROCESS_PDV.FIND_PRODUCT_BY_TEXT.toString())){
                // A search is already in flight, since the key set below is cleared only when
                // processReturnThread finishes.
                System.out.println("Bloqueado por duplo chamamento/rápida digitação/Time do operador diverso do ambiente");
                return;
            }
            // Set before the thread starts; the finally block in processReturnThread removes it,
            // so exactly one search result releases each key.
            ControllerDataPDV.getInstance().addKeyAvoidDoubleOccurrence(ScreenPDV.ENUM_EVENT_PROCESS_PDV.FIND_PRODUCT_BY_TEXT.toString());
            System.out.println("executeItemTextSearch-a");
            final ConfigurationApp cfg = ConfigurationApp.getInstance();
            cfg.addMsgToLog("executeItemTextSearch", "Vou procurar produto no Servidor Live");
            // A second guard: while the previous search thread is alive the user gets an
            // informational message and no new thread starts.
            if (backgroundThreadSearchProducts != null){
                System.out.println("executeItemTextSearch-b");
                if (backgroundThreadSearchProducts.isAlive()) {
                    System.out.println("executeItemTextSearch-c");
                    cfg.showMsg("Em processamento", "Aguarde o processamento terminar para continuar com outra consulta", Alert.AlertType.INFORMATION);
                    System.out.println("executeItemTextSearch-d");
                    return;
                }
            }
            try{
                System.out.println("executeItemTextSearch-e");
                // The inner anonymous Runnable is invoked directly with run(), so its body runs on
                // this background thread, not on the FX thread.
                Runnable runnable = () -> {
                    JsonObjectBuilder json = Json.createObjectBuilder();
                    showAnimatedProcessSearch("Processando... aguarde...", true);
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Outside contingency mode the search goes to the server
                                // application; in contingency mode it goes to CommLocalDB with the
                                // same arguments.
                                if (!cfg.isContingenciaQuabeTo()) {
                                    CommServerApplication commServerApplication = CommServerApplication.getInstance();
                                    String sReturn = commServerApplication.sendDataToServer(cfg.getConfigFile().getProperty("url_app"),
                                            "/060_EST/MainEntranceNoTransaction",
                                            "cmd=EST_032_QUICK_SEARCH",
                                            commServerApplication.formatParametersLoadProducts(cfg, jsonArgs.getString("text_search"), jsonArgs.getString("id_est125")));
                                    // A null reply is turned into a result of "-" with an
                                    // explanatory msg, so processReturnThread takes its error
                                    // branch and shows the message.
                                    if (sReturn == null) {
                                        json.add("msg", "Ao solicitar listagem dos produtos " + cfg.getConfigFile().getProperty("url_app") + " Resposta: " + sReturn);
                                        json.add("result", "-");
                                        Platform.runLater(() -> processReturnThread(json.build()));
                                    } else {
                                        //Processe o retorno...
                                        JsonObject jsonResultProducts = commServerApplication.parserResultServerToJsonWithoutMsg(sReturn);
                                        // Every outcome, success, null reply or exception, ends in
                                        // processReturnThread on the FX thread, and that is where
                                        // the table is filled and the double-call key released.
                                        Platform.runLater(() -> processReturnThread(jsonResultProducts));
                                    }
                                }else{
                                    JsonObject jsonResultProducts = CommLocalDB.getInstance().executeSearchProducts(jsonArgs);
                                    Platform.runLater(() -> processReturnThread(jsonResultProducts));
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                // Exceptions are turned into the same shape, result "-" plus msg,
                                // so they are shown through the normal result path instead of
                                // being lost on this thread.
                                JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
                                jsonObjectBuilder.add("msg", e.getMessage());
                                jsonObjectBuilder.add("result", "-");
                                JsonObject jsonError = jsonObjectBuilder.build();
                                Platform.runLater(() -> processReturnThread(jsonError));
                            }

                        }
                    }.run();

                };
                backgroundThreadSearchProducts = new Thread(runnable);
                // As a daemon, a search still waiting on the server does not keep the JVM alive
                // when the application exits.
                backgroundThreadSearchProducts.setDaemon(true);
                backgroundThreadSearchProducts.start();
            }catch (Exception e){
                e.printStackTrace();
                cfg.showMsg("Falha em executeItemTextSearch", e.getMessage(), Alert.AlertType.ERROR);
                cfg.addMsgToLog("executeItemTextSearch", e.getMessage());
            }
        }

        /**
         * Retorno da thread da pesquisa rápida
         * @param jsonObjectResult
         */
        public void processReturnThread(JsonObject jsonObjectResult ){
            try {
                final ConfigurationApp cfg = ConfigurationApp.getInstance();
                cfg.addMsgToLog("processReturnThread-TableProduct", jsonObjectResult.toString());
                showAnimatedProcessSearch("", false);
                // "+" means success and fills the table. "I" also fills it but first puts msg in
                // the status label. Any other result shows msg as an error and returns, and the
                // finally block still releases the key.
                if (!jsonObjectResult.getString("result").equalsIgnoreCase("+")) {
                    if (!jsonObjectResult.getString("result").equalsIgnoreCase("I")) {
                        cfg.showMsg("Resultado da consulta", jsonObjectResult.getString("msg"), Alert.AlertType.ERROR);
                        return;
                    } else {
                        showAnimatedProcessSearch(jsonObjectResult.getString("msg"), false);
                    }
                }
                try {
                    ObservableList listItens = FXCollections.observableArrayList();
                    JsonObject jsonObjectItemProduct;
                    int i = 0;
                    // i is incremented before each lookup, so keys are read as e120_1, e120_2, ...
                    // and the loop stops at the first missing one; with two products present i
                    // ends at 3 and two rows are built.
                    do {
                        i++;
                        jsonObjectItemProduct = jsonObjectResult.getJsonObject("e120_" + i);
                        if (jsonObjectItemProduct == null) {
                            break;
                        }
                        Map itemProductMap = new HashMap();
                        itemProductMap.put("n_descricao", jsonObjectItemProduct.getString("desc"));
                        itemProductMap.put("n_apresentacao", jsonObjectItemProduct.getString("apres"));
                        itemProductMap.put("n_fabricante", jsonObjectItemProduct.getString("n_fab"));
                        itemProductMap.put("n_grupo", jsonObjectItemProduct.getString("n_grp"));
                        itemProductMap.put("n_local", jsonObjectItemProduct.getString("local"));
                        // Stock and id are read with getInt, the rest with getString; a missing
                        // key or a wrong type throws, and the catch below shows the error while
                        // the old rows stay, because the clear happens after the loop.
                        itemProductMap.put("n_estoque", jsonObjectItemProduct.getInt("estq"));
                        itemProductMap.put("p_venda", jsonObjectItemProduct.getString("p_vda"));
                        // id_est120 is stored in the row map even though no column shows it; the
                        // options button, double click and Enter read it from here.
                        itemProductMap.put("id_est120", jsonObjectItemProduct.getInt("i_120"));
                        listItens.add(itemProductMap);
                    } while (true);
                    // Old rows are removed only once the whole reply has been parsed, so the table
                    // is replaced in one step.
                    tableViewProducts.getItems().clear();
                    if (listItens != null) {
                        tableViewProducts.getItems().addAll(listItens);
                    }
                    // After the loop i is at least 1, so focus always moves to the table; the size
                    // check inside keeps an empty result from selecting row 0.
                    if (i > 0) {
                        // Focus and selection are queued instead of done at once, so they run
                        // after the new items have been placed in the table.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                tableViewProducts.requestFocus();
                                if(tableViewProducts.getItems().size() > 0) {
                                    tableViewProducts.getSelectionModel().select(0);
                                    tableViewProducts.getFocusModel().focus(0);
                                }
                            }
                        });
                    }
                    cfg.addMsgToLog("processReturnThread-TableProduct.END", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    cfg.showMsg("Falha em processReturnThread", e.getMessage(), Alert.AlertType.ERROR);
                    cfg.addMsgToLog("processReturnThread", e.getMessage());
                }
            }finally{
                // Runs on every exit, including the early return for an error result, so the next
                // search is not blocked by a finished one.
                ControllerDataPDV.getInstance().removeKeyAvoidDoubleOccurrence(ScreenPDV.ENUM_EVENT_PROCESS_PDV.FIND_PRODUCT_BY_TEXT.toString());
            }
        }

        /**
         * Exibe a movimentação do item
         */
        private void showMovimentItem(int i_120){
            ConfigurationApp cfg = ConfigurationApp.getInstance();
            try {
                ScreenBrowser screenBrowser = new ScreenBrowser();
                // The browser window is owned by the stage given through setStageScreen; if that
                // setter was never called, null is passed.
                screenBrowser.setMyWindow(aOwnStage);
                CommServerApplication commServerApplication = CommServerApplication.getInstance();
                // The URL is url_app, then the page path, then the base parameters from getURLBase
                // with the extra id_cfg103 argument, then the product id and isFromPDV=true.
                String sUrlEstoque = cfg.getConfigFile().getProperty("url_app") +
                        "/060_EST/Products_Moves?" +
                        commServerApplication.getURLBase(cfg, "&id_cfg103=21") +
                        "&id_est120=" + String.valueOf(i_120) +
                        "&isFromPDV=true";
                System.out.println("URL:" + sUrlEstoque);
                // The movements page opens in a 1000 by 450 window titled for the item.
                screenBrowser.showPageFromURL(sUrlEstoque,"Movimentação do ítem",1000,450);
            }catch (Exception e){
                e.printStackTrace();
                cfg.showMsg("Falha ao exibir screen showPageToLink", e.getMessage(), Alert.AlertType.ERROR);
                cfg.addMsgToLog("showPageToLink", e.getMessage());
            }
        }

        /**
         * Exibe o caderno de faltas para que o usuário tente adicionar um item
         */
         private void showFaultLackItem(int i_120_Selecionado){
            ConfigurationApp cfg = ConfigurationApp.getInstance();
            try {
                ScreenBrowser screenBrowser = new ScreenBrowser();
                screenBrowser.setMyWindow(aOwnStage);
                CommServerApplication commServerApplication = CommServerApplication.getInstance();
                // Built the same way as the movements URL, but with the Products_Lack page and its
                // own id_cfg103 value.
                String sUrlFaltas = cfg.getConfigFile().getProperty("url_app") +
                        "/060_EST/Products_Lack?" +
                        commServerApplication.getURLBase(cfg, "&id_cfg103=55") +
                        "&id_est120=" + String.valueOf(i_120_Selecionado) +
                        "&isFromPDV=true";
                System.out.println("URL:" + sUrlFaltas);
                // The faults notebook page opens in an 850 by 300 window.
                screenBrowser.showPageFromURL(sUrlFaltas,"Adicionar item no caderno de faltas",850,300);
            }catch (Exception e){
                e.printStackTrace();
                cfg.showMsg("Falha ao exibir screen showPageToLink", e.getMessage(), Alert.AlertType.ERROR);
                cfg.addMsgToLog("showPageToLink", e.getMessage());
            }
        }

        /**
         * Exibe a encomenda do item
         * @param i_120_Selecionado
         */
        private void showPackageItem(int i_120_Selecionado){
            ConfigurationApp cfg = ConfigurationApp.getInstance();
            try {
                ScreenBrowser screenBrowser = new ScreenBrowser();
                screenBrowser.setMyWindow(aOwnStage);
                CommServerApplication commServerApplication = CommServerApplication.getInstance();
                //070_FAT/Products_Package
                String sUrlOrdem = cfg.getConfigFile().getProperty("url_app") +
                        "/070_FAT/Products_Package?" +
                        commServerApplication.getURLBase(cfg, "&id_cfg103=56") +
                        "&id_est120=" + String.valueOf(i_120_Selecionado) +
                        "&isFromPDV=true";
                System.out.println("URL:" + sUrlOrdem);
                // The order page opens in a 1000 by 500 window.
                screenBrowser.showPageFromURL(sUrlOrdem,"Adicionar item para encomendas",1000,500);
            }catch (Exception e){
                e.printStackTrace();
                cfg.showMsg("Falha ao exibir screen showPackageItem", e.getMessage(), Alert.AlertType.ERROR);
                cfg.addMsgToLog("showPackageItem", e.getMessage());
            }
        }

    @Override
    public Stage getStageScreen() {
        // Returns the stage that was stored by setStageScreen, or null before it is called.
        return aOwnStage;
    }

    @Override
    public void setStageScreen(Stage aOwnStage) {
        // Must be called before any options menu entry is used if the browser windows should have
        // this stage as owner.
        this.aOwnStage = aOwnStage;
    }
}
