/*
 * Reads open invoice rows of the customer returned by RouteAssistantApp.getCurrentCustomerID() and
 * totals their open amounts. getAllOpenInvoices lists debit invoices, optionally narrowed for
 * payment. existsOpenInvoicesForCustomer builds on that list. getTotalOpenInvoice sums openAmount
 * over rows matching one field value, and the two total methods are fixed uses of it. Errors are
 * logged and yield an empty list or 0.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.util.Utils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OpenInvoiceDBManager extends RaBaseDaoImpl<OpenInvoiceDTO, Long> {
    private static String TAG = OpenInvoiceDBManager.class.getName();

    public OpenInvoiceDBManager(Class<OpenInvoiceDTO> dataClass) throws SQLException {
        super(dataClass);
    }


    public OpenInvoiceDBManager(ConnectionSource connectionSource,
                                Class<OpenInvoiceDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Returns debit ('D') invoices of the current customer, oldest transactionDate first. On error
     * it returns the empty list created above.
     */
    public List<OpenInvoiceDTO> getAllOpenInvoices(boolean forPayments) {
        List<OpenInvoiceDTO> openInvoiceDTOs = new ArrayList<OpenInvoiceDTO>();
        try {
            QueryBuilder<OpenInvoiceDTO, Long> queryBuilder = queryBuilder();
            Where<OpenInvoiceDTO, Long> where = queryBuilder.where();
            where.eq("customer_id", RouteAssistantApp.getCurrentCustomerID())
                    .and().eq("debitCredit", 'D');
            // With forPayments, deltocustomer_id must also equal the current customer's id or 0.
            if (forPayments) {
                // exclude miscellaneous transactions when paying
                where.and().eq("miscellaneousTransaction", false)
                        .and().in("deltocustomer_id", RouteAssistantApp.getCurrentCustomerID(), 0);

            }
            // The order is set on the builder after the conditions. It still applies because
            // where.query() runs this builder's whole query.
            queryBuilder.orderBy("transactionDate", true);
            openInvoiceDTOs = where.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return openInvoiceDTOs;
    }

    public boolean existsOpenInvoicesForCustomer() {
        // Uses the unfiltered list, so miscellaneous invoices and any deltocustomer id count too.
        List<OpenInvoiceDTO> openInvoices = getAllOpenInvoices(false);
        if (openInvoices != null && openInvoices.size() >= 1) {
            return true;
        } else {
            return false;
        }
    }


    public double getTotalToPay() {
        // Sums openAmount over all the current customer's debit rows, without the payment filters
        // of getAllOpenInvoices.
        return getTotalOpenInvoice("debitCredit", 'D');
    }

    public double getTotalPreviousPaymentValueAmounts() {
        // The overpayment total may be negative; the sign is dropped, so -25.5 gives 25.5.
        double amount = getTotalOpenInvoice("overPayment", true);
        if (amount < 0) {
            amount *= -1;
        }
        return amount;
    }

    /**
     * Adds each matching row's openAmount with Utils.sumDoubles, starting from 0. It returns 0
     * when no row matches or the query fails.
     */
    public double getTotalOpenInvoice(String fieldName, Object value) {
        double amount = 0;
        List<OpenInvoiceDTO> openInvoiceDTOs = null;
        try {
            QueryBuilder<OpenInvoiceDTO, Long> queryBuilder = queryBuilder();
            Where<OpenInvoiceDTO, Long> where = queryBuilder.where();
            where.eq("customer_id", RouteAssistantApp.getCurrentCustomerID())
                    .and().eq(fieldName, value);
            openInvoiceDTOs = queryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        if (openInvoiceDTOs != null && !openInvoiceDTOs.isEmpty()) {
            for (OpenInvoiceDTO openInvoiceDTO : openInvoiceDTOs) {
                amount = Utils.sumDoubles(amount, openInvoiceDTO.getOpenAmount());
            }
        }
        return amount;
    }
}
