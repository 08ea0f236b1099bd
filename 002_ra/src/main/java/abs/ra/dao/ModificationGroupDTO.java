/*
 * Holds one modification group row and fills that table from either server format. getDTOFromSoap
 * walks the modificationGroupList property, builds an object from each item's ID and GD
 * attributes, and writes each one with createOrUpdate. saveModificationGroupList instead receives
 * objects already deserialized by Gson through the @SerializedName keys and writes them in one
 * batch call. Before any write, every row is given its owning MobileDeviceDataDTO, which the
 * non-null foreign column requires.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ModificationGroupDBManager;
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
 * A group of garment modifications (hemming, name tags...) that a wearer's inventory line can carry.
 * Keyed by the server id, so a repeated download updates the row.
 */
@DatabaseTable(daoClass = ModificationGroupDBManager.class, tableName = "ModificationGroupDTO")
public class ModificationGroupDTO implements Serializable {

    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    /**
     * Primary key copied from the server with generatedId = false, so saving an object whose id
     * already exists replaces that row rather than duplicating it.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    /**
     * Group description from the GD key in both formats, stored in a 30-character column.
     */
    @SerializedName("GD")
    @DatabaseField(dataType = DataType.STRING, width = 30)
    private String modGroupDesc;

    /**
     * Mandatory owner link; the database's on-delete cascade removes every group row when the
     * owning MobileDeviceDataDTO row goes.
     */
    @DatabaseField(foreign = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    public ModificationGroupDTO() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getModGroupDesc() {
        return modGroupDesc;
    }

    public void setModGroupDesc(String modGroupDesc) {
        this.modGroupDesc = modGroupDesc;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Saves each entry of "modificationGroupList".
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        SoapObject listSoap = (SoapObject) soap.getProperty("modificationGroupList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            ModificationGroupDTO dto = new ModificationGroupDTO();
            dto.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            dto.setModGroupDesc(Utils.safelyParseStringAttr(itemSoap, "GD"));
            dto.setMobileDeviceData(mobileDeviceDataDTO);
            // Written as soon as it is parsed, one createOrUpdate call per list item.
            DatabaseHelper.getInstance().getModificationGroupDBManager().createOrUpdate(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveModificationGroupList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ModificationGroupDTO> list = mobileDeviceRestDataDTO.getModificationGroupList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving modificationGroup data");
            for (ModificationGroupDTO dto : list) {
                // The REST download object is itself a MobileDeviceDataDTO, so it can be set
                // directly as the owner of each group.
                dto.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getModificationGroupDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving modificationGroup data");
        }
    }
}
