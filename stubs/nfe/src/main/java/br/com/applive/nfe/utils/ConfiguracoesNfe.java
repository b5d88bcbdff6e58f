// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.utils;

import br.com.applive.nfe.certificado.Certificado;
import br.com.applive.nfe.enumerators.AmbienteEnum;
import br.com.applive.nfe.enumerators.EstadosEnum;

public class ConfiguracoesNfe {
    private EstadosEnum estado;
    private AmbienteEnum ambiente;
    private Certificado certificado;
    private String arquivoIniWebService;

    public static ConfiguracoesNfe criarConfiguracoes(EstadosEnum estado, AmbienteEnum ambiente, Certificado certificado,
                                                      String cacerts, String pastaSchemas) {
        ConfiguracoesNfe config = new ConfiguracoesNfe();
        config.estado = estado;
        config.ambiente = ambiente;
        config.certificado = certificado;
        return config;
    }

    public EstadosEnum getEstado() {
        return estado;
    }

    public AmbienteEnum getAmbiente() {
        return ambiente;
    }

    public Certificado getCertificado() {
        return certificado;
    }

    public String getArquivoINI_WebService() {
        return arquivoIniWebService;
    }

    public void setAquivoINI_WebService(String arquivo) {
        this.arquivoIniWebService = arquivo;
    }
}
