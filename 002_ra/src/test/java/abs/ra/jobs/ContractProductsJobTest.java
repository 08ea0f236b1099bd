/*
 * Exercises the contract products of customer 1002 at stop 6002. Each test logs in, sits at the
 * stop and clears the current customer product. It then opens the product list, finds a row by its
 * plpc id and opens whichever billing screen the tap started. It changes fields or answers
 * dialogs, and saves or deletes through the options menu. Results are read back as transactions of
 * a given type and as the customer product rows themselves. Dialog fragments are found by their
 * title string as the tag, with the main looper run before and after each click.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.contractproducts.BM1DeliveredCPActivity;
import abs.ra.activity.contract.contractproducts.ContractProductsActivity;
import abs.ra.activity.contract.contractproducts.ContractProductsAdapter;
import abs.ra.activity.contract.contractproducts.ContractProductsDeliveryActivity;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Contract products of customer 1002 at stop 6002: the list, the details of a product (prices,
 * insurance, start date, quit), every CP billing screen, adding and editing a delivery, and undo.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractProductsJobTest extends LoggedInAtStopSupport {

    /** Roller towels, billed as delivered (BM1D) and delivered at the workshop rack. */
    private static final long MATS = 13021;

    @Before
    public void atTheGarage() throws Exception {
        logInOverRest();
        atStop(5001, 6002);
        // Clears the current customer product so that none is left over from an earlier test.
        // everyContractProductScreenSavesAChangedPrice checks that a tap sets it again.
        RouteAssistantApp.setCurrentCustomerProductId(-1L);
    }

    private static CustomerProductDTO product(long plpcId) {
        try {
            // Takes the first row with that plpc id; get(0) throws if there is none. The
            // SQLException is turned into an AssertionError so callers need no throws clause.
            return DatabaseHelper.getInstance().getCustProdDBMgr().queryForEq("plpc_id", plpcId).get(0);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a product in the contract products list and opens the screen it starts. */
    private static Activity tapProduct(ContractProductsActivity list, int position) {
        touchRow(list.findViewById(R.id.listContractProducts), position, false);
        // The screen class comes from the intent the tap started, so each product opens whichever
        // billing screen it is set up for.
        Intent intent = shadowOf(list).getNextStartedActivity();
        return open(activityClass(intent), intent);
    }

    private static int rowOf(ContractProductsActivity list, long plpcId) {
        ContractProductsAdapter products = (ContractProductsAdapter) ((RecyclerView) list.findViewById(R.id.listContractProducts)).getAdapter();
        // Rows are found by plpc id instead of a fixed position, so the tests do not depend on the
        // list's order.
        for (int i = 0; i < products.getItemCount(); i++) {
            if (products.getItem(i).getPlpc_id() == plpcId) {
                return i;
            }
        }
        throw new AssertionError("no row for " + plpcId);
    }

    /** The towels' details screen, opened from the list. */
    private static BM1DeliveredCPActivity mats() {
        ContractProductsActivity list = open(ContractProductsActivity.class, new Intent());
        // A new list is built on each call, so each call gives a freshly set-up details screen.
        return (BM1DeliveredCPActivity) tapProduct(list, rowOf(list, MATS));
    }

    private static void saveEnabled(Activity screen) {
        // The menu is prepared first so the save item's enabled state matches the edited fields.
        // The assert message names the screen class, so a failure in the loop test shows which
        // screen refused to save.
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(screen.getClass().getSimpleName(), shadowOf(screen).getOptionsMenu().findItem(R.id.action_saveProduct).isEnabled());
        shadowOf(screen).clickMenuItem(R.id.action_saveProduct);
    }

    private static void clickInDialog(Activity screen, int tag, int button) {
        // Runs the looper so the dialog fragment is attached and findable by tag. The second idle
        // lets the click's work finish before the test reads the database.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(screen.getString(tag));
        dialog.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDetailsShowPricesAndInsuranceAndSaveANewPriceFromANewStartDate() {
        BM1DeliveredCPActivity screen = mats();
        assertEquals("2.50", ((EditText) screen.findViewById(R.id.editRentalAmount)).getText().toString());
        assertEquals("30.00", ((EditText) screen.findViewById(R.id.editReplacementAmount)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutGarmentSetupProtection).getVisibility());
        assertEquals("1.50", ((EditText) screen.findViewById(R.id.editGSP)).getText().toString());

        LocalDate start = ABSDateUtils.getLocalDate().plusDays(7);
        screen.findViewById(R.id.btnSelectDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so a date in March (month value 3) is passed as 2.
        picker.updateDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.editReplacementAmount)).setText("25.00");
        saveEnabled(screen);

        // One type 504 row records the new start date, the old replacement price of 30 in double3
        // and the new 25 in double4. The product row itself now holds 25.
        TransactionDTO edit = transactions(504).get(0);
        assertEquals(ABSDateUtils.fromLocalDateToLong(start), (long) edit.getLongDate1());
        assertEquals(30.0, edit.getDouble3(), 0.001);
        assertEquals(25.0, edit.getDouble4(), 0.001);
        assertEquals(25.0, product(MATS).getReplacementPrice(), 0.001);
    }

    @Test
    public void aQuitProductEndsAtItsConsumptionPoint() {
        BM1DeliveredCPActivity screen = mats();
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.action_deleteProduct).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_deleteProduct);
        // The two dialogs come in order: first the return-all-inventory question, answered yes,
        // then the reason code confirmation.
        clickInDialog(screen, R.string.titleReturnAllInventoryOnQuit, R.id.btnY);
        clickInDialog(screen, R.string.txtPleaseSelectReasonCodeQuit, R.id.btnReasonCodeOk);

        // Quitting writes one type 501 and one type 506 transaction, and the details screen
        // closes.
        assertEquals(1, transactions(501).size());
        TransactionDTO quit = transactions(506).get(0);
        assertEquals(1302L, (long) quit.getLong1());
        assertEquals(0L, (long) quit.getLong11());
        assertTrue(screen.isFinishing());
    }

    /** Opens each of the customer's products (billing screens 1 to 11) from the list, changes a price and saves. */
    @Test
    public void everyContractProductScreenSavesAChangedPrice() {
        long[] products = {MATS, 13202, 13203, 13204, 13205, 13206, 13207, 13208, 13209, 13210, 13211};
        for (int i = 0; i < products.length; i++) {
            ContractProductsActivity list = open(ContractProductsActivity.class, new Intent());
            Activity screen = tapProduct(list, rowOf(list, products[i]));
            assertEquals(product(products[i]).getId(), RouteAssistantApp.getCurrentCustomerProductId());
            assertEquals(i + 1, product(products[i]).getBillingScreenId());
            for (int price : new int[]{R.id.editReplacementAmount, R.id.editRentalAmount, R.id.editWash, R.id.editSale}) {
                EditText field = screen.findViewById(price);
                // Screens show different price fields, so only the first visible, enabled one is
                // changed. The break keeps it to a single change per screen.
                if (field.isShown() && field.isEnabled()) {
                    field.setText("7.77");
                    break;
                }
            }
            saveEnabled(screen);
            // Each save adds exactly one type 504 row: after product i there are i + 1 rows, and
            // row i belongs to the current product.
            assertEquals(screen.getClass().getSimpleName(), i + 1, transactions(504).size());
            assertEquals(RouteAssistantApp.getCurrentCustomerProductId(), transactions(504).get(i).getCustomerProductDTO().getId());
        }
    }

    @Test
    public void aDeliveryIsAddedAtAnotherConsumptionPoint() {
        BM1DeliveredCPActivity screen = mats();
        screen.findViewById(R.id.btnAddConsumPoint).performClick();
        // The add button must have started the delivery screen, which is then opened with that
        // same intent.
        Intent add = started(screen, ContractProductsDeliveryActivity.class);
        ContractProductsDeliveryActivity delivery = open(ContractProductsDeliveryActivity.class, add);
        fillAndSave(delivery, R.id.action_saveProduct);

        TransactionDTO added = transactions(505).get(0);
        assertEquals(product(MATS).getId(), added.getCustomerProductDTO().getId());
        // The new delivery is a type 505 row tied to the towels' product, with long8 equal to 1.
        assertEquals(1L, (long) added.getLong8());
        assertTrue(delivery.isFinishing());
    }

    /** The delivery edit that tapping the towels' first consumption point opens. */
    private static ContractProductsDeliveryActivity editFirstConsumptionPoint() {
        BM1DeliveredCPActivity screen = mats();
        // Touching the first consumption point row starts the delivery screen in edit mode for
        // that point.
        touchRow(screen.findViewById(R.id.recyclerConsPoint), 0, false);
        return open(ContractProductsDeliveryActivity.class, started(screen, ContractProductsDeliveryActivity.class));
    }

    @Test
    public void theDeliveryOfAConsumptionPointIsEdited() {
        ContractProductsDeliveryActivity delivery = editFirstConsumptionPoint();
        fillAndSave(delivery, R.id.action_saveProduct);

        TransactionDTO changed = transactions(507).get(0);
        // Saving the edit writes a type 507 row with long2 1302 and long8 5.
        assertEquals(1302L, (long) changed.getLong2());
        assertEquals(5L, (long) changed.getLong8());
        assertTrue(delivery.isFinishing());
    }

    @Test
    public void undoRemovesWhatWasChangedOnAProduct() {
        BM1DeliveredCPActivity screen = mats();
        ((EditText) screen.findViewById(R.id.editRentalAmount)).setText("3.00");
        saveEnabled(screen);
        assertEquals(1, transactions(504).size());

        ContractProductsActivity list = open(ContractProductsActivity.class, new Intent());
        touchRow(list.findViewById(R.id.listContractProducts), rowOf(list, MATS), true);
        clickInDialog(list, R.string.msgAreyouSureCancelTransactionForProduct, R.id.btnY);

        assertTrue(transactions(504).isEmpty());
        // Undo removed the 504 row, and a freshly opened details screen shows the old rental price
        // of 2.50 again.
        assertEquals("2.50", ((EditText) mats().findViewById(R.id.editRentalAmount)).getText().toString());
    }

    /** The bakery's floor mat, held at 7 days, still offers its contract's 14 days. */
    @Test
    public void theRemainingFrequenciesOfAProductLeaveOutTheOneItHolds() throws Exception {
        // Switches to stop 6001 before reading product 3401 and its remaining frequencies.
        atStop(5001, 6001);
        List<RSContractProdDelFDTO> remaining = DatabaseHelper.getInstance().getContractProdDelFDBManager()
                .getRemainingContractProdDelF(product(3401), false);
        assertEquals(1, remaining.size());
        // Of the contract's frequencies, only 14 days is left, since the 7 the product holds is
        // left out.
        assertEquals(14, remaining.get(0).getDeliveryFrequency());
    }

    /** Clearing the workshop rack's first delivery day to 0, and nothing else, is saved as a change. */
    @Test
    public void aDeliveryDayClearedToZeroIsSaved() {
        ContractProductsDeliveryActivity delivery = editFirstConsumptionPoint();
        ViewGroup firstDay = (ViewGroup) ((ViewGroup) delivery.findViewById(R.id.layoutDeliveryDays)).getChildAt(0);
        ((EditText) firstDay.getChildAt(2)).setText("0");
        // Clicks save directly, without first checking that the save item is enabled.
        shadowOf(delivery).clickMenuItem(R.id.action_saveProduct);

        // Saving writes two type 507 rows; the first holds long6 1, long7 4 and long8 0.
        assertEquals(2, transactions(507).size());
        TransactionDTO cleared = transactions(507).get(0);
        assertEquals(1L, (long) cleared.getLong6());
        assertEquals(4L, (long) cleared.getLong7());
        assertEquals(0L, (long) cleared.getLong8());
    }
}
