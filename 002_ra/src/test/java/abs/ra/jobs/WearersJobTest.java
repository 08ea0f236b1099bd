/*
 * Drives the wearer screens of stop 6002 and checks what they write to the database. Each screen
 * is reached as a user would reach it: openWearers arrives at the stop and taps action 11,
 * openInventory then taps wearer 12, and openLine taps one of that wearer's lines. Each step
 * passes an optional edit of the stop's JSON data down to arriveAt, and the no-argument overloads
 * pass null. After a save, the tests read back wearers by full name, wearer 12's inventory lines
 * and transactions of one type. Saves that ask about returned items are answered with scan later
 * before anything is checked.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.AddWearerProductActivity;
import abs.ra.activity.ExchangeSizeActivity;
import abs.ra.activity.ExchangeStyleActivity;
import abs.ra.activity.ReplaceWearerInventoryActivity;
import abs.ra.activity.SelectProductActivity;
import abs.ra.activity.SelectSizeActivity;
import abs.ra.activity.SelectWearerInvSizesActivity;
import abs.ra.activity.ViewWearerProductActivity;
import abs.ra.activity.WearerActivity;
import abs.ra.activity.WearerIncreaseInventoryActivity;
import abs.ra.activity.WearerInventoryActivity;
import abs.ra.activity.WearersActivity;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Wearers and their garments, from the stop actions screen of stop 6002 (customer 1002); the jobs work on wearer 12. */
@RunWith(RobolectricTestRunner.class)
public class WearersJobTest extends GarmentScreensSupport {

    private WearersActivity openWearers() throws Exception {
        return openWearers(null);
    }

    private WearersActivity openWearers(Consumer<JsonObject> edit) throws Exception {
        // The stop actions screen that arriveAt returns is tapped at action 11, which opens the
        // wearers list. The edit hook lets a test change the stop's JSON data, such as its
        // configList, gradeList, customersList or transTypeReasonList.
        return open(WearersActivity.class, tapAction(arriveAt(5001, 6002, edit), 11));
    }

    /** Wearer 12's inventory, opened by a tap on the wearer in the list. */
    private WearerInventoryActivity openInventory() throws Exception {
        return openInventory(null);
    }

    private WearerInventoryActivity openInventory(Consumer<JsonObject> edit) throws Exception {
        WearersActivity wearers = openWearers(edit);
        // Picks the row whose wearer number is 12 and returns the inventory screen that the click
        // starts.
        clickRow(wearers.findViewById(R.id.listWearers), WearerDTO.class, w -> w.getWearerNumber() == 12);
        return next(wearers, WearerInventoryActivity.class);
    }

    /** The product screen of wearer 12's line of the given product code. */
    private ViewWearerProductActivity openLine(String productCode) throws Exception {
        return openLine(productCode, null);
    }

    private ViewWearerProductActivity openLine(String productCode, Consumer<JsonObject> edit) throws Exception {
        WearerInventoryActivity inventory = openInventory(edit);
        // Matches the line on its product code and returns the product screen that the click
        // starts.
        clickRow(inventory.findViewById(R.id.listWearerInventory), WearerInventoryDTO.class,
                wi -> wi.getProductDTO().getProductCode().equals(productCode));
        return next(inventory, ViewWearerProductActivity.class);
    }

    private static WearerDTO wearer(String fullName) {
        // Scans all wearers and returns the first whose full name equals the text, or null. A
        // caller's next call on a null result then fails when the save did not create or rename
        // the wearer.
        for (WearerDTO w : DatabaseHelper.getInstance().getWearerDBMgr().queryForAll()) {
            if (w.getFullName().equals(fullName)) {
                return w;
            }
        }
        return null;
    }

    private static List<WearerInventoryDTO> lines(WearerDTO wearer) {
        // Lines are fetched by the wearer's database id, not by its wearer number.
        return DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(wearer.getId());
    }

    private static List<TransactionDTO> transactions(int type) {
        // Collects every transaction of one type by scanning the whole table, in the order the
        // query returns them. Callers take get(0), which fails when no transaction of that type
        // was written. A negative type is matched as it is, as with -311 below.
        List<TransactionDTO> found = new ArrayList<>();
        for (TransactionDTO t : DatabaseHelper.getInstance().getTransactionDBManager().queryForAll()) {
            if (t.getType() == type) {
                found.add(t);
            }
        }
        return found;
    }

