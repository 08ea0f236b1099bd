/*
 * Holds the per-stop data of a StopDTO as one ORMLite row linked to its stop. That data covers
 * amounts, flags such as signature required, emergency and delivery note, the stop type, and a set
 * of deprecated aging and last-payment fields. getDTOFromSoap reads the stopdata property of a
 * SOAP object into a new instance but neither links nor saves it. saveStopData takes the instance
 * already attached to a StopDTO, passes two strings through Utils, turns the survey flag into 0 or
 * 1, links the stop and inserts the row. The survey value uses two fields: Gson fills a boolean
 * from SS, while the table keeps an integer.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.StopDataDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = StopDataDBManager.class, tableName = "StopDataDTO")
public class StopDataDTO implements Serializable {

    public static final String COLUMN_NAME_STOP_ID = "stopDto_id";

    /**
     * These are codes for the deprecated paymentMethod field. getDTOFromSoap copies PM straight
     * through, so any other integer is stored unchanged.
     */
    public static final int PAYMENT_TYPE_COD = 1;

    public static final int PAYMENT_TYPE_CHARGE = 2;

    public static final String COLUMN_NAME_PAYMENT_METOD = "paymentMethod";

    /**
     * Stop type codes for the ST value. Both paths store whatever integer arrives without checking
     * it against these three.
     */
    public static final int STOP_TYPE_BRING = 1;
    public static final int STOP_TYPE_GET = 2;
    public static final int STOP_TYPE_INCIDENTAL = 4;

    /**
     * Declares a cascading foreign key to StopDTO(id), so stop data goes with its stop where
     * foreign keys are enforced. foreignAutoRefresh loads the stop whenever this row is read.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "long references StopDTO(id) on delete cascade", columnName = COLUMN_NAME_STOP_ID, foreign = true, foreignAutoRefresh = true)
    private StopDTO stop;

    /**
     * Unlike the server-keyed DTOs, this id is generated by the database. allowGeneratedIdInsert
     * lets an object that already has an id keep it, while an id left at 0 gets a new value on
     * insert.
     */
    @DatabaseField(allowGeneratedIdInsert = true, canBeNull = false, dataType = DataType.LONG, generatedId = true)
    private long id;

    @DatabaseField(canBeNull = true, columnName = COLUMN_NAME_PAYMENT_METOD, dataType = DataType.INTEGER)
    @SerializedName("PM")
    @Deprecated
    private int paymentMethod;

    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    @SerializedName("PT")
    private double payThisAmount;

    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("TCC")
    private double totalCashCollected;

    /**
     * Gson fills this boolean from SS. It has no DatabaseField, so it is never stored, and only
     * saveStopData reads it.
     */
    @SerializedName("SS")
    private boolean satisfactionSurveryTemp;

    /**
     * transient keeps Gson from filling this from JSON and drops it from Java serialization. Both
     * parse paths therefore set it explicitly: 1 for a true survey flag, 0 for false.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private transient int satisfactionSurvey;

    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
    @SerializedName("SR")
    private boolean signatureRequired;

    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
    @SerializedName("OSS")
    private boolean onSiteSoilScanAllowed;

    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("AG")
    @Deprecated
    private double agingCurent;

    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("A30")
    @Deprecated
    private double aging30;
    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("A60")
    @Deprecated
    private double aging60;
    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("A90")
    @Deprecated
    private double aging90;
    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("A120")
    @Deprecated
    private double aging120;

    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("OC")
    @Deprecated
    private double openCredit;

    @DatabaseField(canBeNull = true, dataType = DataType.LONG)
    @SerializedName("LD")
    @Deprecated
    private long lastPaymentDate;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 16)
    @SerializedName("LN")
    @Deprecated
    private String lastPaymentNumber;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING)
    @SerializedName("LA")
    @Deprecated
    private String lastPaymentAmount;

    @DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
    @SerializedName("LM")
    @Deprecated
    private boolean lockerManagement;

    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
    @SerializedName("EM")
    private boolean emergency;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 30)
    @SerializedName("CRA")
    @Deprecated
    private String customerRanking;

    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    @SerializedName("ST")
    private int stopType;

    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
    @SerializedName("DN")
    private boolean deliveryNote;

    public StopDTO getStop() {
        return stop;
    }

    public void setStop(final StopDTO stop) {
        this.stop = stop;
    }

    @Deprecated
    public int getPaymentMethod() {
        return paymentMethod;
    }

    @Deprecated
    public void setPaymentMethod(final int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(final double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public double getTotalCashCollected() {
        return totalCashCollected;
    }

    public void setTotalCashCollected(final double totalCashCollected) {
        this.totalCashCollected = totalCashCollected;
    }

    public int getSatisfactionSurvey() {
        return satisfactionSurvey;
    }

    public void setSatisfactionSurvey(final int satisfactionSurvey) {
        this.satisfactionSurvey = satisfactionSurvey;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(final boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public boolean isOnSiteSoilScanAllowed() {
        return onSiteSoilScanAllowed;
    }

    public void setOnSiteSoilScanAllowed(final boolean onSiteSoilScanAllowed) {
        this.onSiteSoilScanAllowed = onSiteSoilScanAllowed;
    }

    @Deprecated
    public double getAgingCurent() {
        return agingCurent;
    }

    @Deprecated
    public void setAgingCurent(final double agingCurent) {
        this.agingCurent = agingCurent;
    }

    @Deprecated
    public double getAging30() {
        return aging30;
    }

    @Deprecated
    public void setAging30(final double aging30) {
        this.aging30 = aging30;
    }

    @Deprecated
    public double getAging60() {
        return aging60;
    }

    @Deprecated
    public void setAging60(final double aging60) {
        this.aging60 = aging60;
    }

    @Deprecated
    public double getAging90() {
        return aging90;
    }

    @Deprecated
    public void setAging90(final double aging90) {
        this.aging90 = aging90;
    }

    @Deprecated
    public double getAging120() {
        return aging120;
    }

    @Deprecated
    public void setAging120(final double aging120) {
        this.aging120 = aging120;
    }

    @Deprecated
    public double getOpenCredit() {
        return openCredit;
    }

    @Deprecated
    public void setOpenCredit(final double openCredit) {
        this.openCredit = openCredit;
    }

    @Deprecated
    public long getLastPaymentDate() {
        return lastPaymentDate;
    }

    @Deprecated
    public void setLastPaymentDate(final long lastPaymentDate) {
        this.lastPaymentDate = lastPaymentDate;
    }

    @Deprecated
    public String getLastPaymentNumber() {
        return lastPaymentNumber;
    }

    @Deprecated
    public void setLastPaymentNumber(final String lastPaymentNumber) {
        this.lastPaymentNumber = lastPaymentNumber;
    }

    @Deprecated
    public String getLastPaymentAmount() {
        return lastPaymentAmount;
    }

    @Deprecated
    public void setLastPaymentAmount(final String lastPaymentAmount) {
        this.lastPaymentAmount = lastPaymentAmount;
    }

    @Deprecated
    public boolean isLockerManagement() {
        return lockerManagement;
    }

    @Deprecated
    public void setLockerManagement(final boolean lockerManagement) {
        this.lockerManagement = lockerManagement;
    }

    public boolean isEmergency() {
        return emergency;
    }

    public void setEmergency(final boolean emergency) {
        this.emergency = emergency;
    }

    @Deprecated
    public String getCustomerRanking() {
        return customerRanking;
    }

    @Deprecated
    public void setCustomerRanking(final String customerRanking) {
        this.customerRanking = customerRanking;
    }

    public int getStopType() {
        return stopType;
    }

    public void setStopType(final int stopType) {
        this.stopType = stopType;
    }

    public boolean isDeliveryNote() {
        return deliveryNote;
    }

    public void setDeliveryNote(final boolean deliveryNote) {
        this.deliveryNote = deliveryNote;
    }

    /**
     * Gets the StopDataDTO properties from soap object
     *
     * @param soapObject
     *            The soap object to be processed
     * @return The parsed StopDataDTO
     */
    public static StopDataDTO getDTOFromSoap(final SoapObject soapObject) throws Exception {
        // All fields sit under the stopdata property. The cast throws ClassCastException if that
        // property is not a SoapObject.
        final SoapObject stopDataSoap = (SoapObject) soapObject.getProperty("stopdata");
        final StopDataDTO stopDataDTO = new StopDataDTO();

        stopDataDTO.setPaymentMethod(Utils.safelyParseIntAttr(stopDataSoap, "PM"));
        stopDataDTO.setPayThisAmount(Utils.safelyParseDoubleAttr(stopDataSoap, "PT"));
        stopDataDTO.setTotalCashCollected(Utils.safelyParseDoubleAttr(stopDataSoap, "TCC"));
        // Example: SS true gives satisfactionSurvey 1, and false gives 0. satisfactionSurveryTemp
        // is not touched on this path.
        final boolean satisfactionSurvey = Utils.safelyParseBooleanAttr(stopDataSoap, "SS");
        if (satisfactionSurvey) {
            stopDataDTO.setSatisfactionSurvey(1);
        } else {
            stopDataDTO.setSatisfactionSurvey(0);
        }

        stopDataDTO.setSignatureRequired(Utils.safelyParseBooleanAttr(stopDataSoap, "SR"));
        stopDataDTO.setOnSiteSoilScanAllowed(Utils.safelyParseBooleanAttr(stopDataSoap, "OSS"));

        // The deprecated aging, open credit, last-payment, locker and ranking fields are still
        // read here, so rows that come from SOAP keep them filled.
        stopDataDTO.setAgingCurent(Utils.safelyParseDoubleAttr(stopDataSoap, "AG"));
        stopDataDTO.setAging30(Utils.safelyParseDoubleAttr(stopDataSoap, "A30"));
        stopDataDTO.setAging60(Utils.safelyParseDoubleAttr(stopDataSoap, "A60"));
        stopDataDTO.setAging90(Utils.safelyParseDoubleAttr(stopDataSoap, "A90"));
        stopDataDTO.setAging120(Utils.safelyParseDoubleAttr(stopDataSoap, "A120"));
        stopDataDTO.setOpenCredit(Utils.safelyParseDoubleAttr(stopDataSoap, "OC"));
        stopDataDTO.setLastPaymentDate(Utils.safelyParseLongAttr(stopDataSoap, "LD"));
        stopDataDTO.setLastPaymentNumber(Utils.safelyParseStringAttr(stopDataSoap, "LN"));
        stopDataDTO.setLastPaymentAmount(Utils.safelyParseStringAttr(stopDataSoap, "LA"));
        stopDataDTO.setLockerManagement(Utils.safelyParseBooleanAttr(stopDataSoap, "LM"));
        stopDataDTO.setEmergency(Utils.safelyParseBooleanAttr(stopDataSoap, "EM"));
        stopDataDTO.setCustomerRanking(Utils.safelyParseStringAttr(stopDataSoap, "CRA"));

        // The stop type is copied as parsed, with no check against STOP_TYPE_BRING, STOP_TYPE_GET
        // or STOP_TYPE_INCIDENTAL.
        stopDataDTO.setStopType(Utils.safelyParseIntAttr(stopDataSoap, "ST"));
        stopDataDTO.setDeliveryNote(Utils.safelyParseBooleanAttr(stopDataSoap, "DN"));

        // The returned object has no stop and is not saved. Because the stop column cannot be
        // null, the caller has to call setStop before writing it.
        return stopDataDTO;
    }

    public static void saveStopData(final StopDTO stopDTO) {
        // Precondition: stopDTO.getStopData() must not be null, because the next lines dereference
        // it straight away.
        final StopDataDTO stopDataDTO = stopDTO.getStopData();
        // Only customerRanking and lastPaymentNumber go through Utils.safelyParseRestStringAttr
        // before storing. The other string fields are kept as they arrived.
        stopDataDTO.setCustomerRanking(Utils.safelyParseRestStringAttr(stopDataDTO.getCustomerRanking()));
        stopDataDTO.setLastPaymentNumber(Utils.safelyParseRestStringAttr(stopDataDTO.getLastPaymentNumber()));

        // The survey value is read from the boolean because the transient integer is never filled
        // from JSON. For example, SS true in the payload gives a stored 1.
        final boolean satisfactionSurvey = stopDataDTO.satisfactionSurveryTemp;
        if (satisfactionSurvey) {
            stopDataDTO.setSatisfactionSurvey(1);
        } else {
            stopDataDTO.setSatisfactionSurvey(0);
        }

        // The stop is linked just before the insert, because the stop column cannot be null.
        stopDataDTO.setStop(stopDTO);
        // create always inserts and never updates, so this path expects a StopDataDTO that is not
        // stored yet. The database then assigns its generated id.
        DatabaseHelper.getInstance().getStopDataDbMgr().create(stopDataDTO);
    }
}
