/*
 * Stand-in for the ksoap2 library: only the members the app calls, written from its callers.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Envelope that writes a SoapObject request and reads the answer into SoapObjects.
 *
 * Request: the body object becomes an element in its own namespace; each property becomes an
 * unqualified child element (a nested SoapObject with its attributes and children, a value as
 * text, null as an element with xsi:nil="true"); attributes are plain XML attributes.
 *
 * Answer: an element with child elements or with attributes (and no text) becomes a SoapObject;
 * an element holding text only becomes a SoapPrimitive; an empty element becomes an empty
 * SoapObject.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * Whether type attributes are left out of the request. This stand-in never writes them, so
     * the flag is only kept for the callers that set it.
     */
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut instanceof SoapObject) {
            SoapObject body = (SoapObject) bodyOut;
            if (body.getNamespace() != null && !body.getNamespace().isEmpty()) {
                writer.setPrefix("n0", body.getNamespace());
            }
            writeElement(writer, body.getNamespace(), body.getName(), body);
        } else if (bodyOut != null) {
            throw new IOException("Cannot write a body of " + bodyOut.getClass().getName());
        }
    }

    private void writeElement(XmlSerializer writer, String namespace, String name, Object value) throws IOException {
        String ns = namespace == null ? "" : namespace;
        writer.startTag(ns, name);
        if (value == null) {
            writer.attribute(XSI, "nil", "true");
        } else if (value instanceof SoapObject) {
            SoapObject object = (SoapObject) value;
            for (Map.Entry<String, Object> attribute : object.attributes().entrySet()) {
                if (attribute.getValue() != null) {
                    writer.attribute("", attribute.getKey(), attribute.getValue().toString());
                }
            }
            for (int i = 0; i < object.getPropertyCount(); i++) {
                writeElement(writer, "", object.getPropertyName(i), object.getProperty(i));
            }
        } else {
            writer.text(value.toString());
        }
        writer.endTag(ns, name);
    }

    @Override
    protected Object readBodyElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();

        Map<String, String> attributes = new LinkedHashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeNs = parser.getAttributeNamespace(i);
            // namespace declarations and schema-instance attributes (type, nil) are no data
            if (XSI.equals(attributeNs) || "http://www.w3.org/2000/xmlns/".equals(attributeNs)
                    || "xmlns".equals(parser.getAttributeName(i)) || parser.getAttributeName(i).startsWith("xmlns:")) {
                continue;
            }
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        SoapObject object = new SoapObject(namespace, name);
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        int type;
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                hasChildren = true;
                String childName = parser.getName();
                object.addProperty(childName, readBodyElement(parser));
            } else if (type == XmlPullParser.TEXT || type == XmlPullParser.CDSECT) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document in " + name);
            }
        }

        if (!hasChildren && text.toString().trim().length() > 0) {
            return new SoapPrimitive(text.toString());
        }
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            object.addAttribute(attribute.getKey(), attribute.getValue());
        }
        return object;
    }
}
