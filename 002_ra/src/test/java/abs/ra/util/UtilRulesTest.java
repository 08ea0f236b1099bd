/*
 * Robolectric tests that check the util rules the screens use: the long form of dates,
 * device-dependent date formats, two input filters on real EditText widgets, the stored password
 * form and the layout of the database export. Each test builds its own inputs. The format test
 * writes the 12/24 hour system setting before each check. The password test initialises
 * DatabaseHelper before the password calls and releases it in finally, even when an assertion
 * fails.
 */
package abs.ra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import abs.ra.RouteAssistantApp;
import abs.ra.db.DatabaseHelper;

import android.content.Context;
import android.provider.Settings;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** The rules of abs.ra.util that the screens rest on: dates, input filters, passwords. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /**
     * Robolectric's application context, used for the widgets, the settings content resolver and
     * DatabaseHelper.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Dates are stored as longs that read as the date (yyyyMMdd, yyyyMMddHHmmss); 0 is no date. */
    @Test
    public void datesConvertToAndFromTheirStoredLongs() {
        LocalDateTime time = LocalDateTime.of(2024, 1, 15, 9, 5, 7);
        // The fields read digit by digit: 2024, 01, 15, 09, 05, 07 give 20240115090507, and the
        // conversion back gives the same LocalDateTime.
        assertEquals(20240115090507L, ABSDateUtils.fromLocalDateTimeToLong(time));
        assertEquals(time, ABSDateUtils.fromLongToLocalDateTime(20240115090507L));
        assertEquals(20241231L, ABSDateUtils.fromLocalDateToLong(LocalDate.of(2024, 12, 31)));
        assertEquals(LocalDate.of(2024, 12, 31), ABSDateUtils.fromLongToLocalDate(20241231L));
        assertEquals(20991231L, ABSDateUtils.getMaxDateLong());
        assertNull(ABSDateUtils.fromLongToLocalDate(0));
        assertNull(ABSDateUtils.fromLongToLocalDateTime(0));
        // Zero formats to an empty string, just as it converts to null above.
        assertEquals("", ABSDateUtils.formatMonthDayYearTimeFormat(0));
        // The month/day/year format with 24-hour time drops the seconds, which are 07 here.
        assertEquals("01/15/2024 09:05", ABSDateUtils.formatMonthDayYearTimeFormat(20240115090507L));
        assertEquals("01/15", ABSDateUtils.formatDateMonthDay(time.toLocalDate()));
        assertEquals("09:05:07", ABSDateUtils.formatHoursMintuesSeconds(time));
    }

    /** The device's date format, and its 12/24 hour setting for the time. */
    @Test
    public void deviceFormatFollowsTheDeviceSettings() {
        LocalDateTime time = LocalDateTime.of(2024, 1, 15, 14, 5);
        Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
        // With the setting at "24", 14:05 stays 14:05; with "12" below, the same time reads 2:05
        // PM.
        assertEquals("1/15/24 14:05", ABSDateUtils.formatDateUsingDeviceSettings(ctx, time, true));
        Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals("2:05 PM", ABSDateUtils.formatCurrentTimeUsingDeviceSettings(ctx, time));
        // Without the time, the date comes out the same whatever the 12/24 setting.
        assertEquals("1/15/24", ABSDateUtils.formatDateUsingDeviceSettings(ctx, time, false));
    }

    /** Amount fields: 7 digits, the configured decimals, a minus; the prefilled amount passes. */
    @Test
    public void amountFieldTakesOnlyNumbersItsDigitsAllow() {
        EditText amount = new EditText(ctx);
        amount.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(7, 2)});
        // formatDouble pads -1234.5 to two decimals, and the filter lets the result in.
        amount.setText(Utils.formatDouble(-1234.5, 2));
        assertEquals("-1234.50", amount.getText().toString());
        // A third decimal is refused, so the text is left as it was.
        amount.append("1");
        assertEquals("-1234.50", amount.getText().toString());
        amount.setText("");
        // A leading dot with no integer digits is accepted.
        amount.append(".");
        amount.append("5");
        assertEquals(".5", amount.getText().toString());
        // Eight integer digits exceed the seven allowed, so the whole text is refused and the
        // field stays empty.
        amount.setText("12345678");
        assertEquals("", amount.getText().toString());
        // A comma is refused as a decimal separator.
        amount.setText("1,5");
        assertEquals("", amount.getText().toString());
        // With zero decimals the dot itself is refused.
        amount.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(7, 0)});
        amount.setText("12");
        amount.append(".");
        assertEquals("12", amount.getText().toString());
    }

    /** The settings screen's port field, as it sets it up: whole numbers in [0, 65535]. */
    @Test
    public void portFieldTakesOnlyPortNumbers() {
        EditText port = new EditText(ctx);
        // The min/max filter bounds the value and the length filter caps it at five characters.
        port.setFilters(new InputFilter[] {new InputFilterMinMax(ctx, "0", "65535"), new InputFilter.LengthFilter(5)});
        port.setText("6553");
        port.append("5");
        assertEquals("65535", port.getText().toString());
        port.setText("6553");
        // 65536 is one above the maximum, so the sixth digit is refused; 65535 above is accepted.
        port.append("6");
        assertEquals("6553", port.getText().toString());
        port.append("-");
        assertEquals("6553", port.getText().toString());
        // Clearing to an empty text passes the filters, so the field can be emptied before
        // retyping.
        port.getText().clear();
        assertEquals("", port.getText().toString());
    }

    /**
     * The stored password: one encrypted form per password, so the login screen can compare a
     * typed password with it, and it decrypts back for the web service credentials.
     */
    @Test
    public void passwordIsStoredInOneFormThatDecryptsBack() throws Exception {
        DatabaseHelper.init(ctx);
        try {
            RouteAssistantApp.setCurrentPassword("route1");
            String stored = RouteAssistantApp.getCurrentPassword();
            assertFalse(stored.contains("route1"));
            // The same password always gives the same encrypted form, compared without regard to
            // letter case.
            assertTrue(stored.equalsIgnoreCase(ABSCripto.encryptPassword("route1")));
            assertFalse(stored.equalsIgnoreCase(ABSCripto.encryptPassword("route2")));
            assertEquals("route1", RouteAssistantApp.getPasswordDecrypted());
            // The lowercase form still decrypts, so decryption does not depend on the case of the
            // hex digits.
            assertEquals("route1", ABSCripto.decryptPassword(stored.toLowerCase()));
        } finally {
            DatabaseHelper.getInstance().releaseHelper();
        }
    }

    /** The database export decrypts, with the password the user typed, to the database file. */
    @Test
    public void databaseExportDecryptsWithTheTypedPassword() throws Exception {
        byte[] database = new byte[100];
        // A known 100-byte content to compare with after decryption.
        Arrays.fill(database, (byte) 7);
        File file = File.createTempFile("database", ".sqlite");
        file.deleteOnExit();
        Files.write(file.toPath(), database);
        ByteArrayOutputStream export = new ByteArrayOutputStream();
        AESCripto.writeOutputFile(file.getPath(), export, "secret");

        byte[] bytes = export.toByteArray();
        // The export starts with a 16-byte salt and a 16-byte IV. The key comes from PBKDF2 with
        // HMAC-SHA1 over the typed password, 10000 iterations and 256 bits.
        byte[] salt = Arrays.copyOfRange(bytes, 0, 16);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("secret".toCharArray(), salt, 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOfRange(bytes, 16, 32)));
        // The cipher text starts at offset 32. PKCS5 pads the 100 bytes to 112, so the export is
        // 144 bytes in all.
        assertArrayEquals(database, cipher.doFinal(bytes, 32, bytes.length - 32));
    }
}
