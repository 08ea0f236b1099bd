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
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.function.Consumer;

/** The stop actions screen of the stop jobs, reached as the app reaches it, and what its tests share. */
public abstract class StopActionsSupport extends JobTestSupport {

    /**
     * Logs in over REST to a back office whose data the edit changed (null: the shipped data),
     * starts the stop's route on the route details screen, chooses the stop as the stops list
     * does and arrives at it on the stop details screen.
     */
    protected StopActionsActivity arriveAt(long originalStopId, Consumer<JsonObject> edit) throws Exception {
        startBackOffice(edit);
        logIn(USER, PASSWORD);
        StopDTO stop = DatabaseHelper.getInstance().getStopDbMgr().queryForEq(StopDTO.COLUMN_NAME_ORIGINAL_ID, originalStopId).get(0);
        RouteAssistantApp.setCurrentRouteID(stop.getRoute().getId());
        RouteDetailsActivity route = open(RouteDetailsActivity.class, new Intent());
        route.findViewById(R.id.btnStartRoute).performClick();
        dialogView(route).findViewById(R.id.btnOK).performClick();
        RouteAssistantApp.setCurrentStopID(stop.getId());
        StopDetailsActivity details = open(StopDetailsActivity.class, new Intent());
        details.findViewById(R.id.btnArrive).performClick();
        return next(details, StopActionsActivity.class);
    }

    /** The position of the stop action tile with the given code. */
    private static int position(StopActionsActivity actions, int code) {
        GridView grid = actions.findViewById(R.id.gridViewStopActions);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((StopActionsButton) grid.getAdapter().getItem(i)).getCode() == code) {
                return i;
            }
        }
        throw new AssertionError("no tile " + code);
    }

    /** The stop action tile with the given code. */
    protected static StopActionsButton tile(StopActionsActivity actions, int code) {
        return (StopActionsButton) ((GridView) actions.findViewById(R.id.gridViewStopActions)).getAdapter().getItem(position(actions, code));
    }

    /** Taps the stop action tile with the given code. */
    protected static void tap(StopActionsActivity actions, int code) {
        int position = position(actions, code);
        ((GridView) actions.findViewById(R.id.gridViewStopActions)).performItemClick(null, position, position);
    }

    /** Opens the screen that the given screen started last, checking it is the expected one. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** An item of the options menu the screen shows. */
    protected static MenuItem menuItem(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Object panel = ReflectionHelpers.callInstanceMethod(screen.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, true));
        return ReflectionHelpers.<Menu>getField(panel, "menu").findItem(id);
    }

    /** Selects an options menu item that the screen shows enabled. */
    protected static void menu(Activity screen, int id) {
        MenuItem item = menuItem(screen, id);
        assertTrue(item.isVisible() && item.isEnabled());
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** The last dialog fragment the screen shows. */
    protected static DialogFragment dialog(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = screen.getFragmentManager().getFragments();
        return (DialogFragment) fragments.get(fragments.size() - 1);
    }

    protected static View dialogView(Activity screen) {
        return dialog(screen).getView();
    }

    /** All texts a view shows, joined by '|'. */
    protected static String shown(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The transactions of a type the app saved. */
    protected static List<TransactionDTO> saved(int type) throws Exception {
        return DatabaseHelper.getInstance().getTransactionDBManager().queryForEq(TransactionDTO.COLUMN_TYPE, type);
    }
}
