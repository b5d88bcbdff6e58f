package br.com.quabeto.pdv.screens;
import br.com.quabeto.components.IntegerField_Own;
import br.com.quabeto.pbm.ScreenPBM_001_ShowTextArea;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.messaging.ControllerTasks;
import br.com.quabeto.pdv.messaging.Message;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.File;
import java.util.Optional;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV  {

    private Scene scene_Main;
    private boolean bOnCloseShowLogin = false;
    private ControllerDataPDV controllerData = null;  
    private IntegerField_Own textQtde;
    private String sActualPimpleForDiscount = "";
    private ScreenPDV_DailyCashierOffLine screen_DailyOffLine = new ScreenPDV_DailyCashierOffLine();
    private ScreenPDV_Payments screen_Payments = new ScreenPDV_Payments();
    private ScreenPDV_ItemSelect screen_ItemSelect = new ScreenPDV_ItemSelect();
    private ScreenPDV_CrossSelling screen_Cross_Selling = new ScreenPDV_CrossSelling();
    private ScreenPDV_Customer screen_Customer = new ScreenPDV_Customer();
    private ScreenPDV_DeliveryRecipient screen_DeliveryRecipient = new ScreenPDV_DeliveryRecipient();
    private ScreenPDV_GeneralOptions screen_GeneralOptions = new ScreenPDV_GeneralOptions();
    private ScreenPDV_TablePreSale screen_TablePreSale = new ScreenPDV_TablePreSale();
    private ScreenPDV_ItemSNGPCOthers screen_SNGPC_OthersItem = new ScreenPDV_ItemSNGPCOthers();
    private ScreenPDV_ItemExtraDiscount screen_ExtraDiscount = new ScreenPDV_ItemExtraDiscount ();
    private ScreenPDV_RemovePreSale screen_RemovePreSale = new ScreenPDV_RemovePreSale();
    private ScreenPDV_LinkPrescription screen_LinkProtocol = new ScreenPDV_LinkPrescription();
    private ScreenPDV_TableProduct screen_TableProducts = new ScreenPDV_TableProduct();


    private JsonObject addItemDetail(JsonObject jsonObj){
            JsonObjectBuilder  jsonB = Json.createObjectBuilder();
            ConfigurationApp config = ConfigurationApp.getInstance();
            try{
                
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
                double nDescontoPermitidoGerencia = -1;
                if (jsonObj.containsKey("discount_user"))
                    nDescontoPermitidoGerencia = Double.parseDouble(jsonObj.getString("discount_user"));

                
                if (controllerData.getBeanProductSelected() == null){
                    jsonB.add("result", "-");
                    jsonB.add("msg", "Selecione um item para continuar");
                    return jsonB.build();                                        
                }


                if (nDescontoPermitidoGerencia > 0 ){
                    if (nDescontoPermitidoGerencia > controllerData.getBeanProductSelected().getPercentDiscountApp() ){
                        BeanUtilPDV beanUtilPDV = new BeanUtilPDV ();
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
                
                int nSequencia = -1;
                String sz_id_est120  = controllerData.getBeanProductSelected().getId_est120();
                BeanProduct product = controllerData.getProductById(sz_id_est120);
                if (product != null){
                     controllerData.getBeanProductSelected().setQtdeSale(product.getQtdeSale() + nQtde);
                     nSequencia = product.getSequenceView();
                 }
                 else
                     controllerData.getBeanProductSelected().setQtdeSale(nQtde);

                 if (controllerData.getBeanProductSelected().getId_cfg104() <= 0 )
                     controllerData.getBeanProductSelected().setId_cfg104(config.getSessionLogged().getInt("id_cfg104"));
                 
                 if (controllerData.getBeanProductSelected().isPermitNegativStoke() == false){
                    if (controllerData.getBeanProductSelected().getQtdeSale() > controllerData.getBeanProductSelected().getQtdeStoke()){
                        jsonB.add("msg", "O aplicativo está configurado para EVITAR ESTOQUE NEGATIVO. A quantidade informada é superior à quantidade em estoque atual");
                        jsonB.add("result", "-");
                        return jsonB.build();                            
                    }
                 }
                 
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
    
    private void event_Success_Added_Product(BeanProduct product){
            ConfigurationApp config = ConfigurationApp.getInstance();
            try{
                beginNewItem();

                showItensSelectedForSale();

                if (product.isLinkCrossSelling()){
                    if (screen_Cross_Selling.isAlreadyDisplayed(product.getId_est120()) == false){
                        JsonObjectBuilder  jsonBuilder = Json.createObjectBuilder();
                        jsonBuilder.add("id_est120", product.getId_est120());
                        jsonBuilder.add("description", product.getDescription() + " " + product.getApresentation());
                        executeListItensCrossSelling(jsonBuilder.build());
                    }                    
                }

                executeNextToProspectProductSale();
            }catch(Exception ex){
                ex.printStackTrace();
                config.showMsg("Falha em event_Success_Added_Product", ex.getMessage(), AlertType.ERROR);
                config.addMsgToLog("event_Success_Added_Product", ex.getMessage() );
            }
    }
        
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
    
     
    public synchronized void executeTasks(String msg){
        ConfigurationApp config = ConfigurationApp.getInstance();
        try{
            ControllerTasks controller = ControllerTasks.getInstance();
            config.addMsgToLog("executeTasks", " SIZE: " + controller.getListTasks().size());
            Message theLast = controller.getLastAdded();
            for (int pos=0; pos<controller.getListTasks().size(); pos++){
                Message task = controller.getListTasks().get(pos);
                if (task.isCompleted() == false){                    
                    JsonObject jsonResp = null;
                    BeanProduct product = null;
                    
                    switch (task.getMessageType()){                        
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
                        case REQUEST_REMOVE_PRE_SALE:
                            controller.setCompleteTask(task);
                            this.tryRequestRemovePreSale(task.getJsonValues());
                        break;        
                        case FIND_PRE_SALE_BY_ID:
                            controller.setCompleteTask(task);                        
                            jsonResp = executeFindPreSale(task.getJsonValues());
                            if (jsonResp.getString("result").equalsIgnoreCase("-"))
                                config.showMsg("Falha carregando pré-venda", jsonResp.getString("msg"), AlertType.ERROR);
                        break;        
                        case VALIDATE_ITENS_FROM_PRE_VENDA_TO_NFCE:
                            controller.setCompleteTask(task);
                            showCheckPreSaleItems(task.getJsonValues());
                        break;
                        case FIND_AND_ADD_ITEM_TO_SALE:
                            controller.setCompleteTask(task);
                            JsonObjectBuilder jsonProduct = Json.createObjectBuilder();
                            jsonProduct.add("id_est120", task.getJsonValues().getInt("id_est120"));
                            jsonProduct.add("id_est125", task.getJsonValues().getString("id_est125"));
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


                            jsonResp = executeFindProductById(jsonProduct.build());
                            if (jsonResp.getString("result").equalsIgnoreCase("-"))
                                config.showMsg("Falha procurando item", jsonResp.getString("msg"), AlertType.ERROR);   
                            if (jsonResp.getString("result").equalsIgnoreCase("I") ){
                            }
                        break;                        
                        case GET_COLLABORATOR_REMOVE_PRE_SALE:
                             controller.setCompleteTask(task);
                             showScreenRemovePreSale(task.getJsonValues());
                        break;    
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
                        case LINK_IMAGE_PRESCRIPTION:
                             controller.setCompleteTask(task);
                             showScreenLinkProtocolPrescription(task.getJsonValues());
                        break;                            
                        case SELECT_ITEM_CHANGE_QUANTITY:
                            controller.setCompleteTask(task);
                            product = this.controllerData.getProductBySequency(task.getJsonValues().getInt("sequency"));
                            //Se é necessário lote, obrigatoriamente pegar quantidades a partir dela por aqui...
                            if (product.isControlar_Lotes() == true || product.isControlar_SNGPC() == true ){
                                if (showScreenSNGPC_OthersItem(product, true) == false){
                                    config.showMsg("Pendências", "Pendência SNGPC e demais informações do item", AlertType.INFORMATION);                            
                                    break;
                                }else{
                                    this.controllerData.addItemToSale(this.screen_SNGPC_OthersItem.getFilledProduct(), product.getSequenceView());
                                    //Refresh on tableview itens from sale
                                    showItensSelectedForSale();  
                                    beginNewItem();
                                }
                            }else{
                                int qtdeNewSale = showInputTextDialog_Quantity(product);
                                if (qtdeNewSale > 0)
                                    this.tryChangeQuantityItemFromSale(product, qtdeNewSale);
                            }
                            
                        break;                                                        
                        case REMOVE_PRODUCT:
                             controller.setCompleteTask(task);

                             product = controllerData.getProductBySequency(task.getJsonValues().getInt("sequency"));
                             if (config.question("Cancelar item", "Cancelamento do item", "Confirme a remoção do produto " + product.getDescription() + " " + product.getApresentation() + " dessa venda?") == false)
                                 return;

                             tryRemoveItemFromSale(task.getJsonValues().getInt("sequency"), true);
                        break;
                        case EXTRA_DISCOUNT:
                             controller.setCompleteTask(task);
                             showScreenExtraDiscount(task.getJsonValues());
                        break;                        
                        case GET_DNA_COMPUTER_FARMACIA_POPULAR:
                            controller.setCompleteTask(task);
                            showDNAFarmaciaPopular();
                        break;                        
                        case BEGIN_SALE_PBM:
                            controller.setCompleteTask(task);
                            beginNewSale();
                           beginNewSaleFromPBM(task.getJsonValues());
                        break;
                        case BEGIN_NEW_ITEM_SALE:
                            controller.setCompleteTask(task);
                            beginNewItem();
                        break;                        
                        case DISPLAY_CUSTOMER_SALE:
                             controller.setCompleteTask(task);
                             if (sActualPimpleForDiscount.equalsIgnoreCase(controllerData.getHashPimpleForDiscount()) == false){
                                    requestAndUpdateDiscountRulesForCustomerAccordsPayments();
                                    showCustomerSelectedForSale();  
                             }
                             
                        break;                                                    
                        case REQUEST_EXTRA_DISCOUNT:
                             controller.setCompleteTask(task);
                             tryRequestExtraDiscount(task.getJsonValues());
                        break;                        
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
                        case LOGOFF_PDV:
                             controller.setCompleteTask(task);
                             
                            if (controllerData.getListProductsPDV().size() > 0){
                                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                alert.setTitle("Confirme logoff");
                                alert.setHeaderText("Venda já iniciada, com itens");
                                alert.setContentText("Confirme o logoff, mesmo com uma venda já iniciada?");
                                Optional<ButtonType> result = alert.showAndWait();
                                if (result.get() != ButtonType.OK) 
                                    return;
                                
                                controllerData.generateJsonSuspectListItens("Fez logoff, mesmo com uma venda iniciada");                                
                            }
                            
                             this.controllerData.initAllRecordsForLogoff();
                             bOnCloseShowLogin = true;
                             ((Stage) scene_Main.getWindow()).close();
                        break;                                                                            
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
    
}
