/*
 * Drives PBM sales end to end through the real PDV window, as an operator would: F10 picks a PBM
 * flow, its screens and prescription dialogs add items, and F4 validates the sale and opens the
 * payments window. emitirNFCe then pays the rest in cash and returns the receipt PDF text joined
 * with the NFC-e XML. abrirPDV runs once before any test: it starts whatever services are not
 * already listening, logs in and opens ScreenPDV. The static pdv and janela fields are then shared
 * by every test. The helpers wait by polling, so each step blocks until the screen it expects
 * appears or a timeout fails the test.
 */
package br.com.quabeto.pbm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabeto.pdv.FxTestes;
import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.pdv.beans.BeanFilesGeneratedOnSale;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.controller.ControllerDataPBM;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.main.MainApp;
import br.com.quabeto.pdv.screens.ScreenPDV;
import br.com.quabeto.stubs.pbm.PBMStandIn;
import br.com.quabeto.stubs.sefaz.SefazStandIn;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Vendas PBM no PDV como o operador as faz: F10, telas de cada PBM, itens na venda, F4,
 * pagamentos e a NFC-e emitida. Usa os stand-ins do servidor (company.json com pbm_001/002/003 e as modalidades
 * dos PBM), da SEFAZ e dos PBM (stubs/pbm; gbasmsb.exe em /quabeto/app/lib/pbm_001).
 */
class PBMTest {

    /**
     * Opened once in abrirPDV and reused by all tests, so the tests share one PDV window and one
     * sale controller.
     */
    static ScreenPDV pdv;
    static Stage janela;

    @BeforeAll
    static void abrirPDV() throws Exception {
        FxTestes.iniciarFx();
        FxTestes.iniciarServidor();
        // Each probe connects and closes at once. A refused connection means nothing listens on
        // that port, and only then is the server started, so one already started earlier in the
        // same JVM is reused.
        try (Socket s = new Socket("127.0.0.1", 80)) {
        } catch (Exception e) {
            SefazStandIn.main(new String[0]);
        }
        try (Socket s = new Socket("127.0.0.1", PBMStandIn.PORTA)) {
        } catch (Exception e) {
            PBMStandIn.main(new String[0]);
        }
        // sem restos de outras execucoes: ultimo erro de envio (mostrado a cada venda nova) e pendencia do Portal
        new File("/quabeto/app/err_server_sending_json.log").delete();
        // delete() just returns false when the file is absent, so a machine without leftovers is
        // fine.
        new File("/quabeto/app/log/pbm_003/confirmTransaction.info").delete();
        // cofre (safe box) que o F4 exige: servidor H2 do LiveService e as tabelas que o 002 cria
        try (Socket s = new Socket("127.0.0.1", 9095)) {
        } catch (Exception e) {
            // -ifNotExists lets the JDBC connection below create the database on first connect,
            // which an H2 TCP server otherwise refuses for remote clients.
            Server.createTcpServer("-tcpPort", "9095", "-tcpAllowOthers", "-ifNotExists").start();
        }
        try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:9095//quabeto/app/local_db/database_safe_box", "sa", "")) {
            // Both tables get the same columns, and IF NOT EXISTS leaves existing tables and their
            // rows untouched on reruns.
            for (String t : new String[] { "quabeto_json_submit", "quabeto_xml_submit" }) {
                c.createStatement().execute("CREATE TABLE IF NOT EXISTS \"" + t + "\" (\"id\" VARCHAR(47) PRIMARY KEY, \"cnpj\" VARCHAR(14),"
                        + " \"enviado\" INTEGER, \"data_to_send\" TEXT, \"dh_insert\" TIMESTAMP(2), \"dt_envio\" TIMESTAMP(2))");
            }
        }
        // login como o Login faz: sessao e company.json do servidor
        ConfigurationApp cfg = ConfigurationApp.getInstance();
        // Must come before the getProperty call below, which reads url_app from the file loaded
        // here.
        cfg.loadConfigurationFile("/quabeto/app/app_configs.cfg");
        CommServerApplication srv = CommServerApplication.getInstance();
        String url = cfg.getConfigFile().getProperty("url_app");
        // The order is kept on purpose: setSessionSucessLogin stores the session in cfg before
        // formatParametersLoadDadosPDV(cfg) formats the company request from that same cfg.
        cfg.setSessionSucessLogin(srv.parserResultServerToJson(srv.sendDataToServer(url, "/001_Session/CreateSession",
                srv.formatParametersLogin(cfg, "12345678909", "1234"), null)), "12345678909");
        cfg.setJsonCompanyLoaded(srv.parserResultServerToJson(srv.sendDataToServer(url, "/001_Session/MainEntranceNoTransaction",
                "cmd=CFG_011_INFO_PDV", srv.formatParametersLoadDadosPDV(cfg))));
        CommLocalDB.getInstance().createAndValidateConnectionWarrantyDB();

