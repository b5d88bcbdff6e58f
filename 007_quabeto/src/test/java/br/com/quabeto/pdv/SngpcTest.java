/*
 * Exercises the extra-information window that opens when a lot-controlled, prescription-tracked
 * product is added. Each test starts a fresh sale, scans an EAN and presses "Adicionar item" to
 * reach the window, then fills it in. lote picks a lot and quantity and applies them, and
 * noDaColuna finds each input as the row-1 node in the grid column whose label starts with the
 * given text. The first test completes a valid item and checks the fields stored on it. The second
 * checks refusals for a missing lot, a quantity above stock and an expired prescription, and that
 * closing the window leaves the sale empty.
 */
package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static br.com.quabeto.pdv.PdvCaixa.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.quabeto.components.IntegerField_Own;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.beans.BeanProductLot;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/** Item de lote/SNGPC abre a tela de informacoes do item: lotes, receita, prescritor (EST_025 e EST_024). */
class SngpcTest {

    static final String TITULO_SNGPC = "Informações extras necessárias para esse produto";
    /**
     * Dates are typed as two-digit day, two-digit month and four-digit year, separated by slashes.
     */
    static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * One PDV window, opened once, serves every test in the class.
     */
    static Stage pdv;

    @BeforeAll
    static void abrirPdv() throws Exception {
        pdv = abrir();
        abrirCofreDoPrimeiroLogin();
    }

    @BeforeEach
    void vendaNova() throws Exception {
        // Each test starts from a new sale, which the second test relies on when it asserts that
        // the item list is empty.
        novaVenda(pdv, 1);
    }

    @Test
    void itemControladoComLoteReceitaPrescritorEPaciente() throws Exception {
        Stage sngpc = abrirTelaDoItem("7891000001035"); // CLONAZEPAM: lotes + SNGPC, Notificacao B, receita de 30 dias
        // Picks the first lot with quantity 2; the test later expects quantity 2 and lot CLZ2401
        // on the item.
        lote(sngpc, 0, 2);
        // Three days back is inside the 30-day validity noted for this product.
        digitar(campo(sngpc, "Data da prescrição"), LocalDate.now().minusDays(3).format(DATA));
        digitar(campo(sngpc, "Nr Receita"), "SP123456");
        digitar(campo(sngpc, "Informe o prescritor"), "CARLOS");
        Button procurar = botao(sngpc, "Procurar");
        // Fired through depoisNaFx because the search opens another window, which is then awaited
        // by title.
        depoisNaFx(procurar::fire);
        Stage prescritores = esperarTela("Resultado da consulta dos prescritores", 10000);
        TableView<?> tabela = primeiro(prescritores, TableView.class, t -> true);
        // Waits for exactly one row and a focused table, so the ENTER that follows picks that row.
        esperar(() -> naFx(() -> tabela.getItems().size() == 1 && tabela.isFocused()), 20000);
        tecla(prescritores, KeyCode.ENTER); // escolhe: EST_024 pelo id
        TextField prescritor = campo(sngpc, "Informe o prescritor");
        esperar(() -> naFx(() -> prescritor.getText().equals("CARLOS ALBERTO SOUZA")), 20000);
        digitar(campo(sngpc, "Nome completo do comprador"), "PEDRO COMPRADOR");
        digitar(campo(sngpc, "Documento"), "123456789");
        digitar(campo(sngpc, "Nome completo do(a) paciente"), "PAULA PACIENTE");
        digitar(campo(sngpc, "Dt. Nascimento"), "10/02/1980");
        // Index 1 is chosen here, and the stored patient sex is later expected to be 1.
        ComboBox<?> sexo = (ComboBox<?>) noDaColuna(sngpc, "Sexo paciente");
        naFx(() -> {
            sexo.getSelectionModel().select(1);
            return null;
        });

        tecla(sngpc, KeyCode.F4);
        // The item joins the sale only after F4 accepts the window, so the wait is on the list
        // size.
        esperar(() -> ControllerDataPDV.getInstance().getListProductsPDV().size() == 1, 20000);
        BeanProduct item = ControllerDataPDV.getInstance().getListProductsPDV().get(0);
        assertEquals(2, item.getQtdeSale());
        // The lot that was used is the first one with a sale quantity above zero.
        assertEquals("CLZ2401", item.getListLots().stream().filter(l -> l.getQtde_sale() > 0).findFirst().get().getLote());
        assertEquals(1, item.getSngpc_Prescritor().getId_cfg120());
        assertEquals("123456/SP", item.getSngpc_Prescritor().getCongregation());
        assertEquals(2, item.getSngpc_Tipo_Receita());
        assertEquals("SP123456", item.getSngpc_Num_Receita());
        assertEquals("PAULA PACIENTE", item.getSngpc_Nome_Paciente());
        assertEquals(1, item.getSngpc_Sexo_Paciente());
        assertEquals("PEDRO COMPRADOR", item.getSngpc_Compr_Nome());
        // The sale grid shows the quantity as text, so it is compared as "2".
        assertEquals("2", linhas(pdv).get(0).getQtde());
    }

