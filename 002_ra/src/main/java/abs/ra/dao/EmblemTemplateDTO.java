package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.EmblemTemplateDBManager;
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
 * An emblem template of a customer (the layout of the name emblem on a garment). The id is the
 * server id; templates missing from a download stay inactive (the manager inactivates all of
 * them first).
 */
@DatabaseTable(daoClass = EmblemTemplateDBManager.class, tableName = "EmblemTemplateDTO")
public class EmblemTemplateDTO implements Serializable {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CUSTOMER_ID = "customerID";
    public static final String COLUMN_TEMPLATE_CODE = "templateCode";
    public static final String COLUMN_ACTIVE = "activeYN";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_ID, dataType = DataType.LONG, id = true, canBeNull = false)
    private long id;

    @SerializedName("CU")
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, dataType = DataType.LONG, canBeNull = false)
    private long customerID;

    @SerializedName("TC")
    @DatabaseField(columnName = COLUMN_TEMPLATE_CODE, dataType = DataType.STRING, width = 6)
    private String templateCode;

    @SerializedName("TD")
    @DatabaseField(dataType = DataType.STRING, width = 30)
    private String templateDescription;

    @DatabaseField(columnName = COLUMN_ACTIVE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean activeYN;

    /**
     * Deleting the owning MobileDeviceDataDTO row also deletes its templates through the cascade.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * The template with id -1 is the "None" entry the screens add to their lists.
     */
    public EmblemTemplateDTO() {
        this(-1);
    }

    public EmblemTemplateDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public String getTemplateDescription() {
        return templateDescription;
    }

    public void setTemplateDescription(String templateDescription) {
        this.templateDescription = templateDescription;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Text shown in the template spinners: the description, or "None" for the -1 entry.
     */
    @Override
    public String toString() {
        if (id == -1) {
            return RouteAssistantApp.getContext().getString(R.string.txtNone);
        }
        return templateDescription;
    }

    /**
     * Reads every entry of "emblemTemplateList", stores it as active and writes it at once.
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        SoapObject listSoap = (SoapObject) soap.getProperty("emblemTemplateList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            EmblemTemplateDTO emblemTemplateDTO = new EmblemTemplateDTO();
            emblemTemplateDTO.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            emblemTemplateDTO.setCustomerID(Utils.safelyParseLongAttr(itemSoap, "CU"));
            emblemTemplateDTO.setTemplateCode(Utils.safelyParseStringAttr(itemSoap, "TC"));
            emblemTemplateDTO.setTemplateDescription(Utils.safelyParseStringAttr(itemSoap, "TD"));
            emblemTemplateDTO.setActiveYN(true);
            emblemTemplateDTO.setMobileDeviceData(mobileDeviceDataDTO);
            DatabaseHelper.getInstance().getEmblemTemplateDBMgr().createOrUpdate(emblemTemplateDTO);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap. All templates are inactivated first, so a null or empty
     * list leaves every template inactive.
     */
    public static void saveEmblemTemplateList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        DatabaseHelper.getInstance().getEmblemTemplateDBMgr().inactivateAllRecords();
        List<EmblemTemplateDTO> list = mobileDeviceRestDataDTO.getEmblemTemplateList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving emblem template list");
            for (EmblemTemplateDTO emblemTemplateDTO : list) {
                emblemTemplateDTO.setTemplateDescription(Utils.safelyParseRestStringAttr(emblemTemplateDTO.getTemplateDescription()));
                emblemTemplateDTO.setActiveYN(true);
                emblemTemplateDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getEmblemTemplateDBMgr().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving emblem template list");
        }
    }
}
