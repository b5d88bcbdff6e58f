/*
 * STAND-IN do servidor de retaguarda QuabeTo (url_app), que nao pode ser obtido.
 * Servidor HTTP minimo (com.sun.net.httpserver, so em 127.0.0.1) que responde aos comandos que os
 * programas da suite enviam (POST url_app + caminho + "?cmd=NOME", corpo JSON, resposta JSON com
 * result "+"/"I"/"-" e msg), a partir de dados inventados (dados_standin.json) e com estado real:
 * sessoes, solicitacoes de liberacao e sequencia da NFC-e.
 * Uso: java -jar server-standin.jar [porta (8088)] [pasta_dados]
 */
package br.com.quabeto.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

public class ServerStandIn {

	static final String P001 = "/001_Session/MainEntranceNoTransaction";
	static final String P001WT = "/001_Session/MainEntranceWithTransaction";
	static final String P020 = "/020_FIN/MainEntranceNoTransaction";
	static final String P040 = "/040_CAR/MainEntranceNoTransaction";
	static final String P060 = "/060_EST/MainEntranceNoTransaction";

	static final String CHAVE_CRIPTO = "pdvlive";

	interface Comando {
		JsonObject executar(JsonObject corpo, Map<String, String> query, Sessao sessao) throws Exception;
	}

	record Registro(Comando comando, boolean exigeSessao) {}

	record Sessao(String id, String md5node, JsonObject colaborador, String idMachine) {}

	static final Map<String, Registro> comandos = new HashMap<>();
	static final Map<String, Sessao> sessoes = new ConcurrentHashMap<>();
	static JsonObject dados;
	static Path pasta;

	public static void main(String[] args) throws Exception {
		int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		pasta = args.length > 1 ? Path.of(args[1]) : null;
		dados = carregarDados(pasta);

		ComandosSessao.registrar();
		ComandosLiberacao.registrar();
		ComandosEstoque.registrar();
		ComandosClientes.registrar();
		ComandosCaixa.registrar();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/", ServerStandIn::atender);
		ComandosPosVenda.registrar(server);
		PaginasPDV.registrar(server);
		server.createContext(ComandosLiberacao.PAGINA, ComandosLiberacao::atenderPagina);
		ComandosPreVenda.registrar(server);
		ComandosEntrega.registrar(server);
		ServicosProgramas.registrar(server);
		server.start();
		System.out.println("Stand-in do servidor QuabeTo ouvindo em http://127.0.0.1:" + porta
				+ " (liberacoes: http://127.0.0.1:" + porta + ComandosLiberacao.PAGINA + ")");
	}

