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
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.JsonObject;

/** 
 | --------------------------------------------------------------------------------------------------------------------------------
 | CLASSE RESPONSÁVEL POR EXIBIR A SIMULAÇÃO DAS PARCELAS (DATAS DE FECHAMENTO E VENCIMENTO)
 | --------------------------------------------------------------------------------------------------------------------------------
*/
public class ScreenPDV_TableSimulateParcels {

	private static int WINDOW_WIDTH  = 420-10;
	private static int WINDOW_HEIGHT = 350;
	
	private Stage window_SimulateParcels = null;
	private Scene  myScene = null;
	
	/**
	 * The same table is reused on every call, so its columns are built only once and only its rows
	 * are replaced.
	 */
	private TableView tableViewParcels = new TableView();
	
	/** --------------------------------------------------------
	 |  FUNÇÃO RESPONSÁVEL POR EXIBIR A SIMULAÇÃO DAS PARCELAS 
	 | --------------------------------------------------------
	*/
	@SuppressWarnings("unchecked")
	public void createAndShowSimulateParcels( JsonObject parcsObj ) {
		
		/** Caso exista o Scene anterior, remove-o e atribui o valor como "null", assim podendo recriá-lo */
		if(myScene!=null) {
			// Old rows are dropped first so a reopened window never shows the previous simulation
			// while it is rebuilt.
			tableViewParcels.getItems().clear();
			myScene = null;
		}
		/** Inicia o processo de destruição do Stage */
		if(window_SimulateParcels!=null) {
		 window_SimulateParcels = null;
		}
		/** Cria o Stage da janela de simulação */
		window_SimulateParcels = new Stage();

		// --------------------------------------------------------------------------------------------------------------------
		// Importar as configurações da aplicação
		// --------------------------------------------------------------------------------------------------------------------
		ConfigurationApp confPDV = ConfigurationApp.getInstance();
		
		// --------------------------------------------------------------------------------------------------------------------
		// Construir a Scene JavaFX, que é uma parte do Stage, é como se estivéssemos instânciando o "body" do navegador HTML
		// --------------------------------------------------------------------------------------------------------------------  
		try {
			
			BorderPane root = new BorderPane();
			root.setId("root_Main_Screen");

			myScene = new Scene( root , WINDOW_WIDTH , WINDOW_HEIGHT);
			myScene.getStylesheets().clear();
			myScene.getStylesheets().add("file:///"+confPDV.getCSSFile().getAbsolutePath().replace("\\", "/"));
			myScene.setFill(null);
			
			// ---------------------------------------------------------------------------------------------------------------------------------
			// A coluna vai receber um conteúdo de dados vinculados com uma chave de identificação específica[row.get("col")]
			// ---------------------------------------------------------------------------------------------------------------------------------
			if(tableViewParcels.getColumns().size() <=0) {
				
				// Columns are added only when the table has none; without this check each new call
				// would add four more columns to the reused table.
				TableColumn columnParcel = new TableColumn("Parcela");
				// Each MapValueFactory key must match a key put into the row map in
				// showParcelsToTable, or that column stays empty.
				columnParcel.setCellValueFactory(new MapValueFactory("n_parcela"));
				columnParcel.setMinWidth(20);
				columnParcel.setId("column_alignRight");
				
				TableColumn columnClose = new TableColumn("Fechamento");
				columnClose.setCellValueFactory(new MapValueFactory("n_fecha"));
				columnClose.setMinWidth(100);
				columnClose.setId("column_alignRight");
				
				TableColumn columnVcto = new TableColumn("Vencimento");
				columnVcto.setCellValueFactory(new MapValueFactory("n_venc"));
				columnVcto.setMinWidth(100);
				columnVcto.setId("column_alignRight");
				
				TableColumn columnPrice = new TableColumn("R$ Saldo");
				columnPrice.setCellValueFactory(new MapValueFactory("n_saldo"));
				columnPrice.setMinWidth(100);
				columnPrice.setId("column_alignRight");
				
				tableViewParcels.getColumns().add(columnParcel);
				tableViewParcels.getColumns().add(columnClose);
				tableViewParcels.getColumns().add(columnVcto);
				tableViewParcels.getColumns().add(columnPrice);
			}
			root.setTop(tableViewParcels);			
			// Rows are filled before the stage is shown; bad parcel data throws here and ends in
			// the catch below, so no window opens.
			showParcelsToTable( parcsObj );

			// CONFIGURA O ESCUTADOR DE EVENTOS PARA FECHAR JANELA -> Evento voltado para tecla ESC
			myScene.addEventFilter(KeyEvent.KEY_RELEASED, (KeyEvent evento) -> {
				// ESC closes only this window, and consuming the event keeps it from reaching
				// other handlers.
				if (evento.getCode() == KeyCode.ESCAPE) {
					window_SimulateParcels.close();
					evento.consume();
				}
			});			
			window_SimulateParcels.getIcons().add(confPDV.getIconImage("", "favicon.png"));
			window_SimulateParcels.setScene(myScene);
			window_SimulateParcels.setTitle("Simulação das datas de fechamento/vencimento");
			// JavaFX only accepts modality before the stage is first shown, so this must stay
			// before showAndWait.
			window_SimulateParcels.initModality(Modality.APPLICATION_MODAL);
			window_SimulateParcels.setResizable(false);
			window_SimulateParcels.setMaximized(false);
			// The window size is taken from the scene, so changing WINDOW_WIDTH or WINDOW_HEIGHT
			// resizes both.
			window_SimulateParcels.setWidth(myScene.getWidth());
			window_SimulateParcels.setHeight(myScene.getHeight());
			// Centraliza a tela na tela do monitor do usuário
			window_SimulateParcels.centerOnScreen();
			
			// --------------------------------------------------------------------------------------------------------------------
			// Exibe a tela (STAGE) de forma modal e aguarda o fechamento
			// --------------------------------------------------------------------------------------------------------------------
			window_SimulateParcels.showAndWait();
			
		} catch (Exception ex) {
			confPDV.showMsg("Falha em createAndShowSimulateParcels", ex.getMessage(), Alert.AlertType.ERROR);
			confPDV.addMsgToLog("createAndShowSimulateParcels", ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/** --------------------------------------------------------------------------
	 | FUNÇÃO RESPONSÁVEL POR POPULAR A TABELA COM OS DADOS DA LISTA DO JSON MAPA 
	 | --------------------------------------------------------------------------
	**/
	@SuppressWarnings("unchecked")
	private void showParcelsToTable( JsonObject mapParcels ){

		// Entries are read from keys db_1, db_2 and so on, and reading stops at the first missing
		// key. After a gap, later entries are ignored. With no db_1 the table is empty.
		ObservableList<Map<String, String>> items = FXCollections.observableArrayList();
		int pos=0;
		
	      while(true) {
	    	  pos++;
	    	  JsonObject obj = mapParcels.getJsonObject("db_"+pos);
	    	  
	    	  // Quando eu tento puxar uma chave que não existe dentro do objeto, obviamente nulo será retornado...
	    	  if( obj == null) break;
	    	  
				final Map<String, String> row = new HashMap<>();

				// Each entry needs an int "parc" and the strings "fecha", "vcto" and "vlr_saldo".
				// A missing or wrongly typed value throws and the caller shows the error.
				row.put("n_parcela", Integer.toString(obj.getInt("parc")));
				row.put("n_fecha"  , obj.getString("fecha"));
				row.put("n_venc"   , obj.getString("vcto"));
				row.put("n_saldo"  , obj.getString("vlr_saldo"));
 
				items.add(row);
	      }
	      tableViewParcels.getItems().clear();
	      tableViewParcels.getItems().addAll(items);
	}
	
	
	
}
