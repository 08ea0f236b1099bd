/*
 * Reads work orders, and single fields of one work order, through raw SQL joins over WorkOrderDTO,
 * StatusDTO, WearerDTO and ReasonCodeDTO. An optional wearer filter is turned off by passing -1.
 * That choice changes both the SQL text and the number of bound parameters, so the two must stay
 * in step. Wearers are loaded afterwards through DatabaseHelper's wearer manager, one query per
 * row. Every method logs and swallows exceptions and returns an empty list, an empty string or
 * false.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.WorkOrderDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WorkOrderDBManager extends RaBaseDaoImpl<WorkOrderDTO, Long> {

	private static String TAG = WorkOrderDBManager.class.getName();

	public WorkOrderDBManager(Class<WorkOrderDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Fixes the data class to WorkOrderDTO, so callers pass only the connection source.
	 */
	public WorkOrderDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, WorkOrderDTO.class);
	}

	/**
	 * When isCompleted is true, the query keeps status codes other than 30 and 40; when false, it
	 * keeps only code 30. A wearerId of -1 returns orders for every wearer of the customer; any
	 * other value is matched against the wearer's wearerID column.
	 */
	public List<WorkOrderDTO> getWorkOrders(long customerId, long wearerId, boolean isCompleted) {
		List<WorkOrderDTO> workOrderDTOList = new ArrayList<>();

		try {
			String sql = "select wo.id,\n" +
					"       w.id,\n" +
					"       wo.workOrderNumber\n" +
					" from WorkOrderDTO wo, StatusDTO s, WearerDTO w\n" +
					" where wo.customer_id = ? \n" +
					" and wo.statusDto_id = s.id\n" +
					" and wo.wearer_id = w.id\n" +
					" and s.statusCode " + (isCompleted ? " not in (30, 40)\n" : " = 30\n") +
					(wearerId != -1 ? " and w.wearerID = ?" : "");

			// Binds one or two strings to match the placeholders built above; binding the wearer
			// id when its clause is absent would misalign the query.
			GenericRawResults<String[]> rawResults =
					wearerId != -1 ? queryRaw(sql, String.valueOf(customerId), String.valueOf(wearerId))
					: queryRaw(sql, String.valueOf(customerId));

			for (String[] row : rawResults.getResults()) {
				WorkOrderDTO workOrderDTO = new WorkOrderDTO();

				workOrderDTO.setId(Long.parseLong(row[0]));
				// Loads the full wearer through a separate DAO call, so n rows cost n extra
				// queries.
				workOrderDTO.setWearer(DatabaseHelper.getInstance().getWearerDBMgr().queryForId(Long.parseLong(row[1])));
				workOrderDTO.setWorkOrderNumber(Long.parseLong(row[2]));

				workOrderDTOList.add(workOrderDTO);
			}
		} catch (Exception ex) {
			RaLog.e(TAG, "", ex);
		}

		return workOrderDTOList;
	}

	/**
	 * Returns the number as text; if several rows matched, the last would win, and no match leaves
	 * the empty string.
	 */
	public String getWorkOrderNumber(long workOrderId) {
		String workOrderNumber = "";
		try {
			String sql = "select wo.workOrderNumber\n" +
					" from WorkOrderDTO wo\n" +
					" where wo.id = ? ";

			GenericRawResults<String[]> rawResults =
					queryRaw(sql, String.valueOf(workOrderId));
			for (String[] row : rawResults.getResults()) {
				workOrderNumber = row[0];
			}

		} catch (Exception ex) {
			RaLog.e(TAG, "", ex);
		}
		return workOrderNumber;
	}

	/**
	 * Uses an inner join, so a work order with no matching reason code row yields the empty
	 * string.
	 */
	public String getWorkOrderReason(long workOrderId) {
		String workOrderReason = "";
		try {
			String sql = "select r.description\n" +
					" from WorkOrderDTO wo, ReasonCodeDTO r\n" +
					" where wo.reasonCode_id = r.id \n" +
					" and wo.id = ? ";

			GenericRawResults<String[]> rawResults =
					queryRaw(sql, String.valueOf(workOrderId));
			for (String[] row : rawResults.getResults()) {
				workOrderReason = row[0];
			}

		} catch (Exception ex) {
			RaLog.e(TAG, "", ex);
		}
		return workOrderReason;
	}

	public String getWorkOrderStatus(long workOrderId) {
		String workOrderStatus = "";
		try {
			String sql = "select s.statusDescription\n" +
					" from WorkOrderDTO wo, StatusDTO s\n" +
					" where wo.statusDto_id = s.id \n" +
					" and wo.id = ? ";

			GenericRawResults<String[]> rawResults =
					queryRaw(sql, String.valueOf(workOrderId));
			for (String[] row : rawResults.getResults()) {
				workOrderStatus = row[0];
			}

		} catch (Exception ex) {
			RaLog.e(TAG, "", ex);
		}
		return workOrderStatus;
	}

	/**
	 * Unlike getWorkOrders, the wearer filter here compares against w.id, the wearer row id, and
	 * -1 again drops the filter. The result is true as soon as at least one id row comes back.
	 */
	public boolean hasWorkOrders(long customerId, long wearerId) {
		boolean hasWorkOrders = false;

		try {
			String sql = "select wo.id\n" +
					" from WorkOrderDTO wo, WearerDTO w\n" +
					" where wo.wearer_id = w.id \n" +
					" and wo.customer_id = ? \n" +
					(wearerId != -1 ? " and w.id = ?" : "");

			GenericRawResults<String[]> rawResults =
					wearerId != -1 ? queryRaw(sql, String.valueOf(customerId), String.valueOf(wearerId))
							: queryRaw(sql, String.valueOf(customerId));
			if (rawResults.getResults().size() != 0)
				hasWorkOrders = true;

		} catch (Exception ex) {
			RaLog.e(TAG, "", ex);
		}

		return hasWorkOrders;
	}

}
