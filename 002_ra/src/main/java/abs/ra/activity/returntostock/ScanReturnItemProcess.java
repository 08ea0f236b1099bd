/*
 * Records the return of a scanned garment at the current route stop, and can undo that return.
 * After setValues supplies the garment, wearer inventory and scan time, processReturnItemScanned
 * marks the garment "Y", saves a type 804 transaction and, when asked, also updates the wearer
 * inventory counts and the loss charge invoice line. That path creates or reuses a type 704
 * adjustment transaction and passes it to InvoiceLineAdjustmentProcess to recalculate the invoice.
 * cancelReturnedItemTransaction reverses these steps from a saved 804 transaction, using the
 * adjustment id kept in its long2, and then deletes it. The invoice, invoice line and adjustment
 * fields are shared state that each run overwrites.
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
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.helpers.SmartBarcodeHelper;
import abs.ra.helpers.VertexTaxHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * One instance is tied to the route and stop that are current when it is built, so a later route
 * or stop change needs a new instance.
 */
public class ScanReturnItemProcess {

    /**
     * Log tag passed to RaLog when a transactional run fails.
     */
    public static final String TAG = ScanReturnItemProcess.class.getName();

    private GarmentIDDTO scannedGarment;
    private WearerDTO scannedWearer;
    private WearerInventoryDTO scannedWearerInventory;
    /**
     * Scan time copied into longDate1 of the 804 transaction.
     */
    private long scantimestamp;
    private RouteDTO currentRoute;
    private StopDTO currentStop;
    /**
     * Stays null until an invoice line is resolved. createNewTransaction attaches it whenever it
     * is set, so a value left by an earlier run on the same instance can carry over.
     */
    private InvoiceDTO currentInvoice;
    private InvoiceLineDTO currentInvoiceLine;
    /**
     * Set by the scan path, or loaded from the garment transaction's long2 during a cancel, before
     * updateAdjustmentTransaction changes it.
     */
    private TransactionDTO invoiceAdjustmentTransaction;

    public ScanReturnItemProcess() {
        // Both lookups use the application-wide current ids. createNewTransaction dereferences
        // currentRoute and currentStop, so a missing route or stop makes later processing throw.
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
    }

    /**
     * Must be called before processReturnItemScanned or cancel-free updates. When
     * wearerInventoryDTO is null, scannedWearer keeps its previous value instead of being cleared.
     */
    public void setValues(GarmentIDDTO garmentIDDTO, WearerInventoryDTO wearerInventoryDTO, long timestamp) {
        scannedGarment = garmentIDDTO;
        scannedWearerInventory = wearerInventoryDTO;
        scantimestamp = timestamp;
        if(wearerInventoryDTO != null) {
            scannedWearer = wearerInventoryDTO.getWearerDTO();
        }
    }

