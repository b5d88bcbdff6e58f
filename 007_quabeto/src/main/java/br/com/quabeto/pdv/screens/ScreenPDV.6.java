package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.beans.View_ProductsTable;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.util.Callback;

public class ScreenPDV {

    private final Label label_Info_Botton_General_Msg = new Label();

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

    private Label label_Info_Botton_PDV;
    private Label label_Info_Botton_Collaborator;
    private Label label_Info_Botton_Empresa;
    private Label label_Info_Botton_Status_Live;
    private Label label_Info_Botton_Status_SEFAZ;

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
    private Button button_info_pbm;

    private Label label_Info_Right_C1_L1;
    private Label label_Info_Right_C2_L1;
    private Label label_Info_Right_C3_L1;
    private Label label_Info_Right_C1_L2; //Cliente
    private Label label_Info_Right_C2_L2; //Nome do cliente

    private ObservableList<View_ProductsTable> dataViewProducts = FXCollections.observableArrayList();

    private BorderPane get_Panel_Botton() {

        ConfigurationApp configurationApp = ConfigurationApp.getInstance();

        Rectangle2D screenBounds = Screen.getPrimary().getBounds();

        BorderPane panelBotton = new BorderPane();
        panelBotton.setPadding(new Insets(1, 1, 1, 1));
        panelBotton.setId("panel_Botton");
        panelBotton.setPrefSize(screenBounds.getWidth(), 30);

        button_function_f3 = getDefaultButton("btn_F3", "", "CANCELA/ABORTA completamente essa venda, permitindo iniciar uma nova");
        button_function_f3.setBackground(Background.EMPTY);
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

        Pane filler = new Pane();
        GridPane.setHgrow(filler, Priority.ALWAYS);
        filler.setMinSize(10, 1);
        panelBottonFunctions.add(filler, 10, 0);
        panelBottonFunctions.add(button_info_pbm, 11, 0);

        /* Informações sobre o PDV */
        GridPane panelBottonInfo = new GridPane();
        panelBottonInfo.setPadding(new Insets(5, 5, 5, 5));
        panelBottonInfo.setId("grid_Botton_Info");

        label_Info_Botton_PDV = getDefaultLabel("label_Button_Info", "[ " + configurationApp.getJsonCompany().getString("id_cfg113") + " ]", HPos.LEFT);

        label_Info_Botton_Collaborator = getDefaultLabel("label_Button_Info", "", HPos.LEFT);
        label_Info_Botton_Collaborator.setText("[ Colaborador: " + configurationApp.getSessionLogged().getString("operator") + " ]");

        label_Info_Botton_Empresa = getDefaultLabel("label_Button_Info", "", HPos.LEFT);
        label_Info_Botton_Empresa.setText("[ Fantasia: " + configurationApp.getJsonCompany().getString("fantasia") + " Filial" + configurationApp.getJsonCompany().getInt("id_cfg100") + " ]");

        label_Info_Botton_Status_Live = getDefaultLabel("label_Button_Info_Off", "", HPos.LEFT);

        if (configurationApp.isContingenciaQuabeTo()) {
            label_Info_Botton_Status_Live.setText("ACMEFARMA OFF");
            label_Info_Botton_Status_Live.setId("label_Button_Info_Off");
        } else {
            label_Info_Botton_Status_Live.setText("ACMEFARMA ON");
            label_Info_Botton_Status_Live.setId("label_Button_Info_On");
        }
        label_Info_Botton_Status_SEFAZ = getDefaultLabel("label_Button_Info_On", "", HPos.LEFT);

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

    private void setStatusSEFAZ(boolean isContingenciaSEFAZ) {
        if (isContingenciaSEFAZ) {
            label_Info_Botton_Status_SEFAZ.setText("SEFAZ OFF");
            label_Info_Botton_Status_SEFAZ.setId("label_Button_Info_Off");
        } else {
            label_Info_Botton_Status_SEFAZ.setText("SEFAZ ON");
            label_Info_Botton_Status_SEFAZ.setId("label_Button_Info_On");
        }

    }

    private BorderPane get_Panel_Right(ConfigurationApp configurationApp) {

        BorderPane panel_Right = new BorderPane();

        Rectangle2D screenBounds = Screen.getPrimary().getBounds();

        panel_Right.setPadding(new Insets(20, 20, 10, 10));

        panel_Right.setMinSize(screenBounds.getWidth() * 0.65 - 10, screenBounds.getHeight() * 0.30 - 10);

        panel_Right.setBackground(Background.EMPTY);
        panel_Right.setId("panel_Right");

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

        table_View_ProductsTable.getColumns().addAll(col_view_Sequencial, col_view_Produtcs, col_view_Qtde, col_view_Unitario, col_view_Percentual, col_view_Total, col_view_infCompl);

        label_Info_Right_C1_L1 = getDefaultLabel("Label_Bold", "", HPos.RIGHT);
        label_Info_Right_C2_L1 = getDefaultLabel("Label_Bold", "", HPos.RIGHT);
        label_Info_Right_C2_L1.setTextFill(Color.web("#f51707"));

        label_Info_Right_C3_L1 = getDefaultLabel("Label_Bold", "", HPos.RIGHT);
        label_Info_Right_C3_L1.setTextFill(Color.web("#0713f7"));

        HBox hbox_L1 = new HBox(new Node[]{label_Info_Right_C1_L1, label_Info_Right_C2_L1, label_Info_Right_C3_L1});

        label_Info_Right_C1_L2 = getDefaultLabel("Label_Bold", "CLIENTE:", HPos.RIGHT);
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

}
