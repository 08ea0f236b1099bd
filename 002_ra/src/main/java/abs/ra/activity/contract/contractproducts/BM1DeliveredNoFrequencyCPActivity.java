/*
 * Contract product detail screen for the BM1 delivered billing method when no delivery frequencies
 * apply. Prices come straight from the customer product, not from a frequency, and no frequency
 * data is loaded on resume. The system replacement percentage (SRC) field is shown only for
 * products with a positive value. When a transaction is built, the original and entered SRC are
 * recorded on it.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.view.View;

public class BM1DeliveredNoFrequencyCPActivity extends ContractProductDetailsActivity {

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	@Override
	protected void refreshData() {
		// Only refreshes which fields are visible, since this screen has no frequency list to
		// load.
		showRequiredFields();
	}

	@Override
	protected void showRequiredFields() {
		super.showRequiredFields();
		layoutBillingMethod.setVisibility(View.VISIBLE);
		layoutRental.setVisibility(View.VISIBLE);
		layoutCirculatingInv.setVisibility(View.VISIBLE);
		layoutBillingQty.setVisibility(View.VISIBLE);
		layoutTotalCost.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);
		// A null or zero SRC hides the SRC row.
		layoutSrc.setVisibility(currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0   ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void updateFields() {
		setStartDateAndComment();

		txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(),currentCustomerProduct.getInventoryBillingType()));
		// Null prices leave the field empty; otherwise the value is formatted with the app's price
		// decimal setting.
		editReplacementAmount.setText(currentCustomerProduct.getReplacementPrice() != null ? Utils.formatDouble(currentCustomerProduct.getReplacementPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
		editRentalAmount.setText(currentCustomerProduct.getRentPrice() != null  ? Utils.formatDouble(currentCustomerProduct.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
		editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
		editBillingQty.setText(String.valueOf(getSumOfBillingQty()));

		editRentalAmount.setEnabled(isBillingEditable);
		editReplacementAmount.setEnabled(isBillingEditable);
		editCirculatingInv.setEnabled(false);
		editBillingQty.setEnabled(false);
	
		// A null SRC is shown as 0; the value is formatted with 2 decimals, and the original is
		// also shown as a label ending in "%".
		editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc() != null ? currentCustomerProduct.getSysReplPerc() : 0, 2));
		// SRC is governed by the logistic edit flag, while prices follow the billing edit flag.
		editSrc.setEnabled(isLogisticEditable);
		txtOriginalSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc() != null ? currentCustomerProduct.getSysReplPerc() : 0, 2) + "%");
		
		txtCircInvStar.setVisibility(showCircInvStar() ? View.VISIBLE : View.GONE);
		txtBillingQtyStar.setVisibility(showBillingQtyStar() ? View.VISIBLE : View.GONE);	

	}
	
	@Override
	protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO transactionDTO) {
				
		// The original SRC is recorded only on a new transaction, so an edited one keeps its first
		// value as the reference.
		if(transactionDTO.getId()==null){
			transactionDTO.setDouble7(currentCustomerProduct.getSysReplPerc());
		}			
			
		// The final SRC is picked from the recorded original and the value typed in the SRC field.
		transactionDTO.setDouble8(getCorrectPrice(transactionDTO.getDouble7(), Utils.getDouble(editSrc.getText().toString())));
		
		// Only the product held in memory gets the new SRC here; this method does not save it to
		// the database.
		currentCustomerProduct.setSysReplPerc(transactionDTO.getDouble8());
		
		return transactionDTO;	
	}
	
}
