// Stand-in do tipo do leiaute NF-e 4.00 da biblioteca br.com.applive.nfe (so os membros chamados pelo projeto)
package br.com.applive.nfe.schema.enviNFe;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"xLgr", "nro", "xCpl", "xBairro", "cMun", "xMun", "UF", "CEP", "cPais", "xPais", "fone"})
public class TEnderEmi {
    protected String xLgr;
    public String getXLgr() { return xLgr; }
    public void setXLgr(String value) { this.xLgr = value; }
    protected String nro;
    public String getNro() { return nro; }
    public void setNro(String value) { this.nro = value; }
    protected String xCpl;
    public void setXCpl(String value) { this.xCpl = value; }
    protected String xBairro;
    public String getXBairro() { return xBairro; }
    public void setXBairro(String value) { this.xBairro = value; }
    protected String cMun;
    public void setCMun(String value) { this.cMun = value; }
    protected String xMun;
    public String getXMun() { return xMun; }
    public void setXMun(String value) { this.xMun = value; }
    protected TUfEmi UF;
    public TUfEmi getUF() { return UF; }
    public void setUF(TUfEmi value) { this.UF = value; }
    protected String CEP;
    public void setCEP(String value) { this.CEP = value; }
    protected String cPais;
    public void setCPais(String value) { this.cPais = value; }
    protected String xPais;
    public void setXPais(String value) { this.xPais = value; }
    protected String fone;
    public String getFone() { return fone; }
    public void setFone(String value) { this.fone = value; }
}
