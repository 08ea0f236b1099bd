package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.billDamageNow.ScanDamagedItemProcess;
import abs.ra.activity.returntostock.InvoiceLineCreationProcess;
import abs.ra.activity.returntostock.ScanReturnItemProcess;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.FlagDTO;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.FlagRemarksDialog;
import abs.ra.fragment.QuestionAlreadyScannedItemsYesNoDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.ReplacementDialog;
import abs.ra.helpers.SmartBarcodeHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Single read scan screen of the garment scan actions: flag (800), replace (801), soil (803) and
 * abuse / bill damage now (806), and the base of the returned items scan (804). A scanned id code
 * is checked against the garments of the stop's customer, or resolved to a wearer inventory when
 * it is a smart barcode (possibly through the wearer, product and size selection screens), and
 * then saved as a transaction of the current type. Replacement and abuse scans first ask for a
 * grade and remark (ReplacementDialog), abuse scans are billed on the open invoice, and either
 * can return the garment at once. A long press on a scanned row cancels it.
 */
public class ScanItemActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener,
		QuestionAlreadyScannedItemsYesNoDialog.QuestionAlreadyScannedYesNoListener, PermissionsUtil.PermissionListener {

	private static final String TAG = ScanItemActivity.class.getName();

	/** Extra with the wearer inventory chosen on the smart barcode selection screens. */
	private static final String EXTRA_WEARER_INVENTORY_AFTER_SMART_BARCODE = "wearerInventoryAfterSmartBarcodeScreens";

	/** Extra with the wearer (its wearer id) whose items are scanned. */
	private static final String EXTRA_WEARER_FOR_SMART_BARCODE = "wearerForSmartBarcode";

	// Scan status codes, see changeStatus.
	protected static final int STATUS_OKAY = 1;
	protected static final int STATUS_NOT_FOUND = 2;
	protected static final int STATUS_ALREADY_SCANNED = 3;
	protected static final int STATUS_OTHER_WEARER = 4;
	protected static final int STATUS_WAITING = 5;
	protected static final int STATUS_NOT_VALID = 6;
	protected static final int STATUS_NO_WEARER_INVENTORY = 7;
	protected static final int STATUS_OTHER_CUSTOMER = 8;
	protected static final int STATUS_NO_FLAG_OR_REASON = 9;
	protected static final int STATUS_NO_RETURN_REASON_CODE = 10;
	protected static final int STATUS_REPLACEMENT_PENDING = 12;
	protected static final int STATUS_MBYO = 13;

	/** changeStatus shows SmartBarcodeHelper message n for status SMART_BARCODE_STATUS + n. */
	protected static final int SMART_BARCODE_STATUS = 100;

	/**
	 * The current wearer before the smart barcode screens changed it; set back when the scan
	 * screen is opened again by them. Kept static because they open a new scan screen.
	 */
	private static Long wearerIDBeforeSmartBarcodeScreens;

	protected TextView txtFlagDescription;
	private TextView txtCustomerName;
	private TextView txtAccountNr;
	private TextView txtScanMessage;
	private TextView txtLastScannedItem;
	private TextView txtItemsCounter;
	private EditText etScannedID;
	private ImageView keyboardImage;
	private boolean keyboardDisplayed;
	private ListView listViewScannedItems;

	private ScannedGarmentsAdapter scannedGarmentsAdapter;

	protected StopDTO currentStop;
	protected RouteDTO currentRoute;

	/** The garment of the code being processed; for a smart barcode a new, unsaved garment. */
	protected GarmentIDDTO currentScannedGarment;
	protected WearerInventoryDTO currentScannedWearerInventory;
	protected long scantimestamp;

	private String lastItemScanned;
	private ReasonCodeDTO selectedReasonCode;
	private FlagDTO selectedFlag;

	/** Row chosen for cancelling. */
	private TransactionDTO selectedGarmentTransaction;

	/** Wearer id of the wearer whose items alone may be scanned, -1 for any wearer. */
	private long restrictedWearerID = -1L;

	/** Wearer inventory (its wearer inventory id) a smart barcode resolves to without asking. */
	private long smartBarcodeWearerInventoryID = -1L;

	/** The driver confirmed to scan a smart barcode again. */
	private boolean smartBarcodeRescanConfirmed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_item);

		initViews();
		initData();
		initListeners();
		refreshData();
		handleSmartBarcodeSelection(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleSmartBarcodeSelection(intent);
	}

	private void initViews() {
		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtAccountNr = (TextView) findViewById(R.id.txtAccountNoHeader);
		txtFlagDescription = (TextView) findViewById(R.id.sc_txtScanItemFlagDescription);
		txtScanMessage = (TextView) findViewById(R.id.msgScanningStatus);
		txtLastScannedItem = (TextView) findViewById(R.id.sc_txtScanItemLastScanned);
		txtItemsCounter = (TextView) findViewById(R.id.sc_txtScanItemCounter);
		etScannedID = (EditText) findViewById(R.id.sc_etScanItemIDCode);
		keyboardImage = (ImageView) findViewById(R.id.sc_imgScanItemKeyboard);
		listViewScannedItems = (ListView) findViewById(R.id.sc_listScanItems);
	}

	/**
	 * Loads the stop, route, the chosen flag or reason code and the wearer whose items are
	 * scanned, and fills the header.
	 */
	private void initData() {
		// Coming back from the smart barcode screens, the current wearer they chose is dropped.
		if (wearerIDBeforeSmartBarcodeScreens != null) {
			RouteAssistantApp.setCurrentWearerID(wearerIDBeforeSmartBarcodeScreens);
			wearerIDBeforeSmartBarcodeScreens = null;
		}

		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

		txtCustomerName.setText(currentStop.getCustomername());
		txtAccountNr.setText(String.valueOf(currentStop.getCustomerNumber()));

		// Only access mode 0 allows typing or camera input.
		etScannedID.setText(null);
		etScannedID.setEnabled(currentStop.getAccessMode() == 0);

		int transactionType = RouteAssistantApp.getCurrentTransactionType();
		setScreenTitle(transactionType);

		if (transactionType == 800 && RouteAssistantApp.getCurrentScanFlagID() != -1) {
			selectedFlag = DatabaseHelper.getInstance().getFlagDBMgr().queryForId(RouteAssistantApp.getCurrentScanFlagID());
		}
		if ((transactionType == 801 || transactionType == 806) && RouteAssistantApp.getCurrentReasonCodeID() != -1) {
			selectedReasonCode = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().queryForId(RouteAssistantApp.getCurrentReasonCodeID());
		}

		if (selectedFlag != null) {
			txtFlagDescription.setText(selectedFlag.getFlagDescription());
			txtFlagDescription.setVisibility(View.VISIBLE);
		} else if (selectedReasonCode != null) {
			txtFlagDescription.setText(selectedReasonCode.getDescription());
			txtFlagDescription.setVisibility(View.VISIBLE);
		} else {
			txtFlagDescription.setVisibility(View.GONE);
		}

		// The items of one wearer only: given by the caller, or the current wearer.
		if (getIntent().hasExtra(EXTRA_WEARER_FOR_SMART_BARCODE)) {
			restrictedWearerID = getIntent().getLongExtra(EXTRA_WEARER_FOR_SMART_BARCODE, -1L);
		} else if (RouteAssistantApp.getCurrentWearerID() != -1) {
			WearerDTO currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
			restrictedWearerID = currentWearer != null ? currentWearer.getWearerID() : -1L;
		}
	}

	private void setScreenTitle(int transactionType) {
		switch (transactionType) {
			case 800:
				setTitle(R.string.btn_flag_label);
				break;
			case 801:
				setTitle(R.string.btn_replace_label);
				break;
			case 803:
				setTitle(R.string.btnSoilLabel);
				break;
			case 804:
				setTitle(R.string.btn_returns_label);
				break;
			case 806:
				setTitle(R.string.btnAbuseBillNow);
				break;
			default:
				break;
		}
	}

	private void initListeners() {
		etScannedID.setOnEditorActionListener((v, actionId, event) -> {
			scanAction(etScannedID.getText().toString().trim());
			return false;
		});

		keyboardImage.setOnClickListener(v -> {
			if (!keyboardDisplayed) {
				Utils.showKeyboardForced(ScanItemActivity.this);
				keyboardDisplayed = true;
			} else {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0);
				keyboardDisplayed = false;
			}
		});

		// A flag row opens its remark.
		listViewScannedItems.setOnItemClickListener((parent, view, position, id) -> {
			TransactionDTO transaction = scannedGarmentsAdapter.getItem(position);
			if (transaction != null && transaction.getType() != null && transaction.getType() == 800) {
				showFlagRemarksDialog(transaction);
			}
		});

		// A long press offers to cancel the scan, unless it was uploaded already.
		listViewScannedItems.setOnItemLongClickListener((parent, view, position, id) -> {
			TransactionDTO transaction = scannedGarmentsAdapter.getItem(position);
			if (transaction == null) {
				return true;
			}
			if (transaction.getExportedTimestamp() != null) {
				CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.sc_msgScanAlreadyUploaded));
				return true;
			}
			selectedGarmentTransaction = transaction;
			showQuestionYesNoDialog(getResources().getString(R.string.msgUndoScan) + " " + transaction.getString1() + "?");
			return true;
		});
	}

	/**
	 * Reloads the scanned items of the current type: soil scans of the customer on the route, any
	 * other type for the stop.
	 */
	protected void refreshData() {
		int transactionType = RouteAssistantApp.getCurrentTransactionType();
		List<TransactionDTO> transactions = transactionType == 803
				? DatabaseHelper.getInstance().getTransactionDBManager().getAllCustomerTransactionsByType(803)
				: DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(transactionType);

		scannedGarmentsAdapter = new ScannedGarmentsAdapter(getApplicationContext(), this, transactions);
		listViewScannedItems.setAdapter(scannedGarmentsAdapter);
		txtItemsCounter.setText(String.valueOf(transactions != null ? transactions.size() : 0));
	}

	/**
	 * Reopened by the smart barcode screens with the chosen wearer inventory: the smart barcode
	 * is scanned again and resolves to it.
	 */
	private void handleSmartBarcodeSelection(Intent intent) {
		if (intent == null || !intent.hasExtra(EXTRA_WEARER_INVENTORY_AFTER_SMART_BARCODE)) {
			return;
		}
		long wearerInventoryID = intent.getLongExtra(EXTRA_WEARER_INVENTORY_AFTER_SMART_BARCODE, -1L);
		intent.removeExtra(EXTRA_WEARER_INVENTORY_AFTER_SMART_BARCODE);
		String smartBarcode = RouteAssistantApp.getCurrentScannedSmartBarcode();
		if (wearerInventoryID != -1L && smartBarcode != null && !smartBarcode.isEmpty()) {
			smartBarcodeWearerInventoryID = wearerInventoryID;
			scanAction(smartBarcode);
		}
	}

	// ************************************************************************************************
	// *** Scanning
	// ************************************************************************************************

	/**
	 * Clears the field and shows the waiting status, then checks and saves the code on the UI
	 * thread after a short pause, as the other scan screens do.
	 */
	protected void scanAction(final String currentIdScanned) {
		if (currentIdScanned == null || currentIdScanned.isEmpty()) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					runOnUiThread(() -> {
						changeStatus(STATUS_WAITING);
						getEtScannedID().setText(null);
						getEtScannedID().requestFocus();
					});

					sleep(200);

					runOnUiThread(() -> {
						setLastItemScanned(currentIdScanned);
						if (isValid(currentIdScanned)) {
							processValidScan();
						}
						refreshData();
					});
				} catch (InterruptedException e) {
					RaLog.e(TAG, e.getMessage(), e);
				}
			}
		}.start();
	}

	/**
	 * Finds the garment of the code (a new garment for a smart barcode) and its wearer inventory,
	 * then checks them for the current scan type.
	 */
	protected boolean isValid(String idCode) {
		scantimestamp = ABSDateUtils.getLocalDateTimeLong();
		currentScannedWearerInventory = null;

		boolean isSmartBarcode = SmartBarcodeHelper.getInstance().isSmartBarcodeFormat(idCode);
		if (isSmartBarcode) {
			currentScannedGarment = SmartBarcodeHelper.getInstance().getInitializedCurrentScannedGarmentForSmartBarcode(null, idCode, currentStop);
		} else {
			if (!isIDCodeLengthValid(idCode)) {
				changeStatus(STATUS_NOT_VALID);
				return false;
			}
			currentScannedGarment = DatabaseHelper.getInstance().getGarmentIDDBMgr()
					.getGarmentByIDCode(idCode, currentStop.getCustomerID(), true);
			if (currentScannedGarment != null) {
				currentScannedWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
						.getWearerInventoryById(currentScannedGarment.getWearerInventoryID());
			}

			// A garment of another wearer cannot be scanned for the chosen wearer.
			if (restrictedWearerID != -1L && currentScannedWearerInventory != null
					&& currentScannedWearerInventory.getWearerDTO() != null
					&& currentScannedWearerInventory.getWearerDTO().getWearerID() != restrictedWearerID) {
				changeStatus(STATUS_OTHER_WEARER);
				return false;
			}
		}

		return validateIDCode(idCode);
	}

	/**
	 * If valid lengths are configured for id codes, the code must have one of them.
	 */
	private boolean isIDCodeLengthValid(String idCode) {
		List<Integer> validCodeLengths = RouteAssistantApp.getValidCodeLengths("IDCode");
		return validCodeLengths.isEmpty() || validCodeLengths.contains(idCode.length());
	}

	/**
	 * Checks the scanned garment for the current scan type; sets the status of a refusal.
	 */
	protected boolean validateIDCode(String scannedIDcode) {
		int transactionType = RouteAssistantApp.getCurrentTransactionType();
		boolean isSmartBarcode = SmartBarcodeHelper.getInstance().isSmartBarcodeFormat(scannedIDcode);
		// Without the on-site check a soil scan takes unknown garments too (pool items).
		boolean unknownGarmentAllowed = transactionType == 803 && !RouteAssistantApp.getDevicePreferences().isCheckOnSiteSoilScan();

		if ((transactionType == 800 && selectedFlag == null)
				|| ((transactionType == 801 || transactionType == 806) && selectedReasonCode == null)) {
			changeStatus(STATUS_NO_FLAG_OR_REASON);
			return false;
		}

		if (currentScannedGarment == null && !unknownGarmentAllowed) {
			if (DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCode(scannedIDcode, true) != null) {
				changeStatus(STATUS_OTHER_CUSTOMER);
			} else {
				changeStatus(STATUS_NOT_FOUND);
			}
			return false;
		}

		if (transactionType == 803) {
			if (DatabaseHelper.getInstance().getTransactionDBManager().existsSoilScanTransaction(scannedIDcode)) {
				changeStatus(STATUS_ALREADY_SCANNED);
				return false;
			}
			return isSmartBarcode ? validateSmartBarcode(scannedIDcode) : true;
		}

		if (!isSmartBarcode) {
			if (currentScannedWearerInventory == null) {
				changeStatus(STATUS_NO_WEARER_INVENTORY);
				return false;
			}
			if (isAlreadyScannedOnStop(scannedIDcode, transactionType)) {
				changeStatus(STATUS_ALREADY_SCANNED);
				return false;
			}
			// A replacement of the whole inventory line is pending already.
			if ((transactionType == 801 || transactionType == 806) && DatabaseHelper.getInstance().getTransactionDBManager()
					.existsTransactionForReplace(currentScannedWearerInventory.getWearerInventoryID())) {
				changeStatus(STATUS_REPLACEMENT_PENDING);
				return false;
			}
		}

		return validateSmartBarcode(scannedIDcode);
	}

	/**
	 * A garment is flagged once a stop, and replaced or billed for damage once a stop.
	 */
	private boolean isAlreadyScannedOnStop(String idCode, int transactionType) {
		List<TransactionDTO> transactions;
		if (transactionType == 801 || transactionType == 806) {
			transactions = DatabaseHelper.getInstance().getTransactionDBManager()
					.getAllStopTransactionsOfScanGarmentType(currentRoute.getId(), currentStop.getId());
		} else {
			transactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(transactionType);
		}
		if (transactions != null) {
			for (TransactionDTO transaction : transactions) {
				if (idCode.equals(transaction.getString1())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Resolves a smart barcode to one wearer inventory of the customer: the locker and product
	 * group of the code give the wearers, products and sizes; where more than one is possible the
	 * driver picks one on the selection screens, which scan the code again with the choice. Codes
	 * that are no smart barcode pass.
	 */
	protected boolean validateSmartBarcode(String idCode) {
		SmartBarcodeHelper helper = SmartBarcodeHelper.getInstance();
		if (!helper.isSmartBarcodeFormat(idCode)) {
			return true;
		}
		RouteAssistantApp.setCurrentScannedSmartBarcode(idCode);

		// A choice made on the selection screens or a confirmed rescan holds for this scan only.
		long wearerInventoryID = smartBarcodeWearerInventoryID;
		smartBarcodeWearerInventoryID = -1L;
		boolean rescanConfirmed = smartBarcodeRescanConfirmed;
		smartBarcodeRescanConfirmed = false;
		boolean returnMode = isReturnMode();

		if (!isSmartBarcodeOfCustomer(idCode)) {
			return false;
		}

		if (wearerInventoryID == -1L) {
			WearerDTO wearer;
			if (restrictedWearerID != -1L) {
				if (!helper.isForCurrentWearer(idCode, restrictedWearerID)) {
					changeStatus(SMART_BARCODE_STATUS + SmartBarcodeHelper.MESSAGE_SMARTBARCODE_NOT_MATCHING_WEARER_WITH_PRODUCT);
					return false;
				}
				wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
			} else {
				if (returnMode && helper.isUniqueMatchMBYOWearerInventory(idCode)) {
					changeStatus(SMART_BARCODE_STATUS + SmartBarcodeHelper.MESSAGE_MBYO_CANNOT_RETURN);
					return false;
				}
				if (helper.areEnoughItemsReturnedForWearer(idCode, returnMode)) {
					changeStatus(SMART_BARCODE_STATUS + SmartBarcodeHelper.MESSAGE_OKAY_DO_NOT_RETURN);
					return false;
				}
				List<WearerDTO> wearers = helper.getWearersMatchingLockerAndProduct(idCode, returnMode);
				helper.filterWearersList(false, wearers);
				if (wearers == null || wearers.isEmpty()) {
					changeStatus(SMART_BARCODE_STATUS + SmartBarcodeHelper.MESSAGE_SMARTBARCODE_NOT_MATCHING_WEARER_WITH_PRODUCT);
					return false;
				}
				if (wearers.size() > 1) {
					openSmartBarcodeScreen(helper.getIntentMultipleWearersScreen(idCode, getApplicationContext(), returnMode, false));
					return false;
				}
				wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(wearers.get(0).getId());
			}

			if (wearer == null) {
				changeStatus(SMART_BARCODE_STATUS + SmartBarcodeHelper.MESSAGE_SMARTBARCODE_NOT_MATCHING_WEARER_WITH_PRODUCT);
				return false;
			}
			// A wearer added on this route is not known to the smart barcode history yet.
			if (wearer.getWearerID() <= 0) {
				changeStatus(SMART_BARCODE_STATUS + SmartBarcodeHelper.MESSAGE_CANNOT_SCAN_SMARTBARCODE_FOR_NEW_WEARER);
				return false;
			}
			wearerInventoryID = resolveWearerInventory(wearer, idCode, returnMode);
			if (wearerInventoryID == -1L) {
				return false;
			}
		}

		currentScannedWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getWearerInventoryById(wearerInventoryID);
		if (currentScannedWearerInventory == null) {
			changeStatus(SMART_BARCODE_STATUS + SmartBarcodeHelper.MESSAGE_SMARTBARCODE_NOT_MATCHING_WEARER_WITH_PRODUCT);
			return false;
		}
		currentScannedGarment = helper.getInitializedCurrentScannedGarmentForSmartBarcode(null, idCode, currentStop);
		currentScannedGarment.setWearerInventoryID(wearerInventoryID);

		if (returnMode && isMBYO()) {
			changeStatus(SMART_BARCODE_STATUS + SmartBarcodeHelper.MESSAGE_MBYO_CANNOT_RETURN);
			return false;
		}

		// A smart barcode names no single garment, so scanning it again needs a confirmation.
		if (!rescanConfirmed
				&& DatabaseHelper.getInstance().getTransactionDBManager().countGarmentTransactionsCreatedForSmartBarcode(idCode) > 0) {
			smartBarcodeWearerInventoryID = wearerInventoryID;
			changeStatus(STATUS_WAITING);
			helper.showPopup(getFragmentManager(), getResources());
			return false;
		}
		return true;
	}

	/**
	 * A smart barcode used by other customers only is refused: the customer of another stop, of
	 * no stop of the route, or several customers.
	 */
	private boolean isSmartBarcodeOfCustomer(String idCode) {
		List<Long> customers = SmartBarcodeHelper.getInstance().getCustomersSBCHistoryList(idCode);
		if (customers == null || customers.isEmpty() || customers.contains(currentStop.getCustomerID())) {
			return true;
		}
		if (customers.size() > 1) {
			changeStatus(SMART_BARCODE_STATUS + SmartBarcodeHelper.MESSAGE_MULTIPLE_CUSTOMERS_HAVE_USED_THIS_CODE);
			return false;
		}
		StopDTO otherStop = DatabaseHelper.getInstance().getStopDbMgr().getStopDTOforCustomer(customers.get(0));
		if (otherStop != null) {
			SmartBarcodeHelper.getInstance().changeStatusForSmartBarcode(txtScanMessage, getResources(), this,
					SmartBarcodeHelper.MESSAGE_THIS_GARMENT_IS_FOR_DIFFERENT_STOP, otherStop.getCustomername());
		} else {
			changeStatus(SMART_BARCODE_STATUS + SmartBarcodeHelper.MESSAGE_CUSTOMER_NOT_ON_THIS_ROUTE);
		}
		return false;
	}

	/**
	 * The wearer inventory of the wearer that the smart barcode's product group gives, or -1 when
	 * there is none or the driver has to choose the product or size first.
	 */
	private long resolveWearerInventory(WearerDTO wearer, String idCode, boolean returnMode) {
		SmartBarcodeHelper helper = SmartBarcodeHelper.getInstance();
		int productSortGroupId = helper.getProductSortGroupId(idCode);

		List<ProductDTO> products = helper.getAllProductsForWearer(wearer.getId(), productSortGroupId, returnMode);
		if (products == null || products.isEmpty()) {
			changeStatus(SMART_BARCODE_STATUS + SmartBarcodeHelper.MESSAGE_SMARTBARCODE_NOT_MATCHING_WEARER_WITH_PRODUCT);
			return -1L;
		}
		if (products.size() > 1) {
			rememberWearerBeforeSmartBarcodeScreens();
			RouteAssistantApp.setCurrentWearerID(wearer.getId());
			openSmartBarcodeScreen(helper.getIntentMultipleProductsScreen(productSortGroupId, getApplicationContext(), returnMode, false));
			return -1L;
		}

		List<SizeDTO> sizes = helper.getAllSizesForWearerInventory(wearer.getId(), products.get(0).getId(), returnMode);
		if (sizes == null || sizes.isEmpty()) {
			changeStatus(SMART_BARCODE_STATUS + SmartBarcodeHelper.MESSAGE_SMARTBARCODE_NOT_MATCHING_WEARER_WITH_PRODUCT);
			return -1L;
		}
		if (sizes.size() > 1) {
			rememberWearerBeforeSmartBarcodeScreens();
			RouteAssistantApp.setCurrentWearerID(wearer.getId());
			RouteAssistantApp.setCurrentCustomerProductId(products.get(0).getId());
			openSmartBarcodeScreen(helper.getIntentMultipleSizesScreen(getApplicationContext(), returnMode, false));
			return -1L;
		}

		return DatabaseHelper.getInstance().getWearerInventoryDBMgr()
				.getWearerInventory_ID(wearer.getId(), products.get(0).getId(), sizes.get(0).getId());
	}

	private void rememberWearerBeforeSmartBarcodeScreens() {
		if (wearerIDBeforeSmartBarcodeScreens == null) {
			wearerIDBeforeSmartBarcodeScreens = RouteAssistantApp.getCurrentWearerID();
		}
	}

	private void openSmartBarcodeScreen(Intent intent) {
		rememberWearerBeforeSmartBarcodeScreens();
		changeStatus(STATUS_WAITING);
		startActivity(intent);
	}

	/**
	 * The returns screen resolves smart barcodes to items still to be returned.
	 */
	protected boolean isReturnMode() {
		return RouteAssistantApp.getCurrentTransactionType() == 804;
	}

	/**
	 * True when the scanned garment's product is a merchandise buyout product of the customer.
	 */
	protected boolean isMBYO() {
		return RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE") && currentScannedWearerInventory != null
				&& currentScannedWearerInventory.getProductDTO() != null
				&& DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(currentStop.getCustomerID(),
						currentScannedWearerInventory.getProductDTO().getId());
	}

	/**
	 * Saves a valid scan: replacements and abuse scans ask for the grade and remark first.
	 */
	private void processValidScan() {
		int transactionType = RouteAssistantApp.getCurrentTransactionType();
		if ((transactionType == 801 || transactionType == 806) && currentScannedWearerInventory != null) {
			showReplacementDialog();
		} else {
			createScanTransaction(getScannedID(), -1L, null);
		}
	}

	private void showReplacementDialog() {
		ReplacementDialog replacementDialog = new ReplacementDialog();
		replacementDialog.setCurrentScannedGarment(currentScannedGarment);
		replacementDialog.setSelectedReasonCode(selectedReasonCode);
		replacementDialog.show(getFragmentManager(), "ReplacementDialog");
	}

	/**
	 * Saves the scan of the given code as a transaction of the current type, with the grade
	 * (double3, when gradeId is above 0) and remark (string2) from the replacement dialog. An
	 * abuse scan is billed on the open invoice at once.
	 */
	public void createScanTransaction(String idCode, long gradeId, String remark) {
		int transactionType = RouteAssistantApp.getCurrentTransactionType();

		TransactionDTO transaction = new TransactionDTO();
		transaction.setRouteDto(currentRoute);
		transaction.setRouteID(currentRoute.getOriginalRouteID());
		transaction.setStopDto(currentStop);
		transaction.setStopID(currentStop.getOriginal_id());
		transaction.setCustomerID(currentStop.getCustomerID());
		transaction.setType(transactionType);
		transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setLongDate1(scantimestamp);
		transaction.setString1(idCode);
		transaction.setString2(remark);
		transaction.setStatus(1);

		CustomerProductDTO customerProduct = null;
		if (currentScannedWearerInventory != null) {
			transaction.setWearerDto(currentScannedWearerInventory.getWearerDTO());
			if (currentScannedWearerInventory.getWearerDTO() != null) {
				transaction.setWearerID(currentScannedWearerInventory.getWearerDTO().getWearerID());
			}
			transaction.setWearerInvDto(currentScannedWearerInventory);
			transaction.setWearerInvID(currentScannedWearerInventory.getWearerInventoryID());
			if (currentScannedWearerInventory.getProductDTO() != null) {
				transaction.setString3(currentScannedWearerInventory.getProductDTO().getProductDescription());
			}
			customerProduct = DatabaseHelper.getInstance().getCustProdDBMgr()
					.getCustomerProduct(currentStop.getCustomerID(), currentScannedWearerInventory);
			transaction.setCustomerProductDTO(customerProduct);
		}

		if (transactionType == 800 && selectedFlag != null) {
			transaction.setLong1(selectedFlag.getID());
			transaction.setString10(selectedFlag.getFlagDescription());
		}
		if ((transactionType == 801 || transactionType == 806) && selectedReasonCode != null) {
			transaction.setReasonCodeDTO(selectedReasonCode);
			transaction.setString10(selectedReasonCode.getDescription());
		}
		if (gradeId > 0) {
			transaction.setDouble3((double) gradeId);
		}

		DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);

		changeStatus(STATUS_OKAY);
		if (transactionType == 806 && customerProduct != null && currentScannedGarment != null) {
			billDamage(transaction, customerProduct);
		}

		refreshData();
	}

	/**
	 * Bills the damaged garment on the stop's invoice (damage line, adjustment 705) and links the
	 * abuse transaction to that line, so that cancelling it reverses the charge.
	 */
	private void billDamage(TransactionDTO transaction, CustomerProductDTO customerProduct) {
		try {
			InvoiceLineCreationProcess invoiceLineCreationProcess = new InvoiceLineCreationProcess(705, 10);
			invoiceLineCreationProcess.setValues(currentRoute, currentStop, currentScannedGarment, selectedReasonCode, customerProduct);
			InvoiceLineDTO invoiceLine = invoiceLineCreationProcess.billDamageChargeInvoiceLineProcess();
			if (invoiceLine != null) {
				transaction.setInvoiceLineDTO(invoiceLine);
				transaction.setInvoiceLineID(invoiceLine.getOriginal_id());
				if (invoiceLine.getInvoice() != null) {
					transaction.setInvoiceDTO(invoiceLine.getInvoice());
					transaction.setInvoiceID(invoiceLine.getInvoice().getOriginal_id());
				}
				DatabaseHelper.getInstance().getTransactionDBManager().update(transaction);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
			DatabaseHelper.getInstance().getTransactionDBManager().deleteById(transaction.getId());
			changeStatus(STATUS_NOT_VALID);
		}
	}

	/**
	 * Returns the garment of the last scan to stock as well (auto return of a replacement or
	 * abuse scan).
	 */
	public void processReturnItem() {
		if (currentScannedGarment == null || currentScannedWearerInventory == null) {
			return;
		}
		if ("Y".equals(currentScannedGarment.getReturned())) {
			return;
		}
		// A smart barcode garment is stored first, so the return works on a saved garment.
		if (SmartBarcodeHelper.getInstance().isSmartBarcodeFormat(currentScannedGarment.getIdCode())
				&& currentScannedGarment.getId() <= 0) {
			DatabaseHelper.getInstance().getGarmentIDDBMgr().create(currentScannedGarment);
		}

		ScanReturnItemProcess scanReturnItemProcess = new ScanReturnItemProcess();
		scanReturnItemProcess.setValues(currentScannedGarment, currentScannedWearerInventory, scantimestamp);
		scanReturnItemProcess.processReturnItemScanned(true);
		refreshData();
	}

	// ************************************************************************************************
	// *** Status
	// ************************************************************************************************

	/**
	 * Shows the message of a scan status; SMART_BARCODE_STATUS + n shows smart barcode message n.
	 */
	protected void changeStatus(int status) {
		if (status > SMART_BARCODE_STATUS) {
			SmartBarcodeHelper.getInstance().changeStatusForSmartBarcode(txtScanMessage, getResources(), this,
					status - SMART_BARCODE_STATUS, currentStop.getCustomername());
			return;
		}
		switch (status) {
			case STATUS_OKAY:
				setStatus(getResources().getString(R.string.msgOkay), R.drawable.tv_rounded_corners_okay);
				break;
			case STATUS_NOT_FOUND:
				setStatus(getResources().getString(R.string.msgNotFound), R.drawable.tv_rounded_corners_nf);
				break;
			case STATUS_ALREADY_SCANNED:
				setStatus(getResources().getString(R.string.msgAlreadyScanned), R.drawable.tv_rounded_corners_as);
				break;
			case STATUS_OTHER_WEARER:
				setStatus(getResources().getString(R.string.sc_msgGarmentOfOtherWearer), R.drawable.tv_rounded_corners_nf);
				break;
			case STATUS_NOT_VALID:
				setStatus(getResources().getString(R.string.msgNotValid), R.drawable.tv_rounded_corners_nf);
				break;
			case STATUS_NO_WEARER_INVENTORY:
				setStatus(getResources().getString(R.string.sc_msgGarmentWithoutInventory), R.drawable.tv_rounded_corners_nf);
				break;
			case STATUS_OTHER_CUSTOMER:
				setStatus(getResources().getString(R.string.sc_msgGarmentOfOtherCustomer), R.drawable.tv_rounded_corners_nf);
				break;
			case STATUS_NO_FLAG_OR_REASON:
				setStatus(getResources().getString(R.string.sc_msgNoFlagOrReason), R.drawable.tv_rounded_corners_nf);
				break;
			case STATUS_NO_RETURN_REASON_CODE:
				setStatus(getResources().getString(R.string.sc_msgNoReturnReasonCode), R.drawable.tv_rounded_corners_nf);
				break;
			case STATUS_REPLACEMENT_PENDING:
				setStatus(getResources().getString(R.string.sc_msgReplacementPending), R.drawable.tv_rounded_corners_as);
				break;
			case STATUS_MBYO:
				setStatus(getResources().getString(R.string.msgMBYOCannotReturn), R.drawable.tv_rounded_corners_nf);
				break;
			case STATUS_WAITING:
			default:
				setStatus(null, R.drawable.tv_rounded_corners);
				break;
		}
	}

	private void setStatus(String message, int backgroundId) {
		txtScanMessage.setText(message);
		txtScanMessage.setBackgroundResource(backgroundId);
	}

	// ************************************************************************************************
	// *** Dialogs
	// ************************************************************************************************

	private void showQuestionYesNoDialog(String message) {
		FragmentManager fm = getFragmentManager();
		QuestionYesNoDialog dialog = new QuestionYesNoDialog();
		dialog.setBntYesMessage(getResources().getString(R.string.msgYes));
		dialog.setBntNoMessage(getResources().getString(R.string.msgNo));
		Bundle args = new Bundle();
		args.putString(QuestionYesNoDialog.PARAM_TITLE, getResources().getString(R.string.titleWarning));
		args.putString(QuestionYesNoDialog.PARAM_MESSAGE, message);
		dialog.setArguments(args);
		dialog.show(fm, "");
	}

	private void showFlagRemarksDialog(TransactionDTO transaction) {
		String garmentName = transaction.getWearerDto() != null ? transaction.getWearerDto().getFullName() : "";
		if (transaction.getString3() != null) {
			garmentName += " " + transaction.getString3();
		}
		FlagRemarksDialog dialog = new FlagRemarksDialog();
		Bundle args = new Bundle();
		args.putString(FlagRemarksDialog.PARAM_GARMENT_NAME, garmentName.trim());
		args.putLong(FlagRemarksDialog.PARAM_TRANSACTION_ID, transaction.getId());
		args.putString(FlagRemarksDialog.PARAM_TITLE, transaction.getString10());
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "FlagRemarksDialog");
	}

	/**
	 * Cancels the chosen scan, undoing what it changed: a returned item goes back to the wearer,
	 * a damage charge leaves the invoice, the return that came with a replacement is undone.
	 */
	@Override
	public void actionYes() {
		TransactionDTO transaction = getSelectedGarmentTransaction();
		if (transaction == null) {
			return;
		}
		int transactionType = transaction.getType() != null ? transaction.getType() : 0;
		switch (transactionType) {
			case 804:
				new ScanReturnItemProcess().cancelReturnedItemTransaction(transaction);
				break;
			case 806:
				new ScanDamagedItemProcess(transaction).cancelDamagedItemTransactionAndRecalculateInvoice();
				break;
			case 801:
				SmartBarcodeHelper.getInstance().deleteScanReturnedTransactionIfExists(transaction);
				DatabaseHelper.getInstance().getTransactionDBManager().deleteById(transaction.getId());
				break;
			default:
				DatabaseHelper.getInstance().getTransactionDBManager().deleteById(transaction.getId());
				break;
		}
		selectedGarmentTransaction = null;
		refreshData();
	}

	@Override
	public void actionNo() {
		selectedGarmentTransaction = null;
	}

	/**
	 * The driver scans the smart barcode again: it is saved for the wearer inventory found.
	 */
	@Override
	public void actionAlreadyScannedYes() {
		String smartBarcode = RouteAssistantApp.getCurrentScannedSmartBarcode();
		if (smartBarcode != null && !smartBarcode.isEmpty()) {
			smartBarcodeRescanConfirmed = true;
			scanAction(smartBarcode);
		}
	}

	@Override
	public void actionAlreadyScannedNo() {
		smartBarcodeWearerInventoryID = -1L;
		smartBarcodeRescanConfirmed = false;
		changeStatus(STATUS_WAITING);
		getEtScannedID().setText(null);
		getEtScannedID().requestFocus();
	}

	// ************************************************************************************************
	// *** Camera scan
	// ************************************************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_camera_scan, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem miCameraScan = menu.findItem(R.id.action_camera_scan);
		if (miCameraScan != null) {
			miCameraScan.setVisible(isCameraAvailable() && currentStop.getAccessMode() == 0);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_camera_scan) {
			if (isCameraAvailable()) {
				PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_CAMERA);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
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

	/**
	 * The camera's code goes through the same path as a typed one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK && intent != null) {
			etScannedID.setText(intent.getStringExtra(ZXingScannerActivity.SCAN_RESULT));
			etScannedID.selectAll();
			Utils.playScanningSound();
			etScannedID.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// ************************************************************************************************
	// *** Getters / Setters
	// ************************************************************************************************

	public EditText getEtScannedID() {
		return etScannedID;
	}

	/**
	 * The code being processed.
	 */
	public String getScannedID() {
		return lastItemScanned;
	}

	protected void setLastItemScanned(String idCode) {
		lastItemScanned = idCode;
		txtLastScannedItem.setText(idCode);
	}

	protected TransactionDTO getSelectedGarmentTransaction() {
		return selectedGarmentTransaction;
	}
}
