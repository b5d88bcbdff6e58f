/*
 * Builds the scene of a form that asks for a collaborator and a reason before requesting removal
 * of a pre-sale, then hands the request to the main screen as tasks. createComponentsRemovePreSale
 * fills the combo from the cfg104_N entries of the given JSON and returns the Scene; the stage
 * itself comes in through setStageScreen. The request button, or F4, is checked by
 * eventHandlerClickOptions, which packs the reason and the collaborator id into JSON and calls
 * interpreteButtonClick. That method queues a REQUEST_REMOVE_PRE_SALE message and then a close
 * message for this screen, and asks the owning ScreenPDV to run its tasks. ESC queues only the
 * close message.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_Screens_PDV;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV_RemovePreSale implements I_Screens_PDV {
	public static int 		WINDOW_WIDTH        = 440, WINDOW_HEIGHT       = 240;
	// Commands
	private static int  	BTN_REQUEST			= 1;

	// private 
	private Scene           myScene;
	private Stage			aOwnStage			= null;
	/**
	 * Owning main screen. It is set by createComponentsRemovePreSale and must be in place before
	 * any key or button event, since both call its executeTasks.
	 */
	private ScreenPDV 		screen_PDV_owner 	= null;
	private ComboBox<BeanCollaboratorRemovePreSale> comboBoxCollaborator = null;
	private TextField 		textReason			= new TextField();
	
	// Scene components
	public Scene createComponentsRemovePreSale(Stage aStage, ScreenPDV owner, JsonObject jsonObject) {
		this.screen_PDV_owner 			    = owner;
		ConfigurationApp configurationApp   = ConfigurationApp.getInstance();
		try {
			BorderPane  borderPaneTotal     = new BorderPane();
			borderPaneTotal.setId("root_Main_Screen");

			GridPane    myGridPane         = new GridPane();
			myGridPane.setAlignment(Pos.TOP_LEFT);
			myGridPane.setHgap(10);
			myGridPane.setVgap(10);
			myGridPane.setPadding(new Insets(5, 5, 5, 5));
			myGridPane.setAlignment(Pos.BASELINE_CENTER);			

			int column = 0, row = 0;
			
			// Three-column grid with each column at 33%, added as the first row of the form. No
			// children are placed in it.
			GridPane    gridPanePercGlobal     	= new GridPane();
			gridPanePercGlobal.setAlignment(Pos.TOP_LEFT);
			gridPanePercGlobal.setHgap(5);
			gridPanePercGlobal.setVgap(5);

			// Define the column constraints
	        ColumnConstraints column1 = new ColumnConstraints();
	        column1.setPercentWidth(33); // Set column width to 33% of the grid width
	        ColumnConstraints column2 = new ColumnConstraints();
	        column2.setPercentWidth(33); // Set column width to 33% of the grid width
	        ColumnConstraints column3 = new ColumnConstraints();
	        column3.setPercentWidth(33); // Set column width to 33% of the grid width
	        gridPanePercGlobal.getColumnConstraints().addAll(column1, column2, column3);
			
			
			comboBoxCollaborator = new ComboBox<BeanCollaboratorRemovePreSale>();
			comboBoxCollaborator.setMaxWidth(WINDOW_WIDTH - 10);
			comboBoxCollaborator.setId("comboDefault");
			
			// Read collaborators cfg104_1, cfg104_2, ... until one is missing
			JsonObject cfg104;
			int iCfg104Cont=0;
			// Keys are read in order cfg104_1, cfg104_2, and so on, and the loop stops at the
			// first missing one, so a gap hides all later collaborators. Each entry found must
			// hold id_cfg104 and nome_colab, or getInt or getString throws and the whole build
			// fails. With no cfg104_1, the combo stays empty.
			do {
				iCfg104Cont = iCfg104Cont + 1;
				cfg104 = jsonObject.getJsonObject("cfg104_"+iCfg104Cont);
				if (cfg104 == null) {
					break;
				}
				
				BeanCollaboratorRemovePreSale beanCollaboratorRemovePreSale = new BeanCollaboratorRemovePreSale();
				beanCollaboratorRemovePreSale.setId_cfg104(cfg104.getInt("id_cfg104"));
				beanCollaboratorRemovePreSale.setName_Collaborator(cfg104.getString("nome_colab"));
				// The combo shows each bean through its toString, which returns the collaborator
				// name.
				comboBoxCollaborator.getItems().add(beanCollaboratorRemovePreSale);
			}while (true);
			
			
			Button  buttonPayment           = new Button("Solicitar (F4)");
			buttonPayment.setMinWidth(WINDOW_WIDTH-10);
			buttonPayment.setId("btn_primary");
			buttonPayment.setUserData(BTN_REQUEST);
			buttonPayment.setOnAction(eventHandlerClickOptions);


			textReason.setId("textField_Default");
			textReason.setText("");
						

			// row++ gives out rows 0 to 5 in the order the controls are added, all in column 0.
			row = 0;
			myGridPane.add(gridPanePercGlobal, column, row++);
			myGridPane.add(new Label("Selecione o colaborador que REMOVER\u00e9 a pr\u00e9-venda"), column, row++);
			myGridPane.add(comboBoxCollaborator, column, row++);
			myGridPane.add(new Label("Informe a motiva\u00e7\u00e3o da solicita\u00e7\u00e3o dessa remo\u00e7\u00e3o"), column, row++);
			myGridPane.add(textReason, column, row++);
			myGridPane.add(buttonPayment, column, row++);

			// Add the Size of the Stage of our window
			myScene = new Scene(borderPaneTotal, WINDOW_WIDTH, WINDOW_HEIGHT );
			myScene.getStylesheets().clear();
			myScene.getStylesheets().add("file:///"+configurationApp.getCSSFile().getAbsolutePath().replace("\\", "/"));

			// Activate Keyboard shortcuts
			myScene.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
				if (event.getCode() == KeyCode.F4) {
					// F4
					buttonPayment.fire();
					event.consume();
				} 

				if (event.getCode() == KeyCode.ESCAPE) {
					// ESC
					ControllerTasks.getInstance().addTask(configurationApp.getMessageFormatedToClose(ScreenPDV_RemovePreSale.class.getName()));
					// Send the command to Main thread that captures the Taks and call the onDemand method
					screen_PDV_owner.executeTasks("REMOVER PRE-VENDA");
					event.consume();
				} 
			});
			
			// Show all
			myScene.setFill(null);
			borderPaneTotal.setTop(myGridPane);


		} catch (Exception exception) {
			configurationApp.showMsg("Falha em createComponentsRemovePreSale", exception.getMessage(), Alert.AlertType.ERROR);
			configurationApp.addMsgToLog("createComponentsRemovePreSale", exception.getMessage());
			exception.printStackTrace();
			return null;
		}
		return myScene;
	}

	EventHandler<ActionEvent> eventHandlerClickOptions 	= new EventHandler<ActionEvent>() {
		@Override
		public void handle(ActionEvent event) {
			ConfigurationApp configurationApp          = ConfigurationApp.getInstance();
			try {
				if (!(event.getSource() instanceof Button)) {
					// exit from method
					return;
				}

				JsonObjectBuilder	jsonObjectBuilder		= Json.createObjectBuilder();
				BeanUtilPDV beanUtilPDV	= new BeanUtilPDV();
				
				Button buttonClick = (Button) event.getSource();
				if (buttonClick.getUserData().equals(BTN_REQUEST)) {
					BeanCollaboratorRemovePreSale beanCollaboratorRemovePreSale = comboBoxCollaborator.getValue(); 
					// Checks run in order, collaborator first and then reason. Each failure warns,
					// focuses the field at fault and returns without sending anything.
					if (beanCollaboratorRemovePreSale == null) {
						configurationApp.showMsg("Faltando informa\u00e7\u00e3o", "Informe o colaborador responsável em remover a pré-venda", Alert.AlertType.WARNING);
						comboBoxCollaborator.requestFocus();
						return;
					}
					
					if (beanUtilPDV.isStringNullOrEmpty(textReason.getText())) {
						configurationApp.showMsg("Faltando informa\u00e7\u00e3o", "Informe a raz\u00e3o ou motivo principal para tal solicita\u00e7\u00e3o", Alert.AlertType.WARNING);
						textReason.requestFocus();
						return;
					}
					
					// The task payload carries only the reason text and the chosen collaborator's
					// id_cfg104, for example {"reason":"...","id_cfg104":7}.
					jsonObjectBuilder.add("reason", textReason.getText());
					jsonObjectBuilder.add("id_cfg104", beanCollaboratorRemovePreSale.getId_cfg104());
					interpreteButtonClick(BTN_REQUEST, jsonObjectBuilder.build());
					return;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				configurationApp.showMsg("Falha em eventHandlerClickOptions", exception.getMessage(), Alert.AlertType.ERROR);
				configurationApp.addMsgToLog("eventHandlerClickOptions", exception.getMessage());
			}
		}
	};
	
	

	/**
	 * 
	 * @param typeButton
	 * @param jsonTask - task to be executed by main system thread
	 */
	public void interpreteButtonClick(int typeButton, JsonObject jsonTask ) {
		ConfigurationApp configurationApp = ConfigurationApp.getInstance();
		try {
			Message message;
			// Only typeButton 1 (BTN_REQUEST) is handled. Any other value shows an error and
			// queues nothing.
			switch (typeButton) {
			case 1: {
				message = new Message();
				message.setJsonValues(jsonTask);
				message.setMessageType(MessageType.REQUEST_REMOVE_PRE_SALE);
				// The removal request is added before the close message for this screen, so the
				// two sit in that order when executeTasks is called.
				ControllerTasks.getInstance().addTask(message);
				ControllerTasks.getInstance().addTask(configurationApp.getMessageFormatedToClose(ScreenPDV_RemovePreSale.class.getName()));
				// Send the command to Main thread that captures the Taks and call the onDemand method
				screen_PDV_owner.executeTasks("remove pre-sale");
				break;
			}
			default:{
				configurationApp.showMsg("Comando inexistente", "Falha ao executar o método interpreteButtonClick. Comando "+typeButton+" sem interpretação", Alert.AlertType.ERROR);
			}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			configurationApp.showMsg("Falha em interpreteButtonClick", exception.getMessage(), Alert.AlertType.ERROR);
			configurationApp.addMsgToLog("interpreteButtonClick", exception.getMessage());
		}
	}

	@Override
	public Stage getStageScreen() {
		return(aOwnStage);
	}


	@Override
	public void setStageScreen(Stage aStage) {
		aOwnStage = aStage;
		
	}
	
	/**
	 * Combo item that pairs a collaborator's id_cfg104 with the name shown in the list.
	 */
	private class BeanCollaboratorRemovePreSale {
		private int 		id_cfg104;
		private String 		name_Collaborator;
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
		/**
		 * The combo uses this text for each entry, so the list shows collaborator names while the
		 * handler reads the id from the selected bean.
		 */
		@Override
		public String toString() {
			return(getName_Collaborator());
		}
		
	}	

}
