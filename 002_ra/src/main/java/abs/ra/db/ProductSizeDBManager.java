/*
 * Loads every ProductSizeDTO row into a HashMap keyed by hashKey, so a product and size pair can
 * be looked up in memory.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ProductSizeDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class ProductSizeDBManager extends RaBaseDaoImpl<ProductSizeDTO, Long> {
    private static String TAG = ProductSizeDBManager.class.getName();

    public ProductSizeDBManager(Class<ProductSizeDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductSizeDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ProductSizeDTO.class);
    }

    /**
     * The key of a row in getProductSizeHashMap: product id and size id joined by "-", so the
     * pairs 1 and 23, and 12 and 3, give "1-23" and "12-3".
     */
    public static String hashKey(ProductSizeDTO productSizeDTO) {
        // Both getProductDTO() and getSizeDTO() must be non-null here.
        return productSizeDTO.getProductDTO().getId() + "-" + productSizeDTO.getSizeDTO().getId();
    }

    public HashMap<String, ProductSizeDTO> getProductSizeHashMap() {

        HashMap<String, ProductSizeDTO> map = new HashMap<String, ProductSizeDTO>();

        try {

            ArrayList<ProductSizeDTO> productSizeDTOs = (ArrayList<ProductSizeDTO>) queryBuilder().query();

            // A later row with the same key replaces an earlier one. Any exception, such as a null
            // product or size in hashKey, ends the loop and returns the rows put so far.
            for (ProductSizeDTO productSizeDTO : productSizeDTOs) {
                map.put(hashKey(productSizeDTO), productSizeDTO);
            }
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }

        return map;
    }

}
