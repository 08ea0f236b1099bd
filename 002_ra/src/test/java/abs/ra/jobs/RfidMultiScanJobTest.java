/*
 * Runs the soil and delivery multi-scans with the RFID reader chosen in settings and a given list
 * of tag ids to read. scanWithReader does the login, reader choice, stop choice and button tap,
 * then hands back the intent of the scan screen. Each test opens that screen and waits until the
 * scans are saved. It then compares the sorted codes of the stop's transactions of one type.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.activity.MultiScanItemsActivity;
import abs.ra.activity.SelectScanActionActivity;
import abs.ra.activity.deliveryscan.DeliveryScanMultiReadActivity;
import abs.ra.activity.deliveryscan.ScanAction;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Multi-scan with the RFID reader (the stand-in reads the tag ids given to it): the soil scan and
 * the delivery scan record what the reader reads.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidMultiScanJobTest extends ReaderAndStopSupport {

    /** Logs in, chooses the reader and the stop, and taps the scan button on the scan actions screen. */
    private Intent scanWithReader(long stopId, int button, boolean checkSoilScanOnSite, String... tags) throws Exception {
        // Order matters here: the back office is started before the login, and the tags are given
        // before the stop is chosen and the scan screen opens.
        startBackOffice(true);
        logIn(USER, PASSWORD);
        chooseReaderInSettings(checkSoilScanOnSite);
        giveTags(tags);
        goToStop(stopId);
        Activity actions = open(SelectScanActionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SelectScanActionActivity.class).putExtra("scanActions", ScanAction.ALL_OPTIONS));
        actions.findViewById(button).performClick();
        // The intent of the screen the button started; the caller opens it.
        return shadowOf(actions).getNextStartedActivity();
    }

    /** The tag ids of the stop's scan transactions of the type, sorted. */
    private static List<String> codes(int type) {
        List<String> codes = new ArrayList<>();
        for (TransactionDTO scan : DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(type)) {
            codes.add(scan.getString1());
        }
        // Sorting makes the comparison independent of the order in which the reads were saved.
        Collections.sort(codes);
        return codes;
    }

    @Test
    public void soilScanRecordsEachTagReadOnce() throws Exception {
        Intent next = scanWithReader(6001, R.id.btnScanSoil, false, "U0000001", "G0000001", "U0000001");
        MultiScanItemsActivity scan = openScreen(MultiScanItemsActivity.class, next);
        // The reads are saved after the screen opens, so the test waits for both the two type 803
        // rows and the shown count. U0000001 is read twice but saved once.
        waitFor(() -> codes(803).size() == 2);
        waitFor(() -> "2".equals(((TextView) scan.findViewById(R.id.txtScannedQty)).getText().toString()));
        assertEquals(Arrays.asList("G0000001", "U0000001"), codes(803));
    }

    @Test
    public void soilScanCheckedOnSiteCountsTagsOfOtherCustomersAsUnknown() throws Exception {
        Intent next = scanWithReader(6001, R.id.btnScanSoil, true, "G0000001");
        MultiScanItemsActivity scan = openScreen(MultiScanItemsActivity.class, next);
        waitFor(() -> "1".equals(((TextView) scan.findViewById(R.id.txtUnknownQty)).getText().toString()));
        // With the on-site check turned on, G0000001 is shown as unknown and no type 803 row is
        // saved.
        assertEquals(0, codes(803).size());
    }

    @Test
    public void deliveryScanRecordsTheCustomersGarments() throws Exception {
        Intent next = scanWithReader(6002, R.id.btnDelivery, false, "G0000001", "G0000011", "X1");
        openScreen(DeliveryScanMultiReadActivity.class, next);
        // Of the three tags only G0000001 and G0000011 are saved as type 808 rows; X1 is not.
        waitFor(() -> codes(808).size() == 2);
        assertEquals(Arrays.asList("G0000001", "G0000011"), codes(808));
    }
}
