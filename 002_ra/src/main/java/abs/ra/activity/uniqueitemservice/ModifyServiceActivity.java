/*
 * Lets the user change the location and ID code of the current service item, then records the
 * change as a type 852 transaction. initViewAndData loads the item whose id RouteAssistantApp
 * holds and fills both edit fields with its values. The text watchers from initListeners keep
 * isSameBarcode current and call invalidateOptionsMenu, so onPrepareOptionsMenu decides whether
 * Save is enabled. Save runs createModifyServiceTransaction, which writes the edited item and its
 * transaction together and closes the screen only when both are stored.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

/**
 * This activity is used to modify service item (id code and/or location)
 */
public class ModifyServiceActivity extends ScanServiceActivity {

	private static final String TAG = ModifyServiceActivity.class.getName();
	
	private EditText editTextModifyLocationName;
	private EditText editTextModifyIdCode;
	/**
	 * Set by the ID code watcher when the typed code belongs to another item on the current route;
	 * while true, onPrepareOptionsMenu keeps Save disabled.
	 */
	private boolean isSameBarcode = false;

	@Override
	protected void refreshData() {
		List<UISContentDTO> uisContentDTOs = DatabaseHelper.getInstance().getUISContentDBManager().retrieveListOfUniqueItemContents(false);
		// A new adapter is built on every refresh, so the list always shows the latest query
		// result.
		ServiceContentAdapter serviceContRecycleViewAdapter = new ServiceContentAdapter(this, uisContentDTOs, false, false);
		recyclerView.setAdapter(serviceContRecycleViewAdapter);
		serviceContRecycleViewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initViewAndData() {
		super.initViewAndData();
		
		RelativeLayout layoutServiceItemScan = (RelativeLayout) findViewById(R.id.layoutServiceItemScan);
		RelativeLayout layoutModifyService = (RelativeLayout) findViewById(R.id.layoutModifyService);
		
		editTextModifyLocationName = (EditText) findViewById(R.id.editTextModifyLocationName);
		editTextModifyIdCode = (EditText) findViewById(R.id.editTextModifyIdCode);
		
		layoutServiceItemScan.setVisibility(View.GONE);
		layoutModifyService.setVisibility(View.VISIBLE);
		
		// The item's stored location and ID code become the starting text, so Save starts enabled
		// when both are non-empty.
		currentScannedItemService = DatabaseHelper.getInstance().getUISItemDBManager().queryForId(RouteAssistantApp.getCurrentUISItemId());
		editTextModifyLocationName.setText(currentScannedItemService.getLocation());
		editTextModifyIdCode.setText(currentScannedItemService.getIdCode());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_uis_itemdetails_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// invalidateOptionsMenu makes Android call onCreateOptionsMenu again, so each pass starts
		// from a freshly inflated, enabled item and only the disabling branch is needed.
		final MenuItem item = menu.findItem(R.id.action_service_save);
		item.setVisible(true);
		if("".equals(editTextModifyLocationName.getText().toString()) || 
				"".equals(editTextModifyIdCode.getText().toString()) || 
				isSameBarcode) {
			item.setEnabled(false);
			Drawable mDrawable = item.getIcon();
			// mutate gives this icon its own state, so dimming it to alpha 70 leaves other uses of
			// the same icon resource unchanged.
			mDrawable.mutate();
			mDrawable.setAlpha(70);
			item.setIcon(mDrawable);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_service_save:
			createModifyServiceTransaction();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Create Modify Service Transaction
	 */
	private void createModifyServiceTransaction() {

		// The lookup uses the ID code before the edit, so it must run before the item is changed
		// below; a stored type 852 transaction for that code is reused and overwritten, otherwise
		// a new one is made.
		TransactionDTO transactionForModifyService = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 852);
		if(null == transactionForModifyService) {
			transactionForModifyService = new TransactionDTO();
		}

		transactionForModifyService.setRouteID(currentRoute.getOriginalRouteID());
		transactionForModifyService.setRouteDto(currentRoute);

		transactionForModifyService.setStopID(currentStop.getOriginal_id());
		transactionForModifyService.setStopDto(currentStop);

		transactionForModifyService.setCustomerID(currentStop.getCustomerID());

		transactionForModifyService.setType(852);
		// Time and status 0 are set again on every save, also when a stored transaction is reused.
		transactionForModifyService.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transactionForModifyService.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transactionForModifyService.setStatus(0);

		transactionForModifyService.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));

		// String1 keeps the old ID code, String2 the new location and String3 the new ID code, so
		// the record holds both the before and after values.
		transactionForModifyService.setString1(currentScannedItemService.getIdCode());
		transactionForModifyService.setString2(editTextModifyLocationName.getText().toString());
		transactionForModifyService.setString3(editTextModifyIdCode.getText().toString());

		// Kept so the in-memory item can be put back if the database write fails.
		String oldIdCode = currentScannedItemService.getIdCode();
		String oldLocation = currentScannedItemService.getLocation();
		currentScannedItemService.setIdCode(editTextModifyIdCode.getText().toString());
		currentScannedItemService.setLocation(editTextModifyLocationName.getText().toString());
		// The item and its transaction are written in one database transaction, so either both are
		// saved or neither is; on failure the item is restored, the user is told and the screen stays open.
		try {
			// The lambda can only capture an effectively final variable, and the original is
			// reassigned above.
			final TransactionDTO transactionToSave = transactionForModifyService;
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
				DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(currentScannedItemService);

				DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionToSave);
				return null;
			});
		} catch (Exception e) {
			RaLog.e(TAG, e);
			currentScannedItemService.setIdCode(oldIdCode);
			currentScannedItemService.setLocation(oldLocation);
			CustomToast.showLong(this, R.string.CODE_UNEXPECTED);
			return;
		}
		// Reached only after a successful commit, because the catch block returns first.
		finish();
	}


	@Override
	protected void initListeners() {
		super.initListeners();

		editTextModifyLocationName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int i, int j, int k) {
			}
			public void onTextChanged(CharSequence s, int i, int j, int k) {
				invalidateOptionsMenu();
			}
		});

		editTextModifyIdCode.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int i, int j, int k) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String idCode = editTextModifyIdCode.getText().toString();
				// The flag is reset on each change, and the typed code is compared with the item's
				// stored code, so typing back the original is never flagged: for an item coded A1,
				// typing B2 that exists on the route sets the flag, while typing A1 clears it.
				isSameBarcode = false;
				if (!currentScannedItemService.getIdCode().equals(idCode) && DatabaseHelper.getInstance().getUISItemDBManager().existsUISItemForCurrentRoute(idCode)) {
					isSameBarcode = true;
					CustomToast.showLong(ModifyServiceActivity.this, R.string.msgIDCodeAlreadyExists);
					// Selecting the whole code lets the next input replace it.
					editTextModifyIdCode.selectAll();
					editTextModifyIdCode.requestFocus();
				}
				invalidateOptionsMenu();
			}
		});
	}

	/**
	 * Left empty, so a scan does nothing here; the ID code changes only through its edit field.
	 */
	@Override
	protected void scanService(String scannedId) {
		// No implementation here
	}
}
