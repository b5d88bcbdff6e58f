/*
 * Checks the product search of the logged-in PDV. Text plus ENTER in the top box opens a results
 * window, whose "Opções..." button leads to the item's movement page, and ENTER on its table moves
 * the product into the item fields. A search with no match shows the server's message instead, and
 * ESC closes that window.
 */
package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Pesquisa de produto por texto (EST_032) e escolha do item; menu "Opções..." da tabela de produtos. */
class BuscaProdutoTest {

    static CaixaPDV caixa;

    @BeforeAll
    static void entrar() throws Exception {
        // Logs in once for the whole class; each test then calls novaVenda to start from an empty
        // sale.
        caixa = new CaixaPDV(CaixaPDV.entrarNoPDV("12345678909", "1234"));
    }

    @Test
    void listaOsProdutosDoTextoEOEscolhidoViraOItemAtual() throws Exception {
        caixa.novaVenda();
        caixa.digitar(caixa.busca(), "dorflex", KeyCode.ENTER);
        Stage consulta = esperarTitulo("Consulta produtos", 10000);
        TableView<?> tabela = primeiro(consulta, TableView.class, t -> true);
        // Rows arrive after the window opens, so the wait is for a non-empty table.
        PdvCaixa.esperar(() -> naFx(() -> !tabela.getItems().isEmpty()), 10000);
        // Each row becomes "description presentation price", and exactly one row is expected.
        assertEquals("[DORFLEX C/ 36 COMPRIMIDOS 19.90]", naFx(() -> tabela.getItems().stream().map(m -> (Map<?, ?>) m)
                .map(m -> m.get("n_descricao") + " " + m.get("n_apresentacao") + " " + m.get("p_venda")).toList().toString()));

        // Opcoes... da linha: o menu abre a pagina de movimentacoes do item
        Button opcoes = primeiro(consulta, Button.class, b -> "Opções...".equals(b.getText()));
        naFx(() -> {
            opcoes.fire();
            return null;
        });
        PdvCaixa.esperar(() -> naFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof ContextMenu)), 10000);
        naFx(() -> {
            // Iterates over a copy because firing the menu item opens a new window, which changes
            // the live window list.
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w instanceof ContextMenu) {
                    ((ContextMenu) w).getItems().get(0).fire();
                }
            }
            return null;
        });
        Stage pagina = esperarTitulo("Movimentação do ítem", 10000);
        naFx(() -> {
            pagina.close();
            return null;
        });

        // ENTER on the table takes the single listed row and closes the search. Focus then moves
        // to quantity, with the description and unit price in the item fields.
        PdvCaixa.soltar(tabela, KeyCode.ENTER);
        caixa.esperarFoco(caixa.quantidade());
        assertFalse(consulta.isShowing());
        assertEquals("DORFLEX C/ 36 COMPRIMIDOS", naFx(caixa.busca()::getText));
        assertEquals("19.90", naFx(caixa.unitario()::getText));
    }

    @Test
    void pesquisaSemResultadoMostraAMensagemDoServidor() throws Exception {
        caixa.novaVenda();
        caixa.digitar(caixa.busca(), "zzz", KeyCode.ENTER);
        Stage consulta = esperarTitulo("Consulta produtos", 10000);
        List<Label> avisos = achar(consulta, Label.class, l -> "labelDefault_Alert".equals(l.getId()));
        // The first alert label receives the server's message once the reply arrives.
        PdvCaixa.esperar(() -> naFx(() -> avisos.get(0).getText().contains("nenhum registro localizado")), 10000);
        // ESC on the window's first text field closes the search.
        PdvCaixa.soltar(primeiro(consulta, javafx.scene.control.TextField.class, t -> true), KeyCode.ESCAPE);
        PdvCaixa.esperar(() -> naFx(() -> !consulta.isShowing()), 10000);
    }
}
