package abs.ra.dao;

import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * One name/value pair of a configuration property that holds several values, e.g. the valid
 * lengths per id code type of IDCodeLengths.
 */
@DatabaseTable(tableName = "ConfigurationDetailDTO")
public class ConfigurationDetailDTO implements Serializable {

    public static final String COLUMN_CONFIGURATION_ID = "configuration_id";
    public static final String COLUMN_PROPERTY_NAME = "propertyName";
    public static final String COLUMN_PROPERTY_VALUE = "propertyValue";

    @DatabaseField(dataType = DataType.LONG, generatedId = true, canBeNull = false)
    private long id;

    @SerializedName("PN")
    @DatabaseField(columnName = COLUMN_PROPERTY_NAME, dataType = DataType.STRING, width = 50, canBeNull = false)
    private String propertyName;

    @SerializedName("PV")
    @DatabaseField(columnName = COLUMN_PROPERTY_VALUE, dataType = DataType.STRING, width = 250)
    private String propertyValue;

    /**
     * Deleting the configuration row also deletes its details through the cascade.
     */
    @DatabaseField(columnName = COLUMN_CONFIGURATION_ID, foreign = true, canBeNull = false,
            columnDefinition = "long references ConfigurationDTO(id) on delete cascade")
    private ConfigurationDTO configuration;

    public ConfigurationDetailDTO() {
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

    public void setConfiguration(ConfigurationDTO configuration) {
        this.configuration = configuration;
    }

    /**
     * Parses one detail node (attributes PN and PV); the caller links it to its configuration.
     */
    public static ConfigurationDetailDTO getDTOFromSoap(SoapObject soap) {
        ConfigurationDetailDTO dto = new ConfigurationDetailDTO();
        dto.setPropertyName(Utils.safelyParseStringAttr(soap, "PN"));
        dto.setPropertyValue(Utils.safelyParseStringAttr(soap, "PV"));
        return dto;
    }
}
