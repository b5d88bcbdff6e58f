/*
 * Every test shares one PDV window, logged in once before all of them, and starts with novaVenda,
 * so results do not depend on test order. Items go in by barcode, then ENTER steps through
 * quantity, discount and item total. The F9 and F3 tests snapshot the suspect-removal files before
 * the action and read only the files that appear after it.
 */
package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

/**
 * Itens da venda na janela do PDV, com o stand-in do servidor (EST_012 e as regras de desconto dele):
 * item por codigo de barras, quantidade (F6/F8), remover item (F9), cancelar a venda (F3);
 * regras de desconto, preco minimo e estoque.
 */
class VendaItensTest {

    static final String DIPIRONA = "7891000001011", PARACETAMOL = "7891000001028", HIDRATANTE = "7891000001066",
            POS_SOL = "7891000001073", DORFLEX = "7891000001080";

    static CaixaPDV caixa;

    @BeforeAll
    static void entrar() throws Exception {
        caixa = new CaixaPDV(CaixaPDV.entrarNoPDV("12345678909", "1234"));
    }

    @Test
    void adicionaItemPorCodigoDeBarras() throws Exception {
        caixa.novaVenda();
        caixa.lerCodigo(DIPIRONA);
        // Waiting for focus keeps the field reads below from running before the barcode lookup has
        // moved focus to quantity.
        caixa.esperarFoco(caixa.quantidade());
        assertEquals("DIPIRONA SODICA 500MG C/ 10 COMPRIMIDOS", naFx(caixa.busca()::getText));
        assertEquals("8.90", naFx(caixa.unitario()::getText));
        assertEquals("10.00", naFx(caixa.desconto()::getText));
        caixa.digitar(caixa.quantidade(), "2", KeyCode.ENTER);
        // Null text keeps the discount the rule prefilled and only presses ENTER.
        caixa.digitar(caixa.desconto(), null, KeyCode.ENTER);
        caixa.esperarFoco(caixa.totalItem());
        // 2 × 8.90 = 17.80, less 10% (1.78), gives 16.02.
        assertEquals("16.02", naFx(caixa.totalItem()::getText));
        caixa.digitar(caixa.totalItem(), null, KeyCode.ENTER);
        caixa.esperarFoco(caixa.busca());
        assertEquals("DIPIRONA SODICA 500MG C/ 10 COMPRIMIDOS | 2 | 10.00 % | 16.02", caixa.linha(0));
        assertEquals("TOTAL R$: 17.80 ECONOMIZOU R$: 1.78 LIQUIDO R$: 16.02", caixa.totais());

        caixa.adicionar(HIDRATANTE, 1, null);
        assertEquals("HIDRATANTE LABIAL FPS 15 4,5G | 1 | 0.00 % | 14.90", caixa.linha(1));
        // HIDRATANTE has no discount: gross 17.80 + 14.90 = 32.70, savings stay at 1.78, and net
        // is 30.92.
        assertEquals("TOTAL R$: 32.70 ECONOMIZOU R$: 1.78 LIQUIDO R$: 30.92", caixa.totais());
    }

    /** Desconto do operador acima do da regra so ate o preco minimo; sem estoque negativo quando o produto nao o permite. */
    @Test
    void recusaDescontoAbaixoDoPrecoMinimoEEstoqueNegativo() throws Exception {
        caixa.novaVenda();
        caixa.adicionar(DIPIRONA, 1, "20.00");
        // 20% exceeds what is permitted for this product, so the item is refused and the sale
        // stays empty, while 15% below is accepted.
        assertTrue(caixa.mensagem().contains("O percentual do desconto consta acima do permitido"));
        assertTrue(caixa.itens().isEmpty());

        caixa.novaVenda();
        caixa.adicionar(DIPIRONA, 1, "15.00");
        // 8.90 less 15% is 7.565, shown as 7.57.
        assertEquals("DIPIRONA SODICA 500MG C/ 10 COMPRIMIDOS | 1 | 15.00 % | 7.57", caixa.linha(0));

        caixa.adicionar(POS_SOL, 13, null);
        assertTrue(caixa.mensagem().contains("EVITAR ESTOQUE NEGATIVO"));
        caixa.novaVenda();
        caixa.adicionar(DORFLEX, 81, null);
        // DORFLEX at 19.90 with 15% off is 16.915, rounded to 16.92 per unit, and 81 × 16.92 =
        // 1370.52. The same 15% taken off the 1611.90 gross would give 1370.12 instead.
        assertEquals("DORFLEX C/ 36 COMPRIMIDOS | 81 | 15.00 % | 1370.52", caixa.linha(0));
    }

