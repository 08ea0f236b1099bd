/*
 * Picks the delivery frequencies offered from the delivery frequency table. One SQL string is
 * built from optional fragments, and the arguments passed to queryRaw must follow the placeholders
 * those fragments add, in the same order. Four branches cover the combinations of customer product
 * mode and contract product. Rows map to DeliveryFrequencyDTO through the DAO's raw row mapper.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeliveryFrequencyDBManager extends RaBaseDaoImpl<DeliveryFrequencyDTO, Long> {

	public final static String TAG = DeliveryFrequencyDBManager.class.getName();
	
	public DeliveryFrequencyDBManager(ConnectionSource connectionSource,Class<DeliveryFrequencyDTO> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}
	
	public DeliveryFrequencyDBManager(Class<DeliveryFrequencyDTO> dataClass)
			throws SQLException {
		super(dataClass);
	}
	
	public List<DeliveryFrequencyDTO> getDeliveryFrequency(int multipleMinDeliveryFrequency, boolean isOnCustomerProductMode, long pointId, long contractProductId) {
		
		List<DeliveryFrequencyDTO> deliveryFrequencyList = new ArrayList<>();	
			
		try{		
							
			// Keeps distinct frequencies that are multiples of multipleMinDeliveryFrequency: 7
			// keeps 7, 14 and 28 but not 10. In customer product mode it drops frequencies already
			// used by other consumption point products of the same point and customer product,
			// taking a joined transaction's LONG9 when present and the product's DELIVERYFREQ
			// otherwise. With a contract product it keeps only that product's listed frequencies.
			// Argument order for both options with contract product 5: multiple, current
			// consumption point product id, pointId, current customer product id, "5", "8".
			String query = "select distinct DF.delf\n" +
	                "  from DELIVERYFREQUENCYDTO DF" + (contractProductId != -1L ? ", RSCONTRACTPRODCOMPLDELFREQDTO RSCF" : "") + "\n" +
					" where DF.DELF % ? = 0\n" +

					(!isOnCustomerProductMode ? "" : 

						"and DF.DELF not in (select IFNULL(T.LONG9, CPP.DELIVERYFREQ)\n" +
						"  from CONSUMPPOINTPRODDTO CPP\n" +
						"  left outer join TRANSACTIONDTO T\n" +
						"    on CPP.ID = T.CONSUMPPOINTPRODDTO_ID\n" +
						" where CPP.ID != ?\n" +
						"   and CPP.CONSUMPTIONPOINT_ID = ?\n" +
						"   and CPP.CUSTOMERPRODUCT_ID = ?)\n" 
						
					) + "\n" +
					
					(contractProductId != -1L ? " and RSCF.deliveryFrequency = DF.delf " +
								 " and RSCF.contractProd_id = ?\n" : "" ) + "\n" +
					
					" order by DF.DELF asc limit ?";
			
			// -1 means no contract product; the result is limited to 8 rows
			GenericRawResults<DeliveryFrequencyDTO> result = 
				(isOnCustomerProductMode && contractProductId != -1L) ? queryRaw(query, getRawRowMapper(), String.valueOf(multipleMinDeliveryFrequency), String.valueOf(RouteAssistantApp.getCurrentConsumpPointProductId()), String.valueOf(pointId), String.valueOf(RouteAssistantApp.getCurrentCustomerProductId()), String.valueOf(contractProductId), String.valueOf(8)) :
				(isOnCustomerProductMode) ? queryRaw(query, getRawRowMapper(), String.valueOf(multipleMinDeliveryFrequency), String.valueOf(RouteAssistantApp.getCurrentConsumpPointProductId()), String.valueOf(pointId), String.valueOf(RouteAssistantApp.getCurrentCustomerProductId()),String.valueOf(8)) :
					(contractProductId != -1L) ? queryRaw(query, getRawRowMapper(), String.valueOf(multipleMinDeliveryFrequency), String.valueOf(contractProductId), String.valueOf(8)) : queryRaw(query, getRawRowMapper(), String.valueOf(multipleMinDeliveryFrequency), String.valueOf(8));
			
			// A failing query leaves the list empty.
			deliveryFrequencyList = result.getResults();

		} catch (Exception e) {
			RaLog.e(TAG, "",e);
		}
		
		return deliveryFrequencyList;
		
	}
}
