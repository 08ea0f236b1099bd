package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContactCauseDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A cause that a driver can give to a message (contact) of a customer.
 * The id is the server id, so a repeated download updates the row; rows missing from a download
 * stay inactive (the manager inactivates all of them first).
 */
@DatabaseTable(daoClass = ContactCauseDBManager.class, tableName = "ContactCauseDTO")
public class ContactCauseDTO implements Serializable {

    public static final String COLUMN_ACTIVE = "activeYN";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    @SerializedName("DE")
    @DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = false)
    private String description;

    @DatabaseField(columnName = COLUMN_ACTIVE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean activeYN;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    public ContactCauseDTO() {
        this(-1);
    }

    public ContactCauseDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The server id, which is also the key of the row.
     */
    public long getContactCauseID() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Reads the "ContactCausesList" list; the caller saves the returned rows in one batch.
     */
    public static ArrayList<ContactCauseDTO> getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        ArrayList<ContactCauseDTO> list = new ArrayList<ContactCauseDTO>();
        SoapObject listSoap = (SoapObject) soap.getProperty("ContactCausesList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            ContactCauseDTO dto = new ContactCauseDTO();
            dto.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            dto.setDescription(Utils.safelyParseStringAttr(itemSoap, "DE"));
            dto.setActiveYN(true);
            dto.setMobileDeviceData(mobileDeviceDataDTO);
            list.add(dto);
        }
        return list;
    }

    /**
     * REST counterpart of getDTOFromSoap: marks every downloaded row active, links it to the
     * downloaded device data and saves the list in one batch.
     */
    public static void saveContactCauseList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ContactCauseDTO> list = mobileDeviceRestDataDTO.getContactCausesList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact causes list");
            for (ContactCauseDTO dto : list) {
                dto.setActiveYN(true);
                dto.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getContactCauseDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact causes list");
        }
    }
}
