/*
 * Builds a JavaFX cross-selling window that lists products linked to one sale item and hands the
 * ticked ones back to the main PDV screen. createComponents calls getNodeGroup three times, for
 * origins 1, 2 and then 0. Each call scans the JSON keys est127_1, est127_2 and so on, adds a
 * checkbox per matching entry and bumps a counter that sets the window height. Checkbox and button
 * clicks share one handler that keeps the selected-id list. Finishing, by button or F4, queues a
 * close task, refills the main screen's prospect list with quantity 1 per id and asks it to
 * continue. Escape only closes.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_Screens_PDV;
import br.com.quabeto.pdv.messaging.ControllerTasks;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV_CrossSelling implements I_Screens_PDV {
    /**
     * Base window size; createComponents adds 30 px of height for each checkbox rendered.
     */
    public static int WINDOW_WIDTH = 560;
    public static int WINDOW_HEIGHT = 250;

    /**
     * Tag stored as the finish button's userData and compared with equals in the handler, so other
     * buttons are ignored.
     */
    private static int BTN_FINISH = 1;

    private Scene myScene ;

    private Stage aOwnStage = null;
    /**
     * Reset at the start of createComponents and incremented by getNodeGroup, so it only counts
     * items of the current window.
     */
    private int iCount_CheckBox=0;
    /**
     * Product ids currently ticked; addProductToSale keeps them free of duplicates.
     */
    private List<Integer> listIdsItensSelected = new ArrayList<>();
    private ScreenPDV aScreen_PDV ;
    /**
     * Ids of every link rendered, kept across createComponents calls until
     * clearListAlreadyDisplayed, so isAlreadyDisplayed can answer for the whole sale.
     */
    private List<Integer> listIdCrossSellingThisSale = new ArrayList<>();

    @Override
    public Stage getStageScreen() {
        return this.aOwnStage;
    }
    @Override
    public void setStageScreen(Stage aStageScreen) {
        this.aOwnStage=aStageScreen;
    }

    public Scene createComponents(ScreenPDV refScreen_PDV, JsonObject joPrincipal, String sNome_est011){
        if (this.myScene!=null)      this.myScene = null;
        // Drops ticks from a previous window so they are not added to this sale.
        clearListSelected();
        System.out.println("CROSS-SELLING: "+joPrincipal.toString());
        // Must be zeroed before the getNodeGroup calls below, or the height would include items
        // from the previous window.
        iCount_CheckBox=0;
        ConfigurationApp aConfigurationApp = ConfigurationApp.getInstance();
        this.aScreen_PDV = refScreen_PDV;

        try{
            BorderPane root = new BorderPane();
            root.setId("root_Main_Screen");
            VBox panel_Main = new VBox();

            GridPane gridTop = new GridPane();
            gridTop.setAlignment(Pos.TOP_LEFT);
            gridTop.setAlignment(Pos.BASELINE_CENTER);
            Label txtLinha1= new Label();
            txtLinha1.setText("Clientes que compraram: "+sNome_est011);
            txtLinha1.setId("Label_Bold");
            Label txtLinha2 = new Label();
            txtLinha2.setId("Label_Bold");
            txtLinha2.setText("também compraram...");
            gridTop.add(txtLinha1,0,0); gridTop.add(txtLinha2,0,1);

            // Sections appear in the order partner, intelligence, manual; a null grid means no
            // entries of that origin, so the section is left out.
            GridPane gpPartner = getNodeGroup(1, joPrincipal);
            if (gpPartner!=null){
                TitledPane tpartner = new TitledPane("Vinculados através de parcerias de negócio",gpPartner);
                Accordion ac2 = new Accordion();
                ac2.setId("titled_partner");
                ac2.getPanes().add(tpartner);
                ac2.setExpandedPane(tpartner);
                panel_Main.getChildren().add(ac2);
            }
            GridPane gpIntel = getNodeGroup(2, joPrincipal);
            if (gpIntel!=null){
                TitledPane tpIntel = new TitledPane("Vinculado através de Inteligência/Processamento do aplicativo", gpIntel);
                Accordion ac = new Accordion();
                ac.setId("titled_intelligence");
                ac.getPanes().add(tpIntel);
                ac.setExpandedPane(tpIntel);
                panel_Main.getChildren().add(ac);
            }
            GridPane gpVinc = getNodeGroup(0, joPrincipal);
            if (gpVinc!=null){
                Accordion ac = new Accordion();
                TitledPane tpVinc = new TitledPane("Vinculado manualmente", gpVinc);
                ac.setId("titled_manual");
                ac.getPanes().add(tpVinc);
                ac.setExpandedPane(tpVinc);
                panel_Main.getChildren().add(ac);
            }

            // window grows 30px for each listed item
            int iPlus = iCount_CheckBox * 30;

            // Height uses the count from all three getNodeGroup calls; for example, 3 items give
            // 250 + 3 × 30 = 340 px.
            this.myScene = new Scene(root,WINDOW_WIDTH,(WINDOW_HEIGHT + iPlus));
            myScene.getStylesheets().clear();
            // The CSS path becomes a file URL; backslashes are swapped so a Windows path forms a
            // valid URL.
            myScene.getStylesheets().add("file:///" + aConfigurationApp.getCSSFile().getAbsolutePath().replace("\\", "/"));


            HBox panel_botton = new HBox();
            panel_botton.setPadding(new Insets(10, 10, 10, 10));
            Button btnCartao = new Button("Adicionar SELECIONADOS na venda (F4)");
            btnCartao.setMinSize(120, 40);
            btnCartao.setId("btn_primary");
            btnCartao.setOnAction(eventHandlerClickOptions);
            btnCartao.setUserData(BTN_FINISH);
            Pane frag = new Pane();
            // The growing empty pane pushes the finish button to the right edge.
            HBox.setHgrow(frag, Priority.ALWAYS);
            frag.setMinSize(10, 1);

            panel_botton.getChildren().addAll(frag, btnCartao);
            // An event filter on the scene sees F4 and Escape whichever control has focus;
            // consuming stops further handling.
            this.myScene.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
                if (event.getCode() == KeyCode.F4) {
                    btnCartao.fire();
                    event.consume();
                }
                if (event.getCode() == KeyCode.ESCAPE) {
                    // Escape queues only the close message and runs the main screen's tasks, so
                    // nothing is added to the sale.
                    ControllerTasks.getInstance().addTask(aConfigurationApp.getMessageFormatedToClose(ScreenPDV_CrossSelling.class.getName()));
                    refScreen_PDV.executeTasks("via sngpc");
                    event.consume();
                }
            });
            // A null fill leaves the scene background transparent, so only the styled root shows.
            this.myScene.setFill(null);

            root.setTop(gridTop);
            root.setCenter(panel_Main);
            root.setBottom(panel_botton);

            // These heights are read before any layout pass has sized the nodes.
            System.out.println("gridTop: "+gridTop.heightProperty().get());
            System.out.println("panel_Main: "+panel_Main.heightProperty().get());
            System.out.println("panel_botton: "+panel_botton.heightProperty().get());
            System.out.println("root_Main_Screen: "+root.heightProperty().get());

            return this.myScene;
        }catch (Exception e){
            e.printStackTrace();
            aConfigurationApp.showMsg("Falha em createComponents",e.getMessage(),Alert.AlertType.ERROR);
            aConfigurationApp.addMsgToLog("createComponents",e.getMessage());
            return null;
        }
    }

    private void addProductToSale(int idProduct) {
        // The int is boxed, so indexOf searches by value; a second tick of the same id adds
        // nothing.
        if(listIdsItensSelected.indexOf(idProduct) < 0) {
            listIdsItensSelected.add(idProduct);
        }
    }

    private void removeProductFromSale(int idProduct) {
        if(listIdsItensSelected.indexOf(idProduct) >= 0) {
            // indexOf yields a position, so remove(int) deletes by index; passing the raw id would
            // be taken as an index instead.
            listIdsItensSelected.remove(listIdsItensSelected.indexOf(idProduct));
        }
    }

    // builds the grid for items of the given origin; null when there are none
    private GridPane getNodeGroup(int idOrig, JsonObject joPrincipal){
        GridPane aGridPane = new GridPane();
        aGridPane.setHgap(5);
        aGridPane.setVgap(5);
        aGridPane.setPadding(new Insets(5, 5, 5, 5));
        aGridPane.setBackground(Background.EMPTY);
        ColumnConstraints column1 = new ColumnConstraints();
        column1.setPercentWidth(75);
        ColumnConstraints column2 = new ColumnConstraints();
        column2.setPercentWidth(25);
        aGridPane.getColumnConstraints().addAll(column1, column2);

        int iRegCheckBox=0;
        int i=0;
        // Keys are read in sequence from est127_1, and the first missing key ends the scan, so a
        // gap in numbering hides later entries.
        while(true){
            i++;
            String key="est127_" + i;
            JsonObject joEst127 = joPrincipal.getJsonObject(key);
            if (joEst127==null) break;
            int iOrig = joEst127.getInt("orig");
            // i is already incremented at the top of the loop, so skipping an entry of another
            // origin still advances to the next key.
            if (iOrig != idOrig)  continue;
            listIdCrossSellingThisSale.add(joEst127.getInt("id_est120_vinc"));
            iCount_CheckBox++;
            CheckBox aCheckBox = new CheckBox(joEst127.getString("d_cross"));
            // The linked product id rides on the checkbox and is unboxed back to int in the
            // handler.
            aCheckBox.setUserData(joEst127.getInt("id_est120_vinc"));
            aCheckBox.setOnAction(eventHandlerClickOptions);

            Label lb2 = new Label("R$ "+joEst127.getString("v_vda"));

            // One row per item: description in the 75 % column and price in the 25 % column.
            aGridPane.add(aCheckBox,0,iRegCheckBox);
            aGridPane.add(lb2,1,iRegCheckBox);

            iRegCheckBox ++;
        }

        // An empty grid becomes null so createComponents omits that section.
        if (iRegCheckBox==0)     aGridPane=null;
        return aGridPane;
    }



    /**
     * Shared by every checkbox and the finish button; the source type decides the branch.
     */
    EventHandler eventHandlerClickOptions=new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            ConfigurationApp aConfigurationApp = ConfigurationApp.getInstance();
            try {

                if (event.getSource() instanceof CheckBox) {
                    CheckBox cb = (CheckBox) event.getSource();
                    int idProduct = (int) cb.getUserData();
                    if(cb.isSelected())  addProductToSale(idProduct);
                    else    removeProductFromSale(idProduct);
                }

                if (event.getSource() instanceof Button) {
                    if (!((Button) event.getSource()).getUserData().equals(BTN_FINISH))	return;

                    // With nothing ticked, a warning is shown and the window stays open.
                    if (listIdsItensSelected.size() > 0) {
                        // The close task is queued before the items are passed on.
                        ControllerTasks.getInstance().addTask(aConfigurationApp.getMessageFormatedToClose(ScreenPDV_CrossSelling.class.getName()));
                        // The prospect list is cleared first, so it holds only this window's
                        // selection.
                        aScreen_PDV.clearItemToProspectProductSale();
                        for (int i = 0; i < listIdsItensSelected.size(); i++) {
                            JsonObjectBuilder joBuilderProd = Json.createObjectBuilder();
                            joBuilderProd.add("id_est120", listIdsItensSelected.get(i));
                            // Each item goes with an empty id_est125 and a quantity of 1.
                            joBuilderProd.add("id_est125", "");
                            joBuilderProd.add("qtde", 1);
                            aScreen_PDV.addItemToProspectProductSale(joBuilderProd.build());
                        }
                        aScreen_PDV.executeNextToProspectProductSale();
                    } else{
                        aConfigurationApp.showMsg("Selecione o item para anexar a essa venda",
                                "Faltou selecionar um ou mais produtos para anexar a essa venda", Alert.AlertType.WARNING);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                aConfigurationApp.showMsg("Falha em eventHandlerClickOptions", e.getMessage(), Alert.AlertType.ERROR);
                aConfigurationApp.addMsgToLog("eventHandlerClickOptions", e.getMessage());
            }
        }//Fim 	handle
    };//FIM EVENT


    public void clearListAlreadyDisplayed() {
        this.listIdCrossSellingThisSale.clear();
    }

    public void clearListSelected() {
        this.listIdsItensSelected.clear();
    }

    /**
     * Linear scan; the Integer from the list is unboxed, so values are compared; returns false
     * when not found.
     */
    public boolean isAlreadyDisplayed(int idCrossSelling) {
        boolean isDisplayed = false;
        for (int i = 0; i < listIdCrossSellingThisSale.size(); i++) {
            if (this.listIdCrossSellingThisSale.get(i) == idCrossSelling) {
                return true;
            }
        }
        return isDisplayed;
    }
}
