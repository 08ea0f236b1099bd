/*
 * Finds a single status row by matching both its code and its type through an ORMLite query on the
 * base DAO.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StatusDTO;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class StatusDBManager extends RaBaseDaoImpl<StatusDTO, Long> {
    public static final String TAG = StatusDBManager.class.getName();

    public StatusDBManager(Class<StatusDTO> clazz) throws SQLException {
        super(clazz);
    }

    public StatusDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, StatusDTO.class);
    }

    /**
     * Both conditions must hold. When several rows match, queryForFirst returns only the first one
     * the database yields. Null comes back when none match, or when the query throws after being
     * logged under TAG.
     */
    public StatusDTO findStatusByCodeAndType(String statusCode, String statusType) {
        try {
            QueryBuilder<StatusDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("statusCode", statusCode)
                    .and().eq("statusType", statusType);
            PreparedQuery<StatusDTO> preparedQuery = queryBuilder.prepare();
            return queryForFirst(preparedQuery);
        } catch (Exception e) {
            RaLog.e(TAG, e);
            return null;
        }
    }
}
