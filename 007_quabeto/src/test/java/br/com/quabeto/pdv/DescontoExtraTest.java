/*
 * Exercises the extra-discount request (F7) on the first item of a fresh sale. A request sent to a
 * manager stays pending until it is approved or rejected through an HTTP form post to the local
 * server; F4 then fetches the decision. A manager password grants the discount at once, and a
 * company flag turned off blocks F7. Helpers open the dialog, fill the percentage, competitor
 * price, manager and reason, and parse the protocol number out of the confirmation message. Each
 * test begins with one item at its own 5%, so the asserted percentage shows whether the extra
 * discount took effect.
 */
package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static br.com.quabeto.pdv.PdvCaixa.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

/** Desconto extra (F7) pedido a um gestor, F4 consulta a situacao (CFG_021); liberacao na hora com a senha do gestor. */
class DescontoExtraTest {

    static final String TITULO_DESCONTO = "Desconto extra/arredondamentos";
    /**
     * Opened once for the class and shared by all tests.
     */
    static Stage pdv;

    @BeforeAll
    static void abrirPdv() throws Exception {
        pdv = abrir();
        abrirCofreDoPrimeiroLogin();
    }

    @BeforeEach
    void vendaNova() throws Exception {
        // A fresh sale per test keeps the item at sequence 1, which abrirDesconto always selects.
        novaVenda(pdv, 1);
        adicionarItem(pdv, "7891000001080"); // DORFLEX 19,90 com 5%
    }

    @Test
    void pedidoAoGestorAguardaEAplicaQuandoAprovado() throws Exception {
        // Requests 12% with a competitor unit price of 17.50 and keeps the returned protocol for
        // the server call.
        int protocolo = pedirAoGestor("12", 17.5);
        assertEquals("Aguard. % desconto extra (F4)", observacao());

        // F4 ainda pendente: o fechamento nao segue
        tecla(pdv, KeyCode.F4);
        // Two messages follow a pending F4: first the pending warning, then the pending protocol
        // ids.
        assertTrue(esperarMensagem(5000).contains("desconto extra/arredondamento pendente"));
        assertTrue(esperarMensagem(5000).contains("Identificação do(s) protocolo(s) pendente(s): " + protocolo));
        // While pending, the item keeps its own 5%.
        assertTrue(linhas(pdv).get(0).getPercentual().startsWith("5"));

        // o gestor ve o preco do concorrente, mesmo sem validade do folder
        assertTrue(decidirNaPagina(protocolo, "aprovar").contains("Unitário concorrente R$: </b>17.50"));
        tecla(pdv, KeyCode.F4);
        // The first message after F4 is discarded; the decision count comes in the second.
        esperarMensagem(5000);
        assertTrue(esperarMensagem(5000).contains("Liberada(s) 1"));
        assertEquals("Liberado desconto extra", observacao());
        // Approval applies the requested 12%.
        assertTrue(linhas(pdv).get(0).getPercentual().startsWith("12"));
    }

    @Test
    void pedidoRejeitadoNaoAplica() throws Exception {
        // A zero competitor price is accepted in the request; after rejection the item must stay
        // at 5%.
        int protocolo = pedirAoGestor("30", 0);
        decidirNaPagina(protocolo, "rejeitar");
        tecla(pdv, KeyCode.F4);
        esperarMensagem(5000);
        assertTrue(esperarMensagem(5000).contains("Rejeitada(s) 1"));
        assertEquals("Bloqueado desconto extra", observacao());
        assertTrue(linhas(pdv).get(0).getPercentual().startsWith("5"));
    }

    @Test
    void senhaDoGestorLiberaNaHora() throws Exception {
        Stage desconto = abrirDesconto();
        percentual(desconto, "15");
        ComboBox<?> colaboradores = primeiro(desconto, ComboBox.class, c -> true);
        // Run without waiting because choosing the last entry opens the password window.
        depoisNaFx(() -> colaboradores.getSelectionModel().selectLast()); // "Liberar agora mediante senha..."
        Stage senha = esperarTela("Informe o CPF/ID e senha", 10000);
        // PasswordField extends TextField, so it is excluded to reach the CPF field.
        TextField cpf = primeiro(senha, TextField.class, t -> !(t instanceof PasswordField));
        PasswordField pass = primeiro(senha, PasswordField.class, t -> true);
        naFx(() -> {
            cpf.setText("98765432100");
            pass.setText("4321");
            return null;
        });
        depoisNaFx(botao(senha, "Aplicar")::fire);
        // The password window must close before the reason is filled and F4 is sent.
        esperar(() -> !senha.isShowing(), 20000);
        motivoEEnviar(desconto);
        assertTrue(esperarMensagem(10000).contains("Liberação efetuada por GERENTE EXEMPLO"));
        assertEquals("Liberado desconto extra", observacao());
        assertTrue(linhas(pdv).get(0).getPercentual().startsWith("15"));
    }

