package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.SizeDBManager;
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
 * A size definition. The id is the server id, so a repeated download updates the row. The
 * description doubles as the size code printed on invoice lines.
 */
@DatabaseTable(daoClass = SizeDBManager.class, tableName = "SizeDTO")
public class SizeDTO implements Serializable {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SIZE_DESCRIPTION = "sizeDescription";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_ID, dataType = DataType.LONG, id = true, canBeNull = false)
    private long id;

    @SerializedName("SD")
    @DatabaseField(columnName = COLUMN_SIZE_DESCRIPTION, dataType = DataType.STRING, width = 10)
    private String sizeDescription;

    /**
     * Deleting the owning MobileDeviceDataDTO row also deletes its sizes through the cascade.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    public SizeDTO() {
        this(-1);
    }

    public SizeDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * True for the size star (the configured "any size" definition) and for a size without a
     * description; such a size is not printed after the product.
     */
    public boolean isSizeStarOrNothing() {
        return id == RouteAssistantApp.getSizeStarID() || sizeDescription == null || sizeDescription.trim().isEmpty();
    }

    /**
     * Reads every entry of "sizeDefitionList" (the server spells it so) and writes it at once,
     * keyed by the server id.
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        SoapObject listSoap = (SoapObject) soap.getProperty("sizeDefitionList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            SizeDTO sizeDTO = new SizeDTO();
            sizeDTO.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            sizeDTO.setSizeDescription(Utils.safelyParseStringAttr(itemSoap, "SD"));
            sizeDTO.setMobileDeviceData(mobileDeviceDataDTO);
            DatabaseHelper.getInstance().getSizeDBMgr().createOrUpdate(sizeDTO);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap; a null or empty list saves nothing.
     */
    public static void saveSizeList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<SizeDTO> list = mobileDeviceRestDataDTO.getSizeDefitionList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving size definition list");
            for (SizeDTO sizeDTO : list) {
                sizeDTO.setSizeDescription(Utils.safelyParseRestStringAttr(sizeDTO.getSizeDescription()));
                sizeDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getSizeDBMgr().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving size definition list");
        }
    }
}
