/*
 * Updates or undoes a damaged-item billing transaction at the app's current route stop. The
 * constructor captures the damage transaction along with the current route and stop. Cancelling
 * deletes that transaction and then cancels any type-804 transaction that shares its string1 code,
 * through ScanReturnItemProcess. It then rebuilds the damage invoice line with
 * InvoiceLineCreationProcess. The static helper totals double1 over the stop's type-705
 * transactions and needs no instance.
 */
package abs.ra.activity.billDamageNow;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.InvoiceLineCreationProcess;
import abs.ra.activity.returntostock.ScanReturnItemProcess;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import java.util.List;

public class ScanDamagedItemProcess {

    private TransactionDTO currentScannedReturnedTransaction;
    private TransactionDTO currentDamageGarmentTransaction;
    private RouteDTO currentRoute;
    private StopDTO currentStop;

    /**
     * Route and stop are read once here, so later calls on this instance keep using the stop that
     * was current at construction.
     */
    public ScanDamagedItemProcess(TransactionDTO damageGarmentTransaction) {
        currentDamageGarmentTransaction = damageGarmentTransaction;
        currentRoute = RouteAssistantApp.getCurrentRoute();
        currentStop = RouteAssistantApp.getCurrentStop();
    }

    public void updateInvoiceLineAndRecalculateInvoice() {
        InvoiceLineCreationProcess invoiceCreationProcess = new InvoiceLineCreationProcess(705, 10);
        invoiceCreationProcess.setValues(currentRoute, currentStop);
        invoiceCreationProcess.updateDamageInvoiceTransaction(currentDamageGarmentTransaction);
    }

    /**
     * The invoice recalculation runs last, after both transactions have been deleted.
     */
    public void cancelDamagedItemTransactionAndRecalculateInvoice() {
        DatabaseHelper.getInstance().getTransactionDBManager().deleteById(currentDamageGarmentTransaction.getId());
        deleteScanReturnedTransactionIfExists();
        updateInvoiceLineAndRecalculateInvoice();
    }

    /**
     * The lookup uses the damage transaction's string1 as the code. When no match exists the
     * method does nothing, and after a cancel the field is reset to null.
     */
    private void deleteScanReturnedTransactionIfExists() {
        currentScannedReturnedTransaction = DatabaseHelper.getInstance().getTransactionDBManager().
                getCurrentTransactionTypeForIdCode(currentDamageGarmentTransaction.getString1(), 804);
        if (currentScannedReturnedTransaction != null) {
            ScanReturnItemProcess scanReturnItemProcess = new ScanReturnItemProcess();
            scanReturnItemProcess.cancelReturnedItemTransaction(currentScannedReturnedTransaction);
            currentScannedReturnedTransaction = null;
        }
    }

    /**
     * Returns 0.0 when the query yields null or an empty list. For example, two transactions with
     * double1 values of 12.5 and 7.5 give 20.0.
     */
    public static double computeNowBilledValue() {
        double nowBilledValue = 0.0d;
        List<TransactionDTO> transactionNowBilledList = DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(705);
        if (transactionNowBilledList != null) {
            for (TransactionDTO currentBillNowTransaction : transactionNowBilledList) {
                nowBilledValue += currentBillNowTransaction.getDouble1();
            }
        }
        return nowBilledValue;
    }
}
