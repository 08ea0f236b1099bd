/*
 * Stores one delivery route as a row of the RouteDTO table and as a Gson object with short JSON
 * keys, and imports downloaded routes into the database. getDTOFromSoap builds a route from a SOAP
 * response, while saveRouteList stores routes already deserialized from REST data. Both paths look
 * up a copy with the same original route id, delete it and tell the calling Activity in a dialog.
 * They then create the new row and record its original id in MobileDeviceDataDTO's static
 * latest-downloaded list. Finally they give it an empty stops collection and save its stop, safety
 * and wearer-accountability children against the saved route.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RouteDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Rows are read and written through the RouteDBManager DAO class named here.
 */
@DatabaseTable(daoClass = RouteDBManager.class, tableName = "RouteDTO")
public class RouteDTO implements Serializable{

    /**
     * Log tag for every RaLog call in this class.
     */
    private static final String TAG = RouteDTO.class.getName();


    /**
     * Column names used in the annotations below; changing a value changes the column name the
     * schema uses.
     */
    public static final String COLUMN_NAME_PAYMENT_COLLECTION_CONF = "paymentCollectionConf";
    public static final String COLUMN_ROUTE_ID = "id";
    public static final String COLUMN_NAME_ROUTE_CODE = "routeCode" ;
    public static final String COLUMN_NAME_ROUTE_STATUS = "routeStatus";
    public static final String COLUMN_NAME_DRIVING_DATE = "drivingDate";
    public static final String COLUMN_NAME_RELIEF_DRIVER_ID = "reliefDriverID";
    public static final String COLUMN_NAME_MOBILE_DEVICEDATADTO_ID = "mobildeDeviceDataDTOID";
    public static final String COLUMN_NAME_ORIGINAL_ROUTE_ID = "originalRouteID";
    public static final String COLUMN_NAME_ORIGINAL_DRIVING_DATE = "originalDrivingDate";

    public static final int CONFIRMATION_OF_ENTRY = 1;
    public static final int DOUBLE_ENTRY = 2;
    public static final int SINGLE_ENTRY = 0;

    /**
     * Values of routeStatus; getRouteStatusDescription turns each into localized text.
     */
    public static final int ROUTESTATUS_NOTSTARTED = 0;
    public static final int ROUTESTATUS_INPROGRESS = 1;
    public static final int ROUTESTATUS_COMPLETED = 2;

    /**
     * Values of syncStatus, kept as strings; both import paths store every new route as
     * SYNCSTATUS_NOT_EXPORTED.
     */
    public static final String SYNCSTATUS_NOT_EXPORTED = "0";
    public static final String SYNCSTATUS_READY_FOR__EXPORT = "1";
    public static final String SYNCSTATUS_EXPORTED = "2";


    public static final String COLUMN_LAST_UPLOAD_TIMESTAMP = "lastUploadTimeStamp";

