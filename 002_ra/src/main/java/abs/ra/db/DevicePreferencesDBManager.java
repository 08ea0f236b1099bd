/*
 * Reads the device preferences table and returns its first row as the single preferences record.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DevicePreferencesDBManager extends RaBaseDaoImpl<DevicePreferences, Long> {
	
	public DevicePreferencesDBManager(Class<DevicePreferences> class1) throws SQLException {
		super(class1);
	}

	public DevicePreferencesDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource,DevicePreferences.class);
	}

	public DevicePreferences getDevicePreferences(){
		List<DevicePreferences> result = null;
		DevicePreferences devPref = null;
		try {
			result = this.queryForAll();
			// Returns null when the table is empty or the query fails; any rows after the first
			// are ignored.
			if (result != null && result.size() > 0){
				devPref = result.get(0);
			}
		} catch (Exception e) {
			RaLog.e(DevicePreferencesDBManager.class.getName(), "exception during getDevicePreferences", e);
		}
		return devPref;
	}
}
