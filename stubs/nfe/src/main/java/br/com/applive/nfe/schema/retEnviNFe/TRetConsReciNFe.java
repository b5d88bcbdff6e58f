// Stand-in do tipo do leiaute NF-e 4.00 da biblioteca br.com.applive.nfe (so os membros chamados pelo projeto)
package br.com.applive.nfe.schema.retEnviNFe;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the library class, which has a getter per field, this stub leaves versao, tpAmb,
 * verAplic, nRec, cUF and dhRecbto with setters only.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "retConsReciNFe")
@XmlType(name = "", propOrder = {"tpAmb", "verAplic", "nRec", "cStat", "xMotivo", "cUF", "dhRecbto", "protNFe"})
public class TRetConsReciNFe {
    @XmlAttribute(name = "versao") protected String versao;
    public void setVersao(String value) { this.versao = value; }
    protected String tpAmb;
    public void setTpAmb(String value) { this.tpAmb = value; }
    protected String verAplic;
    public void setVerAplic(String value) { this.verAplic = value; }
    protected String nRec;
    public void setNRec(String value) { this.nRec = value; }
    protected String cStat;
    public String getCStat() { return cStat; }
    public void setCStat(String value) { this.cStat = value; }
    protected String xMotivo;
    public String getXMotivo() { return xMotivo; }
    public void setXMotivo(String value) { this.xMotivo = value; }
    protected String cUF;
    public void setCUF(String value) { this.cUF = value; }
    protected String dhRecbto;
    public void setDhRecbto(String value) { this.dhRecbto = value; }
    // The list is created eagerly here, while generated classes create it inside the getter;
    // either way callers get a live, initially empty list.
    protected List<TProtNFe> protNFe = new ArrayList<>();
    public List<TProtNFe> getProtNFe() { return protNFe; }
}
