/*
 * Acts as the Android Application object and as a static hub for session state and configuration
 * lookups. Most "current" selections, such as route, stop, invoice, wearer and contract, are
 * stored as name/value text rows in the global property table reached through DatabaseHelper's
 * global manager. Each setter finds or creates its row inside an ORMLite transaction and writes
 * String.valueOf of its argument, and each getter reads the text back and parses it. Some setters
 * cascade, clearing dependent selections to -1, false or 0, so choosing a new route or stop resets
 * everything beneath it. Per-device configuration is read through getConfigurationObject, and a
 * few values live only in static fields.
 */
package abs.ra;

import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConfigurationDetailDTO;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.GlobalDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSCripto;
import abs.ra.util.AESCripto;
import abs.ra.util.Utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDex;

import com.j256.ormlite.misc.TransactionManager;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Extends Application, so when it is the process's application class Android calls
 * attachBaseContext and then onCreate before other components start. Nearly every member is static
 * so callers reach it without the instance; the commander accessors are instance methods but still
 * work on a static field.
 */
public class RouteAssistantApp extends Application {

    public static final String APP_NAME = "RouteAssistantAndroid";

    private static final String TAG = RouteAssistantApp.class.getName();
    /**
     * Lower bound used by isABSSoluteVersionCompatible: a server is accepted when the number Utils
     * extracts from its version string is at least this value.
     */
    public static final int MIN_ABSSOLUTE_VERSION = 90303;

    /**
     * Application context captured in onCreate and null before that, so getContext and
     * updateDevicePreferencesAppVersion depend on onCreate having run first.
     */
    private static Context mContext;

    public static final int OPACITY_FACTOR_ACTION_BAR = 95;

    /**
     * In-memory cache read by getWSDL_URL and getServerURL. Those builders load it from the
     * database only while it is null, getDevicePreferences refreshes it on every call, and
     * setDevicePreferences replaces it. A change written straight to the database is not seen by
     * the URL builders until one of those two runs.
     */
    private static DevicePreferences devicePreferences;

    /**
     * Held only in memory, unlike the global-table properties: it is not persisted and starts as
     * false again after a process restart.
     */
    private static boolean uploadWithAutosyncInProgress;

    /**
     * Last successfully parsed decimal counts, starting at 2. The two decimal getters overwrite
     * them on each good read and return the previous value when the property is missing or not a
     * number.
     */
    private static int noOfAmountDecimals = 2;
    private static int noOfPriceDecimals = 2;
    /**
     * Static, so every instance reached through getCommander and setCommander shares one commander
     * for the whole process; null until setCommander is called.
     */
    private static AsciiCommander commander = null;

    /**
     * In-memory flag read and written only through isShowRouteTasks and setShowRouteTasks; false
     * until set and not persisted.
     */
    private static boolean showRouteTasks;

    /**
     * Holds exactly the list object passed to setDeliveryPointImageList; null until set, and the
     * getter hands back that same object, so callers share and can mutate it.
     */
    private static List<DeliveryPointImageDTO> deliveryPointImageList;

