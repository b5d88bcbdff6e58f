package br.com.quabeto.pdv.engines;

/**
 * Aceita qualquer certificado nas conexoes HTTPS: install() herdado de
 * br.com.dalsano.donwloadpdv.main.TrustAllCertificates (modulo LiveDownloadDbPDV).
 */
public class TrustAllCertificates extends br.com.dalsano.donwloadpdv.main.TrustAllCertificates {
}
