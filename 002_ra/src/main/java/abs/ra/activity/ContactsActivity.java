/*
 * Shows the contact persons list for the current stop and customer. From it the user can open a
 * contact, create one, or undo or delete one through a yes/no dialog. init loads the route, stop
 * and customer by the IDs held in RouteAssistantApp and fills the header, and refreshData reloads
 * the stop and the contact list into a single reused adapter. The chosen contact reaches the other
 * screens and actionYes only through RouteAssistantApp's current contact person ID, so the
 * long-click handler sets it before the dialog opens. actionYes reverses the contact's pending
 * transaction and deletes the contact when its Abssolute_id is zero or below, all in one database
 * transaction.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPersonFunctionDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RouteDTO;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implementing the dialog listener means the yes/no answer comes back to actionYes or actionNo,
 * not to the code that opened the dialog.
 */
public class ContactsActivity extends BasicActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {
    private static final String TAG = ContactsActivity.class.getName();
    private ListView listView;
    private MenuItem item_createContactPerson;
    private TextView txtCustomerName;
    private TextView txtAccountNr;
    RouteDTO currentRoute;
    /**
     * Loaded in init and reloaded in every refreshData, so the access mode checks in the
     * long-click handler and onPrepareOptionsMenu see the stored value as of the last refresh.
     */
    StopDTO stopDTO;
    TransactionDTO transactionDTO;
    CustomerDTO customerDTO;
    /**
     * Created on the first refreshData and reused after that; later refreshes only swap its list.
     */
    private ContactPersonsAdapter contactPersonsAdapter;
    /**
     * While true, onResume and mapObjectToView skip the reload; actionYes and actionNo both reset
     * it to false.
     */
    private boolean isQuestionYesNoPopVisible;


    public boolean isQuestionYesNoPopVisible() {
        return isQuestionYesNoPopVisible;
    }

    public void setQuestionYesNoPopVisible(boolean questionYesNoPopVisible) {
        isQuestionYesNoPopVisible = questionYesNoPopVisible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception from the base setup is logged and the screen is closed, so it never stays
        // open half-initialised.
        try {
            super.onCreate(savedInstanceState, R.layout.activity_contacts);

        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start RoutesActivity", e);
            finish();
        }
    }

    @Override
    protected void onResume() {

        // Reloading here, before the base onResume, makes edits made in the view or create screens
        // show up when the user comes back.
        if (!isQuestionYesNoPopVisible) refreshData();

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void init() {
        listView = (ListView) findViewById(R.id.listContacts);
        txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
        txtAccountNr = (TextView) findViewById(R.id.txtAccountNoHeader);
        // Each lookup uses an ID that RouteAssistantApp already holds; customerDTO is used on the
        // next lines without a check, so a customer row must exist for the current customer ID.
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        stopDTO = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        customerDTO = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        txtCustomerName.setText(customerDTO.getCustomerName());
        txtAccountNr.setText(String.valueOf(customerDTO.getCustomerNumber()));

    }

    @Override
    public void initListeners() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows currently laid out are children of the list, so this clears the
                // highlight on visible rows, not on every item.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }
                // item_createContactPerson is assigned in onCreateOptionsMenu, so this click
                // relies on the menu having been created first.
                item_createContactPerson.setVisible(true);
                // ViewContactPersonActivity is started without extras, so the stored current ID is
                // how it knows which contact to show.
                RouteAssistantApp.setCurrentContactPersonID(contactPersonsAdapter.getItemId(position));

                Intent newActivityIntent = new Intent(getApplicationContext(), ViewContactPersonActivity.class);
                startActivity(newActivityIntent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                //check route status if completed
                if (!RouteAssistantApp.isOffCycleMode()) {
                    // Outside off-cycle mode, a stop with access mode 3 shows a toast and consumes
                    // the long click with no dialog.
                    if (stopDTO.getAccessMode() == 3) {

                        CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgTransactionRouteCompleted));
                        return true;

                    }
                }

                // Set before the query because the query reads the ID back from RouteAssistantApp.
                RouteAssistantApp.setCurrentContactPersonID(contactPersonsAdapter.getItemId(position));
                ContactPersonDTO contactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(RouteAssistantApp.getCurrentContactPersonID());


