package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactResolutionDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database access for the resolutions a driver can give when replying to a message.
 */
public class ContactResolutionDBManager extends RaBaseDaoImpl<ContactResolutionDTO, Long>
{
	private static final String TAG = ContactResolutionDBManager.class.getName();

	public ContactResolutionDBManager(Class<ContactResolutionDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public ContactResolutionDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, ContactResolutionDTO.class);
	}

	/**
	 * Returns the active records ordered by description; on failure an empty list is returned.
	 */
	public List<ContactResolutionDTO> getAllContactResolutions()
	{
		List<ContactResolutionDTO> list = new ArrayList<ContactResolutionDTO>();
		try
		{
			QueryBuilder<ContactResolutionDTO, Long> qb = queryBuilder();
			qb.where().eq(ContactResolutionDTO.COLUMN_ACTIVE, true);
			qb.orderBy("description", true);
			list = qb.query();
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}
		return list;
	}

	/**
	 * Marks all records as inactive before a new download from the server; the downloaded ones
	 * are stored as active again. The object cache is emptied so no cached row stays active.
	 */
	public void inactivateAllRecords()
	{
		try
		{
			UpdateBuilder<ContactResolutionDTO, Long> ub = updateBuilder();
			ub.updateColumnValue(ContactResolutionDTO.COLUMN_ACTIVE, false);
			ub.update();
			clearObjectCache();
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}
	}

}
