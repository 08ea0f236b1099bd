/*
 * Reads and writes safety check rows through ORMLite; each row is tied to a route by routeDto_id.
 * Each method catches SQLException, logs it under the class name and returns null, 0 or nothing,
 * so callers cannot tell a failure from an empty result. Clearing the table uses TableUtils on the
 * DatabaseHelper connection instead of this DAO's own.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SafetyDTO;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class SafetyDBManager extends BaseDaoImpl<SafetyDTO, Long> {

    public SafetyDBManager(Class<SafetyDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public SafetyDBManager(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, SafetyDTO.class);
    }

    public List<SafetyDTO> getAllSafetys() {
        List<SafetyDTO> recvRoutes = null;
        try {
            recvRoutes = queryForAll();
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(), "exception during getAllSafetys", e);
        }
        return recvRoutes;
    }

    /**
     * The result comes from the last query, which runs after ordering by code ascending, so the
     * returned list is the route's checks sorted by code.
     */
    public List<SafetyDTO> getAllSafetyChecksForRoute(long routeID){
        List<SafetyDTO> safetyDTOs = null;
        try {
            QueryBuilder<SafetyDTO, Long> qb = this.queryBuilder();
            Where<SafetyDTO, Long> where1 = qb.where();
            where1.eq("routeDto_id", routeID);
            safetyDTOs = qb.query();
            qb.orderBy("code",true);
            safetyDTOs = qb.query();
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(), "exception during getAllSafetyChecksForRoute", e);
        }
        return safetyDTOs;
    }

    public void addSafety(SafetyDTO route) {
        try {
            create(route);
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(), "exception during addSafety", e);
        }
    }

    /**
     * Updates each check one at a time with no transaction around them. A failed update is logged
     * and the loop moves on to the next check.
     */
    public void storeSafetyChecks(List<SafetyDTO> safetyDTOs) {
        for (SafetyDTO safetyDTO: safetyDTOs){
            updateSafety(safetyDTO);
        }
    }

    public void updateSafety(SafetyDTO safety) {
        try {
            update(safety);
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(), "exception during updateRoute", e);
        }
    }

    /**
     * Deletes every row in the safety table. The return value is always null.
     */
    public List<RouteDTO> removeAllSafetys() {
        try {
            TableUtils.clearTable(DatabaseHelper.getInstance().getConnectionSource(), SafetyDTO.class);
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(), "exception during removeAllSafetys", e);
        }
        return null;
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public SafetyDTO getSafetyInfoByID(long safetyID) {
        SafetyDTO stopDto = null;
        try {
            stopDto = queryForId(safetyID);

        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(), "", e);
        }
        return stopDto;
    }

    /**
     * Uses a SQL count instead of loading rows. Returns 0 both when the route has no checks and
     * when the query fails.
     */
    public long countSafetyChecksForRoute(long routeID){
        long count = 0;
        try {
            QueryBuilder<SafetyDTO, Long> qb = this.queryBuilder();
            qb.where().eq("routeDto_id", routeID);
            count = qb.countOf();
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(), "exception during method hasSafetyChecksForRoute ", e);
        }
        return count;
    }

}
