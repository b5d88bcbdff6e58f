package br.com.quabeto.pdv.screens;
import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.components.IntegerField_Own;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.File;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV {

	private boolean    bOnCloseShowLogin = false;
	private boolean    bTryingCancelPBM = false;
	
	private RadioButton         radio_Pre_Sale = new RadioButton("Pré-venda"),
			radio_NFC_e = new RadioButton("NFC-e");
	private Button button_AddItem;
	
	// Controllers
	private ControllerDataPDV           controllerData = null;
	
	private Button button_function_f3;
	private Button button_function_f4;
	private Button button_function_f5;
	private Button button_function_f6;
	private Button button_function_f7;
	private Button button_function_f8;
	private Button button_function_f9;
	private Button button_function_f10;
	private Button button_function_f11;
	private Button button_function_f12;
	
	private TextField           textSearchBox;
	private IntegerField_Own    textQtde;
	private CurrencyField_Own   textPercDescto;
	private CurrencyField_Own   textTotalItemValue;
	
	private Stage              myWindowStage;

	private boolean setSeqNFC_e_Server(Stage popup_window, int nSeqNFe, boolean bResetVendas)
	{
		String                    strResultServer;
		String                    cmd;

		ConfigurationApp instance = ConfigurationApp.getInstance();
		
		try
		{
			if( instance.isContingenciaQuabeTo() )
				return true;
			
			CommServerApplication instanceServer = CommServerApplication.getInstance();
			
			cmd = "cmd=CFG_015_SET_SEQ_NFCE";
			strResultServer = instanceServer.sendDataToServer(instance.getConfigFile().getProperty("url_app"),
						"/001_Session/MainEntranceWithTransaction", 
						cmd, 
						instanceServer.formatParametersSetSeqNFC_e(instance, nSeqNFe, bResetVendas));

			if (strResultServer == null)
			{
				instance.showMsg("A requisição para salvar sequenciamento NFC-e no servidor",
						"Ao salvar o sequenciamento da NFC-e no servidor " + instance.getConfigFile().getProperty("url_app"),
						Alert.AlertType.ERROR);

				return false;
			}
			else
			{
				if( instanceServer.parserResultServerToJson(strResultServer) != null )
					return true;
				else
					return false;
			}
		}
		catch (Exception e)
		{
			instance.showMsg("A requisição para alterar o sequenciamento da NFC-e no servidor de aplicação falhou",
					e.getMessage() + " > URL: " + instance.getConfigFile().getProperty("url_app"),
					Alert.AlertType.ERROR);
			instance.addMsgToLog("setSeqNFC_e_Server", e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	public int initPDV()
	{
		String                    strResultServer;
		ConfigurationApp instance = ConfigurationApp.getInstance();
		
		instance.addMsgToLog("initPDV", "Iniciando PDV");
		
		JsonObject jsonFIN_134 =null;
		BeanUtilPDV utilPDV = new BeanUtilPDV();
		
		try
		{
			bOnCloseShowLogin = false;
			
			CommServerApplication instanceServer = CommServerApplication.getInstance();
			String strCMD;

			if(!instance.isContingenciaQuabeTo())
			{
				strCMD = "cmd=CFG_028_BASIC_DATA";
				strResultServer = instanceServer.sendDataToServer(instance.getConfigFile().getProperty("url_app"), 
						"/001_Session/MainEntranceNoTransaction", 
						strCMD,
						instanceServer.formatParametersLoadDadosBasicos(instance));
				
				if( strResultServer == null )
				{
					instance.showMsg("A requisição para solicitar os grupos falhou",
							"Ao solicitar dados dos grupos de produto " + instance.getConfigFile().getProperty("url_app"),
							Alert.AlertType.ERROR);
					
					return -1;
				}
				else
					jsonFIN_134 = instanceServer.parserResultServerToJson(strResultServer);
			}
			else
			{
				jsonFIN_134 = CommLocalDB.getInstance().executeLoadPayments();
				
				if(jsonFIN_134.containsKey("result") &&
						!jsonFIN_134.getString("result").equalsIgnoreCase("+"))
				{
					instance.showMsg("Resultado solicitação LOCAL de produtos", jsonFIN_134.getString("msg"), Alert.AlertType.ERROR);
					return -1;
				}
			}

			int nCont = 0;

			JsonObjectBuilder jsonResult = Json.createObjectBuilder();
			
			while(true)
			{
				nCont++;
				
				JsonObject jsonResult_DB = jsonFIN_134.getJsonObject("fin134_" + String.valueOf(nCont));

				if (jsonResult_DB == null)
					break;

				// Em contingência, o grupo de forma 5 não é carregado
				if (instance.isContingenciaQuabeTo() &&
					jsonResult_DB.getInt("grp_forma") == 5)
					continue;				
				
				jsonResult.add("fin134_" + String.valueOf(nCont), jsonResult_DB);
				
				BeanPayment beanPay = new BeanPayment();
				
				beanPay.setId_fin134(jsonResult_DB.getInt("id_fin134"));
				beanPay.setFormGroup(jsonResult_DB.getInt("grp_forma"));
				beanPay.setDescription(jsonResult_DB.getString("descr"));
				beanPay.setOrdenacao(jsonResult_DB.getInt("ordenacao"));
				beanPay.setUseDataBase1(jsonResult_DB.getInt("base1") == 1);
				beanPay.setUseDataBase2(jsonResult_DB.getInt("base2") == 1);
				beanPay.setUseDataBase3(jsonResult_DB.getInt("base3") == 1);
				beanPay.setUseDataBase4(jsonResult_DB.getInt("base4") == 1);
				beanPay.setUseDataBase5(jsonResult_DB.getInt("base5") == 1);
				beanPay.setUseDataBase6(jsonResult_DB.getInt("base6") == 1);
				
				controllerData.addPaymentApp(beanPay);
			}
			
			/**
			 * Salva tipos de forma de pagamento no disco
			 */
			utilPDV.saveStrToFile(jsonResult.build().toString(), instance.getFullPath("live_configs") + "payments.json");
			
			if(instance.getSessionLogged().getInt("cargo") == 0)
				radio_Pre_Sale.setSelected(true);
			else
				radio_NFC_e.setSelected(true);				

			if(!instance.isContingenciaQuabeTo())
			{
				switch(instance.getSessionLogged().getInt("modo_exec_pdv"))
				{
					case 0: radio_Pre_Sale.setSelected(true); radio_Pre_Sale.setDisable(true); radio_NFC_e.setDisable(true); break;
					case 1: radio_NFC_e.setSelected(true); radio_NFC_e.setDisable(true); radio_Pre_Sale.setDisable(true); break;
					default: break;
				}
			}
			
			beginNewSale();
			
			myWindowStage.setOnHiding(event -> {
				logoffPDVServerApplication();
			});
			
			/**
			 * Wait until the window is closed
			 */
			myWindowStage.showAndWait();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			instance.addMsgToLog("initPDV", e.getMessage());
			e.printStackTrace();
			instance.showMsg("Falha em initPDV",
					"Mensagem: " + e.getMessage(),
					Alert.AlertType.ERROR);
		}
		
		if (bOnCloseShowLogin)
			return 1;
		else
			return 0;
	}

	private void checkAndCancelPendenciaAllPBM()
	{
		if( bTryingCancelPBM )
			return;
		
		bTryingCancelPBM = true;
		
		ConfigurationApp instance = ConfigurationApp.getInstance();
		
		boolean bServiceActivated = false;
		
		try
		{
			try
			{
				String strRoot = instance.getConfigFile().getProperty("root_path") + File.separator 
						+ "log" + File.separator + "pbm_003" + File.separator;
				
				if(new File(strRoot + "confirmTransaction.info").exists())
				{
					String strClassName = instance.getClassNamePBM(3);
					
					JsonObject jsonResult = ControllerDataPBM.getInstance().createInstanceServicePBM(strClassName);
					
					if(jsonResult.getString("result").equalsIgnoreCase("+")) {
						bServiceActivated = true;
	
						JsonObjectBuilder jsonCancel = Json.createObjectBuilder();
						
						jsonCancel.add("index_pbm", 3);
						
						ControllerDataPBM.getInstance().getInstanceServicePBM()
						.cancelFinishedTransactionPBM(jsonCancel.build(), this);
					} else {
						instance.showMsg("Falha criando serviço PBM", jsonResult.getString("msg"), Alert.AlertType.ERROR);
					}
				}
			}
			finally
			{
				if(!bServiceActivated)
					bTryingCancelPBM = false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			instance.addMsgToLog("cancelarPendenciaPBM", e.getMessage());
			e.printStackTrace();
			instance.showMsg("Falha em cancelarPendenciaPBM",
					"Mensagem: " + e.getMessage(),
					Alert.AlertType.ERROR);
		}
	}

	private void show_Info_PDV_Configs()
	{
		showInfoTerminal();
	}

	private static void handleTopPanelKey(Button userButton, KeyEvent keyEvent)
	{
		if (keyEvent.getCode() == KeyCode.ENTER)
			userButton.fire();
		
		keyEvent.consume();
	}
	
	private void handleTotalItemValueKey(KeyEvent keyEvent)
	{
		if (keyEvent.getCode() == KeyCode.ESCAPE)
		{
			if(textPercDescto.isEditable())
				textPercDescto.requestFocus();
			else
				textSearchBox.requestFocus();
			keyEvent.consume();
		}
		
		if (keyEvent.getCode() == KeyCode.ENTER)
		{
			if( controllerData.getBeanProductSelected() == null )
			{
				textSearchBox.requestFocus();
				return;
			}
			
			if(textTotalItemValue.getAmount() > 0 && textTotalItemValue.isEditable())
			{
				BeanUtilPDV utilPDV = new BeanUtilPDV();
				
				double vlrDiff = controllerData.getBeanProductSelected().getQtdeSale() *
								 controllerData.getBeanProductSelected().getValueForSaleUnit();
				
				double vlrPercentual = utilPDV.calulePercentualFromTwoValues(vlrDiff,
									   textTotalItemValue.getAmount());
				
				if(textTotalItemValue.getUserData() != null)
				{
					Double vlrDiffControl = (Double) textTotalItemValue.getUserData();
					
					// Valor total inalterado: adiciona o item direto
					if(utilPDV.formatDoubleToString2Decimal(textTotalItemValue.getAmount()).
							equalsIgnoreCase(utilPDV.formatDoubleToString2Decimal(vlrDiffControl)))
						button_AddItem.fire();
					else
					{
						textPercDescto.setAmount(vlrPercentual);
						textPercDescto.requestFocus();	
					}
				}
				else
				{
					textPercDescto.setAmount(vlrPercentual);
					textPercDescto.requestFocus();
				}
			}
			
			keyEvent.consume();
			return;
		}
	}
	
	private void handleDiscountLimit(KeyEvent keyEvent)
	{
		if(textPercDescto.getAmount() > 99)
		{
			textPercDescto.setAmount(0.0);
			textPercDescto.positionCaret(textPercDescto.getText().length());
		}
	}
	
	private void handleDiscountKey(ConfigurationApp instance, KeyEvent keyEvent)
	{
		if (keyEvent.getCode() == KeyCode.ESCAPE)
		{
			if(textQtde.isEditable())
				textQtde.requestFocus();
			else
				textSearchBox.requestFocus();
			
			keyEvent.consume();
		}
		
		if (keyEvent.getCode() == KeyCode.ENTER)
		{
			if( controllerData.getBeanProductSelected() == null ) {
				textSearchBox.requestFocus();
				return;
			}
			
			if( instance.getJsonCompany().getInt("cfg_alterar_tot_item") == 1 )
				textTotalItemValue.requestFocus();
			else
				button_AddItem.fire();
			
			keyEvent.consume();
			return;
		}
	}
	
	private void handleQuantityKey(ConfigurationApp instance, KeyEvent keyEvent)
	{
		if (keyEvent.getCode() == KeyCode.ESCAPE)
		{
			textSearchBox.requestFocus();
			keyEvent.consume();
			return;
		}
		
		if (keyEvent.getCode() == KeyCode.ENTER)
		{
			if( controllerData.getBeanProductSelected() == null )
			{
				textSearchBox.requestFocus();
				return;
			}
			
			if( textQtde.getAmount().intValue() > 0 )
				controllerData.getBeanProductSelected().setQtdeSale(textQtde.getAmount());
			
			if( instance.getJsonCompany().getInt("cfg_descto_item") == 1 )
				textPercDescto.requestFocus();
			else
				button_AddItem.fire();
			
			keyEvent.consume();
			return;
		}
	}
	
	private void handleFunctionKey(KeyEvent keyEvent)
	{
		if (keyEvent.getCode() == KeyCode.F2)
		{
			show_Info_PDV_Configs();
			keyEvent.consume();
			return;
		}

		if (keyEvent.getCode() == KeyCode.F3)
		{
			button_function_f3.fire();
			keyEvent.consume();
			return;
		}

		if (keyEvent.getCode() == KeyCode.F4)
		{
			button_function_f4.fire();
			keyEvent.consume();
			return;
		}

		if (keyEvent.getCode() == KeyCode.F5)
		{
			button_function_f5.fire();
			keyEvent.consume();
			return;
		}
		
		if (keyEvent.getCode() == KeyCode.F6)
		{
			button_function_f6.fire();
			keyEvent.consume();
			return;
		}
		
		if (keyEvent.getCode() == KeyCode.F7)
		{
			button_function_f7.fire();
			keyEvent.consume();
			return;
		}

		if (keyEvent.getCode() == KeyCode.F8)
		{
			button_function_f8.fire();
			keyEvent.consume();
			return;
		}
		
		if (keyEvent.getCode() == KeyCode.F9)
		{
			button_function_f9.fire();
			keyEvent.consume();
			return;
		}
		
		if (keyEvent.getCode() == KeyCode.F10)
		{
			button_function_f10.fire();
			keyEvent.consume();
			return;
		}
		
		if (keyEvent.getCode() == KeyCode.F11)
		{
			button_function_f11.fire();
			keyEvent.consume();
			return;
		}
		
		if (keyEvent.getCode() == KeyCode.F12)
		{
			button_function_f12.fire();
			keyEvent.consume();
			return;
		}
	}
	
	public enum ENUM_EVENT_PROCESS_PDV
	{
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
	}
}
