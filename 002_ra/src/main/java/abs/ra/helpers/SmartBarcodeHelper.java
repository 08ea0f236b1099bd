/*
 * Handles ten-digit scan codes that are recognized only when the SMARTBARCODES module is enabled.
 * Once recognized, they are sliced by position into segments that drive database lookups. The
 * first five characters go to the customer SBC history lookup. Characters 5 to 7 are passed to the
 * wearer queries together with a product sort group derived from the last two digits. The results
 * decide which selection screen intent to build, which status message to show and which wearers
 * stay listed. A single lazily created instance holds no state, and the current customer is read
 * from RouteAssistantApp on each call.
 */
package abs.ra.helpers;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ScanItemActivity;
import abs.ra.activity.returntostock.ScanReturnItemProcess;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.activity.returntostock.SelectProductsForSmartBarcodeActivity;
import abs.ra.activity.returntostock.SelectSizesForSmartBarcodeActivity;
import abs.ra.activity.returntostock.SelectWearersForSmartBarcodeActivity;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReturnItemsData;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionAlreadyScannedItemsYesNoDialog;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Iterator;
import java.util.List;

public class SmartBarcodeHelper {
	/**
	 * Sort group ids returned by getProductSortGroupId and passed on to the wearer and product
	 * queries.
	 */
	private static final int PRODUCT_SORT_GROUP_SHIRT = 1;
	private static final int PRODUCT_SORT_GROUP_PANTS = 3;
	private static final int PRODUCT_SORT_GROUP_OTHER = 6;

	private static SmartBarcodeHelper smartBarcodeHelper;

	/**
	 * Status codes read by changeStatusForSmartBarcode; it has no default branch, so any other
	 * value leaves the message view unchanged.
	 */
	public static final int MESSAGE_OKAY_DO_NOT_RETURN = 1;
	public static final int MESSAGE_CUSTOMER_NOT_ON_THIS_ROUTE = 2;
	public static final int MESSAGE_THIS_GARMENT_IS_FOR_DIFFERENT_STOP = 3;
	public static final int MESSAGE_MULTIPLE_CUSTOMERS_HAVE_USED_THIS_CODE = 4;
	public static final int MESSAGE_SMARTBARCODE_NOT_MATCHING_WEARER_WITH_PRODUCT = 5;
	public static final int MESSAGE_BELONGS_ANOTHER_WEARER_INVENTORY = 6;
	public static final int MESSAGE_MBYO_CANNOT_RETURN = 7;
	public static final int MESSAGE_CANNOT_SCAN_SMARTBARCODE_FOR_NEW_WEARER = 8;

	/**
	 * The substring bounds used below reach index 10, so a shorter code throws
	 * StringIndexOutOfBoundsException there.
	 */
	public static final int SMART_BARCODE_LENGTH = 10;

	private SmartBarcodeHelper() {
	}

	public static SmartBarcodeHelper getInstance() {
		if (smartBarcodeHelper == null) {
			smartBarcodeHelper = new SmartBarcodeHelper();
		}
		return smartBarcodeHelper;
	}

	/**
	 * Reuses the given garment or creates one when null, then overwrites its customer from the
	 * stop, its code, the returned flags N and Y and a wearer inventory of 0. The same object is
	 * returned, so the caller's instance is changed in place, and currentStop must not be null.
	 */
	public GarmentIDDTO getInitializedCurrentScannedGarmentForSmartBarcode(GarmentIDDTO currentScannedGarment, String idCode, StopDTO currentStop) {
		if (currentScannedGarment == null) {
			currentScannedGarment = new GarmentIDDTO();
		}

		currentScannedGarment.setCustomerID(currentStop.getCustomerID());
		currentScannedGarment.setIdCode(idCode);
		currentScannedGarment.setReturned("N");
		currentScannedGarment.setTobereturned("Y");
		currentScannedGarment.setWearerInventoryID(0L);
		currentScannedGarment.setIdCode(idCode);

		return currentScannedGarment;
	}

