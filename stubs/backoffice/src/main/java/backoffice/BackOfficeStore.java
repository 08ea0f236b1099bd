/*
 * Stand-in for the app's back-office server: written from the app's DTOs and calls, not from any
 * published server.
 */
package backoffice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The back office's data and what the app sent to it.
 * <p>
 * The data file holds the user ("user": name, password, active), the device ("device": plantCode,
 * pdaCode) and "download": the answer of downloadAllData in the REST JSON shape of the app's
 * MobileDeviceRestDataDTO. What the app sends is kept in memory and written to the state file after
 * each change: the uploads with their transactions, the ids of the routes marked as exported, and
 * the delivery point images added or deleted by uploaded transactions.
 * <p>
 * A download answers the data with the uploads applied: the status of each stop that an uploaded
 * transaction arrived at, departed from or made undeliverable, the settled and undeliverable stop
 * counts of its route, and the delivery point images as uploaded.
 */
final class BackOfficeStore {

    // error codes of the app's ErrorCodes / ErrorCodesEnum
    static final String CODE_OK = "OK";
    static final String CODE_LOGIN_EMPTY_USER = "ERR_LOGIN_001";
    static final String CODE_INVALIDPLANT = "ERR_LOGIN_002";
    static final String CODE_PDACODENOTFOUND = "ERR_LOGIN_003";
    static final String CODE_LOGIN_INVALID_SYS_USER = "ERR_LOGIN_006";
    static final String CODE_LOGIN_INACTIVE_SYS_USER = "ERR_LOGIN_012";
    static final String CODE_ROUTE_STATUS_NODATAFOUND = "ERR_ROUTE_002";

    // transaction types (the app's RouteAssistantTransactionType) that change what a download holds
    private static final int STOP_ARRIVE = 200;
    private static final int STOP_DEPART = 201;
    private static final int STOP_UNDELIVERABLE = 202;
    private static final int ADD_DELIVERY_POINT_IMAGE = 221;
    private static final int DELETE_DELIVERY_POINT_IMAGE = 222;

    // stop statuses (the app's StopDTO)
    private static final int STOPSTATUS_VISITED = 1;
    private static final int STOPSTATUS_UNDELIVERABLE = 2;
    private static final int STOPSTATUS_IN_PROGRESS = 4;

    // keys of an uploaded transaction (the SOAP attribute codes, which TransactionDTO shares)
    private static final String T_TYPE = "type";
    private static final String T_STOP_ID = "sID";
    private static final String T_LONG1 = "l1";
    private static final String T_STRING1 = "s1";
    private static final String T_STRING2 = "s2";
    private static final String T_IMAGE1 = "i1";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final JsonObject user;
    private final JsonObject device;
    private final JsonObject download;
    private final Path stateFile;

    private JsonArray uploads = new JsonArray();
    private final Set<Long> exportedRouteIds = new TreeSet<>();
    /** Images added by uploads: DPI, DP, IN, DE, IM as in deliveryPointImageList. */
    private JsonArray uploadedImages = new JsonArray();
    /** Images of the data file deleted by uploads, as "deliveryPointID/imageName". */
    private final Set<String> deletedImages = new TreeSet<>();

    /**
     * @param data      the data file's content
     * @param stateFile where what the app sends is written
     * @param loadState whether an existing state file is read first
     */
    BackOfficeStore(JsonObject data, Path stateFile, boolean loadState) throws IOException {
        this.user = data.getAsJsonObject("user");
        this.device = data.getAsJsonObject("device");
        this.download = data.getAsJsonObject("download");
        this.stateFile = stateFile;
        if (loadState && Files.exists(stateFile) && Files.size(stateFile) > 0) {
            JsonObject state = JsonParser.parseString(Files.readString(stateFile, StandardCharsets.UTF_8)).getAsJsonObject();
            uploads = state.getAsJsonArray("uploads");
            state.getAsJsonArray("exportedRouteIds").forEach(e -> exportedRouteIds.add(e.getAsLong()));
            uploadedImages = state.getAsJsonArray("uploadedImages");
            state.getAsJsonArray("deletedImages").forEach(e -> deletedImages.add(e.getAsString()));
        }
    }

