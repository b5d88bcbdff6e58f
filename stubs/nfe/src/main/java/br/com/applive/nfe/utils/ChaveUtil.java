// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.utils;

import br.com.applive.nfe.enumerators.EstadosEnum;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ChaveUtil {
    private final String chave;

    /** Chave de acesso: cUF AAMM CNPJ mod serie nNF tpEmis cNF + DV (módulo 11). */
    public ChaveUtil(EstadosEnum estado, String cnpj, String modelo, int serie, int numeroNF, String tipoEmissao,
                     String codigoNumerico, LocalDateTime dataEmissao) {
        this.chave = estado.getCodigoUF() + dataEmissao.format(DateTimeFormatter.ofPattern("yyMM"))
                + String.format("%14s", cnpj).replace(' ', '0') + String.format("%2s", modelo).replace(' ', '0')
                + String.format("%03d%09d", serie, numeroNF) + tipoEmissao + String.format("%8s", codigoNumerico).replace(' ', '0');
    }

    public String getDigitoVerificador() {
        return Integer.toString(digito(chave));
    }

    public String getChaveNF() {
        return "NFe" + chave + getDigitoVerificador();
    }

    /** Módulo 11 com pesos 2 a 9 a partir da direita; resto 0 ou 1 dá 0. */
    public static int digito(String numeros) {
        int soma = 0;
        int peso = 2;
        for (int i = numeros.length() - 1; i >= 0; i--) {
            soma += (numeros.charAt(i) - '0') * peso;
            peso = (peso == 9) ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return (resto < 2) ? 0 : 11 - resto;
    }
}
