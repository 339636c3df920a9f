/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: writes a SOAP 1.1 request for one
 * SoapObject and reads the first value of the reply's response element.
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the request's children are qualified by the request's namespace. */
    public boolean dotNet;

    private SoapObject bodyOut;
    private SoapPrimitive response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    public Object getResponse() throws IOException {
        return response;
    }

    @Override
    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        String prefix = dotNet ? "" : "n0:";
        xml.append('<').append(prefix).append(bodyOut.name)
                .append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
        for (PropertyInfo p : bodyOut.properties) {
            xml.append('<').append(p.name).append('>');
            if (p.value != null) xml.append(escape(p.value.toString()));
            xml.append("</").append(p.name).append('>');
        }
        xml.append("</").append(prefix).append(bodyOut.name).append('>');
        return xml.append("</soap:Body></soap:Envelope>").toString();
    }

    @Override
    public void parseResponse(String xml) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP reply: " + e.getMessage());
        }
        Element body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
        Element result = firstElement(body);
        if (result == null) throw new IOException("Empty SOAP body");
        // A fault is thrown here as a plain IOException and escapes from HttpTransportSE.call; in
        // ksoap2 the fault is kept as the body and getResponse throws it as a SoapFault.
        if ("Fault".equals(result.getLocalName())) {
            throw new IOException("SOAP fault: " + result.getTextContent());
        }
        Element value = firstElement(result);
        response = value == null ? null : new SoapPrimitive(value.getTextContent());
    }

    private static Element firstElement(Node parent) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
