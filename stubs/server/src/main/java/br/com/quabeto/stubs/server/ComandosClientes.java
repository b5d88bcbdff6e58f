/*
 * STAND-IN do servidor de retaguarda QuabeTo (url_app): clientes e convenios (/040_CAR).
 * CAR_015_LIST_CUSTOMER, CAR_016_INFO_CUSTOMER, CAR_024_SIMULATE_PARCELS (saldo pelo limite do convenio).
 */
package br.com.quabeto.stubs.server;

import static br.com.quabeto.stubs.server.ServerStandIn.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

class ComandosClientes {

	static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	static void registrar() {
		ServerStandIn.registrar(P040, "CAR_015_LIST_CUSTOMER", true, ComandosClientes::listarClientes);
		ServerStandIn.registrar(P040, "CAR_016_INFO_CUSTOMER", true, ComandosClientes::infoCliente);
		ServerStandIn.registrar(P040, "CAR_024_SIMULATE_PARCELS", true, ComandosClientes::simularParcelas);
	}

	/** Clientes por trecho do nome ou pelo CPF/CNPJ. */
	static JsonObject listarClientes(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		JsonObject filtros = lerJson(texto(corpo, "json_filtros"));
		String consulta = filtros.getString("text_search", "").trim().toUpperCase();
		if (consulta.length() < 2) {
			return erro("Especifique sua consulta com no mínimo 2 caracteres");
		}
		String numeros = somenteNumeros(consulta);
		JsonObjectBuilder b = ok("Clientes localizados");
		int n = 0;
		for (JsonValue v : lista("clientes")) {
			JsonObject c = v.asJsonObject();
			if (c.getInt("situacao") != inteiro(filtros, "situacao", 0)) continue;
			boolean confere = c.getString("nome").toUpperCase().contains(consulta)
					|| (numeros.length() >= 3 && c.getString("cnpj_cpf").startsWith(numeros));
			if (confere) {
				b.add("car110_" + (++n), Json.createObjectBuilder().add("id_car110", c.getInt("id_car110")).add("nome", c.getString("nome")));
			}
		}
		return n == 0 ? info("Nenhum cliente localizado para: " + consulta) : b.build();
	}

	static JsonObject infoCliente(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		int id = inteiro(corpo, "id_car110", 0);
		String cpf = somenteNumeros(texto(corpo, "cpf_cnpj"));
		JsonObject c = null;
		for (JsonValue v : lista("clientes")) {
			JsonObject x = v.asJsonObject();
			boolean confere = id > 0 ? x.getInt("id_car110") == id : x.getString("cnpj_cpf").equals(cpf);
			if (confere && x.getInt("situacao") == inteiro(corpo, "situacao", 0)) c = x;
		}
		if (c == null) {
			return erro("Cliente não localizado (" + (id > 0 ? "código " + id : "CPF/CNPJ " + cpf) + ")");
		}
		JsonObjectBuilder b = ok("Cliente " + c.getInt("id_car110")).add("car110", copia(c, "convenios", "dependentes"));
		int n = 0;
		for (JsonValue conv : c.getJsonArray("convenios")) {
			b.add("car111_conv_" + (++n), copia(conv.asJsonObject(), "utilizado"));
		}
		n = 0;
		for (JsonValue dep : c.getJsonArray("dependentes")) {
			b.add("car112_dep_" + (++n), dep);
		}
		return b.build();
	}

