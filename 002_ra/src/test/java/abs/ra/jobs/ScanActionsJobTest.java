/*
 * Drives the scan-action screens at stop 6002 under Robolectric and checks what each scan leaves
 * in the transaction table and, for a replace scan, what is uploaded. openScanActions arrives at
 * the stop with its download adjusted and opens the scan action chooser. Each test taps one
 * action, goes through any chooser it leads to (flag, reason code, or the smart-barcode wearer,
 * product and size lists) and types codes into the scanning screen through scan. Results are read
 * back through transactions, a fresh query per call, so each assertion sees every row written up
 * to that point.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.activity.RoutesActivity;
import abs.ra.activity.ScanItemActivity;
import abs.ra.activity.SelectFlagActivity;
import abs.ra.activity.SelectReasonCodeActivity;
import abs.ra.activity.SelectScanActionActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.ViewScannedProductsActivity;
import abs.ra.activity.returntostock.SelectProductsForSmartBarcodeActivity;
import abs.ra.activity.returntostock.SelectSizesForSmartBarcodeActivity;
import abs.ra.activity.returntostock.SelectWearersForSmartBarcodeActivity;
import abs.ra.dao.FlagDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Scan actions at stop 6002 (customer 1002): flag, replace, abuse and soil scans of typed garment codes. */
@RunWith(RobolectricTestRunner.class)
public class ScanActionsJobTest extends GarmentScreensSupport {

    /** Stop 6002 with on-site soil scanning allowed and its invoice 9002 generated (type 1), as damage billing needs. */
    private SelectScanActionActivity openScanActions() throws Exception {
        // The lambda adjusts the download for route 5001 so that the stop data and first invoice
        // of stop 6002 carry the values the scan tests depend on.
        StopActionsActivity actions = arriveAt(5001, 6002, download -> {
            JsonObject stop = stop(download, 6002);
            stop.getAsJsonObject("SD").addProperty("OSS", true);
            // Only the first entry of the stop's invoice list is changed; an empty list would make
            // get(0) throw and fail every test in this class.
            stop.getAsJsonArray("ILL").get(0).getAsJsonObject().addProperty("IT", 1);
        });
        // Code 12 is the scan action button, the same code the screen map in StopActionsJobTest
        // ties to SelectScanActionActivity.
        return open(SelectScanActionActivity.class, tapAction(actions, 12));
    }

    /** Flag scanning with the flag "Repair needed" chosen. */
    private ScanItemActivity openFlagScan() throws Exception {
        SelectScanActionActivity actions = openScanActions();
        tap(actions.findViewById(R.id.btnFlag));
        SelectFlagActivity flags = next(actions, SelectFlagActivity.class);
        // Picks the flag row by its ID rather than by position, so the order of flags in the list
        // does not matter.
        clickRow(flags.findViewById(R.id.listFlags), FlagDTO.class, f -> f.getID() == 601);
        return next(flags, ScanItemActivity.class);
    }

    /**
     * Fixes the code field and the status message view of the scanning screen; the returned text
     * is what the tests compare with status strings such as msgOkay and msgNotFound.
     */
    static String scan(ScanItemActivity screen, String code) {
        return scan(screen, R.id.sc_etScanItemIDCode, R.id.msgScanningStatus, code);
    }

    /**
     * Queries the stop's transactions of one type straight from the database singleton each time,
     * so the result is never a cached list.
     */
    private static List<TransactionDTO> transactions(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(type);
    }

    @Test
    public void flagScanRecordsTheFlaggedGarment() throws Exception {
        ScanItemActivity scanning = openFlagScan();
        assertEquals(scanning.getString(R.string.msgOkay), scan(scanning, "G0012501"));

        // The flag scan is checked through type 800 rows; exactly one is expected for one accepted
        // scan.
        List<TransactionDTO> flagged = transactions(800);
        assertEquals(1, flagged.size());
        assertEquals("G0012501", flagged.get(0).getString1());
        // long1 holds the chosen flag ID, 601 as picked in openFlagScan.
        assertEquals(601, flagged.get(0).getLong1().longValue());
        assertEquals(12501, flagged.get(0).getWearerInvID().longValue());
        // The counter on the scanning screen reads "1" after the single accepted code.
        assertEquals("1", ((TextView) scanning.findViewById(R.id.sc_txtScanItemCounter)).getText().toString());
    }

    @Test
    public void unknownInvalidAndRepeatedCodesAreRefused() throws Exception {
        ScanItemActivity scanning = openFlagScan();
        // An unknown code, a code too short to be valid and a second scan of an accepted code each
        // get their own status message.
        assertEquals(scanning.getString(R.string.msgNotFound), scan(scanning, "G0099999"));
        assertEquals(scanning.getString(R.string.msgNotValid), scan(scanning, "G01"));
        scan(scanning, "G0012501");
        assertEquals(scanning.getString(R.string.msgAlreadyScanned), scan(scanning, "G0012501"));
        // Of the four scans only the one accepted code wrote a type 800 row; the refused ones
        // wrote nothing.
        assertEquals(1, transactions(800).size());
    }

