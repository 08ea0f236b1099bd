package abs.ra.dao;

import static org.junit.Assert.assertEquals;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.j256.ormlite.misc.TransactionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The REST download saved as LogInActivity saves it (one transaction, then the wearer inventory
 * links), read back through the managers the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileDeviceRestDataSaveTest {

    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance().releaseHelper();
    }

    @Test
    public void downloadIsSavedAndReadBackThroughTheManagers() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DatabaseHelper.init(ctx);
        DevicePreferences preferences = new DevicePreferences();
        preferences.setPlantCode("P01");
        preferences.setPdaCode("PDA01");
        DatabaseHelper.getInstance().getDevicePreferencesDbManager().createOrUpdate(preferences);
        // What the login screen sets before it downloads.
        RouteAssistantApp.setCurrentUserName("DRIVER");
        RouteAssistantApp.setCurrentPassword("route1");
        MobileDeviceRestDataDTO dto = new GsonBuilder().setLenient().create().fromJson(new InputStreamReader(
                getClass().getResourceAsStream("download-small.json"), StandardCharsets.UTF_8), MobileDeviceRestDataDTO.class);

        DatabaseHelper db = DatabaseHelper.getInstance();
        MobileDeviceRestDataDTO saved = TransactionManager.callInTransaction(db.getConnectionSource(),
                (Callable<MobileDeviceRestDataDTO>) () -> {
                    MobileDeviceRestDataDTO res = MobileDeviceRestDataDTO.storeDownloadInfo(dto, ctx);
                    db.getWearerInventoryDBMgr().postProcessUpdateLinkWearerInvAndInvLines();
                    return res;
                });
        assertEquals("OK", saved.getErrorCode());

        List<RouteDTO> routes = db.getRouteDbMgr().getAllRoutesForMobileDeviceData(1);
        assertEquals(1, routes.size());
        assertEquals(5001, routes.get(0).getOriginalRouteID());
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
        assertEquals(2, db.getConfigurationDbManager().getConfigurationByPropertyName("IDCodeLengths")
                .getConfigDetailList().size());
    }
}
