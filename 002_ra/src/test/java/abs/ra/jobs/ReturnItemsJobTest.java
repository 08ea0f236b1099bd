/*
 * Drives the return-to-stock screens at a stop whose downloaded invoice carries an extra loss line
 * for wearer 12's trousers. openReturnItems builds that download, arrives at the stop and opens
 * the returns list. Each test walks from that list to one of four places: the wearer's items, an
 * item's detail, the scanning screen or the loss billing. It then checks the counts and labels
 * shown and the rows saved in the database. trousers reads inventory row 12502, the row the loss
 * line points at, so tests can see what scanning and billing change on it.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.returntostock.ReturnItemsActivity;
import abs.ra.activity.returntostock.ReturnItemsDetailedActivity;
import abs.ra.activity.returntostock.ReturnWearerItemsActivity;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Return items to stock at stop 6002, which charges for loss: the back office proposed a loss charge
 * for 2 of wearer 12's trousers (a loss charge line, type 9, on the stop's generated invoice 9002).
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnItemsJobTest extends GarmentScreensSupport {

    /**
     * Arrives at stop 6002 of route 5001 with the download edited by the lambda, then taps action
     * 17 on the stop actions screen. The controller is returned rather than the activity, so a
     * test can pause and resume the returns screen.
     */
    private ActivityController<ReturnItemsActivity> openReturnItems() throws Exception {
        StopActionsActivity actions = arriveAt(5001, 6002, download -> {
            config(download, "RAS", "true");
            stop(download, 6002).addProperty("CL", "Y");
            // Sets "IT" on the stop's first invoice and appends the loss line to that invoice's
            // own line array, so the new line belongs to an invoice the stop already has.
            JsonObject invoice = stop(download, 6002).getAsJsonArray("ILL").get(0).getAsJsonObject();
            invoice.addProperty("IT", 1);
            JsonArray lines = invoice.getAsJsonArray("ILL");
            // deepCopy gives a separate object, so the overrides below leave the copied second
            // line as it was; only the fields set here differ from it.
            JsonObject loss = lines.get(1).getAsJsonObject().deepCopy();
            loss.addProperty("OLID", 12201);
            loss.addProperty("LN", 4);
            loss.addProperty("LT", 9);
            loss.addProperty("LTD", "Loss charge");
            loss.addProperty("EX", false);
            loss.addProperty("IQ", 2);
            loss.addProperty("DQ", 0);
            loss.addProperty("PQ", 2);
            loss.addProperty("PR", 30.0);
            loss.addProperty("PA", 0);
            loss.addProperty("WI", 12502);
            loss.addProperty("WN", 12);
            loss.addProperty("WNA", "Wearer Twelve");
            loss.addProperty("LW", 2);
            lines.add(loss);
        });
        return openKept(ReturnItemsActivity.class, tapAction(actions, 17));
    }

    /**
     * Taps the first wearer row on the returns list and returns the wearer screen the tap started.
     */
    private static ReturnWearerItemsActivity openWearerItems(ReturnItemsActivity returns) {
        clickRow(returns.findViewById(R.id.listReturnItems), 0);
        return next(returns, ReturnWearerItemsActivity.class);
    }

    /**
     * Reads the row by its wearerInventoryID on each call instead of keeping an object, so each
     * call sees what the database holds at that moment.
     */
    private static WearerInventoryDTO trousers() throws Exception {
        return DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForEq("wearerInventoryID", 12502L).get(0);
    }

    private static String total(android.app.Activity screen) {
        return ((TextView) screen.findViewById(R.id.txtReturnedAmountRTS)).getText().toString();
    }

    @Test
    public void wearersWithItemsToReturn() throws Exception {
        ReturnItemsActivity returns = openReturnItems().get();
        // Wearer 12 is the only wearer with items to return, and the total shows the 2 pieces of
        // the loss line.
        assertEquals(1, ((ListView) returns.findViewById(R.id.listReturnItems)).getAdapter().getCount());
        assertEquals("2", total(returns));
    }

    @Test
    public void aWearersItems() throws Exception {
        ReturnWearerItemsActivity wearerItems = openWearerItems(openReturnItems().get());
        assertEquals("12 Wearer Twelve", ((TextView) wearerItems.findViewById(R.id.txtReturnItemsWearerRTS)).getText().toString());
        assertEquals(1, ((ListView) wearerItems.findViewById(R.id.listReturnItemsWearer)).getAdapter().getCount());
    }

    @Test
    public void bothScreensLabelThePiecesAndAmountToggle() throws Exception {
        ReturnItemsActivity returns = openReturnItems().get();
        for (android.app.Activity screen : new android.app.Activity[] {returns, openWearerItems(returns)}) {
            ViewGroup toggle = screen.findViewById(R.id.toggleButtonRTS);
            assertEquals("Pieces", ((TextView) toggle.getChildAt(0)).getText().toString());
            assertEquals("Amount", ((TextView) toggle.getChildAt(1)).getText().toString());
        }
    }

    @Test
    public void detailedListOfAnItem() throws Exception {
        ReturnWearerItemsActivity wearerItems = openWearerItems(openReturnItems().get());
        // The single item row leads to its detail: size and product, the 2 pieces still due and
        // one not-returned row.
        clickRow(wearerItems.findViewById(R.id.listReturnItemsWearer), 0);
        ReturnItemsDetailedActivity detail = next(wearerItems, ReturnItemsDetailedActivity.class);
        assertEquals("L Work trousers", ((TextView) detail.findViewById(R.id.txtProductAndSizeRTS)).getText().toString());
        assertEquals("2", ((TextView) detail.findViewById(R.id.txtStillToBeReturnedRTS)).getText().toString());
        assertEquals(1, ((ListView) detail.findViewById(R.id.listNotReturnedItems)).getAdapter().getCount());
    }

    @Test
    public void scanReturnedItems() throws Exception {
        ActivityController<ReturnItemsActivity> returns = openReturnItems();
        tap(returns.get().findViewById(R.id.btnScanReturnsRTS));
        ScanReturnedItemsActivity scanning = next(returns.get(), ScanReturnedItemsActivity.class);
        // Scanning G0012511 must answer with the okay message. It saves a type 804 transaction
        // holding that code and lowers the trousers' quantity still to be returned from 2 to 1.
        assertEquals(scanning.getString(R.string.msgOkay), ScanActionsJobTest.scan(scanning, "G0012511"));

        TransactionDTO returned = DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(804).get(0);
        assertEquals("G0012511", returned.getString1());
        assertEquals(1, trousers().getQtyToBeReturned());
        // Pausing and resuming the returns screen, as coming back from the scanning screen would,
        // makes it show the new total of 1.
        returns.pause().resume();
        assertEquals("1", total(returns.get()));
    }

    @Test
    public void billLossCharges() throws Exception {
        ReturnItemsActivity returns = openReturnItems().get();
        // Child 1 of the toggle is Amount; in that mode the scan button is relabelled to bill all
        // for loss.
        tap(((android.view.ViewGroup) returns.findViewById(R.id.toggleButtonRTS)).getChildAt(1));
        assertEquals(returns.getString(R.string.btnBillAllForLoss), ((TextView) returns.findViewById(R.id.btnScanReturnsRTS)).getText().toString());
        tap(returns.findViewById(R.id.btnScanReturnsRTS));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the confirmation finish before the
        // database is read. After that, the trousers' loss status is 3, a type 703 stop
        // transaction exists and the button offers the undo.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(3, trousers().getLossStatus());
        assertNotNull(DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(
                abs.ra.RouteAssistantApp.getCurrentRouteID(), abs.ra.RouteAssistantApp.getCurrentStopID(), 703));
        assertEquals(returns.getString(R.string.btnUndoBillAllForLoss), ((TextView) returns.findViewById(R.id.btnScanReturnsRTS)).getText().toString());
    }
}
