package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StatementDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Database access for the customers' last statements.
 */
public class StatementDBManager extends RaBaseDaoImpl<StatementDTO, Long>
{
	private static final String TAG = StatementDBManager.class.getName();

	public StatementDBManager(Class<StatementDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public StatementDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, StatementDTO.class);
	}

	/**
	 * Returns the most recent statement (by statement date, then id) of the current customer, or
	 * null when there is none.
	 */
	public StatementDTO getStatementForCurrentCustomer()
	{
		StatementDTO statement = null;
		try
		{
			QueryBuilder<StatementDTO, Long> qb = queryBuilder();
			qb.where().eq(StatementDTO.COLUMN_CUSTOMER_ID, RouteAssistantApp.getCurrentCustomerID());
			qb.orderBy(StatementDTO.COLUMN_STATEMENT_DATE, false).orderBy(StatementDTO.COLUMN_ID, false);
			statement = qb.queryForFirst();
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}
		return statement;
	}

	public boolean existsStatementForCustomer()
	{
		return getStatementForCurrentCustomer() != null;
	}

}
