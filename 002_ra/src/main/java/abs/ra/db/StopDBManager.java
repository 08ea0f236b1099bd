package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StopDBManager extends RaBaseDaoImpl<StopDTO, Long> {
	private static final String TAG = StopDBManager.class.getName();

	/**
	 * Constructor
	 */
	public StopDBManager(Class<StopDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Constructor
	 */
	public StopDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, StopDTO.class);
	}

	/**
	 * Get the selected stop of the route if it is already in progress (status 4)
	 *
	 * @param routeId id of current route
	 * @param stopId id of currently selected stop
	 * @return the stop in progress, or null if there is none
	 */
	public StopDTO getStopAlreadyInProgress(long routeId, long stopId) {
		try {
			QueryBuilder<StopDTO, Long> queryBuilder = queryBuilder();

			queryBuilder.where().eq("routeDto_id", routeId)
					.and().eq("status", 4)
					.and().eq("id", stopId);

			// At most one row can match because the id is part of the filter; the first is taken
			// regardless.
			List<StopDTO> stopList = queryBuilder.query();

			if (stopList.size() >= 1) {
				return stopList.get(0);
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return null;
	}

	/**
	 * A stop counts as only arrived when its sole transaction is of type 200; any further
	 * transaction makes this false.
	 */
	public boolean isStopOnlyArrived(long currentStopID) {
		// The cast assumes the transaction manager returns an ArrayList; another List type would
		// throw ClassCastException here.
		ArrayList<TransactionDTO> transactionDTOs = (ArrayList<TransactionDTO>) DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForStop(currentStopID);
		return transactionDTOs != null && transactionDTOs.size() == 1 && transactionDTOs.get(0).getType() == 200;
	}

	/**
	 * Cancel an arrival transaction for a selected Stop
	 *
	 * @param stopID
	 */
	public void cancelArrival(final long stopID) {
		try {

			// Deleting the type 200 transaction and resetting the stop status run in one
			// transaction, so a failure in either rolls back both.
			TransactionManager.callInTransaction(
					DatabaseHelper.getInstance().getConnectionSource(),
					() -> {
						DatabaseHelper.getInstance()
								.getTransactionDBManager()
								.deleteStopTransactionByType(stopID, 200);

						updateStopStatus(stopID);

						return null;
					}
			);

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
	}

	/**
	 * Update stop status
	 *
	 * @param stopID id of stop to be updated
	 */
	private void updateStopStatus(long stopID) {
		// queryForId returns null for an unknown id, which makes setStatus throw and, inside
		// cancelArrival, rolls the transaction back.
		StopDTO stopDTO = this.queryForId(stopID);
		stopDTO.setStatus(0);
		update(stopDTO);
		refresh(stopDTO);
	}

	/**
	 * Update the Sync Status for a stop with given by stopID
	 *
	 * @param stopID id of stop to be updated
	 */
	void updateStopSyncStatus(long stopID) {
		// Package-private; like updateStopStatus it throws on an unknown stop id because the null
		// result is not checked.
		StopDTO stopDTO = this.queryForId(stopID);
		stopDTO.setSyncStatus(2);
		update(stopDTO);

		refresh(stopDTO);
	}

	/**
	 * Indicates if the selected stop has been visited.
	 *
	 * @return true if the stop has status 1
	 */
	public boolean isStopVisited() {
		try {
			StopDTO stopDTO = this.queryForId(RouteAssistantApp
					.getCurrentStopID());
			if (stopDTO != null) {
				return (stopDTO.getStatus() == 1);
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return false;
	}

	/**
	 * Read stops from database
	 *
	 * @param nativeLang
	 *            true to use the native language stop comment
	 * @return the list of stops for selected route
	 */
	public List<StopDTO> getAllStops(boolean nativeLang) {
		List<StopDTO> stopsList = new ArrayList<>();
		try {
			// The left join replaces the stop number with LONG1 of a matching transaction when one
			// exists, so the list follows that number; a stop with several matching transactions
			// appears once, with the number of one of them.
			String sqlQuery = "select S.ID,\n"
					+ "       S.ORIGINAL_ID,\n"
					+ "       case\n         "
					+ "when T.LONG1 is not null then\n          "
					+ "T.LONG1\n         "
					+ "else\n          "
					+ "S.STOPNUMBER\n       "
					+ "end STOPNR,"
					+ "       S.CUSTOMERID,\n"
					+ "       S.CUSTOMERNAME,\n"
					+ "       S.CUSTOMERADDRESS1,\n"
					+ "       S.CUSTOMERADDRESS2,\n"
					+ "\t\tS.CUSTOMERCITY,\n"
					+ "       S.STATUS,\n"
					+ "\t\tS.CUSTOMERZIPCODE,\n"
					+ "\t\tS.CUSTOMERSTATE,\n"
					+ "\t\tS.ROUTESTOPCODE\n  "
					+ "from STOPDTO S\n  "
					+ "left outer join TRANSACTIONDTO T\n    "
					+ "on T.STOP_ID = S.ORIGINAL_ID\n    "
					+ "and T.TYPE in (?,?)\n  "
					+ "where S.ROUTEDTO_ID = ?\n "
					+ "group by S.ID\n "
					+ "order by STOPNR asc";

			// The first placeholder picks transaction type 203 for native language or 208
			// otherwise; the second is always 217.
			GenericRawResults<String[]> rawResults = queryRaw(sqlQuery,
					new String[] { "" + (nativeLang ? 203
							: 208), "" + 217,
							String.valueOf(RouteAssistantApp
									.getCurrentRouteID()) });
			try {
				for (String[] resultStop : rawResults) {
					try {
						StopDTO stopDTO = new StopDTO();
						// Column indexes follow the select order; parsing throws on a null number
						// column, and such a row is logged and skipped.
						stopDTO.setId(Long.parseLong(resultStop[0]));
						stopDTO.setOriginal_id(Long.parseLong(resultStop[1]));
						stopDTO.setStopnumber(Integer.parseInt(resultStop[2]));
						stopDTO.setCustomerID(Long.parseLong(resultStop[3]));
						stopDTO.setCustomername(resultStop[4]);
						stopDTO.setAddress1(resultStop[5]);
						stopDTO.setAddress2(resultStop[6]);
						stopDTO.setCustomerCity(resultStop[7]);
						stopDTO.setStatus(Integer.parseInt(resultStop[8]));
						stopDTO.setCustomerZipcode(resultStop[9]);
						stopDTO.setCustomerState(resultStop[10]);
						stopDTO.setRouteStopCode(resultStop[11]);

						stopsList.add(stopDTO);
					} catch (NumberFormatException e) {
						RaLog.e(TAG, "", e);
					}
				}
			} finally {
				rawResults.close();
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return stopsList;
	}

	/**
	 * Returns the first stop for the customer, with no route filter, so a customer with stops on
	 * several routes gets an arbitrary one.
	 */
	public StopDTO getStopDTOforCustomer(long id) {
		try {
			QueryBuilder<StopDTO, Long> queryBuilder = queryBuilder();

			queryBuilder.where().eq("customerID", id);

			List<StopDTO> stopList = queryBuilder.query();

			if (!stopList.isEmpty()) {
				return stopList.get(0);
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return null;
	}
}
