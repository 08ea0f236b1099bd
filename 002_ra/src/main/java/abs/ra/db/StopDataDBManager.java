/*
 * Reads stop data rows: either the one attached to a given stop, or the first one on a route that
 * uses a given payment method. The route lookup joins stop data to stops through the stop manager
 * obtained from the shared database helper. Errors are logged and turn into a null result.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * This DB Manager is responsible for StopDataDTO queries
 *
 */
public class StopDataDBManager extends RaBaseDaoImpl<StopDataDTO, Long> {

	/**
	 * Constructor
	 */
	public StopDataDBManager(Class<StopDataDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Constructor
	 */
	public StopDataDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, StopDataDTO.class);
	}

	/**
	 * If the stop has several stop data rows, only the first one returned is used. A failed query
	 * leaves the list null, so null is returned.
	 */
	public StopDataDTO getStopData(long stopID) {
		StopDataDTO stopData = null;
		List<StopDataDTO> stopDataList = null;
		try {
			QueryBuilder<StopDataDTO, Long> qb = queryBuilder();
			qb.where().eq("stopDto_id", stopID);

			PreparedQuery<StopDataDTO> pq = qb.prepare();

			stopDataList = query(pq);
		} catch (SQLException e) {
			RaLog.e(StopDataDBManager.class.getName(), "SQLException during getStopData", e);
		} catch (Exception e) {
			RaLog.e(StopDataDBManager.class.getName(), "Exception during getStopData", e);
		}
		if (stopDataList != null && stopDataList.size() > 0) {
			stopData = stopDataList.get(0);
		}
		return stopData;
	}

	/**
	 * Get the first stop data of the route with the given payment method
	 * 
	 * @param routeID
	 * @param paymentType
	 * @return the stop data, or null if there is none
	 */
	public StopDataDTO getStopDataForRouteIDAndPaymentType(long routeID, int paymentType) {
        StopDataDTO stopData;
        try {
            QueryBuilder<StopDataDTO, Long> stopDataQueryBuilder = queryBuilder();
            stopDataQueryBuilder.where().eq("paymentMethod", paymentType);

            // The stop query builder comes from the stop manager so that the route filter applies
            // to the joined stop table.
            StopDBManager stopDB = DatabaseHelper.getInstance().getStopDbMgr();
            QueryBuilder<StopDTO, Long> stopQueryBuilder = stopDB.queryBuilder();
            stopQueryBuilder.where().eq("routeDto_id", routeID);

            // The join adds the stop builder's route condition to the payment method filter, so
            // only stop data whose stop belongs to routeID qualifies.
            stopDataQueryBuilder.join(stopQueryBuilder);

            stopData = stopDataQueryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(StopDataDBManager.class.getName(),
                    "SQLException during stopDTOWhichIsCOD", e);
            stopData = null;
        }
        return stopData;
	}
}
