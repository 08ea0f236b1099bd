/*
 * Fills the wash-only contract product screen and records the edited system replacement percentage
 * and wash price on a TransactionDTO. updateFields shows circulating inventory, wash price and
 * replacement price from currentCustomerProduct. Circulating inventory is locked, while wash and
 * replacement follow isBillingEditable. showRequiredFields, reached through refreshData, reveals
 * the billing method, inventory, wash and replacement layouts. addOnTransactionParticularPerScreen
 * pairs each original value with the edited one in the DTO.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.view.View;

/**
 * Activity with UI to create or edit Contract Product record with Billing Method
 * 3. Wash
 */
public class BM3WashCPActivity extends ContractProductDetailsActivity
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
		editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
		editWash.setText(currentCustomerProduct.getWashPrice() != null ? Utils.formatDouble(currentCustomerProduct.getWashPrice().doubleValue(),
				RouteAssistantApp.getNoOfPriceDecimals()) : "");

		// SRC is revealed and filled only for a stored percentage above zero; otherwise editSrc's
		// text and enabled state are left untouched here.
		if (currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0)
		{
			layoutSrc.setVisibility(View.VISIBLE);
			editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc().doubleValue(), 2));
			editSrc.setEnabled(isLogisticEditable);
		}

		editReplacementAmount
				.setText(currentCustomerProduct.getReplacementPrice() != null ? Utils.formatDouble(currentCustomerProduct.getReplacementPrice().doubleValue(),
						RouteAssistantApp.getNoOfPriceDecimals()) : "");
		editCirculatingInv.setEnabled(false);
		editReplacementAmount.setEnabled(isBillingEditable);
		editWash.setEnabled(isBillingEditable);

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
		layoutCirculatingInv.setVisibility(View.VISIBLE);
		layoutWash.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);
	}

	@Override
	protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO dto)
	{
		// double7 and double9 hold the originals and are set only while the DTO has no id. double8
		// and double10 receive getCorrectPrice's result from the original and the parsed field
		// text, and that result is then written back to the product.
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
