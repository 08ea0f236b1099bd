/*
 * Drives the settlement and financial-details screens of a stop end to end under Robolectric, one
 * test per flow. Each test arrives at a stop with a back-office download that the SETTLE consumer,
 * and sometimes a further consumer chained with andThen, adjusts. It then clicks through the
 * screens and checks the transactions saved for the stop. The helpers settle and settlement join
 * the stop's invoice list to a saved transaction, so each settle step ends in a lookup by invoice
 * id.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.activity.FinancialDetailsActivity;
import abs.ra.activity.InvoicesActivity;
import abs.ra.activity.LastStatementActivity;
import abs.ra.activity.OpenInvoicesActivity;
import abs.ra.activity.SettleActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.StopActionsButton;
import abs.ra.activity.emailinvoices.MarkOtherInvoicesActivity;
import abs.ra.dao.TransactionDTO;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

/** Settling the stop's invoices and the customer's financial details. */
@RunWith(RobolectricTestRunner.class)
public class StopSettleJobTest extends StopActionsSupport {

    /** A back office with the settlement module, stop 6004 needing neither signature nor full payment. */
    private static final Consumer<JsonObject> SETTLE = download -> {
        config(download, "RAS", "true");
        // Both lines go through stop(download, 6004), so they edit the same stop entry of the
        // download.
        stop(download, 6004).addProperty("POD", false);
        stop(download, 6004).getAsJsonObject("SD").addProperty("SR", false);
    };