    @Test
    void semPermissaoDaFilialF7Bloqueia() throws Exception {
        ConfigurationApp config = ConfigurationApp.getInstance();
        JsonObject empresa = config.getJsonCompany();
        // Replaces the loaded company JSON with a copy whose permission flag is 0. The finally
        // block restores the original object, so later tests keep F7 access even if the assertion
        // fails.
        config.setJsonCompanyLoaded(Json.createObjectBuilder(empresa).add("cfg_perm_descto_extra", 0).build());
        try {
            tecla(pdv, KeyCode.F7);
            assertTrue(esperarMensagem(5000).contains("Sem acesso"));
        } finally {
            config.setJsonCompanyLoaded(empresa);
        }
    }

    /** F7, item 1, percentual (e preco do concorrente), primeiro gestor da lista, motivo, F4: devolve o protocolo. */
    static int pedirAoGestor(String perc, double concorrente) throws Exception {
        Stage desconto = abrirDesconto();
        percentual(desconto, perc);
        // Third currency field in traversal order is the competitor price (net, percent,
        // competitor).
        CurrencyField_Own valorConcorrente = achar(desconto, CurrencyField_Own.class, c -> true).get(2);
        naFx(() -> {
            valorConcorrente.setAmount(concorrente);
            return null;
        });
        ComboBox<?> colaboradores = primeiro(desconto, ComboBox.class, c -> true);
        // The first manager is asserted before being selected, since the confirmation message is
        // expected to name that manager.
        assertEquals("GERENTE EXEMPLO", naFx(() -> colaboradores.getItems().get(0).toString()));
        naFx(() -> {
            colaboradores.getSelectionModel().select(0);
            return null;
        });
        motivoEEnviar(desconto);
        String msg = esperarMensagem(10000);
        assertTrue(msg.contains("enviada ao gestor GERENTE EXEMPLO"), msg);
        // 11 is the length of "Protocolo: ", so the number after it is parsed; for "... Protocolo:
        // 57" the result is 57. Without the label, indexOf yields -1 and the parse throws
        // NumberFormatException.
        return Integer.parseInt(msg.substring(msg.indexOf("Protocolo: ") + 11).trim());
    }

    static Stage abrirDesconto() throws Exception {
        tecla(pdv, KeyCode.F7);
        Stage item = esperarTela("Informe a sequência do item", 10000);
        TextField sequencia = primeiro(item, TextField.class, t -> true);
        naFx(() -> {
            // The field gets focus so the ENTER from tecla, fired at the focus owner, reaches it.
            sequencia.setText("1");
            sequencia.requestFocus();
            return null;
        });
        tecla(item, KeyCode.ENTER);
        return esperarTela(TITULO_DESCONTO, 10000);
    }

    static void percentual(Stage desconto, String perc) throws Exception {
        CurrencyField_Own percDescto = achar(desconto, CurrencyField_Own.class, c -> true).get(1); // liquido, % desconto, concorrente
        naFx(() -> {
            // setAmount takes the percentage parsed from the string, so "12" becomes 12.0.
            percDescto.setAmount(Double.parseDouble(perc));
            return null;
        });
    }

    static void motivoEEnviar(Stage desconto) throws Exception {
        // Only an editable field with this id qualifies; the first such field in traversal order
        // takes the reason.
        TextField motivo = primeiro(desconto, TextField.class, t -> "textField_Default".equals(t.getId()) && t.isEditable());
        naFx(() -> {
            motivo.setText("Preco do concorrente");
            return null;
        });
        tecla(desconto, KeyCode.F4);
    }

    static String observacao() throws Exception {
        // Observation of the first sale line, read through its property value.
        return linhas(pdv).get(0).getObservation().get();
    }

    /** O gestor decide na pagina de liberacoes do servidor, com seu CPF e senha. */
    static String decidirNaPagina(int protocolo, String acao) throws Exception {
        // Posts the decision as a url-encoded form with protocol, CPF, password and action; send
        // blocks until the reply arrives.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8088/001_Session/Liberacoes"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("id_cfg132=" + protocolo + "&cpf=98765432100&senha=4321&acao=" + acao)).build(),
                HttpResponse.BodyHandlers.ofString());
        // The reply must name the request, with the body as the failure message; it is returned so
        // callers can check its content.
        assertTrue(r.body().contains("Solicitação " + protocolo), r.body());
        return r.body();
    }
}
