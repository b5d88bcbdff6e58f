package br.com.quabeto.pdv.screens;

import br.com.applive.nfe.certificado.Certificado;
import br.com.applive.nfe.certificado.CertificadoService;
import br.com.applive.nfe.enumerators.AmbienteEnum;
import br.com.applive.nfe.enumerators.EstadosEnum;
import br.com.applive.nfe.utils.ConfiguracoesNfe;
import br.com.applive.nfe.utils.ConfiguracoesUtil;
import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.components.IntegerField_Own;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.engines.ProcessNFC_e;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;
import br.com.quabeto.pdv.utils.BeanCriptoPDV;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV {
    private TextField textSearchBox;
    private IntegerField_Own textQtde;
    private TextField textUnitValue;
    private CurrencyField_Own textPercDescto;
    private CurrencyField_Own textTotalItemValue;

    private Thread thMasterPDV;
    private Stage myWindowStage;


    private ScreenPDV_ItemSNGPCOthers screen_SNGPC_OthersItem = new ScreenPDV_ItemSNGPCOthers();


    private List<JsonObject> listProspectProduct = new ArrayList<>();

    public void processFinishSale() {
        System.out.println("processFinishSale.a");
        ConfigurationApp cfg = ConfigurationApp.getInstance();

        cfg.addMsgToLog("processFinishSale", "Iniciando procedimento para finalizar NFC-e/pré-venda...\n\n");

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
                String resultValidation = proc_NFC_e.validateInformations(getPDVMode());

                if (!pdv.isStringNullOrEmpty(resultValidation)) {
                    cfg.showMsg("Falha ao validar dados preliminares", resultValidation, Alert.AlertType.ERROR);
                    return;
                }

                //verifica se o PDV está ativo no servidor antes de fazer qualquer coisa...
                updateMessageBotton("Obtendo informações PDV...");
                if ((jsonInfoPDV = loadInfoPDV()) == null)
                    return;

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

                            Certificado certificado = CertificadoService.certificadoPfx(cfg.getNameCertificateFile(), cryptoPDV.decrypt(cfg.getJsonCompany().getString("senha_cert"), "CRYPTO_KEY_PLACEHOLDER"));
                            certificado.setSenhaCacerts("CACERTS_PASSWORD_PLACEHOLDER");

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
                            boolean isOffLine = proc_NFC_e.isOffLineToSEFAZ(configuracoesNfe_Valid);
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

                            processReturnThread(resultInfo, proc_NFC_e);
                        } catch (Exception e) {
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
                            valuesSend.add("csc", beanPDV_Cript.decrypt(cfg.getJsonCompany().getString("csc"), "CRYPTO_KEY_PLACEHOLDER"));

                            valuesSend.add("id_pre100", controllerData.getId_pre_sale());
                            valuesSend.add("cnpj_dest", cfg.getJsonCompany().getString("cnpj"));
                            valuesSend.add("hrs_validade", 1);
                            valuesSend.add("cpf_colab", cfg.getLoginCPF());
                            valuesSend.add("nome_colab", cfg.getSessionLogged().getString("operator"));

                            if (controllerData.getCustomerSelected() != null)
                                valuesSend.add("nome_cliente", controllerData.getCustomerSelected().getName_Customer());
                            else
                                valuesSend.add("nome_cliente", "SEM IDENTIFICAÇÃO");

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

            if (getPDVMode() == 0) {
                //pré-venda...
                thMasterPDV = new Thread(thPreVenda);
                thMasterPDV.setDaemon(true);
                thMasterPDV.start();
            }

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
                            int idx = 0;
                            idx++;
                            while (jsonPBMLines.containsKey("line_" + idx))
                                listPBM.add(jsonPBMLines.getString("line_" + idx++));
                        }

                    }
                }


                if (getPDVMode() == 1) {
                    //gera o PDF da NFC-e...
                    JsonObject resultPDF = proc_NFC_e.generateNFC_ePDFFile(proc_NFC_e.getInfNFe(), ControllerDataPDV.getInstance(), new BeanUtilPDV(), resultInfo.getJsonObject("result_extra_info"), listPBM);
                    if (!resultPDF.getString("result").equalsIgnoreCase("+")) {
                        cfg.showMsg("Retorno gerar PDF", resultPDF.getString("msg"), Alert.AlertType.ERROR);

                    }
                }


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

                beginNewSale();

            } finally {
                updateMessageBotton("");

                removeAnimatedProcess();
            }
        } catch (Exception fe) {
            System.out.println(fe.getMessage());
            fe.printStackTrace();

            cfg.showMsg("Falha sem tratamento em processReturnThread", fe.getMessage(), Alert.AlertType.ERROR);
        }
    }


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

    private boolean isAliveThread() {
        if (thMasterPDV != null)
            return thMasterPDV.isAlive();
        else
            return false;
    }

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

            if (getPDVMode() != 0) {
                //salva objetos sem transacao antes de remover da tela...
                ControllerDataPDV.getInstance().generateJsonSuspectListItens("Iniciou nova NFC-e, sem finalizar a atual (F3)");
            } else {
                //salva objetos sem transacao antes de remover da tela...
                ControllerDataPDV.getInstance().generateJsonSuspectListItens("Iniciou nova pré-venda, sem finalizar a atual (F3)");
            }


            beginNewSale();
        }

        textSearchBox.requestFocus();
    }


    private void beginNewItem() {

        controllerData.setBeanProductSelected(null);

        //zera o percentual de desconto passado automaticamente pelo sistema, caso autenticado...
        textPercDescto.setAmount(0);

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


    private RadioButton radio_NFC_e = new RadioButton("NFC-e");
    private ControllerDataPDV controllerData = null;


    public void clearItemToProspectProductSale() {
        listProspectProduct.clear();
    }

    public void addItemToProspectProductSale(JsonObject jsonProspectProduct) {
        System.out.println("addItemToProspectProductSale - " + jsonProspectProduct.toString());
        listProspectProduct.add(jsonProspectProduct);
        System.out.println("addItemToProspectProductSale - Fim add: fiquei com " + listProspectProduct.size());
    }

    public void executeNextToProspectProductSale() {


        if (listProspectProduct.size() > 0) {

            Message message = new Message();
            message.setJsonValues(listProspectProduct.get(0));
            message.setMessageType(MessageType.FIND_AND_ADD_ITEM_TO_SALE);

            ControllerTasks.getInstance().addTask(message);
            listProspectProduct.remove(0);

            executeTasks("via prospect - cross, etc");

        }

    }
}
