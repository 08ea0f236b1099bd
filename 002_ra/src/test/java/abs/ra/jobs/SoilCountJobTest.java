/*
 * Drives the soil count screens at stop 6001 under Robolectric: the product list built from the
 * soil ticket lines and the per-product entry screen with previous and next. openSoilCount arrives
 * at the stop with the download set up and opens the product list through button 18; openEntry
 * opens the first line. Every assertion on stored counts goes through counts, which reads type 403
 * transactions keyed by ticket line, so each test sees what moving between products or saving has
 * written.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.soilcount.SoilCountEntryActivity;
import abs.ra.activity.soilcount.SoilCountProductActivity;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Soil count at stop 6001, whose soil ticket has floor mats (inventory 10) and, added here, work
 * shirts (inventory 20); the deviation warning is off so that counts go through without questions.
 */
@RunWith(RobolectricTestRunner.class)
public class SoilCountJobTest extends GarmentScreensSupport {

    /**
     * The flag decides whether the ruin and lost fields are offered; the other two settings are
     * fixed for every test.
     */
    private SoilCountProductActivity openSoilCount(boolean soilCountLoss) throws Exception {
        StopActionsActivity actions = arriveAt(5001, 6001, download -> {
            config(download, "RAS", "true");
            config(download, "SOILDEVIATIONPERCENTAGE", "0");
            config(download, "SOILCOUNTLOSS", String.valueOf(soilCountLoss));
            // The added ticket line has ID 12601, the key counts later uses for the work shirt.
            stop(download, 6001).getAsJsonArray("STLL").add(JsonParser.parseString(
                    "{\"ID\": 12601, \"IN\": 20, \"AS\": false, \"PI\": 101, \"SI\": 203, \"FI\": 302}"));
        });
        // Code 18 is the soil count button, which the screen map in StopActionsJobTest ties to
        // SoilCountProductActivity.
        return open(SoilCountProductActivity.class, tapAction(actions, 18));
    }

    private static SoilCountEntryActivity openEntry(SoilCountProductActivity products) {
        // Row 0 is the floor mat line, as the entry tests expect.
        clickRow(products.findViewById(R.id.listSoilCountProducts), 0);
        return next(products, SoilCountEntryActivity.class);
    }

    /**
     * Works for EditText as well, since it is a TextView, and gives "" for an empty field.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The soil count transactions (403) by soil ticket line. */
    private static Map<Long, TransactionDTO> counts() {
        // Scans all transactions rather than querying by type; a second 403 row for the same line
        // would replace the first in the map.
        Map<Long, TransactionDTO> counts = new HashMap<>();
        for (TransactionDTO t : DatabaseHelper.getInstance().getTransactionDBManager().queryForAll()) {
            if (t.getType() == 403) {
                counts.put(t.getLong1(), t);
            }
        }
        return counts;
    }

    @Test
    public void productListShowsTheSoilTicketLines() throws Exception {
        SoilCountProductActivity products = openSoilCount(false);
        // Two rows: the floor mat line from the download and the work shirt line added in
        // openSoilCount.
        assertEquals(2, ((ListView) products.findViewById(R.id.listSoilCountProducts)).getAdapter().getCount());
        // With soil count loss off, the ruin column stays hidden.
        assertEquals(View.GONE, products.findViewById(R.id.txtRuin).getVisibility());
    }

    @Test
    public void entryPerProductWithPreviousAndNext() throws Exception {
        SoilCountEntryActivity entry = openEntry(openSoilCount(false));
        assertEquals("Floor mat", text(entry, R.id.txtProdDescription));
        ((EditText) entry.findViewById(R.id.editSoilCountQty)).setText("8");
        // Moving on stores the typed count: after next and previous both lines have a transaction,
        // the shirt's 15 stored when previous was tapped.
        tap(entry.findViewById(R.id.btnNext));
        assertEquals("Work shirt", text(entry, R.id.txtProdDescription));
        ((EditText) entry.findViewById(R.id.editSoilCountQty)).setText("15");
        tap(entry.findViewById(R.id.btnPrevious));
        assertEquals("Floor mat", text(entry, R.id.txtProdDescription));
        // Going back shows the stored count again, not an empty field.
        assertEquals("8", text(entry, R.id.editSoilCountQty));

        Map<Long, TransactionDTO> counts = counts();
        // 6401 is the floor mat line and 12601 the shirt line; long2 holds the soil quantity.
        assertEquals(8, counts.get(6401L).getLong2().intValue());
        assertEquals(15, counts.get(12601L).getLong2().intValue());
    }

    @Test
    public void ruinAndLostWhenSoilCountLossIsOn() throws Exception {
        SoilCountProductActivity products = openSoilCount(true);
        // With soil count loss on, the ruin column is shown.
        assertEquals(View.VISIBLE, products.findViewById(R.id.txtRuin).getVisibility());
        SoilCountEntryActivity entry = openEntry(products);
        ((EditText) entry.findViewById(R.id.editSoilCountQty)).setText("5");
        ((EditText) entry.findViewById(R.id.editRuinCountQty)).setText("1");
        ((EditText) entry.findViewById(R.id.editLostCountQty)).setText("2");
        shadowOf(entry).clickMenuItem(R.id.action_save);

        // The save keeps the three quantities apart: soil in long2, ruin in long3, lost in long4.
        TransactionDTO count = counts().get(6401L);
        assertEquals(5, count.getLong2().intValue());
        assertEquals(1, count.getLong3().intValue());
        assertEquals(2, count.getLong4().intValue());
        // Saving moves on to another screen.
        assertTrue(shadowOf(entry).getNextStartedActivity() != null);
    }

    /** The driver counts 8 floor mats, goes on and back, clears the count and goes on and back again: the count stays empty. */
    @Test
    public void aClearedCountStaysClearedAfterNextAndPrevious() throws Exception {
        SoilCountEntryActivity entry = openEntry(openSoilCount(false));
        ((EditText) entry.findViewById(R.id.editSoilCountQty)).setText("8");
        tap(entry.findViewById(R.id.btnNext));
        tap(entry.findViewById(R.id.btnPrevious));
        assertEquals("8", text(entry, R.id.editSoilCountQty));
        ((EditText) entry.findViewById(R.id.editSoilCountQty)).setText("");
        tap(entry.findViewById(R.id.btnNext));
        tap(entry.findViewById(R.id.btnPrevious));

        assertEquals("Floor mat", text(entry, R.id.txtProdDescription));
        assertEquals("", text(entry, R.id.editSoilCountQty));
        assertTrue(counts().get(6401L) == null);
    }
}
