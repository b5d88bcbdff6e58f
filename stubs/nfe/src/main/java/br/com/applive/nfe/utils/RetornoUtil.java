// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.utils;

import br.com.applive.nfe.enumerators.StatusEnum;
import br.com.applive.nfe.schema.retEnviNFe.TProtNFe;
import br.com.applive.nfe.schema.retEnviNFe.TRetConsReciNFe;
import br.com.applive.nfe.schema.retEnviNFe.TRetEnviNFe;

public class RetornoUtil {

    public static boolean isRetornoAssincrono(TRetEnviNFe retorno) {
        return StatusEnum.LOTE_RECEBIDO.getCodigo().equals(retorno.getCStat());
    }

    public static void validaSincrono(TRetEnviNFe retorno) throws Exception {
        valida(retorno.getCStat(), retorno.getXMotivo(), retorno.getProtNFe());
    }

    public static void validaAssincrono(TRetConsReciNFe retorno) throws Exception {
        valida(retorno.getCStat(), retorno.getXMotivo(), retorno.getProtNFe().isEmpty() ? null : retorno.getProtNFe().get(0));
    }

    private static void valida(String cStat, String xMotivo, TProtNFe protocolo) throws Exception {
        if (!StatusEnum.LOTE_PROCESSADO.getCodigo().equals(cStat)) {
            throw new Exception("Lote não processado pela SEFAZ: " + cStat + " - " + xMotivo);
        }
        if (protocolo == null || !StatusEnum.AUTORIZADO.getCodigo().equals(protocolo.getInfProt().getCStat())) {
            throw new Exception("NFC-e não autorizada: " + (protocolo == null ? "sem protocolo"
                    : protocolo.getInfProt().getCStat() + " - " + protocolo.getInfProt().getXMotivo()));
        }
    }
}
