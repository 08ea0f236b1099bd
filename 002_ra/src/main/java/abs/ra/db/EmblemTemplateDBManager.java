/*
 * Maintains emblem template rows through a whole-table deactivation, deletion of inactive rows and
 * queries for a customer's templates. Called in order, inactivateAllRecords and
 * cleanRelatedEmblemTemplatesForRouteDeleted remove every row not set active again in between.
 * Most lookups use ORMLite builders; the modify-transaction lookup instead joins raw SQL against
 * the transaction table.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EmblemTemplateDBManager extends RaBaseDaoImpl<EmblemTemplateDTO, Long> {
	public static final String TAG = EmblemTemplateDBManager.class.getName();

	public EmblemTemplateDBManager(Class<EmblemTemplateDTO> class1) throws SQLException {
		super(class1);
	}

	public EmblemTemplateDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource,EmblemTemplateDTO.class);
	}

	/**
	 * Marks every template inactive regardless of customer; the flag is bound as the string "0".
	 */
	public void inactivateAllRecords() {
		try {
			this.updateRaw("update EmblemTemplateDTO set ActiveYN = ?", new String[] {"0"});
		} catch (Exception e) {
			RaLog.e(CustomerProductDBManager.class.getName(), "", e);
		}
	}
	
	/**
	 * Delete any emblem templates inactivated during the sync process.
	 */
	public void cleanRelatedEmblemTemplatesForRouteDeleted() {
		try {
			this.updateRaw("delete from EmblemTemplateDTO where ActiveYN = ?", new String[] {"0"});
		} catch (Exception e) {
			RaLog.e(EmblemTemplateDBManager.class.getName(), "", e);
		}
	}
	

	/**
	 * Get the list of active templates for a specific customer and eventually,
	 * a Extra Emblem.
	 * @param customerId
	 * @param emblemTemplateId
	 * @return list of templates
	 */
	public List<EmblemTemplateDTO> getAllActiveEmblemTemplatesForCustomerAndExtraEmblem(long customerId, long emblemTemplateId) {
		// Starts as an empty list so a failed query returns empty rather than null.
		List<EmblemTemplateDTO> emblemTemplates = new ArrayList<EmblemTemplateDTO>();
		try {
			QueryBuilder<EmblemTemplateDTO, Long> queryBuilder = this.queryBuilder();
			Where<EmblemTemplateDTO, Long>  where = queryBuilder.where();
			where.eq("customerID", customerId);
			// With a positive id the clauses stack as customerID, then (id OR activeYN); and(2)
			// joins the last two into customerID AND (id OR active), so template 7 is returned for
			// its customer even when inactive. Without an id the condition is customerID AND
			// active.
			if (emblemTemplateId > 0){
				where.eq("id", emblemTemplateId).or().eq("activeYN", true);
			} else {
				where.eq("activeYN", true);
			}
			where.and(2);
			queryBuilder.orderBy("templateCode", true);
			emblemTemplates = queryBuilder.query();
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return emblemTemplates;
	}
	
	/**
	 * Get the emblem template for the specified customer and the wearer inventory for that customer. 
	 * To be used only in the transaction type modify.
	 * @param customerId
	 * @param wearerInventoryId
	 * @return the emblem template, or null if none was found
	 */
	public EmblemTemplateDTO getEmblemTemplateForModifyWearerInventoryTransaction(long customerId, long wearerInventoryId){
		EmblemTemplateDTO emblemTemplate = null;
		try {
			// Joins a transaction's LONG1 column to the template id, filtered by wearer inventory,
			// the fixed type code bound second, and the template's customer.
			StringBuilder query = new StringBuilder();
			query.append("select ET.ID, ET.TEMPLATECODE, ET.TEMPLATEDESCRIPTION\n");
			query.append("  from TRANSACTIONDTO T\n");
			query.append("  join EMBLEMTEMPLATEDTO ET\n");
			query.append("    on T.LONG1 = ET.ID\n");
			query.append("   and T.WEARERINVDTO_ID = ?\n");
			query.append("   and T.TYPE = ?\n");
			query.append("   and ET.CUSTOMERID = ?");
			String[] data = new String[]{String.valueOf(wearerInventoryId),
					String.valueOf(314), 
					String.valueOf(customerId)};
			GenericRawResults<String[]> results = this.queryRaw(query.toString(), data);
			// If several rows match, each overwrites the previous one, so the last row wins; only
			// id, code and description are filled.
			for(String[] row : results.getResults()){
				emblemTemplate = new EmblemTemplateDTO(Long.parseLong(row[0]));
				emblemTemplate.setTemplateCode(row[1]);
				emblemTemplate.setTemplateDescription(row[2]);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return emblemTemplate;
	}

	/**
	 * Same as the extra-emblem lookup without an id: active templates of the customer ordered by
	 * code, or an empty list if the query fails.
	 */
	public List<EmblemTemplateDTO> getAllActiveEmblemTemplatesForCustomer(long customerId) {
		List<EmblemTemplateDTO> emblemTemplates = new ArrayList<EmblemTemplateDTO>();
		try {
			QueryBuilder<EmblemTemplateDTO, Long> queryBuilder = this.queryBuilder();
			Where<EmblemTemplateDTO, Long>  where = queryBuilder.where();
			where.eq("customerID", customerId).and().eq("activeYN", true);
			queryBuilder.orderBy("templateCode", true);
			emblemTemplates  = queryBuilder.query();
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return emblemTemplates;
	}
}
