/*
 * Drives the customer dialog (F5) end to end through real JavaFX windows. It finds a customer by
 * name or by CPF, chooses convenio, dependent and payment modalities, simulates installments, and
 * checks each item's discount percentage before and after the choice. One PDV stage is opened once
 * and shared by all tests, and each test starts from a new sale. Choices made in one test can
 * reach the next only through the controller singleton, which some tests check. Static helpers
 * locate controls by type and text and toggle checkboxes only when needed; the failure paths read
 * the message the PDV shows.
 */
package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static br.com.quabeto.pdv.PdvCaixa.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.quabeto.pdv.beans.BeanCustomerAccord;
import br.com.quabeto.pdv.beans.BeanCustomerDependents;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

/** Cliente (F5) por nome e por CPF, convenio e dependente, modalidades, simulacao das parcelas, descontos (EST_045). */
class ClienteTest {

    /**
     * Title fragment every test uses to wait for the customer dialog after F5.
     */
    static final String TITULO_CLIENTE = "Informar o cliente";
    /**
     * Main window shared by all tests in the class; set once in abrirPdv.
     */
    static Stage pdv;

    @BeforeAll
    static void abrirPdv() throws Exception {
        // Opened once for the whole class rather than per test, so the tests share this window and
        // the controller state behind it.
        pdv = abrir();
        abrirCofreDoPrimeiroLogin();
    }

    @BeforeEach
    void vendaNova() throws Exception {
        // Each test starts on a fresh sale, so item lines from an earlier test do not change the
        // percentages asserted here.
        novaVenda(pdv, 1);
    }

    @Test
    void clientePorNomeConvenioDependenteSimulacaoERecalculoDosDescontos() throws Exception {
        adicionarItem(pdv, "7891000001011"); // DIPIRONA, grupo GENERICOS: 10%
        assertTrue(linhas(pdv).get(0).getPercentual().startsWith("10"));

        tecla(pdv, KeyCode.F5);
        Stage cliente = esperarTela(TITULO_CLIENTE, 10000);
        digitarEEnter(primeiro(cliente, TextField.class, t -> true), "maria");
        Stage tabela = esperarTela("Resultado da consulta dos clientes", 10000);
        TableView<?> clientes = primeiro(tabela, TableView.class, t -> true);
        // Both conditions matter: the single row must be loaded and the table must own focus.
        // tecla fires the ENTER below at the focus owner, so a key sent earlier would reach
        // another control.
        esperar(() -> naFx(() -> clientes.getItems().size() == 1 && clientes.isFocused()), 20000);
        assertEquals("MARIA APARECIDA DA SILVA", naFx(() -> ((Map<?, ?>) clientes.getItems().get(0)).get("n_name")));
        tecla(tabela, KeyCode.ENTER);

        // Indexes follow scene-graph order in combo: the first combo is the convenio, the second
        // the dependent.
        ComboBox<BeanCustomerAccord> convenio = combo(cliente, 0);
        ComboBox<BeanCustomerDependents> dependente = combo(cliente, 1);
        // Two convenio entries are the blank row plus the customer's one convenio; the lists are
        // filled after the customer row is confirmed, not at once, hence the wait.
        esperar(() -> naFx(() -> convenio.getItems().size() == 2 && dependente.getItems().size() == 3), 20000);
        naFx(() -> {
            // Index 1 skips the blank first row.
            convenio.getSelectionModel().select(1);
            dependente.getSelectionModel().select(1);
            return null;
        });
        // convenio METALURGICA aceita 1,2,3,5,6: todas as ativas
        marcar(cliente, "DINHEIRO");
        marcar(cliente, "CONVENIO 30 DIAS");

        // The simulation link is found by its container: the first child of the link's parent must
        // be the CONVENIO 30 DIAS checkbox, which singles out that modality's link.
        Hyperlink simular = primeiro(cliente, Hyperlink.class, h -> h.getParent().getChildrenUnmodifiable().get(0) instanceof CheckBox
                && ((CheckBox) h.getParent().getChildrenUnmodifiable().get(0)).getText().contains("CONVENIO 30 DIAS"));
        // Fired without waiting because it opens the simulation window; if the handler waits on
        // that window, naFx would hold the test thread until it timed out.
        depoisNaFx(simular::fire);
        Stage parcelas = esperarTela("Simulação das datas", 10000);
        TableView<?> tabelaParcelas = primeiro(parcelas, TableView.class, t -> true);
        Map<?, ?> parcela = naFx(() -> (Map<?, ?>) tabelaParcelas.getItems().get(0));
        // Exactly one installment is expected for the 30-day modality.
        assertEquals(1, naFx(() -> tabelaParcelas.getItems().size()));
        assertEquals("380.00", parcela.get("n_saldo")); // limite 500 - 120 utilizados
        naFx(() -> {
            // Stage.close must run on the FX thread, hence naFx.
            parcelas.close();
            return null;
        });

        tecla(cliente, KeyCode.F4);
        // F4 confirms the dialog; waiting for it to close makes the PDV labels below reflect the
        // confirmed choice.
        esperar(() -> !cliente.isShowing(), 20000);
        // With two modalities checked (money and the 30-day convenio), the form shown is
        // MULTIPLAS.
        esperar(() -> temTexto(pdv, "MARIA APARECIDA DA SILVA [ Conv: METALURGICA PARCEIRA LTDA ] [ Forma: MULTIPLAS ]"), 20000);
        ControllerDataPDV dados = ControllerDataPDV.getInstance();
        // The chosen dependent is read from the controller singleton, the state the sale uses, not
        // from the dialog.
        assertEquals("JOSE DA SILVA NETO", naFx(() -> dados.getCustomerSelected().getSelectedDependent().getName()));
        // EST_045: o convenio da 15% em tudo
        esperar(() -> linhas(pdv).get(0).getPercentual().startsWith("15"), 20000);
    }