    /** Answers the reason code question "yes, scan the returned items later". */
    private static void answerScanLater(android.app.Activity screen) {
        // The increase, replace and exchange tests show this question after saving. Each of them
        // answers it right away, before checking the database.
        tap(shownDialog(screen).findViewById(R.id.btnReasonCodeReturnLater));
    }

    @Test
    public void wearersListShowsActiveCount() throws Exception {
        WearersActivity wearers = openWearers();
        // wearers 1 and 2 left (their date inactive has passed), wearers 12 and 13 are active
        assertEquals(4, ((ListView) wearers.findViewById(R.id.listWearers)).getAdapter().getCount());
        // The count shows only the active wearers, 2 of the 4 listed.
        assertEquals("2", ((TextView) wearers.findViewById(R.id.txtNrOfWearers)).getText().toString());
    }

    @Test
    public void addWearerChoosingSizesOfItsFunction() throws Exception {
        WearersActivity wearers = openWearers();
        shadowOf(wearers).clickMenuItem(R.id.action_add_wearer);
        WearerActivity add = next(wearers, WearerActivity.class);
        ((EditText) add.findViewById(R.id.txtWearerFirstName)).setText("Ann");
        ((EditText) add.findViewById(R.id.txtWearerLastName)).setText("Lee");
        // Takes the first function with a positive id, passing over any entry with id 0 or less.
        select(add.findViewById(R.id.cmbWearerFunction), f -> ((WearerFunctionDTO) f).getId() > 0);
        tap(add.findViewById(R.id.btnWearerAddProduct));

        // nextKept returns the sizes screen's controller so its lifecycle can be driven. After a
        // size is chosen, pause and resume run on it, as a return from the size picker would,
        // before save is clicked.
        ActivityController<SelectWearerInvSizesActivity> sizes = nextKept(add, SelectWearerInvSizesActivity.class);
        clickRow(sizes.get().findViewById(R.id.listSelectSizes), 0);
        SelectSizeActivity size = next(sizes.get(), SelectSizeActivity.class);
        clickRow(size.findViewById(R.id.listSizesToPick), SizeDTO.class, s -> s.getSizeDescription().equals("L"));
        sizes.pause().resume();
        shadowOf(sizes.get()).clickMenuItem(R.id.action_selectsizes_save);

        WearerDTO ann = wearer("Ann Lee");
        assertTrue(ann.isActiveYN());
        // A new wearer is stored active, with a type 300 transaction and reason 505, and has the
        // one line chosen: SH01 in size L.
        assertEquals(300, ann.getTransaction().getType().intValue());
        assertEquals(505, ann.getTransaction().getReasonCodeDTO().getReasonCodeID());
        List<WearerInventoryDTO> annLines = lines(ann);
        assertEquals(1, annLines.size());
        assertEquals("SH01", annLines.get(0).getProductDTO().getProductCode());
        assertEquals("L", annLines.get(0).getSizeDTO().getSizeDescription());
    }

    @Test
    public void modifyWearerSavesTheEdit() throws Exception {
        WearerInventoryActivity inventory = openInventory();
        shadowOf(inventory).clickMenuItem(R.id.action_modify_wearer);
        WearerActivity modify = next(inventory, WearerActivity.class);
        ((EditText) modify.findViewById(R.id.txtWearerLastName)).setText("Wearer Twelve Jr");
        shadowOf(modify).clickMenuItem(R.id.action_wearerSave);

        WearerDTO edited = wearer("Wearer Twelve Jr");
        assertEquals(311, edited.getTransaction().getType().intValue());
        assertEquals("Wearer Twelve", transactions(-311).get(0).getString1());
    }

