package br.com.dalsano.service;

import static br.com.dalsano.testes.ApoioProgramas.CNPJ;
import static br.com.dalsano.testes.ApoioProgramas.ROOT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import br.com.dalsano.testes.ApoioProgramas;

/**
 * LiveService como o usuario o inicia, com /quabeto/app como diretorio de trabalho (os jars, execute_jar.bat e
 * services_configs.cfg instalados por stubs/layout.sh depois de "mvn package"): H2 na 9095, cofre recriado na
 * partida so sem linhas pendentes, jobs cron#descr#jar rodados pelo JobEngine com a saida no log.
 */
public class LiveServiceTest {

    static final File LOG = new File(ROOT, "log/logLiveService.log");

    interface Acao {
        void executar() throws Exception;
    }

    /** Sobe o servico, espera no log novo cada padrao, roda a acao com o H2 dele no ar e o para. */
    static String rodar(String jobs, Acao acao, String... padroes) throws Exception {
        // The job list is written to an absolute path because the service runs with ROOT as its
        // working directory.
        Path cfg = Files.writeString(Path.of("target/jobs.cfg").toAbsolutePath(), jobs);
        // The log is appended to across runs. Only the text after this offset counts as new.
        int ini = log().length();
        // One 90 s deadline covers every pattern together, not each pattern separately.
        long fim = System.currentTimeMillis() + 90000;
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                LiveService.class.getName(), cfg.toString()).directory(new File(ROOT)).redirectErrorStream(true)
                .redirectOutput(new File("target/liveservice.txt")).start();
        String novo = "";
        try {
            for (String padrao : padroes) {
                // Each pattern is searched in all the new text, so a line logged before an earlier
                // pattern also matches.
                while (!Pattern.compile(padrao).matcher(novo = log().substring(ini)).find()) {
                    // Fail as soon as the service dies instead of waiting for the deadline.
                    assertTrue(p.isAlive() && System.currentTimeMillis() < fim, "sem \"" + padrao + "\" no log:\n" + novo);
                    Thread.sleep(300);
                }
            }
            acao.executar();
        } finally {
            // The jobs' child processes are stopped first so they do not outlive the service. The
            // 20 s wait frees port 9095 before the next start.
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
            p.waitFor(20, TimeUnit.SECONDS);
        }
        return novo;
    }

    static String log() throws Exception {
        return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), java.nio.charset.StandardCharsets.UTF_8) : "";
    }

    /**
     * Pending rows (enviado=0) from both vault tables combined.
     */
    static int pendentes() throws Exception {
        try (Connection c = ApoioProgramas.cofre()) {
            ResultSet rs = c.createStatement().executeQuery("select (select count(*) from \"quabeto_json_submit\" where \"enviado\"=0)"
                    + " + (select count(*) from \"quabeto_xml_submit\" where \"enviado\"=0)");
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void servidorH2CofreEJobs() throws Exception {
        for (String jar : new String[] { "LiveDownloadDbPDV.jar", "LiveUploadData.jar", "LiveUploadNFCe.jar", "execute_jar.bat" }) {
            assertTrue(new File(ROOT, jar).exists(), ROOT + "/" + jar + ": rode \"mvn -B package\" e \"bash stubs/layout.sh\"");
        }
        // Wait up to 60 s for an earlier H2 to release 9095. The service must bind that port
        // itself, so H2 is not started here.
        for (int i = 0; i < 60 && ApoioProgramas.noAr(9095); i++) {
            Thread.sleep(1000);
        }
        assertFalse(ApoioProgramas.noAr(9095), "a porta 9095 do H2 ja esta em uso: outro LiveService no ar?");
        ApoioProgramas.iniciar(false);
        // A cron schedule in 2099 keeps any job from running during these starts.
        String nenhumJobAgora = "0 0 0 1 1 ? 2099#NENHUM JOB AGORA#LiveUploadData.jar\n";
        String id = ApoioProgramas.chave();
        String json = "{\"chave\":\"" + id + "\"}";

        // 1a partida: o tecnico cria o cofre se ainda nao existe; o PDV deixa uma linha pendente
        rodar(nenhumJobAgora, () -> {
            try {
                // A missing table throws, which triggers vault creation. An existing vault is
                // kept.
                ApoioProgramas.enviado("quabeto_json_submit", id);
            } catch (Exception semTabela) {
                new ProcessBuilder(ROOT + "/execute_jar.bat", "LiveDownloadDbPDV.jar", "-create_safe_box_db", CNPJ).directory(new File(ROOT))
                        .start().waitFor(60, TimeUnit.SECONDS);
            }
            ApoioProgramas.inserirPendente("quabeto_json_submit", id, json);
        }, "Resultado ao avaliar recria");

        // 2a partida: a linha pendente segura o cofre; os jobs a cada 2 s enviam as pendencias
        String log = rodar("0/2 * * ? * *#ENVIO JSON#LiveUploadData.jar\n0/2 * * ? * *#ENVIO XML#LiveUploadNFCe.jar\n", () -> {
            assertEquals(1, ApoioProgramas.enviado("quabeto_json_submit", id));
            assertEquals(0, pendentes(), "os jobs enviam todas as linhas pendentes");
        }, "Resultado ao avaliar recria.*mas existem pend.*quabeto_json_submit", "Successo na execu.* de LiveUploadData\\.jar",
                "Successo na execu.* de LiveUploadNFCe\\.jar");
        assertTrue(log.contains("Status H2: TCP server running at tcp://"), log);

        // 3a partida: sem pendencias, o cofre e recriado por execute_jar.bat LiveDownloadDbPDV.jar -create_safe_box_db
        rodar(nenhumJobAgora, () -> {
            // -1: the table exists but the row is gone, because the vault was recreated empty.
            assertEquals(-1, ApoioProgramas.enviado("quabeto_json_submit", id), "cofre novo, tabelas vazias");
            assertEquals(0, pendentes());
        }, "Resultado ao avaliar recria.*Successo");
    }
}
