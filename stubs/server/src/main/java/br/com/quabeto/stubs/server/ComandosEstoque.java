/*
 * STAND-IN do servidor de retaguarda QuabeTo (url_app): estoque (/060_EST).
 * EST_032_QUICK_SEARCH, EST_012_INFO_PRODUCT (com perfil tributario, lotes, SNGPC e desconto),
 * EST_045_PROC_DISCOUNT, EST_046_LIST_CROSS_SELLING, EST_024_INFO_PROFESSIONAL, EST_025_LIST_PROFESSIONAL.
 */
package br.com.quabeto.stubs.server;

import static br.com.quabeto.stubs.server.ServerStandIn.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

class ComandosEstoque {

	static final String[] CAMPOS_EST120 = { "descr", "apres", "cest_ncm", "gtin_prim", "i_100", "n_fab", "n_grp", "u_med",
			"prc_vda", "prc_vda_min", "cst", "i_120", "ori", "p_est_neg", "q_apr", "estoq", "u_cont", "is_v_cross" };

	static void registrar() {
		ServerStandIn.registrar(P060, "EST_032_QUICK_SEARCH", true, ComandosEstoque::pesquisaRapida);
		ServerStandIn.registrar(P060, "EST_012_INFO_PRODUCT", true, ComandosEstoque::infoProduto);
		ServerStandIn.registrar(P060, "EST_045_PROC_DISCOUNT", true, ComandosEstoque::processarDescontos);
		ServerStandIn.registrar(P060, "EST_046_LIST_CROSS_SELLING", true, ComandosEstoque::listarCrossSelling);
		ServerStandIn.registrar(P060, "EST_024_INFO_PROFESSIONAL", true, ComandosEstoque::infoProfissional);
		ServerStandIn.registrar(P060, "EST_025_LIST_PROFESSIONAL", true, ComandosEstoque::listarProfissionais);
	}

	/**
	 * Pesquisa por GTIN/EAN ou por texto "DESCRICAO[.APRESENTACAO] [F.FABRICANTE] [G.GRUPO]":
	 * descricao e apresentacao pelo inicio, fabricante e grupo por trecho.
	 */
	static JsonObject pesquisaRapida(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		JsonObject filtros = lerJson(texto(corpo, "json_filtros"));
		String ean = filtros.getString("id_est125", "");
		String consulta = filtros.getString("text_search", "").trim().toUpperCase();
		int situacao = inteiro(filtros, "situacao", 0);
		if (ean.isEmpty() && consulta.isEmpty()) {
			return erro("Informe algum texto para efetuar a consulta");
		}
		if (ean.isEmpty() && consulta.length() < 2) {
			return info("Especifique sua consulta com no mínimo 2 caracteres");
		}
		String fabricante = trechoMarcado(consulta, "F");
		String grupo = trechoMarcado(consulta, "G");
		if ((!fabricante.isEmpty() || !grupo.isEmpty()) && consulta.indexOf(' ') >= 0) {
			consulta = consulta.substring(0, consulta.indexOf(' '));
		}
		String descr = consulta.contains(".") ? consulta.substring(0, consulta.indexOf('.')) : consulta;
		String apres = consulta.contains(".") ? consulta.substring(consulta.indexOf('.') + 1) : "";

		List<JsonObject> achados = new ArrayList<>();
		for (JsonValue v : lista("produtos")) {
			JsonObject p = v.asJsonObject();
			boolean confere = p.getInt("situacao") == situacao;
			if (!ean.isEmpty()) {
				confere &= p.getJsonArray("gtins").contains(Json.createValue(ean));
			} else {
				confere &= p.getString("descr").toUpperCase().startsWith(descr)
						&& p.getString("apres").toUpperCase().startsWith(apres)
						&& p.getString("n_fab").toUpperCase().contains(fabricante)
						&& p.getString("n_grp").toUpperCase().contains(grupo);
			}
			if (confere) achados.add(p);
		}
		if (achados.isEmpty()) {
			return info("Conforme filtro informado, nenhum registro localizado");
		}
		achados.sort(Comparator.comparing((JsonObject p) -> p.getString("descr")).thenComparing(p -> p.getString("apres")));
		JsonObjectBuilder b = ok("Produtos localizados: " + achados.size());
		for (int i = 0; i < achados.size() && i < 50; i++) {
			JsonObject p = achados.get(i);
			b.add("e120_" + (i + 1), Json.createObjectBuilder()
					.add("i_120", p.getInt("i_120"))
					.add("desc", p.getString("descr"))
					.add("apres", p.getString("apres"))
					.add("gtin", p.getString("gtin_prim"))
					.add("n_fab", p.getString("n_fab"))
					.add("n_grp", p.getString("n_grp"))
					.add("local", p.getString("local"))
					.add("ncm", p.getString("i_100"))
					.add("und", p.getString("u_med"))
					.add("cest", p.getString("cest_ncm"))
					.add("estq", p.getInt("estoq"))
					.add("orig", p.getInt("ori"))
					.add("p_vda", p.getString("prc_vda")));
		}
		return b.build();
	}

