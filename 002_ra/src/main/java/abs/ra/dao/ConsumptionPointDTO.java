/*
 * Maps a consumption point to an ORMLite row keyed by the server id, filled from one of two
 * downloads. The SOAP path, getDTOFromSoap, builds each point from attributes and stores it at
 * once with createOrUpdate. The REST path, saveConsumptionPointList, takes points Gson has already
 * filled from the short JSON keys. It completes the department, the active flag and the
 * device-data link, then stores them in one batch. Both paths mark every received point active,
 * while status is only read back here and turned into a screen label.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ConsumptionPointDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A consumption (distribution) point of a customer: a place within a department, at one of the
 * customer's delivery points, where products are delivered and picked up. A point with a
 * proof-of-visit barcode must be scanned when visited. Keyed by the server id; rows missing from a
 * download stay inactive (the manager inactivates all of them first).
 */
@DatabaseTable(daoClass = ConsumptionPointDBManager.class, tableName = "ConsumptionPointDTO")
public class ConsumptionPointDTO implements Serializable {

    /**
     * These names are used as the column names in the annotations below, so renaming a constant
     * renames its column in the table.
     */
    public static final String COLUMN_ACTIVE = "activeYN";
    public static final String COLUMN_CUSTOMER_ID = "customerID";
    public static final String COLUMN_DEPARTMENT_ID = "departmentID";
    public static final String COLUMN_DELIVERYPOINT_ID = "deliveryPointID";
    public static final String COLUMN_CONSPOINT_NR = "consPointNr";
    public static final String COLUMN_CONSPOINT_DESCRIPTION = "consPointDescription";
    public static final String COLUMN_POV_BARCODE = "POVBarcode";
    public static final String COLUMN_DRIVER_INSTRUCTION = "driverInstruction";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    /**
     * Values of status: how far the delivery and pick-up of the point's products has got.
     */
    public static final int STATUS_TODO = 0;
    /**
     * The three values are distinct, which lets getStatusDescription switch on them; adding a
     * fourth needs a new case there, or it shows an empty label.
     */
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_DONE = 2;

    /**
     * Taken from the server rather than generated, so a second download with the same id
     * overwrites the row in createOrUpdate instead of adding one.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    @SerializedName("CU")
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, dataType = DataType.LONG, canBeNull = false)
    private long customerID;

    /**
     * Holds only the id when read; callers refresh it through the department manager.
     */
    @DatabaseField(columnName = COLUMN_DEPARTMENT_ID, foreign = true, canBeNull = true)
    private DepartmentDTO department;

    /**
     * Stored as a plain id, not a foreign link, so no delivery point row is loaded with the point.
     */
    @SerializedName("DP")
    @DatabaseField(columnName = COLUMN_DELIVERYPOINT_ID, dataType = DataType.LONG, canBeNull = false)
    private long deliveryPointID;

    @SerializedName("NR")
    @DatabaseField(columnName = COLUMN_CONSPOINT_NR, dataType = DataType.LONG, canBeNull = false)
    private long consPointNumber;

    @SerializedName("DE")
    @DatabaseField(columnName = COLUMN_CONSPOINT_DESCRIPTION, dataType = DataType.STRING, width = 30)
    private String consPointDescription;

    @SerializedName("PB")
    @DatabaseField(columnName = COLUMN_POV_BARCODE, dataType = DataType.STRING, width = 30)
    private String povBarcode;

    @SerializedName("DR")
    @DatabaseField(columnName = COLUMN_DRIVER_INSTRUCTION, dataType = DataType.STRING, width = 250)
    private String driverInstruction;

