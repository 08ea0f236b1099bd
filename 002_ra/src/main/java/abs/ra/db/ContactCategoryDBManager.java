package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactCategoryDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that does all actions with the database that are correlated with
 * contact categories entity.
 * 
 * 
 */
public class ContactCategoryDBManager extends RaBaseDaoImpl<ContactCategoryDTO, Long>
{
	private static final String TAG = ContactCategoryDBManager.class.getName();

	public ContactCategoryDBManager(Class<ContactCategoryDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public ContactCategoryDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, ContactCategoryDTO.class);
	}

	/**
	 * Method that returns all the records in the database that has previously
	 * been downloaded and are active, ordered by Default and Category
	 * 
	 * @return The list of all categories.
	 */
	public List<ContactCategoryDTO> getAllContactCategories()
	{
		// Starts with an empty list, so a failed query returns an empty list rather than null.
		List<ContactCategoryDTO> ctList = new ArrayList<ContactCategoryDTO>();
		try
		{
			QueryBuilder<ContactCategoryDTO, Long> qb = queryBuilder();
			qb.where().eq("activeYN", true);
			// Default categories come first because the order is descending, then the rest by code
			// ascending.
			qb.orderBy("bDefault", false).orderBy("code", true);
			ctList = qb.query();
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}

		return ctList;
	}

	/**
	 * Marks all records as In Active before new download from server.
	 */
	public void inactivateAllRecords()
	{
		
		try
		{
			// Issues one update per row, so the cost grows with the table size.
			List<ContactCategoryDTO> list = queryBuilder().query();
			if (null != list)
			{
				for (ContactCategoryDTO dto : list)
				{
					dto.setActiveYN(false);
					update(dto);
				}
			}
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}
	}

}
