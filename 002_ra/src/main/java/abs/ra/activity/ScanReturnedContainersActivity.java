/*
 * Lets the user record containers returned at the current stop, by typed entry or camera scan, and
 * stores each accepted code as a pickup transaction of type 213. A submitted code first passes a
 * range check. scanContainer then weighs the code's unload and pickup transactions and its
 * container and transport item records. From these it saves the code, shows a status or message,
 * or asks a yes/no question. The question's meaning waits in currentActionCallForYesNoDialog and
 * lastIDCodeScanned until actionYes or actionNo runs. Each save or undo is followed by
 * refreshData, which reloads the counter and the list.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContainerDTO;
import abs.ra.dao.ContainerTypeDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.TransportItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.PermissionsUtil;
import abs.ra.util.Utils;
import abs.ra.zxing.ZXingScannerActivity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Hosts the return-scanning screen and receives the yes/no dialog answers and the camera
 * permission callback. Scan decisions run on the UI thread; the short worker threads only pause
 * and post work back to it.
 */
public class ScanReturnedContainersActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener, PermissionsUtil.PermissionListener {

    private static final String TAG = ScanReturnedContainersActivity.class.getName();

    /**
     * These codes serve two purposes: changeStatus maps them to a status text and background, and
     * currentActionCallForYesNoDialog reuses them to tell actionYes what a confirmed dialog means.
     * There, MESSAGE_NOT_VALID means undoing a listed scan. CLEAR is used only as a status.
     */
    private static final int MESSAGE_OKAY = 1;
    private static final int MESSAGE_NOT_FOUND = 2;
    private static final int MESSAGE_ALREADY_SCANNED = 3;
    private static final int MESSAGE_NOT_VALID = 4;
    private static final int CLEAR = 5;
    private static final int MESSAGE_JUST_DELIVERED = 6;

    /**
     * Set when a question dialog is shown and cleared by actionYes or actionNo, so at most one
     * question dialog is open at a time; simple message dialogs ignore it.
     */
    private boolean isMessageShown = false;

    private TextView txtCustomerName;
    private TextView txtAccountNr;
    private TextView txtLastScannedItemValue;
    private TextView txtNoItemsScannedValue;

    private TextView scanMessage;
    private EditText etScannedID;
    private ImageView keyboardImage;
    private boolean keyboardDisplayed;

    private StopDTO currentStop;
    private RouteDTO currentRoute;
    /**
     * Code of the most recent scan handled by scanContainer; actionYes and the rescan thread act
     * on whatever value it holds when the answer arrives.
     */
    private String lastIDCodeScanned = null;
    /**
     * Container type shown in the question text; it is looked up with id 0 when no matching record
     * exists.
     */
    private ContainerTypeDTO lastContainerScannedType = null;

    private ScannedContainersAdapter scannedContainersAdapter;
    private ListView listViewScannedContainers;

