/*
 * Deactivates all first delivery schemes and lists the active ones ordered by code.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.FirstDeliverySchemeDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class FirstDeliverySchemeDBManager extends
		RaBaseDaoImpl<FirstDeliverySchemeDTO, Long> {

	public FirstDeliverySchemeDBManager(Class<FirstDeliverySchemeDTO> class1)
			throws SQLException {
		super(class1);
	}

	/**
	 * This constructor takes the entity class from the caller instead of fixing it.
	 */
	public FirstDeliverySchemeDBManager(ConnectionSource connectionSource,
			Class<FirstDeliverySchemeDTO> class1) throws SQLException {
		super(connectionSource, class1);
	}

	/**
	 * Clears the Active column on every row, with no filter.
	 */
	public void inactivateAllRecords() {
		try {
			this.updateRaw("update FirstDeliverySchemeDTO set Active = ?",
					new String[] { "0" });
		} catch (Exception e) {
			RaLog.e(CustomerProductDBManager.class.getName(), "", e);
		}
	}

	/**
	 * Returns null rather than an empty list when the query fails.
	 */
	public List<FirstDeliverySchemeDTO> getAllActiveFirstDeliverySchemes() {
		try {
			QueryBuilder<FirstDeliverySchemeDTO, Long> queryBuilder = this
					.queryBuilder();
			Where<FirstDeliverySchemeDTO, Long> where = queryBuilder.where();
			where.eq("active", true);
			queryBuilder.orderBy("code", true);
			return queryBuilder.query();
		} catch (SQLException e) {
			RaLog.e(InvoiceDBManager.class.getName(), "", e);
		} catch (Exception e) {
			RaLog.e(InvoiceDBManager.class.getName(), "", e);
		}
		return null;
	}
}
