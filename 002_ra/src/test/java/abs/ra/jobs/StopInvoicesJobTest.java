/*
 * Exercises the invoices reached through the adjust tile of the stop actions screen, with the RAS
 * setting on in each back office download. Helpers chain the screens: details arrives at a stop
 * and follows the invoices screen straight on to its invoice details, lines opens the invoice
 * lines from there, and click taps a list row. The tests check totals and line values, filter
 * lines through the search action view, and save adjustments and credits. They then read back the
 * stored transactions of types 701 and 707, and one test departs with auto-sync and checks the
 * JSON that the back office received.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.InvoiceDetailsActivity;
import abs.ra.activity.InvoiceLineAdjustmentActivity;
import abs.ra.activity.InvoiceLineDetailsActivity;
import abs.ra.activity.InvoiceLinesActivity;
import abs.ra.activity.InvoiceLinesPerWearerActivity;
import abs.ra.activity.InvoicesActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.StopActionsButton;
import abs.ra.activity.WearerFullCreditActivity;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.TransactionDTO;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Consumer;

/** Invoices of the stop (the adjust tile): list, details, lines, adjustments and credits. */
@RunWith(RobolectricTestRunner.class)
public class StopInvoicesJobTest extends StopActionsSupport {

    /** A back office with the route assistant settlement module. */
    private static final Consumer<JsonObject> RAS = download -> config(download, "RAS", "true");

    /**
     * Reads a TextView's text as a String; an id that is not a TextView fails with
     * ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The details of the stop's only invoice, which the invoices screen opens at once. */
    private InvoiceDetailsActivity details(long stop, Consumer<JsonObject> edit) throws Exception {
        StopActionsActivity actions = arriveAt(stop, edit);
        tap(actions, StopActionsButton.BTN_ADJUST);
        // Calls next twice because the invoices screen itself starts the details of the stop's
        // only invoice, so no row is tapped here.
        return next(next(actions, InvoicesActivity.class), InvoiceDetailsActivity.class);
    }

    private static InvoiceLinesActivity lines(InvoiceDetailsActivity details) {
        details.findViewById(R.id.btnInvDetViewLines).performClick();
        return next(details, InvoiceLinesActivity.class);
    }

    private static void click(ListView list, int position) {
        // Unlike tap, the click passes a freshly rendered row view along with the position and the
        // adapter's id for that row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void listShowsTheStopsInvoicesAndOpensTheirDetails() throws Exception {
        StopActionsActivity actions = arriveAt(6004, RAS);
        tap(actions, StopActionsButton.BTN_ADJUST);
        InvoicesActivity invoices = next(actions, InvoicesActivity.class);
        ListView list = invoices.findViewById(R.id.listInvoices);
        assertEquals(3, list.getAdapter().getCount());
        // Stop 6004 lists three invoices, and the payable total reads 85.00.
        assertEquals("85.00", text(invoices, R.id.valPayTotal));
        int row = 0;
        // Advances row by row until a rendered row's texts contain 11003.
        while (!shown(list.getAdapter().getView(row, null, list)).contains("11003")) {
            row++;
        }
        click(list, row);
        InvoiceDetailsActivity details = next(invoices, InvoiceDetailsActivity.class);
        assertEquals("11003", text(details, R.id.txtInvDetInvNr));
        // The details repeat the invoice number and show an adjusted total of 30.00 for that
        // invoice.
        assertEquals("30.00", text(details, R.id.txtInvDetAdjustedTotal));
    }

