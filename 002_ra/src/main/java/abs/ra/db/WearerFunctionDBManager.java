/*
 * Wraps the WearerFunctionDTO table with raw SQL for three jobs: flagging every row inactive,
 * deleting the rows still inactive, and listing one customer's active functions. The first two
 * methods bracket a reload, since the delete removes any row not set back to active in between.
 * All three methods log failures and swallow them.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.WearerFunctionDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WearerFunctionDBManager extends RaBaseDaoImpl<WearerFunctionDTO, Long> {
	
	public WearerFunctionDBManager (Class<WearerFunctionDTO> clazz) throws SQLException{
		super(clazz);
	}
	
	public WearerFunctionDBManager (ConnectionSource connectionSource) throws SQLException{
		super(connectionSource,  WearerFunctionDTO.class);
	}
	
	/**
	 * Sets ActiveYN to 0 on every row, with no filter; errors are logged, not thrown.
	 */
	public void inactivateAllRecords(){
      
		try{
			 this.updateRaw("update WearerFunctionDTO set ActiveYN = ?",
					 							new String[]{"0"});
		 }catch(Exception e){
      	RaLog.e( WearerFunctionDBManager.class.getName(),"", e);
		 }
	}
	
	/**
	 * Deletes every row whose ActiveYN is still 0, so call it after inactivateAllRecords only once
	 * the rows to keep have been marked 1 again.
	 */
	public void cleanRelatedWearerFunctionsForRouteDeleted(){
	      
		try{
			 this.updateRaw("delete from WearerFunctionDTO where ActiveYN = ?",
																	new String[]{"0"});
		 }catch(Exception e){
			 RaLog.e(WearerFunctionDBManager.class.getName(),"", e);
		 }
	}
	
	public List<WearerFunctionDTO> getAllWearerFunctionPerCustomer(long customerID) {
        List<WearerFunctionDTO> wfList = new ArrayList<WearerFunctionDTO>();
        try {
            GenericRawResults<String[]> wearerFuncResult = this.queryRaw("select id, customer_id, functionCode, functionDescription  from WearerFunctionDTO  " +
            		"where customer_id = ?  \t" +
            		"and activeYN = ?" 
            		,new String[]{customerID + " ",  "1"}
            		);
            
	        // Columns arrive as strings in select order: id, customer_id, functionCode,
	        // functionDescription. A non-numeric id ends the loop in the catch, and the rows
	        // already added are kept.
	        for(String[] rawResult: wearerFuncResult.getResults()) {
	            WearerFunctionDTO wf = new WearerFunctionDTO();
	            wf.setId(Long.parseLong(rawResult[0]));
	            wf.setCustomer_id(Long.parseLong(rawResult[1]));
	            wf.setFunctionCode(rawResult[2]);
	            wf.setFunctionDescription(rawResult[3]);
	            wfList.add(wf);     
	        }
        } catch(SQLException e) {
        	RaLog.e(WearerFunctionDBManager.class.getName(),"", e);
        }catch (Exception te) {
        	RaLog.e(WearerFunctionDBManager.class.getName(),"", te);
        }
        return wfList;
    }

}
