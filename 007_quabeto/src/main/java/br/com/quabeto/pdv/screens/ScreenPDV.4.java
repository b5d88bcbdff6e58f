package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javax.json.JsonObject;

public class ScreenPDV {

	private ControllerDataPDV controllerData = null;
	private Stage myWindowStage;

	private ScreenPDV_Payments screen_Payments            = new ScreenPDV_Payments();
	private ScreenPDV_ItemSelect screen_ItemSelect        = new ScreenPDV_ItemSelect();
	private ScreenPDV_CrossSelling screen_Cross_Selling   = new ScreenPDV_CrossSelling();
	private ScreenPDV_Customer screen_Customer            = new ScreenPDV_Customer();
	private ScreenPDV_DeliveryRecipient screen_DeliveryRecipient    = new ScreenPDV_DeliveryRecipient();
	private ScreenPDV_GeneralOptions screen_GeneralOptions          = new ScreenPDV_GeneralOptions();
	private ScreenPDV_TablePreSale   screen_TablePreSale            = new ScreenPDV_TablePreSale();
	private ScreenPDV_ItemExtraDiscount   screen_ExtraDiscount      = new ScreenPDV_ItemExtraDiscount();
	private ScreenPDV_RemovePreSale   screen_RemovePreSale          = new ScreenPDV_RemovePreSale();
	private ScreenPDV_LinkPrescription screen_LinkProtocol          = new ScreenPDV_LinkPrescription();



	private void showScreenLinkProtocolPrescription(JsonObject JsonEnvironment)
	
	{
		
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		
		try {
			
			// se estiver em contingência, então informar ao usuário que é possível ocorrer alguma instabilidade
			
			if ( ConfigApp.isContingenciaQuabeTo())
			{

				ConfigApp.showMsg("Em contingência", 
						"O aplicativo está em modo contingência QUABETO. Nesse caso, pode ser que ocorra alguma instabilidade no aplicativo, tais como acesso a Internet, etc. Tentarei continuar normalmente", Alert.AlertType.INFORMATION);
				
			}
			Scene  MyScene = screen_LinkProtocol.createComponentsLinkPrescription(this, JsonEnvironment);
			
			if ( MyScene == null )
			{
				// sem tela montada, não há o que exibir
				return;
			}
				
			Stage ScreenLinkPrescription = new Stage();
			ScreenLinkPrescription.getIcons().add(   ConfigApp.getIconImage("",  "favicon.png"    ) );
			ScreenLinkPrescription.setWidth( ScreenPDV_LinkPrescription.WINDOW_WIDTH ); 
			ScreenLinkPrescription.setHeight( ScreenPDV_LinkPrescription.WINDOW_HEIGHT  );
			ScreenLinkPrescription.setTitle("Informe o protocolo da imagem a vincular");
			ScreenLinkPrescription.initModality(Modality.APPLICATION_MODAL);
			ScreenLinkPrescription.setScene(MyScene);
			ScreenLinkPrescription.setResizable(false);
			ScreenLinkPrescription.centerOnScreen();
			ScreenLinkPrescription.setMaximized(false);
			ScreenLinkPrescription.initOwner(myWindowStage);
			screen_LinkProtocol.setStageScreen(ScreenLinkPrescription);
			
			Platform.runLater( 
					new Runnable()
					{
						public void run() 
						{
								ScreenLinkPrescription.show();
						}
				  });									

		}
		catch ( Exception E ) 
		{
			E.printStackTrace();
			ConfigApp.showMsg("Falha em showScreenLinkProtocolPrescription", E.getMessage(), Alert.AlertType.ERROR);
			ConfigApp.addMsgToLog("showScreenLinkProtocolPrescription", E.getMessage());
		}
	}


	private void showScreenIndexItem(JsonObject JsonParameters)
	