	/** O texto depois de " F." (ou " G.") ate o proximo marcador. */
	static String trechoMarcado(String consulta, String marca) {
		int i = consulta.indexOf(" " + marca + ".");
		if (i < 0) return "";
		String resto = consulta.substring(i + 3);
		int fim = resto.indexOf(" F.") >= 0 ? resto.indexOf(" F.") : resto.indexOf(" G.");
		return (fim >= 0 ? resto.substring(0, fim) : resto).trim();
	}

	/** Produto por id_est120 ou GTIN/EAN, com perfil tributario "ncm_"+NCM, lotes, SNGPC e desconto. */
	static JsonObject infoProduto(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		JsonObject args = lerJson(texto(corpo, "args_ext"));
		int id = inteiro(corpo, "id_est120", 0);
		String ean = texto(corpo, "id_est125");
		int situacao = inteiro(corpo, "situacao", 0);
		JsonObject p = null;
		for (JsonValue v : lista("produtos")) {
			JsonObject q = v.asJsonObject();
			boolean confere = id > 0 ? q.getInt("i_120") == id : q.getJsonArray("gtins").contains(Json.createValue(ean));
			if (confere && q.getInt("situacao") == situacao) p = q;
		}
		if (p == null) {
			return info("Conforme filtro informado, nenhum produto localizado (" + (id > 0 ? "código " + id : "GTIN/EAN " + ean) + ")");
		}

		JsonObjectBuilder est120 = Json.createObjectBuilder();
		for (String campo : CAMPOS_EST120) {
			if (p.containsKey(campo)) est120.add(campo, p.get(campo));
		}
		JsonObjectBuilder b = ok("Produto " + p.getInt("i_120")).add("est120", est120)
				.add("contr_lotes", p.getInt("contr_lotes"))
				.add("contr_sngpc", p.getInt("contr_sngpc"));
		if (p.containsKey("est109") && "S".equals(texto(corpo, "obter_info_sngpc"))) {
			b.add("est109", p.getJsonObject("est109"));
		}
		if (p.containsKey("lotes") && "S".equals(texto(corpo, "obter_lotes_item"))) {
			boolean soComQtde = "S".equals(texto(corpo, "apenas_lotes_com_qtde"));
			int n = 0;
			for (JsonValue lote : p.getJsonArray("lotes")) {
				if (soComQtde && Double.parseDouble(lote.asJsonObject().getString("qtd")) <= 0) continue;
				b.add("est124_" + (++n), lote);
			}
		}

		int cst = p.getInt("cst");
		String cfop = (cst == 60 || cst == 10) ? args.getString("id_cfg112_st", "") : args.getString("id_cfg112", "");
		b.add("ncm_" + p.getString("i_100"), perfilTributario(p.getString("i_100"), cfop, args.getString("uf", "")));

		b.add("descto", desconto(p, inteiro(args, "qtde", 1), args));
		return b.build();
	}

	static JsonObject perfilTributario(String ncm, String cfop, String uf) {
		JsonArrayBuilder perfis = Json.createArrayBuilder();
		int n = 0;
		for (JsonValue v : lista("perfis_tributarios")) {
			JsonObject t = v.asJsonObject();
			if (t.getString("id_est100").equals(ncm) && t.getString("id_cfg112").equals(cfop) && t.getString("uf").equals(uf)) {
				perfis.add(t);
				n++;
			}
		}
		if (n == 0) {
			return Json.createObjectBuilder().add("result", "-").add("code", "10")
					.add("msg", "Perfil tributário inexistente no aplicativo (NCM: " + ncm + " ) (CFOP: " + cfop + " ) (UF: " + uf + " )")
					.build();
		}
		return Json.createObjectBuilder().add("result", "+").add("array_est101", perfis).build();
	}

