/*
 * ORMLite DAO over ConsumpPointProdDTO, the links between a customer product and its consumption
 * points. It works out circulating inventory and billing totals with hand-written SQL that joins
 * TRANSACTIONDTO for transaction types 505, 507 and 506. A point without such a transaction adds
 * its stored quantity. A point with one adds a column taken from its transactions instead. Several
 * queries exclude the app-wide current consumption point product when notCurrentOnly is set.
 * Errors are logged and give 0, false, or null for the list lookup.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConsumpPointProdDBManager extends
		RaBaseDaoImpl<ConsumpPointProdDTO, Long> {
	public static final String TAG = ConsumpPointProdDBManager.class.getName();

	public ConsumpPointProdDBManager(Class<ConsumpPointProdDTO> clazz)
			throws SQLException {
		super(clazz);
	}

	public ConsumpPointProdDBManager(ConnectionSource connectionSource,
			Class<ConsumpPointProdDTO> clazz) throws SQLException {
		super(connectionSource, clazz);
	}

	/**
	 * Returns the sum of the max or current circulating inventory of the
	 * consumption points of a customer product.
	 * 
	 * @param customerProductId
	 */
	public int getSumOfCircInventoryQty(long customerProductId,
			boolean isMaxInventory, boolean notCurrentOnly) {
		int sumCircInv = 0;
		try {
			StringBuilder sql = new StringBuilder();
			// The CTE finds the lowest delivery frequency for each consumption point, so only the
			// rows at that frequency count in the first branch.
			sql.append("with MINDELFREQ as");
			sql.append("\n");
			sql.append(" (select CONSUMPTIONPOINT_ID,");
			sql.append("\n");
			sql.append("         CUSTOMERPRODUCT_ID,");
			sql.append("\n");
			sql.append("         min(DELIVERYFREQ) MINDELFREQ");
			sql.append("\n");
			sql.append("    from CONSUMPPOINTPRODDTO");
			sql.append("\n");
			sql.append("   where CUSTOMERPRODUCT_ID = ?");
			sql.append("\n");
			// The current ID is concatenated into the text, not bound, so the number of ?
			// placeholders and the argument order below stay the same.
			if (notCurrentOnly) {
				sql.append(" and ID != " + RouteAssistantApp.getCurrentConsumpPointProductId() + "\n");
			}
			sql.append("   group by CONSUMPTIONPOINT_ID, CUSTOMERPRODUCT_ID)");
			sql.append("\n");
			// The first branch adds up the max or current inventory for points that have no
			// transaction of the three types. It returns one row per point.
			sql.append("select sum(");
			sql.append(isMaxInventory ? "CC.MAXCIRCINVENTORY"
					: "CC.CIRCINVENTORY");
			sql.append(")");
			sql.append("\n");
			sql.append("  from CONSUMPPOINTPRODDTO CC");
			sql.append("\n");
			sql.append("  join MINDELFREQ");
			sql.append("\n");
			sql.append("    on CC.CUSTOMERPRODUCT_ID = MINDELFREQ.CUSTOMERPRODUCT_ID");
			sql.append("\n");
			sql.append("   and CC.CONSUMPTIONPOINT_ID = MINDELFREQ.CONSUMPTIONPOINT_ID");
			sql.append("\n");
			sql.append("   and CC.DELIVERYFREQ = MINDELFREQ.MINDELFREQ");
			sql.append("\n");

			sql.append("   where CC.ID not in (select T.CONSUMPPOINTPRODDTO_ID from TRANSACTIONDTO T where (T.TYPE = ? or T.TYPE = ? or T.TYPE = ?))");
			sql.append("\n");
			sql.append("   group by CC.ID");
			sql.append("\n");
			// The second branch returns one row per point with the distinct sum of LONG11 from its
			// transactions. A point without transactions returns a null sum, which the loop below
			// skips.
			sql.append("union all");
			sql.append("\n");
			sql.append("select sum(distinct T.LONG11)");
			sql.append("\n");
			sql.append("  from CONSUMPPOINTPRODDTO CC");
			sql.append("\n");
			sql.append("  left outer join TRANSACTIONDTO T");
			sql.append("\n");
			sql.append("    on CC.CUSTOMERPRODUCT_ID = T.CUSTOMERPRODUCT_ID and");
			sql.append("\n");
			sql.append(" CC.ID = T.CONSUMPPOINTPRODDTO_ID and");
			sql.append("\n");
			sql.append(" ((T.TYPE = ? or T.TYPE = ? or T.TYPE = ?) or T.TYPE = null)");
			sql.append("\n");
			sql.append(" where CC.CUSTOMERPRODUCT_ID = ?");
			sql.append("\n");
			if (notCurrentOnly) {
				sql.append(" and CC.ID != " + RouteAssistantApp.getCurrentConsumpPointProductId() + "\n");
			}	
			sql.append("  group by CC.ID");
			sql.append("\n");
			// Placeholders are positional: customer product for the CTE, the three types for NOT
			// IN, the three types for the join, and the customer product for the last WHERE. This
			// order must match the SQL text.
			GenericRawResults<String[]> results = queryRaw(
					sql.toString(),
					String.valueOf(customerProductId),
					String.valueOf(505),
					String.valueOf(507),
					String.valueOf(506),
					String.valueOf(505),
					String.valueOf(507),
					String.valueOf(506),
					String.valueOf(customerProductId));

			// The Java loop adds up every row from both branches. First-branch rows of 4 and 6
			// plus a second-branch 3 give 13.
			for (String[] result : results.getResults()) {
				if (result != null && result[0] != null) {
					sumCircInv += Integer.parseInt(result[0]);
				}
			}
		} catch (Exception e) {
			RaLog.e(ConsumpPointProdDBManager.class.getName(), "", e);
		}
		return sumCircInv;
	}

	/**
	 * Return the sum of billing quantity purchased of products for a specific
	 * customer product..
	 * 
	 * @param customerProductId
	 */
	public int getSumOfBillingQty(long customerProductId, boolean notCurrentOnly) {
		int sumUsedCashLimit = 0;
		try {
			StringBuilder sql = new StringBuilder();
			// For each group it returns the billing quantity sum and the LONG13 sum from the
			// matching transaction.
			sql.append("select sum(C.BILLINGQTY), sum(T.LONG13)");
			sql.append("\n");
			sql.append("  from CONSUMPPOINTPRODDTO C");
			sql.append("\n");
			sql.append("  left outer join TRANSACTIONDTO T");
			sql.append("\n");
			sql.append("    on C.CUSTOMERPRODUCT_ID = T.CUSTOMERPRODUCT_ID");
			sql.append("\n");
			sql.append("   and C.ID = T.CONSUMPPOINTPRODDTO_ID");
			sql.append("\n");
			sql.append("   and (((T.TYPE = ? or T.TYPE = ? or T.TYPE = ?) and");
			sql.append("\n");
			// The limit 1 subquery keeps only one transaction per point, so repeated
			// transactions are not counted twice.
			sql.append("       T.ID = (select T2.ID");
			sql.append("\n");
			sql.append("                   from TRANSACTIONDTO T2");
			sql.append("\n");
			sql.append("                  where (T2.TYPE = ? or T2.TYPE = ? or T2.TYPE = ?)");
			sql.append("\n");
			sql.append("                    and T2.CONSUMPPOINTPRODDTO_ID = C.ID");
			sql.append("\n");
			sql.append("                 limit 1)) or");
			sql.append("\n");
			sql.append("       T.TYPE = null)");
			sql.append("\n");
			sql.append(" where C.CUSTOMERPRODUCT_ID = ?");
			sql.append("\n");
			if (notCurrentOnly) {
				sql.append(" and C.ID != " + RouteAssistantApp.getCurrentConsumpPointProductId() + "\n");
			}			
			// Points with no matching transaction have a null transaction ID, so they all fall
			// into one group whose LONG13 sum is null.
			sql.append(" group by T.CONSUMPPOINTPRODDTO_ID;");

			// Seven placeholders, in order: the three types for the join, the three for the limit
			// 1 subquery, then the customer product.
			GenericRawResults<String[]> results = queryRaw(
					sql.toString(),
					String.valueOf(505),
					String.valueOf(507),
					String.valueOf(506),
					String.valueOf(505),
					String.valueOf(507),
					String.valueOf(506),
					String.valueOf(customerProductId));

			// A group uses its transaction LONG13 sum when there is one and the stored billing
			// quantity otherwise. A group with LONG13 12 and the no-transaction group with billing
			// 5 give 17.
			for (String[] result : results.getResults()) {
				if (result[1] != null) {
					sumUsedCashLimit += Integer.parseInt(result[1]);
				} else {
					sumUsedCashLimit += Integer.parseInt(result[0]);
				}

			}
		} catch (Exception e) {
			RaLog.e(ConsumpPointProdDBManager.class.getName(), "", e);
		}

		return sumUsedCashLimit;
	}

	/**
	 * Same two-branch layout as the circulating inventory query, except it sums BILLINGQTY for
	 * points without transactions and LONG8 for points with them.
	 */
	public int getSumOfBillingQtyForSales(long customerProductId,
			boolean notCurrentOnly) {
		int sumOfCasesSold = 0;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("with MINDELFREQ as");
			sql.append("\n");
			sql.append(" (select CONSUMPTIONPOINT_ID,");
			sql.append("\n");
			sql.append("         CUSTOMERPRODUCT_ID,");
			sql.append("\n");
			sql.append("         min(DELIVERYFREQ) MINDELFREQ");
			sql.append("\n");
			sql.append("    from CONSUMPPOINTPRODDTO");
			sql.append("\n");
			sql.append("   where CUSTOMERPRODUCT_ID = ?");
			sql.append("\n");
			if (notCurrentOnly) {
				sql.append(" and ID != " + RouteAssistantApp.getCurrentConsumpPointProductId() + "\n");
			}
			sql.append("   group by CONSUMPTIONPOINT_ID, CUSTOMERPRODUCT_ID)");
			sql.append("\n");
			sql.append("select sum(CC.BILLINGQTY)");
			sql.append("\n");
			sql.append("  from CONSUMPPOINTPRODDTO CC");
			sql.append("\n");
			sql.append("  join MINDELFREQ");
			sql.append("\n");
			sql.append("    on CC.CUSTOMERPRODUCT_ID = MINDELFREQ.CUSTOMERPRODUCT_ID");
			sql.append("\n");
			sql.append("   and CC.CONSUMPTIONPOINT_ID = MINDELFREQ.CONSUMPTIONPOINT_ID");
			sql.append("\n");
			sql.append("   and CC.DELIVERYFREQ = MINDELFREQ.MINDELFREQ");
			sql.append("\n");
			sql.append("   where CC.ID not in (select T.CONSUMPPOINTPRODDTO_ID from TRANSACTIONDTO T where (T.TYPE = ? or T.TYPE = ? or T.TYPE = ?))");
			sql.append("\n");
			sql.append("   group by CC.ID");
			sql.append("\n");
			sql.append("union all");
			sql.append("\n");
			sql.append("select sum(distinct T.LONG8)");
			sql.append("\n");
			sql.append("  from CONSUMPPOINTPRODDTO CC");
			sql.append("\n");
			sql.append("  left outer join TRANSACTIONDTO T");
			sql.append("\n");
			sql.append("    on CC.CUSTOMERPRODUCT_ID = T.CUSTOMERPRODUCT_ID and");
			sql.append("\n");
			sql.append(" CC.ID = T.CONSUMPPOINTPRODDTO_ID and");
			sql.append("\n");
			sql.append(" ((T.TYPE = ? or T.TYPE = ? or T.TYPE = ?) or T.TYPE = null)");
			sql.append("\n");
			sql.append(" where CC.CUSTOMERPRODUCT_ID = ?");
			sql.append("\n");
			if (notCurrentOnly) {
				sql.append(" and CC.ID != " + RouteAssistantApp.getCurrentConsumpPointProductId() + "\n");
			}	
			// Grouping by LONG6 as well gives one row for each distinct LONG6 value per point.
			// Each row's distinct LONG8 sum is then added up in Java.
			sql.append(" group by CC.ID, T.LONG6");
			sql.append("\n");

			// Uses the same parameter order as getSumOfCircInventoryQty, because the placeholders
			// sit in the same places.
			GenericRawResults<String[]> results = queryRaw(
					sql.toString(),
					String.valueOf(customerProductId),
					String.valueOf(505),
					String.valueOf(507),
					String.valueOf(506),
					String.valueOf(505),
					String.valueOf(507),
					String.valueOf(506),
					String.valueOf(customerProductId));

			for (String[] result : results.getResults()) {
				if (result != null && result[0] != null) {
					sumOfCasesSold += Integer.parseInt(result[0]);
				}
			}
		} catch (Exception e) {
			RaLog.e(ConsumpPointProdDBManager.class.getName(), "", e);
		}
		return sumOfCasesSold;
	}
	/**
	 * Return the consumption point products of the current customer product.
	 * 
	 * @return the list of consumption point products, or null if an exception occurred
	 */
	public List<ConsumpPointProdDTO> getConsumptionPointProducts() {
		List<ConsumpPointProdDTO> results = null;
		try {
			// The filter comes from the app-wide current customer product, so that ID has to be
			// set before this is called.
			long customerProductId = RouteAssistantApp.getCurrentCustomerProductId();
			results = queryForEq("customerProduct_id", customerProductId);
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		return results;
	}

	/**
	 * Returns true when at least one point of the customer product has no transaction linked to
	 * it.
	 */
	public boolean existsOtherConsumptionPointsWithoutTransaction(
			long customerProductId) {
		List<String[]> results = new ArrayList<String[]>();
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select 1");
			sql.append("\n");
			sql.append("  from CONSUMPPOINTPRODDTO CPP");
			sql.append("\n");
			sql.append(" where CPP.CUSTOMERPRODUCT_ID = ?");
			sql.append("\n");
			// The subquery collects the IDs of points that have a transaction for the same
			// customer product. Any point outside that set yields a row.
			sql.append("   and CPP.ID not in");
			sql.append("\n");
			sql.append("       (select CPP2.ID");
			sql.append("\n");
			sql.append("          from CONSUMPPOINTPRODDTO CPP2, TRANSACTIONDTO T");
			sql.append("\n");
			sql.append("         where CPP2.CUSTOMERPRODUCT_ID = T.CUSTOMERPRODUCT_ID");
			sql.append("\n");
			sql.append("           and CPP2.CUSTOMERPRODUCT_ID = ?");
			sql.append("\n");
			sql.append("           and CPP2.ID = T.CONSUMPPOINTPRODDTO_ID)");
			GenericRawResults<String[]> arr = queryRaw(
					sql.toString(),
					new String [] {String.valueOf(customerProductId), String.valueOf(customerProductId)});
			
			results = arr.getResults();

		} catch (Exception e) {
			RaLog.e(ConsumpPointProdDBManager.class.getName(), "", e);
		}
		// results starts as an empty list, so a failed query returns false instead of throwing.
		return !results.isEmpty();
	}
	
	
	/**
	 * Counts the rows that share this row's customer product and consumption point. More than one
	 * row means the same point is set up with more than one delivery frequency.
	 */
	public boolean hasConsumpPointProdMoreDeliveryFreq(ConsumpPointProdDTO consumpPointprod){
		try{
			QueryBuilder<ConsumpPointProdDTO, Long> query = queryBuilder();
			Where<ConsumpPointProdDTO, Long> queryWhere = query.where();
			queryWhere.eq("customerProduct_id", consumpPointprod.getCustomerProduct()).and().eq("consumptionPoint_id", consumpPointprod.getConsumptionPoint());
			List<?> results = query.query();
			// The row passed in is part of the count, so a size of 2 or more means at least one
			// other row. An error or a single row returns false.
			if(results != null && results.size() > 1){
				return true;
			}
		}catch(Exception e){
			RaLog.e(TAG, "", e);
		}		
		return false;
	}
}
