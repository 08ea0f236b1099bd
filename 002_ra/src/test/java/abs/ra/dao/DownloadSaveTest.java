/*
 * Reads one JSON download resource and saves it in two ways: parsed straight into the REST DTO, or
 * turned into a ksoap2 SoapObject tree and parsed by the SOAP DTO. Both ways then go through
 * assertReadBack, which reads the same records through the database managers. Each test starts
 * from @Before, which opens the helper and stores the device preferences and the login, and ends
 * with @After, which releases the helper. Two more SOAP tests edit the JSON before converting it.
 * soap() makes the SOAP side match: primitives become attributes, objects become nested
 * properties, and arrays become lists of "item" elements, with nested lists renamed through
 * SOAP_NAMES.
 */
package abs.ra.dao;

import static org.junit.Assert.assertEquals;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.SizeDBManager;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.misc.TransactionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The download saved as the app saves it (LogInActivity over REST, DownloadAllDataWebService over
 * SOAP: one transaction, then the wearer inventory links), read back through the managers.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadSaveTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The device set up and the user typed in, as the login screen has them before it downloads. */
    @Before
    public void logInState() {
        // init must run before any getInstance call, here and in the tests; the releaseHelper in
        // @After is its counterpart.
        DatabaseHelper.init(ctx);
        DevicePreferences preferences = new DevicePreferences();
        preferences.setPlantCode("P01");
        preferences.setPdaCode("PDA01");
        // The preferences are saved through the same manager the app uses, so the download is
        // saved for a device that already has a plant and PDA code.
        DatabaseHelper.getInstance().getDevicePreferencesDbManager().createOrUpdate(preferences);
        RouteAssistantApp.setCurrentUserName("DRIVER");
        RouteAssistantApp.setCurrentPassword("route1");
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance().releaseHelper();
    }

    /**
     * The resource is resolved relative to this class's package; a missing file gives a null
     * stream, and the InputStreamReader constructor then throws. Each call opens a new stream, so
     * every test reads the file from the start.
     */
    private static Reader download() {
        return new InputStreamReader(DownloadSaveTest.class.getResourceAsStream("download-small.json"),
                StandardCharsets.UTF_8);
    }

    @Test
    public void restDownloadIsSavedAndReadBack() throws Exception {
        // A lenient Gson also accepts JSON that strict parsing would reject, such as unquoted
        // names.
        MobileDeviceRestDataDTO dto = new GsonBuilder().setLenient().create().fromJson(download(), MobileDeviceRestDataDTO.class);
        DatabaseHelper db = DatabaseHelper.getInstance();
        // Storing and linking share one transaction, so if either step throws, the transaction is
        // rolled back and the exception reaches the test; the cast sets the type of the result.
        MobileDeviceRestDataDTO saved = TransactionManager.callInTransaction(db.getConnectionSource(),
                (Callable<MobileDeviceRestDataDTO>) () -> {
                    MobileDeviceRestDataDTO res = MobileDeviceRestDataDTO.storeDownloadInfo(dto, ctx);
                    // Linking has to come after the store, because it joins inventory records to
                    // the invoice lines that were just written; assertReadBack checks that link
                    // for inventory 2502.
                    db.getWearerInventoryDBMgr().postProcessUpdateLinkWearerInvAndInvLines();
                    return res;
                });
        assertEquals("OK", saved.getErrorCode());
        assertReadBack();
    }

    /** The same data as the SOAP answer (attributes, lists of "item" elements) that DownloadAllDataWebService saves. */
    @Test
    public void soapDownloadIsSavedAndReadBack() throws Exception {
        // The converted tree is wrapped as a property named "downloadAllDataResponse", the same
        // name passed to getDTOFromSoap below. The empty list context turns top-level keys into
        // "/key", which matches no SOAP_NAMES entry, so those keys keep their names.
        SoapObject body = new SoapObject("", "downloadAllDataResponse")
                .addProperty("downloadAllDataResponse", soap(JsonParser.parseReader(download()).getAsJsonObject(), ""));
        // A lambda can only capture effectively final locals, so the result comes out through a
        // one-element array.
        MobileDeviceDataDTO[] saved = new MobileDeviceDataDTO[1];
        TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
            saved[0] = MobileDeviceDataDTO.getDTOFromSoap(body, "downloadAllDataResponse", ctx);
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().postProcessUpdateLinkWearerInvAndInvLines();
            return null;
        });
        assertEquals("OK", saved[0].getErrorCode());
        assertReadBack();
    }

    /** Saves the download, as edited, the way soapDownloadIsSavedAndReadBack does. */
    private void saveOverSoap(JsonObject download) throws Exception {
        SoapObject body = new SoapObject("", "downloadAllDataResponse")
                .addProperty("downloadAllDataResponse", soap(download, ""));
        // No linking step follows, because the tests that use this read only schemes and product
        // sizes.
        TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                () -> MobileDeviceDataDTO.getDTOFromSoap(body, "downloadAllDataResponse", ctx));
    }

    /** First delivery schemes sent only under the earlier list name "fdsList" are saved active. */
    @Test
    public void soapSchemesUnderTheEarlierListNameStayActive() throws Exception {
        JsonObject download = JsonParser.parseReader(download()).getAsJsonObject();
        download.add("fdsList", JsonParser.parseString("[{\"ID\": 3601, \"CO\": \"WK\", \"DE\": \"Weekly\", \"DF\": true}]"));
        saveOverSoap(download);
        List<FirstDeliverySchemeDTO> active = DatabaseHelper.getInstance().getFirstDeliverySchemeDBManager()
                .getAllActiveFirstDeliverySchemes();
        assertEquals(1, active.size());
        assertEquals("Weekly", active.get(0).getDescription());
    }

    /** Product 10 in size 1202 and product 101 in size 202 run into the same digits and are both kept. */
    @Test
    public void soapProductSizesWhoseIdsRunTogetherAreBothSaved() throws Exception {
        // Joined as digits, product 10 with size 1202 and product 101 with size 202 both give
        // "101202". The test expects "M" for the pair from the resource and "XL" for the pair
        // added here, so each must be found under its own key.
        JsonObject download = JsonParser.parseReader(download()).getAsJsonObject();
        download.getAsJsonArray("productList").add(JsonParser.parseString("{\"ID\": 10, \"PC\": \"AP01\", \"PD\": \"Apron\", \"SG\": \"A\", \"TM\": 1}"));
        download.getAsJsonArray("sizeDefitionList").add(JsonParser.parseString("{\"ID\": 1202, \"SD\": \"XL\"}"));
        download.getAsJsonArray("productSizeList").add(JsonParser.parseString("{\"PI\": 10, \"SI\": 1202, \"SS\": 1}"));
        saveOverSoap(download);
        SizeDBManager sizes = DatabaseHelper.getInstance().getSizeDBMgr();
        assertEquals("M", sizes.getSelectedProdSizeSameAsReplaced(101, 202).getSizeDescription());
        assertEquals("XL", sizes.getSelectedProdSizeSameAsReplaced(10, 1202).getSizeDescription());
    }

    /** SOAP names of nested lists whose REST key differs, by the list holding them. */
    private static final Map<String, String> SOAP_NAMES = Map.of("configList/CDL", "configDetailList",
            "routeList/STL", "stopList", "routeList/SFL", "safetyData",
            "stopList/SD", "stopdata", "stopList/ILL", "invoiceList",
            "invoiceList/ILL", "invoiceLineList", "wearersList/WIL", "wearerInventoriesList", "wearersList/WOL", "workOrderList");

    /**
     * Example: under list "routeList", the array key "STL" becomes the property "stopList", and
     * each of its items is converted with "stopList" as context, so an "SD" key inside an item
     * becomes "stopdata". Attributes keep their JSON key, and getAsString turns numbers and
     * booleans into text. A JSON null, or an array element that is not an object, throws
     * IllegalStateException.
     */
    private static SoapObject soap(JsonObject json, String list) {
        SoapObject object = new SoapObject();
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            String name = SOAP_NAMES.getOrDefault(list + "/" + field.getKey(), field.getKey());
            if (field.getValue().isJsonPrimitive()) {
                object.addAttribute(field.getKey(), field.getValue().getAsString());
            } else if (field.getValue().isJsonObject()) {
                object.addProperty(name, soap(field.getValue().getAsJsonObject(), name));
            } else {
                SoapObject items = new SoapObject();
                field.getValue().getAsJsonArray().forEach(item -> items.addProperty("item", soap(item.getAsJsonObject(), name)));
                object.addProperty(name, items);
            }
        }
        return object;
    }

    /** Reads the download back through the managers the screens use. */
    private void assertReadBack() {
        // Each count below is the exact number of records the resource is expected to produce, so
        // adding records to the resource changes these assertions.
        DatabaseHelper db = DatabaseHelper.getInstance();
        List<RouteDTO> routes = db.getRouteDbMgr().getAllRoutesForMobileDeviceData(1);
        assertEquals(1, routes.size());
        assertEquals(5001, routes.get(0).getOriginalRouteID());
        // Read after the stops: a stop that fails to parse loses the rest of its route.
        assertEquals(1, db.getSafetyDbMgr().countSafetyChecksForRoute(routes.get(0).getId()));
        // getAllStops is given no route, so the current route is set in the application state
        // first.
        RouteAssistantApp.setCurrentRouteID(routes.get(0).getId());
        List<StopDTO> stops = db.getStopDbMgr().getAllStops(true);
        assertEquals(1, stops.size());
        assertEquals(6002, stops.get(0).getOriginal_id());
        List<InvoiceDTO> invoices = db.getInvoiceDbMgr().getAllInvoicesPerStop(stops.get(0).getId());
        assertEquals(1, invoices.size());
        List<InvoiceLineDTO> lines = db.getInvoiceLineDbMgr().getAllLinesPerInvoice(invoices.get(0).getId());
        assertEquals(2, lines.size());
        assertEquals(1, db.getCustomerDBManager().getAllCustomersOrderedByName().size());

        // The wearer's inventory, joined with its products and sizes; the loss charge line
        // (type 9) of inventory 2502 is linked to the stored inventory and marks it lost.
        long wearerId = db.getWearerDBMgr().getWearerHashMap().get(2401L).getId();
        // getWearerHashMap maps the wearer number from the download (2401) to the stored wearer,
        // whose database id is then used for the lookup.
        List<WearerInventoryDTO> inventory = db.getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(wearerId);
        assertEquals(2, inventory.size());
        WearerInventoryDTO lost = db.getWearerInventoryDBMgr().getWearerInventoryHashMap().get(2502L);
        assertEquals(lost.getId(), db.getInvoiceLineDbMgr().getInvoiceLineByLineType(invoices.get(0).getId(), 9)
                .get(0).getWearerInventoryID());
        assertEquals(3, lost.getLossStatus());

        assertEquals(2, db.getAdjustmentReasonDBManager().getAllAdjustmentReasonsForMobileDeviceData(1).size());
        List<ReasonCodeDTO> undeliverable = db.getAdjustmentReasonDBManager().getAllCategoryReasons("undeliverableReason");
        assertEquals(1, undeliverable.size());
        assertEquals("Customer closed", undeliverable.get(0).getDescription());

        assertEquals("1234", db.getConfigurationDbManager()
                .getConfigurationByPropertyNameForMobileDevice(1, "PDASETTINGSPASSWORD").getPropertyValue());
        // In the SOAP path, this nested detail list arrives only because SOAP_NAMES renames "CDL"
        // under "configList" to "configDetailList".
        assertEquals(2, db.getConfigurationDbManager().getConfigurationByPropertyName("IDCodeLengths")
                .getConfigDetailList().size());
    }
}
