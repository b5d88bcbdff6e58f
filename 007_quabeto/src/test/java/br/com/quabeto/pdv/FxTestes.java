/*
 * Runs the PDV's JavaFX toolkit in-process and lets test threads act on it like an operator. naFx
 * and depoisNaFx move work onto the FX thread, with and without waiting. The window searches poll
 * Window.getWindows() until a stage matches or time runs out. achar walks a window's scene graph,
 * and primeiro, botao and temTexto narrow its results. iniciarFx must run before any of these,
 * since Platform.runLater fails on an uninitialized toolkit.
 */
package br.com.quabeto.pdv;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Apoio dos testes do PDV: roda o programa como o MainApp o junta (FX de verdade, sob Xvfb) e age nas janelas
 * como um operador (texto, teclas, botoes), lendo as mensagens que o PDV mostra.
 */
public class FxTestes {

    /**
     * Guarded by the synchronized iniciarFx; Platform.startup throws if called a second time,
     * hence the flag.
     */
    private static boolean iniciado = false;

    public static synchronized void iniciarFx() {
        if (!iniciado) {
            Platform.startup(() -> { });
            // Keeps the toolkit alive when the last window closes, since tests close dialogs and
            // windows between steps.
            Platform.setImplicitExit(false);
            iniciado = true;
        }
    }

    /** Sobe o stand-in do servidor (stubs/server) na porta do url_app, se ainda nao estiver no ar. */
    public static void iniciarServidor() throws Exception {
        // A successful connection means a server already listens on that port, so nothing is
        // started.
        try (Socket s = new Socket("127.0.0.1", 8088)) {
            return;
        } catch (Exception e) {
            // Any connection failure starts the server in this JVM.
            br.com.quabeto.stubs.server.ServerStandIn.main(new String[0]);
        }
    }

    public static <T> T naFx(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<>(c);
        Platform.runLater(t);
        // Blocks the caller for up to 30 seconds; a timeout throws TimeoutException, and an
        // exception from the callable surfaces as ExecutionException. Calling it from the FX
        // thread would make that thread wait on itself.
        return t.get(30, TimeUnit.SECONDS);
    }

    public static void depoisNaFx(Runnable r) {
        // Returns at once; used for actions whose handlers open windows that would keep naFx
        // waiting.
        Platform.runLater(r);
    }

    public static Stage esperarJanela(Predicate<Stage> filtro, long ms) throws Exception {
        long fim = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < fim) {
            Stage s = naFx(() -> {
                // The live window list is copied because it may change while it is scanned.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (w instanceof Stage && w.isShowing() && filtro.test((Stage) w)) {
                        return (Stage) w;
                    }
                }
                return null;
            });
            if (s != null) {
                return s;
            }
            // Polls every 100 ms until the deadline.
            Thread.sleep(100);
        }
        throw new AssertionError("Janela esperada nao apareceu");
    }

    public static Stage esperarTitulo(String parteTitulo, long ms) throws Exception {
        return esperarJanela(s -> s.getTitle() != null && s.getTitle().contains(parteTitulo), ms);
    }

    /** Espera uma mensagem (Alert) do PDV, devolve cabecalho + texto e a fecha com o primeiro botao. */
    public static String fecharMensagem(long ms) throws Exception {
        // Alerts are recognized by a DialogPane as the scene root.
        Stage s = esperarJanela(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane, ms);
        return naFx(() -> {
            DialogPane d = (DialogPane) s.getScene().getRoot();
            // A missing header appears as "null" in the returned text.
            String texto = d.getHeaderText() + " | " + d.getContentText();
            ((Button) d.lookupButton(d.getButtonTypes().get(0))).fire();
            return texto;
        });
    }

    public static <T extends Node> List<T> achar(Window w, Class<T> tipo, Predicate<T> filtro) throws Exception {
        return naFx(() -> {
            List<T> r = new ArrayList<>();
            juntar(w.getScene().getRoot(), tipo, filtro, r);
            return r;
        });
    }

    public static <T extends Node> T primeiro(Window w, Class<T> tipo, Predicate<T> filtro) throws Exception {
        List<T> r = achar(w, tipo, filtro);
        if (r.isEmpty()) {
            // The failure names only the type searched, not the filter.
            throw new AssertionError("Componente nao encontrado: " + tipo.getSimpleName());
        }
        return r.get(0);
    }

    public static Button botao(Window w, String parteTexto) throws Exception {
        return primeiro(w, Button.class, b -> b.getText() != null && b.getText().contains(parteTexto));
    }

    public static boolean temTexto(Window w, String parte) throws Exception {
        // Labeled covers labels, buttons and checkboxes alike, so any of them can match.
        return !achar(w, Labeled.class, l -> l.getText() != null && l.getText().contains(parte)).isEmpty();
    }

    /** Solta uma tecla na janela (os atalhos do PDV escutam KEY_RELEASED), no componente em foco ou na cena. */
    public static void tecla(Window w, KeyCode k) {
        depoisNaFx(() -> {
            // The event goes to the focus owner or, if none, to the scene root, so callers set
            // focus first when a specific control must receive it.
            Node alvo = w.getScene().getFocusOwner();
            KeyEvent ev = new KeyEvent(KeyEvent.KEY_RELEASED, "", "", k, false, false, false, false);
            Event.fireEvent(alvo != null ? alvo : w.getScene().getRoot(), ev);
        });
    }

    /**
     * Pre-order depth-first walk, so results follow nesting order; ScrollPane and TitledPane
     * content is also visited explicitly, beyond the children list.
     */
    private static <T extends Node> void juntar(Node n, Class<T> tipo, Predicate<T> filtro, List<T> r) {
        if (tipo.isInstance(n) && filtro.test(tipo.cast(n))) {
            r.add(tipo.cast(n));
        }
        if (n instanceof Parent) {
            for (Node f : ((Parent) n).getChildrenUnmodifiable()) {
                juntar(f, tipo, filtro, r);
            }
        }
        if (n instanceof javafx.scene.control.ScrollPane && ((javafx.scene.control.ScrollPane) n).getContent() != null) {
            juntar(((javafx.scene.control.ScrollPane) n).getContent(), tipo, filtro, r);
        }
        if (n instanceof javafx.scene.control.TitledPane && ((javafx.scene.control.TitledPane) n).getContent() != null) {
            juntar(((javafx.scene.control.TitledPane) n).getContent(), tipo, filtro, r);
        }
    }
}
