/*
 * Removes the current service item: the screen shows the item's location and contents, and
 * confirming changes two status codes and records a type 854 transaction. initViewAndData loads
 * the item by the id held in RouteAssistantApp and replaces the scan area with the removal panel.
 * scanService can swap in another item scanned for the current customer. The confirm button runs
 * createRemoveServiceTransaction, the cancel button closes without writing, and the menu offers
 * postponing the removal, which only updates the item's status code.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

/**
 * This activity is used to remove one service
 */
public class	RemoveServiceActivity extends ScanServiceActivity{

	private static final String TAG = RemoveServiceActivity.class.getName();
	private Button btnConfirmRemoval;
	private Button btnCancel;
	
	@Override
	protected void initViewAndData() {
		super.initViewAndData();
		
		LinearLayout layoutServiceContentDetails = (LinearLayout) findViewById(R.id.layoutServiceContentDetails);
		LinearLayout layoutHeaderListItemDetails = (LinearLayout) findViewById(R.id.layoutHeaderListItemDetails);
		LinearLayout layoutRemoveService = (LinearLayout) findViewById(R.id.layoutRemoveService);
		RelativeLayout layoutServiceItemScan = (RelativeLayout) findViewById(R.id.layoutServiceItemScan);
		TextView txtLocationName = (TextView) findViewById(R.id.txtLocationName);
		TextView txtLocationStatus = (TextView) findViewById(R.id.txtLocationStatus);
		TextView headerListOrderColumn = (TextView) findViewById(R.id.headerListOrderColumn);
		TextView spacer = (TextView) findViewById(R.id.spacer);
		btnConfirmRemoval = (Button) findViewById(R.id.action_remove);
		btnCancel = (Button) findViewById(R.id.action_cancel);
		View divider2 = (View) findViewById(R.id.divider2);
		
		// The item must be loaded before the text views are filled, since txtLocationName shows
		// its location.
		currentScannedItemService = DatabaseHelper.getInstance().getUISItemDBManager().queryForId(RouteAssistantApp.getCurrentUISItemId());
		
		layoutServiceContentDetails.setVisibility(View.VISIBLE);
		layoutHeaderListItemDetails.setVisibility(View.VISIBLE);
		layoutRemoveService.setVisibility(View.VISIBLE);
		divider2.setVisibility(View.VISIBLE);
		spacer.setVisibility(View.VISIBLE);
		headerListOrderColumn.setVisibility(View.GONE);
		layoutServiceItemScan.setVisibility(View.GONE);
		
		txtLocationName.setText(currentScannedItemService.getLocation());
		txtLocationStatus.setText(R.string.serviceRemove);
		
	}

	@Override
	protected void refreshData() {
		List<UISContentDTO> uisContentDTOs = DatabaseHelper.getInstance().getUISContentDBManager().retrieveListOfUniqueItemContents(false);
		// Same content query as the install and modify screens, but the last adapter flag is true
		// here.
		ServiceContentAdapter serviceContRecycleViewAdapter = new ServiceContentAdapter(this, uisContentDTOs, false, true);
		recyclerView.setAdapter(serviceContRecycleViewAdapter);
		serviceContRecycleViewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void scanService(String scannedId) {
		// The lookup is limited to the current customer. A match becomes the current item, and its
		// id is stored in RouteAssistantApp, where these screens load it from. A scan transaction
		// is then recorded through createServiceScanNoScanTransaction(false, 0L) before the list
		// is refreshed.
		UISItemDTO uisItemDTO = DatabaseHelper.getInstance().getUISItemDBManager().getUISForCurrentCustomer(scannedId);
		if (null != uisItemDTO) {
			this.currentScannedItemService = uisItemDTO;
			RouteAssistantApp.setCurrentUISItemId(currentScannedItemService.getId());
			createServiceScanNoScanTransaction(false, 0L);
			refreshData();
		} else {
			// With no matching item, a code that names a known content shows the no-top-up
			// message, and any other code is ignored silently; the list is refreshed in both
			// cases.
			if(null != DatabaseHelper.getInstance().getUISContentDBManager().retrieveContent(scannedId)) {
				CustomToast.showLong(this, R.string.msgNoTopUpIsOrdered);
			}
			refreshData();
		}
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		btnConfirmRemoval.setOnClickListener(v -> createRemoveServiceTransaction());
		// Cancel closes the screen without writing anything.
		btnCancel.setOnClickListener(v -> finish());
	}
	
	private void createRemoveServiceTransaction() {
		// The old codes are kept so a failed save can restore the in-memory item; status code 5
		// and service status code 23 are applied before the transaction is built.
		String oldStatusCode = currentScannedItemService.getStatusCode();
		String oldServiceStatusCode = currentScannedItemService.getServiceStatusCode();
		currentScannedItemService.setStatusCode("5");
		currentScannedItemService.setServiceStatusCode("23");
		
		// Unlike the install and modify screens, a new transaction object is made each time
		// instead of reusing a stored one.
		TransactionDTO transactionForRemoveService = new TransactionDTO();

		transactionForRemoveService.setRouteID(currentRoute.getOriginalRouteID());
		transactionForRemoveService.setRouteDto(currentRoute);

		transactionForRemoveService.setStopID(currentStop.getOriginal_id());
		transactionForRemoveService.setStopDto(currentStop);

		transactionForRemoveService.setCustomerID(currentStop.getCustomerID());

		transactionForRemoveService.setType(854);
		transactionForRemoveService.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transactionForRemoveService.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transactionForRemoveService.setStatus(0);

		transactionForRemoveService.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));

		// Only String1 is filled, with the item's ID code.
		transactionForRemoveService.setString1(currentScannedItemService.getIdCode());
		
		// The item and removal transaction are saved in one database transaction; on failure the
		// item is restored, the user is told and the screen stays open.
		try {
			// The lambda can only capture an effectively final variable, and the original is
			// reassigned above.
			final TransactionDTO transactionToSave = transactionForRemoveService;
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
				DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(currentScannedItemService);

				DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionToSave);
				return null;
			});
		} catch (Exception e) {
			RaLog.e(TAG, e);
			currentScannedItemService.setStatusCode(oldStatusCode);
			currentScannedItemService.setServiceStatusCode(oldServiceStatusCode);
			CustomToast.showLong(this, R.string.CODE_UNEXPECTED);
			return;
		}
		// Reached only after a successful commit.
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_uis_itemdetails_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only the postpone action is made visible; this screen never disables a menu item.
		final MenuItem item = menu.findItem(R.id.action_service_postpone_removal);
		item.setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_service_postpone_removal:
			// Postponing asks for confirmation. On confirm, only the status code changes to 9 and
			// the item is written with a plain update, outside a database transaction and with no
			// transaction record; the screen then closes. Cancel only closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.titlePostponeRemoval));
			builder.setMessage(getResources().getString(R.string.msgPostponeRemoval));
			builder.setPositiveButton(getResources().getString(R.string.btnConfirm), (dialog, which) -> {
				currentScannedItemService.setStatusCode("9");
				DatabaseHelper.getInstance().getUISItemDBManager().update(currentScannedItemService);
				dialog.dismiss();
				finish();
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
			builder.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}


}
