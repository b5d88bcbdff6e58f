/*
 * Shows a modal dialog that lists the delivery addresses of one customer and hands the chosen
 * address back to the owning delivery-recipient screen. The JSON passed to
 * showTableResultCustomerDeliveryAddress is stored in jsonFullResultQuery and turned into row maps
 * by showJsonToTable. A double-click or Enter on a row reads that row's id_del110.
 * selectCustomerToCaller then looks up the matching address object in the stored JSON and passes
 * it to the owner with code 7, and the dialog closes. showAndWait blocks the caller until the
 * dialog is closed.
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
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.JsonObject;

public class ScreenPDV_TableCustomerDeliveryAddress {
	
	/**
	 * One table per instance; its column and its listeners are attached each time the dialog is
	 * shown.
	 */
	private TableView tableViewAddressDelivery = new TableView();
	private ScreenPDV_DeliveryRecipient screenPDV_DeliveryRecipient;
	/**
	 * Must be set before the dialog is shown, because the selection handlers read it through
	 * selectCustomerToCaller.
	 */
	private JsonObject jsonFullResultQuery = null;
	
	public void showTableResultCustomerDeliveryAddress(Stage ownerStage
						, ScreenPDV_DeliveryRecipient owner_PDV_DeliveryRecipient
							, JsonObject aJsonCli) {
		final ConfigurationApp cfg = ConfigurationApp.getInstance();
		
	    this.screenPDV_DeliveryRecipient = owner_PDV_DeliveryRecipient;
	    
	    // Any exception while building or showing the dialog is shown to the user, written to the
	    // log and printed, and is not rethrown.
	    try {
	    	final Stage dialogStage = new Stage();
	    	dialogStage.setTitle("Selecione um endereço");
			dialogStage.setResizable(false);
	    	final BorderPane pane = new BorderPane();
			final Scene scene = new Scene(pane, 600, 200);
			scene.getStylesheets().clear();
			scene.getStylesheets().add("file:///" + cfg.getCSSFile().getAbsolutePath().replace("\\", "/"));
						
		    TableColumn columnrResultAddress = new TableColumn("Endereço");
			// Reads the "n_address" key from each row map built in showJsonToTable.
			columnrResultAddress.setCellValueFactory(new MapValueFactory("n_address"));
			columnrResultAddress.setMinWidth(600);		
			columnrResultAddress.setId("column_alignLeft");
		
			tableViewAddressDelivery.setOnMouseClicked((evt) -> {
	            if (evt.getClickCount() == 2) {
	                // Double-clicks on the column header are ignored, so clicking the header does
	                // not select an address.
	                if (evt.getTarget() instanceof TableColumnHeader) {
	                    return ;
	                }
	                // The id is stored as an int but read back through toString and parseInt,
	                // because the row is an untyped Map.
	                selectCustomerToCaller(Integer.parseInt(((Map)tableViewAddressDelivery.getSelectionModel().getSelectedItem()).get("id_del110").toString())) ;
	                dialogStage.close();
	            }
	        });
		
			// A filter on KEY_RELEASED sees Enter before the table's own handlers; Escape is let
			// through unconsumed.
			tableViewAddressDelivery.addEventFilter(KeyEvent.KEY_RELEASED, (evt) -> {
		        if (evt.getCode() == KeyCode.ESCAPE) {
		        	return ;
		        } else if (evt.getCode() == KeyCode.ENTER) {
	                selectCustomerToCaller(Integer.parseInt(((Map)tableViewAddressDelivery.getSelectionModel().getSelectedItem()).get("id_del110").toString())) ;
	                dialogStage.close();
	                evt.consume();
	                return ;
	            }
	      	});	
                      	            
	      	tableViewAddressDelivery.getColumns().add(columnrResultAddress);
	      	
	      	jsonFullResultQuery = aJsonCli;
	  		this.showJsonToTable(jsonFullResultQuery);
	        	        
	        pane.setTop(tableViewAddressDelivery);
			
			dialogStage.getIcons().add(cfg.getIconImage("", "favicon.png"));
	    	dialogStage.setScene(scene);
	    	dialogStage.initModality(Modality.APPLICATION_MODAL);
	    	dialogStage.initOwner(ownerStage);
	    	dialogStage.centerOnScreen();
	    	dialogStage.showAndWait();
	    	
	    } catch (Exception e) {
			cfg.showMsg("Falha em showTableResultCustomerDeliveryAddress", e.getMessage(), Alert.AlertType.ERROR);
			cfg.addMsgToLog("showTableResultCustomerDeliveryAddress", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads only the first element of array_cli, and each entry of its array_end becomes one row.
	 * For example, lograd "Rua A", num "10", bair "Centro" and cid "X" give "Rua A,10 Bairro:
	 * Centro Cidade: X". A missing key throws, and the caller's catch handles it.
	 */
	private void showJsonToTable(JsonObject aJsonCli) {
		ObservableList dataAddress = FXCollections.observableArrayList();
		for (int i = 0 ; i < aJsonCli.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").size(); i++) {
			JsonObject jsonObject = aJsonCli.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").getJsonObject(i);
			Map<Object, Object> tmpAddress = new HashMap<>();
			tmpAddress.put("n_address", jsonObject.getString("lograd")+","+jsonObject.getString("num")+" Bairro: "+jsonObject.getString("bair")+" Cidade: "+jsonObject.getString("cid"));
			tmpAddress.put("id_del110", jsonObject.getInt("id_del110"));
			dataAddress.add(tmpAddress);
		}
			
		tableViewAddressDelivery.getItems().clear();
		tableViewAddressDelivery.getItems().addAll(dataAddress);
		// Focuses the table and selects the first row so Enter works at once; on an empty list
		// nothing is selected.
		tableViewAddressDelivery.requestFocus();
    	tableViewAddressDelivery.getSelectionModel().select(0);
    	tableViewAddressDelivery.getFocusModel().focus(0);	
	}
	
	/**
	 * Scans the stored addresses in order; every entry whose id matches is sent to the owner, so
	 * duplicate ids would send more than one address.
	 */
	private void selectCustomerToCaller(int id_del110) {
		System.out.println("FULL"+jsonFullResultQuery.toString());
		
		for (int i = 0; i < jsonFullResultQuery.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").size(); i++) {
			JsonObject jsonCli = jsonFullResultQuery.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").getJsonObject(i);
			if (jsonCli.getInt("id_del110") == id_del110) {
				screenPDV_DeliveryRecipient.interpreteButtonClick(7, jsonCli);
			}
		}			
	}

}
