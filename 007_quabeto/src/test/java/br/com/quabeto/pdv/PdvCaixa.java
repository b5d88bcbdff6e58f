package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import br.com.quabeto.pdv.beans.View_ProductsTable;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.main.MainApp;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Apoio dos testes de cliente/desconto extra/SNGPC/cross-selling: o PDV aberto pelo MainApp e logado como o caixa
 * (12345678909), uma vez por JVM (o MainApp trava o arquivo de lock), reaproveitado pelas classes de teste.
 */
class PdvCaixa {

    static final String TITULO_PDV = "PDV QUABETO";

    /** O PDV ja logado; abre o MainApp e faz o login na primeira vez. */
    static synchronized Stage abrir() throws Exception {
        iniciarFx();
        iniciarServidor();
        iniciarCofre();
        Stage pdv = janela(TITULO_PDV);
        if (pdv != null) {
            return conectarCofre(pdv);
        }
        if (janela("Login QuabeTo") == null) {
            depoisNaFx(() -> new MainApp().start(new Stage()));
        }
        Stage login = esperarTitulo("Login QuabeTo", 20000);
        TextField cpf = primeiro(login, TextField.class, t -> !(t instanceof PasswordField));
        PasswordField senha = primeiro(login, PasswordField.class, t -> true);
        naFx(() -> {
            cpf.setText("12345678909");
            senha.setText("1234");
            return null;
        });
        Button entrar = botao(login, "Efetuar login");
        depoisNaFx(entrar::fire);
        long fim = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < fim) {
            pdv = janela(TITULO_PDV);
            if (pdv != null) {
                return conectarCofre(pdv);
            }
            if (naFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane))) {
                // avisos do inicio da venda (ex.: ultimo retorno de sincronia de outro programa)
                System.err.println("Aviso ao abrir o PDV: " + fecharMensagem(1000));
            }
            Thread.sleep(200);
        }
        throw new AssertionError("O PDV nao abriu depois do login");
    }

    /**
     * O cofre (H2 TCP 9095, servico do LiveService) que o login abre quando company.json ja existe e o fechamento
     * confere; suas tabelas sao as que o 002 cria com -create_safe_box_db.
     */
    static void iniciarCofre() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 9095)) {
            // ja no ar
        } catch (Exception e) {
            org.h2.tools.Server.createTcpServer("-tcpPort", "9095", "-ifNotExists").start();
        }
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(
                "jdbc:h2:tcp://127.0.0.1:9095//quabeto/app/local_db/database_safe_box", "sa", "")) {
            for (String t : new String[] { "quabeto_json_submit", "quabeto_xml_submit" }) {
                c.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS \"" + t + "\" (\"id\" VARCHAR(47) NOT NULL,"
                        + " \"cnpj\" VARCHAR(14) NOT NULL, \"enviado\" INTEGER NOT NULL, \"data_to_send\" TEXT NOT NULL,"
                        + " \"dh_insert\" TIMESTAMP(2) NOT NULL, \"dt_envio\" TIMESTAMP(2) DEFAULT NULL, PRIMARY KEY (\"id\"))");
            }
        }
    }

    /**
     * O login so abre o cofre quando company.json ja existia (de um login anterior): no primeiro login da maquina,
     * faz o que o proximo login faria (Login.validateLogin), para o fechamento (F4) conferir o cofre.
     */
    static Stage conectarCofre(Stage pdv) {
        CommLocalDB banco = CommLocalDB.getInstance();
        if (!banco.isAliveDatabaseWarranty().isEmpty()) {
            banco.createAndValidateConnectionWarrantyDB();
        }
        return pdv;
    }

    /** Fecha a janela (o operador fecharia com ESC). */
    static void fechar(Stage janela) throws Exception {
        naFx(() -> {
            janela.close();
            return null;
        });
    }

    static Stage janela(String parteTitulo) throws Exception {
        return naFx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w instanceof Stage && w.isShowing() && ((Stage) w).getTitle() != null
                        && ((Stage) w).getTitle().contains(parteTitulo)) {
                    return (Stage) w;
                }
            }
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
