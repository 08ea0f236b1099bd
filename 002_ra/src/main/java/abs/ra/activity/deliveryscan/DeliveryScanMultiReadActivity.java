/*
 * Shows a stop's garment delivery list and fills it in from a Bluetooth RFID reader in multi-read
 * mode. The reader's model posts tag messages to a handler, which drops repeats via
 * isAlreadyScanned and queues new barcodes in scannedUIs. A background ScanningThread waits until
 * reads pause for a second, then drains that queue one barcode at a time, recording a scan
 * transaction and updating the product list. Products are kept twice: garmentDeliveryProducts,
 * locked and changed on the scanning thread, and shownProducts, the copy the adapter reads on the
 * UI thread. The connection starts in onStart and is torn down in onStop, which also joins the
 * scanning thread.
 */
package abs.ra.activity.deliveryscan;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.TSLBluetoothDeviceActivity;
import abs.ra.customviews.CircularProgressBar;
import abs.ra.dao.GarmentDeliveryProduct;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.reading.rfid.InventoryModel;
import abs.ra.reading.rfid.ReadingHandler;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.util.ArrayList;
import java.util.List;

public class DeliveryScanMultiReadActivity extends TSLBluetoothDeviceActivity {

    //----------------- Views
    private TextView txtCustomerName, txtAccountNumber, txtCircleLeftToBeScanned, txtWorkingIndicator;
    /**
     * Antenna power slider; its range is 0..30, but the listener snaps anything below 2 back up to
     * 2.
     */
    private SeekBar sbPowerLevel;
    private TextView txtAntennaPower;
    private CircularProgressBar progressBarTotal;
    private RecyclerView garmentDeliveryList;
    /**
     * Only one scanning thread is kept; doAfterConnection stops the previous one before replacing
     * it, and disconnectBluetoothDevice joins it and clears this field.
     */
    private ScanningThread scanningThread;
    private Button btnReconnect;
    private ImageView connectivityIndicator, ivStatus;

    //----------------- data
    private final List<GarmentDeliveryProduct> garmentDeliveryProducts = new ArrayList<>();
    /** The adapter's copy of garmentDeliveryProducts, changed and read only on the UI thread. */
    private final List<GarmentDeliveryProduct> shownProducts = new ArrayList<>();
    /**
     * Rebuilt by populateGarmentDeliveryList over shownProducts, then only notified by
     * updateProductsList.
     */
    private GarmentDeliveryScanAdapter garmentScanAdapter;

    /**
     * FIFO queue of new barcodes, filled by the reading handler and drained by ScanningThread.
     * Adds and removes happen while holding this list's monitor.
     */
    private final List<String> scannedUIs = new ArrayList<>();

    /**
     * Both hold System.currentTimeMillis values. lastSoundTimeout throttles the beep to one per
     * 100 ms. lastItemsScannedItemTime marks the latest new tag and drives the scanning thread's
     * one-second quiet window.
     */
    private long lastSoundTimeout, lastItemsScannedItemTime;

    /**
     * Created once on first connect and reused across restarts; it is given the commander and the
     * single reading handler each time.
     */
    private InventoryModel mModel;
    private ReadingHandler readingHandler;

    /**
     * Flipped on every doWhileConnecting call so the connecting indicator blinks; starting false
     * means the first call hides it.
     */
    private boolean showConnecting;
    /**
     * Set by the connection callbacks and by the scanning thread when it finds the commander
     * disconnected; the reconnect button only acts while this is false.
     */
    private boolean readerConnected;

