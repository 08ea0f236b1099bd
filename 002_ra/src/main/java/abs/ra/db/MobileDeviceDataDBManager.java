/*
 * Reads the MobileDeviceDataDTO row for this device, matched on the PDA code and plant code held
 * in RouteAssistantApp's device preferences.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class MobileDeviceDataDBManager extends RaBaseDaoImpl<MobileDeviceDataDTO, Long> {

	public final static String TAG = MobileDeviceDataDBManager.class.getName();
	public MobileDeviceDataDBManager(Class<MobileDeviceDataDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public MobileDeviceDataDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, MobileDeviceDataDTO.class);
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		try {
			// Both codes are read from the preferences on each call. There is no orderBy, so when
			// several rows match, the first one the database returns is used. Null comes back when
			// none match or a SQLException is thrown.
			List<MobileDeviceDataDTO> mobileDevices = this.queryBuilder().where().eq("mobileDeviceCode", RouteAssistantApp.getDevicePreferences().getPdaCode()).and()
					.eq("plantCode", RouteAssistantApp.getDevicePreferences().getPlantCode()).query();
			if (mobileDevices != null && mobileDevices.size() > 0) {
				return mobileDevices.get(0);
			}
		} catch (SQLException e) {
			RaLog.e(TAG, "", e);
		}

		return null;
	}
}
