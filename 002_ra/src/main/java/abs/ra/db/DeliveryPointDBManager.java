/*
 * Maintains delivery point rows: it marks them all inactive, deletes the inactive ones, and checks
 * whether a stop points at a delivery point of its own customer. Run back to back,
 * inactivateAllRecords and cleanRelatedDeliveryPointsForRouteDeleted empty the table, so rows to
 * keep must be set active again in between.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DeliveryPointDBManager extends
		RaBaseDaoImpl<DeliveryPointDTO, Long> {
	
	public final static String TAG = DeliveryPointDBManager.class.getName();

	public DeliveryPointDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, DeliveryPointDTO.class);
	}

	public DeliveryPointDBManager(Class<DeliveryPointDTO> dataClass) throws SQLException {
		super(dataClass);
	}
	
	public void inactivateAllRecords()
	{
		try {
			
			updateRaw("update DeliveryPointDTO set ActiveYN = ?", "0");
			
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}
	
	public void cleanRelatedDeliveryPointsForRouteDeleted(){
		
		try {
			
			// updateRaw runs the delete statement, removing only rows whose ActiveYN is 0. Errors
			// are only logged.
			updateRaw("delete from deliveryPointDTO where ActiveYN = ?", "0");
			
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		
	}
	
	public boolean existDeliveryPointDefined(long stopId){
		
		boolean alreadyDefined = false;
		
		GenericRawResults<String[]> result = null;
		
		try {
			
			// A row comes back only when the stop's DELIVERYPOINTID names a delivery point
			// belonging to the stop's own customer. A point of another customer, no point, or a
			// failing query gives false.
			result = queryRaw("select *\n" +
							     "  from DELIVERYPOINTDTO  D,\n" +
						         "       STOPDTO            S\n" +
						         " where D.CUSTOMER_ID = S.CUSTOMERID\n" +
						         "   and S.DELIVERYPOINTID = D.ID\n" +
						         "   and S.ID = ?",
						         String.valueOf(stopId));
			
			List<String[]> rows = result.getResults();
			
			if(rows != null && !rows.isEmpty())
				alreadyDefined = true;					
				
		} catch (Exception e) {
			RaLog.e(TAG, e);
			alreadyDefined =  false;
		}
		
		return alreadyDefined;
	}

}
