/*
 * Shows a modal dialog where the user searches customers by text and picks one for the PDV screen
 * that opened it. showTableCustomer builds the search bar, the table and the busy indicator, then
 * runs a first search with the last word typed. executeCustomerTextSearch starts
 * runTask_SearchCustomers on a daemon thread, which asks the server (unless the PDV is in
 * contingency) and posts each outcome back to the FX thread through processReturnThread, which
 * fills the table. Double-click or Enter on a row sends its id_car110 to ScreenPDV_Customer, and
 * the per-row Options button opens a menu that shows that customer's NFC-e/NF-e movements in a
 * browser window. showTableCustomer must run first, because it sets the search field, the scene
 * and the caller that the other methods use.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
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
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Description: Dialog listing the customers found by a text search.
 * 
 */
public class ScreenPDV_TableCustomer {
    /**
     * Rows are plain Maps with the keys n_name and id_car110, filled by processReturnThread and
     * read by the column factories and selection handlers.
     */
    private TableView                                                                             tableViewCustomer      = new TableView();
    /**
     * Its visibility is also the busy flag: executeCustomerTextSearch refuses a new search while
     * it is shown, and processReturnThread hides it again.
     */
    private ProgressIndicator                                                                     progressWait           = new ProgressIndicator();
    private Thread                                                                                thSearch;
    /**
     * Owner window passed to the browser screen that shows customer movements.
     */
    private Stage                                                                                 aOwnStage              = null;
    private ScreenPDV_Customer                                                                    screenPDV_Customer;
    /**
     * Set by a row's Options button just before its menu appears, and read by the menu item's
     * handler, so the menu always acts on the row whose button was pressed.
     */
    private int                                                                                   iId_car110_Selected    = 0;
    private TextField                                                                             textSearch             = null;
    /**
     * User-data tags that let the shared click handler tell the search button from the movements
     * menu item.
     */
    private static int                                                                            BTN_FIND_CUSTOMER      = 1;
    private static int                                                                            BTN_ORDER_CUSTOMER      = 2;
    /**
     * Kept in a field so the Options context menu, built inside a table cell, can be anchored to
     * this dialog's window.
     */
    private Scene                                                                                 mySecondScene           = null;
    /**
     * Handler when click buttons
     */
    EventHandler<ActionEvent> eventHandlerClickOptions = new EventHandler<ActionEvent>() {
                                                           @Override
                                                           public void handle(ActionEvent event) {
                                                               ConfigurationApp configuration = ConfigurationApp.getInstance();
                                                               try {
                                                                   // The search button sends the current field text and
                                                                   // then gives focus back to the field, so the user
                                                                   // can keep typing.
                                                                   if ((event.getSource() instanceof Button) &&
                                                                       ((Button) event.getSource()).getUserData().equals(BTN_FIND_CUSTOMER)) {
                                                                       fireSearch(textSearch.getText());
                                                                       textSearch.requestFocus();
                                                                   }
                                                                   // The movements item acts on the id stored when its
                                                                   // row's Options button was clicked.
                                                                   if ((event.getSource() instanceof MenuItem) &&
                                                                               ((MenuItem) event.getSource()).getUserData().equals(BTN_ORDER_CUSTOMER)) {
                                                                       showMovimentNFe_NFC_e_Customer(iId_car110_Selected);
                                                                   }
                                                               } catch (Exception e) {
                                                                   // Any failure is printed, shown to the user and
                                                                   // written to the application log, and the dialog
                                                                   // stays open.
                                                                   e.printStackTrace();
                                                                   configuration.showMsg("Falha em eventHandlerClickOptions", e.getMessage(), Alert.AlertType.ERROR);
                                                                   configuration.addMsgToLog("eventHandlerClickOptions", e.getMessage());
                                                               }
                                                           }
                                                       };
    
