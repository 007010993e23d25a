/*
 * Stand-in for the ksoap2 library, written for this project from the app's own calls.
 * It is not the real library: it holds only what the app's SOAP callers use.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Envelope that sends a SoapObject (method element with its parameters as child elements) and
 * reads the reply's Body element back into a tree of SoapObject / SoapPrimitive.
 *
 * Reading rules, applied to each element of the reply below the Body:
 * - an element with child elements becomes a SoapObject named by its local name, its child
 *   elements being its properties in document order (text between them is dropped);
 * - an element without child elements whose text is not blank becomes a SoapPrimitive holding
 *   that text;
 * - an element without child elements and with blank text becomes an empty SoapObject when it
 *   carries attributes or namespace declarations of its own (e.g. an empty .NET
 *   {@code <diffgr:diffgram xmlns:diffgr=".." .../>}), otherwise a SoapPrimitive holding "".
 * The Body's first element (the XxxResponse) is always a SoapObject and becomes bodyIn.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    /**
     * Set to true by every caller: the request is always written as .NET ASMX services expect,
     * the method element and its parameters in the method's namespace.
     */
    public boolean dotNet;

    /** Set to true by every caller: parameters are always written without xsi:type attributes. */
    public boolean implicitTypes;

    private SoapObject request;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * Called with false by every caller. Only plain values are written, never shared references,
     * so there are no id/root adornments to turn off.
     */
    public void setAddAdornments(boolean addAdornments) {
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        request = soapObject;
    }

    /** Default namespace: the method element and its parameters are all in the method's namespace. */
    @Override
    protected void writeBody(StringBuilder sb) {
        sb.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
        writeProperties(sb, request);
        sb.append("</").append(request.getName()).append('>');
    }

    private void writeProperties(StringBuilder sb, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            sb.append('<').append(name);
            if (value == null) {
                sb.append(" xsi:nil=\"true\"/>");
                continue;
            }
            sb.append('>').append(escape(value.toString()));
            sb.append("</").append(name).append('>');
        }
    }

    @Override
    protected Object readBody(Element content) {
        SoapObject response = new SoapObject(content.getNamespaceURI(), localName(content));
        addChildren(response, content);
        return response;
    }

    private static void addChildren(SoapObject parent, Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                parent.addProperty(localName(n), readElement((Element) n));
            }
        }
    }

    private static Object readElement(Element element) {
        String ns = element.getNamespaceURI();
        String name = localName(element);
        if (firstChildElement(element, null) != null) {
            SoapObject object = new SoapObject(ns, name);
            addChildren(object, element);
            return object;
        }
        String text = element.getTextContent();
        if (text.trim().isEmpty() && hasOwnAttributes(element)) {
            return new SoapObject(ns, name);
        }
        return new SoapPrimitive(text);
    }

    /** Attributes or namespace declarations on the element itself, xml:space not counted. */
    private static boolean hasOwnAttributes(Element element) {
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (XML_NS.equals(attr.getNamespaceURI())) {
                continue;
            }
            return true;
        }
        return false;
    }
}
