/*
 * Checks a quantity about to be added against the contract's per-product maximums for billing
 * quantity, circulating inventory and delivery quantity, and can warn the user in a dialog. Each
 * check reads the limit for the mode from the RSContractProdQMGLDTO. It adds the quantity already
 * stored in the database for the customer product and compares the total with that limit. The
 * int-based public check shows the warning itself, while the ConsumpPointProdDTO-based check only
 * reports the result. Modes run from 1 to 3; any other mode gets a limit of 0 and so never counts
 * as exceeded.
 */
package abs.ra.activity.contract.processes;

import abs.ra.R;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.AlertDialog;

public class QMGMaximumCheckProcess {

	private Activity currentActivity;
	private RSContractProdQMGLDTO currentContractProdQMGLimit;
	private CustomerProductDTO currentCustomerProduct;

	private boolean avoidCurrentConsumptionPoint;

	/**
	 * Leaves the customer product null, so the stored quantity counts as 0 and only the new
	 * quantity is compared with the limit.
	 */
	public QMGMaximumCheckProcess(Activity activity, RSContractProdQMGLDTO contractProdQMGLimit) {
		currentActivity = activity;
		currentContractProdQMGLimit = contractProdQMGLimit;
		avoidCurrentConsumptionPoint = false;
	}

	/**
	 * With a customer product set, sums stored in the database are added to the new quantity, and
	 * avoidConsumPoint is passed to each sum query.
	 */
	public QMGMaximumCheckProcess(Activity activity, RSContractProdQMGLDTO contractProdQMGLimit,
			CustomerProductDTO customerProductDTO, boolean avoidConsumPoint) {
		currentActivity = activity;
		currentContractProdQMGLimit = contractProdQMGLimit;
		currentCustomerProduct = customerProductDTO;
		avoidCurrentConsumptionPoint = avoidConsumPoint;
	}

	private int retrieveExistingQtyPerCheckType(int qtyMaxCheckMode) {
		// Without a customer product there is nothing to sum, so the existing quantity is taken as
		// 0.
		if (currentCustomerProduct != null) {
			return retrieveExistingQtyPerCheckTypeAndCustomerProduct(qtyMaxCheckMode);
		}
		return 0;
	}

	// Check modes: 1 = billing quantity, 2 = circulating inventory, 3 = delivery quantity
	private int retrieveExistingQtyPerCheckTypeAndCustomerProduct(int qtyMaxCheckMode) {
		switch (qtyMaxCheckMode) {
		case 1:
			int totalBillingQuantity = 0;
			// Products on the SAL billing screen use the sales sum query; every other screen uses
			// the general billing sum.
			if (currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId()) {
				totalBillingQuantity = DatabaseHelper.getInstance().getConsumpPointProdDBManager()
						.getSumOfBillingQty(currentCustomerProduct.getId(), avoidCurrentConsumptionPoint);
			} else {
				totalBillingQuantity = DatabaseHelper.getInstance().getConsumpPointProdDBManager()
						.getSumOfBillingQtyForSales(currentCustomerProduct.getId(), avoidCurrentConsumptionPoint);
			}
			return totalBillingQuantity;
		case 2:
			return DatabaseHelper.getInstance().getConsumpPointProdDBManager()
					.getSumOfCircInventoryQty(currentCustomerProduct.getId(), true, avoidCurrentConsumptionPoint);
		case 3:
			return DatabaseHelper.getInstance().getConsumpPointProdDelDBManager()
					.getSumOfDeliveryQty(currentCustomerProduct.getId(), avoidCurrentConsumptionPoint);
		default:
			return 0;
		}
	}

	private boolean hasQtyExceededMax(int qtyToCheck, int qtyMaxCheckMode) {
		long maxQtyPerType = getMaxQtyPerType(qtyMaxCheckMode);
		// A limit of 0 or less means no limit. Example: limit 10 with 7 already stored and 4 to
		// add gives 11 > 10, so it is exceeded; adding 3 gives exactly 10 and passes.
		return maxQtyPerType > 0 && retrieveExistingQtyPerCheckType(qtyMaxCheckMode) + qtyToCheck > maxQtyPerType;
	}

	private long getMaxQtyPerType(int qtyMaxCheckMode) {
		switch (qtyMaxCheckMode) {
		case 1:
			return currentContractProdQMGLimit.getMaxBillingQuantity();
		case 2:
			return currentContractProdQMGLimit.getMaxCirculatingInventory();
		case 3:
			return currentContractProdQMGLimit.getMaxDeliveryQuantity();
		default:
			return 0L;
		}
	}

	public boolean isMaxContractQtyExceeded(int qtyToAdd, int qtyMaxCheckMode) {
		// Without a limit record no check is made, no dialog appears and false is returned.
		if (currentContractProdQMGLimit != null) {
			boolean qtyExceededMax = hasQtyExceededMax(qtyToAdd, qtyMaxCheckMode);

			if (qtyExceededMax) {
				switch (qtyMaxCheckMode) {
				case 1:
					showMaxCheckAlertDialog(currentContractProdQMGLimit.getMaxBillingQuantity());
					break;
				case 2:
					// Cast to int to match the dialog's parameter.
					showMaxCheckAlertDialog((int) currentContractProdQMGLimit.getMaxCirculatingInventory());
					break;
				case 3:
					showMaxCheckAlertDialog(currentContractProdQMGLimit.getMaxDeliveryQuantity());
					break;
				}

			}
			return qtyExceededMax;
		}
		return false;
	}

	public boolean isMaxContractQtyExceeded(ConsumpPointProdDTO consumpQuantityChanged) {
		if (currentContractProdQMGLimit != null) {
			// Tries modes 1 to 3 in order and returns at the first one over its limit; no dialog
			// is shown here, so any warning is left to the caller.
			for (int qtyMaxCheckMode = 1; qtyMaxCheckMode <= 3; qtyMaxCheckMode++) {
				int qtyToCheck = getQtyToCheckForType(consumpQuantityChanged, qtyMaxCheckMode);
				boolean qtyExceedsMax = hasQtyExceededMax(qtyToCheck, qtyMaxCheckMode);

				if (qtyExceedsMax) {
					return true;
				}
			}
		}
		return false;
	}

	public int getQtyToCheckForType(ConsumpPointProdDTO consumpQuantityChanged, int qtyMaxCheckMode) {
		switch (qtyMaxCheckMode) {
		case 1:
			return consumpQuantityChanged.getBillingQty();
		case 2:
			return consumpQuantityChanged.getCircInventory();
		case 3:
			// The delivery quantity comes from the delivery database manager rather than from the
			// passed DTO.
			return DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().getDeliveryQty();
		default:
			return 0;
		}
	}

	public void showMaxCheckAlertDialog(int qtyMaximumAllowed) {
		String maxAllowedExceedMsg = currentActivity.getResources()
				.getString(R.string.msgMaxAllowedExceeded, qtyMaximumAllowed);

		// Not cancelable, so the user has to press the single button, which only dismisses the
		// dialog.
		new AlertDialog.Builder(currentActivity).setCancelable(false).setTitle(R.string.titleWarning)
				.setMessage(maxAllowedExceedMsg).setPositiveButton(R.string.yes, (dialog, which) -> {
					dialog.dismiss();
				}).show();
	}

}
