/*
 * Shows the current customer and wearer in a header, with a list of products and their in and out
 * quantities below it. All data is read through the DatabaseHelper singleton's managers, using the
 * customer and wearer IDs held in RouteAssistantApp. onCreate inflates the layout and binds the
 * views once. onResume reloads every field and rebuilds the list, so initComponents must run
 * before the first refreshData writes into those views.
 */
package abs.ra.activity.weareraccountability;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.WearerAccountabilityInfo;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class WearerAccountabilityActivity extends Activity {

    private TextView txtCustomerName, txtAccountNumber, txtDepartmentNumber, txtWearerNrAndName;
    private CustomerDTO currentCustomer;
    private WearerDTO currentWearer;
    private ListView listProducts;
    private List<WearerAccountabilityInfo> productList;
    private WearerAccountabilityAdapter wearerAccountabilityAdapter;
    long wearerInventoryID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wearer_accountability);
        initComponents();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading in onResume rather than onCreate means changes made on other screens appear
        // when the user returns here.
        refreshData();
    }

    private void initComponents() {
        txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        txtAccountNumber = (TextView) findViewById(R.id.txtAccountNumber);
        txtDepartmentNumber = (TextView) findViewById(R.id.txtDepartmentNumber);
        txtWearerNrAndName = (TextView) findViewById(R.id.txtWearerNrAndName);
        listProducts = (ListView) findViewById(R.id.listProducts);
    }

    private void refreshData() {
        // Assumes a customer row exists for the current ID; the result is used below without a
        // null check, as is the wearer.
        currentCustomer = (CustomerDTO) (DatabaseHelper.getInstance().getCustomerDBManager())
                .queryForId(RouteAssistantApp.getCurrentCustomerID());

        currentWearer = (WearerDTO) (DatabaseHelper.getInstance().getWearerDBMgr())
                .queryForId(RouteAssistantApp.getCurrentWearerID());

        txtCustomerName.setText(currentCustomer.getCustomerName());
        // The number is turned into a string so it shows as digits; an int passed straight to
        // setText would be read as a string resource ID.
        txtAccountNumber.setText(String.valueOf((currentCustomer.getCustomerNumber())));
        txtDepartmentNumber.setText((DatabaseHelper.getInstance().getDepartmentDBMgr()).getDepartmentNumberForWearer());
        txtWearerNrAndName.setText(String.valueOf((currentWearer.getWearerNumber())) + " " + currentWearer.getFullName());

        populateListView();
    }

    private void populateListView() {
        // The product query takes no IDs from this activity.
        productList = DatabaseHelper.getInstance().getWearerAccountabilityDBManager().getWearerAccProducts();

        // A new adapter replaces the previous one on every refresh instead of updating it in
        // place.
        wearerAccountabilityAdapter = new WearerAccountabilityAdapter(getApplicationContext(), this, productList);
        listProducts.setAdapter(wearerAccountabilityAdapter);
    }
}
