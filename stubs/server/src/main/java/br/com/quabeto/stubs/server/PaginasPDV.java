/*
 * STAND-IN do servidor de retaguarda QuabeTo (url_app): as paginas que o PDV mostra no seu WebView (ScreenBrowser),
 * HTML simples montado dos dados do stand-in, so para a sessao do PDV (id_session + md5node da URL):
 * /040_CAR/Customer (cadastra cliente: CAR_015/CAR_016 o acham depois), /020_FIN/Daily_Cashier, /060_EST/Products_Moves,
 * /060_EST/Products_Lack (caderno de faltas), /070_FAT/Products_Package (encomendas),
 * /070_FAT/ListView_Products_By_Customer e /060_EST/Professionals (cadastra prescritor: EST_024/EST_025 o acham depois).
 */
package br.com.quabeto.stubs.server;

import static br.com.quabeto.stubs.server.ServerStandIn.*;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

class PaginasPDV {

	interface Pagina {
		String montar(Map<String, String> p, Sessao sessao, boolean post) throws Exception;
	}

	/** Item anotado no caderno de faltas ou encomendado por um cliente. */
	record Anotacao(int idEst120, String qtde, String cliente, String fone, String obs, String operador, String hora) {}

	static final List<Anotacao> faltas = new ArrayList<>();
	static final List<Anotacao> encomendas = new ArrayList<>();
	static final String[] CONSELHOS = { "CRM", "CRO", "CRMV" };
	static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);

	static void registrar(HttpServer server) {
		pagina(server, "/040_CAR/Customer", "Novo cliente", PaginasPDV::cliente);
		pagina(server, "/020_FIN/Daily_Cashier", "Caixa diário", PaginasPDV::caixaDiario);
		pagina(server, "/060_EST/Products_Moves", "Movimentação do item", PaginasPDV::movimentacao);
		pagina(server, "/060_EST/Products_Lack", "Caderno de faltas", (p, s, post) -> anotar(faltas, p, s, post, false));
		pagina(server, "/070_FAT/Products_Package", "Encomendas", (p, s, post) -> anotar(encomendas, p, s, post, true));
		pagina(server, "/070_FAT/ListView_Products_By_Customer", "Itens movimentados pelo cliente", PaginasPDV::itensCliente);
		pagina(server, "/060_EST/Professionals", "Profissionais de saúde (prescritores)", PaginasPDV::profissionais);
	}

	/** GET mostra; POST (formulario na mesma URL) grava. Parametros da URL e do formulario juntos. */
	static void pagina(HttpServer server, String caminho, String titulo, Pagina pagina) {
		server.createContext(caminho, troca -> {
			String corpo;
			try {
				Map<String, String> p = lerQuery(troca.getRequestURI().getRawQuery());
				boolean post = troca.getRequestMethod().equalsIgnoreCase("POST");
				if (post) {
					p.putAll(lerQuery(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				}
				Sessao sessao = sessoes.get(p.getOrDefault("id_session", ""));
				corpo = sessao == null || !sessao.md5node().equals(p.get("md5node"))
						? aviso("Sessão inválida ou expirada. Efetue login novamente no PDV.")
						: pagina.montar(p, sessao, post);
			} catch (Exception e) {
				e.printStackTrace();
				corpo = aviso("Falha no servidor: " + e);
			}
			System.out.println(troca.getRequestMethod() + " " + caminho);
			enviar(troca, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + titulo
					+ "</title><style>body{font-family:sans-serif;font-size:13px}td,th{border:1px solid #999;padding:3px}"
					+ "table{border-collapse:collapse;margin-bottom:8px}label{display:inline-block;margin:3px}</style></head><body><h3>"
					+ titulo + "</h3>" + corpo + "</body></html>");
		});
	}

	// ---------------------------------------------------------------- cliente

	static String cliente(Map<String, String> p, Sessao sessao, boolean post) {
		String msg = "";
		if (post) {
			msg = gravarCliente(p);
			if (msg.startsWith("Cliente ")) {
				return aviso(msg) + "<p>Pesquise-o no PDV (F5) pelo nome ou CPF.</p>";
			}
			msg = aviso(msg);
		}
		return msg + "<form method=\"post\">" + campo("Nome", "nome", p, 40) + campo("CPF/CNPJ", "cnpj_cpf", p, 14)
				+ campo("Nascimento (dd/mm/aaaa)", "dt_nascto", p, 10)
				+ "<label>Sexo <select name=\"sexo\"><option value=\"0\">Masculino</option><option value=\"1\""
				+ ("1".equals(p.get("sexo")) ? " selected" : "") + ">Feminino</option></select></label><br>"
				+ campo("E-mail", "email", p, 30) + campo("Telefone", "tel_1", p, 14) + campo("CEP", "cep", p, 8)
				+ campo("Número", "nr_end", p, 6) + campo("Complemento", "compl_end", p, 12) + "<br>"
				+ campo("Documento", "doc_nr", p, 12) + campo("Órgão", "doc_orgao", p, 6) + campo("UF", "doc_uf", p, 2)
				+ "<br><button>Gravar cliente</button></form>";
	}

	/** Devolve "Cliente <id> ... cadastrado" ou o motivo da recusa. */
	static synchronized String gravarCliente(Map<String, String> p) {
		String nome = p.getOrDefault("nome", "").trim().toUpperCase();
		String doc = somenteNumeros(p.get("cnpj_cpf"));
		String email = p.getOrDefault("email", "").trim();
		LocalDate nascimento;
		if (nome.length() < 3) return "Informe o nome do cliente";
		if (doc.length() != 11 && doc.length() != 14) return "CPF/CNPJ inválido: informe 11 ou 14 números";
		try {
			nascimento = LocalDate.parse(p.getOrDefault("dt_nascto", "").trim(), DATA);
		} catch (Exception e) {
			return "Data de nascimento inválida (dd/mm/aaaa)";
		}
		if (!email.isEmpty() && !ComandosPosVenda.EMAIL.matcher(email).matches()) return "E-mail inválido: " + email;
		int id = 0;
		for (JsonValue v : lista("clientes")) {
			JsonObject c = v.asJsonObject();
			if (c.getString("cnpj_cpf").equals(doc)) {
				return "CPF/CNPJ já cadastrado: " + c.getString("nome") + " (código " + c.getInt("id_car110") + ")";
			}
			id = Math.max(id, c.getInt("id_car110"));
		}
		acrescentar("clientes", Json.createObjectBuilder().add("id_car110", ++id).add("nome", nome).add("cnpj_cpf", doc)
				.add("email", email).add("tel_1", somenteNumeros(p.get("tel_1"))).add("situacao", 0).add("situacao_fin", 0)
				.add("doc_orgao", p.getOrDefault("doc_orgao", "").trim().toUpperCase()).add("doc_nr", p.getOrDefault("doc_nr", "").trim())
				.add("doc_uf", p.getOrDefault("doc_uf", "").trim().toUpperCase()).add("cep", somenteNumeros(p.get("cep")))
				.add("nr_end", p.getOrDefault("nr_end", "").trim()).add("compl_end", p.getOrDefault("compl_end", "").trim())
				.add("sexo", Integer.parseInt(p.getOrDefault("sexo", "0"))).add("dt_nascto", nascimento.format(DATA))
				.add("convenios", JsonValue.EMPTY_JSON_ARRAY).add("dependentes", JsonValue.EMPTY_JSON_ARRAY).build());
		return "Cliente " + id + " - " + nome + " cadastrado";
	}

	/** Novo registro numa lista dos dados: os comandos que a leem o acham na proxima chamada. */
	static synchronized void acrescentar(String lista, JsonObject registro) {
		dados = Json.createObjectBuilder(dados).add(lista, Json.createArrayBuilder(lista(lista)).add(registro)).build();
	}

	static String itensCliente(Map<String, String> p, Sessao sessao, boolean post) {
		JsonObject c = buscar("clientes", "id_car110", Integer.parseInt(p.getOrDefault("id_car110", "0")));
		if (c == null) return aviso("Cliente " + p.get("id_car110") + " inexistente");
		List<String[]> linhas = new ArrayList<>();
		for (JsonValue v : c.getJsonArray("convenios")) {
			JsonObject cv = v.asJsonObject();
			linhas.add(new String[] { cv.getString("fant"), cv.getString("matric"), cv.getString("limite"), cv.getString("utilizado"),
					cv.getInt("situacao_fin") == 0 ? "LIBERADO" : "BLOQUEADO" });
		}
		List<String[]> deps = new ArrayList<>();
		for (JsonValue v : c.getJsonArray("dependentes")) {
			deps.add(new String[] { v.asJsonObject().getString("nome"), v.asJsonObject().getString("d_gr_parent") });
		}
		List<String[]> itens = new ArrayList<>();
		synchronized (encomendas) {
			for (Anotacao a : encomendas) {
				JsonObject prod = buscar("produtos", "i_120", a.idEst120());
				if (a.cliente().equals(c.getString("nome"))) itens.add(new String[] { a.hora(), prod.getString("descr"), a.qtde(), "Encomenda" });
			}
		}
		return "<p><b>" + html(c.getString("nome")) + "</b> (código " + c.getInt("id_car110") + ") CPF/CNPJ " + c.getString("cnpj_cpf")
				+ " - fone " + c.getString("tel_1") + " - " + html(c.getString("email")) + "</p>"
				+ tabela(new String[] { "Data", "Item", "Qtde", "Movimento" }, itens)
				+ tabela(new String[] { "Convênio", "Matrícula", "Limite", "Utilizado", "Situação financeira" }, linhas)
				+ tabela(new String[] { "Dependente", "Parentesco" }, deps);
	}

	// ---------------------------------------------------------------- caixa diario

	static String caixaDiario(Map<String, String> p, Sessao sessao, boolean post) {
		String id = p.getOrDefault("id_machine", "");
		JsonObject pdv = pdv(id);
		if (pdv == null) return aviso("PDV " + id + " não cadastrado no servidor");
		JsonObject caixa = pdv.getJsonObject("caixa");
		int[] seq = ComandosCaixa.sequencia(id);
		List<String[]> modalidades = new ArrayList<>();
		for (JsonValue v : lista("modalidades")) {
			if (v.asJsonObject().getInt("situacao") == 0) modalidades.add(new String[] { v.asJsonObject().getString("descr") });
		}
		return tabela(new String[] { "PDV", "Caixa", "Movimento", "Situação", "Operador", "Data", "Próxima NFC-e", "Próxima em contingência" },
				List.<String[]>of(new String[] { id, caixa.getString("id_fin131"), caixa.getString("id_fin130"),
						"A".equals(caixa.getString("status")) ? "ABERTO" : "FECHADO", sessao.colaborador().getString("nome"),
						LocalDate.now().format(DATA), "série " + pdv.getInt("serie_on") + " nº " + seq[0],
						"série " + pdv.getInt("serie_off") + " nº " + seq[1] }))
				+ tabela(new String[] { "Modalidades aceitas" }, modalidades);
	}

	// ---------------------------------------------------------------- produto: movimentacao, faltas e encomendas

	static String movimentacao(Map<String, String> p, Sessao sessao, boolean post) {
		JsonObject prod = buscar("produtos", "i_120", Integer.parseInt(p.getOrDefault("id_est120", "0")));
		if (prod == null) return aviso("Produto " + p.get("id_est120") + " inexistente");
		List<String[]> lotes = new ArrayList<>();
		if (prod.containsKey("lotes")) {
			for (JsonValue v : prod.getJsonArray("lotes")) {
				JsonObject l = v.asJsonObject();
				lotes.add(new String[] { l.getString("lote"), l.getString("fab"), l.getString("val"), l.getString("qtd") });
			}
		}
		return produto(prod) + tabela(new String[] { "Lote", "Fabricação", "Validade", "Quantidade" }, lotes)
				+ "<p>Caderno de faltas</p>" + anotacoes(faltas, prod.getInt("i_120"), false)
				+ "<p>Encomendas</p>" + anotacoes(encomendas, prod.getInt("i_120"), true);
	}

	static String anotar(List<Anotacao> lista, Map<String, String> p, Sessao sessao, boolean post, boolean encomenda) {
		JsonObject prod = buscar("produtos", "i_120", Integer.parseInt(p.getOrDefault("id_est120", "0")));
		if (prod == null) return aviso("Produto " + p.get("id_est120") + " inexistente");
		String msg = "";
		if (post) {
			String qtde = somenteNumeros(p.get("qtde")), cliente = p.getOrDefault("cliente", "").trim().toUpperCase();
			String fone = somenteNumeros(p.get("fone"));
			if (qtde.isEmpty() || Integer.parseInt(qtde) < 1) {
				msg = "Informe a quantidade";
			} else if (encomenda && (cliente.length() < 3 || fone.length() < 10)) {
				msg = "Informe o nome e o telefone (DDD+número) do cliente";
			} else {
				synchronized (lista) {
					lista.add(new Anotacao(prod.getInt("i_120"), qtde, cliente, fone, p.getOrDefault("obs", "").trim(),
							sessao.colaborador().getString("nome"), LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))));
				}
				msg = (encomenda ? "Encomenda registrada" : "Item anotado no caderno de faltas") + " (quantidade " + qtde + ")";
			}
		}
		return produto(prod) + (msg.isEmpty() ? "" : aviso(msg)) + "<form method=\"post\">" + campo("Quantidade", "qtde", Map.of(), 4)
				+ (encomenda ? campo("Cliente", "cliente", Map.of(), 30) + campo("Telefone", "fone", Map.of(), 12) : "")
				+ campo("Observação", "obs", Map.of(), 30) + "<button>" + (encomenda ? "Encomendar" : "Anotar falta") + "</button></form>"
				+ anotacoes(lista, prod.getInt("i_120"), encomenda);
	}

	static String produto(JsonObject prod) {
		return tabela(new String[] { "Código", "Descrição", "Apresentação", "Fabricante", "Grupo", "Local", "Preço", "Estoque" },
				List.<String[]>of(new String[] { String.valueOf(prod.getInt("i_120")), prod.getString("descr"), prod.getString("apres"),
						prod.getString("n_fab"), prod.getString("n_grp"), prod.getString("local"), prod.getString("prc_vda"),
						String.valueOf(prod.getInt("estoq")) }));
	}

	static String anotacoes(List<Anotacao> lista, int idEst120, boolean encomenda) {
		List<String[]> linhas = new ArrayList<>();
		synchronized (lista) {
			for (Anotacao a : lista) {
				if (a.idEst120() != idEst120) continue;
				linhas.add(encomenda ? new String[] { a.hora(), a.qtde(), a.cliente(), a.fone(), a.obs(), a.operador() }
						: new String[] { a.hora(), a.qtde(), a.obs(), a.operador() });
			}
		}
		return tabela(encomenda ? new String[] { "Data", "Qtde", "Cliente", "Telefone", "Observação", "Colaborador" }
				: new String[] { "Data", "Qtde", "Observação", "Colaborador" }, linhas);
	}

	// ---------------------------------------------------------------- profissionais

	static String profissionais(Map<String, String> p, Sessao sessao, boolean post) {
		String msg = post ? aviso(gravarProfissional(p)) : "";
		List<String[]> linhas = new ArrayList<>();
		for (JsonValue v : lista("profissionais")) {
			JsonObject prof = v.asJsonObject();
			linhas.add(new String[] { String.valueOf(prof.getInt("id_cfg120")), prof.getString("nome"),
					CONSELHOS[prof.getInt("tp_conselho")], prof.getString("nr_conselho") });
		}
		StringBuilder tipos = new StringBuilder("<label>Conselho <select name=\"tp_conselho\">");
		for (int i = 0; i < CONSELHOS.length; i++) {
			tipos.append("<option value=\"").append(i).append("\">").append(CONSELHOS[i]).append("</option>");
		}
		return msg + "<form method=\"post\">" + campo("Nome", "nome", Map.of(), 35) + tipos + "</select></label>"
				+ campo("Número/UF", "nr_conselho", Map.of(), 12) + "<button>Cadastrar</button></form>"
				+ tabela(new String[] { "Código", "Nome", "Conselho", "Número/UF" }, linhas);
	}

	static synchronized String gravarProfissional(Map<String, String> p) {
		String nome = p.getOrDefault("nome", "").trim().toUpperCase();
		String numero = p.getOrDefault("nr_conselho", "").trim().toUpperCase();
		int tipo = Integer.parseInt(p.getOrDefault("tp_conselho", "0"));
		if (nome.length() < 3 || !numero.matches("\\d+/[A-Z]{2}")) return "Informe o nome e o número do conselho com a UF (ex.: 123456/SP)";
		int id = 0;
		for (JsonValue v : lista("profissionais")) {
			JsonObject prof = v.asJsonObject();
			if (prof.getInt("tp_conselho") == tipo && prof.getString("nr_conselho").equals(numero)) {
				return CONSELHOS[tipo] + " " + numero + " já cadastrado: " + prof.getString("nome");
			}
			id = Math.max(id, prof.getInt("id_cfg120"));
		}
		acrescentar("profissionais", Json.createObjectBuilder().add("id_cfg120", ++id).add("nome", nome).add("tp_conselho", tipo)
				.add("nr_conselho", numero).add("situacao", 0).build());
		return "Profissional " + id + " - " + nome + " cadastrado";
	}

	// ---------------------------------------------------------------- HTML

	static String campo(String rotulo, String nome, Map<String, String> p, int tamanho) {
		return "<label>" + rotulo + " <input name=\"" + nome + "\" size=\"" + tamanho + "\" value=\"" + html(p.getOrDefault(nome, ""))
				+ "\"></label>";
	}

	static String tabela(String[] titulos, List<String[]> linhas) {
		StringBuilder h = new StringBuilder("<table><tr>");
		for (String t : titulos) h.append("<th>").append(t).append("</th>");
		h.append("</tr>");
		for (String[] l : linhas) {
			h.append("<tr>");
			for (String c : l) h.append("<td>").append(html(c)).append("</td>");
			h.append("</tr>");
		}
		if (linhas.isEmpty()) h.append("<tr><td colspan=\"").append(titulos.length).append("\">Nenhum registro</td></tr>");
		return h.append("</table>").toString();
	}

	static String aviso(String msg) {
		return "<p><b>" + html(msg) + "</b></p>";
	}

	static String html(String s) {
		return ComandosLiberacao.html(s);
	}
}
