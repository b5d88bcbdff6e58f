/*
 * Shows a modal window listing the PDFs produced for one sale, with one split button per file:
 * clicking the main part prints that file, and its menu opens it, emails it or sends it by SMS.
 * One handler serves every control and tells them apart by node id and user data. It keeps the
 * chosen file in `beanFileGenSelected` and the pending mode in `label_InfoFile`'s user data. The
 * email and SMS menu items only reveal a hidden row with a text field and a Send button. The Send
 * button then reads that shared state, so a menu choice must come before any send. Email goes out
 * as a multipart upload of the PDF; SMS is a two-step server call that first gets a short link and
 * then queues the message.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.beans.BeanFilesGeneratedOnSale;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.engines.HttpPostMultipart;
import br.com.quabeto.pdv.engines.PrinterAndPDFEngine;
import br.com.quabeto.pdv.engines.TrustAllCertificates;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.File;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV_OptionsSendPDF
{
    /**
     * Size of the scene built in showOptionsSendPDF, 500x250. The width also sets each split
     * button's minimum width to 500-30=470.
     */
    private static int     WINDOW_WIDTH=500;
    private static int     WINDOW_HEIGHT=250;
    /**
     * The command strings are stored as node ids on the controls. The handler reads the id back
     * and compares it ignoring case to decide what to do.
     */
    private static String  CMD_PrintPDF="print",CMD_OpenPDF="open",CMD_SendSMS="sms",CMD_SendEmail="email";
    private GridPane       gridSendFile=new GridPane();
    private TextField      textDestFile=new TextField();
    private Label          label_InfoFile=new Label(""),label_DestFile=new Label("");
    /**
     * Set each time a split button or menu item fires, from that control's user data. The Send
     * button has no file of its own, so it acts on whichever file was chosen last.
     */
    private BeanFilesGeneratedOnSale beanFileGenSelected=null;
    /**
     * Reassigned on every pass of the loop in showOptionsSendPDF, so once the window is built it
     * points to the button of the last file in the list.
     */
    private SplitMenuButton  splitMenuButton=null;
    /**
     * Sale identifier given to showOptionsSendPDF. The handler reuses it for the email bodies, the
     * NFC-e URL and the SMS text.
     */
    private String           aId_nfce="";
        
    /**
     * Single action handler for every split button, menu item and the Send button. It first works
     * out `cmd` and the selected file from the source. Then it runs the send logic for a Button,
     * or the print/open/reveal logic for the other controls.
     */
    EventHandler  eventHandlerClickOptions=new EventHandler<ActionEvent>()
    {
         @Override
         public void handle(ActionEvent event)
         {
             ConfigurationApp config=ConfigurationApp.getInstance();
               
             try                
             {
               String      cmd="";
               
               // A split button's id is always the print command, and its user data is the file it
               // was created for.
               if (event.getSource() instanceof SplitMenuButton)
               {   
                 cmd=((SplitMenuButton)event.getSource()).getId();
                 beanFileGenSelected=(BeanFilesGeneratedOnSale)((SplitMenuButton)event.getSource()).getUserData();
              }
               
              
              // Menu items carry open, email or SMS as their id, with the same file bean as the
              // split button they belong to.
              if (event.getSource() instanceof MenuItem)
              {   
                cmd=((MenuItem)event.getSource()).getId();
                beanFileGenSelected=(BeanFilesGeneratedOnSale)((MenuItem)event.getSource()).getUserData();
              }
              
              
              // For the Send button `cmd` stays empty. None of the command checks further down
              // match it, so only the send code in this block runs.
              if (event.getSource() instanceof Button)
              {
                  // The mode comes from the label's user data. The email or SMS menu branch sets
                  // it at the same moment it makes the Send row visible.
                  if (label_InfoFile.getUserData().equals(CMD_SendEmail))
                  {
                     Map                   urlParamsMap=new HashMap();  
                      
                     // The address is checked before the contingency check. An invalid address
                     // clears the field and returns focus to it so the operator can retype.
                     if (!(new BeanUtilPDV().isValidEmail(textDestFile.getText())))
                     {   
                        config.showMsg("e-mail inválido","O e-mail informado está inválido",AlertType.ERROR);
                        textDestFile.setText("");
                        textDestFile.requestFocus();
                        return;
                     }
                     
                     
                     if (config.isContingenciaQuabeTo())
                      {   
                        config.showMsg("Em contingênica","O aplicativo está em modo contingênica. Impossível enviar e-mail",AlertType.ERROR);
                        return;
                      }
                    
                                        
                  
                     
                   
                     // These entries go URL-encoded into the query string of the upload URL. The
                     // form map below repeats node, branch and process, and adds the session, the
                     // machine id and the recipients.
                     urlParamsMap.put("ext","pdf"); 
                     urlParamsMap.put("processo","_app_live_anexo_email"); 
                     urlParamsMap.put("node",config.getConfigFile().getProperty("node_app").toString()); 
                     urlParamsMap.put("id_cfg100",config.getConfigFile().getProperty("filial_app").toString()); 
                     
                     Map  formParamsMap=new HashMap();
                     
                     formParamsMap.put("id_session_app",config.getSessionLogged().getString("id_session"));
                     formParamsMap.put("id_machine",config.getConfigFile().getProperty("id_pdv").toString());
                     formParamsMap.put("id_cfg100",config.getConfigFile().getProperty("filial_app").toString()); 
                     formParamsMap.put("node",config.getConfigFile().getProperty("node_app").toString()); 
                     formParamsMap.put("processo","_app_live_anexo_email");
                     formParamsMap.put("extensao","pdf");
                     formParamsMap.put("destinatarios",textDestFile.getText());
                     
                     // An NFC-e file gets the invoice subject and body. Any other generated file
                     // is sent as a linked document, and its description goes into the body.
                     if (beanFileGenSelected.isNFCe())
                     {  
                       formParamsMap.put("subject","Nota Fiscal Eletrônica Consumidor - NFC-e");  
                       formParamsMap.put("text",formatBodyEmailNFC_e(aId_nfce));  
                     }
                     else
                    {  
                      formParamsMap.put("subject","Documento vinculado - NFC-e"); 
                      formParamsMap.put("text",formatBodyEmailVinculadoNFC_e(aId_nfce,beanFileGenSelected.getDescription()));  
                    }
                     
                     // The upload goes to `url_app` plus the upload path. sendEmailWithPDF always
                     // answers with a `result`/`msg` pair, where "+" means success.
                     JsonObject resultSend=sendEmailWithPDF(config.getConfigFile().getProperty("url_app")+"/070_FAT/UploadFile",beanFileGenSelected.getFileName(),urlParamsMap,formParamsMap);
                     
                     if (!(resultSend.getString("result").equalsIgnoreCase("+")))
                         config.showMsg("Falha ao enviar",resultSend.getString("msg"),AlertType.ERROR);
                     else  
                     {
                        // The field is cleared only on success, so after a failure the operator
                        // can resend the same address without retyping it.
                        textDestFile.setText("");
                        config.showMsg("Sucesso no envio",resultSend.getString("msg"),AlertType.INFORMATION);
                     }
                  
                  }
                    
                  // The SMS path checks, in order: contingency mode, that the file is an NFC-e, a
                  // non-empty field, and a phone of at least 11 characters.
                  if (label_InfoFile.getUserData().equals(CMD_SendSMS))
                  {
                     if (config.isContingenciaQuabeTo())
                      {   
                        config.showMsg("Em contingênica","O aplicativo está em modo contingênica. Impossível executar envio de mensagem",AlertType.ERROR);
                        return;
                      }
                     
                    
                     //Somente a NFC-e pode ser enviada via SMS
                     if (!beanFileGenSelected.isNFCe())
                     {
                         config.showMsg("Documento deve ser NFC-e","O documento em para ser enviado via SMS deve ser uma NFC-e",AlertType.ERROR);
                         return;    
                     }
                    
                     BeanUtilPDV  util=new BeanUtilPDV();
                     
                     if (util.isStringNullOrEmpty(textDestFile.getText()))
                     {
                         config.showMsg("Telefone inválido","O telefone informado está inválido",AlertType.ERROR);
                         textDestFile.setText("");
                         textDestFile.requestFocus();
                         return;
                     }
                     
                     // `phone` is whatever getOnlyNumbers returns for the typed text. The
                     // message's sample 45988771234 has exactly 11 characters, the shortest length
                     // accepted.
                     String  phone=util.getOnlyNumbers(textDestFile.getText());
                     
                     if (phone.length()<11)
                     {   
                        config.showMsg("Telefone inválido","Informar DDD+TELEFONE com no mínimo 11 números. Exemplo: 45988771234",AlertType.ERROR);
                        textDestFile.setText("");
                        textDestFile.requestFocus();
                        return;
                     }
                     
                     if (config.isContingenciaQuabeTo())
                      {   
                        config.showMsg("Em contingênica","O aplicativo está em modo contingênica. Impossível enviar SMS",AlertType.ERROR);
                        return;
                      }
                    
                     
                     CommServerApplication  server=CommServerApplication.getInstance();
                     
                     // First step: ask the server for a short link to the public NFC-e URL built
                     // by getFullURLNFCe. A null response stops the flow with an error message.
                     String responseJsonServer=server.sendDataToServer(config.getConfigFile().getProperty("url_app"),"/001_Session/MainEntranceWithTransaction","cmd=CFG_032_GET_SHORT_LINK",server.formatParametersRequestShortLink(config,getFullURLNFCe(aId_nfce)));
                     
                     if (responseJsonServer == null)
                        {   
                            config.showMsg("Falha criando shortLink", "Ao criar short link. Servidor "+config.getConfigFile().getProperty("url_app")+" Resposta: "+responseJsonServer,AlertType.ERROR); 
                            return;
                        }
                    
                        // If the response can't be parsed into JSON, the flow stops here with no
                        // further message from this method.
                        JsonObject  jsonMsgReturn=server.parserResultServerToJson(responseJsonServer);
                        
                        if (jsonMsgReturn == null)
                            return;
                    
                        // Second step: queue the SMS for the cleaned phone number. The text holds
                        // the company name and the `short_url` returned by the first step.
                        responseJsonServer=server.sendDataToServer(config.getConfigFile().getProperty("url_app"),"/001_Session/MainEntranceWithTransaction","cmd=CFG_031_ADD_SMS_TO_SEND",server.formatParametersRequestAddSMS(config,phone,formatTextSMS(aId_nfce,jsonMsgReturn.getString("short_url"))));
                        
                        if (responseJsonServer == null)
                        {   
                            config.showMsg("Falha enviando SMS", "Ao solicitar o envio do SMS. Servidor "+config.getConfigFile().getProperty("url_app")+" Resposta: "+responseJsonServer,AlertType.ERROR); 
                            return;
                        }
                    
                        jsonMsgReturn=server.parserResultServerToJson(responseJsonServer);
                        
                        if (jsonMsgReturn != null)
                        {
                            // Only a "+" result gets a confirmation. Other results get no message
                            // from this code.
                            if (jsonMsgReturn.getString("result").equalsIgnoreCase("+"))
                                config.showMsg("SMS adicionado para envio",jsonMsgReturn.getString("msg"),AlertType.INFORMATION); 
        
                        }  
                    
                  }
                
              }
              
              
                
              // Print, open and reveal run only once a file has been picked from a split button or
              // menu item.
              if (beanFileGenSelected != null)
              {
                 // The button is disabled while printing so it can't be fired again meanwhile.
                 // Re-enabling it in `finally` means an exception during printing doesn't leave it
                 // disabled.
                 if (cmd.equalsIgnoreCase(CMD_PrintPDF))
                 { 
                    try
                    {
                       ((SplitMenuButton)event.getSource()).setDisable(true);    
                       String result=new PrinterAndPDFEngine().printPDFFile(beanFileGenSelected.getFileName());            
               
                       // printPDFFile returns an empty string when it succeeds. Any other text is
                       // shown as the print error.
                       if (result.length()>0)
                         config.showMsg("Impressão",result,AlertType.ERROR);  
                    }
                    finally
                    {
                        ((SplitMenuButton)event.getSource()).setDisable(false);    
                    }    
                 }
                 
                 if (cmd.equalsIgnoreCase(CMD_OpenPDF))
                 {    
                     JsonObject result=new BeanUtilPDV().runCMDandGetResult("cmd /c start"," file://"+beanFileGenSelected.getFileName());
                     
                     if (!(result.getString("result").equalsIgnoreCase("+")))
                         config.showMsg("Abrindo arquivo PDF",result.getString("msg"),AlertType.ERROR);
                 }    
                 
                 // Turns the send row into email mode: the label names the file, the mode is
                 // stored as its user data, and the hidden grid is shown.
                 if (cmd.equalsIgnoreCase(CMD_SendEmail))
                 {  
                     BeanUtilPDV  util=new BeanUtilPDV();
                     
                     label_InfoFile.setText("Enviar "+beanFileGenSelected.getDescription());
                     label_InfoFile.setUserData(CMD_SendEmail);
                     label_DestFile.setText("E-MAIL");
                     gridSendFile.setVisible(true);
                     textDestFile.setText("");
                            
                     // If a customer is selected on the sale and has an email, it is pre-filled.
                     // The null check covers sales with no customer.
                     if ((ControllerDataPDV.getInstance().getCustomerSelected() != null) &&
                         (!(util.isStringNullOrEmpty(ControllerDataPDV.getInstance().getCustomerSelected().getE_mail()))))
                         textDestFile.setText(ControllerDataPDV.getInstance().getCustomerSelected().getE_mail());
                         
                     textDestFile.requestFocus();
                       
                 }    
                 
                 // Same as the email branch but in SMS mode, pre-filling the selected customer's
                 // phone when there is one.
                 if (cmd.equalsIgnoreCase(CMD_SendSMS))
                 { 
                     BeanUtilPDV  util=new BeanUtilPDV();
                                     
                     label_InfoFile.setUserData(CMD_SendSMS);
                     label_InfoFile.setText("Enviar "+beanFileGenSelected.getDescription());
                     label_DestFile.setText("Número Telefone");
                     gridSendFile.setVisible(true);
                     textDestFile.setText("");
                     
                     if ((ControllerDataPDV.getInstance().getCustomerSelected() != null) &&
                         (!(util.isStringNullOrEmpty(ControllerDataPDV.getInstance().getCustomerSelected().getFone()))))
                         textDestFile.setText(ControllerDataPDV.getInstance().getCustomerSelected().getFone());
                     
                     textDestFile.requestFocus();
                    
                 }
                    
                 
              }
             
             }
             catch (Exception e)
             {
                // Any exception, including failures from the network calls, is printed, shown to
                // the operator and written to the app log. The window stays open.
                e.printStackTrace(); 
                config.showMsg("Falha em eventHandlerClickOptions",e.getMessage(),AlertType.ERROR);   
                config.addMsgToLog("eventHandlerClickOptions", e.getMessage());

             }
         }
    
    };
    
    
    
    
    /**
     * Builds and shows the modal window for the given files and sale id. It blocks in showAndWait
     * until the operator closes it, and all actions run through eventHandlerClickOptions in the
     * meantime.
     */
    public void showOptionsSendPDF(List<BeanFilesGeneratedOnSale> listBeanFileGen,String aId_nfce)
    {
        ConfigurationApp config=ConfigurationApp.getInstance();
        
        try
        { 
         // Stored before the UI is built, so every later handler call sees this sale's id.
         this.aId_nfce=aId_nfce;
         ColumnConstraints col_const=null;
           
         
         
         gridSendFile.setHgap(5);       
         gridSendFile.setAlignment(Pos.TOP_LEFT);
         
         col_const=new ColumnConstraints();
         // The three column widths, 30%, 45% and 25%, add up to 100%, holding the field label, the
         // text field and the Send button.
         col_const.setPercentWidth(30);
         
         ColumnConstraints col_const1=new ColumnConstraints();
         col_const1.setPercentWidth(45);
         
         ColumnConstraints col_const2=new ColumnConstraints();
         col_const2.setPercentWidth(25);
         
         gridSendFile.getColumnConstraints().addAll(col_const,col_const1,col_const2);
         
         
         gridSendFile.setVgap(5);
         gridSendFile.setId("root_Main_Screen");
         
         Label  labelObs=new Label("A preservação do meio ambiente\ncomeça com pequenas atitudes diárias, que fazem toda a diferença.\r\n\nSugestione ao cliente a opção por DOCUMENTO DIGITAL ao invés do impresso.");
       
         label_InfoFile.setId("Label_Bold");
         
         
         label_DestFile.setId("labelDefault");
         
         
         textDestFile.setId("textField_Default");
         textDestFile.setText("");
         
         Button   btnSend=new Button("");
                  btnSend.setText("Enviar...");
         btnSend.setId("btn_primary");
         btnSend.setMinSize(120,35);
         btnSend.setPrefSize(120,35);
         btnSend.setOnAction(eventHandlerClickOptions);
           
         gridSendFile.add(label_DestFile,0,0);
         gridSendFile.add(textDestFile,1,0);
         gridSendFile.add(btnSend,2,0);
         // The send row stays hidden until an email or SMS menu item reveals it and sets its mode.
         gridSendFile.setVisible(false);
        
         FlowPane   root_main=new FlowPane();
         
         root_main.setId("root_Main_Screen");
         root_main.setPadding(new Insets(10));
         root_main.setVgap(5);
         root_main.setHgap(5);
         
         root_main.getChildren().add(labelObs);
         
         // Each file gets its own split button. New icon views are made per file because a JavaFX
         // node can sit in only one place in the scene graph.
         for (int i=0;i<listBeanFileGen.size();i++)
         {
           BeanFilesGeneratedOnSale beanFile=listBeanFileGen.get(i);
          
           ImageView  iconSMS=getIcon(config,"images","sms_32.png"); 
           ImageView  iconEMAIL=getIcon(config,"images","email_32.png"); 
           ImageView  iconPDF=getIcon(config,"images","pdf_32.png"); 
           
           
           MenuItem   menuSendSMS=new MenuItem("Enviar "+beanFile.getDescription()+" por SMS",iconSMS); 
                      menuSendSMS.setUserData(beanFile);
                      menuSendSMS.setId(CMD_SendSMS);
                      menuSendSMS.setOnAction(eventHandlerClickOptions);
           
           
           MenuItem   menuSendEmail=new MenuItem("Enviar "+beanFile.getDescription()+" por e-mail",iconEMAIL); 
                      menuSendEmail.setId(CMD_SendEmail);
                      menuSendEmail.setOnAction(eventHandlerClickOptions);
                      menuSendEmail.setUserData(beanFile);
                      
           
           MenuItem   menuOpenPDF=new MenuItem("Abrir PDF de "+beanFile.getDescription(),iconPDF); 
                      menuOpenPDF.setId(CMD_OpenPDF);
                      menuOpenPDF.setOnAction(eventHandlerClickOptions);
                      menuOpenPDF.setUserData(beanFile);
           
          
           
           ImageView  iconPrinter=getIcon(config,"images","printer_32.png");     
           
                      // Menu order is open, email, SMS. The print command belongs to the main part
                      // of the button.
                      splitMenuButton=new SplitMenuButton(new MenuItem[]{menuOpenPDF,menuSendEmail,menuSendSMS});
                      splitMenuButton.setUserData(beanFile);
                      splitMenuButton.setText("Imprimir "+beanFile.getDescription());
                      splitMenuButton.setGraphic(iconPrinter);
                      splitMenuButton.setMinWidth(WINDOW_WIDTH-30);
                      splitMenuButton.setId(CMD_PrintPDF);
                      splitMenuButton.setOnAction(eventHandlerClickOptions);
   
          root_main.getChildren().add(splitMenuButton);
          
        }  
         
         root_main.getChildren().add(label_InfoFile);
         root_main.getChildren().add(gridSendFile);
        
         Scene scene=new Scene(root_main,WINDOW_WIDTH,WINDOW_HEIGHT);
         scene.getStylesheets().clear();
         scene.getStylesheets().add("file:///" + config.getCSSFile().getAbsolutePath().replace("\\", "/"));
         // A null fill makes the scene background transparent, so the stylesheet decides what
         // shows.
         scene.setFill(null);
            
            
         final Stage stage=new Stage();

         stage.setResizable(false);
         stage.setMaximized(false);
         // Application-modal blocks input to the other app windows until this one closes.
         stage.initModality(Modality.APPLICATION_MODAL);
         stage.getIcons().add(config.getIconImage("","favicon.png"));
         
        
         // When the company is set to print directly, the last file's button is fired before the
         // window appears. That runs the print command on that file.
         if (config.getJsonCompany().getBoolean("print_nfce_direto"))
             splitMenuButton.fire();
         
        
         // A filter on the scene catches ESC before any focused control does, closes the window
         // and consumes the event.
         scene.addEventFilter(KeyEvent.KEY_RELEASED,event ->
         {
           if (event.getCode() == KeyCode.ESCAPE)
           {
             stage.close();
             event.consume();
           }
            
          });
             
         stage.setTitle("Opção referente ao(s) PDF(s) gerado");
         stage.setScene(scene);
         // Blocks the caller until the stage closes, either by ESC or by the window's close
         // button.
         stage.showAndWait();
    
        
        }
        catch (Exception e)
        {
         // A failure while building the window is shown, logged and printed, and no window is
         // displayed.
         config.showMsg("Falha em showGetAutorization",e.getMessage(),AlertType.ERROR);   
         config.addMsgToLog("showGetAutorization", e.getMessage());
         e.printStackTrace();
        }
    
    }    
    
    private ImageView getIcon(ConfigurationApp config,String folder,String filePng)
    {
        File   file=new File(config.getConfigFile().getProperty("root_path")+System.getProperty("file.separator")+"css"+System.getProperty("file.separator")
                                                               +folder+System.getProperty("file.separator")+filePng);

        
        Image   icon=new Image("file:///"+file.getAbsolutePath().replace("\\", "/"));
        
        return new ImageView(icon);
        
    } 
      
    
    /**
     * Builds the public NFC-e query URL that gets shortened for the SMS. Its `md5` is
     * BeanUtilPDV.getMD5 of "<filial>-live-<ID upper-cased>"; for branch 3 and id ab12 that input
     * is "3-live-AB12". The URL itself carries the id exactly as given.
     */
    private String getFullURLNFCe(String idFat200) throws NoSuchAlgorithmException
    {
       ConfigurationApp config=ConfigurationApp.getInstance();
        
         
       String md5=new BeanUtilPDV().getMD5(config.getConfigFile().getProperty("filial_app")+"-live-"+idFat200.toUpperCase());
       
        return config.getConfigFile().getProperty("url_app")+"/080_NFE/MainEntranceNoTransaction?cmd=NFE_010&node="+config.getConfigFile().getProperty("node_app")
                                                                                               +"&id_cfg100="+config.getConfigFile().getProperty("filial_app")          
                                                                                               +"&id_fat200="+idFat200        
                                                                                               +"&md5="+md5        
                                                                                               +"&is_nfce=S&send_args_url=S";        
    }
    
    /**
     * The SMS body is the company's trade name followed by the short link in single quotes.
     */
    private String formatTextSMS(String idFat200,String shortURL)
    {
         String text="";
         
         text="NFC-e digital de "+ConfigurationApp.getInstance().getJsonCompany().getString("fantasia")+". '"+shortURL+"'";

         return text;
        
    }
    
    /**
     * HTML body for an NFC-e email. It shows the sale id and the company's trade name, CNPJ and
     * phone, all read from the company JSON.
     */
    private String formatBodyEmailNFC_e(String idFat200)
    {
        ConfigurationApp  config=ConfigurationApp.getInstance();
        
         String text="";
         
         
         text="<p><b>Olá...</b></p><p>vocé está recebendo a Nota Fiscal de Consumidor Eletrônica (NFC-e) número</p><p><strong>"+idFat200+"</strong></p>"
                                                +"<p><strong>Empresa: "+config.getJsonCompany().getString("fantasia")+"</strong></p>"
                                                +"<p><strong>CNPJ: "+config.getJsonCompany().getString("cnpj")+"</strong></p>"
                                                +"<p><strong>Telefone: "+config.getJsonCompany().getString("fone")+"</strong></p>"
                                                +"<p>Obs.: Este e-mail foi enviado automaticamente pelo sistema de emissão de<b> Nota Fiscal Eletrônica da Desenvolvedora ACME<b>"
                                                +"<p><a href=\"https://www.acme.example\">www.acme.example</a></p><p>POR FAVOR, NÃO RESPONDER</p>";
         return text;
        
    }
    
    /**
     * Same layout as the NFC-e body, headed as a linked document and with the file's description
     * added.
     */
    private String formatBodyEmailVinculadoNFC_e(String idFat200,String descriptionFile)
    {
        ConfigurationApp  config=ConfigurationApp.getInstance();
        
         String text="";
         
         
         text="<p><b>Olá...</b></p><p>vocé está recebendo um <strong>DOCUMENTO VINCULADO</strong> a Nota Fiscal de Consumidor Eletrônica (NFC-e) número</p><p>"+idFat200+"</p>"
                                                +"<p>Breve descrição: <strong>"+descriptionFile+"</strong></p>"        
                                                + "<p><strong>Empresa: "+config.getJsonCompany().getString("fantasia")+"</strong></p>"
                                                +"<p><strong>CNPJ: "+config.getJsonCompany().getString("cnpj")+"</strong></p>"
                                                +"<p><strong>Telefone: "+config.getJsonCompany().getString("fone")+"</strong></p>"
                                                +"<p>Obs.: Este e-mail foi enviado automaticamente pelo sistema da<b> Desenvolvedora ACME<b>"
                                                +"<p><a href=\"https://www.acme.example\">www.acme.example</a></p><p>POR FAVOR, NÃO RESPONDER</p>";
         return text;
        
    }
    
        
    /**
     * Uploads the PDF as a multipart POST and returns JSON with `result` and `msg`. A missing file
     * or any exception becomes a "-" result instead of a thrown error, so the caller can always
     * read both keys.
     */
    private JsonObject    sendEmailWithPDF(String urlWebService,String filePDFName,Map<?,?> urlParamsMap,Map<?,?> formParamsMap)
    {
         CommServerApplication server=CommServerApplication.getInstance();
         
         JsonObjectBuilder  jsonmsg=Json.createObjectBuilder();
         
         try
         {
            // Checked before any network work, so a missing file fails at once with its path in
            // the message.
            if (!(new File(filePDFName).exists()))
            {   
               jsonmsg.add("result","-");
               jsonmsg.add("msg","Arquivo "+filePDFName+" inexistente");
               return jsonmsg.build();
            }
            
            TrustAllCertificates.install();
             
            // Joins the URL parameters as key=value pairs separated by `&`, each side UTF-8
            // URL-encoded, for example ext=pdf&node=... The pair order follows HashMap iteration,
            // not insertion order.
            StringBuilder sb = new StringBuilder();
            
            for (Iterator<?> it =urlParamsMap.keySet().iterator(); it.hasNext(); )
            {
                if (sb.length() != 0) {
                    sb.append('&');
                }
                
                String key = (String) it.next();
                
                // Keys and values are cast to String. A value of another type throws
                // ClassCastException, which the catch below turns into a "-" result.
                sb.append(URLEncoder.encode(key,"UTF-8"))
                  .append('=')
                  .append(URLEncoder.encode((String)urlParamsMap.get(key),"UTF-8"));
            }
           
            
            Map<String, String> headers = new HashMap<String, String>();
            
            headers.put("User-Agent", "Acme PDV");
            
            // The encoded parameters are added to the service URL after a `?`. The form fields and
            // the file go in the multipart body.
            HttpPostMultipart multipart = new HttpPostMultipart(urlWebService+"?"+sb.toString(),"utf-8", headers);
            
            
            for (Iterator<?> it =formParamsMap.keySet().iterator();it.hasNext();)
            {
                 String key = (String) it.next();
                 // Form values are sent as their toString(). A null value throws, and the catch
                 // below reports it as a failure.
                 multipart.addFormField(key,formParamsMap.get(key).toString());
            }    
            
            
            // The PDF is attached under the form field name `imgFile`.
            multipart.addFilePart("imgFile", new File(filePDFName));
            
            
            // finish() finishes the request and returns the server's response text, which is
            // echoed to stdout before parsing.
            String returnCloudRequest = multipart.finish();
            
            System.out.println(returnCloudRequest);
            
            //RETORNA MENSAGEM PADRONIZADA PARA SER CONSTRUIDO O JSON/FALHA
             JsonObject  jsonPadrao=server.parserResultServerToJsonWithoutMsg(returnCloudRequest);
               
             return jsonPadrao;
             
              
         }
         catch (Exception e)
         {
            // The message names the exception and this class so the operator's error box points to
            // where the send failed.
            e.printStackTrace();
            jsonmsg.add("result","-");
            jsonmsg.add("msg","Falha ao executar método sendEmailWithPDF "+e.getMessage()+" Classe: "+this.getClass().getName());
            return jsonmsg.build();
         }
    
    }    
}
