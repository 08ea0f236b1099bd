package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReturnItemsData;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;
import abs.ra.util.MultiStateToggleButton;
import abs.ra.util.ToggleButton;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Lists the current stop's wearers with items to return, and switches between piece counts and
 * loss amounts.
 */
public class ReturnItemsActivity extends Activity {

	private static final String TAG = ReturnItemsActivity.class.getName();
	private Button btnScanReturns;
	MultiStateToggleButton toggleButton;

	// init adapter
	private ReturnItemsAdapter returnItemsAdapter;

	// init list view
	private ListView listViewReturnedItems;

	// init to hold the return items from db
	List<ReturnItemsData> returnItemsList;
	private boolean isPiecesShown;
	private boolean isBilled;
	private RouteDTO currentRoute;
	private StopDTO currentStop;
	protected Activity currentAct;

	private TextView txtPiecesAmount;
	AutoCompleteTextView editSearch;
	private TextWatcher searchWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_returnitems);

			// init the view
			initViewAndData();

			// update the return status of the current stop
			updateStopReturnStatus();

			// init list
			initReturnItemsListView();

			initButtonListeners();

		} catch (Exception e) {
			// Any failure during setup is logged and the screen is closed, so it never stays
			// open half-initialised with null views or a null stop.
			RaLog.e(TAG, "Failed to start ReturnItemsActivity", e);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentAct = this;

		// update the data and display
		refreshData();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() { finish(); super.onBackPressed(); }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_returnitems_menu, menu);
		menu.findItem(R.id.action_seach).setOnActionExpandListener(
				new MenuItem.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						editSearch = (AutoCompleteTextView) item
								.getActionView().findViewById(R.id.actvSearch);
						editSearch.setText("");
						// Filtering with null restores the full unfiltered list.
						returnItemsAdapter.getFilter().filter(null);
						// getCurrentFocus() can return null if no view holds focus, so it is checked first.
						View focus = getCurrentFocus();
						if (focus != null) {
							((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
									.hideSoftInputFromWindow(focus
											.getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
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
								returnItemsAdapter.getFilter().filter(s);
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
						((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
								.toggleSoftInput(
										InputMethodManager.HIDE_NOT_ALWAYS,
										InputMethodManager.SHOW_IMPLICIT);
						return true;
					}
				});
	
		return super.onCreateOptionsMenu(menu);
	}
	
	private void updateStopReturnStatus() {
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance()
					.getConnectionSource(), new Callable<Void>() {
				public Void call() throws Exception {
					// Writes only on the first visit, so reopening the screen does not update the
					// stop again.
					if (!currentStop.isReturnItemsVisited()) {
						currentStop.setReturnItemsVisited(true);
						DatabaseHelper.getInstance().getStopDbMgr()
								.update(currentStop);
					}
					return null;
				}
			});
		} catch (SQLException e) {
			// Only SQLException is caught here; other exceptions from the callable reach
			// onCreate's catch.
			RaLog.e(TAG, e.getMessage(), e);
		}
	}

	private void initViewAndData() {
		currentAct = this;

		TextView txtCustomerNameHeader = (TextView) this
				.findViewById(R.id.txtCustomerNameHeaderRTS);
		TextView txtAccountNoHeader = (TextView) this
				.findViewById(R.id.txtAccountNoHeaderRTS);
		btnScanReturns = (Button) this.findViewById(R.id.btnScanReturnsRTS);
		txtPiecesAmount = (TextView) findViewById(R.id.txtReturnedAmountRTS);

		// init the toggle button
		toggleButton = (MultiStateToggleButton) this
				.findViewById(R.id.toggleButtonRTS);

		// Null if the stored stop id matches no row; the header lines below would then throw.
		currentStop = DatabaseHelper.getInstance().getStopDbMgr()
				.queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr()
				.queryForId(RouteAssistantApp.getCurrentRouteID());

		// reset the current wearer to ensure that this is not set
		RouteAssistantApp.setCurrentWearerID(-1);
		// set customer number and name
		txtCustomerNameHeader.setText(currentStop.getCustomername());
		txtAccountNoHeader.setText(String.valueOf(currentStop
				.getCustomerNumber()));

		ReturnItemsProcess.setupDynamicButton(toggleButton);

		// Must match the toggle's initial state, since it decides whether pieces or amounts are
		// shown.
		isPiecesShown = ReturnItemsProcess.getDefaultSelectedToggle();
	}

	private void initButtonListeners() {
		btnScanReturns.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//If pieces selected open new return items screen
				if(isPiecesShown) {
					// The scan screen runs for the whole stop, not for a single wearer.
					RouteAssistantApp.setCurrentWearerID(-1);

					RouteAssistantApp.setCurrentTransactionType(804);
					//start the ScanReturnedItemsActivity
					Intent activity = new Intent(getApplicationContext(), ScanReturnedItemsActivity.class);
					activity.putExtra("scanReturnedItems", true);
					ReturnItemsActivity.this.startActivity(activity);
					
				} else if(currentStop.getAccessMode()  != 3) {
					// access mode 3 means the stop's transactions are completed
					isBilled = ReturnItemsProcess.getBilledStatus(returnItemsList);
					// With amounts shown and the stop not completed, the button bills for loss
					// instead of scanning.
					ReturnItemsProcess process = new ReturnItemsProcess();
					process.setValues(currentAct);
					process.processBillForLossNow(returnItemsList, isBilled,false);
					
				} else {
					CustomToast.showLong(currentAct, getResources().getString(R.string.msgTransactionRouteCompleted));
					
				}
				
			}
		});

		toggleButton
				.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {

					@Override
					public void onValueChanged(int position) {
						// Position 0 is the pieces view; any other position shows amounts.
						isPiecesShown = (position == 0);
						refreshData();
					}
				});
	}

	private void initReturnItemsListView() {
		// Must run first: it creates listViewReturnedItems, which the next line needs.
		refreshData();
		// listener for the list view
		listViewReturnedItems
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// set the current wearer so that we can know which
						// return items to load on next activity
						
						RouteAssistantApp.setCurrentWearerID(returnItemsAdapter
								.getItemId(position));

						// start the ReturnWearerItemsActivity
						Intent i = new Intent(getApplicationContext(),
								ReturnWearerItemsActivity.class);
						ReturnItemsActivity.this.startActivity(i);

					}
				});
	}

	/**
	 * reload the return items and update the list, button and total amount
	 */
	public void refreshData() {

		if (currentStop == null) {
			currentStop = DatabaseHelper.getInstance().getStopDbMgr()
					.queryForId(RouteAssistantApp.getCurrentStopID());
		}

		if (currentRoute == null) {
			currentRoute = DatabaseHelper.getInstance().getRouteDbMgr()
					.queryForId(RouteAssistantApp.getCurrentRouteID());
		}

		// populate list view
		populateListView();

		// update btn scan returns
		ReturnItemsProcess.updateButtonState(currentStop, btnScanReturns,
				returnItemsList,isPiecesShown);

		// update the total amount display
		ReturnItemsProcess.updateTotalAmount(txtPiecesAmount, returnItemsList,
				isPiecesShown);
	}

	private void populateListView() {
		// set the custom adapter to the list view
		returnItemsList = DatabaseHelper.getInstance().getWearerDBMgr()
				.getReturnItems(-1, currentStop.getCustomerID());

		// A new adapter on each refresh drops any search filter in effect.
		returnItemsAdapter = new ReturnItemsAdapter(getApplicationContext(),
				this, returnItemsList, isPiecesShown);

		listViewReturnedItems = (ListView) this
				.findViewById(R.id.listReturnItems);
		listViewReturnedItems.setAdapter(returnItemsAdapter);

	}

}
