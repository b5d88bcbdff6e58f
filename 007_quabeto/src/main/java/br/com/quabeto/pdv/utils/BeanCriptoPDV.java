package br.com.quabeto.pdv.utils;

/**
 * Decriptografia do PDV: a mesma de br.com.dalsano.downloadpdv.utils.BeanCripto (modulo LiveDownloadDbPDV).
 */
public class BeanCriptoPDV extends br.com.dalsano.downloadpdv.utils.BeanCripto {
}
