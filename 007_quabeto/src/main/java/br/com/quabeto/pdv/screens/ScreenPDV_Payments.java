package br.com.quabeto.pdv.screens;

import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.interfaces.I_Screens_PDV;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 *
 * @ Classe responsável pela "screen" das modalidades e valores das vendas
 *
 */
public class ScreenPDV_Payments implements I_Screens_PDV {
    private static int WINDOW_WIDTH = 400;
    private static int WINDOW_HEIGHT = 210;

    /**
     * Matches case 1 in eventHandlerClickOptions and in interpreteButtonClick.
     */
    private static int BTN_PROCESSAR = 1;
    
    /**
     * Counts consecutive ENTER presses in the first value field.
     */
    private int iCountENTER_FirstPayment = 0;
    
    private GridPane root_gridPanePayments;

    private CheckBox check_CPF_NFCe = new CheckBox("Informar CPF/CNPJ");
    private TextField text_CPF = new TextField();

    private BigDecimal bd_SumTotalSale, bd_SumTrocoValue;
    private Label text_troco = new Label("Troco R$ ");
    private Label text_falta = new Label("Falta R$ ");
    /**
     * Rebuilt by getSumPayments on every call.
     */
    private List<BeanPayment> listPaymentsSelectedWithValue = new ArrayList<BeanPayment>();

    private ScreenPDV screenPDV_Owner;
    private Scene myScene;
    private Stage aOwnStage = null;
    private Button btn_Finish = null;

    //************** OPÇÕES DE BUTTONS E ACTIONS **************
    // Para cada botão, o código guardado em UserData define a função a executar
    EventHandler eventHandlerClickOptions = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            try {
                //Verifica se a origem do evento é um botão
                if (event.getSource() instanceof Button) {
                    // Pegar o conteudo do campo customizado para informar qual função será executada
                    Integer iCodeInformation = ((int) (((Button) (event.getSource())).getUserData()));

                    JsonObjectBuilder jsonObjectBuilderAux = Json.createObjectBuilder();

                    // Only code 1 (BTN_PROCESSAR) has an action here; other codes do nothing.
                    switch (iCodeInformation) {
                        case 1:
                            /*Deverá ser executado o método de valida campos, se o mesmo retornar ok
                             *     fecha a tela de pagamentos e enviar o bean Sale para registro 
                             */
                            interpreteButtonClick(iCodeInformation, jsonObjectBuilderAux.build());
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ConfigurationApp appConfigInstance = ConfigurationApp.getInstance();
                appConfigInstance.showMsg("Falha em " + "eventHandlerClickOptions", e.getMessage(), Alert.AlertType.ERROR);

                appConfigInstance.addMsgToLog("eventHandlerClickOptions", e.getMessage());
            }
        }
    };

