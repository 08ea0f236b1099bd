/*
 * Opens route 5001 or 5002 through the login and the routes list, then drives the route details
 * screen and the screens it leads to. Those are start and end mileage, safety checks, remarks,
 * relief driver, expenses, route tasks and route accountability. Most tests end by reading the
 * route row, or the route's transactions of one type, from the database. The inherited helpers
 * open routes, find dialogs by fragment tag and fetch the next started screen. tickAllOk is shared
 * by the two tests that pass the safety checks.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ExpensesActivity;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.SafetyChecksActivity;
import abs.ra.activity.SelectReliefDriverActivity;
import abs.ra.activity.StopsActivity;
import abs.ra.activity.routetasks.RouteTasksActivity;
import abs.ra.activity.weareraccountability.RouteAccountabilityActivity;
import abs.ra.dao.TransactionDTO;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Route details: start and end mileage, relief driver, safety checks, remarks, expenses, tasks. */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailsJobTest extends RouteScreensSupport {

    @Test
    public void startMileageIsSavedAndTheRouteStarts() throws Exception {
        RouteDetailsActivity details = openRoute(5001);
        startRoute(details, "1234.5");
        // The typed mileage is saved as a type 100 route transaction, and the route's status
        // becomes 1.
        assertEquals(1234.5, routeTransactions(100).get(0).getDouble1(), 0.001);
        assertEquals(1, route().getRouteStatus());
    }

    @Test
    public void safetyChecksAskedAtTheStartAreSaved() throws Exception {
        RouteDetailsActivity details = openRoute(5001);
        startRoute(details, "100");
        // After the start, answering Yes on the upload question dialog leads to the safety checks
        // screen.
        dialog(details, details.getString(R.string.uploadRouteTransaction)).findViewById(R.id.btnY).performClick();
        SafetyChecksActivity safety = open(SafetyChecksActivity.class, next(details, SafetyChecksActivity.class));
        tickAllOk(safety);
        List<TransactionDTO> checks = routeTransactions(102);
        // Both check rows are saved as type 102 transactions, each with status 1 and "Y" in
        // string3, since tickAllOk left only OK ticked.
        assertEquals(2, checks.size());
        for (TransactionDTO check : checks) {
            assertEquals(1, check.getStatus().intValue());
            assertEquals("Y", check.getString3());
        }
    }

    @Test
    public void remarksAreSavedForTheRoute() throws Exception {
        openRoute(5001);
        // The checks screen is opened with an empty intent straight after the route, since only
        // its remarks menu is used.
        SafetyChecksActivity safety = open(SafetyChecksActivity.class, new Intent());
        shadowOf(safety).clickMenuItem(R.id.action_remarks);
        Dialog remarks = dialog(safety, "Remarks");
        ((EditText) remarks.findViewById(R.id.editStartMileage)).setText("Left mirror loose");
        remarks.findViewById(R.id.btnOK).performClick();
        assertEquals("Left mirror loose", routeTransactions(103).get(0).getString1());
    }

    @Test
    public void reliefDriverChosenWhenTheDriverIsNotTheRouteMan() throws Exception {
        RouteDetailsActivity details = openRoute(5002);
        // On route 5002 the safety checks are passed from the menu before the start. Answering No
        // on the dialog then shown under the Start Mileage tag opens the relief driver list.
        shadowOf(details).clickMenuItem(R.id.action_safety);
        tickAllOk(open(SafetyChecksActivity.class, next(details, SafetyChecksActivity.class)));
        startRoute(details, "100");
        dialog(details, "Start Mileage").findViewById(R.id.btnN).performClick();
        Intent select = next(details, SelectReliefDriverActivity.class);
        SelectReliefDriverActivity drivers = open(SelectReliefDriverActivity.class, select);
        ListView list = drivers.findViewById(R.id.listReliefDrivers);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        // The driver list's result is handed back to the details screen by hand, as Robolectric
        // does not pass results between activities. The route then holds driver 77, and the
        // details screen goes on to the route tasks.
        shadowOf(details).receiveResult(select, shadowOf(drivers).getResultCode(), shadowOf(drivers).getResultIntent());
        assertEquals("Relief Driver", route().getReliefDriver().getName());
        assertEquals(77, route().getReliefDriver().getDriverNumber());
        next(details, RouteTasksActivity.class);
    }

    /** Leaving the relief driver selection without choosing keeps the route details and sets no driver. */
    @Test
    public void reliefDriverSelectionLeftWithoutChoosingSetsNoDriver() throws Exception {
        RouteDetailsActivity details = openRoute(5002);
        details.findViewById(R.id.btnSelectReliefDriver).performClick();
        Intent select = next(details, SelectReliefDriverActivity.class);
        // A cancelled result with no data leaves the details screen open, the route with no relief
        // driver and the clear button hidden.
        shadowOf(details).receiveResult(select, Activity.RESULT_CANCELED, null);
        assertFalse(details.isFinishing());
        assertNull(route().getReliefDriver());
        assertEquals(View.GONE, details.findViewById(R.id.btnClearReliefDriver).getVisibility());
    }

    @Test
    public void expensesAreSavedAndTotalled() throws Exception {
        RouteDetailsActivity details = openRoute(5001);
        details.findViewById(R.id.btnSeeExpenses).performClick();
        ExpensesActivity expenses = open(ExpensesActivity.class, next(details, ExpensesActivity.class));
        ((EditText) expenses.findViewById(R.id.editParking)).setText("2.50");
        ((EditText) expenses.findViewById(R.id.editFuel)).setText("40");
        ((EditText) expenses.findViewById(R.id.editOther)).setText("7.25");
        // Saving sums the three fields: 2.50 + 40 + 7.25 = 49.75, shown on the expenses screen.
        shadowOf(expenses).clickMenuItem(R.id.action_save);
        assertEquals(2.5, route().getParking(), 0.001);
        assertEquals(40, route().getFuel(), 0.001);
        assertEquals(7.25, route().getVoucherAmount(), 0.001);
        assertEquals("49.75", ((TextView) expenses.findViewById(R.id.total)).getText().toString());
        // The details screen shows the new expenses total only after refresh reloads the route.
        details.refresh();
        assertEquals("49.75", ((TextView) details.findViewById(R.id.expenses)).getText().toString());
    }

    /** With 3 amount decimals configured, an expense typed with 3 decimals is kept and saved. */
    @Test
    public void expenseWithTheConfiguredThreeDecimalsIsSaved() throws Exception {
        RouteDetailsActivity details = openRoute(5001);
        // Set after openRoute because configure edits a value that the login downloaded.
        configure("AMOUNTDECIMALS", "3");
        details.findViewById(R.id.btnSeeExpenses).performClick();
        ExpensesActivity expenses = open(ExpensesActivity.class, next(details, ExpensesActivity.class));
        EditText parking = expenses.findViewById(R.id.editParking);
        parking.setText("2.125");
        // The field keeps all three decimals of 2.125, and the save stores the same value.
        assertEquals("2.125", parking.getText().toString());
        shadowOf(expenses).clickMenuItem(R.id.action_save);
        assertEquals(2.125, route().getParking(), 0.0001);
    }

    /** Route 5001 started at 100 with both its stops undeliverable, its end mileage chosen from the menu. */
    private RouteDetailsActivity endMileageOfRouteWithEveryStopDone() throws Exception {
        RouteDetailsActivity details = openRoute(5001);
        startRoute(details, "100");
        // Both stops of route 5001 are marked undeliverable, so no stop is left open when the end
        // mileage is asked for.
        for (long stop : new long[] {6001, 6002}) {
            markUndeliverable(stop);
        }
        // refresh reloads the route with its stops done before the end mileage menu item is used.
        details.refresh();
        shadowOf(details).clickMenuItem(R.id.action_endMileage);
        return details;
    }

    @Test
    public void endMileageEndsTheRouteWhenEveryStopIsDone() throws Exception {
        RouteDetailsActivity details = endMileageOfRouteWithEveryStopDone();
        Dialog mileage = dialog(details, "Mileage");
        ((EditText) mileage.findViewById(R.id.editEndMileage)).setText("160.5");
        mileage.findViewById(R.id.btnOK).performClick();
        // 160.5 is saved as a type 101 transaction, and the status becomes 2. The total miles
        // shows 160.5 - 100 = 60.5.
        assertEquals(160.5, routeTransactions(101).get(0).getDouble1(), 0.001);
        assertEquals(2, route().getRouteStatus());
        assertEquals("60.5", ((TextView) details.findViewById(R.id.txtTotalMilesValue)).getText().toString());
    }

    /** Typing a lone "-" as the end mileage keeps the dialog open and shows a total of 0.0. */
    @Test
    public void aLoneMinusAsEndMileageShowsATotalOfZero() throws Exception {
        RouteDetailsActivity details = endMileageOfRouteWithEveryStopDone();
        Dialog mileage = dialog(details, "Mileage");
        ((EditText) mileage.findViewById(R.id.editEndMileage)).setText("-");
        assertEquals("-", ((EditText) mileage.findViewById(R.id.editEndMileage)).getText().toString());
        assertEquals("0.0", ((TextView) mileage.findViewById(R.id.totalMileage)).getText().toString());
        assertTrue(mileage.isShowing());
    }

    @Test
    public void routeTasksAreShownAfterTheStartAndLeadToTheStops() throws Exception {
        RouteDetailsActivity details = openRoute(5001);
        startRoute(details, "100");
        // Answering No to the upload question skips the safety checks and opens the route tasks.
        dialog(details, details.getString(R.string.uploadRouteTransaction)).findViewById(R.id.btnN).performClick();
        RouteTasksActivity tasks = open(RouteTasksActivity.class, next(details, RouteTasksActivity.class));
        RecyclerView list = laidOut((RecyclerView) tasks.findViewById(R.id.rvRouteTasks));
        // laidOut lets the recycler view bind its rows before the count is read; the route has 5
        // tasks.
        assertEquals(5, list.getAdapter().getItemCount());
        tasks.findViewById(R.id.btnAllTasksReviewed).performClick();
        next(tasks, StopsActivity.class);
        // Marking all tasks reviewed opens the stops list and clears the app's show-route-tasks
        // flag.
        assertFalse(RouteAssistantApp.isShowRouteTasks());
    }

    @Test
    public void routeAccountabilityOpensFromTheMenu() throws Exception {
        RouteDetailsActivity details = openRoute(5001);
        // The true result shows the screen handled the menu item. The accountability screen then
        // shows the description of route 5001.
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_route_accountability));
        RouteAccountabilityActivity accountability = open(RouteAccountabilityActivity.class, next(details, RouteAccountabilityActivity.class));
        assertEquals("Monday north", ((TextView) accountability.findViewById(R.id.txtRouteDesc)).getText().toString());
    }

    /** Ticks Repair, then OK, on every safety check row (OK clears the row's Repair) and submits. */
    private static void tickAllOk(SafetyChecksActivity safety) {
        // laidOut gives the list a fixed size so its rows exist as child views. The loop starts at
        // child 1, so child 0 is not ticked.
        ListView list = laidOut((ListView) safety.findViewById(R.id.listSafetyChecks));
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            row.findViewById(R.id.needsMaintenance).performClick();
            row.findViewById(R.id.ok).performClick();
            // After OK is ticked, the row's Repair box must be unchecked again.
            assertFalse(((CheckBox) row.findViewById(R.id.needsMaintenance)).isChecked());
        }
        shadowOf(safety).clickMenuItem(R.id.action_submit);
    }
}
