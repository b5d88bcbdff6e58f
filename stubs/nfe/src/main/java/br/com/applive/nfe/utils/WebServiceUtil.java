// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.utils;

import br.com.applive.nfe.enumerators.DocumentoEnum;
import br.com.applive.nfe.enumerators.ServicosEnum;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class WebServiceUtil {

    /** URL do serviço no arquivo INI: seção [UF], chave DOCUMENTO.AMBIENTE.SERVICO (ex.: NFCE.HOMOLOGACAO.ENVIO). */
    public static String getUrl(ConfiguracoesNfe config, DocumentoEnum documento, ServicosEnum servico) throws Exception {
        String secao = "";
        String chave = documento + "." + config.getAmbiente() + "." + servico;
        for (String linha : Files.readAllLines(Paths.get(config.getArquivoINI_WebService()), StandardCharsets.UTF_8)) {
            linha = linha.trim();
            if (linha.startsWith("[") && linha.endsWith("]")) {
                secao = linha.substring(1, linha.length() - 1).trim();
            } else if (secao.equals(config.getEstado().name()) && linha.startsWith(chave + "=")) {
                return linha.substring(chave.length() + 1).trim();
            }
        }
        throw new Exception("URL " + chave + " da UF " + config.getEstado() + " inexistente em " + config.getArquivoINI_WebService());
    }
}
