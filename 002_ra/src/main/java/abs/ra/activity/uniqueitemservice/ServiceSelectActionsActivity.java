/*
 * Lists the unique item services of the current customer and sends the user on to the next screen,
 * either from a scanned ID or from a tap on a list row. The class fills the hooks of
 * ScanServiceActivity: the ID label, the list, the list click and the outcome of a scan. A tap, or
 * a scanned item with status code "23", stores the item's ID in RouteAssistantApp before
 * goToNextScreen. Any other scanned item first goes through createServiceScanNoScanTransaction.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RecyclerItemClickListener;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.DividerItemDecoration;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

public class ServiceSelectActionsActivity extends ScanServiceActivity {
    private ItemServiceAdapter recyclerViewAdapter;
    private DividerItemDecoration dividerDecoration;

    @Override
    protected void initViewAndData() {
        super.initViewAndData();

        TextView lblIdCode = (TextView) findViewById(R.id.lblIDCode);
        lblIdCode.setText(getResources().getString(R.string.ServiceIDCode));
    }

    @Override
    protected void refreshData() {
        // The list is queried again and a new adapter is built on every refresh, so the rows match
        // the database at that moment.
        List<UISItemDTO> itemsList = DatabaseHelper.getInstance().getUISItemDBManager().retrieveListOfUniqueItemService();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The divider is added only once, so repeated refreshes reuse the same decoration on
        // the RecyclerView.
        if (dividerDecoration == null) {
            dividerDecoration = new DividerItemDecoration(this, 1);
            recyclerView.addItemDecoration(dividerDecoration);
        }

        recyclerViewAdapter = new ItemServiceAdapter(itemsList);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected void scanService(String scannedId) {
        UISItemDTO serviceFound = DatabaseHelper.getInstance().getUISItemDBManager().getUISForCurrentCustomer(scannedId);

        // An ID that matches no service of the current customer sets status 2, clears the input
        // and puts focus back on it, so the next scan can be entered straight away.
        if (serviceFound == null) {
            changeStatus(2);
            etScannedId.setText(null);
            etScannedId.requestFocus();

            return;
        }

        // Only code "23" records the current item ID and sets status 6. Any other code calls
        // createServiceScanNoScanTransaction(false, 0) instead. Both branches then open the next
        // screen for the found item.
        if ("23".equals(serviceFound.getServiceStatusCode())) {
            currentScannedItemService = serviceFound;
            RouteAssistantApp.setCurrentUISItemId(currentScannedItemService.getId());

            changeStatus(6);
            goToNextScreen(currentScannedItemService);

        } else {
            currentScannedItemService = serviceFound;
            createServiceScanNoScanTransaction(false, 0);

            goToNextScreen(currentScannedItemService);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The position indexes the adapter built by the most recent refreshData.
                        UISItemDTO ISItem = recyclerViewAdapter.getItem(position);

                        RouteAssistantApp.setCurrentUISItemId(ISItem.getId());
                        goToNextScreen(ISItem);
                    }

                    @Override
                    public void onItemLongPress(View view, int position) {
                    }
                })
        );
    }
}
