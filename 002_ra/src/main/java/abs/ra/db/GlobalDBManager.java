/*
 * Reads global settings that are stored as propertyName/propertyValue rows, using the ORMLite DAO
 * base class.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.GlobalDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class GlobalDBManager extends RaBaseDaoImpl<GlobalDTO, Long> {

	public GlobalDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, GlobalDTO.class);

	}

	public GlobalDBManager(Class<GlobalDTO> dataClass) throws SQLException {
		super(dataClass);

	}

	/**
	 * @param aPropertyName name of the property.
	 * @return the property value, or "-1" if the property is not found.
	 */
	public String queryForPropertyValue(String aPropertyName) {

		String ret;

		GlobalDTO anObject = null;
		try {
			anObject = queryForProperty(aPropertyName);
		} catch (Exception e) {
			RaLog.e(GlobalDBManager.class.getName(), "", e);
		}
		// A found row's value is returned as stored, even when it is null. Only a missing row or a
		// failed lookup gives the sentinel.
		if (anObject != null) {
			ret = anObject.getPropertyValue();
		} else {
			ret = "-1";
		}

		return ret;
	}

	/**
	 * Returns the first row whose propertyName equals the argument, or null when none exists or
	 * the query fails.
	 */
	public GlobalDTO queryForProperty(String aPropertyName) {

		GlobalDTO anObject = null;

		try {
			anObject = this.queryBuilder().where().eq("propertyName", aPropertyName).queryForFirst();
		} catch (Exception e) {
			RaLog.e(GlobalDBManager.class.getName(), "", e);
		}

		return anObject;

	}

}
