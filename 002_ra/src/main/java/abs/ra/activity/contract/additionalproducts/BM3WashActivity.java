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

/**
 * Billing screen for wash products: edits wash price, replacement price, SRC and circulating
 * inventory, and saves them as a customer product plus a billing transaction.
 */
public class BM3WashActivity extends BMGeneralActivity {

	//declare views
	private EditText editWash, editReplacementAmount, editSrc, editCirculatingInv;
	private TextView txtOriginalWash, txtOriginalReplacement, txtOriginalSrc, txtProductDesc, txtBillingMethod, txtFinishingMethod;
	private LinearLayout layoutBillingMethod, layoutFinishing, layoutCirculatingInv, layoutWash, layoutReplacement, layoutSrc;
	private boolean dataLoaded;


	/*
	 * Activity lifecycle methods
	 */	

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

	/**
	 * Initializes views and data
	 */
	@Override
	protected void initViewAndData() {

		//initialize our layouts
		layoutBillingMethod 	= (LinearLayout) findViewById(R.id.layoutBilling);
		layoutFinishing 		= (LinearLayout) findViewById(R.id.layoutFinishing);
		layoutCirculatingInv 	= (LinearLayout) findViewById(R.id.layoutCirculatingInv);
		layoutWash 				= (LinearLayout) findViewById(R.id.layoutWash);
		layoutReplacement 		= (LinearLayout) findViewById(R.id.layoutReplacement);
		layoutSrc 				= (LinearLayout) findViewById(R.id.layoutSrc);
		
		//initialize text views
		txtProductDesc 			= (TextView) findViewById(R.id.txtProductDesc);
		txtBillingMethod 		= (TextView) findViewById(R.id.txtBillingMethod);
		txtFinishingMethod 		= (TextView) findViewById(R.id.txtFinishingMethod);
		txtOriginalWash 		= (TextView) findViewById(R.id.txtOriginalWash);
		txtOriginalSrc 			= (TextView) findViewById(R.id.txtOriginalSRC);
		txtOriginalReplacement 	= (TextView) findViewById(R.id.txtOriginalReplacement);

		//initialize edit texts
		editCirculatingInv 		= (EditText) findViewById(R.id.editCirculatingInv);
		editWash 				= (EditText) findViewById(R.id.editWash);
		editWash.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
		
		editReplacementAmount 	= (EditText) findViewById(R.id.editReplacementAmount);
		editReplacementAmount.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		editSrc = (EditText) findViewById(R.id.editSrc);
		// SRC keeps a fixed 2 decimals, unlike the prices, which follow the app-wide price
		// decimals.
		editSrc.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(7, 2)});

		//get the current contract product displayed on screen
		currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());

		//Initialize the full processing component
		setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int)currentContractProd.getDeliveryScreenId()));

		//Initialize the insurance component
		initInsuranceFields();
		
		//Initialize and populate the gain reasons
		initAndPopulateGainReason();
		
	}

	/**
	 * Load our data the first time the activity becomes active
	 * Operations:
	 * 1.Show required fields
	 * 2.Update the UI for the current product
	 * 3.Refresh the full processing component
	 * 4.Refresh the insurance fields
	 */
	private void refreshData() {

		showRequiredFields();

		//Update screen text for selected contract product
		txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
		txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));

		// A description of "-" means no finishing method, so the finishing row stays hidden.
		if (!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())) {
			layoutFinishing.setVisibility(View.VISIBLE);
			txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
		}

		//strike through the original amounts
		txtOriginalWash.setPaintFlags(txtOriginalWash.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalSrc.setPaintFlags(txtOriginalSrc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		//sets initial values for when starting the item
		editCirculatingInv.setText("0");
		// A null wash price leaves the field empty, while the struck-through original below shows
		// 0.
		editWash.setText(currentContractProd.getWashPrice()!=null ? Utils.formatDouble(currentContractProd.getWashPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
		txtOriginalReplacement.setText("$ " + Utils.formatDouble((currentContractProd.getReplacementPrice()!=null ? currentContractProd.getReplacementPrice() : 0), RouteAssistantApp.getNoOfPriceDecimals()));
		txtOriginalSrc.setText("$ " + Utils.formatDouble(currentContractProd.getSRC(), 2));
		txtOriginalWash.setText("$ " + Utils.formatDouble((currentContractProd.getWashPrice()!=null ? currentContractProd.getWashPrice() : 0), RouteAssistantApp.getNoOfPriceDecimals()));
		// The SRC row is shown only for a positive SRC; a zero SRC still fills editSrc with 0.00,
		// so it is saved unchanged.
		layoutSrc.setVisibility(currentContractProd.getSRC() > 0 ? View.VISIBLE : View.GONE);
		editSrc.setText(Utils.formatDouble(currentContractProd.getSRC(), 2));
		editReplacementAmount.setText(currentContractProd.getReplacementPrice()!=null ? Utils.formatDouble(currentContractProd.getReplacementPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");

		// Runs after the fields are filled, so the full processing component sees the refreshed
		// screen.
		deliveryFullProcessing.refreshData();

		//Allow edits only where the contract permits them
		editWash.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
		// SRC is governed by the logistics flag, whereas both prices are governed by the billing
		// flag.
		editSrc.setEnabled(currentContractProd.getContractDTO().isLogisticsEditable());
		editReplacementAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
		
		refreshInsuranceFieldsData();
	}

	/**
	 * Sets up TextWatchers for the screen fields and the insurance fields
	 */
	@Override
	protected void initListeners() {

		//Text watcher for Replacement price
		editReplacementAmount.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double priceChange = Utils.getDouble(editReplacementAmount.getText().toString());
				// The original is shown when a set price differs from the typed value, or when no
				// price is set and a positive value is typed. Clearing a set price reads as 0 and
				// so counts as a change.
				txtOriginalReplacement.setVisibility(currentContractProd.getReplacementPrice() != null && currentContractProd.getReplacementPrice() != priceChange || currentContractProd.getReplacementPrice() == null && priceChange > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		});

		//Text watcher for SRC
		editSrc.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double srcChange = Utils.getDouble(editSrc.getText().toString());
				// getSRC returns a primitive, so no null check is needed here, unlike the price
				// watchers.
				txtOriginalSrc.setVisibility(currentContractProd.getSRC() != srcChange ? View.VISIBLE : View.INVISIBLE);
			}
		});

		//Text watcher for Wash price
		editWash.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double priceChange = Utils.getDouble(editWash.getText().toString());
				txtOriginalWash.setVisibility(currentContractProd.getWashPrice() != null && currentContractProd.getWashPrice() != priceChange || currentContractProd.getWashPrice() == null && priceChange > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		});

		//Text watcher for Circulating Inventory
		editCirculatingInv.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Rebuilds the menu so its enabled state follows areAllFieldsFilled after every
				// inventory edit.
				invalidateOptionsMenu();
			}
		});
		
		initInsuranceListeners();
		
	}

	/**
	 * Displays fields for this particular product only 
	 */
	private void showRequiredFields() {
		layoutBillingMethod.setVisibility(View.VISIBLE);
		layoutCirculatingInv.setVisibility(View.VISIBLE);
		layoutWash.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);
		
		showAndPopulateInsuranceFields();
		deliveryFullProcessing.showRequiredFields();
	}

	/**
	 * Creates a billing transaction which is then stored into the database
	 * this must be wrapped in a transaction in order to ensure data integrity
	 */
	@Override
	protected void createBillingTransaction() {
		// A failure rolls back the customer product and the transaction together and is logged
		// and rethrown, so the caller learns that saving failed.
		try {
			//run all of the database transaction actions inside one transaction
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				public Void call() throws Exception {

					//create customer product
					createCustomerProductObjectWithMinData();
					createCustomerProduct();

					TransactionDTO tmpTransactionDTO = createNewBillingTransaction();
					//arguments for this screen
					tmpTransactionDTO.setDouble5(currentContractProd.getWashPrice());
					tmpTransactionDTO.setDouble6(customerProductDTO.getWashPrice());
					tmpTransactionDTO.setDouble7(currentContractProd.getSRC());
					// double7 holds the contract SRC and double8 holds the SRC the user entered.
					tmpTransactionDTO.setDouble8(customerProductDTO.getSysReplPerc());     

					DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(tmpTransactionDTO);

					return null;
				}
			});
		} catch (Exception e) {
			RaLog.e("", e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}	

	/**
	 * Fills in the customer product for this screen and stores it in the database
	 */
	@Override
	protected void createCustomerProduct(){
		// Each value goes through getCorrectPrice with the contract value and the typed value.
		// Empty text is parsed by Utils.getDouble.
		customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(),Utils.getDouble(editReplacementAmount.getText().toString())));
		customerProductDTO.setSysReplPerc(getCorrectPrice(currentContractProd.getSRC(), Utils.getDouble(editSrc.getText().toString())));
		customerProductDTO.setWashPrice(getCorrectPrice(currentContractProd.getWashPrice(), Utils.getDouble(editWash.getText().toString())));
		
		DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
	}

	/**
	 * Get the circulating qty
	 * @return circulating qty
	 */
	public long getCircInventory() {
		// Anything that is not a number, including an empty field, counts as 0 circulating
		// inventory.
		return Utils.isNumber(editCirculatingInv.getText().toString()) ? Long.parseLong(editCirculatingInv.getText().toString()) : 0;
	}

	/**
	 * checks if all fields for this contract product and for deliver full are all filled
	 */
	@Override
	protected boolean areAllFieldsFilled(){
		// A 0 quantity is accepted only for uniquely coded products. An empty field is always
		// rejected.
		if("0".equals(editCirculatingInv.getText().toString()) && !currentContractProd.isUniquelyCoded() || "".equals(editCirculatingInv.getText().toString()))
			return false;

		if(!deliveryFullProcessing.areAllFieldsFilled())
			return false;

		return true;
	}

}
