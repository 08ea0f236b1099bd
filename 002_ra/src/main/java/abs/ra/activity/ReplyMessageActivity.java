/*
 * Shows one contact loaded by the app-wide current contact ID and lets the user write a follow-up
 * reply, pick a contact person and optionally a resolution, then saves it as a contact update plus
 * a linked transaction record. onCreate binds views, loads the contact, fills the spinners, the
 * phrase list and the follow-up note history; onResume reloads contact, stop, route and customer
 * inside one database transaction and fills the header. The save menu item stays disabled until
 * the reply text differs from the stored follow-up notes. Saving goes straight through when "mark
 * as completed" is checked, otherwise a yes/no dialog decides, with its answer arriving in
 * actionYes or actionNo. The first save creates a transaction; later saves update the one already
 * linked to the contact.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactFollowUpNoteDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPhraseDTO;
import abs.ra.dao.ContactResolutionDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.UIFactory;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the dialog listener so the leave-open warning shown from the save action reports its
 * answer back through actionYes and actionNo.
 */
public class ReplyMessageActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener
{
	private Spinner spinnerResolution, spContactPerson;
	CustomerDTO currentCustomer;
	RouteDTO currentRoute;
	StopDTO currentStop;
	ContactDTO currentContact;
	private static final String TAG = StopDetailsActivity.class.getName();
	private TextView txtCustomerName, txtCustomerNr, txtCallNr, txtFollowUpDate, txtCategory, txtMessage, txtPrio;
	private EditText editMessage;
	Resources res;
	private TextView txtResolution;
	private CheckBox cbMarkAsCompleted;
	/**
	 * Set only in replyMessageTransactions, from the resolution spinner position at save time.
	 */
	ContactResolutionDTO selectedResolution;
	/**
	 * Held as a field because the database lambdas in the create and update methods read it; it is
	 * either a fresh record or the contact's linked one.
	 */
	private TransactionDTO transactionDTO;
	private boolean transactionFailed = false;
	/**
	 * Filtered list kept in the same order as the contact-person spinner adapter, so a spinner
	 * position indexes straight into it.
	 */
	List<ContactPersonDTO> contactPersonsList;
	ArrayAdapter<String> daContactPerson;
	ArrayAdapter<String> aaResolution;
	/**
	 * Null until the options menu is created; enableItemSave and disableItemSave depend on it
	 * being set.
	 */
	MenuItem itemSave;
	/**
	 * Stays null until populateContactResolution runs; the checkbox listener uses that null to
	 * load resolutions lazily on first check.
	 */
	List<ContactResolutionDTO> contactResolutionList;
	private LinearLayout layoutFollowUpNotes;
	private TextView txtFollowUpNotes;
	/**
	 * Snapshot of the stored follow-up notes taken in refreshData before any edit, later written
	 * to string10 of a newly created transaction.
	 */
	String prevFollowUpNotes;
    /**
     * Read in onPrepareOptionsMenu to hide the phrase action when there are no phrases.
     */
    List<ContactPhraseDTO> phrasesList;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_replymessage);
		// Views and lists must exist before listeners are attached, because the listeners read
		// contactPersonsList, currentContact and the spinners.
		initViewsAndData();
		initListeners();
	}

	private void initViewsAndData() {
        txtCustomerName = findViewById(R.id.txtCustomerName);
        txtCustomerNr = findViewById(R.id.customerNr);
        txtCallNr = findViewById(R.id.callNr);
        txtFollowUpDate = findViewById(R.id.date);
        txtCategory = findViewById(R.id.category);
        txtMessage = findViewById(R.id.message);
        txtPrio = findViewById(R.id.prio);
        editMessage = findViewById(R.id.replyMessage);
        spinnerResolution = findViewById(R.id.spinnerResolution);
        spContactPerson = findViewById(R.id.spContactPerson);
        txtResolution = findViewById(R.id.txtResolution);
        cbMarkAsCompleted = findViewById(R.id.cbMarkAsCompleted);
        txtFollowUpNotes = findViewById(R.id.txtFollowUpNotes);
        layoutFollowUpNotes = findViewById(R.id.layoutFollowUpNotes);
        res = getResources();
        // Loaded again in refreshData on every resume, so the field is replaced after this first
        // read.
        currentContact = DatabaseHelper.getInstance().getContactDBManager().queryForId(RouteAssistantApp.getCurrentContactID());

        // Resolutions are only loaded up front when the contact already has one; otherwise they
        // are loaded when the checkbox is first checked or the user answers No.
        if (currentContact.getResolution()!=null) {
            cbMarkAsCompleted.setChecked(true);
            populateContactResolution();
        }

        populateContactPerson();

        phrasesList = DatabaseHelper.getInstance().getContactPhraseDBManager().getAllPhrases();

        if (currentContact != null) {

            if (currentContact.getResolution() != null && currentContact.getResolution().getDescription() != null) {
                if (aaResolution != null) {
                    // Matches by description text, so the spinner position is the first resolution
                    // whose description equals the contact's.
                    int spinnerPosition = aaResolution.getPosition(currentContact.getResolution().getDescription());
                    spinnerResolution.setSelection(spinnerPosition);
                }
            }
            // Prefills the reply with string2 of the contact's linked transaction, which is where
            // the create and update methods store the follow-up notes.
            String followUpNotes = "";
            if (currentContact.getTransaction() != null) {
                followUpNotes = currentContact.getTransaction().getString2();
            }
            editMessage.setText(followUpNotes);
            // Puts the cursor at the end so a phrase picked later is appended unless the user
            // moves the cursor first.
            editMessage.setSelection(editMessage.getText().length());
            showFollowUpNotes();
        }
	}

	private void showFollowUpNotes()
	{
		// Notes are looked up by the contact's abssolute_id; views are appended without clearing,
		// and this runs only from initViewsAndData, so once per activity creation.
		List<ContactFollowUpNoteDTO> followUpNotes = DatabaseHelper.getInstance().getContactFollowUpNoteDBManager().getFollowUpNotes(currentContact.getAbssolute_id());
		for (ContactFollowUpNoteDTO followUpNote : followUpNotes)
		{
			LinearLayout linearLayout = UIFactory
					.createFollowUpMessage(this, followUpNote.getUserFullName(),
							ABSDateUtils.formatMonthDayYearTimeFormat(followUpNote.getCreationTimestamp()),
							followUpNote.getNote());
			layoutFollowUpNotes.addView(linearLayout);
		}
		// INVISIBLE rather than GONE keeps the label and container's layout space when there are
		// no notes.
		txtFollowUpNotes.setVisibility(followUpNotes.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		layoutFollowUpNotes.setVisibility(followUpNotes.isEmpty() ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Descriptions are added in list order, so a spinner index equals an index into
	 * contactResolutionList, which replyMessageTransactions relies on.
	 */
	private void populateContactResolution() {
		    contactResolutionList = DatabaseHelper.getInstance().getContactResolutionDBManager().getAllContactResolutions();
            if (contactResolutionList.size() > 0){
                List<String> list = new ArrayList<>();
                for (ContactResolutionDTO contactResolutionDTO : contactResolutionList) {
                    list.add(contactResolutionDTO.getDescription());
                }
                aaResolution = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
                aaResolution.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerResolution.setAdapter(aaResolution);
            } else {
                // If no resolutions...
                spinnerResolution.setVisibility(View.INVISIBLE);
                // With no resolutions, aaResolution stays null and contactResolutionList is empty
                // but non-null, so the checkbox listener will not reload it.
                txtResolution.setVisibility(View.INVISIBLE);
            }
	}

	@Override protected void onResume()
	{
		super.onResume();

		refreshData();
	}

	/**
	 * Runs on every resume; if the transaction throws, the error is only logged and the UI code
	 * below uses whatever the fields held before.
	 */
	private void refreshData() {
		try
		{
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					(Callable<Void>) () ->
					{
						currentContact = DatabaseHelper.getInstance().getContactDBManager().queryForId(RouteAssistantApp.getCurrentContactID());
                        // Captured here, before the user edits anything, so a new transaction can
                        // record the notes as they were.
                        prevFollowUpNotes = currentContact.getFollowUpNotes();
                        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
                        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
                        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
						return null;
					});
		}
		catch (Exception e)
		{
			RaLog.e(TAG, "", e);
		}

		txtCustomerName.setText(currentCustomer.getCustomerName());
		txtCustomerNr.setText(String.valueOf(currentCustomer.getCustomerNumber()));
		txtCallNr.setText(String.valueOf(currentContact.getNumber()));
		txtFollowUpDate.setText(ABSDateUtils
				.formatDateUsingDeviceSettings(this, ABSDateUtils.fromLongToLocalDate(currentContact.getFollowUpDate()).atStartOfDay(), false));
		txtCategory.setText(currentContact.getCategory() != null ? currentContact.getCategory().getDescription() : "");
		txtMessage.setText(currentContact.getContactNotes());
		// The colour is set every time; only priority 3 shows the urgent text, any other value
		// hides the view completely.
		txtPrio.setTextColor(res.getColor(R.color.textColorRed));
		if(currentContact.getPriority() == 3) {
			txtPrio.setText(res.getString(R.string.urgent));
		}
		else {
			txtPrio.setVisibility(View.GONE);
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_replymessage_menu, menu);
		// Kept for the enable/disable helpers; onPrepareOptionsMenu looks it up again and disables
		// it.
		itemSave =  menu.findItem(R.id.action_save);
	
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
        FragmentManager fm;
        QuestionYesNoDialog actionMessageDialog;
        Intent intent;
        // The phrase action opens PhrasesActivity with request code 1, and the chosen phrase comes
        // back through onActivityResult.
        switch (item.getItemId()) {
            case R.id.action_phrase:
                intent = new Intent(getApplicationContext(), PhrasesActivity.class);
                startActivityForResult(intent, 1);
                return true;

            case R.id.action_save:
                // Checked: notes are copied when non-empty, status becomes 4 and the save runs at
                // once. Unchecked: a warning dialog is shown and the contact is changed in memory,
                // but nothing is written until the user answers.
                if (cbMarkAsCompleted.isChecked()) {
                    if (editMessage.getText() != null && editMessage.getText().toString().length() > 0) {
                        currentContact.setFollowUpNotes(editMessage.getText().toString());
                    }
                    currentContact.setStatus(4);
                    replyMessageActionYesTransactions();
                }
                else {
                    // show() does not block, so the notes and status lines below run before the
                    // user answers the dialog.
                    fm = getFragmentManager();
                    actionMessageDialog = new QuestionYesNoDialog();
                    actionMessageDialog.setBntNoMessage(this.getResources().getString(R.string.msgNo));
                    actionMessageDialog.setBntYesMessage(this.getResources().getString(R.string.msgYes));
                    Bundle args = new Bundle();
                    args.putString("PARAM_TITLE", this.getResources().getString(R.string.titleWarning));
                    args.putString("PARAM_MESSAGE", this.getResources().getString(R.string.msgLeaveContactOpen));
                    actionMessageDialog.setArguments(args);
                    actionMessageDialog.show(fm, this.getResources().getString(R.string.msgLeaveContactOpen));

                    if (editMessage.getText() != null && editMessage.getText().toString().length() > 0) {
                        currentContact.setFollowUpNotes(editMessage.getText().toString());
                    }
                    // If the user then answers No, status stays 3 in memory while the box becomes
                    // checked; pressing save again sets it to 4.
                    currentContact.setStatus(3);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}

	/**
	 * Builds a new transaction of type 205 with status 1 from the current route, stop, customer
	 * and contact, then stores it and links it to the contact in one database transaction.
	 */
	private void createReplyMessageTransaction() {
		try {
			transactionDTO = new TransactionDTO();
			transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeUTC());
			transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			transactionDTO.setStatus(1);
			transactionDTO.setType(205);
			transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            transactionDTO.setRouteDto(currentRoute);
			// Stop fields are filled only outside off-cycle mode, so in that mode currentStop is
			// not used here.
			if (!RouteAssistantApp.isOffCycleMode())
			{
				transactionDTO.setStopID(currentStop.getOriginal_id());
                transactionDTO.setStopDto(currentStop);
			}
			transactionDTO.setCustomerID(currentCustomer.getId());
			transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			if (currentContact.getContactPerson() != null) {
				// long1 and long8 both receive the contact person's abssolute_id; both stay unset
				// when the contact has no person.
				transactionDTO.setLong1(currentContact.getContactPerson().getAbssolute_id());
			}
			if (currentContact.getCategory() != null) {
				transactionDTO.setLong2(currentContact.getCategory().getContactCategoryID());
			}
			if (currentContact.getCause() != null) {
				transactionDTO.setLong3(currentContact.getCause().getContactCauseID());
			}
			if (currentContact.getResolution() != null) {
				transactionDTO.setLong4(currentContact.getResolution().getContactResolutionID());
			}
			transactionDTO.setLong5(currentContact.getAbssolute_id());
			// Records the status just set by the save action, 4 when completed and 3 when left
			// open.
			transactionDTO.setLong6((long) currentContact.getStatus());
			transactionDTO.setLong7(currentContact.getId());
			if (currentContact.getContactPerson() != null) {
				transactionDTO.setLong8(currentContact.getContactPerson().getAbssolute_id());
			}
			transactionDTO.setString1(currentContact.getContactNotes());
			transactionDTO.setString2(currentContact.getFollowUpNotes());
			// string10 is written only on creation; updateReplyMessageTransaction leaves it
			// untouched.
			transactionDTO.setString10(prevFollowUpNotes);

			try
			{
				TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
						(Callable<Void>) () ->
						{
							DatabaseHelper.getInstance().getTransactionDBManager()
									.create(transactionDTO);

							// Linking inside the same database transaction makes the new record
							// and the contact's reference commit or fail together.
							currentContact.setTransaction(transactionDTO);
							DatabaseHelper.getInstance().getContactDBManager().update(currentContact);

							return null;
						});
			}
			catch (Exception e)
			{
				RaLog.e(TransactionDBManager.class.getName(), "exception during create Update Message Transaction", e);
				currentContact.setTransaction(null);
				transactionFailed = true;
			}
		}
		catch (Exception e)
		{
			// Catches failures while building the record, for example a null currentRoute, so they
			// are logged, transactionFailed is set and nothing is saved.
			RaLog.e("Gestures", e.getMessage(), e);
			transactionFailed = true;
		}
	}

	/**
	 * Reuses the contact's existing transaction and overwrites the timestamp, user and
	 * contact-derived fields; type, status, route, stop, customer and string10 keep their earlier
	 * values. Person, category, cause and resolution fields are only overwritten when present, so
	 * a cleared value leaves the old id in place.
	 */
	private void updateReplyMessageTransaction() {
		try
		{
			transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			if (currentContact.getContactPerson() != null) {
				transactionDTO.setLong1(currentContact.getContactPerson().getAbssolute_id());
			}
			if (currentContact.getCategory() != null) {
				transactionDTO.setLong2(currentContact.getCategory().getContactCategoryID());
			}
			if (currentContact.getCause() != null) {
				transactionDTO.setLong3(currentContact.getCause().getContactCauseID());
			}
			if (currentContact.getResolution() != null) {
				transactionDTO.setLong4(currentContact.getResolution().getContactResolutionID());
			}
			transactionDTO.setLong5(currentContact.getAbssolute_id());
			transactionDTO.setLong6((long) currentContact.getStatus());
			transactionDTO.setLong7(currentContact.getId());
			if (currentContact.getContactPerson() != null) {
				transactionDTO.setLong8(currentContact.getContactPerson().getAbssolute_id());
			}
			transactionDTO.setString1(currentContact.getContactNotes());
			transactionDTO.setString2(currentContact.getFollowUpNotes());

			try
			{
				TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
						(Callable<Void>) () ->
						{
							DatabaseHelper.getInstance().getTransactionDBManager()
									.update(transactionDTO);
							return null;
						});

			}
			catch (Exception e)
			{
				RaLog.e(TransactionDBManager.class.getName(), "exception during update Reply Message Transaction", e);
				transactionFailed = true;
			}
		}
		catch (Exception e)
		{
			RaLog.e("Gestures", e.getMessage(), e);
			transactionFailed = true;
		}
	}

    /**
     * Request and result codes are not checked; any non-null returned intent has its "someValue"
     * extra inserted into the reply.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(intent != null) {
            String sendString = intent.getStringExtra("someValue");
            insertPhrase(sendString);
        }
    }

    /**
     * Inserts at the cursor, or at 0 when there is none. Example: text "abc", cursor at 1, phrase
     * "X" gives "aXbc", and the cursor then moves to the end, position 4.
     */
    public void insertPhrase(String phrase) {
        String text = editMessage.getText().toString();
        int pos;
        if(editMessage.getSelectionStart()>=0)
            pos = editMessage.getSelectionStart();
        else
            pos = 0;
        StringBuilder sb = new StringBuilder(text);
        sb.insert(pos, phrase);
        editMessage.setText(sb.toString());
        editMessage.setSelection(editMessage.getText().length());
    }

	public void initListeners() {

		spContactPerson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Only enables save, never disables; it needs valid notes, a non-empty list, an
				// existing contact person, and a selected entry that is a different object from
				// the contact's current person.
				if (followUpNotesValidForSave() && contactPersonsList.size() > 0 && (currentContact.getContactPerson() != null)
						&& (contactPersonsList.get(arg2) != currentContact.getContactPerson()))
				{
					enableItemSave();
				}
			}

			@Override public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});



		editMessage.addTextChangedListener(new TextWatcher()
		{
			@Override public void onTextChanged(CharSequence string, int start, int before, int count)
			{
			}
			@Override public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}
			@Override public void afterTextChanged(Editable editable)
			{
				// The main switch for the save item: every text change re-evaluates the notes and
				// enables or disables it.
				if (followUpNotesValidForSave())
				{
					enableItemSave();
				} else
				{
					disableItemSave();
				}
			}
		});

		spinnerResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Enables save only if the contact already holds a resolution; the spinner choice
				// itself is applied later in replyMessageTransactions.
				if (followUpNotesValidForSave() && (currentContact.getResolution() != null))
				{
					enableItemSave();
				}
			}
		});

		// Checking loads resolutions the first time and re-attaches the adapter, which may be null
		// when none exist. Unchecking clears the contact's resolution in memory and detaches the
		// adapter.
		cbMarkAsCompleted.setOnClickListener(view -> {
            if (cbMarkAsCompleted.isChecked()) {

                if (contactResolutionList == null) {
                    populateContactResolution();
                }

                spinnerResolution.setAdapter(aaResolution);
            }
            else {
                currentContact.setResolution(null);
                spinnerResolution.setAdapter(null);
            }
        });
	}

	/**
	 * Valid means non-empty and different from the stored follow-up notes. Example: stored "ok",
	 * typed "ok" gives false; typed "ok!" gives true.
	 */
	private boolean followUpNotesValidForSave()
	{
		return ((editMessage.getText() != null) && (!editMessage.getText().toString().equals("")))
				&& !editMessage.getText().toString().equals(currentContact.getFollowUpNotes());
	}

	/**
	 * Runs whenever the menu is prepared and always starts with save disabled; the phrase action
	 * is hidden when no phrases exist.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		itemSave = menu.findItem(R.id.action_save);
		disableItemSave();
		
		if (phrasesList.size() <= 0) {
			MenuItem phrases = menu.findItem(R.id.action_phrase);
			phrases.setVisible(false);
		}

		return true;
	}

	/**
	 * mutate() gives this item its own drawable state so the alpha change does not alter other
	 * users of the same icon; 255 is fully opaque and 70 is dimmed.
	 */
	private void enableItemSave() {
		itemSave.setEnabled(true);
		Drawable newIcon = itemSave.getIcon();
		newIcon.mutate().setAlpha(255);
		itemSave.setIcon(newIcon);
	}

	private void disableItemSave() {
		itemSave.setEnabled(false);
		Drawable newIcon = itemSave.getIcon();
		newIcon.mutate().setAlpha(70);
		itemSave.setIcon(newIcon);
	}

	@Override public void actionYes()
	{
		replyMessageActionYesTransactions();
	}

	/**
	 * Copies the spinner choice into the contact before saving; the index is valid because the
	 * list and adapter share order.
	 */
	private void replyMessageActionYesTransactions() {
		if (contactPersonsList.size() > 0)
		{
			currentContact.setContactPerson(contactPersonsList.get(spContactPerson.getSelectedItemPosition()));
		}
		replyMessageTransactions();
	}


	/**
	 * Checking in code does not fire the click listener, so resolutions are loaded here directly
	 * and the user can pick one and save again.
	 */
	@Override public void actionNo() {
		cbMarkAsCompleted.setChecked(true);
		populateContactResolution();
	}

	/**
	 * Order matters: the resolution is applied first so the transaction captures it, then the
	 * transaction is created or updated, then the contact is saved and the screen returns to
	 * messages. When the transaction write failed, the user is told and the screen stays open.
	 */
	public void replyMessageTransactions() {
        // set Resolution first time
        if (contactResolutionList != null && contactResolutionList.size() > 0) {
            int spinnerIndex = spinnerResolution.getSelectedItemPosition();
            // Example: three resolutions and index 1 gives the second; index -1 or out of range
            // gives null, and the contact keeps its existing resolution.
            selectedResolution = (spinnerIndex >= 0 && contactResolutionList.size() > spinnerIndex) ? contactResolutionList.get(spinnerIndex) : null;
            if (selectedResolution != null) {
                currentContact.setResolution(selectedResolution);
            }
        }
		transactionDTO = currentContact.getTransaction();

		transactionFailed = false;
		if (transactionDTO != null) {
			updateReplyMessageTransaction();
		} else {
			createReplyMessageTransaction();
		}
		if (transactionFailed) {
			CustomToast.showLong(getApplicationContext(), R.string.CODE_UNEXPECTED);
			return;
		}

        DatabaseHelper.getInstance().getContactDBManager().update(currentContact);
        Utils.closeKeyboard(this);
        // CLEAR_TOP brings back an existing MessagesActivity and removes the activities above it,
        // this one included.
        Intent intent = new Intent(getApplicationContext(), MessagesActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}

    /**
     * Builds the filtered person list and a name adapter in the same order, then preselects the
     * contact's person.
     */
    private void populateContactPerson() {
        contactPersonsList = new ArrayList<>();
        List<ContactPersonDTO> listContactPersonDto = DatabaseHelper.getInstance().getContactPersonDbMgr().getContactPersons();
        for (ContactPersonDTO item : listContactPersonDto) {
            // skip persons whose transaction is of type 216
            if (item.getTransaction() == null || item.getTransaction().getType().intValue() != 216)
                contactPersonsList.add(item);
        }

        List<String> list = new ArrayList<>();
        for (ContactPersonDTO personDTO : contactPersonsList) {
            list.add(personDTO.getName());
        }
        daContactPerson = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        daContactPerson.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spContactPerson.setAdapter(daContactPerson);

        if (currentContact.getContactPerson() != null && currentContact.getContactPerson().getName() != null) {
            // Matches by name, so with duplicate names the first matching person in the filtered
            // list is selected.
            int spinnerPosition = daContactPerson.getPosition(currentContact.getContactPerson().getName());
            spContactPerson.setSelection(spinnerPosition);
        }
    }
}
