/*
 * Opens server pages from the logged-in PDV and fills their forms with JavaScript, then checks
 * that what was saved shows up elsewhere. A client created through F10 is found again by F5.
 * Shortage and order notes made from a product's "Opções..." appear in its movement page. A
 * prescriber registered from the SNGPC dialog is found by initials. The helpers at the bottom pick
 * an F10 option by exact name, pick a context menu item by substring and wait for table rows.
 */
package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static br.com.quabeto.pdv.PdvLogado.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.Test;

import br.com.quabeto.pdv.controller.ControllerDataPDV;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * As paginas do servidor que o PDV mostra no seu WebView (stand-in do servidor): novo cliente pelo F10, achado
 * depois pelo F5; caixa diario on-line pelo F10, as "Opcoes..." do produto e o cadastro de prescritores.
 */
class PaginasPDVTest {

    @Test
    void clienteCadastradoNaPaginaDoF10EAchadoPeloF5() throws Exception {
        Stage pdv = entrar();
        // The suffix is the current time in ms modulo 10^8. Each digit becomes a letter ('0'→'A',
        // '9'→'J'), so 12345678 gives BCDEFGHI: a digit-free name that differs per run.
        String sufixo = String.valueOf(System.currentTimeMillis() % 100000000L);
        String nome = "CLIENTE NOVO " + sufixo.chars().mapToObj(c -> String.valueOf((char) ('A' + c - '0'))).reduce("", String::concat);

        Stage pagina = opcaoDoF10(pdv, "Inserir um NOVO CLIENTE", "Novo cliente");
        textoDaPagina(pagina, "Gravar cliente");
        // The name goes into a JavaScript string literal, and the CPF field gets "999" plus the
        // digit suffix.
        executarNaPagina(pagina, "var f=document.forms[0]; f.nome.value='" + nome + "'; f.cnpj_cpf.value='999" + sufixo
                + "'; f.dt_nascto.value='15/04/1985'; f.email.value='novo@exemplo.com.br'; f.submit();");
        assertTrue(textoDaPagina(pagina, "cadastrado").contains(nome));
        naFx(() -> { pagina.close(); return null; });

        tecla(pdv, KeyCode.F5);
        Stage cliente = esperarTitulo("Informar o cliente", 15000);
        TextField busca = primeiro(cliente, TextField.class, t -> true);
        naFx(() -> { busca.setText(nome); return null; });
        soltar(busca, KeyCode.ENTER);
        Stage resultado = esperarTitulo("Resultado da consulta dos clientes", 15000);
        TableView<?> tabela = primeiro(resultado, TableView.class, t -> true);
        esperarLinhas(tabela);
        // The client found by F5 must be the first row of the result.
        assertEquals(nome, naFx(() -> ((Map<?, ?>) tabela.getItems().get(0)).get("n_name")));

        Stage itens = escolherNoMenu(resultado, "Visualizar produtos movimentados", "Itens movimentados por cliente");
        // A brand-new client has no moved items, so the page shows "Nenhum registro".
        assertTrue(textoDaPagina(itens, nome).contains("Nenhum registro"));
        fechar(itens, resultado, cliente);
    }

