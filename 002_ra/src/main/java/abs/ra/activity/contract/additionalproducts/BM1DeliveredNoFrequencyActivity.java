/*
 * Bills a contract product delivered without a frequency. It shows the contract's rent,
 * replacement and SRC values struck through, lets the user override them, and keeps a total cost
 * equal to billing quantity times rent. initViewAndData loads currentContractProd and builds
 * deliveryFullProcessing, and everything later reads both. Each onResume refills the screen
 * through refreshData. createBillingTransaction writes a customer product and a billing
 * transaction holding the old and new values. editCirculatingInv, editBillingQty and
 * customerProductDTO are inherited fields shared with the base class.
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

public class BM1DeliveredNoFrequencyActivity extends BMGeneralActivity {

    private LinearLayout layoutBillingMethod, layoutFinishing, layoutRental, layoutCirculatingInv, layoutBillingQty, layoutTotalCost, layoutReplacement, layoutSrc;
    /**
     * Each txtOriginal view shows the contract's stored value struck through; the listeners make
     * it visible only while the matching edit field holds a different value.
     */
    private TextView txtProductDesc, txtBillingMethod, txtFinishingMethod, txtOriginalRental, txtOriginalReplacement, txtOriginalSrc;
    private EditText editRentalAmount, editTotalCostAmount, editReplacementAmount, editSrc;

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume rewrites the edit fields from currentContractProd, so values typed before
        // leaving the screen are replaced by the contract's values.
        refreshData();
    }

    @Override
    public void initViewAndData() {
        layoutBillingMethod = findViewById(R.id.layoutBilling);
        layoutFinishing = findViewById(R.id.layoutFinishing);
        layoutRental = findViewById(R.id.layoutRent);
        layoutCirculatingInv = findViewById(R.id.layoutCirculatingInv);
        layoutBillingQty = findViewById(R.id.layoutBillingQty);
        layoutTotalCost = findViewById(R.id.layoutTotalCost);
        layoutReplacement = findViewById(R.id.layoutReplacement);
        layoutSrc = findViewById(R.id.layoutSrc);

        txtProductDesc = findViewById(R.id.txtProductDesc);
        txtBillingMethod = findViewById(R.id.txtBillingMethod);
        txtFinishingMethod = findViewById(R.id.txtFinishingMethod);
        editRentalAmount = findViewById(R.id.editRentalAmount);
        // The price inputs use the app-wide price decimal count, while editSrc at 64 is fixed at
        // two decimals to match the two-decimal percentage shown in txtOriginalSrc.
        editRentalAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editCirculatingInv = findViewById(R.id.editCirculatingInv);
        editBillingQty = findViewById(R.id.editBillingQty);
        editTotalCostAmount = findViewById(R.id.editTotalCostAmount);
        editTotalCostAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editReplacementAmount = findViewById(R.id.editReplacementAmount);
        editReplacementAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        txtOriginalRental = findViewById(R.id.txtOriginalRental);
        txtOriginalReplacement = findViewById(R.id.txtOriginalReplacement);
        txtOriginalSrc = findViewById(R.id.txtOriginalSRC);
        editSrc = findViewById(R.id.editSrc);
        editSrc.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, 2)});
        // The product must be loaded before DeliveryFullProcessing is built, because its delivery
        // screen id is passed in; refreshData and all listeners dereference both, so this method
        // must run before them.
        currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
        deliveryFullProcessing = new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId());
        initInsuranceFields();
        initAndPopulateGainReason();

    }

    private void refreshData() {
        // Visibility is set before values, so updateFields can still hide layoutSrc after
        // showRequiredFields made it visible.
        showRequiredFields();
        updateFields();
        refreshInsuranceFieldsData();
        deliveryFullProcessing.refreshData();
    }

    private void showRequiredFields() {
        layoutBillingMethod.setVisibility(View.VISIBLE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutCirculatingInv.setVisibility(View.VISIBLE);
        layoutBillingQty.setVisibility(View.VISIBLE);
        layoutTotalCost.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);
        layoutSrc.setVisibility(View.VISIBLE);
        showAndPopulateInsuranceFields();
        deliveryFullProcessing.showRequiredFields();
    }

    private void updateFields() {
        txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));
        // The finishing row appears only when the description is not "-"; nothing here hides it
        // again, so once shown it stays visible.
        if (!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())) {
            layoutFinishing.setVisibility(View.VISIBLE);
            txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
        }

        // OR-ing the strike-through flag keeps the view's other paint flags, and repeating it on
        // each refresh changes nothing.
        txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // A null rent is displayed as 0 in the struck-through original, while the edit field at
        // 105 is left empty instead.
        txtOriginalRental.setText("$ " + Utils.formatDouble(currentContractProd.getRentPrice() != null ? currentContractProd.getRentPrice().doubleValue() : 0d, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalReplacement.setText("$ " + Utils.formatDouble(currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice().doubleValue() : 0d, RouteAssistantApp.getNoOfPriceDecimals()));

        this.editReplacementAmount.setText(currentContractProd.getReplacementPrice() != null ? Utils.formatDouble(currentContractProd.getReplacementPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        this.editRentalAmount.setText(currentContractProd.getRentPrice() != null ? Utils.formatDouble(currentContractProd.getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()) : "");

        // Rent and replacement are editable only when the contract allows billing edits; SRC at
        // 115 follows the logistics flag instead.
        this.editRentalAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
        this.editReplacementAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());

        //SRC Modification
        txtOriginalSrc.setPaintFlags(txtOriginalSrc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalSrc.setText(Utils.formatDouble(currentContractProd.getSRC(), 2) + "%");
        // SRC rows are hidden when the contract's SRC is zero or negative, yet editSrc is still
        // filled and saved.
        layoutSrc.setVisibility((currentContractProd.getSRC() > 0) ? View.VISIBLE : View.GONE);
        editSrc.setText(Utils.formatDouble(currentContractProd.getSRC(), 2));
        editSrc.setEnabled(currentContractProd.getContractDTO().isLogisticsEditable());

    }

    @Override
    public void initListeners() {
        super.initListeners();
        editRentalAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke in the rental field recomputes the total and the rental
                // strike-through visibility.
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
                // The original is shown when the typed value differs from a non-null contract
                // price, or when there is no contract price and the value is positive. Example:
                // contract 12.50 with typed "12.5" hides it, and no contract price with typed "0"
                // also hides it.
                double replacementAmount = Utils.getDouble(editReplacementAmount.getText().toString());
                txtOriginalReplacement.setVisibility((currentContractProd.getReplacementPrice() != null && replacementAmount != currentContractProd.getReplacementPrice().doubleValue())
                        || (currentContractProd.getReplacementPrice() == null && replacementAmount > 0d) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editCirculatingInv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The options menu is rebuilt on each change to circulating inventory.
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editSrc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The comparison is an exact double comparison after parsing. Example: SRC 5 with
                // typed "5.00" hides the original, and typed "5.01" shows it.
                txtOriginalSrc.setVisibility((currentContractProd.getSRC() != Utils.getDouble(editSrc.getText().toString())) ? View.VISIBLE : View.INVISIBLE);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        initInsuranceListeners();
    }

    @Override
    protected void updateTotalCostAmount() {
        double rentalAmount = Utils.getDouble(editRentalAmount.getText().toString());
        // A billing quantity that is not a number counts as 0, which makes the total zero.
        // Example: quantity 4 at rent 2.5 gives 10.00 with two price decimals.
        int billingQty = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;
        editTotalCostAmount.setText(Utils.formatDouble(billingQty * rentalAmount, RouteAssistantApp.getNoOfPriceDecimals()));
        // This is the negated form of the replacement rule at 147. It hides the original when the
        // rent equals a non-null contract rent, or when there is no contract rent and the value is
        // not positive.
        txtOriginalRental.setVisibility((currentContractProd.getRentPrice() == null || rentalAmount == currentContractProd.getRentPrice().doubleValue())
                && (currentContractProd.getRentPrice() != null || !(rentalAmount > 0d)) ? View.INVISIBLE : View.VISIBLE);
        invalidateOptionsMenu();
    }

    @Override
    public void createBillingTransaction() {
        try {
            // Both inserts run in one ORMLite transaction, so either the customer product and the
            // transaction are both stored or neither is.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                public Void call() throws Exception {
                    // createCustomerProduct must run first because it fills customerProductDTO,
                    // which the following lines read.
                    createCustomerProduct();
                    TransactionDTO transactionDTO = createNewBillingTransaction();
                    // Pairs are stored as contract value then customer value: Double1/2 hold rent,
                    // Double3/4 hold replacement, and Double7/8 hold SRC.
                    transactionDTO.setDouble1(currentContractProd.getRentPrice());
                    transactionDTO.setDouble2(customerProductDTO.getRentPrice());
                    transactionDTO.setDouble3(currentContractProd.getReplacementPrice());
                    transactionDTO.setDouble4(customerProductDTO.getReplacementPrice());

                    // Adding SRC Modification Information
                    transactionDTO.setDouble7(currentContractProd.getSRC());
                    transactionDTO.setDouble8(customerProductDTO.getSysReplPerc());

                    DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            // A failure is logged and rethrown, so the caller learns that nothing was saved.
            RaLog.e("", e.getMessage(), e);
            // Wrapping in RuntimeException lets the checked transaction exception escape an
            // overridden method that declares none.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void createCustomerProduct() {
        createCustomerProductObjectWithMinData();
        // Each stored value comes from getCorrectPrice, given the contract value and the parsed
        // input. SRC passes through the same helper and is stored as sysReplPerc.
        customerProductDTO.setRentPrice(getCorrectPrice(currentContractProd.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));
        customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));
        customerProductDTO.setSysReplPerc(getCorrectPrice(currentContractProd.getSRC(), Utils.getDouble(editSrc.getText().toString())));

        DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
    }

    public long getCircInventory() {
        // Empty or non-numeric text yields 0.
        return Utils.isNumber(editCirculatingInv.getText().toString()) ? Long.parseLong(editCirculatingInv.getText().toString()) : 0;
    }

    public long getBillingQty() {
        return Utils.isNumber(editBillingQty.getText().toString()) ? Long.parseLong(editBillingQty.getText().toString()) : 0;
    }

    @Override
    protected boolean areAllFieldsFilled() {
        // Only the literal texts "0" and "" count as unfilled, so text such as "00" passes this
        // check.
        if ("0".equals(editCirculatingInv.getText().toString()) || "".equals(editCirculatingInv.getText().toString())) {
            return false;
        } else if (editBillingQty.isEnabled() && ("0".equals(editBillingQty.getText().toString()) || "".equals(editBillingQty.getText().toString()))) {
            return false;
        } else if (!deliveryFullProcessing.areAllFieldsFilled()) {
            return false;
        }
        return true;
    }
}
