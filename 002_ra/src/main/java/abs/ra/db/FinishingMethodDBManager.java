/*
 * Looks up finishing methods for a customer and product, and by code. Two raw queries share one
 * subquery: methods referenced by active customer-product rows for that customer and product whose
 * DateInactive, stored as a long, is today or later, with today taken from ABSDateUtils. One
 * returns the list with only id and description set; the other takes the smallest matching id and
 * reloads that full row through queryForId.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.util.ABSDateUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FinishingMethodDBManager extends RaBaseDaoImpl<FinishingMethodDTO, Long> {
	private static final String TAG = FinishingMethodDTO.class.getName();

	public FinishingMethodDBManager(Class<FinishingMethodDTO> class1) throws SQLException {
		super(class1);
	}

	public FinishingMethodDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource,FinishingMethodDTO.class);
	}
	
	public List<FinishingMethodDTO> getFmForCustomerAndProduct(long customerId, long prodId) {
		List<FinishingMethodDTO> listFm  = null;
		try {
	        // The list is created first inside the try, so a failure returns whatever rows were
	        // mapped before it.
	        listFm = new ArrayList<FinishingMethodDTO>();
	        String querybuilder =  
	        		  "select f.ID, f.finishingMethodDescription \n"
	        		+ " \t  from FinishingMethodDTO f\n"
	        		+ "\t where f.ID in (select plpc.finishingMethodDto_id\n"
	                + "                        from CustomerProductDTO plpc\n"
	                + "   \t                where plpc.customer_ID = ?\n"
	                + "      \t                  and plpc.productDto_id = ?\n"
	        		+ "\t\t\t     and plpc.ActiveYN= 1 \n"
	        		+ "\t\t\t     and plpc.DateInactive >= ?)\n"
	                + "\torder by f.finishingMethodCode\n ";
	        // Parameters bind in order: customer id, product id, then today's date as a long.
	        GenericRawResults<String[]> queryResult = this.queryRaw(querybuilder, new String[] {String.valueOf(customerId) +" ", String.valueOf(prodId) + " ", String.valueOf(ABSDateUtils.fromLocalDateToLong(ABSDateUtils.getLocalDate())) + " "});
	        
	    	FinishingMethodDTO fmTemp;
	    	for(String[] row:queryResult.getResults())
	    	{
	    		fmTemp = new FinishingMethodDTO();
	    		// Columns are mapped by position: id first, then description.
	    		fmTemp.setId(Long.parseLong(row[0]));
	    		fmTemp.setFinishingMethodDescription(row[1]);
	    		listFm.add(fmTemp);
	    	}
		} catch (Exception e) {
			RaLog.e(TransportItemsDBManager.class.getName(), "", e);
		}
		return listFm;
	}

	public FinishingMethodDTO getMinFmForCustomerAndProduct(long customerId, long prodId) {
		FinishingMethodDTO fmMin  = null;
		try {
	        // Uses the same subquery as getFmForCustomerAndProduct, so both see the same set of
	        // methods.
	        String querybuilder =  
	        		  "select min(f.ID) \n"
	        		+ " \t  from FinishingMethodDTO f\n"
	        		+ "\t where f.ID in (select plpc.finishingMethodDto_id\n"
	                + "                        from CustomerProductDTO plpc\n"
	                + "   \t                where plpc.customer_ID = ?\n"
	                + "      \t                  and plpc.productDto_id = ?\n"
	        		+ "\t\t\t     and plpc.ActiveYN= 1 \n"
	        		+ "\t\t\t     and plpc.DateInactive >= ?)\n"
	                + "\torder by f.finishingMethodCode\n ";
	        GenericRawResults<String[]> queryResult = this.queryRaw(querybuilder, new String[] {String.valueOf(customerId) +" ", String.valueOf(prodId) + " ", String.valueOf(ABSDateUtils.fromLocalDateToLong(ABSDateUtils.getLocalDate())) + " "});
	        
	    	for(String[] row:queryResult.getResults())
	    	{
	    		fmMin = new FinishingMethodDTO();
	    		fmMin.setId(Long.parseLong(row[0]));
	    		// The minimum id only identifies the row; queryForId then loads all of its
	    		// columns.
	    		fmMin = this.queryForId(fmMin.getID());
	    	}
		} catch (Exception e) {
			RaLog.e(TransportItemsDBManager.class.getName(), "", e);
		}
		return fmMin;
	}
	
	/**
	 * Returns the id of the first method with this code, or -1 when none matches or the query
	 * fails.
	 */
	public long getFinishingMethodIdForCode(String finishingMethodCode){
		FinishingMethodDTO col = null;
		try {
			QueryBuilder<FinishingMethodDTO, Long> sqb = this.queryBuilder();
			sqb.where().eq("finishingMethodCode", finishingMethodCode);
			col = sqb.queryForFirst();
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		return col == null ? -1 : col.getID();
	}

}
