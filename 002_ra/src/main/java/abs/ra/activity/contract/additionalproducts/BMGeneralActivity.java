/*
 * Abstract base for the screen that adds a contract product to the current customer, with billing
 * quantity, circulating inventory, gain reason and insurance prices. onCreate loads the layout,
 * lets the subclass bind views and data, attaches the quantity listeners, and then loads the
 * customer and its contract quantity-group limit. Leaving a quantity field reruns the contract
 * maximum check, and each failed check increments noOfMaxExceeded. Insurance rows come from the
 * contract insurances; an original price appears struck through once its field is edited. Saving
 * resets the counter and clears focus so the checks run again, then hands off to the subclass
 * billing step, the DeliveryFullProcessing delivery step, and closes.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.processes.QMGMaximumCheckProcess;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdInsPDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.RSContractProdInsPDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

public abstract class BMGeneralActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

    /**
     * Contract product being added; the subclass must set it in initViewAndData, because onCreate
     * reads its id right afterwards to load the quantity-group limit.
     */
    protected RSContractProdDTO currentContractProd;
    /**
     * Quantity-group limit for this customer's group and this contract product; every
     * QMGMaximumCheckProcess built by isMaxContractQtyExceeded checks against it.
     */
    protected RSContractProdQMGLDTO currentContractProdQMGLimit;
    protected CustomerDTO currentCustomerDTO;
    /**
     * Delivery half of the screen, injected through setDeliveryFullProcessing; saving, the start
     * date and the delivery comment all go through it, so it must be set before the user can save.
     */
    protected DeliveryFullProcessing deliveryFullProcessing;

    /**
     * Count of failed maximum checks; it is reset to 0 at the start of a save, and saving goes
     * ahead only if it is still 0 after focus is cleared.
     */
    protected int noOfMaxExceeded;

    /**
     * Reason codes of type "G"; null or empty means no reason is recorded on the billing
     * transaction.
     */
    protected List<ReasonCodeDTO> gainReasonList;
    /**
     * Single reason when only one exists, otherwise the last spinner pick; the listener also uses
     * it to tell the first spinner callback from later user changes.
     */
    protected ReasonCodeDTO selectedGainReason;

    protected CustomerProductDTO customerProductDTO;
    /**
     * Contract insurances loaded in initInsuranceFields; null or empty hides the whole insurance
     * section and writes no insurance records.
     */
    protected List<RSContractProdInsPDTO> rsContractProdInsurances;
    protected EditText editMMP, editMLP;
    protected EditText editGSP;
    protected EditText editGRP;
    protected EditText editGMP;
    protected EditText editGLP;
    protected EditText editImageCareIns;

    protected TextView txtOriginalMMP, txtOriginalMLP, txtOriginalGSP, txtOriginalGRP, txtOriginalGMP, txtOriginalGLP,
            txtOriginalImageCreIns;

    protected TextView txtImageCareInsuranceType;

    /**
     * Contract values captured by showAndPopulateInsuranceFields. MMP and MLP hold percentages and
     * the others hold prices. They serve as the struck-through originals and as the baseline that
     * edits are compared to, and they stay 0 for types the contract lacks.
     */
    protected double mmpPrice;
    protected double gspPrice;
    protected double glpPrice;
    protected double grpPrice;
    protected double imageCarePrice;
    protected double gmpPrice;
    protected double mlpPrice;

    protected LinearLayout layoutProductInsuranceType, layoutMaterialMaintenanceProtection, layoutGarmentMaintenanceProtection, layoutMaterialLossProtection,
            layoutGarmentSetupProtection, layoutGarmentLossProtection, layoutGarmentRepairProtection, layoutImageCareInsurance, layoutGainReason;

    protected EditText editBillingQty;
    protected EditText editCirculatingInv;

    protected Spinner spinnerGainReason;
    protected ArrayAdapter<ReasonCodeDTO> adapterGainReason;

    /**
     * Order matters: initViewAndData must bind editBillingQty, editCirculatingInv and
     * currentContractProd before initListeners and the limit query use them. The focus listeners
     * read currentCustomerDTO, which is assigned afterwards; that works because focus can only be
     * lost once the screen is shown.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_and_delivery);
        initViewAndData();
        initListeners();

        currentCustomerDTO = DatabaseHelper.getInstance().getCustomerDBManager()
                .queryForId(RouteAssistantApp.getCurrentCustomerID());
        currentContractProdQMGLimit = DatabaseHelper.getInstance().getRSContractProdQmglDBManager()
                .retrieveContractProdQMGroupLimit(currentCustomerDTO.getContractQMGroupId(), currentContractProd.getId());
    }

    /**
     * Attaches the billing-quantity watcher and the focus-loss maximum checks to the quantity
     * fields the subclass binds; a screen without one of them leaves it null.
     */
    protected void initListeners() {

        if (editBillingQty != null)
        editBillingQty.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke and on programmatic setText (setBillingQty and the
                // reset to 0 below), so subclasses can keep the total in step.
                updateTotalCostAmount();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Reset the quantity when it exceeds the contract maximum (1 = billing quantity)
        if (editBillingQty != null)
        editBillingQty.setOnFocusChangeListener((v, hasFocus) -> {
            // The check runs only when focus is lost and the customer belongs to a quantity group,
            // meaning a group id above 0; customers without a group are never limited.
            if (!hasFocus && currentCustomerDTO.getContractQMGroupId() > 0 &&
                    isMaxContractQtyExceeded(Utils.getInteger(editBillingQty.getText().toString()), 1)) {
                // Setting the text to 0 also fires the text watcher above, so the total is
                // recalculated for the cleared quantity.
                editBillingQty.setText(String.valueOf(0));
            }
        });

        // Reset the quantity when it exceeds the contract maximum (2 = circulating inventory)
        if (editCirculatingInv != null)
        editCirculatingInv.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && currentCustomerDTO.getContractQMGroupId() > 0 &&
                    isMaxContractQtyExceeded(Utils.getInteger(editCirculatingInv.getText().toString()), 2)) {
                editCirculatingInv.setText(String.valueOf(0));
            }
        });
    }

    /**
     * Delegates to a fresh QMGMaximumCheckProcess bound to this activity and the current limit.
     * Any call that returns true, including calls from subclasses, raises noOfMaxExceeded and so
     * blocks the next save until the counter is reset.
     */
    public boolean isMaxContractQtyExceeded(Integer qtyRequested, int qtyType) {
        boolean maxContractQtyExceeded = new QMGMaximumCheckProcess(this, currentContractProdQMGLimit)
                .isMaxContractQtyExceeded(qtyRequested, qtyType);
        if (maxContractQtyExceeded) {
            noOfMaxExceeded++;
        }
        return maxContractQtyExceeded;
    }

    /**
     * Subclass hook that binds views and loads data; onCreate calls it before listeners are
     * attached, so every field used there must be set here.
     */
    protected abstract void initViewAndData();

    /**
     * Empty by default; subclasses override it to recompute the total cost whenever the billing
     * quantity text changes.
     */
    protected void updateTotalCostAmount() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item's enabled state and icon are set separately in onPrepareOptionsMenu, not
        // here.
        getMenuInflater().inflate(R.menu.activity_billing_delivery_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The event is consumed even when nothing is saved. With an exceeded maximum the screen
        // stays open and the offending field has already been reset to 0 by its focus listener.
        if (id == R.id.action_saveProduct) {
            // This must run before the counter is read: it zeroes noOfMaxExceeded and then clears
            // focus, and on a field that still has focus Android calls its focus listener during
            // clearFocus, which reruns the maximum check and can increment the counter.
            clearFocusOnFields();
            if (noOfMaxExceeded == 0) {
                // If there are no garments days on the customer
                if (currentContractProd.getProductDTO().getTypeOfMerchandise() == 2 &&
                        (currentCustomerDTO.getGarmentRouteDays() == null || "".equals(currentCustomerDTO.getGarmentRouteDays()))) {
                    // For merchandise type 2, a customer with null or empty garment route days is
                    // asked to confirm first, and saving continues only through actionYes.
                    noGarmentsForThisCustomerQuestion();
                } else {
                    createTransactions();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the counter before clearing focus, so only checks run during this save are counted.
     * Null checks cover subclasses that leave either quantity field unbound.
     */
    private void clearFocusOnFields() {
        noOfMaxExceeded = 0;
        if (editBillingQty != null) {
            editBillingQty.clearFocus();
        }
        if (editCirculatingInv != null) {
            editCirculatingInv.clearFocus();
        }
        deliveryFullProcessing.clearFocusOnTextFields();
    }

    /**
     * Builds a new, unsaved customer product from the contract product. It is active from the
     * delivery start date up to the maximum date and carries the delivery comment as its billing
     * comment, so deliveryFullProcessing must be set first.
     */
    protected void createCustomerProductObjectWithMinData() {
        customerProductDTO = new CustomerProductDTO();
        customerProductDTO.setPlpc_id(-1L);
        customerProductDTO.setCustomer_id(RouteAssistantApp.getCurrentCustomerID());
        customerProductDTO.setProductDTO(currentContractProd.getProductDTO());
        customerProductDTO.setSizeDTO(currentContractProd.getSizeDTO());
        customerProductDTO.setFinMethodDTO(currentContractProd.getFinishingMethodDTO());
        customerProductDTO.setDateActive(ABSDateUtils.fromLocalDateToLong(deliveryFullProcessing.getStartDate()));
        customerProductDTO.setDateInactive(ABSDateUtils.getMaxDateLong());
        customerProductDTO.setEmblemTemplateDTO(null);
        customerProductDTO.setActiveYn(true);
        customerProductDTO.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        customerProductDTO.setCustomCode(null);
        customerProductDTO.setCustomDescription(currentContractProd.getProductDescription());
        customerProductDTO.setConfirmOnPDAYN(false);
        customerProductDTO.setStraightEvenReturnYN(false);

        customerProductDTO.setSizeBillingGroup(null);
        // Screen ids are read as longs from the contract product and narrowed to int for the
        // customer product.
        customerProductDTO.setBillingScreenId((int)currentContractProd.getBillingScreenId());
        customerProductDTO.setDeliveryScreenId((int)currentContractProd.getDeliveryScreenId());
        customerProductDTO.setBillingComment(deliveryFullProcessing.getDeliveryComment());

        customerProductDTO.setContractProductId(currentContractProd.getId());
    }

    /**
     * Runs each time the menu is invalidated, for example after a gain reason change, so the save
     * item reflects areAllFieldsFilled at that moment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable the save option only when all fields are filled
        MenuItem item = menu.findItem(R.id.action_saveProduct);


        if (areAllFieldsFilled()) {
            // A freshly loaded drawable is used because the disabled branch changes the alpha of
            // the current icon; reusing it would keep the item dimmed.
            item.setEnabled(true);
            item.setIcon(ContextCompat.getDrawable(getApplicationContext(),R.drawable.check256));
        } else {
            item.setEnabled(false);
            Drawable icon = item.getIcon();
            // mutate() gives this icon its own drawable state, so an alpha of 70 (out of 255) dims
            // only this menu item and not every use of the same resource.
            icon.mutate().setAlpha(70);
            item.setIcon(icon);
        }

        MenuItem deleteProduct = menu.findItem(R.id.action_deleteProduct);
        // This screen always adds a product, so the delete action is always hidden.
        deleteProduct.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Subclass rule for enabling save; it is only re-evaluated when the options menu is prepared
     * again.
     */
    protected abstract boolean areAllFieldsFilled();

    /**
     * Returns an unsaved billing transaction, but populateInsuranceType writes insurance records
     * to the database along the way. customerProductDTO must already exist, because the
     * transaction and those records both point to it.
     */
    protected TransactionDTO createNewBillingTransaction() {

        final TransactionDTO billingTransaction = new TransactionDTO();
        RouteDTO currentRoute = RouteAssistantApp.getCurrentRoute();
        billingTransaction.setRouteDto(currentRoute);
        billingTransaction.setRouteID(currentRoute.getOriginalRouteID());
        // In off-cycle mode there is no current stop, so the stop id and stop are left unset and
        // the status is 1 instead of 0.
        if (!RouteAssistantApp.isOffCycleMode()) {
            StopDTO currentStop = RouteAssistantApp.getCurrentStop();
            billingTransaction.setStopID(currentStop.getOriginal_id());
            billingTransaction.setStopDto(currentStop);
        }
        billingTransaction.setType(500);
        billingTransaction.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
        billingTransaction.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        billingTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        billingTransaction.setExportedTimestamp(null);
        billingTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        billingTransaction.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
        billingTransaction.setLongDate1(ABSDateUtils.fromLocalDateToLong(deliveryFullProcessing.getStartDate()));
        // Long1 holds the contract product id and Long2 its billing screen id, linking the
        // transaction back to the contract line.
        billingTransaction.setLong1(currentContractProd.getId());
        billingTransaction.setLong2(currentContractProd.getBillingScreenId());

        // With several reasons the spinner's current selection is used, and with exactly one that
        // single reason is used, matching initAndPopulateGainReason where the spinner is hidden
        // and never filled. A null or empty list leaves Long7 unset.
        if (gainReasonList != null && gainReasonList.size() > 0) {
            ReasonCodeDTO gainReason;
            if (gainReasonList.size() > 1) {
                gainReason = (ReasonCodeDTO) spinnerGainReason.getSelectedItem();
            } else {
                gainReason = gainReasonList.get(0);
            }
            billingTransaction.setLong7(gainReason.getReasonCodeID());
        }

        billingTransaction.setString1(deliveryFullProcessing.getDeliveryComment());

        // Customer product
        billingTransaction.setCustomerProductDTO(customerProductDTO);

        populateInsuranceType(billingTransaction);

        return billingTransaction;
    }

    /**
     * Writes one customer product insurance record per contract insurance and copies each type's
     * code, contract value and edited value into fixed transaction slots. MMP, GSP and Image Care
     * share String2/Double11/Double12, and MLP and GMP share String3/Double13/Double14, so when
     * both types of a pair are present the later one in the list is what the transaction keeps.
     */
    protected void populateInsuranceType(TransactionDTO billingTransaction) {
        CustomerProdInsPDTO custProdInsPCostMin;
        if (rsContractProdInsurances != null) {
            for (RSContractProdInsPDTO rsContractProdInsuranceP : rsContractProdInsurances) {

                custProdInsPCostMin = new CustomerProdInsPDTO();
                custProdInsPCostMin.setCustomerProduct(customerProductDTO);
                custProdInsPCostMin.setInsuranceTypeCode(rsContractProdInsuranceP.getInsuranceTypeCode());
                // MMP and MLP take the contract percentage and store the edited value as a
                // percentage; the remaining types use the price captured by
                // showAndPopulateInsuranceFields and store the edited value as a price.
                if (rsContractProdInsuranceP.getInsuranceTypeCode().equals("MMP")) {
                    billingTransaction.setString2(rsContractProdInsuranceP.getInsuranceTypeCode());
                    billingTransaction.setDouble11(rsContractProdInsuranceP.getPercentage());
                    // The edited value is re-read from the field at save time, so a user override
                    // replaces the contract value on both the transaction and the record.
                    billingTransaction.setDouble12(Utils.getDouble(editMMP.getText().toString()));
                    custProdInsPCostMin.setPercentage(billingTransaction.getDouble12());
                } else if (rsContractProdInsuranceP.getInsuranceTypeCode().equals("MLP")) {
                    billingTransaction.setString3(rsContractProdInsuranceP.getInsuranceTypeCode());
                    billingTransaction.setDouble13(rsContractProdInsuranceP.getPercentage());
                    billingTransaction.setDouble14(Utils.getDouble(editMLP.getText().toString()));
                    custProdInsPCostMin.setPercentage(billingTransaction.getDouble14());
                } else if (rsContractProdInsuranceP.getInsuranceTypeCode().equals("GSP")) {
                    billingTransaction.setString2(rsContractProdInsuranceP.getInsuranceTypeCode());
                    billingTransaction.setDouble11(gspPrice);
                    billingTransaction.setDouble12(Utils.getDouble(editGSP.getText().toString()));
                    custProdInsPCostMin.setPrice(billingTransaction.getDouble12());
                } else if (rsContractProdInsuranceP.getInsuranceTypeCode().equals("GMP")) {
                    billingTransaction.setString3(rsContractProdInsuranceP.getInsuranceTypeCode());
                    billingTransaction.setDouble13(gmpPrice);
                    billingTransaction.setDouble14(Utils.getDouble(editGMP.getText().toString()));
                    custProdInsPCostMin.setPrice(billingTransaction.getDouble14());
                } else if (rsContractProdInsuranceP.getInsuranceTypeCode().equals("GLP")) {
                    billingTransaction.setString4(rsContractProdInsuranceP.getInsuranceTypeCode());
                    billingTransaction.setDouble15(glpPrice);
                    billingTransaction.setDouble16(Utils.getDouble(editGLP.getText().toString()));
                    custProdInsPCostMin.setPrice(billingTransaction.getDouble16());
                } else if (rsContractProdInsuranceP.getInsuranceTypeCode().equals("GRP")) {
                    billingTransaction.setString5(rsContractProdInsuranceP.getInsuranceTypeCode());
                    billingTransaction.setDouble17(grpPrice);
                    billingTransaction.setDouble18(Utils.getDouble(editGRP.getText().toString()));
                    custProdInsPCostMin.setPrice(billingTransaction.getDouble18());
                } else { // Image Care
                    if (rsContractProdInsuranceP.getInsuranceTypeCode() != null && !rsContractProdInsuranceP.getInsuranceTypeCode().isEmpty()) {
                        billingTransaction.setString2(rsContractProdInsuranceP.getInsuranceTypeCode());
                        billingTransaction.setDouble11(imageCarePrice);
                        billingTransaction.setDouble12(Utils.getDouble(editImageCareIns.getText().toString()));
                        custProdInsPCostMin.setPrice(billingTransaction.getDouble12());
                    }
                }

                // The record is created for every list entry, even when no branch above matched;
                // in that case it has only the customer product and the code set.
                DatabaseHelper.getInstance().getCustomerProdInsPDBManager().create(custProdInsPCostMin);
            }
        }
    }

    /**
     * Subclass hook for building and saving the customer product;
     * createCustomerProductObjectWithMinData offers a minimal version to start from.
     */
    protected abstract void createCustomerProduct();

    /**
     * Called first in createTransactions; the subclass must leave customerProductDTO set, because
     * the delivery step that follows passes it on. A failed save must throw a RuntimeException.
     */
    protected abstract void createBillingTransaction();

    /**
     * Loads the "G" reason codes and decides how the reason is picked. No reasons hides the row,
     * one reason is preselected and the row is hidden, and two or more fill the spinner.
     */
    protected void initAndPopulateGainReason() {
        layoutGainReason = findViewById(R.id.layoutGainReason);
        spinnerGainReason = findViewById(R.id.spinnerGainReason);

        gainReasonList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllGainLostReasonsByType("G");

        if (gainReasonList != null && !gainReasonList.isEmpty()) {
            layoutGainReason.setVisibility(View.VISIBLE);
            if (gainReasonList.size() == 1) {
                layoutGainReason.setVisibility(View.GONE);
                selectedGainReason = gainReasonList.get(0);
            } else {
                adapterGainReason = new ArrayAdapter<ReasonCodeDTO>(this, android.R.layout.simple_spinner_dropdown_item, gainReasonList);

                // Apply the adapter to the spinner
                spinnerGainReason.setAdapter(adapterGainReason);
            }
        } else {
            layoutGainReason.setVisibility(View.GONE);
        }

        // The listener is attached in every case, but it only fires once the spinner has an
        // adapter, which happens only with two or more reasons.
        spinnerGainReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // On the callback that fires after the adapter is set, selectedGainReason is still
                // null, so the menu is not refreshed; later user picks find it set and refresh the
                // save button state.
                if (selectedGainReason != null) {
                    invalidateOptionsMenu();
                }

                selectedGainReason = (ReasonCodeDTO) spinnerGainReason.getItemAtPosition(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Must be called before the user can save, since saving, the start date and the comments all
     * use this object.
     */
    public void setDeliveryFullProcessing(DeliveryFullProcessing deliveryFullProcessing) {
        this.deliveryFullProcessing = deliveryFullProcessing;
    }

    public DeliveryFullProcessing getDeliveryFullProcessing() {
        return deliveryFullProcessing;
    }

    /**
     * Copies the delivery billing quantity into the field only for the SAL billing screen; setText
     * also fires the quantity watcher and therefore updateTotalCostAmount.
     */
    public void setBillingQty() {
        if (currentContractProd.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
            editBillingQty.setText(String.valueOf(getDeliveryFullProcessing().getBillingQty()));
        }
    }

    /**
     * Shows one row per contract insurance type and fills it with the contract value, formatted to
     * the configured number of price decimals. It also stores that value in the matching price
     * field, which the original-price labels and change listeners read. Call it after
     * initInsuranceFields.
     */
    protected void showAndPopulateInsuranceFields() {
        layoutProductInsuranceType.setVisibility(rsContractProdInsurances != null && rsContractProdInsurances.size() > 0 ? View.VISIBLE : View.GONE);

        if (rsContractProdInsurances != null) {
            for (RSContractProdInsPDTO rsContractProdInsuranceP : rsContractProdInsurances) {

                if (rsContractProdInsuranceP.getInsuranceTypeCode().equals("MMP")) {
                    layoutMaterialMaintenanceProtection.setVisibility(View.VISIBLE);
                    mmpPrice = rsContractProdInsuranceP.getPercentage();
                    editMMP.setText(Utils.formatDouble(mmpPrice,RouteAssistantApp.getNoOfPriceDecimals()));
                    // MMP and MLP editability is controlled by read-only modules, while the
                    // garment types and Image Care follow the contract's isInsuranceEditable flag.
                    editMMP.setEnabled(!RouteAssistantApp.hasModule("INSURANCEMMPREADONLY"));
                } else if (RouteAssistantApp.hasModule("BUDGETPROTECTIONMLP") &&
                        rsContractProdInsuranceP.getInsuranceTypeCode().equals("MLP")) {
                    layoutMaterialLossProtection.setVisibility(View.VISIBLE);
                    mlpPrice = rsContractProdInsuranceP.getPercentage();
                    editMLP.setText(Utils.formatDouble(mlpPrice,RouteAssistantApp.getNoOfPriceDecimals()));
                    editMLP.setEnabled(!RouteAssistantApp.hasModule("INSURANCEMLPREADONLY"));
                } else if (rsContractProdInsuranceP.getInsuranceTypeCode().equals("GMP")) {
                    layoutGarmentMaintenanceProtection.setVisibility(View.VISIBLE);
                    gmpPrice = rsContractProdInsuranceP.getPrice();
                    editGMP.setText(Utils.formatDouble(gmpPrice,RouteAssistantApp.getNoOfPriceDecimals()));
                    editGMP.setEnabled(rsContractProdInsuranceP.getContractProdDTO().getContractDTO().isInsuranceEditable());
                } else if (rsContractProdInsuranceP.getInsuranceTypeCode().equals("GSP")) {
                    layoutGarmentSetupProtection.setVisibility(View.VISIBLE);
                    gspPrice = rsContractProdInsuranceP.getPrice();
                    editGSP.setText(Utils.formatDouble(gspPrice,RouteAssistantApp.getNoOfPriceDecimals()));
                    editGSP.setEnabled(rsContractProdInsuranceP.getContractProdDTO().getContractDTO().isInsuranceEditable());
                } else if (rsContractProdInsuranceP.getInsuranceTypeCode().equals("GLP")) {
                    layoutGarmentLossProtection.setVisibility(View.VISIBLE);
                    glpPrice = rsContractProdInsuranceP.getPrice();
                    editGLP.setText(Utils.formatDouble(glpPrice,RouteAssistantApp.getNoOfPriceDecimals()));
                    editGLP.setEnabled(rsContractProdInsuranceP.getContractProdDTO().getContractDTO().isInsuranceEditable());
                } else if (rsContractProdInsuranceP.getInsuranceTypeCode().equals("GRP")) {
                    layoutGarmentRepairProtection.setVisibility(View.VISIBLE);
                    grpPrice = rsContractProdInsuranceP.getPrice();
                    editGRP.setText(Utils.formatDouble(grpPrice,RouteAssistantApp.getNoOfPriceDecimals()));
                    editGRP.setEnabled(rsContractProdInsuranceP.getContractProdDTO().getContractDTO().isInsuranceEditable());
                } else {
                    // Image Care
                    if (rsContractProdInsuranceP.getInsuranceTypeCode() != null && !rsContractProdInsuranceP.getInsuranceTypeCode().isEmpty()) {
                        layoutImageCareInsurance.setVisibility(View.VISIBLE);
                        imageCarePrice = rsContractProdInsuranceP.getPrice();
                        // Image Care has no fixed code, so the actual code is shown as the row
                        // label.
                        txtImageCareInsuranceType.setText(rsContractProdInsuranceP.getInsuranceTypeCode());
                        editImageCareIns.setText(Utils.formatDouble(imageCarePrice,RouteAssistantApp.getNoOfPriceDecimals()));
                        editImageCareIns.setEnabled(rsContractProdInsuranceP.getContractProdDTO().getContractDTO().isInsuranceEditable());
                    }
                }
            }
        }
    }

    /**
     * Binds every insurance row, field and original-price label, and then loads the contract
     * insurances. The same decimal filter on each price field keeps input within the configured
     * price decimals. This must run before showAndPopulateInsuranceFields,
     * refreshInsuranceFieldsData and initInsuranceListeners, which all use these views.
     */
    protected void initInsuranceFields() {
        layoutProductInsuranceType = findViewById(R.id.layoutProductInsuranceType);
        layoutMaterialMaintenanceProtection = findViewById(R.id.layoutMaterialMaintenanceProtection);
        layoutGarmentSetupProtection = findViewById(R.id.layoutGarmentSetupProtection);
        layoutGarmentMaintenanceProtection = findViewById(R.id.layoutGarmentMaintenanceProtection);
        layoutGarmentLossProtection = findViewById(R.id.layoutGarmentLossProtection);
        layoutGarmentRepairProtection = findViewById(R.id.layoutGarmentRepairProtection);
        layoutImageCareInsurance = findViewById(R.id.layoutImageCareInsurance);
        layoutMaterialLossProtection = findViewById(R.id.layoutMaterialLossProtection);


        editMMP = findViewById(R.id.editMMP);
        editMMP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7,RouteAssistantApp.getNoOfPriceDecimals())});
        editGSP = findViewById(R.id.editGSP);
        editGSP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7,RouteAssistantApp.getNoOfPriceDecimals())});
        editGMP = findViewById(R.id.editGMP);
        editGMP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7,RouteAssistantApp.getNoOfPriceDecimals())});
        editGLP = findViewById(R.id.editGLP);
        editGLP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7,RouteAssistantApp.getNoOfPriceDecimals())});
        editGRP = findViewById(R.id.editGRP);
        editGRP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7,RouteAssistantApp.getNoOfPriceDecimals())});
        editImageCareIns = findViewById(R.id.editImageCareIns);
        editImageCareIns.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7,RouteAssistantApp.getNoOfPriceDecimals())});
        editMLP = findViewById(R.id.editMLP);
        editMLP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7,RouteAssistantApp.getNoOfPriceDecimals())});

        txtOriginalMMP = findViewById(R.id.txtOriginalMMP);
        txtOriginalGSP = findViewById(R.id.txtOriginalGSP);
        txtOriginalGMP = findViewById(R.id.txtOriginalGMP);
        txtOriginalGLP = findViewById(R.id.txtOriginalGLP);
        txtOriginalGRP = findViewById(R.id.txtOriginalGRP);
        txtOriginalImageCreIns = findViewById(R.id.txtOriginalImageCreIns);

        txtImageCareInsuranceType = findViewById(R.id.txtImageCareInsuranceType);

        txtOriginalMLP = findViewById(R.id.txtOriginalMLP);


        // The insurances are loaded last; showAndPopulateInsuranceFields and populateInsuranceType
        // both read this list.
        rsContractProdInsurances = DatabaseHelper.getInstance().getContractProdInsPDBManager().getContractInsurances();
    }

    /**
     * Writes the stored contract values into the struck-through labels, with "%" for the
     * percentage types MMP and MLP and "$" for the others. It must follow
     * showAndPopulateInsuranceFields; before that every price is still 0.
     */
    protected void refreshInsuranceFieldsData() {
        // To display line through original prices
        txtOriginalMMP.setPaintFlags(txtOriginalGSP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalGSP.setPaintFlags(txtOriginalGSP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalGMP.setPaintFlags(txtOriginalGMP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalGLP.setPaintFlags(txtOriginalGLP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalGRP.setPaintFlags(txtOriginalGRP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalImageCreIns.setPaintFlags(txtOriginalGRP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalMLP.setPaintFlags(txtOriginalGSP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        txtOriginalMMP.setText("% " + Utils.formatDouble(mmpPrice,RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalGSP.setText("$ " + Utils.formatDouble(gspPrice,RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalGMP.setText("$ " + Utils.formatDouble(gmpPrice,RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalGLP.setText("$ " + Utils.formatDouble(glpPrice,RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalGRP.setText("$ " + Utils.formatDouble(grpPrice,RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalImageCreIns.setText("$ " + Utils.formatDouble(imageCarePrice,RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalMLP.setText("% " + Utils.formatDouble(mlpPrice,RouteAssistantApp.getNoOfPriceDecimals()));
    }

    /**
     * Each watcher shows its struck-through original only while the parsed field value differs
     * from the stored contract value. For example, with a stored GSP of 12.5, text "12.50" parses
     * to 12.5 and the label stays invisible, while "13" parses to 13.0 and shows it.
     */
    protected void initInsuranceListeners() {

        editMMP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double mmpCost = Utils.getDouble(editMMP.getText().toString());
                // INVISIBLE rather than GONE keeps the label's space in the layout, so the row
                // does not shift while typing.
                txtOriginalMMP.setVisibility(mmpPrice != mmpCost ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editGSP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double gspCost = Utils.getDouble(editGSP.getText().toString());
                txtOriginalGSP.setVisibility(gspPrice != gspCost ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editGMP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double gmpCost = Utils.getDouble(editGMP.getText().toString());
                txtOriginalGMP.setVisibility(gmpPrice != gmpCost ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editGLP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double glpCost = Utils.getDouble(editGLP.getText().toString());
                txtOriginalGLP.setVisibility(glpPrice != glpCost ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editGRP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double grpCost = Utils.getDouble(editGRP.getText().toString());
                txtOriginalGRP.setVisibility(grpPrice != grpCost ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editImageCareIns.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double icCost = Utils.getDouble(editImageCareIns.getText().toString());
                txtOriginalImageCreIns.setVisibility(imageCarePrice != icCost ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editMLP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double mlpCost = Utils.getDouble(editMLP.getText().toString());
                txtOriginalMLP.setVisibility(mlpPrice != mlpCost ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Returns null when there is no original price. If the current price, formatted to the
     * configured decimals and parsed back, equals the original exactly, the unrounded current
     * price is kept; otherwise the original wins. With 2 decimals, current 10.004 and original
     * 10.0, "10.00" parses to 10.0 and 10.004 is returned; current 10.5 returns 10.0.
     */
    protected Double getCorrectPrice(Double currentPrice, Double originalPrice) {
        if (originalPrice == null) {
            return null;
        }

        if (currentPrice != null &&
                Double.parseDouble(Utils.formatDouble(currentPrice, RouteAssistantApp.getNoOfPriceDecimals()))
                        == originalPrice) {
            return currentPrice;
        }

        return originalPrice;
    }

    /**
     * Asks for confirmation through QuestionYesNoDialog with title and message passed as
     * arguments; the answer comes back through actionYes or actionNo on this activity.
     */
    private void noGarmentsForThisCustomerQuestion() {
        FragmentManager fm = getFragmentManager();
        QuestionYesNoDialog dialogQuestion =
                new QuestionYesNoDialog();
        dialogQuestion.setBntYesMessage(getResources().getString(R.string.yes));
        dialogQuestion.setBntNoMessage(getResources().getString(R.string.no));
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgCustomerDoesNotAlreadyHaveGarmentDays));
        dialogQuestion.setArguments(args);
        dialogQuestion.show(fm, getResources().getString(R.string.msgCustomerDoesNotAlreadyHaveGarmentDays));
    }


    @Override
    public void actionYes() {
        // Confirming goes on with the save, skipping the garment days check but not the maximum
        // check, which already passed before the dialog was shown.
        createTransactions();
    }

    /**
     * The billing step runs first, because the delivery step takes the customerProductDTO that the
     * subclass leaves behind. super.onBackPressed calls the base Activity behaviour directly, so
     * any onBackPressed override in a subclass is skipped when closing after a save. A failed
     * billing or delivery save stops the steps after it, the saved message and the close, and
     * shows an error instead; the user stays on this screen.
     */
    public void createTransactions() {
        try {
            createBillingTransaction();
            deliveryFullProcessing.createDeliveryTransaction(customerProductDTO);
        } catch (RuntimeException e) {
            CustomToast.showLong(getApplicationContext(), getString(R.string.CODE_UNEXPECTED));
            return;
        }
        CustomToast.showLong(getApplicationContext(), getString(R.string.msgNewProductSaved));
        super.onBackPressed();
    }

    @Override
    public void actionNo() {

    }
}
