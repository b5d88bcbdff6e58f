package br.com.dalsano.testes;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;

import org.h2.tools.Server;

/**
 * Apoio dos testes dos programas 002..006 (jar de testes de 002): sobe o stand-in do servidor (8088) e o H2 (9095)
 * quando ainda nao estao no ar, grava company.json como o login do PDV e roda o main de um programa numa JVM
 * filha, com o diretorio de trabalho dado, como o LiveService o roda.
 */
public class ApoioProgramas {

    /**
     * Absolute paths: the tests need write access to this directory.
     */
    public static final String ROOT = "/quabeto/app";
    public static final String URL_COFRE = "jdbc:h2:tcp://127.0.0.1:9095/" + ROOT + "/local_db/database_safe_box";
    public static final String CNPJ = "11222333000181";

    /**
     * Any connection failure counts as "not running".
     */
    public static boolean noAr(int porta) {
        try (Socket s = new Socket("127.0.0.1", porta)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Stand-in do servidor e company.json (CreateSession + CFG_011_INFO_PDV, como Login:62-130); o H2 quando pedido. */
    public static synchronized void iniciar(boolean h2) throws Exception {
        // Each piece is started only if its port is still free. This lets several tests in the
        // same JVM share the HTTP server and H2.
        if (!noAr(8088)) {
            br.com.quabeto.stubs.server.ServerStandIn.main(new String[0]);
        }
        if (h2 && !noAr(9095)) {
            // -ifNotExists lets the first connection create databases. -tcpDaemon keeps the H2
            // thread from holding the JVM open.
            Server.createTcpServer("-tcpPort", "9095", "-tcpAllowOthers", "-ifNotExists", "-tcpDaemon").start();
        }
        JsonObject sessao = post("/001_Session/CreateSession?app_filial=1&app_user=12345678909&app_pass=1234&app_id_machine=1&only_autentic=S&app_id_node=quabeto",
                Json.createObjectBuilder().build());
        // CFG_011_INFO_PDV uses the id_session and md5node returned by CreateSession, so both
        // calls must happen in this order.
        JsonObject empresa = post("/001_Session/MainEntranceNoTransaction?cmd=CFG_011_INFO_PDV", Json.createObjectBuilder()
                .add("id_session_app", sessao.getString("id_session")).add("md5node", sessao.getString("md5node")).add("node", "quabeto")
                .add("id_machine", "1").add("id_cfg100", 1).add("id_cfg113", "1").build());
        Files.createDirectories(Path.of(ROOT, "live_configs"));
        // company.json is rewritten on every call with the data from the current session.
        Files.writeString(Path.of(ROOT, "live_configs", "company.json"), empresa.toString());
    }

    public static JsonObject post(String caminho, JsonObject corpo) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8088" + caminho))
                .POST(HttpRequest.BodyPublishers.ofString(corpo.toString())).build(), HttpResponse.BodyHandlers.ofString());
        // The HTTP status is not checked. A body that is not a JSON object makes the read throw.
        return Json.createReader(new java.io.StringReader(r.body())).readObject();
    }

    /** Roda main numa JVM filha com o classpath dos testes, em dir; devolve o codigo de saida. */
    public static int rodar(Class<?> main, File dir, String... args) throws Exception {
        Process p = iniciarJvm(main, dir, args);
        // After 120 s the child is killed and the test fails, so a hung program cannot block the
        // suite.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError(main.getSimpleName() + " nao terminou em 120 s");
        }
        return p.exitValue();
    }

    public static Process iniciarJvm(Class<?> main, File dir, String... args) throws Exception {
        // The directory must exist before start(), because ProcessBuilder cannot start a process
        // in a missing working directory.
        dir.mkdirs();
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(List.of(args));
        // stderr and stdout go together to saida.txt in the working directory, which is
        // overwritten on each run.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "saida.txt")).start();
    }

    /** Cria as tabelas do cofre como o tecnico: LiveDownloadDbPDV -create_safe_box_db <cnpj> (precisa do H2 no ar). */
    public static void criarCofre(File dir) throws Exception {
        rodar(br.com.dalsano.donwloadpdv.main.MainDownloadPDV.class, dir, "-create_safe_box_db", CNPJ);
    }

    public static Connection cofre() throws Exception {
        return DriverManager.getConnection(URL_COFRE, "sa", "");
    }

    /** Linha pendente no cofre (enviado=0), como o PDV grava ao gerar a NFC-e. */
    public static void inserirPendente(String tabela, String id, String dados) throws Exception {
        try (Connection c = cofre(); PreparedStatement ps = c.prepareStatement("insert into \"" + tabela
                + "\" (\"id\",\"cnpj\",\"enviado\",\"data_to_send\",\"dh_insert\") values (?,?,0,?,now())")) {
            ps.setString(1, id);
            ps.setString(2, CNPJ);
            ps.setString(3, dados);
            ps.executeUpdate();
        }
    }

    /** "enviado" da linha (-1 quando nao existe). */
    public static int enviado(String tabela, String id) throws Exception {
        try (Connection c = cofre(); PreparedStatement ps = c.prepareStatement("select \"enviado\" from \"" + tabela + "\" where \"id\"=?")) {
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    /** Uma chave de acesso de 44 digitos nova a cada chamada. */
    public static String chave() {
        // "NFe" plus 25 fixed digits plus 19 zero-padded digits from nanoTime gives 44 digits. A
        // long never exceeds 19 digits.
        return "NFe3526121122233300018165001" + String.format("%019d", Math.abs(System.nanoTime()));
    }

    /** O que o stand-in recebeu fica aqui (ServicosProgramas.RECEBIDOS). */
    public static Path recebidos() {
        return Path.of(System.getProperty("java.io.tmpdir"), "quabeto_server_standin");
    }
}
