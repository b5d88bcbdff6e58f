// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.enumerators;

public enum AmbienteEnum {
    PRODUCAO("1"), HOMOLOGACAO("2");

    private final String codigo;

    AmbienteEnum(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }
}
