/*
 * Shows a modal result screen for a subsidy authorization reply and returns whether the operator
 * chose to go ahead. showResultRequest keeps the JSON reply in a field and reads the status, the
 * person and the authorization number from header.xml_1. It then calls populateTable and
 * getSumSubsidy, which both walk itens.xml_1, xml_2, ... and skip barcodes with no known product.
 * The window blocks in showAndWait until a button handler closes it. That handler sets
 * bGlobal_Result, which the method then returns. The OK button stays disabled unless every listed
 * item was authorized in the quantity requested.
 */
package br.com.quabeto.pbm;

import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.JsonObject;

public class ScreenPBM_001_ResultRequest {

	/**
	 * Filled by populateTable; each row is a Map<String,String> whose keys must match the
	 * MapValueFactory keys of the columns.
	 */
	private TableView tableViewProducts = new TableView();
	
	/**
	 * Stored as button user data and compared with equals; both sides autobox to Integer, so the
	 * values, not references, are compared.
	 */
	private static int BTN_OK = 1;
	private static int BTN_BACK = 2;
	/**
	 * Returned by showResultRequest; only the OK path sets it true, so closing the window from its
	 * title bar leaves the last value.
	 */
	private boolean bGlobal_Result = false;

	private Stage primaryStage = null;
	
	/**
	 * Kept so the button handler can hand the same reply back to the service.
	 */
	private JsonObject jsonGlobalRequestResult;
	
	/**
	 * Shared by both buttons, which it tells apart by their user data.
	 */
	EventHandler eventHandlerClickOptions = new EventHandler<ActionEvent>() {
		@Override
		public void handle(ActionEvent event) {
			
			ConfigurationApp cfg = ConfigurationApp.getInstance();

			try {
				if (!(event.getSource() instanceof Button)) return;
				
				// The service must accept the reply before the window closes; if it returns false,
				// an error is shown and the window stays open with the result unchanged.
				if (((Button) event.getSource()).getUserData().equals(BTN_OK))  { 
										
					if (!ControllerDataPBM.getInstance().getInstanceServicePBM().allRightAfterShowRequestTransactionPBM(jsonGlobalRequestResult)) {
						cfg.showMsg("Falha ao processar o allRightAfterShowRequestTransactionPBM", 
								"Alguma falha desconhecida ocorreu ao executar allRightAfterShowRequestTransactionPBM", AlertType.ERROR);
						return;
					}
					
					bGlobal_Result = true;
					primaryStage.close();
					
				}  
				
				// Back runs the same service check as OK, so a false from the service also keeps
				// the window open; on success the result is set to false.
				if (((Button) event.getSource()).getUserData().equals(BTN_BACK)) {
					
					if (!ControllerDataPBM.getInstance().getInstanceServicePBM().allRightAfterShowRequestTransactionPBM(jsonGlobalRequestResult)) {
						cfg.showMsg("Falha ao processar o allRightAfterShowRequestTransactionPBM", 
								"Alguma falha desconhecida ocorreu ao executar allRightAfterShowRequestTransactionPBM", 
								AlertType.ERROR);
						return;
					}
					bGlobal_Result = false;
					primaryStage.close();
					return;
				}  
				
			} catch (Exception e) {
				// Any exception from the service or UI calls is shown and logged, and the window
				// stays open.
				e.printStackTrace();
				
				cfg.showMsg("Falha em eventHandlerClickOptions", e.getMessage(), AlertType.ERROR);
				cfg.addMsgToLog("eventHandlerClickOptions", e.getMessage());
				return;
			}

		}
	};	
	
