/*
 * Exercises the unique item service screens at stop 6001, with every test starting from a REST
 * login. Each test opens one screen, either directly with an empty intent or through openOn.
 * openOn first stores the item's database id as the app's current unique item. The test then
 * drives the screen by scanning a code, typing or clicking a menu item. Results are checked in the
 * database, through transactions of one type and item rows looked up by column.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.uniqueitemservice.ItemDetailsActivity;
import abs.ra.activity.uniqueitemservice.ModifyServiceActivity;
import abs.ra.activity.uniqueitemservice.NewServiceActivity;
import abs.ra.activity.uniqueitemservice.RemoveServiceActivity;
import abs.ra.activity.uniqueitemservice.ServiceSelectActionsActivity;
import abs.ra.activity.uniqueitemservice.WithADeliveryServiceActivity;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unique item service at stop 6001: choose an item, its details, new, modify, remove, with a delivery. */
@RunWith(RobolectricTestRunner.class)
public class UniqueItemServiceJobTest extends LoggedInAtStopSupport {

    /**
     * Runs before each test, so every test starts logged in and placed at stop 6001.
     */
    @Before
    public void atTheBakery() throws Exception {
        logInOverRest();
        atStop(5001, 6001);
    }

    /**
     * Returns the first unique item whose column equals the value. An empty result makes get(0)
     * throw, so a test fails at once when the fixture lacks the item.
     */
    private static UISItemDTO item(String column, String value) throws Exception {
        return DatabaseHelper.getInstance().getUISItemDBManager().queryForEq(column, value).get(0);
    }

    /** Opens a screen on an item, as the item list leaves it. */
    private static <T extends android.app.Activity> T openOn(Class<T> screen, UISItemDTO item) {
        // The intent passed on is empty, so the screen can only find its item through this
        // app-wide current id. That id must be set before the screen is created.
        RouteAssistantApp.setCurrentUISItemId(item.getId());
        return open(screen, new Intent());
    }

    /**
     * Imitates a scanner: the code is put in the field, then the done action is fired. That action
     * reaches the field's editor action listener as if the keyboard had sent it.
     */
    private static void scan(EditText field, String code) {
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void aScannedItemIsRecordedAndOpensItsDetailsATappedNewOneOpensTheInstall() throws Exception {
        ServiceSelectActionsActivity screen = open(ServiceSelectActionsActivity.class, new Intent());
        RecyclerView items = screen.findViewById(R.id.sc_recyclerService);
        // The fixture gives this stop five items in the list.
        assertEquals(5, items.getAdapter().getItemCount());

        scan(screen.findViewById(R.id.sc_etServiceIDCode), "U0013001");
        // Handling the scan starts the details screen. The test waits for that start before
        // checking it and reading the transaction the scan records.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        started(screen, ItemDetailsActivity.class);
        TransactionDTO scanned = transactions(855).get(0);
        assertEquals("U0013001", scanned.getString1());
        // A scanned item is recorded with its id code in string1 and 0 in long1.
        assertEquals(0L, (long) scanned.getLong1());

        // Finds a row whose item has no id code. The conditional keeps the previous index
        // otherwise, so the last such row wins, and -1 stays if no row lacks a code. With rows 0
        // to 4 and only row 2 lacking a code, hall ends as 2.
        int hall = -1;
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            hall = ((abs.ra.activity.uniqueitemservice.ItemServiceAdapter) items.getAdapter()).getItem(i).getIdCode() == null ? i : hall;
        }
        // Tapping that row opens the install screen and makes its item the current one, and the
        // test expects that item's location to be Hall.
        touchRow(items, hall, false);
        started(screen, NewServiceActivity.class);
        assertEquals("Hall", DatabaseHelper.getInstance().getUISItemDBManager()
                .queryForId(RouteAssistantApp.getCurrentUISItemId()).getLocation());
    }

