/*
 * Loads the unique item content rows for the current UIS item, and finds a content row by barcode.
 * The product comes from the item's customer product when the item's plpcId is not -1, otherwise
 * from the item itself. For a pickup, contents are matched to the delivery note whose delivery id
 * code equals the item's id code, and each row is given its delivery pickup and note number.
 * Otherwise contents are read directly by product in packing sequence.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UISContentDBManager extends RaBaseDaoImpl<UISContentDTO, Long> {
    private static final String TAG = UISContentDBManager.class.getName();

    /**
     * Constructor.
     *
     * @param cls class
     * @throws SQLException exception
     */
    public UISContentDBManager(Class<UISContentDTO> cls) throws SQLException {
        super(cls);
    }

    /**
     * Constructor.
     *
     * @param connectionSource connection
     * @param cls class
     * @throws SQLException exception
     */
    public UISContentDBManager(ConnectionSource connectionSource, Class<UISContentDTO> cls)
            throws SQLException {
        super(connectionSource, cls);
    }

    /**
     * Retrieve unique item contents of the current item; for "PickUp", read them from the delivery note.
     *
     * @param isPickUp indicates "PickUp"
     * @return unique item contents list
     */
    public List<UISContentDTO> retrieveListOfUniqueItemContents(boolean isPickUp) {
        // These lookups run before the try block, so an exception from them reaches the caller
        // instead of being logged.
        UISItemDTO uisItemDTO = DatabaseHelper.getInstance().getUISItemDBManager()
                .queryForId(RouteAssistantApp.getCurrentUISItemId());
        CustomerProductDTO customerProductDto = DatabaseHelper.getInstance().getCustProdDBMgr()
                .getCustomerProduct(uisItemDTO.getPlpcId());
        List<UISContentDTO> returnList = new ArrayList<>();

        QueryBuilder<UISContentDTO, Long> queryBuilder = queryBuilder();
        try {
            if (isPickUp) {
                // Pairs each content product of the item's product with the pickup line for the
                // same product on the matching delivery note. The largest quantities still to
                // deliver come first, then rows follow packing sequence.
                String sqlQuery = "select UISCONTENT.ID,\n" + "       DELIVERYPICKUP.ID,\n"
                        + "       DELIVERYNOTE.NOTENUMBER\n" + "  from DELIVERYPICKUPDTO DELIVERYPICKUP,\n"
                        + "       DELIVERYNOTEDTO   DELIVERYNOTE,\n" + "       UISCONTENTDTO     UISCONTENT\n"
                        + " where DELIVERYPICKUP.DELIVERYNOTE_ID = DELIVERYNOTE.ID\n"
                        + "   and DELIVERYPICKUP.PRODUCT_ID = UISCONTENT.CONTENTPRODUCTID\n"
                        + "   and DELIVERYNOTE.DELIVERYIDCODE = ?\n"
                        + "   and UISCONTENT.PRODUCTID = ?\n"
                        + " order by DELIVERYPICKUP.TODELIVERQTY desc, UISCONTENT.PACKINGSEQUENCE asc\n";
                // A plpcId of -1 means the item's own product is used; e.g. a plpcId of 42 takes
                // the product of the customer product looked up with 42.
                String productId = String.valueOf((uisItemDTO.getPlpcId() != -1 ? customerProductDto.getProductDTO()
                        : uisItemDTO.getProductDTO()).getId());

                GenericRawResults<String[]> rawResults = queryRaw(sqlQuery, new String[]{String.valueOf(uisItemDTO.getIdCode()), productId});
                for (String[] resultItem : rawResults) {
                    // Each row's ids reload the full content and delivery pickup entities, then
                    // the row's note number is set on the content. A non-numeric value ends the
                    // loop through the outer catch, keeping the rows already added.
                    UISContentDTO uisContentDTO = queryForId(Long.valueOf(resultItem[0]));
                    uisContentDTO.setDeliveryPickUpDTO(DatabaseHelper.getInstance().getDeliveryPickUpDBManager()
                            .queryForId(Long.valueOf(resultItem[1])));
                    uisContentDTO.setNoteNumber(Long.valueOf(resultItem[2]));
                    returnList.add(uisContentDTO);
                }
            } else {
                ProductDTO productDto = uisItemDTO.getPlpcId() != -1 ? customerProductDto.getProductDTO()
                        : uisItemDTO.getProductDTO();

                queryBuilder.where().eq("productId", productDto.getId());
                queryBuilder.orderBy("packingSequence", true);
                // Replaces the empty list with the query result; if the query throws, the empty
                // list is returned instead.
                returnList = queryBuilder.query();
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return returnList;
    }


    /**
     * Matches the barcode against either the primary or the secondary product barcode column.
     * Returns the first match, or null when none matches or the query fails.
     */
    public UISContentDTO retrieveContent(String barcode) {
        UISContentDTO uisContentDTO = null;
        try {
            QueryBuilder<UISContentDTO, Long> qb = queryBuilder();
            Where<UISContentDTO, Long> where = qb.where();
            where
                    .or(where.eq("productBarcode", barcode),
                            where.eq("secondaryProductBarcode",
                                    barcode));
            PreparedQuery<UISContentDTO> preparedQuery = qb.prepare();
            uisContentDTO = queryForFirst(preparedQuery);
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return uisContentDTO;
    }
}
