/*
 * Drives the container stop action at stop 6001 of route 5001 from the stop actions screen through
 * deliver and pick-up scans. openContainerActions keeps the action screen under a controller, so
 * each test can pause and resume it after scanning and read the refreshed counts off its buttons.
 * Each scan screen is opened from the intent the button tap started. Assertions check the status
 * each scan shows and the stop transactions of the matching type in the database.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;

import abs.ra.R;
import abs.ra.activity.ScanReturnedContainersActivity;
import abs.ra.activity.SelectContainerScanActionActivity;
import abs.ra.activity.UnloadActivity;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Scan containers at stop 6001 (customer 1001), which has container C0001 to deliver. */
@RunWith(RobolectricTestRunner.class)
public class ContainersJobTest extends GarmentScreensSupport {

    private ActivityController<SelectContainerScanActionActivity> openContainerActions() throws Exception {
        // Opens the action screen kept in hand rather than plain: both tests call pause().resume()
        // on it later to make it recount. openKept also fails fast if stop action 13 started any
        // other screen.
        return openKept(SelectContainerScanActionActivity.class, tapAction(arriveAt(5001, 6001), 13));
    }

    private static List<TransactionDTO> transactions(int type) {
        // The test expects a single scan per type, so the first row is the one just written.
        return DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(type);
    }

    /** The counts a button of the action screen shows, as "to do"/"done" lines. */
    private static String counts(ActivityController<SelectContainerScanActionActivity> screen, int buttonId) {
        String text = ((Button) screen.get().findViewById(buttonId)).getText().toString();
        // The counts are what follows the first newline: for "A\nB 1\nC 0" this yields "B 1\nC 0".
        // Text with no newline gives indexOf -1, so the whole text is returned.
        return text.substring(text.indexOf('\n') + 1);
    }

    @Test
    public void deliverContainerCountsOnTheActionScreen() throws Exception {
        ActivityController<SelectContainerScanActionActivity> actions = openContainerActions();
        String toDo = actions.get().getString(R.string.lblToDo);
        String done = actions.get().getString(R.string.lblDone);
        // Before any scan, one container is due and none has been delivered yet.
        assertEquals(toDo + " 1\n" + done + " 0", counts(actions, R.id.btnDeliver));

        tap(actions.get().findViewById(R.id.btnDeliver));
        UnloadActivity unload = next(actions.get(), UnloadActivity.class);
        assertEquals(unload.getString(R.string.msgOkay), scan(unload, R.id.sc_etUnloadIDCode, R.id.sc_txtUnloadStatus, "C0001"));
        assertEquals("C0001", transactions(212).get(0).getString1());

        actions.pause().resume();
        // After the delivery scan and a pause and resume, the counts move from 1 to do and 0 done
        // to 0 and 1.
        assertEquals(toDo + " 0\n" + done + " 1", counts(actions, R.id.btnDeliver));
    }

    @Test
    public void pickUpContainerCountsOnTheActionScreen() throws Exception {
        ActivityController<SelectContainerScanActionActivity> actions = openContainerActions();
        tap(actions.get().findViewById(R.id.btnPickUp));
        ScanReturnedContainersActivity pickUp = next(actions.get(), ScanReturnedContainersActivity.class);
        assertEquals(pickUp.getString(R.string.msgOkay), scan(pickUp, R.id.txtIDCode, R.id.msgScanningStatus, "C0002"));
        assertEquals(pickUp.getString(R.string.msgNotValid), scan(pickUp, R.id.txtIDCode, R.id.msgScanningStatus, "X1"));

        List<TransactionDTO> pickedUp = transactions(213);
        assertEquals(1, pickedUp.size());
        assertEquals("C0002", pickedUp.get(0).getString1());
        assertEquals(4201, pickedUp.get(0).getLong2().longValue());

        actions.pause().resume();
        // The pick-up button shows no to-do figure, so its count text starts with an empty line
        // before the done count.
        assertEquals("\n" + actions.get().getString(R.string.lblDone) + " 1", counts(actions, R.id.btnPickUp));
    }
}
