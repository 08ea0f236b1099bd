/*
 * Stores a customer's contract products, and their three kinds of child rows, from a device
 * download. The download arrives either as SOAP (getDTOFromSoap) or as Gson-read REST objects
 * (saveCustomerProductList). Both paths first load the stored rows keyed by customer and plpc_id.
 * Each incoming product then takes the local id of its stored match through matchStoredRow and is
 * written with createOrUpdate, so it gets or keeps a local id. Only after that id exists does each
 * path delete and rewrite any child list the entry carries, because the children point at that id.
 * The other members are ORMLite column mappings, accessors and a short display text.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.CustomerProductDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * A product on a customer's contract (product, size and finishing method with its prices and
 * billing screens). The id is local; plpc_id is the server id, and a download matches the stored
 * row by customer and plpc_id. A product added on the device has plpc_id -1. Its delivery
 * frequencies, changes and insurances are kept in CustomerProdDelFDTO, CustomerProdChngDTO and
 * CustomerProdInsPDTO.
 */
@DatabaseTable(daoClass = CustomerProductDBManager.class, tableName = "CustomerProductDTO")
public class CustomerProductDTO implements Serializable {

    /**
     * Used for the error log of child-list writes; the start and end messages use
     * MobileDeviceDataDTO.TAG instead.
     */
    private static final String TAG = CustomerProductDTO.class.getName();

    /**
     * Column names for ORMLite queries; the *_id names of the foreign fields are the columns that
     * hold the referenced row's local id.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PLPC_ID = "plpc_id";
    public static final String COLUMN_CUSTOMER_ID = "customer_id";
    public static final String COLUMN_CUSTOM_CODE = "customCode";
    public static final String COLUMN_CUSTOM_DESCRIPTION = "customDescription";
    public static final String COLUMN_DATE_ACTIVE = "dateActive";
    public static final String COLUMN_DATE_INACTIVE = "dateInactive";
    public static final String COLUMN_BILLING_SCREEN_ID = "billingScreenId";
    public static final String COLUMN_DELIVERY_SCREEN_ID = "deliveryScreenId";
    public static final String COLUMN_RENT_PRICE = "rentPrice";
    public static final String COLUMN_WASH_PRICE = "washPrice";
    public static final String COLUMN_SALES_PRICE = "salesPrice";
    public static final String COLUMN_REPLACEMENT_PRICE = "replacementPrice";
    public static final String COLUMN_RETURN_SCHEDULE = "returnSchedule";
    public static final String COLUMN_CONFIRM_ON_PDA = "confirmOnPDAYN";
    public static final String COLUMN_STRAIGHT_EVEN_RETURN = "straightEvenReturnYN";
    public static final String COLUMN_ENTER_PICKUP_QTY = "enterPickUpQtyYN";
    public static final String COLUMN_MERCHANDISE_BUYOUT_CHARGE = "merchandiseBuyoutCharge";
    public static final String COLUMN_ENABLE_INCREASE_DECREASE = "shouldEnableIncreaseDecreaseBtn";
    public static final String COLUMN_CONTRACT_PRODUCT_ID = "contractProductId";
    public static final String COLUMN_PRODUCT_CONVERTED_ID = "productConvertedId";
    public static final String COLUMN_ACTIVE = "activeYN";
    public static final String COLUMN_PRODUCT_ID = "productDto_id";
    public static final String COLUMN_SIZE_ID = "sizeDto_id";
    public static final String COLUMN_FINISHING_METHOD_ID = "finishingMethodDto_id";
    public static final String COLUMN_EMBLEM_TEMPLATE_ID = "emblemTemplateDto_id";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    /**
     * The local key the child rows point at. It is 0 until the row is first created, and
     * matchStoredRow copies a stored row's value here so that a download updates that row.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private long id;

    /**
     * Only the product's id is written. foreignAutoRefresh loads the whole product when this row
     * is read, which getCustomerProductMinDesc needs. The column definition declares on delete
     * cascade on ProductDTO.
     */
    @DatabaseField(columnName = COLUMN_PRODUCT_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false, columnDefinition = "long references ProductDTO(id) on delete cascade")
    private ProductDTO productDTO;

