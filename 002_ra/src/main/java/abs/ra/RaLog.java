/*
 * Mirrors app log messages to Android's logcat and, when a database log manager is available, also
 * stores each message as a LogDb row. Each row carries the current mobile device ID, system user
 * ID, tag, message, an optional stack trace and a UTC timestamp. Debug messages are stored only
 * when device preferences exist and report debug mode, while error messages are stored regardless
 * of that setting.
 */
package abs.ra;

import abs.ra.dao.LogDb;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.util.Log;

public class RaLog {

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
        // Every link of the chain is null-checked, so a log call made before the preferences or
        // the database helper are set up still reaches logcat without throwing.
        if(RouteAssistantApp.getDevicePreferences() != null && RouteAssistantApp.getDevicePreferences().isDebugMode() &&
                DatabaseHelper.getInstance() != null && DatabaseHelper.getInstance().getLogDbManager() != null) {
            DatabaseHelper.getInstance().getLogDbManager().create(new LogDb(RouteAssistantApp.getCurrentMobileDeviceID(),
                    RouteAssistantApp.getCurrentSystemUserID(), tag, msg, Log.getStackTraceString(t), ABSDateUtils.getLocalDateTimeUTC()));
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);

        // The debug-mode check comes before the database check, so with debug mode off nothing is
        // stored even when the log manager exists.
        if(RouteAssistantApp.getDevicePreferences() != null && RouteAssistantApp.getDevicePreferences().isDebugMode()) {
            if(DatabaseHelper.getInstance() != null && DatabaseHelper.getInstance().getLogDbManager() != null) {
                DatabaseHelper.getInstance().getLogDbManager().create(new LogDb(RouteAssistantApp.getCurrentMobileDeviceID(),
                        RouteAssistantApp.getCurrentSystemUserID(), tag, msg, ABSDateUtils.getLocalDateTimeUTC()));
            }
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);

        if(DatabaseHelper.getInstance() != null && DatabaseHelper.getInstance().getLogDbManager() != null) {
            DatabaseHelper.getInstance().getLogDbManager().create(new LogDb(RouteAssistantApp.getCurrentMobileDeviceID(),
                    RouteAssistantApp.getCurrentSystemUserID(), tag, msg, Log.getStackTraceString(t), ABSDateUtils.getLocalDateTimeUTC()));
        }
    }

    /**
     * No debug mode check.
     *
     * @deprecated use e(String tag, String msg, Throwable t) instead
     */
    @Deprecated
    public static void e(String tag, String msg) {
        Log.e(tag, msg);


        // Stored whenever the log manager exists, with no debug-mode check and no stack trace
        // column.
        if(DatabaseHelper.getInstance() != null && DatabaseHelper.getInstance().getLogDbManager() != null) {
            DatabaseHelper.getInstance().getLogDbManager().create(new LogDb(RouteAssistantApp.getCurrentMobileDeviceID(),
                    RouteAssistantApp.getCurrentSystemUserID(), tag, msg, ABSDateUtils.getLocalDateTimeUTC()));
        }
    }

    public static void e(String tag, Throwable throwable) {
        // Delegates with an empty message, so the stored row carries only the tag and the stack
        // trace text.
        e(tag, "", throwable);
    }

}
