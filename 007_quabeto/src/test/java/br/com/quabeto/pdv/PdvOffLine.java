package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import br.com.dalsano.donwloadpdv.main.MainDownloadPDV;
import br.com.dalsano.testes.ApoioProgramas;
import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.pdv.beans.BeanPayment;
import br.com.quabeto.pdv.beans.View_ProductsTable;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

/**
 * Apoio dos testes do PDV em contingencia QuabeTo: o que o LiveService deixa pronto na maquina (H2 na 9095, cofre
 * criado e base off-line baixada pelo LiveDownloadDbPDV), o PDV iniciado pelo MainApp e o operador nas janelas.
 */
public class PdvOffLine {

    public static final String CPF = "12345678909";
    public static final String SENHA = "1234";
    public static final Path CONFIGS = Path.of("/quabeto/app/live_configs");

    /** Stand-ins (servidor, SEFAZ), H2, cofre e base off-line (002 numa JVM filha, como o LiveService o roda). */
    public static void prepararMaquina() throws Exception {
        iniciarFx();
        ApoioProgramas.iniciar(true);
        try (Socket s = new Socket("127.0.0.1", 80)) {
        } catch (Exception e) {
            br.com.quabeto.stubs.sefaz.SefazStandIn.main(new String[0]);
        }
        File dir = new File("target/offline");
        ApoioProgramas.criarCofre(dir);
        // A non-zero exit from the child program stops the preparation; its output is kept in
        // target/offline/saida.txt.
        if (ApoioProgramas.rodar(MainDownloadPDV.class, dir) != 0) {
            throw new AssertionError("LiveDownloadDbPDV falhou: veja target/offline/saida.txt");
        }
    }

    /** Preenche o Login como o operador e confirma com F4; devolve a janela do PDV. */
    public static Stage login(Stage login, String cpf, String senha, boolean contingencia) throws Exception {
        TextField usuario = primeiro(login, TextField.class, t -> !(t instanceof PasswordField));
        PasswordField senhaF = primeiro(login, PasswordField.class, t -> true);
        // The first CheckBox on the login is taken as the contingency box.
        CheckBox caixa = primeiro(login, CheckBox.class, c -> true);
        naFx(() -> {
            usuario.setText(cpf);
            senhaF.setText(senha);
            caixa.setSelected(contingencia);
            return null;
        });
        tecla(login, KeyCode.F4);
        return esperarTitulo("PDV QUABETO", 60000);
    }

    /** LOGOFF pelo F10 e novo login com a caixa "contingencia" marcada. */
    public static Stage reentrarEmContingencia(Stage pdv) throws Exception {
        opcaoF10(pdv, "LOGOFF");
        return login(esperarTitulo("Login QuabeTo", 15000), CPF, SENHA, true);
    }

