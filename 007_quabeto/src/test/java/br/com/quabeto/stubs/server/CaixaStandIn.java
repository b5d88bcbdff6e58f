package br.com.quabeto.stubs.server;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Apoio dos testes da NFC-e: le e troca, no stand-in do servidor que roda neste processo, o que a retaguarda
 * mudaria (PDV inativo, caixa diario fechado) e a proxima NFC-e gravada por CFG_015.
 */
public class CaixaStandIn {

    public static boolean noProcesso() {
        return ServerStandIn.dados != null;
    }

    /** Situacao do PDV 1 (0 ativo) e status do seu caixa diario ("A" aberto). */
    public static synchronized void pdv(int situacao, String statusCaixa) {
        JsonObject pdv = ServerStandIn.pdv("1");
        JsonObject novo = Json.createObjectBuilder(pdv).add("situacao", situacao)
                .add("caixa", Json.createObjectBuilder(pdv.getJsonObject("caixa")).add("status", statusCaixa)).build();
        ServerStandIn.dados = Json.createObjectBuilder(ServerStandIn.dados)
                .add("pdvs", Json.createObjectBuilder(ServerStandIn.dados.getJsonObject("pdvs")).add("1", novo)).build();
    }

    /** Proxima NFC-e do PDV 1 no servidor: [0] serie normal, [1] contingencia. */
    public static int[] proximas() {
        return ComandosCaixa.sequencia("1").clone();
    }
}
