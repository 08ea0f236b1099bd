/*
 * Key/value store of application state in the table "GlobalDTO": one row per property name, with
 * the value kept as a string. The PROPERTY_* constants are the names written into the propertyName
 * column. The grouping comments split them into screen and mode state, the logged-in user, and the
 * current record's IDs. The class only maps the row, and reading or writing a property goes
 * through GlobalDBManager.
 */
package abs.ra.dao;

import abs.ra.db.GlobalDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

//=============================================================================================>Constants
@DatabaseTable(daoClass = GlobalDBManager.class, tableName = "GlobalDTO")
public class GlobalDTO implements Serializable {
    
    /**
     * Equal to the columnName values in the annotations below, so queries built with these
     * constants hit the right columns.
     */
    public static final String COLUMN_PROPERTY_NAME = "propertyName";
    public static final String COLUMN_PROPERTY_VALUE = "propertyValue";
    
    //global variable
    public static final String PROPERTY_CURRENT_UISITEM = "currentUISItem";
    /**
     * Like every key here, this is stored as a propertyName value, so changing the string orphans
     * any row saved under the old name.
     */
    public static final String PROPERTY_ROUTE_STOP_FILTER = "RouteStopFilter";
    public static final String PROPERTY_SHOWREPLYMESSAGE_BDE = "showReplyMessageBDE";    
    public static final String PROPERTY_SELECTED_WEARER_INDEX = "selectedWearerIndex";
    public static final String PROPERTY_SELECTED_WEARER_INVOICELINE_INDEX = "selectedWearerInvoiceLineindex";
    public static final String PROPERTY_OFF_CYCLE_CALLED_FROM_SCREEN = "offCycleCalledFromScreen";
    public static final String PROPERTY_SELECTED_INVOICELINE_INDEX = "selectedInvoiceLineIndex";
    public static final String PROPERTY_SELECTED_CONTRACT_PRODUCT_INDEX = "selectContractProductIndex";
    public static final String PROPERTY_PREVIOUS_STOP = "previousStopID";
    public static final String PROPERTY_CURRENT_TRANSACTION_TYPE = "currentTransactionType";
    public static final String PROPERTY_MODE_OFF_CYCLE = "offCycleMode";
    public static final String PROPERTY_PREVIEW_ROUTE_MODE = "previewRouteMode";
    public static final String PROPERTY_ADD_ALIKEMODE = "addALikeMode";
    public static final String PROPERTY_ADD_BYFUNCTIONMODE = "addByFunctionMode";
    
    //Logged In user
    public static final String PROPERTY_CURRENT_MOBILEDEVICE = "currentMobileDeviceID";
    /**
     * These keys hold the logged-in session's identity, stored as string values like every other
     * property.
     */
    public static final String PROPERTY_CURRENT_SYSTEMUSER = "currentSystemUserID";
    public static final String PROPERTY_CURRENT_USERNAME = "currentUserName";
    public static final String PROPERTY_CURRENT_PASSWORD = "currentPassword";
    
        
    //current Record
    public static final String PROPERTY_CURRENT_ROUTE = "currentRouteID";
    /**
     * IDs of the records currently being worked on, each kept as a string in propertyValue.
     */
    public static final String PROPERTY_CURRENT_STOP = "currentStopID";
    public static final String PROPERTY_CURRENT_REASON_CODE = "currentReasonCodeID";
    public static final String PROPERTY_CURRENT_CONSUMPTION_POINT = "currentConsPointID";
    public static final String PROPERTY_CURRENT_DELIVERY_POINT = "currentDelivPointID";
    public static final String PROPERTY_CURRENT_WEARER = "currentWearerID";
    public static final String PROPERTY_CURRENT_DELIVERY_PRODUCT = "currentDelivProdID";
    public static final String PROPERTY_CURRENT_CUSTOMER_PRODUCT = "currentCustomerProduct";
    public static final String PROPERTY_CURRENT_CUSTOMER_PRODUCT_DELF = "currentCustomerProductDelF";
    public static final String PROPERTY_CURRENT_CONSUMPTION_POINT_PRODUCT = "currentConsumpPointProduct";
    public static final String PROPERTY_CURRENT_SCANNED_ID_CODE = "currentScannedIDCode";
    public static final String PROPERTY_CURRENT_SCAN_FLAG_ID = "currentScanFlagID";
    public static final String PROPERTY_CURRENT_SOILCOUNT_PRODUCT = "currentSoilCountProdID";
    public static final String PROPERTY_CURRENT_WEARERINVENTORY = "currentWearerInventoryID";
    public static final String PROPERTY_CURRENT_INVOICE = "currentInvoiceID";
    public static final String PROPERTY_CURRENT_INVOICELINE = "currentInvoiceLineID";
    public static final String PROPERTY_CURRENT_CUSTOMER = "currentCustomerID";
    public static final String PROPERTY_CURRENT_CONTACT = "currentContactID";
    public static final String PROPERTY_CURRENT_CONTACTPERSON = "currentContactPersonID";
    public static final String PROPERTY_CURRENT_CONTRACT_PRODUCT_ = "currentContractProduct";
    public static final String PROPERTY_CURRENT_CONTRACT = "currentContract";
       
    
    //=========================================================================================>Variables
    @DatabaseField(dataType = DataType.LONG, generatedId = true, canBeNull = false)
    private long id;
       
    /**
     * Unique, so each name has at most one row. The declared width is 30, and the longest key,
     * "selectedWearerInvoiceLineindex", is exactly 30 characters, so a longer new key would exceed
     * it.
     */
    @DatabaseField(dataType = DataType.STRING, columnName =  GlobalDTO.COLUMN_PROPERTY_NAME, unique = true, canBeNull = false ,width=30)
    private String propertyName;
    
    /**
     * Nullable, so a property can exist with no value. Values of any type are stored as strings
     * with a declared width of 10, so callers convert numbers and flags when reading and writing.
     */
    @DatabaseField(dataType = DataType.STRING, columnName =  GlobalDTO.COLUMN_PROPERTY_VALUE, canBeNull = true, width=10)
    private String propertyValue;
    
    
    //================================================================================>getter/setters
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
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
       
    
}
