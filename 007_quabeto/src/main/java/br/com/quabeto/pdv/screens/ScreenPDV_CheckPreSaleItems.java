/*
 * Runs a modal window where the cashier confirms a pre-sale's items by typing or scanning barcodes
 * before the sale goes on. createAndShowCheckPreSale first loads the JSON items into
 * listItemsToCheck through initItemsToCheck. It then builds the window and blocks on showAndWait.
 * Each Enter or button press runs fireSearch, showItemsToTable and isAllOK in that order.
 * listItemsToCheck is the shared state: the search raises counts, the reset button sets them back
 * to zero, the table and row colours are rebuilt from it, and the window closes by itself once
 * every counted item matches its sale quantity.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.engines.ConfigurationApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.json.JsonArray;
import javax.json.JsonObject;

/**
 * One instance can be shown again: tableViewProducts and its columns outlive each call, while the
 * stage, the scene and the item list are rebuilt every time.
 */
public class ScreenPDV_CheckPreSaleItems {

    /**
     * Used both for the Scene size and, through it, for the fixed stage width and height further
     * down.
     */
    private static int WINDOW_WIDTH = 800;
    private static int WINDOW_HEIGHT = 470;

    /**
     * Rebuilt on every call; the button handler closes it to end showAndWait.
     */
    private Stage window_CheckPreSale = null;
    private Scene myScene = null;
    /**
     * The method's result, set true only inside the button handler right before it closes the
     * window after isAllOK passes.
     */
    private boolean isInfosValidated = false;

    // Tabela com os itens conferidos...
    private TableView tableViewProducts = new TableView();
    
    /**
     * One entry per pre-sale line, holding the sale quantity and the running checked count that
     * the search, reset, table and row colours all read.
     */
    private List<ItemToCheck> listItemsToCheck = new ArrayList<>();

    
    
    /**
     * Cria e mostra a tela de conferência de CHECAGEM dos itens do NFC-e
     * carregado via pré-venda
     *
     * @param myJSONAllCheckItems - JSON com os registros da pre-venda para serem checados
     * @return - true se todos os itens foram conferidos
     */
    public boolean createAndShowCheckPreSale(JsonObject myJSONAllCheckItems) {
        // On a repeat call the TableView still holds the last session's rows, so they are dropped
        // before the new list is shown.
        if (myScene != null) {
            tableViewProducts.getItems().clear();
            myScene = null;
        }

        if (window_CheckPreSale != null) {
            window_CheckPreSale = null;
        }

        // Must run before the title is set, since the title prints listItemsToCheck.size().
        initItemsToCheck(myJSONAllCheckItems);
        
        // Cleared so a success from an earlier call can't be returned when this window is closed
        // without finishing.
        isInfosValidated = false;
        window_CheckPreSale = new Stage();
        ConfigurationApp cfg = ConfigurationApp.getInstance();

        try {
            BorderPane rootPane = new BorderPane();
            rootPane.setId("root_Main_Screen");

            myScene = new Scene(rootPane, WINDOW_WIDTH, WINDOW_HEIGHT);
            
            // Sempre limpo e excluindo TODOS os CSS na memória...
            myScene.getStylesheets().clear();

            // Precisa usar FULL PATH...
            myScene.getStylesheets().add("file:///" + cfg.getCSSFile().getAbsolutePath().replace("\\", "/"));
            // A null fill leaves the scene background to the stylesheet and the root pane.
            myScene.setFill(null);

            GridPane gridPane = new GridPane();
            ColumnConstraints column_PROD = new ColumnConstraints();
            // The text field column takes 60% of the grid width and the button column 15%.
            column_PROD.setPercentWidth(60);
            ColumnConstraints column_BTN = new ColumnConstraints();
            column_BTN.setPercentWidth(15);

            gridPane.setPadding(new Insets(0, 10, 0, 10));

            Label lbl_Top_Product = new Label("Informe GTIN/EAN do item para conferência");

            // Há um TextField acima no container Top...
            final TextField textSearch = new TextField();
            textSearch.setId("textField_Top_Search");
            textSearch.setText("");
            
            // Botao adicionar...
            final Button btnAddProduct = new Button();
            btnAddProduct.setId("btn_Add_Item");            
            
            // The field is cleared and refocused after each attempt, hit or miss, so the next scan
            // starts from empty.
            btnAddProduct.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {                                               
                        // The table is rebuilt only on a match; a miss has already shown an error
                        // from fireSearch.
                        if(fireSearch(textSearch.getText(), 1)){ // 1 quantidade...
                            showItemsToTable();
                        }  
                        textSearch.setText("");
                        textSearch.requestFocus();
                        
                        // Checked after every press, so the last matching scan closes the window
                        // by itself and showAndWait returns with true.
                        if(isAllOK()){
                            isInfosValidated = true;
                            window_CheckPreSale.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        cfg.showMsg("Falha no click do botão", e.getMessage(), Alert.AlertType.ERROR);
                    }                    
                }
            });
            
