package abs.ra.db;

import abs.ra.dao.ReliefDriverDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Database access for the relief drivers; rows are keyed by the driver's original (server) id.
 */
public class ReliefDriverDBManager extends RaBaseDaoImpl<ReliefDriverDTO, Long>
{
	public ReliefDriverDBManager(Class<ReliefDriverDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public ReliefDriverDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, ReliefDriverDTO.class);
	}

}
