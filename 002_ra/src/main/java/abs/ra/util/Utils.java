package abs.ra.util;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Telephony;
import android.text.InputFilter;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * Static helpers shared by the screens, the DTOs and the DB managers: SOAP attribute parsing,
 * amount arithmetic and formatting, keyboard and dialog handling, and a few settings lookups.
 */
public class Utils {

    private static final String TAG = Utils.class.getName();

    private static ToneGenerator scanningToneGenerator;

    private Utils() {

    }

    //=============================================================================>SOAP attributes
    // The download answer carries each record's fields as XML attributes of its element. The
    // "parse" methods need the attribute and throw when it is missing or malformed; the "safely"
    // ones give 0, false or "" instead.

    public static String parseStringAttr(SoapObject soap, String name) {
        return soap.getAttributeAsString(name);
    }

    public static long parseLongAttr(SoapObject soap, String name) {
        return Long.parseLong(soap.getAttributeAsString(name).trim());
    }

    public static int parseIntAttr(SoapObject soap, String name) {
        return Integer.parseInt(soap.getAttributeAsString(name).trim());
    }

    public static double parseDoubleAttr(SoapObject soap, String name) {
        return Double.parseDouble(soap.getAttributeAsString(name).trim());
    }

    /**
     * "true" or "1" (xs:boolean) give true, any other value false.
     */
    public static boolean parseBooleanAttr(SoapObject soap, String name) {
        return toBoolean(soap.getAttributeAsString(name));
    }

    /**
     * The attribute's text, or "" when the attribute is missing.
     */
    public static String safelyParseStringAttr(SoapObject soap, String name) {
        if (!soap.hasAttribute(name)) {
            return "";
        }
        return soap.getAttributeAsString(name);
    }

