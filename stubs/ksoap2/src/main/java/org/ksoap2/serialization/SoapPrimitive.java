/*
 * Stand-in for the ksoap2 library: only the members the app calls, written from its callers.
 */
package org.ksoap2.serialization;

/**
 * A simple value (an element holding text only) read from a SOAP answer.
 */
public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    /** The text; an empty value reads as "". */
    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
