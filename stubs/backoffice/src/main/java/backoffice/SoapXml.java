/*
 * Stand-in for the app's back-office server: written from the app's DTOs and calls, not from any
 * published server.
 */
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Writes the back office's answers (kept in the REST JSON shape) as the SOAP XML that the app's
 * getDTOFromSoap methods read: a JSON object becomes an element whose scalar fields are attributes
 * with the same codes; a list becomes a child element holding one "item" element a member; a
 * nested object becomes a child element. Lists (and the stop data object) whose SOAP name differs
 * from their REST key are renamed by the name of the list that holds the object; the delivery
 * dates' wearer lists are written straight into their delivery date element, as
 * WearerAccountabilityDTO reads them.
 */
final class SoapXml {

    static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    /** Marks a list whose members are written into the parent element itself. */
    private static final String INLINE = "";

    /** SOAP name of a REST key, by the SOAP name of the list (or element) holding the object. */
    private static final Map<String, Map<String, String>> NAMES = Map.of(
            "configList", Map.of("CDL", "configDetailList"),
            "contactData", Map.of("FNL", "followUpNotes"),
            "routeList", Map.of("STL", "stopList", "SFL", "safetyData", "WAL", "ddList"),
            "ddList", Map.of("WL", INLINE),
            "stopList", Map.of("SD", "stopdata", "TIL", "transportItemsList", "ILL", "invoiceList",
                    "BHL", "businessHoursList", "DNL", "deliveryNoteList", "STLL", "soilTicketLineList"),
            "invoiceList", Map.of("ILL", "invoiceLineList"),
            "wearersList", Map.of("WIL", "wearerInventoriesList", "WOL", "workOrderList"),
            "wearerInventoriesList", Map.of("WIML", "wearerInvModList"),
            "workOrderList", Map.of("WOL", "workOrderLineList"));

    private SoapXml() {
    }

    /** A SOAP 1.2 envelope whose body holds the answer element of a method. */
    static String envelope(String namespace, String method, String answer) {
        String prefix = namespace == null || namespace.isEmpty() ? "" : "ns2:";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV12).append("\"><soap:Body>");
        sb.append('<').append(prefix).append(method).append("Response");
        if (!prefix.isEmpty()) {
            sb.append(" xmlns:ns2=\"").append(escape(namespace)).append('"');
        }
        sb.append('>').append(answer).append("</").append(prefix).append(method).append("Response>");
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString();
    }

    /** A SOAP 1.2 fault envelope. */
    static String fault(String reason) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENV12 + "\"><soap:Body>"
                + "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
                + "<soap:Reason><soap:Text xml:lang=\"en\">" + escape(reason) + "</soap:Text></soap:Reason>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    /** An element holding text only, read by the app as a simple value. */
    static String text(String name, String value) {
        return '<' + name + '>' + escape(value) + "</" + name + '>';
    }

    /** The element of a JSON object, as described above. */
    static String element(String name, JsonObject object) {
        StringBuilder sb = new StringBuilder();
        writeObject(sb, name, object, name);
        return sb.toString();
    }

    private static void writeObject(StringBuilder sb, String name, JsonObject object, String context) {
        sb.append('<').append(name);
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            if (field.getValue().isJsonPrimitive()) {
                sb.append(' ').append(field.getKey()).append("=\"").append(escape(field.getValue().getAsString())).append('"');
            }
        }
        sb.append('>');
        writeChildren(sb, object, context);
        sb.append("</").append(name).append('>');
    }

    private static void writeChildren(StringBuilder sb, JsonObject object, String context) {
        Map<String, String> names = NAMES.getOrDefault(context, Map.of());
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            JsonElement value = field.getValue();
            String soapName = names.getOrDefault(field.getKey(), field.getKey());
            if (value.isJsonArray()) {
                if (INLINE.equals(soapName)) {
                    writeItems(sb, value.getAsJsonArray(), field.getKey());
                } else {
                    sb.append('<').append(soapName).append('>');
                    writeItems(sb, value.getAsJsonArray(), soapName);
                    sb.append("</").append(soapName).append('>');
                }
            } else if (value.isJsonObject()) {
                writeObject(sb, soapName, value.getAsJsonObject(), soapName);
            }
        }
    }

    private static void writeItems(StringBuilder sb, JsonArray items, String context) {
        for (JsonElement item : items) {
            if (item.isJsonObject()) {
                writeObject(sb, "item", item.getAsJsonObject(), context);
            } else if (item.isJsonPrimitive()) {
                sb.append(text("item", item.getAsString()));
            }
        }
    }

    static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
