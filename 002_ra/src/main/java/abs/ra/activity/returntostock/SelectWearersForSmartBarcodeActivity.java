/*
 * Lists the customer's wearers that match part of the current scanned smart barcode and the
 * product sort group, and starts the selection chain that ends in a wearer inventory id for a scan
 * screen. A pick stores the wearer id in RouteAssistantApp, then looks up that wearer's products
 * and sizes to skip any screen with a single option. One product with one size goes straight to
 * ScanReturnedItemsActivity or ScanItemActivity; one product with any other size count opens the
 * size screen; several products open the product screen. Lists are reloaded on each resume.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ScanItemActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.helpers.SmartBarcodeHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SelectWearersForSmartBarcodeActivity extends Activity {

	/** The txt customer name. */
	private TextView txtCustomerName;

	/** The txt customer number. */
	private TextView txtCustomerNumber;

	/** The listView. */
	private ListView listView;

	/** The wearers adapter. */
	private WearersForSmartBarcodeAdapter wearersAdapter;

	/** The list of wearers. */
	private List<WearerDTO> returnedWearersList;

	/** The product sort group id. */
	private int productSortGroupId;

	/** The is started from scan returned items activity. */
	private boolean isStartedFromScanReturnedItemsActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_wearers_for_smart_barcode);

		initViewAndData();

		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so the wearer list follows the scanned smart barcode currently
		// stored in RouteAssistantApp.
		refreshData();
	}

	/**
	 * Inits the view and data.
	 */
	private void initViewAndData() {

		getIntentExtras();

		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeaderForSmartBarcode);
		txtCustomerNumber = (TextView) findViewById(R.id.txtAccountNoHeaderForSmartBarcode);
		listView = (ListView) findViewById(R.id.listWearersForSmartBarcode);
	}

	/**
	 * Gets the extra from the received intent
	 */
	private void getIntentExtras() {

		if (getIntent().hasExtra("productSortGroupId")) {
			// A missing extra leaves the sort group at 0, which is then passed to every product
			// lookup.
			productSortGroupId = (Integer) getIntent().getSerializableExtra("productSortGroupId");
		}
		if (getIntent().hasExtra("isStartedFromScanReturnedItemsActivity")) {
			isStartedFromScanReturnedItemsActivity = getIntent().getBooleanExtra("isStartedFromScanReturnedItemsActivity", false);
		}
	}

	/**
	 * Refresh data.
	 */
	private void refreshData() {

		CustomerDTO customerDTO = DatabaseHelper.getInstance().getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());

		txtCustomerName.setText(customerDTO.getCustomerName());
		txtCustomerNumber.setText(String.valueOf(customerDTO.getCustomerNumber()));

		// The branches differ only in the last argument, which always equals
		// isStartedFromScanReturnedItemsActivity; substring(5, 8) passes the three characters at
		// indexes 5, 6 and 7 of the scanned code, so a code shorter than 8 characters throws
		// StringIndexOutOfBoundsException.
		if (isStartedFromScanReturnedItemsActivity) {

			returnedWearersList = DatabaseHelper.getInstance().getWearerDBMgr()
					.getWearersMatchingLockerAndProduct(customerDTO.getId(),
							RouteAssistantApp.getCurrentScannedSmartBarcode().substring(5, 8), productSortGroupId, true);
		}
		else {
			returnedWearersList = DatabaseHelper.getInstance().getWearerDBMgr()
					.getWearersMatchingLockerAndProduct(customerDTO.getId(),
							RouteAssistantApp.getCurrentScannedSmartBarcode().substring(5, 8), productSortGroupId, false);
		}
		
		/* Populate the list. */
		populateList();
	}

	/**
	 * Populate list.
	 */
	private void populateList() {

		// A new adapter is built on each refresh; setAdapter then redraws the list.
		wearersAdapter = new WearersForSmartBarcodeAdapter(getApplicationContext(), this, returnedWearersList);
		wearersAdapter.notifyDataSetChanged();
		listView.setAdapter(wearersAdapter);
	}

	/**
	 * Inits the listeners.
	 */
	private void initListeners() {

		listView.setOnItemClickListener((parent, view, position, id) -> {

			// Set before the product lookup, because that lookup and
			// SelectProductsForSmartBarcodeActivity both read the wearer id from
			// RouteAssistantApp.
			RouteAssistantApp.setCurrentWearerID(wearersAdapter.getItem(position).getId());

			List<ProductDTO> returnedProductsList = DatabaseHelper.getInstance().getProductDbMgr()
					.getAllProductsForWearer(RouteAssistantApp.getCurrentWearerID(), productSortGroupId, isStartedFromScanReturnedItemsActivity);

			// For example a wearer with one product held in one size is sent straight to a scan
			// screen; with no products the click matches no branch and does nothing.
			if (returnedProductsList.size() == 1) {

				List<SizeDTO> returnedSizes = DatabaseHelper.getInstance().getSizeDBMgr()
						.getAllSizesForWearerInventory(RouteAssistantApp.getCurrentWearerID(), returnedProductsList.get(0).getId(), isStartedFromScanReturnedItemsActivity);

				if (returnedSizes.size() == 1) {

					if (isStartedFromScanReturnedItemsActivity) {
						returnToScanReturnedItemsActivity(returnedProductsList.get(0).getId(), returnedSizes.get(0).getId());
					}
					else {
						returnToScanItemActivity(returnedProductsList.get(0).getId(), returnedSizes.get(0).getId());
					}

				} else {

					// This branch covers both zero and several sizes: the single product is stored
					// globally, since the size screen reads it from there, and then that screen is
					// opened.
					RouteAssistantApp.setCurrentCustomerProductId(returnedProductsList.get(0).getId());

					startActivity(SmartBarcodeHelper.getInstance().getIntentMultipleSizesScreen(getApplicationContext(), isStartedFromScanReturnedItemsActivity, true));
				}
			} else if (returnedProductsList.size() > 1) {

				// Several products open the product screen, passing on the sort group id so it
				// lists the same products counted here.
				startActivity(SmartBarcodeHelper.getInstance().getIntentMultipleProductsScreen(productSortGroupId,
						getApplicationContext(), isStartedFromScanReturnedItemsActivity, true));
			}

		});

	}

	/**
	 * Return to scan returned items activity.
	 * 
	 * @param productId
	 *            the product id
	 * @param sizeId
	 *            the size id
	 */
	private void returnToScanReturnedItemsActivity(long productId, long sizeId) {

		// Converts the wearer, product and size into the wearer inventory id the scan screen
		// receives as an extra.
		long returnedWearerInventoryID = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
				.getWearerInventory_ID(RouteAssistantApp.getCurrentWearerID(), productId, sizeId);

		Intent openScanScreenIntent = new Intent(getApplicationContext(), ScanReturnedItemsActivity.class);
		openScanScreenIntent.putExtra("wearerInventoryAfterSmartBarcodeScreens", returnedWearerInventoryID);
		// CLEAR_TOP returns to the scan screen already in the back stack and removes the selection
		// screens above it.
		openScanScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(openScanScreenIntent);

	}

	/**
	 * Return to scan item activity.
	 * 
	 * @param productId
	 *            the product id
	 * @param sizeId
	 *            the size id
	 */
	private void returnToScanItemActivity(long productId, long sizeId) {

		long returnedWearerInventoryID = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
				.getWearerInventory_ID(RouteAssistantApp.getCurrentWearerID(), productId, sizeId);

		Intent openScanScreenIntent = new Intent(getApplicationContext(), ScanItemActivity.class);
		openScanScreenIntent.putExtra("wearerInventoryAfterSmartBarcodeScreens", returnedWearerInventoryID);
		openScanScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(openScanScreenIntent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back always relaunches the helper's chosen activity with CLEAR_TOP and NEW_TASK; this
		// screen has no flag for popping normally as the product and size screens do.
		Intent openCorrectActivity = SmartBarcodeHelper.getInstance().getNextActivity(isStartedFromScanReturnedItemsActivity, getApplicationContext());

		openCorrectActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		openCorrectActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(openCorrectActivity);
	}
}
