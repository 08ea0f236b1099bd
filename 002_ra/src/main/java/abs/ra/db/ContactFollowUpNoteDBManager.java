/*
 * Reads the follow-up notes of one contact with a raw query mapped back to ContactFollowUpNoteDTO
 * rows, newest creation timestamp first. A failed query is logged and gives an empty list.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactFollowUpNoteDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for managing the access to the contactFollowUpNote
 * related information in local DB
 * 
 * 
 */
public class ContactFollowUpNoteDBManager extends RaBaseDaoImpl<ContactFollowUpNoteDTO, Long>
{
	public static final String TAG = ContactFollowUpNoteDBManager.class.getName();

	public ContactFollowUpNoteDBManager(Class<ContactFollowUpNoteDTO> dtoClass) throws SQLException
	{
		super(dtoClass);
	}

	public ContactFollowUpNoteDBManager(ConnectionSource connectionSource,
		Class<ContactFollowUpNoteDTO> dtoClass) throws SQLException
	{
		super(connectionSource, dtoClass);
	}

	public List<ContactFollowUpNoteDTO> getFollowUpNotes(long contactId)
	{

		// Starts empty, so a failed query still returns a list rather than null.
		List<ContactFollowUpNoteDTO> followUps = new ArrayList<ContactFollowUpNoteDTO>();

		try
		{
			// The contact id is bound as a string parameter; notes with equal timestamps come back
			// in no set order.
			String queryString = " select *\n" + "   from CONTACTFOLLOWUPNOTEDTO CF\n"
									+ "  where CF.CONTACTID = ?\n"
									+ "  order by CF.CREATIONTIMESTAMP desc";
			followUps =

			queryRaw(queryString, getRawRowMapper(), String.valueOf(contactId)).getResults();

		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}

		return followUps;
	}

}
