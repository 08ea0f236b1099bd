/*
 * Deactivates every flag and lists flags by type and active state.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.FlagDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class FlagDBManager extends
		RaBaseDaoImpl<FlagDTO, Long> {

	public FlagDBManager(Class<FlagDTO> class1)
			throws SQLException {
		super(class1);
	}

	public FlagDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, FlagDTO.class);
	}

	public void inactivateAllRecords() {
		try {
			// Sets ActiveYN to 0 on every row of the table.
			this.updateRaw("update FlagDTO set ActiveYN = ?",
					new String[] { "0" });
		} catch (Exception e) {
			RaLog.e(CustomerProductDBManager.class.getName(), "", e);
		}
	}
	
	/**
	 * activeYN is matched to the given value, so passing false returns only the inactive flags of
	 * that type; returns null if the query fails.
	 */
	public List<FlagDTO> getFlagsForSpecificType(int flagType, boolean active){
		List<FlagDTO> flags = null;
		try {
			QueryBuilder<FlagDTO, Long> builder = queryBuilder();
			Where<FlagDTO, Long> where = builder.where();
			
			where.eq("flagType", flagType);
			where.and().eq("activeYN", active);
			
			flags = builder.query();
		} catch (SQLException e) {
			RaLog.e(StopDBManager.class.getName(), "", e);
		}
		return flags;
	}
}
