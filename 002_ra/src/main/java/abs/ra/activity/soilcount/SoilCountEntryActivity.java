/*
 * Walks the user through the soil count products one at a time by list position, showing each
 * product's inventory and taking a soil quantity and, when the SOILCOUNTLOSS setting is on, ruin
 * and lost quantities. Previous, Next and the Save menu item all lead into validateEnteredQty. It
 * checks the entered numbers against the product's inventory and the soil deviation percentage,
 * and may stop on warning dialogs whose answers later resume the move. Every move stores the
 * current entries as a type 403 transaction, or deletes it when nothing was entered, before the
 * position changes. The pressed-button flags, warningDialogsCount, isAllowedNextProduct and
 * saveAndExit tie the dialog callbacks back to the navigation that raised them. After the last
 * product, or on Save, it opens either the stop actions screen or the soil count product screen,
 * depending on whether unconfirmed products remain.
 */
package abs.ra.activity.soilcount;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopActionsActivity;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SoilCountProduct;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Activity to enter SOIL Count per product
 */
public class SoilCountEntryActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

    /**
     * Log tag passed to RaLog when saving the transaction fails.
     */
    private static final String TAG = SoilCountEntryActivity.class.getName();

    private RouteDTO currentRoute;
    private StopDTO currentStop;
    private SoilCountProduct currentSoilCountProduct;
    private List<SoilCountProduct> soilCountProducts;
    /**
     * Index into soilCountProducts of the product on screen; it starts from the "position" intent
     * extra and is changed only by selectPrevious and selectNext.
     */
    private int position;
    private TextView txtProductDescription;
    private TextView txtSizeDescription;
    private TextView txtProductCode;
    private TextView txtInventory;
    private TextView txtProductAutosoil;
    private EditText editSoilCountQty;
    private Button btnMinusSoilCountQty;
    private Button btnPlusSoilCountQty;
    private EditText editRuinCountQty;
    private Button btnMinusRuinCountQty;
    private Button btnPlusRuinCountQty;
    private EditText editLostCountQty;
    private Button btnMinusLostCountQty;
    private Button btnPlusLostCountQty;
    private Button btnPrevious;
    private Button btnNext;
    private InputMethodManager inputMethodManager;
    /**
     * Set by the Save menu item, by the last-product path and by the Yes answers in dialogs;
     * goToNextActivity opens the next screen only while this is true and then clears it.
     */
    private boolean saveAndExit;
    /**
     * Parsed field values filled by updateActualQty, where -1 means blank or not a number; the
     * ruin and lost values are refreshed only when isSoilCountLoss is on.
     */
    private int actualSoilQty;
    private int actualRuinQty;
    private int actualLostQty;
    private MenuItem itemSave;
    /**
     * Result of the last soil inventory check; while it is true, the deviation dialog's Yes
     * handler will not move on, so the inventory dialog decides instead.
     */
    private boolean isSoilCountExceeded;
    /**
     * Stays 0 until a product with zero inventory is shown, then holds a dimension that the ruin
     * watcher uses to give the ruin and lost fields back their size.
     */
    private float textSize = 0;
    /**
     * Reset to true for each product and each press; a No answer on a deviation dialog sets it false, so a later
     * Yes in the same round does not move to another product.
     */
    private boolean isAllowedNextProduct;
    private boolean isNextButtonPressed;
    private boolean isPrevButtonPressed;
    /**
     * Counts deviation checks that passed or were answered. For example, with loss on: soil passes
     * (1), ruin raises a dialog, lost passes (2), then Yes on the ruin dialog makes 3 and the move
     * happens.
     */
    private int warningDialogsCount;
    private boolean isSoilCountMandatory;
    private boolean isSoilCountLoss;
    private LinearLayout layoutIncreaseRuinCounts;
    private LinearLayout layoutIncreaseLostCounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soil_count_entry);
        // Views and listeners are bound once here; the data is loaded in onResume so that coming
        // back to this screen reloads it from the database.
        initComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads the route, stop and product list and redisplays the product at
        // position, so the fields show the stored values again.
        refreshData();
    }

    /**
     * Refresh the data from the database
     */
    private void refreshData() {
        initData();
    }

    /**
     * Initialize the main view objects.
     */
    private void initComponents() {
        txtProductDescription = findViewById(R.id.txtProdDescription);
        txtSizeDescription = findViewById(R.id.txtSizeDescription);
        txtProductCode = findViewById(R.id.txtProdCode);
        txtInventory = findViewById(R.id.txtInventory);
        txtProductAutosoil = findViewById(R.id.txtProductAutosoil);
        editSoilCountQty = findViewById(R.id.editSoilCountQty);
        btnMinusSoilCountQty = findViewById(R.id.btnMinusSoilCountQty);
        btnPlusSoilCountQty = findViewById(R.id.btnPlusSoilCountQty);
        editRuinCountQty = findViewById(R.id.editRuinCountQty);
        btnMinusRuinCountQty = findViewById(R.id.btnMinusRuinCountQty);
        btnPlusRuinCountQty = findViewById(R.id.btnPlusRuinCountQty);
        editLostCountQty = findViewById(R.id.editLostCountQty);
        btnMinusLostCountQty = findViewById(R.id.btnMinusLostCountQty);
        btnPlusLostCountQty = findViewById(R.id.btnPlusLostCountQty);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnNext = findViewById(R.id.btnNext);
        layoutIncreaseRuinCounts = findViewById(R.id.layoutIncreaseRuinCounts);
        layoutIncreaseLostCounts = findViewById(R.id.layoutIncreaseLostCounts);

        // Chooses the first product shown; 0 when the caller passed no extra.
        position = getIntent().getIntExtra("position", 0);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        addButtonsListeners();
    }

    /**
     * Init the data and show the current product
     */
    private void initData() {
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentStop =
                DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        // The order of this list is the navigation order; initProduct indexes it by position, so
        // position must be inside the list.
        soilCountProducts = DatabaseHelper.getInstance().getSoilTicketLineDBManager().getSoilCountProductList();
        isSoilCountLoss = RouteAssistantApp.getBooleanConfigurationValue("SOILCOUNTLOSS");
        initProduct();
        enableDisableButtons();
    }

    /**
     * Initialize product data depending of the current position
     */
    private void initProduct() {
        currentSoilCountProduct = soilCountProducts.get(position);
        // Mandatory only when no per-ticket soil count transaction exists for this product,
        // RAMANDATORYSOILCOUNT is 1, settlement is active and the product is auto soil; it greys
        // out Save and triggers the Next warning.
        isSoilCountMandatory = !DatabaseHelper.getInstance().getTransactionDBManager().existsSoilCountPerSoilTicketTransaction(
                currentSoilCountProduct.getId()) && RouteAssistantApp.getIntegerConfigurationValue(
                "RAMANDATORYSOILCOUNT") == 1 && RouteAssistantApp.getSettlementActive() && currentSoilCountProduct.isAutoSoil();

        txtProductDescription.setText(currentSoilCountProduct.getProductDescription());
        txtSizeDescription.setText(currentSoilCountProduct.getSizeDescription());
        txtProductCode.setText(currentSoilCountProduct.getProductCode());
        txtInventory.setText(
                getResources().getString(R.string.txtWearerInventory) + ": " + currentSoilCountProduct.getInventory());
        txtProductAutosoil.setVisibility(isSoilCountMandatory ? View.VISIBLE : View.INVISIBLE);

        // A product that was saved earlier shows long2 as soil, long3 as ruin and long4 as lost,
        // matching populateSoilCountTransaction; ruin and lost stay blank when loss is off.
        if (currentSoilCountProduct.getTransactionDTO() != null) {
            editSoilCountQty.setText(
                    currentSoilCountProduct.getTransactionDTO().getLong2() != null ? String.valueOf(
                            currentSoilCountProduct.getTransactionDTO().getLong2()) : "");
            editRuinCountQty.setText(
                    isSoilCountLoss && currentSoilCountProduct.getTransactionDTO().getLong3() != null ? String.valueOf(
                            currentSoilCountProduct.getTransactionDTO().getLong3()) : "");
            editLostCountQty.setText(
                    isSoilCountLoss && currentSoilCountProduct.getTransactionDTO().getLong4() != null ? String.valueOf(
                            currentSoilCountProduct.getTransactionDTO().getLong4()) : "");
        } else {
            editSoilCountQty.setText("");
            editRuinCountQty.setText("");
            editLostCountQty.setText("");
        }

        // With zero inventory the ruin and lost fields are disabled behind a hint and their plus
        // buttons are turned off; textSize is kept so that later ruin edits can restore the
        // fields.
        if (currentSoilCountProduct.getInventory() == 0) {
            textSize = getApplicationContext().getResources().getDimension(R.dimen.textDeliverPickUpSize);
            setHintTextSize(getString(R.string.hintNoInventory), false, 11, 2);
            btnPlusRuinCountQty.setEnabled(false);
            btnPlusLostCountQty.setEnabled(false);
        }

        // The dialog state is reset for each product so answers from a previous product carry no
        // weight.
        isAllowedNextProduct = true;
        warningDialogsCount = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_soilcount_entry_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_save) {
            // Save sets no pressed flag, so after validation nextAction takes the goToNextActivity
            // branch, which saves and leaves.
            saveAndExit = true;
            btnPreviousActionOnClickListener(false, false);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The minus handlers parse the text directly, relying on the text watchers to keep minus
     * disabled while the field is blank or at 0.
     */
    public void addRuinLossCountButtonsListeners() {

        btnMinusRuinCountQty.setOnClickListener(v -> {
            editRuinCountQty.requestFocus();
            editRuinCountQty.setText(String.valueOf(Integer.parseInt(editRuinCountQty.getText().toString()) - 1));
        });

        btnPlusRuinCountQty.setOnClickListener(v -> {
            editRuinCountQty.requestFocus();
            int qty = editRuinCountQty.getText() != null ? Utils.getInteger(
                    editRuinCountQty.getText().toString()) : 0;
            qty++;
            editRuinCountQty.setText(String.valueOf(qty));
        });

        btnMinusLostCountQty.setOnClickListener(v -> {
            editLostCountQty.requestFocus();
            editLostCountQty.setText(String.valueOf(Integer.parseInt(editLostCountQty.getText().toString()) - 1));
        });

        btnPlusLostCountQty.setOnClickListener(v -> {
            editLostCountQty.requestFocus();
            int qty = editLostCountQty.getText() != null ? Utils.getInteger(
                    editLostCountQty.getText().toString()) : 0;
            qty++;
            editLostCountQty.setText(String.valueOf(qty));
        });

        editRuinCountQty.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank or invalid text parses to -1, which disables minus (-1 > 0 is false) and
                // leaves plus on; "9999" enables minus and disables plus.
                int qty = Utils.getInteger(editRuinCountQty.getText().toString(), -1);
                // set disable, -1 means problem conversion
                btnMinusRuinCountQty.setEnabled(qty > 0);
                // set disable, -1 means problem conversion
                btnPlusRuinCountQty.setEnabled(qty < 9999);
                if (textSize != 0) {
                    // Once a zero-inventory product has set textSize, any change to the ruin text
                    // clears the hints and re-enables both fields at that size.
                    setHintTextSize("", true, textSize, 0);
                }
                // Keeps the cursor at the end of the text after each change, including changes
                // made by the plus and minus buttons.
                editRuinCountQty.setSelection(editRuinCountQty.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        editLostCountQty.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int qty = Utils.getInteger(editLostCountQty.getText().toString(), -1);
                // set disable, -1 means problem conversion
                btnMinusLostCountQty.setEnabled(qty > 0);
                // set disable, -1 means problem conversion
                btnPlusLostCountQty.setEnabled(qty < 9999);
                // Keeps the cursor at the end of the lost quantity after each change.
                editLostCountQty.setSelection(editLostCountQty.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

    }

    /**
     * Adds the buttons listeners.
     */
    public void addButtonsListeners() {
        btnMinusSoilCountQty.setOnClickListener(v -> decreaseSoilCountQtyValue());

        btnPlusSoilCountQty.setOnClickListener(v -> increaseSoilCountQty());

        editSoilCountQty.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same enable rules as the ruin and lost watchers, shared through
                // soilCountQtyOnTextChanged.
                soilCountQtyOnTextChanged(editSoilCountQty, btnMinusSoilCountQty, btnPlusSoilCountQty);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluates the Save item after every soil edit, so clearing a mandatory count
                // greys it out at once.
                soilCountQtyTextChanged();
            }
        });

        // Previous goes straight to validation with isPrev set; Next first passes the
        // mandatory-count check in btnNextActionOnClickListener.
        btnPrevious.setOnClickListener(v -> btnPreviousActionOnClickListener(true, false));

        btnNext.setOnClickListener(v -> btnNextActionOnClickListener(false, true));

        addRuinLossCountButtonsListeners();
    }

    private void soilCountQtyOnTextChanged(EditText editQty, Button btnMinus, Button btnPlus) {
        // -1 for blank or invalid text; as in the other watchers, it disables minus and leaves
        // plus enabled, and 9999 is the top value plus allows.
        int qty = Utils.getInteger(editQty.getText().toString(), -1);
        // set disable, -1 means problem conversion
        btnMinus.setEnabled(qty > 0);
        // set disable, -1 means problem conversion
        btnPlus.setEnabled(qty < 9999);
        editQty.setSelection(editQty.getText().length());
    }

    private void soilCountQtyTextChanged() {
        // itemSave is null until onPrepareOptionsMenu runs, so edits made before the menu exists
        // are skipped.
        if (itemSave != null) {
            if (isSoilCountMandatory && editSoilCountQty.getText().toString().trim().length() == 0) {
                disableItemSave();
            } else {
                enableItemSave();
            }
        }
    }

    /**
     * Increase the soil count quantity by 1
     */
    private void increaseSoilCountQty() {
        editSoilCountQty.requestFocus();
        // When the field is not null, the text goes through Utils.getInteger before being raised
        // by one.
        int qty =
                editSoilCountQty.getText() != null ? Utils.getInteger(editSoilCountQty.getText().toString()) : 0;
        qty++;
        editSoilCountQty.setText(String.valueOf(qty));
    }

    /**
     * Decrease the soil count quantity by 1
     */
    private void decreaseSoilCountQtyValue() {
        editSoilCountQty.requestFocus();
        // Blank text is not handled here; the watcher keeps this button disabled while the field
        // is blank or at 0.
        editSoilCountQty.setText(String.valueOf(Integer.parseInt(editSoilCountQty.getText().toString()) - 1));
    }

    /**
     * Previous button handler
     */
    private void btnPreviousActionOnClickListener(boolean isPrev, boolean isNext) {
        // Used by Previous, by Next when it is not blocked, and by Save. It records which one
        // fired, clears the dialog counter and then runs validation.
        setStatusButtonPressed(isPrev, isNext);
        validateEnteredQty();
    }

    private void setStatusButtonPressed(boolean isPrev, boolean isNext) {
        isPrevButtonPressed = isPrev;
        isNextButtonPressed = isNext;
        warningDialogsCount = 0;
        isAllowedNextProduct = true;
    }

    /**
     * Next button handler
     */
    private void btnNextActionOnClickListener(boolean isPrev, boolean isNext) {
        // A mandatory count left blank asks first; a Yes answer arrives in actionYes, which
        // validates using the flags already set here.
        if (isSoilCountMandatory && editSoilCountQty.getText().toString().trim().isEmpty()) {
            setStatusButtonPressed(isPrev, isNext);
            displayQuestionYesNoDialogSoilCountNeeded();
        } else {
            btnPreviousActionOnClickListener(isPrev, isNext);
        }
    }

    /**
     * Function that check if exist more soil count_products in order to move to an activity or another one
     */
    private void nextButtonAction() {
        // If is the last item or there is only one item, then go to the next activity
        if (position >= soilCountProducts.size() - 1) {
            createOrUpdateSoilCountTrans();
            saveAndExit = true;
            goToNextActivity();
        } else {
            // else move to the next product
            selectNext();
        }
    }

    /**
     * Go to the Stop Actions activity or SoilCountProductActivity
     */
    private void goToNextActivity() {

        Intent intent;
        // Goes back to the product list while some products are still unconfirmed; otherwise it
        // goes on to the stop actions.
        if (!DatabaseHelper.getInstance().getSoilTicketLineDBManager().existsProductsNotConfirmed()) {
            intent = new Intent(getApplicationContext(), StopActionsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), SoilCountProductActivity.class);
        }
        // With CLEAR_TOP, if the target is already in the back stack, the activities above it are
        // closed instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        createOrUpdateSoilCountTrans();
        // Without saveAndExit this only saves. Otherwise the product is redisplayed from the
        // stored transaction before the next screen starts.
        if (saveAndExit) {
            initProduct();
            enableDisableButtons();
            startActivity(intent);
            saveAndExit = false;
        }
    }


    /**
     * Ruin and lost are both checked even if the first one fails, so two OK dialogs can appear
     * together.
     */
    private boolean checkExceededCountRuinLoss() {
        boolean isExceeded = false;
        if (isSoilCountLoss) {
            isExceeded = isNotValidQty(actualRuinQty, R.string.msgRuinInventoryExceeded, 2);
            if (isNotValidQty(actualLostQty, R.string.msgLostInventoryExceeded, 3)) {
                isExceeded = true;
            }
        }
        return isExceeded;
    }

    private boolean checkExceededCountSoil() {
        // viewIdx 1 makes isNotValidQty show the Yes/No inventory dialog instead of the OK-only
        // one.
        return isNotValidQty(actualSoilQty, R.string.msgInventoryExceeded, 1);

    }

    private boolean checkExceededDeviation(boolean isSoilCountExceeded) {
        boolean isExceedeDeviation = false;
        // Soil deviation is skipped when soil already exceeds inventory, so only the inventory
        // dialog handles that field.
        if (!isSoilCountExceeded && isNotValidDeviation(actualSoilQty, R.string.msgDeviationExceeded, 1)) {
            isExceedeDeviation = true;
        }
        if (isSoilCountLoss) {
            if (isNotValidDeviation(actualRuinQty, R.string.msgRuinDeviationExceeded, 2)) {
                isExceedeDeviation = true;
            }

            if (isNotValidDeviation(actualLostQty, R.string.msgLostDeviationExceeded, 3)) {
                isExceedeDeviation = true;
            }
        }
        return isExceedeDeviation;
    }

    private void validateEnteredQty() {
        updateActualQty();
        // Zero inventory skips every check and moves on directly.
        if (currentSoilCountProduct.getInventory() > 0) {
            // Ruin or lost above inventory stops here; the OK dialog resets the field to 0 and the
            // user has to press again.
            if (checkExceededCountRuinLoss()) {
                return;
            }
            boolean isSoilCountExceeded = checkExceededCountSoil();
            this.isSoilCountExceeded = isSoilCountExceeded;
            // Deviation is checked even when soil exceeded inventory, so ruin and lost deviation
            // dialogs may open alongside the inventory dialog; the returns below then leave the
            // rest to the dialog answers.
            boolean isDeviationExceeded = checkExceededDeviation(isSoilCountExceeded);
            if (isSoilCountExceeded) {
                return;
            }
            if (isDeviationExceeded) {
                return;
            }
        }
        nextAction();
    }

    private void nextAction() {
        // Previous and Next both go through goToNextProduct, which picks the direction from
        // isNextButtonPressed; with neither flag set, this is the Save path.
        if (isPrevButtonPressed) {
            isNextButtonPressed = false;
            goToNextProduct();
        } else if (isNextButtonPressed) {
            isPrevButtonPressed = false;
            goToNextProduct();
        } else {
            goToNextActivity();
        }
    }

    private boolean isNotValidDeviation(int count, int idString, int viewIdx) {
        // Blank (-1) and 0 count as passed. Otherwise the deviation is count / inventory * 100
        // compared with >=; for example, inventory 40, count 10 and a 25 percent setting give
        // 25.0, which raises the dialog. A setting of 0 turns the check off.
        if (count == -1 || count == 0) {
            warningDialogsCount++;
            return false;
        } else {
            if (RouteAssistantApp.getSoilDeviationPercentage() != 0 && currentSoilCountProduct.getInventory() != 0) {
                double calculo =
                        ((double) count / (double) currentSoilCountProduct.getInventory()) * 100.0;
                if (calculo >= RouteAssistantApp.getSoilDeviationPercentage()) {
                    showDeviationPercentageDialog(idString, viewIdx);
                    return true;
                }
            }
            warningDialogsCount++;
            return false;
        }
    }

    private boolean isNotValidQty(int count, int idString, int viewIdx) {
        // Blank counts as valid and a value equal to inventory passes; with inventory 12, only 13
        // or more fails.
        if (count == -1) {
            return false;
        }
        if (count > currentSoilCountProduct.getInventory()) {
            if (viewIdx == 1) {
                showInventoryExceededDialog(viewIdx);
            } else {
                showRuinLossInventoryExceededDialog(idString, viewIdx);
            }
            return true;
        }
        return false;
    }

    /**
     * OK-only dialog with no navigation: it resets the offending field to 0 and the user must
     * press again.
     */
    private void showRuinLossInventoryExceededDialog(int msgCode, int viewIdx) {

        AlertDialog.Builder b = new AlertDialog.Builder(this);

        // Set the title of the dialog window
        b.setTitle(getResources().getString(R.string.titleInventoryExceeded));
        b.setMessage(getResources().getString(msgCode));

        b.setCancelable(true);

        // Set the listener for the positive button (Okay)
        b.setPositiveButton(getResources().getString(R.string.msgOkay), (dialog, which) -> {
            resetCountQtyPerView(viewIdx);
            dialog.dismiss();
        });

        // Show the dialog.
        b.show();
    }

    private void showInventoryExceededDialog(int viewIdx) {
        // Initialize
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        // Set the title of the dialog window
        b.setTitle(getResources().getString(R.string.titleInventoryExceeded));

        // Set a message to display
        b.setMessage(getResources().getString(R.string.msgInventoryExceeded));

        // Indicate that the dialog can be dismissed by clicking outside the dialog area
        b.setCancelable(true);

        // Set the listener for the positive button (Yes)
        b.setPositiveButton(getResources().getString(R.string.msgYes), (dialog, which) -> {
            // Yes accepts a soil count above inventory and continues at once, moving to another
            // product only if no deviation dialog was answered No in this round.
            saveAndExit = true;
            updateActualQty();
            warningDialogsCount = 0;
            if (isNextButtonPressed || isPrevButtonPressed) {
                if (isAllowedNextProduct) {
                    goToNextProduct();
                }
                isAllowedNextProduct = true;
            } else {
                goToNextActivity();
            }
            isSoilCountExceeded = false;
            isAllowedNextProduct = true;
            dialog.dismiss();
        });

        // Set the listener for the negative button (No)
        b.setNegativeButton(getResources().getString(R.string.msgNo), (dialog, which) -> {
            // No resets the soil count to 0, focuses it again and stays on this product.
            saveAndExit = false;
            resetCountQtyPerView(viewIdx);
            updateEditFieldState();
            updateActualQty();
            isSoilCountExceeded = true;
            warningDialogsCount = 0;
            dialog.cancel();
        });

        // Show the dialog.
        b.show();
    }

    /**
     * Shows a warning that the entered quantity reaches the soil deviation percentage.
     *
     * @param messageString resource id of the message
     * @param viewIdx       quantity field to reset on No
     */
    private void showDeviationPercentageDialog(int messageString, int viewIdx) {

        // Opened from isNotValidDeviation; several of these can open in one validation, one for
        // each field over the percentage.
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        // Set the title of the dialog window
        b.setTitle(getResources().getString(R.string.titleDeviationExceeded));

        // Set a message to display
        b.setMessage(getResources().getString(messageString) + getResources().getString(
                R.string.msgDeviationValue) + " " + RouteAssistantApp.getSoilDeviationPercentage() + "%");


        // Indicate that the dialog can be dismissed by clicking outside the dialog area
        b.setCancelable(true);

        // Set the listener for the positive button (Yes)
        b.setPositiveButton(getResources().getString(R.string.msgYes), (dialog, which) -> {
            saveAndExit = true;
            updateActualQty();
            warningDialogsCount++;
            // Move on only once every deviation warning has been answered
            if (!isSoilCountExceeded && warningDialogsCount == (isSoilCountLoss ? 3 : 1)) {
                warningDialogsCount = 0;
                if (isNextButtonPressed || isPrevButtonPressed) {
                    if (isAllowedNextProduct) {
                        goToNextProduct();
                    }
                    isAllowedNextProduct = true;
                } else {
                    goToNextActivity();
                }
            }
            dialog.dismiss();
        });

        // Set the listener for the negative button (No)
        b.setNegativeButton(getResources().getString(R.string.msgNo), (dialog, which) -> {
            // No resets the field and blocks moving for this round; the counter still advances so
            // that the other stacked answers are counted.
            saveAndExit = false;
            resetCountQtyPerView(viewIdx);
            updateEditFieldState();
            updateActualQty();
            isAllowedNextProduct = false;
            warningDialogsCount++;
            dialog.cancel();
        });

        // Show the dialog.
        b.show();
    }

    /**
     * 1 is soil, 2 is ruin and 3 is lost; other values change nothing. Setting the text also fires
     * that field's watcher.
     */
    private void resetCountQtyPerView(int viewIdx) {
        switch (viewIdx) {
            case 1:
                editSoilCountQty.setText(String.valueOf(0));
                break;
            case 2:
                editRuinCountQty.setText(String.valueOf(0));
                break;
            case 3:
                editLostCountQty.setText(String.valueOf(0));
                break;
        }
    }

    private void goToNextProduct() {
        // Only the direction is chosen here; both branches save before the position changes.
        if (isNextButtonPressed) {
            nextButtonAction();
        } else {
            selectPrevious();
        }
    }

    /**
     * Create or update a temporal transaction with the soil counts or delete the transaction if there are
     * no soil count quantities entered
     */
    private void createOrUpdateSoilCountTrans() {
        // Reparses the fields first so the stored values match the screen.
        updateActualQty();

        try {
            // The lookup and the delete or createOrUpdate run in one database transaction.
            // Exceptions are logged and swallowed, so navigation carries on even if saving fails.
            TransactionManager.callInTransaction(
                    DatabaseHelper.getInstance().getConnectionSource(), (Callable<Void>) () -> {
                        // A blank field (-1) is stored as a null column.
                        Long qtyToSave = actualSoilQty == -1 ? null : (long) actualSoilQty;
                        Long qtyRuinToSave = actualRuinQty == -1 ? null : (long) actualRuinQty;
                        Long qtyLostToSave = actualLostQty == -1 ? null : (long) actualLostQty;
                        if (currentSoilCountProduct != null) {
                            TransactionDTO transactionTemp =
                                    DatabaseHelper.getInstance().getTransactionDBManager().getSoilCountTransaction(
                                            currentSoilCountProduct.getId());
                            if (transactionTemp == null) {
                                transactionTemp = new TransactionDTO();
                            }
                            // Delete the transaction if no quantities were entered, otherwise save them
                            if (actualSoilQty == -1 && (!isSoilCountLoss || (actualRuinQty == -1 && actualLostQty == -1))) {
                                if (transactionTemp != null) {
                                    DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionTemp);
                                    currentSoilCountProduct.setTransactionDTO(null);
                                }
                            } else {
                                populateSoilCountTransaction(qtyRuinToSave, qtyLostToSave, qtyToSave, transactionTemp);
                            }
                        }
                        return null;
                    });
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Every save overwrites the route, stop, device, user and timestamps; long1 holds the same
     * product id that getSoilCountTransaction is given.
     */
    private void populateSoilCountTransaction(Long qtyRuinToSave, Long qtyLostToSave, Long qtyToSave, TransactionDTO transactionTemp) {
        // Populated the temporal transaction
        transactionTemp.setRouteDto(currentRoute);
        transactionTemp.setRouteID(currentRoute.getOriginalRouteID());
        transactionTemp.setStopDto(currentStop);
        transactionTemp.setStopID(currentStop.getOriginal_id());
        transactionTemp.setType(403);
        transactionTemp.setStatus(0);
        transactionTemp.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transactionTemp.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionTemp.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionTemp.setLong1(currentSoilCountProduct.getId());
        transactionTemp.setLong2(qtyToSave);
        // Ruin and lost are written only when loss is on, so earlier values in those columns stay
        // unchanged otherwise.
        if (isSoilCountLoss) {
            transactionTemp.setLong3(qtyRuinToSave);
            transactionTemp.setLong4(qtyLostToSave);
        }
        transactionTemp.setLongDate1(ABSDateUtils.getLocalDateLong());

        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionTemp);

        // Attached to the product so initProduct can redisplay the values without reloading the
        // list.
        currentSoilCountProduct.setTransactionDTO(transactionTemp);
    }

    /**
     * Disable or enable the buttons (move between products)
     */
    private void enableDisableButtons() {
        // Previous is disabled on the first product, and Next reads Done on the last one.
        btnPrevious.setEnabled(position != 0);
        btnNext.setText(position == soilCountProducts.size() - 1 ?
                getResources().getString(R.string.lblDone) :
                getResources().getString(R.string.btnNext));
        enableMinusPlusButtons(editSoilCountQty, btnMinusSoilCountQty, btnPlusSoilCountQty);
        layoutIncreaseRuinCounts.setVisibility(isSoilCountLoss ? View.VISIBLE : View.GONE);
        layoutIncreaseLostCounts.setVisibility(isSoilCountLoss ? View.VISIBLE : View.GONE);
        if (isSoilCountLoss) {
            enableMinusPlusButtons(editRuinCountQty, btnMinusRuinCountQty, btnPlusRuinCountQty);
            enableMinusPlusButtons(editLostCountQty, btnMinusLostCountQty, btnPlusLostCountQty);
        }

        updateEditFieldState();
    }

    /**
     * Non-empty text is parsed as a long for the 0 and 9999 limits; an empty field disables minus
     * and leaves plus as it was.
     */
    private void enableMinusPlusButtons(EditText editQty, Button btnMinusQty, Button btnPlusQty) {
        if (editQty.getText() != null && !"".equals(editQty.getText().toString())) {
            btnMinusQty.setEnabled(Long.parseLong(editQty.getText().toString()) > 0);
            btnPlusQty.setEnabled(Long.parseLong(editQty.getText().toString()) < 9999);
        } else { //If its empty show plus but hide minus
            btnMinusQty.setEnabled(false);
        }
    }

    /**
     * Focus editSoilCountQty, select all its text and show the soft keyboard
     */
    private void updateEditFieldState() {
        // Also called after a No answer, so the soil field is selected and ready to be typed over.
        editSoilCountQty.requestFocus();
        editSoilCountQty.selectAll();
        inputMethodManager.showSoftInput(editSoilCountQty, InputMethodManager.SHOW_IMPLICIT);

    }

    /**
     * Applies the same hint, enabled state and setTextSize unit and size to both the ruin and lost
     * fields.
     */
    private void setHintTextSize(String hint, boolean enabled, float textSize, int unitType) {
        editLostCountQty.setHint(hint);
        editRuinCountQty.setHint(hint);
        editLostCountQty.setEnabled(enabled);
        editRuinCountQty.setEnabled(enabled);
        editLostCountQty.setTextSize(unitType, textSize);
        editRuinCountQty.setTextSize(unitType, textSize);
    }

    /**
     * Get the previous product selected.
     */
    private void selectPrevious() {
        // Saves before moving; the position never goes below 0.
        createOrUpdateSoilCountTrans();
        if (position > 0) {
            position--;
        }
        initProduct();
        enableDisableButtons();
    }

    /**
     * Get the next product selected.
     */
    private void selectNext() {
        createOrUpdateSoilCountTrans();
        // Callers reach this only when position is below the last index, which nextButtonAction
        // checks.
        position++;
        initProduct();
        enableDisableButtons();
    }

    private void updateActualQty() {
        // -1 marks blank or non-numeric text for the checks and for saving.
        actualSoilQty = Utils.getInteger(editSoilCountQty.getText().toString(), -1);
        if (isSoilCountLoss) {
            actualRuinQty = Utils.getInteger(editRuinCountQty.getText().toString(), -1);
            actualLostQty = Utils.getInteger(editLostCountQty.getText().toString(), -1);
        }
    }

    /**
     * Handles the Yes answer of the soil count needed dialog
     */
    @Override
    public void actionYes() {
        // Continues the blocked Next with the flags set in btnNextActionOnClickListener.
        validateEnteredQty();
    }

    /**
     * Handles the No answer of the soil count needed dialog
     */
    @Override
    public void actionNo() {
        // do nothing
    }


    /**
     * The Yes button is labelled Next; the answer comes back through actionYes or actionNo.
     */
    private void displayQuestionYesNoDialogSoilCountNeeded() {

        FragmentManager fm = getFragmentManager();
        QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();

        // Set buttons message
        questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.no));
        questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.btnNext));

        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.soilCountNeeded));
        questionYesNoDialog.setArguments(args);

        questionYesNoDialog.show(fm, "");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // itemSave is first set here, which turns on the live enable and disable in
        // soilCountQtyTextChanged.
        itemSave = menu.findItem(R.id.action_save);

        if (isSoilCountMandatory && editSoilCountQty.getText().toString().trim().length() == 0) {
            disableItemSave();
        }
        return true;
    }

    private void disableItemSave() {
        itemSave.setEnabled(false);
        Drawable icon = itemSave.getIcon();
        // mutate gives this item its own drawable state, so the alpha of 95 out of 255 does not
        // change other users of the same drawable.
        icon.mutate().setAlpha(95);
        itemSave.setIcon(icon);
    }

    private void enableItemSave() {
        itemSave.setEnabled(true);
        // Loading a fresh drawable brings back full opacity after disableItemSave.
        itemSave.setIcon(ContextCompat.getDrawable(this, R.drawable.check256));
    }
}
