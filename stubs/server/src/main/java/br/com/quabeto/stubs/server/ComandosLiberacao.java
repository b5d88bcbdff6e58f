/*
 * STAND-IN do servidor de retaguarda QuabeTo (url_app): liberacoes por gestor.
 * CFG_017_PROCESS_COLLABORATOR (quem pode liberar o processo id_cfg130), CFG_018_REQUEST_LIBERATION_PROCESS
 * (guarda a solicitacao; com CPF e senha de gestor enviados junto, libera na hora),
 * CFG_021_STATUS_REQUEST_LIBERATION, e a pagina /001_Session/Liberacoes onde o gestor aprova ou rejeita.
 */
package br.com.quabeto.stubs.server;

import static br.com.quabeto.stubs.server.ServerStandIn.*;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

class ComandosLiberacao {

	static final String PAGINA = "/001_Session/Liberacoes";

	static class Solicitacao {
		int id, idCfg130, situacao; // situacao: 0 pendente, 1 aprovada, 2 rejeitada
		String chave, obs, solicitante, gestor, liberador = "", hora;
	}

	static final List<Solicitacao> solicitacoes = new ArrayList<>();

	static void registrar() {
		ServerStandIn.registrar(P001, "CFG_017_PROCESS_COLLABORATOR", true, ComandosLiberacao::colaboradores);
		ServerStandIn.registrar(P001WT, "CFG_018_REQUEST_LIBERATION_PROCESS", true, ComandosLiberacao::solicitar);
		ServerStandIn.registrar(P001, "CFG_021_STATUS_REQUEST_LIBERATION", true, ComandosLiberacao::status);
	}

	static boolean podeLiberar(JsonObject colaborador, int idCfg130) {
		return colaborador != null && colaborador.getInt("situacao") == 0
				&& colaborador.getJsonArray("permissoes").contains(Json.createValue(idCfg130));
	}

	/** O colaborador do CPF e senha informados, ou null. */
	static JsonObject autenticar(String cpf, String senha) {
		for (JsonValue v : lista("colaboradores")) {
			JsonObject c = v.asJsonObject();
			if (c.getString("cpf").equals(somenteNumeros(cpf)) && c.getString("senha").equals(senha)) return c;
		}
		return null;
	}

	static JsonObject colaboradores(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		int processo = inteiro(corpo, "id_cfg130", 0);
		JsonObjectBuilder b = ok("Colaboradores com permissão para o processo " + processo);
		int n = 0;
		for (JsonValue v : lista("colaboradores")) {
			JsonObject c = v.asJsonObject();
			if (!podeLiberar(c, processo)) continue;
			b.add("cfg104_" + (++n), Json.createObjectBuilder().add("id_cfg104", c.getInt("id_cfg104"))
					.add("nome_colab", c.getString("nome")).add("cpf", c.getString("cpf")));
		}
		return b.build();
	}

	static synchronized JsonObject solicitar(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		int processo = inteiro(corpo, "id_cfg130", 0);
		Solicitacao s = new Solicitacao();
		s.idCfg130 = processo;
		s.chave = texto(corpo, "chaveamento_unico");
		s.obs = texto(corpo, "obs_operador");
		s.solicitante = sessao.colaborador().getString("nome");
		s.hora = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
		String msg;
		if (corpo.containsKey("cpf_manual")) {
			JsonObject gestor = autenticar(texto(corpo, "cpf_manual"), texto(corpo, "pass_manual"));
			if (gestor == null) {
				return erro("CPF ou senha do gestor inválidos. Liberação negada");
			}
			if (!podeLiberar(gestor, processo)) {
				return erro("O colaborador " + gestor.getString("nome") + " não possui permissão para liberar este processo");
			}
			s.gestor = s.liberador = gestor.getString("nome");
			s.situacao = 1;
			msg = "Liberação efetuada por " + gestor.getString("nome");
		} else {
			JsonObject gestor = buscar("colaboradores", "id_cfg104", inteiro(corpo, "id_cfg104_gestor", 0));
			if (!podeLiberar(gestor, processo)) {
				return erro("Gestor informado inexistente ou sem permissão para liberar este processo");
			}
			s.gestor = gestor.getString("nome");
			msg = (processo == 3 ? "Solicitação de remoção da pré-venda " + s.chave : "Solicitação de liberação")
					+ " enviada ao gestor " + s.gestor + ". Aguarde a aprovação";
		}
		s.id = solicitacoes.size() + 1;
		solicitacoes.add(s);
		return ok(msg).add("id_cfg132", s.id).add("liberada_ok", s.situacao == 1).build();
	}

