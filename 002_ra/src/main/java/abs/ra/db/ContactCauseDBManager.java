package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactCauseDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database access for the causes a driver can give to a message.
 */
public class ContactCauseDBManager extends RaBaseDaoImpl<ContactCauseDTO, Long>
{
	private static final String TAG = ContactCauseDBManager.class.getName();

	public ContactCauseDBManager(Class<ContactCauseDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public ContactCauseDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, ContactCauseDTO.class);
	}

	/**
	 * Returns the active records ordered by description; on failure an empty list is returned.
	 */
	public List<ContactCauseDTO> getAllContactCauses()
	{
		List<ContactCauseDTO> list = new ArrayList<ContactCauseDTO>();
		try
		{
			QueryBuilder<ContactCauseDTO, Long> qb = queryBuilder();
			qb.where().eq(ContactCauseDTO.COLUMN_ACTIVE, true);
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
			UpdateBuilder<ContactCauseDTO, Long> ub = updateBuilder();
			ub.updateColumnValue(ContactCauseDTO.COLUMN_ACTIVE, false);
			ub.update();
			clearObjectCache();
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}
	}

}
