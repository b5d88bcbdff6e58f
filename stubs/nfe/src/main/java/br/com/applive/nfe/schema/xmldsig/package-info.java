// Stand-in do leiaute NF-e 4.00 da biblioteca br.com.applive.nfe: assinatura XML-DSig
@XmlSchema(namespace = "http://www.w3.org/2000/09/xmldsig#", elementFormDefault = XmlNsForm.QUALIFIED,
        xmlns = @XmlNs(prefix = "ds", namespaceURI = "http://www.w3.org/2000/09/xmldsig#"))
package br.com.applive.nfe.schema.xmldsig;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
