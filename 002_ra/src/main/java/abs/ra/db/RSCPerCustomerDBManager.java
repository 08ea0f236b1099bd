/*
 * Answers questions about RSCPerCustomerDTO rows for a customer. existRecordsForCustomer counts
 * the rows of a given customer. The three is...Editable methods join the current customer's rows
 * to their contracts through ContractDBManager's query builder and check one flag each. When there
 * are no rows or an error occurs, those three return true; existRecordsForCustomer then returns
 * false.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RSCPerCustomerDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class RSCPerCustomerDBManager extends RaBaseDaoImpl<RSCPerCustomerDTO, Long> {
    public static final String TAG = RSCPerCustomerDBManager.class.getName();

    public RSCPerCustomerDBManager(Class<RSCPerCustomerDTO> dataClass) throws SQLException {
        super(dataClass);
    }


    public RSCPerCustomerDBManager(ConnectionSource connectionSource,
                                   Class<RSCPerCustomerDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);

    }


    /**
     * Counts rows with countOf instead of loading them. It returns false when there are none or on
     * any error.
     */
    public boolean existRecordsForCustomer(long customerID) {
        try {
            QueryBuilder<RSCPerCustomerDTO, Long> queryBuilder = queryBuilder();
            Where<RSCPerCustomerDTO, Long> where = queryBuilder.where();
            where.eq("customer_id", customerID);
            long count = queryBuilder.countOf();
            if (count > 0) {
                return true;
            }
        } catch (SQLException e) {
            RaLog.e(InvoiceDBManager.class.getName(), "", e);
        } catch (Exception e) {
            RaLog.e(InvoiceDBManager.class.getName(), "", e);
        }
        return false;
    }


    /**
     * Returns true as soon as one joined contract allows billing edits, and false when rows exist
     * but none does. It returns true when there are no rows or the query fails. For example,
     * contracts with false and true give true.
     */
    public boolean isBillingEditable() {
        try {
            QueryBuilder<RSCPerCustomerDTO, Long> queryBuilder;
            queryBuilder = queryBuilder();
            Where<RSCPerCustomerDTO, Long> where = queryBuilder.where();
            where.eq("customer_id", RouteAssistantApp.getCurrentCustomerID());
            // The join is an inner join, so rows without a matching contract are dropped. A
            // customer whose rows all lack one is treated as having no rows and gets true.
            List<RSCPerCustomerDTO> list = queryBuilder.join(DatabaseHelper.getInstance()
                    .getContractDBManager().queryBuilder()).query();

            if(list != null && list.size() > 0){
                for (RSCPerCustomerDTO rscPerCustomer : list) {
                    if(rscPerCustomer.getContractDTO().isBillingEditable()){
                        return true;
                    }
                }
                return false;
            }


        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return true;
    }

    /**
     * Same rule as isBillingEditable, applied to isLogisticsEditable; no rows or an error also
     * give true.
     */
    public boolean isLogisticEditable() {
        try {
            QueryBuilder<RSCPerCustomerDTO, Long> queryBuilder;
            queryBuilder = queryBuilder();
            Where<RSCPerCustomerDTO, Long> where = queryBuilder.where();
            where.eq("customer_id", RouteAssistantApp.getCurrentCustomerID());
            List<RSCPerCustomerDTO> list = queryBuilder.join(DatabaseHelper.getInstance()
                    .getContractDBManager().queryBuilder()).query();

            if(list != null && list.size() > 0){
                for (RSCPerCustomerDTO rscPerCustomer : list) {
                    if(rscPerCustomer.getContractDTO().isLogisticsEditable()){
                        return true;
                    }
                }
                return false;
            }

        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return true;
    }

    /**
     * Same rule again, applied to isInsuranceEditable.
     */
    public boolean isInsuranceEditable() {
        try {
            QueryBuilder<RSCPerCustomerDTO, Long> queryBuilder;
            queryBuilder = queryBuilder();
            Where<RSCPerCustomerDTO, Long> where = queryBuilder.where();
            where.eq("customer_id", RouteAssistantApp.getCurrentCustomerID());
            List<RSCPerCustomerDTO> list = queryBuilder.join(DatabaseHelper.getInstance()
                    .getContractDBManager().queryBuilder()).query();

            if(list != null && list.size() > 0){
                for (RSCPerCustomerDTO rscPerCustomer : list) {
                    if(rscPerCustomer.getContractDTO().isInsuranceEditable()){
                        return true;
                    }
                }
                return false;
            }

        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return true;
    }
}
