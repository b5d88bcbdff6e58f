/*
 * Adds an item that has cross-selling, then checks the suggestion window's header and group order.
 * It picks two suggestions and confirms each one as it is brought into item editing, then checks
 * the sale's product ids. One PDV stage is opened per class, and the test starts its own sale.
 */
package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static br.com.quabeto.pdv.PdvCaixa.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.quabeto.pdv.controller.ControllerDataPDV;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

/** Item com cross-selling (est120.is_v_cross = 1) abre a lista EST_046; os escolhidos entram na venda em seguida. */
class CrossSellingTest {

    static Stage pdv;

    @BeforeAll
    static void abrirPdv() throws Exception {
        pdv = abrir();
        abrirCofreDoPrimeiroLogin();
    }

    @Test
    void itensEscolhidosDoCrossSellingEntramNaVenda() throws Exception {
        novaVenda(pdv, 1);
        adicionarItem(pdv, "7891000001059"); // PROTETOR SOLAR: vinculados 106 (manual), 107 (parceria), 101 (inteligencia)
        Stage cross = esperarTela("Cross-Selling", 10000);
        assertTrue(temTexto(cross, "Clientes que compraram: PROTETOR SOLAR FPS 50 200ML"));
        // TitledPane texts come in scene-graph order, so the assertion below fixes the on-screen
        // order of the groups.
        List<String> grupos = achar(cross, TitledPane.class, t -> true).stream().map(TitledPane::getText).toList();
        assertEquals(List.of("Vinculados através de parcerias de negócio", "Vinculado através de Inteligência/Processamento do aplicativo",
                "Vinculado manualmente"), grupos);
        escolher(cross, "HIDRATANTE LABIAL");
        escolher(cross, "POS-SOL GEL");
        tecla(cross, KeyCode.F4);
        // Waits for the window to close before the chosen items start arriving for editing.
        esperar(() -> !cross.isShowing(), 20000);

        // cada escolhido vem para a edicao do item; o operador confirma com "Adicionar item"
        confirmarProximo(106, 2);
        // Arguments are the expected product id and the item count after the add: the scanned item
        // plus one per confirmed choice.
        confirmarProximo(107, 3);
        // Ids come out in insertion order: the scanned item first, then the choices in the order
        // they were confirmed.
        assertEquals(List.of(105, 106, 107), ControllerDataPDV.getInstance().getListProductsPDV().stream().map(p -> p.getId_est120()).toList());
    }

    static void escolher(Stage cross, String descricao) throws Exception {
        CheckBox cb = primeiro(cross, CheckBox.class, c -> c.getText().startsWith(descricao));
        naFx(() -> {
            // fire toggles without checking, so each description must be chosen only once.
            cb.fire();
            return null;
        });
    }

    static void confirmarProximo(int idEst120, int itens) throws Exception {
        // Waits until the product loaded for editing is the expected one, so Adicionar item adds
        // that product and not the previous one.
        esperar(() -> ControllerDataPDV.getInstance().getBeanProductSelected() != null
                && ControllerDataPDV.getInstance().getBeanProductSelected().getId_est120() == idEst120, 20000);
        Button adicionar = botao(pdv, "Adicionar item");
        depoisNaFx(adicionar::fire);
        // The list reaching the given size confirms the add finished before the next choice is
        // awaited.
        esperar(() -> ControllerDataPDV.getInstance().getListProductsPDV().size() == itens, 20000);
    }
}
