/*
 * Lists the consumption points of the current delivery point at the current stop, and sends the
 * user to proof of visit or product delivery for the point tapped. The stop and delivery point
 * come from the IDs held in RouteAssistantApp. The list is rebuilt from the database on create and
 * again on every resume, so status changes made in the next screens show on return. Pressing back
 * asks for confirmation while any point is not done and the stop is not yet visited.
 */
package abs.ra.activity.delivery;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ProofOfVisitActivity;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ConsumptionPointsActivity extends Activity {

	private static final String TAG = ConsumptionPointsActivity.class.getName();
	
	private ListView listViewConsPoint;
	private ConsumptionPointAdapter consPointAdapter;
	private StopDTO currentStop;
	protected Activity currentAct;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any failure while loading the stop, the delivery point or the views is logged and
		// swallowed, which can leave the screen partly filled.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_consumption_point);
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
			DeliveryPointDTO delivPoint = DatabaseHelper.getInstance().getDeliveryPointDBManager().queryForId(RouteAssistantApp.getCurrentDeliveryPointID());
			
			TextView txtCustomerName = (TextView)findViewById(R.id.txtCustomerName);
			TextView accountNumber = (TextView)findViewById(R.id.accountNumber);
			TextView txtDeliveryPoint = (TextView)findViewById(R.id.txtDeliveryPoint);
			txtCustomerName.setText(currentStop.getCustomername());
			accountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));
			txtDeliveryPoint.setText(delivPoint.getDeliveryPointDescription());
			initConsPointsListView();
		} catch (Exception exception) {
			RaLog.e(TAG, "", exception);
		}

	}
	
	@Override
	protected void onResume() {
		// Runs before super.onResume and rebuilds the adapter each time, so statuses reflect work
		// done in the activities started from this list.
		refreshData();
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Set while the activity is started and cleared in onStop; onBackPressed finishes the
		// activity through this field.
		currentAct = this;
	}
	

	protected void onStop() {
		super.onStop();
		currentAct = null;
	};
	

	@Override
	public void onBackPressed() {
		// Both conditions are read fresh from the database; if every point is done, or the stop is
		// already visited, the activity closes without asking.
		if(hasConsPointsNotDone() && !DatabaseHelper.getInstance().getStopDbMgr().isStopVisited())
			askForProdNotCountedForDelivPoint();
		else{
			this.currentAct.finish();
			super.onBackPressed();
		}
	}
	
	private void initConsPointsListView(){
		// Must come first, because refreshData assigns listViewConsPoint, which the listener is
		// set on next.
		refreshData();
		listViewConsPoint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			ConsumptionPointDTO consPointSelected = consPointAdapter.getItem(position);
    			// The selected ID is stored before the visit check and before the next activity
    			// starts, since neither is given an ID directly.
    			RouteAssistantApp.setCurrentConsumptionPointID(consPointSelected.getId());
    			// A point with a POV barcode needs proof of visit first unless it already has one;
    			// a point without a barcode goes straight to products.
    			if(consPointSelected.getPovBarcode() != null && !consPointSelected.getPovBarcode().equals("")){
    				if(DatabaseHelper.getInstance().getConsumptionPointDBManager().isConsumptionPointAlreadyPOVisited()){
    					Intent intent = new Intent(getApplicationContext(), DeliveryProductActivity.class);
    					startActivity(intent);
    				} else {
    					Intent intent = new Intent(getApplicationContext(), ProofOfVisitActivity.class);
    					// Marks the proof-of-visit screen as entered from the delivery flow.
    					intent.putExtra("deliveryFlow", true);
    					startActivity(intent);
    				}
    			}else{
    				Intent intent = new Intent(getApplicationContext(), DeliveryProductActivity.class);
					startActivity(intent);
    			}
    		}
    	});
	}
	
	private void refreshData(){
		// Reloads the stop if onCreate did not manage to set it.
		if(currentStop == null)
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		List<ConsumptionPointDTO> consPointList = DatabaseHelper.getInstance().getDeliveryPickUpDBManager()
		.getDepartmentConsPointAndStatus(currentStop.getOriginal_id(), RouteAssistantApp.getCurrentDeliveryPointID());
		// A new adapter is built on every refresh; the click listener belongs to the ListView, so
		// it survives the swap.
		consPointAdapter = new ConsumptionPointAdapter(getApplicationContext(), this, consPointList);
		listViewConsPoint= (ListView) findViewById(R.id.listConsumptionPoint);
		listViewConsPoint.setAdapter(consPointAdapter);
	}
	
	private boolean hasConsPointsNotDone(){
		List<ConsumptionPointDTO> consPointList = DatabaseHelper.getInstance().getDeliveryPickUpDBManager()
				.getDepartmentConsPointAndStatus(currentStop.getOriginal_id(), RouteAssistantApp.getCurrentDeliveryPointID());
		// Queries the database again instead of using the adapter's list; an empty result returns
		// false, so back is allowed.
		for(ConsumptionPointDTO consPoint : consPointList){
			// Status 2 means the consumption point is done
			if(consPoint.getStatus() != 2)
				return true;
		}
		return false;
	}
	
	public void askForProdNotCountedForDelivPoint() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.titleWarning));
		builder.setMessage(getResources().getString(R.string.msgNotAllCPCounted));
		// No only closes the dialog and keeps the user on the list.
		builder.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}

		});

		// Yes leaves the screen even though some points are not done.
		builder.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ConsumptionPointsActivity.this.finish();
			}
		});

		builder.create();
		builder.show();
	}
}
