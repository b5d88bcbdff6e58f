/*
 * Starts MainAnimation in a child JVM, using the classpath entries containing javafx as its module
 * path. Checks that it stays open while there is no marker, then exits with code 0 within five
 * seconds once the marker holds an end line, logging the closing message and no exception.
 */
package br.com.quabeto.animate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** A animacao roda como o usuario a inicia e fecha quando tmp/process_animation.info traz "end". */
public class MainAnimationTest {

    @Test
    public void fechaAoReceberEnd() throws Exception {
        File marker = new File("/quabeto/app/tmp/process_animation.info");
        // A marker left by an earlier run could close the window at once.
        marker.delete();
        String cp = System.getProperty("java.class.path");
        String fx = Arrays.stream(cp.split(File.pathSeparator)).filter(p -> p.contains("javafx")).collect(Collectors.joining(File.pathSeparator));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--module-path", fx,
                "--add-modules", "javafx.controls", "-cp", cp, MainAnimation.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/animation.log")).start();
        // waitFor returns false if the process is still alive after 4 seconds.
        assertFalse(p.waitFor(4, TimeUnit.SECONDS), "a janela deve ficar aberta enquanto nao houver o marcador");
        Files.writeString(marker.toPath(), "processando\nend\n");
        assertTrue(p.waitFor(5, TimeUnit.SECONDS), "a animacao deve fechar ao ler 'end'");
        assertEquals(0, p.exitValue());
        String log = Files.readString(new File("target/animation.log").toPath());
        assertTrue(log.contains("Vou finalizar"), log);
        assertFalse(log.contains("Exception"), log);
        // Removed again so later runs start without it.
        marker.delete();
    }
}
