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
 * Billing screen for sales products: edits the sale price and billing quantity, and shows a total
 * cost worked out from the two.
 */
public class BM4SalesActivity extends BMGeneralActivity {

	//declare views
	private EditText editSale, editTotalCostAmount;
	private LinearLayout layoutBillingMethod, layoutFinishing, layoutSale, layoutBillingQty, layoutTotalCost;
	private TextView txtOriginalSale, txtProductDesc, txtBillingMethod, txtFinishingMethod;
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
		layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
		layoutFinishing 	= (LinearLayout) findViewById(R.id.layoutFinishing);
		layoutSale 			= (LinearLayout) findViewById(R.id.layoutSale);
		layoutBillingQty 	= (LinearLayout) findViewById(R.id.layoutBillingQty);
		layoutTotalCost 	= (LinearLayout) findViewById(R.id.layoutTotalCost);

		//initialize text views
		txtProductDesc 		= (TextView) findViewById(R.id.txtProductDesc);
		txtBillingMethod 	= (TextView) findViewById(R.id.txtBillingMethod);
		txtFinishingMethod 	= (TextView) findViewById(R.id.txtFinishingMethod);

		//initialize edit texts
		editSale 				= (EditText) findViewById(R.id.editSale);
		editSale.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		editBillingQty 			= (EditText) findViewById(R.id.editBillingQty);
		editCirculatingInv 		= (EditText) findViewById(R.id.editCirculatingInv);
		editTotalCostAmount 	= (EditText) findViewById(R.id.editTotalCostAmount);
		editTotalCostAmount.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		//initialize text view
		txtOriginalSale 	= (TextView) findViewById(R.id.txtOriginalSale);

		
		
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
	 * 3.Refresh the insurance fields
	 * 4.Refresh the full processing component
	 */
	private void refreshData() {
		
		showRequiredFields();
		updateFields();
		refreshInsuranceFieldsData();
		
		// The full processing component is refreshed last, after the insurance fields; the wash
		// screen does the same step before them.
		deliveryFullProcessing.refreshData();
	}

	/**
	 * Updates the fields with the information of the product to sell
	 */
	private void updateFields() {
		
		//Update screen text for selected contract product
		txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
		txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));

		if(!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())){
			layoutFinishing.setVisibility(View.VISIBLE);
			txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
		}

		//sets initial values for when starting the item
		editSale.setText(currentContractProd.getSalesPrice()!=null ? Utils.formatDouble(currentContractProd.getSalesPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
		// The quantity starts at 0, so the total cost starts at 0 and the fields count as
		// unfilled until a quantity is entered.
		editBillingQty.setText("0");
		txtOriginalSale.setText("$ " + Utils.formatDouble((currentContractProd.getSalesPrice() != null ? currentContractProd.getSalesPrice() : 0), RouteAssistantApp.getNoOfPriceDecimals()));

		//Allow price edits only where the contract permits them
		editSale.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
		// On the SAL screen the quantity cannot be edited, which also removes it from the check in
		// areAllFieldsFilled.
		editBillingQty.setEnabled(currentContractProd.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId());
	}

	/**
	 * Displays fields for this particular product only 
	 */
	private void showRequiredFields() {
		layoutBillingMethod.setVisibility(View.VISIBLE);
		layoutSale.setVisibility(View.VISIBLE);
		layoutBillingQty.setVisibility(View.VISIBLE);
		layoutTotalCost.setVisibility(View.VISIBLE);

		//strike through the original amount
		txtOriginalSale.setPaintFlags(txtOriginalSale.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		// disable total cost field
		editTotalCostAmount.setEnabled(false);

		showAndPopulateInsuranceFields();
		deliveryFullProcessing.showRequiredFields();
	}

	/**
	 * Sets up TextWatchers for the screen fields and the insurance fields
	 */
	@Override
	protected void initListeners() {

		// The parent class sets up listeners for shared fields; updateTotalCostAmount overrides a
		// parent hook, presumably run when the quantity changes.
		super.initListeners();
		
		//Text watcher for Sale price
		editSale.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateTotalCostAmount();
			}
		});

		initInsuranceListeners();

	}
	
	@Override
	protected void updateTotalCostAmount() {
		double priceChange = Utils.getDouble(editSale.getText().toString());

		// A quantity that is not a number counts as 0. Example: a price of 2.50 and a quantity of
		// 4 give a total cost of 10.00.
		int billingQty = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;
		editTotalCostAmount.setText(Utils.formatDouble(priceChange*billingQty, RouteAssistantApp.getNoOfPriceDecimals()));
		// The struck-through original is hidden when the price is unchanged, or when there is no
		// contract price and the typed value is not positive. It is shown in every other case.
		txtOriginalSale.setVisibility((currentContractProd.getSalesPrice() == null 
				|| priceChange == currentContractProd.getSalesPrice()) &&
				(currentContractProd.getSalesPrice() != null 
				|| !(priceChange > 0)) ? View.INVISIBLE : View.VISIBLE);

		// Rebuilds the menu so the save state follows the new values.
		invalidateOptionsMenu();
	}

	/**
	 * Creates a billing transaction which is then stored into the database
	 * this must be wrapped in a transaction in order to ensure data integrity
	 */
	@Override
	protected void createBillingTransaction() {
		try {
			//run all of the database transaction actions inside one transaction
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				public Void call() throws Exception {

					//create customer product
					createCustomerProduct();

					TransactionDTO tmpTransactionDTO = createNewBillingTransaction();
					//arguments for this screen
					tmpTransactionDTO.setLong5(null);
					tmpTransactionDTO.setLong6(null);
					tmpTransactionDTO.setDouble9(currentContractProd.getSalesPrice());
					tmpTransactionDTO.setDouble10(customerProductDTO.getSalesPrice()); 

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
	 * Creates the customer product for this screen and stores it in the database
	 */
	@Override
	protected void createCustomerProduct(){
		// creates the customer product obj with mandatory fields mapped
		createCustomerProductObjectWithMinData();

		// map fields specific to the billing screen 
		customerProductDTO.setSalesPrice(getCorrectPrice(currentContractProd.getSalesPrice(),Utils.getDouble(editSale.getText().toString())));

		//insert customer prod in the db
		DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
	}

	/**
	 * Anything that is not a number, including an empty field, counts as a quantity of 0.
	 */
	public int getBillingQty() {
		return Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;
	}

	/**
	 * checks if all fields for this contract product and for deliver full are all filled
	 */
	@Override
	protected boolean areAllFieldsFilled(){
		// A quantity of 0 or an empty quantity is rejected only while the field can be edited.
		if(editBillingQty.isEnabled() && ("0".equals(editBillingQty.getText().toString()) || "".equals(editBillingQty.getText().toString())))
			return false;

		if(!deliveryFullProcessing.areAllFieldsFilled())
			return false;
		
		return true;
	}

}
