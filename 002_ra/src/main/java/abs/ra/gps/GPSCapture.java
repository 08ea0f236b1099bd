package abs.ra.gps;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopActionsActivity;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import com.j256.ormlite.dao.Dao;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Used to retrieve the current position and store it for the current stop.
 */

public class GPSCapture implements GPSTracker.LocationCallback {

    private Context context;
    private GPSTracker gpsTracker;
    private Location currentLocation;
    private Timer timer;
    private TimerTask timerTask;
    private ProgressDialog progress;
    //5 sec
    public static final int LOCATION_RETRIEVAL_TIMEOUT = 5000;
    private String TAG = GPSCapture.class.getName();

    //constructor
    public GPSCapture(Context context) {
        this.context = context;
        this.gpsTracker = new GPSTracker(this.context);
    }

    /**
     * If a provider is on, this starts the timeout and spinner, and the position is read when the
     * timer fires. Otherwise it asks the user to open location settings.
     */
    public void tryRetrieveCurrentLocation() {

        try {
            //try to retrieve the current location
            currentLocation = this.gpsTracker.getCurrentGPSLocation();

            //if any of the GPS providers is enabled then try to retrieve the current location
            if (gpsTracker.isAnyGPSProviderEnabled()) {

                startLocationRetrievalTimer();

            }
            //one of the providers may be disabled, ask the user to enable them from the device settings
            else {
                stopLocationRetrievalTimer();
                //show an alert to user to enable one of the providers from the settings
                gpsTracker.showSettingsAlert();
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Any pending timer is cancelled first, so repeated calls leave only one timeout armed.
     */
    private void startLocationRetrievalTimer() {

        if (timer != null) {
            timer.cancel();
        }

        //re-schedule timer here, a cancelled timer cannot be reused
        timer = new Timer();
        timerTask = new LocationTimerTask();
        timer.schedule(timerTask, LOCATION_RETRIEVAL_TIMEOUT);

        // Each call creates a new dialog. The earlier one is not dismissed here, and progress only
        // holds the latest.
        showProgressDialog();
    }

    /**
     * Shows a spinning wheel to inform user of the on-going position retrieval
     */
    private void showProgressDialog() {

        progress = new ProgressDialog(this.context);
        progress.setMessage(this.context.getResources().getString(R.string.msgCapturingGPS));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setIndeterminate(true);
        progress.show();
    }

    /**
     * Stops location retrieval timer and destroys the progress alert
     */
    private void stopLocationRetrievalTimer() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Timer to be run after a fixed period, after the current position is asked for
     */
    class LocationTimerTask extends TimerTask {

        public void run() {
            // The capture only runs when the context is a StopActionsActivity. Any other context
            // gets the spinner but no result, and the spinner is never dismissed.
            if (context instanceof StopActionsActivity) {
                StopActionsActivity context = (StopActionsActivity) GPSCapture.this.context;

                // Timer threads are not the UI thread, and dialogs must be shown from the UI
                // thread.
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        captureCurrentGPSPosition();
                    }
                });
            }
        }
    }

    /**
     * This reads the latest fix once. A null fix offers a retry instead of storing anything.
     */
    public void captureCurrentGPSPosition() {

        currentLocation = gpsTracker.getCurrentGPSLocation();

        //current location is retrieved
        if (currentLocation != null) {
            stopLocationRetrievalTimer();

            if (gpsTracker != null) {
                // Updates are stopped only after a successful capture. After that the tracker has
                // no LocationManager, so later calls on it would fail.
                gpsTracker.stopUsingGPS();
            }

            //show a confirmation popup
            showGPSConfirmationAlert(currentLocation.getLatitude(), currentLocation.getLongitude());

        } else {
            stopLocationRetrievalTimer();
            //gps location is not retrieved
            askForGPSRecaptureAlert();
        }

    }

    /**
     * Stores the given location as the current one
     */
    @Override
    public void handleNewLocation(Location location) {
        // GPSCapture passes no callback to its tracker, so nothing in this class delivers
        // locations to this method.
        this.currentLocation = location;
    }

