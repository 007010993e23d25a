/* Stand-in backend (see Backend): the SOAP 1.1 services at reginvitado.asmx. */
package backend;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

class Soap {

    /** Calls the method named by the SOAPAction with the method element's children as params. */
    static String answer(String soapAction, String envelope) throws Exception {
        String method = soapAction.replace("\"", "");
        method = method.substring(method.lastIndexOf('/') + 1);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8)));
        Element call = (Element) doc.getElementsByTagNameNS("*", method).item(0);
        Map<String, String> params = new HashMap<>();
        for (Node n = call == null ? null : call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                params.put(n.getLocalName(), n.getTextContent());
            }
        }

        Backend.Handler handler = Backend.SOAP.get(method);
        Object result;
        synchronized (Backend.class) {
            // An unknown method gives an empty Result in this stub, whereas an ASP.NET ASMX
            // service answers an unrecognised SOAPAction with a SOAP fault.
            result = handler == null ? "" : handler.handle(params);
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
                + result
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
    }
}
