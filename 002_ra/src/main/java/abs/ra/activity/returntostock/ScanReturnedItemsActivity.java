package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ScanItemActivity;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.helpers.SmartBarcodeHelper;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Scan screen for returned items of the current wearer; validation and saving go through
 * ScanReturnItemProcess instead of the parent's flow.
 */
public class ScanReturnedItemsActivity extends ScanItemActivity {

	/** The log tag. */
	private static final String TAG = ScanReturnedItemsActivity.class.getName();

	/** The current wearer. */
	private WearerDTO currentWearer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViewsAndData();
	}

	/**
	 * Inits the views and data.
	 */
	private void initViewsAndData() {

		// A wearer id of -1 means no wearer is selected, so the header stays hidden and no data is
		// loaded.
		if (RouteAssistantApp.getCurrentWearerID() != -1) {
			currentWearer = DatabaseHelper.getInstance().getWearerDBMgr()
					.queryForId(RouteAssistantApp.getCurrentWearerID());

			TextView txtWearerName = (TextView) findViewById(R.id.txtWearerName);
			TextView txtWearerLocker = (TextView) findViewById(R.id.txtScanItemWearerLocker);

			txtWearerName.setVisibility(View.VISIBLE);
			txtWearerName.setText(currentWearer.getWearerNumber() + " " + currentWearer.getFullName());

			// The locker line is shown only when both bank and locker codes are non-null and
			// non-empty; otherwise it keeps its layout visibility.
			if (currentWearer.getBankCode() != null && currentWearer.getLockerCode() != null
					&& !"".equals(currentWearer.getBankCode()) && !"".equals(currentWearer.getLockerCode())) {
				txtWearerLocker.setVisibility(View.VISIBLE);
				txtWearerLocker.setText(getResources().getString(R.string.locker) + " " + currentWearer.getBankCode() + " / " + currentWearer.getLockerCode());
			}
			refreshData();
		}
		txtFlagDescription.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Yes action for the dialog. With the custom module the parent handles it,
	 * otherwise the returned item transaction is cancelled and the view is
	 * refreshed.
	 */
	@Override
	public void actionYes() {

		// With the UNFCUSTOM module the parent's yes handling runs unchanged; without it the
		// selected transaction is cancelled here.
		if (RouteAssistantApp.hasModule("UNFCUSTOM")) {
			super.actionYes();
		} else {
			new ScanReturnItemProcess().cancelReturnedItemTransaction(getSelectedGarmentTransaction());
			refreshData();
		}
	}

	/**
	 * Scan action. get the current scanned id, validate it and apply necessary
	 * action.
	 * 
	 * @param currentIdScanned
	 *            the current id scanned
	 */
	@Override
	protected void scanAction(final String currentIdScanned) {

		if (currentIdScanned == null) {
			return;
		}
		// The work runs on a background thread so the 200 ms pause does not block the UI; every
		// view and database step is posted back to the UI thread.
		new Thread() {
			public void run() {
				try {
					runOnUiThread(() -> {
						// waiting for scan
						changeStatus(5);

						// Reset the pending text in the edit text box and focus
						// it to avoid error here.
						getEtScannedID().setText(null);
						getEtScannedID().requestFocus();
					});

					// The pause lets the cleared and refocused edit box settle before the scan is
					// processed.
					final int DELAY_TIME = 200;
					sleep(DELAY_TIME);

					runOnUiThread(() -> {

						setLastItemScanned(currentIdScanned);

						if (isValid(currentIdScanned)) {

							if (SmartBarcodeHelper.getInstance().isSmartBarcodeFormat(currentIdScanned)) {

								// A smart barcode garment is stored first so the return process
								// below works on a saved garment record.
								DatabaseHelper.getInstance().getGarmentIDDBMgr().create(currentScannedGarment);
							}

							// scanned well
							changeStatus(1);
							/* Save data. */
							ScanReturnItemProcess scanReturnItemProcess = new ScanReturnItemProcess();
							// The values must be set before processReturnItemScanned, which works
							// on them.
							scanReturnItemProcess.setValues(currentScannedGarment, currentScannedWearerInventory, scantimestamp);
							scanReturnItemProcess.processReturnItemScanned(true);

						}
						// Refresh data even if the scanned item does not meet
						// requirements
						refreshData();
					});

				} catch (InterruptedException e) {
					// An interrupted sleep only logs; the scan is then not processed and the view
					// is not refreshed.
					RaLog.e(TAG, e.getMessage(), e);
				}
			};
		}.start();
	}

	/**
	 * Validate scanned id.
	 * 
	 * @param scannedIDcode
	 *            the scanned IDcode
	 * @return true, if successful
	 */
	@Override
	protected boolean validateIDCode(String scannedIDcode) {

		// The checks run in order and each failure sets its own status and returns false; only the
		// final branch can return true.
		if (RouteAssistantApp.getAdjustReturnedItemsReasonCodeID() == -1) {
			// no reason code for adjusting returned items
			changeStatus(10);
		} else if (currentScannedGarment == null) {

			// An unknown garment gets status 8 when the id code exists in the garment table,
			// otherwise status 2.
			if (DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCode(scannedIDcode, true) != null) {
				changeStatus(8);
			} else {
				changeStatus(2);
			}

		} else if (isAlreadyReturned() && !SmartBarcodeHelper.getInstance().isSmartBarcodeFormat(scannedIDcode)) {
			changeStatus(3);
		} else if (currentScannedWearerInventory != null && isMBYO()) {
			changeStatus(13);
		} else {
			return validateSmartBarcode(scannedIDcode);
		}
		return false;
	}

	protected boolean isAlreadyReturned() {
		// Only the exact value "Y" counts as returned; null or any other value does not.
		return "Y".equals(currentScannedGarment.getReturned());
	}

}