	/** Os dados vem de pasta_dados/dados_standin.json; sem ele, do recurso do jar (copiado para a pasta, se dada). */
	static JsonObject carregarDados(Path pasta) throws Exception {
		String texto;
		Path arquivo = pasta == null ? null : pasta.resolve("dados_standin.json");
		if (arquivo != null && Files.exists(arquivo)) {
			texto = Files.readString(arquivo, StandardCharsets.UTF_8);
		} else {
			try (InputStream in = ServerStandIn.class.getResourceAsStream("/dados_standin.json")) {
				texto = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (arquivo != null) {
				Files.createDirectories(pasta);
				Files.writeString(arquivo, texto, StandardCharsets.UTF_8);
			}
		}
		return lerJson(texto);
	}

	static void registrar(String caminho, String cmd, boolean exigeSessao, Comando comando) {
		comandos.put(cmd == null ? caminho : caminho + "?cmd=" + cmd, new Registro(comando, exigeSessao));
	}

	static void atender(HttpExchange troca) {
		String chave = troca.getRequestURI().getPath();
		JsonObject resposta;
		try {
			Map<String, String> query = lerQuery(troca.getRequestURI().getRawQuery());
			if (query.containsKey("cmd")) {
				chave += "?cmd=" + query.get("cmd");
			}
			String texto = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Registro registro = comandos.get(chave);
			if (registro == null) {
				resposta = erro("Comando inexistente no servidor: " + chave);
			} else {
				JsonObject corpo = texto.isBlank() ? JsonValue.EMPTY_JSON_OBJECT : lerJson(texto);
				Sessao sessao = null;
				if (registro.exigeSessao()) {
					sessao = sessoes.get(corpo.getString("id_session_app", ""));
				}
				if (registro.exigeSessao() && sessao == null) {
					resposta = erro("Sessão inválida ou expirada. Efetue login novamente.");
				} else {
					resposta = registro.comando().executar(corpo, query, sessao);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			resposta = erro("Falha no servidor ao processar " + chave + ": " + e);
		}
		System.out.println(troca.getRequestMethod() + " " + chave + " -> " + resposta.getString("result", "?")
				+ (resposta.containsKey("msg") ? " " + resposta.get("msg") : ""));
		enviar(troca, 200, "application/json; charset=utf-8", resposta.toString());
	}

	static void enviar(HttpExchange troca, int status, String tipo, String texto) {
		try {
			byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
			troca.getResponseHeaders().set("Content-Type", tipo);
			troca.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			troca.close();
		}
	}

	static Map<String, String> lerQuery(String raw) {
		Map<String, String> mapa = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return mapa;
		for (String par : raw.split("&")) {
			int i = par.indexOf('=');
			String nome = URLDecoder.decode(i < 0 ? par : par.substring(0, i), StandardCharsets.UTF_8);
			mapa.put(nome, i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
		}
		return mapa;
	}

	// ---------------------------------------------------------------- respostas e leitura de JSON

	static JsonObject erro(String msg) {
		return Json.createObjectBuilder().add("result", "-").add("msg", msg).build();
	}

	static JsonObject info(String msg) {
		return Json.createObjectBuilder().add("result", "I").add("msg", msg).build();
	}

	static JsonObjectBuilder ok(String msg) {
		return Json.createObjectBuilder().add("result", "+").add("msg", msg);
	}

	static JsonObject lerJson(String texto) {
		return Json.createReader(new StringReader(texto)).readObject();
	}

	/** Le um inteiro aceitando numero ou texto (o cliente manda alguns ids como texto). */
	static int inteiro(JsonObject obj, String chave, int padrao) {
		JsonValue v = obj.get(chave);
		if (v instanceof JsonNumber n) return n.intValue();
		if (v instanceof JsonString s && !s.getString().isBlank()) return Integer.parseInt(s.getString().trim());
		return padrao;
	}

	static double decimal(JsonObject obj, String chave) {
		JsonValue v = obj.get(chave);
		if (v instanceof JsonNumber n) return n.doubleValue();
		if (v instanceof JsonString s && !s.getString().isBlank()) return Double.parseDouble(s.getString().trim());
		return 0;
	}

	static String texto(JsonObject obj, String chave) {
		JsonValue v = obj.get(chave);
		if (v instanceof JsonString s) return s.getString();
		return v == null || v == JsonValue.NULL ? "" : v.toString();
	}

	/** Copia de um objeto dos dados, sem as chaves internas do stand-in. */
	static JsonObjectBuilder copia(JsonObject origem, String... semChaves) {
		JsonObjectBuilder b = Json.createObjectBuilder(origem);
		for (String c : semChaves) b.remove(c);
		return b;
	}

	static JsonObject buscar(String lista, String chaveId, int id) {
		for (JsonValue v : dados.getJsonArray(lista)) {
			if (inteiro(v.asJsonObject(), chaveId, -1) == id) return v.asJsonObject();
		}
		return null;
	}

	static JsonArray lista(String nome) {
		return dados.getJsonArray(nome);
	}

	static JsonObject pdv(String idCfg113) {
		return dados.getJsonObject("pdvs").getJsonObject(idCfg113);
	}

	static String valor(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	static String somenteNumeros(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	// ---------------------------------------------------------------- sessao e criptografia

	static Sessao novaSessao(JsonObject colaborador, String idMachine) throws Exception {
		String id = UUID.randomUUID().toString().replace("-", "");
		Sessao sessao = new Sessao(id, md5(dados.getString("node") + id), colaborador, idMachine);
		sessoes.put(id, sessao);
		return sessao;
	}

	static String md5(String texto) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** Esquema da suite: AES/ECB/PKCS5Padding, chave = 16 primeiros bytes do SHA-256 da chave texto, Base64. */
	static String criptografar(String texto) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(CHAVE_CRIPTO.getBytes(StandardCharsets.UTF_8));
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return Base64.getEncoder().encodeToString(aes.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
	}
}
