/*
 * Shows the return-to-stock details for one wearer inventory line: customer and wearer header,
 * product, prices, counts, the loss charge and the garments not yet returned, with a button that
 * opens the returned-item scan screen. The stop, wearer and inventory IDs are read from
 * RouteAssistantApp and loaded through DatabaseHelper into fields that every later step reads.
 * onCreate binds views and loads those records in initializeView, which already calls refreshData;
 * onResume calls refreshData again. refreshData always runs populateListView before
 * initializeData, and initializeData sets lossStatus and isBilledForLossNow before the color and
 * message helpers read them.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

/**
 * Holds no saved instance state; everything shown is reloaded from the database on creation and on
 * each resume.
 */
public class ReturnItemsDetailedActivity extends Activity{
    private final static String TAG = ReturnItemsDetailedActivity.class.getName();
    private TextView txtProductSize;
    private TextView txtWearerNumberAndName;
    private TextView txtReplacementPrice;
    private TextView txtLocker;
    private TextView lblLocker;
    private TextView txtCircInventory;
    private TextView txtMessage;
    private Button btnScanReturns;
    private WearerDTO currentWearer;
    private StopDTO currentStop;
    private WearerInventoryDTO currentWearerInventory;
    private LinearLayout layoutBillForLossNow;
    private TextView txtBillLossNow;
    private TextView txtToBeChargedAmount;
    /**
     * Set from the inventory record in initializeData; the value 3 switches the screen to the
     * bill-for-loss-now layout, while 1, 2 and 3 also select colors, messages and the weeks
     * source.
     */
    private int lossStatus;
    /**
     * The initial true is replaced in initializeData before any color is applied, and
     * setTextColorByLossStatus reads it for status 3.
     */
    private boolean isBilledForLossNow = true;
    private ListView listViewNotReturnedItems;
    private List<GarmentIDDTO> notReturnedItems;
    private NotReturnedItemsAdapter notReturnedItemsAdapter;
    private TextView txtNowReturned;
    private TextView txtToBeReturned;
    private TextView txtWeeksToGo;
	
    TextView customerName;
    TextView customerAccount;
    private TextView txtNotUniqueItems;
    private TextView txtNumberOfNotUniqueItems;
    private int notUniqueItems;
    /**
     * Read once in onCreate; it stays fixed for the life of this activity even if the module
     * setting changes later.
     */
    private boolean hasSmartBarcodes;
    
    /* Lifecycle callbacks */
    /*******************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception from layout inflation or the first data load is logged and not rethrown,
        // so the activity stays open with whatever state was reached.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_returnitems_detailed);
            // Must be set before initializeView, because initializeView reaches
            // removeSmartBarcodes through refreshData and populateListView.
            hasSmartBarcodes = RouteAssistantApp.hasModule("SMARTBARCODES");
            initializeView();
            initListeners();
        }
        catch (Exception e) {
            RaLog.e(TAG,"Failed to start ReturnItemsActivity",e);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list and labels each time the activity returns to the foreground, for
        // example after the scan screen closes; on first launch this repeats the load already done
        // in onCreate.
        refreshData();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    /*******************************************************************/
    /**
     * Method Called onResume to refresh the data
     */
    private void refreshData(){
        // These null checks only load a record that is still missing; once initializeView has
        // filled the fields, later resumes keep the same objects, and the inventory values are
        // reloaded by the refresh in initializeData instead.
        if(currentStop == null){
            currentStop =   DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        }
        if(currentWearer == null){
            currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
        }
        if(currentWearerInventory == null) {
            currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
        }
          populateListView();
          initializeData();
    }
    /**
     * Method Populates Not Returned items listView
     */
    private void populateListView(){
        // A fresh query and a new adapter are created on every refresh, so the list reflects items
        // returned since the last display.
        notReturnedItems = DatabaseHelper.getInstance().getGarmentIDDBMgr().getNotReturnedItems(currentWearerInventory);
        removeSmartBarcodes(notReturnedItems);
        // The exchange flag is computed once per refresh and handed to the adapter together with
        // the filtered list.
        boolean existsInventoryTransactionsForExchange = DatabaseHelper.getInstance().getTransactionDBManager().existsInventoryTransactionsForExchange(currentWearerInventory.getWearerInventoryID());
        notReturnedItemsAdapter = new NotReturnedItemsAdapter(getApplicationContext(),this, notReturnedItems, existsInventoryTransactionsForExchange);
        listViewNotReturnedItems = (ListView) findViewById(R.id.listNotReturnedItems);
        listViewNotReturnedItems.setAdapter(notReturnedItemsAdapter);
    }

