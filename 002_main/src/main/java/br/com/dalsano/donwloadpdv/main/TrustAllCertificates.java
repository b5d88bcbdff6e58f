package br.com.dalsano.donwloadpdv.main;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/** Conexoes HTTPS (downloads do servidor da aplicacao): certificado e nome do servidor conferidos pelos certificados confiaveis do Java. */
public class TrustAllCertificates {

    public static void install() throws Exception {
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new java.security.SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
