/*
 * Stand-in for the ksoap2 library, written for this project from the app's own calls.
 * It is not the real library: it holds only what the app's SOAP callers use.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP 1.1 envelope: the request document around a body, and what came back (bodyIn).
 * Writing the body content and reading the reply's body element are left to subclasses.
 */
public abstract class SoapEnvelope {

    /** SOAP 1.1, the only version the app uses. */
    public static final int VER11 = 110;

    private static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** What the reply's Body held once a call has ended well; null until then. */
    public Object bodyIn;

    /** version is VER11, the only one written. */
    public SoapEnvelope(int version) {
    }

    /** The whole request document as UTF-8 bytes. */
    public byte[] createRequest() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV11)
                .append("\" xmlns:xsi=\"").append(XSI).append("\">");
        sb.append("<soap:Body>");
        writeBody(sb);
        sb.append("</soap:Body>");
        sb.append("</soap:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Writes the request's content inside the Body element. */
    protected abstract void writeBody(StringBuilder sb);

    /**
     * Reads a reply document and sets bodyIn from the first element in its Body.
     * A SOAP Fault leaves bodyIn null and is thrown as an IOException carrying its faultstring.
     */
    public void parseResponse(InputStream in) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad SOAP reply: " + e.getMessage(), e);
        }

        Element envelope = doc.getDocumentElement();
        if (envelope == null || !"Envelope".equals(localName(envelope))) {
            throw new IOException("SOAP reply has no Envelope");
        }
        Element body = firstChildElement(envelope, "Body");
        if (body == null) {
            throw new IOException("SOAP reply has no Body");
        }
        Element content = firstChildElement(body, null);
        if (content == null) {
            bodyIn = null;
            return;
        }
        if ("Fault".equals(localName(content)) && ENV11.equals(content.getNamespaceURI())) {
            Element faultString = firstChildElement(content, "faultstring");
            String msg = faultString != null ? faultString.getTextContent() : "SOAP Fault";
            throw new IOException(msg);
        }
        bodyIn = readBody(content);
    }

    /** Turns the Body's first element into the object kept in bodyIn. */
    protected abstract Object readBody(Element content);

    protected static String localName(Node node) {
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    /** The first child element, or the first one with the given local name when name is not null. */
    protected static Element firstChildElement(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    protected static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
