/*
 * STAND-IN do servidor de retaguarda QuabeTo (url_app): o que o PDV pede depois da venda (ScreenPDV_OptionsSendPDF).
 * /070_FAT/UploadFile (multipart: guarda o PDF anexo e o pedido de e-mail, processo _app_live_anexo_email),
 * CFG_032_GET_SHORT_LINK (link curto /s/<codigo> que este servidor resolve), CFG_031_ADD_SMS_TO_SEND (guarda o SMS)
 * e /080_NFE/MainEntranceNoTransaction?cmd=NFE_010 (a nota para onde o link leva: o PDF ou o XML recebido).
 * Nada e enviado de verdade: e-mails e SMS ficam em <tmp>/quabeto_server_standin/{email,sms}, um JSON por pedido.
 */
package br.com.quabeto.stubs.server;

import static br.com.quabeto.stubs.server.ServerStandIn.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;

class ComandosPosVenda {

	static final Path RECEBIDOS = Path.of(System.getProperty("java.io.tmpdir"), "quabeto_server_standin");
	static final String PROCESSO_EMAIL = "_app_live_anexo_email";
	static final Pattern EMAIL = Pattern.compile("^[\\w.+&*-]+@([\\w-]+\\.)+[a-zA-Z]{2,7}$");
	static final DateTimeFormatter CARIMBO = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");

	static void registrar(HttpServer server) {
		ServerStandIn.registrar(P001WT, "CFG_032_GET_SHORT_LINK", true, ComandosPosVenda::linkCurto);
		ServerStandIn.registrar(P001WT, "CFG_031_ADD_SMS_TO_SEND", true, ComandosPosVenda::adicionarSMS);
		server.createContext("/070_FAT/UploadFile", ComandosPosVenda::receberArquivo);
		server.createContext("/s/", ComandosPosVenda::resolverLink);
		server.createContext("/080_NFE/MainEntranceNoTransaction", ComandosPosVenda::nota);
	}

	// ---------------------------------------------------------------- link curto e SMS

