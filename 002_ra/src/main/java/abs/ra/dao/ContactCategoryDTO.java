package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContactCategoryDBManager;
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
 * A category of the messages (contacts) of a customer; the default categories are listed first.
 * The id is the server id, so a repeated download updates the row; rows missing from a download
 * stay inactive (the manager inactivates all of them first).
 */
@DatabaseTable(daoClass = ContactCategoryDBManager.class, tableName = "ContactCategoryDTO")
public class ContactCategoryDTO implements Serializable {

    public static final String COLUMN_ACTIVE = "activeYN";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DEFAULT = "bDefault";

    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    @SerializedName("CO")
    @DatabaseField(columnName = COLUMN_CODE, dataType = DataType.STRING, width = 6, canBeNull = false)
    private String code;

    @SerializedName("DE")
    @DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = false)
    private String description;

    /**
     * True for the categories the server marks as default; they sort before the others.
     */
    @SerializedName("DF")
    @DatabaseField(columnName = COLUMN_DEFAULT, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean bDefault;

    @DatabaseField(columnName = COLUMN_ACTIVE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean activeYN;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    public ContactCategoryDTO() {
        this(-1);
    }

    public ContactCategoryDTO(long id) {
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
    public long getContactCategoryID() {
        return id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDefault(boolean bDefault) {
        this.bDefault = bDefault;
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
     * Reads the "ContactCategoriesList" list; the caller saves the returned rows in one batch.
     */
    public static ArrayList<ContactCategoryDTO> getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        ArrayList<ContactCategoryDTO> list = new ArrayList<ContactCategoryDTO>();
        SoapObject listSoap = (SoapObject) soap.getProperty("ContactCategoriesList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            ContactCategoryDTO dto = new ContactCategoryDTO();
            dto.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            dto.setCode(Utils.safelyParseStringAttr(itemSoap, "CO"));
            dto.setDescription(Utils.safelyParseStringAttr(itemSoap, "DE"));
            dto.setDefault(Utils.safelyParseBooleanAttr(itemSoap, "DF"));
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
    public static void saveContactCategoryList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ContactCategoryDTO> list = mobileDeviceRestDataDTO.getContactCategoriesList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact categories list");
            for (ContactCategoryDTO dto : list) {
                dto.setActiveYN(true);
                dto.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getContactCategoryDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact categories list");
        }
    }
}
