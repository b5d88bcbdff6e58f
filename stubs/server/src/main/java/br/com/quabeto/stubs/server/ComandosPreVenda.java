/*
 * STAND-IN dos scripts de armazenamento da QuabeTo: pre-vendas e protocolos de receita.
 * site_storage_pre (http://127.0.0.1:8088/site_storage_pre/) scripts/pre_sale/: save_pre_sale.php (guarda ou
 * atualiza, devolve id_pre), list_pre_sale.php (em aberto, pelos filtros), get_json_pre_sale.php ("+" e o JSON
 * guardado), remove_pre_sale.php; a pre-venda cuja remocao (processo 3) o gestor aprova e removida tambem.
 * site_storage (http://127.0.0.1:8088/site_storage/) scripts/protocol/: index.php (pagina que recebe as imagens/PDF
 * da receita e gera um protocolo de 8 numeros; arquivos em <tmp>/quabeto_site_storage/protocol/<protocolo>/) e
 * validate_protocol.php ("+" quando o protocolo existe para o CNPJ). Pedidos com cnpj e csc da empresa.
 */
package br.com.quabeto.stubs.server;

import static br.com.quabeto.stubs.server.ServerStandIn.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

class ComandosPreVenda {

	static final String PRE_VENDA = "/site_storage_pre/scripts/pre_sale/";
	static final String PROTOCOLO = "/site_storage/scripts/protocol/";
	static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

	static class PreVenda {
		String id, nomeColab, cpfColab, nomeCliente, cpfCliente, vlr, json;
		LocalDateTime criada, validade;
		int status; // 0 aberta, 1 removida
	}

	static final List<PreVenda> preVendas = new ArrayList<>();
	static final Map<String, List<String>> protocolos = new ConcurrentHashMap<>();

	static void registrar(HttpServer server) {
		server.createContext(PRE_VENDA, ComandosPreVenda::atenderPreVenda);
		server.createContext(PROTOCOLO, ComandosPreVenda::atenderProtocolo);
	}

	// ---------------------------------------------------------------- pre-vendas

