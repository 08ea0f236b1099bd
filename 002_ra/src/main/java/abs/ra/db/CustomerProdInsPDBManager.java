/*
 * Loads CustomerProdInsPDTO rows belonging to the customer product currently selected in
 * RouteAssistantApp, using ORMLite's queryForEq on customerProduct_id.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerProdInsPDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CustomerProdInsPDBManager extends
		RaBaseDaoImpl<CustomerProdInsPDTO, Long> {

	public CustomerProdInsPDBManager(Class<CustomerProdInsPDTO> customerProdInstP ) throws SQLException
    {
        super(customerProdInstP );
    }


    public CustomerProdInsPDBManager(ConnectionSource connectionSource, 
    		Class<CustomerProdInsPDTO> customerProdInstP)
            throws SQLException
    {
        super( connectionSource, customerProdInstP );
    }


    /**
     * Returns an empty list when the product has no rows, and null after logging when the query
     * throws.
     */
    public List<CustomerProdInsPDTO> getCustProdInsPList()
    {
        try
        {
            return queryForEq("customerProduct_id", RouteAssistantApp.getCurrentCustomerProductId());
        } catch (Exception e)
        {
            RaLog.e(CustomerProdInsPDBManager.class.getName(), "", e);
            return null;
        }
    }
}
