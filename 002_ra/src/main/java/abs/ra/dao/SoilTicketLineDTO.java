package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.SoilTicketLineDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A line of a stop's soil ticket: a product, size and finishing method with the customer's
 * inventory of it, for the soil count. A type-403 transaction with the line id in long1 records
 * the count. Lines go away with their stop.
 */
@DatabaseTable(daoClass = SoilTicketLineDBManager.class, tableName = "SoilTicketLineDTO")
public class SoilTicketLineDTO implements Serializable {

    public static final String COLUMN_STOP_ID = "stopDto_id";
    public static final String COLUMN_PRODUCT_ID = "productDto_id";
    public static final String COLUMN_SIZEDEFINITION_ID = "sizeDefinitionDto_id";
    public static final String COLUMN_FINMETHOD_ID = "finMethodDto_id";
    public static final String COLUMN_INVENTORY = "inventory";
    public static final String COLUMN_AUTOSOIL = "autoSoil";

    /**
     * The server id, which the count transaction sends back.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    @DatabaseField(columnName = COLUMN_STOP_ID, foreign = true, canBeNull = false, columnDefinition = "long references StopDTO(id) on delete cascade")
    private transient StopDTO stopDto;

    @DatabaseField(columnName = COLUMN_PRODUCT_ID, foreign = true, canBeNull = false)
    private ProductDTO productDto;

    @DatabaseField(columnName = COLUMN_SIZEDEFINITION_ID, foreign = true, canBeNull = false)
    private SizeDTO sizeDefinitionDto;

    @DatabaseField(columnName = COLUMN_FINMETHOD_ID, foreign = true, canBeNull = false)
    private FinishingMethodDTO finMethodDto;

    @SerializedName("IN")
    @DatabaseField(columnName = COLUMN_INVENTORY, dataType = DataType.INTEGER, canBeNull = false)
    private int inventory;

    /**
     * SoilTicketLineDBManager.SOILTICKET_AUTOSOIL (0, false) marks the lines whose count must be
     * entered.
     */
    @SerializedName("AS")
    @DatabaseField(columnName = COLUMN_AUTOSOIL, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean autoSoil;

    /**
     * Ids from JSON; saveSoilTicketLineList turns them into the foreign objects.
     */
    @SerializedName("PI")
    private long productIDTemp;

    @SerializedName("SI")
    private long sizeIDTemp;

    @SerializedName("FI")
    private long finMethodIDTemp;

    public SoilTicketLineDTO() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStopDto(StopDTO stopDto) {
        this.stopDto = stopDto;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public void setAutoSoil(boolean autoSoil) {
        this.autoSoil = autoSoil;
    }

    /**
     * Only the ids are set; the product, size and finishing method rows are downloaded apart.
     */
    private void setReferences(long productID, long sizeID, long finMethodID) {
        this.productDto = new ProductDTO(productID);
        this.sizeDefinitionDto = new SizeDTO(sizeID);
        this.finMethodDto = new FinishingMethodDTO(finMethodID);
    }

    /**
     * Builds the lines of the stop's "soilTicketLineList" linked to the stop; the caller stores
     * them through the stop's soilTicketLineList collection.
     */
    public static ArrayList<SoilTicketLineDTO> getDTOFromSoap(SoapObject stopSoap, StopDTO stopDTO) throws Exception {
        ArrayList<SoilTicketLineDTO> list = new ArrayList<SoilTicketLineDTO>();
        SoapObject listSoap = (SoapObject) stopSoap.getProperty("soilTicketLineList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject lineSoap = (SoapObject) listSoap.getProperty(i);
            SoilTicketLineDTO dto = new SoilTicketLineDTO();
            dto.setId(Utils.safelyParseLongAttr(lineSoap, "ID"));
            dto.setStopDto(stopDTO);
            dto.setReferences(Utils.safelyParseLongAttr(lineSoap, "PI"), Utils.safelyParseLongAttr(lineSoap, "SI"),
                    Utils.safelyParseLongAttr(lineSoap, "FI"));
            dto.setInventory(Utils.safelyParseIntAttr(lineSoap, "IN"));
            dto.setAutoSoil(Utils.safelyParseBooleanAttr(lineSoap, "AS"));
            list.add(dto);
        }
        return list;
    }

    /**
     * REST counterpart of getDTOFromSoap: links the lines of the stop's "STLL" list to the stop and
     * stores them through its soilTicketLineList collection. A null or empty list stores nothing.
     */
    public static void saveSoilTicketLineList(StopDTO stopDTO) throws SQLException {
        List<SoilTicketLineDTO> list = stopDTO.getSoilTicketLineListTemp();
        if (!Utils.isEmptyList(list)) {
            for (SoilTicketLineDTO dto : list) {
                dto.setStopDto(stopDTO);
                dto.setReferences(dto.productIDTemp, dto.sizeIDTemp, dto.finMethodIDTemp);
            }
            DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stopDTO, "soilTicketLineList");
            stopDTO.getSoilTicketLineList().addAll(list);
        }
    }
}
