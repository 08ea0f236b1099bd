package abs.ra.activity;

import abs.ra.R;
import abs.ra.RAUncaughtExceptionHandler;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.reading.exceptions.DeviceNotConnectedException;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.AlertCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.AlertDuration;
import com.uk.tsl.rfid.asciiprotocol.enumerations.BuzzerTone;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base activity for screens that talk to a TSL RFID reader over Bluetooth through the app-wide
 * AsciiCommander. Subclasses plug in through the do* hooks.
 */
public class TSLBluetoothDeviceActivity extends Activity {
    // Debugging
    private static final String TAG = "TSLBluetoothDeviceActivity";
    private static final boolean D = false;

    protected BluetoothAdapter mBluetoothAdapter = null;

    private BluetoothDevice mDevice = null;

    ToneGenerator toneGenerator;

    protected AlertCommand alertCommand;
    protected AlertCommand stopAlertCommand;

    protected Object reconnectThreadMonitor = new Object();


    // List of unique barcode scanned in a session
    protected HashSet<String> uniqueItemsScanned = new HashSet<>();

    protected AsciiCommander getCommander() {
        return ((RouteAssistantApp) getApplication()).getCommander();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter none of the commander, alert commands or tone generator are
        // set up, so later calls on them will fail.
        if (mBluetoothAdapter != null) {
            // Attempt to create a commander object if necessary
            if (getCommander() == null) {
                try {
                    RouteAssistantApp app = ((RouteAssistantApp) getApplication());
                    app.setCommander(new AsciiCommander(getApplicationContext()));
                } catch (Exception e) {
                    // fatalError only schedules finish(), so onCreate carries on after a failed
                    // commander creation.
                    fatalError("Unable to create AsciiCommander!");
                }
            }

            // Setup for quick success alert to device
            alertCommand = new AlertCommand();
            alertCommand.setDuration(AlertDuration.SHORT);
            alertCommand.setEnableVibrator(TriState.YES);
            alertCommand.setEnableBuzzer(TriState.YES);
            alertCommand.setTone(BuzzerTone.MEDIUM);

            stopAlertCommand = new AlertCommand();
            stopAlertCommand.setEnableVibrator(TriState.NO);
            stopAlertCommand.setEnableBuzzer(TriState.NO);

            // Tone generator on the music stream at volume 100, the maximum of its 0 to 100 range.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        }

        // Sets the handler for the calling thread, which is the UI thread when the platform calls
        // onCreate.
        Thread.currentThread().setUncaughtExceptionHandler(new RAUncaughtExceptionHandler());

    }

    /**
     * Displays a fatal error message and closes the Activity after a short delay
     */
    private void fatalError(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();

        // Wait a short time before quitting
        final Timer quitTimer = new Timer();
        // Timer runs finish() on its own thread after 1800 ms, enough time for the long toast to
        // be seen first.
        quitTimer.schedule(new TimerTask() {
            public void run() {
                finish();
                quitTimer.cancel();
            }
        }, 1800);
    }

    protected void bluetoothNotAvailableError(String message) {
        fatalError(message);
    }

    @Override
    public void onStart() {
        super.onStart();
        uniqueItemsScanned.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        uniqueItemsScanned.clear();
        // Leaving the screen always drops the reader link; a returning activity must connect
        // again.
        if (getCommander() != null) {
            getCommander().disconnect();
        }
        mDevice = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    protected void connectToDevice(String deviceAddress, boolean useThread) throws DeviceNotConnectedException {

        // Get the BluetoothDevice object
        mDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);

        if (mDevice == null || !mBluetoothAdapter.isEnabled()) {
            throw new DeviceNotConnectedException();
        }

        // connect() returns before the link is up, so the state is checked after the wait.
        getCommander().connect(mDevice);

        // sleep for 500 ms to wait for
        // the connection process to start.
        try {
            Thread.sleep(500);
            if (!getCommander().isConnected()) {
                doWhileConnecting();
            }
        } catch (InterruptedException e) {

        }

        // if the app is not connected to the device
        // throw exception
        if (!getCommander().isConnected()) {
            // An interrupted wait falls through to this check, so interruption also ends as a
            // failure unless already connected.
            throw new DeviceNotConnectedException();
        }
    }

    public void disconnectDevice() {
        mDevice = null;
        getCommander().disconnect();
        doAfterDisconnect();
    }

    public void reconnectDevice() {
        // Passes null to connect, leaving the choice of device to the commander.
        getCommander().connect(null);
    }

    protected String getBarCode(String tagID) {
        // Takes the second whitespace-separated token; a tag with one token gives null.
        String[] temp = tagID.split("\\s+");
        if (temp.length > 1) {
            return temp[1];
        }
        return null;
    }

    protected void addUniqueItemScanned(String tagID) {
        if (!uniqueItemsScanned.contains(tagID)) {
            uniqueItemsScanned.add(tagID);
        }
    }

    protected boolean isAlreadyScanned(String tagID) {

        boolean isAlreadyScanned = false;
        try {
            isAlreadyScanned = uniqueItemsScanned.contains(tagID);
            if (isAlreadyScanned) {
                getCommander().executeCommand(stopAlertCommand);
            }
        } catch (Exception e) {
            RaLog.d(TSLBluetoothDeviceActivity.class.getName(), e.getMessage(), e);
            // If the check or the stop alert fails the tag is treated as already scanned, so it is
            // not counted again.
            isAlreadyScanned = true;
        }
        return isAlreadyScanned;
    }

    protected void playSound() {
        toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 100);
    }

