/*
 * ORMLite DAO over BusinessHoursDTO that reads a customer's business hour rows. Each row carries a
 * day number. Callers can fetch every row, test whether any row exists, pick the row for today, or
 * format the break times held on the day-0 row. Lookups give null or an empty string when nothing
 * matches or the query fails, and hasBusinessHoursDefined gives false.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.BusinessHoursDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.util.Utils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class BusinessHourDBManager extends RaBaseDaoImpl<BusinessHoursDTO, Long>{

	public BusinessHourDBManager(Class<BusinessHoursDTO> clazz)
			throws SQLException {
		super(clazz);	
	}

	public BusinessHourDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, BusinessHoursDTO.class);
	}
	
	
	/**
	 * Uses the app-wide current customer ID instead of a parameter, so it depends on that ID being
	 * set first.
	 */
	public List<BusinessHoursDTO> getBusinessHours() {
		List<BusinessHoursDTO> result = null;
		try {
			QueryBuilder<BusinessHoursDTO, Long> builder = queryBuilder();
			Where<BusinessHoursDTO, Long> queryWhere = builder.where();
			queryWhere.eq("customerDto_id", RouteAssistantApp.getCurrentCustomerID());

			result = builder.query();
		} catch (SQLException e) {
			RaLog.e(BusinessHourDBManager.class.getName(), "exception during businessHoursList",  e);
		}
		return result;
	}
	
	public boolean hasBusinessHoursDefined(long customerDtoId){
		boolean hasBusinessHour = false;
		try{
			QueryBuilder<BusinessHoursDTO, Long> query = queryBuilder();
			query.where().eq("customerDto_id", customerDtoId);
			// countOf runs a SELECT COUNT with the same filter, so no rows are loaded just to test
			// whether any exist.
			if(query.countOf()>0){
				hasBusinessHour = true;
			}
		}catch(SQLException e){
			RaLog.e(BusinessHourDBManager.class.getName(), "exception during businessHoursList",  e);
		}
		return hasBusinessHour;
	}
	
	public BusinessHoursDTO getTodayBusinessHours(long customerDtoId){
		BusinessHoursDTO result = null;
		List<BusinessHoursDTO> listDto = null;
		try {
			QueryBuilder<BusinessHoursDTO, Long> builder = queryBuilder();
			Where<BusinessHoursDTO, Long> queryWhere = builder.where();
			queryWhere.eq("customerDto_id", customerDtoId);
			listDto =  builder.query();
		} catch (SQLException sqlException) {
			RaLog.e(BusinessHourDBManager.class.getName(), "exception during getTodayBusinessHours",  sqlException);
		}
		
		if(listDto != null && listDto.size() > 0){
			for(BusinessHoursDTO dto : listDto){
				// The rows are matched in Java, not in SQL: the first row whose day number equals
				// Utils.getCurrentDayNumberOfWeek() wins. If no row has that number, the method
				// returns null.
				int dayOfWeek = Utils.getCurrentDayNumberOfWeek();
				if(dto.getDayNumber() == dayOfWeek){
					result = dto;
					break;
				}
			}
		}
		
		return result;
	}
	
	public String getBreakingHours(long customerDtoId){
		String result = "";
		List<BusinessHoursDTO> listDto = null;
		try {
			QueryBuilder<BusinessHoursDTO, Long> builder = queryBuilder();
			Where<BusinessHoursDTO, Long> queryWhere = builder.where();
			queryWhere.eq("customerDto_id", customerDtoId);
			listDto = builder.query();
		} catch (SQLException sqlException) {
			RaLog.e(BusinessHourDBManager.class.getName(), "exception during getBreakingHours",  sqlException);
		}

		if(listDto != null && listDto.size() > 0){
			for(BusinessHoursDTO dto : listDto){
				// Only the row with day number 0 supplies the break times. Start 12:00 and end
				// 13:00 give "12:00 - 13:00". With no such row the result stays an empty string.
				if(dto.getDayNumber() == 0){
					result = dto.getBreakStart() + " - " + dto.getBreakEnd();
					break;
				}
			}
		}
				
		return result;
	}

}