    /**
     * Neither the JSON nor the SOAP attributes carry this flag; both save paths set it to true for
     * every point they receive.
     */
    @DatabaseField(columnName = COLUMN_ACTIVE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean activeYN;

    /**
     * Deleting the device-data row removes its consumption points along with it, through the
     * cascade.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * One of the STATUS values, set by DeliveryPickUpDBManager.getDepartmentConsPointAndStatus;
     * not stored.
     */
    private int status;

    /**
     * Department id from JSON; saveConsumptionPointList turns it into department.
     */
    @SerializedName("DI")
    private long departmentIDTemp;

    /**
     * -1 marks a point whose server id has not been set yet. Both download paths overwrite it:
     * Gson from "ID" after this constructor runs, and getDTOFromSoap through setId.
     */
    public ConsumptionPointDTO() {
        this(-1);
    }

    public ConsumptionPointDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public DepartmentDTO getDepartment() {
        return department;
    }

    public void setDepartment(DepartmentDTO department) {
        this.department = department;
    }

    public void setDeliveryPointID(long deliveryPointID) {
        this.deliveryPointID = deliveryPointID;
    }

    public void setConsPointNumber(long consPointNumber) {
        this.consPointNumber = consPointNumber;
    }

    public String getConsPointDescription() {
        return consPointDescription;
    }

    public void setConsPointDescription(String consPointDescription) {
        this.consPointDescription = consPointDescription;
    }

    public String getPovBarcode() {
        return povBarcode;
    }

    public void setPovBarcode(String povBarcode) {
        this.povBarcode = povBarcode;
    }

    public String getDriverInstruction() {
        return driverInstruction;
    }

    public void setDriverInstruction(String driverInstruction) {
        this.driverInstruction = driverInstruction;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Maps status to a label from the app resources. For example, STATUS_IN_PROGRESS (1) gives the
     * stopStatusInProgress string, and any value outside the three constants gives an empty
     * string.
     */
    public String getStatusDescription(Context context) {
        switch (status) {
            case STATUS_TODO:
                return context.getResources().getString(R.string.todoUnload);
            case STATUS_IN_PROGRESS:
                return context.getResources().getString(R.string.stopStatusInProgress);
            case STATUS_DONE:
                return context.getResources().getString(R.string.lblDone);
            default:
                return "";
        }
    }

    /**
     * Spinners of consumption points show the description.
     */
    @Override
    public String toString() {
        // Returns the description as stored, which is null for a point that never had one set.
        return consPointDescription;
    }

    /**
     * Saves each point of "distributionPointList" as active (the caller has inactivated all
     * points first).
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        SoapObject listSoap = (SoapObject) soap.getProperty("distributionPointList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject pointSoap = (SoapObject) listSoap.getProperty(i);
            ConsumptionPointDTO dto = new ConsumptionPointDTO();
            dto.setId(Utils.safelyParseLongAttr(pointSoap, "ID"));
            dto.setCustomerID(Utils.safelyParseLongAttr(pointSoap, "CU"));
            // Only the department id is known here; an object carrying just that id is enough for
            // ORMLite to write the foreign column.
            dto.setDepartment(new DepartmentDTO(Utils.safelyParseLongAttr(pointSoap, "DI")));
            dto.setDeliveryPointID(Utils.safelyParseLongAttr(pointSoap, "DP"));
            dto.setConsPointNumber(Utils.safelyParseLongAttr(pointSoap, "NR"));
            dto.setConsPointDescription(Utils.safelyParseStringAttr(pointSoap, "DE"));
            dto.setPovBarcode(Utils.safelyParseStringAttr(pointSoap, "PB"));
            dto.setDriverInstruction(Utils.safelyParseStringAttr(pointSoap, "DR"));
            dto.setActiveYN(true);
            dto.setMobileDeviceData(mobileDeviceDataDTO);
            // Each point is written as soon as it is read, one database call per point, unlike the
            // single batch of the REST path.
            DatabaseHelper.getInstance().getConsumptionPointDBManager().createOrUpdate(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveConsumptionPointList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ConsumptionPointDTO> list = mobileDeviceRestDataDTO.getDistributionPointList();
        // When the download has no points, nothing is saved and nothing is logged.
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving distribution point list");
            for (ConsumptionPointDTO dto : list) {
                // departmentIDTemp has no column; it only carries the "DI" value from JSON until
                // it becomes the foreign department here.
                dto.setDepartment(new DepartmentDTO(dto.departmentIDTemp));
                dto.setPovBarcode(Utils.safelyParseRestStringAttr(dto.getPovBarcode()));
                dto.setDriverInstruction(Utils.safelyParseRestStringAttr(dto.getDriverInstruction()));
                dto.setActiveYN(true);
                // The REST data object is passed as the device-data link, so it is itself a
                // MobileDeviceDataDTO and its id becomes the foreign key of every point.
                dto.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            // All points are written in one batch after the loop, so every point is completed
            // before any of them is stored.
            DatabaseHelper.getInstance().getConsumptionPointDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving distribution point list");
        }
    }
}
