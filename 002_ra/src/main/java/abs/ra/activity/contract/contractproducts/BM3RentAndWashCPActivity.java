/*
 * Fills the rent-and-wash contract product screen from currentCustomerProduct and carries the
 * edited system replacement percentage and wash price back into a TransactionDTO. updateFields
 * writes formatted prices and inventory sums into the inherited fields and enables each one from
 * isBillingEditable or isLogisticEditable. refreshData hands off to showRequiredFields, which
 * reveals this billing method's layouts. addOnTransactionParticularPerScreen records original and
 * edited values on the DTO and then copies the edited ones onto currentCustomerProduct.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.view.View;

/**
 * Activity with UI to create or edit Contract Product record with Billing Method
 * 3. Rent with Wash
 */
public class BM3RentAndWashCPActivity extends ContractProductDetailsActivity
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
		editRentalCost.setText(Utils.formatDouble(getRentalCost(), RouteAssistantApp.getNoOfPriceDecimals()));
		editWash.setText(currentCustomerProduct.getWashPrice() != null ? Utils.formatDouble(currentCustomerProduct.getWashPrice().doubleValue(),
				RouteAssistantApp.getNoOfPriceDecimals()) : "");

		// The SRC row is revealed and filled only when the stored percentage is above zero; a null
		// or zero value leaves layoutSrc and editSrc as they were. The percentage always uses 2
		// decimals rather than the price decimal count.
		if (currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0)
		{
			layoutSrc.setVisibility(View.VISIBLE);
			editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc().doubleValue(), 2));
			editSrc.setEnabled(isLogisticEditable);
		}

		// Unlike rent and wash, a missing replacement price is shown as a formatted 0 rather than
		// an empty field.
		editReplacementAmount
				.setText(Utils.formatDouble(currentCustomerProduct.getReplacementPrice() != null ? currentCustomerProduct.getReplacementPrice().doubleValue()
						: 0, RouteAssistantApp.getNoOfPriceDecimals()));
		editCirculatingInv.setEnabled(false);
		editRentalAmount.setEnabled(isBillingEditable);
		editReplacementAmount.setEnabled(isBillingEditable);
		editWash.setEnabled(isBillingEditable);
		editRentalCost.setEnabled(false);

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
		layoutRentalCost.setVisibility(View.VISIBLE);
		layoutWash.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);
	}

	@Override
	protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO dto)
	{
		// Only a DTO without an id gets the product's current values as originals in double7 and
		// double9; a DTO that already has an id keeps the originals it holds.
		if (dto.getId() == null)
		{
			dto.setDouble7(currentCustomerProduct.getSysReplPerc());
			dto.setDouble9(currentCustomerProduct.getWashPrice());
		}
		dto.setDouble8(getCorrectPrice(dto.getDouble7(), Utils.getDouble(editSrc.getText().toString())));
		dto.setDouble10(getCorrectPrice(dto.getDouble9(), Utils.getDouble(editWash.getText().toString())));

		// Writing the results back keeps currentCustomerProduct in step with what was put on the
		// transaction.
		currentCustomerProduct.setSysReplPerc(dto.getDouble8());
		currentCustomerProduct.setWashPrice(dto.getDouble10());

		return dto;
	}
}
