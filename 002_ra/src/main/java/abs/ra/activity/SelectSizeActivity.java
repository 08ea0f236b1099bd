/*
 * Shows the sizes that can be picked for one product, with the current customer and wearer in a
 * header, and sends the picked size on according to the current transaction type. onCreate reads
 * the product ID and listWI from the launching intent, loads the wearer, customer and product
 * through DatabaseHelper, and builds the list when sizes exist. refreshData, run from onResume,
 * queries the sizes again and builds the adapter if onCreate did not. A tap is checked against the
 * wearer's inventory and then opens an add or exchange screen, or hands the size back through a
 * static field and finishes. While the action-bar search is expanded, typing filters the adapter.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;

import android.app.Activity;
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
import java.util.regex.Pattern;

public class SelectSizeActivity extends Activity {
	private static final String TAG = SelectSizeActivity.class.getName();
	/**
	 * Set in onStart and cleared in onStop, so it is non-null only while the screen is started;
	 * the add-alike branch of the item click finishes through it.
	 */
	protected Activity currentAct;

	TextView txtCustomerName, txtAccountNumber, txtWearerNumber,
			txtWearerName, txtProductDescription;

	private WearerDTO currentWearer;
	private CustomerDTO currentCustomer;
	private List<SizeDTO> sizesList;
	private SizesAdapter sizesAdapter;
	private ListView listView;
	AutoCompleteTextView editSearch;
	private TextWatcher searchWatcher;
	private ProductDTO selectedProduct;
	/**
	 * -1 means no product ID arrived; only the "productID" intent extra, read in onCreate or
	 * refreshData, replaces it.
	 */
	long productSelectedID = -1;
	/**
	 * Entries are matched as whole "productID/sizeID" pairs when checking add-alike and
	 * add-by-function picks.
	 */
	String listWI = null;

	View devider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_selectsize);

			txtCustomerName = (TextView) findViewById(R.id.txtSelectSizeCustomerName);
			txtAccountNumber = (TextView) findViewById(R.id.txtSelectSizeAccountNumber);
			txtWearerNumber = (TextView) findViewById(R.id.txtSelectSizeWearerNumber);
			txtWearerName = (TextView) findViewById(R.id.txtSelectSizeWearerName);
			txtProductDescription = (TextView) findViewById(R.id.txtSelectSizeProductDesc);
			devider = findViewById(R.id.dividerBottom);

			Intent i = getIntent();
			if (i.hasExtra("productID")) {
				// The extra is read as a Serializable and unboxed to a long; without it the field
				// keeps -1.
				productSelectedID = (Long) i.getSerializableExtra("productID");
			}
			if (i.hasExtra("listWI")) {
				listWI = (String) i.getSerializableExtra("listWI");
			}
			currentWearer = DatabaseHelper
					.getInstance()
					.getWearerDBMgr()
					.queryForId(RouteAssistantApp.getCurrentWearerID());
			currentCustomer = DatabaseHelper.getInstance()
					.getCustomerDBManager()
					.queryForId(RouteAssistantApp.getCurrentCustomerID());
			// With no product ID, selectedProduct stays null, so no description is shown and no
			// list is built in onCreate.
			if (productSelectedID != -1) {
				selectedProduct = DatabaseHelper.getInstance()
						.getProductDbMgr().queryForId(productSelectedID);

			}

			// The header is filled only when both the wearer and the customer were found for the
			// IDs held by RouteAssistantApp.
			if (currentWearer != null && currentCustomer != null) {
				txtCustomerName.setText(currentCustomer.getCustomerName());
				txtAccountNumber.setText(String.valueOf(currentCustomer
						.getCustomerNumber()));
				txtWearerNumber.setText(String.valueOf(currentWearer
						.getWearerNumber()));
				txtWearerName.setText(currentWearer.getFullName());
			}

			if (selectedProduct != null) {
				txtProductDescription.setText(selectedProduct
						.getProductDescription());
				sizesList = DatabaseHelper.getInstance().getSizeDBMgr().getSizesToPick(currentCustomer.getId(), productSelectedID, -1);
				if (sizesList != null) {
					// A null or empty result leaves sizesAdapter null here; refreshData then
					// builds the adapter on resume.
					if (sizesList.size() > 0) {
						initSizeListView();
					}
				}
			}
		} catch (Exception e) {
			// Any failure during setup is logged instead of thrown, so the screen may open with
			// the header or list left unfilled.
			RaLog.e(TAG, "Failed to start SelectSizeActivity", e);
		}
	}

	@Override
	protected void onResume() {
		// onResume follows onCreate, so on first start the sizes are queried twice; on return from
		// a launched screen this reload picks up database changes.
		refreshData();
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		currentAct = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		currentAct = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_selectsize_menu, menu);

		MenuItem itemFilter = menu.findItem(R.id.action_seach);
		itemFilter
				.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						editSearch = (AutoCompleteTextView) item
								.getActionView().findViewById(R.id.actvSearch);
						editSearch.setText("");
						// The text is cleared first, and the filter is then run with a null
						// constraint so the typed search no longer narrows the list.
						sizesAdapter.getFilter().filter(null);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// getCurrentFocus() can return null if no view holds focus, so it is
						// checked first.
						View focus = getCurrentFocus();
						if (focus != null) {
							imm.hideSoftInputFromWindow(focus
									.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						editSearch = (AutoCompleteTextView) item
								.getActionView().findViewById(R.id.actvSearch);
						// The previous watcher is removed before a new one is added, so each
						// keystroke filters once.
						if (searchWatcher != null) {
							editSearch.removeTextChangedListener(searchWatcher);
						}
						searchWatcher = new TextWatcher() {

							@Override
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {
								// Filtering happens on every change, so each keystroke re-filters
								// the adapter; the before and after hooks do nothing.
								sizesAdapter.getFilter().filter(s);
							}

							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {

							}

							@Override
							public void afterTextChanged(Editable s) {

							}
						};
						editSearch.addTextChangedListener(searchWatcher);
						editSearch.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// Focus is requested first so the forced soft keyboard opens for the
						// search field.
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
								InputMethodManager.HIDE_IMPLICIT_ONLY);
						return true;
					}
				});
		return super.onCreateOptionsMenu(menu);
	}

	private void initSizeListView() {
		sizesAdapter = new SizesAdapter(getApplicationContext(), this,
				sizesList);

		sizesAdapter.notifyDataSetChanged();

		listView = (ListView) findViewById(R.id.listSizesToPick);
		listView.setAdapter(sizesAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The product ID comes from the product loaded in onCreate, and the size ID is the
				// adapter's item ID for the tapped row.
				long productID = selectedProduct.getId();
				long sizeID = sizesAdapter.getItemId(position);
				boolean existWearerInv = DatabaseHelper
						.getInstance()
						.getWearerInventoryDBMgr()
						.existWearerInventory(currentWearer.getId(), productID,
								sizeID);

				// If the wearer already holds this product and size, a toast is shown and nothing
				// else happens.
				if (existWearerInv) {
					CustomToast.showLong(getApplicationContext(),
							(R.string.msgWearerInventoryExists));
				} else {
					int transactionType = RouteAssistantApp
							.getCurrentTransactionType();
					// Without add-alike or add-by-function mode, 300 is routed here together with
					// 302; in either mode it falls through to the last branch.
					if ((transactionType == 300
							&& !RouteAssistantApp.isAddALikeMode() && !RouteAssistantApp
							.isAddByFunctionMode())
							|| transactionType == 302) { // Add a new product

						Intent i = new Intent(getApplicationContext(),
								AddWearerProductActivity.class);
						i.putExtra("productID", productID);
						i.putExtra("sizeID", sizeID);
						Intent itPrevious = getIntent();
						// The reason code and addProduct flag are passed on only when the
						// launching intent carried them.
						if (itPrevious.hasExtra("reasonCodeID")) {
							i.putExtra("reasonCodeID",
									itPrevious.getSerializableExtra("reasonCodeID"));
						}
						if (itPrevious.hasExtra("addProduct")) {
							i.putExtra("addProduct",
									itPrevious.getSerializableExtra("addProduct"));
						}
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);

					} else if (transactionType == 304) { // Exchange Style

						Intent i = new Intent(getApplicationContext(),
								ExchangeStyleActivity.class);
						i.putExtra("productID", productID);
						i.putExtra("sizeID", sizeID);
						Intent itPrevious = getIntent();
						// replaceQty is copied only when present, so the exchange screen may
						// receive just product and size.
						if (itPrevious.hasExtra("replaceQty"))
							i.putExtra("replaceQty",
									itPrevious.getSerializableExtra("replaceQty"));
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
					} else if (transactionType == 305) { // Exchange Size
						Intent i = new Intent(getApplicationContext(),
								ExchangeSizeActivity.class);
						// Exchange Size passes only the size ID and replaceQty; the product is not
						// sent.
						i.putExtra("sizeID", sizeID);
						Intent itPrevious = getIntent();
						if (itPrevious.hasExtra("replaceQty"))
							i.putExtra("replaceQty",
									itPrevious.getSerializableExtra("replaceQty"));
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);

					}

					else if ((transactionType == 300 && (RouteAssistantApp
							.isAddALikeMode() || RouteAssistantApp
							.isAddByFunctionMode()))
							&& listWI != null) {
						// Whole-pair match, so a pair like 5/1 does not match inside 15/12.
						String compareStr = productID + "/" + sizeID;
						if (containsPair(listWI, compareStr)) {
							CustomToast
									.showLong(getApplicationContext(),
											getResources()
													.getString(
															R.string.msgWearerInventoryExists));
						} else {
							// The chosen size is handed back through a static field of
							// SelectWearerInvSizesActivity, and the screen is then finished.
							SelectWearerInvSizesActivity.selectedSizeID = sizeID;
							currentAct.finish();
							overridePendingTransition(R.anim.slide_in_right,
									R.anim.slide_out_right);
						}

					}
				}
			}

		});
	}

	/**
	 * Finds pair in list only where it is bounded by a non-digit or by the string's start or end;
	 * the pair is quoted so "/" and digits are taken literally. For example, with list "15/12,5/1"
	 * and pair "5/1", the 5 inside "15/12" follows a 1 and is rejected, while the "5/1" after the
	 * comma ends the string and matches; "5/12" would also be rejected because a 2 follows.
	 */
	private static boolean containsPair(String list, String pair) {
		return Pattern.compile("(^|\\D)" + Pattern.quote(pair) + "(\\D|$)")
				.matcher(list).find();
	}

	private void refreshData() {
		// The customer is loaded again only when onCreate did not find it, since the query below
		// needs its ID.
		if (currentCustomer == null) {
			currentCustomer = DatabaseHelper.getInstance()
					.getCustomerDBManager()
					.queryForId(RouteAssistantApp.getCurrentCustomerID());
		}

		// The product ID is reread from the intent only if it is still -1.
		if (productSelectedID == -1) {
			Intent i = getIntent();
			if (i.hasExtra("productID")) {
				productSelectedID = (Long) i.getSerializableExtra("productID");
			}
		}

		List<SizeDTO> newSizesList = DatabaseHelper
				.getInstance()
				.getSizeDBMgr()
				.getSizesToPick(currentCustomer.getId(), productSelectedID, -1);
		// On the first call with no adapter, the list is built here from the fresh query.
		if (sizesAdapter == null) {
			sizesList = newSizesList;
			initSizeListView();

		}
		// The adapter's list field is replaced directly, and the change is announced on the UI
		// thread.
		sizesAdapter.sizesList = newSizesList;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sizesAdapter.notifyDataSetChanged();

			}
		});
	}

	@Override
	public void onBackPressed() {
		// The default handling finishes the screen before the slide transition is chosen.
		super.onBackPressed();
		// Exchange Size leaves without the slide-out animation
		if (RouteAssistantApp.getCurrentTransactionType() != 305) {
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
		}
	}

}
