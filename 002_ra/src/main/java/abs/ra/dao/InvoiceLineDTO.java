/*
 * Holds one invoice line both as an ORMLite row and as a Gson object whose JSON keys are the same
 * short names as the SOAP attributes. Lines arrive by two routes: getDTOListFromSoap builds each
 * line field by field from the invoice's SOAP list, while getInvoiceLineDTOList takes lines Gson
 * has already filled from the invoice's temporary list and passes their text fields through
 * Utils.safelyParseRestStringAttr. Both routes set the invoice reference and hand each line to
 * InvoiceDTO.addInvoiceLineToArray in input order. Two transient fields carry per-wearer summary
 * state outside the table, clone gives a shallow copy, and three helpers turn billingMethod,
 * taxType and the special charge slots into text.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.db.InvoiceLineDBManager;
import abs.ra.util.Utils;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A line of an invoice: a product billed (with its wearer for garments), a special charge, a tax
 * or a loss or damage charge. The id is local; original_id is the server id. Lines read from the
 * download are collected on their InvoiceDTO (invoiceLinesArray) and written together with it.
 */
@DatabaseTable(daoClass = InvoiceLineDBManager.class, tableName = "InvoiceLineDTO")
public class InvoiceLineDTO implements Serializable, Cloneable {

    /**
     * Each constant is the columnName of the annotated field of the same name below. Renaming a
     * constant therefore renames the database column that every query on it depends on.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_INVOICE_ID = "invoice_id";
    public static final String COLUMN_LINE_NUMBER = "lineNumber";
    public static final String COLUMN_LINE_TYPE = "lineType";
    public static final String COLUMN_INVOICE_LINE_SUBTYPE = "invoiceLineSubtype";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_PREBILLED_QTY = "prebilledQty";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_PREBILLED_AMT = "prebilledAmt";
    public static final String COLUMN_ADJ_REASON_ID = "adjReason_id";
    public static final String COLUMN_TAX_TYPE = "taxType";
    public static final String COLUMN_TOTAL_TAX = "totalTax";
    public static final String COLUMN_EXTEND = "extend";
    public static final String COLUMN_WEARER_NUMBER = "wearerNumber";
    public static final String COLUMN_WEARER_NAME = "wearerName";
    public static final String COLUMN_WEARER_INVENTORY_ID = "wearerInventoryID";
    public static final String COLUMN_EXT_WEARER_INVENTORY_ID = "extWearerInventoryID";
    public static final String COLUMN_LOSS_WEEKS_TO_GO = "lossWeeksToGo";
    public static final String COLUMN_LOSS_SPECIAL_CHARGE = "lossSpecialCharge";

    /**
     * The database generates this id when the row is created. getDTOListFromSoap never sets it, so
     * a freshly read line holds 0 until it is written.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private long id;

    /**
     * The invoice is transient like InvoiceDTO.stop, so Gson skips it; deleting the invoice
     * deletes its lines through the cascade.
     */
    @DatabaseField(columnName = COLUMN_INVOICE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false, columnDefinition = "long references InvoiceDTO(id) on delete cascade")
    private transient InvoiceDTO invoice;

    /**
     * The id of the line on the server; -1 for a line created on the device.
     */
    @SerializedName("OLID")
    @DatabaseField(dataType = DataType.LONG, canBeNull = true)
    private long original_id;

    /**
     * Stored as a non-null integer. Both readers copy it from "LN" unchanged and do no
     * renumbering.
     */
    @SerializedName("LN")
    @DatabaseField(columnName = COLUMN_LINE_NUMBER, dataType = DataType.INTEGER, canBeNull = false)
    private int lineNumber;

    /**
     * Position of the line in the server's order of the invoice.
     */
    @SerializedName("SQ")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int sequence;

    /**
     * Kind of line: 1 rent, 9 loss charge, 10 damage charge, 14 cash delay, 16 special charge, 18
     * tax and so on.
     */
    @SerializedName("LT")
    @DatabaseField(columnName = COLUMN_LINE_TYPE, dataType = DataType.INTEGER, canBeNull = false)
    private int lineType;

