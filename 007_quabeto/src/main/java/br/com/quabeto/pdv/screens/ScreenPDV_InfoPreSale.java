/*
 * Shows a modal confirmation that a pre-sale was saved, with its id in a read-only, pre-selected
 * text field, and blocks the caller until the window closes. The OK button, F4 and Escape all
 * close it; any exception while building it is shown to the user and logged through
 * ConfigurationApp.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.engines.ConfigurationApp;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ScreenPDV_InfoPreSale  {

	public void showInfoPreSaleCreate(String idPreVenda) {
		ConfigurationApp me = ConfigurationApp.getInstance();
		try {
			VBox rootMain = new VBox();
			rootMain.setId("root_Main_Screen");
			rootMain.setPadding(new Insets(10));
			rootMain.setSpacing(5);

			Label pLabel = new Label("pré-venda SALVA com sucesso");
			pLabel.setStyle("-fx-font-size: 20; -fx-text-fill: #009900;");
			rootMain.getChildren().add(pLabel);
			// Empty label used as a spacer below the heading.
			rootMain.getChildren().add(new Label(""));

			TextField txtField = new TextField();
			txtField.setId("textField_Top_Search");
			txtField.setText(idPreVenda);
			txtField.setEditable(false);
			// Selects the whole id so it is highlighted when the window opens.
			txtField.selectAll();
			rootMain.getChildren().add(txtField);

			Stage mySt = new Stage();
			Scene myScene = new Scene(rootMain, 300, 200);
			myScene.getStylesheets().clear();
			myScene.getStylesheets().add("file:///" + me.getCSSFile().getAbsolutePath().replace("\\", "/"));
			// With a null fill the scene paints no background of its own; what shows comes from
			// the root and the stylesheet.
			myScene.setFill(null);

			Button btn_OK = new Button("OK (F4)");
			// Scene width 300 minus 20 gives a button at least 280 px wide and 40 px tall.
			btn_OK.setMinSize(myScene.getWidth() - 20, 40);
			btn_OK.setId("btn_primary");
			btn_OK.setOnAction(e -> {
				mySt.close();
			});
			rootMain.getChildren().add(btn_OK);

			// CAPTURA DE TECLAS
			myScene.addEventFilter(KeyEvent.KEY_RELEASED, keyManeger -> {
				if (keyManeger.getCode() == KeyCode.F4) {
					btn_OK.fire();
					keyManeger.consume();
				}

				// Escape fires the same button as F4, so both only close the window.
				if (keyManeger.getCode() == KeyCode.ESCAPE) {
					btn_OK.fire();
					keyManeger.consume();
				}
			});

			mySt.getIcons().add(me.getIconImage("", "favicon.png"));
			mySt.setResizable(false);
			mySt.setMaximized(false);
			mySt.initModality(Modality.APPLICATION_MODAL);
			mySt.setTitle("Pré-venda salva com sucesso");
			mySt.setScene(myScene);
			// Blocks until the window is closed.
			mySt.showAndWait();
		} catch (Exception ex) {
			me.showMsg("Falha em showInfoPreSaleCreate", ex.getMessage(), AlertType.ERROR);
			me.addMsgToLog("showInfoPreSaleCreate", ex.getMessage());
			ex.printStackTrace();
		}
	}

}
