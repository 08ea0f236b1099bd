/*
 * Lets the user pick a product for the current wearer of the current customer, either to add it
 * or, when the global transaction type is 304, to exchange the inventory item whose ID
 * RouteAssistantApp holds. onCreate loads the wearer, customer, inventory item and pickable
 * products, and onResume reloads the products into the adapter each time the screen comes back. A
 * search action in the menu filters the adapter as the user types. A tap leads to
 * SelectSizeActivity, or in the 304 case may first raise a yes/no dialog offering the replaced
 * item's size. The dialog's answer arrives through actionYes, which goes to ExchangeStyleActivity,
 * or actionNo, which goes to the size screen.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SelectProductActivity extends Activity implements
		QuestionYesNoDialog.QuestionYesNoDialogListener {

	private static final String TAG = SelectProductActivity.class.getName();

	/*
	 * the adapter which is used for interaction with listView
	 */
	private WearerProductsAdapter wearerProductsAdapter;

	/*
	 * List view, the items of which are <ProductDTO>, used for output;
	 */
	private ListView listView;

	/*
	 * The contents of ListView
	 */
	private List<ProductDTO> productsList;
	/**
	 * Looked up again from the search item's action view on every expand and collapse.
	 */
	AutoCompleteTextView editSearch;
	/**
	 * Holds the watcher attached on the latest expand of the search item; null until the first
	 * expand.
	 */
	private TextWatcher searchWatcher;
	TextView txtCustomerName;
	TextView txtAccountNumber;
	TextView txtWearerNumber;
	TextView txtWearerName;

	/*
	 * the currently selected client
	 */
	private CustomerDTO currentCustomer;

	/*
	 * the currently selected wearer
	 */
	private WearerDTO currentWearer;

	/*
	 * the InventoryID to exchange
	 */
	private WearerInventoryDTO currentInventoryDTO;
	/*
	 * the product selected for adding
	 */
	private long productSelectedID = -1;
	/*
	 * devider between the first and second screen elements
	 */
	View devider;

	/*
	 * The ID of the selected Product
	 */
	private long selectedProductID;


	/*
	 * The <SizeDTO> for the new product which has same size for replacement
	 */
	private SizeDTO sizeForSelectedSameAsReplaced;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_select_product_to_add);
			// Type 304 chooses the exchange title here and the same-size check in the list's click
			// handler; every other type is handled as adding a product.
			if (RouteAssistantApp.getCurrentTransactionType() == 304){
				setTitle(R.string.titleSelectExchangeProduct);
			} else {
				setTitle(R.string.titleSelectProductToAdd);

			}
			txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
			txtAccountNumber = (TextView) findViewById(R.id.accountNumberWearerProducts);
			txtWearerNumber = (TextView) findViewById(R.id.txtWearerNumber);
			txtWearerName = (TextView) findViewById(R.id.txtWearerName);


			Intent intent = getIntent();
			// Without a productID extra, productSelectedID stays -1, and that value is passed to
			// getProductsToPick as it is.
			if (intent.hasExtra("productID")) {
				productSelectedID = (Long) intent.getSerializableExtra("productID");
			}

			devider = (View) findViewById(R.id.dividerBottom);

			currentWearer = DatabaseHelper.getInstance().getWearerDBMgr()
					.queryForId(RouteAssistantApp.getCurrentWearerID());

			currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
					.queryForId(RouteAssistantApp.getCurrentCustomerID());

			// The inventory item is only read in the 304 branch of the click handler, where its
			// size ID is used to look up a matching size of the tapped product.
			currentInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

			// With no customer, no products are loaded and the header stays empty; refreshData
			// also returns early in that case.
			if (currentCustomer != null) {
				productsList = DatabaseHelper.getInstance().getProductDbMgr()
						.getProductsToPick(currentCustomer.getId(), productSelectedID);

				if (productsList != null && productsList.size() > 0) {
					this.initProductsListView();
				}
			}
			if (currentCustomer != null && currentWearer != null){

				txtCustomerName.setText(currentCustomer.getCustomerName());
				txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
				txtWearerNumber.setText(String.valueOf(currentWearer.getWearerNumber()));
				txtWearerName.setText(currentWearer.getFullName());
			}
		} catch (Exception e) {
			RaLog.e(TAG, "Failed to start SelectProductActivity", e);
		}
	}

	@Override
	protected void onResume() {
		// refreshData runs before super.onResume, so the products are queried once in onCreate and
		// again here on every resume, including the first.
		this.refreshData();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.activity_selectaddproduct_menu, menu);
		MenuItem mySearchMenuItem = menu.findItem(R.id.action_seach);
		mySearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing empties the search box, runs the adapter's filter with null and hides
				// the soft keyboard when some view has focus.
				editSearch = (AutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
				editSearch.setText("");
				wearerProductsAdapter.getFilter().filter(null);
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus() can return null if no view holds focus, so it is checked first.
				View focus = getCurrentFocus();
				if (focus != null) {
					imm.hideSoftInputFromWindow(focus.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				editSearch = (AutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
				// The previous watcher is removed before a new one is added, so each keystroke
				// filters once.
				if (searchWatcher != null) {
					editSearch.removeTextChangedListener(searchWatcher);
				}
				searchWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Filtering runs on every text change; Filter.filter works asynchronously,
						// so results for one keystroke may be published after later ones.
						wearerProductsAdapter.getFilter().filter(s);
					}

					@Override
					public void afterTextChanged(Editable s) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}
				};
				editSearch.addTextChangedListener(searchWatcher);
				editSearch.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				// Returning true from both listeners lets the search item expand and collapse.
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * the adapter for interaction with listView
	 */
	private void initProductsListView() {

		wearerProductsAdapter = new WearerProductsAdapter(getApplicationContext(), this,
				this.productsList);

		wearerProductsAdapter.notifyDataSetChanged();

		listView = (ListView) this.findViewById(R.id.listWearerProducts);
		listView.setAdapter(wearerProductsAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// set the behavior when item is selected
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, final long id) {

				// The item ID at this position is kept in selectedProductID, which
				// openSelectSizesScreen and actionYes send as the productID extra.
				selectedProductID = wearerProductsAdapter.getItemId(position);

				if (RouteAssistantApp.getCurrentTransactionType() != 304) {
					openSelectSizesScreen();
				} else {
					long wProdID = wearerProductsAdapter.getItemId(position);
					// Asks for a size of the tapped product, given the replaced item's size ID; a
					// null result sends the user straight to the size screen.
					sizeForSelectedSameAsReplaced = DatabaseHelper.getInstance().getSizeDBMgr().getSelectedProdSizeSameAsReplaced(wProdID, currentInventoryDTO.getSizeDTO().getId());
					// The dialog appears only when such a size exists and the wearer has no
					// inventory entry for this product in that size; otherwise the size screen
					// opens.
					if (sizeForSelectedSameAsReplaced != null &&
							!DatabaseHelper.getInstance().getWearerInventoryDBMgr()
									.existWearerInventory(currentWearer.getId(), wProdID, sizeForSelectedSameAsReplaced.getId())) {

						// The answer comes back through actionYes or actionNo, so
						// sizeForSelectedSameAsReplaced and selectedProductID must stay set until
						// the user responds.
						FragmentManager fm = getFragmentManager();
						QuestionYesNoDialog alertDialog = new QuestionYesNoDialog();
						alertDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
						alertDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
						Bundle args = new Bundle();
						args.putString("PARAM_TITLE", getResources()
								.getString(R.string.titleWarning));
						args.putString("PARAM_MESSAGE", getResources()
								.getString(R.string.msgUseSameSize)+"("+sizeForSelectedSameAsReplaced.getSizeDescription() + ") ?");
						alertDialog.setArguments(args);
						alertDialog.show(fm, getResources().getString(R.string.msgUseSameSize)+"("+sizeForSelectedSameAsReplaced.getSizeDescription() + ") ?");
						// Returning here keeps the size screen from opening before the user
						// answers.
						return;
					}
					openSelectSizesScreen();
				}
			}
		});
	}

	private void openSelectSizesScreen() {
		// Only the replaceQty, reasonCodeID and addProduct extras this activity received are
		// copied; absent ones are left off, not sent as null.
		Intent intentSize = new Intent(getApplicationContext(),
				SelectSizeActivity.class);
		intentSize.putExtra("productID", selectedProductID);
		Intent gotIntent = getIntent();
		if (gotIntent.hasExtra("replaceQty")) {
			intentSize.putExtra("replaceQty", gotIntent.getSerializableExtra("replaceQty"));
		}
		if (gotIntent.hasExtra("reasonCodeID")) {
			intentSize.putExtra("reasonCodeID", gotIntent.getSerializableExtra("reasonCodeID"));
		}
		if (gotIntent.hasExtra("addProduct")) {
			intentSize.putExtra("addProduct", gotIntent.getSerializableExtra("addProduct"));
		}
		startActivity(intentSize);
		// Called right after startActivity so the slide animations replace the default transition.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	private void refreshData() {
		// Without a customer there is nothing to query, and no adapter exists for the lines below
		// to update.
		if (currentCustomer == null) {
			return;
		}
		List<ProductDTO> rddatafresh = null;
		rddatafresh = DatabaseHelper.getInstance().getProductDbMgr()
				.getProductsToPick(currentCustomer.getId(), productSelectedID);

		// If onCreate built no adapter because the first query was empty, one is built here
		// through initProductsListView, which also installs the click listener.
		if(wearerProductsAdapter == null) {
			productsList = rddatafresh;
			this.initProductsListView();
		}

		// The adapter's productsList field is swapped directly, so notifyDataSetChanged is what
		// makes the list redraw.
		wearerProductsAdapter.productsList = rddatafresh;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				wearerProductsAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void actionYes() {
		// Goes straight to ExchangeStyleActivity with the matched size ID and skips the size
		// screen; only replaceQty is forwarded here, not reasonCodeID or addProduct.
		Intent intentSize = new Intent(getApplicationContext(),	ExchangeStyleActivity.class);
		intentSize.putExtra("productID", selectedProductID);
		intentSize.putExtra("sizeID", sizeForSelectedSameAsReplaced.getId());
		Intent gotIntent = getIntent();
		if (gotIntent.hasExtra("replaceQty")) {
			intentSize.putExtra("replaceQty", gotIntent.getSerializableExtra("replaceQty"));
		}
		startActivity(intentSize);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	public void actionNo() {
		// Declining the offered size falls back to the normal size picker for the same
		// selectedProductID.
		openSelectSizesScreen();
	}
}
