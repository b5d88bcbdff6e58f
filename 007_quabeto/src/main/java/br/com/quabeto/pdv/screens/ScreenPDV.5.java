package br.com.quabeto.pdv.screens;

import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.components.IntegerField_Own;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.main.MainApp;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;
import br.com.quabeto.pdv.utils.BeanCriptoPDV;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV {
	private Scene scene_Main;
	private BorderPane root_Main_Screen;
	private BorderPane root_Panel_Top;
	private BorderPane root_Panel_Left;
	private BorderPane root_Panel_Right;
	private BorderPane root_Panel_Botton;
	private TextField textSearchBox;
	private IntegerField_Own textQtde;
	private TextField textUnitValue;
	private CurrencyField_Own textPercDescto;
	private CurrencyField_Own textTotalItemValue;
	private Stage myWindowStage;
	public static enum ENUM_EVENT_PROCESS_PDV { 
		FIND_PRODUCT_BY_TEXT, 
		SHOW_SCREEN_CUSTOMER,
		SHOW_SCREEN_DELIVERY_RECIPIENT,
		SHOW_DAILY_CASHIER_PDV,
		SHOW_SEARCH_PRE_SALE,
		GLOBAL_OPTIONS,
		PROCESS_PAYMENTS_OTHERS, 
		SHOW_INDEX_SELECT_ITEM, 
		SET_PDV_CONTINGENCY,
		CLEAR_ITENS_PROSPECT 
	};
	private ControllerDataPDV controllerData=null;
	private ScreenPDV_TableProduct screen_TableProducts = new ScreenPDV_TableProduct();
	
	//obedece a configuracao para carga de produtos
	private void showTableTextSearch(JsonObject json){
		ConfigurationApp cfg = ConfigurationApp.getInstance();
		try{
			if( controllerData.isExistKeyAvoidingDoubleOccurrence(ENUM_EVENT_PROCESS_PDV.FIND_PRODUCT_BY_TEXT.toString()) ){
				System.out.println("Bloqueado por duplo chamamento/rápida digitação/Time do operador diverso do ambiente");
				return;
			}
			Scene scene_auxU =  screen_TableProducts.createComponentsTableProducts(this, json.getString("text_search"));
			if(scene_auxU==null){ return; }
			//--------------------------
			final Stage window_TableProducts = new Stage();
			window_TableProducts.getIcons().add( cfg.getIconImage("", "favicon.png") );
			window_TableProducts.setScene(scene_auxU);
			window_TableProducts.setTitle("Consulta produtos por descrição, apresentação, etc");
			window_TableProducts.initModality(Modality.APPLICATION_MODAL);
			window_TableProducts.setResizable(false);
			window_TableProducts.setMaximized(false);
			window_TableProducts.setWidth(scene_auxU.getWidth());
			window_TableProducts.setHeight(scene_auxU.getHeight());
			window_TableProducts.centerOnScreen();
			window_TableProducts.initOwner(myWindowStage);
			screen_TableProducts.setStageScreen(window_TableProducts);
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					window_TableProducts.show();
				}
			});
		}catch(Exception erro){
			erro.printStackTrace();
			cfg.showMsg("Falha em showTableTextSearch", erro.getMessage(), Alert.AlertType.ERROR);
			cfg.addMsgToLog("showTableTextSearch", erro.getMessage());
		}
	}
	private JsonObject executeFindPreSale(JsonObject json){
		ConfigurationApp cfg = ConfigurationApp.getInstance();
		JsonObjectBuilder json_ret = Json.createObjectBuilder();
		String msg_ret="";
		try{
			try{
				cfg.addMsgToLog("executeFindPreSale", "Procurando uma pré-venda...");
				updateMessageBotton("Procurando pré-venda..." + json.getString("id_pre_sale"));
				CommServerApplication comm = CommServerApplication.getInstance();
				BeanCriptoPDV criptografia = new BeanCriptoPDV();
				JsonObjectBuilder json_auxO = Json.createObjectBuilder();
				json_auxO.add( "csc",  criptografia.decrypt(cfg.getJsonCompany().getString("csc"),"pdvlive"));
				json_auxO.add( "id_pre100",  json.getString("id_pre_sale"));
				msg_ret = comm.sendDataToServer( 
													cfg.getJsonCompany().getString("site_storage_pre") ,
													"scripts/pre_sale/get_json_pre_sale.php",
													"cnpj="+cfg.getJsonCompany().getString("cnpj"), 
													json_auxO.build()
												);
				if(msg_ret==null){
					json_ret.add("msg", "Ao solicitar dados completos da pré-venda " + cfg.getJsonCompany().getString("site_storage_pre") + " Resposta: " + msg_ret);
					json_ret.add("result", "-");
					return json_ret.build();
				}
				if(msg_ret.startsWith("+") ==false){
					json_ret.add("msg", msg_ret);
					json_ret.add("result", "-");
					return json_ret.build();
				}
				
				JsonObject json_preSale = comm.parserResultServerToJsonWithoutMsg( msg_ret.substring(1,msg_ret.length()) );
				controllerData.setJsonPreSaleReadFromServer(json_preSale);
				// modo 1: PDV para NFC-e
				if(getPDVMode() == 1 && cfg.getJsonCompany().getInt("cfg_conferencia_pre")==1){
					JsonObjectBuilder json_dataO = Json.createObjectBuilder();
					json_dataO.add("json_pre_sale", json_preSale);
					json_dataO.add("id_pre_sale", json.getString("id_pre_sale"));
					Message msg = new Message();
					msg.setJsonValues( json_dataO.build() );
					msg.setMessageType(MessageType.VALIDATE_ITENS_FROM_PRE_VENDA_TO_NFCE);
					ControllerTasks.getInstance().addTask(msg);
				}else{
					initSaleFromPreSale(json_preSale, json.getString("id_pre_sale"));
					textSearchBox.requestFocus();
				}
			}finally{
				updateMessageBotton("");
			}
			json_ret.add("result", "+");
		}catch(Exception erro){
			erro.printStackTrace();
			json_ret.add("result", "-");
			json_ret.add("msg", "Falha em executeFindPreSale" + erro.getMessage());
		}
		return json_ret.build();
	}
	private void initSaleFromPreSale(JsonObject jsonReceivedFromPreSale, String id_pre_sale){
	
		controllerData.jsonToBean( jsonReceivedFromPreSale );
		controllerData.setId_pre_sale(id_pre_sale);
		showItensSelectedForSale();
		showCustomerSelectedForSale();
		refreshLogoPBM();
	}
	private JsonObject remove_PreSaleServer(String id_pre){
		ConfigurationApp cfg = ConfigurationApp.getInstance();
		String msg_ret="";
		JsonObjectBuilder json_ret = Json.createObjectBuilder();
		try{
			try{
				updateMessageBotton("Removendo pré-venda..." +id_pre);
				CommServerApplication comm = CommServerApplication.getInstance();
				BeanCriptoPDV criptografia = new BeanCriptoPDV();
				JsonObjectBuilder json_auxO = Json.createObjectBuilder();
				json_auxO.add( "csc",  criptografia.decrypt(cfg.getJsonCompany().getString("csc"),"pdvlive"));
				json_auxO.add( "id_pre100",  id_pre);
				json_auxO.add( "status",  1);
				msg_ret = comm.sendDataToServer( 
													cfg.getJsonCompany().getString("site_storage_pre") ,
													"scripts/pre_sale/remove_pre_sale.php",
													"cnpj="+cfg.getJsonCompany().getString("cnpj"), 
													json_auxO.build()
												);
				if(msg_ret==null){
					json_ret.add("msg", "Falha ao solicitar remoção da pré-venda " + id_pre + " Servidor: " + cfg.getJsonCompany().getString("site_storage_pre") + " Resposta: " + msg_ret);
					json_ret.add("result", "-");
					return json_ret.build();
				}
				if(msg_ret.startsWith("+") ==false){
					json_ret.add("msg", msg_ret);
					json_ret.add("result", "-");
					return json_ret.build();
				}
			}finally{
				updateMessageBotton("");
			}
			
			json_ret.add("result", "+");
		}catch(Exception erro){
			erro.printStackTrace();
			json_ret.add("result", "-");
			json_ret.add("msg", "Falha em remove_PreSaleServer" + erro.getMessage());
		}
		return json_ret.build();
	}
	//obedece a configuracao para carga de produtos (remoto ou local)
	private JsonObject executeFindProductById(JsonObject json){
		ConfigurationApp cfg = ConfigurationApp.getInstance();
		String msg_ret="";
		JsonObject json_ret_server=null;
		JsonObjectBuilder json_ret = Json.createObjectBuilder();
		try{
			cfg.addMsgToLog("executeFindProductById", "Procurando produto por ID específico");
			//verificar se esta em contingencia
			try{
				updateMessageBotton("Procurando item pelo código específico");
				if(cfg.isContingenciaQuabeTo()==false){
					CommServerApplication comm = CommServerApplication.getInstance();
					msg_ret = comm.sendDataToServer(
														cfg.getConfigFile().getProperty("url_app"), 
														"/060_EST/MainEntranceNoTransaction", 
														"cmd=EST_012_INFO_PRODUCT", 
														comm.formatParametersLoadProductByID(cfg, 
																							 json.getInt("id_est120"), 
																							 json.getString("id_est125"),
																							 json.getInt("qtde"),
																							 controllerData
																							) 
													);
					if(msg_ret==null){
						json_ret.add("result", "-");
						json_ret.add("msg", "Ao solicitar as informações de um produto em específico " + cfg.getConfigFile().getProperty("url_app") + " Resposta: " + msg_ret);
						return json_ret.build();
					}
					json_ret_server = comm.parserResultServerToJson(msg_ret);
					if(json_ret_server==null){
						textSearchBox.setText("");
						textSearchBox.requestFocus();
						json_ret.add("result", "-");
						json_ret.add("msg", "Falha ao decodificar json");
						return json_ret.build();
					}
					if(json_ret_server.getString("result").equalsIgnoreCase("I")==true){
						textSearchBox.setText("");
						textSearchBox.requestFocus();
						return json_ret_server;
					}
				}else{
					json_ret_server= CommLocalDB.getInstance().executeSearchProductByID(json);
					if(json_ret_server.getString("result").equalsIgnoreCase("+")==false){
						return json_ret_server;
					}
				}
			}finally{
				updateMessageBotton("");
			}
			cfg.addMsgToLog("executeFindProductById", "Recebi produto " + json_ret_server.toString());
			JsonObject json_ncm = json_ret_server.getJsonObject("ncm_" + json_ret_server.getJsonObject("est120").getString("i_100"));
			if(json_ncm.getString("result").equalsIgnoreCase("+") == false){
				return json_ncm;
			}
			if(json_ncm.containsKey("array_est101")==false){
				json_ret.add("result", "-");
				json_ret.add("msg", "Produto sem configuração tributária vinculada a ele.");
				return json_ret.build();
			}
			//trazer o bean agora
			BeanProduct product = controllerData.parserJsonToBeanProduct(json_ret_server, json);
			//verificar se o produto já foi adicionado antes e cobra o lote novamente.
			BeanProduct p = controllerData.getProductById( product.getId_est120() );
			if(p!=null && (p.isControlar_Lotes() || p.isControlar_SNGPC() ) ){
				JsonObjectBuilder json_msg = Json.createObjectBuilder();
				json_msg.add("sequency", p.getSequenceView());
				Message msg = new Message();
				msg.setJsonValues( json_msg.build() );
				msg.setMessageType(MessageType.SELECT_ITEM_CHANGE_QUANTITY);
				ControllerTasks.getInstance().addTask(msg);
				json_ret.add("result", "I"); //resultado inseguro, prossiga
				json_ret.add("msg", "Pendência antes de adicionar");
				return json_ret.build();
			}
			
			//caso ele mande o campo qtde agora a gente pega e substituo o campo qtde
			if(json.containsKey("qtde") ){
				textQtde.setAmount( json.getInt("qtde") ); 
			}
			
			if(textQtde.getAmount()<=0){
				textQtde.setAmount(1); 
			}
			product.setQtdeSale( textQtde.getAmount() );
			BeanProduct p_known = controllerData.getProductById( product.getId_est120() );
			if(p_known != null){
				//TESTAR SE A QTDE EXTRAPOLOU OS DESCONTOS
				double p_desconto_calculado = CommLocalDB.getInstance().calcular_Desconto_UpSelling(	
																										product.getPercentDiscountApp(),
																										product.getQtdeSale() + p_known.getQtdeSale(), 
																										product.getArray_DesctoUpSelling() 
																									);
				if(p_desconto_calculado!=product.getPercentDiscountApp()){
					//alerta que tem que substituir o desconto do usuario pelo desconto do app
					product.setPercentDiscountUser(-1);
				}
				product.setPercentDiscountApp( p_desconto_calculado );
			}
			controllerData.setBeanProductSelected(product);
			//alimentar tela
			diplayProductScreen( controllerData.getBeanProductSelected() );
			boolean is_block_clear_text=false;
			if(ControllerDataPBM.getInstance().getInstanceServicePBM()!=null){
				is_block_clear_text = ControllerDataPBM.getInstance().getInstanceServicePBM().isBlockTemporarilyRequestQuantity();
			}
			if(textQtde.isEditable() && is_block_clear_text==false ){
				textQtde.requestFocus();
				json_ret.add("result", "I"); //resultado inseguro, prossiga
				json_ret.add("msg", "Pendência antes de adicionar");
				return json_ret.build();
			}
			
			boolean is_block_clear_discount_text=false;
			if(ControllerDataPBM.getInstance().getInstanceServicePBM()!=null){
				is_block_clear_discount_text = ControllerDataPBM.getInstance().getInstanceServicePBM().isBlockTemporarilyRequestDiscount();
			}
			if(textPercDescto.isEditable() && is_block_clear_discount_text==false){
				textPercDescto.requestFocus();
				json_ret.add("result", "I"); //resultado inseguro, prossiga
				json_ret.add("msg", "Pendência antes de adicionar");
				return json_ret.build();
			}
			
			if( json.containsKey("add_item_now_detail") && json.getBoolean("add_item_now_detail") ){
				JsonObjectBuilder json_auxV = Json.createObjectBuilder();
				json_auxV.add("qtde", product.getQtdeSale());
				if( json.containsKey("discount_user") ){
					json_auxV.add("discount_user", json.getString("discount_user"));
				}
				return addItemDetail( json_auxV.build() );
			}
			//se morder PBM via controller nao incluir via user...
			if(ControllerDataPBM.getInstance().getInstanceServicePBM()!=null
					&& ControllerDataPBM.getInstance().getInstanceServicePBM().isBlockAddNewItemsViaUser()){
				json_ret.add("result", "-");
				json_ret.add("msg", "Essa venda pertence a um PBM/Benefício, a qual deve ser finalizada do mesmo modo que foi carregada. Impossível adicionar um produto de forma manual");
				this.beginNewItem();
				return json_ret.build();
			}
			
			//enviar a mensagem para adicionar o item na venda
			JsonObjectBuilder json_ret_message = Json.createObjectBuilder();
			Message msg = new Message();
			json_ret_message.add("qtde", textQtde.getAmount());
			if( controllerData.getBeanProductSelected().getPercentDiscountUser() > 0){
				json_ret_message.add("discount_user", Double.toString(controllerData.getBeanProductSelected().getPercentDiscountUser()) );
			}
			msg.setJsonValues( json_ret_message.build() );
			msg.setMessageType(MessageType.ADD_ITEM_TO_SALE);
			ControllerTasks.getInstance().addTask(msg);
			json_ret.add("result", "+");
		
		}catch(Exception erro){
			erro.printStackTrace();
			json_ret.add("result", "-");
			json_ret.add("msg", "Falha em executeFindProductById" + erro.getMessage());
		}
		return json_ret.build();
	}
	private boolean canEditQtdeByProductConfigs(BeanProduct p){
		if(p==null) return true;
		if(p.isControlar_Lotes() || p.isControlar_SNGPC() ){
			return false;
		}else{
			return true;
		}
	}
	private void blockEditingQtde(BeanProduct product){
		if( canEditQtdeByProductConfigs(product) == false ){
			textQtde.setEditable(false);
			return;
		}else{
			textQtde.setEditable( ConfigurationApp.getInstance().getJsonCompany().getInt("cfg_qtde_item") ==1);
		}
	}
	private void diplayProductScreen(BeanProduct product){
		//mostrar as informações do produto mais simples possíveis
		BeanUtilPDV util = new BeanUtilPDV();
		
		blockEditingQtde(product);
		textQtde 				.setText 	( Integer.toString( product.getQtdeSale() ) );
		
		textSearchBox 			.setText 	(product.getDescription()+" "+ product.getApresentation());
		textUnitValue			.setText	(util.formatDoubleToString2Decimal(product.getValueForSaleUnit()) );
		double desconto = product.getPercentDiscountApp();
		if(product.getPercentDiscountUser()>0){
			desconto = product.getPercentDiscountUser();
		}
		textPercDescto			.setAmount	(  desconto );
		double vlrTotal = util.caluleLiquidValueFromPercentual( desconto, ((product.getValueForSaleUnit()) *product.getQtdeSale()));
		textTotalItemValue		.setAmount	( vlrTotal	);	
	}
	
	public void setStageScreen(Stage stageScreen){
		this.myWindowStage = stageScreen; 
	}

	public Scene createComponents(final MainApp myWindow) throws Exception{
		controllerData = ControllerDataPDV.getInstance();
		ConfigurationApp cfg = ConfigurationApp.getInstance();
		try{
			root_Main_Screen = new BorderPane();
			root_Main_Screen.setId("root_Main_Screen");
			
			
			Rectangle2D screen = Screen.getPrimary().getBounds(); 
			scene_Main = new Scene( root_Main_Screen,screen.getWidth() - 10, screen.getHeight() -70, false);
			scene_Main.setFill(null);
			scene_Main.getStylesheets().add("file:///" + cfg.getCSSFile().getAbsolutePath().replace("\\", "/"));
			root_Panel_Top=get_Panel_Top(cfg);
			root_Panel_Left=get_Panel_Left(cfg);
			root_Panel_Right=get_Panel_Right(cfg);
			root_Panel_Botton=get_Panel_Botton();
			root_Main_Screen.setTop(root_Panel_Top);
			root_Main_Screen.setLeft(root_Panel_Left);
			root_Main_Screen.setRight(root_Panel_Right);
			root_Main_Screen.setBottom(root_Panel_Botton);
			
			//teclas de atalho da tela principal
			scene_Main.addEventFilter(KeyEvent.KEY_RELEASED, event -> _lambda$createComponents$0(event));
			return scene_Main;
			
		}catch(Exception erro){
			System.out.println(erro.getMessage());
			erro.printStackTrace();
			cfg.addMsgToLog("createComponents", erro.getMessage());
			cfg.showMsg("Falha sem tratamento", erro.getMessage(), Alert.AlertType.ERROR);
			return null;
		}
	}	
}
