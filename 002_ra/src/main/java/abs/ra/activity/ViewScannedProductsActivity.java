/*
 * Lists the products scanned for soil, under a header with the current customer's name. onCreate
 * only sets the layout. onResume reloads the customer and the scanned garments from the database
 * each time the screen shows, so the list is current after returning from another screen.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * {@link ViewScannedProductsActivity} displays the products which were scanned
 * for soil
 */

public class ViewScannedProductsActivity extends Activity {

	private CustomerDTO currentCustomer;
	private TextView txtCustomerName;

	private ListView listView;
	private ScannedProductsAdapter listViewAdapter;
	private List<WearerInventoryDTO> listScannedProducts;

	private static final String TAG = ViewScannedProductsActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_view_scanned_products);
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	/**
	 * Builds a new adapter from a fresh query on every call instead of updating the old one.
	 */
	private void refreshData() {

		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());
		// With no current customer the method stops here, so neither the header nor the list is
		// filled.
		if (currentCustomer == null) {
			return;
		}
		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtCustomerName.setText(currentCustomer.getCustomerName());
		listScannedProducts = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getListOfScannedGarmentsForSoil();

		listViewAdapter = new ScannedProductsAdapter(getApplicationContext(), this, listScannedProducts);
		listView = (ListView) findViewById(R.id.listScannedProducts);
		listView.setAdapter(listViewAdapter);

	}

}
