// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class NFCeUtil {

    /** QR-Code NFC-e versão 2, emissão on-line. */
    public static String getCodeQRCode(String chave, String ambiente, String idToken, String csc, String urlQRCode) throws Exception {
        String parametros = chave + "|2|" + ambiente + "|" + Integer.parseInt(idToken);
        return urlQRCode + "?p=" + parametros + "|" + sha1Hex(parametros + csc);
    }

    /** QR-Code NFC-e versão 2, emissão em contingência off-line (tpEmis 9). */
    public static String getCodeQRCodeContingencia(String chave, String ambiente, String dhEmi, String valorNF,
                                                   String digestValue, String idToken, String csc, String urlQRCode) throws Exception {
        String parametros = chave + "|2|" + ambiente + "|" + dhEmi.substring(8, 10) + "|" + valorNF + "|"
                + hex(digestValue.getBytes(StandardCharsets.UTF_8)) + "|" + Integer.parseInt(idToken);
        return urlQRCode + "?p=" + parametros + "|" + sha1Hex(parametros + csc);
    }

    private static String sha1Hex(String texto) throws Exception {
        return hex(MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
