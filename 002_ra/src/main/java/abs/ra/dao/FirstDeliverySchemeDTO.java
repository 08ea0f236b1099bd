package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.FirstDeliverySchemeDBManager;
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
 * A first delivery (installation) scheme offered for a delayed exchange. The id is the server id;
 * schemes missing from a download stay inactive (the manager inactivates all of them first).
 * Unlike most tables the active column is named "active".
 */
@DatabaseTable(daoClass = FirstDeliverySchemeDBManager.class, tableName = "FirstDeliverySchemeDTO")
public class FirstDeliverySchemeDTO implements Serializable {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_ID, dataType = DataType.LONG, id = true, canBeNull = false)
    private long id;

    @SerializedName("CO")
    @DatabaseField(columnName = COLUMN_CODE, dataType = DataType.STRING, width = 6)
    private String code;

    @SerializedName("DE")
    @DatabaseField(dataType = DataType.STRING, width = 30)
    private String description;

    /**
     * True for the scheme preselected when several are offered.
     */
    @SerializedName("DF")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean defaultDS;

    @DatabaseField(columnName = COLUMN_ACTIVE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean active;

    /**
     * Deleting the owning MobileDeviceDataDTO row also deletes its schemes through the cascade.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDefaultDS() {
        return defaultDS;
    }

    public void setDefaultDS(boolean defaultDS) {
        this.defaultDS = defaultDS;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Text shown in the installation scheme spinner.
     */
    @Override
    public String toString() {
        return description;
    }

    /**
     * Reads the scheme list, stored as active, and writes each entry at once. The download may
     * name the list "firstDelSchemeList" or "fdsList"; the first is read when both are present.
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        SoapObject listSoap = (SoapObject) soap.getProperty(soap.hasProperty("firstDelSchemeList") ? "firstDelSchemeList" : "fdsList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            FirstDeliverySchemeDTO schemeDTO = new FirstDeliverySchemeDTO();
            schemeDTO.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            schemeDTO.setCode(Utils.safelyParseStringAttr(itemSoap, "CO"));
            schemeDTO.setDescription(Utils.safelyParseStringAttr(itemSoap, "DE"));
            schemeDTO.setDefaultDS(Utils.safelyParseBooleanAttr(itemSoap, "DF"));
            schemeDTO.setActive(true);
            schemeDTO.setMobileDeviceData(mobileDeviceDataDTO);
            DatabaseHelper.getInstance().getFirstDeliverySchemeDBManager().createOrUpdate(schemeDTO);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap. All schemes are inactivated first, so a null or empty
     * list leaves every scheme inactive.
     */
    public static void saveFirstDeliverySchemeList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        DatabaseHelper.getInstance().getFirstDeliverySchemeDBManager().inactivateAllRecords();
        List<FirstDeliverySchemeDTO> list = mobileDeviceRestDataDTO.getFirstDelSchemeList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving first delivery scheme list");
            for (FirstDeliverySchemeDTO schemeDTO : list) {
                schemeDTO.setDescription(Utils.safelyParseRestStringAttr(schemeDTO.getDescription()));
                schemeDTO.setActive(true);
                schemeDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getFirstDeliverySchemeDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving first delivery scheme list");
        }
    }
}
