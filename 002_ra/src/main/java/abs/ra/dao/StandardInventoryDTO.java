/*
 * Maps the standard inventory rows of wearer functions and saves them from either download format.
 * Both paths first turn the bare server ids into stub foreign objects with setReferences, then
 * write with createOrUpdate, so the server id keys each row and a repeated download overwrites it
 * instead of adding a duplicate. getDTOFromSoap reads the SOAP list and writes one row per call,
 * while saveStandardInventoryList takes the list Gson already built and writes it in one batch
 * call.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.StandardInventoryDBManager;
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
 * The standard inventory of a wearer function: which products (with which emblem) a new wearer
 * of that function gets, how many are put in use and how many are changed per week.
 */
@DatabaseTable(daoClass = StandardInventoryDBManager.class, tableName = "StandardInventoryDTO")
public class StandardInventoryDTO implements Serializable {

    /**
     * Public column names for queries; each must equal the columnName in its annotation below.
     */
    public static final String COLUMN_WEARERFUNCTION_ID = "wearerFunctionDto_id";
    public static final String COLUMN_PRODUCT_ID = "productDto_id";
    public static final String COLUMN_EMBLEMTEMPLATE_ID = "emblemTemplateDto_id";

    /**
     * Server id used as the primary key with no generation, so createOrUpdate finds an existing
     * row by it.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    /**
     * Required; the row is deleted when its wearer function row is deleted.
     */
    @DatabaseField(columnName = COLUMN_WEARERFUNCTION_ID, foreign = true, canBeNull = false, columnDefinition = "long references WearerFunctionDTO(id) on delete cascade")
    private WearerFunctionDTO wearerFunctionDTO;

    /**
     * foreignAutoRefresh makes a query load the whole product row instead of only its id, so
     * getProductDTO returns filled fields after a read; deleting the product deletes this row.
     */
    @DatabaseField(columnName = COLUMN_PRODUCT_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false, columnDefinition = "long references ProductDTO(id) on delete cascade")
    private ProductDTO productDTO;

    /**
     * Null when the product is worn without an emblem.
     */
    @DatabaseField(columnName = COLUMN_EMBLEMTEMPLATE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private EmblemTemplateDTO emblemTemplateDTO;

    /**
     * Number of pieces put in use, read from PU by both Gson and the SOAP loader; it cannot be
     * null, so a missing value is stored as 0.
     */
    @SerializedName("PU")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int putInUse;

    /**
     * Changes per week, read from CW by both loaders.
     */
    @SerializedName("CW")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int changesPerWeek;

    /**
     * Ids from JSON; saveStandardInventoryList turns them into the foreign objects.
     */
    @SerializedName("WF")
    private long wearerFunctionIDTemp;

    /**
     * Product id from PI; it ends up in the required product column, so a 0 here points the row at
     * product 0.
     */
    @SerializedName("PI")
    private long productIDTemp;

    /**
     * Emblem id from ET; when the JSON leaves it out it stays 0, which setReferences turns into a
     * null emblem.
     */
    @SerializedName("ET")
    private long emblemTemplateIDTemp;

    public StandardInventoryDTO() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setWearerFunctionDTO(WearerFunctionDTO wearerFunctionDTO) {
        this.wearerFunctionDTO = wearerFunctionDTO;
    }

    public ProductDTO getProductDTO() {
        return productDTO;
    }

    public void setProductDTO(ProductDTO productDTO) {
        this.productDTO = productDTO;
    }

    public EmblemTemplateDTO getEmblemTemplateDTO() {
        return emblemTemplateDTO;
    }

    public void setEmblemTemplateDTO(EmblemTemplateDTO emblemTemplateDTO) {
        this.emblemTemplateDTO = emblemTemplateDTO;
    }

    public int getPutInUse() {
        return putInUse;
    }

    public void setPutInUse(int putInUse) {
        this.putInUse = putInUse;
    }

    public int getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    /**
     * Only the ids of the function, product and emblem are set; an emblem id of 0 or less means
     * none.
     */
    private void setReferences(long wearerFunctionID, long productID, long emblemTemplateID) {
        setWearerFunctionDTO(new WearerFunctionDTO(wearerFunctionID));
        setProductDTO(new ProductDTO(productID));
        // For example an ET of 0 stores a null emblem column rather than a reference to an emblem
        // row 0, while an ET of 12 stores a stub with id 12.
        setEmblemTemplateDTO(emblemTemplateID > 0 ? new EmblemTemplateDTO(emblemTemplateID) : null);
    }

    /**
     * Saves each entry of "standardInventoryList", keyed by its server id.
     */
    public static void getDTOFromSoap(SoapObject soap) throws Exception {
        // Each child of this list is read as one standard inventory entry, in order.
        SoapObject listSoap = (SoapObject) soap.getProperty("standardInventoryList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            StandardInventoryDTO dto = new StandardInventoryDTO();
            dto.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            dto.setReferences(Utils.safelyParseLongAttr(itemSoap, "WF"), Utils.safelyParseLongAttr(itemSoap, "PI"),
                    Utils.safelyParseLongAttr(itemSoap, "ET"));
            dto.setPutInUse(Utils.safelyParseIntAttr(itemSoap, "PU"));
            dto.setChangesPerWeek(Utils.safelyParseIntAttr(itemSoap, "CW"));
            // Inserts the entry or overwrites the row with the same server id; this is one
            // database call per entry, with no batching.
            DatabaseHelper.getInstance().getStandardInventoryDBMgr().createOrUpdate(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveStandardInventoryList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<StandardInventoryDTO> list = mobileDeviceRestDataDTO.getStandardInventoryList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving standard inventory list");
            for (StandardInventoryDTO dto : list) {
                // Gson filled only the Temp ids, so the foreign fields must be built here; without
                // this step the required function and product columns would have nothing to store.
                dto.setReferences(dto.wearerFunctionIDTemp, dto.productIDTemp, dto.emblemTemplateIDTemp);
            }
            // The whole list is written in one batch call rather than one call per row.
            DatabaseHelper.getInstance().getStandardInventoryDBMgr().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving standard inventory list");
        }
    }
}
