package abs.ra.util;

import abs.ra.activity.returntostock.ScanReturnItemProcess;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;

import java.util.List;

/**
 * Garments of a wearer inventory line that were scanned for replacement (801) or as damaged
 * (806) and not exported yet: the "repl damage" transactions.
 */
public final class WearerUtils {

    private WearerUtils() {
    }

    /**
     * Sets status on every repl damage transaction of the inventory line and saves them.
     */
    public static void updateReplDamageTransactionsWithStatus(WearerInventoryDTO wearerInventory, int status) {
        TransactionDBManager transactionDBManager = DatabaseHelper.getInstance().getTransactionDBManager();
        List<TransactionDTO> transactions = transactionDBManager.getTransactionsForWearerInventoryByType(
                wearerInventory, 801, 806);
        for (TransactionDTO transaction : transactions) {
            transaction.setStatus(status);
            transactionDBManager.update(transaction);
        }
    }

    /**
     * The garments of the inventory line's repl damage transactions go back with the line, so
     * each one that has no returned scan (804) yet is recorded as returned, as a returned scan
     * at the current stop would record it.
     */
    public static void processDamagedItemsAsReturned(WearerInventoryDTO wearerInventory) {
        TransactionDBManager transactionDBManager = DatabaseHelper.getInstance().getTransactionDBManager();
        List<TransactionDTO> transactions = transactionDBManager.getTransactionsForWearerInventoryByType(
                wearerInventory, 801, 806);
        for (TransactionDTO transaction : transactions) {
            String idCode = transaction.getString1();
            if (idCode == null || transactionDBManager.hasAlreadyBeenScanned(idCode, true)) {
                continue;
            }
            GarmentIDDTO garment = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCode(idCode, false);
            if (garment == null) {
                continue;
            }
            ScanReturnItemProcess scanReturnItemProcess = new ScanReturnItemProcess();
            scanReturnItemProcess.setValues(garment, wearerInventory, ABSDateUtils.getLocalDateTimeLong());
            scanReturnItemProcess.processReturnItemScanned(true);
        }
    }
}
