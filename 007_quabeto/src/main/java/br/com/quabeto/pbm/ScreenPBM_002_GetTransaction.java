/*
 * Asks the operator for an authorization number in a small modal window and returns it as text.
 * The button handler accepts only positive numbers, stores the value and closes the window. Escape
 * closes without storing, and Enter fires the button, so the same check applies.
 */
package br.com.quabeto.pbm;

import br.com.quabeto.components.IntegerField_Own;
import br.com.quabeto.pdv.engines.ConfigurationApp;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ScreenPBM_002_GetTransaction {

	/**
	 * Set only when the button accepts a value and never reset. A later call on the same instance
	 * that is cancelled therefore returns the earlier number.
	 */
	private String aId_Trn = "";

	/**
	 * Used both for the scene size and to size the button 30 px narrower than the window.
	 */
	public static int WINDOW_WIDTH = 250;
	public static int WINDOW_HEIGHT = 170;


	public ScreenPBM_002_GetTransaction() {
		
	}
	
	
	public String showGetAutorization() {

		ConfigurationApp cfg = ConfigurationApp.getInstance();
		
		try {			
			VBox root = new VBox();
			root.setId("root_Main_Screen");
			root.setPadding(new Insets(10));
			root.setSpacing(5);

			root.getChildren().add(new Label("Informe o número da autorização"));
									
			IntegerField_Own text_Autorization = new IntegerField_Own();
			text_Autorization.setId("textField_Number");
			text_Autorization.setLimitedTextField(7);
			root.getChildren().add(text_Autorization);
						
	        Pane spacer = new Pane();
	        HBox.setHgrow(spacer, Priority.ALWAYS);
	        spacer.setMinSize(10, 1);

			Scene scene = new Scene(root, WINDOW_WIDTH, WINDOW_HEIGHT);
			scene.getStylesheets().clear();
			scene.getStylesheets().add("file:///" + cfg.getCSSFile().getAbsolutePath().replace("\\", "/"));
			scene.setFill(null);

			// Created before the button and key filter because both close it from their handlers.
			Stage primaryStage = new Stage();
			
			Button process = new Button("Carregar produtos da autorização...");
			process.setId("btn_primary");
			process.setMinWidth(WINDOW_WIDTH - 30);
			process.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					
					// Zero or a negative number is rejected with a warning, and focus returns to
					// the field with the window still open.
					if (text_Autorization.getAmount().intValue() <= 0) {
						cfg.showMsg("Faltou informações", 
								"Informe o número da transação a procurar junto a Funcional Card", 
								AlertType.WARNING);
						
						text_Autorization.requestFocus();
						return;
					}
				
					aId_Trn = text_Autorization.getAmount().toString();

					primaryStage.close();
				}
			});
			
			// A filter on the scene sees key releases before the focused control does, so Escape
			// and Enter work from any field.
			scene.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
				if (event.getCode() == KeyCode.ESCAPE ) {
					primaryStage.close();
					event.consume();
					return;
				}

				if (event.getCode() == KeyCode.ENTER ) {
					process.fire();
					event.consume();
					return;
				}
			});

			root.getChildren().addAll(spacer, process);

			primaryStage.setResizable(false);
			primaryStage.setMaximized(false);
			primaryStage.initModality(Modality.APPLICATION_MODAL);
			primaryStage.getIcons().add(cfg.getIconImage("", "favicon.png"));  
			primaryStage.setTitle("Funcional Card");
			primaryStage.setScene(scene);
			primaryStage.showAndWait();						
			// Returns "" when the window was closed without an accepted value; on an exception the
			// catch also returns "".
			return aId_Trn;
		} catch (Exception e) {
			cfg.showMsg("Falha em showGetAutorization", e.getMessage(), AlertType.ERROR);
			cfg.addMsgToLog("showGetAutorization", e.getMessage());
			e.printStackTrace();
			return "";
		}
	}
}
