/*
 * Reads and maintains garment records for customers and wearer inventories on top of the ORMLite
 * DAO base class. A garment is matched by its idCode barcode, and some lookups also accept its
 * secondaryidCode. The query methods catch and log their exceptions through RaLog and return a
 * fallback (null, an empty collection or zero) instead of throwing. getNotReturnedItems picks
 * between two private queries. Each of those queries adds its where clause and ordering to the
 * builder it receives, so every call passes a fresh queryBuilder().
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.helpers.SmartBarcodeHelper;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;


import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GarmentIDDBManager extends RaBaseDaoImpl<GarmentIDDTO, Long> {

	private static final String TAG = GarmentIDDBManager.class.getName();

	// Constructor
	public GarmentIDDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, GarmentIDDTO.class);
	}

	public GarmentIDDBManager(Class<GarmentIDDTO> dataClass) throws SQLException {
		super(dataClass);
	}
	
	public void cleanRelatedGarmentIDsForRouteDeleted() {
		try {
			// Removes garments whose customer no longer appears among the stops. A failure is only
			// logged, so the caller is not told if nothing was deleted.
			this.updateRaw("delete from GarmentIDDTO where customerID not in (select customerid from STOPDTO)", new String[] {});
		} catch (Exception e) {
			RaLog.e(GarmentIDDBManager.class.getName(), "",
					e);
		}
	}

	public GarmentIDDTO getGarmentByIDCode(String anItemBarcode, boolean searchPrompt) {
		GarmentIDDTO garment = null;
		try {
			QueryBuilder<GarmentIDDTO, Long> query = this.queryBuilder();
			Where<GarmentIDDTO, Long> where = query.where();

			// With searchPrompt the barcode may match either the primary or the secondary code;
			// without it, only idCode counts.
			if (searchPrompt) {
				where.eq("idCode", anItemBarcode).or().eq("secondaryidCode", anItemBarcode);
			} else {
				where.eq("idCode", anItemBarcode);
			}

			// Null when nothing matches. No order is set, so with several matches the row returned
			// is whichever the database yields first.
			garment = query.queryForFirst();
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return garment;
	}

	public GarmentIDDTO getGarmentByIDCode(String anItemBarcode, long customerID, boolean searchPrompt) {
		GarmentIDDTO garment = null;
		try {
			QueryBuilder<GarmentIDDTO, Long> query = this.queryBuilder();
			Where<GarmentIDDTO, Long> where = query.where();
			where.eq("customerID", customerID);
			if (searchPrompt) {
				where.eq("idCode", anItemBarcode).or().eq("secondaryidCode", anItemBarcode);
			} else {
				where.eq("idCode", anItemBarcode);
			}
			where.and(2);

			garment = query.queryForFirst();
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return garment;
	}

	public GarmentIDDTO getGarmentByIDCodeAndWearerInventoryID(String anItemBarcode, long customerID, long wearerInventoryID) {
		GarmentIDDTO garment = null;
		try {
			QueryBuilder<GarmentIDDTO, Long> query = this.queryBuilder();
			Where<GarmentIDDTO, Long> where = query.where();
			where.eq("customerID", customerID).and().like("idCode", anItemBarcode).and().eq("wearerInventoryID", wearerInventoryID);

			garment = query.queryForFirst();
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return garment;
	}

	public HashMap<String, GarmentIDDTO> getGarmentIDHashMap() {
		HashMap<String, GarmentIDDTO> table = new HashMap<String, GarmentIDDTO>();
		try {
			List<GarmentIDDTO> garmentIDs = this.queryBuilder().query();
			for (GarmentIDDTO garmentID : garmentIDs) {
				// Keyed by idCode: if two rows share a code, the later row in the result replaces
				// the earlier. A failed query leaves an empty or partial map.
				table.put(garmentID.getIdCode(), garmentID);
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		return table;
	}

	public List<GarmentIDDTO> getNotReturnedItems(WearerInventoryDTO anInventory) {
		List<GarmentIDDTO> garmentIDs = new ArrayList<GarmentIDDTO>();
		try {

			// A wearer with an inventory transaction always gets the plain list of all
			// not-returned garments, bypassing the to-be-returned rules below.
			if (DatabaseHelper.getInstance().getTransactionDBManager().existsInventoryTransaction(anInventory.getWearerDTO().getId())) {
				return  getNotReturnedGarmentIDDTOs(anInventory, this.queryBuilder());
			}

			/**
			 * Return garmentIDs with N in returned and Y in toBeReturned. If there are none and there are no
			 * non-smart-barcode garmentIDs with Y in returned and Y in toBeReturned, return all not returned garmentIDs.
			 */
			garmentIDs = getToBeReturnedGarmentIDDTOs(anInventory, this.queryBuilder(), "N");

			List<GarmentIDDTO> garmentIDsTobeReturnedYes = getToBeReturnedGarmentIDDTOs(anInventory, this.queryBuilder(), "Y");
			// Smart-barcode garments are ignored here, so only non-smart
			// returned-and-to-be-returned rows can block the fallback below.
			garmentIDsTobeReturnedYes.removeIf(garmentIDDTO -> SmartBarcodeHelper.getInstance().isSmartBarcodeFormat(garmentIDDTO.getIdCode()));
			boolean existsToBeReturnedGarmentIDDTOs = !garmentIDsTobeReturnedYes.isEmpty();

			if ((garmentIDs == null || garmentIDs.size() <= 0) && !existsToBeReturnedGarmentIDDTOs) {
				garmentIDs = getNotReturnedGarmentIDDTOs(anInventory, this.queryBuilder());
			}
		} catch (Exception e) {
			// On failure the list holds whatever was assigned before the error: empty, or the
			// first to-be-returned result.
			RaLog.e(TAG, "", e);
		}
		return garmentIDs;
	}

	/**
	 * Returns up to limit rows for the customer, in no set order, or null if the query fails.
	 */
	public List<GarmentIDDTO> getXIdCodesForCustomer(long customerId, long limit) {
		List<GarmentIDDTO> garmentIDs = null;
		try {
			QueryBuilder<GarmentIDDTO, Long> garmentIDDTOQueryBuilder = this.queryBuilder();
			garmentIDDTOQueryBuilder.where().eq("customerID", customerId);
			garmentIDDTOQueryBuilder.limit(limit);
			garmentIDs = garmentIDDTOQueryBuilder.query();
		} catch (SQLException e) {
			RaLog.e(TAG, "", e);
		}
		return  garmentIDs;
	}

	/**
	 * Returns up to noOfItemsOfoppositewearer rows from other wearer inventories, followed by the
	 * first batch. For example, 3 and 5 give at most 8 rows. The first batch is not filtered by
	 * wearer.
	 */
	public List<GarmentIDDTO> getIdCodesForDifferentWearers(long customerId, long noOfItemsPerwearer, long noOfItemsOfoppositewearer) {
		List<GarmentIDDTO> garmentIDs = new ArrayList<>(), garmentIDsDifferentWearers = new ArrayList<>();

		try {
			garmentIDs = getXIdCodesForCustomer(customerId, noOfItemsPerwearer);
			if (garmentIDs == null || garmentIDs.isEmpty()) {
				return new ArrayList<>();
			}
			GarmentIDDBManager garmentIDDBMgr = DatabaseHelper.getInstance().getGarmentIDDBMgr();
			// The first row's wearer inventory stands for the reference wearer; an empty or null
			// first result yields an empty list.
			garmentIDsDifferentWearers = garmentIDDBMgr.queryBuilder().
					limit(noOfItemsOfoppositewearer)
					.where()
					.ne("wearerInventoryID", garmentIDs.get(0).getWearerInventoryID())
					.and()
					.eq("customerID", customerId)
					.query();
		} catch (SQLException e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		// Runs after a caught SQLException too, so the first batch is still returned when the
		// second query fails.
		garmentIDsDifferentWearers.addAll(garmentIDs);
		return garmentIDsDifferentWearers;
	}

	/**
	 * Not-returned garments of the inventory, sorted by idCode ascending.
	 */
	private List<GarmentIDDTO> getNotReturnedGarmentIDDTOs(WearerInventoryDTO wearerInventoryDTO, QueryBuilder<GarmentIDDTO, Long> queryBuilder) throws SQLException {
		queryBuilder.where().eq("wearerInventoryID", wearerInventoryDTO.getWearerInventoryID())
				.and()
				.eq("returned", "N");
		queryBuilder.orderBy("idCode", true);
		return queryBuilder.query();
	}

	/**
	 * Rows flagged tobereturned Y whose returned flag equals the given "Y" or "N", sorted by
	 * idCode ascending.
	 */
	private List<GarmentIDDTO> getToBeReturnedGarmentIDDTOs(WearerInventoryDTO wearerInventoryDTO, QueryBuilder<GarmentIDDTO, Long> queryBuilder, String returned) throws SQLException {
		queryBuilder.where().eq("wearerInventoryID", wearerInventoryDTO.getWearerInventoryID())
				.and()
				.eq("returned", returned)
				.and()
				.eq("tobereturned", "Y");
		queryBuilder.orderBy("idCode", true);
		return queryBuilder.query();
	}

	public int getNumberOfUniqueItems(long wearerInventoryID) {
		int count = 0;
		try {

			// Counts every garment row of the inventory and narrows the long count to int. A
			// failure yields 0.
			count = (int) this.queryBuilder().where().eq("wearerInventoryID", wearerInventoryID).countOf();

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		return count;
	}

}
