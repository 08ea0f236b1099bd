/*
 * Walks the off-cycle flow as it starts from the routes list. With off-cycle mode on and the
 * oldest unexported route current, the customer list shows three customers. A search for "clinic"
 * narrows it to one, and tapping that row opens its action grid. Each enabled grid item is tapped,
 * and the screen it starts is built and recorded as class name and button code; the list must
 * equal five pairs in order. The exit menu item must lead back to RoutesActivity.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RoutesActivity;
import abs.ra.activity.StopActionsButton;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActionActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Off-cycle customer: find one in the list, and each action of its grid opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class OffCycleCustomerJobTest extends LoggedInAtStopSupport {

    @Test
    public void aSearchedCustomerOpensItsActionsAndEachActionItsScreen() throws Exception {
        logInOverRest();
        // as the routes list starts off-cycle work
        RouteAssistantApp.setOffCycleMode(true);
        RouteAssistantApp.setOffCycleCalledFromActivity(RoutesActivity.class.getName());
        // The current route is the oldest one not yet exported.
        RouteAssistantApp.setCurrentRouteID(DatabaseHelper.getInstance().getRouteDbMgr().getOldestRouteNotExported().getId());
        OffCycleCustomerActivity customers = open(OffCycleCustomerActivity.class, new Intent());
        ListView list = customers.findViewById(R.id.listCustomers);
        assertEquals(3, list.getAdapter().getCount());

        MenuItem search = shadowOf(customers).getOptionsMenu().findItem(R.id.action_search);
        // Expanding the search item creates its action view, so the actvSearch field can be found
        // and typed into.
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(R.id.actvSearch)).setText("clinic");
        // The adapter filters after the text changes, so the test waits until one customer is
        // left.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));

        OffCycleCustomerActionActivity actions = open(OffCycleCustomerActionActivity.class,
                started(customers, OffCycleCustomerActionActivity.class));
        assertEquals("Demo Clinic", ((TextView) actions.findViewById(R.id.txtCustomerName)).getText().toString());
        GridView grid = actions.findViewById(R.id.gridViewOffCycleAction);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Disabled actions start no screen and are left out of the expected list.
            if (grid.getAdapter().isEnabled(i)) {
                grid.performItemClick(null, i, i);
                Intent intent = shadowOf(actions).getNextStartedActivity();
                // Each started screen is built, so an action whose screen fails to open fails the
                // test.
                open(activityClass(intent), intent);
                // Each entry joins the screen's simple name and the button's code, for example
                // "InfoActivity/2".
                opened.add(activityClass(intent).getSimpleName() + "/" + ((StopActionsButton) grid.getAdapter().getItem(i)).getCode());
            }
        }
        assertEquals(Arrays.asList("MessagesActivity/1", "InfoActivity/2", "ContactsActivity/4", "FinancialDetailsActivity/7",
                "NewProductsActivity/19"), opened);

        // Leaving off-cycle mode must start RoutesActivity.
        shadowOf(actions).clickMenuItem(R.id.action_exitOffCycleMode);
        started(actions, RoutesActivity.class);
    }
}
