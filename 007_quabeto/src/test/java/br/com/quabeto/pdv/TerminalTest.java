/*
 * Drives one logged-in session end to end: the F2 terminal details, the sale-mode radios, a switch
 * to pre-sale that must drop the item already entered, logoff, and a direct request proving the
 * old session id is refused. A second login then checks a user locked to pre-sale.
 */
package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import javafx.scene.control.RadioButton;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

/** Informacoes do terminal (F2), modo de operacao (radios) e LOGOFF pelo F10 (CFG_026) de volta ao Login. */
class TerminalTest {

    @Test
    void infoDoTerminalModoDeOperacaoELogoff() throws Exception {
        CaixaPDV caixa = new CaixaPDV(CaixaPDV.entrarNoPDV("12345678909", "1234"));
        // Captured right after login, because the F2 text must show this same id and the request
        // made after logoff sends it again.
        String sessao = ConfigurationApp.getInstance().getSessionLogged().getString("id_session");

        tecla(caixa.pdv, KeyCode.F2);
        String info = caixa.mensagem();
        assertTrue(info.startsWith("informações do terminal"));
        assertTrue(info.contains("Id terminal.: 1\nServidor....: http://127.0.0.1:8088\n"));
        // The CPF is shown masked: the last two digits become XX after a hyphen, so 12345678909
        // reads 123456789-XX.
        assertTrue(info.contains("CPF login...: 123456789-XX"));
        assertTrue(info.contains("Id session..: " + sessao));

        // caixa (cargo 1, modo 2): NFC-e, com troca para pre-venda, que comeca uma venda nova
        RadioButton preVenda = radio(caixa.pdv, "Pré-venda"), nfce = radio(caixa.pdv, "NFC-e");
        assertTrue(naFx(() -> nfce.isSelected() && !nfce.isDisabled() && !preVenda.isDisabled()));
        caixa.novaVenda();
        // An item is added first so the switch has something to discard; with an empty sale, the
        // wait for zero items would pass anyway.
        caixa.adicionar(VendaItensTest.DIPIRONA, 1, null);
        naFx(() -> {
            preVenda.fire();
            return null;
        });
        caixa.esperarItens(0);

        PdvCaixa.opcao(caixa.pdv, "LOGOFF (trocar colaborador)");
        PdvCaixa.esperarTela("Login QuabeTo", 10000);
        assertFalse(caixa.pdv.isShowing());
        // CFG_026 encerrou a sessao no servidor: ela nao vale mais
        CommServerApplication servidor = CommServerApplication.getInstance();
        String resposta = servidor.sendDataToServer("http://127.0.0.1:8088", "/001_Session/MainEntranceNoTransaction",
                "cmd=CFG_028_BASIC_DATA", javax.json.Json.createObjectBuilder().add("id_session_app", sessao).build());
        // The response doubles as the failure message, so a failed run shows what the server sent.
        assertTrue(resposta.contains("Sessão inválida ou expirada"), resposta);

        // balconista (cargo 0, modo 0): so pre-venda
        Stage pdv = CaixaPDV.entrarNoPDV("11144477735", "1111");
        RadioButton pre = radio(pdv, "Pré-venda"), nf = radio(pdv, "NFC-e");
        assertTrue(naFx(() -> pre.isSelected() && pre.isDisabled() && nf.isDisabled()));
    }

    static RadioButton radio(Stage pdv, String texto) throws Exception {
        return primeiro(pdv, RadioButton.class, r -> texto.equals(r.getText()));
    }
}