    /**
     * Both are loaded by ID from the app's current stop and route in initData and passed into
     * every scan transaction.
     */
    private StopDTO currentStop;
    private RouteDTO currentRoute;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_multi_read);

        // Order matters: listeners and data need the views, and refreshData needs
        // garmentDeliveryProducts loaded by initData.
        initViews();
        initListeners();
        initData();
        refreshData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop ties the reader session to the activity
        // being visible.
        configureCommanderAndStartConnectingThread();
    }

    @Override
    public void onStop() {
        disconnectBluetoothDevice();
       super.onStop();
    }


    private void initViews() {
        txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
        txtAccountNumber = findViewById(R.id.txtAccountNoHeader);
        txtCircleLeftToBeScanned = findViewById(R.id.txtCircleLeftToBeScanned);
        garmentDeliveryList = findViewById(R.id.garmentDeliveryList);
        progressBarTotal = findViewById(R.id.progressBarTotal);
        ivStatus = findViewById(R.id.ivStatus);
        connectivityIndicator = findViewById(R.id.connectivityIndicator);
        txtWorkingIndicator = findViewById(R.id.txtWorkingIndicator);
        sbPowerLevel = findViewById(R.id.sbPowerLevel);
        sbPowerLevel.setMax(30);
        txtAntennaPower = findViewById(R.id.txtAntennaPower);
        btnReconnect = findViewById(R.id.btnReconnect);
        initGarmentDeliveryRecyclerView();
    }

    private void initListeners() {
        sbPowerLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Setting the progress inside its own change callback calls this method again with
                // 2, so the label ends up showing the clamped value.
                if (progress < 2) {
                    seekBar.setProgress(2);
                    txtAntennaPower.setText(getString(R.string.txtAntennaPower, 2));
                } else {
                    txtAntennaPower.setText(getString(R.string.txtAntennaPower, progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Power is saved and sent to the reader only when the drag ends, not on every
                // intermediate progress change.
                RouteAssistantApp.getDevicePreferences().setAntennaPower(seekBar.getProgress());
                setOutputPower();
            }
        });
        btnReconnect.setOnClickListener(v -> {
            // Hiding the button first stops repeated taps from starting several connection
            // attempts at once.
            if (!readerConnected) {
                v.setVisibility(View.GONE);
                configureCommanderAndStartConnectingThread();
            }
        });
    }

    private void initGarmentDeliveryRecyclerView() {
        garmentDeliveryList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        garmentDeliveryList.setLayoutManager(layoutManager);
        garmentDeliveryList.addItemDecoration(new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL));
        garmentDeliveryList.setItemAnimator(new DefaultItemAnimator());
    }


    private void initData() {
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        garmentDeliveryProducts.addAll(DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getGarmentDeliveryProducts());
        DeliveryScanHelper.sortProductList(garmentDeliveryProducts);
        txtCustomerName.setText(currentStop.getCustomername());
        txtAccountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));
        // This programmatic setProgress fires onProgressChanged with fromUser false, so only the
        // label updates; nothing is saved or sent here.
        sbPowerLevel.setProgress(DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences().getAntennaPower());

    }

    private void refreshProgress() {
        // Reads shownProducts, so call it only on the UI thread.
        int totalNumberOfToBeDelivered = DeliveryScanHelper.getTotalNumberOfToBeDelivered(shownProducts);
        int numberOfScannedItems = DeliveryScanHelper.getNumberOfScannedItems(shownProducts);
        if (totalNumberOfToBeDelivered == 0) {
            progressBarTotal.setProgressWithAnimation(0);
        } else {
            // Example: 3 scanned out of 12 to deliver gives 3f / 12 * 100 = 25 percent.
            float percent = ((float) numberOfScannedItems / totalNumberOfToBeDelivered) * 100;
            progressBarTotal.setProgressWithAnimation(percent);
        }

        // Also true when nothing is to be delivered (0 >= 0), so an empty list shows the status
        // icon at once. Nothing in this activity makes the circle visible again once it is hidden.
        if (numberOfScannedItems >= totalNumberOfToBeDelivered) {
            progressBarTotal.setVisibility(View.INVISIBLE);
            txtCircleLeftToBeScanned.setVisibility(View.INVISIBLE);
            ivStatus.setVisibility(View.VISIBLE);
        }
        txtCircleLeftToBeScanned.setText(String.valueOf(DeliveryScanHelper.getNumberLeftToScan(shownProducts)));
    }

    private void refreshData() {
        populateGarmentDeliveryList();
        refreshProgress();
        txtCircleLeftToBeScanned.setText(String.valueOf(DeliveryScanHelper.getNumberLeftToScan(shownProducts)));
    }

    private void populateGarmentDeliveryList() {
        // Runs from onCreate, before onStart starts any scanning thread, so no other thread
        // touches garmentDeliveryProducts yet.
        shownProducts.clear();
        shownProducts.addAll(garmentDeliveryProducts);
        garmentScanAdapter = new GarmentDeliveryScanAdapter(shownProducts);
        garmentDeliveryList.setAdapter(garmentScanAdapter);
    }

    private void configureCommanderAndStartConnectingThread() {
        String blueToothDeviceAddress =RouteAssistantApp.getDevicePreferences().getBlueToothDeviceAddress();
        // Without multi-read enabled and a non-blank device address, no commander, model or
        // connection is set up at all.
        if (!RouteAssistantApp.getDevicePreferences().isMultiread() || blueToothDeviceAddress == null
                || blueToothDeviceAddress.trim().isEmpty()) {
            return;
        }

        AsciiCommander commander = getCommander();
        // Add the LoggerResponder - this simply echoes all lines received from the reader to the log
        // useful for seeing whats going on
        commander.addResponder(new LoggerResponder());

        // Add a synchronous responder to handle synchronous commands
        commander.addSynchronousResponder();

        if (mModel == null) {
            mModel = new InventoryModel();
        }

        mModel.setCommander(getCommander());
        mModel.setHandler(getScannerHandler());
        mModel.setEnabled(true);

        // When the Bluetooth adapter is off, nothing connects and no failure callback is triggered
        // from here.
        if (mBluetoothAdapter.isEnabled()) {
            connectToTSLDevice();
            new TSLAsyncTaskConnecting().execute();
        }

    }

    private void disconnectBluetoothDevice() {
        // Disabling the model and clearing its handler first stops new tag messages from queueing
        // barcodes while the thread is being shut down.
        if (mModel != null) {
            mModel.setEnabled(false);
            mModel.setHandler(null);
        }

        // Stop the ScanningThread
        if (scanningThread != null) {
            scanningThread.setShouldStop();
            try {
                synchronized (scannedUIs) {
                    scannedUIs.notifyAll();
                }
                // Joining can take up to a second, because the thread may be in its idle sleep
                // when shouldStop is set.
                scanningThread.join();
            } catch (InterruptedException ignored) {
            }
            scanningThread = null;
        }
        // Any barcodes still queued are discarded, not processed.
        scannedUIs.clear();

        // Disconnect
        if (RouteAssistantApp.getDevicePreferences().isMultiread() &&
                RouteAssistantApp.getDevicePreferences().getBlueToothDeviceAddress() != null) {
            // A live connection is closed directly, while an attempt still in progress is
            // cancelled on a separate DisconnectingThread.
            if (getCommander().getConnectionState() == AsciiCommander.ConnectionState.CONNECTED) {
                disconnectDeviceNew();
            } else if (getCommander().getConnectionState() == AsciiCommander.ConnectionState.CONNECTING) {
                // Cancel the thread that is connecting
                DisconnectingThread disconnectingThread = new DisconnectingThread();
                disconnectingThread.start();

            }
        }
    }

    @Override
    protected void doWhileConnecting() {
        runOnUiThread(() -> {
            // Update display
            if (showConnecting) {
                connectivityIndicator.setVisibility(View.VISIBLE);
                txtWorkingIndicator.setVisibility(View.VISIBLE);
                txtWorkingIndicator.setText(getResources().getString(R.string.lblConnecting));
                showConnecting = false;
            } else {
                connectivityIndicator.setVisibility(View.INVISIBLE);
                txtWorkingIndicator.setVisibility(View.INVISIBLE);
                showConnecting = true;
            }
        });
    }

    @Override
    protected void doAfterConnection() {
        readerConnected = true;

        // Stop any existing thread
        if (scanningThread != null && !scanningThread.isInterrupted()) {
            scanningThread.setShouldStop();
            scanningThread.interrupt();
        }
        // Clearing this lets tags seen before a reconnect be accepted again in the new session.
        uniqueItemsScanned.clear();

        scanningThread = new ScanningThread();
        scanningThread.setPriority(Thread.MAX_PRIORITY);
        scanningThread.start();

        runOnUiThread(() -> {
            sbPowerLevel.setEnabled(true);
            connectivityIndicator.setVisibility(View.VISIBLE);
            btnReconnect.setVisibility(View.GONE);
            txtWorkingIndicator.setText(getResources().getString(R.string.lblConnected));
            txtWorkingIndicator.setVisibility(View.VISIBLE);
            // Alerting then stopping at once gives the reader a short signal that the connection
            // is up.
            alertOnDevice();
            stopAlertOnDevice();

            // Runs inside the posted block, so it happens after mModel has been configured in
            // configureCommanderAndStartConnectingThread.
            setOutputPower();
        });
    }

    @Override
    public void doAfterConnectionFailed() {
        readerConnected = false;
        // Touches views directly, so callers must invoke it on the UI thread.
        btnReconnect.setVisibility(View.VISIBLE);
        txtWorkingIndicator.setVisibility(View.GONE);
        connectivityIndicator.setVisibility(View.VISIBLE);
        sbPowerLevel.setEnabled(false);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.txtCheckStatus), Toast.LENGTH_LONG).show();
    }


    private void setOutputPower() {
        // Takes the value from the in-memory preferences, which the slider has already updated,
        // then persists the same object.
        mModel.getCommand().setOutputPower(RouteAssistantApp.getDevicePreferences().getAntennaPower());
        mModel.updateConfiguration();
        DatabaseHelper.getInstance().getDevicePreferencesDbManager().update(RouteAssistantApp.getDevicePreferences());
    }

    /**
     * @return the handler that queues newly read tags for processing
     */
    private ReadingHandler getScannerHandler() {
        // Built once and reused, so every call to mModel.setHandler gets the same instance.
        if (readingHandler == null) {
            readingHandler = new ReadingHandler<DeliveryScanMultiReadActivity>(this) {
                @Override
                public void handleMessage(Message msg, DeliveryScanMultiReadActivity thisActivity) {

                    switch (msg.what) {
                        // Only messages with what equal to 2 are handled; everything else falls
                        // through and is ignored.
                        case 2: {
                            String epc = (String) msg.obj;
                            if (epc == null) {
                                return;
                            }
                            // Only payloads starting with "EPC:" are turned into barcodes; any
                            // other string is dropped.
                            if (epc.startsWith("EPC:")) {
                                String barCode = getBarCode(epc);

                                if (!isAlreadyScanned(barCode)) {
                                    // Set before the barcode is queued, so the scanning thread
                                    // keeps waiting while tags are still arriving.
                                    lastItemsScannedItemTime = System.currentTimeMillis();
                                    synchronized (scannedUIs) {
                                        runOnUiThread(() -> {
                                            txtWorkingIndicator.setText(getResources().getString(R.string.lblReading));
                                            txtWorkingIndicator.setVisibility(View.VISIBLE);
                                        });
                                        scannedUIs.add(barCode);
                                    }
                                    if (RouteAssistantApp.getDevicePreferences().isSoundNotification()) {
                                        // Example: new tags at 1000 and 1050 ms beep only once,
                                        // while one at 1150 ms beeps again, since 150 is greater
                                        // than 100.
                                        if ((System.currentTimeMillis() - lastSoundTimeout) > 100) {
                                            playSound();
                                            lastSoundTimeout = System.currentTimeMillis();
                                        }
                                    }
                                    addUniqueItemScanned(barCode);
                                }
                            }
                        }
                        break;
                    }
                }
            };
        }
        return readingHandler;
    }

    void createTransactionIfValid(String barCode) {

        // Runs on the scanning thread. It returns quietly, with no transaction, for a bad length,
        // an unknown garment for this customer, or a barcode that already has a delivery-scan
        // transaction.
        if (!DeliveryScanHelper.isIDCodeLengthValid(barCode)) {
            return;
        }

        GarmentIDDTO garment = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCode(barCode, currentStop.getCustomerID(), true);
        if (garment == null) {
            return;
        }

        if (DatabaseHelper.getInstance().getTransactionDBManager().getDeliveryScanTransactionByIDCode(barCode) != null) {
            return;
        }


        WearerInventoryDTO wearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getWearerInventoryById(garment.getWearerInventoryID());

        boolean isValid;
        synchronized (garmentDeliveryProducts) {
            // Checked against garmentDeliveryProducts under its lock, so each scan sees every
            // earlier scan's update. Unexpected items are still recorded, just flagged invalid.
            isValid = DeliveryScanHelper.isScanExpected(garmentDeliveryProducts, wearerInventory);
        }

        DeliveryScanHelper.createScanTransaction(currentRoute, currentStop, barCode, wearerInventory, isValid);

        // A null wearer inventory still triggers a re-sort and UI refresh, with no item added.
        updateProductsList(wearerInventory);
    }

    private void updateProductsList(WearerInventoryDTO wearerInventory) {
        // This runs on the scanning thread, so the list is changed under its own lock and the next
        // scan's check sees it at once. The adapter's copy is replaced and notified on the UI thread.
        List<GarmentDeliveryProduct> sortedProducts;
        synchronized (garmentDeliveryProducts) {
            if (wearerInventory != null) {
                DeliveryScanHelper.addScannedItemToList(wearerInventory, garmentDeliveryProducts);
            }
            DeliveryScanHelper.sortProductList(garmentDeliveryProducts);
            // Snapshot taken inside the lock, so the UI thread copies a stable list and never
            // reads garmentDeliveryProducts itself.
            sortedProducts = new ArrayList<>(garmentDeliveryProducts);
        }
        runOnUiThread(() -> {
            shownProducts.clear();
            shownProducts.addAll(sortedProducts);
            garmentScanAdapter.notifyDataSetChanged();
            refreshProgress();
        });
    }

    //-------------------------- inner classes
    private class ScanningThread extends Thread {
        /**
         * Volatile so that setShouldStop, called from another thread, is seen on the next loop
         * check.
         */
        private volatile boolean shouldStop;

        ScanningThread() {
            super("SCANNING THREAD");
        }

        @Override
        public void run() {
            while (!shouldStop) {
                // While a tag arrived less than 1000 ms ago, the thread only shows the reading
                // status. Example: last tag at 5000 ms, so it waits at 5600 ms and starts
                // processing from 6000 ms.
                if (!scannedUIs.isEmpty() && (System.currentTimeMillis() - lastItemsScannedItemTime) < 1000) {
                    runOnUiThread(() -> {
                        txtWorkingIndicator.setText(getResources().getString(R.string.lblReading));
                        txtWorkingIndicator.setVisibility(View.VISIBLE);
                    });
                } else if (!scannedUIs.isEmpty()) {
                    runOnUiThread(() -> {
                        txtWorkingIndicator.setText(getResources().getString(R.string.lblProcessing));
                        txtWorkingIndicator.setVisibility(View.VISIBLE);
                    });
                    String barCode;
                    synchronized (scannedUIs) {
                        // One barcode per pass, removed from the head so barcodes are handled in
                        // read order.
                        barCode = scannedUIs.remove(0);
                    }
                    createTransactionIfValid(barCode);
                } else {
                    runOnUiThread(() -> {
                        txtWorkingIndicator.setText(getResources().getString(R.string.lblConnected));
                        txtWorkingIndicator.setVisibility(View.VISIBLE);
                        btnReconnect.setVisibility(View.GONE);
                    });

                    // Only checked when the queue is empty, so a dropped connection goes unnoticed
                    // while barcodes are still being processed.
                    if (!getCommander().isConnected()) {
                        readerConnected = false;
                        runOnUiThread(() -> {
                            btnReconnect.setVisibility(View.VISIBLE);
                            txtWorkingIndicator.setVisibility(View.GONE);
                            sbPowerLevel.setEnabled(false);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.txtCheckStatus), Toast.LENGTH_LONG).show();
                        });
                        // Interrupting itself makes the following sleep throw at once, which
                        // breaks the loop and ends the thread.
                        Thread.currentThread().interrupt();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt during sleep, from here or from doAfterConnection, ends the
                        // thread even if shouldStop is still false.
                        break;
                    }
                }
            }
        }

        /**
         * Only takes effect at the next loop check; it does not interrupt a sleep or a transaction
         * in progress.
         */
        void setShouldStop() {
            shouldStop = true;
        }
    }


}
