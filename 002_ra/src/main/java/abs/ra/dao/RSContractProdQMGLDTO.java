/*
 * Stores quantity limits per contract quantity-management group for contract products. The table
 * is filled in one of two ways. From a SOAP reply, each item's attributes are parsed into a new
 * object and written one at a time. From a REST reply, Gson has already built the objects from the
 * same short keys, and the list is linked and written in one batch. Both paths attach every row to
 * the MobileDeviceDataDTO of the download. The rows carry no server key of their own, so the table
 * stays free of duplicates only because it is emptied before a download.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractProdQMGLDBManager;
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
 * The quantity maxima (QMG limit) of a contract product for one contract quantity-management
 * group of customers: billing quantity, circulating inventory and delivery quantity; 0 means no
 * maximum. The table is emptied before each download.
 */
@DatabaseTable(daoClass = RSContractProdQMGLDBManager.class, tableName = "RSContractProdQMGLDTO")
public class RSContractProdQMGLDTO implements Serializable {

    /**
     * Column names used in the annotations below, public so that code outside can name the same
     * columns in its queries.
     */
    public static final String COLUMN_CONTRACT_QMGROUP_ID = "contractQMGroupId";
    public static final String COLUMN_CONTRACTPROD_ID = "contractProd_id";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    /**
     * The row key is generated by the database. Being transient keeps it out of Java serialization
     * and, by Gson's default, out of the JSON mapping, so a REST object arrives with id 0 and gets
     * its key when the row is inserted.
     */
    @DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private transient long id;

    /**
     * The short serialized names are the same attribute names that getDTOFromSoap reads, so both
     * download paths fill the same fields.
     */
    @SerializedName("QG")
    @DatabaseField(columnName = COLUMN_CONTRACT_QMGROUP_ID, dataType = DataType.LONG, canBeNull = false)
    private long contractQMGroupId;

    /**
     * Id of the RSContractProdDTO; a plain column, because the limits are downloaded apart from
     * the contract products.
     */
    @SerializedName("CP")
    @DatabaseField(columnName = COLUMN_CONTRACTPROD_ID, dataType = DataType.LONG, canBeNull = false)
    private long contractProdId;

    /**
     * A maximum of 0 stands for no limit, so a check against any of the three maxima must handle 0
     * on its own. The SOAP reader uses the int parser here and for MD, and the long parser for MC,
     * matching the field types.
     */
    @SerializedName("MB")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int maxBillingQuantity;

    @SerializedName("MC")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    private long maxCirculatingInventory;

    @SerializedName("MD")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int maxDeliveryQuantity;

    /**
     * canBeNull=false requires every row to be linked before it is written. The column definition
     * adds on delete cascade, so the database drops these rows together with their
     * MobileDeviceDataDTO row where foreign keys are enforced.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    public RSContractProdQMGLDTO() {
    }

    public void setContractQMGroupId(long contractQMGroupId) {
        this.contractQMGroupId = contractQMGroupId;
    }

    public void setContractProdId(long contractProdId) {
        this.contractProdId = contractProdId;
    }

    public int getMaxBillingQuantity() {
        return maxBillingQuantity;
    }

    public void setMaxBillingQuantity(int maxBillingQuantity) {
        this.maxBillingQuantity = maxBillingQuantity;
    }

    public long getMaxCirculatingInventory() {
        return maxCirculatingInventory;
    }

    public void setMaxCirculatingInventory(long maxCirculatingInventory) {
        this.maxCirculatingInventory = maxCirculatingInventory;
    }

    public int getMaxDeliveryQuantity() {
        return maxDeliveryQuantity;
    }

    public void setMaxDeliveryQuantity(int maxDeliveryQuantity) {
        this.maxDeliveryQuantity = maxDeliveryQuantity;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Saves each limit of "rsContractProdQMGLList" (the caller has emptied the table first).
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        SoapObject listSoap = (SoapObject) soap.getProperty("rsContractProdQMGLList");
        // Each item is written by its own create call, not in a batch, so items saved before an
        // exception later in the loop stay in the table. Because the id is generated, create
        // always inserts, so running this twice without emptying the table would duplicate every
        // limit.
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            RSContractProdQMGLDTO dto = new RSContractProdQMGLDTO();
            dto.setContractQMGroupId(Utils.safelyParseLongAttr(itemSoap, "QG"));
            dto.setContractProdId(Utils.safelyParseLongAttr(itemSoap, "CP"));
            dto.setMaxBillingQuantity(Utils.safelyParseIntAttr(itemSoap, "MB"));
            dto.setMaxCirculatingInventory(Utils.safelyParseLongAttr(itemSoap, "MC"));
            dto.setMaxDeliveryQuantity(Utils.safelyParseIntAttr(itemSoap, "MD"));
            dto.setMobileDeviceData(mobileDeviceDataDTO);
            DatabaseHelper.getInstance().getRSContractProdQmglDBManager().create(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveRSContractProdQMGLList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<RSContractProdQMGLDTO> list = mobileDeviceRestDataDTO.getRsContractProdQMGLList();
        // When the reply holds no limits, nothing is logged or written.
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdQMGLList data");
            for (RSContractProdQMGLDTO dto : list) {
                // Every object is linked before the write because the column may not be null. The
                // REST DTO can be passed here because, to compile, it must be a
                // MobileDeviceDataDTO.
                dto.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            // The whole list goes to the manager in one batch call, instead of one create per item
            // as on the SOAP path.
            DatabaseHelper.getInstance().getRSContractProdQmglDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving rsContractProdQMGLList data");
        }
    }
}
