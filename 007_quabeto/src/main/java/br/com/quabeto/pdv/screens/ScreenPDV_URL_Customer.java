/*
 * Opens the new-customer web page in a ScreenBrowser window, building its query string from the
 * logged session, the configuration file properties and the login CPF, and reports any failure
 * through a message box, the log and the console.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.engines.ConfigurationApp;

import javafx.scene.control.Alert;

public class ScreenPDV_URL_Customer {

	public void showNewCustomer() {
		
		ConfigurationApp confPDV = ConfigurationApp.getInstance();
		
		try {
			ScreenBrowser screenBrowser = new ScreenBrowser();
		
			// The id_pdv property is sent twice, as id_machine and as idmac, and id_cfg103 is
			// fixed at 2 for this page.
			String URL_Params = "?id_session=" + confPDV.getSessionLogged().getString("id_session") +
                  				"&node=" + confPDV.getConfigFile().getProperty("node_app") +
                  				"&md5node=" + confPDV.getSessionLogged().getString("md5node") +
                  				"&id_machine=" + confPDV.getConfigFile().getProperty("id_pdv") +
                  				"&idmac=" + confPDV.getConfigFile().getProperty("id_pdv") +
                  				"&id_cfg103=" + "2" +
                  				"&id_user=" + confPDV.getLoginCPF() +
                  				"&id_fg=" + confPDV.getConfigFile().getProperty("filial_app");
		             
		   // The page path is appended to url_app and the browser window opens at 1050 by 500.
		   screenBrowser.showPageFromURL( confPDV.getConfigFile().getProperty("url_app") + "/040_CAR/Customer"+ URL_Params, "Novo cliente", 1050, 500);
		   
		} catch (Exception ex) {
			// Any exception from building the URL or opening the page ends here.
			confPDV.showMsg("Falha ao exibir screen do novo cliente", ex.getMessage(), Alert.AlertType.ERROR);
			confPDV.addMsgToLog("showNewCustomer" , ex.getMessage());
			ex.printStackTrace();
		}  
	}	
}
