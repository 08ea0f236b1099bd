/*
 * Stores the insurances of one contract product, from SOAP or REST, each with a type code, a
 * percentage and a price. getDTOFromSoap inserts a new row per entry of the product's SOAP list.
 * saveRsContractProdInsList sets the product on each entry Gson read and writes the list in one
 * batch. A row read back brings its product with it, and that product brings its contract flags.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractProdInsPDBManager;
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
 * An insurance of a contract product (MMP, MLP as a percentage; GSP, GMP, GLP... as a price).
 * Rows go away with their contract product.
 */
@DatabaseTable(daoClass = RSContractProdInsPDBManager.class, tableName = "RSContractProdInsPDTO")
public class RSContractProdInsPDTO implements Serializable {

    public static final String COLUMN_CONTRACTPROD_ID = "contractProd_id";
    public static final String COLUMN_INSURANCE_TYPE_CODE = "insuranceTypeCode";

    /**
     * Transient, so Gson neither reads nor writes the generated id, and Java serialization drops
     * it.
     */
    @DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private transient long id;

    /**
     * Loaded with the product (and its contract), whose flags say whether the insurance may be
     * changed.
     */
    @DatabaseField(columnName = COLUMN_CONTRACTPROD_ID, columnDefinition = "long references RSContractProdDTO(id) on delete cascade", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private transient RSContractProdDTO contractProdDTO;

    /**
     * The type code may not be null and is at most three characters, so an entry without "IT"
     * cannot be written.
     */
    @SerializedName("IT")
    @DatabaseField(columnName = COLUMN_INSURANCE_TYPE_CODE, dataType = DataType.STRING, width = 3, canBeNull = false)
    private String insuranceTypeCode;

    /**
     * The percentage and the price are both primitive doubles that may not be null, so every row
     * has both. Whichever one its type does not use is stored as 0 when its key is absent from the
     * JSON.
     */
    @SerializedName("PE")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double percentage;

    @SerializedName("PR")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double price;

    /**
     * No-argument constructor used by ORMLite and Gson.
     */
    public RSContractProdInsPDTO() {
    }

    public RSContractProdDTO getContractProdDTO() {
        return contractProdDTO;
    }

    public void setContractProdDTO(RSContractProdDTO contractProdDTO) {
        this.contractProdDTO = contractProdDTO;
    }

    public String getInsuranceTypeCode() {
        return insuranceTypeCode;
    }

    public void setInsuranceTypeCode(String insuranceTypeCode) {
        this.insuranceTypeCode = insuranceTypeCode;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Saves the entries of the contract product's "rsContractProdInsPList".
     */
    public static void getDTOFromSoap(SoapObject contractProdSoap, RSContractProdDTO contractProdDTO) throws Exception {
        SoapObject listSoap = (SoapObject) contractProdSoap.getProperty("rsContractProdInsPList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            RSContractProdInsPDTO dto = new RSContractProdInsPDTO();
            dto.setContractProdDTO(contractProdDTO);
            dto.setInsuranceTypeCode(Utils.safelyParseStringAttr(itemSoap, "IT"));
            // Percentage and price are both read for every entry, whatever its type code.
            dto.setPercentage(Utils.safelyParseDoubleAttr(itemSoap, "PE"));
            dto.setPrice(Utils.safelyParseDoubleAttr(itemSoap, "PR"));
            // Each call inserts a new row with a generated id.
            DatabaseHelper.getInstance().getContractProdInsPDBManager().create(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveRsContractProdInsList(RSContractProdDTO contractProdDTO) {
        List<RSContractProdInsPDTO> list = contractProdDTO.getRsContractProdInsList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdInsP data");
            for (RSContractProdInsPDTO dto : list) {
                // The product link is transient and so left null by Gson; it is set on every entry
                // before the batch write because the column may not be null.
                dto.setContractProdDTO(contractProdDTO);
            }
            // One batch call for all entries once each has its product.
            DatabaseHelper.getInstance().getContractProdInsPDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving rsContractProdInsP data");
        }
    }
}
