/*
 * Installs a service item: the user supplies an ID code, by scanning or typing, and a location
 * name, and Save updates the item and records a type 851 transaction. Both scanAction and the ID
 * field's text watcher lead to scanService, which sets isSameBarcode when the code already exists
 * on the current route and calls invalidateOptionsMenu so onPrepareOptionsMenu can enable or
 * disable Save. createInstallNewServiceTransaction copies the form values into the item and the
 * transaction, writes both in one database transaction and closes the screen on success.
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
import android.widget.LinearLayout;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

/**
 * Activity used to install a new service item
 */
public class NewServiceActivity extends ScanServiceActivity {
	
	public static final String TAG = NewServiceActivity.class.getName();

	private EditText editTextLocationName;
	/**
	 * True while the entered ID code matches an item already on the current route; it keeps Save
	 * disabled.
	 */
	private boolean isSameBarcode = false;

	@Override
	protected void refreshData() {
		List<UISContentDTO> uisContentDTOs = DatabaseHelper.getInstance().getUISContentDBManager().retrieveListOfUniqueItemContents(false);
		// A new adapter is built on every refresh, with the same flags as the modify screen.
		ServiceContentAdapter serviceContRecycleViewAdapter = new ServiceContentAdapter(this, uisContentDTOs, false, false);
		recyclerView.setAdapter(serviceContRecycleViewAdapter);
		serviceContRecycleViewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initViewAndData() {
		super.initViewAndData();
	
		LinearLayout layoutNewService = (LinearLayout) findViewById(R.id.layoutNewService);
		LinearLayout layoutHeaderListItemDetails = (LinearLayout) findViewById(R.id.layoutHeaderListItemDetails);
		
		editTextLocationName = (EditText) findViewById(R.id.editTextNewLocationName);
		
		layoutNewService.setVisibility(View.VISIBLE);
		layoutHeaderListItemDetails.setVisibility(View.VISIBLE);
		
		msgScanningStatus.setVisibility(View.GONE);
		
		// The item being installed is loaded by the id held in RouteAssistantApp; its ID code
		// before the install later goes into String3.
		currentScannedItemService = DatabaseHelper.getInstance().getUISItemDBManager().queryForId(RouteAssistantApp.getCurrentUISItemId());
		
		editTextLocationName.setHint(R.string.requiredFieldRed);
		
		etScannedId.setHint(R.string.requiredFieldRed);
		
	}
	
	@Override
	protected void scanAction(final String scannedId) {
		// Null input, or input made only of spaces, is ignored with no status change or lookup.
		if(null == scannedId || "".equals(scannedId.trim())) {
			return;
		}

		// The worker thread only orders the work: both UI steps are posted to the UI thread, and
		// the 200 ms sleep between them runs off the UI thread so the screen stays responsive.
		new Thread() {
			public void run() {
				try {					
					runOnUiThread(() ->  {
						changeStatus(7);
						etScannedId.requestFocus();
					});
					Thread.sleep(200);
					runOnUiThread(() -> scanService(scannedId));
				} catch (InterruptedException e) {
					RaLog.e(TAG, e.getMessage(), e);
				}
			}
		}.start();
	}
	
	@Override
	protected void scanService(String scannedId) {
		// Reset on each call, so the flag reflects only the latest code; no exception is made for
		// the item's own current code.
		isSameBarcode = false;
		// For example, a code already used on the route shows the toast, refocuses the field and
		// disables Save; an unused code leaves Save depending on the two empty-field checks.
		if (DatabaseHelper.getInstance().getUISItemDBManager().existsUISItemForCurrentRoute(scannedId)) {
			changeStatus(7);
			etScannedId.requestFocus();
			CustomToast.showLong(this, R.string.msgIDCodeAlreadyExists);
			isSameBarcode = true;
		}
		invalidateOptionsMenu();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_uis_itemdetails_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// invalidateOptionsMenu rebuilds the menu through onCreateOptionsMenu, so the item arrives
		// enabled and is only disabled when a field is empty or the code clashes.
		final MenuItem item = menu.findItem(R.id.action_service_save);
		item.setVisible(true);
		if("".equals(editTextLocationName.getText().toString()) || 
				"".equals(etScannedId.getText().toString()) || 
				isSameBarcode) {
			item.setEnabled(false);
			Drawable mDrawable = item.getIcon();
			// Mutating first keeps the alpha 70 dimming on this icon only.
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
			createInstallNewServiceTransaction();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 *  Create install new service transaction
	 */
	private void createInstallNewServiceTransaction() {
		
		// A stored install transaction found by the item's current ID code and database id is
		// reused and overwritten; this lookup must precede setIdCode below, which replaces that
		// code.
		TransactionDTO transactionForInstallNewService = DatabaseHelper.getInstance().getTransactionDBManager().retrieveInstallTransactionForUISItem(currentScannedItemService.getIdCode(), currentScannedItemService.getId());
		if(null == transactionForInstallNewService) {
			transactionForInstallNewService = new TransactionDTO();
		}

		transactionForInstallNewService.setRouteID(currentRoute.getOriginalRouteID());
		transactionForInstallNewService.setRouteDto(currentRoute);

		transactionForInstallNewService.setStopID(currentStop.getOriginal_id());
		transactionForInstallNewService.setStopDto(currentStop);

		transactionForInstallNewService.setCustomerID(currentStop.getCustomerID());

		// Timestamp and status 0 are set on each save, also for a reused record.
		transactionForInstallNewService.setType(851);
		transactionForInstallNewService.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transactionForInstallNewService.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transactionForInstallNewService.setStatus(0);

		transactionForInstallNewService.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));

		// String1 takes the entered ID code and String3 the item's code before the install, read
		// here before setIdCode runs further down.
		transactionForInstallNewService.setString1(etScannedId.getText().toString());
		transactionForInstallNewService.setString2(editTextLocationName.getText().toString());
		transactionForInstallNewService.setString3(currentScannedItemService.getIdCode());
		

		// Long1 holds the item's product id and Long16 the item's own id; the item must have a
		// product, or this call throws.
		transactionForInstallNewService.setLong1(currentScannedItemService.getProductDTO().getId());
		transactionForInstallNewService.setLong16(currentScannedItemService.getId());
	
		// All three fields are saved first so the catch block can undo the in-memory edits.
		String oldStatusCode = currentScannedItemService.getStatusCode();
		String oldLocation = currentScannedItemService.getLocation();
		String oldIdCode = currentScannedItemService.getIdCode();
		currentScannedItemService.setStatusCode("6");
		currentScannedItemService.setLocation(editTextLocationName.getText().toString());
		currentScannedItemService.setIdCode(etScannedId.getText().toString());
		
		// The item update and the transaction are committed together or not at all; on failure the
		// item is restored, the user is told and the screen stays open.
		try {
			// The lambda can only capture an effectively final variable, and the original is
			// reassigned above.
			final TransactionDTO transactionToSave = transactionForInstallNewService;
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
				DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(currentScannedItemService);

				DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionToSave);
				return null;
			});
		} catch (Exception e) {
			RaLog.e(TAG, e);
			currentScannedItemService.setStatusCode(oldStatusCode);
			currentScannedItemService.setLocation(oldLocation);
			currentScannedItemService.setIdCode(oldIdCode);
			CustomToast.showLong(this, R.string.CODE_UNEXPECTED);
			return;
		}
		// Reached only after a successful commit.
		finish();
		
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		
		editTextLocationName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int i, int j, int k) {
			}
			public void onTextChanged(CharSequence s, int i, int j, int k) {
				invalidateOptionsMenu();
			}
		});

		etScannedId.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int i, int j, int k) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typed or edited codes get the same duplicate check as scans, once per text
				// change, and each check also refreshes the menu.
				scanService(etScannedId.getText().toString());
			}
		});
	}
}
