/*
 * Lets the driver at the current stop choose between delivering containers and picking them up. It
 * shows to-do and done counts on the two buttons. onCreate loads the current stop and route using
 * the ids held in RouteAssistantApp, and later count refreshes depend on both. The button labels
 * are recomputed in onCreate, onStart and onResume, so coming back from the unload or
 * returned-container screens shows fresh counts. Back navigation goes to the stop actions screen
 * instead of the default behaviour.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.TransportItemDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SelectContainerScanActionActivity extends Activity{
	
	private TextView	txtCustomerName;
	private TextView	txtAccountNr;
	private Button		deliverButton;
	private Button		pickUpButton;
	private StopDTO		currentStop;
	private RouteDTO	currentRoute;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_container_scan_action);

		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtAccountNr = (TextView) findViewById(R.id.txtAccountNoHeader);
		deliverButton = (Button) findViewById(R.id.btnDeliver);
		pickUpButton = (Button) findViewById(R.id.btnPickUp);
		
		// Both queries must return records before the header text is set and before any count is
		// computed, because both values are read without a null check.
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		
		txtCustomerName.setText(currentStop.getCustomername());
		txtAccountNr.setText(String.valueOf(currentStop.getCustomerNumber()));
		
		deliverButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){

				actionDeliver();
			}
		});
		
		pickUpButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){

				actionPickUp();
			}
		});

		// Together with onStart and onResume, this means the labels are built more than once when
		// the activity first opens.
		displayTextOnButtons();
	}
	
	@Override
	protected void onStart(){

		super.onStart();
		
		displayTextOnButtons();
	}
	
	@Override
	protected void onResume(){

		super.onResume();
		
		displayTextOnButtons();
	}
	
	private void actionDeliver() 
	{
		startActivity( new Intent(this, UnloadActivity.class) );
	}

	private void actionPickUp() 
	{
		startActivity( new Intent(this, ScanReturnedContainersActivity.class) );
	}
	
	/**
	 * Counts come from stored transactions of type 212 and 213 for this route and stop, plus
	 * unscheduled containers of type 212.
	 */
	private void displayTextOnButtons() 
	{
		int doneDeliveries = 0;
		int toDo = 0;
		int donePickups = 0;
		// 212 = delivery, 213 = pick-up
		List<TransactionDTO>	deliverTransactionList		= DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(currentRoute.getId(), currentStop.getId(), 212);
		List<TransactionDTO>	pickUpTransactionList		= DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(currentRoute.getId(), currentStop.getId(), 213);
		
		if(deliverTransactionList != null && deliverTransactionList.size() > 0)
			doneDeliveries = deliverTransactionList.size();
		
		if(currentStop.getTransportItemsList() != null && currentStop.getTransportItemsList().size() > 0)
		{
			int nrOfUnscheduledContainers = 0;
			
			try 
			{
				// A SQLException is logged and leaves the unscheduled count at 0, so the screen
				// still loads.
				nrOfUnscheduledContainers = DatabaseHelper.getInstance().getContainerTypeDBManager().getNrOfItemsForContainerTypeUnscheduled(currentStop.getId(), 212L);
			} catch (SQLException e) 
			{
				RaLog.e(getClass().getName(), e.getMessage());
			} 
			
			Set<TransportItemDTO> transportItemsAsSortedSet = new TreeSet<TransportItemDTO>(new TransportItemIdComparator());
			ArrayList<TransportItemDTO> transportItemsAsArray = new ArrayList<>(currentStop.getTransportItemsList());
			transportItemsAsSortedSet.addAll(transportItemsAsArray);
			toDo = transportItemsAsSortedSet.size() - doneDeliveries;
			toDo = toDo + nrOfUnscheduledContainers;
		}
		
		if(pickUpTransactionList != null && pickUpTransactionList.size() > 0)
			donePickups = pickUpTransactionList.size();
		
		deliverButton.setText(getResources().getText(R.string.btnDeliver) + "\n" + getResources().getString(R.string.lblToDo) + " " + toDo + "\n" + getResources().getString(R.string.lblDone) + " " + doneDeliveries);
		// The extra blank line gives the pick-up label three lines, matching the delivery label,
		// even though it has no to-do count.
		pickUpButton.setText(getResources().getText(R.string.btnPickUp) + "\n\n" + getResources().getString(R.string.lblDone) + " " + donePickups);
	}
	
	class TransportItemIdComparator implements Comparator<TransportItemDTO> {
	    @Override
	    public int compare(TransportItemDTO item1, TransportItemDTO item2) {
	    	// Two items with equal id codes compare as 0, so the TreeSet keeps only the first of
	    	// them.
	    	return item1.getIdCode().compareTo(item2.getIdCode());
	    }
	}
	
	@Override
	public void onBackPressed() {
		// CLEAR_TOP reuses an existing stop actions screen and removes the activities above it.
		// The default back handling is not called.
		Intent intent = new Intent(getApplicationContext(), StopActionsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
	}
}
