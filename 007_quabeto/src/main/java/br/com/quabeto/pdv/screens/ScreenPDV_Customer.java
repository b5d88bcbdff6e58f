/*
 * Builds and runs a JavaFX dialog for a point-of-sale sale where the operator finds a customer by
 * name or by a digits-only CPF, picks an accord and a dependent, and ticks the payment methods for
 * the sale. Every button, checkbox and hyperlink shares one action handler, which sends work to
 * interpreteButtonClick by a numeric command. Ticked payments are held in a local list and are
 * only pushed into the shared ControllerDataPDV singleton when OK is confirmed, together with the
 * customer. Choosing an accord changes which payments the controller allows, and the checkbox
 * panel is then re-read to disable the ones that are blocked. Closing and refreshing the owning
 * screen happen by queueing messages on ControllerTasks and then calling the owner's executeTasks.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.beans.BeanCustomer;
import br.com.quabeto.pdv.beans.BeanCustomerAccord;
import br.com.quabeto.pdv.beans.BeanCustomerDependents;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_Screens_PDV;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Dialog controller for the screen. createComponentsCustomer must run before any handler fires,
 * because it creates the text field, the combos and the payment panel that the other methods read.
 */
public class ScreenPDV_Customer implements I_Screens_PDV{
	/**
	 * Stored as each button's user data so the shared handler can tell the three buttons apart.
	 * The int is boxed to an Integer, so equals compares values.
	 */
	private static int BTN_FIND_CUSTOMER = 1;
	private static int BTN_OK = 2;
	private static int BTN_CLEAR_FIELDS = 3;
	
	private Stage root_primaryStage;
	
	private ComboBox<BeanCustomerAccord> comboBoxAccord = null;
	private ComboBox<BeanCustomerDependents> comboBoxDependent = null;	
	private TextField textCustomer = null;
	private BeanCustomer beanCustomerSelected = null;
	/**
	 * Working copy of the ticked payments, with at most one entry per id_fin134. It outlives each
	 * rebuild of the checkbox panel and is copied into the controller only by command 3.
	 */
	private List<BeanPayment> listPaymentSelected = new ArrayList<BeanPayment>();
	
	/**
	 * Owning screen; it runs the queued close and display tasks and removes sale items.
	 */
	private ScreenPDV screen_PDV_owner = null;
	private Stage aOwnStage = null;
	private Scene myScene = null;
	/**
	 * Always points at the panel that is currently shown, because toggling "show all" replaces it;
	 * the refresh and ALT-key methods walk this one.
	 */
	private VBox vboxPayments = null;
	
	/**
	 * One handler for all controls, sorted by the source type. Checkboxes carry their BeanPayment,
	 * buttons carry a BTN_ constant and hyperlinks carry the payment to simulate. Any exception is
	 * shown, logged and swallowed.
	 */
	EventHandler<ActionEvent> eventHandlerClickOptions = new EventHandler<ActionEvent>() {
		@Override
		public void handle(ActionEvent event) {
			
			try {	
				
				if (event.getSource() instanceof CheckBox) {
					CheckBox checkBoxClick = (CheckBox) event.getSource();	
					BeanPayment beanPayment = (BeanPayment) checkBoxClick.getUserData();				
					if (checkBoxClick.isSelected()) {
						addPaymentSelected(beanPayment);
					} else {
						removePaymentSelected(beanPayment);
					}
				}
				
				if (event.getSource() instanceof Button) {				
					if (((Button)event.getSource()).getUserData().equals(BTN_FIND_CUSTOMER)) {
						BeanUtilPDV utilPDV = new BeanUtilPDV();
						JsonObjectBuilder json = Json.createObjectBuilder();
						// Text that getOnlyNumbers returns unchanged is treated as a CPF. For
						// example "12345678900" goes to command 2 with id 0, while "Maria" goes to
						// command 1 as a free-text search.
						if (utilPDV.getOnlyNumbers(textCustomer.getText()).equals(textCustomer.getText())) {
							json.add("id_car110", 0);
							json.add("id_cpf", utilPDV.getOnlyNumbers(textCustomer.getText()));
							interpreteButtonClick(2, json.build());
						} else {
							json.add("text_search", textCustomer.getText());
							interpreteButtonClick(1, json.build());
						}
					}
					if (((Button)event.getSource()).getUserData().equals(BTN_OK)) {
						interpreteButtonClick(3, null);
					}
					if (((Button)event.getSource()).getUserData().equals(BTN_CLEAR_FIELDS)) {
						interpreteButtonClick(4, null);						
					}
				}	
				
				if (event.getSource() instanceof Hyperlink) {
					Hyperlink hyperlink = (Hyperlink) event.getSource();
					BeanPayment beanPayment = (BeanPayment) hyperlink.getUserData();
					showScreenSimulateParcels(beanPayment);
				}
				
			} catch (Exception e) {
				ConfigurationApp config = ConfigurationApp.getInstance();
				e.printStackTrace();
				config.showMsg("Falha em eventHandlerClickOptions", e.getMessage(), Alert.AlertType.ERROR);
				config.addMsgToLog("eventHandlerClickOptions", e.getMessage());	
			}			
		}
	};
	
