/*
 * Logs in over REST, places the app at route 5001 and stop 6002 with the helpers of
 * LoggedInAtStopSupport, opens each accountability screen with an empty intent and reads the rows
 * of its list. The screens take the route, stop and wearer from RouteAssistantApp's current state,
 * so that state is set before each screen is opened. The customer test also taps a row and checks
 * which screen is started and which wearer is current.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.weareraccountability.CustomerAccountabilityActivity;
import abs.ra.activity.weareraccountability.RouteAccountabilityActivity;
import abs.ra.activity.weareraccountability.WearerAccountabilityActivity;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Accountability: of the route, of a customer by department, of one wearer. */
@RunWith(RobolectricTestRunner.class)
public class AccountabilityJobTest extends LoggedInAtStopSupport {

    @Test
    public void routeAccountabilityListsTheCustomersDeliveredOnTheDrivingDate() throws Exception {
        logInOverRest();
        atStop(5001, 6002);
        RouteAccountabilityActivity screen = open(RouteAccountabilityActivity.class, new Intent());
        ListView customers = screen.findViewById(R.id.listCustomers);
        assertEquals(1, customers.getAdapter().getCount());
        String row = rowText(customers, 0);
        // Only contains-checks are used, so the row passes as long as it holds the customer name
        // and the numbers 4 and 6, in any layout.
        assertTrue(row, row.contains("Sample Garage") && row.contains("4") && row.contains("6"));
    }

    @Test
    public void customerAccountabilityListsTheWearersOfTheDepartmentAndOpensOne() throws Exception {
        logInOverRest();
        atStop(5001, 6002);
        CustomerAccountabilityActivity screen = open(CustomerAccountabilityActivity.class, new Intent());
        ListView wearers = screen.findViewById(R.id.listCustomerAccountabilityWearers);
        assertEquals(2, wearers.getAdapter().getCount());
        // The row text is passed as the message, so a failure shows the row as it was actually
        // rendered.
        assertTrue(rowText(wearers, 0), rowText(wearers, 0).startsWith("1 Wearer One 10 10"));

        // Position 1 is the second wearer; the click has to store that wearer as current, which
        // the assertion reads back as "Wearer Two".
        wearers.performItemClick(null, 1, wearers.getAdapter().getItemId(1));
        started(screen, WearerAccountabilityActivity.class);
        assertEquals("Wearer Two", DatabaseHelper.getInstance().getWearerDBMgr()
                .queryForId(RouteAssistantApp.getCurrentWearerID()).getFullName());
    }

    @Test
    public void wearerAccountabilityListsTheWearersProducts() throws Exception {
        logInOverRest();
        atStop(5001, 6002);
        // The screen takes its wearer from the application state, so the current wearer is set to
        // the stored wearer with number 2401 before the screen is opened.
        RouteAssistantApp.setCurrentWearerID(DatabaseHelper.getInstance().getWearerDBMgr()
                .queryForEq("wearerID", 2401L).get(0).getId());
        WearerAccountabilityActivity screen = open(WearerAccountabilityActivity.class, new Intent());
        assertEquals("1 Wearer One", ((TextView) screen.findViewById(R.id.txtWearerNrAndName)).getText().toString());
        ListView products = screen.findViewById(R.id.listProducts);
        assertEquals(2, products.getAdapter().getCount());
        assertTrue(rowText(products, 0), rowText(products, 0).contains("SH01"));
    }
}
