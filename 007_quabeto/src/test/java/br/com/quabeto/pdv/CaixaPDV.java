package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.components.IntegerField_Own;
import br.com.quabeto.pdv.beans.View_ProductsTable;
import br.com.quabeto.pdv.main.MainApp;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Apoio dos testes do login e da venda: o PDV iniciado como o MainApp o inicia (com PdvCaixa.iniciarCofre e o stand-in
 * do servidor), o Login com qualquer operador (o LOGOFF do F10 volta a ele) e os campos da janela do PDV (ScreenPDV)
 * que o operador percorre com ENTER: codigo de barras, quantidade, desconto e total do item.
 */
public class CaixaPDV {

    final Stage pdv;

    CaixaPDV(Stage pdv) {
        this.pdv = pdv;
    }

    /**
     * A janela de Login do PDV: o MainApp so inicia uma vez por JVM (trava lock/lockQuabeTo_PDV.lock); com o PDV aberto,
     * o LOGOFF (F10) volta ao Login.
     */
    static Stage abrirLogin() throws Exception {
        iniciarFx();
        iniciarServidor();
        // The safe box must exist before MainApp starts, since F4 needs it later.
        PdvCaixa.iniciarCofre();
        // MainApp starts only if neither window is showing, because it runs once per JVM and a
        // second start would hit the lock.
        if (!temJanela("Login QuabeTo") && !temJanela(PdvCaixa.TITULO_PDV)) {
            depoisNaFx(() -> new MainApp().start(new Stage()));
        }
        // String.valueOf guards against a window with no title.
        Stage aberta = esperarJanela(s -> String.valueOf(s.getTitle()).startsWith("Login QuabeTo")
                || String.valueOf(s.getTitle()).startsWith(PdvCaixa.TITULO_PDV), 30000);
        // An open PDV from an earlier test goes back to Login through LOGOFF.
        if (aberta.getTitle().startsWith(PdvCaixa.TITULO_PDV)) {
            PdvCaixa.opcao(aberta, "LOGOFF (trocar colaborador)");
        }
        return PdvCaixa.esperarTela("Login QuabeTo", 20000);
    }

    /** Login (CPF, senha, F4) ate a janela do PDV. */
    static Stage entrarNoPDV(String cpf, String senha) throws Exception {
        Stage login = abrirLogin();
        preencherLogin(login, cpf, senha);
        tecla(login, KeyCode.F4);
        return PdvCaixa.esperarTela(PdvCaixa.TITULO_PDV, 30000);
    }

    static void preencherLogin(Stage login, String cpf, String senha) throws Exception {
        // PasswordField is itself a TextField, so it must be excluded to reach the CPF field.
        PdvCaixa.digitar(primeiro(login, TextField.class, t -> !(t instanceof PasswordField)), cpf);
        PdvCaixa.digitar(primeiro(login, PasswordField.class, t -> true), senha);
    }

