/*
 * Reads, counts, sums, updates and deletes rows of the TransactionDTO table for routes, stops,
 * invoices, wearers, wearer inventories, customer products and services. Most lookups use ORMLite
 * query and delete builders; a few totals use raw SQL read back through queryRaw. Many filters
 * come from the current route, stop, customer, wearer, invoice and invoice line IDs held by
 * RouteAssistantApp, and a value of -1 there or in a parameter often drops that filter. Status
 * values also carry meaning across methods: the export marker sets status 2 and an exported
 * timestamp, the ready-to-export marker sets status 1, and stop-level undo keeps rows with status
 * -1. Undo flows such as deleteAllTransactionsForStopExceptServerOrigin first reverse each
 * transaction's side effects on contacts, wearers and inventories through other managers from
 * DatabaseHelper, and only then bulk-delete the rows. Most methods catch exceptions, log them
 * through RaLog and return null, 0, false or an empty list.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.billDamageNow.ScanDamagedItemProcess;
import abs.ra.activity.returntostock.ReturnItemsProcess;
import abs.ra.activity.returntostock.ScanReturnItemProcess;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPersonFunctionDTO;
import abs.ra.dao.ContainerTransactionDTO;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;
import abs.ra.util.WearerUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Manager for TransactionDTO rows keyed by a Long id, built on RaBaseDaoImpl, which supplies
 * queryBuilder, deleteBuilder, queryRaw, updateListOfRecordsInBatch and
 * getDoubleValueFromGenericRawResultsDouble. Each query method asks for a fresh builder, so
 * filters from one call never leak into the next.
 */
public class TransactionDBManager extends RaBaseDaoImpl<TransactionDTO, Long> {

    /**
     * Log tag passed to RaLog together with every caught exception in this class.
     */
    public static final String TAG = TransactionDBManager.class.getName();
    /**
     * Sentinel for getAllTransactionsForStop: a status of -1 removes the status condition from the
     * query. Because of this, that method cannot be used to look up rows whose stored status is
     * -1, which other methods here treat as rows to keep.
     */
    public static final int NO_STATUS = -1;
    /**
     * Sentinel for getAllTransactionsForStop: a type of -1 removes the type condition, so rows of
     * every type on the stop are returned.
     */
    public static final int ALL_TYPES = -1;