    /**
     * 0 when the attribute is missing or not a whole number.
     */
    public static long safelyParseLongAttr(SoapObject soap, String name) {
        try {
            return soap.hasAttribute(name) ? parseLongAttr(soap, name) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 0 when the attribute is missing or not a whole number.
     */
    public static int safelyParseIntAttr(SoapObject soap, String name) {
        try {
            return soap.hasAttribute(name) ? parseIntAttr(soap, name) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 0 when the attribute is missing or not a number.
     */
    public static double safelyParseDoubleAttr(SoapObject soap, String name) {
        try {
            return soap.hasAttribute(name) ? parseDoubleAttr(soap, name) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Like safelyParseDoubleAttr, but a missing or non-numeric attribute gives null, so an
     * optional price stays unset instead of becoming 0.
     */
    public static Double safelyParseDoubleObjWithNullAttr(SoapObject soap, String name) {
        try {
            return soap.hasAttribute(name) ? Double.valueOf(parseDoubleAttr(soap, name)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * false when the attribute is missing.
     */
    public static boolean safelyParseBooleanAttr(SoapObject soap, String name) {
        return soap.hasAttribute(name) && toBoolean(soap.getAttributeAsString(name));
    }

    /**
     * Gives a string field read from REST the form the SOAP path stores: a missing (null) value
     * becomes "".
     */
    public static String safelyParseRestStringAttr(String value) {
        return value == null ? "" : value;
    }

    private static boolean toBoolean(String value) {
        String trimmed = value.trim();
        return "true".equalsIgnoreCase(trimmed) || "1".equals(trimmed);
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodedeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    //=============================================================================>numbers
    // Amounts are computed through BigDecimal built from the doubles' shortest decimal form, so
    // 0.1 + 0.2 gives 0.3 and 2.675 rounds to 2.68, as a user reading the screen expects.

    /**
     * value rounded half up to the given number of decimals, e.g. round(2.675, 2) = 2.68.
     */
    public static double round(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * value cut (towards zero) to at most maxFractionDigits decimals, e.g. 45.12345678 with 7
     * gives 45.1234567.
     */
    public static double roundDownWithMaxFractionDigits(double value, int maxFractionDigits) {
        return BigDecimal.valueOf(value).setScale(maxFractionDigits, RoundingMode.DOWN).doubleValue();
    }

    /**
     * The auto replacement quantity as a whole number of items, rounded up: 1.5 gives 2 and 1.0
     * gives 1.
     */
    public static long roundUpAutoReplQty(double quantity) {
        return BigDecimal.valueOf(quantity).setScale(0, RoundingMode.CEILING).longValue();
    }

    /**
     * value rounded half up to the given number of decimals, written with "." and no grouping,
     * e.g. formatDouble(1234.5, 2) = "1234.50". The text parses back with Double.parseDouble.
     */
    public static String formatDouble(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    public static double sumDoubles(double... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (double value : values) {
            sum = sum.add(BigDecimal.valueOf(value));
        }
        return sum.doubleValue();
    }

    public static double subtractDoubles(double minuend, double subtrahend) {
        return BigDecimal.valueOf(minuend).subtract(BigDecimal.valueOf(subtrahend)).doubleValue();
    }

    public static double multiplyDoubles(double first, double second) {
        return BigDecimal.valueOf(first).multiply(BigDecimal.valueOf(second)).doubleValue();
    }

    /**
     * The number typed in a field; an empty or non-numeric text gives 0.
     */
    public static double getDouble(String text) {
        return isNumber(text) ? Double.parseDouble(text) : 0;
    }

    /**
     * The whole number typed in a field; an empty or non-numeric text gives 0.
     */
    public static int getInteger(String text) {
        return getInteger(text, 0);
    }

    /**
     * The whole number typed in a field, or defaultValue when the text is empty or not a whole
     * number.
     */
    public static int getInteger(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * True for a plain decimal number such as "12", "-3" or "12.50"; false for null, "", "-", "."
     * and any other text.
     */
    public static boolean isNumber(String text) {
        if (text == null || !text.matches("-?[0-9]*\\.?[0-9]*")) {
            return false;
        }
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean containsJustDigits(String text) {
        return text.matches("[0-9]+");
    }

    public static boolean isHexaNumeric(String text) {
        return text.matches("[0-9A-Fa-f]+");
    }

    //=============================================================================>strings and lists

    /**
     * True for null or a text holding only blanks.
     */
    public static boolean isEmptyString(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isEmptyList(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * The ids joined by commas, e.g. [1, 2, 3] gives "1,2,3".
     */
    public static String getInStatementForList(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * Sorts the list in place by ascending stop number.
     */
    public static void orderStopsByNumber(List<StopDTO> stops) {
        stops.sort(Comparator.comparingInt(StopDTO::getStopmumber));
    }

    //=============================================================================>days

    /**
     * Full day name in the device language for a day code "1" (Monday) to "7" (Sunday).
     */
    public static String getDayOfTheWeek(String dayNumber) {
        return DayOfWeek.of(Integer.parseInt(dayNumber.trim())).getDisplayName(TextStyle.FULL, Locale.getDefault());
    }

    /**
     * Today's day code: 1 (Monday) to 7 (Sunday), as business hours store it.
     */
    public static int getCurrentDayNumberOfWeek() {
        return LocalDate.now().getDayOfWeek().getValue();
    }

    /**
     * The device's local date-time as a yyyyMMddHHmmss long, the timestamp form that servers
     * older than 90404 expect (newer ones take UTC).
     */
    public static long getTsLongOldTimeFormat() {
        return ABSDateUtils.getLocalDateTimeLong();
    }

    //=============================================================================>settings and data

    /**
     * True when the device preferences select the REST web service instead of SOAP.
     */
    public static boolean isRestWebservice() {
        DevicePreferences devicePreferences = RouteAssistantApp.getDevicePreferences();
        return devicePreferences != null && devicePreferences.isRestWebService();
    }

    /**
     * Reduces a server version to major * 10000 + minor * 100 + maintenance, dropping the release
     * and patch parts: "9.4.3" and "9.04.03.2.1" both give 90403. A version without separators is
     * read as that number already ("90403"). Text that holds no version gives 0.
     */
    public static int getAbssoluteServerVersionNoReleaseOrPatch(String version) {
        if (version == null) {
            return 0;
        }
        int result = 0;
        int parts = 0;
        for (String part : version.trim().split("[^0-9]+")) {
            if (part.isEmpty()) {
                continue;
            }
            if (parts == 3) {
                break;
            }
            result = result * 100 + Integer.parseInt(part);
            parts++;
        }
        if (parts == 1) {
            return result;
        }
        // A missing minor or maintenance part counts as 0: "9.4" gives 90400.
        for (; parts > 0 && parts < 3; parts++) {
            result *= 100;
        }
        return result;
    }

    /**
     * True when the server version stored with the downloaded device data, reduced as in
     * getAbssoluteServerVersionNoReleaseOrPatch, is above version.
     */
    public static boolean isABSSoluteVersionGreaterThan(int version) {
        MobileDeviceDataDTO mobileDeviceData = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
        return mobileDeviceData != null
                && getAbssoluteServerVersionNoReleaseOrPatch(mobileDeviceData.getAbssoluteVersion()) > version;
    }

    /**
     * True when the current stop has a settled invoice (status 1).
     */
    public static boolean isInvoiceSettled() {
        return DatabaseHelper.getInstance().getInvoiceDbMgr().countInvoicesSettledByStop(RouteAssistantApp.getCurrentStopID()) > 0;
    }

    //=============================================================================>views

    public static int getColor(int colorResId) {
        return ContextCompat.getColor(RouteAssistantApp.getContext(), colorResId);
    }

    /**
     * Position of the first spinner item whose text equals value (ignoring case), or 0.
     */
    public static int getIndex(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            if (item != null && item.toString().equalsIgnoreCase(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Turns letters into capitals as they are typed, keeping the field's other filters.
     */
    public static void forceCapitalLetters(EditText editText) {
        InputFilter[] filters = editText.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = new InputFilter.AllCaps();
        editText.setFilters(newFilters);
    }

    /**
     * Every enabled field must hold text (a disabled one, such as the settings' custom path with its
     * switch off, cannot be filled). The first empty one (in the map's order) gets the map's message
     * as its error and the focus, and false is returned.
     */
    public static boolean areAllRequiredFieldsFilled(Map<EditText, String> requiredFields) {
        for (Map.Entry<EditText, String> field : requiredFields.entrySet()) {
            EditText editText = field.getKey();
            if (editText.isEnabled() && (editText.getText() == null || isEmptyString(editText.getText().toString()))) {
                markMissing(editText, field.getValue());
                return false;
            }
        }
        return true;
    }

    /**
     * Every field must hold a whole number of at least minimumValue; the first that does not is
     * reported as in areAllRequiredFieldsFilled.
     */
    public static boolean areAllRequiredNumberFieldsFilledWithMinimumValue(Map<EditText, String> requiredFields, int minimumValue) {
        for (Map.Entry<EditText, String> field : requiredFields.entrySet()) {
            EditText editText = field.getKey();
            String text = editText.getText() != null ? editText.getText().toString() : null;
            if (getInteger(text, minimumValue - 1) < minimumValue) {
                markMissing(editText, field.getValue());
                return false;
            }
        }
        return true;
    }

    private static void markMissing(EditText editText, String message) {
        editText.setError(message);
        editText.requestFocus();
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, so it shows every row inside a
     * scrolling parent.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Before the first layout the list has no width yet, so the screen width bounds the rows.
        int width = listView.getWidth() > 0 ? listView.getWidth() : listView.getResources().getDisplayMetrics().widthPixels;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    //=============================================================================>keyboard

    /**
     * Hides the soft keyboard of the activity's focused view. Nothing happens without an
     * activity (a screen that is not started) or a focused view.
     */
    public static void closeKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the soft keyboard even when a hardware keyboard or scanner is attached.
     */
    public static void showKeyboardForced(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null && view.hasWindowFocus()) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    //=============================================================================>dialogs

    /**
     * An OK dialog. titleId -1 shows no title; a null message shows none. Shown on the UI thread,
     * as callers such as the download's route saving run in the background.
     */
    public static void showSimpleMessageDialog(Activity activity, int titleId, String message) {
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if (titleId != -1) {
                builder.setTitle(titleId);
            }
            if (message != null) {
                builder.setMessage(message);
            }
            builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.show();
        });
    }

    /**
     * An OK dialog with the given title and message.
     */
    public static void showMessage(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Shows and returns a spinning progress dialog; the caller dismisses it.
     */
    public static ProgressDialog showProgressDialog(Context context, String title, String message) {
        return ProgressDialog.show(context, title, message);
    }

    //=============================================================================>device

    /**
     * True when the device has a default SMS app to compose a message with.
     */
    public static boolean isDefaultSmsAppEnabled(Context context) {
        return Telephony.Sms.getDefaultSmsPackage(context) != null;
    }

    /**
     * Short beep confirming that the camera scanner read a code.
     */
    public static void playScanningSound() {
        try {
            if (scanningToneGenerator == null) {
                scanningToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            }
            scanningToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (RuntimeException e) {
            // ToneGenerator throws when the device has no free audio output.
            RaLog.e(TAG, "Scanning sound not played", e);
        }
    }
}
