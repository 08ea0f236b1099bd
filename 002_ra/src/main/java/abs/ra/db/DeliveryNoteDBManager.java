/*
 * Reads the delivery notes of one stop, ordered by note number ascending.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.DeliveryNoteDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StopDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DeliveryNoteDBManager extends RaBaseDaoImpl<DeliveryNoteDTO, Long> {

	public DeliveryNoteDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, DeliveryNoteDTO.class);
	}
	
	public DeliveryNoteDBManager(Class<DeliveryNoteDTO> dataClass) throws SQLException {
		super(dataClass);
	}
	
	public List<DeliveryNoteDTO> getAllDeliveryNotesForStop(StopDTO stopDTO){
		
		List<DeliveryNoteDTO> deliveryNotes = null;
		
		try{
		
			QueryBuilder<DeliveryNoteDTO, Long> queryBuilder = queryBuilder();
	        
			queryBuilder.orderBy("noteNumber", true);
			// The StopDTO itself is compared against the stopID column. The method returns null,
			// not an empty list, when the query fails.
			queryBuilder.where().eq("stopID",stopDTO);
			deliveryNotes = queryBuilder.query();
			
		}catch(Exception e){
			RaLog.e(DeliveryNoteDBManager.class.getName(), "", e);
		}
		
		return deliveryNotes;
	}

}
