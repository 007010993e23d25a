/*
 * Stand-in for the ksoap2 library, written for this project from the app's own calls.
 * It is not the real library: it holds only what the app's SOAP callers use.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

/** Sends an envelope as an HTTP POST to one URL and reads the reply into the envelope. */
public class HttpTransportSE {

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * POSTs the envelope (text/xml, SOAPAction header) to the URL and parses the reply, which sets
     * envelope.bodyIn. A SOAP Fault, an HTTP error status or an unreadable reply throw
     * IOException and leave bodyIn null.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        envelope.bodyIn = null;
        byte[] request = envelope.createRequest();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            connection.setRequestProperty("Accept", "text/xml");
            connection.setFixedLengthStreamingMode(request.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                InputStream in = connection.getInputStream();
                try {
                    envelope.parseResponse(in);
                } finally {
                    in.close();
                }
                return;
            }

            // A fault comes back with HTTP 500: read it so its faultstring is what is thrown.
            InputStream err = connection.getErrorStream();
            if (err != null) {
                try {
                    envelope.parseResponse(err);
                } catch (IOException e) {
                    envelope.bodyIn = null;
                    throw new IOException("HTTP " + status + ": " + e.getMessage(), e);
                } finally {
                    err.close();
                }
            }
            envelope.bodyIn = null;
            throw new IOException("HTTP " + status);
        } finally {
            connection.disconnect();
        }
    }
}
