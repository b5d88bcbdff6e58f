/*
 * STAND-IN do servidor de retaguarda QuabeTo (url_app) e do geocodificador (api.geoapify.com): o delivery.
 * FAT_049_LIST_DELIVERY_CUSTOMER (clientes delivery por telefone, nome ou codigo), CFG_016_CEP (logradouro,
 * bairro e cidade de um CEP), a pagina /070_FAT/Delivery_Center (entregas das pre-vendas com delivery e clientes)
 * e GEOCODIFICADOR + "/v1/geocode/search?text=..." (results[0].lat/lon do logradouro do endereco, pela tabela
 * de CEPs). Dados em dados_entrega.json.
 */
package br.com.quabeto.stubs.server;

import static br.com.quabeto.stubs.server.ServerStandIn.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonValue;

class ComandosEntrega {

	static final String P070 = "/070_FAT/MainEntranceNoTransaction";
	static final String PAGINA_CENTRAL = "/070_FAT/Delivery_Center";
	/** Base do geocodificador (app_configs.cfg url_api_gps = http://127.0.0.1:8088/geoapify). */
	static final String GEOCODIFICADOR = "/geoapify";

	static JsonObject entrega;

	static void registrar(HttpServer server) throws Exception {
		try (InputStream in = ComandosEntrega.class.getResourceAsStream("/dados_entrega.json")) {
			entrega = lerJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		ServerStandIn.registrar(P070, "FAT_049_LIST_DELIVERY_CUSTOMER", true, ComandosEntrega::listarClientesDelivery);
		ServerStandIn.registrar(P001, "CFG_016_CEP", true, ComandosEntrega::consultarCEP);
		server.createContext(PAGINA_CENTRAL, ComandosEntrega::atenderCentral);
		server.createContext(GEOCODIFICADOR + "/v1/geocode/search", ComandosEntrega::geocodificar);
	}

	/** Pelo codigo (id_del100), ou pelo telefone e/ou trecho do nome do destinatario. */
	static JsonObject listarClientesDelivery(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		int id = inteiro(corpo, "id_del100", 0);
		String fone = somenteNumeros(texto(corpo, "fone"));
		String nome = ComandosPreVenda.semAcento(texto(corpo, "nome").trim());
		if (id <= 0 && fone.length() < 4 && nome.length() < 3) {
			return erro("Informe o telefone (com DDD) ou pelo menos 3 letras do nome do destinatário");
		}
		JsonArrayBuilder clientes = Json.createArrayBuilder();
		int n = 0;
		for (JsonValue v : entrega.getJsonArray("clientes_delivery")) {
			JsonObject c = v.asJsonObject();
			boolean confere;
			if (id > 0) {
				confere = c.getInt("id_del100") == id;
			} else {
				boolean foneConfere = fone.length() < 4;
				for (JsonValue f : c.getJsonArray("array_fone")) {
					foneConfere |= f.asJsonObject().getString("fone").contains(fone);
				}
				confere = foneConfere && (nome.length() < 3 || c.getString("nome").contains(nome));
			}
			if (confere) {
				clientes.add(c);
				n++;
			}
		}
		if (n == 0) {
			return info("Nenhum cliente DELIVERY localizado" + (fone.isEmpty() ? "" : " com o telefone " + fone)
					+ (nome.isEmpty() ? "" : " com o nome " + nome) + ". Informe o CEP e os demais dados do destinatário");
		}
		return ok("Clientes delivery: " + n).add("array_cli", clientes).build();
	}

	static JsonObject consultarCEP(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		String cep = somenteNumeros(texto(corpo, "id_101a_cep"));
		JsonObject c = cep(cep);
		if (c == null) {
			return erro("CEP " + cep + " inexistente na base de CEPs. Para cadastrá-lo, utilize o botão + ao lado do CEP");
		}
		return ok("CEP " + cep)
				.add("cfg_101a", Json.createObjectBuilder().add("id_101a", cep).add("bairro", c.getString("bairro"))
						.add("nome_rua", c.getString("nome_rua")))
				.add("cfg_101", Json.createObjectBuilder().add("cfg_101", Json.createObjectBuilder()
						.add("nome_cidade", c.getString("nome_cidade")).add("estado", c.getString("estado"))))
				.build();
	}

	static JsonObject cep(String cep) {
		for (JsonValue v : entrega.getJsonArray("ceps")) {
			if (v.asJsonObject().getString("cep").equals(cep)) return v.asJsonObject();
		}
		return null;
	}

	/**
	 * text = "LOGRADOURO,NUMERO,BAIRRO,CIDADE - UF,Brazil": devolve as coordenadas do logradouro da tabela de CEPs
	 * com o mesmo nome de rua, cidade e UF; sem nenhum, results vazio (como o servico real).
	 */
	static void geocodificar(HttpExchange troca) {
		// Only the text parameter is read, and any apiKey, format or limit parameter is ignored.
		// Geoapify itself rejects requests without a valid apiKey and returns GeoJSON features
		// unless format=json is requested.
		String texto = ComandosPreVenda.semAcento(lerQuery(troca.getRequestURI().getRawQuery()).getOrDefault("text", ""));
		String[] partes = texto.split(",");
		JsonArrayBuilder resultados = Json.createArrayBuilder();
		for (JsonValue v : entrega.getJsonArray("ceps")) {
			JsonObject c = v.asJsonObject();
			// Matches only on the exact street name and on the city plus state with spaces
			// removed. The number and district are not compared, whereas the real geocoder also
			// returns approximate matches.
			boolean confere = partes.length >= 4 && partes[0].trim().equals(c.getString("nome_rua"))
					&& partes[3].replace(" ", "").equals(c.getString("nome_cidade").replace(" ", "") + "-" + c.getString("estado"));
			if (confere) {
				resultados.add(Json.createObjectBuilder().add("lat", c.getJsonNumber("lat")).add("lon", c.getJsonNumber("lon"))
						.add("formatted", c.getString("nome_rua") + ", " + partes[1].trim() + " - " + c.getString("bairro") + ", "
								+ c.getString("nome_cidade") + " - " + c.getString("estado") + ", " + c.getString("cep"))
						.add("postcode", c.getString("cep")));
				// Stops at the first matching CEP row, so at most one result comes back, while the
				// real service can return several candidates.
				break;
			}
		}
		JsonObject resposta = Json.createObjectBuilder().add("results", resultados)
				.add("query", Json.createObjectBuilder().add("text", texto)).build();
		System.out.println("GET " + GEOCODIFICADOR + " " + texto + " -> " + resposta.getJsonArray("results").size());
		enviar(troca, 200, "application/json; charset=utf-8", resposta.toString());
	}

	// ---------------------------------------------------------------- pagina do delivery center

	static void atenderCentral(HttpExchange troca) {
		Map<String, String> q = lerQuery(troca.getRequestURI().getRawQuery());
		Sessao s = sessoes.get(q.getOrDefault("id_session", ""));
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Delivery Center - stand-in QuabeTo</title>"
				+ "<style>body{font-family:sans-serif}td,th{border:1px solid #999;padding:4px}</style></head><body>");
		if (s == null || !s.md5node().equals(q.get("md5node"))) {
			h.append("<h3>Sessão inválida ou expirada. Efetue login novamente no PDV.</h3>");
		} else {
			h.append("<h2>Delivery Center - filial ").append(ComandosLiberacao.html(q.getOrDefault("id_fg", ""))).append("</h2>")
					.append("<h3>Entregas das pré-vendas em aberto</h3><table><tr><th>Pré-venda</th><th>Destinatário</th>"
							+ "<th>Telefone</th><th>Endereço</th><th>Distância</th><th>Taxa</th></tr>");
			for (JsonObject[] p : ComandosPreVenda.entregasAbertas()) {
				JsonObject d = p[1];
				h.append("<tr><td>").append(p[0].getString("id_pre100")).append("</td><td>").append(ComandosLiberacao.html(d.getString("Nome")))
						.append("</td><td>").append(d.getString("Telefone")).append("</td><td>")
						.append(ComandosLiberacao.html(d.getString("Logradouro") + ", " + d.getString("LogradouroNumero") + " "
								+ d.getString("Complemento") + " - " + d.getString("Bairro") + " - " + d.getString("Cidade") + "/"
								+ d.getString("Estado") + " CEP " + d.getString("CEP")))
						.append("</td><td>").append(d.getInt("Distancia")).append(" m</td><td>R$ ")
						.append(valor(d.getJsonNumber("ValorTaxa").doubleValue())).append("</td></tr>");
			}
			h.append("</table><h3>Clientes delivery</h3><table><tr><th>Código</th><th>Nome</th><th>Telefones</th><th>Endereços</th></tr>");
			for (JsonValue v : entrega.getJsonArray("clientes_delivery")) {
				JsonObject c = v.asJsonObject();
				h.append("<tr><td>").append(c.getInt("id_del100")).append("</td><td>").append(ComandosLiberacao.html(c.getString("nome"))).append("</td><td>");
				for (JsonValue f : c.getJsonArray("array_fone")) h.append(f.asJsonObject().getString("fone")).append("<br>");
				h.append("</td><td>");
				for (JsonValue e : c.getJsonArray("array_end")) {
					JsonObject end = e.asJsonObject();
					h.append(ComandosLiberacao.html(end.getString("lograd") + ", " + end.getString("num") + " - " + end.getString("bair")
							+ " - CEP " + end.getString("cep"))).append("<br>");
				}
				h.append("</td></tr>");
			}
			h.append("</table>");
		}
		enviar(troca, 200, "text/html; charset=utf-8", h.append("</body></html>").toString());
	}
}
