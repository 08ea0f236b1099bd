package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContactPhraseDBManager;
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
 * A predefined phrase that the driver can insert into a message.
 * The id is the server id, so a repeated download updates the row; rows missing from a download
 * stay inactive (the manager inactivates all of them first).
 */
@DatabaseTable(daoClass = ContactPhraseDBManager.class, tableName = "ContactPhraseDTO")
public class ContactPhraseDTO implements Serializable {

    public static final String COLUMN_ACTIVE = "activeYN";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    @SerializedName("PH")
    @DatabaseField(dataType = DataType.STRING, width = 250, canBeNull = false)
    private String phrase;

    @DatabaseField(columnName = COLUMN_ACTIVE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean activeYN;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    public ContactPhraseDTO() {
        this(-1);
    }

    public ContactPhraseDTO(long id) {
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
    public long getContactPhraseID() {
        return id;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Reads the "ContactPhrasesList" list; the caller saves the returned rows in one batch.
     */
    public static ArrayList<ContactPhraseDTO> getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        ArrayList<ContactPhraseDTO> list = new ArrayList<ContactPhraseDTO>();
        SoapObject listSoap = (SoapObject) soap.getProperty("ContactPhrasesList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            ContactPhraseDTO dto = new ContactPhraseDTO();
            dto.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            dto.setPhrase(Utils.safelyParseStringAttr(itemSoap, "PH"));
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
    public static void saveContactPhraseList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ContactPhraseDTO> list = mobileDeviceRestDataDTO.getContactPhrasesList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact phrases list");
            for (ContactPhraseDTO dto : list) {
                dto.setActiveYN(true);
                dto.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getContactPhraseDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact phrases list");
        }
    }
}