    /**
     * Creates the manager from the entity class alone; the connection handling is left to
     * RaBaseDaoImpl.
     */
    public TransactionDBManager(Class<TransactionDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the manager to the given ConnectionSource for TransactionDTO, the same kind of source
     * DatabaseHelper hands to the transaction blocks below.
     */
    public TransactionDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TransactionDTO.class);
    }

    /**
     * Returns the first row matching both the invoice and the type, or null when none matches or
     * an SQLException is logged. No ordering is set, so if several rows match, which one comes
     * back is left to the database.
     */
    public TransactionDTO getInvoiceTransactionByType(long invoiceID, int transactionType) {
        TransactionDTO transactionDTO = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("invoiceDto_id", invoiceID).and().eq("type", transactionType);
            transactionDTO = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return transactionDTO;
    }

    /**
     * Looks up one transaction by invoice, invoice line and exact type; returns null when none
     * matches or on an SQLException.
     */
    public TransactionDTO getInvoiceLineTransactionByType(long invoiceID,long invoiceLineID, int transactionType) {
        TransactionDTO transactionDTO = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            // The three eq calls each push a separate clause and where.and(3) then joins the last
            // three into one AND; the count passed must equal the number of clauses pushed, or
            // clauses are left uncombined.
            Where where = queryBuilder.where();
            where.eq("invoiceDto_id", invoiceID);
            where.eq("invoiceLineDto_id", invoiceLineID);
            where.eq("type", transactionType);
            where.and(3);
            transactionDTO = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return transactionDTO;
    }

    /**
     * Same as the single-type lookup, but the type is matched with between, which is inclusive at
     * both ends: with 701 and 706 a row of type 701 or 706 matches as well as 702 to 705.
     */
    public TransactionDTO getInvoiceLineTransactionByTypes(long invoiceID, long invoiceLineID,
                                                           int transactionTypeBegin, int transactionTypeEnd) {
        TransactionDTO transactionDTO = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("invoiceDto_id", invoiceID);
            where.eq("invoiceLineDto_id", invoiceLineID);
            where.between("type", transactionTypeBegin, transactionTypeEnd);
            where.and(3);
            transactionDTO = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return transactionDTO;
    }

    /**
     * List form of the range lookup above; returns every matching row in no set order, and null
     * (not an empty list) when an SQLException occurs.
     */
    public List<TransactionDTO> getInvoiceLineTransactionsByTypes(long invoiceID, long invoiceLineID,
                                                                  int transactionTypeBegin, int transactionTypeEnd) {
        List<TransactionDTO> transactionDTOS = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("invoiceDto_id", invoiceID);
            where.eq("invoiceLineDto_id", invoiceLineID);
            where.between("type", transactionTypeBegin, transactionTypeEnd);
            where.and(3);
            transactionDTOS = queryBuilder.query();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return transactionDTOS;
    }

    // Get a stop transaction by transaction type
    public TransactionDTO getStopTransactionByType(long routeID, long stopID, int transactionType) {
        // Returns the newest matching stop transaction by id, because rows are ordered by id
        // descending and only the first is taken; passing -1 as routeID searches the stop across
        // all routes.
        TransactionDTO transactionDTO = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            // nrFilters counts the clauses actually pushed so where.and(nrFilters) joins exactly
            // those: 3 with a route filter, 2 without.
            int nrFilters = 0;
            Where where = queryBuilder.where();
            if (routeID != -1){
                where.eq("routeDto_id", routeID);
                nrFilters ++;
            }
            where.eq("stopDto_id", stopID);
            where.eq("type", transactionType);
            // Stop and type are always filtered, hence the fixed increment of two after the
            // optional route clause.
            nrFilters +=2;
            where.and(nrFilters);
            //always query for the most recent created
            transactionDTO = queryBuilder.orderBy("id", false).queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return transactionDTO;
    }

    /**
     * selects all transactions of the scan garment types (806 and 801) for the stop
     */
    public List<TransactionDTO> getAllStopTransactionsOfScanGarmentType(long routeID, long stopID) {
        // Returns every transaction of type 806 or 801 on the stop, newest id first; null on an
        // SQLException.
        List<TransactionDTO> transactionDTOS = null;
        // Passed to where.in, so a row matches when its type is any listed value; the list order
        // has no effect on the result order, which comes from orderBy below.
        List<Integer> transactionTypes = Arrays.asList(806, 801);
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            int nrFilters = 0;
            Where where = queryBuilder.where();
            // A routeID of -1 leaves the route out, so transactions of the stop from any route are
            // returned.
            if (routeID != -1){
                where.eq("routeDto_id", routeID);
                nrFilters ++;
            }
            where.eq("stopDto_id", stopID);
            where.in("type", transactionTypes);
            nrFilters += 2;
            where.and(nrFilters);
            //always query for the most recent created
            transactionDTOS = queryBuilder.orderBy("id", false).query();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return transactionDTOS;
    }

    // Get all stop transaction by type
    public List<TransactionDTO> getAllStopTransactionsByType(int transactionType) {
        // Uses the current route and stop IDs from RouteAssistantApp; when no route is current
        // (-1) the overload drops the route condition.
        return getAllStopTransactionsByType(RouteAssistantApp.getCurrentRouteID(), RouteAssistantApp.getCurrentStopID(),
                transactionType);
    }

    // Get a all stop transactions by type
    public List<TransactionDTO> getAllStopTransactionsByType(long routeID, long stopID, int transactionType) {
        // Holds null until the query succeeds, so an SQLException yields null; otherwise rows come
        // newest id first.
        List<TransactionDTO> transactionDTO = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            int nrFilters = 0;
            // The route clause is optional and counted in nrFilters so the final and() joins the
            // right number of clauses.
            Where where = queryBuilder.where();
            if (routeID != -1){
                where.eq("routeDto_id", routeID);
                nrFilters ++;
            }
            where.eq("stopDto_id", stopID);
            where.eq("type", transactionType);
            nrFilters += 2;
            where.and(nrFilters);
            //always query for the most recent created
            transactionDTO = queryBuilder.orderBy("id", false).query();

        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return transactionDTO;
    }

    // Get all customer transactions by type
    public List<TransactionDTO> getAllCustomerTransactionsByType(int transactionType) {
        // Starts as an empty list, so a failed query returns an empty list rather than null.
        List<TransactionDTO> transactionDTO = new ArrayList<>();
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            int nrFilters = 0;
            Where where = queryBuilder.where();
            // Filters on the current customer instead of a stop; the route clause is only added
            // when a current route is set, giving 2 or 3 clauses for where.and.
            if (RouteAssistantApp.getCurrentRouteID() != -1){
                where.eq("routeDto_id", RouteAssistantApp.getCurrentRouteID());
                nrFilters ++;
            }
            where.eq("customerID", RouteAssistantApp.getCurrentCustomerID());
            where.eq("type", transactionType);
            nrFilters += 2;
            where.and(nrFilters);
            //always query for the most recent created
            transactionDTO = queryBuilder.orderBy("id", false).query();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return transactionDTO;
    }

    /**
     * Convenience form that passes -1 as the route so the stop is searched on every route, newest
     * id first.
     */
    public TransactionDTO getStopTransactionByType(long stopID, int transactionType) {
        return getStopTransactionByType(-1, stopID, transactionType);
    }

    // Utility functions
    // Get the most recent undeliverable or depart stop transaction created for the specified route.
    private TransactionDTO getMostRecentUndeliverableOrDepartStopTrans(long routeID) {
        // Private helper for getTravelMinutes; returns the row with the highest id among the
        // route's types 202 and 201, or null when there is none.
        TransactionDTO recentTransDTO = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            // eq(202).or().eq(201) collapses into a single OR clause, so where.and(2) joins the
            // route clause with it: route = X AND (type = 202 OR type = 201).
            Where where = queryBuilder.where();
            where.eq("routeDto_id", routeID);
            where.eq("type", 202).or()
                    .eq("type", 201);
            where.and(2);
            recentTransDTO = queryBuilder.orderBy("id", false).queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return recentTransDTO;
    }

    /**
     * WARNING don t use generic method it is not so efficient as it loads the TransElements, for each use cases there is a special query that
     * should be called
     */
    public List<TransactionDTO> getAllTransLinkedToMobDevice(long mobileDeviceDataID, int status) {
        // A status of -1 returns rows of the device in any status; otherwise only rows with
        // exactly that status. Returns null if any exception is raised.
        List<TransactionDTO> transactionDTOList = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder;
            // Both branches build a fresh query; the only difference is whether the status
            // condition is chained with and().
            if (status != -1) {
                queryBuilder = queryBuilder();
                Where where = queryBuilder.where();
                transactionDTOList = where.eq("mobileDeviceDataDto_id", mobileDeviceDataID).and()
                        .eq("status", status).query();

            } else {
                //get the all transactions in any status for the mobile device
                queryBuilder = queryBuilder();
                Where where = queryBuilder.where();
                // Without a status condition every transaction of the device is loaded, with all
                // its columns.
                transactionDTOList = where.eq("mobileDeviceDataDto_id", mobileDeviceDataID).query();

            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return transactionDTOList;
    }

    /**
     * Shortcut that passes -1 so transactions of the device in every status are returned.
     */
    public List<TransactionDTO> getAllTransForMobUser(long mobileDeviceDataID) {
        return getAllTransLinkedToMobDevice(mobileDeviceDataID, -1);
    }

    /**
     * With an explicit status the rows of the stop with exactly that status are returned; with -1
     * the result is narrowed to rows not yet exported instead of widened. Returns null on any
     * exception.
     */
    public List<TransactionDTO> getAllTransLinkedToStop(long stopDTOID, int status) {
        List<TransactionDTO> transactionDTOList = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder;
            if (status != -1) {
                queryBuilder = queryBuilder();
                Where where = queryBuilder.where();
                transactionDTOList = where.eq("stopDto_id", stopDTOID).and().eq("status", status).query();

            } else {
                // For -1 the query keeps only rows whose status is neither -1 nor 2 and whose
                // exportedTimestamp is still null; status 2 together with a timestamp is exactly
                // what markAsExportedTransactionsAndStopsLinkedToRoute writes.
                queryBuilder = queryBuilder();
                Where where = queryBuilder.where();
                transactionDTOList = where.eq("stopDto_id", stopDTOID).and().ne("status", -1).and().
                        ne("status", 2).and().isNull("exportedTimestamp").query();
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return transactionDTOList;
    }

    /**
     * Sets newStatus on the stop's not-yet-exported rows, meaning rows with status other than -1
     * and 2 and no export timestamp.
     */
    public void updateStatusForAllTransactionsLinkedToStop(long stopID, int newStatus){
        // The -1 argument selects the not-yet-exported set rather than every row of the stop.
        List<TransactionDTO> transactionDTOList = getAllTransLinkedToStop(stopID, -1);
        if (transactionDTOList != null && transactionDTOList.size() > 0){
            // Only the in-memory objects are changed in this loop; nothing reaches the database
            // until the batch update below.
            ListIterator<TransactionDTO> iterator = transactionDTOList.listIterator();
            while (iterator.hasNext()){
                TransactionDTO transactionDTO = iterator.next();
                transactionDTO.setStatus(newStatus);
            }
        }
        // All status changes are written in one batch call after the loop.
        updateListOfRecordsInBatch(transactionDTOList);
    }

    /**
     * get the number of transactions of a route that are ready to be synced
     */
    public int getNrOfRouteLinkedTransReadyToSync(long routeID) {
        // Counts the route's rows with status 1, the value set by
        // markReadyToExportAllUndeliveredStopsTransForRoute, by loading them and taking the list
        // size; 0 when none or on failure. For example four status-1 rows give 4.
        int nrOfTransReadyToSync = 0;
        List<TransactionDTO> transactionDTOS = getAllTransactionsForRoute(routeID, -1,
                1);
        if (transactionDTOS != null && transactionDTOS.size() > 0) {
            nrOfTransReadyToSync = transactionDTOS.size();
        }
        return nrOfTransReadyToSync;
    }

    /**
     * Marks each given transaction as exported and updates the sync status of each distinct stop
     * they reference; a null or empty list does nothing.
     */
    public void markAsExportedTransactionsAndStopsLinkedToRoute(List<TransactionDTO> transactionDTOList){
        if (transactionDTOList == null || transactionDTOList.isEmpty()){
            return;
        }

        // Collects each stop only once; contains relies on StopDTO equality, so with five
        // transactions spread over two stops only two stop updates follow.
        ArrayList<StopDTO> stopDTOList = new ArrayList<>();
        ListIterator<TransactionDTO> iterator = transactionDTOList.listIterator();
        while (iterator.hasNext()){
            TransactionDTO transactionDTO = iterator.next();
            // Status 2 plus a non-null exportedTimestamp removes the row from
            // getAllTransLinkedToStop(stopID, -1) and from the per-inventory lookups that require
            // a null timestamp.
            transactionDTO.setStatus(2);
            transactionDTO.setExportedTimestamp(ABSDateUtils.getLocalDateTimeLong());
            // Transactions without a stop are exported but contribute no stop update.
            if (transactionDTO.getStopDto() != null && !stopDTOList.contains(transactionDTO.getStopDto())){
                //prevent from being exported several times
                transactionDTO.getStopDto().setSyncStatus(2);
                stopDTOList.add(transactionDTO.getStopDto());
            }
        }
        // Transactions are saved before the stops, so a later stop update failure leaves the
        // transactions already marked exported.
        updateListOfRecordsInBatch(transactionDTOList);

        if (!stopDTOList.isEmpty()){
            try {
                // The stop updates run inside one callBatchTasks call on the stop manager; each
                // stop is passed by id to updateStopSyncStatus, and an SQLException is logged, not
                // rethrown.
                DatabaseHelper.getInstance().getStopDbMgr().callBatchTasks(() -> {
                    for (StopDTO stopDTO : stopDTOList){
                        DatabaseHelper.getInstance().getStopDbMgr().updateStopSyncStatus(stopDTO.getId());
                    }
                    return null;
                });
            } catch (SQLException e) {
                RaLog.e(TAG,e);
            }
        }
    }

    /**
     * Get first route transaction by type
     * */
    public TransactionDTO getFirstRouteTransactionByType(long routeID, int transactionType){
        // Returns the first row of the route with the type, with no ordering; getTravelMinutes
        // uses it with type 100 as the fallback start time.
        TransactionDTO transactionDTO = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("routeDto_id", routeID);
            where.eq("type", transactionType);
            where.and(2);
            transactionDTO = queryBuilder.queryForFirst();
        }catch (SQLException e){
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     * compute the sum of adjustment transactions for an invoice. It will be used to compute the difference between the
     * summarized adjustments and the amount stored on the invoice.
     */
    public double computeAdjustmentAmountPerInvoice(long invoiceID)
    {
        // Stays 0 when the query fails, so a failure reads as "no adjustments".
        double totalAdjAmountPerInvoice = 0;
        try
        {
            // Sums double1 over the invoice's adjustment rows of types 701 to 706 inclusive.
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            // selectRaw replaces the selected columns, so the prepared SQL returns a single total
            // column that queryRaw reads as a DOUBLE.
            queryBuilder.selectRaw("SUM(double1) AS total");
            Where where = queryBuilder.where();
            where.eq("invoiceDto_id", invoiceID);
            where.between("type", 701, 706);
            where.and(2);
            // Joining with invoice lines whose extend flag is true keeps only adjustments whose
            // invoice line has extend set; ORMLite's join is an inner join, so rows without an
            // invoice line drop out too.
            QueryBuilder<InvoiceLineDTO, Long> invoiceLineDTOLongQueryBuilder = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryBuilder();
            invoiceLineDTOLongQueryBuilder.where().eq("extend", true);
            queryBuilder.join(invoiceLineDTOLongQueryBuilder);
            GenericRawResults<Object[]> rawResults = queryRaw(queryBuilder.prepareStatementString(),
                    new DataType[]{DataType.DOUBLE});
            //get the summarized sum of the adjustment amounts
            double wiSum = getDoubleValueFromGenericRawResultsDouble(rawResults);
            // The raw sum is rounded to the number of amount decimals configured in
            // RouteAssistantApp before it is returned.
            totalAdjAmountPerInvoice = Utils.round(wiSum, RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }

        return totalAdjAmountPerInvoice;
    }

    /**
     * Sums double1 of adjustment rows (types 701 to 706) for one invoice line, without the extend
     * join used at invoice level, rounded to the configured amount decimals.
     */
    public double computeAdjustmentAmountPerInvoiceLine(long invoiceLineID)
    {
        double totalAdjAmountPerInvoice = 0;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("SUM(double1) AS total");
            Where where = queryBuilder.where();
            where.eq("invoiceLineDto_id", invoiceLineID);
            where.between("type", 701, 706);
            where.and(2);

            GenericRawResults<Object[]> rawResults = queryRaw(queryBuilder.prepareStatementString(),
                    new DataType[]{DataType.DOUBLE});
            //get the summarized sum of the adjustment amounts
            double wiSum = getDoubleValueFromGenericRawResultsDouble(rawResults);
            totalAdjAmountPerInvoice = Utils.round(wiSum, RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }

        return totalAdjAmountPerInvoice;
    }

    /**
     * Sums long1 over the line's adjustment rows (types 701 to 706), reads the total as a double,
     * rounds it to the amount decimals and returns it as a long.
     */
    public long computeAdjustmentQtyPerInvoiceLine(long invoiceLineID)
    {
        // Despite its name this variable holds the quantity total in this method.
        double totalAdjAmountPerInvoice = 0;
        long resultValue = 0;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("SUM(long1) AS total");
            Where where = queryBuilder.where();
            where.eq("invoiceLineDto_id", invoiceLineID);
            where.between("type", 701, 706);
            where.and(2);
            // The SUM of an integer column is read with DataType.DOUBLE, so the total arrives as a
            // double even though long1 holds whole numbers.
            GenericRawResults<Object[]> rawResults = queryRaw(queryBuilder.prepareStatementString(),
                    new DataType[]{DataType.DOUBLE});
            //get the summarized sum of the adjustment quantities
            double wiSum = getDoubleValueFromGenericRawResultsDouble(rawResults);
            totalAdjAmountPerInvoice = Utils.round(wiSum, RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        // The cast truncates toward zero: a rounded total of 5.0 gives 5 and -3.0 gives -3.
        resultValue = (long) totalAdjAmountPerInvoice; // we might have issues with the round here;
        return resultValue;
    }

    /**
     * compute the sum of adjustment transactions of types 701 and 702 stored at the stop level.
     */
    public double computeAdjustmentAmountPerStop(long stopID)
    {
        // Sums double1 over the stop's rows of types 701 and 702 only, unlike the invoice and
        // route totals that take the whole 701 to 706 range.
        double totalAdjAmountPerStop = 0;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("SUM(double1) AS total");
            // The OR between 701 and 702 forms one clause, so where.and(2) yields stop = X AND
            // (type = 701 OR type = 702).
            Where where = queryBuilder.where();

            where.eq("stopDto_id", stopID);
            where.eq("type", 701).or().eq("type",
                    702);
            where.and(2);
            GenericRawResults<Object[]> rawResults = queryRaw(queryBuilder.prepareStatementString(),
                    new DataType[]{DataType.DOUBLE});
            //get the summarized sum of the adjustment amounts
            double wiSum = getDoubleValueFromGenericRawResultsDouble(rawResults);
            totalAdjAmountPerStop = Utils.round(wiSum, RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }

        return totalAdjAmountPerStop;
    }

    /**
     * compute the sum of adjustment transactions for a route. It will be used to compute the difference between the summarized adjustments
     * and the amount stored on the invoice.
     */
    public double computeAdjustmentAmountPerRoute(long routeID)
    {
        // The route total is the rounded sum of adjustments minus the prebilled amounts of
        // invoices with full-credit rows (type 707).
        double totalAdjAmountPerRoute = 0;
        double totalDiscountAmountForCustomer = 0;
        try
        {
            // Sums double1 over the route's adjustment rows of types 701 to 706 inclusive, with no
            // invoice join.
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("SUM(double1) AS total");
            Where where = queryBuilder.where();
            where.eq("routeDto_id", routeID);
            where.between("type", 701, 706);
            where.and(2);
            GenericRawResults<Object[]> rawResults = queryRaw(queryBuilder.prepareStatementString(),
                    new DataType[]{DataType.DOUBLE});
            //get the summarized sum of the adjustment amounts
            double wiSum = getDoubleValueFromGenericRawResultsDouble(rawResults);
            totalAdjAmountPerRoute = Utils.round(wiSum, RouteAssistantApp.getNoOfAmountDecimals());

            // Apply the prebilled discounts
            List<TransactionDTO> listDTO = getAllTransactionsForRoute(routeID, 707, -1);
            // Each 707 row adds its invoice's prebilled amount, so two rows pointing at invoices
            // prebilled 5.00 and 3.00 subtract 8.00; a rounded adjustment sum of 12.35 then
            // becomes 4.35.
            for (TransactionDTO dto:listDTO)
            {
                // we need to subtract from all DTO the prebilled discount
                totalDiscountAmountForCustomer += dto.getInvoiceDTO().getPrebilledAmount();
            }
            // The subtraction result is returned as computed, without a second rounding step.
            totalAdjAmountPerRoute = totalAdjAmountPerRoute - totalDiscountAmountForCustomer;
        }
        catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }

        return totalAdjAmountPerRoute;
    }

    /**
     * Returns all the transactions from the specified route, of any type and status.
     */
    public List<TransactionDTO> getAllTransactionsForRoute(long routeID) {
        // Passes -1 for type and status, so only the route condition is applied and rows of every
        // type and status are returned.
        return getAllTransactionsForRoute(routeID, -1,
                -1);
    }

    /**
     * Returns the transactions filtered on route, type and status; a filter with value -1 is not applied.
     */
    public List<TransactionDTO> getAllTransactionsForRoute(long routeID, int transType, int status) {

        // Null until the query succeeds, so any exception yields null rather than an empty list.
        List<TransactionDTO> transactionDTOList = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            // nrParams counts the clauses pushed; for example route 5, type 202 and status -1 push
            // two, and where.and(2) produces route = 5 AND type = 202.
            int nrParams = 0;
            Where where = queryBuilder.where();
            if (routeID != -1){
                where.eq("routeDto_id", routeID);
                nrParams ++;
            }
            if (transType != -1){
                where.eq("type", transType);
                nrParams++;
            }
            if (status != -1){
                where.eq("status", status);
                nrParams++;
            }

            where.and(nrParams);
            transactionDTOList = queryBuilder.query();

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return transactionDTOList;
    }

    /**
     * Counts with countOf instead of loading rows; the route is always filtered, while -1 for type
     * or status drops that condition. Returns 0 on any exception.
     */
    public long countTransactionsForRouteByTypeAndStatus(long routeID, int transType, int status){
        long nrOfTrans = 0;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            int nrParams = 0;
            Where where = queryBuilder.where();

            where.eq("routeDto_id", routeID);
            nrParams++;

            if (transType != -1){
                where.eq("type", transType);
                nrParams++;
            }
            if (status != -1){
                where.eq("status", status);
                nrParams++;
            }

            where.and(nrParams);
            nrOfTrans = queryBuilder.countOf();
        }catch (Exception e){
            RaLog.e(TAG, e);
        }
        return nrOfTrans;
    }

    /**
     * Undoes each transaction of the stop whose status is not -1, reversing its side effects on
     * contacts, wearers and inventories, then deletes those rows in bulk. Rows with status -1 are
     * neither undone nor deleted.
     */
    public void deleteAllTransactionsForStopExceptServerOrigin(long stopID){
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            // notIn with the single value -1 acts as status <> -1; the same condition is used by
            // the final delete so both steps see the same rows.
            queryBuilder.where().eq("stopDto_id", stopID).and().notIn("status", -1);

            List<TransactionDTO> transactionDTOS = queryBuilder.query();
            // The list is loaded before any delete, so rows removed inside the switch do not
            // disturb the iteration.
            for (TransactionDTO transaction: transactionDTOS){

                int transactionType = transaction.getType();
                switch (transactionType){
                    // The contact id is read from long7 before the transaction row is deleted,
                    // then the contact row itself is removed.
                    case 204:
                        long contactID = transaction.getLong7();
                        DatabaseHelper.getInstance().getTransactionDBManager().delete(transaction);
                        DatabaseHelper.getInstance().getContactDBManager().deleteById(contactID);
                        break;
                    // The follow-up notes saved in string10 are written back to the contact and
                    // its transaction link cleared before the transaction row is deleted.
                    case 205:
                        ContactDTO contactDTO = DatabaseHelper.getInstance().getContactDBManager().queryForId(transaction.getLong7());
                        contactDTO.setFollowUpNotes(transaction.getString10());
                        contactDTO.setTransaction(null);
                        DatabaseHelper.getInstance().getContactDBManager().update(contactDTO);
                        DatabaseHelper.getInstance().getTransactionDBManager().delete(transaction);

                        break;
                    // Passes both -311 and 311, so the edit transaction and its negative-type copy
                    // holding the original wearer values are both found and removed.
                    case 311:
                        cancelEditWearerTrans(transaction.getWearerDto().getId(), -311, 311);
                        break;
                    // Undo is delegated to ReturnItemsProcess without passing this transaction.
                    case 703:
                        ReturnItemsProcess returnItemsProcess = new ReturnItemsProcess();
                        returnItemsProcess.undoBillForLossNow(false);
                        break;
                    // The transaction itself is handed to ScanReturnItemProcess for cancellation.
                    case 804:
                        ScanReturnItemProcess scanReturnItemProcess = new ScanReturnItemProcess();
                        scanReturnItemProcess.cancelReturnedItemTransaction(transaction);
                        break;
                    // ScanDamagedItemProcess is built around this transaction and both cancels it
                    // and recalculates the invoice.
                    case 806:
                        ScanDamagedItemProcess scanDamagedItemProcess = new ScanDamagedItemProcess(transaction);
                        scanDamagedItemProcess.cancelDamagedItemTransactionAndRecalculateInvoice();
                        break;
                    // The contact person id is read from long2 before the transaction row is
                    // deleted, then the contact person is removed.
                    case 214:
                        long contactPersonID = transaction.getLong2();
                        DatabaseHelper.getInstance().getTransactionDBManager().delete(transaction);
                        DatabaseHelper.getInstance().getContactPersonDbMgr().deleteById(contactPersonID);
                        break;
                    // Restores name, phone and email from string5, string6 and string8, and the
                    // function looked up by long3, then clears the link and deletes the
                    // transaction.
                    case 215:
                        ContactPersonDTO contactPersonDTO = DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(transaction.getLong2());
                        contactPersonDTO.setName(transaction.getString5());
                        contactPersonDTO.setPhoneNumber(transaction.getString6());
                        contactPersonDTO.setEmail(transaction.getString8());
                        ContactPersonFunctionDTO personFunctionDTO = DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().queryForId(transaction.getLong3());
                        contactPersonDTO.setContactPersonFunction(personFunctionDTO);
                        contactPersonDTO.setTransaction(null);
                        DatabaseHelper.getInstance().getContactPersonDbMgr().update(contactPersonDTO);
                        DatabaseHelper.getInstance().getTransactionDBManager().delete(transaction);
                        break;
                    // The contact person is found by its ABSSolute id kept in long1; only the link
                    // to the transaction is cleared before the row is deleted.
                    case 216:
                        ContactPersonDTO aPerson = DatabaseHelper.getInstance().getContactPersonDbMgr().getContactPersonByABSSoluteID(transaction.getLong1());
                        aPerson.setTransaction(null);
                        DatabaseHelper.getInstance().getContactPersonDbMgr().update(aPerson);
                        DatabaseHelper.getInstance().getTransactionDBManager().delete(transaction);
                        break;
                    // cancelAddWearerTrans deletes only the wearer; this transaction row itself is
                    // removed by the bulk delete at the end.
                    case 300:
                        cancelAddWearerTrans(transaction.getWearerDto().getId());
                        break;
                    // Both types are undone the same way, through cancelQuitWearerTrans for the
                    // wearer.
                    case 301:
                    case 303:
                        cancelQuitWearerTrans(transaction.getWearerDto().getId());
                        break;
                    case 302:
                        // This deletes the wearer inventory linked to the transaction. The
                        // transaction row itself is removed later by the bulk delete.
                        if (transaction.getWearerInvDto() != null) {
                            DatabaseHelper.getInstance().getWearerInventoryDBMgr().deleteById(transaction.getWearerInvDto().getId());
                        }
                        break;
                    // Two inventory rows share this transaction id; which one survives depends on
                    // whether the inventory linked to the transaction has a WearerInventoryID of
                    // at least 1.
                    case 304:
                    case 305:
                        WearerInventoryDTO symthelecWearerInv = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(transaction.getWearerInvDto().getId());
                        if (symthelecWearerInv.getWearerInventoryID() < 1){
                            // a symthelec was a wearer inv was added
                            WearerInventoryDTO editedWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().findWearerIventoryWithSameTransID(transaction.getId(), true);
                            // The inventory found with the true flag is kept and detached, while
                            // the one linked to the transaction is deleted together with its
                            // transaction.
                            editedWearerInventory.setTransaction(null);
                            DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(editedWearerInventory);
                            DatabaseHelper.getInstance().getTransactionDBManager().delete(symthelecWearerInv.getTransaction());
                            DatabaseHelper.getInstance().getWearerInventoryDBMgr().delete(symthelecWearerInv);
                        }else {
                            // a wearer inv("in store quantity" maybe) was edited
                            WearerInventoryDTO editedWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().findWearerIventoryWithSameTransID(transaction.getId(), false);
                            symthelecWearerInv.setTransaction(null);
                            DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(symthelecWearerInv);
                            DatabaseHelper.getInstance().getTransactionDBManager().delete(editedWearerInventory.getTransaction());
                            DatabaseHelper.getInstance().getWearerInventoryDBMgr().delete(editedWearerInventory);
                        }
                        break;
                    // Restores maxInv and changesPerWeek from long6 and long7 of the inventory's
                    // own transaction; when the inventory has no transaction nothing is changed
                    // here.
                    case 306:
                    case 307:
                        WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(transaction.getWearerInvDto().getId());
                        if (wearerInventoryDTO.getTransaction() != null) {
                            TransactionDTO wiTransactionDTO = wearerInventoryDTO.getTransaction();
                            int maxInv = wiTransactionDTO.getLong6().intValue();
                            int changesPerWeek = wiTransactionDTO.getLong7().intValue();
                            wearerInventoryDTO.setMaxInv(maxInv);
                            wearerInventoryDTO.setChangesPerWeek(changesPerWeek);
                            DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventoryDTO);
                        }
                        break;
                    // Other types have no side effects to undo and are removed only by the bulk
                    // delete.
                    default:
                        break;

                }
            }

            // Service rows (types 850 to 856) of the stop with status 0 are switched to -1 first,
            // so the notIn(-1) delete below skips them; a service row with status 1 is still
            // deleted.
            updateStatusForServiceTransactionsLinkedToStop(stopID, 0, -1);
            // The bulk delete removes every remaining row of the stop with status other than -1,
            // including those the switch left in place.
            DeleteBuilder<TransactionDTO, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("stopDto_id", stopID).and().notIn("status", -1);
            deleteBuilder.delete();
        }catch (SQLException e){
            RaLog.e(TAG, e);
        }
    }

    /**
     * Deletes every row of the stop with the given type, whatever its status; an SQLException is
     * only logged.
     */
    public void deleteStopTransactionByType(long stopID, int transactionType){
        try {
            DeleteBuilder<TransactionDTO, Long> deleteBuilder = deleteBuilder();
            Where where = deleteBuilder.where();
            where.eq("stopDto_id", stopID).and().eq("type", transactionType);
            deleteBuilder.delete();
        }catch (SQLException e){
            RaLog.e(TAG, e);
        }
    }

    // Get all transactions for invoice
    public ArrayList<TransactionDTO> getAllTransactionsForInvoice(long invoiceDTOID){
        // Returns all rows of the invoice, or null if any exception is raised, including during
        // the cast of the query result to ArrayList.
        ArrayList<TransactionDTO> transactionDTOList = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            transactionDTOList = (ArrayList<TransactionDTO>) where.eq("invoiceDto_id", invoiceDTOID).query();
        }catch (Exception e){
            RaLog.e(TAG,e);
        }
        return  transactionDTOList;
    }

    /**
     * summarize the cash collected on each stop separately
     */
    public double computeTotalCashCollectedByStop(long stopID)
    {
        // Sums double2 over the type-700 rows of the stop, rounded to the configured amount
        // decimals; 0 on failure.
        double cashCollected = 0;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("SUM(double2) AS total");
            // This query matches the stop through the stop_id column rather than stopDto_id.
            Where where = queryBuilder.where();
            where.eq("stop_id", stopID);
            where.eq("type", 700);
            where.and(2);

            GenericRawResults<Object[]> rawResults = queryRaw(queryBuilder.prepareStatementString(),
                    new DataType[]{DataType.DOUBLE});
            //get the summarized sum of the collected amounts
            double wiSum = getDoubleValueFromGenericRawResultsDouble(rawResults);
            cashCollected = Utils.round(wiSum, RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return cashCollected;
    }

    /**
     * summarize the cash collected on each route separately
     */
    public double computeCashCollectedAmountPerRoute(long routeID)
    {
        // Only type-700 rows with a null string2 are summed; rows with string2 set are counted by
        // the check total instead.
        double cashCollectedAmount = 0;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("SUM(double2) AS total");
            Where where = queryBuilder.where();
            where.eq("routeDto_id", routeID);
            where.eq("type", 700);
            where.isNull("string2");
            where.and(3); //cash collected without check payment

            GenericRawResults<Object[]> rawResults = queryRaw(queryBuilder.prepareStatementString(),
                    new DataType[]{DataType.DOUBLE});
            //get the summarized sum of the collected amounts
            double wiSum = getDoubleValueFromGenericRawResultsDouble(rawResults);
            cashCollectedAmount = Utils.round(wiSum, RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return cashCollectedAmount;
    }

    /**
     * get the amount for check type payment summarized on each route separately
     */
    public double computeCheckCollectedAmountPerRoute(long routeID)
    {
        // Mirror of the cash total: only type-700 rows with a non-null string2 are summed, so the
        // two totals split the route's 700 rows between them.
        double cashCollectedAmount = 0;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("SUM(double2) AS total");
            Where where = queryBuilder.where();
            where.eq("routeDto_id", routeID);
            where.eq("type", 700);
            where.isNotNull("string2");//check amount
            where.and(3);

            GenericRawResults<Object[]> rawResults = queryRaw(queryBuilder.prepareStatementString(),
                    new DataType[]{DataType.DOUBLE});
            //get the summarized sum of the collected amounts
            double wiSum = getDoubleValueFromGenericRawResultsDouble(rawResults);
            cashCollectedAmount = Utils.round(wiSum, RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return cashCollectedAmount;

    }

    /**
     * The adjustments are computed for a specific route for COD customers.
     */
    public double computeAdjustmentAmountForCODPerRoute(long routeID)
    {
        // Sums double2 (not double1) of the route's 701 and 702 rows whose invoice has paymentType
        // 1, rounded to the amount decimals.
        double codAdjustments = 0;
        try
        {
            QueryBuilder<?, ?> invoiceQueryBuilder = DatabaseHelper.getInstance().getInvoiceDbMgr().queryBuilder();
            // The inner join with this invoice query drops every transaction whose invoice has
            // another payment type or no invoice.
            invoiceQueryBuilder.where().eq("paymentType", 1);

            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("SUM(double2) AS total");
            Where where = queryBuilder.where();
            where.eq("routeDto_id", routeID);
            where.eq("type", 701).or().
                    eq("type", 702);
            where.and(2);

            queryBuilder.join(invoiceQueryBuilder);

            GenericRawResults<Object[]> rawResults = queryRaw(queryBuilder.prepareStatementString(),
                    new DataType[]{DataType.DOUBLE});
            //get the summarized sum of the adjustment amounts
            double wiSum = getDoubleValueFromGenericRawResultsDouble(rawResults);
            codAdjustments = Utils.round(wiSum, RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return codAdjustments;
    }

    public boolean existsTransactionsReadyToUpload()
    {
        // True when at least one transaction in the whole table has status 1, regardless of route
        // or stop.
        boolean exist = false;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("status", 1);
            where.and(1);
            // All matching rows are loaded only to test that the list is not empty.
            List<TransactionDTO> listTrans = queryBuilder.query();
            if (listTrans != null && listTrans.size() > 0)
            {

                exist = true;
            }
        } catch (Exception e)
        {
            RaLog.e(TAG,e);
        }
        return exist;
    }

    /**
     * Finds the type-212 row on the stop whose long1 holds the transport item id; null when none
     * or on failure.
     */
    public TransactionDTO getUnloadTransForTransportItemID(long transportItemID, long stopID)
    {
        TransactionDTO transactionDTO = null;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("long1", transportItemID);
            where.eq("stopDto_id", stopID);
            where.eq("type", 212);
            where.and(3);
             transactionDTO = queryBuilder.queryForFirst();
        } catch (Exception e)
        {
            RaLog.e(TAG, e);

        }
        return transactionDTO;
    }

    /**
     * Same lookup as above but matches the item's id code stored in string1.
     */
    public TransactionDTO getUnloadTransForTransportItemIDCode(String idCode, long stopID)
    {
        TransactionDTO transactionDTO = null;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("string1", idCode);
            where.eq("stopDto_id", stopID);
            where.eq("type", 212);
            where.and(3);
            transactionDTO = queryBuilder.queryForFirst();
        } catch (Exception e)
        {
            RaLog.e(TAG, e);

        }
        return transactionDTO;
    }

    /**
     * Matches the id code on type 212 across all stops, returning the first found.
     */
    public TransactionDTO getUnloadTransForTransportItemIDCode(String idCode)
    {
        TransactionDTO transactionDTO = null;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("string1", idCode);
            where.eq("type", 212);
            where.and(2);
            transactionDTO = queryBuilder.queryForFirst();
        } catch (Exception e)
        {
            RaLog.e(TAG, e);

        }
        return transactionDTO;
    }

    /**
     * Matches the id code on type 213 across all stops; type 213 is the one counted as picked up
     * in getDeliveryAndPickUpData.
     */
    public TransactionDTO getPickUpTransForTransportItemIDCode(String idCode)
    {
        TransactionDTO transactionDTO = null;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("string1", idCode);
            where.eq("type", 213);
            where.and(2);
            transactionDTO = queryBuilder.queryForFirst();
        } catch (Exception e)
        {
            RaLog.e(TAG, e);

        }
        return transactionDTO;
    }

    /**
     * Finds a type-216 row whose long2 stores the given unload transaction id.
     */
    public TransactionDTO getReplacementTransaction(long unloadTransID)
    {
        TransactionDTO transactionDTO = null;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("type", 216);
            where.eq("long2", unloadTransID);
            where.and(2);
            transactionDTO = queryBuilder.queryForFirst();
        } catch (Exception e)
        {
            RaLog.e(TAG, e);

        }
        return transactionDTO;
    }

    /**
     * Returns the first row of any type whose long1 holds the given transaction id.
     */
    public TransactionDTO getLinkedTransaction(long transToInvalidateID)
    {
        TransactionDTO transactionDTO = null;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("long1", transToInvalidateID);
            where.and(1);
            transactionDTO = queryBuilder.queryForFirst();
        } catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return transactionDTO;
    }

    /**
     * Deletes the wearer row inside a database transaction, so a failure rolls the delete back;
     * the add-wearer transaction row itself is not touched here.
     */
    public void cancelAddWearerTrans(final long wearerdto_id)
    {
        try{
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            DatabaseHelper.getInstance().getWearerDBMgr().deleteById(wearerdto_id);
                            return null;
                        }
                    });
        }catch (Exception e){
            RaLog.e(TAG, e);
        }

    }
    /**
     * While undoing a Quit, for each wearer inventory of the wearer that has a transaction:
     * restore its original values, delete the transaction, cancel its return garment transactions
     * and reset its replacement/damage transactions. Without wearer inventories the quit transactions
     * of the wearer are deleted. Finally the wearerDto is refreshed.
     */
    public void cancelQuitWearerTrans(final long wearerdto_id)
    {
        try{
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The wearer is loaded before anything changes so the refresh at the end can
                    // reload its stored state into this object.
                    WearerDTO wearerDTO = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(wearerdto_id);
                    List<WearerInventoryDTO> inventoryDTOS = DatabaseHelper.getInstance().getWearerInventoryDBMgr().
                            getAllWearerInventoriesForWearer(wearerdto_id);
                    if (inventoryDTOS != null && inventoryDTOS.size() > 0) {
                        for (WearerInventoryDTO dto : inventoryDTOS) {
                            // Inventories without a transaction are left unchanged.
                            if (dto.getTransaction() != null) {
                                // Original values are restored while dto still references its
                                // transaction, and only then is that transaction row deleted by
                                // the id read from the same reference.
                                DatabaseHelper.getInstance().getWearerInventoryDBMgr().updateWearerInventoryToHisOriginalValues(dto, 301, true);
                                DatabaseHelper.getInstance().getTransactionDBManager().deleteById(dto.getTransaction().getId());
                                // Return-garment rows (type 804) of the inventory are cancelled,
                                // then its replacement and damage rows are set to status 0.
                                cancelReturnGarmentTransactionsIfExist(dto);
                                WearerUtils.updateReplDamageTransactionsWithStatus(dto, 0);
                            }
                        }
                    }else{
                        // With no inventories only the wearer's type-301 rows are deleted;
                        // type-303 rows are not touched in this branch.
                        DatabaseHelper.getInstance().getTransactionDBManager().deleteTransactionForWearerIDAndTransactionType(wearerdto_id, 301L);
                    }

                    // Any exception inside the block rolls back every change made in it; the outer
                    // catch only logs.
                    DatabaseHelper.getInstance().getWearerDBMgr().refresh(wearerDTO);
                    return null;
                }
            });
        }catch (Exception e){
            RaLog.e(TAG, e);
        }
    }

    /**
     * Returns lightweight DTOs for the stop's containers of the given type, newest longdate1
     * first; an empty list on an SQLException.
     */
    public List<TransactionDTO> getScannedReturnedContainers(long routeID, long stopID, int transactionType)
    {
        List<TransactionDTO> transactionDTOS = new ArrayList<>();
        try
        {
            // The inner join on c.ID = t.Long2 omits transactions whose long2 matches no container
            // type; all parameters are bound as strings.
            GenericRawResults<String[]> rawResults =
                    queryRaw("SELECT t.id, t.string1,c.description\n" +
                            " from TransactionDTO t,  \n" +
                            "      ContainerTypeDTO c \n" +
                            " where c.ID = t.Long2    \n" +
                            "  and t.routeDTO_ID = ?  \n" +
                            "  and t.stopDTO_ID = ?   \n" +
                            "  and t.type = ?       \n" +
                            " order by t.longdate1 desc",
                            String.valueOf(routeID), String.valueOf(stopID), String.valueOf(transactionType));
            List<String[]> list = rawResults.getResults();
            // Each result row fills only id, string1 and the container description, which is
            // placed in string2; other fields keep their defaults.
            for (String[] resultColumns : list)
            {
                TransactionDTO transactionDTO = new TransactionDTO();
                transactionDTO.setId(Long.parseLong(resultColumns[0]));
                transactionDTO.setString1(resultColumns[1]);
                transactionDTO.setString2(resultColumns[2]);
                transactionDTOS.add(transactionDTO);
            }

        } catch (SQLException e)
        {
            // Only the exception message is logged here, not the exception.
            RaLog.e(TAG, e.getMessage());
        }
        return transactionDTOS;
    }

    /**
     * Returns rows of the wearer whose type is any of the given values; the parameter named
     * customerID is compared with the wearerDto_id column. An empty list is returned on failure.
     */
    public List<TransactionDTO> getTransactionDTOforWearerIDAndTransactionTypes(long customerID, int... transactionType)
    {
        List<TransactionDTO> transactionDTOS = new ArrayList<>();
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder=queryBuilder();
            Where where = queryBuilder.where();
            where.eq("wearerDto_id", customerID);
            // The varargs ints are boxed into a list because where.in takes a collection;
            // where.and(2) then joins the wearer clause with the IN clause.
            List<Integer> transactionTypeParams = new ArrayList<>(); // For preparing the query
            for (int j = 0; j < transactionType.length; j++)
            {
                transactionTypeParams.add(transactionType[j]);
            }
            where.in("type", transactionTypeParams);
            where.and(2);
            transactionDTOS = queryBuilder.query();
        }catch (Exception e){
            RaLog.e(TAG, e);
        }
        return transactionDTOS;
    }

    /**
     * Runs inside one database transaction, so a failure while restoring the wearer or deleting
     * rows rolls everything back.
     */
    public void cancelEditWearerTrans(final long wearerID, final int... transactionType)
    {
        try{
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The helper returns an empty list on failure, never null, so the loop needs
                    // no null check.
                    List<TransactionDTO> transactionDTOS = getTransactionDTOforWearerIDAndTransactionTypes(wearerID, transactionType);
                    for (TransactionDTO dto : transactionDTOS){
                        if (dto.getType() == -311){
                            //The transaction with the negative type holds the original wearer values
                            WearerDTO revertedWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(wearerID);
                            // Each wearer field is copied back from the column where the -311 row
                            // stores it; the locker id comes from double2 and is truncated by
                            // longValue.
                            revertedWearer.setWearerNumber(dto.getLong7());
                            revertedWearer.setFirstName(dto.getString4());
                            revertedWearer.setFullName(dto.getString1());
                            revertedWearer.setEmblemName(dto.getString2());
                            revertedWearer.setFunctionID(dto.getLong10());
                            revertedWearer.setDepartmentID(dto.getLong8());
                            revertedWearer.setBankCode(dto.getString9());
                            revertedWearer.setLockerCode(dto.getString10());
                            revertedWearer.setAdminNumber(dto.getString8());
                            revertedWearer.setRemark(dto.getString5());
                            revertedWearer.setLockerID(dto.getDouble2().longValue());
                            // The wearer's link to the edit transaction is cleared before the
                            // wearer is saved, since that transaction is deleted next.
                            revertedWearer.setTransaction(null);
                            DatabaseHelper.getInstance().getWearerDBMgr().update(revertedWearer);
                        }

                        // Every fetched row is deleted, the -311 one only after its values have
                        // been copied back.
                        DatabaseHelper.getInstance().getTransactionDBManager().deleteById(dto.getId());
                    }
                    return null;
                }
            });
        }catch (Exception e){
            RaLog.e(TAG, e);
        }
    }

    /**
     * First row of the route with the type; no ordering; null when none or on any exception.
     */
    public TransactionDTO getTransactionByRouteAndType(long routeID, int transactionType)
    {
        TransactionDTO transactionDTO = null;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("type", transactionType);
            where.eq("routeDto_id", routeID);
            where.and(2);
            transactionDTO = queryBuilder.queryForFirst();
        } catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return transactionDTO;
    }

    /**
     * True when the stop has a row of type 207 or 206; type 207 is the one
     * deleteStopSignatureTransactionIfExists removes.
     */
    public boolean exitsTransactionSignForStop(StopDTO stopDto)
    {
        boolean exists = false;
       try
       {
           QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
           Where where = queryBuilder.where();
           // Both types go into an IN clause chained with the stop condition, which is matched
           // against the passed StopDTO.
           ArrayList<Integer> transactionTypeParams = new ArrayList<>(); // For preparing the query
           transactionTypeParams.add(207);
           transactionTypeParams.add(206);
           where.in("type", transactionTypeParams).and().
                   eq("stopDto_id", stopDto);
           if (queryBuilder.queryForFirst() != null)
           {
               exists = true;
           }
       } catch (Exception e)
       {
           RaLog.e(TAG, e);
       }
        return exists;
    }

    /**
     * Uses ALL_TYPES and NO_STATUS, so every row of the stop is returned.
     */
    public List<TransactionDTO> getAllTransactionsForStop(long stopID){
        return getAllTransactionsForStop(stopID,ALL_TYPES,NO_STATUS);
    }

    /**
     * The stop is always filtered; type or status of -1 drops that condition. Returns null on any
     * exception.
     */
    public List<TransactionDTO> getAllTransactionsForStop(long stopID,int type,int status)
    {
        List<TransactionDTO> transactionDTOS = null;
        try{
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            int nrFilters = 0;
            Where where = queryBuilder.where();
            where.eq("stopDto_id",stopID);
            // Stop clause counted first so nrFilters ends at 1, 2 or 3 depending on the optional
            // filters.
            nrFilters++;

            if (type != -1){
                where.eq("type", type);
                nrFilters ++;
            }
            if (status != -1){
                where.eq("status",status);
                nrFilters ++;
            }

            where.and(nrFilters);
            transactionDTOS = queryBuilder.query();
        }catch (Exception e){
            RaLog.e(TAG,e);
        }
        return  transactionDTOS;
    }

    /**
     * Marks all undeliverable stop transactions (type 202) of the route as ready to export.
     */
    public void markReadyToExportAllUndeliveredStopsTransForRoute(long routeDTOID){
        // Loads every type-202 row of the route in any status and sets status 1, the value
        // getNrOfRouteLinkedTransReadyToSync and getAllTransForRoutesReadyToExport select.
        List<TransactionDTO> transactionDTOS = getAllTransactionsForRoute(routeDTOID,
                202,-1);
        if (transactionDTOS != null && transactionDTOS.size() > 0){
            ListIterator<TransactionDTO> iterator = transactionDTOS.listIterator();
            while (iterator.hasNext()){
                TransactionDTO transactionDTO = iterator.next();
                transactionDTO.setStatus(1);
            }
        }
        // The new statuses are saved in one batch call after the loop.
        updateListOfRecordsInBatch(transactionDTOS);
    }

    /**
     * Get for each container type the number of containers delivered and picked up per stop.
     */
    public List<ContainerTransactionDTO> getDeliveryAndPickUpData()
    {
        // Stays empty when the query fails, so callers get an empty list rather than null.
        List<ContainerTransactionDTO> containerTransactionDTOList = new ArrayList<>();
        try
        {
            // Counts per container type on the current stop: each 213 row adds 1 to qty_picked_up
            // and each 212 row adds 1 to qty_delivered. For example three 212 and one 213 rows of
            // the same type give picked 1, delivered 3; rows without a container type are grouped
            // as Unknown by the left join.
            GenericRawResults<String[]> results =
                    queryRaw("select ifnull(c.description, 'Unknown') containerType,\n" +
                            "       SUM(case\n" +
                            "             when t.type = 213 then\n" +
                            "              1\n" +
                            "             else\n" +
                            "              0\n" +
                            "           end) qty_picked_up,\n" +
                            "       SUM(case\n" +
                            "             when t.type = 212 then\n" +
                            "              1\n" +
                            "             else\n" +
                            "              0\n" +
                            "           end) qty_delivered\n" +
                            "  from TransactionDTO t left outer join ContainerTypeDTO c\n" +
                            "    on c.id = t.long2\n" +
                            " where t.stopDto_id = ?\n" +
                            "   and t.type in (212, 213)\n" +
                            " group by containerType\n" +
                            " order by containerType\n", String.valueOf(RouteAssistantApp.getCurrentStopID()));
            List<String[]> list = results.getResults();
            for (String[] resultColumns : list)
            {
                ContainerTransactionDTO containerTransactionDTO = new ContainerTransactionDTO();
                containerTransactionDTO.setContainerType(resultColumns[0]);
                // The summed counts arrive as text and are parsed as longs; a parse failure lands
                // in the catch and keeps the rows built so far.
                containerTransactionDTO.setQuantityPicked(Long.parseLong(resultColumns[1]));
                containerTransactionDTO.setQuantityDelivered(Long.parseLong(resultColumns[2]));

                containerTransactionDTOList.add(containerTransactionDTO);

            }
        }
        catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return containerTransactionDTOList;
    }

    /**
     * Finds the type-400 row on the stop whose long1 holds the product id.
     */
    public TransactionDTO getDeliveryPickupTransForProduct(long stopID, long productID)
    {
        TransactionDTO transactionDTO = null;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("stopDto_id", stopID);
            where.eq("long1", productID);
            where.eq("type", 400);
            where.and(3);
            transactionDTO = queryBuilder.queryForFirst();
        } catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return transactionDTO;
    }

    /**
     * Finds the stop's row of the given type whose long1 holds the consumption point id.
     */
    public TransactionDTO getTransactionsForConsPoint(long stopID, int transactionType, long consPointID)
    {
        TransactionDTO transactionDTO = null;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("stopDto_id", stopID);
            where.eq("type", transactionType);
            where.eq("long1", consPointID);
            where.and(3);
            transactionDTO = queryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     * Route -1 and type -1 drop those filters, leaving only status = 1, so every route's ready
     * rows are returned.
     */
    public List<TransactionDTO> getAllTransForRoutesReadyToExport(){
        return getAllTransactionsForRoute(-1,-1,1);
    }

    /**
     * Mainly all scanned garments happened for the current wearer ( max or minQty garments for each type), but there are some use cases when we might
     * need all scan transactions for the same type, that we will handle those use cases by adding the garments types that requires this input
     */
    public List<TransactionDTO> getScannedGarmentsForTransactionType(int transactionType, boolean allWearersForCurrentCustomer)
    {
        // Passes -1 so no wearer inventory filter is added.
        return getScannedGarmentsForTransactionType(transactionType,-1, allWearersForCurrentCustomer);
    }

    /**
     * Returns scanned-garment rows of one type, newest creationTimestamp first; an empty list on
     * failure.
     */
    public List<TransactionDTO> getScannedGarmentsForTransactionType(int transactionType, long wearerInvID, boolean allWearersForCurrentCustomer)
    {
        List<TransactionDTO> transactionDTOList = new ArrayList<>();
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            // Two clauses are always pushed (place and type), then up to two more for wearer and
            // wearer inventory.
            int nrFilters = 0;
            Where where = queryBuilder.where();
            if (transactionType == 803){
                // for type 803 the customer is filtered instead of the stop
                where.eq("customerID", RouteAssistantApp.getCurrentCustomerID());
            }else{
                where.eq("stopDto_id", RouteAssistantApp.getCurrentStopID());
            }
            where.eq("type", transactionType);
            nrFilters +=2;
            // The wearer filter is added only when a current wearer is set and the caller did not
            // ask for all wearers.
            if (RouteAssistantApp.getCurrentWearerID() != -1 && !allWearersForCurrentCustomer)
            {
                where.eq("wearerDto_id", RouteAssistantApp.getCurrentWearerID());
                nrFilters++;
            }

            if (wearerInvID != -1)
            {
                // should be combined with allWearersForCurrentCustomer to true
                where.eq("wearerinvDto_id", wearerInvID);
                nrFilters++;
            }

            where.and(nrFilters);
            // Newest first by creationTimestamp, so callers taking index 0 get the latest scan.
            queryBuilder.orderBy("creationTimestamp", false);
            transactionDTOList = queryBuilder.query();
        }catch (Exception e){
            RaLog.e(TAG, e.getMessage(), e);
        }
        return transactionDTOList;
    }

    /**
     * Raw sum of double1 for one type on one invoice line; 0 when no rows match or any exception
     * occurs.
     */
    public double getOldAdjustmentAmountForLoss(long invoiceID, long invoiceLineID, int transactionType)
    {
        double adjAmount = 0;
        try
        {
            GenericRawResults<String[]> rawResults =
                    queryRaw("select sum(t.double1)\n" +
                            "from TransactionDTO t\n" +
                            "where t.type = ?\n" +
                            "and t.invoiceDto_id = ?\n" +
                            "and t.invoiceLineDto_id = ?", String.valueOf(transactionType), String.valueOf(invoiceID),
                            String.valueOf(invoiceLineID));
            List<String[]> list = rawResults.getResults();

            for (String[] resultColumns : list)
            {
                // SUM over no rows gives one row with a null value, which is left as 0.
                if (resultColumns[0] != null)
                {
                    adjAmount = Double.parseDouble(resultColumns[0]);
                }
            }
        } catch (Exception e)
        {
            RaLog.e(TAG, e.getMessage(), e);
        }
        return adjAmount;
    }

    /**
     * Returns every row of the wearer with the type; null on an SQLException.
     */
    public List<TransactionDTO> getAllWearerTransactionsByTransactionType(long wearerID, int transactionType)
    {
        List<TransactionDTO> transactionDTOList = null;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("wearerDto_id", wearerID);
            where.eq("type", transactionType);
            where.and(2);
            transactionDTOList = queryBuilder.query();

        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return transactionDTOList;
    }

    /**
     *  Check if an adjustment transaction of a certain type was already done for this invoiceline
     *
     * */
    public boolean existsAdjustmentTransactionForType(long invoiceLineID,int transactionType){
        // True when getAdjustmentTransactionForType finds a row, false otherwise and on failure.
        return getAdjustmentTransactionForType(invoiceLineID,transactionType) != null;
    }

    /**
     * First row of the invoice line with the type, in no set order; null when none or on failure.
     */
    public TransactionDTO getAdjustmentTransactionForType(long invoiceLineID,int transactionType){
        TransactionDTO transactionDTO = null;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("invoiceLineDto_id",invoiceLineID).and().eq("type",transactionType);
            transactionDTO = queryBuilder.queryForFirst();
        }catch (SQLException e){
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    // Delete signature transaction is such one exist due to late signature process. In this case, the CREATE STOP AND SIGNED transactions
    // were not done within the same moment. We also do not know for sure how many times the signature was modified, we just delete the last one.
    public void deleteStopSignatureTransactionIfExists(long stopID)
    {
        // Goes through getStopTransactionByType with route -1, which returns the highest-id 207
        // row of the stop, so only that one row is deleted.
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(stopID, 207);
        if (transactionDTO != null)
        {
            DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);
        }
    }

    /**
     * Method used to enforce one smart barcode scan per soil scan count for the current customer (and route, when set)
     */
    public boolean existsSoilScanTransaction(String idCode)
    {
        // True when the current customer already has a type-803 row with this id code, also on the
        // current route when one is set.
        boolean result = false;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("customerID", RouteAssistantApp.getCurrentCustomerID()).and().
                    eq("type", 803).and().
                    eq("string1", idCode);
            // The route clause is chained with and() only when a current route is set; otherwise
            // the check spans every route of the customer.
            if (RouteAssistantApp.getCurrentRouteID() != -1)
            {
                where.and().eq("routeDto_id", RouteAssistantApp.getCurrentRouteID());
            }
            where.query();
            // A row being present is all that is checked.
            TransactionDTO transactionDTO = queryBuilder.queryForFirst();
            if (transactionDTO != null)
            {
                result = true;
            }
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Get the number of soil scans done on the related stop.
     */
    public int getNumberOfSoilScanTransactions(StopDTO stopDTO)
    {
        // Counts type-803 rows of the stop; the long count is cast to int.
        int nrOfSoiledScan = 0;
        try
        {
            QueryBuilder<TransactionDTO,Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("stopDto_id", stopDTO.getId()).and().
                    eq("type", 803);
            nrOfSoiledScan = (int) queryBuilder.countOf();
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return nrOfSoiledScan;
    }

    /**
     * Get the number of soil scans done for the current customer that are linked to a wearer and a wearer inventory.
     * */
    public int getNumberOfSoilScanTransactionsForPoolItems()
    {
        // Counts the current customer's type-803 rows that have both wearerID and wearerInvID
        // filled.
        int nrOfSoiledScan = 0;
        try
        {
            QueryBuilder<TransactionDTO,Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("customerID", RouteAssistantApp.getCurrentCustomerID()).and().
                    eq("type", 803).and().
                    isNotNull("wearerID").and().isNotNull("wearerInvID");
            nrOfSoiledScan = (int) queryBuilder.countOf();
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return nrOfSoiledScan;
    }

    /**
     * Sum of the difference between due and collected amounts of the cash collected transactions of a route for COD invoices.
     */
    public double computeCashDelayAmountForCODPerRoute(long routeID)
    {
        // Sums double1 minus double2 over the route's type-700 rows on invoices with paymentType
        // 1; a row with 100.00 in double1 and 80.00 in double2 adds 20.00.
        double codAdjustments = 0;
        try
        {
            QueryBuilder<?, ?> invoiceQueryBuilder = DatabaseHelper.getInstance().getInvoiceDbMgr().queryBuilder();
            // Inner join on the invoice filter, so rows without such an invoice do not count.
            invoiceQueryBuilder.where().eq("paymentType", 1);

            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("SUM(double1 - double2) AS total");
            queryBuilder.where().eq("routeDto_id", routeID).and().eq("type", 700);

            queryBuilder.join(invoiceQueryBuilder);

            GenericRawResults<Object[]> rawResults = queryRaw(queryBuilder.prepareStatementString(),
                    new DataType[]{DataType.DOUBLE});
            //get the summarized sum of the amounts
            double wiSum = getDoubleValueFromGenericRawResultsDouble(rawResults);
            codAdjustments = Utils.round(wiSum, RouteAssistantApp.getNoOfAmountDecimals());

        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return codAdjustments;
    }

    /*
     Returns the return garment transactions (type 804) of the wearer inventory
     */
    public List<TransactionDTO> getAllReturnGarmentTransactionsForWearerInventoryID(WearerInventoryDTO wearerInventoryDTO)
    {
        // A null inventory gives an empty list, while a failed query gives null.
        List<TransactionDTO> transactionDTOS = null;
        if (wearerInventoryDTO == null){
            return new ArrayList<>();
        }
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("type", 804).and().
                    eq("wearerinvDto_id", wearerInventoryDTO.getId());
            transactionDTOS = queryBuilder.query();
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return transactionDTOS;
    }

    /**
     * Loads the inventory's type-804 rows and hands them to ScanReturnItemProcess, which does the
     * actual cancellation.
     */
    public void cancelReturnGarmentTransactionsIfExist(WearerInventoryDTO wearerInventoryDTO)
    {
        List<TransactionDTO> transactionDTOS = getAllReturnGarmentTransactionsForWearerInventoryID(wearerInventoryDTO);
        ScanReturnItemProcess scanReturnItemProcess = new ScanReturnItemProcess();
        scanReturnItemProcess.cancelReturnItemTransactionFromList(transactionDTOS);
    }

    /**
     * Check if an inventory transaction exists for the wearer
     * */
    public boolean existsInventoryTransaction(long wearerID){
        // True when the wearer has any row of types 301, 303, 305, 304, 306 or 312.
        boolean result = false;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            // The chained ORs collapse into one clause, so where.and(2) gives wearer = X AND (one
            // of the six types).
            Where where = queryBuilder.where();
            where.eq("wearerDto_id",wearerID);
            where.eq("type", 301)
                    .or().eq("type", 303)
                    .or().eq("type", 305)
                    .or().eq("type", 304)
                    .or().eq("type", 306)
                    .or().eq("type", 312);
            where.and(2);

            result = queryBuilder.queryForFirst() != null;
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return result;
    }


    /**
     * Loads the inventory by row id, then checks for unexported rows of types 301, 303, 305 or 304
     * tied to it.
     */
    public boolean existsInventoryTransactionThatShouldBillOnMax(long wearerInvID){
        WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(wearerInvID);
        final List<TransactionDTO> transactionDTOS = getTransactionsForWearerInventoryByType(wearerInventoryDTO,
                301,
                303,
                305,
                304);
        if (transactionDTOS != null && !transactionDTOS.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Matches the wearerInvID column against the inventory's WearerInventoryID, not its row id,
     * and keeps only rows with a null exportedTimestamp. An empty list on failure.
     */
    public List<TransactionDTO> getTransactionsForWearerInventoryByType(WearerInventoryDTO wearerInventoryDTO,int... transactionType){
        List<TransactionDTO> transactionDTOS = new ArrayList<>();
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("wearerInvID",wearerInventoryDTO.getWearerInventoryID());

            // The varargs types are boxed into a list for the IN clause; where.and(3) joins the
            // inventory, type and timestamp clauses.
            List<Integer> transactionTypeParams = new ArrayList<>(); // For preparing the query
            for (int j = 0; j < transactionType.length; j++)
            {
                transactionTypeParams.add(transactionType[j]);
            }
            where.in("type", transactionTypeParams);
            where.isNull("exportedTimestamp");
            where.and(3);
            transactionDTOS = queryBuilder.query();
        }catch (Exception e){
            RaLog.e(TAG,e);
        }
        return transactionDTOS;
    }

    /**
     * Takes the first unexported row of the type for the inventory; no ordering, so the pick among
     * several is left to the database.
     */
    public TransactionDTO getTransactionForWearerInventoryByType(WearerInventoryDTO wearerInventoryDTO,int transactionType){
        final List<TransactionDTO> transactionDTOS = getTransactionsForWearerInventoryByType(wearerInventoryDTO,transactionType);
        if (transactionDTOS != null && !transactionDTOS.isEmpty()){
            return transactionDTOS.get(0);
        }
        return null;
    }

    /**
     * Loads the inventory by row id first, since the lookup above needs its WearerInventoryID.
     */
    public TransactionDTO getTransactionForWearerInventoryIdByType(long wearerInvId,int transactionType){
        WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(wearerInvId);
        return getTransactionForWearerInventoryByType(wearerInventoryDTO,transactionType);
    }


    /**
     * True when the wearer has any row of type 703, 704 or 804.
     */
    public boolean existsRTSTransactions(long wearerID){
        boolean exists = false;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("wearerDto_id",wearerID);
            where.eq("type", 703).or()
                    .eq("type", 704).or().eq("type",804);
            where.and(2);
            TransactionDTO transactionDTO = queryBuilder.queryForFirst();
            if (transactionDTO != null){
                exists = true;
            }
        }catch (SQLException e){
            RaLog.e(TAG,e);
        }
        return  exists;
    }

    /**
     * Related to the use case of soil count managment per item
     * */
    public TransactionDTO getSoilCountTransaction(Long soilTicketID){
        // Finds the type-403 row on the current stop whose long1 holds the soil ticket id; null
        // when none or on failure.
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("stopDto_id",RouteAssistantApp.getCurrentStopID()).and().eq("long1",soilTicketID)
                    .and().eq("type",403);
            return queryBuilder.queryForFirst();

        }catch (Exception e){
            RaLog.e(TAG,e);
        }
        return null;
    }

    /**
     * Deletes every row of the wearer with the type, in any status; used with 301 by
     * cancelQuitWearerTrans and 350 by cancelTransferWearerTrans.
     */
    public void deleteTransactionForWearerIDAndTransactionType(long wearerID, long transactionType){
        try {
            DeleteBuilder<TransactionDTO, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("wearerDto_id",wearerID).and().eq("type",transactionType);
            deleteBuilder.delete();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
    }

    /**
     * Returns the current customer's rows of the type; null, not an empty list, on an
     * SQLException.
     */
    public List<TransactionDTO> getTransactionsForCustomerByType(int transactionType){
        QueryBuilder<TransactionDTO, Long> readyToExportTransactionsQueryBuilder = queryBuilder();
        try {
            return readyToExportTransactionsQueryBuilder.where().eq("customerID", RouteAssistantApp.getCurrentCustomerID()).and().
                    eq("type", transactionType).query();
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return null;
    }

    /**
     * Finds the current customer's type-751 row whose long1 holds the invoice id.
     */
    public TransactionDTO getEmailTransactionByOpenInvoiceID(long invoiceID){
        TransactionDTO transactionDTO = null;
        QueryBuilder<TransactionDTO, Long> readyToExportTransactionsQueryBuilder = queryBuilder();
        try {
            transactionDTO = readyToExportTransactionsQueryBuilder.where().eq("customerID", RouteAssistantApp.getCurrentCustomerID()).and().
                    eq("type", 751).and().eq("long1", invoiceID).queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     * True when the current customer has any type-751 row with the given status.
     */
    public boolean existSentEmailTransactionWithStatus(int status){
        TransactionDTO transactionDTO = null;
        QueryBuilder<TransactionDTO, Long> readyToExportTransactionsQueryBuilder = queryBuilder();

        boolean result = false;
        try {
            transactionDTO = readyToExportTransactionsQueryBuilder.where().eq("customerID", RouteAssistantApp.getCurrentCustomerID()).and().
                    eq("type", 751).and().eq("status", status).queryForFirst();
            result = (transactionDTO != null ? true:false);
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return result;
    }

    /**
     * Same as the email lookup by invoice, with the status also required to match.
     */
    public TransactionDTO getEmailTransactionWithStatusForID(long invoiceID, int status){
        TransactionDTO transactionDTO = null;
        QueryBuilder<TransactionDTO, Long> readyToExportTransactionsQueryBuilder = queryBuilder();
        try {
            transactionDTO = readyToExportTransactionsQueryBuilder.where().eq("customerID", RouteAssistantApp.getCurrentCustomerID()).and().
                    eq("type", 751).and().eq("long1", invoiceID).and().eq("status", status).queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     * Finds the current customer's type-750 row linked through the invoice_id column to the given
     * id; null on failure.
     */
    public TransactionDTO getEmailStatementTransaction(long transID){
        try
        {
            QueryBuilder<TransactionDTO, Long> readyToExportTransactionsQueryBuilder = queryBuilder();
            Where where = readyToExportTransactionsQueryBuilder.where();
            where.eq("customerID", RouteAssistantApp.getCurrentCustomerID()).and()
                    .eq("invoice_id", transID)
                    .and().
                    eq("type", 750);
            return readyToExportTransactionsQueryBuilder.queryForFirst();
        } catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Finds the current customer's type-752 row whose long1 holds the invoice id.
     */
    public TransactionDTO getApplyPaymentTransactionByOpenInvoiceID(long invoiceID){
        TransactionDTO transactionDTO = null;
        QueryBuilder<TransactionDTO, Long> readyToExportTransactionsQueryBuilder = queryBuilder();
        try {
            transactionDTO = readyToExportTransactionsQueryBuilder.where().eq("customerID", RouteAssistantApp.getCurrentCustomerID()).and().
                    eq("type", 752).and().eq("long1", invoiceID).queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     * Deletes every row of the invoice with the type, in any status.
     */
    public void deleteInvoiceTransactionByType(long invoiceID, int transactionType){
        try {
            DeleteBuilder<TransactionDTO, Long> deleteBuilder = deleteBuilder();
            Where where = deleteBuilder.where();
            where.eq("invoiceDto_id", invoiceID).and().eq("type", transactionType);
            deleteBuilder.delete();
        }catch (SQLException e){
            RaLog.e(TAG, e);
        }
    }

    /**
     * First row of the route and stop (matched on stop_id) whose type is either of the two values.
     */
    public TransactionDTO getTransactionByRouteStop(long routeID, long stopId, long transactionType1, long transactionType2)
    {
        TransactionDTO transactionDTO = null;
        QueryBuilder<TransactionDTO, Long> getTransactionsQueryBuilder = queryBuilder();
        try {
            transactionDTO = getTransactionsQueryBuilder.where().eq("routeDto_id", routeID).and().
                    eq("stop_id", stopId).and().in("type", transactionType1, transactionType2).queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     * The list is sorted by type ascending, so this returns the product's lowest-type transaction,
     * or null when there is none.
     */
    public TransactionDTO getTransactionForCustomerProduct(long caseProductID) {

        List<TransactionDTO> transactionDTOS = getTransactionsForCustomerProduct(caseProductID);
        return transactionDTOS.isEmpty() ? null : transactionDTOS.get(0);
    }

    /**
     * The bounds are strict, so types 501 to 598 qualify and 500 does not; any one matching row is
     * returned.
     */
    public TransactionDTO getTransactionForCustomerProductForContracts(long caseProductID) {

        List<TransactionDTO> transactionDTOS = getTransactionsForCustomerProduct(caseProductID);
        return transactionDTOS.stream().filter(transactionDTO -> transactionDTO.getType() > 500 && transactionDTO.getType() < 599)
                .findAny().orElse(null);
    }

    /**
     * The id is compared as a string; rows are sorted by type ascending, and an empty list is
     * returned on failure.
     */
    public List<TransactionDTO> getTransactionsForCustomerProduct(long caseProductID) {

        List<TransactionDTO> transactionDTOS = new ArrayList<>();
        QueryBuilder<TransactionDTO, Long> getTransactionsQueryBuilder = queryBuilder();
        try {
            Where where = getTransactionsQueryBuilder.where();
            where.eq("customerProduct_id", String.valueOf(caseProductID));
            getTransactionsQueryBuilder.orderBy("type", true);
            return getTransactionsQueryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTOS;
    }

    /**
     * Same as above, restricted to one type; ordering by type is then a no-op.
     */
    public List<TransactionDTO> getTransactionsForCustomerProductAndType(long caseProductID, int type) {

        List<TransactionDTO> transactionDTOS = new ArrayList<>();
        QueryBuilder<TransactionDTO, Long> getTransactionsQueryBuilder = queryBuilder();
        try {
            Where where = getTransactionsQueryBuilder.where();
            where.eq("customerProduct_id", String.valueOf(caseProductID)).and().eq("type", type);
            getTransactionsQueryBuilder.orderBy("type", true);
            return getTransactionsQueryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTOS;
    }

    /**
     * True when the customer product has at least one transaction.
     */
    public boolean existsTransactionsForCustomerProduct(long caseProductID) {

        TransactionDTO transactionDTO = getTransactionForCustomerProduct(caseProductID);
        return transactionDTO != null;
    }

    /**
     * First row of any type for the consumption point product; null when none or on failure.
     */
    public TransactionDTO getTransactionForConsPointProduct(long consPointProdID) {

        TransactionDTO transactionDTO = null;
        QueryBuilder<TransactionDTO, Long> getTransactionsQueryBuilder = queryBuilder();
        try {
            Where where = getTransactionsQueryBuilder.where();
            where.eq("consumpPointProdDto_id", String.valueOf(consPointProdID));
            return getTransactionsQueryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     * True when the consumption point product has at least one transaction.
     */
    public boolean existsTransactionsForConsPointProduct(long consPointProdID) {

        TransactionDTO transactionDTO = getTransactionForConsPointProduct(consPointProdID);
        return transactionDTO != null;
    }

    /**
     * Every row of the consumption point product, in no set order; an empty list on failure.
     */
    public List<TransactionDTO> getTransactionsForConsPointProduct(long consPointProdID) {

        List<TransactionDTO> transactionDTOS = new ArrayList<>();
        QueryBuilder<TransactionDTO, Long> getTransactionsQueryBuilder = queryBuilder();
        try {
            Where where = getTransactionsQueryBuilder.where();
            where.eq("consumpPointProdDto_id", String.valueOf(consPointProdID));
            return getTransactionsQueryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTOS;
    }

    /**
     * First row of the customer product whose long4 holds the change id.
     */
    public TransactionDTO getTransactionForChange(long caseProductID, long changeID) {

        TransactionDTO transactionDTO = null;
        QueryBuilder<TransactionDTO, Long> getTransactionQueryBuilder = queryBuilder();
        try {
            Where where = getTransactionQueryBuilder.where();
            where.eq("customerProduct_id", String.valueOf(caseProductID)).
                    and().eq("long4", changeID);
            return getTransactionQueryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     * First row of the consumption point product whose long6 equals the given day, compared as a
     * string.
     */
    public TransactionDTO getTransactionForConsPointProdAndDay(long consPointProdID, long day) {

        TransactionDTO transactionDTO = null;
        QueryBuilder<TransactionDTO, Long> getTransactionsQueryBuilder = queryBuilder();
        try {
            Where where = getTransactionsQueryBuilder.where();
            where.eq("consumpPointProdDto_id", String.valueOf(consPointProdID)).and().eq("long6", String.valueOf(day));
            return getTransactionsQueryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     * Returns the first matching row or null; on failure the list stays empty, so null is returned
     * too.
     */
    public TransactionDTO getTransactionForCustomerProductAndType(long caseProductID, int transactionType) {

        List<TransactionDTO> transactionDTOS = new ArrayList<>();
        QueryBuilder<TransactionDTO, Long> getTransactionsQueryBuilder = queryBuilder();
        try {
            Where where = getTransactionsQueryBuilder.where();
            where.eq("customerProduct_id", String.valueOf(caseProductID)).and().eq("type", transactionType);
            getTransactionsQueryBuilder.orderBy("type", true);
            transactionDTOS = getTransactionsQueryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTOS.isEmpty() ? null : transactionDTOS.get(0);
    }

    /**
     * Derives one type code from all of a customer product's rows, walked in ascending type order.
     */
    public int getTransactionTypeForCustomerProduct(long caseProductID) {

        boolean transDeleted = false;
        boolean transModified = false;

        List<TransactionDTO> transactionDTOS = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForCustomerProduct(caseProductID);
        for (TransactionDTO transactionDTO : transactionDTOS) {

            // The first 500, 501, 504 or 507 seen is returned at once, so with rows [500, 507] the
            // result is 500.
            switch (transactionDTO.getType()) {
                case 500:
                case 501:
                case 504:
                case 507:
                    return transactionDTO.getType();
                case 505:
                    transDeleted = true;
                    break;
                case 506:
                    transModified = true;
                    break;
            }
        }
        // Examples: rows [505, 506] give 507, [505] gives 505, and no rows give 0.
        if (transDeleted && transModified)
            return 507;
        if (transDeleted)
            return 505;
        if (transModified) {
            // With only 506 rows, the result is 507 when other consumption points of the product
            // have no transaction, and 506 otherwise.
            if (DatabaseHelper.getInstance().getConsumpPointProdDBManager().existsOtherConsumptionPointsWithoutTransaction(caseProductID)) {
                return 507;
            } else {
                return 506;
            }
        }
        return 0;
    }

    /**
     * Newest row of the route with the type by creationTimestamp; null when none or on failure.
     */
    public TransactionDTO getLatestTransactionByType(long routeID, int transactionType) {

        TransactionDTO transactionDTO = null;
        QueryBuilder<TransactionDTO, Long> getTransactionsQueryBuilder = queryBuilder();
        try {
            Where where = getTransactionsQueryBuilder.where();
            where.eq("routeDto_id", routeID).and().eq("type", transactionType);
            getTransactionsQueryBuilder.orderBy("creationTimestamp", false);
            transactionDTO = getTransactionsQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     * True when any row of type 305 or 304 has wearerInvID equal to the given value.
     */
    public boolean existsInventoryTransactionsForExchange(long wearerInvID){

        boolean result = false;
        try {
            QueryBuilder<TransactionDTO, Long> transactionQueryBuilder = queryBuilder();
            Where where = transactionQueryBuilder.where();
            where.eq("wearerInvID",wearerInvID);
            where.eq("type"
                    ,305).or().eq("type"
                    ,304);
            where.and(2);
            TransactionDTO transactionDTO = transactionQueryBuilder.queryForFirst();
            result = (transactionDTO != null ? true: false);
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return result;
    }

    /**
     * return the transaction for the specified type done on the current stop for a specific id code(QR code).
     */
    public TransactionDTO getCurrentTransactionTypeForIdCode(String idCode, int transactionType){
        // Returns the current stop's row of the type for this id code; the stop condition compares
        // against the stop object from RouteAssistantApp.
        TransactionDTO transactionDTO = null;
        QueryBuilder<TransactionDTO, Long> readyToExportTransactionsQueryBuilder = queryBuilder();
        try {
            readyToExportTransactionsQueryBuilder.where().eq("stopDto_id", RouteAssistantApp.getCurrentStop()).and().
                    eq("type", transactionType).and().eq("string1", idCode).query();
            transactionDTO = readyToExportTransactionsQueryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     *  Same as getCurrentTransactionTypeForIdCode, additionally filtered on the wearer inventory ID.
     */
    public TransactionDTO getCurrentTransactionTypeForIdCodeAndWearerInventory(String idCode, int transactionType, long wearerInventoryID){
        // Same lookup as above with the wearerInvID column also required to match.
        TransactionDTO transactionDTO = null;
        QueryBuilder<TransactionDTO, Long> readyToExportTransactionsQueryBuilder = queryBuilder();
        try {
            readyToExportTransactionsQueryBuilder.where().eq("stopDto_id", RouteAssistantApp.getCurrentStop()).and().
                    eq("type", transactionType).and().
                    eq("string1", idCode).and()
                    .eq("wearerInvID",wearerInventoryID).query();
            transactionDTO = readyToExportTransactionsQueryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }
    /**
     * Check if a specific ID code was scanned in the current context. The transactionType is used only
     * to distinguish between garment replace and return at the present moment.
     */
    public boolean hasAlreadyBeenScanned(String idCode, boolean isReturn){

        // Only the id code and the type are filtered, so a scan on any stop, route or customer
        // counts: 804 for a return, 801 otherwise.
        boolean result = false;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("string1",idCode).and().eq("type", (isReturn? 804: 801));
            result = queryBuilder.queryForFirst() != null;
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return result;
    }
    /**
     * True when a row with long9 equal to the given product's delivery frequency belongs to
     * another consumption point product of the same consumption point and customer product.
     */
    public boolean existsTransactionForDifCPPSameFrequency(ConsumpPointProdDTO consumpPointProdDTO) {

        boolean result = false;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            QueryBuilder<ConsumpPointProdDTO, Long> queryBuilderCPP = DatabaseHelper.getInstance().getConsumpPointProdDBManager().queryBuilder();
            // The ne on id excludes the given product itself from the join.
            queryBuilderCPP.where().eq("consumptionPoint_id", consumpPointProdDTO.getConsumptionPoint()).and()
                    .eq("customerProduct_id", consumpPointProdDTO.getCustomerProduct()).and().ne("id",consumpPointProdDTO.getId());

            // Matched against the delivery frequency of the passed product; the inner join below
            // keeps only rows of sibling products.
            queryBuilder.where().eq("long9", consumpPointProdDTO.getDeliveryFreq());
            queryBuilder.join(queryBuilderCPP);
            TransactionDTO transactionDTO = queryBuilder.queryForFirst();
            result = (transactionDTO != null) ? true: false;
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return result;
    }

    /**
     * True when the wearer has at least one inventory not referenced by any row of types 301, 303,
     * 304 or 305.
     */
    public boolean hasAnyActiveWearerInventoriesForSmartBarcode(final long wearerID){
        boolean result = false;
        try {
            // The NOT IN subquery removes inventories tied to such rows; count(1) returns a single
            // row.
            GenericRawResults<String[]> rawResults = queryRaw("select count(1)\n" +
                    "  from WEARERINVENTORYDTO WI\n" +
                    "  join WEARERDTO W\n" +
                    "    on WI.WEARERDTO_ID = W.ID\n" +
                    "   and WI.ID not in (select WI.ID\n" +
                    "                       from TRANSACTIONDTO T\n" +
                    "                      where WI.ID = T.WEARERINVDTO_ID\n" +
                    "                        and T.TYPE in (?, ?, ?, ?))\n" +
                    " where W.ID = ?\n", String.valueOf(301), String.valueOf(303), String.valueOf(304),
                    String.valueOf(305), String.valueOf(wearerID));

            // The only result row decides the answer and is returned straight away.
            for (String[] item : rawResults.getResults()) {
                result = Long.parseLong(item[0])> 0;
                return result;
            }
        }catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return result;
    }

    /**
     * True when any type-801 row has this wearerID; matched on the wearerID column, not
     * wearerDto_id.
     */
    public boolean existsGarmentReplaceTransactionForQuitedWearer(long wearerID){
        boolean result = false;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("wearerID",wearerID).and().eq("type", 801);
            result = queryBuilder.queryForFirst() != null;
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Deletes rows matched on the wearerID column with the type, in any status.
     */
    public void cancelTransactionForWearerIDAndTransactionType(long wearerID, long transactionType){
        try {
            DeleteBuilder<TransactionDTO, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("wearerID",wearerID).and().eq("type",transactionType);
            deleteBuilder.delete();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
    }

    /**
     * Deletes rows matching wearerInvID, customer product and type, in any status.
     */
    public void cancelTransactionForWearerInventoryIDAndTransactionType(long wearerInventoryID, long caseProductID, long transactionType){
        try {
            DeleteBuilder<TransactionDTO, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("wearerInvID",wearerInventoryID).and().eq("customerProduct_id",caseProductID)
            .and().eq("type",transactionType);
            deleteBuilder.delete();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
    }

    /**
     *   For given stop and route will return all transactions with provided transaction type
     * */
    public List<TransactionDTO> getAllTransactionTypesForStop(Object... types){
        // Returns rows of the current route and stop whose type is any of the given values; an
        // empty list on failure.
        List<TransactionDTO> transactionDTOS = new ArrayList<>();
        QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
        try {
            queryBuilder.where().eq("routeDto_id", RouteAssistantApp.getCurrentRouteID()).and().
                    eq("stopDto_id", RouteAssistantApp.getCurrentStopID()).and().
                    in("type", types);
            transactionDTOS =  queryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return transactionDTOS;
    }

    /**
     * Check if there is any soil count per soil ticket done for the soil ticket
     */
    public boolean existsSoilCountPerSoilTicketTransaction(Long soilTicketID){
        // True when any type-403 row has this soil ticket id in long1, on any stop.
        boolean result = false;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("long1",soilTicketID).and().eq("type",403).query();
            result = queryBuilder.queryForFirst() != null;
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Will return the number of minutes between arrival time and current time.If an undeliverable stop was already
     * created, we will take this as basis for computing the travel time else the route creation time will be taking as a basis.
     */
    public long getTravelMinutes(long routeID, LocalDateTime arrivalTravelTime){
        // Starts at the current time, so when neither a 202/201 nor a type-100 row exists the
        // result measures from now.
        LocalDateTime fromTime = ABSDateUtils.getLocalDateTime();
        //The most recent undeliverable or depart stop for the current route
        TransactionDTO recentTransaction = getMostRecentUndeliverableOrDepartStopTrans(routeID);
        // Without a 202 or 201 row the route's type-100 row supplies the start time from its
        // longDate1.
        if (recentTransaction == null){
            TransactionDTO createTransactionDTO = getFirstRouteTransactionByType(routeID, 100);
            if (createTransactionDTO != null){
                //The creation date of the route
                fromTime =  ABSDateUtils.fromLongToLocalDateTime(createTransactionDTO.getLongDate1());
            }
        }else{
            //The date when the undeliverable stop was aborted
            fromTime =  ABSDateUtils.fromLongToLocalDateTime(recentTransaction.getLongDate1());
        }

        // For a start at 10:00 and an arrival at 10:45 the result is 45; until truncates, so
        // 10:44:59 gives 44.
        if (fromTime != null)
        {
            return fromTime.until(arrivalTravelTime, ChronoUnit.MINUTES);
        }
        return 0;
    }

    /**
     * True when the wearer has a row of any type other than 803 and 800 while the wearer's
     * dateInactive is after today.
     */
    public boolean existsSpecificWearerTransferTransactionsForActiveWearer(long wearerID){
        boolean result = false;
        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("wearerDto_id",wearerID).and().ne("type",803)
                    .and().ne("type",800);

            QueryBuilder<WearerDTO,Long> wearerQueryBuilder = DatabaseHelper.getInstance().getWearerDBMgr().queryBuilder();
            // The inner join with this wearer query keeps rows only when the wearer is still
            // active by that date.
            wearerQueryBuilder.where().eq("id",wearerID).and().gt("dateInactive",ABSDateUtils.getLocalDateLong());
            queryBuilder.join(wearerQueryBuilder);

            result = queryBuilder.queryForFirst() != null;
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return result;
    }

    /**
     * While undoing a Transfer
     * 1. delete Transfer transaction
     * 2. Refresh the wearerDto
     */
    public void cancelTransferWearerTrans()
    {
        // Deletes the current wearer's type-350 rows and refreshes the wearer inside one database
        // transaction.
        try{
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                WearerDTO wearerDTO = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
                DatabaseHelper.getInstance().getTransactionDBManager().deleteTransactionForWearerIDAndTransactionType(wearerDTO.getId(), 350L);
                DatabaseHelper.getInstance().getWearerDBMgr().refresh(wearerDTO);
                return null;
            });
        }catch (Exception e){
            RaLog.e(TAG, e);
        }
    }

    /**
     * First row of the wearer with the type, in no set order.
     */
    public TransactionDTO getTransactionByTypeForWearer(long wearerID,int transactionType){
        TransactionDTO transactionDTO = null;

        try {QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("wearerDto_id",wearerID).and().eq("type",transactionType);
            transactionDTO = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }


    /**
     * Counts distinct string1 values among the inventory's scan rows (types 800, 801, 802, 803,
     * 804, 806, 808) for its customer on the stop.
     */
    public int getNumberOfDistinctTransactionsDoneForWiUniqueIDs(StopDTO stopDTO, WearerInventoryDTO wearerInventoryDTO){
        int nrOfTransactions = 0;

        try {
            // The stop is matched with stopDTO.getOriginal_id() and the inventory with its
            // WearerInventoryID; for example two scans of code A and one of code B give 2.
            GenericRawResults<String[]> rawResults = queryRaw("select count(distinct TDTO.STRING1) as UNIQUETRANS\n" +
                    "  from TRANSACTIONDTO TDTO\n" +
                    " where TDTO.WEARERINVID = ?\n" +
                    "   and TDTO.CUSTOMERID = ?\n" +
                    "   and TDTO.TYPE in (?, ?, ?, ?, ?, ?, ?)\n" +
                    "  and TDTO.STOP_ID = ?", String.valueOf(wearerInventoryDTO.getWearerInventoryID()),String.valueOf(wearerInventoryDTO.getCustomerID()),
                    String.valueOf(800), String.valueOf(801),
                    String.valueOf(802), String.valueOf(803),
                    String.valueOf(804), String.valueOf(806),
                    String.valueOf(808),String.valueOf(stopDTO.getOriginal_id()));

            for (String[] item : rawResults.getResults()) {
                 if (item[0] != null){
                     nrOfTransactions = Integer.parseInt(item[0]);
                 }
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        return nrOfTransactions;
    }

    /**
     * Returns all transactions to fill the request object used to call the web service to calculate the tax per invoice using VERTEX
     */
    public ArrayList<TransactionDTO> getAllTransactionsForInvoiceForVertexTax(long invoiceDTOID, int lineType){
        // Returns the invoice's rows whose invoice line belongs to the invoice, has extend set and
        // a taxType equal to lineType; null on failure.
        ArrayList<TransactionDTO> transactionDTOList = null;
        try {
            QueryBuilder<InvoiceLineDTO,Long> invoiceLineDTOQueryBuilder = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryBuilder();
            invoiceLineDTOQueryBuilder.where().eq("invoice_id",invoiceDTOID).and().eq("extend", true).and().
                    eq("taxType",lineType);

            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("invoiceDto_id", invoiceDTOID);
            // The inner join removes rows without a qualifying invoice line.
            queryBuilder.join(invoiceLineDTOQueryBuilder);

            transactionDTOList = (ArrayList<TransactionDTO>) queryBuilder.query();
        }catch (Exception e){
            RaLog.e(TAG,e);
        }

        return transactionDTOList;
    }

    /**
     * Finds the current customer's type-808 row for the id code on the current route.
     */
    public TransactionDTO getDeliveryScanTransactionByIDCode(String idCode){
        TransactionDTO transactionDTO = null;

        try {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("customerID",RouteAssistantApp.getCurrentCustomerID()).and().eq("string1",idCode).and().eq("type",
                    808).and().eq("routeDto_id",RouteAssistantApp.getCurrentRouteID());
            transactionDTO = queryBuilder.queryForFirst();

        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     * Matches the delivery point id in long1 and the image name in string1, with no type filter.
     */
    public TransactionDTO getAddDeliveryImageTransaction(DeliveryPointImageDTO deliveryPointImageDTO)
    {
        TransactionDTO transactionDTO = null;
        try
        {
            transactionDTO = queryBuilder().where().eq("long1", deliveryPointImageDTO.getDeliveryPoint().getDeliveryPointID())
                    .and().eq("string1",deliveryPointImageDTO.getImageName()).queryForFirst();
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return transactionDTO;
    }

    /**
     * Same lookup as above, limited to type 221.
     */
    public TransactionDTO getDeliveryPointImageTransaction(long deliveryPointID, String fileName)
    {
        TransactionDTO transactionDTO = null;
        try
        {
            QueryBuilder<TransactionDTO,Long> queryBuilder = queryBuilder();

            queryBuilder.where().eq("long1", deliveryPointID).and().
                    eq("string1", fileName).and().
                    eq("type", 221);
           transactionDTO = queryBuilder.queryForFirst();
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return transactionDTO;
    }

    /**
     * Finds a row by service code and type; long1 is also matched unless long1Value is -1.
     */
    public TransactionDTO retrieveTransactionForServiceAndType(String serviceCode, long long1Value, int type){

        try {
            QueryBuilder<TransactionDTO, Long> builder = queryBuilder();
            Where where = builder.where();
            where.eq("string1",serviceCode);
            where.eq("type", type);
            int filters = 2;
            if (long1Value != -1){
                where.eq("long1", long1Value);
                filters++;
            }
            where.and(filters);
            return builder.queryForFirst();
        } catch (SQLException e) {
           RaLog.e(TAG,e);
        }
        return null;
    }

    /**
     * Returns all service transactions of the stop with the specified status
     * */
    public List<TransactionDTO> getAllServiceTransactionOfStop(long stopID,int status){
        // Returns the stop's service rows, types 850 to 856 inclusive, with the given status; null
        // on failure.
        List<TransactionDTO> transactionDTOList = null;
        try {
            QueryBuilder<TransactionDTO,Long> queryBuilder = queryBuilder();
            transactionDTOList =  queryBuilder.where().eq("stopDto_id",stopID).and().between("type",850,
                    856).and().eq("status",status).query();

        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTOList;
    }

    /**
     * The value passed as customerDTOID goes to getAllServiceTransactionOfStop, which matches it
     * against stopDto_id.
     */
    public void updateStatusForServiceTransactionsLinkedToStop(long customerDTOID, int oldStatus, int newStatus)
    {
        List<TransactionDTO> transactionDTOList = getAllServiceTransactionOfStop(customerDTOID, oldStatus);
        if (transactionDTOList != null && !transactionDTOList.isEmpty())
        {
            ListIterator<TransactionDTO> iterator = transactionDTOList.listIterator();
            while (iterator.hasNext())
            {
                TransactionDTO transactionDTO = iterator.next();
                transactionDTO.setStatus(newStatus);
            }
        }
        // All status changes are written in one batch after the loop.
        updateListOfRecordsInBatch(transactionDTOList);
    }

    /**
     * When undoing an install, please delete all possible add or modify operations related to the service.
     * */
    public void deleteAddOrModifyServiceTransaction(long long16ID,long customerID){

        // Deletes every row of the customer whose long16 holds the id, whatever its type or
        // status.
        try {
            DeleteBuilder<TransactionDTO, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("customerID",customerID).and().eq("long16", long16ID);
            deleteBuilder.delete();

        } catch (Exception e) {
            RaLog.e(TAG,e);
        }

    }

    /**
     * Returns the current customer's type-851 rows whose long16 is in ids and whose long14 or
     * long15 is set; an empty list for null or empty ids and on failure.
     */
    public List<TransactionDTO> getAllRemainingServiceTransactions(List<Long> ids){
        if (ids == null || ids.isEmpty()){
            return new ArrayList<>();
        }
        List<TransactionDTO> transactionDTOList = null;
        // The ids are converted to strings for the IN clause.
        String[] items = new String[ids.size()];
        for (int i = 0; i< ids.size();i++){
            items[i] = String.valueOf(ids.get(i));
        }
        try {
            QueryBuilder<TransactionDTO,Long> builder = queryBuilder();
            // The chained conditions form one clause and the or() call combines the two isNotNull
            // clauses, so where.and(2) joins them into one AND.
            Where where = builder.where();
            where.eq("customerID",RouteAssistantApp.getCurrentCustomerID()).and().eq("type",851).
                    and().in("long16",items);
            where.or(where.isNotNull("long14"),where.isNotNull("long15"));
            where.and(2);
            transactionDTOList = builder.query();

        } catch (Exception e) {
            RaLog.e(TAG, e);
            transactionDTOList = new ArrayList<>();
        }

        return transactionDTOList;
    }

    /**
     *  Retrieves the install transaction for the item and the service code
     *
     *  */
    public TransactionDTO retrieveInstallTransactionForUISItem(String serviceCode, long itemID){
        // Finds the type-851 row for the item in long16 and the service code in string1; null on
        // failure.
        TransactionDTO transactionDTO = null;
        try {
            QueryBuilder<TransactionDTO,Long> builder = queryBuilder();
            Where where = builder.where();
            where.eq("type", 851).and().eq("long16",itemID);
            // A null or empty service code matches rows whose string1 is null instead of comparing
            // with an empty value.
            if (serviceCode != null && !"".equals(serviceCode)){
                where.and().eq("string1",serviceCode);
            }else {
                where.and().isNull("string1");
            }
            transactionDTO = builder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTO;
    }

    /**
     * Returns the status derived from the most recent transaction of the service
     * */
    public String getLastStatusForService(String serviceCode){
        // Status "1" is returned when the service has no rows, or when the newest row's type is
        // neither 851, 853 nor 854.
        String status = "1";
        try {
            QueryBuilder<TransactionDTO,Long> builder = queryBuilder();
            builder.where().eq("string1",serviceCode);
            builder.orderBy("creationTimestamp",false);
            TransactionDTO transactionDTO = builder.queryForFirst();
            if (transactionDTO == null){
                return status;
            }
            // The newest row by creationTimestamp decides: 851 gives "6" and 853 or 854 gives "5".
            if (transactionDTO.getType() == 851){
                status = "6";
            }else if (transactionDTO.getType() == 853 || transactionDTO.getType() == 854){
                status = "5";
            }

        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }

        return status;
    }

    /**
     *  Get the modify transaction (type 504) of the customer product
     * */
    public TransactionDTO getModifyTransactionForCustomerProduct(long caseProductID)
    {
        // Scans the product's rows in ascending type order and returns the first type-504 one, or
        // null.
        List<TransactionDTO> transactionDTOS = getTransactionsForCustomerProduct(caseProductID);
        for (TransactionDTO transactionDTO : transactionDTOS)
        {
            if (transactionDTO.getType() == 504)
            {
                return transactionDTO;
            }
        }
        return null;
    }

    /**
     * Before calling this please be aware that the selected transactions will be deleted no matter their status
     * */
    public void deleteTransactionsForServiceAndType(String serviceCode, int type){
        // Deletes every row with the service code and type, whatever its status.
        try {
            DeleteBuilder<TransactionDTO,Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("string1",serviceCode).and().eq("type",type);
            deleteBuilder.delete();
        }catch (SQLException e){
            RaLog.e(TAG,e);
        }
    }

    /**
     * Deletes type-314 rows of the inventory inside a database transaction; remove3 limits this to
     * rows whose long3 is -1.
     */
    public void cancelModifyWearerInventoryTrans(final long wearerInventoryID,final boolean remove3){
        try{
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), ()-> {
                DatabaseHelper.getInstance().getTransactionDBManager().deleteTransactionForWearerInventoryIDAndTransactionType(wearerInventoryID,314L,remove3);
                return null;
            });
        }catch (Exception e){
            RaLog.e(TAG,e);
        }
    }

    public void deleteTransactionForWearerInventoryIDAndTransactionType(long wiID, long transactionType, boolean remove3)
    {
        try {
            // Rows are matched by wearerinvDto_id and type, with long3 = -1 chained on only when
            // remove3 is set.
            DeleteBuilder<TransactionDTO, Long> deleteBuilder = deleteBuilder();
            Where where = deleteBuilder.where();
            where.eq("wearerinvDto_id",wiID).and().eq("type", transactionType);
            if (remove3) {
                where.and().eq("long3", -1);
            }
            deleteBuilder.delete();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * True when a type-312 row has this wearerInvID.
     */
    public boolean existsTransactionForReplace(long wearerInvID)
    {
        boolean result = false;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("wearerInvID", wearerInvID).and().eq("type",
                    312);
            result = queryBuilder.queryForFirst() != null;
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Returns the route id of each type-700 row; a route with three such rows appears three times.
     * An empty list on failure.
     */
    public List<Long> getAllSettledRoutesIDList()
    {
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("type", 700).query();
            return queryBuilder.query().stream().map(transactionDTO -> transactionDTO.getRouteID()).collect(Collectors.toList());
        } catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return new ArrayList<>();
    }

    /**
     * True when the invoice has at least one type-707 row.
     */
    public boolean existsFullCreditTransForInvoice(long invoiceID)
    {
        boolean result = false;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("invoiceDto_id", invoiceID).and().
                    eq("type", 707);

            result = !queryBuilder.query().isEmpty();

        } catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Deletes the invoice's type-707 rows, matched on invoice_id; returns true whenever no
     * exception occurs, even if nothing was deleted.
     */
    public boolean deleteFullCreditTransaction(long invoiceID)
    {
        boolean result = false;
        try
        {
            DeleteBuilder<TransactionDTO, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("invoice_id", invoiceID).and().
                    eq("type", 707);

            QueryBuilder<TransactionDTO,Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("invoice_id",invoiceID).and().eq("type", 707);
            deleteBuilder.delete();
            result = true;
        } catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Check whether apply payment transactions exist on the current stop for invoices other than the current one
     */
    public boolean existsApplyPaymentTransactionsForOtherInvoices(){
        // True when the current stop has a type-752 row linked to an invoice other than the
        // current one.
        boolean result = false;
        try {
            QueryBuilder<TransactionDTO,Long> builder = queryBuilder();
            builder.where().eq("type",752).and().eq("stopDto_id",RouteAssistantApp.getCurrentStopID()).
                    and().ne("invoiceDto_id",RouteAssistantApp.getCurrentInvoiceID()).query();
            result = builder.queryForFirst() != null;
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return  result;
    }

    /**
     * Count the return and garment replace transactions (804, 801) created for the smart barcode
     * */
    public long countGarmentTransactionsCreatedForSmartBarcode(String uniqueID){
        // Counts type-804 and type-801 rows whose string1 equals the smart barcode id.
        long result = 0;
        try {
            QueryBuilder<TransactionDTO, Long> builder = queryBuilder();
            builder.where().eq("string1", uniqueID).and().in("type",
                    804, 801);
            result = builder.countOf();
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return result;
    }

    /**
     * True when the current invoice line has a type-703 row.
     */
    public boolean existLostAdjustTransactionForCurrentInvoiceLine(){
        boolean result = false;
        try {
            QueryBuilder<TransactionDTO,Long> builder = queryBuilder();
            builder.where().eq("type",703).and().eq("invoiceLineDto_id",
                    RouteAssistantApp.getCurrentInvoiceLineID()).query();
            result = builder.queryForFirst() != null;
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return result;
    }

    /**
     * Returns one lightweight DTO per invoice line of the invoice, holding the highest transaction
     * id among its 701 to 706 rows, the DOUBLE6 value reported with it and an invoice line stub
     * carrying only the id.
     */
    public List<TransactionDTO> getAdjTransForInvLinesThatAreNotOfTypeTax(final long invoiceID){
        List<TransactionDTO> transactionDTOS =  new ArrayList<>();
        try {
            // Lines with line type 18 are excluded by the join, and grouping by invoice line gives
            // one result row per line.
            GenericRawResults<String[]> rawResults = queryRaw("select max(T.ID), T.DOUBLE6, T.INVOICELINEDTO_ID\n" +
                    "  from TRANSACTIONDTO T\n" +
                    "  join INVOICELINEDTO IL\n" +
                    "    on T.INVOICELINEDTO_ID = IL.ID\n" +
                    " where T.INVOICEDTO_ID = ?\n" +
                    "   and T.TYPE between ? and ?\n" +
                    "   and IL.LINETYPE != ?\n" +
                    " group by T.INVOICELINEDTO_ID", String.valueOf(invoiceID), String.valueOf(701),
                    String.valueOf(706), String.valueOf(18));
            for (String[] item : rawResults.getResults()) {
                TransactionDTO transactionDTO = new TransactionDTO();
                transactionDTO.setId(Long.parseLong(item[0]));
                transactionDTO.setDouble6(Double.parseDouble(item[1]));

                InvoiceLineDTO invoiceLineDTO = new InvoiceLineDTO();
                invoiceLineDTO.setId(Long.parseLong(item[2]));
                transactionDTO.setInvoiceLineDTO(invoiceLineDTO);
                transactionDTOS.add(transactionDTO);
            }
        }catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return transactionDTOS;
    }

    /**
     * True when a 701 or 702 row belongs to the invoice line whose wearer inventory id matches and
     * whose line type is 9.
     */
    public boolean existsAdjustmentTransactionsForWIAndLossChargeInvoiceLine(long wearerInventoryID){

        boolean result = false;
        try {
            GenericRawResults<String[]> rawResults = queryRaw("select count(1)\n" +
                    "  from TRANSACTIONDTO T\n" +
                    " where T.TYPE in (?, ?)\n" +
                    "   and T.INVOICELINEDTO_ID = (select I.ID\n" +
                    "                                from INVOICELINEDTO I\n" +
                    "                               where I.WEARERINVENTORYID = ?\n" +
                    "                                 and I.LINETYPE = ?)", String.valueOf(701),
                    String.valueOf(702), String.valueOf(wearerInventoryID), String.valueOf(9));
            List<String[]> res = rawResults.getResults();
            if (!res.isEmpty()) {
                String[] item = res.get(0);
                result = Integer.parseInt(item[0]) > 0;
            }
        } catch (Exception e){
            RaLog.e(TAG, e );
        }
        return result;
    }

    /**
     * Returns rows of the invoice line with a type in the inclusive range, excluding the row with
     * transactionID; an empty list on failure.
     */
    public List<TransactionDTO> getInvoiceLineTransactionsByTypesIgnoringTransactionID(long invoiceID,long invoiceLineID,
                                                                                       int transactionTypeBegin, int transactionTypeEnd,long transactionID){
        List<TransactionDTO> transactionDTOList = new ArrayList<>();
        try {
            QueryBuilder<TransactionDTO,Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("invoiceDto_id", invoiceID).and().
                    eq("invoiceLineDto_id", invoiceLineID).and().
                    ne("id",transactionID).and().
                    between("type",transactionTypeBegin,transactionTypeEnd);
            transactionDTOList = queryBuilder.query();
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return transactionDTOList;
    }

    /**
     * Returns double1 of the first type-703 row for the invoice line, or 0 when none exists or on
     * failure.
     */
    public double getPreBilledAmountForLossAdjustmentTransactionForInvoiceLineID(double invoiceLineID)
    {
        double preBilledAmountForInvoiceLine = 0;
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("type", 703).and().eq("invoiceLineDto_id", invoiceLineID);
            TransactionDTO transactionDTO = (TransactionDTO) queryBuilder.queryForFirst();
            if(transactionDTO != null)
            {
                preBilledAmountForInvoiceLine = transactionDTO.getDouble1();
            }

        } catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return preBilledAmountForInvoiceLine;
    }

    /**
     * Sums double1 over the current invoice's rows whose invoice line id is in the list, of any
     * type, rounded to the amount decimals.
     */
    public double sumTransactionDTODouble1ForInvoiceLineIDs(List<Long> invoiceLineIDs)
    {
       double total = 0;
       // Stays an empty array for a null or empty list; otherwise each id is converted to a string
       // for the IN clause.
       String[] lineIDs = {};
       if (invoiceLineIDs != null && !invoiceLineIDs.isEmpty()){
           lineIDs = new String[invoiceLineIDs.size()];
           for (int i=0;i<invoiceLineIDs.size();i++){
               lineIDs[i] = String.valueOf(invoiceLineIDs.get(i));
           }
       }
        try
        {
            QueryBuilder<TransactionDTO, Long> queryBuilder = queryBuilder();
            // The invoice comes from RouteAssistantApp rather than a parameter, so only lines of
            // the current invoice count.
            queryBuilder.where().eq("invoiceDto_id", RouteAssistantApp.getCurrentInvoiceID()).and().
                    in("invoiceLineDto_id", lineIDs);
            queryBuilder.selectRaw("SUM(double1) AS total");

            GenericRawResults<Object[]> rawResults = queryRaw(queryBuilder.prepareStatementString(),
                    new DataType[]{DataType.DOUBLE});

            total = Utils.round(getDoubleValueFromGenericRawResultsDouble(rawResults), RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return total;
    }
}
