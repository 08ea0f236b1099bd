/*
 * Shows the wearers of one department of the current customer, with their in and out quantities,
 * and opens a wearer's detail screen on tap. onResume reloads the customer by the ID held in
 * RouteAssistantApp and fills the header and the department spinner. The spinner selection drives
 * refreshListView, which queries the wearer rows for that customer and department. A tap stores
 * the tapped wearer's ID in RouteAssistantApp and then starts WearerAccountabilityActivity.
 */
package abs.ra.activity.weareraccountability;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.WearerAccountabilityInfo;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomerAccountabilityActivity extends Activity {

    private static final String TAG = CustomerAccountabilityActivity.class.getName();
    private TextView txtCustomerName;
    private TextView txtAccountNumber;
    private Spinner cmbDepartment;
    private ListView listCustomerAccountabilityWearers;

    private CustomerDTO currentCustomer;

    private ArrayAdapter<DepartmentDTO> adapter = null;
    private CustomerAccountabilityAdapter listAdapter;
    private List<WearerAccountabilityInfo> wearerAccountabilityInfoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_accountability);
        initComponents();
        // Listeners are set once here. The data itself is loaded in onResume, so it is read again
        // each time the screen comes back to the front.
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    private void initComponents() {
        txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
        txtAccountNumber = (TextView) findViewById(R.id.txtAccountNoHeader);
        cmbDepartment = (Spinner) findViewById(R.id.cmbCustomerAccountabilityDepartment);
        listCustomerAccountabilityWearers = (ListView) findViewById(R.id.listCustomerAccountabilityWearers);
    }

    private void initListeners() {
        cmbDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentAdapter, View arg1, int position, long id) {
                // Each department picked in the spinner reloads the wearer list for that
                // department.
                refreshListView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        listCustomerAccountabilityWearers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View arg1, int position, long arg3) {
                Intent intent = new Intent(getApplicationContext(), WearerAccountabilityActivity.class);

                // getWearerId returns 0 for a position past the end of the list. That 0 is still
                // stored, and the screen still opens.
                long wearerId = listAdapter.getWearerId(position);
                RouteAssistantApp.setCurrentWearerID(wearerId);
                startActivity(intent);
            }
        });
    }

    public void fillSpinnerDepartment() {
        List<DepartmentDTO> departments = DatabaseHelper.getInstance().getDepartmentDBMgr().getAllDepartmentsPerCustomer(currentCustomer.getId());
        // The cast requires the department manager to return an ArrayList.
        adapter = new ArrayAdapter<DepartmentDTO>(this, android.R.layout.simple_spinner_dropdown_item, (ArrayList<DepartmentDTO>) departments);

        cmbDepartment.setAdapter(adapter);
        // Position 0 is selected and the list is refreshed right away, so the first department's
        // wearers appear without waiting for the spinner callback.
        cmbDepartment.setSelection(0);

        refreshListView();
    }

    public void refreshData() {
        // Needs a customer row for the stored current customer ID, because the header lines read
        // from it directly.
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        // Set the customer name
        txtCustomerName.setText(currentCustomer.getCustomerName());
        String customerNumber = String.valueOf(currentCustomer.getCustomerNumber());
        txtAccountNumber.setText(customerNumber);

        fillSpinnerDepartment();
    }

    /**
     * Needs a selected department; with an empty department list getSelectedItem is null and the
     * list is shown empty.
     */
    public void refreshListView() {
        DepartmentDTO selectedDepartment = (DepartmentDTO) cmbDepartment.getSelectedItem();
        if (selectedDepartment == null) {
            wearerAccountabilityInfoList = new ArrayList<WearerAccountabilityInfo>();
        } else {
            wearerAccountabilityInfoList = DatabaseHelper.getInstance().getWearerAccountabilityDBManager()
                                                         .getWearerAccountabilitiesForCustomerIdAndDepartmentId(currentCustomer.getId(),
                                                                 selectedDepartment.getId());
        }
        // A new adapter is built on each refresh, so listAdapter always matches the list on
        // screen, and the click handler resolves positions through it.
        listAdapter = new CustomerAccountabilityAdapter(getApplicationContext(), this, wearerAccountabilityInfoList);
        listCustomerAccountabilityWearers.setAdapter(listAdapter);
    }
}
