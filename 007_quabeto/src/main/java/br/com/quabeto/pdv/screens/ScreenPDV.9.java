package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.View_ProductsTable;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.messaging.MessageType;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV 
{

    private Stage myWindowStage;
    private ControllerDataPDV controllerData = null;
  
    
    private ObservableList<View_ProductsTable> dataViewProducts = FXCollections.observableArrayList();
    
    private Button button_info_pbm = null;
    private TextField textSearchBox = null;
    
    private String sActualPimpleForDiscount = "";
    
    private ScreenPDV_DailyCashierOffLine screen_DailyOffLine = new ScreenPDV_DailyCashierOffLine();

    private boolean bTryingCancelPBM = false;

    private ScreenPDV_CrossSelling screen_Cross_Selling = new ScreenPDV_CrossSelling();
    private List<JsonObject> listProspectProduct = new ArrayList<>();
    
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
    
    public void process_ResultPBM_cancelFinishedTransactionPBM(JsonObject json_request, JsonObject json_result)
    {
        bTryingCancelPBM = false;
        
        ConfigurationApp config = ConfigurationApp.getInstance();
        
        try
        {
            try
            {
                if(json_result.containsKey("msg") && json_result.getString("msg").length() > 0)
                    config.showMsg("Mensagem do serviço PBM", json_result.getString("msg"), AlertType.INFORMATION);
            
                if(json_result.getString("result").equalsIgnoreCase("-"))
                {
                    return;
                }

                if(ControllerDataPBM.getInstance().getInstanceServicePBM() != null && ControllerDataPBM.getInstance().getInstanceServicePBM().getIndexPBM() == 3)
                    config.showMsg("Cancelamento Efetuado", "001 - Operação anterior cancelada com sucesso", AlertType.INFORMATION);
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
            
            config.addMsgToLog("process_ResultPBM_cancelFinishedTransactionPBM", ex.getMessage());
            config.showMsg("Falha em process_ResultPBM_cancelFinishedTransactionPBM", ex.getMessage(), AlertType.ERROR);
        }//fim catch
    }//fim process_ResultPBM_cancelFinishedTransactionPBM
    
    public void process_ResultPBM_initServicePBM(JsonObject pbm_data_request, JsonObject json_result)
    {
        ConfigurationApp config = ConfigurationApp.getInstance();

        try
        {
            try
            {
                if(json_result.containsKey("msg") && json_result.getString("msg").length() > 0)
                    config.showMsg("Mensagem ao processar serviço PBM", json_result.getString("msg"), AlertType.INFORMATION);
                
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
        ConfigurationApp config = ConfigurationApp.getInstance();

        config.addMsgToLog("loadItensFrom_PBM_002", "Carregando itens PBM_002: " + json_result.toString());
        
        BeanUtilPDV util = new BeanUtilPDV();
        
        try
        {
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
                    job.add("add_item_now_detail", true);
                    
                    job.add("qtde", json_product_pbm.getInt("quantity"));
                    job.add("qtde_external", json_product_pbm.getInt("quantity"));
                    
                    bd_percentage = new BigDecimal( (json_product_pbm.getJsonNumber("unitPrice").doubleValue() / json_product_pbm.getJsonNumber("maxConsumerPrice").doubleValue()) * 100).setScale(5, RoundingMode.HALF_UP);
                    
                    bd_percentage2 = new BigDecimal( (100 - bd_percentage.doubleValue())).setScale(2, RoundingMode.HALF_UP);
                    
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

                sIC_product = util.formatStr( Integer.toString(ic_prod), true, 3);

                //Caso nao exista mais um registro de itens, vamos entao concluir o loop
                if(!json_product_pbm.containsKey( sKey_prod_code + "-" + sIC_product ))
                    break;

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

                job.add("permite_alterar_qtde_external", true);
                
                bd_discount = util.formatFullStringToCurrency( json_product_pbm.getString( sKey_max_price + "-" + sIC_product));
                bd_vlr_unit = util.formatFullStringToCurrency( json_product_pbm.getString( sKey_price_discount + "-" + sIC_product));

                job.add("vlr_unit_external", bd_vlr_unit.doubleValue());
                job.add("discount_external", util.formatDoubleToString2Decimal(bd_discount.doubleValue()));
                job.add("use_melhor_desconto_pro_cliente", true);
                job.add("ignorar_preco_unitario_pbm", true);

                msg_process = new Message();
                msg_process.setJsonValues(job.build());
                msg_process.setMessageType(MessageType.FIND_AND_ADD_ITEM_TO_SALE);

                controller_task.addTask(msg_process);
                
            }//fim while true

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
        ConfigurationApp config = ConfigurationApp.getInstance();
        
        config.addMsgToLog("beginNewSale", "INCIANDO NOVA VENDA...");
        
        button_info_pbm.setId("");
        
        if(!bTryingCancelPBM)
            ControllerDataPBM.getInstance().clearInstanceServicePBM();
        
        controllerData.clearAllControllers();
        
        dataViewProducts.clear();

        screen_Cross_Selling.clearListAlreadyDisplayed();
        screen_Cross_Selling.clearListSelected();
        
        clearItemToProspectProductSale();

        sActualPimpleForDiscount = controllerData.getHashPimpleForDiscount();

        //Messagem de erro á ultima requisição enviada ao servidor
        File error_last = new File(config.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "err_server_sending_json.log");
        if(error_last.exists())
            config.showMsg("Último retorno de sincronia HTTP/JSON", new BeanUtilPDV().readStrContentFile(error_last.getAbsolutePath()).toString(), AlertType.INFORMATION);
        
        beginNewItem();
        
        showItensSelectedForSale();
        showCustomerSelectedForSale();

        textSearchBox.requestFocus();
        
        checkAndCancelPendenciaAllPBM();
        
    }//fim beginNewSale
    
    private void showDailyCashier()
    {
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
        
    private void showInfoTerminal()
    {
        ConfigurationApp config = ConfigurationApp.getInstance();
        
        try
        {
            BeanUtilPDV util = new BeanUtilPDV();
            
            StringBuilder sb_cert = new StringBuilder("");
            
            
            if(getPDVMode() == 1)
            {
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
     
    
    public void tryRequestRemovePreSale(JsonObject json_cfg018)
    {
        ConfigurationApp config = ConfigurationApp.getInstance();
        
        try
        {
            JsonObject json_result_server = null;
            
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

            if(json_result_server == null)
                return;

            //Removendo a pre-venda

            config.showMsg("Solicitação enviada", json_result_server.getString("msg"), AlertType.INFORMATION);

            beginNewSale();
            
        }
        catch(Exception ex)
        {
            config.addMsgToLog("tryRequestRemovePreSale", ex.getMessage());
            config.showMsg("Falha em tryRequestRemovePreSale", ex.getMessage(), AlertType.ERROR);
            
            ex.printStackTrace();
        }//fim catch
    }//fim tryRequestRemovePreSale
    



}//fim class
