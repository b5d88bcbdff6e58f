/*
 * Logs in online, then re-enters the same PDV in contingency mode and checks the status label, the
 * operator shown, the contingency flag and the company CNPJ loaded for it.
 */
package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.quabeto.pdv.engines.ConfigurationApp;
import javafx.stage.Stage;

/** Depois de um login on-line, o operador entra em contingencia QuabeTo pela caixa do Login. */
public class ContingenciaLoginTest {

    @BeforeAll
    static void preparar() throws Exception {
        PdvOffLine.prepararMaquina();
    }

    @Test
    public void entraEmContingenciaDepoisDeUmLoginOnLine() throws Exception {
        Stage pdv = PdvLogado.entrar();
        assertTrue(temTexto(pdv, "ACMEFARMA ON"));

        // reentrarEmContingencia returns a new stage, so the variable is reassigned before the
        // offline checks.
        pdv = PdvOffLine.reentrarEmContingencia(pdv);
        assertTrue(temTexto(pdv, "ACMEFARMA OFF"));
        assertTrue(temTexto(pdv, "Colaborador: CAIXA EXEMPLO"));
        assertTrue(ConfigurationApp.getInstance().isContingenciaQuabeTo());
        assertEquals("11222333000181", ConfigurationApp.getInstance().getJsonCompany().getString("cnpj"));
    }
}
