/*
 * Maps a delivery note that belongs to a route stop onto an ORMLite table, and onto JSON keys
 * through Gson annotations, with one reader for SOAP data and one linker for REST data.
 * getDTOFromSoap builds unsaved notes from a SOAP response and fills every stored field, including
 * the owning stop. For REST data the notes arrive in the stop's temporary list.
 * assignDeliveryNoteList then normalizes each note's code, links the note back to the stop and
 * adds the whole list to the stop's foreign collection. The ORIGIN constants are the codes held in
 * origin, and the COLUMN_NAME constants are the column names used in the field mappings.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.DeliveryNoteDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "DeliveryNoteDTO", daoClass = DeliveryNoteDBManager.class)
public class DeliveryNoteDTO implements Serializable{

    /**
     * Values for "origin"
     */
    public final static int ORIGIN_GENERATED_ORDER = 0;
    public final static int ORIGIN_MANUAL = 1;
    public final static int ORIGIN_GENERATED_OUTSCAN = 2;
    public final static int ORIGIN_CORRECTION_TICKET = 3;
    public final static int ORIGIN_STOCK_DELIVERY_NOTE = 4;
    public final static int ORIGIN_SPECIALORDER = 5;
    public final static int ORIGIN_BULK_DELIVERY_NOTE = 6;
    public final static int ORIGIN_BIN_NOTE = 7;
    public final static int ORIGIN_TRANSFER_WEIGHTS = 8;
    public final static int ORIGIN_IMPORTED = 9;
    public final static int ORIGIN_MOUNTING_ORDER = 10;
    public final static int ORIGIN_SALES_NOTE = 11;
    public final static int ORIGIN_CREDIT_NOTE = 12;
    public final static int ORIGIN_RESIDENTIAL_DELIVERY_NOTE = 13;



    /*------------------------------------The names of the columns in the database-----------------------------------*/

    public final static String COLUMN_NAME_STOP_ID = "stopID";
    public final static String COLUMN_NAME_ID = "id";
    public final static String COLUMN_NAME_NOTENUMBER = "noteNumber";
    public final static String COLUMN_NAME_CONSPOINT_ID = "consumptionPointID";
    public final static String COLUMN_NAME_DELIVERY_IDCODE = "deliveryIdCode";
    public final static String COLUMN_NAME_ORIGIN = "origin";


    /**
     * The primary key is taken from the server's ID and is not generated by the database.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false, columnName = DeliveryNoteDTO.COLUMN_NAME_ID, id = true, generatedId = false)
    private long id;

    /**
     * The column stores the stop's id, and its definition deletes notes when their stop row is
     * deleted. Being transient keeps the stop out of Java and Gson serialization, so notes built
     * from JSON have no stop until assignDeliveryNoteList sets it.
     */
    @DatabaseField(columnDefinition = "long references StopDTO(id) on delete cascade",  canBeNull = false, columnName = DeliveryNoteDTO.COLUMN_NAME_STOP_ID, index = false, foreign = true)
    private transient StopDTO stopDTO;

    @SerializedName("DN")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false, columnName = DeliveryNoteDTO.COLUMN_NAME_NOTENUMBER)
    private long noteNumber;


    @SerializedName("CI")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false, columnName = DeliveryNoteDTO.COLUMN_NAME_CONSPOINT_ID)
    private long consumptionPointID;

    @SerializedName("OG")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false, columnName = DeliveryNoteDTO.COLUMN_NAME_ORIGIN)
    private long origin;

    @SerializedName("CC")
    @DatabaseField(dataType = DataType.STRING, width = 30, columnName = DeliveryNoteDTO.COLUMN_NAME_DELIVERY_IDCODE)
    private String deliveryIdCode;


    /**
     * This field is filled only from JSON key CU and has no database column, so it is never
     * persisted.
     */
    @SerializedName("CU")
    private long stopIDTemp;

    public DeliveryNoteDTO(long noteID) {
        this.id = noteID;
    }

    public DeliveryNoteDTO() {
        // -1 stands as the id until one is set, as getDTOFromSoap does from the ID attribute.
        this(-1);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public StopDTO getStopDTO() {
        return stopDTO;
    }

    public void setStopDTO(StopDTO stopDTO) {
        this.stopDTO = stopDTO;
    }

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public long getConsumptionPointID() {
        return consumptionPointID;
    }

    public void setConsumptionPointID(long consumptionPointID) {
        this.consumptionPointID = consumptionPointID;
    }

    public long getOrigin() {
        return origin;
    }

    public void setOrigin(long origin) {
        this.origin = origin;
    }

    public String getDeliveryIdCode() {
        return deliveryIdCode;
    }

    public void setDeliveryIdCode(String deliveryIdCode) {
        this.deliveryIdCode = deliveryIdCode;
    }

    public long getStopIDTemp() {
        return stopIDTemp;
    }

    public void setStopIDTemp(long stopIDTemp) {
        this.stopIDTemp = stopIDTemp;
    }

    public static ArrayList<DeliveryNoteDTO> getDTOFromSoap(SoapObject response, StopDTO stopDTO) throws Exception   {
        ArrayList<DeliveryNoteDTO>  retObj = new ArrayList<>();
        // Получить документы на доставку 1-1 stop
        SoapObject delNotesListObj = (SoapObject)response.getProperty("deliveryNoteList");
        for (int j = 0; j < delNotesListObj.getPropertyCount(); j++)   {
            // Each child is one note whose attribute names match the JSON keys of the fields
            // above; the notes are returned for the caller to store and are not written here.
            SoapObject soapObjectDel = (SoapObject)delNotesListObj.getProperty(j);
            DeliveryNoteDTO deliveryNoteDTO = new DeliveryNoteDTO();
            deliveryNoteDTO.setId(Utils.parseLongAttr(soapObjectDel, "ID"));
            deliveryNoteDTO.setStopDTO(stopDTO);
            deliveryNoteDTO.setNoteNumber(Utils.parseLongAttr(soapObjectDel, "DN"));
            deliveryNoteDTO.setConsumptionPointID(Utils.parseLongAttr(soapObjectDel, "CI"));
            deliveryNoteDTO.setOrigin(Utils.parseLongAttr(soapObjectDel, "OG"));
            deliveryNoteDTO.setDeliveryIdCode(Utils.safelyParseStringAttr(soapObjectDel, "CC"));
            retObj.add(deliveryNoteDTO);
        }
        return retObj;
    }

    public static void assignDeliveryNoteList(StopDTO stopDTO) throws SQLException {
        List<DeliveryNoteDTO> deliveryNoteList = stopDTO.getDeliveryNoteListTemp();
        if((deliveryNoteList != null) && (!deliveryNoteList.isEmpty())) {

            for (Iterator<DeliveryNoteDTO> iterator = deliveryNoteList.iterator(); iterator.hasNext(); ) {
                DeliveryNoteDTO currentDeliveryNote = iterator.next();
                // The code is rewritten through safelyParseRestStringAttr before storing, and the
                // stop is set so that each note's stopID column gets filled when the note is
                // inserted.
                currentDeliveryNote.setDeliveryIdCode(Utils.safelyParseRestStringAttr(currentDeliveryNote.getDeliveryIdCode()));
                currentDeliveryNote.setStopDTO(stopDTO);
            }

            // The stop's deliveryNoteList field gets a fresh empty foreign collection before the
            // add. addAll must come after the loop, because with ORMLite adding to a foreign
            // collection writes each note to the database, so the stop link has to be set already.
            DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stopDTO, "deliveryNoteList" );
            stopDTO.getDeliveryNoteList().addAll(deliveryNoteList);
        }
    }

}
