/*
 * Maps a log entry onto the ORMLite table LogDb, whose DAO class is LogDbManager. Callers build an
 * entry with one of the public constructors, which fill every column but id. The database assigns
 * id on insert, and ORMLite uses the package-private no-argument constructor when it reads rows
 * back.
 */
package abs.ra.dao;

import abs.ra.db.LogDbManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One log entry written by RaLog: who (device and user), where (tag), what (message and, for
 * errors, the stack trace) and when (UTC timestamp).
 */
@DatabaseTable(daoClass = LogDbManager.class, tableName = "LogDb")
public class LogDb {

    /**
     * Column names shared by the field annotations and by any code that builds queries, so both
     * refer to the same column text.
     */
    public static final String COLUMN_MOBILEDEVICE_ID = "mobileDeviceID";
    public static final String COLUMN_SYSTEMUSER_ID = "systemUserID";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_STACKTRACE = "stackTrace";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    /**
     * Generated by the database on insert, so a newly constructed entry holds 0 here until ORMLite
     * saves it.
     */
    @DatabaseField(dataType = DataType.LONG, generatedId = true, canBeNull = false)
    private long id;

    @DatabaseField(columnName = COLUMN_MOBILEDEVICE_ID, dataType = DataType.LONG)
    private long mobileDeviceID;

    @DatabaseField(columnName = COLUMN_SYSTEMUSER_ID, dataType = DataType.LONG)
    private long systemUserID;

    @DatabaseField(columnName = COLUMN_TAG, dataType = DataType.STRING)
    private String tag;

    @DatabaseField(columnName = COLUMN_MESSAGE, dataType = DataType.LONG_STRING)
    private String message;

    @DatabaseField(columnName = COLUMN_STACKTRACE, dataType = DataType.LONG_STRING)
    private String stackTrace;

    @DatabaseField(columnName = COLUMN_TIMESTAMP, dataType = DataType.LONG)
    private long timestamp;

    /**
     * Used by ORMLite when it reads a row.
     */
    LogDb() {
    }

    /**
     * Entry without a stack trace: delegates with null for stackTrace, which the column accepts
     * because it does not set canBeNull = false.
     */
    public LogDb(long mobileDeviceID, long systemUserID, String tag, String message, long timestamp) {
        this(mobileDeviceID, systemUserID, tag, message, null, timestamp);
    }

    public LogDb(long mobileDeviceID, long systemUserID, String tag, String message, String stackTrace,
            long timestamp) {
        this.mobileDeviceID = mobileDeviceID;
        this.systemUserID = systemUserID;
        this.tag = tag;
        this.message = message;
        this.stackTrace = stackTrace;
        this.timestamp = timestamp;
    }
}
