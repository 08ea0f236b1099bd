/*
 * Shows the action grid for the current stop of a route and handles leaving that stop.
 * mapObjectToView reads configuration values, modules and database rows, builds one
 * StopActionsButton per action with an action code, an optional mark icon and a state of 1 or 2,
 * and hands the chosen buttons to the grid adapter. The grid click listener switches on the button
 * code to open the matching screen or, for the survey, to act in place. The depart button either
 * returns to the stops list or writes a type 201 transaction and updates stop and route inside one
 * database transaction, optionally after a location permission check and position fix, and may
 * then start an upload. Fields such as currentStop, currentStopData, noOfinvoicesNotSettled,
 * soilCountProductsList and productLists are filled by mapObjectToView and read later by the
 * listeners, so clicks rely on a mapping pass having run first.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.additionalproducts.NewProductsActivity;
import abs.ra.activity.contract.additionalproducts.SelectProductListActivity;
import abs.ra.activity.contract.contractproducts.ContractProductsActivity;
import abs.ra.activity.delivery.ConsumptionPointsActivity;
import abs.ra.activity.delivery.DeliveryPointsActivity;
import abs.ra.activity.delivery.DeliveryProductActivity;
import abs.ra.activity.deliveryscan.ScanAction;
import abs.ra.activity.locationpicture.LocationPicturesActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.activity.returntostock.ReturnItemsActivity;
import abs.ra.activity.soilcount.SoilCountEntryActivity;
import abs.ra.activity.soilcount.SoilCountProductActivity;
import abs.ra.activity.uniqueitemservice.ServiceSelectActionsActivity;
import abs.ra.dao.BusinessHoursDTO;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SoilCountProduct;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;
import abs.ra.gps.GPSCapture;
import abs.ra.gps.LocationCapture;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.CustomerCode;
import abs.ra.util.PermissionsUtil;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.UploadWorkerProcess;
import abs.ra.webservices.rest.AbsRetrofitCallback;
import abs.ra.webservices.rest.RetrofitClient;
import abs.ra.webservices.soap.ErrorCodesEnum;
import abs.ra.webservices.soap.TestConnectionWebService;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.j256.ormlite.misc.TransactionManager;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.ksoap2.serialization.SoapObject;

import retrofit2.Call;

/**
 * Implements PermissionListener so that a granted location permission comes back through
 * onPermissionGranted; the checkLocationPermissionAtDepart flag tells that callback whether the
 * request came from the depart button or from the capture GPS button.
 */
public class StopActionsActivity extends BasicActivity implements PermissionsUtil.PermissionListener {

    /**
     * Used as the log tag and also passed to setOffCycleCalledFromActivity, so the off-cycle
     * screen is told which screen opened it.
     */
    private String TAG = StopActionsActivity.class.getName();

    private TextView accountNr;

    private Button departBtn;

    private GridView gridView;
    // grid view adapter
    private StopActionsGridViewAdapter stopActionsGridAdapter;
    //images for the grid view buttons
    private Drawable markSignIcon, messagesIcon, infoIcon, openHrsIcon, contactsIcon, adjustIcon, settleIcon, financialDetailsIcon
            , surveyIcon, proofOfVisitIcon, unloadIcon, wearersIcon, scanActionsIcon, scanContainerIcon, signIcon, captureGpsIcon, deliveryPickUpIcon, returnItemsIcon, soilCountEntryIcon, additionalProductsIcon, contractProductsIcon, locationPicturesIcon, uniqueItemServiceIcon;

    //titles for the grid view buttons
    private TextView messagesTitle, infoTitle, openHrsTitle, contactsTitle, adjustTitle, settleTitle, financialDetailsTitle
            , surveyTitle, proofOfVisitTitle, unloadTitle, wearersTitle, scanActionsTitle, scanContainerTitle, signTitle, captureGpsTitle, deliveryPickUpTitle, returnItemsTitle, soilCountEntryTitle, additionalProductsTitle, contractProductsTitle, locationPicturesTitle, uniqueItemServiceTitle;

    //top right text for the grid view buttons
    private TextView topRightTextMessages, topRightTextSettle;

    //grid view buttons
    private ArrayList<StopActionsButton> gridButtons = new ArrayList<>();
    /**
     * These button fields are replaced with new objects on every mapObjectToView pass; only the
     * ones added to gridButtons are handed to the adapter.
     */
    private StopActionsButton messagesBtn, infoBtn, openHrsBtn, contactsBtn, adjustBtn, financialDetailsBtn
            , surveyBtn, proofOfVisitBtn, unloadBtn, scanContainersBtn, settleBtn, wearersBtn, scanActionBtn, signBtn, captureGpsBtn, returnItemsBtn, deliveryPickUpBtn, soilCountEntryBtn, additionalProductsBtn, contractProductsBtn, locationPicturesBtn, uniqueItemServiceBtn;

    /**
     * Set from the CONTACTMANAGER module on each mapping pass; it controls whether the messages
     * and survey buttons are shown.
     */
    private boolean hasContactManagerModule;
    /**
     * Set from the RAS module; together with settlementActive it gates the adjust, settle,
     * financial details and return items buttons.
     */
    private boolean hasRasModule;
    /**
     * Read again on each mapping pass; besides button visibility it decides during departure
     * whether the stop is counted as settled only when no unsettled invoices remain.
     */
    private boolean settlementActive;
    /**
     * Parsed from PDAGARMENTORDER; it keeps its previous value when that entry is missing and
     * becomes true when reading it throws.
     */
    private boolean garmentOrderingActive;
    /**
     * Loaded from the app's current stop id in mapObjectToView; departure changes its status in
     * memory and then writes it back inside the database transaction.
     */
    private StopDTO currentStop;
    /**
     * Loaded with the stop; departure increments its settled stop count and writes it back in the
     * same transaction as the stop.
     */
    private RouteDTO currentRoute;
    private CustomerDTO currentCustomer;
    /**
     * Reloaded on every mapping pass; hasSoilScans, isInfoScreenEnabled and several button rules
     * read it, so it must be loaded before those run.
     */
    private StopDataDTO currentStopData;
    /**
     * Written only as a side effect of isSettlementScreenEnabled, and only when that method's
     * earlier conditions pass; the settle click case and the settle button's top right text read
     * it.
     */
    private long noOfinvoicesNotSettled;
    /**
     * Filled by existNotRepliedMessages with the count of contacts still awaiting a reply for this
     * customer on the route's driving date.
     */
    private long noOfNotYetRepliedContacts;
    /**
     * Parsed from PDAAUTOSYNCSTOP; when true, departure runs a connection test and then uploads
     * the route's transactions. With no entry it keeps its previous value, false at first.
     */
    private boolean autoSyncStop;
    /**
     * Created lazily in onResume and reused afterwards; the SOAP connection test runs its task
     * through it and the upload receives it as well.
     */
    private AsyncTaskManager taskManager;
    /**
     * Parsed from CAPTUREGPSLOCATION; any non-zero value shows the capture GPS button. The depart
     * listener reads the same setting directly and asks for a location only when it equals 2.
     */
    private int captureGpsSS;
    /**
     * Once the driver confirms being at the customer, later GPS captures on this activity instance
     * skip the confirmation dialog.
     */
    private boolean confirmedPositionAtCurrentCustomer;
    private String laundryCode;
    /**
     * Parsed from PDADELIVERPICKUP; it lets the delivery/pickup button show even while settlement
     * is active.
     */
    private boolean pdaDelPickUp;
    /**
     * Refreshed on each mapping pass; the soil count click case opens the entry screen directly
     * only when this list holds exactly one product.
     */
    private List<SoilCountProduct> soilCountProductsList;

    private TextView txtCustomerName;
    private TextView txtAccountRank;

    /**
     * Set to true by the depart button and to false by the capture GPS button, each just before
     * the permission check, so onPermissionGranted can tell which action to continue.
     */
    private boolean checkLocationPermissionAtDepart = false;

    /**
     * Contract lists for the current customer, loaded in mapObjectToView; the additional products
     * click case branches on its size.
     */
    private List<RSContractDTO> productLists;

