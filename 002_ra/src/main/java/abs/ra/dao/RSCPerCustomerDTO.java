/*
 * Stores which customers a rental contract is offered to, one row per customer and contract pair.
 * Both routes run per contract. getDTOFromSoap reads the contract's SOAP list and inserts each
 * entry as a new row. saveRSCPerCustomerList takes the entries Gson put on the contract and only
 * attaches the contract before a batch write. RSContractDTO saves the contract before calling
 * either route, so each row's reference points at a stored contract.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSCPerCustomerDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Links a rental contract to a customer it is offered to. The table is emptied before each
 * download, and rows go away with their contract.
 */
@DatabaseTable(daoClass = RSCPerCustomerDBManager.class, tableName = "RSCPerCustomerDTO")
public class RSCPerCustomerDTO implements Serializable {

    public static final String COLUMN_CUSTOMER_ID = "customer_id";
    public static final String COLUMN_CONTRACT_ID = "contract_id";

    /**
     * The id is local and generated, so create adds a fresh row for each entry; nothing matches it
     * to an earlier download.
     */
    @DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    /**
     * The customer is kept as a plain number, not a foreign reference, so no customer row has to
     * exist for the link to be stored.
     */
    @SerializedName("CU")
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, dataType = DataType.LONG, canBeNull = false)
    private long customerID;

    /**
     * With foreignAutoRefresh, a row read from the table comes with the whole contract loaded, so
     * getContractDTO gives code and flags without the caller refreshing it.
     */
    @DatabaseField(columnName = COLUMN_CONTRACT_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false, columnDefinition = "long references RSContractDTO(id) on delete cascade")
    private RSContractDTO contractDTO;

    public RSCPerCustomerDTO() {
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public RSContractDTO getContractDTO() {
        return contractDTO;
    }

    public void setContractDTO(RSContractDTO contractDTO) {
        this.contractDTO = contractDTO;
    }

    /**
     * Saves the customers of one contract's "rscPerCustomerList".
     */
    public static void getDTOFromSoap(SoapObject contractSoap, RSContractDTO contractDTO) throws Exception {
        SoapObject listSoap = (SoapObject) contractSoap.getProperty("rscPerCustomerList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            RSCPerCustomerDTO dto = new RSCPerCustomerDTO();
            dto.setCustomerID(Utils.safelyParseLongAttr(itemSoap, "CU"));
            dto.setContractDTO(contractDTO);
            // Each call inserts; two equal entries in one list give two rows.
            DatabaseHelper.getInstance().getRSCPerCustomerDBManager().create(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveRSCPerCustomerList(RSContractDTO contractDTO) {
        List<RSCPerCustomerDTO> list = contractDTO.getRscPerCustomerList();
        if (!Utils.isEmptyList(list)) {
            for (RSCPerCustomerDTO dto : list) {
                // The contract column may not be null, so the parent is set on every entry before
                // the batch write.
                dto.setContractDTO(contractDTO);
            }
            DatabaseHelper.getInstance().getRSCPerCustomerDBManager().createOrUpdateListOfRecordsInBatch(list);
        }
    }
}
