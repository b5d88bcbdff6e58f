/*
 * Runs the main point-of-sale window in JavaFX: a search bar, item entry fields, the sale's item
 * table, status labels and F2–F12 function keys. Button clicks and keys mostly become Message
 * objects in the ControllerTasks singleton, and executeTasks drains that queue. Each message is
 * handed to a method that queries the application server (or the local database in server
 * contingency), opens a modal sub-screen, or changes the sale held in the ControllerDataPDV
 * singleton. Finishing a sale runs validate_InfosPDV, then the payment screen, then
 * processFinishSale, which issues an NFC-e or uploads a pre-sale and passes its result to
 * processReturnThread. PBM benefit sales go through the service held by ControllerDataPBM. The
 * expected call order is createComponents, then setStageScreen, then initPDV, which blocks until
 * the window closes.
 */
package br.com.quabeto.pdv.screens;
import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.components.IntegerField_Own;
import br.com.quabeto.pdv.beans.View_ProductsTable;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;
import br.com.quabeto.pdv.utils.BeanUtilPDV;
import br.com.quabeto.pdv.utils.Screen_Waiting;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import br.com.applive.nfe.certificado.Certificado;
import br.com.applive.nfe.certificado.CertificadoService;
import br.com.applive.nfe.engine.Nfe;
import br.com.applive.nfe.enumerators.AmbienteEnum;
import br.com.applive.nfe.enumerators.DocumentoEnum;
import br.com.applive.nfe.enumerators.EstadosEnum;
import br.com.applive.nfe.enumerators.ServicosEnum;
import br.com.applive.nfe.schema.consStatServ.TRetConsStatServ;
import br.com.applive.nfe.utils.ConfiguracoesNfe;
import br.com.applive.nfe.utils.ConfiguracoesUtil;
import br.com.applive.nfe.utils.WebServiceUtil;
import br.com.quabeto.pbm.ScreenPBM_001_ShowTextArea;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ProcessNFC_e;
import br.com.quabeto.pdv.main.MainApp;
import br.com.quabeto.pdv.utils.BeanCriptoPDV;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.util.Callback;
import javafx.util.Duration;
import javax.json.JsonArray;
import javax.json.JsonReader;

/**
 * Main screen: Sell (PDV Module)
 * Aplicativo para Emissor de Cupom Fiscal
 */
public class ScreenPDV {

    /**
     * Commands accepted by interpreteButtonClick, one switch branch each. The click handler and a
     * few internal paths build these together with a JSON parameter object; each branch reads only
     * the keys it needs.
     */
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

    /**
     * Identifiers placed in each button's user data. setUserData boxes the int to an Integer, and
     * the click handler compares with getUserData().equals(BTN_x), which boxes again and compares
     * by value, so the numbers must stay distinct across all buttons that share
     * eventHandlerClickOptions.
     */
    private static int BTN_ADD_ITEM_DETAIL = 1;
    private static int BTN_SEARCH_ITEM = 2;
    private static int BTN_F3 = 3;
    private static int BTN_F4 = 4;
    private static int BTN_F5 = 5;
    private static int BTN_F6 = 6;
    private static int BTN_F7 = 7;
    private static int BTN_F8 = 8;
    private static int BTN_F9 = 9;
    private static int BTN_F10 = 10;
    private static int BTN_F11 = 11;
    private static int BTN_F12 = 12;

    /**
     * Scene built by createComponents. The LOGOFF_PDV task closes its window, which ends the
     * showAndWait in initPDV.
     */
    private Scene scene_Main;
    /**
     * Set to true only by the LOGOFF_PDV task just before the window closes. initPDV resets it at
     * start and returns 1 when it is true, 0 otherwise, so the caller can tell a logoff from a
     * plain close.
     */
    private boolean bOnCloseShowLogin = false;
    /**
     * Guard for a pending cancellation of an earlier PBM transaction.
     * checkAndCancelPendenciaAllPBM sets it and process_ResultPBM_cancelFinishedTransactionPBM
     * clears it. While it is true, beginNewSale does not clear the PBM service instance, so the
     * cancelling service is not dropped in mid-call.
     */
    private boolean bTryingCancelPBM = false;

    /**
     * Regions of the main BorderPane, each built once in createComponents by its get_Panel_*
     * method.
     */
    private BorderPane root_Panel_Top, root_Panel_Left, root_Panel_Right, root_Panel_Botton, root_Main_Screen;
    private ToolBar toolbar_Top;
    /**
     * Operation-mode radios. get_Panel_Top puts them in one ToggleGroup, getPDVMode reads them,
     * and selecting either one starts a new sale through its listener.
     */
    private RadioButton radio_Pre_Sale = new RadioButton("Pré-venda"), radio_NFC_e = new RadioButton("NFC-e");
    /**
     * Right-panel summary labels. The L1 labels show the gross, saved and net totals written by
     * showItensSelectedForSale. C2_L2 shows the customer, agreement and payment text written by
     * showCustomerSelectedForSale.
     */
    private Label
            label_Info_Right_C1_L1,
            label_Info_Right_C2_L1,
            label_Info_Right_C3_L1,
            label_Info_Right_C1_L2,
            label_Info_Right_C2_L2;

    /**
     * Add-item button. Its user data routes it to the add branch of the shared handler. The
     * keyboard handlers fire it so Enter and a mouse click take the same path.
     */
    private Button button_AddItem;

    /**
     * Bottom information row: server and SEFAZ status, PDV id, operator and company.
     * setStatusSEFAZ rewrites the SEFAZ label whenever the contingency state changes.
     */
    private Label
            label_Info_Botton_Status_Live,
            label_Info_Botton_Status_SEFAZ,
            label_Info_Botton_PDV,
            label_Info_Botton_Collaborator,
            label_Info_Botton_Empresa;

    /**
     * Function-key buttons F3 to F12. handleFunctionKey fires these instead of calling their
     * actions directly, so keyboard and mouse both go through eventHandlerClickOptions.
     */
    private Button
            button_function_f3,
            button_function_f4,
            button_function_f5,
            button_function_f6,
            button_function_f7,
            button_function_f8,
            button_function_f9,
            button_function_f10,
            button_function_f11,
            button_function_f12;
    /**
     * Shows the logo of the active PBM. refreshLogoPBM changes only its CSS id, and beginNewSale
     * resets the id to an empty string.
     */
    private Button button_info_pbm;

    /**
     * General status message. It is final and built with the object, so updateMessageBotton can be
     * called before get_Panel_Botton places it in the layout.
     */
    private final Label label_Info_Botton_General_Msg = new Label();

    /**
     * Search input. Digits are treated as a barcode and other text as a description search. It
     * also shows the chosen product's name after a lookup.
     */
    private TextField textSearchBox;
    /**
     * Quantity input, limited to three characters in get_Panel_Left, so typed quantities go up to
     * 999.
     */
    private IntegerField_Own textQtde;
    /**
     * Unit price display. It is read-only and skipped by focus traversal.
     */
    private TextField textUnitValue;
    /**
     * Discount percentage input. It is editable only when the company flag cfg_descto_item is 1.
     */
    private CurrencyField_Own textPercDescto;
    /**
     * Item total input. On focus-in its current amount is stored in its user data, so
     * handleTotalItemValueKey can tell whether the operator changed it.
     */
    private CurrencyField_Own textTotalItemValue;

    /**
     * Singleton holding the sale: item list, selected product, customer and payments. It stays
     * null until createComponents assigns it, so nearly every method here depends on
     * createComponents having run.
     */
    private ControllerDataPDV controllerData = null;
    /**
     * Thread started by processFinishSale. isAliveThread checks it so a sale cannot be finished or
     * cancelled while that thread is alive.
     */
    private Thread thMasterPDV;
    /**
     * Main window. It is passed as owner to every modal sub-screen. initPDV installs the logoff
     * hook on it and blocks in showAndWait.
     */
    private Stage myWindowStage;

    /**
     * Snapshot of controllerData.getHashPimpleForDiscount(). The DISPLAY_CUSTOMER_SALE task
     * recalculates discounts only when the current hash differs from it. beginNewSale refreshes it
     * so an empty sale is not recalculated.
     */
    private String sActualPimpleForDiscount = "";

    /**
     * Rows behind the item TableView. showItensSelectedForSale clears and rebuilds it from the
     * sale list on every refresh.
     */
    private ObservableList<View_ProductsTable> dataViewProducts = FXCollections.observableArrayList();

    /**
     * Sub-screen helpers, each built once and reused. Every show* method stores the new Stage in
     * its helper through setStageScreen, which lets the CLOSE_SCREEN_PDV task close it later by
     * class name.
     */
    private Screen_Waiting screen_waiting = new Screen_Waiting();
    private ScreenPDV_DailyCashierOffLine screen_DailyOffLine = new ScreenPDV_DailyCashierOffLine();
    private ScreenPDV_Payments screen_Payments = new ScreenPDV_Payments();
    private ScreenPDV_ItemSelect screen_ItemSelect = new ScreenPDV_ItemSelect();
    private ScreenPDV_CrossSelling screen_Cross_Selling = new ScreenPDV_CrossSelling();
    private ScreenPDV_Customer screen_Customer = new ScreenPDV_Customer();
    private ScreenPDV_DeliveryRecipient screen_DeliveryRecipient = new ScreenPDV_DeliveryRecipient();
    private ScreenPDV_GeneralOptions screen_GeneralOptions = new ScreenPDV_GeneralOptions();
    private ScreenPDV_TablePreSale screen_TablePreSale = new ScreenPDV_TablePreSale();
    private ScreenPDV_ItemSNGPCOthers screen_SNGPC_OthersItem = new ScreenPDV_ItemSNGPCOthers();
    private ScreenPDV_ItemExtraDiscount screen_ExtraDiscount = new ScreenPDV_ItemExtraDiscount();
    private ScreenPDV_RemovePreSale screen_RemovePreSale = new ScreenPDV_RemovePreSale();
    private ScreenPDV_LinkPrescription screen_LinkProtocol = new ScreenPDV_LinkPrescription();
    private ScreenPDV_TableProduct screen_TableProducts = new ScreenPDV_TableProduct();

    /**
     * FIFO queue of product payloads waiting to be added, filled by addItemToProspectProductSale.
     * executeNextToProspectProductSale removes index 0 and queues it as FIND_AND_ADD_ITEM_TO_SALE.
     * Each successful add pulls the next one, so the queue drains one item at a time.
     */
    private List<JsonObject> listProspectProduct = new ArrayList<>();

    // 0 = pré-venda, 1 = NFC-e, -1 = nenhum modo selecionado
    private int getPDVMode() {
        // Pre-sale is tested first. Because both radios share one toggle group, at most one can be
        // selected, so -1 appears only when neither is selected, as before initPDV picks a mode.
        if (radio_Pre_Sale.isSelected()) {
            return 0;
        }
        if (radio_NFC_e.isSelected()) {
            return 1;
        }
        return -1;
    }

    /**
     * atualizar mensagem geral do rodapé
     */
    public void updateMessageBotton(String msg) {
        // A non-empty message switches the label to the bold style id and an empty one restores
        // the normal id, so clearing the status with an empty string also resets the styling. A
        // null msg fails on length().
        if (msg.length() > 0) {
            label_Info_Botton_General_Msg.setId("Label_Botton_General_Msg_Bold");
        } else {
            label_Info_Botton_General_Msg.setId("Label_Botton_General_Msg");
        }
        label_Info_Botton_General_Msg.setText(msg);
    }

    /**
     * interpretar comando recebido conforme solicitação
     */
    public void interpreteButtonClick(ENUM_EVENT_PROCESS_PDV pdv, JsonObject jsonParams) {
        // Dispatcher for the commands in ENUM_EVENT_PROCESS_PDV. Most branches just open a screen.
        // The payment branch is a chain of guards that must all pass before the payment screen
        // opens.
        ConfigurationApp applicationAccessPrivileges = ConfigurationApp.getInstance();
        switch (pdv) {
            case FIND_PRODUCT_BY_TEXT:
                // A text search without "text_search" is rejected with a warning instead of
                // opening an empty product table.
                if (!jsonParams.containsKey("text_search")) {
                    applicationAccessPrivileges.showMsg(
                            "Faltou parâmetro",
                            "Para procurar um item, o parâmetro json 'text_search' deve ser enviado",
                            Alert.AlertType.WARNING);
                    return;
                }
                showTableTextSearch(jsonParams);
                break;

            case SHOW_DAILY_CASHIER_PDV:
                showDailyCashier();
                break;
            case SHOW_SCREEN_CUSTOMER:
                showScreenCustomer(jsonParams);
                break;
            case SHOW_SCREEN_DELIVERY_RECIPIENT:
                showScreenDeliveryRecipient(jsonParams);
                break;
            case GLOBAL_OPTIONS:
                showScreenOptions(jsonParams);
                break;

            case SHOW_SEARCH_PRE_SALE:
                showScreenSearchPreSale(jsonParams);
                break;

            case PROCESS_PAYMENTS_OTHERS:
                // F4 guards run in order: pending extra-discount requests, queued prospect items,
                // an unadded selected product, then the full sale validation. Each one returns
                // early, so the payment screen opens only when all pass.
                int countProductsWaitingExtraDiscount = controllerData.countProductsWaitingExtraDiscount();
                if (countProductsWaitingExtraDiscount > 0) {
                    // The operator can decline the refresh and stay in the sale. If they accept,
                    // the server is polled and the method still returns, so F4 must be pressed
                    // again after the requests are settled.
                    if (!applicationAccessPrivileges.question(
                            "requisição de desconto extra pendente",
                            "Existe " + countProductsWaitingExtraDiscount + " requisição(oes) "
                            + "referente a desconto extra/arredondamento pendente de "
                            + "aprovação. \n"
                            + "Para continuar, será necessário sua analise seja aprovada ou rejeitada.",
                            "Efetuar uma verificação atualizada agora?")) {
                        return;
                    }
                    requestAndUpdateExtraDiscountServer();
                    return;
                }

                // Queued items must reach the sale before payment. The next one is started here,
                // and the operator presses F4 again after the queue is empty.
                if (listProspectProduct.size() > 0) {
                    applicationAccessPrivileges.showMsg(
                            "Itens pendente de Adição na fita detalhe",
                            "Existem " + listProspectProduct.size() + " item(ns) pendente de "
                            + "Adição na fita detalhe. Agora vou "
                            + "processar o próximo. Para remover os itens de tal processo, "
                            + "pressionar F10 - Opções",
                            Alert.AlertType.INFORMATION);

                    executeNextToProspectProductSale();
                    return;
                }

                // A product shown in the entry fields but not yet added blocks payment, so it is
                // not silently left out of the sale.
                if (controllerData.getBeanProductSelected() != null) {
                    applicationAccessPrivileges.showMsg(
                            "Item em edição",
                            "Existe produto selecionado pendente de Adição na fita detalhe. "
                            + "Pressionar o botão de comando ADICIONAR... ou, se for o caso, "
                            + "remover tal item pressionando F10 - Opções...",
                            Alert.AlertType.INFORMATION);

                    executeNextToProspectProductSale();
                    return;
                }

                // validate_InfosPDV may run a whole PBM transaction. That is why the table is
                // refreshed and the status line cleared right after, whatever the outcome.
                BeanUtilPDV utilPDV = new BeanUtilPDV();
                JsonObject jo_errors = validate_InfosPDV(utilPDV);
                System.out.println("fim validate_InfosPDV");
                showItensSelectedForSale();
                updateMessageBotton("");
                // Result codes: "+" passes, "-" is an error dialog, and any other value (the code
                // uses "I") is an information dialog. Both non-"+" cases stop before the payment
                // screen.
                if (!jo_errors.getString("result").equalsIgnoreCase("+")) {
                    if (jo_errors.getString("result").equalsIgnoreCase("-")) {
                        applicationAccessPrivileges.showMsg(
                                "Validação",
                                jo_errors.getString("msg"),
                                Alert.AlertType.ERROR);
                    } else {
                        applicationAccessPrivileges.showMsg(
                                "Validação",
                                jo_errors.getString("msg"),
                                Alert.AlertType.INFORMATION);
                    }
                    // The "open_f10" code comes from the SNGPC prescription check. Firing F10
                    // opens the options screen where the prescription can be attached.
                    if (jo_errors.containsKey("code")
                            && jo_errors.getString("code").equalsIgnoreCase("open_f10")) {
                        button_function_f10.fire();
                    }
                    return;
                }
                // Reached only after every guard above has passed.
                showScreenPayments(jsonParams);
                break;

            case SHOW_INDEX_SELECT_ITEM:
                // Changing quantity, removing an item or asking for an extra discount all need an
                // item to pick from, so an empty sale gets a warning instead of the index picker.
                if (controllerData.getListProductsPDV().size() <= 0) {
                    applicationAccessPrivileges.showMsg(
                            "Sem itens na fita detalhe",
                            "Para ser possível processar tal solicitação, deve constar pelo "
                            + "menos um item na fita detalhe",
                            Alert.AlertType.WARNING);
                    return;
                }
                showScreenIndexItem(jsonParams);
                break;
            case SET_PDV_CONTINGENCY:
                // Passes 1 in NFC-e mode and 0 otherwise. trySetPDVContingencyMode only queries
                // SEFAZ for 1 and shows a warning for anything else.
                trySetPDVContingencyMode((radio_NFC_e.isSelected() ? 1 : 0));
                break;

            case CLEAR_ITENS_PROSPECT:
                clearItemToProspectProductSale();
                break;

            default:
                break;
        }
    }

    /**
     * Evento para o click do mouse em quaisquer botões situados no topo
     */
    EventHandler eventHandlerClickOptions = new EventHandler<ActionEvent>() {
        // Handler shared by the search, add-item and F3 to F12 buttons. It picks a branch by the
        // button's user data, and each branch consumes the event and returns. Any exception is
        // shown and logged instead of propagating into JavaFX.
        public void handle(ActionEvent event) {
            ConfigurationApp applicationAccessPrivileges = ConfigurationApp.getInstance();
            try {
                // Only Button sources carry the BTN_x user data that the branches compare against.
                if (!(event.getSource() instanceof Button)) {
                    return;
                }
                JsonObjectBuilder jsonBuilderParams = Json.createObjectBuilder();

                ControllerTasks controllerTasks = ControllerTasks.getInstance();

                // Search button, also fired by Enter in the search field.
                if (((Button) event.getSource()).getUserData().equals(BTN_SEARCH_ITEM)) {
                    BeanUtilPDV utilPDV = new BeanUtilPDV();
                    // Text made only of digits is taken as a barcode. For example "7891000100103"
                    // passes this test, while "dipirona 500" or "" go to the description search
                    // further down.
                    if (textSearchBox.getText().length() > 0 && utilPDV.getOnlyNumbers(textSearchBox.getText()).equals(textSearchBox.getText())) {
                        // A barcode equal to the company's configured delivery code
                        // (cfg_dlry_gtin_ean) opens the delivery screen instead of a product
                        // lookup.
                        if (utilPDV.getOnlyNumbers(textSearchBox.getText()).equalsIgnoreCase(applicationAccessPrivileges.getJsonCompany().getString("cfg_dlry_gtin_ean"))) {
                            // usuário quer fazer uma entrega
                            textSearchBox.clear();
                            interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_SCREEN_DELIVERY_RECIPIENT,
                                    Json.createObjectBuilder().build());
                        } else {
                            // leitura de produto
                            jsonBuilderParams.add("id_est120", 0);
                            jsonBuilderParams.add("id_est125", utilPDV.getOnlyNumbers(textSearchBox.getText()));
                            // false means the product is only loaded into the entry fields.
                            // executeFindProductById then waits for quantity or discount input
                            // when those fields are editable.
                            jsonBuilderParams.add("add_item_now_detail", false);
                            Message message = new Message();
                            message.setJsonValues(jsonBuilderParams.build());
                            message.setMessageType(MessageType.FIND_AND_ADD_ITEM_TO_SALE);
                            controllerTasks.addTask(message);
                            // The queued message is processed right away instead of waiting for
                            // another trigger.
                            executeTasks("procurar e adicionar item - pdv");
                        }
                        event.consume();
                        return;
                    }
                    // Reached by non-numeric text and by an empty search box. Both open the
                    // description search window.
                    jsonBuilderParams.add("text_search", textSearchBox.getText());
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.FIND_PRODUCT_BY_TEXT, jsonBuilderParams.build());
                    event.consume();
                    return;
                }

                if (((Button) event.getSource()).getUserData().equals(BTN_ADD_ITEM_DETAIL)) {
                    // adicionar item a fita detalhe
                    jsonBuilderParams.add("qtde", textQtde.getAmount().intValue());
                    // When the discount field is read-only, no discount_user is sent, so
                    // addItemDetail keeps the app discount and skips the markup-floor check.
                    if (textPercDescto.isEditable()) {
                        jsonBuilderParams.add(
                                "discount_user",
                                Double.toString(textPercDescto.getAmount().doubleValue()));
                    }
                    // delegar a adição do item à fila de tarefas
                    Message message = new Message();
                    message.setJsonValues(jsonBuilderParams.build());
                    message.setMessageType(MessageType.ADD_ITEM_TO_SALE);
                    controllerTasks.addTask(message);
                    executeTasks("adicionar item pdv");
                    event.consume();
                    return;
                }

                // F3 abandons the whole sale after confirmation.
                if (((Button) event.getSource()).getUserData().equals(BTN_F3)) {
                    // cancelar cupom
                    cancelSale();
                    event.consume();
                    return;
                }

                // F4 runs the payment guards in interpreteButtonClick.
                if (((Button) event.getSource()).getUserData().equals(BTN_F4)) {
                    // outras modalidades de pagamento
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.PROCESS_PAYMENTS_OTHERS,
                            Json.createObjectBuilder().build());
                    event.consume();
                    return;
                }