	/**
	 * Builds the scene each time it is called: it resets the local payment list, wires the
	 * controls, and restores the customer the controller already holds. It returns null when
	 * building fails.
	 */
	public Scene createComponentsCustomer(Stage pStage, ScreenPDV screen_PDV, JsonObject goInfo) {
		
		if (myScene != null) {
			myScene = null;
		}
		
		this.root_primaryStage = pStage;
		this.screen_PDV_owner = screen_PDV;
		ControllerDataPDV controller = ControllerDataPDV.getInstance();		
		ConfigurationApp config = ConfigurationApp.getInstance();
		listPaymentSelected.clear();
		
		try {	
			BorderPane root_Main_Screen = new BorderPane();
			root_Main_Screen.setId("root_Main_Screen");
			
			GridPane gridForm = new GridPane();
			gridForm.setAlignment(Pos.TOP_LEFT);		
			gridForm.setHgap(10);
			gridForm.setVgap(10);
			gridForm.setPadding(new Insets(5,5,5,5));
			
			Label labelCustomer = new Label("Cliente ou CPF");
			labelCustomer.setId("labelDefault");		
			gridForm.add(labelCustomer, 0, 1);		
			
	        // The field is stored, not local, because the search, OK and clear commands all read
	        // it later.
	        textCustomer = new TextField();
	        textCustomer.setMaxWidth(450);
	        textCustomer.setText("");
	        gridForm.add(textCustomer, 1, 1);
	        
	        Button btnSearch = new Button();
	        btnSearch.setId("btn_Search_Generical");
	        gridForm.add(btnSearch, 2, 1);
	        btnSearch.setOnAction(eventHandlerClickOptions);
	        btnSearch.setUserData(BTN_FIND_CUSTOMER);
	        
	        // Enter in the search field fires the search button, so both take the same path
	        // through the shared handler.
	        textCustomer.setOnKeyReleased(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					if (event.getCode() == KeyCode.ENTER) {
						btnSearch.fire();
						event.consume();
					}					
				}
			});
	        
	        Label labelAccord = new Label("Convênio");
			labelAccord.setId("labelDefault");
			gridForm.add(labelAccord, 0, 2);
			
			comboBoxAccord = new ComboBox<>();
			comboBoxAccord.setMaxWidth(450);
			comboBoxAccord.setId("comboDefault");
			gridForm.add(comboBoxAccord, 1, 2);
			