    /**
     * Método que Cria a "screen" de pagamentos utilizando objetos da classe GridPane
     *
     * @param aStage - Objeto Stage(Vindo da screen principal
     * @param screenPDV_Owner - screen principal responsável por esta tela
     * @return - cena criada ou null em caso de falha
     *
     */
    public Scene createComponentesPayment(Stage aStage, ScreenPDV screenPDV_Owner) {
        if (myScene != null) {
            myScene = null;
        }
        if (root_gridPanePayments != null) {
            root_gridPanePayments = null;
        }

        ConfigurationApp configurationApp = ConfigurationApp.getInstance();
        ControllerDataPDV controllerDataPDV = ControllerDataPDV.getInstance();

        controllerDataPDV.initValuesPaymentSelected(true);

        this.screenPDV_Owner = screenPDV_Owner;

        /*Soma os valores da venda (DESCONTO JA OBSOLVIDO)*/
        bd_SumTotalSale = new BigDecimal(controllerDataPDV.getLiquidSumSale().doubleValue()).setScale(2, RoundingMode.HALF_UP);
        this.iCountENTER_FirstPayment = 0;

        //Condição que muda a cor caso o campo esteja ou não editavel
        text_CPF.setPromptText("Informe CPF / CNPJ");
        // The CPF field starts enabled and filled only when the sale already carries a CPF/CNPJ.
        text_CPF.setEditable(controllerDataPDV.getCPF_CNPJ_Sale().length() > 0);
        text_CPF.setDisable(!(controllerDataPDV.getCPF_CNPJ_Sale().length() > 0));
        text_CPF.setId("textField_Default");
        text_CPF.setText("");//Limpa o campo ao reexibir a screen

        if (controllerDataPDV.getCPF_CNPJ_Sale().length() > 0) {
            text_CPF.setText(controllerDataPDV.getCPF_CNPJ_Sale());
            check_CPF_NFCe.setSelected(true);
        }

        final BeanUtilPDV beanUtilPDV = new BeanUtilPDV();

        try {
            BorderPane root_BordePanePayment = new BorderPane();
            root_BordePanePayment.setId("root_Main_Screen");//mudar a cor de fundo

            /*Adiciona a BordePane a cena - cada modalidade acrescenta uma linha na altura*/
            myScene = new Scene(root_BordePanePayment, WINDOW_WIDTH, WINDOW_HEIGHT + (controllerDataPDV.getListPaymentsSelected().size()*45));
            myScene.getStylesheets().clear();
            // Backslashes become forward slashes so that a Windows path forms a valid file URL.
            myScene.getStylesheets().add("file:///" + configurationApp.getCSSFile().getAbsolutePath().replace("\\", "/"));

            //Cria objeto de txt & gridPanel para apresentar a soma TOTAL da venda / total do troco
            GridPane grid_TopInfos = new GridPane();
            //                       Margem Topo, direita, embaixo, esquerda
            grid_TopInfos.setPadding(new Insets(5.0, 5.0, 5.0, 10.0));
            Label text_Total = new Label("Total R$ " + beanUtilPDV.formatDoubleToString2Decimal(bd_SumTotalSale.doubleValue()));
            text_Total.setId("Label_Bold");
            text_Total.setFont(Font.font("Courier New", FontWeight.BOLD, 14));

            text_troco.setId("Label_Bold");
            text_troco.setFont(Font.font("Courier New", FontWeight.BOLD, 14));
            text_falta.setId("Label_Bold_Alert");
            text_falta.setFont(Font.font("Courier New", FontWeight.BOLD, 14));

            grid_TopInfos.add(text_Total, 0, 0);
            grid_TopInfos.add(text_troco, 0, 1);
            grid_TopInfos.add(text_falta, 0, 2);

            //Cria um objeto GridPanel que representa a coleção de campos editaveis
            this.root_gridPanePayments = new GridPane();
            this.root_gridPanePayments.setAlignment(Pos.CENTER);
            this.root_gridPanePayments.setHgap(5);
            this.root_gridPanePayments.setVgap(5);
            this.root_gridPanePayments.setPadding(new Insets(5, 5, 5, 5));

            int iCountLine = 0;

            //Verifica se está sendo usada apenas uma modalidade e que a mesma é A PRAZO
            boolean bIsFullSale = false;
            // When group 5 is the only selected modality, the whole sale goes on it. Its field is
            // filled and locked below.
            if (controllerDataPDV.getListPaymentsSelected().size() == 1 && controllerDataPDV.isPaymentSelectedByGroup(5)) {
                bIsFullSale = true;
            }

            //Cria uma lista de controles no padrao Label => Campo de entrada de dados para inclusão das modalidades e seus respectivos valores Ex: |1 - Dinheiro| |__R$ ____|
            //   Método adaptado para solicitar pagamentos por tecla de atalho
            for (BeanPayment iten_BeanPayment : controllerDataPDV.getListPaymentsSelected()) {
                Label label_itemPayment = new Label((iCountLine + 1) + " - " + iten_BeanPayment.getDescription());

                //Cria um objeto field do tipo número com duas casas decimais para informar valor monetário da modalidade
                CurrencyField_Own txt_itemPayment = new CurrencyField_Own(new Locale("pt", "BR"));
                // Shortcuts exist only for ALT+1 to ALT+9. Rows from the tenth on get no tooltip
                // and cannot be reached by key.
                if (iCountLine < 9) {
                    //Atribui "Etiqueta de orientação" ao toolTip 
                    Tooltip tooltip_textField = new Tooltip();
                    // setFocusPaymentByLine compares this number, as text, with the character of
                    // the key pressed together with ALT.
                    tooltip_textField.setUserData(iCountLine + 1);
                    tooltip_textField.setText("ALT + " + (iCountLine + 1) + " para digitar valor na modalidade");
                    txt_itemPayment.setTooltip(tooltip_textField);
                }

                txt_itemPayment.setUserData(iten_BeanPayment);
                txt_itemPayment.setPromptText("Valor?");
                txt_itemPayment.setAlignment(Pos.BASELINE_RIGHT);
                txt_itemPayment.setId("textField_Default_Right");

                //Define modalidades como editaveis para digitação dos valores para as respectivas modalidades:
                txt_itemPayment.setEditable(true);
                txt_itemPayment.setDisable(false);

                //*** Tratar "modalidades com valores fixos"
                if (iten_BeanPayment.isFixOnSale()) {
                    label_itemPayment.setText(iten_BeanPayment.getDescription() + " (fixado)");
                    label_itemPayment.setId("labelDefault_Bold");

                    txt_itemPayment.setAmount(iten_BeanPayment.getBd_Value().doubleValue());
                    txt_itemPayment.setEditable(false);
                    txt_itemPayment.setDisable(true);
                }

                //Única modalidade A PRAZO: recebe o valor total da venda e fica bloqueada
                if (bIsFullSale) {
                    //Solicita para o objeto CurrencyField_Own::setAmount passando o valor total
                    txt_itemPayment.setAmount(controllerDataPDV.getLiquidSumSale().doubleValue());
                    txt_itemPayment.setEditable(false);
                    txt_itemPayment.setDisable(true);
                }

                // Leaving a value field refreshes the change and missing labels.
                txt_itemPayment.focusedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

                        //Verifica se ta saindo do campo
                        if (!newValue) {
                            updateInfoTroco_Ou_Falta(beanUtilPDV);
                        }
                    }
                });

