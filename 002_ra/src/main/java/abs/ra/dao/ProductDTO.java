/*
 * Maps downloaded products to database rows and stores them, by one of two routes. getDTOFromSoap
 * walks a SOAP "productList" and builds each product from its attributes. saveProductList takes
 * products Gson has already filled from the short JSON keys and only completes them. Both routes
 * mark each product active, tie it to the device-data row that carried the download, and hand it
 * to the product manager from DatabaseHelper.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.ProductDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A product of the plant (garment, flat good or sales item). The id is the server id, so a
 * repeated download updates the row.
 */
@DatabaseTable(daoClass = ProductDBManager.class, tableName = "ProductDTO")
public class ProductDTO implements Serializable {

    /**
     * Each column name is written once here and reused by its field's annotation, so a query built
     * with these constants follows any change to a column name.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PRODUCT_CODE = "productCode";
    public static final String COLUMN_PRODUCT_DESCRIPTION = "productDescription";
    public static final String COLUMN_PRODUCT_SORT_GROUP = "productSortGroup";
    public static final String COLUMN_TYPE_OF_MERCHANDISE = "typeOfMerchandise";
    public static final String COLUMN_ACTIVE = "activeYN";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    /**
     * The SerializedName keys are the same short names that getDTOFromSoap reads as SOAP
     * attributes, so both routes fill a field from one key. The id is not generated: it is the
     * server's value.
     */
    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_ID, dataType = DataType.LONG, id = true, canBeNull = false)
    private long id;

    /**
     * The product code is the one text column that may not be null; a product without "PC" cannot
     * be written.
     */
    @SerializedName("PC")
    @DatabaseField(columnName = COLUMN_PRODUCT_CODE, dataType = DataType.STRING, width = 12, canBeNull = false)
    private String productCode;

    @SerializedName("PD")
    @DatabaseField(columnName = COLUMN_PRODUCT_DESCRIPTION, dataType = DataType.STRING, width = 30)
    private String productDescription;

    /**
     * One character: the digit of the garment sort group, or empty.
     */
    @SerializedName("SG")
    @DatabaseField(columnName = COLUMN_PRODUCT_SORT_GROUP, dataType = DataType.STRING, width = 1)
    private String productSortGroup;

    /**
     * TM is a primitive int, so a JSON entry without it keeps 0 rather than null.
     */
    @SerializedName("TM")
    @DatabaseField(columnName = COLUMN_TYPE_OF_MERCHANDISE, dataType = DataType.INTEGER, canBeNull = false)
    private int typeOfMerchandise;

    /**
     * No getter or key is declared here, and both save routes set this to true, so a downloaded
     * product is always stored as active.
     */
    @DatabaseField(columnName = COLUMN_ACTIVE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean activeYN;

    /**
     * Deleting the owning MobileDeviceDataDTO row also deletes its products through the cascade.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * ORMLite needs a no-argument constructor, and Gson uses it when present. An entry read from
     * JSON without "ID" therefore keeps -1 as its id.
     */
    public ProductDTO() {
        this(-1);
    }

    /**
     * Builds a product that carries only its key. ProductSizeDTO uses it to point at a product by
     * id alone, since for a foreign field ORMLite stores just the referenced id.
     */
    public ProductDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getProductSortGroup() {
        return productSortGroup;
    }

    public void setProductSortGroup(String productSortGroup) {
        this.productSortGroup = productSortGroup;
    }

    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Reads every entry of "productList" and writes it at once, keyed by the server id.
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        // The loop runs once per child of the list, so an empty list writes nothing. Each child is
        // cast to SoapObject, so every entry must be a structured element.
        SoapObject listSoap = (SoapObject) soap.getProperty("productList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            ProductDTO productDTO = new ProductDTO();
            // The server id is set before the write, which is what lets createOrUpdate find and
            // overwrite an earlier row for the same product.
            productDTO.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            productDTO.setProductCode(Utils.safelyParseStringAttr(itemSoap, "PC"));
            productDTO.setProductDescription(Utils.safelyParseStringAttr(itemSoap, "PD"));
            productDTO.setProductSortGroup(Utils.safelyParseStringAttr(itemSoap, "SG"));
            productDTO.setTypeOfMerchandise(Utils.safelyParseIntAttr(itemSoap, "TM"));
            productDTO.setActiveYN(true);
            // The device-data row is the cascade parent, so this link decides which products
            // vanish when that row is deleted.
            productDTO.setMobileDeviceData(mobileDeviceDataDTO);
            // Each product is written by its own call inside the loop. A failure part way leaves
            // the earlier products saved and propagates the exception.
            DatabaseHelper.getInstance().getProductDbMgr().createOrUpdate(productDTO);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap; a null or empty list saves nothing.
     */
    public static void saveProductList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ProductDTO> list = mobileDeviceRestDataDTO.getProductList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving product list");
            for (ProductDTO productDTO : list) {
                // Only the two optional strings pass through safelyParseRestStringAttr; the code,
                // id and type are kept exactly as Gson read them.
                productDTO.setProductDescription(Utils.safelyParseRestStringAttr(productDTO.getProductDescription()));
                productDTO.setProductSortGroup(Utils.safelyParseRestStringAttr(productDTO.getProductSortGroup()));
                productDTO.setActiveYN(true);
                // The REST container is passed where a MobileDeviceDataDTO is expected, so it is
                // one, and its id becomes each product's foreign key.
                productDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            // All products are written in one batch, after the loop has completed every item, so
            // the list must not be changed between the loop and this call.
            DatabaseHelper.getInstance().getProductDbMgr().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving product list");
        }
    }
}
