package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactPersonFunctionDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database access for the functions a contact person can hold.
 */
public class ContactPersonFunctionDBManager extends RaBaseDaoImpl<ContactPersonFunctionDTO, Long>
{
	private static final String TAG = ContactPersonFunctionDBManager.class.getName();

	public ContactPersonFunctionDBManager(Class<ContactPersonFunctionDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public ContactPersonFunctionDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, ContactPersonFunctionDTO.class);
	}

	/**
	 * Returns the active records ordered by functionDescription; on failure an empty list is returned.
	 */
	public List<ContactPersonFunctionDTO> getAllContactPersonFunctions()
	{
		List<ContactPersonFunctionDTO> list = new ArrayList<ContactPersonFunctionDTO>();
		try
		{
			QueryBuilder<ContactPersonFunctionDTO, Long> qb = queryBuilder();
			qb.where().eq(ContactPersonFunctionDTO.COLUMN_ACTIVE, true);
			qb.orderBy("functionDescription", true);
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
			UpdateBuilder<ContactPersonFunctionDTO, Long> ub = updateBuilder();
			ub.updateColumnValue(ContactPersonFunctionDTO.COLUMN_ACTIVE, false);
			ub.update();
			clearObjectCache();
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}
	}

}
