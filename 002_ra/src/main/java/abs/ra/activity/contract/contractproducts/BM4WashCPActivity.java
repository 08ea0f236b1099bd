/*
 * Fills the billing-method-4 wash contract product screen and stores the edited system replacement
 * percentage and wash price on a TransactionDTO. updateFields loads circulating inventory, wash
 * price and replacement price from currentCustomerProduct and sets which fields are editable.
 * showRequiredFields, called from refreshData, reveals the billing method, inventory, wash and
 * replacement layouts, plus SRC when a positive percentage is stored.
 * addOnTransactionParticularPerScreen saves the original and chosen values and copies the chosen
 * ones back to the product.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.os.Bundle;
import android.view.View;

/**
 * Activity with UI to create or edit Contract Product record with Billing Method
 * 4. Wash
 */
public class BM4WashCPActivity extends ContractProductDetailsActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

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
		editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
		editWash.setText(currentCustomerProduct.getWashPrice() != null ? Utils.formatDouble(currentCustomerProduct.getWashPrice().doubleValue(),
				RouteAssistantApp.getNoOfPriceDecimals()) : "");
		// A null replacement price is shown as a formatted 0, while a null wash price leaves the
		// wash field empty.
		editReplacementAmount
				.setText(Utils.formatDouble(currentCustomerProduct.getReplacementPrice() != null ? currentCustomerProduct.getReplacementPrice().doubleValue() : 0,
						RouteAssistantApp.getNoOfPriceDecimals()));

		if (currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0)
		{
			layoutSrc.setVisibility(View.VISIBLE);
			editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc().doubleValue(), 2));
			editSrc.setEnabled(isLogisticEditable);
		}

		editWash.setEnabled(isBillingEditable);
		editReplacementAmount.setEnabled(isBillingEditable);
		editCirculatingInv.setEnabled(false);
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
		layoutCirculatingInv.setVisibility(View.VISIBLE);

		// This repeats the SRC check from updateFields, so the row and its 2-decimal text also
		// appear through refreshData whenever the stored percentage is above zero.
		if (currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0)
		{
			layoutSrc.setVisibility(View.VISIBLE);
			editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc().doubleValue(), 2));
		}

		layoutWash.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);
	}

	@Override
	protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO dto)
	{
		// Only a DTO with a null id takes the product's current values as originals; the edited
		// field texts then go through getCorrectPrice into double8 and double10.
		if (dto.getId() == null)
		{
			dto.setDouble7(currentCustomerProduct.getSysReplPerc());
			dto.setDouble9(currentCustomerProduct.getWashPrice());
		}
		dto.setDouble8(getCorrectPrice(dto.getDouble7(), Utils.getDouble(editSrc.getText().toString())));
		dto.setDouble10(getCorrectPrice(dto.getDouble9(), Utils.getDouble(editWash.getText().toString())));

		currentCustomerProduct.setSysReplPerc(dto.getDouble8());
		currentCustomerProduct.setWashPrice(dto.getDouble10());

		return dto;
	}
}
