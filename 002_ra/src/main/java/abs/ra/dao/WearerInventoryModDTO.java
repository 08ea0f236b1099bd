/*
 * Stores the modifications of inventory lines and replaces them on each download. Both entry
 * points, getDTOFromSoap for SOAP and saveWearerInventoryModList for REST, first delete every row
 * of the line by its local id. They then write the new entries, keyed by server id and linked to
 * the line and to group and modification objects that carry only an id. Both need the line to be
 * written first, since they filter and link by WearerInventoryDTO.getId(). The SOAP path stops at
 * the first error and passes it up, while the REST path logs a failed delete and writes anyway.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.WearerInventoryModDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A modification (alteration) made to the garments of a wearer inventory line, such as a
 * shortened sleeve, with its modification group. The id is the server id. A download replaces
 * the modifications of the line.
 */
@DatabaseTable(daoClass = WearerInventoryModDBManager.class, tableName = "WearerInventoryModDTO")
public class WearerInventoryModDTO implements Serializable {

    private static final String TAG = WearerInventoryModDTO.class.getName();

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_WEARER_INVENTORY_ID = "wearerInventoryID";
    public static final String COLUMN_MODIFICATION_GROUP_ID = "modificationGroupID";
    public static final String COLUMN_MODIFICATION_ID = "modificationID";

    /**
     * The primary key is the server id and is not generated. If another line already holds this
     * id, createOrUpdate updates that row and moves it to the current line.
     */
    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_ID, dataType = DataType.LONG, id = true, canBeNull = false)
    private long id;

    /**
     * The local id of the inventory line (WearerInventoryDTO.id); deleting the line deletes its
     * modifications through the cascade.
     */
    @DatabaseField(columnName = COLUMN_WEARER_INVENTORY_ID, foreign = true, canBeNull = false, columnDefinition = "long references WearerInventoryDTO(id) on delete cascade")
    private transient WearerInventoryDTO wearerInventoryDTO;

    /**
     * Group and modification have no foreignAutoRefresh, so a row read back holds objects with
     * only the id set.
     */
    @DatabaseField(columnName = COLUMN_MODIFICATION_GROUP_ID, foreign = true, canBeNull = false)
    private ModificationGroupDTO modificationGroupDTO;

    @DatabaseField(columnName = COLUMN_MODIFICATION_ID, foreign = true, canBeNull = false)
    private ModificationDTO modificationDTO;

    /**
     * Raw ids read by Gson; saveWearerInventoryModList turns them into the references.
     */
    @SerializedName("MG")
    private long modificationGroupIDTemp;

    /**
     * The SOAP path reads MG and MO straight from the item and leaves these Temp fields at 0.
     */
    @SerializedName("MO")
    private long modificationIDTemp;

    public void setId(long id) {
        this.id = id;
    }

    public WearerInventoryDTO getWearerInventoryDTO() {
        return wearerInventoryDTO;
    }

    public void setWearerInventoryDTO(WearerInventoryDTO wearerInventoryDTO) {
        this.wearerInventoryDTO = wearerInventoryDTO;
    }

    public ModificationGroupDTO getModificationGroupDTO() {
        return modificationGroupDTO;
    }

    public void setModificationGroupDTO(ModificationGroupDTO modificationGroupDTO) {
        this.modificationGroupDTO = modificationGroupDTO;
    }

    public ModificationDTO getModificationDTO() {
        return modificationDTO;
    }

    public void setModificationDTO(ModificationDTO modificationDTO) {
        this.modificationDTO = modificationDTO;
    }

    /**
     * An object with only the id set is enough for ORMLite to write the foreign id column.
     */
    private static ModificationGroupDTO modificationGroup(long id) {
        ModificationGroupDTO modificationGroupDTO = new ModificationGroupDTO();
        modificationGroupDTO.setId(id);
        return modificationGroupDTO;
    }

    private static ModificationDTO modification(long id) {
        ModificationDTO modificationDTO = new ModificationDTO();
        modificationDTO.setId(id);
        return modificationDTO;
    }

    /**
     * Removes the stored modifications of an inventory line before a download writes them again.
     */
    private static void deleteForLine(WearerInventoryDTO line) throws SQLException {
        DeleteBuilder<WearerInventoryModDTO, Long> deleteBuilder = DatabaseHelper.getInstance().getWearerInventoryModDBManager().deleteBuilder();
        // Matches on the line's local id, so it finds the rows only once the line has been written
        // with its final id.
        deleteBuilder.where().eq(COLUMN_WEARER_INVENTORY_ID, line.getId());
        deleteBuilder.delete();
    }

    /**
     * Replaces the modifications of the inventory line with the entries of its
     * "wearerInvModList".
     */
    public static void getDTOFromSoap(SoapObject lineSoap, WearerInventoryDTO line) throws Exception {
        // Deleting first makes an entry dropped on the server disappear here too.
        deleteForLine(line);
        SoapObject listSoap = (SoapObject) lineSoap.getProperty("wearerInvModList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            WearerInventoryModDTO dto = new WearerInventoryModDTO();
            // The ID attribute becomes the primary key, so two items with the same ID leave only
            // the last one written.
            dto.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            dto.setWearerInventoryDTO(line);
            dto.setModificationGroupDTO(modificationGroup(Utils.safelyParseLongAttr(itemSoap, "MG")));
            dto.setModificationDTO(modification(Utils.safelyParseLongAttr(itemSoap, "MO")));
            // Each entry is written on its own. An exception stops the loop after the old rows are
            // already gone and only the earlier new rows are written.
            DatabaseHelper.getInstance().getWearerInventoryModDBManager().createOrUpdate(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveWearerInventoryModList(WearerInventoryDTO line, List<WearerInventoryModDTO> list) {
        try {
            // A failed delete is only logged, so the new entries are still written and old rows
            // may remain beside them.
            deleteForLine(line);
        } catch (SQLException e) {
            RaLog.e(TAG, "", e);
        }
        // Gson has already filled id and the Temp ids; the loop adds only the references.
        for (WearerInventoryModDTO dto : list) {
            dto.setWearerInventoryDTO(line);
            dto.setModificationGroupDTO(modificationGroup(dto.modificationGroupIDTemp));
            dto.setModificationDTO(modification(dto.modificationIDTemp));
        }
        // Every entry is written in one batch call after all references are set.
        DatabaseHelper.getInstance().getWearerInventoryModDBManager().createOrUpdateListOfRecordsInBatch(list);
    }
}
