/*
 * Works the stops list of a route under Robolectric and checks both the rows shown and what the
 * database holds afterwards. The flows covered are ordering, the filter stored as default, search,
 * numbering an unnumbered stop, cancelling an arrival and marking a stop undeliverable. The
 * helpers look a stop up by its original id, so tests can name stops by their downloaded ids. They
 * also find its saved transaction of a given type through the stop's local id.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopDetailsActivity;
import abs.ra.activity.StopsActivity;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Stops of a route: list, filter, search, renumber, cancel an arrival, undeliverable. */
@RunWith(RobolectricTestRunner.class)
public class StopsJobTest extends RouteScreensSupport {

    @Test
    public void listShowsTheRouteStopsInNumberOrder() throws Exception {
        openRoute(5001);
        ListView list = openStops().findViewById(R.id.listStop);
        assertEquals(2, list.getAdapter().getCount());
        // Rows read as number, customer and street, with stop 1 ahead of stop 2.
        assertEquals("1 Example Bakery 1 Mill Lane", row(list, 0));
        assertEquals("2 Sample Garage 22 Forge Street", row(list, 1));
    }

    @Test
    public void filterChosenAsDefaultIsKept() throws Exception {
        openRoute(5001);
        // Stop 6002 is marked undeliverable before the list opens, so the filter has one
        // undeliverable stop to show.
        markUndeliverable(6002);
        StopsActivity stops = openStops();
        shadowOf(stops).clickMenuItem(R.id.action_filter);
        Dialog filter = dialog(stops, "Filter Stops");
        filter.findViewById(R.id.rbShowUndeliverable).performClick();
        filter.findViewById(R.id.cbStoreAsDefault).performClick();
        filter.findViewById(R.id.btnOk).performClick();
        // Only the undeliverable stop remains, and ticking store-as-default puts filter value 2
        // into the app setting.
        assertEquals(1, ((ListView) stops.findViewById(R.id.listStop)).getAdapter().getCount());
        assertEquals(2, RouteAssistantApp.getRouteStopFilter());
        // A freshly opened stops screen still shows only that stop, so the default carries over to
        // new screens.
        ListView reopened = openStops().findViewById(R.id.listStop);
        assertEquals("2 Sample Garage 22 Forge Street", row(reopened, 0));
        assertEquals(1, reopened.getAdapter().getCount());
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        openRoute(5001);
        StopsActivity stops = openStops();
        MenuItem search = shadowOf(stops).getOptionsMenu().findItem(R.id.action_seach);
        search.expandActionView();
        ((AutoCompleteTextView) search.getActionView().findViewById(R.id.actvSearch)).setText("forge");
        ListView list = stops.findViewById(R.id.listStop);
        // The list is filtered after the text changes, so the test waits for the count to drop to
        // 1 before reading the row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("2 Sample Garage 22 Forge Street", row(list, 0));
    }

    @Test
    public void stopWithoutNumberIsNumberedAndSaved() throws Exception {
        openRoute(5002);
        StopsActivity stops = openStops();
        shadowOf(stops).clickMenuItem(R.id.action_order_temp_stops);
        ListView list = stops.findViewById(R.id.listStop);
        // In route 5002 the first row's stop number is 0.
        assertEquals(0, ((StopDTO) list.getAdapter().getItem(0)).getStopmumber());
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        // The number dialog is looked up by an empty title.
        Dialog number = dialog(stops, "");
        ((EditText) number.findViewById(R.id.editStopNr)).setText("3");
        number.findViewById(R.id.btnOK).performClick();
        shadowOf(stops).clickMenuItem(R.id.action_saveOrderStop);
        // Saving the order writes a 217 transaction for stop 10001 with 3 as its first long, and
        // the list then shows the stop at position 2 as number 3.
        TransactionDTO saved = transactionOfStop(10001, 217);
        assertEquals(3, saved.getLong1().longValue());
        assertEquals("3 Example Bakery 9 Oven Row", row(list, 2));
    }

    @Test
    public void arrivalIsCancelledByALongPress() throws Exception {
        // The route is started with "100" before arriving, and arriving sets the stop's status to
        // 4.
        startRoute(openRoute(5001), "100");
        StopDetailsActivity details = openStop(openStops(), 6001);
        details.findViewById(R.id.btnArrive).performClick();
        assertEquals(4, stop(6001).getStatus());
        StopsActivity stops = openStops();
        ListView list = stops.findViewById(R.id.listStop);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed cancel finish before the status is read back.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling puts the status back to 0 and leaves no 200 transaction for the stop.
        assertEquals(0, stop(6001).getStatus());
        assertEquals(null, transactionOfStop(6001, 200));
    }

    @Test
    public void undeliverableStopIsRecordedWithItsReason() throws Exception {
        openRoute(5001);
        StopDetailsActivity details = markUndeliverable(6001);
        // Marking the stop undeliverable returns to the stops list.
        next(details, StopsActivity.class);
        // The stop's status becomes 2, a 202 transaction keeps the chosen reason, and the route
        // counts one undeliverable stop.
        assertEquals(2, stop(6001).getStatus());
        assertEquals("Customer closed", transactionOfStop(6001, 202).getReasonCodeDTO().getDescription());
        assertEquals(1, route().getUndeliverableStops());
    }

    /** The stop with this original id, as saved. */
    private static StopDTO stop(long originalStopId) throws Exception {
        // Throws IndexOutOfBoundsException when no stop has this original id.
        return DatabaseHelper.getInstance().getStopDbMgr().queryForEq("original_id", originalStopId).get(0);
    }

    /** The saved transaction of this type for the stop, or null. */
    private static TransactionDTO transactionOfStop(long originalStopId, int type) throws Exception {
        // Transactions are keyed by the stop's local id, so the original id is first turned into
        // it through stop.
        return DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(stop(originalStopId).getId(), type);
    }

    /** Number, customer and street as the stops list row shows them. */
    private static String row(ListView list, int position) {
        android.view.View row = list.getAdapter().getView(position, null, list);
        // The three texts are joined by single spaces, which is the form the row assertions
        // compare against.
        return text(row, R.id.txtStopNr) + " " + text(row, R.id.txtCustomer) + " " + text(row, R.id.txtAdress);
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
