package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base of the unique item service screens. It shows the stop header, the id code field with its
 * scan status and a list, and records the service transactions they share: the scan or no scan of
 * an item (type 855) and the top-up order of a content (type 850). Each screen decides what its
 * list shows (refreshData) and what a scanned code does (scanService).
 */
public abstract class ScanServiceActivity extends Activity {

	private static final String TAG = ScanServiceActivity.class.getName();

	/** Scan status codes for changeStatus. */
	protected static final int STATUS_OKAY = 1;
	protected static final int STATUS_NOT_FOUND = 2;
	protected static final int STATUS_ALREADY_SCANNED = 3;
	protected static final int STATUS_ORDER_NOT_ALLOWED = 4;
	protected static final int STATUS_NOT_IN_ITEM = 5;
	protected static final int STATUS_ITEM_REMOVED = 6;
	protected static final int STATUS_CLEAR = 7;
	protected static final int STATUS_TOP_UP_ORDERED = 8;

	/** No scan reasons kept in long1 of the scan transaction; 0 is a real scan. */
	private static final long REASON_SCANNED = 0L;

	protected RecyclerView recyclerView;
	protected EditText etScannedId;
	protected TextView msgScanningStatus;

	private TextView txtCustomerName;
	private TextView txtAccountNr;
	private ImageView keyboardImage;
	private boolean keyboardDisplayed;

