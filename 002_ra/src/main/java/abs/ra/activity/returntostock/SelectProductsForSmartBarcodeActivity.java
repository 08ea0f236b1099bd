/*
 * Lists the products the current wearer holds, filtered by the sort group id and the
 * returned-items flag from the launching intent, and lets the user pick one as a step in the smart
 * barcode selection screens. A pick stores the product id in RouteAssistantApp and then looks up
 * the wearer's sizes for it. One size resolves a wearer inventory id and hands it to
 * ScanReturnedItemsActivity or ScanItemActivity under the extra
 * wearerInventoryAfterSmartBarcodeScreens; several sizes open the size screen built by
 * SmartBarcodeHelper; no sizes does nothing. Back either pops normally or relaunches the activity
 * the helper chooses, depending on how this screen was opened.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ScanItemActivity;
import abs.ra.activity.WearerProductsAdapter;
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

public class SelectProductsForSmartBarcodeActivity extends Activity {

	/** The txt customer name. */
	private TextView txtCustomerName;

	/** The txt customer number. */
	private TextView txtCustomerNumber;

	/** The txt wearer number. */
	private TextView txtWearerNumber;

	/** The txt wearer name. */
	private TextView txtWearerName;

	/** The listView. */
	private ListView listView;

	/** The wearer products adapter. */
	private WearerProductsAdapter wearerProductsAdapter;

	/** The list of products. */
	private List<ProductDTO> returnedProductsList;

	/** The product sort group id. */
	private int productSortGroupId;

	/** The wearer DTO ID. */
	private long wearerDTOID;

	/** The is started from scan returned items activity. */
	private boolean isStartedFromScanReturnedItemsActivity;

	/**
	 * Whether this screen was opened from another multiple selection screen.
	 * Decides where the back navigation returns to.
	 */
	private boolean isOpenedFromMultipleSelectionScreens;

	/**
	 * Views are looked up in initViewAndData before initListeners attaches the click handler to
	 * listView, and both run before onResume fills the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_product_to_add);

		initViewAndData();

		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Header and list are reloaded each time the screen comes to the front, so coming back
		// from the size screen shows current data.
		refreshData();
	}

	/**
	 * Inits the view and data.
	 */
	private void initViewAndData() {

		getIntentExtras();

		txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
		txtCustomerNumber = (TextView) findViewById(R.id.accountNumberWearerProducts);
		txtWearerNumber = (TextView) findViewById(R.id.txtWearerNumber);
		txtWearerName = (TextView) findViewById(R.id.txtWearerName);
		listView = (ListView) findViewById(R.id.listWearerProducts);
	}

	/**
	 * Gets the extra from the received intent
	 */
	private void getIntentExtras() {

		// Captured once on create; later changes to the global current wearer id do not reach this
		// screen's header or list.
		wearerDTOID = RouteAssistantApp.getCurrentWearerID();

		if (getIntent().hasExtra("productSortGroupId")) {
			// A missing extra leaves the sort group at 0; the value arrives as a Serializable
			// Integer and is unboxed into the int field.
			productSortGroupId = (Integer) getIntent().getSerializableExtra("productSortGroupId");
		}

		// Both flags stay false when their extras are absent.
		if (getIntent().hasExtra("isStartedFromScanReturnedItemsActivity")) {
			isStartedFromScanReturnedItemsActivity = getIntent().getBooleanExtra("isStartedFromScanReturnedItemsActivity", false);
		}

		if (getIntent().hasExtra("isOpenedFromMultipleSelectionScreens")) {
			isOpenedFromMultipleSelectionScreens = getIntent().getBooleanExtra("isOpenedFromMultipleSelectionScreens", false);
		}

	}

	/**
	 * Refresh data.
	 */
	private void refreshData() {

		// The header reads the global current customer id on every refresh, but the wearer comes
		// from the id captured in getIntentExtras.
		CustomerDTO customerDTO = DatabaseHelper.getInstance().getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());

		WearerDTO wearerDTO = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(wearerDTOID);

		txtCustomerName.setText(customerDTO.getCustomerName());
		txtCustomerNumber.setText(String.valueOf(customerDTO.getCustomerNumber()));
		txtWearerNumber.setText(String.valueOf(wearerDTO.getWearerNumber()));
		txtWearerName.setText(wearerDTO.getFullName());

		returnedProductsList = DatabaseHelper.getInstance().getProductDbMgr()
				.getAllProductsForWearer(wearerDTOID, productSortGroupId, isStartedFromScanReturnedItemsActivity);

		/* Populate the list. */
		populateList();
	}

	/**
	 * Populate list.
	 */
	private void populateList() {

		// A new adapter is built on every refresh rather than reusing the old one; setAdapter then
		// redraws the list.
		wearerProductsAdapter = new WearerProductsAdapter(getApplicationContext(), this, returnedProductsList);
		wearerProductsAdapter.notifyDataSetChanged();
		listView.setAdapter(wearerProductsAdapter);
	}

	/**
	 * Inits the listeners.
	 */
	private void initListeners() {

		listView.setOnItemClickListener((parent, view, position, id) -> {

			// This must be stored before the size lookup and before the size screen opens, because
			// SelectSizesForSmartBarcodeActivity reads the product id from RouteAssistantApp, not
			// from an intent extra.
			RouteAssistantApp.setCurrentCustomerProductId(wearerProductsAdapter.getItem(position).getId());

			List<SizeDTO> returnedSizes = DatabaseHelper.getInstance().getSizeDBMgr()
					.getAllSizesForWearerInventory(RouteAssistantApp.getCurrentWearerID(),
							RouteAssistantApp.getCurrentCustomerProductId(), isStartedFromScanReturnedItemsActivity);

			// Exactly one size means no further choice, so the flow goes straight back to a scan
			// screen; an empty size list matches neither branch and the click does nothing.
			if (returnedSizes.size() == 1) {

				if (isStartedFromScanReturnedItemsActivity) {

					returnToScanReturnedItemsActivity(RouteAssistantApp.getCurrentCustomerProductId(), returnedSizes.get(0).getId());
				} else {

					returnToScanItemActivity(RouteAssistantApp.getCurrentCustomerProductId(), returnedSizes.get(0).getId());
				}

			} else if (returnedSizes.size() > 1) {

				startActivity(SmartBarcodeHelper.getInstance().getIntentMultipleSizesScreen(getApplicationContext(),
						isStartedFromScanReturnedItemsActivity, true));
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

		// Turns the wearer, product and size into the wearer inventory id that the scan screen
		// receives as an extra.
		long returnedWearerInventoryID = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
				.getWearerInventory_ID(RouteAssistantApp.getCurrentWearerID(), productId, sizeId);

		Intent openScanScreenIntent = new Intent(getApplicationContext(), ScanReturnedItemsActivity.class);
		openScanScreenIntent.putExtra("wearerInventoryAfterSmartBarcodeScreens", returnedWearerInventoryID);
		// CLEAR_TOP brings back the scan screen already in the back stack and removes the
		// selection screens above it, instead of stacking another scan screen.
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
		// When another selection screen opened this one, back just pops to it; otherwise the
		// helper's intent is started with CLEAR_TOP and NEW_TASK.
		if (isOpenedFromMultipleSelectionScreens) {
			super.onBackPressed();
		} else {
			Intent openCorrectActivity = SmartBarcodeHelper.getInstance().getNextActivity(isStartedFromScanReturnedItemsActivity, getApplicationContext());

			openCorrectActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			openCorrectActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(openCorrectActivity);
		}
	}
}
