package br.com.quabeto.pdv.screens;
import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.components.IntegerField_Own;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.ConfigurationApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.util.Duration;

public class ScreenPDV{
	private static int BTN_ADD_ITEM_DETAIL = 1, BTN_SEARCH_ITEM=2;
	
	private BorderPane get_Panel_Left(ConfigurationApp instance) throws FileNotFoundException{
		Rectangle2D bound_screen = Screen.getPrimary().getBounds();
		BorderPane borderPane = new BorderPane();
		borderPane.setPadding(new Insets(20,20,10,10));
		borderPane.setId("panel_Left");
		borderPane.setMinSize((bound_screen.getWidth()*0.30)-10,(bound_screen.getHeight()*0.30)-10);
		borderPane.setBackground(Background.EMPTY);
		
		textQtde=new IntegerField_Own();
		textQtde.setId("textField_Number");	
		textQtde.setLimitedTextField(3);
		textQtde.focusedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> arg0,Boolean oldPropertyValue, Boolean newPropertyValue){    		
		    		if(!newPropertyValue){ //onBlur > FOCUS OUT
		    			try {
							int qtde_inserida=textQtde.getAmount();
							BeanProduct beanProductSelected = controllerData.getBeanProductSelected();
							if (beanProductSelected!=null){
								BeanProduct beanProduct_Ola_do_Pedido = controllerData.getProductById(beanProductSelected.getId_est120());
								int qtde_ola_do_pedido = 0;
								if (beanProduct_Ola_do_Pedido!=null)
									qtde_ola_do_pedido=beanProduct_Ola_do_Pedido.getQtdeSale();
																	
								double percent_up_selling = CommLocalDB.getInstance().
											calcular_Desconto_UpSelling(beanProductSelected.getPercentDiscountApp(),
														qtde_inserida+qtde_ola_do_pedido,
														beanProductSelected.getArray_DesctoUpSelling());
								if (percent_up_selling!=beanProductSelected.getPercentDiscountApp())
									beanProductSelected.setPercentDiscountUser(-1);
								beanProductSelected.setPercentDiscountApp(percent_up_selling);
								controllerData.setBeanProductSelected(beanProductSelected);
								diplayProductScreen(controllerData.getBeanProductSelected());
							} 
						} catch (Exception e) {
							instance.addMsgToLog("ExitQtde", e.getMessage());
							e.printStackTrace();
							textQtde.setAmount(1);
						}
		    		}		    		
		    	} //fim changed
		    }); //fim focus set	
		
		textQtde.setOnKeyReleased(event -> _lambda$get_Panel_Left$1(instance, event));
		
		blockEditingQtde(null); 
		
		textUnitValue=getDefaultTextField("textField_Number","");
		textUnitValue.setEditable(false);
		textUnitValue.setFocusTraversable(false);
		
		textPercDescto = new CurrencyField_Own(Locale.getDefault());
		textPercDescto.setId("textField_Number");
		textPercDescto.setEditable(instance.getJsonCompany().getInt("cfg_descto_item")==1);
		textPercDescto.setFocusTraversable(textPercDescto.isEditable());
		textPercDescto.setOnKeyReleased(event -> _lambda$get_Panel_Left$2(instance, event));
		
		textPercDescto.setOnKeyTyped(event -> _lambda$get_Panel_Left$3(event));
		
		textPercDescto.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> arg0,Boolean oldPropertyValue, Boolean newPropertyValue){    		
	    		if(!newPropertyValue){ //onBlur > FOCUS OUT
	    			try {
	    				if (instance.getJsonCompany().getInt("cfg_descto_item")==1){
	    					if (textPercDescto.getAmount()>=0){
	    						double percentual_digitado = textPercDescto.getAmount();    					
	    	    				if (percentual_digitado > 99) 
	    	    					percentual_digitado = 0;    	    				
	    	    				BeanProduct beanProduct = controllerData.getBeanProductSelected();
	    	    				if (beanProduct!=null){
	    	    					beanProduct.setPercentDiscountUser(percentual_digitado);        					
	    	    					diplayProductScreen(beanProduct);
	    	    				}
	    					}	    					
	    				}
					} catch (Exception e) {
						textPercDescto.setAmount(0);
					}    	    				
	    		}		    		
	    	} //fim changed
	    }); //fim focus set

		textTotalItemValue = new CurrencyField_Own(Locale.getDefault()); 
		textTotalItemValue.setId("textField_Number");		
		textTotalItemValue.setEditable(instance.getJsonCompany().getInt("cfg_alterar_tot_item")==1);
		textTotalItemValue.setFocusTraversable(textTotalItemValue.isEditable());
		textTotalItemValue.setOnKeyReleased(event -> _lambda$get_Panel_Left$4(event));
				
		textTotalItemValue.focusedProperty().addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> arg0,Boolean oldPropertyValue, Boolean newPropertyValue){
						if(newPropertyValue){ //onFocus > FOCUS IN
							textTotalItemValue.setUserData(textTotalItemValue.getAmount());
						}
					}
				});
		
		button_AddItem = getDefaultButton("btn_primary", "Adicionar item na fita detalhe...","Permite adicionar o item na fita detalha para continuar o processo"); 
		button_AddItem.setMinSize(120, 35);
		button_AddItem.setAlignment(Pos.CENTER_RIGHT);
		button_AddItem.setUserData(BTN_ADD_ITEM_DETAIL);
		button_AddItem.setOnAction(eventHandlerClickOptions);
		
		HBox horizontalLabels = new HBox(); 		
		Region horizontalFiller = new Region();
        HBox.setHgrow(horizontalFiller, Priority.ALWAYS); 
        horizontalLabels.setPadding(new Insets(4,4,4,4));
        horizontalLabels.getChildren().addAll(horizontalFiller, button_AddItem);
				
		boolean qtde_item_bold = instance.getJsonCompany().getInt("cfg_qtde_item")==1;
		Label label_1 = getDefaultLabel(qtde_item_bold?"Label_Bold":"Label", "Quantidade", HPos.RIGHT);
		Label label_2 = getDefaultLabel("Label", "Valor unitário R$", HPos.RIGHT);
		
		boolean percent_desconto_bold = instance.getJsonCompany().getInt("cfg_descto_item")==1;
		Label label_3 = getDefaultLabel(percent_desconto_bold?"Label_Bold":"Label", "% Desconto", HPos.RIGHT);
		Label label_4 = getDefaultLabel("Label", "Total do Item R$", HPos.RIGHT);
		
		GridPane innerGrid = new GridPane();
		ColumnConstraints column = new ColumnConstraints();
		column.setPercentWidth(100);
		innerGrid.getColumnConstraints().addAll(column);
		
		innerGrid.add(label_1, 0, 2);
		innerGrid.add(textQtde, 0, 3);
		innerGrid.add(label_2, 0, 4);
		innerGrid.add(textUnitValue, 0, 5);
		innerGrid.add(label_3, 0, 6);
		innerGrid.add(textPercDescto, 0, 7);
		innerGrid.add(label_4, 0, 8);
		innerGrid.add(textTotalItemValue, 0, 9);
		innerGrid.add(horizontalLabels, 0, 10);		
		borderPane.setTop(innerGrid);		
		return borderPane;
	}
		
	private ToolBar toolbar_Top;
	private RadioButton radio_Pre_Sale = new RadioButton("Pré-venda");
	private RadioButton radio_NFC_e = new RadioButton("NFC-e");
	private BorderPane get_Panel_Top(ConfigurationApp instance) throws FileNotFoundException{
		BorderPane borderPane = new BorderPane();		
		borderPane.setPadding(new Insets(1,1,1,1));
		
		toolbar_Top = new ToolBar();
		toolbar_Top.setBackground(Background.EMPTY);
		String nomeLogo="logo_header_pdv_homologacao.png";
		if (instance.getJsonCompany().getInt("cfg_modo_op")==0)
			nomeLogo="logo_header_pdv.png";
		
		File arquivoLogo=new File(instance.getConfigFile().getProperty("root_path")+System.getProperty("file.separator")+"css"+
					System.getProperty("file.separator")+nomeLogo);		
		
		if (!arquivoLogo.exists()){
			instance.showMsg("Arquivo de imagem/logo inexistente", "O arquivo "+arquivoLogo.getAbsolutePath()+" inexistente", Alert.AlertType.ERROR);
			System.exit(0); //FORÇA A SAÍDA PQ NÃO TEM A LOGO DO SISTEMA
			return null; //FORÇA A SAÍDA PQ NÃO TEM A LOGO DO SISTEMA			
		}

		Region horizontalFiller = new Region();
        HBox.setHgrow(horizontalFiller, Priority.ALWAYS); 

        radio_Pre_Sale.setId("Radio_default");
        radio_NFC_e.setId("Radio_default");
        
		radio_Pre_Sale.selectedProperty().addListener(new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> ov,Boolean old_val, Boolean new_val){
				if (new_val==true){
					changeOperationMode(true);
				}
			}
		});

		radio_NFC_e.selectedProperty().addListener(new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> ov,Boolean old_val, Boolean new_val){
				if (new_val==true){
					changeOperationMode(false);
				}
			}
		});
								
		Label lbl_1 = new Label("Modo de operação desse PDV");
		lbl_1.setPadding(new Insets(0,0,5,0));
		Label lbl_2 = new Label ("Informe: GTIN/EAN ou iniciais do produto ou ENTER para consulta com detalhes");
		lbl_2.setPadding(new Insets(0,0,5,0));
		
		ToggleGroup radioToggleGroup = new ToggleGroup();
		radio_Pre_Sale.setToggleGroup(radioToggleGroup);
		radio_NFC_e.setToggleGroup(radioToggleGroup);
    	
		HBox horizontalLabels = new HBox(lbl_2, horizontalFiller, lbl_1, radio_Pre_Sale, radio_NFC_e);
		horizontalLabels.setPadding(new Insets(0,0,5,0));
		horizontalLabels.setSpacing(10);
				
        ImageView imageView = new ImageView(new Image(new FileInputStream(arquivoLogo)));
        HBox.setMargin(imageView, new Insets(0, 0, 0, 5));        
        toolbar_Top.getItems().add(imageView);
        
		GridPane innerGrid = new GridPane();
		
		ColumnConstraints column1 = new ColumnConstraints();
		column1.setPercentWidth(90);
		ColumnConstraints column2 = new ColumnConstraints();
		column2.setPercentWidth(10);
		
		textSearchBox = getDefaultTextField("textField_Top_Search","código de barras ou descrição");
		
		Button btn_Search_Item = 
				getDefaultButton("btn_Search_Item", "","Busca o item pelo código de barras GTIN/EAN ou descrição");
		btn_Search_Item.setUserData(BTN_SEARCH_ITEM);
		btn_Search_Item.setOnAction(eventHandlerClickOptions);
		
		textSearchBox.setOnKeyReleased(event -> _lambda$get_Panel_Top$5(btn_Search_Item, event));
		
		innerGrid.getColumnConstraints().addAll(column1, column2);

		innerGrid.add(horizontalLabels, 0, 0);
		innerGrid.add(textSearchBox, 0, 1);
		innerGrid.add(btn_Search_Item, 1, 1);		

		borderPane.setTop(toolbar_Top);		
		borderPane.setBottom(innerGrid);
		borderPane.setId("panel_Top");
		return borderPane;
	}
	
	private Button button_AddItem;
	private TextField textSearchBox;
	private IntegerField_Own textQtde;
	private TextField textUnitValue;
	private CurrencyField_Own textPercDescto;
	private CurrencyField_Own textTotalItemValue;
	private ControllerDataPDV controllerData = null;

	private void showScreenDeliveryCenter(){
		ConfigurationApp instance = ConfigurationApp.getInstance();
		ScreenPDV_URL_DeliveryCenter delivery_center;
		try {
			delivery_center = new ScreenPDV_URL_DeliveryCenter();
			delivery_center.showDeliveryCenter();
		} catch (Exception e) {			
			e.printStackTrace();
			instance.showMsg("Falha em showScreenDeliveryCenter", e.getMessage(), Alert.AlertType.ERROR);
			instance.addMsgToLog("showScreenDeliveryCenter", e.getMessage());
		}		
	}
	
	private void showScreenNewCustomer(){
		ConfigurationApp instance = ConfigurationApp.getInstance();
		ScreenPDV_URL_Customer screenPDVNewCustomer;
		try {
			screenPDVNewCustomer = new ScreenPDV_URL_Customer();
			screenPDVNewCustomer.showNewCustomer();
		} catch (Exception e) {			
			e.printStackTrace();			
			instance.showMsg("Falha em showScreenNewCustomer", e.getMessage(), Alert.AlertType.ERROR);
			instance.addMsgToLog("showScreenNewCustomer", e.getMessage());
		}
	}
	
	private void changeOperationMode(boolean isPreSale){
		ConfigurationApp instance = ConfigurationApp.getInstance();
		try {
			beginNewSale();
		} catch (Exception e) {			
			instance.showMsg("Falha em changeOperationMode", e.getMessage(), Alert.AlertType.ERROR);
			instance.addMsgToLog("changeOperationMode", e.getMessage());
			e.printStackTrace();
		}
	}
	
	private Label getDefaultLabel(String labelStyle, String labelDescription, HPos alignment){
		Label label = new Label();
		label.setId(labelStyle);
		label.setText(labelDescription);
		GridPane.setHalignment(label, alignment);
		return label;
	}
	
	private TextField getDefaultTextField(String styleName, String tooltip){
		TextField textField = new TextField();
		textField.setPromptText(tooltip);
		textField.setId(styleName);
		return textField;
	}
	
	private Button getDefaultButton(String id, String buttonDescription, String hintTooltip) {
		Button button = new Button("");
		button.setText(buttonDescription);
		button.setId(id);
		if (hintTooltip.length()>0){
			Tooltip tooltip = new Tooltip();
			tooltip.setShowDelay(new Duration(150.0));
			tooltip.setText(hintTooltip);
			button.setTooltip(tooltip);
		}
		return button;
	}

	private void updateProcessIndicator(double percent) throws InterruptedException {}

}
