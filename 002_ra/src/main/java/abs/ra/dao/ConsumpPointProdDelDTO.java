/*
 * Holds one delivery-quantity row of a consumption point product and stores it through ORMLite.
 * Rows are filled either by Gson from the short JSON keys or by getDTOFromSoap from a SOAP list.
 * getDTOFromSoap reads only the day, quantity and frequency, and leaves the parent link and plpdId
 * to the caller. Because the parent column is not nullable, a row cannot be stored until
 * setConsumptionPointProd has given it a parent.
 */
package abs.ra.dao;

import abs.ra.db.ConsumpPointProdDelDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * The quantity of a consumption point product delivered on one day (dayId) of its delivery
 * frequency. plpdId is the back-office id of the consumption point product, 0 for a delivery added
 * on the device during this route. Rows go away with their consumption point product.
 */
@DatabaseTable(daoClass = ConsumpPointProdDelDBManager.class, tableName = "ConsumpPointProdDelDTO")
public class ConsumpPointProdDelDTO implements Serializable {

    /**
     * These names are used as the column names in the annotations below, so renaming a constant
     * renames its column in the table.
     */
    public static final String COLUMN_CONSUMPTIONPOINTPROD_ID = "consumptionPointProd_id";
    public static final String COLUMN_DAY_ID = "dayId";
    public static final String COLUMN_QUANTITY = "quantity";
    public static final String COLUMN_DELIVERY_FREQ = "deliveryFreq";
    public static final String COLUMN_PLPD_ID = "plpdId";

    /**
     * The database generates this local key on insert; neither the SOAP reader nor the JSON keys
     * set it.
     */
    @DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    /**
     * Marked transient, so Java serialization and Gson skip it. The column holds the parent id,
     * and the cascade removes these rows when the parent row is deleted.
     */
    @DatabaseField(columnName = COLUMN_CONSUMPTIONPOINTPROD_ID, foreign = true, canBeNull = false, columnDefinition = "long references ConsumpPointProdDTO(id) on delete cascade")
    private transient ConsumpPointProdDTO consumptionPointProd;

    @SerializedName("DA")
    @DatabaseField(columnName = COLUMN_DAY_ID, dataType = DataType.LONG, canBeNull = false)
    private long dayId;

    @SerializedName("QT")
    @DatabaseField(columnName = COLUMN_QUANTITY, dataType = DataType.INTEGER, canBeNull = false)
    private int quantity;

    @SerializedName("DF")
    @DatabaseField(columnName = COLUMN_DELIVERY_FREQ, dataType = DataType.INTEGER, canBeNull = false)
    private int deliveryFreq;

    /**
     * Has no JSON key and getDTOFromSoap does not set it, so a freshly read row keeps 0 until
     * setPlpdId is called.
     */
    @DatabaseField(columnName = COLUMN_PLPD_ID, dataType = DataType.LONG, canBeNull = false)
    private long plpdId;

    public ConsumpPointProdDelDTO() {
    }

    public void setConsumptionPointProd(ConsumpPointProdDTO consumptionPointProd) {
        this.consumptionPointProd = consumptionPointProd;
    }

    public long getDayId() {
        return dayId;
    }

    public void setDayId(long dayId) {
        this.dayId = dayId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getDeliveryFreq() {
        return deliveryFreq;
    }

    public void setDeliveryFreq(int deliveryFreq) {
        this.deliveryFreq = deliveryFreq;
    }

    public long getPlpdId() {
        return plpdId;
    }

    public void setPlpdId(long plpdId) {
        this.plpdId = plpdId;
    }

    /**
     * Reads the "cppDelList" of one consumption point product; the caller links and saves them.
     */
    public static ArrayList<ConsumpPointProdDelDTO> getDTOFromSoap(SoapObject cppSoap) throws Exception {
        ArrayList<ConsumpPointProdDelDTO> list = new ArrayList<ConsumpPointProdDelDTO>();
        // The deliveries are the child objects of the "cppDelList" property. Each child is read by
        // the same three attributes, so a list with no children yields an empty result.
        SoapObject listSoap = (SoapObject) cppSoap.getProperty("cppDelList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject delSoap = (SoapObject) listSoap.getProperty(i);
            ConsumpPointProdDelDTO dto = new ConsumpPointProdDelDTO();
            dto.setDayId(Utils.safelyParseLongAttr(delSoap, "DA"));
            dto.setQuantity(Utils.safelyParseIntAttr(delSoap, "QT"));
            dto.setDeliveryFreq(Utils.safelyParseIntAttr(delSoap, "DF"));
            // Rows are only collected here; nothing is written to the database.
            list.add(dto);
        }
        return list;
    }
}
