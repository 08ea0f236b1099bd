/*
 * Builds WearerInventoryModDTO lists and an existence check from raw SQL over the modification
 * tables. Both queries are keyed by the WEARERINVENTORYID column of WEARERINVENTORYDTO, which the
 * join links to WIM.WEARERINVENTORYID through WI.ID, so the parameter is not that table's ID. Each
 * query goes through queryRaw with the id bound as a string parameter. Both methods log and
 * swallow any exception, so callers get an empty or partial list, or false, instead of an error.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ModificationDTO;
import abs.ra.dao.ModificationGroupDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.dao.WearerInventoryModDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WearerInventoryModDBManager extends RaBaseDaoImpl<WearerInventoryModDTO, Long> {

	private static String TAG = WearerInventoryModDBManager.class.getName();

	public WearerInventoryModDBManager(
			Class<WearerInventoryModDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public WearerInventoryModDBManager(ConnectionSource connectionSource,
			Class<WearerInventoryModDTO> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Joins each modification row to its group, its modification and its inventory row, and
	 * returns DTOs that hold only ids and descriptions; two linked modifications give two DTOs,
	 * each with its own group and modification.
	 */
	public List<WearerInventoryModDTO> getAllModificationsForWearerInventory(
			long wearerInventoryId) {
		List<WearerInventoryModDTO> wearerInventoryModDTOList = new ArrayList<>();

		try {

			String sql = "select WIM.ID,"
					+ "        WIM.WEARERINVENTORYID,"
					+ "        MG.ID,"
					+ "        MG.MODGROUPDESC,"
					+ "        M.ID,"
					+ "        M.MODIFICATIONDESC"
					+ "   from WEARERINVENTORYMODDTO WIM,"
					+ "        MODIFICATIONGROUPDTO  MG,"
					+ "        MODIFICATIONDTO       M,"
					+ "        WEARERINVENTORYDTO    WI"
					+ "  where WIM.MODIFICATIONGROUPID = MG.ID"
					+ "    and WIM.MODIFICATIONID = M.ID"
					+ "    and WIM.WEARERINVENTORYID = WI.ID"
					+ "    and WI.WEARERINVENTORYID = ? ";

			GenericRawResults<String[]> rawResults = queryRaw(sql,
					new String[] { String.valueOf(wearerInventoryId) });

			for (String[] row : rawResults.getResults()) {
				WearerInventoryModDTO wearerInventoryModDTO = new WearerInventoryModDTO();

				// Column positions follow the select list: 0 is the row id, 2 and 3 are the group
				// id and description, and 4 and 5 are the modification id and description.
				wearerInventoryModDTO.setId(Long.parseLong(row[0]));

				wearerInventoryModDTO.setWearerInventoryDTO(new WearerInventoryDTO());
				// The nested inventory DTO gets the caller's id, not a value read from the row.
				wearerInventoryModDTO.getWearerInventoryDTO().setWearerInventoryID(wearerInventoryId);

				wearerInventoryModDTO.setModificationGroupDTO(new ModificationGroupDTO());
				wearerInventoryModDTO.getModificationGroupDTO().setId(Long.parseLong(row[2]));
				wearerInventoryModDTO.getModificationGroupDTO().setModGroupDesc(row[3]);

				wearerInventoryModDTO.setModificationDTO(new ModificationDTO());
				wearerInventoryModDTO.getModificationDTO().setId(Long.parseLong(row[4]));
				wearerInventoryModDTO.getModificationDTO().setModificationDesc(row[5]);

				// If a parse fails part way through, the loop ends in the catch below and the list
				// keeps only the rows built so far.
				wearerInventoryModDTOList.add(wearerInventoryModDTO);
			}
		} catch (Exception exp) {
			RaLog.e(TAG, exp.getMessage(), exp);
		}

		return wearerInventoryModDTOList;
	}

	public boolean existsModificationsForWearerInventory(
			long wearerInventoryId) {

		// Stays false if the query or the parse fails.
		boolean existsModificationsForWearerInventory = false;

		try {

			String sql = "select count(1)"
					+ "   from WEARERINVENTORYMODDTO WIM,"
					+ "        WEARERINVENTORYDTO    WI"
					+ "  where WIM.WEARERINVENTORYID = WI.ID"
					+ "    and WI.WEARERINVENTORYID = ? ";

			GenericRawResults<String[]> rawResults = queryRaw(sql,
					new String[] { String.valueOf(wearerInventoryId) });

			// there will be always only one row
			for (String[] row : rawResults.getResults()) {
				// count(1) yields a single row, so a count of 3 becomes true and 0 stays false.
				existsModificationsForWearerInventory = Long.parseLong(row[0]) > 0;
				break;
			}
		} catch (Exception exp) {
			RaLog.e(TAG, exp.getMessage(), exp);
		}

		return existsModificationsForWearerInventory;
	}
}