    /**
     * The whole sequence runs inside one ORMLite transaction, so an exception rolls back the
     * garment flag, the new transaction and any invoice changes together. The exception is only
     * logged, so the caller gets no signal that nothing was saved.
     */
    public void processReturnItemScanned(final boolean shouldUpdateInvoiceAndWearerInventory) {

        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            boolean returnedValue = true;

                            // returnedValue is a fixed true here, so the garment is always written
                            // with "Y".
                            updateGarmentWithReturnedValue(scannedGarment, returnedValue ? "Y" : "N");

                            // The invoice line must be loaded before the 804 transaction is built,
                            // because createReturnedGarmentScanTransaction reads
                            // currentInvoiceLine to link the transaction to that line.
                            currentInvoiceLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr()
                                    .queryForId(scannedWearerInventory.getLossChargeInvoiceLine_ID());
                            TransactionDTO returnItemTransaction = createReturnedGarmentScanTransaction();

                            // When false, only the garment flag and the 804 transaction are saved.
                            // The inventory counts and the invoice stay unchanged.
                            if(shouldUpdateInvoiceAndWearerInventory) {
                                updateWearerInventory();
                                updateInvoiceLineAndRecalculateInvoice(returnItemTransaction);
                            }

                            return null;
                        }
                    });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Reloads the loss charge invoice line itself rather than trusting the field. It then adjusts
     * that line by one returned item and, for loss statuses other than 1 and 2, records the change
     * in an adjustment transaction and recalculates the invoice.
     */
    public void updateInvoiceLineAndRecalculateInvoice(TransactionDTO returnItemTransaction) throws SQLException {

        // load the loss charge invoice line of the scanned wearer inventory
        currentInvoiceLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr()
                .queryForId(scannedWearerInventory.getLossChargeInvoiceLine_ID());
        // Refresh pulls the current column values, including the invoice reference that getInvoice
        // returns below.
        DatabaseHelper.getInstance().getInvoiceLineDbMgr().refresh(currentInvoiceLine);

        if (currentInvoiceLine != null) {
            currentInvoice = currentInvoiceLine.getInvoice();

            //if current invoice is already closed the transaction should not be updated
            if (currentInvoice != null && currentInvoice.getStatus() == 1) {
                // With an invoice at status 1, the line is left alone and only the 804 transaction
                // is marked status 1. cancelReturnedItemTransaction later uses that status to skip
                // the invoice reversal.
                returnItemTransaction.setStatus(1);
                DatabaseHelper.getInstance().getTransactionDBManager().update(returnItemTransaction);
            }
            else if (currentInvoice != null) {

                // Loss status 3 reduces the adjusted quantity, and loss status 2 reduces the
                // prebilled quantity. Both stop at zero and never go negative.
                if (scannedWearerInventory.getLossStatus() == 3) {
                    // if the adj qty is greater than 0, decrease adj qty
                    if (currentInvoiceLine.getAdjQty() > 0) {
                        currentInvoiceLine.setAdjQty(currentInvoiceLine.getAdjQty() - 1);
                        // The amount is recomputed from the new quantity rather than by
                        // subtracting one price. For example, adjQty 3 at price 10.0 becomes
                        // adjQty 2 with adjAmt 20.0.
                        currentInvoiceLine.setAdjAmt(currentInvoiceLine.getAdjQty() * currentInvoiceLine.getPrice());

                        // if the new quantity is 0 then set the reason code to <not selected>
                        if (currentInvoiceLine.getAdjQty() == 0) {
                            // Once the quantity reaches 0, the reason is reset to -1. Any other
                            // remaining quantity keeps the returned-items reason code.
                            currentInvoiceLine.setAdjReason_id(-1);
                        } else {
                            currentInvoiceLine.setAdjReason_id(RouteAssistantApp.getAdjustReturnedItemsReasonCodeID());
                        }
                    }
                } else if (scannedWearerInventory.getLossStatus() == 2) {
                    if (currentInvoiceLine.getPrebilledQty() > 0) {
                        currentInvoiceLine.setPrebilledQty(currentInvoiceLine.getPrebilledQty() - 1);
                        // Example: prebilledQty 2 at price 15.0 becomes 1 with prebilledAmt 15.0.
                        currentInvoiceLine.setPrebilledAmt(currentInvoiceLine.getPrebilledQty() * currentInvoiceLine.getPrice());
                        currentInvoiceLine.setAdjReason_id(-1);
                    }
                }

                // Saved in every branch under an open invoice, even when neither counter changed
                // because it was already 0.
                DatabaseHelper.getInstance().getInvoiceLineDbMgr().update(currentInvoiceLine);

                if (scannedWearerInventory.getLossStatus() != 1
                        && scannedWearerInventory.getLossStatus() != 2) {

                    // The adjustment transaction is saved first, so it has an id to store in the
                    // 804 transaction.
                    invoiceAdjustmentTransaction = createInvoiceAdjustmentTransaction();
                    DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(invoiceAdjustmentTransaction);

                    //save adjustment transaction id in the returnedItem transaction long 2, so that it can be used when cancelling this transaction
                    returnItemTransaction.setLong2(invoiceAdjustmentTransaction.getId());
                    DatabaseHelper.getInstance().getTransactionDBManager().update(returnItemTransaction);

                    //compute the old adjustment amount
                    double oldAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager()
                            .getOldAdjustmentAmountForLoss(currentInvoice.getId(), currentInvoiceLine.getId(), 704);

                    InvoiceLineAdjustmentProcess invoiceLineAdjustmentProcess = new InvoiceLineAdjustmentProcess();
                    invoiceLineAdjustmentProcess.setValues(currentInvoice, currentInvoiceLine, currentRoute, currentStop);
                    invoiceLineAdjustmentProcess.recalculateInvoice(invoiceAdjustmentTransaction, oldAdjustmentAmount);
                }

            }
        }
    }

    /**
     * Runs before the invoice line update within the same database transaction. nowReturned always
     * rises by one, while qtyToBeReturned is floored at 0.
     */
    private void updateWearerInventory() {

        scannedWearerInventory.setNowReturned(scannedWearerInventory.getNowReturned() + 1);
        if(scannedWearerInventory.getQtyToBeReturned() > 0) {
            scannedWearerInventory.setQtyToBeReturned(scannedWearerInventory.getQtyToBeReturned() - 1);
        }

        // nowBilled is reduced only for loss status 3 and only while it is positive.
        if(scannedWearerInventory.getNowBilled() > 0 &&
                scannedWearerInventory.getLossStatus() == 3) {
            scannedWearerInventory.setNowBilled(scannedWearerInventory.getNowBilled() - 1);
        }

        DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(scannedWearerInventory);
    }

    /**
     * Writes the flag straight to the database. Both scan ("Y") and cancel ("N") share this
     * method.
     */
    private void updateGarmentWithReturnedValue(GarmentIDDTO garment, String returnedValue) {

        garment.setReturned(returnedValue);
        DatabaseHelper.getInstance().getGarmentIDDBMgr().update(garment);
    }

    /**
     * Runs after processReturnItemScanned loads the loss charge invoice line of the scanned
     * wearer inventory. The invoice line attached here is that line, which may be null.
     */
    private TransactionDTO createReturnedGarmentScanTransaction() {
        // Create a new returned garment scan transaction, and associate it with currentRoute, currentStop
        TransactionDTO garmentTransaction = createNewTransaction(804);

        // The customer product is looked up from the stop's customer and the wearer inventory, and
        // is stored on the transaction below.
        CustomerProductDTO custProdDTO = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(currentStop.getCustomerID(), scannedWearerInventory);

        // The 804 transaction is always detached from the invoice here, even if
        // createNewTransaction attached currentInvoice from an earlier run.
        garmentTransaction.setInvoiceDTO(null);
        garmentTransaction.setInvoiceID(null);
        // The line object is linked only when loss status is not 1. The line id is still stored
        // whenever a line exists, and 0 is stored when no line exists.
        garmentTransaction.setInvoiceLineDTO(scannedWearerInventory.getLossStatus() != 1
                ? currentInvoiceLine : null);
        garmentTransaction.setInvoiceLineID( currentInvoiceLine != null ? currentInvoiceLine.getOriginal_id() : 0L);

        // If the stop is closed, close the transaction and detach it from the invoice line
        if (currentStop.getStatus() == 1) {
            garmentTransaction.setStatus(1);
            garmentTransaction.setInvoiceLineDTO(null);
            garmentTransaction.setInvoiceLineID(null);
        }
        garmentTransaction.setLongDate1(scantimestamp);
        garmentTransaction.setLong1(scannedGarment.getId());
        garmentTransaction.setString1(scannedGarment.getIdCode());
        // Requires scannedWearer and the inventory's product to be present, or a
        // NullPointerException rolls back the whole scan.
        garmentTransaction.setString2(scannedWearer.getFullName());
        garmentTransaction.setString3(scannedWearerInventory.getProductDTO().getProductDescription());
        garmentTransaction.setCustomerProductDTO(custProdDTO);
        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(garmentTransaction);
        return garmentTransaction;
    }

    /**
     * Builds, but does not save, the adjustment transaction for the current invoice and line. The
     * caller saves it. Reusing an existing type 704 record lets repeated returns accumulate in one
     * transaction's long1 and double1.
     */
    private TransactionDTO createInvoiceAdjustmentTransaction() throws SQLException {

        TransactionDTO returnedItemAdjustment = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByType(currentInvoice.getId(), currentInvoiceLine.getId(), 704);
        if (returnedItemAdjustment == null) {
            // A fresh transaction has a null long1, so computeLong1ValueForTransaction starts it
            // at -1.
            returnedItemAdjustment = createNewTransaction(704);
        }

        if (currentInvoice != null) {
            returnedItemAdjustment.setInvoiceDTO(currentInvoice);
            returnedItemAdjustment.setInvoiceID(currentInvoice.getOriginal_id());
        }

        returnedItemAdjustment.setInvoiceLineDTO(currentInvoiceLine);
        returnedItemAdjustment.setInvoiceLineID(currentInvoiceLine.getOriginal_id());

        returnedItemAdjustment.setLong1(computeLong1ValueForTransaction(returnedItemAdjustment));
        // long2 is cleared on every update, so a reused adjustment never keeps a stale link.
        returnedItemAdjustment.setLong2(0l);
        // amount to be adjusted

        returnedItemAdjustment.setDouble1(Utils.round(returnedItemAdjustment.getLong1() * scannedWearerInventory.getReplacementPrice(), RouteAssistantApp.getNoOfAmountDecimals()));
        returnedItemAdjustment.setDouble2(null);
        returnedItemAdjustment.setDouble3(currentInvoiceLine.getPrice());

        // Tax fields are filled only when the VERTEXTAX module is enabled. Otherwise double6 and
        // double7 keep whatever the reused transaction already held.
        if(RouteAssistantApp.hasModule("VERTEXTAX")) {
            if(currentInvoiceLine.getLineType() == 9) {
                // Passes types 701 and 706 and this transaction's id, or 0 when it has not been
                // saved yet, and adds the resulting sum to the taxable base below.
                double sumOfDouble1 = VertexTaxHelper.getInstance().calculateSumOfDouble1(701,
                        706, returnedItemAdjustment.getId() == null ? 0l : returnedItemAdjustment.getId());

                // The line's own tax percentage is used only if the line is extended and has a
                // positive rate. Otherwise the loss tax percentage of the stop's first generated
                // invoice is used.
                double taxPercentToUse = currentInvoiceLine.isExtend() && currentInvoiceLine.getTaxPercentage() > 0
                        ? currentInvoiceLine.getTaxPercentage()
                        : DatabaseHelper.getInstance().getInvoiceDbMgr().getFirstGeneratedInvoiceForCurrentStop().getLossTaxPercentage();

                returnedItemAdjustment.setDouble6(Utils.round((returnedItemAdjustment.getLong1() * scannedWearerInventory.getReplacementPrice() +
                        currentInvoiceLine.getPrebilledAmt() + sumOfDouble1) * taxPercentToUse, RouteAssistantApp.getNoOfAmountDecimals()));
            }
            else {
                // Example: long1 -2, replacement price 12.5, prebilledAmt 40.0 and rate 0.08 give
                // (-25.0 + 40.0) * 0.08 = 1.2.
                returnedItemAdjustment.setDouble6(Utils.round( (returnedItemAdjustment.getLong1() * scannedWearerInventory.getReplacementPrice() +
                        currentInvoiceLine.getPrebilledAmt()) * currentInvoiceLine.getTaxPercentage(),
                        RouteAssistantApp.getNoOfAmountDecimals()));
            }
            returnedItemAdjustment.setDouble7(currentInvoiceLine.getTotalTax());
        }

        returnedItemAdjustment.setString1(currentInvoiceLine.getCode());
        returnedItemAdjustment.setString2(currentInvoiceLine.getDescription());
        returnedItemAdjustment.setString3(currentInvoiceLine.getWearerName());

        return returnedItemAdjustment;
    }

    /**
     * Returns -1 for a new transaction. For an existing one it returns long1 minus one, unless the
     * loss charge inventory type is 2 and no positive adjustment quantity is left, in which case
     * long1 is kept. Example: long1 -2 with type 1 gives -3.
     */
    private long computeLong1ValueForTransaction(TransactionDTO transaction) {
        long qty = transaction.getLong1() != null ? transaction.getLong1() : -1L;

        if (transaction.getLong1() != null) {
            if(RouteAssistantApp.getLossChargeInventoryType() == 2) {
                long qtyAdjustment = DatabaseHelper.getInstance().getTransactionDBManager().computeAdjustmentQtyPerInvoiceLine(currentInvoiceLine.getId());
                // Prebilled quantity counts toward the adjustable quantity only for lines whose
                // original_id is not -1. Example: a computed -1 plus prebilledQty 2 gives 1, so
                // the value is still decremented.
                if(currentInvoiceLine.getOriginal_id() != -1) {
                    qtyAdjustment += currentInvoiceLine.getPrebilledQty();
                }

                // A total of 0 or less leaves the quantity unchanged, so no further return is
                // recorded against this line.
                if (qtyAdjustment <= 0) {
                    return qty;
                }
            }

            qty--;
        }

        return qty;
    }

    /*
    this function is used to create new instances of transactions
    all transactions that will be created in this activity will have the following attributes
    Route, Stop, Transaction type (supplied by method signature below), status (0),
    mobile device, system user, customer ID, creation timestamp, wearer, wearer inventory,
    reason code and, if known, the current invoice
    */
    private TransactionDTO createNewTransaction( int type) {
        // Sets status 0 and the returned-items reason code on every transaction it builds. Callers
        // overwrite invoice fields or status as needed.
        TransactionDTO dto = new TransactionDTO();

        dto.setRouteDto(currentRoute);
        dto.setRouteID(currentRoute.getOriginalRouteID());
        dto.setStopDto(currentStop);
        dto.setStopID(currentStop.getOriginal_id());
        dto.setType(type);
        dto.setStatus(0);
        dto.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        dto.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        dto.setCustomerID(currentStop.getCustomerID());
        dto.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        dto.setWearerDto(scannedWearer);
        // Dereferences scannedWearer and scannedWearerInventory, so setValues must have supplied a
        // non-null inventory with a wearer.
        dto.setWearerID(scannedWearer.getWearerID());
        dto.setWearerInvDto(scannedWearerInventory);
        dto.setWearerInvID(scannedWearerInventory.getWearerInventoryID());
        dto.setReasonCodeDTO(RouteAssistantApp.getAdjustReturnedItemsReasonCode());

        if (currentInvoice != null) {
            dto.setInvoiceDTO(currentInvoice);
            dto.setInvoiceID(currentInvoice.getOriginal_id());
        }

        return dto;
    }

    /**
     * Undoes one saved 804 transaction inside its own database transaction: it resets the garment,
     * restores the inventory counts and, if the transaction is not status 1, reverses the invoice
     * line change and the adjustment. Failures are logged and rolled back.
     */
    public void cancelReturnedItemTransaction(TransactionDTO garmentTransaction) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // string1 holds the scanned id code. A smart barcode is resolved
                            // together with the stored wearer inventory id, and any other code by
                            // customer alone.
                            boolean isSmartBarcode = SmartBarcodeHelper.getInstance().isSmartBarcodeFormat(garmentTransaction.getString1());
                            GarmentIDDTO garment = null;

                            if (isSmartBarcode) {
                                garment = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCodeAndWearerInventoryID(garmentTransaction.getString1(), garmentTransaction.getStopDto().getCustomerID(), garmentTransaction.getWearerInvID());
                            }
                            else {
                                garment = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCode(garmentTransaction.getString1(), garmentTransaction.getStopDto().getCustomerID(), true);
                            }

                            updateGarmentWithReturnedValue(garment, "N");

                            WearerInventoryDTO wearerInventoryDTO = null;
                            if (isSmartBarcode) {
                                wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getWearerInventoryById(garmentTransaction.getWearerInvID());
                            }
                            else {
                                // For plain codes, the wearer inventory comes from the garment
                                // record rather than from the transaction.
                                wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getWearerInventoryById(garment.getWearerInventoryID());
                            }
                            // These reverse the scan's changes one for one, without a floor.
                            wearerInventoryDTO.setNowReturned(wearerInventoryDTO.getNowReturned() - 1);
                            wearerInventoryDTO.setQtyToBeReturned(wearerInventoryDTO.getQtyToBeReturned() + 1);

                            // && binds tighter than ||, so this reads as type 1, or type 2 with
                            // qtyToBeReturned still below maxInv. Only loss status 3 then restores
                            // nowBilled.
                            if( (RouteAssistantApp.getLossChargeInventoryType() == 1) ||
                                 (RouteAssistantApp.getLossChargeInventoryType() == 2) &&
                                 (wearerInventoryDTO.getQtyToBeReturned() < wearerInventoryDTO.getMaxInv())) {
                                    if(wearerInventoryDTO.getLossStatus() == 3) {
                                        // after deleting increase the nowBilled if the max inventory was around 1 apart
                                        wearerInventoryDTO.setNowBilled(wearerInventoryDTO.getNowBilled() + 1);
                                    }
                            }
                            DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventoryDTO);

                            // Status 1 marks a scan that never touched the invoice because the
                            // stop or invoice had status 1, so there is nothing to reverse.
                            if(garmentTransaction.getStatus() != 1) {

                                currentInvoiceLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryForId(wearerInventoryDTO.getLossChargeInvoiceLine_ID());
                                DatabaseHelper.getInstance().getInvoiceLineDbMgr().refresh(currentInvoiceLine);
                                if(currentInvoiceLine != null) {


                                    currentInvoice = currentInvoiceLine.getInvoice();
                                    //if current invoice is already closed the transaction should not be updated
                                    if (currentInvoice != null && currentInvoice.getStatus() != 1) {

                                        // Under inventory type 2 this value caps how far adjQty or
                                        // prebilledQty may grow back.
                                        int billedMaxInventory = computeBilledMaxInvBasedOnDecreasedTrans(wearerInventoryDTO);
                                        if(wearerInventoryDTO.getLossStatus() == 3) {

                                            if (RouteAssistantApp.getLossChargeInventoryType() == 1 ||
                                                    (RouteAssistantApp.getLossChargeInventoryType() == 2 &&
                                                    currentInvoiceLine.getAdjQty() < billedMaxInventory)) {
                                                // Example: adjQty 1 at price 10.0 becomes 2 with
                                                // adjAmt 20.0, and the reason code is set again
                                                // because the quantity is non-zero.
                                                currentInvoiceLine.setAdjQty(currentInvoiceLine.getAdjQty() + 1);
                                                currentInvoiceLine.setAdjAmt(currentInvoiceLine.getAdjQty() * currentInvoiceLine.getPrice());
                                                if (currentInvoiceLine.getAdjQty() == 0) {
                                                    currentInvoiceLine.setAdjReason_id(-1);
                                                } else {
                                                    currentInvoiceLine.setAdjReason_id(RouteAssistantApp.getAdjustReturnedItemsReasonCode().getReasonCodeID());
                                                }
                                            }
                                        }
                                        else if(wearerInventoryDTO.getLossStatus() == 2 &&
                                                (RouteAssistantApp.getLossChargeInventoryType() == 1 ||
                                                (RouteAssistantApp.getLossChargeInventoryType() == 2 &&
                                                currentInvoiceLine.getPrebilledQty() < billedMaxInventory)))
                                                {
                                            currentInvoiceLine.setPrebilledQty(currentInvoiceLine.getPrebilledQty() + 1);
                                            currentInvoiceLine.setPrebilledAmt(currentInvoiceLine.getPrebilledQty() * currentInvoiceLine.getPrice());
                                            currentInvoiceLine.setAdjReason_id(-1);
                                        }

                                        DatabaseHelper.getInstance().getInvoiceLineDbMgr().update(currentInvoiceLine);

                                        // A null long2 means the scan created no adjustment, so
                                        // only the line counters are restored.
                                        if(garmentTransaction.getLong2() != null &&
                                                wearerInventoryDTO.getLossStatus() != 1 ) {

                                            invoiceAdjustmentTransaction = DatabaseHelper.getInstance().getTransactionDBManager().queryForId(garmentTransaction.getLong2());
                                            // double1 is captured before
                                            // updateAdjustmentTransaction changes it and is passed
                                            // to recalculateInvoice as the old amount.
                                            double oldAdjustmentAmount = invoiceAdjustmentTransaction.getDouble1();

                                            updateAdjustmentTransaction(wearerInventoryDTO.getReplacementPrice());

                                            InvoiceLineAdjustmentProcess invoiceLineAdjustmentProcess = new InvoiceLineAdjustmentProcess();
                                            invoiceLineAdjustmentProcess.setValues(currentInvoice, currentInvoiceLine, currentRoute, currentStop);
                                            invoiceLineAdjustmentProcess.recalculateInvoice(invoiceAdjustmentTransaction, oldAdjustmentAmount, false, true);
                                        }
                                    }
                                }
                            }

                            // The 804 transaction is deleted last, inside the same database
                            // transaction, so it stays if any earlier step throws.
                            DatabaseHelper.getInstance().getTransactionDBManager().delete(garmentTransaction);
                            return null;
                        }
                    });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Starts from maxInv. When the inventory's linked transaction is type 306, it uses that
     * transaction's long6 minus maxInv instead. Example: long6 5 and maxInv 3 give 2.
     */
    private int computeBilledMaxInvBasedOnDecreasedTrans(WearerInventoryDTO dto) {
        int billedMaxInventory = dto.getMaxInv();

        if(dto.getTransaction() != null && dto.getTransaction().getType() == 306) {
            billedMaxInventory = (int) (dto.getTransaction().getLong6() - billedMaxInventory);
        }

        return billedMaxInventory;
    }

    /**
     * Moves the quantity one step back toward zero and recomputes the amount. Example: long1 -2 at
     * price 12.5 becomes -1 with double1 -12.5. Reaching 0 deletes the transaction.
     */
    protected void updateAdjustmentTransaction(double replacementPrice) {
        if (invoiceAdjustmentTransaction != null) {
            invoiceAdjustmentTransaction.setLong1(invoiceAdjustmentTransaction.getLong1() + 1);
            invoiceAdjustmentTransaction.setDouble1(invoiceAdjustmentTransaction.getLong1() * replacementPrice);

            if (invoiceAdjustmentTransaction.getLong1() == 0) {
                DatabaseHelper.getInstance().getTransactionDBManager().delete(invoiceAdjustmentTransaction);
            }
            else {
                DatabaseHelper.getInstance().getTransactionDBManager().update(invoiceAdjustmentTransaction);
            }
        }
    }

    /**
     * Each item is cancelled in its own database transaction. A failure on one is logged inside
     * cancelReturnedItemTransaction, and the loop goes on. A null or empty list does nothing.
     */
    public void cancelReturnItemTransactionFromList(List<TransactionDTO> transactions) {

        if (transactions != null && !transactions.isEmpty()) {
            for (TransactionDTO t : transactions) {
                cancelReturnedItemTransaction(t);
            }
        }
    }
}
