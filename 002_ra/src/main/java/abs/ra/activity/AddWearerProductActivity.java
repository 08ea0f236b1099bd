/*
 * Adds one product, with its size, finishing method, emblem template, grade, reason, changes per
 * week and maximum inventory, to the current wearer and records the addition as an inventory
 * transaction. onCreate reads the product and size IDs from the intent and the current wearer,
 * stop, customer and route from RouteAssistantApp, loads two configuration values, then fills the
 * spinners and wires the listeners. Two text watchers keep changes per week and maximum inventory
 * in step, sharing the keepChangingText and firstTime flags so that neither echoes the other.
 * Saving, from the menu or the add-another button, runs inside one ORMLite transaction: it checks
 * required fields, maps the views to a new wearer inventory, stores it, stores a transaction that
 * references it, then opens the next screen.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Callable;

public class AddWearerProductActivity extends Activity {

    private static final String TAG = AddWearerProductActivity.class.getName();

    /**
     * actionPicked takes one of these two values and decides, after a save, whether the product
     * picker reopens (ACTION_ADD_ANOTHER) or the wearer or wearer inventory list opens
     * (ACTION_SAVE).
     */
    private static final int ACTION_SAVE = 0;
    private static final int ACTION_ADD_ANOTHER = 1;

    /**
     * Set from the optional addProduct extra; with transaction type 300 it sends a finished save
     * to the wearer inventory screen instead of the wearers list.
     */
    private boolean addProductForAddWearer = false;

    private TextView txtCustomerName, txtAccountNumber, txtWearerNumber, txtWearerName, txtProductDesc, txtProductCode,
            txtSizeCode;

    private Spinner spinnerFinishingMethod;
    private Spinner spinnerEmblemTemplate;

    private Spinner spinnerReason;
    private Spinner spinnerGrade;

    private ArrayAdapter<FinishingMethodDTO> adapterFinMethod;
    private ArrayAdapter<EmblemTemplateDTO> adapterEmblTemplate;
    private ArrayAdapter<ReasonCodeDTO> adapterReasonCode;
    private ArrayAdapter<GradeDTO> adapterGrade;

    private List<FinishingMethodDTO> finMethodList;
    private List<EmblemTemplateDTO> emblTemplateList;
    private List<ReasonCodeDTO> reasonCodeList;
    private List<GradeDTO> gradeList;

    private ReasonCodeDTO selectedReasonCode;
    private GradeDTO selectedGrade;

    private FinishingMethodDTO selectedFm;
    private EmblemTemplateDTO selectedEmbTempl;

    /**
     * Read from the productID and sizeID extras; onCreate unboxes them directly, so a missing
     * extra throws and is caught there.
     */
    private long selectedProductID;
    private long selectedSizeID;
    private EditText editChangesWeek, editMaxInventory, editRemark;

    private WearerDTO currentWearer;
    private StopDTO currentStop;
    private CustomerDTO currentCustomer;
    private RouteDTO currentRoute;

    private WearerFunctionDTO wearerFunctionDTO;

    private SizeDTO selectedSize;
    private ProductDTO selectedProduct;

    private Button btnAddAnotherProduct;

    /**
     * Grade returned by determineAndSelectDefaultGrade; createInventoryTransaction writes a grade
     * into the transaction only when the chosen grade differs from this one.
     */
    private GradeDTO defaultGrade;

    private int actionPicked;

    /**
     * Configuration entry CHANGESWEEKRELATEDTOMAX and its integer value. The code handles 1
     * (maximum inventory about twice changes per week), 2 (both equal) and 3 (changes per week
     * editable, no automatic sync); the value stays 0 when the entry is absent.
     */
    private ConfigurationDTO changesWeekRelatedToMaxSS;
    private int changesWeekRelatedToMax;
    /**
     * From ISCHANGESWEEKRELATEDTOMAXDEFAULT; when true, changes per week is editable and required,
     * and the maximum inventory watcher syncs only while firstTime holds or both fields are empty.
     */
    private boolean isChangesWeekRelatedToMaxDefault;

    /**
     * Fields checked by Utils.areAllRequiredNumberFieldsFilledWithMinimumValue before saving, each
     * mapped to its message string; built by createRequiredFieldsMap.
     */
    private Map<EditText, String> requiredFields;

    /**
     * Guard shared by both text watchers. When one watcher writes into the other field it clears
     * this flag, so the other field's watcher sees false, only sets it back to true and writes
     * nothing back; without it the two fields would keep rewriting each other.
     */
    private boolean keepChangingText = true;
    /**
     * True while automatic syncing between the two fields is armed; starts true and is recomputed
     * as "both fields empty" when either field loses focus or holds non-numeric text.
     */
    private boolean firstTime = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_wearer_add_product);

            Intent intent = getIntent();

            // getSerializableExtra gives null for a missing extra and unboxing that null into a
            // long throws; the catch below logs it and the screen stays partly set up.
            selectedProductID = (Long) intent.getSerializableExtra("productID");
            selectedSizeID = (Long) intent.getSerializableExtra("sizeID");

            // A reason code passed in is preselected and locked once the spinners are filled.
            if (intent.hasExtra("reasonCodeID")) {
                long reasonCodeID = (Long) intent.getSerializableExtra("reasonCodeID");
                selectedReasonCode = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
                        .queryForId(reasonCodeID);
            }

            if (intent.hasExtra("addProduct")) {
                addProductForAddWearer = (Boolean)intent.getSerializableExtra("addProduct");
            }

            currentWearer = DatabaseHelper.getInstance().getWearerDBMgr()
                    .queryForId(RouteAssistantApp.getCurrentWearerID());
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
            currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
                    .queryForId(RouteAssistantApp.getCurrentCustomerID());
            currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
            selectedProduct = DatabaseHelper.getInstance().getProductDbMgr().queryForId(selectedProductID);
            selectedSize = DatabaseHelper.getInstance().getSizeDBMgr().queryForId(selectedSizeID);
            // The wearer's function is later passed to determineDefaultGrade.
            wearerFunctionDTO = DatabaseHelper.getInstance().getWearerFunctionDBMgr().queryForId(currentWearer.getFunctionID());

            // Must run before the views are configured, because the enable state of the
            // changes-per-week field and the required-field map both depend on these settings.
            loadSettings();

            txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
            txtAccountNumber = (TextView) findViewById(R.id.txtAccountNoHeader);
            txtWearerNumber = (TextView) findViewById(R.id.txtAddWearerProductWearerNumber);
            txtWearerName = (TextView) findViewById(R.id.txtAddWearerProductWearerName);
            txtProductDesc = (TextView) findViewById(R.id.txtAddWearerProductProductDesc);
            txtProductCode = (TextView) findViewById(R.id.txtAddWearerProductProductCode);
            txtSizeCode = (TextView) findViewById(R.id.txtAddWearerProductSizeCode);

            spinnerFinishingMethod = (Spinner) findViewById(R.id.spinnerAddWearerProductFinMethod);
            spinnerEmblemTemplate = (Spinner) findViewById(R.id.spinnerAddWearerProductEmblTemplate);

            spinnerReason = (Spinner) findViewById(R.id.spinnerAddWearerProductReason);
            spinnerGrade = (Spinner) findViewById(R.id.spinnerAddWearerProductGrade);

            editChangesWeek = (EditText) findViewById(R.id.editAddWearerProductChgWeek);
            editMaxInventory = (EditText) findViewById(R.id.editAddWearerProductMaxInv);

            editRemark = (EditText) findViewById(R.id.editAddWearerProductRemark);

            // Changes per week is editable only when the default flag is set or the relation is 3;
            // with no CHANGESWEEKRELATEDTOMAX entry the field keeps its layout state.
            if(changesWeekRelatedToMaxSS != null) {
                editChangesWeek.setEnabled(isChangesWeekRelatedToMaxDefault || changesWeekRelatedToMax == 3);
            }

            if (!editChangesWeek.isEnabled()) {
                editChangesWeek.setHint("");
            }

            btnAddAnotherProduct = (Button) findViewById(R.id.btnAddAnotherProduct);

            // Spinners are filled before the emblem combo is refreshed, since
            // refreshEmblemTemplateCombo reads the selected finishing method to find the default
            // template.
            fillSpinnersWithData();

            refreshEmblemTemplateCombo();

            if (currentWearer != null && currentCustomer != null) {
                txtCustomerName.setText(currentCustomer.getCustomerName());
                txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
                txtWearerNumber.setText(String.valueOf(currentWearer.getWearerNumber()));
                txtWearerName.setText(currentWearer.getFullName());
            }

            if (selectedProduct != null && selectedSize != null) {
                txtProductDesc.setText(selectedProduct.getProductDescription());
                txtProductCode.setText(selectedProduct.getProductCode());
                txtSizeCode.setText(selectedSize.getSizeDescription());
            }

            // Locks the reason spinner on the reason passed in, so it cannot be changed on this
            // screen.
            if (selectedReasonCode != null) {
                spinnerReason.setSelection(adapterReasonCode.getPosition(selectedReasonCode));
                spinnerReason.setEnabled(false);
            }

            // An existing grade selection is kept only without the AUSCUSTOM module; otherwise the
            // default grade is computed and selected, and with AUSCUSTOM the grade spinner is also
            // disabled.
            if (selectedGrade != null && !RouteAssistantApp.hasModule("AUSCUSTOM")) {
                spinnerGrade.setSelection(adapterGrade.getPosition(selectedGrade));
            } else {
                determineAndSelectDefaultGrade();
            }

            // Runs after fillSpinnersWithData, so the finishing-method listener it installs
            // replaces the one set there.
            initListeners();

        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start AddWearerProductActivity", e);
        }
        // Outside the try block so the required-field map exists even when setup failed part way;
        // it uses the settings from loadSettings and the two edit fields.
        createRequiredFieldsMap();
    }

    /**
     * Reads the two configuration entries; a missing entry leaves its field at the Java default (0
     * or false). Integer.valueOf throws on non-numeric text, which surfaces in onCreate's catch,
     * and Boolean.valueOf yields true only for the text true, ignoring case.
     */
    private void loadSettings() {
        changesWeekRelatedToMaxSS = RouteAssistantApp.getConfigurationObject("CHANGESWEEKRELATEDTOMAX");
        if(changesWeekRelatedToMaxSS != null) {
            changesWeekRelatedToMax = Integer.valueOf(changesWeekRelatedToMaxSS.getPropertyValue());
        }
        ConfigurationDTO isChangesWeekRelatedToMaxDefaultSS = RouteAssistantApp.getConfigurationObject("ISCHANGESWEEKRELATEDTOMAXDEFAULT");
        if(isChangesWeekRelatedToMaxDefaultSS != null) {
            isChangesWeekRelatedToMaxDefault = Boolean.valueOf(isChangesWeekRelatedToMaxDefaultSS.getPropertyValue());
        }
    }

    /**
     * Builds the three data-driven spinners: finishing methods for the current customer and
     * product, reason codes for the current transaction type, and grades in priority order. When
     * the reason or grade list is null or empty, that spinner gets a one-item String adapter with
     * a "none defined" message, its typed adapter stays null and no selection listener is
     * attached, which is why later code checks instanceof before casting the selected item.
     */
    private void fillSpinnersWithData() {

        ////////////////// Finishing Methods //////////////////
        finMethodList = DatabaseHelper.getInstance().getFinishingMethodDBMgr()
                .getFmForCustomerAndProduct(currentCustomer.getId(), selectedProductID);

        adapterFinMethod = new ArrayAdapter<FinishingMethodDTO>(this, android.R.layout.simple_spinner_dropdown_item,
                finMethodList);
        spinnerFinishingMethod.setAdapter(adapterFinMethod);

        // A spinner holds one listener, and initListeners replaces this one, so selectedFm is not
        // kept current here; mapViewToObject reads the spinner directly instead.
        spinnerFinishingMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                selectedFm = (FinishingMethodDTO) spinnerFinishingMethod.getItemAtPosition(arg2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ////////////////// Reason Code //////////////////

        reasonCodeList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
                .getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());

        if (reasonCodeList == null || reasonCodeList.size() == 0) {
            ArrayAdapter<String> noReasonAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);

            noReasonAdapter.add(getResources().getString(R.string.txtNoReasonDefined));

            spinnerReason.setAdapter(noReasonAdapter);
            spinnerReason.setSelection(0);
        } else {
            adapterReasonCode = new ArrayAdapter<ReasonCodeDTO>(this, android.R.layout.simple_spinner_dropdown_item,
                    reasonCodeList);
            spinnerReason.setAdapter(adapterReasonCode);
            spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    selectedReasonCode = (ReasonCodeDTO) spinnerReason.getItemAtPosition(arg2);

                    // The default grade depends on the reason code, so each reason change
                    // recomputes and reselects it, overriding any grade picked by hand.
                    determineAndSelectDefaultGrade();

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
        /////////////////////////////////////////////////

        ////////////////// Grade //////////////////

        gradeList = DatabaseHelper.getInstance().getGradeDBManager().getAllGradesOrderByPriority();

        if (gradeList == null || gradeList.size() == 0) {
            ArrayAdapter<String> noGradeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);

            noGradeAdapter.add(getResources().getString(R.string.txtNoGradeDefined));

            spinnerGrade.setAdapter(noGradeAdapter);
            spinnerGrade.setSelection(0);
        } else {
            adapterGrade = new ArrayAdapter<GradeDTO>(this, android.R.layout.simple_spinner_dropdown_item, gradeList);
            spinnerGrade.setAdapter(adapterGrade);

            spinnerGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    selectedGrade = (GradeDTO) spinnerGrade.getItemAtPosition(arg2);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
        /////////////////////////////////////////////////

    }

    /**
     * Wires the add-another button, the finishing-method spinner and the paired text watchers and
     * focus listeners for changes per week and maximum inventory.
     */
    private void initListeners() {

        btnAddAnotherProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The add-another path goes straight to saving, without the reason check that the
                // save menu item runs.
                actionPicked = ACTION_ADD_ANOTHER;

                saveWearerAndWearerInventoryAndTransaction();
            }
        });

        if (spinnerFinishingMethod != null) {
            // Each change of finishing method rebuilds the emblem template list, because the
            // default template depends on customer, product and finishing method together.
            spinnerFinishingMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> paren, View view, final int arg2, final long arg3) {
                    refreshEmblemTemplateCombo();
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {

                }
            });
        }

        // Keeps changes per week in line with max inventory, depending on the configured relation
        editMaxInventory.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(editMaxInventory.getText() != null) {

                    int value;
                    try {
                        // Non-numeric text, including an empty field, lands in the catch below.
                        value = Integer.parseInt(s.toString());
                        if(keepChangingText) {
                            // Relation 2 copies the value unchanged, e.g. maximum 6 gives 6
                            // changes per week. Syncing only happens while firstTime holds, both
                            // fields are empty, or the default flag is off.
                            if(changesWeekRelatedToMax == 2 && (firstTime || areChangesPerWeekAndManInvReseted() || !isChangesWeekRelatedToMaxDefault)) {
                                keepChangingText = false;
                                editChangesWeek.setText(String.valueOf((int)value));
                            } else if(changesWeekRelatedToMax == 1 && (firstTime || areChangesPerWeekAndManInvReseted() || !isChangesWeekRelatedToMaxDefault)) {
                                // Relation 1 halves with integer division but keeps 1 at 1:
                                // maximum 7 gives 3, maximum 6 gives 3, maximum 1 gives 1, maximum
                                // 0 gives 0.
                                value = value == 1 ? 1 : value/2;
                                keepChangingText = false;
                                editChangesWeek.setText(String.valueOf((int)value));
                            }
                        } else {
                            keepChangingText = true;
                        }
                    } catch (NumberFormatException nfe) {
                        // An emptied or non-numeric maximum clears changes per week too; the
                        // watcher pass triggered by that write only restores the guard. firstTime
                        // is then re-armed when both fields ended up empty, so clearing the field
                        // restarts syncing.
                        if(keepChangingText) {
                            keepChangingText = false;
                            editChangesWeek.setText("");
                        } else {
                            keepChangingText = true;
                        }
                        firstTime = areChangesPerWeekAndManInvReseted();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }

        });
        // Leaving either field re-arms syncing only when both are empty, so once values are
        // entered and focus moves on, later edits stop overwriting the other field, except in the
        // maximum inventory watcher when the default flag is off.
        editMaxInventory.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    firstTime = areChangesPerWeekAndManInvReseted();
                }
            }
        });
        editChangesWeek.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    firstTime = areChangesPerWeekAndManInvReseted();
                }
            }
        });
        // Keeps max inventory in line with changes per week, depending on the configured relation
        editChangesWeek.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                int value;
                try {
                    value = Integer.parseInt(s.toString());
                    if(keepChangingText) {
                        // Relation 2 copies the value, e.g. 4 changes per week gives maximum 4.
                        if(changesWeekRelatedToMax == 2 && (firstTime || areChangesPerWeekAndManInvReseted())) {
                            keepChangingText = false;
                            editMaxInventory.setText(String.valueOf((int)value));
                        } else if((changesWeekRelatedToMax == 1 && (firstTime || areChangesPerWeekAndManInvReseted()) || changesWeekRelatedToMaxSS == null)) {
                            value = value == 0 ? 0 : value*2 + 1;
                            keepChangingText = false;
                            editMaxInventory.setText(String.valueOf((int)value));
                        }
                    } else {
                        keepChangingText = true;
                    }
                } catch (NumberFormatException nfe) {
                    // Mirrors the maximum inventory watcher: an empty or non-numeric value clears
                    // maximum inventory and re-arms syncing when both fields are empty.
                    if(keepChangingText) {
                        keepChangingText = false;
                        editMaxInventory.setText("");
                    } else {
                        keepChangingText = true;
                    }
                    firstTime = areChangesPerWeekAndManInvReseted();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }

        });
    }

    /**
     * True only when both fields hold no text at all; whitespace counts as text.
     */
    public boolean areChangesPerWeekAndManInvReseted() {
        return editChangesWeek.getText().toString().isEmpty() && editMaxInventory.getText().toString().isEmpty();
    }

    /**
     * Rebuilds the emblem template spinner from the customer's active templates plus one extra
     * blank entry that stands for no template, then selects the default template for the customer,
     * product and finishing method. fmID stays -1 when no finishing method is selected, and
     * position 0 is selected when no entry has the default template's ID.
     */
    private void refreshEmblemTemplateCombo() {

        FinishingMethodDTO finMethod = (FinishingMethodDTO) spinnerFinishingMethod.getSelectedItem();

        long fmID = -1;
        if (finMethod != null) {
            fmID = finMethod.getID();
        }
        emblTemplateList = DatabaseHelper.getInstance().getEmblemTemplateDBMgr()
                .getAllActiveEmblemTemplatesForCustomer(currentCustomer.getId());

        // mapViewToObject turns an entry whose ID is -1 back into no template.
        emblTemplateList.add(new EmblemTemplateDTO());// add None in the list

        long templateID = DatabaseHelper.getInstance().getCustProdDBMgr()
                .getDefaultEmbTempForCustProdFm(currentCustomer.getId(), selectedProductID, fmID);

        int pos = 0;

        ListIterator iterator = emblTemplateList.listIterator();
        while (iterator.hasNext()) {
            EmblemTemplateDTO embTemp = (EmblemTemplateDTO) iterator.next();
            if (embTemp.getId() == templateID) {
                // nextIndex is one past the element just returned, so a match at the third entry
                // gives nextIndex 3 and pos 2.
                pos = iterator.nextIndex() - 1;
                break;
            }
        }

        adapterEmblTemplate = new ArrayAdapter<EmblemTemplateDTO>(this, android.R.layout.simple_spinner_dropdown_item,
                emblTemplateList);
        spinnerEmblemTemplate.setAdapter(adapterEmblTemplate);
        spinnerEmblemTemplate.setSelection(pos);

        spinnerEmblemTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                selectedEmbTempl = (EmblemTemplateDTO) spinnerEmblemTemplate.getItemAtPosition(arg2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_addwearerproduct_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            // Save checks the reason first, then runs the same save as the add-another button with
            // ACTION_SAVE.
            case R.id.action_saveWearerProduct:

                if (isReasonCodeFilled()) {
                    actionPicked = ACTION_SAVE;
                    saveWearerAndWearerInventoryAndTransaction();
                } else {
                    CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgReasonCode));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The rightward slide mirrors the leftward slide used when opening the product picker.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Builds an unsaved WearerInventoryDTO from the current selections and fields. The wearer is
     * reloaded from the database rather than taken from currentWearer. Integer.parseInt throws on
     * non-numeric changes-per-week text (empty is left unset) or empty or non-numeric
     * maximum-inventory text; inside
     * saveWearerAndWearerInventoryAndTransaction that aborts the ORMLite transaction.
     */
    public Object mapViewToObject() {

        WearerDTO wearer = DatabaseHelper.getInstance().getWearerDBMgr()
                .queryForId(RouteAssistantApp.getCurrentWearerID());

        WearerInventoryDTO wearerInventory = new WearerInventoryDTO();

        wearerInventory.setWearerDTO(wearer);
        wearerInventory.setWearerEmploymentID(wearer.getWearerEmploymentID());

        wearerInventory.setCustomerID(currentCustomer.getId());
        wearerInventory.setProductDTO(DatabaseHelper.getInstance().getProductDbMgr().queryForId(selectedProductID));
        wearerInventory.setSizeDTO(DatabaseHelper.getInstance().getSizeDBMgr().queryForId(selectedSizeID));
        selectedFm = (FinishingMethodDTO) spinnerFinishingMethod.getSelectedItem();
        wearerInventory.setFinishingMethodDTO(selectedFm);

        selectedEmbTempl = (EmblemTemplateDTO) spinnerEmblemTemplate.getSelectedItem();
        if (selectedEmbTempl.getId() == -1) {// -1 is None, so we dismiss it
            selectedEmbTempl = null;
        }

        wearerInventory.setEmblemTemplateDTO(selectedEmbTempl);

        if (!editChangesWeek.getText().toString().isEmpty()) {
            wearerInventory.setChangesPerWeek(Integer.parseInt(editChangesWeek.getText().toString()));
        }
        wearerInventory.setMaxInv(Integer.parseInt(editMaxInventory.getText().toString()));
        // Circulating inventory starts at 0 for a newly added product.
        wearerInventory.setCircInv(0);

        // Active date is the earlier of the route's driving date and today, e.g. a route driven
        // tomorrow starts the product today, one driven yesterday starts it yesterday.
        wearerInventory
                .setDateActive((currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong()) ? ABSDateUtils
                        .getLocalDateLong() : currentRoute.getDrivingDate());
        // Inactive date is set to the maximum date, so the product stays open-ended.
        wearerInventory.setDateInactive(ABSDateUtils.getMaxDateLong());

        wearerInventory.setActiveYN(true);

        wearerInventory.setRemark(!"".equals(editRemark.getText().toString()) ? editRemark.getText().toString() : "");
        // Only set when grades exist; the placeholder adapter holds a String.
        if (spinnerGrade.getSelectedItem() instanceof GradeDTO) {
            selectedGrade = (GradeDTO) spinnerGrade.getSelectedItem();
            wearerInventory.setSpecialGrade(selectedGrade);
        }

        return wearerInventory;
    }

    /**
     * Runs validation, the optional wearer activation, inventory creation, transaction creation
     * and navigation inside one ORMLite transaction. A required field that is missing or below 1
     * returns before anything is written. Inventory and transaction creation log and rethrow their
     * exceptions, which, like exceptions thrown directly here such as parse failures in
     * mapViewToObject, roll the transaction back; the outer catch logs them, shows an error and
     * the screen stays open.
     */
    private void saveWearerAndWearerInventoryAndTransaction() {
        try {

            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {

                            if (!Utils.areAllRequiredNumberFieldsFilledWithMinimumValue(requiredFields, 1)) {
                                return null;
                            }

                            // Transaction type 300 marks the wearer itself active before its
                            // inventory is added.
                            if (RouteAssistantApp.getCurrentTransactionType() == 300) {
                                updateCurrentNewWearer();
                            }

                            WearerInventoryDTO wearerInventory = (WearerInventoryDTO) mapViewToObject();

                            if (wearerInventory != null) {
                                // Order matters: createNewWearerInventory stores the new inventory
                                // ID in RouteAssistantApp, and createInventoryTransaction reloads
                                // the inventory by that ID.
                                createNewWearerInventory(wearerInventory);
                                createInventoryTransaction();

                                // startActivity is called here inside the callable, before the
                                // transaction commits.
                                if (actionPicked == ACTION_ADD_ANOTHER) {
                                    openSelectProductScreen();
                                } else if (actionPicked == ACTION_SAVE) {
                                    openWearersOrWearerInventoryScreen();
                                }
                            }

                            return null;
                        }

                    });

        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
            CustomToast.showLong(getApplicationContext(), R.string.CODE_UNEXPECTED);
        }
    }

    /**
     * Reloads the current wearer, marks it active and sets its active date to the earlier of
     * driving date and today, as for the inventory; a missing wearer is skipped.
     */
    private void updateCurrentNewWearer() {
        try {
            WearerDTO wearer = DatabaseHelper.getInstance().getWearerDBMgr()
                    .queryForId(RouteAssistantApp.getCurrentWearerID());

            if (wearer != null) {
                wearer.setActiveYN(true);

                wearer.setDateActive((currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong()) ? ABSDateUtils
                        .getLocalDateLong() : currentRoute.getDrivingDate());

                DatabaseHelper.getInstance().getWearerDBMgr().update(wearer);
            }

        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
        }

    }

    /**
     * ORMLite's create fills the generated ID into the object, which becomes the current wearer
     * inventory ID for the next step. A failure is logged and rethrown, so the surrounding
     * transaction rolls back.
     */
    private void createNewWearerInventory(WearerInventoryDTO wearerInventory) {

        try {
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().create(wearerInventory);
            RouteAssistantApp.setCurrentWearerInventoryID(wearerInventory.getId());
        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Records the added product as a transaction of the current type with status 1, using the
     * generic slots: wearer names, remarks and codes in the strings; maximum inventory, changes
     * per week, product, size, finishing method, emblem template, wearer number, department and
     * function in the longs; rent price, locker and grade in the doubles. After the transaction is
     * stored, the inventory and, except for type 302, the wearer are updated to point to it.
     */
    private void createInventoryTransaction() {
        try {

            WearerInventoryDTO wearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                    .queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

            // The customer product supplies the rent price; when it or its price is missing,
            // Double1 is 0.0.
            CustomerProductDTO customerProduct = DatabaseHelper.getInstance().getCustProdDBMgr()
                    .getCustomerProduct(RouteAssistantApp.getCurrentCustomerID(), wearerInventory);

            TransactionDTO transaction = new TransactionDTO();

            transaction.setType(RouteAssistantApp.getCurrentTransactionType());
            transaction.setStatus(1);

            transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

            // Off-cycle transactions carry no stop.
            if (!RouteAssistantApp.isOffCycleMode()) {
                transaction.setStopID(currentStop.getOriginal_id());
                transaction.setStopDto(currentStop);
            }

            transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));

            transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transaction.setRouteID(currentRoute.getOriginalRouteID());
            transaction.setRouteDto(currentRoute);

            transaction.setCustomerID(currentCustomer.getId());

            transaction.setWearerDto(currentWearer);
            transaction.setWearerID(currentWearer.getWearerID());

            transaction.setWearerInvDto(wearerInventory);
            transaction.setWearerInvID(wearerInventory.getWearerInventoryID());

            if (spinnerReason.getSelectedItem() instanceof ReasonCodeDTO) {
                selectedReasonCode = (ReasonCodeDTO) spinnerReason.getSelectedItem();
                transaction.setReasonCodeDTO(selectedReasonCode);
            }

            transaction.setLongDate1((currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong()) ? ABSDateUtils
                    .getLocalDateLong() : currentRoute.getDrivingDate());
            transaction.setLongDate2(ABSDateUtils.getMaxDateLong());

            transaction.setString1(currentWearer.getFullName());
            transaction.setString2(currentWearer.getEmblemName());
            transaction.setString3(currentWearer.getLastName());
            transaction.setString4(currentWearer.getFirstName());
            transaction.setString5(currentWearer.getRemark());
            transaction.setString6(null);
            transaction.setString7(wearerInventory.getRemark());
            transaction.setString8(currentWearer.getAdminNumber());
            transaction.setString9(currentWearer.getBankCode());
            transaction.setString10(currentWearer.getLockerCode());

            transaction.setLong1((long) wearerInventory.getMaxInv());
            transaction.setLong2((long) wearerInventory.getChangesPerWeek());
            transaction.setLong3(wearerInventory.getProductDTO().getId());
            transaction.setLong4(wearerInventory.getSizeDTO().getId());
            transaction.setLong5(wearerInventory.getFinishingMethodDTO() != null
                    ? Long.valueOf(wearerInventory.getFinishingMethodDTO().getID()) : null);
            // Long6 is null when no emblem template was chosen.
            transaction.setLong6(
                    wearerInventory.getEmblemTemplateDTO() != null ? Long.valueOf(wearerInventory.getEmblemTemplateDTO().getId())
                            : null);
            transaction.setLong7(currentWearer.getWearerNumber());
            transaction.setLong8(currentWearer.getDepartmentID());
            transaction.setLong9(1L);
            transaction.setLong10(currentWearer.getFunctionID());
            // Consumption point is recorded only for type 300 when the app shows wearer
            // consumption points.
            if (RouteAssistantApp.showWearerConsumptionPoint() && RouteAssistantApp.getCurrentTransactionType() == 300) {
                transaction.setLong11(RouteAssistantApp.getCurrentConsumptionPointID());
            }
            transaction.setDouble1((customerProduct != null && customerProduct.getRentPrice() != null) ? customerProduct
                    .getRentPrice().doubleValue() : 0.0);
            transaction.setDouble2((double) currentWearer.getLockerID());

            if (spinnerGrade.getSelectedItem() instanceof GradeDTO) {
                selectedGrade = (GradeDTO) spinnerGrade.getSelectedItem();
                // Double3 stays unset when the chosen grade is the default, so only an overridden
                // grade is recorded.
                if (selectedGrade.getId() != defaultGrade.getId()) {
                    transaction.setDouble3((double) selectedGrade.getId());
                }
            }

            DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
            // For type 302 the wearer keeps its existing transaction link; only the inventory is
            // linked.
            if(RouteAssistantApp.getCurrentTransactionType() != 302) {
                currentWearer.setTransaction(transaction);
                DatabaseHelper.getInstance().getWearerDBMgr().update(currentWearer);
            }
            wearerInventory.setTransaction(transaction);
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventory);

        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * CLEAR_TOP closes activities above an existing product picker instead of stacking another
     * one. For type 300 the reason goes along under the reasonCodeID key, the same key onCreate
     * reads to preselect and lock the reason.
     */
    public void openSelectProductScreen() {
        Intent intent = new Intent(getApplicationContext(), SelectProductActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (selectedReasonCode != null && RouteAssistantApp.getCurrentTransactionType() == 300) {
            intent.putExtra("reasonCodeID", selectedReasonCode.getReasonCodeID());
        }

        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void openWearersOrWearerInventoryScreen() {
        // Type 302, or type 300 when the screen was opened with the addProduct extra, returns to
        // the wearer inventory list; every other case returns to the wearers list. Both clear
        // activities above the target.
        if (RouteAssistantApp.getCurrentTransactionType() == 302 || (RouteAssistantApp.getCurrentTransactionType() == 300 && this.addProductForAddWearer)) {
            // openWearerInventoryScreen
            Intent intent = new Intent(getApplicationContext(), WearerInventoryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        } else {
            // openWearersScreen
            Intent intent = new Intent(getApplicationContext(), WearersActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }
    }

    /**
     * Returns true whenever the reason spinner was found, whatever item it currently shows.
     */
    private boolean isReasonCodeFilled() {
        boolean result = false;
        if (spinnerReason != null) {
            result = true;
        }
        return result;
    }

    /**
     * Asks the grade manager for the default grade from customer, reason code and wearer function,
     * selects it and stores it in both selectedGrade and defaultGrade. Called from onCreate and on
     * every reason change.
     */
    public void determineAndSelectDefaultGrade() {

        defaultGrade = DatabaseHelper.getInstance().getGradeDBManager()
                .determineDefaultGrade(currentCustomer, selectedReasonCode, wearerFunctionDTO, null);

        if (adapterGrade != null) {
            spinnerGrade.setSelection(adapterGrade.getPosition(defaultGrade));
        }
        selectedGrade = defaultGrade;

        // With the AUSCUSTOM module the grade is fixed to the default: the spinner is disabled and
        // its background removed.
        if (RouteAssistantApp.hasModule("AUSCUSTOM")) {
            spinnerGrade.setEnabled(false);
            spinnerGrade.setBackground(null);
        }

    }

    /**
     * The LinkedHashMap's insertion order sets the order in which fields are checked. Changes per
     * week is required under the same flag-or-relation-3 condition onCreate uses to enable it;
     * maximum inventory is always required.
     */
    private void createRequiredFieldsMap() {
        requiredFields = new LinkedHashMap<>();
        if(isChangesWeekRelatedToMaxDefault || changesWeekRelatedToMax == 3) {
            requiredFields.put(editChangesWeek, getResources().getString(R.string.msgChgWeekFilled));
        }
        requiredFields.put(editMaxInventory, getResources().getString(R.string.msgMaxInvFilled));
    }
}