    /** Drops items with a 10-character id code when the smart barcodes module is active */
    private void removeSmartBarcodes(List<GarmentIDDTO> notReturnedItems) {
        if(!hasSmartBarcodes)
            return;

        // Removal goes through the iterator so the list can be changed while it is being walked;
        // the list is changed in place, so the adapter receives only the remaining items, and a
        // code of exactly 10 characters is dropped while 9 or 11 are kept.
        for (Iterator<GarmentIDDTO> iter = notReturnedItems.iterator(); iter.hasNext();) {
            GarmentIDDTO element = iter.next();
            if (element.getIdCode().length() == 10) {
                iter.remove();
            }
        }
    }

    /**
     * Method to initialize the UI with data and reference fields
     */
    private void initializeView(){

        customerName 		    = (TextView)this.findViewById(R.id.txtCustomerNameHeader);
        customerAccount         = (TextView)this.findViewById(R.id.txtAccountNoHeader);
        txtProductSize          = (TextView)this.findViewById(R.id.txtProductAndSizeRTS);
        txtWearerNumberAndName  = (TextView)this.findViewById(R.id.txtWearerRTS);
        txtReplacementPrice     = (TextView)this.findViewById(R.id.txtReplacementPriceRTS);
        txtLocker               = (TextView)this.findViewById(R.id.txtLockerRTS);
        lblLocker               = (TextView)this.findViewById(R.id.txtLockerRTSLabel);
        txtCircInventory        = (TextView)this.findViewById(R.id.txtCircInventoryRTS);
        txtNowReturned          = (TextView)this.findViewById(R.id.txtNowReturnedRTS);
        txtToBeReturned         = (TextView)this.findViewById(R.id.txtStillToBeReturnedRTS);
        txtWeeksToGo            = (TextView)this.findViewById(R.id.txtWeeksToGo);
        btnScanReturns          = (Button)this.findViewById(R.id.btnScanReturnsDetails);
        txtMessage              = (TextView)this.findViewById(R.id.txtReturnItemDetailedMessage);
        layoutBillForLossNow    = (LinearLayout)this.findViewById(R.id.layoutBillForLossNow);
        txtBillLossNow          = (TextView)this.findViewById(R.id.txtBillForLossNowRTS);
        txtToBeChargedAmount    = (TextView)this.findViewById(R.id.txtToBeChargedAmountRTS);
        txtNotUniqueItems       = (TextView) this.findViewById(R.id.txtNotUniqueItems);
        txtNumberOfNotUniqueItems= (TextView)this.findViewById(R.id.txtNumberOfNotUniqueItems);

        // These loads run unconditionally, so the null checks in the following refreshData call
        // find all three records present and skip the queries.
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
        currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

        refreshData();
    }
    /**
     * Method Populates the fields with data
     */
    private void initializeData(){
        // Reloads the inventory row so that counts written by the scan screen, such as now
        // returned and still to be returned, are shown rather than the values cached in the
        // object.
        DatabaseHelper.getInstance().getWearerInventoryDBMgr().refresh(currentWearerInventory);
        lossStatus = currentWearerInventory.getLossStatus();
        isBilledForLossNow = (lossStatus == 3);

        // The amount is formatted once with the configured number of decimals and reused for both
        // the charge field and the message line.
        String toBeChargedAmount = Utils.formatDouble(computeToBeChargedAmount(), RouteAssistantApp.getNoOfAmountDecimals());

        customerName.setText(currentStop.getCustomername());
        customerAccount.setText(String.valueOf(currentStop.getCustomerNumber()));
        txtProductSize.setText(currentWearerInventory.getSizeDTO().getSizeDescription() + " " + currentWearerInventory.getProductDTO().getProductDescription());
        txtWearerNumberAndName.setText(currentWearer.getWearerNumber() + " " + currentWearer.getFullName());
        txtReplacementPrice.setText(Utils.formatDouble(currentWearerInventory.getReplacementPrice(),RouteAssistantApp.getNoOfAmountDecimals()));
        // The locker views stay in their layout state unless the locker code is non-null and
        // non-empty.
        if(currentWearer.getLockerCode() != null && !"".equals(currentWearer.getLockerCode())){
            txtLocker.setVisibility(View.VISIBLE);
            lblLocker.setVisibility(View.VISIBLE);
            txtLocker.setText(currentWearer.getLockerCode());
        }
        txtCircInventory.setText(String.valueOf(currentWearerInventory.getCircInv()));
        txtNowReturned.setText(String.valueOf(currentWearerInventory.getNowReturned()));

        // Only status 3 shows the billed count and charge amount and hides the weeks-to-go text;
        // every other status hides the billing layout and shows the weeks instead.
        if(isBilledForLossNow){
            layoutBillForLossNow.setVisibility(View.VISIBLE);
            txtBillLossNow.setText(String.valueOf(currentWearerInventory.getNowBilled()));
            txtToBeChargedAmount.setText("$ "+ toBeChargedAmount);
            setTextColorByLossStatus(txtToBeChargedAmount,lossStatus);
            setTextColorByLossStatus(txtBillLossNow,lossStatus);
            txtWeeksToGo.setVisibility(View.GONE);
        } else {
            layoutBillForLossNow.setVisibility(View.GONE);
            txtWeeksToGo.setVisibility(View.VISIBLE);
        }
        txtToBeReturned.setText(String.valueOf(currentWearerInventory.getQtyToBeReturned()));

        // The message helper's text already starts with a space, so an amount of 12.50 produces "$
        // 12.50" followed by a space and the chosen message.
        txtMessage.setText("$ "+toBeChargedAmount + getMessageByLossStatus(lossStatus));

        if(lossStatus == 1)
            txtWeeksToGo.setText(String.valueOf(RouteAssistantApp.getWeeksWarnLossCharge()+1));
        else
            txtWeeksToGo.setText(String.valueOf(DatabaseHelper.getInstance().getInvoiceLineDbMgr().getInvoiceLineWeeksToGo()));
        // The final weeks text combines the two label strings with the number and a plural suffix.
        txtWeeksToGo.setText(getWeeksToGoText());
        setTextColorByLossStatus(txtToBeReturned,lossStatus);
        setTextColorByLossStatus(txtWeeksToGo,lossStatus);

        // Both views are hidden first so that a count shown on an earlier resume disappears when
        // it drops to zero.
        txtNotUniqueItems.setVisibility(View.GONE);
        txtNumberOfNotUniqueItems.setVisibility(View.GONE);
        if(notReturnedItems!=null){
            // Garments counted as still to be returned beyond the uniquely identified ones, for
            // example 5 to be returned with 3 unique items gives 2; zero or a negative result
            // leaves the views hidden.
            notUniqueItems = currentWearerInventory.getQtyToBeReturned() -  DatabaseHelper.getInstance().getGarmentIDDBMgr().getNumberOfUniqueItems(currentWearerInventory.getWearerInventoryID());
            if(notUniqueItems > 0){
                txtNotUniqueItems.setVisibility(View.VISIBLE);
                txtNumberOfNotUniqueItems.setVisibility(View.VISIBLE);
                txtNumberOfNotUniqueItems.setText(String.valueOf(notUniqueItems));
            }
        }
    }

