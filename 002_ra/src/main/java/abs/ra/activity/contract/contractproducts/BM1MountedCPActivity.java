/*
 * Shows and fills the billing method, rental, billing quantity, total cost and replacement fields
 * for a mounted customer product. refreshData only sets which layouts are visible, and
 * updateFields writes the values from the current customer product. The billing quantity is the
 * sum from getSumOfBillingQty and is never editable here.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.util.Utils;

import android.view.View;

/**
 * Activity to manage the Edit contract products screen for the Billing screen
 * BM1.
 * 
 *
 */
public class BM1MountedCPActivity extends ContractProductDetailsActivity {

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void refreshData() {
        showRequiredFields();
    }

    @Override
    protected void showRequiredFields() {
        super.showRequiredFields();
        // Billing Method
        layoutBillingMethod.setVisibility(View.VISIBLE);
        // Rental Amount
        layoutRental.setVisibility(View.VISIBLE);
        // Billing Qty
        layoutBillingQty.setVisibility(View.VISIBLE);
        // Total cost
        layoutTotalCost.setVisibility(View.VISIBLE);
        // Replacement
        layoutReplacement.setVisibility(View.VISIBLE);
    }

    @Override
    protected void updateFields() {
        setStartDateAndComment();
        // Billing Method
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(), currentCustomerProduct.getInventoryBillingType()));
        // Rental Amount
        editRentalAmount.setText(currentCustomerProduct.getRentPrice() != null ? Utils.formatDouble(currentCustomerProduct.getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        // Billing Qty
        editBillingQty.setText(String.valueOf(getSumOfBillingQty()));
        // Replacement Amount
        editReplacementAmount.setText(currentCustomerProduct.getReplacementPrice() != null ? Utils.formatDouble(currentCustomerProduct.getReplacementPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        // Rental and replacement can be edited only when billing is editable; circulating
        // inventory and billing quantity are always locked.
        editRentalAmount.setEnabled(isBillingEditable);
        editReplacementAmount.setEnabled(isBillingEditable); 
        editCirculatingInv.setEnabled(false);
        editBillingQty.setEnabled(false);
    }

}
