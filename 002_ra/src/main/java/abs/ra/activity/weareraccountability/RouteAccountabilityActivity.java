/*
 * Shows the driving date and description of the current route, with a list of its customer
 * accountability rows. onResume reloads the route by the ID held in RouteAssistantApp and rebuilds
 * the list each time, so the screen reflects the database whenever it comes back to the front.
 */
package abs.ra.activity.weareraccountability;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.WearerAccountabilityInfo;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class RouteAccountabilityActivity extends Activity {

    private TextView txtDrivingDate;
    private TextView txtRouteDesc;
    private ListView listCustomers;

    private RouteDTO currentRoute;

    private List<WearerAccountabilityInfo> customersList;
    private RouteAccountabilityAdapter routeAccountabilityAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_accountability);
        initComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    private void initComponents() {
        txtDrivingDate = (TextView) findViewById(R.id.txtDrivingDate);
        txtRouteDesc = (TextView) findViewById(R.id.txtRouteDesc);
        listCustomers = (ListView) findViewById(R.id.listCustomers);
    }

    private void refreshData() {
        // Needs a route row for the stored route ID, because the fields below read from it
        // directly.
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        // The stored long driving date is converted to a local date and shown as that value's
        // String form.
        txtDrivingDate.setText(String.valueOf(ABSDateUtils.fromLongToLocalDate(currentRoute.getDrivingDate())));
        txtRouteDesc.setText(currentRoute.getRouteDescription());

        populateListView();
    }

    private void populateListView() {
        // Get the Customer accounts for this route
        customersList = DatabaseHelper.getInstance().getWearerAccountabilityDBManager().getRouteAccCustomers(currentRoute);
        // A new adapter is built on each refresh over the returned list. If that list is null, the
        // adapter's count is 0 and the list shows empty.
        routeAccountabilityAdapter = new RouteAccountabilityAdapter(getApplicationContext(), this, customersList);
        listCustomers.setAdapter(routeAccountabilityAdapter);

    }
}