	public boolean isSmartBarcodeFormat(String idCode) {
		// The module check runs first, so without the module the pattern is never tried. matches
		// needs the whole string to be exactly ten digits, so 0012345678 passes while nine or
		// eleven digits fail.
		return RouteAssistantApp.hasModule("SMARTBARCODES") && idCode.matches("\\d{"+ SMART_BARCODE_LENGTH +"}");
	}

	public List<WearerDTO> getWearersMatchingLockerAndProduct(String idCode, boolean returnMode) {
		// For a code such as 0012345678 this passes 456 and the sort group of 78, which is 6.
		return DatabaseHelper.getInstance().getWearerDBMgr().getWearersMatchingLockerAndProduct(
				RouteAssistantApp.getCurrentCustomerID(),
				idCode.substring(5, 8),
				getProductSortGroupId(idCode), returnMode);
	}

	public boolean isUniqueMatchMBYOWearerInventory(String idCode) {
		return DatabaseHelper.getInstance().getWearerDBMgr().isUniqueMatchMBYOWearerInventory(
				RouteAssistantApp.getCurrentCustomerID(),
				idCode.substring(5, 8),
				getProductSortGroupId(idCode));
	}

	/**
	 * Reads the last two digits, so the code must be at least ten characters long and positions 8
	 * and 9 must parse as an integer. For 0012345645, 45 falls in 30 to 59 and yields group 3; 00
	 * to 29 give 1 and 60 to 99 give 6.
	 */
	public int getProductSortGroupId(String idCode) {
		int productSmartBarcodeId = Integer.parseInt(idCode.substring(8, 10));

		if (productSmartBarcodeId <= 29) {
			return PRODUCT_SORT_GROUP_SHIRT;
		} else if (productSmartBarcodeId <= 59) {
			return PRODUCT_SORT_GROUP_PANTS;
		} else {
			return PRODUCT_SORT_GROUP_OTHER;
		}
	}

	public boolean isForCurrentWearerInventory(String idCode, long currentWearerInventory) {
		return DatabaseHelper.getInstance().getWearerDBMgr().isForCurrentWearerInventory(
				RouteAssistantApp.getCurrentCustomerID(),
				idCode.substring(5, 8),
				getProductSortGroupId(idCode),
				currentWearerInventory);
	}

	public boolean isForCurrentWearer(String idCode, long currentWearerId) {
		return DatabaseHelper.getInstance().getWearerDBMgr().isForCurrentWearer(
				RouteAssistantApp.getCurrentCustomerID(),
				idCode.substring(5, 8),
				getProductSortGroupId(idCode),
				currentWearerId);
	}

	public List<ProductDTO> getAllProductsForWearer(long currentWearerID, int productSortGroupId, boolean returnMode) {
		return DatabaseHelper.getInstance().getProductDbMgr().getAllProductsForWearer(currentWearerID, productSortGroupId, returnMode);
	}

	public List<SizeDTO> getAllSizesForWearerInventory(long currentWearerID, long clickedProductId, boolean returnMode) {
		return DatabaseHelper.getInstance().getSizeDBMgr().getAllSizesForWearerInventory(
				currentWearerID,
				clickedProductId,
				returnMode);
	}

	/**
	 * Only true in return mode when exactly one wearer matches the code and that wearer has
	 * exactly one return line with 0 still to be returned. Two matching wearers, two lines or a
	 * remaining quantity of 1 all give false.
	 */
	public boolean areEnoughItemsReturnedForWearer(String idCode, boolean returnMode) {
		if (returnMode) {
			List<WearerDTO> wearers = getWearersMatchingLockerAndProduct(idCode, true);
			if (wearers.size() == 1) {
				List<ReturnItemsData> lineItems = DatabaseHelper.getInstance().getWearerDBMgr().getReturnItems(wearers.get(0).getId(), wearers.get(0).getCustomerID());
				if (lineItems.size() == 1) {
					int qtyToBeReturned = lineItems.get(0).getQtyToBeReturned();
					return qtyToBeReturned == 0;
				}
			}
		}

		return false;
	}