    Path getStateFile() {
        return stateFile;
    }

    // ------------------------------------------------------------------ checks

    /** OK, or the error code for an empty, unknown or inactive user or a wrong password. */
    synchronized String checkUser(String userName, String password) {
        if (userName == null || userName.trim().isEmpty()) {
            return CODE_LOGIN_EMPTY_USER;
        }
        if (!userName.trim().equalsIgnoreCase(user.get("name").getAsString())
                || !user.get("password").getAsString().equals(password)) {
            return CODE_LOGIN_INVALID_SYS_USER;
        }
        if (user.has("active") && !user.get("active").getAsBoolean()) {
            return CODE_LOGIN_INACTIVE_SYS_USER;
        }
        return CODE_OK;
    }

    /** OK, or the error code for an unknown plant or an unknown PDA of the plant. */
    synchronized String checkDevice(String plantCode, String pdaCode) {
        if (plantCode == null || !plantCode.trim().equalsIgnoreCase(device.get("plantCode").getAsString())) {
            return CODE_INVALIDPLANT;
        }
        if (pdaCode == null || !pdaCode.trim().equalsIgnoreCase(device.get("pdaCode").getAsString())) {
            return CODE_PDACODENOTFOUND;
        }
        return CODE_OK;
    }

    // ------------------------------------------------------------------ calls

