/*
 * Drives the customer tiles of the stop actions screen end to end under Robolectric. Each test
 * arrives at a stop through arriveAt, taps a tile or an options menu item, follows the started
 * screen with next, and checks what it shows against the back office data. The contact person
 * tests share the contacts and view helpers, which walk from stop 6001 to the contacts list and
 * then into one row. The create, edit and replace tests then read the transaction table through
 * saved to confirm what the app stored.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abs.ra.R;
import abs.ra.activity.BusinessHoursActivity;
import abs.ra.activity.ContactsActivity;
import abs.ra.activity.CreateContactPersonActivity;
import abs.ra.activity.InfoActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.StopActionsButton;
import abs.ra.activity.ViewContactPersonActivity;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** The stop's customer: info, business hours and contact persons. */
@RunWith(RobolectricTestRunner.class)
public class StopCustomerJobTest extends StopActionsSupport {

    /**
     * Reads a TextView's text as a String; an id that is not a TextView fails with
     * ClassCastException, and an id the screen lacks fails with NullPointerException.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void infoShowsTheInstructionsBreakAndPaymentOfTheCustomer() throws Exception {
        StopActionsActivity actions = arriveAt(6001, null);
        tap(actions, StopActionsButton.BTN_INFO);
        InfoActivity info = next(actions, InfoActivity.class);
        assertEquals("Example Bakery", text(info, R.id.customerName));
        assertEquals("Ring the bell", text(info, R.id.deliveryInstructions));
        // Compares only the ending, so whatever the screen puts before the hours does not matter.
        assertTrue(text(info, R.id.breakHoursInfo).endsWith("12:00 - 12:30"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.cashOnDelivery).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.signatureRequired).getVisibility());
    }

    @Test
    public void infoTileIsEnabledByTodaysBusinessHoursAlone() throws Exception {
        // Edits stop 6003 so that its BHL list holds a single entry for today and its POV is set
        // to the empty string; the tile's status is then checked against that one entry.
        StopActionsActivity actions = arriveAt(6003, download -> {
            JsonObject stop = stop(download, 6003);
            stop.addProperty("POV", "");
            JsonObject today = new JsonObject();
            today.addProperty("ID", 11006);
            // DN takes today's ISO day number, Monday 1 to Sunday 7, so the entry matches whatever
            // day the test runs on.
            today.addProperty("DN", LocalDate.now().getDayOfWeek().getValue());
            today.addProperty("ST", "07:00");
            today.addProperty("ET", "17:00");
            JsonArray hours = new JsonArray();
            hours.add(today);
            stop.add("BHL", hours);
        });
        assertEquals(StopActionsButton.ENABLED, tile(actions, StopActionsButton.BTN_INFO).getStatus());
    }

    @Test
    public void businessHoursShowTheDaysBreakAndDeliveryDays() throws Exception {
        StopActionsActivity actions = arriveAt(6001, null);
        tap(actions, StopActionsButton.BTN_BSN_HOURS);
        BusinessHoursActivity hours = next(actions, BusinessHoursActivity.class);
        assertEquals("06:00 - 18:00", text(hours, R.id.txtMondayOpenHours));
        assertEquals("12:00 - 12:30", text(hours, R.id.txtBreakOpenHours));
        // Delivery days come as one text, so the test checks only that Tuesday appears in it.
        assertTrue(text(hours, R.id.txtDeliveryDays).contains("Tuesday"));
    }

    /** Opens the contacts list and the contact person in the given row. */
    private ViewContactPersonActivity view(ContactsActivity contacts, String name) {
        // Renders each row with getView, joins its texts through shown, and clicks the first row
        // containing the name; if no row does, it fails with AssertionError.
        ListView list = contacts.findViewById(R.id.listContacts);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shown(list.getAdapter().getView(i, null, list)).contains(name)) {
                // The click passes a null view and the adapter's id for the row; next then checks
                // that the view screen was the one started.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return next(contacts, ViewContactPersonActivity.class);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private ContactsActivity contacts() throws Exception {
        // Every contact person test starts from stop 6001, whose list the list test expects to
        // hold two rows.
        StopActionsActivity actions = arriveAt(6001, null);
        tap(actions, StopActionsButton.BTN_CONTACTS);
        return next(actions, ContactsActivity.class);
    }

