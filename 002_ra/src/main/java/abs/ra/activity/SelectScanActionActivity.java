/*
 * Shows the scan actions available at the current stop and starts the matching scan screen for
 * each one. onCreate reads the allowed action set from the intent. It then loads the stop, the
 * customer, the invoice state and per-type transaction lists from DatabaseHelper, and shows or
 * hides the buttons. onResume reloads the lists and writes their counts onto the buttons. Before
 * each screen starts, its transaction type (and sometimes a reason code) is stored in
 * RouteAssistantApp. Soil and delivery scans choose single or multi read from the device
 * preferences, or ask the user through a yes/no dialog that calls back into actionYes or actionNo.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.deliveryscan.DeliveryScanMultiReadActivity;
import abs.ra.activity.deliveryscan.DeliveryScanSingleReadActivity;
import abs.ra.activity.deliveryscan.ScanAction;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.CustomToast;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectScanActionActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

    private final static String TAG = SelectScanActionActivity.class.getName();

    private TextView txtCustomerName;
    private TextView txtAccountNr;

    private Button flagButton;
    private Button replaceButton;
    private Button deliveryButton;
    private Button returnsButton;
    private Button abuseBillNowButton;
    private Button btnScanSoil;

    /**
     * Loaded once in initData, by the IDs held in RouteAssistantApp, and used without null checks
     * afterwards, so those IDs must resolve before this activity starts.
     */
    private StopDTO currentStop;
    private StopDataDTO currentStopData;
    private CustomerDTO currentCustomer;

    /**
     * Soil counts are per customer; the other lists are per stop. Each list holds one transaction
     * type code, the same code the matching action stores before starting its screen.
     */
    private List<TransactionDTO> customerTransactionsSoil;
    private List<TransactionDTO> stopTransactionsFlag;
    private List<TransactionDTO> stopTransactionsReplace;
    private List<TransactionDTO> stopTransactionsReturn;
    private List<TransactionDTO> stopTransactionsDamage;
    private List<TransactionDTO> stopTransactionDelivery;
    /**
     * Stays null when the intent has no "scanActions" extra, so areWearerActionsEnabled returns
     * false and the flag, replace, returns and damage buttons are hidden.
     */
    private ScanAction scanAction;

    private final static String SINGLE_READ = "singleRead";
    private final static String MULTI_READ = "multiRead";

    /**
     * Remembers which button opened the read-type dialog, because the dialog callbacks receive no
     * argument saying whether soil or delivery was meant.
     */
    private boolean soilButtonPressed;
    private boolean existsFullCreditTrans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_scan_action);

        Intent intent = getIntent();
        if (intent.hasExtra("scanActions"))
            scanAction = (ScanAction) intent.getSerializableExtra("scanActions");

        // Views must be bound before initData runs, since it writes the header text and sets
        // button visibility; listeners are attached afterwards.
        initViewAndData();
        initListeners();
    }

    private void initListeners() {

        btnScanSoil.setOnClickListener(v -> actionSoilOrDelivery(true));
        deliveryButton.setOnClickListener(v -> actionSoilOrDelivery(false));

        flagButton.setOnClickListener(v -> actionFlag());
        replaceButton.setOnClickListener(v -> actionReplace());
        returnsButton.setOnClickListener(v -> actionReturns());
        abuseBillNowButton.setOnClickListener(v -> actionDamage());
    }

    /**
     * True for the soil button, false for delivery. The field is set first so that a later
     * actionYes or actionNo can still route correctly.
     */
    private void actionSoilOrDelivery(boolean button) {

        soilButtonPressed = button;

        // Read device preferences
        DevicePreferences savedPreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();

        // Multi read is only possible with the UHF reader module. With that module and the
        // multiread preference on, the all-customers preference picks multi read directly;
        // otherwise the user is asked. In every other case single read is used.
        if (RouteAssistantApp.hasModule("UHFREADER")) {

            if (savedPreferences.isMultiread()) {

                if (savedPreferences.isScanMultiReadAllCust()) {

                    selectSoilOrDeliveryAction(soilButtonPressed, MULTI_READ);
                } else {
                    showScanSelectionDialog();
                }
            } else {

                selectSoilOrDeliveryAction(soilButtonPressed, SINGLE_READ);
            }
        } else {

            selectSoilOrDeliveryAction(soilButtonPressed, SINGLE_READ);
        }
    }

    private void selectSoilOrDeliveryAction(boolean soilButtonPressed, String readType) {

        if (soilButtonPressed) {

            actionSoilScan(readType);
        } else {

            actionDelivery(readType);
        }
    }

    private void initData() {

        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentStopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        populateScanTransactionLists();

        txtCustomerName.setText(currentStop.getCustomername());
        txtAccountNr.setText(String.valueOf(currentStop.getCustomerNumber()));

        // When the stop has no unsettled invoice, -1 is passed to the full-credit lookup in place
        // of a real invoice id.
        InvoiceDTO invoice = DatabaseHelper.getInstance().getInvoiceDbMgr().getNotSettledInvoicePerStop(RouteAssistantApp.getCurrentStopID());
        long invoiceID = -1L;
        if (invoice != null)
            invoiceID = invoice.getId();

        existsFullCreditTrans = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(invoiceID);

        // Button counts are not set here; they are first written by refreshData in onResume, which
        // always follows onCreate.
        displayScanActions();
    }

    private void populateScanTransactionLists() {

        customerTransactionsSoil = DatabaseHelper.getInstance().getTransactionDBManager().getAllCustomerTransactionsByType(803);
        stopTransactionsFlag = DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(800);
        stopTransactionsReplace = DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(801);
        stopTransactionsReturn = DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(804);
        stopTransactionsDamage = DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(806);
        stopTransactionDelivery = DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(808);

        // Must run after both the return and damage lists are loaded, because it edits the return
        // list in place.
        filterReturnedTransactionsThatAreAlsoDamaged();
    }

    /**
     * Removes from the return list every transaction whose getString1 value also appears in a
     * damage transaction. For example, damage [A] and returns [A, B] leave returns [B], and the
     * returns button then shows 1. It does nothing when either list is null or empty.
     */
    private void filterReturnedTransactionsThatAreAlsoDamaged() {

        if (stopTransactionsReturn == null || stopTransactionsReturn.isEmpty())
            return;

        if (stopTransactionsDamage == null || stopTransactionsDamage.isEmpty())
            return;

        List<String> damageItems = new ArrayList<>();

        for (TransactionDTO transaction : stopTransactionsDamage) {

            damageItems.add(transaction.getString1());
        }

        Iterator<TransactionDTO> iterator = stopTransactionsReturn.iterator();

        // The loop uses an explicit iterator because removing through the for-each loop would
        // throw ConcurrentModificationException.
        while (iterator.hasNext()) {

            TransactionDTO transaction = iterator.next();

            if (damageItems.contains(transaction.getString1()))
                iterator.remove();
        }
    }

    /**
     * Runs on every resume, so the counts reflect transactions added by any scan screen the user
     * has just left; the current scan flag id is reset to -1 each time.
     */
    private void refreshData() {

        populateScanTransactionLists();
        displayTextOnButtons();
        RouteAssistantApp.setCurrentScanFlagID(-1L);
    }

    private void initViewAndData() {

        txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
        txtAccountNr = findViewById(R.id.txtAccountNoHeader);
        flagButton = findViewById(R.id.btnFlag);
        replaceButton = findViewById(R.id.btnReplace);
        btnScanSoil = findViewById(R.id.btnScanSoil);
        returnsButton = findViewById(R.id.btnReturnItems);
        abuseBillNowButton = findViewById(R.id.btnAbuseBillNow);
        deliveryButton = findViewById(R.id.btnDelivery);

        initData();
    }

    @Override
    protected void onResume() {

        // Only the lists and labels are reloaded here; button visibility and the damage button's
        // enabled state keep the values set in onCreate.
        refreshData();
        super.onResume();
    }

    /**
     * Each action stores its transaction type in RouteAssistantApp before starting a screen, since
     * the intent itself carries no type.
     */
    private void actionFlag() {

        Intent intent = new Intent(this, SelectFlagActivity.class);
        RouteAssistantApp.setCurrentTransactionType(800);
        startActivity(intent);
    }

    private void actionReplace() {

        RouteAssistantApp.setCurrentTransactionType(801);

        Intent intent = new Intent(this, SelectReasonCodeActivity.class);
        startActivity(intent);
    }

    private void actionSoilScan(String readType) {

        if (readType.equals(SINGLE_READ)) {

            // Single-read soil scanning also clears the current reason code to -1; the multi-read
            // branch leaves it unchanged.
            Intent intent = new Intent(this, ScanItemActivity.class);
            RouteAssistantApp.setCurrentReasonCodeID(-1L);
            RouteAssistantApp.setCurrentTransactionType(803);
            startActivity(intent);
        } else {

            Intent intent = new Intent(this, MultiScanItemsActivity.class);
            RouteAssistantApp.setCurrentTransactionType(803);
            startActivity(intent);
        }
    }

    private void actionReturns() {

        Intent intent = new Intent(this, ScanReturnedItemsActivity.class);
        // The extra is set to true before this screen starts.
        intent.putExtra("scanReturnedItems", true);
        RouteAssistantApp.setCurrentTransactionType(804);
        startActivity(intent);
    }

    /**
     * The reason codes for type 806 decide the next screen. A null list does nothing, an empty
     * list shows a toast, one code opens ScanItemActivity directly, and several codes open
     * SelectReasonCodeActivity. In both non-empty cases the first code's id is stored as the
     * current reason code.
     */
    private void actionDamage() {

        List<ReasonCodeDTO> list = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
                .getAllReasonCodesByTransactionType(806L);

        if (list == null)
            return;

        // The transaction type is set even when the list is empty and no screen opens.
        RouteAssistantApp.setCurrentTransactionType(806);

        if (list.isEmpty()) {

            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.noReasonAbuse));
        } else {

            Intent intent;

            if (list.size() == 1) {
                intent = new Intent(getApplicationContext(), ScanItemActivity.class);
            } else {
                intent = new Intent(getApplicationContext(), SelectReasonCodeActivity.class);
            }

            if (list.get(0) != null) {
                RouteAssistantApp.setCurrentReasonCodeID(list.get(0).getReasonCodeID());
            }

            startActivity(intent);
        }
    }

    /**
     * Any readType other than SINGLE_READ opens the multi-read delivery screen.
     */
    private void actionDelivery(String readType) {
        Intent intent;

        if (readType.equals(SINGLE_READ))
            intent = new Intent(this, DeliveryScanSingleReadActivity.class);
        else
            intent = new Intent(this, DeliveryScanMultiReadActivity.class);

        RouteAssistantApp.setCurrentTransactionType(808);
        startActivity(intent);
    }

    private void displayTextOnButtons() {

        // Each label is the action name, a line break and the list size, with 0 shown for a null
        // list.
        btnScanSoil.setText(getResources().getString(R.string.btnSoilLabel) + "\n" + (customerTransactionsSoil != null ? customerTransactionsSoil.size() : 0));
        flagButton.setText(getResources().getString(R.string.btn_flag_label) + "\n" + (stopTransactionsFlag != null ? stopTransactionsFlag.size() : 0));
        replaceButton.setText(getResources().getString(R.string.btn_replace_label) + "\n" + (stopTransactionsReplace != null ? stopTransactionsReplace.size() : 0));
        returnsButton.setText(getResources().getString(R.string.btn_returns_label) + "\n" + (stopTransactionsReturn != null ? stopTransactionsReturn.size() : 0));
        abuseBillNowButton.setText(getResources().getString(R.string.btnAbuseBillNow) + "\n" + (stopTransactionsDamage != null ? stopTransactionsDamage.size() : 0));
        // The delivery label passes its count as a format argument to the string resource instead
        // of appending it.
        deliveryButton.setText(getResources().getString(R.string.btn_delivery_label, (stopTransactionDelivery != null ? stopTransactionDelivery.size() : 0)));
    }

    /**
     * The "yes" button is labelled single read and "no" multi read, matching actionYes and
     * actionNo below.
     */
    public void showScanSelectionDialog() {
        FragmentManager fm = getFragmentManager();
        Bundle b = new Bundle();

        QuestionYesNoDialog dialog = new QuestionYesNoDialog();
        dialog.setBntYesMessage(getResources().getString(R.string.msgSingleRead));
        dialog.setBntNoMessage(getResources().getString(R.string.msgMultiRead));
        b.putString("PARAM_TITLE", getResources().getString(R.string.titleQuestion));
        b.putString("PARAM_MESSAGE", getResources().getString(R.string.msgScanSelection));
        dialog.setArguments(b);
        dialog.show(fm, getResources().getString(R.string.titleQuestion));
    }

    private void displayScanActions() {

        // Soil needs both the soil-scan module and the stop data flag; delivery needs its module
        // and the customer's flag. Either button is otherwise GONE, so it takes no layout space.
        if (RouteAssistantApp.hasModule("ROUTEASSISTANTSOILSCAN") && currentStopData.isOnSiteSoilScanAllowed()) {
            btnScanSoil.setVisibility(View.VISIBLE);
        } else {
            btnScanSoil.setVisibility(View.GONE);
        }

        if (RouteAssistantApp.hasModule("ROUTEASSISTANTDELIVERYSCAN") && currentCustomer.isOnSiteDeliveryScanAllowed()) {
            deliveryButton.setVisibility(View.VISIBLE);
        } else {
            deliveryButton.setVisibility(View.GONE);
        }

        // Wearer actions use INVISIBLE, which keeps their layout space when hidden. The damage
        // button uses GONE and also needs the bill-damage module.
        flagButton.setVisibility(areWearerActionsEnabled() ? View.VISIBLE : View.INVISIBLE);
        replaceButton.setVisibility(areWearerActionsEnabled() ? View.VISIBLE : View.INVISIBLE);
        returnsButton.setVisibility(areWearerActionsEnabled() ? View.VISIBLE : View.INVISIBLE);
        abuseBillNowButton.setVisibility(areWearerActionsEnabled() && RouteAssistantApp.hasModule("ROUTEASSISTANTBILLDAMAGE") ? View.VISIBLE : View.GONE);

        abuseBillNowButton.setEnabled(isDamageButtonEnabled());
    }

    /**
     * Checked once in onCreate. Every condition must hold: the customer allows billing damage now,
     * the stop has an unsettled invoice with status 0, settlement is active, and no full-credit
     * transaction exists for that invoice.
     */
    private boolean isDamageButtonEnabled() {

        InvoiceDTO invoiceDTO = DatabaseHelper.getInstance().getInvoiceDbMgr().getNotSettledInvoicePerStop(RouteAssistantApp.getCurrentStopID());

        return currentCustomer.isAllowBillDamageNow()
                && invoiceDTO != null
                && invoiceDTO.getStatus() == 0
                && RouteAssistantApp.getSettlementActive()
                && !existsFullCreditTrans;
    }

    public boolean areWearerActionsEnabled() {
        return scanAction == ScanAction.ALL_OPTIONS;
    }

    @Override
    public void actionYes() {

        if (soilButtonPressed) {
            actionSoilScan(SINGLE_READ);
        } else {
            actionDelivery(SINGLE_READ);
        }
    }

    @Override
    public void actionNo() {

        if (soilButtonPressed) {
            actionSoilScan(MULTI_READ);
        } else {
            actionDelivery(MULTI_READ);
        }
    }
}
