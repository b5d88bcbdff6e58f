// Stand-in do tipo do leiaute NF-e 4.00 da biblioteca br.com.applive.nfe (so os membros chamados pelo projeto)
package br.com.applive.nfe.schema.retEnviNFe;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This stub lacks a getter for versao, which the library's generated class provides.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "protNFe")
@XmlType(name = "", propOrder = {"infProt"})
public class TProtNFe {
    @XmlAttribute(name = "versao") protected String versao;
    public void setVersao(String value) { this.versao = value; }
    protected InfProt infProt;
    public InfProt getInfProt() { return infProt; }
    public void setInfProt(InfProt value) { this.infProt = value; }

    // Unlike the library class, this stub has no getters for tpAmb, verAplic, chNFe or digVal.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"tpAmb", "verAplic", "chNFe", "dhRecbto", "nProt", "digVal", "cStat", "xMotivo"})
    public static class InfProt {
        protected String tpAmb;
        public void setTpAmb(String value) { this.tpAmb = value; }
        protected String verAplic;
        public void setVerAplic(String value) { this.verAplic = value; }
        protected String chNFe;
        public void setChNFe(String value) { this.chNFe = value; }
        protected String dhRecbto;
        public String getDhRecbto() { return dhRecbto; }
        public void setDhRecbto(String value) { this.dhRecbto = value; }
        protected String nProt;
        public String getNProt() { return nProt; }
        public void setNProt(String value) { this.nProt = value; }
        protected String digVal;
        public void setDigVal(String value) { this.digVal = value; }
        protected String cStat;
        public String getCStat() { return cStat; }
        public void setCStat(String value) { this.cStat = value; }
        protected String xMotivo;
        public String getXMotivo() { return xMotivo; }
        public void setXMotivo(String value) { this.xMotivo = value; }
    }
}
