/*
 * Wraps the platform LocationManager. getCurrentGPSLocation checks whether the network and GPS
 * providers are enabled, records whether either one is, registers this object for updates from the
 * enabled ones and returns the location stored so far. Fixes arrive later through
 * onLocationChanged, which stores each one, forwards it to the optional callback and rounds its
 * coordinates, so callers either poll getCurrentGPSLocation or wait for the callback. stopUsingGPS
 * unregisters the listener and nulls the manager, so getCurrentGPSLocation must not be called
 * after it. showSettingsAlert lets the user open the system location settings.
 */
package abs.ra.gps;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.util.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Maintains the current device GPS location
 */
public class GPSTracker implements LocationListener, GpsStatus.Listener {

    private String TAG = GPSTracker.class.getName();
    /**
     * The context serves to get the location service, read string resources and start the settings
     * screen.
     */
    private final Context mContext;

    // flag for GPS status
    private boolean isGPSEnabled = false;

    // flag for network status
    private boolean isNetworkEnabled = false;

    // flag for GPS status
    private boolean isAnyGPSProviderEnabled = false;

    // location
    private Location location;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 0; // 0 Seconds

    // Declaring a Location Manager
    private LocationManager locationManager;

    /**
     * May be null, as with the one-argument constructor; onLocationChanged checks for null before
     * using it.
     */
    private LocationCallback mLocationCallback;

    public GPSTracker(Context context) {
        this(context, null);
    }

    public GPSTracker(Context context, LocationCallback locationCallback) {
        this.mContext = context;
        this.location = null;
        this.mLocationCallback = locationCallback;

        // The manager is fetched once here, and stopUsingGPS sets it to null for good.
        locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getCurrentGPSLocation() {
        // getting GPS status
        isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off the flag is cleared, no listener is registered, and the stored
        // location, null until a fix has arrived, is returned.
        if (!isGPSEnabled && !isNetworkEnabled) {
            // no network provider is enabled
            RaLog.d(TAG, "Network or GPS is NOT enabled!");
            setAnyGPSProviderEnabled(false);
        } else {
            setAnyGPSProviderEnabled(true);

            // First get location from Network Provider
            if (isNetworkEnabled) {
                // Network updates are requested on every call, with no minimum time and a minimum
                // distance of 10 meters.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                RaLog.d(TAG, "Network is enabled!");
            } else {
                RaLog.d(TAG, "Network is NOT enabled!");
            }

            // if GPS Enabled get lat/long using GPS Services
            if (isGPSEnabled) {
                // GPS updates are requested only while no location is stored, so once a fix exists
                // later calls skip GPS registration.
                if (location == null) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    RaLog.d( TAG, "GPS is enabled");
                }
            } else {
                RaLog.d(TAG, "GPS is NOT enabled!");
            }

        }

        // Updates arrive asynchronously, so the first call usually returns null.
        return location;
    }


    @Override
    public void onLocationChanged(Location location) {
        // The callback gets the same Location object before the rounding below, so it sees
        // unrounded values at call time, though that instance is rounded right afterwards.
        this.location = location;
        if (mLocationCallback != null) {
            mLocationCallback.handleNewLocation(location);
        }
        if (this.location != null) {
            //round down to 7 decimal digits
            this.location.setLatitude(Utils.roundDownWithMaxFractionDigits(this.location.getLatitude(), 7));
            this.location.setLongitude(Utils.roundDownWithMaxFractionDigits(this.location.getLongitude(), 7));
            RaLog.d(TAG, "New Location:" + this.location.getLatitude() + "," + this.location.getLongitude());
        }
    }

    public void stopUsingGPS() {
        if (locationManager != null) {
            // removeUpdates unregisters this listener from every provider, and nulling the field
            // makes a second call do nothing.
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    /**
     * Function to show settings alert dialog
     * On pressing OK button will launch Settings Options
     */
    public void showSettingsAlert() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        // Setting Dialog Title
        alertDialog.setTitle(mContext.getResources().getString(R.string.gpsSettings));

        // Setting Dialog Message
        alertDialog.setMessage(mContext.getResources().getString(R.string.msgLocationNotEnabled));

        // On pressing Settings button
        alertDialog.setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only opens the system location source settings; provider state is not rechecked
                // on return until getCurrentGPSLocation runs again.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; nothing else changes.
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Left empty: provider changes are noticed only on the next getCurrentGPSLocation call.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Holds the result of the last getCurrentGPSLocation call, and is false before any call.
     */
    public boolean isAnyGPSProviderEnabled() {
        return isAnyGPSProviderEnabled;
    }

    public void setAnyGPSProviderEnabled(boolean anyGPSProviderEnabled) {
        isAnyGPSProviderEnabled = anyGPSProviderEnabled;
    }

    /**
     * Implementers receive every fix passed to onLocationChanged.
     */
    public interface LocationCallback {
        void handleNewLocation(Location location);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Only logs; nothing in this class registers it as a GPS status listener.
        RaLog.d(TAG, "GPS Changed");
    }
}
