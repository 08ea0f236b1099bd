package abs.ra.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Dates are stored (database, SOAP and REST payloads) as longs whose decimal digits
 * read as the date: a date is yyyyMMdd (15 January 2024 is 20240115) and a date-time is
 * yyyyMMddHHmmss (15 January 2024 10:30:05 is 20240115103005). Both orders compare like the
 * dates they hold, so the SQL compares them as plain numbers.
 */
public class ABSDateUtils {

    /**
     * Open-ended "inactive" date given to new rows; a follow-up date in its year means "none".
     */
    private static final LocalDate MAX_DATE = LocalDate.of(2099, 12, 31);

    private static final DateTimeFormatter HOURS_MINUTES = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter HOURS_MINUTES_SECONDS = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter MONTH_DAY = DateTimeFormatter.ofPattern("MM/dd");
    private static final DateTimeFormatter MONTH_DAY_YEAR_TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm");

    private ABSDateUtils() {

    }

    //=============================================================================>current date/time

    public static LocalDate getLocalDate() {
        return LocalDate.now();
    }

    public static LocalDateTime getLocalDateTime() {
        return LocalDateTime.now();
    }

    /**
     * Today in the device's time zone, as yyyyMMdd.
     */
    public static long getLocalDateLong() {
        return fromLocalDateToLong(getLocalDate());
    }

    /**
     * Now in the device's time zone, as yyyyMMddHHmmss.
     */
    public static long getLocalDateTimeLong() {
        return fromLocalDateTimeToLong(getLocalDateTime());
    }

    /**
     * Now in UTC, as yyyyMMddHHmmss.
     */
    public static long getLocalDateTimeUTC() {
        return fromLocalDateTimeToLong(LocalDateTime.now(ZoneOffset.UTC));
    }

    /**
     * MAX_DATE as yyyyMMdd (20991231).
     */
    public static long getMaxDateLong() {
        return fromLocalDateToLong(MAX_DATE);
    }

    //=============================================================================>conversions

    /**
     * 2024-01-15 gives 20240115; no date (null) gives 0, which fromLongToLocalDate reads back as null.
     */
    public static long fromLocalDateToLong(LocalDate date) {
        return date == null ? 0 : date.getYear() * 10000L + date.getMonthValue() * 100L + date.getDayOfMonth();
    }

    /**
     * 20240115 gives 2024-01-15. A value that is not a valid yyyyMMdd date (0, for example)
     * gives null.
     */
    public static LocalDate fromLongToLocalDate(long value) {
        if (value <= 0) {
            return null;
        }
        try {
            return LocalDate.of((int) (value / 10000L), (int) (value / 100L % 100L), (int) (value % 100L));
        } catch (DateTimeException e) {
            return null;
        }
    }

    /**
     * 2024-01-15T10:30:05 gives 20240115103005. Fractions of a second are dropped.
     */
    public static long fromLocalDateTimeToLong(LocalDateTime dateTime) {
        return fromLocalDateToLong(dateTime.toLocalDate()) * 1000000L
                + dateTime.getHour() * 10000L + dateTime.getMinute() * 100L + dateTime.getSecond();
    }

    /**
     * 20240115103005 gives 2024-01-15T10:30:05. A value that is not a valid yyyyMMddHHmmss
     * date-time (0, for example) gives null.
     */
    public static LocalDateTime fromLongToLocalDateTime(long value) {
        if (value <= 0) {
            return null;
        }
        LocalDate date = fromLongToLocalDate(value / 1000000L);
        if (date == null) {
            return null;
        }
        long time = value % 1000000L;
        try {
            return date.atTime((int) (time / 10000L), (int) (time / 100L % 100L), (int) (time % 100L));
        } catch (DateTimeException e) {
            return null;
        }
    }

    //=============================================================================>display

    /**
     * The date in the device's date format (Settings), followed by the time in the device's 12/24
     * hour format when withTime is true.
     */
    public static String formatDateUsingDeviceSettings(Context context, LocalDateTime dateTime, boolean withTime) {
        Date date = toDate(dateTime);
        String result = DateFormat.getDateFormat(context).format(date);
        if (withTime) {
            result += " " + DateFormat.getTimeFormat(context).format(date);
        }
        return result;
    }

    /**
     * Only the time of dateTime, in the device's 12/24 hour format.
     */
    public static String formatCurrentTimeUsingDeviceSettings(Context context, LocalDateTime dateTime) {
        return DateFormat.getTimeFormat(context).format(toDate(dateTime));
    }

    /**
     * Short day name in the device language, e.g. "Mon".
     */
    public static String getDayNameShortOfWeek(LocalDate date) {
        return date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault());
    }

    /**
     * "HH:mm", e.g. "14:05".
     */
    public static String formatTimeHoursMinutes(LocalTime time) {
        return time.format(HOURS_MINUTES);
    }

    /**
     * "HH:mm:ss", e.g. "14:05:09".
     */
    public static String formatHoursMintuesSeconds(LocalDateTime dateTime) {
        return dateTime.format(HOURS_MINUTES_SECONDS);
    }

    /**
     * "MM/dd", e.g. "01/15".
     */
    public static String formatDateMonthDay(LocalDate date) {
        return date.format(MONTH_DAY);
    }

    /**
     * A yyyyMMddHHmmss long shown as "MM/dd/yyyy HH:mm"; a value that is no date-time gives "".
     */
    public static String formatMonthDayYearTimeFormat(long dateTimeLong) {
        LocalDateTime dateTime = fromLongToLocalDateTime(dateTimeLong);
        return dateTime != null ? dateTime.format(MONTH_DAY_YEAR_TIME) : "";
    }

    private static Date toDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
