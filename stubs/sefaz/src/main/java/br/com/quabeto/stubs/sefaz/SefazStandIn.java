// Stand-in da SEFAZ (web services NFC-e 4.00: status do servico, autorizacao e retorno da autorizacao) para uso local.
// Recebe o XML puro por HTTP POST (sem SOAP) nas URLs de stubs/sefaz/WebServicesNfe.ini.
package br.com.quabeto.stubs.sefaz;

import br.com.applive.nfe.engine.XmlNfeUtil;
import br.com.applive.nfe.schema.consStatServ.TConsStatServ;
import br.com.applive.nfe.schema.consStatServ.TRetConsStatServ;
import br.com.applive.nfe.schema.enviNFe.TEnviNFe;
import br.com.applive.nfe.schema.retEnviNFe.TConsReciNFe;
import br.com.applive.nfe.schema.retEnviNFe.TProtNFe;
import br.com.applive.nfe.schema.retEnviNFe.TRetConsReciNFe;
import br.com.applive.nfe.schema.retEnviNFe.TRetEnviNFe;
import br.com.applive.nfe.utils.ChaveUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.xml.sax.InputSource;

public class SefazStandIn {
    private static final String NS = "http://www.portalfiscal.inf.br/nfe";
    private static final String VER_APLIC = "SEFAZ-STANDIN";
    private static final AtomicLong sequencial = new AtomicLong();
    /**
     * Authorized notes and receipt lots live only in this process's memory. A duplicate (204) or a
     * receipt lookup is therefore recognized only within one run, unlike the real SEFAZ, which
     * keeps them.
     */
    private static final Map<String, String> notasAutorizadas = new ConcurrentHashMap<>();
    private static final Map<String, TRetConsReciNFe> lotes = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static void main(String[] args) throws Exception {
        int porta = (args.length > 0) ? Integer.parseInt(args[0]) : 80;
        // Listens on plain HTTP on the loopback address only. The real SEFAZ services require
        // HTTPS with a client certificate, which this stub neither asks for nor checks.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.createContext("/ws/NFeStatusServico4", e -> responder(e, SefazStandIn::statusServico));
        server.createContext("/ws/NFeAutorizacao4", e -> responder(e, SefazStandIn::autorizacao));
        server.createContext("/ws/NFeRetAutorizacao4", e -> responder(e, SefazStandIn::retAutorizacao));
        server.start();
        System.out.println("SEFAZ stand-in em http://localhost:" + porta + "/ws/");
    }

    /** SEFAZ fora do ar (contingencia), para quem rodou o main no mesmo processo. */
    public static void parar() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private interface Servico {
        Object atender(String xml) throws Exception;
    }

