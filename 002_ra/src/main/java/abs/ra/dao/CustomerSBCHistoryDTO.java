package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.CustomerSBCHistoryDBManager;
import abs.ra.db.DatabaseHelper;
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
 * Smart barcode history of a customer: the first five characters of a smart barcode that was
 * used at that customer. A scanned smart barcode is matched to its customers by this prefix. The
 * id is local and each customer and prefix pair is stored once.
 */
@DatabaseTable(daoClass = CustomerSBCHistoryDBManager.class, tableName = "CustomerSBCHistoryDTO")
public class CustomerSBCHistoryDTO implements Serializable {

    public static final String COLUMN_CUSTOMER_ID = "customerID";
    public static final String COLUMN_FIRST_FIVE_CHAR = "firstFiveCharOfSmartBarcode";

    @DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private long id;

    @SerializedName("CU")
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, dataType = DataType.LONG, canBeNull = false, uniqueCombo = true)
    private long customerID;

    @SerializedName("SB")
    @DatabaseField(columnName = COLUMN_FIRST_FIVE_CHAR, dataType = DataType.STRING, width = 5, canBeNull = false, uniqueCombo = true)
    private String firstFiveCharOfSmartBarcode;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getFirstFiveCharOfSmartBarcode() {
        return firstFiveCharOfSmartBarcode;
    }

    public void setFirstFiveCharOfSmartBarcode(String firstFiveCharOfSmartBarcode) {
        this.firstFiveCharOfSmartBarcode = firstFiveCharOfSmartBarcode;
    }

    /**
     * Stores the pair unless the customer already has this prefix; the existing records are kept.
     */
    private static void saveIfNew(CustomerSBCHistoryDTO historyDTO) {
        CustomerSBCHistoryDBManager manager = DatabaseHelper.getInstance().getCustomerSBCHistoryDBManager();
        if (!manager.getSBCHistoryListForCustomerID(historyDTO.getCustomerID()).contains(historyDTO.getFirstFiveCharOfSmartBarcode())) {
            manager.createOrUpdate(historyDTO);
        }
    }

    /**
     * Reads every entry of "custSBCHistList" and adds the pairs not stored yet.
     */
    public static void getDTOFromSoap(SoapObject soap) throws Exception {
        SoapObject listSoap = (SoapObject) soap.getProperty("custSBCHistList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            CustomerSBCHistoryDTO historyDTO = new CustomerSBCHistoryDTO();
            historyDTO.setCustomerID(Utils.safelyParseLongAttr(itemSoap, "CU"));
            historyDTO.setFirstFiveCharOfSmartBarcode(Utils.safelyParseStringAttr(itemSoap, "SB"));
            saveIfNew(historyDTO);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap; a null or empty list adds nothing.
     */
    public static void saveCustomerSBCHistoryList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<CustomerSBCHistoryDTO> list = mobileDeviceRestDataDTO.getCustSBCHistList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving customer smart barcode history list");
            for (CustomerSBCHistoryDTO historyDTO : list) {
                saveIfNew(historyDTO);
            }
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving customer smart barcode history list");
        }
    }
}
