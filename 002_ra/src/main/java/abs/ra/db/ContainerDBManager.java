package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContainerDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Database access for the containers (returnable transport items) known by their id code.
 */
public class ContainerDBManager extends RaBaseDaoImpl<ContainerDTO, Long>
{
	private static final String TAG = ContainerDBManager.class.getName();

	public ContainerDBManager(Class<ContainerDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public ContainerDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, ContainerDTO.class);
	}

	/**
	 * Returns the first container with this id code, whatever its customer, or null.
	 */
	public ContainerDTO getContainerByIDCode(String idCode)
	{
		ContainerDTO container = null;
		try
		{
			QueryBuilder<ContainerDTO, Long> qb = queryBuilder();
			qb.where().eq(ContainerDTO.COLUMN_IDCODE, idCode);
			container = qb.queryForFirst();
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}
		return container;
	}

	/**
	 * Returns the container with this id code that belongs to the customer, or null.
	 */
	public ContainerDTO getContainerByIDCodeForCustomer(String idCode, long customerID)
	{
		ContainerDTO container = null;
		try
		{
			QueryBuilder<ContainerDTO, Long> qb = queryBuilder();
			qb.where().eq(ContainerDTO.COLUMN_IDCODE, idCode)
					.and().eq(ContainerDTO.COLUMN_CUSTOMER_ID, customerID);
			container = qb.queryForFirst();
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}
		return container;
	}

}
