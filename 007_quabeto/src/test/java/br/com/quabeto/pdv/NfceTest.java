/*
 * Runs one logged-in PDV window, opened once in iniciar, through NFC-e sales the way an operator
 * would. It drives keys F3/F4/F5/F10, payment windows and the PDF options dialog, then inspects
 * the files under /quabeto/app, the H2 vault tables and the QR code decoded from the PDF.
 * SefazStandIn is started or stopped with sefaz() to force online or contingency emission. Tests
 * share the window and the ControllerDataPDV sale, so each one restores SEFAZ, contingency flags
 * and an empty sale in finally blocks. notaDoProcessNFCe calls ProcessNFC_e directly to recompute
 * the key, QR hash and sequence files.
 */
package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import br.com.applive.nfe.certificado.Certificado;
import br.com.applive.nfe.certificado.CertificadoService;
import br.com.applive.nfe.enumerators.AmbienteEnum;
import br.com.applive.nfe.enumerators.EstadosEnum;
import br.com.applive.nfe.utils.ConfiguracoesNfe;
import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.engines.ProcessNFC_e;
import br.com.quabeto.pdv.main.MainApp;
import br.com.quabeto.pdv.utils.BeanCriptoPDV;
import br.com.quabeto.stubs.sefaz.SefazStandIn;
import br.com.quabeto.stubs.server.CaixaStandIn;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** NFC-e online e em contingencia SEFAZ e a consulta de status (F10), como o operador faz no PDV. */
class NfceTest {

    static final String APP = "/quabeto/app/";
    /**
     * H2 over TCP on port 9095. iniciar starts this server when the port is free, and criarCofre
     * and linhasCofre query it.
     */
    static final String COFRE = "jdbc:h2:tcp://127.0.0.1:9095//quabeto/app/local_db/database_safe_box";
    /**
     * The single PDV stage every test drives, set at the end of iniciar and closed in fecharPDV.
     */
    static Stage pdv;