			// Runs on every accord change, including the "Selecione..." placeholder. Mode 1 is
			// applied first, and applyBlockToPayment then narrows it only for a real accord (id
			// above 0). The refresh then copies the controller's allow flags onto the checkboxes.
			EventHandler<ActionEvent> eventadHandlerAccord = new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					
					controller.initDefaultSpecificPaymentsConfig(1);
					if (comboBoxAccord.getValue() instanceof BeanCustomerAccord) {
						applyBlockToPayment((BeanCustomerAccord) comboBoxAccord.getValue());
					}
					refreshScreenPaymentsBlocked();
				}
			};
			comboBoxAccord.setOnAction(eventadHandlerAccord);
			
			Label labelDependent = new Label("Dependente");
			labelDependent.setId("labelDefault");
			gridForm.add(labelDependent, 0, 3);
			
			comboBoxDependent = new ComboBox<>();
			comboBoxDependent.setMaxWidth(450);
			comboBoxDependent.setId("comboDefault");			
			gridForm.add(comboBoxDependent, 1, 3);
			
			CheckBox cb_SelectAllPayments = new CheckBox("Exibir todas as formas (incluindo as secundárias)");
			// Rebuilds the whole payment panel when "show all" is toggled. Earlier ticks survive
			// the rebuild through listPaymentSelected.
			cb_SelectAllPayments.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
					vboxPayments = getPaymentsCombo(cb_SelectAllPayments.isSelected(), controller);
					root_Main_Screen.setCenter(vboxPayments);
				}
			});
			gridForm.add(cb_SelectAllPayments, 1, 5);
			
			Label labelHint = new Label("Selecione as formas que deseja (aprimora os cálculos dos descontos)");
			labelHint.setId("labelDefault_Bold");
			gridForm.add(labelHint, 1, 6);
			
			// Starts with only the main payments, meaning ordenacao 90 or below.
			vboxPayments = getPaymentsCombo(false, controller);
			root_Main_Screen.setCenter(vboxPayments);
			
			HBox pnDown = new HBox();
			pnDown.setPadding(new Insets(10,10,10,10));
			
			Button btnOk = new Button("OK (F4)");
	        btnOk.setMinSize(120, 40);
	        btnOk.setId("btn_primary");
	        btnOk.setOnAction(eventHandlerClickOptions);
	        btnOk.setUserData(BTN_OK);
	        
	        Button btnClear = new Button("Limpar dados");
	        btnClear.setMinSize(120, 40);
	        btnClear.setId("btn_default");
	        btnClear.setOnAction(eventHandlerClickOptions);
	        btnClear.setUserData(BTN_CLEAR_FIELDS);
			
			Pane padRight = new Pane();
			HBox.setHgrow(padRight, Priority.ALWAYS);
			padRight.setMinSize(10,1);
			
			pnDown.getChildren().addAll(padRight, btnClear, btnOk);
			
			// The height grows with the number of payments, counting hidden ones too: 12 payments
			// give 290 + 240 = 530 pixels.
			myScene = new Scene(root_Main_Screen,700, 290 + (controller.getListPaymentsApp().size() * 20));
	        myScene.getStylesheets().clear();
	        myScene.getStylesheets().add("file:///" + config.getCSSFile().getAbsolutePath().replace("\\", "/"));
	        myScene.setFill(null);
			
			root_Main_Screen.setTop(gridForm);
			root_Main_Screen.setBottom(pnDown);
			
			// When reopening with a customer already chosen, the customer's name, accords and
			// dependents are filled in again.
			beanCustomerSelected = controller.getCustomerSelected();
			if (beanCustomerSelected != null) {
				diplayCustomerScreen(beanCustomerSelected);
			}
			
			// A scene-level filter sees keys before the focused control does. F4 confirms. The
			// first Escape pulls focus back to the search field, and a second Escape queues the
			// close and runs it.
			myScene.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
				if (event.getCode() == KeyCode.F4) {
					btnOk.fire();
					event.consume();
				}
				if (event.getCode() == KeyCode.ESCAPE) {
					
					if (textCustomer.isFocused()) {
						ControllerTasks.getInstance().addTask(config.getMessageFormatedToClose(ScreenPDV_Customer.class.getName()));
						screen_PDV_owner.executeTasks("general options");
					} else {
						textCustomer.requestFocus();
					}					
					event.consume();
				}
			});
						
			// ALT plus a key is passed on as the key's text, for example "3", and matched against
			// the payment numbers in the tooltips.
			myScene.setOnKeyPressed(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					
					if (event.isAltDown()) {
						setFocusPaymentByLine(event.getText());		
						event.consume();
					}
				}
			});
			
			textCustomer.requestFocus();
			
		} catch(Exception e) {
			config.showMsg("Falha em createComponentsCustomer", e.getMessage(), Alert.AlertType.ERROR);
			config.addMsgToLog("createComponentsCustomer", e.getMessage());
			e.printStackTrace();
			return null;
		}
		
		return myScene;
	}
	
	/**
	 * Only an accord with a positive id whose id list is longer than 3 characters changes
	 * anything. For example "0,5" returns early, while "3,7,12" marks payments 3, 7 and 12 as
	 * allowed and selected in the controller. Mode 2 is applied before the loop, so the loop's
	 * flags are set after it runs.
	 */
	private void applyBlockToPayment(BeanCustomerAccord pBeanCustomerAccord) {
		
		//Aplicar restrições de modalidades (convênios)
		if(pBeanCustomerAccord.getId_car105()>0) {			
			
			if (pBeanCustomerAccord.getIds_fin134().length() <= 3) {
				return;
			}
				
			ControllerDataPDV.getInstance().initDefaultSpecificPaymentsConfig(2);			
			String ids_fin134[] = pBeanCustomerAccord.getIds_fin134().split(",");
			for (int i = 0; i < ids_fin134.length; i++) {
				// A "0" entry is skipped and never looked up.
				if (ids_fin134[i].equalsIgnoreCase("0")) {
					continue;
				}
				// Ids with no matching payment in the controller are ignored. A piece that is not
				// a number throws NumberFormatException here.
				BeanPayment beanPayment = ControllerDataPDV.getInstance().getPaymentAppById(Integer.parseInt(ids_fin134[i]));
				if (beanPayment != null) {
					beanPayment.setAllowed_By_Accord_Config(true);
					ControllerDataPDV.getInstance().setPaymentToSelected(beanPayment);
				}
			}
		}
	}
	
	/**
	 * Walks the panel's rows and their checkboxes. For each one it fetches the controller's
	 * current copy of the payment by id, because the bean stored in the checkbox can be a
	 * different object from the one whose flag was just changed.
	 */
	private void refreshScreenPaymentsBlocked() {
		
		//Aplica na tela os bloqueios de modalidades por convênio
		for (int line = 0; line < vboxPayments.getChildren().size(); line++) {
			if (vboxPayments.getChildren().get(line) instanceof HBox) {
				HBox hbox = (HBox) vboxPayments.getChildren().get(line);
				for (int column = 0; column < hbox.getChildren().size(); column++) {
					if (hbox.getChildren().get(column) instanceof CheckBox) {
						CheckBox checkBox = (CheckBox) hbox.getChildren().get(column);			
						BeanPayment beanPayment = (BeanPayment) checkBox.getUserData();	
						beanPayment = ControllerDataPDV.getInstance().getPaymentAppById(beanPayment.getId_fin134());
						
						// A blocked payment is also dropped from the local list, so OK cannot
						// confirm a payment that has been disabled.
						if (!beanPayment.isAllowed_By_Accord_Config()) {
							removePaymentSelected(beanPayment);
							checkBox.setDisable(true);
							checkBox.setSelected(false);
						} else {
							checkBox.setDisable(false);
						}
					}
				}					
			}
		}
	}
	
	/**
	 * Only the nine numbered checkboxes have a tooltip, and disabled ones are passed over. A match
	 * fires the checkbox, which toggles it and goes through the shared handler just like a click.
	 */
	private void setFocusPaymentByLine(String pNumberLine) {
		
		//Recebe o texto da tecla pressionada com ALT e aciona a modalidade cujo tooltip tem esse número
		for (int line = 0; line < vboxPayments.getChildren().size(); line++) {
			if (vboxPayments.getChildren().get(line) instanceof HBox) {
				HBox hbox = (HBox) vboxPayments.getChildren().get(line);
				for (int column = 0; column < hbox.getChildren().size(); column++) {
					if (hbox.getChildren().get(column) instanceof CheckBox) {
						CheckBox checkBox = (CheckBox) hbox.getChildren().get(column);								
						if(checkBox.getTooltip() != null) {
							if (checkBox.getTooltip().getUserData().toString().equalsIgnoreCase(pNumberLine) && !checkBox.isDisabled()) {
								checkBox.fire();
								break;
							}
						}						
					}
				}					
			}
		}
	}
	
	/**
	 * Adds the payment only when no entry has the same id_fin134, which keeps the list free of
	 * duplicates.
	 */
	public void addPaymentSelected(BeanPayment pBeanPayment) {
		boolean isAdded = false;
		for (BeanPayment BeanPayment : listPaymentSelected) {
			if (BeanPayment.getId_fin134() == pBeanPayment.getId_fin134()) {
				isAdded = true;
				break;
			}			
		}
		if (!isAdded) {
			listPaymentSelected.add(pBeanPayment);			
		}
	}
	
	/**
	 * Uses the iterator's remove so entries can be deleted while walking the list. Every entry
	 * with a matching id is removed.
	 */
	private void removePaymentSelected(BeanPayment pBeanPayment) {		
		Iterator iterator = listPaymentSelected.iterator();
		while(iterator.hasNext()){
			BeanPayment payment = (BeanPayment)iterator.next();
			if (payment.getId_fin134() == pBeanPayment.getId_fin134()) {
				iterator.remove();
			}
		}
	}
	
	private boolean isPaymentInListSelected(BeanPayment pBeanPayment) {
		for (BeanPayment payment : listPaymentSelected) {
			if (payment.getId_fin134() == pBeanPayment.getId_fin134()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds one row per payment. Rows for ordenacao above 90 are left out unless all payments are
	 * requested.
	 */
	private VBox getPaymentsCombo(boolean pAllPayments, ControllerDataPDV pcontrollerDataPDV) {
		VBox vBoxPayments = new VBox();		
		vBoxPayments.setPadding(new Insets(0,00,00,95));
		vBoxPayments.setSpacing(5.);
		int sequence = 0;
		for (BeanPayment payment : pcontrollerDataPDV.getListPaymentsApp()) {
			// The counter goes up before the skip, so hidden payments still use a number. If the
			// second payment is hidden, the visible ones are numbered 1, 3, 4 and so on.
			sequence++;
			if (payment.getOrdenacao() > 90 && pAllPayments == false) {
				continue;
			}
			HBox hbox = new HBox();
			CheckBox newCheckBox = new CheckBox(payment.getDescription());
			// A payment is ticked if either the controller or the local list holds it, and it is
			// then added to the local list so that OK sends it on.
			if (pcontrollerDataPDV.isPaymentSelected(payment.getId_fin134()) || isPaymentInListSelected(payment)) {
				addPaymentSelected(payment);
				newCheckBox.setSelected(true);
			}
			newCheckBox.setUserData(payment);
			
			newCheckBox.setDisable(false);
			newCheckBox.setOnAction(eventHandlerClickOptions);
			
			if (payment.getOrdenacao() == 92) {
				newCheckBox.setDisable(true);
			}
			if (!payment.isAllowed_By_Accord_Config()) {
				newCheckBox.setDisable(true);
			}
			// Only numbers 1 to 9 get the prefix and a tooltip. The tooltip's user data holds the
			// number that setFocusPaymentByLine compares with the ALT key text.
			if (sequence < 10) {
				newCheckBox.setText(sequence + " - " + newCheckBox.getText());
				Tooltip tooltip = new Tooltip();
				tooltip.setUserData(sequence);
				tooltip.setText("ALT + " + sequence + " para selecionar essa modalidade");
				newCheckBox.setTooltip(tooltip);
			}	
			hbox.getChildren().add(newCheckBox);
			
			// The simulation link is offered only for group-5 payments that are enabled. The
			// disable checks above must therefore run before this one.
			if (payment.getFormGroup() == 5 && !newCheckBox.isDisabled()) {
				Hyperlink btnSimulate = new Hyperlink("Simulação do vencimento/saldo...");
				btnSimulate.setPadding(new Insets(0,0,0,10));
				btnSimulate.setUserData(payment);
				btnSimulate.setOnAction(eventHandlerClickOptions);
				hbox.getChildren().add(btnSimulate);
			}
			
			vBoxPayments.getChildren().add(hbox);
		}		
		return vBoxPayments;
	}
	
	/**
	 * Checks in order that there is a customer, that an accord is chosen, that the accord is real
	 * (the placeholder has id -1), and that the payment is allowed. Only then does it ask the
	 * server for the instalment simulation and open the table screen.
	 */
	private void showScreenSimulateParcels(BeanPayment BeanPayment) {
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try {
			
			if (beanCustomerSelected == null) {
				config.showMsg("Selecione um cliente", "Para continuar, será necessário selecionar um cliente", Alert.AlertType.INFORMATION);
				return;
			}
			if (comboBoxAccord.getValue() == null) {
				config.showMsg("Selecione um convênio", "Para continuar, será necessário selecionar um convênio", Alert.AlertType.INFORMATION);
				return;
			} else {
				BeanCustomerAccord BeanCustomerAccord = (BeanCustomerAccord) comboBoxAccord.getValue();
				if (BeanCustomerAccord.getId_car105() < 0) {
					config.showMsg("Selecione um convênio", "Para continuar, será necessário selecionar um convênio VÁLIDO", Alert.AlertType.INFORMATION);
					return;					
				}
			}
			if (!BeanPayment.isAllowed_By_Accord_Config()) {
				config.showMsg("Modalidade sem permissão de venda NFC-e", "A modalidade selecionada inexiste na permissão para o convênio selecionado", Alert.AlertType.INFORMATION);
				return;	
			}
			
			CommServerApplication comm = CommServerApplication.getInstance();
			String resultComm = comm.sendDataToServer(config.getConfigFile().getProperty("url_app"), "/040_CAR/MainEntranceNoTransaction", "cmd=CAR_024_SIMULATE_PARCELS", 
					comm.formatParametersRequestSimulateParcels(config, BeanPayment, beanCustomerSelected, (BeanCustomerAccord) comboBoxAccord.getValue(), false));
			
			// The message includes the configured server URL for diagnosis.
			if (resultComm == null) {
				config.showMsg("Falha requisição SERVER para obter a simulação dos parcelamentos", 
						"Ao solicitar a simulação dos parcelamentos " + config.getConfigFile().getProperty("url_app") + " Resposta: " + resultComm, Alert.AlertType.ERROR);
				return;
			}
			
			JsonObject jsonParcels = comm.parserResultServerToJson(resultComm);			
			// If the reply cannot be parsed to JSON, the method returns without opening the table.
			if (jsonParcels == null) {
				return;
			}
			
			ScreenPDV_TableSimulateParcels tableSimulateParcels = new ScreenPDV_TableSimulateParcels();
			tableSimulateParcels.createAndShowSimulateParcels(jsonParcels);
			
		} catch (Exception e) {
			e.printStackTrace();
			config.showMsg("Falha em showScreenSimulateParcels", e.getMessage(), Alert.AlertType.ERROR);
			config.addMsgToLog("showScreenSimulateParcels", e.getMessage());			
		}	
		
	}
	
	/**
	 * Command 1 runs a text search, 2 looks up by id and CPF, 3 confirms the dialog and 4 clears
	 * the customer fields. Any other value shows an error.
	 */
	public void interpreteButtonClick(int pCommand, JsonObject pJsonInfoParameters) {
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		switch (pCommand) {		
		case 1:	
			
			if (config.isContingenciaQuabeTo()) {
				config.showMsg("Modo de operação", "O seu PDV está em MODO CONTINGÊNCIA com a quabeto. O processo de consulta de clientes inexiste em tal situação", Alert.AlertType.WARNING);
				return;
			}
			
			// Checks the required JSON keys before any lookup, so a caller that leaves them out
			// gets a message instead of an exception.
			if(!pJsonInfoParameters.containsKey("text_search")) { 
				config.showMsg("Faltou parãmetro", "Para procurar um cliente, o parâmetro json 'text_search' deve ser enviado", Alert.AlertType.INFORMATION);
				return;
			}
			showTableTextSearch(pJsonInfoParameters);
			break;
			
		case 2: 
				
			if(!pJsonInfoParameters.containsKey("id_car110")) { 
				config.showMsg("Faltou parãmetro", "Para procurar um cliente, o parãmetro json 'id_car110' deve ser enviado", Alert.AlertType.INFORMATION);
				return;
			}
			
			if(!pJsonInfoParameters.containsKey("id_cpf")) { 
				config.showMsg("Faltou parâmetro", "Para procurar um cliente, o parâmetro json 'id_cpf' deve ser enviado", Alert.AlertType.INFORMATION);
				return;
			}
			executeFindCustomerById(pJsonInfoParameters);
			break;
			
		case 3:
			
			// At least one payment must be ticked before the sale can go on.
			if (listPaymentSelected.size() <= 0) {
				config.showMsg("Modalidade", "Faltou selecionar pelo menos uma modalidade para continuar", Alert.AlertType.INFORMATION);
				return;
			}
			
			BeanUtilPDV utilPDV = new BeanUtilPDV();				
			BeanCustomerAccord beanCustomerAccordSelected;
			ControllerDataPDV controllerDataPDV = ControllerDataPDV.getInstance();
			
			// The controller's payments are replaced and its customer is cleared before the checks
			// below. A check that returns early therefore leaves the new payments in place with no
			// customer set.
			controllerDataPDV.clearPaymentSelected();
			for (BeanPayment BeanPayment : listPaymentSelected) {
				controllerDataPDV.addPaymentSelected(BeanPayment);
			}
			controllerDataPDV.setCustomerSelected(null);			
			
			// The messages treat group 5 as deferred payment, which needs a customer. An empty
			// field or no looked-up customer counts as having no customer.
			if ((utilPDV.isStringNullOrEmpty(textCustomer.getText()) || beanCustomerSelected == null) && controllerDataPDV.isPaymentSelectedByGroup(5)) {
				config.showMsg("Faltou informar cliente", "Você selecionou uma ou mais condição de pagamento a prazo. " +
						"será selecionar um cliente para continuar a venda", Alert.AlertType.ERROR);
				return;
			}
			
			if (utilPDV.isStringNullOrEmpty(textCustomer.getText()) || beanCustomerSelected == null) {
				//Não foi enviado cliente. Portanto o processo continua normalmente.
				//Cliente não selecionado!			
			} else {
				
				beanCustomerAccordSelected  = null;
				
				if (comboBoxAccord.getValue() != null) {
					beanCustomerAccordSelected = (BeanCustomerAccord) comboBoxAccord.getValue(); 
					// The placeholder accord (id -1) is never stored on the customer. The same id
					// test is used for dependents below.
					if (beanCustomerAccordSelected.getId_car105() > 0)  {
						beanCustomerSelected.setSelectedAccord((BeanCustomerAccord) comboBoxAccord.getValue());						
					}					
				}
				
				if (comboBoxDependent.getValue() != null) {
					if (((BeanCustomerDependents) comboBoxDependent.getValue()).getId_car112() > 0) {
						beanCustomerSelected.setSelectedDependent((BeanCustomerDependents) comboBoxDependent.getValue());
					}
				}
				
				if (controllerDataPDV.isPaymentSelectedByGroup(5)) {
					if (beanCustomerSelected == null) {
						config.showMsg("Faltou informar cliente", "Você selecionou uma ou mais condição de pagamento a prazo. " +
								"será selecionar um cliente para continuar a venda", Alert.AlertType.ERROR);
						return;
					}
					// With a customer and a group-5 payment, a real accord is also required.
					if (beanCustomerAccordSelected == null || beanCustomerAccordSelected.getId_car105() <= 0) {
						config.showMsg("Faltou informar convênio", "Você selecionou uma ou mais condição de pagamento a prazo. " +
								"será selecionar um convênio para continuar a venda", Alert.AlertType.ERROR);
						return;
					}
				}
				controllerDataPDV.setCustomerSelected(beanCustomerSelected);
			} 
			
			// If the chosen accord waives delivery, the delivery product set in the company JSON
			// is removed from the sale and the delivery fee is set to zero.
			if (controllerDataPDV.isSomeAccordSelected() && controllerDataPDV.getCustomerSelected().getSelectedAccord().isIsentar_Delivery()) {				
				BeanProduct BeanProduct = controllerDataPDV.getProductById(config.getJsonCompany().getInt("cfg_dlry_id_est120"));
				if (BeanProduct != null) {
					screen_PDV_owner.tryRemoveItemFromSale(BeanProduct.getSequenceView(),false);
				}
				if (controllerDataPDV.getBeanCustomerDelivery() != null) controllerDataPDV.getBeanCustomerDelivery().setValorTaxa(0);
			}
			
			// The display message carries an empty JSON object. It is queued before the close
			// message, so executeTasks handles the display first.
			JsonObjectBuilder builder = Json.createObjectBuilder();
			Message message = new Message();
			message.setJsonValues(builder.build());
			message.setMessageType(MessageType.DISPLAY_CUSTOMER_SALE);
			ControllerTasks.getInstance().addTask(message);
			
			ControllerTasks.getInstance().addTask(config.getMessageFormatedToClose(ScreenPDV_Customer.class.getName()));
			screen_PDV_owner.executeTasks("from customer");
			break;
			
		case 4:	
			
			// Clears only the customer data. The ticked payments and the controller's state are
			// left as they are.
			textCustomer.setText("");
			beanCustomerSelected = null;
			comboBoxAccord.getItems().clear();
			comboBoxDependent.getItems().clear();
			textCustomer.requestFocus();
			break;
			
		default:
			config.showMsg("Comando inexistente", "Falha ao executar o método interpreteButtonClick. Comando " + pCommand + " sem interpretação", Alert.AlertType.ERROR);
			break;
		}		
	}
	
	/**
	 * Fetches one customer from the server by id and CPF, turns the reply into a BeanCustomer and
	 * shows it. Contingency mode, a failed request or a reply that cannot be parsed stop it
	 * without changing the current customer.
	 */
	private void executeFindCustomerById(JsonObject pJsonInfoParameters) {
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try {
			String resultComm = null;

			if (config.isContingenciaQuabeTo()) {
				config.showMsg("Em modo contingênica LIVE", "Seu PDV está em modo CONTINGÊNCIA. Para clientes tal processo inexiste. Apenas o ON-LINE para clientes", Alert.AlertType.ERROR);
				return;
			}
			
			CommServerApplication comm = CommServerApplication.getInstance();			
			
			resultComm = comm.sendDataToServer(config.getConfigFile().getProperty("url_app"), "/040_CAR/MainEntranceNoTransaction", "cmd=CAR_016_INFO_CUSTOMER", 
					comm.formatParametersLoadCustomerByID(config, pJsonInfoParameters.getInt("id_car110"), pJsonInfoParameters.getString("id_cpf")));
			
			if (resultComm == null) {
				config.showMsg("Falha requisição SERVER para cliente", 
						"Ao solicitar as informações de um cliente em específico " + config.getConfigFile().getProperty("url_app") + 
						" Resposta: " + resultComm, Alert.AlertType.ERROR);
				return;
			}
			
			JsonObject jsonInfoCustomer = comm.parserResultServerToJson(resultComm);			
			if (jsonInfoCustomer == null) {
				return;
			}
			
			beanCustomerSelected = ControllerDataPDV.getInstance().parserJsonToBeanCustomer(jsonInfoCustomer);
			if (beanCustomerSelected.getCPF().startsWith("9999")) { //Este CPF inicial, é apenas para importação de clientes que não possui CPF.
				config.showMsg("Corrigir CPF", "Cliente com CPF temporário de importação. Acessar o cadastro de cliente e corrigir tal informação", Alert.AlertType.ERROR);
				// The customer is cleared so that OK and the simulation see no customer.
				beanCustomerSelected = null;
				return;
			}
			
			diplayCustomerScreen(beanCustomerSelected);
			
		} catch (Exception e) {
			e.printStackTrace();
			config.showMsg("Falha em executeFindCustomerById", e.getMessage(), Alert.AlertType.ERROR);
			config.addMsgToLog("executeFindCustomerById", e.getMessage());
		}
		
	}
	
	/**
	 * Fills the search field and both combos from the customer. Each combo starts with a
	 * "Selecione..." entry whose id is -1, which is the value the other checks test with greater
	 * than 0 and less than 0.
	 */
	private void diplayCustomerScreen(BeanCustomer pBeanCustomer) {
		textCustomer.setText(pBeanCustomer.getName_Customer());	
		
		comboBoxAccord.getItems().clear();
		BeanCustomerAccord defaultAccord =  new BeanCustomerAccord();
		defaultAccord.setFantasia("Selecione...");
		defaultAccord.setId_car105(-1);
		comboBoxAccord.getItems().add(defaultAccord);
		
		comboBoxDependent.getItems().clear();
		BeanCustomerDependents defaultDependent =  new BeanCustomerDependents();
		defaultDependent.setName("Selecione...");
		defaultDependent.setId_car112(-1);
		comboBoxDependent.getItems().add(defaultDependent);
		
		for (BeanCustomerAccord accord : pBeanCustomer.getListAccords()) {
			comboBoxAccord.getItems().add(accord);
		}
		
		for (BeanCustomerDependents dependents : pBeanCustomer.getListDependents()) {
			comboBoxDependent.getItems().add(dependents);
		}	
		
		// In JavaFX, setting the value fires the combo's action handler, so restoring the accord
		// applies its payment restrictions again.
		if(pBeanCustomer.getSelectedAccord() != null) {
			comboBoxAccord.setValue(pBeanCustomer.getSelectedAccord());
		}
		if(pBeanCustomer.getSelectedDependent() != null) {
			comboBoxDependent.setValue(pBeanCustomer.getSelectedDependent());
		}
	}
	
	/**
	 * Opens the result table and passes this screen to it along with the search text.
	 */
	private void showTableTextSearch(JsonObject pJsonInfoParameters) {		
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try {
			new ScreenPDV_TableCustomer().showTableCustomer(root_primaryStage, this, pJsonInfoParameters.getString("text_search"));					
		} catch (Exception e) {
			e.printStackTrace();
			config.showMsg("Falha em showTableTextSearch", e.getMessage(), Alert.AlertType.ERROR);
			config.addMsgToLog("showTableTextSearch", e.getMessage());
		}
	}
	

	/**
	 * Returns the stage set through setStageScreen, or null if none was set.
	 */
	@Override
	public Stage getStageScreen() {
		return aOwnStage;
	}

	@Override
	public void setStageScreen(Stage pStage) {
		aOwnStage = pStage;		
	}
	
	
}
