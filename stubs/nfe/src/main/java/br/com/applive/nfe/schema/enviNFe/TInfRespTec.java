// Stand-in do tipo do leiaute NF-e 4.00 da biblioteca br.com.applive.nfe (so os membros chamados pelo projeto)
package br.com.applive.nfe.schema.enviNFe;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"CNPJ", "xContato", "email", "fone"})
public class TInfRespTec {
    protected String CNPJ;
    public void setCNPJ(String value) { this.CNPJ = value; }
    protected String xContato;
    public void setXContato(String value) { this.xContato = value; }
    protected String email;
    public void setEmail(String value) { this.email = value; }
    protected String fone;
    public void setFone(String value) { this.fone = value; }
}
