// Stand-in do programa SevenPDV do Portal da Drogaria (PBM 3): observa a pasta de pedidos (pbm_003.path_req), le
// cada arquivo de linhas "NNN-NNN = valor" que PBM_Portal_Drogaria_SevenPDV grava e escreve a resposta, com o mesmo
// nome, em pbm_003.path_resp. Mensagens 0100 (pre-autorizacao), 0200 (efetivacao), 0202 (confirmacao) e 0420
// (anulacao), atendidas a partir das suas proprias pre-autorizacoes (portal_drogaria.json).
package br.com.quabeto.stubs.pbm;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class PortalDrogariaStandIn implements Runnable {

    private final File pastaReq;
    private final File pastaResp;
    private final JsonArray preAutorizacoes;
    /** nsu -> E (efetivada, 0200) ou C (confirmada, 0202); sem registro = pendente de uso. */
    private final Map<String, String> situacao = new ConcurrentHashMap<>();

    public PortalDrogariaStandIn(File pastaReq, File pastaResp, JsonArray preAutorizacoes) {
        this.pastaReq = pastaReq;
        this.pastaResp = pastaResp;
        this.preAutorizacoes = preAutorizacoes;
        pastaReq.mkdirs();
        pastaResp.mkdirs();
    }

    @Override
    public void run() {
        while (true) {
            try {
                File[] pedidos = pastaReq.listFiles();
                Arrays.sort(pedidos);
                for (File pedido : pedidos) {
                    // o PDV grava o pedido aos poucos: atende quando o arquivo parou de mudar
                    if (pedido.isFile() && pedido.lastModified() < System.currentTimeMillis() - 300) {
                        atender(pedido);
                    }
                }
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void atender(File pedido) throws Exception {
        Map<String, String> campos = new LinkedHashMap<>();
        for (String linha : Files.readAllLines(pedido.toPath(), StandardCharsets.UTF_8)) {
            if (linha.length() >= 10) {
                campos.put(linha.substring(0, 7), linha.substring(10));
            }
        }
        Map<String, String> r = new LinkedHashMap<>();
        String tipo = campos.getOrDefault("000-000", "");
        r.put("000-000", tipo.isEmpty() ? "" : tipo.substring(0, 2) + (char) (tipo.charAt(2) + 1) + tipo.charAt(3));
        r.put("001-000", campos.getOrDefault("001-000", ""));
        switch (tipo) {
            case "0100":
                preAutorizar(campos, r);
                break;
            case "0200":
                efetivar(campos, r);
                break;
            case "0202":
                mudarSituacao(campos, r, "E", "C", "Transacao nao efetivada para confirmar");
                break;
            case "0420":
                mudarSituacao(campos, r, "EC", null, "Transacao nao localizada para anulacao");
                break;
            default:
                erro(r, "99", "Mensagem desconhecida: " + tipo);
        }
        List<String> linhas = new ArrayList<>();
        r.forEach((k, v) -> linhas.add(k + " = " + v));
        File tmp = new File(pastaResp, pedido.getName() + ".tmp");
        Files.write(tmp.toPath(), linhas, StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), new File(pastaResp, pedido.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        pedido.delete();
    }

    /** 0100: acha a pre-autorizacao da loja (CNPJ em 942) e da operadora pelo NSU (012) ou cartao (953) e devolve seus itens. */
    private void preAutorizar(Map<String, String> campos, Map<String, String> r) {
        String operadora = campos.getOrDefault("040-000", "").trim();
        for (JsonValue v : preAutorizacoes) {
            JsonObject pre = (JsonObject) v;
            if ((operadora.isEmpty() || pre.getString("operadora").equalsIgnoreCase(operadora)) && pre.getString("cnpj").equals(campos.get("942-000"))
                    && (pre.getString("nsu").equals(campos.get("012-000")) || pre.getString("cartao").equals(campos.get("953-000")))
                    && !situacao.containsKey(pre.getString("nsu"))) {
                r.put("009-000", "0");
                r.put("012-000", pre.getString("nsu"));
                r.put("040-000", pre.getString("operadora"));
                int i = 0;
                for (JsonValue iv : pre.getJsonArray("itens")) {
                    JsonObject item = (JsonObject) iv;
                    String seq = String.format("%03d", i++);
                    r.put("902-" + seq, item.getString("ean"));
                    r.put("905-" + seq, String.format("%03d", item.getInt("qtd")));
                    r.put("909-" + seq, centavos(item.getJsonNumber("desconto").bigDecimalValue(), 5));
                    r.put("910-" + seq, centavos(item.getJsonNumber("preco").bigDecimalValue(), 7));
                    r.put("919-" + seq, "00");
                }
                return;
            }
        }
        erro(r, "14", "Pre-autorizacao nao localizada para a loja, a operadora e o NSU/cartao informados");
    }

    /** 0200: efetiva os itens vendidos dentro da pre-autorizacao; o reembolso da operadora baixa o preco (912). */
    private void efetivar(Map<String, String> campos, Map<String, String> r) {
        JsonObject pre = preAutorizacao(campos.get("012-000"), campos.get("942-000"));
        if (pre == null || "C".equals(situacao.get(pre.getString("nsu")))) {
            erro(r, "12", "Transacao nao localizada ou ja confirmada");
            return;
        }
        List<String> recibo = new ArrayList<>(List.of("PORTAL DA DROGARIA - " + pre.getString("operadora"),
                "NSU " + pre.getString("nsu") + "  NFC-E " + campos.getOrDefault("002-000", ""), "ITEM            QTD    VALOR  PBM"));
        BigDecimal totalPbm = BigDecimal.ZERO;
        for (int i = 0; campos.containsKey(String.format("902-%03d", i)); i++) {
            String seq = String.format("%03d", i);
            JsonObject item = null;
            for (JsonValue iv : pre.getJsonArray("itens")) {
                if (((JsonObject) iv).getString("ean").equals(campos.get("902-" + seq))) {
                    item = (JsonObject) iv;
                }
            }
            int qtde = item == null ? 0 : Math.min(Integer.parseInt(campos.get("905-" + seq)), item.getInt("qtd"));
            BigDecimal liquido = new BigDecimal(campos.get("911-" + seq)).movePointLeft(2);
            BigDecimal reembolso = item == null ? BigDecimal.ZERO : item.getJsonNumber("reembolso").bigDecimalValue().min(liquido);
            r.put("902-" + seq, campos.get("902-" + seq));
            r.put("905-" + seq, String.format("%03d", qtde));
            r.put("909-" + seq, item == null ? "00000" : centavos(item.getJsonNumber("desconto").bigDecimalValue(), 5));
            r.put("911-" + seq, campos.get("911-" + seq));
            r.put("912-" + seq, centavos(liquido.subtract(reembolso), 7));
            r.put("919-" + seq, item == null ? "99" : "00");
            if (item != null) {
                BigDecimal pbm = reembolso.multiply(BigDecimal.valueOf(qtde));
                totalPbm = totalPbm.add(pbm);
                recibo.add(String.format("%-14s  %3d %8s %5s", campos.get("902-" + seq), qtde, liquido.subtract(reembolso), pbm.setScale(2, RoundingMode.HALF_UP)));
            }
        }
        recibo.add("PAGO PELA OPERADORA R$ " + totalPbm.setScale(2, RoundingMode.HALF_UP));
        for (int i = 0; i < recibo.size(); i++) {
            r.put(String.format("029-%03d", i), recibo.get(i));
        }
        r.put("009-000", "0");
        r.put("012-000", pre.getString("nsu"));
        situacao.put(pre.getString("nsu"), "E");
    }

    /** 0202 e 0420: a transacao precisa estar numa das situacoes aceitas; nova = null volta a pre-autorizacao ao uso. */
    private void mudarSituacao(Map<String, String> campos, Map<String, String> r, String aceitas, String nova, String falha) {
        JsonObject pre = preAutorizacao(campos.get("012-000"), campos.get("942-000"));
        String atual = pre == null ? null : situacao.get(pre.getString("nsu"));
        if (atual == null || !aceitas.contains(atual)) {
            erro(r, "12", falha);
            return;
        }
        if (nova == null) {
            situacao.remove(pre.getString("nsu"));
        } else {
            situacao.put(pre.getString("nsu"), nova);
        }
        r.put("009-000", "0");
        r.put("012-000", pre.getString("nsu"));
    }

    private JsonObject preAutorizacao(String nsu, String cnpj) {
        for (JsonValue v : preAutorizacoes) {
            if (((JsonObject) v).getString("nsu").equals(nsu) && ((JsonObject) v).getString("cnpj").equals(cnpj)) {
                return (JsonObject) v;
            }
        }
        return null;
    }

    private static void erro(Map<String, String> r, String codigo, String mensagem) {
        r.put("009-000", codigo);
        r.put("030-000", mensagem);
    }

    /** Valor com os dois decimais sem separador, zeros a esquerda: 15.00 -> 01500. */
    private static String centavos(BigDecimal valor, int tamanho) {
        return String.format("%0" + tamanho + "d", valor.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact());
    }
}
