/*
 * Shows read-only text under a description in a modal window, with one button that copies the
 * whole text to the system clipboard and one that opens the authorization portal. The portal
 * address depends on the company configuration, and the method blocks until the user closes the
 * window.
 */
package br.com.quabeto.pbm;

import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.JsonObject;

public class ScreenPBM_001_ShowTextArea {


	/**
	 * Any exception while building or showing the window is shown to the user and logged, not
	 * thrown.
	 */
	public void showTextArea(String aContet, String aDescricao) {

		ConfigurationApp cfg = ConfigurationApp.getInstance();

		try {
			VBox root = new VBox();
			root.setId("root_Main_Screen");
			root.setPadding(new Insets(10));
			root.setSpacing(5);

			root.getChildren().add(new Label(aDescricao));

			TextArea textArea = new TextArea();
			textArea.setText(aContet);
			textArea.setEditable(false);
			textArea.setWrapText(true);
			// Preselected so the user can copy with the keyboard right away.
			textArea.selectAll();

			root.getChildren().add(textArea);

			Button showBrowser = new Button();
			showBrowser.setId("btn_primary");
			showBrowser.setText("Selecionar e copiar para área de transferência");
			showBrowser.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// The clipboard gets the full text, not just the current selection; selectAll
					// only highlights it for the user.
					textArea.selectAll();

					Clipboard clipboard = Clipboard.getSystemClipboard();
					ClipboardContent content = new ClipboardContent();
					content.putString(textArea.getText());
					clipboard.setContent(content);

					cfg.showMsg("Texto copiado", "O texto foi copiado com sucesso", AlertType.INFORMATION);

				}
			});

			Button showBrowser_01 = new Button();
			showBrowser_01.setId("btn_primary");
			showBrowser_01.setText("Abrir site Farmácia Popular");
			showBrowser_01.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					BeanUtilPDV bUtil = new BeanUtilPDV();
					String aUrl_Site = "https://farmaciapopular-portal.saude.gov.br/farmaciapopular-portal/login.jsf";
					
					// An opc_func of 1 in the company's pbm_001 settings switches to the
					// homologation portal address; any other value keeps the default one.
					if (cfg.getJsonCompany().getJsonObject("pbm_001").getInt("opc_func") == 1) {
						aUrl_Site = "https://farmaciapopular-portal-homologacao.saude.gov.br/farmaciapopular-portal/login.jsf";
					}
										
					// Opens the address through the Windows command shell's start command. Any
					// result other than "+" is shown as an error with that text.
					JsonObject jsonReturn = bUtil.runCMDandGetResult("cmd /c start", " " + aUrl_Site);
					if (!jsonReturn.getString("result").equalsIgnoreCase("+")) {
						cfg.showMsg("Falha na execução", jsonReturn.getString("result"), AlertType.ERROR);
					}

				}
			});

			root.getChildren().addAll(showBrowser, showBrowser_01);

			Scene scene = new Scene(root, 400, 300);
			scene.getStylesheets().clear();
			scene.getStylesheets().add("file:///" + cfg.getCSSFile().getAbsolutePath().replace("\\", "/"));
			scene.setFill(null);

			Stage primaryStage = new Stage();

			primaryStage.setResizable(false);
			primaryStage.setMaximized(false);
			primaryStage.initModality(Modality.APPLICATION_MODAL);
			primaryStage.getIcons().add(cfg.getIconImage("", "favicon.png"));
			primaryStage.setTitle("Texto para copiar");
			primaryStage.setScene(scene);
			primaryStage.showAndWait();
		} catch (Exception e) {
			cfg.showMsg("Falha em showTextArea", e.getMessage(), AlertType.ERROR);
			cfg.addMsgToLog("showTextArea", e.getMessage());
			e.printStackTrace();
		}

	}
}