	/**
	 * Parcelas da modalidade a prazo: uma por data base pedida ("1,2" = 1o e 2o fechamentos do convenio).
	 * O fechamento e o dia dia_vcto; o vencimento vem prazo_vcto dias depois. O saldo de cada fechamento e o
	 * limite do convenio menos o ja utilizado (no proximo fechamento); possui_saldo quando a parcela cabe nele.
	 */
	static JsonObject simularParcelas(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		JsonObject cliente = buscar("clientes", "id_car110", inteiro(corpo, "id_car110", 0));
		if (cliente == null) {
			return erro("Cliente não localizado");
		}
		JsonObject conv = null;
		for (JsonValue v : cliente.getJsonArray("convenios")) {
			if (v.asJsonObject().getInt("id_car105") == inteiro(corpo, "id_car105", 0)) conv = v.asJsonObject();
		}
		if (conv == null) {
			return erro("Convênio não vinculado ao cliente " + cliente.getString("nome"));
		}
		if (cliente.getInt("situacao_fin") != 0 || conv.getInt("situacao_fin") != 0) {
			return erro("Cliente ou convênio com SITUAÇÃO FINANCEIRA BLOQUEADA. Venda a prazo não permitida");
		}
		List<Integer> bases = new ArrayList<>();
		for (String s : texto(corpo, "datas_base").split(",")) {
			if (!s.isBlank()) bases.add(Integer.parseInt(s.trim()));
		}
		if (bases.isEmpty()) bases.add(1);

		double total = decimal(corpo, "vlr_modalidade");
		double parcela = Math.floor(total / bases.size() * 100) / 100;
		double limite = Double.parseDouble(conv.getString("limite"));
		int dia = Integer.parseInt(conv.getString("dia_vcto"));
		LocalDate hoje = LocalDate.now();
		LocalDate primeiro = hoje.withDayOfMonth(Math.min(dia, hoje.lengthOfMonth()));
		if (!primeiro.isAfter(hoje)) primeiro = primeiro.plusMonths(1);

		JsonObjectBuilder b = ok("Simulação das parcelas do convênio " + conv.getString("fant"));
		JsonObjectBuilder ticket = Json.createObjectBuilder();
		int linha = 0;
		ticket.add("L_" + (++linha), "COMPROVANTE DE VENDA A PRAZO - CONVÊNIO");
		ticket.add("L_" + (++linha), "Convênio..: " + conv.getString("fant"));
		ticket.add("L_" + (++linha), "Cliente...: " + cliente.getString("nome"));
		ticket.add("L_" + (++linha), "Matrícula.: " + conv.getString("matric"));
		ticket.add("L_" + (++linha), "Modalidade: " + texto(corpo, "d_modalidade") + "  R$ " + valor(total));
		for (int i = 0; i < bases.size(); i++) {
			double vlr = i == bases.size() - 1 ? total - parcela * (bases.size() - 1) : parcela;
			LocalDate fecha = primeiro.plusMonths(bases.get(i) - 1);
			fecha = fecha.withDayOfMonth(Math.min(dia, fecha.lengthOfMonth()));
			LocalDate vcto = fecha.plusDays(Integer.parseInt(conv.getString("prazo_vcto")));
			double saldo = limite - (bases.get(i) == 1 ? Double.parseDouble(conv.getString("utilizado")) : 0);
			String info = (i + 1) + "/" + bases.size() + " R$ " + valor(vlr);
			b.add("db_" + (i + 1), Json.createObjectBuilder()
					.add("parc", i + 1)
					.add("fecha", fecha.format(DATA))
					.add("vcto", vcto.format(DATA))
					.add("vlr_parcela", valor(vlr))
					.add("vlr_saldo", valor(saldo))
					.add("possui_saldo", vlr <= saldo + 0.005 ? "S" : "N")
					.add("info_parcela", info));
			ticket.add("L_" + (++linha), "Parcela " + info + "  vencimento " + vcto.format(DATA));
		}
		if (corpo.getBoolean("retornar_ticket_impressao", false)) {
			ticket.add("L_" + (++linha), " ");
			ticket.add("L_" + (++linha), "________________________________________");
			ticket.add("L_" + (++linha), "Assinatura: " + cliente.getString("nome"));
			b.add("array_ln_ticket", Json.createArrayBuilder().add(ticket));
		}
		return b.build();
	}
}
