/*
 * Reads wearer accountability data (quantities in and out) by joining accountability, wearer
 * inventory, wearer, department, customer, product and size tables, mostly through raw SQL. The
 * wearer and customer used in the filters come from RouteAssistantApp's current selection, or from
 * parameters passed by the caller. existsWearerAccountability answers a yes/no question for one of
 * three scopes. The list methods turn raw string rows into WearerAccountabilityInfo objects by
 * reading fixed column positions, so the order of columns in each SELECT must match its parsing
 * loop. Failures are logged, and whatever list has been built by then is returned.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.WearerAccountabilityDTO;
import abs.ra.dao.WearerAccountabilityInfo;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WearerAccountabilityDBManager extends
		RaBaseDaoImpl<WearerAccountabilityDTO, Long> {

	private static String TAG = WearerAccountabilityDBManager.class.getName();

	public WearerAccountabilityDBManager(Class<WearerAccountabilityDTO> dtoClass)
			throws SQLException {
		super(dtoClass);
	}

	public WearerAccountabilityDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, WearerAccountabilityDTO.class);
	}

	/**
	 * checks if wearer accountability exists on databases based on the
	 * parameters received
	 * 
	 * @param routeDTO
	 * @param wearerAccountabilityScreen
	 *            boolean true if screenType is Wearer Accountability
	 * @param srAccAccountabilityScreen
	 *            boolean true if screenType is RA Customer Accountability
	 * @return boolean true if wearer accountability exists, false otherwise
	 */
	public boolean existsWearerAccountability(RouteDTO routeDTO,
			boolean wearerAccountabilityScreen, boolean srAccAccountabilityScreen) {
		// Stays false unless one of the branches returns early, so false also covers the case
		// where no flag is set and routeDTO is null.
		boolean returnValue = false;
		try {
			List<String[]> results;
			// The flags are checked in order: the wearer screen wins over the customer screen, and
			// routeDTO is used only when both flags are false.
			if (wearerAccountabilityScreen) {
				final String QUERY_WEARER = "select count(*)\n"
						+ "  from " + "WEARERACCOUNTABILITYDTO WA, " + "\n"
						+ "       " + "WEARERINVENTORYDTO WI, " + "\n"
						+ "       " + "WEARERDTO W" + "\n" + " where WI."
						+ "WEARERINVENTORYID" + " = WA."
						+ "WEARERINVENTORYID" + "\n" + "   and WI."
						+ "WEARERDTO_ID" + " = W." + "ID" + "\n" + "   and W."
						+ "ID" + " = ?";
				results = queryRaw(QUERY_WEARER,
						new String[] { RouteAssistantApp.getCurrentWearerID()
								+ "" }).getResults();
				for (String[] result : results) {
					if (result[0] != null) {
						// count(*) returns one row, so the loop decides on that single value. For
						// example, "0" falls through to false and "2" returns true.
						if (Integer.parseInt(result[0]) > 0) {
							return true;
						}
					}
				}
			} else if (srAccAccountabilityScreen) {
				final String QUERY_CUSTOMER = "select count(*)\n"
						+ "  from WEARERACCOUNTABILITYDTO WA, WEARERINVENTORYDTO WI\n"
						+ " where WA.WEARERINVENTORYID = WI.WEARERINVENTORYID\n"
						+ "   and WI." + "CUSTOMERID" + " = ?";

				results = queryRaw(
						QUERY_CUSTOMER,
						new String[] { RouteAssistantApp
								.getCurrentCustomerID() + "" }).getResults();
				for (String[] result : results) {
					if (result[0] != null) {
						if (Integer.parseInt(result[0]) > 0) {
							return true;
						}
					}
				}
			} else if (routeDTO != null) {
				// Matches records for this route on its driving date. queryForFirst is enough to
				// tell whether any exist.
				QueryBuilder<WearerAccountabilityDTO, Long> qbWA = this
						.queryBuilder();
				qbWA.where().eq(
						"routeDto_id", routeDTO.getId()).and()
						.eq("deliveryDate",
								routeDTO.getDrivingDate());
				qbWA.join(DatabaseHelper.getInstance().getRouteDbMgr().queryBuilder());
				return qbWA.queryForFirst() == null ? false : true;
			}

		} catch (SQLException e) {
			RaLog.e(TAG, "", e);
		}
		return returnValue;

	}

	/**
	 * Totals QTYIN and QTYOUT per customer and department for the route's driving date. Columns 0
	 * to 5 are read by position below.
	 */
	public List<WearerAccountabilityInfo> getRouteAccCustomers(RouteDTO routeDTO) {
		List<WearerAccountabilityInfo> accounts = new ArrayList<WearerAccountabilityInfo>();
		try {
			List<String[]> results = queryRaw(
					"select C.ID,\n"
							+ "       C.CUSTOMERNAME,\n"
							+ "       C.CUSTOMERNUMBER,\n"
							+ "       DP.DEPARTMENTNUMBER,\n"
							+ "       sum(WA.QTYIN) QTYIN,\n"
							+ "       sum(WA.QTYOUT) QTYOUT\n"
							+ "  from WEARERACCOUNTABILITYDTO WA,\n"
							+ "       WEARERINVENTORYDTO WI,\n"
							+ "       WEARERDTO W,\n"
							+ "       DEPARTMENTDTO DP,\n"
							+ "       CUSTOMERDTO C\n"
							+ " where WA.WEARERINVENTORYID = WI.WEARERINVENTORYID\n"
							+ "   and WI.WEARERDTO_ID = W.ID\n"
							+ "   and W.DEPARTMENTID = DP.ID\n"
							+ "   and DP.CUSTOMER_ID = C.ID\n"
							+ "   and WA.DELIVERYDATE = ?\n"
							+ "   and WA.ROUTEDTO_ID = ?\n"
							+ " group by C.CUSTOMERNAME, C.CUSTOMERNUMBER, DP.DEPARTMENTNUMBER\n",
					new String[] { routeDTO.getDrivingDate() + "",
							routeDTO.getId() + "" }).getResults();
			for (String[] result : results) {
				WearerAccountabilityInfo account = new WearerAccountabilityInfo();
				account.setCustomerId(Long.parseLong(result[0]));
				account.setCustomerName(result[1]);
				account.setCustomerNumber(result[2]);
				account.setDepartmentNr(Long.parseLong(result[3]));
				account.setQtyIn(Integer.parseInt(result[4]));
				account.setQtyOut(Integer.parseInt(result[5]));
				accounts.add(account);
			}
		} catch (Exception e) {
			// An exception part way through the loop leaves the customers already added in the
			// returned list.
			RaLog.e(TAG, e.getMessage(), e);
		}
		return accounts;
	}

	public List<WearerAccountabilityInfo> getWearerAccountabilitiesForCustomerIdAndDepartmentId(
			long customerId, long departmentId) {
		List<WearerAccountabilityInfo> listWIA = new ArrayList<WearerAccountabilityInfo>();

		// A value of 2 adds adminNumber to both the SELECT and the ORDER BY, which shifts the
		// position of every later column.
		int wearerOrderBy = RouteAssistantApp
				.getIntegerConfigurationValue("RAWEARERSORTORDER");

		try {

			// With sort order 2, ordering by length first makes numeric-looking admin numbers sort
			// by value: for example, "9" (length 1) comes before "10" (length 2).
			List<String[]> resultsWIA = queryRaw(
					"select wDTO.id,        wDTO.wearerNumber, "
							+ (wearerOrderBy == 2 ? " wDTO.adminNumber, "
									: "")
							+ "       wDTO.fullName,        sum(waDTO.qtyIn),        sum(waDTO.qtyOut)"
							+ "    from WearerAccountabilityDTO waDTO,        WearerInventoryDTO wiDTO,        WearerDTO wDTO"
							+ " where waDTO.wearerInventoryID =  wiDTO.wearerInventoryID"
							+ "    and wiDTO.wearerDto_id = wDTO.id"
							+ "    and wDTO.customerID = ?"
							+ "    and wDTO.departmentID = ?"
							+ "  group by wDTO.wearerID, wDTO.wearerNumber, wDTO.fullName"
							+ "  order by "
							+ (wearerOrderBy == 2 ? "length(wDTO.adminNumber) asc,"
									+ " wDTO.adminNumber ASC, " : "")
							+ "wDTO.wearerNumber ASC",

					new String[] { customerId + " ", departmentId + " " })
					.getResults();

			for (String[] res : resultsWIA) {
				WearerAccountabilityInfo wia = new WearerAccountabilityInfo();
				wia.setWearerId(Long.parseLong(res[0]));
				wia.setWearerNumber(Integer.parseInt(res[1]));
				// index tracks the next column. With sort order 2, the columns are id,
				// wearerNumber, adminNumber, fullName, qtyIn, qtyOut at positions 0 to 5. Without
				// it, fullName is at 2, qtyIn at 3 and qtyOut at 4.
				int index = 2;
				if (wearerOrderBy == 2) {
					wia.setAdminNumber(res[index]);
					++index;
				}
				wia.setWearerFullName(res[index]);
				++index;
				wia.setQtyIn(Integer.parseInt(res[index]));
				++index;
				wia.setQtyOut(Integer.parseInt(res[index]));

				listWIA.add(wia);
			}

		}

		catch (Exception e) {

			RaLog.e(SizeDBManager.class.getName(), "", e);
		}

		return listWIA;

	}
	
	/**
	 * Lists each accountability record of the current wearer as a separate row, without summing.
	 * Rows are ordered by newest delivery date first, then by product code and size sequence.
	 */
	public List<WearerAccountabilityInfo> getWearerAccProducts() {
		List<WearerAccountabilityInfo> accounts = new ArrayList<WearerAccountabilityInfo>();
		try {
			List<String[]> results = queryRaw(
					"select P.ID,\n"
							+ "       P.PRODUCTDESCRIPTION,\n"
							+ "       P.PRODUCTCODE,\n"
							+ "       S.SIZEDESCRIPTION,\n"
							+ "       WA.QTYIN,\n"
							+ "       WA.QTYOUT,\n"
							+ "       WA.DELIVERYDATE\n"
							+ "  from WEARERACCOUNTABILITYDTO WA,\n"
							+ "       WEARERINVENTORYDTO WI,\n"
							+ "       PRODUCTDTO P,\n"
							+ "       SIZEDTO S,\n"
							+ "       PRODUCTSIZEDTO PS,\n"
							+ "       WEARERDTO W"
							+ " where WA.WEARERINVENTORYID = WI.WEARERINVENTORYID\n"
							+ "   and P.ID = WI.PRODUCTDTOID\n"
							+ "   and S.ID = WI.SIZEDTOID\n"
							+ "   and PS.PRODUCTDTO_ID = WI.PRODUCTDTOID\n"
							+ "   and PS.SIZEDTO_ID = WI.SIZEDTOID\n"
							+ "   and W.ID = WI.WEARERDTO_ID"
							+ "   and W.ID = ?\n"
							+ " order by WA.DELIVERYDATE desc, P.PRODUCTCODE asc, PS.SIZESEQUENCE asc",
					new String[] { RouteAssistantApp.getCurrentWearerID() + "" })
					.getResults();

			for (String[] result : results) {
				WearerAccountabilityInfo account = new WearerAccountabilityInfo();
				account.setProductId(Long.parseLong(result[0]));
				account.setProductDesc(result[1]);
				account.setProductCode(result[2]);
				account.setSize(result[3]);
				account.setQtyIn(Integer.parseInt(result[4]));
				account.setQtyOut(Integer.parseInt(result[5]));
				// DELIVERYDATE is parsed as a long, so the column must hold a numeric value.
				account.setDeliveryDate(Long.parseLong(result[6]));
				accounts.add(account);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		return accounts;
	}
}
