/*
 * Stores rental contracts and, under each, its products and customers, from either a SOAP download
 * or a Gson-read REST download. For every contract, the contract row is written first with
 * createOrUpdate on the server id, and only then are its child lists saved, so the child rows can
 * reference it. The SOAP route looks up each child list by name and skips any that is absent. The
 * REST route hands each contract to RSContractProdDTO.saveContractProdList and
 * RSCPerCustomerDTO.saveRSCPerCustomerList. The two List fields have no DatabaseField, so they are
 * filled only by Gson and are never columns.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractDBManager;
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
 * A rental (route service) contract, offered to the customers listed in RSCPerCustomerDTO or, as a
 * route service contract, to any customer; its products are RSContractProdDTO rows. The flags say
 * which parts of a contract product the driver may change. Keyed by the server id.
 */
@DatabaseTable(daoClass = RSContractDBManager.class, tableName = "RSContractDTO")
public class RSContractDTO implements Serializable {

    /**
     * Column names for queries; the three flag fields declare none, so their columns take the
     * field names.
     */
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_ROUTE_SERVICE_CONTRACT = "routeServiceContract";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    /**
     * The key is the server id, never generated, so downloading the same contract again overwrites
     * its row instead of adding one.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    @SerializedName("CO")
    @DatabaseField(columnName = COLUMN_CODE, dataType = DataType.STRING, width = 12)
    private String code;

    @SerializedName("DE")
    @DatabaseField(columnName = COLUMN_DESCRIPTION, dataType = DataType.STRING, width = 60)
    private String description;

    /**
     * The flags are primitive booleans that may not be null, so a JSON contract without one of
     * these keys is stored with false.
     */
    @SerializedName("RS")
    @DatabaseField(columnName = COLUMN_ROUTE_SERVICE_CONTRACT, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean routeServiceContract;

    @SerializedName("BE")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean billingEditable;

    @SerializedName("LE")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean logisticsEditable;

    @SerializedName("IE")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean insuranceEditable;

    /**
     * Deleting the owning device-data row removes its contracts, and through their own cascades
     * their products and customer links.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Lists from JSON, saved by saveContractList through RSContractProdDTO.saveContractProdList
     * and RSCPerCustomerDTO.saveRSCPerCustomerList.
     */
    @SerializedName("rsContractProdList")
    private List<RSContractProdDTO> rsContractProducList;

    @SerializedName("rscPerCustomerList")
    private List<RSCPerCustomerDTO> rscPerCustomerList;

    /**
     * No-argument constructor for ORMLite and Gson; the id stays 0 until set.
     */
    public RSContractDTO() {
    }

    /**
     * An id-only contract, enough to act as a foreign reference, since only the id is stored for
     * one.
     */
    public RSContractDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRouteServiceContract(boolean routeServiceContract) {
        this.routeServiceContract = routeServiceContract;
    }

    public boolean isBillingEditable() {
        return billingEditable;
    }

    public void setBillingEditable(boolean billingEditable) {
        this.billingEditable = billingEditable;
    }

    public boolean isLogisticsEditable() {
        return logisticsEditable;
    }

    public void setLogisticsEditable(boolean logisticsEditable) {
        this.logisticsEditable = logisticsEditable;
    }

    public boolean isInsuranceEditable() {
        return insuranceEditable;
    }

    public void setInsuranceEditable(boolean insuranceEditable) {
        this.insuranceEditable = insuranceEditable;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public List<RSContractProdDTO> getRsContractProducList() {
        return rsContractProducList;
    }

    public List<RSCPerCustomerDTO> getRscPerCustomerList() {
        return rscPerCustomerList;
    }

    /**
     * Saves each contract of "rsContractList", then its products ("rsContractProdList", replacing
     * the contract's stored products) and its customers ("rscPerCustomerList").
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        SoapObject listSoap = (SoapObject) soap.getProperty("rsContractList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject contractSoap = (SoapObject) listSoap.getProperty(i);
            RSContractDTO dto = new RSContractDTO();
            // The server id is set before createOrUpdate, so an existing row for this contract is
            // updated.
            dto.setId(Utils.safelyParseLongAttr(contractSoap, "ID"));
            dto.setCode(Utils.safelyParseStringAttr(contractSoap, "CO"));
            dto.setDescription(Utils.safelyParseStringAttr(contractSoap, "DE"));
            dto.setRouteServiceContract(Utils.safelyParseBooleanAttr(contractSoap, "RS"));
            dto.setBillingEditable(Utils.safelyParseBooleanAttr(contractSoap, "BE"));
            dto.setLogisticsEditable(Utils.safelyParseBooleanAttr(contractSoap, "LE"));
            dto.setInsuranceEditable(Utils.safelyParseBooleanAttr(contractSoap, "IE"));
            dto.setMobileDeviceData(mobileDeviceDataDTO);
            // The contract is written before its children because RSContractProdDTO and
            // RSCPerCustomerDTO rows reference it by id.
            DatabaseHelper.getInstance().getContractDBManager().createOrUpdate(dto);

            // A contract without the named list skips the call, so getProperty is never asked for
            // a list that is not there.
            if (contractSoap.hasProperty("rsContractProdList")) {
                RSContractProdDTO.getOldDTOFromSoap(contractSoap, dto);
            }
            if (contractSoap.hasProperty("rscPerCustomerList")) {
                // Customers are saved after products; both only need the contract row already
                // written above.
                RSCPerCustomerDTO.getDTOFromSoap(contractSoap, dto);
            }
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveContractList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<RSContractDTO> list = mobileDeviceRestDataDTO.getRsContractList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContract data");
            for (RSContractDTO dto : list) {
                // The REST container is itself a MobileDeviceDataDTO, and its id becomes the
                // contract's foreign key.
                dto.setMobileDeviceData(mobileDeviceRestDataDTO);
                // Each contract is written singly and before its children, unlike the batch writes
                // of its child lists.
                DatabaseHelper.getInstance().getContractDBManager().createOrUpdate(dto);
                RSContractProdDTO.saveContractProdList(dto);
                // The customer links of a contract without a list are skipped inside
                // saveRSCPerCustomerList, which writes nothing for a null or empty list.
                RSCPerCustomerDTO.saveRSCPerCustomerList(dto);
            }
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving rsContract data");
        }
    }
}
