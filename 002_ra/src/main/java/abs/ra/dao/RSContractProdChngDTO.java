/*
 * Stores the rent price per number of changes for one contract product, from SOAP or REST.
 * getDTOFromSoap inserts one new row per entry of the product's SOAP list.
 * saveContractProdChngList takes the entries Gson put on the product, sets the product on each,
 * and writes them in one batch. Alongside the stored price, an entry holds a second price that
 * lives only in memory.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractProdChngDBManager;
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
 * The rent price of a contract product for a number of changes (garment changes per week); -1
 * changes stands for all. Rows go away with their contract product.
 */
@DatabaseTable(daoClass = RSContractProdChngDBManager.class, tableName = "RSContractProdChngDTO")
public class RSContractProdChngDTO implements Serializable {

    public static final String COLUMN_CONTRACTPROD_ID = "contractProd_id";
    public static final String COLUMN_CHANGES = "changes";

    /**
     * Being transient, the id and the product link are skipped by Gson and dropped by Java
     * serialization, so a serialized entry loses both.
     */
    @DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private transient long id;

    /**
     * Gson never fills this field, and the column may not be null, so each save route sets the
     * product before writing.
     */
    @DatabaseField(columnName = COLUMN_CONTRACTPROD_ID, columnDefinition = "long references RSContractProdDTO(id) on delete cascade", foreign = true, canBeNull = false)
    private transient RSContractProdDTO contractProdDTO;

    /**
     * A primitive int: a JSON entry without "CH" is stored with 0 changes, not with -1.
     */
    @SerializedName("CH")
    @DatabaseField(columnName = COLUMN_CHANGES, dataType = DataType.INTEGER, canBeNull = false)
    private int changes;

    /**
     * A Double mapped as DOUBLE_OBJ lets the column hold null, so an entry without a price is
     * stored as no price rather than 0.
     */
    @SerializedName("RP")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double rentPrice;

    /**
     * The rent price the driver enters on the billing screen; not stored.
     */
    private Double newRentPrice;

    /**
     * No-argument constructor used by ORMLite and Gson.
     */
    public RSContractProdChngDTO() {
    }

    public RSContractProdDTO getContractProdDTO() {
        return contractProdDTO;
    }

    public void setContractProdDTO(RSContractProdDTO contractProdDTO) {
        this.contractProdDTO = contractProdDTO;
    }

    public int getChanges() {
        return changes;
    }

    public void setChanges(int changes) {
        this.changes = changes;
    }

    public Double getRentPrice() {
        return rentPrice;
    }

    public void setRentPrice(Double rentPrice) {
        this.rentPrice = rentPrice;
    }

    public Double getNewRentPrice() {
        return newRentPrice;
    }

    public void setNewRentPrice(Double newRentPrice) {
        this.newRentPrice = newRentPrice;
    }

    /**
     * Saves the entries of the contract product's "rsContractProdChngList".
     */
    public static void getDTOFromSoap(SoapObject contractProdSoap, RSContractProdDTO contractProdDTO) throws Exception {
        SoapObject listSoap = (SoapObject) contractProdSoap.getProperty("rsContractProdChngList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            RSContractProdChngDTO dto = new RSContractProdChngDTO();
            dto.setContractProdDTO(contractProdDTO);
            dto.setChanges(Utils.safelyParseIntAttr(itemSoap, "CH"));
            // The price is read into a Double, so the SOAP route can also store an absent price.
            dto.setRentPrice(Utils.safelyParseDoubleObjWithNullAttr(itemSoap, "RP"));
            // Each entry is inserted as a new row with a generated id, so nothing ties it to a row
            // from an earlier download.
            DatabaseHelper.getInstance().getContractProdChngDBManager().create(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveContractProdChngList(RSContractProdDTO contractProdDTO) {
        List<RSContractProdChngDTO> list = contractProdDTO.getRsContractProdChngList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdChng data");
            for (RSContractProdChngDTO dto : list) {
                // The product is attached to every entry first, since the batch write below needs
                // the not-null foreign key on each row.
                dto.setContractProdDTO(contractProdDTO);
            }
            // One batch call for the whole list, made only after every entry has its product.
            DatabaseHelper.getInstance().getContractProdChngDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving rsContractProdChng data");
        }
    }
}
