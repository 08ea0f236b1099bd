/*
 * Drives the sales contract product screen, where total cost is recomputed as sale price times
 * billing quantity whenever either field changes. updateFields loads the sale price, the summed
 * billing quantity and a struck-through copy of the saved price. initListeners attaches text
 * watchers that call updateTotalCostAmount, which also decides whether the original price is shown
 * and rebuilds the options menu. addOnTransactionParticularPerScreen keeps the saved price in
 * double9 and the chosen one in double10.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Activity with UI to create or edit Contract Product record with Billing Method
 * 4. Sales
 */
public class BM4SalesCPActivity extends ContractProductDetailsActivity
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
	protected void refreshData()
	{
		showRequiredFields();
	}

	@Override
	protected void updateFields()
	{
		setStartDateAndComment();
		txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(),
				currentCustomerProduct.getInventoryBillingType()));
		editSale.setText(currentCustomerProduct.getSalesPrice() != null ? Utils.formatDouble(currentCustomerProduct.getSalesPrice().doubleValue(),
				RouteAssistantApp.getNoOfPriceDecimals()) : "");
		editBillingQty.setText(String.valueOf(getSumOfBillingQty()));
		// The original price label uses 0 when no sales price is stored, so it reads as a zero
		// amount rather than blank.
		txtOriginalSale.setText("$ "
				+ Utils.formatDouble(currentCustomerProduct.getSalesPrice() != null ? currentCustomerProduct.getSalesPrice().doubleValue() : 0, RouteAssistantApp
						.getNoOfPriceDecimals()));
		editSale.setEnabled(isBillingEditable);
		editBillingQty.setEnabled(false);
	}

	@Override
	protected void showRequiredFields()
	{
		super.showRequiredFields();
		layoutBillingMethod.setVisibility(View.VISIBLE);
		layoutSale.setVisibility(View.VISIBLE);
		layoutBillingQty.setVisibility(View.VISIBLE);
		layoutTotalCost.setVisibility(View.VISIBLE);
		// ORing in the strike-through flag keeps any paint flags the label already has.
		txtOriginalSale.setPaintFlags(txtOriginalSale.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		editTotalCostAmount.setEnabled(false);
	}

	@Override
	protected void initListeners()
	{
		super.initListeners();
		// Update Total Cost field when Sale Price and/or Billing Qty
		// changes
		editSale.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateTotalCostAmount();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		// editBillingQty is disabled in updateFields, so this watcher only reacts to programmatic
		// changes such as the setText there.
		editBillingQty.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateTotalCostAmount();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}

	private void updateTotalCostAmount()
	{
		// Update Total Cost
		double salePrice = Utils.getDouble(editSale.getText().toString());
		// A billing quantity that isn't a number counts as 0 and gives a total of 0. For example,
		// sale 2.5 and quantity 4 give 10, formatted with the app's price decimal count.
		int billingQty = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;
		editTotalCostAmount.setText(Utils.formatDouble(salePrice * billingQty, RouteAssistantApp.getNoOfPriceDecimals()));

		// Set txtOriginalSale visibility
		txtOriginalSale.setVisibility((currentCustomerProduct.getSalesPrice() == null || salePrice == currentCustomerProduct.getSalesPrice().doubleValue())
				&& (currentCustomerProduct.getSalesPrice() != null || !(salePrice > 0)) ? View.INVISIBLE : View.VISIBLE);

		// Rebuilding the options menu after each change makes onPrepareOptionsMenu run again with
		// the updated fields.
		invalidateOptionsMenu();
	}

	@Override
	protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO dto)
	{
		if (dto.getId() == null)
		{
			dto.setDouble9(currentCustomerProduct.getSalesPrice());
		}
		dto.setDouble10(getCorrectPrice(dto.getDouble9(), Utils.getDouble(editSale.getText().toString())));

		currentCustomerProduct.setSalesPrice(dto.getDouble10());

		return dto;
	}
}
