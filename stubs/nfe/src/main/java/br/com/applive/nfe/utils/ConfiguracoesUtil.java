// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.utils;

public class ConfiguracoesUtil {

    public static ConfiguracoesNfe iniciaConfiguracoes(ConfiguracoesNfe config) throws Exception {
        if (config.getCertificado() == null) {
            throw new Exception("Certificado não carregado nas configurações NF-e");
        }
        return config;
    }
}
