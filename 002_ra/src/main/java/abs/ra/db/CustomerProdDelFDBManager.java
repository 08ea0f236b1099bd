/*
 * Selects delivery-frequency rows of a customer product with raw SQL and maps them back to DTOs
 * through the DAO's raw row mapper. The one-argument overload fills in the product id currently
 * selected in RouteAssistantApp and delegates to the two-argument version.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CustomerProdDelFDBManager extends
		RaBaseDaoImpl<CustomerProdDelFDTO, Long> {

	public static final String TAG = CustomerProdDelFDBManager.class.getName();
	
	public CustomerProdDelFDBManager(Class<CustomerProdDelFDTO> customerProdDeliveryFreq ) throws SQLException
    {
        super(customerProdDeliveryFreq );
    }


    public CustomerProdDelFDBManager(ConnectionSource connectionSource, 
    		Class<CustomerProdDelFDTO> customerProdDeliveryFreq)
            throws SQLException
    {
        super( connectionSource, customerProdDeliveryFreq );
    }

    public List<CustomerProdDelFDTO> getCustomerProductDelFreqs( final CustomerDTO customer )
    {
    	return getCustomerProductDelFreqs( customer, RouteAssistantApp.getCurrentCustomerProductId() );
    }
    
    /**
     * Keeps rows whose frequency is at least the customer's MINDELIVERYFREQUENCY, read from
     * CUSTOMERDTO, and is an exact multiple of the minimum carried by the given customer object.
     * Rows come back ascending, at most eight of them. Example: minimum 2 with stored frequencies
     * 1, 2, 3, 4, 6 gives 2, 4, 6. The lower bound comes from the stored row while the divisor
     * comes from the in-memory object, so the two differ if the object was changed without saving.
     * Returns null on any error, including a null customer.
     */
    public List<CustomerProdDelFDTO> getCustomerProductDelFreqs( final CustomerDTO customer, final long customerProductId )
    {
        List<CustomerProdDelFDTO> customerProdDelFreqList = null;
        
        try
        {
        	String sql = "select *"
        			+ "\n  from CUSTOMERPRODDELFDTO CPD"
        			+ "\n where CPD.CUSTOMERPRODUCT_ID = ?"
        			+ "\n   and CPD.DELIVERYFREQUENCY >="
        			+ "\n       (select C.MINDELIVERYFREQUENCY from CUSTOMERDTO C where C.ID = ?)"
        			+ "\n   and CPD.DELIVERYFREQUENCY % ? = 0"
        			+ "\n order by CPD.DELIVERYFREQUENCY asc"
        			+ " limit ?";
        	
            customerProdDelFreqList = queryRaw(sql, getRawRowMapper(), 
            		String.valueOf(customerProductId), 
            		String.valueOf(customer.getId()),
            		String.valueOf(customer.getMinDeliveryFrequency()),
            		String.valueOf(8)).getResults();
        } catch (Exception e)
        {
            RaLog.e(TAG, "", e);
        }
        
        return customerProdDelFreqList;
    }
}