    /**
     * Starts as ALL_OPTIONS and is passed to the scan action screen; getScanAction assigns it only
     * when one of its branches matches, so otherwise it keeps the value from the previous pass.
     */
    private ScanAction scanAction = ScanAction.ALL_OPTIONS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class receives the layout id; any exception during setup is logged and the
        // activity finishes rather than staying open half built.
        try {
            super.onCreate(savedInstanceState, R.layout.activity_stopactions);
        } catch (Exception e) {
            RaLog.e(TAG, "Failed to initialize StopActionsActivity ", e);
            finish();
        }
    }

    @Override
    public void init() {
        // Looks up the header views and the depart button, then prepares for every grid action an
        // icon drawable and a title view created with the application context; mapObjectToView
        // later wraps them in buttons.
        txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        txtAccountRank = (TextView) findViewById(R.id.txtAccountRank);

        departBtn = (Button) findViewById(R.id.btnDepart);

        accountNr = (TextView) findViewById(R.id.accountNumberStopActions);
        gridView = (GridView) findViewById(R.id.gridViewStopActions);

        // A single mark drawable shared by every button that needs the attention marker.
        markSignIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.mark_1_new);
        messagesIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.message_6);
        messagesTitle = new TextView(getApplicationContext());
        messagesTitle.setText(getString(R.string.btnMessages));
        topRightTextMessages = new TextView(getApplicationContext());
        topRightTextMessages.setText("8");
        infoIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.info256);
        infoTitle = new TextView(getApplicationContext());
        infoTitle.setText(getString(R.string.btnInfo));
        openHrsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.open256);
        openHrsTitle = new TextView(getApplicationContext());
        openHrsTitle.setText(getString(R.string.btnClock));
        contactsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.contact_6);
        contactsTitle = new TextView(getApplicationContext());
        contactsTitle.setText(getString(R.string.btnContacts));
        adjustIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.adjust_stopactions256);
        adjustTitle = new TextView(getApplicationContext());
        adjustTitle.setText(getString(R.string.btnAdjust));
        settleIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.settle);
        settleTitle = new TextView(getApplicationContext());
        settleTitle.setText(getString(R.string.btnSettle));
        // Its text is set to the unsettled invoice count on each mapping pass before the settle
        // button is built.
        topRightTextSettle = new TextView(getApplicationContext());
        financialDetailsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.due);
        financialDetailsTitle = new TextView(getApplicationContext());
        financialDetailsTitle.setText(getString(R.string.btnFinancialDetails));
        surveyIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.survey);
        surveyTitle = new TextView(getApplicationContext());
        surveyTitle.setText(getString(R.string.btnSurvey));
        proofOfVisitIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.proof_256);
        proofOfVisitTitle = new TextView(getApplicationContext());
        proofOfVisitTitle.setText(getString(R.string.btnProof));
        unloadIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.unload256);
        unloadTitle = new TextView(getApplicationContext());
        unloadTitle.setText(getString(R.string.btnUnload));
        unloadIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.unload256);
        unloadTitle = new TextView(getApplicationContext());
        unloadTitle.setText(getString(R.string.btnUnload));
        wearersIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.shirt);
        wearersTitle = new TextView(getApplicationContext());
        wearersTitle.setText(getString(R.string.btnGarments));
        scanActionsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.barcode256);
        scanActionsTitle = new TextView(getApplicationContext());
        scanActionsTitle.setText(getString(R.string.btnScanActions));
        scanContainerIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.container256);
        scanContainerTitle = new TextView(getApplicationContext());
        scanContainerTitle.setText(getString(R.string.btnScanContainers));
        signIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.sign);
        signTitle = new TextView(getApplicationContext());
        signTitle.setText(getString(R.string.btnSign));
        captureGpsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.gpslocation);
        captureGpsTitle = new TextView(getApplicationContext());
        captureGpsTitle.setText(getString(R.string.btnCaptureGps));
        deliveryPickUpIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.deliverandpickup);
        deliveryPickUpTitle = new TextView(getApplicationContext());
        deliveryPickUpTitle.setText(getString(R.string.btnDeliveryPickup));
        returnItemsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.returnitems);
        returnItemsTitle = new TextView(getApplicationContext());
        returnItemsTitle.setText(getString(R.string.btnReturnItems));
        soilCountEntryIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.soilcountentry);
        soilCountEntryTitle = new TextView(getApplicationContext());
        soilCountEntryTitle.setText(getString(R.string.btnSoilCountEntry));
        // The two contract related buttons get their icons and titles in their own method, called
        // in the middle of this setup.
        initContractButtons();
        locationPicturesIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_pictures);
        locationPicturesTitle = new TextView(getApplicationContext());
        locationPicturesTitle.setText(getString(R.string.locationPictures));
        uniqueItemServiceIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_service);
        uniqueItemServiceTitle = new TextView(getApplicationContext());
        uniqueItemServiceTitle.setText(getString(R.string.btnUniqueItemService));
    }

    /**
     * Prepares the icons and title views for the additional products and contract products
     * buttons, codes 19 and 20 in the click switch.
     */
    private void initContractButtons() {
        additionalProductsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.additional_products256);
        additionalProductsTitle = new TextView(getApplicationContext());
        additionalProductsTitle.setText(getString(R.string.btnAdditionalProducts));
        contractProductsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.contract_products256);
        contractProductsTitle = new TextView(getApplicationContext());
        contractProductsTitle.setText(getString(R.string.btncontractProducts));
    }

    @Override
    public void initListeners() {
        departBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A stop whose status is already 1 or a missing stop only returns to the stops
                // list, so no second departure transaction is written for a stop already marked
                // with status 1.
                if (currentStop != null && currentStop.getStatus() != 1) {

                    // The message joins the customer name with the current time formatted
                    // according to the device's time settings.
                    String departMessage = getResources().getString(R.string.departedFrom) + " " + currentStop.getCustomername() + "\n\r"
                            + ABSDateUtils.formatCurrentTimeUsingDeviceSettings(getApplicationContext(), ABSDateUtils.getLocalDateTime());
                    // The departure toast is shown for every laundry code except BDE.
                    if (!CustomerCode.BDE.getCode().equals(RouteAssistantApp.getLaundryCode())) {
                        CustomToast.showLong(getApplicationContext(), departMessage);
                    }
                    // With CAPTUREGPSLOCATION equal to 2 the departure waits for the permission
                    // result and a location fix, and LocationCapture later passes the location to
                    // createDepartTransactionAndUploadData; otherwise departure happens at once
                    // with a null location and the transaction carries no coordinates.
                    if (RouteAssistantApp.getIntegerConfigurationValue("CAPTUREGPSLOCATION") == 2) {
                        checkLocationPermissionAtDepart = true;
                        PermissionsUtil.checkPermissionAndDoAction(StopActionsActivity.this, PermissionsUtil.REQUEST_LOCATION);
                    } else {
                        createDepartTransactionAndUploadData(null);
                    }

                } else {
                    returnToStopsActivity();
                }
            }
        });

        // Every tap is routed by the button's code rather than its position, so the order in which
        // mapObjectToView adds buttons can change without touching this switch.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter returns the StopActionsButton at the tapped position from the list
                // built in mapObjectToView.
                StopActionsButton stopActionsButton = (StopActionsButton) stopActionsGridAdapter.getItem(position);
                Intent intent;
                // The codes match the action code given to each StopActionsButton in
                // mapObjectToView, from 1 for messages to 22 for unique item service.
                switch (stopActionsButton.getCode()) {
                    //MESSAGES
                    case 1:
                        intent = new Intent(StopActionsActivity.this.getApplicationContext(), MessagesActivity.class);
                        startActivity(intent);
                        break;

                    //INFO
                    case 2:
                        intent = new Intent(getApplicationContext(), InfoActivity.class);
                        startActivity(intent);
                        break;

                    //OPEN HRS
                    case 3:
                        intent = new Intent(getApplicationContext(), BusinessHoursActivity.class);
                        startActivity(intent);
                        break;

                    //CONTACTS
                    case 4:
                        intent = new Intent(getApplicationContext(), ContactsActivity.class);
                        startActivity(intent);
                        break;

                    //ADJUST
                    case 5:
                        intent = new Intent(getApplicationContext(), InvoicesActivity.class);
                        startActivity(intent);
                        break;

                    //SETTLE
                    case 6:
                        // With exactly one unsettled invoice the current invoice id is set and the
                        // settle screen opens directly, passing whether a signature is required;
                        // with more than one the invoice list opens with
                        // PARAM_CALLED_FROM_BTN_SETTLED true, for example three unsettled invoices
                        // lead to InvoicesActivity.
                        if (noOfinvoicesNotSettled == 1) {//open immediately the Settle activity
                            RouteAssistantApp.setCurrentInvoiceID(DatabaseHelper.getInstance().getInvoiceDbMgr().getNotSettledInvoicePerStop(currentStop.getId()).getId());
                            intent = new Intent(getApplicationContext(), SettleActivity.class);
                            intent.putExtra("PARAM_SIGNATURE_REQUIRED", currentStopData.isSignatureRequired());
                        } else if (noOfinvoicesNotSettled > 1) {
                            intent = new Intent(getApplicationContext(), InvoicesActivity.class);
                            intent.putExtra("PARAM_CALLED_FROM_BTN_SETTLED", true);
                        } else {
                            intent = null;
                        }
                        startActivity(intent);
                        break;

                    //FINANCIAL DETAILS
                    case 7:
                        intent = new Intent(getApplicationContext(), FinancialDetailsActivity.class);
                        startActivity(intent);
                        break;

                    //SURVEY
                    case 8:

                        // The survey button does not open a screen: it shows the two survey
                        // messages as a toast and records the survey value 2 for the current stop.
                        CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.surveymsg1) + "\n\r" + getResources().getString(R.string.surveymsg2));

                        //Update survey status to refused.
                        StopDataDTO stopDataDTO = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
                        // The stop data is read fresh from the database before the change, so the
                        // update does not overwrite newer values with the cached currentStopData.
                        stopDataDTO.setSatisfactionSurvey(2);
                        DatabaseHelper.getInstance().getStopDataDbMgr().update(stopDataDTO);
                        // Rebuilding the grid at once makes the survey button take its value 2
                        // form, with no mark and state 2.
                        mapObjectToView();
                        break;

                    //PROOF OF VISIT
                    case 9:
                        intent = new Intent(getApplicationContext(), ProofOfVisitActivity.class);
                        startActivity(intent);
                        break;

                    //UNLOAD
                    case 10:
                        intent = new Intent(getApplicationContext(), UnloadActivity.class);
                        startActivity(intent);
                        break;

                    //GARMENTS
                    case 11:
                        // When the customer is flagged with too many wearers, a dialog with the
                        // configured maximum replaces the wearer screen.
                        if (currentCustomer.isTooManyWearersYN()) {
                            showMaxWearersReachedMessage();
                        } else {
                            intent = new Intent(getApplicationContext(), WearersActivity.class);
                            // The selected wearer index is reset to 0 before the wearer screen
                            // opens, so it starts at the first wearer.
                            RouteAssistantApp.setSelectedWearerIndex(0);
                            startActivity(intent);
                        }
                        break;

                    //SCAN ACTIONS
                    case 12:
                        intent = new Intent(getApplicationContext(), SelectScanActionActivity.class);
                        // The ScanAction computed by getScanAction during the last mapping pass
                        // travels as an extra; enum values are Serializable, so putExtra accepts
                        // it directly.
                        intent.putExtra("scanActions", scanAction);
                        // The current wearer id is set to -1 before the scan action screen opens.
                        RouteAssistantApp.setCurrentWearerID(-1L);
                        startActivity(intent);
                        break;

                    //SCAN CONTAINERS
                    case 13:
                        intent = new Intent(getApplicationContext(), SelectContainerScanActionActivity.class);
                        startActivity(intent);
                        break;

                    //SIGN
                    case 14:
                        intent = new Intent(getApplicationContext(), SignActivity.class);
                        intent.putExtra("PARAM_SIGNATURE_REQUIRED",
                                DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID()).isSignatureRequired());
                        startActivity(intent);
                        break;

                    //CAPTURE GPS
                    case 15:
                        // The flag is cleared so that a granted permission continues with
                        // actionCaptureGPS instead of departing.
                        checkLocationPermissionAtDepart = false;
                        PermissionsUtil.checkPermissionAndDoAction(StopActionsActivity.this, PermissionsUtil.REQUEST_LOCATION);
                        break;

                    //DELIVERY/PICKUP
                    case 16:
                        openDeliveryScreen();
                        break;

                    //RETURN ITEMS
                    case 17:
                        intent = new Intent(getApplicationContext(), ReturnItemsActivity.class);
                        startActivity(intent);
                        break;

                    //SOIL COUNT ENTRY
                    case 18:
                        // RAMANDATORYSOILCOUNT equal to 1 is one of the three conditions for
                        // skipping the product list.
                        boolean validateSoilCount = RouteAssistantApp.getIntegerConfigurationValue("RAMANDATORYSOILCOUNT") == 1;

                        // The entry screen opens directly only for access mode 0 or 1, exactly one
                        // soil count product and the mandatory setting on; for example two
                        // products always lead to SoilCountProductActivity.
                        if (((currentStop.getAccessMode() == 0) || (currentStop.getAccessMode() == 1))
                                && (soilCountProductsList != null && !soilCountProductsList.isEmpty() && soilCountProductsList.size() == 1) && validateSoilCount) {
                            intent = new Intent(getApplicationContext(), SoilCountEntryActivity.class);
                        } else {
                            intent = new Intent(getApplicationContext(), SoilCountProductActivity.class);
                        }
                        startActivity(intent);

                        break;
                    case 19:

                        // More than one contract list leads to a selection screen; exactly one
                        // sets that list's id as current contract and opens the new products
                        // screen; an empty list opens nothing.
                        if (productLists.size() > 1) {
                            intent = new Intent(getApplicationContext(), SelectProductListActivity.class);
                            startActivity(intent);
                        } else if (productLists.size() == 1) {
                            intent = new Intent(getApplicationContext(), NewProductsActivity.class);
                            RouteAssistantApp.setCurrentContract(productLists.get(0).getId());
                            startActivity(intent);
                        }
                        break;

                    case 20:
                        // The current customer product id is set to -1 before the contract
                        // products screen opens.
                        RouteAssistantApp.setCurrentCustomerProductId(-1l);
                        intent = new Intent(getApplicationContext(), ContractProductsActivity.class);
                        startActivity(intent);
                        break;
                    case 21:
                        // Location pictures need a delivery point for the current stop; without
                        // one only a toast is shown.
                        if(isDeliveryPointDefined()){
                            intent = new Intent(getApplicationContext(), LocationPicturesActivity.class);
                            startActivity(intent);
                        }else {
                            CustomToast.showLong(getApplicationContext(),getString(R.string.msgDeliveryPointNotDefined));
                        }
                        break;
                    case 22:
                        intent = new Intent(getApplicationContext(), ServiceSelectActionsActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    /**
     * Returns to the stops list; with FLAG_ACTIVITY_CLEAR_TOP an existing StopsActivity in the
     * task is brought forward and the activities above it, this one included, are finished.
     */
    private void returnToStopsActivity() {
        Intent backIntent = new Intent(getApplicationContext(), StopsActivity.class);
        backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(backIntent);
    }

    /**
     * Writes the depart transaction, updates the stop and route, and starts the optional upload,
     * all inside one ORMLite transaction. If any step throws, every database change inside the
     * callable is rolled back, the error is logged and shown, and the user stays on this screen.
     * Otherwise the user is sent back to the stops list.
     */
    private void createDepartTransactionAndUploadData(Location location) {
        //All the database manipulations to be wrapped in a single transaction.
        //This will ensure that no updates will persist if any exception is caught during any of these updates.
        try {
            // callInTransaction commits when the callable returns normally and rolls back when it
            // throws, which is what the single try block relies on.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),

                    new Callable<Object>() {
                        public Object call() throws Exception {
                            // The departure time is taken once here and becomes both the
                            // transaction's date and the end point of the time spent on the stop.
                            saveDepartFromStopTransaction(ABSDateUtils.getLocalDateTime(), location);
                            //Update the status of all transactions linked to the stop
                            updateStopLinkedTransactions();

                            // With settlement active the stop counts as settled and gets status 1
                            // only when it has no unsettled invoices left; for example with two
                            // unsettled invoices the depart transaction is still written and the
                            // user still leaves, but settledStops and the stop status stay
                            // unchanged.
                            if (settlementActive) {
                                if (DatabaseHelper.getInstance().getInvoiceDbMgr().countInvoicesNotSettledByStop(currentStop.getId()) == 0) {
                                    currentRoute.setSettledStops(currentRoute.getSettledStops() + 1);
                                    currentStop.setStatus(1);
                                }
                            } else {
                                currentRoute.setSettledStops(currentRoute.getSettledStops() + 1);
                                currentStop.setStatus(1);
                            }
                            // Route and stop are written back in every case, also when neither
                            // value changed.
                            DatabaseHelper.getInstance().getRouteDbMgr().update(currentRoute);
                            DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
                            // The stop just left is recorded as the previous stop.
                            RouteAssistantApp.setPreviousStopID(currentStop.getId());

                            // The TestAndUpload runs after updating the database of the device
                            callTestAndUploadWebService();
                            return null;
                        }
                    });
        } catch (Exception e) {
            // The error is logged under the TransactionDBManager class name; mapObjectToView then
            // reloads stop and route from the database, discarding the in-memory status and
            // counter changes that the rollback undid.
            RaLog.e(TransactionDBManager.class.getName(), "exception during saving depart transaction + update of trans linked to stop", e);
            mapObjectToView();
            Utils.showMessage(this, getString(R.string.titleInfo), getString(R.string.CODE_UNEXPECTED));
            return;
        }

        // Reached only when the transaction committed, because the catch block returns early.
        returnToStopsActivity();
    }

    /**
     * The confirmation dialog is shown only until the driver has confirmed the position once on
     * this activity instance.
     */
    private void actionCaptureGPS() {

        if (confirmedPositionAtCurrentCustomer) {

            captureGPSCoordinates();

        } else {
            askForCurrentCustomerPosition();
        }
    }


    /**
     * Informs the driver that the customer has more wearers than the configured maximum; the
     * single button only dismisses the dialog.
     */
    private void showMaxWearersReachedMessage() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.titleTooManyWearers));
        String message = getResources().getString(R.string.msgTooManyWearers1) + " " + RouteAssistantApp.getMaxWearersPda() + " " + getResources().getString(R.string.msgTooManyWearers2);
        alert.setMessage(message);

        alert.setCancelable(true);

        alert.setNeutralButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    @Override
    public void mapObjectToView() {
        // Every pass reads the laundry code, modules and settlement flag again, so changes made on
        // other screens appear when this one is mapped again.
        laundryCode = RouteAssistantApp.getLaundryCode();
        hasContactManagerModule = RouteAssistantApp.hasModule("CONTACTMANAGER");
        hasRasModule = RouteAssistantApp.hasModule("RAS");
        settlementActive = RouteAssistantApp.getSettlementActive();

        try {
            // Boolean.valueOf yields true only for the text true in any letter case and false for
            // any other text; only an exception from the lookup falls back to true.
            ConfigurationDTO pdaGarmentOrder = RouteAssistantApp.getConfigurationObject("PDAGARMENTORDER");
            if (pdaGarmentOrder != null) {
                garmentOrderingActive = Boolean.valueOf(pdaGarmentOrder.getPropertyValue()).booleanValue();
            }
        } catch (Exception e1) {
            garmentOrderingActive = true;
            RaLog.e(TAG, e1.getMessage(), e1);
        }

        // This lookup and the next one have no try block, and Integer.parseInt throws
        // NumberFormatException for text that is not a whole number.
        ConfigurationDTO pdaAutoSyncStop = RouteAssistantApp.getConfigurationObject("PDAAUTOSYNCSTOP");
        if (pdaAutoSyncStop != null) {
            autoSyncStop = Boolean.valueOf(pdaAutoSyncStop.getPropertyValue()).booleanValue();
        }

        ConfigurationDTO captureGpsLocationObj = RouteAssistantApp.getConfigurationObject("CAPTUREGPSLOCATION");
        if (captureGpsLocationObj != null) {
            captureGpsSS = Integer.parseInt(captureGpsLocationObj.getPropertyValue());
        }

        // 0 hides the unload button; 1 and 2 each have their own rule below for when unloading can
        // be performed.
        int unloadActive = 0;
        boolean scanContainerActive = false;
        // Both lookups share one try block, so an exception while reading UNLOAD_ACTIVE leaves
        // scanContainerActive at false without reading its own entry.
        try {
            ConfigurationDTO unloadActiveObj = RouteAssistantApp.getConfigurationObject("UNLOAD_ACTIVE");
            if (unloadActiveObj != null) {
                unloadActive = Integer.parseInt(unloadActiveObj.getPropertyValue());
            }

            ConfigurationDTO scanContainer = RouteAssistantApp.getConfigurationObject("SCAN_CONTAINER_ACTIVE");
            if (scanContainer != null) {
                scanContainerActive = Boolean.valueOf(scanContainer.getPropertyValue()).booleanValue();
            }

        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }

        try {
            ConfigurationDTO pdaDelPickUpObj = RouteAssistantApp.getConfigurationObject("PDADELIVERPICKUP");
            if (pdaDelPickUpObj != null) {
                pdaDelPickUp = Boolean.valueOf(pdaDelPickUpObj.getPropertyValue()).booleanValue();
            }
        } catch (Exception e) {
            pdaDelPickUp = false;
            RaLog.e(TAG, e.getMessage(), e);
        }

        // Stop and route are loaded from the ids held by the app; the code below uses currentStop
        // without a null check, so a stop with the current id must exist.
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        // The current customer id follows the stop, and off-cycle mode is switched off on every
        // pass, which undoes the true set by the off-cycle menu once this screen is mapped again.
        RouteAssistantApp.setCurrentCustomerID(currentStop.getCustomerID());
        RouteAssistantApp.setOffCycleMode(false);
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());


        // The header is filled only when the customer row exists; a missing ranking shows as empty
        // text.
        if (currentCustomer != null) {
            txtCustomerName.setText(currentCustomer.getCustomerName());
            accountNr.setText(String.valueOf(currentCustomer.getCustomerNumber()));
            txtAccountRank.setText(currentCustomer.getCustomerRanking() != null ? currentCustomer.getCustomerRanking() : "");
        }

        // Reload the stop data, it may have been changed since the last call (for example by the survey action).
        currentStopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());

        // A stop with status 1 shows the exit label on the depart button, matching the click
        // handler that then only returns to the stops list.
        if (currentStop.getStatus() == 1) {
            departBtn.setText(getResources().getString(R.string.exitStop));
        }

        // The list is rebuilt from empty on each pass, and the order of the add calls below is the
        // order of the grid.
        gridButtons.clear();

        boolean existNotViewedMessages = false;
        // For laundry code AMM the mark means contacts not yet viewed; for every other code it
        // means contacts not yet replied to on the route's driving date. The same result also
        // drives the BDE popup further down.
        if (CustomerCode.AMM.getCode().equals(RouteAssistantApp.getLaundryCode())) {
            existNotViewedMessages = existNotViewedMessages();
        } else {
            existNotViewedMessages = existNotRepliedMessages();
        }
        // Arguments by position: context, icon, title view, mark drawable or null, top right text
        // or null, action code used by the click switch, and a state of 1 or 2.
        messagesBtn = new StopActionsButton(getApplicationContext(),
                messagesIcon, messagesTitle, existNotViewedMessages ? markSignIcon : null, null,
                1, 1);
        // The messages button is added only with the CONTACTMANAGER module, whereas the info, open
        // hours and contacts buttons are always added.
        if (hasContactManagerModule) {
            gridButtons.add(messagesBtn);
        }
        // The info button gets state 1 when isInfoScreenEnabled finds anything to show, otherwise
        // state 2.
        infoBtn = new StopActionsButton(getApplicationContext(),
                infoIcon, infoTitle, null, null,
                2, isInfoScreenEnabled() ? 1 : 2);
        gridButtons.add(infoBtn);
        openHrsBtn = new StopActionsButton(getApplicationContext(),
                openHrsIcon, openHrsTitle, null, null,
                3, isOpenHoursScreenEnabled() ? 1 : 2);
        gridButtons.add(openHrsBtn);
        contactsBtn = new StopActionsButton(getApplicationContext(),
                contactsIcon, contactsTitle, null, null,
                4, 1);
        gridButtons.add(contactsBtn);

        // Adjust is shown only with the RAS module and settlement active, and gets state 2 when
        // the stop has no invoices.
        boolean adjustBtnVisible = hasRasModule && settlementActive;
        boolean adjustBtnEnabled = !currentStop.hasNoInvoices();// disable the adjust button when the stop does not have invoices

        adjustBtn = new StopActionsButton(getApplicationContext(),
                adjustIcon, adjustTitle, null, null,
                5, adjustBtnEnabled ? 1 : 2);
        if (adjustBtnVisible) {
            gridButtons.add(adjustBtn);
        }

        boolean settleBtnVisible = hasRasModule && settlementActive;
        // This call also refreshes noOfinvoicesNotSettled, so it has to run before the count is
        // written into the settle button's top right text.
        boolean isSettleScreenEnabled = isSettlementScreenEnabled();
        topRightTextSettle.setText(String.valueOf(noOfinvoicesNotSettled));
        // For example with access mode 0, invoices on the stop and two unsettled ones, the settle
        // button shows the mark, the text 2 and state 1; when the method returns false the text
        // keeps whatever count was stored last.
        settleBtn = new StopActionsButton(getApplicationContext(),
                settleIcon, settleTitle, isSettleScreenEnabled ? markSignIcon : null, topRightTextSettle,
                6, isSettleScreenEnabled ? 1 : 2);

        if (settleBtnVisible) {
            gridButtons.add(settleBtn);
        }

        boolean financialDetailsBtnVisible = hasRasModule && settlementActive;
        financialDetailsBtn = new StopActionsButton(getApplicationContext(),
                financialDetailsIcon, financialDetailsTitle, null, null,
                7, 1);
        if (financialDetailsBtnVisible) {
            gridButtons.add(financialDetailsBtn);
        }

        // The survey button is shown only with the contact manager module and a non-zero survey
        // value; for any value other than 1 or 2 surveyBtn keeps the object from the previous
        // pass.
        boolean surveyBtnVisible = hasContactManagerModule && (currentStopData.getSatisfactionSurvey() != 0);
        switch (currentStopData.getSatisfactionSurvey()) {
            case 1:
                // Survey value 1 gives state 1, with the mark unless the stop's access mode is 2.
                surveyBtn = new StopActionsButton(getApplicationContext(),
                        surveyIcon, surveyTitle, currentStop.getAccessMode() == 2 ? null : markSignIcon, null,
                        8, 1);
                break;

            case 2:
                surveyBtn = new StopActionsButton(getApplicationContext(),
                        surveyIcon, surveyTitle, null, null,
                        8, 2);
                break;
        }
        if (surveyBtnVisible) {
            gridButtons.add(surveyBtn);
        }

        // Proof of visit is shown only when the stop has a non-empty PoV barcode and needs no
        // signature; the mark stays until a type 206 transaction exists for the stop.
        boolean povDriverApplied = currentStop.getPovBarCode() != null && !currentStop.getPovBarCode().equals("") && !currentStopData.isSignatureRequired();
        TransactionDTO povTransactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(currentStop.getId(), 206);
        proofOfVisitBtn = new StopActionsButton(getApplicationContext(),
                proofOfVisitIcon, proofOfVisitTitle, (povDriverApplied && (povTransactionDTO == null)) ? markSignIcon : null, null,
                9, isProofOfVisitEnabled() ? 1 : 2);
        if (povDriverApplied) {
            gridButtons.add(proofOfVisitBtn);
        }

        // Type 212 transactions for this route and stop decide both whether unloading can be
        // performed and whether scanning containers can.
        List<TransactionDTO> unloadTransactionDTOList = DatabaseHelper.getInstance().
                getTransactionDBManager().getAllStopTransactionsByType(currentRoute.getId(), currentStop.getId(), 212);
        // Transport items must exist for the stop before the unload or scan containers actions can be performed
        boolean unloadActionCanBePerformed =
                (currentStop.getTransportItemsList() != null && currentStop.getTransportItemsList().size() > 0)
                        &&
                        ((unloadActive == 1 && (unloadTransactionDTOList != null && unloadTransactionDTOList.size() > 0))
                                || (unloadActive == 2 && (unloadTransactionDTOList != null && unloadTransactionDTOList.size() > 0) && currentStop.getPovBarCode() != null));
        // Whether the driver has already opened the unload action for this stop.
        boolean unloadDoneBtnVisited = currentStop.getUnloadBtnVisited();
        // The unload mark appears while the action is not yet visited on a stop with access mode
        // other than 2, and also whenever unloading cannot yet be performed; state 1 only for
        // access mode 0.
        unloadBtn = new StopActionsButton(getApplicationContext(),
                unloadIcon, unloadTitle, (!unloadDoneBtnVisited && (currentStop.getAccessMode() != 2)) || !unloadActionCanBePerformed ? markSignIcon : null, null,
                10, isUnloadEnabled() ? 1 : 2);

        // Container scanning is possible only while transport items exist and no type 212
        // transaction does, the opposite of the unload condition on those transactions.
        boolean scanContainerActionCanBePerformed =
                (currentStop.getTransportItemsList() != null && currentStop.getTransportItemsList().size() > 0)
                        &&
                        (unloadTransactionDTOList == null || unloadTransactionDTOList.size() == 0);

        //Scan Container
        scanContainersBtn = new StopActionsButton(getApplicationContext(),
                scanContainerIcon, scanContainerTitle, (!unloadDoneBtnVisited && (currentStop.getAccessMode() != 2)) && (scanContainerActionCanBePerformed) ? markSignIcon : null, null,
                13, 1);
        // Unload needs a non-zero UNLOAD_ACTIVE and at least one transport item, while the scan
        // containers button depends only on its configuration value.
        if (unloadActive > 0 && (currentStop.getTransportItemsList() != null && currentStop.getTransportItemsList().size() > 0)) {
            gridButtons.add(unloadBtn);
        }
        if (scanContainerActive) {
            gridButtons.add(scanContainersBtn);
        }

        // RABLOCKWEARERACTIONS equal to 0 lets the garments button be shown; the value 2 is what
        // getScanAction tests for.
        int wearersNoAccessMessage = RouteAssistantApp.getIntegerConfigurationValue("RABLOCKWEARERACTIONS");
        // The garments button gets state 1 when the customer has wearers on the stop, checked with
        // false, or has garments in its customer products.
        boolean garmentBtnVisible = DatabaseHelper.getInstance().getWearerDBMgr().hasCurrentStopWearers(currentStop.getCustomerID(), false)
                || DatabaseHelper.getInstance().getCustProdDBMgr().hasCustomerGarments(currentStop.getCustomerID());

        wearersBtn = new StopActionsButton(getApplicationContext(),
                wearersIcon, wearersTitle, null, null,
                11, garmentBtnVisible ? 1 : 2);
        if (garmentOrderingActive && wearersNoAccessMessage == 0) {
            gridButtons.add(wearersBtn);
        }

        //Check if customer has wearers in order to determine the scan action.
        boolean customerHasWearers = DatabaseHelper.getInstance().getWearerDBMgr().hasCurrentStopWearers(currentStop.getCustomerID(), true);

        // Sets scanAction from the blocking setting and the wearer check made with true.
        getScanAction(wearersNoAccessMessage, customerHasWearers);

        //Disable the scan actions button when no scan option is available for the customer
        boolean enableBtnScan = (!customerHasWearers && scanAction != ScanAction.SOIL_SCAN_ONLY) || scanAction == ScanAction.NO_SCAN_OPTION;
        // After the negation the scan button gets state 1 when the customer has wearers or
        // scanAction is SOIL_SCAN_ONLY, and scanAction is not NO_SCAN_OPTION; for example no
        // wearers with ALL_OPTIONS gives state 2.
        enableBtnScan = !enableBtnScan;

        TransactionDTO scanTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(currentStop.getId(), 808);
        //Scan Actions
        boolean existsProductsToScan = hasDeliveryScans() && DatabaseHelper.getInstance().getDeliveryPickUpDBManager().existProductsToBeScanned(currentStop.getOriginal_id());
        // The scan mark shows when delivery scans are possible, products remain to be scanned for
        // the stop and no type 808 transaction exists for it yet.
        scanActionBtn = new StopActionsButton(getApplicationContext(),
                scanActionsIcon, scanActionsTitle, (existsProductsToScan) && scanTransaction == null ? markSignIcon : null, null,
                12, enableBtnScan ? 1 : 2);
        if (garmentOrderingActive) {
            gridButtons.add(scanActionBtn);
        }

        // Sign shows the mark and gets state 1 only when a signature is required and none has been
        // recorded for the stop; the button is added only while settlement is off.
        boolean hasSignatureTransaction = DatabaseHelper.getInstance().getTransactionDBManager().exitsTransactionSignForStop(currentStop);
        boolean arrowSign = (!hasSignatureTransaction && currentStopData.isSignatureRequired());
        signBtn = new StopActionsButton(getApplicationContext(),
                signIcon, signTitle, arrowSign ? markSignIcon : null, null,
                14, arrowSign ? 1 : 2);
        if (!settlementActive) {
            gridButtons.add(signBtn);
        }

        // A type 209 transaction for the stop counts as a captured position.
        boolean existsCaptureGpsTracCurrentRouteAndStop = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(currentStop.getId(), 209) != null ? true : false;
        //If no GPS capture exists and the stop's width/length is empty, the arrow is displayed
        boolean existsGPSWidth = currentStop.getGPSWidth() != null && currentStop.getGPSLength() != null && !currentStop.getGPSWidth().equals("") && !currentStop.getGPSLength().equals("") ? true : false;
        // The GPS mark disappears once either a type 209 transaction exists or both the stop's
        // width and length strings are non-empty; the button gets state 1 only for access mode 0
        // and is shown for any non-zero captureGpsSS.
        boolean displayArrowGPS = existsCaptureGpsTracCurrentRouteAndStop || existsGPSWidth ? true : false;

        captureGpsBtn = new StopActionsButton(getApplicationContext(),
                captureGpsIcon, captureGpsTitle, displayArrowGPS ? null : markSignIcon, null,
                15, currentStop.getAccessMode() == 0 ? 1 : 2);
        if (captureGpsSS != 0) {//show the capture GPS button
            gridButtons.add(captureGpsBtn);
        }

        // Delivery/pickup needs the WISBASIS module and is shown either with settlement off or
        // with PDADELIVERPICKUP on.
        boolean deliveryPickUpBtnVisible = RouteAssistantApp.hasModule("WISBASIS") && (!settlementActive || pdaDelPickUp);

        boolean existPuppProductToConfirm = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().existProductsToConfirm(currentStop.getOriginal_id());
        // The mark shows while products wait for confirmation and isStopVisited returns false.
        boolean showDeliveryPickUpMark = existPuppProductToConfirm && !DatabaseHelper.getInstance().getStopDbMgr().isStopVisited();
        deliveryPickUpBtn = new StopActionsButton(getApplicationContext(),
                deliveryPickUpIcon, deliveryPickUpTitle, showDeliveryPickUpMark ? markSignIcon : null, null,
                16, 1);

        if (deliveryPickUpBtnVisible) {
            gridButtons.add(deliveryPickUpBtn);
        }

        //return items
        boolean returnItemsBtnVisible = hasRasModule && settlementActive && garmentOrderingActive;
        // Return items is shown only with RAS, settlement and garment ordering all on; its mark
        // shows while the action is not yet visited and wearer inventory with loss status exists
        // for the customer.
        boolean returnItemDoneBtnVisited = currentStop.isReturnItemsVisited();

        boolean returnItemsActionCanBePerformed = DatabaseHelper.getInstance().getWearerInventoryDBMgr().existsWearerInventoryWithLossStatus(currentStop.getCustomerID());

        boolean showReturnItemsMark = !returnItemDoneBtnVisited && returnItemsActionCanBePerformed;

        returnItemsBtn = new StopActionsButton(getApplicationContext(),
                returnItemsIcon, returnItemsTitle, showReturnItemsMark ? markSignIcon : null, null,
                17, 1);
        if (returnItemsBtnVisible) {
            gridButtons.add(returnItemsBtn);
        }

        //soil count entry
        boolean soilCountBtnVisible = RouteAssistantApp.hasModule("RAS") && settlementActive;

        // The product list feeds both the button state, 1 only when it is non-empty, and the
        // single-product check in the click handler.
        boolean existsSoilCountLinesWithoutCountEntered = DatabaseHelper.getInstance().getSoilTicketLineDBManager().existsSoilCountLinesWithoutCountEntered();
        soilCountProductsList = DatabaseHelper.getInstance().getSoilTicketLineDBManager().getSoilCountProductList();
        boolean enableSoilCountBtn = soilCountProductsList != null && !soilCountProductsList.isEmpty();
        // With RAMANDATORYSOILCOUNT equal to 1 the mark needs an unvisited stop, products,
        // settlement active and lines without a count; otherwise it needs products on an unvisited
        // stop whose soil count action has not been visited yet.
        boolean consideredActionsActive = RouteAssistantApp.getIntegerConfigurationValue("RAMANDATORYSOILCOUNT") == 1 ? (((!DatabaseHelper.getInstance().getStopDbMgr().isStopVisited()) && enableSoilCountBtn) && RouteAssistantApp.getSettlementActive() && existsSoilCountLinesWithoutCountEntered) :
                ((!currentStop.isSoilCountBtnVisited() && !DatabaseHelper.getInstance().getStopDbMgr().isStopVisited()) && enableSoilCountBtn);
        soilCountEntryBtn = new StopActionsButton(getApplicationContext(),
                soilCountEntryIcon, soilCountEntryTitle, consideredActionsActive ? markSignIcon : null, null,
                18, enableSoilCountBtn ? 1 : 2);

        if (soilCountBtnVisible) {
            gridButtons.add(soilCountEntryBtn);
        }

        //Additional Products button is enabled when the stop is accessible and the customer has product lists.
        CustomerDTO customer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        // The customer is queried again here and used without a null check to load its contract
        // lists, passing its flag for allowing non-contract products.
        boolean raContract = RouteAssistantApp.hasModule("ROUTEASSISTANTCONTRACT");
        boolean existsRscForCustomer = DatabaseHelper.getInstance().getRSCPerCustomerDBManager().existRecordsForCustomer(currentStop.getCustomerID());
        boolean existsRscWithRSC = DatabaseHelper.getInstance().getContractDBManager().existRecordsWithRouteServiceContract();
        boolean existsCustProd = DatabaseHelper.getInstance().getCustProdDBMgr().existRecordsForCustomer(currentStop.getCustomerID());
        productLists = DatabaseHelper.getInstance().getContractDBManager().getAllContractForCustomerID(
                customer.getId(), customer.isAllowNonContractProducts());
        // Additional products gets state 1 only for access mode 0 with at least one contract list,
        // and is shown only with the ROUTEASSISTANTCONTRACT module and either route service
        // contract records for the customer or any contract with one.
        boolean enableAdditionalProductBtn = (currentStop.getAccessMode() == 0 && productLists.isEmpty() == false);

        additionalProductsBtn = new StopActionsButton(getApplicationContext(),
                additionalProductsIcon, additionalProductsTitle, null, null, 19, enableAdditionalProductBtn ? 1 : 2);
        if (raContract && (existsRscForCustomer || existsRscWithRSC)) {
            gridButtons.add(additionalProductsBtn);
        }

        // Contract products gets state 1 only for access mode 0 and is shown only with the
        // contract module and customer products for this customer.
        boolean enableContractProductsBtn = currentStop.getAccessMode() == 0;

        contractProductsBtn = new StopActionsButton(getApplicationContext(),
                contractProductsIcon, contractProductsTitle, null, null, 20, enableContractProductsBtn ? 1 : 2);
        if (raContract && existsCustProd) {
            gridButtons.add(contractProductsBtn);
        }

        // Unique item service gets state 1 for access mode 0 when the current customer has such
        // services; its mark shows while any item needs action, and the button is shown only with
        // the UNIQUEITEMSERVICE module.
        boolean enableUniqueItemServiceBtn = currentStop.getAccessMode() == 0 && DatabaseHelper.getInstance().getUISItemDBManager().existsUniqueItemServicesOnCurrentCustomer();

        boolean showUniqueItemServiceMark = DatabaseHelper.getInstance().getUISItemDBManager().existsUISItemNeedAction();

        uniqueItemServiceBtn = new StopActionsButton(getApplicationContext(),
                uniqueItemServiceIcon, uniqueItemServiceTitle, showUniqueItemServiceMark ? markSignIcon : null, null, 22,
                enableUniqueItemServiceBtn ? 1 : 2);
        if (RouteAssistantApp.hasModule("UNIQUEITEMSERVICE")) {
            gridButtons.add(uniqueItemServiceBtn);
        }

        // A new adapter is built on each pass from the buttons collected above.
        stopActionsGridAdapter = new StopActionsGridViewAdapter(this, R.layout.activity_stopactions_row_grid, gridButtons);
        gridView.setAdapter(stopActionsGridAdapter);

        // The depart button follows the adapter's areAllItemsEnabled answer for the buttons just
        // added.
        if (stopActionsGridAdapter.areAllItemsEnabled()) {
            departBtn.setEnabled(true);
        } else {
            departBtn.setEnabled(false);
        }

        // For laundry code BDE the reply popup appears only while the app flag allows it, and the
        // flag is cleared first so later passes do not show it again.
        if (CustomerCode.BDE.getCode().equals(RouteAssistantApp.getLaundryCode())){
            if(existNotViewedMessages && RouteAssistantApp.isShownReplyMessageForBDE()) {
                RouteAssistantApp.setShowReplyMessageBDE(false);
                showNewMessagesToReplyMessage();
            }
        }
        // The full payment notice appears on every pass until the driver confirms it, which stores
        // confirmPODMsg on the stop.
        if (currentStop.isFullPaymentOnDelivery() && !currentStop.isConfirmPODMsg()) {
            showFullPaymentOnDeliveryNotice();

        }

        // The location pictures button gets state 1 only when a delivery point is defined for the
        // current stop.
        locationPicturesBtn = new StopActionsButton(getApplicationContext(),locationPicturesIcon,locationPicturesTitle,null, null,21,isDeliveryPointDefined() ? 1 : 2);
        gridButtons.add(locationPicturesBtn);
    }

    /**
     * The first matching branch wins. Example: a customer without wearers, soil scans available,
     * the on-site soil scan check off and no delivery scans gives SOIL_SCAN_ONLY; with wearers,
     * blocking value 2 and only delivery scans it gives DELIVERY_SCAN_ONLY.
     */
    private void getScanAction(int wearersNoAccessMessage, boolean customerHasWearers) {
        if (((!customerHasWearers && hasSoilScans()) && !RouteAssistantApp.getDevicePreferences().isCheckOnSiteSoilScan() && !hasDeliveryScans())
                || (wearersNoAccessMessage == 2 && (!hasDeliveryScans() && hasSoilScans()) && (customerHasWearers || !RouteAssistantApp.getDevicePreferences().isCheckOnSiteSoilScan()))) {
            scanAction = ScanAction.SOIL_SCAN_ONLY;
        } else if ((customerHasWearers && wearersNoAccessMessage == 2) && (hasDeliveryScans() && !hasSoilScans())) {
            scanAction = ScanAction.DELIVERY_SCAN_ONLY;
        } else if ((customerHasWearers && wearersNoAccessMessage == 2) && (hasDeliveryScans() && hasSoilScans())) {
            // Blocking value 2 with wearers and both scan kinds available allows soil and delivery
            // scans together.
            scanAction = ScanAction.SOIL_AND_DELIVERY_SCAN;
        } else if (wearersNoAccessMessage == 2 && ((!hasDeliveryScans() && !hasSoilScans()) || (hasSoilScans() && customerHasWearers == false && RouteAssistantApp.getDevicePreferences().isCheckOnSiteSoilScan()))) {
            scanAction = ScanAction.NO_SCAN_OPTION;
        }

    }

    /**
     * Soil scans need the ROUTEASSISTANTSOILSCAN module and the stop data flag allowing on-site
     * soil scans, so currentStopData must already be loaded.
     */
    private boolean hasSoilScans() {
        return RouteAssistantApp.hasModule("ROUTEASSISTANTSOILSCAN") && currentStopData.isOnSiteSoilScanAllowed();
    }

    /**
     * The garment delivery product query runs on every call, before the module check, and
     * getScanAction can call this method several times per pass.
     */
    private boolean hasDeliveryScans() {
        boolean garmentsPerCustomerEmpty = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getGarmentDeliveryProducts().isEmpty();
        return RouteAssistantApp.hasModule("ROUTEASSISTANTDELIVERYSCAN") && currentCustomer.isOnSiteDeliveryScanAllowed() && !garmentsPerCustomerEmpty;
    }

    private boolean isOpenHoursScreenEnabled() {
        // Open hours gets state 1 only when business hours are defined for the stop's customer.
        return DatabaseHelper.getInstance().getBusinessHourDbManager().hasBusinessHoursDefined(currentStop.getCustomerID());
    }

    private boolean isSettlementScreenEnabled() {
        // The && chain short-circuits, so the unsettled count is refreshed only for access mode 0
        // on a stop with invoices; otherwise the field keeps its last value.
        return currentStop.getAccessMode() == 0 && !currentStop.hasNoInvoices() && ((noOfinvoicesNotSettled = DatabaseHelper.getInstance().getInvoiceDbMgr().countInvoicesNotSettledByStop(currentStop.getId())) >= 1);
    }

    private boolean existNotRepliedMessages() {
        // The count is stored in noOfNotYetRepliedContacts and the method returns true for one or
        // more.
        noOfNotYetRepliedContacts = DatabaseHelper.getInstance().getContactDBManager().countContactNotYetReplied(currentStop.getCustomerID(), currentRoute.getDrivingDate());
        return noOfNotYetRepliedContacts >= 1;
    }

    private boolean existNotViewedMessages() {
        // Counts this customer's contacts that have not been viewed yet, with no date filter.
        return DatabaseHelper.getInstance().getContactDBManager().countContactNotYetViewed(currentStop.getCustomerID()) >= 1;
    }

    private boolean isProofOfVisitEnabled() {
        // Proof of visit gets state 1 only for access mode 0, the same rule as for unloading.
        return currentStop.getAccessMode() == 0;
    }

    private boolean isInfoScreenEnabled() {
        boolean btnEnabled = false;

        boolean existsPov = (currentStop.getPovBarCode() != null && !currentStop.getPovBarCode().equals(""));
        // Today's business hours are queried even when an earlier condition already decides the
        // result.
        BusinessHoursDTO businessHourDTO = DatabaseHelper.getInstance().getBusinessHourDbManager().getTodayBusinessHours(currentStop.getCustomerID());

        // Any one is enough: non-empty delivery instructions, a PoV barcode, a required signature,
        // a COD invoice on the current stop or business hours for today.
        btnEnabled = ((currentStop.getDeliveryInstructions() != null && !currentStop.getDeliveryInstructions().equals("")) ||
                existsPov ||
                currentStopData.isSignatureRequired() ||
                DatabaseHelper.getInstance().getInvoiceDbMgr().hasCOD(RouteAssistantApp.getCurrentStopID()) ||
                businessHourDTO != null);
        return btnEnabled;
    }

    private boolean isUnloadEnabled() {
        // Unload gets state 1 only for access mode 0.
        return currentStop.getAccessMode() == 0;
    }

    /**
     * Builds and stores a type 201 transaction for the current stop, with status 1, the device id,
     * system user and creation time; nothing is written when currentStop is null.
     */
    public final void saveDepartFromStopTransaction(LocalDateTime scanLT, Location location) {

        if (currentStop != null) {

            TransactionDTO transaction = new TransactionDTO();

            // The route is queried again by the current route id instead of using currentRoute.
            RouteDTO route = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
            transaction.setStopDto(currentStop);
            // The DTO references hold the local rows, while the id fields carry the stop's
            // original id and the route's original route id.
            transaction.setStopID(currentStop.getOriginal_id());

            transaction.setRouteDto(route);
            transaction.setRouteID(route.getOriginalRouteID());

            transaction.setType(201);
            transaction.setStatus(1);
            transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

            // Calculate time spent on stop
            TransactionDTO arrivalStopTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(route.getId(), currentStop.getId(), 200);
            // The arrival time comes from the type 200 transaction for this route and stop;
            // without one it is 0.
            long longDate1 = arrivalStopTransaction != null ? arrivalStopTransaction.getLongDate1() : 0;
            // until with MINUTES counts whole minutes only: arrival 10:05:30 and departure
            // 10:47:10 store 41. A missing arrival or a null departure time stores 0.
            transaction.setLong1(longDate1 == 0 || scanLT == null ? 0 : ABSDateUtils.fromLongToLocalDateTime(longDate1).until(scanLT, ChronoUnit.MINUTES));

            transaction.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(scanLT));
            // Latitude and longitude are stored as text only when a location was captured.
            if (location != null) {
                transaction.setString1(String.valueOf(location.getLatitude()));
                transaction.setString2(String.valueOf(location.getLongitude()));
            }
            DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
        }
    }

    public final void updateStopLinkedTransactions() {
        if (currentStop != null) {
            // Sets status 1 on every transaction linked to the current stop by its local id.
            DatabaseHelper.getInstance().getTransactionDBManager().updateStatusForAllTransactionsLinkedToStop(currentStop.getId(), 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu holds the status text item and the off-cycle customer action handled below.
        inflater.inflate(R.menu.activity_stopactions_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The stop's status description goes into the text view inside the item's action view, and
        // the off-cycle action is shown only when loading off-cycle customers is active.
        MenuItem item = (MenuItem)menu.findItem(R.id.item_text);
        if (currentStop != null){
            TextView text = (TextView) item.getActionView().findViewById(R.id.ab_text);
            text.setText(currentStop.getStatusDescription(this));
        }

        menu.findItem(R.id.action_offCycleCustomer).setVisible(RouteAssistantApp.isLoadOffCycleCustomersActive());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_offCycleCustomer) {

            // Off-cycle customers open only while no auto-sync upload is running and the current
            // route has not been exported; otherwise a toast explains why.
            if (!RouteAssistantApp.isUploadWithAutosyncInProgress()
                && !DatabaseHelper.getInstance().getRouteDbMgr().isCurrentRouteExported(RouteAssistantApp.getCurrentRouteID())){
                Intent intent;
                intent = new Intent(getApplicationContext(), OffCycleCustomerActivity.class);
                // Off-cycle mode and the calling screen are set before the new screen starts;
                // mapObjectToView sets the mode back to false when this screen is mapped again.
                RouteAssistantApp.setOffCycleMode(true);
                RouteAssistantApp.setOffCycleCalledFromActivity(TAG);
                startActivity(intent);
            }
            else
                CustomToast.showLong(getApplicationContext(), getString(R.string.msgOffCycleSyncMessage));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Gets the route's transactions with the arguments -1 and 1 and uploads them only when the
     * list is non-empty.
     */
    private void uploadTransactionsForAutoSync() {
        List<TransactionDTO> listTrans = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForRoute(RouteAssistantApp.getCurrentRouteID(), -1, 1);
        if (listTrans != null && listTrans.size() > 0) {
            // The in-progress flag is set before the upload starts; the off-cycle menu refuses to
            // open while it is set.
            RouteAssistantApp.setUploadWithAutosyncInProgress(true);

            UploadWorkerProcess.callUploadTransactionsWebService(this, taskManager, currentRoute, listTrans, false, null, true);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The task manager is created once and kept across later resumes.
        if (taskManager == null) {
            taskManager = new AsyncTaskManager();
        }
    }


    /**
     * Yes records the confirmation and captures at once; No only cancels, so the next tap asks
     * again.
     */
    private void askForCurrentCustomerPosition() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.msgCaptureGPS));
        alert.setMessage(getResources().getString(R.string.msgCurrentLocation));

        alert.setCancelable(true);
        alert.setPositiveButton(getResources().getString(R.string.msgYes), (DialogInterface.OnClickListener) (dialog, which) -> {
            dialog.dismiss();
            confirmedPositionAtCurrentCustomer = true;
            captureGPSCoordinates();
        });
        alert.setNegativeButton(getResources().getString(R.string.msgNo), (DialogInterface.OnClickListener) (dialog, which) -> dialog.cancel());

        alert.show();
    }

    /**
     * Attempt to capture the current location.
     */
    private void captureGPSCoordinates() {
        // GPSCapture receives this activity and handles the result of the location attempt itself.
        GPSCapture gpsCapture = new GPSCapture(this);

        gpsCapture.tryRetrieveCurrentLocation();

    }

    /**
     * Opens the delivery/pick-up screen that matches the number of delivery points and consumption points of the stop.
     */
    private void openDeliveryScreen() {

        // Without products to confirm for the stop only an info message is shown.
        if (!DatabaseHelper.getInstance().getDeliveryPickUpDBManager().existProductsToConfirm(currentStop.getOriginal_id(), false)) {
            Utils.showMessage(this, getString(R.string.titleInfo), getString(R.string.msgNoDeliveryPickUpProd));
        } else {

            long countOfDeliveryPoints = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().countOfDeliveryPoints(currentStop.getOriginal_id());
            long countOfConsumptionPoints = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().countOfConsumptionPoints(currentStop.getOriginal_id(), false);
            long countOfConsumptionPointWithPOV = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().sumOfConsumptionPointWithPOV(currentStop.getOriginal_id(), false);

            // Checks run in order: more than one delivery point opens the delivery point list;
            // otherwise more than one consumption point opens the consumption list for the first
            // delivery point.
            if (countOfDeliveryPoints > 1) {
                Intent intent = new Intent(getApplicationContext(), DeliveryPointsActivity.class);
                startActivity(intent);
            } else if (countOfConsumptionPoints > 1) {
                List<DeliveryPointDTO> listDeliveryPointAndStatus = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPointsAndStatus(currentStop.getOriginal_id());
                if (listDeliveryPointAndStatus != null && listDeliveryPointAndStatus.size() > 0) {
                    RouteAssistantApp.setCurrentDeliveryPointID(listDeliveryPointAndStatus.get(0).getDeliveryPointID());
                    Intent intent = new Intent(getApplicationContext(), ConsumptionPointsActivity.class);
                    startActivity(intent);
                }
            } else if (countOfConsumptionPointWithPOV >= 1) {
                List<DeliveryPointDTO> listDeliveryPointAndStatus = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPointsAndStatus(currentStop.getOriginal_id());
                if (listDeliveryPointAndStatus != null && listDeliveryPointAndStatus.size() > 0) {
                    RouteAssistantApp.setCurrentDeliveryPointID(listDeliveryPointAndStatus.get(0).getDeliveryPointID());
                    List<ConsumptionPointDTO> listConsumptionPointAndStatus = DatabaseHelper.getInstance().getDeliveryPickUpDBManager()
                            .getDepartmentConsPointAndStatus(currentStop.getOriginal_id(), RouteAssistantApp.getCurrentDeliveryPointID());
                    if (listConsumptionPointAndStatus != null && listConsumptionPointAndStatus.size() > 0) {
                        RouteAssistantApp.setCurrentConsumptionPointID(listConsumptionPointAndStatus.get(0).getId());
                        // This check is made right after the current consumption point id is set
                        // above.
                        if (DatabaseHelper.getInstance().getConsumptionPointDBManager().isConsumptionPointAlreadyPOVisited()) {
                            Intent intent = new Intent(getApplicationContext(), DeliveryProductActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), ProofOfVisitActivity.class);
                            intent.putExtra("deliveryFlow", true);
                            startActivity(intent);
                        }

                    }
                }
            } else {
                // Example: one delivery point, one consumption point and no PoV lead straight to
                // the products of the first points; if either list is empty nothing opens.
                List<DeliveryPointDTO> listDeliveryPointAndStatus = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPointsAndStatus(currentStop.getOriginal_id());
                if (listDeliveryPointAndStatus != null && listDeliveryPointAndStatus.size() > 0) {
                    RouteAssistantApp.setCurrentDeliveryPointID(listDeliveryPointAndStatus.get(0).getDeliveryPointID());
                    List<ConsumptionPointDTO> listConsumptionPointAndStatus = DatabaseHelper.getInstance().getDeliveryPickUpDBManager()
                            .getDepartmentConsPointAndStatus(currentStop.getOriginal_id(), RouteAssistantApp.getCurrentDeliveryPointID());
                    if (listConsumptionPointAndStatus != null && listConsumptionPointAndStatus.size() > 0) {
                        RouteAssistantApp.setCurrentConsumptionPointID(listConsumptionPointAndStatus.get(0).getId());
                        Intent intent = new Intent(getApplicationContext(), DeliveryProductActivity.class);
                        startActivity(intent);
                    }
                }

            }
        }
    }

    /**
     * The dialog cannot be cancelled and its only button opens the messages screen; it is placed
     * at the top centre by the window attributes set before show.
     */
    public void showNewMessagesToReplyMessage() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.msgReplyMessageTitle));

        alert.setMessage(getResources().getString(R.string.msgNewMessagesToReply));

        alert.setCancelable(false);

        alert.setNeutralButton(getResources().getString(R.string.btnView), (dialog, which) -> {
            dialog.dismiss();
            startActivity(new Intent(getApplicationContext(), MessagesActivity.class));
        });

        AlertDialog dialog = alert.create();
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlp.x = 0;   //x position
        wmlp.y = 0;   //y position
        dialog.show();
    }

    /**
     * A response equal to the CODE_OK error code starts the upload; any other answer shows a
     * toast, and a failed call is wrapped in an Exception and reported through ErrorCodes with the
     * given flag.
     */
    private void callTestAndUploadRestWebService(boolean autoSyncStop) {
        RetrofitClient.testConnection().enqueue(new AbsRetrofitCallback<String>(StopActionsActivity.this, null, false) {
            @Override
            public void onSuccessResponse(String value) {
                RaLog.d(TAG, value);
                if (value.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                    uploadTransactionsForAutoSync();
                } else {
                    CustomToast.showLong(getApplicationContext(), getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ErrorCodes.showConnectionErrorsOnTaskFail(StopActionsActivity.this, new Exception(t), autoSyncStop);
            }
        });
    }

    /**
     * Runs the same connection test over SOAP through the task manager; an exception while
     * creating or starting the task is only logged.
     */
    private void callTestAndUploadSoapWebService(boolean autoSyncStop) {
        TestConnectionWebService testConnectionTask = new TestConnectionWebService(this);

        try {
            SoapObject request = testConnectionTask.createRequest();

            taskManager.executeTask(testConnectionTask, request, null,
                    new OnAsyncTaskCompleteListener<String>() {

                        @Override
                        public void onTaskCompleteSuccess(String value) {
                            RaLog.d(TAG, value);
                            if (value.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                                uploadTransactionsForAutoSync();
                            } else {
                                CustomToast.showLong(getApplicationContext(), getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
                            }
                        }

                        @Override
                        public void onTaskFailed(Exception ex) {
                            ErrorCodes.showConnectionErrorsOnTaskFail(StopActionsActivity.this, ex, autoSyncStop);
                        }
                    });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Does nothing unless autoSyncStop is on; it closes the keyboard and picks REST or SOAP
     * according to Utils.isRestWebservice.
     */
    private void callTestAndUploadWebService() {
        if (autoSyncStop) {
            RaLog.d(TAG, "callTestAndDownloadWebService");

            Utils.closeKeyboard(currentAct);
            if (Utils.isRestWebservice()) {
                callTestAndUploadRestWebService(true); //Retrofit (Rest) Web service
            } else {
                callTestAndUploadSoapWebService(true); // KSOAP Web service
            }

        }
    }

    /**
     * Only the button stores confirmPODMsg; cancelling the dialog leaves it unset, so the notice
     * appears again on the next mapping pass.
     */
    private void showFullPaymentOnDeliveryNotice() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.titleFullPaymentOnDelivery));
        alert.setMessage(getResources().getString(R.string.msgFullPaymentOnDelivery));
        alert.setCancelable(true);

        alert.setNeutralButton(getResources().getString(R.string.yes), (DialogInterface.OnClickListener) (dialog, which) -> {
            currentStop.setConfirmPODMsg(true);
            DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
            dialog.dismiss();
        });

        alert.show();
    }


    @Override
    public void onPermissionGranted(PermissionsUtil permissionsUtil) {

        // For departure, LocationCapture receives a method reference and later calls
        // createDepartTransactionAndUploadData with the location it obtained.
        if (checkLocationPermissionAtDepart) {

            new LocationCapture(this, this::createDepartTransactionAndUploadData);

        } else {
            actionCaptureGPS();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is handed to PermissionsUtil together with the location request
        // code it expects.
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, StopActionsActivity.this, PermissionsUtil.REQUEST_LOCATION);
    }

    private boolean isDeliveryPointDefined() {
        // Looks up a delivery point for the app's current stop id; both the location pictures
        // button and its click depend on it.
        return DatabaseHelper.getInstance().getDeliveryPointDBManager().existDeliveryPointDefined(RouteAssistantApp.getCurrentStopID());
    }

    @Override
    public Object mapViewToObject() {
        // Nothing on this screen is read back into an object, so null is returned.
        return null;
    }
}
