/*
 * Records which containers the driver unloads at the current stop and shows what is still missing.
 * onCreate reads the current stop and route once and wires the input field, and onResume rebuilds
 * both lists through refreshData. A typed code, or a camera result replayed as an editor action in
 * onActivityResult, goes to scanAction. scanAction checks the range and passes the code to
 * scanContainer. That either saves it through createUnloadTransaction or asks the driver with a
 * yes/no dialog, whose actionYes saves lastIDCodeScanned as unscheduled. The fields
 * lastIDCodeScanned and isMessageShown carry state between the scan and the dialog answer.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unload screen of a stop: the driver scans the containers (transport items) he delivers. Each
 * accepted scan is saved as a type 212 transaction (long1 = transport item, long2 = container
 * type, string1 = id code); a container that is not scheduled for the stop is saved with container
 * type 0. The overview shows per container type how many are to deliver, scanned and still to do.
 */
public class UnloadActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener, PermissionsUtil.PermissionListener {

	private static final String TAG = UnloadActivity.class.getName();

	/** Transaction type of a delivered (unloaded) container. */
	private static final int UNLOAD_TRANSACTION_TYPE = 212;

	/** Container type of the containers that are not scheduled for the stop. */
	private static final long UNSCHEDULED_CONTAINER_TYPE = 0L;

	/**
	 * Status codes for changeStatus; CLEAR and any unknown value both empty the status label and
	 * give it the neutral background.
	 */
	private static final int MESSAGE_OKAY = 1;
	private static final int MESSAGE_NOT_FOUND = 2;
	private static final int MESSAGE_ALREADY_SCANNED = 3;
	private static final int MESSAGE_NOT_VALID = 4;
	private static final int CLEAR = 5;

	private TextView txtCustomerName;
	private TextView txtAccountNr;
	private TextView txtLastScannedItemValue;
	private TextView scanMessage;
	private EditText etScannedID;
	private ImageView keyboardImage;
	/**
	 * Only the keyboard icon sets this, so it records what the icon last did rather than whether
	 * the soft keyboard is really open.
	 */
	private boolean keyboardDisplayed;
	private ListView listViewUnload;
	private ListView listViewStillToScan;

	private UnloadItemsAdapter unloadItemsAdapter;

