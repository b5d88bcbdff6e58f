// Stand-in do tipo Signature (XML-DSig) usado pela NF-e 4.00
package br.com.applive.nfe.schema.xmldsig;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"SignedInfo", "SignatureValue", "KeyInfo"})
public class SignatureType {
    protected SignedInfo SignedInfo;
    public SignedInfo getSignedInfo() { return SignedInfo; }
    protected String SignatureValue;
    protected KeyInfo KeyInfo;

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"CanonicalizationMethod", "SignatureMethod", "Reference"})
    public static class SignedInfo {
        protected Algoritmo CanonicalizationMethod;
        protected Algoritmo SignatureMethod;
        protected Reference Reference;
        public Reference getReference() { return Reference; }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {})
        public static class Algoritmo {
            @XmlAttribute(name = "Algorithm") protected String Algorithm;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"Transforms", "DigestMethod", "DigestValue"})
        public static class Reference {
            @XmlAttribute(name = "URI") protected String URI;
            @XmlElementWrapper(name = "Transforms") @XmlElement(name = "Transform") protected List<Algoritmo> Transforms;
            protected Algoritmo DigestMethod;
            protected byte[] DigestValue;
            public byte[] getDigestValue() { return DigestValue; }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"X509Data"})
    public static class KeyInfo {
        protected X509Data X509Data;

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"X509Certificate"})
        public static class X509Data {
            protected String X509Certificate;
        }
    }
}
