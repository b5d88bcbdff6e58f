package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.quabeto.pdv.controller.ControllerDataPDV;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

/** Pesquisa, codigo de barras e descontos em contingencia QuabeTo: produtos e regras de desconto da base local (H2) baixada pelo 002. */
public class VendaOffLineTest {

    @BeforeAll
    static void preparar() throws Exception {
        PdvOffLine.prepararMaquina();
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void procuraEAdicionaItensDaBaseLocal() throws Exception {
        Stage pdv = PdvLogado.entrar();
        // The returned stage is the window to drive from here on; the one returned by entrar is no
        // longer used.
        pdv = PdvOffLine.reentrarEmContingencia(pdv);

        // descricao -> lista da base local; ENTER na lista escolhe o item
        PdvOffLine.buscar(pdv, "DORF");
        Stage consulta = esperarTitulo("Consulta produtos", 10000);
        TableView<Map> lista = primeiro(consulta, TableView.class, t -> true);
        // The list fills asynchronously, so this waits up to 10 s for the first row.
        PdvOffLine.esperar(() -> naFx(() -> !lista.getItems().isEmpty()), 10000);
        assertEquals("DORFLEX", naFx(() -> lista.getItems().get(0).get("n_descricao")));
        naFx(() -> {
            // Focus moves to the table so that the ENTER below reaches it.
            lista.requestFocus();
            return null;
        });
        tecla(consulta, KeyCode.ENTER);
        PdvOffLine.adicionarItemEscolhido(pdv);

        // codigo de barras -> item com perfil tributario e desconto da base local
        PdvOffLine.buscar(pdv, "7891000001011");
        PdvOffLine.adicionarItemEscolhido(pdv);

        assertEquals(List.of("DORFLEX C/ 36 COMPRIMIDOS | 1 | 5.00 %", "DIPIRONA SODICA 500MG C/ 10 COMPRIMIDOS | 1 | 10.00 %"),
                PdvOffLine.fita(pdv));
        // Index 1 is the second item added, the dipirona, whose ICMS CST comes from the local
        // base.
        assertEquals("500", ControllerDataPDV.getInstance().getListProductsPDV().get(1).getJsonNCM_InfosTributes().getString("icms_cst"));
        // 18.91 for Dorflex (19.90 less 5%) plus 8.01 for dipirona (8.90 less 10%).
        assertTrue(temTexto(pdv, "LIQUIDO R$: 26.92"));

        // a modalidade escolhida no F5 refaz os descontos pela base local (protetor: 8% so em dinheiro)
        PdvOffLine.modalidade(pdv, "CARTAO DE CREDITO");
        PdvOffLine.buscar(pdv, "7891000001059");
        PdvOffLine.adicionarItemEscolhido(pdv);
        // Index 2 is the sunscreen. The same line goes from 0% to 8% when the payment mode
        // changes, without the item being added again.
        assertEquals("PROTETOR SOLAR FPS 50 200ML | 1 | 0.00 %", PdvOffLine.fita(pdv).get(2));
        PdvOffLine.modalidade(pdv, "DINHEIRO");
        assertEquals("PROTETOR SOLAR FPS 50 200ML | 1 | 8.00 %", PdvOffLine.fita(pdv).get(2));
    }
}
