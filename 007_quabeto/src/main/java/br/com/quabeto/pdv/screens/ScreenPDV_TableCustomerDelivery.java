/*
 * Shows a modal dialog listing delivery customers from a JSON object the caller already holds, so
 * no server request happens here. showTableResultCustomerDelivery builds the name, phones and
 * addresses columns, fills them through showJsonToTable before showing the window, and selects the
 * first row. Double-click or Enter sends the row's id_del100 back to ScreenPDV_DeliveryRecipient
 * and closes the dialog.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.engines.ConfigurationApp;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Description: Dialog listing the delivery customers to select a caller.
 * 
 */
public class ScreenPDV_TableCustomerDelivery {
    /**
     * Rows are Maps with the keys n_name, n_phones, n_address and id_del100, built by
     * showJsonToTable.
     */
    private TableView                                                                             tableViewCustomerDelivery = new TableView();
    /**
     * Caller that receives the chosen delivery customer; set on each call to
     * showTableResultCustomerDelivery.
     */
    private ScreenPDV_DeliveryRecipient                                                           screenPDV_DeliveryRecipient;

    /**
     * ofertWeek must hold an array_cli array; each entry needs nome, id_del100, array_fone and
     * array_end, or showJsonToTable throws and the error is shown and logged.
     */
    public void showTableResultCustomerDelivery(Stage privWindow, ScreenPDV_DeliveryRecipient privScreenPDV_DeliveryRecipient, JsonObject ofertWeek) {
        ConfigurationApp configuration = ConfigurationApp.getInstance();
        this.screenPDV_DeliveryRecipient = privScreenPDV_DeliveryRecipient; // Point to class screen
        try {
            Stage myDialog = new Stage();
            myDialog.setTitle("Resultado da consulta dos clientes DELIVERY");
            myDialog.setResizable(false);
            BorderPane myPane = new BorderPane();
            // 800 pixels wide to fit the minimum column widths of 300, 200 and 300.
            Scene myScene = new Scene(myPane, 800, 350);
            myScene.getStylesheets().clear();
            // The stylesheet path becomes a file URL with forward slashes, so Windows paths also
            // load.
            myScene.getStylesheets().add("file:///" + configuration.getCSSFile().getAbsolutePath().replace("\\", "/"));
            
            /**
             * Columns and rows definition to be showed when result did to search
             * by them
             */
            TableColumn columnName = new TableColumn("Nome");
            columnName.setCellValueFactory(new MapValueFactory("n_name"));
            columnName.setMinWidth(300);
            columnName.setId("column_alignLeft");
            
            TableColumn columnPhones = new TableColumn("Telefone(s)");
            columnPhones.setCellValueFactory(new MapValueFactory("n_phones"));
            columnPhones.setMinWidth(200);
            columnPhones.setId("column_alignLeft");
            
            TableColumn columnAddress = new TableColumn("Endereço(s)");
            columnAddress.setCellValueFactory(new MapValueFactory("n_address"));
            columnAddress.setMinWidth(300);
            columnAddress.setId("column_alignLeft");
            
            // A double-click on a row sends its id_del100 to the caller and closes the dialog; a
            // double-click on a column header is ignored.
            tableViewCustomerDelivery.setOnMouseClicked((MouseEvent t) -> {
                if (t.getClickCount() == 2) {
                    if (t.getTarget()instanceof TableColumnHeader) {
                        return; // Header click
                    }
                    selectCustomerToCaller(Integer.parseInt(((Map) tableViewCustomerDelivery.getSelectionModel().getSelectedItem()).get("id_del100").toString()));
                    myDialog.close();
                }
            });
            // As a filter this runs before the table's own keys. Escape returns without consuming
            // the event, so the table handles it as usual; Enter sends the selected row and closes
            // the dialog.
            tableViewCustomerDelivery.addEventFilter(KeyEvent.KEY_RELEASED, (KeyEvent t) -> {
                if (t.getCode() == KeyCode.ESCAPE) {
                    return;
                }
                if (t.getCode() == KeyCode.ENTER) {
                    selectCustomerToCaller(Integer.parseInt(((Map) tableViewCustomerDelivery.getSelectionModel().getSelectedItem()).get("id_del100").toString()));
                    myDialog.close();
                    t.consume();
                    return;
                }
            });
            // Fill the columns with fields of each cell and respective data
            tableViewCustomerDelivery.getColumns().add(columnName);
            tableViewCustomerDelivery.getColumns().add(columnPhones);
            tableViewCustomerDelivery.getColumns().add(columnAddress);

            // Set data in table view
            showJsonToTable(ofertWeek);
            
            // The table takes the top region of the BorderPane; the other regions stay empty.
            myPane.setTop(tableViewCustomerDelivery); // Show the window with
            // table pack and result
            myDialog.getIcons().add(configuration.getIconImage("", "favicon.png"));
            myDialog.setScene(myScene);
            myDialog.initModality(Modality.APPLICATION_MODAL);
            myDialog.initOwner(privWindow);
            myDialog.centerOnScreen();
            myDialog.showAndWait();
        } catch (Exception e) {
            configuration.showMsg("Falha em showTableCustomerDelivery", e.getMessage(), Alert.AlertType.ERROR);
            configuration.addMsgToLog("showTableCustomerDelivery", e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Show result to table
     */
    private void showJsonToTable(JsonObject vTabs) {
        ObservableList<Map<String, Object>> loadGeneric = FXCollections.observableArrayList();
        // Builds one row Map per entry of array_cli, in array order.
        for (int tabeleActual = 0; tabeleActual < vTabs.getJsonArray("array_cli").size(); tabeleActual++) {
            JsonObject objTab = vTabs.getJsonArray("array_cli").getJsonObject(tabeleActual);
            Map<String, Object> dadosTab = new HashMap<String, Object>();
            dadosTab.put("n_name", objTab.getString("nome"));
            dadosTab.put("id_del100", objTab.getInt("id_del100"));
            // Phones are joined with " , "; two entries "1111" and "2222" give "1111 , 2222".
            StringBuilder concatJson = new StringBuilder();
            for (int pos = 0; pos < objTab.getJsonArray("array_fone").size(); pos++) {
                if (concatJson.length() > 0) {
                    concatJson.append(" , ");
                }
                concatJson.append(objTab.getJsonArray("array_fone").getJsonObject(pos).getString("fone"));
            }
            dadosTab.put("n_phones", concatJson.toString());
            // The builder is cleared and reused for the addresses, so phone text does not leak
            // into them.
            concatJson.setLength(0);
            for (int pos = 0; pos < objTab.getJsonArray("array_end").size(); pos++) {
                if (concatJson.length() > 0) {
                    concatJson.append(" , ");
                }
                // Each address is lograd + "," + num, and addresses are joined with " , "; for
                // example "Rua A,10 , Rua B,5".
                concatJson.append(objTab.getJsonArray("array_end").getJsonObject(pos).getString("lograd") + "," + objTab.getJsonArray("array_end").getJsonObject(pos).getString("num"));
            }
            dadosTab.put("n_address", concatJson.toString());
            loadGeneric.add(dadosTab);
        }
        // Replaces any previous rows, then focuses and selects the first row for keyboard use.
        tableViewCustomerDelivery.getItems().clear();
        tableViewCustomerDelivery.getItems().addAll(loadGeneric);
        tableViewCustomerDelivery.requestFocus();
        tableViewCustomerDelivery.getSelectionModel().select(0);
        tableViewCustomerDelivery.getFocusModel().focus(0);
    }
    /**
     * Select customer to return to PDV
     * @param idDel100 
     */
    private void selectCustomerToCaller(int idDel100) {
        // Sends {"id_del100": id, "nome": "", "fone": ""} to the recipient screen with action code
        // 1; only the id is filled in.
        JsonObjectBuilder objJSon = Json.createObjectBuilder();
        objJSon.add("id_del100", idDel100);
        objJSon.add("nome", "");
        objJSon.add("fone", "");
        screenPDV_DeliveryRecipient.interpreteButtonClick(1, objJSon.build());
    }
}
