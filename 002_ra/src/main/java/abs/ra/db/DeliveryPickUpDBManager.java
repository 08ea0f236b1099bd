/*
 * Reads and clears delivery/pickup rows for the route app. It runs raw SQL through the ORMLite DAO
 * this class extends and turns each String[] result row into DTOs, counts or flags. Most queries
 * join a stop's delivery/pickup rows to consumption points, customer products, stops and
 * transactions. A row counts as done when a transaction of a bound type on the same stop has LONG1
 * equal to the row id. Several methods read the current route, stop, delivery point or consumption
 * point from RouteAssistantApp, so that state must be set before they are called. The query
 * methods catch every exception, log it through RaLog and return their default or the rows built
 * so far.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DeliveryPickUpDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.DeliveryProduct;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.GarmentDeliveryProduct;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DAO for DeliveryPickUpDTO keyed by a Long id; it adds report-style raw queries on top of the
 * inherited RaBaseDaoImpl operations.
 */
public class DeliveryPickUpDBManager extends RaBaseDaoImpl<DeliveryPickUpDTO,Long> {
	/**
	 * Log tag: the fully qualified class name.
	 */
	public static final String TAG = DeliveryPickUpDBManager.class.getName();

	/**
	 * Builds the DAO from the entity class alone, passing it to RaBaseDaoImpl.
	 */
	public DeliveryPickUpDBManager(Class<DeliveryPickUpDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Builds the DAO on the given connection source, always for DeliveryPickUpDTO.
	 */
	public DeliveryPickUpDBManager(ConnectionSource connectionSource)
	throws SQLException {
		super(connectionSource, DeliveryPickUpDTO.class);
	}
	
	/**
	 * Lists the delivery points that have qualifying delivery/pickup rows on the stop, ordered by
	 * code. Each point gets a status from how many of its rows are done: 0 when none are, 1 when
	 * some are, 2 when all are. For example, 3 rows with 1 matching transaction give 1 < 3, so
	 * status 1. A row qualifies only if its customer product has CONFIRMONPDAYN equal to the bound
	 * value, or its consumption point has a non-empty POV barcode.
	 */
	public List<DeliveryPointDTO> getDeliveryPointsAndStatus(long stopID) {
		List<DeliveryPointDTO> result = new ArrayList<DeliveryPointDTO>();
		try {
			String sql = " select DELP.ID," + "\n" +
						 "        DELP.DELIVERYPOINTCODE," + "\n" +
						 "        DELP.DELIVERYPOINTDESCRIPTION," + "\n" +
						 "        case" + "\n" +
						 "          when X.DONEPRODUCTROWS = 0 then" + "\n" +
						 "           0" + "\n" +
						 "          else" + "\n" +
						 "           case" + "\n" +
						 "             when X.DONEPRODUCTROWS < X.TOTALPRODUCTROWS then" + "\n" +
						 "              1" + "\n" +
						 "             else" + "\n" +
						 "              2" + "\n" +
						 "           end" + "\n" +
						 "        end STATUS" + "\n" +
						 "   from (select DP.ID," + "\n" +
						 "                count(*) as TOTALPRODUCTROWS," + "\n" +
						 "                sum(case" + "\n" +
						 "                      when TR.LONG1 is not null then" + "\n" +
						 "                       1" + "\n" +
						 "                      else" + "\n" +
						 "                       0" + "\n" +
						 "                    end) DONEPRODUCTROWS" + "\n" +
						 "           from DELIVERYPICKUPDTO D" + "\n" +
						 "           join CONSUMPTIONPOINTDTO CP" + "\n" +
						 "             on CP.ID = D.CONSPOINT_ID" + "\n" +
						 "           join DELIVERYPOINTDTO DP" + "\n" +
						 "             on DP.ID = CP.DELIVERYPOINTID" + "\n" +
						 "           left outer join CUSTOMERPRODUCTDTO C" + "\n" +
						 "             on (C.CUSTOMER_ID = CP.CUSTOMERID and" + "\n" +
						 "                C.PRODUCTDTO_ID = D.PRODUCT_ID and C.SIZEDTO_ID = D.SIZE_ID and" + "\n" +
						 "                C.FINISHINGMETHODDTO_ID = D.FINMETHOD_ID)" + "\n" +
						 "           left outer join TRANSACTIONDTO TR" + "\n" +
						 "             on (TR.STOP_ID = D.STOP_ID and TR.TYPE = ? and TR.LONG1 = D.ID)" + "\n" +
						 "          where (C.CONFIRMONPDAYN = ? or IFNULL(CP.POVBARCODE, '') <> '')" + "\n" +
						 "            and D.STOP_ID = ?" + "\n" +
						 "          group by DP.ID) X" + "\n" +
						 "   join DELIVERYPOINTDTO DELP" + "\n" +
						 "     on DELP.ID = X.ID" + "\n" +
						 "  order by DELP.DELIVERYPOINTCODE" + "\n";
						 
			// Bound in placeholder order: 400 as the transaction type, 1 as CONFIRMONPDAYN, then
			// the stop id. Editing the SQL's placeholders requires keeping this argument order.
			GenericRawResults<String[]> rawResults = queryRaw(sql
					, String.valueOf(400)
					, String.valueOf(1)
					, String.valueOf(stopID));
			
			// Columns arrive as strings in select order: id, code, description, status. A parse
			// failure ends the loop, and the list built up to that row is still returned.
			List<String[]> results = rawResults.getResults();
			for(String[] row : results){				
				DeliveryPointDTO c = new DeliveryPointDTO();
				c.setDeliveryPointID(Long.parseLong(row[0]));
				c.setDeliveryPointCode(row[1]);
				c.setDeliveryPointDescription(row[2]);
				c.setStatus(Integer.parseInt(row[3]));
				result.add(c);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		
		return result;
	}
	
	/**
	 * Same check with the transaction filter on, so rows already confirmed by a transaction do not
	 * count.
	 */
	public boolean existProductsToConfirm(long stopID){
		return existProductsToConfirm(stopID, true);
	}
	
	/**
	 * Returns true when the stop has at least one row whose customer product needs confirmation
	 * (CONFIRMONPDAYN bound to 1) and whose DATEINACTIVE is null or not before the current route's
	 * driving date. With isTransactionExists true, rows that already have a type 400 transaction
	 * on the stop are excluded. With it false, done rows count too. "limit 1" stops the query at
	 * the first match.
	 */
	public boolean existProductsToConfirm(long stopID, boolean isTransactionExists) {
		boolean result = false;
		List<String[]> results = null;
		RouteDTO currentRoute = RouteAssistantApp.getCurrentRoute();
		
		try {
			String sql = "select 1\n" +
						 "  from DELIVERYPICKUPDTO D, CUSTOMERPRODUCTDTO C, STOPDTO S\n" +
						 " where C.CUSTOMER_ID = S.CUSTOMERID\n" +
						 "   and C.PRODUCTDTO_ID = D.PRODUCT_ID\n" +
						 "   and C.SIZEDTO_ID = D.SIZE_ID\n" +
						 "   and C.FINISHINGMETHODDTO_ID = D.FINMETHOD_ID\n" +
						 "   and C.CONFIRMONPDAYN = ?\n" +
						 "   and S.ORIGINAL_ID = D.STOP_ID\n" +
						 "   and D.STOP_ID = ?\n"+
						 "   and (C.DATEINACTIVE is null or C.DATEINACTIVE >= ?)"+
						 (isTransactionExists?
						 " and not exists (select 1" + "\n" +
						 "          from TRANSACTIONDTO T" + "\n" +
						 "         where T.STOP_ID = ?" + "\n" +
						 "           and T.TYPE = ?" + "\n" +
						 "           and T.LONG1 = D.ID)" : "")
						 +" limit 1";
			
			// The argument array must match the placeholders: three for the base query, or five
			// when the not exists clause is appended. In the five-argument form the stop id is
			// bound twice.
			String[] args = isTransactionExists
					? new String[]{String.valueOf(1), String.valueOf(stopID), String.valueOf(currentRoute.getDrivingDate()),
							String.valueOf(stopID), String.valueOf(400)}
					: new String[]{String.valueOf(1), String.valueOf(stopID), String.valueOf(currentRoute.getDrivingDate())};
			GenericRawResults<String[]> rawResults = queryRaw(sql, args);
						 
			results = rawResults.getResults();
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		
		// A failed query leaves results null; that and an empty list both give false.
		if(results!= null && results.size() > 0){
			result = true;
		}
		
		return result;
	}
	/**
	 * Lists the consumption points of one delivery point on the stop, each with its department.
	 * Each point gets the same 0/1/2 done status as getDeliveryPointsAndStatus, but rows are
	 * grouped by consumption point instead of delivery point. Results are ordered by department
	 * number, then by consumption point number.
	 */
	public List<ConsumptionPointDTO> getDepartmentConsPointAndStatus(long stopID, long deliveryPointID) {
		List<ConsumptionPointDTO> result = new ArrayList<ConsumptionPointDTO>();
		try {
			String sql = "select CP2.ID," + "\n" +
						 "       DP.ID," + "\n" +
						 "       DP.DEPARTMENTNUMBER," + "\n" +
						 "       DP.DEPARTMENTDESCRIPTION," + "\n" +
						 "       CP2.CONSPOINTNR," + "\n" +
						 "       CP2.CONSPOINTDESCRIPTION," + "\n" +
						 "       CP2.POVBARCODE," + "\n" +
						 "       CP2.DRIVERINSTRUCTION," + "\n" +
						 "       case" + "\n" +
						 "         when X.DONEPRODUCTROWS = 0 then" + "\n" +
						 "          0" + "\n" +
						 "         else" + "\n" +
						 "          case" + "\n" +
						 "            when X.DONEPRODUCTROWS < X.TOTALPRODUCTROWS then" + "\n" +
						 "             1" + "\n" +
						 "            else" + "\n" +
						 "             2" + "\n" +
						 "          end" + "\n" +
						 "       end STATUS" + "\n" +
						 "  from (select D.CONSPOINT_ID," + "\n" +
						 "               count(*) TOTALPRODUCTROWS," + "\n" +
						 "               sum(case" + "\n" +
						 "                     when TR.LONG1 is not null then" + "\n" +
						 "                      1" + "\n" +
						 "                     else" + "\n" +
						 "                      0" + "\n" +
						 "                   end) DONEPRODUCTROWS" + "\n" +
						 "          from DELIVERYPICKUPDTO D" + "\n" +
						 "          join CONSUMPTIONPOINTDTO CP" + "\n" +
						 "            on CP.ID = D.CONSPOINT_ID" + "\n" +
						 "          left outer join CUSTOMERPRODUCTDTO C" + "\n" +
						 "            on (C.CUSTOMER_ID = CP.CUSTOMERID and" + "\n" +
						 "               C.PRODUCTDTO_ID = D.PRODUCT_ID and C.SIZEDTO_ID = D.SIZE_ID and" + "\n" +
						 "               C.FINISHINGMETHODDTO_ID = D.FINMETHOD_ID)" + "\n" +
						 "          left outer join TRANSACTIONDTO TR" + "\n" +
						 "            on (TR.STOP_ID = D.STOP_ID and TR.TYPE = ? and TR.LONG1 = D.ID)" + "\n" +
						 "         where CP.DELIVERYPOINTID = ?" + "\n" +
						 "           and (C.CONFIRMONPDAYN = ? or IFNULL(CP.POVBARCODE, '') <> '')" + "\n" +
						 "           and D.STOP_ID = ?" + "\n" +
						 "         group by D.CONSPOINT_ID) X" + "\n" +
						 "  join CONSUMPTIONPOINTDTO CP2" + "\n" +
						 "    on CP2.ID = X.CONSPOINT_ID" + "\n" +
						 "  join DEPARTMENTDTO DP" + "\n" +
						 "    on DP.ID = CP2.DEPARTMENTID" + "\n" +
						 " order by DP.DEPARTMENTNUMBER, CP2.CONSPOINTNR";
			
			// Placeholders in order: 400 as the transaction type, the delivery point id, 1 for
			// CONFIRMONPDAYN, then the stop id.
			GenericRawResults<String[]> rawResults = queryRaw(sql
					, String.valueOf(400)
					, String.valueOf(deliveryPointID)
					, String.valueOf(1)
					, String.valueOf(stopID));
			
			// Nine string columns per row: consumption point id, department id, number and
			// description, point number, description, POV barcode, driver instruction and status.
			List<String[]> results = rawResults.getResults();
			for(String[] row : results){				
				ConsumptionPointDTO c = new ConsumptionPointDTO();
				c.setId(Long.parseLong(row[0]));
				
				// Only the department's id, number and description are filled, and the consumption
				// point holds this partial department.
				DepartmentDTO d = new DepartmentDTO(Long.parseLong(row[1]));
				d.setDepartmentNumber(Long.parseLong(row[2]));
				d.setDepartmentDescription(row[3]);
				c.setDepartment(d);
				c.setConsPointNumber(Long.parseLong(row[4]));
				c.setConsPointDescription(row[5]);
				c.setPovBarcode(row[6]);
				c.setDriverInstruction(row[7]);
				c.setStatus(Integer.parseInt(row[8]));
				result.add(c);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		
		return result;
	}
	/**
	 * Counts the distinct delivery points reached through the consumption points of the stop's
	 * rows. Returns -1 only if the query fails; count() always yields one row, so success gives 0
	 * or more.
	 */
	public long countOfDeliveryPoints(long stopID) {
		long countDeliveryPoints = -1;
		
		try {
			String sql = "select count(distinct c.deliveryPointID) nrDeliveryPoints" + "\n" +
						 "from DeliveryPickUpDTO d," + "\n" +
						 "ConsumptionPointDTO c" + "\n" +
						 "where c.id = d.conspoint_id" + "\n" +
						 "and d.stop_id = ?";
			
			GenericRawResults<String[]> rawResults = queryRaw(sql, new String[]{String.valueOf(stopID)});
			
			List<String[]> results = rawResults.getResults();
			for(String[] row : results){
				// The count is parsed with Integer.parseInt and widened to long.
				if(row[0] != null)
					countDeliveryPoints = Integer.parseInt(row[0]);
			}
		} catch (Exception e) {
			RaLog.e(DeliveryPickUpDBManager.class.getName(), "", e);
		}
		
		return countDeliveryPoints;
	}
	
	/**
	 * Count of consumption points on a stop, optionally limited to the current delivery point.
	 */
	public long countOfConsumptionPoints(long stopID, boolean currentDeliveryPoint) {
		// Stays -1 if the query fails; otherwise count() yields a single row holding 0 or more.
		long countConsumptionPoints = -1;
		
		try {
			String sql = "select count(distinct d.consPoint_id) nrConsPoints" + "\n" +
					 "from DeliveryPickUpDTO d," + "\n" +
					 "ConsumptionPointDTO c" + "\n" +
					 "where c.id = d.conspoint_id" + "\n" +
					 "and d.stop_id = ?";
			String[] args = null;
			// With currentDeliveryPoint set, the delivery point id comes from RouteAssistantApp.
			// Its placeholder is appended after the stop id, so the argument order matches the
			// SQL.
			if(currentDeliveryPoint){
				sql += " and c.deliveryPointID = ?";
				args = new String[]{String.valueOf(stopID), String.valueOf(RouteAssistantApp.getCurrentDeliveryPointID())};
			}else{
				args = new String[]{String.valueOf(stopID)};
			}
			GenericRawResults<String[]> rawResults = queryRaw(sql, args);
			
			List<String[]> results = rawResults.getResults();
			for(String[] row : results){
				if(row[0] != null)
					countConsumptionPoints = Integer.parseInt(row[0]);
			}
		} catch (Exception e) {
			RaLog.e(DeliveryPickUpDBManager.class.getName(), "", e);
		}
		
		return countConsumptionPoints;
	}
	/**
	 * Get Customer pov's on one stop
	 */
	public long sumOfConsumptionPointWithPOV(long stopID, boolean currentDeliveryPoint) {
		// The result is -1 on failure, and also when the stop has no rows, because sum over no
		// rows yields null and the null check keeps the default. The sum counts delivery/pickup
		// rows, not distinct points. For example, three rows, two of them on consumption points
		// with a barcode, give 2.
		long countPOV= -1;
		
		try {
			String sql = "select sum(case when ifnull(c.POVBarcode, '') <> '' then" + "\n" +
					 	 "              1" + "\n" +
					 	 "             else" + "\n" +
					 	 "              0" + "\n" +
					 	 "           end) nrConsPointsWithPOV" + "\n" +
					 	 "  from DeliveryPickUpDTO d, ConsumptionPointDTO c" + "\n" +
					 	 " where c.id = d.consPoint_id" + "\n" +
					 	 "   and d.stop_id = ?" + "\n";
			String[] args = null;
			// The delivery point filter is appended to the end of the SQL, so its argument goes
			// last.
			if(currentDeliveryPoint){
				sql += " and c.deliveryPointID = ?";
				args = new String[]{String.valueOf(stopID), String.valueOf(RouteAssistantApp.getCurrentDeliveryPointID())};
			}else{
				args = new String[]{String.valueOf(stopID)};
			}
			GenericRawResults<String[]> rawResults = queryRaw(sql, args);
			
			List<String[]> results = rawResults.getResults();
			for(String[] row : results){
				if(row[0] != null)
					countPOV = Integer.parseInt(row[0]);
			}
		} catch (Exception e) {
			RaLog.e(DeliveryPickUpDBManager.class.getName(), "", e);
		}
		
		return countPOV;
	}
	
	/**
	 * Lists the rows of the current consumption point on the stop; that id comes from
	 * RouteAssistantApp, not from a parameter. Code and description come from the customer product
	 * when its custom value is non-empty, otherwise from the product. The where conditions on C
	 * keep only rows with a customer product where CONFIRMONPDAYN = 1 and not inactive before the
	 * driving date, despite the outer join. The left-joined type 400 transaction supplies the
	 * transaction id and actual quantities.
	 */
	public List<DeliveryProduct> getDeliveryPickProducts(long stopID) {
		List<DeliveryProduct> result = new ArrayList<DeliveryProduct>();
		RouteDTO currentRoute = RouteAssistantApp.getCurrentRoute();
		
		try {
			String query = "select distinct D.ID," + "\n" +
					 	   "                (case" + "\n" +
					 	   "                  when IFNULL(C.CUSTOMCODE, '') = '' then" + "\n" +
					 	   "                   P.PRODUCTCODE" + "\n" +
					 	   "                  else" + "\n" +
					 	   "                   C.CUSTOMCODE" + "\n" +
					 	   "                end) PRODUCTCODE," + "\n" +
					 	   "                (case" + "\n" +
					 	   "                  when IFNULL(C.CUSTOMDESCRIPTION, '') = '' then" + "\n" +
					 	   "                   P.PRODUCTDESCRIPTION" + "\n" +
					 	   "                  else" + "\n" +
					 	   "                   C.CUSTOMDESCRIPTION" + "\n" +
					 	   "                end) PRODUCTDESCRIPTION," + "\n" +
					 	   "                Z.SIZEDESCRIPTION," + "\n" +
					 	   "                D.SOURCEID," + "\n" +
					 	   "                D.DELIVERPICKUPTYPE," + "\n" +
					 	   "                C.CONFIRMONPDAYN," + "\n" +
					 	   "                IFNULL(C.ENTERPICKUPQTYYN, 'N') ENTERPICKYN," + "\n" +
					 	   "                IFNULL(C.STRAIGHTEVENRETURNYN, 'N') STRAIGHEVENRETURNYN," + "\n" +
					 	   "                D.DELIVERYSCHEMECODE," + "\n" +
					 	   "                D.TUBE," + "\n" +
					 	   "                D.TODELIVERQTY," + "\n" +
					 	   "                D.TOPICKUPQTY," + "\n" +
					 	   "                R.ID TRANSACTION_ID," + "\n" +
					 	   "                R.LONG4 ACTUAL_DELIVERQTY," + "\n" +
					 	   "                R.LONG5 ACTUAL_PICKUPQTY" + "\n" +
					 	   "  from DELIVERYPICKUPDTO D" + "\n" +
					 	   "  join PRODUCTDTO P" + "\n" +
					 	   "    on P.ID = D.PRODUCT_ID" + "\n" +
					 	   "  join SIZEDTO Z" + "\n" +
					 	   "    on Z.ID = D.SIZE_ID" + "\n" +
					 	   "  join STOPDTO S" + "\n" +
					 	   "    on S.ORIGINAL_ID = D.STOP_ID" + "\n" +
					 	   "  left outer join CUSTOMERPRODUCTDTO C" + "\n" +
					 	   "    on (C.CUSTOMER_ID = S.CUSTOMERID and C.PRODUCTDTO_ID = D.PRODUCT_ID and" + "\n" +
					 	   "       C.SIZEDTO_ID = D.SIZE_ID and" + "\n" +
					 	   "       C.FINISHINGMETHODDTO_ID = D.FINMETHOD_ID)" + "\n" +
					 	   "  left outer join TRANSACTIONDTO R" + "\n" +
					 	   "    on (R.STOP_ID = D.STOP_ID and R.TYPE = ? and R.LONG1 = D.ID)" + "\n" +
					 	   " where D.CONSPOINT_ID = ?" + "\n" +
					 	   "   and D.STOP_ID = ?" + "\n" +
					 	   "   and C.CONFIRMONPDAYN = ?" + "\n" +
					 	   "    and (C.DATEINACTIVE is null or C.DATEINACTIVE >= ?) "+
					 	   " order by D.DELIVERPICKUPTYPE, D.SOURCEID, D.DELIVERYSCHEMECODE" + "\n";
			
			// Placeholders in order: 400 as the transaction type, the current consumption point
			// id, the stop id, 1 for CONFIRMONPDAYN, then the driving date.
			GenericRawResults<String[]> rawResults = queryRaw(query, new String[]{
					String.valueOf(400), 
					String.valueOf(RouteAssistantApp.getCurrentConsumptionPointID()),
					String.valueOf(stopID),
					String.valueOf(1),
					String.valueOf(currentRoute.getDrivingDate())});
			
			List<String[]> products = rawResults.getResults();
			for(String[] row : products){
				DeliveryProduct product = new DeliveryProduct();
				
				product.setId(Long.parseLong(row[0]));
				// The join with transactions can return several rows for one D.ID. This check uses
				// DeliveryProduct's equals while only the id is set, and skips a row equal to one
				// already in the list.
				if(result.contains(product))
					continue;
				
				product.setProductCode(row[1]);
				product.setProductDescription(row[2]);
				
				product.setSizeDescription(row[3]);
				product.setSourceID(Long.valueOf(row[4]));
				
				product.setDeliverPickUpType(Long.valueOf(row[5]));
				// A flag becomes true only when its column equals "1". The 'N' from IFNULL, and
				// any other value, gives false.
				product.setConfirmYN("1".equals(row[6]));
				product.setEnterPickYN("1".equals(row[7]));
				
				product.setStraightEvenReturnYN("1".equals(row[8]));
				
				product.setDeliverySchemeCode(row[9]);
				product.setTube(row[10]);
				product.setToDeliverQty(row[11]);
				
				product.setToPickUpQty(row[12]);
				// Columns 13 to 15 come from the left-joined transaction and are null when none
				// exists. In that case null is stored instead of parsing.
				String transactionID = row[13];
				if(transactionID != null){
					product.setTransactionID(Long.valueOf(transactionID));
				}else{
					product.setTransactionID(null);
				}
				
				String actualDeliverQty = row[14];
				if(actualDeliverQty != null){
					product.setActualDeliverQty(Long.valueOf(actualDeliverQty));
				}else{
					product.setActualDeliverQty(null);
				}
				
				String actualPickUpQty = row[15];
				if(actualPickUpQty != null){
					product.setActualPickUpQty(Long.valueOf(actualPickUpQty));
				}else{
					product.setActualPickUpQty(null);
				}
				
				result.add(product);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		
		return result;
	}
	/**
	 * Deletes every delivery/pickup row whose stop_id matches no STOPDTO original_id, so rows
	 * outlive their stops only until this runs. Failures are only logged.
	 */
	public void cleanRelatedDeliveryPickUpForRouteDeleted() {
		try {
			String sql = "delete from deliveryPickUpDTO where stop_id not in (select original_id from STOPDTO)";
			
			updateRaw(sql, new String[]{});
		} catch (Exception e) {
			RaLog.e(DeliveryPickUpDBManager.class.getName(), "", e);
		}
	}
	
	/**
	 * Summarizes the stop's products with the highest tube and summed to-deliver and to-pickup
	 * quantities. The first union branch covers rows with a customer product. They are grouped by
	 * product, size and customer, and kept only when the group's latest DATEACTIVE equals the
	 * latest for that customer product. They show the custom code and description when set. The
	 * second branch covers rows without a customer product whose consumption point belongs to the
	 * stop's customer, grouped by product and size.
	 */
	public List<DeliveryProduct> getProductsDeliverStopDetails(long stopID) {
		List<DeliveryProduct> result = new ArrayList<DeliveryProduct>();
		RouteDTO currentRoute = RouteAssistantApp.getCurrentRoute();
		
		try {
			String sql = "select S.SIZEDESCRIPTION," + "\n" +
						 "       (case" + "\n" +
						 "         when IFNULL(CP.CUSTOMDESCRIPTION, '') = '' then" + "\n" +
						 "          P.PRODUCTDESCRIPTION" + "\n" +
						 "         else" + "\n" +
						 "          CP.CUSTOMDESCRIPTION" + "\n" +
						 "       end) PRODUCTDESCRIPTION," + "\n" +
						 "       (case" + "\n" +
						 "         when IFNULL(CP.CUSTOMCODE, '') = '' then" + "\n" +
						 "          P.PRODUCTCODE" + "\n" +
						 "         else" + "\n" +
						 "          CP.CUSTOMCODE" + "\n" +
						 "       end) PRODUCTCODE," + "\n" +
						 "       max(DP.TUBE) TUBENR," + "\n" +
						 "       sum(DP.TODELIVERQTY)," + "\n" +
						 "       sum(DP.TOPICKUPQTY)" + "\n" +
						 "  from PRODUCTDTO P" + "\n" +
						 "  join DELIVERYPICKUPDTO DP" + "\n" +
						 "    on P.ID = DP.PRODUCT_ID" + "\n" +
						 "  join SIZEDTO S" + "\n" +
						 "    on S.ID = DP.SIZE_ID" + "\n" +
						 "   join StopDTO ST" + "\n" +
						 "    on ST.ORIGINAL_ID = DP.STOP_ID" + "\n" +
						 "  left outer join CUSTOMERPRODUCTDTO CP" + "\n" +
						 "    on (CP.PRODUCTDTO_ID = DP.PRODUCT_ID and CP.SIZEDTO_ID = DP.SIZE_ID and" + "\n" +
						 "       CP.FINISHINGMETHODDTO_ID = DP.FINMETHOD_ID and CP.CUSTOMER_ID = ST.CUSTOMERID)" + "\n" +
						 " where DP.STOP_ID = ?" + "\n" +
						 "    and (CP.DATEINACTIVE is null or CP.DATEINACTIVE >= ?) "+ 
						 " group by CP.PRODUCTDTO_ID," + "\n" +
						 "          CP.SIZEDTO_ID," + "\n" +
						 "          CP.CUSTOMER_ID" + "\n" +
						 "having max(CP.DATEACTIVE) = (select max(CP2.DATEACTIVE)" + "\n" +
						 "                               from CUSTOMERPRODUCTDTO CP2" + "\n" +
						 "                              where CP2.PRODUCTDTO_ID = CP.PRODUCTDTO_ID" + "\n" +
						 "                                and CP2.SIZEDTO_ID = CP.SIZEDTO_ID" + "\n" +
						 "                                and CP2.FINISHINGMETHODDTO_ID =" + "\n" +
						 "                                    CP.FINISHINGMETHODDTO_ID                                and CP2.CUSTOMER_ID = ST.CUSTOMERID)" + "\n" +
						 "union" + "\n" +
						 " select S.SIZEDESCRIPTION," + "\n" +
						 "        P.PRODUCTDESCRIPTION," + "\n" +
						 "        P.PRODUCTCODE," + "\n" +
						 "        max(DP.TUBE) TUBENR," + "\n" +
						 "        sum(DP.TODELIVERQTY)," + "\n" +
						 "        sum(DP.TOPICKUPQTY)" + "\n" +
						 "  from PRODUCTDTO P" + "\n" +
						 "  join DELIVERYPICKUPDTO DP" + "\n" +
						 "    on P.ID = DP.PRODUCT_ID" + "\n" +
						 "  join SIZEDTO S" + "\n" +
						 "    on S.ID = DP.SIZE_ID" + "\n" +
						 "  join StopDTO ST" + "\n" +
						 "    on ST.ORIGINAL_ID = DP.STOP_ID" + "\n" +
						 "  join ConsumptionPointDTO cp" + "\n" +
						 "    on cp.id = DP.consPoint_id" + "\n" +
						 "  left outer join CUSTOMERPRODUCTDTO CPR" + "\n" +
						 "    on (CPR.PRODUCTDTO_ID = DP.PRODUCT_ID and CPR.SIZEDTO_ID = DP.SIZE_ID and" + "\n" +
						 "       CPR.FINISHINGMETHODDTO_ID = DP.FINMETHOD_ID and CPR.CUSTOMER_ID = ST.CUSTOMERID)" + "\n" +
						 " where ST.customerID = cp.customerID" + "\n" +
						 "    and CPR.id is null" + "\n" +
						 "    and DP.STOP_ID = ?" + "\n" +
						 "    and (CPR.DATEINACTIVE is null or CPR.DATEINACTIVE >= ?) "+
						 " group by DP.product_id, DP.size_id" + "\n" +
						 "order by PRODUCTCODE, S.SIZEDESCRIPTION, TUBENR" + "\n";
			
			// The stop id and driving date are bound once per union branch, in that order. In the
			// second branch CPR.id is null, so its DATEINACTIVE test always holds.
			GenericRawResults<String[]> rawResults = queryRaw(sql
					, String.valueOf(stopID)
					, String.valueOf(currentRoute.getDrivingDate())
					, String.valueOf(stopID)
					, String.valueOf(currentRoute.getDrivingDate())
					);
			
			List<String[]> products = rawResults.getResults();
			for(String[] row : products){
				DeliveryProduct product = new DeliveryProduct();
				
				// The max tube and the sums are kept as strings. No id, type or transaction fields
				// are set on these summary products.
				product.setSizeDescription(row[0]);
				product.setProductDescription(row[1]);
				product.setProductCode(row[2]);
				product.setTube(row[3]);
				product.setToDeliverQty(row[4]);
				product.setToPickUpQty(row[5]);
				
				result.add(product);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		
		return result;
	}
	
	/**
	 * The key of a row in getDeliveryPickUpHashMap: the three values joined with "-", so source 12,
	 * stop 3 and scheme 4 give "12-3-4" and differ from source 1, stop 23 and scheme 4.
	 */
	public static String hashKey(DeliveryPickUpDTO deliveryPickUpDTO) {
		return deliveryPickUpDTO.getSourceID() + "-" + deliveryPickUpDTO.getStopOriginal_Id() + "-" + deliveryPickUpDTO.getDeliverySchemeId();
	}

	/**
	 * Map of all delivery/pickup rows, keyed by source id, original stop id and delivery scheme id.
	 */
	public HashMap<String, DeliveryPickUpDTO> getDeliveryPickUpHashMap() {
		// Loads every row through the query builder. A later row with the same key replaces an
		// earlier one, so the map keeps only the last row per key.
		HashMap<String, DeliveryPickUpDTO> result = new HashMap<String, DeliveryPickUpDTO>();
		try {
			ArrayList<DeliveryPickUpDTO> deliverPickUps = (ArrayList<DeliveryPickUpDTO>) queryBuilder().query();
			for (DeliveryPickUpDTO deliveryPickUpDTO : deliverPickUps) {
				result.put(hashKey(deliveryPickUpDTO), deliveryPickUpDTO);
			}
		} catch (Exception e) {
			RaLog.e(CustomerProductDBManager.class.getName(), "", e);
		}
		return result;
	}
	
	/**
	 * Garment products of the current stop with their scanned and to-deliver quantities,
	 * including scanned garments that are not on the delivery list.
	 */
	public List<GarmentDeliveryProduct> getGarmentDeliveryProducts() {
		
		List<GarmentDeliveryProduct> deliveryProductList = new ArrayList<GarmentDeliveryProduct>();
		try {
		// The first branch covers delivery type 1 rows on the current stop whose product, size and
		// finish appear in the customer's wearer inventory. It returns their summed to-deliver
		// quantity plus a count of type 808 transactions whose garment code maps to that
		// combination. The second branch adds type 808 transactions on the stop whose combination
		// has no type 1 row there. These are counted per combination, with 0 to deliver.
		String sql = "select P.ID," + "\n" +
					 "       S.ID," + "\n" +
					 "       FM.ID," + "\n" +
					 "       P.PRODUCTDESCRIPTION," + "\n" +
					 "       S.SIZEDESCRIPTION," + "\n" +
					 "       (select count(1)" + "\n" +
					 "          from TRANSACTIONDTO T, GARMENTIDDTO GID, WEARERINVENTORYDTO WI" + "\n" +
					 "         where T.TYPE = ?" + "\n" +
					 "           and T.STOP_ID = DPU.STOP_ID" + "\n" +
					 "           and T.STRING1 = GID.IDCODE" + "\n" +
					 "           and GID.WEARERINVENTORYID = WI.WEARERINVENTORYID" + "\n" +
					 "           and WI.PRODUCTDTOID = P.ID" + "\n" +
					 "           and WI.SIZEDTOID = S.ID" + "\n" +
					 "           and WI.FINISHINGMETHODDTOID = FM.ID) SCANNED," + "\n" +
					 "       sum(DPU.TODELIVERQTY) TODELIVER" + "\n" +
					 "  from DELIVERYPICKUPDTO  DPU," + "\n" +
					 "       PRODUCTDTO         P," + "\n" +
					 "       SIZEDTO            S," + "\n" +
					 "       FINISHINGMETHODDTO FM," + "\n" +
					 "       STOPDTO            STOP" + "\n" +
					 " where DPU.PRODUCT_ID = P.ID" + "\n" +
					 "   and DPU.SIZE_ID = S.ID" + "\n" +
					 "   and DPU.FINMETHOD_ID = FM.ID" + "\n" +
					 "   and DPU.DELIVERPICKUPTYPE = ?" + "\n" +
					 "   and DPU.STOP_ID = STOP.ORIGINAL_ID" + "\n" +
					 "   and STOP.ORIGINAL_ID = ?" + "\n" +
					 "   and exists (select 1" + "\n" +
					 "          from WEARERINVENTORYDTO WI" + "\n" +
					 "         where WI.CUSTOMERID = STOP.CUSTOMERID" + "\n" +
					 "           and WI.PRODUCTDTOID = P.ID" + "\n" +
					 "           and WI.SIZEDTOID = S.ID" + "\n" +
					 "           and WI.FINISHINGMETHODDTOID = FM.ID)" + "\n" +
					 " group by P.ID, S.ID, FM.ID" + "\n" +
					 "union" + "\n" +
					 "select P.ID," + "\n" +
					 "       S.ID," + "\n" +
					 "       FM.ID," + "\n" +
					 "       P.PRODUCTDESCRIPTION," + "\n" +
					 "       S.SIZEDESCRIPTION," + "\n" +
					 "       count(T.ID) SCANNED," + "\n" +
					 "       0 TODELIVER" + "\n" +
					 "  from TRANSACTIONDTO T" + "\n" +
					 "  left outer join GARMENTIDDTO GID" + "\n" +
					 "    on GID.IDCODE = T.STRING1" + "\n" +
					 "  left outer join WEARERINVENTORYDTO WI" + "\n" +
					 "    on GID.WEARERINVENTORYID = WI.WEARERINVENTORYID" + "\n" +
					 "  left join SIZEDTO S" + "\n" +
					 "    on S.ID = WI.SIZEDTOID" + "\n" +
					 "  left join FINISHINGMETHODDTO FM" + "\n" +
					 "    on WI.FINISHINGMETHODDTOID = FM.ID" + "\n" +
					 "  left join PRODUCTDTO P" + "\n" +
					 "    on P.ID = WI.PRODUCTDTOID" + "\n" +
					 " where T.TYPE = ?" + "\n" +
					 "   and T.STOP_ID = ?" + "\n" +
					 "   and not exists (select 1" + "\n" +
					 "          from DELIVERYPICKUPDTO DPU" + "\n" +
					 "         where DPU.PRODUCT_ID = P.ID" + "\n" +
					 "           and DPU.SIZE_ID = S.ID" + "\n" +
					 "           and DPU.FINMETHOD_ID = FM.ID" + "\n" +
					 "           and DPU.DELIVERPICKUPTYPE = ?" + "\n" +
					 "           and DPU.STOP_ID = T.STOP_ID)" + "\n" +
					 " group by P.ID, S.ID, FM.ID" + "\n" +
					 " order by P.PRODUCTDESCRIPTION, S.SIZEDESCRIPTION" + "\n";
		
		// Bound in placeholder order: 808 for the scanned subquery, 1 for the delivery type, the
		// current stop's original id, 808 again, the stop id again, then 1 again. The stop is read
		// from RouteAssistantApp for each use.
		GenericRawResults<String[]> rawResults = queryRaw(sql
				, String.valueOf(808)
				, String.valueOf(1)
				, String.valueOf(RouteAssistantApp.getCurrentStop().getOriginal_id())
				, String.valueOf(808)
				, String.valueOf(RouteAssistantApp.getCurrentStop().getOriginal_id())
				, String.valueOf(1));
		List<String[]> garments = rawResults.getResults();
		// A scanned code without a garment or wearer inventory row gives a row with no product;
		// it is skipped. Any other parse failure is caught below and logged, and the rows parsed
		// so far are returned.
		for (String[] cust : garments) {
			if (cust[0] == null) {
				continue;
			}
			GarmentDeliveryProduct garmentDeliveryProduct = new GarmentDeliveryProduct();
			
			// Ids and counts are parsed from string columns. Column 6 holds the summed quantity
			// from the first branch, or 0 from the second.
			garmentDeliveryProduct.setProductID(Long.parseLong(cust[0]));
			garmentDeliveryProduct.setSizeID(Long.parseLong(cust[1]));
			garmentDeliveryProduct.setFinishingMethodID(Long.parseLong(cust[2]));
			garmentDeliveryProduct.setGarmentName(cust[3]);
			garmentDeliveryProduct.setGarmentSize(cust[4]);
			garmentDeliveryProduct.setScannedQuantity(Integer.parseInt(cust[5]));
			garmentDeliveryProduct.setToBeDeliveredQuantity(Integer.parseInt(cust[6]));
			deliveryProductList.add(garmentDeliveryProduct);			
			
		}
	} catch (Exception e) {
		RaLog.e(TAG, e.getMessage(), e);
	}
	return deliveryProductList;

	}

	/**
	 * Returns true when the query finds at least one row. A failed query leaves results null,
	 * which gives false.
	 */
	public boolean existProductsToBeScanned(long stopID) {
		boolean exists = false;
		
		List<String[]> results = null;
		try {
			// Looks for to-deliver rows of delivery type 1 on the stop for customers whose
			// ONSITEDELIVERYSCANALLOWED matches the bound value. The product must also be in the
			// customer's wearer inventory and have no transaction of the bound type yet.
			String sql = "select 1" + "\n" +
					 "  from DELIVERYPICKUPDTO  D," + "\n" +
					 "       CUSTOMERPRODUCTDTO CP," + "\n" +
					 "       STOPDTO            S," + "\n" +
					 "       STOPDATADTO        SD," + "\n" +
					 "       CUSTOMERDTO        C" + "\n" +
					 " where CP.CUSTOMER_ID = S.CUSTOMERID" + "\n" +
					 "   and C.ID = CP.CUSTOMER_ID" + "\n" +
					 "   and CP.PRODUCTDTO_ID = D.PRODUCT_ID" + "\n" +
					 "   and CP.SIZEDTO_ID = D.SIZE_ID" + "\n" +
					 "   and CP.FINISHINGMETHODDTO_ID = D.FINMETHOD_ID" + "\n" +
					 "   and S.ORIGINAL_ID = D.STOP_ID" + "\n" +
					 "   and SD.STOPDTO_ID = S.ID" + "\n" +
					 "   and C.ONSITEDELIVERYSCANALLOWED = ?" + "\n" +
					 "   and D.STOP_ID = ?" + "\n" +
					 "   and D.DELIVERPICKUPTYPE = 1" + "\n" +
					 "   and D.TODELIVERQTY > 0" + "\n" +
					 "   and exists" + "\n" +
					 " (select 1" + "\n" +
					 "          from WEARERINVENTORYDTO WI" + "\n" +
					 "         where WI.CUSTOMERID = S.CUSTOMERID" + "\n" +
					 "           and WI.PRODUCTDTOID = CP.PRODUCTDTO_ID" + "\n" +
					 "           and WI.SIZEDTOID = CP.SIZEDTO_ID" + "\n" +
					 "           and WI.FINISHINGMETHODDTOID = CP.FINISHINGMETHODDTO_ID)" + "\n" +
					 "   and not exists (select 1" + "\n" +
					 "          from TRANSACTIONDTO R" + "\n" +
					 "         where R.STOP_ID = D.STOP_ID" + "\n" +
					 "           and R.TYPE = ?" + "\n" +
					 "           and R.LONG1 = D.ID)";
			
			
			// Binds 1 to ONSITEDELIVERYSCANALLOWED, then the stop id, then 808 as the transaction
			// type, matching the three placeholders in order.
			GenericRawResults<String[]> rawResults = queryRaw(sql
					, String.valueOf(1)
					, String.valueOf(stopID)
					, String.valueOf(808));
			
			results = rawResults.getResults();
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		
		// Both null results, from a failed query, and an empty list keep exists false.
		if(results!= null && !results.isEmpty()){
			exists = true;
		}
		
		return exists;
	}

}
