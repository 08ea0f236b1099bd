/*
 * Stand-in for the ksoap2 library: only the members the app calls, written from its callers.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP envelope: writes the Envelope/Body frame around bodyOut and reads the Body of an answer
 * into bodyIn. What goes inside the Body is left to the subclass.
 */
public abstract class SoapEnvelope {

    /** SOAP 1.1 */
    public static final int VER11 = 110;
    /** SOAP 1.2 */
    public static final int VER12 = 120;

    public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** The content of the answer's Body: a SoapObject, a SoapPrimitive or a SoapFault. */
    public Object bodyIn;
    /** The content of the request's Body. */
    public Object bodyOut;

    public final int version;
    /** The envelope namespace of this version. */
    public final String env;

    public SoapEnvelope(int version) {
        this.version = version;
        this.env = version == VER12 ? ENV12 : ENV11;
    }

    /** Writes the whole request document. */
    public void write(XmlSerializer writer) throws IOException {
        writer.startDocument("UTF-8", null);
        writer.setPrefix("soap", env);
        writer.setPrefix("xsi", XSI);
        writer.setPrefix("xsd", XSD);
        writer.startTag(env, "Envelope");
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
        writer.endDocument();
        writer.flush();
    }

    /**
     * Reads an answer document. A Fault in the Body is kept in bodyIn and thrown.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        int type = parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Envelope");
        type = parser.nextTag();
        if (type == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
            skip(parser);
            type = parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, null, "Body");
        type = parser.nextTag();
        if (type == XmlPullParser.END_TAG) {
            // empty Body
            bodyIn = null;
            return;
        }
        if ("Fault".equals(parser.getName())
                && (ENV11.equals(parser.getNamespace()) || ENV12.equals(parser.getNamespace()))) {
            SoapFault fault = SoapFault.read(this, parser);
            bodyIn = fault;
            throw fault;
        }
        bodyIn = readBodyElement(parser);
    }

    /** Writes bodyOut inside the Body element. */
    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /**
     * Reads the element the parser stands on (a START_TAG) up to its END_TAG and returns its
     * value.
     */
    protected abstract Object readBodyElement(XmlPullParser parser) throws IOException, XmlPullParserException;

    /** Skips the element the parser stands on, with all it holds. */
    static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                depth++;
            } else if (type == XmlPullParser.END_TAG) {
                depth--;
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
    }
}
