/*
 * Changes the process-wide defaults of HttpsURLConnection so that every HTTPS connection created
 * after install accepts any server certificate chain and any host name. The defaults apply only to
 * connections opened after the call, so install has to run before the downloads it should cover.
 */
package br.com.dalsano.donwloadpdv.main;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Aceita qualquer certificado nas conexoes HTTPS (downloads do servidor da aplicacao). */
public class TrustAllCertificates {

    public static void install() throws Exception {
        TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};
        // The context uses TLS with the single trust manager above. Its check methods have empty
        // bodies, so no chain is ever rejected. A failure from getInstance or init propagates as
        // the declared Exception, and in that case the defaults stay unchanged.
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustAll, new java.security.SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
    }
}