	/** O codigo sai do MD5 do endereco completo; o par fica em RECEBIDOS/links para valer depois de reiniciar. */
	static JsonObject linkCurto(JsonObject corpo, Map<String, String> query, Sessao sessao) throws Exception {
		String url = texto(corpo, "url_full");
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return erro("Endereço para encurtar inválido: " + url);
		}
		String codigo = md5(url).substring(0, 8);
		Files.writeString(Files.createDirectories(RECEBIDOS.resolve("links")).resolve(codigo), url, StandardCharsets.UTF_8);
		return ok("Link curto criado").add("short_url", texto(corpo, "url_server_shortlink") + "/s/" + codigo).build();
	}

	static void resolverLink(HttpExchange troca) {
		Path arquivo = RECEBIDOS.resolve("links").resolve(Path.of(troca.getRequestURI().getPath()).getFileName().toString());
		try {
			troca.getResponseHeaders().set("Location", Files.readString(arquivo, StandardCharsets.UTF_8));
			enviar(troca, 302, "text/plain; charset=utf-8", "");
		} catch (Exception e) {
			enviar(troca, 404, "text/plain; charset=utf-8", "Link inexistente ou expirado");
		}
	}

	static JsonObject adicionarSMS(JsonObject corpo, Map<String, String> query, Sessao sessao) throws Exception {
		String fone = somenteNumeros(texto(corpo, "fone_dest"));
		if (fone.length() < 10 || fone.length() > 13) {
			return erro("Telefone de destino inválido: " + texto(corpo, "fone_dest"));
		}
		if (texto(corpo, "text").isBlank()) {
			return erro("Texto do SMS em branco");
		}
		guardar("sms", null, Json.createObjectBuilder().add("fone_dest", fone).add("text", texto(corpo, "text"))
				.add("id_machine", texto(corpo, "id_machine")).add("operador", sessao.colaborador().getString("nome")).build());
		return ok("SMS para " + fone + " adicionado à fila de envio").build();
	}

	/** Grava o pedido em RECEBIDOS/<tipo>/<carimbo>.json e o anexo, se houver, em <carimbo>_<nome>. */
	static synchronized void guardar(String tipo, Map.Entry<String, byte[]> anexo, JsonObject pedido) throws Exception {
		Path pasta = Files.createDirectories(RECEBIDOS.resolve(tipo));
		String carimbo = LocalDateTime.now().format(CARIMBO);
		if (anexo != null) {
			Files.write(pasta.resolve(carimbo + "_" + anexo.getKey()), anexo.getValue());
		}
		Files.writeString(pasta.resolve(carimbo + ".json"), pedido.toString(), StandardCharsets.UTF_8);
		Thread.sleep(2); // carimbos distintos
	}

	// ---------------------------------------------------------------- UploadFile (e-mail com anexo)

	static void receberArquivo(HttpExchange troca) {
		JsonObject resposta;
		try {
			Map<String, String> query = lerQuery(troca.getRequestURI().getRawQuery());
			Map<String, String> campos = new HashMap<>();
			Map<String, byte[]> arquivos = new HashMap<>();
			String tipo = troca.getRequestHeaders().getFirst("Content-Type");
			if (tipo == null || !tipo.contains("boundary=")) {
				throw new IllegalArgumentException("esperado multipart/form-data");
			}
			lerMultipart(tipo.substring(tipo.indexOf("boundary=") + 9), troca.getRequestBody().readAllBytes(), campos, arquivos);
			resposta = anexoEmail(query, campos, arquivos);
		} catch (Exception e) {
			e.printStackTrace();
			resposta = erro("Falha no servidor ao receber o arquivo: " + e);
		}
		System.out.println("POST /070_FAT/UploadFile -> " + resposta.getString("result") + " " + resposta.get("msg"));
		enviar(troca, 200, "application/json; charset=utf-8", resposta.toString());
	}

	static JsonObject anexoEmail(Map<String, String> query, Map<String, String> campos, Map<String, byte[]> arquivos) throws Exception {
		Sessao sessao = sessoes.get(campos.getOrDefault("id_session_app", ""));
		if (sessao == null) {
			return erro("Sessão inválida ou expirada. Efetue login novamente.");
		}
		if (!dados.getString("node").equals(campos.get("node")) || !String.valueOf(dados.getInt("filial")).equals(campos.get("id_cfg100"))) {
			return erro("Node ou filial desconhecidos no servidor");
		}
		String processo = query.getOrDefault("processo", campos.get("processo"));
		if (!PROCESSO_EMAIL.equals(processo)) {
			return erro("Processo de upload desconhecido: " + processo);
		}
		Map.Entry<String, byte[]> anexo = arquivos.entrySet().stream().findFirst().orElse(null);
		String ext = query.getOrDefault("ext", campos.getOrDefault("extensao", ""));
		if (anexo == null || anexo.getValue().length == 0 || !anexo.getKey().toLowerCase().endsWith("." + ext.toLowerCase())) {
			return erro("Arquivo ." + ext + " (imgFile) não recebido");
		}
		String destinatarios = campos.getOrDefault("destinatarios", "").trim();
		for (String d : destinatarios.split("[,;]")) {
			if (!EMAIL.matcher(d.trim()).matches()) {
				return erro("Destinatário de e-mail inválido: " + d);
			}
		}
		if (campos.getOrDefault("subject", "").isBlank()) {
			return erro("Assunto do e-mail em branco");
		}
		guardar("email", anexo, Json.createObjectBuilder().add("destinatarios", destinatarios)
				.add("subject", campos.get("subject")).add("text", campos.getOrDefault("text", ""))
				.add("anexo", anexo.getKey()).add("id_machine", campos.getOrDefault("id_machine", ""))
				.add("operador", sessao.colaborador().getString("nome")).build());
		return ok("E-mail para " + destinatarios + " adicionado à fila de envio com o anexo " + anexo.getKey()).build();
	}

	/** multipart/form-data: campos em UTF-8 em campos; partes com filename em arquivos (nome -> bytes). */
	static void lerMultipart(String fronteira, byte[] corpo, Map<String, String> campos, Map<String, byte[]> arquivos) {
		String texto = new String(corpo, StandardCharsets.ISO_8859_1);
		Pattern nome = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
		for (String parte : texto.split(Pattern.quote("--" + fronteira))) {
			int fimCabecalho = parte.indexOf("\r\n\r\n");
			if (fimCabecalho < 0) continue;
			Matcher m = nome.matcher(parte.substring(0, fimCabecalho));
			if (!m.find()) continue;
			String valor = parte.substring(fimCabecalho + 4, parte.endsWith("\r\n") ? parte.length() - 2 : parte.length());
			byte[] bytes = valor.getBytes(StandardCharsets.ISO_8859_1);
			if (m.group(3) != null) {
				arquivos.put(Path.of(m.group(3)).getFileName().toString(), bytes);
			} else {
				campos.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	// ---------------------------------------------------------------- NFE_010: a nota do link

	/**
	 * A nota id_fat200 (chave NFe...) conferida pelo md5 de "filial-live-CHAVE": o PDF que o servidor recebeu
	 * (anexo de e-mail ou envio do 005), senao o XML; sem nenhum dos dois, 404.
	 */
	static void nota(HttpExchange troca) {
		Map<String, String> q = lerQuery(troca.getRequestURI().getRawQuery());
		String chave = q.getOrDefault("id_fat200", "");
		try {
			if (!"NFE_010".equals(q.get("cmd")) || !dados.getString("node").equals(q.get("node"))
					|| !String.valueOf(dados.getInt("filial")).equals(q.get("id_cfg100"))) {
				enviar(troca, 404, "text/plain; charset=utf-8", "Documento inexistente");
				return;
			}
			if (chave.isEmpty() || !md5(q.get("id_cfg100") + "-live-" + chave.toUpperCase()).equals(q.get("md5"))) {
				enviar(troca, 403, "text/plain; charset=utf-8", "Link da NFC-e inválido");
				return;
			}
			for (String ext : new String[] { ".pdf", ".xml" }) {
				Optional<Path> arquivo = procurar(chave, ext);
				if (arquivo.isPresent()) {
					byte[] bytes = Files.readAllBytes(arquivo.get());
					troca.getResponseHeaders().set("Content-Type", ext.equals(".pdf") ? "application/pdf" : "application/xml");
					troca.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + chave + ext + "\"");
					troca.sendResponseHeaders(200, bytes.length);
					try (OutputStream out = troca.getResponseBody()) {
						out.write(bytes);
					}
					troca.close();
					return;
				}
			}
			enviar(troca, 404, "text/plain; charset=utf-8", "NFC-e " + chave + " ainda não recebida pelo servidor");
		} catch (Exception e) {
			e.printStackTrace();
			enviar(troca, 500, "text/plain; charset=utf-8", "Falha no servidor: " + e);
		}
	}

	/** O arquivo mais novo que o servidor recebeu com o nome da chave (com ou sem carimbo na frente). */
	static Optional<Path> procurar(String chave, String ext) throws Exception {
		if (!Files.isDirectory(RECEBIDOS)) return Optional.empty();
		try (Stream<Path> todos = Files.walk(RECEBIDOS)) {
			return todos.filter(p -> p.getFileName().toString().endsWith(chave + ext))
					.max(Comparator.comparingLong(p -> p.toFile().lastModified()));
		}
	}
}
