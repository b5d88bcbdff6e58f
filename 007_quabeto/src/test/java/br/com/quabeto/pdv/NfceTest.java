package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.main.MainApp;
import br.com.quabeto.stubs.sefaz.SefazStandIn;
import br.com.quabeto.stubs.server.CaixaStandIn;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J12 (NFC-e online e em contingencia SEFAZ) e J22 (F10, consulta de status), como o operador faz no PDV. */
class NfceTest {

    static final String APP = "/quabeto/app/";
    static final String COFRE = "jdbc:h2:tcp://127.0.0.1:9095//quabeto/app/local_db/database_safe_box";
    static Stage pdv;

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
        if (portaLivre(9095)) {
            org.h2.tools.Server.createTcpServer("-tcpPort", "9095", "-tcpAllowOthers", "-ifNotExists").start();
        }
        criarCofre();
        sefaz(true);
        depoisNaFx(() -> new MainApp().start(new Stage()));
        Stage login = esperarTitulo("Login QuabeTo", 20000);
        TextField cpf = primeiro(login, TextField.class, t -> !(t instanceof PasswordField));
        PasswordField senha = primeiro(login, PasswordField.class, t -> true);
        Button entrar = botao(login, "Efetuar login");
        depoisNaFx(() -> {
            cpf.setText("12345678909");
            senha.setText("1234");
            entrar.fire();
        });
        pdv = esperarTitulo("PDV QUABETO", 30000);
    }

    static void criarCofre() throws Exception {
        try (Connection c = DriverManager.getConnection(COFRE, "sa", "");
                ResultSet rs = c.createStatement().executeQuery(
                        "SELECT count(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('quabeto_json_submit','quabeto_xml_submit')")) {
            rs.next();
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
        if (noAr && portaLivre(80)) {
            SefazStandIn.main(new String[0]);
        }
        if (!noAr) {
            SefazStandIn.parar();
        }
    }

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
        assertEquals(antes + 1, ControllerDataPDV.getInstance().getListProductsPDV().size(), "item " + ean);
    }

    static void modoNFCe() throws Exception {
        RadioButton nfce = primeiro(pdv, RadioButton.class, r -> "NFC-e".equals(r.getText()));
        naFx(() -> {
            nfce.fire();
            return null;
        });
    }

    static void foto(Stage s, String nome) throws Exception {
        javafx.scene.image.WritableImage img = naFx(() -> s.getScene().snapshot(null));
        int w = (int) img.getWidth(), h = (int) img.getHeight();
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setRGB(x, y, img.getPixelReader().getArgb(x, y));
        javax.imageio.ImageIO.write(b, "png", new File("/tmp/nfce_" + nome + ".png"));
    }

    static CurrencyField_Own valor(Stage pag, String modalidade) throws Exception {
        return primeiro(pag, CurrencyField_Own.class, c -> ((BeanPayment) c.getUserData()).getDescription().equals(modalidade));
    }

    /** Espera a janela de opcoes do PDF que o PDV abre depois da nota; devolve a chave (NFe + 44) e fecha com ESC. */
    static String fecharOpcoesPDF() throws Exception {
        Stage opcoes = esperarTitulo("Opção referente ao(s) PDF(s) gerado", 60000);
        String arquivo = naFx(() -> ConfigurationApp.getInstance().getListFilesGeneratedSale().get(0).getFileName());
        tecla(opcoes, KeyCode.ESCAPE);
        long fim = System.currentTimeMillis() + 10000;
        while (!ControllerDataPDV.getInstance().getListProductsPDV().isEmpty() && System.currentTimeMillis() < fim) {
            Thread.sleep(100);
        }
        assertTrue(ControllerDataPDV.getInstance().getListProductsPDV().isEmpty(), "nova venda");
        return new File(arquivo).getName().replace(".pdf", "");
    }

    static String ler(String arquivo) throws Exception {
        return Files.readString(new File(APP + arquivo).toPath());
    }

    static String tag(String xml, String nome) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + nome + ">([^<]*)</" + nome + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** O QR code desenhado na primeira pagina do PDF. */
    static String qrDoPDF(String chave) throws Exception {
        try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.pdmodel.PDDocument.load(new File(APP + "xml_submit/" + chave + ".pdf"))) {
            java.awt.image.BufferedImage img = new org.apache.pdfbox.rendering.PDFRenderer(doc).renderImageWithDPI(0, 300);
            return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                    new com.google.zxing.client.j2se.BufferedImageLuminanceSource(img))),
                    java.util.Map.of(com.google.zxing.DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        }
    }

    static int linhasCofre(String chave) throws Exception {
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
                if (String.valueOf(((java.util.Map<?, ?>) tabela.getItems().get(i)).get("n_name")).startsWith("Colocar PDV em modo CONTING")) {
                    tabela.getSelectionModel().select(i);
                }
            }
            Event.fireEvent(tabela, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        String msg = fecharMensagem(40000);
        System.err.println("MSG F10: " + msg);
        tecla(opcoes, KeyCode.ESCAPE);
        return msg;
    }

    static String statusSefaz() throws Exception {
        return primeiro(pdv, Label.class, l -> l.getText() != null && l.getText().startsWith("SEFAZ ")).getText();
    }

    /** Pagamentos so em dinheiro, com troco, e F4. */
    static String venderEmDinheiro(String centavos, String troco) throws Exception {
        tecla(pdv, KeyCode.F4);
        Stage pag = esperarTitulo("Formas de pagamento", 15000);
        CurrencyField_Own dinheiro = valor(pag, "DINHEIRO");
        naFx(() -> {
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
            dinheiro.requestFocus();
            credito.requestFocus();
            return null;
        });
        assertTrue(temTexto(pag, "Troco R$ 7.09"));
        tecla(pag, KeyCode.F4);
        assertTrue(fecharMensagem(10000).contains("Somente será possível dar TROCO para vendas em DINHEIRO"));
        naFx(() -> {
            dinheiro.setText("1291");
            return null;
        });
        tecla(pag, KeyCode.F4);
        String chave = fecharOpcoesPDF();

        String xml = ler("xml_submit/" + chave + ".xml");
        assertTrue(xml.contains("<nfeProc"), xml);
        assertEquals("100", tag(xml, "cStat"));
        assertNotNull(tag(xml, "nProt"));
        assertEquals("1", tag(xml, "tpEmis"));
        assertEquals("12345678909", tag(xml, "CPF"));
        assertEquals("22.91", tag(xml, "vNF"));
        assertTrue(xml.contains("<detPag><tPag>01</tPag><vPag>12.91</vPag></detPag><detPag><tPag>03</tPag><vPag>10.00</vPag></detPag>"), xml);
        assertEquals(tag(xml, "qrCode"), qrDoPDF(chave));
        assertTrue(ler("json_submit/" + chave + ".json").contains("\"prot\":\"" + tag(xml, "nProt") + "\""));
        assertEquals(2, linhasCofre(chave));
        if (CaixaStandIn.noProcesso()) {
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
            assertTrue(qr.contains("|" + tag(xml, "dhEmi").substring(8, 10) + "|8.01|"), qr);
            assertEquals(qr, qrDoPDF(chave));
            assertEquals(2, linhasCofre(chave));

            adicionarItem("7891000001066");
            String xml2 = ler("xml_submit/" + venderEmDinheiro("1490", "0.00") + ".xml");
            assertEquals("9", tag(xml2, "tpEmis"));
            assertEquals(Integer.parseInt(tag(xml, "nNF")) + 1, Integer.parseInt(tag(xml2, "nNF")));
        } finally {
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
        assertTrue(contingenciaF10().contains("107 - Servico em Operacao"));
        assertEquals("SEFAZ ON", statusSefaz());
    }
}
