/*
 * Lets the user create a contact person for the current customer, or edit one when the intent
 * extra "mode" equals "edit". onCreate loads the current stop, route, customer and, in edit mode,
 * the contact person in one database transaction. It also fills the function spinner from all
 * stored contact person functions and prefills the form when editing. Listeners attached while the
 * options menu is created turn the save item on once the name is non-empty, and each
 * onPrepareOptionsMenu call turns it off. Saving records the new and previous field values in a
 * TransactionDTO, stores it with the contact person in one database transaction, then finishes the
 * activity.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPersonFunctionDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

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
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 
 * Activity is used to create or edit a Contact Person
 */
public class CreateContactPersonActivity extends BasicActivity
{
	private static final String TAG = CreateContactPersonActivity.class.getName();
	
	/**
	 * Maps each mandatory field to the message shown for it, and is checked by
	 * Utils.areAllRequiredFieldsFilled on save; only the name field is registered.
	 */
	private Map<EditText, String> requiredFields;

	/**
	 * Kept in the same order as the spinner items, so the spinner position indexes straight into
	 * this list when saving.
	 */
	List<ContactPersonFunctionDTO> contactPersonFunctionList;
	
	CustomerDTO currentCustomer;
	StopDTO currentStop;
	RouteDTO currentRoute;
	/**
	 * Stays null in create mode until save builds a new ContactPersonDTO.
	 */
	ContactPersonDTO currentContactPerson;
	
	private EditText editName;
	private EditText editWorkPhone;
	private EditText editMobilePhone;
	private Spinner spinnerContactPersonFunction;
	private EditText editEmail;
	private TextView txtCustomerName;
	private TextView txtAccountNr;
	
