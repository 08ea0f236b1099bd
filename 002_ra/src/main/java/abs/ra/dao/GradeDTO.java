/*
 * Stores garment grades in the table "GradeDTO" and loads them from a SOAP response or a REST
 * payload. The SOAP loader writes each grade on its own as active. The REST loader first
 * inactivates every stored grade, then batch-writes the received grades as active. Each grade
 * belongs to a MobileDeviceDataDTO row through a foreign key declared with ON DELETE CASCADE.
 * Identity for equals and hashCode rests on the id alone, and toString gives a "code -
 * description" label, or "" for the -1 placeholder.
 */
package abs.ra.dao;

import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.GradeDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

//=============================================================================================>Constants
@DatabaseTable(daoClass = GradeDBManager.class, tableName = "GradeDTO")
public class GradeDTO implements Serializable{

    /**
     * The same column name that FlagDTO uses for its owner link.
     */
    public final static String COLUMN_NAME_MOBILE_DEVICEDATADTO_ID = "mobileDeviceDataDto_id";
    public final static String COLUMN_NAME_PRIORITY = "priority";
    //=========================================================================================>Variables
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, canBeNull=false)
    private long    id;
        
    /**
     * One-character grade code.
     */
    @SerializedName("GC")
    @DatabaseField(dataType = DataType.STRING, width= 1, canBeNull=false)
    private String gradeCode;
    
    @SerializedName("SD")
    @DatabaseField(dataType = DataType.STRING, width= 30, canBeNull=true)
    private String gradeDescription;

    /**
     * Has an explicit column name so queries can order or filter by COLUMN_NAME_PRIORITY.
     */
    @SerializedName("PR")
    @DatabaseField(dataType = DataType.INTEGER, columnName = GradeDTO.COLUMN_NAME_PRIORITY, canBeNull=false)
    private int priority;
    
    /**
     * Read from the NG attribute on both the SOAP and the REST path.
     */
    @SerializedName("NG")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull=false)
    private boolean newGarment;
    
    /**
     * Set to true by both loaders; not part of the server keys.
     */
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull=false)
    private boolean activeYN;
    
    /**
     * With foreignAutoRefresh, ORMLite loads the owning MobileDeviceDataDTO whenever a grade is
     * read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true,  columnName=GradeDTO.COLUMN_NAME_MOBILE_DEVICEDATADTO_ID, canBeNull=false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceDataDTO; 
    
    //=========================================================================================>Constructor
    public GradeDTO() {
        // -1 marks an unassigned grade; toString relies on it to return an empty label.
        this(-1);
    }
    
    public GradeDTO(long id) {
        this.id = id;
    }

    //================================================================================>getter/setters
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGradeCode() {
        return gradeCode;
    }

    public void setGradeCode(String gradeCode) {
        this.gradeCode = gradeCode;
    }

    public String getGradeDescription() {
        return gradeDescription;
    }

    public void setGradeDescription(String gradeDescription) {
        this.gradeDescription = gradeDescription;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isNewGarment() {
        return newGarment;
    }

    public void setNewGarment(boolean newGarment) {
        this.newGarment = newGarment;
    }

    public boolean isActiveYN() {
        return activeYN;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }    
    
    public MobileDeviceDataDTO getMobileDeviceDataDTO() {
        return mobileDeviceDataDTO;
    }

    public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) {
        this.mobileDeviceDataDTO = mobileDeviceDataDTO;
    }
    
    //=======================================================================================>Grade DTO from Soap
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception{
        {
            // The response must hold a "gradeList" whose children are SoapObjects; any other child
            // type makes the cast throw mid-loop.
            SoapObject gradeListSoap = (SoapObject) soap.getProperty("gradeList");
            for (int i = 0; i < gradeListSoap.getPropertyCount(); i++) {
                SoapObject gradeSoap = (SoapObject) gradeListSoap.getProperty(i);
                GradeDTO gradeDTO = new GradeDTO();
                gradeDTO.setId(Utils.parseLongAttr(gradeSoap, "ID"));
                gradeDTO.setGradeCode(Utils.parseStringAttr(gradeSoap, "GC"));
                gradeDTO.setGradeDescription(Utils.parseStringAttr(gradeSoap, "SD"));
                gradeDTO.setPriority(Utils.parseIntAttr(gradeSoap, "PR"));
                gradeDTO.setNewGarment(Utils.parseBooleanAttr(gradeSoap, "NG"));

                gradeDTO.setActiveYN(true);
                gradeDTO.setMobileDeviceDataDTO(mobileDeviceDataDTO);
                
                // One write per grade and no inactivation step, so grades dropped by the server
                // keep their previous active state.
                DatabaseHelper.getInstance().getGradeDBManager().createOrUpdate(gradeDTO);
            }
        }

    }

    @Override
    public String toString() {
       
        // Example: id 5 with code "A" and description "Good" gives "A - Good". A null description
        // prints as "A - null" through string concatenation.
        if(getId() != -1){
            return gradeCode +" - "+gradeDescription;
        }else{
            return "";
        }
    }
    
    @Override
    public boolean equals(Object obj){
        // Compares ids only, so two grades with the same id are equal even if the other fields
        // differ. A null argument fails instanceof and gives false.
        return obj instanceof GradeDTO && this.getId() == ((GradeDTO)obj).getId();
    }

    @Override
    public int hashCode(){
        // Folds the 64-bit id into 32 bits so it agrees with equals. For the placeholder -1 the
        // high and low halves cancel out and the result is 0.
        return (int) (id ^ (id >>> 32));
    }
        
    public static void saveGradeList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO){
        // Runs before the null and empty check, so an absent or empty grade list leaves every
        // stored grade inactive.
        DatabaseHelper.getInstance().getGradeDBManager().inactivateAllRecords();
        List<GradeDTO> list = mobileDeviceRestDataDTO.getGradeList();
        if(list != null && !list.isEmpty()){
            for(GradeDTO grade : list){
                grade.setActiveYN(true);
                // The REST payload is accepted as the owner, so MobileDeviceRestDataDTO is a
                // subtype of MobileDeviceDataDTO.
                grade.setMobileDeviceDataDTO(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getGradeDBManager().createOrUpdateListOfRecordsInBatch(list);
        }
    }

}
