/*
 * Stand-in for the ksoap2 library: only the members the app calls, written from its callers.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Posts a SOAP envelope to a URL over HTTP(S) with HttpURLConnection and reads the answer into
 * the envelope's bodyIn. HTTPS uses the default socket factory and host name verifier of
 * HttpsURLConnection, so whatever the app sets there applies.
 */
public class HttpTransportSE {

    private final String url;
    private final int timeout;

    /** When true, requestDump and responseDump keep the text of the last call. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    /**
     * @param url     the service URL
     * @param timeout connect and read time-out in milliseconds
     */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Sends the envelope's bodyOut and parses the answer into its bodyIn.
     *
     * @throws SoapFault             when the server answers a SOAP Fault (it is in bodyIn too)
     * @throws HttpResponseException when the server answers another HTTP error
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        requestDump = null;
        responseDump = null;
        envelope.bodyIn = null;

        ByteArrayOutputStream requestBytes = new ByteArrayOutputStream();
        XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
        serializer.setOutput(requestBytes, "UTF-8");
        envelope.write(serializer);
        byte[] request = requestBytes.toByteArray();
        if (debug) {
            requestDump = new String(request, StandardCharsets.UTF_8);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            String action = soapAction == null ? "" : soapAction;
            if (envelope.version == SoapEnvelope.VER12) {
                connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + action + "\"");
            } else {
                connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            }
            connection.setRequestProperty("SOAPAction", "\"" + action + "\"");
            connection.setFixedLengthStreamingMode(request.length);

            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }

            int status = connection.getResponseCode();
            byte[] response = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (debug) {
                responseDump = new String(response, StandardCharsets.UTF_8);
            }

            if (status >= 200 && status < 300) {
                envelope.parse(newParser(response));
                return;
            }
            // A fault comes with an error status (500 as a rule): throw it when the answer holds one.
            if (response.length > 0) {
                try {
                    envelope.parse(newParser(response));
                } catch (SoapFault fault) {
                    throw fault;
                } catch (XmlPullParserException | IOException notSoap) {
                    // not a SOAP answer: the status tells
                }
            }
            throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
        } finally {
            connection.disconnect();
        }
    }

    private static XmlPullParser newParser(byte[] data) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(data), null);
        return parser;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
