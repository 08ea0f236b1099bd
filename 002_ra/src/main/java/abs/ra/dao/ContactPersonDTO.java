/*
 * Maps a customer's contact person to an ORMLite row that has a generated local key and keeps the
 * server id in a separate column. This lets persons made on the device and downloaded persons
 * share one table. Downloaded persons come either from SOAP through getDTOFromSoap, or from JSON
 * through Gson and saveContactPersonList. Both readers look up the person's function among the
 * function rows already stored and set the person active. The function table must therefore be
 * filled before the persons, or the function link comes out null, and neither reader sets the
 * transaction link.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContactPersonDBManager;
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
 * A contact person of a customer. Downloaded persons carry their server id in abssolute_id; a
 * person created on the device has abssolute_id -1 and is linked to the transaction (214 create,
 * 215 modify, 216 replace) that uploads the change.
 */
@DatabaseTable(daoClass = ContactPersonDBManager.class, tableName = "ContactPersonDTO")
public class ContactPersonDTO implements Serializable {

    /**
     * These names are used as the column names in the annotations below, so renaming a constant
     * renames its column in the table.
     */
    public static final String COLUMN_NAME_ABSSOLUTE_ID = "abssolute_id";
    public static final String COLUMN_NAME_CUSTOMER_ID = "customer_id";
    public static final String COLUMN_NAME_ACTIVE_YN = "active_YN";
    public static final String COLUMN_NAME_INVOICE_CONTACTPERSON_YN = "invoiceContactPersonYN";
    public static final String COLUMN_NAME_CONTACTPERSONFUNCTION_ID = "contactPersonFunction_id";
    public static final String COLUMN_NAME_TRANSACTION_ID = "transactionDto_id";

    /**
     * Local key; createOrUpdateListOfContactPersonsInBatch matches downloaded persons on
     * abssolute_id and reuses this id.
     */
    @DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    /**
     * Server id of a downloaded person, read from "ORID". The schema puts no unique constraint on
     * it; it is a plain column.
     */
    @SerializedName("ORID")
    @DatabaseField(columnName = COLUMN_NAME_ABSSOLUTE_ID, canBeNull = false, dataType = DataType.LONG)
    private long abssolute_id;

    @SerializedName("CUID")
    @DatabaseField(columnName = COLUMN_NAME_CUSTOMER_ID, canBeNull = false, dataType = DataType.LONG)
    private long customer_id;