    private static void responder(HttpExchange exchange, Servico servico) {
        try (exchange) {
            byte[] resposta;
            int codigo = 200;
            try {
                resposta = XmlNfeUtil.objectToXml(servico.atender(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
            } catch (Exception ex) {
                ex.printStackTrace();
                codigo = 500;
                resposta = ("Falha: " + ex.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(codigo, resposta.length);
            exchange.getResponseBody().write(resposta);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static String agora() {
        return OffsetDateTime.now(ZoneOffset.ofHours(-3)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    private static TRetConsStatServ statusServico(String xml) throws Exception {
        TConsStatServ consulta = XmlNfeUtil.xmlToObject(xml, TConsStatServ.class);
        TRetConsStatServ ret = new TRetConsStatServ();
        ret.setVersao("4.00");
        ret.setTpAmb(consulta.getTpAmb());
        ret.setVerAplic(VER_APLIC);
        // Always answers 107, whatever the request holds. The real status service can also report
        // a stopped service, while here only parar makes the service unavailable.
        ret.setCStat("107");
        ret.setXMotivo("Servico em Operacao");
        ret.setCUF(consulta.getCUF());
        ret.setDhRecbto(agora());
        return ret;
    }

    /** Lote síncrono (indSinc 1): 104 com o protocolo; assíncrono: 103 com o recibo, consultado depois. */
    private static TRetEnviNFe autorizacao(String xml) throws Exception {
        TEnviNFe envio = XmlNfeUtil.xmlToObject(xml, TEnviNFe.class);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        NodeList notas = doc.getElementsByTagNameNS(NS, "NFe");
        String tpAmb = envio.getNFe().get(0).getInfNFe().getIde().getTpAmb();
        String cUF = envio.getNFe().get(0).getInfNFe().getId().substring(3, 5);

        TRetConsReciNFe lote = new TRetConsReciNFe();
        for (int i = 0; i < notas.getLength(); i++) {
            lote.getProtNFe().add(protocolar((Element) notas.item(i), tpAmb));
        }
        TRetEnviNFe ret = new TRetEnviNFe();
        ret.setVersao("4.00");
        ret.setTpAmb(tpAmb);
        ret.setVerAplic(VER_APLIC);
        ret.setCUF(cUF);
        ret.setDhRecbto(agora());
        if ("1".equals(envio.getIndSinc())) {
            ret.setCStat("104");
            ret.setXMotivo("Lote processado");
            ret.setProtNFe(lote.getProtNFe().get(0));
        } else {
            String recibo = cUF + "1" + String.format("%013d", sequencial.incrementAndGet());
            lote.setVersao("4.00");
            lote.setTpAmb(tpAmb);
            lote.setVerAplic(VER_APLIC);
            lote.setNRec(recibo);
            lote.setCStat("104");
            lote.setXMotivo("Lote processado");
            lote.setCUF(cUF);
            lotes.put(recibo, lote);
            ret.setCStat("103");
            ret.setXMotivo("Lote recebido com sucesso");
            TRetEnviNFe.InfRec infRec = new TRetEnviNFe.InfRec();
            infRec.setNRec(recibo);
            infRec.setTMed("1");
            ret.setInfRec(infRec);
        }
        return ret;
    }

    private static TRetConsReciNFe retAutorizacao(String xml) throws Exception {
        TConsReciNFe consulta = XmlNfeUtil.xmlToObject(xml, TConsReciNFe.class);
        TRetConsReciNFe lote = lotes.get(consulta.getNRec());
        if (lote == null) {
            lote = new TRetConsReciNFe();
            lote.setVersao("4.00");
            lote.setTpAmb(consulta.getTpAmb());
            lote.setVerAplic(VER_APLIC);
            lote.setNRec(consulta.getNRec());
            lote.setCStat("106");
            lote.setXMotivo("Lote nao localizado");
        }
        lote.setDhRecbto(agora());
        return lote;
    }

    /** Confere assinatura e dígito da chave; autoriza (100) e guarda a nota, ou rejeita. */
    private static TProtNFe protocolar(Element nfe, String tpAmb) throws Exception {
        Element infNFe = (Element) nfe.getElementsByTagNameNS(NS, "infNFe").item(0);
        infNFe.setIdAttribute("Id", true);
        String chave = infNFe.getAttribute("Id").substring(3);

        TProtNFe.InfProt infProt = new TProtNFe.InfProt();
        infProt.setTpAmb(tpAmb);
        infProt.setVerAplic(VER_APLIC);
        infProt.setChNFe(chave);
        infProt.setDhRecbto(agora());
        NodeList assinaturas = nfe.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (assinaturas.getLength() == 0 || !assinaturaValida((Element) assinaturas.item(0))) {
            infProt.setCStat("297");
            infProt.setXMotivo("Rejeicao: Assinatura difere do calculado");
        } else if (chave.length() != 44 || ChaveUtil.digito(chave.substring(0, 43)) != chave.charAt(43) - '0') {
            infProt.setCStat("253");
            infProt.setXMotivo("Rejeicao: Digito Verificador da chave de acesso composta invalida");
        } else if (notasAutorizadas.containsKey(chave)) {
            infProt.setCStat("204");
            infProt.setXMotivo("Rejeicao: Duplicidade de NF-e");
        } else {
            String digest = nfe.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue").item(0).getTextContent();
            infProt.setDigVal(digest);
            infProt.setNProt("1" + chave.substring(0, 4) + String.format("%010d", sequencial.incrementAndGet()));
            infProt.setCStat("100");
            infProt.setXMotivo("Autorizado o uso da NF-e");
            notasAutorizadas.put(chave, ((DOMImplementationLS) nfe.getOwnerDocument().getImplementation()).createLSSerializer().writeToString(nfe));
        }
        TProtNFe prot = new TProtNFe();
        prot.setVersao("4.00");
        prot.setInfProt(infProt);
        return prot;
    }

    /** XML-DSig com a chave pública do certificado que vem no próprio KeyInfo. */
    private static boolean assinaturaValida(Element assinatura) throws Exception {
        KeySelector seletor = new KeySelector() {
            @Override
            public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod metodo, XMLCryptoContext contexto)
                    throws KeySelectorException {
                for (Object item : keyInfo.getContent()) {
                    if (item instanceof X509Data) {
                        for (Object cert : ((X509Data) item).getContent()) {
                            if (cert instanceof X509Certificate) {
                                // The public key comes from the certificate inside the signature
                                // itself, and that certificate's chain, validity and owner are not
                                // checked, as the real SEFAZ does.
                                return () -> ((X509Certificate) cert).getPublicKey();
                            }
                        }
                    }
                }
                throw new KeySelectorException("Certificado ausente na assinatura");
            }
        };
        DOMValidateContext contexto = new DOMValidateContext(seletor, assinatura);
        contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // a NF-e 4.00 usa RSA-SHA1
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto);
    }
}
