/*
 * Maintains department rows through a deactivate-then-delete pair and lookups by customer,
 * consumption point and current wearer. Called in that order, inactivateAllRecords marks every row
 * inactive and cleanRelatedDepartmentsForRouteDeleted deletes each row still inactive, so a row
 * survives only if set active again between the two calls. The wearer and delivery lookups read
 * the current wearer, customer and customer product ids from RouteAssistantApp rather than from
 * parameters.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DepartmentDBManager extends RaBaseDaoImpl<DepartmentDTO, Long> {

	public static final String TAG = DepartmentDTO.class.getName();

	public DepartmentDBManager(Class<DepartmentDTO> class1)
			throws SQLException {
		super(class1);
	}

	public DepartmentDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, DepartmentDTO.class);
	}

	/**
	 * Touches every row, with no filter by customer or route.
	 */
	public void inactivateAllRecords() {
		try {
			this.updateRaw("update DepartmentDTO set ActiveYN = ?",
					new String[] { "0" });
		} catch (Exception e) {
			RaLog.e(DepartmentDBManager.class.getName(), "", e);
		}
	}

	public void cleanRelatedDepartmentsForRouteDeleted() {
		try {
			this.updateRaw("delete from DepartmentDTO where ActiveYN = ?",
					new String[] { "0" });
		} catch (Exception e) {
			RaLog.e(DepartmentDBManager.class.getName(), "", e);
		}
	}

	/**
	 * Active departments of one customer sorted by description; returns null rather than an empty
	 * list when the query fails, so callers must check for null.
	 */
	public List<DepartmentDTO> getAllDepartmentsPerCustomer(long customerId) {
		try {
			QueryBuilder<DepartmentDTO, Long> queryBuilder = queryBuilder();
			Where<DepartmentDTO, Long> where = queryBuilder.where();
			where.eq("customer_id", customerId);
			where.and();
			where.eq("activeYn", true);
			queryBuilder.orderBy("departmentDescription", true);
			return queryBuilder.query();
		} catch (SQLException e) {
			RaLog.e(InvoiceDBManager.class.getName(), "", e);
		} catch (Exception e) {
			RaLog.e(InvoiceDBManager.class.getName(), "", e);
		}
		return null;
	}
	
	/**
	 * Loads the consumption point through the shared DatabaseHelper, then refresh reloads its
	 * department's fields from the table; if the consumption point is not found, the resulting
	 * exception is logged and null is returned.
	 */
	public DepartmentDTO getDepartmentByConsumptionPoint(long consumptionPointId) {
		DepartmentDTO department = null;
		try {
			ConsumptionPointDTO cpp = DatabaseHelper.getInstance().getConsumptionPointDBManager().queryForId(consumptionPointId);
			department = cpp.getDepartment();
			refresh(department);
		} catch (Exception e) {
			RaLog.e(DepartmentDBManager.class.getName(), "", e);
		}
		return department;
	}
	
	public String getDepartmentNumberForWearer(){
		try{
			String query = "select D.DEPARTMENTNUMBER\n" + 
					"  from WEARERDTO W, DEPARTMENTDTO D\n" + 
					" where W.DEPARTMENTID = D.ID\n" + 
					"   and W.ID = ?\n";
			GenericRawResults<String[]> wearers = this.queryRaw(query, new String[] {String.valueOf(RouteAssistantApp
					.getCurrentWearerID())});

			// Only the first row is read; with no match or on error the empty string is returned.
			for (String[] row : wearers.getResults()) {
				return row[0];
			}
		}catch(Exception e){
			RaLog.e(DepartmentDBManager.class.getName(), e.getMessage(),e);
		}
		
		return "";
	}
	
	public List<DepartmentDTO> getDepartmentsForDeliveryCP(){
		List<DepartmentDTO> deptos = new ArrayList<DepartmentDTO>();
		try{
			// Selects distinct departments of the current customer that have at least one
			// consumption point not yet linked to the current customer product, skipping
			// departments whose service days are null or empty.
			String query = "select distinct D.ID,\n" + 
							"                D.DEPARTMENTDESCRIPTION,\n" + 
							"                D.DEPARTMENTNUMBER,\n" + 
							"                D.SERVICEDAYS\n" + 
							"  \t\t  from CONSUMPTIONPOINTDTO CP, DEPARTMENTDTO D\n" + 
							" \t\t where CP.ID not in (select CPP.CONSUMPTIONPOINT_ID\n" + 
							"                         \t   from CONSUMPPOINTPRODDTO CPP\n" + 
							"                             where CPP.CONSUMPTIONPOINT_ID = CP.ID\n" + 
							"                               and CPP.CUSTOMERPRODUCT_ID = ?)\n" + 
							"          and CP.DEPARTMENTID = D.ID\n" + 
							"          and CP.CUSTOMERID = ?\n" + 
							"          and IFNULL(D.SERVICEDAYS, '') <> ''\n";

			long customerProductID = RouteAssistantApp.getCurrentCustomerProductId();
			long customerID = RouteAssistantApp.getCurrentCustomerID();

			// Parameters bind in query order: customer product id for the subquery, then customer
			// id.
			GenericRawResults<String[]> departments = this.queryRaw(query, new String[] {String.valueOf(customerProductID), String.valueOf(customerID)});

			for (String[] row : departments.getResults()) {
				DepartmentDTO dtoRow = new DepartmentDTO();
				// Columns are read by position, in the order of the select list.
				dtoRow.setId(Long.parseLong(row[0]));
				dtoRow.setDepartmentDescription(row[1]);
				dtoRow.setDepartmentNumber(Long.parseLong(row[2]));
				dtoRow.setServiceDays(row[3]);
				deptos.add(dtoRow);
			}
			
		} catch(SQLException e){
			// Only SQLException is caught here, so a number that fails to parse propagates to the
			// caller.
			RaLog.e(TAG, "", e);
		}
		return deptos;
	}
}
