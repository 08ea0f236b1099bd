/*
 * Shows one contract product that is billed as rent against a minimum usage, lets the user edit
 * rent, circulating inventory, minimum usage, SRC and replacement price, and saves the result as a
 * customer product plus a billing transaction. onCreate loads the contract product and binds
 * views, then wires text watchers. The first onResume fills the fields, and those watchers keep
 * the derived minimum cost and the struck-through original values in step with each edit.
 * createBillingTransaction writes the customer product and a transaction holding each original
 * value next to its edited one, in one database transaction.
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
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.concurrent.Callable;

public class BM2RentBasedOnMinimumActivity extends BMGeneralActivity {

	private TextView txtProductDesc, txtBillingMethod, txtFinishingMethod;
	private LinearLayout layoutBillingMethod, layoutFinishing, layoutRental,
			layoutCirculatingInv, layoutMinimumUsage, layoutMinimumCost,
			layoutSRC, layoutReplacement;
	private EditText editRentalAmount, editCirculatingInv, editMinUsage,
			editMinimumCost, editSrc, editReplacementAmount;
	/**
	 * Each of these shows the contract's original value with a strike-through; the watchers show
	 * it only while the edited value differs from the contract value.
	 */
	private TextView txtOriginalRental, txtOriginalReplacement,
			txtOriginalSRC, txtOriginalMinUsage;
	/**
	 * Guards refreshData so that it runs on the first onResume only; a new instance starts at
	 * false again.
	 */
	private boolean dataLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing_and_delivery);

		// The views and currentContractProd must exist before the listeners are added, because the
		// watchers read both.
		initViewAndData();
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// refreshData runs after initListeners, so the setText calls in updateFields fire the
		// watchers. That fills the minimum cost and sets the strike-through visibility on first
		// display. It runs on the first resume only, so edits made before the activity was
		// paused are kept.
		if (!dataLoaded) {
			refreshData();
			dataLoaded = true;
		}
	}

	@Override
	protected void initViewAndData() {
		layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
		layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);
		layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
		layoutCirculatingInv = (LinearLayout) findViewById(R.id.layoutCirculatingInv);
		layoutMinimumUsage = (LinearLayout) findViewById(R.id.layoutMinUsage);
		layoutMinimumCost = (LinearLayout) findViewById(R.id.layoutMinimumCost);
		layoutSRC = (LinearLayout) findViewById(R.id.layoutSrc);
		layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);

		txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
		txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
		txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);

		editRentalAmount = (EditText) findViewById(R.id.editRentalAmount);
		// Rent and replacement use the app-wide price decimal count and SRC uses 2 decimals, the
		// same counts used to format those values in updateFields.
		editRentalAmount.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
				7, RouteAssistantApp.getNoOfPriceDecimals()) });
		editCirculatingInv = (EditText) findViewById(R.id.editCirculatingInv);
		editMinUsage = (EditText) findViewById(R.id.editMinUsage);
		editMinimumCost = (EditText) findViewById(R.id.editMinimumCost);
		editSrc = (EditText) findViewById(R.id.editSrc);
		editSrc.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
				7, 2) });
		editReplacementAmount = (EditText) findViewById(R.id.editReplacementAmount);
		editReplacementAmount.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
				7, RouteAssistantApp.getNoOfPriceDecimals()) });

		txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
		txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);

		txtOriginalSRC = (TextView) findViewById(R.id.txtOriginalSRC);
		txtOriginalMinUsage = (TextView) findViewById(R.id.txtOriginalMinUsage);

		// The contract product is looked up by the id held by the application; everything else on
		// this screen reads it, so it must load before DeliveryFullProcessing is built from its
		// delivery screen id.
		currentContractProd = DatabaseHelper.getInstance()
				.getContractProdDBManager()
				.queryForId(RouteAssistantApp.getCurrentContractProductId());
		setDeliveryFullProcessing(new DeliveryFullProcessing(this,
				(int) currentContractProd.getDeliveryScreenId()));

		initInsuranceFields();
		initAndPopulateGainReason();
	}

	private void refreshData() {
		// showRequiredFields makes the SRC row visible, and updateFields then hides it when SRC is
		// not above zero, so this order decides the row's final visibility.
		showRequiredFields();
		updateFields();
		refreshInsuranceFieldsData();
		deliveryFullProcessing.refreshData();
	}

	private void updateFields() {
		txtProductDesc.setText(currentContractProd
				.getContractProductMinInfo());

		txtBillingMethod.setText(BillingScreenDefinitionEnum
				.getDescription(currentContractProd.getBillingScreenId(),
						currentContractProd.getInventoryBillingType()));

		// A finishing description of exactly "-" means no finishing method; in that case the
		// finishing row keeps whatever visibility the layout gives it.
		boolean noFinishing = "-".equals(currentContractProd
				.getFinishingMethodDTO().getFinishingMethodDescription());

		if (!noFinishing) {
			layoutFinishing.setVisibility(View.VISIBLE);
			txtFinishingMethod.setText(currentContractProd
					.getFinishingMethodDTO().getFinishingMethodDescription());
		}

		// A missing rent price leaves the field empty instead of showing zero.
		editRentalAmount
				.setText(currentContractProd.getRentPrice() != null ? Utils
						.formatDouble(currentContractProd.getRentPrice(),
								RouteAssistantApp.getNoOfPriceDecimals()) : "");

		// Circulating inventory starts at 0. areAllFieldsFilled rejects "0", so it has to be
		// entered before saving.
		editCirculatingInv.setText("0");

		editMinUsage.setText(String.valueOf(currentContractProd
				.getMinimumTurnAround()));

		// The SRC row is shown only for a positive contract SRC, so 0 or a negative value hides
		// it.
		layoutSRC.setVisibility(currentContractProd.getSRC() > 0 ? View.VISIBLE
				: View.GONE);
		editSrc.setText(Utils.formatDouble(currentContractProd.getSRC(), 2));

		editReplacementAmount.setText(currentContractProd
				.getReplacementPrice() != null ? Utils.formatDouble(
				currentContractProd.getReplacementPrice(),
				RouteAssistantApp.getNoOfPriceDecimals()) : "");

		// For display, a missing contract price is shown as 0 here.
		txtOriginalRental
				.setText("$ "
						+ Utils.formatDouble(
								currentContractProd.getRentPrice() != null ? currentContractProd
										.getRentPrice() : 0d,
								RouteAssistantApp.getNoOfPriceDecimals()));

		txtOriginalSRC.setText(" $"
				+ Utils.formatDouble(currentContractProd.getSRC(), 2));

		txtOriginalReplacement
				.setText("$ "
						+ Utils.formatDouble(currentContractProd
								.getReplacementPrice() != null ? currentContractProd
								.getReplacementPrice() : 0d,
								RouteAssistantApp.getNoOfPriceDecimals()));
		txtOriginalMinUsage.setText(currentContractProd
				.getMinimumTurnAround() + "%");

		// Rent and replacement follow the contract's billing-editable flag, minimum usage follows
		// its logistics-editable flag, and SRC is always editable.
		editRentalAmount.setEnabled(currentContractProd.getContractDTO()
				.isBillingEditable());
		editMinUsage.setEnabled(currentContractProd.getContractDTO()
				.isLogisticsEditable());
		editSrc.setEnabled(true);
		editReplacementAmount.setEnabled(currentContractProd.getContractDTO()
				.isBillingEditable());
	}

	private void showRequiredFields() {
		layoutBillingMethod.setVisibility(View.VISIBLE);
		layoutRental.setVisibility(View.VISIBLE);
		layoutCirculatingInv.setVisibility(View.VISIBLE);
		layoutMinimumUsage.setVisibility(View.VISIBLE);
		layoutMinimumCost.setVisibility(View.VISIBLE);
		layoutSRC.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);

		// Minimum cost is derived in updateMinimumCostAmount and cannot be typed.
		editMinimumCost.setEnabled(false);

		// The strike-through is added to the current paint flags with OR, so the existing flags
		// stay set.
		txtOriginalRental
				.setPaintFlags(txtOriginalRental.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalSRC
				.setPaintFlags(txtOriginalRental.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalReplacement
				.setPaintFlags(txtOriginalRental.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalMinUsage
				.setPaintFlags(txtOriginalRental.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);

		showAndPopulateInsuranceFields();

		// The delivery section decides which of its own fields it shows.
		deliveryFullProcessing.showRequiredFields();
	}

	@Override
	protected void initListeners() {
		editRentalAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Rent, circulating inventory and minimum usage each recompute the minimum cost on
				// every change, including the setText calls made by updateFields.
				updateMinimumCostAmount();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		editCirculatingInv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				updateMinimumCostAmount();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		editMinUsage.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				updateMinimumCostAmount();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		editSrc.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Compares the typed SRC with the contract SRC as doubles, so the original value
				// appears as soon as the number differs and hides again when it matches.
				double src = Utils.getDouble(editSrc.getText().toString());
				txtOriginalSRC
						.setVisibility(src != currentContractProd.getSRC() ? View.VISIBLE
								: View.INVISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		editReplacementAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// The original replacement price appears when the typed value differs from a
				// stored price, or when no price is stored and the typed value is above zero; with
				// no stored price and a value of 0 it stays hidden.
				double replacementPrice = Utils
						.getDouble(editReplacementAmount.getText().toString());
				txtOriginalReplacement
						.setVisibility(((currentContractProd
								.getReplacementPrice() != null && replacementPrice != currentContractProd
								.getReplacementPrice())
								|| (currentContractProd.getReplacementPrice() == null && replacementPrice > 0) ? View.VISIBLE
								: View.INVISIBLE));
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		initInsuranceListeners();
	}

	private void updateMinimumCostAmount() {
		// Inventory and minimum usage fall back to 0 when the text is not a number, so a cleared
		// field gives a minimum cost of 0 instead of an error.
		double rentalAmount = Utils.getDouble(editRentalAmount.getText()
				.toString());
		int circInventory = Utils.isNumber(editCirculatingInv.getText()
				.toString()) ? Integer.parseInt(editCirculatingInv.getText()
				.toString()) : 0;
		int minimumTurnAround = Utils.isNumber(editMinUsage.getText()
				.toString()) ? Integer.parseInt(editMinUsage.getText()
				.toString()) : 0;

		// minimum usage is a percentage of the circulating inventory rent
		double minimumCost = (circInventory * rentalAmount
				* minimumTurnAround / 100);
		// Example: inventory 10, rent 2.50 and minimum usage 80 give 10 × 2.50 × 80 / 100 = 20.00,
		// formatted with the app's price decimal count.
		editMinimumCost.setText(Utils.formatDouble(minimumCost,
				RouteAssistantApp.getNoOfPriceDecimals()));

		// Uses the same rule as the replacement watcher: shown when the rent differs from a stored
		// rent, or when there is no stored rent and the rent typed is above zero.
		txtOriginalRental
				.setVisibility((currentContractProd.getRentPrice() != null && rentalAmount != currentContractProd
						.getRentPrice())
						|| (currentContractProd.getRentPrice() == null && rentalAmount > 0) ? View.VISIBLE
						: View.INVISIBLE);
		txtOriginalMinUsage
				.setVisibility(minimumTurnAround != currentContractProd
						.getMinimumTurnAround() ? View.VISIBLE
						: View.INVISIBLE);

		// Asks the framework to prepare the options menu again, so it reflects each change to
		// rent, inventory or usage.
		invalidateOptionsMenu();
	}

	@Override
	protected void createBillingTransaction() {
		try {
			// The customer product row and the billing transaction are written in one database
			// transaction, so either both are stored or neither is. Any failure is logged and
			// rethrown to the caller.
			TransactionManager.callInTransaction((DatabaseHelper
					.getInstance().getConnectionSource()),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// The customer product must be created first, because the transaction
							// reads its rent, replacement, usage and SRC values.
							createCustomerProduct();
							TransactionDTO transaction = createNewBillingTransaction();
							// The values are stored in pairs: odd-numbered slots hold the
							// contract's original value and even-numbered slots hold the customer
							// product's value, with SRC in slots 7 and 8.
							transaction
									.setDouble1(currentContractProd.getRentPrice());
							transaction
									.setDouble2(customerProductDTO
											.getRentPrice());
							transaction
									.setDouble3(currentContractProd.getReplacementPrice());
							transaction
									.setDouble4(customerProductDTO
											.getReplacementPrice());
							transaction
									.setDouble5(Double
											.valueOf(currentContractProd
													.getMinimumTurnAround()));
							transaction
									.setDouble6(Double
											.valueOf(customerProductDTO
													.getMinimumTurnAround()));
							transaction
									.setDouble7(currentContractProd.getSRC());
							transaction
									.setDouble8(customerProductDTO
											.getSysReplPerc());
							DatabaseHelper.getInstance()
									.getTransactionDBManager()
									.createOrUpdate(transaction);
							return null;
						}
					});
		} catch (Exception e) {
			// The exception is logged, then wrapped unchecked, so the caller sees the failure
			// after the transaction has rolled back.
			RaLog.e("", e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void createCustomerProduct() {
		// Starts from the base fields filled in by the parent class, then overwrites the four
		// values edited on this screen.
		createCustomerProductObjectWithMinData();
		// Each edited value is passed to getCorrectPrice together with the contract's value, which
		// chooses what is stored.
		customerProductDTO.setRentPrice(getCorrectPrice(
				currentContractProd.getRentPrice(),
				Utils.getDouble(editRentalAmount.getText().toString())));
		customerProductDTO.setReplacementPrice(getCorrectPrice(
				currentContractProd.getReplacementPrice(),
				Utils.getDouble(editReplacementAmount.getText().toString())));
		customerProductDTO.setSysReplPerc(getCorrectPrice(
				currentContractProd.getSRC(),
				Utils.getDouble(editSrc.getText().toString())));
		// Minimum usage is stored as 0 when its text is not a number.
		customerProductDTO
				.setMinimumTurnAround(Utils.isNumber(editMinUsage.getText()
						.toString()) ? Integer.parseInt(editMinUsage.getText()
						.toString()) : 0);

		// Inserts a new row with create, so each call adds another customer product.
		DatabaseHelper.getInstance().getCustProdDBMgr()
				.create(customerProductDTO);
	}

	public long getCircInventory() {
		// Parses as a long, and returns 0 when the text is not a number.
		long circInventory = Utils.isNumber(editCirculatingInv.getText()
				.toString()) ? Long.parseLong(editCirculatingInv.getText()
				.toString()) : 0;
		return circInventory;
	}

	@Override
	protected boolean areAllFieldsFilled() {
		// Only the exact strings "0" and "" are rejected here; any other text passes this check.
		if ("0".equals(editCirculatingInv.getText().toString())
				|| "".equals(editCirculatingInv.getText().toString())) {
			return false;
		}

		// The form counts as complete only when the delivery section also reports all its fields
		// filled.
		if (!deliveryFullProcessing.areAllFieldsFilled()) {
			return false;
		}

		return true;
	}
}