	/**
	 * The three intent builders share the extra keys read by the selection screens. The wearers
	 * screen derives the sort group from the code, the products screen takes it directly, and the
	 * sizes screen carries only the two flags. isSmartBarcodeOperationFinished is stored under the
	 * key isOpenedFromMultipleSelectionScreens.
	 */
	public Intent getIntentMultipleWearersScreen(String idCode, Context context, boolean launchedFromScanReturnedItem,
	                                             boolean isSmartBarcodeOperationFinished) {
		Intent intent = new Intent(context, SelectWearersForSmartBarcodeActivity.class);

		intent.putExtra("productSortGroupId", SmartBarcodeHelper.getInstance().getProductSortGroupId(idCode));
		intent.putExtra("isStartedFromScanReturnedItemsActivity", launchedFromScanReturnedItem);
		intent.putExtra("isOpenedFromMultipleSelectionScreens", isSmartBarcodeOperationFinished);

		return intent;
	}

	public Intent getIntentMultipleProductsScreen(int productSortGroupId, Context context, boolean launchedFromScanReturnedItem, boolean isSmartBarcodeOperationFinished) {
		Intent intent = new Intent(context, SelectProductsForSmartBarcodeActivity.class);

		intent.putExtra("productSortGroupId", productSortGroupId);
		intent.putExtra("isStartedFromScanReturnedItemsActivity", launchedFromScanReturnedItem);
		intent.putExtra("isOpenedFromMultipleSelectionScreens", isSmartBarcodeOperationFinished);

		return intent;
	}

	public Intent getIntentMultipleSizesScreen(Context context, boolean launchedFromScanReturnedItem, boolean isSmartBarcodeOperationFinished) {
		Intent intent = new Intent(context, SelectSizesForSmartBarcodeActivity.class);

		intent.putExtra("isStartedFromScanReturnedItemsActivity", launchedFromScanReturnedItem);
		intent.putExtra("isOpenedFromMultipleSelectionScreens", isSmartBarcodeOperationFinished);

		return intent;
	}

