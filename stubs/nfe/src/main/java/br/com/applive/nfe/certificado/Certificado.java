// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.certificado;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.LocalDate;

public class Certificado {
    private final String cnpjCpf;
    private final LocalDate vencimento;
    private final PrivateKey chavePrivada;
    private final X509Certificate certificadoX509;
    private String senhaCacerts;

    Certificado(String cnpjCpf, LocalDate vencimento, PrivateKey chavePrivada, X509Certificate certificadoX509) {
        this.cnpjCpf = cnpjCpf;
        this.vencimento = vencimento;
        this.chavePrivada = chavePrivada;
        this.certificadoX509 = certificadoX509;
    }

    public String getCnpjCpf() {
        return cnpjCpf;
    }

    public LocalDate getVencimento() {
        return vencimento;
    }

    public PrivateKey getChavePrivada() {
        return chavePrivada;
    }

    public X509Certificate getCertificadoX509() {
        return certificadoX509;
    }

    public void setSenhaCacerts(String senhaCacerts) {
        this.senhaCacerts = senhaCacerts;
    }
}
