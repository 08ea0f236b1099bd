package abs.ra.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.LogInActivity;
import abs.ra.activity.RoutesActivity;
import abs.ra.dao.DevicePreferences;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.BaseDaoImpl;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backoffice.BackOfficeServer;

/**
 * What the job tests share: the back-office stand-in on a free port of this machine, the device
 * preferences pointing at it, and a login through the app's own login screen.
 */
public abstract class JobTestSupport {

    public static final String USER = "DRIVER";
    public static final String PASSWORD = "route1";

    protected BackOfficeServer server;

    /** Starts the stand-in and saves device preferences that point the app at it. */
    protected void startBackOffice(boolean rest) throws Exception {
        server = new BackOfficeServer();
        int port = server.start(0);
        DatabaseHelper.init(RuntimeEnvironment.getApplication());
        DevicePreferences preferences = new DevicePreferences();
        preferences.setHostIP("127.0.0.1");
        preferences.setPortNumber(port);
        preferences.setCustomPath("");
        preferences.setPlantCode("P01");
        preferences.setPdaCode("PDA01");
        preferences.setRestWebService(rest);
        DatabaseHelper.getInstance().getDevicePreferencesDbManager().createOrUpdate(preferences);
        RouteAssistantApp.setDevicePreferences(preferences);
    }

    /** As startBackOffice(true), serving the shipped data as the edit changed it (null: as shipped). */
    protected void startBackOffice(Consumer<JsonObject> edit) throws Exception {
        startBackOffice(true);
        if (edit != null) {
            server.stop();
            JsonObject data;
            try (InputStream in = BackOfficeServer.class.getResourceAsStream("/backoffice-data.json")) {
                data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            edit.accept(data.getAsJsonObject("download"));
            Path file = Files.createTempFile("backoffice-data", ".json");
            Files.writeString(file, data.toString());
            server = new BackOfficeServer(file, null);
            DevicePreferences preferences = RouteAssistantApp.getDevicePreferences();
            preferences.setPortNumber(server.start(0));
            DatabaseHelper.getInstance().getDevicePreferencesDbManager().createOrUpdate(preferences);
        }
    }

    /** Sets (or adds) a configuration value of the back office's download. */
    protected static void config(JsonObject download, String name, String value) {
        JsonArray list = download.getAsJsonArray("configList");
        for (JsonElement entry : list) {
            if (entry.getAsJsonObject().get("PN").getAsString().equals(name)) {
                entry.getAsJsonObject().addProperty("PV", value);
                return;
            }
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("PN", name);
        entry.addProperty("PV", value);
        list.add(entry);
    }

    /** The stop of the back office's download with the given id. */
    protected static JsonObject stop(JsonObject download, long originalStopId) {
        for (JsonElement route : download.getAsJsonArray("routeList")) {
            for (JsonElement stop : route.getAsJsonObject().getAsJsonArray("STL")) {
                if (stop.getAsJsonObject().get("OSID").getAsLong() == originalStopId) {
                    return stop.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no stop " + originalStopId);
    }

    /** The app's database helper is a singleton: each test starts from a new database. */
    @After
    public void stopBackOffice() {
        if (server != null) {
            server.stop();
        }
        DatabaseHelper.getInstance().releaseHelper();
    }

    /** ORMLite's object caches are static too: rows of an earlier test's database must not come back. */
    @Before
    public void forgetCachedRows() {
        BaseDaoImpl.clearAllInternalObjectCaches();
    }

    /** Types the user and password on the login screen and taps Log in. */
    protected static LogInActivity typeLogin(String user, String password) {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        ((EditText) login.findViewById(abs.ra.R.id.editUserName)).setText(user);
        ((EditText) login.findViewById(abs.ra.R.id.editPassword)).setText(password);
        login.findViewById(abs.ra.R.id.btnLogin).performClick();
        return login;
    }

    /** Logs in and waits until the login screen opens the routes list. */
    protected static Intent logIn(String user, String password) {
        LogInActivity login = typeLogin(user, password);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertTrue(next[0].getComponent().getClassName().equals(RoutesActivity.class.getName()));
        return next[0];
    }

    /** Runs the main looper while the app's background tasks work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the screen that an activity started, with the intent it started it with. */
    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