	/**
	 * Regras de desconto (como a tabela cfg_140): um campo ausente na regra vale para qualquer valor; com o
	 * criterio zero (sem cliente, convenio...) so valem as regras sem aquele campo. Vale a regra valida de
	 * maior importancia; o up-selling (regra "=" ou ">=" sobre a quantidade) troca o percentual.
	 */
	static JsonObject desconto(JsonObject produto, int qtde, JsonObject criterios) {
		int[] valores = { produto.getInt("i_120"), produto.getInt("id_est105"), produto.getInt("id_est106"),
				produto.getInt("id_est107"), inteiro(criterios, "id_car110", 0), inteiro(criterios, "id_car105", 0),
				inteiro(criterios, "id_car100", 0), inteiro(criterios, "id_fin134", 0), inteiro(criterios, "id_mp", 0) };
		String[] campos = { "id_est120", "id_est105", "id_est106", "id_est107", "id_car110", "id_car105", "id_car100",
				"id_fin134", "id_mp" };
		JsonObject escolhida = null;
		for (JsonValue v : lista("regras_desconto")) {
			JsonObject r = v.asJsonObject();
			boolean vale = !LocalDate.parse(r.getString("validade"), DateTimeFormatter.ofPattern("dd/MM/yyyy")).isBefore(LocalDate.now());
			for (int i = 0; i < campos.length && vale; i++) {
				vale = !r.containsKey(campos[i]) || (valores[i] > 0 && r.getInt(campos[i]) == valores[i]);
			}
			if (vale && (escolhida == null || r.getInt("importancia") > escolhida.getInt("importancia"))) {
				escolhida = r;
			}
		}
		if (escolhida == null) {
			return Json.createObjectBuilder().add("result", "I").add("msg", "Sem desconto configurado")
					.add("id_est120", produto.getInt("i_120")).build();
		}
		double perc = escolhida.getJsonNumber("perc_desc").doubleValue();
		JsonArray upSell = escolhida.containsKey("json_desc_up_selling") ? escolhida.getJsonArray("json_desc_up_selling")
				: JsonValue.EMPTY_JSON_ARRAY;
		for (JsonValue v : upSell) {
			JsonObject u = v.asJsonObject();
			int q = Integer.parseInt(u.getString("qtde"));
			if (u.getString("regra").equals("=") ? qtde == q : qtde >= q) {
				perc = Double.parseDouble(u.getString("perc"));
				break;
			}
		}
		return Json.createObjectBuilder().add("result", "+").add("id_est120", produto.getInt("i_120"))
				.add("perc", valor(perc)).add("json_desc_upsell", upSell.toString()).build();
	}

	/** Recalcula o desconto de cada item da venda para o cliente/convenio/modalidade atuais. */
	static JsonObject processarDescontos(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		JsonObjectBuilder b = ok("Retornando dados dos itens validados");
		int n = 0;
		for (JsonValue v : corpo.getJsonArray("arr_est120")) {
			int id = inteiro(v.asJsonObject(), "id_est120", 0);
			JsonObject p = buscar("produtos", "i_120", id);
			JsonObject d;
			if (p == null) {
				d = Json.createObjectBuilder().add("result", "I").add("id_est120", id).add("msg", "Produto " + id + " inexistente").build();
			} else {
				d = desconto(p, inteiro(v.asJsonObject(), "qtde", 1), corpo);
				if (!d.getString("result").equals("+")) {
					// sem regra: desconto zero, para que o PDV tire um desconto que nao vale mais
					d = Json.createObjectBuilder().add("result", "+").add("id_est120", id).add("perc", valor(0))
							.add("json_desc_upsell", "[]").build();
				}
			}
			b.add("prd_" + (++n), d);
		}
		return b.build();
	}

	static JsonObject listarCrossSelling(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		int id = inteiro(corpo, "id_est120", 0);
		JsonObject p = buscar("produtos", "i_120", id);
		if (p == null) {
			return erro("Produto " + id + " inexistente");
		}
		JsonObjectBuilder b = ok("Itens vinculados ao produto " + id);
		int n = 0;
		for (JsonValue v : p.getOrDefault("cross", JsonValue.EMPTY_JSON_ARRAY).asJsonArray()) {
			JsonObject vinc = buscar("produtos", "i_120", v.asJsonObject().getInt("id_est120_vinc"));
			if (vinc == null || vinc.getInt("situacao") != 0) continue;
			b.add("est127_" + (++n), Json.createObjectBuilder()
					.add("orig", v.asJsonObject().getInt("orig"))
					.add("id_est120_vinc", vinc.getInt("i_120"))
					.add("d_cross", vinc.getString("descr") + " " + vinc.getString("apres"))
					.add("v_vda", vinc.getString("prc_vda")));
		}
		return b.build();
	}

	static JsonObject infoProfissional(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		int id = inteiro(corpo, "id_cfg120", 0);
		JsonObject prof = buscar("profissionais", "id_cfg120", id);
		if (prof == null) {
			return erro("Profissional/prescritor " + id + " inexistente");
		}
		return ok("Profissional " + id).add("cfg120", copia(prof, "situacao")).build();
	}

	/** Prescritores pelo inicio do nome ou pelo numero do conselho. */
	static JsonObject listarProfissionais(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		JsonObject filtros = lerJson(texto(corpo, "json_filtros"));
		String consulta = filtros.getString("text_search", "").trim().toUpperCase();
		if (consulta.length() < 2) {
			return info("Especifique sua consulta com no mínimo 2 caracteres");
		}
		JsonObjectBuilder b = ok("Profissionais localizados");
		int n = 0;
		for (JsonValue v : lista("profissionais")) {
			JsonObject prof = v.asJsonObject();
			if (prof.getInt("situacao") != inteiro(filtros, "situacao", 0)) continue;
			if (!prof.getString("nome").toUpperCase().startsWith(consulta) && !prof.getString("nr_conselho").startsWith(consulta)) continue;
			b.add("cfg120_" + (++n), Json.createObjectBuilder()
					.add("id_cfg120", prof.getInt("id_cfg120"))
					.add("nome", prof.getString("nome"))
					.add("tipo", prof.getInt("tp_conselho"))
					.add("conselho", prof.getString("nr_conselho")));
		}
		return n == 0 ? info("Conforme filtro informado, nenhum registro localizado") : b.build();
	}
}
