package abs.ra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A UUID that identifies this installation on this device. The first call derives it from the
 * device's ANDROID_ID (or makes a random one when there is none) and keeps it in the app's
 * preferences, so later calls give the same value.
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        synchronized (DeviceUuidFactory.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String storedId = prefs.getString(PREFS_DEVICE_ID, null);
            if (storedId != null) {
                uuid = UUID.fromString(storedId);
            } else {
                String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                uuid = (androidId != null && !androidId.isEmpty())
                        ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
                        : UUID.randomUUID();
                prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
