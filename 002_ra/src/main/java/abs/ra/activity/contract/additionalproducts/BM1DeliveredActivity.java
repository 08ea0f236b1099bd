/*
 * Screen for setting the billing terms of the current contract product: delivery frequency, rental
 * and replacement prices, circulating inventory and billing quantity. initViewAndData binds the
 * views and loads the contract product. The first onResume fills the frequency spinner and the
 * fields. Listeners keep the total cost and the struck-through original prices in step with edits,
 * and call invalidateOptionsMenu. The selected frequency in currentDeliveryFrequency is shared
 * state, read by the field updates, the total calculation and the save path.
 * createBillingTransaction writes the customer product, the frequency link and the billing
 * transaction inside one database transaction.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class BM1DeliveredActivity extends BMGeneralActivity {

    private LinearLayout layoutBillingMethod;
    private LinearLayout layoutFinishing;

    private LinearLayout layoutFrequency;
    private LinearLayout layoutRental;

    private LinearLayout layoutCirculatingInv;
    private LinearLayout layoutBillingQty;
    private LinearLayout layoutTotalCost;
    private LinearLayout layoutReplacement;

    private TextView txtProductDesc;
    private TextView txtBillingMethod;
    private TextView txtFinishingMethod;
    private TextView txtOriginalReplacement;
    private EditText editReplacementAmount;
    private EditText editRentalAmount;
    private EditText editTotalCostAmount;

    private Spinner spinnerFrequency;

    // Additional Info
    private TextView txtOriginalRental;
    /**
     * Rebuilt on every fillSpinnerFrequency call from the frequencies returned for this contract
     * product and customer.
     */
    private ArrayAdapter<RSContractProdDelFDTO> adapter;
    /**
     * Stays null until the spinner listener fires. While it is null, the rent fields show 0.0, the
     * customer product gets no rent price, and the transaction's double1 takes the contract
     * product rent price.
     */
    private RSContractProdDelFDTO currentDeliveryFrequency;

    /**
     * Set by createCustomerProdDelFDTO inside the database transaction, and read straight
     * afterwards to fill the transaction's long4.
     */
    private CustomerProdDelFDTO customerProdDelFDTO;
    /**
     * Keeps refreshData to the first resume; see onResume.
     */
    private boolean dataLoaded;

    @Override
    public void initViewAndData() {
        layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
        layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);
        layoutFrequency = (LinearLayout) findViewById(R.id.layoutFrequency);
        layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
        layoutCirculatingInv = (LinearLayout) findViewById(R.id.layoutCirculatingInv);
        layoutBillingQty = (LinearLayout) findViewById(R.id.layoutBillingQty);
        layoutTotalCost = (LinearLayout) findViewById(R.id.layoutTotalCost);
        layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);

        txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
        txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
        txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);

        spinnerFrequency = (Spinner) findViewById(R.id.spinnerFrequency);

        editRentalAmount = (EditText) findViewById(R.id.editRentalAmount);
        // The rental, total cost and replacement fields all get the same decimal filter: 7 and the
        // app's price-decimal count.
        editRentalAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editCirculatingInv = (EditText) findViewById(R.id.editCirculatingInv);
        editBillingQty = (EditText) findViewById(R.id.editBillingQty);
        editTotalCostAmount = (EditText) findViewById(R.id.editTotalCostAmount);
        editTotalCostAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editReplacementAmount = (EditText) findViewById(R.id.editReplacementAmount);
        editReplacementAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
        txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);

        // The contract product must be loaded before DeliveryFullProcessing is built, because its
        // delivery screen id (cast to int) picks that helper's behaviour. refreshData later relies
        // on both.
        currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());

        deliveryFullProcessing = new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId());

        initInsuranceFields();
        initAndPopulateGainReason();
    }

    /**
     * Runs on the first resume. Visibility is set before the spinner is filled, because filling
     * can fire the selection listener, which updates the fields.
     */
    private void refreshData() {
        showRequiredFields();
        fillSpinnerFrequency();
        updateFields();
        refreshInsuranceFieldsData();
        deliveryFullProcessing.refreshData();
    }

    /**
     * Every billing layout is made visible unconditionally. The finishing layout is the exception;
     * updateFields decides it.
     */
    private void showRequiredFields() {
        layoutBillingMethod.setVisibility(View.VISIBLE);
        layoutFrequency.setVisibility(View.VISIBLE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutCirculatingInv.setVisibility(View.VISIBLE);
        layoutBillingQty.setVisibility(View.VISIBLE);
        layoutTotalCost.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);
        showAndPopulateInsuranceFields();
        deliveryFullProcessing.showRequiredFields();
    }

    /**
     * The spinner is disabled when it has zero or one entry, since there is nothing to choose. The
     * first entry is passed to deliveryFullProcessing as the preselected frequency. With an empty
     * list no frequency is passed, and currentDeliveryFrequency stays null.
     */
    public void fillSpinnerFrequency() {
        List<RSContractProdDelFDTO> frequencies = DatabaseHelper.getInstance().getContractProdDelFDBManager()
                .getRemainedContractProductDelFreqs(0L, currentContractProd.getId(), currentCustomerDTO);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, frequencies);
        spinnerFrequency.setAdapter(adapter);
        if (frequencies.size() == 1 || frequencies.size() == 0) {
            spinnerFrequency.setEnabled(false);
        }
        if (frequencies.size() > 0) deliveryFullProcessing.setSelectedDeliveryFrequency(frequencies.get(0).getDeliveryFrequency());
    }

    /**
     * Called again on every spinner selection. Because it rewrites the rental and replacement
     * texts, any prices the user had typed are reset to the defaults for the new frequency.
     * Writing the rental text also fires the rental watcher, which recomputes the total.
     */
    private void updateFields() {
        txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));
        // The finishing layout is shown only when the description is not "-". Nothing here hides
        // it again.
        if (!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())) {
            layoutFinishing.setVisibility(View.VISIBLE);
            txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
        }
        // OR-ing the strike-through flag keeps the view's other paint flags, and calling this
        // repeatedly has no further effect.
        txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // A null replacement price is shown as 0.0 in both the editable field and the
        // struck-through original.
        editReplacementAmount.setText(Utils.formatDouble(currentContractProd.getReplacementPrice() != null ?
                (double)currentContractProd.getReplacementPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalReplacement.setText("$ " + Utils.formatDouble(currentContractProd.getReplacementPrice() != null ?
                (double)currentContractProd.getReplacementPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
        editRentalAmount.setText(Utils.formatDouble(currentDeliveryFrequency != null ?
                currentDeliveryFrequency.getRentPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalRental.setText("$ " + Utils.formatDouble(currentDeliveryFrequency != null ?
                currentDeliveryFrequency.getRentPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));

        // Both price fields can be edited only when the contract allows billing edits. The
        // frequency spinner is not affected by this setting.
        editReplacementAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
        editRentalAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
    }

    @Override
    public void initListeners() {
        super.initListeners();

        spinnerFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a change after the first selection refreshes the options menu. The first
                // selection, which happens when the adapter is set, does not.
                if (currentDeliveryFrequency != null) {
                    //If the deliveryfrequency is not null then we change the deliveryFrequency, so that options menu should be displayed
                    invalidateOptionsMenu();
                }
                //Get the DeliveryFrequency selected in the spinnerFrequency
                currentDeliveryFrequency = (RSContractProdDelFDTO) spinnerFrequency.getItemAtPosition(position);
                updateFields();
                // The selected frequency value is wrapped in a new DeliveryFrequencyDTO only so
                // deliveryFullProcessing can render its text view.
                DeliveryFrequencyDTO frequency = new DeliveryFrequencyDTO(((RSContractProdDelFDTO) spinnerFrequency.getItemAtPosition(position)).getDeliveryFrequency());
                deliveryFullProcessing.populateFrequencyTextView(frequency);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //No-Op
            }
        });

        // update the total price whenever the customer changes the rental price
        editRentalAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke in the rental field recomputes the total and the visibility of
                // the original rental price.
                updateTotalCostAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        // show/hide the original price  based on whether the customer changed the price or not
        editReplacementAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The original replacement price is shown when the entered value differs from the
                // contract price, or when there is no contract price and the entry is above 0. For
                // example, contract 15.0 with entry 15.0 hides it, and entry 14 shows it.
                // INVISIBLE keeps the view's space, so the layout does not shift.
                double currentPrice = Utils.getDouble(editReplacementAmount.getText().toString());
                txtOriginalReplacement.setVisibility((currentContractProd.getReplacementPrice() != null && currentPrice != (double)currentContractProd.getReplacementPrice())
                        || (currentContractProd.getReplacementPrice() == null && currentPrice > 0) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        editCirculatingInv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change to circulating inventory invalidates the options menu. No values are
                // recomputed.
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        // Insurance listeners are attached after this screen's own listeners.
        initInsuranceListeners();
    }

    @Override
    protected void updateTotalCostAmount() {

        double currentRentalPrice = Utils.getDouble(editRentalAmount.getText().toString());
        int currentBillingQty = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;

        editTotalCostAmount.setText(Utils.formatDouble(currentBillingQty * currentRentalPrice, RouteAssistantApp.getNoOfPriceDecimals()));

        if (currentDeliveryFrequency != null) {
            txtOriginalRental.setVisibility((currentDeliveryFrequency.getRentPrice() != null && currentRentalPrice != currentDeliveryFrequency.getRentPrice())
                    || (currentDeliveryFrequency.getRentPrice() == null && currentRentalPrice > 0) ? View.VISIBLE : View.INVISIBLE);
        }

        invalidateOptionsMenu();

    }

    /**
     * Needs a selected spinner item and the customerProductDTO created earlier in the same
     * database transaction. It links them with the selected frequency and the entered rent.
     */
    private void createCustomerProdDelFDTO(){
        customerProdDelFDTO = new CustomerProdDelFDTO();
        customerProdDelFDTO.setCustomerProduct(customerProductDTO);
        customerProdDelFDTO.setDeliveryFrequency(((RSContractProdDelFDTO) spinnerFrequency.getSelectedItem()).getDeliveryFrequency());
        customerProdDelFDTO.setRentPrice(Utils.getDouble(editRentalAmount.getText().toString()));
        DatabaseHelper.getInstance().getCustomerProdDelFDBManager().create(customerProdDelFDTO);
    }

    @Override
    public void createBillingTransaction() {
        // Order matters: the customer product is created first because both the frequency link and
        // the transaction read customerProductDTO. long3 holds the selected frequency and long4
        // the frequency stored on the new link. double2 holds the entered rental price, double3
        // the contract replacement price, and double4 the customer product's replacement price as
        // set by getCorrectPrice.
        try {
            // Customer product, delivery frequency link and transaction are written in one
            // database transaction, so a failure rolls all of them back. Errors are logged and
            // rethrown.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            createCustomerProduct();
                            TransactionDTO transaction = createNewBillingTransaction();
                            if(currentDeliveryFrequency != null) {
                                createCustomerProdDelFDTO();
                                transaction.setLong3((long) currentDeliveryFrequency.getDeliveryFrequency());
                                transaction.setLong4((long) customerProdDelFDTO.getDeliveryFrequency());
                                transaction.setDouble1(currentDeliveryFrequency.getRentPrice());
                            }
                            // Without a selected frequency, double1 holds the contract product
                            // rent price.
                            if (currentDeliveryFrequency == null) {
                                transaction.setDouble1(currentContractProd.getRentPrice());
                            }
                            transaction.setDouble2(Utils.getDouble(editRentalAmount.getText().toString()));
                            transaction.setDouble3(currentContractProd.getReplacementPrice());
                            transaction.setDouble4(customerProductDTO.getReplacementPrice());
                            DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transaction);
                            return null;
                        }
                    });

        } catch (Exception e) {
            // Logged with an empty tag, then rethrown wrapped in a RuntimeException, so the caller
            // sees the failure after the rollback.
            RaLog.e("", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void createCustomerProduct() {
        createCustomerProductObjectWithMinData();
        if(currentDeliveryFrequency != null) {
            customerProductDTO.setRentPrice(getCorrectPrice(currentDeliveryFrequency.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));
        }
        customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));

        DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
    }

    @Override
    protected boolean areAllFieldsFilled() {

        if ("0".equals(editCirculatingInv.getText().toString()) || "".equals(editCirculatingInv.getText().toString()))
            return false;
        else if (editBillingQty.isEnabled() && ("0".equals(editBillingQty.getText().toString()) || "".equals(editBillingQty.getText().toString())))
            return false;
        else if (!deliveryFullProcessing.areAllFieldsFilled())
            return false;
        else
            return true;
    }

    /**
     * Returns 0 when the field text is not a number according to Utils.isNumber.
     */
    public long getCircInventory() {
        return Utils.isNumber(editCirculatingInv.getText().toString()) ? Long.parseLong(editCirculatingInv.getText().toString()) : 0;
    }

    /**
     * Same rule as getCircInventory: non-numeric text returns 0.
     */
    public long getBillingQty() {
        return Utils.isNumber(editBillingQty.getText().toString()) ? Long.parseLong(editBillingQty.getText().toString()) : 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data is loaded on the first resume only, so edits made before the activity was paused
        // are kept.
        if (!dataLoaded) {
            refreshData();
            dataLoaded = true;
        }
    }
}
