/*
 * Edits the prices of one contract product billed as rent-and-wash, then saves them as a customer
 * product plus a billing transaction. initViewAndData binds the views and loads the contract
 * product by the id the app holds. The first onResume fills the screen from that record through
 * refreshData, which calls showRequiredFields. The text watchers recompute rental cost as rental
 * amount times circulating inventory, and show a struck-through original price whenever an edited
 * value differs from the contract's. On save, createBillingTransaction creates the customer
 * product and the transaction row in one database transaction. refreshData, the watchers and the
 * save path all read the views and currentContractProd that initViewAndData sets.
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

public class BM3RentAndWashActivity extends BMGeneralActivity {

	//Layouts for the fields
	//=======================

	private LinearLayout layoutBillingMethod;
	private LinearLayout layoutFinishing;
	private LinearLayout layoutRental;
	private LinearLayout layoutCirculatingInv;
	private LinearLayout layoutRentalCost;
	private LinearLayout layoutWash;
	private LinearLayout layoutReplacement;
	private LinearLayout layoutSrc;

	//TextViews for the fields 
	//========================
	private TextView txtProductDesc;
	private TextView txtBillingMethod;
	private TextView txtFinishingMethod;
	private TextView txtOriginalRental;
	private TextView txtOriginalReplacement;
	private TextView txtOriginalSrc;
	private TextView txtOriginalWash;

	//EditTexts for the fields 
	//========================
	private EditText editRentalAmount;
	private EditText editCirculatingInv;
	private EditText editRentalCost;
	private EditText editWash;
	private EditText editReplacementAmount;
	private EditText editSrc;
	/**
	 * Set to true after the first refreshData, so later resumes leave typed values alone; a new
	 * activity instance starts at false and loads again.
	 */
	private boolean dataLoaded;

	//Activity life cycle functions
	//==============================
	
	@Override
	protected void onResume () {
		// Contract values are loaded on the first resume only, so edits made before the activity
		// was paused are kept.
		super.onResume();
		if (!dataLoaded){
			refreshData();
			dataLoaded=true;
		}
	}


	//Custom methods
	//===============
	@Override
	protected void initViewAndData() {

		//Initializing Layouts
		layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
		layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);
		layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
		layoutCirculatingInv = (LinearLayout) findViewById(R.id.layoutCirculatingInv);
		layoutRentalCost = (LinearLayout) findViewById(R.id.layoutRentalCost);
		layoutWash = (LinearLayout) findViewById(R.id.layoutWash);
		layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);
		layoutSrc = (LinearLayout) findViewById(R.id.layoutSrc);

		//Initializing TextViews
		txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
		txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
		txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);
		txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
		txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);
		txtOriginalSrc = (TextView) findViewById(R.id.txtOriginalSRC);
		txtOriginalWash = (TextView) findViewById(R.id.txtOriginalWash);

		//Initializing Editext fields
		editRentalAmount = (EditText)findViewById(R.id.editRentalAmount);
		// Rental, rental cost, wash and replacement amounts use the app's configured price decimal
		// count, while SRC below is fixed at two decimals.
		editRentalAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
		editRentalCost = (EditText)findViewById(R.id.editRentalCost);
		editRentalCost.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
		editCirculatingInv = (EditText)findViewById(R.id.editCirculatingInv);
		
		editWash = (EditText)findViewById(R.id.editWash);
		editWash.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
		
		editReplacementAmount = (EditText)findViewById(R.id.editReplacementAmount);
		editReplacementAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
		editSrc = (EditText)findViewById(R.id.editSrc);
		editSrc.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, 2)});

		// currentContractProd is read here by the id stored in RouteAssistantApp; every later
		// method dereferences it without a null check.
		currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(
				RouteAssistantApp.getCurrentContractProductId());
		
		// Obtain delivery fields
		setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int)currentContractProd.getDeliveryScreenId()));

		initInsuranceFields();
		
		initAndPopulateGainReason();
	}

	/**
	 * Refreshes the data displayed in the screen 
	 */
	private void refreshData() {

		//Show Fields depending on values on currentContractProd
		showRequiredFields();

		//Display values from currentContractProd
		txtProductDesc.setText(currentContractProd.getContractProductMinInfo());

		// Show finishing method only if one has been defined
		if (!"-".equals(
				currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())) {
			// The finishing row is only ever made visible here; when the description is "-", its
			// visibility is left as the layout defines it.
			layoutFinishing.setVisibility(View.VISIBLE);
			txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription() );
		}

		// The billing label comes from the billing screen id combined with the inventory billing
		// type.
		txtBillingMethod.setText(
				BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()
				));

		// A null contract rent price leaves the field empty, but the struck-through original below
		// shows "$ 0" formatted to the price decimals.
		editRentalAmount.setText(
				currentContractProd.getRentPrice() != null ? Utils.formatDouble(currentContractProd.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");

		// The strike-through flag is OR-ed into the existing paint flags so other flags stay set;
		// these labels show the contract value once an edit differs from it.
		txtOriginalRental.setPaintFlags(
				txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalReplacement.setPaintFlags(
				txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalSrc.setPaintFlags(
				txtOriginalSrc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalWash.setPaintFlags(
				txtOriginalSrc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		// The circulating inventory starts at "0", so areAllFieldsFilled blocks saving
		// non-uniquely-coded products until a count is typed.
		editCirculatingInv.setText("0");

		// Computed from the two fields as they stand now; with an empty rent field it is 0.
		editRentalCost.setText(Utils.formatDouble(getRentalCost(), RouteAssistantApp.getNoOfPriceDecimals()));

		editWash.setText(
				currentContractProd.getWashPrice() != null ? Utils.formatDouble(currentContractProd.getWashPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
		
		txtOriginalRental.setText("$ " + Utils.formatDouble(currentContractProd.getRentPrice() != null ? currentContractProd.getRentPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));
		txtOriginalReplacement.setText("$ " + Utils.formatDouble(currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));
		txtOriginalSrc.setText("$ " + Utils.formatDouble(currentContractProd.getSRC(), 2));
		txtOriginalWash.setText("$ " + Utils.formatDouble(currentContractProd.getWashPrice() != null ? currentContractProd.getWashPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));
		
		// The SRC row is shown only when the contract SRC is above zero, yet the edit field is
		// still filled and is still saved by createCustomerProduct.
		layoutSrc.setVisibility(currentContractProd.getSRC() > 0 ? View.VISIBLE : View.GONE);
		editSrc.setText(Utils.formatDouble(currentContractProd.getSRC(), 2));

		editReplacementAmount.setText(
				currentContractProd.getReplacementPrice() != null ? Utils.formatDouble(currentContractProd.getReplacementPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");

		//Refresh Delivery Fields
		deliveryFullProcessing.refreshData();
		// Enable or disable fields if the product is logistics and/or billing editable
		editRentalAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
		// Rent, wash and replacement follow the contract's billing-editable flag, while SRC below
		// follows the logistics-editable flag.
		editWash.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
		editSrc.setEnabled(currentContractProd.getContractDTO().isLogisticsEditable());
		editReplacementAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
		//Refresh insurance specific fields
		refreshInsuranceFieldsData();
	}

	/**
	 * Add listeners to the various fields in the activity
	 */
	@Override
	protected void initListeners() {

		// Each watcher does its work in onTextChanged; the before and after callbacks are left
		// empty.
		editRentalAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Rental cost tracks every keystroke in the rental amount; editRentalCost has no
				// watcher of its own, so this setText starts no further updates.
				editRentalCost.setText(Utils.formatDouble(getRentalCost(), RouteAssistantApp.getNoOfPriceDecimals()));
				
				double rentalAmount = Utils.getDouble(editRentalAmount.getText().toString());
				// The boxed contract price is unboxed for the comparison. Example: contract rent
				// 10.0 and typed 12 shows the original; contract rent null and typed 0 hides it;
				// contract rent null and typed 5 shows it.
				txtOriginalRental.setVisibility(
						(currentContractProd.getRentPrice() != null && 
							(currentContractProd.getRentPrice() != rentalAmount)) ||
						((currentContractProd.getRentPrice() == null) && (rentalAmount > 0)) ? View.VISIBLE : View.INVISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		editCirculatingInv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				editRentalCost.setText(Utils.formatDouble(getRentalCost(), RouteAssistantApp.getNoOfPriceDecimals()));
				// The menu is prepared again after each change, because circulating inventory is
				// the first thing areAllFieldsFilled checks.
				invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		editReplacementAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double replValue = Utils.getDouble(editReplacementAmount.getText().toString());
				
				// Same rule as the rental watcher, applied to the replacement price: visible when
				// a non-null price differs from the typed value, or when there is no price and a
				// positive value is typed.
				txtOriginalReplacement.setVisibility(
						(currentContractProd.getReplacementPrice() != null && 
							(currentContractProd.getReplacementPrice() != replValue)) ||
						((currentContractProd.getReplacementPrice() == null) && (replValue > 0)) ? View.VISIBLE : View.INVISIBLE);
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		editSrc.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double srcValue = Utils.getDouble(editSrc.getText().toString());
				
				// The contract SRC is compared directly, without a null branch; with SRC 1.5,
				// typing 1.50 hides the original and typing 2 shows it.
				txtOriginalSrc.setVisibility(
						currentContractProd.getSRC() != srcValue ? View.VISIBLE : View.INVISIBLE);
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		editWash.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double washValue = Utils.getDouble(editWash.getText().toString());
				
				// Same visibility rule as rent and replacement, applied to the wash price.
				txtOriginalWash.setVisibility(
						(currentContractProd.getWashPrice() != null && 
							(currentContractProd.getWashPrice() != washValue)) ||
						((currentContractProd.getWashPrice() == null) && (washValue > 0)) ? View.VISIBLE : View.INVISIBLE);
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		initInsuranceListeners();
	}

	/**
	 * Based on the data defined in the field currentContractProd, shows the right fields in the activity.
	 */
	private void showRequiredFields() {

		//Default values for the fields
		layoutBillingMethod.setVisibility(View.VISIBLE);
		// All of these rows are forced visible each time it runs; only the insurance and delivery
		// fields vary with the contract product.
		layoutRental.setVisibility(View.VISIBLE);
		layoutCirculatingInv.setVisibility(View.VISIBLE);		
		layoutRentalCost.setVisibility(View.VISIBLE);
		layoutWash.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);

		showAndPopulateInsuranceFields();
		
		//Show delivery fields depending on records on the currentContractProd
		deliveryFullProcessing.showRequiredFields();

	}

	/**
	 * Calculate the rental cost to show according to rental amount and circulating inventory.
	 * @return The rental cost, 0 if any of the needed values to calculate the rental cost is wrong
	 */
	private double getRentalCost () {
		double rentalCost = 0;
		double rentalAmount = 0;
		double circulatingInv = 0;
		try {
			// Both fields must parse; if either is empty or not a number, NumberFormatException
			// gives 0. Example: rental "12.50" and inventory "4" give 50.0.
			rentalAmount = Double.parseDouble(editRentalAmount.getText().toString());
			circulatingInv = Double.parseDouble(editCirculatingInv.getText().toString());
			rentalCost = rentalAmount*circulatingInv;
			return rentalCost;
		} catch (NumberFormatException e) {
			// Unparseable input yields a zero rental cost
			return 0;
		}
	}

	@Override
	protected void createBillingTransaction() {
		try {
			// Creating the customer product and writing the billing transaction run in one
			// database transaction. If either throws, neither row is kept, and the exception is
			// logged and rethrown.
			TransactionManager.callInTransaction(
					DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							createCustomerProduct();

							// Contract values go in the odd slots and the customer product's saved
							// values in the even slots: rent in 1 and 2, replacement in 3 and 4,
							// wash in 5 and 6, SRC in 7 and 8.
							TransactionDTO transactionDTO = createNewBillingTransaction(); 

							transactionDTO.setDouble1(currentContractProd.getRentPrice());
							// createCustomerProduct above must run first, since it fills
							// customerProductDTO with the prices read here.
							transactionDTO.setDouble2(customerProductDTO.getRentPrice());
							transactionDTO.setDouble3(currentContractProd.getReplacementPrice());
							transactionDTO.setDouble4(customerProductDTO.getReplacementPrice());
							transactionDTO.setDouble5(currentContractProd.getWashPrice());
							transactionDTO.setDouble6(customerProductDTO.getWashPrice());
							
							transactionDTO.setDouble7(currentContractProd.getSRC());
							transactionDTO.setDouble8(customerProductDTO.getSysReplPerc());

							DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);

							return null;
						}
					});
		} catch (Exception e) {
			// The exception is logged with an empty tag and then wrapped unchecked, so the caller
			// sees the save fail and does not go on as if it succeeded.
			RaLog.e("", e.getMessage(), e);
			throw new RuntimeException(e);
		}
		
		
	}

	@Override
	protected void createCustomerProduct() {
		// The minimal customer product is built first; each price below then passes the contract
		// value and the typed value to getCorrectPrice.
		createCustomerProductObjectWithMinData();  

		customerProductDTO.setRentPrice(getCorrectPrice(currentContractProd.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));

		customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));

		// The SRC field is saved as the system replacement percentage on the customer product.
		customerProductDTO.setSysReplPerc(getCorrectPrice(currentContractProd.getSRC(), Utils.getDouble(editSrc.getText().toString())));

		customerProductDTO.setWashPrice(getCorrectPrice(currentContractProd.getWashPrice(), Utils.getDouble(editWash.getText().toString())));
		
		// Runs inside the database transaction opened by createBillingTransaction, so this row is
		// dropped if writing the billing transaction fails.
		DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
	}

	/**
	 * @return The circulating inventory entered on the screen
	 */
	public long getCircInventory() {

		// Text that Utils.isNumber rejects, such as an empty field, gives 0 instead of throwing.
		return (Utils.isNumber(editCirculatingInv.getText().toString())) ?
				Long.parseLong(editCirculatingInv.getText().toString()) : 0;

	}

	@Override
	protected boolean areAllFieldsFilled() {
		// An empty field always blocks saving. The exact text "0" blocks saving only when the
		// product is not uniquely coded, so a uniquely coded product can be saved with zero
		// circulating inventory.
		if((("0".equals(editCirculatingInv.getText().toString()) && !currentContractProd.isUniquelyCoded()) 
				|| "".equals(editCirculatingInv.getText().toString())) ){
			return false;
		}

		//DELIVERY FIELDS VALIDATION
			if(!deliveryFullProcessing.areAllFieldsFilled()){
				// Delivery fields are checked only after the circulating inventory passes.
				return false;
			}


		// THE FIELDS ARE FILLED
		return true;
	}
}
