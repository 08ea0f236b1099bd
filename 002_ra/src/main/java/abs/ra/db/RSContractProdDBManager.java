/*
 * Manages the products of service contracts through the ORMLite base DAO, both deleting them by
 * contract and reading them for the current customer. Deletion works either for one contract, with
 * a raw DELETE, or for a list of ids, with a DeleteBuilder IN clause. The reads use raw SQL with
 * the current customer, customer product and route from RouteAssistantApp, so these must be set
 * before the calls. Errors are logged and swallowed, leaving null or 0 as the result.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;

import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class RSContractProdDBManager extends RaBaseDaoImpl<RSContractProdDTO, Long> {

	public RSContractProdDBManager( ConnectionSource connectionSource,
			Class<RSContractProdDTO> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	public RSContractProdDBManager( Class<RSContractProdDTO> dataClass) throws SQLException {
		super(dataClass);
	}
	
	/**
	 * Removes every product row of the given contract, with its id bound as a string parameter.
	 */
	public void deleteContractProducts(RSContractDTO rsContractDTO) {
		String query = "delete from RSContractProdDTO where contract_id = ?";
		try {
			this.updateRaw(query, new String[] {rsContractDTO.getId() + ""});
		} catch (Exception e) {
			RaLog.e(ContactDBManager.class.getName(), "", e);
		}
	}
	
	/**
	 * A null or empty list does nothing; otherwise one DELETE with contract_id IN the list removes
	 * the products of all those contracts at once.
	 */
	public void deleteContractProducts(List<Long> contractIDs) {
		if (contractIDs != null &&  !contractIDs.isEmpty()) {
			try {
				DeleteBuilder<RSContractProdDTO, Long> deleteBuilder = this.deleteBuilder();
				Where<RSContractProdDTO, Long> where = deleteBuilder.where();
				
				where.in("contract_id", contractIDs);
				deleteBuilder.delete();
			} catch (Exception e) {
				RaLog.e(ContactDBManager.class.getName(), "", e);
			}
		}
	}
	
	/**
	 * Returns products of the given contracts that the current customer does not hold as a
	 * customer product inactive after the route's driving date. The join with PRODUCTDTO orders
	 * them by product code. Returns null on failure.
	 */
	public List<RSContractProdDTO> getContractProducts(String[] RSContractIDs)
	{
		List<RSContractProdDTO> rsContractProducts = null;
		RouteDTO cRoute = RouteAssistantApp.getCurrentRoute();
		try {
			String query = "";
			query = query + "select RSCP.*\n ";
			query = query + "  from RSCONTRACTPRODDTO RSCP, PRODUCTDTO P\n ";
			if (RSContractIDs != null) {
				// One placeholder per id, so three ids give "in (?,?,?)", matched one to one by
				// the array passed to queryRaw.
				query = query + " where RSCP.CONTRACT_ID" + " in (" + TextUtils.join(",", Collections.nCopies(RSContractIDs.length, "?")) + ")\n";
			} else {
				// With null ids no contract is selected, and an empty argument array is passed below.
				query = query + " where 1 = 0 \n";
			}
			query = query + "   and not exists (select 1\n ";
			query = query + "          from CUSTOMERPRODUCTDTO CP\n ";
			query = query + "         where CP.PRODUCTDTO_ID = RSCP.PRODUCT_ID\n ";
			query = query + "           and CP.SIZEDTO_ID = RSCP.SIZEDEFINITION_ID\n ";
			query = query + "           and CP.FINISHINGMETHODDTO_ID = RSCP.FINISHINGMETHOD_ID\n ";
			// The customer id and driving date are written into the SQL text rather than bound, so
			// only the contract ids are parameters.
			query = query + "           and CP.CUSTOMER_ID = " + RouteAssistantApp.getCurrentCustomerID()+"\n ";
			query = query + "           and CP.dateinactive > " + cRoute.getDrivingDate() + "\n ";
			query = query + " )\n ";
			query = query + "   and RSCP.PRODUCT_ID = P.ID\n ";
			query = query + "   order by P.PRODUCTCODE asc";
			GenericRawResults<RSContractProdDTO> qryResults =  this.queryRaw(query, this.getRawRowMapper(), RSContractIDs != null ? RSContractIDs : new String[0]);
			rsContractProducts = qryResults.getResults();
		} catch (Exception e) {
			RaLog.e(RSContractProdDBManager.class.getName(), e.getMessage(), e);
		}
		return rsContractProducts;
	}
	
	/**
	 * Finds the contract product that matches the product, size and finishing method of the
	 * current customer product for the current customer. Returns its id, or 0 when none matches or
	 * the query fails.
	 */
	public long getContractProductForCustomerProductId() {
		List<RSContractProdDTO> contractProducts;
		GenericRawResults<RSContractProdDTO> qryResults;
		
		long customerProductId = 0;
		
		try {
			String query = "";
			query = query + "select RS.*\n";
			query = query + "  from RSCONTRACTPRODDTO RS, CUSTOMERPRODUCTDTO CP\n";
			query = query + " where CP.PRODUCTDTO_ID = RS.PRODUCT_ID\n";
			query = query + "   and CP.SIZEDTO_ID = RS.SIZEDEFINITION_ID\n";
			query = query + "   and CP.FINISHINGMETHODDTO_ID = RS.FINISHINGMETHOD_ID\n";
			query = query + "   and CP.ID = ?\n";
			query = query + "   and CP.CUSTOMER_ID = ?\n";	
			
			qryResults =  this.queryRaw(query, this.getRawRowMapper(), String.valueOf(RouteAssistantApp.getCurrentCustomerProductId()), String.valueOf(RouteAssistantApp.getCurrentCustomerID()));
			contractProducts = qryResults.getResults();
			
			if (contractProducts != null) {
				if (contractProducts.size() > 0) {
					// With several matches the first returned row is used; the query has no ORDER
					// BY to fix which one that is.
					customerProductId = contractProducts.get(0).getId(); 
				}
			}
		} catch (Exception e) {
			RaLog.e(RSContractProdDBManager.class.getName(), e.getMessage(), e);
		}
		return customerProductId;
	}
}
