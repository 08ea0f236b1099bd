/*
 * Edits the pricing of a rental contract product: it shows the contract's rent, replacement and
 * SRC prices, lets the user override them, takes a circulating inventory count and derives a total
 * cost as rent times inventory. initViewAndData binds the views and loads currentContractProd and
 * deliveryFullProcessing, which refreshData, the text watchers from initListeners and
 * areAllFieldsFilled then read. Each editable price has a struck-through label with the contract
 * value, which the watchers show only while the typed value differs from it. On save,
 * createBillingTransaction writes a customer product and a billing transaction that holds both the
 * contract prices and the entered prices, inside one database transaction.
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

public class BM3RentActivity extends BMGeneralActivity {

	private TextView txtProductDesc, txtFinishingMethod, txtBillingMethod;
	private TextView txtOriginalRental, txtOriginalReplacement, txtOriginalSrc;
	private EditText editCirculatingInv, editTotalCostAmount;
	private EditText editRentalAmount, editReplacementAmount, editSrc;
	private LinearLayout layoutBillingMethod, layoutFinishing, layoutRental;
	private LinearLayout layoutCirculatingInv, layoutTotalCost, layoutReplacement,
			layoutGainReason, layoutSrc;
	/**
	 * Set once refreshData has filled the fields; this class never clears it.
	 */
	private boolean dataLoaded;

	@Override
	protected void onResume() {

		super.onResume();
		// Contract values are loaded on the first resume only, so edits made before the activity
		// was paused are kept.
		if (!dataLoaded){
			refreshData();
			dataLoaded=true;
		}
	}

	@Override
	protected void	initViewAndData() {

		layoutBillingMethod	= (LinearLayout)findViewById(R.id.layoutBilling);
		layoutFinishing		= (LinearLayout)findViewById(R.id.layoutFinishing);
		layoutRental		= (LinearLayout)findViewById(R.id.layoutRent);
		layoutCirculatingInv=(LinearLayout)findViewById(R.id.layoutCirculatingInv);
		layoutTotalCost		= (LinearLayout)findViewById(R.id.layoutTotalCost);
		layoutReplacement	= (LinearLayout)findViewById(R.id.layoutReplacement);
		layoutSrc			= (LinearLayout)findViewById(R.id.layoutSrc);

		txtProductDesc		= (TextView)findViewById(R.id.txtProductDesc);
		txtBillingMethod 	= (TextView)findViewById(R.id.txtBillingMethod);
		txtFinishingMethod 	= (TextView)findViewById(R.id.txtFinishingMethod);

		txtOriginalRental = (TextView)findViewById(R.id.txtOriginalRental);
		txtOriginalReplacement = (TextView)findViewById(R.id.txtOriginalReplacement);
		txtOriginalSrc = (TextView)findViewById(R.id.txtOriginalSRC);

		editRentalAmount = (EditText)findViewById(R.id.editRentalAmount);
		// Price inputs use the app-wide price decimal count, while SRC is limited to two decimals,
		// matching how refreshData formats it.
		editRentalAmount.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
		editCirculatingInv = (EditText)findViewById(R.id.editCirculatingInv);

		editTotalCostAmount	= (EditText)findViewById(R.id.editTotalCostAmount);
		editTotalCostAmount.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
		editReplacementAmount = (EditText)findViewById(R.id.editReplacementAmount);
		editReplacementAmount.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
		editSrc = (EditText)findViewById(R.id.editSrc);
		editSrc.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(7, 2)});

		// The product edited is the one whose id the application holds as current; its delivery
		// screen id goes to the DeliveryFullProcessing that showRequiredFields, refreshData and
		// areAllFieldsFilled delegate to.
		currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().
				queryForId(RouteAssistantApp.getCurrentContractProductId());

		setDeliveryFullProcessing(new DeliveryFullProcessing(this,
				(int) currentContractProd.getDeliveryScreenId()));

		initInsuranceFields();

		initAndPopulateGainReason();
	}

	private void refreshData() {

		showRequiredFields();

		// Display Product Description
		txtProductDesc.setText(currentContractProd.getContractProductMinInfo());

		txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(
				currentContractProd.getBillingScreenId(),
				currentContractProd.getInventoryBillingType()));

		// The finishing row is made visible only when the description is not "-"; otherwise its
		// visibility is left as it was.
		if (!"-".equals(currentContractProd.getFinishingMethodDTO().
				getFinishingMethodDescription())) {
			layoutFinishing.setVisibility(View.VISIBLE);
			txtFinishingMethod.setText(
					currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
		}

		// A missing contract rent leaves the field empty rather than showing 0.
		editRentalAmount.setText(currentContractProd.getRentPrice() != null?
				Utils.formatDouble(currentContractProd.getRentPrice().doubleValue(),
				RouteAssistantApp.getNoOfPriceDecimals()): "");

		// The strike-through flag is OR'd onto the existing paint flags so other flags are kept;
		// these labels show the original contract prices.
		txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalSrc.setPaintFlags(txtOriginalSrc.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);

		// The count starts at "0", so the total cost starts at 0, and for a product that is not
		// uniquely coded areAllFieldsFilled stays false until a count is entered.
		editCirculatingInv.setText("0");

		editTotalCostAmount.setText(
				Utils.formatDouble(getTotalCost(), RouteAssistantApp.getNoOfPriceDecimals()));

		// A null contract price is shown as a formatted 0 after the dollar sign.
		txtOriginalRental.setText("$ " +
				Utils.formatDouble((currentContractProd.getRentPrice() != null?
				currentContractProd.getRentPrice(): 0), RouteAssistantApp.getNoOfPriceDecimals()));
		txtOriginalReplacement.setText("$ " +
				Utils.formatDouble((currentContractProd.getReplacementPrice() != null?
				currentContractProd.getReplacementPrice(): 0), RouteAssistantApp.getNoOfPriceDecimals()));
		txtOriginalSrc.setText("$ " + Utils.formatDouble(
				currentContractProd.getSRC(), 2));

		// The SRC row is hidden unless the contract SRC is positive, but editSrc is still filled,
		// so createCustomerProduct reads the contract value even when the row is hidden.
		layoutSrc.setVisibility((currentContractProd.getSRC() > 0)?View.VISIBLE: View.GONE);
		editSrc.setText(Utils.formatDouble(currentContractProd.getSRC(), 2));
		editReplacementAmount.setText(currentContractProd.getReplacementPrice() != null? 
				Utils.formatDouble(currentContractProd.getReplacementPrice(), 
						RouteAssistantApp.getNoOfPriceDecimals()): "");
		
		deliveryFullProcessing.refreshData();

		// Rent and replacement editability follows the contract's billing flag, while SRC follows
		// its logistics flag.
		editRentalAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());

		refreshInsuranceFieldsData();

		editSrc.setEnabled(currentContractProd.getContractDTO().isLogisticsEditable());
		editReplacementAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());

	}

	@Override
	protected void initListeners() {

		editRentalAmount.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The total is recomputed on every keystroke, and the original-rent label is
				// visible when a contract rent exists and differs from the typed value, or when
				// none exists and the typed value is above zero; for a contract rent of 2.50,
				// typing 3 shows it and typing 2.5 hides it.
				editTotalCostAmount.setText(Utils.formatDouble(
						getTotalCost(), RouteAssistantApp.getNoOfPriceDecimals()));
				double editRental = Utils.getDouble(editRentalAmount.getText().toString());

				txtOriginalRental.setVisibility(
						(currentContractProd.getRentPrice() != null &&
						currentContractProd.getRentPrice().doubleValue() != editRental) ||
						(currentContractProd.getRentPrice() == null &&
						editRental > 0)?View.VISIBLE:View.INVISIBLE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});
		
		editCirculatingInv.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				editTotalCostAmount.setText(Utils.formatDouble(
						getTotalCost(), RouteAssistantApp.getNoOfPriceDecimals()));
				// The options menu is rebuilt after each inventory change.
				invalidateOptionsMenu();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});

		editReplacementAmount.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Same rule as the rent watcher, applied to the replacement price, without
				// recomputing the total.
				double editReplacement = Utils.getDouble(
						editReplacementAmount.getText().toString());

				txtOriginalReplacement.setVisibility(
						(currentContractProd.getReplacementPrice() != null &&
						currentContractProd.getReplacementPrice().doubleValue() != editReplacement)
						||
						(currentContractProd.getReplacementPrice() == null
						&&
						editReplacement > 0)?View.VISIBLE:View.INVISIBLE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});

		editSrc.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The SRC label appears whenever the typed value is not exactly the contract SRC.
				double editSrcD = Utils.getDouble(editSrc.getText().toString());

				txtOriginalSrc.setVisibility(
						(currentContractProd.getSRC() != editSrcD)?View.VISIBLE:View.INVISIBLE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});
		
		initInsuranceListeners();
	}

	private void showRequiredFields() {

		layoutBillingMethod.setVisibility(View.VISIBLE);

		layoutRental.setVisibility(View.VISIBLE);
		layoutCirculatingInv.setVisibility(View.VISIBLE);
		layoutTotalCost.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);
		
		showAndPopulateInsuranceFields();
		deliveryFullProcessing.showRequiredFields();
	}

	/**
	 * Both fields are parsed with Double.parseDouble, so empty or non-numeric text in either one
	 * gives 0; for a rent of "2.50" and a count of "10", Utils.multiplyDoubles returns 25.0.
	 */
	private double getTotalCost() {

		try {
			return Utils.multiplyDoubles(
					Double.parseDouble(editRentalAmount.getText().toString()),
					Double.parseDouble(editCirculatingInv.getText().toString()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	protected void createBillingTransaction() {

		try {
			// The customer product and the billing transaction are committed together or rolled
			// back together.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					new Callable<Void>() {
						public Void call() throws Exception {

							// This must run first, because the transaction copies the prices that
							// it stores on customerProductDTO.
							createCustomerProduct();
							
							TransactionDTO transactionDTO = createNewBillingTransaction();

							// Odd-numbered slots (1, 3, 7) hold the contract rent, replacement and
							// SRC; even-numbered slots (2, 4, 8) hold the matching values stored
							// on the customer product.
							transactionDTO.setDouble1(currentContractProd.getRentPrice());
							transactionDTO.setDouble2(customerProductDTO.getRentPrice());
							transactionDTO.setDouble3(currentContractProd.getReplacementPrice());
							transactionDTO.setDouble4(customerProductDTO.getReplacementPrice());
							transactionDTO.setDouble7(currentContractProd.getSRC());
							transactionDTO.setDouble8(customerProductDTO.getSysReplPerc());
							DatabaseHelper.getInstance().getTransactionDBManager().
							createOrUpdate(transactionDTO);
							return null;
						}
					});
		} catch (Exception e) {
			// A failure is logged and rethrown, so the caller learns that nothing was saved.
			RaLog.e("", e.getMessage(), e);
			throw new RuntimeException(e);
		}
		
	}

	@Override
	protected void createCustomerProduct() {

		// Each stored value comes from getCorrectPrice, given the contract value and the parsed
		// field, and the SRC result is stored as the system replacement percentage.
		createCustomerProductObjectWithMinData();
		customerProductDTO.setRentPrice(getCorrectPrice(currentContractProd.
				getRentPrice(), Utils.getDouble(
				editRentalAmount.getText().toString())));
		customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.
				getReplacementPrice(), Utils.getDouble(
				editReplacementAmount.getText().toString())));
		customerProductDTO.setSysReplPerc(getCorrectPrice(currentContractProd.
				getSRC(), Utils.getDouble(editSrc.getText().toString())));

		// This insert is part of the database transaction opened in createBillingTransaction.
		DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
	}

	/**
	 * Empty or non-numeric text yields 0 instead of throwing.
	 */
	public long getCircInventory() {

		return (Utils.isNumber(editCirculatingInv.getText().toString())?
				Long.parseLong(editCirculatingInv.getText().toString()):0);
	}

	@Override
	protected boolean areAllFieldsFilled() {
		
		// Completion is blocked when the count is empty, or when it is exactly "0" for a product
		// that is not uniquely coded; a uniquely coded product may keep "0".
		if (("0".equals(editCirculatingInv.getText().toString())
				&& !currentContractProd.isUniquelyCoded())
				|| "".equals(editCirculatingInv.getText().toString())) {
			return false;
		}
		
		// Delivery fields must also be complete before the screen counts as filled.
		if (!deliveryFullProcessing.areAllFieldsFilled()) {
			return false;
		}
		
		return true;
	}
}
