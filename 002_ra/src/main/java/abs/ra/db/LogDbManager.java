package abs.ra.db;

import abs.ra.dao.LogDb;
import abs.ra.dao.RaBaseDaoImpl;

import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Database access for the stored log entries written by RaLog.
 */
public class LogDbManager extends RaBaseDaoImpl<LogDb, Long>
{
	private static final String TAG = LogDbManager.class.getName();

	public LogDbManager(Class<LogDb> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public LogDbManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, LogDb.class);
	}

	/**
	 * Failures go to logcat only: logging them through RaLog would try to store them in this
	 * table again and could loop.
	 */
	@Override
	protected void logError(String msg, Exception e)
	{
		Log.e(TAG, msg, e);
	}

}
