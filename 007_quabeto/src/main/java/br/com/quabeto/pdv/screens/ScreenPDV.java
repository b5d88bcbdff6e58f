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

public class ScreenPDV {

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

    private Scene scene_Main;
    private boolean bOnCloseShowLogin = false;
    private boolean bTryingCancelPBM = false;

    private BorderPane root_Panel_Top, root_Panel_Left, root_Panel_Right, root_Panel_Botton, root_Main_Screen;
    private ToolBar toolbar_Top;
    private RadioButton radio_Pre_Sale = new RadioButton("Pré-venda"), radio_NFC_e = new RadioButton("NFC-e");
    private Label
            label_Info_Right_C1_L1,
            label_Info_Right_C2_L1,
            label_Info_Right_C3_L1,
            label_Info_Right_C1_L2,
            label_Info_Right_C2_L2;

    private Button button_AddItem;

    private Label
            label_Info_Botton_Status_Live,
            label_Info_Botton_Status_SEFAZ,
            label_Info_Botton_PDV,
            label_Info_Botton_Collaborator,
            label_Info_Botton_Empresa;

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
    private Button button_info_pbm;

    private final Label label_Info_Botton_General_Msg = new Label();

    private TextField textSearchBox;
    private IntegerField_Own textQtde;
    private TextField textUnitValue;
    private CurrencyField_Own textPercDescto;
    private CurrencyField_Own textTotalItemValue;

    private ControllerDataPDV controllerData = null;
    private Thread thMasterPDV;
    private Stage myWindowStage;

    private String sActualPimpleForDiscount = "";

    private ObservableList<View_ProductsTable> dataViewProducts = FXCollections.observableArrayList();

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

    private List<JsonObject> listProspectProduct = new ArrayList<>();

