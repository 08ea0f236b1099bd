/*
 * Walks through delivery and pick-up at stop 6003 of route 5002, from delivery points down to
 * consumption points, products, quantity entry and the garment delivery scan. Each deeper screen
 * reads the current delivery or consumption point from RouteAssistantApp, so tests set those ids
 * directly before opening it instead of tapping down from the top. Clicks on rows are checked by
 * the screen they start and by the id they store. Quantity and scan results are read back as
 * transactions of types 400 and 808. Scans run in the background, so the tests wait on the main
 * looper until the rows or views change.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.delivery.ConsumptionPointsActivity;
import abs.ra.activity.delivery.DeliveryPointsActivity;
import abs.ra.activity.delivery.DeliveryProductActivity;
import abs.ra.activity.delivery.EnterPickedUpDeliverQtyActivity;
import abs.ra.activity.deliveryscan.DeliveryScanSingleReadActivity;
import abs.ra.dao.TransactionDTO;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Delivery and pick-up at stop 6003: its two delivery points, the two consumption points of the
 * store room, their products and quantities, and the garment delivery scan.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryAndPickUpJobTest extends LoggedInAtStopSupport {

    /**
     * Id of the delivery point that appears as the second row of the delivery points list.
     */
    private static final long STORE_ROOM = 13001;

    @Before
    public void atTheGarage() throws Exception {
        logInOverRest();
        atStop(5002, 6003);
    }

    @Test
    public void aDeliveryPointOpensItsConsumptionPoints() {
        DeliveryPointsActivity screen = open(DeliveryPointsActivity.class, new Intent());
        ListView points = screen.findViewById(R.id.listDeliveryPoint);
        assertEquals(2, points.getAdapter().getCount());
        assertTrue(rowText(points, 1), rowText(points, 1).contains("Store room"));

        // Clicking row 1 must start the consumption points screen and make the store room the
        // current delivery point.
        points.performItemClick(null, 1, points.getAdapter().getItemId(1));
        started(screen, ConsumptionPointsActivity.class);
        assertEquals(STORE_ROOM, RouteAssistantApp.getCurrentDeliveryPointID());
    }

    @Test
    public void aConsumptionPointOpensItsProducts() {
        // Set before opening, since the screen lists the consumption points of the current
        // delivery point.
        RouteAssistantApp.setCurrentDeliveryPointID(STORE_ROOM);
        ConsumptionPointsActivity screen = open(ConsumptionPointsActivity.class, new Intent());
        ListView points = screen.findViewById(R.id.listConsumptionPoint);
        assertEquals(2, points.getAdapter().getCount());
        assertTrue(rowText(points, 0), rowText(points, 0).contains("Shelf A"));

        points.performItemClick(null, 0, points.getAdapter().getItemId(0));
        started(screen, DeliveryProductActivity.class);
        // Shelf A, the first row, becomes the current consumption point; its id 13011 is used by
        // the next test.
        assertEquals(13011L, RouteAssistantApp.getCurrentConsumptionPointID());
    }

    @Test
    public void confirmAllConfirmsThePlannedQuantities() {
        RouteAssistantApp.setCurrentDeliveryPointID(STORE_ROOM);
        RouteAssistantApp.setCurrentConsumptionPointID(13011);
        DeliveryProductActivity screen = open(DeliveryProductActivity.class, new Intent());
        assertEquals(1, ((ListView) screen.findViewById(R.id.listDelivPickProducts)).getAdapter().getCount());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.action_confirmAll).isEnabled());

        shadowOf(screen).clickMenuItem(R.id.action_confirmAll);
        TransactionDTO confirmed = transactions(400).get(0);
        // Confirm all writes the planned 5 into both long4 and long5 of the type 400 row.
        assertEquals(5L, (long) confirmed.getLong4());
        assertEquals(5L, (long) confirmed.getLong5());
        // Shelf B is still to do: back to the consumption points
        assertTrue(screen.isFinishing());
    }

    @Test
    public void quantitiesAreCountedWithPlusAndMinus() {
        RouteAssistantApp.setCurrentDeliveryPointID(STORE_ROOM);
        RouteAssistantApp.setCurrentConsumptionPointID(13012);
        // The position extra picks the first product row of consumption point 13012.
        EnterPickedUpDeliverQtyActivity screen = open(EnterPickedUpDeliverQtyActivity.class, new Intent().putExtra("position", 0));
        EditText delivered = screen.findViewById(R.id.editDeliveredQty);
        EditText pickedUp = screen.findViewById(R.id.editPickedUpQty);
        assertEquals("3", delivered.getText().toString());
        assertEquals("3", pickedUp.getText().toString());

        screen.findViewById(R.id.btnPlusDeliveredQty).performClick();
        screen.findViewById(R.id.btnMinusPickedUpQty).performClick();
        screen.findViewById(R.id.btnMinusPickedUpQty).performClick();
        screen.findViewById(R.id.btnNext).performClick();

        TransactionDTO counted = transactions(400).get(0);
        // Starting from 3 and 3, one plus on delivered gives 4 and two minuses on picked up give
        // 1. Next saves them with status 1.
        assertEquals(4L, (long) counted.getLong4());
        assertEquals(1L, (long) counted.getLong5());
        assertEquals(1, (int) counted.getStatus());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScannedGarmentIsDeliveredAsExpected() {
        DeliveryScanSingleReadActivity screen = open(DeliveryScanSingleReadActivity.class, new Intent());
        RecyclerView garments = screen.findViewById(R.id.garmentDeliveryList);
        assertEquals(1, garments.getAdapter().getItemCount());
        // One row with 2 left to scan: the following test scans two codes to finish it.
        assertEquals("2", ((TextView) screen.findViewById(R.id.txtCircleLeftToBeScanned)).getText().toString());

        ((EditText) screen.findViewById(R.id.etIDCode)).setText("G0000001\n");
        waitFor(() -> transactions(808).size() == 1);
        TransactionDTO scan = transactions(808).get(0);
        assertEquals("G0000001", scan.getString1());
        assertEquals(0L, (long) scan.getLong2());
        waitFor(() -> "G0000001".equals(((TextView) screen.findViewById(R.id.txtLastScannedIDValue)).getText().toString()));
    }

    /** Scanning as many garments as the row is due ticks the row off. */
    @Test
    public void aRowScannedUpToItsDueQuantityIsTicked() {
        DeliveryScanSingleReadActivity screen = open(DeliveryScanSingleReadActivity.class, new Intent());
        RecyclerView garments = screen.findViewById(R.id.garmentDeliveryList);
        for (String code : new String[] {"G0000001", "G0000002"}) {
            ((EditText) screen.findViewById(R.id.etIDCode)).setText(code + "\n");
            // Waits until the scan's result message is shown before letting the time pass for the
            // next code.
            waitFor(() -> screen.findViewById(R.id.msgScanningLayout).getVisibility() == View.VISIBLE);
            // the scan's result shows for two seconds, then the field takes the next code
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        View row = garments.getLayoutManager().findViewByPosition(0);
        // Both scans counted on the first row, and reaching its due quantity shows the tick.
        assertEquals("2", ((TextView) row.findViewById(R.id.txtScanned)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivTick).getVisibility());
    }
}
