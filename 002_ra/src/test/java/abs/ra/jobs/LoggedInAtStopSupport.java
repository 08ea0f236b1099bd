package abs.ra.jobs;

import static org.robolectric.Shadows.shadowOf;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Menu;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What the stop screens' job tests share: a logged-in app standing at a stop, row taps, transactions. */
public abstract class LoggedInAtStopSupport extends JobTestSupport {

    /** Logs in over REST, so the stand-in's data is saved the app's own way. */
    protected void logInOverRest() throws Exception {
        startBackOffice(true);
        logIn(USER, PASSWORD);
    }

    /** Stands at a stop as the routes and stops screens leave it (original ids of the data file). */
    protected static StopDTO atStop(long routeId, long stopId) throws Exception {
        RouteAssistantApp.setCurrentRouteID(DatabaseHelper.getInstance().getRouteDbMgr()
                .getRouteControlInDBWithOriginalID(routeId).getId());
        StopDTO stop = DatabaseHelper.getInstance().getStopDbMgr().queryForEq("original_id", stopId).get(0);
        RouteAssistantApp.setCurrentStopID(stop.getId());
        RouteAssistantApp.setCurrentCustomerID(stop.getCustomerID());
        return stop;
    }

    /** The saved transactions of one type. */
    protected static List<TransactionDTO> transactions(int type) {
        try {
            return DatabaseHelper.getInstance().getTransactionDBManager().queryForEq(TransactionDTO.COLUMN_TYPE, type);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps (or long-presses) a row of a RecyclerView the way a finger does. */
    protected static void touchRow(RecyclerView list, int position, boolean longPress) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        } else {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a list row shows, joined by blanks (the row as its adapter draws it). */
    protected static String rowText(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list)).replaceAll("\\s+", " ").trim();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /**
     * Fills in what a billing screen asks for (quantities, a rent line, one delivery day), checks
     * that its save item is enabled and saves, answering yes to a question the save asks.
     */
    protected static void fillAndSave(Activity screen, int saveItem) {
        for (int field : new int[]{abs.ra.R.id.editCirculatingInv, abs.ra.R.id.editBillingQty}) {
            EditText edit = screen.findViewById(field);
            if (edit != null && edit.isShown() && edit.isEnabled()) {
                edit.setText("2");
            }
        }
        ViewGroup rents = screen.findViewById(abs.ra.R.id.layoutChangesRent);
        if (rents != null && rents.isShown() && rents.getChildCount() > 0) {
            firstCheckBox(rents).performClick();
        }
        ViewGroup days = screen.findViewById(abs.ra.R.id.layoutDeliveryDays);
        if (days != null && days.isShown() && days.getChildCount() > 0) {
            ViewGroup day = (ViewGroup) days.getChildAt(0);
            if (day.getChildCount() == 4) {
                ((ViewGroup) day.getChildAt(3)).getChildAt(0).performClick();
            } else if (!firstCheckBox(day).isChecked()) {
                firstCheckBox(day).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        org.junit.Assert.assertTrue(screen.getClass().getSimpleName(), menu.findItem(saveItem).isEnabled());
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(screen).clickMenuItem(saveItem);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog question = ShadowDialog.getLatestDialog();
        if (question != before && question.isShowing() && question.findViewById(abs.ra.R.id.btnY) != null) {
            question.findViewById(abs.ra.R.id.btnY).performClick();
        }
    }

    private static CheckBox firstCheckBox(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox box = firstCheckBox(((ViewGroup) view).getChildAt(i));
                if (box != null) {
                    return box;
                }
            }
        }
        return null;
    }

    /** The screen class an intent starts. */
    @SuppressWarnings("unchecked")
    protected static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen an activity started last, checked by class. */
    protected static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
