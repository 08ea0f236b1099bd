/*
 * Holds one modification row and loads such rows from the two server formats. The SOAP path reads
 * each item of the modificationList property, copies its ID and MD attributes into a new object,
 * and saves it with createOrUpdate one row at a time. The REST path takes objects that Gson has
 * already filled inside MobileDeviceRestDataDTO and saves the whole list in one batch. Both paths
 * set the parent MobileDeviceDataDTO on every row before saving, because the foreign column may
 * not be null.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ModificationDBManager;
import abs.ra.db.DatabaseHelper;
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
 * A garment modification that a wearer's inventory line can carry, within a ModificationGroupDTO.
 * Keyed by the server id, so a repeated download updates the row.
 */
@DatabaseTable(daoClass = ModificationDBManager.class, tableName = "ModificationDTO")
public class ModificationDTO implements Serializable {

    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    /**
     * Server id used as the primary key with generatedId = false, so createOrUpdate updates an
     * existing row with the same id instead of adding another one.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    @SerializedName("MD")
    @DatabaseField(dataType = DataType.STRING, width = 30)
    private String modificationDesc;

    /**
     * Required link to the owning download; the column definition makes the database delete these
     * rows when that MobileDeviceDataDTO row is deleted.
     */
    @DatabaseField(foreign = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    public ModificationDTO() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getModificationDesc() {
        return modificationDesc;
    }

    public void setModificationDesc(String modificationDesc) {
        this.modificationDesc = modificationDesc;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Saves each entry of "modificationList".
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        // Each child of the list property is cast to a nested SoapObject and read by index, from 0
        // to getPropertyCount() - 1.
        SoapObject listSoap = (SoapObject) soap.getProperty("modificationList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            ModificationDTO dto = new ModificationDTO();
            dto.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            dto.setModificationDesc(Utils.safelyParseStringAttr(itemSoap, "MD"));
            dto.setMobileDeviceData(mobileDeviceDataDTO);
            // One insert-or-update per item, so a list of n items costs n separate writes.
            DatabaseHelper.getInstance().getModificationDBManager().createOrUpdate(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveModificationList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ModificationDTO> list = mobileDeviceRestDataDTO.getModificationList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving modification data");
            for (ModificationDTO dto : list) {
                // A MobileDeviceRestDataDTO is passed where a MobileDeviceDataDTO is expected, so
                // each row points at the REST download object itself.
                dto.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getModificationDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving modification data");
        }
    }
}
