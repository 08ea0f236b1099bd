/*
 * Shows the sizes held for the current wearer and product and turns a pick into a wearer inventory
 * id for the next screen of the smart barcode flow. Wearer and product ids come from
 * RouteAssistantApp, so the screen that launches this one must set the current customer product id
 * first, as the product and wearer screens do. The target of a pick and of back comes from
 * SmartBarcodeHelper.getNextActivity, chosen by the returned-items flag from the intent. Header
 * and list are reloaded on every resume.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.SizesAdapter;
import abs.ra.dao.CustomerDTO;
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

public class SelectSizesForSmartBarcodeActivity extends Activity {

	/** The txt customer name. */
	private TextView txtCustomerName;

	/** The txt customer number. */
	private TextView txtCustomerNumber;

	/** The txt wearer number. */
	private TextView txtWearerNumber;

	/** The txt wearer name. */
	private TextView txtWearerName;

	/** The txt product size description. */
	private TextView txtProductSizeDescription;

	/** The listView. */
	private ListView listView;

	/** The sizes adapter. */
	private SizesAdapter sizesAdapter;

	/** The list of sizes. */
	private List<SizeDTO> returnedSizesList;

	/** The product DTO ID. */
	private long productDTOID;

	/** The wearer DTO ID. */
	private long wearerDTOID;

	/** The is started from scan returned items activity. */
	private boolean isStartedFromScanReturnedItemsActivity;

	/**
	 * Whether this screen was opened from another multiple selection screen.
	 * Decides where the back navigation returns to.
	 */
	private boolean isOpenedFromMultipleSelectionScreens;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_selectsize);

		initViewAndData();

		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	/**
	 * Inits the view and data.
	 */
	private void initViewAndData() {

		getIntentExtras();

		// Captured once on create; the size list keeps using these ids even if the global values
		// change later.
		wearerDTOID = RouteAssistantApp.getCurrentWearerID();
		productDTOID = RouteAssistantApp.getCurrentCustomerProductId();

		txtCustomerName = (TextView) findViewById(R.id.txtSelectSizeCustomerName);
		txtCustomerNumber = (TextView) findViewById(R.id.txtSelectSizeAccountNumber);
		txtWearerNumber = (TextView) findViewById(R.id.txtSelectSizeWearerNumber);
		txtWearerName = (TextView) findViewById(R.id.txtSelectSizeWearerName);
		txtProductSizeDescription = (TextView) findViewById(R.id.txtSelectSizeProductDesc);
		listView = (ListView) findViewById(R.id.listSizesToPick);
	}

	/**
	 * Gets the extra from the received intent
	 */
	private void getIntentExtras() {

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

		// The header rereads the global ids on every refresh, while the size query below uses the
		// ids captured on create.
		CustomerDTO customerDTO = DatabaseHelper.getInstance().getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());

		WearerDTO wearerDTO = DatabaseHelper.getInstance().getWearerDBMgr()
				.queryForId(RouteAssistantApp.getCurrentWearerID());

		String productDescription = DatabaseHelper.getInstance().getProductDbMgr()
				.getProductDescriptionForProductID(RouteAssistantApp.getCurrentCustomerProductId());

		txtCustomerName.setText(customerDTO.getCustomerName());
		txtCustomerNumber.setText(String.valueOf(customerDTO.getCustomerNumber()));
		txtWearerNumber.setText(String.valueOf(wearerDTO.getWearerNumber()));
		txtWearerName.setText(wearerDTO.getFullName());
		txtProductSizeDescription.setText(productDescription);

		// The returned-items flag is passed to the size query, the same filter the product and
		// wearer screens use when they count sizes.
		returnedSizesList = DatabaseHelper.getInstance().getSizeDBMgr()
				.getAllSizesForWearerInventory(wearerDTOID, productDTOID, isStartedFromScanReturnedItemsActivity);

		/* Populate the list. */
		populateList();
	}

	/**
	 * Populate list.
	 */
	private void populateList() {
		sizesAdapter = new SizesAdapter(getApplicationContext(), this, returnedSizesList);
		listView.setAdapter(sizesAdapter);
	}

	/**
	 * Inits the listeners.
	 */
	private void initListeners() {

		// Unlike the product and wearer screens, every pick here goes through getNextActivity,
		// with no branching on the flag in this class.
		listView.setOnItemClickListener((parent, view, position, id) -> {

			// Converts the wearer, product and chosen size into the wearer inventory id sent on as
			// the wearerInventoryAfterSmartBarcodeScreens extra.
			long returnedWearerInventoryID = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
					.getWearerInventory_ID(wearerDTOID, productDTOID, sizesAdapter.getItem(position).getId());

			Intent openScanScreenIntent = SmartBarcodeHelper.getInstance().getNextActivity(isStartedFromScanReturnedItemsActivity,
					getApplicationContext());

			openScanScreenIntent.putExtra("wearerInventoryAfterSmartBarcodeScreens", returnedWearerInventoryID);
			// CLEAR_TOP removes the selection screens above the target when it is already in the
			// back stack.
			openScanScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(openScanScreenIntent);
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Opened from another selection screen, back pops to it; otherwise the helper's intent is
		// started with CLEAR_TOP and NEW_TASK.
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