    /**
     * Dialog showing the customers found by the search
     * 
     * @param privWindow
     */
    public void showTableCustomer(Stage privWindow, ScreenPDV_Customer privScreenPDV_Customer, String lastWordSearch) {
        ConfigurationApp configuration = ConfigurationApp.getInstance();
        // Both references are kept in fields because the selection handlers and the movements
        // screen use them after this method has built the window.
        this.screenPDV_Customer = privScreenPDV_Customer;
        this.aOwnStage = privWindow;
        try {
            Stage myDialog = new Stage();
            myDialog.setTitle("Resultado da consulta dos clientes");
            myDialog.setResizable(false);
            BorderPane myPane = new BorderPane();
            // A 600 by 350 scene with a BorderPane: search bar on top, table in the center, busy
            // indicator at the bottom.
            mySecondScene = new Scene(myPane, 600, 350);
            mySecondScene.getStylesheets().clear();
            // The stylesheet path is turned into a file URL, with backslashes replaced by forward
            // slashes so Windows paths also load.
            mySecondScene.getStylesheets().add("file:///" + configuration.getCSSFile().getAbsolutePath().replace("\\", "/"));
            
            GridPane myGridSearch = new GridPane();
            ColumnConstraints myColumn1 = new ColumnConstraints();
            // The search field gets 90% of the bar width and the button the remaining 10%.
            myColumn1.setPercentWidth(90);
            ColumnConstraints myColumn2 = new ColumnConstraints();
            myColumn2.setPercentWidth(10);
            
            textSearch = new TextField();
            textSearch.setId("textField_Top_Search");
            textSearch.setText(lastWordSearch); // Last word of search
            Button btn_Search_Top = new Button();
            btn_Search_Top.setId("btn_Search_Generical");
            btn_Search_Top.setUserData(BTN_FIND_CUSTOMER);
            btn_Search_Top.setOnAction(eventHandlerClickOptions);
            // In the field, Escape closes the dialog and Enter fires the search button, so a typed
            // search goes through the same handler as a click.
            textSearch.setOnKeyReleased((KeyEvent t) -> {
                if (t.getCode() == KeyCode.ESCAPE) {
                    myDialog.close();
                    t.consume();
                }
                if (t.getCode() == KeyCode.ENTER) {
                    btn_Search_Top.fire();
                    t.consume();
                }
            });
            myGridSearch.getColumnConstraints().addAll(myColumn1, myColumn2);
            myGridSearch.add(textSearch, 0, 0);
            myGridSearch.add(btn_Search_Top, 1, 0);
            /**
             * Columns and rows definition to be showed when result did to search
             * by them
             */
            TableColumn columnName = new TableColumn("Nome");
            // MapValueFactory reads the n_name entry of each row Map as the cell text.
            columnName.setCellValueFactory(new MapValueFactory("n_name"));
            columnName.setMinWidth(350);
            columnName.setId("column_alignLeft");
            
            TableColumn columnDetails = new TableColumn("Detalhes");
            // The Details column has no value factory, so its cells get a null item; only the
            // empty flag decides whether a row shows the Options button.
            Callback<TableColumn<Map, String>, TableCell<Map, String>> cellFactoryAvailable = (TableColumn<Map, String> p) -> {
                final TableCell<Map, String> cell = new TableCell<Map, String>() {
                    final Button btn = new Button("Opções...");
                    
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty cells below the last data row must drop the button, or a reused
                        // cell would keep showing it.
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // The row is looked up at click time through getIndex, so a cell
                            // reused for another row still acts on the row it shows when clicked.
                            btn.setOnAction((ActionEvent event) -> {
                                final ContextMenu contextMenu = new ContextMenu();
                                // Stores the row's customer id for the menu handler, and takes the
                                // row's name to label the single menu item.
                                iId_car110_Selected = Integer.parseInt(((Map) getTableView().getItems().get(getIndex())).get("id_car110").toString());
                                String n_Label = ((Map) getTableView().getItems().get(getIndex())).get("n_name").toString();
                                MenuItem msgPage = new MenuItem("Visualizar produtos movimentados via NFC-e/NF-e de " + n_Label);
                                msgPage.setUserData(BTN_ORDER_CUSTOMER);
                                msgPage.setOnAction(eventHandlerClickOptions);
                                contextMenu.getItems().addAll(msgPage);
                                contextMenu.show(mySecondScene.getWindow());
                            });
                            setGraphic(btn);
                            setText(null);
                        }
                    }
                };
                return cell;
            };
            columnDetails.setCellFactory(cellFactoryAvailable);
            