    @Test
    public void makeAlikeCopiesTheInventoryWithChosenSizes() throws Exception {
        WearerInventoryActivity inventory = openInventory();
        shadowOf(inventory).clickMenuItem(R.id.action_make_a_like);
        WearerActivity alike = next(inventory, WearerActivity.class);
        ((EditText) alike.findViewById(R.id.txtWearerFirstName)).setText("Bo");
        ((EditText) alike.findViewById(R.id.txtWearerLastName)).setText("Alike");
        tap(alike.findViewById(R.id.btnWearerAddProduct));

        ActivityController<SelectWearerInvSizesActivity> sizes = nextKept(alike, SelectWearerInvSizesActivity.class);
        ListView list = sizes.get().findViewById(R.id.listSelectSizes);
        // The copy offers one row per line of wearer 12, two here. The loop picks the first size
        // for each row and runs the same pause and resume after each pick.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            clickRow(list, i);
            SelectSizeActivity size = next(sizes.get(), SelectSizeActivity.class);
            clickRow(size.findViewById(R.id.listSizesToPick), 0);
            sizes.pause().resume();
        }
        shadowOf(sizes.get()).clickMenuItem(R.id.action_selectsizes_save);

        WearerDTO bo = wearer("Bo Alike");
        assertTrue(bo.isActiveYN());
        assertEquals(2, lines(bo).size());
        // Both copied lines are written, and the first carries a type 300 transaction.
        assertEquals(300, lines(bo).get(0).getTransaction().getType().intValue());
    }

    @Test
    public void wearerInventoryListsTheLines() throws Exception {
        WearerInventoryActivity inventory = openInventory();
        assertEquals("Wearer Twelve", ((TextView) inventory.findViewById(R.id.txtWearerName)).getText().toString());
        // Wearer 12 has two inventory lines before any test adds one.
        assertEquals(2, ((ListView) inventory.findViewById(R.id.listWearerInventory)).getAdapter().getCount());
    }

    @Test
    public void viewProductLineShowsItsDetails() throws Exception {
        ViewWearerProductActivity line = openLine("SH01");
        assertEquals("Work shirt", ((TextView) line.findViewById(R.id.txtWearerProdDescription)).getText().toString());
        // The SH01 line of wearer 12 is size M with a maximum of 11. The exchange and increase
        // tests below start from these values.
        assertEquals("M", ((TextView) line.findViewById(R.id.wearerProductSize)).getText().toString());
        assertEquals("On hanger", ((TextView) line.findViewById(R.id.wearerProductFinMethod)).getText().toString());
        assertEquals("11", ((TextView) line.findViewById(R.id.wearerProdMaxInv)).getText().toString());
    }

    /** The add product screen for a work shirt in size S, from the inventory's add button. */
    private static AddWearerProductActivity addShirtInSizeS(WearerInventoryActivity inventory) {
        // Walks through add, product SH01 and size S in that order. Each click starts the next
        // screen, which is read with next.
        tap(inventory.findViewById(R.id.btnAddProduct));
        SelectProductActivity products = next(inventory, SelectProductActivity.class);
        clickRow(products.findViewById(R.id.listWearerProducts), ProductDTO.class, p -> p.getProductCode().equals("SH01"));
        SelectSizeActivity size = next(products, SelectSizeActivity.class);
        clickRow(size.findViewById(R.id.listSizesToPick), SizeDTO.class, s -> s.getSizeDescription().equals("S"));
        return next(size, AddWearerProductActivity.class);
    }

    @Test
    public void addProductWithSizeFinishingEmblemGradeAndReason() throws Exception {
        AddWearerProductActivity add = addShirtInSizeS(openInventory());
        // Each spinner is set to the entry with the given id, and the saved transaction must carry
        // those same ids.
        select(add.findViewById(R.id.spinnerAddWearerProductFinMethod), f -> ((FinishingMethodDTO) f).getID() == 302);
        select(add.findViewById(R.id.spinnerAddWearerProductEmblTemplate), e -> ((EmblemTemplateDTO) e).getId() == 2601);
        select(add.findViewById(R.id.spinnerAddWearerProductGrade), g -> ((GradeDTO) g).getId() == 402);
        ((EditText) add.findViewById(R.id.editAddWearerProductMaxInv)).setText("5");
        shadowOf(add).clickMenuItem(R.id.action_saveWearerProduct);

        TransactionDTO added = transactions(302).get(0);
        assertEquals(505, added.getReasonCodeDTO().getReasonCodeID());
        // The chosen ids land in the transaction: finishing method 302 in long5, emblem template
        // 2601 in long6 and grade 402 in double3, with 201 in long4 and reason 505. The line count
        // of wearer 12 grows from 2 to 3.
        assertEquals(201, added.getLong4().longValue());
        assertEquals(302, added.getLong5().longValue());
        assertEquals(2601, added.getLong6().longValue());
        assertEquals(402, added.getDouble3().longValue());
        assertEquals(5, added.getWearerInvDto().getMaxInv());
        assertEquals(3, lines(wearer("Wearer Twelve")).size());
    }

    /** Without the changes per week setting, the field stays empty and only the maximum is typed. */
    @Test
    public void addProductWithOnlyTheMaximumTyped() throws Exception {
        // Gson's asList gives a live view of the array, so removeIf drops the
        // CHANGESWEEKRELATEDTOMAX entry from configList itself.
        AddWearerProductActivity add = addShirtInSizeS(openInventory(d -> d.getAsJsonArray("configList").asList()
                .removeIf(c -> c.getAsJsonObject().get("PN").getAsString().equals("CHANGESWEEKRELATEDTOMAX"))));
        ((EditText) add.findViewById(R.id.editAddWearerProductMaxInv)).setText("5");
        shadowOf(add).clickMenuItem(R.id.action_saveWearerProduct);

        // With only the maximum typed, 5 is still saved as the maximum and the line is still
        // added.
        assertEquals(5, transactions(302).get(0).getWearerInvDto().getMaxInv());
        assertEquals(3, lines(wearer("Wearer Twelve")).size());
    }

    /** Marking the stop undeliverable takes back the added product, not the line opened last. */
    @Test
    public void undeliverableStopTakesBackTheAddedProduct() throws Exception {
        AddWearerProductActivity add = addShirtInSizeS(openInventory());
        ((EditText) add.findViewById(R.id.editAddWearerProductMaxInv)).setText("5");
        shadowOf(add).clickMenuItem(R.id.action_saveWearerProduct);
        // Reopening the inventory with an empty intent and clicking TR01 makes that line the one
        // opened last. The check below can then tell the added line apart from the last opened
        // one.
        WearerInventoryActivity inventory = open(WearerInventoryActivity.class, new android.content.Intent());
        clickRow(inventory.findViewById(R.id.listWearerInventory), WearerInventoryDTO.class,
                wi -> wi.getProductDTO().getProductCode().equals("TR01"));
        RouteScreensSupport.markUndeliverable(6002);

        List<WearerInventoryDTO> left = lines(wearer("Wearer Twelve"));
        // Of the 3 lines after the add, 2 remain, and TR01 is still one of them.
        assertEquals(2, left.size());
        assertTrue(left.stream().anyMatch(wi -> wi.getProductDTO().getProductCode().equals("TR01")));
    }

    @Test
    public void exchangeSizeAddsTheNewSize() throws Exception {
        ViewWearerProductActivity line = openLine("SH01");
        tap(line.findViewById(R.id.btnWearerProdSizeExchange));
        SelectSizeActivity size = next(line, SelectSizeActivity.class);
        clickRow(size.findViewById(R.id.listSizesToPick), SizeDTO.class, s -> s.getSizeDescription().equals("L"));
        ExchangeSizeActivity exchange = next(size, ExchangeSizeActivity.class);
        shadowOf(exchange).clickMenuItem(R.id.action_save);
        answerScanLater(exchange);

        boolean large = false;
        for (WearerInventoryDTO wi : lines(wearer("Wearer Twelve"))) {
            // The flag is ORed over all lines, so any one line with SH01 in size L and a type 305
            // transaction passes. The null check covers lines that have no transaction.
            large |= wi.getSizeDTO().getSizeDescription().equals("L") && wi.getProductDTO().getProductCode().equals("SH01")
                    && wi.getTransaction() != null && wi.getTransaction().getType() == 305;
        }
        assertTrue(large);
    }

    @Test
    public void exchangeStyleAddsTheNewProduct() throws Exception {
        ViewWearerProductActivity line = openLine("SH01");
        tap(line.findViewById(R.id.btnWearerProdStyleExchange));
        SelectProductActivity products = next(line, SelectProductActivity.class);
        clickRow(products.findViewById(R.id.listWearerProducts), ProductDTO.class, p -> p.getProductCode().equals("TR01"));
        // Picking another product shows a dialog, and its btnY is tapped to go on to the style
        // exchange.
        tap(shownDialog(products).findViewById(R.id.btnY));
        ExchangeStyleActivity exchange = next(products, ExchangeStyleActivity.class);
        ((EditText) exchange.findViewById(R.id.editExchangeStyleMaxInv)).setText("11");
        shadowOf(exchange).clickMenuItem(R.id.action_saveExchangeStyle);
        answerScanLater(exchange);

        boolean trousersM = false;
        for (WearerInventoryDTO wi : lines(wearer("Wearer Twelve"))) {
            // The TR01 line is expected in size M, the size of the SH01 line, with a type 304
            // transaction.
            trousersM |= wi.getProductDTO().getProductCode().equals("TR01") && wi.getSizeDTO().getSizeDescription().equals("M")
                    && wi.getTransaction() != null && wi.getTransaction().getType() == 304;
        }
        assertTrue(trousersM);
    }

    @Test
    public void replaceWithReasonCode() throws Exception {
        ViewWearerProductActivity line = openLine("SH01");
        tap(line.findViewById(R.id.btnWearerProductReplaceCompleteInv));
        ReplaceWearerInventoryActivity replace = next(line, ReplaceWearerInventoryActivity.class);
        // The replace screen shows the line's grade as code and description.
        assertEquals("USED - Used", ((TextView) replace.findViewById(R.id.txtGradeReplaceComplete)).getText().toString());
        shadowOf(replace).clickMenuItem(R.id.action_saveReplace);
        answerScanLater(replace);

        TransactionDTO replaced = transactions(312).get(0);
        assertEquals(501, replaced.getReasonCodeDTO().getReasonCodeID());
        // The type 312 transaction carries reason 501 and the id 12501 of the replaced line.
        assertEquals(12501, replaced.getWearerInvID().longValue());
    }

    /** The increase screen that the line's increase/decrease button opens. */
    private static WearerIncreaseInventoryActivity increase(ViewWearerProductActivity line) {
        // The same button opens this screen for both increases and decreases.
        tap(line.findViewById(R.id.wearerProdbtnIncreaseDec));
        return next(line, WearerIncreaseInventoryActivity.class);
    }

    @Test
    public void increaseInventory() throws Exception {
        ViewWearerProductActivity line = openLine("SH01");
        WearerIncreaseInventoryActivity increase = increase(line);
        ((EditText) increase.findViewById(R.id.editIncreaseInvMax)).setText("13");
        shadowOf(increase).clickMenuItem(R.id.action_save);
        answerScanLater(increase);

        TransactionDTO increased = transactions(307).get(0);
        // The maximum goes from 11 to 13. The type 307 transaction keeps the old maximum 11 in
        // long6, and the line row itself now holds 13.
        assertEquals(11, increased.getLong6().intValue());
        assertEquals(13, DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(increased.getWearerInvDto().getId()).getMaxInv());
    }

    /** Raising the maximum picks the extra order reason, whose first issue grade becomes the default grade. */
    @Test
    public void increaseDefaultsToTheFirstIssueGradeOfTheReason() throws Exception {
        ViewWearerProductActivity line = openLine("SH01");
        WearerIncreaseInventoryActivity increase = increase(line);
        ((EditText) increase.findViewById(R.id.editIncreaseInvMax)).setText("13");
        // Lets queued main-thread work run before the spinners are read.
        idle();

        // The reason spinner ends on 505 and the grade spinner on 401.
        assertEquals(505, ((ReasonCodeDTO) ((Spinner) increase.findViewById(R.id.spinnerIncreaseInvReason)).getSelectedItem()).getReasonCodeID());
        assertEquals(401, ((GradeDTO) ((Spinner) increase.findViewById(R.id.spinnerGrade)).getSelectedItem()).getId());
    }

    /** With no grades downloaded (and so none on the customer), an increase is saved without a grade. */
    @Test
    public void increaseWithoutGradesIsSaved() throws Exception {
        ViewWearerProductActivity line = openLine("SH01", d -> {
            // JsonObject.add replaces gradeList with an empty array. The three grade members are
            // then removed from the second entry of customersList.
            d.add("gradeList", new JsonArray());
            for (String grade : new String[] {"FDG", "FIG", "NIG"}) {
                d.getAsJsonArray("customersList").get(1).getAsJsonObject().remove(grade);
            }
        });
        WearerIncreaseInventoryActivity increase = increase(line);
        ((EditText) increase.findViewById(R.id.editIncreaseInvMax)).setText("13");
        shadowOf(increase).clickMenuItem(R.id.action_save);
        answerScanLater(increase);

        // The save still records the increase, with the old maximum 11 in long6.
        assertEquals(11, transactions(307).get(0).getLong6().intValue());
    }

    /** After a linked change of the maximum and unlinking, typing the changes per week keeps the chosen reason. */
    @Test
    public void typingTheChangesAfterUnlinkingKeepsTheChosenReason() throws Exception {
        // Adds an entry with TI 307, SN 2 and RI 503 to transTypeReasonList, so that reason 503
        // can be chosen on the increase screen.
        ViewWearerProductActivity line = openLine("SH01", d -> d.getAsJsonArray("transTypeReasonList")
                .add(JsonParser.parseString("{\"TI\": 307, \"SN\": 2, \"RI\": 503}")));
        WearerIncreaseInventoryActivity increase = increase(line);
        EditText changes = increase.findViewById(R.id.editIncreaseInvChanges);
        EditText max = increase.findViewById(R.id.editIncreaseInvMax);
        // The first tap links the two fields, so typing 13 with the maximum focused fills the
        // changes field with 6. The second tap unlinks them.
        tap(increase.findViewById(R.id.btnIncreaseInvLink));
        max.requestFocus();
        max.setText("13");
        assertEquals("6", changes.getText().toString());
        tap(increase.findViewById(R.id.btnIncreaseInvLink));
        Spinner reason = increase.findViewById(R.id.spinnerIncreaseInvReason);
        select(reason, r -> ((ReasonCodeDTO) r).getReasonCodeID() == 503);
        // Focus goes to each field before its text changes, as with a user typing there. The
        // reason chosen by hand must survive the changes being typed.
        changes.requestFocus();
        changes.setText("5");
        idle();

        assertEquals(503, ((ReasonCodeDTO) reason.getSelectedItem()).getReasonCodeID());
    }

    @Test
    public void lossReplacementOrdersTheLostItems() throws Exception {
        ViewWearerProductActivity line = openLine("SH01");
        tap(line.findViewById(R.id.btnReplaceLoss));
        // Idling the main looper lets the dialog fragment be added before it is fetched as the
        // activity's first fragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment loss = (DialogFragment) ((FragmentActivity) line).getSupportFragmentManager().getFragments().get(0);
        Dialog dialog = loss.getDialog();
        ((EditText) dialog.findViewById(R.id.editLoss)).setText("2");
        tap(dialog.findViewById(R.id.btnLossOk));

        TransactionDTO replaced = transactions(313).get(0);
        // The lost count 2 is in long1 with reason 504, and the line's own transaction becomes the
        // same type 313.
        assertEquals(2, replaced.getLong1().intValue());
        assertEquals(504, replaced.getReasonCodeDTO().getReasonCodeID());
        assertEquals(313, DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(replaced.getWearerInvDto().getId())
                .getTransaction().getType().intValue());
    }

    @Test
    public void undoPendingIncrease() throws Exception {
        ViewWearerProductActivity line = openLine("SH01");
        WearerIncreaseInventoryActivity increase = increase(line);
        ((EditText) increase.findViewById(R.id.editIncreaseInvMax)).setText("13");
        shadowOf(increase).clickMenuItem(R.id.action_save);
        answerScanLater(increase);

        // back on the wearer's inventory
        WearerInventoryActivity inventory = open(WearerInventoryActivity.class, new android.content.Intent());
        ListView list = inventory.findViewById(R.id.listWearerInventory);
        // Long-clicks every SH01 row by calling the list's listener directly, with no row view.
        // The question that follows is then confirmed with btnY.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((WearerInventoryDTO) list.getAdapter().getItem(i)).getProductDTO().getProductCode().equals("SH01")) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, list.getAdapter().getItemId(i));
            }
        }
        tap(shownDialog(inventory).findViewById(R.id.btnY));

        // Undo deletes the pending type 307 transaction, puts the maximum back to 11 and clears
        // the line's transaction. The line is read through the app's current wearer inventory id.
        assertTrue(transactions(307).isEmpty());
        WearerInventoryDTO shirt = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
        assertEquals(11, shirt.getMaxInv());
        assertNull(shirt.getTransaction());
    }
}
