package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.engines.ProcessNFC_e;
import br.com.quabeto.pdv.utils.BeanUtilPDV;
import br.com.quabeto.pdv.utils.Screen_Waiting;

import java.io.File;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.HashMap;
import javafx.scene.control.Alert.AlertType;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

/**
 * Main screen: Sell (PDV Module)
 */
public class ScreenPDV {
    private ControllerDataPDV controllerData = null;
    private Screen_Waiting screen_waiting = new Screen_Waiting();
    private ScreenPDV_ItemSNGPCOthers screen_SNGPC_OthersItem = new ScreenPDV_ItemSNGPCOthers();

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

          if (ret != null) {
              JsonObject jsonTask = service.parserResultServerToJsonWithoutMsg(ret);
              if ((jsonTask != null) && (!jsonTask.getString("result").equalsIgnoreCase("+"))) {
                 config.showMsg("Resultado do logoff no servidor de aplicação", jsonTask.getString("msg"), AlertType.INFORMATION);
              }             
          }
          else {
             config.showMsg("Falha requisição SERVER ao executar o logoff", "Resposta: " + ret, AlertType.ERROR);
             return;
          }     
          
          try {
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
   
   private JsonObject validate_InfosPDV (BeanUtilPDV util) {
      JsonObjectBuilder job = Json.createObjectBuilder();
      ConfigurationApp config = ConfigurationApp.getInstance();
      
      try {
         if (controllerData.getListProductsPDV().size() <= 0) {
             job.add("msg", "Faltou informar pelo menos um item para continuar");
             job.add("result", "-");
             return job.build();
         }
         String msg;
         
         if ( (config.getJsonCompany().getInt("cfg_exigir_prot_sngpc") == 1) && (controllerData.isItemControleEspecial()) && (util.isStringNullOrEmpty(controllerData.getProtocol_Prescription())) ) {
             job.add("msg", "Consta pelo menos 1 item com controle especial SNGPC e seu aplicativo está configurado para exigir anexo do receituário prescrito. Pressione F10 e anexe uma mídia/PDF/documento do receituário nessa venda");
             job.add("code", "open_f10");
             job.add("result", "I");
             return job.build();             
         }
         
         if (!ConfigurationApp.getInstance().isContingenciaQuabeTo()) {
            if ( (getPDVMode() == 1) && (new File(ConfigurationApp.getInstance().getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "live_configs" + System.getProperty("file.separator") + "local_index_dailycashier.json").exists()) ) {
               job.add("msg", "O caixa OFF-Line está aberto e precisa ser fechado. \n\nPara resolver, efetue o logoff no aplicativo e o acesse-o em MODO CONTINGÊNCIA LIVE. Após login, pressionar F10 e acessar o caixa diário, fechando-o");
               job.add("result", "I");
               return job.build();               
            }
         }

         msg = CommLocalDB.getInstance().isAliveDatabaseWarranty();
         if (msg.length() > 0) {
             job.add("msg", msg);
             job.add("result", "-");
             return job.build();
         }
         
         
         //validar informações para PBM   
         if (ControllerDataPBM.getInstance().getInstanceServicePBM() != null) {
            if ((ControllerDataPBM.getInstance().getInstanceServicePBM().isRequireRegisteredCustomer(controllerData)) && (controllerData.getCustomerSelected() == null)) {
                job.add("msg", "Venda PBM e está configurado para exigir que informe um cliente CADASTRADO na venda. Para solucionar, pressione F5 e informe um cliente");
                job.add("result", "I");
                return job.build();  
            }               
         
            updateMessageBotton("Validando informações PBM...");
            JsonObject jsonPBM = ControllerDataPBM.getInstance().getInstanceServicePBM().allRightBeforeTransactionPBM();
            if (!jsonPBM.getString("result").equalsIgnoreCase("+")) return jsonPBM;         



            updateMessageBotton("Comunicando com PBM...");
            JsonObject jsonRetTrans = null;
            try {
               showAnimatedProcess("Transacionando com PBM...");

               jsonRetTrans = ControllerDataPBM.getInstance().getInstanceServicePBM().requestTransactionPBM(Json.createObjectBuilder().build()); 
               if (!jsonRetTrans.getString("result").equalsIgnoreCase("+")) return jsonRetTrans;
            }
            finally {
              removeAnimatedProcess();
            }

            updateMessageBotton(""); 

            if (ControllerDataPBM.getInstance().getInstanceServicePBM().confirmTransactionPBMBeforePayments()) {
               updateMessageBotton("Obtendo informações PDV...");
               JsonObject jsonInfosPDV = loadInfoPDV();
               if (jsonInfosPDV == null) {
                   job.add("msg", "Falha obtendo informações do PDV");
                   job.add("result", "I");
                   return job.build();                 
               }                    
               if (jsonInfosPDV.getJsonObject("cfg113_1").getInt("situacao") != 0) {
                   job.add("msg", "PDV inativo. Para continuar, tal registro deve ser ATIVO");
                   job.add("result", "I");
                   return job.build();                          
               }
               util.saveStrToFile(jsonInfosPDV.toString(), config.getFullPath("live_configs") + "infopdv.json");
               config.setJsonPDVLoaded(jsonInfosPDV);            


               updateMessageBotton("Confirmando transação PBM...");

               ProcessNFC_e processNF = new ProcessNFC_e();
               HashMap<String,String> header = processNF.getHeaderDataNF(config, LocalDateTime.now(), LocalDateTime.now(), config.getJsonInfoPDV().getJsonObject("cfg113_1"));
               JsonObjectBuilder jsonSeqNFCE = Json.createObjectBuilder();
               jsonSeqNFCE.add("seq_nfce", Integer.parseInt(header.get("num_nf").toString()));                 

               JsonObject jsonConfirm = ControllerDataPBM.getInstance().getInstanceServicePBM().confirmTransactionPBM(jsonSeqNFCE.build());                    
               if (!jsonConfirm.getString("result").equalsIgnoreCase("+")) return jsonConfirm;

               System.out.println("validate_InfosPDV-pbm-a");
               JsonObject jsonRecalculate = ControllerDataPBM.getInstance().getInstanceServicePBM().recalculeValuesAfterConfirmTransactionPBM(null);
               if (!jsonRecalculate.getString("result").equalsIgnoreCase("+")) {
                   if (!jsonRecalculate.getString("result").equalsIgnoreCase("I")) {
                      return jsonRecalculate;
                   } else
                     config.showMsg("Mensagem PBM", jsonRecalculate.getString("msg"), AlertType.INFORMATION);
               }
               System.out.println("validate_InfosPDV-pbm-a");               
            }               

            showItensSelectedForSale();
            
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


         job.add("result", "+");
      }
      catch (Exception e) {
          e.printStackTrace();
          job.add("result", "-");
          job.add("msg", "Falha ao executar método validate_InfosPDV " + e.getMessage() + " Classe: " + getClass().getName());
      }
      return job.build();
   }      
   
   public void showAnimatedProcess(String message) {
       screen_waiting.showAnimatedProcess(message);
   }
   
   public void removeAnimatedProcess() {
       screen_waiting.removeAnimatedProcess();
   }
   
   private void requestAndUpdateDiscountRulesForCustomerAccordsPayments() {
      ConfigurationApp config = ConfigurationApp.getInstance();
      
      try {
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
               if (jsonCab.getString("result").equalsIgnoreCase("+")) {   
                     if (jsonCab.containsKey("json_desc_upsell")) {
                        BeanProduct prod = controllerData.getProductById(jsonCab.getInt("id_est120"));
                        JsonReader jsonReader = Json.createReader(new StringReader(jsonCab.getString("json_desc_upsell")));
                        JsonArray jsonArray = jsonReader.readArray();
                        jsonReader.close();

                        prod.setArray_DesctoUpSelling(jsonArray);
                        prod.setPercentDiscountApp(Double.parseDouble(jsonCab.getString("perc")));
                        prod.setPercentDiscountUser(-1);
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
   

   private void requestAndUpdateExtraDiscountServer() {
      ConfigurationApp config = ConfigurationApp.getInstance();
      try {
          int qtdeLiberados = 0;
          int qtdeRejeitados = 0;
          String protocolPendentes = "";
          updateMessageBotton("Solicitando status dos descontos extras/arredondamentos");
          
          for (BeanProduct product : controllerData.getListProductsPDV()) {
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
                    return;
                 }
                 JsonObject jsonTask = service.parserResultServerToJson(ret);
                 if (jsonTask == null) {
                     return;
                 }
                 
                 if (jsonTask.getJsonObject("cfg132").getInt("situacao") == 0) { //pendente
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
   
   
   private boolean showScreenSNGPC_OthersItem(BeanProduct itemSelected, boolean editing){
      ConfigurationApp config = ConfigurationApp.getInstance();
      try {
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
            updateMessageBotton("");
         }
            
         config.addMsgToLog("executeListItensCrossSelling", jsonTask.toString());            
            
         if (jsonTask != null) {
            if (jsonTask.containsKey("est127_1")) {
               showScreenCrossSelling(jsonTask, json.getString("description"));
            }
         }
         
      } catch (Exception e) {
         e.printStackTrace();
         config.showMsg("Falha em executeListItensCrossSelling", e.getMessage(), AlertType.ERROR);
         config.addMsgToLog("executeListItensCrossSelling", e.getMessage());
      }
   }     
   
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
}