            // A double-click on a row picks that customer and closes the dialog; a double-click on
            // a column header is ignored, so sorting by header does not select anything.
            tableViewCustomer.setOnMouseClicked((MouseEvent t) -> {
                if (t.getClickCount() == 2) {
                    if (t.getTarget() instanceof TableColumnHeader) {
                        return; // Header click
                    }
                    selectCustomerToPDV(Integer.parseInt(((Map) tableViewCustomer.getSelectionModel().getSelectedItem()).get("id_car110").toString()));
                    myDialog.close();
                }
            });
            // Registered as a filter, so it runs before the table's own key handling; Escape sends
            // focus back to the search field instead of closing the dialog.
            tableViewCustomer.addEventFilter(KeyEvent.KEY_RELEASED, (KeyEvent t) -> {
                if (t.getCode() == KeyCode.ESCAPE) {
                    textSearch.requestFocus();
                    t.consume();
                    return;
                }
                if (t.getCode() == KeyCode.ENTER) {
                    // Enter on a header is ignored, as for mouse clicks; otherwise the selected
                    // row is sent to the caller and the dialog closes.
                    if (t.getTarget() instanceof TableColumnHeader) {
                        return; // Header click
                    }
                    selectCustomerToPDV(Integer.parseInt(((Map) tableViewCustomer.getSelectionModel().getSelectedItem()).get("id_car110").toString()));
                    t.consume();
                    myDialog.close();
                    return;
                }
            });
            // Fill the columns with fields of each cell and respective data
            tableViewCustomer.getColumns().add(columnName);
            tableViewCustomer.getColumns().add(columnDetails);
            myPane.setTop(myGridSearch);
            myPane.setCenter(tableViewCustomer);
            // The indicator is kept small and hidden until a search starts.
            progressWait.setMaxHeight(35);
            progressWait.setMaxWidth(35);
            progressWait.setVisible(false);
            progressWait.setId("progressIndicator");
            myPane.setBottom(progressWait);
            myDialog.getIcons().add(configuration.getIconImage("", "favicon.png"));
            myDialog.setScene(mySecondScene);
            // Application-modal and owned by the caller's window; showAndWait blocks the caller
            // until the dialog closes.
            myDialog.initModality(Modality.APPLICATION_MODAL);
            myDialog.initOwner(privWindow);
            myDialog.centerOnScreen();
            // Execute request
            fireSearch(textSearch.getText()); // Last word searched
            myDialog.showAndWait();
        } catch (Exception e) {
            configuration.showMsg("Falha em showTableCustomer", e.getMessage(), Alert.AlertType.ERROR);
            configuration.addMsgToLog("showTableCustomer", e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Show customer movements in NFC-e and NF-e
     * @param privIdCar110 
     */
    private void showMovimentNFe_NFC_e_Customer(int privIdCar110) {
        // Builds the URL from the configured url_app, the ListView_Products_By_Customer path, the
        // base parameters from CommServerApplication with id_cfg103=28, then id_car110 and
        // isFromPDV; for id 42 it ends in "&id_car110=42&isFromPDV=true".
        ConfigurationApp configuration = ConfigurationApp.getInstance();
        try {
            // Load page to show movement on internet browser
            ScreenBrowser screenBrowser = new ScreenBrowser();
            screenBrowser.setMyWindow(aOwnStage);
            CommServerApplication commServer = CommServerApplication.getInstance();
            String fullUrl = configuration.getConfigFile().getProperty("url_app") + "/070_FAT/ListView_Products_By_Customer?" + commServer.getURLBase(configuration, "&id_cfg103=28");
            fullUrl += // ID of customer
                    "&id_car110=" + privIdCar110;
            fullUrl += "&isFromPDV=true";
            System.out.println("URL:" + fullUrl);
            // The page opens in a 1000 by 550 browser window owned by the stage given to
            // showTableCustomer.
            screenBrowser.showPageFromURL(fullUrl, "Itens movimentados por cliente", 1000d, 550d);
            } catch (Exception e) {
            e.printStackTrace();
            configuration.showMsg("Falha ao exibir screen showPageToLink", e.getMessage(), Alert.AlertType.ERROR);
            configuration.addMsgToLog("showPageToLink", e.getMessage());
        }
    }
    /**
     * Select customer to return to PDV
     */
    private void selectCustomerToPDV(int privIdCar110) {
        // Sends {"id_car110": id, "id_cpf": ""} to the customer screen with action code 2; that
        // screen decides what the selection does.
        JsonObjectBuilder objJSon = Json.createObjectBuilder();
        objJSon.add("id_car110", privIdCar110);
        objJSon.add("id_cpf", "");
        screenPDV_Customer.interpreteButtonClick(2, objJSon.build());
    }
    /**
     * Initiate search
     * @param textSearch 
     */
    private void fireSearch(String textSearch) {
        // Wraps the text as {"text_search": text}, which runTask_SearchCustomers reads back on the
        // worker thread.
        JsonObjectBuilder objJSon = Json.createObjectBuilder();
        objJSon.add("text_search", textSearch);
        executeCustomerTextSearch(objJSon.build());
    }
    /**
     * Execute load in thread
     * @param argForSearch 
     */
    private void executeCustomerTextSearch(final JsonObject argForSearch) {
        ConfigurationApp configuration = ConfigurationApp.getInstance();
        // Only one search may run at a time: the indicator stays visible until processReturnThread
        // hides it, so a second search in the meantime just shows a notice.
        if (progressWait.isVisible()) {
            configuration.showMsg("Em processamento", "Aguarde o processamento terminar para continuar com outra consulta", Alert.AlertType.INFORMATION);
            return;
        }
        try {
            // Shown here on the FX thread before the worker starts, so the busy flag is already
            // set when control returns to the caller.
            progressWait.setVisible(true);
            // Create a Runnable
            Runnable task2 = new Runnable() {
                public void run() {
                    runTask_SearchCustomers(argForSearch);
                }
            };
            // Run the task in a background thread
            Thread backgroundThread = new Thread(task2);
            // Terminate the running thread if the application exits
            backgroundThread.setDaemon(true);
            // Start the thread
            backgroundThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            configuration.showMsg("Falha em executeCustomerTextSearch", e.getMessage(), Alert.AlertType.ERROR);
            configuration.addMsgToLog("executeCustomerTextSearch", e.getMessage());
        }
    }

    /**
     * Task to get data from server
     */
    public void runTask_SearchCustomers(final JsonObject vProds) {
        // Runs on the worker thread and never touches the table directly: each outcome (server
        // answer, no answer, contingency or exception) becomes a JSON object posted to
        // processReturnThread through Platform.runLater, and a failure carries result "-" and a
        // msg.
        JsonObjectBuilder returnOper = Json.createObjectBuilder();
        try {
            ConfigurationApp configuration = ConfigurationApp.getInstance();
            // In contingency mode no request is made, because customer search only works online.
            if (!configuration.isContingenciaQuabeTo()) {
                CommServerApplication commServer = CommServerApplication.getInstance();
                String primaryString = "cmd=CAR_015_LIST_CUSTOMER";
                // The search text is formatted into the extra request parameters, which go with
                // cmd=CAR_015_LIST_CUSTOMER to the 040_CAR MainEntranceNoTransaction endpoint.
                var adicionalSendMoreData = commServer.formatParametersLoadCustomers(configuration, vProds.getString("text_search"));
                String jsonReturnProds = commServer.sendDataToServer(configuration.getConfigFile().getProperty("url_app"), "/" + "040" + "_" + "CAR" + "/" + "MainEntranceNoTransaction", primaryString, adicionalSendMoreData);
                // A null reply becomes result "-", so processReturnThread shows the message and
                // hides the indicator instead of leaving the dialog busy.
                if (jsonReturnProds == null) {
                    returnOper.add("msg", "Ao solicitar listagem dos clientes " + configuration.getConfigFile().getProperty("url_app") + " Resposta: " + jsonReturnProds);
                    returnOper.add("result", "-");
                    Platform.runLater(() -> {
                        processReturnThread(returnOper.build());
                    });
                    return;
                }
                // Get the return custom made to return data at every part of
                // QuabeTo
                JsonObject objReturnResult = commServer.parserResultServerToJsonWithoutMsg(jsonReturnProds);
                // 3. Parser data et list
                Platform.runLater(() -> {
                    processReturnThread(objReturnResult);
                });
            } else { // Situação de tentativa de contigência
                returnOper.add("msg", "Seu PDV está em modo CONTINGÊNCIA. Para clientes tal processo inexiste. Apenas o ONLINE para clientes");
                returnOper.add("result", "-");
                Platform.runLater(() -> {
                    processReturnThread(returnOper.build());
                });
            }
        } catch (Exception e) {
            // Exceptions are not rethrown; they become a "-" result so the indicator is still
            // cleared on the FX thread.
            returnOper.add("msg", "Falha em runTask_SearchCustomers. Mensagem: " + e.getMessage());
            returnOper.add("result", "-");
            Platform.runLater(() -> {
                processReturnThread(returnOper.build());
            });
        }
    }
    /**
     * Process return from thread
     */
    public void processReturnThread(JsonObject returnJSON) {
        // Hidden first, so the busy flag clears on every outcome, including the early return
        // below.
        progressWait.setVisible(false);
        ConfigurationApp configuration = ConfigurationApp.getInstance();
        // Only result "+" (any case) counts as success; anything else shows the server or error
        // message and leaves the current rows unchanged.
        if (!returnJSON.getString("result").equalsIgnoreCase("+")) {
            configuration.showMsg("Resultado da consulta", returnJSON.getString("msg"), Alert.AlertType.WARNING);
            return;
        }
        try {
            ObservableList<Map<String, Object>> loadProdLoc = FXCollections.observableArrayList();
            int sqNumber = 0;
            // Customers come as numbered keys car110_1, car110_2, … and reading stops at the first
            // missing number; with car110_1 and car110_2 present, sqNumber reaches 3, car110_3 is
            // null and two rows are loaded.
            while (true) {
                sqNumber++;
                JsonObject vProdsL = returnJSON.getJsonObject("car110" + "_" + String.valueOf(sqNumber));
                if (vProdsL == null) {
                    break;
                }
                Map<String, Object> prodInfo = new HashMap<String, Object>();
                prodInfo.put("n_name", String.valueOf(vProdsL.getString("nome")));
                prodInfo.put("id_car110", vProdsL.getInt("id_car110"));
                loadProdLoc.add(prodInfo);
            }
            // Show list of customers
            tableViewCustomer.getItems().clear();
            tableViewCustomer.getItems().addAll(loadProdLoc);
            if (sqNumber > 0) {
                // Focus and selection of the first row are posted to run later on the FX thread,
                // after the new items are in place, so Enter can pick a row at once.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        tableViewCustomer.requestFocus();
                        tableViewCustomer.getSelectionModel().select(0);
                        tableViewCustomer.getFocusModel().focus(0);
                    }
                });
            }
            progressWait.setVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
            configuration.showMsg("Falha em processReturnThread", e.getMessage(), Alert.AlertType.ERROR);
            configuration.addMsgToLog("processReturnThread", e.getMessage());
        }
    }
}
