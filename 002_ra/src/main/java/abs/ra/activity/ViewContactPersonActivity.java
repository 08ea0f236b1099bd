/*
 * Shows one contact person with a customer header. The contact person, stop, route and customer
 * are loaded by the ids held in RouteAssistantApp. Tapping a phone number checks the phone
 * permission and then dials that number. The options menu offers edit and replace, and each is
 * dimmed according to the contact person's transaction and the stop's access mode. Replace opens a
 * DeleteContactPersonDialog, and its callback actionReplace stores a transaction of type 216
 * linked to the contact person before the screen closes.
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
import abs.ra.fragment.DeleteContactPersonDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.PermissionsUtil;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class ViewContactPersonActivity extends BasicActivity implements
		DeleteContactPersonDialog.OnDeleteContactPersonListener, PermissionsUtil.PermissionListener {
	private static final String TAG = ViewContactPersonActivity.class.getName();
	CustomerDTO currentCustomer;
	RouteDTO currentRoute;
	StopDTO currentStop;
	ContactPersonDTO currentContactPerson;
	/**
	 * Kept as a field so the anonymous Callable in actionReplace can reach the transaction it
	 * stores.
	 */
	TransactionDTO transactionDTO;

	private TextView txtAccountNr;
	private TextView txtCustomerName;
	/**
	 * Chooses the number onPermissionGranted dials: true for the mobile number, false for the work
	 * phone.
	 */
	private boolean mobileNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_viewcontactperson);
	}

	@Override
	public Object mapViewToObject() {
		// The screen only displays data, so nothing is read back from the views.
		return null;
	}

	@Override
	public void mapObjectToView() {
		// Loads all four records in one transaction; if it fails the error is logged and the screen
		// closes.
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {

							currentContactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr()
									.queryForId(RouteAssistantApp.getCurrentContactPersonID());

							currentStop = DatabaseHelper.getInstance().getStopDbMgr()
									.queryForId(RouteAssistantApp.getCurrentStopID());
							currentRoute = DatabaseHelper.getInstance().getRouteDbMgr()
									.queryForId(RouteAssistantApp.getCurrentRouteID());
							currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
									.queryForId(RouteAssistantApp.getCurrentCustomerID());
							return null;
						}
					});
		} catch (Exception e1) {
			RaLog.e(TAG, "", e1);
			finish();
			return;
		}

		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtAccountNr = (TextView) findViewById(R.id.txtAccountNoHeader);
		txtCustomerName.setText(currentCustomer.getCustomerName());
		txtAccountNr.setText(String.valueOf(currentCustomer.getCustomerNumber()));

		/*
		 * The Name
		 */
		TextView t = new TextView(this);
		// String.valueOf writes a null value as the text "null".
		t = (TextView) findViewById(R.id.name);
		t.setText(String.valueOf(currentContactPerson.getName()));

		/*
		 * The function
		 */
		TextView f = (TextView) findViewById(R.id.function);
		ContactPersonFunctionDTO cpf = currentContactPerson.getContactPersonFunction();
		// A contact person without a function leaves this field as the layout defines it.
		if (cpf != null) {
			f.setText(String.valueOf(cpf.getFunctionDescription()));
		}

		TextView t1 = (TextView) findViewById(R.id.mobilePhone);
		t1.setText(String.valueOf(currentContactPerson.getMobileNumber()));

		TextView tm = (TextView) findViewById(R.id.workPhone);
		tm.setText(String.valueOf(currentContactPerson.getPhoneNumber()));
		TextView tmail = (TextView) findViewById(R.id.email);
		tmail.setText(String.valueOf(currentContactPerson.getEmail()));
		/*
		 * if replace is done, display replace information
		 */
		if (currentContactPerson.getTransaction() != null
				&& currentContactPerson.getTransaction().getType().intValue() == 216) {
			TextView t2 = (TextView) findViewById(R.id.replaceByPerson);
			long contactPersonIDReplaced = currentContactPerson.getTransaction().getLong2();
			t2.setText(DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(contactPersonIDReplaced)
					.getName());
		} else {
			findViewById(R.id.txtReplaced).setVisibility(View.GONE);
			findViewById(R.id.replaceByPerson).setVisibility(View.GONE);
		}

		TextView callWorkPhone = (TextView) findViewById(R.id.callWorkPhone);
		callWorkPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag must be set before the permission check, because the grant callback
				// reads it to pick the number.
				mobileNumber = false;
				PermissionsUtil.checkPermissionAndDoAction(ViewContactPersonActivity.this, PermissionsUtil.REQUEST_PHONE);
			}
		});

		TextView callMobilePhone = (TextView) findViewById(R.id.callMobilePhone);
		callMobilePhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mobileNumber = true;
				PermissionsUtil.checkPermissionAndDoAction(ViewContactPersonActivity.this, PermissionsUtil.REQUEST_PHONE);

			}
		});

		// Runs onPrepareOptionsMenu again now that the records are loaded, because its checks read
		// currentContactPerson and currentStop.
		invalidateOptionsMenu();
	}

	/**
	 * ACTION_CALL starts the call directly instead of opening the dialer, which is why the phone
	 * permission is checked first.
	 */
	private void openCallIntent(String number) {
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + number));
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(R.menu.activity_viewcontactperson_menu, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// edit contact person only for contact persons which are not
		// replaced
		if ((currentContactPerson.getTransaction() != null && currentContactPerson.getTransaction().getType().intValue() == 216)
				|| (!RouteAssistantApp.isOffCycleMode() && currentStop.getAccessMode() == 3)) {
			MenuItem item = menu.findItem(R.id.action_edit);
			item.setEnabled(false);

			Drawable itemIcon = item.getIcon();
			// mutate gives this item its own drawable state, so the alpha of 70 out of 255 dims
			// only this icon and not others loaded from the same resource.
			itemIcon.mutate().setAlpha(70);
			item.setIcon(itemIcon);
		}

		// if id < 0 or transaction not null the replace button will be shaded and
		// not clickable
		if (currentContactPerson.getAbssolute_id() < 0
				|| (currentContactPerson.getTransaction() != null)
				|| (!RouteAssistantApp.isOffCycleMode() && currentStop.getAccessMode() == 3)) {
			MenuItem item = menu.findItem(R.id.action_replace);
			item.setEnabled(false);

			Drawable itemIcon = item.getIcon();
			itemIcon.mutate().setAlpha(70);
			item.setIcon(itemIcon);
		}

		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_edit:
			Intent i = new Intent(getApplicationContext(), CreateContactPersonActivity.class);
			i.putExtra("mode", "edit");
			startActivity(i);
			return true;
		case R.id.action_replace:
			FragmentManager fm = getFragmentManager();
			Bundle b = new Bundle();
			// The dialog opens only for a positive id with no linked transaction. An id of 0 falls
			// through and does nothing. A replacement transaction already in the database, or a
			// person with no others beside them, shows a toast instead.
			if (currentContactPerson.getAbssolute_id() > 0) {
				if (currentContactPerson.getTransaction() == null) {
					TransactionDTO r = DatabaseHelper.getInstance().getTransactionDBManager()
							.getReplacementTransaction(currentContactPerson.getId());
					if (r != null) {
						CustomToast.showLong(getApplicationContext(),
								getResources().getString(R.string.WarningReplaceReplaced));
					} else {
						if (onlyOneContactPerson()) {
							CustomToast.showLong(getApplicationContext(),
									getResources().getString(R.string.msgReplaceTheOnlyContact));
						}

						else {
							DeleteContactPersonDialog df = new DeleteContactPersonDialog();
							b.putString("PARAM_TITLE",
									getResources().getString(R.string.deleteContactPerson));
							b.putString("PARAM_MESSAGE",
									getResources().getString(R.string.deleteContactPersonMsg));
							df.setArguments(b);
							df.show(fm, getResources().getString(R.string.deleteContactPerson));
						}
					}

				}
			}

			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void actionReplace(long id, long reasonId) {

		// Status 1, type 216, and the route's original id. long1 is this person's id, long2 is the
		// id chosen in the dialog, and long3 is the reason.
		transactionDTO = new TransactionDTO();
		transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transactionDTO.setStatus(1);
		transactionDTO.setType(216);
		transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
		transactionDTO.setRouteDto(currentRoute);

		// The stop is recorded only outside off-cycle mode.
		if (!RouteAssistantApp.isOffCycleMode()) {
			transactionDTO.setStopID(currentStop.getOriginal_id());
			transactionDTO.setStopDto(currentStop);
		}
		transactionDTO.setCustomerID(currentCustomer.getId());
		transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transactionDTO.setLong1(currentContactPerson.getAbssolute_id());
		transactionDTO.setLong2(id);
		transactionDTO.setLong3(reasonId);
		try {
			// Creating the transaction and linking it to the contact person run in one database
			// transaction, so either both are stored or neither is.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
							currentContactPerson.setTransaction(transactionDTO);
							DatabaseHelper.getInstance().getContactPersonDbMgr().update(currentContactPerson);
							return null;
						}
					});
		} catch (Exception e) {
			RaLog.e(TransactionDBManager.class.getName(), "exception during create Replcae Contact person Transaction");
			CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.CODE_UNEXPECTED));
		}

		// The screen closes even when saving failed; the failure is logged and shown to the user.
		finish();

	}

	@Override
	public void actionNoDelete() {
		// Declining the dialog also closes the screen.
		finish();
	}

	@Override
	public void initListeners() {

	}

	@Override
	public void init() {

	}

	private boolean onlyOneContactPerson() {
		// Returns true when getOtherContactPersons gives an empty list, meaning this is the only
		// contact person.
		List<ContactPersonDTO> listContactPersons = DatabaseHelper.getInstance().getContactPersonDbMgr()
				.getOtherContactPersons(currentContactPerson);
		if (listContactPersons.iterator().hasNext()) {
			return false;
		} else {
			return true;
		}

	}

	@Override
	public void onPermissionGranted(PermissionsUtil permissionsUtil) {
		// Dials the mobile number or the work phone, depending on which one was tapped.
		openCallIntent(mobileNumber ? currentContactPerson.getMobileNumber() : currentContactPerson.getPhoneNumber());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Passes the result on to PermissionsUtil with the phone request code.
		PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, ViewContactPersonActivity.this, PermissionsUtil.REQUEST_PHONE);
	}
}
