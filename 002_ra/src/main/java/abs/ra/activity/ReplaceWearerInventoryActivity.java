/*
 * Lets a route user mark one wearer inventory line for replacement: it loads the current wearer,
 * stop, customer, route and inventory line by the IDs held in RouteAssistantApp, shows them, and
 * makes the user pick a reason code. Saving validates the reason, then opens either a
 * merchandise-buyout dialog or a reason-code question dialog. When the question dialog answers
 * yes, one ORMLite transaction records a new TransactionDTO, updates the line's loss status and
 * quantity to return, and processes damaged items as returned. The answer then sends the user to a
 * returned-item scan, the wearer inventory screen or the wearer product screen.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.MerchandiseBuyoutChargeDialog;
import abs.ra.fragment.QuestionReasonCodeDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.WearerUtils;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Screen state lives in fields loaded once in onCreate, and the dialog callbacks reuse them later;
 * selectedReasonCode is set by the spinner listener and read again when the transaction is built.
 */
public class ReplaceWearerInventoryActivity extends BasicActivity implements QuestionReasonCodeDialog.QuestionReasonCodeDialogListener{
    private TextView txtCustomerName;
    private TextView txtAccountNumber;
    private TextView txtWearerNrAndName;
    private TextView txtProductDesc;
    private TextView txtCurrentSize;
    private TextView txtFinMethod;
    private TextView txtEmblemTempl;
    private TextView txtChgWeek;
    private TextView txtMaxInv;
    private Spinner spinnerReason;
    private EditText editRemark;
    private TextView txtGrade;
    private WearerDTO currentWearer;
    private StopDTO currentStop;
    private CustomerDTO currentCustomer;
    private RouteDTO currentRoute;
    private WearerInventoryDTO currentWearerInventory;
    private ProductDTO currentProduct;
    private SizeDTO currentSize;
    private WearerFunctionDTO wearerFunctionDTO;
    private List<ReasonCodeDTO> reasonCodeList;
    private ArrayAdapter<ReasonCodeDTO> adapterReasonCode;
    private ReasonCodeDTO selectedReasonCode;
    private FinishingMethodDTO currentFinishingMethod;
    private EmblemTemplateDTO currentEmblemTemplate;
    private GradeDTO currentGrade;
    /**
     * Set from the MERCHANDISEBUYOUTCHARGE module flag; it gates every buyout branch below.
     */
    private boolean hasMerchandiseBuyoutCharge;
    /**
     * True when the customer product is not flagged MBYO; only computed when the buyout module is
     * on, otherwise it keeps the default false.
     */
    private boolean existNonMBYO;
    /**
     * Filled inside processReplaceWearerInventory before createInventoryTransaction runs, so the
     * transaction's long9 and long10 see the current value.
     */
    private boolean isMBYO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is handed to BasicActivity's two-argument onCreate rather than set here.
        super.onCreate(savedInstanceState, R.layout.activity_replace_wearer_inventory);
        this.hasMerchandiseBuyoutCharge = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE");
        this.txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
        this.txtAccountNumber = findViewById(R.id.txtAccountNoHeader);
        this.txtWearerNrAndName = findViewById(R.id.txtWearerNrReplaceComplete);
        this.txtProductDesc = findViewById(R.id.txtProductDescReplaceComplete);
        this.txtCurrentSize = findViewById(R.id.txtCurrentSizeReplaceComplete);
        this.txtFinMethod = findViewById(R.id.txtFinMethodReplaceComplete);
        this.txtEmblemTempl = findViewById(R.id.txtEmblemTemplReplaceComplete);
        this.txtChgWeek = findViewById(R.id.txtChgWeekReplaceComplete);
        this.txtMaxInv = findViewById(R.id.txtMaxInvReplaceComplete);
        this.spinnerReason = findViewById(R.id.spinnerReasonReplaceComplete);
        this.txtGrade = findViewById(R.id.txtGradeReplaceComplete);
        this.editRemark = findViewById(R.id.editRemarkReplaceComplete);

        currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
        // Product, size, finishing method and emblem template come from the loaded inventory line,
        // so a missing line would fail here before anything is shown.
        currentProduct = currentWearerInventory.getProductDTO();
        currentSize = currentWearerInventory.getSizeDTO();
        wearerFunctionDTO = DatabaseHelper.getInstance().getWearerFunctionDBMgr().queryForId(currentWearer.getFunctionID());
        currentFinishingMethod = currentWearerInventory.getFinishingMethodDTO();
        currentEmblemTemplate = currentWearerInventory.getEmblemTemplateDTO();
        // No spinner item has been selected yet at this point, so selectedReasonCode is still null
        // when the default grade is looked up; the grade is not recomputed after a reason is
        // chosen.
        currentGrade = DatabaseHelper.getInstance().getGradeDBManager().determineDefaultGrade(currentCustomer,selectedReasonCode, wearerFunctionDTO, currentWearerInventory);

        // Reason codes are fetched by the fixed transaction type 312; an empty or null list
        // switches the spinner to a single text placeholder.
        reasonCodeList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(312L);
        if (reasonCodeList != null && reasonCodeList.size() != 0) {
            adapterReasonCode = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, reasonCodeList);
            spinnerReason.setAdapter(adapterReasonCode);
            spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int itm, long id) {
                    // Items are checked by type so that the String placeholder adapter can never
                    // be cast to ReasonCodeDTO.
                    if (spinnerReason.getItemAtPosition(itm) instanceof ReasonCodeDTO) {
                        selectedReasonCode = (ReasonCodeDTO) spinnerReason.getItemAtPosition(itm);
                    } else {
                        selectedReasonCode = null;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            // The placeholder is a plain String, which later makes validateObject reject any save
            // attempt because the selected item is not a ReasonCodeDTO.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
            adapter.add(getResources().getString(R.string.txtNoReasonDefined));
            spinnerReason.setAdapter(adapter);
            spinnerReason.setSelection(0);
        }

        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) { }
        };
        this.editRemark.addTextChangedListener(textWatcher);

        if (this.hasMerchandiseBuyoutCharge){
            // The inverse of the MBYO flag for this customer and product decides later which
            // confirmation dialog the save action opens.
            existNonMBYO = !DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(currentWearerInventory.getCustomerID(),currentWearerInventory.getProductDTO().getId());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_replace_inventory_line_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void init() {
    }

    @Override
    public Object mapViewToObject() {
        return null;
    }

    @Override
    public void mapObjectToView() {
        // Fields are filled only when both wearer and customer loaded; finishing method and emblem
        // template may be absent and show as empty text.
        if (currentWearer != null && currentCustomer != null){
            this.txtCustomerName.setText(currentCustomer.getCustomerName());
            this.txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
            this.txtWearerNrAndName.setText(currentWearer.getWearerNumber() + " " + currentWearer.getFullName());
            this.txtProductDesc.setText(currentProduct.getProductDescription());
            this.txtCurrentSize.setText(currentSize.getSizeDescription());
            this.txtFinMethod.setText(currentFinishingMethod != null ? currentFinishingMethod.getFinishingMethodDescription() : "" );
            this.txtEmblemTempl.setText(currentEmblemTemplate != null ? currentEmblemTemplate.getTemplateDescription() : "" );
            this.txtChgWeek.setText(""+currentWearerInventory.getChangesPerWeek());
            this.txtMaxInv.setText(""+ currentWearerInventory.getMaxInv());
            // String concatenation renders the grade through GradeDTO's toString.
            this.txtGrade.setText(""+ currentGrade);
        }
    }

    @Override
    public void initListeners() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Save runs validation first; with the buyout module on and the product MBYO (no non-MBYO
        // flag), the buyout dialog replaces the reason-code question.
        if (id == R.id.action_saveReplace) {
            if (validateObject()) {
                if (hasMerchandiseBuyoutCharge && !existNonMBYO) {
                    showMerchaniseBuyoutChargeDialog();
                }
                else {
                    showQuestionReasonCodeDialog();
                }
            }
            // Returns false for the save item so it is not passed on to the superclass handling.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds and stores the replacement inside one database transaction so the new TransactionDTO,
     * the inventory update and the damaged-item processing commit together; any exception rolls
     * the block back and is only logged.
     */
    protected void processReplaceWearerInventory() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), (Callable<Void>) () -> {
                // The MBYO flag is read again here instead of reusing existNonMBYO, because
                // createInventoryTransaction needs it and existNonMBYO is only set when the module
                // is on.
                isMBYO = DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(currentWearerInventory.getCustomerID(),currentWearerInventory.getProductDTO().getId());
                // The transaction is created before loss status and quantity change, and it reads
                // a fresh copy of the line from the database, so long9 and long10 carry the stored
                // values, not the ones set just below.
                currentWearerInventory.setTransaction(createInventoryTransaction());
                // MBYO lines under the buyout module are not treated as lost and need nothing
                // back; otherwise the line is flagged lost with its whole circulating inventory to
                // be returned, e.g. circInv 4 gives qtyToBeReturned 4.
                if (hasMerchandiseBuyoutCharge && isMBYO){
                    currentWearerInventory.setLossStatus(0);
                    currentWearerInventory.setQtyToBeReturned(0);
                }
                else{
                    currentWearerInventory.setLossStatus(1);
                    currentWearerInventory.setQtyToBeReturned(currentWearerInventory.getCircInv());
                }
                DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);
                WearerUtils.processDamagedItemsAsReturned(currentWearerInventory);
                return null;
            });
        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
        }
    }

    /**
     * Builds and inserts the replacement TransactionDTO from the screen's state and the remark
     * field; on any exception it logs and rethrows it unchecked, so the surrounding database
     * transaction rolls back.
     */
    private TransactionDTO createInventoryTransaction() {
        try {
            // A fresh copy of the inventory line is loaded rather than using
            // currentWearerInventory, so in-memory changes made before this call are not seen.
            WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setType(RouteAssistantApp.getCurrentTransactionType());
            transactionDTO.setStatus(1);
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            // In off-cycle mode the transaction is stored without a stop.
            if (!RouteAssistantApp.isOffCycleMode()) {
                transactionDTO.setStopID(currentStop.getOriginal_id());
                transactionDTO.setStopDto(currentStop);
            }
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            transactionDTO.setRouteDto(currentRoute);
            transactionDTO.setCustomerID(currentCustomer.getId());
            transactionDTO.setWearerDto(currentWearer);
            transactionDTO.setWearerID(currentWearer.getWearerID());
            transactionDTO.setWearerInvDto(wearerInventoryDTO);
            transactionDTO.setWearerInvID(wearerInventoryDTO.getWearerInventoryID());
            // The spinner's current item overrides the listener's value, keeping the reason in
            // step with what is on screen when the dialog answer arrives.
            if (spinnerReason.getSelectedItem() instanceof ReasonCodeDTO) {
                selectedReasonCode = (ReasonCodeDTO) spinnerReason.getSelectedItem();
            }
            transactionDTO.setReasonCodeDTO(selectedReasonCode);
            // longDate1 takes the earlier of the route's driving date and today: a driving date
            // tomorrow gives today, a driving date yesterday stays yesterday.
            transactionDTO.setLongDate1(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
            transactionDTO.setLongDate2(ABSDateUtils.getMaxDateLong());
            transactionDTO.setString7(editRemark.getText().toString());
            transactionDTO.setLong1((long) wearerInventoryDTO.getMaxInv());
            transactionDTO.setLong2((long) wearerInventoryDTO.getChangesPerWeek());
            transactionDTO.setLong3(wearerInventoryDTO.getProductDTO().getId());
            transactionDTO.setLong4(wearerInventoryDTO.getSizeDTO().getId());
            transactionDTO.setLong5(wearerInventoryDTO.getFinishingMethodDTO() != null ? wearerInventoryDTO.getFinishingMethodDTO().getID() : null);
            // The emblem template is optional, so long6 is null when the line has none.
            transactionDTO.setLong6(wearerInventoryDTO.getEmblemTemplateDTO() != null ? wearerInventoryDTO.getEmblemTemplateDTO().getId():null);
            // Under the buyout module an MBYO line writes 0 into long9 and long10; otherwise they
            // copy the stored quantity to return and loss status of the fresh line.
            transactionDTO.setLong9(hasMerchandiseBuyoutCharge && isMBYO ? 0 : Long.valueOf(wearerInventoryDTO.getQtyToBeReturned()));
            transactionDTO.setLong10(hasMerchandiseBuyoutCharge && isMBYO ? 0 : Long.valueOf(wearerInventoryDTO.getLossStatus()));
            DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
            return transactionDTO;
        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onOkReasonCodeDialog(ReasonCodeDTO returnReasonCode, boolean performScanReturnedItems) {
        processReplaceWearerInventory();
        if (performScanReturnedItems) {
            // The transaction type is switched to 804 before the scan screen starts, and the
            // extras tell it to scan this inventory line and return to the wearer screen
            // afterwards.
            RouteAssistantApp.setCurrentTransactionType(804);
            Intent intent = new Intent(this, ScanReturnedItemsActivity.class);
            intent.putExtra("backToWearerActivity", true);
            intent.putExtra("scanReturnedItems", true);
            intent.putExtra("wearerInventoryForSmartBarcode", currentWearerInventory.getWearerInventoryID());
            startActivity(intent);
        } else {
            openWearerScreen();
        }
    }

    @Override
    public void onNoReasonCodeDialog() {
        WearerUtils.updateReplDamageTransactionsWithStatus(currentWearerInventory, 0);
        Intent intent = new Intent(getApplicationContext(), ViewWearerProductActivity.class);
        // CLEAR_TOP removes activities above the target in the back stack, and finish closes this
        // screen so back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Returns to the wearer inventory screen, clearing activities stacked above it and closing
     * this one.
     */
    public void openWearerScreen() {
        Intent intent = new Intent(getApplicationContext(), WearerInventoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Configures the yes/no reason-code dialog whose answers arrive in onOkReasonCodeDialog or
     * onNoReasonCodeDialog; the scan-now button is hidden in off-cycle mode, leaving only scan
     * later or no.
     */
    public void showQuestionReasonCodeDialog() {
        FragmentManager myFragmentManager = getFragmentManager();
        QuestionReasonCodeDialog myDialog = new QuestionReasonCodeDialog();
        myDialog.setComesFromExchOrIncrActivity(true);
        myDialog.setBtnNoMessage(getResources().getString(R.string.msgNo));
        myDialog.setBtnYesScanNowMessage(getResources().getString(R.string.btnYesScanNowMessage));
        myDialog.setBtnYesScanLaterMessage(getResources().getString(R.string.btnYesScanLaterMessage));
        myDialog.setShowBtnYesScanNow(!RouteAssistantApp.isOffCycleMode());
        Bundle theBundle = new Bundle();
        theBundle.putString("PARAM_TITLE", getResources().getString(R.string.titleReplaceWearerInventory));
        // The question names the wearer by full name, so currentWearer must be loaded before save
        // is pressed.
        theBundle.putString("PARAM_MESSAGE", getResources().getString(R.string.questionReplace) + " " + getString(R.string.txtFor) + " " + currentWearer.getFullName() + "?");
        myDialog.setArguments(theBundle);
        myDialog.show(myFragmentManager, getResources().getString(R.string.titleReplaceWearerInventory));
    }

    /**
     * Uses the same title and question text as the reason-code dialog, but without the scan button
     * settings.
     */
    public void showMerchaniseBuyoutChargeDialog() {
        FragmentManager myFragmentManager = getFragmentManager();
        MerchandiseBuyoutChargeDialog myDialog = new MerchandiseBuyoutChargeDialog();
        Bundle theBundle = new Bundle();
        theBundle.putString("PARAM_TITLE", getResources().getString(R.string.titleReplaceWearerInventory));
        theBundle.putString("PARAM_MESSAGE", getResources().getString(R.string.questionReplace) + " " + getString(R.string.txtFor) + " " + currentWearer.getFullName() + "?");
        myDialog.setArguments(theBundle);
        myDialog.show(myFragmentManager, getResources().getString(R.string.titleReplaceWearerInventory));
    }

    /**
     * Save is allowed only when the spinner holds a real ReasonCodeDTO; with the placeholder
     * String shown, a long toast is displayed and false stops the save.
     */
    public boolean validateObject () {
        if (spinnerReason != null && !(spinnerReason.getSelectedItem() instanceof ReasonCodeDTO)){
            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgReasonCode));
            return false;
        }
        return true;
    }

}
