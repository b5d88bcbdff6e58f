/*
 * Builds a scene for searching pre-sales by number, customer name or CPF/CNPJ, and for picking one
 * to load into the owning PDV screen. The search button, Enter in the number and CPF fields, and
 * F4 all lead to fireSearch, which validates the input. executePreSaleSearch then shows the
 * progress indicator and starts a background thread. runTask_SearchPreSales posts the filters to
 * the server and hands every outcome to processReturnThread on the FX thread, which fills the
 * table. Choosing a row queues a find-by-id message and a close message in ControllerTasks and
 * asks the owner to run them. Escape only queues the close.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_Screens_PDV;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;
import br.com.quabeto.pdv.utils.BeanCriptoPDV;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

public class ScreenPDV_TablePreSale implements I_Screens_PDV {
	
	/**
	 * Kept across calls to createComponentsTablePreSale, so columns and row handlers are added
	 * only while it has no columns.
	 */
	private TableView tableViewPreSale 				= new TableView();
	private ProgressIndicator progressWait			= new ProgressIndicator();
	private Label label_info						= new Label();
	@SuppressWarnings("unused")
	private Thread thSearch;
	/**
	 * Replaced on every call to createComponentsTablePreSale; the old scene's rows are cleared
	 * first.
	 */
	private Scene myScene;
	private Stage aOwnStage							= null;
	private ScreenPDV screenPDV_Owner;
	
	/**
	 * Returns a new scene built around the shared table, or null when building fails. aScreenPDV
	 * becomes the target of every later executeTasks call. jsonOfArgs is not read here.
	 */
	public Scene createComponentsTablePreSale(ScreenPDV aScreenPDV, JsonObject jsonOfArgs) {			
		if (myScene != null) {
			tableViewPreSale.getItems().clear();
			myScene = null;
		}

		final ConfigurationApp cfg = ConfigurationApp.getInstance();
		
		screenPDV_Owner = aScreenPDV;
		
		try {
			final BorderPane pane = new BorderPane();
			myScene 		= new Scene(pane, 950, 500);
			myScene.getStylesheets().clear();
			myScene.getStylesheets().add("file:///" + cfg.getCSSFile().getAbsolutePath().replace("\\", "/"));
			
			GridPane gridPaneSearch = new GridPane();
			gridPaneSearch.setHgap(10);
			gridPaneSearch.setVgap(5);
			gridPaneSearch.setPadding(new Insets(1, 10, 1, 10));
			// Four column widths of 30, 40, 20 and 10 percent add up to the full grid width.
			ColumnConstraints col0 	= new ColumnConstraints();
			col0.setPercentWidth(30);
			ColumnConstraints col1 	= new ColumnConstraints();
			col1.setPercentWidth(40);
			ColumnConstraints col2 	= new ColumnConstraints();
			col2.setPercentWidth(20);
			ColumnConstraints col3 	= new ColumnConstraints();
			col3.setPercentWidth(10);		
		
			final TextField textIdPreSale	= new TextField();
			textIdPreSale.setId("textField_Default"); 
			textIdPreSale.setText("");
			final TextField textCustomer	= new TextField();
			textCustomer.setId("textField_Default");
			textCustomer.setText("");
			final TextField textCPF = new TextField();
			textCPF.setId("textField_Default"); 
			textCPF.setText("");		
			final Button btnSearch	= new Button();
			btnSearch.setId("btn_Search_Item");
			// The button is the single entry point for a search; the key handlers below and F4
			// fire it instead of calling fireSearch directly.
			btnSearch.setOnAction(new EventHandler<ActionEvent>() {
				public void handle(ActionEvent e) {
					try {
						fireSearch(textIdPreSale.getText(), textCustomer.getText(), textCPF.getText());
						textIdPreSale.requestFocus();
					} catch (Exception exc) {
						exc.printStackTrace();
						cfg.showMsg("Falha no click do botão", exc.getMessage(), Alert.AlertType.ERROR);
					}
				}					
			});
			textIdPreSale.setOnKeyReleased((evt) -> {
				if (evt.getCode() == KeyCode.ENTER) {
					btnSearch.fire();
					evt.consume();
					return;
				}
			});
			textCPF.setOnKeyReleased((evt) -> {
				if (evt.getCode() == KeyCode.ENTER) {
					btnSearch.fire();
					evt.consume();
					return;
				}
			});		
			gridPaneSearch.getColumnConstraints().addAll(col0, col1, col2, col3);
			gridPaneSearch.add(new Label("Número pré-venda"), 0, 0);
			gridPaneSearch.add(textIdPreSale, 0, 1);		
			Label lbTextCustomer = new Label("Nome do cliente ou iniciais");		
			gridPaneSearch.add(lbTextCustomer, 1, 0);
			gridPaneSearch.add(textCustomer, 1, 1);
			Label lbTextCPF = new Label("CPF/CNPJ cliente");
			gridPaneSearch.add(lbTextCPF, 2, 0);
			gridPaneSearch.add(textCPF, 2, 1);
			// The button starts at column 3, row 0 and spans two columns and two rows, so it sits
			// beside both the labels and the fields.
			gridPaneSearch.add(btnSearch, 3, 0, 2, 2);
		
			if (tableViewPreSale.getColumns().size() <= 0) {
			    TableColumn columnNumber 		= new TableColumn("Número");
				columnNumber.setCellValueFactory(new MapValueFactory("n_pre_venda"));
				columnNumber.setMinWidth(70);
				columnNumber.setId("column_alignRight");
			    TableColumn columnCustomer 		= new TableColumn("Cliente");
			    columnCustomer.setCellValueFactory(new MapValueFactory("n_cliente"));
			    columnCustomer.setMinWidth(200);
			    columnCustomer.setId("column_alignLeft");
			    TableColumn columnCPF 			= new TableColumn("CPF cliente");
			    columnCPF.setCellValueFactory(new MapValueFactory("cpf_cliente"));
			    columnCPF.setMinWidth(100);
			    columnCPF.setId("column_alignRight");
			    TableColumn columnColaboratorPRE 	= new TableColumn("Colaborador");
			    columnColaboratorPRE.setCellValueFactory(new MapValueFactory("n_colaborador"));
			    columnColaboratorPRE.setMinWidth(150);
			    columnColaboratorPRE.setId("column_alignLeft");
			    TableColumn columnDateTimePreSale	= new TableColumn("Data/Hora");
			    columnDateTimePreSale.setCellValueFactory(new MapValueFactory("n_data_hora"));
			    columnDateTimePreSale.setMinWidth(150);
			    columnDateTimePreSale.setId("column_alignRight");
			    TableColumn columnValuePreSale 		= new TableColumn("Valor");
			    columnValuePreSale.setMinWidth(100);
			    columnValuePreSale.setCellValueFactory(new MapValueFactory("n_valor"));
			    columnValuePreSale.setId("column_alignRight");
			    
			    // Double-clicks on the header are ignored; otherwise the selected row's
			    // n_pre_venda is sent as the pre-sale id.
			    tableViewPreSale.setOnMouseClicked((evt) -> {
		            if (evt.getClickCount() == 2) {
		                if (evt.getTarget() instanceof TableColumnHeader) {
		                    return ;
		                }
		                selectPreSaleToPDV(((Map<?, ?>)tableViewPreSale.getSelectionModel().getSelectedItem()).get("n_pre_venda").toString());	                
		            }
		        });
			    
			    tableViewPreSale.addEventFilter(KeyEvent.KEY_RELEASED, (evt) -> {
			        if (evt.getCode() == KeyCode.ESCAPE) {
			            textIdPreSale.requestFocus();
			            evt.consume();
			            return;
			        } else if (evt.getCode() == KeyCode.ENTER) {
			        	selectPreSaleToPDV(((Map<?, ?>)tableViewPreSale.getSelectionModel().getSelectedItem()).get("n_pre_venda").toString());
			        	evt.consume();
	                    return;
	                }
			    });
			    
			    tableViewPreSale.getColumns().add(columnNumber);
			    tableViewPreSale.getColumns().add(columnCustomer);
			    tableViewPreSale.getColumns().add(columnCPF);
			    tableViewPreSale.getColumns().add(columnDateTimePreSale);
			    tableViewPreSale.getColumns().add(columnColaboratorPRE);
			    tableViewPreSale.getColumns().add(columnValuePreSale);
			}
			
			// Scene-wide filter: Escape queues a close request for this screen and asks the owner
			// to run it, and F4 starts a search from any control.
			myScene.addEventFilter(KeyEvent.KEY_RELEASED, (evt) -> {
				if (evt.getCode() == KeyCode.ESCAPE) {
					ControllerTasks.getInstance().addTask(ConfigurationApp.getInstance().getMessageFormatedToClose(ScreenPDV_TablePreSale.class.getName()));
					screenPDV_Owner.executeTasks("close pre-sale");
					evt.consume();
					return ;
				} else if (evt.getCode() == KeyCode.F4) {
					btnSearch.fire();
					evt.consume();
					return ;
				}
			});
			
			pane.setTop(gridPaneSearch);
			pane.setCenter(tableViewPreSale);
			
			// Visibility of the indicator also serves as the busy flag that executePreSaleSearch
			// checks.
			progressWait.setMaxHeight(35.0);
			progressWait.setMaxWidth(35.0);
			progressWait.setVisible(false);
			progressWait.setId("progressIndicator");
			label_info.setText("");
			label_info.setId("labelDefault_Alert");
		    GridPane gridPaneBorder = new GridPane();
		    gridPaneBorder.setAlignment(Pos.CENTER_LEFT);
		    gridPaneBorder.getChildren().add(progressWait);
		    gridPaneBorder.getChildren().add(label_info);
			pane.setBottom(gridPaneBorder);
			
			return myScene;
		} catch (Exception e) {
			cfg.showMsg("Falha em createComponentsTablePreSale", e.getMessage(), Alert.AlertType.ERROR);
			cfg.addMsgToLog("createComponentsTablePreSale", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}	
	
	/**
	 * Queues two messages, the request to load the pre-sale and then the close of this screen, so
	 * the owner's executeTasks handles them in that order.
	 */
	private void selectPreSaleToPDV(String id_pre_sale) {
		JsonObjectBuilder job = Json.createObjectBuilder();
		job.add("id_pre_sale", id_pre_sale);
		Message msg = new Message();
		msg.setJsonValues(job.build());
		msg.setMessageType(MessageType.FIND_PRE_SALE_BY_ID);
		ControllerTasks.getInstance().addTask(msg);//Pedido para pré-venda a ser adicionada
		ControllerTasks.getInstance().addTask(ConfigurationApp.getInstance().getMessageFormatedToClose(ScreenPDV_TablePreSale.class.getName()));//Ok, fechar a tela
		screenPDV_Owner.executeTasks("from list pre-sale");
	}
	
	/**
	 * The number and CPF/CNPJ must be left unchanged by getOnlyNumbers, so "12a" is rejected. Each
	 * field may be empty. A non-empty number needs at least 3 digits, so "12" is rejected and
	 * "123" passes. A non-empty CPF/CNPJ needs at least 11 digits. The customer name is sent
	 * without checks.
	 */
	private void fireSearch(final String id_pre_sale
				, final String customer
					, final String cpf_cust) {
		final BeanUtilPDV beanUtil = new BeanUtilPDV();
		final JsonObjectBuilder objBuilder = Json.createObjectBuilder();
		final ConfigurationApp cfg = ConfigurationApp.getInstance();
		if (!beanUtil.getOnlyNumbers(id_pre_sale).equals(id_pre_sale)) {
			cfg.showMsg("Informe somente números na pré-venda", "O número da pré-venda deve conter somente 8 números (Evite Letras, etc)", Alert.AlertType.INFORMATION);
			return ;
		} else if (id_pre_sale.length() > 0 && id_pre_sale.length() < 3) {
			cfg.showMsg("Número da pré-venda", "Informe pelo menos 3 números da identificação da pré-venda", Alert.AlertType.INFORMATION);
			return ;
		}
		if (!beanUtil.getOnlyNumbers(cpf_cust).equals(cpf_cust)) {
			cfg.showMsg("Informe somente números no CPF/CNPJ", "Informe somente números no campo CPF/CNPJ", Alert.AlertType.INFORMATION);
			return ;
		} else if (cpf_cust.length() > 0 && cpf_cust.length() < 11) {
			cfg.showMsg("Número do CPF/CNPJ", "O CPF/CNPJ deve constar no mínimo 11 números", Alert.AlertType.INFORMATION);
			return ;
		}
		objBuilder.add("id_pre_sale", id_pre_sale);
		objBuilder.add("customer", customer);
		objBuilder.add("CPF", cpf_cust);
		executePreSaleSearch(objBuilder.build());
	}
	
	/**
	 * Runs on the FX thread and refuses a new search while the indicator is visible. The indicator
	 * is set visible before the thread starts, so a second trigger is turned away.
	 */
	private void executePreSaleSearch(final JsonObject jsonArgs) {
		final ConfigurationApp cfg = ConfigurationApp.getInstance();
		if (progressWait.isVisible()) {
			cfg.showMsg("Em processamento", "Aguarde o processamento terminar para continuar com outra consulta", Alert.AlertType.INFORMATION);
			return ;
		}	
		try {
			progressWait.setVisible(true);
			label_info.setText("Em processamento...");
			Runnable aTask = new Runnable() {
				public void run() {
					runTask_SearchPreSales(jsonArgs);
				}
			};	
			Thread threadSearch = new Thread(aTask);
			// Daemon, so a pending request does not keep the JVM running after the application
			// exits.
			threadSearch.setDaemon(true);
			threadSearch.start();		
		} catch (Exception e) {
			e.printStackTrace();
			cfg.showMsg("Falha em executePreSaleSearch", e.getMessage(), Alert.AlertType.ERROR);
			cfg.addMsgToLog("executePreSaleSearch", e.getMessage());
		}
	}
	
	/**
	 * Runs on the background thread and touches no control itself; success, a null response and an
	 * exception each reach processReturnThread through Platform.runLater. Failures are marked with
	 * result "-", so processReturnThread shows them as errors.
	 */
	public void runTask_SearchPreSales(JsonObject filters) {
		final JsonObjectBuilder returnObjectBuilder = Json.createObjectBuilder();
		try {
			final ConfigurationApp cfg = ConfigurationApp.getInstance();
			System.out.println("filtros pre-venda: "+filters.toString());
			final CommServerApplication comm = CommServerApplication.getInstance();
			BeanCriptoPDV decript = new BeanCriptoPDV();
			JsonObjectBuilder objArgs = Json.createObjectBuilder();
			objArgs.add("csc", decript.decrypt(cfg.getJsonCompany().getString("csc"), "pdvlive"));
			objArgs.add("id_pre100", filters.getString("id_pre_sale"));
			objArgs.add("nome_cliente", filters.getString("customer"));
			objArgs.add("cpf_cliente", filters.getString("CPF"));
			// Fixed values for minutos_abertura and the dt_i/dt_f bounds go with every search;
			// only the three filters come from the user.
			objArgs.add("minutos_abertura", 0);
			objArgs.add("dt_i", "01/01/0001");
			objArgs.add("dt_f", "31/12/9999");
			String result = comm.sendDataToServer(
							cfg.getJsonCompany().getString("site_storage_pre"), //Url da conexão
							"scripts/pre_sale/list_pre_sale.php", //Script
							"cnpj="+cfg.getJsonCompany().getString("cnpj"), //Parâmetros na URL
							objArgs.build());
			if (result == null) {
				returnObjectBuilder.add("msg", "Ao solicitar listagem das pré-vendas "+cfg.getJsonCompany().getString("site_storage_pre")+" Resposta: "+result);
				returnObjectBuilder.add("result", "-");
				Platform.runLater(() -> {
					processReturnThread(returnObjectBuilder.build());
					});
				return ;
			} 
			// The parsed server reply is passed on unchanged; processReturnThread reads its
			// result, msg and records keys.
			final JsonObject processRegisterJsonObject = comm.parserResultServerToJsonWithoutMsg(result);
			Platform.runLater(() -> {
				processReturnThread(processRegisterJsonObject);
			});
		} catch (Exception e) {
			returnObjectBuilder.add("msg", "Falha em Thread. Mensagem: " + e.getMessage());
			returnObjectBuilder.add("result", "-");
			Platform.runLater(() -> {
			processReturnThread(returnObjectBuilder.build());
			});
		}

	}
	
	/**
	 * Hides the indicator and clears the table first, so the busy flag is reset and old rows are
	 * removed whatever the result. Result "+" fills the table, "I" shows msg in the status label,
	 * and any other value shows msg in an error dialog.
	 */
	public void processReturnThread(final JsonObject jsonObject) {
		progressWait.setVisible(false);
		label_info.setText("");
		tableViewPreSale.getItems().clear();
		final ConfigurationApp cfg = ConfigurationApp.getInstance();
		if (!jsonObject.getString("result").equalsIgnoreCase("+")) {
			if (jsonObject.getString("result").equalsIgnoreCase("I")) {
				label_info.setText(jsonObject.getString("msg"));
			} else {			
				cfg.showMsg("Resultado da consulta", jsonObject.getString("msg"), Alert.AlertType.ERROR);
			}
			return ;
		}		
		try {
			System.out.println("ARRAY PRESALE"+jsonObject.toString());
			// records holds a JSON array as a string, so it is parsed a second time here.
			JsonReader jReader = Json.createReader(new StringReader(jsonObject.getString("records")));
			JsonArray jArray = jReader.readArray();
			jReader.close();
			ObservableList dataPreSale = FXCollections.observableArrayList();
			int i = 0;
			for (i = 0; i < jArray.size(); i++) {
				JsonObject jsonObjectPreSale = jArray.getJsonObject(i);
				Map<Object, Object> tmpPreSale = new HashMap<>();
				tmpPreSale.put("n_pre_venda", jsonObjectPreSale.getString("id_pre100"));
				tmpPreSale.put("n_data_hora", jsonObjectPreSale.getString("dh_cr_al"));
				tmpPreSale.put("n_colaborador", jsonObjectPreSale.getString("nome_colab"));
				tmpPreSale.put("n_cliente", jsonObjectPreSale.getString("n_cli"));
				tmpPreSale.put("n_valor", jsonObjectPreSale.getString("vlr"));		
				tmpPreSale.put("cpf_cliente", jsonObjectPreSale.getString("cpf_cli"));
				dataPreSale.add(tmpPreSale);
			}	
			tableViewPreSale.getItems().addAll(dataPreSale);
			// After the loop i equals the row count, so the first row is selected and focused only
			// when at least one row came back.
			if (i>0) {
	        	   Platform.runLater(new Runnable() {
	        		   public void run() {
	        			   tableViewPreSale.requestFocus();
	        			   tableViewPreSale.getSelectionModel().select(0);
	        			   tableViewPreSale.getFocusModel().focus(0);
	        		   }
	        	   });
	        }
			progressWait.setVisible(false);
		} catch (Exception e) {
			e.printStackTrace();
			cfg.showMsg("Falha em processReturnThread", e.getMessage(), Alert.AlertType.ERROR);
			cfg.addMsgToLog("processReturnThread", e.getMessage());
		}
		
	}

	/**
	 * Returns the stage set through setStageScreen, or null until it is set.
	 */
	@Override
	public Stage getStageScreen() {
		return this.aOwnStage;
	}

	@Override
	public void setStageScreen(Stage aStage) {
		this.aOwnStage = aStage;
	}

}