    @SerializedName("RN")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int routeNumber;
    @SerializedName("PCC")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER, columnName = COLUMN_NAME_PAYMENT_COLLECTION_CONF)
    private int paymentCollectionConf;
    /**
     * Nullable and limited to a width of 2 in the schema.
     */
    @SerializedName("RC")
    @DatabaseField(canBeNull = true,dataType = DataType.STRING, columnName = COLUMN_NAME_ROUTE_CODE,width = 2)
    private String routeCode;
    @SerializedName("RD")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING,width = 30)
    private String routeDescription;
    /**
     * Has no short key and getDTOFromSoap never sets it, so a SOAP-built route keeps the int
     * default 0, ROUTESTATUS_NOTSTARTED.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int routeStatus;
    /**
     * Holds one of the SYNCSTATUS_* strings.
     */
    @DatabaseField(canBeNull = true,dataType = DataType.STRING,width = 30)
    private String syncStatus;
    @SerializedName("RMNO")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int routeManNumber;
    @SerializedName("RMN")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    private String routeManName;
    @SerializedName("TC")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING,width = 12)
    private String truckCode;
    @SerializedName("TD")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    private String truckDescription;
    @SerializedName("PA")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double preBillAmount;
    @SerializedName("TA")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double totalAdjustments;
    @SerializedName("TU")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double totalUndelivered;
    @SerializedName("PAM")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double payThisAmount;
    @SerializedName("TCA")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double totalCollections;
    @SerializedName("VA")
    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    private double voucherAmount;
    /**
     * Mileage and stop counts start at 0 when the download gives no value; endMileage has no key
     * and neither import path sets it.
     */
    @SerializedName("SM")
    @DatabaseField(dataType = DataType.DOUBLE)
    private double startMileage = 0;
    @DatabaseField(dataType = DataType.DOUBLE)
    private double endMileage = 0;
    @SerializedName("TS")
    @DatabaseField(dataType = DataType.INTEGER)
    private int totalStops = 0;
    @SerializedName("SS")
    @DatabaseField(dataType = DataType.INTEGER)
    private int settledStops = 0;
    @SerializedName("US")
    @DatabaseField(dataType = DataType.INTEGER)
    private int undeliverableStops = 0;
    /**
     * Lazy collection of the route's stops: with eager false its elements are read from the
     * database when iterated, not when the route loads.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<StopDTO> stops;
    /**
     * Generated by the database on create; the no-argument constructor leaves -1 until then.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_ROUTE_ID,
            dataType = DataType.LONG,generatedId = true)
    private long id;
    /**
     * -1 means no upload has been recorded; neither import path changes it.
     */
    @DatabaseField(canBeNull = true,columnName = COLUMN_LAST_UPLOAD_TIMESTAMP,dataType = DataType.LONG)
    private long lastUploadTimeStamp = -1;
    /**
     * Stored as a long; deleteRouteWhichExistsAlreadyInDB turns it into a local date with
     * ABSDateUtils.fromLongToLocalDate.
     */
    @DatabaseField(canBeNull = false,columnName = COLUMN_NAME_DRIVING_DATE,
            dataType = DataType.LONG)
    @SerializedName("DD")
    private long drivingDate;
    /**
     * Optional link to ReliefDriverDTO by its originalID column; the import paths leave it null.
     */
    @DatabaseField(canBeNull = true, foreign = true,
            columnDefinition = "long references ReliefDriverDTO(originalID)",
            columnName = COLUMN_NAME_RELIEF_DRIVER_ID)
    private ReliefDriverDTO reliefDriver;
    /**
     * Required owner row; both import paths set it before create because the column is not null,
     * and the column definition declares ON DELETE CASCADE on MobileDeviceDataDTO(id).
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = COLUMN_NAME_MOBILE_DEVICEDATADTO_ID,
            columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * The server's route id; both import paths use it as the key for finding an earlier download
     * of the same route.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.LONG, columnName = COLUMN_NAME_ORIGINAL_ROUTE_ID)
    @SerializedName("ORID")
    private long originalRouteID;
    @SerializedName("RDD")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_NAME_ORIGINAL_DRIVING_DATE)
    private long originalDrivingDate;
    /**
     * Route expenses, each defaulting to 0 when absent.
     */
    @SerializedName("PR")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double Parking = 0d;
    @SerializedName("TO")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double Tolls = 0d;
    @SerializedName("FU")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double Fuel = 0d;
    @SerializedName("RE")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double Repair = 0d;
    @SerializedName("FO")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double Food = 0d;
    @SerializedName("LO")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double Lodging = 0d;

    /**
     * Not database fields: only Gson fills these nested lists, from keys STL, SFL and WAL.
     */
    @SerializedName("STL")
    private List<StopDTO> stopList;

    @SerializedName("SFL")
    private List<SafetyDTO> safetyList;

    @SerializedName("WAL")
    private List<DeliveryDateDTO> wearerAccountabilityList;

    /**
     * Builds a route with a known id, as used when a row is referenced by id.
     */
    public RouteDTO(long id) {
        this.id = id;
    }

    /**
     * No-argument constructor for ORMLite and Gson; the id starts at -1.
     */
    public RouteDTO() {
        this(-1L);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPaymentCollectionConf() {
        return paymentCollectionConf;
    }

    public void setPaymentCollectionConf(int paymentCollectionConf) {
        this.paymentCollectionConf = paymentCollectionConf;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public long getOriginalRouteID() {
        return originalRouteID;
    }

    public void setOriginalRouteID(long originalRouteID) {
        this.originalRouteID = originalRouteID;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public String getRouteCode() {
        return routeCode;
    }

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public int getRouteStatus() {
        return routeStatus;
    }

    public void setRouteStatus(int routeStatus) {
        this.routeStatus = routeStatus;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String exportStatus) {
        this.syncStatus = exportStatus;
    }

    public long getDrivingDate() {
        return drivingDate;
    }

    public void setDrivingDate(long drivingDate) {
        this.drivingDate = drivingDate;
    }

    public int getRouteManNumber() {
        return routeManNumber;
    }

    public void setRouteManNumber(int routeManNumber) {
        this.routeManNumber = routeManNumber;
    }

    public String getRouteManName() {
        return routeManName;
    }

    public void setRouteManName(String routeManName) {
        this.routeManName = routeManName;
    }

    public String getTruckCode() {
        return truckCode;
    }

    public void setTruckCode(String truckCode) {
        this.truckCode = truckCode;
    }

    public String getTruckDescription() {
        return truckDescription;
    }

    public void setTruckDescription(String truckDescription) {
        this.truckDescription = truckDescription;
    }

    public double getPreBillAmount() {
        return preBillAmount;
    }

    public void setPreBillAmount(double preBillAmount) {
        this.preBillAmount = preBillAmount;
    }

    public double getTotalAdjustments() {
        return totalAdjustments;
    }

    public void setTotalAdjustments(double totalAdjustments) {
        this.totalAdjustments = totalAdjustments;
    }

    public double getTotalUndelivered() {
        return totalUndelivered;
    }

    public void setTotalUndelivered(double totalUndelivered) {
        this.totalUndelivered = totalUndelivered;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public double getTotalCollections() {
        return totalCollections;
    }

    public void setTotalCollections(double totalCollections) {
        this.totalCollections = totalCollections;
    }

    public double getVoucherAmount() {
        return voucherAmount;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    public double getStartMileage() {
        return startMileage;
    }

    public void setStartMileage(double startMileage) {
        this.startMileage = startMileage;
    }

    public int getTotalStops() {
        return totalStops;
    }

    public void setTotalStops(int totalStops) {
        this.totalStops = totalStops;
    }

    public int getSettledStops() {
        return settledStops;
    }

    public void setSettledStops(int settledStops) {
        this.settledStops = settledStops;
    }

    public int getUndeliverableStops() {
        return undeliverableStops;
    }

    public void setUndeliverableStops(int undeliverableStops) {
        this.undeliverableStops = undeliverableStops;
    }

    /**
     * Null on a new route until assignEmptyForeignCollection runs after create.
     */
    public ForeignCollection<StopDTO> getStops() {
        return stops;
    }

    public void setStops(ForeignCollection<StopDTO> stops) {
        this.stops = stops;
    }

    public double getParking() {
        return Parking;
    }

    public void setParking(double parking) {
        this.Parking = parking;
    }

    public double getTolls() {
        return Tolls;
    }

    public void setTolls(double tolls) {
        this.Tolls = tolls;
    }

    public double getFuel() {
        return Fuel;
    }

    public void setFuel(double fuel) {
        this.Fuel = fuel;
    }

    public double getRepair() {
        return Repair;
    }

    public void setRepair(double repair) {
        this.Repair = repair;
    }

    public double getFood() {
        return Food;
    }

    public void setFood(double food) {
        this.Food = food;
    }

    public double getLodging() {
        return Lodging;
    }

    public void setLodging(double lodging) {
        this.Lodging = lodging;
    }

    public ReliefDriverDTO getReliefDriver() {
        return reliefDriver;
    }

    public void setReliefDriver(ReliefDriverDTO reliefDriver) {
        this.reliefDriver = reliefDriver;
    }

    /**
     * Maps routeStatus to its string resource; any value other than the three ROUTESTATUS_*
     * constants returns "".
     */
    public String getRouteStatusDescription(Context ctx) {
        switch (this.routeStatus) {
            case ROUTESTATUS_NOTSTARTED:
                return ctx.getResources().getString(R.string.routeStatusNotStarted);
            case ROUTESTATUS_INPROGRESS:
                return ctx.getResources().getString(R.string.routeStatusInProgress);
            case ROUTESTATUS_COMPLETED:
                return ctx.getResources().getString(R.string.routeStatusCompleted);
        }
        return "";
    }

    public long getLastUploadTimeStamp() {
        return lastUploadTimeStamp;
    }

    public void setLastUploadTimeStamp(long lastUploadTimeStamp) {
        this.lastUploadTimeStamp = lastUploadTimeStamp;
    }

    public long getOriginalDrivingDate() {
        return originalDrivingDate;
    }

    public void setOriginalDrivingDate(long originalDrivingDate) {
        this.originalDrivingDate = originalDrivingDate;
    }

    public List<StopDTO> getStopList() {
        return stopList;
    }

    public void setStopList(List<StopDTO> stopList) {
        this.stopList = stopList;
    }

    public List<SafetyDTO> getSafetyList() {
        return safetyList;
    }

    public void setSafetyList(List<SafetyDTO> safetyList) {
        this.safetyList = safetyList;
    }

    public List<DeliveryDateDTO> getWearerAccountabilityList() {
        return wearerAccountabilityList;
    }

    public void setWearerAccountabilityList(List<DeliveryDateDTO> wearerAccountabilityList) {
        this.wearerAccountabilityList = wearerAccountabilityList;
    }

    /**
     * Map found in parsed SOAP object to new current RouteDTO object.
     * If route get found in database it will be replaced.
     *
     * @param routeObject the parsed soap object found in response
     * @param mobileDeviceData for aggregation
     * @param caller the activity which trigger route download
     * @return the new generated RouteDTO object
     */
    public static RouteDTO getDTOFromSoap(SoapObject routeObject, MobileDeviceDataDTO
            mobileDeviceData, Context caller) throws Exception {
        // Exceptions are logged and rethrown, so a failed download never returns a route to the
        // caller.
        RouteDTO route = null;
        // Read before anything else because it is the lookup key for a previously stored copy of
        // this route.
        long originalRouteID = Utils.safelyParseLongAttr(routeObject, "ORID");
        try {
            //delete if already exists
            RouteDTO routeExisting = DatabaseHelper.getInstance().
                    getRouteDbMgr().getRouteControlInDBWithOriginalID(originalRouteID);
            // Deleting the old copy first means a repeated download replaces the route instead of
            // adding a second row with the same original id.
            if (routeExisting != null) {
                deleteRouteWhichExistsAlreadyInDB(caller, routeExisting);
            }
            // Starts with id -1; the database id is assigned on create.
            route = new RouteDTO();
            // Each attribute name matches the @SerializedName key of the field it fills.
            route.setRouteNumber(Utils.safelyParseIntAttr(routeObject, "RN"));
            route.setRouteCode(Utils.safelyParseStringAttr(routeObject, "RC"));
            route.setRouteDescription(Utils.safelyParseStringAttr(routeObject, "RD"));
            route.setOriginalRouteID(originalRouteID);
            route.setDrivingDate(Utils.safelyParseLongAttr(routeObject, "DD"));
            route.setRouteManNumber(Utils.safelyParseIntAttr(routeObject, "RMNO"));
            route.setRouteManName(Utils.safelyParseStringAttr(routeObject, "RMN"));
            route.setTruckCode(Utils.safelyParseStringAttr(routeObject, "TC"));
            route.setTruckDescription(Utils.safelyParseStringAttr(routeObject, "TD"));
            route.setPreBillAmount(Utils.safelyParseDoubleAttr(routeObject, "PA"));
            route.setTotalAdjustments(Utils.safelyParseDoubleAttr(routeObject, "TA"));
            route.setTotalUndelivered(Utils.safelyParseDoubleAttr(routeObject, "TU"));
            route.setPayThisAmount(Utils.safelyParseDoubleAttr(routeObject, "PAM"));
            route.setTotalCollections(Utils.safelyParseDoubleAttr(routeObject, "TCA"));
            route.setVoucherAmount(Utils.safelyParseDoubleAttr(routeObject, "VA"));
            route.setStartMileage(Utils.safelyParseDoubleAttr(routeObject, "SM"));
            route.setTotalStops(Utils.safelyParseIntAttr(routeObject, "TS"));
            route.setSettledStops(Utils.safelyParseIntAttr(routeObject, "SS"));
            route.setUndeliverableStops(Utils.safelyParseIntAttr(routeObject, "US"));
            route.setParking(Utils.safelyParseDoubleAttr(routeObject, "PR"));
            route.setTolls(Utils.safelyParseDoubleAttr(routeObject, "TO"));
            route.setFuel(Utils.safelyParseDoubleAttr(routeObject, "FU"));
            route.setRepair(Utils.safelyParseDoubleAttr(routeObject, "RE"));
            route.setFood(Utils.safelyParseDoubleAttr(routeObject, "FO"));
            route.setLodging(Utils.safelyParseDoubleAttr(routeObject, "LO"));
            route.setOriginalDrivingDate(Utils.safelyParseLongAttr(routeObject, "RDD"));
            route.setPaymentCollectionConf(Utils.safelyParseIntAttr(routeObject, "PCC"));
            // A fresh download is always marked not exported, whatever the server state.
            route.setSyncStatus(SYNCSTATUS_NOT_EXPORTED);
            // Must be set before create because mobileDeviceData's column is not null.
            route.setMobileDeviceData(mobileDeviceData);

            // Inserts the row; after this the route holds its generated id, which the child
            // records below refer to.
            DatabaseHelper.getInstance().getRouteDbMgr().create(route);

            // Recording happens only when the static list exists; in the shown code only
            // saveRouteList creates it, so SOAP imports otherwise record nothing.
            if (MobileDeviceDataDTO.getLatestRoutesDownloaded() != null) {
                MobileDeviceDataDTO.getLatestRoutesDownloaded().add(new RouteDownloadedDTO
                        (route.getOriginalRouteID()));
            }
            // Done after create so the route already has its id when stops are attached to the
            // empty collection.
            DatabaseHelper.getInstance().getRouteDbMgr().assignEmptyForeignCollection(route, "stops");
            //Parse and save stops list
            if (routeObject.hasProperty("stopList")) {
                RaLog.d(TAG, "   " + ABSDateUtils.getLocalDateTime() + ": Start saving stop list");
                SoapObject stopList = (SoapObject) routeObject.getProperty("stopList");
                // A stopList with no properties leaves the loop unrun and the route with no stops.
                int noOfStops = stopList.getPropertyCount();
                for (int j = 0; j < noOfStops; j++) {
                    Object stopObj = stopList.getProperty(j);
                    // Entries that are not SoapObjects are skipped instead of cast, so a plain
                    // value in the list is ignored.
                    if (stopObj instanceof SoapObject) {
                        StopDTO.getDTOFromSoap((SoapObject) stopObj, route);
                    }
                }
                RaLog.d(TAG, "   " + ABSDateUtils.getLocalDateTime() + ": End saving stop list");
            }

            //Parse and save safety list
            if (routeObject.hasProperty("safetyData")) {
                // Same pattern as the stops: each SoapObject entry of safetyData becomes a
                // SafetyDTO saved against this route.
                SoapObject safetyList = (SoapObject) routeObject.getProperty("safetyData");
                int noOfSafety = safetyList.getPropertyCount();
                for (int y = 0; y < noOfSafety; y++) {
                    Object safetyObj = safetyList.getProperty(y);
                    if (safetyObj instanceof SoapObject) {
                        SafetyDTO.getDTOFromSoap((SoapObject) safetyObj, route);
                    }
                }
            }
            //Parse and save wearerAccountability list
            if (routeObject.hasProperty("ddList")) {
                RaLog.d(TAG, "   " + ABSDateUtils.getLocalDateTime() + ": Start saving wearerAccountability list");
                // The SOAP key is ddList; each SoapObject entry goes to
                // WearerAccountabilityDTO.getDTOFromSoap with this route.
                SoapObject wearerAccountabilityList = (SoapObject) routeObject
                        .getProperty("ddList");
                int noOfWearerAccountability = wearerAccountabilityList.getPropertyCount();
                for (int y = 0; y < noOfWearerAccountability; y++) {
                    Object wearerAccountabilityObj = wearerAccountabilityList.getProperty(y);
                    if (wearerAccountabilityObj instanceof SoapObject) {
                        WearerAccountabilityDTO.getDTOFromSoap((SoapObject) wearerAccountabilityObj, route);
                    }
                }
                RaLog.d(TAG, "   " + ABSDateUtils.getLocalDateTime() + ": End saving wearerAccountability list");
            }
        } catch (Exception e) {
            // The exception is logged and rethrown; this method does not delete rows it already
            // created before the failure.
            RaLog.e(TAG, e);
            throw e;
        }
        // Reached only when every step succeeded.
        return route;
    }

    /**
     * Removes an earlier copy of a route and tells the user it was overwritten; caller must be an
     * Activity, since the cast for the dialog throws ClassCastException otherwise.
     */
    private static void deleteRouteWhichExistsAlreadyInDB(Context caller, RouteDTO routeExisting) {
        // The delete runs before the dialog is shown, so the message reports a replacement that
        // has already happened.
        DatabaseHelper.getInstance().getRouteDbMgr().delete(routeExisting, true);
        // Builds text such as route number 12 with description North and its driving date giving
        // "12 North, " then the short day name and the date formatted by the device settings, at
        // the start of that day.
        String routeDescription = routeExisting.getRouteNumber() + " " + routeExisting.getRouteDescription() + ", " +
                ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.
                        fromLongToLocalDate(routeExisting.getDrivingDate())) + " " +
                ABSDateUtils.formatDateUsingDeviceSettings(caller,
                        ABSDateUtils.fromLongToLocalDate(routeExisting.getDrivingDate()).atStartOfDay()
                        , false);
        // Joins the route-prefix string, the description, the already-exists string, a blank line
        // and the overwrite string.
        String msg = caller.getResources().getString(R.string.msgRoute) + " "
                + routeDescription
                + " " + caller.getResources().getString(R.string
                .msgRouteAlreadyExists) + "\n \n" + caller.getResources().getString(R.string.msgOverWriteRoute);
        // The -1 is passed through to Utils.showSimpleMessageDialog unchanged.
        Utils.showSimpleMessageDialog((Activity) caller, -1, msg);
    }

    /**
     * Saves the routes of the downloaded device data, replacing routes that already exist in the database.
     *
     * @param mobileDeviceRestDataDTO the downloaded device data holding the route list
     * @param caller the activity which trigger route download
     * @throws SQLException
     */
    public static void saveRouteList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO, Context caller) throws SQLException {
        // A null or empty route list does nothing, and the static latest-downloaded list is then
        // left as it was.
        List<RouteDTO> routeList = mobileDeviceRestDataDTO.getRouteList();
        if (routeList != null && !routeList.isEmpty()) {

            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving route list");
            //Reset route downloaded information
            MobileDeviceDataDTO.setLatestRoutesDownloaded(new ArrayList<>());
            // The device data object is passed as the owner both here and to setMobileDeviceData,
            // so its routes collection starts empty before routes are added.
            DatabaseHelper.getInstance().getMobileDeviceDataDbManager().
                    assignEmptyForeignCollection(mobileDeviceRestDataDTO, "routes");

            // Each route is saved in its own try: a failure is logged and the loop goes on with
            // the next route, unlike getDTOFromSoap, which rethrows.
            for (RouteDTO route : routeList) {
                try {
                    //delete if already exists
                    RouteDTO routeExisting = DatabaseHelper.getInstance().
                            getRouteDbMgr().getRouteControlInDBWithOriginalID(route.getOriginalRouteID());
                    if (routeExisting != null) {
                        deleteRouteWhichExistsAlreadyInDB(caller, routeExisting);
                    }
                    // Sync status, owner and the cleaned string fields are set before create
                    // because the row is inserted with these values.
                    route.setSyncStatus(SYNCSTATUS_NOT_EXPORTED);
                    route.setMobileDeviceData(mobileDeviceRestDataDTO);
                    route.setTruckCode(Utils.safelyParseRestStringAttr(route.getTruckCode()));
                    route.setTruckDescription(Utils.safelyParseRestStringAttr(route.getTruckDescription()));
                    route.setRouteCode(Utils.safelyParseRestStringAttr(route.getRouteCode()));
                    //save route
                    DatabaseHelper.getInstance().getRouteDbMgr().create(route);
                    if (MobileDeviceDataDTO.getLatestRoutesDownloaded() != null) {
                        MobileDeviceDataDTO.getLatestRoutesDownloaded().add(new RouteDownloadedDTO
                                (route.getOriginalRouteID()));
                    }
                    // The stops collection is assigned after create for the same reason as in
                    // getDTOFromSoap.
                    DatabaseHelper.getInstance().getRouteDbMgr().assignEmptyForeignCollection(route, "stops");
                    //save stop list
                    StopDTO.saveStopList(route);
                    //save safety list
                    SafetyDTO.saveSafetyList(route);
                    //save wearer accountability list
                    WearerAccountabilityDTO.saveWearerAccountability(route);
                } catch (Exception e) {
                    // Rows already created for this route before the failure remain in the
                    // database.
                    RaLog.e(TAG, e.getMessage(), e);
                }
            }
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving route list");
        }
    }
}