    @Test
    void caixaDiarioOnLineOpcoesDoProdutoEProfissionais() throws Exception {
        Stage pdv = entrar();
        Stage caixa = opcaoDoF10(pdv, "Exibir CAIXA DIÁRIO", "Caixa Diário - On-Line");
        String texto = textoDaPagina(caixa, "ABERTO");
        assertTrue(texto.contains("1001") && texto.contains("CAIXA EXEMPLO"), texto);
        fechar(caixa);

        TextField topo = primeiro(pdv, TextField.class, t -> "textField_Top_Search".equals(t.getId()));
        naFx(() -> { topo.setText("DIPIRONA"); return null; });
        soltar(topo, KeyCode.ENTER);
        Stage produtos = esperarTitulo("Consulta produtos", 15000);
        esperarLinhas(primeiro(produtos, TableView.class, t -> true));

        Stage faltas = escolherNoMenu(produtos, "caderno de faltas", "caderno de faltas");
        textoDaPagina(faltas, "DIPIRONA");
        // The "cliente voltou" note is checked later on the movement page.
        executarNaPagina(faltas, "var f=document.forms[0]; f.qtde.value='3'; f.obs.value='cliente voltou'; f.submit();");
        textoDaPagina(faltas, "Item anotado no caderno de faltas");
        fechar(faltas);

        Stage encomenda = escolherNoMenu(produtos, "Requisitar encomenda", "encomendas");
        textoDaPagina(encomenda, "DIPIRONA");
        // The first submit omits client and phone and must be refused. The second supplies them.
        executarNaPagina(encomenda, "var f=document.forms[0]; f.qtde.value='2'; f.submit();");
        textoDaPagina(encomenda, "Informe o nome e o telefone");
        executarNaPagina(encomenda, "var f=document.forms[0]; f.qtde.value='2'; f.cliente.value='JOAO'; f.fone.value='11912345678'; f.submit();");
        textoDaPagina(encomenda, "Encomenda registrada");
        fechar(encomenda);

        Stage movimento = escolherNoMenu(produtos, "Movimentações de", "Movimentação do ítem");
        // The movement page must show the shortage note and the order phone, proving both earlier
        // forms were stored for the same product.
        assertTrue(textoDaPagina(movimento, "cliente voltou").contains("11912345678"));
        fechar(movimento, produtos);

        naFx(() -> { topo.setText("7891000001035"); return null; });
        soltar(topo, KeyCode.ENTER);
        Button adicionar = botao(pdv, "Adicionar item na fita");
        long fim = System.currentTimeMillis() + 15000;
        // Waits for the product selected by the search before firing "Adicionar item na fita",
        // which opens the SNGPC dialog.
        while (naFx(() -> ControllerDataPDV.getInstance().getBeanProductSelected() == null) && System.currentTimeMillis() < fim) {
            Thread.sleep(100);
        }
        depoisNaFx(adicionar::fire);
        Stage sngpc = esperarTitulo("Informações extras necessárias", 15000);
        Button novo = botao(sngpc, "Novo...");
        depoisNaFx(novo::fire);
        Stage profissionais = esperarTitulo("profissional de saúde", 15000);
        textoDaPagina(profissionais, "CARLOS ALBERTO SOUZA");
        executarNaPagina(profissionais, "var f=document.forms[0]; f.nome.value='RENATA PRESCRITORA'; f.nr_conselho.value='55443/SP'; f.submit();");
        assertTrue(textoDaPagina(profissionais, "cadastrado").contains("55443/SP"));
        fechar(profissionais);
        // The new prescriber is searched by initials in the SNGPC dialog, so it must already be on
        // the server.
        TextField prescritor = primeiro(sngpc, TextField.class, t -> t.getPromptText() != null && t.getPromptText().startsWith("Iniciais do prescritor"));
        naFx(() -> { prescritor.setText("RENATA"); return null; });
        soltar(prescritor, KeyCode.ENTER);
        Stage achados = esperarTitulo("Resultado da consulta dos prescritores", 15000);
        TableView<?> tabela = primeiro(achados, TableView.class, t -> true);
        esperarLinhas(tabela);
        assertTrue(naFx(() -> tabela.getItems().get(0).toString()).contains("RENATA PRESCRITORA"));
        fechar(achados, sngpc);
        // Closing the SNGPC dialog without completing it must leave a pending-SNGPC message.
        assertTrue(fecharMensagem(10000).contains("Pendência SNGPC"));
    }

    /** F10, escolhe a opcao na tabela (ENTER) e espera a janela que ela abre. */
    static Stage opcaoDoF10(Stage pdv, String opcao, String titulo) throws Exception {
        tecla(pdv, KeyCode.F10);
        Stage opcoes = esperarTitulo("Opções gerais do PDV", 15000);
        TableView<?> tabela = primeiro(opcoes, TableView.class, t -> true);
        naFx(() -> {
            for (int i = 0; i < tabela.getItems().size(); i++) {
                // Unlike contingenciaF10, the whole n_name must be equal. If no row matches, ENTER
                // is sent without this loop selecting anything.
                if (opcao.equals(((Map<?, ?>) tabela.getItems().get(i)).get("n_name"))) {
                    tabela.getSelectionModel().select(i);
                }
            }
            return null;
        });
        soltar(tabela, KeyCode.ENTER);
        return esperarTitulo(titulo, 15000);
    }

    /** "Opcoes..." da primeira linha da tabela da janela, o item do menu e a pagina que ele abre. */
    static Stage escolherNoMenu(Stage janela, String item, String titulo) throws Exception {
        Button opcoes = botao(janela, "Opções...");
        depoisNaFx(opcoes::fire);
        long fim = System.currentTimeMillis() + 10000;
        MenuItem escolhido = null;
        while (escolhido == null && System.currentTimeMillis() < fim) {
            escolhido = naFx(() -> {
                // The window list is copied before iterating. Polling repeats every 100 ms for up
                // to 10 s.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (w instanceof ContextMenu && w.isShowing()) {
                        for (MenuItem m : ((ContextMenu) w).getItems()) {
                            if (m.getText() != null && m.getText().contains(item)) {
                                ((ContextMenu) w).hide();
                                return m;
                            }
                        }
                    }
                }
                return null;
            });
            Thread.sleep(100);
        }
        assertNotNull(escolhido, "menu sem " + item);
        depoisNaFx(escolhido::fire);
        return esperarTitulo(titulo, 15000);
    }

    static void esperarLinhas(TableView<?> tabela) throws Exception {
        long fim = System.currentTimeMillis() + 15000;
        // Waits up to 15 s for the query to fill the table, then fails with a message if it is
        // still empty.
        while (naFx(() -> tabela.getItems().isEmpty()) && System.currentTimeMillis() < fim) {
            Thread.sleep(100);
        }
        assertFalse(naFx(() -> tabela.getItems().isEmpty()), "a consulta nao trouxe linhas");
    }

    static void soltar(Node alvo, KeyCode k) {
        // Sends only a KEY_RELEASED event, the same kind adicionarItem fires for ENTER.
        depoisNaFx(() -> Event.fireEvent(alvo, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", k, false, false, false, false)));
    }

    static void fechar(Stage... janelas) throws Exception {
        // Windows close in the order given, each on the FX thread before the next.
        for (Stage s : janelas) {
            naFx(() -> { s.close(); return null; });
        }
    }
}
