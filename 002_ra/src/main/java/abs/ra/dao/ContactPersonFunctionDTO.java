/*
 * Maps the contact person functions of a download onto an ORMLite table, whether they arrive as a
 * SOAP response or as objects Gson has already built. getDTOFromSoap reads each SOAP item into a
 * new row and returns the list for the caller to save. saveContactPersonFunctionList completes the
 * Gson objects and saves them itself through the manager that DatabaseHelper provides. Both paths
 * set activeYN to true and point mobileDeviceData at the device data of the same download before
 * anything is written.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContactPersonFunctionDBManager;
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
 * The function (job title) of a customer's contact person.
 * The id is the server id, so a repeated download updates the row; rows missing from a download
 * stay inactive (the manager inactivates all of them first).
 */
@DatabaseTable(daoClass = ContactPersonFunctionDBManager.class, tableName = "ContactPersonFunctionDTO")
public class ContactPersonFunctionDTO implements Serializable {

    public static final String COLUMN_ACTIVE = "activeYN";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    /**
     * The same "ID" key feeds Gson here and the SOAP attribute in getDTOFromSoap; with generatedId
     * false, ORMLite writes the given value as the key instead of assigning one.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    @SerializedName("DE")
    @DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = false)
    private String functionDescription;

    /**
     * Declared not null and given no serialized name, so each save path sets it explicitly instead
     * of taking it from the download.
     */
    @DatabaseField(columnName = COLUMN_ACTIVE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean activeYN;

    /**
     * foreignAutoRefresh loads the referenced device data row whenever a function is read, and the
     * column definition ties each function to that row with a cascading delete.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * ORMLite builds rows read from the table through this no-argument constructor; -1 only marks
     * an id that no parse path has filled yet.
     */
    public ContactPersonFunctionDTO() {
        this(-1);
    }

    public ContactPersonFunctionDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFunctionDescription() {
        return functionDescription;
    }

    public void setFunctionDescription(String functionDescription) {
        this.functionDescription = functionDescription;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Reads the "contactPersonFunctionList" list; the caller saves the returned rows in one batch.
     */
    public static ArrayList<ContactPersonFunctionDTO> getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        ArrayList<ContactPersonFunctionDTO> list = new ArrayList<ContactPersonFunctionDTO>();
        // The list is expected as a nested SoapObject whose children are the items, one per
        // function; a different shape makes a cast throw out of the method.
        SoapObject listSoap = (SoapObject) soap.getProperty("contactPersonFunctionList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            ContactPersonFunctionDTO dto = new ContactPersonFunctionDTO();
            dto.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            dto.setFunctionDescription(Utils.safelyParseStringAttr(itemSoap, "DE"));
            // The SOAP item carries no active attribute, and without this the boolean would stay
            // false and the row would be stored as inactive.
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
    public static void saveContactPersonFunctionList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ContactPersonFunctionDTO> list = mobileDeviceRestDataDTO.getContactPersonFunctionList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact person function list");
            for (ContactPersonFunctionDTO dto : list) {
                dto.setActiveYN(true);
                // The REST data object is itself a MobileDeviceDataDTO, so its id becomes the
                // foreign key of every row.
                dto.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact person function list");
        }
    }
}
