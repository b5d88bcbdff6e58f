// Stand-in da biblioteca br.com.applive.nfe (NF-e/NFC-e 4.00): so os membros chamados pelo projeto
package br.com.applive.nfe.engine;

import br.com.applive.nfe.schema.consStatServ.TConsStatServ;
import br.com.applive.nfe.schema.consStatServ.TRetConsStatServ;
import br.com.applive.nfe.schema.enviNFe.ObjectFactory;
import br.com.applive.nfe.schema.enviNFe.TEnviNFe;
import br.com.applive.nfe.schema.enviNFe.TNfeProc;
import br.com.applive.nfe.schema.retEnviNFe.TConsReciNFe;
import br.com.applive.nfe.schema.retEnviNFe.TProtNFe;
import br.com.applive.nfe.schema.retEnviNFe.TRetConsReciNFe;
import br.com.applive.nfe.schema.retEnviNFe.TRetEnviNFe;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;

public class XmlNfeUtil {
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    private static JAXBContext contexto;

    private static synchronized JAXBContext getContexto() throws JAXBException {
        if (contexto == null) {
            contexto = JAXBContext.newInstance(ObjectFactory.class, TEnviNFe.class, TNfeProc.class, TRetEnviNFe.class,
                    TConsReciNFe.class, TRetConsReciNFe.class, TConsStatServ.class, TRetConsStatServ.class);
        }
        return contexto;
    }

    /** XML do leiaute NF-e: sem prefixos, Signature com o namespace XML-DSig declarado nela mesma. */
    public static String objectToXml(Object objeto) throws JAXBException {
        Marshaller marshaller = getContexto().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        StringWriter xml = new StringWriter();
        marshaller.marshal(objeto, xml);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml.toString()
                .replace(" xmlns:ds=\"" + DSIG + "\"", "")
                .replace("<ds:Signature>", "<Signature xmlns=\"" + DSIG + "\">").replace("<ds:", "<").replace("</ds:", "</");
    }

    public static <T> T xmlToObject(String xml, Class<T> classe) throws JAXBException {
        return getContexto().createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), classe).getValue();
    }

    /** nfeProc: a NF-e assinada com o protocolo de autorização. */
    public static String criaNfeProc(TEnviNFe enviNFe, TProtNFe protNFe) throws JAXBException {
        TNfeProc nfeProc = new TNfeProc();
        nfeProc.setVersao("4.00");
        nfeProc.setNFe(enviNFe.getNFe().get(0));
        nfeProc.setProtNFe(protNFe);
        return objectToXml(nfeProc);
    }

    /** Data/hora no formato da NF-e (AAAA-MM-DDThh:mm:ssTZD). */
    public static String dataNfe(LocalDateTime dataHora) {
        return dataHora.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }
}
