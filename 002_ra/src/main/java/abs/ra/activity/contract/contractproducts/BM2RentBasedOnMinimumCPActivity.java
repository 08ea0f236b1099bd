/*
 * Edits a customer product billed by rent with a minimum. The screen shows rental, circulating
 * inventory, minimum usage, minimum cost, replacement and, when positive, the SRC percentage.
 * Rental and replacement are editable when billing is editable, and minimum usage and SRC when
 * logistics are editable. addOnTransactionParticularPerScreen stores the original and new minimum
 * usage and SRC on the transaction and copies the new values onto the customer product.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.os.Bundle;
import android.view.View;

/**
 * Activity to manage the Edit contract products screen for the Billing screen
 * BM2.
 * 
 *
 */
public class BM2RentBasedOnMinimumCPActivity extends ContractProductDetailsActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are wired once, right after the base creation.
        initListeners();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void refreshData() {
        showRequiredFields();
    }
    
    @Override
    protected void updateFields() {
        setStartDateAndComment();
        // Billing Method
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(), currentCustomerProduct.getInventoryBillingType()));
        // Rental Amount
        editRentalAmount.setText(currentCustomerProduct.getRentPrice() != null ? Utils.formatDouble(currentCustomerProduct.getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        // Circulating Inventory
        editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
        // Minimum Usage
        editMinUsage.setText(String.valueOf(currentCustomerProduct.getMinimumTurnAround()));
        // SRC Amount
        editSrc.setText(currentCustomerProduct.getSysReplPerc() != null ? Utils.formatDouble(currentCustomerProduct.getSysReplPerc().doubleValue(), 2) : "");
        // Replacement Amount
        editReplacementAmount.setText(currentCustomerProduct.getReplacementPrice() != null ? Utils.formatDouble(currentCustomerProduct.getReplacementPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        editRentalAmount.setEnabled(isBillingEditable);
        editMinUsage.setEnabled(isLogisticEditable);
        editSrc.setEnabled(isLogisticEditable);
        editReplacementAmount.setEnabled(isBillingEditable);
        editMinimumCost.setEnabled(false);
        // The star beside circulating inventory follows showCircInvStar.
        txtCircInvStar.setVisibility(showCircInvStar() ? View.VISIBLE : View.GONE);
        editCirculatingInv.setEnabled(false);
    }
    
    @Override
    protected void showRequiredFields() {
        super.showRequiredFields();
        // BillingMethod
        layoutBillingMethod.setVisibility(View.VISIBLE);
        // Rental Amount
        layoutRental.setVisibility(View.VISIBLE);
        // Circulating Inv
        layoutCirculatingInv.setVisibility(View.VISIBLE);
        // Min Usage
        layoutMinimumUsage.setVisibility(View.VISIBLE);
        // Min Cost
        layoutMinimumCost.setVisibility(View.VISIBLE);
        // Layout SRC
        layoutSrc.setVisibility(currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0 ? View.VISIBLE : View.GONE);
        // Replacement
        layoutReplacement.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO transactionDTO) {
        // The original minimum usage (double5) and SRC (double7) are set only on a new
        // transaction, so later edits keep the first originals.
        if (transactionDTO.getId() == null) { 
        	transactionDTO.setDouble5((double)currentCustomerProduct.getMinimumTurnAround());
        	transactionDTO.setDouble7(currentCustomerProduct.getSysReplPerc());
        }
        // The new minimum usage and SRC go in double6 and double8, chosen by getCorrectPrice from
        // the originals and the edited fields.
        transactionDTO.setDouble6(getCorrectPrice(transactionDTO.getDouble5(), Utils.getDouble(editMinUsage.getText().toString())));
        transactionDTO.setDouble8(getCorrectPrice(transactionDTO.getDouble7(), Utils.getDouble(editSrc.getText().toString())));
        // intValue drops the fraction, so a minimum usage of 7.9 is stored as 7.
        currentCustomerProduct.setMinimumTurnAround(transactionDTO.getDouble6().intValue());
        currentCustomerProduct.setSysReplPerc(transactionDTO.getDouble8());
        return transactionDTO;
    }
}