    @Test
    void alteraQuantidadeComF6NoItemAtualEF8NoItemDaLista() throws Exception {
        caixa.novaVenda();
        caixa.lerCodigo(DORFLEX);
        caixa.digitar(caixa.quantidade(), null, KeyCode.ENTER);
        caixa.esperarFoco(caixa.desconto());
        // With the default quantity DORFLEX gets 5%; F6 reopens quantity, and 2 units raise the
        // discount to 10%, so the discount follows the quantity.
        assertEquals("5.00", naFx(caixa.desconto()::getText));
        tecla(caixa.pdv, KeyCode.F6);
        caixa.digitar(caixa.quantidade(), "2", KeyCode.ENTER);
        caixa.esperarFoco(caixa.desconto());
        assertEquals("10.00", naFx(caixa.desconto()::getText));
        caixa.digitar(caixa.desconto(), null, KeyCode.ENTER);
        caixa.digitar(caixa.totalItem(), null, KeyCode.ENTER);
        // 2 × (19.90 less 10% = 17.91) = 35.82.
        assertEquals("DORFLEX C/ 36 COMPRIMIDOS | 2 | 10.00 % | 35.82", caixa.linha(0));

        tecla(caixa.pdv, KeyCode.F8);
        escolherItem("Alterar a quantidade de um item", 1);
        Stage qtde = esperarTitulo("Alterar quantidade DORFLEX", 10000);
        TextField nova = primeiro(qtde, TextField.class, t -> true);
        naFx(() -> {
            nova.setText("3");
            return null;
        });
        PdvCaixa.soltar(nova, KeyCode.ENTER);
        // Setting 3 units through F8 also changes the discount: 15%, and 3 × 16.92 = 50.76.
        caixa.esperarLinha(0, "DORFLEX C/ 36 COMPRIMIDOS | 3 | 15.00 % | 50.76");

        // item com lotes: a quantidade vem dos lotes, F6 e recusado
        caixa.lerCodigo(PARACETAMOL);
        caixa.esperarFoco(caixa.desconto());
        // For this product quantity is not editable and focus skips to discount, so F6 must then
        // be refused.
        assertFalse(naFx(caixa.quantidade()::isEditable));
        tecla(caixa.pdv, KeyCode.F6);
        assertTrue(caixa.mensagem().startsWith("Impossível alterar"));
    }

    @Test
    void removeItemComF9() throws Exception {
        caixa.novaVenda();
        caixa.adicionar(DIPIRONA, 1, null);
        caixa.adicionar(DORFLEX, 1, null);
        List<String> antes = jsonSubmit();
        tecla(caixa.pdv, KeyCode.F9);
        escolherItem("Remover item da fita detalhe", 1);
        assertTrue(caixa.mensagem().contains("Confirme a remoção do produto DIPIRONA SODICA 500MG"));
        caixa.esperarItens(1);
        assertEquals("DORFLEX C/ 36 COMPRIMIDOS | 1 | 5.00 % | 18.91", caixa.linha(0));
        assertEquals("TOTAL R$: 19.90 ECONOMIZOU R$: 0.99 LIQUIDO R$: 18.91", caixa.totais());
        List<String> novos = novosJson(antes);
        assertEquals(1, novos.size());
        assertTrue(novos.get(0).contains("\"motivo\":\"Removeu item NFC-e (F9)\""));
        // One file per removed item; 101 is the id recorded for DIPIRONA here, and the F3 test
        // expects 101 and 108 for its two items.
        assertTrue(novos.get(0).contains("\"id_est120\":101"));
    }

    @Test
    void cancelaAVendaComF3() throws Exception {
        caixa.novaVenda();
        caixa.adicionar(DIPIRONA, 1, null);
        caixa.adicionar(DORFLEX, 2, null);
        List<String> antes = jsonSubmit();
        tecla(caixa.pdv, KeyCode.F3);
        assertTrue(caixa.mensagem().startsWith("CANCELAMENTO da venda atual"));
        caixa.esperarItens(0);
        assertEquals("TOTAL R$: 0.00 ECONOMIZOU R$: 0.00 LIQUIDO R$: 0.00", caixa.totais());
        List<String> novos = novosJson(antes);
        assertEquals(2, novos.size());
        for (String j : novos) {
            assertTrue(j.contains("\"motivo\":\"Iniciou nova NFC-e, sem finalizar a atual (F3)\""));
        }
        // novosJson follows File.list order, which is unspecified, so the ids are matched with
        // anyMatch rather than by position.
        assertTrue(novos.stream().anyMatch(j -> j.contains("\"id_est120\":101")));
        assertTrue(novos.stream().anyMatch(j -> j.contains("\"id_est120\":108")));
    }

    /** F8/F9: a janela "Informe a sequência do item" recebe o numero do item e ENTER. */
    static void escolherItem(String titulo, int sequencia) throws Exception {
        Stage sel = esperarTitulo("Informe a sequência do item", 10000);
        // The dialog also shows the title of the action that opened it, which tells the F8 and F9
        // uses apart.
        assertTrue(temTexto(sel, titulo));
        TextField campo = primeiro(sel, TextField.class, t -> true);
        naFx(() -> {
            // The sequence is 1-based: 1 picks the first item added, DIPIRONA, in removeItemComF9.
            campo.setText(Integer.toString(sequencia));
            return null;
        });
        PdvCaixa.soltar(campo, KeyCode.ENTER);
    }

    static List<String> jsonSubmit() {
        // File.list gives null when the folder is missing or cannot be read, which becomes an
        // empty list; in both cases a new mutable list is returned.
        String[] nomes = new File("/quabeto/app/json_submit").list((d, n) -> n.startsWith("10_suspect_remove_item_"));
        return nomes == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(nomes));
    }

    /** Conteudo dos json_submit/10_suspect_remove_item_*.json gravados desde a lista dada. */
    static List<String> novosJson(List<String> antes) throws Exception {
        List<String> r = new ArrayList<>();
        for (String n : jsonSubmit()) {
            // Only names are compared, so a file rewritten under a name already in the snapshot is
            // not reported.
            if (!antes.contains(n)) {
                r.add(Files.readString(new File("/quabeto/app/json_submit", n).toPath()));
            }
        }
        return r;
    }
}