    /**
     * Stores the given latitude and longitude for the current stop
     */
    private boolean createOrUpdateGPSTrans(double latitude, double longitude) {
        //check if transaction already exists for current stop
        StopDTO stopDTO = DatabaseHelper.getInstance().getStopDbMgr()
                .queryForId(RouteAssistantApp.getCurrentStopID());
        RouteDTO routeDTO = DatabaseHelper.getInstance().getRouteDbMgr()
                .queryForId(RouteAssistantApp.getCurrentRouteID());
        //209: GPS transaction type
        TransactionDTO trans = DatabaseHelper.getInstance().getTransactionDBManager()
                .getStopTransactionByType(stopDTO.getId(), 209);

        //create a new transaction
        if (trans == null) {
            trans = new TransactionDTO();
        }
        //set attributes common to created/updated transaction
        trans.setType(209);

        //status follows the stop's access mode
        if (stopDTO.getAccessMode() == 0) {
            // Access modes other than 0 and 1 leave the status unchanged, which is its prior value
            // on an update.
            trans.setStatus(0);
        } else if (stopDTO.getAccessMode() == 1) {
            trans.setStatus(1);
        }

        trans.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        // The transaction stores the stop's and route's original ids, while the lookup above uses
        // the local stop id.
        trans.setStopID(stopDTO.getOriginal_id());
        trans.setStopDto(stopDTO);
        trans.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        trans.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        trans.setRouteID(routeDTO.getOriginalRouteID());
        trans.setRouteDto(routeDTO);

        //set the GPS data
        trans.setString1(String.valueOf(latitude));
        trans.setString2(String.valueOf(longitude));
        //timestamp for GPS retrieval
        trans.setLongDate1(ABSDateUtils.getLocalDateTimeLong());

        //update or create transaction
        Dao.CreateOrUpdateStatus status = DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(trans);
        //set the GPS values to the stop as well
        stopDTO.setGPSWidth(String.valueOf(latitude));
        stopDTO.setGPSLength(String.valueOf(longitude));
        // The stop is updated even when the transaction write changes no rows.
        DatabaseHelper.getInstance().getStopDbMgr().update(stopDTO);

        // This is true only when exactly one row was created or updated.
        if (status != null && status.getNumLinesChanged() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a confirmation alert for the GPS retrieving action
     */
    private void showGPSConfirmationAlert(final double latitude, final double longitude) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                this.context);

        //title
        alertDialog.setTitle(this.context.getResources().getString(R.string.msgGPSCaptured));

        //message
        alertDialog.setMessage(this.context.getResources().getString(R.string.latitude) + ": " + latitude + "\n"
                + this.context.getResources().getString(R.string.longitude) + ": " + longitude);

        //make the alert non cancelable
        alertDialog.setCancelable(false);

        //On OK button click
        alertDialog.setPositiveButton(this.context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        //store latitude & longitude only if they are both NOT ZERO
                        if ((latitude != 0) & (longitude != 0)) {
                            //store latitude & longitude of current stop
                            createOrUpdateGPSTrans(latitude, longitude);
                            //update results on view
                            if (context instanceof StopActionsActivity) {
                                StopActionsActivity callingActivity = (StopActionsActivity) context;
                                // This refreshes the activity so the newly stored coordinates
                                // show.
                                callingActivity.mapObjectToView();
                            }
                        }

                        dialog.dismiss();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Shows an alert to ask user whether to recapture the GPS position or not.
     */
    private void askForGPSRecaptureAlert() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                this.context);

        //title
        alertDialog.setTitle(this.context.getResources().getString(R.string.msgLocationNotRetrieved));

        //message
        alertDialog.setMessage(this.context.getResources().getString(R.string.msgCheckGPSCon));

        //make the alert cancelable
        alertDialog.setCancelable(true);

        //On OK button click
        alertDialog.setPositiveButton(this.context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        //restart the GPS retrieval timer
                        startLocationRetrievalTimer();

                        dialog.dismiss();
                    }
                });
        //on cancel click stop using GPS
        alertDialog.setNegativeButton(this.context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (gpsTracker != null) {
                            gpsTracker.stopUsingGPS();
                        }
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

}
