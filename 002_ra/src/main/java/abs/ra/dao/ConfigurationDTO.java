package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ConfigurationDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A configuration property of the mobile device sent by the server (a module switch such as
 * UHFREADER, a setting such as AMOUNTDECIMALS or PDASETTINGSPASSWORD). A property with several
 * values keeps them in its detail list.
 */
@DatabaseTable(daoClass = ConfigurationDBManager.class, tableName = "ConfigurationDTO")
public class ConfigurationDTO implements Serializable {

    public static final String COLUMN_PROPERTY_NAME = "propertyName";
    public static final String COLUMN_PROPERTY_VALUE = "propertyValue";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    /**
     * Generated locally: all configurations are deleted before each download.
     */
    @DatabaseField(dataType = DataType.LONG, generatedId = true, canBeNull = false)
    private long id;

    @SerializedName("PN")
    @DatabaseField(columnName = COLUMN_PROPERTY_NAME, dataType = DataType.STRING, width = 50, canBeNull = false)
    private String propertyName;

    @SerializedName("PV")
    @DatabaseField(columnName = COLUMN_PROPERTY_VALUE, dataType = DataType.STRING, width = 250)
    private String propertyValue;

    /**
     * May be null for a moment: a SOAP configuration with details is stored before its owner is
     * set, because its details need its id. Deleting the owner deletes its configurations.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true,
            columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    @ForeignCollectionField(eager = true)
    private transient ForeignCollection<ConfigurationDetailDTO> configDetailList;

    /**
     * The details as the REST JSON carries them; saveConfigurationList stores them.
     */
    @SerializedName("CDL")
    private List<ConfigurationDetailDTO> configDetailListTemp;

    public ConfigurationDTO() {
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * The stored details, empty when the property has none.
     */
    public ForeignCollection<ConfigurationDetailDTO> getConfigDetailList() {
        return configDetailList;
    }

    /**
     * Parses one configuration node (attributes PN and PV). When the node has a configDetailList,
     * the configuration is stored at once (without owner) and its details are stored under it;
     * the caller sets the owner and saves the configuration again, which then updates the row.
     * Without details nothing is stored here.
     */
    public static ConfigurationDTO getDTOFromSoap(SoapObject soap) throws Exception {
        ConfigurationDTO dto = new ConfigurationDTO();
        dto.setPropertyName(Utils.safelyParseStringAttr(soap, "PN"));
        dto.setPropertyValue(Utils.safelyParseStringAttr(soap, "PV"));

        List<ConfigurationDetailDTO> details = new ArrayList<>();
        if (soap.hasProperty("configDetailList")) {
            SoapObject detailListSoap = (SoapObject) soap.getProperty("configDetailList");
            for (int i = 0; i < detailListSoap.getPropertyCount(); i++) {
                Object detailSoap = detailListSoap.getProperty(i);
                if (detailSoap instanceof SoapObject) {
                    details.add(ConfigurationDetailDTO.getDTOFromSoap((SoapObject) detailSoap));
                }
            }
        }
        if (!details.isEmpty()) {
            DatabaseHelper.getInstance().getConfigurationDbManager().create(dto);
        }
        saveDetails(dto, details);
        return dto;
    }

    /**
     * REST version of the SOAP config list: the current configurations are replaced by the
     * downloaded ones, each with its details.
     */
    public static void saveConfigurationList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        DatabaseHelper.getInstance().getConfigurationDbManager().deleteAllRecords();
        List<ConfigurationDTO> list = mobileDeviceRestDataDTO.getConfigurationList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving config list");
            for (ConfigurationDTO config : list) {
                config.setPropertyName(Utils.safelyParseRestStringAttr(config.getPropertyName()));
                config.setPropertyValue(Utils.safelyParseRestStringAttr(config.getPropertyValue()));
                config.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getConfigurationDbManager().createOrUpdateListOfRecordsInBatch(list);
            for (ConfigurationDTO config : list) {
                saveDetails(config, config.configDetailListTemp != null
                        ? config.configDetailListTemp : new ArrayList<ConfigurationDetailDTO>());
            }
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving config list");
        }
    }

    /**
     * Gives the configuration an empty detail collection (so the cached object has one too) and
     * adds the details to it, which inserts each of them linked to the stored configuration.
     */
    private static void saveDetails(ConfigurationDTO config, List<ConfigurationDetailDTO> details) {
        DatabaseHelper.getInstance().getConfigurationDbManager().assignEmptyForeignCollection(config, "configDetailList");
        for (ConfigurationDetailDTO detail : details) {
            detail.setConfiguration(config);
        }
        config.getConfigDetailList().addAll(details);
    }
}