    @Test
    void loteAcimaDoSaldoEReceitaVencidaSaoRecusados() throws Exception {
        Stage sngpc = abrirTelaDoItem("7891000001042"); // AMOXICILINA: lote AMX2501 com 18, receita de 10 dias
        // F4 with no lot applied must give the missing-lot message.
        tecla(sngpc, KeyCode.F4);
        assertTrue(esperarMensagem(5000).contains("Selecione o lote e informe a quantidade"));
        // Nineteen is one more than the 18 units in the lot, so the message must name the stock
        // balance.
        lote(sngpc, 0, 19);
        assertTrue(esperarMensagem(5000).contains("SALDO ESTOQUE ATUAL: 18"));
        lote(sngpc, 0, 3);
        // Eleven days back exceeds the 10-day validity, so F4 is refused even with all the other
        // fields filled.
        digitar(campo(sngpc, "Data da prescrição"), LocalDate.now().minusDays(11).format(DATA));
        digitar(campo(sngpc, "Nome completo do comprador"), "PEDRO COMPRADOR");
        digitar(campo(sngpc, "Documento"), "123456789");
        digitar(campo(sngpc, "Nome completo do(a) paciente"), "PAULA PACIENTE");
        digitar(campo(sngpc, "Dt. Nascimento"), "10/02/1980");
        tecla(sngpc, KeyCode.F4);
        assertTrue(esperarMensagem(5000).contains("validade máxima de 10 dias"));
        tecla(sngpc, KeyCode.ESCAPE);
        // This message arrives after the item window closes, and the item must not be left in the
        // sale.
        assertTrue(esperarMensagem(5000).contains("Pendência SNGPC")); // depois de fechar a tela do item
        assertFalse(naFx(sngpc::isShowing));
        assertTrue(ControllerDataPDV.getInstance().getListProductsPDV().isEmpty());
    }

    /** Codigo de barras + "Adicionar item": o item com pendencias abre a tela de informacoes. */
    static Stage abrirTelaDoItem(String ean) throws Exception {
        ler(pdv, ean);
        // Waits for the scanned product to be selected before pressing "Adicionar item".
        esperar(() -> ControllerDataPDV.getInstance().getBeanProductSelected() != null, 20000);
        Button adicionar = botao(pdv, "Adicionar item");
        depoisNaFx(adicionar::fire);
        return esperarTela(TITULO_SNGPC, 10000);
    }

    /** Escolhe o lote da lista, informa a quantidade e "Aplicar". */
    static void lote(Stage sngpc, int indice, int qtde) throws Exception {
        @SuppressWarnings("unchecked")
        ComboBox<BeanProductLot> lotes = (ComboBox<BeanProductLot>) noDaColuna(sngpc, "Selecione o lote");
        IntegerField_Own quantidade = (IntegerField_Own) noDaColuna(sngpc, "Quantidade");
        Button aplicar = botao(sngpc, "Aplicar");
        naFx(() -> {
            lotes.getSelectionModel().select(indice);
            // Lot and quantity are set in one FX call, before "Aplicar" fires.
            quantidade.setAmount(qtde);
            return null;
        });
        depoisNaFx(aplicar::fire);
    }

    static TextField campo(Stage janela, String rotulo) throws Exception {
        return (TextField) noDaColuna(janela, rotulo);
    }

    /** O campo embaixo do rotulo (linha 1 da mesma coluna da grade), como a tela os arruma. */
    static Node noDaColuna(Stage janela, String rotulo) throws Exception {
        // The label must start with the given text and sit directly in a GridPane; the first match
        // in the window wins.
        Label l = primeiro(janela, Label.class, x -> x.getText() != null && x.getText().startsWith(rotulo) && x.getParent() instanceof GridPane);
        return naFx(() -> {
            // GridPane treats a missing column index as 0, so null is compared as 0; a node with
            // no row index is skipped, since only an explicit row 1 counts.
            Integer coluna = GridPane.getColumnIndex(l);
            for (Node n : l.getParent().getChildrenUnmodifiable()) {
                Integer c = GridPane.getColumnIndex(n), linha = GridPane.getRowIndex(n);
                if ((c == null ? 0 : c) == (coluna == null ? 0 : coluna) && linha != null && linha == 1) {
                    return n;
                }
            }
            // Thrown inside the FX call when the label's column has no node in row 1.
            throw new AssertionError("Sem campo para " + rotulo);
        });
    }
}
