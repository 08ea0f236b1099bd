/*
 * Lists all customers by name so one can be picked for off-cycle work, with a search field in the
 * action bar that filters the list as the user types. Each resume reloads the customers into a
 * fresh OffCycleCustomerAdapter. Tapping a row stores that customer's id in RouteAssistantApp and
 * opens OffCycleCustomerActionActivity, which reads the id back. Destroying this screen switches
 * off-cycle mode off.
 */
package abs.ra.activity.offcyclecustomer;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.db.DatabaseHelper;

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

import java.util.List;

public class OffCycleCustomerActivity extends Activity {

	private static final String TAG = OffCycleCustomerActivity.class.getName();
	protected Activity currentAct;

	private ListView listCustomers;
	private List<CustomerDTO> customersList;
	private OffCycleCustomerAdapter offCycleCustomerAdapter;
	private AutoCompleteTextView editSearch;
	private TextWatcher searchWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_off_cycle_customer);
			initComponents();
			initListeners();
		} catch (Exception e) {
			// Failures are logged, and the activity stays open instead of crashing.
			RaLog.e(TAG, "Failed to start OffCycleCustomerActivity", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentAct = this;
		refreshData();
	}

	private void initComponents() {
		listCustomers = (ListView) findViewById(R.id.listCustomers);
	}

	private void initListeners() {
		// Attach a listener to the list, clicking to any item in the list will
		// select that customer and open its off-cycle actions
		listCustomers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem reads the adapter's filtered list, so the position maps to the row
				// actually visible under the current search. The id is stored before startActivity
				// so the action screen's first refresh finds it.
				Intent intent = new Intent(OffCycleCustomerActivity.this, OffCycleCustomerActionActivity.class);
				RouteAssistantApp.setCurrentCustomerID(
						offCycleCustomerAdapter.getItem(position).getId());
				startActivity(intent);
			}
		});
	}

	private void refreshData() {
		populateListView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_off_cycle_customer_menu, menu);
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		// Attach listeners to the search view
		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clear the search text, reset the filter and hide the keyboard
				editSearch = (AutoCompleteTextView) item.getActionView()
						.findViewById(R.id.actvSearch);
				editSearch.setText("");
				// A null constraint makes performFiltering return the full customer list, which
				// undoes any search.
				offCycleCustomerAdapter.getFilter().filter(null);
				InputMethodManager inputMethodMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus() can return null if no view holds focus, so it is checked first.
				View focus = OffCycleCustomerActivity.this.getCurrentFocus();
				if (focus != null) {
					inputMethodMgr.hideSoftInputFromWindow(
							focus.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				editSearch = (AutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
				// Every text change is passed to the adapter filter, which computes matches and
				// then publishes them back into the list.
				if (searchWatcher != null) {
					editSearch.removeTextChangedListener(searchWatcher);
				}
				searchWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						// Filter the customer list by customer number,
						// name or address
						offCycleCustomerAdapter.getFilter().filter(s);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				};
				editSearch.addTextChangedListener(searchWatcher);
				// Open keyboard
				editSearch.requestFocus();
				InputMethodManager inputMethodMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Forces the soft keyboard to open so the user can type at once after expanding
				// search.
				inputMethodMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.SHOW_IMPLICIT);
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	private void populateListView() {
		// A fresh query runs on each resume. The new adapter replaces the old one, so any active
		// filter is dropped.
		customersList = DatabaseHelper.getInstance().getCustomerDBManager()
				.getAllCustomersOrderedByName();
		offCycleCustomerAdapter = new OffCycleCustomerAdapter(getApplicationContext(),
				this, customersList);
		listCustomers.setAdapter(offCycleCustomerAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the customer list turns off-cycle mode off for the whole app.
		RouteAssistantApp.setOffCycleMode(false);
	}
}
