/*
 * Stand-in for the ksoap2 library, written for this project from the app's own calls.
 * It is not the real library: it holds only what the app's SOAP callers use.
 */
package org.ksoap2.serialization;

/** A reply element without child elements; toString() gives its text. */
public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
