/*
 * Queries and saves invoices tied to stops on top of the ORMLite DAO base class. Per-stop lookups
 * filter on the stopDto_id column. The per-route totals join the stop table, through the stop
 * manager obtained from DatabaseHelper, and filter on the stop's route. Totals are computed in SQL
 * with a raw SUM select and read back as one double, and most are rounded to the app's configured
 * number of amount decimals. createOrUpdate merges array-held invoice lines into the line
 * collection before handing the invoice to the base save. Caught failures are logged and become
 * null, false, zero or a failed status.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StopDTO;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class InvoiceDBManager extends RaBaseDaoImpl<InvoiceDTO, Long> {

    public InvoiceDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, InvoiceDTO.class);
    }

    public InvoiceDBManager(Class<InvoiceDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Returns every invoice of the stop, or null, not an empty list, when the query fails.
     */
    public List<InvoiceDTO> getAllInvoicesPerStop(long stopId) {

        List<InvoiceDTO> invoiceList = null;

        try {
            QueryBuilder<InvoiceDTO, Long> queryBuilder = this.queryBuilder();
            Where<InvoiceDTO, Long> where = queryBuilder.where();
            where.eq("stopDto_id", stopId);

            invoiceList = queryBuilder.query();

        } catch (SQLException e) {
            RaLog.e(InvoiceDBManager.class.getName(), "SQLException during getAllInvoicesPerStop", e);
        } catch (Exception e) {
            RaLog.e(InvoiceDBManager.class.getName(), "Exception during getAllInvoicesPerStop", e);
        }

        return invoiceList;
    }

    public InvoiceDTO getInvoicePerStop(long stopId) {

        InvoiceDTO invoiceDTO = null;

        try {
            QueryBuilder<InvoiceDTO, Long> queryBuilder = this.queryBuilder();
            Where<InvoiceDTO, Long> where = queryBuilder.where();
            where.eq("stopDto_id", stopId);

            // No ordering is applied, so with several invoices the row returned is up to the
            // database. The result is null when the stop has none.
            invoiceDTO = queryBuilder.queryForFirst();

        } catch (SQLException e) {
            RaLog.e(InvoiceDBManager.class.getName(), "SQLException during getAllInvoicesPerStop", e);
        } catch (Exception e) {
            RaLog.e(InvoiceDBManager.class.getName(), "Exception during getAllInvoicesPerStop", e);
        }

        return invoiceDTO;
    }

    /**
     * @param stopId
     * @return whether the stop has at least one invoice with COD payment type.
     */
    public boolean hasCOD(long stopId) {
        // The stop counts as having COD as soon as one of its invoices has paymentType 1. A failed
        // query is logged and reported as false.
        try {
            QueryBuilder<InvoiceDTO, Long> queryBuilder = this.queryBuilder();

            Where<InvoiceDTO, Long> where = queryBuilder.where();

            where.eq("stopDto_id", stopId);
            where.and().eq("paymentType", 1);

            if (queryBuilder.countOf() >= 1L) {
                return true;
            }

        } catch (SQLException e) {
            RaLog.e(StopDBManager.class.getName(), "exception during method hasCOD ",
                    e);
        }
        return false;
    }

    /**
     * Instead of throwing, any exception gives a status with created and updated both false and
     * zero changed rows.
     */
    @Override
    public CreateOrUpdateStatus createOrUpdate(InvoiceDTO anInvoce) {

        try {

            if (anInvoce.getInvoiceLinesArray() != null) {
                // Copies the array form of the lines into the collection before saving, so lines
                // given only in the array are saved too; lines already in the collection are not
                // added again.
                addMissing(anInvoce.getInvoiceLines(), anInvoce.getInvoiceLinesArray());
            }

            return super.createOrUpdate(anInvoce);

        } catch (Exception e) {
            RaLog.e(this.dataClass.getName(), "Exception during createOrUpdate ", e);
        }

        return new Dao.CreateOrUpdateStatus(false, false, 0);
    }

    /**
     * Uses contains, so duplicates are judged by the element's equals. For example, target [A]
     * with source [A, B] ends as [A, B].
     */
    private static <T> void addMissing(Collection<T> target, Collection<? extends T> source) {
        for (T item : source) {
            if (!target.contains(item)) {
                target.add(item);
            }
        }
    }

    /**
     * Counts the stop's invoices with status 0. countInvoicesSettledByStop counts those with
     * status 1, so rows with any other status fall in neither count.
     */
    public long countInvoicesNotSettledByStop(long aStopId) {

        long count = 0;
        try {
            QueryBuilder<InvoiceDTO, Long> qb = this.queryBuilder();
            Where<InvoiceDTO, Long> where = qb.where();
            where.eq("stopDto_id", aStopId)
                    .and().eq("status", 0);
            count = qb.countOf();
        } catch (SQLException e) {
            RaLog.e(StopDBManager.class.getName(), "exception during countInvoicesNotSettledByStop", e);
        }

        return count;
    }

    public InvoiceDTO getNotSettledInvoicePerStop(long stopId) {

        InvoiceDTO invoiceDTO = null;

        try {
            QueryBuilder<InvoiceDTO, Long> queryBuilder = this.queryBuilder();
            Where<InvoiceDTO, Long> where = queryBuilder.where();
            where.eq("stopDto_id", stopId)
                    .and()
                    .eq("status", 0);

            invoiceDTO = queryBuilder.queryForFirst();

        } catch (SQLException e) {
            RaLog.e(InvoiceDBManager.class.getName(), "SQLException during getNotSettledInvoicePerStop", e);
        } catch (Exception e) {
            RaLog.e(InvoiceDBManager.class.getName(), "Exception during getNotSettledInvoicePerStop", e);
        }

        return invoiceDTO;
    }

    public long countInvoicesSettledByStop(long aStopId) {

        long count = 0;
        try {
            QueryBuilder<InvoiceDTO, Long> qb = this.queryBuilder();
            Where<InvoiceDTO, Long> where = qb.where();
            where.eq("stopDto_id", aStopId)
                    .and().eq("status", 1);
            count = qb.countOf();
        } catch (SQLException e) {
            RaLog.e(StopDBManager.class.getName(), "exception during countInvoicesSettledByStop", e);
        }

        return count;
    }

    public double computePrebilledAmountPerStop(long aStopId) {
        double prebilledAmount = 0;

        try {
            QueryBuilder<InvoiceDTO, Long> qb = this.queryBuilder();
            // The where clause is built into the prepared statement string, so the raw query below
            // needs no arguments. The single column is read as a DOUBLE.
            qb.selectRaw("SUM(prebilledAmount) AS total");
            qb.where().eq("stopDto_id", aStopId);
            GenericRawResults<Object[]> rawResults = this.queryRaw(qb.prepareStatementString(), new DataType[]{DataType.DOUBLE});
            prebilledAmount = getDoubleValueFromGenericRawResultsDouble(rawResults);
            prebilledAmount = Utils.round(prebilledAmount, RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e) {
            RaLog.e(StopDBManager.class.getName(), "exception during computePrebilledAmountPerStop", e);
        }
        return prebilledAmount;
    }

    public double computePrebilledAmountPerRoute(long aRouteId) {
        double prebilledAmount = 0;

        try {
            QueryBuilder<InvoiceDTO, Long> smqb = this.queryBuilder();
            QueryBuilder<StopDTO, Long> qb3 = DatabaseHelper.getInstance().getStopDbMgr().queryBuilder();
            qb3.where().eq("routeDto_id", aRouteId);

            smqb.selectRaw("SUM(prebilledAmount) AS total");
            // join links the invoices to their stops and adds the stop builder's route filter to
            // the query with AND.
            smqb.join(qb3);

            GenericRawResults<Object[]> rawResults = this.queryRaw(smqb.prepareStatementString(), new DataType[]{DataType.DOUBLE});
            // This route total is returned without rounding.
            prebilledAmount = getDoubleValueFromGenericRawResultsDouble(rawResults);
        } catch (SQLException e) {
            RaLog.e(StopDBManager.class.getName(), "exception during computePrebilledAmountPerRoute", e);
        }
        return prebilledAmount;
    }

    public double computeUndeliverableAmountPerRoute(long aRouteId) {
        double prebilledAmount = 0;

        try {
            QueryBuilder<InvoiceDTO, Long> smqb = this.queryBuilder();
            QueryBuilder<StopDTO, Long> qb3 = DatabaseHelper.getInstance().getStopDbMgr().queryBuilder();
            // Only invoices whose stop has status 2 are summed.
            qb3.where().eq("routeDto_id", aRouteId)
                    .and().eq("status", 2);

            smqb.selectRaw("SUM(prebilledAmount) AS total");
            smqb.join(qb3);

            GenericRawResults<Object[]> rawResults = this.queryRaw(smqb.prepareStatementString(), new DataType[]{DataType.DOUBLE});
            prebilledAmount = getDoubleValueFromGenericRawResultsDouble(rawResults);
            prebilledAmount = Utils.round(prebilledAmount, RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e) {
            RaLog.e(StopDBManager.class.getName(), "exception during computeUndeliverableAmountPerRoute", e);
        }
        return prebilledAmount;
    }

    public double computeOriginalPayThisAmountPerRoute(long aRouteId) {
        double prebilledAmount = 0;

        try {
            QueryBuilder<InvoiceDTO, Long> smqb = this.queryBuilder();
            QueryBuilder<StopDTO, Long> qb3 = DatabaseHelper.getInstance().getStopDbMgr().queryBuilder();
            qb3.where().eq("routeDto_id", aRouteId);

            smqb.selectRaw("SUM(payThisAmount) AS total");
            // Only invoices with paymentType 1 contribute to the payThisAmount sum.
            smqb.where().eq("paymentType", 1);
            smqb.join(qb3);

            GenericRawResults<Object[]> rawResults = this.queryRaw(smqb.prepareStatementString(), new DataType[]{DataType.DOUBLE});
            prebilledAmount = getDoubleValueFromGenericRawResultsDouble(rawResults);
            prebilledAmount = Utils.round(prebilledAmount, RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e) {
            RaLog.e(StopDBManager.class.getName(), "exception during computeOriginalPayThisAmountPerRoute", e);
        }
        return prebilledAmount;
    }

    /**
     * Picks the lowest-numbered invoice with invoiceType 1 on the stop that RouteAssistantApp
     * holds as current.
     */
    public InvoiceDTO getFirstGeneratedInvoiceForCurrentStop() {
        InvoiceDTO invoiceDTO = null;
        try {
            QueryBuilder<InvoiceDTO, Long> queryBuilder = queryBuilder();

            Where<InvoiceDTO, Long> where = queryBuilder.where();
            where.eq("invoiceType", 1);
            where.eq("stopDto_id", RouteAssistantApp.getCurrentStopID());
            where.and(2);
            // and(2) joins the two preceding eq clauses. Without it the where would hold two
            // unjoined clauses.
            queryBuilder.orderBy("invoiceNumber", true);
            invoiceDTO = queryBuilder.queryForFirst();

        } catch (Exception e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "",
                    e);
        }
        return invoiceDTO;
    }
}
