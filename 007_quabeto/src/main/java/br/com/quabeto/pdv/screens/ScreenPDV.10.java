package br.com.quabeto.pdv.screens;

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
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.beans.View_ProductsTable;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.engines.ProcessNFC_e;
import br.com.quabeto.pdv.utils.BeanCriptoPDV;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.File;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javax.json.JsonObject;

/**
 * Aplicativo para Emissor de Cupom Fiscal
 */
public class ScreenPDV {

    private Label label_Info_Right_C1_L1, label_Info_Right_C2_L1, label_Info_Right_C3_L1, label_Info_Right_C2_L2;

    private ControllerDataPDV controllerData = null;

    private TextField textSearchBox;

    private ObservableList<View_ProductsTable> dataViewProducts = FXCollections.observableArrayList();

    public void tryRequestExtraDiscount(JsonObject paramProperties) {
        ConfigurationApp app = ConfigurationApp.getInstance();
        try {
            BeanProduct product = controllerData.getProductBySequency(paramProperties.getInt("sequency"));
            if (product == null) {
                app.showMsg("Item inexistente", "Por algum motivo, a indexação do produto consta inexistente", Alert.AlertType.ERROR);
                return;
            }

            if (Double.parseDouble(paramProperties.getString("perc_discount")) < 0) {
                app.showMsg("Desconto inválido", "O percentual de desconto solicitado está inválido", Alert.AlertType.ERROR);
                return;
            }

            BeanUtilPDV util = new BeanUtilPDV();
            
            double liquidDiscount = util.caluleLiquidValueFromPercentual(Double.parseDouble(paramProperties.getString("perc_discount")), product.getValueForSaleUnit());            
            String infoPdv = "<br><b>Produto: </b>" + product.getDescription() + " " + product.getApresentation();
            infoPdv += " unitário R$: " + util.formatDoubleToString2Decimal(product.getValueForSaleUnit());
            infoPdv += " <b><br>mínimo markup R$: </b>" + util.formatDoubleToString2Decimal(product.getValueMinimumForSaleUnit());
            infoPdv += " <b><br>Desc.solicitado: </b> " + paramProperties.getString("perc_discount") + "%";
            infoPdv += " <b><br>Unit. final R$ :</b> " + util.formatDoubleToString2Decimal(liquidDiscount);

            if (!util.isStringNullOrEmpty(paramProperties.getString("dt_competitor"))) {
                infoPdv += " <b><br>Validade folder concorrente: </b>" + paramProperties.getString("dt_competitor");
            }
            if (!util.isStringNullOrEmpty(paramProperties.getString("dt_competitor"))) {
                infoPdv += " <b><br>Unitário concorrente R$: </b>" + paramProperties.getString("value_competitor");
            }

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

    public void tryRemoveItemFromSale(int sequency, boolean blFromF9) {
        ConfigurationApp app = ConfigurationApp.getInstance();
        try {

            BeanProduct product = controllerData.getProductBySequency(sequency);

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

            if (product.getQtdeSale() == newQuantity) {
                showItensSelectedForSale();
                beginNewItem();
                return;
            }

            if (!product.isPermitNegativStoke()) {
                if (newQuantity > product.getQtdeStoke()) {
                    app.showMsg("Quantidade em estoque",
                            "O aplicativo está configurado para EVITAR ESTOQUE NEGATIVO. A quantidade informada é superior à quantidade em estoque atual", Alert.AlertType.ERROR);
                    return;
                }
            }

            double discountWithUpgrage
                    = CommLocalDB.getInstance().calcular_Desconto_UpSelling(product.getPercentDiscountApp(), newQuantity, product.getArray_DesctoUpSelling());

            if (discountWithUpgrage != product.getPercentDiscountApp()) {
                product.setPercentDiscountUser(-1);
            }
            product.setPercentDiscountApp(discountWithUpgrage);

            product.setQtdeSale(newQuantity);
            controllerData.getListProductsPDV().set(product.getSequenceView(), product);

            showItensSelectedForSale();
            beginNewItem();

        } catch (Exception ex) {
            app.addMsgToLog("tryChangeQuantityItemFromSale", ex.getMessage());
            app.showMsg("Falha em tryChangeQuantityItemFromSale", ex.getMessage(), Alert.AlertType.ERROR);
            ex.printStackTrace();
        }
    }

    private int showInputTextDialog_Quantity(BeanProduct product) {
        ScreenPDV_QuantityChange sc = new ScreenPDV_QuantityChange();
        return sc.createAndShowComponents(product);
    }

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
                    String passwordCert = cripto.decrypt(app.getJsonCompany().getString("senha_cert"), "PLACEHOLDER_CRYPTO_KEY");

                    Certificado certificado = CertificadoService.certificadoPfx(app.getNameCertificateFile(), passwordCert);

                    // senha do cacerts
                    certificado.setSenhaCacerts("PLACEHOLDER_CACERTS_PASSWORD");
                    // cria configuração
                    ConfiguracoesNfe config = ConfiguracoesNfe.criarConfiguracoes(
                            EstadosEnum.getByCodigoIbge(app.getJsonCompany().getString("cod_uf")),
                            ((app.getJsonCompany().getInt("cfg_modo_op") == 0) ? AmbienteEnum.PRODUCAO : AmbienteEnum.HOMOLOGACAO),
                            certificado,
                            app.getFullPath("certificate") + app.getConfigFile().get("filename_cacerts"),
                            app.getFullPath("schemas"));

                    config.setAquivoINI_WebService(app.getFullPath("certificate") + "WebServicesNfe.ini");

                    ConfiguracoesNfe configIni = ConfiguracoesUtil.iniciaConfiguracoes(config);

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
                            setStatusSEFAZ(true);
                        }
                    }
                }
            } finally {
                this.updateMessageBotton("");
            }
        } catch (Exception ex) {
            app.addMsgToLog("trySetPDVContingencyMode", ex.getMessage());
            app.showMsg("Falha sem identificação ou tratamento ao tentar validação do processo de contingência NFC-e", ex.getMessage(), Alert.AlertType.ERROR);
            ex.printStackTrace();
        }
    }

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

    private void showItensSelectedForSale() {
        ConfigurationApp.getInstance();
        BeanUtilPDV beanUtil = new BeanUtilPDV();

        double totalSale = 0;
        double totalSaleWithDiscount = 0;

        dataViewProducts.clear();
        for (BeanProduct product : controllerData.getListProductsPDV()) {
            totalSale += (product.getQtdeSale() * product.getValueForSaleUnit());

            double percentDiscountUsed = product.getPercentDiscountApp();
            if (product.getPercentDiscountUser() > 0) {
                percentDiscountUsed = product.getPercentDiscountUser();
            }
            double valueUnitariumWithDiscount
                    = beanUtil.caluleLiquidValueFromPercentual(percentDiscountUsed, product.getValueForSaleUnit());

            valueUnitariumWithDiscount = valueUnitariumWithDiscount * product.getQtdeSale();
            totalSaleWithDiscount += valueUnitariumWithDiscount;
            product.setSequenceView(dataViewProducts.size());

            String extraDescontStatus = "";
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

            String desc = (product.getQtdeSale() > 0 ? product.getDescription() + " " + product.getApresentation() : "<<ZERO NA QUANTIDADE>> - " + product.getDescription());
            View_ProductsTable info = new View_ProductsTable(desc, beanUtil.formatDoubleToString2Decimal(product.getValueForSaleUnit()), Integer.toString(product.getQtdeSale()), beanUtil.formatDoubleToString2Decimal(percentDiscountUsed) + " %", beanUtil.formatDoubleToString2Decimal(valueUnitariumWithDiscount), Integer.toString(product.getSequenceView() + 1), extraDescontStatus);
            dataViewProducts.add(info);
        }

        label_Info_Right_C1_L1.setText("TOTAL R$: " + beanUtil.formatDoubleToString2Decimal(totalSale));
        label_Info_Right_C2_L1.setText("ECONOMIZOU R$: " + beanUtil.formatDoubleToString2Decimal((totalSale - totalSaleWithDiscount)));
        label_Info_Right_C3_L1.setText("LIQUIDO R$: " + beanUtil.formatDoubleToString2Decimal(totalSaleWithDiscount));
    }

    /**
     * Load Data - informações do PDV
     */
    private JsonObject loadInfoPDV() {
        ConfigurationApp app = ConfigurationApp.getInstance();
        JsonObject resultServer;
        try {
            if (app.isContingenciaQuabeTo()) {

                File f = new File(app.getConfigFile().getProperty("root_path")
                        + System.getProperty("file.separator") + "live_configs"
                        + System.getProperty("file.separator") + "infopdv.json");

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

        if (getPDVMode() == 0) {
            return null;
        }

        ConfigurationApp app = ConfigurationApp.getInstance();
        JsonObject resultServer = null;
        try {
            CommServerApplication server = CommServerApplication.getInstance();
            CommLocalDB localDB = CommLocalDB.getInstance();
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
            if (!resultServer.containsKey("fin_131")) {
                return null;
            }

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
}
