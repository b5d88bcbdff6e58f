// Stand-in do tipo do leiaute NF-e 4.00 da biblioteca br.com.applive.nfe (so os membros chamados pelo projeto)
package br.com.applive.nfe.schema.enviNFe;

import br.com.applive.nfe.schema.retEnviNFe.TProtNFe;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Only setters exist in this stub, while the library's generated class also gives a getter for
 * each field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "nfeProc")
@XmlType(name = "", propOrder = {"NFe", "protNFe"})
public class TNfeProc {
    @XmlAttribute(name = "versao") protected String versao;
    public void setVersao(String value) { this.versao = value; }
    protected TNFe NFe;
    public void setNFe(TNFe value) { this.NFe = value; }
    protected TProtNFe protNFe;
    public void setProtNFe(TProtNFe value) { this.protNFe = value; }
}
