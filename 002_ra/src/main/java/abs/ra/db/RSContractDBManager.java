/*
 * Data access for service contract rows, built on the ORMLite base DAO RaBaseDaoImpl. One method
 * counts rows whose routeServiceContract flag is set, using a query builder. The other runs raw
 * SQL that joins customer contract links, contracts and contract products, filtered by the current
 * route's driving date from RouteAssistantApp, and rebuilds light contract objects from the
 * returned string columns. Both methods log and swallow errors, so callers get false, or an empty
 * or partly filled list, rather than an exception.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RSContractDBManager extends RaBaseDaoImpl<RSContractDTO, Long> {

	public RSContractDBManager( ConnectionSource connectionSource,
			Class<RSContractDTO> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	public RSContractDBManager( Class<RSContractDTO> dataClass) throws SQLException {
		super(dataClass);
	}
	
	/**
	 * Returns true when at least one contract has routeServiceContract set; a failed query is
	 * logged and reported as false, the same answer as having none.
	 */
	public boolean existRecordsWithRouteServiceContract()
	{
		boolean exists = false;
		try {
			QueryBuilder<RSContractDTO, Long> queryBuilder = this.queryBuilder();
			Where<RSContractDTO, Long> where = queryBuilder.where();
			
			where.eq("routeServiceContract", true);
			// countOf runs a SELECT COUNT with the where clause built above, so a count of 3 gives
			// true and 0 gives false.
			exists = queryBuilder.countOf() > 0?true:false;
		} catch (SQLException e) {
			RaLog.e(InvoiceDBManager.class.getName(), "", e);
		} catch (Exception e) {
			RaLog.e(InvoiceDBManager.class.getName(), "", e);
		}
		return exists;
	}
	
	/**
	 * Lists the customer's contracts, linked through rscpercustomerdto, that have a contract
	 * product the customer does not hold as a customer product whose dateInactive is after the
	 * route's driving date, sorted by description. Root users also get every route service
	 * contract that passes the same product test.
	 */
	public List<RSContractDTO> getAllContractForCustomerID(long customerID, boolean isRootUser)
	{
		List<RSContractDTO> rsContracts = new ArrayList<RSContractDTO>();
		// The driving date of this route is bound into each NOT EXISTS clause.
		RouteDTO cRoute = RouteAssistantApp.getCurrentRoute();
		
		try {
			String query = "";
			query = query + "SELECT DISTINCT rsc.id, rsc.code, rsc.description                                           \n ";
			query = query + "  FROM rscpercustomerdto rs, rscontractdto rsc, rscontractproddto rscp                      \n ";	
			query = query + " WHERE rs.customer_id = ?                                                                   \n ";
			query = query + "   AND rs.contract_id = rsc.id                                                              \n ";
			query = query + " AND rsc.id = rscp.contract_id            \n ";
			query = query + " AND NOT EXISTS (SELECT 1                 \n ";
			query = query + "                   FROM customerproductdto cp      \n ";
			query = query + "                  WHERE cp.productDto_id = rscp.product_id  \n ";
			query = query + "                    AND cp.sizeDto_id = rscp.sizeDefinition_id \n ";
			query = query + "                    AND cp.customer_id = rs.customer_id     \n ";
			query = query + "                    AND cp.dateInactive > ?)    \n ";
			// UNION drops rows the two halves share, so a contract found both through the customer
			// link and as a route service contract appears once.
			if (isRootUser == true) {
				query = query + " UNION                                                                                      \n ";
				query = query + "SELECT DISTINCT rsc.id, rsc.code, rsc.description                                           \n ";
				query = query + "  FROM rscontractdto rsc, rscontractproddto rscp                                            \n ";
				query = query + " WHERE rsc.routeServiceContract = ?                                                         \n ";
				query = query + "   AND rsc.id = rscp.contract_id                                                            \n ";
				query = query + " AND NOT EXISTS (SELECT 1                 \n ";
				query = query + "                   FROM customerproductdto cp      \n ";
				query = query + "                  WHERE cp.productDto_id = rscp.product_id  \n ";
				query = query + "                    AND cp.sizeDto_id = rscp.sizeDefinition_id \n ";
				query = query + "                    AND cp.customer_id = ?     \n ";
				query = query + "                    AND cp.dateInactive > ?)    \n ";
			}
			query = query + " ORDER BY rsc.description ASC";
			GenericRawResults<String[]> qryResults;
			if (isRootUser == true) {
				// Values follow placeholder order: customer id and driving date for the first
				// half, then 1 for the flag, then customer id and driving date again for the
				// second half.
				qryResults = this.queryRaw(query, String.valueOf(customerID),String.valueOf(cRoute.getDrivingDate()),String.valueOf(1),String.valueOf(customerID),String.valueOf(cRoute.getDrivingDate()));
			} else {
				qryResults = this.queryRaw(query, String.valueOf(customerID),String.valueOf(cRoute.getDrivingDate()));
			}
			// Each row holds id, code and description as strings in SELECT order, and only these
			// three fields are set on the new object.
			List<String[]> results = qryResults.getResults();
			RSContractDTO rsContract;
			for (String[] resultArray : results) {
				
				rsContract = new RSContractDTO();
				rsContract.setId(Long.parseLong(resultArray[0])); 
				rsContract.setCode(resultArray[1]); 
				rsContract.setDescription(resultArray[2]); 									
		       
				rsContracts.add(rsContract);
			}
		} catch (Exception e) {
			// Any failure, including a non-numeric id in parseLong, is logged, and the list built
			// so far is returned.
			RaLog.e(DepartmentDBManager.class.getName(), e.getMessage(), e);
		}
		return rsContracts;
	}
}