	/**
	 * Builds and shows the window, blocking until it closes, and returns true only after a
	 * successful OK. A missing JSON key or unparseable price throws inside the try and is shown
	 * and logged; the method then returns the current result without showing the window.
	 */
	public boolean showResultRequest(JsonObject jsonRequestResult_fromFarmaciaPopular) {
		
		jsonGlobalRequestResult = jsonRequestResult_fromFarmaciaPopular;
		
		ConfigurationApp cfg = ConfigurationApp.getInstance();
		BeanUtilPDV bUtil = new BeanUtilPDV();

		try {
			BorderPane rootPane = new BorderPane();
			rootPane.setId("root_Main_Screen");
			VBox vboxTop = new VBox();
			vboxTop.setSpacing(4);
			vboxTop.setPadding(new Insets(5, 5, 5, 5));
			
			Label labelTitle = new Label();
			labelTitle.setId("Label_Bold_Alert");
			// Status codes beginning "00" or "01" switch the title to the success style; any other
			// code keeps the alert style set just above.
			boolean b_00 = jsonRequestResult_fromFarmaciaPopular.getJsonObject("header").getJsonObject("xml_1").getString("inautorizacaosolicitacao").startsWith("00");
			boolean b_01 = jsonRequestResult_fromFarmaciaPopular.getJsonObject("header").getJsonObject("xml_1").getString("inautorizacaosolicitacao").startsWith("01");
			if (b_00 || b_01) {
				labelTitle.setId("Label_Bold_Success");
			}
			labelTitle.setText(jsonRequestResult_fromFarmaciaPopular.getJsonObject("header").getJsonObject("xml_1").getString("descmensagemerro") + " - " +
					jsonRequestResult_fromFarmaciaPopular.getJsonObject("header").getJsonObject("xml_1").getString("inautorizacaosolicitacao"));
			vboxTop.getChildren().add(labelTitle);
			
			vboxTop.getChildren().add(new Label("Pessoa autorizada"));
			Label labelNome = new Label(jsonRequestResult_fromFarmaciaPopular.getJsonObject("header").getJsonObject("xml_1").getString("nopessoa"));
			labelNome.setId("labelDefault_Bold");			
			vboxTop.getChildren().add(labelNome);

			vboxTop.getChildren().add(new Label("Número autorização"));
			Label labelNumeroAutorizacao = new Label(jsonRequestResult_fromFarmaciaPopular.getJsonObject("header").getJsonObject("xml_1").getString("nuautorizacao"));
			labelNumeroAutorizacao.setId("labelDefault_Bold");						
			vboxTop.getChildren().add(labelNumeroAutorizacao);
			
			
			// Starts empty and gets text only when populateTable reports a quantity mismatch.
			Label labelMensagem = new Label();
			labelMensagem.setPadding(new Insets(0, 15, 0, 15));
			labelMensagem.setId("Label_Bold_Alert");
			labelMensagem.setText("");
			vboxTop.getChildren().add(labelMensagem);
			
			tableViewProducts.setPadding(new Insets(10, 10, 10, 10));
			
			TableColumn colDescricao = new TableColumn("Descrição do Produto");
			colDescricao.setCellValueFactory(new MapValueFactory("n_descricao"));
			colDescricao.setMinWidth(200);
			colDescricao.setId("column_alignLeft");
			
			TableColumn colPrescrita = new TableColumn("Qtd Prescrita");
			colPrescrita.setCellValueFactory(new MapValueFactory("q_prescrita"));
			colPrescrita.setId("column_alignRight");

			TableColumn colSolicitada = new TableColumn("Qtd Solicitada");
			colSolicitada.setCellValueFactory(new MapValueFactory("q_solicitada"));
			colSolicitada.setId("column_alignRight");
			
			TableColumn colAutorizada = new TableColumn("Qtd Autorizada");
			colAutorizada.setCellValueFactory(new MapValueFactory("q_autorizada"));
			colAutorizada.setId("column_alignRight");
			
			TableColumn colVenda = new TableColumn("R$ normal");
			colVenda.setCellValueFactory(new MapValueFactory("p_venda"));
			colVenda.setId("column_alignRight");
			
			TableColumn colSubsidio = new TableColumn("R$ subsídio");
			colSubsidio.setCellValueFactory(new MapValueFactory("p_subsidio"));
			colSubsidio.setId("column_alignRight");
						
			TableColumn colRetorno = new TableColumn("Retorno");
			colRetorno.setCellValueFactory(new MapValueFactory("m_retorno"));
			colRetorno.setId("column_alignLeft");
			
			// Rows are reused as the table scrolls, so empty rows must reset their style. A row is
			// red when the authorized text is exactly "0.0", green when it equals the requested
			// text, and yellow otherwise. For example, requested "2.0" with authorized "1.0" gives
			// yellow. The comparison is on strings, so "2" and "2.0" count as different.
			tableViewProducts.setRowFactory(row -> new TableRow<Map>() {
			    @Override
			    protected void updateItem(Map productMap, boolean empty) {
			        super.updateItem(productMap, empty);
			        if (productMap == null)
			        	setStyle("");
			        else if (productMap.get("q_autorizada").equals("0.0"))
			            setStyle("-fx-background-color: #ff704d;");
			        else if (productMap.get("q_autorizada").equals(productMap.get("q_solicitada")))
			        	setStyle("-fx-background-color: #baffba;");
			        else
			        	setStyle("-fx-background-color: #ffff66;");
			    		
			    }
			});
			
			tableViewProducts.getColumns().add(colDescricao);
			tableViewProducts.getColumns().add(colPrescrita);
			tableViewProducts.getColumns().add(colSolicitada);
			tableViewProducts.getColumns().add(colAutorizada);
			tableViewProducts.getColumns().add(colVenda);
			tableViewProducts.getColumns().add(colSubsidio);
			tableViewProducts.getColumns().add(colRetorno);
			
			HBox hboxBottom = new HBox();
			hboxBottom.setPadding(new Insets(10, 10, 10, 10));			
			// The amount to pay is the controller's net sale total minus the summed subsidy. For
			// example, a sale of 50.00 with a subsidy of 30.50 shows A Pagar 19.50; the
			// subtraction is done in double before formatting.
			BigDecimal sumSubSidy = getSumSubsidy(jsonRequestResult_fromFarmaciaPopular);
			BigDecimal liquidoVenda = ControllerDataPDV.getInstance().getLiquidSumSale();
			
			Label labelVenda = new Label(); 
			labelVenda.setText("Venda R$ " + bUtil.formatDoubleToString2Decimal(liquidoVenda.doubleValue()));
			labelVenda.setPadding(new Insets(0, 15, 0, 15));
			labelVenda.setId("Label_Bold");
			
			Label labelSubsidio = new Label();
			labelSubsidio.setPadding(new Insets(0, 15, 0, 15));
			labelSubsidio.setId("Label_Bold_Success");
			labelSubsidio.setText("Subsídio R$ " + bUtil.formatDoubleToString2Decimal(sumSubSidy.doubleValue()));
			
			Label labelPagar = new Label();
			labelPagar.setPadding(new Insets(0, 15, 0, 15));
			labelPagar.setId("Label_Bold");
			labelPagar.setText("A Pagar R$ " + bUtil.formatDoubleToString2Decimal(liquidoVenda.doubleValue() - sumSubSidy.doubleValue()));
			
			Button buttonBack = new Button("Voltar");
			buttonBack.setMinSize(120, 40);
			buttonBack.setId("btn_danger");
			buttonBack.setOnAction(eventHandlerClickOptions);
			buttonBack.setUserData(BTN_BACK);					

			Button buttonOk = new Button("Avançar e finalizar");
			buttonOk.setMinSize(120, 40);
			buttonOk.setId("btn_primary");
			buttonOk.setOnAction(eventHandlerClickOptions);
			buttonOk.setUserData(BTN_OK);

			// Disabled by default and enabled only when populateTable returns true; otherwise the
			// mismatch message is shown. This call also fills the table before the window opens.
			buttonOk.setDisable(true);
			if (populateTable(jsonRequestResult_fromFarmaciaPopular))
				buttonOk.setDisable(false);
			else {
				labelMensagem.setText("Algum ítens com divergência entre quantidade solicitada x aprovada. "
						+ "seráo removidos da pré-autorização. Adicione-os com a quantidade correta");
			}
			
			Pane spacer = new Pane();
			HBox.setHgrow(spacer, Priority.ALWAYS);
	        spacer.setMinSize(10, 1);
			hboxBottom.getChildren().addAll(labelVenda, labelSubsidio, labelPagar, spacer, buttonBack, buttonOk);

			rootPane.setTop(vboxTop);
			rootPane.setCenter(tableViewProducts);
			rootPane.setBottom(hboxBottom);

			Scene scene = new Scene(rootPane, 850, 500);  
			scene.getStylesheets().clear();
			// Backslashes are turned into forward slashes so a Windows path forms a valid file
			// URL.
			scene.getStylesheets().add("file:///" + cfg.getCSSFile().getAbsolutePath().replace("\\", "/"));
			scene.setFill(null);

			// Assigned to the field so the button handler can close this window.
			primaryStage = new Stage();

			primaryStage.setResizable(false);
			primaryStage.setMaximized(false);
			// APPLICATION_MODAL with showAndWait blocks the caller until a handler closes the
			// stage.
			primaryStage.initModality(Modality.APPLICATION_MODAL);
			primaryStage.getIcons().add(cfg.getIconImage("", "favicon.png"));  
			primaryStage.setTitle("Resultado da solicitação/orçamento FARMÁCIA POPULAR");
			primaryStage.setScene(scene);
			primaryStage.showAndWait();
			

		} catch (Exception e) {
			cfg.showMsg("Falha em showResultRequest", e.getMessage(), AlertType.ERROR);
			cfg.addMsgToLog("showResultRequest", e.getMessage());
			e.printStackTrace();
		}
		
		return bGlobal_Result;

	}
	
