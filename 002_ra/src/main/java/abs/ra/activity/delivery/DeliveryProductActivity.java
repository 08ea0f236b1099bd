/*
 * Lists the delivery and pick-up products of the current stop's consumption point and lets the
 * driver confirm them one by one or all at once. onCreate loads the current route, stop and
 * consumption point by the IDs held in RouteAssistantApp and fills the header. refreshData runs
 * from onCreate and again on every onResume; it re-queries the products, builds a new adapter and
 * re-evaluates the Confirm All menu item. Tapping a row on a stop that is not yet visited stores
 * the product ID in RouteAssistantApp and opens EnterPickedUpDeliverQtyActivity. Confirm All
 * writes one transaction for each product that has none, then moves on to the stop actions screen,
 * the delivery points screen or the screen below, depending on which points remain undone. While
 * unconfirmed products remain on an unvisited stop, Back asks for confirmation first.
 */
package abs.ra.activity.delivery;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopActionsActivity;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DeliveryPickUpDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.DeliveryProduct;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DeliveryProductActivity extends Activity {

    /**
     * Deliver Product Adapter.
     */
    private DeliveryProductAdapter deliveryProductAdapter;

    /**
     * Current activity.
     */
    private Activity currentActivity;

    /**
     * ListView that shows delivery pick products.
     */
    private ListView listViewDeliveryProduct;

    /**
     * Loaded in onCreate from the current IDs in RouteAssistantApp; refreshData reloads the stop
     * and consumption point only when they are still null.
     */
    private ConsumptionPointDTO currentConsumptionPoint;
    private StopDTO currentStop;
    /**
     * Read only when building transactions, for the route ID and route reference.
     */
    private RouteDTO currentRoute;

    /**
     * Stays null until onPrepareOptionsMenu runs; setConfirmAllStatus does nothing while it is
     * null, so refreshData calls made before the menu exists leave it alone.
     */
    MenuItem itemConfirmAll;

    private static final String TAG = DeliveryProductActivity.class.getName();

    /** Transaction. */
    private TransactionDTO transactionDTO;

    /** Set when a product could not be confirmed during Confirm All. */
    private boolean confirmAllFailed;

    /* (non-Javadoc)
         * @see android.app.Activity#onCreate(android.os.Bundle)
         */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_product);

        TextView txtCustomerName = findViewById(R.id.txtCustomerName);
        TextView accountNumberValue = findViewById(R.id.accountNumber);
        TextView txtDepartmentConsPoint = findViewById(R.id.txtDepartmentConsPoint);
        TextView txtDelivDriverInstructions = findViewById(R.id.txtDelivDriverInstructions);
        ScrollView scrollViewDriverInstructions = findViewById(R.id.scrollViewtxtDelivDriverInstrustions);
        // The three records are looked up by the IDs stored app-wide in RouteAssistantApp, not by
        // anything passed in the launching Intent.
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentConsumptionPoint = DatabaseHelper.getInstance().getConsumptionPointDBManager().queryForId(RouteAssistantApp.getCurrentConsumptionPointID());

        txtCustomerName.setText(currentStop.getCustomername());
        accountNumberValue.setText(String.valueOf(currentStop.getCustomerNumber()));
        // The department held by the consumption point is refreshed from its DAO so that its
        // description is loaded from the database before the header text is built from it.
        DatabaseHelper.getInstance().getDepartmentDBMgr().refresh(currentConsumptionPoint.getDepartment());
        txtDepartmentConsPoint.setText(currentConsumptionPoint.getDepartment().getDepartmentDescription() + " " + currentConsumptionPoint.getConsPointDescription());

        // Only the exact empty string hides the instructions; a null instruction is not equal to
        // "", so it also makes the scroll view visible.
        if (!"".equals(currentConsumptionPoint.getDriverInstruction())) {
            scrollViewDriverInstructions.setVisibility(View.VISIBLE);
            txtDelivDriverInstructions.setText(currentConsumptionPoint.getDriverInstruction());
        } else {
            scrollViewDriverInstructions.setVisibility(View.GONE);
        }

        // Besides attaching the click listener, this builds the adapter and sets
        // listViewDeliveryProduct, which the listener is attached to.
        initDeliveryProductsListView();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Re-queries on every return to this screen, so the list and the Confirm All state reflect
        // anything saved while another activity was in front.
        refreshData();
        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Holds this activity only between onStart and onStop; the Yes button of
        // askForProductsNotConfirmed finishes through this reference.
        currentActivity = this;

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        currentActivity = null;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Leaving is questioned only when some product has no transaction and the stop is not
        // marked visited; otherwise Back behaves normally.
        if (existsProductsNotConfirmed() && !DatabaseHelper.getInstance().getStopDbMgr().isStopVisited()) {
            askForProductsNotConfirmed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_deliveryproduct_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Captures the Confirm All item so that setConfirmAllStatus, which is also called from
        // refreshData, can enable or dim it.
        itemConfirmAll = menu.findItem(R.id.action_confirmAll);
        setConfirmAllStatus();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // After Confirm All has run, the selection still goes on to the superclass, whose result
        // is returned.
        if (item.getItemId() == R.id.action_confirmAll) {
            actionConfirmAll();

        }
        return super.onOptionsItemSelected(item);
    }

    private void initDeliveryProductsListView() {
        // Get Data
        refreshData();
        // A tap does nothing on a visited stop. Otherwise the adapter's item ID (the product ID,
        // or 0 past the end of the list) is stored app-wide for the quantity screen, and the row
        // position goes along as the "position" extra.
        listViewDeliveryProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                if (!DatabaseHelper.getInstance().getStopDbMgr().isStopVisited()) {
                    final Intent intent = new Intent(getApplicationContext(),
                            EnterPickedUpDeliverQtyActivity.class);
                    intent.putExtra("position", position);
                    RouteAssistantApp.setCurrentDeliveryProductID(deliveryProductAdapter.getItemId(position));
                    startActivity(intent);
                }


            }
        });
    }


    /**
     * Shows Deliver Products List.
     */
    private void refreshData() {
        // Fallback lookups for when the fields are still null at this point.
        if (currentStop == null) {
            currentStop = DatabaseHelper.getInstance().getStopDbMgr()
                    .queryForId(RouteAssistantApp.getCurrentStopID());
        }
        if (currentConsumptionPoint == null) {
            currentConsumptionPoint = DatabaseHelper.getInstance()
                    .getConsumptionPointDBManager()
                    .queryForId(RouteAssistantApp.getCurrentConsumptionPointID());
        }
        // Queries the database anew by the stop's original ID and replaces the whole adapter, so
        // no row state carries over between refreshes.
        final List<DeliveryProduct> pickUpProducts = DatabaseHelper
                .getInstance().getDeliveryPickUpDBManager()
                .getDeliveryPickProducts(currentStop.getOriginal_id());

        deliveryProductAdapter = new DeliveryProductAdapter(getApplicationContext(),
                this, pickUpProducts);

        // Bind to our new adapter.
        listViewDeliveryProduct = findViewById(R.id.listDelivPickProducts);
        // The list view is looked up again on each refresh; initDeliveryProductsListView depends
        // on this call having set the field.
        listViewDeliveryProduct.setAdapter(deliveryProductAdapter);

        // Runs after the new data is bound, so the menu state matches the list just shown.
        setConfirmAllStatus();
    }

    /**
     * Check if exists lines with red exclamation not counted.
     *
     * @return True, in the case it exists. False otherwise
     */
    private boolean existsLinesWithRedExclamationNotCounted() {
        // Check if exists any red exclamation Without Transaction
        final List<DeliveryProduct> deliveriesProduct = DatabaseHelper
                .getInstance()
                .getDeliveryPickUpDBManager()
                .getDeliveryPickProducts(currentStop.getOriginal_id());
        // Only products flagged straight-even-return are checked, using the same quantity test
        // that the adapter uses to draw the red exclamation mark.
        for (final DeliveryProduct deliveryProduct : deliveriesProduct) {
            if (!deliveryProduct.isStraightEvenReturnYN()) {
                continue;
            }
            // If to pick-up and to deliver qty are different or are cero
            // and if there isn't a transaction associated yet
            if ((!deliveryProduct.getToDeliverQty().equals(deliveryProduct.getToPickUpQty())
                    || (deliveryProduct.getToDeliverQty().equals("0") && deliveryProduct.getToPickUpQty().equals("0"))
            ) && deliveryProduct.getTransactionID() == null) {
                // For example, planned deliver "5" and pick-up "3" with no transaction returns
                // true, while "5" and "5" does not. The quantities are compared as strings, so
                // "05" and "5" count as different.
                return true;
            }

        }
        return false;
    }

    /**
     * Get list of products without transaction assigned.
     *
     * @return List
     */
    private List<DeliveryProduct> getProductsWithoutTransaction() {
        // Re-queries rather than reading the adapter, so the result reflects the database at the
        // time of the call, in query order.
        final List<DeliveryProduct> productsList = DatabaseHelper.getInstance()
                .getDeliveryPickUpDBManager().getDeliveryPickProducts(currentStop.getOriginal_id());

        List<DeliveryProduct> result = new ArrayList<>();
        for (DeliveryProduct product : productsList) {
            if (product.getTransactionID() != null) {
                continue;
            }
            result.add(product);
        }
        return result;
    }

    /**
     * Check if exists products without transaction assigned.
     *
     * @return boolean
     */
    private boolean existsProductsNotConfirmed() {
        List<DeliveryProduct> products = getProductsWithoutTransaction();
        // True when at least one product of the stop has no transaction, that is, has not been
        // confirmed.
        return products != null
                && products.size() > 0;
    }

    /**
     * Check if exists soil/count products without transaction assigned.
     *
     * @return boolean
     */
    private boolean existsSoilCountProductsWithoutTransaction() {
        // Returns true at the first unconfirmed product that is either of deliver/pick-up type 3
        // or needs an entered pick-up count without the straight-even-return flag; any such
        // product disables Confirm All.
        List<DeliveryProduct> products = getProductsWithoutTransaction();
        if (products != null && products.size() > 0) {
            for (DeliveryProduct product : products) {
                if (product.getDeliverPickUpType() == 3) {
                    // Pick-Up product
                    return true;
                }
                if (!product.isStraightEvenReturnYN() && product.isEnterPickYN()) {
                    // "Soil products"
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Actions to do when we push Confirm All.
     */
    private void actionConfirmAll() {
        // Reset before the loop because createTransactionDeliveryProduct only ever sets it;
        // without the reset, a failure from an earlier Confirm All would also stop this one.
        confirmAllFailed = false;
        List<DeliveryProduct> products = getProductsWithoutTransaction();
        if (products != null && products.size() > 0) {
            for (DeliveryProduct product : products) {
                if (product.getTransactionID() == null) {
                    // Each product is written in its own database transaction, so a failure leaves
                    // earlier products confirmed while later ones are still attempted.
                    createTransactionDeliveryProduct(product);
                }
            }
        }

        // On any failure the screen stays open and the list is reloaded, so it shows which
        // products did get a transaction.
        if (confirmAllFailed) {
            CustomToast.showLong(getApplicationContext(), R.string.titleNoProductsCounted);
            refreshData();
            return;
        }

        // The counts of consumption points and delivery points for the stop decide where to go
        // next.
        final long countOfConsumptionPoint = DatabaseHelper.getInstance()
                .getDeliveryPickUpDBManager()
                .countOfConsumptionPoints(currentStop.getOriginal_id(), false);

        final long countOfDeliveryPoint = DatabaseHelper.getInstance()
                .getDeliveryPickUpDBManager()
                .countOfDeliveryPoints(currentStop.getOriginal_id());

        // With at most one of each there is nothing else to visit, so the flow returns to
        // StopActionsActivity; FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
        // instance of it. For example, one consumption point and one delivery point go straight
        // there.
        if (countOfConsumptionPoint <= 1 && countOfDeliveryPoint <= 1) {
            // Finish the current activity
            finish();
            // Launch new activity
            final Intent intent = new Intent(getApplicationContext(),
                    StopActionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // If consumption points of the current delivery point are still undone, this screen
            // only finishes and returns to the screen below it, for example when three points
            // exist and one is not yet done.
            if (hasConsPointsNotDone()) {
                finish();
            } else {
                // All consumption points here are done but another delivery point is not, so
                // DeliveryPointsActivity follows; otherwise every point is done and the stop
                // actions screen follows.
                if (hasDeliveryPointsNotDone()) {
                    finish();
                    final Intent intent = new Intent(getApplicationContext(), DeliveryPointsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    finish();
                    final Intent intentStop = new Intent(getApplicationContext(), StopActionsActivity.class);
                    intentStop.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentStop);
                }
            }
        }

    }

    /**
     * Create a new transaction for current Deliver Product.
     *
     * @param delivProduct Delivery pick product
     */
    private void createTransactionDeliveryProduct(final DeliveryProduct delivProduct) {
        // Any failure is logged and recorded in confirmAllFailed, so one product that fails does
        // not stop Confirm All from going on to the rest.
        try {
            // The field is reassigned for each product, and the Callable below reads this field.
            // That is correct only because callInTransaction runs create synchronously, before the
            // next product replaces the field.
            transactionDTO = new TransactionDTO();
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setSystemUserID(RouteAssistantApp
                    .getCurrentSystemUserID());
            transactionDTO.setStatus(0);
            transactionDTO.setType(400);
            // routeID
            transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            transactionDTO.setRouteDto(currentRoute);
            // stopID
            transactionDTO.setStopID(currentStop.getOriginal_id());
            transactionDTO.setStopDto(currentStop);
            // mobile device ID
            transactionDTO.setMobileDeviceData(
                    new MobileDeviceDataDTO(RouteAssistantApp
                            .getCurrentMobileDeviceID()));
            // deliveryProductId
            transactionDTO.setLong1(delivProduct.getId());
            // DeliverPickUpType
            final DeliveryPickUpDTO delivPickUp =
                    (DeliveryPickUpDTO) DatabaseHelper.getInstance()
                            .getDeliveryPickUpDBManager()
                            .queryForId(delivProduct.getId());

            // The pick-up record is looked up by the product's own ID and cast to
            // DeliveryPickUpDTO; a null result throws on this line, and the outer catch records
            // that as a failure.
            transactionDTO.setLong2((long)delivPickUp.getDeliverPickUpType());

            // SourceId
            transactionDTO.setLong3((long)delivPickUp.getSourceID());

            // An entered actual quantity is used when present. Otherwise the planned text is
            // parsed, and null or non-numeric text leaves 0: actual null with planned "12" gives
            // 12, and planned "abc" gives 0.
            long toDelivQty = 0;
            if (delivProduct.getActualDeliverQty() == null) {
                try {
                    toDelivQty = Long.parseLong(delivProduct.getToDeliverQty());
                } catch (NumberFormatException nfe) {
                }
                // ActualDeliverQty
                transactionDTO.setLong4(toDelivQty);
            } else {
                transactionDTO.setLong4(delivProduct.getActualDeliverQty());
            }

            // The same rule applies to the pick-up quantity, which is stored in long5.
            long toPickQty = 0;
            if (delivProduct.getActualPickUpQty() == null) {
                try {
                    toPickQty = Long.parseLong(delivProduct.getToPickUpQty());
                } catch (NumberFormatException nfe) {
                }
                // ActualPickUpQty
                transactionDTO.setLong5(toPickQty);
            } else {
                transactionDTO.setLong5(delivProduct.getActualPickUpQty());
            }

            // deliverySchemeID
            transactionDTO.setLong6(delivPickUp.getDeliverySchemeId());

            // The inner catch covers only the database write; the outer catch covers everything
            // before it. Both mark Confirm All as failed and let it go on to the next product.
            try {
                TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                    public Void call() throws Exception {
                        DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
                        return null;
                    }
                });
            } catch (Exception e) {
                confirmAllFailed = true;
                RaLog.e(TAG, "exception during create Delivery Product Transaction", e);
            }

        } catch (Exception exception) {
            confirmAllFailed = true;
            RaLog.e("Gestures", exception.getMessage(), exception);
        }
    }

    /**
     * Dialog that asks about products not confirmed.
     */
    public void askForProductsNotConfirmed() {

        // No closes the dialog and keeps the screen open. Yes finishes through currentActivity,
        // which is set while the activity is started, as it is when Back triggers this dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.titleNoProductsCounted));

        // Add the buttons
        builder.setMessage(getResources().getString(R.string.msgNoAllProductsCountedExit));
        builder.setNegativeButton(getResources().getString(R.string.msgNo),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setPositiveButton(getResources().getString(R.string.msgYes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        currentActivity.finish();
                    }
                });

        builder.create();

        builder.show();
    }

    public void setConfirmAllStatus() {
        // Enabled only when no flagged straight-even-return product and no soil/count product is
        // unconfirmed. The visited-stop check runs last and disables the item whatever the first
        // check decided.
        if (itemConfirmAll != null) {
            if (!existsLinesWithRedExclamationNotCounted() && !existsSoilCountProductsWithoutTransaction()) {
                itemConfirmAll.setEnabled(true);
                // Setting the icon from its resource gives a fresh full-opacity drawable, which
                // undoes any earlier dimming.
                itemConfirmAll.setIcon(R.drawable.doublecheck256);
            } else {
                itemConfirmAll.setEnabled(false);
                Drawable iconConfirmAll = itemConfirmAll.getIcon();
                // Alpha 95 out of 255 dims the icon; mutate keeps the change off other users of
                // the same drawable.
                iconConfirmAll.mutate().setAlpha(95);
                itemConfirmAll.setIcon(iconConfirmAll);
            }
            if (DatabaseHelper.getInstance().getStopDbMgr().isStopVisited()) {
                itemConfirmAll.setEnabled(false);
                Drawable iconConfirmAll = itemConfirmAll.getIcon();
                iconConfirmAll.mutate().setAlpha(95);
                itemConfirmAll.setIcon(iconConfirmAll);
            }
        }
    }

    /**
     * Checks the consumption points of the stop under the delivery point currently stored in
     * RouteAssistantApp. Returns true at the first status other than 2, and false for an empty
     * list.
     */
    private boolean hasConsPointsNotDone() {
        // Check if we have finished with all the consPoint of the Delivery Point.
        List<ConsumptionPointDTO> cpoints = DatabaseHelper.getInstance()
                .getDeliveryPickUpDBManager()
                .getDepartmentConsPointAndStatus(currentStop.getOriginal_id(), RouteAssistantApp.getCurrentDeliveryPointID());
        boolean consPointsRemaining = false;
        for (ConsumptionPointDTO cpoint : cpoints) {
            // Status 2 means done
            if (cpoint.getStatus() != 2) {
                consPointsRemaining = true;
                break;
            }
        }
        return consPointsRemaining;
    }

    /**
     * Same check across every delivery point of the stop, independent of the current delivery
     * point.
     */
    private boolean hasDeliveryPointsNotDone() {
        // check if we have Delivery Points Not Done
        boolean deliveryPointsRemaining = false;
        List<DeliveryPointDTO> dpoints = DatabaseHelper.getInstance()
                .getDeliveryPickUpDBManager()
                .getDeliveryPointsAndStatus(currentStop.getOriginal_id());
        for (DeliveryPointDTO dpoint : dpoints) {
            // Status 2 means done
            if (dpoint.getStatus() != 2) {
                deliveryPointsRemaining = true;
                break;
            }
        }
        return deliveryPointsRemaining;
    }

}
