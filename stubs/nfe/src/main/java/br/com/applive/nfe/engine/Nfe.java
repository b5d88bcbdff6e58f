// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.engine;

import br.com.applive.nfe.enumerators.DocumentoEnum;
import br.com.applive.nfe.enumerators.ServicosEnum;
import br.com.applive.nfe.schema.consStatServ.TConsStatServ;
import br.com.applive.nfe.schema.consStatServ.TRetConsStatServ;
import br.com.applive.nfe.schema.enviNFe.TEnviNFe;
import br.com.applive.nfe.schema.retEnviNFe.TConsReciNFe;
import br.com.applive.nfe.schema.retEnviNFe.TRetConsReciNFe;
import br.com.applive.nfe.schema.retEnviNFe.TRetEnviNFe;
import br.com.applive.nfe.utils.ConfiguracoesNfe;
import br.com.applive.nfe.utils.WebServiceUtil;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Nfe {
    private static final String NS = "http://www.portalfiscal.inf.br/nfe";

    /** Assina cada infNFe (XML-DSig envelopada, RSA-SHA1, C14N) com a chave do certificado A1. */
    public static TEnviNFe montaNfe(ConfiguracoesNfe config, TEnviNFe enviNFe, boolean valida) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(XmlNfeUtil.objectToXml(enviNFe))));

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        List<Transform> transformacoes = List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        NodeList notas = doc.getElementsByTagNameNS(NS, "NFe");
        for (int i = 0; i < notas.getLength(); i++) {
            Element nfe = (Element) notas.item(i);
            Element infNFe = (Element) nfe.getElementsByTagNameNS(NS, "infNFe").item(0);
            infNFe.setIdAttribute("Id", true);
            Reference ref = fac.newReference("#" + infNFe.getAttribute("Id"), fac.newDigestMethod(DigestMethod.SHA1, null),
                    transformacoes, null, null);
            SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                    (C14NMethodParameterSpec) null), fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                    Collections.singletonList(ref));
            fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(
                    Collections.singletonList(config.getCertificado().getCertificadoX509())))))
                    .sign(new DOMSignContext(config.getCertificado().getChavePrivada(), nfe));
        }
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        return XmlNfeUtil.xmlToObject(xml.toString(), TEnviNFe.class);
    }

    public static TRetEnviNFe enviarNfe(ConfiguracoesNfe config, TEnviNFe enviNFe, DocumentoEnum documento) throws Exception {
        String retorno = post(WebServiceUtil.getUrl(config, documento, ServicosEnum.ENVIO), XmlNfeUtil.objectToXml(enviNFe));
        return XmlNfeUtil.xmlToObject(retorno, TRetEnviNFe.class);
    }

    public static TRetConsReciNFe consultaRecibo(ConfiguracoesNfe config, String recibo, DocumentoEnum documento) throws Exception {
        TConsReciNFe consulta = new TConsReciNFe();
        consulta.setVersao("4.00");
        consulta.setTpAmb(config.getAmbiente().getCodigo());
        consulta.setNRec(recibo);
        String retorno = post(WebServiceUtil.getUrl(config, documento, ServicosEnum.CONSULTA_RECIBO), XmlNfeUtil.objectToXml(consulta));
        return XmlNfeUtil.xmlToObject(retorno, TRetConsReciNFe.class);
    }

    public static TRetConsStatServ statusServico(ConfiguracoesNfe config, DocumentoEnum documento) throws Exception {
        TConsStatServ consulta = new TConsStatServ();
        consulta.setVersao("4.00");
        consulta.setTpAmb(config.getAmbiente().getCodigo());
        consulta.setCUF(config.getEstado().getCodigoUF());
        consulta.setXServ("STATUS");
        String retorno = post(WebServiceUtil.getUrl(config, documento, ServicosEnum.STATUS_SERVICO), XmlNfeUtil.objectToXml(consulta));
        return XmlNfeUtil.xmlToObject(retorno, TRetConsStatServ.class);
    }

    private static String post(String url, String xml) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("SEFAZ respondeu HTTP " + con.getResponseCode() + " em " + url);
        }
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