    /**
     * A successful connection means something already listens, so the port is reported as taken.
     * Any exception, including a refused connection, counts as free.
     */
    static boolean portaLivre(int porta) {
        try (Socket s = new Socket("127.0.0.1", porta)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** H2 como o LiveService o roda, cofre criado pelo LiveDownloadDbPDV (-create_safe_box_db), SEFAZ no ar, login. */
    @BeforeAll
    static void iniciar() throws Exception {
        iniciarFx();
        iniciarServidor();
        // An H2 server already answering on 9095 is reused. -ifNotExists lets the remote URL
        // create the database on first use.
        if (portaLivre(9095)) {
            Server.createTcpServer("-tcpPort", "9095", "-tcpAllowOthers", "-ifNotExists").start();
        }
        criarCofre();
        sefaz(true);
        // MainApp.start runs on the FX thread. The test then finds the login window by its title.
        depoisNaFx(() -> new MainApp().start(new Stage()));
        Stage login = esperarTitulo("Login QuabeTo", 20000);
        TextField cpf = primeiro(login, TextField.class, t -> !(t instanceof PasswordField));
        PasswordField senha = primeiro(login, PasswordField.class, t -> true);
        Button entrar = botao(login, "Efetuar login");
        // The fields are filled and the button fired in one FX task, so the click always sees both
        // values.
        depoisNaFx(() -> {
            cpf.setText("12345678909");
            senha.setText("1234");
            entrar.fire();
        });
        pdv = esperarTitulo("PDV QUABETO", 30000);
    }

    @AfterAll
    static void fecharPDV() throws Exception {
        depoisNaFx(pdv::close);
        // Polls for up to 10 s until the window is no longer showing.
        long fim = System.currentTimeMillis() + 10000;
        while (naFx(pdv::isShowing) && System.currentTimeMillis() < fim) {
            Thread.sleep(100);
        }
    }

    static void criarCofre() throws Exception {
        try (Connection c = DriverManager.getConnection(COFRE, "sa", "");
                ResultSet rs = c.createStatement().executeQuery(
                        "SELECT count(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('quabeto_json_submit','quabeto_xml_submit')")) {
            rs.next();
            // Both submit tables present (count 2) means the vault is ready. Otherwise it is built
            // by MainDownloadPDV in a child JVM with the test classpath, run from
            // target/livedownload. Only the 120 s exit timeout is asserted.
            if (rs.getInt(1) == 2) {
                return;
            }
        }
        File dir = new File("target/livedownload");
        dir.mkdirs();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "br.com.dalsano.donwloadpdv.main.MainDownloadPDV", "-create_safe_box_db", "11222333000181")
                .directory(dir).inheritIO().start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
    }

    static void sefaz(boolean noAr) throws Exception {
        // The server starts only when port 80 is free, so repeated sefaz(true) calls are harmless.
        // sefaz(false) stops it.
        if (noAr && portaLivre(80)) {
            SefazStandIn.main(new String[0]);
        }
        if (!noAr) {
            SefazStandIn.parar();
        }
    }

    /**
     * Fires ENTER as a key release on the top search field, waits for a selected product, clicks
     * "Adicionar item" and waits for the list to grow. Both waits share one 15 s deadline.
     */
    static void adicionarItem(String ean) throws Exception {
        int antes = ControllerDataPDV.getInstance().getListProductsPDV().size();
        TextField busca = primeiro(pdv, TextField.class, t -> "textField_Top_Search".equals(t.getId()));
        naFx(() -> {
            busca.setText(ean);
            Event.fireEvent(busca, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        long fim = System.currentTimeMillis() + 15000;
        while (ControllerDataPDV.getInstance().getBeanProductSelected() == null && System.currentTimeMillis() < fim) {
            Thread.sleep(100);
        }
        Button adicionar = botao(pdv, "Adicionar item");
        naFx(() -> {
            adicionar.fire();
            return null;
        });
        while (ControllerDataPDV.getInstance().getListProductsPDV().size() == antes && System.currentTimeMillis() < fim) {
            Thread.sleep(100);
        }
        // Exactly one new line is required. A second line added by the same click would fail here.
        assertEquals(antes + 1, ControllerDataPDV.getInstance().getListProductsPDV().size(), "item " + ean);
    }

    static void modoNFCe() throws Exception {
        RadioButton nfce = primeiro(pdv, RadioButton.class, r -> "NFC-e".equals(r.getText()));
        naFx(() -> {
            nfce.fire();
            return null;
        });
    }

    static CurrencyField_Own valor(Stage pag, String modalidade) throws Exception {
        // Matches the payment field by the BeanPayment kept in its user data, for example
        // "DINHEIRO" or "CARTAO DE CREDITO".
        return primeiro(pag, CurrencyField_Own.class, c -> ((BeanPayment) c.getUserData()).getDescription().equals(modalidade));
    }

    /** Espera a janela de opcoes do PDF que o PDV abre depois da nota; devolve a chave (NFe + 44) e fecha com ESC. */
    static String fecharOpcoesPDF() throws Exception {
        Stage opcoes = esperarTitulo("Opção referente ao(s) PDF(s) gerado", 60000);
        // The file name is read before ESC closes the dialog. Waiting for an empty product list
        // then proves a new sale started.
        String arquivo = naFx(() -> ConfigurationApp.getInstance().getListFilesGeneratedSale().get(0).getFileName());
        tecla(opcoes, KeyCode.ESCAPE);
        long fim = System.currentTimeMillis() + 10000;
        while (!ControllerDataPDV.getInstance().getListProductsPDV().isEmpty() && System.currentTimeMillis() < fim) {
            Thread.sleep(100);
        }
        assertTrue(ControllerDataPDV.getInstance().getListProductsPDV().isEmpty(), "nova venda");
        // Turns /…/NFe<44 digits>.pdf into NFe<44 digits>, the name shared by the xml, json and
        // pdf in xml_submit.
        return new File(arquivo).getName().replace(".pdf", "");
    }

    static String ler(String arquivo) throws Exception {
        return Files.readString(new File(APP + arquivo).toPath());
    }

    static String tag(String xml, String nome) {
        // [^<]* admits only text-only elements, so the first one with this name is returned, or
        // null if none exists.
        Matcher m = Pattern.compile("<" + nome + ">([^<]*)</" + nome + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** O QR code desenhado na primeira pagina do PDF. */
    static String qrDoPDF(String chave) throws Exception {
        try (PDDocument doc = PDDocument.load(new File(APP + "xml_submit/" + chave + ".pdf"))) {
            org.apache.pdfbox.pdmodel.PDResources res = doc.getPage(0).getResources();
            for (org.apache.pdfbox.cos.COSName n : res.getXObjectNames()) {
                // Only the first image XObject on page 0 is decoded, with TRY_HARDER. A page with
                // no image returns null.
                if (res.getXObject(n) instanceof org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject) {
                    BufferedImage img = ((org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject) res.getXObject(n)).getImage();
                    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                            new BufferedImageLuminanceSource(img))),
                            Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
                }
            }
            return null;
        }
    }

    static int linhasCofre(String chave) throws Exception {
        // Adds the rows with this id from both vault tables, so 2 means the JSON and the XML were
        // both stored.
        try (Connection c = DriverManager.getConnection(COFRE, "sa", "");
                ResultSet rs = c.createStatement().executeQuery("SELECT (SELECT count(*) FROM \"quabeto_json_submit\" WHERE \"id\"='" + chave
                        + "') + (SELECT count(*) FROM \"quabeto_xml_submit\" WHERE \"id\"='" + chave + "')")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** F10, "Colocar PDV em modo CONTINGÊNCIA NFC-e": devolve a mensagem do PDV e fecha as opcoes com ESC. */
    static String contingenciaF10() throws Exception {
        tecla(pdv, KeyCode.F10);
        Stage opcoes = esperarTitulo("Opções gerais do PDV", 15000);
        @SuppressWarnings("rawtypes")
        TableView tabela = primeiro(opcoes, TableView.class, t -> true);
        depoisNaFx(() -> {
            for (int i = 0; i < tabela.getItems().size(); i++) {
                // The row is chosen by the name prefix. The same option enters contingency when
                // SEFAZ is down and, when it is up, answers with the SEFAZ status (see
                // j22StatusSefaz).
                if (String.valueOf(((Map<?, ?>) tabela.getItems().get(i)).get("n_name")).startsWith("Colocar PDV em modo CONTING")) {
                    tabela.getSelectionModel().select(i);
                }
            }
            Event.fireEvent(tabela, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        // The message must be dismissed before ESC reaches the options window.
        String msg = fecharMensagem(40000);
        tecla(opcoes, KeyCode.ESCAPE);
        return msg;
    }

    static String statusSefaz() throws Exception {
        // The first label starting with "SEFAZ ", for example "SEFAZ ON" or "SEFAZ OFF".
        return primeiro(pdv, Label.class, l -> l.getText() != null && l.getText().startsWith("SEFAZ ")).getText();
    }

    /** Pagamentos so em dinheiro, com troco, e F4. */
    static String venderEmDinheiro(String centavos, String troco) throws Exception {
        tecla(pdv, KeyCode.F4);
        Stage pag = esperarTitulo("Formas de pagamento", 15000);
        CurrencyField_Own dinheiro = valor(pag, "DINHEIRO");
        naFx(() -> {
            // Values are typed in cents: "1000" is R$ 10.00, which against the 8.01 item gives
            // change 1.99. Focusing the parent commits the field so the change label updates.
            dinheiro.setText(centavos);
            dinheiro.getParent().requestFocus();
            return null;
        });
        assertTrue(temTexto(pag, "Troco R$ " + troco), troco);
        tecla(pag, KeyCode.F4);
        return fecharOpcoesPDF();
    }

    @Test
    void j12Online() throws Exception {
        sefaz(true);
        modoNFCe();
        adicionarItem("7891000001011");
        adicionarItem("7891000001066");
        tecla(pdv, KeyCode.F5);
        Stage cliente = esperarTitulo("Informar o cliente e as formas de pagamento", 15000);
        // Ticking the credit card in the F5 window adds its field to the payment window.
        CheckBox cartao = primeiro(cliente, CheckBox.class, c -> "2 - CARTAO DE CREDITO".equals(c.getText()));
        Button ok = botao(cliente, "OK (F4)");
        naFx(() -> {
            cartao.fire();
            ok.fire();
            return null;
        });
        tecla(pdv, KeyCode.F4);
        Stage pag = esperarTitulo("Formas de pagamento", 15000);
        CurrencyField_Own dinheiro = valor(pag, "DINHEIRO"), credito = valor(pag, "CARTAO DE CREDITO");
        CheckBox informarCpf = primeiro(pag, CheckBox.class, c -> c.getText().startsWith("Informar CPF"));
        TextField cpf = primeiro(pag, TextField.class, t -> "Informe CPF / CNPJ".equals(t.getPromptText()));
        naFx(() -> {
            dinheiro.setText("2000");
            credito.setText("1000");
            informarCpf.fire();
            cpf.setText("123.456.789-09");
            // Focusing each field in turn commits both typed values before the change is checked.
            dinheiro.requestFocus();
            credito.requestFocus();
            return null;
        });
        // Cash 20.00 plus card 10.00 against vNF 22.91 leaves 7.09 change, which the PDV refuses
        // because a card is involved.
        assertTrue(temTexto(pag, "Troco R$ 7.09"));
        tecla(pag, KeyCode.F4);
        assertTrue(fecharMensagem(10000).contains("Somente será possível dar TROCO para vendas em DINHEIRO"));
        naFx(() -> {
            // Cash 12.91 plus card 10.00 equals 22.91 exactly, so the sale goes through.
            dinheiro.setText("1291");
            return null;
        });
        tecla(pag, KeyCode.F4);
        String chave = fecharOpcoesPDF();

        String xml = ler("xml_submit/" + chave + ".xml");
        assertTrue(xml.contains("<nfeProc"), xml);
        assertEquals("100", tag(xml, "cStat"));
        assertNotNull(tag(xml, "nProt"));
        // tpEmis 1 is normal emission, cStat 100 an authorized note. In detPag, tPag 01 is cash
        // and 03 is credit card.
        assertEquals("1", tag(xml, "tpEmis"));
        assertEquals("12345678909", tag(xml, "CPF"));
        assertEquals("22.91", tag(xml, "vNF"));
        assertTrue(xml.contains("<detPag><tPag>01</tPag><vPag>12.91</vPag></detPag><detPag><tPag>03</tPag><vPag>10.00</vPag></detPag>"), xml);
        assertEquals(tag(xml, "qrCode"), qrDoPDF(chave));
        assertTrue(ler("json_submit/" + chave + ".json").contains("\"prot\":\"" + tag(xml, "nProt") + "\""));
        assertEquals(2, linhasCofre(chave));
        if (CaixaStandIn.noProcesso()) {
            // The next number can only be read when CaixaStandIn runs in this JVM. It must be nNF
            // + 1 after the sale.
            assertEquals(Integer.parseInt(tag(xml, "nNF")) + 1, CaixaStandIn.proximas()[0], "CFG_015");
        }
        assertEquals("SEFAZ ON", statusSefaz());
    }

    @Test
    void j12Contingencia() throws Exception {
        sefaz(false);
        modoNFCe();
        assertTrue(contingenciaF10().contains("Ficará em estado de CONTINGÊNCIA"));
        try {
            adicionarItem("7891000001011");
            String chave = venderEmDinheiro("1000", "1.99");
            String xml = ler("xml_submit/" + chave + ".xml");
            assertFalse(xml.contains("<protNFe"), xml);
            assertEquals("9", tag(xml, "tpEmis"));
            assertEquals("2", tag(xml, "serie"));
            assertEquals("1.99", tag(xml, "vTroco"));
            String qr = tag(xml, "qrCode");
            // In contingency the QR carries the emission day (characters 8-9 of dhEmi,
            // "AAAA-MM-DD…") followed by the total, here 8.01.
            assertTrue(qr.contains("|" + tag(xml, "dhEmi").substring(8, 10) + "|8.01|"), qr);
            assertEquals(qr, qrDoPDF(chave));
            assertEquals(2, linhasCofre(chave));

            adicionarItem("7891000001066");
            String xml2 = ler("xml_submit/" + venderEmDinheiro("1490", "0.00") + ".xml");
            assertEquals("9", tag(xml2, "tpEmis"));
            // Consecutive contingency notes take consecutive numbers.
            assertEquals(Integer.parseInt(tag(xml, "nNF")) + 1, Integer.parseInt(tag(xml2, "nNF")));
        } finally {
            // Brings SEFAZ back and uses the same F10 option to leave contingency, so later tests
            // emit online.
            sefaz(true);
            contingenciaF10();
        }
    }

    @Test
    void j22StatusSefaz() throws Exception {
        modoNFCe();
        sefaz(false);
        assertTrue(contingenciaF10().contains("Ficará em estado de CONTINGÊNCIA"));
        assertEquals("SEFAZ OFF", statusSefaz());
        sefaz(true);
        // With SEFAZ up, the same option reports status 107 and the label returns to ON.
        assertTrue(contingenciaF10().contains("107 - Servico em Operacao"));
        assertEquals("SEFAZ ON", statusSefaz());
    }

    static String sha1(String texto) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8))) {
            // Uppercase hex, two digits per byte, for a 40-character digest.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static String csc() {
        // The company CSC, decrypted from the loaded company JSON. It is the secret appended
        // before hashing the QR parameter.
        return BeanCriptoPDV.decrypt(ConfigurationApp.getInstance().getJsonCompany().getString("csc"), "pdvlive");
    }

    /** Digito da chave de acesso: modulo 11, pesos 2..9 da direita; resto 0 ou 1 da 0. */
    static int digito(String chave43) {
        int soma = 0;
        // Weights run 2,3,…,9,2,… starting at the rightmost digit.
        for (int i = chave43.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
            soma += (chave43.charAt(i) - '0') * peso;
        }
        // Remainder 0 or 1 gives 0. Otherwise it is 11 minus the remainder: a sum of 57 gives 57 %
        // 11 = 2, so the digit is 9.
        return soma % 11 < 2 ? 0 : 11 - soma % 11;
    }

    static List<String> tags(String xml, String nome) {
        List<String> r = new ArrayList<>();
        Matcher m = Pattern.compile("<" + nome + ">([^<]*)</" + nome + ">").matcher(xml);
        while (m.find()) {
            r.add(m.group(1));
        }
        return r;
    }

    static void cancelarVenda() throws Exception {
        // F3 is pressed only with items in the sale, and its confirmation message is dismissed.
        if (!ControllerDataPDV.getInstance().getListProductsPDV().isEmpty()) {
            tecla(pdv, KeyCode.F3);
            assertTrue(fecharMensagem(10000).contains("CANCELAMENTO da venda atual"));
        }
    }

    /** F4, dinheiro no valor exato, F4: a nota nao sai e o PDV mostra a mensagem. */
    static String finalizarComFalha(String centavos) throws Exception {
        tecla(pdv, KeyCode.F4);
        Stage pag = esperarTitulo("Formas de pagamento", 15000);
        CurrencyField_Own dinheiro = valor(pag, "DINHEIRO");
        naFx(() -> {
            dinheiro.setText(centavos);
            return null;
        });
        tecla(pag, KeyCode.F4);
        return fecharMensagem(15000);
    }

    @Test
    void j12RecusaPdvInativoOuCaixaFechado() throws Exception {
        // Skipped when CaixaStandIn lives in another process, since its state is changed directly
        // below.
        assumeTrue(CaixaStandIn.noProcesso(), "stand-in do servidor em outro processo");
        modoNFCe();
        adicionarItem("7891000001066");
        try {
            // With (1, "A") the PDV reports INATIVO, and with (0, "F") a closed daily cashier. The
            // item must survive both refusals.
            CaixaStandIn.pdv(1, "A");
            assertTrue(finalizarComFalha("1490").contains("PDV em questão está INATIVO no servidor"));
            CaixaStandIn.pdv(0, "F");
            assertTrue(finalizarComFalha("1490").contains("Caixa diário fechado"));
            assertEquals(1, ControllerDataPDV.getInstance().getListProductsPDV().size());
        } finally {
            // Restores an active PDV and open cashier before clearing the sale, so later tests can
            // sell.
            CaixaStandIn.pdv(0, "A");
            cancelarVenda();
        }
    }

    /**
     * Chave, QR code, sequencia e totais como o ProcessNFC_e monta a nota (itens com ICMS ST: CST 60 com FCP retido e
     * CSOSN 202), online e em contingencia SEFAZ; depois, em contingencia QuabeTo, o numero vem do arquivo gravado.
     */
    @Test
    void notaDoProcessNFCe() throws Exception {
        sefaz(true);
        modoNFCe();
        adicionarItem("7891000001011");
        adicionarItem("7891000001066");
        ConfigurationApp cfg = ConfigurationApp.getInstance();
        ControllerDataPDV venda = ControllerDataPDV.getInstance();
        try {
            BeanProduct st60 = venda.getListProductsPDV().get(0), st202 = venda.getListProductsPDV().get(1);
            // The first item becomes CST 60 with FCP 2.00 and the second CSOSN 202 with ST rate
            // 18.00. This is the ST case the totals below check.
            st60.setJsonNCM_InfosTributes(Json.createObjectBuilder(st60.getJsonNCM_InfosTributes())
                    .add("icms_cst", "60").add("icms_fcp", "2.00").build());
            st202.setJsonNCM_InfosTributes(Json.createObjectBuilder(st202.getJsonNCM_InfosTributes())
                    .add("icms_cst", "202").add("icms_aliq_st", "18.00").build());
            // The first selected payment is set to the full 22.91 directly, bypassing the payment
            // window.
            venda.getListPaymentsSelected().get(0).setBd_Value(new BigDecimal("22.91"));
            File seqOn = new File(APP + "live_configs/seq_nfce_on_1.cfg"), seqOff = new File(APP + "live_configs/seq_nfce_off_2.cfg");
            // The sequences start from the current files, or 1 when absent. This lets the expected
            // nNF match what ProcessNFC_e reads and increments.
            JsonObject pdvInfo = Json.createObjectBuilder().add("cfg113_1", Json.createObjectBuilder().add("situacao", 0)
                    .add("serie_on", 1).add("serie_off", 2).add("modelo", "65").add("id_cfg112", "5102").add("id_cfg112_st", "5405")
                    .add("seq_nf_on", seqOn.exists() ? Integer.parseInt(Files.readString(seqOn.toPath()).trim()) : 1)
                    .add("seq_nf_off", seqOff.exists() ? Integer.parseInt(Files.readString(seqOff.toPath()).trim()) : 1)
                    .add("time_server", LocalDateTime.now().withNano(0).toString())).build();
            JsonObject caixa = Json.createObjectBuilder().add("id_fin130", "1")
                    .add("fin_131", Json.createObjectBuilder().add("id_fin131", "1001").add("status", "A")).build();
            Certificado certificado = CertificadoService.certificadoPfx(cfg.getNameCertificateFile(),
                    BeanCriptoPDV.decrypt(cfg.getJsonCompany().getString("senha_cert"), "pdvlive"));
            certificado.setSenhaCacerts("changeit");
            ConfiguracoesNfe nfe = ConfiguracoesNfe.criarConfiguracoes(EstadosEnum.getByCodigoIbge("35"), AmbienteEnum.HOMOLOGACAO,
                    certificado, cfg.getFullPath("certificate") + "cacerts", cfg.getFullPath("schemas"));
            nfe.setAquivoINI_WebService(cfg.getFullPath("certificate") + "WebServicesNfe.ini");
            naFx(() -> {
                // The PDV JSON is installed on the FX thread before emitting.
                cfg.setJsonPDVLoaded(pdvInfo);
                return null;
            });
            for (boolean contingencia : new boolean[] { false, true }) {
                cfg.setContingenciaSEFAZ(contingencia);
                JsonObject r = naFx(() -> new ProcessNFC_e().processFull_NFC_e(pdvInfo, caixa, nfe));
                assertEquals("+", r.getString("result"), r.toString());
                // idnfce carries the NFe prefix, which substring(3) removes, leaving the 44-digit
                // key.
                String chave = r.getString("idnfce").substring(3), xml = ler("xml_submit/NFe" + chave + ".xml");
                int nNF = pdvInfo.getJsonObject("cfg113_1").getInt(contingencia ? "seq_nf_off" : "seq_nf_on");
                String tpEmis = contingencia ? "9" : "1", serie = contingencia ? "002" : "001";
                // Key = cUF 35 + YYMM (dhEmi chars 2-3 and 5-6) + CNPJ + model 65 + series 001/002
                // + nNF in 9 digits + tpEmis + cNF, which is 43 digits before cDV.
                assertEquals("35" + tag(xml, "dhEmi").substring(2, 4) + tag(xml, "dhEmi").substring(5, 7) + "11222333000181" + "65" + serie
                        + String.format("%09d", nNF) + tpEmis + tag(xml, "cNF"), chave.substring(0, 43));
                assertEquals(digito(chave.substring(0, 43)), chave.charAt(43) - '0');
                assertEquals(tag(xml, "cDV"), chave.substring(43));

                // Online p is key|2|2|1. In contingency the day, vNF and the hex of DigestValue's
                // ASCII bytes are added. The hash is uppercase SHA-1 of p followed by the CSC.
                String p = contingencia ? chave + "|2|2|" + tag(xml, "dhEmi").substring(8, 10) + "|" + tag(xml, "vNF") + "|"
                        + String.format("%X", new BigInteger(1, tag(xml, "DigestValue").getBytes(StandardCharsets.US_ASCII))) + "|1"
                        : chave + "|2|2|1";
                assertEquals("http://localhost/qrcode?p=" + p + "|" + sha1(p + csc()), tag(xml, "qrCode"));

                assertEquals(nNF + 1, r.getInt("seq_nfce"));
                // Each emission advances its own file: seq_nfce_on_1 online and seq_nfce_off_2 in
                // contingency.
                assertEquals(Integer.toString(nNF + 1), Files.readString((contingencia ? seqOff : seqOn).toPath()).trim());

                assertEquals("2.68", tags(xml, "vICMSST").get(0));
                assertEquals("2.68", tag(xml, "vST"));
                List<String> fcpRet = tags(xml, "vFCPSTRet");
                // Only the last two vFCPSTRet entries are compared, since earlier elements may
                // share the tag.
                assertEquals(List.of("0.16", "0.16"), fcpRet.subList(fcpRet.size() - 2, fcpRet.size()));
            }
            cfg.setContingenciaSEFAZ(false);
            cfg.setContingenciaQuabeTo(true);
            HashMap<String, String> cabecalho = new ProcessNFC_e().getHeaderDataNF(cfg, LocalDateTime.now(), LocalDateTime.now(),
                    pdvInfo.getJsonObject("cfg113_1"));
            // In QuabeTo contingency the header number is the content of seq_nfce_on_1.cfg, which
            // the online pass just advanced.
            assertEquals(Files.readString(seqOn.toPath()).trim(), cabecalho.get("num_nf"));
        } finally {
            // Both flags are cleared whatever failed, so the shared ConfigurationApp goes back to
            // online emission.
            cfg.setContingenciaQuabeTo(false);
            cfg.setContingenciaSEFAZ(false);
            cancelarVenda();
        }
    }
}
