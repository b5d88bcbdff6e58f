// Stand-in do tipo do leiaute NF-e 4.00 da biblioteca br.com.applive.nfe (so os membros chamados pelo projeto)
package br.com.applive.nfe.schema.retEnviNFe;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the library's generated class, this stub has no getter for versao.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "consReciNFe")
@XmlType(name = "", propOrder = {"tpAmb", "nRec"})
public class TConsReciNFe {
    @XmlAttribute(name = "versao") protected String versao;
    public void setVersao(String value) { this.versao = value; }
    protected String tpAmb;
    public String getTpAmb() { return tpAmb; }
    public void setTpAmb(String value) { this.tpAmb = value; }
    protected String nRec;
    public String getNRec() { return nRec; }
    public void setNRec(String value) { this.nRec = value; }
}
