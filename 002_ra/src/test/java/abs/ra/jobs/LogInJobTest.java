/*
 * Covers the login screen from launch to the saved routes. The screen must be the launcher
 * activity and show its version. First logins over REST (startBackOffice(true)) and SOAP (false)
 * must save two routes and export them back. Empty fields and a wrong password are refused with a
 * toast and no next screen. A later login works with the server stopped, and an older database
 * gains its missing column on open. Remember-me refills the fields without a plain password in the
 * preferences.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.activity.LogInActivity;
import abs.ra.activity.RoutesActivity;
import abs.ra.db.DatabaseHelper;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in: the first login downloads and saves the routes, REST or SOAP as set. */
@RunWith(RobolectricTestRunner.class)
public class LogInJobTest extends JobTestSupport {

    @Test
    public void appOpensOnTheLoginScreenWithItsVersion() throws Exception {
        // The package's launch intent is what the launcher uses, so its component shows which
        // screen the app opens on.
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        assertEquals(LogInActivity.class.getName(), launch.getComponent().getClassName());
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, launch).setup().get();
        String version = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0).versionName;
        // The expected text is the label string, one space, then the manifest's versionName.
        assertEquals(login.getString(R.string.txtAppVersion) + " " + version,
                ((TextView) login.findViewById(R.id.txtAppVersion)).getText().toString());
    }

    @Test
    public void firstLoginOverRestDownloadsTheRoutes() throws Exception {
        startBackOffice(true);
        logIn(USER, PASSWORD);
        // The two routes are in the database as soon as logIn returns. The export is awaited
        // separately because it may finish later.
        assertEquals(2, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
        waitFor(() -> server.getExportedRouteIds().size() == 2);
    }

    /** An app update opens the earlier database: the column it lacks is added and the routes stay. */
    @Test
    public void anUpdatedAppAddsTheMissingColumnToTheEarlierDatabase() throws Exception {
        startBackOffice(true);
        logIn(USER, PASSWORD);
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Dropping the column and lowering the stored version by one leaves a database like one
        // written by the earlier release.
        db.execSQL("ALTER TABLE ContactPersonDTO DROP COLUMN invoiceContactPersonYN");
        db.setVersion(DatabaseHelper.DATABASE_VERSION - 1);
        // Releasing the helper makes the next getInstance open the file again, so the version
        // check and upgrade run.
        DatabaseHelper.getInstance().releaseHelper();

        db = DatabaseHelper.getInstance().getWritableDatabase();
        assertEquals(DatabaseHelper.DATABASE_VERSION, db.getVersion());
        // rawQuery throws if the column is still absent, so closing the cursor without an
        // exception is the check.
        db.rawQuery("SELECT invoiceContactPersonYN FROM ContactPersonDTO", null).close();
        assertEquals(2, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
    }

    @Test
    public void firstLoginOverSoapDownloadsTheRoutes() throws Exception {
        startBackOffice(false);
        logIn(USER, PASSWORD);
        assertEquals(2, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
        waitFor(() -> server.getExportedRouteIds().size() == 2);
    }

    @Test
    public void emptyUserOrPasswordIsRefused() throws Exception {
        startBackOffice(true);
        LogInActivity login = typeLogin("", PASSWORD);
        // An empty user and an empty password show the same CODE_LOGIN_EMPTY_USER message. The
        // toast is reset between the cases so the second assertion cannot pass on the first toast.
        assertEquals(login.getString(R.string.CODE_LOGIN_EMPTY_USER), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        login = typeLogin(USER, "");
        assertEquals(login.getString(R.string.CODE_LOGIN_EMPTY_USER), ShadowToast.getTextOfLatestToast());
        // No screen may start after a refused login.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        startBackOffice(false);
        LogInActivity login = typeLogin(USER, "wrong");
        String refused = login.getString(R.string.CODE_LOGIN_INVALID_SYS_USER);
        // The SOAP refusal arrives after the server round trip, so the test waits for the toast.
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused first login leaves no routes saved.
        assertEquals(0, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
    }

    @Test
    public void laterLoginOfTheSameUserChecksLocally() throws Exception {
        startBackOffice(true);
        logIn(USER, PASSWORD);
        waitFor(() -> server.getExportedRouteIds().size() == 2);
        // With the server stopped, reaching RoutesActivity shows that the same user's second login
        // is checked against local data.
        server.stop();
        LogInActivity login = typeLogin(USER, PASSWORD);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Remember me keeps the password out of the preferences in plain text and refills it on the next login screen. */
    @Test
    public void rememberedLoginIsRefilledWithoutKeepingThePasswordInPlainText() throws Exception {
        startBackOffice(true);
        logIn(USER, PASSWORD);
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.saveLoginCheckBox)).setChecked(true);
        ((EditText) login.findViewById(R.id.editUserName)).setText(USER);
        ((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // Remember-me must not leave any preference value equal to the plain password.
        assertEquals(RoutesActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(login.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getAll().containsValue(PASSWORD));

        // A fresh login screen must refill both the user name and the password from what was
        // saved.
        LogInActivity again = Robolectric.buildActivity(LogInActivity.class).setup().get();
        assertEquals(USER, ((EditText) again.findViewById(R.id.editUserName)).getText().toString());
        assertEquals(PASSWORD, ((EditText) again.findViewById(R.id.editPassword)).getText().toString());
    }
}
