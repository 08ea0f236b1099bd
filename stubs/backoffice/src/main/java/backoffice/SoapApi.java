/*
 * Stand-in for the app's back-office server: written from the app's DTOs and calls, not from any
 * published server.
 */
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The SOAP methods of the app's soap web services, as they send them: downloadAllData,
 * markRoutesAsExportedToPDA and uploadRouteData with arg1..arg5 (app version, user, password as the
 * app stores it, plant code, PDA code) and arg6 (a route: attribute rID; a transaction: its
 * attribute codes), testConnection without arguments, synchronizeDeliveryPointImages with one arg1
 * (attributes AV, MU, PW, PC, MC; children RCL of RC and DIL of DI). The answer element
 * {@code <method>Response} (in the request's namespace) holds one element read by the app:
 * testConnectionResponse, downloadAllDataResponse, markRoutesAsExportedToPDAResponse,
 * uploadRouteDataResponse (text: an error code) or synchronizeDeliveryPointImages.
 */
final class SoapApi {

    static final String PATH = "/absws4mobile";
    private static final String SOAP12 = "application/soap+xml; charset=utf-8";

    private SoapApi() {
    }

    static void handle(HttpExchange exchange, BackOfficeStore store) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            BackOfficeServer.respond(exchange, 405, "text/plain; charset=utf-8", "POST expected");
            return;
        }
        Element call;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(
                    new ByteArrayInputStream(BackOfficeServer.readBody(exchange).getBytes(StandardCharsets.UTF_8)));
            Element body = firstChild(document.getDocumentElement(), "Body");
            call = body == null ? null : firstChild(body, null);
        } catch (Exception e) {
            call = null;
        }
        if (call == null) {
            BackOfficeServer.respond(exchange, 500, SOAP12, SoapXml.fault("Not a SOAP request"));
            return;
        }

        String method = call.getLocalName();
        String answer;
        switch (method) {
            case "testConnection":
                answer = SoapXml.text("testConnectionResponse", BackOfficeStore.CODE_OK);
                break;
            case "downloadAllData": {
                String code = check(store, call);
                answer = SoapXml.element("downloadAllDataResponse",
                        BackOfficeStore.CODE_OK.equals(code) ? store.download() : errorObject(code));
                break;
            }
            case "markRoutesAsExportedToPDA": {
                String code = check(store, call);
                if (BackOfficeStore.CODE_OK.equals(code)) {
                    List<Long> routeIds = new ArrayList<>();
                    for (Element route : children(call, "arg6")) {
                        if (route.hasAttribute("rID")) {
                            routeIds.add(Long.parseLong(route.getAttribute("rID").trim()));
                        }
                    }
                    store.markRoutesAsExported(routeIds);
                }
                answer = SoapXml.text("markRoutesAsExportedToPDAResponse", code);
                break;
            }
            case "uploadRouteData": {
                String code = check(store, call);
                if (BackOfficeStore.CODE_OK.equals(code)) {
                    JsonArray transactions = new JsonArray();
                    for (Element transaction : children(call, "arg6")) {
                        transactions.add(attributes(transaction));
                    }
                    store.storeUpload("SOAP", text(call, "arg4"), text(call, "arg5"), transactions);
                }
                answer = SoapXml.text("uploadRouteDataResponse", code);
                break;
            }
            case "synchronizeDeliveryPointImages": {
                Element request = firstChild(call, "arg1");
                String code = request == null ? BackOfficeStore.CODE_LOGIN_EMPTY_USER
                        : check(store, request.getAttribute("MU"), request.getAttribute("PW"),
                                request.getAttribute("PC"), request.getAttribute("MC"));
                answer = SoapXml.element("synchronizeDeliveryPointImages", BackOfficeStore.CODE_OK.equals(code)
                        ? store.synchronizeImages(longs(request, "RCL"), longs(request, "DIL")) : errorObject(code));
                break;
            }
            default:
                BackOfficeServer.respond(exchange, 500, SOAP12, SoapXml.fault("Unknown method " + method));
                return;
        }
        BackOfficeServer.respond(exchange, 200, SOAP12, SoapXml.envelope(call.getNamespaceURI(), method, answer));
    }

    /** The user, password and device check of a call with arg2..arg5. */
    private static String check(BackOfficeStore store, Element call) {
        return check(store, text(call, "arg2"), text(call, "arg3"), text(call, "arg4"), text(call, "arg5"));
    }

    private static String check(BackOfficeStore store, String user, String password, String plantCode, String pdaCode) {
        String code = store.checkUser(user, Credentials.decryptSoapPassword(password));
        return BackOfficeStore.CODE_OK.equals(code) ? store.checkDevice(plantCode, pdaCode) : code;
    }

    private static JsonObject errorObject(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("EC", code);
        return answer;
    }

    /** The attributes of an element as a JSON object of text values. */
    private static JsonObject attributes(Element element) {
        JsonObject object = new JsonObject();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if (!"http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())) {
                object.addProperty(attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getName(),
                        attribute.getValue());
            }
        }
        return object;
    }

    /** The numbers held by the children of the list element name of parent. */
    private static List<Long> longs(Element parent, String name) {
        List<Long> list = new ArrayList<>();
        Element listElement = firstChild(parent, name);
        if (listElement != null) {
            for (Element item : children(listElement, null)) {
                list.add(Long.parseLong(item.getTextContent().trim()));
            }
        }
        return list;
    }

    /** The text of the child element name; null when it is missing or nil. */
    private static String text(Element parent, String name) {
        Element child = firstChild(parent, name);
        if (child == null || "true".equals(child.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
            return null;
        }
        return child.getTextContent();
    }

    private static Element firstChild(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The child elements of parent, all of them when name is null. */
    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
