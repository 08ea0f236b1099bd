/*
 * Stores status code definitions as ORMLite rows in the StatusDTO table, each linked to a
 * MobileDeviceDataDTO and typed as work order (WO) or unique item and service (US). getDTOFromSoap
 * builds and saves one row per entry of a SOAP statusList, one write per status. saveStatusList
 * saves the list a MobileDeviceRestDataDTO already carries, in one batch call. Both paths replace
 * an empty status type with WO and attach the owning device data before writing, since neither
 * column may be null.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.StatusDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = StatusDBManager.class, tableName = "StatusDTO")
public class StatusDTO implements Serializable {

    public static final String COLUMN_STATUS_TYPE = "statusType";
    public static final String COLUMN_STATUS_CODE = "statusCode";
    public static final String COLUMN_STATUS_DESCRIPTION = "statusDescription";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    // Status Type constants
    public static final String TYPE_WORKORDER = "WO";
    public static final String TYPE_UNIQUEITEM_SERVICE = "US";

    // Work Order Status
    public static final String WORKORDER_COMPLETED = "30";
    public static final String WORKORDER_CANCELLED = "40";

    // Unique Item & Service Status
    public static final String US_NO_ACTION = "1";
    /**
     * The codes are strings, so comparing one with statusCode needs equals, for example
     * "2".equals(code) rather than ==.
     */
    public static final String US_INSTALLATION = "2";
    public static final String US_REMOVAL = "3";
    public static final String US_DELIVERY = "4";
    public static final String US_DELETED = "5";
    public static final String US_INSTALLED = "6";
    public static final String US_DELIVERED = "7";
    public static final String US_CONTENT_ORDERED = "8";
    public static final String US_REMOVAL_POSTPONED = "9";
    public static final String US_SERVICE = "20";
    public static final String US_SERVICE_NEEDED = "21";
    public static final String US_SERVICED = "22";
    public static final String US_NO_SERVICE_NEEDED = "23";

    /**
     * The key comes from the server (generatedId is false), so createOrUpdate replaces any row
     * that has the same ID.
     */
    @SerializedName("ID")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, generatedId = false, id = true)
    private long id;

    /**
     * ORMLite and Gson can both build objects through this no-argument constructor. The id stays
     * -1 until a parsed or stored ID replaces it.
     */
    public StatusDTO() {
        this(-1L);
    }

    public StatusDTO(final long id) {
        this.id = id;
    }

    @DatabaseField(canBeNull = false, columnName = COLUMN_STATUS_TYPE, dataType = DataType.STRING, width = 2)
    @SerializedName("ST")
    private String statusType; // WO / US

    @DatabaseField(canBeNull = false, columnName = COLUMN_STATUS_CODE, dataType = DataType.STRING)
    @SerializedName("SC")
    private String statusCode;

    @DatabaseField(canBeNull = false, columnName = COLUMN_STATUS_DESCRIPTION, dataType = DataType.STRING)
    @SerializedName("SD")
    private String statusDescription;

    /**
     * foreignAutoCreate lets ORMLite insert the referenced MobileDeviceDataDTO before this row
     * when that object has no id yet. foreignAutoRefresh loads it back whenever a status is read.
     * The cascade clause removes statuses together with their device data where foreign keys are
     * enforced.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private MobileDeviceDataDTO mobileDeviceData;

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(final String statusType) {
        this.statusType = statusType;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(final String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(final String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(final MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * parses the soap object to get the properties of status from it
     *
     * @param statusSoap
     *            The soap object to be parsed
     * @param mobileDeviceDataDTO
     *            Related MobileDeviceData
     */
    public static void getDTOFromSoap(final SoapObject statusSoap, final MobileDeviceDataDTO mobileDeviceDataDTO) {
        final SoapObject statusListSoap = (SoapObject) statusSoap.getProperty("statusList");
        for (int i = 0; i < statusListSoap.getPropertyCount(); i++) {
            final SoapObject statusSoapObejct = (SoapObject) statusListSoap.getProperty(i);
            final StatusDTO statusDTO = new StatusDTO();
            statusDTO.setId(Utils.safelyParseLongAttr(statusSoapObejct, "ID"));
            statusDTO.setStatusCode(Utils.safelyParseStringAttr(statusSoapObejct, "SC"));
            statusDTO.setStatusDescription(Utils.safelyParseStringAttr(statusSoapObejct, "SD"));
            String statusType = Utils.safelyParseStringAttr(statusSoapObejct, "ST");
            // Only the empty string is replaced: a parsed "" becomes "WO", while "US" is kept as
            // it is.
            if ("".equals(statusType)) {
                statusType = "WO"; // set WO (Work Order) if type is empty
            }
            statusDTO.setStatusType(statusType);
            statusDTO.setMobileDeviceData(mobileDeviceDataDTO);
            // Each status is written on its own inside the loop, whereas saveStatusList hands the
            // whole list to one batch call.
            DatabaseHelper.getInstance().getStatusDBManager().createOrUpdate(statusDTO);
        }
    }

    public static void saveStatusList(final MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        final List<StatusDTO> statusList = mobileDeviceRestDataDTO.getStatusList();
        if (Utils.isEmptyList(statusList)) {
            return;
        }
        // Reached only for a non-empty list. The start and end messages each carry
        // ABSDateUtils.getLocalDateTime(), so the gap between them spans the batch save.
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving status data");

        for (final StatusDTO statusDTO : statusList) {
            String statusType = statusDTO.getStatusType();
            // As in getDTOFromSoap, a type of "" becomes "WO". A null type is left unchanged,
            // because "".equals(null) is false.
            if ("".equals(statusType)) {
                statusType = "WO"; // set WO (Work Order) if type is empty
            }
            statusDTO.setStatusType(statusType);
            // The REST container itself is passed as the owning MobileDeviceDataDTO, which the
            // call allows because MobileDeviceRestDataDTO is assignable to that type.
            statusDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
        }

        // The loop prepares every status first, so the batch call receives complete rows in a
        // single pass.
        DatabaseHelper.getInstance().getStatusDBManager().createOrUpdateListOfRecordsInBatch(statusList);

        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving status data");
    }
}
