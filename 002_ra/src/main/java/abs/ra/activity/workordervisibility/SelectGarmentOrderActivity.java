/*
 * Lists the current customer's work orders, switched between two states by a two-state toggle, and
 * limited to the current wearer when started with the isCalledFromViewWearerActivity extra.
 * initViewAndData loads route, wearer and customer by the IDs in RouteAssistantApp and sets up the
 * toggle. initWorkOrdersListView then loads the list, which also finds the ListView, before it
 * attaches the click listener. The extra is read only after that first load, so the wearer limit
 * first takes effect in the onResume reload. Tapping a row stores that order's wearer ID and the
 * row index in RouteAssistantApp, then opens ViewGarmentOrderActivity with the work order's ID.
 */
package abs.ra.activity.workordervisibility;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WorkOrderDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.MultiStateToggleButton;
import abs.ra.util.ToggleButton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SelectGarmentOrderActivity extends Activity {

    private static final String TAG = SelectGarmentOrderActivity.class
            .getName();

    private TextView customerName, customerAccount;

    private SelectGarmentOrderAdapter selectGarmentOrderAdapter;
    private CustomerDTO currentCustomer;
    private RouteDTO currentRoute;
    private WearerDTO currentWearer;

    List<WorkOrderDTO> workOrdersList;
    private ListView listViewWorkOrders;

    protected Activity currentAct;

    private MultiStateToggleButton toggleButton;
    /**
     * The first flag is true when toggle state 0 is selected and is passed to the work order
     * query; the second defaults to false when the extra is absent.
     */
    boolean isWorkOrederOpenedOrInProgress, isCalledFromViewWearerActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged instead of crashing, and the screen stays as far as
        // setup got.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_select_garment_order);

            initViewAndData();

            initWorkOrdersListView();

            initButtonListeners();

            // This runs after the first list load; the reload in onResume is the first to use this
            // value.
            if (getIntent().hasExtra("isCalledFromViewWearerActivity")) {
                isCalledFromViewWearerActivity = (Boolean) getIntent()
                        .getSerializableExtra("isCalledFromViewWearerActivity");
            }

        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start SelectGarmentOrderActivity", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentAct = this;
        refreshData();
    }

    private void initViewAndData() {

        customerName = (TextView) findViewById(R.id.txtCustomerNameHeaderWO);
        customerAccount = (TextView) findViewById(R.id.txtAccountNoHeaderWO);
        toggleButton = (MultiStateToggleButton) findViewById(R.id.toggleButtonWO);

        currentRoute = (RouteDTO) (DatabaseHelper.getInstance().getRouteDbMgr())
                .queryForId(RouteAssistantApp.getCurrentRouteID());

        currentWearer = (WearerDTO) (DatabaseHelper.getInstance()
                .getWearerDBMgr()).queryForId(RouteAssistantApp
                .getCurrentWearerID());

        currentCustomer = (CustomerDTO) (DatabaseHelper.getInstance()
                .getCustomerDBManager()).queryForId(RouteAssistantApp
                .getCurrentCustomerID());

        customerName.setText(currentCustomer.getCustomerName());
        customerAccount.setText(String.valueOf((currentCustomer
                .getCustomerNumber())));

        setupDynamicButton(toggleButton);
        // Starts true to match state 0 being preselected in setupDynamicButton; the two must
        // change together.
        isWorkOrederOpenedOrInProgress = getDefaultSelectedToggle();
    }

    private void initWorkOrdersListView() {

        // refreshData assigns listViewWorkOrders in populateListView, and the listener below needs
        // that field to be set.
        refreshData();

        listViewWorkOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item ID is the order's wearer ID, so tapping a row replaces the
                // current wearer with that order's wearer.
                RouteAssistantApp.setCurrentWearerID(selectGarmentOrderAdapter.getItemId(position));

                Intent intent = new Intent(getApplicationContext(), ViewGarmentOrderActivity.class);
                RouteAssistantApp.setSelectedWearerIndex(position);
                // The work order's own ID goes in the extra that ViewGarmentOrderActivity reads.
                intent.putExtra("workOrderID", selectGarmentOrderAdapter.getItem(position).getId());
                startActivity(intent);

            }

        });
    }

    private void initButtonListeners() {

        toggleButton.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                // State 0 sets the flag to true and any other state sets it to false; the list is
                // then rebuilt with that choice.
                isWorkOrederOpenedOrInProgress = (value == 0);

                refreshData();
            }
        });
    }

    public void refreshData() {

        // Reloads only values that are missing and keeps the ones already loaded.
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

        if (isCalledFromViewWearerActivity) {
            // When opened from the wearer screen, the current wearer's ID limits the query.
            workOrdersList = DatabaseHelper.getInstance().getWorkOrderDBManager().getWorkOrders(currentCustomer.getId(), currentWearer.getWearerID(), isWorkOrederOpenedOrInProgress);
        } else {
            // -1L is passed in place of a wearer ID.
            workOrdersList = DatabaseHelper.getInstance().getWorkOrderDBManager().getWorkOrders(currentCustomer.getId(), -1L, isWorkOrederOpenedOrInProgress);
        }

        // A fresh adapter is built on each reload, so any filter applied to the old one is
        // dropped.
        selectGarmentOrderAdapter = new SelectGarmentOrderAdapter(getApplicationContext(), this, workOrdersList);
        listViewWorkOrders = (ListView) findViewById(R.id.listWorkOrders);

        listViewWorkOrders.setAdapter(selectGarmentOrderAdapter);
    }

    public static void setupDynamicButton(MultiStateToggleButton button) {

        // Single choice, so only one of the two states can be selected at a time.
        button.enableMultipleChoice(false);

        // Two states, with the first selected at start.
        button.setStates(new boolean[]{true,
                false
        });
    }

    public static boolean getDefaultSelectedToggle() {
        return true;
    }

}
