package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;

import java.net.Socket;

import br.com.quabeto.pdv.main.MainApp;
import javafx.concurrent.Worker;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * O PDV deste JVM, aberto uma vez como o caixa o abre: cofre H2 (porta 9095) e stand-in do servidor no ar,
 * MainApp, login do caixa 12345678909 e a tela do PDV. Mais a leitura das paginas que o PDV mostra no WebView.
 */
public class PdvLogado {

    /**
     * Shared by all tests in this JVM; it is only replaced when it is no longer showing.
     */
    private static Stage pdv;

    /**
     * synchronized so two tests cannot both reach MainApp.start.
     */
    public static synchronized Stage entrar() throws Exception {
        if (pdv != null && naFx(pdv::isShowing)) {
            return pdv;
        }
        iniciarFx();
        // String.valueOf turns a null title into "null" instead of throwing.
        pdv = naFx(() -> (Stage) Window.getWindows().stream() // ja aberto por outro teste deste JVM (MainApp so abre uma vez)
                .filter(w -> w instanceof Stage && w.isShowing() && String.valueOf(((Stage) w).getTitle()).startsWith("PDV QUABETO"))
                .findFirst().orElse(null));
        if (pdv != null) {
            return pdv;
        }
        iniciarServidor();
        // Same probe as PdvCaixa.iniciarCofre: start H2 only if nothing answers on 9095.
        try (Socket s = new Socket("127.0.0.1", 9095)) {
            // cofre ja no ar (LiveService)
        } catch (Exception e) {
            org.h2.tools.Server.createTcpServer("-tcpPort", "9095", "-tcpAllowOthers", "-ifNotExists").start();
        }
        depoisNaFx(() -> new MainApp().start(new Stage()));
        Stage login = esperarTitulo("Login QuabeTo", 30000);
        TextField cpf = primeiro(login, TextField.class, t -> !(t instanceof PasswordField));
        PasswordField senha = primeiro(login, PasswordField.class, t -> true);
        naFx(() -> {
            cpf.setText("12345678909");
            senha.setText("1234");
            return null;
        });
        javafx.scene.control.Button entrar = botao(login, "Efetuar login");
        depoisNaFx(entrar::fire);
        try {
            pdv = esperarTitulo("PDV QUABETO", 30000);
        } catch (AssertionError e) {
            // On timeout the text of the open message, if any, explains why the PDV did not open.
            throw new AssertionError("O PDV nao abriu depois do login: " + fecharMensagem(1000));
        }
        return pdv;
    }

    /** Espera a pagina do WebView da janela carregar com o trecho e devolve o texto dela. */
    public static String textoDaPagina(Stage janela, String trecho) throws Exception {
        WebEngine engine = primeiro(janela, WebView.class, w -> true).getEngine();
        String texto = null;
        long fim = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < fim) {
            // The script runs only after a successful load with a document present; otherwise
            // null, and the loop polls again every 100 ms for up to 20 s.
            texto = naFx(() -> engine.getLoadWorker().getState() == Worker.State.SUCCEEDED && engine.getDocument() != null
                    ? (String) engine.executeScript("document.body.innerText") : null);
            if (texto != null && texto.contains(trecho)) {
                return texto;
            }
            Thread.sleep(100);
        }
        // The failure shows the last text read, or null if the page never loaded.
        throw new AssertionError("Pagina " + naFx(engine::getLocation) + " sem \"" + trecho + "\": " + texto);
    }

    /** Roda um script na pagina carregada (preencher e enviar um formulario). */
    public static void executarNaPagina(Stage janela, String script) throws Exception {
        WebEngine engine = primeiro(janela, WebView.class, w -> true).getEngine();
        naFx(() -> engine.executeScript(script));
    }
}