            // ENTER no campo de busca dispara o botao adicionar...
            textSearch.setOnKeyReleased((event -> {
                // ENTER is caught on key release, which lets a barcode reader that ends with Enter
                // add one unit per scan.
                if (event.getCode() == KeyCode.ENTER) {
                    btnAddProduct.fire();
                    event.consume();
                    return;
                }
            }));
                      
            
            gridPane.getColumnConstraints().addAll(column_PROD, column_BTN);
            gridPane.add(lbl_Top_Product, 0, 0);
            gridPane.add(textSearch, 0, 1);
            gridPane.add(btnAddProduct, 1, 1);
            
            /// ******************** AJUSTANDO A TABELA *****************************
            if (tableViewProducts.getColumns().size() <= 0) {
                final TableColumn columnDescri = new TableColumn("Descrição");
                columnDescri.setCellValueFactory(new MapValueFactory("n_descricao"));
                columnDescri.setMinWidth(200);
                columnDescri.setId("column_alignLeft");

                final TableColumn columnApre = new TableColumn("Apresentação");
                columnApre.setCellValueFactory(new MapValueFactory("n_apresentacao"));
                columnApre.setMinWidth(200);
                columnApre.setId("column_alignLeft");

                final TableColumn columnManuf = new TableColumn("Fabricante");
                columnManuf.setCellValueFactory(new MapValueFactory("n_fabricante"));
                columnManuf.setMinWidth(150);
                columnManuf.setId("column_alignLeft");
                
                final TableColumn columnQtde = new TableColumn("Qtd.Conferida");
                columnQtde.setMinWidth(100);
                // The map key n_qtde_sale is filled from the checked count in showItemsToTable,
                // not from the sale quantity.
                columnQtde.setCellValueFactory(new MapValueFactory("n_qtde_sale"));
                columnQtde.setId("column_alignRight");

                final TableColumn columnResetItem = new TableColumn("Reiniciar");
                // This column has no value factory; each cell only draws a button, and every
                // non-empty row gets one.
                columnResetItem.setCellFactory(new Callback<TableColumn<Map, String>, TableCell<Map, String>>() {
                    @Override
                    public TableCell call(final TableColumn<Map, String> param) {
                        final TableCell<Map, String> cell = new TableCell<Map, String>() {
                            
                            final Button btn = new Button("Reiniciar...");
                            
                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                if (empty) {
                                    setGraphic(null);
                                    setText(null);
                                } else {

                                    // Set again on each updateItem because cells are reused across
                                    // rows; the id is read from whichever row the cell holds right
                                    // now. The row then disappears, since showItemsToTable lists
                                    // only counts above zero.
                                    btn.setOnAction(event -> {
                                        int id_Item_to_Reset = (int)getTableView().getItems().get(getIndex()).get("id_est120");
                                        resetItem(id_Item_to_Reset);
                                        showItemsToTable();
                                    });
                                    
                                    setGraphic(btn);
                                    setText(null);
                                }
                            }
                        };
                        return cell;
                    }
                });
                                
                // Definindo a linha...
                tableViewProducts.setRowFactory(view -> {
                    // Colours each row by looking up its id_est120 in listItemsToCheck, so the
                    // colour follows the live counts each time the table is refilled.
                    return new TableRow<Map>() {
                        @Override
                        protected void updateItem(Map menu, boolean empty) {
                            super.updateItem(menu, empty);
                            if (menu != null) {                               
                                for(int i = 0; i < listItemsToCheck.size(); i++){
                                    ItemToCheck itemChecked = listItemsToCheck.get(i);
                                    if(itemChecked.getId_est120() == (int)menu.get("id_est120")){
                                        // Green only on an exact match; with a sale quantity of 3,
                                        // counts of 1, 2 or 4 stay red and only 3 turns green.
                                        if(itemChecked.getQtde_Checked() == itemChecked.getQtde_Sale()){ // Ok
                                            setStyle("-fx-background-color: #baffba;");
                                            return;
                                        }
                                        setStyle("-fx-background-color: #ff4d4d;"); // Vermelho
                                        return;
                                    }
                                }
                            } else {
                                // Cleared for empty rows because row objects are reused and would
                                // keep an older colour.
                                setStyle("");
                            }
                        }
                    };
                });

