/*
 * Keeps a rent price that depends on a delivery frequency for one contract product. The database
 * generates the id, and the pair of contract product and frequency must be unique. getDTOFromSoap
 * stores SOAP list items one at a time. saveRSContractProdDelFList stores a Gson-built list in one
 * batch. Both expect the parent product row to be stored already, because its id is what they
 * write.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractProdDelFDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = RSContractProdDelFDBManager.class, tableName = "RSContractProdDelFDTO")
public class RSContractProdDelFDTO implements Serializable {

    /**
     * The id is generated by the database and marked transient, so Gson never fills it. A new
     * object carries id 0 until it is stored.
     */
    @DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private transient long id;

    public static final String COLUMN_CONTRACTPROD_ID = "contractProd_id";

    /**
     * uniqueCombo together with deliveryFrequency lets the table hold at most one row per contract
     * product and frequency. The database rejects a second row for the same pair.
     */
    @DatabaseField(columnName = COLUMN_CONTRACTPROD_ID, columnDefinition = "long references RSContractProdDTO(id) on delete cascade", foreign = true, foreignAutoRefresh = true, canBeNull = false, uniqueCombo = true)
    private RSContractProdDTO contractProdDTO;

    /**
     * Holds the Gson "ID" value. The parent reference itself is always set from the enclosing
     * product object instead.
     */
    @SerializedName(value = "ID")
    private long contractProdIDTemp;

    public static final String COLUMN_DELIVERY_FREQ = "deliveryFrequency";

    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false, uniqueCombo = true)
    @SerializedName(value = "DF")
    private int deliveryFrequency;

    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    @SerializedName(value = "RP")
    private Double rentPrice;

    public RSContractProdDTO getContractProdDTO() {
        return contractProdDTO;
    }

    public void setContractProdDTO(RSContractProdDTO contractProdDTO) {
        this.contractProdDTO = contractProdDTO;
    }

    public int getDeliveryFrequency() {
        return deliveryFrequency;
    }

    public void setDeliveryFrequency(int deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }

    public Double getRentPrice() {
        return rentPrice;
    }

    public void setRentPrice(Double rentPrice) {
        this.rentPrice = rentPrice;
    }

    /**
     * Reads "rsContractProdDelFList" from one product item and stores one row per entry, linked to
     * the given product. "DF" is read as an int, and "RP" goes through the helper whose result the
     * nullable rentPrice column takes.
     */
    public static void getDTOFromSoap(SoapObject response, RSContractProdDTO contractProd) throws Exception {

        SoapObject rsContractProdDelFList = (SoapObject) response.getProperty("rsContractProdDelFList");

        for (int i = 0; i < rsContractProdDelFList.getPropertyCount(); i++) {

            SoapObject soapResp = (SoapObject) rsContractProdDelFList.getProperty(i);

            RSContractProdDelFDTO rsContractProdDelFDTO = new RSContractProdDelFDTO();

            rsContractProdDelFDTO.setContractProdDTO(contractProd);

            rsContractProdDelFDTO.setDeliveryFrequency(Utils.parseIntAttr(soapResp, "DF"));

            rsContractProdDelFDTO.setRentPrice(Utils.safelyParseDoubleObjWithNullAttr(soapResp, "RP"));

            DatabaseHelper.getInstance().getContractProdDelFDBManager().createOrUpdate(rsContractProdDelFDTO);
        }

    }

    /**
     * A null or empty list writes nothing. Otherwise every entry is bound to the given product
     * first, because the Gson-built entries have no parent set, and then all of them are written
     * in one batch call.
     */
    public static void saveRSContractProdDelFList(RSContractProdDTO contractProdDTO) {

        List<RSContractProdDelFDTO> rsContractProdDelList = contractProdDTO.getRsContractProdDelList();

        if (!Utils.isEmptyList(rsContractProdDelList)) {

            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdDelF data");

            for (RSContractProdDelFDTO contractProdDelFDTO : rsContractProdDelList) {
                contractProdDelFDTO.setContractProdDTO(contractProdDTO);
            }

            DatabaseHelper.getInstance().getContractProdDelFDBManager().createOrUpdateListOfRecordsInBatch(rsContractProdDelList);

            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdDelF data");
        }
    }

    @Override
    public String toString() {

        // The string form is the description that DeliveryFrequencyDTO returns for this frequency
        // code, not a dump of the fields.
        return DeliveryFrequencyDTO.getDescription(getDeliveryFrequency());
    }
}