    @SerializedName("LTD")
    @DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = true)
    private String lineTypeDesc;

    /**
     * 40 for a loss replacement line, 0 otherwise.
     */
    @SerializedName("LST")
    @DatabaseField(columnName = COLUMN_INVOICE_LINE_SUBTYPE, dataType = DataType.LONG, canBeNull = false)
    private long invoiceLineSubtype;

    /**
     * Product code, or the code of a special charge or tax.
     */
    @SerializedName("CO")
    @DatabaseField(columnName = COLUMN_CODE, dataType = DataType.STRING, width = 20, canBeNull = true)
    private String code;

    @SerializedName("DE")
    @DatabaseField(dataType = DataType.STRING, width = 40, canBeNull = true)
    private String description;

    @SerializedName("SC")
    @DatabaseField(dataType = DataType.STRING, width = 10, canBeNull = true)
    private String sizeCode;

    @SerializedName("FC")
    @DatabaseField(dataType = DataType.STRING, width = 6, canBeNull = true)
    private String finMethodCode;

    @SerializedName("FR")
    @DatabaseField(dataType = DataType.STRING, width = 6, canBeNull = true)
    private String frequencyCode;

    /**
     * getBillingMethodDescription compares this value with each BillingScreenDefinitionEnum's
     * billing method. A value that no screen carries produces empty text.
     */
    @SerializedName("BM")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int billingMethod;

    @SerializedName("IQ")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int invQty;

    @SerializedName("DQ")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int delQty;

    @SerializedName("PQ")
    @DatabaseField(columnName = COLUMN_PREBILLED_QTY, dataType = DataType.INTEGER, canBeNull = false)
    private int prebilledQty;

    /**
     * pickUpQty and qtyToPick can be set by the readers and the setters, but no getter of this
     * class reads them back. They reach other code only through the stored columns.
     */
    @SerializedName("PUQ")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int pickUpQty;

    @SerializedName("QTP")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int qtyToPick;

    @SerializedName("PR")
    @DatabaseField(columnName = COLUMN_PRICE, dataType = DataType.DOUBLE, canBeNull = false)
    private double price;

    @SerializedName("PA")
    @DatabaseField(columnName = COLUMN_PREBILLED_AMT, dataType = DataType.DOUBLE, canBeNull = false)
    private double prebilledAmt;

    /**
     * Rate of a special charge or tax line.
     */
    @SerializedName("PE")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double percentage;

    @SerializedName("MQ")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double minQty;

    @SerializedName("MPE")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double minPerc;

    @SerializedName("MF")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int minFreq;

    /**
     * Limits of a special charge; -999 when there is none.
     */
    @SerializedName("MIA")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double minAmount;

    @SerializedName("MAA")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double maxAmount;

    @SerializedName("OA")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double overAmt;

    /**
     * Adjustment already made on the server (or set on a line created here); an adjustment
     * transaction is made for it after download.
     */
    @SerializedName("AQ")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int adjQty;

    @SerializedName("ADQ")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int adjDelQty;

    @SerializedName("AA")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double adjAmt;

    /**
     * Id of the ReasonCodeDTO of the adjustment; -1 when none.
     */
    @SerializedName("AR")
    @DatabaseField(columnName = COLUMN_ADJ_REASON_ID, dataType = DataType.LONG, canBeNull = false)
    private long adjReason_id;

    /**
     * 4 for a line with automatic replacement.
     */
    @SerializedName("SM")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int srcMethod;

    @SerializedName("SP")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double srcPercentage;

    /**
     * Has a setter but no getter. The SOAP reader fills it from "SE", and it is otherwise only
     * stored.
     */
    @SerializedName("SE")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int ser;

    /**
     * 1 sales tax, 2 rent tax, 3 miscellaneous tax.
     */
    @SerializedName("TT")
    @DatabaseField(columnName = COLUMN_TAX_TYPE, dataType = DataType.INTEGER, canBeNull = false)
    private int taxType;

    /**
     * This is the tax rate of a tax line. It has a getter but no setter, so only the SOAP reader
     * or Gson fills it.
     */
    @SerializedName("TP")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = true)
    private double taxPercentage;

    /**
     * Like taxPercentage, this can only be set by the SOAP reader or by Gson, because there is no
     * setter.
     */
    @SerializedName("TX")
    @DatabaseField(columnName = COLUMN_TOTAL_TAX, dataType = DataType.DOUBLE, canBeNull = true)
    private double totalTax;

    @SerializedName("SST")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean suppressStateTax;

    /**
     * True for a line that is billed (extended).
     */
    @SerializedName("EX")
    @DatabaseField(columnName = COLUMN_EXTEND, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean extend;

    @SerializedName("STM")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean subjectToMin;

    @SerializedName("MA")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean manualAdjusted;

    @SerializedName("AL")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean allowAdjust;

    @SerializedName("FAS")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean isFixedAmountSpecialCharge;

    /**
     * Codes of the special charges computed on this line, in slot order.
     */
    @SerializedName("SC1")
    @DatabaseField(dataType = DataType.STRING, width = 20, canBeNull = true)
    private String specialChargeCode1;

    /**
     * Slots 2 to 5 follow the same rule as slot 1. getSpecialChargeCodeValueByIndex reads any of
     * them by its number.
     */
    @SerializedName("SC2")
    @DatabaseField(dataType = DataType.STRING, width = 20, canBeNull = true)
    private String specialChargeCode2;

    @SerializedName("SC3")
    @DatabaseField(dataType = DataType.STRING, width = 20, canBeNull = true)
    private String specialChargeCode3;

    @SerializedName("SC4")
    @DatabaseField(dataType = DataType.STRING, width = 20, canBeNull = true)
    private String specialChargeCode4;

    @SerializedName("SC5")
    @DatabaseField(dataType = DataType.STRING, width = 20, canBeNull = true)
    private String specialChargeCode5;

    /**
     * 0 for a line without wearer.
     */
    @SerializedName("WN")
    @DatabaseField(columnName = COLUMN_WEARER_NUMBER, dataType = DataType.LONG, canBeNull = false)
    private long wearerNumber;

    @SerializedName("WNA")
    @DatabaseField(columnName = COLUMN_WEARER_NAME, dataType = DataType.STRING, width = 40, canBeNull = true)
    private String wearerName;

    @SerializedName("WL")
    @DatabaseField(dataType = DataType.STRING, width = 12, canBeNull = true)
    private String wearerLocker;

    /**
     * Local id of the WearerInventoryDTO of a loss line, linked after download from
     * extWearerInventoryID.
     */
    @DatabaseField(columnName = COLUMN_WEARER_INVENTORY_ID, dataType = DataType.LONG, canBeNull = true)
    private long wearerInventoryID;

    /**
     * Server id (WearerInventoryDTO.wearerInventoryID) of the garment of the line; null when none.
     */
    @SerializedName("WI")
    @DatabaseField(columnName = COLUMN_EXT_WEARER_INVENTORY_ID, dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long extWearerInventoryID;

    @SerializedName("LW")
    @DatabaseField(columnName = COLUMN_LOSS_WEEKS_TO_GO, dataType = DataType.INTEGER, canBeNull = true)
    private int lossWeeksToGo;

    /**
     * "Y" on the special charge line that applies to loss charges.
     */
    @SerializedName("LSC")
    @DatabaseField(columnName = COLUMN_LOSS_SPECIAL_CHARGE, dataType = DataType.STRING, width = 1, canBeNull = true)
    private String lossSpecialCharge;

    /**
     * Both readers copy this from "TD" as a raw long. This class does no date conversion on it.
     */
    @SerializedName("TD")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    private long transactionDate;

    /**
     * Set on the lines InvoiceLineDBManager sums up per wearer; not stored.
     */
    private transient boolean wearerSummarized;

    /**
     * Sum of the adjustments of a wearer's lines, on a line summed up per wearer; not stored.
     */
    private transient double wearerExtraAdjustment;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * On a line Gson has just read from REST this is null, because Gson skips the transient field.
     * It stays null until getInvoiceLineDTOList sets it.
     */
    public InvoiceDTO getInvoice() {
        return invoice;
    }

    public void setInvoice(InvoiceDTO invoice) {
        this.invoice = invoice;
    }

    public long getOriginal_id() {
        return original_id;
    }

    public void setOriginal_id(long original_id) {
        this.original_id = original_id;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * Read-only here: this class offers no setter, so the sequence only ever comes from the
     * download.
     */
    public int getSequence() {
        return sequence;
    }

    public int getLineType() {
        return lineType;
    }

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    public String getLineTypeDesc() {
        return lineTypeDesc;
    }

    public void setLineTypeDesc(String lineTypeDesc) {
        this.lineTypeDesc = lineTypeDesc;
    }

    public long getInvoiceLineSubtype() {
        return invoiceLineSubtype;
    }

    public void setInvoiceLineSubtype(long invoiceLineSubtype) {
        this.invoiceLineSubtype = invoiceLineSubtype;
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

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getFinMethodCode() {
        return finMethodCode;
    }

    public void setFinMethodCode(String finMethodCode) {
        this.finMethodCode = finMethodCode;
    }

    public String getFrequencyCode() {
        return frequencyCode;
    }

    public void setFrequencyCode(String frequencyCode) {
        this.frequencyCode = frequencyCode;
    }

    public int getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public int getInvQty() {
        return invQty;
    }

    public void setInvQty(int invQty) {
        this.invQty = invQty;
    }

    public int getDelQty() {
        return delQty;
    }

    public void setDelQty(int delQty) {
        this.delQty = delQty;
    }

    public int getPrebilledQty() {
        return prebilledQty;
    }

    public void setPrebilledQty(int prebilledQty) {
        this.prebilledQty = prebilledQty;
    }

    public void setPickUpQty(int pickUpQty) {
        this.pickUpQty = pickUpQty;
    }

    public void setQtyToPick(int qtyToPick) {
        this.qtyToPick = qtyToPick;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getPrebilledAmt() {
        return prebilledAmt;
    }

    public void setPrebilledAmt(double prebilledAmt) {
        this.prebilledAmt = prebilledAmt;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public double getMinQty() {
        return minQty;
    }

    public void setMinQty(double minQty) {
        this.minQty = minQty;
    }

    public double getMinPerc() {
        return minPerc;
    }

    public void setMinPerc(double minPerc) {
        this.minPerc = minPerc;
    }

    public int getMinFreq() {
        return minFreq;
    }

    public void setMinFreq(int minFreq) {
        this.minFreq = minFreq;
    }

    public double getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(double minAmount) {
        this.minAmount = minAmount;
    }

    public double getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(double maxAmount) {
        this.maxAmount = maxAmount;
    }

    public double getOverAmt() {
        return overAmt;
    }

    public void setOverAmt(double overAmt) {
        this.overAmt = overAmt;
    }

    public int getAdjQty() {
        return adjQty;
    }

    public void setAdjQty(int adjQty) {
        this.adjQty = adjQty;
    }

    public int getAdjDelQty() {
        return adjDelQty;
    }

    public void setAdjDelQty(int adjDelQty) {
        this.adjDelQty = adjDelQty;
    }

    public double getAdjAmt() {
        return adjAmt;
    }

    public void setAdjAmt(double adjAmt) {
        this.adjAmt = adjAmt;
    }

    public long getAdjReason_id() {
        return adjReason_id;
    }

    public void setAdjReason_id(long adjReason_id) {
        this.adjReason_id = adjReason_id;
    }

    public int getSrcMethod() {
        return srcMethod;
    }

    public void setSrcMethod(int srcMethod) {
        this.srcMethod = srcMethod;
    }

    public double getSrcPercentage() {
        return srcPercentage;
    }

    public void setSrcPercentage(double srcPercentage) {
        this.srcPercentage = srcPercentage;
    }

    public void setSer(int ser) {
        this.ser = ser;
    }

    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public double getTaxPercentage() {
        return taxPercentage;
    }

    public double getTotalTax() {
        return totalTax;
    }

    public boolean isSuppressStateTax() {
        return suppressStateTax;
    }

    public void setSuppressStateTax(boolean suppressStateTax) {
        this.suppressStateTax = suppressStateTax;
    }

    public boolean isExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    public boolean isSubjectToMin() {
        return subjectToMin;
    }

    public void setSubjectToMin(boolean subjectToMin) {
        this.subjectToMin = subjectToMin;
    }

    public boolean isManualAdjusted() {
        return manualAdjusted;
    }

    public void setManualAdjusted(boolean manualAdjusted) {
        this.manualAdjusted = manualAdjusted;
    }

    public void setAllowAdjust(boolean allowAdjust) {
        this.allowAdjust = allowAdjust;
    }

    public boolean getIsFixedAmountSpecialCharge() {
        return isFixedAmountSpecialCharge;
    }

    public void setIsFixedAmountSpecialCharge(boolean isFixedAmountSpecialCharge) {
        this.isFixedAmountSpecialCharge = isFixedAmountSpecialCharge;
    }

    public String getSpecialChargeCode1() {
        return specialChargeCode1;
    }

    public void setSpecialChargeCode1(String specialChargeCode1) {
        this.specialChargeCode1 = specialChargeCode1;
    }

    public String getSpecialChargeCode2() {
        return specialChargeCode2;
    }

    public void setSpecialChargeCode2(String specialChargeCode2) {
        this.specialChargeCode2 = specialChargeCode2;
    }

    public String getSpecialChargeCode3() {
        return specialChargeCode3;
    }

    public void setSpecialChargeCode3(String specialChargeCode3) {
        this.specialChargeCode3 = specialChargeCode3;
    }

    public String getSpecialChargeCode4() {
        return specialChargeCode4;
    }

    public void setSpecialChargeCode4(String specialChargeCode4) {
        this.specialChargeCode4 = specialChargeCode4;
    }

    public String getSpecialChargeCode5() {
        return specialChargeCode5;
    }

    public void setSpecialChargeCode5(String specialChargeCode5) {
        this.specialChargeCode5 = specialChargeCode5;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public String getWearerLocker() {
        return wearerLocker;
    }

    public void setWearerLocker(String wearerLocker) {
        this.wearerLocker = wearerLocker;
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }

    /**
     * Neither reader in this class sets the local id, so it stays 0 until this setter runs.
     */
    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    /**
     * Accepts null, which is the value used for a line without a garment.
     */
    public void setExtWearerInventoryID(Long extWearerInventoryID) {
        this.extWearerInventoryID = extWearerInventoryID;
    }

    public int getLossWeeksToGo() {
        return lossWeeksToGo;
    }

    public void setLossWeeksToGo(int lossWeeksToGo) {
        this.lossWeeksToGo = lossWeeksToGo;
    }

    public void setLossSpecialCharge(String lossSpecialCharge) {
        this.lossSpecialCharge = lossSpecialCharge;
    }

    public long getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(long transactionDate) {
        this.transactionDate = transactionDate;
    }

    public boolean isWearerSummarized() {
        return wearerSummarized;
    }

    /**
     * The flag is transient, so a line reloaded from the database or built by a fresh read starts
     * as false. clone, by contrast, copies the current value to the copy.
     */
    public void setWearerSummarized(boolean wearerSummarized) {
        this.wearerSummarized = wearerSummarized;
    }

    public double getWearerExtraAdjustment() {
        return wearerExtraAdjustment;
    }

    /**
     * Like wearerSummarized, this is lost on reload and starts at 0.0, while clone carries it over
     * to the copy.
     */
    public void setWearerExtraAdjustment(double wearerExtraAdjustment) {
        this.wearerExtraAdjustment = wearerExtraAdjustment;
    }

    /**
     * The special charge code in the given slot, counted from 1 to 5; "" for an empty or unknown
     * slot.
     */
    public String getSpecialChargeCodeValueByIndex(int index) {
        // Slots 1 to 5 return their stored code. A null slot and any other index both map to "".
        // For example, index 3 with specialChargeCode3 unset gives "", and index 0 or 6 falls
        // through to the default branch and also gives "".
        String code;
        switch (index) {
        case 1:
            code = specialChargeCode1;
            break;
        case 2:
            code = specialChargeCode2;
            break;
        case 3:
            code = specialChargeCode3;
            break;
        case 4:
            code = specialChargeCode4;
            break;
        case 5:
            code = specialChargeCode5;
            break;
        default:
            code = null;
        }
        // Callers therefore never receive null and can compare or concatenate the result directly.
        return code != null ? code : "";
    }

    /**
     * The billing method as text: the description of the first billing screen of that method
     * (see BillingScreenDefinitionEnum); "" for an unknown method.
     */
    public String getBillingMethodDescription(Context ctx) {
        // Scans the enum in declaration order and stops at the first screen whose billing method
        // equals this line's. If two screens share a method, the earlier one's description is the
        // one shown.
        for (BillingScreenDefinitionEnum screen : BillingScreenDefinitionEnum.values()) {
            if (screen.getBillingMethod() == billingMethod) {
                // The description is looked up by that screen's id with -1 as the second argument.
                // It is trimmed of surrounding whitespace before being returned.
                return BillingScreenDefinitionEnum.getDescription(screen.getScreenId(), -1).trim();
            }
        }
        return "";
    }

    /**
     * A shallow copy, which the tax computation edits without touching the line shown.
     */
    @Override
    public InvoiceLineDTO clone() {
        // super.clone copies every field: primitives by value, and references such as invoice and
        // the strings by reference. The copy and the original therefore share one InvoiceDTO
        // object.
        try {
            return (InvoiceLineDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable. The AssertionError only
            // satisfies the checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * The tax type as text (sales, rent or miscellaneous tax); "" for any other type.
     */
    public String getTaxTypeDescription(Context ctx) {
        // Only the three tax types have text. For example, taxType 2 returns the rentTax string
        // from the context's resources.
        switch (taxType) {
        case 1:
            return ctx.getResources().getString(R.string.salesTax);
        case 2:
            return ctx.getResources().getString(R.string.rentTax);
        case 3:
            return ctx.getResources().getString(R.string.miscTax);
        // Any value other than 1, 2 or 3 ends here and yields empty text rather than null.
        default:
            return "";
        }
    }

    /**
     * Reads the invoice's "invoiceLineList" and adds each line to the invoice's line array; the
     * lines are written when the invoice is.
     */
    public static void getDTOListFromSoap(SoapObject invoiceSoap, InvoiceDTO invoiceDTO) throws Exception {
        // The list is fetched by property name from the invoice's SOAP object. Index i then walks
        // its children in the order they appear in the response.
        SoapObject listSoap = (SoapObject) invoiceSoap.getProperty("invoiceLineList");
        // getPropertyCount counts every child, objects and other values alike, which is why the
        // type check below is needed.
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            Object item = listSoap.getProperty(i);
            // An entry that is not a SoapObject is skipped instead of cast. One such entry
            // therefore neither ends the loop nor aborts parsing the invoice.
            if (!(item instanceof SoapObject)) {
                continue;
            }
            SoapObject itemSoap = (SoapObject) item;
            // A new line starts from its fields' defaults (0, false, null), and each attribute
            // read below overwrites one of them.
            InvoiceLineDTO line = new InvoiceLineDTO();
            // Fields are assigned directly rather than through setters. The invoice reference has
            // to be present because the invoice_id column is non-null when the line is written
            // together with its invoice.
            line.invoice = invoiceDTO;
            // This is the server id of the line. This reader leaves both the local id and
            // wearerInventoryID untouched.
            line.original_id = Utils.safelyParseLongAttr(itemSoap, "OLID");
            line.lineNumber = Utils.safelyParseIntAttr(itemSoap, "LN");
            line.sequence = Utils.safelyParseIntAttr(itemSoap, "SQ");
            line.lineType = Utils.safelyParseIntAttr(itemSoap, "LT");
            line.lineTypeDesc = Utils.safelyParseStringAttr(itemSoap, "LTD");
            line.invoiceLineSubtype = Utils.safelyParseLongAttr(itemSoap, "LST");
            line.code = Utils.safelyParseStringAttr(itemSoap, "CO");
            line.description = Utils.safelyParseStringAttr(itemSoap, "DE");
            line.sizeCode = Utils.safelyParseStringAttr(itemSoap, "SC");
            line.finMethodCode = Utils.safelyParseStringAttr(itemSoap, "FC");
            line.frequencyCode = Utils.safelyParseStringAttr(itemSoap, "FR");
            line.billingMethod = Utils.safelyParseIntAttr(itemSoap, "BM");
            line.invQty = Utils.safelyParseIntAttr(itemSoap, "IQ");
            line.delQty = Utils.safelyParseIntAttr(itemSoap, "DQ");
            line.prebilledQty = Utils.safelyParseIntAttr(itemSoap, "PQ");
            line.pickUpQty = Utils.safelyParseIntAttr(itemSoap, "PUQ");
            line.qtyToPick = Utils.safelyParseIntAttr(itemSoap, "QTP");
            // Amounts and rates are parsed as doubles and kept as they are; no rounding is done
            // while reading.
            line.price = Utils.safelyParseDoubleAttr(itemSoap, "PR");
            line.prebilledAmt = Utils.safelyParseDoubleAttr(itemSoap, "PA");
            line.percentage = Utils.safelyParseDoubleAttr(itemSoap, "PE");
            line.minQty = Utils.safelyParseDoubleAttr(itemSoap, "MQ");
            line.minPerc = Utils.safelyParseDoubleAttr(itemSoap, "MPE");
            line.minFreq = Utils.safelyParseIntAttr(itemSoap, "MF");
            line.minAmount = Utils.safelyParseDoubleAttr(itemSoap, "MIA");
            line.maxAmount = Utils.safelyParseDoubleAttr(itemSoap, "MAA");
            line.overAmt = Utils.safelyParseDoubleAttr(itemSoap, "OA");
            line.adjQty = Utils.safelyParseIntAttr(itemSoap, "AQ");
            line.adjDelQty = Utils.safelyParseIntAttr(itemSoap, "ADQ");
            line.adjAmt = Utils.safelyParseDoubleAttr(itemSoap, "AA");
            line.adjReason_id = Utils.safelyParseLongAttr(itemSoap, "AR");
            line.srcMethod = Utils.safelyParseIntAttr(itemSoap, "SM");
            line.srcPercentage = Utils.safelyParseDoubleAttr(itemSoap, "SP");
            line.ser = Utils.safelyParseIntAttr(itemSoap, "SE");
            line.taxType = Utils.safelyParseIntAttr(itemSoap, "TT");
            line.taxPercentage = Utils.safelyParseDoubleAttr(itemSoap, "TP");
            line.totalTax = Utils.safelyParseDoubleAttr(itemSoap, "TX");
            line.suppressStateTax = Utils.safelyParseBooleanAttr(itemSoap, "SST");
            line.extend = Utils.safelyParseBooleanAttr(itemSoap, "EX");
            line.subjectToMin = Utils.safelyParseBooleanAttr(itemSoap, "STM");
            line.manualAdjusted = Utils.safelyParseBooleanAttr(itemSoap, "MA");
            line.allowAdjust = Utils.safelyParseBooleanAttr(itemSoap, "AL");
            line.isFixedAmountSpecialCharge = Utils.safelyParseBooleanAttr(itemSoap, "FAS");
            // The five slot codes are read in order from SC1 to SC5, matching the numbering used
            // by getSpecialChargeCodeValueByIndex.
            line.specialChargeCode1 = Utils.safelyParseStringAttr(itemSoap, "SC1");
            line.specialChargeCode2 = Utils.safelyParseStringAttr(itemSoap, "SC2");
            line.specialChargeCode3 = Utils.safelyParseStringAttr(itemSoap, "SC3");
            line.specialChargeCode4 = Utils.safelyParseStringAttr(itemSoap, "SC4");
            line.specialChargeCode5 = Utils.safelyParseStringAttr(itemSoap, "SC5");
            line.wearerNumber = Utils.safelyParseLongAttr(itemSoap, "WN");
            line.wearerName = Utils.safelyParseStringAttr(itemSoap, "WNA");
            line.wearerLocker = Utils.safelyParseStringAttr(itemSoap, "WL");
            // WI is optional. When the attribute is absent the field stays null, and when present
            // its parsed value is boxed. This lets a line without a garment be told apart from one
            // whose garment id is 0.
            line.extWearerInventoryID = itemSoap.hasAttribute("WI") ? Long.valueOf(Utils.safelyParseLongAttr(itemSoap, "WI")) : null;
            line.lossWeeksToGo = Utils.safelyParseIntAttr(itemSoap, "LW");
            line.lossSpecialCharge = Utils.safelyParseStringAttr(itemSoap, "LSC");
            line.transactionDate = Utils.safelyParseLongAttr(itemSoap, "TD");
            // The line joins the invoice's array in response order. Nothing is written to the
            // database here.
            invoiceDTO.addInvoiceLineToArray(line);
        }
    }

    /**
     * REST counterpart of getDTOListFromSoap: links the lines Gson read to the invoice and adds
     * them to its line array.
     */
    public static void getInvoiceLineDTOList(InvoiceDTO invoiceDTO) {
        // The invoice's temporary list holds the lines Gson read. A null or empty list returns at
        // once and leaves the line array as it was.
        List<InvoiceLineDTO> lines = invoiceDTO.getInvoiceLinesTemp();
        if (Utils.isEmptyList(lines)) {
            return;
        }
        for (InvoiceLineDTO line : lines) {
            // Only the string fields are passed through Utils.safelyParseRestStringAttr. Numbers,
            // booleans and extWearerInventoryID keep the values Gson gave them, so a missing WI
            // stays null, just as in the SOAP reader.
            line.lineTypeDesc = Utils.safelyParseRestStringAttr(line.lineTypeDesc);
            line.code = Utils.safelyParseRestStringAttr(line.code);
            line.description = Utils.safelyParseRestStringAttr(line.description);
            line.sizeCode = Utils.safelyParseRestStringAttr(line.sizeCode);
            line.finMethodCode = Utils.safelyParseRestStringAttr(line.finMethodCode);
            line.frequencyCode = Utils.safelyParseRestStringAttr(line.frequencyCode);
            // The five special charge codes get the same treatment, so a slot lookup by index sees
            // values that have passed through the REST helper.
            line.specialChargeCode1 = Utils.safelyParseRestStringAttr(line.specialChargeCode1);
            line.specialChargeCode2 = Utils.safelyParseRestStringAttr(line.specialChargeCode2);
            line.specialChargeCode3 = Utils.safelyParseRestStringAttr(line.specialChargeCode3);
            line.specialChargeCode4 = Utils.safelyParseRestStringAttr(line.specialChargeCode4);
            line.specialChargeCode5 = Utils.safelyParseRestStringAttr(line.specialChargeCode5);
            line.wearerName = Utils.safelyParseRestStringAttr(line.wearerName);
            line.wearerLocker = Utils.safelyParseRestStringAttr(line.wearerLocker);
            // Gson skips the transient invoice field, so it must be set here. Without it, writing
            // the line would violate the non-null invoice_id column.
            line.invoice = invoiceDTO;
            // Lines are added in the order of the temporary list. As in the SOAP reader, nothing
            // is written to the database here.
            invoiceDTO.addInvoiceLineToArray(line);
        }
    }
}
