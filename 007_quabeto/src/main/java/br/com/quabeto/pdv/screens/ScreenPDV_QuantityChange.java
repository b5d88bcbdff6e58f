/*
 * Shows a modal window where the cashier types a new whole quantity for a product, and returns
 * that quantity to the caller. createAndShowComponents builds the layout, puts the product's
 * current sale quantity in the field, and blocks in showAndWait. The OK handler checks the text,
 * stores it in iQuantityReturn and closes the stage, which lets createAndShowComponents return.
 * Closing with ESC or the window frame leaves iQuantityReturn at -1, so a caller can tell a cancel
 * from a real quantity.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.text.DecimalFormat;
import java.text.ParsePosition;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.JsonObject;

public class ScreenPDV_QuantityChange {
    public static int 		WINDOW_WIDTH        = 350, WINDOW_HEIGHT       = 250;
    // Commands
    private static int  	BTN_SELECT_ITEM    	= 1;
    private Scene           myScene;
    private Stage			aOwnStage			= null;
    /**
     * Result handed back by createAndShowComponents. It stays -1 unless the OK handler accepts a
     * quantity greater than zero.
     */
    private int             iQuantityReturn  	= -1;
    private JsonObject 		jsonArgs_External;
    
    private TextField       textNewQuantityItem ;

    /**
     * Returns only after the modal stage closes. If building the window throws, the error is shown
     * and logged, and the method returns the current iQuantityReturn, normally -1.
     */
    public int createAndShowComponents(BeanProduct product) {
        ConfigurationApp configurationApp   	 		= ConfigurationApp.getInstance();
        try {
            BorderPane  borderPaneTotal     	= new BorderPane();
            borderPaneTotal.setId("root_Main_Screen");

            GridPane    gridPanePDV         = new GridPane();
            gridPanePDV.setAlignment(Pos.TOP_LEFT);
            gridPanePDV.setHgap(10);
            gridPanePDV.setVgap(10);
            gridPanePDV.setPadding(new Insets(5, 5, 5, 5));
            gridPanePDV.setAlignment(Pos.BASELINE_CENTER);

            // Label at the top
            Label labelInformation  = new Label("Informe a nova quantidade do item");
            labelInformation.setId("Label");
        
            textNewQuantityItem = new TextField();
            textNewQuantityItem.setPromptText("");
            textNewQuantityItem.setId("textField_Number");
            // Starts from the product's current sale quantity, so pressing OK at once returns that
            // quantity unchanged, as long as it is above zero.
            textNewQuantityItem.setText(Integer.toString(product.getQtdeSale()));
            
            // Accept only whole numbers
   		 	DecimalFormat format = new 	DecimalFormat( "0" );
   		 	// The filter sees each proposed edit and returns null to reject it, which leaves the
   		 	// field as it was.
   		 	textNewQuantityItem.setTextFormatter(new TextFormatter<>(c ->
   		 	{
   		 		// An empty field is let through so the user can delete everything and type again.
   		 		// The OK handler deals with the empty case.
   		 		if ( c.getControlNewText().isEmpty() )
   		 		{
   		 			return c;
   		 		}

   		 		ParsePosition parsePosition = new ParsePosition( 0 );
   		 		Object object = format.parse( c.getControlNewText(), parsePosition );

   		 		// An edit is kept only when the whole new text parses. For "12a", parsing stops at
   		 		// index 2, below the length 3, so the edit is dropped. Text that does not start
   		 		// with a number gives null and is dropped too.
   		 		if ( object == null || parsePosition.getIndex() < c.getControlNewText().length() )
   		 		{
   		 			return null;
   		 		}
   		 		else
   		 		{
   		 			return c;
   		 		}
   		 	}));
   		 	 
            
            

            Button  buttonSelectItem            = new Button("OK");
            buttonSelectItem.setMinWidth(WINDOW_WIDTH-30);
            buttonSelectItem.setId("btn_primary");
            buttonSelectItem.setUserData(BTN_SELECT_ITEM);
            buttonSelectItem.setOnAction(eventHandlerClickOptions);

            gridPanePDV.add(labelInformation, 0, 0);
            gridPanePDV.add(textNewQuantityItem, 0,1);
            gridPanePDV.add(buttonSelectItem, 0, 2);

            // Add the Size of the Stage of our window
            myScene = new Scene(borderPaneTotal, WINDOW_WIDTH, WINDOW_HEIGHT + (gridPanePDV.getChildren().size() * 45));
            myScene.getStylesheets().clear();
            // Loads the app stylesheet as a file URL. Backslashes become forward slashes so that a
            // Windows path still forms a valid URL.
            myScene.getStylesheets().add("file:///"+configurationApp.getCSSFile().getAbsolutePath().replace("\\", "/"));

            // The lambda reads aOwnStage when a key is released, not when the handler is added, so
            // the stage created below is already in place.
            textNewQuantityItem.setOnKeyReleased(event -> {
				// ESC closes the window without touching iQuantityReturn, so the caller receives
				// -1.
				if (event.getCode() == KeyCode.ESCAPE) {
					// Close current screen
					aOwnStage.close();
				}
				
				// ENTER runs the same checks as clicking OK.
				if (event.getCode() == KeyCode.ENTER) {
					// Enter press
					buttonSelectItem.fire();
				}
				event.consume();
            });			

            aOwnStage = new Stage();
            aOwnStage.getIcons().add(configurationApp.getIconImage("", "favicon.png"));
            aOwnStage.setScene(myScene);
            aOwnStage.setTitle("Alterar quantidade "+product.getDescription());
            // APPLICATION_MODAL together with showAndWait below blocks input to the other windows
            // until a quantity is chosen or this window is closed.
            aOwnStage.initModality(Modality.APPLICATION_MODAL);
            aOwnStage.setResizable(false);
            aOwnStage.setMaximized(false);
            aOwnStage.setX(100);
            aOwnStage.setY(250);
            aOwnStage.setWidth(WINDOW_WIDTH);
            aOwnStage.setHeight(WINDOW_HEIGHT);
            myScene.setFill(null);

            borderPaneTotal.setTop(gridPanePDV);

            // Show Stage
            aOwnStage.showAndWait();
        } catch (Exception exception) {
            configurationApp.showMsg("Falha em createAndShowComponents", exception.getMessage(), Alert.AlertType.ERROR);
            configurationApp.addMsgToLog("createAndShowComponents", exception.getMessage());
            exception.printStackTrace();
        }
        return iQuantityReturn;
    }


    /**
     * Foi acionado um botão ou label do tipo botão
     */
	EventHandler<ActionEvent> eventHandlerClickOptions 	= new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            ConfigurationApp configurationApp          = ConfigurationApp.getInstance();
            try {
                if (!(event.getSource() instanceof Button)) {
                    // exit from method
                    return;
                }

                Button buttonClick = (Button) event.getSource();
                if (buttonClick.getUserData().equals(BTN_SELECT_ITEM)) {
                	// An empty field shows a notice and keeps the window open, and the return
                	// value is not changed.
                	if (new BeanUtilPDV().isStringNullOrEmpty(textNewQuantityItem.getText())) {
                        configurationApp.showMsg("Faltou informa\u00e7\u00e3o", "Informe a quantidade do item", Alert.AlertType.INFORMATION);
                        textNewQuantityItem.setText("");
                        textNewQuantityItem.requestFocus();
                        return;
               	 	}
                	
                	// Zero or a negative number is refused and the field is cleared, so only
                	// values of 1 or more ever reach iQuantityReturn.
                	if (Integer.parseInt(textNewQuantityItem.getText())>0) {
                		iQuantityReturn = Integer.parseInt(textNewQuantityItem.getText()); 
                	}else {
                        configurationApp.showMsg("Faltou informa\u00e7\u00e3o", "A quantidade informada deve ser maior ou igual a 1", Alert.AlertType.INFORMATION);
                        textNewQuantityItem.setText("");
                        textNewQuantityItem.requestFocus();
                        return;
                	}

                	// Closing the stage ends showAndWait in createAndShowComponents, which then
                	// returns the stored quantity.
                	aOwnStage.close();                		
                }
            } catch (Exception exception) {
            	exception.printStackTrace();
                configurationApp.showMsg("Falha em eventHandlerClickOptions", exception.getMessage(), Alert.AlertType.ERROR);
                configurationApp.addMsgToLog("eventHandlerClickOptions", exception.getMessage());
            }
        }
    };    

}
