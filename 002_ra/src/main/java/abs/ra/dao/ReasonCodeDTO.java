/*
 * Maps reason codes between the server's short keys, the database table and the screens. The SOAP
 * path parses each item's attributes into a new object and returns the list unsaved. The REST path
 * takes the objects Gson built, rewrites their flags and gain/loss code into the stored form, and
 * saves them through the manager's batch write. Both paths link every code to the download's
 * MobileDeviceDataDTO and turn each category flag into the text "true" or "false", so the same
 * queries work whichever path filled the table. The server id is the row key, so a code saved with
 * createOrUpdate under an id that is already stored updates that row instead of adding one.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.AdjustmentReasonDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A reason code (adjustment, undeliverable, inventory, loss charge or ordering reason). The id is
 * the server id. The category flags billingAdjReason, undeliverableReason, inventoryAdjReason,
 * lossChargeReason and orderingReason are stored as the text "true" or "false", which is what
 * the managers compare them with; gainLostReason holds "G" (gain), "L" (loss) or "".
 */
@DatabaseTable(daoClass = AdjustmentReasonDBManager.class, tableName = "ReasonCodeDTO")
public class ReasonCodeDTO implements Serializable {

    /**
     * Column names used in the annotations below and public for queries on this table. The five
     * category flag columns hold text, so a query must compare them with the string "true", not
     * with a number or a boolean.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_BILLING_ADJ_REASON = "billingAdjReason";
    public static final String COLUMN_UNDELIVERABLE_REASON = "undeliverableReason";
    public static final String COLUMN_INVENTORY_ADJ_REASON = "inventoryAdjReason";
    public static final String COLUMN_LOSS_CHARGE_REASON = "lossChargeReason";
    public static final String COLUMN_ORDERING_REASON = "orderingReason";
    public static final String COLUMN_GAIN_LOST_REASON = "gainLostReason";
    public static final String COLUMN_FIRST_ISSUE_REASON = "firstIssueReason";
    public static final String COLUMN_BYPASS_CUSTOMER_INSURANCE = "bypassCustomerInsurance";
    public static final String COLUMN_UNDELIVERABLE_OPTION = "undeliverableOption";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    /**
     * The key is not generated: it comes from the server under "ID", so the same code downloaded
     * twice maps to the same row.
     */
    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_ID, dataType = DataType.LONG, id = true, canBeNull = false)
    private long id;

    @SerializedName("CO")
    @DatabaseField(columnName = COLUMN_CODE, dataType = DataType.STRING, width = 6)
    private String code;

    @SerializedName("DE")
    @DatabaseField(dataType = DataType.STRING, width = 40)
    private String description;

    /**
     * Width 5 exactly fits the longer of the two stored values, "false" (5 characters); the same
     * holds for the other four flag columns.
     */
    @SerializedName("BR")
    @DatabaseField(columnName = COLUMN_BILLING_ADJ_REASON, dataType = DataType.STRING, width = 5)
    private String billingAdjReason;

    @SerializedName("UR")
    @DatabaseField(columnName = COLUMN_UNDELIVERABLE_REASON, dataType = DataType.STRING, width = 5)
    private String undeliverableReason;

    @SerializedName("IR")
    @DatabaseField(columnName = COLUMN_INVENTORY_ADJ_REASON, dataType = DataType.STRING, width = 5)
    private String inventoryAdjReason;

    @SerializedName("LR")
    @DatabaseField(columnName = COLUMN_LOSS_CHARGE_REASON, dataType = DataType.STRING, width = 5)
    private String lossChargeReason;

    @SerializedName("OR")
    @DatabaseField(columnName = COLUMN_ORDERING_REASON, dataType = DataType.STRING, width = 5)
    private String orderingReason;

    @SerializedName("GL")
    @DatabaseField(columnName = COLUMN_GAIN_LOST_REASON, dataType = DataType.STRING, width = 1)
    private String gainLostReason;

    /**
     * A first issue reason lets the default grade be the customer's first issue grade.
     */
    @SerializedName("FI")
    @DatabaseField(columnName = COLUMN_FIRST_ISSUE_REASON, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean firstIssueReason;

    /**
     * With this reason a damage or loss is charged even when the customer product is insured.
     */
    @SerializedName("BI")
    @DatabaseField(columnName = COLUMN_BYPASS_CUSTOMER_INSURANCE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean byPassCustomerInsurance;

    /**
     * For an undeliverable reason: what the stop screen asks for next.
     */
    @SerializedName("UO")
    @DatabaseField(columnName = COLUMN_UNDELIVERABLE_OPTION, dataType = DataType.INTEGER, canBeNull = false)
    private int undeliverableOption;

    /**
     * Deleting the owning MobileDeviceDataDTO row also deletes its reason codes through the
     * cascade; MobileDeviceDataDTO lists them as its adjustmentReasonList.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * A no-arg object has id -1 until setId or Gson's "ID" key overwrites it. Gson uses this
     * constructor, so a REST item that lacks "ID" keeps -1.
     */
    public ReasonCodeDTO() {
        this(-1);
    }

    public ReasonCodeDTO(long id) {
        this.id = id;
    }

    /**
     * The server id, which is also the key of the row.
     */
    public long getReasonCodeID() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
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

    /**
     * Writes the billingAdjReason column despite the shorter setter name. Both readers below pass
     * the text form "true" or "false".
     */
    public void setBillingReason(String billingAdjReason) {
        this.billingAdjReason = billingAdjReason;
    }

    public void setUndeliverableReason(String undeliverableReason) {
        this.undeliverableReason = undeliverableReason;
    }

    public void setInventoryReason(String inventoryAdjReason) {
        this.inventoryAdjReason = inventoryAdjReason;
    }

    public void setLossChargeReason(String lossChargeReason) {
        this.lossChargeReason = lossChargeReason;
    }

    public void setOrderingReason(String orderingReason) {
        this.orderingReason = orderingReason;
    }

    public void setGainLostReason(String gainLostReason) {
        this.gainLostReason = gainLostReason;
    }

    public boolean isFirstIssueReason() {
        return firstIssueReason;
    }

    public void setFirstIssueReason(boolean firstIssueReason) {
        this.firstIssueReason = firstIssueReason;
    }

    public boolean isByPassCustomerInsurance() {
        return byPassCustomerInsurance;
    }

    public void setByPassCustomerInsurance(boolean byPassCustomerInsurance) {
        this.byPassCustomerInsurance = byPassCustomerInsurance;
    }

    public void setUndeliverableOption(int undeliverableOption) {
        this.undeliverableOption = undeliverableOption;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Text shown in the reason spinners.
     */
    @Override
    public String toString() {
        return description;
    }

    /**
     * Reads the "ReasonCodesList" list; the caller saves the returned rows in one batch.
     */
    public static ArrayList<ReasonCodeDTO> getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        ArrayList<ReasonCodeDTO> list = new ArrayList<ReasonCodeDTO>();
        SoapObject listSoap = (SoapObject) soap.getProperty("ReasonCodesList");
        // Items keep the order of the SOAP list. Nothing is written here, so an exception partway
        // through the list leaves none of the items saved.
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            // The -1 set by the no-arg constructor is replaced on the next line by the parsed
            // "ID".
            ReasonCodeDTO reasonCodeDTO = new ReasonCodeDTO();
            reasonCodeDTO.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            reasonCodeDTO.setCode(Utils.safelyParseStringAttr(itemSoap, "CO"));
            reasonCodeDTO.setDescription(Utils.safelyParseStringAttr(itemSoap, "DE"));
            // The attribute is parsed as a boolean and stored through String.valueOf, so an item
            // with BR true stores "true" in billingAdjReason. UR, IR, LR and OR follow the same
            // rule.
            reasonCodeDTO.setBillingReason(String.valueOf(Utils.safelyParseBooleanAttr(itemSoap, "BR")));
            reasonCodeDTO.setUndeliverableReason(String.valueOf(Utils.safelyParseBooleanAttr(itemSoap, "UR")));
            reasonCodeDTO.setInventoryReason(String.valueOf(Utils.safelyParseBooleanAttr(itemSoap, "IR")));
            reasonCodeDTO.setLossChargeReason(String.valueOf(Utils.safelyParseBooleanAttr(itemSoap, "LR")));
            reasonCodeDTO.setOrderingReason(String.valueOf(Utils.safelyParseBooleanAttr(itemSoap, "OR")));
            reasonCodeDTO.setGainLostReason(Utils.safelyParseStringAttr(itemSoap, "GL"));
            // FI and BI stay real booleans and UO stays an int, matching their column types, so
            // unlike the five category flags they need no text form.
            reasonCodeDTO.setFirstIssueReason(Utils.safelyParseBooleanAttr(itemSoap, "FI"));
            reasonCodeDTO.setByPassCustomerInsurance(Utils.safelyParseBooleanAttr(itemSoap, "BI"));
            reasonCodeDTO.setUndeliverableOption(Utils.safelyParseIntAttr(itemSoap, "UO"));
            // Unlike the limits table, this link column allows null, but both readers set it for
            // every code.
            reasonCodeDTO.setMobileDeviceData(mobileDeviceDataDTO);
            list.add(reasonCodeDTO);
        }
        return list;
    }

    /**
     * REST counterpart of getDTOFromSoap: the flags Gson read (true, false or missing) are stored
     * in the same "true"/"false" form, and the list is saved in one batch.
     */
    public static void saveReasonCodeList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ReasonCodeDTO> list = mobileDeviceRestDataDTO.getReasonCodesList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving reason code list");
            for (ReasonCodeDTO reasonCodeDTO : list) {
                // Boolean.parseBoolean accepts only "true" in any letter case, so a missing flag
                // (null) or any other text is stored as "false". For example, null gives "false"
                // and "TRUE" gives "true". The four lines below apply the same rule.
                reasonCodeDTO.setBillingReason(String.valueOf(Boolean.parseBoolean(reasonCodeDTO.billingAdjReason)));
                reasonCodeDTO.setUndeliverableReason(String.valueOf(Boolean.parseBoolean(reasonCodeDTO.undeliverableReason)));
                reasonCodeDTO.setInventoryReason(String.valueOf(Boolean.parseBoolean(reasonCodeDTO.inventoryAdjReason)));
                reasonCodeDTO.setLossChargeReason(String.valueOf(Boolean.parseBoolean(reasonCodeDTO.lossChargeReason)));
                reasonCodeDTO.setOrderingReason(String.valueOf(Boolean.parseBoolean(reasonCodeDTO.orderingReason)));
                reasonCodeDTO.setGainLostReason(Utils.safelyParseRestStringAttr(reasonCodeDTO.gainLostReason));
                // Each code is linked to the download before the save. The REST DTO can be passed
                // because it is a MobileDeviceDataDTO. FI, BI and UO are left as Gson set them,
                // which is false or 0 when the key is missing.
                reasonCodeDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            // The list is handed to the manager in one batch call only after the loop has
            // rewritten every item, so no item is written before its flags are in text form.
            DatabaseHelper.getInstance().getAdjustmentReasonDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving reason code list");
        }
    }
}
