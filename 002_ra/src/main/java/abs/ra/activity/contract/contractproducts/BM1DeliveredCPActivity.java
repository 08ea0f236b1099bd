/*
 * Contract product detail screen for the BM1 delivered billing method that keeps a per-frequency
 * rent price. On each resume it loads the delivery frequencies not yet added for this product and
 * shows the matching fields. Those frequencies decide whether the add-frequency button is shown.
 * When a transaction is built it records the selected frequency and its original and entered rent
 * price, and saves the new price back to the frequency.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

public class BM1DeliveredCPActivity extends ContractProductDetailsActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after the base resume so the current product and customer are already set when they
		// are used here.
		refreshData();
	}
	
	@Override
	protected void refreshData() {
		// The result is kept in a field that showRequiredFields reads right after to show or hide
		// the add-frequency button.
		remainedRSContractProdDelFreq = DatabaseHelper
				.getInstance()
				.getContractProdDelFDBManager()
				.getRemainedContractProductDelFreqs(currentCustomerProduct.getId(), 0L, this.currentCustomer);
		showRequiredFields();
	}
	
	@Override
	protected void showRequiredFields() {
		super.showRequiredFields();
		layoutBillingMethod.setVisibility(View.VISIBLE);
		layoutFrequency.setVisibility(View.VISIBLE);
		layoutRental.setVisibility(View.VISIBLE);
		layoutCirculatingInv.setVisibility(View.VISIBLE);
		layoutBillingQty.setVisibility(View.VISIBLE);
		layoutTotalCost.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);
		txtBillingQtyStar.setVisibility(showBillingQtyStar() ? View.VISIBLE : View.GONE);
		
		// INVISIBLE rather than GONE, so the button still takes its space in the layout when no
		// frequencies remain.
		btnAddFrequency.setVisibility(remainedRSContractProdDelFreq == null || remainedRSContractProdDelFreq.isEmpty() ? View.INVISIBLE : View.VISIBLE);
	}
	
	@Override
	protected void updateFields() {
		setStartDateAndComment();
		txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(),currentCustomerProduct.getInventoryBillingType()));
		fillSpinnerFrequency();
		updateFieldsForFrequency();
		// Circulating inventory and billing quantity are sums worked out by the base class, which
		// is why both fields are read-only below.
		editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
		editBillingQty.setText(String.valueOf(getSumOfBillingQty()));
		
		// Prices can be edited only when the base class allows billing edits.
		editRentalAmount.setEnabled(isBillingEditable);
		editReplacementAmount.setEnabled(isBillingEditable);
		editCirculatingInv.setEnabled(false);
		editBillingQty.setEnabled(false);		
		
		txtCircInvStar.setVisibility(showCircInvStar() ? View.VISIBLE : View.GONE);
		txtBillingQtyStar.setVisibility(showBillingQtyStar() ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// Asks the database for addable frequencies again, so the menu reflects the current data
		// each time it is prepared.
		MenuItem menuItem = menu.findItem(R.id.action_addFrequencyChanges);
		List<RSContractProdDelFDTO> remainingContractProdDelF = DatabaseHelper.getInstance().getContractProdDelFDBManager().getRemainingContractProdDelF(currentCustomerProduct,currentCustomer.isAllowNonContractProducts());
		
		// The item is only made visible here; when nothing remains its visibility is left as the
		// base menu set it.
		if(remainingContractProdDelF != null && !remainingContractProdDelF.isEmpty()){
			menuItem.setVisible(true);
			menuItem.setTitle(getResources().getString(R.string.addFrequency));
		}
		
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO transactionDTO) {
				
		// Without a selected frequency the transaction is returned unchanged.
		if(currentDeliveryFrequency != null){
			transactionDTO.setLong3((long) currentDeliveryFrequency.getDeliveryFrequency());
			transactionDTO.setLong4((long) currentDeliveryFrequency.getDeliveryFrequency());
			
			// The original rent price is stored only on a new, unsaved transaction, so later edits
			// keep the first recorded price as the reference.
			if(transactionDTO.getId()==null){
				transactionDTO.setDouble1(currentDeliveryFrequency.getRentPrice());
			}
			
			// getCorrectPrice picks the new rent price from the frequency's current price and the
			// value typed in the rental field.
			transactionDTO.setDouble2(getCorrectPrice(currentDeliveryFrequency.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));
			
			// Writing the chosen price back and saving it means the next transaction starts from
			// that price.
			currentDeliveryFrequency.setRentPrice(transactionDTO.getDouble2());
			
			DatabaseHelper.getInstance().getCustomerProdDelFDBManager().update(currentDeliveryFrequency);
		}	
		return transactionDTO;	
	}
	
	
}
