/*
 * Maps one wearer inventory line both as an ORMLite row and as a download item read from SOAP or
 * by Gson. A download goes through getDTOFromSoap for SOAP or saveWearerInventoryList for REST,
 * once Gson has filled the scalar fields. Both build the product, size, finishing method, emblem
 * and grade references from raw ids and then hand the line to saveLine. saveLine matches the line
 * against the caller's storedLines map by wearerInventoryID, takes over the stored local id and
 * transaction, and writes the line with createOrUpdate. Only after that write are the line's
 * modifications passed to WearerInventoryModDTO, because those rows filter and link by the line's
 * local id. The storedLines map is shared across calls and updated on each write, so a repeated
 * wearerInventoryID updates the same row.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.WearerInventoryDBManager;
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
 * A line of a wearer's garment inventory: product, size, finishing method and emblem with the
 * inventory quantities. The id is local; wearerInventoryID is the server id, by which a download
 * matches the stored line, and which transactions and garments refer to.
 */
@DatabaseTable(daoClass = WearerInventoryDBManager.class, tableName = "WearerInventoryDTO")
public class WearerInventoryDTO implements Serializable {

    /**
     * The annotations below and queries built elsewhere both use these names, so changing a value
     * renames the column in both places at once.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_WEARER_INVENTORY_ID = "wearerInventoryID";
    public static final String COLUMN_CUSTOMER_ID = "customerID";
    public static final String COLUMN_CHANGES_PER_WEEK = "changesPerWeek";
    public static final String COLUMN_MAX_INV = "maxInv";
    public static final String COLUMN_CIRC_INV = "circInv";
    public static final String COLUMN_DATE_ACTIVE = "dateActive";
    public static final String COLUMN_DATE_INACTIVE = "dateInactive";
    public static final String COLUMN_REPLACEMENT_PRICE = "replacementPrice";
    public static final String COLUMN_SUPPRESS_STATE_TAX_LOSS = "suppressStateTaxLoss";
    public static final String COLUMN_ACTIVE_YN = "activeYN";
    public static final String COLUMN_LOSS_STATUS = "lossStatus";
    public static final String COLUMN_ORIGINAL_LOSS_STATUS = "originalLossStatus";
    public static final String COLUMN_QTY_TO_BE_RETURNED = "qtyToBeReturned";
    public static final String COLUMN_NOW_RETURNED = "nowReturned";
    public static final String COLUMN_NOW_BILLED = "nowBilled";
    public static final String COLUMN_LOSS_CHARGE_INVOICE_LINE_ID = "lossChargeInvoiceLine_ID";
    public static final String COLUMN_EXT_LOSS_CHARGE_INVOICE_LINE_ID = "extLossChargeInvoiceLineID";
    public static final String COLUMN_WEARER_ID = "wearerDto_id";
    public static final String COLUMN_PRODUCT_ID = "productDtoID";
    public static final String COLUMN_SIZE_ID = "sizeDtoID";
    public static final String COLUMN_FINISHING_METHOD_ID = "finishingMethodDtoID";
    public static final String COLUMN_EMBLEM_TEMPLATE_ID = "emblemTemplateDtoID";
    public static final String COLUMN_TRANSACTION_ID = "transactionDto_id";
    public static final String COLUMN_SPECIAL_GRADE_ID = "specialGrade_id";

    /**
     * The constructors start this at -1. createOrUpdate finds no row with that id and creates one,
     * unless saveLine has copied in the id of a stored line.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private long id;

    /**
     * Deleting the wearer deletes its inventory through the cascade.
     */
    @DatabaseField(columnName = COLUMN_WEARER_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false, columnDefinition = "long references WearerDTO(id) on delete cascade")
    private WearerDTO wearerDTO;

