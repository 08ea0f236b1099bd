/*
 * Stores the unique id code ranges as rows of a local table, filled from either a SOAP or a REST
 * download. getDTOFromSoap reads each child of "uiConfigList" attribute by attribute and writes it
 * at once. saveUniqueIdConfigurationList receives rows that Gson has already filled through the
 * @SerializedName keys and writes them in one batch. Every row is tied to the download's
 * MobileDeviceDataDTO through a cascading foreign key. The class has getters only for format,
 * length and the two bounds; COLUMN_PACKAGE_TYPE names the column that queries can filter on.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.UniqueIdConfigurationDBManager;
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
 * A range of unique id codes (minRange to maxRange, all of one length and format) for one kind of
 * package; packageType 3 marks the ranges of containers. The table is emptied before each
 * download.
 */
@DatabaseTable(daoClass = UniqueIdConfigurationDBManager.class, tableName = "UniqueIdConfigurationDTO")
public class UniqueIdConfigurationDTO implements Serializable {

    /**
     * The foreign column here is named mobileDeviceData_id, not mobileDeviceDataDto_id as in the
     * content table, so queries must use this constant.
     */
    public static final String COLUMN_PACKAGE_TYPE = "packageType";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    /**
     * The primary key is the server's ID, not generated, so createOrUpdate replaces an existing
     * row with the same id.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    /**
     * The package type is required and has no getter.
     */
    @SerializedName("PT")
    @DatabaseField(columnName = COLUMN_PACKAGE_TYPE, dataType = DataType.INTEGER, canBeNull = false)
    private int packageType;

    /**
     * Format of the codes, as UniqueIdConfigurationDBManager.doesMatchConfiguration compares
     * them: 1 digits only, 2 hexadecimal, 3 and 4 text.
     */
    @SerializedName("IF")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int idcodeformat;

    /**
     * The number of characters a code of this range must have.
     */
    @SerializedName("LE")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int length;

    /**
     * The bounds are kept as text up to 30 wide rather than as numbers, so the digit, hexadecimal
     * and text formats all fit the same columns.
     */
    @SerializedName("MIN")
    @DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = false)
    private String minRange;

    @SerializedName("MAX")
    @DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = false)
    private String maxRange;

    /**
     * The column definition declares on delete cascade, so these rows are removed together with
     * their MobileDeviceDataDTO row.
     */
    @DatabaseField(foreign = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * ORMLite needs this no-argument constructor to build rows from query results.
     */
    public UniqueIdConfigurationDTO() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPackageType(int packageType) {
        this.packageType = packageType;
    }

    public int getIdcodeformat() {
        return idcodeformat;
    }

    public void setIdcodeformat(int idcodeformat) {
        this.idcodeformat = idcodeformat;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getMinRange() {
        return minRange;
    }

    public void setMinRange(String minRange) {
        this.minRange = minRange;
    }

    public String getMaxRange() {
        return maxRange;
    }

    public void setMaxRange(String maxRange) {
        this.maxRange = maxRange;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Saves each configuration of "uiConfigList" (the caller has emptied the table first).
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        // Each child of the list is one range configuration and is read by index.
        SoapObject listSoap = (SoapObject) soap.getProperty("uiConfigList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject configSoap = (SoapObject) listSoap.getProperty(i);
            UniqueIdConfigurationDTO dto = new UniqueIdConfigurationDTO();
            // The attribute names match the @SerializedName keys, so both download paths fill the
            // same fields.
            dto.setId(Utils.safelyParseLongAttr(configSoap, "ID"));
            dto.setPackageType(Utils.safelyParseIntAttr(configSoap, "PT"));
            dto.setIdcodeformat(Utils.safelyParseIntAttr(configSoap, "IF"));
            dto.setLength(Utils.safelyParseIntAttr(configSoap, "LE"));
            dto.setMinRange(Utils.safelyParseStringAttr(configSoap, "MIN"));
            dto.setMaxRange(Utils.safelyParseStringAttr(configSoap, "MAX"));
            dto.setMobileDeviceData(mobileDeviceDataDTO);
            // Each row is written as soon as it is built; an exception stops the loop, keeps the
            // earlier rows and reaches the caller.
            DatabaseHelper.getInstance().getUniqueIdConfigDBManager().createOrUpdate(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveUniqueIdConfigurationList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<UniqueIdConfigurationDTO> list = mobileDeviceRestDataDTO.getUiConfigList();
        // When Utils.isEmptyList reports no rows, nothing is logged or written.
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uniqueIdConfiguration data");
            for (UniqueIdConfigurationDTO dto : list) {
                // The REST data object is used as the owner row; it must be set on every row
                // before the batch, because the foreign column is non-null.
                dto.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            // All rows are written in one batch call rather than one call per row.
            DatabaseHelper.getInstance().getUniqueIdConfigDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving uniqueIdConfiguration data");
        }
    }
}