    @Test
    public void listAndViewShowTheCustomersContactPersons() throws Exception {
        ContactsActivity contacts = contacts();
        assertEquals(2, ((ListView) contacts.findViewById(R.id.listContacts)).getAdapter().getCount());
        ViewContactPersonActivity person = view(contacts, "Pat Example");
        assertEquals("Pat Example", text(person, R.id.name));
        assertEquals("555-0100", text(person, R.id.workPhone));
        assertEquals("pat@example.com", text(person, R.id.email));
    }

    @Test
    public void createSavesTheNewContactPersonAsATransaction() throws Exception {
        ContactsActivity contacts = contacts();
        // Create comes from the options menu; menu asserts that the item is visible and enabled
        // before selecting it.
        menu(contacts, R.id.action_create);
        CreateContactPersonActivity create = next(contacts, CreateContactPersonActivity.class);
        ((EditText) create.findViewById(R.id.editName)).setText("Kim New");
        ((EditText) create.findViewById(R.id.editWorkPhone)).setText("555-0120");
        Spinner function = create.findViewById(R.id.spinnerFunction);
        // Picks position 1 instead of the spinner's initial position 0; the later assertion
        // compares against whatever item sits at that position.
        function.setSelection(1);
        menu(create, R.id.action_save);

        // The type 214 transaction carries the name in String1 and, in Long2, the id of the
        // ContactPersonDTO row, which is read back to check the phone and the function.
        TransactionDTO created = saved(214).get(0);
        assertEquals("Kim New", created.getString1());
        ContactPersonDTO person = DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(created.getLong2());
        assertEquals("555-0120", person.getPhoneNumber());
        assertEquals(function.getSelectedItem(), person.getContactPersonFunction().getFunctionDescription());
    }

    @Test
    public void editSavesTheChangeWithThePreviousValues() throws Exception {
        ViewContactPersonActivity person = view(contacts(), "Pat Example");
        menu(person, R.id.action_edit);
        CreateContactPersonActivity edit = next(person, CreateContactPersonActivity.class);
        ((EditText) edit.findViewById(R.id.editWorkPhone)).setText("555-0199");
        menu(edit, R.id.action_save);

        // The type 215 transaction keeps the new phone in String2, the phone from before the edit
        // in String6, and 1501 in Long1.
        TransactionDTO changed = saved(215).get(0);
        assertEquals("555-0199", changed.getString2());
        assertEquals("555-0100", changed.getString6());
        assertEquals(1501L, (long) changed.getLong1());
    }

    @Test
    public void deleteRecordsTheReplacementContactPerson() throws Exception {
        ViewContactPersonActivity person = view(contacts(), "Pat Example");
        // Replace is offered from the view's options menu and confirms through a dialog fragment
        // whose spinner starts on the other person, Lee Example; btnY accepts.
        menu(person, R.id.action_replace);
        View dialog = dialogView(person);
        assertEquals("Lee Example", ((Spinner) dialog.findViewById(R.id.spinnerContactPerson)).getSelectedItem());
        dialog.findViewById(R.id.btnY).performClick();

        // The type 216 transaction keeps 1501 in Long1 and 11002 in Long3. Long2 holds the id of
        // the replacement person, which must resolve to Lee Example.
        TransactionDTO replaced = saved(216).get(0);
        assertEquals(1501L, (long) replaced.getLong1());
        assertEquals(11002L, (long) replaced.getLong3());
        assertEquals("Lee Example", DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(replaced.getLong2()).getName());
    }
}
