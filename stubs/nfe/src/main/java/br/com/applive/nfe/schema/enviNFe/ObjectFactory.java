// Stand-in do leiaute NF-e 4.00 da biblioteca br.com.applive.nfe (so os membros chamados pelo projeto)
package br.com.applive.nfe.schema.enviNFe;

import br.com.applive.nfe.schema.enviNFe.TNFe.InfNFe.Det.Imposto;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    private static final String NS = "http://www.portalfiscal.inf.br/nfe";

    @XmlElementDecl(namespace = NS, name = "vTotTrib", scope = Imposto.class)
    public JAXBElement<String> createTNFeInfNFeDetImpostoVTotTrib(String value) {
        return new JAXBElement<String>(new QName(NS, "vTotTrib"), String.class, Imposto.class, value);
    }

    // ICMS, PIS e COFINS: para ler de volta (unmarshal) o conteúdo do <imposto>
    @XmlElementDecl(namespace = NS, name = "ICMS", scope = Imposto.class)
    public JAXBElement<Imposto.ICMS> createTNFeInfNFeDetImpostoICMS(Imposto.ICMS value) {
        return new JAXBElement<Imposto.ICMS>(new QName(NS, "ICMS"), Imposto.ICMS.class, Imposto.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "PIS", scope = Imposto.class)
    public JAXBElement<Imposto.PIS> createTNFeInfNFeDetImpostoPIS(Imposto.PIS value) {
        return new JAXBElement<Imposto.PIS>(new QName(NS, "PIS"), Imposto.PIS.class, Imposto.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "COFINS", scope = Imposto.class)
    public JAXBElement<Imposto.COFINS> createTNFeInfNFeDetImpostoCOFINS(Imposto.COFINS value) {
        return new JAXBElement<Imposto.COFINS>(new QName(NS, "COFINS"), Imposto.COFINS.class, Imposto.class, value);
    }
}