    /**
     * A download always sets product, size and finishing method to objects carrying only an id,
     * even when the parsed id is 0, so only the id column is written. foreignAutoRefresh then
     * loads the referenced row when the line is read back.
     */
    @DatabaseField(columnName = COLUMN_PRODUCT_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references ProductDTO(id) on delete cascade")
    private ProductDTO productDTO;

    @DatabaseField(columnName = COLUMN_SIZE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references SizeDTO(id) on delete cascade")
    private SizeDTO sizeDTO;

    @DatabaseField(columnName = COLUMN_FINISHING_METHOD_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references FinishingMethodDTO(id) on delete cascade")
    private FinishingMethodDTO finishingMethodDTO;

    /**
     * Null when the garment has no emblem.
     */
    @DatabaseField(columnName = COLUMN_EMBLEM_TEMPLATE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private EmblemTemplateDTO emblemTemplateDTO;

    /**
     * The transaction that added or changed the line on the device; local state, kept when a
     * download refreshes the line, and cleared when the transaction is deleted.
     */
    @DatabaseField(columnName = COLUMN_TRANSACTION_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references TransactionDTO(id) on delete set NULL")
    private TransactionDTO transaction;

    /**
     * Grade the garments of the line are issued in; null when none.
     */
    @DatabaseField(columnName = COLUMN_SPECIAL_GRADE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references GradeDTO(id)")
    private GradeDTO specialGrade;

    /**
     * The server id of the inventory line; 0 for a line added on the device.
     */
    @SerializedName("WI")
    @DatabaseField(columnName = COLUMN_WEARER_INVENTORY_ID, dataType = DataType.LONG, canBeNull = false)
    private long wearerInventoryID;

    /**
     * Read from the download and written as-is. Only the SOAP path and Gson fill it; saveLine does
     * not touch it.
     */
    @SerializedName("CU")
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, dataType = DataType.LONG, canBeNull = false)
    private long customerID;

    /**
     * Filled from the download through key WE; the class offers a setter for it but no getter.
     */
    @SerializedName("WE")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    private long wearerEmploymentID;

    /**
     * Garment changes per week and the maximum and circulating inventory of the line.
     */
    @SerializedName("CW")
    @DatabaseField(columnName = COLUMN_CHANGES_PER_WEEK, dataType = DataType.INTEGER, canBeNull = false)
    private int changesPerWeek;

    @SerializedName("MI")
    @DatabaseField(columnName = COLUMN_MAX_INV, dataType = DataType.INTEGER, canBeNull = false)
    private int maxInv;

    @SerializedName("CI")
    @DatabaseField(columnName = COLUMN_CIRC_INV, dataType = DataType.INTEGER, canBeNull = false)
    private int circInv;

    @SerializedName("DA")
    @DatabaseField(columnName = COLUMN_DATE_ACTIVE, dataType = DataType.LONG, canBeNull = false)
    private long dateActive;

    @SerializedName("DI")
    @DatabaseField(columnName = COLUMN_DATE_INACTIVE, dataType = DataType.LONG, canBeNull = false)
    private long dateInactive;

    /**
     * Allows up to 300 characters in the column. The REST path passes it through
     * Utils.safelyParseRestStringAttr before saving; the SOAP path reads it with
     * safelyParseStringAttr.
     */
    @SerializedName("RE")
    @DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
    private String remark;

    /**
     * Price charged for a lost garment; taken from the loss charge line after download.
     */
    @SerializedName("RP")
    @DatabaseField(columnName = COLUMN_REPLACEMENT_PRICE, dataType = DataType.DOUBLE, canBeNull = true)
    private double replacementPrice;

    /**
     * Read from SST on the SOAP path and by Gson on the REST path; the class has a getter but no
     * setter.
     */
    @SerializedName("SST")
    @DatabaseField(columnName = COLUMN_SUPPRESS_STATE_TAX_LOSS, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean suppressStateTaxLoss;

    /**
     * This is not part of the download; saveLine sets it to true on every line it writes.
     */
    @DatabaseField(columnName = COLUMN_ACTIVE_YN, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean activeYN;

    /**
     * 0 no loss, 1 replaced, 2 loss charge proposed, 3 loss charge billed; set after download from
     * the loss charge lines (type 9) of the invoices. originalLossStatus keeps the value set then,
     * so it can be restored.
     */
    @DatabaseField(columnName = COLUMN_LOSS_STATUS, dataType = DataType.INTEGER, canBeNull = true)
    private int lossStatus;

    @DatabaseField(columnName = COLUMN_ORIGINAL_LOSS_STATUS, dataType = DataType.INTEGER, canBeNull = true)
    private int originalLossStatus;

    /**
     * saveLine copies only id and transaction from the stored line, not these counters or the loss
     * fields. A SOAP download leaves them at 0 and so writes 0 over the stored values; any value
     * they need must be set after the download.
     */
    @DatabaseField(columnName = COLUMN_QTY_TO_BE_RETURNED, dataType = DataType.INTEGER, canBeNull = true)
    private int qtyToBeReturned;

    @DatabaseField(columnName = COLUMN_NOW_RETURNED, dataType = DataType.INTEGER, canBeNull = true)
    private int nowReturned;

    @DatabaseField(columnName = COLUMN_NOW_BILLED, dataType = DataType.INTEGER, canBeNull = true)
    private int nowBilled;

    /**
     * Local id of the loss charge InvoiceLineDTO of the line; -1 when it is returned.
     */
    @DatabaseField(columnName = COLUMN_LOSS_CHARGE_INVOICE_LINE_ID, dataType = DataType.LONG, canBeNull = true)
    private long lossChargeInvoiceLine_ID;

    @DatabaseField(columnName = COLUMN_EXT_LOSS_CHARGE_INVOICE_LINE_ID, dataType = DataType.LONG, canBeNull = true)
    private long extLossChargeInvoiceLineID;

    /**
     * Number of garments of the line scanned at the stop, for the soil list; not stored.
     */
    private transient int noOfScannedProducts;

    /**
     * Raw ids and the modification list read by Gson; saveWearerInventoryList turns them into
     * references and rows.
     */
    @SerializedName("PI")
    private long productIDTemp;

    @SerializedName("SI")
    private long sizeIDTemp;

    @SerializedName("FI")
    private long finishingMethodIDTemp;

    /**
     * An id of 0 or less means the line has no emblem; both download paths turn it into a null
     * reference.
     */
    @SerializedName("ET")
    private long emblemTemplateIDTemp;

    /**
     * An id of 0 or less means no grade; gradeOrNull maps it to null.
     */
    @SerializedName("SG")
    private long specialGradeIDTemp;

    /**
     * Gson leaves this null when the key is missing. saveWearerInventoryList then keeps the stored
     * modifications; an empty list deletes them all.
     */
    @SerializedName("WIML")
    private List<WearerInventoryModDTO> wearerInventoryModList;

    /**
     * Gson calls a no-arg constructor when there is one, so a line it parses also starts with id
     * -1 and is created unless saveLine finds a stored match.
     */
    public WearerInventoryDTO() {
        this(-1L);
    }

    /**
     * Sets only the id; every other field keeps its default.
     */
    public WearerInventoryDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public WearerDTO getWearerDTO() {
        return wearerDTO;
    }

    public void setWearerDTO(WearerDTO wearerDTO) {
        this.wearerDTO = wearerDTO;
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

    public FinishingMethodDTO getFinishingMethodDTO() {
        return finishingMethodDTO;
    }

    public void setFinishingMethodDTO(FinishingMethodDTO finishingMethodDTO) {
        this.finishingMethodDTO = finishingMethodDTO;
    }

    public EmblemTemplateDTO getEmblemTemplateDTO() {
        return emblemTemplateDTO;
    }

    public void setEmblemTemplateDTO(EmblemTemplateDTO emblemTemplateDTO) {
        this.emblemTemplateDTO = emblemTemplateDTO;
    }

    public TransactionDTO getTransaction() {
        return transaction;
    }

    public void setTransaction(TransactionDTO transaction) {
        this.transaction = transaction;
    }

    public GradeDTO getSpecialGrade() {
        return specialGrade;
    }

    public void setSpecialGrade(GradeDTO specialGrade) {
        this.specialGrade = specialGrade;
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setWearerEmploymentID(long wearerEmploymentID) {
        this.wearerEmploymentID = wearerEmploymentID;
    }

    public int getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public int getMaxInv() {
        return maxInv;
    }

    public void setMaxInv(int maxInv) {
        this.maxInv = maxInv;
    }

    public int getCircInv() {
        return circInv;
    }

    public void setCircInv(int circInv) {
        this.circInv = circInv;
    }

    public void setDateActive(long dateActive) {
        this.dateActive = dateActive;
    }

    public long getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(long dateInactive) {
        this.dateInactive = dateInactive;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getReplacementPrice() {
        return replacementPrice;
    }

    public boolean isSuppressStateTaxLoss() {
        return suppressStateTaxLoss;
    }

    public boolean isActiveYN() {
        return activeYN;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }

    public int getLossStatus() {
        return lossStatus;
    }

    public void setLossStatus(int lossStatus) {
        this.lossStatus = lossStatus;
    }

    public int getOriginalLossStatus() {
        return originalLossStatus;
    }

    public int getQtyToBeReturned() {
        return qtyToBeReturned;
    }

    public void setQtyToBeReturned(int qtyToBeReturned) {
        this.qtyToBeReturned = qtyToBeReturned;
    }

    public int getNowReturned() {
        return nowReturned;
    }

    public void setNowReturned(int nowReturned) {
        this.nowReturned = nowReturned;
    }

    public int getNowBilled() {
        return nowBilled;
    }

    public void setNowBilled(int nowBilled) {
        this.nowBilled = nowBilled;
    }

    public long getLossChargeInvoiceLine_ID() {
        return lossChargeInvoiceLine_ID;
    }

    public void setLossChargeInvoiceLine_ID(long lossChargeInvoiceLine_ID) {
        this.lossChargeInvoiceLine_ID = lossChargeInvoiceLine_ID;
    }

    public void setExtLossChargeInvoiceLineID(long extLossChargeInvoiceLineID) {
        this.extLossChargeInvoiceLineID = extLossChargeInvoiceLineID;
    }

    public int getNoOfScannedProducts() {
        return noOfScannedProducts;
    }

    public void setNoOfScannedProducts(int noOfScannedProducts) {
        this.noOfScannedProducts = noOfScannedProducts;
    }

    /**
     * Links a downloaded line to its wearer and, when the line is stored already (same
     * wearerInventoryID), takes over its local id and transaction, so createOrUpdate updates the
     * row; then writes it.
     */
    private static void saveLine(WearerInventoryDTO line, WearerDTO wearerDTO, Map<Long, WearerInventoryDTO> storedLines) {
        // Ties every downloaded line to the wearer being processed, which also fills the non-null
        // wearerDto_id column.
        line.wearerDTO = wearerDTO;
        line.activeYN = true;
        // Worked case: with storedLines holding 501 mapped to a line of local id 7, an incoming
        // line with wearerInventoryID 501 gets id 7 and that line's transaction, so the row is
        // updated rather than duplicated. A line with no match keeps id -1 and is created.
        WearerInventoryDTO stored = storedLines.get(line.wearerInventoryID);
        if (stored != null) {
            line.id = stored.id;
            // The server does not send the transaction, so without this copy a refresh would write
            // null over it.
            line.transaction = stored.transaction;
        }
        // The map now holds the object just written. A later line with the same wearerInventoryID
        // takes over the id this write left on that object and rewrites the same row.
        storedLines.put(line.wearerInventoryID, line);
        // ORMLite's createOrUpdate updates the row when the id already exists and creates a new
        // row otherwise.
        DatabaseHelper.getInstance().getWearerInventoryDBMgr().createOrUpdate(line);
    }

    /**
     * For example, SG 0 gives no grade and SG 4 gives a reference that holds only id 4.
     */
    private static GradeDTO gradeOrNull(long gradeID) {
        return gradeID > 0 ? new GradeDTO(gradeID) : null;
    }

    /**
     * Reads the wearer's "wearerInventoriesList" and writes each line, with its modifications
     * ("wearerInvModList") when present.
     *
     * @param storedLines the stored lines by wearerInventoryID; updated as lines are written
     */
    public static void getDTOFromSoap(SoapObject wearerSoap, WearerDTO wearerDTO, Map<Long, WearerInventoryDTO> storedLines) throws Exception {
        SoapObject listSoap = (SoapObject) wearerSoap.getProperty("wearerInventoriesList");
        // Each child of the list is one line, written as the loop reaches it. If a later item
        // throws, the lines already written stay written and the exception reaches the caller.
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            WearerInventoryDTO line = new WearerInventoryDTO();
            // Product, size and finishing method always get a reference, even for an id of 0. Only
            // the emblem and the grade turn an id of 0 or less into null.
            line.productDTO = new ProductDTO(Utils.safelyParseLongAttr(itemSoap, "PI"));
            line.sizeDTO = new SizeDTO(Utils.safelyParseLongAttr(itemSoap, "SI"));
            line.finishingMethodDTO = new FinishingMethodDTO(Utils.safelyParseLongAttr(itemSoap, "FI"));
            long emblemTemplateID = Utils.safelyParseLongAttr(itemSoap, "ET");
            line.emblemTemplateDTO = emblemTemplateID > 0 ? new EmblemTemplateDTO(emblemTemplateID) : null;
            line.specialGrade = gradeOrNull(Utils.safelyParseLongAttr(itemSoap, "SG"));
            // This is the server id that saveLine uses to match the line against storedLines.
            line.wearerInventoryID = Utils.safelyParseLongAttr(itemSoap, "WI");
            line.customerID = Utils.safelyParseLongAttr(itemSoap, "CU");
            line.wearerEmploymentID = Utils.safelyParseLongAttr(itemSoap, "WE");
            line.changesPerWeek = Utils.safelyParseIntAttr(itemSoap, "CW");
            line.maxInv = Utils.safelyParseIntAttr(itemSoap, "MI");
            line.circInv = Utils.safelyParseIntAttr(itemSoap, "CI");
            line.dateActive = Utils.safelyParseLongAttr(itemSoap, "DA");
            line.dateInactive = Utils.safelyParseLongAttr(itemSoap, "DI");
            line.remark = Utils.safelyParseStringAttr(itemSoap, "RE");
            line.replacementPrice = Utils.safelyParseDoubleAttr(itemSoap, "RP");
            line.suppressStateTaxLoss = Utils.safelyParseBooleanAttr(itemSoap, "SST");
            // The line must be saved before its modifications, because they are deleted and linked
            // by the local id that this call fixes.
            saveLine(line, wearerDTO, storedLines);
            // Without the property, the stored modifications are left as they are. With an empty
            // property, the delete in WearerInventoryModDTO.getDTOFromSoap removes them all.
            if (itemSoap.hasProperty("wearerInvModList")) {
                WearerInventoryModDTO.getDTOFromSoap(itemSoap, line);
            }
        }
    }

    /**
     * REST counterpart of getDTOFromSoap, for the lines Gson read into the wearer; a null or
     * empty list saves nothing.
     */
    public static void saveWearerInventoryList(WearerDTO wearerDTO, Map<Long, WearerInventoryDTO> storedLines) {
        // Gson has already filled the scalar fields and the Temp ids of each line, so the loop
        // only builds references and cleans the remark.
        List<WearerInventoryDTO> lines = wearerDTO.getWearerInventoriesList();
        if (Utils.isEmptyList(lines)) {
            return;
        }
        for (WearerInventoryDTO line : lines) {
            // Same rule as the SOAP path: these three always get a reference, even for an id of 0.
            line.productDTO = new ProductDTO(line.productIDTemp);
            line.sizeDTO = new SizeDTO(line.sizeIDTemp);
            line.finishingMethodDTO = new FinishingMethodDTO(line.finishingMethodIDTemp);
            line.emblemTemplateDTO = line.emblemTemplateIDTemp > 0 ? new EmblemTemplateDTO(line.emblemTemplateIDTemp) : null;
            line.specialGrade = gradeOrNull(line.specialGradeIDTemp);
            line.remark = Utils.safelyParseRestStringAttr(line.remark);
            saveLine(line, wearerDTO, storedLines);
            // Null keeps the stored modifications; an empty list deletes them.
            if (line.wearerInventoryModList != null) {
                WearerInventoryModDTO.saveWearerInventoryModList(line, line.wearerInventoryModList);
            }
        }
    }
}