    /**
     * Starts from the quantity still to be returned; only when the loss charge inventory type is 2
     * is the quantity recalculated from the maximum inventory, first checking for a bill-on-max
     * transaction and otherwise for an attached transaction of type 306.
     */
    private double computeToBeChargedAmount() {
        int quantityToBeCharged = currentWearerInventory.getQtyToBeReturned();

        if(RouteAssistantApp.getLossChargeInventoryType() == 2){
            if( DatabaseHelper.getInstance().getTransactionDBManager().existsInventoryTransactionThatShouldBillOnMax(currentWearerInventory.getId())){
                // Bills every piece up to the maximum that has not come back now, for example max
                // 10 and now returned 4 gives 6 pieces.
                quantityToBeCharged = currentWearerInventory.getMaxInv() - currentWearerInventory.getNowReturned();
            }
            else if(currentWearerInventory.getTransaction() != null && currentWearerInventory.getTransaction().getType().intValue() == 306){
                quantityToBeCharged = currentWearerInventory.getTransaction().getLong6().intValue() - currentWearerInventory.getMaxInv() - currentWearerInventory.getNowReturned();
            }
        }

        double toBeChargedAmount = quantityToBeCharged * currentWearerInventory.getReplacementPrice();
        // A negative product is clamped to zero, for example type 306 with long6 12, max 10 and
        // returned 4 gives -2 pieces, which is shown as 0.
        return  toBeChargedAmount < 0 ? 0 : toBeChargedAmount;
    }
    /** Method sets the onClick listeners for the UI*/
    private void initListeners(){
        btnScanReturns.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The transaction type is stored globally before the check, so it stays set even
                // when no scan screen is started because the adjust reason code is 0.
                RouteAssistantApp.setCurrentTransactionType(804);
                long reasonAdjust = RouteAssistantApp.getAdjustReturnedItemsReasonCodeID();
                if(reasonAdjust != 0){
                    RouteAssistantApp.setCurrentReasonCodeID(reasonAdjust);
                    Intent returnIntent = new Intent(getApplicationContext(), ScanReturnedItemsActivity.class);
                    returnIntent.putExtra("scanReturnedItems", true);
                    // The scan screen receives the inventory ID directly, so it does not depend on
                    // the current-inventory ID held in RouteAssistantApp.
                    returnIntent.putExtra("wearerInventoryForSmartBarcode", currentWearerInventory.getWearerInventoryID());
                    startActivity(returnIntent);
                }

            }
        });

    }
    /**
     * Method Sets the text color by Loss status.
     * @param     textView   TextView to set color on.
     * @param     lossStatus Loss status to set color to.
     */
    private  void setTextColorByLossStatus(TextView textView, int lossStatus){
        // Any status outside 1 to 3 keeps this default color; with the calls in this class, status
        // 3 always gives red because isBilledForLossNow is derived from the same status.
        int colorResource = R.color.listTextLine2Color;
        switch (lossStatus) {
            case 1:
                colorResource = R.color.textColorGreen;
                break;
            case 2:
                colorResource = R.color.textColorOrange;
                break;
            case 3:
                if(isBilledForLossNow)
                    colorResource = R.color.textColorRed;
                break;
        }
        textView.setTextColor(Utils.getColor(colorResource));
    }

    /**
     * Method returns the message based on loss status
     * @param lossStatus Loss status of the current wearer Inventory
     * @return message
     */
    private String getMessageByLossStatus(int lossStatus){
        // Starting with a space lets the message follow the amount directly; only status 3 selects
        // the charged-today text, every other value uses the same charged text.
        String message = " ";
        switch (lossStatus) {
            case 1:
                message +=  getResources().getString(R.string.msgChargedNotReturned);
                break;
            case 2:
                message +=  getResources().getString(R.string.msgChargedNotReturned);
                break;
            case 3:
                message +=  getResources().getString(R.string.msgChargedTodayNotReturned);
                break;
            default:
                message +=  getResources().getString(R.string.msgChargedNotReturned);
        }
        return message;
    }

    /**
     *  Method returns the weeks to go text
     * @return weeks to go text
     */
    private String getWeeksToGoText(){
        StringBuffer weeksToGo = new StringBuffer();
        String weeks;
        int weeksToGoInt = 0;
        // Status 1 takes the configured warning weeks, any other status asks the invoice line
        // manager.
        if(lossStatus == 1)
            weeksToGoInt = RouteAssistantApp.getWeeksWarnLossCharge();
        else
            weeksToGoInt = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getInvoiceLineWeeksToGo();
        weeks = String.valueOf(weeksToGoInt);
        // A plural "s" is appended only above 1, so 1 and 0 keep the singular label while 3 gives
        // the plural.
        weeksToGo.append(getResources().getString(R.string.txtWeeksToGo1)).append(" ").append(weeks).append(" ").append(getResources().getString(R.string.txtWeeksToGo2)).append((weeksToGoInt > 1) ? "s" : "");
        return  weeksToGo.toString();
    }
}
