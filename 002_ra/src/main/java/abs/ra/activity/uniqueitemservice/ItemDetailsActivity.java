/*
 * Shows one unique item service, reusing the scan screen from ScanServiceActivity, and lets the
 * user scan, skip a scan, modify or delete it. The item is loaded by the app-wide current item ID
 * after the base setup runs. refreshData decides whether content ordering is allowed, from the
 * item's status and whether a type 853 transaction exists, and rebuilds the content list with that
 * choice. It then redraws the status and invalidates the menu, and onPrepareOptionsMenu disables
 * actions based on existing transactions of types 850, 851, 853, 854 and 855 and on the status
 * codes. Deleting marks the item, writes a type 853 transaction and closes the screen.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.StatusDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

/**
 * This is a visually extended version of the {@link ScanServiceActivity} class. It displays details of the
 * current scanned UIS item such as the location and status, and a list of its content items.
 * This activity contains a toolbar with three options; "No Scan", "Modify" and "Delete"
 */
public class ItemDetailsActivity extends ScanServiceActivity {

	private static final String TAG = ItemDetailsActivity.class.getName();

	TextView			txtLocationName;
	TextView			txtLocationStatus;

	/**
	 * False until the first refreshData call. scanServiceNotPresent reads it to decide whether a
	 * scanned content code may create a top-up order.
	 */
	private boolean		isOrderDisabled;

	@Override
	protected void initViewAndData()
	{
		// The base setup runs first. This subclass then switches on the header, content section
		// and divider of the shared layout.
		super.initViewAndData();

		LinearLayout 	service_details_layout 	= 	findViewById(R.id.layoutServiceContentDetails);
		LinearLayout	header					=	findViewById(R.id.layoutHeaderListItemDetails);
		txtLocationName 						=	findViewById(R.id.txtLocationName);
		txtLocationStatus 						=	findViewById(R.id.txtLocationStatus);
		View			divider					=	findViewById(R.id.divider2);

		header.setVisibility(View.VISIBLE);
		service_details_layout.setVisibility(View.VISIBLE);
		divider.setVisibility(View.VISIBLE);

		// Must be set before refreshData or the menu run, because both read this item.
		currentScannedItemService = DatabaseHelper.getInstance().getUISItemDBManager().queryForId(RouteAssistantApp.getCurrentUISItemId());
	}

	private void showLocationAndStatus() {
		txtLocationName.setText(currentScannedItemService.getLocation());

		// The service status, when found, overwrites the item status text. The colour starts red,
		// turns orange for service codes 20 or 23, turns green for 22, and otherwise turns green
		// for item status 5. For example, item status "5" with a found service status "21" shows
		// the text for 21 in green. When only the item status is found, the colour is left as it
		// was.
		StatusDTO serviceItemStatusDto 	= DatabaseHelper.getInstance().getStatusDBManager().findStatusByCodeAndType(currentScannedItemService.getStatusCode(), "US");
		if(serviceItemStatusDto != null)
			txtLocationStatus.setText(serviceItemStatusDto.getStatusDescription());

		StatusDTO serviceStatusDto = DatabaseHelper.getInstance().getStatusDBManager().findStatusByCodeAndType(currentScannedItemService.getServiceStatusCode(), "US");
		if(serviceStatusDto != null) {
			txtLocationStatus.setText(serviceStatusDto.getStatusDescription());
			txtLocationStatus.setTextColor(Utils.getColor(R.color.textColorRed));

			if ("20".equals(currentScannedItemService.getServiceStatusCode()) ||
					"23".equals(currentScannedItemService.getServiceStatusCode()))
				txtLocationStatus.setTextColor(Utils.getColor(R.color.textColorOrange));
			else if("22".equals(currentScannedItemService.getServiceStatusCode()))
				txtLocationStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
			else if("5".equals(currentScannedItemService.getStatusCode()))
				txtLocationStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
		}
	}

	@Override
	protected void refreshData()
	{
		List<UISContentDTO> uisContentList = DatabaseHelper.getInstance().getUISContentDBManager().retrieveListOfUniqueItemContents(false);
		TransactionDTO uisDeliveryTrans = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 853);