	{
		
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		
		try {
			
			Scene  MyScene = this.screen_ItemSelect.createComponents(this, JsonParameters);
			if ( MyScene == null )
			{
				// sem tela montada, não há o que exibir
				return;
			}
			
			Stage ScreenMenuAddon = new Stage();
			ScreenMenuAddon.getIcons().add(   ConfigApp.getIconImage("",  "favicon.png"    ) );
			ScreenMenuAddon.setWidth( ScreenPDV_ItemSelect.WINDOW_WIDTH); 
			ScreenMenuAddon.setHeight( ScreenPDV_ItemSelect.WINDOW_HEIGHT );
			Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
			double x = (bounds.getWidth() - ScreenMenuAddon.getWidth()) / 2;  // center on x
			double y = (bounds.getHeight() - ScreenMenuAddon.getHeight()) * 0.7;  // percent on y

			ScreenMenuAddon.setX(x);
			ScreenMenuAddon.setY(y);
			ScreenMenuAddon.setScene(MyScene);
			ScreenMenuAddon.setTitle("Informe a sequência do item");
			ScreenMenuAddon.initModality(Modality.APPLICATION_MODAL);
			ScreenMenuAddon.setResizable(false);
			ScreenMenuAddon.setMaximized(false);
			ScreenMenuAddon.initOwner(myWindowStage);
			
			this.screen_ItemSelect.setStageScreen(ScreenMenuAddon);
			
			Platform.runLater( 
					new Runnable()
					{
						public void run() 
						{
							ScreenMenuAddon.show();
						}
				  });									

		}
		catch ( Exception E ) 
		{
			E.printStackTrace();
			ConfigApp.showMsg("Falha em showScreenIndexItem", E.getMessage(), Alert.AlertType.ERROR);
			ConfigApp.addMsgToLog("showScreenIndexItem", E.getMessage());
		}
	}

	private void showScreenSearchPreSale(JsonObject JsonParameters)
	{
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		
		try {
			
			Scene  MyScene = this.screen_TablePreSale.createComponentsTablePreSale(this, JsonParameters);
			
			Stage ScreenPreSale = new Stage();
			ScreenPreSale.getIcons().add(   ConfigApp.getIconImage("",  "favicon.png"    ) );
			ScreenPreSale.setScene(MyScene);
			ScreenPreSale.setTitle("Localizar uma pré-venda");
			ScreenPreSale.initModality(Modality.APPLICATION_MODAL);
			ScreenPreSale.setResizable(false);
			ScreenPreSale.setMaximized(false);
			ScreenPreSale.setWidth( MyScene.getWidth() + 20); 
			ScreenPreSale.setHeight( MyScene.getHeight() );
			ScreenPreSale.centerOnScreen();
			ScreenPreSale.initOwner(myWindowStage);
			screen_TablePreSale.setStageScreen(ScreenPreSale);
			
			Platform.runLater( 
					new Runnable()
					{
						public void run() 
						{
								ScreenPreSale.show();
						}
				  });										

		}
		catch ( Exception E ) 
		{
			E.printStackTrace();
			ConfigApp.showMsg("Falha em showScreenSearchPreSale", E.getMessage(), Alert.AlertType.ERROR);
			ConfigApp.addMsgToLog("showScreenSearchPreSale", E.getMessage());
		}
	}


	private void showScreenOptions(JsonObject JsonParameters)
	
	{
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		
		try {
			
			Scene  MyScene = this.screen_GeneralOptions.createComponentsGeneralOptions(this.myWindowStage, this, JsonParameters);
			
			Stage ScreenOptions = new Stage();
			
			ScreenOptions.getIcons().add(   ConfigApp.getIconImage("",  "favicon.png"    ) );
			ScreenOptions.setScene(MyScene);
			ScreenOptions.setTitle("Opções gerais do PDV");
			ScreenOptions.initModality(Modality.APPLICATION_MODAL);
			ScreenOptions.setResizable(false);
			ScreenOptions.setMaximized(false);
			ScreenOptions.setWidth( MyScene.getWidth() + 20); 
			ScreenOptions.setHeight( MyScene.getHeight() );
			ScreenOptions.centerOnScreen();
			ScreenOptions.initOwner(myWindowStage);
			screen_GeneralOptions.setStageScreen(ScreenOptions);
			
			Platform.runLater( 
					new Runnable()
					{
						public void run() 
						{
								ScreenOptions.show();
						}
				  });										

		}
		catch ( Exception E ) 
		{
			E.printStackTrace();
			ConfigApp.showMsg("Falha em showScreenOptions", E.getMessage(), Alert.AlertType.ERROR);
			ConfigApp.addMsgToLog("showScreenOptions", E.getMessage());
		}
		
	}


	private void showScreenPayments(JsonObject JsonParameters)
	{
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		BigDecimal        myMaxPayment = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);
		
