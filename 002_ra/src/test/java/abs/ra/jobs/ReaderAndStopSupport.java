package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.SettingsActivity;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the RFID reader, picture and map tests share: the stop chosen, a reader chosen, the tags it reads. */
public abstract class ReaderAndStopSupport extends JobTestSupport {

    static final String READER_ADDRESS = "00:11:22:33:44:55";

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Opens a screen that the test leaves afterwards, so that its reader link and threads end. */
    protected <T extends Activity> T openScreen(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Leaves the screens the test opened (runs before the database is released). */
    @After
    public void leaveScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop();
        }
    }

    /** Chooses the stop (by its back-office id) as the routes and stops lists do. */
    protected static StopDTO goToStop(long originalStopId) {
        for (StopDTO stop : DatabaseHelper.getInstance().getStopDbMgr().queryForAll()) {
            if (stop.getOriginal_id() == originalStopId) {
                RouteAssistantApp.setCurrentRouteID(stop.getRoute().getId());
                RouteAssistantApp.setCurrentStopID(stop.getId());
                RouteAssistantApp.setCurrentCustomerID(stop.getCustomerID());
                return stop;
            }
        }
        throw new AssertionError("no stop " + originalStopId);
    }

    /**
     * Pairs the reader with the device, then turns multi-read on and picks it on the settings
     * screen, with the on-site soil scan check on or off.
     */
    protected static void chooseReaderInSettings(boolean checkSoilScanOnSite) {
        Application app = RuntimeEnvironment.getApplication();
        // The app keeps its reader link in a static field: each test starts as a new process would.
        ((RouteAssistantApp) app).setCommander(null);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance(READER_ADDRESS);
        shadowOf(reader).setName("TSL 1128");
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));

        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class)
                .putExtra(SettingsActivity.PARAM_ACCESS_MODE, SettingsActivity.ACCESS_MODE_EDIT));
        settings.findViewById(R.id.switchMultiReadYN).performClick();
        ((Spinner) settings.findViewById(R.id.uhfAddressSpinner)).setSelection(1);
        settings.findViewById(R.id.scanMultiReadAllCustomersCB).performClick();
        ((CheckBox) settings.findViewById(R.id.onSiteSoilCheck)).setChecked(checkSoilScanOnSite);
        shadowOf(settings).clickMenuItem(R.id.action_saveSettings);
        assertEquals(READER_ADDRESS, RouteAssistantApp.getDevicePreferences().getBlueToothDeviceAddress());
    }

    /** The tag ids the reader reads, one a line, in the app's files folder. */
    protected static void giveTags(String... tags) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), AsciiCommander.DEFAULT_TAGS_FILE_NAME);
        Files.write(file.toPath(), (String.join("\n", tags) + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
