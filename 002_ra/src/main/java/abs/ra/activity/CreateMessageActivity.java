/*
 * Lets the user write a contact message for the current customer by choosing a contact person, a
 * category, a cause and a follow-up date, and stores it as a contact record with a linked
 * transaction record. onCreate binds the views and loads the stop, the route, the customer and, in
 * "edit" mode, the existing contact. It then fills the three spinners from the database. The text
 * listener, the spinner listeners and the date picker each recompute whether the Save menu item is
 * enabled. Save copies the form into the contact, creates or updates the transaction depending on
 * the mode extra, writes the contact or a wearer, and closes the screen.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactCategoryDTO;
import abs.ra.dao.ContactCauseDTO;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPhraseDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;
import abs.ra.fragment.DatePickerFragment;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.time.LocalDate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class CreateMessageActivity extends Activity {
    private static final String TAG = CreateMessageActivity.class.getName();
    /**
     * Filtered contact persons; index i matches spinnerContactPerson position i, which Save relies
     * on to map the selection back to a DTO.
     */
    private List<ContactPersonDTO> contactPersonsList;
    /**
     * Categories in query order; the category adapter is built from their descriptions in the same
     * order, so spinner positions line up with this list.
     */
    private List<ContactCategoryDTO> contactCategoriesList;
    private ArrayAdapter<String> aaContactCategory;
    private ArrayAdapter<String> daContactPerson;
    private ArrayAdapter<String> daCause;

    /**
     * Read once from the intent extra "mode"; stays null when no extras are passed, and null takes
     * the new-message branch everywhere.
     */
    private String mode;

    private Spinner spinnerContactPerson, spinnerCategory, spinnerCause;
    private TextView txtCustomerName, txtCustomerNr, txtFollowUpDate, txtCause;

    private ImageButton btnSelectFollowUpDate;

    private DatePickerFragment datePickerFragment;

    private StopDTO currentStop;
    private List<ContactPhraseDTO> phrasesList;
    private RouteDTO currentRoute;
    private CustomerDTO currentCustomer;
    private ContactDTO currentContact;
    private List<ContactCauseDTO> contactCauseList;
    /**
     * Follow-up date as produced by ABSDateUtils.fromLocalDateToLong; stays 0 until a date is
     * picked or loaded in edit mode, and Save is only enabled while it is above 0.
     */
    private long followUpDate;
    private TransactionDTO transactionDTO;
    /**
     * Set by createNewMessageTransaction and updateNewMessageTransaction when they catch an
     * exception; those methods report failure only through this flag, so Save resets it before
     * calling them and reads it afterwards.
     */
    private boolean transactionFailed = false;

    private EditText editMessage;
    private MenuItem itemSave;
    /**
     * Mirrors the last value passed to itemSaveEnabled; onPrepareOptionsMenu resets the Save item
     * to disabled only while this is false.
     */
    private boolean somethingChanged = false;
    /**
     * Maps each required input to the message shown when it is empty; it is checked by
     * Utils.areAllRequiredFieldsFilled on Save.
     */
    private Map<EditText, String> requiredFields;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createmessage);
        // initViewAndData must run first because it binds the views and creates
        // datePickerFragment, which initListeners and createRequiredFieldsMap then use.
        initViewAndData();
        initListeners();
        createRequiredFieldsMap();
    }

    /**
     * Loads the current stop, route, customer and, in edit mode, contact by the IDs held in
     * RouteAssistantApp, rebuilds the three spinners and loads the phrases. It then preselects the
     * form from the stored contact in edit mode; otherwise it preselects only the contact person
     * named on the stop.
     */
    private void refreshData() {

        try {
            // The lookups run in one ORMLite transaction. Any exception is only logged, so the
            // fields keep their previous values (null on first load) and the population steps
            // below still run.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {

                @Override
                public Void call() {
                    currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
                    currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

                    currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

                    if ("edit".equals(mode)) {
                        currentContact = DatabaseHelper.getInstance().getContactDBManager().queryForId(RouteAssistantApp.getCurrentContactID());
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }

        // The adapters must exist before the selection code below looks up positions by name or
        // description.
        populateContactCategory();
        populateContactPerson();
        populateContactCause();

        phrasesList = DatabaseHelper.getInstance().getContactPhraseDBManager().getAllPhrases();

        if ("edit".equals(mode) && currentContact != null) {
            if (currentContact.getContactPerson() != null && currentContact.getContactPerson().getName() != null) {
                int postion = daContactPerson.getPosition(currentContact.getContactPerson().getName());
                spinnerContactPerson.setSelection(postion);
            }

            if (currentContact.getCategory() != null && currentContact.getCategory().getDescription() != null) {
                int postion = aaContactCategory.getPosition(currentContact.getCategory().getDescription());
                spinnerCategory.setSelection(postion);
            }

            if (currentContact.getCause() != null && currentContact.getCause().getDescription() != null) {
                int postion = daCause.getPosition(currentContact.getCause().getDescription());
                spinnerCause.setSelection(postion);
            }

            // The stored follow-up date is loaded only when the contact already has a linked
            // transaction. Otherwise followUpDate stays 0, and a date must be chosen before Save
            // can be enabled.
            if (currentContact.getTransaction() != null) {
                followUpDate = currentContact.getFollowUpDate();

                // Shows the short day name followed by the date formatted per device settings, the
                // same format onDateChangedDatePickerFragment uses.
                txtFollowUpDate.setText(ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(followUpDate)) + " " + ABSDateUtils.formatDateUsingDeviceSettings(this, ABSDateUtils.fromLongToLocalDate(followUpDate).atStartOfDay(), false));
            }

            editMessage.setText(currentContact.getContactNotes());
            // Moves the cursor to the end so typing and inserted phrases continue after the
            // existing notes.
            editMessage.setSelection(editMessage.getText().length());
        } else {
            // For a new message or a wearer transfer, only the contact person is preselected,
            // using the name stored on the stop.
            if (currentStop != null && currentStop.getContactPersonName() != null) {
                int postion = daContactPerson.getPosition(currentStop.getContactPersonName());
                spinnerContactPerson.setSelection(postion);
            }

        }
    }

    /**
     * Builds the cause spinner from all causes in list order, so spinner position i is
     * contactCauseList element i. With no causes, the spinner and its label become INVISIBLE
     * (still taking layout space) and daCause is not assigned.
     */
    private void populateContactCause() {
        contactCauseList = DatabaseHelper.getInstance().getContactCauseDBManager().getAllContactCauses();
        List<String> contactCauseDescList = new ArrayList<String>();
        for (ContactCauseDTO cause : contactCauseList) {
            contactCauseDescList.add(cause.getDescription());
        }
        if (contactCauseDescList.size() > 0) {
            daCause = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, contactCauseDescList);
            daCause.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCause.setAdapter(daCause);
        } else {
            spinnerCause.setVisibility(View.INVISIBLE);
            txtCause.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Builds contactPersonsList from all contact persons except those filtered below, then a name
     * adapter in the same order. Unlike causes, an empty list still gets an empty adapter; Save
     * then stays disabled because every enable check requires contactPersonsList.size() > 0.
     */
    private void populateContactPerson() {

        contactPersonsList = new ArrayList<ContactPersonDTO>();
        for (ContactPersonDTO onecontactPerson : DatabaseHelper.getInstance().getContactPersonDbMgr().getContactPersons()) {
            // contact persons with a transaction of type 216 are left out
            if(onecontactPerson.getTransaction() == null || (onecontactPerson.getTransaction() !=null && onecontactPerson.getTransaction().getType().intValue() != 216)) {
                contactPersonsList.add(onecontactPerson);
            }
        }


        List<String> contactPersonNameList = new ArrayList<String>();
        for (ContactPersonDTO contactPerson : contactPersonsList) {
            contactPersonNameList.add(contactPerson.getName());
        }
        daContactPerson = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, contactPersonNameList);
        daContactPerson.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerContactPerson.setAdapter(daContactPerson);
    }

    /**
     * Reloads the categories and rebinds the category spinner. It also fills the customer name and
     * number labels from currentCustomer, so the customer lookup in refreshData must have run
     * first.
     */
    private void populateContactCategory() {
        contactCategoriesList = DatabaseHelper.getInstance().getContactCategoryDBManager().getAllContactCategories();

        aaContactCategory = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getContactCategoryDescList());
        aaContactCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(aaContactCategory);

        txtCustomerName.setText(currentCustomer.getCustomerName());
        txtCustomerNr.setText(String.valueOf(currentCustomer.getCustomerNumber()));
    }

    /**
     * Returns the descriptions in the same order as contactCategoriesList; an empty category list
     * gives an empty spinner.
     */
    private List<String> getContactCategoryDescList() {
        List<String> contactCategoriesDescList = new ArrayList<String>();
        for (ContactCategoryDTO contactCategory : contactCategoriesList) {
            contactCategoriesDescList.add(contactCategory.getDescription());
        }
        return contactCategoriesDescList;
    }


    /**
     * Reads the mode extra and sets the title ("edit" and "wearerTransfer" get their own titles,
     * and any other mode keeps the default). It then binds the views, creates the date picker and
     * calls refreshData, which needs the bound views.
     */
    private void initViewAndData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getString("mode");
        }
        if ("edit".equals(mode)) {
            setTitle(getString(R.string.titleEditMessage));
        } else if ("wearerTransfer".equals(mode)) {
            setTitle(getString(R.string.titleWearerTransfer));
        }
        editMessage = (EditText) findViewById(R.id.editMessage);

        txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        txtCustomerNr = (TextView) findViewById(R.id.customerNr);
        spinnerContactPerson = (Spinner) findViewById(R.id.spinnerContactPerson);
        spinnerCategory = (Spinner) findViewById(R.id.spinnerCategory);
        spinnerCause = (Spinner) findViewById(R.id.spinnerCause);

        btnSelectFollowUpDate = (ImageButton) findViewById(R.id.btnSelectFollowUpDate);
        txtFollowUpDate = (TextView) findViewById(R.id.txtFollowUpDate);
        txtCause = (TextView) findViewById(R.id.txtCause);

        // Created once and reused for every date pick; showDatePicketFragment checks isAdded
        // before showing it.
        datePickerFragment = new DatePickerFragment();

        refreshData();
    }

    /**
     * Every listener here recomputes the same Save condition: the message is non-empty, there is
     * at least one selectable contact person, and followUpDate is above 0. Changing any input
     * re-evaluates the condition, so Save follows the current form state.
     */
    private void initListeners() {
        datePickerFragment.setDatePickerListener((year, month, day) -> onDateChangedDatePickerFragment(year, month, day));
        btnSelectFollowUpDate.setOnClickListener(v -> showDatePicketFragment());

        editMessage.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                itemSaveEnabled(editMessage.getText() != null && !editMessage.getText().toString().equals("") && contactPersonsList.size() > 0 && followUpDate > 0);
            }
        });
        spinnerContactPerson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                itemSaveEnabled(editMessage.getText() != null && !editMessage.getText().toString().equals("") && contactPersonsList.size() > 0 && followUpDate > 0);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                itemSaveEnabled(editMessage.getText() != null && !editMessage.getText().toString().equals("") && contactPersonsList.size() > 0 && followUpDate > 0);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerCause.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                itemSaveEnabled(editMessage.getText() != null && !editMessage.getText().toString().equals("") && contactPersonsList.size() > 0 && followUpDate > 0);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Accepts only today or later: LocalDate.compareTo returns a negative value for an earlier
     * date, so > -1 means not before today. Example: picking yesterday shows the toast and keeps
     * the previous followUpDate (0 if none), so Save stays disabled unless a date was set earlier.
     */
    private void onDateChangedDatePickerFragment(int year, int month, int day) {
        LocalDate fillDate = LocalDate.of(year, month, day);

        if (fillDate.compareTo(LocalDate.now()) > -1) {
            txtFollowUpDate.setText(ABSDateUtils.getDayNameShortOfWeek(fillDate) + " " + ABSDateUtils.formatDateUsingDeviceSettings(this, fillDate.atStartOfDay(), false));
            followUpDate = ABSDateUtils.fromLocalDateToLong(fillDate);
        } else {
            CustomToast.showLong(getApplicationContext(), getString(R.string.msgDateCanotBeInThePast));
        }
        itemSaveEnabled(editMessage.getText() != null && !editMessage.getText().toString().equals("") && contactPersonsList.size() > 0 && followUpDate > 0 ? true : false);

    }

    /**
     * Repeated taps while the picker is showing do not add the fragment a second time.
     */
    private void showDatePicketFragment() {
        if (!datePickerFragment.isAdded()) {
            datePickerFragment.show(getFragmentManager(), "datePicker");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getMenuInflater().inflate(R.menu.activity_createmessage_menu, menu);
        return true;
    }


    /**
     * The phrase item opens PhrasesActivity with request code 1, and onActivityResult inserts its
     * result. Save validates the form, copies it into currentContact and persists it according to
     * the mode.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_phrase:
                Intent intent = new Intent(getApplicationContext(), PhrasesActivity.class);
                startActivityForResult(intent, 1);
                return true;

            case R.id.action_save:

                // Returns false without saving when a required field fails
                // Utils.areAllRequiredFieldsFilled; the only required field is the message text.
                if (!Utils.areAllRequiredFieldsFilled(requiredFields)) {
                    return false;
                }
                ContactPersonDTO contactPerson = null;
                int contactPersonPosition = spinnerContactPerson.getSelectedItemPosition();
                // Spinner positions map directly to list indexes. The bounds check leaves the DTO
                // null when nothing is selected (position -1) or the list is shorter, and a null
                // value leaves the contact's existing field unchanged below.
                if (contactPersonPosition >= 0 && contactPersonsList.size() > contactPersonPosition) {
                    contactPerson = contactPersonsList.get(contactPersonPosition);
                }

                ContactCategoryDTO category = null;
                int categoryPosition = spinnerCategory.getSelectedItemPosition();
                if (categoryPosition >= 0 && contactCategoriesList.size() > categoryPosition) {
                    category = contactCategoriesList.get(categoryPosition);
                }

                ContactCauseDTO cause = null;
                int causePosition = spinnerCause.getSelectedItemPosition();
                if (causePosition >= 0 && contactCauseList.size() > causePosition) {
                    cause = contactCauseList.get(causePosition);
                }

                // New messages and wearer transfers start from a fresh ContactDTO. In edit mode
                // the loaded contact is reused, so its id and the fields not set here are kept.
                if (currentContact == null) {
                    currentContact = new ContactDTO();
                }

                currentContact.setContactNotes(editMessage.getText().toString());
                currentContact.setCustomer_id(currentCustomer.getId());
                // The absolute id and number are set to -1 and newDate to today on every save,
                // edits included.
                currentContact.setAbssolute_id(-1L);
                currentContact.setNewDate(ABSDateUtils.fromLocalDateToLong(LocalDate.now()));
                currentContact.setNumber((long) -1);
                currentContact.setPriority(1);

                if (contactPerson != null) {
                    currentContact.setContactPerson(contactPerson);
                }
                if (category != null) {
                    currentContact.setCategory(category);
                }
                currentContact.setStatus(1);
                if (cause != null) {
                    currentContact.setCause(cause);
                }
                currentContact.setMessageViewed(true);
                currentContact.setFollowUpDate(followUpDate);

                // The flag is a field, so it must be reset here or a failure from an earlier Save
                // attempt would still be reported.
                transactionFailed = false;
                if ("edit".equals(mode)) {
                    // In edit mode an existing linked transaction is updated in place. When there
                    // is none, a new one is created and linked to the contact before the contact
                    // update.
                    if ((transactionDTO = currentContact.getTransaction()) != null) {
                        updateNewMessageTransaction();
                    } else {
                        createNewMessageTransaction();
                    }
                    if (transactionFailed) {
                        CustomToast.showLong(getApplicationContext(), R.string.CODE_UNEXPECTED);
                        return true;
                    }
                    // Runs only after the transaction step succeeded, so the contact is written
                    // together with any newly linked transaction.
                    DatabaseHelper.getInstance().getContactDBManager().update(currentContact);
                } else if ("wearerTransfer".equals(mode)) {
                    // Wearer transfer stores only the transaction and the wearer's link to it;
                    // currentContact itself is not written in this branch.
                    createNewMessageTransaction();
                    if (transactionFailed) {
                        CustomToast.showLong(getApplicationContext(), R.string.CODE_UNEXPECTED);
                        return true;
                    }
                } else {
                    try {
                        // For a new message the contact is created first so its id is available
                        // for the transaction's long7, then updated to store the transaction link.
                        // Throwing on a failed transaction makes ORMLite roll back the created
                        // contact as well.
                        TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {

                            public Void call() throws Exception {
                                DatabaseHelper.getInstance().getContactDBManager().create(currentContact);
                                createNewMessageTransaction();
                                if (transactionFailed) {
                                    throw new IllegalStateException("message transaction not created");
                                }
                                DatabaseHelper.getInstance().getContactDBManager().update(currentContact);
                                return null;
                            }
                        });
                    } catch (Exception e) {
                        RaLog.e(TAG, "", e);
                        CustomToast.showLong(getApplicationContext(), R.string.CODE_UNEXPECTED);
                        return true;
                    }
                }

                // The keyboard and the screen are closed only after a successful save; each
                // failure branch above returns early and keeps the screen open.
                Utils.closeKeyboard(this);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Any returned intent is treated as a picked phrase, whatever the requestCode and resultCode;
     * the phrase is read from the "someValue" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            String someValue = data.getStringExtra("someValue");
            insertPhrase(someValue);
        }
    }

    /**
     * Inserts the phrase at the selection start, or at 0 when there is no selection (-1), then
     * moves the cursor to the end. Example: text "abc" with the cursor after "a" and phrase "X"
     * gives "aXbc" with the cursor at 4. setText also fires the TextWatcher, so the Save state is
     * refreshed.
     */
    public void insertPhrase(String phrase) {
        String message = editMessage.getText().toString();
        int cursorPosition = editMessage.getSelectionStart();
        if (cursorPosition < 0) {
            cursorPosition = 0;
        }

        StringBuilder newMessage = new StringBuilder(message);
        newMessage.insert(cursorPosition, phrase);
        editMessage.setText(newMessage.toString());
        editMessage.setSelection(editMessage.getText().length());
    }

    /**
     * Builds and stores a transaction from the contact. In wearerTransfer mode the type is 350
     * with status 0, otherwise 204 with status 1. getContactPerson() is dereferenced without a
     * check, so a missing person throws; the exception is logged and transactionFailed is set.
     */
    private void createNewMessageTransaction() {
        try {
            transactionDTO = new TransactionDTO();
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setStatus("wearerTransfer".equals(mode) ? 0 : 1);
            transactionDTO.setType("wearerTransfer".equals(mode) ? 350 : 204);
            transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            transactionDTO.setRouteDto(currentRoute);
            // In off-cycle mode no stop is attached to the transaction.
            if (!RouteAssistantApp.isOffCycleMode()) {
                transactionDTO.setStopID(currentStop.getOriginal_id());
                transactionDTO.setStopDto(currentStop);
            }
            transactionDTO.setCustomerID(currentCustomer.getId());
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transactionDTO.setLong1(currentContact.getContactPerson().getId());
            if (currentContact.getCategory() != null) {
                transactionDTO.setLong2(currentContact.getCategory().getContactCategoryID());
            }
            if (currentContact.getCause() != null) {
                transactionDTO.setLong3(currentContact.getCause().getContactCauseID());
            }
            // long7 gets the contact id only outside wearer transfer, because in that mode the
            // contact is not created and has no stored id.
            if (!"wearerTransfer".equals(mode)) {
                transactionDTO.setLong7(currentContact.getId());
            }
            transactionDTO.setLong8(currentContact.getContactPerson().getAbssolute_id());
            transactionDTO.setString1(currentContact.getContactNotes());
            transactionDTO.setLongDate1(followUpDate);

            WearerDTO wearer = null;
            if ("wearerTransfer".equals(mode)) {
                // The wearer is loaded by the app's current wearer id, and its id, number and full
                // name are copied into the transaction.
                wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
                transactionDTO.setWearerDto(wearer);
                transactionDTO.setWearerID(wearer.getWearerID());
                transactionDTO.setLong10(wearer.getWearerNumber());
                transactionDTO.setString2(wearer.getFullName());
            }
            // The transaction is created before it is linked, so the wearer update below, or the
            // caller's contact update, refers to a stored row.
            DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);

            if ("wearerTransfer".equals(mode) && wearer != null) {
                wearer.setTransaction(transactionDTO);
                DatabaseHelper.getInstance().getWearerDBMgr().update(wearer);
            } else {
                // Outside wearer transfer the link is only set in memory here; the caller's
                // contact create or update persists it.
                currentContact.setTransaction(transactionDTO);
            }

        } catch (Exception e) {
            RaLog.e(TAG, "", e);
            transactionFailed = true;
        }
    }

    /**
     * Refreshes the existing transaction's timestamp, user and contact-derived fields from
     * currentContact and writes it in its own ORMLite transaction. Type, status, route, stop and
     * customer are left as stored. Failures both while copying and while writing are reported only
     * through transactionFailed.
     */
    private void updateNewMessageTransaction() {
        try {
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setLong1(currentContact.getContactPerson().getId());
            if (currentContact.getCategory() != null) {
                transactionDTO.setLong2(currentContact.getCategory().getContactCategoryID());
            }
            if (currentContact.getCause() != null) {
                transactionDTO.setLong3(currentContact.getCause().getContactCauseID());
            }
            transactionDTO.setLong7(currentContact.getId());
            transactionDTO.setLong8(currentContact.getContactPerson().getAbssolute_id());
            transactionDTO.setString1(currentContact.getContactNotes());
            transactionDTO.setLongDate1(followUpDate);

            try {
                TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {

                    public Void call() throws Exception {
                        DatabaseHelper.getInstance().getTransactionDBManager().update(transactionDTO);
                        return null;
                    }
                });
            } catch (Exception e) {
                RaLog.e(TransactionDBManager.class.getName(), "exception during update New Message Transaction", e);
                transactionFailed = true;
            }
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
            transactionFailed = true;
        }
    }

    /**
     * Captures the Save item for itemSaveEnabled and starts it disabled while nothing has enabled
     * it. Once somethingChanged is true, a later menu preparation keeps the current state. The
     * phrase item is hidden when no phrases were loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (!somethingChanged) {
            MenuItem itemSave = menu.findItem(R.id.action_save);
            this.itemSave = itemSave;
            itemSaveEnabled(false);
        }
        if (phrasesList.size() <= 0) {
            menu.findItem(R.id.action_phrase).setVisible(false);
        }
        return true;
    }

    /**
     * Enables or disables Save and dims its icon: alpha 255 when enabled, 70 when disabled.
     * mutate() gives this drawable its own state, so the alpha change does not affect other uses
     * of the same icon resource.
     */
    private void itemSaveEnabled(boolean value) {
        itemSave.setEnabled(value);
        somethingChanged = value;
        final Drawable drawable = itemSave.getIcon();
        drawable.mutate().setAlpha(value ? 255 : 70);
        itemSave.setIcon(drawable);
    }

    /**
     * Only the message text is checked here; the contact person and date conditions are enforced
     * through Save enablement in the listeners.
     */
    private void createRequiredFieldsMap() {
        requiredFields = new LinkedHashMap<>();
        requiredFields.put(editMessage, getResources().getString(R.string.msgEmptyMessage));
    }
}
