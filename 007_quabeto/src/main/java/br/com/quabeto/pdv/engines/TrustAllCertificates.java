package br.com.quabeto.pdv.engines;

/**
 * Conexoes HTTPS com o certificado do servidor conferido: install() herdado de
 * br.com.dalsano.donwloadpdv.main.TrustAllCertificates (modulo LiveDownloadDbPDV).
 */
public class TrustAllCertificates extends br.com.dalsano.donwloadpdv.main.TrustAllCertificates {
}
