/*
 * Serves a point-of-sale terminal's local data: product, lot, tax-profile, prescriber and discount
 * lookups against an embedded H2 database, plus a long-lived SAFE BOX connection that queues
 * payloads to submit. Every public method answers with a JsonObject whose "result" is "+" on
 * success, "-" on failure or "I" when nothing was found. Lookup methods call initConnectionDB,
 * open a fresh connection through getConnection and close it in finally. The SAFE BOX methods
 * share one connection field, which createAndValidateConnectionWarrantyDB must fill first.
 * Discounts come from criteria gathered from ControllerDataPDV and resolved by calculate_Discount.
 */
package br.com.quabeto.pdv.engines;

import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.utils.BeanCriptoPDV;
import br.com.quabeto.pdv.utils.BeanUtilPDV;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

/**
 * A single shared instance holds two pieces of mutable state for every caller: the flag that
 * records whether the H2 driver was loaded, and the open SAFE BOX connection. Each other
 * connection is opened and closed within one call.
 */
public class CommLocalDB {

  /**
   * Loaded through Class.forName in initConnectionDB so that DriverManager can resolve the H2 URLs
   * used by getConnection and by the SAFE BOX connection.
   */
  private static final String JDBC_DRIVER = "org.h2.Driver";

  /**
   * These credentials are used both for the local product database and for the SAFE BOX server
   * connection.
   */
  private static final String USER_DB = "sa";

  private static final String PASS_DB = "";

  /**
   * TCP port of the H2 server that hosts the SAFE BOX database. The local product database instead
   * uses whatever URL the configuration holds in url_local_db.
   */
  private static final int PORT_SERVER_H2 = 9095;

  /**
   * Created on the first getInstance call and reused after that.
   */
  private static CommLocalDB singleton_Comm_LocalDB = null;

  /**
   * Set to true only after the driver class loads. From then on initConnectionDB returns "+" at
   * once, without checking url_local_db again.
   */
  private boolean isRegistredJDBC = false;

  // Conexão para o banco de dados SAFE BOX
  private Connection connectionWarrantyData = null;

  /**
   * Private so that instances come only from getInstance.
   */
  private CommLocalDB() {}

  /**
   * Creates the instance on the first call and returns that same object on every later call.
   */
  public static CommLocalDB getInstance() {
    if (singleton_Comm_LocalDB == null) {
      singleton_Comm_LocalDB = new CommLocalDB();
    }
    return singleton_Comm_LocalDB;
  }

  /**
   * Opens a new connection on every call, using the url_local_db setting. On any failure it logs
   * the message and returns null, so each caller checks for null and answers "-". The caller owns
   * the returned connection and closes it in its own finally.
   */
  private Connection getConnection() {
    Connection conn = null;
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    try {
      conn = DriverManager.getConnection(vcfg.getConfigFile().getProperty("url_local_db"), USER_DB, PASS_DB);
    } catch (Exception ex) {
      vcfg.addMsgToLog("Falha em getConnection", ex.getMessage());
      return null;
    }
    return conn;
  }

  /**
   * Does nothing when no connection is open. If close throws, the SQLException propagates before
   * the field is cleared, so the field still refers to the old connection.
   */
  public void closeConnectionWarrantyDB() throws SQLException {
    if (connectionWarrantyData != null) {
      connectionWarrantyData.close();
      connectionWarrantyData = null;
    }
  }

  // Rotina de conexão para o banco de garantias SAFE BOX
  public JsonObject createAndValidateConnectionWarrantyDB() {
    // Stores the new connection in the shared field that isAliveDatabaseWarranty and
    // addDataToDBSubmit rely on. The assignment replaces whatever the field held before. Both
    // branches put "result" and "msg" into the answer, so callers can always read both keys.
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    JsonObjectBuilder result = Json.createObjectBuilder();
    try {
      connectionWarrantyData = DriverManager.getConnection(
          "jdbc:h2:tcp://127.0.0.1:" + Integer.toString(PORT_SERVER_H2) + "/" + vcfg.getConfigFile().getProperty("root_path") + "/local_db/database_safe_box",
          USER_DB, PASS_DB);
      result.add("result", "+");
      result.add("msg", "Banco de dados SAFE BOX validado ok");
    } catch (Exception ex) {
      // A failure whose message contains this marker past its first character is reported as a
      // stopped server. Every other failure reports the raw exception message.
      if (ex.getMessage().indexOf("90067-200") > 0) {
        result.add("msg", "Servidor de banco de dados local SAFE BOX está parado. Verificar: SERVICES e/ou seu LOG");
      } else {
        result.add("msg", "Falha em createAndValidateConnectionWarrantyDB: " + ex.getMessage());
      }
      result.add("result", "-");
    }
    return result.build();
  }