    protected void alertOnDevice() {
        try {
            getCommander().executeCommand(alertCommand);
        } catch (UnsupportedOperationException e) {
            RaLog.d(TSLBluetoothDeviceActivity.class.getName(), e.getMessage(), e);
        }
    }

    protected void stopAlertOnDevice() {
        try {
            getCommander().executeCommand(stopAlertCommand);
        } catch (UnsupportedOperationException e) {
            RaLog.d(TSLBluetoothDeviceActivity.class.getName(), e.getMessage(), e);
        }
    }

    // this version of the method will not wait for connection to
    // complete, it will simply connect and leave thread to properly disconnect
    protected void connectToTSLDevice() {

        // Get the preferred RFID device address
        String address = RouteAssistantApp.getDevicePreferences().getBlueToothDeviceAddress();
        // Get the BluetoothDevice object

        mDevice = mBluetoothAdapter.getRemoteDevice(address);

        // Does not wait or check the connection; callers must poll the commander themselves.
        if (mDevice != null) {
            getCommander().connect(mDevice);
        }
    }

    // this version of the method will not wait for disconnection to
    // complete, it will simply disconnects and leave thread to properly cleanup
    // with no need to wait for complete disconnection

    public void disconnectDeviceNew() {
        mDevice = null;
        getCommander().disconnect();
    }

    // Waiting thread to disconnect appropriately
    public class DisconnectingThread extends Thread {

        private long endTime;
        private boolean mustStop;

        /**
         * Constructor
         */
        public DisconnectingThread() {
            super("DISCONNECTING THREAD");
            // Gives the connection up to 5300 ms to reach CONNECTED before disconnecting.
            endTime = System.currentTimeMillis() + 5300;
        }

        /**
         * The loop spins without sleeping until it ends.
         */
        public void run() {

            // loop on commander connection with time-out
            while (endTime > System.currentTimeMillis() && !mustStop) {
                // Is the app connected yet?
                if (((RouteAssistantApp) getApplication()).getCommander().getConnectionState() == AsciiCommander.ConnectionState.CONNECTED) {
                    // disconnect commander from the device
                    disconnectDeviceNew();
                    mustStop = true;
                }

                // shortly before the time-out, disconnect silently anyway
                if (!mustStop && (endTime - System.currentTimeMillis()) <= 200) {
                    disconnectDeviceNew();
                    mustStop = true;
                }
            }
        }
    }

    // Class to make connections asynchronous

    public class TSLAsyncTaskConnecting extends AsyncTask<Void, Void, Void> {

        private long endTime;
        ProgressDialog progressDialog;

        public TSLAsyncTaskConnecting() {
            // Deadline of 5000 ms from construction, not from execution, so a delayed start
            // shortens it.
            endTime = System.currentTimeMillis() + 5000;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Poll until connected or timed out
            try {
                do {
                    doWhileConnecting();
                    Thread.sleep(500);
                } while (!((RouteAssistantApp) getApplication()).getCommander().isConnected() && ((RouteAssistantApp) getApplication()).getCommander().getConnectionState() != AsciiCommander.ConnectionState.CONNECTED && System.currentTimeMillis() < endTime);
                // Extra 200 ms after the loop ends before the result is checked on the UI thread.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                RaLog.e(TSLBluetoothDeviceActivity.TAG, "", e);
            } catch (Exception e) {
                RaLog.e(TSLBluetoothDeviceActivity.TAG, "", e);

            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            progressDialog.dismiss();

            // Success needs both isConnected and the CONNECTED state; anything else, a timeout
            // included, calls the failure hook.
            if (((RouteAssistantApp) getApplication()).getCommander().isConnected() && ((RouteAssistantApp) getApplication()).getCommander().getConnectionState() == AsciiCommander.ConnectionState.CONNECTED) {
                doAfterConnection();
            } else {
                doAfterConnectionFailed();
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(TSLBluetoothDeviceActivity.this, getResources().getString(R.string.txtTSLConnecting), getResources().getString(R.string.lblConnecting));
        }

    }

    /*
     * do after connection is successful
     */

    protected void doAfterConnection() {
    }

    /*
     * Ui thread wait until connection is complete
     */
    protected void doWhileConnecting() {
    }

    /*
     * do after disconnect - i.e resume old connection
     */
    protected void doAfterDisconnect() {
    }

    /*
     * do something after connection fails
     */
    public void doAfterConnectionFailed() {
    }

}