	static void atenderPreVenda(HttpExchange troca) {
		String script = troca.getRequestURI().getPath().substring(PRE_VENDA.length());
		String resposta;
		try {
			JsonObject corpo = lerJson(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String cnpj = lerQuery(troca.getRequestURI().getRawQuery()).getOrDefault("cnpj", "");
			JsonObject empresa = dados.getJsonObject("empresa");
			if (!cnpj.equals(empresa.getString("cnpj")) || !texto(corpo, "csc").equals(empresa.getString("csc"))) {
				resposta = "-CNPJ " + cnpj + " sem acesso ao armazenamento de pré-vendas (CNPJ ou CSC inválidos)";
			} else {
				switch (script) {
					case "save_pre_sale.php": resposta = salvar(corpo).toString(); break;
					case "list_pre_sale.php": resposta = listar(corpo).toString(); break;
					case "get_json_pre_sale.php": resposta = obter(corpo); break;
					case "remove_pre_sale.php": resposta = remover(corpo); break;
					default: resposta = "-Script inexistente: " + script;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			resposta = "-Falha no armazenamento de pré-vendas ao processar " + script + ": " + e;
		}
		System.out.println("POST " + PRE_VENDA + script + " -> " + (resposta.length() > 120 ? resposta.substring(0, 120) + "..." : resposta));
		enviar(troca, 200, resposta.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", resposta);
	}

	static synchronized JsonObject salvar(JsonObject corpo) {
		String id = texto(corpo, "id_pre100");
		JsonObject venda = lerJson(texto(corpo, "json_pre_venda"));
		if (!venda.containsKey("listProductPDV")) {
			return erro("Pré-venda sem itens. Informe pelo menos um item");
		}
		PreVenda p;
		if (id.isEmpty()) {
			p = new PreVenda();
			p.id = Integer.toString(10000001 + preVendas.size());
			p.criada = LocalDateTime.now();
			preVendas.add(p);
		} else if ((p = aberta(id)) == null) {
			return erro("Pré-venda " + id + " inexistente, removida ou expirada");
		}
		p.validade = LocalDateTime.now().plusHours(inteiro(corpo, "hrs_validade", 1));
		p.cpfColab = texto(corpo, "cpf_colab");
		p.nomeColab = texto(corpo, "nome_colab");
		p.nomeCliente = texto(corpo, "nome_cliente");
		p.cpfCliente = somenteNumeros(texto(corpo, "cpf_cliente"));
		p.vlr = valor(decimal(corpo, "vlr_venda"));
		p.json = venda.toString();
		return ok("Pré-venda " + p.id + (id.isEmpty() ? " salva" : " atualizada")).add("id_pre", p.id).build();
	}

	static PreVenda aberta(String id) {
		for (PreVenda p : preVendas) {
			if (p.id.equals(id) && p.status == 0 && p.validade.isAfter(LocalDateTime.now())) return p;
		}
		return null;
	}

	/** Em aberto: trecho do numero, trecho do nome, CPF, aberta ha no maximo N minutos (0 = qualquer), dia de criacao. */
	static synchronized JsonObject listar(JsonObject corpo) {
		DateTimeFormatter dia = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		String id = somenteNumeros(texto(corpo, "id_pre100"));
		String nome = semAcento(texto(corpo, "nome_cliente").trim());
		String cpf = somenteNumeros(texto(corpo, "cpf_cliente"));
		int minutos = inteiro(corpo, "minutos_abertura", 0);
		LocalDate inicio = LocalDate.parse(texto(corpo, "dt_i"), dia), fim = LocalDate.parse(texto(corpo, "dt_f"), dia);
		JsonArrayBuilder registros = Json.createArrayBuilder();
		int n = 0;
		for (int i = preVendas.size() - 1; i >= 0; i--) {
			PreVenda p = preVendas.get(i);
			boolean confere = aberta(p.id) != null && p.id.contains(id) && semAcento(p.nomeCliente).contains(nome)
					&& (cpf.isEmpty() || p.cpfCliente.equals(cpf))
					&& (minutos <= 0 || p.criada.isAfter(LocalDateTime.now().minusMinutes(minutos)))
					&& !p.criada.toLocalDate().isBefore(inicio) && !p.criada.toLocalDate().isAfter(fim);
			if (confere) {
				registros.add(Json.createObjectBuilder().add("id_pre100", p.id).add("dh_cr_al", p.criada.format(DATA_HORA))
						.add("nome_colab", p.nomeColab).add("n_cli", p.nomeCliente).add("vlr", p.vlr).add("cpf_cli", p.cpfCliente));
				n++;
			}
		}
		if (n == 0) {
			return info("Nenhuma pré-venda em aberto localizada com os filtros informados");
		}
		return ok("Pré-vendas em aberto: " + n).add("records", registros.build().toString()).build();
	}

	static synchronized String obter(JsonObject corpo) {
		PreVenda p = aberta(texto(corpo, "id_pre100"));
		return p == null ? "-Pré-venda " + texto(corpo, "id_pre100") + " inexistente, removida ou expirada" : "+" + p.json;
	}

	static synchronized String remover(JsonObject corpo) {
		String id = texto(corpo, "id_pre100");
		PreVenda p = aberta(id);
		if (p == null) {
			return "-Pré-venda " + id + " inexistente ou já removida";
		}
		p.status = inteiro(corpo, "status", 1);
		return "+Pré-venda " + id + " removida";
	}

	/** Remocao da pre-venda aprovada pelo gestor (liberacao do processo 3, chaveamento = numero da pre-venda). */
	static synchronized void removerAprovada(String id) {
		PreVenda p = aberta(id);
		if (p != null) p.status = 1;
	}

	/** Pre-vendas em aberto com delivery: {dados da pre-venda, customerDelivery}. */
	static synchronized List<JsonObject[]> entregasAbertas() {
		List<JsonObject[]> r = new ArrayList<>();
		for (PreVenda p : preVendas) {
			JsonObject venda = lerJson(p.json);
			if (aberta(p.id) != null && venda.containsKey("customerDelivery")) {
				r.add(new JsonObject[] { Json.createObjectBuilder().add("id_pre100", p.id).build(), venda.getJsonObject("customerDelivery") });
			}
		}
		return r;
	}

	static String semAcento(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase();
	}

	// ---------------------------------------------------------------- protocolos de receita

	static void atenderProtocolo(HttpExchange troca) {
		String script = troca.getRequestURI().getPath().substring(PROTOCOLO.length());
		Map<String, String> q = lerQuery(troca.getRequestURI().getRawQuery());
		String cnpj = q.getOrDefault("cnpj", "");
		boolean cnpjOk = cnpj.equals(dados.getJsonObject("empresa").getString("cnpj"));
		try {
			if (script.equals("validate_protocol.php")) {
				String protocolo = q.getOrDefault("protocol", "");
				List<String> arquivos = cnpjOk ? protocolos.get(protocolo) : null;
				String resposta = arquivos == null ? "-Protocolo " + protocolo + " inexistente para o CNPJ " + cnpj
						: "+Protocolo " + protocolo + " válido: " + arquivos.size() + " arquivo(s) " + String.join(", ", arquivos);
				System.out.println("POST " + PROTOCOLO + script + " -> " + resposta);
				enviar(troca, 200, "text/plain; charset=utf-8", resposta);
			} else if (script.equals("index.php") || script.isEmpty()) {
				String aviso = !cnpjOk ? "CNPJ " + cnpj + " sem acesso ao envio de receitas"
						: troca.getRequestMethod().equalsIgnoreCase("POST") ? receberArquivos(troca) : "";
				enviar(troca, 200, "text/html; charset=utf-8", paginaEnvio(cnpj, cnpjOk, aviso));
			} else {
				enviar(troca, 404, "text/plain; charset=utf-8", "-Script inexistente: " + script);
			}
		} catch (Exception e) {
			e.printStackTrace();
			enviar(troca, 200, "text/plain; charset=utf-8", "-Falha ao processar " + script + ": " + e);
		}
	}

	/** multipart/form-data: cada parte com filename (imagem, PDF ou zip) vai para a pasta de um novo protocolo. */
	static String receberArquivos(HttpExchange troca) throws Exception {
		String tipo = troca.getRequestHeaders().getFirst("Content-Type");
		if (tipo == null || !tipo.contains("boundary=")) {
			return "Envie os arquivos pelo formulário (multipart/form-data)";
		}
		String limite = "--" + tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "");
		String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String protocolo;
		do {
			protocolo = Integer.toString(ThreadLocalRandom.current().nextInt(10000000, 100000000));
		} while (protocolos.containsKey(protocolo));
		Path pasta = Path.of(System.getProperty("java.io.tmpdir"), "quabeto_site_storage", "protocol", protocolo);
		List<String> arquivos = new ArrayList<>();
		for (String parte : corpo.split(Pattern.quote(limite))) {
			int fimCab = parte.indexOf("\r\n\r\n");
			int i = parte.indexOf("filename=\"");
			if (fimCab < 0 || i < 0 || i > fimCab) continue;
			String nome = new String(parte.substring(i + 10, parte.indexOf('"', i + 10)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			nome = Path.of(nome.replace('\\', '/')).getFileName() == null ? "" : Path.of(nome.replace('\\', '/')).getFileName().toString();
			if (nome.isEmpty()) continue;
			if (!nome.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp|pdf|zip)")) {
				return "O arquivo " + nome + " não é imagem, PDF ou zip. Nenhum protocolo gerado";
			}
			byte[] conteudo = parte.substring(fimCab + 4, parte.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			Files.createDirectories(pasta);
			Files.write(pasta.resolve(nome), conteudo);
			arquivos.add(nome);
		}
		if (arquivos.isEmpty()) {
			return "Selecione pelo menos um arquivo (imagem, PDF ou zip) da receita";
		}
		protocolos.put(protocolo, arquivos);
		System.out.println("POST " + PROTOCOLO + "index.php -> protocolo " + protocolo + " " + arquivos);
		return "PROTOCOLO:" + protocolo;
	}

	static String paginaEnvio(String cnpj, boolean cnpjOk, String aviso) {
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Receita - stand-in QuabeTo</title>"
				+ "<style>body{font-family:sans-serif}</style></head><body><h3>Enviar imagens/PDF da receita médica</h3>");
		if (aviso.startsWith("PROTOCOLO:")) {
			h.append("<p>Arquivos recebidos. Protocolo gerado:</p><h1 id=\"protocolo\">").append(aviso.substring(10))
					.append("</h1><p>Informe esse número no PDV para vincular a receita à venda.</p>");
		} else if (!aviso.isEmpty()) {
			h.append("<p><b>").append(ComandosLiberacao.html(aviso)).append("</b></p>");
		}
		if (cnpjOk) {
			h.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"index.php?cnpj=").append(cnpj).append("\">")
					.append("<input type=\"file\" name=\"arquivos\" multiple accept=\"image/*,.pdf,.zip\"><br><br>")
					.append("<button type=\"submit\">Enviar e gerar protocolo</button></form>");
		}
		return h.append("</body></html>").toString();
	}
}