	private StopDTO currentStop;
	private RouteDTO currentRoute;
	/**
	 * Set in scanAction before the range check and read by actionYes, so an accepted unknown
	 * container is saved under the most recent scan.
	 */
	private String lastIDCodeScanned;
	/**
	 * Set when the yes/no question is shown and cleared by actionYes or actionNo; while it is
	 * true, further questions are dropped.
	 */
	private boolean isMessageShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unload);

		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtAccountNr = (TextView) findViewById(R.id.txtAccountNoHeader);
		txtLastScannedItemValue = (TextView) findViewById(R.id.sc_txtUnloadLastScanned);
		scanMessage = (TextView) findViewById(R.id.sc_txtUnloadStatus);
		etScannedID = (EditText) findViewById(R.id.sc_etUnloadIDCode);
		keyboardImage = (ImageView) findViewById(R.id.sc_imgUnloadKeyboard);
		listViewUnload = (ListView) findViewById(R.id.sc_listUnload);
		listViewStillToScan = (ListView) findViewById(R.id.sc_listUnloadStillToScan);

		// Stop and route are read once here and reused by every later scan, transaction and list
		// refresh on this screen.
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

		txtCustomerName.setText(currentStop.getCustomername());
		txtAccountNr.setText(String.valueOf(currentStop.getCustomerNumber()));

		// Opening the unload screen takes the "to visit" mark off the stop's unload button.
		if (!currentStop.getUnloadBtnVisited()) {
			currentStop.setUnloadBtnVisited(true);
			DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
		}

		// Only access mode 0 allows typing or camera input.
		etScannedID.setText(null);
		etScannedID.setEnabled(currentStop.getAccessMode() == 0);

		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	private void initListeners() {
		// Any editor action, such as Done or the Enter key from a hardware scanner, submits the
		// trimmed text; returning false leaves the default IME handling in place.
		etScannedID.setOnEditorActionListener((v, actionId, event) -> {
			scanAction(etScannedID.getText().toString().trim());
			return false;
		});

		keyboardImage.setOnClickListener(v -> {
			if (!keyboardDisplayed) {
				Utils.showKeyboardForced(UnloadActivity.this);
				keyboardDisplayed = true;
			} else {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0);
				keyboardDisplayed = false;
			}
		});
	}

	/**
	 * Reloads the overview per container type and the containers still to scan.
	 */
	private void refreshData() {
		// On a SQL error the overview shows an empty list instead of failing, because the error is
		// only logged.
		List<ContainerTypeDTO> containerTypes = new ArrayList<>();
		try {
			containerTypes = DatabaseHelper.getInstance().getContainerTypeDBManager()
					.getContainerTypesToDelivForStop(currentStop.getId(), UNLOAD_TRANSACTION_TYPE);
		} catch (SQLException e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		// A new adapter is built on every refresh, so counts are recomputed from the database
		// after each saved unload.
		unloadItemsAdapter = new UnloadItemsAdapter(getApplicationContext(), this, containerTypes, currentStop.getId());
		listViewUnload.setAdapter(unloadItemsAdapter);

		List<String> stillToScan = new ArrayList<>();
		for (TransportItemDTO transportItem : DatabaseHelper.getInstance().getTransportItemsDBManager()
				.getTransportItemsStillToScanForStop(currentStop.getId())) {
			// Each row reads "<id code> - <container description>", e.g. code 1001 with
			// description Box gives "1001 - Box".
			stillToScan.add(transportItem.getIdCode() + " - " + transportItem.getContainerDesc());
		}
		listViewStillToScan.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, stillToScan));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_camera_scan, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem miCameraScan = menu.findItem(R.id.action_camera_scan);
		// The camera entry follows the same access-mode rule as the text field and also needs a
		// camera on the device.
		miCameraScan.setVisible(isCameraAvailable() && currentStop.getAccessMode() == 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_camera_scan) {
			if (isCameraAvailable()) {
				// When the permission is already held or is granted later, onPermissionGranted
				// opens the scanner; the result comes back through onActivityResult.
				PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_CAMERA);
			}
			// The click is consumed even on a device without a camera, so nothing else handles it.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the field and the status first, then checks the code on the UI thread after a short
	 * pause, as the other scan screens do.
	 */
	private void scanAction(final String idCode) {
		// Input made only of spaces arrives here empty after trimming and is ignored.
		if (idCode == null || idCode.isEmpty()) {
			return;
		}
		// The thread only waits. Both blocks run on the UI thread, including the database checks,
		// and the 200 ms pause lets the cleared status show before the new result replaces it.
		new Thread() {
			@Override
			public void run() {
				try {
					runOnUiThread(() -> {
						changeStatus(CLEAR);
						etScannedID.setText(null);
						etScannedID.requestFocus();
					});
					Thread.sleep(200);
					runOnUiThread(() -> {
						lastIDCodeScanned = idCode;
						txtLastScannedItemValue.setText(idCode);

						// A code outside the configured container range gets the not-valid status
						// without any lookup.
						if (DatabaseHelper.getInstance().getUniqueIdConfigDBManager().isContainerInRange(idCode)) {
							scanContainer(idCode);
						} else {
							changeStatus(MESSAGE_NOT_VALID);
						}
					});
				} catch (InterruptedException e) {
					RaLog.e(TAG, e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * A container already unloaded at this stop is refused; one scheduled for this stop is saved;
	 * one scheduled for another customer cannot be scanned here; an unknown one is saved as
	 * unscheduled once the driver accepts it.
	 */
	private void scanContainer(String idCode) {
		// The duplicate check comes first, so a container already unloaded here is refused even if
		// it is scheduled for this stop.
		if (DatabaseHelper.getInstance().getTransactionDBManager().getUnloadTransForTransportItemIDCode(idCode, currentStop.getId()) != null) {
			changeStatus(MESSAGE_ALREADY_SCANNED);
			return;
		}

		TransportItemDTO transportItemForStop = DatabaseHelper.getInstance().getTransportItemsDBManager()
				.getTransportItemByCodeForStop(idCode, currentStop.getId());
		if (transportItemForStop != null) {
			changeStatus(MESSAGE_OKAY);
			createUnloadTransaction(idCode, transportItemForStop);
			return;
		}

		// The code is not scheduled for this stop, so look it up without a stop filter to see
		// whether it belongs to someone else.
		TransportItemDTO transportItem = DatabaseHelper.getInstance().getTransportItemsDBManager().getTransportItemByCode(idCode);
		if (transportItem != null && transportItem.getStop() != null) {
			// The linked stop is refreshed from the database before its customer fields are read.
			DatabaseHelper.getInstance().getStopDbMgr().refresh(transportItem.getStop());
			// Only a different customer blocks the scan. Another stop of the same customer falls
			// through to the accept question below.
			if (transportItem.getStop().getCustomerID() != currentStop.getCustomerID()) {
				changeStatus(MESSAGE_NOT_FOUND);
				showSimpleMessageDialog(getResources().getString(R.string.msgShouldBeDelivered) + " "
						+ transportItem.getStop().getCustomername() + " . "
						+ getResources().getString(R.string.msgCannotScan));
				return;
			}
		}

		// Reached for unknown codes, for items linked to no stop, and for items of the same
		// customer at another stop.
		changeStatus(MESSAGE_NOT_FOUND);
		showQuestionYesNoDialog(getResources().getString(R.string.titleContainerIDNotFound) + ". "
				+ getResources().getString(R.string.msgDoYOuWantToAcceptTheID));
	}

	/**
	 * Saves the unload transaction and drops a signature already taken for the stop, in one
	 * database transaction.
	 */
	private void createUnloadTransaction(final String idCode, final TransportItemDTO transportItem) {
		try {
			// Saving the transaction and deleting the signature commit together. On SQLException
			// both are rolled back, the error is logged, and the lists are still refreshed below.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
				TransactionDTO transactionDTO = new TransactionDTO();
				transactionDTO.setType(UNLOAD_TRANSACTION_TYPE);
				transactionDTO.setStatus(1);
				transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
				// The transaction stores both the original ids from the stop and route records and
				// the records themselves.
				transactionDTO.setStopID(currentStop.getOriginal_id());
				transactionDTO.setStopDto(currentStop);
				transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
				transactionDTO.setRouteDto(currentRoute);
				transactionDTO.setCustomerID(currentStop.getCustomerID());
				transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
				transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
				transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
				transactionDTO.setString1(idCode);

				// transportItem is null only on the actionYes path, where the driver accepted an
				// unknown code.
				if (transportItem != null) {
					transactionDTO.setLong1(transportItem.getId());
					// A scheduled item without a container type is also counted under type 0.
					transactionDTO.setLong2(transportItem.getContainerType() != null
							? transportItem.getContainerType().getId() : UNSCHEDULED_CONTAINER_TYPE);
					transactionDTO.setString2(transportItem.getContainerType() != null
							? transportItem.getContainerType().getDescription() : null);
				} else {
					transactionDTO.setLong2(UNSCHEDULED_CONTAINER_TYPE);
					// For an unscheduled code, long1 stays unset. The description comes from the
					// container master data when the code is known there.
					ContainerDTO container = DatabaseHelper.getInstance().getContainerDBManager().getContainerByIDCode(idCode);
					if (container != null && container.getContainerTypeID() != null) {
						transactionDTO.setString2(container.getContainerTypeID().getDescription());
					}
				}

				DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
				DatabaseHelper.getInstance().getTransactionDBManager().deleteStopSignatureTransactionIfExists(currentStop.getId());
				return null;
			});
		} catch (SQLException e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		refreshData();
	}

	private void changeStatus(int status) {
		switch (status) {
			case MESSAGE_OKAY:
				scanMessage.setText(getResources().getString(R.string.msgOkay));
				scanMessage.setBackgroundResource(R.drawable.tv_rounded_corners_okay);
				break;
			case MESSAGE_NOT_FOUND:
				scanMessage.setText(getResources().getString(R.string.msgNotFound));
				scanMessage.setBackgroundResource(R.drawable.tv_rounded_corners_nf);
				break;
			case MESSAGE_ALREADY_SCANNED:
				scanMessage.setText(getResources().getString(R.string.msgAlreadyScanned));
				scanMessage.setBackgroundResource(R.drawable.tv_rounded_corners_as);
				break;
			case MESSAGE_NOT_VALID:
				scanMessage.setText(getResources().getString(R.string.msgNotValid));
				scanMessage.setBackgroundResource(R.drawable.tv_rounded_corners_nf);
				break;
			case CLEAR:
			default:
				scanMessage.setText(null);
				scanMessage.setBackgroundResource(R.drawable.tv_rounded_corners);
				break;
		}
	}

	private void showQuestionYesNoDialog(String message) {
		// One question at a time; the answer always refers to lastIDCodeScanned.
		if (isMessageShown) {
			return;
		}
		FragmentManager fm = getFragmentManager();
		QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
		Bundle args = new Bundle();
		args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
		args.putString("PARAM_MESSAGE", message);
		questionYesNoDialog.setArguments(args);
		// The dialog is shown with an empty fragment tag.
		questionYesNoDialog.show(fm, "");
		isMessageShown = true;
	}

	/**
	 * Unlike the question dialog, this one does not set isMessageShown, so it never blocks a later
	 * question.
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
	 * The driver accepts an unknown container: it is unloaded as unscheduled.
	 */
	@Override
	public void actionYes() {
		// Clearing the flag first allows the next unknown scan to ask again.
		isMessageShown = false;
		changeStatus(MESSAGE_OKAY);
		createUnloadTransaction(lastIDCodeScanned, null);
		etScannedID.setText(null);
		etScannedID.requestFocus();
	}

	@Override
	public void actionNo() {
		isMessageShown = false;
		etScannedID.setText(null);
		etScannedID.requestFocus();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The request code is not checked. Any successful result with data is treated as a scanned
		// code, and a cancelled scan changes nothing.
		if (resultCode == RESULT_OK && intent != null) {
			etScannedID.setText(intent.getStringExtra(ZXingScannerActivity.SCAN_RESULT));
			etScannedID.selectAll();
			Utils.playScanningSound();
			// Firing the Done action triggers the editor listener, so a camera scan follows the
			// same scanAction path as a typed code.
			etScannedID.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public boolean isCameraAvailable() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	@Override
	public void onPermissionGranted(PermissionsUtil permissionsUtil) {
		ZXingScannerActivity.openZXingScannerActivity(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_CAMERA);
	}
}