    private static String text(Activity screen, int id) {
        // Throws ClassCastException if the view under id is not a TextView, and
        // NullPointerException if the screen has no such view.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the settle screen of the given invoice from the stop's list of invoices to settle. */
    private static SettleActivity settle(InvoicesActivity invoices, String number) {
        ListView list = invoices.findViewById(R.id.listInvoices);
        // Rows are built from the adapter with getView rather than read from the list's children,
        // so no layout pass is needed to find a row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shown(list.getAdapter().getView(i, null, list)).contains(number)) {
                // The click goes through the list's item-click listener with the adapter's item
                // id, as a tap on that row would; the settle screen is then taken from the started
                // intent by next.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return next(invoices, SettleActivity.class);
            }
        }
        // Fails the test rather than returning null, so a missing invoice shows up as a clear
        // assertion message.
        throw new AssertionError(number + " not listed");
    }

    private static TransactionDTO settlement(long invoice) throws Exception {
        // findFirst().get() throws NoSuchElementException when no saved transaction carries this
        // invoice id, so a missing settlement also fails the test.
        return saved(700).stream().filter(t -> t.getInvoiceID() == invoice).findFirst().get();
    }

    @Test
    public void paymentsByCardCashAndChequeSettleTheInvoices() throws Exception {
        // CCP is added on top of SETTLE; only this test sets it, and it comes before the card
        // payment below.
        StopActionsActivity actions = arriveAt(6004, SETTLE.andThen(download -> stop(download, 6004).addProperty("CCP", 20250610)));
        tap(actions, StopActionsButton.BTN_SETTLE);
        InvoicesActivity invoices = next(actions, InvoicesActivity.class);

        SettleActivity card = settle(invoices, "9003");
        // Cash is chosen first and card second, so the assertion checks what switching to card
        // leaves in the collected amount: "0.00".
        card.findViewById(R.id.rbSettleCash).performClick();
        card.findViewById(R.id.rbSettleCreditCard).performClick();
        assertEquals("0.00", text(card, R.id.editSettleAmountCollected));
        card.findViewById(R.id.btnSettleOk).performClick();
        assertEquals(0.0, settlement(7003).getDouble2(), 0.001);

        // Each OK goes back to the invoice list, which is taken from the previous settle screen
        // before picking the next invoice.
        SettleActivity cash = settle(next(card, InvoicesActivity.class), "11003");
        cash.findViewById(R.id.rbSettleCash).performClick();
        ((EditText) cash.findViewById(R.id.editSettleAmountCollected)).setText("30");
        cash.findViewById(R.id.btnSettleOk).performClick();
        assertEquals(30.0, settlement(11003).getDouble2(), 0.001);
        // A cash settlement leaves the second string empty; the cheque case below stores its
        // cheque number there.
        assertNull(settlement(11003).getString2());

        SettleActivity cheque = settle(next(cash, InvoicesActivity.class), "11004");
        cheque.findViewById(R.id.rbSettleCheck).performClick();
        ((EditText) cheque.findViewById(R.id.editSettleAmountCollected)).setText("15");
        // With a cheque and an amount but no cheque number, OK stays disabled until
        // editSettleCheckNo is filled in.
        assertFalse(cheque.findViewById(R.id.btnSettleOk).isEnabled());
        ((EditText) cheque.findViewById(R.id.editSettleCheckNo)).setText("CHQ-1");
        cheque.findViewById(R.id.btnSettleOk).performClick();
        assertEquals("CHQ-1", settlement(11004).getString2());
        // Once the last listed invoice is settled, the next screen started is the stop actions
        // screen, not the invoice list.
        assertEquals(StopActionsActivity.class.getName(), shadowOf(cheque).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void surplusConfirmedByPaymentCompletionIsMarkedOnOtherOpenInvoices() throws Exception {
        // PCC set to 2 on the second routeList entry makes the app ask for payment completion;
        // LAUNDRYCODE is also set for this flow.
        StopActionsActivity actions = arriveAt(6004, SETTLE.andThen(download -> {
            config(download, "LAUNDRYCODE", "CUS");
            download.getAsJsonArray("routeList").get(1).getAsJsonObject().addProperty("PCC", 2);
        }));
        tap(actions, StopActionsButton.BTN_SETTLE);
        SettleActivity settle = settle(next(actions, InvoicesActivity.class), "11003");
        settle.findViewById(R.id.rbSettleCash).performClick();
        ((EditText) settle.findViewById(R.id.editSettleAmountCollected)).setText("42");
        settle.findViewById(R.id.btnMarkOtherInvoices).performClick();
        // The completion dialog asks for the amount again, and 42 typed here matches the 42
        // collected, so it is accepted.
        View completion = dialogView(settle);
        ((EditText) completion.findViewById(R.id.editAmountCollected)).setText("42");
        completion.findViewById(R.id.btnConfirmAmount).performClick();

        // The mark screen is started for a result, so its intent is taken from the settle screen
        // and opened by hand.
        Intent markIntent = shadowOf(settle).getNextStartedActivityForResult().intent;
        MarkOtherInvoicesActivity mark = open(MarkOtherInvoicesActivity.class, markIntent);
        // Of the 42 collected, the test expects 12.00 to be offered for other open invoices;
        // applying it saves a 752 transaction carrying 12.0.
        assertEquals("12.00", text(mark, R.id.txtAppliedAmount));
        mark.findViewById(R.id.btnApplyInvoices).performClick();
        TransactionDTO applied = saved(752).get(0);
        assertEquals(12.0, applied.getDouble1(), 0.001);
        mark.onBackPressed();
        // Hands the mark screen's result back to the settle screen by hand, with request code 1,
        // before OK is pressed.
        shadowOf(settle).receiveResult(markIntent, 1, shadowOf(mark).getResultIntent());

        settle.findViewById(R.id.btnSettleOk).performClick();
        // The settlement still records the full 42 collected, not 42 less the 12 applied
        // elsewhere.
        assertEquals(42.0, settlement(11003).getDouble2(), 0.001);
    }

    @Test
    public void paymentCompletionWithADifferentAmountClearsTheCollectedAmount() throws Exception {
        StopActionsActivity actions = arriveAt(6004, SETTLE.andThen(download ->
                download.getAsJsonArray("routeList").get(1).getAsJsonObject().addProperty("PCC", 2)));
        tap(actions, StopActionsButton.BTN_SETTLE);
        SettleActivity settle = settle(next(actions, InvoicesActivity.class), "11003");
        EditText amount = settle.findViewById(R.id.editSettleAmountCollected);
        amount.setText("30");
        // With PCC set to 2, DONE on the amount opens the completion dialog that follows.
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        View completion = dialogView(settle);
        ((EditText) completion.findViewById(R.id.editAmountCollected)).setText("3");
        // Confirming 3 against the 30 typed is a mismatch, so a verification toast is shown, the
        // amount is cleared and OK stays disabled.
        completion.findViewById(R.id.btnConfirmAmount).performClick();
        assertEquals(settle.getString(R.string.msgPaymentVerification), ShadowToast.getTextOfLatestToast());
        assertEquals("", amount.getText().toString());
        assertFalse(settle.findViewById(R.id.btnSettleOk).isEnabled());
    }

    /** The driver clears the collected amount and taps DONE: no question comes up and OK stays disabled. */
    @Test
    public void doneOnAnEmptyCollectedAmountAsksNothingAndKeepsOkDisabled() throws Exception {
        StopActionsActivity actions = arriveAt(6004, SETTLE);
        tap(actions, StopActionsButton.BTN_SETTLE);
        SettleActivity settle = settle(next(actions, InvoicesActivity.class), "11003");
        EditText amount = settle.findViewById(R.id.editSettleAmountCollected);
        amount.setText("");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling the main looper runs any posted work, so a dialog fragment that had been
        // scheduled would be present for the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settle.getFragmentManager().getFragments().isEmpty());
        assertEquals("", amount.getText().toString());
        assertFalse(settle.findViewById(R.id.btnSettleOk).isEnabled());
    }

    private FinancialDetailsActivity financialDetails() throws Exception {
        // Uses stop 6001 with only RAS switched on, unlike the settle tests above, which use stop
        // 6004.
        StopActionsActivity actions = arriveAt(6001, download -> config(download, "RAS", "true"));
        tap(actions, StopActionsButton.BTN_FINANCIAL_DETAILS);
        return next(actions, FinancialDetailsActivity.class);
    }

    @Test
    public void financialDetailsShowTheBalanceAndOpenTheOpenInvoices() throws Exception {
        FinancialDetailsActivity details = financialDetails();
        assertEquals("Example Bakery", text(details, R.id.txtCustomerName));
        // The open balance reads 25.00, while the open-invoices screen below totals 45.00 over its
        // single row.
        assertEquals("25.00", text(details, R.id.txtOpenBalanceAmount));
        details.findViewById(R.id.btnAllOpenInvoices).performClick();
        OpenInvoicesActivity open = next(details, OpenInvoicesActivity.class);
        assertEquals("45.00", text(open, R.id.txtTotalAmount));
        assertEquals(1, ((RecyclerView) open.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
        // the invoice contact's address, not the customer's own
        assertEquals("pat@example.com", text(open, R.id.txtEmail));
        assertEquals("Pat Example", text(open, R.id.txtInvoiceCP));
    }

    /** Sending a second checked invoice keeps the e-mail already queued for the first. */
    @Test
    public void sendingASecondInvoiceKeepsTheFirstOnesQueuedEmail() throws Exception {
        StopActionsActivity actions = arriveAt(6001, download -> {
            config(download, "RAS", "true");
            config(download, "EmailInvoicesYN", "true");
            // deepCopy gives a second invoice with its own JsonObject, so setting ID 3903 leaves
            // the first invoice unchanged and the list shows two rows.
            JsonObject second = download.getAsJsonArray("openInvoiceList").get(0).getAsJsonObject().deepCopy();
            second.addProperty("ID", 3903);
            download.getAsJsonArray("openInvoiceList").add(second);
        });
        tap(actions, StopActionsButton.BTN_FINANCIAL_DETAILS);
        FinancialDetailsActivity details = next(actions, FinancialDetailsActivity.class);
        details.findViewById(R.id.btnAllOpenInvoices).performClick();
        OpenInvoicesActivity open = next(details, OpenInvoicesActivity.class);
        for (int row = 0; row < 2; row++) {
            RecyclerView list = open.findViewById(R.id.my_recycler_view);
            // A RecyclerView has no child views until it is measured and laid out, so this is done
            // before each lookup; otherwise findViewByPosition returns null.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            // Each pass checks one row and sends it at once, so the second send happens while the
            // first one's e-mail is already saved.
            list.getLayoutManager().findViewByPosition(row).findViewById(R.id.chkInvoice).performClick();
            open.findViewById(R.id.btnEmail).performClick();
        }
        // Two saved 751 entries show that sending the second invoice did not replace the first.
        assertEquals(2, saved(751).size());
    }

    @Test
    public void lastStatementShowsTheStatementAndItsLines() throws Exception {
        FinancialDetailsActivity details = financialDetails();
        details.findViewById(R.id.btnLastStatement).performClick();
        LastStatementActivity statement = next(details, LastStatementActivity.class);
        assertEquals("7801", text(statement, R.id.txtStatementValue));
        assertEquals("70.00", text(statement, R.id.txtTotalAmount));
        // shown flattens the statement layout's text, and the check only needs both invoice lines
        // somewhere in it, in any order.
        String lines = shown((LinearLayout) statement.findViewById(R.id.layoutLastStatement));
        assertTrue(lines.contains("Invoice 8001") && lines.contains("Invoice 8002"));
    }
}
