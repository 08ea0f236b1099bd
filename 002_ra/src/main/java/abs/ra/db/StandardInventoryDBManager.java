/*
 * Reads standard inventory rows linked to a wearer function, either to test whether any exist or
 * to turn each one into a wearer inventory entry. Each entry carries the row's product, emblem
 * template, maximum inventory and weekly changes. The customer's minimum finishing method for the
 * product is fetched through the shared database helper, and entries without one are dropped.
 * Query failures are logged rather than thrown, so callers see false or a null list.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StandardInventoryDTO;
import abs.ra.dao.WearerInventoryDTO;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StandardInventoryDBManager extends
		RaBaseDaoImpl<StandardInventoryDTO, Long> {

	public StandardInventoryDBManager(Class<StandardInventoryDTO> dataClass)
			throws SQLException {
		super(dataClass);
	}

	public StandardInventoryDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, StandardInventoryDTO.class);
	}

	/**
	 * Loads every matching row just to check that the list is non-empty; an exception is logged
	 * and gives false, so false means either no rows or a failed query.
	 */
	public boolean hasStandardInventoriesAssigned(long wearerFunctionId) {
		try {
			QueryBuilder<StandardInventoryDTO, Long> qb = queryBuilder();
			qb.where().eq("wearerFunctionDto_id", wearerFunctionId);
			PreparedQuery<StandardInventoryDTO> pq = qb.prepare();
			List<StandardInventoryDTO> result = query(pq);
			if (result != null && result.size() > 0) {
				return true;
			}
		} catch (Exception e) {
			RaLog.e(StandardInventoryDBManager.class.getName(),
					"", e);
		}
		return false;
	}
	
	/**
	 * The row's put-in-use count becomes the entry's maximum inventory.
	 */
	public List<WearerInventoryDTO> getActiveStandardInventoriesForCustomer(
			long wearerFunctionId, long customerId) {
		List<WearerInventoryDTO> result = null;
		try {
			QueryBuilder<StandardInventoryDTO, Long> qb = queryBuilder();
			qb.where().eq("wearerFunctionDto_id",wearerFunctionId);
			PreparedQuery<StandardInventoryDTO> pq = qb.prepare();
			List<StandardInventoryDTO> standardInventories = query(pq);
			Iterator<StandardInventoryDTO> iter = standardInventories
					.iterator();
			// The list is created only after the query succeeds, so a failure before this point
			// returns null, while a failure inside the loop returns the entries added so far.
			result = new ArrayList<WearerInventoryDTO>();
			while (iter.hasNext()) {
				StandardInventoryDTO item = iter.next();
				WearerInventoryDTO tmp = new WearerInventoryDTO();
				tmp.setProductDTO(item.getProductDTO());
				tmp.setEmblemTemplateDTO(item.getEmblemTemplateDTO());
				tmp.setMaxInv(item.getPutInUse());
				tmp.setChangesPerWeek(item.getChangesPerWeek());
				// Get minimum finishing method for product and customer!
				FinishingMethodDTO fm = DatabaseHelper
						.getInstance()
						.getFinishingMethodDBMgr()
						.getMinFmForCustomerAndProduct(customerId,
								item.getProductDTO().getId());
				// A product with no minimum finishing method for this customer is left out, so the
				// result can be shorter than the rows read; e.g. three rows with one missing
				// method give two entries.
				if (fm == null) {
					continue;
				}
				tmp.setFinishingMethodDTO(fm);
				result.add(tmp);
			}

		} catch (Exception e) {
			RaLog.e(StandardInventoryDBManager.class.getName(),
					"", e);
		}
		return result;
	}

}
