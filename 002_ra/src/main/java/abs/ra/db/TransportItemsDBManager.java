/*
 * Answers transport item questions for a stop: listing all items, listing or testing for those not
 * yet scanned, and finding one by its id code with or without a stop filter. Builder queries
 * return full items, while the two unscanned-item checks share one raw SQL query that reads only
 * the container description and the id code. An item counts as scanned when any transaction refers
 * to its id through long1 or carries its id code in string1. Failures are logged; lookups then
 * return null, the unscanned list returns what it has collected, and the check returns false.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.TransportItemDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This DB Manager is responsible for Transport Items queries
 * 
 * 
 */
public class TransportItemsDBManager extends
		RaBaseDaoImpl<TransportItemDTO, Long> {

	/**
	 * Constructor
	 */
	public TransportItemsDBManager(Class<TransportItemDTO> dataClass)
			throws SQLException {
		super(dataClass);
	}

	/**
	 * Constructor
	 */
	public TransportItemsDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, TransportItemDTO.class);
	}

	/**
	 * Get All transport items for a given Stop
	 * 
	 * @param stopID
	 * @return list of transport items
	 */
	public List<TransportItemDTO> getAllTransportItemsForStop(long stopID) {
		// Stays null if the query fails, so callers must handle a null list as well as an empty
		// one.
		List<TransportItemDTO> transportItems = null;
		try {
			QueryBuilder<TransportItemDTO, Long> qb = queryBuilder();

			qb.where().eq("stopDto_id", stopID);

			PreparedQuery<TransportItemDTO> pq = qb.prepare();

			transportItems = query(pq);
		} catch (SQLException e) {
			RaLog.e(ContainerTypeDBManager.class.getName(),
					"SQLException during getAllTransportItemsForStop", e);
		} catch (Exception e) {
			RaLog.e(ContainerTypeDBManager.class.getName(),
					"Exception during getAllTransportItemsForStop", e);
		}

		return transportItems;
	}

	/**
	 * Get all Transportitems which are not scanned
	 * 
	 * @param stopID
	 * @return List<TransportItemDTO>
	 */
	public List<TransportItemDTO> getTransportItemsStillToScanForStop(
			long stopID) {

		// Created before the query, so callers get an empty list rather than null when nothing
		// matches or the query fails.
		List<TransportItemDTO> resultList = new ArrayList<TransportItemDTO>();

		// Joins items to their stop and container type, then drops any item that a transaction
		// points to through long1, or whose id code appears as a non-null string1 of any
		// transaction. The not-null filter in the subquery matters because NOT IN against a set
		// holding a null yields no rows. DISTINCT collapses rows that share a description and id
		// code.
		String sqlQuery = "select DISTINCT ct.description, ti.idcode  from transportitemDTO ti, stopDTO st, containertypeDTO ct "
		+ " where st.id = ti.stopdto_id "
		+ " and ti.stopdto_id = ? "
		+ " and ti.containertypedto_id=ct.id "
		+ " and not exists "
		+ " (select * from transactionDTO td where td.long1 = ti.id)"
	+ " AND ti.idcode NOT IN (SELECT t.string1 from TransactionDTO t "
			+ "WHERE t.string1 is not null)";

		GenericRawResults<String[]> rawResults = null;
		try {
			rawResults = queryRaw(sqlQuery, new String[] { String.valueOf(stopID) });
			// Only the container description and id code are set on each item built here; no other
			// fields are filled from the query.
			for (String[] resultItem : rawResults) {
				TransportItemDTO transportitem = new TransportItemDTO();
				transportitem.setContainerDesc(resultItem[0]);
				transportitem.setIdCode(resultItem[1]);
				resultList.add(transportitem);
			}

		} catch (Exception e) {
			RaLog.e(TransportItemsDBManager.class.getName(), "", e);
		}

		return resultList;
	}

	/**
	 * Get transport item by code for a specific stop
	 * @param code
	 * @param stopId
	 * @return TransportItemDTO
	 */
	public TransportItemDTO getTransportItemByCodeForStop(String code, long stopId){
		// Both the id code and the stop must match; null is returned when nothing matches or the
		// query fails.
		TransportItemDTO transportitem = null;
		try
		{
			QueryBuilder<TransportItemDTO, Long> qb = queryBuilder();
			Where<TransportItemDTO, Long> where = qb.where();
			where.eq("idCode", code);
			where.and().eq("stopDto_id", stopId);
			PreparedQuery<TransportItemDTO> pq = qb.prepare();
			transportitem = queryForFirst(pq);
		}
		catch (Exception e)
		{
			RaLog.e(TransportItemsDBManager.class.getName(), "", e);
		}
		return transportitem;
	}

    /**
     * Get transport item by code
     * @param code
     * @return TransportItemDTO
     */
    public TransportItemDTO getTransportItemByCode(String code){
        // Matches the id code across all stops and returns whichever matching item the database
        // yields first.
        TransportItemDTO transportitem = null;
        try
        {
            QueryBuilder<TransportItemDTO, Long> qb = queryBuilder();
            Where<TransportItemDTO, Long> where = qb.where();
            where.eq("idCode", code);
            PreparedQuery<TransportItemDTO> pq = qb.prepare();
            transportitem = queryForFirst(pq);
        }
        catch (Exception e)
        {
            RaLog.e(TransportItemsDBManager.class.getName(), "", e);
        }
        return transportitem;
    }

	/**
	 * Indicates if there are transport items of the stop which are not scanned
	 * 
	 * @param stopID
	 * @return true if transport items are still to be scanned
	 */
	public boolean existTransportItemsStillToScan(long stopID) {
        boolean rc = false;
		String sqlQuery = "select DISTINCT ct.description, ti.idcode  from transportitemDTO ti, stopDTO st, containertypeDTO ct "
			+ " where st.id = ti.stopdto_id "
			+ " and ti.stopdto_id = ? "
			+ " and ti.containertypedto_id=ct.id "
			+ " and not exists "
			+ " (select * from transactionDTO td where td.long1 = ti.id)"
		+ " AND ti.idcode NOT IN (SELECT t.string1 from TransactionDTO t "
				+ "WHERE t.string1 is not null)";

		GenericRawResults<String[]> rawResults = null;
		try {
			rawResults = queryRaw(sqlQuery, new String[] { stopID + " " });
			// All matching rows are read, and any one of them makes the result true. A failed
			// query gives false, the same as having nothing left to scan.
			List<String []> results = rawResults.getResults();
			if ((results != null) && (results.size() > 0)) {
				rc = true;
			}

		} catch (Exception e) {
			RaLog.e(TransportItemsDBManager.class.getName(), "", e);
		}

		return rc;
	}

}
