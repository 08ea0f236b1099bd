/*
 * Shows the current customer's messages in a list and sends taps and long presses either to the
 * create, reply, detail or edit screens or to a yes/no dialog that removes a pending change.
 * refreshData loads the current stop, customer and messages through DatabaseHelper into one
 * MessagesAdapter, which is created on the first call and reused after that. The stop's access
 * mode, combined with RouteAssistantApp's off-cycle flag, decides whether the create action is
 * enabled and whether items can be changed. isQuestionYesNoPopVisible stops onResume and
 * mapObjectToView from reloading while the dialog is open. actionYes and actionNo clear it, and
 * actionYes applies the answer inside one database transaction.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.CustomToast;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

public class MessagesActivity extends BasicActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {
    private static final String TAG = MessagesActivity.class.getName();
    private ListView listView;

    /**
     * True while a delete or undo dialog is showing; onResume and mapObjectToView skip reloading
     * while it is set, and actionYes or actionNo clear it.
     */
    private boolean isQuestionYesNoPopVisible;
    private MenuItem itemCreateMessage;
    /**
     * Stays null until refreshData runs; onPrepareOptionsMenu and both list handlers dereference
     * it, so they depend on onResume having reloaded the data.
     */
    private StopDTO currentStop;
    private MessagesAdapter messagesAdapter;

    public void setQuestionYesNoPopVisible(boolean isQuestionYesNoPopVisible) {
        this.isQuestionYesNoPopVisible = isQuestionYesNoPopVisible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // BasicActivity receives the layout to inflate; any exception is logged and the
            // screen is closed, so it never stays open half-initialised.
            super.onCreate(savedInstanceState,R.layout.activity_messages);
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
            finish();
        }
    }

    @Override
    protected void onResume() {
        // While the dialog is open the list keeps its current rows; actionYes reloads once the
        // answer is applied.
        if(!isQuestionYesNoPopVisible) {
            refreshData();
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is
        // present.
        getMenuInflater().inflate(R.menu.activity_messages_menu, menu);
        // The item is kept so onPrepareOptionsMenu can enable or dim it on each menu refresh.
        itemCreateMessage = menu.findItem(R.id.action_createmessage);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_createmessage) {
            Intent intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // create message should be disabled if Transaction is Completed
        if (!RouteAssistantApp.isOffCycleMode() && currentStop.getAccessMode() == 3) {
            // Outside off-cycle mode with access mode 3, the action is disabled and its icon alpha
            // drops to 70 of 255; mutate() keeps that alpha off other users of the same drawable.
            itemCreateMessage.setEnabled(false);
            Drawable drawable = itemCreateMessage.getIcon();
            drawable.mutate().setAlpha(70);
            itemCreateMessage.setIcon(drawable);
        }
        // The enabled flag is recomputed on every prepare: off-cycle mode enables it for any
        // access mode, and otherwise only access mode 3 disables it.
        itemCreateMessage.setEnabled(!RouteAssistantApp.isOffCycleMode() && currentStop.getAccessMode() == 3 ? false : true);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh Data
     */
    private void refreshData() {
        // get the recordset object form db
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        // Customer and messages are read fresh on every call, so edits made on other screens show
        // up when this activity resumes.
        CustomerDTO customerDTO = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        final List<ContactDTO> messagesList = DatabaseHelper.getInstance().getContactDBManager().getMessages(customerDTO.getId());

        // Only the first call builds the adapter and binds it to the ListView; later calls reuse
        // that adapter and replace only its list.
        if (null == messagesAdapter) {
            messagesAdapter = new MessagesAdapter(getApplicationContext(), this, messagesList);
            listView = (ListView) findViewById(R.id.listMessages);
            listView.setAdapter(messagesAdapter);
        }

        // The adapter's list field is package-visible, so the new rows are swapped in directly
        // before the change is announced.
        messagesAdapter.messagesList = messagesList;

        // runOnUiThread runs the notification immediately when already on the UI thread and posts
        // it otherwise.
        this.runOnUiThread(() -> messagesAdapter.notifyDataSetChanged());
    }

    /**
     * Initialize Views
     */
    @Override
    public void init() {
        // initListeners dereferences listView, so this lookup has to run before it.
        listView = (ListView) findViewById(R.id.listMessages);
    }

    /**
     * Initialize Listeners
     */
    @Override
    public void initListeners() {
        listView.setOnItemClickListener((parent, view, position, id) -> MessagesActivity.this.onItemClickListenerForListView(parent, position));
        listView.setOnItemLongClickListener((parent, view, position, id) -> MessagesActivity.this.onItemLongClickListenerForListView(position));
    }

    /**
     * Stores the pressed contact's ID and loads that contact. A completed-access stop or a
     * transaction with status 2 only shows a toast. Otherwise a delete or undo dialog is offered,
     * and its answer reaches actionYes, which reloads the contact by the stored ID. Returning true
     * consumes the long press.
     */
    private boolean onItemLongClickListenerForListView(int position) {
        RouteAssistantApp.setCurrentContactID(messagesAdapter.getItemId(position));
        ContactDTO contactDTO = DatabaseHelper.getInstance().getContactDBManager().queryForId(RouteAssistantApp.getCurrentContactID());
        // if transaction mode is completed , display a toast
        if (!RouteAssistantApp.isOffCycleMode() && currentStop.getAccessMode() == 3) {
            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgTransactionRouteCompleted));
            return true;
        } else if (contactDTO.getTransaction() != null && contactDTO.getTransaction().getStatus() == 2) {
            // if transaction is waiting to be uploaded show toast
            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgTransactionCancelUpload));
            return true;
        }

        Bundle bundleDialog = new Bundle();
        QuestionYesNoDialog ques = null;
        FragmentManager fragmentManager = MessagesActivity.this.getFragmentManager();
        // Trace: abssolute_id -1 opens the delete dialog; abssolute_id 0 with a type 205
        // transaction opens the undo dialog; abssolute_id 5 without a transaction counts as type
        // 0, so no dialog opens.
        if (contactDTO.getAbssolute_id() < 0) {
            // dialog to delete a message that has not been uploaded yet
            ques = new QuestionYesNoDialog();
            bundleDialog.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
            bundleDialog.putString("PARAM_MESSAGE", getResources().getString(R.string.deleteMessage));
            ques.setArguments(bundleDialog);
            ques.show(fragmentManager, getResources().getString(R.string.deleteMessage));
            // Marking the dialog as open keeps onResume and mapObjectToView from rebuilding the
            // list until the user answers.
            this.setQuestionYesNoPopVisible(true);
        } else if ((contactDTO.getTransaction() != null ? contactDTO.getTransaction().getType() : 0) == 205) {
            // dialog to undo the update of the message
            ques = new QuestionYesNoDialog();
            bundleDialog.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
            bundleDialog.putString("PARAM_MESSAGE", getResources().getString(R.string.undoUpdateMsg));
            ques.setArguments(bundleDialog);
            ques.show(fragmentManager, getResources().getString(R.string.deleteContactPerson));
            this.setQuestionYesNoPopVisible(true);
        }
        refreshData();
        // The ID is read again from the reloaded adapter at the same position; actionYes later
        // loads the contact by this value.
        RouteAssistantApp.setCurrentContactID(messagesAdapter.getItemId(position));
        return true;
    }

    private void onItemClickListenerForListView(AdapterView<?> parent, int position) {

        // getChildCount covers only the rows currently on screen, so only those backgrounds are
        // cleared.
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }

        // Make Action button visible in Action bar
        itemCreateMessage.setVisible(true);

        // The chosen contact ID is stored in RouteAssistantApp before the next screen starts.
        RouteAssistantApp.setCurrentContactID(messagesAdapter.getItemId(position));
        ContactDTO contactDTO = DatabaseHelper.getInstance().getContactDBManager().queryForId(messagesAdapter.getItemId(position));

        Intent intent;
        // Routing trace: with off-cycle mode on or an access mode other than 3, abssolute_id 7
        // with a transaction and a positive follow-up date opens the reply screen. With
        // abssolute_id 7 otherwise, the details screen opens. With abssolute_id 0 or below, the
        // create screen opens with mode "edit". With access mode 3 outside off-cycle mode, the
        // details screen always opens.
        if (RouteAssistantApp.isOffCycleMode() || currentStop.getAccessMode() != 3) {
            if (contactDTO.getAbssolute_id() > 0) {

                if (contactDTO.getTransaction() != null && contactDTO.getFollowUpDate() > 0) {
                    intent = new Intent(getApplicationContext(), ReplyMessageActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), MessageDetailsActivity.class);
                }
            } else {
                intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
                intent.putExtra("mode", "edit");
            }
        } else {
            intent = new Intent(getApplicationContext(), MessageDetailsActivity.class);
        }

        startActivity(intent);
    }

    @Override
    public void mapObjectToView() {
        // Unlike refreshData, this builds a new adapter on each call and replaces the one bound to
        // the ListView.
        if(!isQuestionYesNoPopVisible) {
            final CustomerDTO customerDTO = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
            final List<ContactDTO> messagesList = DatabaseHelper.getInstance().getContactDBManager().getMessages(customerDTO.getId());
            messagesAdapter = new MessagesAdapter(getApplicationContext(), this, messagesList);

            // Refresh the adapter
            messagesAdapter.notifyDataSetChanged();
            listView.setAdapter(messagesAdapter);
        }
    }

    @Override
    public void actionYes() {
        try {
            // Runs in one ORMLite transaction, so a thrown exception rolls back every step. A type
            // 204 transaction deletes the contact, and type 205 restores its notes. In every case
            // the transaction row itself is then deleted. Contacts without a transaction are left
            // unchanged.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                ContactDTO contactDTO = DatabaseHelper.getInstance().getContactDBManager().queryForId(RouteAssistantApp.getCurrentContactID());
                TransactionDTO transactionDTO = contactDTO.getTransaction();
                if (transactionDTO != null) {
                    if (transactionDTO.getType() == 204) {
                        DatabaseHelper.getInstance().getContactDBManager().delete(contactDTO);
                    }
                    if (transactionDTO.getType() == 205) {
                        // The update is undone by copying string10 back into the follow-up notes.
                        // The contact is also unlinked from the transaction before the transaction
                        // row is deleted.
                        contactDTO.setFollowUpNotes(transactionDTO.getString10());
                        contactDTO.setTransaction(null);
                        DatabaseHelper.getInstance().getContactDBManager().update(contactDTO);
                    }
                    DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);
                }
                return null;
            });
            // Runs only if the transaction completed without throwing.
            refreshData();
        } catch (Exception e) { // NOSONAR
            RaLog.e(TAG, "", e);
        }
        // Cleared even after a failure, so later resumes reload the list again.
        this.setQuestionYesNoPopVisible(false);
    }

    @Override
    public void actionNo() {
        // No leaves the data as it was; only the reload block is lifted.
        this.setQuestionYesNoPopVisible(false);
    }

    @Override
    public Object mapViewToObject() {
        // No object is built from the views on this screen.
        return null;
    }
}
