// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.enumerators;

public enum EstadosEnum {
    RO("11"), AC("12"), AM("13"), RR("14"), PA("15"), AP("16"), TO("17"), MA("21"), PI("22"), CE("23"), RN("24"),
    PB("25"), PE("26"), AL("27"), SE("28"), BA("29"), MG("31"), ES("32"), RJ("33"), SP("35"), PR("41"), SC("42"),
    RS("43"), MS("50"), MT("51"), GO("52"), DF("53");

    private final String codigoUF;

    EstadosEnum(String codigoUF) {
        this.codigoUF = codigoUF;
    }

    public String getCodigoUF() {
        return codigoUF;
    }

    public static EstadosEnum getByCodigoIbge(String codigo) {
        for (EstadosEnum e : values()) {
            if (e.codigoUF.equals(codigo)) {
                return e;
            }
        }
        throw new IllegalArgumentException("Código IBGE de UF inválido: " + codigo);
    }
}
