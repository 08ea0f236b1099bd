/*
 * Holds the content lines of unique items as rows of a local table, filled from either a SOAP or a
 * REST download. getDTOFromSoap parses the "uisContentList" element one attribute at a time and
 * writes each row as soon as it is built. saveUISContentList takes rows that Gson has already
 * filled through the @SerializedName keys and writes them in one batch. Both paths link every row
 * to the MobileDeviceDataDTO of the download, whose deletion cascades to these rows. The
 * deliveryPickUpDTO and noteNumber fields are transient, so they are neither stored in the table
 * nor serialized.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.UISContentDBManager;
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
 * One content line of a unique item (a cabinet, a box...): the content product that the item of
 * product productId holds, in packing order, with the barcodes by which the content is scanned.
 * The table is emptied before each download.
 */
@DatabaseTable(daoClass = UISContentDBManager.class, tableName = "UISContentDTO")
public class UISContentDTO implements Serializable {

    /**
     * Column names are kept as constants so that the annotations and any query filtering on these
     * columns use the same strings.
     */
    public static final String COLUMN_PRODUCT_ID = "productId";
    public static final String COLUMN_CONTENT_PRODUCT_ID = "contentProductId";
    public static final String COLUMN_PACKING_SEQUENCE = "packingSequence";
    public static final String COLUMN_PRODUCT_BARCODE = "productBarcode";
    public static final String COLUMN_SECONDARY_PRODUCT_BARCODE = "secondaryProductBarcode";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    /**
     * The primary key is the server's own ID, not a generated one, so createOrUpdate replaces an
     * existing row with the same id instead of adding a duplicate.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    /**
     * The product of the unique item that holds this content.
     */
    @SerializedName("PI")
    @DatabaseField(columnName = COLUMN_PRODUCT_ID, dataType = DataType.LONG, canBeNull = false)
    private long productId;

    /**
     * The product that is held as content, read from "CP"; it is required, like productId.
     */
    @SerializedName("CP")
    @DatabaseField(columnName = COLUMN_CONTENT_PRODUCT_ID, dataType = DataType.LONG, canBeNull = false)
    private long contentProductId;

    /**
     * Gives the position of this line among the contents of one item.
     */
    @SerializedName("PS")
    @DatabaseField(columnName = COLUMN_PACKING_SEQUENCE, dataType = DataType.INTEGER)
    private int packingSequence;

    /**
     * Both barcode columns are declared 30 wide and, unlike the ids, may be null.
     */
    @SerializedName("PB")
    @DatabaseField(columnName = COLUMN_PRODUCT_BARCODE, dataType = DataType.STRING, width = 30)
    private String productBarcode;

    @SerializedName("SB")
    @DatabaseField(columnName = COLUMN_SECONDARY_PRODUCT_BARCODE, dataType = DataType.STRING, width = 30)
    private String secondaryProductBarcode;

    /**
     * Only the id of the owning download is stored, in mobileDeviceDataDto_id, and the column
     * definition declares on delete cascade against MobileDeviceDataDTO(id).
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceDataDTO;

    /**
     * For a pick-up, the delivery line of the item's delivery note that carries this content and
     * the note's number; set by UISContentDBManager.retrieveListOfUniqueItemContents, not stored.
     */
    private transient DeliveryPickUpDTO deliveryPickUpDTO;

    private transient long noteNumber;

    /**
     * ORMLite needs this no-argument constructor to build rows from query results.
     */
    public UISContentDTO() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getContentProductId() {
        return contentProductId;
    }

    public void setContentProductId(long contentProductId) {
        this.contentProductId = contentProductId;
    }

    public int getPackingSequence() {
        return packingSequence;
    }

    public void setPackingSequence(int packingSequence) {
        this.packingSequence = packingSequence;
    }

    public String getProductBarcode() {
        return productBarcode;
    }

    public void setProductBarcode(String productBarcode) {
        this.productBarcode = productBarcode;
    }

    public String getSecondaryProductBarcode() {
        return secondaryProductBarcode;
    }

    public void setSecondaryProductBarcode(String secondaryProductBarcode) {
        this.secondaryProductBarcode = secondaryProductBarcode;
    }

    public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) {
        this.mobileDeviceDataDTO = mobileDeviceDataDTO;
    }

    public DeliveryPickUpDTO getDeliveryPickUpDTO() {
        return deliveryPickUpDTO;
    }

    public void setDeliveryPickUpDTO(DeliveryPickUpDTO deliveryPickUpDTO) {
        this.deliveryPickUpDTO = deliveryPickUpDTO;
    }

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    /**
     * Saves each content line of "uisContentList" (the caller has emptied the table first).
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        // Each child of the list is one content line and is read by index.
        SoapObject listSoap = (SoapObject) soap.getProperty("uisContentList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject contentSoap = (SoapObject) listSoap.getProperty(i);
            UISContentDTO dto = new UISContentDTO();
            // The attribute names match the @SerializedName keys, so the SOAP and REST paths fill
            // the same fields.
            dto.setId(Utils.safelyParseLongAttr(contentSoap, "ID"));
            dto.setProductId(Utils.safelyParseLongAttr(contentSoap, "PI"));
            dto.setContentProductId(Utils.safelyParseLongAttr(contentSoap, "CP"));
            dto.setPackingSequence(Utils.safelyParseIntAttr(contentSoap, "PS"));
            dto.setProductBarcode(Utils.safelyParseStringAttr(contentSoap, "PB"));
            dto.setSecondaryProductBarcode(Utils.safelyParseStringAttr(contentSoap, "SB"));
            // The owner must be set before the write, because the foreign column cannot be null.
            dto.setMobileDeviceDataDTO(mobileDeviceDataDTO);
            // Rows are written one call at a time, so an exception partway through leaves the
            // earlier lines saved and passes to the caller.
            DatabaseHelper.getInstance().getUISContentDBManager().createOrUpdate(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveUISContentList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<UISContentDTO> list = mobileDeviceRestDataDTO.getUisContentList();
        // When Utils.isEmptyList reports no rows, nothing is logged or written.
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uisContentList data");
            for (UISContentDTO dto : list) {
                // A MobileDeviceRestDataDTO is passed where a MobileDeviceDataDTO is expected, so
                // it serves as the owner row and fills the non-null foreign column of each row
                // before the batch runs.
                dto.setMobileDeviceDataDTO(mobileDeviceRestDataDTO);
            }
            // All rows go to the database in one batch call, not one call per row as in the SOAP
            // path.
            DatabaseHelper.getInstance().getUISContentDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving uisContentList data");
        }
    }
}