                // F5 opens the customer and payment-intent screen.
                if (((Button) event.getSource()).getUserData().equals(BTN_F5)) {
                    // dados do cliente
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_SCREEN_CUSTOMER,
                            Json.createObjectBuilder().build());
                    event.consume();
                    return;
                }

                // F6 makes the quantity field editable for the selected product. With no product
                // selected, canEditQtdeByProductConfigs returns true, so the field is enabled
                // anyway.
                if (((Button) event.getSource()).getUserData().equals(BTN_F6)) {
                    // verificar se é possível alterar a qtde do item...
                    if (!canEditQtdeByProductConfigs(controllerData.getBeanProductSelected())) {
                        // Lot-controlled and SNGPC items get their quantity from the sum of their
                        // lots, so the global quantity field is locked for them.
                        applicationAccessPrivileges.showMsg(
                                "Impossível alterar",
                                "O item em questão controla lotes e seus vencimentos e/ou pertence "
                                + "ao processo de controle de SNGPC. Dessa forma, sua quantidade é "
                                + "medida através da soma dos lotes e não pode ser informada globalmente",
                                Alert.AlertType.WARNING);
                        textQtde.setEditable(false);
                        return;
                    }

                    textQtde.setEditable(true);
                    textQtde.requestFocus();
                    event.consume();
                    return;
                }

                if (((Button) event.getSource()).getUserData().equals(BTN_F7)) {
                    // desconto extra/arredondamento
                    if (applicationAccessPrivileges.isContingenciaQuabeTo()) {
                        applicationAccessPrivileges.showMsg(
                                "QuabeTo OFF-LINE",
                                "O aplicativo consta OFFLINE e sem conexão com a QUABETO, impedindo obter a "
                                + "listagem de colaboradores que terá acesso ou não a tal liberacao, etc",
                                Alert.AlertType.ERROR);
                        return;
                    }
                    // The company setting cfg_perm_descto_extra must be exactly 1 for extra
                    // discounts.
                    if (applicationAccessPrivileges.getJsonCompany().getInt("cfg_perm_descto_extra") != 1) {
                        applicationAccessPrivileges.showMsg(
                                "Sem acesso",
                                "O aplicativo está configurado para impedir efetuar descontos extra/arredondamentos "
                                + "na pré-venda/NFC-e. Para configurar, acesse FILIAIS -> "
                                + "Configurações -> Processual pré-venda/NFC-e",
                                Alert.AlertType.ERROR);
                        return;
                    }
                    // The picker receives "cmd" and "info". F8 and F9 build the same payload with
                    // a different cmd.
                    jsonBuilderParams = Json.createObjectBuilder();
                    jsonBuilderParams.add("cmd", "extra_discount");
                    jsonBuilderParams.add("info", "Informar desconto extra");
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_INDEX_SELECT_ITEM, jsonBuilderParams.build());
                    event.consume();
                    return;
                }

                // F8 picks an item in the sale and changes its quantity.
                if (((Button) event.getSource()).getUserData().equals(BTN_F8)) {
                    // alterar qtde do item
                    jsonBuilderParams = Json.createObjectBuilder();
                    jsonBuilderParams.add("cmd", "change_qtde");
                    jsonBuilderParams.add("info", "Alterar a quantidade de um item");
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_INDEX_SELECT_ITEM, jsonBuilderParams.build());
                    event.consume();
                    return;
                }

                // F9 picks an item in the sale to remove it.
                if (((Button) event.getSource()).getUserData().equals(BTN_F9)) {
                    // remover item da fita detalhe
                    jsonBuilderParams = Json.createObjectBuilder();
                    jsonBuilderParams.add("cmd", "remove_item");
                    jsonBuilderParams.add("info", "Remover item da fita detalhe");
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_INDEX_SELECT_ITEM, jsonBuilderParams.build());
                    event.consume();
                    return;
                }

                // F10 options. The options screen receives the current mode, the prospect queue
                // size only when it is non-empty, and an "item_selected" flag only when a product
                // is pending. It can offer to clear those.
                if (((Button) event.getSource()).getUserData().equals(BTN_F10)) {
                    // opções gerais
                    jsonBuilderParams = Json.createObjectBuilder();
                    jsonBuilderParams.add("modo_pdv", getPDVMode());
                    if (listProspectProduct.size() > 0) {
                        jsonBuilderParams.add("count_itens_prospect", listProspectProduct.size());
                    }
                    if (controllerData.getBeanProductSelected() != null) {
                        jsonBuilderParams.add("item_selected", "yes");
                    }
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.GLOBAL_OPTIONS, jsonBuilderParams.build());
                    event.consume();
                    return;
                }

                // F11 searches saved pre-sales. The mode is passed along because loading differs
                // between pre-sale and NFC-e.
                if (((Button) event.getSource()).getUserData().equals(BTN_F11)) {
                    // pré-vendas salvas...
                    jsonBuilderParams = Json.createObjectBuilder();
                    jsonBuilderParams.add("modo_pdv", getPDVMode());
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_SEARCH_PRE_SALE, jsonBuilderParams.build());
                    event.consume();
                    return;
                }

                // F12 opens the delivery screen, the same one the delivery barcode opens.
                if (((Button) event.getSource()).getUserData().equals(BTN_F12)) {
                    // processo de entrega
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_SCREEN_DELIVERY_RECIPIENT,
                            Json.createObjectBuilder().build());
                    event.consume();
                    return;
                }

            } catch (Exception e) {
                // Failures in any branch end here. The message is shown and logged, and the sale
                // state stays as the failing branch left it.
                e.printStackTrace();
                applicationAccessPrivileges.showMsg("Falha em eventHandlerClickOptions", e.getMessage(), Alert.AlertType.ERROR);
                applicationAccessPrivileges.addMsgToLog("eventHandlerClickOptions", e.getMessage());
            }
        }
    };




    /**
     * Adds controllerData's selected product to the sale. It returns JSON with "result" "+" on
     * success, or "-" with a "msg" on any rule failure or exception. On "-" nothing is added and
     * the selection stays, so the operator can fix the input and try again.
     */
    private JsonObject addItemDetail(JsonObject jsonObj){
            JsonObjectBuilder  jsonB = Json.createObjectBuilder();
            ConfigurationApp config = ConfigurationApp.getInstance();
            try{
                
                // A "qtde" key must be present and positive. 0 or a negative value is refused
                // before any product check.
                if (jsonObj.containsKey("qtde") == false){
                    jsonB.add("result", "-");
                    jsonB.add("msg", "Para adicionar um item na fita detalhe, o parâmetro json 'qtde' deve ser enviado");
                    return jsonB.build();
                }
                if (jsonObj.getInt("qtde") <=0 ){
                    jsonB.add("result", "-");
                    jsonB.add("msg", "Para adicionar um item, informe a quantidade");
                    return jsonB.build();
                }
                
                int nQtde = jsonObj.getInt("qtde");
                // -1 stands for "no discount typed by the operator". Only a positive value reaches
                // the discount check below.
                double nDescontoPermitidoGerencia = -1;
                if (jsonObj.containsKey("discount_user"))
                    nDescontoPermitidoGerencia = Double.parseDouble(jsonObj.getString("discount_user"));

                
                // The product comes from controllerData rather than from the JSON, so a product
                // must be selected before this call.
                if (controllerData.getBeanProductSelected() == null){
                    jsonB.add("result", "-");
                    jsonB.add("msg", "Selecione um item para continuar");
                    return jsonB.build();                                        
                }


                // Only a typed discount above the app's own percentage is checked. A lower or
                // equal one is neither checked nor stored here and keeps any user discount set
                // earlier, for example by the discount field's focus-out handler.
                if (nDescontoPermitidoGerencia > 0 ){
                    if (nDescontoPermitidoGerencia > controllerData.getBeanProductSelected().getPercentDiscountApp() ){
                        BeanUtilPDV beanUtilPDV = new BeanUtilPDV ();
                        // Net unit price after the typed percentage, compared below with the
                        // product's minimum price (the CMV plus markup floor named in the
                        // message).
                        double nValorLiquidoWithDiscount = beanUtilPDV.caluleLiquidValueFromPercentual( nDescontoPermitidoGerencia, controllerData.getBeanProductSelected().getValueForSaleUnit());
                        /*
                            Se o valor do produto com o desconto do colaborador for menor, não permitir
                        */
                        if (nValorLiquidoWithDiscount < controllerData.getBeanProductSelected().getValueMinimumForSaleUnit()){
                             jsonB.add("msg", "O percentual do desconto consta acima do permitido pelo resultado CMV + INDICE MARKUP. Para ofertar maiores superiores a tal regra, informe todos os itens e pressiona F7 (Mediante desbloqueio gerencial)");
                             jsonB.add("result", "-");
                             return jsonB.build();                            
                        }else
                            controllerData.getBeanProductSelected().setPercentDiscountUser(nDescontoPermitidoGerencia);                                    
                    }
                }
                // Pendências de lote, SNGPC, receita ou uso contínuo exigem a tela de informações do item
                if (controllerData.getBeanProductSelected().isPendenciaInfoLotes() || controllerData.getBeanProductSelected().isPendenciaInfoSNGPC() || controllerData.getBeanProductSelected().isPendenciaInfoDadosBasicosReceita() || controllerData.getBeanProductSelected().isPendenciaInfoUsoContinuo() ){                
                    if (showScreenSNGPC_OthersItem(controllerData.getBeanProductSelected(), false) == false){
                        jsonB.add("msg", "Pendência SNGPC e demais informações do item");
                        jsonB.add("result", "-");
                        return jsonB.build();                            
                    }else{
                        controllerData.setBeanProductSelected(screen_SNGPC_OthersItem.getFilledProduct());
                        nQtde = screen_SNGPC_OthersItem.getFilledProduct().getQtdeSale();
                    }                    
                }                
                
                // -1 means the product goes in as a new line. A matching id_est120 already in the
                // sale gives its sequence instead.
                int nSequencia = -1;
                int sz_id_est120  = controllerData.getBeanProductSelected().getId_est120();
                // Adding a product already in the sale merges into its line. For example, 2 units
                // already there plus 3 typed makes a sale quantity of 5 on the same sequence.
                BeanProduct product = controllerData.getProductById(sz_id_est120);
                if (product != null){
                     controllerData.getBeanProductSelected().setQtdeSale(product.getQtdeSale() + nQtde);
                     nSequencia = product.getSequenceView();
                 }
                 else
                     controllerData.getBeanProductSelected().setQtdeSale(nQtde);

                 // An id_cfg104 of 0 or less is filled from the logged session, so every line
                 // carries one.
                 if (controllerData.getBeanProductSelected().getId_cfg104() <= 0 )
                     controllerData.getBeanProductSelected().setId_cfg104(config.getSessionLogged().getInt("id_cfg104"));
                 
                 // The stock check uses the merged quantity. With stock 4, 2 already sold and 3
                 // typed, 5 > 4 refuses the add, while 2 more would pass.
                 if (controllerData.getBeanProductSelected().isPermitNegativStoke() == false){
                    if (controllerData.getBeanProductSelected().getQtdeSale() > controllerData.getBeanProductSelected().getQtdeStoke()){
                        jsonB.add("msg", "O aplicativo está configurado para EVITAR ESTOQUE NEGATIVO. A quantidade informada é superior à quantidade em estoque atual");
                        jsonB.add("result", "-");
                        return jsonB.build();                            
                    }
                 }
                 
                // Only after every check passes is the product written to the sale. The success
                // event then clears the entry fields and continues any queued work.
                controllerData.addItemToSale(controllerData.getBeanProductSelected(), nSequencia);
                this.event_Success_Added_Product(controllerData.getBeanProductSelected());
                jsonB.add("result", "+");
             }catch(Exception ex){
                ex.printStackTrace();
                jsonB.add("result", "-");
                jsonB.add("msg", "Falha em addItemDetail " + ex.getMessage());        
            }
        return jsonB.build();                    
    }
    
    /**
     * After a successful add it resets the entry fields, refreshes the table, offers cross-selling
     * once per product and starts the next queued prospect item. That last step is what drains the
     * prospect queue one item per add.
     */
    private void event_Success_Added_Product(BeanProduct product){
            ConfigurationApp config = ConfigurationApp.getInstance();
            try{
                // Clears the selection before the refresh, so the entry fields no longer show the
                // product just added.
                beginNewItem();

                showItensSelectedForSale();

                if (product.isLinkCrossSelling()){
                    // The cross-selling screen remembers products it already showed. beginNewSale
                    // clears that memory, so each product shows its suggestions at most once per
                    // sale.
                    if (screen_Cross_Selling.isAlreadyDisplayed(product.getId_est120()) == false){
                        JsonObjectBuilder  jsonBuilder = Json.createObjectBuilder();
                        jsonBuilder.add("id_est120", product.getId_est120());
                        jsonBuilder.add("description", product.getDescription() + " " + product.getApresentation());
                        executeListItensCrossSelling(jsonBuilder.build());
                    }                    
                }

                // Runs even when no cross-selling was shown, so prospect items queued earlier keep
                // flowing.
                executeNextToProspectProductSale();
            }catch(Exception ex){
                ex.printStackTrace();
                config.showMsg("Falha em event_Success_Added_Product", ex.getMessage(), AlertType.ERROR);
                config.addMsgToLog("event_Success_Added_Product", ex.getMessage() );
            }
    }
        
    /**
     * Runs an external program from root_path/lib/pbm_001 with " --identificacao". Its standard
     * output ("result_so") is shown in a text area for the operator to copy. A result other than
     * "+" shows its "msg" instead.
     */
    private void showDNAFarmaciaPopular(){
            ConfigurationApp config = ConfigurationApp.getInstance();
            try{
                BeanUtilPDV beanUtilPDV = new BeanUtilPDV();
                JsonObject jsonObj = beanUtilPDV.runCMDandGetResult(config.getConfigFile().getProperty("root_path") + File.separator + "lib" + File.separator + "pbm_001" + File.separator + "gbasmsb.exe", " --identificacao");
                if (jsonObj.getString("result").equalsIgnoreCase("+") == false){
                    config.showMsg("Falha ao processar DNA farmácia popular", jsonObj.getString("msg"), AlertType.ERROR);
                    return;                
                }
                ScreenPBM_001_ShowTextArea screen_DNA = new ScreenPBM_001_ShowTextArea();
                screen_DNA.showTextArea(jsonObj.getString("result_so"), "Copiar e colar no site da Farmácia POPULAR");
            }catch(Exception ex){
                ex.printStackTrace();
                config.showMsg("Falha em showDNAFarmaciaPopular",  ex.getMessage(), AlertType.ERROR);
                config.addMsgToLog("showDNAFarmaciaPopular", ex.getMessage());
            }
    }
    
     
    /**
     * Drains the shared task queue. The loop re-reads the list size on each pass, so tasks added
     * by handlers during the pass are handled in the same pass. Each task is marked complete
     * before its handler runs, so a handler that re-enters this method (synchronized allows
     * re-entry on the same thread) does not run it twice. Exceptions stop the pass, and the rest
     * are left for the next call.
     */
    public synchronized void executeTasks(String msg){
        ConfigurationApp config = ConfigurationApp.getInstance();
        try{
            ControllerTasks controller = ControllerTasks.getInstance();
            config.addMsgToLog("executeTasks", " SIZE: " + controller.getListTasks().size());
            // Snapshot of the newest task. After the loop it is compared with the current newest
            // to detect tasks queued during this pass.
            Message theLast = controller.getLastAdded();
            for (int pos=0; pos<controller.getListTasks().size(); pos++){
                Message task = controller.getListTasks().get(pos);
                if (task.isCompleted() == false){                    
                    JsonObject jsonResp = null;
                    BeanProduct product = null;
                    
                    switch (task.getMessageType()){                        
                        // Closes the sub-screen whose fully qualified class name is in "screen".
                        // Only a matching branch marks the task complete, so a name that matches
                        // none of these leaves it incomplete in the list.
                        case CLOSE_SCREEN_PDV:
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_DeliveryRecipient.class.getName()) ){
                                controller.setCompleteTask(task);
                                screen_DeliveryRecipient.getStageScreen().close();
                            }
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_RemovePreSale.class.getName()) ){
                                controller.setCompleteTask(task);
                                screen_RemovePreSale.getStageScreen().close();
                            }
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_CrossSelling.class.getName()) ){
                                controller.setCompleteTask(task);
                                screen_Cross_Selling.getStageScreen().close();
                            }                            
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_ItemSNGPCOthers.class.getName()) ){
                                controller.setCompleteTask(task);
                                screen_SNGPC_OthersItem.getStageScreen().close();
                            }
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_ItemSelect.class.getName()) ){
                                controller.setCompleteTask(task);
                                screen_ItemSelect.getStageScreen().close();
                            }
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_Customer.class.getName()) ){
                                controller.setCompleteTask(task);
                                screen_Customer.getStageScreen().close();
                            }
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_GeneralOptions.class.getName()) ){
                                controller.setCompleteTask(task);
                                screen_GeneralOptions.getStageScreen().close();
                            }                            
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_ItemExtraDiscount.class.getName()) ){
                                controller.setCompleteTask(task);
                                screen_ExtraDiscount.getStageScreen().close();
                            }
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_LinkPrescription.class.getName()) ){
                                controller.setCompleteTask(task);
                                screen_LinkProtocol.getStageScreen().close();
                            }  
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_Payments.class.getName()) ){
                                controller.setCompleteTask(task);
                                screen_Payments.getStageScreen().close();
                            }                            
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_TableProduct.class.getName()) ){
                                controller.setCompleteTask(task);
                                 screen_TableProducts.getStageScreen().close();
                            }
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_DailyCashierOffLine.class.getName()) ){
                                controller.setCompleteTask(task);
                                 screen_DailyOffLine.getStageScreen().close();
                            }     
                            if (task.getJsonValues().getString("screen").equalsIgnoreCase(ScreenPDV_TablePreSale.class.getName()) ){
                                controller.setCompleteTask(task);
                                 screen_TablePreSale.getStageScreen().close();
                            }
                            
                            break;            
                        // Sends the remove-pre-sale request with the collaborator data the removal
                        // screen collected.
                        case REQUEST_REMOVE_PRE_SALE:
                            controller.setCompleteTask(task);
                            this.tryRequestRemovePreSale(task.getJsonValues());
                        break;        
                        // Loads a saved pre-sale by id. Only a "-" result is shown, because the
                        // other outcome either loads the sale or queues a check task that this
                        // same loop then picks up.
                        case FIND_PRE_SALE_BY_ID:
                            controller.setCompleteTask(task);                        
                            jsonResp = executeFindPreSale(task.getJsonValues());
                            if (jsonResp.getString("result").equalsIgnoreCase("-"))
                                config.showMsg("Falha carregando pré-venda", jsonResp.getString("msg"), AlertType.ERROR);
                        break;        
                        // Opens the item-by-item check for a pre-sale loaded in NFC-e mode. The
                        // sale is filled only if the check succeeds.
                        case VALIDATE_ITENS_FROM_PRE_VENDA_TO_NFCE:
                            controller.setCompleteTask(task);
                            showCheckPreSaleItems(task.getJsonValues());
                        break;
                        // Copies the request into a fresh builder. The optional external fields
                        // (PBM prices, prescription data) are passed on only when present, so
                        // executeFindProductById can tell "absent" from a value.
                        case FIND_AND_ADD_ITEM_TO_SALE:
                            controller.setCompleteTask(task);
                            JsonObjectBuilder jsonProduct = Json.createObjectBuilder();
                            jsonProduct.add("id_est120", task.getJsonValues().getInt("id_est120"));
                            jsonProduct.add("id_est125", task.getJsonValues().getString("id_est125"));
                            // Without an explicit "qtde" the current quantity field is used, so a
                            // barcode read takes whatever quantity the operator typed first.
                            if (task.getJsonValues().containsKey("qtde"))
                                jsonProduct.add("qtde", task.getJsonValues().getInt("qtde"));
                            else
                                jsonProduct.add("qtde", this.textQtde.getAmount().intValue());
                            if (task.getJsonValues().containsKey("add_item_now_detail"))
                                jsonProduct.add("add_item_now_detail", task.getJsonValues().getBoolean("add_item_now_detail"));

                            if (task.getJsonValues().containsKey("vlr_unit_external"))
                                jsonProduct.add("vlr_unit_external", task.getJsonValues().getJsonNumber("vlr_unit_external"));
                            if (task.getJsonValues().containsKey("discount_external"))
                                jsonProduct.add("discount_external", task.getJsonValues().getString("discount_external"));
                            if (task.getJsonValues().containsKey("use_melhor_desconto_pro_cliente"))
                                jsonProduct.add("use_melhor_desconto_pro_cliente", task.getJsonValues().getBoolean("use_melhor_desconto_pro_cliente"));
                            if (task.getJsonValues().containsKey("ignorar_preco_unitario_pbm"))
                                jsonProduct.add("ignorar_preco_unitario_pbm", task.getJsonValues().getBoolean("ignorar_preco_unitario_pbm"));
                            if (task.getJsonValues().containsKey("num_crm_external"))
                                jsonProduct.add("num_crm_external", task.getJsonValues().getInt("num_crm_external"));                            
                            if (task.getJsonValues().containsKey("qtde_external"))
                                jsonProduct.add("qtde_external", task.getJsonValues().getInt("qtde_external"));                            
                            if (task.getJsonValues().containsKey("permite_alterar_qtde_external"))
                                jsonProduct.add("permite_alterar_qtde_external", task.getJsonValues().getBoolean("permite_alterar_qtde_external"));                            
                            if (task.getJsonValues().containsKey("uf_crm_external"))
                                jsonProduct.add("uf_crm_external", task.getJsonValues().getString("uf_crm_external"));                            
                            if (task.getJsonValues().containsKey("type_crm_external"))
                                jsonProduct.add("type_crm_external", task.getJsonValues().getString("type_crm_external"));                            
                            if (task.getJsonValues().containsKey("date_prescr_crm_external"))
                                jsonProduct.add("date_prescr_crm_external", task.getJsonValues().getString("date_prescr_crm_external"));                            


                            // "-" is shown here. "I" means the lookup stopped for operator input
                            // or queued a follow-up task, and "+" means an ADD_ITEM_TO_SALE task
                            // was queued, which this loop handles next.
                            jsonResp = executeFindProductById(jsonProduct.build());
                            if (jsonResp.getString("result").equalsIgnoreCase("-"))
                                config.showMsg("Falha procurando item", jsonResp.getString("msg"), AlertType.ERROR);   
                            if (jsonResp.getString("result").equalsIgnoreCase("I") ){
                            }
                        break;                        
                        // Fetches the collaborators who may authorize removal and opens the
                        // removal screen.
                        case GET_COLLABORATOR_REMOVE_PRE_SALE:
                             controller.setCompleteTask(task);
                             showScreenRemovePreSale(task.getJsonValues());
                        break;    
                        // Passes only quantity and the optional operator discount. addItemDetail
                        // takes the product from the current selection.
                        case ADD_ITEM_TO_SALE:
                            controller.setCompleteTask(task);
                            JsonObjectBuilder json = Json.createObjectBuilder();
                            json.add("qtde", task.getJsonValues().getInt("qtde"));
                            if (task.getJsonValues().containsKey("discount_user"))
                                json.add("discount_user", task.getJsonValues().getString("discount_user"));
                            jsonResp = addItemDetail( json.build());
                            if (jsonResp.getString("result").equalsIgnoreCase("I") ){
                            }
                            if (jsonResp.getString("result").equalsIgnoreCase("-") )
                                config.showMsg("Falha adicionando item", jsonResp.getString("msg"), AlertType.ERROR);                                
                            if (jsonResp.getString("result").equalsIgnoreCase("+") ){

                            }
                        break;
                        // Opens the screen that links a prescription image protocol to the sale.
                        case LINK_IMAGE_PRESCRIPTION:
                             controller.setCompleteTask(task);
                             showScreenLinkProtocolPrescription(task.getJsonValues());
                        break;                            
                        // Changes the quantity of the line at "sequency". For lot or SNGPC items
                        // the information screen recomputes the quantity from lots. Other items
                        // get a quantity dialog.
                        case SELECT_ITEM_CHANGE_QUANTITY:
                            controller.setCompleteTask(task);
                            product = this.controllerData.getProductBySequency(task.getJsonValues().getInt("sequency"));
                            //Se é necessário lote, obrigatoriamente pegar quantidades a partir dela por aqui...
                            if (product.isControlar_Lotes() == true || product.isControlar_SNGPC() == true ){
                                // Declining or leaving the information screen incomplete only
                                // shows a notice, and the line keeps its quantity.
                                if (showScreenSNGPC_OthersItem(product, true) == false){
                                    config.showMsg("Pendências", "Pendência SNGPC e demais informações do item", AlertType.INFORMATION);                            
                                    break;
                                }else{
                                    // The filled product is written back on its existing sequence,
                                    // replacing the line.
                                    this.controllerData.addItemToSale(this.screen_SNGPC_OthersItem.getFilledProduct(), product.getSequenceView());
                                    //Refresh on tableview itens from sale
                                    showItensSelectedForSale();  
                                    beginNewItem();
                                }
                            }else{
                                // A result of 0 or less from the dialog leaves the quantity
                                // unchanged.
                                int qtdeNewSale = showInputTextDialog_Quantity(product);
                                if (qtdeNewSale > 0)
                                    this.tryChangeQuantityItemFromSale(product, qtdeNewSale);
                            }
                            
                        break;                                                        
                        // Removes the line at "sequency" after confirmation.
                        case REMOVE_PRODUCT:
                             controller.setCompleteTask(task);

                             product = controllerData.getProductBySequency(task.getJsonValues().getInt("sequency"));
                             // Declining returns from executeTasks itself, not just this case, so
                             // later tasks in this pass and the recursive check are skipped until
                             // the next call.
                             if (config.question("Cancelar item", "Cancelamento do item", "Confirme a remoção do produto " + product.getDescription() + " " + product.getApresentation() + " dessa venda?") == false)
                                 return;

                             tryRemoveItemFromSale(task.getJsonValues().getInt("sequency"), true);
                        break;
                        // Fetches the approving collaborators and opens the extra-discount screen
                        // for the line at "sequency".
                        case EXTRA_DISCOUNT:
                             controller.setCompleteTask(task);
                             showScreenExtraDiscount(task.getJsonValues());
                        break;                        
                        // Shows the identification text produced by the external program.
                        case GET_DNA_COMPUTER_FARMACIA_POPULAR:
                            controller.setCompleteTask(task);
                            showDNAFarmaciaPopular();
                        break;                        
                        // The current sale is cleared first, so the PBM service starts from an
                        // empty sale.
                        case BEGIN_SALE_PBM:
                            controller.setCompleteTask(task);
                            beginNewSale();
                           beginNewSaleFromPBM(task.getJsonValues());
                        break;
                        case BEGIN_NEW_ITEM_SALE:
                            controller.setCompleteTask(task);
                            beginNewItem();
                        break;                        
                        // Recalculates discounts only when the customer, agreement or payment hash
                        // differs from the last snapshot. Reopening the customer screen without
                        // changes causes no server call.
                        case DISPLAY_CUSTOMER_SALE:
                             controller.setCompleteTask(task);
                             if (sActualPimpleForDiscount.equalsIgnoreCase(controllerData.getHashPimpleForDiscount()) == false){
                                    requestAndUpdateDiscountRulesForCustomerAccordsPayments();
                                    showCustomerSelectedForSale();  
                                    sActualPimpleForDiscount = controllerData.getHashPimpleForDiscount();
                             }
                             
                        break;                                                    
                        // Sends a new extra-discount request for one line.
                        case REQUEST_EXTRA_DISCOUNT:
                             controller.setCompleteTask(task);
                             tryRequestExtraDiscount(task.getJsonValues());
                        break;                        
                        // Payment is done and the sale is issued or saved.
                        case PROCESS_FINISH_SALE:
                             controller.setCompleteTask(task);
                             processFinishSale();
                        break;
                        case INSERT_CUSTOMER:
                             controller.setCompleteTask(task);
                            showScreenNewCustomer();
                        break;                        
                        case SHOW_DELIVERY_CENTER:
                             controller.setCompleteTask(task);
                            showScreenDeliveryCenter();
                        break;                        
                        // Logoff. A sale that already has items needs confirmation, and its items
                        // are recorded as a suspect list before everything is reset.
                        case LOGOFF_PDV:
                             controller.setCompleteTask(task);
                             
                            if (controllerData.getListProductsPDV().size() > 0){
                                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                alert.setTitle("Confirme logoff");
                                alert.setHeaderText("Venda já iniciada, com itens");
                                alert.setContentText("Confirme o logoff, mesmo com uma venda já iniciada?");
                                Optional<ButtonType> result = alert.showAndWait();
                                // Any answer other than OK keeps the sale and returns from
                                // executeTasks.
                                if (result.get() != ButtonType.OK) 
                                    return;
                                
                                controllerData.generateJsonSuspectListItens("Fez logoff, mesmo com uma venda iniciada");                                
                            }
                            
                             // Resets records, sets the flag that makes initPDV return 1, and
                             // closes the window. Closing fires the onHiding hook, which logs off
                             // on the server.
                             this.controllerData.initAllRecordsForLogoff();
                             bOnCloseShowLogin = true;
                             ((Stage) scene_Main.getWindow()).close();
                        break;                                                                            
                        // Saves a line after the item information screen. A quantity is applied
                        // only when "qtde" was sent, and the table refreshes either way.
                        case SAVE_PRODUCT_SNGPC_OTHERS:
                            controller.setCompleteTask(task);
                            product = this.controllerData.getProductBySequency(task.getJsonValues().getInt("sequency"));
                            if (task.getJsonValues().containsKey("qtde"))
                                this.tryChangeQuantityItemFromSale(product, task.getJsonValues().getInt("qtde") );
                            //Refresh on tableview itens from sale
                            this.showItensSelectedForSale();
                        break;                             
                    }
                }
            }
            //If detected another tasks when executing others tasks...
            if (theLast != null && controller.getLastAdded().getUnique_ID().equalsIgnoreCase(theLast.getUnique_ID()) == false  )
               executeTasks("recursivo");
            
        }catch(Exception ex){
            ex.printStackTrace();
            config.showMsg("Falha em executeTasks", ex.getMessage(), AlertType.ERROR);
            config.addMsgToLog("executeTasks", ex.getMessage());
        }   
    }
    

   /**
    * Runs when the main window hides. It deletes the server session and then closes the local
    * database. In server contingency it only logs, because there is no server session to delete.
    */
   private void logoffPDVServerApplication () {
      ConfigurationApp config = ConfigurationApp.getInstance();
      
      config.addMsgToLog("logoffPDVServerApplication", "Vou efetuar logoff");
      
      if (config.isContingenciaQuabeTo()) return;
      
      try {
          CommServerApplication service = CommServerApplication.getInstance();
          
          String ret = service.sendDataToServer(config.getConfigFile().getProperty("url_app"), 
                                             "/001_Session/MainEntranceNoTransaction", 
                                             "cmd=CFG_026_DELETE_SERVER_SESSION", 
                                             service.formatParametersLogoff(config));         

          // A non-null reply whose result is not "+" is shown for information, and the local
          // database is still closed below.
          if (ret != null) {
              JsonObject jsonTask = service.parserResultServerToJsonWithoutMsg(ret);
              if ((jsonTask != null) && (!jsonTask.getString("result").equalsIgnoreCase("+"))) {
                 config.showMsg("Resultado do logoff no servidor de aplicação", jsonTask.getString("msg"), AlertType.INFORMATION);
              }             
          }
          else {
             // A null reply returns before the local database close, so the database stays open on
             // this path.
             config.showMsg("Falha requisição SERVER ao executar o logoff", "Resposta: " + ret, AlertType.ERROR);
             return;
          }     
          
          try {
             // A failure to close the local database is printed only. The logoff has already been
             // sent at this point.
             CommLocalDB.getInstance().closeConnectionWarrantyDB();
          } catch (Exception e) {
            System.out.println("Fechando banco de dados: logoffPDVServerApplication " + e.getMessage());
            e.printStackTrace();
          }
          
      } catch (Exception e) {
         e.printStackTrace();
         config.showMsg("Falha em executeTasks", e.getMessage(), AlertType.ERROR);
         config.addMsgToLog("executeTasks", e.getMessage());
      }
   }     
   
   /**
    * Checks whether the sale may go to payment. Returns "result" "+" when it may, "-" for errors,
    * and "I" for conditions the operator can fix, sometimes with a "code". When a PBM service is
    * active it also runs and may confirm the PBM transaction, so the call has side effects beyond
    * checking.
    */
   private JsonObject validate_InfosPDV (BeanUtilPDV util) {
      JsonObjectBuilder job = Json.createObjectBuilder();
      ConfigurationApp config = ConfigurationApp.getInstance();
      
      try {
         // An empty sale fails first, before any server or PBM work.
         if (controllerData.getListProductsPDV().size() <= 0) {
             job.add("msg", "Faltou informar pelo menos um item para continuar");
             job.add("result", "-");
             return job.build();
         }
         String msg;
         
         // Enforced only when the company requires SNGPC prescriptions (cfg_exigir_prot_sngpc 1),
         // the sale has a specially controlled item, and no prescription protocol is linked.
         // "open_f10" makes the caller open the options screen.
         if ( (config.getJsonCompany().getInt("cfg_exigir_prot_sngpc") == 1) && (controllerData.isItemControleEspecial()) && (util.isStringNullOrEmpty(controllerData.getProtocol_Prescription())) ) {
             job.add("msg", "Consta pelo menos 1 item com controle especial SNGPC e seu aplicativo está configurado para exigir anexo do receituário prescrito. Pressione F10 e anexe uma mídia/PDF/documento do receituário nessa venda");
             job.add("code", "open_f10");
             job.add("result", "I");
             return job.build();             
         }
         
         // Online NFC-e is blocked while the local offline cashier file exists. That cashier must
         // first be closed in contingency mode, as the message explains.
         if (!ConfigurationApp.getInstance().isContingenciaQuabeTo()) {
            if ( (getPDVMode() == 1) && (new File(ConfigurationApp.getInstance().getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "live_configs" + System.getProperty("file.separator") + "local_index_dailycashier.json").exists()) ) {
               job.add("msg", "O caixa OFF-Line está aberto e precisa ser fechado. \n\nPara resolver, efetue o logoff no aplicativo e o acesse-o em MODO CONTINGÊNCIA LIVE. Após login, pressionar F10 e acessar o caixa diário, fechando-o");
               job.add("result", "I");
               return job.build();               
            }
         }

         // An empty string means the local database is usable. Any other text is the error to
         // show.
         msg = CommLocalDB.getInstance().isAliveDatabaseWarranty();
         if (msg.length() > 0) {
             job.add("msg", msg);
             job.add("result", "-");
             return job.build();
         }
         
         
         //validar informações para PBM   
         if (ControllerDataPBM.getInstance().getInstanceServicePBM() != null) {
            // Some PBM services require a registered customer. This is checked before any
            // transaction starts.
            if ((ControllerDataPBM.getInstance().getInstanceServicePBM().isRequireRegisteredCustomer(controllerData)) && (controllerData.getCustomerSelected() == null)) {
                job.add("msg", "Venda PBM e está configurado para exigir que informe um cliente CADASTRADO na venda. Para solucionar, pressione F5 e informe um cliente");
                job.add("result", "I");
                return job.build();  
            }               
         
            updateMessageBotton("Validando informações PBM...");
            // The service's own pre-check result is returned unchanged when it is not "+", so its
            // message and code reach the operator.
            JsonObject jsonPBM = ControllerDataPBM.getInstance().getInstanceServicePBM().allRightBeforeTransactionPBM();
            if (!jsonPBM.getString("result").equalsIgnoreCase("+")) return jsonPBM;         



            updateMessageBotton("Comunicando com PBM...");
            JsonObject jsonRetTrans = null;
            try {
               // The waiting overlay covers the transaction call, and the finally block removes it
               // even when the call returns early or throws.
               showAnimatedProcess("Transacionando com PBM...");

               jsonRetTrans = ControllerDataPBM.getInstance().getInstanceServicePBM().requestTransactionPBM(Json.createObjectBuilder().build()); 
               if (!jsonRetTrans.getString("result").equalsIgnoreCase("+")) return jsonRetTrans;
            }
            finally {
              removeAnimatedProcess();
            }

            updateMessageBotton(""); 

            // Services that confirm before payment need the next NFC-e number now. So the PDV
            // record is loaded, checked, saved and used to build the note header here instead of
            // in processFinishSale.
            if (ControllerDataPBM.getInstance().getInstanceServicePBM().confirmTransactionPBMBeforePayments()) {
               updateMessageBotton("Obtendo informações PDV...");
               JsonObject jsonInfosPDV = loadInfoPDV();
               if (jsonInfosPDV == null) {
                   job.add("msg", "Falha obtendo informações do PDV");
                   job.add("result", "I");
                   return job.build();                 
               }                    
               // situacao must be 0. Any other value stops with the inactive-PDV message.
               if (jsonInfosPDV.getJsonObject("cfg113_1").getInt("situacao") != 0) {
                   job.add("msg", "PDV inativo. Para continuar, tal registro deve ser ATIVO");
                   job.add("result", "I");
                   return job.build();                          
               }
               // Saving infopdv.json keeps a copy that loadInfoPDV reads in server contingency.
               util.saveStrToFile(jsonInfosPDV.toString(), config.getFullPath("live_configs") + "infopdv.json");
               config.setJsonPDVLoaded(jsonInfosPDV);            


               updateMessageBotton("Confirmando transação PBM...");

               ProcessNFC_e processNF = new ProcessNFC_e();
               // The header's num_nf is the NFC-e number sent to the PBM as "seq_nfce". For
               // example, a header num_nf of "1532" sends 1532.
               HashMap<String,String> header = processNF.getHeaderDataNF(config, LocalDateTime.now(), LocalDateTime.now(), config.getJsonInfoPDV().getJsonObject("cfg113_1"));
               JsonObjectBuilder jsonSeqNFCE = Json.createObjectBuilder();
               jsonSeqNFCE.add("seq_nfce", Integer.parseInt(header.get("num_nf").toString()));                 

               JsonObject jsonConfirm = ControllerDataPBM.getInstance().getInstanceServicePBM().confirmTransactionPBM(jsonSeqNFCE.build());                    
               if (!jsonConfirm.getString("result").equalsIgnoreCase("+")) return jsonConfirm;

               System.out.println("validate_InfosPDV-pbm-a");
               JsonObject jsonRecalculate = ControllerDataPBM.getInstance().getInstanceServicePBM().recalculeValuesAfterConfirmTransactionPBM(null);
               // After recalculation, "I" is only shown and the flow continues. Any other non-"+"
               // result aborts validation with that JSON.
               if (!jsonRecalculate.getString("result").equalsIgnoreCase("+")) {
                   if (!jsonRecalculate.getString("result").equalsIgnoreCase("I")) {
                      return jsonRecalculate;
                   } else
                     config.showMsg("Mensagem PBM", jsonRecalculate.getString("msg"), AlertType.INFORMATION);
               }
               System.out.println("validate_InfosPDV-pbm-a");               
            }               

            // The PBM may have changed prices or discounts, so the table is refreshed before the
            // operator reviews the transaction.
            showItensSelectedForSale();
            
            // The operator may reject the PBM summary. That returns "I" and the sale stays
            // editable.
            if (!ControllerDataPBM.getInstance().getInstanceServicePBM().showRequestTransactionPBM(jsonRetTrans)) {
               job.add("result", "I");
               job.add("msg", "Processo cancelado pelo operador. \n\nPoderá continuar editando a venda normalmente");
               return job.build();               
            }               
         }


         //Validar item entrega quando for venda delivery
         if (controllerData.getBeanCustomerDelivery() != null) {
            if (controllerData.getBeanCustomerDelivery().getValorTaxa() > 0) {
               if (!controllerData.isItemDeliveryAdded()) {
                  job.add("result", "I");
                  job.add("msg", "Venda delivery e com taxa, mas o item referente a taxa INEXISTENTE na fita detalhe");
                  return job.build();                  
               }
               if (controllerData.getListProductsPDV().size() == 1) {
                  job.add("result", "I");
                  job.add("msg", "Venda delivery, mas somente item DELIVERY/TAXA adicionado. Informar qual produto será entregue");
                  return job.build();                                    
               }
            }
         }


         // Reached only when every check and, for PBM sales, every transaction step succeeded.
         job.add("result", "+");
      }
      catch (Exception e) {
          // An exception becomes a "-" result carrying its message, so the caller shows it like
          // any validation error.
          e.printStackTrace();
          job.add("result", "-");
          job.add("msg", "Falha ao executar método validate_InfosPDV " + e.getMessage() + " Classe: " + getClass().getName());
      }
      return job.build();
   }      
   
   public void showAnimatedProcess(String message) {
       // Delegates to the shared waiting overlay. Callers pair it with removeAnimatedProcess,
       // usually in a finally block.
       screen_waiting.showAnimatedProcess(message);
   }
   
   public void removeAnimatedProcess() {
       screen_waiting.removeAnimatedProcess();
   }
   
   /**
    * Asks for new discount percentages for every line after the customer, agreement or payments
    * change. The server computes them online, and the local database does in server contingency.
    * Each returned product's upselling table and app percentage are replaced, and its user
    * discount is reset.
    */
   private void requestAndUpdateDiscountRulesForCustomerAccordsPayments() {
      ConfigurationApp config = ConfigurationApp.getInstance();
      
      try {
         // With no items there is nothing to recalculate, and no request is sent.
         if (controllerData.getListProductsPDV().size() <= 0) return;
         
         try {
            config.addMsgToLog("requestAndUpdateDiscountRulesForCustomerAccordsPayments", "Entrei...");
            updateMessageBotton("Solicitando informações sobre descontos...");
            
            JsonObject jsonTask = null;
            if (!config.isContingenciaQuabeTo()) {
                CommServerApplication service = CommServerApplication.getInstance();

                String ret = service.sendDataToServer(config.getConfigFile().getProperty("url_app"), 
                                                   "/060_EST/MainEntranceNoTransaction", 
                                                   "cmd=EST_045_PROC_DISCOUNT", 
                                                   service.formatParametersLoadDiscountProducts(config, controllerData));         

                // A null reply shows an error and returns. The finally block still clears the
                // status message.
                if (ret == null) {
                   config.showMsg("Falha requisição SERVER para obter os novos descontos baseados no cliente, convênio e/ou modalidades", 
                                  "Ao solicitar o resultado da validação dos descontos extras " + config.getConfigFile().getProperty("url_app") + " Resposta: " + ret, 
                                  AlertType.ERROR);
                   return;
                }   
                jsonTask = service.parserResultServerToJson(ret);
                if (jsonTask == null) return;
            }
            else {
               // Offline, the local database computes the discounts. A non-"+" result is shown and
               // nothing changes.
               jsonTask = CommLocalDB.getInstance().calculate_Discount_ItemArray();
               if (!jsonTask.getString("result").equalsIgnoreCase("+")) {
                  config.showMsg("Falha ao calcular desconto dos itens", "Ocorreu alguma falha ao re-calcular o desconto dos itens: " + jsonTask.getString("msg"), AlertType.ERROR);
                  return;
               }                        
            }
                
                
           config.addMsgToLog("requestAndUpdateDiscountRulesForCustomerAccordsPayments", "Retorno dos descontos: " + jsonTask.toString());
            //{"result":"+","prd_1":{"json_desc_upsell":[],"id_est120":46275,"perc":"5","result":"+"},"msg":"Retornando dados dos itens validados"}
                
            int pos = 0;
            while (true) {
               pos++;
               JsonObject jsonCab = jsonTask.getJsonObject("prd_" + pos);
               if (jsonCab == null) break;
               // Only entries with result "+" and an upselling list change a product. Any other
               // entry keeps its line as it was.
               if (jsonCab.getString("result").equalsIgnoreCase("+")) {   
                     if (jsonCab.containsKey("json_desc_upsell")) {
                        BeanProduct prod = controllerData.getProductById(jsonCab.getInt("id_est120"));
                        JsonArray jsonArray;
                        // The upselling list may arrive as a JSON array or as a string holding
                        // one. The string case is parsed into an array so both shapes are stored
                        // the same way.
                        if (jsonCab.get("json_desc_upsell") instanceof JsonArray) {
                           jsonArray = jsonCab.getJsonArray("json_desc_upsell");
                        } else {
                           JsonReader jsonReader = Json.createReader(new StringReader(jsonCab.getString("json_desc_upsell")));
                           jsonArray = jsonReader.readArray();
                           jsonReader.close();
                        }

                        prod.setArray_DesctoUpSelling(jsonArray);
                        // "perc" is a string, such as "5", parsed into the app discount.
                        prod.setPercentDiscountApp(Double.parseDouble(jsonCab.getString("perc")));
                        // -1 clears the operator's discount so the new app percentage is the one
                        // applied.
                        prod.setPercentDiscountUser(-1);
                        // Writes back by sequence. This relies on sequence equal to list index,
                        // which showItensSelectedForSale keeps by renumbering on every refresh.
                        controllerData.getListProductsPDV().set(prod.getSequenceView(), prod);                     
                     }
               }
            }
            showItensSelectedForSale();
         }
         finally {
            updateMessageBotton("");
         }       
         
      } catch (Exception e) {
         e.printStackTrace();
         config.showMsg("Falha em requestAndUpdateDiscountRulesForCustomerAccordsPayments", e.getMessage(), AlertType.ERROR);
         config.addMsgToLog("requestAndUpdateDiscountRulesForCustomerAccordsPayments", e.getMessage());
      }
   }
   

   /**
    * Asks the server about each line with a pending extra-discount request (protocol above 0,
    * status 0) and records approvals and rejections. It then reports what is still pending with
    * the protocol numbers.
    */
   private void requestAndUpdateExtraDiscountServer() {
      ConfigurationApp config = ConfigurationApp.getInstance();
      try {
          int qtdeLiberados = 0;
          int qtdeRejeitados = 0;
          String protocolPendentes = "";
          updateMessageBotton("Solicitando status dos descontos extras/arredondamentos");
          
          for (BeanProduct product : controllerData.getListProductsPDV()) {
             // Lines already approved or rejected are skipped, so repeated calls only ask about
             // open requests.
             if ( (product.getId_cfg132_DiscountExtraRequest() > 0) && (product.getStatus_DiscountExtraRequest() == 0) ) {
                 CommServerApplication service = CommServerApplication.getInstance();
                 
                 String ret = service.sendDataToServer(config.getConfigFile().getProperty("url_app"), 
                                                    "/001_Session/MainEntranceNoTransaction", 
                                                    "cmd=CFG_021_STATUS_REQUEST_LIBERATION", 
                                                    service.formatParametersRequestStatusExtraDiscount(config, product.getId_cfg132_DiscountExtraRequest()));         
                 
                 if (ret == null) {
                    config.showMsg("Falha requisição SERVER para obter a autorizações ou rejeição dos descontos extras", 
                                   "Ao solicitar o resultado da validação dos descontos extras " + config.getConfigFile().getProperty("url_app") + " Resposta: " + ret, 
                                   AlertType.ERROR);
                    // A failed request stops the loop. Lines checked before it keep their new
                    // status.
                    return;
                 }
                 JsonObject jsonTask = service.parserResultServerToJson(ret);
                 if (jsonTask == null) {
                     return;
                 }
                 
                 // situacao 0 keeps the protocol in the pending list, 1 applies the requested
                 // percentage as the user discount, and 2 marks the request rejected without
                 // changing the discount.
                 if (jsonTask.getJsonObject("cfg132").getInt("situacao") == 0) { //pendente
                     // Protocols are joined with ", ". For example, two pending requests 41 and 57
                     // give "41, 57".
                     if (protocolPendentes.length() > 0) protocolPendentes += ", ";
                     protocolPendentes += jsonTask.getJsonObject("cfg132").getInt("id_cfg132");
                 }
                 if (jsonTask.getJsonObject("cfg132").getInt("situacao") == 1) { //liberado
                     qtdeLiberados++;
                     controllerData.getProductBySequency(product.getSequenceView()).setPercentDiscountUser(product.getPercentDiscountExtraRequest());
                     controllerData.getProductBySequency(product.getSequenceView()).setStatus_DiscountExtraRequest(1);
                 }
                 if (jsonTask.getJsonObject("cfg132").getInt("situacao") == 2) { //rejeitado
                     qtdeRejeitados++;
                     controllerData.getProductBySequency(product.getSequenceView()).setStatus_DiscountExtraRequest(2);
                 }
             }
          }
          updateMessageBotton("");
          
          // The final message comes from a fresh count over the whole sale, not from the counters
          // above.
          if (controllerData.countProductsWaitingExtraDiscount() > 0) { //possui descontos pendentes
              config.showMsg("requisição verificada junto ao servidor", "Ainda consta(m) pendência(s) referente a liberações de descontos extras/arredondamento.\nIdentificação do(s) protocolo(s) pendente(s): " + protocolPendentes, AlertType.WARNING);
          }
          else {
              config.showMsg("Pendências resolvidas", "TODAS as pendências relacionadas a descontos extras foram resolvidas. \nLiberada(s) " + qtdeLiberados + "\nRejeitada(s) " + qtdeRejeitados, AlertType.WARNING);
          }
          showItensSelectedForSale();
      } catch (Exception e) {
         e.printStackTrace();
         config.showMsg("Falha em requestAndUpdateExtraDiscountServer", e.getMessage(), AlertType.ERROR);
         config.addMsgToLog("requestAndUpdateExtraDiscountServer", e.getMessage());
      }
   }
   
   
   /**
    * Opens the item information screen (lots, SNGPC, prescription). It returns true only when that
    * screen reports the item is complete, and false on any exception, which callers treat as
    * "still pending".
    */
   private boolean showScreenSNGPC_OthersItem(BeanProduct itemSelected, boolean editing){
      ConfigurationApp config = ConfigurationApp.getInstance();
      try {
          // Lot quantities win. Lots of 2 and 3 set the sale quantity to 5. With no lot quantity
          // the current sale quantity is kept.
          if (itemSelected.getSumQtdeLots() > 0)
              itemSelected.setQtdeSale(itemSelected.getSumQtdeLots());
          else itemSelected.setQtdeSale(itemSelected.getQtdeSale());
          return screen_SNGPC_OthersItem.createAndShowSNGPC_Others(this, itemSelected, editing);
      }
      catch (Exception e) {
         e.printStackTrace();
         config.showMsg("Falha em showScreenSNGPC_OthersItem", e.getMessage(), AlertType.ERROR);
         config.addMsgToLog("showScreenSNGPC_OthersItem", e.getMessage());
         return false;
      }
   }   
   
   
   /**
    * Fetches products linked to the given product and, when any exist, shows the suggestion
    * screen. It runs only online, and in server contingency it shows an error.
    */
   private void executeListItensCrossSelling (JsonObject json) {
      ConfigurationApp config = ConfigurationApp.getInstance();
      
      try {
         JsonObject jsonTask = null;
         try {
            updateMessageBotton("Procurando itens vinculados pelo processo de cross-selling...");
            
            if (!config.isContingenciaQuabeTo()) {
                CommServerApplication service = CommServerApplication.getInstance();
                
                String ret = service.sendDataToServer(config.getConfigFile().getProperty("url_app"), 
                                                      "/060_EST/MainEntranceNoTransaction", 
                                                      "cmd=EST_046_LIST_CROSS_SELLING", 
                                                      service.formatParametersLoadProductsCrossSelling(config, json.getInt("id_est120")));
                if (ret == null) {
                   config.showMsg("Falha requisição SERVER para produto cross-selling", 
                                  "Ao solicitar listagem de itens cross-selling " + config.getConfigFile().getProperty("url_app") + " Resposta: " + ret, 
                                  AlertType.ERROR);
                   return;
                }
                jsonTask = service.parserResultServerToJson(ret);
                if (jsonTask == null) return;
            }  
            else {
               config.showMsg("Em contingência", "Aplicativo está em contingência. Processo de CROSS-SELLING somente para ONLINE", AlertType.ERROR);            
               return;
            }
         }
         finally {
            // The status message is cleared in a finally block, whatever path the request takes.
            updateMessageBotton("");
         }
            
         config.addMsgToLog("executeListItensCrossSelling", jsonTask.toString());            
            
         if (jsonTask != null) {
            // "est127_1" is the first linked product. Without it there are no suggestions and no
            // screen opens.
            if (jsonTask.containsKey("est127_1")) {
               // The product's description and presentation go to the screen as the second
               // argument.
               showScreenCrossSelling(jsonTask, json.getString("description"));
            }
         }
         
      } catch (Exception e) {
         e.printStackTrace();
         config.showMsg("Falha em executeListItensCrossSelling", e.getMessage(), AlertType.ERROR);
         config.addMsgToLog("executeListItensCrossSelling", e.getMessage());
      }
   }     
   
   /**
    * Runs the item-by-item check of a pre-sale loaded in NFC-e mode. The sale is filled from the
    * pre-sale only when the check succeeds. Otherwise the operator is told to load it again.
    */
   private void showCheckPreSaleItems (JsonObject json) {
      ConfigurationApp config = ConfigurationApp.getInstance();
      
      try {
         ScreenPDV_CheckPreSaleItems screenPreSaleItems = new ScreenPDV_CheckPreSaleItems();
         if (screenPreSaleItems.createAndShowCheckPreSale(json.getJsonObject("json_pre_sale"))) 
             initSaleFromPreSale(json.getJsonObject("json_pre_sale"), json.getString("id_pre_sale"));     
         else 
             config.showMsg("pré-venda deve ser conferida ITEM a ITEM", "Para continuar, a pré-venda deve ser conferida, item a item por GTIN/EAN. Carregue-a novamente", AlertType.ERROR);
      } catch (Exception e) {
         e.printStackTrace();
         config.showMsg("Falha em showScreenRemovePreSale", e.getMessage(), AlertType.ERROR);
         config.addMsgToLog("showScreenRemovePreSale", e.getMessage());
      }
   }      




	/**
	 * Opens the modal that links a prescription image protocol to the sale. The window is shown
	 * through Platform.runLater and does not block, so this method returns while it is open.
	 */
	private void showScreenLinkProtocolPrescription(JsonObject JsonEnvironment)
	
	{
		
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		
		try {
			
			// se estiver em contingência, então informar ao usuário que é possível ocorrer alguma instabilidade
			
			if ( ConfigApp.isContingenciaQuabeTo())
			{

				// In server contingency the operator is warned, but the screen still opens.
				ConfigApp.showMsg("Em contingência", 
						"O aplicativo está em modo contingência QUABETO. Nesse caso, pode ser que ocorra alguma instabilidade no aplicativo, tais como acesso a Internet, etc. Tentarei continuar normalmente", Alert.AlertType.INFORMATION);
				
			}
			// A null scene means the helper chose not to show anything. The method returns without
			// creating a stage.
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
			// The owner keeps the modal tied to the main window.
			ScreenLinkPrescription.initOwner(myWindowStage);
			// Storing the stage lets the CLOSE_SCREEN_PDV task close this window later.
			screen_LinkProtocol.setStageScreen(ScreenLinkPrescription);
			
			// show() is deferred to the JavaFX thread's queue, so it runs after the current event
			// has finished.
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


	/**
	 * Opens the item-index picker used by F7, F8 and F9. The "cmd" in the parameters decides what
	 * the picker's choice will do.
	 */
	private void showScreenIndexItem(JsonObject JsonParameters)
	
	{
		
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		
		try {
			
			Scene  MyScene = this.screen_ItemSelect.createComponents(this, JsonParameters);
			// A null scene means there is nothing to show, and no stage is created.
			if ( MyScene == null )
			{
				// sem tela montada, não há o que exibir
				return;
			}
			
			Stage ScreenMenuAddon = new Stage();
			ScreenMenuAddon.getIcons().add(   ConfigApp.getIconImage("",  "favicon.png"    ) );
			ScreenMenuAddon.setWidth( ScreenPDV_ItemSelect.WINDOW_WIDTH); 
			ScreenMenuAddon.setHeight( ScreenPDV_ItemSelect.WINDOW_HEIGHT );
			// The window is centred horizontally and placed 70% down the free vertical space. For
			// example, visual bounds 1366x728 and a 600x400 window give x = 383 and y = (728 -
			// 400) * 0.7 = 229.6.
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
			
			// Stored so CLOSE_SCREEN_PDV can close the picker by its class name.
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

	/**
	 * Opens the saved pre-sale search. The mode goes into the parameters because loading differs
	 * between pre-sale and NFC-e.
	 */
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
			// The stage is 20 pixels wider than the scene, and the other screens here follow the
			// same pattern.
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


	/**
	 * Opens the F10 options screen. It receives the main stage and this object so its actions can
	 * call back here.
	 */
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


	/**
	 * Opens the payment screen, refusing when the sale's net total is zero or less.
	 */
	private void showScreenPayments(JsonObject JsonParameters)
	{
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		BigDecimal        myMaxPayment = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);
		
		try {
			
			// Uses the net total after discounts, so a sale whose discounts bring it to 0 cannot
			// be paid.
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




	/**
	 * Opens the customer and payment-intent screen. The helper may return null to skip showing it.
	 */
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
			// This screen and the delivery screen add 30 pixels of width instead of 20.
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


	/**
	 * Opens the delivery recipient screen. When the company requires it (cfg_dlry_exigir_cliente
	 * 1), a customer must be selected first.
	 */
	private void showScreenDeliveryRecipient(JsonObject JsonParameters)
	{
		
		ConfigurationApp ConfigApp = ConfigurationApp.getInstance();	
		
		// verificar se está sendo exigido a informação prévia do cliente antes de informar os dados do DELIVERY
		try {

			// The customer rule applies only when the flag is exactly 1. Any other value lets the
			// delivery screen open without a customer.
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


	/**
	 * Shows the cross-selling suggestions. The first argument is the server's list of linked
	 * products and the second is the product description that executeListItensCrossSelling passes.
	 */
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
			
			// Stored before the owner is set. The order does not matter as long as both happen
			// before show().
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


	/**
	 * Loads the collaborators who may approve an extra discount, then opens the request screen for
	 * the line at "sequency". Any failure to get that list stops before the screen opens.
	 */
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
				// The access parameter here is 2, while the pre-sale removal screen asks with 3,
				// so the two screens receive different collaborator lists.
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
			// A null parse result stops here. The status line was already cleared by the finally
			// block.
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
			// Same 70%-down placement as the item picker, so the two dialogs open in the same
			// spot.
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
		// Loads the collaborators who may authorize removing a pre-sale (access parameter 3), then
		// opens the removal screen titled with the current pre-sale id.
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
			
			// The collaborator list is handed to the screen. Its choice comes back later as a
			// REQUEST_REMOVE_PRE_SALE task.
			MyScene = screen_RemovePreSale.createComponentsRemovePreSale(this.myWindowStage, this, collaboratorsJsonObject);

			// sem tela montada, não há o que exibir
			if ( MyScene == null ) return;
			
			Stage ScreenExtraDiscount = new Stage();
			ScreenExtraDiscount.getIcons().add(   ConfigApp.getIconImage("",  "favicon.png"    ) );
			ScreenExtraDiscount.setScene(MyScene);
			// The title ends with the pre-sale id from controllerData, which is empty when the
			// sale did not come from a pre-sale.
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
	
	//obedece a configuracao para carga de produtos
	private void showTableTextSearch(JsonObject json){
		ConfigurationApp cfg = ConfigurationApp.getInstance();
		try{
			// The controller rejects a second open with the same key, so a fast double Enter or a
			// repeated search opens the window only once.
			if( controllerData.isExistKeyAvoidingDoubleOccurrence(ENUM_EVENT_PROCESS_PDV.FIND_PRODUCT_BY_TEXT.toString()) ){
				System.out.println("Bloqueado por duplo chamamento/rápida digitação/Time do operador diverso do ambiente");
				return;
			}
			Scene scene_auxU =  screen_TableProducts.createComponentsTableProducts(this, json.getString("text_search"));
			// A null scene from the helper means there is nothing to list, and no window is
			// created.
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
	/**
	 * Downloads a pre-sale by id from the pre-sale storage site. It then either loads the pre-sale
	 * into the sale or, in NFC-e mode with pre-sale checking enabled, queues an item-by-item check
	 * first. Returns "+" when the pre-sale was received and "-" with a message otherwise.
	 */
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
				// The stored csc is decrypted just before sending and is not kept.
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
				// The storage site answers with text. A leading "+" marks success and anything
				// else is shown as the error as it stands.
				if(msg_ret.startsWith("+") ==false){
					json_ret.add("msg", msg_ret);
					json_ret.add("result", "-");
					return json_ret.build();
				}
				
				// The leading "+" is stripped before parsing. For example "+{...}" parses "{...}".
				JsonObject json_preSale = comm.parserResultServerToJsonWithoutMsg( msg_ret.substring(1,msg_ret.length()) );
				// The raw pre-sale is kept in controllerData whichever branch below runs.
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
				// Clears the status message in a finally block, on every path including early
				// returns.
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
	/**
	 * Fills the sale from pre-sale JSON and remembers its id. processReturnThread later uses that
	 * id to remove the pre-sale from the server once an NFC-e succeeds. The views and the PBM logo
	 * are refreshed because the pre-sale may bring a customer and a PBM.
	 */
	private void initSaleFromPreSale(JsonObject jsonReceivedFromPreSale, String id_pre_sale){
	
		controllerData.jsonToBean( jsonReceivedFromPreSale );
		controllerData.setId_pre_sale(id_pre_sale);
		showItensSelectedForSale();
		showCustomerSelectedForSale();
		refreshLogoPBM();
	}
	/**
	 * Asks the pre-sale storage site to mark a pre-sale with status 1. Called after a successful
	 * NFC-e built from that pre-sale. Returns "+" only when the reply starts with "+".
	 */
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
				// Status 1 is what this call sends, and it is the only status this code sends for
				// a pre-sale.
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
				// The server lookup also receives the quantity and the sale, which the server may
				// use to pick discount tiers.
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
					// An unreadable reply clears the search box so the next barcode scan starts
					// clean.
					if(json_ret_server==null){
						textSearchBox.setText("");
						textSearchBox.requestFocus();
						json_ret.add("result", "-");
						json_ret.add("msg", "Falha ao decodificar json");
						return json_ret.build();
					}
					// An "I" reply from the server, such as a not-found message, is returned as it
					// stands after clearing the search.
					if(json_ret_server.getString("result").equalsIgnoreCase("I")==true){
						textSearchBox.setText("");
						textSearchBox.requestFocus();
						return json_ret_server;
					}
				}else{
					// In server contingency the local database does the lookup. Any result other
					// than "+" is returned unchanged.
					json_ret_server= CommLocalDB.getInstance().executeSearchProductByID(json);
					if(json_ret_server.getString("result").equalsIgnoreCase("+")==false){
						return json_ret_server;
					}
				}
			}finally{
				updateMessageBotton("");
			}
			cfg.addMsgToLog("executeFindProductById", "Recebi produto " + json_ret_server.toString());
			// The tax record key is built from the product's i_100 value. If i_100 is "X", the key
			// read is "ncm_X".
			JsonObject json_ncm = json_ret_server.getJsonObject("ncm_" + json_ret_server.getJsonObject("est120").getString("i_100"));
			if(json_ncm.getString("result").equalsIgnoreCase("+") == false){
				return json_ncm;
			}
			// Without "array_est101" the product has no tax configuration and cannot be sold.
			if(json_ncm.containsKey("array_est101")==false){
				json_ret.add("result", "-");
				json_ret.add("msg", "Produto sem configuração tributária vinculada a ele.");
				return json_ret.build();
			}
			//trazer o bean agora
			BeanProduct product = controllerData.parserJsonToBeanProduct(json_ret_server, json);
			//verificar se o produto já foi adicionado antes e cobra o lote novamente.
			BeanProduct p = controllerData.getProductById( product.getId_est120() );
			// A lot or SNGPC product already in the sale is not added as a second line. A
			// change-quantity task is queued for its line instead, which reopens the lot screen.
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
			
			// A quantity of 0 or less in the field becomes 1, so a fresh product never starts with
			// zero units.
			if(textQtde.getAmount()<=0){
				textQtde.setAmount(1); 
			}
			product.setQtdeSale( textQtde.getAmount() );
			// When the product is already in the sale, the upselling tier is computed on the
			// combined quantity. For example, 2 units already there plus 3 new are priced at the
			// tier for 5.
			BeanProduct p_known = controllerData.getProductById( product.getId_est120() );
			if(p_known != null){
				//TESTAR SE A QTDE EXTRAPOLOU OS DESCONTOS
				double p_desconto_calculado = CommLocalDB.getInstance().calcular_Desconto_UpSelling(	
																										product.getPercentDiscountApp(),
																										product.getQtdeSale() + p_known.getQtdeSale(), 
																										product.getArray_DesctoUpSelling() 
																									);
				// When the tier changes the app percentage, the operator's discount is reset to -1
				// so the new tier applies.
				if(p_desconto_calculado!=product.getPercentDiscountApp()){
					//alerta que tem que substituir o desconto do usuario pelo desconto do app
					product.setPercentDiscountUser(-1);
				}
				product.setPercentDiscountApp( p_desconto_calculado );
			}
			controllerData.setBeanProductSelected(product);
			//alimentar tela
			diplayProductScreen( controllerData.getBeanProductSelected() );
			// A PBM service can keep the quantity field from taking focus, for example while the
			// quantity comes from the benefit itself.
			boolean is_block_clear_text=false;
			if(ControllerDataPBM.getInstance().getInstanceServicePBM()!=null){
				is_block_clear_text = ControllerDataPBM.getInstance().getInstanceServicePBM().isBlockTemporarilyRequestQuantity();
			}
			// With an editable quantity field the flow stops here and focuses it. The operator
			// continues with Enter, which leads to the discount field or the add button.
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
			// The same pause applies to an editable discount field, unless the PBM service blocks
			// it.
			if(textPercDescto.isEditable() && is_block_clear_discount_text==false){
				textPercDescto.requestFocus();
				json_ret.add("result", "I"); //resultado inseguro, prossiga
				json_ret.add("msg", "Pendência antes de adicionar");
				return json_ret.build();
			}
			
			// Benefit loads set this flag and add the item immediately, with no operator step,
			// returning the add's own result.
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
			// Only a positive user discount is sent. -1 or 0 means the app percentage applies.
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
	/**
	 * A null product counts as editable, so the F6 path can enable the field even before a product
	 * is chosen.
	 */
	private boolean canEditQtdeByProductConfigs(BeanProduct p){
		if(p==null) return true;
		if(p.isControlar_Lotes() || p.isControlar_SNGPC() ){
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Lot and SNGPC products always lock the quantity field. Other products may edit it only when
	 * the company flag cfg_qtde_item is 1.
	 */
	private void blockEditingQtde(BeanProduct product){
		if( canEditQtdeByProductConfigs(product) == false ){
			textQtde.setEditable(false);
			return;
		}else{
			textQtde.setEditable( ConfigurationApp.getInstance().getJsonCompany().getInt("cfg_qtde_item") ==1);
		}
	}
	/**
	 * Fills the entry fields from a product. A positive user discount replaces the app percentage
	 * in both the discount field and the total.
	 */
	private void diplayProductScreen(BeanProduct product){
		//mostrar as informações do produto mais simples possíveis
		BeanUtilPDV util = new BeanUtilPDV();
		
		// Runs before the quantity is written, so the field's editable state matches the product
		// being shown.
		blockEditingQtde(product);
		textQtde 				.setText 	( Integer.toString( product.getQtdeSale() ) );
		
		textSearchBox 			.setText 	(product.getDescription()+" "+ product.getApresentation());
		textUnitValue			.setText	(util.formatDoubleToString2Decimal(product.getValueForSaleUnit()) );
		double desconto = product.getPercentDiscountApp();
		if(product.getPercentDiscountUser()>0){
			desconto = product.getPercentDiscountUser();
		}
		textPercDescto			.setAmount	(  desconto );
		// The total applies the discount to the whole line. Unit 12.50 with quantity 3 gives a
		// base of 37.50 before the percentage is taken off.
		double vlrTotal = util.caluleLiquidValueFromPercentual( desconto, ((product.getValueForSaleUnit()) *product.getQtdeSale()));
		textTotalItemValue		.setAmount	( vlrTotal	);	
	}
	
	/**
	 * Must be called before initPDV, which installs the logoff hook on this stage and blocks on
	 * it. Every modal here also uses it as owner.
	 */
	public void setStageScreen(Stage stageScreen){
		this.myWindowStage = stageScreen; 
	}

	/**
	 * Builds the main scene and binds the controller singleton. Must run before any other method
	 * here because controllerData is assigned only here. Returns null after showing the error if
	 * building fails.
	 */
	public Scene createComponents(final MainApp myWindow) throws Exception{
		controllerData = ControllerDataPDV.getInstance();
		ConfigurationApp cfg = ConfigurationApp.getInstance();
		try{
			root_Main_Screen = new BorderPane();
			root_Main_Screen.setId("root_Main_Screen");
			
			
			// The scene takes the full screen bounds minus margins. A 1920x1080 screen gives a
			// 1910x1010 scene.
			Rectangle2D screen = Screen.getPrimary().getBounds(); 
			scene_Main = new Scene( root_Main_Screen,screen.getWidth() - 10, screen.getHeight() -70, false);
			scene_Main.setFill(null);
			// Backslashes become forward slashes so Windows paths form a valid file URL.
			scene_Main.getStylesheets().add("file:///" + cfg.getCSSFile().getAbsolutePath().replace("\\", "/"));
			// The top panel is built first because it creates the search field. The other panels
			// and key handlers refer to that field.
			root_Panel_Top=get_Panel_Top(cfg);
			root_Panel_Left=get_Panel_Left(cfg);
			root_Panel_Right=get_Panel_Right(cfg);
			root_Panel_Botton=get_Panel_Botton();
			root_Main_Screen.setTop(root_Panel_Top);
			root_Main_Screen.setLeft(root_Panel_Left);
			root_Main_Screen.setRight(root_Panel_Right);
			root_Main_Screen.setBottom(root_Panel_Botton);
			
			//teclas de atalho da tela principal
			scene_Main.addEventFilter(KeyEvent.KEY_RELEASED, event -> handleFunctionKey(event));
			return scene_Main;
			
		}catch(Exception erro){
			System.out.println(erro.getMessage());
			erro.printStackTrace();
			cfg.addMsgToLog("createComponents", erro.getMessage());
			cfg.showMsg("Falha sem tratamento", erro.getMessage(), Alert.AlertType.ERROR);
			return null;
		}
	}	


    /**
     * Builds the bottom bar: a row of function buttons over their captions, then the status
     * message, then the information row. The buttons share one click handler and are told apart by
     * their user data.
     */
    private BorderPane get_Panel_Botton() {

        ConfigurationApp configurationApp = ConfigurationApp.getInstance();

        Rectangle2D screenBounds = Screen.getPrimary().getBounds();

        BorderPane panelBotton = new BorderPane();
        panelBotton.setPadding(new Insets(1, 1, 1, 1));
        panelBotton.setId("panel_Botton");
        panelBotton.setPrefSize(screenBounds.getWidth(), 30);

        button_function_f3 = getDefaultButton("btn_F3", "", "CANCELA/ABORTA completamente essa venda, permitindo iniciar uma nova");
        button_function_f3.setBackground(Background.EMPTY);
        // This user data is what eventHandlerClickOptions compares. The other function buttons
        // follow the same pattern with their own number.
        button_function_f3.setUserData(BTN_F3);
        button_function_f3.setOnAction(eventHandlerClickOptions);

        button_function_f4 = getDefaultButton("btn_F4", "", "Permite FINALIZAR a venda atual");
        button_function_f4.setBackground(Background.EMPTY);
        button_function_f4.setUserData(BTN_F4);
        button_function_f4.setOnAction(eventHandlerClickOptions);

        button_function_f5 = getDefaultButton("btn_F5", "", "Permite informar o CLIENTE, MODALIDE DE PAGAMENTO, etc.");
        button_function_f5.setBackground(Background.EMPTY);
        button_function_f5.setUserData(BTN_F5);
        button_function_f5.setOnAction(eventHandlerClickOptions);

        button_function_f6 = getDefaultButton("btn_F6", "", "Permite informar a QUANTIDADE do item, antes de adicionar na fita detalhe.");
        button_function_f6.setBackground(Background.EMPTY);
        button_function_f6.setUserData(BTN_F6);
        button_function_f6.setOnAction(eventHandlerClickOptions);

        button_function_f7 = getDefaultButton("btn_F7", "", "Permite informar DESCONTOS no item");
        button_function_f7.setBackground(Background.EMPTY);
        button_function_f7.setUserData(BTN_F7);
        button_function_f7.setOnAction(eventHandlerClickOptions);

        button_function_f8 = getDefaultButton("btn_F8", "", "Permite alterar a quantidade de um ITEM DA FITA DETALHE");
        button_function_f8.setBackground(Background.EMPTY);
        button_function_f8.setUserData(BTN_F8);
        button_function_f8.setOnAction(eventHandlerClickOptions);

        button_function_f9 = getDefaultButton("btn_F9", "", "Permite CANCELAR algum ITEM da fita detalhe");
        button_function_f9.setBackground(Background.EMPTY);
        button_function_f9.setUserData(BTN_F9);
        button_function_f9.setOnAction(eventHandlerClickOptions);

        button_function_f10 = getDefaultButton("btn_F10", "", "Exibe uma tela com DIVERSAS OPERAÇÕES disponíveis");
        button_function_f10.setBackground(Background.EMPTY);
        button_function_f10.setUserData(BTN_F10);
        button_function_f10.setOnAction(eventHandlerClickOptions);

        button_function_f11 = getDefaultButton("btn_F11", "", "Editar uma pré-venda");
        button_function_f11.setBackground(Background.EMPTY);
        button_function_f11.setUserData(BTN_F11);
        button_function_f11.setOnAction(eventHandlerClickOptions);

        button_function_f12 = getDefaultButton("btn_F12", "", "Informar os dados para delivery");
        button_function_f12.setBackground(Background.EMPTY);
        button_function_f12.setUserData(BTN_F12);
        button_function_f12.setOnAction(eventHandlerClickOptions);

        // Row 0 holds the buttons and row 1 their captions, with F3 in column 0 through F12 in
        // column 9.
        GridPane panelBottonFunctions = new GridPane();
        panelBottonFunctions.add(button_function_f3, 0, 0);
        panelBottonFunctions.add(button_function_f4, 1, 0);
        panelBottonFunctions.add(button_function_f5, 2, 0);
        panelBottonFunctions.add(button_function_f6, 3, 0);
        panelBottonFunctions.add(button_function_f7, 4, 0);
        panelBottonFunctions.add(button_function_f8, 5, 0);
        panelBottonFunctions.add(button_function_f9, 6, 0);
        panelBottonFunctions.add(button_function_f10, 7, 0);
        panelBottonFunctions.add(button_function_f11, 8, 0);
        panelBottonFunctions.add(button_function_f12, 9, 0);

        button_info_pbm = new Button("");
        button_info_pbm.setText("");
        button_info_pbm.setBackground(Background.EMPTY);
        button_info_pbm.setMinHeight(44);
        button_info_pbm.setMinWidth(44);

        Label label_Func_3 = getDefaultLabel("Label_BtnCmd_Botton", "F3 Abandonar", HPos.CENTER);
        Label label_Func_4 = getDefaultLabel("Label_BtnCmd_Botton", "F4 Finalizar", HPos.CENTER);
        Label label_Func_5 = getDefaultLabel("Label_BtnCmd_Botton", "F5 Cliente/Modo", HPos.CENTER);
        Label label_Func_6 = getDefaultLabel("Label_BtnCmd_Botton", "F6 Quantidade", HPos.CENTER);
        Label label_Func_7 = getDefaultLabel("Label_BtnCmd_Botton", "F7 Descto Extra", HPos.CENTER);
        Label label_Func_8 = getDefaultLabel("Label_BtnCmd_Botton", "F8 Qtde Item", HPos.CENTER);
        Label label_Func_9 = getDefaultLabel("Label_BtnCmd_Botton", "F9 Canc. Item", HPos.CENTER);
        Label label_Func_10 = getDefaultLabel("Label_BtnCmd_Botton", "F10 Opções", HPos.CENTER);
        Label label_Func_11 = getDefaultLabel("Label_BtnCmd_Botton", "F11 Pré-vendas", HPos.CENTER);
        Label label_Func_12 = getDefaultLabel("Label_BtnCmd_Botton", "F12 Delivery", HPos.CENTER);

        panelBottonFunctions.add(label_Func_3, 0, 1);
        panelBottonFunctions.add(label_Func_4, 1, 1);
        panelBottonFunctions.add(label_Func_5, 2, 1);
        panelBottonFunctions.add(label_Func_6, 3, 1);
        panelBottonFunctions.add(label_Func_7, 4, 1);
        panelBottonFunctions.add(label_Func_8, 5, 1);
        panelBottonFunctions.add(label_Func_9, 6, 1);
        panelBottonFunctions.add(label_Func_10, 7, 1);
        panelBottonFunctions.add(label_Func_11, 8, 1);
        panelBottonFunctions.add(label_Func_12, 9, 1);

        // The filler in column 10 grows with the window, pushing the PBM logo button to the right
        // edge.
        Pane filler = new Pane();
        GridPane.setHgrow(filler, Priority.ALWAYS);
        filler.setMinSize(10, 1);
        panelBottonFunctions.add(filler, 10, 0);
        panelBottonFunctions.add(button_info_pbm, 11, 0);

        /* Informações sobre o PDV */
        GridPane panelBottonInfo = new GridPane();
        panelBottonInfo.setPadding(new Insets(5, 5, 5, 5));
        panelBottonInfo.setId("grid_Botton_Info");

        // The PDV id comes from the company JSON and is shown in brackets.
        label_Info_Botton_PDV = getDefaultLabel("label_Button_Info", "[ " + configurationApp.getJsonCompany().getString("id_cfg113") + " ]", HPos.LEFT);

        label_Info_Botton_Collaborator = getDefaultLabel("label_Button_Info", "", HPos.LEFT);
        label_Info_Botton_Collaborator.setText("[ Colaborador: " + configurationApp.getSessionLogged().getString("operator") + " ]");

        label_Info_Botton_Empresa = getDefaultLabel("label_Button_Info", "", HPos.LEFT);
        label_Info_Botton_Empresa.setText("[ Fantasia: " + configurationApp.getJsonCompany().getString("fantasia") + " Filial" + configurationApp.getJsonCompany().getInt("id_cfg100") + " ]");

        label_Info_Botton_Status_Live = getDefaultLabel("label_Button_Info_Off", "", HPos.LEFT);

        // The server status label shows OFF in server contingency and ON otherwise. Its CSS id
        // changes with it so the colour matches.
        if (configurationApp.isContingenciaQuabeTo()) {
            label_Info_Botton_Status_Live.setText("ACMEFARMA OFF");
            label_Info_Botton_Status_Live.setId("label_Button_Info_Off");
        } else {
            label_Info_Botton_Status_Live.setText("ACMEFARMA ON");
            label_Info_Botton_Status_Live.setId("label_Button_Info_On");
        }
        label_Info_Botton_Status_SEFAZ = getDefaultLabel("label_Button_Info_On", "", HPos.LEFT);

        // Called during construction so the SEFAZ label and the configuration flag agree from the
        // start.
        setStatusSEFAZ(configurationApp.isContingenciaSEFAZ());

        label_Info_Botton_General_Msg.setId("Label_Botton_General_Msg");
        GridPane.setHalignment(label_Info_Botton_General_Msg, HPos.LEFT);

        panelBottonInfo.add(label_Info_Botton_Status_Live, 0, 0);
        panelBottonInfo.add(label_Info_Botton_Status_SEFAZ, 1, 0);
        panelBottonInfo.add(label_Info_Botton_PDV, 2, 0);
        panelBottonInfo.add(label_Info_Botton_Collaborator, 3, 0);
        panelBottonInfo.add(label_Info_Botton_Empresa, 4, 0);

        /* Mensagem de status no centro do painel */
        GridPane panelBotton_General_Msg = new GridPane();
        panelBotton_General_Msg.setPadding(new Insets(1, 1, 1, 1));
        panelBotton_General_Msg.setId("grid_Botton_Info");
        panelBotton_General_Msg.add(label_Info_Botton_General_Msg, 0, 0);

        panelBotton.setTop(panelBottonFunctions);
        panelBotton.setCenter(panelBotton_General_Msg);
        panelBotton.setBottom(panelBottonInfo);

        return panelBotton;

    }

    /**
     * The one place that changes the SEFAZ contingency state. It writes the flag to the
     * configuration and updates the label, so both stay in step.
     */
    private void setStatusSEFAZ(boolean isContingenciaSEFAZ) {
        ConfigurationApp.getInstance().setContingenciaSEFAZ(isContingenciaSEFAZ);
        if (isContingenciaSEFAZ) {
            label_Info_Botton_Status_SEFAZ.setText("SEFAZ OFF");
            label_Info_Botton_Status_SEFAZ.setId("label_Button_Info_Off");
        } else {
            label_Info_Botton_Status_SEFAZ.setText("SEFAZ ON");
            label_Info_Botton_Status_SEFAZ.setId("label_Button_Info_On");
        }

    }

    /**
     * Builds the right panel: the item table bound to dataViewProducts, and the totals and
     * customer labels below it.
     */
    private BorderPane get_Panel_Right(ConfigurationApp configurationApp) {

        BorderPane panel_Right = new BorderPane();

        Rectangle2D screenBounds = Screen.getPrimary().getBounds();

        panel_Right.setPadding(new Insets(20, 20, 10, 10));

        // Takes at least 65% of the screen width, with the left panel taking 30%.
        panel_Right.setMinSize(screenBounds.getWidth() * 0.65 - 10, screenBounds.getHeight() * 0.30 - 10);

        panel_Right.setBackground(Background.EMPTY);
        panel_Right.setId("panel_Right");

        // Bound to dataViewProducts, so the table changes whenever showItensSelectedForSale
        // rebuilds that list.
        TableView<View_ProductsTable> table_View_ProductsTable = new TableView<View_ProductsTable>(dataViewProducts);
        table_View_ProductsTable.setBackground(Background.EMPTY);

        TableColumn<View_ProductsTable, String> col_view_Sequencial = new TableColumn<View_ProductsTable, String>("Item");
        col_view_Sequencial.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<View_ProductsTable, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<View_ProductsTable, String> param) {
                return param.getValue().sequencialProperty();
            }
        });
        col_view_Sequencial.setId("column_alignRight");

        TableColumn<View_ProductsTable, String> col_view_Produtcs = new TableColumn<View_ProductsTable, String>("Descrição");
        col_view_Produtcs.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<View_ProductsTable, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<View_ProductsTable, String> param) {
                return param.getValue().nameProperty();
            }
        });
        col_view_Produtcs.setMinWidth(200);
        col_view_Produtcs.setId("column_alignLeft");

        TableColumn<View_ProductsTable, String> col_view_Unitario = new TableColumn<View_ProductsTable, String>("R$ Unitário");
        col_view_Unitario.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<View_ProductsTable, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<View_ProductsTable, String> param) {
                return param.getValue().unitarioProperty();
            }
        });
        col_view_Unitario.setId("column_alignRight");

        TableColumn<View_ProductsTable, String> col_view_Percentual = new TableColumn<View_ProductsTable, String>("% Desconto");
        col_view_Percentual.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<View_ProductsTable, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<View_ProductsTable, String> param) {
                return param.getValue().percentualProperty();
            }
        });
        col_view_Percentual.setId("column_alignRight");

        TableColumn<View_ProductsTable, String> col_view_Qtde = new TableColumn<View_ProductsTable, String>("Quantidade");
        col_view_Qtde.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<View_ProductsTable, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<View_ProductsTable, String> param) {
                return param.getValue().qtdeProperty();
            }
        });
        col_view_Qtde.setId("column_alignRight");

        TableColumn<View_ProductsTable, String> col_view_Total = new TableColumn<View_ProductsTable, String>("R$ Total");
        col_view_Total.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<View_ProductsTable, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<View_ProductsTable, String> param) {
                return param.getValue().totalProperty();
            }
        });
        col_view_Total.setId("column_alignRight");

        TableColumn<View_ProductsTable, String> col_view_infCompl = new TableColumn<View_ProductsTable, String>("Inf.Compl");
        col_view_infCompl.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<View_ProductsTable, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<View_ProductsTable, String> param) {
                return param.getValue().getObservation();
            }
        });
        col_view_infCompl.setMinWidth(150);

        // The display order is set here and differs from the order the columns were declared, with
        // quantity before unit price.
        table_View_ProductsTable.getColumns().addAll(col_view_Sequencial, col_view_Produtcs, col_view_Qtde, col_view_Unitario, col_view_Percentual, col_view_Total, col_view_infCompl);

        label_Info_Right_C1_L1 = getDefaultLabel("Label_Bold", "", HPos.RIGHT);
        label_Info_Right_C2_L1 = getDefaultLabel("Label_Bold", "", HPos.RIGHT);
        // The saved amount is red and the net amount blue.
        label_Info_Right_C2_L1.setTextFill(Color.web("#f51707"));

        label_Info_Right_C3_L1 = getDefaultLabel("Label_Bold", "", HPos.RIGHT);
        label_Info_Right_C3_L1.setTextFill(Color.web("#0713f7"));

        HBox hbox_L1 = new HBox(new Node[]{label_Info_Right_C1_L1, label_Info_Right_C2_L1, label_Info_Right_C3_L1});

        label_Info_Right_C1_L2 = getDefaultLabel("Label_Bold", "CLIENTE:", HPos.RIGHT);
        // Matches the text showCustomerSelectedForSale writes when no customer is chosen.
        label_Info_Right_C2_L2 = getDefaultLabel("Label_Bold", "<NENHUM SELECIONADO - F5>", HPos.RIGHT);

        HBox hbox_L2 = new HBox(new Node[]{label_Info_Right_C1_L2, label_Info_Right_C2_L2});

        GridPane bottomRightView = new GridPane();
        bottomRightView.add(hbox_L1, 0, 0);
        bottomRightView.add(hbox_L2, 0, 1);

        VBox panel_Right_Center = new VBox();
        panel_Right_Center.setSpacing(5);
        panel_Right_Center.setPadding(new Insets(0, 50, 10, 10));
        panel_Right_Center.setBackground(Background.EMPTY);
        panel_Right_Center.getChildren().addAll(table_View_ProductsTable);

        panel_Right.setCenter(panel_Right_Center);

        panel_Right.setBottom(bottomRightView);

        return panel_Right;
    }

	
	/**
	 * Builds the left entry panel: quantity, unit price, discount and total fields, each with its
	 * listeners, and the add button.
	 */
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
		// When the quantity field loses focus, the upselling tier is recomputed for the typed
		// quantity plus any units of the same product already in the sale. The fields are then
		// redisplayed.
		textQtde.focusedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> arg0,Boolean oldPropertyValue, Boolean newPropertyValue){    		
		    		if(!newPropertyValue){ //onBlur > FOCUS OUT
		    			try {
							int qtde_inserida=textQtde.getAmount();
							BeanProduct beanProductSelected = controllerData.getBeanProductSelected();
							if (beanProductSelected!=null){
								// A product already in the sale adds its quantity. For example, 4
								// in the sale plus 2 typed is priced at the tier for 6.
								BeanProduct beanProduct_Ola_do_Pedido = controllerData.getProductById(beanProductSelected.getId_est120());
								int qtde_ola_do_pedido = 0;
								if (beanProduct_Ola_do_Pedido!=null)
									qtde_ola_do_pedido=beanProduct_Ola_do_Pedido.getQtdeSale();
																	
								double percent_up_selling = CommLocalDB.getInstance().
											calcular_Desconto_UpSelling(beanProductSelected.getPercentDiscountApp(),
														qtde_inserida+qtde_ola_do_pedido,
														beanProductSelected.getArray_DesctoUpSelling());
								// A changed tier clears the operator's discount so the new app
								// percentage shows.
								if (percent_up_selling!=beanProductSelected.getPercentDiscountApp())
									beanProductSelected.setPercentDiscountUser(-1);
								beanProductSelected.setPercentDiscountApp(percent_up_selling);
								controllerData.setBeanProductSelected(beanProductSelected);
								diplayProductScreen(controllerData.getBeanProductSelected());
							} 
						} catch (Exception e) {
							instance.addMsgToLog("ExitQtde", e.getMessage());
							e.printStackTrace();
							// Any failure in the recomputation resets the quantity to 1.
							textQtde.setAmount(1);
						}
		    		}		    		
		    	} //fim changed
		    }); //fim focus set	
		
		textQtde.setOnKeyReleased(event -> handleQuantityKey(instance, event));
		
		// With no product yet, only the company flag decides whether the quantity field starts
		// editable.
		blockEditingQtde(null); 
		
		textUnitValue=getDefaultTextField("textField_Number","");
		textUnitValue.setEditable(false);
		textUnitValue.setFocusTraversable(false);
		
		textPercDescto = new CurrencyField_Own(Locale.getDefault());
		textPercDescto.setId("textField_Number");
		textPercDescto.setEditable(instance.getJsonCompany().getInt("cfg_descto_item")==1);
		// A read-only discount field is also skipped by Tab, so focus never stops on it.
		textPercDescto.setFocusTraversable(textPercDescto.isEditable());
		textPercDescto.setOnKeyReleased(event -> handleDiscountKey(instance, event));
		
		textPercDescto.setOnKeyTyped(event -> handleDiscountLimit(event));
		
		textPercDescto.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> arg0,Boolean oldPropertyValue, Boolean newPropertyValue){    		
	    		// When the discount field loses focus, the typed percentage is stored as the
	    		// operator's discount. Values above 99 become 0 instead of being rejected.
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
						// An unreadable amount resets the field to 0.
						textPercDescto.setAmount(0.0);
					}    	    				
	    		}		    		
	    	} //fim changed
	    }); //fim focus set

		textTotalItemValue = new CurrencyField_Own(Locale.getDefault()); 
		textTotalItemValue.setId("textField_Number");		
		textTotalItemValue.setEditable(instance.getJsonCompany().getInt("cfg_alterar_tot_item")==1);
		textTotalItemValue.setFocusTraversable(textTotalItemValue.isEditable());
		textTotalItemValue.setOnKeyReleased(event -> handleTotalItemValueKey(event));
				
		textTotalItemValue.focusedProperty().addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> arg0,Boolean oldPropertyValue, Boolean newPropertyValue){
						// Only focus-in stores the amount. The Enter handler compares against this
						// snapshot to tell whether the total was edited.
						if(newPropertyValue){ //onFocus > FOCUS IN
							textTotalItemValue.setUserData(textTotalItemValue.getAmount());
						}
					}
				});
		
		button_AddItem = getDefaultButton("btn_primary", "Adicionar item na fita detalhe...","Permite adicionar o item na fita detalha para continuar o processo"); 
		button_AddItem.setMinSize(120, 35);
		button_AddItem.setAlignment(Pos.CENTER_RIGHT);
		// Enter in the quantity, discount or total field ends up firing this button.
		button_AddItem.setUserData(BTN_ADD_ITEM_DETAIL);
		button_AddItem.setOnAction(eventHandlerClickOptions);
		
		HBox horizontalLabels = new HBox(); 		
		Region horizontalFiller = new Region();
        HBox.setHgrow(horizontalFiller, Priority.ALWAYS); 
        horizontalLabels.setPadding(new Insets(4,4,4,4));
        horizontalLabels.getChildren().addAll(horizontalFiller, button_AddItem);
				
		// Editable fields get bold captions, so the operator can see which fields take input.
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
		
	/**
	 * Builds the top panel: logo toolbar, mode radios, search field and search button. A missing
	 * logo file ends the application.
	 */
	private BorderPane get_Panel_Top(ConfigurationApp instance) throws FileNotFoundException{
		BorderPane borderPane = new BorderPane();		
		borderPane.setPadding(new Insets(1,1,1,1));
		
		toolbar_Top = new ToolBar();
		toolbar_Top.setBackground(Background.EMPTY);
		String nomeLogo="logo_header_pdv_homologacao.png";
		// cfg_modo_op 0 selects the production logo. Any other value keeps the homologation logo.
		if (instance.getJsonCompany().getInt("cfg_modo_op")==0)
			nomeLogo="logo_header_pdv.png";
		
		File arquivoLogo=new File(instance.getConfigFile().getProperty("root_path")+System.getProperty("file.separator")+"css"+
					System.getProperty("file.separator")+nomeLogo);		
		
		if (!arquivoLogo.exists()){
			instance.showMsg("Arquivo de imagem/logo inexistente", "O arquivo "+arquivoLogo.getAbsolutePath()+" inexistente", Alert.AlertType.ERROR);
			// The application exits after the message because the header cannot be built without
			// the logo.
			System.exit(0); //FORÇA A SAÍDA PQ NÃO TEM A LOGO DO SISTEMA
			return null; //FORÇA A SAÍDA PQ NÃO TEM A LOGO DO SISTEMA			
		}

		Region horizontalFiller = new Region();
        HBox.setHgrow(horizontalFiller, Priority.ALWAYS); 

        radio_Pre_Sale.setId("Radio_default");
        radio_NFC_e.setId("Radio_default");
        
		// Selecting either mode starts a new sale. This also happens when initPDV selects a mode,
		// and only on selection, not on deselection.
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
		
		// Sharing one group makes the radios exclusive, which getPDVMode relies on.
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
		
		// Enter in the search field fires the search button, so typing and clicking share one
		// handler.
		textSearchBox.setOnKeyReleased(event -> handleTopPanelKey(btn_Search_Item, event));
		
		innerGrid.getColumnConstraints().addAll(column1, column2);

		innerGrid.add(horizontalLabels, 0, 0);
		innerGrid.add(textSearchBox, 0, 1);
		innerGrid.add(btn_Search_Item, 1, 1);		

		borderPane.setTop(toolbar_Top);		
		borderPane.setBottom(innerGrid);
		borderPane.setId("panel_Top");
		return borderPane;
	}
	

	/**
	 * Opens the delivery center screen. Failures are shown and logged.
	 */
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
	
	/**
	 * Opens the new-customer screen. Failures are shown and logged.
	 */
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
	
	/**
	 * Both radios route here. The only action is to start a new sale, so switching mode discards
	 * the current items.
	 */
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
		// A tooltip is attached only for a non-empty hint, and it appears after 150 ms.
		if (hintTooltip.length()>0){
			Tooltip tooltip = new Tooltip();
			tooltip.setShowDelay(new Duration(150.0));
			tooltip.setText(hintTooltip);
			button.setTooltip(tooltip);
		}
		return button;
	}

	private void updateProcessIndicator(double percent) throws InterruptedException {}


    /**
     * Issues the sale after payment. It validates the configuration, loads the PDV and (for NFC-e)
     * cashier records, confirms a pending PBM transaction, then starts a daemon thread for NFC-e
     * or pre-sale. That thread hands its work to the JavaFX thread, and both paths end in
     * processReturnThread, which shows the result and starts a new sale on success.
     */
    public void processFinishSale() {
        System.out.println("processFinishSale.a");
        ConfigurationApp cfg = ConfigurationApp.getInstance();

        cfg.addMsgToLog("processFinishSale", "Iniciando procedimento para finalizar NFC-e/pré-venda...\n\n");

        // A previous finishing thread still alive blocks a second run.
        if (isAliveThread()) {
            cfg.showMsg("PDV em processamento", "O PDV está com algum processamento pendente... aguarde...", Alert.AlertType.ERROR);

            return;
        }
        try {

            if (radio_NFC_e.isSelected()) {


            }


            ProcessNFC_e proc_NFC_e = new ProcessNFC_e();

            //variavel utilizada nos blocos de Executor de threads abaixo
            final JsonObject jsonInfoPDV;
            final JsonObject jsonInfoDailyCashier;

            try {
                BeanUtilPDV pdv = new BeanUtilPDV();

                //faz algumas primeiras validacoes para prosseguir com a venda...
                updateMessageBotton("Validando informações básicas de configuração...");
                // An empty or null text means the basic configuration is valid. Any text is the
                // reason to stop.
                String resultValidation = proc_NFC_e.validateInformations(getPDVMode());

                if (!pdv.isStringNullOrEmpty(resultValidation)) {
                    cfg.showMsg("Falha ao validar dados preliminares", resultValidation, Alert.AlertType.ERROR);
                    return;
                }

                //verifica se o PDV está ativo no servidor antes de fazer qualquer coisa...
                updateMessageBotton("Obtendo informações PDV...");
                // A null return means loadInfoPDV already showed the problem, so this just
                // returns.
                if ((jsonInfoPDV = loadInfoPDV()) == null)
                    return;

                // The PDV record must have situacao 0. Any other value stops the sale as inactive.
                if (jsonInfoPDV.getJsonObject("cfg113_1").getInt("situacao") != 0) {
                    cfg.showMsg("PDV em questão está INATIVO no servidor", "PDV inativo. Para continuar, tal registro deve ser ATIVO", Alert.AlertType.ERROR);
                    return;
                }

                //obtem as informacoes do caixa diario; em NFC-e elas sao obrigatorias
                if ((jsonInfoDailyCashier = loadInfoDaily_Cashier()) == null && getPDVMode() == 1)
                    return;

                if (getPDVMode() == 1) {
                    //fora da contingencia QuabeTo, salva e atualiza os dados do caixa diario
                    if (!cfg.isContingenciaQuabeTo()) {
                        // Online, the cashier record is saved to disk and kept in the
                        // configuration for the NFC-e code to read.
                        pdv.saveStrToFile(jsonInfoDailyCashier.toString(), cfg.getFullPath("live_configs") + "infodaily_cashier.json");
                        //seta o jsonDailyCashier na configuracao geral do PDV, onde quer que precise dele...
                        cfg.setJsonDailyCashier(jsonInfoDailyCashier);
                    }

                    //salva os dados do PDV
                    pdv.saveStrToFile(jsonInfoPDV.toString(), cfg.getFullPath("live_configs") + "infopdv.json");
                    //e os mantem na configuracao carregada
                    cfg.setJsonPDVLoaded(jsonInfoPDV);
                }
            } finally {
                // Clears the status message in a finally block, whichever early return was taken.
                updateMessageBotton("");
            }


            //continua e atualiza mensagem abaixo...
            switch (getPDVMode()) {
                case 0:
                    updateMessageBotton("Processando pré-venda... Aguarde...");
                    break;
                case 1:
                    updateMessageBotton("Processando NFC-e... Aguarde...");
                    break;
            }

            updateProcessIndicator(0.00d);


            //havendo PBM em NFC-e, confirma a transacao caso ainda nao tenha sido confirmada antes dos pagamentos
            if (ControllerDataPBM.getInstance().getInstanceServicePBM() != null && getPDVMode() == 1) {

                if (!ControllerDataPBM.getInstance().getInstanceServicePBM().confirmTransactionPBMBeforePayments()) {
                    updateMessageBotton("Confirmando transação PBM...");
                    cfg.addMsgToLog("processFinishSale", "Confirmando transação PBM...");
                    //obtem o sequencial da NFC-e pelos dados de cabecalho da nota
                    HashMap<String, String> hashBase = proc_NFC_e.getHeaderDataNF(cfg, LocalDateTime.now(), LocalDateTime.now(), cfg.getJsonInfoPDV().getJsonObject("cfg113_1"));
                    cfg.addMsgToLog("processFinishSale", "hashBase-" + hashBase.toString());

                    JsonObjectBuilder jsonConfirmPBM = Json.createObjectBuilder();
                    jsonConfirmPBM.add("seq_nfce", Integer.parseInt(hashBase.get("num_nf").toString()));

                    JsonObject resultInfo = ControllerDataPBM.getInstance().getInstanceServicePBM().confirmTransactionPBM(jsonConfirmPBM.build());

                    // A failed confirmation stops the sale before the thread starts, so no NFC-e
                    // is issued for an unconfirmed PBM transaction.
                    if (!resultInfo.getString("result").equalsIgnoreCase("+")) {
                        cfg.showMsg("Retorno confirmação PBM", resultInfo.getString("msg"), Alert.AlertType.ERROR);
                        updateMessageBotton("");
                        return;
                    }
                    cfg.addMsgToLog("processFinishSale", "passou por confirmTransactionPBM");
                }

                //flag tratando erro
                cfg.addMsgToLog("processFinishSale", "getLinesToPrintPBM-a");
            }


            //executando alguma thread master...

            //NFC-e ou afins...
            Runnable thNFC_e = () -> {
                System.out.println("Iniciando thNFC_e");

                showAnimatedProcess("Processando NFC-e e afins");

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            System.out.println("thNFC_e-a");
                            updateProcessIndicator(0.10f);


                            //configs do NFC-e...
                            ConfiguracoesNfe configuracoesNfe = new ConfiguracoesNfe();
                            // Carrega o certificado A1 para utilização...
                            cfg.addMsgToLog("processFinishSale", "Iniciando decodificação certificado SEFAZ...");

                            BeanCriptoPDV cryptoPDV = new BeanCriptoPDV();

                            // The A1 certificate is opened from its PFX file with the decrypted
                            // company password.
                            Certificado certificado = CertificadoService.certificadoPfx(cfg.getNameCertificateFile(), cryptoPDV.decrypt(cfg.getJsonCompany().getString("senha_cert"), "pdvlive"));
                            certificado.setSenhaCacerts("changeit");

                            configuracoesNfe = ConfiguracoesNfe.criarConfiguracoes(
                                    EstadosEnum.getByCodigoIbge(cfg.getJsonCompany().getString("cod_uf")),
                                    (cfg.getJsonCompany().getInt("cfg_modo_op") == 0 ? AmbienteEnum.PRODUCAO : AmbienteEnum.HOMOLOGACAO),
                                    certificado,
                                    (cfg.getFullPath("certificate") + cfg.getConfigFile().get("filename_cacerts")),

                                    cfg.getFullPath("schemas"));

                            //aponta o arquivo de webservices...
                            configuracoesNfe.setAquivoINI_WebService(cfg.getFullPath("certificate") + "WebServicesNfe.ini");

                            cfg.addMsgToLog("processFinishSale", "Certificado SEFAZ carregado...");


                            updateProcessIndicator(0.20f);

                            ConfiguracoesNfe configuracoesNfe_Valid = ConfiguracoesUtil.iniciaConfiguracoes(
                                    configuracoesNfe
                            );


                            //verifica se a SEFAZ está off-line e registra a contingencia...
                            JsonObject resultInfo;
                            // SEFAZ counts as offline if contingency was already set or the probe
                            // fails now. Once set, this check never clears it.
                            boolean isOffLine = cfg.isContingenciaSEFAZ() || proc_NFC_e.isOffLineToSEFAZ(configuracoesNfe_Valid);
                            cfg.setContingenciaSEFAZ(isOffLine);
                            setStatusSEFAZ(isOffLine);


                            //processa a NFC-e completa...
                            resultInfo = proc_NFC_e.processFull_NFC_e(
                                    jsonInfoPDV,
                                    jsonInfoDailyCashier,
                                    configuracoesNfe_Valid
                            );
                            updateProcessIndicator(0.60f);

                            //se retornar erro, emite o mesmo e NAO TENTA realizar TRANSACAO PBM
                            cfg.addMsgToLog("processFinishSale", "Finalizada via THREAD");

                            // Success and failure both go to processReturnThread, which decides
                            // what to show and whether to reset the sale.
                            processReturnThread(resultInfo, proc_NFC_e);
                        } catch (Exception e) {
                            // Any exception becomes a "-" result with its message, so errors take
                            // the same display path as server rejections.
                            e.printStackTrace();
                            JsonObjectBuilder jsonErrorProcess = Json.createObjectBuilder();
                            jsonErrorProcess.add("msg", e.getMessage());
                            jsonErrorProcess.add("result", "-");
                            processReturnThread(jsonErrorProcess.build(), proc_NFC_e);
                        }
                    }
                });
            };

            //PRE-vendas...
            Runnable thPreVenda = () -> {

                showAnimatedProcess("Processando pré-venda...");

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        JsonObjectBuilder jsonErrorPreSale = Json.createObjectBuilder();
                        try {
                            //pré-venda...

                            cfg.addMsgToLog("processFinishSale", "Processando pré-venda...");

                            updateProcessIndicator(0.20f);


                            JsonObject jsonDataPreSale;
                            //recupera os JSONs de venda e clientes do PDV..
                            if (!(jsonDataPreSale = controllerData.beanToJson()).getString("result").equalsIgnoreCase("+")) {
                                processReturnThread(jsonDataPreSale, proc_NFC_e);
                                return;
                            }

                            BeanCriptoPDV beanPDV_Cript = new BeanCriptoPDV();
                            BeanUtilPDV beanUtilPDV = new BeanUtilPDV();
                            JsonObjectBuilder valuesSend = Json.createObjectBuilder();


                            //csc armazenado criptografado...
                            valuesSend.add("csc", beanPDV_Cript.decrypt(cfg.getJsonCompany().getString("csc"), "pdvlive"));

                            valuesSend.add("id_pre100", controllerData.getId_pre_sale());
                            valuesSend.add("cnpj_dest", cfg.getJsonCompany().getString("cnpj"));
                            // Sent as a validity of 1 in "hrs_validade".
                            valuesSend.add("hrs_validade", 1);
                            valuesSend.add("cpf_colab", cfg.getLoginCPF());
                            valuesSend.add("nome_colab", cfg.getSessionLogged().getString("operator"));

                            // Without a customer the name is sent as "SEM IDENTIFICAÇÃO".
                            if (controllerData.getCustomerSelected() != null)
                                valuesSend.add("nome_cliente", controllerData.getCustomerSelected().getName_Customer());
                            else
                                valuesSend.add("nome_cliente", "SEM IDENTIFICAÇÃO");

                            // Customer document priority: the CPF/CNPJ typed for the sale first,
                            // then the registered customer's CPF, else an empty string.
                            if (!beanUtilPDV.isStringNullOrEmpty(controllerData.getCPF_CNPJ_Sale()))
                                valuesSend.add("cpf_cliente", controllerData.getCPF_CNPJ_Sale());
                            else if (controllerData.getCustomerSelected() != null)
                                valuesSend.add("cpf_cliente", controllerData.getCustomerSelected().getCPF());
                            else
                                valuesSend.add("cpf_cliente", "");

                            cfg.addMsgToLog("processFinishSale", "Enviando pré-venda para servidor central...");
                            //obtem o valor atualizado da venda atual (converter DOUBLE pra string)
                            valuesSend.add("vlr_venda", Double.toString(controllerData.getLiquidSumSale().doubleValue()));
                            valuesSend.add("json_pre_venda", jsonDataPreSale.toString());

                            CommServerApplication serverApplication = CommServerApplication.getInstance();
                            String resultServer = serverApplication.sendDataToServer(
                                    cfg.getJsonCompany().getString("site_storage_pre"),
                                    "scripts/pre_sale/save_pre_sale.php",
                                    "cnpj=" + cfg.getJsonCompany().getString("cnpj"),
                                    valuesSend.build()
                            );


                            // A null reply becomes a "-" result, so processReturnThread shows it
                            // and leaves the sale intact.
                            if (resultServer == null) {
                                jsonErrorPreSale.add("msg", "O servidor pré-venda retornou null");
                                jsonErrorPreSale.add("result", "-");
                                processReturnThread(jsonErrorPreSale.build(), proc_NFC_e);
                                return;
                            }

                            updateProcessIndicator(0.90f);


                            cfg.addMsgToLog("processFinishSale", "Finalizada via THREAD");
                            JsonObject resultInfo = serverApplication.parserResultServerToJsonWithoutMsg(resultServer);

                            processReturnThread(resultInfo, proc_NFC_e);

                        } catch (Exception e) {
                            e.printStackTrace();
                            jsonErrorPreSale.add("msg", e.getMessage());
                            jsonErrorPreSale.add("result", "-");
                            processReturnThread(jsonErrorPreSale.build(), proc_NFC_e);
                        }
                    }
                });
            };


            cfg.addMsgToLog("processFinishSale", "Iniciando thread NFC/e ou pré-venda...");

            // Pre-sale mode. If neither mode is selected (-1), neither branch starts a thread and
            // nothing is issued.
            if (getPDVMode() == 0) {
                //pré-venda...
                thMasterPDV = new Thread(thPreVenda);
                thMasterPDV.setDaemon(true);
                thMasterPDV.start();
            }

            // NFC-e mode. thMasterPDV now refers to the new thread for the isAliveThread checks.
            if (getPDVMode() == 1) {
                //NFC-e...
                thMasterPDV = new Thread(thNFC_e);
                thMasterPDV.setDaemon(true);
                thMasterPDV.start();
            }

            //e todo tratamento de integracoes e outras coisas acontece no processReturnThread abaixo...


        } catch (Exception fe) {
            fe.printStackTrace();

            cfg.showMsg("Falha ao processar a Nota", fe.getMessage(), Alert.AlertType.ERROR);
            cfg.addMsgToLog("processFinishSale", fe.getMessage());
        }
    }


    /**
     * Finishes a sale after the NFC-e or pre-sale step. On failure it shows the result and keeps
     * the sale. On success it records the NFC-e number, closes the PBM transaction, builds the PDF
     * or shows the pre-sale id, removes the source pre-sale, checks certificate expiry and starts
     * a new sale.
     */
    public void processReturnThread(JsonObject resultInfo, ProcessNFC_e proc_NFC_e) {
        //processa o retorno das threads de NFC-e ou pré-venda...
        ConfigurationApp cfg = ConfigurationApp.getInstance();

        try {
            try {

                cfg.addMsgToLog("processReturnThread", "Analisando resultado thread nfc-e/pré-venda..." + resultInfo.toString() + "\n\n");

                updateProcessIndicator(0.70f);

                //falha....erro.
                if (!resultInfo.getString("result").equalsIgnoreCase("+")) {
                    cfg.showMsg("Retorno", resultInfo.toString(), Alert.AlertType.ERROR);
                    return;
                }

                // Only NFC-e results carry "seq_nfce". The SEFAZ contingency flag is passed along
                // with the number.
                if (resultInfo.containsKey("seq_nfce"))
                    setSeqNFC_e_Server(myWindowStage, resultInfo.getInt("seq_nfce"), cfg.isContingenciaSEFAZ());


                //variavel que irah conter os dados do PBM, se existir...
                List<String> listPBM = new ArrayList<>();


                updateProcessIndicator(0.80f);

                //havendo PBM em NFC-e, finaliza a transacao com o resultado do processamento da NFC-e...
                if (ControllerDataPBM.getInstance().getInstanceServicePBM() != null && getPDVMode() == 1) {

                    updateMessageBotton("Confirmando transação PBM...");

                    updateMessageBotton("Finalizando transação PBM...");
                    JsonObject resultFinishPBM = ControllerDataPBM.getInstance().getInstanceServicePBM().finishTransactionPBM(resultInfo);

                    if (!resultFinishPBM.getString("result").equalsIgnoreCase("+")) {
                        cfg.showMsg("Retorno finalização PBM", resultFinishPBM.toString(), Alert.AlertType.ERROR);
                    } else {

                        JsonObject jsonPBMLines = ControllerDataPBM.getInstance().getInstanceServicePBM().getLinesToPrintPBM();

                        //flag tratando erro
                        cfg.addMsgToLog("processFinishSale", "getLinesToPrintPBM-b");

                        if (jsonPBMLines.getString("result").equalsIgnoreCase("+")) {
                            // Lines are read as "line_1", "line_2" and so on until one is missing.
                            // With line_1 and line_2 present and line_3 absent, two lines are
                            // collected.
                            int idx = 0;
                            idx++;
                            while (jsonPBMLines.containsKey("line_" + idx))
                                listPBM.add(jsonPBMLines.getString("line_" + idx++));
                        }

                    }
                }


                // The PDF includes any PBM lines collected above. A failed PDF is reported, but
                // the sale still completes.
                if (getPDVMode() == 1) {
                    //gera o PDF da NFC-e...
                    JsonObject resultPDF = proc_NFC_e.generateNFC_ePDFFile(proc_NFC_e.getInfNFe(), ControllerDataPDV.getInstance(), new BeanUtilPDV(), resultInfo.getJsonObject("result_extra_info"), listPBM);
                    if (!resultPDF.getString("result").equalsIgnoreCase("+")) {
                        cfg.showMsg("Retorno gerar PDF", resultPDF.getString("msg"), Alert.AlertType.ERROR);

                    }
                }


                // Pre-sale mode shows the id the storage site created for it.
                if (getPDVMode() == 0) {
                    updateMessageBotton("");
                    new ScreenPDV_InfoPreSale().showInfoPreSaleCreate(resultInfo.getString("id_pre"));
                }
                updateProcessIndicator(1.0f);
                removeAnimatedProcess();



                //so pode remover a pré depois do sucesso do sistema remoto e do ID_ remoto...
                //aplique se for NFC-e com SUCESSO TMB...
                if (getPDVMode() == 1) {
                    //se tiver id de pre venda, remove do server...
                    if (controllerData.getId_pre_sale().length() > 0) {
                        JsonObject resultInfoPre = remove_PreSaleServer(controllerData.getId_pre_sale());
                        if (!resultInfoPre.getString("result").equalsIgnoreCase("+")) {
                            cfg.showMsg("Falha removendo pré-venda do servidor", resultInfoPre.getString("msg"), Alert.AlertType.INFORMATION);
                        }
                    }
                    updateMessageBotton("Selecionar a forma de SAÍDA/envio do NFC-e...");

                    //mostra os arquivos gerados na venda para envio...
                    new ScreenPDV_OptionsSendPDF().showOptionsSendPDF(cfg.getListFilesGeneratedSale(), resultInfo.getString("idnfce"));

                }

                //realizando validação do certificado e avisando se estiver perto de vencer...
                //SOMENTE PARA NFC-e
                // e verifica se o arquivo de certificado DIGITAL foi gerado (date_expire.info)
                validateAndShowInfoExtraCertificate(cfg);

                // Reached only on success. The new sale clears items, customer, PBM state and the
                // prospect queue.
                beginNewSale();

            } finally {
                updateMessageBotton("");

                // The overlay is removed here too, so even early returns leave the screen usable.
                removeAnimatedProcess();
            }
        } catch (Exception fe) {
            System.out.println(fe.getMessage());
            fe.printStackTrace();

            cfg.showMsg("Falha sem tratamento em processReturnThread", fe.getMessage(), Alert.AlertType.ERROR);
        }
    }


    /**
     * In NFC-e mode, reads the certificate expiry date from date_expire.info and warns when 5 days
     * or fewer remain. A missing file means no check, and a parse failure is only printed.
     */
    private void validateAndShowInfoExtraCertificate(ConfigurationApp cfg) {
        if (getPDVMode() == 1) {
            //Tratamento de data de vencimento do CFG A1 de usuario...
            if (new File(cfg.getFullPath("certificate") + "date_expire.info").exists())
                try {
                    BeanUtilPDV beanUtilPDV = new BeanUtilPDV();

                    StringBuilder contentDateExpire = beanUtilPDV.readStrContentFile(cfg.getFullPath("certificate") + "date_expire.info");
                    Date dateExpire = beanUtilPDV.formatStrToDate(contentDateExpire.toString());

                    Date dateToday = new Date();

                    int dayDiff = beanUtilPDV.getDiffBetweenDates(dateExpire, dateToday);


                    //se faltarem cinco dias ou menos para vencer, mostra o aviso
                    if (dayDiff <= 5) {
                        updateMessageBotton("Certificado digital próximo do vencimento");
                        cfg.showMsg("Certificado DIGITAL próximo de expirar", "O Certificado digital utilizado nesse PDV vencerá em " + contentDateExpire.toString() + "\n\n SOLUÇÃO: Contacte seu CONTADOR ou supervisor e já providencie um novo certificado A1. Após seu VENCIMENTO, será Impossível efetuar vendas NFC-e. \n\n Falta(m) " + Integer.toString(dayDiff) + " dia(s) para isso ocorrer.", Alert.AlertType.WARNING);
                    }

                } catch (Exception e) {
                    System.out.println("Falha lendo ou interpretando arquivo date_expire.info: " + e.getMessage());
                }
        }
    }

    /**
     * False when no finishing thread was ever started.
     */
    private boolean isAliveThread() {
        if (thMasterPDV != null)
            return thMasterPDV.isAlive();
        else
            return false;
    }

    /**
     * Abandons the sale after confirmation, recording its items as a suspect list first, then
     * starts a new one. Refused while a finishing thread is alive.
     */
    private void cancelSale() throws Exception {

        ConfigurationApp cfg = ConfigurationApp.getInstance();

        //se algum thread estiver rodando, nao deixa sair...
        if (isAliveThread()) {
            cfg.showMsg("NFC-e em processamento", "Nota Fiscal Eletrônica em processamento", Alert.AlertType.ERROR);
            return;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirme cancelamento");
        alert.setHeaderText("CANCELAMENTO da venda atual");
        alert.setContentText("Confirme o cancelamento da digitação atual e início de uma nova?");
        if (alert.showAndWait().get() == ButtonType.OK) {

            // Any mode other than 0 is logged as an abandoned NFC-e. Mode 0 is logged as an
            // abandoned pre-sale.
            if (getPDVMode() != 0) {
                //salva objetos sem transacao antes de remover da tela...
                ControllerDataPDV.getInstance().generateJsonSuspectListItens("Iniciou nova NFC-e, sem finalizar a atual (F3)");
            } else {
                //salva objetos sem transacao antes de remover da tela...
                ControllerDataPDV.getInstance().generateJsonSuspectListItens("Iniciou nova pré-venda, sem finalizar a atual (F3)");
            }


            beginNewSale();
        }

        // Focus goes back to the search field whether or not the operator confirmed.
        textSearchBox.requestFocus();
    }


    /**
     * Clears the selected product and resets the entry fields. Quantity becomes 1, discount 0, and
     * price, total and search are emptied.
     */
    private void beginNewItem() {

        controllerData.setBeanProductSelected(null);

        //zera o percentual de desconto passado automaticamente pelo sistema, caso autenticado...
        textPercDescto.setAmount(0.0);

        //remove mensagem de SNGPC anterior...
        screen_SNGPC_OthersItem.setFieldsValidated(false);

        textQtde.setAmount(1);
        //forcando desabilitar novamente
        blockEditingQtde(null);

        textTotalItemValue.setText("");

        textUnitValue.setText("");

        textSearchBox.setText("");
        textSearchBox.requestFocus();
    }




    /**
     * Empties the queue of products waiting to be added, as chosen from the F10 options.
     */
    public void clearItemToProspectProductSale() {
        listProspectProduct.clear();
    }

    /**
     * Appends to the end of the queue. Items are added in the order they were queued.
     */
    public void addItemToProspectProductSale(JsonObject jsonProspectProduct) {
        System.out.println("addItemToProspectProductSale - " + jsonProspectProduct.toString());
        listProspectProduct.add(jsonProspectProduct);
        System.out.println("addItemToProspectProductSale - Fim add: fiquei com " + listProspectProduct.size());
    }

    /**
     * Takes the oldest queued payload, queues it as a find-and-add task and runs the queue at
     * once. An empty queue does nothing. If the item stops for operator input, the chain pauses
     * until that item is added, and then event_Success_Added_Product calls this again.
     */
    public void executeNextToProspectProductSale() {


        if (listProspectProduct.size() > 0) {

            Message message = new Message();
            message.setJsonValues(listProspectProduct.get(0));
            message.setMessageType(MessageType.FIND_AND_ADD_ITEM_TO_SALE);

            ControllerTasks.getInstance().addTask(message);
            // Removed only after the task is queued, so a failure while building the message
            // leaves the payload at the head.
            listProspectProduct.remove(0);

            executeTasks("via prospect - cross, etc");

        }

    }

    
    /**
     * Creates the PBM service for "index_pbm", using the class name from the configuration, and
     * starts it with this screen as callback target. A failed creation is shown and no service is
     * started.
     */
    private void beginNewSaleFromPBM(JsonObject pbm_data_login)
    {
        ConfigurationApp config = ConfigurationApp.getInstance();
        
        try
        {
            try
            {
                updateMessageBotton("Iniciando uma venda PBM...");
            
                String sClassPBM = config.getClassNamePBM(pbm_data_login.getInt("index_pbm"));

                JsonObject result_create_instance_pbm = ControllerDataPBM.getInstance().createInstanceServicePBM(sClassPBM);

                //Sucesso ao criar uma instância do servico PBM
                if(result_create_instance_pbm.getString("result").equalsIgnoreCase("+"))
                    ControllerDataPBM.getInstance().getInstanceServicePBM().initServicePBM(pbm_data_login, this);
                else
                    config.showMsg("Falha criando serviço PBM", result_create_instance_pbm.getString("msg"), AlertType.ERROR);
            }
            finally
            {
                updateMessageBotton("");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            config.addMsgToLog("beginNewSaleFromPBM", ex.getMessage());
            config.showMsg("Falha em beginNewSaleFromPBM", ex.getMessage(), AlertType.ERROR);
        }//fim catch
        
    }//fim beginNewSaleFromPBM
    
    /**
     * Handles the outcome of cancelling an earlier PBM transaction. The guard flag is cleared
     * first, so the next beginNewSale clears the service again.
     */
    public void process_ResultPBM_cancelFinishedTransactionPBM(JsonObject json_request, JsonObject json_result)
    {
        bTryingCancelPBM = false;
        
        ConfigurationApp config = ConfigurationApp.getInstance();
        
        try
        {
            try
            {
                // A non-empty message from the service is always shown, even on success.
                if(json_result.containsKey("msg") && json_result.getString("msg").length() > 0)
                    config.showMsg("Mensagem do serviço PBM", json_result.getString("msg"), AlertType.INFORMATION);
            
                if(json_result.getString("result").equalsIgnoreCase("-"))
                {
                    return;
                }

                // Service index 3 also gets an explicit success notice.
                if(ControllerDataPBM.getInstance().getInstanceServicePBM() != null && ControllerDataPBM.getInstance().getInstanceServicePBM().getIndexPBM() == 3)
                    config.showMsg("Cancelamento Efetuado", "001 - Operação anterior cancelada com sucesso", AlertType.INFORMATION);
            }
            finally
            {
                // Removes the overlay and clears the status message in a finally block, on every
                // path.
                removeAnimatedProcess();
                updateMessageBotton("");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            
            config.addMsgToLog("process_ResultPBM_cancelFinishedTransactionPBM", ex.getMessage());
            config.showMsg("Falha em process_ResultPBM_cancelFinishedTransactionPBM", ex.getMessage(), AlertType.ERROR);
        }//fim catch
    }//fim process_ResultPBM_cancelFinishedTransactionPBM
    
    /**
     * Handles the result of starting a PBM service. For services 2 and 3 it loads the benefit's
     * products into the sale. If loading fails, the sale is discarded with a new one.
     */
    public void process_ResultPBM_initServicePBM(JsonObject pbm_data_request, JsonObject json_result)
    {
        ConfigurationApp config = ConfigurationApp.getInstance();

        try
        {
            try
            {
                if(json_result.containsKey("msg") && json_result.getString("msg").length() > 0)
                    config.showMsg("Mensagem ao processar serviço PBM", json_result.getString("msg"), AlertType.INFORMATION);
                
                // A "-" result ends here. Its message was already shown above.
                if(json_result.getString("result").equalsIgnoreCase("-"))
                {
                    return;
                }

                //Caso seja uma venda FUNCIONAL CARD
                if(pbm_data_request.getInt("index_pbm") == 2 && json_result.containsKey("data_transaction_fc"))
                {
                    //Tentar carregar os itens a partir do retorno PBM_002 e caso a adição falhe, 
                    //iniciar uma nova venda
                    if(!loadItensFrom_PBM_002(json_result))
                    {
                        config.showMsg("Adicionando itens Funcional Card", "A adição de um ou mais itens FUNCIONAL CARD falhou", AlertType.ERROR);
                        beginNewSale();
                        return;
                    }
                }
                else if(pbm_data_request.getInt("index_pbm") == 3 && json_result.containsKey("data_transaction_portal_drogaria"))
                {
                    //Tentar carregar os itens a partir do retorno PBM_003 e caso a adição falhe, 
                    //iniciar uma nova venda
                    if(!loadItensFrom_PBM_003(json_result))
                    {
                        config.showMsg("Adicionando itens Portal da drogaria", "A adição de um ou mais itens PORTAL DA DROGARIA falhou", AlertType.ERROR);
                        beginNewSale();
                        return;
                    }
                }

                // Runs only after a successful start, so the logo reflects a service that is
                // actually in use.
                refreshLogoPBM();
            }
            finally
            {
                removeAnimatedProcess();
                updateMessageBotton("");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            config.addMsgToLog("process_ResultPBM_initServicePBM", ex.getMessage());
            config.showMsg("Falha em process_ResultPBM_initServicePBM", ex.getMessage(), AlertType.ERROR);
        }//fim catch
    }//fim process_ResultPBM

    
    /**
     * Shows the PBM logo through a CSS id for services 1 to 3. Index 0, or any other index, leaves
     * the id unchanged.
     */
    private void refreshLogoPBM()
    {
        if(ControllerDataPBM.getInstance().getInstanceServicePBM() != null)
        {
            switch(ControllerDataPBM.getInstance().getInstanceServicePBM().getIndexPBM()) 
            {
                case 0: 
                break;
                
                case 1: 
                    button_info_pbm.setId("img_PBM_001");
                break;
                
                case 2: 
                      button_info_pbm.setId("img_PBM_002");
                break;
                
                case 3: 
                    button_info_pbm.setId("img_PBM_003");
                break;
            }//fim switch
        }
    }//fim refreshLogoPBM
    
    
    
        
    
    //------------------------------------------------------------------------------------ 
    //           I N I C I O    M E T O D O S  P  B  M
    //------------------------------------------------------------------------------------ 
    
    private boolean loadItensFrom_PBM_002(JsonObject json_result)
    {
        // Turns PBM index 2 products into queued find-and-add tasks, runs them, and checks that
        // every product reached the sale. It then fixes the card payment the benefit reported.
        // Returns false on any mismatch or error, and the caller then discards the sale.
        ConfigurationApp config = ConfigurationApp.getInstance();

        config.addMsgToLog("loadItensFrom_PBM_002", "Carregando itens PBM_002: " + json_result.toString());
        
        BeanUtilPDV util = new BeanUtilPDV();
        
        try
        {
            // Products sit under data_transaction_fc, then Sales_transaction, then products. A
            // missing level throws and the method returns false.
            JsonArray array_products = 
                   json_result.getJsonObject("data_transaction_fc").getJsonObject("Sales_transaction").getJsonArray("products");

            ControllerTasks controller_task = ControllerTasks.getInstance();

            Message msg_process = null;
            
            JsonObject json_product_pbm = null;
            
            JsonObjectBuilder job = null;
            
            BigDecimal bd_percentage = null;
            BigDecimal bd_percentage2 = null;
            
            for(int i = 0; i < array_products.size(); i++)
            {
                json_product_pbm = array_products.getJsonObject(i);

                //Adicionando somente os itens que vieram com sucesso
                if(json_product_pbm.getInt("statusCode") == 0)
                {
                    job = Json.createObjectBuilder();
                    
                    job.add("id_est120", 0);
                    job.add("id_est125", json_product_pbm.getString("ean"));
                    // true makes executeFindProductById add the item without waiting for operator
                    // input.
                    job.add("add_item_now_detail", true);
                    
                    job.add("qtde", json_product_pbm.getInt("quantity"));
                    job.add("qtde_external", json_product_pbm.getInt("quantity"));
                    
                    // Ratio of the benefit price to the maximum consumer price, as a percentage
                    // with 5 decimals. For example, unitPrice 30 and maxConsumerPrice 40 give
                    // 75.00000.
                    bd_percentage = new BigDecimal( (json_product_pbm.getJsonNumber("unitPrice").doubleValue() / json_product_pbm.getJsonNumber("maxConsumerPrice").doubleValue()) * 100).setScale(5, RoundingMode.HALF_UP);
                    
                    // The discount is what the ratio leaves, rounded to 2 decimals. Continuing the
                    // example, 100 - 75 gives 25.00.
                    bd_percentage2 = new BigDecimal( (100 - bd_percentage.doubleValue())).setScale(2, RoundingMode.HALF_UP);
                    
                    // The line is priced at the maximum consumer price with that discount, so the
                    // net matches the benefit price.
                    job.add("vlr_unit_external", json_product_pbm.getJsonNumber("maxConsumerPrice").doubleValue());
                    job.add("discount_external", util.formatDoubleToString2Decimal(bd_percentage2.doubleValue()));
                    
                    //Dados da receita médica, quando presentes no retorno
                    if(json_product_pbm.containsKey("medicalPrescription"))
                    {
                        job.add("num_crm_external", json_product_pbm.getJsonObject("medicalPrescription").getJsonObject("prescriber").getInt("registerNumber"));
                        job.add("uf_crm_external", json_product_pbm.getJsonObject("medicalPrescription").getJsonObject("prescriber").getString("stateAbbr"));
                        job.add("type_crm_external", json_product_pbm.getJsonObject("medicalPrescription").getJsonObject("prescriber").getString("council"));
                        
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        
                        Date dt = new Date();
                        
                        job.add("date_prescr_crm_external", util.formatDateToStr(sdf.parse(
                                    json_product_pbm.getJsonObject("medicalPrescription").getString("date"))));
                    }
                    
                    
                    msg_process = new Message();
                    msg_process.setJsonValues(job.build());
                    msg_process.setMessageType(MessageType.FIND_AND_ADD_ITEM_TO_SALE);

                    controller_task.addTask(msg_process);
                }//fim if statusCode
            }//fim for array
        
            // All queued products are processed now, so the sale is complete before the count is
            // compared.
            executeTasks("Item from PBM002");
            
            //Conferindo se a quantidade de itens retornados é igual a quantidade de itens registrados no PDV
            if(controllerData.getListProductsPDV().size() != array_products.size())
                return false;

            //Se tem pagamento via CARTAO, adicionaremos o funcional card com o valor que veio na resposta            
            if(json_result.getJsonObject("data_transaction_fc").getJsonObject("Sales_transaction").getJsonNumber("cardPaidValue").doubleValue() > 0)
            {
                BeanPayment bean_payment = controllerData.getPaymentAppById( config.getJsonCompany().getJsonObject("pbm_002").getInt("id_fin134") );
                
                if(bean_payment != null)
                {
                    bean_payment.setBd_Value( json_result.getJsonObject("data_transaction_fc").getJsonObject("Sales_transaction").getJsonNumber("cardPaidValue").bigDecimalValue());
                    //Porem o tipo de finalizadora especifica sera 2 = FUNCINAL CARD
                    bean_payment.setSpecificProcess(2);
                    
                    //Fixar o pagamento selecionado na venda
                    bean_payment.setFixOnSale(true);
                    
                    controllerData.addPaymentSelected(bean_payment);
                }//fim if payment_app
                else
                {
                    // If the configured modality is missing from the loaded payments, the load
                    // fails and the sale is discarded.
                    config.showMsg("Falha carregando modalidade", "A modalidade " +config.getJsonCompany().getJsonObject("pbm_002").getInt("id_fin134") + " inexiste no aplicativo", AlertType.ERROR);
                    
                    return false;
                }//fim else bean_payment
            }//fim if payment
            
            
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();

            config.addMsgToLog("loadItensFrom_PBM_002", ex.getMessage());
            config.showMsg("Falha em loadItensFrom_PBM_002", ex.getMessage(), AlertType.ERROR);
            
            return false;
        }//fim catch
    }//fim loadItensFrom_PBM_002
    
    
    /**
     * Turns PBM index 3 results into queued find-and-add tasks. Products are read from fields
     * keyed "<field>-NNN" with a 3-digit index from 000 upward, and the loop stops at the first
     * missing product code. Returns false when there is no product or on error. Otherwise it
     * returns true even if products were skipped.
     */
    private boolean loadItensFrom_PBM_003(JsonObject json_result)
    {
        ConfigurationApp config = ConfigurationApp.getInstance();

        config.addMsgToLog("loadItensFrom_PBM_003", "Carregando itens PBM_003: " + json_result.toString());
        
        BeanUtilPDV util = new BeanUtilPDV();
        
        try
        {            
            ControllerTasks controller_task = ControllerTasks.getInstance();

            Message msg_process = null;
            
            JsonObjectBuilder job = null;
            
            BigDecimal bd_discount = null;
            BigDecimal bd_vlr_unit = null;
            
            int ic_prod = -1;
            
            // Field codes used with the index suffix. For example, product 0's code is read from
            // "902-000" and its campaign from "919-000".
            String sKey_prod_code = "902";
            String sKey_amount = "905";
            String sKey_max_price = "909";
            String sKey_price_discount = "910";
            String sKey_campaign = "919";
            
            String sIC_product = "";
            
            int iCampaign = 0;
            
            JsonObject json_product_pbm = json_result.getJsonObject("data_transaction_portal_drogaria");
            
            //Devem existir itens, pelo menos o primeiro registro deve existir
            if(!json_product_pbm.containsKey( sKey_prod_code + "-000"))
            {
                config.showMsg("Sem produto no retorno", "Sem retorno de produtos na solicitação", AlertType.INFORMATION);
                
                return false;
            }//fim if tem produtos no retorno
            
            
            while(true)
            {
                ic_prod++;

                // The index is padded to 3 digits, so 0 becomes "000" and 12 becomes "012",
                // matching the keys.
                sIC_product = util.formatStr( Integer.toString(ic_prod), true, 3);

                //Caso nao exista mais um registro de itens, vamos entao concluir o loop
                if(!json_product_pbm.containsKey( sKey_prod_code + "-" + sIC_product ))
                    break;

                // The campaign must parse as an integer. A non-numeric value throws and fails the
                // whole load.
                iCampaign = Integer.parseInt(json_product_pbm.getString( sKey_campaign + "-" + sIC_product ));
                
                //O item so entra na venda se o tipo de Campanha estiver ENTRE 0 e 9
                if(iCampaign < 0 || iCampaign > 9)
                    continue;
                
                
                job = Json.createObjectBuilder();
                
                job.add("id_est120", 0);
                job.add("id_est125", json_product_pbm.getString( sKey_prod_code + "-" + sIC_product ));
                job.add("add_item_now_detail", true);
                
                job.add("qtde", Integer.parseInt(json_product_pbm.getString( sKey_amount + "-" + sIC_product )));
                job.add("qtde_external", Integer.parseInt(json_product_pbm.getString( sKey_amount + "-" + sIC_product )));

                // Unlike the index 2 load, these lines allow their quantity to be changed.
                job.add("permite_alterar_qtde_external", true);
                
                // The value read from the max-price field goes into the discount and the one from
                // the price-discount field into the unit price, each converted from the service's
                // string format.
                bd_discount = util.formatFullStringToCurrency( json_product_pbm.getString( sKey_max_price + "-" + sIC_product));
                bd_vlr_unit = util.formatFullStringToCurrency( json_product_pbm.getString( sKey_price_discount + "-" + sIC_product));

                job.add("vlr_unit_external", bd_vlr_unit.doubleValue());
                job.add("discount_external", util.formatDoubleToString2Decimal(bd_discount.doubleValue()));
                // These flags let the product lookup keep the better discount for the customer and
                // not use the PBM unit price.
                job.add("use_melhor_desconto_pro_cliente", true);
                job.add("ignorar_preco_unitario_pbm", true);

                msg_process = new Message();
                msg_process.setJsonValues(job.build());
                msg_process.setMessageType(MessageType.FIND_AND_ADD_ITEM_TO_SALE);

                controller_task.addTask(msg_process);
                
            }//fim while true

            // Runs every queued product in one pass before returning.
            executeTasks("Item from PBM003");
            
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();

            config.addMsgToLog("loadItensFrom_PBM_003", ex.getMessage());
            config.showMsg("Falha em loadItensFrom_PBM_003", ex.getMessage(), AlertType.ERROR);
            
            return false;
        }//fim catch
    }//fim loadItensFrom_PBM_003
    //------------------------------------------------------------------------------------ 
    //           F I M    M E T O D O S  P  B  M
    //------------------------------------------------------------------------------------ 
    
    
    public void beginNewSale() throws Exception
    {
        // Resets everything for a new sale: PBM logo and service, sale controller, table,
        // cross-selling memory, prospect queue and discount hash. It then shows the last
        // server-sync error file if one exists, clears the entry fields, refreshes the views and
        // checks for an unfinished PBM transaction to cancel.
        ConfigurationApp config = ConfigurationApp.getInstance();
        
        config.addMsgToLog("beginNewSale", "INCIANDO NOVA VENDA...");
        
        button_info_pbm.setId("");
        
        // While a PBM cancellation is in progress the service is kept, because its result still
        // has to arrive.
        if(!bTryingCancelPBM)
            ControllerDataPBM.getInstance().clearInstanceServicePBM();
        
        controllerData.clearAllControllers();
        
        dataViewProducts.clear();

        screen_Cross_Selling.clearListAlreadyDisplayed();
        screen_Cross_Selling.clearListSelected();
        
        clearItemToProspectProductSale();

        // Taking the hash of the empty sale means the next DISPLAY_CUSTOMER_SALE recalculates only
        // after something actually changes.
        sActualPimpleForDiscount = controllerData.getHashPimpleForDiscount();

        //Messagem de erro á ultima requisição enviada ao servidor
        File error_last = new File(config.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "err_server_sending_json.log");
        // The file's content is shown on every new sale for as long as the file exists, because
        // this code does not delete it.
        if(error_last.exists())
            config.showMsg("Último retorno de sincronia HTTP/JSON", new BeanUtilPDV().readStrContentFile(error_last.getAbsolutePath()).toString(), AlertType.INFORMATION);
        
        beginNewItem();
        
        showItensSelectedForSale();
        showCustomerSelectedForSale();

        textSearchBox.requestFocus();
        
        // Runs last, so a cancellation service created here is not cleared by this same call.
        checkAndCancelPendenciaAllPBM();
        
    }//fim beginNewSale
    
    private void showDailyCashier()
    {
        // Online, opens the cashier page screen. In server contingency it builds the local offline
        // cashier window as a modal.
        ConfigurationApp config = ConfigurationApp.getInstance();
        
        try
        {
            if(!config.isContingenciaQuabeTo())
            {
                ScreenPDV_URL_DailyCashierOnLine url = new ScreenPDV_URL_DailyCashierOnLine();
                url.showDailyCashier();
            }//fim if conting
            else
            {
                Scene scene = screen_DailyOffLine.createComponentsDailyOffLine(this);

                final Stage window_DailyOff = new Stage();
                window_DailyOff.getIcons().add(config.getIconImage("", "favicon.png"));

                window_DailyOff.setScene(scene);
                window_DailyOff.setTitle("Caixa diário - Contingênica - OFF-Line");
                window_DailyOff.initModality(Modality.APPLICATION_MODAL);

                window_DailyOff.setResizable(false);
                window_DailyOff.setMaximized(false);
                window_DailyOff.setWidth(scene.getWidth() + 20);
                window_DailyOff.setHeight(scene.getHeight());
                window_DailyOff.centerOnScreen();
                window_DailyOff.initOwner(myWindowStage);

                screen_DailyOffLine.setStageScreen(window_DailyOff);

                Platform.runLater(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        window_DailyOff.show();
                    }//fim run
                }  );//fim Platform.runLater
            }//fim else    
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            
            config.addMsgToLog("showDailyCashier", ex.getMessage());
            config.showMsg("Falha em showDailyCashier", ex.getMessage(), AlertType.ERROR);
        }//fim catch
    }//fim showDailyCashier
        
    /**
     * Shows terminal details: branch, certificate validity in NFC-e mode, masked login CPF, login
     * date, contingency flags, terminal id, server, node, PDV hash, session id and the prospect
     * queue size.
     */
    private void showInfoTerminal()
    {
        ConfigurationApp config = ConfigurationApp.getInstance();
        
        try
        {
            BeanUtilPDV util = new BeanUtilPDV();
            
            StringBuilder sb_cert = new StringBuilder("");
            
            
            if(getPDVMode() == 1)
            {
                // The certificate line appears only in NFC-e mode and only when the expiry file
                // exists.
                if((new File(config.getFullPath("certificate") + "date_expire.info")).exists())
                    sb_cert.append("Validade certificado digital: " + util.readStrContentFile(config.getFullPath("certificate") + "date_expire.info"));
                else 
                    sb_cert.setLength(0);
            }//fim if pdv mode
            
            CommServerApplication commServer = CommServerApplication.getInstance();
            
            config.showMsg("informações do terminal", "Filial......: " + config.getConfigFile().getProperty("filial_app") + "\n" + 
                    sb_cert.toString() +
                    "\n" +
                    "CPF login...: " + config.getLoginCPF().substring(0, 9) + "-XX" + "\n" +
                    "Data login..: " + config.getLoginDate() + "\n" +                    
                    
                    "Contingênica SEFAZ: " + Boolean.toString(config.isContingenciaSEFAZ()) + "\n" +
                    "Contingênica Nimbus: " + Boolean.toString(config.isContingenciaQuabeTo()) + "\n" +
                    
                    "Id terminal.: " + config.getConfigFile().getProperty("id_pdv") + "\n" + 
                    "Servidor....: " + config.getConfigFile().getProperty("url_app") + "\n" +
                    "Node....: " + config.getConfigFile().getProperty("node_app") + "\n" +
                    "Hash PDV....: " + commServer.getUniqueID_PDV() + "\n" +
                    "Id session..: " + config.getSessionLogged().getString("id_session") + "\n" +
                    
                    "Itens cross-selling: " + listProspectProduct.size(), 
                        AlertType.INFORMATION);
                    
            
            textSearchBox.requestFocus();
        }
        catch(Exception ex)
        {
            config.addMsgToLog("showInfoTerminal", ex.getMessage());
            config.showMsg("Falha em showInfoTerminal", ex.getMessage(), AlertType.ERROR);
            
            ex.printStackTrace();
        }//fim catch
    }//fim showInfoTerminal
     
    
    /**
     * Sends a request to remove the current pre-sale with the authorizing collaborator's data
     * (access code 3). Once the server answers, its message is shown and a new sale starts.
     */
    public void tryRequestRemovePreSale(JsonObject json_cfg018)
    {
        ConfigurationApp config = ConfigurationApp.getInstance();
        
        try
        {
            JsonObject json_result_server = null;
            
            // The pre-sale id goes into the description sent to the server.
            String sInfoTerminal = " - pré-venda: " + controllerData.getId_pre_sale();
            
            try
            {
                //Requisicao ao servidor solicitando liberacao do processo
                updateMessageBotton("Solicitando liberações para tal processo ao servidor");

                CommServerApplication commServer = CommServerApplication.getInstance();

                String sReturnServ = 
                        commServer.sendDataToServer(config.getConfigFile().getProperty("url_app"),
                                                        "/001_Session/MainEntranceWithTransaction",
                                                        "cmd=CFG_018_REQUEST_LIBERATION_PROCESS",
                                                        commServer.formatParametersRequestSpecificAccess(config, json_cfg018, controllerData.getId_pre_sale(), sInfoTerminal, 3));

                //Bloco de erro devido a falha na requisicao com o servidor
                if(sReturnServ == null)
                {
                    config.showMsg("Falha requisição SERVER para solicitar permissão de liberações", "Ao solicitar a liberações do desconto extra " 
                            + config.getConfigFile().getProperty("url_app") + 
                            " Resposta: " +
                            sReturnServ, AlertType.ERROR);

                    return;
                }//fim if HTTP
                else
                    json_result_server = commServer.parserResultServerToJson(sReturnServ);
            }//fim try
            finally
            {
                updateMessageBotton("");
            }//fim finally

            // A null parse result leaves the sale as it was.
            if(json_result_server == null)
                return;

            //Removendo a pre-venda

            config.showMsg("Solicitação enviada", json_result_server.getString("msg"), AlertType.INFORMATION);

            // The local sale is cleared once the server has accepted the request.
            beginNewSale();
            
        }
        catch(Exception ex)
        {
            config.addMsgToLog("tryRequestRemovePreSale", ex.getMessage());
            config.showMsg("Falha em tryRequestRemovePreSale", ex.getMessage(), AlertType.ERROR);
            
            ex.printStackTrace();
        }//fim catch
    }//fim tryRequestRemovePreSale
    





    /**
     * Sends an extra-discount request for one line with an HTML summary of prices and competitor
     * data. The line is marked pending with the returned protocol, or approved at once when the
     * server says so.
     */
    public void tryRequestExtraDiscount(JsonObject paramProperties) {
        ConfigurationApp app = ConfigurationApp.getInstance();
        try {
            BeanProduct product = controllerData.getProductBySequency(paramProperties.getInt("sequency"));
            if (product == null) {
                app.showMsg("Item inexistente", "Por algum motivo, a indexação do produto consta inexistente", Alert.AlertType.ERROR);
                return;
            }

            // A negative percentage is refused. 0 is allowed.
            if (Double.parseDouble(paramProperties.getString("perc_discount")) < 0) {
                app.showMsg("Desconto inválido", "O percentual de desconto solicitado está inválido", Alert.AlertType.ERROR);
                return;
            }

            BeanUtilPDV util = new BeanUtilPDV();
            
            // Net unit price after the requested percentage, shown to the approver next to the
            // minimum markup price.
            double liquidDiscount = util.caluleLiquidValueFromPercentual(Double.parseDouble(paramProperties.getString("perc_discount")), product.getValueForSaleUnit());            
            String infoPdv = "<br><b>Produto: </b>" + product.getDescription() + " " + product.getApresentation();
            infoPdv += " unitário R$: " + util.formatDoubleToString2Decimal(product.getValueForSaleUnit());
            infoPdv += " <b><br>mínimo markup R$: </b>" + util.formatDoubleToString2Decimal(product.getValueMinimumForSaleUnit());
            infoPdv += " <b><br>Desc.solicitado: </b> " + paramProperties.getString("perc_discount") + "%";
            infoPdv += " <b><br>Unit. final R$ :</b> " + util.formatDoubleToString2Decimal(liquidDiscount);

            // Competitor date and price are added only when non-empty. Both keys must still be
            // present in the parameters.
            if (!util.isStringNullOrEmpty(paramProperties.getString("dt_competitor"))) {
                infoPdv += " <b><br>Validade folder concorrente: </b>" + paramProperties.getString("dt_competitor");
            }
            if (!util.isStringNullOrEmpty(paramProperties.getString("value_competitor"))) {
                infoPdv += " <b><br>Unitário concorrente R$: </b>" + paramProperties.getString("value_competitor");
            }

            // The request key joins the login CPF, product id and quantity with underscores, so
            // the same product with a different quantity is a different request.
            String fullSaleID = app.getLoginCPF() + "_" + product.getId_est120() + "_" + product.getQtdeSale();

            JsonObject resultServer = null;
            try {
                this.updateMessageBotton("Solicitando liberações para tal processo ao servidor");
                CommServerApplication server = CommServerApplication.getInstance();
                String result = server.sendDataToServer(app.getConfigFile().getProperty("url_app"), "/001_Session/MainEntranceWithTransaction", "cmd=CFG_018_REQUEST_LIBERATION_PROCESS", server.formatParametersRequestSpecificAccess(app, paramProperties, fullSaleID, infoPdv, 2));
                if (result == null) {
                    app.showMsg("Falha requisição SERVER para solicitar permissão de liberações", "Ao solicitar a liberações do desconto extra " + app.getConfigFile().getProperty("url_app") + " Resposta: " + result, Alert.AlertType.ERROR);
                    return;
                }
                resultServer = server.parserResultServerToJson(result);
            } finally {
                this.updateMessageBotton("");
            }

            if (resultServer == null) {
                return;
            }

            // seta status do processo
            product.setPercentDiscountExtraRequest(Double.parseDouble(paramProperties.getString("perc_discount")));
            product.setStatus_DiscountExtraRequest(0); // 0 = pendente
            product.setId_cfg132_DiscountExtraRequest(resultServer.getInt("id_cfg132"));

            // When the server approves on the spot, the status becomes 1 and the requested
            // percentage applies right away.
            if (resultServer.containsKey("liberada_ok")) {
                if (resultServer.getBoolean("liberada_ok")) {
                    product.setStatus_DiscountExtraRequest(1);
                    product.setPercentDiscountUser(product.getPercentDiscountExtraRequest());
                }
            }

            app.showMsg("Solicitação enviada", resultServer.getString("msg") + "\n\nProtocolo: " + resultServer.getInt("id_cfg132"), Alert.AlertType.INFORMATION);
            showItensSelectedForSale();
            textSearchBox.requestFocus();

        } catch (Exception ex) {
            app.addMsgToLog("tryRequestExtraDiscount", ex.getMessage());
            app.showMsg("Falha em tryRequestExtraDiscount", ex.getMessage(), Alert.AlertType.ERROR);
            ex.printStackTrace();
        }
    }

    /**
     * Removes the line at "sequency" with a reason that names the mode. The flag tells the
     * controller whether F9 started the removal.
     */
    public void tryRemoveItemFromSale(int sequency, boolean blFromF9) {
        ConfigurationApp app = ConfigurationApp.getInstance();
        try {

            BeanProduct product = controllerData.getProductBySequency(sequency);

            // A missing line is reported and nothing is removed.
            if (product == null) {
                app.showMsg("Item inexistente",
                        "Por algum motivo, a indexação do produto consta inexistente", Alert.AlertType.ERROR);
                return;
            }

            if (getPDVMode() == 0) {
                controllerData.removeItemForSale(sequency, "Removeu item pré-venda (F9)", blFromF9);
            } else {
                controllerData.removeItemForSale(sequency, "Removeu item NFC-e (F9)", blFromF9);
            }
            showItensSelectedForSale();

        } catch (Exception ex) {
            app.addMsgToLog("tryRemoveItemFromSale", ex.getMessage());
            app.showMsg("Falha em tryRemoveItemFromSale", ex.getMessage(), Alert.AlertType.ERROR);
            ex.printStackTrace();
        }
    }

    /**
     * Sets a line's quantity after checks: confirmation for lines with an extra-discount request,
     * no change for the same quantity, and the stock limit. It recomputes the upselling tier for
     * the new quantity and writes the line back by sequence.
     */
    public void tryChangeQuantityItemFromSale(BeanProduct product, int newQuantity) {
        ConfigurationApp app = ConfigurationApp.getInstance();
        try {

            if (product == null) {
                app.showMsg("Item inexistente",
                        "Por algum motivo, a indexação do produto consta inexistente", Alert.AlertType.ERROR);
                return;
            }

            // item com desconto extra: confirma com o usuário antes de alterar
            if (product.getId_cfg132_DiscountExtraRequest() > 0) {
                if (!app.question("Item com desconto extra",
                        "Item com processo de desconto extra via liberações do supervisor (protocolo = " + product.getId_cfg132_DiscountExtraRequest() + ").\nAlterando a quantidade, será necessário solicitar novo desconto extra/arredondamento.", "Confirme a alteração da quantidade do produto " + product.getDescription() + " " + product.getApresentation() + " mesmo assim?")) {
                    return;
                }
            }

            // The same quantity only refreshes the view and clears the entry fields.
            if (product.getQtdeSale() == newQuantity) {
                showItensSelectedForSale();
                beginNewItem();
                return;
            }

            // Without negative stock allowed, the new quantity must not exceed the stock. With
            // stock 5, 5 passes and 6 is refused.
            if (!product.isPermitNegativStoke()) {
                if (newQuantity > product.getQtdeStoke()) {
                    app.showMsg("Quantidade em estoque",
                            "O aplicativo está configurado para EVITAR ESTOQUE NEGATIVO. A quantidade informada é superior à quantidade em estoque atual", Alert.AlertType.ERROR);
                    return;
                }
            }

            // The tier is recomputed for the new quantity. If it changes the percentage, the
            // operator's discount is reset.
            double discountWithUpgrage
                    = CommLocalDB.getInstance().calcular_Desconto_UpSelling(product.getPercentDiscountApp(), newQuantity, product.getArray_DesctoUpSelling());

            if (discountWithUpgrage != product.getPercentDiscountApp()) {
                product.setPercentDiscountUser(-1);
            }
            product.setPercentDiscountApp(discountWithUpgrage);

            product.setQtdeSale(newQuantity);
            // Written back at its sequence index, which matches its list position after the last
            // refresh.
            controllerData.getListProductsPDV().set(product.getSequenceView(), product);

            showItensSelectedForSale();
            beginNewItem();

        } catch (Exception ex) {
            app.addMsgToLog("tryChangeQuantityItemFromSale", ex.getMessage());
            app.showMsg("Falha em tryChangeQuantityItemFromSale", ex.getMessage(), Alert.AlertType.ERROR);
            ex.printStackTrace();
        }
    }

    /**
     * Opens the quantity dialog for the product and returns what it returns. Callers treat 0 or
     * less as cancelled.
     */
    private int showInputTextDialog_Quantity(BeanProduct product) {
        ScreenPDV_QuantityChange sc = new ScreenPDV_QuantityChange();
        return sc.createAndShowComponents(product);
    }

    /**
     * Checks SEFAZ and switches NFC-e contingency on or off. Only mode 1 is checked, and other
     * values show a warning. Thread.sleep pauses the calling thread for 5000 ms before the status
     * message even appears.
     */
    private void trySetPDVContingencyMode(int printMode) {
        ConfigurationApp app = ConfigurationApp.getInstance();
        try {
            try {
                Thread.sleep(5000);
                this.updateMessageBotton("Processando requisição junto a SEFAZ...");
                if (printMode != 1) {
                    app.showMsg("Modo de operação deve ser PDV", "O modo de operação do PDV difere de NFC-e", Alert.AlertType.WARNING);
                } else {
                    // carrega o certificado a partir do arquivo pfx
                    ConfiguracoesNfe conn = new ConfiguracoesNfe();
                    BeanCriptoPDV cripto = new BeanCriptoPDV();
                    String passwordCert = cripto.decrypt(app.getJsonCompany().getString("senha_cert"), "pdvlive");

                    Certificado certificado = CertificadoService.certificadoPfx(app.getNameCertificateFile(), passwordCert);

                    // senha do cacerts
                    certificado.setSenhaCacerts("changeit");
                    // cria configuração
                    ConfiguracoesNfe config = ConfiguracoesNfe.criarConfiguracoes(
                            EstadosEnum.getByCodigoIbge(app.getJsonCompany().getString("cod_uf")),
                            ((app.getJsonCompany().getInt("cfg_modo_op") == 0) ? AmbienteEnum.PRODUCAO : AmbienteEnum.HOMOLOGACAO),
                            certificado,
                            app.getFullPath("certificate") + app.getConfigFile().get("filename_cacerts"),
                            app.getFullPath("schemas"));

                    config.setAquivoINI_WebService(app.getFullPath("certificate") + "WebServicesNfe.ini");

                    ConfiguracoesNfe configIni = ConfiguracoesUtil.iniciaConfiguracoes(config);

                    // If the connection probe fails, contingency is set and the operator is shown
                    // the NFC-e send URL that failed.
                    boolean resultStatusSefaz = new ProcessNFC_e().isOffLineToSEFAZ(configIni);
                    // SEFAZ fora do ar: entra em contingência
                    if (resultStatusSefaz) {
                        String urlWs = WebServiceUtil.getUrl(configIni, DocumentoEnum.NFCE, ServicosEnum.ENVIO);
                        setStatusSEFAZ(resultStatusSefaz);
                        app.showMsg("Em contingência",
                                "Terminal PDV entrou em modo de contingência devido a FALHA TÉCNICA de conexão com a SEFAZ. \n\nURL:" + urlWs, Alert.AlertType.INFORMATION);
                    } else {
                        try {
                            TRetConsStatServ consultaStatusServico = Nfe.statusServico(configIni, DocumentoEnum.NFCE);
                            // When the status service answers, any code other than "107" switches
                            // to contingency. "107" clears it.
                            if (!consultaStatusServico.getCStat().equalsIgnoreCase("107")) {
                                app.showMsg("Resultado SEFAZ",
                                        consultaStatusServico.getCStat() + " - " + consultaStatusServico.getXMotivo() + "\n\nEsse PDV foi alterado e colocado em modo CONTINGÊNCIA", Alert.AlertType.INFORMATION);
                                setStatusSEFAZ(true);
                            } else {
                                setStatusSEFAZ(false);
                                app.showMsg("Resultado da consulta junta a SEFAZ", "Conforme resposta da SEFAZ, está TUDO FUNCIONANDO e dessa forma, desnecessário alternar para contingência. \n\n" + consultaStatusServico.getCStat() + " - " + consultaStatusServico.getXMotivo(), Alert.AlertType.INFORMATION);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            app.addMsgToLog("trySetPDVContingencyMode(SEFAZ)", ex.getMessage());
                            app.showMsg("Falha ao tentar", "Ocorreu alguma falha ao validar conexão com SEFAZ. Ficará em estado de CONTINGÊNCIA. Mensagem original: " + ex.getMessage(), Alert.AlertType.ERROR);
                            // Any failure during the status query leaves the terminal in
                            // contingency.
                            setStatusSEFAZ(true);
                        }
                    }
                }
            } finally {
                // Clears the status message in a finally block, on every path.
                this.updateMessageBotton("");
            }
        } catch (Exception ex) {
            app.addMsgToLog("trySetPDVContingencyMode", ex.getMessage());
            app.showMsg("Falha sem identificação ou tratamento ao tentar validação do processo de contingência NFC-e", ex.getMessage(), Alert.AlertType.ERROR);
            ex.printStackTrace();
        }
    }

    /**
     * Writes the customer line: the customer name, or a prompt to press F5, then the agreement in
     * brackets when one is set. When payment modalities are loaded, exactly one selected payment
     * shows its description and any other count shows "MULTIPLAS".
     */
    private void showCustomerSelectedForSale() {

        label_Info_Right_C2_L2.setText("<NENHUM SELECIONADO - F5>");

        if (controllerData.getCustomerSelected() != null) {
            label_Info_Right_C2_L2.setText(controllerData.getCustomerSelected().getName_Customer());
            if (controllerData.getCustomerSelected().getSelectedAccord() != null) {
                label_Info_Right_C2_L2.setText(label_Info_Right_C2_L2.getText() + " [ Conv: " + controllerData.getCustomerSelected().getSelectedAccord().getFantasia() + " ]");
            }
        }

        if (controllerData.getListPaymentsApp().size() > 0) {
            if (controllerData.getListPaymentsSelected().size() == 1) {
                label_Info_Right_C2_L2.setText(label_Info_Right_C2_L2.getText() + " [ Forma: " + ((BeanPayment) controllerData.getListPaymentsSelected().get(0)).getDescription() + " ]");
            } else {
                label_Info_Right_C2_L2.setText(label_Info_Right_C2_L2.getText() + " [ Forma: MULTIPLAS ]");
            }
        }
    }

    /**
     * Rebuilds the item table from the sale list and recomputes the gross, saved and net totals.
     * It also renumbers every line's sequence to its position, which the methods that write back
     * through getSequenceView() rely on.
     */
    private void showItensSelectedForSale() {
        ConfigurationApp.getInstance();
        BeanUtilPDV beanUtil = new BeanUtilPDV();

        double totalSale = 0;
        double totalSaleWithDiscount = 0;

        dataViewProducts.clear();
        for (BeanProduct product : controllerData.getListProductsPDV()) {
            // Gross adds quantity times unit price. For example, 2 units at 10.00 add 20.00 before
            // discounts.
            totalSale += (product.getQtdeSale() * product.getValueForSaleUnit());

            double percentDiscountUsed = product.getPercentDiscountApp();
            // A positive user discount overrides the app percentage, the same rule
            // diplayProductScreen uses.
            if (product.getPercentDiscountUser() > 0) {
                percentDiscountUsed = product.getPercentDiscountUser();
            }
            double valueUnitariumWithDiscount
                    = beanUtil.caluleLiquidValueFromPercentual(percentDiscountUsed, product.getValueForSaleUnit());

            valueUnitariumWithDiscount = valueUnitariumWithDiscount * product.getQtdeSale();
            totalSaleWithDiscount += valueUnitariumWithDiscount;
            // Sequence equals the row about to be added, so sequences are always 0, 1, 2 and so on
            // with no gaps after a removal. The table shows them starting at 1.
            product.setSequenceView(dataViewProducts.size());

            String extraDescontStatus = "";
            // Lines with an extra-discount request show its status as text: 0 pending, 1 approved,
            // 2 blocked.
            if (product.getId_cfg132_DiscountExtraRequest() > 0) {
                switch (product.getStatus_DiscountExtraRequest()) {
                    case 0:
                        extraDescontStatus = "Aguard. % desconto extra (F4)";
                        break;
                    case 1:
                        extraDescontStatus = "Liberado desconto extra";
                        break;
                    case 2:
                        extraDescontStatus = "Bloqueado desconto extra";
                        break;
                }
            }

            // A zero quantity is flagged in the description so the line stands out.
            String desc = (product.getQtdeSale() > 0 ? product.getDescription() + " " + product.getApresentation() : "<<ZERO NA QUANTIDADE>> - " + product.getDescription());
            View_ProductsTable info = new View_ProductsTable(desc, beanUtil.formatDoubleToString2Decimal(product.getValueForSaleUnit()), Integer.toString(product.getQtdeSale()), beanUtil.formatDoubleToString2Decimal(percentDiscountUsed) + " %", beanUtil.formatDoubleToString2Decimal(valueUnitariumWithDiscount), Integer.toString(product.getSequenceView() + 1), extraDescontStatus);
            dataViewProducts.add(info);
        }

        label_Info_Right_C1_L1.setText("TOTAL R$: " + beanUtil.formatDoubleToString2Decimal(totalSale));
        // The saved amount is gross minus net, so it is 0 when no line has a discount.
        label_Info_Right_C2_L1.setText("ECONOMIZOU R$: " + beanUtil.formatDoubleToString2Decimal((totalSale - totalSaleWithDiscount)));
        label_Info_Right_C3_L1.setText("LIQUIDO R$: " + beanUtil.formatDoubleToString2Decimal(totalSaleWithDiscount));
    }

    /**
     * Load Data - informações do PDV
     */
    private JsonObject loadInfoPDV() {
        // Returns the PDV record: from infopdv.json in server contingency, otherwise from the
        // server. Returns null after showing the error when it cannot be loaded.
        ConfigurationApp app = ConfigurationApp.getInstance();
        JsonObject resultServer;
        try {
            if (app.isContingenciaQuabeTo()) {

                File f = new File(app.getConfigFile().getProperty("root_path")
                        + System.getProperty("file.separator") + "live_configs"
                        + System.getProperty("file.separator") + "infopdv.json");

                // The local file is the copy saved by processFinishSale or validate_InfosPDV
                // during an earlier online sale.
                return CommLocalDB.getInstance().executeLoadJson(f);

            } else {
                CommServerApplication server = CommServerApplication.getInstance();
                String result = server.sendDataToServer(app.getConfigFile().getProperty("url_app"), "/001_Session/MainEntranceNoTransaction", "cmd=CFG_012_LIST_PDV", server.formatParametersLoadPDVInfo(app, getPDVMode()));
                if (result == null) {
                    app.showMsg("requisição para solicitar informações do PDV", "Ao solicitar informações do PDV " + app.getConfigFile().getProperty("url_app"), Alert.AlertType.ERROR);
                    return null;
                }
                resultServer = server.parserResultServerToJson(result);
                if (resultServer == null) {
                    return null;
                }
                return resultServer;
            }
        } catch (Exception ex) {
            app.showMsg("A requisição para solicitar informações do PDV falhou", ex.getMessage() + " > URL: " + app.getConfigFile().getProperty("url_app"), Alert.AlertType.ERROR);
            app.addMsgToLog("loadInfoPDV", ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Load Data - informações do Caixa diário
     */
    private JsonObject loadInfoDaily_Cashier() {

        // Pre-sale mode does not use the cashier and always gets null.
        if (getPDVMode() == 0) {
            return null;
        }

        ConfigurationApp app = ConfigurationApp.getInstance();
        JsonObject resultServer = null;
        try {
            CommServerApplication server = CommServerApplication.getInstance();
            CommLocalDB localDB = CommLocalDB.getInstance();
            // In server contingency the local cashier must return "+". Otherwise its message is
            // shown and null returned.
            if (app.isContingenciaQuabeTo()) {
                resultServer = localDB.loadLocalDailyCashier();
                if (resultServer.getString("result").equalsIgnoreCase("+")) {
                    return resultServer;
                }
                app.showMsg("Caixa diário", resultServer.getString("msg"), Alert.AlertType.ERROR);
                return null;
            }

            String result = server.sendDataToServer(app.getConfigFile().getProperty("url_app"), "/020_FIN/MainEntranceNoTransaction", "cmd=FIN_004_GET_DAILY_CASHIER", server.formatParametersLoadDaily_Cashier(app));
            if (result == null) {
                app.showMsg("requisição para solicitar informações do caixa diário", "Ao solicitar informações do Caixa diário " + app.getConfigFile().getProperty("url_app") + " > " + result, Alert.AlertType.ERROR);
                return null;
            }

            resultServer = server.parserResultServerToJson(result);
            if (resultServer == null) {
                return null;
            }
            // A reply without "fin_131" returns null with no message of its own.
            if (!resultServer.containsKey("fin_131")) {
                return null;
            }

            // The cashier status must be "A". Any other status is reported as closed or paused,
            // and the sale cannot be issued.
            if (!resultServer.getJsonObject("fin_131").getString("status").equalsIgnoreCase("A")) {
                app.showMsg("Caixa diário fechado", "O Caixa diário está FECHADO ou em PAUSA para seu CPF/CNPJ ou PDV - Chave básica: " + resultServer.getString("id_fin130"), Alert.AlertType.ERROR);
                return null;
            }
            return resultServer;

        } catch (Exception ex) {
            app.showMsg("A requisição para solicitar informações do caixa diário falhou", ex.getMessage() + " > URL: " + app.getConfigFile().getProperty("url_app"), Alert.AlertType.ERROR);
            app.addMsgToLog("loadInfoDaily_Cashier", ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }


	/**
	 * Stores the last NFC-e number on the server. Returns true in server contingency, where there
	 * is nothing to send, and true online only when the reply parses. bResetVendas receives the
	 * SEFAZ contingency flag from processReturnThread.
	 */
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
	
	/**
	 * Loads the payment modalities, picks the operating mode from the session, starts a new sale
	 * and then blocks until the main window closes. Returns 1 when the close came from the logoff
	 * task, 0 otherwise, including after an error.
	 */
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

			// Online, the modalities come from the server's basic data. Offline they come from the
			// local database, whose failure stops startup with -1.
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
			
			// Records are read as "fin134_1", "fin134_2" and so on until one is missing, and each
			// becomes a BeanPayment in the controller.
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
			
			// Role ("cargo") 0 defaults to pre-sale and any other role to NFC-e. Selecting a radio
			// fires its listener, which starts a new sale.
			if(instance.getSessionLogged().getInt("cargo") == 0)
				radio_Pre_Sale.setSelected(true);
			else
				radio_NFC_e.setSelected(true);				

			if(!instance.isContingenciaQuabeTo())
			{
				// Online, the session's modo_exec_pdv 0 or 1 forces a mode and disables both
				// radios. Other values leave the operator free to switch.
				switch(instance.getSessionLogged().getInt("modo_exec_pdv"))
				{
					case 0: radio_Pre_Sale.setSelected(true); radio_Pre_Sale.setDisable(true); radio_NFC_e.setDisable(true); break;
					case 1: radio_NFC_e.setSelected(true); radio_NFC_e.setDisable(true); radio_Pre_Sale.setDisable(true); break;
					default: break;
				}
			}
			
			beginNewSale();
			
			// Server logoff runs whenever the window hides, whether through the logoff task or a
			// direct close.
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
		
		// The flag is set only by the logoff task, so any other close returns 0.
		if (bOnCloseShowLogin)
			return 1;
		else
			return 0;
	}

	/**
	 * Cancels an unfinished PBM index 3 transaction left from an earlier run, marked by
	 * log/pbm_003/confirmTransaction.info. The guard flag blocks re-entry and stays set until the
	 * cancellation result arrives.
	 */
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
				
				// Without the marker file there is nothing to cancel, and the finally block clears
				// the flag.
				if(new File(strRoot + "confirmTransaction.info").exists())
				{
					String strClassName = instance.getClassNamePBM(3);
					
					JsonObject jsonResult = ControllerDataPBM.getInstance().createInstanceServicePBM(strClassName);
					
					if(jsonResult.getString("result").equalsIgnoreCase("+")) {
						// From here the flag stays true, and
						// process_ResultPBM_cancelFinishedTransactionPBM clears it when the
						// service reports back.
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
				// If no service was created, the flag is cleared so the next new sale can try
				// again.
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

	/**
	 * Enter fires the search button. Every key release is consumed, not just Enter.
	 */
	private static void handleTopPanelKey(Button userButton, KeyEvent keyEvent)
	{
		if (keyEvent.getCode() == KeyCode.ENTER)
			userButton.fire();
		
		keyEvent.consume();
	}
	
	/**
	 * In the total field, Escape steps back to the discount field (or the search field when
	 * discounts are locked). Enter adds the item if the total is unchanged, or turns the typed
	 * total into a discount percentage and moves to the discount field.
	 */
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
			// With no product selected, Enter just returns focus to the search field.
			if( controllerData.getBeanProductSelected() == null )
			{
				textSearchBox.requestFocus();
				return;
			}
			
			// Only a positive total in an editable field is converted. Otherwise Enter does
			// nothing but consume the key.
			if(textTotalItemValue.getAmount() > 0 && textTotalItemValue.isEditable())
			{
				BeanUtilPDV utilPDV = new BeanUtilPDV();
				
				// The base is the line before any discount: sale quantity times unit price.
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
						// The derived percentage goes into the discount field for the operator to
						// confirm. The field's own Enter then leads to adding the item.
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
		// A value above 99 is reset to 0 while typing, and the caret moves to the end so typing
		// can continue.
		if(textPercDescto.getAmount() > 99)
		{
			textPercDescto.setAmount(0.0);
			textPercDescto.positionCaret(textPercDescto.getText().length());
		}
	}
	
	/**
	 * In the discount field, Escape steps back to quantity (or search when quantity is locked).
	 * Enter goes to the total field when totals are editable (cfg_alterar_tot_item 1), otherwise
	 * it adds the item.
	 */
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
	
	/**
	 * In the quantity field, Escape returns to search. Enter stores a positive quantity on the
	 * selected product, then goes to the discount field when discounts are editable or adds the
	 * item.
	 */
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
			
			// 0 or less is not stored, so the product keeps its previous quantity.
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
	
	/**
	 * Maps F2 to the terminal information dialog and F3 to F12 to firing their buttons, so
	 * function keys run the same handler as clicks. Other keys pass through unconsumed.
	 */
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
}