    /**
     * Checks the refusals of OK for a credit modality: no convenio, the blank convenio row, and no
     * customer.
     */
    @Test
    void cpfConvenioLimitaModalidadesEPrazoExigeClienteEConvenio() throws Exception {
        tecla(pdv, KeyCode.F5);
        Stage cliente = esperarTela(TITULO_CLIENTE, 10000);
        TextField campo = primeiro(cliente, TextField.class, t -> true);
        // A CPF fills the field with the customer name, as asserted below, and loads that
        // customer's convenios.
        digitarEEnter(campo, "16899535009");
        ComboBox<BeanCustomerAccord> convenio = combo(cliente, 0);
        esperar(() -> naFx(() -> convenio.getItems().size() == 2), 20000);
        assertEquals("JOAO CARLOS PEREIRA", naFx(campo::getText));

        // sem convenio escolhido, modalidade a prazo nao passa
        marcar(cliente, "CONVENIO 30 DIAS");
        Button ok = botao(cliente, "OK (F4)");
        depoisNaFx(ok::fire);
        assertTrue(esperarMensagem(5000).contains("Faltou informar convênio"));
        naFx(() -> {
            convenio.getSelectionModel().select(0); // a linha vazia do combo nao e convenio
            return null;
        });
        // The blank row counts as no convenio, so the same refusal is expected.
        depoisNaFx(ok::fire);
        assertTrue(esperarMensagem(5000).contains("Faltou informar convênio"));

        naFx(() -> {
            convenio.getSelectionModel().select(1); // PREFEITURA: so 1,3,5
            return null;
        });
        // Selecting this convenio disables the modalities it does not accept, while debit card
        // stays available.
        assertTrue(caixa(cliente, "CARTAO DE CREDITO").isDisabled());
        assertTrue(caixa(cliente, "CONVENIO 2X").isDisabled());
        assertFalse(caixa(cliente, "CARTAO DE DEBITO").isDisabled());
        // sem cliente, modalidade a prazo tambem nao passa
        depoisNaFx(botao(cliente, "Limpar dados")::fire);
        // After clearing, OK is expected to fail on the missing customer instead.
        depoisNaFx(ok::fire);
        assertTrue(esperarMensagem(5000).contains("Faltou informar cliente"));
        fechar(cliente);
        // Closing without confirming leaves no customer in the controller, so later tests start
        // without one.
        assertNull(ControllerDataPDV.getInstance().getCustomerSelected());
    }

    @Test
    void tirarOClienteDevolveOsDescontosSemEle() throws Exception {
        adicionarItem(pdv, "7891000001011"); // DIPIRONA: 10% sem cliente, 15% com o convenio da MARIA
        // Sets a customer whose convenio raises this item to 15%.
        escolherSoConvenio("52998224725");
        esperar(() -> linhas(pdv).get(0).getPercentual().startsWith("15"), 20000);

        tecla(pdv, KeyCode.F5);
        Stage cliente = esperarTela(TITULO_CLIENTE, 10000);
        Button limpar = botao(cliente, "Limpar dados");
        depoisNaFx(limpar::fire);
        marcar(cliente, "DINHEIRO");
        CheckBox convenio30 = caixa(cliente, "CONVENIO 30 DIAS");
        // fire toggles, so the 30-day modality is unchecked only when set; a credit modality with
        // no customer would be refused, as the previous test shows.
        naFx(() -> {
            if (convenio30.isSelected()) {
                convenio30.fire();
            }
            return null;
        });
        tecla(cliente, KeyCode.F4);
        esperar(() -> !cliente.isShowing(), 20000);
        // The placeholder text confirms no customer is selected and the single form is money.
        esperar(() -> temTexto(pdv, "<NENHUM SELECIONADO - F5> [ Forma: DINHEIRO ]"), 20000);
        esperar(() -> linhas(pdv).get(0).getPercentual().startsWith("10"), 20000);
    }

