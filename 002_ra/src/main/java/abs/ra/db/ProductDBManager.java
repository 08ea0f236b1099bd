/*
 * Reads products for picking and for wearer inventories, mostly through raw SQL whose result
 * columns are copied into new ProductDTO objects. getProductsToPick asks DatabaseHelper's
 * MobileDeviceDataDBManager for the device row to decide on one extra filter.
 * getAllProductsForWearer appends a clause from SmartBarcodeHelper and binds a matching set of
 * arguments. Errors are logged and give an empty or partly filled list, "" or -1.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.helpers.SmartBarcodeHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProductDBManager extends RaBaseDaoImpl<ProductDTO, Long> {
	
	private static final String TAG = ProductDBManager.class.getName();
	
	public ProductDBManager(Class<ProductDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public ProductDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ProductDTO.class);
	}
	
	/**
	 * Lists active products of merchandise type 2 that the customer has an active
	 * CustomerProductDTO row for on today's date, ordered by description. Pass -1 as
	 * alreadySelectedProductID to exclude nothing.
	 */
	public List<ProductDTO> getProductsToPick(long customerID, long alreadySelectedProductID) {
		int availableProducts = 0;
		// getMobileDeviceData returns null when no row matches,
		// in which case the version filter below is not applied.
		MobileDeviceDataDTO existentMobileDeviceData = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
        // The productConvertedId filter is added only when the version number from
        // Utils.getAbssoluteServerVersionNoReleaseOrPatch is 90400 or at least 90402. For example,
        // 90401 does not get it.
        if(existentMobileDeviceData != null && existentMobileDeviceData.getAbssoluteVersion() != null && (Utils.getAbssoluteServerVersionNoReleaseOrPatch(existentMobileDeviceData.getAbssoluteVersion())>=90402 ||
		Utils.getAbssoluteServerVersionNoReleaseOrPatch(existentMobileDeviceData.getAbssoluteVersion()) == 90400) ) {
			availableProducts = 1;
		}
		
		String query = "select p.id, p.productdescription, p.productcode\n" +
				"  from productdto p\n" +
				" where p.typeofmerchandise=2\n" +
				"   and p.activeYN= 1\n" +
				"   and p.ID in (select plpc.productDto_id\n" +
				" \t               from CustomerProductDTO plpc\n" +
				"                 where plpc.customer_id = ?\n" +
				"                  \tand plpc.activeYn = 1 \n";
		// Both date bounds are inclusive, so a row whose dateActive and DateInactive are both
		// today still matches.
		query = query + (availableProducts!=0?("\t\t\t\t\tand plpc.productConvertedId = 0 \n"):("")) +
		"\t\t\t\t\tand plpc.dateActive <= ?\n" +
		"\t\t\t\t\tand plpc.DateInactive >= ?)\n" ;
		
		// This extra placeholder is added only in this branch, and the argument arrays below take
		// the same branch so the bind count matches.
		if(alreadySelectedProductID != -1){
			query += " and p.id != ? ";
		}
		query += " order by p.productdescription\n";
		
		
		List<ProductDTO> result = null;	
		try {
			result = new ArrayList<ProductDTO>();
			GenericRawResults<String[]> rawResults = null;
			// The same value for today, converted by ABSDateUtils, is bound to both date
			// placeholders.
			long currentDate = ABSDateUtils.fromLocalDateToLong(ABSDateUtils.getLocalDate());
			if(alreadySelectedProductID != -1){
				rawResults = queryRaw(query, new String[]{customerID + " ", currentDate + " ", currentDate + " ", alreadySelectedProductID + " "});
			}
			else{
				rawResults = queryRaw(query, new String[]{customerID + " ", currentDate + " ", currentDate + " "});
			}
			
			List<String[]> results = rawResults.getResults();
			// Columns arrive as id, description, code. If a parse fails partway, the rows already
			// added are still returned.
			for (String[] resultColumns : results) {
				ProductDTO tempCode = new ProductDTO();
				tempCode.setId(Long.parseLong(resultColumns[0]));
				tempCode.setProductDescription(resultColumns[1]);
				tempCode.setProductCode(resultColumns[2]);
				result.add(tempCode);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return result;
	}
	
	/**
	 * Returns the distinct products in a wearer's inventory whose sort group equals productType
	 * and whose CIRCINV is not 0. It keeps only products that the inventory's customer also has a
	 * CustomerProductDTO row for.
	 */
	public List<ProductDTO> getAllProductsForWearer(long wearerDTOID, int productType, boolean userPortal) {
		
		List<ProductDTO> wearerInventoryProducts = new ArrayList<ProductDTO>();
		
		try {
			String query = "select distinct (WI.PRODUCTDTOID), P.PRODUCTCODE, P.PRODUCTDESCRIPTION\n" +
					"  from WEARERINVENTORYDTO WI,\n" +
					"       PRODUCTDTO         P,\n" +
					"       CUSTOMERPRODUCTDTO CP\n" +
					" where WI.WEARERDTO_ID = ?\n" +
					"   and WI.PRODUCTDTOID = P.ID\n" +
					"   and P.ID = CP.PRODUCTDTO_ID\n" +
					"   and WI.CUSTOMERID = CP.CUSTOMER_ID\n" +
					"   and P.PRODUCTSORTGROUP = ?\n" +
					"   and WI.CIRCINV <> ?";
			// The appended clause depends on userPortal, and its placeholders must match the extra
			// arguments below: one in the portal case, five otherwise.
			query += SmartBarcodeHelper.getInstance().queryForExcludingLossOrMBYO(userPortal);
			
			String [] args = null;
			// The first three arguments fill wearer id, sort group and the CIRCINV 0. The portal
			// branch adds a single 0; the other branch adds 301 and 303 to 306.
			if(userPortal){
				args = new String[]{String.valueOf(wearerDTOID), String.valueOf(productType), String.valueOf(0),
						String.valueOf(0)};
			}
			else{
				args = new String[]{String.valueOf(wearerDTOID), String.valueOf(productType), String.valueOf(0),
						String.valueOf(301), String.valueOf(303), String.valueOf(304), String.valueOf(305), String.valueOf(306)};
			}
			
			GenericRawResults<String[]> rawResults = queryRaw(query, args);
			
			List<String[]> results = rawResults.getResults();
			// Columns here come as id, code, description, an order that differs from
			// getProductsToPick.
			for (String[] resultColumns : results) {
				ProductDTO tempCode = new ProductDTO();
				tempCode.setId(Long.parseLong(resultColumns[0]));
				tempCode.setProductCode(resultColumns[1]);
				tempCode.setProductDescription(resultColumns[2]);
				wearerInventoryProducts.add(tempCode);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return wearerInventoryProducts;
	}

	/**
	 * Method to retrieve product description for a given ID
	 */
	public String getProductDescriptionForProductID(long id) {
		// Returns the first row's description, which is null if the column is null. A missing id
		// or any error gives "".
		String query = "select p.productDescription\n"
				+ "  from productDTO p\n"
				+ " where p.id = ?\n";

		try {
			String [] args = {String.valueOf(id)};
			GenericRawResults<String[]> rawResults = queryRaw(query, args);
			List<String[]> results = rawResults.getResults();
			if (results != null && !results.isEmpty()) {
				String[] resultColumns = results.get(0);
				String retValue = resultColumns[0];
				return retValue;
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return "";
	}


	/**
	 * Method to retrieve the product id based on the product code
	 */
	public long getProductIdForCode(String productCode) {
		// Returns the id of the first product with exactly this code, or -1 when none matches or
		// the query fails. No order is set, so among products sharing a code, which one comes
		// first is not fixed.
		ProductDTO product = null;
		try {
			QueryBuilder<ProductDTO, Long> queryBuilder = queryBuilder();
			Where<ProductDTO, Long> where = queryBuilder.where();
			where.eq("productCode", productCode);
			product = queryBuilder.queryForFirst();

		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return (product != null) ? product.getId() : -1;
	}

}
