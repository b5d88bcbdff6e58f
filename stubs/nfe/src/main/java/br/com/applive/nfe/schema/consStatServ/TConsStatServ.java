// Stand-in do tipo do leiaute NF-e 4.00 da biblioteca br.com.applive.nfe (so os membros chamados pelo projeto)
package br.com.applive.nfe.schema.consStatServ;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "consStatServ")
@XmlType(name = "", propOrder = {"tpAmb", "cUF", "xServ"})
public class TConsStatServ {
    @XmlAttribute(name = "versao") protected String versao;
    public void setVersao(String value) { this.versao = value; }
    protected String tpAmb;
    public String getTpAmb() { return tpAmb; }
    public void setTpAmb(String value) { this.tpAmb = value; }
    protected String cUF;
    public String getCUF() { return cUF; }
    public void setCUF(String value) { this.cUF = value; }
    protected String xServ;
    public void setXServ(String value) { this.xServ = value; }
}
