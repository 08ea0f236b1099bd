/*
 * Shows the content lines of the unique item service chosen earlier and turns them into delivery
 * transactions. initViewAndData loads the item by the ID held in RouteAssistantApp, along with its
 * location, its status of type "US" and the content list that refreshData hands to
 * ServiceContentAdapter. The enableEditDelivery flag is shared by the adapter and the menu: the
 * modify action sets it to 1, rebuilds the list and fades the modify item. The save action builds
 * one transaction per content line, writes them together with the item in one database transaction
 * and closes the screen if the write succeeds.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.StatusDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class WithADeliveryServiceActivity extends ScanServiceActivity {

    public static final String TAG = WithADeliveryServiceActivity.class.getName();

    private List<UISContentDTO> contentList;
    /**
     * Holds 0 or 1. It is passed to ServiceContentAdapter as its edit mode and checked by
     * onPrepareOptionsMenu. The modify action sets it to 1, and saving sets it back to 0.
     */
    private int enableEditDelivery = 0;

    @Override
    protected void refreshData() {
        // A new adapter over the same contentList is built on each call, so a change of
        // enableEditDelivery takes effect by calling this again.
        ServiceContentAdapter serviceContentAdapter = new ServiceContentAdapter(this, contentList, true, enableEditDelivery);

        recyclerView.setAdapter(serviceContentAdapter);
        serviceContentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViewAndData() {
        super.initViewAndData();

        LinearLayout layoutServiceContentDetails = (LinearLayout) findViewById(R.id.layoutServiceContentDetails);
        LinearLayout layoutHeaderListItemDetails = (LinearLayout) findViewById(R.id.layoutHeaderListItemDetails);
        TextView txtLocation = (TextView) findViewById(R.id.txtLocationName);
        TextView txtLocationStatus = (TextView) findViewById(R.id.txtLocationStatus);
        View divider = (View) findViewById(R.id.divider2);

        layoutHeaderListItemDetails.setVisibility(View.VISIBLE);
        layoutServiceContentDetails.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        msgScanningStatus.setVisibility(View.GONE);

        TextView txtDelivery = (TextView) findViewById(R.id.headerListOrderColumn);
        txtDelivery.setText(R.string.tableHeaderDelivery);

        // Needs a current UIS item ID that matches a stored row, because the lines below read from
        // the result directly.
        currentScannedItemService = DatabaseHelper.getInstance().getUISItemDBManager().queryForId(RouteAssistantApp.getCurrentUISItemId());

        txtLocation.setText(currentScannedItemService.getLocation());

        // The status text is looked up by the item's status code with type "US". When no status
        // matches, the label keeps its layout text.
        StatusDTO currentUSStatus = DatabaseHelper.getInstance().getStatusDBManager().findStatusByCodeAndType(currentScannedItemService.getStatusCode(), "US");

        if (currentUSStatus != null) {
            txtLocationStatus.setText(currentUSStatus.getStatusDescription());
        }

        // Loaded once here rather than in refreshData, so a refresh reuses the same content
        // objects instead of reading the database again.
        contentList = DatabaseHelper.getInstance().getUISContentDBManager().retrieveListOfUniqueItemContents(true);
    }

    @Override
    protected void scanService(String scannedId) {
        UISItemDTO serviceFound = DatabaseHelper.getInstance().getUISItemDBManager().getUISForCurrentCustomer(scannedId);

        // service ID is correct and the service scanned is the same with the item scanned in Delivery Screen
        if (serviceFound != null && serviceFound.getId() == currentScannedItemService.getId()) {
            currentScannedItemService = serviceFound;
            RouteAssistantApp.setCurrentUISItemId(currentScannedItemService.getId());
            createServiceScanNoScanTransaction(false, 0);
        }else{
            // Any other scan, including an unknown ID, leaves currentScannedItemService unchanged
            // and only shows the message.
            CustomToast.showLong(this, R.string.msgScanCurrentItemInDelivery);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_uis_itemdetails_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.action_service_save);
        saveItem.setVisible(true);

        MenuItem editItem = menu.findItem(R.id.action_modify);
        editItem.setVisible(true);

        // Once editing is on, the modify item is disabled and its icon is faded to alpha 70 out of
        // 255. mutate keeps the fade from reaching other users of the same drawable.
        if (enableEditDelivery == 1) {
            editItem.setEnabled(false);

            Drawable drawable = editItem.getIcon();
            drawable.mutate().setAlpha(70);
            editItem.setIcon(drawable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save builds and writes the transactions. Every other item switches on edit mode,
        // rebuilds the list and re-runs onPrepareOptionsMenu through invalidateOptionsMenu.
        if (item.getItemId() == R.id.action_service_save) {
            createDeliveryContentServiceTransactions();
        } else {
            enableEditDelivery = 1;
            refreshData();
            invalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Create a Service Transaction for
     * each of the delivered Content Item(s)
     */
    private void createDeliveryContentServiceTransactions() {
        //set the Item Service to Delivered status
        String oldStatusCode = currentScannedItemService.getStatusCode();
        // The previous code is kept in oldStatusCode so the catch block can restore it.
        // enableEditDelivery is reset before the write, whatever the write's outcome.
        currentScannedItemService.setStatusCode("7");
        enableEditDelivery = 0;

        List<TransactionDTO> deliveredTransList = new ArrayList<>();
        // Builds one transaction per content line. String1 carries the item's ID code, and Long1
        // to Long5 carry that line's product ID, size ID, FinMethod ID, quantity to deliver and
        // note number. Every line needs a DeliveryPickUpDTO with its size and FinMethod set.
        for (UISContentDTO contentDTO : contentList) {
            TransactionDTO deliveredTrans = new TransactionDTO();
            deliveredTrans.setRouteID(currentRoute.getOriginalRouteID());
            deliveredTrans.setRouteDto(currentRoute);
            deliveredTrans.setStopID(currentStop.getOriginal_id());
            deliveredTrans.setStopDto(currentStop);
            deliveredTrans.setCustomerID(currentStop.getCustomerID());
            deliveredTrans.setType(856);
            deliveredTrans.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            deliveredTrans.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            deliveredTrans.setStatus(0);
            deliveredTrans.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            deliveredTrans.setString1(currentScannedItemService.getIdCode());
            deliveredTrans.setLong1(contentDTO.getContentProductId());
            deliveredTrans.setLong2(contentDTO.getDeliveryPickUpDTO().getSize().getId());
            deliveredTrans.setLong3(contentDTO.getDeliveryPickUpDTO().getFinMethod().getID());
            deliveredTrans.setLong4(Long.valueOf(contentDTO.getDeliveryPickUpDTO().getToDeliverQty()));
            deliveredTrans.setLong5(contentDTO.getNoteNumber());
            deliveredTransList.add(deliveredTrans);
        }

        // All content lines are committed in one database transaction together with the item
        // status; on failure nothing is saved, the item is restored, the user is told and the
        // screen stays open.
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // The item row is written inside this loop, so it is saved once per
                            // content line and is not written at all when the content list is
                            // empty.
                            for (TransactionDTO deliveredTrans : deliveredTransList) {
                                DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(currentScannedItemService);
                                DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(deliveredTrans);
                            }

                            return null;
                        }
                    });
        } catch (Exception e) {
            RaLog.e(TAG, e);
            currentScannedItemService.setStatusCode(oldStatusCode);
            CustomToast.showLong(this, R.string.CODE_UNEXPECTED);
            return;
        }
        // Reached only after the database transaction has committed.
        finish();
    }
}
