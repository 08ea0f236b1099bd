package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.RoutesActivity;
import abs.ra.activity.StopDetailsActivity;
import abs.ra.activity.StopsActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;


import java.util.List;


/** The route screens' jobs start on a route: logged in over REST, the route tapped on the routes screen. */
public abstract class RouteScreensSupport extends JobTestSupport {

    /** Logs in, taps the route with this original id on the routes list and opens its details. */
    protected RouteDetailsActivity openRoute(long originalRouteId) throws Exception {
        startBackOffice(true);
        RoutesActivity routes = open(RoutesActivity.class, logIn(USER, PASSWORD));
        ListView list = routes.findViewById(abs.ra.R.id.listRoute);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((RouteDTO) list.getAdapter().getItem(i)).getOriginalRouteID() == originalRouteId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        return open(RouteDetailsActivity.class, next(routes, RouteDetailsActivity.class));
    }

    /** Changes a configuration value that the login downloaded. */
    protected static void configure(String name, String value) {
        ConfigurationDTO entry = RouteAssistantApp.getConfigurationObject(name);
        entry.setPropertyValue(value);
        DatabaseHelper.getInstance().getConfigurationDbManager().update(entry);
    }

    /** Taps Start route and confirms the start mileage dialog with this value. */
    protected static void startRoute(RouteDetailsActivity details, String mileage) {
        details.findViewById(abs.ra.R.id.btnStartRoute).performClick();
        Dialog dialog = dialog(details, "Start Mileage");
        ((EditText) dialog.findViewById(abs.ra.R.id.editStartMileage)).setText(mileage);
        dialog.findViewById(abs.ra.R.id.btnOK).performClick();
    }

    /** Opens the stops list of the current route, as Start or Continue route opens it. */
    protected static StopsActivity openStops() {
        return open(StopsActivity.class, new Intent(RuntimeEnvironment.getApplication(), StopsActivity.class));
    }

    /** Taps the stop with this original id on the stops list and opens its details. */
    protected static StopDetailsActivity openStop(StopsActivity stops, long originalStopId) {
        ListView list = stops.findViewById(abs.ra.R.id.listStop);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((StopDTO) list.getAdapter().getItem(i)).getOriginal_id() == originalStopId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        return open(StopDetailsActivity.class, next(stops, StopDetailsActivity.class));
    }

    /** Marks the stop undeliverable from its details' menu, with the first reason offered. */
    protected static StopDetailsActivity markUndeliverable(long originalStopId) {
        StopDetailsActivity details = openStop(openStops(), originalStopId);
        shadowOf(details).clickMenuItem(abs.ra.R.id.action_undeliverable);
        Dialog dialog = dialog(details, "Undeliverable");
        ((Spinner) dialog.findViewById(abs.ra.R.id.spUndelivReasonCode)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(abs.ra.R.id.btnOK).performClick();
        return details;
    }

    /** The dialog of the fragment shown under this tag, once the main looper has run. */
    protected static Dialog dialog(Activity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The route chosen on the routes screen, as the managers hold it now. */
    protected static RouteDTO route() {
        return DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
    }

    /** The route's saved transactions of one type. */
    protected static List<TransactionDTO> routeTransactions(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForRoute(RouteAssistantApp.getCurrentRouteID(), type, -1);
    }

    /** The next screen the activity started, checked to be of the given class. */
    protected static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Lays a list out on a phone-sized screen, so its rows exist as child views. */
    protected static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
        return view;
    }
}
