// Stand-in do tipo do leiaute NF-e 4.00 da biblioteca br.com.applive.nfe (so os membros chamados pelo projeto)
package br.com.applive.nfe.schema.retEnviNFe;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Only cStat, xMotivo, infRec and protNFe can be read back here; the library class also has
 * getters for versao, tpAmb, verAplic, cUF and dhRecbto.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "retEnviNFe")
@XmlType(name = "", propOrder = {"tpAmb", "verAplic", "cStat", "xMotivo", "cUF", "dhRecbto", "infRec", "protNFe"})
public class TRetEnviNFe {
    @XmlAttribute(name = "versao") protected String versao;
    public void setVersao(String value) { this.versao = value; }
    protected String tpAmb;
    public void setTpAmb(String value) { this.tpAmb = value; }
    protected String verAplic;
    public void setVerAplic(String value) { this.verAplic = value; }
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
    protected InfRec infRec;
    public InfRec getInfRec() { return infRec; }
    public void setInfRec(InfRec value) { this.infRec = value; }
    protected TProtNFe protNFe;
    public TProtNFe getProtNFe() { return protNFe; }
    public void setProtNFe(TProtNFe value) { this.protNFe = value; }

    // Unlike the library class, this stub has no getter for tMed.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"nRec", "tMed"})
    public static class InfRec {
        protected String nRec;
        public String getNRec() { return nRec; }
        public void setNRec(String value) { this.nRec = value; }
        protected String tMed;
        public void setTMed(String value) { this.tMed = value; }
    }
}
