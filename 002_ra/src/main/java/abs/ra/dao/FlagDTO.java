/*
 * Stores flag rows in the ORMLite table "FlagDTO" and loads them either from a SOAP response or
 * from a REST payload. Each flag points to a MobileDeviceDataDTO row through a foreign-key column
 * declared with ON DELETE CASCADE. The SOAP loader marks each flag active and writes it on its own
 * with createOrUpdate. The REST loader first inactivates every stored flag, then marks the
 * received flags active and writes them in one batch. As a result, after a REST load only the
 * flags in the latest payload are active.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.FlagDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

//=============================================================================================>Constants
@DatabaseTable(daoClass = FlagDBManager.class, tableName = "FlagDTO")
public class FlagDTO implements Serializable {    
   
    /**
     * Column names for queries against this table. COLUMN_ACTIVE and COLUMN_FLAGTYPE equal the
     * field names that ORMLite uses as default column names, so renaming a field means changing
     * the matching constant as well.
     */
    public final static String COLUMN_ACTIVE = "activeYN";
    public final static String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
    public final static String COLUMN_FLAGTYPE = "flagType";
    
    public final static int TYPE_GARMENT =1;
    
    /**
     * The server supplies the key (id = true, generatedId = false), so createOrUpdate matches an
     * incoming flag to the stored row with the same ID and overwrites it rather than adding a new
     * one.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, canBeNull=false, generatedId=false)
    private long    id;
    
    @SerializedName("FT")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull=false)
    private int flagType;
    
    @SerializedName("FD")
    @DatabaseField(dataType = DataType.STRING, width=30, canBeNull=false )
    private String flagDescription;
    
    /**
     * Not read from the server keys ID/FT/FD; both loaders set it to true explicitly.
     */
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull=false)
    private boolean activeYN;
    
    /**
     * With foreignAutoRefresh, ORMLite loads the referenced MobileDeviceDataDTO whenever a flag is
     * read. The column definition makes the flags depend on that row for deletion.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true,  columnName=FlagDTO.COLUMN_MOBILEDEVICEDATA_ID, canBeNull=false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;
    //=========================================================================================>Constructor
    
    public FlagDTO() {
        // -1 marks a flag whose server ID has not been assigned yet; both loaders overwrite it.
        this(-1);
    }
    
    public FlagDTO(long id) {
        this.id = id;
    }
    
    //================================================================================>getter/setters
    public long getID() {
        return id;
    }   

    public void setId(long id) {
        this.id = id;
    }

    public int getFlagType() {
        return flagType;
    }

    public void setFlagType(int flagType) {
        this.flagType = flagType;
    }

    public String getFlagDescription() {
        return flagDescription;
    }

    public void setFlagDescription(String flagDescription) {
        this.flagDescription = flagDescription;
    }

    public boolean getActiveYN() {
        return activeYN;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }
    
    
    
    //=======================================================================================>Flag DTO from Soap
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception{
        {
            // The response must hold a "flagList" property, and each of its children is cast to
            // SoapObject, so a child of any other type makes the cast throw and stops the loop
            // mid-list.
            SoapObject flagListSoap = (SoapObject) soap.getProperty("flagList");
            for (int i = 0; i < flagListSoap.getPropertyCount(); i++) {
                SoapObject flagSoap = (SoapObject) flagListSoap.getProperty(i);
                FlagDTO flagDTO = new FlagDTO();
                flagDTO.setId(Utils.safelyParseLongAttr(flagSoap, "ID"));
                flagDTO.setFlagType(Utils.safelyParseIntAttr(flagSoap, "FT"));
                flagDTO.setFlagDescription(Utils.safelyParseStringAttr(flagSoap, "FD"));
                // Every flag present in this response is active; flags from earlier loads are not
                // touched here.
                flagDTO.setActiveYN(true);
                flagDTO.setMobileDeviceData(mobileDeviceDataDTO);

                // One database write per flag. Because there is no inactivation step, a flag
                // dropped by the server keeps whatever active state it had before.
                DatabaseHelper.getInstance().getFlagDBMgr().createOrUpdate(flagDTO);
            }
        }
    }

    public static void saveFlagList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO){
        // Inactivation runs before the emptiness check, so a null or empty flag list leaves every
        // stored flag inactive.
        DatabaseHelper.getInstance().getFlagDBMgr().inactivateAllRecords();
        List<FlagDTO> list = mobileDeviceRestDataDTO.getFlagList();

        if(!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving flag list");
            for(FlagDTO flag : list){
                flag.setActiveYN(true);
                // The REST payload is passed where a MobileDeviceDataDTO is expected, so
                // MobileDeviceRestDataDTO is a subtype and becomes the owning row.
                flag.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            // The whole list is written in one batch call instead of one call per flag as in the
            // SOAP path.
            DatabaseHelper.getInstance().getFlagDBMgr().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving flag list");
        }
    }
    
}
