/*
 * Shows a modal window asking for a CPF and a password, and returns what was accepted as a
 * JsonObject. createComponentsUserAndPassword builds the stage, stores the allowed-CPF list and a
 * fresh result builder in fields, then blocks in showAndWait. The OK button, Enter in the password
 * field and F4 all go through eventHandlerClickOptions, which packs both fields into JSON and
 * hands them to interpreteButtonClick. Only an accepted check in interpreteButtonClick writes into
 * the shared builder and closes the window, so the returned object holds cpf, pass and result "+"
 * on acceptance and has no keys when the window is closed any other way.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV_GetUserAndPassword {

	public static int WINDOW_WIDTH = 300;
	public static int WINDOW_HEIGHT = 250;

	/**
	 * User data tag put on the OK button and matched both in the click handler and as case 1 in
	 * interpreteButtonClick, so changing it means changing that case too.
	 */
	private static int BTN_OK = 1;

	private Scene myScene;

	/**
	 * Result shared between the two public methods: reset at the start of each
	 * createComponentsUserAndPassword call and filled only by an accepted OK.
	 */
	private JsonObjectBuilder jsonBuildResultGlobal = null;
	private Stage window_User_Password = null;
	/**
	 * Created once per instance and re-added to each new layout, so text typed in an earlier call
	 * stays in the fields when the window is opened again on the same object.
	 */
	private TextField textCPF = new TextField();
	private PasswordField textPass = new PasswordField();
	private List<String> listCPFAllowed = null;

	EventHandler eventHandlerClickOptions = new EventHandler<ActionEvent>() {
		@Override
		public void handle(ActionEvent event) {
			ConfigurationApp me = ConfigurationApp.getInstance();

			try {
				if (event.getSource() instanceof Button) {
					JsonObjectBuilder jsonObjectBuilder_Send = Json.createObjectBuilder();
					BeanUtilPDV beanUtilPDV = new BeanUtilPDV();

					// The user data is the boxed Integer 1 set on btn_OK, so equals compares it
					// with BTN_OK autoboxed; a button without user data would throw here and land
					// in the catch.
					if (((Button) event.getSource()).getUserData().equals(BTN_OK)) {
						// The CPF goes through getOnlyNumbers before validation, so the validity
						// check and the allowed-list lookup see that converted text rather than
						// the raw field.
						jsonObjectBuilder_Send.add("cpf", beanUtilPDV.getOnlyNumbers(textCPF.getText()));
						jsonObjectBuilder_Send.add("pass", textPass.getText());

						interpreteButtonClick(BTN_OK, jsonObjectBuilder_Send.build());
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				me.showMsg("Falha em eventHandlerClickOptions", ex.getMessage(), AlertType.ERROR);
				me.addMsgToLog("eventHandlerClickOptions", ex.getMessage());
			}
		}
	};

	public JsonObject createComponentsUserAndPassword(JsonObject jsonInfo, List<String> listCPFAllowed) {
		ConfigurationApp me = ConfigurationApp.getInstance();

		try {
			jsonBuildResultGlobal = Json.createObjectBuilder();

			if (myScene != null)
				myScene = null;
			if (window_User_Password != null)
				window_User_Password = null;

			this.listCPFAllowed = listCPFAllowed;

			window_User_Password = new Stage();
			BorderPane rootMain = new BorderPane();
			rootMain.setId("root_Main_Screen");
			myScene = new Scene(rootMain, WINDOW_WIDTH, WINDOW_HEIGHT);
			myScene.getStylesheets().clear();
			myScene.getStylesheets().add("file:///" + me.getCSSFile().getAbsolutePath().replace("\\", "/"));

			GridPane gridPane = new GridPane();
			gridPane.setAlignment(Pos.TOP_LEFT);
			gridPane.setHgap(10);
			gridPane.setVgap(10);
			gridPane.setPadding(new Insets(5, 5, 5, 5));
			// This later call replaces the TOP_LEFT alignment set above.
			gridPane.setAlignment(Pos.BASELINE_CENTER);
			int rowControl = 0;

			// When jsonInfo carries a name it takes row 0 and every later control moves down one
			// row; all controls sit in column 0.
			if (jsonInfo != null && jsonInfo.containsKey("name")) {
				gridPane.add(new javafx.scene.control.Label(jsonInfo.getString("name")), 0, rowControl++);
			}
			gridPane.add(new javafx.scene.control.Label("CPF"), 0, rowControl++);
			textCPF.setId("textField_Default");
			gridPane.add(textCPF, 0, rowControl++);
			textCPF.setOnKeyReleased(event -> {
				// clicou ENTER, vai para a senha
				if (event.getCode() == KeyCode.ENTER) {
					textPass.requestFocus();
					event.consume();
				}
			});

			gridPane.add(new javafx.scene.control.Label("Senha"), 0, rowControl++);
			textPass.setId("textField_Default");
			gridPane.add(textPass, 0, rowControl++);

			Button btn_OK = new Button("Aplicar (F4)");
			// 0.3 of the 300 px window width caps the button at 90 px.
			btn_OK.setMaxWidth((double) WINDOW_WIDTH * 0.3);
			btn_OK.setId("btn_primary");
			btn_OK.setUserData(BTN_OK);
			btn_OK.setOnAction(eventHandlerClickOptions);
			gridPane.add(btn_OK, 0, rowControl++);

			textPass.setOnKeyReleased(event -> {
				// clicou ENTER, tenta okay
				if (event.getCode() == KeyCode.ENTER) {
					btn_OK.fire();
					event.consume();
				}
			});

			rootMain.setTop(gridPane);

			// CAPTURA DE TECLAS
			EventHandler<KeyEvent> keyManeger = new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					if (event.getCode() == KeyCode.F4) {
						btn_OK.fire();
						event.consume();
					}

					if (event.getCode() == KeyCode.ESCAPE) {
						window_User_Password.close();
						event.consume();
					}
				}
			};
			// Registered as a scene filter, so F4 and Escape are handled in the capture phase
			// whichever control has focus; Escape closes without touching the result builder.
			myScene.addEventFilter(KeyEvent.KEY_RELEASED, keyManeger);

			window_User_Password.getIcons().add(me.getIconImage("", "favicon.png"));
			window_User_Password.setScene(myScene);

			window_User_Password.setTitle("Informe o CPF/ID e senha");
			window_User_Password.initModality(Modality.APPLICATION_MODAL);
			window_User_Password.setResizable(false);
			window_User_Password.setMaximized(false);
			// 20 px wider than the scene, so 320 for the default width of 300.
			window_User_Password.setWidth(myScene.getWidth() + 20);
			window_User_Password.setHeight(myScene.getHeight());
			window_User_Password.centerOnScreen();
			// Blocks until the stage closes; the result builder is read only after this returns.
			window_User_Password.showAndWait();

		} catch (Exception ex) {
			me.showMsg("Falha em createComponentsUserAndPassword", ex.getMessage(), AlertType.ERROR);
			me.addMsgToLog("createComponentsUserAndPassword", ex.getMessage());
			ex.printStackTrace();
		}
		// If building the window failed, the builder reset at the start is returned with no keys.
		return jsonBuildResultGlobal.build();
	}

	public void interpreteButtonClick(int buttonClicked, JsonObject jsonDataIn) {
		ConfigurationApp me = ConfigurationApp.getInstance();
		try {
			BeanUtilPDV beanUtilPDV = new BeanUtilPDV();

			switch (buttonClicked) {
			// Matches BTN_OK. Leaving both fields empty skips every check and is still accepted,
			// returning empty cpf and pass with result "+".
			case 1:
				// Tratamento para CPF
				if (beanUtilPDV.isStringNullOrEmpty(jsonDataIn.getString("cpf"))
						&& beanUtilPDV.isStringNullOrEmpty(jsonDataIn.getString("pass"))) {
					// ambos vazios, segue solto
				} else {
					if (!beanUtilPDV.isValidCPF(jsonDataIn.getString("cpf"))) {
						me.showMsg("CPF inválido", "O CPF informado está inválido", AlertType.WARNING);
						textCPF.setText("");
						textCPF.requestFocus();
						return;
					}

					// A null listCPFAllowed throws here and is reported by the catch below,
					// leaving the window open.
					if (!listCPFAllowed.contains(jsonDataIn.getString("cpf"))) {
						me.showMsg("CPF divergente", "O CPF informado inexiste na listagem de CPF autorizados a liberação", AlertType.WARNING);
						textCPF.setText("");
						textCPF.requestFocus();
						return;
					}

					// Tratamento para senha
					if (beanUtilPDV.isStringNullOrEmpty(jsonDataIn.getString("pass"))) {
						me.showMsg("Informe a senha", "Faltou informar a senha", AlertType.WARNING);
						textPass.requestFocus();
						return;
					}
				}

				// OKAY para ambos!
				jsonBuildResultGlobal.add("cpf", jsonDataIn.getString("cpf"));
				jsonBuildResultGlobal.add("pass", jsonDataIn.getString("pass"));
				jsonBuildResultGlobal.add("result", "+");
				// Closing the stage ends the showAndWait in createComponentsUserAndPassword, which
				// then builds and returns this result.
				window_User_Password.close();

				break;
			default:
				// Any other code only shows an error; the window stays open and nothing is added
				// to the result.
				me.showMsg("Comando inexistente", "Falha ao executar o método interpreteButtonClick. Comando " + buttonClicked + " sem interpretação", AlertType.ERROR);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			me.showMsg("Falha em interpreteButtonClick", ex.getMessage(), AlertType.ERROR);
			me.addMsgToLog("interpreteButtonClick", ex.getMessage());
		}
	}
}
