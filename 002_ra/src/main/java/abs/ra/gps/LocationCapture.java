/*
 * Captures one location fix with a time limit and hands it to a consumer. The constructor does all
 * the work: it creates a tracker whose callback stores each fix and starts updates. If no provider
 * is enabled it shows a toast and never calls the consumer. Otherwise it shows a non-cancelable
 * spinner and runs a 5 s countdown that ticks every 2 s. On a tick that finds a fix, or when time
 * runs out, onFinish stops updates, dismisses the spinner and passes the fix, which may be null,
 * to the consumer.
 */
package abs.ra.gps;

import abs.ra.util.CustomToast;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.CountDownTimer;

public class LocationCapture {
    private static final int MAX_TIMEOUT = 5000; //interval in milisecond after which we stop trying to capture the location
    private static final int TIMER_TICK = 2000; //timer tick interval in milisecond

    private Context context;

    private final GPSTracker gpsTracker;
    private Location currentLocation;
    private ProgressDialog progress;

    public LocationCapture(Context context, LocationConsumer pLocationConsumer) {
        this.context = context;
        // The lambda stores the same Location instance the tracker later rounds in place.
        this.gpsTracker = new GPSTracker(this.context, location -> {
            this.currentLocation = location;
        });
        gpsTracker.getCurrentGPSLocation();

        boolean anyGPSProviderEnabled = gpsTracker.isAnyGPSProviderEnabled();
        if (!anyGPSProviderEnabled) {
            //ask user to enable one of the providers
            CustomToast.showShort(this.context, "Please activate mobile data and GPS to continue!");
        } else {
            showProgressDialog();
            // With 5000 ms and 2000 ms, ticks come at about 0, 2 and 4 s before onFinish at 5 s.
            new CountDownTimer(MAX_TIMEOUT, TIMER_TICK) {
                public void onTick(long millisUntilFinished) {
                    if (currentLocation != null) {
                        // cancel stops further ticks and the scheduled onFinish, so the manual
                        // onFinish call delivers the result only once.
                        cancel();
                        onFinish();
                    } else {
                        // Each retry registers listener updates again; onFinish stops them.
                        gpsTracker.getCurrentGPSLocation();
                    }
                }

                public void onFinish() {
                    gpsTracker.stopUsingGPS();
                    dismissDialog();
                    // currentLocation is still null if no fix arrived within 5 s, so the consumer
                    // must handle null.
                    pLocationConsumer.accept(currentLocation);
                }
            }.start();
        }
    }

    private void showProgressDialog() {
        progress = new ProgressDialog(this.context);
        progress.setMessage("Retrieving your current location...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setIndeterminate(true);
        progress.show();
    }

    private void dismissDialog() {
        if (this.progress != null) {
            // progress is null when no provider was enabled, because the spinner was never shown.
            this.progress.dismiss();
        }
    }

    public interface LocationConsumer {
        void accept(Location location);
    }
}
