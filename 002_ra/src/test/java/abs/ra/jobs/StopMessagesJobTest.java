/*
 * Tests the messages tile of the stop actions screen. The two messages helpers arrive at a stop,
 * optionally with an edited back office download, and follow the tile to the messages list. From
 * there the tests open message details, create a message using a phrase picked on the phrases
 * screen and a follow-up date, and reply to a message and undo that reply. They then read the
 * resulting transactions of types 204 and 205 and the stored ContactDTO rows.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.activity.CreateMessageActivity;
import abs.ra.activity.MessageDetailsActivity;
import abs.ra.activity.MessagesActivity;
import abs.ra.activity.PhrasesActivity;
import abs.ra.activity.ReplyMessageActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.StopActionsButton;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.DatePickerFragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.function.Consumer;

/** Messages of the stop's customer: list, details, create with a phrase, reply and undo. */
@RunWith(RobolectricTestRunner.class)
public class StopMessagesJobTest extends StopActionsSupport {

    private MessagesActivity messages(long stop) throws Exception {
        // Arrives with the back office data left unedited.
        return messages(stop, null);
    }

    private MessagesActivity messages(long stop, Consumer<JsonObject> edit) throws Exception {
        StopActionsActivity actions = arriveAt(stop, edit);
        tap(actions, StopActionsButton.BTN_MESG);
        return next(actions, MessagesActivity.class);
    }

    @Test
    public void listAndDetailsShowTheFollowUpNotesAndMarkTheNotificationViewed() throws Exception {
        // Stop 6001 lists one message whose row shows its text, and the message's details list its
        // follow-up notes.
        MessagesActivity messages = messages(6001);
        ListView list = messages.findViewById(R.id.listMessages);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(shown(list.getAdapter().getView(0, null, list)).contains("Deliver before 8 am"));

        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        MessageDetailsActivity details = next(messages, MessageDetailsActivity.class);
        assertTrue(shown(details.findViewById(R.id.layoutFollowUpNotes)).contains("Office informed"));
        // Opening the details stores a type 205 transaction with 2001 in Long5.
        TransactionDTO viewed = saved(205).get(0);
        assertEquals(2001L, (long) viewed.getLong5());
    }

    @Test
    public void createSavesTheMessageWithThePhraseAsAMessageTransaction() throws Exception {
        MessagesActivity messages = messages(6001);
        menu(messages, R.id.action_createmessage);
        CreateMessageActivity create = next(messages, CreateMessageActivity.class);

        // The phrase item starts PhrasesActivity for a result, and the test launches it from that
        // intent. The row is clicked before the result intent is read, so that intent holds the
        // chosen phrase when receiveResult hands it back to the create screen.
        menu(create, R.id.action_phrase);
        Intent phrasesIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        PhrasesActivity phrases = open(PhrasesActivity.class, phrasesIntent);
        ListView list = phrases.findViewById(R.id.listPhrases);
        View row = list.getAdapter().getView(0, null, list);
        String phrase = ((TextView) row.findViewById(R.id.txtPhrase)).getText().toString();
        list.performItemClick(row, 0, 0);
        shadowOf(create).receiveResult(phrasesIntent, Activity.RESULT_OK, shadowOf(phrases).getResultIntent());
        create.findViewById(R.id.btnSelectFollowUpDate).performClick();
        // Calls onDateSet directly on the shown date picker fragment, passing the month minus one
        // because the picker counts months from 0; for a tomorrow in March it passes 2.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ((DatePickerFragment) dialog(create)).onDateSet(null, tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        menu(create, R.id.action_save);

        // The type 204 transaction carries the phrase in String1 and, in Long7, the id of a
        // ContactDTO whose notes hold the phrase and whose abssolute_id is -1.
        TransactionDTO message = saved(204).get(0);
        assertEquals(phrase, message.getString1());
        ContactDTO contact = DatabaseHelper.getInstance().getContactDBManager().queryForId(message.getLong7());
        assertEquals(phrase, contact.getContactNotes());
        assertEquals(-1L, contact.getAbssolute_id());
    }

    @Test
    public void replyIsSavedAndItsUndoRestoresTheMessage() throws Exception {
        MessagesActivity messages = messages(6002);
        ListView list = messages.findViewById(R.id.listMessages);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        MessageDetailsActivity details = next(messages, MessageDetailsActivity.class);
        menu(details, R.id.action_replymessage);
        ReplyMessageActivity reply = next(details, ReplyMessageActivity.class);
        ((EditText) reply.findViewById(R.id.replyMessage)).setText("Shirts found");
        reply.findViewById(R.id.cbMarkAsCompleted).performClick();
        menu(reply, R.id.action_save);

        // The reply is stored as a type 205 transaction with the text in String2 and, after the
        // completed box was ticked, 4 in Long6.
        TransactionDTO replied = saved(205).get(0);
        assertEquals("Shirts found", replied.getString2());
        assertEquals(4L, (long) replied.getLong6());

        // Saving the reply starts the messages list again, so the list is taken from that new
        // screen.
        messages = next(reply, MessagesActivity.class);
        list = messages.findViewById(R.id.listMessages);
        // Sends the long click straight to the list's listener, then confirms with btnY in the
        // dialog fragment. The undo leaves no type 205 transaction, and the contact with
        // abssolute_id 2002 ends up with no transaction.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        dialogView(messages).findViewById(R.id.btnY).performClick();
        assertTrue(saved(205).isEmpty());
        ContactDTO contact = DatabaseHelper.getInstance().getContactDBManager().queryForEq("abssolute_id", 2002L).get(0);
        assertNull(contact.getTransaction());
    }

    /** A message that the back office sent with its resolution opens its reply marked completed with that resolution. */
    @Test
    public void replyToAResolvedMessageShowsItsResolution() throws Exception {
        // Sets RESO to 1801 on the second contactData entry; the reply screen must then open with
        // the completed box ticked and "Resolved on site" selected.
        MessagesActivity messages = messages(6002, download -> download.getAsJsonArray("contactData").get(1).getAsJsonObject().addProperty("RESO", 1801));
        ListView list = messages.findViewById(R.id.listMessages);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        MessageDetailsActivity details = next(messages, MessageDetailsActivity.class);
        menu(details, R.id.action_replymessage);
        ReplyMessageActivity reply = next(details, ReplyMessageActivity.class);
        assertTrue(((CheckBox) reply.findViewById(R.id.cbMarkAsCompleted)).isChecked());
        assertEquals("Resolved on site", ((Spinner) reply.findViewById(R.id.spinnerResolution)).getSelectedItem().toString());
    }
}
