package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.ProductSizeDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * A size in which a product is made, with its place in the size order of that product. The id is
 * local; a download matches the stored rows by product and size, so a repeated pair updates its
 * row.
 */
@DatabaseTable(daoClass = ProductSizeDBManager.class, tableName = "ProductSizeDTO")
public class ProductSizeDTO implements Serializable {

    public static final String COLUMN_PRODUCT_ID = "productDto_id";
    public static final String COLUMN_SIZE_ID = "sizeDto_id";
    public static final String COLUMN_SIZE_SEQUENCE = "sizeSequence";

    @DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private long id;

    @DatabaseField(columnName = COLUMN_PRODUCT_ID, foreign = true, canBeNull = false, columnDefinition = "long references ProductDTO(id) on delete cascade")
    private ProductDTO productDTO;

    @DatabaseField(columnName = COLUMN_SIZE_ID, foreign = true, canBeNull = false, columnDefinition = "long references SizeDTO(id) on delete cascade")
    private SizeDTO sizeDTO;

    @SerializedName("SS")
    @DatabaseField(columnName = COLUMN_SIZE_SEQUENCE, dataType = DataType.INTEGER, canBeNull = false)
    private int sizeSequence;

    /**
     * Raw ids read by Gson; saveProductSizeList turns them into the foreign references.
     */
    @SerializedName("PI")
    private long productIDTemp;

    @SerializedName("SI")
    private long sizeIDTemp;

    public void setId(long id) {
        this.id = id;
    }

    public ProductDTO getProductDTO() {
        return productDTO;
    }

    public void setProductDTO(ProductDTO productDTO) {
        this.productDTO = productDTO;
    }

    public SizeDTO getSizeDTO() {
        return sizeDTO;
    }

    public void setSizeDTO(SizeDTO sizeDTO) {
        this.sizeDTO = sizeDTO;
    }

    public void setSizeSequence(int sizeSequence) {
        this.sizeSequence = sizeSequence;
    }

    /**
     * Takes the local id of the stored row for the same product and size, so createOrUpdate
     * updates it instead of adding a duplicate.
     */
    private static void matchStoredRow(ProductSizeDTO productSizeDTO, Map<String, ProductSizeDTO> storedRows) {
        String key = ProductSizeDBManager.hashKey(productSizeDTO);
        ProductSizeDTO stored = storedRows.get(key);
        if (stored != null) {
            productSizeDTO.setId(stored.id);
        }
        storedRows.put(key, productSizeDTO);
    }

    /**
     * Reads every entry of "productSizeList" and writes it at once.
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        Map<String, ProductSizeDTO> storedRows = DatabaseHelper.getInstance().getProductSizeDBMgr().getProductSizeHashMap();
        SoapObject listSoap = (SoapObject) soap.getProperty("productSizeList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            ProductSizeDTO productSizeDTO = new ProductSizeDTO();
            productSizeDTO.setProductDTO(new ProductDTO(Utils.safelyParseLongAttr(itemSoap, "PI")));
            productSizeDTO.setSizeDTO(new SizeDTO(Utils.safelyParseLongAttr(itemSoap, "SI")));
            productSizeDTO.setSizeSequence(Utils.safelyParseIntAttr(itemSoap, "SS"));
            matchStoredRow(productSizeDTO, storedRows);
            DatabaseHelper.getInstance().getProductSizeDBMgr().createOrUpdate(productSizeDTO);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap; a null or empty list saves nothing.
     */
    public static void saveProductSizeList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ProductSizeDTO> list = mobileDeviceRestDataDTO.getProductSizeList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving product size list");
            Map<String, ProductSizeDTO> storedRows = DatabaseHelper.getInstance().getProductSizeDBMgr().getProductSizeHashMap();
            for (ProductSizeDTO productSizeDTO : list) {
                productSizeDTO.setProductDTO(new ProductDTO(productSizeDTO.productIDTemp));
                productSizeDTO.setSizeDTO(new SizeDTO(productSizeDTO.sizeIDTemp));
                matchStoredRow(productSizeDTO, storedRows);
            }
            DatabaseHelper.getInstance().getProductSizeDBMgr().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving product size list");
        }
    }
}
