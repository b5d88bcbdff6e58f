package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static br.com.quabeto.pdv.PdvCaixa.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.quabeto.pdv.beans.BeanCustomerAccord;
import br.com.quabeto.pdv.beans.BeanCustomerDependents;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

/** J8: cliente (F5) por nome e por CPF, convenio e dependente, modalidades, simulacao das parcelas, descontos (EST_045). */
class ClienteTest {

    static final String TITULO_CLIENTE = "Informar o cliente";
    static Stage pdv;

    @BeforeAll
    static void abrirPdv() throws Exception {
        pdv = abrir();
    }

    @BeforeEach
    void vendaNova() throws Exception {
        novaVenda(pdv);
    }

    @Test
    void clientePorNomeConvenioDependenteSimulacaoERecalculoDosDescontos() throws Exception {
        adicionar(pdv, "7891000001011"); // DIPIRONA, grupo GENERICOS: 10%
        assertTrue(linhas(pdv).get(0).getPercentual().startsWith("10"));

        tecla(pdv, KeyCode.F5);
        Stage cliente = esperarTitulo(TITULO_CLIENTE, 10000);
        digitarEEnter(cliente, primeiro(cliente, TextField.class, t -> true), "maria");
        Stage tabela = esperarTitulo("Resultado da consulta dos clientes", 10000);
        TableView<?> clientes = primeiro(tabela, TableView.class, t -> true);
        esperar(() -> naFx(() -> clientes.getItems().size() == 1 && clientes.isFocused()), "cliente MARIA na tabela");
        assertEquals("MARIA APARECIDA DA SILVA", naFx(() -> ((Map<?, ?>) clientes.getItems().get(0)).get("n_name")));
        tecla(tabela, KeyCode.ENTER);

        ComboBox<BeanCustomerAccord> convenio = combo(cliente, 0);
        ComboBox<BeanCustomerDependents> dependente = combo(cliente, 1);
        esperar(() -> naFx(() -> convenio.getItems().size() == 2 && dependente.getItems().size() == 3), "convenio e dependentes");
        naFx(() -> {
            convenio.getSelectionModel().select(1);
            dependente.getSelectionModel().select(1);
            return null;
        });
        // convenio METALURGICA aceita 1,2,3,5,6: todas as ativas
        marcar(cliente, "DINHEIRO");
        marcar(cliente, "CONVENIO 30 DIAS");

        Hyperlink simular = primeiro(cliente, Hyperlink.class, h -> h.getParent().getChildrenUnmodifiable().get(0) instanceof CheckBox
                && ((CheckBox) h.getParent().getChildrenUnmodifiable().get(0)).getText().contains("CONVENIO 30 DIAS"));
        depoisNaFx(simular::fire);
        Stage parcelas = esperarTitulo("Simulação das datas", 10000);
        TableView<?> tabelaParcelas = primeiro(parcelas, TableView.class, t -> true);
        Map<?, ?> parcela = naFx(() -> (Map<?, ?>) tabelaParcelas.getItems().get(0));
        assertEquals(1, naFx(() -> tabelaParcelas.getItems().size()));
        assertEquals("380.00", parcela.get("n_saldo")); // limite 500 - 120 utilizados
        naFx(() -> {
            parcelas.close();
            return null;
        });

        tecla(cliente, KeyCode.F4);
        esperar(() -> !cliente.isShowing(), "tela do cliente fechada");
        esperar(() -> temTexto(pdv, "MARIA APARECIDA DA SILVA [ Conv: METALURGICA PARCEIRA LTDA ] [ Forma: MULTIPLAS ]"), "linha do cliente");
        ControllerDataPDV dados = ControllerDataPDV.getInstance();
        assertEquals("JOSE DA SILVA NETO", naFx(() -> dados.getCustomerSelected().getSelectedDependent().getName()));
        // EST_045: o convenio da 15% em tudo
        esperar(() -> linhas(pdv).get(0).getPercentual().startsWith("15"), "desconto do convenio no item");
    }

    static void digitarEEnter(Stage janela, TextField campo, String texto) throws Exception {
        naFx(() -> {
            campo.setText(texto);
            campo.requestFocus();
            return null;
        });
        tecla(janela, KeyCode.ENTER);
    }

    @SuppressWarnings("unchecked")
    static <T> ComboBox<T> combo(Stage janela, int indice) throws Exception {
        List<ComboBox> combos = achar(janela, ComboBox.class, c -> true);
        return combos.get(indice);
    }

    /** Marca a modalidade (clique), se ainda nao marcada. */
    static void marcar(Stage janela, String modalidade) throws Exception {
        CheckBox cb = primeiro(janela, CheckBox.class, c -> c.getText().contains(modalidade));
        naFx(() -> {
            if (!cb.isSelected()) {
                cb.fire();
            }
            return null;
        });
    }
}