    @Test
    public void replaceScanWithReasonCodeAndRemarkIsUploaded() throws Exception {
        SelectScanActionActivity actions = openScanActions();
        tap(actions.findViewById(R.id.btnReplace));
        SelectReasonCodeActivity reasons = next(actions, SelectReasonCodeActivity.class);
        clickRow(reasons.findViewById(R.id.listReasonCodes), ReasonCodeDTO.class, r -> r.getReasonCodeID() == 501);
        ScanItemActivity scanning = next(reasons, ScanItemActivity.class);
        scan(scanning, "G0012502");
        // A replace scan does not save right away: a dialog asks for a remark, and the transaction
        // is checked only after OK.
        Dialog replacement = shownDialog(scanning);
        ((EditText) replacement.findViewById(R.id.etRemark)).setText("Torn sleeve");
        tap(replacement.findViewById(R.id.btnOK));

        // Replace scans are stored as type 801, carrying the reason code picked in the chooser and
        // the typed remark in string2.
        TransactionDTO replaced = transactions(801).get(0);
        assertEquals(501, replaced.getReasonCodeDTO().getReasonCodeID());
        assertEquals("Torn sleeve", replaced.getString2());
        assertEquals(12501, replaced.getWearerInvID().longValue());

        // The same replace scan also leaves one type 804 transaction.
        assertEquals(1, transactions(804).size());
        // synchronised, the replace scan goes up although its garment went back to stock with it
        shadowOf(open(RoutesActivity.class, new Intent())).clickMenuItem(R.id.action_synchronise);
        // The upload finishes on its own schedule, so the test polls until the server has received
        // something.
        waitFor(() -> !server.getUploads().isEmpty());
        // orElseThrow turns a missing 801 upload into a test failure rather than a null pointer.
        JsonObject replace = server.getUploadedTransactions().stream().filter(t -> t.get("type").getAsInt() == 801)
                .findFirst().orElseThrow(AssertionError::new);
        // In the uploaded JSON, rcID carries the reason code and s2 the remark, matching
        // getReasonCodeDTO and getString2 on the stored row.
        assertEquals(501, replace.get("rcID").getAsInt());
        assertEquals("Torn sleeve", replace.get("s2").getAsString());
    }

    @Test
    public void abuseScanBillsTheDamage() throws Exception {
        SelectScanActionActivity actions = openScanActions();
        tap(actions.findViewById(R.id.btnAbuseBillNow));
        ScanItemActivity scanning = next(actions, ScanItemActivity.class);
        scan(scanning, "G0012511");
        // The abuse scan shows a dialog as well; it is confirmed without typing anything.
        tap(shownDialog(scanning).findViewById(R.id.btnOK));

        // The abuse transaction is type 806; no reason code was picked on this path, yet the test
        // expects 501.
        TransactionDTO abuse = transactions(806).get(0);
        assertEquals(501, abuse.getReasonCodeDTO().getReasonCodeID());
        // An invoice line is attached, which depends on the invoice type set in openScanActions.
        assertNotNull(abuse.getInvoiceLineDTO());
    }

    @Test
    public void soilScansShowInTheScannedProductsView() throws Exception {
        SelectScanActionActivity actions = openScanActions();
        tap(actions.findViewById(R.id.btnScanSoil));
        ScanItemActivity scanning = next(actions, ScanItemActivity.class);
        scan(scanning, "G0012501");
        scan(scanning, "G0012502");
        scan(scanning, "G0012511");
        // Soil scans are type 803 and are queried per customer, not per stop; all three codes are
        // counted.
        assertEquals(3, DatabaseHelper.getInstance().getTransactionDBManager().getAllCustomerTransactionsByType(803).size());

        // the screen that the multi-scan screen's menu opens
        ViewScannedProductsActivity scanned = open(ViewScannedProductsActivity.class, new Intent());
        ListView list = scanned.findViewById(R.id.listScannedProducts);
        // Only checks that the list shows at least two rows, not one row per scan.
        assertTrue(list.getAdapter().getCount() >= 2);
    }

    @Test
    public void smartBarcodeChoosesWearerProductAndSize() throws Exception {
        ScanItemActivity scanning = openFlagScan();
        // This code does not name a single garment: the scanning screen moves on to choose a
        // wearer, then a product, then a size.
        scan(scanning, "0000012010");
        SelectWearersForSmartBarcodeActivity wearers = next(scanning, SelectWearersForSmartBarcodeActivity.class);
        // Two wearers are offered for this code.
        assertEquals(2, ((ListView) wearers.findViewById(R.id.listWearersForSmartBarcode)).getAdapter().getCount());
        clickRow(wearers.findViewById(R.id.listWearersForSmartBarcode), WearerDTO.class, w -> w.getWearerNumber() == 13);
        SelectProductsForSmartBarcodeActivity products = next(wearers, SelectProductsForSmartBarcodeActivity.class);
        clickRow(products.findViewById(R.id.listWearerProducts), ProductDTO.class, p -> p.getProductCode().equals("SH01"));
        SelectSizesForSmartBarcodeActivity sizes = next(products, SelectSizesForSmartBarcodeActivity.class);
        clickRow(sizes.findViewById(R.id.listSizesToPick), SizeDTO.class, s -> s.getSizeDescription().equals("L"));
        ScanItemActivity back = next(sizes, ScanItemActivity.class);
        // The flag transaction is written after the size screen returns to scanning, so the test
        // waits for it to appear.
        waitFor(() -> !transactions(800).isEmpty());

        TransactionDTO flagged = transactions(800).get(0);
        assertEquals("0000012010", flagged.getString1());
        // Wearer 13's SH01 in size L resolves to inventory 12512, while string1 keeps the scanned
        // code as typed.
        assertEquals(12512, flagged.getWearerInvID().longValue());
    }
}