    @Test
    void cpfTemporarioDeImportacaoNaoEhAceito() throws Exception {
        tecla(pdv, KeyCode.F5);
        Stage cliente = esperarTela(TITULO_CLIENTE, 10000);
        digitarEEnter(primeiro(cliente, TextField.class, t -> true), "99990000026");
        assertTrue(esperarMensagem(5000).contains("Corrigir CPF"));
        ComboBox<BeanCustomerAccord> convenio = combo(cliente, 0);
        // Zero items, not even the blank row, shows the lookup stopped before loading convenios.
        assertEquals(0, naFx(() -> convenio.getItems().size()));
        fechar(cliente);
    }

    @Test
    void pagamentoAPrazoConfereSaldoDoConvenio() throws Exception {
        adicionarItem(pdv, "7891000001080"); // DORFLEX 19,90 - 5%
        adicionarItem(pdv, "7891000001011"); // DIPIRONA 8,90 - 10%
        escolherSoConvenio("16899535009"); // PREFEITURA: limite 300, usados 280
        String msg = finalizarComErro();
        // Worked check: 19.90 less 5% is 18.905 and 8.90 less 10% is 8.01, for a total of 26.915,
        // shown as 26.92. The balance is 300 minus 280, which is 20.00, so the single installment
        // does not fit.
        assertTrue(msg.contains("Cliente sem saldo suficiente para a parcela: 1/1 R$ 26.92 SALDO: (R$ 20.00 )"), msg);
    }

    @Test
    void pagamentoAPrazoRecusaClienteBloqueado() throws Exception {
        adicionarItem(pdv, "7891000001011");
        escolherSoConvenio("45317828791"); // ANA: situacao financeira bloqueada
        String msg = finalizarComErro();
        assertTrue(msg.contains("cliente com SITUAÇÃO FINANCEIRA BLOQUEADA"), msg);
    }

    /** F5: cliente pelo CPF, seu convenio e so a modalidade CONVENIO 30 DIAS. */
    static void escolherSoConvenio(String cpf) throws Exception {
        tecla(pdv, KeyCode.F5);
        Stage cliente = esperarTela(TITULO_CLIENTE, 10000);
        digitarEEnter(primeiro(cliente, TextField.class, t -> true), cpf);
        ComboBox<BeanCustomerAccord> convenio = combo(cliente, 0);
        // Waits for the blank row plus the one convenio before selecting index 1.
        esperar(() -> naFx(() -> convenio.getItems().size() == 2), 20000);
        naFx(() -> {
            convenio.getSelectionModel().select(1);
            return null;
        });
        CheckBox dinheiro = caixa(cliente, "DINHEIRO");
        // Money may already be checked, so it is unchecked only when set, leaving the 30-day
        // convenio as the sole modality.
        naFx(() -> {
            if (dinheiro.isSelected()) {
                dinheiro.fire();
            }
            return null;
        });
        marcar(cliente, "CONVENIO 30 DIAS");
        tecla(cliente, KeyCode.F4);
        // Returns only after the dialog has closed, so callers see the PDV with the customer
        // applied.
        esperar(() -> !cliente.isShowing(), 20000);
    }

    /** F4 no PDV e F4 nas formas de pagamento: devolve a inconsistencia mostrada e fecha as formas. */
    static String finalizarComErro() throws Exception {
        tecla(pdv, KeyCode.F4);
        Stage pagamentos = esperarTela("Formas de pagamento", 10000);
        tecla(pagamentos, KeyCode.F4);
        // The first F4 opens the payment forms and the second tries to finish; the message is read
        // before the forms window is closed.
        String msg = esperarMensagem(10000);
        fechar(pagamentos);
        return msg;
    }

    static CheckBox caixa(Stage janela, String modalidade) throws Exception {
        // Substring match on the checkbox text; the first match in traversal order wins.
        return primeiro(janela, CheckBox.class, c -> c.getText().contains(modalidade));
    }

    static void digitarEEnter(TextField campo, String texto) throws Exception {
        digitar(campo, texto);
        soltar(campo, KeyCode.ENTER);
    }

    @SuppressWarnings("unchecked")
    static <T> ComboBox<T> combo(Stage janela, int indice) throws Exception {
        // A raw ComboBox list, hence the unchecked cast to the caller's item type; an index past
        // the combos found throws IndexOutOfBoundsException.
        List<ComboBox> combos = achar(janela, ComboBox.class, c -> true);
        return combos.get(indice);
    }

    /** Marca a modalidade (clique), se ainda nao marcada. */
    static void marcar(Stage janela, String modalidade) throws Exception {
        CheckBox cb = primeiro(janela, CheckBox.class, c -> c.getText().contains(modalidade));
        naFx(() -> {
            // fire toggles the box, so checking the state first makes repeated calls harmless.
            if (!cb.isSelected()) {
                cb.fire();
            }
            return null;
        });
    }
}