		// Ordering is disabled for item status 2, 3, 4 or 5, or once a type 853 transaction exists
		// for this item's ID code. That is the same type that a delete writes. For example, status
		// "1" with no 853 transaction leaves ordering enabled.
		isOrderDisabled = "4".equals(currentScannedItemService.getStatusCode()) ||
							"2".equals(currentScannedItemService.getStatusCode()) ||
							"3".equals(currentScannedItemService.getStatusCode()) ||
							"5".equals(currentScannedItemService.getStatusCode()) ||
							uisDeliveryTrans != null;

		// The adapter is rebuilt on every refresh and receives the inverse of the disabled flag.
		ServiceContentAdapter serviceContentAdapter = new ServiceContentAdapter(this, uisContentList, !isOrderDisabled, false);
		recyclerView.setAdapter(serviceContentAdapter);
		serviceContentAdapter.notifyDataSetChanged();
		showLocationAndStatus();
		// This makes the toolbar recheck which actions are enabled against the updated
		// transactions and statuses.
		invalidateOptionsMenu();
	}

	@Override
	protected void scanService(String code) {
		// The lookup covers only the current customer's items. Any other code is tried as a
		// content code instead.
		UISItemDTO scannedServiceItem = DatabaseHelper.getInstance().getUISItemDBManager().getUISForCurrentCustomer(code);

		if(scannedServiceItem == null){
			scanServiceNotPresent(code);
			return;
		}

		// Service status 23, which a delete sets, leads to status 6 with no scan transaction
		// created. The field is cleared so the next scan starts empty. In both branches the
		// scanned item becomes the current item, and its ID is stored app-wide.
		if("23".equals(scannedServiceItem.getServiceStatusCode()))
		{
			currentScannedItemService = scannedServiceItem;
			RouteAssistantApp.setCurrentUISItemId(currentScannedItemService.getId());
			changeStatus(6);
			etScannedId.setText(null);
			etScannedId.requestFocus();
		}
		else
		{
			currentScannedItemService = scannedServiceItem;
			RouteAssistantApp.setCurrentUISItemId(currentScannedItemService.getId());
			createServiceScanNoScanTransaction(false, 0L);
		}
		refreshData();
	}

	// Handles a scanned code that is not a service item of the current customer, e.g. a content code
	private void scanServiceNotPresent(String code)
	{
		// Status 2 is shown first. It stays if the code is unknown content. Known content gets the
		// status returned by the top-up creation when ordering is allowed, and 4 when it is not.
		changeStatus(2);
		etScannedId.requestFocus();

		UISContentDTO scannedContent = DatabaseHelper.getInstance().getUISContentDBManager().retrieveContent(code);
		if (scannedContent == null)
		{
			changeStatus(2);
		}
		else
		{
			if(!isOrderDisabled)
				changeStatus(createOrderingTopUpTransaction(scannedContent, -1L));
			else{
				changeStatus(4);
			}

		}

		refreshData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_uis_itemdetails_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem itemNoScan = menu.findItem(R.id.action_noScan);
		itemNoScan.setVisible(true);
		// invalidateOptionsMenu rebuilds the menu, so every item starts enabled and only these
		// checks disable it. A disabled item keeps its icon, dimmed to alpha 70 of 255. mutate
		// stops that alpha from changing other uses of the same drawable.
		TransactionDTO uisItemNoScanTrans = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 855);
		TransactionDTO uisDeliveryTrans = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 853);

		// No Scan is disabled once a no-scan (855) or 853 transaction exists, when the item status
		// is 5, or when the service status is 23.
		if(uisItemNoScanTrans != null || uisDeliveryTrans != null || "5".equals(currentScannedItemService.getStatusCode()) || "23".equals(currentScannedItemService.getServiceStatusCode())){
			itemNoScan.setEnabled(false);
			Drawable d = itemNoScan.getIcon();
			d.mutate().setAlpha(70);
			itemNoScan.setIcon(d);
		}

		MenuItem itemModify = menu.findItem(R.id.action_modify);
		itemModify.setVisible(true);
		TransactionDTO uisItemModifyTrans = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 850);
		// Modify is disabled when an 853 or 850 transaction exists, or when the item status is 2,
		// 3 or 5.
		if(uisDeliveryTrans != null || uisItemModifyTrans != null || "3".equals(currentScannedItemService.getStatusCode()) || "2".equals(currentScannedItemService.getStatusCode()) || "5".equals(currentScannedItemService.getStatusCode()))
		{
			itemModify.setEnabled(false);
			Drawable d = itemModify.getIcon();
			d.mutate().setAlpha(70);
			itemModify.setIcon(d);
		}

		MenuItem itemDelete = menu.findItem(R.id.action_delete);
		itemDelete.setVisible(true);

		TransactionDTO uisItemDeleteTrans = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 851);
		TransactionDTO uisItemCancelTrans = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 854);

		// Delete is disabled when an 851, 854 or 853 transaction exists, when the item status is 2
		// or 3, or when the item has no ID code.
		if(uisItemDeleteTrans != null || uisItemCancelTrans != null || uisDeliveryTrans != null || "3".equals(currentScannedItemService.getStatusCode()) || "2".equals(currentScannedItemService.getStatusCode()) || currentScannedItemService.getIdCode() == null){
			itemDelete.setEnabled(false);
			Drawable d = itemDelete.getIcon();
			d.mutate().setAlpha(70);
			itemDelete.setIcon(d);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.action_modify) {
			// Open ModifyServiceActivity
			RouteAssistantApp.setCurrentUISItemId(currentScannedItemService.getId());
			Intent modifyService = new Intent(getApplicationContext(), ModifyServiceActivity.class);
			startActivity(modifyService);
		} else if (itemId == R.id.action_delete) {
			// Opens delete dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getResources().getString(R.string.titleDeleteServiceItem));
			builder.setMessage(getResources().getString(R.string.msgDeleteServiceItem, currentScannedItemService.getIdCode(), currentScannedItemService.getLocation()));

			// add a button
			builder.setPositiveButton(getResources().getString(R.string.btnConfirmDelete), (dialog, which) -> {
				// Nothing is written until the user confirms.
				createDeleteServiceTransaction();
				dialog.dismiss();
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());

			builder.show();
		} else if (itemId == R.id.action_noScan) {
			AlertDialog.Builder builderNoScan = new AlertDialog.Builder(this);

			builderNoScan.setTitle(getResources().getString(R.string.titleUniqueItemService));
			builderNoScan.setMessage(getResources().getString(R.string.msgNoScanService));

			// add a button
			builderNoScan.setPositiveButton(getResources().getString(R.string.btnBarcodeUnreadable), (dialog, which) -> {
				// Both no-scan choices create a transaction with the flag true. An unreadable
				// barcode passes 1L, and no access passes 2L.
				createServiceScanNoScanTransaction(true, 1L);
				dialog.dismiss();
			});

			// add a button
			builderNoScan.setNegativeButton(getResources().getString(R.string.btnNoAccess), (dialog, which) -> {
				createServiceScanNoScanTransaction(true, 2L);
				dialog.dismiss();
			});

			builderNoScan.show();
		}
		// The superclass result is returned for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	private void createDeleteServiceTransaction()
	{
		// Existing type 850 transactions for this ID code are removed first, outside the database
		// transaction below.
		DatabaseHelper.getInstance().getTransactionDBManager().deleteTransactionsForServiceAndType(currentScannedItemService.getIdCode(), 850);
		// After this, a rescan of the item takes the status 23 branch in scanService, and
		// refreshData treats ordering as disabled.
		currentScannedItemService.setStatusCode("5");
		currentScannedItemService.setServiceStatusCode("23");

		TransactionDTO uisDeleteTrans = new TransactionDTO();
		// The route and stop are stored both by their original IDs and as linked objects. string1
		// carries the item's ID code, which is what retrieveTransactionForServiceAndType matches
		// on.
		uisDeleteTrans.setRouteID(currentRoute.getOriginalRouteID());
		uisDeleteTrans.setRouteDto(currentRoute);
		uisDeleteTrans.setStopID(currentStop.getOriginal_id());
		uisDeleteTrans.setStopDto(currentStop);
		uisDeleteTrans.setCustomerID(currentStop.getCustomerID());
		uisDeleteTrans.setType(853);
		uisDeleteTrans.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		uisDeleteTrans.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		uisDeleteTrans.setStatus(0);
		uisDeleteTrans.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		uisDeleteTrans.setString1(currentScannedItemService.getIdCode());

		try
		{
			// The item and the new transaction are saved together, so either both are written or
			// neither is. Any failure is only logged, and the screen still closes with the
			// in-memory item already changed.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
				DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(currentScannedItemService);
				DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(uisDeleteTrans);
				return null;

			});
		}
		catch (Exception e)
		{
			RaLog.e(TAG, e);
		}
		invalidateOptionsMenu();
		finish();
	}
}
