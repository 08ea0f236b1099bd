/*
 * Edits an additional mounted product on a contract, priced as a rental amount times a billing
 * quantity plus a replacement price. initViewAndData binds the views, puts a
 * DecimalDigitsInputFilter with 7 and the app's price decimals on the price fields, and loads the
 * contract product and delivery screen. onResume then calls refreshData, which resets the fields
 * from the contract product. Text watchers keep the total and the struck-through original prices
 * in step with what is typed. createBillingTransaction creates a new customer product and writes
 * one billing transaction holding both the contract and the customer rent and replacement prices.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.concurrent.Callable;

public class BM1MountedActivity extends BMGeneralActivity {

    private LinearLayout layoutBillingMethod, layoutFinishing, layoutRental, layoutBillingQty, layoutTotalCost, layoutReplacement, layoutGainReason;
    private TextView txtProductDesc, txtBillingMethod, txtFinishingMethod, txtOriginalRental, txtOriginalReplacement;

    private EditText editRentalAmount, editReplacementAmount, editTotalCostAmount;

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume resets rental and replacement to the contract's prices and the billing
        // quantity to 0, so values typed before leaving the screen are not kept.
        refreshData();
    }

    @Override
    protected void initViewAndData() {
        //controls
        layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
        layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);

        layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
        layoutBillingQty = (LinearLayout) findViewById(R.id.layoutBillingQty);
        layoutTotalCost = (LinearLayout) findViewById(R.id.layoutTotalCost);
        layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);

        txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
        txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
        txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);

        editRentalAmount = (EditText) findViewById(R.id.editRentalAmount);
        editRentalAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        // editBillingQty is inherited from the parent. getBillingQty, updateTotalCostAmount and
        // areAllFieldsFilled all read it.
        editBillingQty = (EditText) findViewById(R.id.editBillingQty);
        editTotalCostAmount = (EditText) findViewById(R.id.editTotalCostAmount);
        editTotalCostAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editReplacementAmount = (EditText) findViewById(R.id.editReplacementAmount);
        editReplacementAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
        txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);

        //data source
        currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
        // areAllFieldsFilled requires this delivery screen's fields, and refreshData and
        // showRequiredFields delegate to it.
        setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId()));

        initInsuranceFields();

        initAndPopulateGainReason();
    }

    private void refreshData() {
        showRequiredFields();
        updateFields();
        refreshInsuranceFieldsData();
        deliveryFullProcessing.refreshData();
    }

    private void showRequiredFields() {
        layoutBillingMethod.setVisibility(View.VISIBLE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutBillingQty.setVisibility(View.VISIBLE);
        layoutTotalCost.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);
        showAndPopulateInsuranceFields();
        deliveryFullProcessing.showRequiredFields();
    }

    private void updateFields() {
        txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(),
                currentContractProd.getInventoryBillingType()));

        if (!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())) {
            layoutFinishing.setVisibility(View.VISIBLE);
            txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
        }
        //editRentalAmount, editReplacementAmount
        txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // The strike-through flag is OR-ed into the existing paint flags so any other flags on the
        // labels are kept.
        txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // When the contract has no price, the editable fields are left empty while the labels
        // below show 0. For example, no rent price gives an empty rental field and "$ 0.00" with
        // two price decimals.
        editRentalAmount.setText(currentContractProd.getRentPrice() != null ? Utils.formatDouble(currentContractProd.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        // Quantity starts at 0, which areAllFieldsFilled rejects while the field is enabled, so
        // the user must enter a quantity before saving.
        editBillingQty.setText("0");
        editReplacementAmount.setText(currentContractProd.getReplacementPrice() != null ? Utils.formatDouble(currentContractProd.getReplacementPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        txtOriginalRental.setText("$ " + Utils.formatDouble(currentContractProd.getRentPrice() != null ? currentContractProd.getRentPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalReplacement.setText("$ " + Utils.formatDouble(currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
        // Prices can be edited only when the contract marks billing as editable.
        editRentalAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
        editReplacementAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        editRentalAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change to the rental text recomputes the total and the original-rent
                // label.
                updateTotalCostAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editReplacementAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double dReplacementAmount = Utils.getDouble(editReplacementAmount.getText().toString());
                // The original label shows when the typed amount differs from the contract's
                // replacement price, or when the contract has none and the amount is above zero.
                txtOriginalReplacement.setVisibility((currentContractProd.getReplacementPrice() != null && (dReplacementAmount != currentContractProd.getReplacementPrice())) || (currentContractProd.getReplacementPrice() == null && dReplacementAmount > 0) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        initInsuranceListeners();
    }

    @Override
    protected void updateTotalCostAmount() {
        double dRentalAmount = Utils.getDouble(editRentalAmount.getText().toString());
        // A quantity that Utils.isNumber rejects counts as 0, making the total 0. For example,
        // rental 2.50 and quantity 4 give 10.00 with two price decimals.
        int iBillingQty = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;
        editTotalCostAmount.setText(Utils.formatDouble(iBillingQty * dRentalAmount, RouteAssistantApp.getNoOfPriceDecimals()));
        // The original-rent label is hidden when the typed rental equals the contract rent, or
        // when the contract has no rent and the rental is 0 or less. Otherwise it shows; for
        // example, contract 3.00 with 3.25 typed.
        txtOriginalRental.setVisibility((currentContractProd.getRentPrice() == null || dRentalAmount == currentContractProd.getRentPrice())
                && (currentContractProd.getRentPrice() != null || !(dRentalAmount > 0)) ? View.INVISIBLE : View.VISIBLE);
        // Asks Android to rebuild the options menu so its items reflect the new values.
        invalidateOptionsMenu();
    }

    @Override
    protected void createCustomerProduct() {
        createCustomerProductObjectWithMinData();

        //rent price
        customerProductDTO.setRentPrice(getCorrectPrice(currentContractProd.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));
        //replacement price
        customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));

        DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
    }

    /**
     * All writes happen in one database transaction. A failure rolls everything back and is
     * logged and rethrown.
     */
    @Override
    protected void createBillingTransaction() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // A new customer product is created on every save; there is no update path for
                    // an existing one here.
                    createCustomerProduct();
                    //customer product transaction create
                    TransactionDTO newTransaction = createNewBillingTransaction();
                    //rent price
                    newTransaction.setDouble1(currentContractProd.getRentPrice());
                    // double1 and double2 pair the contract rent with the customer product's rent;
                    // double3 and double4 do the same for the replacement price.
                    newTransaction.setDouble2(customerProductDTO.getRentPrice());
                    //replacement price
                    newTransaction.setDouble3(currentContractProd.getReplacementPrice());
                    newTransaction.setDouble4(customerProductDTO.getReplacementPrice());
                    DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(newTransaction);

                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    public long getBillingQty() {
        // Returns 0 when Utils.isNumber rejects the text. This parses as a long, while
        // updateTotalCostAmount parses the same text as an int.
        return Utils.isNumber(editBillingQty.getText().toString()) ? Long.parseLong(editBillingQty.getText().toString()) : 0;
    }

    @Override
    protected boolean areAllFieldsFilled() {
        // The quantity is checked only while its field is enabled. The raw text is compared, so
        // only exactly "0" or an empty field is rejected.
        if (editBillingQty.isEnabled()) {
            if ("0".equals(editBillingQty.getText().toString()) || "".equals(editBillingQty.getText().toString()))
                return false;
        }

        // Even with a valid quantity, saving also needs the delivery screen's fields filled.
        if (!deliveryFullProcessing.areAllFieldsFilled())
            return false;

        return true;
    }

}