	/**
	 * Held as a field rather than a local so the anonymous Callable in the save path can reach and
	 * update it.
	 */
	private TransactionDTO transactionDTO;
	/**
	 * Null when there are no extras or no "mode" key; any value other than "edit" is handled as
	 * create.
	 */
	private String mode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.activity_createcontactperson);

		Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
        	mode = extras.getString("mode");
        }
        
        if(mode != null && mode.equals("edit"))
        {
        	setTitle(getResources().getString(R.string.titleEditContactPerson));
        }
		

		editName = (EditText) findViewById(R.id.editName);
		editMobilePhone = (EditText) findViewById(R.id.editMobilePhone);
		editWorkPhone = (EditText) findViewById(R.id.editWorkPhone);
		spinnerContactPersonFunction = (Spinner) findViewById(R.id.spinnerFunction);
		editEmail = (EditText) findViewById(R.id.editEmail);

		try {
			// All four lookups use ids held by RouteAssistantApp; if the transaction throws, the
			// exception is only logged and onCreate carries on with whatever fields were already
			// assigned.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				public Void call() throws Exception 
				{
					currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
					currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
					currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
					if (mode != null && mode.equals("edit"))
						currentContactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(RouteAssistantApp.getCurrentContactPersonID());
					return null;
				}
			});
		} catch(Exception e) {
			RaLog.e(TAG, "", e);
		}
		// The order of this list fixes the spinner positions used later by onOptionsItemSelected.
		contactPersonFunctionList = DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().getAllContactPersonFunctions();
		List<String> items = new ArrayList<String>();
		for (ContactPersonFunctionDTO contactPersonFunction : contactPersonFunctionList)
		{
			items.add(contactPersonFunction.getFunctionDescription());
		}
		
		// The adapter holds only the description strings, so position n in the spinner is element
		// n of contactPersonFunctionList.
		aaContactPersonFunction = new ArrayAdapter<String>(this,	android.R.layout.simple_spinner_item,items);
		aaContactPersonFunction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerContactPersonFunction.setAdapter(aaContactPersonFunction);

		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtAccountNr = (TextView) findViewById(R.id.txtAccountNoHeader);

		txtCustomerName.setText(currentCustomer.getCustomerName());
		txtAccountNr.setText(String.valueOf(currentCustomer.getCustomerNumber()));
		
		if(mode != null && mode.equals("edit"))			
		{
			if(currentContactPerson != null)
			{
				// These setText calls run before any TextWatcher is attached, so prefilled values
				// alone do not enable the save item.
				editName.setText(currentContactPerson.getName());
				editMobilePhone.setText(currentContactPerson.getMobileNumber());
				editWorkPhone.setText(currentContactPerson.getPhoneNumber());
				editEmail.setText(currentContactPerson.getEmail());
				if(currentContactPerson.getContactPersonFunction() != null && currentContactPerson.getContactPersonFunction().getFunctionDescription() != null)
				{
					// The selection is found by matching description text, so if two functions
					// share a description the first one in the list is selected.
					int pos = aaContactPersonFunction.getPosition(currentContactPerson.getContactPersonFunction().getFunctionDescription());
					spinnerContactPersonFunction.setSelection(pos);
				}
			}
		}

		// Must run after editName has been looked up, because that view object is the map key.
		createRequiredFieldsMap();
	}

	@Override
	public void init()
	{
	}

	@Override
	public void initListeners()
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		
		// Every watcher here checks the name field, not its own field, and none ever disables the
		// item, so clearing the name later leaves save enabled until the menu is prepared again.
		editName.addTextChangedListener(new TextWatcher()
		{
		    public void afterTextChanged(Editable s) 
		    {
		    	if(editName.getText() != null && !editName.getText().toString().equals(""))
		    	{
		    		enableItemSave();
		    	}
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		// Editing the mobile phone only enables save when a name is already present, for example
		// name "Ann" plus a new number enables it, an empty name does not.
		editMobilePhone.addTextChangedListener(new TextWatcher()
		{
		    public void afterTextChanged(Editable s) 
		    {
		    	if(editName.getText() != null && !editName.getText().toString().equals(""))
		    	{
		    		enableItemSave();
		    	}
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		editWorkPhone.addTextChangedListener(new TextWatcher()
		{
		    public void afterTextChanged(Editable s) 
		    {
		    	if(editName.getText() != null && !editName.getText().toString().equals(""))
		    	{
		    		enableItemSave();
		    	}
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		editEmail.addTextChangedListener(new TextWatcher()
		{
		    public void afterTextChanged(Editable s) 
		    {
		    	if(editName.getText() != null && !editName.getText().toString().equals(""))
		    	{
		    		enableItemSave();
		    	}
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		// Picking a function enables save under the same non-empty name rule as the text fields.
		spinnerContactPersonFunction.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
			{
				if(editName.getText() != null && !editName.getText().toString().equals(""))
		    	{
		    		enableItemSave();
		    	}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		});
		
		return super.onCreateOptionsMenu(R.menu.activity_createcontactperson_menu, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		// itemSave is assigned only here, and enableItemSave and disableItemSave dereference it,
		// so the listeners depend on this having run.
		itemSave = menu.findItem(R.id.action_save);
		// Each preparation disables save, so the item starts dimmed until the user changes a
		// field.
		disableItemSave();

		return true;
	}

	MenuItem itemSave;
	ArrayAdapter<String> aaContactPersonFunction;
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_save:
		{
			// When a required field is empty the method just returns true without saving or
			// closing the screen.
			if(Utils.areAllRequiredFieldsFilled(requiredFields))
			{
				ContactPersonFunctionDTO contactPersonFunction = null;
				// A position of -1, or one past the list end such as any position with an empty
				// list, leaves the function null.
				int selected = spinnerContactPersonFunction.getSelectedItemPosition();
				if(selected >= 0 && contactPersonFunctionList.size() > selected)
					contactPersonFunction = contactPersonFunctionList.get(selected);
				
				// Create mode: the new person gets the current customer's id, an absolute id of -1
				// and is marked active.
				if(currentContactPerson == null)
				{
					currentContactPerson = new ContactPersonDTO();
					currentContactPerson.setCustomer_id(currentCustomer.getId());
					currentContactPerson.setAbssolute_id(-1l);
					currentContactPerson.setActive_YN(true);
				}

				// A person that already carries a transaction reuses it, so its creation time,
				// type and route data are kept and only the fields set below are overwritten.
				transactionDTO = currentContactPerson.getTransaction();
				if(transactionDTO == null)
				{
					transactionDTO = new TransactionDTO();
					transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
					transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
					transactionDTO.setStatus(1);
					// 215 = modify contact person, 214 = create contact person
					if(mode != null && mode.equals("edit"))
						transactionDTO.setType(215);
					else
						transactionDTO.setType(214);
					transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
					transactionDTO.setRouteDto(currentRoute);
					// In off-cycle mode the stop id and stop reference stay unset.
					if (!RouteAssistantApp.isOffCycleMode())
					{
						transactionDTO.setStopID(currentStop.getOriginal_id());
						transactionDTO.setStopDto(currentStop);
					}
					transactionDTO.setCustomerID(currentCustomer.getId());
					transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
				}
				
				// long1 takes the absolute id (-1 for a new person) and long2 the local id, which
				// for a new person is read before it is stored and is therefore refreshed inside
				// the write below.
				transactionDTO.setLong1(currentContactPerson.getAbssolute_id());
				transactionDTO.setLong2(currentContactPerson.getId());
				
				if(contactPersonFunction != null)
					transactionDTO.setLong3(contactPersonFunction.getId());
				
				// string1 to string4 hold the values just entered, in the order name, work phone,
				// mobile phone, email.
				transactionDTO.setString1(editName.getText().toString());
				transactionDTO.setString2(editWorkPhone.getText().toString());
				transactionDTO.setString3(editMobilePhone.getText().toString());
				transactionDTO.setString4(editEmail.getText().toString());
				
				// string5 to string8 capture the previous values in the same order, so they must
				// be read before the setters below overwrite the person.
				transactionDTO.setString5(currentContactPerson.getName());
				transactionDTO.setString6(currentContactPerson.getPhoneNumber());
				transactionDTO.setString7(currentContactPerson.getMobileNumber());
				transactionDTO.setString8(currentContactPerson.getEmail());
				
				
				currentContactPerson.setName(editName.getText().toString());
				currentContactPerson.setEmail(editEmail.getText().toString());
				currentContactPerson.setMobileNumber(editMobilePhone.getText().toString());
				currentContactPerson.setPhoneNumber(editWorkPhone.getText().toString());
				currentContactPerson.setContactPersonFunction(contactPersonFunction);

				try {
					// The transaction is stored first so it can be linked to the person, then the
					// person is stored, then long2 is set to the person's now known id and the
					// transaction is written again; all three writes share one database
					// transaction.
					TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
							new Callable<Void>()
					{
						public Void call() throws Exception 
						{
							DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
							currentContactPerson.setTransaction(transactionDTO);
							DatabaseHelper.getInstance().getContactPersonDbMgr().createOrUpdate(currentContactPerson);
							transactionDTO.setLong2(currentContactPerson.getId());

							DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
							return null;
						}
					});
				} catch (Exception e) {
					// On failure the user sees a toast and stays on the form with the edits still
					// in place.
					RaLog.e(TransactionDBManager.class.getName(), "exception during create New Contact Person Transaction", e);
					CustomToast.showLong(getApplicationContext(), R.string.CODE_UNEXPECTED);
					return true;
				}

				// The keyboard is closed before finish so it does not stay open over the previous
				// screen.
				Utils.closeKeyboard(currentAct);
				finish();
			}
			return true;
		}			
		default:
		{	
			return super.onOptionsItemSelected(item);
		}			
		}
	}
	
	private void enableItemSave()
	{
		// Full alpha 255 marks the item as active, against 70 in disableItemSave.
		itemSave.setEnabled(true);
		Drawable icon = itemSave.getIcon();
		// mutate gives this icon its own drawable state so the alpha change does not reach other
		// users of the same drawable.
		icon.mutate().setAlpha(255);
		itemSave.setIcon(icon);
	}
	
	private void disableItemSave()
	{
		itemSave.setEnabled(false);
		Drawable icon = itemSave.getIcon();
		icon.mutate().setAlpha(70);
		itemSave.setIcon(icon);
	}

	private void createRequiredFieldsMap()
	{
		// A LinkedHashMap keeps the fields in insertion order for the check on save.
		requiredFields = new LinkedHashMap<EditText, String>();
		requiredFields.put(editName, this.getResources().getString(R.string.msgContactPersonName));
	}
    
	@Override
	public Object mapViewToObject()
	{
		return null;
	}

	@Override
	public void mapObjectToView()
	{

	}
}
