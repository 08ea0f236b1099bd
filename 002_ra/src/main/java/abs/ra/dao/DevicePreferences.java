/*
 * Holds one set of device settings as an ORMLite-mapped row, read and written through
 * DevicePreferencesDBManager as named in the table annotation. Each field maps to its own column.
 * The declared widths cap the stored strings, and canBeNull=false marks the columns that must hold
 * a value. The accessors are plain and check nothing, so any validation of host, port, widths or
 * power has to happen before a setter is called or before the row is saved.
 */
package abs.ra.dao;

import abs.ra.db.DevicePreferencesDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The device settings edited in SettingsActivity: where the back-office server is (host, port,
 * custom path, secure connection, REST or SOAP), who the device is (plant and PDA code), the
 * debug mode and the UHF (RFID) reader settings. Kept as a single row that survives the table
 * rebuilds of an app upgrade.
 */
@DatabaseTable(daoClass = DevicePreferencesDBManager.class, tableName = "DevicePreferences")
public class DevicePreferences implements Serializable {

    /**
     * ORMLite assigns this on insert, so a new object holds 0 until it has been saved.
     */
    @DatabaseField(dataType = DataType.LONG, generatedId = true, canBeNull = false)
    private long id;

    /**
     * The column allows 100 characters, but the setter does not shorten a longer value.
     */
    @DatabaseField(dataType = DataType.STRING, width = 100)
    private String hostIP;

    /**
     * The column is a non-null integer, so an unset port is stored as 0 rather than null, and the
     * setter accepts any int without a range check.
     */
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int portNumber;

    /**
     * True: the REST web services are used, false: the SOAP ones.
     */
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean restWebService;

    /**
     * True: customPath replaces the default web service path.
     */
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean customWebPath;

    /**
     * True: https instead of http.
     */
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean secureConnection;

    @DatabaseField(dataType = DataType.STRING, width = 100)
    private String customPath;

    /**
     * The plant code column is capped at 6 characters and the PDA code column at 30, and neither
     * setter enforces these widths.
     */
    @DatabaseField(dataType = DataType.STRING, width = 6)
    private String plantCode;

    @DatabaseField(dataType = DataType.STRING, width = 30)
    private String pdaCode;

    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean debugMode;

    /**
     * Both version values are kept as text, up to 30 and 10 characters; only dbVersion has no
     * getter here.
     */
    @DatabaseField(dataType = DataType.STRING, width = 30)
    private String appVersion;

    @DatabaseField(dataType = DataType.STRING, width = 10)
    private String dbVersion;

    /**
     * Width 50 leaves room for a standard 36-character UUID string such as 8-4-4-4-12 hex groups
     * with hyphens.
     */
    @DatabaseField(dataType = DataType.STRING, width = 50)
    private String uuid;

    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean multiread;

    /**
     * The reader type is stored as a plain int; which reader each value selects is decided outside
     * this class.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int uhfTagReaderType;

    /**
     * Width 20 fits a Bluetooth MAC address written as six hex pairs with colons, which is 17
     * characters.
     */
    @DatabaseField(dataType = DataType.STRING, width = 20)
    private String blueToothDeviceAddress;

    /**
     * Output power of the UHF reader antenna, in dBm.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int antennaPower;

    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean soundNotification;

    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean scanMultiReadAllCust;

    /**
     * Like secureConnection, this flag column is declared without canBeNull=false, unlike the
     * other booleans.
     */
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean checkOnSiteSoilScan;

    /**
     * ORMLite needs this no-argument constructor to build an object for each row it reads.
     */
    public DevicePreferences() {
    }

    public String getHostIP() {
        return hostIP;
    }

    public void setHostIP(String hostIP) {
        this.hostIP = hostIP;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public boolean isRestWebService() {
        return restWebService;
    }

    public void setRestWebService(boolean restWebService) {
        this.restWebService = restWebService;
    }

    public boolean isCustomWebPath() {
        return customWebPath;
    }

    public void setCustomWebPath(boolean customWebPath) {
        this.customWebPath = customWebPath;
    }

    public boolean isSecureConnection() {
        return secureConnection;
    }

    public void setSecureConnection(boolean secureConnection) {
        this.secureConnection = secureConnection;
    }

    public String getCustomPath() {
        return customPath;
    }

    public void setCustomPath(String customPath) {
        this.customPath = customPath;
    }

    public String getPlantCode() {
        return plantCode;
    }

    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }

    public String getPdaCode() {
        return pdaCode;
    }

    public void setPdaCode(String pdaCode) {
        this.pdaCode = pdaCode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isMultiread() {
        return multiread;
    }

    public void setMultiread(boolean multiread) {
        this.multiread = multiread;
    }

    public int getUhfTagReaderType() {
        return uhfTagReaderType;
    }

    public void setUhfTagReaderType(int uhfTagReaderType) {
        this.uhfTagReaderType = uhfTagReaderType;
    }

    public String getBlueToothDeviceAddress() {
        return blueToothDeviceAddress;
    }

    public void setBlueToothDeviceAddress(String blueToothDeviceAddress) {
        this.blueToothDeviceAddress = blueToothDeviceAddress;
    }

    public int getAntennaPower() {
        return antennaPower;
    }

    /**
     * The value is stored as given, with no clamping to the range the reader supports.
     */
    public void setAntennaPower(int antennaPower) {
        this.antennaPower = antennaPower;
    }

    public boolean isSoundNotification() {
        return soundNotification;
    }

    public void setSoundNotification(boolean soundNotification) {
        this.soundNotification = soundNotification;
    }

    public boolean isScanMultiReadAllCust() {
        return scanMultiReadAllCust;
    }

    public void setScanMultiReadAllCust(boolean scanMultiReadAllCust) {
        this.scanMultiReadAllCust = scanMultiReadAllCust;
    }

    public boolean isCheckOnSiteSoilScan() {
        return checkOnSiteSoilScan;
    }

    public void setCheckOnSiteSoilScan(boolean checkOnSiteSoilScan) {
        this.checkOnSiteSoilScan = checkOnSiteSoilScan;
    }
}
