// Stand-in da API da Funcional Card (PBM 2, pbm_002.url): servidor HTTP local que responde o GraphQL (texto dentro
// de JSON) que PBM_Funcional_Card envia: createToken, Sales_transaction e Sales_confirmPreAuthorizedSale.
// Credenciais, autorizacoes, precos e comprovante saem dos seus proprios dados (funcional_card.json).
package br.com.quabeto.stubs.pbm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public class FuncionalCardStandIn {

    private static final Pattern PRODUTO = Pattern.compile(
            "ean:\\s*\"([^\"]*)\"\\s*unitPrice:\\s*([\\d.]+)\\s*maxConsumerPrice:\\s*([\\d.]+)\\s*quantity:\\s*(\\d+)");

    private final JsonObject dados;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> confirmadas = ConcurrentHashMap.newKeySet();
    /** As autorizacoes valem no dia em que o stand-in subiu. */
    private final String criadoEm = LocalDate.now() + "T00:00:00Z";

    public FuncionalCardStandIn(JsonObject dados) {
        this.dados = dados;
    }

    public HttpServer iniciar(int porta) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/graphql", this::atender);
        server.start();
        return server;
    }

    private void atender(HttpExchange ex) throws IOException {
        JsonObject resposta;
        try (InputStreamReader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            String query = Json.createReader(in).readObject().getString("query");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (query.contains("createToken")) {
                resposta = token(query);
            } else if (auth == null || !tokens.contains(auth.replace("Bearer ", ""))) {
                resposta = erro("Token invalido ou expirado");
            } else if (query.contains("Sales_confirmPreAuthorizedSale")) {
                resposta = confirmar(query);
            } else if (query.contains("Sales_transaction")) {
                resposta = transacao(query);
            } else {
                resposta = erro("Operacao nao suportada");
            }
        } catch (Exception e) {
            resposta = erro("Requisicao invalida: " + e.getMessage());
        }
        byte[] corpo = resposta.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, corpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(corpo);
        }
    }

    private JsonObject token(String query) {
        if (!dados.getString("login").equals(arg(query, "login")) || !dados.getString("senha").equals(arg(query, "password"))) {
            return erro("Login ou senha invalidos");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return dados("createToken", Json.createObjectBuilder().add("token", token));
    }

    private JsonObject transacao(String query) {
        JsonObject aut = autorizacao(query);
        JsonObjectBuilder trn = Json.createObjectBuilder().add("authorizationID", String.valueOf(arg(query, "authorizationID")));
        if (aut == null || !criadoEm.equals(arg(query, "createdAt"))) {
            return dados("Sales_transaction", trn.addNull("createdAt").addNull("totalValue").addNull("moneyPaidValue")
                    .addNull("cardPaidValue").add("products", Json.createArrayBuilder()));
        }
        JsonArrayBuilder produtos = Json.createArrayBuilder();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonValue v : aut.getJsonArray("products")) {
            JsonObject p = (JsonObject) v;
            total = total.add(p.getJsonNumber("unitPrice").bigDecimalValue().multiply(BigDecimal.valueOf(p.getInt("quantity"))));
            produtos.add(Json.createObjectBuilder()
                    .add("ean", p.getString("ean")).add("description", p.getString("description"))
                    .add("maxConsumerPrice", p.getJsonNumber("maxConsumerPrice")).add("unitPrice", p.getJsonNumber("unitPrice"))
                    .add("quantity", p.getInt("quantity"))
                    .add("medicalPrescription", Json.createObjectBuilder().add("date", LocalDate.now().toString())
                            .add("quantity", p.getInt("quantity")).add("prescriber", p.getJsonObject("prescriber")))
                    .add("status", "AUTORIZADO").add("statusCode", 0).add("statusMessage", "Produto autorizado"));
        }
        BigDecimal cartao = parteCartao(aut, total);
        return dados("Sales_transaction", trn.add("createdAt", criadoEm).add("totalValue", total)
                .add("moneyPaidValue", total.subtract(cartao)).add("cardPaidValue", cartao).add("products", produtos));
    }

    private JsonObject confirmar(String query) {
        JsonObject aut = autorizacao(query);
        if (aut == null) {
            return confirmacao(1, "Autorizacao nao localizada ou ja confirmada", null);
        }
        StringBuilder recibo = new StringBuilder("FUNCIONAL CARD@COMPROVANTE DE VENDA@AUTORIZACAO: " + aut.getString("authorizationID") + "@");
        BigDecimal total = BigDecimal.ZERO;
        Matcher m = PRODUTO.matcher(query);
        while (m.find()) {
            JsonObject autorizado = null;
            for (JsonValue v : aut.getJsonArray("products")) {
                if (((JsonObject) v).getString("ean").equals(m.group(1))) {
                    autorizado = (JsonObject) v;
                }
            }
            int qtde = Integer.parseInt(m.group(4));
            if (autorizado == null || qtde > autorizado.getInt("quantity")) {
                return confirmacao(2, "Produto " + m.group(1) + " fora da autorizacao ou com quantidade acima da autorizada", null);
            }
            BigDecimal valor = new BigDecimal(m.group(2)).multiply(BigDecimal.valueOf(qtde));
            total = total.add(valor);
            recibo.append(autorizado.getString("description")).append("@  ").append(qtde).append(" x ")
                    .append(m.group(2)).append(" = ").append(valor.setScale(2, RoundingMode.HALF_UP)).append("@");
        }
        BigDecimal cartao = parteCartao(aut, total);
        recibo.append("TOTAL R$ ").append(total.setScale(2, RoundingMode.HALF_UP)).append("@CARTAO R$ ").append(cartao)
                .append("@A PAGAR R$ ").append(total.subtract(cartao).setScale(2, RoundingMode.HALF_UP)).append("@")
                .append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))).append("@");
        confirmadas.add(aut.getString("authorizationID"));
        return confirmacao(0, "Venda confirmada", recibo.toString());
    }

    /** Autorizacao da loja ainda nao confirmada, pelo authorizationID e storeCode da consulta. */
    private JsonObject autorizacao(String query) {
        for (JsonValue v : dados.getJsonArray("autorizacoes")) {
            JsonObject a = (JsonObject) v;
            if (a.getString("authorizationID").equals(arg(query, "authorizationID")) && a.getString("storeCode").equals(arg(query, "storeCode"))
                    && !confirmadas.contains(a.getString("authorizationID"))) {
                return a;
            }
        }
        return null;
    }

    /** Parte paga pelo cartao (coparticipacao da empresa do cliente), o resto e pago no caixa. */
    private BigDecimal parteCartao(JsonObject aut, BigDecimal total) {
        return total.multiply(BigDecimal.valueOf(aut.getInt("perc_cartao"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    private JsonObject confirmacao(int codigo, String mensagem, String recibo) {
        JsonObjectBuilder c = Json.createObjectBuilder().add("status", codigo == 0 ? "CONFIRMADA" : "RECUSADA")
                .add("statusCode", codigo).add("statusMessage", mensagem);
        return dados("Sales_confirmPreAuthorizedSale", recibo == null ? c.addNull("receipt") : c.add("receipt", recibo));
    }

    private static JsonObject dados(String operacao, JsonObjectBuilder valor) {
        return Json.createObjectBuilder().add("data", Json.createObjectBuilder().add(operacao, valor)).build();
    }

    private static JsonObject erro(String mensagem) {
        return Json.createObjectBuilder().addNull("data")
                .add("errors", Json.createArrayBuilder().add(Json.createObjectBuilder().add("message", mensagem))).build();
    }

    /** Valor texto de um argumento GraphQL: nome: "valor" (com \" e \\ escapados). */
    private static String arg(String query, String nome) {
        Matcher m = Pattern.compile(nome + "\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(query);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }
}
