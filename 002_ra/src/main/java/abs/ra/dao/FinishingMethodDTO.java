/*
 * Maps a finishing method both as an ORMLite row and as a Gson object, and loads the downloaded
 * list into the table by one of two routes. getDTOFromSoap builds each entry from the SOAP
 * attributes ID, FC and FD and writes it row by row. saveFinishingMethodList takes entries Gson
 * has already filled, passes each description through Utils.safelyParseRestStringAttr and writes
 * the whole list in one batch. Both routes attach the owning device data object before writing, so
 * the foreign key column is filled.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.FinishingMethodDBManager;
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
 * A finishing method (how a garment is finished: folded, on hanger...). The id is the server id,
 * so a repeated download updates the row.
 */
@DatabaseTable(daoClass = FinishingMethodDBManager.class, tableName = "FinishingMethodDTO")
public class FinishingMethodDTO implements Serializable {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_FINISHING_METHOD_CODE = "finishingMethodCode";
    public static final String COLUMN_FINISHING_METHOD_DESCRIPTION = "finishingMethodDescription";
    /**
     * This is the same foreign key column name the emblem template and first delivery scheme
     * tables use, each pointing at MobileDeviceDataDTO(id).
     */
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_ID, dataType = DataType.LONG, id = true, canBeNull = false)
    private long id;

    @SerializedName("FC")
    @DatabaseField(columnName = COLUMN_FINISHING_METHOD_CODE, dataType = DataType.STRING, width = 6)
    private String finishingMethodCode;

    @SerializedName("FD")
    @DatabaseField(columnName = COLUMN_FINISHING_METHOD_DESCRIPTION, dataType = DataType.STRING, width = 30)
    private String finishingMethodDescription;

    /**
     * Deleting the owning MobileDeviceDataDTO row also deletes its finishing methods through the
     * cascade.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    public FinishingMethodDTO() {
        // Gson builds objects through this no-argument constructor, so an entry whose JSON lacks
        // "ID" keeps -1. The SOAP reader always replaces the id through setId before the row is
        // written.
        this(-1);
    }

    public FinishingMethodDTO(long id) {
        this.id = id;
    }

    public long getID() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

    public String getFinishingMethodDescription() {
        return finishingMethodDescription;
    }

    public void setFinishingMethodDescription(String finishingMethodDescription) {
        this.finishingMethodDescription = finishingMethodDescription;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Text shown in the finishing method spinners.
     */
    @Override
    public String toString() {
        // Unlike the emblem template, there is no special text for id -1. The spinner shows the
        // description field unchanged, and that includes null.
        return finishingMethodDescription;
    }

    /**
     * Reads every entry of "finishingMethodList" and writes it at once, keyed by the server id.
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        SoapObject listSoap = (SoapObject) soap.getProperty("finishingMethodList");
        // Each entry is written inside the loop, so any entries before one that throws are already
        // stored when the exception leaves the method.
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            FinishingMethodDTO finishingMethodDTO = new FinishingMethodDTO();
            finishingMethodDTO.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            finishingMethodDTO.setFinishingMethodCode(Utils.safelyParseStringAttr(itemSoap, "FC"));
            finishingMethodDTO.setFinishingMethodDescription(Utils.safelyParseStringAttr(itemSoap, "FD"));
            finishingMethodDTO.setMobileDeviceData(mobileDeviceDataDTO);
            DatabaseHelper.getInstance().getFinishingMethodDBMgr().createOrUpdate(finishingMethodDTO);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap; a null or empty list saves nothing.
     */
    public static void saveFinishingMethodList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<FinishingMethodDTO> list = mobileDeviceRestDataDTO.getFinishingMethodList();
        // No inactivation step comes first here, unlike the emblem template and first delivery
        // scheme savers. Rows the download no longer lists remain in the table as they were.
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving finishing method list");
            for (FinishingMethodDTO finishingMethodDTO : list) {
                finishingMethodDTO.setFinishingMethodDescription(Utils.safelyParseRestStringAttr(finishingMethodDTO.getFinishingMethodDescription()));
                // The REST data object is stored as the owner. This compiles because
                // MobileDeviceRestDataDTO is a MobileDeviceDataDTO.
                finishingMethodDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            // A single batch call writes the whole list once every entry has been prepared. Only
            // the description was rewritten; the code is stored exactly as Gson read it.
            DatabaseHelper.getInstance().getFinishingMethodDBMgr().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving finishing method list");
        }
    }
}
