/*
 * Fills the rent-only contract product screen and stores the edited system replacement percentage
 * on a TransactionDTO. updateFields shows rent price, circulating inventory, total cost and
 * replacement price from currentCustomerProduct. showRequiredFields, run through refreshData,
 * reveals the rental, inventory, total cost and replacement layouts.
 * addOnTransactionParticularPerScreen keeps the original percentage in double7 and the chosen one
 * in double8, then copies the chosen value back to the product.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.view.View;

/**
 * Activity with UI to create or edit Contract Product record with Billing Method
 * 3. Rent
 */
public class BM3RentCPActivity extends ContractProductDetailsActivity
{
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void updateFields()
	{
		setStartDateAndComment();
		txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(),
				currentCustomerProduct.getInventoryBillingType()));
		editRentalAmount.setText(currentCustomerProduct.getRentPrice() != null ? Utils.formatDouble(currentCustomerProduct.getRentPrice().doubleValue(),
				RouteAssistantApp.getNoOfPriceDecimals()) : "");
		editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
		editTotalCostAmount.setText(Utils.formatDouble(getTotalCost(), RouteAssistantApp.getNoOfPriceDecimals()));

		if (currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0)
		{
			layoutSrc.setVisibility(View.VISIBLE);
			editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc().doubleValue(), 2));
		}
		editRentalAmount.setEnabled(isBillingEditable);
		// editSrc is enabled from isLogisticEditable even when the SRC row stays hidden because
		// the stored percentage is null or not above zero.
		editSrc.setEnabled(isLogisticEditable);
		editReplacementAmount
				.setText(currentCustomerProduct.getReplacementPrice() != null ? Utils.formatDouble(currentCustomerProduct.getReplacementPrice().doubleValue(),
						RouteAssistantApp.getNoOfPriceDecimals()) : "");
		editCirculatingInv.setEnabled(false);
		// Total cost is hidden unless the inventory billing type is 0, yet showRequiredFields
		// makes layoutTotalCost visible unconditionally, so whichever of the two runs last decides
		// what the user sees.
		layoutTotalCost.setVisibility(currentCustomerProduct.getInventoryBillingType() == 0 ? View.VISIBLE : View.GONE);

		txtCircInvStar.setVisibility(showCircInvStar() == true ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void refreshData()
	{
		showRequiredFields();
	}

	@Override
	protected void showRequiredFields()
	{
		super.showRequiredFields();
		layoutBillingMethod.setVisibility(View.VISIBLE);
		layoutRental.setVisibility(View.VISIBLE);
		layoutCirculatingInv.setVisibility(View.VISIBLE);
		layoutTotalCost.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);
	}

	@Override
	protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO dto)
	{
		// Originals are captured only for a new DTO (null id), so editing an existing transaction
		// compares against the percentage first recorded.
		if (dto.getId() == null)
		{
			dto.setDouble7(currentCustomerProduct.getSysReplPerc());
		}
		dto.setDouble8(getCorrectPrice(dto.getDouble7(), Utils.getDouble(editSrc.getText().toString())));

		currentCustomerProduct.setSysReplPerc(dto.getDouble8());

		return dto;
	}

}
