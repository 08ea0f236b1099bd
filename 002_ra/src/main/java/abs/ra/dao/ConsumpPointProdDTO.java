/*
 * Downloads consumption point products into a local table from SOAP or REST and keeps each
 * product's delivery rows in step. getDTOFromSoap and saveConsumpPointProdList both fill the
 * fields and then call prepareDownloaded. That method resolves the customer product by its server
 * id, links the consumption point by id, and reuses the local id of an earlier copy that has the
 * same plpdId. Only when this succeeds does saveWithDeliveries write the row and replace its
 * deliveries. The SOAP path stops at the first SQL error by throwing, while the REST path logs the
 * error and goes on with the next row.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ConsumpPointProdDBManager;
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
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A customer (contract) product delivered at one consumption point with one delivery frequency:
 * its circulating inventory and billing quantity, and its deliveries per day
 * (ConsumpPointProdDelDTO). Rows downloaded from the back office carry its id in plpdId; rows made
 * on the device have plpdId 0 and reach the back office through their transactions.
 */
@DatabaseTable(daoClass = ConsumpPointProdDBManager.class, tableName = "ConsumpPointProdDTO")
public class ConsumpPointProdDTO implements Serializable {

    private static final String TAG = ConsumpPointProdDTO.class.getName();

    /**
     * The delivery table's foreign key holds this table's local id, not plpdId.
     */
    public static final String COLUMN_CONSUMPTIONPOINT_ID = "consumptionPoint_id";
    public static final String COLUMN_CUSTOMERPRODUCT_ID = "customerProduct_id";
    public static final String COLUMN_DELIVERY_FREQ = "deliveryFreq";
    public static final String COLUMN_CIRC_INVENTORY = "circInventory";
    public static final String COLUMN_MAX_CIRC_INVENTORY = "maxCircInventory";
    public static final String COLUMN_BILLING_QTY = "billingQty";
    public static final String COLUMN_PLPD_ID = "plpdId";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    /**
     * Local key; transactions refer to it. A repeated download finds the row again by plpdId.
     */
    @DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_PLPD_ID, dataType = DataType.LONG, canBeNull = false)
    private long plpdId;

    /**
     * With auto refresh, reading a row also loads the full consumption point and customer product
     * instead of id-only objects.
     */
    @DatabaseField(columnName = COLUMN_CONSUMPTIONPOINT_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private ConsumptionPointDTO consumptionPoint;

    @DatabaseField(columnName = COLUMN_CUSTOMERPRODUCT_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private CustomerProductDTO customerProduct;

    @SerializedName("DF")
    @DatabaseField(columnName = COLUMN_DELIVERY_FREQ, dataType = DataType.INTEGER, canBeNull = false)
    private int deliveryFreq;

    @SerializedName("CI")
    @DatabaseField(columnName = COLUMN_CIRC_INVENTORY, dataType = DataType.INTEGER, canBeNull = false)
    private int circInventory;

    @SerializedName("MC")
    @DatabaseField(columnName = COLUMN_MAX_CIRC_INVENTORY, dataType = DataType.INTEGER)
    private int maxCircInventory;

    @SerializedName("BQ")
    @DatabaseField(columnName = COLUMN_BILLING_QTY, dataType = DataType.INTEGER, canBeNull = false)
    private int billingQty;

    /**
     * True when the back office holds a change of the circulating inventory (billing quantity)
     * that takes effect later; the screens mark the quantity with a star.
     */
    @SerializedName("FC")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean futureCIChange;

    /**
     * Counterpart of futureCIChange, filled from the FB attribute or JSON key.
     */
    @SerializedName("FB")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean futureBQChange;

    /**
     * Nullable; prepareDownloaded sets it on both download paths.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true)
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Ids and deliveries from JSON; saveConsumpPointProdList resolves them.
     */
    @SerializedName("CP")
    private long consumptionPointIDTemp;

    /**
     * Holds the customer product's plpc server id, not its local id; prepareDownloaded maps it
     * through getCustomerProduct.
     */
    @SerializedName("PC")
    private long customerProductPlpcIDTemp;

    /**
     * Has no DatabaseField, so it is never stored. Only Gson fills it, and saveWithDeliveries
     * consumes it on the REST path.
     */
    @SerializedName("cppDelList")
    private List<ConsumpPointProdDelDTO> consumpPointProdDelListTemp;

    public ConsumpPointProdDTO() {
    }

    public long getId() {
        return id;
    }

    public long getPlpdId() {
        return plpdId;
    }

    public void setPlpdId(long plpdId) {
        this.plpdId = plpdId;
    }

    public ConsumptionPointDTO getConsumptionPoint() {
        return consumptionPoint;
    }

    public void setConsumptionPoint(ConsumptionPointDTO consumptionPoint) {
        this.consumptionPoint = consumptionPoint;
    }

    public CustomerProductDTO getCustomerProduct() {
        return customerProduct;
    }

    public void setCustomerProduct(CustomerProductDTO customerProduct) {
        this.customerProduct = customerProduct;
    }

    public int getDeliveryFreq() {
        return deliveryFreq;
    }

    public void setDeliveryFreq(int deliveryFreq) {
        this.deliveryFreq = deliveryFreq;
    }

    public int getCircInventory() {
        return circInventory;
    }

    public void setCircInventory(int circInventory) {
        this.circInventory = circInventory;
    }

    public void setMaxCircInventory(int maxCircInventory) {
        this.maxCircInventory = maxCircInventory;
    }

    public int getBillingQty() {
        return billingQty;
    }

    public void setBillingQty(int billingQty) {
        this.billingQty = billingQty;
    }

    public boolean isFutureCIChange() {
        return futureCIChange;
    }

    public void setFutureCIChange(boolean futureCIChange) {
        this.futureCIChange = futureCIChange;
    }

    public boolean isFutureBQChange() {
        return futureBQChange;
    }

    public void setFutureBQChange(boolean futureBQChange) {
        this.futureBQChange = futureBQChange;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Links a downloaded row to its consumption point, its customer product (found by the
     * customer product's server id) and the device data, and takes over the local id of the row
     * saved by an earlier download. Returns false when the customer product is not on the device,
     * in which case the row is not saved.
     */
    private boolean prepareDownloaded(long consumptionPointID, long customerProductPlpcID, MobileDeviceDataDTO mobileDeviceDataDTO)
            throws SQLException {
        // Looks the customer product up by its server id, so the customer products must already be
        // on the device or the row is skipped.
        CustomerProductDTO customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(customerProductPlpcID);
        if (customerProductDTO == null) {
            RaLog.d(TAG, "Customer product " + customerProductPlpcID + " of consumption point product " + plpdId + " is not on the device");
            return false;
        }
        setCustomerProduct(customerProductDTO);
        // Builds a consumption point that carries only its id; unlike the customer product, it is
        // not checked to exist.
        setConsumptionPoint(new ConsumptionPointDTO(consumptionPointID));
        setMobileDeviceData(mobileDeviceDataDTO);
        // Copies the local id of an earlier copy so that createOrUpdate updates that row and the
        // transactions that refer to the local id still point at it.
        ConsumpPointProdDTO existing = DatabaseHelper.getInstance().getConsumpPointProdDBManager().queryBuilder()
                .where().eq(COLUMN_PLPD_ID, plpdId).queryForFirst();
        // With no match, id stays 0, and createOrUpdate on a generated id of 0 inserts a new row.
        if (existing != null) {
            this.id = existing.getId();
        }
        return true;
    }

    /**
     * Saves the row, then replaces its deliveries by the downloaded ones.
     */
    private void saveWithDeliveries(List<ConsumpPointProdDelDTO> deliveries) throws SQLException {
        // Must run first, because for a new row it assigns the generated id that the delete and
        // the deliveries below use.
        DatabaseHelper.getInstance().getConsumpPointProdDBManager().createOrUpdate(this);
        DeleteBuilder<ConsumpPointProdDelDTO, Long> deleteBuilder = DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().deleteBuilder();
        // Deletes every delivery stored under this local id, including ones the download no longer
        // sends, so the stored deliveries match the download.
        deleteBuilder.where().eq(ConsumpPointProdDelDTO.COLUMN_CONSUMPTIONPOINTPROD_ID, id);
        deleteBuilder.delete();
        // When no deliveries were downloaded, the row is left with none.
        if (!Utils.isEmptyList(deliveries)) {
            for (ConsumpPointProdDelDTO delivery : deliveries) {
                delivery.setConsumptionPointProd(this);
                // Each delivery gets the server id as well as the link to the local row.
                delivery.setPlpdId(plpdId);
            }
            DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().createOrUpdateListOfRecordsInBatch(deliveries);
        }
    }

    /**
     * Saves each row of "cppList" with its deliveries ("cppDelList").
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        // Expects a cppList property and casts each child to a SoapObject.
        SoapObject listSoap = (SoapObject) soap.getProperty("cppList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject cppSoap = (SoapObject) listSoap.getProperty(i);
            ConsumpPointProdDTO dto = new ConsumpPointProdDTO();
            dto.setPlpdId(Utils.safelyParseLongAttr(cppSoap, "ID"));
            dto.setDeliveryFreq(Utils.safelyParseIntAttr(cppSoap, "DF"));
            dto.setCircInventory(Utils.safelyParseIntAttr(cppSoap, "CI"));
            dto.setMaxCircInventory(Utils.safelyParseIntAttr(cppSoap, "MC"));
            dto.setBillingQty(Utils.safelyParseIntAttr(cppSoap, "BQ"));
            dto.setFutureCIChange(Utils.safelyParseBooleanAttr(cppSoap, "FC"));
            dto.setFutureBQChange(Utils.safelyParseBooleanAttr(cppSoap, "FB"));
            // A row whose customer product is missing is skipped before its deliveries are read.
            if (!dto.prepareDownloaded(Utils.safelyParseLongAttr(cppSoap, "CP"), Utils.safelyParseLongAttr(cppSoap, "PC"), mobileDeviceDataDTO)) {
                continue;
            }
            // Starts empty so that a row without cppDelList still has its old deliveries cleared.
            List<ConsumpPointProdDelDTO> deliveries = new ArrayList<ConsumpPointProdDelDTO>();
            if (cppSoap.hasProperty("cppDelList")) {
                // The delivery parser receives the whole row node.
                deliveries = ConsumpPointProdDelDTO.getDTOFromSoap(cppSoap);
            }
            // An SQLException here leaves the loop and the method, and the rows saved before it
            // stay stored.
            dto.saveWithDeliveries(deliveries);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap. A row that fails is logged and the others are still
     * saved.
     */
    public static void saveConsumpPointProdList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        // Unlike the configurations, the stored rows are not deleted first, so rows missing from
        // the download stay on the device.
        List<ConsumpPointProdDTO> list = mobileDeviceRestDataDTO.getCppList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving consumpPointProd data");
            for (ConsumpPointProdDTO dto : list) {
                try {
                    // Passes the ids that Gson read from CP and PC in place of the SOAP
                    // attributes.
                    if (dto.prepareDownloaded(dto.consumptionPointIDTemp, dto.customerProductPlpcIDTemp, mobileDeviceRestDataDTO)) {
                        dto.saveWithDeliveries(dto.consumpPointProdDelListTemp);
                    }
                } catch (SQLException e) {
                    RaLog.e(TAG, e);
                }
            }
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving consumpPointProd data");
        }
    }
}