    static boolean temJanela(String titulo) throws Exception {
        return naFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && w.isShowing()
                && String.valueOf(((Stage) w).getTitle()).startsWith(titulo)));
    }

    TextField busca() throws Exception {
        return primeiro(pdv, TextField.class, t -> "textField_Top_Search".equals(t.getId()));
    }

    IntegerField_Own quantidade() throws Exception {
        return primeiro(pdv, IntegerField_Own.class, t -> true);
    }

    TextField unitario() throws Exception {
        // The unit price field shares the id "textField_Number" with the numeric subclasses, so
        // those are excluded.
        return primeiro(pdv, TextField.class, t -> "textField_Number".equals(t.getId())
                && !(t instanceof IntegerField_Own) && !(t instanceof CurrencyField_Own));
    }

    CurrencyField_Own desconto() throws Exception {
        // Discount and item total are told apart only by their order in the scene graph.
        return achar(pdv, CurrencyField_Own.class, t -> true).get(0);
    }

    CurrencyField_Own totalItem() throws Exception {
        return achar(pdv, CurrencyField_Own.class, t -> true).get(1);
    }

    /** Espera o campo receber o foco, como o PDV o passa de um campo ao outro, e digita o texto seguido da tecla. */
    void digitar(TextInputControl campo, String texto, KeyCode k) throws Exception {
        esperarFoco(campo);
        // A null text keeps the field's value and only presses the key.
        if (texto != null) {
            naFx(() -> {
                campo.setText(texto);
                return null;
            });
        }
        tecla(pdv, k);
    }

    void esperarFoco(TextInputControl campo) throws Exception {
        long fim = System.currentTimeMillis() + 10000;
        // Both the field and the PDV window must have focus, otherwise the key goes nowhere.
        while (naFx(() -> pdv.getScene().getFocusOwner() != campo || !pdv.isFocused())) {
            // An open message means the flow stopped, so the test fails at once instead of waiting
            // for the timeout.
            String m = PdvCaixa.mensagemAberta();
            if (m != null) {
                throw new AssertionError("Mensagem inesperada: " + m);
            }
            if (!naFx(pdv::isFocused)) {
                // sob o Xvfb nao ha gerenciador de janelas que devolva o foco a janela do PDV quando uma mensagem fecha
                naFx(() -> {
                    pdv.requestFocus();
                    return null;
                });
            }
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("O campo nao recebeu o foco: " + campo.getId() + " foco em "
                        + naFx(() -> pdv.getScene().getFocusOwner()) + " janela com foco " + naFx(pdv::isFocused));
            }
            Thread.sleep(50);
        }
    }

    /** A proxima mensagem do PDV (fora o aviso de sincronia), fechada: cabecalho | texto. */
    String mensagem() throws Exception {
        return PdvCaixa.esperarMensagem(10000);
    }

    /** Le o codigo de barras na caixa do topo (digitos + ENTER). */
    void lerCodigo(String ean) throws Exception {
        digitar(busca(), ean, KeyCode.ENTER);
    }

    /** Item por codigo de barras, quantidade, desconto e total ate o "Adicionar item" (ENTER em cada campo). */
    void adicionar(String ean, int qtde, String percDesconto) throws Exception {
        lerCodigo(ean);
        digitar(quantidade(), Integer.toString(qtde), KeyCode.ENTER);
        digitar(desconto(), percDesconto, KeyCode.ENTER);
        digitar(totalItem(), null, KeyCode.ENTER);
    }

    @SuppressWarnings("unchecked")
    List<View_ProductsTable> itens() throws Exception {
        TableView<View_ProductsTable> t = primeiro(pdv, TableView.class, x -> true);
        return naFx(() -> new ArrayList<>(t.getItems()));
    }

    /** Linha do item: "descricao | qtde | % desconto | total". */
    String linha(int i) throws Exception {
        View_ProductsTable v = itens().get(i);
        return naFx(() -> v.getName() + " | " + v.getQtde() + " | " + v.getPercentual() + " | " + v.getTotal());
    }

    /** Espera a linha do item ficar como o esperado (o PDV a refaz depois de fechar suas janelas). */
    void esperarLinha(int i, String esperada) throws Exception {
        long fim = System.currentTimeMillis() + 10000;
        // The rows are re-read on every loop. After the timeout the assert reports either the
        // actual row or the item count.
        while (System.currentTimeMillis() < fim && !(itens().size() > i && linha(i).equals(esperada))) {
            Thread.sleep(50);
        }
        assertEquals(esperada, itens().size() > i ? linha(i) : "sem a linha " + i + ": " + itens().size() + " itens");
    }

    void esperarItens(int quantos) throws Exception {
        long fim = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fim && itens().size() != quantos) {
            Thread.sleep(50);
        }
        assertEquals(quantos, itens().size());
    }

    /** "TOTAL R$: x ECONOMIZOU R$: y LIQUIDO R$: z". */
    String totais() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Labels holding " R$: " are joined in scene order with single spaces.
        for (Label l : achar(pdv, Label.class, l -> l.getText() != null && l.getText().contains(" R$: "))) {
            sb.append(sb.length() > 0 ? " " : "").append(naFx(l::getText));
        }
        return sb.toString();
    }

    /** Venda vazia para o proximo caso: F3 (cancelar a venda) quando houver itens ou item em digitacao. */
    void novaVenda() throws Exception {
        TextField busca = busca();
        // F3 cancels the sale, and the message it raises is read and closed before checking focus.
        if (!itens().isEmpty() || !naFx(busca::getText).isEmpty()) {
            tecla(pdv, KeyCode.F3);
            mensagem();
        }
        esperarFoco(busca);
    }
}
