package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactPhraseDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database access for the standard phrases offered when writing a message.
 */
public class ContactPhraseDBManager extends RaBaseDaoImpl<ContactPhraseDTO, Long>
{
	private static final String TAG = ContactPhraseDBManager.class.getName();

	public ContactPhraseDBManager(Class<ContactPhraseDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public ContactPhraseDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, ContactPhraseDTO.class);
	}

	/**
	 * Returns the active records ordered by phrase; on failure an empty list is returned.
	 */
	public List<ContactPhraseDTO> getAllPhrases()
	{
		List<ContactPhraseDTO> list = new ArrayList<ContactPhraseDTO>();
		try
		{
			QueryBuilder<ContactPhraseDTO, Long> qb = queryBuilder();
			qb.where().eq(ContactPhraseDTO.COLUMN_ACTIVE, true);
			qb.orderBy("phrase", true);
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
			UpdateBuilder<ContactPhraseDTO, Long> ub = updateBuilder();
			ub.updateColumnValue(ContactPhraseDTO.COLUMN_ACTIVE, false);
			ub.update();
			clearObjectCache();
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}
	}

}
