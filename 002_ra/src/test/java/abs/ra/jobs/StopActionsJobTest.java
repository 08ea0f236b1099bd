/*
 * Checks the stop actions grid at stop 6001 under Robolectric: which buttons it shows and in what
 * order, which screen each opens, and the capture GPS flow. SCREENS maps button codes to the
 * activity each should start; a code missing from it must start nothing. arriveAt starts route
 * 5001, arrives at the stop from its details and opens the grid, and press confirms the latest
 * alert dialog and lets the main looper run what the click posted.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.BusinessHoursActivity;
import abs.ra.activity.ContactsActivity;
import abs.ra.activity.FinancialDetailsActivity;
import abs.ra.activity.InfoActivity;
import abs.ra.activity.InvoicesActivity;
import abs.ra.activity.MessagesActivity;
import abs.ra.activity.SelectContainerScanActionActivity;
import abs.ra.activity.SelectScanActionActivity;
import abs.ra.activity.SettleActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.StopActionsButton;
import abs.ra.activity.StopDetailsActivity;
import abs.ra.activity.UnloadActivity;
import abs.ra.activity.WearersActivity;
import abs.ra.activity.contract.additionalproducts.SelectProductListActivity;
import abs.ra.activity.contract.contractproducts.ContractProductsActivity;
import abs.ra.activity.locationpicture.LocationPicturesActivity;
import abs.ra.activity.returntostock.ReturnItemsActivity;
import abs.ra.activity.soilcount.SoilCountProductActivity;
import abs.ra.activity.uniqueitemservice.ServiceSelectActionsActivity;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Stop actions: the grid of the configured buttons, each opening its screen; capture GPS. */
@RunWith(RobolectricTestRunner.class)
public class StopActionsJobTest extends RouteScreensSupport {

    /** The screen each button opens (survey only records a refusal, capture GPS asks for location). */
    private static final Map<Integer, Class<? extends Activity>> SCREENS = Map.ofEntries(
            Map.entry(1, MessagesActivity.class), Map.entry(2, InfoActivity.class),
            Map.entry(3, BusinessHoursActivity.class), Map.entry(4, ContactsActivity.class),
            Map.entry(5, InvoicesActivity.class), Map.entry(6, SettleActivity.class),
            Map.entry(7, FinancialDetailsActivity.class), Map.entry(17, ReturnItemsActivity.class),
            Map.entry(18, SoilCountProductActivity.class),
            Map.entry(10, UnloadActivity.class), Map.entry(11, WearersActivity.class),
            Map.entry(12, SelectScanActionActivity.class), Map.entry(13, SelectContainerScanActionActivity.class),
            Map.entry(19, SelectProductListActivity.class), Map.entry(20, ContractProductsActivity.class),
            Map.entry(21, LocationPicturesActivity.class), Map.entry(22, ServiceSelectActionsActivity.class));

    @Test
    public void gridShowsTheConfiguredButtonsAndEachOpensItsScreen() throws Exception {
        // Each test starts from a new route start and arrival at stop 6001.
        StopActionsActivity actions = arriveAt(6001);
        GridView grid = actions.findViewById(R.id.gridViewStopActions);
        List<Integer> codes = new ArrayList<>();
        // Collects the button codes in grid order, so the assertion below checks both which
        // buttons are shown and how they are ordered.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            codes.add(((StopActionsButton) grid.getAdapter().getItem(i)).getCode());
        }
        // Settlement is active: no sign; the stop needs a signature: no proof of visit.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 10, 13, 11, 12, 15, 16, 17, 18, 19, 20, 22, 21), codes);
        for (int i = 0; i < codes.size(); i++) {
            // Capture GPS needs location permission and a provider, which
            // captureGpsRecordsThePosition sets up.
            if (codes.get(i) == StopActionsButton.BTN_CAPTURE_GPS) {
                continue;
            }
            // Clicks by position with no view; the same value serves as position and ID.
            grid.performItemClick(null, i, i);
            Intent intent = shadowOf(actions).getNextStartedActivity();
            // A button without an entry in SCREENS must not start any activity.
            if (!SCREENS.containsKey(codes.get(i))) {
                assertNull(intent);
                continue;
            }
            assertEquals(SCREENS.get(codes.get(i)).getName(), intent.getComponent().getClassName());
            // Building and setting up each opened screen with its own intent checks that it starts
            // without errors.
            Robolectric.buildActivity(SCREENS.get(codes.get(i)), intent).setup();
            // a screen may open the next one itself (a stop's only invoice opens its details)
            shadowOf(actions).clearNextStartedActivities();
        }
        // After every button has been clicked, the stop data's survey field must read 2, the value
        // left by the survey button.
        assertEquals(2, DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID()).getSatisfactionSurvey());
    }

    @Test
    public void captureGpsRecordsThePosition() throws Exception {
        StopActionsActivity actions = arriveAt(6001);
        // Permission is granted and the GPS provider enabled before the click, or no location
        // would be requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) actions.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GridView grid = actions.findViewById(R.id.gridViewStopActions);
        // Clicks every grid entry whose code is capture GPS.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((StopActionsButton) grid.getAdapter().getItem(i)).getCode() == StopActionsButton.BTN_CAPTURE_GPS) {
                grid.performItemClick(null, i, i);
            }
        }
        // The first positive press confirms the dialog that appears after the capture GPS click.
        press(DialogInterface.BUTTON_POSITIVE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7123456);
        here.setLongitude(-74.0123456);
        // The simulated fix has seven decimal places; the stored strings must keep all of them.
        shadowOf(locations).simulateLocation(here);
        String captured = actions.getString(R.string.msgGPSCaptured);
        // The captured dialog appears after the location arrives, so the test polls for its title
        // before closing it.
        waitFor(() -> captured.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        press(DialogInterface.BUTTON_POSITIVE);
        StopDTO stop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        // The fix is stored as a type 209 transaction with latitude in string1 and longitude in
        // string2, and the latitude is also written to the stop's GPS width field.
        TransactionDTO gps = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(stop.getId(), 209);
        assertEquals("40.7123456", gps.getString1());
        assertEquals("-74.0123456", gps.getString2());
        assertEquals("40.7123456", stop.getGPSWidth());
    }

    /** Starts route 5001, arrives at the stop from its details and opens its stop actions. */
    private StopActionsActivity arriveAt(long originalStopId) throws Exception {
        startRoute(openRoute(5001), "100");
        StopDetailsActivity details = openStop(openStops(), originalStopId);
        details.findViewById(R.id.btnArrive).performClick();
        // next gives the intent the arrive button started, which open then uses to build the stop
        // actions screen.
        return open(StopActionsActivity.class, next(details, StopActionsActivity.class));
    }

    /** Presses a button of the alert dialog shown last. */
    private static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs the click's handler and anything it posted before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
