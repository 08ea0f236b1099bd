package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContainerDBManager;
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
 * A container known to the back office: its scanned id code, its type and the customer it is
 * out at. Used to find the type of a container that is scanned on pick-up.
 */
@DatabaseTable(daoClass = ContainerDBManager.class, tableName = "ContainerDTO")
public class ContainerDTO implements Serializable {

    public static final String COLUMN_IDCODE = "idCode";
    public static final String COLUMN_CUSTOMER_ID = "customer_id";
    public static final String COLUMN_CONTAINERTYPE_ID = "containerType_id";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    @SerializedName("IC")
    @DatabaseField(columnName = COLUMN_IDCODE, dataType = DataType.STRING, width = 24, canBeNull = false)
    private String idCode;

    @SerializedName("CU")
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, dataType = DataType.LONG)
    private long customerID;

    /**
     * Only the id is set on download; foreignAutoRefresh loads the description when read. The
     * column has no reference clause, because the container types are emptied and downloaded
     * again on each download while the containers are kept.
     */
    @DatabaseField(columnName = COLUMN_CONTAINERTYPE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private ContainerTypeDTO containerTypeID;

    @DatabaseField(foreign = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Container type id from JSON; saveContainerList turns it into containerTypeID.
     */
    @SerializedName("CID")
    private long containerTypeIDTemp;

    public ContainerDTO() {
        this(-1);
    }

    public ContainerDTO(long id) {
        this.id = id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public ContainerTypeDTO getContainerTypeID() {
        return containerTypeID;
    }

    public void setContainerTypeID(ContainerTypeDTO containerTypeID) {
        this.containerTypeID = containerTypeID;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Reads the "ContainerList" list; the caller saves the returned rows in one batch.
     */
    public static ArrayList<ContainerDTO> getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        ArrayList<ContainerDTO> list = new ArrayList<ContainerDTO>();
        SoapObject listSoap = (SoapObject) soap.getProperty("ContainerList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            ContainerDTO dto = new ContainerDTO();
            dto.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            dto.setIdCode(Utils.safelyParseStringAttr(itemSoap, "IC"));
            dto.setCustomerID(Utils.safelyParseLongAttr(itemSoap, "CU"));
            dto.setContainerTypeID(new ContainerTypeDTO(Utils.safelyParseLongAttr(itemSoap, "CID")));
            dto.setMobileDeviceData(mobileDeviceDataDTO);
            list.add(dto);
        }
        return list;
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveContainerList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ContainerDTO> list = mobileDeviceRestDataDTO.getContainerList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving container list");
            for (ContainerDTO dto : list) {
                dto.setContainerTypeID(new ContainerTypeDTO(dto.containerTypeIDTemp));
                dto.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getContainerDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving container list");
        }
    }
}
