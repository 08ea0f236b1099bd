/*
 * Checks the map screen for stop 6001. Once the map is ready it must carry one marker for the
 * stop, and after a GPS fix a second marker for the driver. MapActivity is handed a GoogleMap
 * built on a dynamic proxy from mapPart, which records marker options in a list the test reads.
 * Location permission and an enabled GPS provider are set up before the screen opens.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.activity.MapActivity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The map of a stop: the stop's position from its GPS fields and the driver's from the GPS. The map
 * itself needs Google Play services on a device: here a stand-in map records the markers put on it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest extends ReaderAndStopSupport {

    /** A map delegate that keeps the markers added since the last clear and answers the rest empty. */
    private static Object mapPart(Class<?> type, List<MarkerOptions> markers) {
        // Each call that returns an interface gets a new proxy that shares the same list, so
        // objects reached through the map also answer.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Clearing the list mirrors map.clear(), so its size counts only the markers drawn
            // since then.
            if (method.getName().equals("clear")) {
                markers.clear();
            } else if (method.getName().equals("addMarker")) {
                markers.add((MarkerOptions) args[0]);
            }
            Class<?> result = method.getReturnType();
            // Boolean false is returned for boolean results because a null cannot be unboxed to a
            // primitive. Other results are null.
            return result.isInterface() ? mapPart(result, markers) : result == boolean.class ? Boolean.FALSE : null;
        });
    }

    @Test
    public void mapShowsTheStopAndTheDriver() throws Exception {
        startBackOffice(true);
        logIn(USER, PASSWORD);
        goToStop(6001);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MapActivity map = open(MapActivity.class, new Intent(app, MapActivity.class));
        List<MarkerOptions> markers = new ArrayList<>();
        map.onMapReady(new GoogleMap((IGoogleMapDelegate) mapPart(IGoogleMapDelegate.class, markers)));
        // Before any fix, only the stop's marker is on the map.
        assertEquals(1, markers.size());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.705);
        here.setLongitude(-74.005);
        shadowOf(locationManager).simulateLocation(here);
        // Idling delivers the simulated fix to the screen's location listener.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, markers.size());
        assertEquals("Example Bakery", markers.get(0).getTitle());
        // The stop marker sits at 40.71, -74.01 from the stop's GPS fields; the driver's marker at
        // the simulated 40.705.
        assertEquals(40.71, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(-74.01, markers.get(0).getPosition().longitude, 1e-9);
        assertEquals(app.getString(R.string.titleHere), markers.get(1).getTitle());
        assertEquals(40.705, markers.get(1).getPosition().latitude, 1e-9);
    }
}
