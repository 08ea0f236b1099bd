/*
 * Each test starts logged in over REST at route 5001, stop 6001, through @Before, and then drives
 * the product-list, new-products and billing screens. These screens pass the chosen contract and
 * contract product through RouteAssistantApp's current state, and the tests set or read that state
 * around each tap. The started screens are taken from the intents the previous screen started. The
 * loop test walks through every new product on the "see all" list, saves each one on the billing
 * screen its intent names, and counts the transactions of type 500 that result.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.additionalproducts.BM1DeliveredActivity;
import abs.ra.activity.contract.additionalproducts.BM4SalesActivity;
import abs.ra.activity.contract.additionalproducts.NewProductsActivity;
import abs.ra.activity.contract.additionalproducts.NewProductsAdapter;
import abs.ra.activity.contract.additionalproducts.SelectProductListActivity;
import abs.ra.dao.TransactionDTO;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Additional products of customer 1001 at stop 6001: its two product lists, the new products of a
 * list, every billing screen BM1 to BM4 and the contract maximum (QMG) check.
 */
@RunWith(RobolectricTestRunner.class)
public class AdditionalProductsJobTest extends LoggedInAtStopSupport {

    @Before
    public void atTheBakery() throws Exception {
        logInOverRest();
        atStop(5001, 6001);
    }

    @Test
    public void aProductListOpensItsNewProducts() {
        SelectProductListActivity screen = open(SelectProductListActivity.class, new Intent());
        RecyclerView lists = screen.findViewById(R.id.listProductLists);
        // There are three rows: row 1 opens list 13100 alone, and row 0 passes both contract ids,
        // 13100 and 3201, in the "contractIds" extra.
        assertEquals(3, lists.getAdapter().getItemCount());

        touchRow(lists, 1, false);
        started(screen, NewProductsActivity.class);
        assertEquals(13100L, RouteAssistantApp.getCurrentContractId());
        touchRow(lists, 0, false);
        assertEquals("13100,3201", started(screen, NewProductsActivity.class).getStringExtra("contractIds"));
    }

    @Test
    public void aTappedNewProductShowsItsDetailsAndOpensItsBillingScreen() {
        RouteAssistantApp.setCurrentContract(13100L);
        NewProductsActivity screen = open(NewProductsActivity.class, new Intent());
        RecyclerView products = screen.findViewById(R.id.listNewProducts);
        NewProductsAdapter adapter = (NewProductsAdapter) products.getAdapter();
        assertEquals(10, adapter.getItemCount());
        int sold = 0;
        // The product is found by its id, so the test does not depend on the order of the rows; if
        // 13106 is missing, the loop runs past the end of the adapter.
        while (adapter.getItem(sold).getId() != 13106L) {
            sold++;
        }

        touchRow(products, sold, false);
        assertTrue(((TextView) screen.findViewById(R.id.txtRSProdCodeDesc)).getText().toString().contains("SH01"));
        assertEquals("Extra services", ((TextView) screen.findViewById(R.id.valueRSList)).getText().toString());
        // Select starts the billing screen for the tapped product, which here is BM4, and leaves
        // 13106 as the current contract product.
        screen.findViewById(R.id.btnSelect).performClick();
        started(screen, BM4SalesActivity.class);
        assertEquals(13106L, RouteAssistantApp.getCurrentContractProductId());
    }

    /** Adds the products of both lists, each on its own billing screen, until none is left to add. */
    @Test
    public void everyBillingScreenSavesTheNewProduct() {
        Set<Long> savedScreens = new HashSet<>();
        // The loop counts down from the first size of the list; every pass reopens the list and
        // expects one row fewer, so each saved product must drop off the list, and row 0 is always
        // the next product to add.
        for (int left = listOfAll().getAdapter().getItemCount(); left > 0; left--) {
            RecyclerView list = listOfAll();
            assertEquals(left, list.getAdapter().getItemCount());
            NewProductsActivity products = (NewProductsActivity) list.getContext();
            touchRow(list, 0, false);
            products.findViewById(R.id.btnSelect).performClick();
            Intent billing = shadowOf(products).getNextStartedActivity();
            // The new transaction is expected at the end of the list, at index saved.
            int saved = transactions(500).size();

            // The billing intent is passed on, so the screen receives the extras set by the
            // new-products screen.
            fillAndSave(open(activityClass(billing), billing), R.id.action_saveProduct);

            // The billing screen's class name is the message, so a failure names the screen that
            // did not save.
            assertEquals(billing.getComponent().getShortClassName(), saved + 1, transactions(500).size());
            TransactionDTO transaction = transactions(500).get(saved);
            // long1 must hold the product that Select made current; the long2 values are collected
            // so the final check can count how many distinct ones occurred.
            assertEquals(RouteAssistantApp.getCurrentContractProductId(), (long) transaction.getLong1());
            savedScreens.add(transaction.getLong2());
        }
        assertEquals(11, savedScreens.size());
    }

    /** The new products of every list ("see all"). */
    private static RecyclerView listOfAll() {
        // Every call opens a new screen, so the row count reflects the products saved by the
        // earlier passes.
        RouteAssistantApp.setCurrentContract(-999L);
        return open(NewProductsActivity.class, new Intent().putExtra("contractIds", "13100,3201")).findViewById(R.id.listNewProducts);
    }

    @Test
    public void aBillingScreenHeadsWithTheProductCodeAndDescription() {
        RouteAssistantApp.setCurrentContractProduct(3211L);
        BM1DeliveredActivity screen = open(BM1DeliveredActivity.class, new Intent());
        // The text is trimmed, so spaces around the code and description do not matter.
        assertEquals("MT01 Floor mat", ((TextView) screen.findViewById(R.id.txtProductDesc)).getText().toString().trim());
    }

    @Test
    public void aCirculatingInventoryOverTheContractMaximumIsRefused() {
        RouteAssistantApp.setCurrentContractProduct(3211L);
        RouteAssistantApp.setCurrentCustomerProductId(-1L);
        BM1DeliveredActivity screen = open(BM1DeliveredActivity.class, new Intent());
        EditText circulating = screen.findViewById(R.id.editCirculatingInv);
        // The field is focused, 25 is typed, and focus then moves to the billing quantity; the
        // test expects a warning that names 20, after which the field is reset to 0.
        circulating.requestFocus();
        circulating.setText("25");
        screen.findViewById(R.id.editBillingQty).requestFocus();

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(warning).getMessage().toString().contains("20"));
        assertEquals("0", circulating.getText().toString());
    }
}
