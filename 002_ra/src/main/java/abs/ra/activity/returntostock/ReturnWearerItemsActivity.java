/*
 * Shows one wearer's items to return at the current stop, switching between a pieces view and a
 * loss-amount view. onCreate reads the current stop, route and wearer through their IDs in
 * RouteAssistantApp, then loads the list and wires the listeners. refreshData reloads the rows
 * from the database and lets ReturnItemsProcess set the button and the total. The button starts
 * scanning in pieces mode; otherwise it bills or undoes billing for loss through
 * ReturnItemsProcess. onResume refreshes, so changes made on other screens appear here.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReturnItemsData;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;
import abs.ra.util.MultiStateToggleButton;
import abs.ra.util.ToggleButton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ReturnWearerItemsActivity extends Activity {
	private static final String TAG = ReturnWearerItemsActivity.class.getName();
	
	private ListView listViewReturnedItems;
	private ReturnWearerItemsAdapter returnItemsAdapter;
	private StopDTO currentStop;
	private RouteDTO currentRoute;
	private WearerDTO currentWearer;
	
	private MultiStateToggleButton toggleButton;
	private Button btnScanReturns;
	private boolean isPiecesShown;
	
	/**
	 * Rebuilt by every refreshData and passed by the button handler to the billing process.
	 */
	List<ReturnItemsData> returnItemsList;
	private boolean isBilled;
	
	private TextView txtPiecesAmount;
	
	protected Activity currentAct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any startup failure is only logged, leaving the activity open with whatever views were
		// set up.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_returnitems_wearer);	
			
			// Order matters: initViewAndData finds the views and loads the stop and wearer that
			// refreshData needs, and initReturnItemsListView must refresh before using the list
			// view that populateListView assigns.
			initViewAndData();		
			initReturnItemsListView();	
			initButtonListeners();
		} catch (Exception e) {
			RaLog.e(TAG,"Failed to start ReturnWearerItemsActivity", e);
		}
	}
    
    @Override
	protected void onResume() {		
		super.onResume();	
		
		currentAct = this;	
		// Reloads each time the screen comes back, for example after the scan or detail screens
		// close.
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
	public void onBackPressed() {	
    	// Clears the selected wearer, using -1, before leaving.
    	RouteAssistantApp.setCurrentWearerID(-1L);
		finish();
		super.onBackPressed();
	}
	
	private void initViewAndData() {
		currentAct = this;
		
		TextView txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeaderRTS);
		TextView txtAccountNo = (TextView) findViewById(R.id.txtAccountNoHeaderRTS);
		TextView txtWearer = (TextView) findViewById(R.id.txtReturnItemsWearerRTS);
		TextView txtLockerCode = (TextView) findViewById(R.id.txtReturnItemsLockerRTS);
		
		btnScanReturns = (Button) findViewById(R.id.btnScanReturnsRTS);
		txtPiecesAmount = (TextView) findViewById(R.id.txtReturnedAmountRTS);
		toggleButton = (MultiStateToggleButton) findViewById(R.id.toggleButtonRTS);
		
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
		
		txtCustomerName.setText(currentStop.getCustomername());
    	txtAccountNo.setText(String.valueOf(currentStop.getCustomerNumber()));
    	
    	txtWearer.setVisibility(View.VISIBLE);
		txtWearer.setText(currentWearer.getWearerNumber() + " " + currentWearer.getFullName());
		
		// The locker line is shown only when both codes are non-empty. A null code keeps the
		// line hidden.
		if(currentWearer.getBankCode() != null && currentWearer.getLockerCode() != null
				&& !"".equals(currentWearer.getBankCode()) && !"".equals(currentWearer.getLockerCode())) {
	    	txtLockerCode.setVisibility(View.VISIBLE);
	    	txtLockerCode.setText(getResources().getString(R.string.locker) + " " + currentWearer.getBankCode() + " / " + currentWearer.getLockerCode());
		}
		
		ReturnItemsProcess.setupDynamicButton(toggleButton);		
		isPiecesShown = ReturnItemsProcess.getDefaultSelectedToggle();
	}
	
	private void initButtonListeners() {
		btnScanReturns.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	// Pieces mode sets transaction type 804 and opens scanning only when a
	        	// returned-items reason code ID is configured (non-zero); otherwise the tap does
	        	// nothing.
	        	if(isPiecesShown) {
	        		RouteAssistantApp.setCurrentTransactionType(804);
	         		
	         		long reasonCodeID = RouteAssistantApp.getAdjustReturnedItemsReasonCodeID();
	         		
	         		if(reasonCodeID != 0) {	
	     				RouteAssistantApp.setCurrentReasonCodeID(reasonCodeID);
	     				
	     				Intent intent = new Intent(getApplicationContext() , ScanReturnedItemsActivity.class);
	    	         	intent.putExtra("scanReturnedItems", true);
	    	         	intent.putExtra("wearerForSmartBarcode", currentWearer.getWearerID());
	    	         	startActivity(intent);
	     			} 
	        	} else {
	        		// Loss mode is blocked when the stop's access mode is 3. The refreshData right
	        		// after processBillForLossNow runs before the user answers the dialog; the
	        		// dialog's Yes handler refreshes again after billing.
	        		if (currentStop.getAccessMode() != 3) {
	        			isBilled = ReturnItemsProcess.getBilledStatus(returnItemsList);
	        			ReturnItemsProcess process = new ReturnItemsProcess();
	        			
	        			process.setValues(currentAct, currentWearer);
	        			process.processBillForLossNow(returnItemsList, isBilled, true);
	        			refreshData();
	        		} else {
	        			CustomToast.showLong(currentAct, getResources().getString(R.string.msgTransactionRouteCompleted));
	        		}	  
	        	}
	        	
	         }
		});
		
		toggleButton.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
	            @Override
	            public void onValueChanged(int position) {
	            	// Position 0 means pieces, matching the default chosen in initViewAndData.
	            	isPiecesShown = (position == 0) ? true : false;
	            	refreshData();
	            }
	    });
	}
	
	private void initReturnItemsListView() {
		refreshData();
		
		listViewReturnedItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked row's wearer and inventory IDs become current so the detail screen
				// can load them.
				ReturnItemsData item = (ReturnItemsData) returnItemsAdapter.getItem(position);	
				
				RouteAssistantApp.setCurrentWearerID(item.getWearerDTO_id());
				RouteAssistantApp.setCurrentWearerInventoryID(item.getWearerInventoryDTO_id());
				
				Intent intent = new Intent(getApplicationContext() , ReturnItemsDetailedActivity.class);
            	startActivity(intent);
			}
		});
	}
	
	/**
	 * The stop and route are reloaded only if null; the wearer comes from the app's current wearer
	 * ID inside populateListView.
	 */
	public void refreshData() {
		if (currentStop == null) {
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		} 
		
		if (currentRoute == null) {
			currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		}
		
		populateListView();		
		ReturnItemsProcess.updateButtonState(currentStop, btnScanReturns, returnItemsList, isPiecesShown);
		ReturnItemsProcess.updateTotalAmount(txtPiecesAmount, returnItemsList, isPiecesShown);
	}
	
	private void populateListView() {
		returnItemsList = DatabaseHelper.getInstance().getWearerDBMgr().getReturnItems(RouteAssistantApp.getCurrentWearerID(), currentStop.getCustomerID());
		
		isBilled = ReturnItemsProcess.getBilledStatus(returnItemsList);	
		
		// Fully billed rows are rewritten to status 3, which getBilledStatus still counts as
		// billed, so the button handler later gets the same answer.
		if(isBilled) { //all wearer items are billed
			for(ReturnItemsData rid : returnItemsList) { //change lossStatus
				rid.setMinLossStatus(3);
				rid.setMaxLossStatus(3);
			}
		}
		
		// A new adapter is built on every refresh, carrying the current mode.
		returnItemsAdapter = new ReturnWearerItemsAdapter(getApplicationContext(), this, returnItemsList, isPiecesShown);
		listViewReturnedItems = (ListView) findViewById(R.id.listReturnItemsWearer);
		
		listViewReturnedItems.setAdapter(returnItemsAdapter);		
	}
	
}
