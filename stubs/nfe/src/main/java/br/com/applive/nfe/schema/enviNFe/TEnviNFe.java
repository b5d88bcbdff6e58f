// Stand-in do tipo do leiaute NF-e 4.00 da biblioteca br.com.applive.nfe (so os membros chamados pelo projeto)
package br.com.applive.nfe.schema.enviNFe;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "enviNFe")
@XmlType(name = "", propOrder = {"idLote", "indSinc", "NFe"})
public class TEnviNFe {
    @XmlAttribute(name = "versao") protected String versao;
    public void setVersao(String value) { this.versao = value; }
    protected String idLote;
    public void setIdLote(String value) { this.idLote = value; }
    protected String indSinc;
    public String getIndSinc() { return indSinc; }
    public void setIndSinc(String value) { this.indSinc = value; }
    protected List<TNFe> NFe = new ArrayList<>();
    public List<TNFe> getNFe() { return NFe; }
}
