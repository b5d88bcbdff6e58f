/*
 * Collects the extra data a sale item needs before it is accepted, and writes that data back onto
 * the BeanProduct it was given: lot quantities, prescription, prescriber, buyer, patient and
 * continuous-use details. createAndShowSNGPC_Others builds the form and turns each section on or
 * off from the product's control flags. It pre-fills the form from the product, the selected
 * customer and earlier items, then blocks in a modal window. Every button goes through one shared
 * handler into interpreteButtonClick. The OK path runs validateInfos, which checks the fields in a
 * fixed order and copies them into the product, and only a passing result sets the flag the method
 * returns. A prescriber lookup fills the shared beanPrescritor, which validation requires.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.components.DateField_Own;
import br.com.quabeto.components.IntegerField_Own;
import br.com.quabeto.pdv.beans.BeanPrescritor;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.beans.BeanProductLot;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.utils.BeanUtilPDV;
import br.com.quabeto.pdv.utils.Constants;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Holds the widgets of the window it last built. Most widget fields are only assigned inside
 * createAndShowSNGPC_Others, so the other methods read them only after that call has built the
 * form.
 */
public class ScreenPDV_ItemSNGPCOthers {
    /**
     * The array index is the sex code kept on the product: 0 is the first entry and 1 the second.
     * Loading code indexes this array with the stored code, so any code other than 0 or 1 throws.
     */
    private static final String[] SEXO_PACIENTE = { "Masculino", "Feminino" };
    /**
     * Scene size in pixels. The width also sizes the lot combo (67% of it) and the OK button (10
     * pixels less than it).
     */
    private static int WINDOW_WIDTH = 700;
    private static int WINDOW_HEIGHT = 470;
    /**
     * Stored as each button's user data and matched by eventHandlerClickOptions with equals on the
     * boxed Integer, so every button gets a distinct value.
     */
    private static int BTN_FINISH = 1;
    private static int BTN_APLY_QTDE = 2;
    private static int BTN_FIND_PRESCRITOR = 3;
    private static int BTN_ADD_PRESCRITOR = 4;
    private Scene myScene = null;
    private ScreenPDV screenPDV_owner = null;
    private BeanProduct beanProductSNGPCAndOthers;
    /**
     * Lists the product's lots. Its selected lot is the one the Apply button writes a sale
     * quantity to.
     */
    private ComboBox<BeanProductLot> comboBoxLots = null;
    /**
     * Holds the five prescription types built in createAndShowSNGPC_Others. Each item carries an
     * index from 1 to 5, which is the value stored as the product's prescription type.
     */
    private ComboBox<BeanTypePrescription> comboBoxTypePrescription = null;
    /**
     * Created once per instance rather than per window. A later call reuses this object, which is
     * why createAndShowSNGPC_Others clears its text each time.
     */
    private DateField_Own textDatePrescription = new DateField_Own();
    private GridPane gridLinePrescritor = null;
    private GridPane gridLinePatient = null;
    private GridPane gridLineBuyer = null;
    private TextField textNrPrescription;
    private TextField textPrescritor;
    private IntegerField_Own textQtdeLotSale;
    private CheckBox checkProlongedUse;
    private TextField textBuyerName;
    private TextField textBuyerDocto;
    private ComboBox comboBoxBuyerDoctoExp;
    private ComboBox comboBoxBuyerUF;
    private TextField textPatient;
    private DateField_Own textBirthPatient;
    private ComboBox comboBoxPatientSex;
    /**
     * Also created once per instance. Users cannot type into it; its value comes from
     * updateDateContinuosUse, from a stored end date or from the picker.
     */
    private DatePicker textDateContinuosUse = new DatePicker();
    private IntegerField_Own textQtdeDiaryUse;
    private IntegerField_Own textQtdeCx;
    private IntegerField_Own textQtdePrescriptionDoctor;
    private TextField textPhone;
    /**
     * Becomes true only when the OK path passes validation. It is reset at the start of each
     * createAndShowSNGPC_Others call and returned by that call.
     */
    private boolean isInfosValidated = false;
    /**
     * Prescriber chosen for this item. validateInfos refuses to finish while its id_cfg120 is not
     * above zero. It is filled by executeFindPrescritorById, or it is replaced by the product's or
     * an earlier item's prescriber during pre-fill.
     */
    private BeanPrescritor beanPrescritor = new BeanPrescritor();
    private Stage window_Item_SNGPC_Others = null;
    private boolean isEditingRecord = false;

    public ScreenPDV_ItemSNGPCOthers() {
    }

    /**
     * Builds and shows the form, then blocks in showAndWait until the window closes. Returns true
     * only if OK passed validation before the close; ESC, closing the window or any exception
     * during setup leave it false. The given product is mutated in place, and getFilledProduct
     * returns that same object.
     */
    public boolean createAndShowSNGPC_Others(ScreenPDV screenPDV_owner, BeanProduct beanProductSNGPCAndOthers,
            boolean isEditingRecord) {
        this.beanProductSNGPCAndOthers = beanProductSNGPCAndOthers;
        this.screenPDV_owner = screenPDV_owner;
        // Clears any result from an earlier use of this instance, so that closing the window
        // without OK returns false.
        isInfosValidated = false;
        this.isEditingRecord = isEditingRecord;
        if (myScene != null)
            myScene = null;
        if (window_Item_SNGPC_Others != null)
            window_Item_SNGPC_Others = null;
        // A fresh stage is made on every call, so getStageScreen returns the window of the latest
        // call.
        window_Item_SNGPC_Others = new Stage();
        ConfigurationApp instance = ConfigurationApp.getInstance();
        try {
            // box with main informations
            BorderPane pane = new BorderPane();
            pane.setId("root_Main_Screen");
            // Each section is placed on the next row of paneMain, and row is incremented after
            // every add to stack them vertically.
            int row = 1;
            GridPane paneMain = new GridPane();// vertical
            paneMain.setAlignment(Pos.TOP_LEFT);
            paneMain.setHgap(5);
            paneMain.setVgap(5);
            paneMain.setPadding(new Insets(5, 5, 5, 5));
            Label label = new Label();
            label.setId("label_Left_Bold");
            label.setText(beanProductSNGPCAndOthers.getDescription() + " " + beanProductSNGPCAndOthers.getApresentation());
            paneMain.add(label, 0, row++);
            GridPane paneLots = new GridPane();// horizontal
            paneLots.setAlignment(Pos.TOP_LEFT);
            paneLots.setHgap(10);
            paneLots.setVgap(5);
            ColumnConstraints col0 = new ColumnConstraints();
            col0.setPercentWidth(70);
            ColumnConstraints col1 = new ColumnConstraints();
            col1.setPercentWidth(15);
            ColumnConstraints col2 = new ColumnConstraints();
            col2.setPercentWidth(15);
            paneLots.getColumnConstraints().addAll(col0, col1, col2);
            comboBoxLots = new ComboBox<>();
            comboBoxLots.setId("comboDefault");
            comboBoxLots.setMinWidth(WINDOW_WIDTH * 0.67);
            // Pressing Enter on a lot copies the quantity already assigned to that lot into the
            // quantity field and moves focus there, so an existing amount can be edited and
            // applied again.
            comboBoxLots.setOnKeyReleased(event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    if (comboBoxLots.getValue() != null) {
                        BeanProductLot bean = (BeanProductLot) comboBoxLots.getValue();
                        textQtdeLotSale.setAmount((int) bean.getQtde_sale());
                        textQtdeLotSale.requestFocus();
                    }
                    event.consume();
                }
            });

