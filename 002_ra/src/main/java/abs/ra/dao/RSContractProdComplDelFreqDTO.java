/*
 * Stores the delivery frequencies allowed for one combination contract product, from SOAP or REST.
 * getDTOFromSoap inserts a row per entry of the product's SOAP list.
 * saveRSContractProdComplDelFreqList sets the product on each entry Gson read and writes the list
 * in one batch. Each row holds only its frequency and its product link.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractProdComplDelFreqDBManager;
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
 * A delivery frequency that a combination contract product allows; a product without rows allows
 * every frequency. Rows go away with their contract product.
 */
@DatabaseTable(daoClass = RSContractProdComplDelFreqDBManager.class, tableName = "RSContractProdComplDelFreqDTO")
public class RSContractProdComplDelFreqDTO implements Serializable {

    public static final String COLUMN_CONTRACTPROD_ID = "contractProd_id";
    public static final String COLUMN_DELIVERY_FREQ = "deliveryFrequency";

    /**
     * Transient, so Gson neither reads nor writes the generated id, and Java serialization drops
     * it.
     */
    @DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private transient long id;

    /**
     * Also transient, so Gson leaves it null and the save routes must set it. Without
     * foreignAutoRefresh, a row read back carries a product object holding only its id.
     */
    @DatabaseField(columnName = COLUMN_CONTRACTPROD_ID, columnDefinition = "long references RSContractProdDTO(id) on delete cascade", foreign = true, canBeNull = false)
    private transient RSContractProdDTO contractProdDTO;

    /**
     * A primitive int that may not be null; a JSON entry without "DF" is stored with frequency 0.
     */
    @SerializedName("DF")
    @DatabaseField(columnName = COLUMN_DELIVERY_FREQ, dataType = DataType.INTEGER, canBeNull = false)
    private int deliveryFrequency;

    /**
     * No-argument constructor used by ORMLite and Gson.
     */
    public RSContractProdComplDelFreqDTO() {
    }

    public void setContractProdDTO(RSContractProdDTO contractProdDTO) {
        this.contractProdDTO = contractProdDTO;
    }

    public void setDeliveryFrequency(int deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }

    /**
     * Saves the entries of the contract product's "rsContractProdComplDelFreqList".
     */
    public static void getDTOFromSoap(SoapObject contractProdSoap, RSContractProdDTO contractProdDTO) throws Exception {
        SoapObject listSoap = (SoapObject) contractProdSoap.getProperty("rsContractProdComplDelFreqList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            RSContractProdComplDelFreqDTO dto = new RSContractProdComplDelFreqDTO();
            dto.setContractProdDTO(contractProdDTO);
            // The product is set before the frequency; the order does not matter, but both must be
            // set before the create call.
            dto.setDeliveryFrequency(Utils.safelyParseIntAttr(itemSoap, "DF"));
            // Each call inserts a new row, so two equal frequencies in one list give two rows.
            DatabaseHelper.getInstance().getRSContractProdComplDelFreqDBManager().create(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveRSContractProdComplDelFreqList(RSContractProdDTO contractProdDTO) {
        List<RSContractProdComplDelFreqDTO> list = contractProdDTO.getRsContractProdComplDelFreqList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdComplDelFreq data");
            for (RSContractProdComplDelFreqDTO dto : list) {
                // Every entry gets the product before the batch write, because the column may not
                // be null.
                dto.setContractProdDTO(contractProdDTO);
            }
            // All entries are written in one call once the loop has finished.
            DatabaseHelper.getInstance().getRSContractProdComplDelFreqDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving rsContractProdComplDelFreq data");
        }
    }
}
