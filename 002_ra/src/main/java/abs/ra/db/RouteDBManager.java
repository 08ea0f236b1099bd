/*
 * Manages route rows: finds them by mobile device data or original route id, reports export state,
 * and deletes them. A delete runs in one ORMLite transaction on the DatabaseHelper connection. If
 * the deleted route was the last one for the current device, that transaction also clears
 * customer, contract, wearer and other route-level tables. It cleans garment ids linked to deleted
 * routes on every delete. deleteOldRoutes and retrieveAndDeleteRouteControlAlreadySettled both
 * send rows through that same delete path, so they get the same cleanup.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.ABSDateUtils;

import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class RouteDBManager extends RaBaseDaoImpl<RouteDTO, Long> {

    private static final String TAG = RouteDBManager.class.getName();

    public RouteDBManager(Class<RouteDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public RouteDBManager(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, RouteDTO.class);
    }

    /**
     * Returns every route whose mobildeDeviceDataDTOID column equals the given id, or null if the
     * query throws.
     */
    public List<RouteDTO> getAllRoutesForMobileDeviceData(long mobileDeviceDataId) {
        List<RouteDTO> routes = null;
        try {
            QueryBuilder<RouteDTO, Long> qb = queryBuilder();
            Where<RouteDTO, Long> where = qb.where();
            where.eq("mobildeDeviceDataDTOID", mobileDeviceDataId);
            routes = qb.query();
        } catch (SQLException e) {
            RaLog.e(StopDBManager.class.getName(), "", e);
        }
        return routes;
    }

    /**
     * Returns the first route whose originalRouteID matches, or null when none matches or the
     * query fails.
     */
    public RouteDTO getRouteControlInDBWithOriginalID(long originalRouteID) {
        RouteDTO routeDTO = null;
        try {
            QueryBuilder<RouteDTO, Long> qb = queryBuilder();
            Where<RouteDTO, Long> where = qb.where();
            where.eq("originalRouteID", originalRouteID);
            routeDTO = qb.queryForFirst();
        } catch (SQLException e) {
            RaLog.e(StopDBManager.class.getName(), "", e);
        }
        return routeDTO;
    }

    /**
     * A plain delete goes through the transactional overload with isSettled false, so callers
     * using the base DAO signature also get the related-data cleanup.
     */
    @Override
    public int delete(final RouteDTO bo) {
        return delete(bo, false);
    }

    /**
     * The route row is deleted inside the same transaction as the related cleanup, so a failure
     * rolls the whole deletion back. Returns the deleted row count, or -1 on failure.
     */
    public int delete(final RouteDTO bo, final boolean isSettled) {
        try {

            RaLog.d( TAG, "Start TIME of deleting related route data"+ ABSDateUtils.getLocalDateTimeLong());
            // callInTransaction commits when call returns and rolls back if it throws. The
            // exception then reaches the catch below, which turns it into -1.
            int deleted = TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Integer>() {
                public Integer call() throws Exception {
                    // Calls the base-class delete directly, because calling the overridden delete
                    // here would loop back into this method.
                    int count = RouteDBManager.super.delete(bo);
                    // The count runs after the delete, inside the same transaction, so 0 means the
                    // route just removed was the last one for the current mobile device.
                    if (getNoOfRoutesOnDevice() == 0) {
                        deleteRouteRelatedData(isSettled);
                    }
                    DatabaseHelper.getInstance().getGarmentIDDBMgr().cleanRelatedGarmentIDsForRouteDeleted();
                    return count;
                }
            });
            RaLog.d( TAG, "End TIME of deleting related route data"+ ABSDateUtils.getLocalDateTimeLong());
            return deleted;
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return -1;
    }

    /**
     * Empties the customer, delivery point, department, contract, contact and related tables, and
     * drops and recreates the wearer tables instead of deleting their rows. It is called only from
     * inside the delete transaction.
     */
    private void deleteRouteRelatedData(final boolean isSettled) {
        DatabaseHelper.getInstance().getUISItemDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getCustomerDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getDeliveryPointDBManager().deleteAllRecords();
		DatabaseHelper.getInstance().getDepartmentDBMgr().deleteAllRecords();
        DatabaseHelper.getInstance().getConsumptionPointDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getWearerFunctionDBMgr().deleteAllRecords();
        DatabaseHelper.getInstance().getLockerDBMgr().deleteAllRecords();
        DatabaseHelper.getInstance().getEmblemTemplateDBMgr().deleteAllRecords();
        DatabaseHelper.getInstance().getCustProdDBMgr().deleteAllRecords();
        DatabaseHelper.getInstance().dropAndCreateWearerRelatedTables();
        DatabaseHelper.getInstance().getContactPersonDbMgr().deleteAllRecords();
        DatabaseHelper.getInstance().getContactDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getContractDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getContactFollowUpNoteDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getTransTypeReasonDBMgr().deleteAllRecords();
        DatabaseHelper.getInstance().getAdjustmentReasonDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getCustomerSBCHistoryDBManager().deleteAllRecords();
    }

    /**
     * Deletes each route of the given device data that has status 2 and a type 101 transaction
     * with an exported timestamp. Each delete runs its own transaction and its own last-route
     * cleanup check.
     */
    public void deleteOldRoutes(long mobileDeviceDataID) {
        ArrayList<RouteDTO> routes = (ArrayList<RouteDTO>) getAllRoutesForMobileDeviceData(mobileDeviceDataID);
        TransactionDBManager transactionDBMgr = DatabaseHelper.getInstance().getTransactionDBManager();
        for (RouteDTO route : routes) {
            TransactionDTO settleTransaction = transactionDBMgr.getTransactionByRouteAndType(route.getId(), 101);
            if (route != null && settleTransaction != null
                    && route.getRouteStatus() == 2
                    && settleTransaction.getExportedTimestamp() != null)
            {
                delete(route);
            }
        }
    }

    /**
     * Counts by loading the full route list for the current device id from RouteAssistantApp, not
     * with a SQL count.
     */
    public int getNoOfRoutesOnDevice()
    {
        List<RouteDTO> allRoutes = getAllRoutesForMobileDeviceData(RouteAssistantApp.getCurrentMobileDeviceID());
        return allRoutes.size();
    }

    /**
     * Among routes whose status is not 2 and whose lastUploadTimeStamp is below 0, returns the one
     * with the earliest drivingDate. Returns null if there is none or on error.
     */
    public RouteDTO getOldestRouteNotExported() {
        QueryBuilder<RouteDTO, Long> qb;
        RouteDTO route = null;
        try {
            qb = queryBuilder();
            qb.where().ne("routeStatus", 2)
                    .and().lt("lastUploadTimeStamp", 0);
            qb.orderBy("drivingDate",true);
            route = qb.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return route;
    }

    /**
     * True only when the row with this id has status 2 and a lastUploadTimeStamp above 0. A
     * timestamp of exactly 0 fails this test and also the below-0 test in
     * getOldestRouteNotExported.
     */
    public boolean isCurrentRouteExported(long routeID) {
        QueryBuilder<RouteDTO, Long> qb;
        RouteDTO route = null;
        try {
            qb = queryBuilder();
            qb.where().eq("id",routeID)
                    .and().eq("routeStatus", 2)
                    .and().gt("lastUploadTimeStamp", 0);
            qb.orderBy("drivingDate",true);
            route = qb.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return (route != null);
    }

    public String retrieveAndDeleteRouteControlAlreadySettled(String originalRouteIds) {
        // Keeps the text between the first four characters and the last one, then splits it on
        // comma-space. This runs before the try block, so an input shorter than five characters
        // throws to the caller.
        String ids = originalRouteIds.substring(4, originalRouteIds.length() - 1);
        String savedIds = ids;
        String[] arguments = savedIds.split(", ");
        StringBuilder routesAlreadySettled = new StringBuilder("");
        try {
            // One ? placeholder is generated per id, so the ids are bound as parameters and not
            // spliced into the SQL. For example, three ids give "in (?,?,?)".
            String query =
                "select *\n" +
                "from RouteDTO r\n" +
                "where r.originalRouteID in (" + TextUtils.join(",", Collections.nCopies(arguments.length, "?")) + ")\n";
            GenericRawResults<RouteDTO> rawResults = queryRaw(query, this.getRawRowMapper(), arguments);
            List<RouteDTO> itemDTOS = rawResults.getResults();
            if (itemDTOS != null
                    && !itemDTOS.isEmpty()) {
                for(RouteDTO boToBeDeleted : itemDTOS) {
                    routesAlreadySettled.append(boToBeDeleted.getRouteNumber());
                    routesAlreadySettled.append(", ");
                    // Each match goes through the transactional delete, so the related-data
                    // cleanup check runs once per route.
                    delete(boToBeDeleted);
                }
                // Drops the trailing comma and space after the last route number, so routes 7 and
                // 9 give "7, 9". With no matches this is skipped and an empty string is returned.
                routesAlreadySettled.setLength(routesAlreadySettled.length() - 2);
            }
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
        return routesAlreadySettled.toString();
    }
}
