/*
 * Creates and updates loss and damage charge invoice lines for a wearer's garment inventory, then
 * saves an adjustment transaction and has InvoiceLineAdjustmentProcess recalculate the invoice. An
 * instance is fixed to one transaction type and one line type at construction. setValues must
 * supply route and stop, and for the damage and loss-replace paths also the garment, reason code
 * and customer product, before any billing call, because those fields are read without null
 * checks. Each billing path does the same steps: find an existing line and update it, or create
 * one on the stop's first generated invoice; read the old adjustment amount; then write the
 * transaction and recalculate. Only billForLossProcess fills the snapshot fields, and the type 703
 * and 706 transaction fields are copied from them.
 */
package abs.ra.activity.returntostock;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.InvoiceLineAdjustmentProcess;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

/**
 * Handles the bill process for RE Charges
 */
public class InvoiceLineCreationProcess {
	/**
	 * Set by the damage and loss-replace paths. Only the type 10 branch of line creation reads it,
	 * as the price, and it keeps its last value between calls.
	 */
	private double customerProductReplacementPrice;
	private CustomerProductDTO customerProductDTO;
	private GarmentIDDTO currentScannedGarment;
	private RouteDTO currentRoute;
	private StopDTO currentStop;
	private ReasonCodeDTO selectedReasonCode;
	/**
	 * Written as the type of every adjustment transaction. It selects the quantity rule (703, 704,
	 * 705, 706), the tax percentage and the extra transaction fields.
	 */
	private int invoiceLineTransactionType;
	/**
	 * Line type given to new lines. Only 9 and 10 fill the type-specific fields; any other value
	 * skips them.
	 */
	private int invoiceLineType;
	/**
	 * When true, adjustment transactions carry a tax amount and total tax, and new type 9 lines
	 * take the invoice's loss tax percentage.
	 */
	private boolean hasModuleVertexTax = false;

	/**
	 * The fields from here through prebilledAmount hold a snapshot of the inventory item and its
	 * line, taken by saveDataForProcessing before the line changes.
	 */
	private int nowBilled;
	private int lossStatus;
	private int qtyToBeReturned;
	private int adjustmentQty;
	private double adjustmentAmount;
	private long adjustmentReasonID;
	private int prebilledQty;
	private double prebilledAmount;
	/**
	 * Stored by createBillLossReplaceInvoiceLine. Under type 706 it is added to an existing line's
	 * adjusted qty in place of the computed loss quantity.
	 */
	private int currentInvQty;

	private static final String TAG = InvoiceLineCreationProcess.class.getName();

	public InvoiceLineCreationProcess(int invoiceLineTransactionType, int invoiceLineType) {
		this.invoiceLineTransactionType = invoiceLineTransactionType;
		this.invoiceLineType = invoiceLineType;
		// The module check runs once, so the result stays fixed for this instance.
		hasModuleVertexTax = RouteAssistantApp.hasModule("VERTEXTAX");
	}

	/**
	 * Full setup for billDamageChargeInvoiceLineProcess and createBillLossReplaceInvoiceLine; both
	 * dereference the reason code and customer product.
	 */
	public void setValues(RouteDTO currentRoute, StopDTO currentStop, GarmentIDDTO currentScannedGarment,
			ReasonCodeDTO selectedReasonCode, CustomerProductDTO customerProductDTO) {
		this.currentRoute = currentRoute;
		this.currentStop = currentStop;
		this.currentScannedGarment = currentScannedGarment;
		this.selectedReasonCode = selectedReasonCode;
		this.customerProductDTO = customerProductDTO;
	}

	/**
	 * Route and stop only. Any reason code, garment and product set earlier are kept, and on a
	 * fresh instance the reason code stays null when it is written onto transactions.
	 */
	public void setValues(RouteDTO currentRoute, StopDTO currentStop) {
		this.currentRoute = currentRoute;
		this.currentStop = currentStop;
	}