    /** Digita na caixa de busca do topo (codigo de barras ou descricao) e solta ENTER nela. */
    public static void buscar(Stage pdv, String texto) throws Exception {
        // Found by id among the TextFields, so other text fields on the PDV are skipped.
        TextField busca = primeiro(pdv, TextField.class, t -> "textField_Top_Search".equals(t.getId()));
        naFx(() -> {
            busca.setText(texto);
            // Focus is taken before ENTER is fired, in its own later FX task.
            busca.requestFocus();
            return null;
        });
        depoisNaFx(() -> Event.fireEvent(busca, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false)));
    }

    /** Espera o item escolhido aparecer na tela e o adiciona na fita com o botao "Adicionar item". */
    public static void adicionarItemEscolhido(Stage pdv) throws Exception {
        // The count is taken before waiting, so the check below needs a new line, not just a
        // selection.
        int antes = fita(pdv).size();
        try {
            esperar(() -> ControllerDataPDV.getInstance().getBeanProductSelected() != null, 15000);
        } catch (AssertionError e) {
            throw new AssertionError("O item nao foi escolhido: " + fecharMensagem(1000));
        }
        Button b = botao(pdv, "Adicionar item");
        depoisNaFx(b::fire);
        esperar(() -> fita(pdv).size() > antes, 10000);
    }

    /** Venda NFC-e de um item: codigo de barras, F4, valor na primeira modalidade (DINHEIRO), F4; fecha as opcoes do PDF. */
    public static void venderNfce(Stage pdv, String gtin) throws Exception {
        buscar(pdv, gtin);
        adicionarItemEscolhido(pdv);
        tecla(pdv, KeyCode.F4);
        Stage pagamentos = esperarTitulo("Formas de pagamento", 15000);
        CurrencyField_Own valor = primeiro(pagamentos, CurrencyField_Own.class, c -> true);
        naFx(() -> {
            // A fixed 100.0 goes into the first field; the sale total is not read here.
            valor.setAmount(100.0);
            return null;
        });
        tecla(pagamentos, KeyCode.F4);
        tecla(esperarTitulo("Opção referente ao(s) PDF(s)", 60000), KeyCode.ESCAPE);
    }

    /** F10 "Exibir CAIXA DIARIO" em contingencia: a janela do caixa off-line (as opcoes gerais ficam abertas atras dela). */
    public static Stage[] caixaOffLine(Stage pdv) throws Exception {
        Stage opcoes = opcaoF10(pdv, "CAIXA DI");
        // Order is [cash window, general options]; confirmarCaixa relies on it.
        return new Stage[] { esperarTitulo("Caixa diário - Contingênica - OFF-Line", 10000), opcoes };
    }

    /** OK na janela do caixa; devolve a mensagem do PDV e fecha as opcoes gerais com ESC, como o operador. */
    private static String confirmarCaixa(Stage[] janelas) throws Exception {
        Button ok = botao(janelas[0], "OK");
        depoisNaFx(ok::fire);
        String msg = fecharMensagem(10000);
        tecla(janelas[1], KeyCode.ESCAPE);
        // Waiting for the options to close leaves the next F10 to open a fresh window.
        esperar(() -> !naFx(janelas[1]::isShowing), 10000);
        return msg;
    }

    /** Abre o caixa off-line: origem (primeira conta cfg_110_N) e valor de abertura. */
    @SuppressWarnings({ "rawtypes" })
    public static String abrirCaixaOffLine(Stage pdv, double valor) throws Exception {
        Stage[] janelas = caixaOffLine(pdv);
        ComboBox origem = primeiro(janelas[0], ComboBox.class, c -> true);
        CurrencyField_Own abertura = primeiro(janelas[0], CurrencyField_Own.class, c -> true);
        naFx(() -> {
            // Index 0 is the first origin account in the list.
            origem.getSelectionModel().select(0);
            abertura.setAmount(valor);
            return null;
        });
        return confirmarCaixa(janelas);
    }

    /** Fecha o caixa off-line com o valor conferido na primeira modalidade (DINHEIRO). */
    public static String fecharCaixaOffLine(Stage pdv, double valor) throws Exception {
        Stage[] janelas = caixaOffLine(pdv);
        CurrencyField_Own dinheiro = primeiro(janelas[0], CurrencyField_Own.class, c -> true);
        naFx(() -> {
            dinheiro.setAmount(valor);
            return null;
        });
        return confirmarCaixa(janelas);
    }

    /** F5: deixa marcada so a modalidade de pagamento com a descricao dada e confirma com F4. */
    public static void modalidade(Stage pdv, String descricao) throws Exception {
        tecla(pdv, KeyCode.F5);
        Stage cliente = esperarTitulo("Informar o cliente e as formas de pagamento", 10000);
        // Only boxes carrying a BeanPayment are payment methods. A box is toggled when its state
        // differs from whether its text contains descricao. Example: DINHEIRO and CARTAO checked,
        // descricao "CARTAO": only DINHEIRO is toggled, leaving CARTAO alone.
        for (CheckBox c : achar(cliente, CheckBox.class, c -> c.getUserData() instanceof BeanPayment)) {
            if (naFx(() -> c.isSelected() != c.getText().contains(descricao))) {
                naFx(() -> {
                    // fire() toggles the box and runs its action, which setSelected would not.
                    c.fire();
                    return null;
                });
            }
        }
        tecla(cliente, KeyCode.F4);
        esperar(() -> !naFx(cliente::isShowing), 10000);
    }

    /** Linhas da fita detalhe (descricao | quantidade | % desconto). */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static List<String> fita(Stage pdv) throws Exception {
        // Takes the first table that is empty or holds View_ProductsTable rows, skipping other
        // tables on the screen.
        TableView<View_ProductsTable> t = primeiro(pdv, TableView.class, x -> x.getItems().isEmpty() || x.getItems().get(0) instanceof View_ProductsTable);
        return naFx(() -> {
            List<String> r = new ArrayList<>();
            for (View_ProductsTable v : t.getItems()) {
                r.add(v.getDescription().get() + " | " + v.getQtde() + " | " + v.getPercentual());
            }
            return r;
        });
    }

    /** F10 e a opcao escolhida pelo texto, com ENTER na lista de opcoes; devolve a janela das opcoes. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Stage opcaoF10(Stage pdv, String parteTexto) throws Exception {
        tecla(pdv, KeyCode.F10);
        Stage opcoes = esperarTitulo("Opções gerais do PDV", 10000);
        TableView<Map<String, Object>> t = primeiro(opcoes, TableView.class, x -> true);
        naFx(() -> {
            for (int i = 0; i < t.getItems().size(); i++) {
                // String.valueOf keeps rows without n_name from throwing. Every row whose name
                // contains the fragment gets selected in turn.
                if (String.valueOf(t.getItems().get(i).get("n_name")).contains(parteTexto)) {
                    t.getSelectionModel().select(i);
                }
            }
            // The table takes focus before ENTER is fired on the options window.
            t.requestFocus();
            return null;
        });
        tecla(opcoes, KeyCode.ENTER);
        return opcoes;
    }

    /** Espera a condicao (avaliada na thread do teste). */
    public static void esperar(Callable<Boolean> condicao, long ms) throws Exception {
        long fim = System.currentTimeMillis() + ms;
        // Unlike PdvCaixa.esperar, open messages are not checked here; only the timeout ends the
        // wait.
        while (!condicao.call()) {
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("Condicao esperada nao ocorreu");
            }
            Thread.sleep(100);
        }
    }

    /** Um caixa off-line deixado aberto impede a NFC-e on-line das classes de teste seguintes. */
    public static void naoDeixarCaixaOffLineAberto() throws Exception {
        // Missing file is fine; deleteIfExists just returns false.
        Files.deleteIfExists(CONFIGS.resolve("local_index_dailycashier.json"));
    }
}
