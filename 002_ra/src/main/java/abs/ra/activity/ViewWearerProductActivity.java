/*
 * Shows one wearer inventory line for the current stop, customer and wearer, and decides which
 * actions on it the user may take. onCreate loads every record through DatabaseHelper, using the
 * IDs RouteAssistantApp keeps as current. It then enables or disables the buttons and attaches
 * their listeners. Each listener stores an app-wide transaction type before it opens a screen or
 * dialog, and the dialog callbacks read that type back, or read yesNoDialogCalledFrom, to pick the
 * next step. Quitting the line and saving an emblem template each write a transaction and update
 * the inventory inside one database transaction. onResume and the menu callbacks rely on the
 * fields onCreate loads, so they must run after it.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.dao.WearerInventoryModDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;
import abs.ra.fragment.LossReplacementDialog;
import abs.ra.fragment.MaxInvCheckDialog;
import abs.ra.fragment.MerchandiseBuyoutChargeDialog;
import abs.ra.fragment.QuestionReasonCodeDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.UIFactory;
import abs.ra.util.Utils;
import abs.ra.util.WearerUtils;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Implements the three dialog listener interfaces so that the reason-code, max-inventory and
 * yes/no dialogs report the user's choice back to this activity. The activity then continues the
 * flow that opened the dialog.
 */
