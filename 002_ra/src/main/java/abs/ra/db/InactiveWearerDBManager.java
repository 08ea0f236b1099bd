/*
 * Keeps a table of inactive wearer records, used to check whether a wearer number is still taken
 * for a customer. Bulk updates and deletes go through raw SQL on the ActiveYN column, and errors
 * are logged rather than thrown.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.InactiveWearerDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class InactiveWearerDBManager extends RaBaseDaoImpl<InactiveWearerDTO, Long> {

	private static String TAG = InactiveWearerDBManager.class.getName();

	// Constructor
	public InactiveWearerDBManager(ConnectionSource connectionSource, Class<InactiveWearerDTO> dataClass) throws SQLException {
		super(connectionSource, dataClass);

	}

	public InactiveWearerDBManager(Class<InactiveWearerDTO> dataClass) throws SQLException {
		super(dataClass);

	}

	public void cleanRelatedInactiveWearersForRouteDeleted() {
		try {
			// Deletes only rows whose ActiveYN is 0. Run right after inactivateAllRecords, it
			// would therefore empty the table.
			this.updateRaw("delete from InactiveWearerDTO where ActiveYN = ?", new String[] {"0"});
		} catch (Exception e) {
			RaLog.e(TAG, "",
					e);
		}

	}

	/**
	 * True when at least one row with this customer and wearer number is marked active. Both an
	 * empty result and a failed query give false.
	 */
	public boolean isWearerNumberAlreadyInUseForInactiveWearers(long customerId, long wearerNo) {
		try {
			QueryBuilder<InactiveWearerDTO, Long> query = this.queryBuilder();
			Where<InactiveWearerDTO, Long> where = query.where();
			where.eq("customerId", customerId).and().eq("wearerNumber", wearerNo).and().eq("activeYN", true);

			List<InactiveWearerDTO> aList = query.query();
			if (aList != null && !aList.isEmpty()) {
				return true;
			}

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		return false;
	}

	public void inactivateAllRecords() {
		try {
			// Marks every row inactive in one statement; rows are not deleted until
			// cleanRelatedInactiveWearersForRouteDeleted runs.
			this.updateRaw("update InactiveWearerDTO set ActiveYN = ?", new String[] {"0"});
		} catch (Exception e) {
			RaLog.e(TAG, "",
					e);
		}
	}

}