                // CONTROLE DO KEYRELEASED
                tableViewProducts.addEventFilter(KeyEvent.KEY_RELEASED, event -> {

                    // ESC inside the table sends focus back to the search field so scanning can go
                    // on.
                    if (event.getCode() == KeyCode.ESCAPE) {                   
                        
                        textSearch.requestFocus();
                        event.consume();
                        return;
                    }                   
                });
                
                //-------------------------------------------------------//
                tableViewProducts.getColumns().add(columnDescri);
                tableViewProducts.getColumns().add(columnApre);
                tableViewProducts.getColumns().add(columnManuf);
                tableViewProducts.getColumns().add(columnQtde);
                tableViewProducts.getColumns().add(columnResetItem);
            }

            rootPane.setTop(gridPane);
            rootPane.setCenter(tableViewProducts);
                       
            window_CheckPreSale.getIcons().add(cfg.getIconImage("", "favicon.png"));
            window_CheckPreSale.setScene(myScene);
            window_CheckPreSale.setTitle("CONFERÊNCIA dos itens ao carregar um NFC-e via pré-venda - (Total de itens: " + listItemsToCheck.size() + " )");
            window_CheckPreSale.initModality(Modality.APPLICATION_MODAL);
            window_CheckPreSale.setResizable(false);
            window_CheckPreSale.setMaximized(false);
            window_CheckPreSale.setWidth(myScene.getWidth());
            window_CheckPreSale.setHeight(myScene.getHeight());
            window_CheckPreSale.centerOnScreen();
            // Blocks until the window closes, whether through isAllOK or the window's own close
            // control; in the second case the flag stays false.
            window_CheckPreSale.showAndWait();

        } catch (Exception e) {
            // Any failure while building the window is shown, logged and printed, and the method
            // still returns the current flag.
            cfg.showMsg("Falha em createAndShowCheckPreSale", e.getMessage(), Alert.AlertType.ERROR);
            cfg.addMsgToLog("createAndShowCheckPreSale", e.getMessage());
            e.printStackTrace();
        }

        return isInfosValidated;
    }
    
    //--------------------------------------------------------------------//
    
    /**
     * Verifica se está OK com os itens conferidos
     * @return - true or false
     */
    private boolean isAllOK(){
        ConfigurationApp instance = ConfigurationApp.getInstance();
        for(int i = 0; i < listItemsToCheck.size(); i++){
            ItemToCheck itemChecked = listItemsToCheck.get(i);
            // The line whose id equals the company setting cfg_dlry_id_est120 is skipped, so its
            // count never holds the window open.
            if(itemChecked.getId_est120() != instance.getJsonCompany().getInt("cfg_dlry_id_est120")){ // retirar o item de frete
                // One mismatch is enough to fail; counts above the sale quantity fail as well as
                // counts below it.
                if(itemChecked.getQtde_Checked() != itemChecked.getQtde_Sale()){
                    return false;
                }                
            }
        }
        return true;
    }
    
    /**
     * Faz a busca de acordo com o código ean digitado
     * @param gtin - código de barras
     * @param amount_of_gtin - acrescentar x vezes ao total
     * @return Sucesso ou não
     */
    private boolean fireSearch(String gtin, int amount_of_gtin){
        // Null, empty and one-character input all return false with no message.
        if(gtin == null){
            return false;
        }
        
        if(gtin.length() <= 1){
            return false;
        }
        
        ConfigurationApp instance = ConfigurationApp.getInstance();
        for(int i = 0; i < listItemsToCheck.size(); i++){
           ItemToCheck itemChecked = listItemsToCheck.get(i);
           // indexOf matches when the typed text appears anywhere inside the item's stored GTIN
           // text, and only the first such item in list order gets the units.
           if(itemChecked.getIds_est125().indexOf(gtin) >= 0){
               // With amount_of_gtin 1 and a sale quantity of 2, two scans bring the count to 2
               // and a third scan brings it to 3.
               itemChecked.setQtde_Checked(itemChecked.getQtde_Checked() + amount_of_gtin);
               listItemsToCheck.set(i, itemChecked); // Atualiza...
               return true;
           }
        }        
        
        // Reached only when no item's GTIN text contains the input; the caller then skips the
        // table refresh.
        instance.showMsg("GTIN/EAN inexistente", "O GTIN/EAN " + gtin +  " inexistente nessa transação de pré-venda. Informe apenas o código DE BARRAS", Alert.AlertType.ERROR);
        return false;
    }
    
    /**
     * Mostra os itens já conferidos no Page centro -> tabela de itens
     */
    private void showItemsToTable() {

        // A new list of maps is built each time; its keys must match the MapValueFactory names set
        // on the columns.
        ObservableList<Map<String, Object>> item_ConferidoInTable = FXCollections.observableArrayList();

        for (int i = 0; i < listItemsToCheck.size(); i++) {
            ItemToCheck itemChecked = listItemsToCheck.get(i);
            
            // Items never scanned, or just reset, are left out, so the table shows only what has
            // been checked so far.
            if(itemChecked.getQtde_Checked() > 0){
                Map<String, Object> item = new HashMap<>();
                item.put("n_descricao", itemChecked.getDescription());
                item.put("n_apresentacao", itemChecked.getApresentation());
                item.put("n_fabricante", itemChecked.getManufacturer());
                item.put("n_qtde_sale", itemChecked.getQtde_Checked());
                // Not shown as a column; the reset button and the row colouring read it to find
                // the matching list entry.
                item.put("id_est120", itemChecked.getId_est120());
                item_ConferidoInTable.add(item);
            }
        }

        // Replacing the contents triggers the rows' updateItem, which repaints the colours from
        // the new counts.
        tableViewProducts.getItems().clear(); // Assim não precisa chamar um refresh...
        tableViewProducts.getItems().addAll(item_ConferidoInTable);
    }
    
    /**
     * Zera a quantidade conferida desse item...
     * @param id_est120 - id do item
     */
    private void resetItem(int id_est120){
        
        // There is no early exit, so every entry with this id is set back to zero.
        for(int i = 0; i < listItemsToCheck.size(); i++){
            ItemToCheck itemChecked = listItemsToCheck.get(i);
            if(itemChecked.getId_est120() == id_est120){
                itemChecked.setQtde_Checked(0);
                listItemsToCheck.set(i, itemChecked);
            }
        }             
    }
    
    //-----------------------------------------------------------//
    
    /**
     * Inicia a lista de conferência de itens da pré-venda
     * @param myJSONAllCheckItems - JSON com todos os itens...
     */
    private void initItemsToCheck(JsonObject myJSONAllCheckItems){
        // Clears whatever the last call left before the new pre-sale is loaded.
        listItemsToCheck.clear();
        
        // Every entry of listProductPDV needs all six keys read below; a missing key or a wrong
        // type makes the javax.json getters throw.
        JsonArray jaItems = myJSONAllCheckItems.getJsonArray("listProductPDV");
        for(int i = 0; i < jaItems.size(); i++){
            JsonObject myJSONItem = jaItems.getJsonObject(i);
            
            // Adicionando...
            ItemToCheck itemChecked = new ItemToCheck();
            itemChecked.setApresentation(myJSONItem.getString("Apresentation"));
            itemChecked.setDescription(myJSONItem.getString("Description"));
            itemChecked.setManufacturer(myJSONItem.getString("Manufacturer"));
            itemChecked.setId_est120(myJSONItem.getInt("Id_est120"));
            itemChecked.setIds_est125(myJSONItem.getString("GTIN_EAN_informed"));
            // Each item starts unchecked, so nothing is in the table when the window first opens.
            itemChecked.setQtde_Checked(0);
            itemChecked.setQtde_Sale(myJSONItem.getInt("QtdeSale"));
            
            listItemsToCheck.add(itemChecked);
        }        
    }

    
    //--------------------------------------------------------------//

    
    /**
     * Classe para os itens a serem conferidos
     */    
    private class ItemToCheck{
        
        /**
         * Holds one pre-sale line: its id, its display texts, the GTIN text that searches match
         * against, the sale quantity and the count checked so far.
         */
        private int id_est120;
        private String description;
        private String apresentation;
        private String manufacturer;
        /**
         * Filled from GTIN_EAN_informed and searched with indexOf, so it can hold more than one
         * code in one string.
         */
        private String ids_est125;
        private int qtde_Sale;
        /**
         * Changed only by fireSearch, which adds to it, and by resetItem, which sets it to zero.
         */
        private int qtde_Checked;
        
        

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getApresentation() {
            return apresentation;
        }

        public void setApresentation(String apresentation) {
            this.apresentation = apresentation;
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }    
        
        public int getId_est120() {
            return id_est120;
        }

        public void setId_est120(int id_est120) {
            this.id_est120 = id_est120;
        }

        public String getIds_est125() {
            return ids_est125;
        }

        public void setIds_est125(String ids_est125) {
            this.ids_est125 = ids_est125;
        }

        public int getQtde_Sale() {
            return qtde_Sale;
        }

        public void setQtde_Sale(int qtde_Sale) {
            this.qtde_Sale = qtde_Sale;
        }

        public int getQtde_Checked() {
            return qtde_Checked;
        }

        public void setQtde_Checked(int qtde_Checked) {
            this.qtde_Checked = qtde_Checked;
        }
    }
    
}