    /**
     * Scans loaded in onCreate for the first list only; refreshData builds its own list and never
     * updates this field.
     */
    private List<TransactionDTO> scannedTransactions;
    /**
     * Row chosen by a long click, deleted by actionYes when the undo question is confirmed.
     */
    private TransactionDTO selectedTransactionForCancel;
    /**
     * Action for actionYes to take; it is set just before each question dialog is requested.
     */
    private int currentActionCallForYesNoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_returned_containers);

        txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
        txtAccountNr = (TextView) findViewById(R.id.txtAccountNoHeader);
        txtLastScannedItemValue = (TextView) findViewById(R.id.txtLastScannedIDValue);

        scanMessage = (TextView) findViewById(R.id.msgScanningStatus);
        etScannedID = (EditText) findViewById(R.id.txtIDCode);
        keyboardImage = (ImageView) findViewById(R.id.imageButton1);
        txtNoItemsScannedValue = (TextView) findViewById(R.id.txtItemsCounter);

        // get current stop
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        // Both records come from the ids held by RouteAssistantApp, so the current route and stop
        // must be set before this screen starts.
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        txtCustomerName.setText(currentStop.getCustomername());
        txtAccountNr.setText(String.valueOf(currentStop.getCustomerNumber()));

        // scanning by text input only for access mode 0
        etScannedID.setText(null);
        // Other access modes disable the field, which blocks typing; camera results are still
        // written into it by onActivityResult.
        etScannedID.setEnabled(currentStop.getAccessMode() == 0);

        // load scanned transactions
        scannedTransactions = DatabaseHelper
                .getInstance()
                .getTransactionDBManager()
                .getScannedReturnedContainers(currentRoute.getOriginalRouteID(), currentStop.getId(),
                        213);

        // if availed, render scanned items
        if (scannedTransactions != null && scannedTransactions.size() > 0) {
            // Builds an adapter over the loaded scans; refreshData below replaces it with a new
            // one in any case.
            initScannedTransactionListView();
        }

        // Must run before initializeActions: it assigns listViewScannedContainers, which is still
        // null here when no scans were loaded, and initializeActions registers the long-click
        // listener on it.
        refreshData();

        // register listeners for actions
        initializeActions();
    }

    /**
     * Refresh counter and list view
     */
    private void refreshData() {

        // load scanned returned containers for current route
        List<TransactionDTO> updatedScannedTransactions = DatabaseHelper
                .getInstance()
                .getTransactionDBManager()
                .getScannedReturnedContainers(currentRoute.getId(), currentStop.getId(),
                        213);

        // count items
        txtNoItemsScannedValue.setText(String.valueOf(updatedScannedTransactions.size()));

        // A new adapter is created on every refresh rather than reused, so the list shows the rows
        // of this query.
        scannedContainersAdapter = new ScannedContainersAdapter(getApplicationContext(),
                this, updatedScannedTransactions);

        listViewScannedContainers = (ListView) findViewById(R.id.transactionsList);
        listViewScannedContainers.setAdapter(scannedContainersAdapter);

        scannedContainersAdapter.transactionList = updatedScannedTransactions;
        // Posting through runOnUiThread keeps the notify on the UI thread, whichever thread called
        // refreshData.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scannedContainersAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items into top menu.
        getMenuInflater().inflate(R.menu.menu_camera_scan, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The camera item is hidden on devices that declare no camera feature.
        MenuItem miCameraScan = menu.findItem(R.id.action_camera_scan);
        miCameraScan.setVisible(isCameraAvailable());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_camera_scan) {
            // When access is granted, onPermissionGranted opens the scanner; an answer from the
            // user is routed back through onRequestPermissionsResult. The item counts as handled
            // even when no camera exists.
            if(isCameraAvailable()){
                // request for permission to access the camera
                PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_CAMERA);

            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void initializeActions() {
        // Any editor action, such as Done on the keyboard or the one fired by onActivityResult,
        // submits the trimmed text; blank text is ignored by scanAction.
        etScannedID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                scanAction(etScannedID.getText().toString().trim());
                return false;
            }
        });

        // keyboardDisplayed records the last toggle made here, not the keyboard's real state, and
        // it flips on each ACTION_DOWN.
        keyboardImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // toggle the soft keyboard
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                if (!keyboardDisplayed) {
                    Utils.showKeyboardForced(ScanReturnedContainersActivity.this);
                    keyboardDisplayed = true;
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0);
                    keyboardDisplayed = false;
                }

                // Returning false leaves the touch unconsumed. Only the down event toggles the
                // keyboard, so one tap toggles it once.
                return false;
            }
        });

        // A long click on a listed scan offers to undo it; the answer reaches actionYes with
        // MESSAGE_NOT_VALID as the action code.
        listViewScannedContainers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                currentActionCallForYesNoDialog = MESSAGE_NOT_VALID;
                selectedTransactionForCancel = (TransactionDTO) listViewScannedContainers
                        .getItemAtPosition(position);
                // The question shows the row's String2 and String1 values; for rows saved by
                // savePickUpBarcodeTransaction, String1 is the scanned code.
                showQuestionYesNoDialog(getResources().getString(R.string.msgUndoScan)
                        + " "
                        + selectedTransactionForCancel.getString2() + " "
                        + selectedTransactionForCancel.getString1());
                // Returning true consumes the long click.
                return true;
            }
        });
    }

    /**
     * Entry point for each submitted code. Blank input returns at once. Otherwise a worker thread
     * posts two UI steps: first the status is cleared and the field emptied. After a 200 ms pause,
     * the code is checked against the configured ID range and either passed to scanContainer or
     * marked MESSAGE_NOT_VALID.
     */
    private void scanAction(final String idCode) {

        if (idCode == null || idCode.trim().equals("")) {
            return;
        }

        Thread scanThread = new Thread() {
            @Override
            public void run() {
                try {

                    runOnUiThread(new Runnable() {
                        public void run() {

                            // clear status bar
                            changeStatus(CLEAR);
                            etScannedID.setText(null);
                            etScannedID.requestFocus();

                            // At this point lastIDCodeScanned still holds the code from the
                            // previous scanContainer call, because the new code is stored there
                            // only later.
                            txtLastScannedItemValue.setText(lastIDCodeScanned);
                        }
                    });
                    // The pause runs on the worker thread, so the UI is not blocked; the cleared
                    // status stays visible for about 200 ms before the result replaces it.
                    Thread.sleep(200);
                    runOnUiThread(new Runnable() {
                        public void run() {

                            // check id code for range
                            if (DatabaseHelper.getInstance().getUniqueIdConfigDBManager().isContainerInRange(idCode)) {
                                // check if container has to be scanned
                                scanContainer(idCode);

                            } else {
                                // id code not valid
                                changeStatus(MESSAGE_NOT_VALID);
                                etScannedID.setText(null);
                                etScannedID.requestFocus();
                            }
                        }
                    });

                } catch (InterruptedException e) {
                    // An interrupted pause is only logged; the second step is then never posted,
                    // so the code is not checked.
                    RaLog.e(TAG, e.getMessage());
                }
            }
        };
        scanThread.start();
    }


    /**
     * Runs on the UI thread for a code that passed the range check. Five lookups feed the
     * decision: the unload and pickup transactions found for the code,
     * getTransportItemByCodeForStop for this stop (contForCust), getTransportItemByCode (ti), and
     * the customer's container for the code (contForCustomer). The result is a saved pickup, a
     * status or message, or a question whose answer actionYes handles.
     */
    private void scanContainer(String IDCode) {
        TransactionDTO lastUploadTransaction = DatabaseHelper.getInstance().getTransactionDBManager()
                .getUnloadTransForTransportItemIDCode(IDCode);
        TransactionDTO lastPickUpTransaction = DatabaseHelper.getInstance().getTransactionDBManager()
                .getPickUpTransForTransportItemIDCode(IDCode);

        TransportItemDTO contForCust = DatabaseHelper.getInstance().getTransportItemsDBManager()
                .getTransportItemByCodeForStop(IDCode, currentStop.getId());
        TransportItemDTO ti = DatabaseHelper.getInstance().getTransportItemsDBManager()
                .getTransportItemByCode(IDCode);
        ContainerDTO contForCustomer = DatabaseHelper.getInstance().getContainerDBManager()
                .getContainerByIDCodeForCustomer(IDCode, currentStop.getCustomerID());

        // Stored before any branch, so actionYes, the rescan thread and the next scanAction see
        // this code even when nothing is saved.
        lastIDCodeScanned = IDCode;

        // With no customer container the type is queried with id 0; the just-delivered branch
        // below replaces this value before it is shown.
        lastContainerScannedType = DatabaseHelper.getInstance().getContainerTypeDBManager()
                .queryForId(contForCustomer != null ? contForCustomer.getContainerTypeID().getId() : 0L);


        //check if container is already scanned
        if (lastPickUpTransaction != null
                && (lastUploadTransaction == null || lastPickUpTransaction
                .getCreationTimestamp() > lastUploadTransaction
                .getCreationTimestamp())) {
            // A pickup newer than the unload, or a pickup with no unload, counts as already
            // scanned. Example: an unload at 900 and a pickup at 1000 give 1000 > 900, so this
            // branch returns. Equal timestamps match neither this check nor the next, and the last
            // block needs both transactions missing, so such a code only leaves the cleared
            // status.
            changeStatus(MESSAGE_ALREADY_SCANNED);
            etScannedID.setText(null);
            etScannedID.requestFocus();

            return;
        }

        // check if container is just delivered
        if (lastUploadTransaction != null
                && (lastPickUpTransaction == null || lastUploadTransaction.getCreationTimestamp() > lastPickUpTransaction
                .getCreationTimestamp())) {
            // Reached when the unload is newer or there is no pickup, for example an unload at
            // 1200 after a pickup at 1000.
            changeStatus(MESSAGE_JUST_DELIVERED);
            etScannedID.setText(null);
            etScannedID.requestFocus();


            // The unload's stop ID is compared with this stop's original ID, the same value
            // savePickUpBarcodeTransaction writes as a transaction's stop ID. Either way a Yes
            // saves a pickup, because MESSAGE_OKAY and MESSAGE_NOT_FOUND share one case in
            // actionYes; only the question text and shown type differ.
            if (currentStop.getOriginal_id() == lastUploadTransaction.getStopID()) {

                //Container was just deliverd and current customer wants to return it
                lastContainerScannedType = DatabaseHelper.getInstance().getContainerTypeDBManager()
                        .queryForId(contForCust != null ? contForCust.getContainerType().getId() : 0L);

                currentActionCallForYesNoDialog = MESSAGE_OKAY;

                showQuestionYesNoDialog(getResources().getString(
                        R.string.msgJustDelivered)
                        + ". "
                        + getResources().getString(
                        R.string.msgAreYouSureYouWantToReturn)
                        + " "
                        + lastContainerScannedType.getDescription()
                        + "?");
            } else {
                // For an unload at another stop, the type comes from ti, the item found by code
                // alone.
                lastContainerScannedType = DatabaseHelper.getInstance().getContainerTypeDBManager()
                        .queryForId(ti != null ? ti.getContainerType().getId() : 0L);

                currentActionCallForYesNoDialog = MESSAGE_NOT_FOUND;

                showQuestionYesNoDialog(getResources().getString(
                        R.string.msgThisContainerWasUnloaded)
                        + "\n"
                        + getResources().getString(
                        R.string.msgAreYouSureYouWantToReturn)
                        + " "
                        + lastContainerScannedType.getDescription()
                        + "?");
            }
            return;
        }

        // Only codes with neither an unload nor a pickup reach the remaining checks.
        if (lastUploadTransaction == null && lastPickUpTransaction == null) {
            if (contForCustomer != null) {
                // A customer container with no transport item at this stop is saved at once, with
                // no question asked; one that has such an item only gets a message.
                if (contForCust == null) {
                    // container need not be delivered (not in transport items list)
                    changeStatus(MESSAGE_OKAY);
                    etScannedID.setText(null);
                    etScannedID.requestFocus();

                    createPickUpTransaction(lastIDCodeScanned);
                } else {
                    // container is to be delivered to this stop (in transport items)
                    showSimpleMessageDialog(getResources().getString(
                            R.string.msgShouldBeDeliverToThisCustomer));
                }
            } else {
                // current container is related to another customer
                if (ti != null && ti.getStop().getCustomerID() != currentStop.getCustomerID()) {
                    // ti belongs to a stop of another customer, so the message names that stop's
                    // customer and nothing is saved.
                    showSimpleMessageDialog(getResources().getString(
                            R.string.msgShouldBeDelivered)
                            + " "
                            + ti.getStop().getCustomername()
                            + " . "
                            + getResources().getString(
                            R.string.msgCannotScan));
                } else {
                    // Reached when ti is null or belongs to this customer; a Yes saves the code
                    // anyway through actionYes.
                    currentActionCallForYesNoDialog = MESSAGE_NOT_FOUND;

                    showQuestionYesNoDialog(getResources().getString(
                            R.string.titleContainerIDNotFound)
                            + ". "
                            + getResources().getString(
                            R.string.msgDoYOuWantToAcceptTheID));
                }
            }
        }
    }

    /**
     * Builds a QuestionYesNoDialog with a warning title and the given text; while isMessageShown
     * is true the request is dropped and the open dialog stays.
     */
    private void showQuestionYesNoDialog(String message) {

        if (isMessageShown) return;

        FragmentManager fm = getFragmentManager();
        QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", message);

        questionYesNoDialog.setArguments(args);
        questionYesNoDialog.show(fm, "");

        isMessageShown = true;
    }

    /**
     * Shows information only; it neither checks nor sets isMessageShown.
     */
    private void showSimpleMessageDialog(String message) {
        FragmentManager fm = getFragmentManager();
        SimpleMessageDialog simpleMessageDialog = new SimpleMessageDialog();

        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", message);
        simpleMessageDialog.setArguments(args);

        simpleMessageDialog.show(fm, "");
    }

    /**
     * Posts the update through runOnUiThread, so it can be called from any thread; a code outside
     * the six constants leaves the status unchanged.
     */
    private void changeStatus(final int status) {
        runOnUiThread(new Runnable() {
            public void run() {

                switch (status) {
                    case MESSAGE_OKAY:
                        scanMessage.setText(getResources().getString(R.string.msgOkay));
                        scanMessage.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.tv_rounded_corners_okay));
                        break;
                    case MESSAGE_NOT_FOUND:
                        scanMessage.setText(getResources().getString(R.string.msgNotFound));
                        scanMessage.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.tv_rounded_corners_nf));
                        break;
                    case MESSAGE_ALREADY_SCANNED:
                        scanMessage.setText(getResources().getString(R.string.msgAlreadyScanned));
                        scanMessage.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.tv_rounded_corners_as));
                        break;
                    // Shares the not-found background; only the text differs.
                    case MESSAGE_NOT_VALID:
                        scanMessage.setText(getResources().getString(R.string.msgNotValid));
                        scanMessage.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.tv_rounded_corners_nf));
                        break;
                    case CLEAR:
                        scanMessage.setText(null);
                        scanMessage.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.tv_rounded_corners));
                        break;
                    // Shares the already-scanned background; only the text differs.
                    case MESSAGE_JUST_DELIVERED:
                        scanMessage.setText(getResources().getString(R.string.msgJustDelivered));
                        scanMessage.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.tv_rounded_corners_as));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Saves the pickup and removes the stop's signature transaction in one database transaction;
     * if the callable throws, both changes roll back. refreshData runs inside the transaction,
     * after both changes.
     */
    private void createPickUpTransaction(final String containerIDCode) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance()
                    .getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    savePickUpBarcodeTransaction(containerIDCode);

                    // check and delete stop's signature transaction when available
                    DatabaseHelper
                            .getInstance()
                            .getTransactionDBManager()
                            .deleteStopSignatureTransactionIfExists(currentStop.getId());

                    refreshData();

                    return null;
                }

            });
        } catch (SQLException e) {
            // A failed transaction is only logged; the user sees no message.
            RaLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds a type 213 transaction for the current stop and route, with the code in String1 and
     * the current local time as both creation time and LongDate1. Stop and route are stored by
     * their original IDs, the values scanContainer compares against. Long2 holds the code's
     * container type ID, or 0 when getContainerByIDCode finds no container.
     */
    private boolean savePickUpBarcodeTransaction(String idCode) {
        // save transaction for pick up
        TransactionDTO transactionDTO = new TransactionDTO();
        transactionDTO.setType(213);
        transactionDTO.setStatus(0);
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setStopID(currentStop.getOriginal_id());
        transactionDTO.setStopDto(currentStop);
        transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp
                .getCurrentMobileDeviceID()));
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setString1(idCode);

        ContainerDTO container = DatabaseHelper.getInstance().getContainerDBManager().getContainerByIDCode(idCode);
        if (container != null) {
            transactionDTO.setLong2(container.getContainerTypeID().getId());
        } else {
            transactionDTO.setLong2(0L);
        }

        // The row is written with status 1, replacing the 0 set above.
        transactionDTO.setStatus(1);
        // write to db
        Dao.CreateOrUpdateStatus createOrUpdateStatus = DatabaseHelper.getInstance()
                .getTransactionDBManager().createOrUpdate(transactionDTO);

        // True only when createOrUpdate reports exactly one changed row; a null status or any
        // other count gives false.
        return createOrUpdateStatus != null
                && createOrUpdateStatus.getNumLinesChanged() == 1;
    }

    /**
     * Used only from onCreate, with the scans loaded there.
     */
    private void initScannedTransactionListView() {

        // refresh list
        scannedContainersAdapter = new ScannedContainersAdapter(getApplicationContext(),
                this, scannedTransactions);

        listViewScannedContainers = (ListView) findViewById(R.id.transactionsList);
        listViewScannedContainers.setAdapter(scannedContainersAdapter);
    }

    /**
     * Acts on currentActionCallForYesNoDialog, then empties the input and clears isMessageShown so
     * the next question can be shown.
     */
    @Override
    public void actionYes() {
        switch (currentActionCallForYesNoDialog) {
            // Both codes confirm a scan: the code kept in lastIDCodeScanned is saved as a pickup.
            case MESSAGE_OKAY:
            case MESSAGE_NOT_FOUND:
                // accept scan
                createPickUpTransaction(lastIDCodeScanned);
                break;
            case MESSAGE_ALREADY_SCANNED:
                // Runs lastIDCodeScanned through scanContainer again, with the same clear, pause
                // and check steps as scanAction but without the range check.
                createAndStartThreadToScanContainers();
                break;
            // Undo of a listed scan: the long-clicked row is deleted by ID outside any
            // transaction, then the counter and list are reloaded.
            case MESSAGE_NOT_VALID:
                DatabaseHelper.getInstance().getTransactionDBManager()
                        .deleteById(selectedTransactionForCancel.getId());
                refreshData();
                break;
        }
        etScannedID.setText(null);
        etScannedID.requestFocus();

        isMessageShown = false;
    }

    private void createAndStartThreadToScanContainers() {

        Thread scanThread = new Thread() {
            @Override
            public void run() {
                try {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // clear status bar
                            changeStatus(CLEAR);
                            etScannedID.setText(null);
                            etScannedID.requestFocus();
                        }
                    });
                    // Same 200 ms pause as in scanAction, so the cleared status shows before the
                    // new result.
                    Thread.sleep(200);
                    // scan container
                    runOnUiThread(new Runnable() {
                        public void run() {
                            scanContainer(lastIDCodeScanned);
                        }
                    });

                } catch (InterruptedException e) {
                    RaLog.e(TAG, e.getMessage());
                }
            }
        };
        scanThread.start();
    }

    /**
     * The pending question is dropped; the input is emptied and isMessageShown cleared so later
     * questions can appear.
     */
    @Override
    public void actionNo() {
        etScannedID.setText(null);
        etScannedID.requestFocus();

        isMessageShown = false;
    }

    /**
     * Ignores requestCode and accepts any RESULT_OK intent, reading the code from its SCAN_RESULT
     * extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            etScannedID.setText(intent.getStringExtra("SCAN_RESULT"));
            etScannedID.selectAll();
            Utils.playScanningSound();

            // Firing IME_ACTION_DONE calls the editor action listener from initializeActions, so a
            // camera scan goes through scanAction just like typed input.
            etScannedID.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //true, if camera could be used
    public boolean isCameraAvailable(){
        // Checks only that the device declares a camera feature; permission is requested
        // separately when the menu item is used.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Called through PermissionsUtil once camera access is granted; the scanned code returns
     * through onActivityResult.
     */
    @Override
    public void onPermissionGranted(PermissionsUtil permissionsUtil) {
        //camera scan
        ZXingScannerActivity.openZXingScannerActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system's answer to PermissionsUtil together with REQUEST_CAMERA, the same
        // code passed in onOptionsItemSelected.
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_CAMERA);
    }
}
