/*
 * Shows a modal JavaFX dialog that collects a carrier, a pre-authorization NSU or card number, and
 * carrier-specific extra fields, and returns them as a JsonObject. Carrier records are parsed from
 * a fixed-width text file into jsonInfoCarriers, which fills the combo box; choosing a carrier
 * rebuilds root_dinamicBox from its record. The submit handler runs validateFields over that box,
 * writes into the same result builder the outer method returns, and sets bOKInfos. After
 * showAndWait returns, result is "+" on submit, "I" when closed otherwise, and "-" on missing
 * configuration or an exception.
 */
package br.com.quabeto.pbm;

import br.com.quabeto.components.InfoDynamicField;
import br.com.quabeto.components.TextField_Own;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.File;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPBM_003_GetAutorization {
  /**
   * Filled by showGetAutorization before the stage is shown, so formattFieldsCarrier can rely on
   * it being set when the combo fires.
   */
  private JsonObject jsonInfoCarriers  = null;
  /**
   * Holds only the dynamic fields of the selected carrier; validateFields reads its children in
   * order to build fields_value.
   */
  private VBox       root_dinamicBox   = new VBox();
  private VBox       root              = new VBox();
  /**
   * Reset to false at the start of each call and set true only by a successful submit; the code
   * after showAndWait reads it to detect cancellation.
   */
  private boolean    bOKInfos          = false;


  /**
   * The button width is derived from this, e.g. 390 - 30 = 360.
   */
  public static int WINDOW_WIDTH  = 390;
  public static int WINDOW_HEIGHT = 290;

  
  /**
   * Blocks until the dialog closes. Whether the result carries "+", "I" or "-", plus any entered
   * data, depends on how it closed.
   */
  public JsonObject showGetAutorization() {
    ConfigurationApp cfg  = ConfigurationApp.getInstance();
    JsonObjectBuilder jsonBuildResult = Json.createObjectBuilder();
    try {
      bOKInfos = false;
      root.setId("root_Main_Screen");
      root.setPadding(new Insets(10));
      root.setSpacing(5);

      root.getChildren().add(new Label("Selecione a operadora"));
      ComboBox comboBoxOperadora = new ComboBox();
      comboBoxOperadora.setMaxWidth(450);
      comboBoxOperadora.setId("comboDefault");
      root.getChildren().add(comboBoxOperadora);
      // Loaded before any stage exists, so a configuration failure returns its "-" result and
      // message without opening a window.
      jsonInfoCarriers = processInfosCarriers();
      if (!jsonInfoCarriers.getString("result").equalsIgnoreCase("+"))
        return jsonInfoCarriers;
      
      System.out.println("OPERADORAS TRN CENTRE:" + jsonInfoCarriers.toString());
      JsonObject jsonObject = null;
      for (int i = 0; i < jsonInfoCarriers.getJsonArray("array_op").size(); i++) {
        jsonObject = jsonInfoCarriers.getJsonArray("array_op").getJsonObject(i);
        comboBoxOperadora.getItems().add(jsonObject.getString("name"));
      }
      
      // Each selection clears and rebuilds the dynamic fields, so values typed for a previous
      // carrier are discarded.
      comboBoxOperadora.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          formattFieldsCarrier( (String) comboBoxOperadora.getValue());
        }
      });
      
      CheckBox cb_ByCardNumber = new CheckBox("Quero Informar o número do cartão ou CPF");
      root.getChildren().add(cb_ByCardNumber);
      final Label label_TypeInfo = new Label("NSU da pré-autorização");
      root.getChildren().add(label_TypeInfo);      
      final TextField_Own text_NSU_Carrier   = new TextField_Own();
      text_NSU_Carrier.setAcceptOnlyNumber(true);
      text_NSU_Carrier.setId("textField_Number");
      text_NSU_Carrier.setLimitedTextField(18);
      root.getChildren().add(text_NSU_Carrier);
      // Only the caption changes here; the same text field is kept, and the checkbox state is read
      // again at submit to pick the result key.
      cb_ByCardNumber.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle (ActionEvent event) {
          if (event.getSource() instanceof CheckBox) {
            if ( ((CheckBox)event.getSource()).isSelected() ) {
              label_TypeInfo.setText("Número do cartão");
            } else {
              label_TypeInfo.setText("NSU da pré-autorização");
            }
          }
        }
      });
      
      Pane expander = new Pane();
      HBox.setHgrow(expander, Priority.ALWAYS);
      expander.setMinSize(10, 1);
      Scene scene = new Scene(root, WINDOW_WIDTH, WINDOW_HEIGHT);
      scene.getStylesheets().clear();
      scene.getStylesheets().add("file:///" + cfg.getCSSFile().getAbsolutePath().replace("\\", "/"));
      scene.setFill(null);
      final Stage primaryStage = new Stage();
      Button button = new Button("Processar autorização... (F4)");
      button.setId("btn_primary");
      button.setMinWidth(WINDOW_WIDTH - 30);
      button.setOnAction(new EventHandler<ActionEvent>() {
        @Override public void handle(ActionEvent event) {
          // An empty main field stops submission with a warning and refocuses it; nothing is
          // written to the result builder.
          if (text_NSU_Carrier.getText().length() <=0) {
            cfg.showMsg("Faltou informações", "Informe o número do cartão para procurar junto ao Portal da drogaria", Alert.AlertType.WARNING);
            text_NSU_Carrier.requestFocus();
            return;
          }
          // On a failed check the message is shown and the dialog stays open, so the operator can
          // correct and resubmit.
          JsonObject jsonObject = validateFields();
          if (!jsonObject.getString("result").equalsIgnoreCase("+")) {
            cfg.showMsg("Conferir informações", jsonObject.getString("msg"), Alert.AlertType.WARNING);
            return;
          }
          // Checked selects carrier_id_cart, unchecked selects carrier_nsu; only one of the two
          // keys is ever added.
          if (cb_ByCardNumber.isSelected()) {
            jsonBuildResult.add("carrier_id_cart", text_NSU_Carrier.getText().toString());
          } else {
            jsonBuildResult.add("carrier_nsu", text_NSU_Carrier.getText().toString());
          }
          // With no carrier chosen the name is sent as an empty string rather than omitted.
          if (comboBoxOperadora.getValue() != null) {
            jsonBuildResult.add("carrier_name", ((String)comboBoxOperadora.getValue()).toString());
          } else {
            jsonBuildResult.add("carrier_name", "");
          }
          jsonBuildResult.add("fields_value", jsonObject.getString("fields_value"));
          jsonBuildResult.add("result", "+");
          // Must be set before closing, otherwise the check after showAndWait would add the cancel
          // result.
          bOKInfos = true;
          primaryStage.close();
        }
      });
      
      // Escape closes without touching bOKInfos, so the caller receives result "I".
      scene.addEventFilter(KeyEvent.KEY_RELEASED, keyEvent -> {
        if (keyEvent.getCode() == KeyCode.ESCAPE) {
          primaryStage.close();
          keyEvent.consume();
          return;
        }
      });
      
      // F4 fires the button, so the keyboard path runs the same validation as a click.
      scene.addEventFilter(KeyEvent.KEY_RELEASED, keyEvent -> {
        if (keyEvent.getCode() == KeyCode.F4) {
          button.fire();
          keyEvent.consume();
        }
        if (keyEvent.getCode() == KeyCode.ESCAPE) {
          scene.getWindow().hide();
          keyEvent.consume();
        }
      });
      
      
      // The dynamic box sits between the main text field and the button, and stays empty until a
      // carrier is chosen.
      root_dinamicBox.getChildren().clear();
      root.getChildren().add(root_dinamicBox);
      root.getChildren().addAll(expander, button);
      primaryStage.setResizable(false);
      primaryStage.setMaximized(false);
      // Application-modal plus showAndWait keeps the rest of the application blocked until this
      // window closes.
      primaryStage.initModality(Modality.APPLICATION_MODAL);
      primaryStage.getIcons().add(cfg.getIconImage("", "favicon.png") );
      primaryStage.setTitle("Portal da Drogaria - SevenPDV");
      primaryStage.setScene(scene);
      primaryStage.showAndWait();
      if (!bOKInfos) {
        jsonBuildResult.add("result", "I");
        jsonBuildResult.add("msg", "Processo cancelado pelo operador");
      }
    } catch (Exception e) {
      // Any exception while building or showing the dialog is reported, logged and turned into
      // result "-".
      cfg.showMsg("Falha em showGetAutorization", e.getMessage(), Alert.AlertType.ERROR);
      cfg.addMsgToLog("showGetAutorization", e.getMessage());
      e.printStackTrace();
      jsonBuildResult.add("result", "-");
      jsonBuildResult.add("msg", "Operação cancelada");
    }
    return jsonBuildResult.build();
  }
  
  /**
   * Requires the company JSON to have a pbm_003 entry with path_base; the file name is appended to
   * path_base as is, so path_base must already end with a separator. Any read or parse exception
   * propagates to showGetAutorization.
   */
  private JsonObject processInfosCarriers() throws Exception {
    JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
    ConfigurationApp cfg = ConfigurationApp.getInstance();
    BeanUtilPDV fnc = new BeanUtilPDV();
    if (!cfg.getJsonCompany().containsKey("pbm_003")) {
      jsonObjectBuilder.add("msg", "Configuração básica do PORTAL DA DROGARIA, index pbm_003 inexistente");
      jsonObjectBuilder.add("result", "-");
      return jsonObjectBuilder.build();
    }
    
    JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
    String namePath = cfg.getJsonCompany().getJsonObject("pbm_003").getString("path_base") + "TCTB_OPR.txt";
    File fileExists = new File(namePath);
    if (!fileExists.exists() ) {
      jsonObjectBuilder.add("msg", "Arquivo de configuração das operadoras inexistente."+ namePath);
      jsonObjectBuilder.add("result", "-");
      return jsonObjectBuilder.build();
    }
    List listLines = fnc.readLineByLineContentFile(namePath);
    String lineContent = null;
    JsonObjectBuilder obj = null;
    // Each line is a fixed-width carrier record
    for (int i=0; i < listLines.size(); i++) {
      lineContent = (String)listLines.get(i);
      obj = Json.createObjectBuilder();
      // Left untrimmed, so the combo shows the padded name and the lookup in formattFieldsCarrier
      // compares that same padded string.
      obj.add("name", lineContent.substring(0, 20));
      obj.add("code_op", lineContent.substring(20, 28).trim());
      obj.add("field_type_1", lineContent.substring(28, 29).trim());
      obj.add("field_size_min_1", lineContent.substring(29, 31).trim());
      obj.add("field_size_max_1", lineContent.substring(31, 33).trim());
      obj.add("field_label_1", lineContent.substring(33, 53).trim());
      obj.add("field_type_2", lineContent.substring(53, 54).trim());
      obj.add("field_size_min_2", lineContent.substring(54, 56).trim());
      obj.add("field_size_max_2", lineContent.substring(56, 58).trim());
      obj.add("field_label_2", lineContent.substring(58, 78).trim());
      obj.add("modulo", lineContent.substring(103, 105));
      jsonArrayBuilder.add(obj.build());
    }
    jsonObjectBuilder.add("result", "+");
    jsonObjectBuilder.add("array_op", jsonArrayBuilder.build());
    return jsonObjectBuilder.build();
  }

  /**
   * Uses the first record whose name matches ignoring case and stops there. Both fields are built
   * only when field_type_1 is non-empty; field 2 is built in that case too.
   */
  private void formattFieldsCarrier(String carrier_name) {
    root_dinamicBox.getChildren().clear();
    JsonObject jsonObject = null;
    for (int i = 0; i < jsonInfoCarriers.getJsonArray("array_op").size(); i++) {
      jsonObject = jsonInfoCarriers.getJsonArray("array_op").getJsonObject(i);
      if (!jsonObject.getString("name").equalsIgnoreCase(carrier_name))
        continue;

      BeanUtilPDV fnc = new BeanUtilPDV();
      if (jsonObject.getString("field_type_1").length() > 0) {
        for (int x = 1; x <= 2; x++) {
          InfoDynamicField fieldDynamic = new InfoDynamicField();
          fieldDynamic.setLabel_caption(jsonObject.getString("field_label_"+ x));
          // The sizes are stored as text and parsed here, so a blank size column makes parseInt
          // throw.
          fieldDynamic.setMaxSize(Integer.parseInt( jsonObject.getString("field_size_max_"+ x) ));
          fieldDynamic.setMinSize(Integer.parseInt( jsonObject.getString("field_size_min_"+ x) ));
          fieldDynamic.setName("field_" + x);
          // Type N maps to 1, A maps to 0, and any other letter, including blank, maps to 2.
          if (jsonObject.getString("field_type_"+ x).equalsIgnoreCase("N")) {
            fieldDynamic.setType(1);
          } else if (jsonObject.getString("field_type_"+ x).equalsIgnoreCase("A")) {
            fieldDynamic.setType(0);
          } else {
            fieldDynamic.setType(2);
          }
          root_dinamicBox.getChildren().add( fnc.getDinamicInfoField(fieldDynamic) );
        } 
      }
      break;
    }
  }

  /**
   * Only BorderPane children of the dynamic box are inspected. Returns "-" with a message at the
   * first text field outside its InfoDynamicField min/max length; otherwise "+" with all text
   * values and checkbox flags joined in child order with no separator. An empty box yields "+" and
   * an empty fields_value.
   */
  private JsonObject validateFields() {
    JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
    StringBuilder fieldsData = new StringBuilder();
    Node nodeChildrenAux = null;
    for (int i = 0; i < root_dinamicBox.getChildren().size(); i++) {
      nodeChildrenAux = root_dinamicBox.getChildren().get(i);
      if (nodeChildrenAux instanceof BorderPane) {
        BorderPane rootPanelLblField = (BorderPane)root_dinamicBox.getChildren().get(i);
        for (int x = 0; x < rootPanelLblField.getChildren().size(); x++) {
          if (rootPanelLblField.getChildren().get(x) instanceof TextField_Own) {
            TextField_Own fieldData = (TextField_Own)rootPanelLblField.getChildren().get(x);
            // Text fields without an InfoDynamicField in user data are neither checked nor added
            // to the output.
            if (fieldData.getUserData() != null) {
              InfoDynamicField infoData = (InfoDynamicField)fieldData.getUserData();
              if (fieldData.getText().length() < infoData.getMinSize()) {
                jsonObjectBuilder.add("result", "-");
                jsonObjectBuilder.add("msg", "O campo dinâmico " + infoData.getLabel_caption() + " exige um tamanho mínimo de " + infoData.getMinSize()  + " caracteres");
                return jsonObjectBuilder.build();
              } else if (fieldData.getText().length() > infoData.getMaxSize()) {
                jsonObjectBuilder.add("result", "-");
                jsonObjectBuilder.add("msg", "O campo dinâmico " + infoData.getLabel_caption() + " exige um tamanho máximo de " + infoData.getMaxSize()  + " caracteres");
                return jsonObjectBuilder.build();
              }
              // Example: texts "123" and "AB" in that order produce "123AB", so the receiver must
              // split by known widths.
              fieldsData.append(fieldData.getText());              
            }
          }
          if (rootPanelLblField.getChildren().get(x) instanceof CheckBox) {
            CheckBox cb = (CheckBox)rootPanelLblField.getChildren().get(x);
            // Each checkbox adds one letter, S when selected and N otherwise, in its position
            // within the sequence.
            if (cb.isSelected())
              fieldsData.append("S");
            else
              fieldsData.append("N");
          }
        }
      }
    }

    jsonObjectBuilder.add("result", "+");
    jsonObjectBuilder.add("fields_value", fieldsData.toString());
    return jsonObjectBuilder.build();
  }
}