                if (contactPerson.getTransaction() != null) {
                    // A contact whose transaction has status 2 is also blocked with a toast.
                    if (contactPerson.getTransaction().getStatus() == 2) {
                        CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgTransactionCancelUpload));
                        return true;

                    }
                }

                FragmentManager fragmentManager = getFragmentManager();
                QuestionYesNoDialog questionYesNo;
                Bundle bundle = new Bundle();

                // An Abssolute_id of zero or below leads to a delete dialog only when no
                // replacement or linked transaction exists. The replacement check comes first, so
                // if both exist only the replacement warning shows.
                if (contactPerson.getAbssolute_id() <= 0) {
                    TransactionDTO linkedTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getLinkedTransaction(contactPerson.getId());
                    TransactionDTO replaceTx = DatabaseHelper.getInstance().getTransactionDBManager().getReplacementTransaction(contactPerson.getId());
                    if (replaceTx != null) {
                        CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.WarningDeleteReplaced));

                    } else if (linkedTransaction != null) {
                        CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgContactLinkedTrans));
                    } else {
                        questionYesNo = new QuestionYesNoDialog();
                        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
                        bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.deleteContactPersonMsg2));
                        questionYesNo.setArguments(bundle);
                        questionYesNo.show(fragmentManager, getResources().getString(R.string.deleteContactPerson));
                    }
                } else if (contactPerson.getTransaction() != null) {
                    questionYesNo = new QuestionYesNoDialog();
                    if (contactPerson.getTransaction().getType() == 215) {
                        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
                        bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.undoUpdateMsg));
                    } else if (contactPerson.getTransaction().getType() == 216) {
                        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
                        bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.undoReplacementMsg));

                    }

                    questionYesNo.setArguments(bundle);
                    questionYesNo.show(fragmentManager, getResources().getString(R.string.deleteContactPerson));


                }
                // The dialog is still open here; the user's answer is handled later in actionYes,
                // which refreshes again.
                refreshData();
                // Stores the id of the contact row just loaded, which actionYes reads back once
                // the user confirms.
                RouteAssistantApp.setCurrentContactPersonID(contactPerson.getId());

                return true;
            }
        });

    }

    @Override
    public void mapObjectToView() {
        if (!isQuestionYesNoPopVisible) refreshData();
    }

    private void refreshData() {
        stopDTO = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        List<ContactPersonDTO> contactPersonsList = DatabaseHelper.getInstance().getContactPersonDbMgr().getContactPersons();

        // The first call creates and binds the adapter; later calls replace its list field
        // directly and rely on the notify below to redraw.
        if (contactPersonsAdapter == null) {
            contactPersonsAdapter = new ContactPersonsAdapter(getApplicationContext(), this, contactPersonsList);
            listView = (ListView) findViewById(R.id.listContacts);
            listView.setAdapter(contactPersonsAdapter);
        }
        contactPersonsAdapter.contactPersonsList = contactPersonsList;


        // Posting through runOnUiThread lets refreshData be called from any thread; on the UI
        // thread the notify runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contactPersonsAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_contactpersons_menu, menu);
        // Kept so the click handler and onPrepareOptionsMenu can change this item's visibility and
        // enabled state.
        item_createContactPerson = menu.findItem(R.id.action_create);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_create) {
            Intent newActivityIntent = new Intent(getApplicationContext(), CreateContactPersonActivity.class);
            startActivity(newActivityIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //disable action create if completed
        if (!RouteAssistantApp.isOffCycleMode()) {
            if (stopDTO.getAccessMode() == 3) {
                item_createContactPerson.setEnabled(false);
                Drawable myDrawable = item_createContactPerson.getIcon();
                // mutate() keeps the dimming from changing other users of the same drawable; 70 of
                // 255 leaves the icon at about 27% opacity.
                myDrawable.mutate().setAlpha(70);
                item_createContactPerson.setIcon(myDrawable);

            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void actionYes() {
        try {
            // All updates and deletes below commit together or roll back if call throws; the
            // exception is logged and the list is refreshed anyway.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),

                    new Callable<Void>() {
                        public Void call() throws Exception {

                            // Reads the contact chosen in the long-click handler through the
                            // stored current ID.
                            ContactPersonDTO contactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(RouteAssistantApp.getCurrentContactPersonID());
                            TransactionDTO trans = contactPerson.getTransaction();
                            if (trans != null) {

                                // For type 215 the contact's name, phone, mobile, email and
                                // function are restored from the transaction's fields. The contact
                                // is detached and updated before the transaction row is deleted.
                                if (trans.getType() == 215) {
                                    //reverse changes
                                    contactPerson.setName(trans.getString5());
                                    contactPerson.setPhoneNumber(trans.getString6());
                                    contactPerson.setMobileNumber(trans.getString7());
                                    contactPerson.setEmail(trans.getString8());
                                    contactPerson.setContactPersonFunction((ContactPersonFunctionDTO) DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().queryForId(trans.getLong3()));
                                    contactPerson.setTransaction(null);
                                    DatabaseHelper.getInstance().getContactPersonDbMgr().update(contactPerson);
                                    //remove transaction
                                    DatabaseHelper.getInstance().getTransactionDBManager().delete(trans);
                                }
                                // For type 216 only the link is cleared and the transaction
                                // deleted; the contact's fields stay as they are.
                                if (trans.getType() == 216) {
                                    //reverse changes
                                    contactPerson.setTransaction(null);
                                    DatabaseHelper.getInstance().getContactPersonDbMgr().update(contactPerson);
                                    //remove transaction
                                    DatabaseHelper.getInstance().getTransactionDBManager().delete(trans);
                                }
                            }

                            // This runs after any undo, so a contact with Abssolute_id zero or
                            // below is removed outright, while one with a positive id is kept.
                            if (contactPerson.getAbssolute_id() <= 0) {
                                DatabaseHelper.getInstance().getContactPersonDbMgr().delete(contactPerson);
                            }

                            return null;
                        }
                    }
            );

        } catch (Exception e) {
            RaLog.e(TAG, "Error deleting contact Person", e);
        }
        refreshData();

        // Clearing the flag lets onResume and mapObjectToView reload the list again.
        setQuestionYesNoPopVisible(false);
    }

    @Override
    public void actionNo() {
        // Declining changes no data; only the flag is cleared.
        setQuestionYesNoPopVisible(false);
    }

    @Override
    public Object mapViewToObject() {
        // Nothing is read back from the views on this screen.
        return null;
    }
}
