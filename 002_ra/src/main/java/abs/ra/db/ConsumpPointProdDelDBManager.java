/*
 * Reads and removes delivery rows that belong to consumption point products, keyed either by the
 * product stored as current in RouteAssistantApp or by explicit ids. getConsumpPointProdDelList
 * feeds getDeliveryQty, and getConsumpPointProdDelForDayNr feeds
 * deleteConsPointProdDelIfNewlyAdded. getSumOfDeliveryQty combines a raw SQL join with the
 * consumption point product manager taken from DatabaseHelper. Lookups log failures through RaLog
 * and return null, while the sum falls back to what it has reached.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumpPointProdDelDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.TransactionDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class ConsumpPointProdDelDBManager extends RaBaseDaoImpl<ConsumpPointProdDelDTO, Long>
{

	public ConsumpPointProdDelDBManager(Class<ConsumpPointProdDelDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public ConsumpPointProdDelDBManager(ConnectionSource connectionSource, Class<ConsumpPointProdDelDTO> dataClass)
		throws SQLException
	{
		super(connectionSource, dataClass);
	}

	/**
	 * This method returns a list of ConsumpPointProdDelDTO objects found for the
	 * current consumpPointProdId.
	 * 
	 * @return the deliveries, or null on error
	 */
	public List<ConsumpPointProdDelDTO> getConsumpPointProdDelList()
	{
		try
		{
			// The filter uses the foreign key column name, so the current consumption point
			// product id must be set before calling; every row for it comes back, in no set order.
			return queryForEq("consumptionPointProd_id", RouteAssistantApp.getCurrentConsumpPointProductId());
		}
		catch (Exception e)
		{
			RaLog.e(ConsumpPointProdDelDBManager.class.getName(), "", e);
			return null;
		}

	}

	/**
	 * Totals the delivered quantity over the consumption point products of one customer product
	 * and can leave out the current one. Rows with the current product's delivery frequency are
	 * filtered out whenever the consumption point product manager reports that it has more
	 * delivery frequencies.
	 */
	public int getSumOfDeliveryQty(long customerProductId, boolean excludeThisConsPointProd)
	{
		// Loaded before the try, because both optional filters below read its id and delivery
		// frequency.
		ConsumpPointProdDTO thisCPP = DatabaseHelper.getInstance().getConsumpPointProdDBManager()
				.queryForId(RouteAssistantApp.getCurrentConsumpPointProductId());
		boolean hasMoreDeliveryFreq = DatabaseHelper.getInstance().getConsumpPointProdDBManager()
				.hasConsumpPointProdMoreDeliveryFreq(thisCPP);

		int sum = 0;
		try
		{
			// The left join attaches at most the first transaction of the three bound types to
			// each consumption point product, so max(T.LONG8) is null when there is none. The two
			// optional filters are concatenated from numbers taken from thisCPP. The types and
			// customerProductId are bound parameters, and the three types are listed once for the
			// join and once for the subquery.
			GenericRawResults<String[]> rawResults = queryRaw("select sum(CONSDEL.QUANTITY), max(T.LONG8) \n" +
																	" from CONSUMPPOINTPRODDELDTO CONSDEL \n " +
																	"join CONSUMPPOINTPRODDTO C \n" +
																	" on CONSDEL.CONSUMPTIONPOINTPROD_ID = C.ID \n " +
															" left outer join TRANSACTIONDTO T\n" +
															"    on C.CUSTOMERPRODUCT_ID = T.CUSTOMERPRODUCT_ID\n" +
															"   and C.ID = T.CONSUMPPOINTPRODDTO_ID\n" +
															"   and (((T.TYPE = ? or T.TYPE = ? or T.TYPE = ?) and\n" +
															"       T.ID = (select T2.ID\n" +
															"                   from TRANSACTIONDTO T2\n" +
															"                  where (T2.TYPE = ? or T2.TYPE = ? or T2.TYPE = ?)\n" +
															"                    and T2.CONSUMPPOINTPRODDTO_ID = C.ID" +
															"                   limit 1)) or\n" +
															"       T.TYPE = null)\n" +
															" where C.CUSTOMERPRODUCT_ID = ?\n" +
															(excludeThisConsPointProd ? (" and C.ID != " + thisCPP.getId() + "\n") : "")  +
															(hasMoreDeliveryFreq ?
																		(" and CONSDEL.DELIVERYFREQ != " + thisCPP.getDeliveryFreq()
																		 + "\n") : "") +
															" group by C.ID\n",
																 	String.valueOf(505),
																 	String.valueOf(507),
																 	String.valueOf(506),
																 	String.valueOf(505),
																 	String.valueOf(507),
																 	String.valueOf(506),
																 	String.valueOf(customerProductId) );
			// The query groups by consumption point product, so the loop adds one value per
			// consumption point product.
			for (String[] resultArray : rawResults.getResults())
			{
				// A transaction value wins over the delivered quantity. For example, LONG8 value 12
				// and QUANTITY sum 30 give 12, and if both are null the result is 0.
				int qtyDel = resultArray[1] != null ? Integer.parseInt(resultArray[1]) :
										(resultArray[0] != null ? Integer.parseInt(resultArray[0]) : 0);
				sum = sum + qtyDel;
			}
		}
		catch (Exception e)
		{
			RaLog.e(ConsumpPointProdDelDBManager.class.getName(), e.getMessage(), e);
		}
		// On a failure the partial sum reached so far is returned, or 0 if the query itself
		// failed.
		return sum;
	}

	/**
	 * Returns the first delivery that matches both the consumption point product id and the day
	 * number, or null when none matches or the query fails.
	 */
	public ConsumpPointProdDelDTO getConsumpPointProdDelForDayNr(long consumpPointProdId, long dayNr)
	{
		try
		{
			QueryBuilder<ConsumpPointProdDelDTO, Long> queryBuilder = queryBuilder();
			Where<ConsumpPointProdDelDTO, Long> where = queryBuilder.where();
			where.eq("consumptionPointProd_id", consumpPointProdId) .and().eq("dayId", dayNr);
			return queryBuilder.queryForFirst();
		}
		catch (Exception e)
		{
			RaLog.e(ConsumpPointProdDelDBManager.class.getName(), "", e);
			return null;
		}

	}

	public void deleteConsPointProdDelIfNewlyAdded(TransactionDTO transactionDTO)
	{

		// The day number of the delivery comes from the transaction's long6 value.
		ConsumpPointProdDelDTO consumpPointProdDelDTO = getConsumpPointProdDelForDayNr(
																		transactionDTO.getConsumpPointProdDTO().getId(),
																		transactionDTO.getLong6());
		// plpdid is 0 if it is created in this route
		if (null != consumpPointProdDelDTO && consumpPointProdDelDTO.getPlpdId() == 0)
			DatabaseHelper.getInstance().getConsumpPointProdDelDBManager()
				.delete(consumpPointProdDelDTO);
	}

	/**
	 * Adds up quantity over the rows from getConsumpPointProdDelList. For example, deliveries of
	 * 4, 0 and 6 give 10, and no rows give 0.
	 */
	public int getDeliveryQty()
	{
		int result = 0;
		for (ConsumpPointProdDelDTO consumpPointProdDel : getConsumpPointProdDelList())
		{
			result = result + consumpPointProdDel.getQuantity();
		}
		return result;
	}

}
