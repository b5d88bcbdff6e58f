package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;

import java.util.ArrayList;
import java.util.List;

import br.com.quabeto.pdv.beans.View_ProductsTable;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommLocalDB;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

/**
 * Apoio dos testes de cliente/desconto extra/SNGPC/cross-selling: o PDV logado como o caixa (PdvLogado), venda
 * nova, leitura de codigo de barras e adicao do item, linhas da fita detalhe.
 */
class PdvCaixa {

    static final String TITULO_PDV = "PDV QUABETO";

    /** O PDV ja logado (PdvLogado), com o cofre pronto para o fechamento. */
    static synchronized Stage abrir() throws Exception {
        Stage pdv;
        try {
            pdv = PdvLogado.entrar();
        } catch (AssertionError e) {
            // um aviso no inicio da venda (ex.: ultimo retorno de sincronia de outro programa) segurou a tela; ja fechado
            System.err.println(e.getMessage());
            pdv = esperarTitulo(TITULO_PDV, 30000);
        }
        prepararCofre();
        return pdv;
    }

    /**
     * O cofre com as tabelas do 002 (NfceTest.criarCofre). O login so o abre quando company.json ja existia (de um
     * login anterior): no primeiro login da maquina, faz o que o proximo login faria (Login.validateLogin), para o
     * fechamento (F4) conferir o cofre.
     */
    static void prepararCofre() throws Exception {
        NfceTest.criarCofre();
        CommLocalDB banco = CommLocalDB.getInstance();
        if (!banco.isAliveDatabaseWarranty().isEmpty()) {
            banco.createAndValidateConnectionWarrantyDB();
        }
    }

    /** Fecha a janela (o operador fecharia com ESC). */
    static void fechar(Stage janela) throws Exception {
        naFx(() -> {
            janela.close();
            return null;
        });
    }

    /** Comeca uma venda vazia: F3 e confirma, se a venda atual tem itens. */
    static void novaVenda(Stage pdv) throws Exception {
        if (naFx(() -> ControllerDataPDV.getInstance().getListProductsPDV().size()) > 0
                || naFx(() -> ControllerDataPDV.getInstance().getCustomerSelected()) != null
                || naFx(() -> ControllerDataPDV.getInstance().getBeanProductSelected()) != null) {
            tecla(pdv, KeyCode.F3);
            fecharMensagem(5000);
        }
        esperar(() -> ControllerDataPDV.getInstance().getListProductsPDV().isEmpty(), "venda nova");
    }

    /** Le o codigo de barras (texto + ENTER na caixa do topo), como o leitor faz. */
    static void lerCodigo(Stage pdv, String ean) throws Exception {
        TextField busca = primeiro(pdv, TextField.class, t -> "textField_Top_Search".equals(t.getId()));
        naFx(() -> {
            busca.setText(ean);
            busca.requestFocus();
            return null;
        });
        tecla(pdv, KeyCode.ENTER);
    }

    /** Codigo de barras + ENTER + "Adicionar item" (o item comum fica a espera da quantidade). */
    static void adicionar(Stage pdv, String ean) throws Exception {
        int antes = naFx(() -> ControllerDataPDV.getInstance().getListProductsPDV().size());
        lerCodigo(pdv, ean);
        esperar(() -> ControllerDataPDV.getInstance().getBeanProductSelected() != null, "produto " + ean);
        Button adicionarItem = botao(pdv, "Adicionar item");
        depoisNaFx(adicionarItem::fire);
        esperar(() -> ControllerDataPDV.getInstance().getListProductsPDV().size() > antes, "item " + ean + " na venda");
    }

    /** Linhas da fita detalhe como o PDV as mostra. */
    @SuppressWarnings("unchecked")
    static List<View_ProductsTable> linhas(Stage pdv) throws Exception {
        TableView<?> tabela = primeiro(pdv, TableView.class, t -> true);
        return naFx(() -> new ArrayList<>((List<View_ProductsTable>) tabela.getItems()));
    }

    /** A condicao roda na thread do teste; o que tocar a tela usa naFx. */
    interface Condicao {
        boolean ok() throws Exception;
    }

    static void esperar(Condicao c, String oque) throws Exception {
        long fim = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < fim) {
            if (c.ok()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Nao aconteceu: " + oque);
    }
}