    /**
     * The answer of downloadAllData. Without routes it is ERR_ROUTE_002 with the device data and
     * its configuration only.
     */
    synchronized JsonObject download() {
        JsonObject answer = download.deepCopy();
        JsonArray routes = answer.getAsJsonArray("routeList");
        if (routes == null || routes.isEmpty()) {
            JsonObject noRoutes = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : answer.entrySet()) {
                if (entry.getValue().isJsonPrimitive() || "configList".equals(entry.getKey())) {
                    noRoutes.add(entry.getKey(), entry.getValue());
                }
            }
            noRoutes.addProperty("EC", CODE_ROUTE_STATUS_NODATAFOUND);
            return noRoutes;
        }
        answer.addProperty("EC", CODE_OK);
        applyUploadedStopStatus(routes);
        answer.add("deliveryPointImageList", currentImages());
        return answer;
    }

    synchronized void markRoutesAsExported(Collection<Long> routeIds) throws IOException {
        exportedRouteIds.addAll(routeIds);
        save();
    }

    /**
     * Keeps an upload; added and deleted delivery point images take effect at once.
     */
    synchronized void storeUpload(String protocol, String plantCode, String pdaCode, JsonArray transactions)
            throws IOException {
        JsonObject upload = new JsonObject();
        upload.addProperty("receivedAt", Instant.now().toString());
        upload.addProperty("protocol", protocol);
        upload.addProperty("plantCode", plantCode);
        upload.addProperty("pdaCode", pdaCode);
        upload.add("transactions", transactions);
        uploads.add(upload);

        for (JsonElement element : transactions) {
            JsonObject transaction = element.getAsJsonObject();
            long type = longOf(transaction, T_TYPE);
            if (type == ADD_DELIVERY_POINT_IMAGE) {
                JsonObject image = new JsonObject();
                image.addProperty("DPI", nextImageId());
                image.addProperty("DP", longOf(transaction, T_LONG1));
                image.addProperty("IN", stringOf(transaction, T_STRING1));
                image.addProperty("DE", stringOf(transaction, T_STRING2));
                image.addProperty("IM", stringOf(transaction, T_IMAGE1));
                uploadedImages.add(image);
            } else if (type == DELETE_DELIVERY_POINT_IMAGE) {
                String key = longOf(transaction, T_LONG1) + "/" + stringOf(transaction, T_STRING1);
                boolean wasUploaded = false;
                for (int i = uploadedImages.size() - 1; i >= 0; i--) {
                    if (key.equals(imageKey(uploadedImages.get(i).getAsJsonObject()))) {
                        uploadedImages.remove(i);
                        wasUploaded = true;
                    }
                }
                if (!wasUploaded) {
                    deletedImages.add(key);
                }
            }
        }
        save();
    }

    /**
     * The answer of synchronizeDeliveryPointImages, as the app's
     * DeliveryPointImagesSynchronizeResponse reads it: for each image the device holds (its id in
     * deviceImageIds) the id and description; for an uploaded image the device holds under no id
     * yet, the id, delivery point and name (the device then links its own row); for any other image
     * of the customers on the given routes, the whole image. Images the device holds that the back
     * office no longer has are left out, so the device deletes them.
     */
    synchronized JsonObject synchronizeImages(Collection<Long> routeIds, Collection<Long> deviceImageIds) {
        Set<Long> customers = customersOfRoutes(routeIds);
        Map<Long, Long> customerOfDeliveryPoint = new HashMap<>();
        JsonArray deliveryPoints = download.getAsJsonArray("deliveryPointList");
        if (deliveryPoints != null) {
            for (JsonElement dp : deliveryPoints) {
                customerOfDeliveryPoint.put(longOf(dp.getAsJsonObject(), "ID"), longOf(dp.getAsJsonObject(), "CU"));
            }
        }
        Set<Long> uploadedIds = new HashSet<>();
        uploadedImages.forEach(i -> uploadedIds.add(longOf(i.getAsJsonObject(), "DPI")));

        JsonArray list = new JsonArray();
        for (JsonElement element : currentImages()) {
            JsonObject image = element.getAsJsonObject();
            long id = longOf(image, "DPI");
            JsonObject entry = new JsonObject();
            entry.addProperty("DPI", id);
            if (deviceImageIds.contains(id)) {
                entry.addProperty("DE", stringOf(image, "DE"));
            } else {
                Long customer = customerOfDeliveryPoint.get(longOf(image, "DP"));
                if (customer != null && !customers.contains(customer)) {
                    continue;
                }
                entry.addProperty("DP", longOf(image, "DP"));
                entry.addProperty("IN", stringOf(image, "IN"));
                entry.addProperty("DE", stringOf(image, "DE"));
                if (!uploadedIds.contains(id)) {
                    entry.addProperty("IM", stringOf(image, "IM"));
                }
            }
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("EC", CODE_OK);
        answer.add("deliveryPointImageList", list);
        return answer;
    }

    // ------------------------------------------------------------------ what was stored

    synchronized List<JsonObject> getUploads() {
        List<JsonObject> list = new ArrayList<>();
        uploads.forEach(u -> list.add(u.getAsJsonObject().deepCopy()));
        return list;
    }

    synchronized List<JsonObject> getUploadedTransactions() {
        List<JsonObject> list = new ArrayList<>();
        uploads.forEach(u -> u.getAsJsonObject().getAsJsonArray("transactions")
                .forEach(t -> list.add(t.getAsJsonObject().deepCopy())));
        return list;
    }

    synchronized Set<Long> getExportedRouteIds() {
        return new TreeSet<>(exportedRouteIds);
    }

    synchronized List<JsonObject> getDeliveryPointImages() {
        List<JsonObject> list = new ArrayList<>();
        currentImages().forEach(i -> list.add(i.getAsJsonObject()));
        return list;
    }

    // ------------------------------------------------------------------ helpers

    /** Sets the status of the stops that uploaded transactions name and recounts their routes. */
    private void applyUploadedStopStatus(JsonArray routes) {
        Map<Long, Integer> statusOfStop = new HashMap<>();
        for (JsonObject transaction : getUploadedTransactions()) {
            long stopId = longOf(transaction, T_STOP_ID);
            long type = longOf(transaction, T_TYPE);
            Integer current = statusOfStop.get(stopId);
            if (type == STOP_DEPART) {
                statusOfStop.put(stopId, STOPSTATUS_VISITED);
            } else if (type == STOP_UNDELIVERABLE) {
                statusOfStop.put(stopId, STOPSTATUS_UNDELIVERABLE);
            } else if (type == STOP_ARRIVE && current == null) {
                statusOfStop.put(stopId, STOPSTATUS_IN_PROGRESS);
            }
        }
        for (JsonElement routeElement : routes) {
            JsonObject route = routeElement.getAsJsonObject();
            JsonArray stops = route.getAsJsonArray("STL");
            if (stops == null) {
                continue;
            }
            int settled = 0;
            int undeliverable = 0;
            for (JsonElement stopElement : stops) {
                JsonObject stop = stopElement.getAsJsonObject();
                Integer status = statusOfStop.get(longOf(stop, "OSID"));
                if (status != null) {
                    stop.addProperty("STATUS", status);
                }
                long current = longOf(stop, "STATUS");
                if (current == STOPSTATUS_VISITED) {
                    settled++;
                } else if (current == STOPSTATUS_UNDELIVERABLE) {
                    undeliverable++;
                }
            }
            route.addProperty("SS", settled);
            route.addProperty("US", undeliverable);
        }
    }

    /** The customers of the stops of the given routes (by original route id). */
    private Set<Long> customersOfRoutes(Collection<Long> routeIds) {
        Set<Long> customers = new HashSet<>();
        JsonArray routes = download.getAsJsonArray("routeList");
        if (routes == null) {
            return customers;
        }
        for (JsonElement routeElement : routes) {
            JsonObject route = routeElement.getAsJsonObject();
            JsonArray stops = route.getAsJsonArray("STL");
            if (stops != null && routeIds.contains(longOf(route, "ORID"))) {
                stops.forEach(s -> customers.add(longOf(s.getAsJsonObject(), "CUSTID")));
            }
        }
        return customers;
    }

    /** The images of the data file not deleted, then the uploaded ones. */
    private JsonArray currentImages() {
        JsonArray images = new JsonArray();
        JsonArray base = download.getAsJsonArray("deliveryPointImageList");
        if (base != null) {
            for (JsonElement image : base) {
                if (!deletedImages.contains(imageKey(image.getAsJsonObject()))) {
                    images.add(image.deepCopy());
                }
            }
        }
        uploadedImages.forEach(i -> images.add(i.deepCopy()));
        return images;
    }

    private long nextImageId() {
        long max = 0;
        JsonArray base = download.getAsJsonArray("deliveryPointImageList");
        if (base != null) {
            for (JsonElement image : base) {
                max = Math.max(max, longOf(image.getAsJsonObject(), "DPI"));
            }
        }
        for (JsonElement image : uploadedImages) {
            max = Math.max(max, longOf(image.getAsJsonObject(), "DPI"));
        }
        return max + 1;
    }

    private static String imageKey(JsonObject image) {
        return longOf(image, "DP") + "/" + stringOf(image, "IN");
    }

    private void save() throws IOException {
        JsonObject state = new JsonObject();
        state.add("uploads", uploads);
        JsonArray exported = new JsonArray();
        exportedRouteIds.forEach(exported::add);
        state.add("exportedRouteIds", exported);
        state.add("uploadedImages", uploadedImages);
        JsonArray deleted = new JsonArray();
        deletedImages.forEach(deleted::add);
        state.add("deletedImages", deleted);
        Files.writeString(stateFile, GSON.toJson(state), StandardCharsets.UTF_8);
    }

    /** A number given as a JSON number or as text (SOAP attributes); 0 when missing or not one. */
    static long longOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return 0;
        }
        try {
            return value.getAsJsonPrimitive().isNumber() ? value.getAsLong() : Long.parseLong(value.getAsString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The text of a value; "" when missing. */
    static String stringOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }
}
