/*
 * Reads and deletes change records of a customer product, keyed by customerProduct_id and the
 * numeric changes column. Failures are logged and swallowed instead of thrown.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CustomerProdChngDBManager extends
		RaBaseDaoImpl<CustomerProdChngDTO, Long> {

	public static final String TAG = CustomerProdChngDBManager.class.getName();
	
	public CustomerProdChngDBManager(Class<CustomerProdChngDTO> customerProdChng ) throws SQLException
    {
        super(customerProdChng );
    }


    public CustomerProdChngDBManager(ConnectionSource connectionSource, 
    		Class<CustomerProdChngDTO> customerProdChng)
            throws SQLException
    {
        super( connectionSource, customerProdChng );
    }

    
    /**
     * Returns the product's changes sorted ascending by changes. The list is empty when there are
     * none, and null only when the query throws.
     */
    public List<CustomerProdChngDTO> getCustomerProductChanges( final long customerProductId )
    {
        List<CustomerProdChngDTO> customerProdChngList = null;
        
        try
        {
            QueryBuilder<CustomerProdChngDTO, Long> qb = queryBuilder();
            qb.where().eq("customerProduct_id", customerProductId);
            qb.orderBy("changes", true);

            customerProdChngList = qb.query();
        } catch (Exception e)
        {
            RaLog.e(CustomerProdChngDBManager.class.getName(), "", e);
        }
        
        return customerProdChngList;
    }

    /**
     * Deletes only rows that match both customerProductId and the exact changes value, so other
     * change numbers of the same product remain. The arguments are bound as strings in the order
     * of the ? marks.
     */
    public void deleteNewChangesCreated( final long customerProductId, final long changes )
    {
    	try
    	{
    		updateRaw("delete from customerprodchngdto "
    		        + "  where customerProduct_id = ? "
    		        + "   and changes = ? ", 
    		        customerProductId + "", 
    		        changes + "");
    	} 
    	catch (Exception e)
        {
            RaLog.e(CustomerProductDBManager.class.getName(), "", e);
        }
    }
}