        pdv = new ScreenPDV();
        // Runs on the FX thread, where an exception is only printed. A failed start therefore
        // shows up as the 20-second timeout of esperarTitulo below, not as the exception itself.
        FxTestes.depoisNaFx(() -> {
            try {
                Stage stage = new Stage();
                stage.setTitle("PDV QUABETO");
                stage.setScene(pdv.createComponents(new MainApp()));
                pdv.setStageScreen(stage);
                pdv.initPDV();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        janela = FxTestes.esperarTitulo("PDV QUABETO", 20000);
    }

    @AfterAll
    static void fecharPDV() throws Exception {
        // The close is queued on the FX thread, and the wait then polls isShowing through naFx for
        // up to esperar's 30 seconds.
        FxTestes.depoisNaFx(janela::close);
        esperar(() -> !FxTestes.naFx(janela::isShowing));
    }

    @Test
    void j19_funcionalCard() throws Exception {
        // The first attempt uses an authorization the service does not know and must end in the
        // not-found message. The second, 1002003, leads to two prescription dialogs, and two items
        // are awaited.
        opcaoF10("Iniciar venda no FUNCIONAL CARD");
        autorizacaoFuncional("9999999");
        assertTrue(FxTestes.fecharMensagem(10000).contains("não localizou a autorização"));

        opcaoF10("Iniciar venda no FUNCIONAL CARD");
        autorizacaoFuncional("1002003");
        preencherReceita(false);
        preencherReceita(false);
        esperar(() -> venda().getListProductsPDV().size() == 2);

        // preço PBM: PMC 8,90 com 30% = 6,23 (x2) e 19,90 com 30% = 13,93; o cartão paga a metade
        assertEquals(26.39, venda().getLiquidSumSale().doubleValue(), 0.001);
        assertEquals(13.20, pagamento(2).getBd_Value().doubleValue(), 0.001);

        // NFC-e: confirma a transação, o cartão vai no pagamento e o comprovante sai no PDF
        String nota = emitirNFCe(finalizar());
        assertTrue(nota.contains("AUTORIZACAO: 1002003"));
        assertTrue(nota.contains("<detPag><tPag>05</tPag><vPag>13.20</vPag></detPag>"));
    }

    @Test
    void j20_portalDrogaria() throws Exception {
        // This file marks a pending Portal transaction. It must appear after F4 and be gone once
        // the sale is confirmed or cancelled.
        File pendencia = new File("/quabeto/app/log/pbm_003/confirmTransaction.info");

        opcaoF10("Iniciar venda Portal da Drogaria");
        autorizacaoPortal("EPHARMA", "123456", false);
        esperar(() -> venda().getListProductsPDV().size() == 2);

        // F4: 0200 antes dos pagamentos; o reembolso da operadora (3,00 x 2) vira pagamento fixo
        Stage pagamentos = finalizar();
        assertTrue(pendencia.exists());
        assertEquals(6.00, pagamento(3).getBd_Value().doubleValue(), 0.001);
        // After F4, the authorized item carries a 20% user discount.
        assertEquals(20.0, venda().getProductByGTIN("7891000001080").getPercentDiscountUser(), 0.001);

        // depois da NFC-e: 0202 e o comprovante no PDF
        assertTrue(emitirNFCe(pagamentos).contains("PAGO PELA OPERADORA R$ 6.00"));
        assertFalse(pendencia.exists());

        // venda confirmada (0200) e abandonada: a próxima venda anula a transação (0420)
        opcaoF10("Iniciar venda Portal da Drogaria");
        // This time the card box is ticked and only one item comes back. The payments window is
        // then closed without paying, so the confirmed transaction is left pending and the
        // cancellation path runs.
        autorizacaoPortal("VIDALINK", "6098765432109876", true);
        esperar(() -> venda().getListProductsPDV().size() == 1);
        pagamentos = finalizar();
        assertTrue(pendencia.exists());
        // The true argument makes fecharPagamentos dismiss the question asked for a confirmed PBM
        // sale. The next message reports that the earlier operation was cancelled.
        fecharPagamentos(pagamentos, true);
        assertTrue(FxTestes.fecharMensagem(20000).contains("Operação anterior cancelada"));
        assertFalse(pendencia.exists());
        // The controller's PBM service is cleared once the cancellation finishes, so the next test
        // starts without an active PBM.
        esperar(() -> ControllerDataPBM.getInstance().getInstanceServicePBM() == null);
    }

    @Test
    void j21_farmaciaPopular() throws Exception {
        opcaoF10("Obter ID do computador");
        Stage id = FxTestes.esperarTitulo("Texto para copiar", 20000);
        // The window shows text to copy; only its FP- prefix is checked.
        assertTrue(FxTestes.primeiro(id, TextArea.class, t -> true).getText().startsWith("FP-"));
        // Closed through naFx, so the close has finished before the next F10.
        FxTestes.naFx(() -> { id.close(); return null; });

        opcaoF10("Iniciar venda no Farmácia POPULAR");
        // Rather than waiting for a window, this flow waits until the controller's service has the
        // Farmácia Popular type.
        esperar(() -> ControllerDataPBM.getInstance().getInstanceServicePBM() instanceof PBM_Farmacia_Popular);

        // item pelo código de barras, quantidade 2 (60 comprimidos), dados da receita
        TextField busca = FxTestes.primeiro(janela, TextField.class, t -> "textField_Top_Search".equals(t.getId()));
        // The barcode goes into the top search box and ENTER confirms it. The PDV then moves focus
        // to the quantity field, which is awaited before 2 is typed.
        FxTestes.naFx(() -> { busca.setText("7891000001097"); busca.requestFocus(); return null; });
        FxTestes.tecla(janela, KeyCode.ENTER);
        TextField qtde = FxTestes.primeiro(janela, TextField.class, t -> "textField_Number".equals(t.getId()));
        esperar(() -> FxTestes.naFx(qtde::isFocused));
        FxTestes.naFx(() -> { qtde.setText("2"); return null; });
        // Three ENTERs walk through quantity, discount and item total. The 300 ms pause gives the
        // PDV time to move focus before the next key, and the prescription dialog follows.
        for (int i = 0; i < 3; i++) {
            FxTestes.tecla(janela, KeyCode.ENTER);
            Thread.sleep(300);
        }
        preencherReceita(true);
        esperar(() -> venda().getListProductsPDV().size() == 1);

        // F4: solicitação ao módulo, tela do resultado, subsídio na venda
        FxTestes.tecla(janela, KeyCode.F4);
        // F4 here queries the module and shows its result window, awaited for up to 30 s.
        Stage resultado = FxTestes.esperarTitulo("FARMÁCIA POPULAR", 30000);
        assertTrue(FxTestes.temTexto(resultado, "MARIA APARECIDA DA SILVA"));
        assertTrue(FxTestes.temTexto(resultado, "Subsídio R$ 12.00"));
        Button avancar = FxTestes.botao(resultado, "Avançar e finalizar");
        FxTestes.depoisNaFx(avancar::fire);
        // Uses the same match as finalizar: any other window containing a "Finalizar (F4)" text.
        Stage pagamentos = FxTestes.esperarJanela(s -> s != janela && temTextoSemFx(s, "Finalizar (F4)"), 20000);
        assertEquals(12.00, pagamento(1).getBd_Value().doubleValue(), 0.001);
        // A 12.00 subsidy over 2 units gives 6.00 per unit.
        assertEquals(6.00, venda().getProductByGTIN("7891000001097").getValueSubsidyForSaleUnit(), 0.001);

        // NFC-e: o subsídio vai na nota e a confirmação traz o comprovante
        String nota = emitirNFCe(pagamentos);
        assertTrue(nota.contains("<detPag><tPag>05</tPag><vPag>12.00</vPag></detPag>"));
        assertTrue(nota.contains("TOTAL PAGO PELO MINISTERIO DA SAUDE R$ 12.00"));
    }

    // ---------------------------------------------------------------- apoio

    interface Condicao {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 200 ms for up to 30 s. If the condition itself throws, the exception is not
     * retried and ends the wait at once.
     */
    static void esperar(Condicao c) throws Exception {
        long fim = System.currentTimeMillis() + 30000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("Condicao nao atingida");
            }
            Thread.sleep(200);
        }
    }

    static ControllerDataPDV venda() {
        return ControllerDataPDV.getInstance();
    }

    /** Pagamento fixado pelo PBM (processo especifico 1, 2 ou 3). */
    static BeanPayment pagamento(int processo) {
        // Returns the first selected payment that is fixed on the sale and has that specific
        // process. The test fails when none matches.
        for (BeanPayment p : venda().getListPaymentsSelected()) {
            if (p.isFixOnSale() && p.getSpecificProcess() == processo) {
                return p;
            }
        }
        throw new AssertionError("Sem pagamento PBM " + processo);
    }

    /** Texto num Labeled da janela, ja na thread do FX (filtro de esperarJanela). */
    static boolean temTextoSemFx(Stage s, String parte) {
        // A stage whose scene is still null counts as not matching instead of throwing.
        return s.getScene() != null && temTexto(s.getScene().getRoot(), parte);
    }

    static boolean temTexto(Node n, String parte) {
        // Searches depth-first: a Labeled is tested on its own text first, then any Parent is
        // searched through its children. Text nested inside panes is therefore found too.
        if (n instanceof Labeled && ((Labeled) n).getText() != null && ((Labeled) n).getText().contains(parte)) {
            return true;
        }
        return n instanceof Parent && ((Parent) n).getChildrenUnmodifiable().stream().anyMatch(f -> temTexto(f, parte));
    }

    static void teclaEm(Node n, KeyCode k) {
        // The event is fired at the node itself rather than at the window, so it reaches the table
        // whichever node holds focus. It is a KEY_RELEASED event only, with no pressed event
        // before it.
        FxTestes.depoisNaFx(() -> Event.fireEvent(n, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", k, false, false, false, false)));
    }

    /** F10 e a opcao escolhida na lista de opcoes gerais. */
    @SuppressWarnings("unchecked")
    static void opcaoF10(String texto) throws Exception {
        FxTestes.tecla(janela, KeyCode.F10);
        // The options list is recognised as any other window whose scene contains a .table-view
        // node, awaited for up to 20 s.
        Stage opcoes = FxTestes.esperarJanela(s -> s != janela && s.getScene() != null
                && s.getScene().getRoot().lookup(".table-view") != null, 20000);
        TableView<Map<String, Object>> tabela = FxTestes.primeiro(opcoes, TableView.class, t -> true);
        FxTestes.naFx(() -> {
            // Every row whose n_name contains the text is selected in turn. With TableView's
            // default single selection the last match stays selected, and with no match ENTER is
            // sent with nothing chosen.
            for (Map<String, Object> linha : tabela.getItems()) {
                if (linha.get("n_name").toString().contains(texto)) {
                    tabela.getSelectionModel().select(linha);
                }
            }
            return null;
        });
        teclaEm(tabela, KeyCode.ENTER);
    }

    static void autorizacaoFuncional(String numero) throws Exception {
        Stage w = FxTestes.esperarTitulo("Funcional Card", 20000);
        TextField campo = FxTestes.primeiro(w, TextField.class, t -> true);
        // The authorization goes into the window's first text field, which gets focus so that the
        // following ENTER reaches it.
        FxTestes.naFx(() -> { campo.setText(numero); campo.requestFocus(); return null; });
        FxTestes.tecla(w, KeyCode.ENTER);
    }

    @SuppressWarnings("unchecked")
    static void autorizacaoPortal(String operadora, String numero, boolean cartao) throws Exception {
        Stage w = FxTestes.esperarTitulo("Portal da Drogaria", 20000);
        ComboBox<String> combo = FxTestes.primeiro(w, ComboBox.class, c -> true);
        CheckBox porCartao = FxTestes.primeiro(w, CheckBox.class, c -> c.getText().startsWith("Quero"));
        TextField nsu = FxTestes.primeiro(w, TextField.class, t -> "textField_Number".equals(t.getId()));
        FxTestes.naFx(() -> {
            // Items are compared after trimming; an operator missing from the list leaves the
            // combo unchanged.
            combo.getItems().stream().filter(o -> o.trim().equals(operadora)).findFirst().ifPresent(combo::setValue);
            porCartao.setSelected(cartao);
            nsu.setText(numero);
            return null;
        });
        // campos da operadora (TCTB_OPR.txt): CPF do paciente e receita retida
        for (TextField f : FxTestes.achar(w, TextField.class, t -> "field_1".equals(t.getId()))) {
            FxTestes.naFx(() -> { f.setText("52998224725"); return null; });
        }
        FxTestes.tecla(w, KeyCode.F4);
    }

    /** Tela de dados extras do item: tipo, data e prescritor da receita, comprador e, se for o caso, uso continuo. */
    @SuppressWarnings("unchecked")
    static void preencherReceita(boolean usoContinuo) throws Exception {
        Stage w = FxTestes.esperarTitulo("Informações extras", 30000);
        // Each field is found by the label text above it (see campo), so a changed label text
        // makes the lookup fail.
        ComboBox<Object> tipo = campo(w, "Tipo da receita", ComboBox.class);
        TextField data = campo(w, "Data da prescrição", TextField.class);
        TextField prescritor = campo(w, "Informe o prescritor ou Número do Conselho", TextField.class);
        TextField comprador = campo(w, "Nome completo do comprador", TextField.class);
        TextField documento = campo(w, "Documento", TextField.class);
        FxTestes.naFx(() -> {
            tipo.getSelectionModel().select(0);
            // A date the screen already filled in is kept; only an empty field gets today's date
            // as dd/MM/yyyy.
            if (data.getText().isEmpty()) {
                data.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
            }
            comprador.setText("MARIA APARECIDA DA SILVA");
            documento.setText("52998224725");
            prescritor.setText("123456");
            return null;
        });
        // The prescriber search opens its own result window. Its table fills after the window
        // appears, hence the wait for a non-empty list before the first row is selected.
        Button procurar = FxTestes.botao(w, "Procurar...");
        FxTestes.depoisNaFx(procurar::fire);
        Stage lista = FxTestes.esperarTitulo("Resultado da consulta dos prescritores", 20000);
        TableView<Object> prescritores = FxTestes.primeiro(lista, TableView.class, t -> true);
        esperar(() -> FxTestes.naFx(() -> !prescritores.getItems().isEmpty()));
        FxTestes.naFx(() -> { prescritores.getSelectionModel().select(0); return null; });
        teclaEm(prescritores, KeyCode.ENTER);
        // ENTER on the list closes it. The close is awaited before the continuous-use fields of
        // the extra-data window are filled.
        esperar(() -> !FxTestes.naFx(lista::isShowing));

        if (usoContinuo) {
            TextField diaria = campo(w, "Qtd Diária", TextField.class);
            TextField prescrita = campo(w, "Qtd.Prescrita", TextField.class);
            DatePicker fim = campo(w, "Final do tratamento", DatePicker.class);
            TextField telefone = campo(w, "Telefone", TextField.class);
            FxTestes.naFx(() -> {
                diaria.setText("2");
                prescrita.setText("60");
                // 60 prescribed units at 2 a day last 30 days, which matches this end date.
                fim.setValue(LocalDate.now().plusDays(30));
                telefone.setText("11987654321");
                return null;
            });
        }
        FxTestes.tecla(w, KeyCode.F4);
        // Waiting for the dialog to close keeps the next step from finding fields in this window.
        esperar(() -> !FxTestes.naFx(w::isShowing));
    }

    /** Componente abaixo do rotulo, na mesma coluna de uma grade da tela. */
    static <T extends Node> T campo(Stage w, String rotulo, Class<T> tipo) throws Exception {
        // Each GridPane of the window is tried in turn. The result is a node of the requested type
        // whose column index equals the label's and whose row index is exactly 1. Example: a label
        // at column 3 matches the TextField at column 3, row 1. A node with no row index set never
        // matches, while two nodes with no column index set do count as the same column.
        for (GridPane g : FxTestes.achar(w, GridPane.class, x -> true)) {
            T achado = FxTestes.naFx(() -> {
                for (Node r : g.getChildren()) {
                    if (r instanceof Label && rotulo.equals(((Label) r).getText())) {
                        for (Node n : g.getChildren()) {
                            if (tipo.isInstance(n) && Objects.equals(GridPane.getColumnIndex(n), GridPane.getColumnIndex(r))
                                    && Objects.equals(GridPane.getRowIndex(n), 1)) {
                                return tipo.cast(n);
                            }
                        }
                    }
                }
                return null;
            });
            if (achado != null) {
                return achado;
            }
        }
        throw new AssertionError("Campo nao encontrado: " + rotulo);
    }

    /** F4 na venda: validacoes do PBM e a tela de pagamentos (onde o job da NFC-e continua). */
    static Stage finalizar() throws Exception {
        FxTestes.tecla(janela, KeyCode.F4);
        // F4 first runs the PBM validations; then any other window containing "Finalizar (F4)" is
        // awaited for up to 30 s.
        return FxTestes.esperarJanela(s -> s != janela && temTextoSemFx(s, "Finalizar (F4)"), 30000);
    }

    /** Pagamentos: o restante em dinheiro e F4; devolve o texto do PDF da NFC-e emitida e o seu XML. */
    static String emitirNFCe(Stage pagamentos) throws Exception {
        // Fixed payments added by the PBM are summed and subtracted from the net total, and the
        // remainder is rounded to cents. In j19: 26.39 - 13.20 = 13.19.
        double fixos = 0;
        for (BeanPayment p : venda().getListPaymentsSelected()) {
            fixos += p.isFixOnSale() ? p.getBd_Value().doubleValue() : 0;
        }
        double restante = Math.round((venda().getLiquidSumSale().doubleValue() - fixos) * 100) / 100.0;
        // The first enabled currency field in the window is taken as the cash field.
        CurrencyField_Own dinheiro = FxTestes.primeiro(pagamentos, CurrencyField_Own.class, c -> !c.isDisabled());
        FxTestes.naFx(() -> { dinheiro.setAmount(restante); dinheiro.requestFocus(); return null; });
        FxTestes.tecla(pagamentos, KeyCode.F4);
        // Emission goes through the SEFAZ service, so the generated-PDF dialog gets up to 60 s.
        Stage opcoes = FxTestes.esperarTitulo("PDF(s) gerado", 60000);
        // Reads the first generated file flagged as NFC-e; get() throws when the list holds none.
        File pdf = new File(ConfigurationApp.getInstance().getListFilesGeneratedSale().stream()
                .filter(BeanFilesGeneratedOnSale::isNFCe).findFirst().get().getFileName());
        String texto;
        try (PDDocument d = PDDocument.load(pdf)) {
            texto = new PDFTextStripper().getText(d);
        }
        // The XML is read from the file with the PDF's name and .xml in place of .pdf, and
        // appended after the PDF text.
        texto += Files.readString(Path.of("/quabeto/app/xml_submit", pdf.getName().replace(".pdf", ".xml")));
        FxTestes.naFx(() -> { opcoes.close(); return null; });
        return texto;
    }

    /** Fecha a tela de pagamentos como o botao X da janela (pergunta do PBM confirmado respondida com OK). */
    static void fecharPagamentos(Stage pagamentos, boolean pergunta) throws Exception {
        FxTestes.depoisNaFx(() -> {
            // Stage.close() alone does not fire WINDOW_CLOSE_REQUEST. The event is fired first so
            // the window's close handler runs as it would for the X button.
            pagamentos.fireEvent(new WindowEvent(pagamentos, WindowEvent.WINDOW_CLOSE_REQUEST));
            pagamentos.close();
        });
        if (pergunta) {
            // Only when pergunta is true is a message awaited and dismissed, within 10 s.
            FxTestes.fecharMensagem(10000);
        }
        esperar(() -> !FxTestes.naFx(pagamentos::isShowing));
    }
}
