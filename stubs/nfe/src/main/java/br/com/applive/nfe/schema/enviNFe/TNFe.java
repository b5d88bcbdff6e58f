// Stand-in do tipo do leiaute NF-e 4.00 da biblioteca br.com.applive.nfe (so os membros chamados pelo projeto)
package br.com.applive.nfe.schema.enviNFe;

import br.com.applive.nfe.schema.xmldsig.SignatureType;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"infNFe", "infNFeSupl", "Signature"})
public class TNFe {
    private static final String NS = "http://www.portalfiscal.inf.br/nfe";

    protected InfNFe infNFe;
    public InfNFe getInfNFe() { return infNFe; }
    public void setInfNFe(InfNFe value) { this.infNFe = value; }
    protected InfNFeSupl infNFeSupl;
    public void setInfNFeSupl(InfNFeSupl value) { this.infNFeSupl = value; }
    @XmlElement(name = "Signature", namespace = "http://www.w3.org/2000/09/xmldsig#") protected SignatureType Signature;
    public SignatureType getSignature() { return Signature; }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"ide", "emit", "dest", "det", "total", "transp", "pag", "infAdic", "infRespTec"})
    public static class InfNFe {
        @XmlAttribute(name = "versao") protected String versao;
        public void setVersao(String value) { this.versao = value; }
        @XmlAttribute(name = "Id") protected String Id;
        public String getId() { return Id; }
        public void setId(String value) { this.Id = value; }
        protected Ide ide;
        public Ide getIde() { return ide; }
        public void setIde(Ide value) { this.ide = value; }
        protected Emit emit;
        public Emit getEmit() { return emit; }
        public void setEmit(Emit value) { this.emit = value; }
        protected Dest dest;
        public Dest getDest() { return dest; }
        public void setDest(Dest value) { this.dest = value; }
        protected List<Det> det = new ArrayList<>();
        public List<Det> getDet() { return det; }
        protected Total total;
        public Total getTotal() { return total; }
        public void setTotal(Total value) { this.total = value; }
        protected Transp transp;
        public void setTransp(Transp value) { this.transp = value; }
        protected Pag pag;
        public void setPag(Pag value) { this.pag = value; }
        protected InfAdic infAdic;
        public void setInfAdic(InfAdic value) { this.infAdic = value; }
        protected TInfRespTec infRespTec;
        public void setInfRespTec(TInfRespTec value) { this.infRespTec = value; }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"cUF", "cNF", "natOp", "mod", "serie", "nNF", "dhEmi", "tpNF", "idDest", "cMunFG", "tpImp", "tpEmis", "cDV", "tpAmb", "finNFe", "indFinal", "indPres", "procEmi", "verProc", "dhCont", "xJust"})
        public static class Ide {
            protected String cUF;
            public void setCUF(String value) { this.cUF = value; }
            protected String cNF;
            public String getCNF() { return cNF; }
            public void setCNF(String value) { this.cNF = value; }
            protected String natOp;
            public void setNatOp(String value) { this.natOp = value; }
            protected String mod;
            public String getMod() { return mod; }
            public void setMod(String value) { this.mod = value; }
            protected String serie;
            public String getSerie() { return serie; }
            public void setSerie(String value) { this.serie = value; }
            protected String nNF;
            public String getNNF() { return nNF; }
            public void setNNF(String value) { this.nNF = value; }
            protected String dhEmi;
            public String getDhEmi() { return dhEmi; }
            public void setDhEmi(String value) { this.dhEmi = value; }
            protected String tpNF;
            public void setTpNF(String value) { this.tpNF = value; }
            protected String idDest;
            public void setIdDest(String value) { this.idDest = value; }
            protected String cMunFG;
            public void setCMunFG(String value) { this.cMunFG = value; }
            protected String tpImp;
            public void setTpImp(String value) { this.tpImp = value; }
            protected String tpEmis;
            public String getTpEmis() { return tpEmis; }
            public void setTpEmis(String value) { this.tpEmis = value; }
            protected String cDV;
            public void setCDV(String value) { this.cDV = value; }
            protected String tpAmb;
            public String getTpAmb() { return tpAmb; }
            public void setTpAmb(String value) { this.tpAmb = value; }
            protected String finNFe;
            public void setFinNFe(String value) { this.finNFe = value; }
            protected String indFinal;
            public void setIndFinal(String value) { this.indFinal = value; }
            protected String indPres;
            public String getIndPres() { return indPres; }
            public void setIndPres(String value) { this.indPres = value; }
            protected String procEmi;
            public void setProcEmi(String value) { this.procEmi = value; }
            protected String verProc;
            public void setVerProc(String value) { this.verProc = value; }
            protected String dhCont;
            public void setDhCont(String value) { this.dhCont = value; }
            protected String xJust;
            public void setXJust(String value) { this.xJust = value; }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"CNPJ", "xNome", "xFant", "enderEmit", "IE", "CRT"})
        public static class Emit {
            protected String CNPJ;
            public String getCNPJ() { return CNPJ; }
            public void setCNPJ(String value) { this.CNPJ = value; }
            protected String xNome;
            public String getXNome() { return xNome; }
            public void setXNome(String value) { this.xNome = value; }
            protected String xFant;
            public void setXFant(String value) { this.xFant = value; }
            protected TEnderEmi enderEmit;
            public TEnderEmi getEnderEmit() { return enderEmit; }
            public void setEnderEmit(TEnderEmi value) { this.enderEmit = value; }
            protected String IE;
            public void setIE(String value) { this.IE = value; }
            protected String CRT;
            public void setCRT(String value) { this.CRT = value; }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"CNPJ", "CPF", "xNome", "indIEDest"})
        public static class Dest {
            protected String CNPJ;
            public String getCNPJ() { return CNPJ; }
            public void setCNPJ(String value) { this.CNPJ = value; }
            protected String CPF;
            public String getCPF() { return CPF; }
            public void setCPF(String value) { this.CPF = value; }
            protected String xNome;
            public void setXNome(String value) { this.xNome = value; }
            protected String indIEDest;
            public void setIndIEDest(String value) { this.indIEDest = value; }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"prod", "imposto"})
        public static class Det {
            @XmlAttribute(name = "nItem") protected String nItem;
            public void setNItem(String value) { this.nItem = value; }
            protected Prod prod;
            public void setProd(Prod value) { this.prod = value; }
            protected Imposto imposto;
            public void setImposto(Imposto value) { this.imposto = value; }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"cProd", "cEAN", "xProd", "NCM", "CEST", "indEscala", "cBenef", "CFOP", "uCom", "qCom", "vUnCom", "vProd", "cEANTrib", "uTrib", "qTrib", "vUnTrib", "vDesc", "indTot"})
            public static class Prod {
                protected String cProd;
                public void setCProd(String value) { this.cProd = value; }
                protected String cEAN;
                public String getCEAN() { return cEAN; }
                public void setCEAN(String value) { this.cEAN = value; }
                protected String xProd;
                public void setXProd(String value) { this.xProd = value; }
                protected String NCM;
                public void setNCM(String value) { this.NCM = value; }
                protected String CEST;
                public void setCEST(String value) { this.CEST = value; }
                protected String indEscala;
                public void setIndEscala(String value) { this.indEscala = value; }
                protected String cBenef;
                public void setCBenef(String value) { this.cBenef = value; }
                protected String CFOP;
                public void setCFOP(String value) { this.CFOP = value; }
                protected String uCom;
                public void setUCom(String value) { this.uCom = value; }
                protected String qCom;
                public void setQCom(String value) { this.qCom = value; }
                protected String vUnCom;
                public void setVUnCom(String value) { this.vUnCom = value; }
                protected String vProd;
                public void setVProd(String value) { this.vProd = value; }
                protected String cEANTrib;
                public void setCEANTrib(String value) { this.cEANTrib = value; }
                protected String uTrib;
                public void setUTrib(String value) { this.uTrib = value; }
                protected String qTrib;
                public void setQTrib(String value) { this.qTrib = value; }
                protected String vUnTrib;
                public void setVUnTrib(String value) { this.vUnTrib = value; }
                protected String vDesc;
                public void setVDesc(String value) { this.vDesc = value; }
                protected String indTot;
                public void setIndTot(String value) { this.indTot = value; }
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"content"})
            public static class Imposto {
                @XmlElementRefs({@XmlElementRef(name = "vTotTrib", namespace = NS, type = JAXBElement.class),
                        @XmlElementRef(name = "ICMS", namespace = NS, type = JAXBElement.class),
                        @XmlElementRef(name = "PIS", namespace = NS, type = JAXBElement.class),
                        @XmlElementRef(name = "COFINS", namespace = NS, type = JAXBElement.class)})
                protected List<JAXBElement<?>> content = new ArrayList<>();
                public List<JAXBElement<?>> getContent() { return content; }

                // chamado pelo JAXB: os elementos criados sem namespace (new QName("ICMS")) vão no namespace da NF-e
                @SuppressWarnings({"rawtypes", "unchecked"})
                boolean beforeMarshal(Marshaller marshaller) {
                    content.replaceAll(e -> e.getName().getNamespaceURI().isEmpty()
                            ? new JAXBElement(new QName(NS, e.getName().getLocalPart()), e.getDeclaredType(), e.getScope(), e.getValue()) : e);
                    return true;
                }

                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"ICMS00", "ICMS10", "ICMS20", "ICMS30", "ICMS40", "ICMS60", "ICMS90", "ICMSSN101", "ICMSSN102", "ICMSSN201", "ICMSSN202", "ICMSSN500", "ICMSSN900"})
                public static class ICMS {
                    protected ICMS00 ICMS00;
                    public void setICMS00(ICMS00 value) { this.ICMS00 = value; }
                    protected ICMS10 ICMS10;
                    public void setICMS10(ICMS10 value) { this.ICMS10 = value; }
                    protected ICMS20 ICMS20;
                    public void setICMS20(ICMS20 value) { this.ICMS20 = value; }
                    protected ICMS30 ICMS30;
                    public void setICMS30(ICMS30 value) { this.ICMS30 = value; }
                    protected ICMS40 ICMS40;
                    public void setICMS40(ICMS40 value) { this.ICMS40 = value; }
                    protected ICMS60 ICMS60;
                    public void setICMS60(ICMS60 value) { this.ICMS60 = value; }
                    protected ICMS90 ICMS90;
                    public void setICMS90(ICMS90 value) { this.ICMS90 = value; }
                    protected ICMSSN101 ICMSSN101;
                    public void setICMSSN101(ICMSSN101 value) { this.ICMSSN101 = value; }
                    protected ICMSSN102 ICMSSN102;
                    public void setICMSSN102(ICMSSN102 value) { this.ICMSSN102 = value; }
                    protected ICMSSN201 ICMSSN201;
                    public void setICMSSN201(ICMSSN201 value) { this.ICMSSN201 = value; }
                    protected ICMSSN202 ICMSSN202;
                    public void setICMSSN202(ICMSSN202 value) { this.ICMSSN202 = value; }
                    protected ICMSSN500 ICMSSN500;
                    public void setICMSSN500(ICMSSN500 value) { this.ICMSSN500 = value; }
                    protected ICMSSN900 ICMSSN900;
                    public void setICMSSN900(ICMSSN900 value) { this.ICMSSN900 = value; }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "modBC", "vBC", "pICMS", "vICMS", "pFCP", "vFCP"})
                    public static class ICMS00 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String modBC;
                        public void setModBC(String value) { this.modBC = value; }
                        protected String vBC;
                        public void setVBC(String value) { this.vBC = value; }
                        protected String pICMS;
                        public void setPICMS(String value) { this.pICMS = value; }
                        protected String vICMS;
                        public void setVICMS(String value) { this.vICMS = value; }
                        protected String pFCP;
                        public void setPFCP(String value) { this.pFCP = value; }
                        protected String vFCP;
                        public void setVFCP(String value) { this.vFCP = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "modBC", "vBC", "pICMS", "vICMS", "pFCP", "vFCP", "modBCST", "pMVAST", "pRedBCST", "vBCST", "pICMSST", "vICMSST"})
                    public static class ICMS10 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String modBC;
                        public void setModBC(String value) { this.modBC = value; }
                        protected String vBC;
                        public void setVBC(String value) { this.vBC = value; }
                        protected String pICMS;
                        public void setPICMS(String value) { this.pICMS = value; }
                        protected String vICMS;
                        public void setVICMS(String value) { this.vICMS = value; }
                        protected String pFCP;
                        public void setPFCP(String value) { this.pFCP = value; }
                        protected String vFCP;
                        public void setVFCP(String value) { this.vFCP = value; }
                        protected String modBCST;
                        public void setModBCST(String value) { this.modBCST = value; }
                        protected String pMVAST;
                        public void setPMVAST(String value) { this.pMVAST = value; }
                        protected String pRedBCST;
                        public void setPRedBCST(String value) { this.pRedBCST = value; }
                        protected String vBCST;
                        public void setVBCST(String value) { this.vBCST = value; }
                        protected String pICMSST;
                        public void setPICMSST(String value) { this.pICMSST = value; }
                        protected String vICMSST;
                        public void setVICMSST(String value) { this.vICMSST = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "modBC", "pRedBC", "vBC", "pICMS", "vICMS", "vBCFCP", "pFCP", "vFCP", "vICMSDeson", "motDesICMS"})
                    public static class ICMS20 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String modBC;
                        public void setModBC(String value) { this.modBC = value; }
                        protected String pRedBC;
                        public void setPRedBC(String value) { this.pRedBC = value; }
                        protected String vBC;
                        public void setVBC(String value) { this.vBC = value; }
                        protected String pICMS;
                        public void setPICMS(String value) { this.pICMS = value; }
                        protected String vICMS;
                        public void setVICMS(String value) { this.vICMS = value; }
                        protected String vBCFCP;
                        public void setVBCFCP(String value) { this.vBCFCP = value; }
                        protected String pFCP;
                        public void setPFCP(String value) { this.pFCP = value; }
                        protected String vFCP;
                        public void setVFCP(String value) { this.vFCP = value; }
                        protected String vICMSDeson;
                        public void setVICMSDeson(String value) { this.vICMSDeson = value; }
                        protected String motDesICMS;
                        public void setMotDesICMS(String value) { this.motDesICMS = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "modBCST", "pMVAST", "pRedBCST", "vBCST", "pICMSST", "vICMSST", "vBCFCPST", "pFCPST", "vFCPST"})
                    public static class ICMS30 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String modBCST;
                        public void setModBCST(String value) { this.modBCST = value; }
                        protected String pMVAST;
                        public void setPMVAST(String value) { this.pMVAST = value; }
                        protected String pRedBCST;
                        public void setPRedBCST(String value) { this.pRedBCST = value; }
                        protected String vBCST;
                        public void setVBCST(String value) { this.vBCST = value; }
                        protected String pICMSST;
                        public void setPICMSST(String value) { this.pICMSST = value; }
                        protected String vICMSST;
                        public void setVICMSST(String value) { this.vICMSST = value; }
                        protected String vBCFCPST;
                        public void setVBCFCPST(String value) { this.vBCFCPST = value; }
                        protected String pFCPST;
                        public void setPFCPST(String value) { this.pFCPST = value; }
                        protected String vFCPST;
                        public void setVFCPST(String value) { this.vFCPST = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "vICMSDeson", "motDesICMS"})
                    public static class ICMS40 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String vICMSDeson;
                        public void setVICMSDeson(String value) { this.vICMSDeson = value; }
                        protected String motDesICMS;
                        public void setMotDesICMS(String value) { this.motDesICMS = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "vBCSTRet", "pST", "vICMSSubstituto", "vICMSSTRet", "vBCFCPSTRet", "pFCPSTRet", "vFCPSTRet", "pRedBCEfet", "vBCEfet", "pICMSEfet", "vICMSEfet"})
                    public static class ICMS60 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String vBCSTRet;
                        public void setVBCSTRet(String value) { this.vBCSTRet = value; }
                        protected String pST;
                        public void setPST(String value) { this.pST = value; }
                        protected String vICMSSubstituto;
                        public void setVICMSSubstituto(String value) { this.vICMSSubstituto = value; }
                        protected String vICMSSTRet;
                        public void setVICMSSTRet(String value) { this.vICMSSTRet = value; }
                        protected String vBCFCPSTRet;
                        public void setVBCFCPSTRet(String value) { this.vBCFCPSTRet = value; }
                        protected String pFCPSTRet;
                        public void setPFCPSTRet(String value) { this.pFCPSTRet = value; }
                        protected String vFCPSTRet;
                        public void setVFCPSTRet(String value) { this.vFCPSTRet = value; }
                        protected String pRedBCEfet;
                        public void setPRedBCEfet(String value) { this.pRedBCEfet = value; }
                        protected String vBCEfet;
                        public void setVBCEfet(String value) { this.vBCEfet = value; }
                        protected String pICMSEfet;
                        public void setPICMSEfet(String value) { this.pICMSEfet = value; }
                        protected String vICMSEfet;
                        public void setVICMSEfet(String value) { this.vICMSEfet = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "modBC", "vBC", "pRedBC", "pICMS", "vICMS", "vBCFCP", "pFCP", "vFCP", "modBCST", "pMVAST", "pRedBCST", "vBCST", "pICMSST", "vICMSST", "vBCFCPST", "pFCPST", "vFCPST", "vICMSDeson", "motDesICMS"})
                    public static class ICMS90 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String modBC;
                        public void setModBC(String value) { this.modBC = value; }
                        protected String vBC;
                        public void setVBC(String value) { this.vBC = value; }
                        protected String pRedBC;
                        public void setPRedBC(String value) { this.pRedBC = value; }
                        protected String pICMS;
                        public void setPICMS(String value) { this.pICMS = value; }
                        protected String vICMS;
                        public void setVICMS(String value) { this.vICMS = value; }
                        protected String vBCFCP;
                        public void setVBCFCP(String value) { this.vBCFCP = value; }
                        protected String pFCP;
                        public void setPFCP(String value) { this.pFCP = value; }
                        protected String vFCP;
                        public void setVFCP(String value) { this.vFCP = value; }
                        protected String modBCST;
                        public void setModBCST(String value) { this.modBCST = value; }
                        protected String pMVAST;
                        public void setPMVAST(String value) { this.pMVAST = value; }
                        protected String pRedBCST;
                        public void setPRedBCST(String value) { this.pRedBCST = value; }
                        protected String vBCST;
                        public void setVBCST(String value) { this.vBCST = value; }
                        protected String pICMSST;
                        public void setPICMSST(String value) { this.pICMSST = value; }
                        protected String vICMSST;
                        public void setVICMSST(String value) { this.vICMSST = value; }
                        protected String vBCFCPST;
                        public void setVBCFCPST(String value) { this.vBCFCPST = value; }
                        protected String pFCPST;
                        public void setPFCPST(String value) { this.pFCPST = value; }
                        protected String vFCPST;
                        public void setVFCPST(String value) { this.vFCPST = value; }
                        protected String vICMSDeson;
                        public void setVICMSDeson(String value) { this.vICMSDeson = value; }
                        protected String motDesICMS;
                        public void setMotDesICMS(String value) { this.motDesICMS = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CSOSN", "pCredSN", "vCredICMSSN"})
                    public static class ICMSSN101 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CSOSN;
                        public void setCSOSN(String value) { this.CSOSN = value; }
                        protected String pCredSN;
                        public void setPCredSN(String value) { this.pCredSN = value; }
                        protected String vCredICMSSN;
                        public void setVCredICMSSN(String value) { this.vCredICMSSN = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CSOSN"})
                    public static class ICMSSN102 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CSOSN;
                        public void setCSOSN(String value) { this.CSOSN = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CSOSN", "modBCST", "pMVAST", "pRedBCST", "vBCST", "pICMSST", "vICMSST", "pFCPST", "vFCPST", "pCredSN", "vCredICMSSN"})
                    public static class ICMSSN201 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CSOSN;
                        public void setCSOSN(String value) { this.CSOSN = value; }
                        protected String modBCST;
                        public void setModBCST(String value) { this.modBCST = value; }
                        protected String pMVAST;
                        public void setPMVAST(String value) { this.pMVAST = value; }
                        protected String pRedBCST;
                        public void setPRedBCST(String value) { this.pRedBCST = value; }
                        protected String vBCST;
                        public void setVBCST(String value) { this.vBCST = value; }
                        protected String pICMSST;
                        public void setPICMSST(String value) { this.pICMSST = value; }
                        protected String vICMSST;
                        public void setVICMSST(String value) { this.vICMSST = value; }
                        protected String pFCPST;
                        public void setPFCPST(String value) { this.pFCPST = value; }
                        protected String vFCPST;
                        public void setVFCPST(String value) { this.vFCPST = value; }
                        protected String pCredSN;
                        public void setPCredSN(String value) { this.pCredSN = value; }
                        protected String vCredICMSSN;
                        public void setVCredICMSSN(String value) { this.vCredICMSSN = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CSOSN", "modBCST", "vBCST", "pICMSST", "vICMSST", "pFCPST", "vFCPST"})
                    public static class ICMSSN202 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CSOSN;
                        public void setCSOSN(String value) { this.CSOSN = value; }
                        protected String modBCST;
                        public void setModBCST(String value) { this.modBCST = value; }
                        protected String vBCST;
                        public void setVBCST(String value) { this.vBCST = value; }
                        protected String pICMSST;
                        public void setPICMSST(String value) { this.pICMSST = value; }
                        protected String vICMSST;
                        public void setVICMSST(String value) { this.vICMSST = value; }
                        protected String pFCPST;
                        public void setPFCPST(String value) { this.pFCPST = value; }
                        protected String vFCPST;
                        public void setVFCPST(String value) { this.vFCPST = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CSOSN", "pFCPSTRet", "vFCPSTRet", "pRedBCEfet", "vBCEfet", "pICMSEfet", "vICMSEfet"})
                    public static class ICMSSN500 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CSOSN;
                        public void setCSOSN(String value) { this.CSOSN = value; }
                        protected String pFCPSTRet;
                        public void setPFCPSTRet(String value) { this.pFCPSTRet = value; }
                        protected String vFCPSTRet;
                        public void setVFCPSTRet(String value) { this.vFCPSTRet = value; }
                        protected String pRedBCEfet;
                        public void setPRedBCEfet(String value) { this.pRedBCEfet = value; }
                        protected String vBCEfet;
                        public void setVBCEfet(String value) { this.vBCEfet = value; }
                        protected String pICMSEfet;
                        public void setPICMSEfet(String value) { this.pICMSEfet = value; }
                        protected String vICMSEfet;
                        public void setVICMSEfet(String value) { this.vICMSEfet = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CSOSN", "modBC", "vBC", "pRedBC", "pICMS", "vICMS", "modBCST", "pMVAST", "pRedBCST", "vBCST", "pICMSST", "vICMSST", "pFCPST", "vFCPST", "pCredSN", "vCredICMSSN"})
                    public static class ICMSSN900 {
                        protected String orig;
                        public void setOrig(String value) { this.orig = value; }
                        protected String CSOSN;
                        public void setCSOSN(String value) { this.CSOSN = value; }
                        protected String modBC;
                        public void setModBC(String value) { this.modBC = value; }
                        protected String vBC;
                        public void setVBC(String value) { this.vBC = value; }
                        protected String pRedBC;
                        public void setPRedBC(String value) { this.pRedBC = value; }
                        protected String pICMS;
                        public void setPICMS(String value) { this.pICMS = value; }
                        protected String vICMS;
                        public void setVICMS(String value) { this.vICMS = value; }
                        protected String modBCST;
                        public void setModBCST(String value) { this.modBCST = value; }
                        protected String pMVAST;
                        public void setPMVAST(String value) { this.pMVAST = value; }
                        protected String pRedBCST;
                        public void setPRedBCST(String value) { this.pRedBCST = value; }
                        protected String vBCST;
                        public void setVBCST(String value) { this.vBCST = value; }
                        protected String pICMSST;
                        public void setPICMSST(String value) { this.pICMSST = value; }
                        protected String vICMSST;
                        public void setVICMSST(String value) { this.vICMSST = value; }
                        protected String pFCPST;
                        public void setPFCPST(String value) { this.pFCPST = value; }
                        protected String vFCPST;
                        public void setVFCPST(String value) { this.vFCPST = value; }
                        protected String pCredSN;
                        public void setPCredSN(String value) { this.pCredSN = value; }
                        protected String vCredICMSSN;
                        public void setVCredICMSSN(String value) { this.vCredICMSSN = value; }
                    }
                }

                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"PISAliq", "PISQtde", "PISNT", "PISOutr"})
                public static class PIS {
                    protected PISAliq PISAliq;
                    public void setPISAliq(PISAliq value) { this.PISAliq = value; }
                    protected PISQtde PISQtde;
                    public void setPISQtde(PISQtde value) { this.PISQtde = value; }
                    protected PISNT PISNT;
                    public void setPISNT(PISNT value) { this.PISNT = value; }
                    protected PISOutr PISOutr;
                    public void setPISOutr(PISOutr value) { this.PISOutr = value; }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST", "vBC", "pPIS", "vPIS"})
                    public static class PISAliq {
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String vBC;
                        public void setVBC(String value) { this.vBC = value; }
                        protected String pPIS;
                        public void setPPIS(String value) { this.pPIS = value; }
                        protected String vPIS;
                        public void setVPIS(String value) { this.vPIS = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST", "qBCProd", "vAliqProd", "vPIS"})
                    public static class PISQtde {
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String qBCProd;
                        public void setQBCProd(String value) { this.qBCProd = value; }
                        protected String vAliqProd;
                        public void setVAliqProd(String value) { this.vAliqProd = value; }
                        protected String vPIS;
                        public void setVPIS(String value) { this.vPIS = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST"})
                    public static class PISNT {
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST", "qBCProd", "vAliqProd", "vPIS"})
                    public static class PISOutr {
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String qBCProd;
                        public void setQBCProd(String value) { this.qBCProd = value; }
                        protected String vAliqProd;
                        public void setVAliqProd(String value) { this.vAliqProd = value; }
                        protected String vPIS;
                        public void setVPIS(String value) { this.vPIS = value; }
                    }
                }

                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"COFINSAliq", "COFINSQtde", "COFINSNT", "COFINSOutr"})
                public static class COFINS {
                    protected COFINSAliq COFINSAliq;
                    public void setCOFINSAliq(COFINSAliq value) { this.COFINSAliq = value; }
                    protected COFINSQtde COFINSQtde;
                    public void setCOFINSQtde(COFINSQtde value) { this.COFINSQtde = value; }
                    protected COFINSNT COFINSNT;
                    public void setCOFINSNT(COFINSNT value) { this.COFINSNT = value; }
                    protected COFINSOutr COFINSOutr;
                    public void setCOFINSOutr(COFINSOutr value) { this.COFINSOutr = value; }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST", "vBC", "pCOFINS", "vCOFINS"})
                    public static class COFINSAliq {
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String vBC;
                        public void setVBC(String value) { this.vBC = value; }
                        protected String pCOFINS;
                        public void setPCOFINS(String value) { this.pCOFINS = value; }
                        protected String vCOFINS;
                        public void setVCOFINS(String value) { this.vCOFINS = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST", "qBCProd", "vAliqProd", "vCOFINS"})
                    public static class COFINSQtde {
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String qBCProd;
                        public void setQBCProd(String value) { this.qBCProd = value; }
                        protected String vAliqProd;
                        public void setVAliqProd(String value) { this.vAliqProd = value; }
                        protected String vCOFINS;
                        public void setVCOFINS(String value) { this.vCOFINS = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST"})
                    public static class COFINSNT {
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST", "qBCProd", "vAliqProd", "vCOFINS"})
                    public static class COFINSOutr {
                        protected String CST;
                        public void setCST(String value) { this.CST = value; }
                        protected String qBCProd;
                        public void setQBCProd(String value) { this.qBCProd = value; }
                        protected String vAliqProd;
                        public void setVAliqProd(String value) { this.vAliqProd = value; }
                        protected String vCOFINS;
                        public void setVCOFINS(String value) { this.vCOFINS = value; }
                    }
                }
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"ICMSTot"})
        public static class Total {
            protected ICMSTot ICMSTot;
            public ICMSTot getICMSTot() { return ICMSTot; }
            public void setICMSTot(ICMSTot value) { this.ICMSTot = value; }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"vBC", "vICMS", "vICMSDeson", "vFCPUFDest", "vICMSUFDest", "vICMSUFRemet", "vFCP", "vBCST", "vST", "vFCPST", "vFCPSTRet", "vProd", "vFrete", "vSeg", "vDesc", "vII", "vIPI", "vIPIDevol", "vPIS", "vCOFINS", "vOutro", "vNF", "vTotTrib"})
            public static class ICMSTot {
                protected String vBC;
                public String getVBC() { return vBC; }
                public void setVBC(String value) { this.vBC = value; }
                protected String vICMS;
                public String getVICMS() { return vICMS; }
                public void setVICMS(String value) { this.vICMS = value; }
                protected String vICMSDeson;
                public String getVICMSDeson() { return vICMSDeson; }
                public void setVICMSDeson(String value) { this.vICMSDeson = value; }
                protected String vFCPUFDest;
                public String getVFCPUFDest() { return vFCPUFDest; }
                public void setVFCPUFDest(String value) { this.vFCPUFDest = value; }
                protected String vICMSUFDest;
                public String getVICMSUFDest() { return vICMSUFDest; }
                public void setVICMSUFDest(String value) { this.vICMSUFDest = value; }
                protected String vICMSUFRemet;
                public String getVICMSUFRemet() { return vICMSUFRemet; }
                public void setVICMSUFRemet(String value) { this.vICMSUFRemet = value; }
                protected String vFCP;
                public String getVFCP() { return vFCP; }
                public void setVFCP(String value) { this.vFCP = value; }
                protected String vBCST;
                public String getVBCST() { return vBCST; }
                public void setVBCST(String value) { this.vBCST = value; }
                protected String vST;
                public String getVST() { return vST; }
                public void setVST(String value) { this.vST = value; }
                protected String vFCPST;
                public String getVFCPST() { return vFCPST; }
                public void setVFCPST(String value) { this.vFCPST = value; }
                protected String vFCPSTRet;
                public String getVFCPSTRet() { return vFCPSTRet; }
                public void setVFCPSTRet(String value) { this.vFCPSTRet = value; }
                protected String vProd;
                public String getVProd() { return vProd; }
                public void setVProd(String value) { this.vProd = value; }
                protected String vFrete;
                public String getVFrete() { return vFrete; }
                public void setVFrete(String value) { this.vFrete = value; }
                protected String vSeg;
                public String getVSeg() { return vSeg; }
                public void setVSeg(String value) { this.vSeg = value; }
                protected String vDesc;
                public String getVDesc() { return vDesc; }
                public void setVDesc(String value) { this.vDesc = value; }
                protected String vII;
                public void setVII(String value) { this.vII = value; }
                protected String vIPI;
                public void setVIPI(String value) { this.vIPI = value; }
                protected String vIPIDevol;
                public void setVIPIDevol(String value) { this.vIPIDevol = value; }
                protected String vPIS;
                public String getVPIS() { return vPIS; }
                public void setVPIS(String value) { this.vPIS = value; }
                protected String vCOFINS;
                public String getVCOFINS() { return vCOFINS; }
                public void setVCOFINS(String value) { this.vCOFINS = value; }
                protected String vOutro;
                public String getVOutro() { return vOutro; }
                public void setVOutro(String value) { this.vOutro = value; }
                protected String vNF;
                public String getVNF() { return vNF; }
                public void setVNF(String value) { this.vNF = value; }
                protected String vTotTrib;
                public String getVTotTrib() { return vTotTrib; }
                public void setVTotTrib(String value) { this.vTotTrib = value; }
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"modFrete"})
        public static class Transp {
            protected String modFrete;
            public void setModFrete(String value) { this.modFrete = value; }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"detPag", "vTroco"})
        public static class Pag {
            protected List<DetPag> detPag = new ArrayList<>();
            public List<DetPag> getDetPag() { return detPag; }
            protected String vTroco;
            public void setVTroco(String value) { this.vTroco = value; }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"tPag", "vPag"})
            public static class DetPag {
                protected String tPag;
                public void setTPag(String value) { this.tPag = value; }
                protected String vPag;
                public void setVPag(String value) { this.vPag = value; }
            }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"infAdFisco"})
        public static class InfAdic {
            protected String infAdFisco;
            public void setInfAdFisco(String value) { this.infAdFisco = value; }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"qrCode", "urlChave"})
    public static class InfNFeSupl {
        protected String qrCode;
        public void setQrCode(String value) { this.qrCode = value; }
        protected String urlChave;
        public void setUrlChave(String value) { this.urlChave = value; }
    }
}
