/*
 * Builds and runs a JavaFX form that collects the recipient, address and dispatching branch of a
 * delivery attached to the current sale, and prices its fee. Every button and the hyperlink share
 * one action handler, which maps the control's integer user data to a command number for
 * interpreteButtonClick. That dispatcher routes to server lookups by phone/name or CEP, the
 * address picker, a geocoding call, browser launches, cancel or confirm. All of these read and
 * write one BeanCustomerDelivery held in beanCustomerDeliverySelected, and showBeanScreen and
 * showInfoTaxAndDistance repaint the fields and fee label from it. The expected order is CEP or
 * customer lookup, then street number, then tax calculation, then OK, which closes the form
 * through the owning ScreenPDV and swaps the delivery-fee item in the sale.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.beans.BeanCustomerDelivery;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_Screens_PDV;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV_DeliveryRecipient implements I_Screens_PDV {

	/**
	 * Dimensions passed to the Scene built in createComponentsDeliveryRecipient.
	 */
	private static int WIDTH_FRAME = 370;
	private static int HEIGHT_FRAME = 730;

	/**
	 * Working delivery record that every action on this form edits.
	 * createComponentsDeliveryRecipient may replace it with the object already stored in
	 * ControllerDataPDV, so later changes act on that same object, and validateInfosDelivery
	 * stores it back there.
	 */
	private BeanCustomerDelivery beanCustomerDeliverySelected = new BeanCustomerDelivery();
	
	private TextField textIdPhone = null;
	private TextField textRecipient = null;
	private Hyperlink link_Info_Address = null;
	
	private TextField textCEP = null;
	private TextField textStreet = null;
	private TextField textStreetNumber = null;
	private TextField textComplement = null;
	private TextField textQuarter = null;
	private TextField textCity = null;
	private TextField textState = null;
	/**
	 * Branches read from the company configuration's configs_delivery array. The selected one
	 * supplies the origin coordinates and fee bands for calculateDeliveryTax, and its id is copied
	 * into the bean.
	 */
	private ComboBox<BeanBranchDelivery> comboBoxBranchs = null;
	private Label label_Taxa = null;
	
	/**
	 * Kept as a field so calculateDeliveryTax can disable it during the blocking geocoding call
	 * and re-enable it in its finally block.
	 */
	private Button btn_Calcule_Tax = null;
	
	private Stage root_primaryStage = null;
	
	/**
	 * Sale screen that opened this form; it runs the close tasks and receives the delivery-fee
	 * item changes.
	 */
	private ScreenPDV screen_PDV_owner = null;
	
	/**
	 * Codes stored as user data on the controls and matched in eventHandlerClickOptions. They are
	 * not the command numbers of interpreteButtonClick: BTN_CANCEL_DELIVERY (7) dispatches command
	 * 8, while command 7 applies a chosen address.
	 */
	private static int BTN_FIND_RECIPIENT   = 1;
	private static int BTN_OK   	   		= 2;
	private static int BTN_CLEAR_FIELDS 	= 3;
	private static int BTN_FIND_CEP     	= 4;
	private static int BTN_SHOW_INFO_ADDRESS= 5;
	private static int BTN_CANCEL_DELIVERY	= 7;
	private static int BTN_CALCULE_TAX  	= 8;
	private static int BTN_ADD_CEP      	= 9;
	private static int BTN_SITE_CORREIOS 	= 10;
	
	/**
	 * Stage set from outside through setStageScreen and only read back by getStageScreen.
	 */
	private Stage aOwnStage = null;
	private Scene myScene = null;
	
	/*
	 * Utilizado para guardar a informação da última consulta de cliente de delivery.
	 * Essa aqui pode ter mais informações que, por sua vez, serão atribuídas ao Bean selecionado
	 */
	private JsonObject jsonCustomerDeliverySelectedQuery = null;
	
	//Classe auxiliar com informações das filiais configuradas para recebimento de delivery
	private class BeanBranchDelivery
	{
		/**
		 * Branch id read from the configuration key filial and matched against the bean's
		 * id_cfg100 in showBeanScreen.
		 */
		private int aId_cfg100 = 0;
		private String fantasia = "";
		/**
		 * Origin as latitude,longitude text, split at the first comma by calculateDeliveryTax.
		 */
		private String coord_gps = "";
		
		/**
		 * Four distance bands in meters. Band i covers distancia_i[i] through distancia_f[i]
		 * inclusive and charges taxa_delivery[i]; positions outside 0 to 3 throw
		 * ArrayIndexOutOfBoundsException.
		 */
		private int[] distancia_i = new int[4];
		private int[] distancia_f = new int[4];
		private double[] taxa_delivery = new double[4];
		
		/**
		 * @return the aId_cfg100
		 */
		public int getaId_cfg100() {
			return aId_cfg100;
		}
		/**
		 * @param aId_cfg100 the aId_cfg100 to set
		 */
		public void setaId_cfg100(int aId_cfg100) {
			this.aId_cfg100 = aId_cfg100;
		}
		/**
		 * @return the fantasia
		 */
		public String getFantasia() {
			return fantasia;
		}
		/**
		 * @param fantasia the fantasia to set
		 */
		public void setFantasia(String fantasia) {
			this.fantasia = fantasia;
		}
		public String getCoord_gps() {
			return coord_gps;
		}
		public void setCoord_gps(String coord_gps) {
			this.coord_gps = coord_gps;
		}
		public int getDistancia_inicial(int position) {
			return distancia_i[position];
		}
		public int getDistancia_final(int position) {
			return distancia_f[position];
		}
		public void setDistancia_inicial(int position, int distance) {
			this.distancia_i[position] = distance;
		}
		public void setDistancia_finall(int position, int distance) {
			this.distancia_f[position] = distance;
		}
		public double getValorTaxa(int position) {
			return taxa_delivery[position];
		}
		public void setValorTaxa(int position, double value) {
			this.taxa_delivery[position] = value;
		}
		
		@Override
		public String toString() {
			// Text the combo box shows for each branch, e.g. id 3 with name LOJA gives 3 - LOJA.
			return getaId_cfg100() + " - " + getFantasia();
		}
	}
	
	/**
	 * Single handler for every button and the hyperlink. getUserData returns the boxed Integer set
	 * at creation, so equals against the int constants autoboxes and compares values. The checks
	 * are separate ifs, but each control carries one code, so at most one matches. Exceptions are
	 * shown and logged instead of reaching JavaFX.
	 */
	EventHandler eventHandlerClickOptions = new EventHandler<ActionEvent>() {
		
		@Override
		public void handle(ActionEvent event) 
		{
			try 
			{
				if(event.getSource() instanceof Button)
				{
					if( ((Button) event.getSource()).getUserData().equals(BTN_FIND_RECIPIENT) )
					{
						BeanUtilPDV utilPDV = new BeanUtilPDV();
						
						JsonObjectBuilder job = Json.createObjectBuilder();
						// The phone is sent as digits only, e.g. (45) 98877-1234 becomes 4598877
						// 1234 without separators, and id_del100 is always 0 from this form.
						job.add("fone", utilPDV.getOnlyNumbers( utilPDV.getStringIfNull(textIdPhone.getText()) ) );
						job.add("nome", utilPDV.getStringIfNull(textRecipient.getText()));
						job.add("id_del100", 0);
						
						interpreteButtonClick(1, job.build());
					}
					
					if( ((Button) event.getSource()).getUserData().equals(BTN_FIND_CEP) )
					{
						JsonObjectBuilder job = Json.createObjectBuilder();
						// The CEP is sent as typed; executeFindCEP strips non-digits and enforces
						// eight digits.
						job.add("cep", textCEP.getText());
						
						interpreteButtonClick(2, job.build());
					}
					
					if( ((Button) event.getSource()).getUserData().equals(BTN_CALCULE_TAX) )
						interpreteButtonClick(5, null);
					
					if( ((Button) event.getSource()).getUserData().equals(BTN_CLEAR_FIELDS) )
						interpreteButtonClick(4, null);
					
					if( ((Button) event.getSource()).getUserData().equals(BTN_ADD_CEP) )
						interpreteButtonClick(6, null);
					
					if( ((Button) event.getSource()).getUserData().equals(BTN_CANCEL_DELIVERY) )
						interpreteButtonClick(8, null);
					
					if( ((Button) event.getSource()).getUserData().equals(BTN_OK) )
						interpreteButtonClick(9, null);
					
					if( ((Button) event.getSource()).getUserData().equals(BTN_SITE_CORREIOS) )
						interpreteButtonClick(10, null);
				}
				
				/*
				 * hyperlinks obviamente
				 */
				if( (event.getSource() instanceof Hyperlink) )
					if( ((Hyperlink) event.getSource()).getUserData().equals(BTN_SHOW_INFO_ADDRESS))
						interpreteButtonClick(3, jsonCustomerDeliverySelectedQuery);
				
			} catch (Exception e) 
			{
				e.printStackTrace();
				ConfigurationApp.getInstance().showMsg("Falha em eventHandlerClickOptions", e.getMessage(), AlertType.ERROR);
				ConfigurationApp.getInstance().addMsgToLog("eventHandlerClickOptions", e.getMessage());
			}
		}
	};
	
	/**
	 * Builds the form and returns its Scene. If any step throws, it shows and logs the error and
	 * returns null. It must run before any other method, because it creates every control the rest
	 * of the class writes to.
	 */
	public Scene createComponentsDeliveryRecipient(Stage primaryStage, ScreenPDV pdv_Screen, JsonObject jsonDataOwner) 
	{
		if( myScene != null )
			myScene = null;
		
		root_primaryStage = primaryStage;
		
		screen_PDV_owner = pdv_Screen;
		
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try 
		{
			BorderPane root = new BorderPane();
			root.setId("root_Main_Screen");
			
			// The outer grid stacks five row grids vertically, and each row grid has its own
			// percentage columns.
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(5);
			grid.setPadding(new Insets(1, 10, 1, 10));
			
			GridPane gridRow1 = new GridPane();
			gridRow1.setAlignment(Pos.TOP_LEFT);
			gridRow1.setHgap(10);
			gridRow1.setVgap(5);
			
			ColumnConstraints col1Row1 = new ColumnConstraints();
			col1Row1.setPercentWidth(25);
			
			ColumnConstraints col2Row1 = new ColumnConstraints();
			col2Row1.setPercentWidth(60);
			
			ColumnConstraints col3Row1 = new ColumnConstraints();
			col3Row1.setPercentWidth(15);
			
			textIdPhone = new TextField();
			textIdPhone.setPromptText("Ex: 999912345");
			textIdPhone.setId("textField_Default");
			textIdPhone.setText("");
			
			textRecipient = new TextField();
			textRecipient.setId("textField_Default");
			textRecipient.setPromptText("Ex: ANA CLARA");
			textRecipient.setText("");
			
			Button btnFindRecipient = new Button("Procurar...");
			btnFindRecipient.setId("btn_primary");
			btnFindRecipient.setUserData(BTN_FIND_RECIPIENT);
			btnFindRecipient.setOnAction(eventHandlerClickOptions);
			
			// Enter in the phone or name field fires the same search as clicking Procurar, using
			// whatever is in both fields.
			textIdPhone.setOnKeyReleased(event -> {
				if(event.getCode() == KeyCode.ENTER)
				{
					btnFindRecipient.fire();
					event.consume();
				}
			});
			
			textRecipient.setOnKeyReleased(event -> {
				if(event.getCode() == KeyCode.ENTER)
				{
					btnFindRecipient.fire();
					event.consume();
				}
			});
			
			gridRow1.getColumnConstraints().addAll(col1Row1, col2Row1, col3Row1);
			
			gridRow1.add(new Label("Telefone"), 0, 0);
			gridRow1.add(textIdPhone,   0, 1);
			
			gridRow1.add(new Label("Nome do destinatário"), 1, 0);
			gridRow1.add(textRecipient, 1, 1);
			
			gridRow1.add(btnFindRecipient, 2, 1);
			
			GridPane gridRow2 = new GridPane();
			gridRow2.setAlignment(Pos.TOP_LEFT);
			gridRow2.setHgap(10);
			gridRow2.setVgap(5);
			
			// Starts disabled. parserJsonInfoCustomerDelivery enables it when the found customer
			// has more than one address, and clearFields disables it again.
			link_Info_Address = new Hyperlink("Exibir e selecionar outro endereço para esse destinatário...");
			link_Info_Address.setPadding(new Insets(0, 0, 0, 10));
			link_Info_Address.setDisable(true);
			link_Info_Address.setUserData(BTN_SHOW_INFO_ADDRESS);
			link_Info_Address.setOnAction(eventHandlerClickOptions);
			
			gridRow2.add(link_Info_Address, 0, 0);
			
			GridPane gridRow3 = new GridPane();
			gridRow3.setAlignment(Pos.TOP_LEFT);
			gridRow3.setHgap(10);
			gridRow3.setVgap(5);
			
			ColumnConstraints col1Row3 = new ColumnConstraints();
			col1Row3.setPercentWidth(20);
			
			ColumnConstraints col2Row3 = new ColumnConstraints();
			col2Row3.setPercentWidth(10);
			
			ColumnConstraints col3Row3 = new ColumnConstraints();
			col3Row3.setPercentWidth(7);
			
			ColumnConstraints col4Row3 = new ColumnConstraints();
			col4Row3.setPercentWidth(7);
			
			ColumnConstraints col5Row3 = new ColumnConstraints();
			col5Row3.setPercentWidth(43);
			
			ColumnConstraints col6Row3 = new ColumnConstraints();
			col6Row3.setPercentWidth(13);
			
			// The six columns sum to 100 percent: CEP, search, add, external lookup, street and
			// number.
			gridRow3.getColumnConstraints().addAll(col1Row3, col2Row3, col3Row3, col4Row3, col5Row3, col6Row3);
			
			/*
			 * Preenchendo a primeira linha
			 */
			textCEP = new TextField();
			textCEP.setId("textField_Default");
			textCEP.setPromptText("Ex: 85800123");
			
			gridRow3.add(new Label("CEP"), 0, 0);
			gridRow3.add(textCEP, 0, 1);
			
			Button btnFindCEP = new Button("Procurar");
			btnFindCEP.setId("btn_primary");
			btnFindCEP.setUserData(BTN_FIND_CEP);
			btnFindCEP.setOnAction(eventHandlerClickOptions);
			
			gridRow3.add(btnFindCEP, 1, 1);
			
			textCEP.setOnKeyReleased(event -> {
				if(event.getCode() == KeyCode.ENTER)
				{
					btnFindCEP.fire();
					event.consume();
				}
			});
			
			Button btnAddCEP = new Button(" + ");
			btnAddCEP.setId("btn_warning");
			btnAddCEP.setUserData(BTN_ADD_CEP);
			btnAddCEP.setOnAction(eventHandlerClickOptions);
			
			Tooltip toolAddCEP = new Tooltip();
			toolAddCEP.setShowDelay(new Duration(150));
			toolAddCEP.setText("Permite adicionar um CEP ou endereço que por ventura não exista");
			btnAddCEP.setTooltip(toolAddCEP);
			
			Button btnSiteCorreios = new Button("");
			btnSiteCorreios.setId("btn_Correios");
			btnSiteCorreios.setUserData(BTN_SITE_CORREIOS);
			btnSiteCorreios.setOnAction(eventHandlerClickOptions);
			
			Tooltip toolSiteCorreios = new Tooltip();
			toolSiteCorreios.setShowDelay(new Duration(150));
			toolSiteCorreios.setText("Abre o site do correios para buscar CEP por endereço");
			btnSiteCorreios.setTooltip(toolSiteCorreios);
			
			gridRow3.add(btnAddCEP,  2, 1);
			gridRow3.add(btnSiteCorreios,  3, 1);
			
			textStreet = new TextField();
			textStreet.setId("textField_Default");
			// Street, quarter, city and state are read-only because only the CEP lookup or a
			// stored address fills them; validateFields and validateInfosDelivery rely on that.
			textStreet.setEditable(false);
			
			gridRow3.add(new Label("Logradouro"), 4, 0);
			gridRow3.add(textStreet, 4, 1);
			
			textStreetNumber = new TextField();
			textStreetNumber.setId("textField_Default");
			textStreetNumber.setPromptText("Ex: 10");
			
			gridRow3.add(new Label("Número"), 5, 0);
			gridRow3.add(textStreetNumber, 5, 1);
			
			/*
			 * Criando segunda linha
			 */
			GridPane gridRow4 = new GridPane();
			gridRow4.setAlignment(Pos.TOP_LEFT);
			gridRow4.setHgap(10);
			gridRow4.setVgap(5);
			
			ColumnConstraints col1Row4 = new ColumnConstraints();
			col1Row4.setPercentWidth(40);
			
			ColumnConstraints col2Row4 = new ColumnConstraints();
			col2Row4.setPercentWidth(30);
			
			ColumnConstraints col3Row4 = new ColumnConstraints();
			col3Row4.setPercentWidth(20);
			
			ColumnConstraints col4Row4 = new ColumnConstraints();
			col4Row4.setPercentWidth(10);
			
			gridRow4.getColumnConstraints().addAll(col1Row4, col2Row4, col3Row4, col4Row4);
			
			textComplement = new TextField();
			textComplement.setId("textField_Default");
			textComplement.setPromptText("Ex: Ap 10 Bloco 5");
			
			gridRow4.add(new Label("Complemento"), 0, 0);
			gridRow4.add(textComplement, 0, 1);
			
			textQuarter = new TextField();
			textQuarter.setId("textField_Default");
			textQuarter.setEditable(false);
			
			gridRow4.add(new Label("Bairro"), 1, 0);
			gridRow4.add(textQuarter, 1, 1);
			
			textCity = new TextField();
			textCity.setId("textField_Default");
			textCity.setEditable(false);
			
			gridRow4.add(new Label("Cidade"), 2, 0);
			gridRow4.add(textCity, 2, 1);
			
			textState = new TextField();
			textState.setId("textField_Default");
			textState.setEditable(false);
			
			gridRow4.add(new Label("UF"), 3, 0);
			gridRow4.add(textState, 3, 1);
			
			/*
			 * Criando terceira linha
			 */
			GridPane gridRow5 = new GridPane();
			gridRow5.setAlignment(Pos.TOP_LEFT);
			gridRow5.setHgap(10);
			gridRow5.setVgap(5);
			
			ColumnConstraints col1Row5 = new ColumnConstraints();
			col1Row5.setPercentWidth(40);
			
			ColumnConstraints col2Row5 = new ColumnConstraints();
			col2Row5.setPercentWidth(20);
			
			ColumnConstraints col3Row5 = new ColumnConstraints();
			col3Row5.setPercentWidth(40);
			
			gridRow5.getColumnConstraints().addAll(col1Row5, col2Row5, col3Row5);
			
			comboBoxBranchs = new ComboBox<>();
			comboBoxBranchs.setId("comboDefault");
			
			// Each configs_delivery entry must carry fant, filial, coord_gps, d_i_1 to d_i_4,
			// d_f_1 to d_f_4 and tx1 to tx4. The fees are strings parsed with Double.parseDouble,
			// so they need a dot decimal. A missing key or a non-numeric fee aborts the whole
			// build, which then returns null.
			for(int i=0; i < config.getJsonCompany().getJsonArray("configs_delivery").size(); i++)
			{
				BeanBranchDelivery branch = new BeanBranchDelivery();
				
				JsonObject jsonObject = config.getJsonCompany().getJsonArray("configs_delivery").getJsonObject(i);
				
				branch.setFantasia(jsonObject.getString("fant"));
				branch.setaId_cfg100(jsonObject.getInt("filial"));
				branch.setCoord_gps(jsonObject.getString("coord_gps"));
				
				/*
				 * Agora as quatro faixas de distância e taxa
				 */
				for(int x=0; x < 4; x ++)
				{
					branch.setDistancia_inicial(x, jsonObject.getInt("d_i_" + (x+1)));
					branch.setDistancia_finall(x, jsonObject.getInt("d_f_" + (x+1)));
					branch.setValorTaxa(x, Double.parseDouble( jsonObject.getString("tx" + (x+1) )));
				}
				
				comboBoxBranchs.getItems().add(branch);
				
				// The first branch added becomes the default selection; later ones leave it
				// unchanged.
				if( comboBoxBranchs.getValue() == null )
					comboBoxBranchs.setValue(branch);
			}

			// With a single branch there is nothing to choose, so the combo is locked on it.
			if( comboBoxBranchs.getItems().size() == 1 )
				comboBoxBranchs.setDisable(true);
			
			gridRow5.add(new Label("Filial que efetuará o delivery"), 0, 0);
			gridRow5.add(comboBoxBranchs, 0, 1);
			
			btn_Calcule_Tax = new Button("Calcular taxa");
			btn_Calcule_Tax.setId("btn_primary");
			
			gridRow5.add(btn_Calcule_Tax, 1, 1);
			btn_Calcule_Tax.setUserData(BTN_CALCULE_TAX);
			btn_Calcule_Tax.setOnAction(eventHandlerClickOptions);
			
			label_Taxa = new Label();
			label_Taxa.setId("Label_Bold");
			label_Taxa.setText("");
			
			gridRow5.add(label_Taxa, 2, 1);
			
			HBox buttonsBox = new HBox();
			buttonsBox.setPadding(new Insets(10, 10, 10, 10));
			
			Button btnClearForm = new Button("Limpar dados");
			btnClearForm.setMinSize(120, 40);
			btnClearForm.setId("btn_default");
			btnClearForm.setOnAction(eventHandlerClickOptions);
			btnClearForm.setUserData(BTN_CLEAR_FIELDS);
			
			Button btnCancelDelivery = new Button("Cancelar Delivery");
			btnCancelDelivery.setMinSize(120, 40);
			btnCancelDelivery.setId("btn_danger");
			btnCancelDelivery.setOnAction(eventHandlerClickOptions);
			btnCancelDelivery.setUserData(BTN_CANCEL_DELIVERY);
			
			Button btnOK = new Button("OK (F4)");
			btnOK.setMinSize(120, 40);
			btnOK.setId("btn_success");
			btnOK.setOnAction(eventHandlerClickOptions);
			btnOK.setUserData(BTN_OK);
			
			// The growing spacer pushes the three action buttons to the right edge.
			Pane panePadding = new Pane();
			HBox.setHgrow(panePadding, Priority.ALWAYS);
			panePadding.setMinSize(10, 1);
			
			buttonsBox.getChildren().addAll(panePadding, btnCancelDelivery, btnClearForm, btnOK);
			
			grid.add(gridRow1, 0, 0);
			grid.add(gridRow2, 0, 1);
			grid.add(gridRow3, 0, 2);
			grid.add(gridRow4, 0, 3);
			grid.add(gridRow5, 0, 4);
			
			// A delivery already attached to the sale is restored as is, including its branch, fee
			// and distance. Otherwise only the sale customer's name, phone, CEP, number and
			// complement are prefilled, so the CEP still has to be searched before street, city
			// and fee appear.
			if( ControllerDataPDV.getInstance().getBeanCustomerDelivery() != null )
			{
				beanCustomerDeliverySelected = ControllerDataPDV.getInstance().getBeanCustomerDelivery();
				showBeanScreen(beanCustomerDeliverySelected);
			}
			else if( ControllerDataPDV.getInstance().getCustomerSelected() != null )
			{
				textRecipient.setText(ControllerDataPDV.getInstance().getCustomerSelected().getName_Customer());
				textIdPhone.setText(ControllerDataPDV.getInstance().getCustomerSelected().getPhone_Number());
				textCEP.setText(ControllerDataPDV.getInstance().getCustomerSelected().getCEP());
				textStreetNumber.setText(ControllerDataPDV.getInstance().getCustomerSelected().getNum_endereco());
				textComplement.setText(ControllerDataPDV.getInstance().getCustomerSelected().getCompl_endereco());
			}
			
			// Attached after the restore above, so reselecting the saved branch in showBeanScreen
			// keeps the saved fee. After this point, any branch change zeroes fee and distance and
			// records the new branch id, which forces a new Calcular taxa before OK passes
			// validation.
			comboBoxBranchs.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> 
			{
				beanCustomerDeliverySelected.setValorTaxa(0.00);
				beanCustomerDeliverySelected.setDistancia(0);
				
				beanCustomerDeliverySelected.setId_cfg100(((BeanBranchDelivery)comboBoxBranchs.getValue()).getaId_cfg100());
				
				showInfoTaxAndDistance();
			});
			
			// Shows the restored fee, or an empty label when the distance is zero.
			showInfoTaxAndDistance();
			
			myScene = new Scene(root, HEIGHT_FRAME, WIDTH_FRAME);
			myScene.getStylesheets().clear();
			myScene.getStylesheets().add(("file:///" + config.getCSSFile().getAbsolutePath().replace("\\", "/")));
			
			// The scene-wide filter lets F4 confirm from any focused control, because filters run
			// before the focused control's own handlers.
			myScene.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
				if(event.getCode() == KeyCode.F4)
				{
					btnOK.fire();
					event.consume();
				}
			});
			myScene.setFill(null);
			
			root.setTop(grid);
			root.setBottom(buttonsBox);
			
			return myScene;
			
		} catch (Exception e) 
		{
			config.showMsg("Falha em createComponentsDeliveryRecipient", e.getMessage(), AlertType.ERROR);
			config.addMsgToLog("createComponentsDeliveryRecipient", e.getMessage());
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Fills the label only when a distance has been calculated, using the default locale's decimal
	 * separator. Example: distance 3420 and fee 8 give R$: 8.00 (3420 mts / 3.4 km ). A zero
	 * distance clears the label even if a fee is set.
	 */
	public void showInfoTaxAndDistance()
	{
		DecimalFormat df = new DecimalFormat("0.00");
		DecimalFormat df_Distance = new DecimalFormat("0.0");
		
		if( beanCustomerDeliverySelected.getDistancia() > 0 )
		{
			label_Taxa.setText("R$: " + df.format(beanCustomerDeliverySelected.getValorTaxa()) 
			+ " (" + beanCustomerDeliverySelected.getDistancia() + 
			" mts / " + df_Distance.format((float)beanCustomerDeliverySelected.getDistancia()/1000f) + " km )");
		}
		else
			label_Taxa.setText("");
	}
 	
	/**
	 * Command dispatcher shared by the action handler and the table screens that receive this
	 * object. Commands: 1 customer search, 2 CEP search, 3 address picker, 4 clear, 5 tax, 6
	 * add-CEP page, 7 apply a chosen address, 8 cancel, 9 confirm, 10 external CEP site. Any other
	 * number shows an error.
	 */
	public void interpreteButtonClick(int button, JsonObject jsonData)
	{
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try 
		{
			switch (button) 
			{
				case 1:

						// Commands 1 and 2 are refused in contingency mode; the called methods
						// repeat the same check.
						if( ConfigurationApp.getInstance().isContingenciaQuabeTo() )
							config.showMsg("Modo de operação", "O seu PDV está em MODO CONTINGÊNCIA com a quabeto. O processo de consulta de clientes DELIVERY inexiste em tal situação", AlertType.WARNING);
						else
							executeFindCustomerDeliveryById(jsonData);
					
					break;
					
				case 2:
					
						if( ConfigurationApp.getInstance().isContingenciaQuabeTo() )
							config.showMsg("Modo de operação", "O seu PDV está em MODO CONTINGÊNCIA com a quabeto. O processo de consulta de CEP DELIVERY inexiste em tal situação", AlertType.WARNING);
						else
							executeFindCEP(jsonData.getString("cep"));
					
					
					break;
					
				case 3:
					
						showTableResultQueryAddress(jsonData);
					
					break;
					
				case 4:
					
						clearFields();
					
					break;
					
				case 5:
					
						calculateDeliveryTax();
					
					break;
					
				case 6:
					
						openURL_AddCEP();
					
					break;
					
				case 7:
					
						setAnotherAddress(jsonData);
					
					break;
					
				case 8:
					
						// Declining the confirmation returns before anything is cleared.
						if( !config.question("Cancelar esse delivery", "CANCELAR esse delivery, removendo tal processo dessa venda?", "Efetuar o cancelamento agora?") )
							return;
					
						cancelDelivery();
					
					break;
					
				case 9:
					
						// An empty result means validation passed, and validateInfosDelivery has
						// already stored the delivery and closed the form. Any other text is shown
						// as a warning, including the fallback text returned after an exception.
						String messageErr_ = validateInfosDelivery();
						
						if( messageErr_.length() > 0 )
							config.showMsg("Validação das informações", messageErr_, AlertType.WARNING);
					
					break;
					
				case 10:
					
						openURL_Correios();
					
					break;

				default:
					
						config.showMsg("Comando inexistente", "Falha ao executar o método interpreteButtonClick. Comando " + button + " sem interpretação", AlertType.ERROR);
					
					break;
			}
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			config.showMsg("Falha em interpreteButtonClick", e.getMessage(), AlertType.ERROR);
			config.addMsgToLog("interpreteButtonClick", e.getMessage());
		}
	}
	
	/**
	 * Metodo para limpar todos os campos da tela
	 */
	private void clearFields()
	{
		// Resets address, contact, fee and distance but keeps the branch id and coordinates. The
		// repaint then empties every field while the branch combo keeps its selection.
		beanCustomerDeliverySelected.setBairro("");
		beanCustomerDeliverySelected.setCEP("");
		beanCustomerDeliverySelected.setNome("");
		beanCustomerDeliverySelected.setTelefone("");
		beanCustomerDeliverySelected.setCidade("");
		beanCustomerDeliverySelected.setComplemento("");
		beanCustomerDeliverySelected.setDistancia(0);
		beanCustomerDeliverySelected.setEstado("");
		beanCustomerDeliverySelected.setLogradouro("");
		beanCustomerDeliverySelected.setLogradouroNumero("");
		beanCustomerDeliverySelected.setValorTaxa(0D);
		
		showBeanScreen(beanCustomerDeliverySelected);
		showInfoTaxAndDistance();
		
		link_Info_Address.setDisable(true);
		// Dropping the stored query stops the address picker from reopening an earlier customer's
		// addresses.
		jsonCustomerDeliverySelectedQuery = null;
		
		textIdPhone.requestFocus();
	}
	
	/**
	 * Este método irá validar todas as informações exibidas nessa tela
	 * @return Se tudo estiver ok, será retornada uma string vazia, caso alguma informação estiver inválida, será retornado uma string indicando o motivo
	 */
	private String validateInfosDelivery()
	{ 
		// Checks run in a fixed order and the first failure is returned. Only after all of them
		// pass does the method commit the screen data to the bean and the sale.
		ConfigurationApp config = ConfigurationApp.getInstance();
		BeanUtilPDV utilPDV = new BeanUtilPDV();
		
		try 
		{
			if(utilPDV.isStringNullOrEmpty(textIdPhone.getText()))
				return "Informe um telefone com DDD. Exemplo: 45988771234";
			
			if(utilPDV.isStringNullOrEmpty(textRecipient.getText()))
				return "Informe o nome do destinatário de tal delivery. Ele pode ser diferente do nomo do cliente da venda, etc";
			
			// At least 10 digits are required, e.g. 45988771234 (11 digits) passes and 988771234
			// (9) fails.
			if( utilPDV.getOnlyNumbers(textIdPhone.getText()).length() < 10 )
				return "O número do telefone deve conter pelo menos 10 caracteres. Exemplo: 45988771234";
			
			// The raw length includes spaces, so ANA LU (6 characters) fails and ANA LUZ (7)
			// passes.
			if( textRecipient.getText().length() < 7 )
				return "O nome do destinatário aparentemente está inválido";
			
			// Only a CEP search or a stored address fills the city, so an empty city means no
			// lookup was done.
			if(utilPDV.isStringNullOrEmpty(textCity.getText()))
				return "Informe um CEP e clique em procurar para carregar as demais informações como cidade, bairro, UF, etc";
			
			if( utilPDV.getOnlyNumbers(textCEP.getText()).length() != 8 )
				return "Informe um CEP válido. Deve ter 8 caracteres.";
			
			// The bean's CEP comes from the last lookup, so editing the CEP field afterwards
			// without searching again fails here. The comparison expects the stored CEP to hold
			// digits only.
			if( !utilPDV.getOnlyNumbers(textCEP.getText()).equalsIgnoreCase(beanCustomerDeliverySelected.getCEP()) )
				return "O CEP informado inicialmente difere do CEP atual. Informe um CEP e clique em procurar";
			
			if( beanCustomerDeliverySelected.getDistancia() <= 0 )
				return "Antes de finalizar, clique em CALCULAR TAXA, verifique a informação retornada e após isso clique em OK";
			
			// calculateDeliveryTax copied the number into the bean, so a number edited after the
			// fee was calculated fails here and the fee must be recalculated.
			if( ! textStreetNumber.getText().equalsIgnoreCase(beanCustomerDeliverySelected.getLogradouroNumero()))
				return "O número do logradouro inicial difere do atual. Informe um logradouro e recalcule a taxa";
			
			if( comboBoxBranchs.getValue() == null )
				return "Selecione a filial que será enviado esse delivery e será responsável pela entrega";
			
			/*
			 * A partir de agora será atualizado no Bean, esse extraído da tela
			 */
			beanCustomerDeliverySelected.setId_cfg100(((BeanBranchDelivery)comboBoxBranchs.getValue()).getaId_cfg100());
			
			beanCustomerDeliverySelected.setNome(textRecipient.getText());
			beanCustomerDeliverySelected.setTelefone(utilPDV.getOnlyNumbers(textIdPhone.getText()));
			beanCustomerDeliverySelected.setComplemento(utilPDV.getStringIfNull(textComplement.getText()));
			
			ControllerDataPDV.getInstance().setBeanCustomerDelivery(beanCustomerDeliverySelected);
			
			//Enviando a tarefa para fechar essa tela
			ControllerTasks.getInstance().addTask(config.getMessageFormatedToClose(ScreenPDV_DeliveryRecipient.class.getName()));
			screen_PDV_owner.executeTasks("close delivery-ok");
			
			//Agora a parte de inserir ou remover itens na prospect.
			BeanProduct beanProduct = ControllerDataPDV.getInstance().getProductById(config.getJsonCompany().getInt("cfg_dlry_id_est120"));
			
			if( beanProduct != null )
				screen_PDV_owner.tryRemoveItemFromSale(beanProduct.getSequenceView(), false);
			
			if( beanCustomerDeliverySelected.getValorTaxa() > 0 )
			{
				// The fee product is added with quantity 1 and an empty id_est125, then the owner
				// is told to process the pending item.
				JsonObjectBuilder jsonProduct = Json.createObjectBuilder();
				jsonProduct.add("id_est120", config.getJsonCompany().getInt("cfg_dlry_id_est120"));
				jsonProduct.add("id_est125", "");
				jsonProduct.add("qtde", 1);
				
				screen_PDV_owner.addItemToProspectProductSale(jsonProduct.build());
				screen_PDV_owner.executeNextToProspectProductSale();
			}
			
			return "";
			
		} catch (Exception e) {
			e.printStackTrace();
			
			config.showMsg("Falha em validateInfosDelivery", e.getMessage(), AlertType.ERROR);
			config.addMsgToLog("validateInfosDelivery", e.getMessage());
			// The leading dashes make the text non-empty, so the caller treats the exception as a
			// failed validation after the error dialog.
			return "--Falha desconhecida em validateInfosDelivery";
		}
	}
	
	private void cancelDelivery()
	{
		// Clears the form and removes the delivery from ControllerDataPDV, then closes through the
		// owner with the delivery-cnc tag.
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		clearFields();
		
		ControllerDataPDV.getInstance().setBeanCustomerDelivery(null);
		//Enviando a tarefa para fechar essa tela
		ControllerTasks.getInstance().addTask(config.getMessageFormatedToClose(ScreenPDV_DeliveryRecipient.class.getName()));
		screen_PDV_owner.executeTasks("close delivery-cnc");
	}
	
	/**
	 * Esse método a partir de um JsonData, atualiza o Bean selecionado e atualiza a tela
	 * @param jsonData
	 */
	private void setAnotherAddress(JsonObject jsonData)
	{
		// Handles command 7 and expects the string keys bair, cep, cid, compl, uf, lograd and num;
		// a missing key throws. Fee and distance are zeroed because the address changed, while
		// name, phone and branch are kept.
		beanCustomerDeliverySelected.setBairro(jsonData.getString("bair"));
		beanCustomerDeliverySelected.setCEP(jsonData.getString("cep"));
		beanCustomerDeliverySelected.setCidade(jsonData.getString("cid"));
		beanCustomerDeliverySelected.setComplemento(jsonData.getString("compl"));
		beanCustomerDeliverySelected.setDistancia(0);
		beanCustomerDeliverySelected.setValorTaxa(0D);
		beanCustomerDeliverySelected.setEstado(jsonData.getString("uf"));
		beanCustomerDeliverySelected.setLogradouro(jsonData.getString("lograd"));
		beanCustomerDeliverySelected.setLogradouroNumero(jsonData.getString("num"));
		
		showBeanScreen(beanCustomerDeliverySelected);
		showInfoTaxAndDistance();
	}
	
	private void openURL_AddCEP()
	{
		// Opens the page for registering a missing CEP in the default browser through the Windows
		// rundll32 file protocol handler. Session id, node hash, machine, user and branch go in
		// the query string, and only the CEP is URL-encoded. Failures are shown and logged here
		// instead of reaching the dispatcher.
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try 
		{
			String messageFormated = "?id_session=" + config.getSessionLogged().getString("id_session") + "&node=" + config.getConfigFile().getProperty("node_app") + "&md5node=" + config.getSessionLogged().getString("md5node") + 
			"&$cep=" + URLEncoder.encode(new BeanUtilPDV().getStringIfNull(textCEP.getText()), "UTF-8") +
			"&id_machine=" + config.getConfigFile().getProperty("id_pdv") +
			"&idmac=" + config.getConfigFile().getProperty("id_pdv") + 
			"&id_cfg103=53&id_user=" + config.getLoginCPF() + 
			"&id_fg=" + config.getConfigFile().getProperty("filial_app");
			
			final String url = config.getConfigFile().getProperty("url_app") + "/001_Session/CEP" + messageFormated;
			
			Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });  
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			config.showMsg("Falha em openURL_AddCEP", e.getMessage(), AlertType.ERROR);
			config.addMsgToLog("openURL_AddCEP", e.getMessage());
		}
	}
	
	private void openURL_Correios() throws IOException
	{
		// Opens the postal service's address-to-CEP search page the same way; an IOException goes
		// up to interpreteButtonClick, which shows and logs it.
		Runtime.getRuntime().exec(String.format("rundll32 url.dll,FileProtocolHandler %s", "https://buscacepinter.correios.com.br/app/localidade_logradouro/index.php"));
	}
	
	/**
	 * Pre-check for the fee calculation: street (filled only by a lookup), street number and
	 * branch must be present. Returns the first message, or an empty string when all pass.
	 */
	private String validateFields(BeanUtilPDV utilPDV, BeanCustomerDelivery customerDelivery)
	{
		if( utilPDV.isStringNullOrEmpty(customerDelivery.getLogradouro()))
			return "Informe um CEP válido, carregando as demais informações";
		
		if( utilPDV.isStringNullOrEmpty(customerDelivery.getLogradouroNumero()))
			return "Informe um número do logradouro";
		
		if( comboBoxBranchs.getValue() == null )
			return "Informe a filial que será direcionado tal delivery";
		
		return "";
	}
	
	/**
	 * Esse método irá conectar-se a internet para calcular a disntância entre o endereço solicitado e o definido no PDV
	 */
	private void calculateDeliveryTax()
	{		
		// Geocodes the bean's address, measures the straight-line distance from the selected
		// branch and picks a fee from that branch's four bands. The button stays disabled during
		// the blocking call, and finally re-enables it, also after the early returns.
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		BeanUtilPDV utilPDV = new BeanUtilPDV();
		
		try 
		{
			btn_Calcule_Tax.setDisable(true);
			
			// Number and complement are copied into the bean before validation;
			// validateInfosDelivery later compares the number field against this stored number.
			beanCustomerDeliverySelected.setLogradouroNumero(textStreetNumber.getText());
			beanCustomerDeliverySelected.setComplemento(utilPDV.getStringIfNull(textComplement.getText()));
			
			String messageErr = validateFields(utilPDV, beanCustomerDeliverySelected);
			
			if( !utilPDV.isStringNullOrEmpty(messageErr) )
			{
				config.showMsg("Informações com falhas", messageErr, AlertType.ERROR);
				return;
			}

			BeanBranchDelivery beanBranchSelected = comboBoxBranchs.getValue();
			
			Map<String, String> mapHeader = new HashMap<>();
			
			// Free-text query in the form street,number,quarter,city - state,Brazil, e.g. RUA
			// A,10,CENTRO,CIDADE - PR,Brazil. format and apiKey travel in the same parameter map.
			mapHeader.put("text", beanCustomerDeliverySelected.getLogradouro()   + "," + 
								  beanCustomerDeliverySelected.getLogradouroNumero() + "," + 
								  beanCustomerDeliverySelected.getBairro() 	   + "," + 
								  beanCustomerDeliverySelected.getCidade() + " - " + 
								  beanCustomerDeliverySelected.getEstado() + ",Brazil");
	        
			mapHeader.put("format", "json");
	        mapHeader.put("apiKey", config.getJsonCompany().getString("api_key_gps"));
	        
	        // The base URL comes from the url_api_gps property, with a built-in default when that
	        // property is absent.
	        String response = CommServerApplication.getInstance().sendSimpleDataToServer(config.getConfigFile().getProperty("url_api_gps", "https://api.geoapify.com"), "/v1/geocode/search", mapHeader);
	        
	        // A parse error, a result without lat and lon, an empty results array
	        // (getJsonObject(0) throws) or a null response all land in the inner catch. It shows
	        // the raw response and leaves the bean's distance and fee as they were.
	        try 
			{
				JsonObject jsonRetorno = Json.createReader(new StringReader(response)).readObject();
	        	
				if( !jsonRetorno.containsKey("results"))
				{
					config.showMsg("Registro incompleto", "O retorno do servidor de coordenadas está incompleto. " + response, AlertType.ERROR);
					return;
				}
				
				System.out.println("RETORNO COORDENADAS: " + jsonRetorno.toString());
				System.out.println("SIZE: " + jsonRetorno.getJsonArray("results").size());
				
				// Branch coordinates are split at the first comma and trimmed, e.g. -24.95, -53.45
				// gives latitude -24.95 and longitude -53.45.
				double filialLat = Double.parseDouble(
						beanBranchSelected.getCoord_gps().substring(0, beanBranchSelected.getCoord_gps().indexOf(",")).trim());
				
				double filialLong = Double.parseDouble(
						beanBranchSelected.getCoord_gps().substring(beanBranchSelected.getCoord_gps().indexOf(",")+1, beanBranchSelected.getCoord_gps().length()).trim());
				
				// Only the first geocoding result is used.
				double destinationLat = jsonRetorno.getJsonArray("results").getJsonObject(0).getJsonNumber("lat").doubleValue();
				double destinationLong = jsonRetorno.getJsonArray("results").getJsonObject(0).getJsonNumber("lon").doubleValue();
				
				double distance = distanceMeters(filialLat, filialLong, destinationLat, destinationLong);
				
				// The distance is truncated to whole meters before it is stored and compared with
				// the bands.
				beanCustomerDeliverySelected.setDistancia((int)distance);
				
				double valorConsiderado = 0;
				
				// Bands are inclusive at both ends and checked in order, and a later match
				// overwrites an earlier one. Example: 0-2000 at 5.00 and 2000-5000 at 8.00 with
				// distance 2000 give 8.00. A distance outside every band gives a fee of 0, but the
				// distance is still recorded.
				for(int i=0; i < 4 ; i++)
					if( beanBranchSelected.getDistancia_inicial(i) <= beanCustomerDeliverySelected.getDistancia() )
						if( beanBranchSelected.getDistancia_final(i) >= beanCustomerDeliverySelected.getDistancia() )
							valorConsiderado = beanBranchSelected.getValorTaxa(i);
				
				/*
				 * Agora vamos gravar as coordenadas no BEAN para que tais informações sejam persistidas
				 */
				beanCustomerDeliverySelected.setCoord_gps(Double.toString(destinationLat) + "," + Double.toString(destinationLong));
				
				// When the sale customer has an agreement selected and that agreement exempts
				// delivery, the fee is forced to 0 whatever the band. The distance stays recorded,
				// so OK still validates.
				if( ControllerDataPDV.getInstance().isSomeAccordSelected() )
				{	
					if( ControllerDataPDV.getInstance().getCustomerSelected().getSelectedAccord().isIsentar_Delivery() )
						beanCustomerDeliverySelected.setValorTaxa(0D);
					else
						beanCustomerDeliverySelected.setValorTaxa(valorConsiderado);
				}
				else
					beanCustomerDeliverySelected.setValorTaxa(valorConsiderado);
				
				showInfoTaxAndDistance();
				
			} catch (Exception e) 
			{
				config.showMsg("Falha no retorno", "Ocorreu alguma falha executando a solicitação para decodificar endereço em coordenadas. " + response, AlertType.ERROR);
				return;
			}
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			config.showMsg("Falha em calculateDeliveryTax", e.getMessage(), AlertType.ERROR);
			config.addMsgToLog("calculateDeliveryTax", e.getMessage());
			
		} finally 
		{
			btn_Calcule_Tax.setDisable(false);
		}
	}
	
	/**
	 * Great-circle distance by the spherical law of cosines. The central angle in degrees times 60
	 * gives nautical miles, times 1.1515 gives statute miles, times 1.609344 gives kilometers and
	 * times 1000 gives meters. Example: two points one degree of latitude apart on the same
	 * meridian give about 111189 meters.
	 */
	private double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
	    // Identical points return 0 at once; otherwise rounding could push the cosine slightly
	    // above 1 and make acos return NaN.
	    if ((lat1 == lat2) && (lng1 == lng2)) {
	        return 0;
	    }
	    else {
	        double theta = lng1 - lng2;
	        double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1))
	                      * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
	        dist = Math.acos(dist);
	        dist = Math.toDegrees(dist);
	        dist = dist * 60 * 1.1515;
	        dist = dist * 1.609344;
	        dist = dist * 1000.0;

	        return dist;
	    }
	}
	
	/**
	 * Looks up a CEP on the application server and loads street, quarter, city and state into the
	 * bean. A null response shows an error. A response that can't be parsed, or one whose result
	 * is not +, returns silently without touching the bean.
	 */
	private void executeFindCEP(String cep)
	{
		ConfigurationApp config = ConfigurationApp.getInstance();
		JsonObject jsonRetorno = null;
		
		try 
		{
			if( ConfigurationApp.getInstance().isContingenciaQuabeTo() )
			{
				config.showMsg("Em modo contingênica LIVE", "Seu PDV está em modo CONTINGÊNCIA. Para buscar CEP apenas o ONLINE funcionará", AlertType.ERROR);
				return;
			}
			
			BeanUtilPDV  utilPDV = new BeanUtilPDV();
			
			String onlyNumbersCEP = utilPDV.getOnlyNumbers(cep);
			
			// Only digits count, so 85800-123 passes as 85800123 and 8580012 fails.
			if( onlyNumbersCEP.length() != 8 )
			{
				config.showMsg("CEP inválido", "O CEP informado " + onlyNumbersCEP + " está inválido. Deve estar no seguinte formato. Exemplo: 85800123", AlertType.ERROR);
				return;
			}
			
			if( utilPDV.getOnlyNumbers(onlyNumbersCEP).length() != 8 )
			{
				config.showMsg("CEP inválido", "O CEP informado " + onlyNumbersCEP + " está inválido. Utilize apenas números. Exemplo: 85800123", AlertType.ERROR);
				return;
			}
			
			CommServerApplication comm = CommServerApplication.getInstance();
			
			String response = comm.sendDataToServer(config.getConfigFile().getProperty("url_app"), 
					"/001_Session/MainEntranceNoTransaction", 
					"cmd=CFG_016_CEP", comm.formatParametersLoadCEP(config, onlyNumbersCEP));
			
			if( response == null )
			{
				config.showMsg("Falha requisição SERVER para clientes delivery", 
						"Ao solicitar as informações do CEP "  + config.getConfigFile().getProperty("url_app") + " "  + "Resposta: " + response, 
						AlertType.ERROR);
				return;
			}
			
			jsonRetorno = comm.parserResultServerToJson(response);
			
			if( jsonRetorno == null )
				return;
			
			if( !jsonRetorno.getString("result").equalsIgnoreCase("+"))
				return;
			
			/*
			 * Copiando nome e telefone já digitados nessa tela
			 */
			if( !utilPDV.isStringNullOrEmpty(textRecipient.getText()))
				beanCustomerDeliverySelected.setNome(textRecipient.getText());
			
			if( !utilPDV.isStringNullOrEmpty(textIdPhone.getText()))
				beanCustomerDeliverySelected.setTelefone(textIdPhone.getText());
			
			/*
			 * Agora vamos gravar as informações de endereço em um registro temporário
			 */
			beanCustomerDeliverySelected.setCEP(jsonRetorno.getJsonObject("cfg_101a").getString("id_101a"));
			beanCustomerDeliverySelected.setBairro(jsonRetorno.getJsonObject("cfg_101a").getString("bairro"));
			beanCustomerDeliverySelected.setLogradouro(jsonRetorno.getJsonObject("cfg_101a").getString("nome_rua"));
			// The number is cleared for a new CEP unless the sale customer lives at that same CEP,
			// in which case the customer's number is reused.
			beanCustomerDeliverySelected.setLogradouroNumero("");
			
			if(ControllerDataPDV.getInstance().getCustomerSelected() != null)
				if( ControllerDataPDV.getInstance().getCustomerSelected().getCEP().equalsIgnoreCase(beanCustomerDeliverySelected.getCEP()) )
					beanCustomerDeliverySelected.setLogradouroNumero(ControllerDataPDV.getInstance().getCustomerSelected().getNum_endereco());
			
			beanCustomerDeliverySelected.setCidade(jsonRetorno.getJsonObject("cfg_101").getJsonObject("cfg_101").getString("nome_cidade"));
			beanCustomerDeliverySelected.setEstado(jsonRetorno.getJsonObject("cfg_101").getJsonObject("cfg_101").getString("estado"));
			
			/*
			 * Agora faltam apenas informações da taxa
			 */
			beanCustomerDeliverySelected.setDistancia(0);
			beanCustomerDeliverySelected.setValorTaxa(0D);
			
			System.out.println("CEP: " + jsonRetorno.toString());
			
			showBeanScreen(beanCustomerDeliverySelected);
			showInfoTaxAndDistance();
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			config.showMsg("Falha em executeFindCEP", e.getMessage(), AlertType.ERROR);
			config.addMsgToLog("executeFindCEP", e.getMessage());
		}
	}
	
	/**
	 * Copies the bean into every text field and selects the branch whose id equals the bean's
	 * id_cfg100; with no match the combo keeps its current branch. Once the selection listener is
	 * attached, a branch change made here also zeroes the bean's fee and distance.
	 */
	private void showBeanScreen(BeanCustomerDelivery beanCustomerDelivery)
	{
		textRecipient.setText(beanCustomerDelivery.getNome());
		textCEP.setText(beanCustomerDelivery.getCEP());
		textCity.setText(beanCustomerDelivery.getCidade());
		textComplement.setText(beanCustomerDelivery.getComplemento());
		textQuarter.setText(beanCustomerDelivery.getBairro());
		textState.setText(beanCustomerDelivery.getEstado());
		textStreet.setText(beanCustomerDelivery.getLogradouro());
		textStreetNumber.setText(beanCustomerDelivery.getLogradouroNumero());
		textIdPhone.setText(beanCustomerDelivery.getTelefone());
		
		for(int i=0; i < comboBoxBranchs.getItems().size(); i++)
		{
			if( ((BeanBranchDelivery)comboBoxBranchs.getItems().get(i)).getaId_cfg100() == beanCustomerDelivery.getId_cfg100() )
			{
				comboBoxBranchs.setValue(((BeanBranchDelivery)comboBoxBranchs.getItems().get(i)));
				break;
			}
		}
	}
	
	/**
	 * Searches delivery customers on the server by the phone, name and id in jsonData. More than
	 * one match opens the selection table; otherwise the first customer is loaded into the bean
	 * and the form is repainted. An empty array also takes the second path, where the parser's
	 * read of element 0 fails and is reported there.
	 */
	private void executeFindCustomerDeliveryById(JsonObject jsonData)
	{
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try 
		{
			JsonObject jsonRetorno = null;
			
			if( ConfigurationApp.getInstance().isContingenciaQuabeTo() )
			{
				config.showMsg("Em modo contingênica LIVE", "Seu PDV está em modo CONTINGÊNCIA. Para clientes delivery tal processo inexiste. Apenas o ONLINE funcionará", AlertType.ERROR);
				return;
			}
			
			CommServerApplication comm = CommServerApplication.getInstance();
			
			String response = comm.sendDataToServer(config.getConfigFile().getProperty("url_app"), 
					"/070_FAT/MainEntranceNoTransaction", 
					"cmd=FAT_049_LIST_DELIVERY_CUSTOMER", comm.formatParametersLoadCustomersDelivery(config,
							jsonData.getString("fone"), 
							jsonData.getString("nome"), 
							jsonData.getInt("id_del100")));
			
			if( response == null )
			{
				config.showMsg("Falha requisição SERVER para clientes delivery", 
						"Ao solicitar as informações de clientes delivery "  + config.getConfigFile().getProperty("url_app") + " "  + "Resposta: " + response, 
						AlertType.ERROR);
				return;
			}
			
			jsonRetorno = comm.parserResultServerToJson(response);
			
			if( jsonRetorno == null )
				return;
			
			// Success requires result to be +; anything else returns without a message.
			if( !jsonRetorno.getString("result").equalsIgnoreCase("+"))
				return;
			
			System.out.println("DELIVERY CUSTOMER: " + jsonRetorno.toString());
			
			/*
			 * Nessa momento teremos um array com um único registro ou com vários registros.
			 */
			
			if( jsonRetorno.getJsonArray("array_cli").size() > 1 )
			{
				showTableResultQuery(jsonRetorno);
			}
			else
			{
				parserJsonInfoCustomerDelivery(jsonRetorno);
				
				showBeanScreen(beanCustomerDeliverySelected);
				showInfoTaxAndDistance();
			}
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			config.showMsg("Falha em executeFindCustomerDeliveryById", e.getMessage(), AlertType.ERROR);
			config.addMsgToLog("executeFindCustomerDeliveryById", e.getMessage());
		}
	}
	
	private void showTableResultQuery(JsonObject jsonData)
	{
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try 
		{
			
			// Opens the customer selection table, handing it the primary stage, this form and the
			// full server response.
			ScreenPDV_TableCustomerDelivery screen = new ScreenPDV_TableCustomerDelivery();
			screen.showTableResultCustomerDelivery(root_primaryStage, this, jsonData);
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			config.showMsg("Falha em showTableResultQuery", e.getMessage(), AlertType.ERROR);
			config.addMsgToLog("showTableResultQuery", e.getMessage());
		}
	}
	
	private void showTableResultQueryAddress(JsonObject jsonData)
	{
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try 
		{
			// Opens the address table for the response stored by the last customer lookup, handing
			// it this form.
			ScreenPDV_TableCustomerDeliveryAddress screen = new ScreenPDV_TableCustomerDeliveryAddress();
			screen.showTableResultCustomerDeliveryAddress(root_primaryStage, this, jsonData);
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			config.showMsg("Falha em showTableResultQueryAddress", e.getMessage(), AlertType.ERROR);
			config.addMsgToLog("showTableResultQueryAddress", e.getMessage());
		}
	}
	
	private void parserJsonInfoCustomerDelivery(JsonObject jsonData)
	{
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try 
		{
			// Reads only the first customer of array_cli. Fee, distance and branch in the bean are
			// left as they were.
			beanCustomerDeliverySelected.setNome(jsonData.getJsonArray("array_cli").getJsonObject(0).getString("nome"));
			
			// The whole response is kept so the address link can reopen this customer's addresses
			// later.
			this.jsonCustomerDeliverySelectedQuery = jsonData;
			
			link_Info_Address.setDisable(!(jsonData.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").size() > 1));
			
			for(int i=0; i < jsonData.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").size(); i++)
			{
				// An address is taken when its id_del110 equals id_del110_ult. When id_del110_ult
				// is 0, every entry matches and the last one wins, e.g. three addresses with
				// id_del110_ult 0 load the third.
				if( jsonData.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").getJsonObject(i).getInt("id_del110") == 
						jsonData.getJsonArray("array_cli").getJsonObject(0).getInt("id_del110_ult") ||
								jsonData.getJsonArray("array_cli").getJsonObject(0).getInt("id_del110_ult") == 0)
				{
					beanCustomerDeliverySelected.setCEP(jsonData.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").getJsonObject(i).getString("cep"));
					beanCustomerDeliverySelected.setCidade(jsonData.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").getJsonObject(i).getString("cid"));
					beanCustomerDeliverySelected.setEstado(jsonData.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").getJsonObject(i).getString("uf"));
					beanCustomerDeliverySelected.setLogradouro(jsonData.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").getJsonObject(i).getString("lograd"));
					beanCustomerDeliverySelected.setLogradouroNumero(jsonData.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").getJsonObject(i).getString("num"));
					beanCustomerDeliverySelected.setBairro(jsonData.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").getJsonObject(i).getString("bair"));
					beanCustomerDeliverySelected.setComplemento(jsonData.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_end").getJsonObject(i).getString("compl"));
				}
			}
			
			// The phone comes from the first array_fone entry; with none, the bean keeps its
			// previous phone.
			if(jsonData.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_fone").size() > 0)
				beanCustomerDeliverySelected.setTelefone(jsonData.getJsonArray("array_cli").getJsonObject(0).getJsonArray("array_fone").getJsonObject(0).getString("fone"));
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			config.showMsg("Falha em showInfoCustomerDelivery", e.getMessage(), AlertType.ERROR);
			config.addMsgToLog("showInfoCustomerDelivery", e.getMessage());
		}
	}

	@Override
	public Stage getStageScreen() {
		// Returns the stage given through setStageScreen, or null before that call.
		return aOwnStage;
	}

	@Override
	public void setStageScreen(Stage ownStage) {
		aOwnStage = ownStage;
	}

}
