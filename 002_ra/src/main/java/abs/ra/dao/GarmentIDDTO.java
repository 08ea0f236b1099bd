/*
 * Stores garment ID codes per customer and wearer inventory in the table "GarmentIDDTO" and
 * rebuilds them from a SOAP or REST source. Each source entry carries a comma-separated list of
 * codes. Each code may have a "primary-secondary" form, and a trailing "Y" on either part sets the
 * to-be-returned flag and is stripped off. Both loaders use the same steps. They get a map from
 * the manager and look up each parsed code there by idCode, so a known code keeps its stored id.
 * They empty the table, then batch-write every value in the map.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.GarmentIDDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

//=============================================================================================>Constants
@DatabaseTable(daoClass = GarmentIDDBManager.class, tableName = "GarmentIDDTO")
public class GarmentIDDTO implements Serializable {

    /**
     * Column names for queries, equal to the field names that ORMLite uses as default column
     * names.
     */
    public final static String COLUMN_ID                  = "id";
    public final static String COLUMN_CUSTOMER_ID         = "customerID";
    public final static String COLUMN_WEARERINVENTORY_ID  = "wearerInventoryID";
    public final static String COLUMN_ID_CODE  = "idCode";
    public final static String COLUMN_ID_CODE_SECONDARY  = "secondaryidCode";
    public final static String COLUMN_RETURNED  = "returned";
    public final static String COLUMN_TOBE_RETURNED  = "tobereturned";
    
    /**
     * The local key is generated by the database; the loaders carry it over from the existing
     * entry with the same idCode.
     */
    @DatabaseField(dataType = DataType.LONG, generatedId = true, canBeNull = false)
    private long id;
    
    @SerializedName("C") //from rest
    @DatabaseField(dataType = DataType.LONG, index = false, canBeNull = false)
    private long customerID;
    
    /**
     * Being a primitive long, it always holds a number (0 when never set), so this nullable column
     * never receives null from this class.
     */
    @SerializedName("W") //from rest
    @DatabaseField(dataType = DataType.LONG, canBeNull = true )
    private long wearerInventoryID;
    
    /**
     * For REST data this first holds the raw comma-separated list; saveGarmentIDList splits it and
     * stores one code per new object.
     */
    @SerializedName("I") //from rest
    @DatabaseField(dataType = DataType.STRING, canBeNull = true )
    private String idCode;
    
    @DatabaseField(dataType = DataType.STRING, canBeNull = true )
    private String secondaryidCode;
    
    /**
     * Both hold "Y" or "N" strings. Every load sets returned to "N", and tobereturned comes from
     * the code's marker.
     */
    @DatabaseField(dataType = DataType.STRING, canBeNull = true )
    private String returned;
    
    @DatabaseField(dataType = DataType.STRING, canBeNull = true )
    private String tobereturned;
    
    public GarmentIDDTO(){
        // -1 is a placeholder; when a code already has an entry in the map, the loaders replace it
        // with that entry's id.
        this(-1);
    }
    
    public GarmentIDDTO(long id){
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getSecondaryidCode() {
        return secondaryidCode;
    }

    public void setSecondaryidCode(String secondaryidCode) {
        this.secondaryidCode = secondaryidCode;
    }

    public String getReturned() {
        return returned;
    }

    public void setReturned(String returned) {
        this.returned = returned;
    }

    public String getTobereturned() {
        return tobereturned;
    }

    public void setTobereturned(String tobereturned) {
        this.tobereturned = tobereturned;
    }
    
    public static void getDTOFromSoap(SoapObject soap) throws Exception{ 
        // Looked up and extended by idCode below; its final contents are what gets written back.
        HashMap<String, GarmentIDDTO> garmentIDHashMap = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentIDHashMap();
        
        SoapObject garmentIDListSoap = (SoapObject)soap.getProperty("garmentIDList");
        for (int i = 0; i < garmentIDListSoap.getPropertyCount(); i++) {
            SoapObject garmentSoap = (SoapObject) garmentIDListSoap.getProperty(i);
            
            String garmentIDs = Utils.safelyParseStringAttr(garmentSoap, "I");
            // Example: "A1Y-B2,C3" yields the two codes "A1Y-B2" and "C3", each turned into its
            // own row sharing this entry's customer and wearer inventory.
            String[] tempIDs = garmentIDs.split(",");
            
            for(String tempID : tempIDs){
                GarmentIDDTO garmentID = new GarmentIDDTO();
                garmentID.setCustomerID(Utils.safelyParseLongAttr(garmentSoap, "C"));
                garmentID.setWearerInventoryID(Utils.safelyParseLongAttr(garmentSoap, "W"));
                // Every parsed code starts with returned = "N", including codes that already
                // existed.
                garmentID.setReturned("N");
                // The check looks for a trailing marker on either code, secondary included, so "A1-B2Y" is also
                // marked to be returned.
                if(tempID.endsWith("Y") || tempID.contains("Y-")){
                    garmentID.setTobereturned("Y");
                }else{
                    garmentID.setTobereturned("N");
                }

                // Example: "A1Y-B2" splits into ["A1Y","B2"]. The primary loses its trailing Y and
                // becomes "A1", the secondary stays "B2", and since the code contains "Y-" it is
                // to be returned.
                String[] ids = tempID.split("-");
                // The isEmpty guard matters for input like "-B2", where the first part is "" and
                // substring(-1, 0) would throw.
                if (!ids[0].isEmpty() && "Y".equals(ids[0].substring(ids[0].length()-1,ids[0].length()))) {
                    garmentID.setIdCode(ids[0].substring(0, ids[0].length()-1));
                } else {
                    garmentID.setIdCode(ids[0]);
                }

                // Only exactly two parts set a secondary code. "A1-" splits to ["A1"] because Java
                // drops trailing empty strings, and "A-B-C" gives three parts, so both leave the
                // secondary null.
                if (ids.length == 2) {
                    if (!ids[1].isEmpty() && "Y".equals(ids[1].substring(ids[1].length()-1,ids[1].length()))) {
                        garmentID.setSecondaryidCode(ids[1].substring(0, ids[1].length()-1));
                    } else {
                        garmentID.setSecondaryidCode(ids[1]);
                    }
                }

                // Keeping the existing id lets the batch write keep the same key. If one payload
                // repeats a code, the later occurrence replaces the earlier one in the map.
                GarmentIDDTO existingID = garmentIDHashMap.get(garmentID.getIdCode());
                if (existingID != null) {
                    garmentID.setId(existingID.getId());
                }
                garmentIDHashMap.put(garmentID.getIdCode(), garmentID);
            }
        }
        List<GarmentIDDTO> idList = new ArrayList(garmentIDHashMap.values());
        
        // The table is emptied before the batch, so the stored set ends up being exactly the map's
        // values: entries the manager returned plus those parsed from this response.
        DatabaseHelper.getInstance().getGarmentIDDBMgr().deleteAllRecords();
        DatabaseHelper.getInstance().getGarmentIDDBMgr().createOrUpdateListOfRecordsInBatch(idList);
    }
    
    /**
     * REST counterpart of getDTOFromSoap with the same splitting and Y-marker rules. Here each
     * received object's idCode is the comma-separated list, and customer and wearer inventory come
     * from that object.
     */
    public static void saveGarmentIDList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO){
        HashMap<String, GarmentIDDTO> garmentIDHashMap = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentIDHashMap();
        List<GarmentIDDTO> garmentIDs = mobileDeviceRestDataDTO.getGarmentIDList();
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving garment ID list");
        if(!Utils.isEmptyList(garmentIDs)){
            for(GarmentIDDTO garmentIDs1 : garmentIDs){

                String tempIDs = garmentIDs1.getIdCode();
                String[] tempID = tempIDs.split(",");
                for(String tempIDTemp : tempID){
                    GarmentIDDTO garmentID = new GarmentIDDTO();
                    garmentID.setCustomerID(garmentIDs1.getCustomerID());
                    garmentID.setWearerInventoryID(garmentIDs1.getWearerInventoryID());
                    garmentID.setReturned("N");
                    if(tempIDTemp.endsWith("Y") || tempIDTemp.contains("Y-")){
                        garmentID.setTobereturned("Y");
                    }else{
                        garmentID.setTobereturned("N");
                    }

                    String[] ids = tempIDTemp.split("-");
                    // The one-argument substring takes the last character, the same check as the
                    // two-argument form in the SOAP loader.
                    if (!ids[0].isEmpty() && "Y".equals(ids[0].substring(ids[0].length()-1))) {
                        garmentID.setIdCode(ids[0].substring(0, ids[0].length()-1));
                    } else {
                        garmentID.setIdCode(ids[0]);
                    }

                    if (ids.length == 2) {
                        if (!ids[1].isEmpty() && "Y".equals(ids[1].substring(ids[1].length()-1))) {
                            garmentID.setSecondaryidCode(ids[1].substring(0, ids[1].length()-1));
                        } else {
                            garmentID.setSecondaryidCode(ids[1]);
                        }
                    }

                    GarmentIDDTO existingID = garmentIDHashMap.get(garmentID.getIdCode());
                    if (existingID != null) {
                        garmentID.setId(existingID.getId());
                    }
                    garmentIDHashMap.put(garmentID.getIdCode(), garmentID);
                }
            }
        }
        List<GarmentIDDTO> idList = new ArrayList(garmentIDHashMap.values());
        
        // The delete and rewrite also run when the received list is null or empty; the table then
        // holds just the map's values.
        DatabaseHelper.getInstance().getGarmentIDDBMgr().deleteAllRecords();
        DatabaseHelper.getInstance().getGarmentIDDBMgr().createOrUpdateListOfRecordsInBatch(idList);
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving garment ID list");

    }
}