    @Test
    public void linesSearchFiltersTheInvoiceLines() throws Exception {
        InvoiceLinesActivity lines = lines(details(6002, RAS));
        ListView list = lines.findViewById(R.id.listInvoicelines);
        assertEquals(3, list.getAdapter().getCount());
        // menuItem reads the item straight from the window's options panel, so its search view can
        // be expanded without tapping the item.
        MenuItem search = menuItem(lines, R.id.action_seach);
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(R.id.actvSearch)).setText("trousers");
        // waitFor polls until exactly one line remains instead of asserting right after setText;
        // that line must be the work trousers.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(shown(list.getAdapter().getView(0, null, list)).contains("Work trousers"));
    }

    @Test
    public void lineDetailsAndAdjustmentSaveAnAdjustmentTransaction() throws Exception {
        InvoiceLinesActivity lines = lines(details(6002, RAS));
        click(lines.findViewById(R.id.listInvoicelines), 0);
        InvoiceLineDetailsActivity line = next(lines, InvoiceLineDetailsActivity.class);
        // Row 0 is the work shirt line, and txtValuePrebQty shows 5 for it.
        assertTrue(text(line, R.id.txtInvLineDetailsProductName).endsWith("Work shirt"));
        assertEquals("5", text(line, R.id.txtValuePrebQty));

        menu(line, R.id.action_adjustInvoiceLine);
        InvoiceLineAdjustmentActivity adjustment = next(line, InvoiceLineAdjustmentActivity.class);
        ((EditText) adjustment.findViewById(R.id.adjustmentQty)).setText("-2");
        // Entering -2 makes the screen show an amount of -3.00 before anything is saved.
        assertEquals("-3.00", text(adjustment, R.id.adjustmentAmount));
        menu(adjustment, R.id.action_saveAdjustment);

        // The type 701 transaction keeps the quantity -2 in Long1, the amount -3.0 in Double1, and
        // reason code DMG, although no reason was chosen on the screen.
        TransactionDTO adjusted = saved(701).get(0);
        assertEquals(-2L, (long) adjusted.getLong1());
        assertEquals(-3.0, adjusted.getDouble1(), 0.001);
        assertEquals("DMG", adjusted.getReasonCodeDTO().getCode());
    }

    /** Departing with auto-sync uploads the adjustment with the ids of its invoice and of its line. */
    @Test
    public void adjustmentUploadedAtDepartCarriesItsInvoiceAndLine() throws Exception {
        // RAS and PDAAUTOSYNCSTOP are joined with andThen, so both settings land in the same
        // download and departing starts an upload without any further step.
        StopActionsActivity actions = arriveAt(6002, RAS.andThen(download -> config(download, "PDAAUTOSYNCSTOP", "true")));
        tap(actions, StopActionsButton.BTN_ADJUST);
        InvoiceLinesActivity lines = lines(next(next(actions, InvoicesActivity.class), InvoiceDetailsActivity.class));
        // The third row is adjusted by -1, and its stored transaction is kept so its ids can be
        // compared with the upload.
        click(lines.findViewById(R.id.listInvoicelines), 2);
        InvoiceLineDetailsActivity line = next(lines, InvoiceLineDetailsActivity.class);
        menu(line, R.id.action_adjustInvoiceLine);
        InvoiceLineAdjustmentActivity adjustment = next(line, InvoiceLineAdjustmentActivity.class);
        ((EditText) adjustment.findViewById(R.id.adjustmentQty)).setText("-1");
        menu(adjustment, R.id.action_saveAdjustment);
        TransactionDTO adjusted = saved(701).get(0);

        // Depart is pressed on the stop actions screen that arriveAt returned.
        actions.findViewById(R.id.btnDepart).performClick();
        // the app ends its upload once the back office answered
        waitFor(() -> !server.getUploadedTransactions().isEmpty() && !RouteAssistantApp.isUploadWithAutosyncInProgress());
        // Picks the first uploaded transaction of type 701; get throws NoSuchElementException if
        // none was sent. Its ivdID and ildID must equal the ids of the invoice and the line on the
        // stored transaction.
        JsonObject uploaded = server.getUploadedTransactions().stream().filter(t -> t.get("type").getAsInt() == 701).findFirst().get();
        assertEquals(adjusted.getInvoiceDTO().getId(), uploaded.get("ivdID").getAsLong());
        assertEquals(adjusted.getInvoiceLineDTO().getId(), uploaded.get("ildID").getAsLong());
    }

    /** Re-opening a saved adjustment whose second reason was chosen and saving it again keeps that reason. */
    @Test
    public void reopenedAdjustmentKeepsItsChosenReasonOnSave() throws Exception {
        // secondCreditReason adds SHT as a second reason for type 701 to the download before the
        // stop is reached.
        InvoiceLinesActivity lines = lines(details(6002, RAS.andThen(StopInvoicesJobTest::secondCreditReason)));
        click(lines.findViewById(R.id.listInvoicelines), 0);
        InvoiceLineDetailsActivity line = next(lines, InvoiceLineDetailsActivity.class);
        menu(line, R.id.action_adjustInvoiceLine);
        InvoiceLineAdjustmentActivity adjustment = next(line, InvoiceLineAdjustmentActivity.class);
        ((EditText) adjustment.findViewById(R.id.adjustmentQty)).setText("-2");
        ((Spinner) adjustment.findViewById(R.id.cmbReasonCode)).setSelection(1);
        // Spinner selection callbacks run through the main looper, so idling before save makes the
        // chosen second reason take effect.
        shadowOf(Looper.getMainLooper()).idle();
        menu(adjustment, R.id.action_saveAdjustment);
        assertEquals("SHT", saved(701).get(0).getReasonCodeDTO().getCode());

        // Selects the adjust item again on the same line screen and saves without changes. The
        // saved adjustment must be updated in place, leaving one type 701 transaction that still
        // has SHT.
        menu(line, R.id.action_adjustInvoiceLine);
        InvoiceLineAdjustmentActivity again = next(line, InvoiceLineAdjustmentActivity.class);
        menu(again, R.id.action_saveAdjustment);
        assertEquals(1, saved(701).size());
        assertEquals("SHT", saved(701).get(0).getReasonCodeDTO().getCode());
    }

    /** Adds a second billing reason for credits (701), after Damaged. */
    private static void secondCreditReason(JsonObject download) {
        // Deep copies the first reason so the new entry carries every field of an existing one
        // while that entry stays unchanged; ID, CO and DE are then overwritten.
        JsonObject reason = download.getAsJsonArray("ReasonCodesList").get(0).getAsJsonObject().deepCopy();
        reason.addProperty("ID", 506);
        reason.addProperty("CO", "SHT");
        reason.addProperty("DE", "Short delivered");
        download.getAsJsonArray("ReasonCodesList").add(reason);
        // The link entry ties reason 506 to type 701, with SN set to 2.
        JsonObject link = new JsonObject();
        link.addProperty("TI", 701);
        link.addProperty("SN", 2);
        link.addProperty("RI", 506);
        download.getAsJsonArray("transTypeReasonList").add(link);
    }

    @Test
    public void creditInFullCreditsTheWholeInvoice() throws Exception {
        InvoiceDetailsActivity details = details(6001, RAS);
        // Crediting the whole invoice asks for confirmation in a dialog fragment; btnYes accepts
        // it, and waitFor polls until the adjusted total reads 0.00.
        menu(details, R.id.action_creditAll);
        dialogView(details).findViewById(R.id.btnYes).performClick();
        waitFor(() -> "0.00".equals(text(details, R.id.txtInvDetAdjustedTotal)));

        // The credit is stored as a type 707 transaction on invoice 7001 with reason code DMG.
        TransactionDTO credit = saved(707).get(0);
        assertEquals(7001L, (long) credit.getInvoiceID());
        assertEquals("DMG", credit.getReasonCodeDTO().getCode());
    }

    @Test
    public void linesPerWearerAndWearerFullCreditCreditEachLineOfTheWearer() throws Exception {
        // With RAWEARERINVOICESUMMARY at "2", the loop walks rows until it finds one whose line is
        // wearer-summarized and belongs to wearer number 1.
        InvoiceLinesActivity lines = lines(details(6002, RAS.andThen(d -> config(d, "RAWEARERINVOICESUMMARY", "2"))));
        ListView list = lines.findViewById(R.id.listInvoicelines);
        ListAdapter adapter = list.getAdapter();
        int row = 0;
        while (!((InvoiceLineDTO) adapter.getItem(row)).isWearerSummarized() || ((InvoiceLineDTO) adapter.getItem(row)).getWearerNumber() != 1) {
            row++;
        }
        click(list, row);
        InvoiceLinesPerWearerActivity wearerLines = next(lines, InvoiceLinesPerWearerActivity.class);
        // That wearer has two lines on its own screen.
        assertEquals(2, ((ListView) wearerLines.findViewById(R.id.listInvoicelines)).getAdapter().getCount());

        menu(wearerLines, R.id.action_adjustAll);
        WearerFullCreditActivity credit = next(wearerLines, WearerFullCreditActivity.class);
        // The full credit screen shows 38.50 as the amount to be credited for those lines.
        assertEquals("38.50", text(credit, R.id.txtToBeCreditedAmount));
        menu(credit, R.id.action_save);

        // Saving writes one type 701 transaction per line of the wearer, each with -5 in Long1.
        List<TransactionDTO> credited = saved(701);
        assertEquals(2, credited.size());
        assertEquals(-5L, (long) credited.get(0).getLong1());
        assertEquals(-5L, (long) credited.get(1).getLong1());
    }
}
