/*
 * Builds size lists for pickers from raw SQL joins across product sizes, wearer inventory and
 * customer products, and maps size descriptions to ids. The raw queries return rows of strings,
 * which are parsed into SizeDTO objects that hold only an id and a description. Errors are logged,
 * and the method returns whatever list it has, null, or -1 instead of throwing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.SizeDTO;
import abs.ra.helpers.SmartBarcodeHelper;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SizeDBManager extends RaBaseDaoImpl<SizeDTO, Long> {

	public static final String TAG = SizeDBManager.class.getName();

	public SizeDBManager(Class<SizeDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public SizeDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, SizeDTO.class);
	}

	/**
	 * Returns the product's sizes in SizeSequence order. It always leaves out the size id from
	 * RouteAssistantApp.getSizeStarID, and also leaves out the third argument's size unless that
	 * argument is -1.
	 */
	public List<SizeDTO> getSizesToPick(long useOnlyProdSizes, long productID, long selectedSizeIDToExclude) {
		List<SizeDTO> sizeValues = null;
		try {
			String query = "select s.ID, s.sizedescription\n";
			query += "from productsizeDTO ps, sizeDTO s\n";
			query += "where ps.productDto_id = ?\n";
			query += "  and s.ID = ps.sizeDto_id\n";
			query += "  and s.ID != ?\n ";

			// -1 means no size to exclude
			if (selectedSizeIDToExclude != -1L) {
				query += " and s.id != ? ";
			}
			query += " order by ps.SizeSequence \n";

			GenericRawResults<String[]> rawResults;
			long sizeStarID =  RouteAssistantApp.getSizeStarID();
			sizeValues = new ArrayList<>();
			// The number of bound values must match the placeholders built above: three when a
			// size is excluded, two otherwise.
			if (selectedSizeIDToExclude != -1L) {
				rawResults = queryRaw(query, new String[] { productID + " ", sizeStarID + " ", selectedSizeIDToExclude + " " });
			} else {
				rawResults = queryRaw(query, new String[] { productID + " ", sizeStarID + " "});
			}

			List<String[]> rows = rawResults.getResults();
			for (String[] row : rows) {
				SizeDTO sizeDTO = new SizeDTO();
				sizeDTO.setId(Long.parseLong(row[0]));
				sizeDTO.setSizeDescription(row[1]);
				sizeValues.add(sizeDTO);
			}
		} catch (Exception e) {
			RaLog.e(SizeDBManager.class.getName(), "", e);
		}
		return sizeValues;
	}

	/**
	 * Whatever the parameter names say, the first value binds to productDto_id and the second to
	 * sizeDto_id. If several rows match, the last one read is returned.
	 */
	public SizeDTO getSelectedProdSizeSameAsReplaced(long sizeIDCorrected, long sizeIDMaintained) {
		SizeDTO sizeDTO = null;
		try {
			String query =
					"select s.id, s.sizeDescription " +
					"from ProductSizeDTO ps, SizeDTO s " +
					"where s.id = ps.sizeDto_id " +
					" and  ps.productDto_id =? " +
					" and  ps.sizeDto_id = ? ";
			GenericRawResults<String[]> rawResults = queryRaw(query, new String[]{sizeIDCorrected + " ", sizeIDMaintained + " "});
			List<String[]> rows = rawResults.getResults();
			for (String[] row : rows) {
				sizeDTO = new SizeDTO();
				sizeDTO.setId(Long.parseLong(row[0]));
				sizeDTO.setSizeDescription(row[1]);
			}
		} catch (Exception e) {
			RaLog.e(SizeDBManager.class.getName(), "", e);
		}
		return sizeDTO;
	}

	/**
	 * Returns the sizes the wearer holds of this product, joined to the same customer's customer
	 * product, where CIRCINV is not 0.
	 */
	public List<SizeDTO> getAllSizesForWearerInventory(long wearerId, long productId, boolean excludeLossOrMbyo) {
		List<SizeDTO> sizes = new ArrayList<SizeDTO>();
		try {
			String query =
					 "select WI.SIZEDTOID, S.SIZEDESCRIPTION\n" +
					 "  from WEARERINVENTORYDTO WI,\n" +
					 "       PRODUCTDTO         P,\n" +
					 "       CUSTOMERPRODUCTDTO CP,\n" +
					 "       SIZEDTO            S\n" +
					 " where WI.WEARERDTO_ID = ?\n" +
					 "   and WI.PRODUCTDTOID = P.ID\n" +
					 "   and P.ID = CP.PRODUCTDTO_ID\n" +
					 "   and WI.CUSTOMERID = CP.CUSTOMER_ID\n" +
					 "   and WI.SIZEDTOID = S.ID\n" +
					 "   and WI.PRODUCTDTOID = ?\n" +
					 "   and WI.CIRCINV <> ?" +
					 SmartBarcodeHelper.getInstance().queryForExcludingLossOrMBYO(excludeLossOrMbyo);
			GenericRawResults<String[]> rawResults;
			// The values bound after the third must match the placeholders in the clause the
			// helper appends for this flag: one more value when the flag is true, five otherwise.
			if (excludeLossOrMbyo) {
				rawResults = queryRaw(query, new String[]{String.valueOf(wearerId), String.valueOf(productId),  String.valueOf(0),
						String.valueOf(0)});
			} else {
				rawResults = queryRaw(query, new String[]{String.valueOf(wearerId), String.valueOf(productId), String.valueOf(0),
						String.valueOf(301),
						String.valueOf(303),
						String.valueOf(304),
						String.valueOf(305),
						String.valueOf(306)});
			}
			List<String[]> rows = rawResults.getResults();
			for (String[] row : rows) {
				SizeDTO sizeDTO = new SizeDTO();
				sizeDTO.setId(Long.parseLong(row[0]));
				sizeDTO.setSizeDescription(row[1]);
				sizes.add(sizeDTO);
			}
		} catch (Exception e) {
			RaLog.e(TransportItemsDBManager.class.getName(), "", e);
		}
		return sizes;
	}

	/**
	 * Compares the code against sizeDescription for exact equality. Returns -1 when no size
	 * matches or the query fails.
	 */
	public long getSizeIdForCode(String sizeCode) {
		SizeDTO sizeDto = null;
		try {
			QueryBuilder<SizeDTO, Long> qb = queryBuilder();
			qb.where().eq("sizeDescription", sizeCode);
			sizeDto = qb.queryForFirst();
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		return (sizeDto != null) ? sizeDto.getId() : -1L;
	}
}
