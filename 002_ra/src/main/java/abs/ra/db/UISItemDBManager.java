/*
 * Looks up UISItemDTO rows through ORMLite query builders and raw SQL, mostly limited to the
 * customer of the current stop as reported by RouteAssistantApp. Each query method catches its own
 * exceptions, logs them through RaLog and falls back to an empty list, null or false, so callers
 * never see the failure. existsUniqueItemServicesOnCurrentCustomer is a thin wrapper over
 * retrieveListOfUniqueItemService. existsUISItemForCurrentRoute uses StopDBManager, obtained from
 * DatabaseHelper, to build a subquery. The two ID-list methods return only primary keys and leave
 * loading the items to the caller.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StopDTO;
import abs.ra.dao.UISItemDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UISItemDBManager extends RaBaseDaoImpl <UISItemDTO, Long> {

	private final static String TAG = UISItemDBManager.class.getName();

	public UISItemDBManager(Class<UISItemDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public UISItemDBManager(ConnectionSource connectionSource,Class<UISItemDTO> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public boolean existsUniqueItemServicesOnCurrentCustomer(){
		List <UISItemDTO> list  = retrieveListOfUniqueItemService();
		return !list.isEmpty();
	}

	/**
	 * The list starts out empty, so a failed query returns an empty list rather than null.
	 */
	public List<UISItemDTO> retrieveListOfUniqueItemService(){
		List <UISItemDTO> list  = new ArrayList <UISItemDTO> ();
		try
		{
			// This loads every item of the current stop's customer, with no other filter.
			list = queryBuilder().where().eq("customerId", RouteAssistantApp.getCurrentStop().getCustomerID()).query();
		}
		catch (Exception error) {

			RaLog.e(TAG, error);
		}
		return list;
	}

	/**
	 * True when the current customer has at least one scanned item, meaning one with a non-null
	 * idCode, whose statusCode is not "1" and below "5", or whose serviceStatusCode is "21".
	 */
	public boolean existsUISItemNeedAction(){

		boolean isRFReady = false;
		UISItemDTO uisItemDTO = null;
		try
		{
			QueryBuilder <UISItemDTO, Long> qb = queryBuilder();
			Where <UISItemDTO, Long>  f = qb.where();

			f.eq("customerId", RouteAssistantApp.getCurrentStop().getCustomerID());
			// The ne/and/lt chain forms a single clause, which or joins with the serviceStatusCode
			// test. For example, status "3" passes the first branch, while status "1" passes only
			// when serviceStatusCode is "21".
			f.or(
					f.ne("statusCode", "1").and().lt("statusCode", "5"),
					f.eq("serviceStatusCode", "21")
					);
			f.isNotNull("idCode");
			// and(3) joins the three clauses added so far with AND: the customerId test, the or
			// group and the idCode test. Without it the clauses would not be combined into one
			// condition.
			f.and(3);
			uisItemDTO = qb.queryForFirst();
		}
		catch (Exception error) {
			RaLog.e(TAG, error);
		}
		if(uisItemDTO != null)
			isRFReady =true;
		return isRFReady;

	}

	/**
	 * Returns null when nothing matches, and also when the query throws.
	 */
	public UISItemDTO getUISForCurrentCustomer(String uisCodeScanned){
		UISItemDTO uisItemDTO = null;
		try
		{
			QueryBuilder <UISItemDTO, Long> qb = queryBuilder();
			Where <UISItemDTO, Long> f = qb.where();
			f.eq("customerId", RouteAssistantApp.getCurrentStop().getCustomerID());
			f.and().eq("idCode", uisCodeScanned);
			uisItemDTO = qb.queryForFirst();
		}catch (Exception e) {
			RaLog.e ( TAG,e );
		}
		return uisItemDTO;
	}

	/**
	 * An empty code returns false without querying. A null code still reaches the query.
	 */
	public boolean existsUISItemForCurrentRoute(String uisCodeScanned) {
		if ("".equals(uisCodeScanned)) {
			return false;
		}
		try {
			StopDBManager stopDBManager = DatabaseHelper.getInstance()
					.getStopDbMgr();
			QueryBuilder<StopDTO, Long> stopQueryBuilder = stopDBManager
					.queryBuilder();
			// The stop query selects only customerID, which lets it act as the IN subquery below,
			// giving every customer that has a stop on the current route.
			stopQueryBuilder.selectColumns("customerID");
			stopQueryBuilder.where().eq("routeDto_id",
					RouteAssistantApp.getCurrentRouteID());

			QueryBuilder<UISItemDTO, Long> uisQueryBuilder = queryBuilder();
			uisQueryBuilder.where().eq("idCode", uisCodeScanned).and()
					.in("customerId", stopQueryBuilder);

			UISItemDTO uisDTO = uisQueryBuilder.queryForFirst();

			return uisDTO != null;
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return false;
	}

	/**
	 * Returns the IDs of the customer's items for this product that are not tied to a transaction
	 * of type 853 or 854. Because of the left join, items with no transaction at all are kept.
	 */
	public List<Long> getQuantityIDsForCustomerProduct(long stopId, long customerId, CustomerProductDTO customerProductDTO) {
		if (customerProductDTO == null) {
			return new ArrayList<Long>();
		}
		List<Long> ids = new ArrayList<Long>();
		String query = "select distinct UISDTO.ID\n"
				+ "  from UISITEMDTO UISDTO\n" + "  join PRODUCTDTO PDTO\n"
				+ "    on UISDTO.PRODID = PDTO.ID\n" + "  join STOPDTO SDTO\n"
				+ "    on UISDTO.CUSTOMERID = SDTO.CUSTOMERID\n"
				+ "  join CUSTOMERPRODUCTDTO CDTO\n"
				+ "    on UISDTO.PRODID = CDTO.PRODUCTDTO_ID\n"
				+ "  left outer join TRANSACTIONDTO TDTO\n"
				+ "    on UISDTO.ID = TDTO.LONG16\n"
				+ " where UISDTO.CUSTOMERID = ?\n" // Customer ID
				+ "   and SDTO.ID = ?\n" // Stop ID
				+ "   and (TDTO.TYPE not in (?, ?) or TDTO.TYPE is null)\n"
				// Transaction type
				+ "   and UISDTO.PRODID = ?\n" // Product ID
				+ "   and (UISDTO.PLPCID = -1 or UISDTO.PLPCID = ?)"; // PLPC
		// ID
		List<String[]> results;
		try {
			// Every bind value is passed as a string. A PLPC id of -1 stored on an item matches
			// whatever PLPC the customer product has.
			results = queryRaw(query,
					new String[] { "" + customerId, "" + stopId,
							"" + 853,
							"" + 854,
							"" + customerProductDTO.getProductDTO().getId(),
							"" + customerProductDTO.getPlpc_id() }).getResults();
			for (String[] result : results) {
				if (result[0] != null) {
					// If parsing fails partway, the catch below returns an empty list rather than
					// the IDs collected so far.
					ids.add(Long.parseLong(result[0]));
				}
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
			return new ArrayList<Long>();
		}
		return ids;
	}

	/**
	 * Returns the IDs of the customer's items for this product whose idCode is still null, meaning
	 * no code has been scanned for them yet.
	 */
	public List<Long> getNewUISItemIDs(CustomerProductDTO customerProductDTO) {
		if (customerProductDTO == null) {
			return new ArrayList<Long>();
		}
		List<Long> ids = new ArrayList<Long>();
		try {
			QueryBuilder<UISItemDTO, Long> qb = queryBuilder();
			// Only getId is read from the results below.
			qb.selectColumns(new String[]{});
			Where<UISItemDTO, Long> whereClause = qb.where().eq(
					"customerId", customerProductDTO.getCustomer_id()).and().eq("prodId", customerProductDTO.getProductDTO().getId()).and().isNull("idCode");

			List<UISItemDTO> uisItemDTOs = whereClause.query();
			if (!uisItemDTOs.isEmpty()) {
				for (UISItemDTO uisItemDTO : uisItemDTOs) {
					ids.add(uisItemDTO.getId());
				}
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
			return new ArrayList<Long>();
		}
		return ids;
	}

}
