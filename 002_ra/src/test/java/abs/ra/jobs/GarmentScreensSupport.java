package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.StopActionsButton;
import abs.ra.activity.StopDetailsActivity;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The garment screens (wearers, scans, containers, return to stock, soil count): every job starts on the stop
 * actions screen, reached as the driver does: log in, start the route with its start mileage, and
 * arrive at the stop.
 */
public abstract class GarmentScreensSupport extends JobTestSupport {

    /** Logs in over REST, starts the route and arrives at the stop; returns the stop actions screen. */
    protected StopActionsActivity arriveAt(long originalRouteId, long originalStopId) throws Exception {
        return arriveAt(originalRouteId, originalStopId, null);
    }

    /** As {@link #arriveAt(long, long)}, with a back office whose download the edit changed first. */
    protected StopActionsActivity arriveAt(long originalRouteId, long originalStopId, Consumer<JsonObject> edit) throws Exception {
        startBackOffice(edit);
        logIn(USER, PASSWORD);
        for (RouteDTO route : DatabaseHelper.getInstance().getRouteDbMgr().queryForAll()) {
            if (route.getOriginalRouteID() == originalRouteId) {
                RouteAssistantApp.setCurrentRouteID(route.getId());
            }
        }
        RouteDetailsActivity details = open(RouteDetailsActivity.class, new Intent());
        tap(details.findViewById(R.id.btnStartRoute));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment mileage = (DialogFragment) details.getFragmentManager().findFragmentByTag("Start Mileage");
        tap(mileage.getDialog().findViewById(R.id.btnOK));
        for (StopDTO stop : DatabaseHelper.getInstance().getStopDbMgr().queryForAll()) {
            if (stop.getOriginal_id() == originalStopId) {
                RouteAssistantApp.setCurrentStopID(stop.getId());
            }
        }
        StopDetailsActivity stopDetails = open(StopDetailsActivity.class, new Intent());
        tap(stopDetails.findViewById(R.id.btnArrive));
        Intent next = shadowOf(stopDetails).getNextStartedActivity();
        assertEquals(StopActionsActivity.class.getName(), next.getComponent().getClassName());
        return open(StopActionsActivity.class, next);
    }

    /** Taps the stop action button with the given code and returns the screen it started. */
    protected static Intent tapAction(StopActionsActivity actions, int code) {
        GridView grid = actions.findViewById(R.id.gridViewStopActions);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((StopActionsButton) grid.getAdapter().getItem(i)).getCode() == code) {
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
                return shadowOf(actions).getNextStartedActivity();
            }
        }
        throw new AssertionError("no stop action " + code);
    }

    /** Taps a button, which must be enabled to take the tap. */
    protected static void tap(View button) {
        assertTrue(button.isEnabled());
        button.performClick();
    }

    /** Clicks a row of a list, as a tap on it does. */
    protected static void clickRow(AdapterView<?> list, int position) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** Clicks the first row of a list whose item passes the test. */
    protected static <T> void clickRow(AdapterView<?> list, Class<T> type, Predicate<T> test) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (type.isInstance(item) && test.test(type.cast(item))) {
                clickRow(list, i);
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    /** The dialog of the fragment dialog an activity showed last. */
    protected static Dialog shownDialog(Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<android.app.Fragment> fragments = activity.getFragmentManager().getFragments();
        return ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog();
    }

    /** Lets the main looper run what is due, screen frames included (spinners report their selection on layout). */
    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Selects a spinner entry, as a tap on it does. */
    protected static void select(Spinner spinner, Predicate<Object> test) {
        idle();
        for (int i = 0; i < spinner.getCount(); i++) {
            if (test.test(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no such entry");
    }

    /** Types a code into a scan field as a hardware scanner does (the text, then Enter); returns the status shown. */
    protected static String scan(Activity screen, int fieldId, int statusId, String code) {
        EditText field = screen.findViewById(fieldId);
        TextView status = screen.findViewById(statusId);
        field.setText(code);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> field.getText().length() == 0);
        // the code is checked 200 ms later; the answer is a status, or a dialog or screen to choose from
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> status.getText().length() > 0 || System.currentTimeMillis() > until);
        return status.getText().toString();
    }

    /** The screen that an activity started next, started with that intent and kept in hand to resume it later. */
    protected static <T extends Activity> ActivityController<T> nextKept(Activity from, Class<T> screen) {
        return openKept(screen, shadowOf(from).getNextStartedActivity());
    }

    /** Opens a screen with the intent that started it, kept in hand to resume it later. */
    protected static <T extends Activity> ActivityController<T> openKept(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The screen that an activity started next, opened with that intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }
}