	static synchronized JsonObject status(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		int id = inteiro(corpo, "id_cfg132", 0);
		if (id < 1 || id > solicitacoes.size()) {
			return erro("Solicitação " + id + " inexistente");
		}
		Solicitacao s = solicitacoes.get(id - 1);
		return ok("Situação da solicitação " + id).add("cfg132", Json.createObjectBuilder()
				.add("id_cfg132", s.id).add("id_cfg130", s.idCfg130).add("situacao", s.situacao)
				.add("gestor", s.gestor).add("liberador", s.liberador)).build();
	}

	// ---------------------------------------------------------------- pagina do gestor

	/** GET lista as solicitacoes; POST (id_cfg132, cpf, senha, acao=aprovar|rejeitar) decide uma pendente. */
	static void atenderPagina(HttpExchange troca) {
		String aviso = "";
		try {
			if (troca.getRequestMethod().equalsIgnoreCase("POST")) {
				Map<String, String> form = lerQuery(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				aviso = decidir(form);
			}
		} catch (Exception e) {
			aviso = "Falha: " + e;
		}
		enviar(troca, 200, "text/html; charset=utf-8", montarPagina(aviso));
	}

	static synchronized String decidir(Map<String, String> form) {
		int id = Integer.parseInt(form.getOrDefault("id_cfg132", "0"));
		if (id < 1 || id > solicitacoes.size()) return "Solicitação " + id + " inexistente";
		Solicitacao s = solicitacoes.get(id - 1);
		if (s.situacao != 0) return "A solicitação " + id + " já foi decidida";
		JsonObject gestor = autenticar(form.getOrDefault("cpf", ""), form.getOrDefault("senha", ""));
		if (gestor == null) return "CPF ou senha inválidos";
		if (!podeLiberar(gestor, s.idCfg130)) return gestor.getString("nome") + " não possui permissão para este processo";
		s.situacao = "aprovar".equals(form.get("acao")) ? 1 : 2;
		s.liberador = gestor.getString("nome");
		if (s.situacao == 1 && s.idCfg130 == 3) ComandosPreVenda.removerAprovada(s.chave);
		return "Solicitação " + id + (s.situacao == 1 ? " APROVADA" : " REJEITADA") + " por " + s.liberador;
	}

	static synchronized String montarPagina(String aviso) {
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Liberações - stand-in QuabeTo</title>"
				+ "<style>body{font-family:sans-serif}td,th{border:1px solid #999;padding:4px;vertical-align:top}</style></head><body>"
				+ "<h2>Liberações solicitadas pelos PDVs (stand-in do servidor QuabeTo)</h2>");
		if (!aviso.isEmpty()) h.append("<p><b>").append(html(aviso)).append("</b></p>");
		h.append("<table><tr><th>Protocolo</th><th>Hora</th><th>Processo</th><th>Solicitante</th><th>Gestor</th>"
				+ "<th>Detalhes</th><th>Situação</th><th>Decisão</th></tr>");
		for (int i = solicitacoes.size() - 1; i >= 0; i--) {
			Solicitacao s = solicitacoes.get(i);
			h.append("<tr><td>").append(s.id).append("</td><td>").append(s.hora).append("</td><td>")
					.append(s.idCfg130 == 2 ? "Desconto extra" : s.idCfg130 == 3 ? "Remover pré-venda" : "Processo " + s.idCfg130)
					.append("</td><td>").append(html(s.solicitante)).append("</td><td>").append(html(s.gestor))
					.append("</td><td>").append(html(s.chave)).append("<br>").append(s.obs) // obs_operador ja vem em HTML do PDV
					.append("</td><td>").append(new String[] { "PENDENTE", "APROVADA", "REJEITADA" }[s.situacao])
					.append(s.liberador.isEmpty() ? "" : " por " + html(s.liberador)).append("</td><td>");
			if (s.situacao == 0) {
				h.append("<form method=\"post\"><input type=\"hidden\" name=\"id_cfg132\" value=\"").append(s.id)
						.append("\">CPF <input name=\"cpf\" size=\"11\"> Senha <input name=\"senha\" type=\"password\" size=\"6\"> ")
						.append("<button name=\"acao\" value=\"aprovar\">Aprovar</button> ")
						.append("<button name=\"acao\" value=\"rejeitar\">Rejeitar</button></form>");
			}
			h.append("</td></tr>");
		}
		return h.append("</table></body></html>").toString();
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