	/**
	 * Sets both the text and the background. MESSAGE_OKAY_DO_NOT_RETURN gets the okay drawable and
	 * every other handled status gets the nf drawable. stopName is only used as the format
	 * argument of the different-stop message.
	 */
	public void changeStatusForSmartBarcode(TextView txtViewMessage, Resources resources, Context context, int messageStatus, String stopName) {
		switch (messageStatus) {
			case MESSAGE_CUSTOMER_NOT_ON_THIS_ROUTE:
				txtViewMessage.setText(resources.getString(R.string.msgSmartBarcodeCustomerNotOnThisRoute));
				txtViewMessage.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
				break;
			case MESSAGE_MULTIPLE_CUSTOMERS_HAVE_USED_THIS_CODE:
				txtViewMessage.setText(resources.getString(R.string.msgSmartBarcodeMultipleCustomersHaveUsedThisCode));
				txtViewMessage.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
				break;
			case MESSAGE_SMARTBARCODE_NOT_MATCHING_WEARER_WITH_PRODUCT:
				txtViewMessage.setText(resources.getString(R.string.msgSmartBarcodeNotMatchingWearerWithProduct));
				txtViewMessage.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
				break;
			case MESSAGE_THIS_GARMENT_IS_FOR_DIFFERENT_STOP:
				txtViewMessage.setText(resources.getString(R.string.msgSmartBarcodeForDifferentStop, stopName));
				txtViewMessage.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
				break;
			case MESSAGE_OKAY_DO_NOT_RETURN:
				txtViewMessage.setText(resources.getString(R.string.txtOkDoNotReturn));
				txtViewMessage.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_okay));
				break;
			case MESSAGE_BELONGS_ANOTHER_WEARER_INVENTORY:
				txtViewMessage.setText(resources.getString(R.string.msgItemBelongsToAnotherWearerInventory));
				txtViewMessage.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
				break;
			case MESSAGE_MBYO_CANNOT_RETURN:
				txtViewMessage.setText(resources.getString(R.string.msgMBYOCannotReturn));
				txtViewMessage.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
				break;
			case MESSAGE_CANNOT_SCAN_SMARTBARCODE_FOR_NEW_WEARER:
				txtViewMessage.setText(resources.getString(R.string.msgSmartBarcodeCannotBeScannedForNewWearer));
				txtViewMessage.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
				break;
		}
	}

	/**
	 * Filters the caller's list in place, and only when the MERCHANDISEBUYOUTCHARGE module is on
	 * and showAll is false. Each wearer costs one query, and wearers without an active wearer
	 * inventory for smart barcodes are dropped.
	 */
	public void filterWearersList(boolean showAll, List<WearerDTO> wearers) {
		if (RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE")) {
			if (!showAll && wearers != null && !wearers.isEmpty()) {
				Iterator<WearerDTO> iterator = wearers.iterator();
				while (iterator.hasNext()) {
					WearerDTO wearer = iterator.next();

					boolean hasAnyActiveWearerInventories = DatabaseHelper.getInstance().getTransactionDBManager().hasAnyActiveWearerInventoriesForSmartBarcode(wearer.getId());
					if (!hasAnyActiveWearerInventories) {
						// Removing through the iterator avoids the ConcurrentModificationException
						// that calling remove on the list inside this loop would raise.
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Uses the same PARAM_TITLE and PARAM_MESSAGE argument keys as the other message dialogs.
	 */
	public void showPopup(FragmentManager fragmentManager, Resources resources) {
		QuestionAlreadyScannedItemsYesNoDialog questionDialog = new QuestionAlreadyScannedItemsYesNoDialog();

		questionDialog.setBntYesMessage(resources.getString(R.string.msgYes));
		questionDialog.setBntNoMessage(resources.getString(R.string.msgNo));

		Bundle bundle = new Bundle();
		bundle.putString("PARAM_TITLE", resources.getString(R.string.titleWarning));
		bundle.putString("PARAM_MESSAGE", resources.getString(R.string.titleSmartBarcodeAlreadyScanned));

		questionDialog.setArguments(bundle);
		questionDialog.show(fragmentManager, "");
	}

	/**
	 * Looks up the current scan-returned transaction for the same code, held in string1, and the
	 * same wearer inventory, then cancels it through ScanReturnItemProcess; when none exists
	 * nothing happens.
	 */
	public void deleteScanReturnedTransactionIfExists(TransactionDTO transactionSmartBarcode) {
		// 804: scan returned items transaction type
		TransactionDTO scanReturnItemTransaction = DatabaseHelper.getInstance()
				.getTransactionDBManager()
				.getCurrentTransactionTypeForIdCodeAndWearerInventory(transactionSmartBarcode.getString1(),
						804, transactionSmartBarcode.getWearerInvID());
		if (scanReturnItemTransaction != null) {
			new ScanReturnItemProcess().cancelReturnedItemTransaction(scanReturnItemTransaction);
		}
	}

	public Intent getNextActivity(boolean isReturnedItems, Context context) {
		Class<?> activity;
		if (isReturnedItems) {
			activity = ScanReturnedItemsActivity.class;
		} else {
			activity = ScanItemActivity.class;
		}
		return new Intent(context, activity);
	}

	public List<Long> getCustomersSBCHistoryList(String smartBarcode) {
		// Only the first five characters are used, for example 00123 from 0012345678.
		return DatabaseHelper.getInstance().getCustomerSBCHistoryDBManager().getCustomersSBCHistoryList(smartBarcode.substring(0, 5));
	}

	/**
	 * Returns an SQL fragment to append to a query that already defines the aliases CP and WI. The
	 * true branch has one placeholder. The false branch has five: four for the excluded
	 * transaction types and one for the single type whose rows are kept while WI.MAXINV is above
	 * zero. The caller must bind a matching number of arguments.
	 */
	public String queryForExcludingLossOrMBYO(boolean ignoreWearerInventoriesWithMBYOCharge) {
		if (ignoreWearerInventoriesWithMBYOCharge) {
			return " and CP.MERCHANDISEBUYOUTCHARGE = ?\n";
		} else {
			return " and (WI.TRANSACTIONDTO_ID is null or\n" +
					"       WI.TRANSACTIONDTO_ID not in\n" +
					"       (select T.ID\n" +
					"           from TRANSACTIONDTO T\n" +
					"          where T.TYPE in (?, ?, ?, ?)) or\n" +
					"       (WI.TRANSACTIONDTO_ID = (select T2.ID from TRANSACTIONDTO T2 where T2.TYPE = ?) and WI.MAXINV > 0))";
		}
	}
}