	/**
	 * Builds one row per item whose barcode matches a known product and replaces the table
	 * contents with them. Returns false if any such item's requested and authorized texts differ,
	 * ignoring case. Items with no product are neither shown nor checked.
	 */
	private boolean populateTable(JsonObject jsonRequestResult_fromFarmaciaPopular) {
		
		boolean b_all_Qtd_Autorized = true;
		BeanUtilPDV bUtil = new BeanUtilPDV();
		
		ObservableList row = FXCollections.observableArrayList();
		int i = 0;
		// items are keyed xml_1, xml_2, ... until the first missing one
		while (true) {
			i += 1;
		
			JsonObject item = jsonRequestResult_fromFarmaciaPopular.getJsonObject("itens").getJsonObject("xml_"+i);
			if (item == null) {
				break;
			}						
			
			BeanProduct bProduct = ControllerDataPDV.getInstance().getProductByGTIN(item.getString("cocodigobarra")); 
			if (bProduct != null) {
			
				Map<String, String> rowObj = new HashMap<String, String>();
				rowObj.put("n_descricao", bProduct.getDescription() + " " + bProduct.getApresentation());
				rowObj.put("q_prescrita", item.getString("qtprescrita"));
				rowObj.put("q_solicitada", item.getString("qtsolicitada"));
				rowObj.put("q_autorizada", item.getString("qtautorizada"));
				// Prices are parsed as double and shown with two decimals; a non-numeric value
				// throws NumberFormatException out to showResultRequest's catch.
				rowObj.put("p_venda", bUtil.formatDoubleToString2Decimal(Double.parseDouble(item.getString("vlprecovenda"))));
				rowObj.put("p_subsidio", bUtil.formatDoubleToString2Decimal(Double.parseDouble(item.getString("vlprecosubsidiadoms"))));			
				rowObj.put("m_retorno", item.getString("inautorizacaomedicamento"));
				row.add(rowObj);
				
				// For example, "3" requested and "3" authorized keeps the flag true, while "3"
				// requested and "2" authorized clears it for the whole table.
				if (!item.getString("qtsolicitada").equalsIgnoreCase(item.getString("qtautorizada"))) {
					b_all_Qtd_Autorized = false;
				}
				
			}
			
		}
		
		// Cleared first so that a repeated call does not duplicate rows.
		tableViewProducts.getItems().clear();
		tableViewProducts.getItems().addAll(row);
		
		return b_all_Qtd_Autorized;
	}