public class ViewWearerProductActivity extends FragmentActivity
        implements QuestionReasonCodeDialog.QuestionReasonCodeDialogListener,
        MaxInvCheckDialog.MaxInvCheckDialogListener,
        QuestionYesNoDialog.QuestionYesNoDialogListener {

    private static final String TAG = ViewWearerProductActivity.class.getName();

    /**
     * Tag values for yesNoDialogCalledFrom. Two different flows open a QuestionYesNoDialog and
     * both land in the single actionYes callback, so the tag tells that callback which flow to
     * resume.
     */
    private static final int CALLED_FROM_CONFIRM_STYLESIZE_EXCHANGE = 0;
    private static final int CALLED_FROM_CONFIRM_NO_REPLACEMENTPRICE = 1;

    //Widgets
    private Button btnStyleExchange, btnSizeExchange, btnIncreaseDecrease,
            btnReplaceCompleteInventory;
    private Button btnReplaceLoss;

    /**
     * Filled only in onPrepareOptionsMenu, so both stay null until the options menu has been
     * prepared. onBackPressed and the spinner listener dereference them.
     */
    private MenuItem itemSaveEmblemTemplate, itemEmblemTemplate;
    private TableLayout modificationGroupTable;
    private StopDTO currentStop;
    private WearerInventoryDTO currentWearerInventory;
    private SizeDTO currentSize;
    private ProductDTO currentProduct;
    private FinishingMethodDTO currentFinishingMethod;
    private EmblemTemplateDTO currentEmblemTemplate;
    private CustomerDTO currentCustomer;
    private WearerDTO currentWearer;
    /**
     * When true, onCreate disables btnIncreaseDecrease, and addButtonListeners then attaches no
     * click listener to it.
     */
    private boolean enableIncreaseDecreaseButton;
    /**
     * Set by onOkReasonCodeDialog just before createQuitInventoryTransaction runs. The callable
     * inside that method reads this field rather than taking a parameter.
     */
    private ReasonCodeDTO quitProductReason;
    /**
     * True only when the last createQuitInventoryTransaction call committed its database
     * transaction.
     */
    private boolean quitInventorySaved;
    /**
     * Platform fragment manager, used to show MaxInvCheckDialog. The loss dialog uses the support
     * manager instead.
     */
    FragmentManager manager;
    private boolean hasUniqueGarments;
    private boolean isCustomerProductMBYO;

    /**
     * Used only as the Intent extra key under which the current product id is passed to
     * SelectProductActivity and SelectSizeActivity. It does not hold an id itself.
     */
    private String productID = "productID";
    private boolean hasMerchandiseBuyoutCharge;
    /**
     * Recomputed on every refreshData. When the buyout module is on, it is false when the customer
     * product is MBYO. onOptionsItemSelected reads it to decide which quit dialog to show.
     */
    private boolean existNonMBYO;

    private Spinner spinnerEmblemTemplate;
    /**
     * The entry last picked in the emblem spinner. setValuesOnModifyWITransaction writes its id
     * into long1 of the saved transaction.
     */
    private EmblemTemplateDTO selectedEmblemTemplate;
    private List<EmblemTemplateDTO> customerEmblemTemplateList;
    /**
     * Template recorded by an existing modify transaction for this customer and inventory. When
     * non-null, it becomes the spinner's current value and emblem editing stays disabled.
     */
    private EmblemTemplateDTO emblemTemplateIfTransactionExists;
    /**
     * True when the inventory already carries a type 314 transaction whose long1 is -1. This is
     * the shape setValuesOnModifyWITransaction produces when an entry with id -1 is saved.
     */
    private boolean hasModifyWITransForEmptyEmblem;
    /**
     * Loaded once in onCreate and read again by onPrepareOptionsMenu, so both places lock the same
     * set of actions.
     */
    private boolean isWearerInvInactiveOrHasTrans = false;
    /**
     * Set right after a yes/no dialog is shown. actionYes compares it with the CALLED_FROM
     * constants.
     */
    private int yesNoDialogCalledFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The whole setup sits in one try. Any exception, including one from a lookup that
        // returned null, is logged through RaLog, skips the rest of the setup and finishes the
        // activity.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_wearer_product_view);

            manager = getFragmentManager();

            //Set widgets
            TextView lblCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
            TextView lblAccountNo = (TextView) findViewById(R.id.txtAccountNoHeader);
            TextView lblWearerName = null;

            // Product
            TextView lblProductRow = null;

            TextView lblRemarks;
            btnStyleExchange = (Button) findViewById(R.id.btnWearerProdStyleExchange);
            btnSizeExchange = (Button) findViewById(R.id.btnWearerProdSizeExchange);
            btnIncreaseDecrease = (Button) findViewById(R.id.wearerProdbtnIncreaseDec);
            btnReplaceCompleteInventory = (Button) findViewById(R.id.btnWearerProductReplaceCompleteInv);
            btnReplaceLoss = (Button) findViewById(R.id.btnReplaceLoss);
            spinnerEmblemTemplate = (Spinner) findViewById(R.id.spinnerModifyEmblemTemplate);

            //Get current Customer and Wearer
            currentStop = DatabaseHelper.getInstance()
                    .getStopDbMgr()
                    .queryForId(RouteAssistantApp.getCurrentStopID());

            // The customer, wearer and stop are fetched by the current IDs stored in
            // RouteAssistantApp. Later code dereferences currentCustomer and currentStop without
            // checking for null.
            currentCustomer = DatabaseHelper.getInstance()
                    .getCustomerDBManager()
                    .queryForId(RouteAssistantApp.getCurrentCustomerID());

            currentWearer = DatabaseHelper.getInstance()
                    .getWearerDBMgr()
                    .queryForId(RouteAssistantApp.getCurrentWearerID());

            //Get current Wearer Inventory
            currentWearerInventory = DatabaseHelper.getInstance()
                    .getWearerInventoryDBMgr()
                    .queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
            // Product, size and finishing method come from the inventory record itself, not from
            // separate queries.
            currentProduct = currentWearerInventory
                    .getProductDTO();
            currentSize = currentWearerInventory.getSizeDTO();
            currentFinishingMethod =
                    currentWearerInventory.getFinishingMethodDTO();
            // Looked up before the spinner is built. refreshEmblemTemplateSpinner and
            // onPrepareOptionsMenu both depend on this value.
            emblemTemplateIfTransactionExists = DatabaseHelper.getInstance()
                    .getEmblemTemplateDBMgr()
                    .getEmblemTemplateForModifyWearerInventoryTransaction(
                            currentCustomer.getId(), currentWearerInventory.getId());
            // Example: an attached transaction with type 314 and long1 -1 gives true; the same
            // transaction with long1 7, or no transaction at all, gives false.
            hasModifyWITransForEmptyEmblem = currentWearerInventory.getTransaction() != null &&
                    currentWearerInventory.getTransaction().getType() == 314 &&
                    currentWearerInventory.getTransaction().getLong1() == -1L;

            //Get quitted wearer Inventory if exists
            isWearerInvInactiveOrHasTrans = DatabaseHelper.getInstance()
                    .getWearerInventoryDBMgr()
                    .isWearerInventoryInactiveOrHasATransactionDefined(currentWearerInventory.getId());

            // The buyout flag gates the MBYO row, the quit dialog choice and the zeroing of long9
            // and long10 in createQuitTransaction.
            hasMerchandiseBuyoutCharge = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE");
            isCustomerProductMBYO = DatabaseHelper.getInstance()
                    .getCustProdDBMgr()
                    .isCustomerProductMBYO(currentCustomer.getId(), currentProduct.getId());

            // Checked per customer and product. A true result disables the increase/decrease
            // button further down.
            enableIncreaseDecreaseButton = DatabaseHelper.getInstance()
                    .getCustProdDBMgr()
                    .enableIncreaseDecreaseBtn(currentCustomer.getId(), currentProduct.getId());

            // Both Replace Complete Inventory and Replace Loss require unique garments on this
            // inventory.
            hasUniqueGarments =
                    DatabaseHelper.getInstance()
                            .getWearerInventoryDBMgr()
                            .hasUniqueGarments(currentWearerInventory.getId());

            // Labels are filled only when both customer and wearer were found; otherwise the
            // header and detail views keep their layout defaults.
            if (currentCustomer != null && currentWearer != null) {
                lblCustomerName.setText(currentCustomer.getCustomerName());
                lblAccountNo.setText(String.valueOf(currentCustomer.getCustomerNumber()));
                lblWearerName = (TextView) findViewById(R.id.txtWearerProdNrAndName);
                lblWearerName.setText(
                            "" + currentWearer.getWearerNumber() + " " + currentWearer.getFullName());

                ((TextView) findViewById(R.id.txtWearerProdDescription)).setText(currentProduct.getProductDescription());
                ((TextView) findViewById(R.id.txtWearerProdWearerNr)).setText(currentProduct.getProductCode());
                ((TextView) findViewById(R.id.wearerProductSize)).setText(currentSize.getSizeDescription());
                ((TextView) findViewById(R.id.wearerProductFinMethod)).setText(currentFinishingMethod != null ? currentFinishingMethod.getFinishingMethodDescription() : "");

                // The emblem template spinner is built only when
                // Utils.isABSSoluteVersionGreaterThan(90403) holds. Otherwise its layout is left
                // as inflated.
                if (Utils.isABSSoluteVersionGreaterThan(90403)) {
                    refreshEmblemTemplateSpinner();
                }

                ((TextView) findViewById(R.id.wearerProdChanges)).setText(
                        "" + currentWearerInventory.getChangesPerWeek());
                ((TextView) findViewById(R.id.wearerProdMaxInv)).setText(
                        "" + currentWearerInventory.getMaxInv());
                lblProductRow = (TextView) findViewById(R.id.wearerProdCircInv);
                lblProductRow.setText(
                        "" + currentWearerInventory.getCircInv());

                // A null special grade hides the whole grade row instead of showing an empty
                // value.
                if (currentWearerInventory.getSpecialGrade() != null) {
                    TextView lblGrade = (TextView) findViewById(R.id.wearerProdGrade);
                    lblGrade.setText("" + currentWearerInventory.getSpecialGrade());
                } else {
                    LinearLayout layoutWearerProductViewGrade = (LinearLayout) findViewById(
                            R.id.layoutWearerProductViewGrade);
                    layoutWearerProductViewGrade.setVisibility(View.GONE);
                }

                // When items are already being returned, the circulating count is struck through
                // and the remainder is shown beside it. Example: circInv 5 and nowReturned 2 shows
                // a struck "5" and a "3".
                if (currentWearerInventory.getNowReturned() != 0) {
                    lblProductRow.setPaintFlags(
                            lblProductRow.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    TextView circInvToRtrn = (TextView) findViewById(
                            R.id.wearerProdCircInvToReturn);
                    circInvToRtrn.setVisibility(View.VISIBLE);
                    circInvToRtrn.setText(
                            String.valueOf(currentWearerInventory.getCircInv() -
                                    currentWearerInventory.getNowReturned()));
                }

                // With the buyout module, the row shows Y or N for the customer product. Without
                // it, the row is removed from the layout with GONE.
                if (hasMerchandiseBuyoutCharge) {
                    ((TextView) findViewById(R.id.wearerProdMBYO)).setText(isCustomerProductMBYO ? "Y" : "N");
                } else {
                    LinearLayout layoutMBYO = (LinearLayout) findViewById(
                            R.id.layoutWearerProductMBYO);
                    layoutMBYO.setVisibility(View.GONE);
                }

                // The quit date row appears only when dateInactive is on or before today's local
                // date, compared as ABSDateUtils longs. A future date hides the row.
                if (currentWearerInventory.getDateInactive() <= ABSDateUtils.getLocalDateLong()) {
                    ((TextView) findViewById(R.id.wearerProdQuitDate)).setText(
                            "" + ABSDateUtils.fromLongToLocalDate(
                                    currentWearerInventory.getDateInactive()));
                } else {
                    LinearLayout layoutViewWearerProductQuitLine = (LinearLayout) findViewById(
                            R.id.layoutViewWearerProductQuitDate);
                    layoutViewWearerProductQuitLine.setVisibility(View.GONE);
                }

                lblRemarks = (TextView) findViewById(R.id.txtWearerProdRemark);
                // The remark is shown as a disabled view, so it cannot be edited here.
                lblRemarks.setEnabled(false);
                lblRemarks.setText(currentWearerInventory.getRemark());
            }

            modificationGroupTable = (TableLayout) findViewById(R.id.modificationGroupTable);

            // This reduces to isWearerInvInactiveOrHasTrans, or not off-cycle with a stop access
            // mode of 3. Example: an active line with no transaction on a normal-cycle stop with
            // access mode 2 gives false, so the actions stay available.
            boolean mustChangeStatusOrIsInactiveOrTransactionDefined =
                    (!isWearerInvInactiveOrHasTrans &&
                            !RouteAssistantApp.isOffCycleMode() &&
                            currentStop.getAccessMode() == 3) ||
                            isWearerInvInactiveOrHasTrans;

            //Add button listeners if wearer is quited
            if (enableIncreaseDecreaseButton || mustChangeStatusOrIsInactiveOrTransactionDefined) {
                // Either flag locks the button. enableIncreaseDecreaseButton disables it on its
                // own, even when the line itself is not locked.
                btnIncreaseDecrease.setEnabled(false);
            }

            // When locked, the exchange buttons are disabled and addButtonListeners is skipped, so
            // no button on this screen gets a click listener.
            if (mustChangeStatusOrIsInactiveOrTransactionDefined) {
                btnSizeExchange.setEnabled(false);
                btnStyleExchange.setEnabled(false);
            } else {
                // Listeners are attached after the increase/decrease enabled state is set, because
                // addButtonListeners checks that state.
                addButtonListeners();
            }

            // Requires both an unlocked line and unique garments.
            btnReplaceCompleteInventory.setEnabled(
                    !mustChangeStatusOrIsInactiveOrTransactionDefined && hasUniqueGarments);

            // INVISIBLE keeps the button's space in the layout. Its enabled state and listener
            // from above are left unchanged.
            if (RouteAssistantApp.hasModule("AUSCUSTOM") ||
                    RouteAssistantApp.hasModule("UNFCUSTOM")) {
                btnReplaceCompleteInventory.setVisibility(View.INVISIBLE);
            }

            // The button appears only when the app allows loss replacement. It is enabled only if
            // the line is unlocked, isEnabledBtnReplaceLoss passes and garments are unique.
            if (RouteAssistantApp.isReplaceLossGarment()) {
                btnReplaceLoss.setVisibility(View.VISIBLE);
                btnReplaceLoss.setEnabled(
                        !mustChangeStatusOrIsInactiveOrTransactionDefined &&
                                isEnabledBtnReplaceLoss() &&
                                hasUniqueGarments);
            } else {
                btnReplaceLoss.setVisibility(View.GONE);
            }

            // Runs last, so an Intent carrying "fromReplacementDialog" overrides every enabled
            // state set above.
            if (getIntent().hasExtra("fromReplacementDialog")) {
                disableButtonsForReplacement();
            }

        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start WearerInventoryActivity", e);
            finish();
        }
    }

    /**
     * Disables every action button but leaves the listeners attached and the menu items untouched.
     */
    private void disableButtonsForReplacement() {
        btnStyleExchange.setEnabled(false);
        btnSizeExchange.setEnabled(false);
        btnIncreaseDecrease.setEnabled(false);
        btnReplaceCompleteInventory.setEnabled(false);
        btnReplaceLoss.setEnabled(false);
        btnIncreaseDecrease.setEnabled(false);
    }

    /**
     * Each listener stores the transaction type in RouteAssistantApp before continuing. The next
     * screen or dialog callback reads it from there, so this order must be kept.
     */
    private void addButtonListeners() {

        // Unlike size exchange, style exchange is not blocked by a product code conversion.
        btnStyleExchange.setOnClickListener((View view) -> {
            RouteAssistantApp.setCurrentTransactionType(304);
            startStyleSizeExchangeProcess();
        });

        btnSizeExchange.setOnClickListener((View view) -> {
            if (checkProductCodeConverted()) {
                return;
            }

            RouteAssistantApp.setCurrentTransactionType(305);
            startStyleSizeExchangeProcess();
        });

        // The listener is attached only if the button is still enabled at this point, which
        // happens only when enableIncreaseDecreaseButton was false.
        if (btnIncreaseDecrease.isEnabled()) {
            btnIncreaseDecrease.setOnClickListener((View view) -> {
                RouteAssistantApp
                        .setCurrentTransactionType(306);

                startActivity(new Intent(getApplicationContext(),
                        WearerIncreaseInventoryActivity.class));
            });
        }

        btnReplaceCompleteInventory.setOnClickListener((View view) -> {
            if (checkProductCodeConverted()) {
                return;
            }

            RouteAssistantApp.setCurrentTransactionType(312);
            startActivity(new Intent(getApplicationContext(),
                    ReplaceWearerInventoryActivity.class));
        });

        btnReplaceLoss.setOnClickListener((View view) -> {
            if (checkProductCodeConverted()) {
                return;
            }

            actionButtonLoss();
        });
    }

    /**
     * Looks up the product code the customer product is marked for conversion to. A non-null code
     * shows it in a long toast and returns true, and every caller then returns without starting
     * its action.
     */
    private boolean checkProductCodeConverted() {
        String convertedProductCode =
                DatabaseHelper.getInstance().getCustProdDBMgr().getProductCodeConverted(
                        currentCustomer.getId(), currentProduct.getId());
        if (convertedProductCode != null) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msgProductMarkedForConversion, convertedProductCode),
                    Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Loss replacement needs at least one reason code for type 313. With none, the user only gets
     * a warning. With some, the flow goes either to a no-price confirmation or straight to the
     * loss dialog.
     */
    private void actionButtonLoss() {
        List<ReasonCodeDTO> reasons = DatabaseHelper.getInstance()
                .getAdjustmentReasonDBManager()
                .getAllReasonCodesByTransactionType(313L);

        if (reasons != null && !reasons.isEmpty()) {
            final CustomerProductDTO customerProduct = DatabaseHelper.getInstance()
                    .getCustProdDBMgr()
                    .getCustomerProduct(currentWearerInventory.getCustomerID(),
                            currentWearerInventory);

            // Confirmation is asked only when all three hold: the product has no loss insurance,
            // the stop charges for loss ("Y"), and the replacement price is exactly 0. Example:
            // lossInsurance 0, "Y", price 0.0 asks first; price 12.5 goes straight to the dialog.
            if (customerProduct.getLossInsurance() == 0 &&
                    "Y".equals(currentStop.getChargeForLoss()) &&
                    currentWearerInventory.getReplacementPrice() == 0d) {

                openConfirmNoReplacementPriceForReplaceLossConfirmDialog();
            } else {
                showLossReplaceDialog();
            }
        } else {
            String infoMessage = getResources().
                    getString(R.string.msgNoBillLossReplaceReasonCode);
            showSimpleMessageDialog(infoMessage);
        }
    }

    /**
     * A mismatch between max and circulating inventory makes the user choose a quantity in
     * MaxInvCheckDialog, whose callbacks are onPressReplaceCirc and onPressReplaceMax. Example:
     * max 6 and circ 4 opens the dialog. Max 6 and circ 6, or any line under the AUSCUSTOM module,
     * goes straight to the next screen with no replaceQty extra.
     */
    private void styleSizeExchangeCurrentInventory() {
        if (currentWearerInventory.getMaxInv()
                != currentWearerInventory.getCircInv() &&
                !RouteAssistantApp.hasModule("AUSCUSTOM")) {

            MaxInvCheckDialog dialog = new MaxInvCheckDialog();
            Bundle args = new Bundle();
            args.putLong("PARAM_MAX_INV", currentWearerInventory.getMaxInv());
            args.putLong("PARAM_CIRC_INV",
                    currentWearerInventory.getCircInv());
            args.putString("PARAM_TITLE", getResources().getString(R.string.titleMaxInvCheck));
            dialog.setArguments(args);
            dialog.show(manager, getResources().getString(R.string.titleMaxInvCheck));

        } else {
            // Type 304 leads to SelectProductActivity; any other stored type leads to
            // SelectSizeActivity.
            Intent intent = new Intent(getApplicationContext(),
                    RouteAssistantApp.getCurrentTransactionType()
                            == 304
                            ? SelectProductActivity.class
                            : SelectSizeActivity.class);
            intent.putExtra(productID, currentProduct.getId());

            startActivity(intent);
        }
    }

    /**
     * Unlike startStyleSizeExchangeProcess, this dialog gets explicit Yes and No button texts. The
     * tag is set after show, and actionYes later reads it to open the loss dialog.
     */
    private void openConfirmNoReplacementPriceForReplaceLossConfirmDialog() {

        FragmentManager fm = getFragmentManager();
        QuestionYesNoDialog dialog = new QuestionYesNoDialog();
        dialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        dialog.setBntYesMessage(getResources().getString(R.string.msgYes));

        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgNoReplacementPriceforLossReplaceBilling));

        dialog.setArguments(args);
        dialog.show(fm, getResources().getString(R.string.titleWarning));

        yesNoDialogCalledFrom = CALLED_FROM_CONFIRM_NO_REPLACEMENTPRICE;
    }

    /**
     * Shown through the support fragment manager, whereas the other dialogs here use the platform
     * manager. The dialog receives the wearer inventory object directly rather than through its
     * arguments.
     */
    private void showLossReplaceDialog() {

        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        LossReplacementDialog dialog = new LossReplacementDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE",
                getResources().getString(R.string.LossReplacementTitle));
        args.putString("PARAM_MESSAGE",
                currentCustomer.getCustomerName() + "\n" +
                        currentWearerInventory.getProductDTO().getProductCode());
        dialog.setArguments(args);
        dialog.setWearerInventory(currentWearerInventory);
        dialog.show(fm, getResources().getString(R.string.LossReplacementTitle));
    }


    /**
     * Looks for transactions of types 801 and 806 already recorded on this inventory. With none,
     * the exchange proceeds at once. Otherwise a warning asks first, and on Yes actionYes sets
     * those transactions to status 2 before continuing.
     */
    private void startStyleSizeExchangeProcess() {
        List<TransactionDTO> lstTransactions = DatabaseHelper.getInstance()
                .getTransactionDBManager()
                .getTransactionsForWearerInventoryByType(
                        currentWearerInventory, 801, 806);
        if (lstTransactions == null || lstTransactions.isEmpty()) {
            styleSizeExchangeCurrentInventory();
        } else {
            final Bundle args = new Bundle();
            FragmentManager fm = getFragmentManager();
            QuestionYesNoDialog dialog = new QuestionYesNoDialog();
            args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
            args.putString("PARAM_MESSAGE",
                    getResources().getString(R.string.msgReplTransAlreadyExists));
            dialog.setArguments(args);
            dialog.show(fm, getResources().getString(R.string.titleWarning));
            yesNoDialogCalledFrom = CALLED_FROM_CONFIRM_STYLESIZE_EXCHANGE;
        }
    }

    /**
     * Rebuilds the modifications table every time the activity returns to the foreground,
     * including after the exchange and replace screens close.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    /**
     * Clears the table, then adds two rows per modification: the group description, then the
     * modification description in the blue style, indented.
     */
    private void refreshData() {
        modificationGroupTable.removeAllViews();
        // Defaults to true, so without the buyout module the quit action always takes the
        // reason-code path.
        existNonMBYO = true;

        if (hasMerchandiseBuyoutCharge) {
            existNonMBYO =
                    !DatabaseHelper.getInstance()
                            .getCustProdDBMgr()
                            .isCustomerProductMBYO(
                                    currentWearerInventory.getCustomerID(),
                                    currentWearerInventory.getProductDTO().getId());

            // When the product is MBYO, the table is left empty and no modifications are queried.
            if (!existNonMBYO) return;
        }

        List<WearerInventoryModDTO> modificationsList = DatabaseHelper.getInstance()
                .getWearerInventoryModDBManager()
                .getAllModificationsForWearerInventory(currentWearerInventory.getWearerInventoryID());
        for (WearerInventoryModDTO wearerModification : modificationsList) {
            TableRow row = UIFactory.createTableRow(this);
            TextView modGroupDesc = UIFactory.createTextViewForTableRow(this,
                    wearerModification.getModificationGroupDTO().getModGroupDesc(),
                    R.style.textViewListLine3Style, 2.4f);

            row.addView(modGroupDesc);

            modificationGroupTable.addView(row,
                    new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            row = UIFactory.createTableRow(this);
            modGroupDesc = UIFactory.createTextViewForTableRow(this,
                    wearerModification.getModificationDTO().getModificationDesc(),
                    R.style.textViewListLine3BlueStyle, 2.4f);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) modGroupDesc.getLayoutParams();
            // The left margin is given in pixels, so it is not scaled by screen density.
            lp.setMargins(20, 0, 0, 0);
            modGroupDesc.setLayoutParams(lp);
            row.addView(modGroupDesc);

            modificationGroupTable.addView(row,
                    new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds menu items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_view_wearer_product_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs each time the menu is prepared. It caches the emblem items for later use and recomputes
     * the lock state for the quit and emblem items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem quitWearerInventory = menu.findItem(R.id.action_quit_wearer_product);

        // Same expression as mustChangeStatusOrIsInactiveOrTransactionDefined in onCreate, so the
        // quit item locks under exactly the same conditions as the buttons.
        boolean disableMenuIcon =
                (isWearerInvInactiveOrHasTrans == false &&
                        !RouteAssistantApp.
                                isOffCycleMode() &&
                                currentStop.getAccessMode() ==
                                        3) ||
                        isWearerInvInactiveOrHasTrans;


        // An inventory id of 0 or less also disables quitting. The icon is mutated before alpha 95
        // is applied so that the dimming does not change the shared drawable used elsewhere.
        if (currentWearerInventory.getId() <= 0L || disableMenuIcon) {
            quitWearerInventory.setEnabled(false);
            Drawable icon = quitWearerInventory.getIcon();
            icon.mutate().setAlpha(95);
            quitWearerInventory.setIcon(icon);
        }else{
            quitWearerInventory.setEnabled(true);
        }

        itemEmblemTemplate = menu.findItem(R.id.action_editEmblemTemplate);
        itemSaveEmblemTemplate = menu.findItem(R.id.action_saveEmblemTemplate);
        // Editing is blocked by a locked line, by an existing modify transaction with a template,
        // or by one with an empty emblem. Under the version threshold, the edit item is hidden
        // entirely.
        if (Utils.isABSSoluteVersionGreaterThan(90403)) {
            if (disableMenuIcon ||
                    emblemTemplateIfTransactionExists != null ||
                    hasModifyWITransForEmptyEmblem) {
                Drawable icon = itemEmblemTemplate.getIcon();
                icon.mutate().setAlpha(95);
                itemEmblemTemplate.setIcon(icon);
                itemEmblemTemplate.setEnabled(false);
            } else {
                itemEmblemTemplate.setEnabled(true);
            }
        } else {
            itemEmblemTemplate.setVisible(false);
        }
        // The save item starts hidden here. setVisibilityForSaveEmblemTemplateButton shows it once
        // the spinner selection differs from the current template.
        itemSaveEmblemTemplate.setVisible(false); //will be visible when selection changed for the spinner of emblem_template
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Quitting stores type 303 first. A buyout customer whose product is MBYO (existNonMBYO
        // false) gets the buyout dialog; everyone else gets the reason-code dialog.
        if (itemId == R.id.action_quit_wearer_product) {
            RouteAssistantApp.setCurrentTransactionType(
                    303);

            if (hasMerchandiseBuyoutCharge && !existNonMBYO) {
                showMerchaniseBuyoutChargeDialog();
            } else {
                showQuestionReasonCodeDialog();
            }
            return true;
        } else if (itemId == R.id.action_editEmblemTemplate) {
            spinnerEmblemTemplate.setEnabled(true);
            return true;
        } else if (itemId == R.id.action_saveEmblemTemplate) {
            // Writes the modify transaction, then hides the save item and disables both the edit
            // item and the spinner. This happens even if the write fails and is only logged.
            createModifyWearerInventoryTransaction();
            itemSaveEmblemTemplate.setVisible(false);
            itemEmblemTemplate.setEnabled(false);
            spinnerEmblemTemplate.setEnabled(false);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while an unsaved emblem change is pending, that is, while the save
        // item is both visible and enabled. Only a toast is shown.
        if (itemSaveEmblemTemplate.isVisible() && itemSaveEmblemTemplate.isEnabled()) {
            Toast.makeText(getApplicationContext(),
                    R.string.msgSaveEmblemTemplateChanges,
                    Toast.LENGTH_LONG).show();
        } else {
            // Clears the app-wide current inventory id to -1 before leaving, so later screens do
            // not keep using this line.
            RouteAssistantApp.setCurrentWearerInventoryID(-1L);
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Result code 2 is set only when a caller started this activity for a result.
        if (getCallingActivity() != null) {

            setResult(2);
        }
        super.onDestroy();
    }

    @Override
    public void onPressCancel() {

    }

    /**
     * The type is set to 303 again because the quit is recorded under it. The quit transaction is
     * written first; if that fails, the inventory is re-read, an error is shown and the screen
     * stays open. Otherwise, if the user chose scan now, the type switches to 804 and the scan
     * screen opens for this inventory. The activity finishes in both cases.
     */
    @Override
    public void onOkReasonCodeDialog(ReasonCodeDTO reasonCode, boolean scanReturnedItems) {
        RouteAssistantApp.setCurrentTransactionType(
                303);
        quitProductReason = reasonCode;
        createQuitInventoryTransaction();
        if (!quitInventorySaved) {
            currentWearerInventory = DatabaseHelper.getInstance()
                    .getWearerInventoryDBMgr()
                    .queryForId(
                            RouteAssistantApp.getCurrentWearerInventoryID());
            CustomToast.showLong(getApplicationContext(), getString(R.string.CODE_UNEXPECTED));
            return;
        }
        if (scanReturnedItems) {
            RouteAssistantApp.setCurrentTransactionType(
                    804);

            Intent intent = new Intent(
                    this.getApplicationContext(), ScanReturnedItemsActivity.class);

            intent.putExtra("backToWearerActivity", true);
            intent.putExtra("scanReturnedItems", true);
            intent.putExtra("wearerInventoryForSmartBarcode",
                    currentWearerInventory.getWearerInventoryID());
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void onNoReasonCodeDialog() { }

    /**
     * Both steps run in one ORMLite transaction, so an exception from either rolls both back. The
     * failure is logged, under the TransactionDBManager class name, and leaves quitInventorySaved
     * false, so onOkReasonCodeDialog stops.
     */
    private void createQuitInventoryTransaction() {
        quitInventorySaved = false;
        try {
            TransactionManager.callInTransaction(
                    DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            createQuitTransaction(quitProductReason);
                            WearerUtils.processDamagedItemsAsReturned(currentWearerInventory);
                            return null;
                        }
                    });
            quitInventorySaved = true;
        } catch (Exception e) {
            RaLog.e(TransactionDBManager.class.getName(), "", e);
        }
    }

    /**
     * Re-reads the inventory by the current id rather than trusting the copy loaded in onCreate.
     * If it is not found, nothing is written. Otherwise it records a status 1 quit transaction and
     * updates the inventory.
     */
    public final void createQuitTransaction(ReasonCodeDTO quitReason) {
        currentWearerInventory = DatabaseHelper.getInstance()
                .getWearerInventoryDBMgr()
                .queryForId(
                        RouteAssistantApp.getCurrentWearerInventoryID());

        if (currentWearerInventory != null) {
            TransactionDTO trans = new TransactionDTO();
            RouteDTO currentRoute = DatabaseHelper.getInstance()
                    .getRouteDbMgr()
                    .queryForId(RouteAssistantApp.getCurrentRouteID());

            boolean isCustomerProductMBYO =
                    DatabaseHelper.getInstance().
                            getCustProdDBMgr().
                            isCustomerProductMBYO(
                                    currentWearerInventory.getCustomerID(),
                                    currentWearerInventory.getProductDTO().getId());

            trans.setRouteDto(currentRoute);
            trans.setRouteID(currentRoute.getOriginalRouteID());
            // In off-cycle mode the transaction gets no stop reference or stop id.
            if (!RouteAssistantApp.isOffCycleMode()) {
                trans.setStopDto(currentStop);
                trans.setStopID(currentStop.getOriginal_id());
            }
            trans.setCustomerID(currentCustomer.getId());
            trans.setType(303);
            trans.setStatus(1);
            trans.setMobileDeviceData(
                    new MobileDeviceDataDTO(
                            RouteAssistantApp.getCurrentMobileDeviceID()));
            trans.setCreationTimestamp(
                    ABSDateUtils.getLocalDateTimeLong());
            trans.setSystemUserID(
                    RouteAssistantApp.getCurrentSystemUserID());
            trans.setWearerDto(currentWearer);
            trans.setWearerID(currentWearer.getWearerID());
            trans.setWearerInvDto(currentWearerInventory);
            trans.setWearerInvID(
                    currentWearerInventory.getWearerInventoryID());

            trans.setReasonCodeDTO(quitReason);
            // Uses the earlier of the route's driving date and today. Example: a driving date
            // tomorrow gives today; a driving date two days ago gives that date. The same value
            // becomes the inventory's dateInactive below.
            trans.setLongDate2(
                    currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong()
                            ? ABSDateUtils.getLocalDateLong()
                            : currentRoute.getDrivingDate());

            // long1 to long5 keep the max inventory, changes per week, product, size and finishing
            // method ids as they were at the moment of quitting.
            trans.setLong1((long) currentWearerInventory.getMaxInv());
            trans.setLong2(
                    (long) currentWearerInventory.getChangesPerWeek());
            trans.setLong3(
                    currentWearerInventory.getProductDTO().getId());
            trans.setLong4(
                    currentWearerInventory.getSizeDTO().getId());
            trans.setLong5(
                    currentWearerInventory.getFinishingMethodDTO() != null
                            ? Long.valueOf(currentWearerInventory.getFinishingMethodDTO().getID())
                            : null);
            // For an MBYO product under the buyout module, long9 and long10 are stored as 0.
            // Otherwise they carry the current qtyToBeReturned and lossStatus.
            trans.setLong9(
                    hasMerchandiseBuyoutCharge && isCustomerProductMBYO
                            ? 0L
                            : Long.valueOf(currentWearerInventory.getQtyToBeReturned()));

            trans.setLong10(
                    hasMerchandiseBuyoutCharge && isCustomerProductMBYO
                            ? 0L
                            : Long.valueOf(currentWearerInventory.getLossStatus()));

            DatabaseHelper.getInstance()
                    .getTransactionDBManager().create(trans);

            // The new transaction is attached to the inventory before the inventory update, so the
            // saved row references it.
            currentWearerInventory.setTransaction(trans);

            // An MBYO line clears loss status and quantity to return. Any other line gets loss
            // status 1 unless it is already 2 or 3, and must return everything in circulation.
            // Example: circInv 4 gives qtyToBeReturned 4.
            if (hasMerchandiseBuyoutCharge && isCustomerProductMBYO) {
                currentWearerInventory.setLossStatus(0);
                currentWearerInventory.setQtyToBeReturned(0);
            } else {
                if (currentWearerInventory.getLossStatus() != 2 &&
                        currentWearerInventory.getLossStatus() != 3) {

                    currentWearerInventory.setLossStatus(1);
                }
                currentWearerInventory.setQtyToBeReturned(
                        currentWearerInventory.getCircInv());
            }

            // longDate2 is never later than today, so the quit date row in onCreate shows this
            // date the next time the line is viewed.
            currentWearerInventory.setDateInactive(trans.getLongDate2());

            DatabaseHelper.getInstance()
                    .getWearerInventoryDBMgr()
                    .update(currentWearerInventory);

            // Check for replace transactions with a garment assigned to the
            //wearer inventory that has just quit and cancel them.
            if (RouteAssistantApp.hasModule("SMARTBARCODES")) {
                // With SMARTBARCODES, existing type 801 transactions for this quit inventory are
                // cancelled, but only those whose customer product matches the current product.
                List<CustomerProductDTO> customerProductList =
                        DatabaseHelper.getInstance()
                                .getCustProdDBMgr()
                                .existsGarmentReplaceTransactionForQuitedWearerInventory(
                                        801,
                                        currentWearerInventory.getWearerInventoryID(),
                                        currentProduct.getId());
                if (customerProductList != null && customerProductList.size() > 0) {
                    //cancel replace transaction
                    for (CustomerProductDTO customerProductDTO : customerProductList) {
                        if (customerProductDTO.getProductDTO().getId() == currentProduct.getId()) {
                            DatabaseHelper.getInstance()
                                    .getTransactionDBManager()
                                    .cancelTransactionForWearerInventoryIDAndTransactionType(
                                            currentWearerInventory.getWearerInventoryID(),
                                            customerProductDTO.getId(),
                                            801L);
                        }
                    }
                }
            }
        }
    }

    /**
     * MaxInvCheckDialog choice to replace the circulating count, passed as replaceQty. Stored
     * types other than 304 and 305 start nothing.
     */
    @Override
    public void onPressReplaceCirc() {
        Intent nextActivity = null;
        if (RouteAssistantApp.getCurrentTransactionType()
                == 304) {
            nextActivity = new Intent(getApplicationContext(),
                    SelectProductActivity.class);
        } else if (RouteAssistantApp.getCurrentTransactionType()
                == 305) {
            nextActivity = new Intent(getApplicationContext(),
                    SelectSizeActivity.class);
        }
        if(nextActivity != null) {
            nextActivity.putExtra("replaceQty",
                    currentWearerInventory.getCircInv());
            nextActivity.putExtra(productID, currentProduct.getId());
            startActivity(nextActivity);
        }
    }

    /**
     * Same routing as onPressReplaceCirc, except that replaceQty carries the max inventory instead
     * of the circulating count.
     */
    @Override
    public void onPressReplaceMax() {
        Intent nextActivity = null;
        if (RouteAssistantApp.getCurrentTransactionType()
                == 304) {
            nextActivity = new Intent(getApplicationContext(),
                    SelectProductActivity.class);
        }else if (RouteAssistantApp.getCurrentTransactionType()
                == 305) {
            nextActivity  = new Intent(getApplicationContext(),
                    SelectSizeActivity.class);
        }
        if(nextActivity!=null) {
            nextActivity.putExtra(productID, currentProduct.getId());
            nextActivity.putExtra("replaceQty",
                    currentWearerInventory.getMaxInv());
            startActivity(nextActivity);
        }
    }

    /**
     * Continues the flow that opened the yes/no dialog: either exchange after setting the existing
     * transactions to status 2, or open the loss dialog despite the zero replacement price.
     */
    @Override
    public void actionYes() {
        if (yesNoDialogCalledFrom == CALLED_FROM_CONFIRM_STYLESIZE_EXCHANGE) {

            WearerUtils.updateReplDamageTransactionsWithStatus(
                    currentWearerInventory, 2);
            styleSizeExchangeCurrentInventory();
        } else if (yesNoDialogCalledFrom == CALLED_FROM_CONFIRM_NO_REPLACEMENTPRICE) {

            showLossReplaceDialog();
        }
    }

    /**
     * Declining leaves everything unchanged; the dialog closes and nothing is written.
     */
    @Override
    public void actionNo() { }

    /**
     * The scan-now option is hidden in off-cycle mode, so the user can then only choose scan later
     * or no.
     */
    public void showQuestionReasonCodeDialog() {
        FragmentManager fm = getFragmentManager();
        QuestionReasonCodeDialog dialog = new QuestionReasonCodeDialog();
        dialog.setBtnNoMessage(getResources().getString(R.string.msgNo));
        dialog.setBtnYesScanNowMessage(getResources().getString(R.string.btnYesScanNowMessage));
        dialog.setBtnYesScanLaterMessage(getResources().getString(R.string.btnYesScanLaterMessage));
        dialog.setShowBtnYesScanNow(!RouteAssistantApp.isOffCycleMode());

        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.quitWearerProduct));
        args.putString("PARAM_MESSAGE",
                getResources().getString(R.string.questionQuitWearerProduct));
        dialog.setArguments(args);
        dialog.show(fm, getResources().getString(R.string.quitWearerProduct));
    }

    /**
     * Uses the same title and question as the reason-code dialog. No callback for this dialog is
     * handled in this activity.
     */
    public void showMerchaniseBuyoutChargeDialog() {
        FragmentManager fm = getFragmentManager();
        MerchandiseBuyoutChargeDialog dialog = new MerchandiseBuyoutChargeDialog();

        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.quitWearerProduct));
        args.putString("PARAM_MESSAGE",
                getResources().getString(R.string.questionQuitWearerProduct));
        dialog.setArguments(args);
        dialog.show(fm, getResources().getString(R.string.quitWearerProduct));
    }

    /**
     * The dialog is shown with an empty fragment tag.
     */
    private void showSimpleMessageDialog(String infoMessage) {
        FragmentManager fm = getFragmentManager();
        SimpleMessageDialog dialog = new SimpleMessageDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE",
                getResources().getString(R.string.titleWarning));

        args.putString("PARAM_MESSAGE", infoMessage);
        dialog.setArguments(args);
        dialog.show(fm, "");
    }

    /**
     * Returns true if the Replace Loss button should be enabled.
     * @return boolean
     */
    private boolean isEnabledBtnReplaceLoss() {
        // Checks run in a fixed order and the first failing one disables the button. The stop
        // status must not be 1 and the line must be active and not yet inactive. The stop must not
        // charge for loss while having type 700 transactions. The line must have no 303, 304, 305,
        // 312 or 703 transactions, and the wearer none of type 300 or 301. Any inactive, expired
        // or blocked case returns false.
        boolean isEnabled = true;
        final StopDTO currentStop = this.currentStop;
        final WearerInventoryDTO currentWearerInv = this.currentWearerInventory;

        if (currentStop.getStatus() != 1 &&
                currentWearerInv.isActiveYN() &&
                currentWearerInv.getDateInactive()
                >= ABSDateUtils.getLocalDateLong()) {

            // This query is not filtered by wearer, so any type 700 transaction it returns blocks
            // loss replacement here when the stop charges for loss.
            List<TransactionDTO> arrTransLossItem =
                    DatabaseHelper.getInstance()
                            .getTransactionDBManager()
                            .getAllStopTransactionsByType(
                                    700);

            if ("Y".equals(currentStop.getChargeForLoss()) &&
                    arrTransLossItem != null &&
                    !arrTransLossItem.isEmpty()) {
                isEnabled = false;
            } else {
                List<TransactionDTO> lstReplaceTransactions =
                        DatabaseHelper.getInstance()
                                .getTransactionDBManager()
                                .getTransactionsForWearerInventoryByType(
                                        currentWearerInv,
                                        303,
                                        304,
                                        305,
                                        312,
                                        703);

                if (lstReplaceTransactions != null && !lstReplaceTransactions.isEmpty()) {
                    isEnabled = false;
                } else {
                    // Wearer-level transactions of these two types block loss replacement on every
                    // line of the wearer.
                    final long currentWearerID = currentWearer.getId();
                    List<TransactionDTO> lstReplaceWearerTransactions =
                            DatabaseHelper.getInstance()
                                    .getTransactionDBManager()
                                    .getTransactionDTOforWearerIDAndTransactionTypes(
                                            currentWearerID,
                                            300,
                                            301);

                    if (lstReplaceWearerTransactions != null &&
                            !lstReplaceWearerTransactions.isEmpty()) {
                        isEnabled = false;
                    } else {
                        // check max
                        final int nrDistinctGarments =
                                DatabaseHelper.getInstance()
                                        .getTransactionDBManager()
                                        .getNumberOfDistinctTransactionsDoneForWiUniqueIDs(
                                                currentStop,
                                                currentWearerInv);

                        // Example: maxInv 6 with 2 distinct garments already handled at this stop
                        // leaves 4, so the button is enabled if circInv is not 0. With 6 handled,
                        // remaining is 0 and it is disabled.
                        final int remainingMaxInv =
                                currentWearerInv.getMaxInv() - nrDistinctGarments;

                        isEnabled = currentWearerInv.getCircInv() != 0 &&
                                remainingMaxInv > 0;
                    }
                }
            }
        } else {
            isEnabled = false;
        }

        return isEnabled;
    }

    /**
     * The current template is taken from an existing modify transaction first. Failing that, an
     * empty-emblem transaction gives a blank EmblemTemplateDTO, and otherwise the inventory's own
     * template is used, which may be null.
     */
    private void refreshEmblemTemplateSpinner() {
        if (emblemTemplateIfTransactionExists != null) {
            currentEmblemTemplate = emblemTemplateIfTransactionExists;
        } else {
            currentEmblemTemplate = hasModifyWITransForEmptyEmblem ?
                    new EmblemTemplateDTO() : currentWearerInventory.getEmblemTemplateDTO();
        }
        // Passes the current template's id, or -1 when there is none, together with the customer
        // id.
        customerEmblemTemplateList = DatabaseHelper.getInstance()
                .getEmblemTemplateDBMgr()
                .getAllActiveEmblemTemplatesForCustomerAndExtraEmblem(
                        currentCustomer.getId(), currentEmblemTemplate != null ? currentEmblemTemplate.getId() : -1L);

        // With no templates, the method returns early: the emblem layout stays as inflated and the
        // spinner gets no adapter or listener.
        if (customerEmblemTemplateList == null || customerEmblemTemplateList.isEmpty()) return;

        LinearLayout layoutEmblemTemplates = findViewById(R.id.layoutWearerProductViewEmblemTemplate);
        layoutEmblemTemplates.setVisibility(View.VISIBLE);
        spinnerEmblemTemplate.setEnabled(false);

        // Appends a blank entry as the last item. indexOf then relies on EmblemTemplateDTO.equals.
        // Example: a null current template is not found (-1), so the blank last entry is selected.
        customerEmblemTemplateList.add(new EmblemTemplateDTO());
        final int selectedEmblemTemplateIndex =
                customerEmblemTemplateList.indexOf(currentEmblemTemplate);
        ArrayAdapter<EmblemTemplateDTO> dataAdapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, customerEmblemTemplateList);

        spinnerEmblemTemplate.setAdapter(dataAdapter);
        spinnerEmblemTemplate.setSelection(selectedEmblemTemplateIndex < 0
                ? customerEmblemTemplateList.size() - 1
                : selectedEmblemTemplateIndex);

        // Under UNFCUSTOM the spinner background turns orange only when the customer has active
        // templates, the product sort group is non-empty and not 3, and no current template
        // exists. A non-numeric sort group counts as not 3; a null one as empty.
        if (RouteAssistantApp.hasModule("UNFCUSTOM")) {
            List<EmblemTemplateDTO> allActiveEmblemTemplateForCustomer = DatabaseHelper.getInstance()
                    .getEmblemTemplateDBMgr()
                    .getAllActiveEmblemTemplatesForCustomer(currentCustomer.getId());
            boolean highlightEmblemTemplateWithOrange =
                    currentProduct.getProductSortGroup() != null &&
                            !"".equals(currentProduct.getProductSortGroup()) &&
                            !isSortGroupThree(currentProduct.getProductSortGroup());
            if (!allActiveEmblemTemplateForCustomer.isEmpty() &&
                    highlightEmblemTemplateWithOrange &&
                    currentEmblemTemplate == null) {
                RelativeLayout relativeLayoutEmblemTemplates = (RelativeLayout) findViewById(
                        R.id.relativeLayoutSpinnerEmblemTemplate);
                relativeLayoutEmblemTemplates.setBackgroundColor(Utils.getColor(R.color.textColorOrange));
            }
        }

        spinnerEmblemTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The save item appears when the pick differs from the current template and no
                // modify transaction exists yet. With a current template, difference means a
                // different description; without one, it means an id other than -1. Example:
                // current "A" and pick "B" shows save; picking "A" again takes the else branch.
                selectedEmblemTemplate = (EmblemTemplateDTO) spinnerEmblemTemplate.getItemAtPosition(arg2);
                if (((currentEmblemTemplate != null &&
                            !Objects.equals(selectedEmblemTemplate.getTemplateDescription(), currentEmblemTemplate.getTemplateDescription())) ||
                        (currentEmblemTemplate == null && selectedEmblemTemplate.getId() != -1L)) &&
                        emblemTemplateIfTransactionExists == null && !hasModifyWITransForEmptyEmblem) {
                    setVisibilityForSaveEmblemTemplateButton(true);
                } else {
                    // Outside that case, the save item keeps whatever state it had.
                    if (getIntent().hasExtra("wearerID")) { //if view wearer product was not opened from select garment for transaction
                        spinnerEmblemTemplate.setEnabled(true); //enable the spinner so that it can be clicked again
                        setVisibilityForSaveEmblemTemplateButton(false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    private boolean isSortGroupThree(String sortGroup) {
        try {
            return Integer.parseInt(sortGroup) == 3;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Visibility and enabled state are always set together, because onBackPressed blocks leaving
     * only when both are true.
     */
    private void setVisibilityForSaveEmblemTemplateButton(boolean whetherToBeVisible) {
        itemSaveEmblemTemplate.setVisible(whetherToBeVisible);
        itemSaveEmblemTemplate.setEnabled(whetherToBeVisible);
    }

    /**
     * Creating the transaction, linking it to the inventory and updating the inventory commit or
     * roll back together. A failure is only logged, so the caller's menu changes still happen.
     */
    private void createModifyWearerInventoryTransaction(){
        try {
            TransactionManager.callInTransaction(
                    DatabaseHelper.getInstance().getConnectionSource(),
                    (Callable<Void>) () -> {
                        TransactionDTO modifyWearerTrans = setValuesOnModifyWITransaction();
                        DatabaseHelper.getInstance()
                                .getTransactionDBManager()
                                .create(modifyWearerTrans);
                        currentWearerInventory.setTransaction(modifyWearerTrans);
                        DatabaseHelper.getInstance()
                                .getWearerInventoryDBMgr()
                                .update(currentWearerInventory);
                        return null;
                    });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Builds a status 0, type 314 transaction that has not been exported. long1 holds the picked
     * template id and long2 the inventory's current template id, or -1 when it has none.
     * selectedEmblemTemplate must already be set by the spinner listener.
     */
    private TransactionDTO setValuesOnModifyWITransaction(){
        TransactionDTO modifyWearerInvTrans = new TransactionDTO();
        RouteDTO currentRoute = DatabaseHelper.getInstance()
                .getRouteDbMgr()
                .queryForId(RouteAssistantApp.getCurrentRouteID());

        modifyWearerInvTrans.setRouteDto(currentRoute);
        modifyWearerInvTrans.setRouteID(currentRoute.getOriginalRouteID());
        if (!RouteAssistantApp.isOffCycleMode()) {
            modifyWearerInvTrans.setStopDto(currentStop);
            modifyWearerInvTrans.setStopID(currentStop.getOriginal_id());
        }
        modifyWearerInvTrans.setType(314);
        modifyWearerInvTrans.setStatus(0);
        modifyWearerInvTrans.setMobileDeviceData(
                new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        modifyWearerInvTrans.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        modifyWearerInvTrans.setExportedTimestamp(null);
        modifyWearerInvTrans.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        modifyWearerInvTrans.setCustomerID(currentCustomer.getId());

        modifyWearerInvTrans.setWearerDto(currentWearer);
        modifyWearerInvTrans.setWearerID(currentWearer.getWearerID());
        modifyWearerInvTrans.setWearerInvDto(currentWearerInventory);
        modifyWearerInvTrans.setWearerInvID(currentWearerInventory.getWearerInventoryID());
        modifyWearerInvTrans.setLong1(selectedEmblemTemplate.getId());
        modifyWearerInvTrans.setLong2(currentWearerInventory.getEmblemTemplateDTO() != null ?
                currentWearerInventory.getEmblemTemplateDTO().getId() : -1L);
        return modifyWearerInvTrans;
    }
}
