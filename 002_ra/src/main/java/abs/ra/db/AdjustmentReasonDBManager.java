/*
 * ORMLite DAO over ReasonCodeDTO that runs the lookups for reason codes. Some queries filter by
 * one column: device data, a category flag or a gain/lost type. Others join
 * TransactionTypeReasonDTO, reached through DatabaseHelper.getInstance(), so that only reasons
 * linked to one transaction type come back, ordered by that link's sequenceNumber. A failed query
 * is logged and the method returns null. The exception is getAllReasonCodesByTransactionType,
 * which returns whatever list it has built so far.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.TransactionTypeReasonDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AdjustmentReasonDBManager extends RaBaseDaoImpl<ReasonCodeDTO, Long> {

	private static final String TAG = AdjustmentReasonDBManager.class.getName();

	/**
	 * Each constructor only hands its arguments to the ORMLite base DAO. The second one binds the
	 * DAO to an existing connection source.
	 */
	public AdjustmentReasonDBManager(Class<ReasonCodeDTO> clazz) throws SQLException {
		super(clazz);
	}

	public AdjustmentReasonDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ReasonCodeDTO.class);
	}
	
	/**
	 * Returns every reason code whose mobileDeviceData_id equals the given ID. It returns an empty
	 * list when nothing matches and null when the query throws.
	 */
	public List<ReasonCodeDTO> getAllAdjustmentReasonsForMobileDeviceData(long mobileDeviceDataDto) {

		List<ReasonCodeDTO> allAdjustmentReasons = null;
		
		try {
			allAdjustmentReasons = queryBuilder().where().eq("mobileDeviceData_id", mobileDeviceDataDto).query();
		} catch (SQLException e) {
			RaLog.e(MobileDeviceDataDBManager.class.getName(), "SQLException during getAllAdjustmentReasonsForMobileDeviceData", e);
		} catch (Exception e) {
			RaLog.e(MobileDeviceDataDBManager.class.getName(), "Exception during getAllAdjustmentReasonsForMobileDeviceData", e);
		}

		return allAdjustmentReasons;
	}

	/**
	 * Creates a query for Category reasons
	 * 
	 * @param fieldSqlName
	 *            name of the field to add equals to 'true' E.g. "issueReason"
	 * @return list of matching reason codes, or null if exception occurred.
	 */
	public List<ReasonCodeDTO> getAllCategoryReasons(String fieldSqlName) {

		List<ReasonCodeDTO> allAdjustmentReasons = null;
		
		try {
			allAdjustmentReasons = queryBuilder().where().eq(fieldSqlName, "true").query();
		} catch (SQLException e) {
			RaLog.e(MobileDeviceDataDBManager.class.getName(), "SQLException during getAllCategoryReasons", e);
		} catch (Exception e) {
			RaLog.e(MobileDeviceDataDBManager.class.getName(), "Exception during getAllCategoryReasons", e);
		}

		return allAdjustmentReasons;
	}
	
	/**
	 * Each Boolean works as an optional filter. Null leaves that column out of the query, while
	 * true or false requires the column to equal that value. The ORMLite join keeps only reasons
	 * linked to the given transaction type, and the rows come back in the order of that link's
	 * sequenceNumber.
	 */
	public List<ReasonCodeDTO> getAllReasonCodeForAdjust(
			Boolean isReasonBilling, Boolean isReasonUndeliverable,
			Boolean isReasonInventory, Boolean isReasonLossCharge, int transactionType) {
		List<ReasonCodeDTO> listReasons = null;
		Where<ReasonCodeDTO, Long> queryWhere;
		int numberOfWhereConditions = 0;
		try {
			// the join is needed so the results can be ordered by the transaction type sequenceNumber
			QueryBuilder<TransactionTypeReasonDTO, Long> joinBuilder = DatabaseHelper.getInstance().getTransTypeReasonDBMgr()
					.queryBuilder();
			// Narrows the join side to links of the requested transaction type, so the inner join
			// drops reason codes that are not linked to it.
			joinBuilder.where().eq("transactionType_ID", transactionType);
			QueryBuilder<ReasonCodeDTO, Long> builder = queryBuilder();
			queryWhere = builder.where();
			// Each non-null flag adds one eq clause to the same Where and raises the count used to
			// combine them below.
			if (isReasonBilling != null){
				queryWhere.eq("billingAdjReason", isReasonBilling);
				numberOfWhereConditions ++;
			}

			if (isReasonUndeliverable != null){
				queryWhere.eq("undeliverableReason", isReasonUndeliverable);
				numberOfWhereConditions ++;
			}
			if (isReasonInventory != null){
				queryWhere.eq("inventoryAdjReason", isReasonInventory);
				numberOfWhereConditions ++;
			}
			if (isReasonLossCharge != null){
				queryWhere.eq("lossChargeReason", isReasonLossCharge);
				numberOfWhereConditions ++;
			}
			// and(n) joins the last n clauses with AND. With billing=true, inventory=false and the
			// other two flags null, the count is 2, giving billingAdjReason = true AND
			// inventoryAdjReason = false.
			queryWhere.and(numberOfWhereConditions);
			
			// order by the transaction type sequence
			joinBuilder.orderBy("sequenceNumber", true);
			// The join makes ORMLite return ReasonCodeDTO rows only, sorted by the join side's
			// orderBy. A SQLException or an IllegalArgumentException leaves listReasons null.
			listReasons = builder.join(joinBuilder).query();
		} catch (SQLException sqlException) {
			RaLog.e(StopDBManager.class.getName(),
					"exception during getAllReasonCodeForAdjust",
					sqlException);
		} catch (IllegalArgumentException illegalArgumentException) {
			RaLog.e(StopDBManager.class.getName(),
					"exception during getAllReasonCodeForAdjust",
					illegalArgumentException);
		}
		return listReasons;
	}
	
	public List<ReasonCodeDTO> getAllReasonCodesByTransactionType(long transactionType){
		List<ReasonCodeDTO> result = new ArrayList<ReasonCodeDTO>();
		try{
			
			// Raw SQL does the same join by hand. It also sorts by description after the sequence
			// number, so reasons that share a sequence number come out in alphabetical order. The
			// transaction type is bound to the single ? placeholder.
			List<String[]> arrayToVo = queryRaw("select RC.ID,\n" +
			"       RC.BILLINGADJREASON,\n" +
			"       RC.BYPASSCUSTOMERINSURANCE,\n" +
			"       RC.CODE,\n" +
			"       RC.DESCRIPTION,\n" +
			"       RC.FIRSTISSUEREASON,\n" +
			"       RC.GAINLOSTREASON,\n" +
			"       RC.INVENTORYADJREASON,\n" +
			"       RC.LOSSCHARGEREASON,\n" +
			"       RC.MOBILEDEVICEDATA_ID,\n" +
			"       RC.ORDERINGREASON,\n" +
			"       RC.UNDELIVERABLEOPTION,\n" +
			"       RC.UNDELIVERABLEREASON\n" +
			"  from TRANSACTIONTYPEREASONDTO TT\n" +
			"  join REASONCODEDTO RC\n" +
			"    on TT.REASONCODE_ID = RC.ID\n" +
			"   and TT.TRANSACTIONTYPE_ID = ?\n" +
			" order by TT.SEQUENCENUMBER, RC.DESCRIPTION", 
			new String[] {String.valueOf(transactionType)}).getResults();

			// Each row is a String array in the select order, so index 0 is ID and index 12 is
			// UNDELIVERABLEREASON. Changing the column list means changing these indexes too.
			for (String[] reason : arrayToVo) {
				
				ReasonCodeDTO resonCode = new ReasonCodeDTO(Long.parseLong(reason[0])); 
				resonCode.setBillingReason(reason[1]);
				// SQLite keeps booleans as 1 and 0, so a raw result reads "1" for true.
				resonCode.setByPassCustomerInsurance("1".equals(reason[2]));
				resonCode.setCode(reason[3]);
				resonCode.setDescription(reason[4]);
				resonCode.setFirstIssueReason("1".equals(reason[5]));
				resonCode.setGainLostReason(reason[6]);
				resonCode.setInventoryReason(reason[7]);
				resonCode.setLossChargeReason(reason[8]);
	
				// The device data is set up with its ID only; no other fields of it are loaded
				// here.
				MobileDeviceDataDTO mobDevDto = new MobileDeviceDataDTO(Long.parseLong(reason[9])); 
				
				resonCode.setMobileDeviceData(mobDevDto);
				resonCode.setOrderingReason(reason[10]);
				resonCode.setUndeliverableOption(Integer.parseInt(reason[11]));
				resonCode.setUndeliverableReason(reason[12]);
				
				result.add(resonCode);
			}
			
		}catch(Exception e){
			// Any failure, such as a non-numeric ID or option column, stops the loop. The reasons
			// added before it stay in the returned list.
			RaLog.e(TAG, e);
		}
		
		return result;
	}
	
	/**
	 * Returns the reasons whose gainLostReason column equals the given type, or null if the query
	 * fails.
	 */
	public List<ReasonCodeDTO> getAllGainLostReasonsByType(String type){
		List<ReasonCodeDTO> result = null;
		try{
			result  = queryBuilder().where().eq("gainLostReason", type).query();
		}catch(SQLException ex){
			RaLog.e(TAG, "", ex);
		}
		return result;
	}
	
	/**
	 * Builds a join that keeps only reasons linked to transaction type 701. The reason must be a
	 * billing adjustment with every other category flag false. The output is ordered by the link's
	 * sequenceNumber, and a SQLException gives null.
	 */
	public List<ReasonCodeDTO> getAllBillingAdjustmentReasonsForCreditInFull() {
			List<ReasonCodeDTO> listReasons = null;
			 
			try {
				QueryBuilder<TransactionTypeReasonDTO, Long> ttSubQuery = DatabaseHelper.getInstance().getTransTypeReasonDBMgr().queryBuilder();
				ttSubQuery.where().eq("transactionType_ID", 701);
				QueryBuilder<ReasonCodeDTO, Long> builder = queryBuilder();

				builder.where().eq("billingAdjReason", true).and().eq(
						"inventoryAdjReason", false).and().eq("lossChargeReason",
						false).and().eq("orderingReason", false).and().eq(
						"gainLostReason", "").and().eq("undeliverableReason",
						false);
				ttSubQuery.orderBy("sequenceNumber", true);
				listReasons = builder.join(ttSubQuery).query();
				
			} catch (SQLException sqlException) {
				RaLog.e(TAG, "", sqlException);
			}
			return listReasons;
	}
}