	/**
	 * Damage charge: reuses a line for this inventory item at the computed price if one exists,
	 * otherwise creates a type 10 line with qty 1.
	 */
	public InvoiceLineDTO billDamageChargeInvoiceLineProcess() {
		WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
				.getWearerInventoryById(currentScannedGarment.getWearerInventoryID());

		// Reset first so a null replacement price bills at zero, not at the price from the
		// previous call. Example: price 25 with damage insurance 1 and no bypass gives 0; with
		// insurance 0 it gives 25.
		customerProductReplacementPrice = 0d;
		if (customerProductDTO.getReplacementPrice() != null) {
			// Insured products are charged nothing unless the reason code bypasses the insurance
			customerProductReplacementPrice = customerProductDTO.getDamageInsurance() == 1
					&& !selectedReasonCode.isByPassCustomerInsurance() ? 0 : customerProductDTO.getReplacementPrice();
		}

		InvoiceLineDTO invoiceLineDTO = DatabaseHelper.getInstance().getInvoiceLineDbMgr()
				.retrieveInvoiceLineByWearerInventoryAndPrice(wearerInventoryDTO, customerProductReplacementPrice,
						10);
		if (invoiceLineDTO != null) {
			updateInvoiceLine(invoiceLineDTO, wearerInventoryDTO);
		} else {
			invoiceLineDTO = createNewInvoiceLine(wearerInventoryDTO);
		}
		// Read before the new transaction is saved, so it is taken from the data as it stood
		// before this bill.
		double oldAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager()
				.getOldAdjustmentAmountForLoss(invoiceLineDTO.getInvoice().getId(), invoiceLineDTO.getId(),
						invoiceLineTransactionType);
		createAdjustmentTransactionAndRecalculateInvoice(invoiceLineDTO, oldAdjustmentAmount, wearerInventoryDTO);
		return invoiceLineDTO;
	}

	protected void billForLossProcess(WearerInventoryDTO wearerInventoryDTO) {
		InvoiceLineDTO invoiceLineDTO = DatabaseHelper.getInstance().getInvoiceLineDbMgr()
				.queryForId(wearerInventoryDTO.getLossChargeInvoiceLine_ID());

		// If the stored line already has an adjustment transaction of this type, nothing is done,
		// so a repeated call does not bill again.
		if (isAdjustmentTransAlreadyCreated(invoiceLineDTO)) {
			return;
		}

		// Taken before updateInvoiceLine changes quantities, so the transaction records the values
		// from before the bill.
		saveDataForProcessing(wearerInventoryDTO, invoiceLineDTO);

		// If a line already exists, update it.
		if (invoiceLineDTO != null && (wearerInventoryDTO.getLossStatus() == 3
				|| wearerInventoryDTO.getLossStatus() == 2)) {
			updateInvoiceLine(invoiceLineDTO, wearerInventoryDTO);
		} else if (wearerInventoryDTO.getLossStatus() == 1) {
			// Otherwise, create a new invoice line.
			invoiceLineDTO = createNewInvoiceLine(wearerInventoryDTO);
		}

		// A null stored line with status 2 or 3 ends here with nothing written. A stored line with
		// a status other than 1, 2 or 3 is not changed, but its inventory and transaction are
		// still written.
		if (invoiceLineDTO != null) {
			// After this the inventory is at status 3, so later calls take the update branch. The
			// transaction still carries the snapshot status.
			updateWearerInventory(wearerInventoryDTO, invoiceLineDTO);

			double oldAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager()
					.getOldAdjustmentAmountForLoss(invoiceLineDTO.getInvoice().getId(), invoiceLineDTO.getId(),
							invoiceLineTransactionType);
			createAdjustmentTransactionAndRecalculateInvoice(invoiceLineDTO, oldAdjustmentAmount, wearerInventoryDTO);
		}
	}

	/**
	 * Loss-replace: looks for a type 9 line for this item and reason code. For a new line the
	 * price comes from the inventory item, so the replacement price computed here is not used by
	 * it, and insurance is not checked.
	 */
	public InvoiceLineDTO createBillLossReplaceInvoiceLine(WearerInventoryDTO wearerInventoryDTO, int currentInvQty) {
		this.currentInvQty = currentInvQty;
		customerProductReplacementPrice = 0d;
		if (customerProductDTO.getReplacementPrice() != null) {
			customerProductReplacementPrice = customerProductDTO.getReplacementPrice();
		}

		InvoiceLineDTO invoiceLineDTO = DatabaseHelper.getInstance().getInvoiceLineDbMgr()
				.retrieveInvoiceLineByWearerInventoryAndLineTypeAndReasonCode(wearerInventoryDTO, 9,
						selectedReasonCode.getReasonCodeID());

		if (invoiceLineDTO != null) {
			updateInvoiceLine(invoiceLineDTO, wearerInventoryDTO, selectedReasonCode);
		} else {
			invoiceLineDTO = createNewInvoiceLine(wearerInventoryDTO, selectedReasonCode.getReasonCodeID(),
					currentInvQty);
		}

		double oldAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager()
				.getOldAdjustmentAmountForLoss(invoiceLineDTO.getInvoice().getId(), invoiceLineDTO.getId(),
						invoiceLineTransactionType);
		createAdjustmentTransactionAndRecalculateInvoice(invoiceLineDTO, oldAdjustmentAmount, wearerInventoryDTO);
		return invoiceLineDTO;
	}

