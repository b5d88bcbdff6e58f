// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.enumerators;

public enum StatusEnum {
    AUTORIZADO("100"), LOTE_RECEBIDO("103"), LOTE_PROCESSADO("104"), LOTE_EM_PROCESSAMENTO("105");

    private final String codigo;

    StatusEnum(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }
}
