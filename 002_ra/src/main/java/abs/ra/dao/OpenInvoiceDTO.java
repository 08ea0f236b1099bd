/*
 * Represents one open item of a customer's account and loads such items from the server in two
 * formats. getDTOFromSoap walks the openInvoiceList property and builds each object attribute by
 * attribute through the Utils parsers. saveOpenInvoiceList receives objects that Gson has already
 * deserialized through the @SerializedName keys and only cleans the description before saving.
 * Either path attaches the owning MobileDeviceDataDTO and writes through the OpenInvoiceDBManager
 * from DatabaseHelper, keyed by server id, so a repeated download replaces rows instead of
 * duplicating them.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.OpenInvoiceDBManager;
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
 * An open item of a customer's account: an unpaid invoice or miscellaneous charge (debit) or an
 * overpayment (credit, stored with a negative open amount). The id is the server id, so a
 * repeated download updates the row. The checked flag and applied amount only live on screen.
 */
@DatabaseTable(daoClass = OpenInvoiceDBManager.class, tableName = "OpenInvoiceDTO")
public class OpenInvoiceDTO implements Serializable {

    /**
     * The column text for delToCustomer_id is deltocustomer_id, which differs from the field name,
     * so queries must use these constants rather than field names.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CUSTOMER_ID = "customer_id";
    public static final String COLUMN_DEBIT_CREDIT = "debitCredit";
    public static final String COLUMN_TRANSACTION_DATE = "transactionDate";
    public static final String COLUMN_INVOICE_YN = "invoiceYN";
    public static final String COLUMN_OVER_PAYMENT = "overPayment";
    public static final String COLUMN_MISCELLANEOUS_TRANSACTION = "miscellaneousTransaction";
    public static final String COLUMN_DEL_TO_CUSTOMER_ID = "deltocustomer_id";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    /**
     * Primary key taken from the server's ID; with id = true and no generated id, createOrUpdate
     * matches rows on it.
     */
    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_ID, dataType = DataType.LONG, id = true, canBeNull = false)
    private long id;

    @SerializedName("CU")
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, dataType = DataType.LONG, canBeNull = false)
    private long customer_id;

    /**
     * The customer the invoice was delivered to, when another customer pays it; 0 otherwise.
     */
    @SerializedName("DC")
    @DatabaseField(columnName = COLUMN_DEL_TO_CUSTOMER_ID, dataType = DataType.LONG, canBeNull = false)
    private long delToCustomer_id;

    @SerializedName("DE")
    @DatabaseField(dataType = DataType.STRING, width = 30)
    private String description;

    /**
     * Stored as a plain long rather than as a date type; the SOAP path reads the TD attribute with
     * the long parser.
     */
    @SerializedName("TD")
    @DatabaseField(columnName = COLUMN_TRANSACTION_DATE, dataType = DataType.LONG, canBeNull = false)
    private long transactionDate;

    /**
     * Not null: the SOAP path always sets it from OA, and a primitive double can never hold null.
     */
    @SerializedName("OA")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double openAmount;

    /**
     * "D" for a debit, "C" for a credit.
     */
    @SerializedName("CD")
    @DatabaseField(columnName = COLUMN_DEBIT_CREDIT, dataType = DataType.STRING, width = 1)
    private String debitCredit;

    /**
     * True for a real invoice, which can be e-mailed again.
     */
    @SerializedName("IN")
    @DatabaseField(columnName = COLUMN_INVOICE_YN, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean invoiceYN;

    /**
     * Like IN, the OP and MT flags are primitives in NOT NULL columns; on the REST path, Gson
     * leaves an absent flag at its default of false.
     */
    @SerializedName("OP")
    @DatabaseField(columnName = COLUMN_OVER_PAYMENT, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean overPayment;

    @SerializedName("MT")
    @DatabaseField(columnName = COLUMN_MISCELLANEOUS_TRANSACTION, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean miscellaneousTransaction;

    /**
     * Deleting the owning MobileDeviceDataDTO row also deletes its open invoices through the
     * cascade.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    private transient boolean checked;

    /**
     * Amount the user applies against this item on screen; like checked, it is not stored and is 0
     * on every freshly loaded object.
     */
    private transient double appliedAmount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomer_id(long customer_id) {
        this.customer_id = customer_id;
    }

    public void setDelToCustomer_id(long delToCustomer_id) {
        this.delToCustomer_id = delToCustomer_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(long transactionDate) {
        this.transactionDate = transactionDate;
    }

    public double getOpenAmount() {
        return openAmount;
    }

    public void setOpenAmount(double openAmount) {
        this.openAmount = openAmount;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public boolean isInvoiceYN() {
        return invoiceYN;
    }

    public void setInvoiceYN(boolean invoiceYN) {
        this.invoiceYN = invoiceYN;
    }

    public void setOverPayment(boolean overPayment) {
        this.overPayment = overPayment;
    }

    public void setMiscellaneousTransaction(boolean miscellaneousTransaction) {
        this.miscellaneousTransaction = miscellaneousTransaction;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public double getAppliedAmount() {
        return appliedAmount;
    }

    public void setAppliedAmount(double appliedAmount) {
        this.appliedAmount = appliedAmount;
    }

    /**
     * Reads every entry of "openInvoiceList" and writes it at once, keyed by the server id.
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        // Items are read by index, and each one is a nested SoapObject carrying the attributes
        // named by the @SerializedName keys above.
        SoapObject listSoap = (SoapObject) soap.getProperty("openInvoiceList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            OpenInvoiceDTO openInvoiceDTO = new OpenInvoiceDTO();
            openInvoiceDTO.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            openInvoiceDTO.setCustomer_id(Utils.safelyParseLongAttr(itemSoap, "CU"));
            openInvoiceDTO.setDelToCustomer_id(Utils.safelyParseLongAttr(itemSoap, "DC"));
            openInvoiceDTO.setDescription(Utils.safelyParseStringAttr(itemSoap, "DE"));
            openInvoiceDTO.setTransactionDate(Utils.safelyParseLongAttr(itemSoap, "TD"));
            // OA goes through the double parser to match the DOUBLE column, while debitCredit from
            // CD is kept as a raw string.
            openInvoiceDTO.setOpenAmount(Utils.safelyParseDoubleAttr(itemSoap, "OA"));
            openInvoiceDTO.setDebitCredit(Utils.safelyParseStringAttr(itemSoap, "CD"));
            openInvoiceDTO.setInvoiceYN(Utils.safelyParseBooleanAttr(itemSoap, "IN"));
            openInvoiceDTO.setOverPayment(Utils.safelyParseBooleanAttr(itemSoap, "OP"));
            openInvoiceDTO.setMiscellaneousTransaction(Utils.safelyParseBooleanAttr(itemSoap, "MT"));
            // Every item is linked to the same download object that was passed in, and the cascade
            // on the foreign column relies on that link to delete the items later.
            openInvoiceDTO.setMobileDeviceData(mobileDeviceDataDTO);
            // Saved one row per iteration; an item whose ID already exists overwrites that row.
            DatabaseHelper.getInstance().getOpenInvoiceDBManager().createOrUpdate(openInvoiceDTO);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap; a null or empty list saves nothing.
     */
    public static void saveOpenInvoiceList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<OpenInvoiceDTO> list = mobileDeviceRestDataDTO.getOpenInvoiceList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving open invoice list");
            for (OpenInvoiceDTO openInvoiceDTO : list) {
                // Only the REST path passes the Gson-filled description through
                // Utils.safelyParseRestStringAttr before storing it; the SOAP path reads it with
                // safelyParseStringAttr instead.
                openInvoiceDTO.setDescription(Utils.safelyParseRestStringAttr(openInvoiceDTO.getDescription()));
                // The REST download object is itself a MobileDeviceDataDTO, so it becomes the
                // owner row for the cascade.
                openInvoiceDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            // One batch call for the whole list instead of one createOrUpdate per item.
            DatabaseHelper.getInstance().getOpenInvoiceDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving open invoice list");
        }
    }
}