    /**
     * The download does not carry this flag; both readers set it to true for every person they
     * receive.
     */
    @DatabaseField(columnName = COLUMN_NAME_ACTIVE_YN, canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean active_YN;

    @SerializedName("INCP")
    @DatabaseField(columnName = COLUMN_NAME_INVOICE_CONTACTPERSON_YN, canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean invoiceContactPersonYN;

    @SerializedName("NAME")
    @DatabaseField(dataType = DataType.STRING, width = 60)
    private String name;

    @SerializedName("PHNR")
    @DatabaseField(dataType = DataType.STRING, width = 30)
    private String phoneNumber;

    @SerializedName("MONR")
    @DatabaseField(dataType = DataType.STRING, width = 30)
    private String mobileNumber;

    @SerializedName("EMAI")
    @DatabaseField(dataType = DataType.STRING, width = 300)
    private String email;

    /**
     * Deleting a function row sets this column to NULL rather than deleting the person.
     * foreignAutoRefresh loads the full function whenever the person is read.
     */
    @DatabaseField(columnName = COLUMN_NAME_CONTACTPERSONFUNCTION_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true,
            columnDefinition = "long references ContactPersonFunctionDTO(id) on delete set NULL")
    private ContactPersonFunctionDTO contactPersonFunction;

    /**
     * The pending change made on the device, null when there is none.
     */
    @DatabaseField(columnName = COLUMN_NAME_TRANSACTION_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true,
            columnDefinition = "long references TransactionDTO(id) on delete set NULL")
    private TransactionDTO transaction;

    /**
     * Function id from JSON; saveContactPersonList turns it into contactPersonFunction.
     */
    @SerializedName("FUNC")
    private long contactPersonFunctionIDTemp;

    /**
     * Leaves id at 0, which ORMLite treats as unset for a generated key and replaces with a new
     * value on insert.
     */
    public ContactPersonDTO() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAbssolute_id() {
        return abssolute_id;
    }

    public void setAbssolute_id(long abssolute_id) {
        this.abssolute_id = abssolute_id;
    }

    public long getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(long customer_id) {
        this.customer_id = customer_id;
    }

    public void setActive_YN(boolean active_YN) {
        this.active_YN = active_YN;
    }

    public void setInvoiceContactPersonYN(boolean invoiceContactPersonYN) {
        this.invoiceContactPersonYN = invoiceContactPersonYN;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public ContactPersonFunctionDTO getContactPersonFunction() {
        return contactPersonFunction;
    }

    public void setContactPersonFunction(ContactPersonFunctionDTO contactPersonFunction) {
        this.contactPersonFunction = contactPersonFunction;
    }

    public TransactionDTO getTransaction() {
        return transaction;
    }

    public void setTransaction(TransactionDTO transaction) {
        this.transaction = transaction;
    }

    /**
     * Reads the "contactPersonsList" list. The function is looked up by its id among the functions
     * already saved (null when unknown). The caller saves the list through
     * createOrUpdateListOfContactPersonsInBatch, which keeps persons with a pending change.
     */
    public static ArrayList<ContactPersonDTO> getDTOFromSoap(SoapObject soap) throws Exception {
        ArrayList<ContactPersonDTO> list = new ArrayList<ContactPersonDTO>();
        SoapObject listSoap = (SoapObject) soap.getProperty("contactPersonsList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject personSoap = (SoapObject) listSoap.getProperty(i);
            ContactPersonDTO dto = new ContactPersonDTO();
            // Only abssolute_id is set, never id, so each returned person still has local key 0
            // until the batch save matches it to an existing row.
            dto.setAbssolute_id(Utils.safelyParseLongAttr(personSoap, "ORID"));
            dto.setCustomer_id(Utils.safelyParseLongAttr(personSoap, "CUID"));
            dto.setName(Utils.safelyParseStringAttr(personSoap, "NAME"));
            dto.setPhoneNumber(Utils.safelyParseStringAttr(personSoap, "PHNR"));
            dto.setMobileNumber(Utils.safelyParseStringAttr(personSoap, "MONR"));
            dto.setEmail(Utils.safelyParseStringAttr(personSoap, "EMAI"));
            dto.setInvoiceContactPersonYN(Utils.safelyParseBooleanAttr(personSoap, "INCP"));
            // queryForId returns null when no function with that id is stored. For example, "FUNC"
            // 7 with no function row 7 saved gives a person with no function.
            dto.setContactPersonFunction(DatabaseHelper.getInstance().getContactPersonFunctionDBMgr()
                    .queryForId(Utils.safelyParseLongAttr(personSoap, "FUNC")));
            // transaction is left null, as it is for every downloaded person; only changes made on
            // the device set it.
            dto.setActive_YN(true);
            list.add(dto);
        }
        return list;
    }

    /**
     * REST counterpart of getDTOFromSoap; saved the same way.
     */
    public static void saveContactPersonList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ContactPersonDTO> list = mobileDeviceRestDataDTO.getContactPersonsList();
        // An empty download saves nothing, so the persons already stored are left as they are.
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact person list");
            for (ContactPersonDTO dto : list) {
                // The same lookup as the SOAP path, using the id that Gson read from "FUNC" into a
                // field with no column.
                dto.setContactPersonFunction(DatabaseHelper.getInstance().getContactPersonFunctionDBMgr()
                        .queryForId(dto.contactPersonFunctionIDTemp));
                dto.setActive_YN(true);
            }
            // Persons go through this dedicated batch method rather than the generic
            // createOrUpdate, because their key is local and the match has to use abssolute_id.
            DatabaseHelper.getInstance().getContactPersonDbMgr().createOrUpdateListOfContactPersonsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact person list");
        }
    }
}