    @Test
    public void itemDetailsShowTheItemAndAScannedContentOrdersATopUp() throws Exception {
        ItemDetailsActivity screen = openOn(ItemDetailsActivity.class, item("idCode", "U0013001"));
        assertEquals("Kitchen", ((TextView) screen.findViewById(R.id.txtLocationName)).getText().toString());
        // The details list holds one entry for this item.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.sc_recyclerService)).getAdapter().getItemCount());

        // A content code scanned here records a type 850 transaction. It names the item in string1
        // and carries 101 in long1 and 1 in long2.
        scan(screen.findViewById(R.id.sc_etServiceIDCode), "B0000103");
        waitFor(() -> !transactions(850).isEmpty());
        TransactionDTO order = transactions(850).get(0);
        assertEquals("U0013001", order.getString1());
        assertEquals(101L, (long) order.getLong1());
        assertEquals(1L, (long) order.getLong2());
    }

    @Test
    public void aNewItemIsInstalledWithItsIdCodeAndLocation() throws Exception {
        // The install starts from the item found by its location Hall. After the save, the typed
        // id code and location are in the type 851 transaction, and the id code can be found in
        // the item table.
        NewServiceActivity screen = openOn(NewServiceActivity.class, item("location", "Hall"));
        ((EditText) screen.findViewById(R.id.editTextNewLocationName)).setText("Front hall");
        ((EditText) screen.findViewById(R.id.sc_etServiceIDCode)).setText("U0013099");
        shadowOf(screen).clickMenuItem(R.id.action_service_save);

        TransactionDTO install = transactions(851).get(0);
        assertEquals("U0013099", install.getString1());
        assertEquals("Front hall", install.getString2());
        UISItemDTO installed = item("idCode", "U0013099");
        // After saving, the installed item carries status code 6 and the screen is finishing.
        assertEquals("6", installed.getStatusCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aModifiedItemKeepsItsNewLocation() throws Exception {
        ModifyServiceActivity screen = openOn(ModifyServiceActivity.class, item("idCode", "U0013001"));
        ((EditText) screen.findViewById(R.id.editTextModifyLocationName)).setText("Kitchen wall");
        // Saving writes the new location both into the type 852 transaction and onto the item row
        // itself.
        shadowOf(screen).clickMenuItem(R.id.action_service_save);

        TransactionDTO modify = transactions(852).get(0);
        assertEquals("U0013001", modify.getString1());
        assertEquals("Kitchen wall", modify.getString2());
        assertEquals("Kitchen wall", item("idCode", "U0013001").getLocation());
    }

    @Test
    public void aRemovedItemIsMarkedRemoved() throws Exception {
        RemoveServiceActivity screen = openOn(RemoveServiceActivity.class, item("idCode", "U0013003"));
        // The remove control is clicked as a view, not as a menu item. Afterwards the item has
        // status code 5 and the screen is finishing.
        screen.findViewById(R.id.action_remove).performClick();

        assertEquals("U0013003", transactions(854).get(0).getString1());
        assertEquals("5", item("idCode", "U0013003").getStatusCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anItemWithADeliveryRecordsTheDeliveredContents() throws Exception {
        WithADeliveryServiceActivity screen = openOn(WithADeliveryServiceActivity.class, item("idCode", "U0013004"));
        // The delivery screen lists one entry for this item, and saving without edits records that
        // entry.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.sc_recyclerService)).getAdapter().getItemCount());
        shadowOf(screen).clickMenuItem(R.id.action_service_save);

        TransactionDTO delivered = transactions(856).get(0);
        assertEquals("U0013004", delivered.getString1());
        assertEquals(101L, (long) delivered.getLong1());
        // long4 and long5 carry 4 and 13061, and the item's status code becomes 7.
        assertEquals(4L, (long) delivered.getLong4());
        assertEquals(13061L, (long) delivered.getLong5());
        assertEquals("7", item("idCode", "U0013004").getStatusCode());
    }
}
