/*
 * STAND-IN do servidor de retaguarda QuabeTo (url_app): login e dados basicos.
 * /001_Session/CreateSession, CFG_011_INFO_PDV (company.json), CFG_028_BASIC_DATA (modalidades),
 * CFG_026_DELETE_SERVER_SESSION (logoff).
 */
package br.com.quabeto.stubs.server;

import static br.com.quabeto.stubs.server.ServerStandIn.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

class ComandosSessao {

	static void registrar() {
		ServerStandIn.registrar("/001_Session/CreateSession", null, false, ComandosSessao::criarSessao);
		ServerStandIn.registrar(P001, "CFG_011_INFO_PDV", true, ComandosSessao::infoPDV);
		ServerStandIn.registrar(P001, "CFG_028_BASIC_DATA", true, ComandosSessao::dadosBasicos);
		ServerStandIn.registrar(P001, "CFG_026_DELETE_SERVER_SESSION", true, ComandosSessao::encerrarSessao);
	}

	/** Login: parametros na query (app_filial, app_user, app_pass, app_id_machine, app_id_node). */
	static JsonObject criarSessao(JsonObject corpo, Map<String, String> query, Sessao sessao) throws Exception {
		String filial = query.getOrDefault("app_filial", "");
		String idMachine = query.getOrDefault("app_id_machine", "");
		String node = query.getOrDefault("app_id_node", "");
		if (!filial.equals(String.valueOf(dados.getInt("filial")))) {
			return erro("Filial " + filial + " inexistente no servidor");
		}
		if (!node.equals(dados.getString("node"))) {
			return erro("Node " + node + " desconhecido no servidor");
		}
		if (pdv(idMachine) == null) {
			return erro("PDV " + idMachine + " não cadastrado para a filial " + filial);
		}
		String cpf = somenteNumeros(query.get("app_user"));
		JsonObject colaborador = null;
		for (JsonValue v : lista("colaboradores")) {
			if (v.asJsonObject().getString("cpf").equals(cpf) && v.asJsonObject().getInt("situacao") == 0) {
				colaborador = v.asJsonObject();
			}
		}
		if (colaborador == null) {
			return erro("CPF " + cpf + " sem cadastro de colaborador ativo nesta filial");
		}
		String senha = query.getOrDefault("app_pass", "");
		if (!colaborador.getString("senha").equals(senha)) {
			return erro("Senha inválida para o CPF informado");
		}
		Sessao nova = novaSessao(colaborador, idMachine);
		return ok("Login efetuado com sucesso")
				.add("id_session", nova.id())
				.add("md5node", nova.md5node())
				.add("operator", colaborador.getString("nome"))
				.add("id_cfg104", colaborador.getInt("id_cfg104"))
				.add("cargo", colaborador.getInt("cargo"))
				.add("modo_exec_pdv", colaborador.getInt("modo_exec_pdv"))
				.add("cpf", criptografar(cpf))
				.add("pass", criptografar(md5(senha)))
				.build();
	}

	/** company.json: os dados da empresa, com csc, id_token e senha_cert criptografados. */
	static JsonObject infoPDV(JsonObject corpo, Map<String, String> query, Sessao sessao) throws Exception {
		String idCfg113 = texto(corpo, "id_cfg113");
		if (pdv(idCfg113) == null) {
			return erro("PDV " + idCfg113 + " não cadastrado no servidor");
		}
		JsonObject empresa = dados.getJsonObject("empresa");
		JsonObjectBuilder b = copia(empresa).add("result", "+").add("msg", "Informações da filial e do PDV " + idCfg113);
		for (String chave : new String[] { "csc", "id_token", "senha_cert" }) {
			b.add(chave, criptografar(empresa.getString(chave)));
		}
		return b.build();
	}

	/** Modalidades de pagamento fin134_N na situacao pedida, pela ordenacao. */
	static JsonObject dadosBasicos(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		int situacao = inteiro(corpo, "fin_134_situacao", 0);
		List<JsonObject> modalidades = new ArrayList<>();
		for (JsonValue v : lista("modalidades")) {
			if (v.asJsonObject().getInt("situacao") == situacao) modalidades.add(v.asJsonObject());
		}
		modalidades.sort(Comparator.comparingInt(m -> m.getInt("ordenacao")));
		JsonObjectBuilder b = ok("Modalidades de pagamento: " + modalidades.size());
		for (int i = 0; i < modalidades.size(); i++) {
			b.add("fin134_" + (i + 1), copia(modalidades.get(i), "situacao"));
		}
		return b.build();
	}

	static JsonObject encerrarSessao(JsonObject corpo, Map<String, String> query, Sessao sessao) {
		String id = texto(corpo, "id_session_drop");
		if (sessoes.remove(id) == null) {
			return erro("Sessão " + id + " inexistente ou já encerrada");
		}
		return ok("Sessão encerrada").build();
	}
}
