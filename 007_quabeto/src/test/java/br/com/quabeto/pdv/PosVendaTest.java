/*
 * Drives the PDF options window that follows a sale from start to finish. It writes a one-page PDF
 * for a fresh key, registers it as the sale's only generated file, opens the window and fires its
 * print, open, e-mail and SMS actions, checking each effect outside the UI. A print counts when a
 * non-empty file changed from one second before the action appears in the printer folder. An open
 * counts when the file URL shows up in a log file, and a send counts when the newest JSON request
 * lands in the received folder. The helpers share the configuration singleton's file list, so
 * gerarPdfDaVenda must run before abrirOpcoes.
 */
package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

import br.com.quabeto.pdv.beans.BeanFilesGeneratedOnSale;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.screens.ScreenPDV_OptionsSendPDF;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Depois da NFC-e, a janela de opcoes do PDF (aberta como o ScreenPDV a abre, com o PDF e a lista que o
 * ProcessNFC_e deixa) imprime na impressora PDF do CUPS, abre pelo "cmd" de stubs/bin, envia por e-mail pelo
 * /070_FAT/UploadFile e por SMS o link curto que leva a nota (stand-in do servidor).
 */
class PosVendaTest {

    /**
     * Title used to find the options window after it is asked to open.
     */
    static final String TITULO = "Opção referente ao(s) PDF(s) gerado";
    /**
     * Printer output folder; impressoDesde returns false while it does not exist, so esperar keeps
     * polling instead of failing early.
     */
    static final Path SAIDA_IMPRESSORA = Path.of(System.getProperty("user.home"), "PDF");
    /**
     * Root of the saved send requests; ultimo reads its "email" and "sms" subfolders.
     */
    static final Path RECEBIDOS = Path.of(System.getProperty("java.io.tmpdir"), "quabeto_server_standin");
    static final Path ABERTOS = Path.of("/quabeto/app/log/abertos.log");

    @Test
    void imprimeAbreEEnviaPorEmailESmsAoFimDaVenda() throws Exception {
        PdvLogado.entrar();
        String chave = novaChave();
        // Keeps the exact bytes of the generated PDF so the e-mail attachment and the SMS link
        // download can be compared byte for byte.
        byte[] pdf = Files.readAllBytes(Path.of(gerarPdfDaVenda(chave)));
        // Taken before printing starts, so only files changed from one second before this moment
        // count as printed.
        long inicio = System.currentTimeMillis();
        Stage opcoes = abrirOpcoes(chave);
        // The first SplitMenuButton holds the print action itself and the open, e-mail and SMS
        // items picked later through item.
        SplitMenuButton imprimir = primeiro(opcoes, SplitMenuButton.class, b -> true);

        depoisNaFx(imprimir::fire);
        esperar(() -> impressoDesde(inicio), "a impressora PDF nao gerou arquivo em " + SAIDA_IMPRESSORA);

        depoisNaFx(() -> item(imprimir, "Abrir PDF").fire());
        // The name read back is the tmp copy that gerarPdfDaVenda registered, not the xml_submit
        // path.
        String arquivo = ConfigurationApp.getInstance().getListFilesGeneratedSale().get(0).getFileName();
        esperar(() -> Files.exists(ABERTOS) && Files.readString(ABERTOS).contains("file://" + arquivo), "cmd /c start nao recebeu o PDF");

        depoisNaFx(() -> item(imprimir, "por e-mail").fire());
        // The empty destination must produce the invalid e-mail message first; the valid address
        // that follows writes the newest JSON in the email folder.
        assertTrue(enviar(opcoes, "").contains("e-mail inválido"));
        assertTrue(enviar(opcoes, "cliente@exemplo.com.br").contains("Sucesso no envio"));
        Path email = ultimo("email");
        JsonObject pedido = ler(email);
        assertEquals("cliente@exemplo.com.br", pedido.getString("destinatarios"));
        assertEquals("Nota Fiscal Eletrônica Consumidor - NFC-e", pedido.getString("subject"));
        assertTrue(pedido.getString("text").contains(chave));
        // The attachment sits beside the request, named after it with ".json" replaced by
        // "_<key>.pdf"; for example, 0005.json becomes 0005_NFe…pdf.
        assertArrayEquals(pdf, Files.readAllBytes(email.resolveSibling(email.getFileName().toString().replace(".json", "_" + chave + ".pdf"))));

        depoisNaFx(() -> item(imprimir, "por SMS").fire());
        assertTrue(enviar(opcoes, "").contains("Telefone inválido"));
        // The formatted phone must be stored with its digits only, as the next assertion checks.
        assertTrue(enviar(opcoes, "(11) 98765-4321").contains("SMS adicionado para envio"));
        JsonObject sms = ler(ultimo("sms"));
        assertEquals("11987654321", sms.getString("fone_dest"));
        // The link is the first http URL enclosed in single quotes in the SMS text; the message
        // text is passed so a failed find shows it.
        Matcher link = Pattern.compile("'(http[^']+)'").matcher(sms.getString("text"));
        assertTrue(link.find(), sms.getString("text"));
        // The link must serve the same bytes as the PDF that was generated.
        try (InputStream in = new URL(link.group(1)).openStream()) {
            assertArrayEquals(pdf, in.readAllBytes(), "o link do SMS nao leva a NFC-e");
        }
        naFx(() -> { opcoes.close(); return null; });
    }

