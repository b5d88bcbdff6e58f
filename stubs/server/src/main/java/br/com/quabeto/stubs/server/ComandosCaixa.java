/*
 * STAND-IN do servidor de retaguarda QuabeTo (url_app): PDV e caixa diario para a NFC-e.
 * CFG_012_LIST_PDV (series, proximos numeros e hora do servidor), CFG_015_SET_SEQ_NFCE (guarda o proximo
 * numero; com pasta de dados, tambem em dados_standin.json), FIN_004_GET_DAILY_CASHIER (caixa diario do PDV).
 */
package br.com.quabeto.stubs.server;

import static br.com.quabeto.stubs.server.ServerStandIn.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.json.JsonObject;

class ComandosCaixa {

	/** Proximo numero da NFC-e por PDV: [0] serie normal (on), [1] serie de contingencia (off). */
	static final Map<String, int[]> sequencias = new ConcurrentHashMap<>();

	static void registrar() {
		ServerStandIn.registrar(P001, "CFG_012_LIST_PDV", true, ComandosCaixa::listarPDV);
		ServerStandIn.registrar(P001WT, "CFG_015_SET_SEQ_NFCE", true, ComandosCaixa::gravarSequencia);
		ServerStandIn.registrar(P020, "FIN_004_GET_DAILY_CASHIER", true, ComandosCaixa::caixaDiario);
	}

	static int[] sequencia(String idCfg113) {
		JsonObject pdv = pdv(idCfg113);
		return sequencias.computeIfAbsent(idCfg113, k -> new int[] { pdv.getInt("seq_nf_on"), pdv.getInt("seq_nf_off") });
	}

	/** O numero que o PDV guardou localmente (my_id_pdv_nfce_on/off) vale quando for maior que o do servidor. */
	static JsonObject listarPDV(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		String id = texto(corpo, "id_cfg113");
		JsonObject pdv = pdv(id);
		if (pdv == null) {
			return erro("PDV " + id + " não cadastrado no servidor");
		}
		int[] seq = sequencia(id);
		synchronized (seq) {
			String on = somenteNumeros(texto(corpo, "my_id_pdv_nfce_on"));
			String off = somenteNumeros(texto(corpo, "my_id_pdv_nfce_off"));
			if (!on.isEmpty()) seq[0] = Math.max(seq[0], Integer.parseInt(on));
			if (!off.isEmpty()) seq[1] = Math.max(seq[1], Integer.parseInt(off));
			return ok("Informações do PDV " + id).add("cfg113_1", copia(pdv, "caixa")
					.add("seq_nf_on", seq[0])
					.add("seq_nf_off", seq[1])
					.add("time_server", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))))
					.build();
		}
	}

	static JsonObject gravarSequencia(JsonObject corpo, Map<String, String> query, Sessao sessao) throws Exception {
		String id = texto(corpo, "id_cfg113");
		if (pdv(id) == null) {
			return erro("PDV " + id + " não cadastrado no servidor");
		}
		int proximo = inteiro(corpo, "seq_nfce", 0);
		if (proximo < 1) {
			return erro("Sequência da NFC-e inválida: " + texto(corpo, "seq_nfce"));
		}
		int[] seq = sequencia(id);
		boolean contingencia = "S".equals(texto(corpo, "contingencia"));
		synchronized (seq) {
			seq[contingencia ? 1 : 0] = proximo;
			guardarSequencia(id, seq);
		}
		return ok("Próxima NFC-e " + (contingencia ? "(contingência) " : "") + "do PDV " + id + ": " + proximo).build();
	}

	/** Com pasta de dados, a sequencia fica em pasta_dados/dados_standin.json e vale depois de reiniciar o stand-in. */
	static synchronized void guardarSequencia(String id, int[] seq) throws Exception {
		if (pasta == null) return;
		JsonObject pdv = Json.createObjectBuilder(pdv(id)).add("seq_nf_on", seq[0]).add("seq_nf_off", seq[1]).build();
		dados = Json.createObjectBuilder(dados).add("pdvs", Json.createObjectBuilder(dados.getJsonObject("pdvs")).add(id, pdv)).build();
		Files.writeString(pasta.resolve("dados_standin.json"), dados.toString(), StandardCharsets.UTF_8);
	}

	static JsonObject caixaDiario(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		String id = texto(corpo, "id_machine");
		JsonObject pdv = pdv(id);
		if (pdv == null) {
			return erro("PDV " + id + " não cadastrado no servidor");
		}
		JsonObject caixa = pdv.getJsonObject("caixa");
		return ok("Caixa diário do PDV " + id).add("id_fin130", caixa.getString("id_fin130"))
				.add("fin_131", copia(caixa, "id_fin130").add("id_cfg113", id)).build();
	}
}