    // 0 = pré-venda, 1 = NFC-e, -1 = nenhum modo selecionado
    private int getPDVMode() {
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
        ConfigurationApp applicationAccessPrivileges = ConfigurationApp.getInstance();
        switch (pdv) {
            case FIND_PRODUCT_BY_TEXT:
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
                int countProductsWaitingExtraDiscount = controllerData.countProductsWaitingExtraDiscount();
                if (countProductsWaitingExtraDiscount > 0) {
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

                BeanUtilPDV utilPDV = new BeanUtilPDV();
                JsonObject jo_errors = validate_InfosPDV(utilPDV);
                System.out.println("fim validate_InfosPDV");
                showItensSelectedForSale();
                updateMessageBotton("");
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
                    if (jo_errors.containsKey("code")
                            && jo_errors.getString("code").equalsIgnoreCase("open_f10")) {
                        button_function_f10.fire();
                    }
                    return;
                }
                showScreenPayments(jsonParams);
                break;

            case SHOW_INDEX_SELECT_ITEM:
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
        public void handle(ActionEvent event) {
            ConfigurationApp applicationAccessPrivileges = ConfigurationApp.getInstance();
            try {
                if (!(event.getSource() instanceof Button)) {
                    return;
                }
                JsonObjectBuilder jsonBuilderParams = Json.createObjectBuilder();

                ControllerTasks controllerTasks = ControllerTasks.getInstance();

                if (((Button) event.getSource()).getUserData().equals(BTN_SEARCH_ITEM)) {
                    BeanUtilPDV utilPDV = new BeanUtilPDV();
                    if (textSearchBox.getText().length() > 0 && utilPDV.getOnlyNumbers(textSearchBox.getText()).equals(textSearchBox.getText())) {
                        if (utilPDV.getOnlyNumbers(textSearchBox.getText()).equalsIgnoreCase(applicationAccessPrivileges.getJsonCompany().getString("cfg_dlry_gtin_ean"))) {
                            // usuário quer fazer uma entrega
                            textSearchBox.clear();
                            interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_SCREEN_DELIVERY_RECIPIENT,
                                    Json.createObjectBuilder().build());
                        } else {
                            // leitura de produto
                            jsonBuilderParams.add("id_est120", 0);
                            jsonBuilderParams.add("id_est125", utilPDV.getOnlyNumbers(textSearchBox.getText()));
                            jsonBuilderParams.add("add_item_now_detail", false);
                            Message message = new Message();
                            message.setJsonValues(jsonBuilderParams.build());
                            message.setMessageType(MessageType.FIND_AND_ADD_ITEM_TO_SALE);
                            controllerTasks.addTask(message);
                            executeTasks("procurar e adicionar item - pdv");
                        }
                        event.consume();
                        return;
                    }
                    jsonBuilderParams.add("text_search", textSearchBox.getText());
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.FIND_PRODUCT_BY_TEXT, jsonBuilderParams.build());
                    event.consume();
                    return;
                }

                if (((Button) event.getSource()).getUserData().equals(BTN_ADD_ITEM_DETAIL)) {
                    // adicionar item a fita detalhe
                    jsonBuilderParams.add("qtde", textQtde.getAmount().intValue());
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

                if (((Button) event.getSource()).getUserData().equals(BTN_F3)) {
                    // cancelar cupom
                    cancelSale();
                    event.consume();
                    return;
                }

                if (((Button) event.getSource()).getUserData().equals(BTN_F4)) {
                    // outras modalidades de pagamento
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.PROCESS_PAYMENTS_OTHERS,
                            Json.createObjectBuilder().build());
                    event.consume();
                    return;
                }

                if (((Button) event.getSource()).getUserData().equals(BTN_F5)) {
                    // dados do cliente
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_SCREEN_CUSTOMER,
                            Json.createObjectBuilder().build());
                    event.consume();
                    return;
                }

                if (((Button) event.getSource()).getUserData().equals(BTN_F6)) {
                    // verificar se é possível alterar a qtde do item...
                    if (!canEditQtdeByProductConfigs(controllerData.getBeanProductSelected())) {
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
                    if (applicationAccessPrivileges.getJsonCompany().getInt("cfg_perm_descto_extra") != 1) {
                        applicationAccessPrivileges.showMsg(
                                "Sem acesso",
                                "O aplicativo está configurado para impedir efetuar descontos extra/arredondamentos "
                                + "na pré-venda/NFC-e. Para configurar, acesse FILIAIS -> "
                                + "Configurações -> Processual pré-venda/NFC-e",
                                Alert.AlertType.ERROR);
                        return;
                    }
                    jsonBuilderParams = Json.createObjectBuilder();
                    jsonBuilderParams.add("cmd", "extra_discount");
                    jsonBuilderParams.add("info", "Informar desconto extra");
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_INDEX_SELECT_ITEM, jsonBuilderParams.build());
                    event.consume();
                    return;
                }

                if (((Button) event.getSource()).getUserData().equals(BTN_F8)) {
                    // alterar qtde do item
                    jsonBuilderParams = Json.createObjectBuilder();
                    jsonBuilderParams.add("cmd", "change_qtde");
                    jsonBuilderParams.add("info", "Alterar a quantidade de um item");
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_INDEX_SELECT_ITEM, jsonBuilderParams.build());
                    event.consume();
                    return;
                }

                if (((Button) event.getSource()).getUserData().equals(BTN_F9)) {
                    // remover item da fita detalhe
                    jsonBuilderParams = Json.createObjectBuilder();
                    jsonBuilderParams.add("cmd", "remove_item");
                    jsonBuilderParams.add("info", "Remover item da fita detalhe");
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_INDEX_SELECT_ITEM, jsonBuilderParams.build());
                    event.consume();
                    return;
                }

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

                if (((Button) event.getSource()).getUserData().equals(BTN_F11)) {
                    // pré-vendas salvas...
                    jsonBuilderParams = Json.createObjectBuilder();
                    jsonBuilderParams.add("modo_pdv", getPDVMode());
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_SEARCH_PRE_SALE, jsonBuilderParams.build());
                    event.consume();
                    return;
                }

                if (((Button) event.getSource()).getUserData().equals(BTN_F12)) {
                    // processo de entrega
                    interpreteButtonClick(ENUM_EVENT_PROCESS_PDV.SHOW_SCREEN_DELIVERY_RECIPIENT,
                            Json.createObjectBuilder().build());
                    event.consume();
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
                applicationAccessPrivileges.showMsg("Falha em eventHandlerClickOptions", e.getMessage(), Alert.AlertType.ERROR);
                applicationAccessPrivileges.addMsgToLog("eventHandlerClickOptions", e.getMessage());
            }
        }
    };

}
