/*
 * Maintains consumption point rows: every row can be marked inactive, the inactive ones can later
 * be deleted, and active rows are listed per customer or per department ordered by consPointNr.
 * Raw SQL reads the POV barcode of a stop's customer and finds consumption points that have no
 * product row for the current customer product, taking the current ids from RouteAssistantApp.
 * isConsumptionPointAlreadyPOVisited compares the stored barcode with a transaction found through
 * TransactionDBManager. Failures are logged and give null, false or no change.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.TransactionDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * This is the DB manager class for consumptionPoint
 * 
 */
public class ConsumptionPointDBManager extends RaBaseDaoImpl<ConsumptionPointDTO, Long>
{
	public static final String TAG = ConsumptionPointDBManager.class.getName();

	public ConsumptionPointDBManager(Class<ConsumptionPointDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public ConsumptionPointDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, ConsumptionPointDTO.class);
	}

	/**
	 * Marks all records as inactive.
	 * 
	 */
	public void inactivateAllRecords()
	{
		try
		{
			// No where clause is set, so the update touches every row, whether active or not.
			UpdateBuilder<ConsumptionPointDTO, Long> updateBuilder = this.updateBuilder();
			updateBuilder.updateColumnValue("activeYN", false);
			updateBuilder.update();
		}
		catch (Exception e)
		{
			RaLog.e(ConsumptionPointDBManager.class.getName(), "", e);
		}
	}

	/**
	 * Returns the POV-Barcode for the customer of the given stop
	 * 
	 * @param currentStopId
	 *            id of the current stop
	 * @return POV-barcode
	 */
	public String getPOVBarcode(long currentStopId)
	{
		String povBarcode = null;
		try
		{
			// Because of max() the query returns a single row, whose value is null when no barcode
			// is found, so povBarcode stays null in that case.
			String query = "select max(cp.POVBarcode) from ConsumptionPointDTO cp, " +
							"StopDTO st\n where cp.customerID = st.customerID\n" +
							"and st.id = ?";
			GenericRawResults<String[]> rawResults = queryRaw(query, String.valueOf(currentStopId));
			for (String[] resultArray : rawResults.getResults())
			{
				if (resultArray[0] != null)
				{
					povBarcode = resultArray[0];
				}
			}
		}
		catch (Exception e)
		{
			RaLog.e(ConsumptionPointDBManager.class.getName(), "", e);
		}
		return povBarcode;
	}

	/**
	 * If we have at least one transaction for this consumptionPoint, and the
	 * povbarcode of the transaction is equal, that means this consumption point
	 * has been already visited.
	 * 
	 * @return true if the current consumption point was already visited
	 */
	public boolean isConsumptionPointAlreadyPOVisited()
	{
		boolean result = false;
		try
		{
			TransactionDBManager transactionDBManager = DatabaseHelper.getInstance().getTransactionDBManager();
			// Looks up a transaction of the given type for the current stop and consumption point;
			// a null result leaves the answer false.
			TransactionDTO transaction = transactionDBManager.getTransactionsForConsPoint(
																RouteAssistantApp.getCurrentStopID(),
																220,
																RouteAssistantApp.getCurrentConsumptionPointID());

			ConsumptionPointDTO cp = queryForId(RouteAssistantApp.getCurrentConsumptionPointID());

			// The match is exact and case-sensitive, so a barcode that differs only in letter case
			// counts as not visited.
			if (transaction != null && cp != null &&
				transaction.getString1().equals(cp.getPovBarcode()))
			{
				result = true;
			}
		}
		catch (Exception e)
		{
			RaLog.e(TransactionDBManager.class.getName(), "", e);
		}
		return result;
	}

	/**
	 * This function deletes all inactive consumption points.
	 * 
	 */
	public void cleanRelatedConsPointsForRouteDeleted()
	{
		try
		{
			// ActiveYN is bound as "0", the stored form of the false value written by
			// inactivateAllRecords.
			String queryString = "delete from ConsumptionPointDTO" + " where ActiveYN = ?";
			updateRaw(queryString, "0");

		}
		catch (Exception e)
		{
			RaLog.e(CustomerProductDBManager.class.getName(), "", e);
		}
	}

	/**
	 * Get all ConsumptionPoints for each customer
	 * 
	 * @return List<ConsumptionPointDTO>
	 */
	public List<ConsumptionPointDTO> getAllConsumptionPointsPerCustomer(long customerID)
	{
		try
		{
			QueryBuilder<ConsumptionPointDTO, Long> queryBuilder = this.queryBuilder();
			// Inactive rows are left out, so after inactivateAllRecords this returns an empty list
			// until rows are active again.
			queryBuilder.where().eq("customerID", customerID).and().eq("activeYN", true);
			queryBuilder.orderBy("consPointNr", true);
			return queryBuilder.query();
		}
		catch (SQLException e)
		{
			RaLog.e(InvoiceDBManager.class.getName(), "", e);
		}
		catch (Exception e)
		{
			RaLog.e(InvoiceDBManager.class.getName(), "", e);
		}
		// Reached only after an exception, so callers get null rather than an empty list.
		return null;
	}

	/**
	 * Get all ConsumptionPoints for a department
	 * 
	 * @return List<ConsumptionPointDTO>
	 */
	public List<ConsumptionPointDTO> getAllConsumptionPointsPerDepartment(long departmentID)
	{
		try
		{
			QueryBuilder<ConsumptionPointDTO, Long> queryBuilder = this.queryBuilder();
			queryBuilder.where().eq("departmentID", departmentID).and().eq("activeYN", true);
			queryBuilder.orderBy("consPointNr", true);
			return queryBuilder.query();
		}
		catch (SQLException e)
		{
			RaLog.e(InvoiceDBManager.class.getName(), "", e);
		}
		catch (Exception e)
		{
			RaLog.e(InvoiceDBManager.class.getName(), "", e);
		}
		return null;
	}

	/**
	 * Method to get list of all consumption points for services days
	 * but without any products
	 */
	public List<ConsumptionPointDTO> getConsumptionPointsWithoutProducts()
	{
		try
		{
			// A point qualifies when it has no product row for the bound customer product and its
			// department has non-empty service days. IFNULL turns a missing department or null
			// service days into '', so such points are excluded. activeYN is not checked.
			String query = "select *\n" +
							"         from CONSUMPTIONPOINTDTO CP\n" +
							"        where CP.ID not in (select CPP.CONSUMPTIONPOINT_ID\n" +
							"                              from CONSUMPPOINTPRODDTO CPP\n" +
							"                             where CPP.CONSUMPTIONPOINT_ID = CP.ID\n" +
							"                               and CPP.CUSTOMERPRODUCT_ID = ?)\n" +
							"          and IFNULL((select DP.SERVICEDAYS\n" +
							"                from DEPARTMENTDTO DP\n" +
							"               where DP.ID = CP.DEPARTMENTID),\n" +
							"              '') <> ''\n" +
							"          and CP.CUSTOMERID = ?\n";
			// Ids are bound as strings in query order, the customer product first and then the
			// customer; the raw row mapper turns each row into a ConsumptionPointDTO.
			return queryRaw(query, getRawRowMapper(), RouteAssistantApp.getCurrentCustomerProductId() +"", RouteAssistantApp.getCurrentCustomerID() + "")
					.getResults();
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}

		return null;
	}

	public List<ConsumptionPointDTO> getConsumptionPointsForDepartmentCP(long departmentId)
	{
		try
		{
			// Uses the same product-absence test as getConsumptionPointsWithoutProducts, but
			// limits it to one department through the join and drops the service-day condition.
			String query = "select CP.*\n" +
							"         from CONSUMPTIONPOINTDTO CP, DEPARTMENTDTO D\n" +
							"        where CP.ID not in (select CPP.CONSUMPTIONPOINT_ID\n" +
							"                              from CONSUMPPOINTPRODDTO CPP\n" +
							"                             where CPP.CONSUMPTIONPOINT_ID = CP.ID\n" +
							"                               and CPP.CUSTOMERPRODUCT_ID = ?)\n" +
							"          and CP.DEPARTMENTID = D.ID\n" +
							"          and D.ID = ?\n" +
							"          and CP.CUSTOMERID = ?";

			// Bound in order: the current customer product, departmentId, then the current
			// customer.
			return queryRaw(query, getRawRowMapper(), RouteAssistantApp.getCurrentCustomerProductId() + "",
					departmentId + "", RouteAssistantApp.getCurrentCustomerID() + "").getResults();
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}

		return null;
	}
}
