// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.certificado;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.util.Collections;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class CertificadoService {

    /** Abre o certificado A1 (PKCS#12); o CNPJ/CPF vem do CN do titular, no formato "NOME:CNPJ". */
    public static Certificado certificadoPfx(String caminho, String senha) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(caminho)) {
            ks.load(in, senha.toCharArray());
        }
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias)) {
                X509Certificate x509 = (X509Certificate) ks.getCertificate(alias);
                String cn = "";
                for (Rdn rdn : new LdapName(x509.getSubjectX500Principal().getName()).getRdns()) {
                    if (rdn.getType().equalsIgnoreCase("CN")) {
                        cn = rdn.getValue().toString();
                    }
                }
                return new Certificado(cn.substring(cn.lastIndexOf(':') + 1),
                        x509.getNotAfter().toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                        (PrivateKey) ks.getKey(alias, senha.toCharArray()), x509);
            }
        }
        throw new Exception("Certificado " + caminho + " sem chave privada");
    }
}