    @Test
    void imprimeDeImediatoQuandoAEmpresaPedeImpressaoDireta() throws Exception {
        PdvLogado.entrar();
        ConfigurationApp cfg = ConfigurationApp.getInstance();
        JsonObject empresa = cfg.getJsonCompany();
        // Builds a copy of the company JSON with print_nfce_direto set to true; the original
        // object is kept and restored in finally so later tests see it unchanged.
        cfg.setJsonCompanyLoaded(Json.createObjectBuilder(empresa).add("print_nfce_direto", true).build());
        try {
            String chave = novaChave();
            gerarPdfDaVenda(chave);
            long inicio = System.currentTimeMillis();
            Stage opcoes = abrirOpcoes(chave);
            // No print action is fired here, so the printed file has to come from opening the
            // window alone.
            esperar(() -> impressoDesde(inicio), "print_nfce_direto nao imprimiu");
            naFx(() -> { opcoes.close(); return null; });
        } finally {
            cfg.setJsonCompanyLoaded(empresa);
        }
    }

    /** O PDF da NFC-e em xml_submit, a copia em tmp e a lista de arquivos da venda, como o ProcessNFC_e os deixa. */
    static String gerarPdfDaVenda(String chave) throws Exception {
        ConfigurationApp cfg = ConfigurationApp.getInstance();
        // Target is root_path + "/xml_submit/" + key + ".pdf".
        String nome = cfg.getConfigFile().getProperty("root_path") + "/xml_submit/" + chave + ".pdf";
        try (PDDocument doc = new PDDocument()) {
            PDPage pagina = new PDPage();
            doc.addPage(pagina);
            try (PDPageContentStream texto = new PDPageContentStream(doc, pagina)) {
                texto.beginText();
                texto.setFont(PDType1Font.COURIER, 10);
                texto.newLineAtOffset(20, 700);
                texto.showText("NFC-e " + chave);
                texto.endText();
            }
            doc.save(nome);
        }
        BeanFilesGeneratedOnSale arquivo = new BeanFilesGeneratedOnSale();
        arquivo.setDescription("Nota Fiscal Eletrônica do Consumidor");
        // The registered name is whatever copyFileToTmp returns, and the first test later looks
        // for that name in the open log.
        arquivo.setFileName(cfg.copyFileToTmp(nome));
        arquivo.setNFCe(true);
        // Clearing first leaves the NFC-e as the only file the window receives.
        cfg.getListFilesGeneratedSale().clear();
        cfg.getListFilesGeneratedSale().add(arquivo);
        return arquivo.getFileName();
    }

    static Stage abrirOpcoes(String chave) throws Exception {
        ConfigurationApp cfg = ConfigurationApp.getInstance();
        // The window gets the shared list and the key; it is then located by title, waiting up to
        // 15 seconds.
        depoisNaFx(() -> new ScreenPDV_OptionsSendPDF().showOptionsSendPDF(cfg.getListFilesGeneratedSale(), chave));
        return esperarTitulo(TITULO, 15000);
    }

    static String novaChave() {
        // Fixed parts plus the current millis modulo 1,000,000,000 padded to nine digits; for
        // example, a remainder of 123 gives "000000123" between "65001" and "1", so keys differ
        // unless made in the same millisecond or a multiple of that modulus apart.
        return String.format("NFe352612%s65001%09d1%08d0", "11222333000181", System.currentTimeMillis() % 1000000000L, 12345678);
    }

    static MenuItem item(SplitMenuButton b, String trecho) {
        // Matches on a substring of the item text; orElseThrow throws NoSuchElementException when
        // nothing matches, which fails the test.
        return b.getItems().stream().filter(i -> i.getText().contains(trecho)).findFirst().orElseThrow();
    }

    /** Digita o destino, clica "Enviar..." e devolve a mensagem que o PDV mostrou. */
    static String enviar(Stage opcoes, String destino) throws Exception {
        // E-mail and SMS both use the first TextField in the window, so each call overwrites the
        // previous destination.
        TextField campo = primeiro(opcoes, TextField.class, t -> true);
        Button enviar = botao(opcoes, "Enviar...");
        // The text is set before the button fires, so the send reads the new destination.
        naFx(() -> { campo.setText(destino); return null; });
        depoisNaFx(enviar::fire);
        // Returns the message the PDV showed, waiting up to 15 seconds.
        return fecharMensagem(15000);
    }

    static boolean impressoDesde(long inicio) throws Exception {
        if (!Files.isDirectory(SAIDA_IMPRESSORA)) {
            return false;
        }
        try (Stream<Path> s = Files.list(SAIDA_IMPRESSORA)) {
            // For example, inicio 10,000 accepts a file modified at 9,000 but not at 8,999, and an
            // empty file never counts.
            return s.anyMatch(p -> p.toFile().lastModified() >= inicio - 1000 && p.toFile().length() > 0);
        }
    }

    static Path ultimo(String tipo) throws Exception {
        try (Stream<Path> s = Files.list(RECEBIDOS.resolve(tipo))) {
            // The newest request is the greatest path in natural order, which holds only while
            // file names sort by arrival; an empty folder throws.
            return s.filter(p -> p.toString().endsWith(".json")).max(Comparator.naturalOrder()).orElseThrow();
        }
    }

    static JsonObject ler(Path p) throws Exception {
        return Json.createReader(new StringReader(Files.readString(p))).readObject();
    }

    static void esperar(Callable<Boolean> condicao, String falha) throws Exception {
        // Polls every 200 ms for up to 30 seconds; an exception thrown by the condition propagates
        // and ends the test at once.
        long fim = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < fim) {
            if (condicao.call()) {
                return;
            }
            Thread.sleep(200);
        }
        fail(falha);
    }
}
