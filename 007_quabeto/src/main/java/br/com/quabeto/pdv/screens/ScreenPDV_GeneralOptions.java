/*
 * Builds a small JavaFX scene that lists context-dependent PDV options in a one-column table, and
 * turns the chosen option into work for the owning ScreenPDV. createComponentsGeneralOptions fills
 * the table from the passed JSON, the company configuration and the current pre-sale id. It wires
 * double-click and Enter to interpreteButtonClick, and Escape to closing the screen. Most options
 * queue the message from getMessageFormatedToClose for this class plus an action Message on
 * ControllerTasks, then call screen_PDV_owner.executeTasks. Three options call the owner's
 * interpreteButtonClick instead. The owner is set only in createComponentsGeneralOptions, so that
 * method must run before any option is handled.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_Screens_PDV;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV_GeneralOptions implements I_Screens_PDV {

	/**
	 * One table instance lives as long as this object, so each call to
	 * createComponentsGeneralOptions refills the same control rather than building a new one.
	 */
	private TableView tableViewOptions = new TableView();
	private static int WINDOW_WIDTH = 400;
	private static int WINDOW_HEIGHT = 450;
	private static int CMD_LOGOFF = 1;
	private static int CMD_CONTINGENCY_NFC_e = 2;

	private ScreenPDV screen_PDV_owner = null;

	private Scene myScene;
	private Stage aOwnStage = null;

	/**
	 * Each constant identifies one table row through the "id_option" entry, and every constant
	 * here is both offered by some branch of createComponentsGeneralOptions and handled by a case
	 * in interpreteButtonClick.
	 */
	private enum ENUM_OPTIONS {
		LOGOFF, CHANGE_MODE_TO_CONTINGENCY, REMOVE_PRE_SALE, LINK_SALE_TO_IMAGE_PROTOCOL, REMOVE_ITENS_PROSPECT,
		BEGIN_NEW_ITEM_SALE, SHOW_DAILY_CASHIER, START_SALE_PBM_FARMACIA_POPULAR, START_SALE_PBM_FUNCIONAL_CARD,
		START_SALE_PBM_PORTAL_DROGARIA, INSERT_CUSTOMER, SHOW_DELIVERY_CENTER, GET_DNA_COMPUTER_FARMACIA_POPULAR;
	}

	/**
	 * Reads three optional keys from value: "count_itens_prospect", "item_selected" and
	 * "modo_pdv". On any exception it shows an error dialog, writes to the log and returns null,
	 * so callers must cope with a null scene.
	 */
	public Scene createComponentsGeneralOptions(Stage anMainStage, ScreenPDV anScreenPDV,
			JsonObject value) {
		if (myScene != null) {
			myScene = null;
		}

		// Stored for later use by the key handlers and by every branch of interpreteButtonClick.
		screen_PDV_owner = anScreenPDV;

		final ConfigurationApp objectConfigurationApp = ConfigurationApp.getInstance();

		try {
			BorderPane bp_Opcoes = new BorderPane();

			TableColumn columnConsole = new TableColumn("Selecione a opção...");
			columnConsole.setCellValueFactory(new MapValueFactory("n_name"));
			columnConsole.setMinWidth(WINDOW_WIDTH - 25);
			columnConsole.setId("column_alignLeft");

			// The option is recovered by casting the selected row back to a Map and reading
			// "id_option". The handler always receives a freshly built empty JSON object, so
			// branches that forward anJsonObject send no values.
			tableViewOptions.setOnMouseClicked(e -> {
				if (e.getClickCount() == 2) {
					interpreteButtonClick(
							(ENUM_OPTIONS) ((Map) tableViewOptions.getSelectionModel().getSelectedItem())
									.get("id_option"),
							Json.createObjectBuilder().build());
				}
			});

			tableViewOptions.setOnKeyReleased(e -> {
				if (e.getCode() == KeyCode.ENTER) {
					// Pressing Enter while a column header has focus does not run the selected
					// option.
					if (e.getTarget() instanceof TableColumnHeader) {
						return;
					}
					interpreteButtonClick(
							(ENUM_OPTIONS) ((Map) tableViewOptions.getSelectionModel().getSelectedItem())
									.get("id_option"),
							Json.createObjectBuilder().build());
					// Consuming Enter keeps it from reaching other handlers once the option has
					// been acted on.
					e.consume();
				}

			});

			tableViewOptions.getColumns().add(columnConsole);

			tableViewOptions.setMaxWidth(WINDOW_WIDTH - 20);
			tableViewOptions.setMaxHeight(WINDOW_HEIGHT - 20);

			// Required because the table is a reused field; without it, rows from an earlier call
			// would pile up under the new ones.
			tableViewOptions.getItems().clear();

			// containsKey is checked first because JsonObject.getInt throws when the key is
			// absent. For example, a count of 3 adds the row, while 0 or a missing key leaves it
			// out.
			if (value.containsKey("count_itens_prospect") && value.getInt("count_itens_prospect") > 0) {
				tableViewOptions.getItems().add(getOptionTable(ENUM_OPTIONS.REMOVE_ITENS_PROSPECT,
						"Limpar lista dos itens PROSPECTS"));
			}

			// Only the presence of the key matters here; its value is never read.
			if (value.containsKey("item_selected")) {
				tableViewOptions.getItems().add(getOptionTable(ENUM_OPTIONS.BEGIN_NEW_ITEM_SALE,
						"Limpar item atual e iniciar a digitação de outro"));
			}

			// Rows appear in the order of these checks. A company entry "pbm_001" adds two rows,
			// and the matching sale branch later sends index_pbm 1, as pbm_002 and pbm_003 send 2
			// and 3.
			if (ConfigurationApp.getInstance().getJsonCompany().containsKey("pbm_001")) {
				tableViewOptions.getItems().add(getOptionTable(ENUM_OPTIONS.START_SALE_PBM_FARMACIA_POPULAR,
						"Iniciar venda no Farmácia POPULAR"));
				tableViewOptions.getItems().add(getOptionTable(ENUM_OPTIONS.GET_DNA_COMPUTER_FARMACIA_POPULAR,
						"Obter ID do computador da Farmácia POPULAR"));
			}

			if (ConfigurationApp.getInstance().getJsonCompany().containsKey("pbm_002")) {
				tableViewOptions.getItems().add(
						getOptionTable(ENUM_OPTIONS.START_SALE_PBM_FUNCIONAL_CARD, "Iniciar venda no FUNCIONAL CARD"));
			}

			if (ConfigurationApp.getInstance().getJsonCompany().containsKey("pbm_003")) {
				tableViewOptions.getItems().add(getOptionTable(ENUM_OPTIONS.START_SALE_PBM_PORTAL_DROGARIA,
						"Iniciar venda Portal da Drogaria/SevenPDV"));
			}

			tableViewOptions.getItems().add(getOptionTable(ENUM_OPTIONS.LINK_SALE_TO_IMAGE_PROTOCOL,
					"Vincular IMAGENS/PDF da receita médica nessa venda"));

			// A non-empty pre-sale id is the only condition for offering the removal row.
			if (ControllerDataPDV.getInstance().getId_pre_sale().length() > 0) {
				tableViewOptions.getItems()
						.add(getOptionTable(ENUM_OPTIONS.REMOVE_PRE_SALE, "REMOVER essa pré-venda definitivamente"));
			}

			// Both the contingency row and the daily cashier row need modo_pdv equal to 1. Any
			// other value, or a missing key, hides both.
			if (value.containsKey("modo_pdv") && value.getInt("modo_pdv") == 1) {
				tableViewOptions.getItems().add(getOptionTable(ENUM_OPTIONS.CHANGE_MODE_TO_CONTINGENCY,
						"Colocar PDV em modo CONTINGÊNCIA NFC-e"));

				tableViewOptions.getItems().add(getOptionTable(ENUM_OPTIONS.SHOW_DAILY_CASHIER, "Exibir CAIXA DIÁRIO"));
			}

			// The last three rows are unconditional. With no optional condition met, the table
			// holds just four rows: image link, new customer, delivery center and logoff.
			tableViewOptions.getItems().add(getOptionTable(ENUM_OPTIONS.INSERT_CUSTOMER, "Inserir um NOVO CLIENTE"));

			tableViewOptions.getItems().add(getOptionTable(ENUM_OPTIONS.SHOW_DELIVERY_CENTER, "Delivery CENTER"));

			tableViewOptions.getItems().add(getOptionTable(ENUM_OPTIONS.LOGOFF, "LOGOFF (trocar colaborador)"));

			myScene = new Scene(bp_Opcoes, WINDOW_WIDTH, WINDOW_HEIGHT);
			myScene.getStylesheets().clear();
			myScene.getStylesheets()
					.add("file:///" + objectConfigurationApp.getCSSFile().getAbsolutePath().replace("\\", "/"));
			myScene.setFill(null);

			// An event filter on the scene sees Escape before the table's own handlers do. It
			// queues the close message for this class and runs the owner's tasks immediately.
			myScene.addEventFilter(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
				@Override
				public void handle(final KeyEvent keyEvent) {
					if (keyEvent.getCode() == KeyCode.ESCAPE) {

						ControllerTasks.getInstance()
								.addTask(objectConfigurationApp.getMessageFormatedToClose(ScreenPDV_GeneralOptions.class.getName()));
						screen_PDV_owner.executeTasks("general options");

						keyEvent.consume();
					}
				}
			});

			bp_Opcoes.setCenter(tableViewOptions);

			// Focus and select the first option once the scene is shown
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					tableViewOptions.requestFocus();
					// Both selection and focus are set on row 0. Selection decides which row the
					// click and Enter handlers read, and focus places the keyboard cursor there.
					tableViewOptions.getSelectionModel().select(0);
					tableViewOptions.getFocusModel().focus(0);
				}
			});

			return myScene;

		} catch (Exception e) {
			objectConfigurationApp.showMsg("Falha em createComponentsGeneralOptions",
					e.getMessage(), Alert.AlertType.ERROR);
			objectConfigurationApp.addMsgToLog("createComponentsGeneralOptions", e.getMessage());
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Invoked from the table handlers with the enum taken from the selected row. Failures are
	 * shown and logged, not rethrown, so a failing option leaves this screen open unless its close
	 * message was already queued.
	 */
	public void interpreteButtonClick(ENUM_OPTIONS anEnum_OPTIONS, JsonObject anJsonObject) {

		final ConfigurationApp objectConfigurationApp = ConfigurationApp.getInstance();

		try {
			switch (anEnum_OPTIONS) {

			case SHOW_DELIVERY_CENTER:

				ControllerTasks.getInstance()
						.addTask(objectConfigurationApp.getMessageFormatedToClose(ScreenPDV_GeneralOptions.class.getName()));

				Message msgDeliveryCenter = new Message();
				msgDeliveryCenter.setJsonValues(anJsonObject);
				msgDeliveryCenter.setMessageType(MessageType.SHOW_DELIVERY_CENTER);
				ControllerTasks.getInstance().addTask(msgDeliveryCenter);

				screen_PDV_owner.executeTasks("general options-DELIVERY");
				break;

			case INSERT_CUSTOMER:

				ControllerTasks.getInstance()
						.addTask(objectConfigurationApp.getMessageFormatedToClose(ScreenPDV_GeneralOptions.class.getName()));

				Message msgInsertCustomer = new Message();
				msgInsertCustomer.setJsonValues(anJsonObject);
				msgInsertCustomer.setMessageType(MessageType.INSERT_CUSTOMER);
				ControllerTasks.getInstance().addTask(msgInsertCustomer);

				screen_PDV_owner.executeTasks("general options-INSERT CUSTOMER");
				break;

			case LOGOFF:

				ControllerTasks.getInstance()
						.addTask(objectConfigurationApp.getMessageFormatedToClose(ScreenPDV_GeneralOptions.class.getName()));

				Message msgLogoff = new Message();
				msgLogoff.setJsonValues(anJsonObject);
				msgLogoff.setMessageType(MessageType.LOGOFF_PDV);
				ControllerTasks.getInstance().addTask(msgLogoff);

				screen_PDV_owner.executeTasks("general options-logoff");
				break;

			case CHANGE_MODE_TO_CONTINGENCY:
				// Handled entirely by the owner; this branch queues no close message itself.
				screen_PDV_owner.interpreteButtonClick(ScreenPDV.ENUM_EVENT_PROCESS_PDV.SET_PDV_CONTINGENCY, anJsonObject);
				break;

			case SHOW_DAILY_CASHIER:
				screen_PDV_owner.interpreteButtonClick(ScreenPDV.ENUM_EVENT_PROCESS_PDV.SHOW_DAILY_CASHIER_PDV, anJsonObject);
				break;

			case REMOVE_PRE_SALE:

				// Unlike most branches, this one queues the action message before the close
				// message for this screen, and the link-prescription branch below does the same.
				Message msgVincularImagemPreVenda = new Message();
				msgVincularImagemPreVenda.setJsonValues(anJsonObject);
				msgVincularImagemPreVenda.setMessageType(MessageType.GET_COLLABORATOR_REMOVE_PRE_SALE);
				ControllerTasks.getInstance().addTask(msgVincularImagemPreVenda);

				ControllerTasks.getInstance()
						.addTask(objectConfigurationApp.getMessageFormatedToClose(ScreenPDV_GeneralOptions.class.getName()));

				screen_PDV_owner.executeTasks("general options - remove pré-sale");
				break;

			case LINK_SALE_TO_IMAGE_PROTOCOL:

				Message msgVincularImagem = new Message();
				msgVincularImagem.setJsonValues(anJsonObject);
				msgVincularImagem.setMessageType(MessageType.LINK_IMAGE_PRESCRIPTION);
				ControllerTasks.getInstance().addTask(msgVincularImagem);

				ControllerTasks.getInstance()
						.addTask(objectConfigurationApp.getMessageFormatedToClose(ScreenPDV_GeneralOptions.class.getName()));

				screen_PDV_owner.executeTasks("general options - link prescription");
				break;

			case REMOVE_ITENS_PROSPECT:

				screen_PDV_owner.interpreteButtonClick(ScreenPDV.ENUM_EVENT_PROCESS_PDV.CLEAR_ITENS_PROSPECT, anJsonObject);
				break;

			case GET_DNA_COMPUTER_FARMACIA_POPULAR:
				ControllerTasks.getInstance()
						.addTask(objectConfigurationApp.getMessageFormatedToClose(ScreenPDV_GeneralOptions.class.getName()));

				Message msgDNA = new Message();
				// Ignores anJsonObject and always sends a new empty JSON object.
				msgDNA.setJsonValues(Json.createObjectBuilder().build());
				msgDNA.setMessageType(MessageType.GET_DNA_COMPUTER_FARMACIA_POPULAR);
				ControllerTasks.getInstance().addTask(msgDNA);

				screen_PDV_owner.executeTasks("dna farmacia popular");
				break;

			case START_SALE_PBM_FARMACIA_POPULAR:
				ControllerTasks.getInstance()
						.addTask(objectConfigurationApp.getMessageFormatedToClose(ScreenPDV_GeneralOptions.class.getName()));

				Message msgBeginSalePBMFarmaciaPopular = new Message();
				JsonObjectBuilder builderJsonFarmaciPopular = Json.createObjectBuilder();
				// Index 1 pairs with the Farmácia Popular row, which is offered only when the
				// company configuration contains "pbm_001".
				builderJsonFarmaciPopular.add("index_pbm", 1);
				msgBeginSalePBMFarmaciaPopular.setJsonValues(builderJsonFarmaciPopular.build());
				msgBeginSalePBMFarmaciaPopular.setMessageType(MessageType.BEGIN_SALE_PBM);
				ControllerTasks.getInstance().addTask(msgBeginSalePBMFarmaciaPopular);

				screen_PDV_owner.executeTasks("farmacia popular");

				break;

			case START_SALE_PBM_FUNCIONAL_CARD:
				ControllerTasks.getInstance()
						.addTask(objectConfigurationApp.getMessageFormatedToClose(ScreenPDV_GeneralOptions.class.getName()));

				Message msgBeginSalePBMFuncionalCard = new Message();
				JsonObjectBuilder builderJsonFuncionalCard = Json.createObjectBuilder();
				builderJsonFuncionalCard.add("index_pbm", 2);
				msgBeginSalePBMFuncionalCard.setJsonValues(builderJsonFuncionalCard.build());
				msgBeginSalePBMFuncionalCard.setMessageType(MessageType.BEGIN_SALE_PBM);
				ControllerTasks.getInstance().addTask(msgBeginSalePBMFuncionalCard);

				screen_PDV_owner.executeTasks("funcional card");
				break;

			case START_SALE_PBM_PORTAL_DROGARIA:
				ControllerTasks.getInstance()
						.addTask(objectConfigurationApp.getMessageFormatedToClose(ScreenPDV_GeneralOptions.class.getName()));

				Message msgBeginSalePBMPortalDrogaria = new Message();
				JsonObjectBuilder builderJsonPortalDrogaria = Json.createObjectBuilder();
				builderJsonPortalDrogaria.add("index_pbm", 3);
				msgBeginSalePBMPortalDrogaria.setJsonValues(builderJsonPortalDrogaria.build());
				msgBeginSalePBMPortalDrogaria.setMessageType(MessageType.BEGIN_SALE_PBM);
				ControllerTasks.getInstance().addTask(msgBeginSalePBMPortalDrogaria);

				screen_PDV_owner.executeTasks("Portal da drogaria/SevenPDV");
				break;

			case BEGIN_NEW_ITEM_SALE:
				ControllerTasks.getInstance()
						.addTask(objectConfigurationApp.getMessageFormatedToClose(ScreenPDV_GeneralOptions.class.getName()));

				Message msgBeginNewItemSale = new Message();

				// Sends empty values regardless of what the caller passed in anJsonObject.
				msgBeginNewItemSale.setJsonValues(Json.createObjectBuilder().build());
				msgBeginNewItemSale.setMessageType(MessageType.BEGIN_NEW_ITEM_SALE);
				ControllerTasks.getInstance().addTask(msgBeginNewItemSale);

				screen_PDV_owner.executeTasks("general options");
				break;

			default:
				break;

			}

		} catch (Exception e) {
			e.printStackTrace();
			objectConfigurationApp.showMsg("Falha em interpreteButtonClick", e.getMessage(), Alert.AlertType.ERROR);
			objectConfigurationApp.addMsgToLog("interpreteButtonClick", e.getMessage());
		}

	}

	/**
	 * Builds one row as a new HashMap. The key "n_name" must match the column's MapValueFactory,
	 * and "id_option" must match the lookups in the click and Enter handlers, or rows show blank
	 * or fail to dispatch.
	 */
	private Map<String, Object> getOptionTable(ENUM_OPTIONS anOptions, String anDescription) {

		Map<String, Object> dataRow = new HashMap<>();

		dataRow.put("n_name", anDescription);
		dataRow.put("id_option", anOptions);

		return dataRow;
	}

	/**
	 * Returns whatever setStageScreen last stored; this class never creates a stage, so the value
	 * is null until a caller sets one.
	 */
	@Override
	public Stage getStageScreen() {
		return aOwnStage;
	}

	@Override
	public void setStageScreen(Stage anStage) {
		this.aOwnStage = anStage;
	}

}