	/**
	 * A null line never counts as already billed.
	 */
	private boolean isAdjustmentTransAlreadyCreated(InvoiceLineDTO invoiceLineDTO) {
		return invoiceLineDTO != null && DatabaseHelper.getInstance().getTransactionDBManager()
				.existsAdjustmentTransactionForType(invoiceLineDTO.getId(), invoiceLineTransactionType);
	}

	/**
	 * The transaction is saved first, then recalculation receives it together with the old amount.
	 */
	private void createAdjustmentTransactionAndRecalculateInvoice(InvoiceLineDTO invoiceLineDTO,
			double oldAdjustmentAmount, WearerInventoryDTO wearerInventoryDTO) {
		TransactionDTO adjTransactionDTO = createInvoiceLineAdjustmentTransaction(invoiceLineDTO, wearerInventoryDTO);
		InvoiceLineAdjustmentProcess adjustmentProcess = new InvoiceLineAdjustmentProcess();
		adjustmentProcess.setValues(invoiceLineDTO.getInvoice(), invoiceLineDTO, currentRoute, currentStop);
		adjustmentProcess.recalculateInvoice(adjTransactionDTO, oldAdjustmentAmount);
	}

	/**
	 * Reuses the saved adjustment transaction for this line and type when there is one, so each
	 * line keeps one transaction per type, overwritten on each bill.
	 */
	private TransactionDTO createInvoiceLineAdjustmentTransaction(InvoiceLineDTO invoiceLineDTO,
			WearerInventoryDTO wearerInventoryDTO) {

		TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager()
				.getAdjustmentTransactionForType(invoiceLineDTO.getId(), invoiceLineTransactionType);
		if (transactionDTO == null) {
			transactionDTO = new TransactionDTO();
		}
		transactionDTO.setRouteDto(currentRoute);
		// The ID fields take original IDs while the DTO fields link local rows. A new line has
		// original_id -1, so its transaction's invoice line ID is -1.
		transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
		transactionDTO.setStopDto(currentStop);
		transactionDTO.setStopID(currentStop.getOriginal_id());
		transactionDTO.setType(invoiceLineTransactionType);
		// (Transaction Status): Created on Device
		transactionDTO.setStatus(0);
		transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transactionDTO.setInvoiceDTO(invoiceLineDTO.getInvoice());
		transactionDTO.setInvoiceID(invoiceLineDTO.getInvoice().getOriginal_id());
		transactionDTO.setInvoiceLineDTO(invoiceLineDTO);
		transactionDTO.setInvoiceLineID(invoiceLineDTO.getOriginal_id());
		transactionDTO.setReasonCodeDTO(selectedReasonCode);
		transactionDTO.setWearerDto(wearerInventoryDTO.getWearerDTO());
		transactionDTO.setWearerID(wearerInventoryDTO.getWearerDTO().getWearerID());
		transactionDTO.setWearerInvDto(wearerInventoryDTO);
		transactionDTO.setWearerInvID(wearerInventoryDTO.getWearerInventoryID());
		transactionDTO.setCustomerProductDTO(DatabaseHelper.getInstance().getCustProdDBMgr()
				.getCustomerProduct(currentStop.getCustomerID(), wearerInventoryDTO));
		// long1 is the adjusted qty, double1 the adjusted amount rounded to the app's decimal
		// count, double3 the unit price. Example: 3 × 12.5 gives 37.5.
		transactionDTO.setLong1((long) invoiceLineDTO.getAdjQty());
		transactionDTO.setLong2(0L);
		transactionDTO.setLong7(adjustmentReasonID);
		transactionDTO.setDouble1(Utils.round(invoiceLineDTO.getAdjAmt(), RouteAssistantApp.getNoOfAmountDecimals()));
		transactionDTO.setDouble3(invoiceLineDTO.getPrice());

		// Tax is (adjusted amount + prebilled amount) × percentage, rounded. Types 703 and 706 use
		// the invoice loss percentage, 705 the damage percentage, and other types the line's own.
		// Example: (37.5 + 0) × 0.08 = 3.0.
		if (hasModuleVertexTax) {
			if (invoiceLineTransactionType == 703
					|| invoiceLineTransactionType == 706) {
				double lossTaxPercentage = DatabaseHelper.getInstance().getInvoiceDbMgr()
						.getFirstGeneratedInvoiceForCurrentStop().getLossTaxPercentage();
				transactionDTO.setDouble6(Utils.round((invoiceLineDTO.getAdjAmt() + invoiceLineDTO.getPrebilledAmt())
						* lossTaxPercentage, RouteAssistantApp.getNoOfAmountDecimals()));
			} else if (invoiceLineTransactionType == 705) {
				double damageTaxPercentage = DatabaseHelper.getInstance().getInvoiceDbMgr()
						.getFirstGeneratedInvoiceForCurrentStop().getDamageTaxPercentage();
				transactionDTO.setDouble6(Utils.round(
						(invoiceLineDTO.getAdjAmt() + invoiceLineDTO.getPrebilledAmt()) * damageTaxPercentage,
						RouteAssistantApp.getNoOfAmountDecimals()));
			} else {
				transactionDTO
						.setDouble6(Utils
								.round((invoiceLineDTO.getAdjAmt() + invoiceLineDTO.getPrebilledAmt())
										* invoiceLineDTO.getTaxPercentage(), RouteAssistantApp.getNoOfAmountDecimals()));
			}
			// Copies the total tax already stored on the line.
			transactionDTO.setDouble7(invoiceLineDTO.getTotalTax());
		}

		// Type 703 replaces the reason with the app's adjust-loss-charge reason and writes the
		// full snapshot. 706 keeps the selected reason and writes a subset. For other types these
		// fields keep whatever the reused or new transaction already held.
		if (invoiceLineTransactionType == 703) {
			transactionDTO.setReasonCodeDTO(RouteAssistantApp.getAdjustLossChargeReasonCode());
			transactionDTO.setLong3((long) nowBilled);
			transactionDTO.setLong4((long) lossStatus);
			transactionDTO.setLong5((long) adjustmentQty);
			transactionDTO.setLong6((long) prebilledQty);
			transactionDTO.setLong8((long) qtyToBeReturned);
			transactionDTO.setLong9((long) wearerInventoryDTO.getNowReturned());

			transactionDTO.setDouble2(0.0);
			transactionDTO.setDouble4(adjustmentAmount);
			transactionDTO.setDouble5(prebilledAmount);
		} else if (invoiceLineTransactionType == 706) {
			transactionDTO.setReasonCodeDTO(selectedReasonCode);
			transactionDTO.setLong3((long) nowBilled);
			transactionDTO.setLong4((long) lossStatus);
			transactionDTO.setLong5((long) adjustmentQty);
			transactionDTO.setDouble2(0.0);
			transactionDTO.setDouble4(adjustmentAmount);
			transactionDTO.setDouble5(prebilledAmount);
		}

		transactionDTO.setString1(invoiceLineDTO.getCode());
		transactionDTO.setString2(invoiceLineDTO.getDescription());
		transactionDTO.setString3(invoiceLineDTO.getWearerName());

		// A failed save is only logged; the transaction is still returned and used for
		// recalculation.
		try {
			DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return transactionDTO;
	}

	/**
	 * With no reason given, the app's adjust-loss-charge reason is stored on the line.
	 */
	private void updateInvoiceLine(InvoiceLineDTO invoiceLineDTO, WearerInventoryDTO wearerInventoryDTO) {
		updateInvoiceLine(invoiceLineDTO, wearerInventoryDTO, RouteAssistantApp.getAdjustLossChargeReasonCode());
	}

	/**
	 * The adjusted amount is recomputed from the whole adjusted qty after the qty change,
	 * replacing the old amount. Example: qty 2 to 3 at price 10 gives 30. A null reason stores -1.
	 */
	private void updateInvoiceLine(InvoiceLineDTO invoiceLineDTO, WearerInventoryDTO wearerInventoryDTO,
			ReasonCodeDTO selectedReasonCode) {
		updateByTransactionType(invoiceLineDTO, wearerInventoryDTO);
		invoiceLineDTO.setAdjAmt(invoiceLineDTO.getAdjQty() * invoiceLineDTO.getPrice());
		invoiceLineDTO.setAdjReason_id(selectedReasonCode != null ? selectedReasonCode.getReasonCodeID() : -1);

		DatabaseHelper.getInstance().getInvoiceLineDbMgr().update(invoiceLineDTO);
		DatabaseHelper.getInstance().getInvoiceLineDbMgr().refresh(invoiceLineDTO);
	}

	/**
	 * Type 706 adds currentInvQty. Types 703 and 704 add the computed loss qty, and at loss status
	 * 2 they also clear the prebilled qty and amount. Type 705 adds one unit to both quantities.
	 * Other types only reprice.
	 */
	private void updateByTransactionType(InvoiceLineDTO invoiceLineDTO, WearerInventoryDTO wearerInventoryDTO) {
		switch (invoiceLineTransactionType) {
			case 706:
				invoiceLineDTO.setAdjQty(updateAdjQTYForLossCharge(invoiceLineDTO, wearerInventoryDTO));
				break;
			case 703:
			case 704:
				invoiceLineDTO.setAdjQty(updateAdjQTYForLossCharge(invoiceLineDTO, wearerInventoryDTO));
				if (wearerInventoryDTO.getLossStatus() == 2) {
					invoiceLineDTO.setPrebilledQty(0);
					invoiceLineDTO.setPrebilledAmt(0);
					invoiceLineDTO.setExtend(true);
				}
				break;
			case 705:
				invoiceLineDTO.setAdjQty(invoiceLineDTO.getAdjQty() + 1);
				invoiceLineDTO.setInvQty(invoiceLineDTO.getInvQty() + 1);
				invoiceLineDTO.setExtend(true);
				break;
		}
	}

	/**
	 * Base rule: qty to be returned minus qty now billed. With loss charge inventory type 2, a
	 * bill-on-max transaction uses maxInv − nowReturned − nowBilled, otherwise a type 306
	 * transaction uses long6 − maxInv − nowReturned − nowBilled. Example: 10 − 6 − 1 − 2 = 1. The
	 * result is never negative.
	 */
	private int computeAdjQTYForLossCharge(WearerInventoryDTO wearerInventoryDTO) {
		int adjustedQty = wearerInventoryDTO.getQtyToBeReturned() - wearerInventoryDTO.getNowBilled();

		if (RouteAssistantApp.getLossChargeInventoryType() == 2) {
			if (DatabaseHelper.getInstance().getTransactionDBManager()
					.existsInventoryTransactionThatShouldBillOnMax(wearerInventoryDTO.getId())) {
				adjustedQty = wearerInventoryDTO.getMaxInv() - wearerInventoryDTO.getNowReturned()
						- wearerInventoryDTO.getNowBilled();
			} else if (wearerInventoryDTO.getTransaction() != null
					&& wearerInventoryDTO.getTransaction().getType() == 306) {
				adjustedQty = wearerInventoryDTO.getTransaction().getLong6().intValue() - wearerInventoryDTO.getMaxInv()
						- wearerInventoryDTO.getNowReturned() - wearerInventoryDTO.getNowBilled();
			}
		}
		return Math.max(adjustedQty, 0);
	}

	/**
	 * Adds to the line's current adjusted qty, floored at zero. Example: 2 existing + 3 computed =
	 * 5.
	 */
	private int updateAdjQTYForLossCharge(InvoiceLineDTO invoiceLineDTO, WearerInventoryDTO wearerInventoryDTO) {
		int adjustedQty = invoiceLineDTO.getAdjQty()
				+ (invoiceLineTransactionType == 706 ? currentInvQty
						: computeAdjQTYForLossCharge(wearerInventoryDTO));
		return Math.max(adjustedQty, 0);
	}

	/**
	 * Defaults to the adjust-loss-charge reason and the item's circulating inventory as the
	 * inventory qty.
	 */
	private InvoiceLineDTO createNewInvoiceLine(WearerInventoryDTO wearerInventoryDTO) {
		return createNewInvoiceLine(wearerInventoryDTO, RouteAssistantApp.getAdjustLossChargeReasonCodeID(),
				wearerInventoryDTO.getCircInv());
	}

	/**
	 * The line is attached to the stop's first generated invoice and takes that invoice's next
	 * line number.
	 */
	private InvoiceLineDTO createNewInvoiceLine(WearerInventoryDTO wearerInventoryDTO, long reasonCodeId, int qtyInv) {
		InvoiceLineDTO newInvoiceLine = new InvoiceLineDTO();

		InvoiceDTO invoiceDTO = DatabaseHelper.getInstance().getInvoiceDbMgr().getFirstGeneratedInvoiceForCurrentStop();
		newInvoiceLine.setInvoice(invoiceDTO);
		newInvoiceLine.setLineNumber(
				DatabaseHelper.getInstance().getInvoiceLineDbMgr().getNextInvoiceLineNumber(invoiceDTO));

		populateNewInvoiceLine(wearerInventoryDTO, newInvoiceLine);

		switch (invoiceLineType) {
			case 9:
				newInvoiceLine.setLineTypeDesc(RouteAssistantApp.getLossChargeLineTypeDesc());
				newInvoiceLine.setInvoiceLineSubtype(invoiceLineTransactionType == 706 ? 40L
						: 0L);
				newInvoiceLine.setBillingMethod(0);
				newInvoiceLine.setFrequencyCode("-");
				newInvoiceLine.setDelQty(0);
				newInvoiceLine.setInvQty(qtyInv);
				newInvoiceLine.setPrebilledQty(0);
				// Type 706 bills the whole qtyInv; other types bill the computed loss qty.
				newInvoiceLine
						.setAdjQty(invoiceLineTransactionType == 706 ? qtyInv
								: computeAdjQTYForLossCharge(wearerInventoryDTO));
				newInvoiceLine.setAdjDelQty(0);
				newInvoiceLine.setPrebilledAmt(0);
				newInvoiceLine.setPrice(wearerInventoryDTO.getReplacementPrice());
				// Example: adjusted qty 3 at replacement price 12.5 gives 37.5.
				newInvoiceLine.setAdjAmt(newInvoiceLine.getAdjQty() * newInvoiceLine.getPrice());
				newInvoiceLine.setPercentage(0);
				if (hasModuleVertexTax) {
					newInvoiceLine.setPercentage(invoiceDTO.getLossTaxPercentage());
				}
				newInvoiceLine.setOverAmt(0);
				newInvoiceLine.setAdjReason_id(reasonCodeId);
				newInvoiceLine.setExtend(true);
				newInvoiceLine.setSubjectToMin(true);
				newInvoiceLine.setMinAmount(0);
				newInvoiceLine.setMaxAmount(0);

				// Special charge codes are copied from the invoice's loss special charge line,
				// with empty strings when there is none.
				InvoiceLineDTO specchrrg = DatabaseHelper.getInstance().getInvoiceLineDbMgr()
						.getSpecialChargeForLoss(invoiceDTO);
				newInvoiceLine.setSpecialChargeCode1(specchrrg != null ? specchrrg.getSpecialChargeCode1() : "");
				newInvoiceLine.setSpecialChargeCode2(specchrrg != null ? specchrrg.getSpecialChargeCode2() : "");
				newInvoiceLine.setSpecialChargeCode3(specchrrg != null ? specchrrg.getSpecialChargeCode3() : "");
				newInvoiceLine.setSpecialChargeCode4(specchrrg != null ? specchrrg.getSpecialChargeCode4() : "");
				newInvoiceLine.setSpecialChargeCode5(specchrrg != null ? specchrrg.getSpecialChargeCode5() : "");

				newInvoiceLine.setIsFixedAmountSpecialCharge(false);
				newInvoiceLine.setMinQty(0);
				newInvoiceLine.setMinFreq(0);
				newInvoiceLine.setMinPerc(0);
				newInvoiceLine.setSer(0);

				newInvoiceLine.setQtyToPick(0);
				newInvoiceLine.setPickUpQty(0);
				newInvoiceLine.setAllowAdjust(true);
				newInvoiceLine.setManualAdjusted(false);
				newInvoiceLine.setOriginal_id(-1);
				newInvoiceLine.setSrcMethod(0);
				newInvoiceLine.setSrcPercentage(0);
				newInvoiceLine.setLossWeeksToGo(0);
				newInvoiceLine.setLossSpecialCharge(null);
				break;
			// Always qty 1, priced at the replacement price computed earlier. The reason passed in
			// is ignored in favour of the adjust-loss-charge reason.
			case 10:
				newInvoiceLine.setLineTypeDesc(RouteAssistantApp.getDamageChargeLineTypeDesc());
				newInvoiceLine.setFrequencyCode("-");
				newInvoiceLine.setInvQty(1);
				newInvoiceLine.setAdjQty(1);
				newInvoiceLine.setPrice(customerProductReplacementPrice);
				newInvoiceLine.setAdjAmt(newInvoiceLine.getAdjQty() * newInvoiceLine.getPrice());
				newInvoiceLine.setAdjReason_id(RouteAssistantApp.getAdjustLossChargeReasonCodeID());
				newInvoiceLine.setExtend(true);
				newInvoiceLine.setAllowAdjust(true);
				newInvoiceLine.setOriginal_id(-1);
				break;
			default:
				break;
		}

		// These run for every line type, including types with no specific fields.
		newInvoiceLine.setExtWearerInventoryID(wearerInventoryDTO.getWearerInventoryID());
		newInvoiceLine.setWearerInventoryID(wearerInventoryDTO.getId());
		newInvoiceLine.setSuppressStateTax(wearerInventoryDTO.isSuppressStateTaxLoss());
		DatabaseHelper.getInstance().getInvoiceLineDbMgr().create(newInvoiceLine);
		// Callers read getId() right after this to look up the old adjustment amount.
		DatabaseHelper.getInstance().getInvoiceLineDbMgr().refresh(newInvoiceLine);
		return newInvoiceLine;
	}

	/**
	 * The inventory item's product, size, finishing method and wearer are all dereferenced, so
	 * each must be present.
	 */
	private void populateNewInvoiceLine(WearerInventoryDTO wearerInventoryDTO, InvoiceLineDTO newInvoiceLine) {
		newInvoiceLine.setLineType(invoiceLineType);
		newInvoiceLine.setCode(wearerInventoryDTO.getProductDTO().getProductCode());
		newInvoiceLine.setDescription(wearerInventoryDTO.getProductDTO().getProductDescription());
		newInvoiceLine.setSizeCode(wearerInventoryDTO.getSizeDTO().getSizeDescription());
		newInvoiceLine.setFinMethodCode(wearerInventoryDTO.getFinishingMethodDTO().getFinishingMethodCode());
		newInvoiceLine.setWearerNumber(wearerInventoryDTO.getWearerDTO().getWearerNumber());
		newInvoiceLine.setWearerName(wearerInventoryDTO.getWearerDTO().getFullName());
		newInvoiceLine.setWearerLocker(wearerInventoryDTO.getWearerDTO().getLockerCode());
		newInvoiceLine.setTaxType(retrieveTaxType());
	}

	/**
	 * Returns 0 for any line type other than 9 or 10.
	 */
	private int retrieveTaxType() {
		int taxRate = 0;
		switch (invoiceLineType) {
			case 9:
				taxRate = currentStop.getLossChargeTaxType();
				break;

			case 10:
				taxRate = currentStop.getDamageChargeTaxType();
				break;
			default:
				break;
		}
		return taxRate;
	}

	/**
	 * A null inventory item leaves the previous snapshot in place. A null line resets the line
	 * values to zero and the reason to -1.
	 */
	private void saveDataForProcessing(WearerInventoryDTO wearerInventoryDTO, InvoiceLineDTO invoiceLineDTO) {
		if (wearerInventoryDTO != null) {
			// Initialize values for Loss Charge Update
			nowBilled = wearerInventoryDTO.getNowBilled();
			lossStatus = wearerInventoryDTO.getLossStatus();
			qtyToBeReturned = wearerInventoryDTO.getQtyToBeReturned();
			if (invoiceLineDTO != null) {
				adjustmentQty = invoiceLineDTO.getAdjQty();
				adjustmentAmount = invoiceLineDTO.getAdjAmt();
				adjustmentReasonID = invoiceLineDTO.getAdjReason_id();
				prebilledQty = invoiceLineDTO.getPrebilledQty();
				prebilledAmount = invoiceLineDTO.getPrebilledAmt();
			} else {
				adjustmentQty = 0;
				adjustmentAmount = 0;
				adjustmentReasonID = -1;
				prebilledQty = 0;
				prebilledAmount = 0;
			}
		}
	}

	/**
	 * nowBilled is computed first, then for status 2 it is replaced by the line's adjusted qty,
	 * and only after that is the status set to 3.
	 */
	private void updateWearerInventory(WearerInventoryDTO wearerInventoryDTO, InvoiceLineDTO invoiceLineDTO) {
		wearerInventoryDTO.setNowBilled(computeQtyNowBilled(wearerInventoryDTO));
		wearerInventoryDTO.setLossChargeInvoiceLine_ID(invoiceLineDTO.getId());
		wearerInventoryDTO.setExtLossChargeInvoiceLineID(invoiceLineDTO.getOriginal_id());
		// For loss status 2, now billed follows the invoice line's adjusted qty.
		if (wearerInventoryDTO.getLossStatus() == 2) {
			wearerInventoryDTO.setNowBilled(invoiceLineDTO.getAdjQty());
		}
		wearerInventoryDTO.setLossStatus(3);
		DatabaseHelper.getInstance().getWearerInventoryDBMgr().createOrUpdate(wearerInventoryDTO);
	}

	/**
	 * Reverses one damage unit. If the adjusted qty reaches zero the line is deleted, and the
	 * transaction and recalculation still use the in-memory line. Example: qty 2 at 15 becomes 1
	 * and 15.
	 */
	public void updateDamageInvoiceTransaction(TransactionDTO transactionDTO) {
		DatabaseHelper.getInstance().getInvoiceLineDbMgr().refresh(transactionDTO.getInvoiceLineDTO());
		InvoiceLineDTO invoiceLineDTO = transactionDTO.getInvoiceLineDTO();

		if (invoiceLineDTO != null) {
			invoiceLineDTO.setAdjQty(invoiceLineDTO.getAdjQty() - 1);
			invoiceLineDTO.setInvQty(invoiceLineDTO.getInvQty() - 1);
			invoiceLineDTO.setAdjAmt(invoiceLineDTO.getAdjQty() * invoiceLineDTO.getPrice());

			DatabaseHelper.getInstance().getInvoiceLineDbMgr().update(invoiceLineDTO);
			if (invoiceLineDTO.getAdjQty() == 0) {
				DatabaseHelper.getInstance().getInvoiceLineDbMgr().delete(invoiceLineDTO);
			}
			double oldAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager()
					.getOldAdjustmentAmountForLoss(invoiceLineDTO.getInvoice().getId(), invoiceLineDTO.getId(),
							invoiceLineTransactionType);
			createAdjustmentTransactionAndRecalculateInvoice(invoiceLineDTO, oldAdjustmentAmount,
					transactionDTO.getWearerInvDto());
		}
	}

	/**
	 * Base rule: qty to be returned. With loss charge inventory type 2 it is maxInv − nowReturned,
	 * and a type 306 transaction gives long6 minus that. Example: 6 − 1 = 5, then 8 − 5 = 3. The
	 * result is never negative.
	 */
	private int computeQtyNowBilled(WearerInventoryDTO wearerInventoryDTO) {
		int nbQtyNowBilled = wearerInventoryDTO.getQtyToBeReturned();

		if (RouteAssistantApp.getLossChargeInventoryType() == 2) {
			nbQtyNowBilled = wearerInventoryDTO.getMaxInv() - wearerInventoryDTO.getNowReturned();
			if (wearerInventoryDTO.getTransaction() != null
					&& wearerInventoryDTO.getTransaction().getType() == 306) {
				nbQtyNowBilled = wearerInventoryDTO.getTransaction().getLong6().intValue() - nbQtyNowBilled;
			}
		}
		return Math.max(nbQtyNowBilled, 0);
	}

	/**
	 * The inventory item must carry a transaction. The old amount is always read with type 706,
	 * while the new transaction uses this instance's type.
	 */
	public void cancelLossReplaceInvoiceTransaction(WearerInventoryDTO wearerInventoryDTO) {
		InvoiceLineDTO invoiceLineDTO = wearerInventoryDTO.getTransaction().getInvoiceLineDTO();

		if (invoiceLineDTO != null) {
			DatabaseHelper.getInstance().getInvoiceLineDbMgr().delete(invoiceLineDTO);
			double oldAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager()
					.getOldAdjustmentAmountForLoss(invoiceLineDTO.getInvoice().getId(), invoiceLineDTO.getId(),
							706);
			createAdjustmentTransactionAndRecalculateInvoice(invoiceLineDTO, oldAdjustmentAmount, wearerInventoryDTO);
		}
	}
}