            paneLots.add(new Label("Selecione o lote do produto"), 0, 0);
            paneLots.add(comboBoxLots, 0, 1);
            textQtdeLotSale = new IntegerField_Own();
            textQtdeLotSale.setId("textField_Default_Right");
            paneLots.add(new Label("Quantidade"), 1, 0);
            paneLots.add(textQtdeLotSale, 1, 1);
            Button btnApply = new Button("Aplicar");
            btnApply.setId("btn_primary");
            btnApply.setUserData(BTN_APLY_QTDE);
            btnApply.setOnAction(eventHandlerClickOptions);
            paneLots.add(btnApply, 2, 1);
            paneMain.add(paneLots, 0, row++);
            // The lot section is usable only when the product controls lots or SNGPC, the same
            // condition under which validateInfos demands a lot total above zero.
            paneLots.setDisable(
                    !(beanProductSNGPCAndOthers.isControlar_Lotes() || beanProductSNGPCAndOthers.isControlar_SNGPC()));
            // Enter in the quantity field fires Apply, so a cashier can pick a lot, press Enter,
            // type an amount and press Enter again without the mouse.
            textQtdeLotSale.setOnKeyReleased(event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    btnApply.fire();
                    event.consume();
                }
            });
            GridPane panePrescription = new GridPane();// horizontal
            panePrescription.setAlignment(Pos.TOP_LEFT);
            panePrescription.setHgap(10);
            panePrescription.setVgap(5);
            col0 = new ColumnConstraints();
            col0.setPercentWidth(60);
            col1 = new ColumnConstraints();
            col1.setPercentWidth(20);
            col2 = new ColumnConstraints();
            col2.setPercentWidth(20);
            panePrescription.getColumnConstraints().addAll(col0, col1, col2);
            comboBoxTypePrescription = new ComboBox<>();
            comboBoxTypePrescription.setId("comboDefault");
            // Builds the type items with indexes 1 to 5 in this order. validateInfos treats
            // indexes 2 and 4 specially, so a change to this order changes which types need a
            // prescription number with a state prefix.
            for(int i=0;i<5;i++) {
                String nameOptionSNGPC = "";
                BeanTypePrescription beanTypePrescription = new BeanTypePrescription();
                beanTypePrescription.setIndex(i + 1);
                switch(i){
                    case 0 :
                        beanTypePrescription.setName("Receita de Controle Especial em 2 vias (Receita Branca)");
                        break;
                    case 1 :
                        beanTypePrescription.setName("Notificação de Receita B (Notificação Azul)");
                        break;
                    case 2 :
                        beanTypePrescription.setName("Notificação de Receita Especial (Notificação Branca)");
                        break;
                    case 3 :
                        beanTypePrescription.setName("Notificação de Receita A (Notificação Amarela)");
                        break;
                    case 4 :
                        beanTypePrescription.setName("Receita Antimicrobiano em 2 vias");
                }
                comboBoxTypePrescription.getItems().add(beanTypePrescription);
                // Pre-selects the type whose index equals the product's configured colour code.
                // loadFieldsByExternalData may override this choice later with a stored
                // prescription type.
                if (beanProductSNGPCAndOthers.getSngpc_Cor_Receita() == (i + 1))
                    comboBoxTypePrescription.setValue(beanTypePrescription);
            }
            panePrescription.add(new Label("Tipo da receita"),0,0);
            panePrescription.add(comboBoxTypePrescription, 0, 1);
            textDatePrescription.setId("textField_Default");
            textDatePrescription.setText("");
            panePrescription.add(new Label("Data da prescrição"),1,0);
            panePrescription.add(textDatePrescription, 1, 1);
            textNrPrescription = new TextField();
            textNrPrescription.setId("textField_Default");
            panePrescription.add(new Label("Nr Receita (ex: PR123)"),2,0);
            panePrescription.add(textNrPrescription, 2, 1);
            // The prescription, prescriber and buyer sections are all enabled by the same flags,
            // SNGPC control or basic prescription data, which also decide whether validateInfos
            // runs its prescription checks.
            if (beanProductSNGPCAndOthers.isControlar_SNGPC()
                    || beanProductSNGPCAndOthers.isControlar_DadosBasicosReceita())
                panePrescription.setDisable(false);
            else
                panePrescription.setDisable(true);
            paneMain.add(panePrescription, 0, row++);
            gridLinePrescritor = new GridPane();// horizontal
            gridLinePrescritor.setAlignment(Pos.TOP_LEFT);
            gridLinePrescritor.setHgap(10);
            gridLinePrescritor.setVgap(5);
            col0 = new ColumnConstraints();
            col0.setPercentWidth(50);
            col1 = new ColumnConstraints();
            col1.setPercentWidth(15);
            col2 = new ColumnConstraints();
            col2.setPercentWidth(15);
            ColumnConstraints col3 = new ColumnConstraints();
            col3.setPercentWidth(20);
            gridLinePrescritor.getColumnConstraints().addAll(col0, col1, col2, col3);
            textPrescritor = new TextField();
            textPrescritor.setId("textField_Default");
            textPrescritor.setPromptText("Iniciais do prescritor, após clique no botão para procurar");
            gridLinePrescritor.add(new Label("Informe o prescritor ou Número do Conselho"), 0, 0);
            gridLinePrescritor.add(textPrescritor, 0, 1);
            Button btnFindPrescritor = new Button("Procurar...");
            btnFindPrescritor.setId("btn_primary");
            btnFindPrescritor.setUserData(BTN_FIND_PRESCRITOR);
            btnFindPrescritor.setOnAction(eventHandlerClickOptions);
            gridLinePrescritor.add(btnFindPrescritor, 1, 1);
            // Enter in the prescriber text runs the search, the same as clicking Search.
            textPrescritor.setOnKeyReleased(event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    btnFindPrescritor.fire();
                    event.consume();
                }
            });
            Button btnAddPrescritor = new Button("Novo...");
            btnAddPrescritor.setId("btn_primary");
            btnAddPrescritor.setUserData(BTN_ADD_PRESCRITOR);
            btnAddPrescritor.setOnAction(eventHandlerClickOptions);
            gridLinePrescritor.add(btnAddPrescritor, 2, 1);
            checkProlongedUse = new CheckBox("prolongado?");
            gridLinePrescritor.add(checkProlongedUse, 3, 1);
            paneMain.add(gridLinePrescritor, 0, row++);
            if (beanProductSNGPCAndOthers.isControlar_SNGPC()
                    || beanProductSNGPCAndOthers.isControlar_DadosBasicosReceita())
                gridLinePrescritor.setDisable(false);
            else
                gridLinePrescritor.setDisable(true);
            gridLineBuyer = new GridPane();// horizontal
            gridLineBuyer.setAlignment(Pos.TOP_LEFT);
            gridLineBuyer.setHgap(10);
            gridLineBuyer.setVgap(5);
            col0 = new ColumnConstraints();
            col0.setPercentWidth(50);
            col1 = new ColumnConstraints();
            col1.setPercentWidth(20);
            col2 = new ColumnConstraints();
            col2.setPercentWidth(15);
            col3 = new ColumnConstraints();
            col3.setPercentWidth(15);
            gridLineBuyer.getColumnConstraints().addAll(col0, col1, col2, col3);
            textBuyerName = new TextField();
            textBuyerName.setId("textField_Default");
            gridLineBuyer.add(new Label("Nome completo do comprador"), 0, 0);
            gridLineBuyer.add(textBuyerName, 0, 1);
            textBuyerDocto = new TextField();
            textBuyerDocto.setId("textField_Default");
            gridLineBuyer.add(new Label("Documento"), 1, 0);
            gridLineBuyer.add(textBuyerDocto, 1, 1);
            comboBoxBuyerDoctoExp = new ComboBox<>();
            comboBoxBuyerDoctoExp.setId("comboDefault");
            for (int i = 0; i < Constants.ORGAOS_EMISSOR_EXP_DOCUMENTO.length; i++)
                comboBoxBuyerDoctoExp.getItems().add(Constants.ORGAOS_EMISSOR_EXP_DOCUMENTO[i]);
            // Defaults to the first issuing-body entry. The PBM branch below may replace it with
            // the second entry, which validateInfos checks as a CPF.
            comboBoxBuyerDoctoExp.setValue(Constants.ORGAOS_EMISSOR_EXP_DOCUMENTO[0]);
            gridLineBuyer.add(new Label("Orgão Exp"), 2, 0);
            gridLineBuyer.add(comboBoxBuyerDoctoExp, 2, 1);
            comboBoxBuyerUF = new ComboBox<>();
            comboBoxBuyerUF.setId("comboDefault");
            for (int i = 0; i < Constants.ESTADOS_FEDERACAO.length; i++)
                comboBoxBuyerUF.getItems().add(Constants.ESTADOS_FEDERACAO[i]);
            // Defaults the buyer state to the company's state from the configuration JSON,
            // upper-cased to match the state list entries.
            comboBoxBuyerUF.setValue(ConfigurationApp.getInstance().getJsonCompany().getString("uf").toUpperCase());
            gridLineBuyer.add(new Label("UF"), 3, 0);
            gridLineBuyer.add(comboBoxBuyerUF, 3, 1);
            if (beanProductSNGPCAndOthers.isControlar_SNGPC()
                    || beanProductSNGPCAndOthers.isControlar_DadosBasicosReceita())
                gridLineBuyer.setDisable(false);
            else
                gridLineBuyer.setDisable(true);
            paneMain.add(gridLineBuyer, 0, row++);
            // Applies only when a PBM service is active and reports index 1. If that service does
            // not require a registered customer, the issuing body is fixed to the second entry and
            // locked with the state. Otherwise the whole buyer section is disabled.
            if( ControllerDataPBM.getInstance().getInstanceServicePBM() != null && ControllerDataPBM.getInstance().getInstanceServicePBM().getIndexPBM()==1) {
                if(!ControllerDataPBM.getInstance().getInstanceServicePBM().isRequireRegisteredCustomer(ControllerDataPDV.getInstance())) {
                    comboBoxBuyerDoctoExp.setValue(Constants.ORGAOS_EMISSOR_EXP_DOCUMENTO[1]);
                    comboBoxBuyerDoctoExp.setDisable(true);
                    comboBoxBuyerUF.setDisable(true);
                } else {
                    gridLineBuyer.setDisable(true);
                }
                // The first buyer already recorded in this sale, if the result key is "+", is
                // copied in and locked, so every controlled item in one sale shares the same
                // buyer. The disabled state also matters later, because validateInfos skips the
                // name and document checks for a disabled, empty field.
                JsonObject firstBuyer = ControllerDataPDV.getInstance().getFirstBuyerSNGPCOthers();
                if(firstBuyer.getString("result").equalsIgnoreCase("+")) {
                    textBuyerName.setText(firstBuyer.getString("name"));
                    textBuyerName.setDisable(true);
                    textBuyerDocto.setText(firstBuyer.getString("doc"));
                    textBuyerDocto.setDisable(true);
                }
            }
            gridLinePatient = new GridPane();// horizontal
            gridLinePatient.setAlignment(Pos.TOP_LEFT);
            gridLinePatient.setHgap(10);
            gridLinePatient.setVgap(5);
            col0 = new ColumnConstraints();
            col0.setPercentWidth(60);
            col1 = new ColumnConstraints();
            col1.setPercentWidth(20);
            col2 = new ColumnConstraints();
            col2.setPercentWidth(20);
            gridLinePatient.getColumnConstraints().addAll(col0, col1, col2);
            textPatient = new TextField();
            textPatient.setId("textField_Default");
            gridLinePatient.add(new Label("Nome completo do(a) paciente"), 0, 0);
            gridLinePatient.add(textPatient, 0, 1);
            textBirthPatient = new DateField_Own();
            textBirthPatient.setId("textField_Default");
            gridLinePatient.add(new Label("Dt. Nascimento"), 1, 0);
            gridLinePatient.add(textBirthPatient, 1, 1);
            comboBoxPatientSex = new ComboBox<>();
            comboBoxPatientSex.setId("comboDefault");
            comboBoxPatientSex.getItems().add(SEXO_PACIENTE[0]);
            comboBoxPatientSex.getItems().add(SEXO_PACIENTE[1]);
            gridLinePatient.add(new Label("Sexo paciente"), 2, 0);
            gridLinePatient.add(comboBoxPatientSex, 2, 1);
            paneMain.add(gridLinePatient, 0, row++);
            // Patient data is needed only for SNGPC-controlled products; the basic-prescription
            // flag alone leaves this section disabled.
            gridLinePatient.setDisable(!beanProductSNGPCAndOthers.isControlar_SNGPC());
            GridPane paneContinuous = new GridPane();// horizontal
            paneContinuous.setAlignment(Pos.TOP_LEFT);
            paneContinuous.setHgap(10);
            paneContinuous.setVgap(5);
            col0 = new ColumnConstraints();
            col0.setPercentWidth(15);
            col1 = new ColumnConstraints();
            col1.setPercentWidth(15);
            col2 = new ColumnConstraints();
            col2.setPercentWidth(15);
            col3 = new ColumnConstraints();
            col3.setPercentWidth(25);
            ColumnConstraints col4 = new ColumnConstraints();
            col4.setPercentWidth(30);
            paneContinuous.getColumnConstraints().addAll(col0, col1, col2, col3, col4);
            textQtdeCx = new IntegerField_Own();
            // Starts from the product's presentation quantity. loadFieldsByExternalData replaces
            // it if a box quantity was already stored on the product.
            textQtdeCx.setAmount(beanProductSNGPCAndOthers.getQtdeApres());
            textQtdeCx.setId("textField_Default_Right");
            paneContinuous.add(new Label("Qtd Apres"), 0, 0);
            paneContinuous.add(textQtdeCx, 0, 1);
            textQtdeDiaryUse = new IntegerField_Own();
            textQtdeDiaryUse.setId("textField_Default_Right");
            paneContinuous.add(new Label("Qtd Diária"), 1, 0);
            paneContinuous.add(textQtdeDiaryUse, 1, 1);

            textQtdePrescriptionDoctor = new IntegerField_Own();
            textQtdePrescriptionDoctor.setId("textField_Default_Right");
            paneContinuous.add(new Label("Qtd.Prescrita"), 2, 0);
            paneContinuous.add(textQtdePrescriptionDoctor, 2, 1);
            textDateContinuosUse.setId("textField_Default");
            textDateContinuosUse.setEditable(false);
            paneContinuous.add(new Label("Final do tratamento"), 3, 0);
            paneContinuous.add(textDateContinuosUse, 3, 1);
            textPhone = new TextField();
            textPhone.setId("textField_Default");
            paneContinuous.add(new Label("Telefone"), 4, 0);
            paneContinuous.add(textPhone, 4, 1);
            paneMain.add(paneContinuous, 0, row++);
            // LISTENER:
            textQtdeDiaryUse.focusedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue,
                        Boolean newPropertyValue) {
                    if (!newPropertyValue) {
                        // field lost focus
                        updateDateContinuosUse(textQtdeCx.getAmount(), textQtdeDiaryUse.getAmount());
                    }
                }
            });
            // LISTENER:
            textQtdeCx.focusedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue,
                        Boolean newPropertyValue) {
                    if (!newPropertyValue) {
                        // field lost focus
                        updateDateContinuosUse(textQtdeCx.getAmount(), textQtdeDiaryUse.getAmount());
                    }
                }
            });
            // The continuous-use section is editable only for products flagged for continuous use,
            // matching the validateInfos block that requires these fields.
            paneContinuous.setDisable(!beanProductSNGPCAndOthers.isUso_Continuo());
            // Filling order matters. Lots come first, so a single lot is preselected. Then data
            // from the product and customer is loaded. Then values from the earlier prescribed
            // item fill only what is still empty, because updateFieldsByFirstProduct checks for
            // empty fields and for disabled sections set above.
            refreshLots();
            loadFieldsByExternalData(ControllerDataPDV.getInstance());
            updateFieldsByFirstProduct(ControllerDataPDV.getInstance());
            Button btnFinish = new Button("OK (F4)");
            btnFinish.setMinWidth(WINDOW_WIDTH - 10);
            btnFinish.setId("btn_primary");
            btnFinish.setUserData(BTN_FINISH);
            btnFinish.setOnAction(eventHandlerClickOptions);
            paneMain.add(btnFinish, 0, row++);
            myScene = new Scene(pane, WINDOW_WIDTH, WINDOW_HEIGHT);
            // Loads the configured stylesheet as a file URL. Backslashes in the path are turned
            // into forward slashes so that a Windows path forms a valid URL.
            myScene.getStylesheets().clear();
            myScene.getStylesheets().add("file:///" + instance.getCSSFile().getAbsolutePath().replace("\\", "/"));
            // A scene-wide filter, so F4 and ESC work whatever control has focus. ESC does not
            // close the stage here: it queues a close message for this class and has the owner run
            // its tasks, which leaves isInfosValidated false.
            myScene.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
                if (event.getCode() == KeyCode.F4) {
                    btnFinish.fire();
                    event.consume();
                }
                if (event.getCode() == KeyCode.ESCAPE) {
                    // send task to close this screen.
                    ControllerTasks.getInstance().addTask(instance
                            .getMessageFormatedToClose(ScreenPDV_ItemSNGPCOthers.class.getName()));
                    this.screenPDV_owner.executeTasks("via sngpc");
                    event.consume();
                }
            });
            myScene.setFill(null);
            pane.setTop(paneMain);

            // With exactly one lot, refreshLots has already selected it, so focus can go straight
            // to the quantity.
            if (comboBoxLots.getItems().size() == 1 && textQtdeLotSale.isEditable())
                textQtdeLotSale.requestFocus();
            window_Item_SNGPC_Others.getIcons().add(instance.getIconImage("", "favicon.png"));
            window_Item_SNGPC_Others.setScene(myScene);
            window_Item_SNGPC_Others.setTitle("Informações extras necessárias para esse produto");
            // Application-modal, so the point-of-sale screen behind it cannot be used until this
            // window closes.
            window_Item_SNGPC_Others.initModality(Modality.APPLICATION_MODAL);
            window_Item_SNGPC_Others.setResizable(false);
            window_Item_SNGPC_Others.setMaximized(false);
            // The stage is 20 pixels wider than the scene, and the height is copied from the
            // scene.
            window_Item_SNGPC_Others.setWidth(myScene.getWidth() + 20.0);
            window_Item_SNGPC_Others.setHeight(myScene.getHeight());
            window_Item_SNGPC_Others.centerOnScreen();
            // Blocks here until the window is closed by OK, by ESC through the owner's tasks, or
            // by the user.
            window_Item_SNGPC_Others.showAndWait();
        } catch (Exception e) {
            // Any failure while building the form, such as a missing key in the company JSON or a
            // stored sex code outside 0 or 1, lands here. The error is shown and logged, and the
            // method returns the still-false flag without showing the window.
            instance.showMsg("Falha em createAndShowSNGPC_Others", e.getMessage(), javafx.scene.control.Alert.AlertType.ERROR);
            instance.addMsgToLog("createAndShowSNGPC_Others",e.getMessage());
            e.printStackTrace();
        }
        // True only if interpreteButtonClick command 1 passed validation during showAndWait.
        return isInfosValidated;
    }

    /**
     * One handler shared by all four buttons, dispatched on the button's user data. Finishing and
     * prescriber actions become numbered commands for interpreteButtonClick; Apply is handled here
     * because it needs the selected lot.
     */
    EventHandler eventHandlerClickOptions = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            ConfigurationApp instance = ConfigurationApp.getInstance();
            try {
                if (event.getSource() instanceof Button) {
                    JsonObjectBuilder json = Json.createObjectBuilder();
                    BeanUtilPDV util = new BeanUtilPDV();
                    // OK (and F4) becomes command 1, which validates and closes the window on
                    // success.
                    if (((Button) event.getSource()).getUserData().equals(BTN_FINISH)) {
                        interpreteButtonClick(1, null);
                    }
                    // Apply needs a selected lot. Without one it explains why, puts focus on the
                    // lot list and stops.
                    if (((Button) event.getSource()).getUserData().equals(BTN_APLY_QTDE)) {
                        if (comboBoxLots.getValue() == null) {
                            instance.showMsg("Selecione lote", "Para adicionar quantidade, selecionar o lote",
                                    javafx.scene.control.Alert.AlertType.INFORMATION);
                            comboBoxLots.requestFocus();
                            return;
                        }
                        BeanProductLot beanProductLot = (BeanProductLot) comboBoxLots.getValue();
                        trySetQtdeLotSale(beanProductLot, textQtdeLotSale.getAmount());
                    }
                    // Search passes the typed text under text_search as command 3. New passes an
                    // empty JSON as command 4, which opens the web registration page.
                    if (((Button) event.getSource()).getUserData().equals(BTN_FIND_PRESCRITOR)) {
                        json.add("text_search",textPrescritor.getText());
                        interpreteButtonClick(3, json.build());
                    } if (((Button) event.getSource()).getUserData().equals(BTN_ADD_PRESCRITOR)) {
                        // ENVIAR PAGINA DE UM NAVIGATOR
                        // URL: /060_EST/Professionals?id_cfg103=36
                        interpreteButtonClick(4, json.build());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                instance.showMsg("Falha em eventHandlerClickOptions", e.getMessage(), Alert.AlertType.ERROR);
                instance.addMsgToLog("eventHandlerClickOptions",e.getMessage());
            }
        }
    };

    /**
     * Returns the same product object passed in. After a passing OK, it carries the values
     * validateInfos copied onto it.
     */
    public BeanProduct getFilledProduct() {
        return beanProductSNGPCAndOthers;
    }

    /**
     * Rebuilds the lot list from the product, which drops the current selection. When the product
     * has exactly one lot, that lot is selected again so it needs no picking.
     */
    private void refreshLots() {
        comboBoxLots.getItems().clear();
        for (BeanProductLot beanLot : beanProductSNGPCAndOthers.getListLots()) {
            comboBoxLots.getItems().add(beanLot);
            if (beanProductSNGPCAndOthers.getListLots().size() == 1)
                comboBoxLots.setValue(beanLot);
        }
    }

    /**
     * Reports the same flag that createAndShowSNGPC_Others returns.
     */
    public boolean isFieldsValidated() {
        return this.isInfosValidated;
    }

    public void setFieldsValidated(boolean validated) {
        this.isInfosValidated = validated;
    }

    /**
     * Records the sale quantity on the matching lot of the product. A quantity above the lot's
     * stock is refused with a message, and nothing changes. For example, with stock 10, entering
     * 12 is rejected and entering 5 is stored.
     */
    private void trySetQtdeLotSale(BeanProductLot beanProductLot, int qtdeSale) {
        ConfigurationApp instance = ConfigurationApp.getInstance();
        try {
            // Only the upper bound is checked, so zero is accepted and clears that lot's quantity
            // from the lot total used by validation.
            if (qtdeSale > beanProductLot.getQtde_lote()) {
                instance.showMsg("Sem estoque", "A soma informada ultrapassa o saldo em estoque. SALDO ESTOQUE ATUAL: "
                        + beanProductLot.getQtde_lote(), Alert.AlertType.ERROR);
                return;
            }
            // Finds the lot in the product's own list by its id_est124, ignoring case, and updates
            // that entry, so the stored list is what getSumQtdeLots later adds up. Only the first
            // match is updated.
            for (int i = 0; i < beanProductSNGPCAndOthers.getListLots().size(); i++) {
                BeanProductLot beanTemp = beanProductSNGPCAndOthers.getListLots().get(i);
                if (beanTemp.getId_est124().equalsIgnoreCase(beanProductLot.getId_est124())) {
                    beanTemp.setQtde_sale(qtdeSale);
                    break;
                }
            }
            // Resets the field and reloads the list so the combo shows the new per-lot amount,
            // then returns focus to lot selection for the next lot.
            textQtdeLotSale.setAmount(0);
            refreshLots();
            comboBoxLots.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
            instance.showMsg("Falha em trySetQtdeLotSale", e.getMessage(), Alert.AlertType.ERROR);
            instance.addMsgToLog("trySetQtdeLotSale",e.getMessage());
        }
    }

    /**
     * Runs a numbered command. 1 validates and finishes, 2 loads a prescriber by the id_cfg120 in
     * the JSON, 3 opens the prescriber search table with text_search, and 4 opens the prescriber
     * registration page. The button handler here sends only 1, 3 and 4. Failures are shown and
     * logged, not thrown.
     */
    public void interpreteButtonClick(int comando, JsonObject receivedJson) {
        ConfigurationApp instance = ConfigurationApp.getInstance();
        try {
            switch (comando) {
                case 1:
                    // On success all four pending flags on the product are cleared, which marks
                    // its extra information as complete.
                    JsonObject validate = validateInfos();
                    if (validate.getString("result").equalsIgnoreCase("+")) {
                        beanProductSNGPCAndOthers.setPendenciaInfoLotes(false);
                        beanProductSNGPCAndOthers.setPendenciaInfoSNGPC(false);
                        beanProductSNGPCAndOthers.setPendenciaInfoUsoContinuo(false);
                        beanProductSNGPCAndOthers.setPendenciaInfoDadosBasicosReceita(false);
                        isInfosValidated = true;
                        // Closing the stage ends showAndWait in createAndShowSNGPC_Others, which
                        // then returns the true flag set just above.
                        window_Item_SNGPC_Others.close();
                        // When lots were given, the item's sale quantity becomes their total. For
                        // example, lots of 2 and 3 make the item quantity 5. With no lot
                        // quantities the existing sale quantity stays.
                        if (beanProductSNGPCAndOthers.getSumQtdeLots() > 0)
                            beanProductSNGPCAndOthers.setQtdeSale(beanProductSNGPCAndOthers.getSumQtdeLots());
                        break;
                    } else {
                        instance.showMsg("informações necessárias", validate.getString("msg"), Alert.AlertType.WARNING);
                    }
                    break;
                case 2:
                    // Refuses the lookup when the JSON lacks id_cfg120, because
                    // executeFindPrescritorById reads that key as an int.
                    if(receivedJson.containsKey("id_cfg120") == false){
                        instance.showMsg("Faltou parâmetro", "Para procurar um item, o parâmetro json 'id_cfg120' deve ser enviado", Alert.AlertType.WARNING);
                    }else{
                        executeFindPrescritorById(receivedJson);
                    }
                    break;
                case 3:
                    // Opens the search table with this screen as its owner, passing the text typed
                    // in the prescriber field.
                    new ScreenPDV_TablePrescritor().showTablePrescritor(this, receivedJson.getString("text_search"));
                    break;
                case 4:
                    showBrowserPrescritor();
                    break;
                default:
                    instance.showMsg("Comando inexistente", "Falha ao executar o método interpreteButtonClick. Comando "
                            + comando + " sem interpretação", Alert.AlertType.ERROR);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            instance.showMsg("Falha em interpreteButtonClick", e.getMessage(), Alert.AlertType.ERROR);
            instance.addMsgToLog("interpreteButtonClick",e.getMessage());
        }
    }

    /**
     * Opens the prescriber registration web page inside this window's context. The URL is the
     * configured url_app, the professionals path, and the base parameters from
     * CommServerApplication with id_cfg103=36 appended.
     */
    private void showBrowserPrescritor() {
        ConfigurationApp instance = ConfigurationApp.getInstance();
        try {
            ScreenBrowser screenBrowser = new ScreenBrowser();
            // The browser screen receives this modal stage as its window, which ties it to this
            // form.
            screenBrowser.setMyWindow(window_Item_SNGPC_Others);
            CommServerApplication comm = CommServerApplication.getInstance();
            String url_app = instance.getConfigFile().getProperty("url_app") + "/060_EST/Professionals?"+comm.getURLBase(instance, "&id_cfg103=36");
            System.out.println("URL:"+url_app);
            screenBrowser.showPageFromURL(url_app, "Cadastrar/Alterar um profissional de saúde", 1000.0, 450.0);
        } catch (Exception e) {
            e.printStackTrace();
            instance.showMsg("Falha ao exibir screen showPageToLink", e.getMessage(), Alert.AlertType.ERROR);
            instance.addMsgToLog("showPageToLink",e.getMessage());
        }
    }

    /* VALIDAR INFORMAÇÕES DE ACORDO COM SUAS REGRAS. do SNGPC E DE LOTES */
    private JsonObject validateInfos() {
        // Checks run in order, and the first failure returns result "-" with a user message.
        // Values are copied onto the product only after their own checks pass. A later failure,
        // for example in the continuous-use block, can therefore leave prescription and patient
        // data already written to the product even though the result is "-".
        JsonObjectBuilder json = Json.createObjectBuilder();
        try {
            BeanUtilPDV util = new BeanUtilPDV();
            // When lots or SNGPC are controlled, at least one lot quantity is required. When the
            // initial filter sets qtde_external without permite_alterar_qtde_external, the lot
            // total must equal it exactly. For example, with qtde_external 3 and lots adding up to
            // 2, validation fails.
            if (beanProductSNGPCAndOthers.isControlar_Lotes() || beanProductSNGPCAndOthers.isControlar_SNGPC()) {
                if (beanProductSNGPCAndOthers.getSumQtdeLots() <= 0) {
                    json.add("msg", "Selecione o lote e informe a quantidade que irá comercializar");
                    json.add("result", "-");
                    return json.build();
                } else if (beanProductSNGPCAndOthers.getJsonArgsFilterInitial().containsKey("qtde_external")
                        && beanProductSNGPCAndOthers.getJsonArgsFilterInitial()
                        .containsKey("permite_alterar_qtde_external") == false
                        && beanProductSNGPCAndOthers.getJsonArgsFilterInitial().getInt("qtde_external") != beanProductSNGPCAndOthers
                        .getSumQtdeLots()) {
                    json.add("msg", "A soma da quantidade informada deve ser igual a: "
                            + beanProductSNGPCAndOthers.getJsonArgsFilterInitial().getInt("qtde_external")
                            + ". Informação obtida de forma externa. Deve ser respeitada");
                    json.add("result", "-");
                    return json.build();
                }
            }
            // The buyer name is checked when its field is enabled or already holds text, so a
            // field left disabled and empty by the PBM setup skips the check. Fewer than 5
            // characters fails.
            if(textBuyerName.isDisabled()==false || textBuyerName.getText().length() >0) {
                if (textBuyerName.getText().length() < 5) {
                    json.add("msg", "O nome do COMPRADOR parece estar incorreto. Informe o nome completo");
                    json.add("result", "-");
                    return json.build();
                }
            }
            // The document needs at least 4 characters. If the issuing body is the second list
            // entry, the digits are also checked as a CPF.
            if(textBuyerDocto.isDisabled()==false || textBuyerDocto.getText().length() >0){
                if(textBuyerDocto.getText().length() < 4){
                    json.add("msg", "Informe o número correto do documento do comprador");
                    json.add("result", "-");
                    return json.build();
                }
                if(comboBoxBuyerDoctoExp.getValue().equals(Constants.ORGAOS_EMISSOR_EXP_DOCUMENTO[1])){//CPF
                    if(util.isValidCPF(util.getOnlyNumbers(textBuyerDocto.getText())) ==false){
                        json.add("msg", "CPF do comprador está inválido");
                        json.add("result", "-");
                        return json.build();
                    }
                }
            }
            // VALIDACOES INTERNAS:
            if (beanProductSNGPCAndOthers.isControlar_SNGPC() || beanProductSNGPCAndOthers.isControlar_DadosBasicosReceita()) {
                ControllerDataPDV pdv = ControllerDataPDV.getInstance();
                // Prescription checks run in this order: type, a valid date, a date not in the
                // future, the product's maximum prescription age, the state prefix of the number
                // for some types, and then the prescriber.
                if (comboBoxTypePrescription.getValue() == null) {
                    json.add("msg", "Selecione o tipo da receita");
                    json.add("result", "-");
                    comboBoxTypePrescription.requestFocus();
                    return json.build();
                }
                if (util.isValidDate(textDatePrescription.getText()) == false) {
                    json.add("msg", "Informe a data que a receita fora prescrita");
                    json.add("result", "-");
                    textDatePrescription.requestFocus();
                    return json.build();
                }
                // The text has already passed isValidDate, so this parse is expected to succeed.
                // The parsed date is kept for the future-date check and for storing on the
                // product.
                Date prescricao = util.formatStrToDate(textDatePrescription.getText());
                Date timeNow = new Date();
                // Compares instants, so a prescription dated today passes unless the parsed date
                // carries a time later than now.
                if (prescricao.getTime() > timeNow.getTime()) {
                    json.add("msg", "A data da prescrição está maior que a data atual");
                    json.add("result", "-");
                    textDatePrescription.requestFocus();
                    return json.build();
                }
                // A limit of zero or less turns off the age check. Otherwise the day difference
                // from the helper must not exceed the limit. For example, with a limit of 30, a
                // difference of 31 fails.
                if (beanProductSNGPCAndOthers.getSngpc_Dias_Validade_Receita() >0) {
                    long diffInDays =util.getDiffBetweenDates(timeNow,prescricao);
                    if (diffInDays > beanProductSNGPCAndOthers.getSngpc_Dias_Validade_Receita()) {
                        json.add("msg", "A substância desse item está configurada para ter receitas com validade máxima de "+beanProductSNGPCAndOthers.getSngpc_Dias_Validade_Receita()	+" dias.\nTal receita está sem validade conforme tal regra e data de prescrição informada");
                        json.add("result", "-");
                        return json.build();
                    }
                }
                BeanTypePrescription beanTypePrescription = (BeanTypePrescription) comboBoxTypePrescription.getValue();
                // Types 2 and 4 need a number that starts with a valid state code. For example,
                // "pr123" is upper-cased and its first two characters "PR" are checked. A number
                // shorter than 3 characters fails before the substring is taken.
                if (beanTypePrescription.getIndex()== 2 || beanTypePrescription.getIndex()== 4) {
                    if(textNrPrescription.getText().length() < 3) {
                        json.add("msg", "Número da receita está inválido. Deve inicar com o estado de origem, seguido de uma sequência numérica. Exemplo: PR123");
                        json.add("result", "-");
                        return json.build();
                    }
                    else {
                        if(util.isValidoEstadoFederacao(textNrPrescription.getText().toUpperCase().substring(0, 2)) ==false){
                            json.add("msg", "Unidade da federação informado na receita está inválido");
                            json.add("result", "-");
                            return json.build();
                        }
                    }
                }
                // The prescriber counts as chosen only through beanPrescritor's id. Typed text
                // alone is not enough, and on success the field is overwritten with the
                // prescriber's stored name.
                if (beanPrescritor.getId_cfg120() <= 0) {
                    json.add("msg", "Informe o profissional prescritor e clique em PROCURAR...");
                    json.add("result", "-");
                    return json.build();
                } else
                    textPrescritor.setText(beanPrescritor.getName());
                // Patient checks apply only to SNGPC-controlled products. The issuing body and
                // state checks sit in this chain, so for basic-prescription products they are not
                // required.
                if (beanProductSNGPCAndOthers.isControlar_SNGPC()) {
                    if (util.isStringNullOrEmpty(textPatient.getText())) {
                        json.add("msg", "Informe o nome do(a) paciente");
                        json.add("result", "-");
                        return json.build();
                    } else if (comboBoxBuyerDoctoExp.getValue() == null) {
                        json.add("msg", "Informe o órgão responsável na emissão do documento");
                        json.add("result", "-");
                        return json.build();
                    } else if (comboBoxBuyerUF.getValue() == null) {
                        json.add("msg", "Informe o estado da federação responsável na emissão do documento");
                        json.add("result", "-");
                        return json.build();
                    } else if (textPatient.getText().length() < 5) {
                        json.add("msg", "O nome do paciene parece estar incorreto. Informe o nome completo");
                        json.add("result", "-");
                        return json.build();
                    } else if (util.isValidDate(textBirthPatient.getText()) == false) {
                        json.add("msg", "Data de nascimento do paciente está inválida");
                        json.add("result", "-");
                        return json.build();
                    } else if (comboBoxPatientSex.getValue() == null) {
                        json.add("msg", "Informe o sexo do paciente");
                        json.add("result", "-");
                        return json.build();
                    }
                    // The birth date text has already passed isValidDate in the chain above, so it
                    // is parsed here without another check.
                    beanProductSNGPCAndOthers.setSngpc_Nascimento_Paciente(util.formatStrToDate(textBirthPatient.getText()));
                    beanProductSNGPCAndOthers.setSngpc_Nome_Paciente(textPatient.getText());
                    // Stores sex as code 0 for the first SEXO_PACIENTE entry and 1 for anything
                    // else, the same codes the pre-fill code uses to index that array.
                    if (comboBoxPatientSex.getValue().toString().equalsIgnoreCase(SEXO_PACIENTE[0]))//Masculino
                    {
                        beanProductSNGPCAndOthers.setSngpc_Sexo_Paciente(0);
                    } else//feminino
                        beanProductSNGPCAndOthers.setSngpc_Sexo_Paciente(1);
                }
                // These values reach the product only after every prescription and patient check
                // above has passed.
                beanProductSNGPCAndOthers.setSngpc_Data_Prescricao(prescricao);
                beanProductSNGPCAndOthers.setSngpc_Prescritor(beanPrescritor);
                beanProductSNGPCAndOthers.setSngpc_Num_Receita(textNrPrescription.getText().toUpperCase()); // forçar em maiusculo
                beanProductSNGPCAndOthers.setSngpc_Tipo_Receita(
                        ((BeanTypePrescription) comboBoxTypePrescription.getValue()).getIndex());
                beanProductSNGPCAndOthers.setSngpc_Uso_Prolongado(checkProlongedUse.isSelected());
            }
            // Continuous-use products need box, daily and prescribed quantities above zero, an end
            // date, and a phone number with at least 10 digits.
            if (beanProductSNGPCAndOthers.isUso_Continuo()) {
                if (textQtdeCx.getAmount() <= 0) {
                    json.add("msg", "Informe a quantidade da caixa do medicamento");
                    json.add("result", "-");
                    return json.build();
                } else if (textQtdeDiaryUse.getAmount() <= 0) {
                    json.add("msg", "Informe a quantidade de uso diário do medicamento");
                    json.add("result", "-");
                    return json.build();
                } else if (textQtdePrescriptionDoctor.getAmount() <= 0) {
                    json.add("msg", "Informe a quantidade prescrita");
                    json.add("result", "-");
                    return json.build();
                } else if (textDateContinuosUse.getValue() == null) {
                    json.add("msg", "Data referente ao final do tratamento do está inválida");
                    json.add("result", "-");
                    return json.build();
                } else if (util.isStringNullOrEmpty(textPhone.getText())) {
                    json.add("msg", "Informe o número de telefone para contato pós-venda");
                    json.add("result", "-");
                    return json.build();
                } else if (util.getOnlyNumbers(textPhone.getText()).length() < 10) {
                    json.add("msg", "Informe um número de telefone válido. Exemplo: 11-2222-3333 ou 1122223333");
                    json.add("result", "-");
                    return json.build();
                }
                // Converts the picked LocalDate to a Date at midnight in the system time zone for
                // the product field.
                Date dt = Date.from(((LocalDate)textDateContinuosUse.getValue()).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
                beanProductSNGPCAndOthers.setUso_Continuo_Qtde_Prescrita(textQtdePrescriptionDoctor.getAmount());
                beanProductSNGPCAndOthers.setUso_Continuo_Qtde_Caixa(textQtdeCx.getAmount());
                beanProductSNGPCAndOthers.setUso_Continuo_Data_Termino(dt);
                beanProductSNGPCAndOthers.setUso_Continuo_Qtde_Diaria(textQtdeDiaryUse.getAmount());
                beanProductSNGPCAndOthers.setUso_Continuo_Telefone(textPhone.getText());
            }
            // Buyer fields are copied for every product that reaches this point, each only when it
            // holds a value, so an empty field keeps whatever the product already had.
            if(textBuyerName.getText().length() >0)
                beanProductSNGPCAndOthers.setSngpc_Compr_Nome(textBuyerName.getText());
            if(comboBoxBuyerUF.getValue() != null)
                beanProductSNGPCAndOthers.setSngpc_Compr_UF((String) comboBoxBuyerUF.getValue());
            if(comboBoxBuyerDoctoExp.getValue() != null) {
                String nameOrgao = (String) comboBoxBuyerDoctoExp.getValue();
                // Stores only the text before the first hyphen of the selected issuing-body entry.
                // An entry without a hyphen makes indexOf return -1 and substring throw, which the
                // catch below reports as a failed validation.
                nameOrgao = nameOrgao.substring(0, nameOrgao.indexOf("-"));
                beanProductSNGPCAndOthers.setSngpc_Compr_Orgao_Exp(nameOrgao);
            }
            if(textBuyerDocto.getText().length() >0)
                beanProductSNGPCAndOthers.setSngpc_Compr_Docto(textBuyerDocto.getText());
            // Reached only after every applicable check has passed.
            json.add("result", "+");
        } catch (Exception e) {
            // Any exception becomes a "-" result with a message, so interpreteButtonClick shows a
            // warning instead of closing the window.
            System.out.println("exception validateInfos " + e.getMessage());
            json.add("result", "-");
            json.add("msg", "Falha ao executar método validateInfos " + e.getMessage() + " Classe: " + getClass().getName());
        }
        return json.build();
    }

    /**
     * Loads a prescriber by id_cfg120 into beanPrescritor and shows their name. It asks the server
     * normally, or the local database in contingency mode. A null reply or result leaves the
     * current prescriber unchanged.
     */
    private void executeFindPrescritorById(JsonObject json) {
        ConfigurationApp instance = ConfigurationApp.getInstance();
        try {
            String response = null;
            JsonObject jsonResult = null;

            // The contingency flag decides the source: the server command for a professional's
            // details, or the local prescriber search with the same JSON.
            if (instance.isContingenciaQuabeTo() == false) {
                CommServerApplication comm = CommServerApplication.getInstance();

                response = comm.sendDataToServer(instance.getConfigFile().getProperty("url_app"),
                        "/060_EST/MainEntranceNoTransaction", "cmd=EST_024_INFO_PROFESSIONAL",
                        comm.formatParametersLoadPrescritorById(instance, json.getInt("id_cfg120")));
                // A null reply means the request got no answer. The message reports the configured
                // url_app, and no prescriber is set.
                if (response == null) {
                    instance.showMsg("Falha requisição SERVER para prescritor",
                            "Ao solicitar as informações de um prescritor em específico "
                                    + instance.getConfigFile().getProperty("url_app") + " Resposta: " + response,
                            Alert.AlertType.ERROR);
                    return;
                }
                jsonResult = comm.parserResultServerToJson(response);
            } else {
                jsonResult = CommLocalDB.getInstance().executeSearchPrescritors(json);
            }
            // Both sources can return null. Focus then goes back to the prescriber field so the
            // search can be retried.
            if (jsonResult == null) {
                textPrescritor.requestFocus();
                return;
            }
            System.out.println("RECEBI PRESCRITOR: " + jsonResult.toString());
            // Both sources are read the same way: a cfg120 object with id_cfg120, nome,
            // nr_conselho and tp_conselho. A missing key throws and is reported by the catch.
            beanPrescritor.setId_cfg120(jsonResult.getJsonObject("cfg120").getInt("id_cfg120"));
            beanPrescritor.setName(jsonResult.getJsonObject("cfg120").getString("nome"));
            beanPrescritor.setCongregation(jsonResult.getJsonObject("cfg120").getString("nr_conselho"));
            beanPrescritor.setType_prescriber(jsonResult.getJsonObject("cfg120").getInt("tp_conselho"));
            textPrescritor.setText(beanPrescritor.getName());
        } catch (final Exception e) {
            e.printStackTrace();
            instance.showMsg("Falha em executeFindPrescritorById", e.getMessage(), Alert.AlertType.ERROR);
            instance.addMsgToLog("executeFindPrescritorById",e.getMessage());
        }
    }

    /**
     * Sets the treatment end date to today plus (box quantity × units sold) ÷ daily use, using
     * integer division. For example, a box of 30 with 2 units sold and 2 per day gives 30 days. A
     * daily use of zero or less leaves the date unchanged.
     */
    private void updateDateContinuosUse(int qtdeCx, int qtdeDiaryUse) {
        // Units sold come from the lot total, or from the item's sale quantity when no lot
        // quantities exist.
        int sum = beanProductSNGPCAndOthers.getSumQtdeLots();
        if(sum <=0 && beanProductSNGPCAndOthers.getQtdeSale() >0)
            sum = beanProductSNGPCAndOthers.getQtdeSale();
        // Defaults of 1 for units and box keep the result from becoming zero when those are not
        // yet known.
        if(sum <=0) sum =1;
        if(qtdeCx <=0) qtdeCx =1;
        if (qtdeDiaryUse > 0) {
            // Integer division rounds down. For example, a box of 1 with 1 unit and 3 per day
            // gives 0, which the next line raises to one day.
            int days = (qtdeCx* sum)/qtdeDiaryUse;
            if (days <= 0) days = 1;
            Calendar c = Calendar.getInstance(); // creates calendar
            c.add(Calendar.DATE, days);
            // Calendar adds the days in the default zone, then the result is turned into a
            // LocalDate for the picker.
            LocalDate localDate = LocalDateTime.ofInstant(c.toInstant(), c.getTimeZone().toZoneId()).toLocalDate();
            textDateContinuosUse.setValue(localDate);
        }
    }

    /**
     * Pre-fills the form from data already on the product, the customer selected at the point of
     * sale, and the first buyer in the sale. Later steps here only fill fields still empty, so
     * stored product values win over customer data.
     */
    private void loadFieldsByExternalData(ControllerDataPDV pdv) {
        BeanUtilPDV util = new BeanUtilPDV();
        //PRIME RANKING DE POSSÍVEIS DADOS PRE INSERIDOS:
        if (beanProductSNGPCAndOthers.isControlar_SNGPC() || beanProductSNGPCAndOthers.isControlar_DadosBasicosReceita()) {
            // The prescription number starts as the company state, giving a state prefix the
            // cashier completes. A stored number replaces it below.
            textNrPrescription.setText(ConfigurationApp.getInstance().getJsonCompany().getString("uf"));
            //1 - Receita de Controle Especial em 2 vias (Receita Branca)//2 - Notificação de Receita B (Notificação Azul)//3 - Notificação de Receita Especial (Notificação Branca)//4 - Notificação de Receita A (Notificação Amarela)//5 - Receita Antimicrobiano em 2 vias
            if(beanProductSNGPCAndOthers.getSngpc_Tipo_Receita() >0){
                // A stored prescription type above zero overrides the colour-based preselection
                // made while building the form.
                for (BeanTypePrescription beanTypePrescription : comboBoxTypePrescription.getItems()) {
                    if(beanTypePrescription.getIndex() == beanProductSNGPCAndOthers.getSngpc_Tipo_Receita()){
                        comboBoxTypePrescription.setValue(beanTypePrescription);
                        break;
                    }
                }
            }
            // The stored prescription and birth dates are restored only when a prescription number
            // is stored.
            if (util.isStringNullOrEmpty(beanProductSNGPCAndOthers.getSngpc_Num_Receita()) == false) {
                textNrPrescription.setText(beanProductSNGPCAndOthers.getSngpc_Num_Receita());
                if (beanProductSNGPCAndOthers.getSngpc_Data_Prescricao() != null)
                    textDatePrescription.setText(util.formatDateToStr(beanProductSNGPCAndOthers.getSngpc_Data_Prescricao()));
                if (beanProductSNGPCAndOthers.getSngpc_Nascimento_Paciente() != null)
                    textBirthPatient.setText(util.formatDateToStr(beanProductSNGPCAndOthers.getSngpc_Nascimento_Paciente()));
            }
            // An externally supplied prescription date fills the field only when nothing was
            // restored above.
            if (beanProductSNGPCAndOthers.getJsonArgsFilterInitial() != null
                    && textDatePrescription.getText().length() <= 0
                    && beanProductSNGPCAndOthers.getJsonArgsFilterInitial().containsKey("date_prescr_crm_external"))
                textDatePrescription.setText(beanProductSNGPCAndOthers.getJsonArgsFilterInitial()
                        .getString("date_prescr_crm_external"));
            // A prescriber stored on the product replaces beanPrescritor entirely, so
            // validateInfos accepts it without a new search.
            if (beanProductSNGPCAndOthers.getSngpc_Prescritor() != null) {
                beanPrescritor = beanProductSNGPCAndOthers.getSngpc_Prescritor();
                textPrescritor.setText(beanPrescritor.getName());
            }
            // With no prescriber name, the external council number is shown as a hint for the
            // search. It does not set beanPrescritor.
            if (textPrescritor.getText().length() <= 0 && beanProductSNGPCAndOthers.getJsonArgsFilterInitial()
                    .containsKey("num_crm_external"))
                textPrescritor.setText(Integer.toString(
                        beanProductSNGPCAndOthers.getJsonArgsFilterInitial().getInt("num_crm_external")));
            checkProlongedUse.setSelected(beanProductSNGPCAndOthers.isSngpc_Uso_Prolongado()); // checkbox prolongado
            if (util.isStringNullOrEmpty(beanProductSNGPCAndOthers.getSngpc_Nome_Paciente()) == false) {
                textPatient.setText(beanProductSNGPCAndOthers.getSngpc_Nome_Paciente());
                // The stored sex code indexes SEXO_PACIENTE directly, so a code outside 0 or 1
                // throws and aborts the window setup.
                comboBoxPatientSex.setValue(SEXO_PACIENTE[beanProductSNGPCAndOthers.getSngpc_Sexo_Paciente()]);
            }
            if (beanProductSNGPCAndOthers.isControlar_SNGPC()) {
                //SE EXISTE UM CLIENTE SELECIONADO, BUSCAR PARA SER AUTO PREENCHIDO
                // preencher #campos referente à paciene:
                if (pdv.getCustomerSelected() != null){
                    // Customer data is copied onto the product only where the product's value is
                    // empty, and then the fields are filled from the product. Values the cashier
                    // already entered for this item are kept.
                    if(util.isStringNullOrEmpty(beanProductSNGPCAndOthers.getSngpc_Compr_Docto()))
                        beanProductSNGPCAndOthers.setSngpc_Compr_Docto(pdv.getCustomerSelected().getDocumento_NR());
                    if(util.isStringNullOrEmpty(beanProductSNGPCAndOthers.getSngpc_Compr_Nome()  ))
                        beanProductSNGPCAndOthers.setSngpc_Compr_Nome(pdv.getCustomerSelected().getName_Customer());
                    if(util.isStringNullOrEmpty(beanProductSNGPCAndOthers.getSngpc_Compr_UF()))
                        beanProductSNGPCAndOthers.setSngpc_Compr_UF(pdv.getCustomerSelected().getDocumento_UF());
                    if(util.isStringNullOrEmpty(beanProductSNGPCAndOthers.getSngpc_Compr_Orgao_Exp()  ))
                        beanProductSNGPCAndOthers.setSngpc_Compr_Orgao_Exp(pdv.getCustomerSelected().getDocumento_Orgao());
                    // Taken before the name is filled, so the customer's sex is copied only when
                    // the patient name also came from the customer.
                    boolean isPatientUnset = util.isStringNullOrEmpty(beanProductSNGPCAndOthers.getSngpc_Nome_Paciente());
                    if(util.isStringNullOrEmpty(beanProductSNGPCAndOthers.getSngpc_Nome_Paciente()))
                        beanProductSNGPCAndOthers.setSngpc_Nome_Paciente(pdv.getCustomerSelected().getName_Customer());
                    if(beanProductSNGPCAndOthers.getSngpc_Nascimento_Paciente() ==null)
                        beanProductSNGPCAndOthers.setSngpc_Nascimento_Paciente(pdv.getCustomerSelected().getNascimento());
                    // Keeps the customer's sex from replacing a stored sex that belongs to a
                    // different patient.
                    if(isPatientUnset)
                        beanProductSNGPCAndOthers.setSngpc_Sexo_Paciente(pdv.getCustomerSelected().getSexo());//0=Masculino//1=Feminino
                    textPatient.setText(beanProductSNGPCAndOthers.getSngpc_Nome_Paciente());
                    textBirthPatient.setText(util.formatDateToStr(beanProductSNGPCAndOthers.getSngpc_Nascimento_Paciente()));
                    if(beanProductSNGPCAndOthers.getSngpc_Sexo_Paciente() ==0) comboBoxPatientSex.setValue(SEXO_PACIENTE[0]);
                    else  comboBoxPatientSex.setValue(SEXO_PACIENTE[1]);
                }
                // Sets the buyer fields from the product even when empty. For SNGPC items this
                // overwrites the PBM first-buyer values filled during setup.
                textBuyerName.setText(beanProductSNGPCAndOthers.getSngpc_Compr_Nome());
                textBuyerDocto.setText(beanProductSNGPCAndOthers.getSngpc_Compr_Docto());
                if(util.isStringNullOrEmpty(beanProductSNGPCAndOthers.getSngpc_Compr_UF())==false) comboBoxBuyerUF.setValue(beanProductSNGPCAndOthers.getSngpc_Compr_UF());
                if(util.isStringNullOrEmpty(beanProductSNGPCAndOthers.getSngpc_Compr_Orgao_Exp())==false){
                    // Selects the issuing-body entry whose text before the first hyphen matches
                    // the stored body, ignoring case. If several match, the last one wins.
                    for (int i = 0; i < comboBoxBuyerDoctoExp.getItems().size(); i++) {
                        String nameOrgao = (String) comboBoxBuyerDoctoExp.getItems().get(i);
                        if (nameOrgao.substring(0, nameOrgao.indexOf("-")).equalsIgnoreCase(beanProductSNGPCAndOthers.getSngpc_Compr_Orgao_Exp())) {
                            comboBoxBuyerDoctoExp.setValue(nameOrgao);
                        }
                    }
                }
            }
            // The first buyer in the sale is used only if the buyer name is still empty after
            // everything above.
            if(util.isStringNullOrEmpty(textBuyerName.getText())){//somente orientação subsidiada pelo sistema
                JsonObject firstBuyer = ControllerDataPDV.getInstance().getFirstBuyerSNGPCOthers();
                if (firstBuyer.getString("result").equalsIgnoreCase("+")) {
                    textBuyerName.setText(firstBuyer.getString("name"));
                    textBuyerDocto.setText(firstBuyer.getString("doc"));
                    for (int i = 0; i < comboBoxBuyerDoctoExp.getItems().size(); i++) {
                        String nameOrgao = (String) comboBoxBuyerDoctoExp.getItems().get(i);
                        if (nameOrgao.substring(0, nameOrgao.indexOf("-")).equalsIgnoreCase(
                                firstBuyer.getString("org"))) {
                            comboBoxBuyerDoctoExp.setValue(nameOrgao);
                        }
                    }
                }
            }
        }
        // POSSIBILIDADES DE DADOS PRE INSERIDOS:
        if (beanProductSNGPCAndOthers.isUso_Continuo()) {
            // Continuous-use values are restored only when above zero. Otherwise the box quantity
            // keeps the presentation quantity set while building the form.
            if (beanProductSNGPCAndOthers.getUso_Continuo_Qtde_Caixa() > 0)
                textQtdeCx.setAmount(beanProductSNGPCAndOthers.getUso_Continuo_Qtde_Caixa());
            if (beanProductSNGPCAndOthers.getUso_Continuo_Qtde_Diaria() > 0)
                textQtdeDiaryUse.setAmount(beanProductSNGPCAndOthers.getUso_Continuo_Qtde_Diaria());
            if (beanProductSNGPCAndOthers.getUso_Continuo_Qtde_Prescrita() > 0)
                textQtdePrescriptionDoctor.setAmount(beanProductSNGPCAndOthers.getUso_Continuo_Qtde_Prescrita());
            // The end date is cleared and restored only when a phone number was also stored.
            // Otherwise it waits for updateDateContinuosUse or the picker.
            textDateContinuosUse.setValue(null);
            if (util.isStringNullOrEmpty(beanProductSNGPCAndOthers.getUso_Continuo_Telefone()) == false) {
                textPhone.setText(beanProductSNGPCAndOthers.getUso_Continuo_Telefone());
                if (beanProductSNGPCAndOthers.getUso_Continuo_Data_Termino() != null)
                    textDateContinuosUse.setValue(
                            LocalDate.ofInstant(beanProductSNGPCAndOthers.getUso_Continuo_Data_Termino().toInstant(), ZoneId.systemDefault()));
            }
            // A phone number from the selected customer is used only when none was stored on the
            // product.
            if(util.isStringNullOrEmpty(textPhone.getText()) && pdv.getCustomerSelected() !=null)
                textPhone.setText(pdv.getCustomerSelected().getPhone_Number());
        }
    }

    /**
     * Copies values from the first prescribed product of the sale into fields still empty, so
     * later items in one sale need not retype shared prescription, patient and buyer data. Each
     * group is touched only if its section is enabled.
     */
    private void updateFieldsByFirstProduct(ControllerDataPDV pdv) {
        // With no earlier prescribed product the method does nothing.
        BeanProduct beanProductSNGPCOthers = ControllerDataPDV.getInstance().getFirstProductPrescritor();
        if (beanProductSNGPCOthers != null) {
            BeanUtilPDV util = new BeanUtilPDV();
            // Takes the earlier item's prescriber only when none is chosen yet, so a prescriber
            // already loaded for this item is kept.
            if (gridLinePrescritor.isDisabled()==false) {
                if (beanPrescritor.getId_cfg120() <= 0)
                    beanPrescritor = beanProductSNGPCOthers.getSngpc_Prescritor();
                if(textPrescritor.getText().length() <=0) textPrescritor.setText(beanPrescritor.getName());
                // Two characters or fewer counts as empty, so a field holding only the state
                // prefix set during pre-fill is replaced by the earlier item's full number.
                if(textNrPrescription.getText().length() <=2) textNrPrescription.setText(beanProductSNGPCOthers.getSngpc_Num_Receita());
                if (textDatePrescription.getText().equalsIgnoreCase(""))
                {
                	if(beanProductSNGPCOthers.getSngpc_Data_Prescricao() !=null)
                		textDatePrescription.setText(util.formatDateToStr(beanProductSNGPCOthers.getSngpc_Data_Prescricao()));
                }
            }
            // Patient data is copied only when SNGPC control enabled the patient section. The
            // earlier item's sex code indexes SEXO_PACIENTE as in loadFieldsByExternalData.
            if (gridLinePatient.isDisabled() == false) {
                if (textBirthPatient.getText().equalsIgnoreCase("")){
                	if(beanProductSNGPCOthers.getSngpc_Nascimento_Paciente() !=null)
                		textBirthPatient.setText(util.formatDateToStr(beanProductSNGPCOthers.getSngpc_Nascimento_Paciente()));
                }
                if(textPatient.getText().equalsIgnoreCase("")) {
                    textPatient.setText(beanProductSNGPCOthers.getSngpc_Nome_Paciente());
                    comboBoxPatientSex.setValue(SEXO_PACIENTE[beanProductSNGPCOthers.getSngpc_Sexo_Paciente()]);
                }
            }
            // Skipped when the buyer section is disabled, for example by the PBM branch that
            // requires a registered customer. A state from the earlier item, when present,
            // overrides the current state choice.
            if (gridLineBuyer.isDisabled()==false) {
                if(textBuyerName.getText().equalsIgnoreCase("")) textBuyerName.setText(beanProductSNGPCOthers.getSngpc_Compr_Nome());
                if(textBuyerDocto.getText().equalsIgnoreCase("")) textBuyerDocto.setText(beanProductSNGPCOthers.getSngpc_Compr_Docto());
                if(util.isStringNullOrEmpty(beanProductSNGPCOthers.getSngpc_Compr_UF())==false) comboBoxBuyerUF.setValue(beanProductSNGPCOthers.getSngpc_Compr_UF());
            }
        }

    }

    /**
     * Returns the stage of the latest createAndShowSNGPC_Others call, or null before the first
     * call.
     */
    public Stage getStageScreen() {
        return window_Item_SNGPC_Others;
    }

    /**
     * One prescription type option. The index is the stored type code and the name is the combo
     * label.
     */
    private class BeanTypePrescription {
        private int index;
        private String name;

        /**
         * Starts at index 1 with a placeholder name. The build loop overwrites both through the
         * setters.
         */
        public BeanTypePrescription() {
            super();
            this.index = 1;// default
            this.name = "Faltou informar";
        }

        public BeanTypePrescription(int index, String name) {
            this.index = index;
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * ComboBox shows items through toString, so this returns the type name as the visible
         * label.
         */
        @Override
        public String toString() {
            return getName();
        }
    }

}
