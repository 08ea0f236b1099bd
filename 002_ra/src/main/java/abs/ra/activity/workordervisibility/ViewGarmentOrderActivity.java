/*
 * Shows one work order: a header with customer, wearer, order number, status and reason, and a
 * list of the order's lines. The order ID comes from the "workOrderID" extra that
 * SelectGarmentOrderActivity puts in its intent. The customer, route, wearer and stop come from
 * the IDs in RouteAssistantApp. onCreate fills the header once. onResume reloads the lines into a
 * new adapter each time, while refreshData only loads a customer or route that is still missing
 * and leaves the header as it is.
 */
package abs.ra.activity.workordervisibility;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WorkOrderLineDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ViewGarmentOrderActivity extends Activity {

    private static final String TAG = ViewGarmentOrderActivity.class
            .getName();

    private ViewGarmentOrderAdapter viewGarmentOrderAdapter;
    private CustomerDTO currentCustomer;
    private RouteDTO currentRoute;
    private WearerDTO currentWearer;
    private StopDTO currentStop;

    private TextView customerName, customerAccount, garmentOrder, wearerNumberAndName, status, reason;

    private List<WorkOrderLineDTO> workOrdersLineList;
    private ListView listViewWorkOrders;

    protected Activity currentAct;

    /**
     * Stays 0 when the extra is absent, and all order and line lookups then use 0.
     */
    private long workOrderID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup failures are logged, leaving the screen partly filled instead of crashing.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_view_garment_order);

            if (getIntent().hasExtra("workOrderID")) {
                // The extra must hold a Long; it is unboxed into the primitive field.
                workOrderID = (Long) getIntent().getSerializableExtra("workOrderID");
            }

            initViewAndData();

        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start ViewGarmentOrderActivity", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentAct = this;
        refreshData();
    }

    private void initViewAndData() {

        customerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
        customerAccount = (TextView) findViewById(R.id.txtAccountNoHeader);
        garmentOrder = (TextView) findViewById(R.id.txtGarmentOrderNumber);
        wearerNumberAndName = (TextView) findViewById(R.id.txtWearerNumberAndName);
        status = (TextView) findViewById(R.id.txtStatus);
        reason = (TextView) findViewById(R.id.txtReason);


        // The stop, customer, route and wearer are each looked up by their current ID.
        currentStop = (StopDTO) (DatabaseHelper.getInstance()
                .getStopDbMgr()).queryForId(RouteAssistantApp
                .getCurrentStopID());

        currentCustomer = (CustomerDTO) (DatabaseHelper.getInstance()
                .getCustomerDBManager())
                .queryForId(RouteAssistantApp.getCurrentCustomerID());

        currentRoute = (RouteDTO) (DatabaseHelper.getInstance()
                .getRouteDbMgr()).queryForId(RouteAssistantApp.getCurrentRouteID());

        currentWearer = (WearerDTO) (DatabaseHelper.getInstance()
                .getWearerDBMgr()).queryForId(RouteAssistantApp.getCurrentWearerID());

        // The customer is assumed to exist here, unlike the wearer below.
        customerName.setText(currentCustomer.getCustomerName());
        customerAccount.setText((String.valueOf(currentCustomer.getCustomerNumber())));

        // When no wearer is found, this field keeps whatever the layout gives it.
        if(currentWearer != null) {
            wearerNumberAndName.setText(currentWearer.getWearerNumber() + " " + currentWearer.getFullName());
        }

        // Number, status and reason come from three separate queries, all using the same order ID.
        garmentOrder.setText(DatabaseHelper.getInstance().getWorkOrderDBManager().getWorkOrderNumber(workOrderID));
        status.setText(DatabaseHelper.getInstance().getWorkOrderDBManager().getWorkOrderStatus(workOrderID));
        reason.setText(DatabaseHelper.getInstance().getWorkOrderDBManager().getWorkOrderReason(workOrderID));
    }

    public void refreshData() {

        // The customer and route are loaded only if they are still null; the header views are not
        // updated here.
        if (currentCustomer == null) {
            currentCustomer = (CustomerDTO) (DatabaseHelper.getInstance()
                    .getCustomerDBManager())
                    .queryForId(RouteAssistantApp.getCurrentCustomerID());
        }

        if (currentRoute == null) {
            currentRoute = (RouteDTO) (DatabaseHelper.getInstance()
                    .getRouteDbMgr()).queryForId(RouteAssistantApp
                    .getCurrentRouteID());
        }

        populateListView();
    }

    private void populateListView() {

        // The lines are queried again on every resume, so changes made elsewhere show up.
        workOrdersLineList = DatabaseHelper.getInstance().getWorkOrderLineDBManager().getWorkOrderLines(workOrderID);

        viewGarmentOrderAdapter = new ViewGarmentOrderAdapter(getApplicationContext(), this, workOrdersLineList);
        // The ListView is looked up again on each reload before the new adapter is attached.
        listViewWorkOrders = (ListView) findViewById(R.id.listOrderedItems);

        listViewWorkOrders.setAdapter(viewGarmentOrderAdapter);

    }
}