    /**
     * Captures the application context before any activity runs, which makes getContext usable for
     * the rest of the process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        RouteAssistantApp.mContext = getApplicationContext();
    }

    /**
     * Runs before onCreate, the earliest hook where the base context exists.
     */
    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here lets classes stored in secondary dex files load before onCreate
        // and every later caller touches them.
        MultiDex.install(this);
    }

    /**
     * Parses the currentMobileDeviceID property as a long, where -1 means no device is set
     * (resetParams writes it). A null or non-numeric stored text makes Long.parseLong throw
     * NumberFormatException, which is not caught here and reaches callers such as
     * getConfigurationObject and hasModule.
     */
    public static long getCurrentMobileDeviceID() {
        final long currMobileDeviceID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentMobileDeviceID"));
        return currMobileDeviceID;
    }

    /**
     * Upsert pattern shared by the property setters: inside callInTransaction the row is looked up
     * by name, created with that name if absent, given the new value as text, and saved with
     * createOrUpdate, so repeated calls update one row instead of adding rows. An exception is
     * logged and swallowed, so the caller gets no signal that the write failed.
     */
    public static void setCurrentMobileDeviceID(final long currentMobileDeviceID) {
        final String propertyName = "currentMobileDeviceID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    // First write of this property: a new row carries only the name until the
                    // value is set below.
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    // A value of -1 is stored as the text "-1", which the numeric getters parse
                    // back to -1 as the unset marker.
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentMobileDeviceID));

                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);

                    return null;
                }
            });
        }
        catch (Exception e) {
            // ORMLite rolls the transaction back before the exception reaches this catch, so the
            // previously stored value stays readable.
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Same parse rule as getCurrentMobileDeviceID; getCurrentRoute passes the result straight to
     * the route manager's queryForId.
     */
    public static long getCurrentRouteID() {
        final long currRouteID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentRouteID"));
        return currRouteID;
    }

    /**
     * Stores the route and then clears every selection that belongs to a route, so no stop,
     * invoice, wearer or contract from the old route survives the change.
     */
    public static void setCurrentRouteID(final long currentRouteID) {
        final String propertyName = "currentRouteID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentRouteID));

                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);

                    // setCurrentStopID(-1) already clears invoice, line, customer, wearer,
                    // transaction type, wearer inventory and contract, so the calls that follow
                    // rewrite several of those with the same -1. Each nested setter opens its own
                    // callInTransaction and catches its own exceptions, so a failing cascade step
                    // is only logged and does not undo the route write.
                    setCurrentStopID(-1);
                    setCurrentInvoiceID(-1);
                    setCurrentInvoiceLineID(-1);
                    setCurrentCustomerID(-1);
                    setCurrentWearerID(-1);
                    setCurrentTransactionType(-1);
                    setCurrentWearerInventoryID(-1);
                    // The previous stop is cleared here but not by setCurrentStopID, so moving
                    // between stops keeps the previous-stop marker while changing route wipes it.
                    setPreviousStopID(-1);
                    setCurrentContract(-1);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parsed like the other ID getters; getCurrentStop uses it as the key for the stop manager's
     * queryForId.
     */
    public static long getCurrentStopID() {
        final long currStopID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentStopID"));
        return currStopID;
    }

    public static void setCurrentStopID(final long currentStopID) {
        final String propertyName = "currentStopID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentStopID));

                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);

                    // Invoice is cleared before its line, and setCurrentInvoiceID(-1) clears the
                    // line again through its own cascade, so the line ends at -1 whichever write
                    // lands last.
                    setCurrentInvoiceID(-1);
                    setCurrentInvoiceLineID(-1);
                    setCurrentCustomerID(-1);
                    setCurrentWearerID(-1);
                    setCurrentTransactionType(-1);
                    setCurrentWearerInventoryID(-1);
                    // Mode flags are stored as the text "false", which isAddALikeMode and
                    // isAddByFunctionMode parse back to false.
                    setAddALikeMode(false);
                    setAddByFunctionMode(false);
                    // Selection indexes go back to 0 rather than the -1 used for IDs; the index
                    // getters parse them with Integer.parseInt.
                    setSelectedInvoiceLineIndex(0);
                    setSelectedWearerIndex(0);
                    // Clearing the contract also resets the contract product to -1 and its
                    // selection index to 0 through setCurrentContract's own cascade.
                    setCurrentContract(-1);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses the previousStopID property; -1 after a route change or resetParams.
     */
    public static long getPreviousStopID() {
        final long stopID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("previousStopID"));
        return stopID;
    }

    /**
     * Plain upsert with no cascade; setCurrentRouteID is the only shown method that clears it.
     */
    public static void setPreviousStopID(final long previousStopID) {
        final String propertyName = "previousStopID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(previousStopID));

                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses the currentInvoiceID property; -1 after a stop or route change.
     */
    public static long getCurrentInvoiceID() {
        final long currInvoiceID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentInvoiceID"));
        return currInvoiceID;
    }

    /**
     * Stores the invoice and clears the invoice line, because a line ID chosen for one invoice has
     * no meaning for another.
     */
    public static void setCurrentInvoiceID(final long currentInvoiceID) {

        final String propertyName = "currentInvoiceID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentInvoiceID));

                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);

                    // Runs after the invoice row is saved, inside the same outer callable, so the
                    // line is cleared even when the invoice ID is unchanged.
                    setCurrentInvoiceLineID(-1);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses the currentInvoiceLineID property; -1 whenever the invoice, stop or route changes.
     */
    public static long getCurrentInvoiceLineID() {
        final long currInvoiceLineID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentInvoiceLineID"));
        return currInvoiceLineID;
    }

    /**
     * Plain upsert with no cascade.
     */
    public static void setCurrentInvoiceLineID(final long currentInvoiceLineID) {
        final String propertyName = "currentInvoiceLineID";

        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentInvoiceLineID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses the currentContactID property. Among the shown methods only resetParams clears it;
     * route and stop changes leave it alone.
     */
    public static long getCurrentContactID() {
        final long currContactID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentContactID"));
        return currContactID;
    }

    /**
     * Plain upsert; resetParams writes -1 here.
     */
    public static void setCurrentContactID(final long currentContactID) {
        final String propertyName = "currentContactID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentContactID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses the currentSystemUserID property, -1 after resetParams.
     */
    public static long getCurrentSystemUserID() {
        final long currSystemUserID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentSystemUserID"));
        return currSystemUserID;
    }

    /**
     * Plain upsert; resetParams writes -1 here.
     */
    public static void setCurrentSystemUserID(final long currentSystemUserID) {
        final String propertyName = "currentSystemUserID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentSystemUserID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Returns the stored text unchanged, except that the text "-1" is reported as null so callers
     * treat it as no user.
     */
    public static String getCurrentUserName() {
        final String strUserName = DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentUserName");
        // getAES256EncryptedUsername relies on this null to skip encryption.
        return "-1".equals(strUserName) ? null : strUserName;
    }

    /**
     * Stores the text as given, including null, which resetParams passes to clear the user name.
     */
    public static void setCurrentUserName(final String currentUserName) {
        final String propertyName = "currentUserName";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usernameGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usernameGlobalDTO == null) {
                        usernameGlobalDTO = new GlobalDTO();
                        usernameGlobalDTO.setPropertyName(propertyName);
                    }
                    // The name is stored as is, with no encoding, unlike the password setter.
                    usernameGlobalDTO.setPropertyValue(currentUserName);
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usernameGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Returns the stored form written by setCurrentPassword, that is the output of
     * ABSCripto.encryptPassword and not the typed password; "-1" is mapped to null.
     * getPasswordDecrypted turns it back into the typed form.
     */
    public static String getCurrentPassword() {
        final String strPassword = DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentPassword");
        return "-1".equals(strPassword) ? null : strPassword;
    }

    /**
     * Encodes the password with ABSCripto.encryptPassword before saving it. resetParams calls this
     * with null, so what is stored then is whatever encryptPassword yields for null; if it throws,
     * the exception is only logged.
     */
    public static void setCurrentPassword(final String currentPassword) {
        final String propertyName = "currentPassword";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO passwordGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (passwordGlobalDTO == null) {
                        passwordGlobalDTO = new GlobalDTO();
                        passwordGlobalDTO.setPropertyName(propertyName);
                    }
                    // Encoding happens inside the transaction and before createOrUpdate, so an
                    // exception here leaves the stored value untouched.
                    String encryptedPassword = ABSCripto.encryptPassword(currentPassword);
                    passwordGlobalDTO.setPropertyValue(encryptedPassword);
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(passwordGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Queries the database on every call and refreshes the static cache with the result, so
     * calling it forces the URL builders to see current preferences.
     */
    public static DevicePreferences getDevicePreferences() {
        DevicePreferences devPrefs = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
        // If the manager returns null, the cache becomes null too and the next URL build queries
        // again.
        devicePreferences = devPrefs;
        return devPrefs;
    }

    /**
     * Replaces only the in-memory cache; nothing is written to the database.
     */
    public static void setDevicePreferences(DevicePreferences devicePrefs) {
        devicePreferences = devicePrefs;
    }

    /**
     * Parses the currentContactPersonID property, -1 after resetParams.
     */
    public static long getCurrentContactPersonID() {
        final long currContactPersonID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentContactPersonID"));
        return currContactPersonID;
    }

    /**
     * Plain upsert; resetParams writes -1 here.
     */
    public static void setCurrentContactPersonID(final long currentContactPersonID) {
        final String propertyName = "currentContactPersonID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentContactPersonID));

                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Builds the SOAP endpoint from the cached device preferences, or returns null when no
     * preferences exist.
     */
    public static String getWSDL_URL() {
        // Lazy load: the cache is filled only while empty, so preferences changed in the database
        // are not seen until getDevicePreferences or setDevicePreferences runs.
        if (devicePreferences == null) {
            devicePreferences = getDevicePreferences();
        }
        String resultWdslURL = null;
        if (devicePreferences != null) {
            String connection = "http://";
            // The secure-connection flag alone picks the scheme; the port is taken as stored and
            // is not adjusted to match it.
            if (devicePreferences.isSecureConnection()) {
                connection = "https://";
            }
            resultWdslURL = connection + devicePreferences.getHostIP() + ":" + devicePreferences.getPortNumber()
                    + "/" + (devicePreferences.getCustomPath().equals("") ? "absws4mobileapps" : devicePreferences.getCustomPath())
                    + "/absws4mobile?wsdl";
            resultWdslURL = resultWdslURL.replaceAll("\\s+", "");

        }
        return resultWdslURL;
    }

    /**
     * Logs the session out by clearing identity and navigation state.
     */
    public static void resetParams() {
        // User name and password are cleared first, then the IDs; the route reset below also
        // resets the stop-level state through its cascade.
        setCurrentUserName(null);
        setCurrentPassword(null);
        setCurrentMobileDeviceID(-1);
        setCurrentSystemUserID(-1);
        // Through the cascade this also clears stop, invoice, line, customer, wearer, transaction
        // type, wearer inventory, previous stop and contract. Delivery point, consumption point,
        // delivery product, off-cycle mode and the scanned code are not written by any call here.
        setCurrentRouteID(-1);
        setCurrentContactID(-1);
        setCurrentContactPersonID(-1);
        setAddByFunctionMode(false);
        setSelectedInvoiceLineIndex(0);
        setSelectedWearerIndex(0);
        // Stores null as the caller screen, so getOffCycleCalledFromActivity gets back whatever
        // the global manager returns for a null value.
        setOffCycleCalledFromActivity(null);
    }

    /**
     * Returns the integer versionCode as text, for example "57", or "" when the package lookup
     * fails; updateDevicePreferencesAppVersion stores this value.
     */
    public static String retrieveApplicationVersion(Context context) {
        String version = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = String.valueOf(pinfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException e) {
            RaLog.e(TAG, "Error getting version", e);
        }

        return version;
    }

    /**
     * Returns the versionName string from the manifest rather than the numeric code, or "" when
     * the lookup fails.
     */
    public static String retreiveInternalApplicationVersion(Context con) {
        String version = "";
        try {
            PackageInfo pinfo = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
            version = pinfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            RaLog.e(TAG, "Error getting internal version", e);
        }

        return version;
    }

    /**
     * Returns the package name, not a display label, or "" when the lookup fails.
     */
    public static String retrieveApplicatioName(Context context) {
        String appName = "";
        try {
            String packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            appName = packageName;
        }
        catch (PackageManager.NameNotFoundException e) {
            RaLog.e(TAG, "Error getting app name", e);
        }

        return appName;
    }

    /**
     * Refreshes and returns the amount-decimals setting. For example, with AMOUNTDECIMALS "3" it
     * returns 3 and keeps it; if the value later becomes "x", the parse error is logged and 3 is
     * returned again.
     */
    public static int getNoOfAmountDecimals() {
        try {
            ConfigurationDTO amountDecimalsConfigProperty = getConfigurationObject("AMOUNTDECIMALS");
            // Only NumberFormatException is caught, which covers both a bad decimals value and an
            // unparsable device ID inside getConfigurationObject.
            if (amountDecimalsConfigProperty != null)
                noOfAmountDecimals = Integer.parseInt(amountDecimalsConfigProperty.getPropertyValue());
        }
        catch (NumberFormatException ne) {
            RaLog.e(TAG, "", ne);
        }
        return noOfAmountDecimals;
    }
    /**
     * Same scheme as getNoOfAmountDecimals for PRICEDECIMALS, with its own cached fallback that
     * starts at 2.
     */
    public static int getNoOfPriceDecimals() {
        try {
            ConfigurationDTO pricesDecimalsConfigProperty = getConfigurationObject("PRICEDECIMALS");
            if (pricesDecimalsConfigProperty != null)
                noOfPriceDecimals = Integer.parseInt(pricesDecimalsConfigProperty.getPropertyValue());
        }
        catch (NumberFormatException ne) {
            RaLog.e(TAG, "", ne);
        }
        return noOfPriceDecimals;
    }

    /**
     * Parses the selectedInvoiceLineIndex property as an int; 0 after a stop change or
     * resetParams.
     */
    public static int getSelectedInvoiceLineIndex() {
        final int selStopTab = Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("selectedInvoiceLineIndex"));
        return selStopTab;
    }

    /**
     * Plain upsert with no cascade.
     */
    public static void setSelectedInvoiceLineIndex(final int selectedInvoiceLineIndex) {
        final String propertyName = "selectedInvoiceLineIndex";

        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(selectedInvoiceLineIndex));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);

                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * The key ends in a lowercase "index"; getter and setter must use exactly the same text or
     * they address different rows. No shown cascade resets this index.
     */
    public static int getSelectedWearerInvoiceLineIndex() {
        final int selected = Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("selectedWearerInvoiceLineindex"));
        return selected;
    }

    public static void setSelectedWearerInvoiceLineIndex(final int selectedInvoiceLineIndex) {
        // Same key text as the getter above.
        final String propertyName = "selectedWearerInvoiceLineindex";
        try {
            // Lambda form of the same upsert pattern used by the anonymous Callable setters.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                        .queryForProperty(propertyName);
                if (usrIDGlobalDTO == null) {
                    usrIDGlobalDTO = new GlobalDTO();
                    usrIDGlobalDTO.setPropertyName(propertyName);
                }
                usrIDGlobalDTO.setPropertyValue(String.valueOf(selectedInvoiceLineIndex));
                DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                return null;
            });

        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Returns the LAUNDRYCODE value, or null when the property is absent. There is no try block,
     * so an exception from getConfigurationObject reaches the caller.
     */
    public static String getLaundryCode() {
        ConfigurationDTO laundryCodeConfigProperty = getConfigurationObject("LAUNDRYCODE");
        if (laundryCodeConfigProperty != null) {
            return laundryCodeConfigProperty.getPropertyValue();
        } else
            return null;
    }

    /**
     * Collects the integer values of all IDCodeLengths detail rows whose name equals the given
     * type, in list order. For example, details (EAN,13), (EAN,8) and (UPC,12) with type "EAN"
     * give [13, 8].
     */
    public static List<Integer> getValidCodeLengths(String lenghtType) {
        List<Integer> codeLengths = new ArrayList<>();
        try {
            ConfigurationDTO codeLengthsConfigProperty = getConfigurationObject("IDCodeLengths");
            if (codeLengthsConfigProperty != null) {
                for (ConfigurationDetailDTO detail : codeLengthsConfigProperty.getConfigDetailList()) {
                    // The argument is the receiver of equals, so a null type throws inside the try
                    // and yields an empty list, while a detail with a null name simply does not
                    // match.
                    if (lenghtType.equals(detail.getPropertyName())) {
                        codeLengths.add(Integer.parseInt(detail.getPropertyValue()));
                    }
                }
            }
        }
        catch (Exception ne) {
            // A non-numeric detail value stops the loop here, so lengths added before it are kept
            // and later ones are lost.
            RaLog.e(TAG, "", ne);
        }
        return codeLengths;
    }

    /**
     * Parses the currentWearerID property; -1 after a stop or route change.
     */
    public static long getCurrentWearerID() {
        long currentWearerID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentWearerID"));
        return currentWearerID;
    }

    /**
     * Stores the wearer and clears the wearer inventory item, which only has meaning for the
     * wearer it was chosen for.
     */
    public static void setCurrentWearerID(final long currentWearerID) {

        final String propertyName = "currentWearerID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentWearerID));

                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);

                    // The inventory reset runs in its own nested transaction call after the wearer
                    // row is saved.
                    setCurrentWearerInventoryID(-1);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses the currentTransactionType property as an int, with -1 as the unset marker written by
     * the stop and route cascades.
     */
    public static int getCurrentTransactionType() {
        final int currTransactionType = Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentTransactionType"));
        return currTransactionType;
    }

    /**
     * Plain upsert; the int is stored as its decimal text.
     */
    public static void setCurrentTransactionType(final int currTransactionType) {
        final String propertyName = "currentTransactionType";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currTransactionType));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * "-1" and any text other than a case-insensitive "true" both give false, so an unset flag
     * reads as off.
     */
    public static boolean isAddALikeMode() {
        final String strAddALikeMode = DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("addALikeMode");
        // The explicit "-1" check gives the same false that Boolean.parseBoolean would return for
        // that text.
        return "-1".equals(strAddALikeMode) ? false : Boolean.parseBoolean(strAddALikeMode);
    }

    /**
     * Stores "true" or "false"; setCurrentStopID writes false on every stop change.
     */
    public static void setAddALikeMode(final boolean addALikeMode) {
        final String propertyName = "addALikeMode";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO addALikeGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (addALikeGlobalDTO == null) {
                        addALikeGlobalDTO = new GlobalDTO();
                        addALikeGlobalDTO.setPropertyName(propertyName);
                    }
                    addALikeGlobalDTO.setPropertyValue(String.valueOf(addALikeMode));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(addALikeGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Same reading rule as isAddALikeMode for the addByFunctionMode property.
     */
    public static boolean isAddByFunctionMode() {
        final String strAddByFunctionMode = DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("addByFunctionMode");
        return "-1".equals(strAddByFunctionMode) ? false : Boolean.parseBoolean(strAddByFunctionMode);
    }

    /**
     * Stores "true" or "false"; stop changes and resetParams write false.
     */
    public static void setAddByFunctionMode(final boolean addByFunctionMode) {
        final String propertyName = "addByFunctionMode";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO addALikeGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (addALikeGlobalDTO == null) {
                        addALikeGlobalDTO = new GlobalDTO();
                        addALikeGlobalDTO.setPropertyName(propertyName);
                    }
                    addALikeGlobalDTO.setPropertyValue(String.valueOf(addByFunctionMode));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(addALikeGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses the currentWearerInventoryID property; -1 whenever the wearer, stop or route changes.
     */
    public static long getCurrentWearerInventoryID() {
        final long currWearerInventoryID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentWearerInventoryID"));
        return currWearerInventoryID;
    }

    /**
     * Plain upsert with no cascade.
     */
    public static void setCurrentWearerInventoryID(final long currentWearerInventoryID) {
        final String propertyName = "currentWearerInventoryID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentWearerInventoryID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses the selectedWearerIndex property as an int; 0 after a stop change or resetParams.
     */
    public static int getSelectedWearerIndex() {
        final int selWearerTab = Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("selectedWearerIndex"));
        return selWearerTab;
    }

    /**
     * Plain upsert with no cascade.
     */
    public static void setSelectedWearerIndex(final int selectedWearerIndex) {
        final String propertyName = "selectedWearerIndex";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(selectedWearerIndex));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * Looks up the device row by the stored current ID; a stored -1 looks up ID -1, and a
     * non-numeric stored ID throws before the query.
     */
    public static MobileDeviceDataDTO getMobileDeviceData() {
        return DatabaseHelper.getInstance().getMobileDeviceDataDbManager().queryForId(getCurrentMobileDeviceID());
    }

    /**
     * Reads a module switch as a boolean configuration value. Any failure, including an unparsable
     * device ID, is logged and reported as false.
     */
    public static boolean hasModule(String module) {
        boolean hasModule = false;
        try {
            ConfigurationDTO moduleConfigProperty;

            // With a current device set, the device-specific row is used; otherwise the lookup
            // falls back to a query by property name alone, unlike getConfigurationObject, which
            // looks for a device row first.
            if (RouteAssistantApp.getCurrentMobileDeviceID() != -1) {
                moduleConfigProperty = DatabaseHelper.getInstance().getConfigurationDbManager()
                        .getConfigurationByPropertyNameForMobileDevice(RouteAssistantApp.getCurrentMobileDeviceID(), module);
            } else {
                moduleConfigProperty = DatabaseHelper.getInstance().getConfigurationDbManager().getConfigurationByPropertyName(module);
            }
            if (moduleConfigProperty != null) {
                // Boolean.valueOf accepts "true" in any letter case; every other text, null
                // included, gives false.
                hasModule = Boolean.valueOf(moduleConfigProperty.getPropertyValue());
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return hasModule;
    }

    /**
     * Reads the in-memory autosync flag, not a database row.
     */
    public static boolean isUploadWithAutosyncInProgress() {
        return uploadWithAutosyncInProgress;
    }

    /**
     * Writes the in-memory flag only; nothing is persisted.
     */
    public static void setUploadWithAutosyncInProgress(boolean uploadWithAutosyncInProgress) {
        RouteAssistantApp.uploadWithAutosyncInProgress = uploadWithAutosyncInProgress;
    }

    /**
     * Parses the currentDelivPointID property. No shown cascade or resetParams clears it, so it
     * keeps its value across route changes.
     */
    public static long getCurrentDeliveryPointID() {
        final long currentDelivPointID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentDelivPointID"));
        return currentDelivPointID;
    }

    /**
     * Plain upsert with no cascade.
     */
    public static void setCurrentDeliveryPointID(final long currentDelivPointID) {
        final String propertyName = "currentDelivPointID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentDelivPointID));

                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses the currentConsPointID property; like the delivery point it is not reset by route
     * changes or resetParams.
     */
    public static long getCurrentConsumptionPointID() {
        final long currentConsPointID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentConsPointID"));
        return currentConsPointID;
    }

    /**
     * Plain upsert with no cascade.
     */
    public static void setCurrentConsumptionPointID(final long currentConsPointID) {
        final String propertyName = "currentConsPointID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentConsPointID));

                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses the currentDelivProdID property; not touched by any shown cascade.
     */
    public static long getCurrentDeliveryProductID() {
        final long currentDelivProdID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentDelivProdID"));
        return currentDelivProdID;
    }

    /**
     * Plain upsert with no cascade.
     */
    public static void setCurrentDeliveryProductID(final long currentDelivProdID) {
        final String propertyName = "currentDelivProdID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentDelivProdID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Boolean.parseBoolean returns false for null, "-1" or anything but a case-insensitive "true",
     * so no separate unset check is needed.
     */
    public static boolean isShownReplyMessageForBDE() {
        return Boolean.parseBoolean(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("showReplyMessageBDE"));
    }

    /**
     * Stores "true" or "false"; no shown reset touches it.
     */
    public static void setShowReplyMessageBDE(final boolean value) {
        final String propertyName = "showReplyMessageBDE";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(value));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Returns the WEEKSWARNLOSSCHARGE integer, or 0 when the property is missing or any exception
     * occurs.
     */
    public static int getWeeksWarnLossCharge() {
        int reasonCodeID = 0;
        try {
            ConfigurationDTO weeksWarnLossChargeConfigProperty = getConfigurationObject("WEEKSWARNLOSSCHARGE");
            if (weeksWarnLossChargeConfigProperty != null) {
                reasonCodeID = Integer.parseInt(weeksWarnLossChargeConfigProperty.getPropertyValue());
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return reasonCodeID;
    }


    /**
     * Looks up the reason code with the configured ID, or with -1 when the property is absent, so
     * the result depends on whether the adjustment-reason table has a row with that ID.
     */
    public static ReasonCodeDTO getAdjustReturnedItemsReasonCode() {
        final ReasonCodeDTO reasonCode = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
                .queryForId(getAdjustReturnedItemsReasonCodeID());
        return reasonCode;
    }

    /**
     * Starts from the text "-1" so a missing property yields -1.
     */
    public static long getAdjustReturnedItemsReasonCodeID() {
        String adjustReturnedItemsReasonCodeID = "-1";
        try {
            ConfigurationDTO adjustReturnedItemsReasonCodeProperty = getConfigurationObject("AdjustReturnedItemsReasonCode_ID");
            if (adjustReturnedItemsReasonCodeProperty != null) {
                adjustReturnedItemsReasonCodeID = adjustReturnedItemsReasonCodeProperty.getPropertyValue();
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        // Parsing happens after the try, so a non-numeric configured value throws
        // NumberFormatException to the caller instead of being logged.
        return Long.parseLong(adjustReturnedItemsReasonCodeID);
    }

    /**
     * Same scheme as getAdjustReturnedItemsReasonCode, keyed by the loss-charge reason ID.
     */
    public static ReasonCodeDTO getAdjustLossChargeReasonCode() {
        final ReasonCodeDTO reasonCode = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
                .queryForId(getAdjustLossChargeReasonCodeID());
        return reasonCode;
    }

    /**
     * Defaults to -1 when AdjustLossChargeReasonCode_ID is absent; a non-numeric value throws from
     * the final parse, which is outside the try.
     */
    public static long getAdjustLossChargeReasonCodeID() {
        String adjustLossChargeReasonCodeID = "-1";
        try {
            ConfigurationDTO adjustLostChargeReasonCodeProperty = getConfigurationObject("AdjustLossChargeReasonCode_ID");
            if (adjustLostChargeReasonCodeProperty != null) {
                adjustLossChargeReasonCodeID = adjustLostChargeReasonCodeProperty.getPropertyValue();
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return Long.parseLong(adjustLossChargeReasonCodeID);
    }

    /**
     * Returns the configured description, or "" when the property is missing or the lookup fails.
     */
    public static String getLossChargeLineTypeDesc() {
        String lossChargeLineTypeDesc = "";
        try {
            ConfigurationDTO lossChargeLineTypeDescConfigProperty = getConfigurationObject("LossChargeLineTypeDesc");
            if (lossChargeLineTypeDescConfigProperty != null) {
                lossChargeLineTypeDesc = lossChargeLineTypeDescConfigProperty.getPropertyValue();
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return lossChargeLineTypeDesc;
    }

    /**
     * Boolean.valueOf of SETTLEMENTACTIVE; false when missing, unparsable or on any exception.
     */
    public static boolean getSettlementActive() {
        boolean isSettlementActive = false;

        try {
            ConfigurationDTO settlementActiveConfigProperty = getConfigurationObject("SETTLEMENTACTIVE");
            if (settlementActiveConfigProperty != null) {
                isSettlementActive = Boolean.valueOf(settlementActiveConfigProperty.getPropertyValue());
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }

        return isSettlementActive;
    }

    /**
     * Instance method reading the static field, so any instance returns the same commander.
     */
    public AsciiCommander getCommander() {
        return commander;
    }

    /**
     * Writes the static field through the class name, replacing the commander for the whole
     * process.
     */
    public void setCommander(AsciiCommander commander) {
        RouteAssistantApp.commander = commander;
    }

    /**
     * Boolean.valueOf of LOADOFFCYCLECUSTOMERS; false when missing or on any exception.
     */
    public static boolean isLoadOffCycleCustomersActive() {
        boolean loadOffCycleCustomers = false;

        try {
            ConfigurationDTO loadOffCylceCustomersActiveConfigProperty = getConfigurationObject("LOADOFFCYCLECUSTOMERS");
            if (loadOffCylceCustomersActiveConfigProperty != null) {
                loadOffCycleCustomers = Boolean.valueOf(loadOffCylceCustomersActiveConfigProperty.getPropertyValue());
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }

        return loadOffCycleCustomers;
    }

    /**
     * Parses the currentCustomerID property; -1 after a stop or route change.
     */
    public static long getCurrentCustomerID() {
        final long currentCustomerID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentCustomerID"));
        return currentCustomerID;
    }


    /**
     * Plain upsert with no cascade.
     */
    public static void setCurrentCustomerID(final long currentCustomerID) {
        final String propertyName = "currentCustomerID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(currentCustomerID));

                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * parseBoolean treats a missing value or "-1" as false. resetParams does not write this
     * property, so the mode survives a logout.
     */
    public static boolean isOffCycleMode() {
        return Boolean.parseBoolean(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("offCycleMode"));
    }

    /**
     * Stores "true" or "false" with no cascade.
     */
    public static void setOffCycleMode(final boolean value) {
        final String propertyName = "offCycleMode";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO offCycleGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (offCycleGlobalDTO == null) {
                        offCycleGlobalDTO = new GlobalDTO();
                        offCycleGlobalDTO.setPropertyName(propertyName);
                    }
                    offCycleGlobalDTO.setPropertyValue(String.valueOf(value));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(offCycleGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Returns the raw text with no "-1" mapping, so callers see exactly what was stored, including
     * after resetParams writes null.
     */
    public static String getOffCycleCalledFromActivity() {
        return DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("offCycleCalledFromScreen");
    }

    /**
     * Stores the text as given, null included.
     */
    public static void setOffCycleCalledFromActivity(final String value) {
        final String propertyName = "offCycleCalledFromScreen";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO offCycleActivityGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (offCycleActivityGlobalDTO == null) {
                        offCycleActivityGlobalDTO = new GlobalDTO();
                        offCycleActivityGlobalDTO.setPropertyName(propertyName);
                    }
                    offCycleActivityGlobalDTO.setPropertyValue(value);
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(offCycleActivityGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses SOILDEVIATIONPERCENTAGE as a double, for example "12.5" gives 12.5; 0 when missing or
     * on any exception.
     */
    public static double getSoilDeviationPercentage() {
        double soilDeviationPercentage = 0;
        try {
            ConfigurationDTO soilDeviationPercentageConfigProperty = getConfigurationObject("SOILDEVIATIONPERCENTAGE");
            if (soilDeviationPercentageConfigProperty != null) {
                soilDeviationPercentage = Double.valueOf(soilDeviationPercentageConfigProperty.getPropertyValue());
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return soilDeviationPercentage;
    }

    /**
     * Parses MAXWEARERSPDA as an int; 0 when missing or on any exception.
     */
    public static int getMaxWearersPda() {
        int maxWearers = 0;
        try {
            ConfigurationDTO maxWearersPdaConfigProperty = getConfigurationObject("MAXWEARERSPDA");
            if (maxWearersPdaConfigProperty != null) {
                maxWearers = Integer.parseInt(maxWearersPdaConfigProperty.getPropertyValue());
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return maxWearers;
    }

    /**
     * A null version string is rejected before Utils parses anything.
     */
    public static boolean isABSSoluteVersionCompatible(String remoteABSSoluteVersion) {
        if (remoteABSSoluteVersion == null) {
            return false;
        }

        // The extracted number is compared against MIN_ABSSOLUTE_VERSION; equal counts as
        // compatible.
        boolean result = Utils.getAbssoluteServerVersionNoReleaseOrPatch(remoteABSSoluteVersion) >= MIN_ABSSOLUTE_VERSION;
        return result;
    }

    /**
     * Boolean.valueOf of EmailStatementYN; false when missing or on any exception.
     */
    public static boolean isEmailStatementActive() {
        boolean emailStatement = false;
        try {
            ConfigurationDTO emailStatementConfigProperty = getConfigurationObject("EmailStatementYN");
            if (emailStatementConfigProperty != null) {
                emailStatement = Boolean.valueOf(emailStatementConfigProperty.getPropertyValue());
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return emailStatement;
    }


    /**
     * Central lookup used by most configuration getters. It resolves which device the property
     * belongs to, then asks the configuration manager for that device's row.
     */
    public static ConfigurationDTO getConfigurationObject(String propertyName) {
        long mobDeviceID = getCurrentMobileDeviceID();
        // With no current device, the stored device data row supplies the ID. If that is also
        // missing, the query runs with -1 and its result depends on the configuration manager.
        if (mobDeviceID == -1) {
            MobileDeviceDataDTO mobileDeviceDTO = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
            if (mobileDeviceDTO != null) {
                mobDeviceID = mobileDeviceDTO.getId();
            }
        }
        // A NumberFormatException from getCurrentMobileDeviceID is not caught here, so each
        // caller's own try, or its lack, decides what happens to it.
        return DatabaseHelper.getInstance().getConfigurationDbManager()
                .getConfigurationByPropertyNameForMobileDevice(mobDeviceID, propertyName);
    }


    /**
     * Parses the currentContractProduct property; -1 after any contract change.
     */
    public static long getCurrentContractProductId() {
        final long currentContractProductID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentContractProduct"));
        return currentContractProductID;
    }

    /**
     * Plain upsert with no cascade.
     */
    public static void setCurrentContractProduct(final long contractProductId) {
        final String propertyName = "currentContractProduct";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO contractProductGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (contractProductGlobalDTO == null) {
                        contractProductGlobalDTO = new GlobalDTO();
                        contractProductGlobalDTO.setPropertyName(propertyName);
                    }
                    contractProductGlobalDTO.setPropertyValue(String.valueOf(contractProductId));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(contractProductGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses the currentContract property; -1 after a stop or route change.
     */
    public static long getCurrentContractId() {
        final long currentContractProductID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentContract"));
        return currentContractProductID;
    }

    /**
     * Stores the contract, then clears the chosen contract product and resets its list index to 0.
     */
    public static void setCurrentContract(final long contractId) {
        final String propertyName = "currentContract";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO currentContractGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (currentContractGlobalDTO == null) {
                        currentContractGlobalDTO = new GlobalDTO();
                        currentContractGlobalDTO.setPropertyName(propertyName);
                    }
                    currentContractGlobalDTO.setPropertyValue(String.valueOf(contractId));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(currentContractGlobalDTO);

                    // Both resets run as separate nested transaction calls after the contract row
                    // is saved.
                    setCurrentContractProduct(-1);
                    setSelectedContractProductIndex(0);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * The key is "selectContractProductIndex", without "ed"; getter and setter must keep the same
     * text.
     */
    public static int getSelectedContractProductIndex() {
        final int selected = Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("selectContractProductIndex"));
        return selected;
    }

    /**
     * Plain upsert; setCurrentContract writes 0 here.
     */
    public static void setSelectedContractProductIndex(final int selectedProductIndex) {
        final String propertyName = "selectContractProductIndex";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(selectedProductIndex));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Fetches the route row for the stored current route ID; a -1 ID looks up ID -1.
     */
    public static RouteDTO getCurrentRoute() {
        return DatabaseHelper.getInstance().getRouteDbMgr().queryForId(getCurrentRouteID());
    }

    /**
     * Fetches the stop row for the stored current stop ID, following the same rule as
     * getCurrentRoute.
     */
    public static StopDTO getCurrentStop() {
        return DatabaseHelper.getInstance().getStopDbMgr().queryForId(getCurrentStopID());
    }

    /**
     * Parses the currentCustomerProduct property; no shown cascade clears it.
     */
    public static long getCurrentCustomerProductId() {
        final long currentCustomerProductID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentCustomerProduct"));
        return currentCustomerProductID;
    }

    /**
     * Stores the customer product and clears the DelF ID tied to the previous product.
     */
    public static void setCurrentCustomerProductId(final long customerProductId) {
        final String propertyName = "currentCustomerProduct";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO createOrUpdateGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (createOrUpdateGlobalDTO == null) {
                        createOrUpdateGlobalDTO = new GlobalDTO();
                        createOrUpdateGlobalDTO.setPropertyName(propertyName);
                    }
                    createOrUpdateGlobalDTO.setPropertyValue(String.valueOf(customerProductId));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(createOrUpdateGlobalDTO);

                    // The DelF reset runs in its own nested transaction call after the product row
                    // is saved.
                    setCurrentCustomerProductDelFId(-1);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses the currentCustomerProductDelF property; -1 after either product setter runs.
     */
    public static long getCurrentCustomerProductDelFId() {
        final long currentCustomerProductDelFID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentCustomerProductDelF"));
        return currentCustomerProductDelFID;
    }

    /**
     * Plain upsert with no cascade.
     */
    public static void setCurrentCustomerProductDelFId(final long customerProductDelFId) {
        final String propertyName = "currentCustomerProductDelF";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO createOrUpdateGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (createOrUpdateGlobalDTO == null) {
                        createOrUpdateGlobalDTO = new GlobalDTO();
                        createOrUpdateGlobalDTO.setPropertyName(propertyName);
                    }
                    createOrUpdateGlobalDTO.setPropertyValue(String.valueOf(customerProductDelFId));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(createOrUpdateGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }


    /**
     * Parses the currentConsumpPointProduct property; no shown cascade clears it.
     */
    public static long getCurrentConsumpPointProductId() {
        final long currentContractProductID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentConsumpPointProduct"));
        return currentContractProductID;
    }

    /**
     * Stores the consumption point product and, like setCurrentCustomerProductId, clears the
     * shared DelF property, so switching either product clears it.
     */
    public static void setCurrentConsumpPointProductId(final long consumpPointProductId) {
        final String propertyName = "currentConsumpPointProduct";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO createOrUpdateGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (createOrUpdateGlobalDTO == null) {
                        createOrUpdateGlobalDTO = new GlobalDTO();
                        createOrUpdateGlobalDTO.setPropertyName(propertyName);
                    }
                    createOrUpdateGlobalDTO.setPropertyValue(String.valueOf(consumpPointProductId));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(createOrUpdateGlobalDTO);

                    // Same DelF key as in setCurrentCustomerProductId, so the two product setters
                    // share one DelF value.
                    setCurrentCustomerProductDelFId(-1);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }


    /**
     * True only when RELIEFDRIVER is "Y" in any letter case. There is no try block, so
     * configuration lookup errors reach the caller.
     */
    public static boolean isReliefDriver() {
        boolean isReliefDriver = false;
        ConfigurationDTO reliefDriverProperty = getConfigurationObject("RELIEFDRIVER");
        if (reliefDriverProperty != null) {
            // A null value compares as not equal and gives false.
            isReliefDriver = "Y".equalsIgnoreCase(reliefDriverProperty.getPropertyValue());
        }
        return isReliefDriver;
    }

    /**
     * Generic integer reader that returns 0 on any problem, silently, without logging.
     */
    public static Integer getIntegerConfigurationValue(String propertyName) {
        Integer configPropertyValue = 0;
        try {
            ConfigurationDTO genericProperty = getConfigurationObject(propertyName);
            // A missing property makes getPropertyValue throw NullPointerException, which is
            // caught and leaves the 0 default.
            configPropertyValue = Integer.parseInt(genericProperty.getPropertyValue());
        }
        catch (Exception e) {
        }
        return configPropertyValue;
    }

    /**
     * Reads the RouteStopFilter property, mapping values below 1 to 4. For example, a stored -1 or
     * 0 gives 4, while 2 gives 2.
     */
    public static int getRouteStopFilter() {
        final int routeStopFilter = Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("RouteStopFilter"));
        // A non-numeric stored value throws from the parse above before this mapping runs.
        return (routeStopFilter < 1 ? 4 : routeStopFilter);
    }

    /**
     * Generic integer upsert for any property name, following the same pattern as the named
     * setters. It is the only shown setter that takes both an int and a key, so it can write keys
     * such as RouteStopFilter.
     */
    public static void setIntegerGlobalValue(final int value, final String propertyName) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                GlobalDTO selectedRegularStopTabGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                        .queryForProperty(propertyName);
                if (selectedRegularStopTabGlobalDTO == null) {
                    selectedRegularStopTabGlobalDTO = new GlobalDTO();
                    selectedRegularStopTabGlobalDTO.setPropertyName(propertyName);
                }
                selectedRegularStopTabGlobalDTO.setPropertyValue(String.valueOf(value));

                DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(selectedRegularStopTabGlobalDTO);
                return null;
            });
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Generic boolean reader: false when the property is missing (the NullPointerException is
     * caught) or on any other error, with no logging.
     */
    public static boolean getBooleanConfigurationValue(String propertyName) {
        boolean configPropertyValue = false;
        try {
            ConfigurationDTO genericProperty = getConfigurationObject(propertyName);
            configPropertyValue = Boolean.parseBoolean(genericProperty.getPropertyValue());
        }
        catch (Exception e) {
        }
        return configPropertyValue;
    }


    /**
     * Returns the raw stored text with no "-1" mapping.
     */
    public static String getCurrentScannedSmartBarcode() {
        final String idCode =
                DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentScannedIDCode");
        return idCode;
    }

    /**
     * Stores the scanned code as given, null included; no shown reset clears it.
     */
    public static void setCurrentScannedSmartBarcode(final String idCode) {
        final String propertyName = "currentScannedIDCode";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO scannedIDCodeDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (scannedIDCodeDTO == null) {
                        scannedIDCodeDTO = new GlobalDTO();
                        scannedIDCodeDTO.setPropertyName(propertyName);
                    }
                    scannedIDCodeDTO.setPropertyValue(idCode);
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(scannedIDCodeDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Parses LOSSCHARGEINVENTORYTYPE as an int; 0 when missing or on any exception.
     */
    public static int getLossChargeInventoryType() {
        int inventoryTypeID = 0;
        try {
            ConfigurationDTO inventoryTypeIDConfigProperty = getConfigurationObject("LOSSCHARGEINVENTORYTYPE");
            if (inventoryTypeIDConfigProperty != null) {
                inventoryTypeID = Integer.parseInt(inventoryTypeIDConfigProperty.getPropertyValue());
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return inventoryTypeID;
    }

    /**
     * Parses the currentReasonCodeID property; no shown cascade clears it.
     */
    public static long getCurrentReasonCodeID() {
        final long currReasonCodeID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentReasonCodeID"));
        return currReasonCodeID;
    }

    /**
     * Plain upsert with no cascade.
     */
    public static void setCurrentReasonCodeID(final long rCodeID) {
        final String propertyName = "currentReasonCodeID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(rCodeID));

                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }


    /**
     * Returns the configured description, or "" when the property is missing or the lookup fails.
     */
    public static String getDamageChargeLineTypeDesc() {
        String damageChargeLineTypeDesc = "";
        try {
            ConfigurationDTO damageChargeLineTypeDescConfigProperty = getConfigurationObject("DamageChargeLineTypeDesc");
            if (damageChargeLineTypeDescConfigProperty != null) {
                damageChargeLineTypeDesc = damageChargeLineTypeDescConfigProperty.getPropertyValue();
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return damageChargeLineTypeDesc;
    }

    /**
     * Returns -1 when SizeStar_ID is absent.
     */
    public static long getSizeStarID() {
        long configPropertyValue = -1L;
        ConfigurationDTO genericProperty = getConfigurationObject("SizeStar_ID");
        // There is no try, so a non-numeric value or a lookup failure throws to the caller.
        if (genericProperty != null)
            configPropertyValue = Long.parseLong(genericProperty.getPropertyValue());
        return configPropertyValue;
    }

    /**
     * Reads the in-memory flag only.
     */
    public static boolean isShowRouteTasks() {
        return showRouteTasks;
    }

    /**
     * Writes the in-memory flag only; nothing is persisted.
     */
    public static void setShowRouteTasks(boolean showRouteTasks) {
        RouteAssistantApp.showRouteTasks = showRouteTasks;
    }

    // CPL Code
    public static boolean showWearerConsumptionPoint() {
        // True only for exactly 1; a missing or unparsable value becomes 0 in
        // getIntegerConfigurationValue and gives false.
        return (getIntegerConfigurationValue("RASELECTWEARERCPL") == 1);
    }

    /**
     * Generic boolean reader for any global property, treating "-1" as false and otherwise
     * applying parseBoolean.
     */
    public static boolean hasBooleanGlobalProperty(String name) {
        final String queryResult = DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue(name);
        return "-1".equals(queryResult) ? false : Boolean.parseBoolean(queryResult);
    }

    /**
     * Generic boolean upsert that stores "true" or "false" under any key; hasBooleanGlobalProperty
     * reads it back.
     */
    public static void setBooleanGlobalProperty(final String propertyName, final boolean value) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                GlobalDTO globPropertyDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                        .queryForProperty(propertyName);
                if (globPropertyDTO == null) {
                    globPropertyDTO = new GlobalDTO();
                    globPropertyDTO.setPropertyName(propertyName);
                }
                globPropertyDTO.setPropertyValue(String.valueOf(value));

                DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globPropertyDTO);
                return null;
            });
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * True only when RAREPLACELOSSGARMENT parses to exactly 1; for example "2" gives false.
     */
    public static boolean isReplaceLossGarment() {
        boolean result = false;
        int value = 0;
        try {
            ConfigurationDTO config = getConfigurationObject("RAREPLACELOSSGARMENT");
            if (config != null) {
                value = Integer.parseInt(config.getPropertyValue());
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        // A missing property or a logged parse failure leaves value at 0, which gives false.
        if (value == 1) {
            result = true;
        }
        return result;
    }

    /**
     * Parses the currentUISItem property as a long.
     */
    public static long getCurrentUISItemId() {
        final long currentUISItemID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentUISItem"));
        return currentUISItemID;
    }

    /**
     * Plain upsert with no cascade.
     */
    public static void setCurrentUISItemId(final long uisItemID) {
        final String propertyName = "currentUISItem";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                            .queryForProperty(propertyName);
                    if (usrIDGlobalDTO == null) {
                        usrIDGlobalDTO = new GlobalDTO();
                        usrIDGlobalDTO.setPropertyName(propertyName);
                    }
                    usrIDGlobalDTO.setPropertyValue(String.valueOf(uisItemID));

                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                    return null;
                }
            });
        }
        catch (Exception e) {
            // Logged with the two-argument RaLog.e, without the empty message that other setters
            // pass.
            RaLog.e(TAG, e);
        }
    }

    /**
     * Reads PDAINVOICEADJUST with parseBoolean, which does not throw. An exception from
     * getConfigurationObject, such as an unparsable device ID, is logged and also leads to true.
     */
    public static boolean isPdaInvoiceAdjust() {
        try {
            ConfigurationDTO configProperty = getConfigurationObject("PDAINVOICEADJUST");
            if (configProperty != null) {
                return Boolean.parseBoolean(configProperty.getPropertyValue());
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        // Default true if config property does not exist.
        return true;
    }

    /**
     * Lambda upsert for the currentScanFlagID property, with no cascade.
     */
    public static void setCurrentScanFlagID(final long scanFlagID) {
        final String propertyName = "currentScanFlagID";
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                GlobalDTO usrIDGlobalDTO = DatabaseHelper.getInstance().getGlobalDbManager()
                        .queryForProperty(propertyName);
                if (usrIDGlobalDTO == null) {
                    usrIDGlobalDTO = new GlobalDTO();
                    usrIDGlobalDTO.setPropertyName(propertyName);
                }
                usrIDGlobalDTO.setPropertyValue(String.valueOf(scanFlagID));

                DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(usrIDGlobalDTO);
                return null;
            });
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }
    /**
     * Parses the currentScanFlagID property as a long; a null or non-numeric value throws
     * NumberFormatException to the caller.
     */
    public static long getCurrentScanFlagID() {
        final long currentScanFlagID = Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager()
                .queryForPropertyValue("currentScanFlagID"));
        return currentScanFlagID;
    }

    /**
     * Returns the shared list reference, which is null until set.
     */
    public static List<DeliveryPointImageDTO> getDeliveryPointImageList() {
        return deliveryPointImageList;
    }

    /**
     * Stores the caller's list object itself, so later changes the caller makes to that list are
     * visible through the getter.
     */
    public static void setDeliveryPointImageList(List<DeliveryPointImageDTO> deliveryPointImageList) {
        RouteAssistantApp.deliveryPointImageList = deliveryPointImageList;
    }

    /**
     * Builds the REST base URL from the cached preferences, ending in a slash, or returns null
     * when no preferences exist. Like getWSDL_URL, it loads the cache only while it is null.
     */
    public static String getServerURL(){
        if (devicePreferences == null) {
            devicePreferences = getDevicePreferences();
        }
        String resultServerURL = null;
        if (devicePreferences != null) {
            String connection = "http://";
            if (devicePreferences.isSecureConnection()) {
                connection = "https://";
            }
            resultServerURL = connection + devicePreferences.getHostIP() + ":" + devicePreferences.getPortNumber() + "/"
                    + ("".equals(devicePreferences.getCustomPath()) ? "absmobilerestservices" : devicePreferences.getCustomPath()) + "/";
            resultServerURL = resultServerURL.replaceAll("\\s+", "");
        }
        return resultServerURL;
    }

    public static String getWSPath() {
        return getServerURL()+"rest/ra";
    }



    /**
     * Reverses the encoding that setCurrentPassword applied and returns null when decryption
     * throws. A stored "-1" reaches decryptPassword as null through getCurrentPassword.
     */
    public static String getPasswordDecrypted(){
        String decrypted = null;
        try {
            decrypted = ABSCripto.decryptPassword(RouteAssistantApp.getCurrentPassword());
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return decrypted;
    }

    /**
     * Decodes the stored password, then encrypts it with AESCripto. It returns null when there is
     * no password or either step fails, so callers must handle null.
     */
    public static String getAES256EncryptedPassword(){
        String encryptedAES256Password = null;
        try {
            String password = getPasswordDecrypted();
            if (password != null){
                encryptedAES256Password = AESCripto.encryptAES256(password);
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return encryptedAES256Password;
    }

    /**
     * Encrypts the stored user name with AESCripto, or returns null when no user is set ("-1" maps
     * to null) or encryption fails.
     */
    public static String getAES256EncryptedUsername(){
        String encryptedAES256username = null;
        try {
            String currentUserName = getCurrentUserName();
            if (currentUserName != null){
                encryptedAES256username = AESCripto.encryptAES256(currentUserName);
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return encryptedAES256username;
    }

    /**
     * Writes the current versionCode text into the stored device preferences row. It does nothing
     * when no row exists and does not refresh the static cache.
     */
    public static void updateDevicePreferencesAppVersion() {
        // Uses the context captured in onCreate; called earlier, the null context makes
        // retrieveApplicationVersion throw, since it catches only NameNotFoundException.
        String appVersion = retrieveApplicationVersion(mContext);
        DevicePreferences devicePrefs = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
        if (devicePrefs != null){
            devicePrefs.setAppVersion(appVersion);
            DatabaseHelper.getInstance().getDevicePreferencesDbManager().update(devicePrefs);
        }
    }

}
