/*
 * Keeps one product line of a contract as a database row whose foreign columns point at the
 * contract, product, size and finishing method, next to its prices, screen ids and billing flags.
 * Rows come in by two paths. On the SOAP path, getNewDTOFromSoap and getOldDTOFromSoap walk a
 * response list and share parseDTOFromSoap, which fills the fields, stores the row and then passes
 * the same object to the child DTOs for their nested lists. On the Gson path, saveContractProdList
 * turns the Temp ids into foreign references before storing. In both paths the row is written
 * before its children, because each child row keeps this row's id.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractProdDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = RSContractProdDBManager.class, tableName = "RSContractProdDTO")
public class RSContractProdDTO implements Serializable {

    private static final String TAG = RSContractProdDTO.class.getName();

    /**
     * The id is assigned, not generated: it comes from the server's "ID" value, so createOrUpdate
     * overwrites any stored row with the same id.
     */
    @DatabaseField(id = true, dataType = DataType.LONG, canBeNull = false)
    @SerializedName(value = "ID")
    private long id;

    public static final String COLUMN_CONTRACT_ID = "contract_id";

    /**
     * As an ORMLite foreign field, only the contract's id goes into contract_id, and
     * foreignAutoRefresh loads the full contract when this row is read back. The three foreign
     * columns below work the same way.
     */
    @DatabaseField(columnName = COLUMN_CONTRACT_ID, columnDefinition = "long references RSContractDTO(id) on delete cascade", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private RSContractDTO contractDTO;

    public static final String COLUMN_PRODUCT_ID = "product_id";

    @DatabaseField(columnName = COLUMN_PRODUCT_ID, columnDefinition = "long references ProductDTO(id) on delete cascade", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private ProductDTO productDTO;

    public static final String COLUMN_SIZEDEFINITION_ID = "sizeDefinition_id";

    @DatabaseField(columnName = COLUMN_SIZEDEFINITION_ID, columnDefinition = "long references SizeDTO(id) on delete cascade", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private SizeDTO sizeDTO;

    public static final String COLUMN_FINISHINGMETHOD_ID = "finishingMethod_id";

    @DatabaseField(columnName = COLUMN_FINISHINGMETHOD_ID, columnDefinition = "long references FinishingMethodDTO(id) on delete cascade", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private FinishingMethodDTO finishingMethodDTO;

    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    @SerializedName(value = "BI")
    private long billingScreenId;

    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    @SerializedName(value = "DI")
    private long deliveryScreenId;

    @DatabaseField(dataType = DataType.STRING, width = 30)
    @SerializedName(value = "PD")
    private String productDescription;

    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    @SerializedName(value = "RP")
    private Double rentPrice;

    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    @SerializedName(value = "WP")
    private Double washPrice;

    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    @SerializedName(value = "SP")
    private Double salesPrice;

    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    @SerializedName(value = "RE")
    private Double replacementPrice;

    @DatabaseField(dataType = DataType.DOUBLE)
    @SerializedName(value = "SR")
    private double SRC;

    @DatabaseField(dataType = DataType.INTEGER)
    @SerializedName(value = "MT")
    private int minimumTurnAround;

    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    @SerializedName(value = "SB")
    private boolean sizeBillingGroup;

    /**
     * This field is transient, so Gson and Java serialization both skip it. On the Gson path it is
     * filled from mountedProductTemp, which is "MP" read as a boolean. On the SOAP path it is
     * filled from "MP" read as an int.
     */
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private transient int mountedProduct;

    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    @SerializedName(value = "IT")
    private int inventoryBillingType;

    public static final String COLUMN_IS_UNIQUELY_CODED = "isUniquelyCoded";

    @DatabaseField(dataType = DataType.BOOLEAN, columnName = COLUMN_IS_UNIQUELY_CODED, canBeNull = false)
    @SerializedName(value = "UC")
    private boolean isUniquelyCoded;

    @SerializedName(value = "MP")
    private boolean mountedProductTemp;

    @SerializedName(value = "CI")
    private long contractIDTemp;

    @SerializedName(value = "PI")
    private long productIDTemp;

    @SerializedName(value = "SI")
    private long sizeIDTemp;

    @SerializedName(value = "FI")
    private long finishingMethodIDTemp;

    /**
     * The four child lists are not columns of this table. saveContractProdList hands each one to
     * its own DTO's save method. The Gson key "rsContractProdDelFList" maps to the field
     * rsContractProdDelList.
     */
    @SerializedName(value = "rsContractProdChngList")
    private List<RSContractProdChngDTO> rsContractProdChngList;

    @SerializedName(value = "rsContractProdDelFList")
    private List<RSContractProdDelFDTO> rsContractProdDelList;

    @SerializedName(value = "rsContractProdInsPList")
    private List<RSContractProdInsPDTO> rsContractProdInsList;

    @SerializedName(value = "rsContractProdComplDelFreqList")
    private List<RSContractProdComplDelFreqDTO> rsContractProdComplDelFreqList;

    public RSContractProdDTO(long id) {
        this.id = id;
    }

    public RSContractProdDTO() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public RSContractDTO getContractDTO() {
        return contractDTO;
    }

    public void setContractDTO(RSContractDTO contractDTO) {
        this.contractDTO = contractDTO;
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

    public long getBillingScreenId() {
        return billingScreenId;
    }

    public void setBillingScreenId(long billingScreenId) {
        this.billingScreenId = billingScreenId;
    }

    public long getDeliveryScreenId() {
        return deliveryScreenId;
    }

    public void setDeliveryScreenId(long deliveryScreenId) {
        this.deliveryScreenId = deliveryScreenId;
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

    public double getSRC() {
        return SRC;
    }

    public void setSRC(double SRC) {
        this.SRC = SRC;
    }

    public int getMinimumTurnAround() {
        return minimumTurnAround;
    }

    public void setMinimumTurnAround(int minimumTurnAround) {
        this.minimumTurnAround = minimumTurnAround;
    }

    public boolean isSizeBillingGroup() {
        return sizeBillingGroup;
    }

    public void setSizeBillingGroup(boolean sizeBillingGroup) {
        this.sizeBillingGroup = sizeBillingGroup;
    }

    public int getMountedProduct() {
        return mountedProduct;
    }

    public void setMountedProduct(int mountedProduct) {
        this.mountedProduct = mountedProduct;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public int getInventoryBillingType() {
        return inventoryBillingType;
    }

    public void setInventoryBillingType(int inventoryBillingType) {
        this.inventoryBillingType = inventoryBillingType;
    }

    public boolean isUniquelyCoded() {
        return isUniquelyCoded;
    }

    public void setUniquelyCoded(boolean uniquelyCoded) {
        this.isUniquelyCoded = uniquelyCoded;
    }

    public List<RSContractProdChngDTO> getRsContractProdChngList() {
        return rsContractProdChngList;
    }

    public void setRsContractProdChngList(List<RSContractProdChngDTO> rsContractProdChngList) {
        this.rsContractProdChngList = rsContractProdChngList;
    }

    public List<RSContractProdDelFDTO> getRsContractProdDelList() {
        return rsContractProdDelList;
    }

    public void setRsContractProdDelList(List<RSContractProdDelFDTO> rsContractProdDelList) {
        this.rsContractProdDelList = rsContractProdDelList;
    }

    public List<RSContractProdInsPDTO> getRsContractProdInsList() {
        return rsContractProdInsList;
    }

    public void setRsContractProdInsList(List<RSContractProdInsPDTO> rsContractProdInsList) {
        this.rsContractProdInsList = rsContractProdInsList;
    }

    public List<RSContractProdComplDelFreqDTO> getRsContractProdComplDelFreqList() {
        return rsContractProdComplDelFreqList;
    }

    public void setRsContractProdComplDelFreqList(List<RSContractProdComplDelFreqDTO> rsContractProdComplDelFreqList) {
        this.rsContractProdComplDelFreqList = rsContractProdComplDelFreqList;
    }

    /**
     * Joins the product code, this row's description and the size description with single spaces.
     * The size text is left out when isSizeStarOrNothing is true. Example: code "A1", description
     * "Towel" and size "L" give "A1 Towel L". With the size hidden the result is "A1 Towel " with
     * a trailing space. productDTO and sizeDTO must be set, and loaded if their fields are needed.
     */
    public String getContractProductMinInfo() {

        return getProductDTO().getProductCode()
                + " "
                + getProductDescription()
                + " "
                + (getSizeDTO().isSizeStarOrNothing() ? "" : getSizeDTO().getSizeDescription());


    }

    /**
     * Reads the "rsContractProductList" property. For each item, the contract is referenced by an
     * object built from the "CI" id alone. Nothing is deleted first, so rows missing from the
     * response stay stored, and rows with a matching ID are updated in place.
     */
    public static void getNewDTOFromSoap(SoapObject response) throws Exception {

        SoapObject rsContractProductList = (SoapObject) response.getProperty("rsContractProductList");

        for (int i = 0; i < rsContractProductList.getPropertyCount(); i++) {

            SoapObject soapResp = (SoapObject) rsContractProductList.getProperty(i);

            RSContractProdDTO rsContractProdDTO = new RSContractProdDTO();

            rsContractProdDTO.setId(Utils.parseLongAttr(soapResp, "ID"));

            rsContractProdDTO.setContractDTO(new RSContractDTO(Utils.parseLongAttr(soapResp, "CI")));

            parseDTOFromSoap(soapResp, rsContractProdDTO);
        }

    }

    /**
     * Reads the "rsContractProdList" property and attaches every item to the given contract
     * object.
     */
    public static void getOldDTOFromSoap(SoapObject response, RSContractDTO rsContractDTO) throws Exception {

        SoapObject rsContractProdList = (SoapObject) response.getProperty("rsContractProdList");

        // Deleting the contract's stored products first means products left out of a non-empty
        // response disappear. An empty list skips the delete, so the stored rows are kept.
        if (rsContractProdList.getPropertyCount() > 0) {
            DatabaseHelper.getInstance().getContractProdDBManager().deleteContractProducts(rsContractDTO);
        }

        for (int i = 0; i < rsContractProdList.getPropertyCount(); i++) {

            SoapObject soapResp = (SoapObject) rsContractProdList.getProperty(i);

            RSContractProdDTO rsContractProdDTO = new RSContractProdDTO();

            rsContractProdDTO.setId(Utils.parseLongAttr(soapResp, "ID"));

            rsContractProdDTO.setContractDTO(rsContractDTO);

            parseDTOFromSoap(soapResp, rsContractProdDTO);
        }

    }

    /**
     * The product, size and finishing method are set as objects built from their ids alone; the
     * foreign columns only need those ids. Every scalar field is read from its short attribute
     * key, the same key used by the Gson mapping. Any exception from the parse helpers or the
     * database propagates to the caller.
     */
    private static void parseDTOFromSoap(SoapObject soapResp, RSContractProdDTO rsContractProdDTO) throws Exception {

        rsContractProdDTO.setProductDTO(new ProductDTO(Utils.parseLongAttr(soapResp, "PI")));

        rsContractProdDTO.setSizeDTO(new SizeDTO(Utils.parseLongAttr(soapResp, "SI")));

        rsContractProdDTO.setFinishingMethodDTO(new FinishingMethodDTO(Utils.parseLongAttr(soapResp, "FI")));

        rsContractProdDTO.setBillingScreenId(Utils.parseLongAttr(soapResp, "BI"));

        rsContractProdDTO.setDeliveryScreenId(Utils.parseLongAttr(soapResp, "DI"));

        rsContractProdDTO.setProductDescription(Utils.safelyParseStringAttr(soapResp, "PD"));

        rsContractProdDTO.setRentPrice(Utils.safelyParseDoubleObjWithNullAttr(soapResp, "RP"));

        rsContractProdDTO.setWashPrice(Utils.safelyParseDoubleObjWithNullAttr(soapResp, "WP"));

        rsContractProdDTO.setSalesPrice(Utils.safelyParseDoubleObjWithNullAttr(soapResp, "SP"));

        rsContractProdDTO.setReplacementPrice(Utils.safelyParseDoubleObjWithNullAttr(soapResp, "RE"));

        rsContractProdDTO.setSRC(Utils.safelyParseDoubleAttr(soapResp, "SR"));

        rsContractProdDTO.setMinimumTurnAround(Utils.safelyParseIntAttr(soapResp, "MT"));

        rsContractProdDTO.setSizeBillingGroup(Utils.parseBooleanAttr(soapResp, "SB"));

        rsContractProdDTO.setMountedProduct(Utils.parseIntAttr(soapResp, "MP"));

        rsContractProdDTO.setInventoryBillingType(Utils.parseIntAttr(soapResp, "IT"));

        rsContractProdDTO.setUniquelyCoded(Utils.parseBooleanAttr(soapResp, "UC"));

        // This row has to be stored before the child lists below, because each child row's foreign
        // column holds this row's id.
        DatabaseHelper.getInstance().getContractProdDBManager().createOrUpdate(rsContractProdDTO);

        // Each child list is optional, and only the keys present in this item are handed on to the
        // child DTO, which reads the list under that key. The log line is written once before and
        // once after the child save.
        if (soapResp.hasProperty("rsContractProdChngList")) {
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdChng data");
            RSContractProdChngDTO.getDTOFromSoap(soapResp, rsContractProdDTO);
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdChng data");
        }

        if (soapResp.hasProperty("rsContractProdDelFList")) {
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdDelF data");
            RSContractProdDelFDTO.getDTOFromSoap(soapResp, rsContractProdDTO);
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdDelF data");
        }

        if (soapResp.hasProperty("rsContractProdInsPList")) {
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdInsP data");
            RSContractProdInsPDTO.getDTOFromSoap(soapResp, rsContractProdDTO);
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdInsP data");
        }

        if (soapResp.hasProperty("rsContractProdComplDelFreqList")) {
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdComplDelFreq data");
            RSContractProdComplDelFreqDTO.getDTOFromSoap(soapResp, rsContractProdDTO);
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdComplDelFreq data");
        }
    }

    /**
     * Equality rests on the id alone, and hashCode is derived from the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RSContractProdDTO))
            return false;

        RSContractProdDTO contractProdDTO = (RSContractProdDTO) o;

        return this.getId() == contractProdDTO.getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves. Id 5 gives 5, and
        // id 4294967296 (2^32) gives 1. Because equals compares only ids, equal objects always get
        // the same hash.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Stores the products attached to a Gson-built contract. A null or empty list writes nothing,
     * and no existing rows are deleted here. Each product is rebound to the given contract, so it
     * does not depend on contractIDTemp.
     */
    public static void saveContractProdList(RSContractDTO contractDTO) {

        List<RSContractProdDTO> rsContractProducList = contractDTO.getRsContractProducList();

        if (!Utils.isEmptyList(rsContractProducList)) {

            for (RSContractProdDTO rsContractProdDTO : rsContractProducList) {

                rsContractProdDTO.setContractDTO(contractDTO);
                // The references are objects built from the Temp ids alone, which is enough for
                // ORMLite to write the foreign id columns.
                rsContractProdDTO.setProductDTO(new ProductDTO(rsContractProdDTO.productIDTemp));
                rsContractProdDTO.setSizeDTO(new SizeDTO(rsContractProdDTO.sizeIDTemp));
                rsContractProdDTO.setFinishingMethodDTO(new FinishingMethodDTO(rsContractProdDTO.finishingMethodIDTemp));
                // true is stored as 1 and false as 0, because the column is a non-null integer.
                rsContractProdDTO.setMountedProduct(rsContractProdDTO.mountedProductTemp ? 1 : 0);

                // The row is written first so that the four child saves below can reference its
                // id.
                DatabaseHelper.getInstance().getContractProdDBManager().createOrUpdate(rsContractProdDTO);

                RSContractProdChngDTO.saveContractProdChngList(rsContractProdDTO);

                RSContractProdDelFDTO.saveRSContractProdDelFList(rsContractProdDTO);

                RSContractProdInsPDTO.saveRsContractProdInsList(rsContractProdDTO);

                RSContractProdComplDelFreqDTO.saveRSContractProdComplDelFreqList(rsContractProdDTO);
            }
        }
    }
}