  // Retorna uma string vazia se ok, ou retorna uma descrição do problema quando o banco não está ok
  // Para funcionar, precisa existir as tabelas, SAFE BOX: quabeto_json_submit, quabeto_xml_submit
  public String isAliveDatabaseWarranty() {
    // Works only on the shared SAFE BOX connection, so it needs an earlier successful
    // createAndValidateConnectionWarrantyDB. The check runs in steps and returns at the first one
    // that fails.
    try {
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
        // Primeira etapa: obter a data/hora a partir do banco para saber se está conectado
        ps = connectionWarrantyData.prepareStatement("select now()");
        rs = ps.executeQuery();
        if (!rs.next()) {
          return ("Alguma falha obtendo informações de data/hora do banco de dados SAFE BOX"); // Houve falha
        }
        // The result set and statement are closed and nulled before the next ones are prepared, so
        // the finally block only has to release a pair that an early return left open.
        rs.close();
        rs = null;
        ps.close();
        ps = null;
        // Tables are checked in array order, and the first missing one produces the message. If
        // only quabeto_xml_submit is missing, the first pass succeeds and the second pass returns
        // a message naming it.
        String list_tables[] = { "quabeto_json_submit", "quabeto_xml_submit" };
        for (int ix = 0; ix < list_tables.length; ix++) {
          // Table names are compared exactly as written, so they have to match the lowercase
          // quoted names that addDataToDBSubmit inserts into.
          ps = connectionWarrantyData.prepareStatement("SELECT id FROM INFORMATION_SCHEMA.TABLES where TABLE_NAME ='" + list_tables[ix] + "'");
          rs = ps.executeQuery();
          if (!rs.next()) {
            return ("A tabela " + list_tables[ix] + " inexiste no banco de dados SAFE BOX. Para resolver, executar o LiveDownloadDbPDV com argumentos técnicos -create_safe_box_db");
          }
          rs.close();
          rs = null;
          ps.close();
          ps = null;
        }
        // Callers treat an empty string as healthy and any text as the reason for a failure.
        return (""); // Sem msg de falha, então está ok
      } finally {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (ps != null) {
          ps.close();
          ps = null;
        }
      }
    } catch (Exception ex) {
      // The same message marker used in createAndValidateConnectionWarrantyDB tells a stopped
      // server apart from other errors.
      if (ex.getMessage().indexOf("90067-200") > 0) {
        return ("Servidor de banco de dados local/PDV SAFE BOX está parado. Verificar: SERVICES e/ou seu LOG");
      }
      return ("Falha testando o banco de dados SAFE BOX. " + ex.getMessage());
    }
  }

  /**
   * Queues one payload row in the SAFE BOX database. The row carries the company's cnpj, the
   * insert time from now(), a null send date and enviado set to 0. Success returns only
   * "result":"+". Failure also returns "msg", writes to the log and rolls back.
   */
  public JsonObject addDataToDBSubmit(String idSubmit, String dataToSend, int typeFile) {
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    JsonObjectBuilder result = Json.createObjectBuilder();
    try {
      // Turns off auto-commit on the shared connection so that the commit and rollback below
      // decide the outcome. The setting is never restored, so later users of this connection also
      // run with auto-commit off.
      connectionWarrantyData.setAutoCommit(false);
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {

        String nameTable = "quabeto_json_submit";

        // Only typeFile 2 selects the XML table. Every other value, including 0 and negative
        // values, writes to quabeto_json_submit.
        if (typeFile == 2)
          nameTable = "quabeto_xml_submit";

        // The table name can only be one of the two literals above. The id, cnpj and payload are
        // bound as parameters.
        ps = connectionWarrantyData.prepareStatement("insert into \"" + nameTable + "\" (\"id\",\"cnpj\",\"dh_insert\",\"dt_envio\",\"enviado\",\"data_to_send\") values (?,?,now(),null,0,?)");
        ps.setString(1, idSubmit);
        ps.setString(2, vcfg.getJsonCompany().getString("cnpj"));
        ps.setString(3, dataToSend);
        ps.executeUpdate();
        // Commit runs only after executeUpdate returns. If the insert fails, for example on a
        // duplicate id, control goes to the catch block, which rolls back.
        connectionWarrantyData.commit();
      } finally {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (ps != null) {
          ps.close();
          ps = null;
        }
      }

      result.add("result", "+");
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em addDataToDBSubmit " + ex.getMessage());
      result.add("result", "-");
      vcfg.addMsgToLog("addDataToDBSubmit", ex.getMessage());
      // The rollback has its own try, so a failed rollback is only printed and the "-" result
      // already built is still returned.
      try {
        connectionWarrantyData.rollback();
      } catch (Exception exR) {
        System.out.println("Falha executando o rollback - " + exR.getMessage());
      }
    }
    return result.build();
  }

  /**
   * Loads the H2 driver at most once per process, and every lookup method calls this before
   * opening a connection. A url_local_db setting that is present but empty gives "-" without
   * trying to load the driver.
   */
  private JsonObject initConnectionDB() {
    JsonObjectBuilder result = Json.createObjectBuilder();
    if (isRegistredJDBC == true) {
      result.add("result", "+");
      result.add("msg", "Classe JDBC já registrada");
      return result.build();
    }
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    try {
      if (vcfg.getConfigFile().getProperty("url_local_db").equalsIgnoreCase("")) {
        result.add("msg", "Arquivo app_configs.cfg está sem a configuração url_local_db.");
        result.add("result", "-");
        return result.build();
      }
      Class.forName(JDBC_DRIVER);
      vcfg.addMsgToLog("initConnectionDB", "Registrando banco de dados...");
      // Because the flag is set only after Class.forName succeeds, a failed load is tried again on
      // the next call.
      isRegistredJDBC = true;
      result.add("result", "+");
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em initConnection " + ex.getMessage());
      result.add("result", "-");
      vcfg.addMsgToLog("initConnectionDB", ex.getMessage());
    }
    return result.build();
  }

  /**
   * Reads the whole file through BeanUtilPDV and parses it as one JSON object. On success it
   * returns the parsed object itself, which has a "result" key only if the file contains one. A
   * missing file, unreadable text or a top-level value that is not an object gives "-" with a
   * message.
   */
  public JsonObject executeLoadJson(File fileJson) {
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    JsonObjectBuilder result = Json.createObjectBuilder();
    StringBuilder jsonStr = null;
    try {
      if (!fileJson.exists()) {
        result.add("msg", "Falha em executeLoadJson. O Arquivo " + fileJson.getAbsoluteFile().toString() + " inexistente");
        result.add("result", "-");
        return result.build();
      }
      BeanUtilPDV butil = new BeanUtilPDV();
      jsonStr = butil.readStrContentFile(fileJson.getAbsolutePath());
      JsonReader jsonReader = Json.createReader(new StringReader(jsonStr.toString()));
      // Returns the file's own content. Callers such as loadLocalDailyCashier test for keys in it
      // instead of reading "result".
      return jsonReader.readObject();
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em executeLoadJson " + ex.getMessage());
      result.add("result", "-");
      vcfg.addMsgToLog("executeLoadJson", ex.getMessage());
    }
    return result.build();
  }

  /**
   * Validates an operator against a stored contingency session whose cpf and pass fields are
   * encrypted with the same fixed key. A missing field, a failed decryption or any other exception
   * ends in the catch block and gives "-".
   */
  public JsonObject validateContingencySession(String cpfInformado, String passInformada, JsonObject jsonSessionCntg) {
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    JsonObjectBuilder result = Json.createObjectBuilder();
    BeanUtilPDV butil = new BeanUtilPDV();
    BeanCriptoPDV bencripto = new BeanCriptoPDV();
    try {
      // The decrypted CPF is compared without regard to case. Next, compareStrToMD5 receives the
      // typed password and the decrypted stored value, and any mismatch gives "-" with a message
      // about the password.
      if (!bencripto.decrypt(jsonSessionCntg.getString("cpf"), "pdvlive").equalsIgnoreCase(cpfInformado)) {
        result.add("msg", "O CPF informado inexiste no session CONTINGENCIA");
        result.add("result", "-");
        return result.build();
      }
      // Comparando agora, a senha da contingência com a senha informada pelo operador
      if (!butil.compareStrToMD5(passInformada,
          bencripto.decrypt(jsonSessionCntg.getString("pass"), "pdvlive"))) {
        result.add("msg", "A senha informada na CONTINGÊNCIA difere da última senha que acessou com sucesso");
        result.add("result", "-");
        return result.build();
      }
      result.add("result", "+");
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em validateContingencySession " + ex.getMessage());
      result.add("result", "-");
      vcfg.addMsgToLog("validateContingencySession", ex.getMessage());
    }
    return result.build();
  }

  /**
   * Loads the payment modalities from live_configs/payments.json under root_path. The return
   * contract is the same as executeLoadJson: the parsed object itself on success, and "-" with a
   * message when the file is missing or fails to parse.
   */
  public JsonObject executeLoadPayments() {
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    JsonObjectBuilder result = Json.createObjectBuilder();
    StringBuilder jsonStr = null;
    try {
      // With root_path C:/pdv on Windows, this resolves to C:/pdv\live_configs\payments.json,
      // since file.separator supplies the separators after the root.
      File fileJson = new File(
          vcfg.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "live_configs" + System.getProperty("file.separator") + "payments.json");
      if (!fileJson.exists()) {
        result.add("msg", "Falha em executeLoadPayments. O Arquivo que contem as modalidades " + fileJson.getAbsoluteFile().toString() + " está inexistente");
        result.add("result", "-");
        return result.build();
      }
      BeanUtilPDV butil = new BeanUtilPDV();
      jsonStr = butil.readStrContentFile(fileJson.getAbsolutePath());
      JsonReader jsonReader = Json.createReader(new StringReader(jsonStr.toString()));
      return jsonReader.readObject();
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em executeLoadPayments " + ex.getMessage());
      result.add("result", "-");
      vcfg.addMsgToLog("executeLoadPayments", ex.getMessage());
    }
    return result.build();
  }

  // Efetuar rotina de calculo de desconto para o up-selling
  public double calcular_Desconto_UpSelling(double valueDesconto, int qtdeSale, JsonArray arrayUpSell) throws Exception {
    // Returns valueDesconto unchanged when the array is null, empty or has no matching tier. A
    // tier whose perc is blank is skipped, and a regra other than "=" or ">=" is ignored. A tier
    // that lacks one of the keys it reads makes getString throw, and the exception reaches the
    // caller.
    BeanUtilPDV butil = new BeanUtilPDV();
    double valueResult = valueDesconto;
    if (arrayUpSell == null) {
      return valueResult;
    }

    JsonObject jsonReg;
    // Tiers are scanned in array order and the first match wins. Take [{regra ">=", qtde "2", perc
    // "5"}, {regra ">=", qtde "4", perc "10"}] with qtdeSale 5: the first tier matches because 5
    // >= 2, so the result is 5 and never 10. Higher ">=" thresholds therefore have to come first.
    for (int ix = 0; ix < arrayUpSell.size(); ix++) {
      jsonReg = arrayUpSell.getJsonObject(ix);
      if (butil.isStringNullOrEmpty(jsonReg.getString("perc"))) { // obrigatório
        continue;
      }
      if (jsonReg.getString("regra").equalsIgnoreCase("=")) {
        // An "=" tier matches only the exact quantity. With qtde "3", a sale of 3 returns its
        // perc, while a sale of 4 moves on to the next tier.
        if (butil.parseToIntegerIgnoreNull(jsonReg.getString("qtde")) == qtdeSale) {
          valueResult = Double.parseDouble(jsonReg.getString("perc"));
          System.out.println("--> REGRA UP-SELLING ENCONTRADA: " + jsonReg.toString());
          return valueResult;
        }
        continue;
      }
      if (jsonReg.getString("regra").equalsIgnoreCase(">=")) {
        if (qtdeSale >= butil.parseToIntegerIgnoreNull(jsonReg.getString("qtde"))) {
          System.out.println("--> REGRA UP-SELLING ENCONTRADA: " + jsonReg.toString());
          valueResult = Double.parseDouble(jsonReg.getString("perc"));
          return valueResult;
        }
        continue;
      }
    }

    return valueResult;
  }

  /**
   * Looks up the last daily cashier that was opened. The index file counts only when it has a key
   * equal to this terminal's id_cfg113. When the file is absent or lacks that key, the answer is
   * "I" with code "10", which tells the caller that no cashier is open.
   */
  public JsonObject loadLocalDailyCashier() {
    JsonObjectBuilder result = Json.createObjectBuilder();
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    try {
      File fileDailyIDX = new File(vcfg.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "live_configs" + System.getProperty("file.separator")
          + "local_index_dailycashier.json");
      if (!fileDailyIDX.exists()) {
        result.add("msg", "Index primário do caixa diário inexistente. Para abrir um novo caixa diário, pressione F10 -> Caixa diário");
        result.add("code", "10");
        result.add("result", "I");
        return result.build();
      }
      // If executeLoadJson fails, it returns a "-" object. That object lacks the id_cfg113 key, so
      // the code below turns the failure into the same "I" answer as a missing cashier.
      JsonObject jsonIndex = executeLoadJson(fileDailyIDX);
      // Verificar se o último caixa consultado é do PDV - ID_CFG113
      if (jsonIndex.containsKey(ConfigurationApp.getInstance().getJsonCompany().getString("id_cfg113"))) {
        return jsonIndex;
      }
      result.add("msg", "Index primário do caixa diário inexistente");
      result.add("code", "10");
      result.add("result", "I");
      return result.build();
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em loadLocalDailyCashier " + ex.getMessage());
      result.add("result", "-");
    }
    return result.build();
  }

  /**
   * Only builds the opening record and writes nothing to disk. It requires id_cfg110 and value in
   * the request, plus an existing infodaily_cashier.json whose fin_131 entry supplies the last
   * id_fin131. A missing field or a wrong JSON type makes a getter throw, which ends in "-".
   */
  public JsonObject executeOpenNewDailyCashier(JsonObject jsonRequest) {
    JsonObjectBuilder result = Json.createObjectBuilder();
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    try {
      if (!jsonRequest.containsKey("id_cfg110")) {
        result.add("msg", "Falou informar o campo relacionado a origem/banco");
        result.add("result", "-");
        return result.build();
      }
      if (!jsonRequest.containsKey("value")) {
        result.add("msg", "Falou informar o campo relacionado ao valor de abertura");
        result.add("result", "-");
        return result.build();
      }
      File fileDailyOP = new File(vcfg.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "live_configs" + System.getProperty("file.separator")
          + "infodaily_cashier.json");
      if (!fileDailyOP.exists()) {
        result.add("msg", "Nenhum HEADER de caixa diário localizado. Preciso de pelo menos um caixa ON-LINE carregado anteriormente");
        result.add("result", "-");
        return result.build();
      }
      // If the header file fails to parse, the returned object has no fin_131, so getJsonObject
      // returns null and the getString call below throws. The catch block then answers "-".
      JsonObject jsonOP = executeLoadJson(fileDailyOP);
      BeanUtilPDV butil = new BeanUtilPDV();

      JsonObjectBuilder jsonDailyCashOP = Json.createObjectBuilder();
      Calendar dataHoraAtual = Calendar.getInstance();

      jsonDailyCashOP.add("d_aber", butil.formatDateToStr(dataHoraAtual.getTime()));
      jsonDailyCashOP.add("h_aber", butil.formatDateTimeToStrHHMMSS(dataHoraAtual.getTime()));
      // id_cfg110 must be a JSON number, because getInt is used. The opening value is read further
      // down with getString, so it must be a JSON string.
      jsonDailyCashOP.add("id_cfg110", jsonRequest.getInt("id_cfg110")); // Dados para retaguarda -->
      jsonDailyCashOP.add("cpf", vcfg.getLoginCPF());
      jsonDailyCashOP.add("seq_pdv", ConfigurationApp.getInstance().getJsonCompany().getInt("seq_pdv"));
      // The new id is built as seq_pdv, then a dot, then the last id_fin131, then another dot,
      // then getOnlyNumbers applied to the formatted current date and time. With seq_pdv 3 and a
      // last id_fin131 of "57", the id begins "3.57.".
      jsonDailyCashOP.add("id_fin131", ConfigurationApp.getInstance().getJsonCompany().getInt("seq_pdv") + "." + jsonOP.getJsonObject("fin_131").getString("id_fin131") + "."
          + butil.getOnlyNumbers(butil.formatDateTimeToStr(dataHoraAtual.getTime())));

      jsonDailyCashOP.add("valor_ab", jsonRequest.getString("value"));
      jsonDailyCashOP.add("operator", vcfg.getSessionLogged().getString("operator"));
      jsonDailyCashOP.add("id_cfg100", ConfigurationApp.getInstance().getJsonCompany().getInt("id_cfg100")); // Empresa local
      jsonDailyCashOP.add("last_id_fin131", jsonOP.getJsonObject("fin_131").getString("id_fin131"));

      // Header
      result.add("tipo_json", "00_aber_cx_diario");
      result.add("ver", "1.0.0");
      result.add("pdv", ConfigurationApp.getInstance().getJsonCompany().getString("id_cfg113"));
      // The opening record is nested under this terminal's id_cfg113. That is the same key
      // loadLocalDailyCashier looks up in local_index_dailycashier.json.
      result.add(ConfigurationApp.getInstance().getJsonCompany().getString("id_cfg113"), jsonDailyCashOP.build());
      result.add("result", "+");
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em executeOpenNewDailyCashier " + ex.getMessage());
      result.add("result", "-");
    }
    return result.build();
  }

  /**
   * Builds a closing record. Under "abertura" it puts this terminal's entry from the index file,
   * and under "fechamento" it puts the close time, the operator, the CPF and the caller's request,
   * which is embedded unchecked as "values".
   */
  public JsonObject executeCloseDailyCashier(JsonObject jsonRequest) {
    JsonObjectBuilder result = Json.createObjectBuilder();
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    try {
      File fileDailyIDX = new File(vcfg.getConfigFile().getProperty("root_path") + System.getProperty("file.separator") + "live_configs" + System.getProperty("file.separator")
          + "local_index_dailycashier.json");
      if (!fileDailyIDX.exists()) {
        result.add("msg", "Index primário do caixa diário inexistente");
        result.add("code", "10");
        result.add("result", "I");
        return result.build();
      }
      JsonObject jsonIndex = executeLoadJson(fileDailyIDX);
      BeanUtilPDV butil = new BeanUtilPDV();

      JsonObjectBuilder jsonClose = Json.createObjectBuilder();
      result.add("tipo_json", "05_fech_cx_diario");
      result.add("ver", "1.0.0");
      // If the index has no entry for this id_cfg113, getJsonObject returns null and adding null
      // to the builder throws. The catch block then answers "-".
      result.add("abertura", jsonIndex.getJsonObject(vcfg.getJsonCompany().getString("id_cfg113")));

      Calendar dataHoraAtual = Calendar.getInstance();

      jsonClose.add("d_fech", butil.formatDateToStr(dataHoraAtual.getTime()));
      jsonClose.add("h_fech", butil.formatDateTimeToStrHHMMSS(dataHoraAtual.getTime()));
      jsonClose.add("operator", vcfg.getSessionLogged().getString("operator"));
      jsonClose.add("cpf", vcfg.getLoginCPF());

      jsonClose.add("values", jsonRequest);
      result.add("fechamento", jsonClose.build());
      result.add("result", "+");
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em executeCloseDailyCashier " + ex.getMessage());
      result.add("result", "-");
    }
    return result.build();
  }

  /**
   * Chooses which selected payment drives discount lookup, and returns either its id_fin134 or its
   * form group. With no selected payments both values are 0, which makes calculate_Discount accept
   * only rules with null payment columns.
   */
  private int getId_fin134_to_Discount(ControllerDataPDV cntDataPDV, boolean isReturnID_F134) {
    int idFin134 = 0;
    int group = 0;

    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    // Take the list [group 1 with id 7, group 3 with id 12]. When cfg_consid_din_multiplas is 0,
    // the loop picks the first entry outside group 1, giving 12 and 3. Any other setting keeps the
    // first entry, giving 7 and 1. If every entry is in group 1, the first entry stays.
    if (cntDataPDV.getListPaymentsSelected().size() > 0) {
      idFin134 = cntDataPDV.getListPaymentsSelected().get(0).getId_fin134();
      group = cntDataPDV.getListPaymentsSelected().get(0).getFormGroup();

      // Sem considerar dinheiro em múltiplas formas, usa a primeira forma selecionada que não seja do grupo 1
      if (vcfg.getJsonCompany().getInt("cfg_consid_din_multiplas") == 0) {
        for (int i = 0; i < cntDataPDV.getListPaymentsSelected().size(); i++) {
          if (cntDataPDV.getListPaymentsSelected().get(i).getFormGroup() != 1) {
            idFin134 = cntDataPDV.getListPaymentsSelected().get(i).getId_fin134();
            group = cntDataPDV.getListPaymentsSelected().get(i).getFormGroup();
            break;
          }
        }
      }
    }
    if (isReturnID_F134) {
      return idFin134;
    }
    return group;
  }

  /**
   * Recomputes the discount for every product in the cart, in list order, storing the results as
   * prd_1 to prd_n. It stops with "I" at the first product missing from est_120_local, which drops
   * the results built so far. A "-" from calculate_Discount is returned as it stands.
   */
  public JsonObject calculate_Discount_ItemArray() {
    JsonObjectBuilder result = Json.createObjectBuilder();
    try {
      JsonObject resultInitDB = initConnectionDB();
      if (!resultInitDB.getString("result").equalsIgnoreCase("+")) {
        return resultInitDB;
      }
      Connection conn = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      ControllerDataPDV cntDataPDV = ControllerDataPDV.getInstance();
      try {
        conn = getConnection();
        if (conn == null) {
          result.add("result", "-");
          result.add("msg", "Por algum motivo, Impossível estabelecer uma conexão com o banco de dados");
          return result.build();
        }
        int id_car105 = 0;
        int id_car110 = 0;
        int id_car100 = 0;
        // Both calls read the same selected-payments state, so the id and the group always come
        // from the same payment entry.
        int id_fin134 = getId_fin134_to_Discount(cntDataPDV, true);
        int id_mp = getId_fin134_to_Discount(cntDataPDV, false);
        // Customer and agreement ids stay 0 when no customer or no agreement is selected. A 0
        // limits the discount search to rules whose column is null for that dimension.
        if (cntDataPDV.getCustomerSelected() != null) {
          id_car110 = cntDataPDV.getCustomerSelected().getId_car110();
          if (cntDataPDV.getCustomerSelected().getSelectedAccord() != null) {
            id_car105 = cntDataPDV.getCustomerSelected().getSelectedAccord().getId_car105();
            id_car100 = cntDataPDV.getCustomerSelected().getSelectedAccord().getId_car100();
          }
        }
        for (int ix = 0; ix < cntDataPDV.getListProductsPDV().size(); ix++) {
          BeanProduct bprd = cntDataPDV.getListProductsPDV().get(ix);
          // Vamos obter informações para executar o getDesconto
          ps = conn.prepareStatement("select * from \"est_120_local\" where \"id_est120\"=?");
          ps.setInt(1, bprd.getId_est120());
          rs = ps.executeQuery();
          if (!rs.next()) {
            result.add("result", "I");
            result.add("msg", "Conforme filtro informado, nenhum registro localizado para o produto " + bprd.getId_est120());
            return result.build();
          }
          JsonObjectBuilder jsonObjP = Json.createObjectBuilder();
          jsonObjP.add("id_est105", rs.getInt("id_est105"));
          jsonObjP.add("id_est106", rs.getInt("id_est106"));
          jsonObjP.add("id_est107", rs.getInt("id_est107"));
          jsonObjP.add("id_est120", bprd.getId_est120());
          jsonObjP.add("qtde", bprd.getQtdeSale());

          jsonObjP.add("id_car100", id_car100);
          jsonObjP.add("id_car105", id_car105);
          jsonObjP.add("id_car110", id_car110);
          jsonObjP.add("id_fin134", id_fin134);
          jsonObjP.add("id_mp", id_mp);

          // The open connection is passed in and reused, and calculate_Discount does not close it.
          // An "I" answer, meaning no rule applies, is still stored as a prd_ entry, and the
          // overall result stays "+".
          JsonObject jsonDesconto = calculate_Discount(jsonObjP.build(), conn);
          if (jsonDesconto.getString("result").equalsIgnoreCase("-")) {
            return jsonDesconto;
          }
          System.out.println("RESULTADO DESCONTO: " + jsonDesconto.toString());

          result.add("prd_" + (ix + 1), jsonDesconto);

          if (rs != null) {
            rs.close();
            rs = null;
          }
          if (ps != null) {
            ps.close();
            ps = null;
          }
        }
        result.add("result", "+");
      } finally {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (ps != null) {
          ps.close();
          ps = null;
        }
        if (conn != null) {
          conn.close();
          conn = null;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em calculate_Discount_ItemArray " + ex.getMessage());
      result.add("result", "-");
    }
    return result.build();
  }

  /**
   * Finds the single discount rule that applies. Each dimension matches either the given id or a
   * rule whose column is null, so null acts as a wildcard. When a criterion is 0 or less, only
   * wildcard rules qualify for it. Only rules with validade >= now() count, and the one with the
   * highest importancia wins.
   */
  private JsonObject calculate_Discount(JsonObject criteriosBusca, Connection conn) {
    JsonObjectBuilder result = Json.createObjectBuilder();
    try {
      StringBuilder sb = new StringBuilder();
      sb.append("select * from \"cfg_140_local\" where \"validade\">=now() ");
      // The product id is always compared, even when it is 0. With id_est106 4 and id_car110 0, a
      // rule with id_est106 null and id_car110 null qualifies, while a rule with id_car110 9 is
      // excluded.
      sb.append(" and (\"id_est120\"=" + criteriosBusca.getInt("id_est120") + " or \"id_est120\" is null)");
      if (criteriosBusca.getInt("id_est106") > 0) {
        sb.append(" and (\"id_est106\"=" + criteriosBusca.getInt("id_est106") + " or \"id_est106\" is null)");
      } else {
        sb.append(" and (\"id_est106\" is null)");
      }
      if (criteriosBusca.getInt("id_est107") > 0) {
        sb.append(" and (\"id_est107\"=" + criteriosBusca.getInt("id_est107") + " or \"id_est107\" is null)");
      } else {
        sb.append(" and (\"id_est107\" is null)");
      }

      if (criteriosBusca.getInt("id_car110") > 0) {
        sb.append(" and (\"id_car110\"=" + criteriosBusca.getInt("id_car110") + " or \"id_car110\" is null)");
      } else {
        sb.append(" and (\"id_car110\" is null)");
      }
      if (criteriosBusca.getInt("id_car105") > 0) {
        sb.append(" and (\"id_car105\"=" + criteriosBusca.getInt("id_car105") + " or \"id_car105\" is null)");
      } else {
        sb.append(" and (\"id_car105\" is null)");
      }

      if (criteriosBusca.getInt("id_est105") > 0) {
        sb.append(" and (\"id_est105\"=" + criteriosBusca.getInt("id_est105") + " or \"id_est105\" is null)");
      } else {
        sb.append(" and (\"id_est105\" is null)");
      }

      if (criteriosBusca.getInt("id_car100") > 0) {
        sb.append(" and (\"id_car100\"=" + criteriosBusca.getInt("id_car100") + " or \"id_car100\" is null)");
      } else {
        sb.append(" and (\"id_car100\" is null)");
      }

      if (criteriosBusca.getInt("id_fin134") > 0) {
        sb.append(" and (\"id_fin134\"=" + criteriosBusca.getInt("id_fin134") + " or \"id_fin134\" is null)");
      } else {
        sb.append(" and (\"id_fin134\" is null)");
      }

      if (criteriosBusca.getInt("id_mp") > 0) {
        sb.append(" and (\"id_modo_pagamento\"=" + criteriosBusca.getInt("id_mp") + " or \"id_modo_pagamento\" is null)");
      } else {
        sb.append(" and (\"id_modo_pagamento\" is null)");
      }

      // Every clause appended before this one ends with a closing parenthesis. That is why the
      // missing leading space still produces valid SQL.
      sb.append("order by \"importancia\" desc");
      System.out.println("SQL: " + sb.toString());
      PreparedStatement ps = conn.prepareStatement(sb.toString());
      ResultSet rs = ps.executeQuery();
      double perc141 = 0;
      BeanUtilPDV butil = new BeanUtilPDV();
      // Only the first row, the rule with the highest importancia, is used. Any other matching
      // rows are ignored.
      if (rs.next()) {
        perc141 = rs.getDouble("perc_desc");
        result.add("json_desc_upsell", "[]"); // como o EST_045: a tela so aplica o percentual que vem com ele
        // A length above 2 skips null, empty text and "[]", so only non-empty tier arrays are
        // parsed. When an array is parsed, json_desc_upsell is added again with the raw text, and
        // the builder replaces the earlier "[]" with it.
        if ((rs.getString("json_desc_up_selling") != null) && (rs.getString("json_desc_up_selling").length() > 2)) {
          JsonReader jsonReader = Json.createReader(new StringReader(rs.getString("json_desc_up_selling")));
          JsonArray arrayUpSell = jsonReader.readArray();
          jsonReader.close();

          // Execute the UP-SELLING Calculate
          perc141 = calcular_Desconto_UpSelling(perc141, criteriosBusca.getInt("qtde"), arrayUpSell);
          result.add("json_desc_upsell", rs.getString("json_desc_up_selling"));
        }
        // The percentage is returned as text with 2 decimals, formatted by BeanUtilPDV, as in the
        // other price fields.
        result.add("perc", butil.formatDoubleToString2Decimal(perc141));
        result.add("result", "+");
      } else {
        result.add("result", "I");
        result.add("msg", "Sem desconto configurado");
      }
      // id_est120 is added on both the found and the not-found branches, so callers can match each
      // answer to its item.
      result.add("id_est120", criteriosBusca.getInt("id_est120"));
      if (rs != null) {
        rs.close();
        rs = null;
      }
      if (ps != null) {
        ps.close();
        ps = null;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em calculate_Discount " + ex.getMessage());
      result.add("result", "-");
    }
    return result.build();
  }

  /**
   * Builds everything the sale screen needs for one product: the catalogue row (est120),
   * lot-control flags, lots (est124_n), the tax profile under ncm_ plus the product's id_est100,
   * and the discount (descto). It answers "I" when no est_120_local row exists and "-" for an
   * unknown GTIN.
   */
  public JsonObject executeSearchProductByID(JsonObject jsonCriteria) {
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    BeanUtilPDV butil = new BeanUtilPDV();
    JsonObjectBuilder result = Json.createObjectBuilder();
    ControllerDataPDV cntDataPDV = ControllerDataPDV.getInstance();
    try {
      JsonObject resultInitDB = initConnectionDB();
      if (!resultInitDB.getString("result").equalsIgnoreCase("+")) {
        return resultInitDB;
      }
      Connection conn = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
        conn = getConnection();
        if (conn == null) {
          result.add("result", "-");
          result.add("msg", "Por algum motivo, Impossível estabelecer uma conexão com o banco de dados");
          return result.build();
        }
        // Verificar o id_est120 informado
        int id_est120 = jsonCriteria.getInt("id_est120");
        // A value of 0 or less means the caller sent a GTIN/EAN in id_est125, which is first
        // resolved to the product id.
        if (id_est120 <= 0) {
          // Buscando o id_est120 a partir do GTIN/EAN informado
          ps = conn.prepareStatement("select \"id_est120\" from \"est_125_gtin_local\" where \"id_est125\"=?");
          ps.setString(1, jsonCriteria.getString("id_est125"));
          rs = ps.executeQuery();
          if (!rs.next()) {
            result.add("result", "-");
            result.add("msg", "GTIN/EAN inexistente na base de dados local. GTIN/EAN: " + jsonCriteria.getString("id_est125"));
            return result.build();
          }
          id_est120 = rs.getInt("id_est120");
          rs.close();
          rs = null;
          ps.close();
          ps = null;
        }
        String cod_cfg113 = "";

        int id_est105 = 0;
        int id_est106 = 0;
        int id_est107 = 0;

        int id_car100 = 0;
        int id_car105 = 0;
        int id_car110 = 0;
        int id_fin134 = getId_fin134_to_Discount(cntDataPDV, true);
        int id_mp = getId_fin134_to_Discount(cntDataPDV, false);

        // Stays -1 when no PBM service is active. Only an index of 1 enables the popular reference
        // price below.
        int id_pbm = -1;

        if (ControllerDataPBM.getInstance().getInstanceServicePBM() != null) {
          id_pbm = ControllerDataPBM.getInstance().getInstanceServicePBM().getIndexPBM();
        }

        if (cntDataPDV.getCustomerSelected() != null) {
          id_car110 = cntDataPDV.getCustomerSelected().getId_car110();
          if (cntDataPDV.getCustomerSelected().getSelectedAccord() != null) {
            id_car105 = cntDataPDV.getCustomerSelected().getSelectedAccord().getId_car105();
            id_car100 = cntDataPDV.getCustomerSelected().getSelectedAccord().getId_car100();
          }
        }

        ps = conn.prepareStatement("select * from \"est_120_local\" where \"id_est120\"=?");
        ps.setInt(1, id_est120);
        rs = ps.executeQuery();

        if (rs.next()) {
          // Validações específicas para Programa PBM
          boolean usePriceProgramPBM = false;
          if (id_pbm == 1) {
            // The program price needs both a positive reference value and a positive presentation
            // quantity. With vlr_referencia_popular 2.50 and qtde_apres 30, prc_vda becomes 75.00.
            // Without PBM, preco_venda is used.
            if ((rs.getDouble("vlr_referencia_popular") > 0) && (rs.getInt("qtde_apres") > 0)) {
              usePriceProgramPBM = true;
            }
          }

          String id_est100 = rs.getString("id_est100");
          id_est106 = rs.getInt("id_est106");
          id_est107 = rs.getInt("id_est107");
          id_est105 = rs.getInt("id_est105");

          JsonObjectBuilder jsonObjP = Json.createObjectBuilder();
          jsonObjP.add("descr", rs.getString("descricao"));
          jsonObjP.add("apres", rs.getString("apresentacao"));
          jsonObjP.add("gtin_prim", rs.getString("id_est125_prim"));
          jsonObjP.add("n_fab", rs.getString("nome_fabric"));
          jsonObjP.add("n_grp", rs.getString("nome_grupo"));
          // cod_cfg113 is never reassigned, so a null NCM or CEST becomes an empty string here.
          jsonObjP.add("i_100", rs.getString("id_est100") != null ? rs.getString("id_est100") : cod_cfg113);
          jsonObjP.add("u_med", rs.getString("unidade_medida"));
          jsonObjP.add("cest_ncm", rs.getString("cest_ncm") != null ? rs.getString("cest_ncm") : cod_cfg113);
          // Stock is truncated to an int, so 12.7 becomes 12.
          jsonObjP.add("estoq", (int) rs.getDouble("estoque"));
          jsonObjP.add("ori", rs.getInt("origem"));
          jsonObjP.add("p_est_neg", rs.getInt("permitir_est_negativo"));
          jsonObjP.add("q_apr", rs.getInt("qtde_apres"));

          if (usePriceProgramPBM) {
            jsonObjP.add("prc_vda", butil.formatDoubleToString2Decimal(rs.getDouble("vlr_referencia_popular") * rs.getInt("qtde_apres")));
          } else {
            jsonObjP.add("prc_vda", butil.formatDoubleToString2Decimal(rs.getDouble("preco_venda")));
          }

          jsonObjP.add("prc_vda_min", butil.formatDoubleToString2Decimal(rs.getDouble("preco_venda_minimo")));
          jsonObjP.add("u_cont", rs.getInt("uso_continuo"));
          jsonObjP.add("i_120", rs.getInt("id_est120"));
          jsonObjP.add("cst", rs.getInt("cst")); // Processado localmente
          jsonObjP.add("contr_lotes", rs.getInt("contr_lotes"));

          result.add("est120", jsonObjP);
          // The CST is read before the result set is closed, because it decides which tax profile
          // is queried below.
          int cst = rs.getInt("cst");
          // Obtendo os campos de controle de lotes
          result.add("contr_lotes", rs.getInt("contr_lotes"));
          result.add("contr_sngpc", rs.getInt("contr_sngpc"));
          rs.close();
          rs = null;
          ps.close();
          ps = null;

          ps = conn.prepareStatement("select * from \"est_124_lotes_local\" where \"id_est120\"=?");
          ps.setInt(1, id_est120);
          rs = ps.executeQuery();
          int ix = 0;
          // Lots are numbered from 1 in the order the query returns them, so a product with no
          // lots gets no est124_ keys. A missing manufacture date is sent as 01/01/0001, and the
          // quantity is sent with 3 decimals.
          while (rs.next()) {
            ix++;
            JsonObjectBuilder jsonEST124 = Json.createObjectBuilder();
            jsonEST124.add("id_est124", rs.getString("id_est124"));
            jsonEST124.add("lote", rs.getString("lote"));
            jsonEST124.add("val", butil.formatDateToStr(rs.getDate("validade")));
            if (rs.getDate("fabricacao") != null) {
              jsonEST124.add("fab", butil.formatDateToStr(rs.getDate("fabricacao")));
            } else {
              jsonEST124.add("fab", "01/01/0001");
            }
            jsonEST124.add("qtd", butil.formatDoubleToString3Decimal(rs.getDouble("quantidade")));
            result.add("est124_" + ix, jsonEST124.build());
          }
          rs.close();
          rs = null;
          ps.close();
          ps = null;

          ps = conn.prepareStatement("select * from \"est_101_impostos_local\" where \"id_est100\"=? and \"id_cfg112\"=?");
          ps.setString(1, id_est100);
          // CST 60 or 10 queries the profile configured in id_cfg112_st. Every other CST uses
          // id_cfg112.
          if ((cst == 60) || (cst == 10)) {
            ps.setString(2, vcfg.getJsonCompany().getString("id_cfg112_st"));
          } else {
            ps.setString(2, vcfg.getJsonCompany().getString("id_cfg112"));
          }
          rs = ps.executeQuery();
          JsonObjectBuilder jsonEST101 = Json.createObjectBuilder();
          if (rs.next()) {
            jsonEST101.add("id_est101", rs.getString("id_est101"));
            jsonEST101.add("id_est100", rs.getString("id_est100")); // repetindo campo importante para busca
            jsonEST101.add("id_cfg112", rs.getString("id_cfg112"));
            // An id_est101 shorter than 2 characters makes substring throw, which turns the whole
            // search into "-".
            jsonEST101.add("uf", rs.getString("id_est101").substring(rs.getString("id_est101").length() - 2, rs.getString("id_est101").length())); // a uf está nos dois últimos dígitos da string

            jsonEST101.add("c_benef", rs.getString("codigo_beneficio"));
            jsonEST101.add("p_trib", rs.getInt("perfil_tributario"));

            jsonEST101.add("mod_bc", rs.getInt("icms_mod_bc"));
            jsonEST101.add("mod_bc_st", rs.getInt("icms_mod_bc_st"));

            jsonEST101.add("ind_ibpt", butil.formatDoubleToString2Decimal(rs.getDouble("indice_ibpt")));

            jsonEST101.add("icms_cst", rs.getString("icms_cst"));
            jsonEST101.add("icms_aliq", butil.formatDoubleToString2Decimal(rs.getDouble("icms_aliquota")));
            jsonEST101.add("icms_aliq_red", butil.formatDoubleToString2Decimal(rs.getDouble("icms_aliquota_reducao")));
            jsonEST101.add("icms_aliq_st", butil.formatDoubleToString2Decimal(rs.getDouble("icms_aliquota_st")));
            jsonEST101.add("icms_aliq_red_st", butil.formatDoubleToString2Decimal(rs.getDouble("icms_aliquota_reducao_st")));
            jsonEST101.add("icms_valor_pauta", butil.formatDoubleToString2Decimal(rs.getDouble("icms_valor_pauta")));
            jsonEST101.add("icms_mva", butil.formatDoubleToString2Decimal(rs.getDouble("icms_mva")));
            jsonEST101.add("icms_fcp", butil.formatDoubleToString2Decimal(rs.getDouble("icms_fcp")));
            jsonEST101.add("icms_perc_credito", butil.formatDoubleToString2Decimal(rs.getDouble("icms_perc_credito")));

            jsonEST101.add("pis_cst", rs.getString("pis_cst"));
            jsonEST101.add("pis_aliq", butil.formatDoubleToString2Decimal(rs.getDouble("pis_aliquota")));

            jsonEST101.add("cofins_cst", rs.getString("cofins_cst"));
            jsonEST101.add("cofins_aliq", butil.formatDoubleToString2Decimal(rs.getDouble("cofins_aliquota")));

            jsonEST101.add("d_cfop", "CFOP com código = " + rs.getString("id_cfg112"));

            jsonEST101.add("ipi_cst", rs.getString("ipi_cst"));
            jsonEST101.add("ipi_aliq", butil.formatDoubleToString2Decimal(rs.getDouble("ipi_aliquota")));
            jsonEST101.add("ipi_cod_enq", rs.getString("ipi_cod_enquadramento"));

            JsonObjectBuilder jsonResult = Json.createObjectBuilder();
            // The single profile is wrapped in a one-element array_est101, with its own
            // "result":"+".
            jsonResult.add("array_est101", Json.createArrayBuilder().add(jsonEST101.build()));
            jsonResult.add("result", "+");
            result.add("ncm_" + id_est100, jsonResult.build());

          } else {
            // A missing tax profile is reported only inside the ncm_ entry, with "-" and code
            // "10". The product search itself still ends with "+".
            jsonEST101.add("result", "-");
            jsonEST101.add("code", "10");
            jsonEST101.add("msg",
                "Perfil tributário inexistente no aplicativo " + "(NCM: " + id_est100 + " ) " + " (CFOP: " + vcfg.getJsonCompany().getString("id_cfg112") + " ) " + "(UF: "
                    + vcfg.getJsonCompany().getString("uf") + " )");
            result.add("ncm_" + id_est100, jsonEST101.build());
          }
          rs.close();
          rs = null;
          ps.close();
          ps = null;

          JsonObjectBuilder jsonCriteria2 = Json.createObjectBuilder();
          jsonCriteria2.add("id_est105", id_est105);
          jsonCriteria2.add("id_est106", id_est106);
          jsonCriteria2.add("id_est107", id_est107);
          jsonCriteria2.add("id_car100", id_car100);
          jsonCriteria2.add("id_car105", id_car105);
          jsonCriteria2.add("id_car110", id_car110);
          jsonCriteria2.add("id_fin134", id_fin134);
          // qtde must be present in the request as a JSON number. It is the sale quantity that
          // selects up-selling tiers.
          jsonCriteria2.add("qtde", jsonCriteria.getInt("qtde")); // QTDE do produto na venda
          jsonCriteria2.add("id_mp", id_mp);
          jsonCriteria2.add("id_est120", id_est120);

          // The same connection is reused for the discount query and then closed in the finally
          // block.
          JsonObject jsonDesconto = calculate_Discount(jsonCriteria2.build(), conn);
          if (jsonDesconto.getString("result").equalsIgnoreCase("-")) {
            return jsonDesconto;
          }

          System.out.println("resultado desconto: " + jsonDesconto.toString());

          result.add("descto", jsonDesconto);

          result.add("result", "+");
        } else {
          result.add("result", "I");
          result.add("msg", "Conforme filtro informado, nenhum registro localizado");
          return result.build();
        }
      } finally {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (ps != null) {
          ps.close();
          ps = null;
        }
        if (conn != null) {
          conn.close();
          conn = null;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em executeSearchProductByID " + ex.getMessage());
      result.add("result", "-");
      vcfg.addMsgToLog("executeSearchProductByID", ex.getMessage());
    }
    return result.build();
  }

  /**
   * Searches prescribers in one of two modes. With text_search it prefix-matches the upper-cased
   * name and returns up to 10 rows as cfg120_1 and onward. Without it, an exact id_cfg120 lookup
   * fills a single cfg120 key, and each later row replaces the earlier one.
   */
  public JsonObject executeSearchPrescritors(JsonObject jsonCriteria) {
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    BeanUtilPDV butil = new BeanUtilPDV();
    JsonObjectBuilder result = Json.createObjectBuilder();
    try {
      JsonObject resultInitDB = initConnectionDB();
      if (!resultInitDB.getString("result").equalsIgnoreCase("+")) {
        return resultInitDB;
      }
      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection conn2 = null;
      try {

        if (jsonCriteria.containsKey("text_search")) {
          // Blank text gives "-". Text of 1 or 2 characters gives "I". Both checks run before a
          // connection is opened.
          if (butil.isStringNullOrEmpty(jsonCriteria.getString("text_search"))) {
            result.add("result", "-");
            result.add("msg", "Informe algum texto para efetuar a consulta");
            return result.build();
          }
          if (jsonCriteria.getString("text_search").length() < 3) {
            result.add("result", "I");
            result.add("msg", "Especifique sua consulta com no mínimo 2 caracteres");
            return result.build();
          }
        }

        conn2 = getConnection();
        if (conn2 == null) {
          result.add("result", "-");
          result.add("msg", "Por algum motivo, Impossível estabelecer uma conexão com o banco de dados");
          return result.build();
        }
        // The initial filter is replaced in both branches below.
        String filtroSql = " where 1=1";
        String searchParam = null;

        if (jsonCriteria.containsKey("text_search")) {
          filtroSql = " where (UPPER(\"nome\") like ?) ";
          // The search text is upper-cased to match UPPER("nome") and bound as a parameter with a
          // trailing %. "SIL" becomes "SIL%", which matches names that start with SIL.
          searchParam = jsonCriteria.getString("text_search").toUpperCase() + "%";
        } else {
          // getInt only yields an integer, so only a number enters the concatenated SQL. A missing
          // or non-numeric id_cfg120 throws and ends in "-".
          filtroSql = " where \"id_cfg120\"=" + jsonCriteria.getInt("id_cfg120");
        }

        filtroSql += " order by \"nome\" limit 10"; // limitando a 10 registros somente
        ps = conn2.prepareStatement("select * from \"cfg_120_profissionais_local\" " + filtroSql);
        if (searchParam != null) {
          ps.setString(1, searchParam);
        }
        rs = ps.executeQuery();
        int ix = 0;
        while (rs.next()) {
          ix++;
          JsonObjectBuilder jsonObjP = Json.createObjectBuilder();
          jsonObjP.add("id_cfg120", rs.getInt("id_cfg120"));
          jsonObjP.add("nome", rs.getString("nome"));
          // The two modes use different key names for the council fields: tipo and conselho in
          // text mode, tp_conselho and nr_conselho in id mode.
          if (jsonCriteria.containsKey("text_search")) {
            jsonObjP.add("tipo", rs.getInt("tipo_conselho"));
            jsonObjP.add("conselho", rs.getString("numero_conselho"));
            result.add("cfg120_" + ix, jsonObjP.build());
          } else {
            jsonObjP.add("tp_conselho", rs.getInt("tipo_conselho"));
            jsonObjP.add("nr_conselho", rs.getString("numero_conselho"));
            result.add("cfg120", jsonObjP.build());
          }
        }
        // Zero rows gives "I" rather than an empty "+" result.
        if (ix <= 0) {
          result.add("result", "I");
          result.add("msg", "Conforme filtro informado, nenhum registro localizado");
          return result.build();
        }
        result.add("result", "+");
      } finally {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (ps != null) {
          ps.close();
          ps = null;
        }
        if (conn2 != null) {
          conn2.close();
          conn2 = null;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em executeSearchPrescritors " + ex.getMessage());
      result.add("result", "-");
      vcfg.addMsgToLog("executeSearchPrescritors", ex.getMessage());
    }
    return result.build();
  }

  /**
   * Searches the local catalogue by free text. The text can carry a manufacturer part and a group
   * part, which parserRegexQuickSearch extracts, and a description with an optional presentation
   * after a dot. Up to 50 rows come back as e120_1 and onward, ordered by description and
   * presentation.
   */
  public JsonObject executeSearchProducts(JsonObject jsonCriteria) {
    ConfigurationApp vcfg = ConfigurationApp.getInstance();
    BeanUtilPDV butil = new BeanUtilPDV();
    JsonObjectBuilder result = Json.createObjectBuilder();
    try {
      JsonObject resultInitDB = initConnectionDB();
      if (!resultInitDB.getString("result").equalsIgnoreCase("+")) {
        return resultInitDB;
      }
      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection conn2 = null;
      try {
        // text_search is required. If the key is missing, getString throws and the catch block
        // answers "-". Text of 1 character gives "I".
        if (butil.isStringNullOrEmpty(jsonCriteria.getString("text_search"))) {
          result.add("result", "-");
          result.add("msg", "Informe algum texto para efetuar a consulta");
          return result.build();
        }
        if (jsonCriteria.getString("text_search").length() < 2) {
          result.add("result", "I");
          result.add("msg", "Especifique sua consulta com no mínimo 2 caracteres");
          return result.build();
        }
        conn2 = getConnection();
        if (conn2 == null) {
          result.add("result", "-");
          result.add("msg", "Por algum motivo, Impossível estabelecer uma conexão com o banco de dados");
          return result.build();
        }
        String filtroSql = " WHERE 1=1";
        List<String> params = new ArrayList<>();
        String descr = "";
        String apres = "";
        String consultaDesc1 = jsonCriteria.getString("text_search").toUpperCase();
        String n_fab = BeanUtilPDV.parserRegexQuickSearch(consultaDesc1, "F");
        String n_grp = BeanUtilPDV.parserRegexQuickSearch(consultaDesc1, "G");
        // When either a manufacturer or a group part was found, only the text before the first
        // space is kept as the description query.
        if ((n_fab.length() > 0) || (n_grp.length() > 0)) {
          consultaDesc1 = consultaDesc1.substring(0, consultaDesc1.indexOf(" "));
        }
        // The manufacturer and group names match anywhere in the column because of the leading and
        // trailing %. Description and presentation match only as prefixes.
        if (!butil.isStringNullOrEmpty(n_fab)) {
          filtroSql += " and (UPPER(\"nome_fabric\") like ?) ";
          params.add("%" + n_fab + "%");
        }
        if (!butil.isStringNullOrEmpty(n_grp)) {
          filtroSql += " and (UPPER(\"nome_grupo\") like ?) ";
          params.add("%" + n_grp + "%");
        }
        if (!butil.isStringNullOrEmpty(consultaDesc1)) { // Analisando o segundo campo para pesquisa, descrição
          // The dot splits description from presentation, so "DIPIRONA.500" searches descricao for
          // "DIPIRONA%" and apresentacao for "500%". A dot at position 0 does not split, so ".500"
          // is searched whole as the description.
          if (consultaDesc1.indexOf(".") > 0) {
            descr = consultaDesc1.substring(0, consultaDesc1.indexOf("."));
            apres = consultaDesc1.substring(consultaDesc1.indexOf(".") + 1, consultaDesc1.length());
          } else {
            descr = consultaDesc1;
          }
        }
        if (descr.length() > 0) {
          filtroSql += " and (UPPER(\"descricao\") like ?) ";
          params.add(descr + "%");
        }
        if (apres.length() > 0) {
          filtroSql += " and (UPPER(\"apresentacao\") like ?) ";
          params.add(apres + "%");
        }
        filtroSql += " order by \"descricao\",\"apresentacao\" limit 50";
        ps = conn2.prepareStatement("select * from \"est_120_local\" " + filtroSql);
        // Parameters are bound in the order their clauses were appended: manufacturer, group,
        // description, presentation. Each position lines up with its "?".
        for (int ip = 0; ip < params.size(); ip++) {
          ps.setString(ip + 1, params.get(ip));
        }

        rs = ps.executeQuery();
        int ix = 0;
        while (rs.next()) {
          System.out.println("Item:" + rs.getInt("id_est120"));
          ix++;
          JsonObjectBuilder jsonObjP = Json.createObjectBuilder();
          jsonObjP.add("desc", rs.getString("descricao"));
          jsonObjP.add("apres", rs.getString("apresentacao"));
          jsonObjP.add("gtin", rs.getString("id_est125_prim"));
          jsonObjP.add("n_fab", rs.getString("nome_fabric"));
          jsonObjP.add("local", rs.getString("localizacao")); // Localização do item de prateleria
          jsonObjP.add("n_grp", rs.getString("nome_grupo"));
          jsonObjP.add("ncm", rs.getString("id_est100") == null ? "" : rs.getString("id_est100"));
          jsonObjP.add("und", rs.getString("unidade_medida"));
          jsonObjP.add("cest", rs.getString("cest_ncm") == null ? "" : rs.getString("cest_ncm"));
          // Stock is truncated to an int here as well, so 3.9 becomes 3.
          jsonObjP.add("estq", (int) rs.getDouble("estoque"));
          jsonObjP.add("orig", rs.getInt("origem"));
          jsonObjP.add("p_vda", butil.formatDoubleToString2Decimal(rs.getDouble("preco_venda")));
          jsonObjP.add("i_120", rs.getInt("id_est120"));
          result.add("e120_" + ix, jsonObjP);
        }
        // Zero rows gives "I" with a message instead of an empty "+" result.
        if (ix <= 0) {
          result.add("result", "I");
          result.add("msg", "Conforme filtro informado, nenhum registro localizado");
          return result.build();
        }
        result.add("result", "+");
      } finally {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (ps != null) {
          ps.close();
          ps = null;
        }
        if (conn2 != null) {
          conn2.close();
          conn2 = null;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      result.add("msg", "Falha em executeSearchProducts " + ex.getMessage());
      result.add("result", "-");
      vcfg.addMsgToLog("executeSearchProducts", ex.getMessage());
    }
    return result.build();
  }

}
