/*
 * Checks the stop details screen under Robolectric, using the RouteScreensSupport helpers to open
 * a route, its stops list and one stop. The tests compare the customer, address, instructions and
 * hours shown on screen. They press Arrive and follow the stop actions screen it starts, open the
 * map and the contact dialog from the options menu, and check the stop status and transactions
 * stored in the database. The GPS capture tests set CAPTUREGPSLOCATION to "2", grant or deny the
 * location permission, enable the GPS provider, and advance the main looper so that arrival and
 * the map can finish.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.MapActivity;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.StopDetailsActivity;
import abs.ra.activity.StopsActivity;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Stop details: what the stop shows, arrival, the map, the contact dialog, on to stop actions. */
@RunWith(RobolectricTestRunner.class)
public class StopDetailsJobTest extends RouteScreensSupport {

    @Test
    public void showsCustomerAddressInstructionsAndHours() throws Exception {
        openRoute(5002);
        StopDetailsActivity details = openStop(openStops(), 10001);
        assertEquals("Example Bakery", text(details, R.id.txtCustomerName));
        assertEquals("1001", text(details, R.id.customerNr));
        assertEquals("9 Oven Row", text(details, R.id.txtStreet));
        assertEquals("Springfield, ST, 10001", text(details, R.id.txtCity));
        assertEquals("Narrow lane, reverse in", text(details, R.id.txtDrivingInstruction));
        assertEquals("Bread crates by the door", text(details, R.id.txtDeliveryInstructions));
        // The open and break lines begin with labels taken from string resources, so the expected
        // text is built from the same strings.
        assertEquals(details.getString(R.string.Open) + " 06:00 - 18:00", text(details, R.id.txtOpen));
        assertEquals(details.getString(R.string.breakTime) + " 12:00 - 12:30", text(details, R.id.breakHours));
    }

    @Test
    public void arrivalIsRecordedAndStopActionsOpen() throws Exception {
        // The route is started with "100" before stop 6001 is opened, as arriveAt in the stop
        // actions tests also does before arriving.
        startRoute(openRoute(5001), "100");
        StopDetailsActivity details = openStop(openStops(), 6001);
        details.findViewById(R.id.btnArrive).performClick();
        // The stop is read back through the app's current stop id. Arriving leaves it at status 4
        // and stores a type 200 transaction whose stop id is 6001.
        StopDTO stop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        assertEquals(4, stop.getStatus());
        TransactionDTO arrival = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(stop.getId(), 200);
        assertEquals(6001, arrival.getStopID().longValue());
        // The result of next goes to open, which launches the stop actions screen; its header must
        // name the same customer.
        StopActionsActivity actions = open(StopActionsActivity.class, next(details, StopActionsActivity.class));
        assertEquals("Example Bakery", text(actions, R.id.txtCustomerName));
    }

    /** Arrival that takes the position opens the stop actions and leaves no location updates running. */
    @Test
    public void arrivalTakingThePositionLeavesNoLocationUpdatesRunning() throws Exception {
        // Sets CAPTUREGPSLOCATION in the back office download before logging in, then goes to stop
        // 6001 and starts its route with "100" through an explicit RouteDetailsActivity intent.
        startBackOffice(download -> config(download, "CAPTUREGPSLOCATION", "2"));
        logIn(USER, PASSWORD);
        ReaderAndStopSupport.goToStop(6001);
        Application app = RuntimeEnvironment.getApplication();
        startRoute(open(RouteDetailsActivity.class, new Intent(app, RouteDetailsActivity.class)), "100");
        // The permission and an enabled GPS provider are in place before Arrive, so arrival goes
        // on to ask for the position instead of asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StopDetailsActivity details = open(StopDetailsActivity.class, new Intent(app, StopDetailsActivity.class));
        details.findViewById(R.id.btnArrive).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7123456);
        here.setLongitude(-74.0123456);
        // simulateLocation hands the fix to the listeners registered at that moment; the idle that
        // follows runs the main looper tasks due within five seconds.
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        next(details, StopActionsActivity.class);
        // Once the stop actions screen has started, no location listener may remain registered, so
        // arrival must have removed its updates after getting a position.
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void mapOpensOnceLocationIsAllowed() throws Exception {
        openRoute(5001);
        StopDetailsActivity details = openStop(openStops(), 6001);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted, the map item starts MapActivity, which next checks.
        shadowOf(details).clickMenuItem(R.id.action_map_location);
        next(details, MapActivity.class);
    }

