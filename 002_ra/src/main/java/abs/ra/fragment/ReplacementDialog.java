/*
 * Collects a grade and a remark for a replacement of a scanned garment, or an abuse remark when
 * the transaction type is 806, and passes them to ScanItemActivity. The caller must call
 * setCurrentScannedGarment, and setSelectedReasonCode when a reason applies, before the view is
 * created, because initData loads the wearer inventory, wearer function and default grade from
 * them. onCreateView then wires the views, fills the grade spinner with the default grade first
 * and applies configuration. OK makes the activity create the scan transaction and, when
 * auto-return is configured and the product is not MBYO, process the returned item; the host must
 * be a ScanItemActivity.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ScanItemActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ReplacementDialog extends DialogFragment {

    // ************************************************************************************************
    // *** Fields
    // ************************************************************************************************

    private static final String TAG = ReplacementDialog.class.getName();
    /**
     * Request code that onActivityResult reacts to by refreshing the emblem template description.
     */
    public static final int REQUEST_EMBLEM_TEMPLATE = 1;
    public static final int RESULT_EMBLEM_TEMPLATE = 2;

    // Layout Components
    private TextView txtWearerAndProduct;
    private EditText etRemark;
    private TextView txtGrade;
    private TextView txtOverruleGrade;
    private TextView txtEmblemTemplate;
    private TextView txtEmblemTemplateDescription;
    private TextView txtEmblemTemplateWarning;
    private Spinner spinnerGrade;
    private Button btnOK;
    private Button btnCancel;

    // Layout layout
    private LinearLayout layoutViewEmblemTemplate;

    // Spinner Grade
    private ArrayAdapter<GradeDTO> adapterGrade;
    /**
     * Spinner items; populateWithData always puts the default grade or an empty GradeDTO at
     * position 0, so the initial selection is that entry.
     */
    private List<GradeDTO> gradeList;
    /**
     * Set once in initData and read by populateWithData, so the grade list depends on initData
     * having run first.
     */
    private GradeDTO defaultGrade;

    // Data
    private int raReplacementAutoreturn;

    // Selected Reason Code
    private ReasonCodeDTO selectedReasonCode;

    // Associated Garment
    private GarmentIDDTO currentScannedGarment;

    // Current Activity
    private Activity currentActivity;

    // Data
    private CustomerDTO currentCustomer;
    /**
     * Loaded in initData and also used by isMBYO and onActivityResult after the view exists.
     */
    private WearerInventoryDTO wearerInventory;
    private WearerFunctionDTO wearerFunction;

    // ************************************************************************************************
    // *** DialogFragment methods
    // ************************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (RouteAssistantApp.getCurrentTransactionType() == 806)
            getDialog().setTitle(getResources().getString(R.string.titleAbuseRemark));
        else
            getDialog().setTitle(getResources().getString(R.string.titleReplacementRemark));

        View viewReplacementDialog = View.inflate(
                new ContextThemeWrapper(currentActivity.getApplicationContext(),
                        R.style.WhiteSimpleTheme), R.layout.dialog_replacement, null);

        // Order matters: initComponents finds the views and then runs initData, which fills text
        // views and sets defaultGrade; populateWithData needs that grade, and loadSettings hides
        // the spinner only after it is filled.
        initComponents(viewReplacementDialog);
        initListeners();
        populateWithData();
        loadSettings();

        return viewReplacementDialog;
    }

    // ************************************************************************************************
    // *** Private Methods
    // ************************************************************************************************

    private void initComponents(View viewReplacementDialog) {
        txtWearerAndProduct = (TextView)viewReplacementDialog.findViewById(R.id.txtWearerAndProduct);
        etRemark = (EditText)viewReplacementDialog.findViewById(R.id.etRemark);
        txtGrade = (TextView)viewReplacementDialog.findViewById(R.id.txtGrade);
        txtOverruleGrade = (TextView)viewReplacementDialog.findViewById(R.id.txtOverruleGrade);
        spinnerGrade = (Spinner)viewReplacementDialog.findViewById(R.id.spinnerGrade);
        txtEmblemTemplate = (TextView) viewReplacementDialog.findViewById(R.id.txtEmblemTemplate);
        txtEmblemTemplateDescription = (TextView) viewReplacementDialog.findViewById(R.id.txtEmblemTemplateDescription);
        btnOK = (Button)viewReplacementDialog.findViewById(R.id.btnOK);
        btnCancel = (Button)viewReplacementDialog.findViewById(R.id.btnCancel);
        layoutViewEmblemTemplate = (LinearLayout) viewReplacementDialog.findViewById(R.id.layoutEmblemTemplate);
        txtEmblemTemplateWarning = (TextView) viewReplacementDialog.findViewById(R.id.txtEmblemTemplateWarning);

        // Runs after every findViewById because initData writes into these views.
        initData();
    }

    public void initData(){
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
                .queryForId(RouteAssistantApp.getCurrentCustomerID());
        try {
            // Looks up the inventory row by the scanned garment's wearerInventoryID and keeps the
            // first match; currentScannedGarment must be set. A SQLException is only logged, and
            // the code below continues with the previous wearerInventory value.
            wearerInventory = (WearerInventoryDTO) DatabaseHelper
                    .getInstance()
                    .getWearerInventoryDBMgr()
                    .queryForEq(
                            "wearerInventoryID",
                            currentScannedGarment.getWearerInventoryID()).get(0);
        } catch (SQLException e) {
            RaLog.e(TAG, e.getMessage(), e);
        }

        // Get the wearer function
        wearerFunction = DatabaseHelper.getInstance().getWearerFunctionDBMgr()
                .queryForId(wearerInventory.getWearerDTO().getFunctionID());

        // Must follow the inventory and function lookups, as getDefaultGrade reads
        // wearerInventory, currentCustomer and wearerFunction.
        defaultGrade = getDefaultGrade();

        List<EmblemTemplateDTO> activeEmblemTemplateList = DatabaseHelper.getInstance().getEmblemTemplateDBMgr().getAllActiveEmblemTemplatesForCustomer(currentCustomer.getId());

        txtWearerAndProduct.setText(wearerInventory.getWearerDTO().getFullName() + " " + wearerInventory.getProductDTO().getProductDescription());
        // Formats the grade label: code "A" with description "Worn" gives "A-Worn", code "A" with
        // no description gives "A", and a missing grade or code gives the txtNone string.
        txtGrade.setText((defaultGrade != null && defaultGrade.getGradeCode() != null) ? defaultGrade.getGradeCode()
                + (defaultGrade.getGradeDescription() != null ? "-"+defaultGrade.getGradeDescription() : "") : getResources().getString(R.string.txtNone));

        // The emblem template section is made visible only when the version check against 90403
        // passes and the customer has at least one active template; otherwise the views keep their
        // layout visibility.
        if(Utils.isABSSoluteVersionGreaterThan(90403) && !activeEmblemTemplateList.isEmpty()){
            layoutViewEmblemTemplate.setVisibility(View.VISIBLE);
            txtEmblemTemplate.setVisibility(View.VISIBLE);
            txtEmblemTemplateDescription.setVisibility(View.VISIBLE);

            // Description precedence: the template from the latest modify-inventory transaction,
            // then the inventory's own template; if neither exists the layout's text stays.
            EmblemTemplateDTO latestEditedEmblemTemplate = DatabaseHelper.getInstance().getEmblemTemplateDBMgr().getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(), wearerInventory.getId());
            if(latestEditedEmblemTemplate != null){
                txtEmblemTemplateDescription.setText(latestEditedEmblemTemplate.getTemplateDescription());
            }else if (wearerInventory.getEmblemTemplateDTO() != null){
                txtEmblemTemplateDescription.setText(wearerInventory.getEmblemTemplateDTO().getTemplateDescription());
            }

            // check if edited emblem template of wearer inventory is different than the original one
            // txt message in red
            TransactionDTO txInventoryEmblemEdited = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForWearerInventoryByType(wearerInventory, 314);
            // The warning shows when the type 314 transaction for this inventory has both long1
            // and long2 set and they differ by equals, for example 5 and 7; with 5 and 5, or with
            // either one null, it stays hidden.
            if(txInventoryEmblemEdited != null && txInventoryEmblemEdited.getLong1() != null && txInventoryEmblemEdited.getLong2() != null && !txInventoryEmblemEdited.getLong1().equals(txInventoryEmblemEdited.getLong2())){
                txtEmblemTemplateWarning.setVisibility(View.VISIBLE);
                txtEmblemTemplateWarning.setTextColor(Utils.getColor(R.color.textColorRed));
            }
        }
    }

    private void initListeners(){
        // OK passes the scanned ID, the selected grade's ID and the remark text to the activity;
        // if the empty placeholder grade is chosen, that object's ID is passed.
        btnOK.setOnClickListener(view -> createScanTransactionAndProcessReturnItem());
        // Close Button
        btnCancel.setOnClickListener(view -> dismiss());
    }

    private void populateWithData(){
        gradeList = new ArrayList<>();

        // Example: default G2 with grades G1, G2, G3 by priority gives G2, empty, G1, G3; with no
        // default the list is empty, G1, G2, G3; with AUSCUSTOM only the first entry remains.
        gradeList.add(defaultGrade != null ? defaultGrade : new GradeDTO());

        // Populate List with all other grades or just the default
        if (!RouteAssistantApp.hasModule("AUSCUSTOM")) {
            if (defaultGrade != null) {
                gradeList.add(new GradeDTO());
            }
            // Copied into a new list so that removing the default does not change the list the
            // manager returned.
            List<GradeDTO> otherGrades = new ArrayList<>(DatabaseHelper.getInstance().getGradeDBManager().getAllGradesOrderByPriority());
            // Removal depends on GradeDTO equality and drops only the first match, which keeps the
            // default from appearing twice.
            otherGrades.remove(defaultGrade);
            gradeList.addAll(otherGrades);
        }

        //Set the adapter
        adapterGrade = new ArrayAdapter<GradeDTO>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                gradeList);

        spinnerGrade.setAdapter(adapterGrade);
    }

    /**
     * A special grade on the inventory wins; otherwise the grade manager decides from customer,
     * reason code, function and inventory, and selectedReasonCode is null if its setter was never
     * called.
     */
    public GradeDTO getDefaultGrade(){
        GradeDTO grade;
        // Default is the Special nominated grade
        if (wearerInventory.getSpecialGrade() != null) {
            grade = wearerInventory.getSpecialGrade();
        } else {
            // Check if there's a grade setup for the given combination of wearer function / customer / reason code
            grade = DatabaseHelper.getInstance().getGradeDBManager().determineDefaultGrade(currentCustomer, selectedReasonCode, wearerFunction, wearerInventory);
        }
        return grade;
    }

    /**
     * Only affects the default grade if called before onCreateView, since initData reads it there.
     */
    public void setSelectedReasonCode(ReasonCodeDTO selectedReasonCode){
        this.selectedReasonCode = selectedReasonCode;
    }

    /**
     * The config value is parsed with Integer.valueOf, so a non-numeric value throws; when the key
     * is absent the field keeps 0 and no auto-return happens.
     */
    private void loadSettings(){
        // Look at the setup for this transaction type  to see if we can force a return
        if (RouteAssistantApp.getConfigurationObject("RAREPLACEMENTAUTORETURN") != null) {
            raReplacementAutoreturn = Integer.valueOf(RouteAssistantApp.getConfigurationObject(
                    "RAREPLACEMENTAUTORETURN").getPropertyValue());
        }

        // Hide overrule grade for AUS
        if (RouteAssistantApp.hasModule("AUSCUSTOM")) {
            // With AUSCUSTOM the spinner holds only the default entry, so hiding it still leaves
            // that entry selected for OK.
            txtOverruleGrade.setVisibility(View.GONE);
            spinnerGrade.setVisibility(View.GONE);
        }
    }

    // ************************************************************************************************
    // *** Setters / Getters
    // ************************************************************************************************

    public void setCurrentScannedGarment(GarmentIDDTO garment){
        // Must be called before the view is created, because initData dereferences the garment.
        this.currentScannedGarment = garment;
    }

    // ************************************************************************************************
    // *** Private Methods
    // ************************************************************************************************

    private void createScanTransactionAndProcessReturnItem(){

        // Create the Scan Replacement transaction
        ((ScanItemActivity) getActivity()).createScanTransaction(((ScanItemActivity) getActivity()).getScannedID(),
                ((GradeDTO) spinnerGrade.getSelectedItem()).getId(), String.valueOf(etRemark.getText()));

        // Process the returned item without displaying the grade dialog
        // For MBYO products, substitute always entered even if autoreturn

        if (raReplacementAutoreturn == 1 && !isMBYO()) {
            ((ScanItemActivity) getActivity()).processReturnItem();
        }

        // Dismissed after the activity calls, whether or not the return item was processed.
        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        // Only this request code is handled; resultCode and data are not read, so the description
        // is refreshed whatever the result.
        if(requestCode == REQUEST_EMBLEM_TEMPLATE){

            EmblemTemplateDTO latestEditedEmblemTemplate = DatabaseHelper.getInstance().getEmblemTemplateDBMgr().getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(), wearerInventory.getId());

            EmblemTemplateDTO selectedEmblemTemplate = DatabaseHelper.getInstance().getEmblemTemplateDBMgr().getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(), wearerInventory.getId());
            // Both variables come from the same query with the same customer and inventory IDs.
            if(selectedEmblemTemplate != null){
                txtEmblemTemplateDescription.setText(latestEditedEmblemTemplate.getTemplateDescription());
            }
        }
    }

    /**
     * Check if customer is MBYO products
     * */
    protected boolean isMBYO() {

        // Short-circuit: the customer-product lookup runs only when MERCHANDISEBUYOUTCHARGE is
        // enabled, and it needs currentCustomer and wearerInventory loaded.
        return RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE") &&
                DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(currentCustomer.getId(), wearerInventory.getProductDTO().getId());
    }
}