		try {
			
			if ( controllerData.getLiquidSumSale().doubleValue() <= 0 )
			{
		           ConfigApp.showMsg("Falta itens para fechar a venda",
		            		"Informe pelo menos um item para fechar a venda", Alert.AlertType.WARNING);
		           return;
			}
			
			Scene  MyScene = screen_Payments.createComponentesPayment(myWindowStage, this);
			
			Stage ScreenPayments = new Stage();
			ScreenPayments.getIcons().add(   ConfigApp.getIconImage("",  "favicon.png"    ) );
			ScreenPayments.setScene(MyScene);
			ScreenPayments.setTitle("Formas de pagamento");
			ScreenPayments.initModality(Modality.APPLICATION_MODAL);
			ScreenPayments.setResizable(false);
			ScreenPayments.setMaximized(false);
			ScreenPayments.setWidth( MyScene.getWidth() + 20); 
			ScreenPayments.setHeight( MyScene.getHeight() );
			ScreenPayments.centerOnScreen();
			ScreenPayments.initOwner(myWindowStage);
			screen_Payments.setStageScreen(ScreenPayments);
			
			Platform.runLater( 
					new Runnable()
					{
						public void run() 
						{
								ScreenPayments.show();
						}
				  });										

		}
		catch ( Exception E ) 
		{
			E.printStackTrace();
			ConfigApp.showMsg("Falha em showScreenPayments", E.getMessage(), Alert.AlertType.ERROR);
			ConfigApp.addMsgToLog("showScreenPayments", E.getMessage());
		}
	
	}




	private void showScreenCustomer(JsonObject JsonParameters)
	{
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		
		try {
			
			Scene  MyScene = screen_Customer.createComponentsCustomer(this.myWindowStage, this, JsonParameters);
			
			if ( MyScene == null )
			{
				// sem tela montada, não há o que exibir
				return;
			}

			Stage ScreenCustomer = new Stage();
			ScreenCustomer.getIcons().add(   ConfigApp.getIconImage("",  "favicon.png"    ) );
			ScreenCustomer.setScene(MyScene);
			ScreenCustomer.setTitle("Informar o cliente e as formas de pagamento pretendidas");
			ScreenCustomer.initModality(Modality.APPLICATION_MODAL);

			ScreenCustomer.setResizable(false);
			ScreenCustomer.setMaximized(false);
			ScreenCustomer.setWidth( MyScene.getWidth() + 30); 	
			ScreenCustomer.setHeight( MyScene.getHeight() );
			ScreenCustomer.centerOnScreen();		
			
			ScreenCustomer.initOwner(myWindowStage);
			screen_Customer.setStageScreen(ScreenCustomer);
			
			Platform.runLater( 
					new Runnable()
					{
						public void run() 
						{
								ScreenCustomer.show();
						}
				  });										

		}
		catch ( Exception E ) 
		{
			E.printStackTrace();
			ConfigApp.showMsg("Falha em showScreenCustomer", E.getMessage(), Alert.AlertType.ERROR);
			ConfigApp.addMsgToLog("showScreenCustomer", E.getMessage());
		}
	}


	private void showScreenDeliveryRecipient(JsonObject JsonParameters)
	{
		
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		
		// verificar se está sendo exigido a informação prévia do cliente antes de informar os dados do DELIVERY
		try {

			if ( ConfigApp.getJsonCompany().getInt("cfg_dlry_exigir_cliente") == 1 )
			{ 
				if ( controllerData.getCustomerSelected() == null )
				{
			           ConfigApp.showMsg("Exigência de informar um cliente cadastrado",
			            		"Seu aplicativo está configurado para exigir um cliente cadastrado antes de informar os dados do DELIVERY. Selecione um cliente antes via F5 ou reconfigure seu aplicativo", Alert.AlertType.ERROR);
			           return;
				}
			}
			
			Scene  MyScene = screen_DeliveryRecipient.createComponentsDeliveryRecipient(this.myWindowStage, this, JsonParameters);
			
			if ( MyScene == null )
			{
				// sem tela montada, não há o que exibir
				return;
			}
			
			Stage ScreenRecipient = new Stage();
			ScreenRecipient.getIcons().add(   ConfigApp.getIconImage("",  "favicon.png"    ) );
			ScreenRecipient.setScene(MyScene);
			ScreenRecipient.setTitle("Informações do DELIVERY");
			ScreenRecipient.initModality(Modality.APPLICATION_MODAL);

			ScreenRecipient.setResizable(false);
			ScreenRecipient.setMaximized(false);
			ScreenRecipient.setWidth( MyScene.getWidth() + 30); 	
			ScreenRecipient.setHeight( MyScene.getHeight() );
			ScreenRecipient.centerOnScreen();		
			
			ScreenRecipient.initOwner(this.myWindowStage);
			screen_DeliveryRecipient.setStageScreen(ScreenRecipient);
			
			Platform.runLater( 
					new Runnable()
					{
						public void run() 
						{
								ScreenRecipient.show();
						}
				  });										

		}
		catch ( Exception E ) 
		{
			E.printStackTrace();
			ConfigApp.showMsg("Falha em showScreenDeliveryRecipient", E.getMessage(), Alert.AlertType.ERROR);
			ConfigApp.addMsgToLog("showScreenDeliveryRecipient", E.getMessage());
		}
	}


	private void showScreenCrossSelling(JsonObject jsonItem, String JsonCrossSelling)
	{
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		
		try {
			
			Scene  MyScene = screen_Cross_Selling.createComponents(this, jsonItem, JsonCrossSelling);
			
			Stage ScreenCrossSelling = new Stage();
			ScreenCrossSelling.getIcons().add(   ConfigApp.getIconImage("",  "favicon.png"    ) );
			ScreenCrossSelling.setScene(MyScene);
			ScreenCrossSelling.setTitle("Cross-Selling - Itens que os clientes normalmente compram junto");
			ScreenCrossSelling.initModality(Modality.APPLICATION_MODAL);
			ScreenCrossSelling.setResizable(false);
			ScreenCrossSelling.setMaximized(false);
			ScreenCrossSelling.setWidth( MyScene.getWidth() + 20); 
			ScreenCrossSelling.setHeight( MyScene.getHeight() );
			ScreenCrossSelling.centerOnScreen();
			
			screen_Cross_Selling.setStageScreen(ScreenCrossSelling);
			
			ScreenCrossSelling.initOwner(myWindowStage);
			
			Platform.runLater( 
					new Runnable()
					{
						public void run() 
						{
							ScreenCrossSelling.show();
						}
				  });					
			
		}
		catch ( Exception E ) 
		{
			E.printStackTrace();
			ConfigApp.showMsg("Falha em showScreenCrossSelling", E.getMessage(), Alert.AlertType.ERROR);
			ConfigApp.addMsgToLog("showScreenCrossSelling", E.getMessage());
		}
	}


	private void showScreenExtraDiscount(JsonObject JsonParameters)
	{
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		try {

			// dados dos colaboradores
			JsonObject msgJsonObject = null, collaboratorsJsonObject;

			try
			{
				// pegar a lista de colaboradores capazes de autorizar
				this.updateMessageBotton("Solicitando ao servidor quais colaboradores tem acesso para liberações");
				CommServerApplication CommServer = CommServerApplication.getInstance();
				String MyResultServer = CommServer.sendDataToServer(ConfigApp.getConfigFile().getProperty("url_app"), "/001_Session/MainEntranceNoTransaction",
							"cmd=CFG_017_PROCESS_COLLABORATOR", CommServer.formatParametersCollaboratorAccess( ConfigApp, 2 ));			
				
				if ( MyResultServer == null ) 
				{
					ConfigApp.showMsg("Falha requisição SERVER para obter os colaboradores que possuem acesso a liberações", "Ao solicitar a listagem dos colaboradores que possuem permissão " + 
							ConfigApp.getConfigFile().getProperty("url_app") + " Resposta: " + MyResultServer  , Alert.AlertType.ERROR);
					return;
				}
				collaboratorsJsonObject = CommServer.parserResultServerToJson(MyResultServer);
			}
			finally
			{
				// limpar a mensagem de status
				this.updateMessageBotton("");
			}		
			if ( collaboratorsJsonObject == null ) return;
			
			ConfigApp.addMsgToLog("showScreenExtraDiscount", "Colaboradores: " + collaboratorsJsonObject.toString());

			// selecionar o produto baseado no sequency
			BeanProduct BProduct = controllerData.getProductBySequency( JsonParameters.getInt("sequency") );
			if (BProduct == null)
			{
		           ConfigApp.showMsg("Item inexistente",
		            		"Por algum motivo, a indexação do produto consta inexistente", Alert.AlertType.ERROR);
		           return;
			}
			
			Scene  MyScene = screen_ExtraDiscount.createComponentsExtraDiscount(myWindowStage, this, BProduct, collaboratorsJsonObject );
			if ( MyScene == null )
			{
				// sem tela montada, não há o que exibir
				return;
			}
			
			Stage ScreenExtraDiscount = new Stage();
			ScreenExtraDiscount.getIcons().add(   ConfigApp.getIconImage("",  "favicon.png"    ) );
			ScreenExtraDiscount.setScene(MyScene);
			ScreenExtraDiscount.setTitle("Desconto extra/arredondamentos");
			ScreenExtraDiscount.initModality(Modality.APPLICATION_MODAL);
			ScreenExtraDiscount.setResizable(false);
			ScreenExtraDiscount.setMaximized(false);
			ScreenExtraDiscount.setWidth( ScreenPDV_ItemExtraDiscount.WINDOW_WIDTH + 20 ); 
			ScreenExtraDiscount.setHeight( ScreenPDV_ItemExtraDiscount.WINDOW_HEIGHT  );
			Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
			double x = (bounds.getWidth() - ScreenExtraDiscount.getWidth()) / 2;  // center on x
			double y = (bounds.getHeight() - ScreenExtraDiscount.getHeight()) * 0.7;  // percent on y
			ScreenExtraDiscount.setX(x);
			ScreenExtraDiscount.setY(y);
			this.screen_ExtraDiscount.setStageScreen(ScreenExtraDiscount);
			ScreenExtraDiscount.initOwner(myWindowStage);
			
			Platform.runLater( 
					new Runnable()
					{
						public void run() 
						{
								ScreenExtraDiscount.show();
						}
				  });										

		}
		catch ( Exception E ) 
		{
			E.printStackTrace();
			ConfigApp.showMsg("Falha em showScreenExtraDiscount", E.getMessage(), Alert.AlertType.ERROR);
			ConfigApp.addMsgToLog("showScreenExtraDiscount", E.getMessage());
		}
	}

	/* 
	 * showScreenRemovePreSale - remover uma pré-venda
	 */
	private void showScreenRemovePreSale(JsonObject JsonParameters)
	{
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		
		try {
			
			Scene  MyScene;
			JsonObject msgJsonObject = null, collaboratorsJsonObject =null; 

			try
			{
				// pegar a lista de colaboradores capazes de autorizar
				this.updateMessageBotton("Solicitando ao servidor quais colaboradores tem acesso para remoção");
				CommServerApplication CommServer = CommServerApplication.getInstance();
				String MyResultServer = CommServer.sendDataToServer(ConfigApp.getConfigFile().getProperty("url_app"), "/001_Session/MainEntranceNoTransaction",
							"cmd=CFG_017_PROCESS_COLLABORATOR", CommServer.formatParametersCollaboratorAccess( ConfigApp, 3 ));			
				
				if ( MyResultServer == null ) 
				{
					ConfigApp.showMsg("Falha requisição SERVER para obter os colaboradores que possuem acesso a liberações", "Ao solicitar a listagem dos colaboradores que possuem permissão " + 
							ConfigApp.getConfigFile().getProperty("url_app") + " Resposta: " + MyResultServer  , Alert.AlertType.ERROR);
					return;
				}
				collaboratorsJsonObject = CommServer.parserResultServerToJson(MyResultServer);			
			}
			finally
			{
				// limpar a mensagem de status
				this.updateMessageBotton("");
			}		

			// sem a lista de colaboradores não há como continuar
			if ( collaboratorsJsonObject == null ) return;
			
			MyScene = screen_RemovePreSale.createComponentsRemovePreSale(this.myWindowStage, this, collaboratorsJsonObject);

			// sem tela montada, não há o que exibir
			if ( MyScene == null ) return;
			
			Stage ScreenExtraDiscount = new Stage();
			ScreenExtraDiscount.getIcons().add(   ConfigApp.getIconImage("",  "favicon.png"    ) );
			ScreenExtraDiscount.setScene(MyScene);
			ScreenExtraDiscount.setTitle("Remover uma pré-venda -" + controllerData.getId_pre_sale() );
			ScreenExtraDiscount.initModality(Modality.APPLICATION_MODAL);
			ScreenExtraDiscount.setResizable(false);
			ScreenExtraDiscount.setMaximized(false);
			ScreenExtraDiscount.setWidth( ScreenPDV_RemovePreSale.WINDOW_WIDTH + 20); 	
			ScreenExtraDiscount.setHeight( ScreenPDV_RemovePreSale.WINDOW_HEIGHT );
			screen_RemovePreSale.setStageScreen(ScreenExtraDiscount);
			
			ScreenExtraDiscount.initOwner(myWindowStage);
			
			Platform.runLater( 
					new Runnable()
					{
						public void run() 
						{
								ScreenExtraDiscount.show();
						}
				  });										

		}
		catch ( Exception E ) 
		{
			E.printStackTrace();
			ConfigApp.showMsg("Falha em showScreenRemovePreSale", E.getMessage(), Alert.AlertType.ERROR);
			ConfigApp.addMsgToLog("showScreenRemovePreSale", E.getMessage());
		}
	}
}
