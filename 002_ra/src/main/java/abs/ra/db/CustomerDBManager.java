/*
 * Reads customer rows through ORMLite: either all customers sorted by customerName ascending, or
 * one customer's number by id. Both methods log errors and return a fallback value instead of
 * throwing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CustomerDBManager extends RaBaseDaoImpl<CustomerDTO, Long> {

    private static String TAG = CustomerDBManager.class.getName();

    public CustomerDBManager(Class<CustomerDTO> dtoClass) throws SQLException {
        super(dtoClass);
    }

    public CustomerDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CustomerDTO.class);
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<CustomerDTO> getAllCustomersOrderedByName() {

        List<CustomerDTO> customerList = null;
        try {
            customerList = queryBuilder().orderBy("customerName", true).query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return customerList;
    }

    /**
     * A missing id makes queryForFirst return null, and the NullPointerException that follows is
     * caught like a query error. The value -1 therefore covers both cases.
     */
    public long getCustomerNumber(final long customerId) {
        try {
            QueryBuilder<CustomerDTO, Long> qb = queryBuilder();
            qb.where().eq("id", customerId);

            CustomerDTO customerDTO = qb.queryForFirst();
            return customerDTO.getCustomerNumber();

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return -1;
    }
}
