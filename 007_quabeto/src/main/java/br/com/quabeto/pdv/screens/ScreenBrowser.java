/*
 * Opens a fixed-size, application-modal window whose WebView loads a given URL, and logs page
 * errors, JavaScript alerts and location changes to standard output.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.engines.ConfigurationApp;


import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Screen exibindo conteúdo [HTML]
 */
public class ScreenBrowser {
	
	
	private WebView webView;
	private TextField textProtocol;
	private Stage aOwnStage = null;
	
	public ScreenBrowser() {
		
	}
	
	public void setMyWindow(Stage aStageScreen) {
		this.aOwnStage = aStageScreen;
	}

	public void showPageFromURL(String aURL, String title, double width, double height) {
		
		ConfigurationApp config = ConfigurationApp.getInstance();
		
		try {
			
			Stage stageWindowBrowser = new Stage();
			stageWindowBrowser.setTitle(title);
			stageWindowBrowser.setResizable(false);
			
			// Each call builds its own Stage and WebView, so repeated calls open independent
			// windows.
			WebView webView = new WebView();
			webView.setContextMenuEnabled(false);
			webView.setFontSmoothingType(FontSmoothingType.GRAY);
			// The engine sends this string as the User-Agent of its requests.
			webView.getEngine().setUserAgent("QuabeTo Web Browser 1.0 - JavaFX");
			webView.setContextMenuEnabled(false);
			
			webView.getEngine().setOnError(event -> { 
				System.out.println("Error HTML " + event.getMessage());
			});
			
			// Fires when page script calls alert; the event data is the alert text.
			webView.getEngine().setOnAlert(event -> {
				System.out.println("Alert HTML " + (String)event.getData()); 
			});
			
			// Queues the load on the JavaFX application thread. If this method itself runs on that
			// thread, the load starts only after the method returns, by which time the location
			// listener below is attached and the window is shown.
			Platform.runLater(new Runnable() {
		        @Override
		        public void run() {
		        	webView.getEngine().load(aURL);
		        }
			});
	
			webView.getEngine().locationProperty().addListener((ObservableValue<? extends String> o, String oldLocation, String newLocation) -> {
				System.out.println(newLocation);
			});
			
			VBox vbox_Browser = new VBox();
			vbox_Browser.getChildren().add(webView);
			vbox_Browser.setStyle("-fx-padding: 5;" + 
				      		"-fx-border-style: solid inside;" + 
				      		"-fx-border-width: 2;" + 
				      		"-fx-border-insets: 5;" + 
				      		"-fx-border-radius: 5;" + 
				      		"-fx-border-color: orange;");
			
			// The scene fixes the window size at width by height, and the stage was made
			// non-resizable above.
			Scene scene = new Scene(vbox_Browser, width, height);
			
			stageWindowBrowser.setScene(scene);
			stageWindowBrowser.getIcons().add(config.getIconImage("","favicon.png"));
			// Modality has to be set before show. APPLICATION_MODAL blocks input to the
			// application's other windows while this one is open.
			stageWindowBrowser.initModality(Modality.APPLICATION_MODAL);
			
			stageWindowBrowser.show();
	
		} catch (Exception e) {
			e.printStackTrace();
			config.showMsg("Falha ao exibir screen showPageFromURL", e.getMessage(), Alert.AlertType.ERROR);
			config.addMsgToLog("showPageFromURL", e.getMessage());
		}
		
		
	}
	
	
}
