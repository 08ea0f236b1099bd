/*
 * Looks up the lines of one statement by their statement id, ordered by ascending id, through an
 * ORMLite query on the base DAO.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StatementLineDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class StatementLineDBManager extends RaBaseDaoImpl<StatementLineDTO, Long> {

	public StatementLineDBManager(Class<StatementLineDTO> dataClass)
			throws SQLException {
		super(dataClass);
	}

	public StatementLineDBManager(ConnectionSource connectionSource,
                                  Class<StatementLineDTO> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Returns null rather than an empty list when the query throws, after logging the exception
	 * message together with the error.
	 */
	public List<StatementLineDTO> getStatementLineList(long statementID) {
		List<StatementLineDTO> statementList = null;
		try {
			QueryBuilder<StatementLineDTO, Long> queryBuilder = this
					.queryBuilder();
			queryBuilder.where().eq("statement_id", statementID);
			queryBuilder.orderBy("id", true);
			statementList = this.query(queryBuilder.prepare());
		} catch (Exception e) {
			RaLog.e(StatementLineDBManager.class.getName(), e.getMessage(), e);
		}
		return statementList;
	}
}
