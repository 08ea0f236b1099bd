/*
 * Stand-in for the app's back-office server: written from the app's DTOs and calls, not from any
 * published server.
 */
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The REST calls of the app's ApiRestService. Requests are the app's rest DTOs as JSON (AV, MC,
 * PC of RAGeneralRequestDTO plus RL, TL, RCL and DIL); the user and password come in the basic
 * authentication header. A user or password the back office does not know is answered 401, as a
 * server checking basic authentication does; other errors are answered with the app's error
 * codes: in EC of the answer object, or as the answer string.
 */
final class RestApi {

    static final String PATH = "/rest/ra/v1/";
    private static final String JSON = "application/json; charset=utf-8";

    private RestApi() {
    }

    static void handle(HttpExchange exchange, String call, BackOfficeStore store) throws IOException {
        if ("testConnection".equals(call)) {
            answer(exchange, new JsonPrimitive(BackOfficeStore.CODE_OK));
            return;
        }
        if (!call.equals("downloadAllData") && !call.equals("markRoutesAsExportedToPDA")
                && !call.equals("uploadRouteData") && !call.equals("synchronizeDeliveryPointImages")) {
            BackOfficeServer.respond(exchange, 404, "text/plain; charset=utf-8", "Unknown call " + call);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            BackOfficeServer.respond(exchange, 405, "text/plain; charset=utf-8", "POST expected");
            return;
        }
        String text = BackOfficeServer.readBody(exchange);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();

        Credentials.UserPassword credentials = Credentials.fromBasicAuth(exchange.getRequestHeaders().getFirst("Authorization"));
        String code = store.checkUser(credentials.user, credentials.password);
        if (BackOfficeStore.CODE_LOGIN_EMPTY_USER.equals(code) || BackOfficeStore.CODE_LOGIN_INVALID_SYS_USER.equals(code)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"backoffice\"");
            BackOfficeServer.respond(exchange, 401, "text/plain; charset=utf-8", code);
            return;
        }
        String plantCode = BackOfficeStore.stringOf(body, "PC");
        String pdaCode = BackOfficeStore.stringOf(body, "MC");
        if (BackOfficeStore.CODE_OK.equals(code)) {
            code = store.checkDevice(plantCode, pdaCode);
        }
        boolean ok = BackOfficeStore.CODE_OK.equals(code);

        switch (call) {
            case "downloadAllData":
                answer(exchange, ok ? store.download() : errorObject(code));
                break;
            case "markRoutesAsExportedToPDA":
                if (ok) {
                    List<Long> routeIds = new ArrayList<>();
                    for (JsonElement route : array(body, "RL")) {
                        routeIds.add(BackOfficeStore.longOf(route.getAsJsonObject(), "RID"));
                    }
                    store.markRoutesAsExported(routeIds);
                }
                answer(exchange, new JsonPrimitive(code));
                break;
            case "uploadRouteData":
                if (ok) {
                    store.storeUpload("REST", plantCode, pdaCode, array(body, "TL"));
                }
                answer(exchange, new JsonPrimitive(code));
                break;
            default: // synchronizeDeliveryPointImages
                answer(exchange, ok ? store.synchronizeImages(longs(array(body, "RCL")), longs(array(body, "DIL")))
                        : errorObject(code));
                break;
        }
    }

    private static JsonObject errorObject(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("EC", code);
        return answer;
    }

    private static JsonArray array(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static List<Long> longs(JsonArray array) {
        List<Long> list = new ArrayList<>();
        array.forEach(e -> list.add(e.getAsLong()));
        return list;
    }

    private static void answer(HttpExchange exchange, JsonElement answer) throws IOException {
        BackOfficeServer.respond(exchange, 200, JSON, answer.toString());
    }
}
