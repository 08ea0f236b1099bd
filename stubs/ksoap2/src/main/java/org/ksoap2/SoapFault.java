/*
 * Stand-in for the ksoap2 library: only the members the app calls, written from its callers.
 */
package org.ksoap2;

import java.io.IOException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A SOAP Fault answered by the server (SOAP 1.1 faultcode/faultstring, or SOAP 1.2 Code/Reason).
 * getMessage() gives the fault string.
 */
public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }

    /** Reads the Fault element the parser stands on. */
    static SoapFault read(SoapEnvelope envelope, XmlPullParser parser) throws IOException, XmlPullParserException {
        Object fault = envelope.readBodyElement(parser);
        String code = null;
        String text = null;
        if (fault instanceof SoapObject) {
            SoapObject f = (SoapObject) fault;
            if (f.hasProperty("faultcode") || f.hasProperty("faultstring")) {
                // SOAP 1.1
                code = textOf(f, "faultcode");
                text = textOf(f, "faultstring");
            } else {
                // SOAP 1.2: Code/Value and Reason/Text
                if (f.hasProperty("Code") && f.getProperty("Code") instanceof SoapObject) {
                    code = textOf((SoapObject) f.getProperty("Code"), "Value");
                }
                if (f.hasProperty("Reason") && f.getProperty("Reason") instanceof SoapObject) {
                    text = textOf((SoapObject) f.getProperty("Reason"), "Text");
                }
            }
        }
        return new SoapFault(code, text);
    }

    private static String textOf(SoapObject parent, String name) {
        if (!parent.hasProperty(name)) {
            return null;
        }
        Object value = parent.getProperty(name);
        return value instanceof SoapPrimitive ? ((SoapPrimitive) value).toString() : null;
    }
}
