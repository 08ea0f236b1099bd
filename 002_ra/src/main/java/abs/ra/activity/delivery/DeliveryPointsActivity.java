/*
 * Lists the delivery points of the current stop with their status. When one is tapped, it is
 * stored as the current delivery point and the next screen opens. openNextActivity picks that
 * screen from database counts: the consumption-point list when there is more than one point,
 * otherwise proof of visit or product delivery for a single point. The list is rebuilt from the
 * database on create and on every resume.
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
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DeliveryPointsActivity extends Activity {

	private static final String TAG = DeliveryPointsActivity.class.getName();
	
	private ListView listViewDeliveryPoint;
	private DeliveryPointAdapter delivPointAdapter;
	private List<DeliveryPointDTO> deliveryPointList;
	private StopDTO currentStop;
	protected Activity currentAct;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Errors while loading the stop or views are logged, and the screen stays as far as it
		// got.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_delivery_point);
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
			TextView txtCustomerName = (TextView)findViewById(R.id.txtCustomerName);
			TextView accountNumber = (TextView)findViewById(R.id.accountNumber);
			txtCustomerName.setText(currentStop.getCustomername());
			accountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));
			initDeliveryPointsListView();
		} catch (Exception exception) {
			RaLog.e(TAG, "", exception);
		}

	}
	
	@Override
	protected void onResume() {
		// Rebuilds the adapter before super.onResume, so statuses changed in later screens show on
		// return.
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
		currentAct = this;
	}
	

	protected void onStop() {
		super.onStop();
		currentAct = null;
	};
	

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}
	
	private void initDeliveryPointsListView(){
		// refreshData must run first because it assigns listViewDeliveryPoint.
		refreshData();
		listViewDeliveryPoint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// The adapter's item ID is the delivery point ID; a position past the end stores
    			// 0.
    			RouteAssistantApp.setCurrentDeliveryPointID(delivPointAdapter.getItemId(position));
    			openNextActivity();
    		}
    	});
	}
	
	private void refreshData(){
		if(currentStop == null)
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		// Loads a fresh list into a local variable and hands it to a new adapter on each refresh.
		List<DeliveryPointDTO> deliveryPointList = DatabaseHelper.getInstance()
				.getDeliveryPickUpDBManager().getDeliveryPointsAndStatus(currentStop.getOriginal_id());
		delivPointAdapter = new DeliveryPointAdapter(getApplicationContext(), this, deliveryPointList);
		listViewDeliveryPoint= (ListView) findViewById(R.id.listDeliveryPoint);
		listViewDeliveryPoint.setAdapter(delivPointAdapter);
	}
	
	private void openNextActivity(){
		Intent intent;
		// Both counts are taken for the stop's original ID, while the lists below are also
		// filtered by the current delivery point.
		long consumptionPointsTotal = DatabaseHelper.getInstance().getDeliveryPickUpDBManager()
				.countOfConsumptionPoints(currentStop.getOriginal_id(), true);
		long consumptionPointWithPOVTotal = DatabaseHelper.getInstance().getDeliveryPickUpDBManager()
				.sumOfConsumptionPointWithPOV(currentStop.getOriginal_id(), true);
		// Example: 3 consumption points opens the list; 1 point with a POV barcode goes to proof
		// of visit, or to products if it was already visited; 1 point without a barcode goes to
		// products.
		if(consumptionPointsTotal > 1){
			intent = new Intent(getApplicationContext(), ConsumptionPointsActivity.class);
			startActivity(intent);
		} else if(consumptionPointWithPOVTotal >= 1){
			// Takes the first consumption point of the current delivery point and stores it before
			// the visit check, which is given no ID.
			RouteAssistantApp.setCurrentConsumptionPointID(DatabaseHelper.getInstance().getDeliveryPickUpDBManager()
				.getDepartmentConsPointAndStatus(currentStop.getOriginal_id(), 
				RouteAssistantApp.getCurrentDeliveryPointID())
				.get(0).getId());
			
			if(DatabaseHelper.getInstance().getConsumptionPointDBManager().isConsumptionPointAlreadyPOVisited()){
				intent = new Intent(getApplicationContext(), DeliveryProductActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(getApplicationContext(), ProofOfVisitActivity.class);
				intent.putExtra("deliveryFlow", true);
				startActivity(intent);
			}
				
		} else {
			List<ConsumptionPointDTO> consumpList = DatabaseHelper.getInstance().getDeliveryPickUpDBManager()
					.getDepartmentConsPointAndStatus(currentStop.getOriginal_id(), 
							RouteAssistantApp.getCurrentDeliveryPointID());
			// When the delivery point has no consumption points, nothing starts and the user stays
			// on this list.
			if(consumpList != null && consumpList.size() > 0){
				RouteAssistantApp.setCurrentConsumptionPointID(consumpList.get(0).getId());
				intent = new Intent(getApplicationContext(), DeliveryProductActivity.class);
				startActivity(intent);
			}
		}
	}

}
