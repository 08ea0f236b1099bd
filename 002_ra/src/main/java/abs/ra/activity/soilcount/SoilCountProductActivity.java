/*
 * Lists the soil count products for the current stop and, on every resume, reloads everything from
 * the database so that values entered on the entry screen show up when the user comes back. The
 * load runs in this order: route, customer and stop by the app-wide current IDs, then the header,
 * then a fresh adapter, then the row click listener, and finally the stop's visited flag. The Ruin
 * and Lost headers follow the same SOILCOUNTLOSS flag that the adapter reads, so the titles and
 * the row columns appear together.
 */
package abs.ra.activity.soilcount;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SoilCountProduct;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class SoilCountProductActivity extends Activity
{

	private static final String TAG = SoilCountEntryActivity.class.getName();
	private ListView listViewSoilCountProducts;
	private SoilCountProductAdapter listAdapter;
	private TextView txtCustomerName;
	private TextView txtAccountNumber;
	private TextView txtRuinTitle;
	private TextView txtLostTitle;
	private CustomerDTO currentCustomer;
	private RouteDTO currentRoute;
	private StopDTO currentStop;
	private MenuItem itemConfirmAll;
	/**
	 * Rebuilt on each resume. The position sent to the entry screen counts rows in this list in
	 * the order it was last loaded.
	 */
	private List<SoilCountProduct> soilCountProductList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_soil_count_product);

		initComponents();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Data loads here rather than in onCreate. onCreate has already bound the views that
		// initData writes to.
		refreshData();
	}

	private void refreshData()
	{
		initData();
	}

	private void initComponents()
	{
		this.txtCustomerName		= (TextView) findViewById(R.id.txtCustomerNameHeader);
		this.txtAccountNumber 		= (TextView) findViewById(R.id.txtAccountNoHeader);
		this.listViewSoilCountProducts 	= (ListView) findViewById(R.id.listSoilCountProducts);
		this.txtRuinTitle			= (TextView) findViewById(R.id.txtRuin);
		this.txtLostTitle			= (TextView) findViewById(R.id.txtLost);
	}

	private void initData()
	{
		// The three IDs come from app-wide state set before this screen opens. The stop loaded
		// here is what the click listener and the visited update read.
		currentRoute 	= DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		currentStop 	= DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());

		this.txtCustomerName.setText(currentCustomer.getCustomerName());
		this.txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
		this.txtRuinTitle.setVisibility(RouteAssistantApp.getBooleanConfigurationValue("SOILCOUNTLOSS") ? View.VISIBLE : View.GONE);
		this.txtLostTitle.setVisibility(RouteAssistantApp.getBooleanConfigurationValue("SOILCOUNTLOSS") ? View.VISIBLE : View.GONE);

		populateListView();
		// The listener is set again on each resume. A ListView keeps only one item click listener,
		// so the new one replaces the old.
		initListeners();
		updateStopSoilCountStatus();
	}

	private void populateListView()
	{
		soilCountProductList = DatabaseHelper.getInstance().getSoilTicketLineDBManager().getSoilCountProductList();
		// A new adapter is built on each refresh. The adapter reads its config flag only when it
		// is built, so this picks up the current setting.
		listAdapter = new SoilCountProductAdapter(this.getApplicationContext(), this, soilCountProductList);
		this.listViewSoilCountProducts = (ListView) findViewById(R.id.listSoilCountProducts);
		listViewSoilCountProducts.setAdapter(listAdapter);
	}

	private void initListeners()
	{
		listViewSoilCountProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Access modes 3 and 2 both leave the click with no effect. Any other mode opens
				// the entry screen for the tapped row.
				if(currentStop.getAccessMode() == 3){
					return;
				}else if(currentStop.getAccessMode() == 2){
					// The entry screen is not opened in this access mode
				}else{
					//Go to next activity
					Intent i = new Intent(getApplicationContext(), SoilCountEntryActivity.class);
					// The row index is the only extra passed, so the entry screen must resolve the
					// product from this same ordering.
					i.putExtra("position", position);
					startActivity(i);
				}
				
			}
		});
	}

	/**
	 * Sets the stop's soil count visited flag the first time the screen is shown. Later resumes
	 * find the flag already true and skip the write. The update runs inside an ORMLite
	 * transaction. A SQLException is only logged, and the screen keeps working.
	 */
	private void updateStopSoilCountStatus()
	{
		try
		{
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),new Callable<Void>()
			{
				public Void call() throws Exception
				{
					if(!currentStop.isSoilCountBtnVisited())
					{
						currentStop.setSoilCountBtnVisited(true);
						DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
					}
					return null;
				}
			});
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, e.getMessage(), e);
		}
	}
}
