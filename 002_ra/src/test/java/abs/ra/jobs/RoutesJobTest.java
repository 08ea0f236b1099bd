/*
 * Logs in against the back office and tests the routes list that results. It covers the list's
 * rows and the tap that opens a route, deleting a route after a long press and a Yes, logging out,
 * and the off-cycle customer list. openRoutes fills the shared routes and list fields before each
 * test uses them.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.LogInActivity;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.RoutesActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.dao.RouteDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The routes list after a login: open, delete, log out, off-cycle customers. */
@RunWith(RobolectricTestRunner.class)
public class RoutesJobTest extends JobTestSupport {

    /**
     * JUnit creates a new instance for each test, so these fields are empty until openRoutes sets
     * them.
     */
    private RoutesActivity routes;
    private ListView list;

    private void openRoutes() throws Exception {
        startBackOffice(true);
        routes = open(RoutesActivity.class, logIn(USER, PASSWORD));
        list = routes.findViewById(R.id.listRoute);
        // Creates the list's row views, so getChildAt(0) below returns the first row.
        shadowOf(list).populateItems();
    }

    @Test
    public void listShowsTheDownloadedRoutesAndATapOpensOne() throws Exception {
        openRoutes();
        assertEquals(2, list.getAdapter().getCount());
        RouteDTO first = (RouteDTO) list.getAdapter().getItem(0);
        String row = ((TextView) list.getChildAt(0).findViewById(R.id.txtRoute)).getText().toString();
        // The row text must begin with the route number and description of the adapter's first
        // item.
        assertTrue(row, row.startsWith(first.getRouteNumber() + " " + first.getRouteDescription()));

        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(routes).getNextStartedActivity();
        assertEquals(RouteDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The tap also makes the tapped route the app's current route.
        assertEquals(first.getId(), RouteAssistantApp.getCurrentRouteID());
        open(RouteDetailsActivity.class, next);
    }

    @Test
    public void longPressDeletesARouteAfterYes() throws Exception {
        openRoutes();
        // The second route's id is taken before the delete, so the test can check it is the one
        // left.
        long kept = list.getAdapter().getItemId(1);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        shadowOf(routes).clickMenuItem(R.id.action_delete);
        // The delete action adds the yes/no dialog as a fragment. Executing pending transactions
        // makes it available, and it is read as the first fragment.
        routes.getFragmentManager().executePendingTransactions();
        QuestionYesNoDialog dialog = (QuestionYesNoDialog) routes.getFragmentManager().getFragments().get(0);
        dialog.getView().findViewById(R.id.btnY).performClick();

        // After Yes only the kept route remains in the database, and the list shows one row.
        assertEquals(1, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
        assertEquals(kept, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().get(0).getId());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void logOutReturnsToTheLogin() throws Exception {
        openRoutes();
        shadowOf(routes).clickMenuItem(R.id.action_logout);
        assertEquals(LogInActivity.class.getName(), shadowOf(routes).getNextStartedActivity().getComponent().getClassName());
        // Logging out opens the login screen and clears the current user name.
        assertNull(RouteAssistantApp.getCurrentUserName());
    }

    @Test
    public void offCycleCustomerActionOpensThatList() throws Exception {
        openRoutes();
        shadowOf(routes).clickMenuItem(R.id.action_offCycleCustomer);
        Intent next = shadowOf(routes).getNextStartedActivity();
        assertEquals(OffCycleCustomerActivity.class.getName(), next.getComponent().getClassName());
        // The menu action itself sets off-cycle mode, before the customer screen is opened.
        assertTrue(RouteAssistantApp.isOffCycleMode());
        OffCycleCustomerActivity offCycle = open(OffCycleCustomerActivity.class, next);
        // The customer list shows one row per customer in the database.
        assertEquals(DatabaseHelper.getInstance().getCustomerDBManager().queryForAll().size(),
                ((ListView) offCycle.findViewById(R.id.listCustomers)).getAdapter().getCount());
    }
}
