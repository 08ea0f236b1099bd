/*
 * Holds one customer contact record stored through ORMLite in the ContactDTO table, filled from
 * either of two sync formats: a ksoap2 SoapObject tree or a Gson-built list inside
 * MobileDeviceRestDataDTO. Both import paths look up the related person, category, cause and
 * resolution rows in the local database, set the transaction, viewed and active fields to fixed
 * values and normalise the follow-up date. Each then saves the contact with createOrUpdate and
 * passes its follow-up notes to ContactFollowUpNoteDTO. The related rows must already be in the
 * database before contacts are imported, or those links are not set. The *IDTemp fields and the
 * notes list carry server data for the REST path only and have no table column.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContactDBManager;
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

@DatabaseTable(daoClass = ContactDBManager.class, tableName = "ContactDTO")
public class ContactDTO implements Serializable {

    /**
     * Key and values for a mode setting; nothing in this class reads them.
     */
    public static final String MODE = "mode";
    public static final String MODE_EDIT = "edit";
    public static final String MODE_WEARER_TRANSFER = "wearerTransfer";

    private static final String TAG = ContactDTO.class.getName();

    /**
     * Values held in priority; a new object starts at PRIORITY_LOW until an import overwrites it
     * with the PRIO value.
     */
    public static final int PRIORITY_LOW    = 1;
    public static final int PRIORITY_MEDIUM = 2;
    public static final int PRIORITY_HIGH   = 3;

    /**
     * Values held in status; a new object starts at CONTACTSTATUS_NEW, and both import paths
     * overwrite it with the server's STAT value.
     */
    public static final int CONTACTSTATUS_NEW            = 1;
    public static final int CONTACTSTATUS_NEEDSFOLLOWUP  = 2;
    public static final int CONTACTSTATUS_INPROGRESS     = 3;
    public static final int CONTACTSTATUS_COMPLETED      = 4;
    public static final int CONTACTSTATUS_CLOSED         = 6;

    /**
     * Column names shared by the field annotations below, so other code can refer to the same
     * strings.
     */
    public static final String COLUMN_NAME_CALLNUMBER = "number";
    public static final String COLUMN_NAME_CONTACTABSSOLUTE_ID = "abssolute_id";
    public static final String COLUMN_NAME_ACTIVE_YN = "active_YN";
    public static final String COLUMN_NAME_MESSAGEVIEWED = "messageViewed";
    public static final String COLUMN_NAME_CONTACTCUSTOMER_ID = "customer_id";
    public static final String COLUMN_NAME_CONTACTPERSONDTO_ID = "contactPerson_id";
    public static final String COLUMN_NAME_CONTACTCATEGORY_ID = "contactCategory_id";
    public static final String COLUMN_NAME_CONTACTCAUSE_ID = "contactCause_id";
    public static final String COLUMN_NAME_CONTACTRESOLUTION_ID = "contactResolution_id";
    public static final String COLUMN_NAME_TRANSACTION_ID = "transactionDto_id";
    public static final String COLUMN_NAME_NEWDATE = "newDate";
    public static final String COLUMN_NAME_FOLLOWUP_DATE = "followUpDate";
    public static final String COLUMN_NAME_BLOCKDEPARTUREONSTOP = "blockDepartureOnStop";
    public static final String COLUMN_NAME_CHECKBEFOREROUTESTART = "checkBeforeRouteStart";

    // @formatter:off
	@DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
	private long id;

    @DatabaseField(columnName = ContactDTO.COLUMN_NAME_CALLNUMBER, canBeNull = false, dataType = DataType.LONG)
    @SerializedName("NUMB")
	private long number;

    /**
     * Server-side id taken from ORID, kept apart from the locally generated id.
     */
    @DatabaseField(columnName = ContactDTO.COLUMN_NAME_CONTACTABSSOLUTE_ID, canBeNull = false, dataType = DataType.LONG)
    @SerializedName("ORID")
    private long abssolute_id;

	/**
	 * Both import methods set this to true for every contact they save.
	 */
	@DatabaseField(columnName = ContactDTO.COLUMN_NAME_ACTIVE_YN, dataType = DataType.BOOLEAN)
	private boolean active_YN;

	/**
	 * Both import methods set this to false, so an imported contact reads as not yet viewed.
	 */
	@DatabaseField(columnName = ContactDTO.COLUMN_NAME_MESSAGEVIEWED, canBeNull = false, dataType = DataType.BOOLEAN)
	private boolean messageViewed;

    @DatabaseField(columnName = ContactDTO.COLUMN_NAME_CONTACTCUSTOMER_ID, canBeNull = false, dataType = DataType.LONG)
	@SerializedName("CUID")
    private long customer_id;

	/**
	 * foreignAutoRefresh makes ORMLite load the referenced person when a contact is read, and the
	 * column definition sets this link to NULL when that person row is deleted, so the contact
	 * itself survives.
	 */
	@DatabaseField(columnName = ContactDTO.COLUMN_NAME_CONTACTPERSONDTO_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true,
            columnDefinition = "long references ContactPersonDTO(id) on delete set NULL")
    private ContactPersonDTO contactPerson;

    /**
     * Category, cause and resolution follow the same pattern: loaded with the contact and cleared
     * to NULL when the referenced row is deleted; the import paths find them by local id with
     * queryForId.
     */
    @DatabaseField(columnName = ContactDTO.COLUMN_NAME_CONTACTCATEGORY_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true,
            columnDefinition = "long references ContactCategoryDTO(id) on delete set NULL")
	private ContactCategoryDTO category;

    @DatabaseField(columnName = ContactDTO.COLUMN_NAME_CONTACTCAUSE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true,
            columnDefinition = "long references ContactCauseDTO(id) on delete set NULL")
	private ContactCauseDTO cause;

    @DatabaseField(columnName = ContactDTO.COLUMN_NAME_CONTACTRESOLUTION_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true,
            columnDefinition = "long references ContactResolutionDTO(id) on delete set NULL")
    private ContactResolutionDTO resolution;

	/**
	 * Both import methods set this to null.
	 */
	@DatabaseField(columnName = ContactDTO.COLUMN_NAME_TRANSACTION_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true,
            columnDefinition = "long references TransactionDTO(id) on delete set NULL")
    private TransactionDTO transaction;

    @DatabaseField(columnName = ContactDTO.COLUMN_NAME_NEWDATE, canBeNull = false, dataType = DataType.LONG)
    @SerializedName("NEDA")
    private long newDate;

    /**
     * A value of 0 means no follow-up date: both import methods end with 0 when the server value
     * is zero or less, or falls in year 2099.
     */
    @DatabaseField(columnName = ContactDTO.COLUMN_NAME_FOLLOWUP_DATE, canBeNull = false, dataType = DataType.LONG)
    @SerializedName("FD")
    private long followUpDate;

    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    @SerializedName("PRIO")
    private int priority = PRIORITY_LOW;

    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    @SerializedName("STAT")
    private int status = CONTACTSTATUS_NEW;

    /**
     * Not nullable and limited to a width of 500 in the column definition; it stores whatever CONO
     * carries.
     */
    @DatabaseField(dataType = DataType.STRING, width = 500, canBeNull = false)
    @SerializedName("CONO")
    private String contactNotes;

    @DatabaseField(dataType = DataType.STRING, width = 500, canBeNull = true)
    @SerializedName("FUNS")
    private String followUpNotes;

    @DatabaseField(columnName = ContactDTO.COLUMN_NAME_BLOCKDEPARTUREONSTOP, canBeNull = false, dataType = DataType.BOOLEAN)
    @SerializedName("BD")
    private boolean blockDepartureOnStop;

    @DatabaseField(columnName = ContactDTO.COLUMN_NAME_CHECKBEFOREROUTESTART, canBeNull = false, dataType = DataType.BOOLEAN)
    @SerializedName("RS")
    private boolean checkBeforeRouteStart;

    @SerializedName("CATE")
    private long    categoryIDTemp;
    @SerializedName("RESO")
    private long    resolutionIDTemp;
    @SerializedName("CAUS")
    private long    causeIDTemp;
    @SerializedName("COPE")
    private long    contactPersonIDTemp;
    /**
     * Also not stored in this table; saveContactList passes it to
     * ContactFollowUpNoteDTO.saveContactFollowUpNoteList after the contact row is written.
     */
    @SerializedName("FNL")
    private List<ContactFollowUpNoteDTO> followUpNotesList;

    // @formatter:on

    public ContactDTO(long id) {
        this.id = id;
    }

    /**
     * Starts with id -1 until setId or a database insert sets it.
     */
    public ContactDTO() {
        this(-1);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(long customer_id) {
        this.customer_id = customer_id;
    }

    public long getAbssolute_id() {
        return abssolute_id;
    }

    public void setAbssolute_id(long abssolute_id) {
        this.abssolute_id = abssolute_id;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public long getNewDate() {
        return newDate;
    }

    public void setNewDate(long newDate) {
        this.newDate = newDate;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public ContactPersonDTO getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(ContactPersonDTO contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getContactNotes() {
        return contactNotes;
    }

    public void setContactNotes(String contactNotes) {
        this.contactNotes = contactNotes;
    }

    public String getFollowUpNotes() {
        return followUpNotes;
    }

    public void setFollowUpNotes(String followUpNotes) {
        this.followUpNotes = followUpNotes;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ContactCategoryDTO getCategory() {
        return category;
    }

    public void setCategory(ContactCategoryDTO category) {
        this.category = category;
    }

    public ContactCauseDTO getCause() {
        return cause;
    }

    public void setCause(ContactCauseDTO cause) {
        this.cause = cause;
    }

    public ContactResolutionDTO getResolution() {
        return resolution;
    }

    public void setResolution(ContactResolutionDTO resolution) {
        this.resolution = resolution;
    }

    public TransactionDTO getTransaction() {
        return transaction;
    }

    public void setTransaction(TransactionDTO transaction) {
        this.transaction = transaction;
    }

    public boolean isMessageViewed() {
        return messageViewed;
    }

    public void setMessageViewed(boolean messageViewed) {
        this.messageViewed = messageViewed;
    }

    public boolean isActive_YN() {
        return active_YN;
    }

    public void setActive_YN(boolean active_YN) {
        this.active_YN = active_YN;
    }

    public long getFollowUpDate() {
        return followUpDate;
    }

    public void setFollowUpDate(long followUpDate) {
        this.followUpDate = followUpDate;
    }

    public boolean isBlockDepartureOnStop() {
        return blockDepartureOnStop;
    }

    public void setBlockDepartureOnStop(boolean blockDepartureOnStop) {
        this.blockDepartureOnStop = blockDepartureOnStop;
    }

    public boolean isCheckBeforeRouteStart() {
        return checkBeforeRouteStart;
    }

    public void setCheckBeforeRouteStart(boolean checkBeforeRouteStart) {
        this.checkBeforeRouteStart = checkBeforeRouteStart;
    }

    public long getContactPersonIDTemp() {
        return contactPersonIDTemp;
    }

    public void setContactPersonIDTemp(long contactPersonIDTemp) {
        this.contactPersonIDTemp = contactPersonIDTemp;
    }

    public long getCategoryIDTemp() {
        return categoryIDTemp;
    }

    public void setCategoryIDTemp(long categoryIDTemp) {
        this.categoryIDTemp = categoryIDTemp;
    }

    public long getCauseIDTemp() {
        return causeIDTemp;
    }

    public void setCauseIDTemp(long causeIDTemp) {
        this.causeIDTemp = causeIDTemp;
    }

    public long getResolutionIDTemp() {
        return resolutionIDTemp;
    }

    public void setResolutionIDTemp(long resolutionIDTemp) {
        this.resolutionIDTemp = resolutionIDTemp;
    }

    public List<ContactFollowUpNoteDTO> getFollowUpNotesList() {
        return followUpNotesList;
    }

    public void setFollowUpNotesList(List<ContactFollowUpNoteDTO> followUpNotesList) {
        this.followUpNotesList = followUpNotesList;
    }

    /**
     * Reads every contact under the contactData child of botDisSoap, builds a ContactDTO for each,
     * saves it, then saves any follow-up notes it carries. Each child is cast to SoapObject, so a
     * child of another type throws ClassCastException; any exception ends the loop, and contacts
     * handled before it stay saved.
     */
    public static void getDTOFromSoap(SoapObject botDisSoap) throws Exception {

        SoapObject contactSoapList = (SoapObject) botDisSoap.getProperty("contactData");
        for (int j = 0; j < contactSoapList.getPropertyCount(); j++) {

            ContactDTO contactDTO = new ContactDTO();
            SoapObject contactSoap = (SoapObject) contactSoapList.getProperty(j);

            contactDTO.setCustomer_id(Utils.safelyParseLongAttr(contactSoap, "CUID"));
            contactDTO.setAbssolute_id(Utils.safelyParseLongAttr(contactSoap, "ORID"));
            contactDTO.setContactNotes(Utils.safelyParseStringAttr(contactSoap, "CONO"));
            // The contact person is matched by its server id from COPE, while category, cause and
            // resolution below are matched by local primary key with queryForId.
            contactDTO.setContactPerson(
                    DatabaseHelper.getInstance().getContactPersonDbMgr().getContactPersonByABSSoluteID(
                            Utils.safelyParseLongAttr(contactSoap, "COPE")));
            contactDTO.setFollowUpNotes(Utils.safelyParseStringAttr(contactSoap, "FUNS"));
            contactDTO.setNewDate(Utils.safelyParseLongAttr(contactSoap, "NEDA"));
            contactDTO.setNumber(Utils.safelyParseLongAttr(contactSoap, "NUMB"));
            contactDTO.setPriority(Utils.safelyParseIntAttr(contactSoap, "PRIO"));
            contactDTO.setCategory(DatabaseHelper.getInstance().getContactCategoryDBManager().queryForId(
                    Utils.safelyParseLongAttr(contactSoap, "CATE")));
            contactDTO.setCause(DatabaseHelper.getInstance().getContactCauseDBManager().queryForId(
                    Utils.safelyParseLongAttr(contactSoap, "CAUS")));
            contactDTO.setResolution(DatabaseHelper.getInstance().getContactResolutionDBManager().queryForId(
                    Utils.safelyParseLongAttr(contactSoap, "RESO")));
            contactDTO.setStatus(Utils.safelyParseIntAttr(contactSoap, "STAT"));
            // These three values are the same for every imported contact; none is read from the
            // SOAP data.
            contactDTO.setTransaction(null);
            contactDTO.setMessageViewed(false);
            contactDTO.setActive_YN(true);
            // Only a positive date outside year 2099 is kept; otherwise followUpDate keeps the 0 a
            // new object starts with. Example: an FD of 0 fails the first test and is never
            // converted, while a positive date in 2099 passes the first test and fails the second.
            long followUpDate = Utils.safelyParseLongAttr(contactSoap, "FD");
            if (followUpDate > 0 && ABSDateUtils.fromLongToLocalDate(followUpDate).getYear() != 2099)
                contactDTO.setFollowUpDate(followUpDate);
            contactDTO.setBlockDepartureOnStop(Utils.safelyParseBooleanAttr(contactSoap, "BD"));
            contactDTO.setCheckBeforeRouteStart(Utils.safelyParseBooleanAttr(contactSoap, "RS"));

            // The contact is saved before its notes, which take their contact id from their own CI
            // attribute rather than from this object.
            DatabaseHelper.getInstance().getContactDBManager().createOrUpdate(contactDTO);

            //Parse follow up notes list for one contact
            if (contactSoap.hasProperty("followUpNotes")) {
                RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving followUpNotes data");
                // Reached only when followUpNotes exists, because
                // ContactFollowUpNoteDTO.getDTOFromSoap reads that property without checking for
                // it.
                ContactFollowUpNoteDTO.getDTOFromSoap(contactSoap);
                RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Stop saving followUpNotes data");
            }
        }
    }

    //Save contact list from contact list for all contacts
    public static void saveContactList(MobileDeviceRestDataDTO dataDTO) {
        // Contacts here come from Gson, so their scalar fields already hold server values; only
        // the links, the fixed fields and the follow-up date are changed before saving.
        List<ContactDTO> contactList = dataDTO.getContactList();
        // A list that Utils.isEmptyList reports as empty saves nothing and logs nothing.
        if(!Utils.isEmptyList(contactList)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact data");
            // For each contact, the four *IDTemp values become linked objects: the person by
            // server id, the other three by local id.
            for (ContactDTO contactDTO : contactList) {
                //Map objects
                contactDTO.setContactPerson(DatabaseHelper.getInstance().getContactPersonDbMgr().getContactPersonByABSSoluteID(contactDTO
                        .getContactPersonIDTemp()));

                contactDTO.setCategory(DatabaseHelper.getInstance().getContactCategoryDBManager().queryForId(contactDTO.getCategoryIDTemp()));

                contactDTO.setCause(DatabaseHelper.getInstance().getContactCauseDBManager().queryForId(contactDTO.getCauseIDTemp()));

                contactDTO.setResolution(DatabaseHelper.getInstance().getContactResolutionDBManager().queryForId(contactDTO.getResolutionIDTemp()));

                contactDTO.setTransaction(null);
                contactDTO.setMessageViewed(false);
                contactDTO.setActive_YN(true);
                // Same rule as the SOAP path, written as the opposite test because Gson has
                // already set the field: zero or less, or a date in year 2099, is reset to 0.
                // Example: -5 is reset without any conversion, while a positive date in 2099 is
                // converted, matched and reset.
                long followUpDate = contactDTO.getFollowUpDate();
                if(followUpDate <= 0 || ABSDateUtils.fromLongToLocalDate(followUpDate).getYear() == 2099)
                    contactDTO.setFollowUpDate(0);
                // The contact row is written before its notes list is passed on.
                DatabaseHelper.getInstance().getContactDBManager().createOrUpdate(contactDTO);
                ContactFollowUpNoteDTO.saveContactFollowUpNoteList(contactDTO);
            }
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact data");
        }
    }
}