	protected UISItemDTO currentScannedItemService;
	protected RouteDTO currentRoute;
	protected StopDTO currentStop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_scan);

		initViewAndData();
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	/**
	 * Fills the list for the current item.
	 */
	protected abstract void refreshData();

	/**
	 * Handles a scanned or typed code.
	 */
	protected abstract void scanService(String scannedId);

	/**
	 * Finds the shared views and loads the current stop and route. Subclasses call it first.
	 */
	protected void initViewAndData() {
		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtAccountNr = (TextView) findViewById(R.id.txtAccountNoHeader);
		etScannedId = (EditText) findViewById(R.id.sc_etServiceIDCode);
		keyboardImage = (ImageView) findViewById(R.id.sc_imgServiceKeyboard);
		msgScanningStatus = (TextView) findViewById(R.id.msgScanningStatus);
		recyclerView = (RecyclerView) findViewById(R.id.sc_recyclerService);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

		if (currentStop != null) {
			txtCustomerName.setText(currentStop.getCustomername());
			txtAccountNr.setText(String.valueOf(currentStop.getCustomerNumber()));
		}
		etScannedId.setText(null);
	}

	/**
	 * The keyboard action of the id field (also sent by a barcode reader) scans the code; the
	 * keyboard image shows or hides the soft keyboard.
	 */
	protected void initListeners() {
		etScannedId.setOnEditorActionListener((v, actionId, event) -> {
			scanAction(etScannedId.getText().toString().trim());
			return false;
		});

		keyboardImage.setOnClickListener(v -> {
			if (!keyboardDisplayed) {
				Utils.showKeyboardForced(ScanServiceActivity.this);
				keyboardDisplayed = true;
			} else {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0);
				keyboardDisplayed = false;
			}
		});
	}

	/**
	 * Clears the field and the status, then hands the code to scanService on the UI thread after
	 * a short pause, as the other scan screens do. Empty codes are ignored.
	 */
	protected void scanAction(final String scannedId) {
		if (scannedId == null || "".equals(scannedId.trim())) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					runOnUiThread(() -> {
						changeStatus(STATUS_CLEAR);
						etScannedId.setText(null);
						etScannedId.requestFocus();
					});
					Thread.sleep(200);
					runOnUiThread(() -> scanService(scannedId));
				} catch (InterruptedException e) {
					RaLog.e(TAG, e.getMessage(), e);
				}
			}
		}.start();
	}

	/**
	 * Shows the scan status message for a status code; an unknown code clears it.
	 */
	protected void changeStatus(int status) {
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
			case STATUS_ORDER_NOT_ALLOWED:
				setStatus(getResources().getString(R.string.sc_msgTopUpNotAllowed), R.drawable.tv_rounded_corners_nf);
				break;
			case STATUS_NOT_IN_ITEM:
				setStatus(getResources().getString(R.string.sc_msgContentNotInItem), R.drawable.tv_rounded_corners_nf);
				break;
			case STATUS_ITEM_REMOVED:
				setStatus(getResources().getString(R.string.sc_msgServiceItemRemoved), R.drawable.tv_rounded_corners_as);
				break;
			case STATUS_TOP_UP_ORDERED:
				setStatus(getResources().getString(R.string.sc_msgTopUpOrdered), R.drawable.tv_rounded_corners_okay);
				break;
			case STATUS_CLEAR:
			default:
				setStatus(null, R.drawable.tv_rounded_corners);
				break;
		}
	}

	private void setStatus(String message, int backgroundId) {
		msgScanningStatus.setText(message);
		msgScanningStatus.setBackgroundResource(backgroundId);
	}

	/**
	 * Opens the screen the item needs: a new item (status 2) is installed, an item to be removed
	 * (status 3) is removed, an item with a delivery (status 4) is delivered; any other item shows
	 * its details.
	 */
	protected void goToNextScreen(UISItemDTO item) {
		if (item == null) {
			return;
		}
		RouteAssistantApp.setCurrentUISItemId(item.getId());

		Class<?> nextScreen;
		if (item.getIdCode() == null || "2".equals(item.getStatusCode())) {
			nextScreen = NewServiceActivity.class;
		} else if ("3".equals(item.getStatusCode())) {
			nextScreen = RemoveServiceActivity.class;
		} else if ("4".equals(item.getStatusCode())) {
			nextScreen = WithADeliveryServiceActivity.class;
		} else {
			nextScreen = ItemDetailsActivity.class;
		}
		startActivity(new Intent(getApplicationContext(), nextScreen));
	}

	/**
	 * Records that the current item was scanned, or could not be scanned (noScanReason 1 barcode
	 * unreadable, 2 no access), as one type 855 transaction per item that later scans update.
	 */
	protected void createServiceScanNoScanTransaction(boolean isNoScan, long noScanReason) {
		if (currentScannedItemService == null) {
			return;
		}
		TransactionDTO scanTransaction = DatabaseHelper.getInstance().getTransactionDBManager()
				.retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 855);
		boolean alreadyScanned = scanTransaction != null;
		if (!alreadyScanned) {
			scanTransaction = newServiceTransaction(855);
		}
		scanTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		scanTransaction.setString1(currentScannedItemService.getIdCode());
		scanTransaction.setString2(currentScannedItemService.getLocation());
		scanTransaction.setLong1(isNoScan ? noScanReason : REASON_SCANNED);
		scanTransaction.setLong16(currentScannedItemService.getId());
		DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(scanTransaction);

		changeStatus(isNoScan ? STATUS_CLEAR : (alreadyScanned ? STATUS_ALREADY_SCANNED : STATUS_OKAY));
		etScannedId.setText(null);
		etScannedId.requestFocus();
		invalidateOptionsMenu();
	}

	/**
	 * The top-up order (type 850) of a content of the current item, or null.
	 */
	protected TransactionDTO getTopUpOrderTransaction(UISContentDTO content) {
		if (currentScannedItemService == null || content == null) {
			return null;
		}
		return DatabaseHelper.getInstance().getTransactionDBManager()
				.retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), content.getContentProductId(), 850);
	}

	/**
	 * Orders a top-up of a content of the current item: quantity -1 adds one to what is already
	 * ordered (a scanned content), any other quantity replaces it, and 0 cancels the order.
	 *
	 * @return the scan status code to show
	 */
	protected int createOrderingTopUpTransaction(UISContentDTO content, long quantity) {
		if (currentScannedItemService == null || content == null) {
			return STATUS_NOT_FOUND;
		}

		boolean isContentOfItem = false;
		List<UISContentDTO> itemContents = DatabaseHelper.getInstance().getUISContentDBManager().retrieveListOfUniqueItemContents(false);
		for (UISContentDTO itemContent : itemContents) {
			if (itemContent.getId() == content.getId()) {
				isContentOfItem = true;
				break;
			}
		}
		if (!isContentOfItem) {
			return STATUS_NOT_IN_ITEM;
		}

		TransactionDTO order = getTopUpOrderTransaction(content);
		long orderedQuantity = order != null && order.getLong2() != null ? order.getLong2() : 0L;
		long newQuantity = quantity == -1L ? orderedQuantity + 1 : quantity;

		if (newQuantity <= 0) {
			if (order != null) {
				DatabaseHelper.getInstance().getTransactionDBManager().delete(order);
			}
			invalidateOptionsMenu();
			return STATUS_CLEAR;
		}

		if (order == null) {
			order = newServiceTransaction(850);
		}
		order.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		order.setString1(currentScannedItemService.getIdCode());
		order.setString2(content.getProductBarcode());
		order.setLong1(content.getContentProductId());
		order.setLong2(newQuantity);
		order.setLong16(currentScannedItemService.getId());
		DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(order);

		invalidateOptionsMenu();
		return STATUS_TOP_UP_ORDERED;
	}

	/**
	 * A service transaction of the given type for the current route, stop and user, status 0.
	 */
	private TransactionDTO newServiceTransaction(int type) {
		TransactionDTO transaction = new TransactionDTO();
		transaction.setRouteID(currentRoute.getOriginalRouteID());
		transaction.setRouteDto(currentRoute);
		transaction.setStopID(currentStop.getOriginal_id());
		transaction.setStopDto(currentStop);
		transaction.setCustomerID(currentStop.getCustomerID());
		transaction.setType(type);
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setStatus(0);
		transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		return transaction;
	}
}
