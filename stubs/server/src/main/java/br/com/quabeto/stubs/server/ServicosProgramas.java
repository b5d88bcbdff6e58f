/*
 * STAND-IN dos servicos do servidor QuabeTo (url_app e site_storage) que os programas auxiliares chamam:
 * 002 (OBTER_LINK, o zip com os scripts H2 da base off-line, o certificado .pfx), 004 (lista de atualizacoes
 * com o handshake MD5 e os zips), 005 (recebe os XML e PDF das NFC-e) e 006 (CFG_023, recebe os JSON).
 * Tudo sai dos dados do stand-in (dados_standin.json); o que chega fica em <tmp>/quabeto_server_standin.
 */
package br.com.quabeto.stubs.server;

import static br.com.quabeto.stubs.server.ServerStandIn.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class ServicosProgramas {

	/** O mesmo sal do handshake de 004 MainUpdate: md5(qtde de arquivos + sal + cnpj). */
	static final String SAL_HANDSHAKE = "live_update_pdv";
	static final Path RECEBIDOS = Path.of(System.getProperty("java.io.tmpdir"), "quabeto_server_standin");
	/** O certificado A1 que a empresa deixou no servidor: o feito por stubs/layout.sh, lido uma vez e guardado. */
	static final String ORIGEM_PFX = "/quabeto/app/certificate/";
	static byte[] pfx;

	/** Pacotes de atualizacao publicados: pacote, versao, dest (0 raiz, 1 schemas, 2 lib, 3 fonts, 4 css), descricao, nome no zip=origem. */
	static final String[][] PACOTES = {
			{ "fonte_pdf", "1", "3", "Fonte do PDF da NFC-e", "DejaVuSansMono.ttf=/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf" },
			{ "fonte_pdf_negrito", "1", "3", "Fonte negrito do PDF da NFC-e", "DejaVuSansMono_Bold.ttf=/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf" } };

	public static void registrar(HttpServer server) {
		ServerStandIn.registrar("/090_Services/Service_ProcessZipToOffLine", "OBTER_LINK", false, ServicosProgramas::obterLink);
		ServerStandIn.registrar("/090_Services/Service_SaveJsonFromExternal", "CFG_023_SAVE_EXTERNAL_JSON", false, ServicosProgramas::salvarJson);
		server.createContext("/ctx_quabeto/_app_live_zip/", t -> arquivo(t, ServicosProgramas::zipOffLine));
		server.createContext("/ctx_quabeto/_app_live_pfx/", t -> arquivo(t, ServicosProgramas::certificado));
		// o site_storage termina em "/" e 004/005 juntam "/scripts/...": como um servidor web, "//" vale "/"
		for (String p : new String[] { "scripts/nfe_nfce/", "scripts/updates/", "atualizacoes/" }) {
			server.createContext("/site_storage/" + p, ServicosProgramas::siteStorage);
			server.createContext("/site_storage//" + p, ServicosProgramas::siteStorage);
		}
		certificadoGuardado();
	}

	static JsonObject empresa() {
		return dados.getJsonObject("empresa");
	}

	// ---------------------------------------------------------------- url_app: 002 e 006

	static JsonObject obterLink(JsonObject corpo, Map<String, String> query, Sessao sessao) throws Exception {
		if (!empresa().getString("csc").equals(texto(corpo, "csc")) || !empresa().getString("cnpj").equals(texto(corpo, "cnpj"))) {
			return erro("CSC ou CNPJ não conferem com o cadastro da empresa");
		}
		if (!dados.getString("node").equals(query.get("node")) || inteiro(corpo, "id_cfg100", -1) != dados.getInt("filial")) {
			return erro("Node ou filial desconhecidos no servidor");
		}
		if (pdv(texto(corpo, "id_cfg113")) == null) {
			return erro("PDV " + texto(corpo, "id_cfg113") + " não cadastrado no servidor");
		}
		return ok("Link do banco de dados off-line").add("url_owner", "/ctx_quabeto/_app_live_zip/" + dados.getString("node") + "/"
				+ dados.getInt("filial") + "/live_pdv_" + md5(String.join("", scriptsOffLine().values())) + ".zip").build();
	}

	static JsonObject salvarJson(JsonObject corpo, Map<String, String> query, Sessao sessao) throws Exception {
		String idCfg113 = texto(corpo, "id_cfg113");
		if (!empresa().getString("csc").equals(texto(corpo, "csc")) || !dados.getString("node").equals(texto(corpo, "node"))) {
			return erro("CSC ou node não conferem com o cadastro da empresa");
		}
		if (pdv(idCfg113) == null || !idCfg113.equals(query.get("id_cfg113"))) {
			return erro("PDV " + idCfg113 + " não cadastrado no servidor");
		}
		String json = texto(corpo, "str_objects");
		try {
			Json.createReader(new StringReader(json)).read();
		} catch (Exception e) {
			return erro("str_objects não é um JSON válido: " + e.getMessage());
		}
		Path pasta = Files.createDirectories(RECEBIDOS.resolve("json_externo").resolve(idCfg113));
		Files.writeString(pasta.resolve(md5(json) + ".json"), json, StandardCharsets.UTF_8);
		return ok("JSON recebido e gravado").build();
	}

	/** Um script H2 por tabela off-line (colunas lidas por 007 CommLocalDB), dos dados do stand-in. */
	static Map<String, String> scriptsOffLine() {
		Map<String, String> s = new LinkedHashMap<>();
		StringBuilder p = tabela("est_120_local", "\"id_est120\" INTEGER PRIMARY KEY, \"id_est100\" VARCHAR(10), \"descricao\" VARCHAR(120),"
				+ " \"apresentacao\" VARCHAR(120), \"id_est125_prim\" VARCHAR(14), \"nome_fabric\" VARCHAR(60), \"nome_grupo\" VARCHAR(60),"
				+ " \"localizacao\" VARCHAR(30), \"unidade_medida\" VARCHAR(6), \"cest_ncm\" VARCHAR(10), \"estoque\" DOUBLE, \"origem\" INTEGER,"
				+ " \"permitir_est_negativo\" INTEGER, \"qtde_apres\" INTEGER, \"preco_venda\" DOUBLE, \"preco_venda_minimo\" DOUBLE,"
				+ " \"vlr_referencia_popular\" DOUBLE, \"uso_continuo\" INTEGER, \"cst\" INTEGER, \"contr_lotes\" INTEGER, \"contr_sngpc\" INTEGER,"
				+ " \"id_est105\" INTEGER, \"id_est106\" INTEGER, \"id_est107\" INTEGER");
		StringBuilder g = tabela("est_125_gtin_local", "\"id_est125\" VARCHAR(14) PRIMARY KEY, \"id_est120\" INTEGER");
		StringBuilder l = tabela("est_124_lotes_local", "\"id_est124\" VARCHAR(20) PRIMARY KEY, \"id_est120\" INTEGER, \"lote\" VARCHAR(30),"
				+ " \"validade\" DATE, \"fabricacao\" DATE, \"quantidade\" DOUBLE");
		for (JsonValue v : lista("produtos")) {
			JsonObject o = v.asJsonObject();
			if (o.getInt("situacao") != 0) continue;
			int id = o.getInt("i_120");
			inserir(p, "est_120_local", id, q(o, "i_100"), q(o, "descr"), q(o, "apres"), q(o, "gtin_prim"), q(o, "n_fab"), q(o, "n_grp"),
					q(o, "local"), q(o, "u_med"), q(o, "cest_ncm"), decimal(o, "estoq"), o.getInt("ori"), o.getInt("p_est_neg"), o.getInt("q_apr"),
					decimal(o, "prc_vda"), decimal(o, "prc_vda_min"), decimal(o, "vlr_referencia_popular"), o.getInt("u_cont"), o.getInt("cst"),
					o.getInt("contr_lotes"), o.getInt("contr_sngpc"), o.getInt("id_est105"), o.getInt("id_est106"), o.getInt("id_est107"));
			for (JsonValue gtin : o.getJsonArray("gtins")) {
				inserir(g, "est_125_gtin_local", "'" + ((javax.json.JsonString) gtin).getString() + "'", id);
			}
			for (JsonValue lote : o.getJsonArray("lotes") == null ? JsonValue.EMPTY_JSON_ARRAY : o.getJsonArray("lotes")) {
				JsonObject e = lote.asJsonObject();
				inserir(l, "est_124_lotes_local", q(e, "id_est124"), id, q(e, "lote"), data(e, "val"), data(e, "fab"), decimal(e, "qtd"));
			}
		}
		StringBuilder t = tabela("est_101_impostos_local", "\"id_est101\" VARCHAR(20) PRIMARY KEY, \"id_est100\" VARCHAR(10), \"id_cfg112\" VARCHAR(4),"
				+ " \"codigo_beneficio\" VARCHAR(10), \"perfil_tributario\" INTEGER, \"icms_mod_bc\" INTEGER, \"icms_mod_bc_st\" INTEGER, \"indice_ibpt\" DOUBLE,"
				+ " \"icms_cst\" VARCHAR(3), \"icms_aliquota\" DOUBLE, \"icms_aliquota_reducao\" DOUBLE, \"icms_aliquota_st\" DOUBLE,"
				+ " \"icms_aliquota_reducao_st\" DOUBLE, \"icms_valor_pauta\" DOUBLE, \"icms_mva\" DOUBLE, \"icms_fcp\" DOUBLE, \"icms_perc_credito\" DOUBLE,"
				+ " \"pis_cst\" VARCHAR(2), \"pis_aliquota\" DOUBLE, \"cofins_cst\" VARCHAR(2), \"cofins_aliquota\" DOUBLE, \"ipi_cst\" VARCHAR(2),"
				+ " \"ipi_aliquota\" DOUBLE, \"ipi_cod_enquadramento\" VARCHAR(3)");
		for (JsonValue v : lista("perfis_tributarios")) {
			JsonObject o = v.asJsonObject();
			if (!o.getString("uf").equals(empresa().getString("uf"))) continue;
			inserir(t, "est_101_impostos_local", q(o, "id_est101"), q(o, "id_est100"), q(o, "id_cfg112"), q(o, "c_benef"), o.getInt("p_trib"),
					o.getInt("mod_bc"), o.getInt("mod_bc_st"), decimal(o, "ind_ibpt"), q(o, "icms_cst"), decimal(o, "icms_aliq"),
					decimal(o, "icms_aliq_red"), decimal(o, "icms_aliq_st"), decimal(o, "icms_aliq_red_st"), decimal(o, "icms_valor_pauta"),
					decimal(o, "icms_mva"), decimal(o, "icms_fcp"), decimal(o, "icms_perc_credito"), q(o, "pis_cst"), decimal(o, "pis_aliq"),
					q(o, "cofins_cst"), decimal(o, "cofins_aliq"), q(o, "ipi_cst"), decimal(o, "ipi_aliq"), q(o, "ipi_cod_enq"));
		}
		StringBuilder d = tabela("cfg_140_local", "\"id_cfg140\" INTEGER PRIMARY KEY, \"descricao\" VARCHAR(120), \"validade\" TIMESTAMP,"
				+ " \"importancia\" INTEGER, \"perc_desc\" DOUBLE, \"json_desc_up_selling\" VARCHAR(2000), \"id_est120\" INTEGER, \"id_est105\" INTEGER,"
				+ " \"id_est106\" INTEGER, \"id_est107\" INTEGER, \"id_car100\" INTEGER, \"id_car105\" INTEGER, \"id_car110\" INTEGER,"
				+ " \"id_fin134\" INTEGER, \"id_modo_pagamento\" INTEGER");
		int n = 0;
		for (JsonValue v : lista("regras_desconto")) {
			JsonObject o = v.asJsonObject();
			String upSell = o.containsKey("json_desc_up_selling") ? "'" + o.getJsonArray("json_desc_up_selling") + "'" : "NULL";
			inserir(d, "cfg_140_local", ++n, q(o, "descr"), data(o, "validade"), o.getInt("importancia"), decimal(o, "perc_desc"), upSell,
					id(o, "id_est120"), id(o, "id_est105"), id(o, "id_est106"), id(o, "id_est107"), id(o, "id_car100"), id(o, "id_car105"),
					id(o, "id_car110"), id(o, "id_fin134"), id(o, "id_mp"));
		}
		StringBuilder c = tabela("cfg_120_profissionais_local", "\"id_cfg120\" INTEGER PRIMARY KEY, \"nome\" VARCHAR(120),"
				+ " \"tipo_conselho\" INTEGER, \"numero_conselho\" VARCHAR(30)");
		for (JsonValue v : lista("profissionais")) {
			JsonObject o = v.asJsonObject();
			if (o.getInt("situacao") != 0) continue;
			inserir(c, "cfg_120_profissionais_local", o.getInt("id_cfg120"), q(o, "nome"), o.getInt("tp_conselho"), q(o, "nr_conselho"));
		}
		s.put("01_est_120_local.sql", p.toString());
		s.put("02_est_125_gtin_local.sql", g.toString());
		s.put("03_est_124_lotes_local.sql", l.toString());
		s.put("04_est_101_impostos_local.sql", t.toString());
		s.put("05_cfg_140_local.sql", d.toString());
		s.put("06_cfg_120_profissionais_local.sql", c.toString());
		return s;
	}

	static StringBuilder tabela(String nome, String colunas) {
		return new StringBuilder("DROP TABLE IF EXISTS \"" + nome + "\";\nCREATE TABLE \"" + nome + "\" (" + colunas + ");\n");
	}

	static void inserir(StringBuilder sb, String tabela, Object... valores) {
		sb.append("INSERT INTO \"").append(tabela).append("\" VALUES (");
		for (int i = 0; i < valores.length; i++) {
			sb.append(i > 0 ? ", " : "").append(valores[i]);
		}
		sb.append(");\n");
	}

	static String q(JsonObject o, String chave) {
		return "'" + texto(o, chave).replace("'", "''") + "'";
	}

	static String id(JsonObject o, String chave) {
		return o.containsKey(chave) ? String.valueOf(o.getInt(chave)) : "NULL";
	}

	/** dd/MM/yyyy dos dados para a data SQL. */
	static String data(JsonObject o, String chave) {
		String[] d = texto(o, chave).split("/");
		return d.length == 3 ? "'" + d[2] + "-" + d[1] + "-" + d[0] + "'" : "NULL";
	}

	static byte[] zipOffLine(String resto) throws Exception {
		Map<String, String> scripts = scriptsOffLine();
		String esperado = dados.getString("node") + "/" + dados.getInt("filial") + "/live_pdv_" + md5(String.join("", scripts.values())) + ".zip";
		if (!resto.equals(esperado)) {
			return null;
		}
		Map<String, byte[]> arquivos = new LinkedHashMap<>();
		scripts.forEach((nome, sql) -> arquivos.put(nome, sql.getBytes(StandardCharsets.UTF_8)));
		return zip(arquivos);
	}

	static byte[] certificado(String resto) {
		if (!resto.equals(dados.getString("node") + "/" + dados.getInt("filial") + "/" + empresa().getString("pfx"))) {
			return null;
		}
		return certificadoGuardado();
	}

	static synchronized byte[] certificadoGuardado() {
		try {
			if (pfx == null) {
				pfx = Files.readAllBytes(Path.of(ORIGEM_PFX + empresa().getString("pfx")));
			}
		} catch (Exception e) {
			System.out.println("Certificado da empresa ainda inexistente em " + ORIGEM_PFX + ": " + e);
		}
		return pfx;
	}

	static byte[] zip(Map<String, byte[]> arquivos) throws Exception {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(saida)) {
			for (Map.Entry<String, byte[]> a : arquivos.entrySet()) {
				z.putNextEntry(new ZipEntry(a.getKey()));
				z.write(a.getValue());
				z.closeEntry();
			}
		}
		return saida.toByteArray();
	}

	interface Conteudo {
		byte[] gerar(String resto) throws Exception;
	}

	/** GET de um arquivo: o resto do caminho depois do contexto escolhe o conteudo; 404 quando nao existe. */
	static void arquivo(HttpExchange t, Conteudo conteudo) {
		try {
			byte[] bytes = conteudo.gerar(t.getRequestURI().getPath().substring(t.getHttpContext().getPath().length()));
			responder(t, bytes == null ? 404 : 200, "application/octet-stream",
					bytes == null ? ("Arquivo inexistente: " + t.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8) : bytes);
		} catch (Exception e) {
			e.printStackTrace();
			responder(t, 500, "text/plain; charset=utf-8", ("Falha: " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void responder(HttpExchange t, int status, String tipo, byte[] bytes) {
		try (OutputStream out = t.getResponseBody()) {
			System.out.println(t.getRequestMethod() + " " + t.getRequestURI().getPath() + " -> " + status + " (" + bytes.length + " bytes)");
			t.getResponseHeaders().set("Content-Type", tipo);
			t.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			out.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			t.close();
		}
	}

	// ---------------------------------------------------------------- site_storage: 004 e 005

	static void siteStorage(HttpExchange t) {
		String caminho = t.getRequestURI().getPath().replaceAll("/+", "/").substring("/site_storage/".length());
		Map<String, String> query = lerQuery(t.getRequestURI().getRawQuery());
		String texto;
		try {
			byte[] corpo = t.getRequestBody().readAllBytes();
			if (!empresa().getString("cnpj").equals(query.get("cnpj")) && !caminho.startsWith("atualizacoes/")) {
				texto = "-CNPJ " + query.get("cnpj") + " sem cadastro neste servidor";
			} else if (caminho.equals("scripts/nfe_nfce/upload_xml_nfe_nfce.php")) {
				texto = receberXml(lerJson(new String(corpo, StandardCharsets.UTF_8)));
			} else if (caminho.equals("scripts/nfe_nfce/upload_pdf_nfce.php")) {
				texto = receberPdf(t.getRequestHeaders().getFirst("Content-Type"), corpo, query);
			} else if (caminho.equals("scripts/updates/get_list_urls_updates.php")) {
				texto = listarAtualizacoes(lerJson(new String(corpo, StandardCharsets.UTF_8))).toString();
			} else if (caminho.startsWith("atualizacoes/")) {
				arquivo(t, ServicosProgramas::pacote);
				return;
			} else {
				texto = "-Script inexistente: " + caminho;
			}
		} catch (Exception e) {
			e.printStackTrace();
			texto = "-Falha no servidor: " + e;
		}
		responder(t, 200, "text/plain; charset=utf-8", texto.getBytes(StandardCharsets.UTF_8));
	}

	static String receberXml(JsonObject corpo) throws Exception {
		if (!empresa().getString("csc").equals(texto(corpo, "csc"))) {
			return "-CSC não confere com o cadastro da empresa";
		}
		String xml = texto(corpo, "xml_nfe");
		Matcher m = Pattern.compile("Id=\"(NFe\\d{44})\"").matcher(xml);
		if (!m.find()) {
			return "-XML sem a chave de acesso (infNFe Id)";
		}
		Path pasta = Files.createDirectories(RECEBIDOS.resolve("site_storage").resolve(empresa().getString("cnpj")).resolve("nfe_nfce"));
		Files.writeString(pasta.resolve(m.group(1) + ".xml"), xml, StandardCharsets.UTF_8);
		return "+OK XML " + m.group(1) + " recebido";
	}

	/** multipart/form-data (partes generical_file e myFile), com fim de linha \n ou \r\n. */
	static String receberPdf(String tipo, byte[] corpo, Map<String, String> query) throws Exception {
		String fronteira = "--" + tipo.substring(tipo.indexOf("boundary=") + 9);
		Map<String, byte[]> partes = new HashMap<>();
		String nomeArquivo = null;
		for (String parte : new String(corpo, StandardCharsets.ISO_8859_1).split(Pattern.quote(fronteira))) {
			parte = parte.startsWith("\r\n") ? parte.substring(2) : parte.startsWith("\n") ? parte.substring(1) : parte;
			int a = parte.indexOf("\r\n\r\n"), b = parte.indexOf("\n\n");
			int fimCab = a >= 0 && (b < 0 || a < b) ? a + 4 : b >= 0 ? b + 2 : -1;
			Matcher nome = Pattern.compile("name=\"([^\"]*)\"").matcher(parte);
			if (fimCab < 0 || !nome.find() || nome.start() > fimCab) continue;
			String dado = parte.substring(fimCab);
			dado = dado.endsWith("\r\n") ? dado.substring(0, dado.length() - 2) : dado.endsWith("\n") ? dado.substring(0, dado.length() - 1) : dado;
			partes.put(nome.group(1), dado.getBytes(StandardCharsets.ISO_8859_1));
			Matcher arq = Pattern.compile("filename=\"([^\"]*)\"").matcher(parte.substring(0, fimCab));
			if (arq.find()) nomeArquivo = arq.group(1);
		}
		if (!partes.containsKey("myFile") || nomeArquivo == null || nomeArquivo.isBlank()) {
			return "-Arquivo (myFile) não recebido";
		}
		Path pasta = Files.createDirectories(RECEBIDOS.resolve("site_storage").resolve(empresa().getString("cnpj")).resolve("nfe_nfce")
				.resolve(query.getOrDefault("ano", "") + "_" + query.getOrDefault("mes", "")));
		Files.write(pasta.resolve(Path.of(nomeArquivo).getFileName().toString()), partes.get("myFile"));
		return "+OK PDF " + nomeArquivo + " recebido";
	}

	/** Lista os pacotes mais novos que os do versioning.json do cliente; full_index e a versao de todos. */
	static JsonObject listarAtualizacoes(JsonObject corpo) throws Exception {
		String cnpj = empresa().getString("cnpj");
		if (!empresa().getString("csc").equals(texto(corpo, "csc")) || !cnpj.equals(texto(corpo, "cnpj"))) {
			return erro("CSC ou CNPJ não conferem com o cadastro da empresa");
		}
		Map<String, Integer> doCliente = new HashMap<>();
		if (corpo.containsKey("versioning")) {
			for (JsonValue v : lerJson(corpo.getString("versioning")).getJsonArray("array_versao_pdv")) {
				doCliente.put(v.asJsonObject().getString("pacote"), v.asJsonObject().getInt("versao"));
			}
		}
		JsonArrayBuilder baixar = Json.createArrayBuilder();
		JsonArrayBuilder indice = Json.createArrayBuilder();
		int qtde = 0;
		for (String[] p : PACOTES) {
			indice.add(Json.createObjectBuilder().add("pacote", p[0]).add("versao", Integer.parseInt(p[1])));
			if (doCliente.getOrDefault(p[0], 0) < Integer.parseInt(p[1])) {
				qtde++;
				baixar.add(Json.createObjectBuilder().add("dest", p[2]).add("descr", p[3])
						.add("url", empresa().getString("site_storage") + "atualizacoes/" + p[0] + "_" + p[1] + ".zip"));
			}
		}
		return ok(qtde + " atualização(ões) disponível(is)").add("md5_handshake", md5(qtde + SAL_HANDSHAKE + cnpj))
				.add("files_download", baixar).add("full_index", indice).build();
	}

	static byte[] pacote(String nomeZip) throws Exception {
		for (String[] p : PACOTES) {
			if (nomeZip.equals(p[0] + "_" + p[1] + ".zip")) {
				Map<String, byte[]> arquivos = new LinkedHashMap<>();
				for (int i = 4; i < p.length; i++) {
					String[] a = p[i].split("=", 2);
					arquivos.put(a[0], Files.readAllBytes(Path.of(a[1])));
				}
				return zip(arquivos);
			}
		}
		return null;
	}
}
