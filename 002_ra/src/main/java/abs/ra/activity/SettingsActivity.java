/*
 * Settings screen that loads the stored device preferences into its widgets, lets an edit-mode
 * user change them, and writes them back to the database. The options menu drives the flow: save
 * validates the required fields and then checks the plant and PDA codes, test connection saves
 * first and then calls the REST or SOAP test service, and cancel returns to login. When the plant
 * or PDA code changes, or the user asks to empty the database, a yes/no dialog is shown; the
 * shared optionForDialogYesNo field tells actionYes which of the two it is answering. When the
 * UHFREADER module is present, extra widgets let the user pick a bonded Bluetooth reader, a reader
 * type and an antenna power.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.BlueToothDevice;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.ExportDatabaseDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.helpers.ExportingDatabaseTask;
import abs.ra.reading.rfid.InventoryModel;
import abs.ra.util.CustomToast;
import abs.ra.util.DeviceUuidFactory;
import abs.ra.util.InputFilterMinMax;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.rest.TestConnectionWs;
import abs.ra.webservices.soap.TestConnectionWebService;

import android.app.Activity;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

/**
 * Implements the yes/no dialog listener so that both confirmation dialogs shown here call back
 * into actionYes and actionNo.
 */
public class SettingsActivity extends BasicActivity implements
        QuestionYesNoDialog.QuestionYesNoDialogListener {

    /**
     * Intent extra key the caller uses to pass ACCESS_MODE_VIEW or ACCESS_MODE_EDIT; every enable
     * check in this class compares accessMode against ACCESS_MODE_EDIT.
     */
    public static final String PARAM_ACCESS_MODE = "PARAM_ACCESS_MODE";
    public static final int ACCESS_MODE_VIEW = 1;
    public static final int ACCESS_MODE_EDIT = 2;

    private static final String TAG = SettingsActivity.class.getName();

    /**
     * Values for optionForDialogYesNo; they mark which confirmation the single shared yes/no
     * dialog callback is answering.
     */
    private static final int OPTION_EMPTY_DB = 1;
    private static final int OPTION_CHANGE_DEVICE_IDENTIFICATION = 2;

    private EditText editHostIP;
    private EditText editPort;
    private EditText editPlantCode;
    private EditText editPDACode;
    private EditText editCustomPath;

    private Switch switchWsType;
    private Switch switchCustomWebPath;
    private Switch switchSecureConnection;
    private Switch switchDebugMode;
    private Switch uhfScanMultiRead;
    private Button btnEmptyDB;
    private Button btnExportDB;
    private CheckBox onSiteSoilCheck;

    private Spinner uhfDeviceSpinner;
    private Spinner uhfDeviceTypeSpinner;
    private CheckBox soundNotificationCb;
    private CheckBox scanMultiReadAllCustomersCB;
    private ArrayAdapter<String> uhfTypeAdapter;
    /**
     * Holds the Bluetooth reader choices; position 0 is always a "None" entry with a null address,
     * followed by bonded devices and any unbonded devices the receiver reports.
     */
    private ArrayAdapter<BlueToothDevice> mNewDevicesArrayAdapter;

    /* UHF Scanning */
    private int mPowerLevel = 30;
    private TextView txtAntennaPower;
    private SeekBar antennaPowerSeekBar;
    private InventoryModel mModel;

    private BluetoothAdapter mBtAdapter;
    private BroadcastReceiver mReceiver;
    /**
     * Set by getBluetoothDevices to true only when an adapter exists and its bonded set is
     * non-null; setAccessMode reads it to decide whether the multi-read switch may be enabled.
     */
    private boolean deviceHasBluetooth;

    /**
     * Created lazily in onResume, so the SOAP test call expects the activity to have been resumed
     * at least once.
     */
    private AsyncTaskManager taskManager;

    /* Parameters */
    private String initialPlantCode;
    private String initialPDACode;

    /**
     * Written just before a QuestionYesNoDialog is shown and read in actionYes, so only the most
     * recently shown dialog's option is applied.
     */
    private int optionForDialogYesNo;

    /**
     * Each required EditText is mapped to the message shown when it is empty. It is filled in
     * createRequiredFieldsMap and checked before saving, both from the menu and again after the
     * identification change is confirmed.
     */
    private Map<EditText, String> requiredFields;

    private DevicePreferences devicePreferences;

    /**
     * Stays ACCESS_MODE_VIEW when the intent has no extras. A bundle that lacks the key yields 0,
     * which matches neither mode: the edit-only fields stay disabled, and onPrepareOptionsMenu
     * does not hide the save item.
     */
    private int accessMode = ACCESS_MODE_VIEW;

    private View itemIdentification;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            // The base class takes the layout id. setAccessMode below reads the view fields
            // assigned in init, so they must already be set when this call returns.
            super.onCreate(savedInstanceState, R.layout.activity_settings);

            /* RECEIVED PARAMETERS FROM ACTIVITY */
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                accessMode = extras.getInt(PARAM_ACCESS_MODE);
            }

            /* SET ACCESS RIGHTS ON FIELDS DEPENDING ON ACCESS MODE */
            setAccessMode();

            // Runs after setAccessMode, so the UHF widgets' enabled states computed here, which
            // also depend on the stored multi-read flag, override the plain access-mode values set
            // there.
            mapObjectToViewForDeviceIdentification();
        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start SettingsActivity", e);
        }

    }

    @Override
    public void initListeners() {

        // enable/disable edit custom path and mark it as required if is ON
        switchCustomWebPath.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // When the switch is turned off, the path text is cleared so that mapViewToObject
            // stores an empty custom path and not a stale one.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editCustomPath.setEnabled(true);
                    editCustomPath.setHint(R.string.requiredFieldRed);
                } else {
                    editCustomPath.setText(null);
                    editCustomPath.setHint("Custom web ic_service path is disabled");
                    editCustomPath.setEnabled(false);
                }

            }

        });

        btnEmptyDB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                QuestionYesNoDialog dialog = new QuestionYesNoDialog();

                // just show not uploaded message in case there are some pending transactions
                boolean existsTransactionsToUpload = DatabaseHelper.getInstance().getTransactionDBManager()
                        .existsTransactionsReadyToUpload();
                // The warning about transactions not yet uploaded is added only when the
                // transaction manager reports pending ones; otherwise the message is just the
                // erase prompt.
                String message = getString(R.string.msgEraseDB)
                        + (existsTransactionsToUpload ? "\n \n" + getString(R.string.msgTransactionsNotUploaded) : "");

                Bundle b = new Bundle();
                b.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
                b.putString("PARAM_MESSAGE", message);
                dialog.setArguments(b);
                // Must be set before show so that actionYes takes the empty-database branch when
                // the user confirms.
                optionForDialogYesNo = OPTION_EMPTY_DB;
                dialog.show(fm, "");
            }
        });

        btnExportDB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                String message = getResources().getString(R.string.txtInsertPassForDB);
                // The export dialog gets a prompt asking for a password; the export itself starts
                // in startExportingDatabase with the password that is passed to it.
                ExportDatabaseDialog dialog = new ExportDatabaseDialog();

                Bundle b = new Bundle();
                b.putString("PARAM_TITLE", getString(R.string.titleInfo));
                b.putString("PARAM_MESSAGE", message);
                dialog.setArguments(b);
                dialog.show(fm, "");
            }
        });

        // All UHF listeners and the Bluetooth receiver are set up only with the UHFREADER module;
        // without it, the UHF fields are never assigned and stay null.
        if (RouteAssistantApp.hasModule("UHFREADER")) {

            uhfScanMultiRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning multi-read on enables the reader widgets and refills both adapters.
                    // Turning it off resets each adapter to a single "None" entry, so a save then
                    // stores type position 0 and a null Bluetooth address.
                    if (isChecked) {
                        uhfDeviceTypeSpinner.setEnabled(true);
                        uhfDeviceSpinner.setEnabled(true);
                        antennaPowerSeekBar.setEnabled(true);
                        soundNotificationCb.setEnabled(true);
                        scanMultiReadAllCustomersCB.setEnabled(true);

                        populateTSLTypes();
                        populateBluetoothReaders();
                    } else {
                        uhfDeviceTypeSpinner.setEnabled(false);
                        uhfDeviceSpinner.setEnabled(false);
                        antennaPowerSeekBar.setEnabled(false);
                        soundNotificationCb.setEnabled(false);
                        scanMultiReadAllCustomersCB.setEnabled(false);

                        uhfTypeAdapter.clear();
                        uhfTypeAdapter.add(getResources().getString(R.string.txtNone));

                        mNewDevicesArrayAdapter.clear();
                        mNewDevicesArrayAdapter.add(new BlueToothDevice(getResources().getString(R.string.txtNone),
                                null));
                    }
                }
            });

            uhfDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

                    // Position 0 is the "None" placeholder, so the power bar is enabled only for a
                    // real device and only in edit mode.
                    if (position > 0) {
                        boolean isEditMode = (accessMode == ACCESS_MODE_EDIT);

                        antennaPowerSeekBar.setEnabled(isEditMode);
                    } else {
                        antennaPowerSeekBar.setEnabled(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                }
            });

            // Progress runs from 0 to 28, and the offset of 2 maps it to 2 to 30 dBm. For example,
            // progress 18 sets mPowerLevel to 20 and shows 20 followed by the dBm suffix; the
            // loader subtracts 2 to go the other way.
            SeekBar.OnSeekBarChangeListener antennaSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // seek bar progress is offset by 2
                    updatePowerSetting((progress + 2));

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

            antennaPowerSeekBar.setOnSeekBarChangeListener(antennaSeekBarListener);

            // Create a BroadcastReceiver for ACTION_FOUND
            mReceiver = new BroadcastReceiver() {
                // Handles both registered actions; only ACTION_FOUND changes the list, and the
                // discovery-finished action adds nothing.
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Add the name and address to an array adapter to show in a ListView
                        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                            // Bonded devices are skipped here because getBluetoothDevices already
                            // added them from the bonded set, which keeps the list free of
                            // duplicates.
                            mNewDevicesArrayAdapter.add(new BlueToothDevice(device.getName(), device.getAddress()));
                        }
                    }
                    else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                    }
                }
            };
            // Register the BroadcastReceiver
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // The same receiver object is registered once per filter, and onDestroy unregisters it
            // once; both registrations exist only when the UHFREADER module is present.
            registerReceiver(mReceiver, filter); // Don't forget to unregister during onDestroy

            IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, filter2); // Don't forget to unregister during onDestroy
        }

    }

    /**
     * Clears the adapter and reloads it through getBluetoothDevices, so the list restarts with the
     * "None" entry followed by the current bonded devices. Re-setting the adapter makes the
     * spinner show the rebuilt list.
     */
    private void populateBluetoothReaders() {
        mNewDevicesArrayAdapter.clear();

        getBluetoothDevices();

        uhfDeviceSpinner.setAdapter(mNewDevicesArrayAdapter);

    }

    /**
     * The order of these two entries defines the numbers stored as UhfTagReaderType: position 0 is
     * the 1128 type and position 1 the 1166 type.
     */
    private void populateTSLTypes() {
        uhfTypeAdapter.clear();

        uhfTypeAdapter.add(getResources().getString(R.string.typeTSL1128));
        uhfTypeAdapter.add(getResources().getString(R.string.typeTSL1166));

    }

    /**
     * Builds a warning dialog that reports a successful export followed by the given paths text,
     * each part separated by blank lines.
     */
    private void showMessageDialog(String pathExportedFiles) {
        FragmentManager fm = getFragmentManager();
        SimpleMessageDialog dialog = new SimpleMessageDialog();
        String message = getString(R.string.msgExportDBOk) + " \n\n" + " PATHS: \n\n" + pathExportedFiles.toString()
                + "\n\n";
        Bundle b = new Bundle();
        b.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        b.putString("PARAM_MESSAGE", message);
        dialog.setArguments(b);
        dialog.show(fm, "");
    }

    @Override
    public void init() {

        editHostIP = (EditText) findViewById(R.id.editHostIP);
        // The LengthFilter set just below caps the port text at five characters, so
        // Integer.parseInt in mapViewToObject cannot overflow an int.
        editPort = (EditText) findViewById(R.id.editPort);

        /* Restrict Port number's range to [0, 65535] -- Add LengthFilter to avoid overflow */
        editPort.setFilters(new InputFilter[] {
            new InputFilterMinMax(this, String.valueOf(0), String.valueOf(65535)),
                new InputFilter.LengthFilter(5) });

        switchWsType = (Switch) findViewById(R.id.switchWsType);
        switchCustomWebPath = (Switch) findViewById(R.id.switchCustomWebPath);
        switchSecureConnection = (Switch) findViewById(R.id.switchSecureConnection);
        editCustomPath = (EditText) findViewById(R.id.editCustomPath);
        editPlantCode = (EditText) findViewById(R.id.editPlantCode);
        // Plant and PDA codes are forced to capitals as they are typed; the later change check
        // compares them with case-sensitive equals.
        Utils.forceCapitalLetters(editPlantCode);
        editPDACode = (EditText) findViewById(R.id.editPDACode);
        Utils.forceCapitalLetters(editPDACode);
        switchDebugMode = (Switch) findViewById(R.id.switchDebugMode);
        btnEmptyDB = (Button) findViewById(R.id.btnEmptyDB);
        btnExportDB = (Button) findViewById(R.id.btnExportDB);

        // The soil-scan checkbox is always looked up, even when the module is missing and it is
        // hidden, so onSiteSoilCheck is never null for the UHF code that sets it unconditionally.
        onSiteSoilCheck = (CheckBox) findViewById(R.id.onSiteSoilCheck);
        onSiteSoilCheck.setVisibility(
                RouteAssistantApp.hasModule("ROUTEASSISTANTSOILSCAN") ? View.VISIBLE : View.GONE);

        if (RouteAssistantApp.hasModule("UHFREADER")) {
            uhfScanMultiRead = (Switch) findViewById(R.id.switchMultiReadYN);
            uhfDeviceSpinner = (Spinner) findViewById(R.id.uhfAddressSpinner);
            uhfDeviceTypeSpinner = (Spinner) findViewById(R.id.uhfTypeSpinner);
            uhfTypeAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item);
            mNewDevicesArrayAdapter = new ArrayAdapter<BlueToothDevice>(this, android.R.layout.simple_spinner_item);

            antennaPowerSeekBar = (SeekBar) findViewById(R.id.seekBarMaxPower);
            txtAntennaPower = (TextView) findViewById(R.id.txtValueMaxPowerAntenna);
            soundNotificationCb = (CheckBox) findViewById(R.id.soundNotificationCb);
            scanMultiReadAllCustomersCB = (CheckBox) findViewById(R.id.scanMultiReadAllCustomersCB);
        } else {
            // Without the UHF module, the whole identification block is hidden; the UHF widget
            // fields are left unassigned.
            itemIdentification = findViewById(R.id.item_identification);
            itemIdentification.setVisibility(View.GONE);
        }

        createRequiredFieldsMap();
    }

    /**
     * Enables or disables every editable widget from accessMode alone; the UHF and soil-scan
     * widgets are touched only when their module is present, because otherwise some of those
     * fields are null.
     */
    private void setAccessMode() {

        editHostIP.setEnabled(accessMode == ACCESS_MODE_EDIT);
        editPort.setEnabled(accessMode == ACCESS_MODE_EDIT);
        editPort.setEnabled(accessMode == ACCESS_MODE_EDIT);
        switchWsType.setEnabled(accessMode == ACCESS_MODE_EDIT);
        switchCustomWebPath.setEnabled(accessMode == ACCESS_MODE_EDIT);
        switchSecureConnection.setEnabled(accessMode == ACCESS_MODE_EDIT);

        editPlantCode.setEnabled(accessMode == ACCESS_MODE_EDIT);
        editPDACode.setEnabled(accessMode == ACCESS_MODE_EDIT);
        switchDebugMode.setEnabled(accessMode == ACCESS_MODE_EDIT);
        btnEmptyDB.setEnabled(accessMode == ACCESS_MODE_EDIT);
        btnExportDB.setEnabled(accessMode == ACCESS_MODE_EDIT);

        if (RouteAssistantApp.hasModule("UHFREADER")) {
            uhfDeviceTypeSpinner.setEnabled(accessMode == ACCESS_MODE_EDIT);
            antennaPowerSeekBar.setEnabled(accessMode == ACCESS_MODE_EDIT);
            uhfDeviceSpinner.setEnabled(accessMode == ACCESS_MODE_EDIT);
            soundNotificationCb.setEnabled(accessMode == ACCESS_MODE_EDIT);

            /* uhfScanMultiRead should be disabled if bluetooth is not available */
            uhfScanMultiRead.setEnabled(accessMode == ACCESS_MODE_EDIT && deviceHasBluetooth);
        }

        if (RouteAssistantApp.hasModule("ROUTEASSISTANTSOILSCAN")) {
            onSiteSoilCheck.setEnabled(accessMode == ACCESS_MODE_EDIT);
        }
    }

    /**
     * Loads the stored preferences into the connection and identification fields and records the
     * initial plant and PDA codes. With no stored row, the fields keep their layout defaults and
     * both initial codes stay null.
     */
    @Override
    public void mapObjectToView() {
        devicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();

        if (devicePreferences != null) {
            editHostIP.setText(devicePreferences.getHostIP());
            editPort.setText(Integer.toString(devicePreferences.getPortNumber()));
            switchWsType.setChecked(devicePreferences.isRestWebService());
            switchCustomWebPath.setChecked(devicePreferences.isCustomWebPath());
            switchSecureConnection.setChecked(devicePreferences.isSecureConnection());
            editCustomPath.setText(devicePreferences.getCustomPath());
            initialPlantCode = devicePreferences.getPlantCode();
            editPlantCode.setText(initialPlantCode);
            initialPDACode = devicePreferences.getPdaCode();
            editPDACode.setText(initialPDACode);
            switchDebugMode.setChecked(devicePreferences.isDebugMode());

            if (RouteAssistantApp.hasModule("ROUTEASSISTANTSOILSCAN")) {
                onSiteSoilCheck.setChecked(devicePreferences.isCheckOnSiteSoilScan());
            }
        }

        // Applied even when no preferences are stored, so the custom path field always ends up
        // consistent with the switch's current state.
        editCustomPath.setEnabled(switchCustomWebPath.isChecked());
        if (switchCustomWebPath.isChecked()) {
            editCustomPath.setHint(R.string.requiredFieldRed);
        } else {
            editCustomPath.setHint(R.string.hintCustomWebServiceDisabled);
        }

    }

    /**
     * Also Calls RouteAssistantApp.setDevicePreferences();
     * @return always true
     */
    public boolean saveDevicePreferences() {
        // Both the success path and the fall-through return true, so callers that test the result
        // always proceed. The app-wide preferences are replaced only when createOrUpdate reports
        // exactly one changed row.
        Dao.CreateOrUpdateStatus status;
        // update data
        devicePreferences = (DevicePreferences) mapViewToObject();
        status = DatabaseHelper.getInstance().getDevicePreferencesDbManager().createOrUpdate(devicePreferences);
        if (status != null) {
            if (status.getNumLinesChanged() == 1) {

                RouteAssistantApp.setDevicePreferences(devicePreferences);

                return true;
            }
        }

        return true;
    }

    /**
     * If PDA Code or Plant Code values were changed, the operator are warned that data will don´t belongs to the
     * started date and must be deleted
     */
    public void checkPDAIdentificationWasChanged() {
        String newPlantCode;
        String newPDACode;

        // Both codes are trimmed here, matching how mapViewToObject trims them before they are
        // stored.
        newPDACode = editPDACode.getText().toString().trim();
        newPlantCode = editPlantCode.getText().toString().trim();

        // A missing or empty initial code means no identification has been stored yet, so the new
        // codes are saved directly without a confirmation dialog.
        if (initialPDACode == null || initialPDACode.equals("") || initialPlantCode == null
                || initialPlantCode.equals("")) {
            // mobile device data not saved in database - allow to change Device identification
            if (saveDevicePreferences()) {
                openLoginAsNewTask();
            }
            return;
        }

        // Example: stored plant "P1" and PDA "A". Entering "P1" and "A" saves silently, while
        // entering "P1" and "B" falls through to the warning dialog.
        if (newPDACode.equals(initialPDACode) && newPlantCode.equals(initialPlantCode)) {
            // no changes in device identification
            if (saveDevicePreferences()) {
                openLoginAsNewTask();
            }
            return;
        }
        // device identification was changed - ask for confirmation
        FragmentManager fm = getFragmentManager();
        QuestionYesNoDialog dialog = new QuestionYesNoDialog();

        // check if some transactions is pending to upload
        boolean existsTransactionsToUpload = DatabaseHelper.getInstance().getTransactionDBManager()
                .existsTransactionsReadyToUpload();

        String message = getString(R.string.msgPlantPDAChanged) + "\n \n" + getString(R.string.msgInfoLinkedDelete)
                + (existsTransactionsToUpload ? "\n \n" + getString(R.string.msgTransactionsNotUploaded) : "");
        Bundle b = new Bundle();
        b.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        b.putString("PARAM_MESSAGE", message);
        dialog.setArguments(b);
        // Marks the dialog as the identification change, so that confirming wipes the tables
        // before the new codes are saved.
        optionForDialogYesNo = OPTION_CHANGE_DEVICE_IDENTIFICATION;
        dialog.show(fm, "");
    }

    @Override
    public Object mapViewToObject() {
        // Reuses the instance loaded earlier, so any stored columns not written below keep their
        // values; a new object is created only when nothing was stored.
        if (devicePreferences == null) {
            devicePreferences = new DevicePreferences();
        }

        String hostIP;
        String customPath;
        int port;
        String plantCode;
        String pdaCode;

        hostIP = (editHostIP.getText() != null) ? editHostIP.getText().toString().trim() : null;
        customPath = (editCustomPath.getText() != null) ? editCustomPath.getText().toString().trim() : null;
        // The port stays -999 when the text does not parse, for example when it is empty; a null
        // Editable gives -1.
        port = -999;
        try {
            port = (editPort.getText() != null) ? Integer.parseInt(editPort.getText().toString()) : -1;
        } catch (NumberFormatException e) {
            // nothing to do
        }
        plantCode = (editPlantCode.getText() != null) ? editPlantCode.getText().toString().trim() : null;
        pdaCode = (editPDACode.getText() != null) ? editPDACode.getText().toString().trim() : null;

        devicePreferences.setHostIP(hostIP);
        devicePreferences.setPortNumber(port);
        devicePreferences.setRestWebService(switchWsType.isChecked());
        devicePreferences.setCustomWebPath(switchCustomWebPath.isChecked());
        devicePreferences.setSecureConnection(switchSecureConnection.isChecked());
        devicePreferences.setCustomPath(customPath);
        devicePreferences.setPlantCode(plantCode);
        devicePreferences.setPdaCode(pdaCode);
        devicePreferences.setDebugMode(switchDebugMode.isChecked());
        // Version, database version and device UUID are written on every save, whatever the user
        // edited.
        devicePreferences.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(SettingsActivity.this));
        devicePreferences.setDbVersion(String.valueOf(1036));
        devicePreferences.setUuid(new DeviceUuidFactory(getApplicationContext()).getDeviceUuid().toString());

        if (RouteAssistantApp.hasModule("UHFREADER")) {
            devicePreferences.setMultiread(uhfScanMultiRead.isChecked());
            devicePreferences.setUhfTagReaderType(uhfDeviceTypeSpinner.getSelectedItemPosition());
            // Stores the address of the selected entry; the "None" placeholder has a null address,
            // so choosing it stores null.
            devicePreferences
                    .setBlueToothDeviceAddress(((BlueToothDevice) uhfDeviceSpinner.getSelectedItem()) != null ? (
                            (BlueToothDevice) uhfDeviceSpinner.getSelectedItem())
                            .getAddress() : null);
            devicePreferences.setAntennaPower(mPowerLevel);
            devicePreferences.setSoundNotification(soundNotificationCb.isChecked());
            devicePreferences.setScanMultiReadAllCust(scanMultiReadAllCustomersCB.isChecked());
        }

        // When the soil-scan module is absent, the check flag is always stored as true, whatever
        // the hidden checkbox shows.
        if (RouteAssistantApp.hasModule("ROUTEASSISTANTSOILSCAN")) {
            devicePreferences.setCheckOnSiteSoilScan(onSiteSoilCheck.isChecked());
        } else {
            devicePreferences.setCheckOnSiteSoilScan(true);
        }

        return devicePreferences;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true marks each handled item as consumed; unknown ids go to the base class.
        if (id == R.id.action_testConnection) {
            callTestWebService();
            return true;
        }

        if (id == R.id.action_cancelSettings) {
            openLoginAsNewTask();

            return true;
        }

        if (id == R.id.action_saveSettings) {

            // Saving continues only when every required field has text; the identification check
            // may then save right away or first ask for confirmation.
            if (Utils.areAllRequiredFieldsFilled(requiredFields)) {

                checkPDAIdentificationWasChanged();
            }

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Created once and kept across later resumes, so one manager runs every SOAP test started
        // from this screen.
        if (taskManager == null) {
            taskManager = new AsyncTaskManager();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (RouteAssistantApp.hasModule("UHFREADER")) {

            // The Bluetooth adapter is non-null only after getBluetoothDevices has found one.
            if (mBtAdapter != null) {
                mBtAdapter.cancelDiscovery();
            }

            // Unregister broadcast listeners
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // currentAct points at this screen only between onStart and onStop; callTestWebService
        // passes it to close the keyboard.
        currentAct = SettingsActivity.this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        currentAct = null;
    }

    /**
     * CLEAR_TOP together with NEW_TASK brings the login screen forward, clearing the activities
     * above it in its task; this method does not call finish itself.
     */
    private void openLoginAsNewTask() {
        Intent intent = new Intent(getApplicationContext(), LogInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void actionYes() {
        // YES => apply the confirmed option
        if (optionForDialogYesNo == OPTION_CHANGE_DEVICE_IDENTIFICATION) {
            // get actual data from mobile device - receive before delete data
            MobileDeviceDataDTO actualDeviceData = DatabaseHelper.getInstance().getMobileDeviceDataDbManager()
                    .getMobileDeviceData();
            // remove the current mobile device data
            DatabaseHelper.getInstance().getMobileDeviceDataDbManager().delete(actualDeviceData);
            // delete all data from all tables
            DatabaseHelper.getInstance().deleteAllDataFromAllTables();
            //clean credentials
            resetLoginCredentials();
            if (Utils.areAllRequiredFieldsFilled(requiredFields)) {
                if (saveDevicePreferences()) {
                    openLoginAsNewTask();
                }
            }
        } else if (optionForDialogYesNo == OPTION_EMPTY_DB) {

            // Empties every table, clears the saved login and resets the app parameters, but stays
            // on this screen and does not change the stored device preferences.
            DatabaseHelper.getInstance().deleteAllDataFromAllTables();

            //clean credentials
            resetLoginCredentials();

            RouteAssistantApp.resetParams();

        }

    }

    @Override
    public void actionNo() {
        // NO => NOTHING
    }

    /**
     * Only view mode hides the save item; the test and cancel items stay visible in every mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // disable/enable menu items
        boolean isViewMode = (accessMode == ACCESS_MODE_VIEW);

        MenuItem itemSaveSettings = menu.findItem(R.id.action_saveSettings);
        if (isViewMode) {
            itemSaveSettings.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    private void resetLoginCredentials() {
        // Clears every key in the private loginPrefs store. commit writes synchronously, so the
        // store is already empty before openLoginAsNewTask shows the login screen.
        SharedPreferences pref = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.commit();
    }

    private void callTestWebService() {
        RaLog.d(TAG, "callTestWebService");
        // Host and port must be non-blank before testing; on failure a toast names the missing
        // field and focus moves to it.
        if (editHostIP.getText() == null || editHostIP.getText().toString().trim().equals("")) {
            CustomToast.showLong(getApplicationContext(), R.string.msgEmptyHostIP);
            editHostIP.requestFocus();
            return;
        }

        if (editPort.getText() == null || editPort.getText().toString().trim().equals("")) {
            CustomToast.showLong(getApplicationContext(), R.string.msgEmptyPort);
            editPort.requestFocus();
            return;
        }

        // The entered settings are saved before the service call is made, and the boolean result
        // is ignored here.
        saveDevicePreferences();

        // Close keyboard
        Utils.closeKeyboard(currentAct);

        // The web-service-type switch chooses the protocol: when checked the REST helper is
        // called, otherwise the SOAP request is run through taskManager.
        if (switchWsType.isChecked()) {
            // REST
            TestConnectionWs.testConnection(SettingsActivity.this);
        } else {
            // SOAP
            callSoapTestConnectionWs();
        }
    }

    /**
     * Call the TestConnectionWS using the SOAP protocol
     */
    private void callSoapTestConnectionWs() {

        TestConnectionWebService testWs = new TestConnectionWebService(this);

        try {
            SoapObject request = testWs.createRequest();

            taskManager.executeTask(testWs, request, getResources().getString(R.string.loading),
                    new OnAsyncTaskCompleteListener<String>() {
                        @Override
                        public void onTaskCompleteSuccess(String result) {
                            RaLog.d(TAG, result);
                            // Only the exact string "OK" counts as success and shows a toast; any
                            // other result opens a message dialog on the activity returned by
                            // RouteAssistantApp.getContext().
                            if (result.equals("OK")) {
                                CustomToast.showLong(getApplicationContext(),
                                        getString(R.string.CODE_TEST_CONNECTION_OK));
                            } else {
                                Utils.showSimpleMessageDialog((Activity) RouteAssistantApp.getContext(), -1,
                                        getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
                            }
                        }

                        @Override
                        public void onTaskFailed(Exception ex) {
                            // Connection failures are handed to ErrorCodes along with this
                            // activity and a false flag.
                            ErrorCodes.showConnectionErrorsOnTaskFail(SettingsActivity.this, ex,
                                    false);
                        }
                    });
        } catch (Exception e) {
            // A failure while building or submitting the request is logged only; the user sees no
            // message.
            RaLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Update UHF ants power settings
     * @param powerLevel the antenna power in dBm
     */
    private void updatePowerSetting(int powerLevel) {
        // Keeps mPowerLevel in sync with the bar so that mapViewToObject stores the last value
        // shown; the label shows the number with the dBm suffix.
        mPowerLevel = powerLevel;
        txtAntennaPower.setText(mPowerLevel + getResources().getString(R.string.dBm));
    }

    /**
     * Get the current AsciiCommander
     */
    protected AsciiCommander getCommander() {
        // Returns the commander held by the application object, so this screen and other screens
        // share one reader connection.
        return ((RouteAssistantApp) getApplication()).getCommander();
    }

    /**
     * Adds the "None" entry and the bonded devices only when an adapter exists; it does not clear
     * the adapter first, so callers needing a fresh list clear it themselves, as
     * populateBluetoothReaders does.
     */
    private void getBluetoothDevices() {
        // SCAN Pairings
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            mNewDevicesArrayAdapter.add(new BlueToothDevice(getResources().getString(R.string.txtNone), null));
            if (pairedDevices != null) {

                for (BluetoothDevice pairedDevice : pairedDevices) {
                    mNewDevicesArrayAdapter
                            .add(new BlueToothDevice(pairedDevice.getName(), pairedDevice.getAddress()));
                }

                // Bluetooth is available. Enable the multiread check
                uhfScanMultiRead.setEnabled(accessMode == ACCESS_MODE_EDIT);
                deviceHasBluetooth = true;
            }
        } else {
            // Device does not support Bluetooth
            uhfScanMultiRead.setEnabled(false);
            deviceHasBluetooth = false;
        }
    }

    /**
     * Builds the UHF section from the stored preferences: the reader lists, the power bar and the
     * enabled states. Without the UHFREADER module it only reloads devicePreferences.
     */
    public void mapObjectToViewForDeviceIdentification() {

        devicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();

        if (RouteAssistantApp.hasModule("UHFREADER")) {

            getBluetoothDevices();
            uhfDeviceTypeSpinner.setAdapter(uhfTypeAdapter);
            uhfDeviceSpinner.setAdapter(mNewDevicesArrayAdapter);

            // A maximum of 28 with the offset of 2 gives a 2 to 30 dBm range; the bar starts at
            // full power until a stored value replaces it.
            antennaPowerSeekBar.setMax(28);
            antennaPowerSeekBar.setProgress(antennaPowerSeekBar.getMax());

            mModel = new InventoryModel();
            mModel.setCommander(getCommander());

            if (devicePreferences != null) {

                // At this point the spinner still shows position 0, the "None" entry, so the power
                // bar starts disabled until a stored device is selected below.
                if (uhfDeviceSpinner.getSelectedItemPosition() == 0) {
                    antennaPowerSeekBar.setEnabled(false);
                }

                uhfDeviceTypeSpinner.setSelection(devicePreferences.getUhfTagReaderType());
                uhfScanMultiRead.setChecked(devicePreferences.isMultiread());

                if (mNewDevicesArrayAdapter != null && mNewDevicesArrayAdapter.getCount() > 1) {
                    BlueToothDevice deviceItem;
                    // Starts at 1 to skip the "None" entry, whose address is null and would throw
                    // on equals; if two entries match, the later one wins.
                    for (int i = 1; i < mNewDevicesArrayAdapter.getCount(); i++) {
                        deviceItem = mNewDevicesArrayAdapter.getItem(i);
                        if (deviceItem.getAddress().equals(devicePreferences.getBlueToothDeviceAddress())) {
                            uhfDeviceSpinner.setSelection(i);
                        }
                    }

                }
                // The reader widgets are enabled only when multi-read was stored as on and the
                // screen is in edit mode, matching what the multi-read switch listener does.
                uhfDeviceTypeSpinner
                        .setEnabled(devicePreferences.isMultiread() && accessMode == ACCESS_MODE_EDIT);
                antennaPowerSeekBar
                        .setEnabled(devicePreferences.isMultiread() && accessMode == ACCESS_MODE_EDIT);
                uhfDeviceSpinner
                        .setEnabled(devicePreferences.isMultiread() && accessMode == ACCESS_MODE_EDIT);

                // Converts stored dBm back to progress: a stored 20 becomes progress 18, which
                // fires the seek bar listener and sets mPowerLevel back to 20.
                antennaPowerSeekBar.setProgress(devicePreferences.getAntennaPower() - 2);

                soundNotificationCb.setChecked(devicePreferences.isSoundNotification());
                soundNotificationCb
                        .setEnabled(devicePreferences.isMultiread() && accessMode == ACCESS_MODE_EDIT);

                scanMultiReadAllCustomersCB.setChecked(devicePreferences.isScanMultiReadAllCust());
                scanMultiReadAllCustomersCB
                        .setEnabled(devicePreferences.isMultiread() && accessMode == ACCESS_MODE_EDIT);

                onSiteSoilCheck.setChecked(devicePreferences.isCheckOnSiteSoilScan());
                onSiteSoilCheck.setEnabled(accessMode == ACCESS_MODE_EDIT);
            } else {
                // defaults when no device preferences are stored
                soundNotificationCb.setChecked(true);
                uhfScanMultiRead.setChecked(false);
                uhfDeviceTypeSpinner.setEnabled(false);
                uhfDeviceSpinner.setEnabled(false);
                antennaPowerSeekBar.setEnabled(false);
                soundNotificationCb.setEnabled(false);
                scanMultiReadAllCustomersCB.setEnabled(false);
                onSiteSoilCheck.setChecked(true);
            }
        }
    }

    /**
     * Runs the export task with the given password, which the task receives as its execute
     * argument.
     */
    public void startExportingDatabase(String pass) {
        ExportingDatabaseTask exportingDBTask = new ExportingDatabaseTask(this);
        exportingDBTask.execute(pass);
    }

    private void createRequiredFieldsMap() {

        // A LinkedHashMap keeps the insertion order below, so any iteration over the required
        // fields visits them in this order.
        requiredFields = new LinkedHashMap<>();

        requiredFields.put(editHostIP, getResources().getString(R.string.msgEmptyHostIP));
        requiredFields.put(editPort, getResources().getString(R.string.msgEmptyPort));
        requiredFields.put(editCustomPath, getResources().getString(R.string.msgEmptyCustomPath));
        requiredFields.put(editPlantCode, getResources().getString(R.string.msgEmptyPlantCode));
        requiredFields.put(editPDACode, getResources().getString(R.string.msgEmptyPDAcode));

    }

}