	/**
	 * Uses the same walk and product filter as populateTable, so the total covers exactly the rows
	 * shown. It adds each item's subsidised price as given, rounded to two decimals; for example,
	 * 10.5 and 4.25 sum to 14.75.
	 */
	private BigDecimal getSumSubsidy(JsonObject jsonRequestResult_fromFarmaciaPopular) {

		BigDecimal bigSum = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);

		int i = 0;
		while (true) {
			i += 1;

			JsonObject item = jsonRequestResult_fromFarmaciaPopular.getJsonObject("itens").getJsonObject("xml_"+i);
			if (item == null) {
				break;
			}
			
			BeanProduct bProduct = ControllerDataPDV.getInstance().getProductByGTIN(item.getString("cocodigobarra")); 
			if (bProduct != null) {

				Double dVlprecosubsidiadoms = Double.parseDouble(item.getString("vlprecosubsidiadoms"));
				// The price goes through a double and is rounded HALF_UP to two decimals per item
				// before it is added, so the rounding happens item by item.
				BigDecimal bigPartial = new BigDecimal(dVlprecosubsidiadoms.doubleValue()).setScale(2, RoundingMode.HALF_UP);
				
				bigSum = bigSum.add(bigPartial);
			}

			
		}
		
		return bigSum;

	}
}
