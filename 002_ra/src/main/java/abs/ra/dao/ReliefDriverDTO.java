package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.ReliefDriverDBManager;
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
 * A driver who can drive a route in place of its route man. The key is the server id
 * (originalID), which RouteDTO's reliefDriverID column refers to and which goes to the back
 * office with the route's end transaction. It travels between screens as a Serializable extra.
 */
@DatabaseTable(daoClass = ReliefDriverDBManager.class, tableName = "ReliefDriverDTO")
public class ReliefDriverDTO implements Serializable {

    public static final String COLUMN_ORIGINAL_ID = "originalID";

    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_ORIGINAL_ID, dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long originalID;

    @SerializedName("DN")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    private long driverNumber;

    @SerializedName("NA")
    @DatabaseField(dataType = DataType.STRING, width = 60)
    private String name;

    public ReliefDriverDTO() {
    }

    public long getOriginalID() {
        return originalID;
    }

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }

    public long getDriverNumber() {
        return driverNumber;
    }

    public void setDriverNumber(long driverNumber) {
        this.driverNumber = driverNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Saves each driver of "reliefDriversList", keyed by its server id, so a repeated download
     * updates it; drivers missing from the list stay as they were.
     */
    public static void getDTOFromSoap(SoapObject soap) throws Exception {
        SoapObject listSoap = (SoapObject) soap.getProperty("reliefDriversList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject driverSoap = (SoapObject) listSoap.getProperty(i);
            ReliefDriverDTO dto = new ReliefDriverDTO();
            dto.setOriginalID(Utils.safelyParseLongAttr(driverSoap, "ID"));
            dto.setDriverNumber(Utils.safelyParseLongAttr(driverSoap, "DN"));
            dto.setName(Utils.safelyParseStringAttr(driverSoap, "NA"));
            DatabaseHelper.getInstance().getReliefDriverDBManager().createOrUpdate(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveReliefDriverList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ReliefDriverDTO> list = mobileDeviceRestDataDTO.getReliefDriversList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving relief drivers data");
            DatabaseHelper.getInstance().getReliefDriverDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving relief drivers data");
        }
    }
}
