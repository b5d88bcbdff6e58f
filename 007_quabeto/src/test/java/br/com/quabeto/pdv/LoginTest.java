/*
 * Logs in through the login window in three attempts on the same stage: an empty CPF, then a wrong
 * password, then valid credentials. The valid attempt opens the PDV window, whose header labels
 * are then checked.
 */
package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

/** Login online no stand-in do servidor (CreateSession, CFG_011, CFG_028) ate a janela do PDV. */
class LoginTest {

    @Test
    void entraComCpfESenhaERecusaCpfVazioESenhaErrada() throws Exception {
        Stage login = CaixaPDV.abrirLogin();

        // Both refused attempts reuse this stage, so the form must stay open after each error
        // message, and F4 resubmits it.
        CaixaPDV.preencherLogin(login, "", "1234");
        tecla(login, KeyCode.F4);
        assertTrue(PdvCaixa.esperarMensagem(10000).contains("Informe o CPF"));

        CaixaPDV.preencherLogin(login, "12345678909", "9999");
        tecla(login, KeyCode.F4);
        assertTrue(PdvCaixa.esperarMensagem(10000).contains("Senha inválida para o CPF informado"));

        Stage pdv = CaixaPDV.entrarNoPDV("12345678909", "1234");
        assertTrue(temTexto(pdv, "[ 1 ]"));
        assertTrue(temTexto(pdv, "[ Colaborador: CAIXA EXEMPLO ]"));
        assertTrue(temTexto(pdv, "[ Fantasia: Farmacia Exemplo Filial1 ]"));
    }
}