                //Verifica se é o primeiro registro para definir os atalhos de teclado
                if (iCountLine == 0) {

                    //Zera o contador de ENTER ao alterar o texto
                    txt_itemPayment.textProperty().addListener((observable, oldValue, newValue) -> {
                        iCountENTER_FirstPayment = 0;
                    });

                    //ESC fecha a screen de modalidades; o segundo ENTER seguido finaliza
                    txt_itemPayment.setOnKeyReleased(keyEvent -> {
                        //Verificar tecla liberada
                        if (keyEvent.getCode() == KeyCode.ESCAPE) {
                            //Envia mensagem para fechar essa atual janela
                            ControllerTasks.getInstance().addTask(configurationApp.getMessageFormatedToClose(ScreenPDV_Payments.class.getName()));
                            //Aciona a execução por meio do objeto MAIN que é responsável por essa scrren
                            screenPDV_Owner.executeTasks("payments");
                        }
                        if (keyEvent.getCode() == KeyCode.ENTER) {
                            //Atualiza o TROCO se estiver ENTER
                            updateInfoTroco_Ou_Falta(beanUtilPDV);

                            iCountENTER_FirstPayment++;
                            // The counter is reset by any text change and at each rebuild. The
                            // first ENTER only refreshes the change and missing values, and a
                            // second ENTER with no edit in between fires Finalizar. btn_Finish is
                            // assigned further down, before any key can arrive.
                            if (iCountENTER_FirstPayment > 1) {
                                btn_Finish.fire();
                            }

                        }

                        //Consumir o evento para não ir para as próximas camadas de eventos
                        keyEvent.consume();
                    });
                }

