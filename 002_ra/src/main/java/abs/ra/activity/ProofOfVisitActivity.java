/*
 * Screen where a driver proves a visit by typing or scanning a barcode and checking it against the
 * expected one. In the normal flow the expected barcode belongs to the stop; when the
 * "deliveryFlow" intent extra is true it belongs to the current consumption point. onCreate loads
 * the stop, stop data, route and any saved transaction through DatabaseHelper, using IDs held by
 * RouteAssistantApp, and onResume fills the labels and a banner from them. The keyboard Done
 * action, the Enter key and a camera scan result all lead to performScanningAction or
 * performConsPointScanningAction. A mismatch opens a yes/no dialog: Yes clears the field for
 * another try, and No saves the mismatching value. A typing timer lets isBarCodeScanned judge
 * whether the text came from a scanner or was typed by hand.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.delivery.DeliveryProductActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.CustomerCode;
import abs.ra.util.PermissionsUtil;
import abs.ra.util.Utils;
import abs.ra.zxing.ZXingScannerActivity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.j256.ormlite.dao.Dao;

/**
 * Acts as its own dialog listener through actionYes and actionNo. It is also the permission
 * listener, and onPermissionGranted opens the camera scanner.
 */
public class ProofOfVisitActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener,
		PermissionsUtil.PermissionListener {

	private static final String TAG = ProofOfVisitActivity.class.getName();
	
	/**
	 * Longest barcode kept by savePovBarcodeTransaction, so 30 typed characters store only the
	 * first 24. The consumption-point save does not apply this cut.
	 */
	private static final int BARCODE_MAX_LENGTH = 24;
	private Activity currentAct;
	private EditText editBarcodeProof;
	private Button btnScanBarcode;
	private TextView customerNameProof;
	private TextView accountNumberProof;
	private TextView txtDeliveryPointDescriptionProof;
	private TextView txtDepartmentConsPointDescriptionProof;
	private ScrollView scrollViewDelivDriverInstructions;
	private TextView txtDriverInstructionsConsPointLevel;
	private TextView txtWarningBarcodeScanned;
	private StopDTO currentStop;
	private StopDataDTO currentStopData;
	private RouteDTO currentRoute;
	/**
	 * Saved transaction for this stop or consumption point, or null until one exists. Its presence
	 * decides the branch in performScanningAction, the banner in refreshData, and whether a save
	 * updates a row or creates one.
	 */
	private TransactionDTO transactionDTO;	
	private MenuItem itemSave = null;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper.
	 */
	private Handler myHandler = new Handler();
	/**
	 * Uptime taken when the field first holds one character; timeInMillies is the time elapsed
	 * since then.
	 */
	private long startTime;
	private long timeInMillies;
	private boolean deliveryFlow = false;	
	private ConsumptionPointDTO currentConsumptionPoint;
	private DeliveryPointDTO currentDeliveryPoint;

	/**
	 * Reposts itself with zero delay, so timeInMillies keeps growing on each pass of the message
	 * loop. It runs until removeCallbacks is called by a scanning action or onDestroy, and the
	 * last measured value stays in the field afterwards.
	 */
	private Runnable updateTimerMethod = new Runnable() {
		@Override
		public void run() {

			timeInMillies = SystemClock.uptimeMillis() - startTime;
			myHandler.postDelayed(this, 0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_proof_of_visit);
		Intent intent = getIntent();
		// The extra is read as a Serializable and cast to Boolean. When the extra is absent,
		// deliveryFlow stays false.
		if (intent.hasExtra("deliveryFlow")){
			deliveryFlow = (Boolean) intent.getSerializableExtra("deliveryFlow");
		} 
		// Views and data are set first because the listeners attached next use editBarcodeProof
		// and read deliveryFlow.
		initViewAndData();
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Labels are redrawn on every resume from the objects loaded once in initViewAndData.
		refreshData();
	}

	public void initViewAndData() {

		this.currentAct = this;
		this.currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		this.currentStopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
		this.currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		this.editBarcodeProof = (EditText) findViewById(R.id.editBarcodeProof);
		this.btnScanBarcode = (Button) findViewById(R.id.btnScanBarcode);
		this.customerNameProof = (TextView) findViewById(R.id.customerNameProof);
		this.accountNumberProof = (TextView) findViewById(R.id.accountNumberProof);
		this.txtDeliveryPointDescriptionProof = (TextView) findViewById(R.id.txtDeliveryPointDescriptionProof);
		this.txtDepartmentConsPointDescriptionProof = (TextView) findViewById(R.id.txtDepartmentConsPointDescriptionProof);		
		this.scrollViewDelivDriverInstructions = (ScrollView) findViewById(R.id.scrollViewtxtDelivDriverInstrustions);
		this.txtDriverInstructionsConsPointLevel = (TextView) findViewById(R.id.txtDriverInstructionsConsPointLevel);
		this.txtWarningBarcodeScanned = (TextView) findViewById(R.id.txtWarningBarcodeScanned);
		// The delivery flow looks up a type 220 transaction scoped to the consumption point. The
		// normal flow looks up the stop's type 206 transaction.
		if (deliveryFlow){
			this.currentConsumptionPoint = DatabaseHelper.getInstance().getConsumptionPointDBManager().queryForId(RouteAssistantApp.getCurrentConsumptionPointID());
			this.currentDeliveryPoint = DatabaseHelper.getInstance().getDeliveryPointDBManager().queryForId(RouteAssistantApp.getCurrentDeliveryPointID());
			this.transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForConsPoint(this.currentStop.getId(), 220, this.currentConsumptionPoint.getId());			
		} else {
			this.transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(this.currentStop.getId(), 206);
		}
	}

	public  void initListeners(){

		// Returning true consumes the Done action. Each scanning method returns false when its
		// preconditions fail, which leaves the event unconsumed.
		editBarcodeProof.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				if (deliveryFlow) {
					return performConsPointScanningAction();
				}
				return performScanningAction();
			}
			return false;
		});

		editBarcodeProof.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onEditBarcodeProofChange();
			}
		});

		// Only ACTION_DOWN is acted on, so an Enter key press triggers the scanning method once
		// rather than on both down and up.
		editBarcodeProof.setOnKeyListener((v, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (deliveryFlow) {
					return performConsPointScanningAction();
				}
				return performScanningAction();
			}
			return false;
		});

		// Needs a camera feature first; PermissionsUtil then checks the camera permission, and the
		// scan result comes back in onActivityResult.
		btnScanBarcode.setOnClickListener(view -> {
			if (isCameraAvailable()) {
				PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_CAMERA);
			}
		});
	}

	private void onEditBarcodeProofChange(){
		// The timer starts when the trimmed text becomes exactly one character. Clearing the field
		// and typing a new first character restarts it.
		if (editBarcodeProof.getText().toString().trim().length() == 1) {
			startTime = SystemClock.uptimeMillis();
			myHandler.postDelayed(updateTimerMethod, 0);
		}
		//The save button only applies to 'Delivery - Cons point selected' flow
		if (deliveryFlow && itemSave.isVisible()){
			// Needs itemSave to have been set in onPrepareOptionsMenu. Non-empty text enables Save
			// with the full check icon; empty text disables it and dims the icon to alpha 95 of
			// 255. mutate keeps the dimming off other users of the same drawable.
			if(editBarcodeProof.getText().toString().trim().length()>0){
				itemSave.setEnabled(true);
				itemSave.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.check256));
			}else{
				itemSave.setEnabled(false);
				Drawable icon = itemSave.getIcon();
				icon.mutate().setAlpha(95);
				itemSave.setIcon(icon);
			}
		}		
	}
	
	public void refreshData() {
		try {
			if (this.currentStop != null) {
				customerNameProof.setText(this.currentStop.getCustomername());
				accountNumberProof.setText(String.valueOf(this.currentStop.getCustomerNumber()));
				txtDeliveryPointDescriptionProof.setText(String.valueOf(this.currentStop.getDeliveryPointDesc()));
				// In the delivery flow the delivery point's description replaces the stop's. The
				// department is refreshed from the database so its description is loaded before it
				// is read.
				if (deliveryFlow && this.currentConsumptionPoint!=null) {
					txtDeliveryPointDescriptionProof.setText(String.valueOf(this.currentDeliveryPoint.getDeliveryPointDescription()));
					txtDepartmentConsPointDescriptionProof.setVisibility(View.VISIBLE);
					DatabaseHelper.getInstance().getDepartmentDBMgr().refresh(this.currentConsumptionPoint.getDepartment());
					txtDepartmentConsPointDescriptionProof.setText(this.currentConsumptionPoint.getDepartment().getDepartmentDescription() + " " + this.currentConsumptionPoint.getConsPointDescription());
					// Instructions are hidden only when they equal the empty string exactly.
					if (!"".equals(this.currentConsumptionPoint.getDriverInstruction())){
						scrollViewDelivDriverInstructions.setVisibility(View.VISIBLE);			
						txtDriverInstructionsConsPointLevel.setText(String.valueOf(this.currentConsumptionPoint.getDriverInstruction()));
					}
					else {
						scrollViewDelivDriverInstructions.setVisibility(View.GONE);			
					}					
				}
				// The banner compares the saved String1 with getPOVBarcode and shows the saved
				// date. For example, if the expected value is "A1" and "A1" was saved, the text is
				// grey and says valid; any other saved value gives red and invalid.
				if (transactionDTO!=null){
					txtWarningBarcodeScanned.setVisibility(View.VISIBLE);
					if (transactionDTO.getString1().equals(getPOVBarcode())){
						txtWarningBarcodeScanned.setTextColor(Utils.getColor(R.color.textColorGrey));
						txtWarningBarcodeScanned.setText(this.getResources().getString(R.string.msgValidBarcodeScanned)+" "+
								ABSDateUtils.formatDateUsingDeviceSettings(currentAct, ABSDateUtils.fromLongToLocalDateTime(transactionDTO.getLongDate1()), true)+".");
					} else {
						txtWarningBarcodeScanned.setTextColor(Utils.getColor(R.color.textColorRed));
						txtWarningBarcodeScanned.setText(this.getResources().getString(R.string.msgInvalidBarcodeScanned)+" "+ 
								ABSDateUtils.formatDateUsingDeviceSettings(currentAct, ABSDateUtils.fromLongToLocalDateTime(transactionDTO.getLongDate1()), true)+".");
					}
				} else 
					txtWarningBarcodeScanned.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Any failure is only logged, so the labels may be left partly filled.
			RaLog.e(TAG,"",e);
		}
	}


	@Override
	public void actionYes() {
		// Clears the field for another try. The text watcher then restarts the timer when the next
		// first character arrives.
		this.editBarcodeProof.getText().clear();
		this.editBarcodeProof.requestFocus();
	}

	@Override
	public void actionNo() {
		// The delivery flow only saves and stays on this screen. The normal flow saves, then
		// leaves at once because calledFromScan is false and no delay is added.
		if (deliveryFlow){
			saveConsPointPovBarcodeTransaction();	
		} else {
			savePovBarcodeTransaction();
			openUnloadActivityOrStopActions(false);
		}
		
	}

	/**
	 * An existing transaction gets a new date, value and user, and String2 is set to "N". A new
	 * one is created with type 206 and status 0, is linked to stop, route and device, and gets
	 * String2 "Y" or "N" from isBarCodeScanned. Returns true only when exactly one row changed.
	 */
	private boolean savePovBarcodeTransaction() {
		Dao.CreateOrUpdateStatus status;
		String value = "";
		try {
			String text = this.editBarcodeProof.getText().toString().trim();
			// Any failure here is swallowed and leaves value as "".
			value = text.substring(0, Math.min(text.length(), BARCODE_MAX_LENGTH));
		} catch (Exception e) {
			//Blank barcode value
		}
		if (this.transactionDTO != null) {
			this.transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
			this.transactionDTO.setString1(value);
			this.transactionDTO.setString2("N");
			this.transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		} else {
			this.transactionDTO = new TransactionDTO();
			this.transactionDTO.setType(206);
			this.transactionDTO.setStatus(0);
			this.transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			this.transactionDTO.setStopID(this.currentStop.getOriginal_id());
			this.transactionDTO.setStopDto(this.currentStop);
			MobileDeviceDataDTO mobileDeviceDataDto = new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID());
			this.transactionDTO.setMobileDeviceData(mobileDeviceDataDto);
			this.transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			this.transactionDTO.setRouteID(this.currentRoute.getOriginalRouteID());
			this.transactionDTO.setRouteDto(this.currentRoute);
			this.transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
			this.transactionDTO.setString1(value);
			this.transactionDTO.setString2(isBarCodeScanned()?"Y":"N");
		}

		status = DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(this.transactionDTO);
		return (status != null && status.getNumLinesChanged() == 1);
	}

	/**
	 * Goes to UnloadActivity only if the laundry code is DFD, the UNLOAD_ACTIVE setting is on, and
	 * the stop has transport items; otherwise this screen just finishes. When calledFromScan is
	 * true, either exit waits 2500 ms on a new main-thread Handler.
	 */
	public void openUnloadActivityOrStopActions(final boolean calledFromScan) {
		
		boolean unloadActive = false;
		try {
			ConfigurationDTO config = RouteAssistantApp.getConfigurationObject("UNLOAD_ACTIVE");
			if (config!=null) {
				// Boolean.valueOf is true only for "true" in any case, so a missing setting, any
				// other value, or an error leaves unload off.
				unloadActive = Boolean.valueOf(config.getPropertyValue());
			}
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}		
			
		if (CustomerCode.DFD.getCode().equals(RouteAssistantApp.getLaundryCode()) 
				&& unloadActive
			&& (currentStop.getTransportItemsList() != null)
			&& (!currentStop.getTransportItemsList().isEmpty())) {
			
			if (calledFromScan) {
				new Handler().postDelayed(() -> {
					Intent intent = new Intent(getApplicationContext(), UnloadActivity.class);
					startActivity(intent);
					currentAct.finish();
				}, 2500L);
			} else {
				Intent intent = new Intent(getApplicationContext(), UnloadActivity.class);
				startActivity(intent);
				currentAct.finish();
			}
		} else { 
			//No unload step
			if (calledFromScan) {
				new Handler().postDelayed(() -> currentAct.finish(), 2500L);
			} else {
				currentAct.finish();
			}
		}		
	}

	/**
	 * Longer barcodes are allowed more time: up to 3 characters within 100 ms, up to 5 within 200,
	 * up to 10 within 400, and anything longer within 600. For example, 8 characters in 350 ms
	 * counts as scanned, while 12 characters in 700 ms counts as typed.
	 */
	public boolean isBarCodeScanned() {
		if (this.editBarcodeProof.getText().toString().trim().length() <= 3) {
			if (timeInMillies > 100L) {
				return false;
			} else {
				return true;
			}
		} else if (this.editBarcodeProof.getText().toString().trim().length() <= 5) {
			if (timeInMillies > 200L) {
				return false;
			} else {
				return true;
			}
		} else if (this.editBarcodeProof.getText().toString().trim().length() <= 10) {
			if (timeInMillies > 400L) {
				return false;
			} else {
				return true;
			}
		} else {
			if (timeInMillies > 600L) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Acts only when the stop has a non-empty barcode and the field is non-empty; returns true
	 * whenever it acted. With no saved transaction, a match saves and leaves even if the save
	 * fails, and the toast appears only on success. With a saved transaction, a match leaves only
	 * if the save succeeds. Any mismatch asks again.
	 */
	public boolean performScanningAction() {
		
		if ((this.currentStop.getPovBarCode()!=null && !"".equals(this.currentStop.getPovBarCode())) 
				&& (!"".equals(this.editBarcodeProof.getText().toString().trim()))) {
			
			// The timer is stopped before isBarCodeScanned reads timeInMillies and before any save
			// records it.
			this.myHandler.removeCallbacks(this.updateTimerMethod);
			
			RaLog.d(TAG,"Time in Milliseconds="+this.timeInMillies + "Scanned? " + String.valueOf(this.isBarCodeScanned()));
			
			if (transactionDTO == null) {
				
				if (!this.currentStop.getPovBarCode().equals(this.editBarcodeProof.getText().toString().trim())) {
					askForValidBarcodeDuringScan();
				} else {
					//Close keyboard
					Utils.closeKeyboard(this);
					
					//POV BARCODE CONFIRMED AT FIRST ATTEMPT CASE
					if (savePovBarcodeTransaction()){
						CustomToast.showLong(currentAct, this.getResources().getString(R.string.msgBarcodeScannedOk));
					}
					//Open actions
					openUnloadActivityOrStopActions(true);
				}
			} else  { //transactionDTO != null
				
				if (this.currentStop.getPovBarCode().equals(this.editBarcodeProof.getText().toString().trim())) {
					//POV BARCODE CONFIRMED AFTER DOING THE ASK FOR VALID BARCODE
					if (savePovBarcodeTransaction()) {
						CustomToast.showLong(currentAct, this.getResources().getString(R.string.msgBarcodeScannedOk));
						//Open actions
						openUnloadActivityOrStopActions(true);
					} 
				} else {
					//ANOTHER TRY TO ENTER A VALID BARCODE
					askForValidBarcodeDuringScan();
				}
			}
			return true;
		} 
		return false;
	}

	/**
	 * Title and message are passed in the dialog's argument bundle, and the message string doubles
	 * as the fragment tag. The user's answer returns through actionYes or actionNo.
	 */
	public void askForValidBarcodeDuringScan() {

		FragmentManager fragmentManager = this.getFragmentManager();
		QuestionYesNoDialog questionDialog = new QuestionYesNoDialog();	
		questionDialog.setBntNoMessage(this.getResources().getString(R.string.msgNo));
		questionDialog.setBntYesMessage(this.getResources().getString(R.string.msgYes));
		Bundle bundle = new Bundle();
		bundle.putString("PARAM_TITLE", this.getResources().getString(R.string.titleWarning));
		bundle.putString("PARAM_MESSAGE", this.getResources().getString(R.string.msgProofInvalidScanMessage));
		questionDialog.setArguments(bundle);
		questionDialog.show(fragmentManager, this.getResources().getString(R.string.msgProofInvalidScanMessage));

	}

	public boolean isCameraAvailable() {
		// FEATURE_CAMERA reports a camera facing away from the screen.
		return this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * setText fires the text watcher with the whole result at once, so the timer starts only if
	 * the result is one character long. Firing the Done action sends scans down the same path as
	 * keyboard entry.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		if (resCode == RESULT_OK) { 
			editBarcodeProof.setText(data.getStringExtra("SCAN_RESULT"));
			editBarcodeProof.selectAll();
			Utils.playScanningSound();
			//Call listener
			editBarcodeProof.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
	}

	@Override
	public void onBackPressed() {
		// In the normal flow, if a signature is required and none is saved for the stop,
		// SignActivity is opened before this screen closes.
		if ( (!deliveryFlow) && (this.currentStopData.isSignatureRequired()) && (!DatabaseHelper.getInstance().getTransactionDBManager().exitsTransactionSignForStop(this.currentStop)) ) {
			Intent intent = new Intent(getApplicationContext(), SignActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);			
		}
		this.currentAct.finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The typing timer reposts itself, so it is stopped on every way out of this screen.
		this.myHandler.removeCallbacks(this.updateTimerMethod);
		super.onDestroy();
	}

	/**
	 * Same as savePovBarcodeTransaction, except new rows use type 220 and store the consumption
	 * point ID in Long1, and the value is not cut to BARCODE_MAX_LENGTH.
	 */
	private boolean saveConsPointPovBarcodeTransaction() {
		Dao.CreateOrUpdateStatus status;
		String value = "";
		try {
			value = this.editBarcodeProof.getText().toString().trim();
		} catch (Exception e) {
			//Blank barcode value
		}
		if (this.transactionDTO != null) {
			this.transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
			this.transactionDTO.setString1(value);
			this.transactionDTO.setString2("N");
			this.transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		} else {
			this.transactionDTO = new TransactionDTO();
			this.transactionDTO.setType(220);
			this.transactionDTO.setStatus(0);
			this.transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			this.transactionDTO.setStopID(this.currentStop.getOriginal_id());
			this.transactionDTO.setStopDto(this.currentStop);
			MobileDeviceDataDTO mobileDeviceDataDto = new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID());
			this.transactionDTO.setMobileDeviceData(mobileDeviceDataDto);
			this.transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			this.transactionDTO.setRouteID(this.currentRoute.getOriginalRouteID());
			this.transactionDTO.setRouteDto(this.currentRoute);
			this.transactionDTO.setLong1(RouteAssistantApp.getCurrentConsumptionPointID());
			this.transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
			this.transactionDTO.setString1(value);
			this.transactionDTO.setString2(isBarCodeScanned()?"Y":"N");
		}

		status = DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(this.transactionDTO);
		return (status != null && status.getNumLinesChanged() == 1);
	}
	
	public boolean performConsPointScanningAction() {

		// The consumption point is re-read from the database on each call, which is why it is
		// checked for null here.
		this.currentConsumptionPoint = DatabaseHelper.getInstance().getConsumptionPointDBManager().queryForId(RouteAssistantApp.getCurrentConsumptionPointID());
		
		//The cons point must have a pov barcode before going ahead with the save action.
		if (	(currentConsumptionPoint != null) 
				&& (this.currentConsumptionPoint.getPovBarcode()!=null && !"".equals(this.currentConsumptionPoint.getPovBarcode())) 
				&& (!"".equals(this.editBarcodeProof.getText().toString().trim())) ) {
			
			this.myHandler.removeCallbacks(this.updateTimerMethod);
			
			RaLog.d(TAG,"Time in Milliseconds="+this.timeInMillies + "Scanned? " + String.valueOf(this.isBarCodeScanned()));
			
			// A mismatch asks again. A match shows the success toast before saving, and opens the
			// product screen only if the save changed one row.
			if (!this.currentConsumptionPoint.getPovBarcode().equals(this.editBarcodeProof.getText().toString().trim())) {
				askForValidBarcodeDuringScan();
			} else {
				//Close keyboard
				Utils.closeKeyboard(this);
				//Show message
				CustomToast.showLong(currentAct, this.getResources().getString(R.string.msgBarcodeScannedOk));				
				if (saveConsPointPovBarcodeTransaction()) { 
					//Open actions
					openDeliveryProductActivity();
				}
			}
			
			return true;
		} 
		return false;
	}

	/**
	 * In the delivery flow, returns "" when no consumption point is loaded.
	 */
	public String getPOVBarcode(){
		if (this.deliveryFlow) {
			return this.currentConsumptionPoint!=null?this.currentConsumptionPoint.getPovBarcode():"";
		} else {
			return this.currentStop.getPovBarCode();
		}
	}

	public void openDeliveryProductActivity(){
		Intent intent = new Intent(getApplicationContext(), DeliveryProductActivity.class);
		// Calling finish does not stop this method, so the product screen still starts.
		this.finish();
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_proofofvisit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs each time the menu is prepared. Save is visible only in the delivery flow and starts
	 * disabled and dimmed until onEditBarcodeProofChange sees text.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		this.itemSave = menu.findItem(R.id.action_povsave);
		this.itemSave.setVisible(deliveryFlow);
		this.itemSave.setEnabled(false);
		Drawable icon = this.itemSave.getIcon();
		icon.mutate().setAlpha(95);
		this.itemSave.setIcon(icon);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.action_povsave) {		
			
			// When the consumption point has no barcode the check is skipped, and any text is
			// saved. A mismatch shows a warning and consumes the tap without saving.
			if ( (currentConsumptionPoint.getPovBarcode()!=null) && (!currentConsumptionPoint.getPovBarcode().equals(this.editBarcodeProof.getText().toString().trim())) ) {
				CustomToast.showLong(currentAct, this.getResources().getString(R.string.msgProofInvalidScanMessage2));
				return true;
			} 
			
			CustomToast.showLong(currentAct, this.getResources().getString(R.string.msgBarcodeScannedOk));
			if (saveConsPointPovBarcodeTransaction()) {
				openDeliveryProductActivity();
			}
		}

		// Reached after a save attempt and for every other menu item.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPermissionGranted(PermissionsUtil permissionsUtil) {
		// Launches the scanner, whose result returns in onActivityResult.
		ZXingScannerActivity.openZXingScannerActivity(this);	
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Passes the permission result to PermissionsUtil, which checks it against the camera
		// request code.
		PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_CAMERA);
	}

}
