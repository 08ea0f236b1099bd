/*
 * Checks the work order screens for stop 6002. It covers the customer's list in its two toggle
 * states, and the list narrowed to the current wearer, from which one order opens with its header
 * and lines. Each test logs in over REST and sets the stop itself, then opens the selection screen
 * with a plain or a flagged intent.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.workordervisibility.SelectGarmentOrderActivity;
import abs.ra.activity.workordervisibility.ViewGarmentOrderActivity;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Work orders: pick one (open or the rest, all wearers or the current one's), view it with its lines. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrdersJobTest extends LoggedInAtStopSupport {

    @Test
    public void openAndCompletedWorkOrdersOfTheCustomer() throws Exception {
        logInOverRest();
        atStop(5001, 6002);
        SelectGarmentOrderActivity screen = open(SelectGarmentOrderActivity.class, new Intent());
        ListView orders = screen.findViewById(R.id.listWorkOrders);
        // The first toggle state lists two orders. Clicking the toggle group's second child
        // switches to the other state, which lists one order, 13102.
        assertEquals(2, orders.getAdapter().getCount());

        ((android.view.ViewGroup) screen.findViewById(R.id.toggleButtonWO)).getChildAt(1).performClick();
        // The list is looked up again after the switch, before its rows are counted.
        orders = screen.findViewById(R.id.listWorkOrders);
        assertEquals(1, orders.getAdapter().getCount());
        // The row text is also the failure message, so a failing run shows what the row held.
        assertTrue(rowText(orders, 0), rowText(orders, 0).contains("13102"));
    }

    @Test
    public void theCurrentWearersWorkOrderOpensWithItsLines() throws Exception {
        logInOverRest();
        atStop(5001, 6002);
        // The current wearer is set by database id, found from the wearerID column value 2401.
        RouteAssistantApp.setCurrentWearerID(DatabaseHelper.getInstance().getWearerDBMgr()
                .queryForEq("wearerID", 2401L).get(0).getId());
        SelectGarmentOrderActivity screen = open(SelectGarmentOrderActivity.class,
                new Intent().putExtra("isCalledFromViewWearerActivity", true));
        ListView orders = screen.findViewById(R.id.listWorkOrders);
        assertEquals(1, orders.getAdapter().getCount());

        orders.performItemClick(null, 0, orders.getAdapter().getItemId(0));
        // started returns the intent that the click started, and that intent is used to open the
        // order screen.
        ViewGarmentOrderActivity order = open(ViewGarmentOrderActivity.class, started(screen, ViewGarmentOrderActivity.class));
        assertEquals("5101", ((TextView) order.findViewById(R.id.txtGarmentOrderNumber)).getText().toString());
        assertEquals("Open", ((TextView) order.findViewById(R.id.txtStatus)).getText().toString());
        assertEquals("Extra order", ((TextView) order.findViewById(R.id.txtReason)).getText().toString());
        ListView lines = order.findViewById(R.id.listOrderedItems);
        assertEquals(1, lines.getAdapter().getCount());
        assertTrue(rowText(lines, 0), rowText(lines, 0).contains("SH01"));
    }
}
