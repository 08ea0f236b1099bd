/*
 * Stores the container types of a download in an ORMLite table keyed by the server id, each row
 * linked to the MobileDeviceDataDTO of that download. getDTOFromSoap parses a SOAP response into
 * rows that the caller saves, and saveContainerTypeList links the objects Gson has built and saves
 * them in one batch. There is no active flag, so both paths set only the id, the description and
 * the device link. toDeliver rides along on the same objects as a per-stop count and is never
 * stored, because it is transient and has no DatabaseField.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContainerTypeDBManager;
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
 * A type of container (crate, cart...) that is delivered and picked up. Id 0 stands for the
 * containers that are not scheduled for the stop. The table is emptied before each download.
 */
@DatabaseTable(daoClass = ContainerTypeDBManager.class, tableName = "ContainerTypeDTO")
public class ContainerTypeDTO implements Serializable {

    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";
    /**
     * Named explicitly so this constant matches the column whatever the field is called.
     */
    public static final String COLUMN_DESCRIPTION = "description";

    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    /**
     * Unlike the non-null descriptions of the contact tables this column may be null; the SOAP and
     * Gson paths both fill it from "DE".
     */
    @SerializedName("DE")
    @DatabaseField(columnName = COLUMN_DESCRIPTION, dataType = DataType.STRING, width = 30)
    private String description;

    /**
     * Without foreignAutoRefresh, a type read from the table holds only the id of its device data
     * row, not the row's other fields.
     */
    @DatabaseField(foreign = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Number of containers of this type to deliver on a stop; filled by
     * ContainerTypeDBManager.getContainerTypesToDelivForStop, not stored.
     */
    private transient int toDeliver;

    /**
     * -1 marks an id not yet set; the SOAP path overwrites it through setId.
     */
    public ContainerTypeDTO() {
        this(-1);
    }

    /**
     * Lets other rows reference a type by its id alone, as ContainerDTO does when it stores the
     * type id of a container.
     */
    public ContainerTypeDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public int getToDeliver() {
        return toDeliver;
    }

    public void setToDeliver(int toDeliver) {
        this.toDeliver = toDeliver;
    }

    /**
     * Reads the "ContainerTypesList" list; the caller saves the returned rows in one batch.
     */
    public static ArrayList<ContainerTypeDTO> getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        ArrayList<ContainerTypeDTO> list = new ArrayList<ContainerTypeDTO>();
        SoapObject listSoap = (SoapObject) soap.getProperty("ContainerTypesList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            ContainerTypeDTO dto = new ContainerTypeDTO();
            // Each child of "ContainerTypesList" becomes one row with its id, its description and
            // the device link.
            dto.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            dto.setDescription(Utils.safelyParseStringAttr(itemSoap, "DE"));
            dto.setMobileDeviceData(mobileDeviceDataDTO);
            list.add(dto);
        }
        return list;
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveContainerTypeList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ContainerTypeDTO> list = mobileDeviceRestDataDTO.getContainerTypesList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving container types list");
            for (ContainerTypeDTO dto : list) {
                // Each object is linked to the device data of this download before the batch save,
                // because that column is declared not null.
                dto.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getContainerTypeDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving container types list");
        }
    }
}