    /**
     * Same pattern as the product: the id is written and the size is loaded on read;
     * getCustomerProductMinDesc uses its description.
     */
    @DatabaseField(columnName = COLUMN_SIZE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false, columnDefinition = "long references SizeDTO(id) on delete cascade")
    private SizeDTO sizeDTO;

    /**
     * Required like product and size; both save paths build it from the finishing method id in the
     * download.
     */
    @DatabaseField(columnName = COLUMN_FINISHING_METHOD_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false, columnDefinition = "long references FinishingMethodDTO(id) on delete cascade")
    private FinishingMethodDTO finMethodDTO;

    /**
     * The default emblem template of the product; null when none.
     */
    @DatabaseField(columnName = COLUMN_EMBLEM_TEMPLATE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private EmblemTemplateDTO emblemTemplateDTO;

    /**
     * The server id of the customer product (price list per customer).
     */
    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_PLPC_ID, dataType = DataType.LONG, canBeNull = false)
    private long plpc_id;

    /**
     * Together with plpc_id it forms the key matchStoredRow uses to find the stored row.
     */
    @SerializedName("CU")
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, dataType = DataType.LONG, canBeNull = false)
    private long customer_id;

    /**
     * Code and description the customer uses for the product; when empty the product's own are
     * shown.
     */
    @SerializedName("CC")
    @DatabaseField(columnName = COLUMN_CUSTOM_CODE, dataType = DataType.STRING, width = 12, canBeNull = true)
    private String customCode;

    @SerializedName("CD")
    @DatabaseField(columnName = COLUMN_CUSTOM_DESCRIPTION, dataType = DataType.STRING, width = 30, canBeNull = true)
    private String customDescription;

    @SerializedName("DA")
    @DatabaseField(columnName = COLUMN_DATE_ACTIVE, dataType = DataType.LONG, canBeNull = false)
    private long dateActive;

    @SerializedName("DI")
    @DatabaseField(columnName = COLUMN_DATE_INACTIVE, dataType = DataType.LONG, canBeNull = false)
    private long dateInactive;

    /**
     * Billing and delivery screens of the product (see BillingScreenDefinitionEnum).
     */
    @SerializedName("BI")
    @DatabaseField(columnName = COLUMN_BILLING_SCREEN_ID, dataType = DataType.INTEGER, canBeNull = false)
    private int billingScreenId;

    @SerializedName("DS")
    @DatabaseField(columnName = COLUMN_DELIVERY_SCREEN_ID, dataType = DataType.INTEGER, canBeNull = false)
    private int deliveryScreenId;

    /**
     * In a product entry the key IT is this billing type; in a custProdInsPList entry the same key
     * is the insurance type code.
     */
    @SerializedName("IT")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int inventoryBillingType;

    /**
     * Prices; null when the product has no such price.
     */
    @SerializedName("RP")
    @DatabaseField(columnName = COLUMN_RENT_PRICE, dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double rentPrice;

    @SerializedName("WP")
    @DatabaseField(columnName = COLUMN_WASH_PRICE, dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double washPrice;

    @SerializedName("SP")
    @DatabaseField(columnName = COLUMN_SALES_PRICE, dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double salesPrice;

    @SerializedName("RE")
    @DatabaseField(columnName = COLUMN_REPLACEMENT_PRICE, dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double replacementPrice;

    /**
     * System replacement percentage; null when the product has none.
     */
    @SerializedName("SR")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double sysReplPerc;

    /**
     * Minimum usage billed by the rent based on minimum screen.
     */
    @SerializedName("MT")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = true)
    private int minimumTurnAround;

    /**
     * The only flag kept as a Boolean object, so unlike the primitive flags it can hold null, both
     * in the table and after a Gson read without SB.
     */
    @SerializedName("SB")
    @DatabaseField(dataType = DataType.BOOLEAN_OBJ, canBeNull = true)
    private Boolean sizeBillingGroup;

    @SerializedName("MP")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = true)
    private int mountedProduct;

    /**
     * Return schedule chosen on delivery, counted from 1.
     */
    @SerializedName("RS")
    @DatabaseField(columnName = COLUMN_RETURN_SCHEDULE, dataType = DataType.INTEGER, canBeNull = true)
    private int returnSchedule;

    /**
     * These primitive flags are false when a JSON entry lacks their key, since Gson then leaves
     * the field at its default.
     */
    @SerializedName("CO")
    @DatabaseField(columnName = COLUMN_CONFIRM_ON_PDA, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean confirmOnPDAYN;

    @SerializedName("SE")
    @DatabaseField(columnName = COLUMN_STRAIGHT_EVEN_RETURN, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean straightEvenReturnYN;

    @SerializedName("EP")
    @DatabaseField(columnName = COLUMN_ENTER_PICKUP_QTY, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean enterPickUpQtyYN;

    @SerializedName("MB")
    @DatabaseField(columnName = COLUMN_MERCHANDISE_BUYOUT_CHARGE, dataType = DataType.BOOLEAN, canBeNull = true)
    private boolean merchandiseBuyoutCharge;

    @SerializedName("IDB")
    @DatabaseField(columnName = COLUMN_ENABLE_INCREASE_DECREASE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean shouldEnableIncreaseDecreaseBtn;

    /**
     * 1 when damages of the product are insured (and so not charged).
     */
    @SerializedName("DIN")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int damageInsurance;

    /**
     * 0 when losses of the product are not insured.
     */
    @SerializedName("LIN")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int lossInsurance;

    /**
     * Whether damage and loss charges of the product are taxed.
     */
    @SerializedName("DCT")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean damageChargeTax;

    @SerializedName("LCT")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean lossChargeTax;

    /**
     * The route service contract product the product was added from; 0 for a product from the
     * server.
     */
    @SerializedName("CPI")
    @DatabaseField(columnName = COLUMN_CONTRACT_PRODUCT_ID, dataType = DataType.LONG, canBeNull = true)
    private long contractProductId;

    /**
     * plpc_id of the customer product this one is converted to; 0 when none.
     */
    @SerializedName("PCI")
    @DatabaseField(columnName = COLUMN_PRODUCT_CONVERTED_ID, dataType = DataType.LONG, canBeNull = false)
    private long productConvertedId;

    @SerializedName("BC")
    @DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
    private String billingComment;

    /**
     * Not part of the download: both save paths set it to true. When the caller first marks stored
     * products inactive, as the REST path expects, a product missing from the download stays
     * inactive.
     */
    @DatabaseField(columnName = COLUMN_ACTIVE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean activeYn;

    /**
     * Deleting the owning MobileDeviceDataDTO row also deletes its customer products through the
     * cascade.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Id of the CustomerProdDelFDTO row at or above the customer's minimum delivery frequency, as
     * CustomerProductDBManager.getCustomerProductList joins it; not stored.
     */
    private transient long deliveryFrequencyId;

    /**
     * Raw ids and child lists read by Gson; saveCustomerProductList turns them into references
     * and rows.
     */
    @SerializedName("PI")
    private long productIDTemp;

    @SerializedName("SI")
    private long sizeIDTemp;

    @SerializedName("FI")
    private long finishingMethodIDTemp;

    @SerializedName("ET")
    private long emblemTemplateIDTemp;

    /**
     * Null when the JSON entry has no such key, which keeps the stored rows. An empty list still
     * deletes them and saves none, because the delete runs on any non-null list and the save skips
     * empty ones.
     */
    @SerializedName("custProdChngList")
    private List<CustomerProdChngDTO> custProdChngList;

    /**
     * Same null-versus-empty rule for delivery frequencies and, below, insurances.
     */
    @SerializedName("custProdDelFList")
    private List<CustomerProdDelFDTO> custProdDelFList;

    @SerializedName("custProdInsPList")
    private List<CustomerProdInsPDTO> custProdInsPList;

    public long getId() {
        return id;
    }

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

    public FinishingMethodDTO getFinMethodDTO() {
        return finMethodDTO;
    }

    public void setFinMethodDTO(FinishingMethodDTO finMethodDTO) {
        this.finMethodDTO = finMethodDTO;
    }

    public void setEmblemTemplateDTO(EmblemTemplateDTO emblemTemplateDTO) {
        this.emblemTemplateDTO = emblemTemplateDTO;
    }

    public long getPlpc_id() {
        return plpc_id;
    }

    public void setPlpc_id(long plpc_id) {
        this.plpc_id = plpc_id;
    }

    public long getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(long customer_id) {
        this.customer_id = customer_id;
    }

    public void setCustomCode(String customCode) {
        this.customCode = customCode;
    }

    public void setCustomDescription(String customDescription) {
        this.customDescription = customDescription;
    }

    public long getDateActive() {
        return dateActive;
    }

    public void setDateActive(long dateActive) {
        this.dateActive = dateActive;
    }

    public void setDateInactive(long dateInactive) {
        this.dateInactive = dateInactive;
    }

    public int getBillingScreenId() {
        return billingScreenId;
    }

    public void setBillingScreenId(int billingScreenId) {
        this.billingScreenId = billingScreenId;
    }

    public int getDeliveryScreenId() {
        return deliveryScreenId;
    }

    public void setDeliveryScreenId(int deliveryScreenId) {
        this.deliveryScreenId = deliveryScreenId;
    }

    public int getInventoryBillingType() {
        return inventoryBillingType;
    }

    public Double getRentPrice() {
        return rentPrice;
    }

    public void setRentPrice(Double rentPrice) {
        this.rentPrice = rentPrice;
    }

    public Double getWashPrice() {
        return washPrice;
    }

    public void setWashPrice(Double washPrice) {
        this.washPrice = washPrice;
    }

    public Double getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(Double salesPrice) {
        this.salesPrice = salesPrice;
    }

    public Double getReplacementPrice() {
        return replacementPrice;
    }

    public void setReplacementPrice(Double replacementPrice) {
        this.replacementPrice = replacementPrice;
    }

    public Double getSysReplPerc() {
        return sysReplPerc;
    }

    public void setSysReplPerc(Double sysReplPerc) {
        this.sysReplPerc = sysReplPerc;
    }

    public int getMinimumTurnAround() {
        return minimumTurnAround;
    }

    public void setMinimumTurnAround(int minimumTurnAround) {
        this.minimumTurnAround = minimumTurnAround;
    }

    public void setSizeBillingGroup(Boolean sizeBillingGroup) {
        this.sizeBillingGroup = sizeBillingGroup;
    }

    public int getReturnSchedule() {
        return returnSchedule;
    }

    public void setReturnSchedule(int returnSchedule) {
        this.returnSchedule = returnSchedule;
    }

    public void setConfirmOnPDAYN(boolean confirmOnPDAYN) {
        this.confirmOnPDAYN = confirmOnPDAYN;
    }

    public void setStraightEvenReturnYN(boolean straightEvenReturnYN) {
        this.straightEvenReturnYN = straightEvenReturnYN;
    }

    public boolean isMerchandiseBuyoutCharge() {
        return merchandiseBuyoutCharge;
    }

    public int getDamageInsurance() {
        return damageInsurance;
    }

    public int getLossInsurance() {
        return lossInsurance;
    }

    public boolean isDamageChargeTax() {
        return damageChargeTax;
    }

    public boolean isLossChargeTax() {
        return lossChargeTax;
    }

    public long getContractProductId() {
        return contractProductId;
    }

    public void setContractProductId(long contractProductId) {
        this.contractProductId = contractProductId;
    }

    public long getProductConvertedId() {
        return productConvertedId;
    }

    public void setBillingComment(String billingComment) {
        this.billingComment = billingComment;
    }

    public void setActiveYn(boolean activeYn) {
        this.activeYn = activeYn;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public long getDeliveryFrequencyId() {
        return deliveryFrequencyId;
    }

    public void setDeliveryFrequencyId(long deliveryFrequencyId) {
        this.deliveryFrequencyId = deliveryFrequencyId;
    }

    /**
     * Short text of the product: code, description and size (left out for the size star), e.g.
     * "A12 Towel XL". The customer's own code and description replace the product's when set. The
     * product and size must be loaded.
     */
    public String getCustomerProductMinDesc() {
        // Example: customCode null, customDescription "Bath towel", product code "A12" and size
        // "XL" give "A12 Bath towel XL".
        String code = Utils.isEmptyString(customCode) ? productDTO.getProductCode() : customCode;
        String description = Utils.isEmptyString(customDescription) ? productDTO.getProductDescription() : customDescription;
        // For a size star the third part is an empty string after the second space, so the text
        // ends with a trailing space, e.g. "A12 Towel ".
        return code + " " + description + " " + (sizeDTO.isSizeStarOrNothing() ? "" : sizeDTO.getSizeDescription());
    }

    /**
     * Takes the local id of the stored row with the same customer and plpc_id (the key of
     * CustomerProductDBManager.getCustomerProductHashMap), so createOrUpdate updates it.
     */
    private static void matchStoredRow(CustomerProductDTO customerProductDTO, Map<String, CustomerProductDTO> storedRows) {
        // The key comes from the same hashKey the manager used for the stored map, so incoming and
        // stored rows meet on one key.
        String key = CustomerProductDBManager.hashKey(customerProductDTO);
        CustomerProductDTO stored = storedRows.get(key);
        // With no match, id stays 0 and the write creates a row. For example, stored id 15 for
        // customer 7 and plpc_id 300 turns an incoming 7/300 product into an update of row 15.
        if (stored != null) {
            customerProductDTO.id = stored.id;
        }
        // The incoming object replaces the stored one in the map. The write sets the new id on
        // this same object, so a second entry with the same key later in one download takes that
        // id and updates the row instead of adding another.
        storedRows.put(key, customerProductDTO);
    }

    /**
     * Removes the stored child rows of the given kind of a customer product, before a download
     * writes them again.
     */
    private static <T> void deleteChildren(DeleteBuilder<T, Long> deleteBuilder, String columnName, long customerProductId) throws SQLException {
        // Filters on the parent's local id, so only this product's rows of that kind go; each call
        // site passes a new builder from deleteBuilder().
        deleteBuilder.where().eq(columnName, customerProductId);
        // A failing statement raises SQLException to the caller.
        deleteBuilder.delete();
    }

    /**
     * Reads every entry of "custProdList", stores it as active and writes it, followed by its
     * change, delivery frequency and insurance lists when present (each present list replaces
     * the stored one).
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        // Loaded once before the loop; matchStoredRow then keeps it current as entries are
        // written.
        Map<String, CustomerProductDTO> storedRows = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProductHashMap();
        // The SOAP list of products; each of its properties is one product entry.
        SoapObject listSoap = (SoapObject) soap.getProperty("custProdList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            // Scalar fields come from the entry's attributes, while the three child lists are
            // nested properties checked with hasProperty below.
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            CustomerProductDTO dto = new CustomerProductDTO();
            // Each reference carries only the id from the attribute, and only that id is written
            // to the foreign column.
            dto.productDTO = new ProductDTO(Utils.safelyParseLongAttr(itemSoap, "PI"));
            dto.sizeDTO = new SizeDTO(Utils.safelyParseLongAttr(itemSoap, "SI"));
            dto.finMethodDTO = new FinishingMethodDTO(Utils.safelyParseLongAttr(itemSoap, "FI"));
            long emblemTemplateID = Utils.safelyParseLongAttr(itemSoap, "ET");
            // An ET of 0 or below means no template, so the nullable column stays null.
            dto.emblemTemplateDTO = emblemTemplateID > 0 ? new EmblemTemplateDTO(emblemTemplateID) : null;
            // ID and CU form the match key, so both must be read before matchStoredRow.
            dto.plpc_id = Utils.safelyParseLongAttr(itemSoap, "ID");
            dto.customer_id = Utils.safelyParseLongAttr(itemSoap, "CU");
            dto.customCode = Utils.safelyParseStringAttr(itemSoap, "CC");
            dto.customDescription = Utils.safelyParseStringAttr(itemSoap, "CD");
            dto.dateActive = Utils.safelyParseLongAttr(itemSoap, "DA");
            dto.dateInactive = Utils.safelyParseLongAttr(itemSoap, "DI");
            dto.billingScreenId = Utils.safelyParseIntAttr(itemSoap, "BI");
            dto.deliveryScreenId = Utils.safelyParseIntAttr(itemSoap, "DS");
            dto.inventoryBillingType = Utils.safelyParseIntAttr(itemSoap, "IT");
            dto.rentPrice = Utils.safelyParseDoubleObjWithNullAttr(itemSoap, "RP");
            dto.washPrice = Utils.safelyParseDoubleObjWithNullAttr(itemSoap, "WP");
            dto.salesPrice = Utils.safelyParseDoubleObjWithNullAttr(itemSoap, "SP");
            dto.replacementPrice = Utils.safelyParseDoubleObjWithNullAttr(itemSoap, "RE");
            dto.sysReplPerc = Utils.safelyParseDoubleObjWithNullAttr(itemSoap, "SR");
            dto.minimumTurnAround = Utils.safelyParseIntAttr(itemSoap, "MT");
            dto.sizeBillingGroup = Utils.safelyParseBooleanAttr(itemSoap, "SB");
            dto.mountedProduct = Utils.safelyParseIntAttr(itemSoap, "MP");
            dto.returnSchedule = Utils.safelyParseIntAttr(itemSoap, "RS");
            dto.confirmOnPDAYN = Utils.safelyParseBooleanAttr(itemSoap, "CO");
            dto.straightEvenReturnYN = Utils.safelyParseBooleanAttr(itemSoap, "SE");
            dto.enterPickUpQtyYN = Utils.safelyParseBooleanAttr(itemSoap, "EP");
            dto.merchandiseBuyoutCharge = Utils.safelyParseBooleanAttr(itemSoap, "MB");
            dto.shouldEnableIncreaseDecreaseBtn = Utils.safelyParseBooleanAttr(itemSoap, "IDB");
            dto.damageInsurance = Utils.safelyParseIntAttr(itemSoap, "DIN");
            dto.lossInsurance = Utils.safelyParseIntAttr(itemSoap, "LIN");
            dto.damageChargeTax = Utils.safelyParseBooleanAttr(itemSoap, "DCT");
            dto.lossChargeTax = Utils.safelyParseBooleanAttr(itemSoap, "LCT");
            dto.contractProductId = Utils.safelyParseLongAttr(itemSoap, "CPI");
            dto.productConvertedId = Utils.safelyParseLongAttr(itemSoap, "PCI");
            dto.billingComment = Utils.safelyParseStringAttr(itemSoap, "BC");
            // Every downloaded product is stored active.
            dto.activeYn = true;
            dto.mobileDeviceData = mobileDeviceDataDTO;
            // Must run before the write so the row keeps its local id. Otherwise each download
            // would add a new row, and the old children would stay attached to the old one.
            matchStoredRow(dto, storedRows);
            // After this call dto.id holds the local id, created or kept, which the child deletes
            // and writes below use.
            DatabaseHelper.getInstance().getCustProdDBMgr().createOrUpdate(dto);

            // A list missing from the entry keeps the stored rows. A present list, even one with
            // no items, first deletes them and then inserts its items.
            if (itemSoap.hasProperty("custProdChngList")) {
                // dto.id here is the id just written, so only this product's change rows go.
                deleteChildren(DatabaseHelper.getInstance().getCustomerProdChngDBManager().deleteBuilder(), CustomerProdChngDTO.COLUMN_CUSTOMERPRODUCT_ID, dto.id);
                CustomerProdChngDTO.getDTOFromSoap(itemSoap, dto);
            }
            if (itemSoap.hasProperty("custProdDelFList")) {
                deleteChildren(DatabaseHelper.getInstance().getCustomerProdDelFDBManager().deleteBuilder(), CustomerProdDelFDTO.COLUMN_CUSTOMERPRODUCT_ID, dto.id);
                CustomerProdDelFDTO.getDTOFromSoap(itemSoap, dto);
            }
            if (itemSoap.hasProperty("custProdInsPList")) {
                deleteChildren(DatabaseHelper.getInstance().getCustomerProdInsPDBManager().deleteBuilder(), CustomerProdInsPDTO.COLUMN_CUSTOMERPRODUCT_ID, dto.id);
                CustomerProdInsPDTO.getDTOFromSoap(itemSoap, dto);
            }
        }
    }

    /**
     * REST counterpart of getDTOFromSoap (the caller inactivates the stored customer products
     * first); a null or empty list saves nothing.
     */
    public static void saveCustomerProductList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        // Entries here were built by Gson, so their references and child lists still sit in the
        // Temp and list fields.
        List<CustomerProductDTO> list = mobileDeviceRestDataDTO.getCustProdList();
        // A null or empty list returns before any database access, leaving the stored rows and
        // their active flags as the caller left them.
        if (Utils.isEmptyList(list)) {
            return;
        }
        // Start and end entries with local time let the log show how long the save took.
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving customer product list");
        Map<String, CustomerProductDTO> storedRows = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProductHashMap();
        // Each entry goes through the same matching, write and child-list steps as in the SOAP
        // path.
        for (CustomerProductDTO dto : list) {
            // Turns the Gson-read raw ids into references; only their ids are written.
            dto.productDTO = new ProductDTO(dto.productIDTemp);
            dto.sizeDTO = new SizeDTO(dto.sizeIDTemp);
            dto.finMethodDTO = new FinishingMethodDTO(dto.finishingMethodIDTemp);
            // Same rule as the SOAP path: an emblem id of 0 or below stores null.
            dto.emblemTemplateDTO = dto.emblemTemplateIDTemp > 0 ? new EmblemTemplateDTO(dto.emblemTemplateIDTemp) : null;
            dto.activeYn = true;
            // The REST data object itself is stored as the owner of every product in the list.
            dto.mobileDeviceData = mobileDeviceRestDataDTO;
            // Same order as the SOAP path: take the stored id, then write, so dto.id is set for
            // the child rows.
            matchStoredRow(dto, storedRows);
            DatabaseHelper.getInstance().getCustProdDBMgr().createOrUpdate(dto);
            // A SQLException from any child list is logged, and the loop moves on. For example, if
            // deleting the delivery frequencies fails, that product's changes are already
            // replaced, its insurances stay as stored, and the next product is still saved.
            try {
                if (dto.custProdChngList != null) {
                    deleteChildren(DatabaseHelper.getInstance().getCustomerProdChngDBManager().deleteBuilder(), CustomerProdChngDTO.COLUMN_CUSTOMERPRODUCT_ID, dto.id);
                    CustomerProdChngDTO.saveCustomerProdChngList(dto, dto.custProdChngList);
                }
                if (dto.custProdDelFList != null) {
                    deleteChildren(DatabaseHelper.getInstance().getCustomerProdDelFDBManager().deleteBuilder(), CustomerProdDelFDTO.COLUMN_CUSTOMERPRODUCT_ID, dto.id);
                    CustomerProdDelFDTO.saveCustomerProdDelFList(dto, dto.custProdDelFList);
                }
                if (dto.custProdInsPList != null) {
                    deleteChildren(DatabaseHelper.getInstance().getCustomerProdInsPDBManager().deleteBuilder(), CustomerProdInsPDTO.COLUMN_CUSTOMERPRODUCT_ID, dto.id);
                    CustomerProdInsPDTO.saveCustomerProdInsPList(dto, dto.custProdInsPList);
                }
            } catch (SQLException e) {
                RaLog.e(TAG, "", e);
            }
        }
        // Reached even when child lists failed, since those errors are caught per product.
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving customer product list");
    }
}