                //Adiciona linha as componentes ao objeto GRIDPane 
                root_gridPanePayments.addRow(iCountLine++, label_itemPayment, txt_itemPayment);
            }

            //********** ADICIONA LISTENER PARA O CHECK DE CPF **********************
            check_CPF_NFCe.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue) {
                        // The customer's CPF is copied only when the field is empty, so a value
                        // already typed is kept when the box is ticked again.
                        if (controllerDataPDV.getCustomerSelected() != null
                                && !beanUtilPDV.isStringNullOrEmpty(controllerDataPDV.getCustomerSelected().getCPF())
                                && beanUtilPDV.isStringNullOrEmpty(text_CPF.getText())) {
                            text_CPF.setText(controllerDataPDV.getCustomerSelected().getCPF());
                        }
                        text_CPF.setEditable(true);
                        text_CPF.setDisable(false);
                        // Solicita foco para o campo
                        text_CPF.requestFocus();
                    } else {
                        //Limpa o conteudo e deixa não editavel
                        text_CPF.setText("");

                        text_CPF.setEditable(false);
                        text_CPF.setDisable(true);
                    }
                }
            });

            //Por padrão não é solicitado o CPF, 
            check_CPF_NFCe.setSelected(false);

            //Atualiza o TROCO/FALTA de acordo com o primeiro registro
            updateInfoTroco_Ou_Falta(beanUtilPDV);

            GridPane grid_cpf = new GridPane();
            grid_cpf.setHgap(5);
            grid_cpf.setVgap(5);
            grid_cpf.add(this.check_CPF_NFCe, 0, 0);
            grid_cpf.add(this.text_CPF, 3, 0);

            //Cria um painel "vazio" de espaçamento
            Pane pane_Space = new Pane();
            HBox.setHgrow(pane_Space, Priority.ALWAYS);
            pane_Space.setMinSize(10.0, 1.0);

            GridPane grid_BottOptions = new GridPane();
            grid_BottOptions.setAlignment(Pos.TOP_LEFT);
            grid_BottOptions.setHgap(5);
            grid_BottOptions.setVgap(5);
            grid_BottOptions.setPadding(new Insets(5, 5, 5, 5));

            grid_BottOptions.add(grid_cpf, 0, 0);

            //*************************** GRID À PARTE PARA JUSTIFICAR BOTTONS PARA A DIREITA ******************************
            GridPane grid_FinishBotton = new GridPane();
            ColumnConstraints colConstraints = new ColumnConstraints();
            colConstraints.setHgrow(Priority.ALWAYS);

            // Criar BOTTON
            btn_Finish = new Button("");
            btn_Finish.setText("Finalizar (F4)");
            btn_Finish.setUserData(BTN_PROCESSAR);
            btn_Finish.setId("btn_primary");
            btn_Finish.setMinSize(120.0, 35.0);
            btn_Finish.setPrefSize(120.0, 35.0);
            btn_Finish.setOnAction(eventHandlerClickOptions);
            //-- Adiciona BOTÃO as componentes do gridPanel

            grid_FinishBotton.getColumnConstraints().add(colConstraints);
            grid_FinishBotton.getChildren().add(btn_Finish);

            // Coloca o componente na segunda coluna
            GridPane.setColumnIndex(btn_Finish, 1);
            grid_BottOptions.add(grid_FinishBotton, 0, 1);

            // An event filter runs before the focused control's own handlers, so F4 and ESC act
            // from whichever field has focus. Both keys are consumed here.
            myScene.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
                if (e.getCode() == KeyCode.F4) {
                    btn_Finish.fire(); //Simula o clique para processar as informações
                    e.consume();
                }

                if (e.getCode() == KeyCode.ESCAPE) {
                    //Envia mensagem para fechar essa atual janela
                    ControllerTasks.getInstance().addTask(configurationApp.getMessageFormatedToClose(ScreenPDV_Payments.class.getName()));
                    //Aciona a execução por meio do objeto MAIN que é responsável por essa scrren
                    screenPDV_Owner.executeTasks("Pagamento");
                    e.consume();
                }
            });

            //***** Listener para essa tela verificar caso o usuário pressione ALT + Números para digitar o valor numa modalidade
            myScene.setOnKeyPressed(keyPres -> {
                //Verifica se está com o ALT
                if (keyPres.isAltDown()) {
                    //Procura a modalidade cujo número corresponde à tecla
                    setFocusPaymentByLine(keyPres.getText());
                    keyPres.consume();
                }
            });

            root_BordePanePayment.setTop(grid_TopInfos);
            root_BordePanePayment.setCenter(this.root_gridPanePayments);
            root_BordePanePayment.setBottom(grid_BottOptions);

            return myScene;
        } catch (Exception except) {
            // On failure the error is shown and logged, and null is returned instead of a scene.
            configurationApp.showMsg("Falha ao exibir dados dos pagamentos", except.getMessage(), Alert.AlertType.ERROR);

            configurationApp.addMsgToLog("createComponentesPayment", except.getMessage());

            except.printStackTrace();
            return null;
        }
    }

    /**
     ************************************************************
     ** Método que consome o evento de fechamento da janela ****
     ************************************************************
     * @param event - controleEvento
     */
    public void closeWindowEvent(WindowEvent event) {
        System.out.println("Vou tentar fechar as modalidades");
        // Consuming the close event keeps the window open.
        event.consume();
    }

    /**
     ******************************************************************
     ** Método que valida as informações informadas pelo usuário ROOT *
     ******************************************************************
     * @return - JsonObject com "result" (+/-) e, em caso de falha, "msg"
     */
    private JsonObject isValidateInfos() {
        ConfigurationApp configurationApp = ConfigurationApp.getInstance();
        JsonObjectBuilder jsonObjectBuilderAux = Json.createObjectBuilder();
        try {
            BeanUtilPDV beanUtilPDV = new BeanUtilPDV();
            //Pegar a soma dos pagamentos:
            BigDecimal bd_SumPayments = getSumPayments();
            //Verifica se conteudo informado está ok

            if (bd_SumPayments == null) {
                jsonObjectBuilderAux.add("msg", "Informe corretamente o(s) valor(es) na(s) forma(s) de pagamento");
                jsonObjectBuilderAux.add("result", "-");
                return jsonObjectBuilderAux.build();
            }

            /* Verifica se a soma dos pagamentos é inferior a venda (pode estar acima, pois pode ter troco) */
            if (bd_SumPayments.floatValue() < bd_SumTotalSale.floatValue()) {
                jsonObjectBuilderAux.add("msg", "Soma informada R$: " + beanUtilPDV.formatDoubleToString2Decimal(bd_SumPayments.doubleValue()) + " está inferior a soma da venda");
                jsonObjectBuilderAux.add("result", "-");
                return jsonObjectBuilderAux.build();
            }

            //verifica a string informada
            if (this.check_CPF_NFCe.isSelected()) {
                // Only digits are kept, so masked input is accepted. An empty value skips
                // validation and is still stored, which clears the sale's CPF/CNPJ.
                String strCPF = beanUtilPDV.getOnlyNumbers(this.text_CPF.getText());
                //Verifica se está vázio
                if (!beanUtilPDV.isStringNullOrEmpty(strCPF)) {
                    // The number passes if it is either a valid CPF or a valid CNPJ.
                    if (!beanUtilPDV.isValidCPF(strCPF) && !beanUtilPDV.isValidCNPJ(strCPF)) {
                        jsonObjectBuilderAux.add("msg", "O CPF ou CNPJ informado " + strCPF + " está inválido");
                        jsonObjectBuilderAux.add("result", "-");
                        return jsonObjectBuilderAux.build();
                    }
                }
                ControllerDataPDV.getInstance().setCPF_CNPJ_Sale(strCPF);
            }

            this.check_CPF_NFCe.setOnKeyReleased(keyEvent -> {
                //Verificar tecla liberada
                if (keyEvent.getCode() == KeyCode.ENTER) {
                }
            });

            //Verifica se no caso o usuário digitou valor superior na modalidade em DINHEIRO:
            updateInfoTroco_Ou_Falta(beanUtilPDV);

            //Validar pelo tipo da modalidade informada: 
            if (bd_SumTrocoValue.floatValue() > 0) {
                //Só é permitido TROCO com uma única modalidade
                if (listPaymentsSelectedWithValue.size() > 1) {
                    jsonObjectBuilderAux.add("msg", "Somente será possível dar TROCO para vendas em DINHEIRO");
                    jsonObjectBuilderAux.add("result", "-");
                    return jsonObjectBuilderAux.build();
                } else {
                    //Verifica se a modalidade é do tipo DINHEIRO
                    for (BeanPayment i_BeanPayment : listPaymentsSelectedWithValue) {
                        if (i_BeanPayment.getFormGroup() == 1) {
                            //está ok - segue a validação
                            break;
                        } else {
                            //Não pode ter troco se o valor esta errado:
                            jsonObjectBuilderAux.add("msg", "Evite informar valores maiores para modalidades diferente de DINHEIRO");
                            jsonObjectBuilderAux.add("result", "-");
                            return jsonObjectBuilderAux.build();
                        }
                    }
                    //Ajusta o valor para o total da venda
                    BeanPayment atual_BeanPayment = listPaymentsSelectedWithValue.get(0);
                    atual_BeanPayment.setBd_Value(bd_SumTotalSale);
                    listPaymentsSelectedWithValue.set(0, atual_BeanPayment);
                }
            }

            //*** Validar modalidades do grupo 5 (A PRAZO) com valor informado; ordenação 92 não passa pela validação
            for (BeanPayment i_BeanPayment : listPaymentsSelectedWithValue) {
                // Each group 5 modality with a value above zero, except those with ordenacao 92,
                // needs a selected customer with a selected accord. Both the customer and the
                // accord must have situacao and situacao_fin equal to 0, and the checks stop at
                // the first failure.
                if (i_BeanPayment.getFormGroup() == 5 && i_BeanPayment.getBd_Value().doubleValue() > 0.0
                        && i_BeanPayment.getOrdenacao() != 92) {
                    //Verificar se foi selecionado um customer
                    if (ControllerDataPDV.getInstance().getCustomerSelected() != null) {
                        //Verifica se foi selecionado um convênio
                        if (ControllerDataPDV.getInstance().getCustomerSelected().getSelectedAccord() == null) {
                            jsonObjectBuilderAux.add("result", "-");
                            jsonObjectBuilderAux.add("msg", "Você selecionou uma ou mais condição de pagamento a prazo. será selecionar um convênio para continuar a venda. Volte e pressione F5 para alterar/tramitar essa ocorrência.");
                            return jsonObjectBuilderAux.build();
                        } else {
                            //Verificar se o cliente está ativo
                            if (ControllerDataPDV.getInstance().getCustomerSelected().getSituacao() != 0) {
                                jsonObjectBuilderAux.add("result", "-");
                                jsonObjectBuilderAux.add("msg", "Para vendas a prazo, o cliente deve estar ativo");
                                return jsonObjectBuilderAux.build();
                            }
                            //Verificar se o cliente não está bloqueado financeiramente
                            if (ControllerDataPDV.getInstance().getCustomerSelected().getSituacao_fin() != 0) {
                                jsonObjectBuilderAux.add("result", "-");
                                jsonObjectBuilderAux.add("msg", "Você está tentando efetuar uma venda a prazo para um cliente com SITUAÇÃO FINANCEIRA BLOQUEADA. Volte e pressione F5 para alterar/tramitar essa ocorrência.");
                                return jsonObjectBuilderAux.build();
                            }
                            //Verifica se o convênio está ativo
                            if (ControllerDataPDV.getInstance().getCustomerSelected().getSelectedAccord().getSituacao() != 0) {
                                jsonObjectBuilderAux.add("result", "-");
                                jsonObjectBuilderAux.add("msg", "Para vendas a prazo, o convênio deve estar ATIVO");
                                return jsonObjectBuilderAux.build();
                            }
                            //Verifica se o convênio não está bloqueado financeiramente
                            if (ControllerDataPDV.getInstance().getCustomerSelected().getSelectedAccord().getSituacao_fin() != 0) {
                                jsonObjectBuilderAux.add("result", "-");
                                jsonObjectBuilderAux.add("msg", "Você está tentando efetuar uma venda a prazo para um convênio com SITUAÇÃO FINANCEIRA BLOQUEADA. Volte e pressione F5 para alterar/tramitar essa ocorrência.");
                                return jsonObjectBuilderAux.build();
                            }
                        }// fim do else (else do convênio)
                    } else {//else do cliente (primeiro)
                        jsonObjectBuilderAux.add("result", "-");
                        jsonObjectBuilderAux.add("msg", "Você selecionou uma ou mais condição de pagamento a prazo. será selecionar um cliente para continuar a venda");
                        return jsonObjectBuilderAux.build();
                    }

                    //***** Preparar chamada para solicitar ao servidor a simulação das parcelas / validação do saldo do cliente *******************
                    String strCmd = "cmd=CAR_024_SIMULATE_PARCELS", strMappingApplicationServer = "/040_CAR/MainEntranceNoTransaction";

                    //Flag enviada na simulação das parcelas
                    boolean bPaymentUsePurchaseInTheMoney = true;

                    //******** ENVIAR A MODALIDADE Q ESTÁ SENDO PROCESSADA
                    CommServerApplication commServerApplication = CommServerApplication.getInstance();
                    
                    String strResponseCMDResponse = commServerApplication.sendDataToServer(configurationApp.getConfigFile().getProperty("url_app"), strMappingApplicationServer, strCmd,
                            commServerApplication.formatParametersRequestSimulateParcels(configurationApp, i_BeanPayment, ControllerDataPDV.getInstance().getCustomerSelected(),
                                    ControllerDataPDV.getInstance().getCustomerSelected().getSelectedAccord(),
                                    bPaymentUsePurchaseInTheMoney)
                    );
                    // A null response is treated as a failure, and the message names the
                    // configured server URL.
                    if (strResponseCMDResponse != null) {
                        //Transforma em JSON
                        JsonObject jsonObjectResponseServer = commServerApplication.parserResultServerToJsonWithoutMsg(strResponseCMDResponse);

                        // Any result other than "+" returns the server's JSON unchanged, so
                        // interpreteButtonClick shows the server's own "msg".
                        if (jsonObjectResponseServer.getString("result").equalsIgnoreCase("+")) {
                            int iCount = 0;
                            // The server answers with rows keyed db_1, db_2 and so on. The scan
                            // stops at the first missing key, so a response with no rows passes.
                            // Any row whose possui_saldo is not "S" rejects the whole sale, and
                            // the message carries that row's installment, balance and due date.
                            do {
                                iCount++;
                                JsonObject jsonObjectTemp = jsonObjectResponseServer.getJsonObject("db_" + iCount);

                                if (jsonObjectTemp == null) {
                                    break;
                                } else {
                                    //Verificar se possui saldo
                                    if (!jsonObjectTemp.getString("possui_saldo").equalsIgnoreCase("S")) {
                                        jsonObjectBuilderAux.add("result", "-");
                                        jsonObjectBuilderAux.add("msg", "Cliente sem saldo suficiente para a parcela: "
                                                + jsonObjectTemp.getString("info_parcela")
                                                + " SALDO: (R$ " + jsonObjectTemp.getString("vlr_saldo") + " )"
                                                + " Data Vencimento: " + jsonObjectTemp.getString("vcto") + ". Revisar a modalidade de pagamento selecionada F5 ou informar e/ou informar os valores em outra(s) modalidade(s)."
                                        );
                                        return jsonObjectBuilderAux.build();
                                    }
                                }
                            } while (true);

                            //SE tiver linhas formatadas para ticket, associa à modalidade
                            if (jsonObjectResponseServer.containsKey("array_ln_ticket")) {
                                //Informa os dados formatados  
                                ControllerDataPDV
                                        .getInstance()
                                        .getPaymentAppById(i_BeanPayment.getId_fin134())
                                        .setjsonArrayLinesTicket(jsonObjectResponseServer.getJsonArray("array_ln_ticket"));
                            }
                        } // fim if result == +
                        else {
                            return jsonObjectResponseServer;
                        }
                    } else {
                        jsonObjectBuilderAux.add("result", "-");
                        jsonObjectBuilderAux.add("msg", "Ao solicitar a autorização de saldo do cliente " + configurationApp.getConfigFile().getProperty("url_app") + " Resposta: " + strResponseCMDResponse);
                        return jsonObjectBuilderAux.build();
                    }
                }
            }//Fim do primeiro FoR
            // "+" is added only after every check has passed.
            jsonObjectBuilderAux.add("result", "+");

        } catch (Exception e) {
            e.printStackTrace();

            // Any exception becomes a "-" result carrying the exception message.
            jsonObjectBuilderAux.add("result", "-");
            jsonObjectBuilderAux.add("msg", "Falha ao executar método " + "isValidateInfos" + " " + e.getMessage() + " Classe: " + this.getClass().getName());
        }
        return jsonObjectBuilderAux.build();
    }


    /**
     **********************************************
     * Executa o método responsável por preencher as informações do TROCO/FALTA *
     **********************************************
     * @param beanUtilPDV - objetoPara gerenciar as abstrações de Strings
     */
    private void updateInfoTroco_Ou_Falta(BeanUtilPDV beanUtilPDV) {
        //*** O usuário digitou um valor superior e o sistema deve avisar que ao gravar ocorrerá um TROCO ***

        this.bd_SumTrocoValue = getTrocoValue();
        this.text_troco.setText("Troco R$ " + beanUtilPDV.formatDoubleToString2Decimal(this.bd_SumTrocoValue.doubleValue()));

        /* Verifica se a soma dos pagamentos é inferior a venda para exibir o valor que falta */
        double dbTemp = this.bd_SumTotalSale.doubleValue() - getSumPayments().doubleValue();
        if (dbTemp > 0) {
            this.text_falta.setText("Falta R$ " + beanUtilPDV.formatDoubleToString2Decimal(dbTemp));
        } else {
            this.text_falta.setText("");
        }
    }

    /**
     **************************************************************
     ******** Retorna um BigDecimal em relação ao valor do troco ************
     **************************************************************
     *  @return - valor do troco (zero se a soma não excede a venda)
     */
    private BigDecimal getTrocoValue() {
        // Change stays zero unless the sum exceeds the total. For example, 100.00 typed against
        // 87.50 gives 12.50.
        BigDecimal bd_TrocoValue = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);

        BigDecimal bd_Auxiliar = getSumPayments();
        //Verifica se o somatório dos "campos" superior ao valor da venda 
        if (bd_Auxiliar.doubleValue() > this.bd_SumTotalSale.doubleValue()) {
            bd_TrocoValue = bd_TrocoValue.add(new BigDecimal(bd_Auxiliar.doubleValue() - this.bd_SumTotalSale.doubleValue()).setScale(2, RoundingMode.HALF_UP));
        }

        return bd_TrocoValue;
    }

    /**
     *************************************************************************
     ********* Retorna a soma dos campos e também adiciona os valores em objetos do tipo beanPayment **************
     *************************************************************************
     *  @return - soma dos valores informados ou null em caso de falha ao ler um campo
     */
    private BigDecimal getSumPayments() {
        //Limpa a lista antes de recalcular
        listPaymentsSelectedWithValue.clear();

        BigDecimal bd_Sum = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);

        //Faz a soma de todos os campos de pagamento com valor informado:
        for (int i = 0; i < root_gridPanePayments.getChildren().size(); i++) {

            //Pegar o campo no gride e verificar se deve ser visto como "soma" do resultado final:
            if (root_gridPanePayments.getChildren().get(i) instanceof CurrencyField_Own) {
                //Prepara o contexto do objeto
                CurrencyField_Own txtPayment_atual = (CurrencyField_Own) root_gridPanePayments.getChildren().get(i);

                try {
                    if (txtPayment_atual.getAmount() > 0) {
                        //Somar ao informar campo 
                        bd_Sum = bd_Sum.add(new BigDecimal(txtPayment_atual.getAmount()).setScale(2, RoundingMode.HALF_UP));

                        //******** GRAVA REFERÊNCIA **********/
                        //Atualiza o bean MODALIDADE selecionado para liga-lo com o valor informado na venda:
                        BeanPayment i_BeanPayment = (BeanPayment) txtPayment_atual.getUserData();
                        // Each typed amount is written back into its payment bean. Every call,
                        // including the ones made on focus loss, overwrites bd_Value with the
                        // field amount rounded to two places.
                        i_BeanPayment.setBd_Value(new BigDecimal(txtPayment_atual.getAmount()).setScale(2, RoundingMode.HALF_UP));
                        listPaymentsSelectedWithValue.add(i_BeanPayment);
                    }
                } catch (Exception except) {
                    //Em caso de falha retorna null
                    return null;
                }
            }
        }
        return bd_Sum;
    }

    /**
     **************************************************************
     *** Recebe a String digitada e compara se existe algum objeto do tipo CurrencyField_Own em um TOOLTIP que seja igual ****
     **************************************************************
     * @param strTyped - informada pelo usuário
     */
    private void setFocusPaymentByLine(String strTyped) {
        //Percorre os itens do gride
        for (int i = 0; i < root_gridPanePayments.getChildren().size(); i++) {
            //Verifica se o objeto é um CurrencyField_Own
            if (root_gridPanePayments.getChildren().get(i) instanceof CurrencyField_Own) {
                CurrencyField_Own objPayment_Atual = (CurrencyField_Own) root_gridPanePayments.getChildren().get(i);

                //Verificar se tem um TOOLTIP com o valor digitado e é editável
                if (objPayment_Atual.getTooltip() != null && objPayment_Atual.getTooltip().getUserData().toString().equalsIgnoreCase(strTyped) && objPayment_Atual.isEditable()) {
                    // Solicita foco para o campo
                    objPayment_Atual.requestFocus();
                    break;
                }
            }
        }
    }

    /**
     **********************************************
     * Método responsável por executar o comando do botão clicado *
     **********************************************
     * @param iCommand - referente ao botão atual clicado
     * @param jsonObjectCMDAux - valores enviados na mensagem de finalização
     */
    public void interpreteButtonClick(int iCommand, JsonObject jsonObjectCMDAux) {
        ConfigurationApp configurationApp = ConfigurationApp.getInstance();
        try {
            switch (iCommand) {
                case 1://Finaliza a venda
                    //Chamar o método que valida as informações
                    JsonObject jsonObjectResultValidateInfos = isValidateInfos();
                    // On a failed validation the message is shown and the screen stays open with
                    // the values as typed.
                    if (!jsonObjectResultValidateInfos.getString("result").equalsIgnoreCase("+")) {
                        //Mostrar mensagem ao usuário
                        configurationApp.showMsg("Alguma inconsistência ao validar informações", jsonObjectResultValidateInfos.getString("msg"), Alert.AlertType.INFORMATION);
                        return;
                    } else {
                        //Adiciona o valor do troco na venda:
                        ControllerDataPDV.getInstance().setValor_troco(getTrocoValue().doubleValue());

                        //Envia mensagem para finalizar a venda
                        Message msgSendSaleToServer = new Message();
                        // When the button triggers this, the object is always empty.
                        msgSendSaleToServer.setJsonValues(jsonObjectCMDAux);
                        msgSendSaleToServer.setMessageType(MessageType.PROCESS_FINISH_SALE);

                        // The finish-sale message is queued before the close message, and
                        // executeTasks runs only after both are queued.
                        ControllerTasks.getInstance().addTask(msgSendSaleToServer);

                        //Envia mensagem para fechar essa atual janela
                        ControllerTasks.getInstance().addTask(configurationApp.getMessageFormatedToClose(ScreenPDV_Payments.class.getName()));

                        //Aciona a execução por meio do objeto MAIN que é responsável por essa scrren 
                        screenPDV_Owner.executeTasks("payments finish");
                    }
                    break;
                default:
                    configurationApp.showMsg("Comando inexistente", "Falha ao executar o método " + "interpreteButtonClick" + ". Comando " + iCommand + " sem interpretação", Alert.AlertType.ERROR);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();

            configurationApp.showMsg("Falha em interpreteButtonClick", e.getMessage(), Alert.AlertType.ERROR);
            configurationApp.addMsgToLog("interpreteButtonClick", e.getMessage());
        }
    }

    @Override
    public Stage getStageScreen() {
        return aOwnStage;
    }

    @Override
    public void setStageScreen(Stage aOwnStage) {
        this.aOwnStage = aOwnStage;

        // A close request is questioned only during a PBM sale whose confirmation already ran. In
        // every other case the window closes normally.
        this.aOwnStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent WEvent) {
                //Se o usuário estiver em uma venda PBM com confirmação já executada, perguntar se deseja cancelar a transação
                if (ControllerDataPBM.getInstance().getInstanceServicePBM() != null) {
                    ConfigurationApp appConfig = ConfigurationApp.getInstance();

                    if (ControllerDataPBM.getInstance().getInstanceServicePBM().confirmTransactionPBMBeforePayments()) {
                        if (!appConfig.question("PBM com confirmação já executada", 
                                "Venda para um PBM e com confirmação de venda pretérita (para descobrir valor final). \n\nNesse "
                                + "caso, você tem duas opções. A primeira seria selecionar CANCELAR e continuar essa venda.\n"
                                + "A segunda opção será cancelar por completo essa transação PBM, selecionando OK.",
                                "Deseja realmente CANCELAR essa venda e consequentemente a transação PBM?")) {
                            //Mantém a janela aberta para continuar a venda
                            WEvent.consume();
                        } else {
                            //Se realmente deseja cancelar, inicia uma nova venda
                            try {
                                // Accepting starts a new sale and lets the window close. A failure
                                // here is only printed, and the window still closes.
                                screenPDV_Owner.beginNewSale();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        });
    }
}