    @Test
    public void contactDialogShowsTheContactAndCallsTheWorkNumber() throws Exception {
        openRoute(5001);
        StopDetailsActivity details = openStop(openStops(), 6001);
        shadowOf(details).clickMenuItem(R.id.action_contact);
        // The contact dialog shows the stop's contact person together with the mobile and work
        // numbers.
        Dialog contact = dialog(details, "Contact");
        assertEquals("Pat Example", ((TextView) contact.findViewById(R.id.contactName)).getText().toString());
        assertEquals("555-0101", ((TextView) contact.findViewById(R.id.mobile)).getText().toString());
        assertEquals("555-0100", ((TextView) contact.findViewById(R.id.work)).getText().toString());
        // CALL_PHONE is granted before the tap, so the work button starts an ACTION_CALL intent
        // whose tel: URI carries the work number shown above.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        contact.findViewById(R.id.callWork).performClick();
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());
    }

    /** With GPS capture on arrival, the map item opens the map once the driver has arrived. */
    @Test
    public void mapOpensAfterAnArrivalWithGpsCapture() throws Exception {
        startRoute(openRoute(5001), "100");
        // The setting changes after the route has started but before the stop opens, so both the
        // arrival and the map run with GPS capture on.
        configure("CAPTUREGPSLOCATION", "2");
        StopDetailsActivity details = openStop(openStops(), 6001);
        allowLocation();
        details.findViewById(R.id.btnArrive).performClick();
        // Idling five seconds lets the arrival finish its position step before the stop actions
        // screen is checked; the same wait follows the map item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        next(details, StopActionsActivity.class);
        shadowOf(details).clickMenuItem(R.id.action_map_location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        next(details, MapActivity.class);
        // A single type 200 transaction for the route shows that opening the map after arriving
        // recorded no second one.
        assertEquals(1, routeTransactions(200).size());
    }

    /** With GPS capture on arrival, an undeliverable stop cancelled without a location can still be arrived at. */
    @Test
    public void cancelledUndeliverableStopIsArrivedAtLaterWithGpsCapture() throws Exception {
        startRoute(openRoute(5001), "100");
        // Before GPS capture is turned on, the stop is first marked undeliverable, which leads
        // back to the stops list.
        next(markUndeliverable(6001), StopsActivity.class);
        configure("CAPTUREGPSLOCATION", "2");
        StopDetailsActivity details = openStop(openStops(), 6001);
        details.findViewById(R.id.btnArrive).performClick();
        // Arriving at the undeliverable stop first asks for confirmation; the positive button
        // accepts it, and the idle runs whatever the app posts afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the permission the app requests it, which Robolectric records as a started
        // activity whose action is ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(details).getNextStartedActivity().getAction());
        // Feeds back a denial with request code 1; the stop must stay at status 0 afterwards.
        details.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID()).getStatus());
        // After the location is allowed, a second Arrive goes through to the stop actions screen.
        // Exactly one type 200 transaction results, so the denied attempt stored none.
        allowLocation();
        details.findViewById(R.id.btnArrive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        next(details, StopActionsActivity.class);
        assertEquals(1, routeTransactions(200).size());
    }

    /** The driver allows the location and the GPS is on. */
    private static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Reads a TextView's text as a String; an id that is not a TextView fails with
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
