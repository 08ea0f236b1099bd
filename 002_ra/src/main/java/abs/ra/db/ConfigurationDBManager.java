/*
 * ORMLite DAO over ConfigurationDTO that looks up a single setting by property name. The lookup
 * can cover the whole table or be limited to one mobile device data ID. Either lookup returns the
 * first matching row, or null when none matches or the query throws.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ConfigurationDBManager extends RaBaseDaoImpl<ConfigurationDTO, Long>{
	
	public static final String TAG = ConfigurationDBManager.class.getName();

	public ConfigurationDBManager(Class<ConfigurationDTO> clazz) throws SQLException {
		super(clazz);
	}
	
	public ConfigurationDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ConfigurationDTO.class);
	}
	
	public ConfigurationDTO getConfigurationByPropertyNameForMobileDevice(long mobileDeviceDataId, String propertyName){
		ConfigurationDTO result = null;
		try{
			QueryBuilder<ConfigurationDTO, Long> builder = queryBuilder();
			Where<ConfigurationDTO, Long> queryWhere = builder.where();
			// Both conditions must hold, so a property stored for another device is not returned.
			queryWhere.eq("mobileDeviceDataDto_id", mobileDeviceDataId).and().eq("propertyName", propertyName);

			// queryForFirst returns only one row. With duplicate property names and no orderBy,
			// the row you get depends on the database's order.
			result = queryWhere.queryForFirst();
		}catch(Exception e){
			RaLog.e(TAG, "", e);
		}
		return result;
	}
	
	public ConfigurationDTO getConfigurationByPropertyName(String propertyName){
		ConfigurationDTO result = null;
		try{
			QueryBuilder<ConfigurationDTO, Long> builder = queryBuilder();
			Where<ConfigurationDTO, Long> queryWhere = builder.where();
			queryWhere.eq("propertyName", propertyName);

			result = queryWhere.queryForFirst();
		}catch(Exception e){
			RaLog.e(TAG, "", e);
		}
		return result;
	}	
}
