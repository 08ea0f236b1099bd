/*
 * Checks the settings screen under Robolectric: both ways in from the login screen, saving, the
 * connection test in both web service modes, the encrypted database export and emptying the
 * database. Before any login the settings menu item starts the screen directly in edit mode; after
 * a login it shows a password dialog that grants view or edit mode. The export test captures the
 * written file in memory through the shadow content resolver and reads it back with decrypt, which
 * follows the export's byte layout. Private helpers open settings in edit mode, find the newest
 * dialog fragment of a type and fill text fields.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.activity.LogInActivity;
import abs.ra.activity.SettingsActivity;
import abs.ra.dao.DevicePreferences;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.ExportDatabaseDialog;
import abs.ra.fragment.SettingsPasswordDialog;
import abs.ra.fragment.SimpleMessageDialog;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Settings: reached from the login screen, edited, saved, tested against the stand-in, exported. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends JobTestSupport {

    @Test
    public void freshInstallOpensSettingsToEditAndSaveRefusesAnEmptyField() {
        // No back office is started and nobody has logged in, so the settings menu item skips the
        // password dialog.
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(login).getNextStartedActivity();
        // The access mode extra is read with 0 as the default, so a missing extra only passes if
        // edit mode happens to be 0.
        assertEquals(SettingsActivity.ACCESS_MODE_EDIT, intent.getIntExtra(SettingsActivity.PARAM_ACCESS_MODE, 0));
        SettingsActivity settings = open(SettingsActivity.class, intent);

        text(settings, R.id.editHostIP, "127.0.0.1");
        text(settings, R.id.editPort, "8080");
        text(settings, R.id.editPlantCode, "P01");
        ((Switch) settings.findViewById(R.id.switchWsType)).setChecked(true);
        // The first save has host, port, plant code and web service type filled but no PDA code;
        // it is refused with an error on that field and nothing is stored.
        shadowOf(settings).clickMenuItem(R.id.action_saveSettings);
        assertEquals(settings.getString(R.string.msgEmptyPDAcode),
                ((EditText) settings.findViewById(R.id.editPDACode)).getError().toString());
        assertNull(DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences());

        ((Switch) settings.findViewById(R.id.switchCustomWebPath)).setChecked(true);
        text(settings, R.id.editCustomPath, "mobile");
        text(settings, R.id.editPDACode, "PDA01");
        shadowOf(settings).clickMenuItem(R.id.action_saveSettings);
        DevicePreferences saved = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
        assertEquals("127.0.0.1", saved.getHostIP());
        assertEquals(8080, saved.getPortNumber());
        assertEquals("mobile", saved.getCustomPath());
        assertEquals("P01", saved.getPlantCode());
        assertEquals("PDA01", saved.getPdaCode());
        // The checked web service type switch is stored as REST.
        assertTrue(saved.isRestWebService());
        // A successful save goes back to the login screen.
        assertEquals(LogInActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterALoginTheSettingsPasswordGivesViewAndEditAccess() throws Exception {
        startBackOffice(true);
        logIn(USER, PASSWORD);
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();

        // After a login the settings menu item shows the password dialog instead of starting
        // settings.
        View dialog = showSettingsPasswordDialog(login);
        // View mode is confirmed without any password and opens settings with its fields disabled.
        dialog.findViewById(R.id.radioViewMode).performClick();
        dialog.findViewById(R.id.btnQYes).performClick();
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(SettingsActivity.ACCESS_MODE_VIEW, view.getIntExtra(SettingsActivity.PARAM_ACCESS_MODE, 0));
        assertFalse(open(SettingsActivity.class, view).findViewById(R.id.editHostIP).isEnabled());

        dialog = showSettingsPasswordDialog(login);
        dialog.findViewById(R.id.radioEditMode).performClick();
        ((EditText) dialog.findViewById(R.id.passwordSettings)).setText("0000");
        dialog.findViewById(R.id.btnQYes).performClick();
        assertEquals(login.getString(R.string.msgInvalidPassword), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        ((EditText) dialog.findViewById(R.id.passwordSettings)).setText("1234");
        dialog.findViewById(R.id.btnQYes).performClick();
        Intent edit = shadowOf(login).getNextStartedActivity();
        assertEquals(SettingsActivity.ACCESS_MODE_EDIT, edit.getIntExtra(SettingsActivity.PARAM_ACCESS_MODE, 0));
    }

    @Test
    public void testConnectionAnswersOverRestAndSoap() throws Exception {
        startBackOffice(true);
        SettingsActivity settings = openSettingsToEdit();
        String ok = settings.getString(R.string.CODE_TEST_CONNECTION_OK);
        shadowOf(settings).clickMenuItem(R.id.action_testConnection);
        // The connection test answers through a toast some time after the click, so the test polls
        // for it.
        waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the toasts keeps the second wait from being satisfied by the toast of the first
        // test.
        ShadowToast.reset();
        ((Switch) settings.findViewById(R.id.switchWsType)).setChecked(false);
        shadowOf(settings).clickMenuItem(R.id.action_testConnection);
        waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences().isRestWebService());
    }

    @Test
    public void exportWritesTheDatabaseEncryptedWithTheTypedKey() throws Exception {
        startBackOffice(true);
        SettingsActivity settings = openSettingsToEdit();
        // The export is written only with storage permission granted.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's fake media store refuses a file whose name has no known type; a device's does not.
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowContentResolver resolver = shadowOf(settings.getContentResolver());
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // The export's write to the first inserted media file, ID 1, lands in the in-memory stream
        // instead of a real file.
        resolver.registerOutputStream(Uri.parse(MediaStore.Files.getContentUri("external") + "/1"), exported);

        settings.findViewById(R.id.btnExportDB).performClick();
        View dialog = shownDialog(settings, ExportDatabaseDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("key");
        ((EditText) dialog.findViewById(R.id.etConfirmPassword)).setText("key");
        // The password and its confirmation are the same, so the export goes ahead.
        dialog.findViewById(R.id.btnExport).performClick();
        // The message dialog appearing marks the end of the export, which runs after the click
        // returns.
        waitFor(() -> settings.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SimpleMessageDialog));

        // The file is inserted into the media store under the Download folder.
        assertEquals("Download", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Decrypting with the typed key must give the 16-byte header that starts every SQLite
        // database file, showing that the whole database was exported.
        byte[] plain = decrypt(exported.toByteArray(), "key");
        assertEquals("SQLite format 3\0", new String(Arrays.copyOf(plain, 16), StandardCharsets.US_ASCII));
    }

    @Test
    public void emptyDatabaseLeavesOnlyTheDeviceTables() throws Exception {
        startBackOffice(true);
        logIn(USER, PASSWORD);
        // what Empty database and a plant or PDA change call, before they reset the app's parameters
        DatabaseHelper.getInstance().deleteAllDataFromAllTables();

        // Device-level tables plus the tables Android and SQLite keep for themselves; any other
        // table must be empty.
        List<String> kept = Arrays.asList("DevicePreferences", "MobileDeviceDataDTO", "ConfigurationDTO",
                "ConfigurationDetailDTO", "ContainerDTO", "android_metadata", "sqlite_sequence");
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // Walks every table in sqlite_master; the table name is the assertion message, so a
        // failure names the table that still has rows, and the cursor is closed by
        // try-with-resources.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (tables.moveToNext()) {
                if (!kept.contains(tables.getString(0))) {
                    assertEquals(tables.getString(0), 0, DatabaseUtils.queryNumEntries(db, tables.getString(0)));
                }
            }
        }
    }

    /** Opens the settings screen as the password dialog does for edit access. */
    private static SettingsActivity openSettingsToEdit() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        intent.putExtra(SettingsActivity.PARAM_ACCESS_MODE, SettingsActivity.ACCESS_MODE_EDIT);
        return open(SettingsActivity.class, intent);
    }

    /**
     * Only valid after a login, since before one the same menu item starts settings directly and
     * no dialog is shown.
     */
    private static View showSettingsPasswordDialog(LogInActivity login) {
        shadowOf(login).clickMenuItem(R.id.action_settings);
        return shownDialog(login, SettingsPasswordDialog.class).getView();
    }

    private static <T extends DialogFragment> T shownDialog(Activity activity, Class<T> type) {
        // A dialog fragment that was only just committed is not in the fragment list until pending
        // transactions run.
        activity.getFragmentManager().executePendingTransactions();
        // reduce keeps the last match, so the dialog added most recently wins when an earlier one
        // of the same type is still attached; get throws if none is shown.
        return type.cast(activity.getFragmentManager().getFragments().stream().filter(type::isInstance)
                .reduce((first, last) -> last).get());
    }

    private static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Reads the export as AESCripto writes it: salt, IV, then the AES cipher text. */
    private static byte[] decrypt(byte[] file, String password) throws Exception {
        // The first 16 bytes are the salt and the next 16 the IV; the cipher text starts at offset
        // 32.
        byte[] salt = Arrays.copyOfRange(file, 0, 16);
        byte[] iv = Arrays.copyOfRange(file, 16, 32);
        // The key is derived with PBKDF2 using HMAC-SHA1 with 10000 iterations and a 256-bit
        // length; each parameter must match the export, or the final padding check fails.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // A wrong password usually shows up here as a padding error rather than as wrong bytes.
        return cipher.doFinal(file, 32, file.length - 32);
    }
}
