/*
 * Keeps the customers of a download in an ORMLite table keyed by the server id, each linked to the
 * MobileDeviceDataDTO of that download and to up to three grades. getDTOFromSoap reads each SOAP
 * item attribute by attribute and writes it at once with createOrUpdate. saveCustomerList takes
 * objects Gson has already filled, passes their strings through safelyParseRestStringAttr, turns
 * the raw grade ids into references and saves the whole list in one batch. Both return the ids of
 * the customers they handled, and both use gradeOrNull, so a zero grade id is stored as no
 * reference either way.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.CustomerDBManager;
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
 * A customer of the route, with its financial summary and the settings that drive the garment and
 * contract screens. The id is the server id (StopDTO.customerID), so a repeated download updates
 * the row.
 */
@DatabaseTable(daoClass = CustomerDBManager.class, tableName = "CustomerDTO")
public class CustomerDTO implements Serializable {

    /**
     * Column names for query code; the annotations below use the same constants, so a query and
     * its column cannot drift apart.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CUSTOMER_NUMBER = "customerNumber";
    public static final String COLUMN_CUSTOMER_NAME = "customerName";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_GARMENT_ROUTE_DAYS = "garmentRouteDays";
    public static final String COLUMN_DATE_ACTIVE = "dateActive";
    public static final String COLUMN_DAYS_SPECIAL_GRADE = "daysSpecialGrade";
    public static final String COLUMN_MIN_DELIVERY_FREQUENCY = "minDeliveryFrequency";
    public static final String COLUMN_SIZE_BILLING_GROUP = "sizeBillingGroup";
    public static final String COLUMN_TOO_MANY_WEARERS = "tooManyWearersYN";
    public static final String COLUMN_LINEN_DFLT_RETURN_SCHEDULE = "linenDfltReturnSchedule";
    public static final String COLUMN_GARMENT_DFLT_RETURN_SCHEDULE = "garmentDfltReturnSchedule";
    public static final String COLUMN_ALLOW_NON_CONTRACT_PRODUCTS = "allowNonContractProducts";
    public static final String COLUMN_ALLOW_BILL_DAMAGE_NOW = "allowBillDamageNow";
    public static final String COLUMN_CONTRACT_QM_GROUP_ID = "contractQMGroupId";
    public static final String COLUMN_ON_SITE_DELIVERY_SCAN_ALLOWED = "onSiteDeliveryScanAllowed";
    public static final String COLUMN_USE_LOCKER_OBLIGATED = "useLockerObligated";
    public static final String COLUMN_FIRST_DAY_GRADE_ID = "firstDayGrade_id";
    public static final String COLUMN_FIRST_ISSUE_GRADE_ID = "firstIssueGrade_id";
    public static final String COLUMN_NEXT_ISSUE_GRADE_ID = "nextIssueGrade_id";
    /**
     * This name ends in "Dto_id", unlike the "mobileDeviceData_id" of the other download tables,
     * so queries on this table must use this constant rather than a name shared with them.
     */
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    /**
     * With no generatedId, the server id given in the constructor or by Gson becomes the key, and
     * saving the same id again updates that row instead of adding one.
     */
    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_ID, dataType = DataType.LONG, id = true, canBeNull = false)
    private long id;

    /**
     * The customer number is kept apart from the key; both are non-null longs.
     */
    @SerializedName("CN")
    @DatabaseField(columnName = COLUMN_CUSTOMER_NUMBER, dataType = DataType.LONG, canBeNull = false)
    private long customerNumber;

    /**
     * Declared not null, so a customer whose name is null cannot be written; the REST path passes
     * the name through safelyParseRestStringAttr before saving.
     */
    @SerializedName("NA")
    @DatabaseField(columnName = COLUMN_CUSTOMER_NAME, dataType = DataType.STRING, width = 40, canBeNull = false)
    private String customerName;

    /**
     * The address fields have no column name, so their columns take the field names, and renaming
     * one of these fields renames its column.
     */
    @SerializedName("A1")
    @DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = true)
    private String customerAddress1;

    @SerializedName("CI")
    @DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = true)
    private String customerCity;

    @SerializedName("ZI")
    @DatabaseField(dataType = DataType.STRING, width = 15, canBeNull = true)
    private String customerZipCode;

    /**
     * The account rank shown on the info screen; empty when the customer has none.
     */
    @SerializedName("RK")
    @DatabaseField(dataType = DataType.STRING, width = 10, canBeNull = true)
    private String customerRanking;

    /**
     * Address the statements and invoices are e-mailed to.
     */
    @SerializedName("EM")
    @DatabaseField(columnName = COLUMN_EMAIL, dataType = DataType.STRING, width = 300, canBeNull = true)
    private String email;

    /**
     * 1 cash on delivery, 2 charge.
     */
    @SerializedName("PM")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int paymentMethod;

    /**
     * Open balance split by age: current, 30, 60, 90 and 120 days and more.
     */
    @SerializedName("AC")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double agingCurrent;

    @SerializedName("A3")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double aging30;

    @SerializedName("A6")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double aging60;

    @SerializedName("A9")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double aging90;

    @SerializedName("A12")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double aging120;

    @SerializedName("OC")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double openCredit;

    /**
     * The amount as the server formats it (a plain decimal number), or null.
     */
    @SerializedName("LPA")
    @DatabaseField(dataType = DataType.STRING, width = 20, canBeNull = true)
    private String lastPaymentAmount;

    /**
     * Stored as a plain long in a non-null column, not as a date type.
     */
    @SerializedName("LPD")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    private long lastPaymentDate;

    @SerializedName("LPN")
    @DatabaseField(dataType = DataType.STRING, width = 20, canBeNull = true)
    private String lastPaymentNumber;

    /**
     * One character per week day on which the customer is served.
     */
    @SerializedName("RD")
    @DatabaseField(dataType = DataType.STRING, width = 7, canBeNull = true)
    private String routeDays;

    /**
     * Like routeDays, for the garment service; null or empty when garments follow routeDays.
     */
    @SerializedName("GRD")
    @DatabaseField(columnName = COLUMN_GARMENT_ROUTE_DAYS, dataType = DataType.STRING, width = 7, canBeNull = true)
    private String garmentRouteDays;

    @SerializedName("DA")
    @DatabaseField(columnName = COLUMN_DATE_ACTIVE, dataType = DataType.LONG, canBeNull = false)
    private long dateActive;

    /**
     * Days after dateActive during which new garments get the first day grade.
     */
    @SerializedName("DSG")
    @DatabaseField(columnName = COLUMN_DAYS_SPECIAL_GRADE, dataType = DataType.INTEGER, canBeNull = false)
    private int daysSpecialGrade;

    /**
     * Smallest delivery frequency allowed; the offered frequencies are its multiples.
     */
    @SerializedName("MDF")
    @DatabaseField(columnName = COLUMN_MIN_DELIVERY_FREQUENCY, dataType = DataType.INTEGER, canBeNull = false)
    private int minDeliveryFrequency;

    @SerializedName("SBG")
    @DatabaseField(columnName = COLUMN_SIZE_BILLING_GROUP, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean sizeBillingGroup;

    /**
     * True when the customer has too many wearers to download them to the device.
     */
    @SerializedName("TMW")
    @DatabaseField(columnName = COLUMN_TOO_MANY_WEARERS, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean tooManyWearersYN;

    @SerializedName("LRS")
    @DatabaseField(columnName = COLUMN_LINEN_DFLT_RETURN_SCHEDULE, dataType = DataType.INTEGER, canBeNull = false)
    private int linenDfltReturnSchedule;

    @SerializedName("GRS")
    @DatabaseField(columnName = COLUMN_GARMENT_DFLT_RETURN_SCHEDULE, dataType = DataType.INTEGER, canBeNull = false)
    private int garmentDfltReturnSchedule;

    @SerializedName("ANC")
    @DatabaseField(columnName = COLUMN_ALLOW_NON_CONTRACT_PRODUCTS, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean allowNonContractProducts;

    @SerializedName("ABD")
    @DatabaseField(columnName = COLUMN_ALLOW_BILL_DAMAGE_NOW, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean allowBillDamageNow;

    /**
     * Quantity limit group of the customer's contract; 0 when none.
     */
    @SerializedName("QMG")
    @DatabaseField(columnName = COLUMN_CONTRACT_QM_GROUP_ID, dataType = DataType.LONG, canBeNull = true)
    private long contractQMGroupId;

    @SerializedName("ODS")
    @DatabaseField(columnName = COLUMN_ON_SITE_DELIVERY_SCAN_ALLOWED, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean onSiteDeliveryScanAllowed;

    /**
     * Has no column constant, unlike the locker flag below, so its column takes the field name.
     */
    @SerializedName("LM")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean lockerManagement;

    /**
     * True when every wearer must have a locker.
     */
    @SerializedName("ULO")
    @DatabaseField(columnName = COLUMN_USE_LOCKER_OBLIGATED, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean useLockerObligated;

    /**
     * Grade of the garments issued while the customer is new (see daysSpecialGrade); null when the
     * customer has none.
     */
    @DatabaseField(columnName = COLUMN_FIRST_DAY_GRADE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references GradeDTO(id)")
    private GradeDTO firstDayGrade;

    /**
     * Grade of the garments issued for a first issue reason; null when none.
     */
    @DatabaseField(columnName = COLUMN_FIRST_ISSUE_GRADE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references GradeDTO(id)")
    private GradeDTO firstIssueGrade;

    /**
     * Grade of the garments issued otherwise; null when none.
     */
    @DatabaseField(columnName = COLUMN_NEXT_ISSUE_GRADE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references GradeDTO(id)")
    private GradeDTO nextIssueGrade;

    /**
     * Raw grade ids read by Gson; saveCustomerList turns them into the grade references.
     */
    @SerializedName("FDG")
    private long firstDayGradeIDTemp;

    /**
     * Like firstDayGradeIDTemp, it has no DatabaseField, so ORMLite never writes it and a customer
     * loaded from the table holds 0 here.
     */
    @SerializedName("FIG")
    private long firstIssueGradeIDTemp;

    @SerializedName("NIG")
    private long nextIssueGradeIDTemp;

    /**
     * Deleting the owning MobileDeviceDataDTO row also deletes its customers through the cascade.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * -1 marks an id not set yet; the SOAP path passes the id to the other constructor instead.
     */
    public CustomerDTO() {
        this(-1);
    }

    /**
     * getDTOFromSoap builds each customer with this, so the row carries the server id before any
     * other field is set.
     */
    public CustomerDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerAddress1() {
        return customerAddress1;
    }

    public String getCustomerCity() {
        return customerCity;
    }

    public String getCustomerZipCode() {
        return customerZipCode;
    }

    public String getCustomerRanking() {
        return customerRanking;
    }

    public String getEmail() {
        return email;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public double getAgingCurrent() {
        return agingCurrent;
    }

    public double getAging30() {
        return aging30;
    }

    public double getAging60() {
        return aging60;
    }

    public double getAging90() {
        return aging90;
    }

    public double getAging120() {
        return aging120;
    }

    public double getOpenCredit() {
        return openCredit;
    }

    public String getLastPaymentAmount() {
        return lastPaymentAmount;
    }

    public long getLastPaymentDate() {
        return lastPaymentDate;
    }

    public String getLastPaymentNumber() {
        return lastPaymentNumber;
    }

    public String getRouteDays() {
        return routeDays;
    }

    public String getGarmentRouteDays() {
        return garmentRouteDays;
    }

    public long getDateActive() {
        return dateActive;
    }

    public int getDaysSpecialGrade() {
        return daysSpecialGrade;
    }

    public int getMinDeliveryFrequency() {
        return minDeliveryFrequency;
    }

    public boolean isSizeBillingGroup() {
        return sizeBillingGroup;
    }

    public boolean isTooManyWearersYN() {
        return tooManyWearersYN;
    }

    public int getLinenDfltReturnSchedule() {
        return linenDfltReturnSchedule;
    }

    public int getGarmentDfltReturnSchedule() {
        return garmentDfltReturnSchedule;
    }

    public boolean isAllowNonContractProducts() {
        return allowNonContractProducts;
    }

    public boolean isAllowBillDamageNow() {
        return allowBillDamageNow;
    }

    public long getContractQMGroupId() {
        return contractQMGroupId;
    }

    public boolean isOnSiteDeliveryScanAllowed() {
        return onSiteDeliveryScanAllowed;
    }

    public boolean isLockerManagement() {
        return lockerManagement;
    }

    public boolean isUseLockerObligated() {
        return useLockerObligated;
    }

    public GradeDTO getFirstDayGrade() {
        return firstDayGrade;
    }

    public GradeDTO getFirstIssueGrade() {
        return firstIssueGrade;
    }

    public GradeDTO getNextIssueGrade() {
        return nextIssueGrade;
    }

    /**
     * Zero or negative means no grade; a GradeDTO holding only the id is enough for ORMLite to
     * write the foreign key.
     */
    private static GradeDTO gradeOrNull(long gradeID) {
        // Example: gradeOrNull(0) gives null and leaves the column empty, while gradeOrNull(12)
        // gives a GradeDTO with id 12, whose other fields foreignAutoRefresh fills when the
        // customer is read.
        return gradeID > 0 ? new GradeDTO(gradeID) : null;
    }

    /**
     * Reads every entry of "customersList" and writes it at once, keyed by the server id.
     *
     * @return the ids of the customers downloaded, whose contact data is then refreshed
     */
    public static List<Long> getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        List<Long> customerIDs = new ArrayList<Long>();
        // Each child of "customersList" is one customer, read as a nested SoapObject; any other
        // shape makes a cast throw out of the method.
        SoapObject listSoap = (SoapObject) soap.getProperty("customersList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            CustomerDTO customerDTO = new CustomerDTO(Utils.safelyParseLongAttr(itemSoap, "ID"));
            // Fields are assigned directly because most of them have no setter; the order of the
            // assignments does not affect the result.
            customerDTO.customerNumber = Utils.safelyParseLongAttr(itemSoap, "CN");
            customerDTO.customerName = Utils.safelyParseStringAttr(itemSoap, "NA");
            customerDTO.customerAddress1 = Utils.safelyParseStringAttr(itemSoap, "A1");
            customerDTO.customerCity = Utils.safelyParseStringAttr(itemSoap, "CI");
            customerDTO.customerZipCode = Utils.safelyParseStringAttr(itemSoap, "ZI");
            customerDTO.customerRanking = Utils.safelyParseStringAttr(itemSoap, "RK");
            customerDTO.email = Utils.safelyParseStringAttr(itemSoap, "EM");
            customerDTO.paymentMethod = Utils.safelyParseIntAttr(itemSoap, "PM");
            customerDTO.agingCurrent = Utils.safelyParseDoubleAttr(itemSoap, "AC");
            customerDTO.aging30 = Utils.safelyParseDoubleAttr(itemSoap, "A3");
            customerDTO.aging60 = Utils.safelyParseDoubleAttr(itemSoap, "A6");
            customerDTO.aging90 = Utils.safelyParseDoubleAttr(itemSoap, "A9");
            customerDTO.aging120 = Utils.safelyParseDoubleAttr(itemSoap, "A12");
            customerDTO.openCredit = Utils.safelyParseDoubleAttr(itemSoap, "OC");
            // A missing amount stays null: the financial screen parses any non-null value.
            customerDTO.lastPaymentAmount = itemSoap.hasAttribute("LPA") ? Utils.safelyParseStringAttr(itemSoap, "LPA") : null;
            customerDTO.lastPaymentDate = Utils.safelyParseLongAttr(itemSoap, "LPD");
            customerDTO.lastPaymentNumber = Utils.safelyParseStringAttr(itemSoap, "LPN");
            customerDTO.routeDays = Utils.safelyParseStringAttr(itemSoap, "RD");
            customerDTO.garmentRouteDays = Utils.safelyParseStringAttr(itemSoap, "GRD");
            customerDTO.dateActive = Utils.safelyParseLongAttr(itemSoap, "DA");
            customerDTO.daysSpecialGrade = Utils.safelyParseIntAttr(itemSoap, "DSG");
            customerDTO.minDeliveryFrequency = Utils.safelyParseIntAttr(itemSoap, "MDF");
            // Boolean flags are parsed here with safelyParseBooleanAttr; the REST path leaves them
            // as Gson read them, because it touches only strings and grades.
            customerDTO.sizeBillingGroup = Utils.safelyParseBooleanAttr(itemSoap, "SBG");
            customerDTO.tooManyWearersYN = Utils.safelyParseBooleanAttr(itemSoap, "TMW");
            customerDTO.linenDfltReturnSchedule = Utils.safelyParseIntAttr(itemSoap, "LRS");
            customerDTO.garmentDfltReturnSchedule = Utils.safelyParseIntAttr(itemSoap, "GRS");
            customerDTO.allowNonContractProducts = Utils.safelyParseBooleanAttr(itemSoap, "ANC");
            customerDTO.allowBillDamageNow = Utils.safelyParseBooleanAttr(itemSoap, "ABD");
            customerDTO.contractQMGroupId = Utils.safelyParseLongAttr(itemSoap, "QMG");
            customerDTO.onSiteDeliveryScanAllowed = Utils.safelyParseBooleanAttr(itemSoap, "ODS");
            customerDTO.lockerManagement = Utils.safelyParseBooleanAttr(itemSoap, "LM");
            customerDTO.useLockerObligated = Utils.safelyParseBooleanAttr(itemSoap, "ULO");
            // Grade ids go through gradeOrNull, so a zero id stores no reference rather than one
            // to grade 0.
            customerDTO.firstDayGrade = gradeOrNull(Utils.safelyParseLongAttr(itemSoap, "FDG"));
            customerDTO.firstIssueGrade = gradeOrNull(Utils.safelyParseLongAttr(itemSoap, "FIG"));
            customerDTO.nextIssueGrade = gradeOrNull(Utils.safelyParseLongAttr(itemSoap, "NIG"));
            // The link is set before the write, so the cascade on this column removes the customer
            // together with its device data row.
            customerDTO.mobileDeviceData = mobileDeviceDataDTO;
            // Each customer is written before the next item is read, so an exception part way
            // through leaves the earlier customers saved while the method throws.
            DatabaseHelper.getInstance().getCustomerDBManager().createOrUpdate(customerDTO);
            // The id is added only after its write returns, so on a normal return the list names
            // exactly the customers written.
            customerIDs.add(customerDTO.getId());
        }
        return customerIDs;
    }

    /**
     * REST counterpart of getDTOFromSoap; a null or empty list saves nothing.
     *
     * @return the ids of the customers downloaded
     */
    public static List<Long> saveCustomerList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        // Stays empty when the download has no customers, so callers get an empty list rather than
        // null.
        List<Long> customerIDs = new ArrayList<Long>();
        List<CustomerDTO> list = mobileDeviceRestDataDTO.getCustomersList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving customer list");
            for (CustomerDTO customerDTO : list) {
                // Each of these strings goes through safelyParseRestStringAttr before saving;
                // lastPaymentAmount is not among them and keeps the value Gson read, which is null
                // when its key is absent.
                customerDTO.customerName = Utils.safelyParseRestStringAttr(customerDTO.customerName);
                customerDTO.customerAddress1 = Utils.safelyParseRestStringAttr(customerDTO.customerAddress1);
                customerDTO.customerCity = Utils.safelyParseRestStringAttr(customerDTO.customerCity);
                customerDTO.customerZipCode = Utils.safelyParseRestStringAttr(customerDTO.customerZipCode);
                customerDTO.customerRanking = Utils.safelyParseRestStringAttr(customerDTO.customerRanking);
                customerDTO.email = Utils.safelyParseRestStringAttr(customerDTO.email);
                customerDTO.lastPaymentNumber = Utils.safelyParseRestStringAttr(customerDTO.lastPaymentNumber);
                customerDTO.routeDays = Utils.safelyParseRestStringAttr(customerDTO.routeDays);
                customerDTO.garmentRouteDays = Utils.safelyParseRestStringAttr(customerDTO.garmentRouteDays);
                // Gson fills only the IDTemp fields, and an id absent from the JSON stays 0, which
                // gradeOrNull turns into no reference.
                customerDTO.firstDayGrade = gradeOrNull(customerDTO.firstDayGradeIDTemp);
                customerDTO.firstIssueGrade = gradeOrNull(customerDTO.firstIssueGradeIDTemp);
                customerDTO.nextIssueGrade = gradeOrNull(customerDTO.nextIssueGradeIDTemp);
                // The REST data object is itself a MobileDeviceDataDTO, so its id becomes the
                // foreign key of each customer.
                customerDTO.mobileDeviceData = mobileDeviceRestDataDTO;
                // Ids are collected in list order before the save, one per customer in the
                // download.
                customerIDs.add(customerDTO.getId());
            }
            // The SOAP path writes each customer on its own; here the whole list goes to the
            // manager in one batch call.
            DatabaseHelper.getInstance().getCustomerDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving customer list");
        }
        return customerIDs;
    }
}
