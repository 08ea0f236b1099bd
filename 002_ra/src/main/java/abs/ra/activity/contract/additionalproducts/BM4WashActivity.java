/*
 * Shows one contract product's wash price, replacement price and SRC for editing, with
 * struck-through labels of the contract values that appear only when an entry differs. It also
 * collects a circulating inventory count and hosts the delivery and insurance sections.
 * initViewAndData binds views, sets input filters and loads currentContractProd, which refreshData
 * and the text watchers all read, so it must run first. refreshData fills the fields once, on the
 * first resume. createBillingTransaction then saves the customer product and a transaction row
 * holding contract and entered values side by side, both in one database transaction.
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

/**
 * This Class implements all functionality related to Billing Method 4 (BM4) Wash.
 */

public class BM4WashActivity extends BMGeneralActivity {

	private LinearLayout layoutBillingMethod;
	private LinearLayout layoutFinishing;
	private LinearLayout layoutCirculatingInv;
	private LinearLayout layoutWash;
	private LinearLayout layoutSrc;
	private LinearLayout layoutReplacement;
	
	private TextView txtProductDesc;
	private TextView txtBillingMethod;
	private TextView txtFinishingMethod;
	private TextView txtOriginalWash;
	private TextView txtOriginalSrc;
	private TextView txtOriginalReplacement;
	private EditText editCirculatingInv;
	private EditText editWash;
	private EditText editSrc;
	private EditText editReplacementAmount;
	/**
	 * Stays false until the first onResume fills the fields, and nothing shown resets it.
	 */
	private boolean dataLoaded;
	
	@Override
	protected void onResume(){
		super.onResume();
		// Contract values are loaded on the first resume only, so edits made before the activity
		// was paused are kept.
		if (!dataLoaded){
			refreshData();
			dataLoaded=true;
		}
	}
	
	@Override
	protected void initViewAndData(){
		layoutBillingMethod=(LinearLayout)findViewById(R.id.layoutBilling);
		layoutFinishing=(LinearLayout)findViewById(R.id.layoutFinishing);
		layoutCirculatingInv=(LinearLayout)findViewById(R.id.layoutCirculatingInv);
		layoutWash=(LinearLayout)findViewById(R.id.layoutWash);
		layoutSrc=(LinearLayout)findViewById(R.id.layoutSrc);
		layoutReplacement=(LinearLayout)findViewById(R.id.layoutReplacement);
    	
    	txtProductDesc=(TextView)findViewById(R.id.txtProductDesc);
    	txtBillingMethod=(TextView)findViewById(R.id.txtBillingMethod);
    	txtFinishingMethod=(TextView)findViewById(R.id.txtFinishingMethod);
    	txtOriginalWash=(TextView)findViewById(R.id.txtOriginalWash);
    	txtOriginalSrc=(TextView)findViewById(R.id.txtOriginalSRC);
    	txtOriginalReplacement=(TextView)findViewById(R.id.txtOriginalReplacement);
    	
    	editCirculatingInv= (EditText)findViewById(R.id.editCirculatingInv);
    	editWash=(EditText)findViewById(R.id.editWash);
    	// Wash and replacement use the app's configured price decimals, while SRC at 82 is fixed
    	// at 2, matching how refreshData formats each value.
    	editWash.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
    	editSrc=(EditText)findViewById(R.id.editSrc);
    	editSrc.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, 2)});
    	editReplacementAmount= (EditText)findViewById(R.id.editReplacementAmount);
    	editReplacementAmount.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

    	// Every later method reads currentContractProd, so it is loaded before the delivery
    	// section is built from its delivery screen id.
    	currentContractProd=DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
    	//(Prepare Full Processing section) 
    	setDeliveryFullProcessing(new DeliveryFullProcessing(this,(int)currentContractProd.getDeliveryScreenId()));

        initInsuranceFields();

        initAndPopulateGainReason();
	}
	
	private void refreshData(){
		
		//Show those fields that are needed
		showRequiredFields();
		
		txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
		txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));
		
		// "-" means the product has no finishing method
		if (! "-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())){
			layoutFinishing.setVisibility(View.VISIBLE);
			txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
		}
		// The strike-through flag is OR'd into the existing paint flags so the label's other flags
		// are kept; these three labels hold the original contract values.
		txtOriginalWash.setPaintFlags(txtOriginalWash.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalSrc.setPaintFlags(txtOriginalSrc.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		//Initialize the field values
		editCirculatingInv.setText("0");
		
		// A null contract price is shown as 0, so the field always starts with a number, for
		// example null becomes formatDouble(0, decimals).
		editWash.setText(Utils.formatDouble(currentContractProd.getWashPrice()!=null?currentContractProd.getWashPrice():0,RouteAssistantApp.getNoOfPriceDecimals())); 
		editReplacementAmount.setText(Utils.formatDouble(currentContractProd.getReplacementPrice()!=null?currentContractProd.getReplacementPrice():0,RouteAssistantApp.getNoOfPriceDecimals()));
		
		//set original values
		txtOriginalSrc.setText("$ " + Utils.formatDouble(currentContractProd.getSRC(), 2));
		txtOriginalWash.setText("$ " +Utils.formatDouble(currentContractProd.getWashPrice()!=null?currentContractProd.getWashPrice():0,RouteAssistantApp.getNoOfPriceDecimals()));
		txtOriginalReplacement.setText("$ " +Utils.formatDouble(currentContractProd.getReplacementPrice()!=null?currentContractProd.getReplacementPrice():0,RouteAssistantApp.getNoOfPriceDecimals()));
		
		// The SRC row is shown only when the contract SRC is above 0, but editSrc is still filled
		// so createCustomerProduct always has a value to read.
		layoutSrc.setVisibility(currentContractProd.getSRC()>0?View.VISIBLE:View.GONE);
		editSrc.setText(Utils.formatDouble(currentContractProd.getSRC(),2));
		refreshInsuranceFieldsData();

		//(Prepare Full Processing section) 
		deliveryFullProcessing.refreshData();

		// Wash and replacement follow the contract's billing flag, while SRC follows its logistics
		// flag.
		editWash.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
		editSrc.setEnabled(currentContractProd.getContractDTO().isLogisticsEditable());
		editReplacementAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());

	}

	@Override
	protected void initListeners(){
		
		editSrc.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				double src=Utils.getDouble(editSrc.getText().toString());
				// Exact double comparison: with a contract SRC of 5.0, typing "5.00" parses to 5.0
				// and hides the label, while "5.5" shows it. INVISIBLE keeps the label's space in
				// the layout.
				txtOriginalSrc.setVisibility(currentContractProd.getSRC()!=src?View.VISIBLE:View.INVISIBLE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		
		editWash.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				double wash=Utils.getDouble(editWash.getText().toString());
				// With no contract wash price, the label shows only for a positive entry, so 0
				// keeps it hidden; otherwise any difference from the contract price shows it.
				txtOriginalWash.setVisibility(
						(currentContractProd.getWashPrice()!=null && currentContractProd.getWashPrice()!= wash) ||
						(currentContractProd.getWashPrice()==null && wash>0)?View.VISIBLE:View.INVISIBLE);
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
				// Of the four watchers here, this is the only one that rebuilds the options menu,
				// on every change; areAllFieldsFilled checks this field.
				invalidateOptionsMenu();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		editReplacementAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				double replAmt=Utils.getDouble( editReplacementAmount.getText().toString());
				// Same rule as wash: a null contract price counts as changed only when the entry
				// is above 0.
				txtOriginalReplacement.setVisibility(
						(currentContractProd.getReplacementPrice()!=null&& replAmt!=currentContractProd.getReplacementPrice())?View.VISIBLE
								:(currentContractProd.getReplacementPrice()==null && replAmt>0)?View.VISIBLE:View.INVISIBLE);
			}});

		initInsuranceListeners();
	}

	/**
	 * These four rows are always shown; the finishing and SRC rows are decided separately in
	 * refreshData.
	 */
	private void showRequiredFields(){
		
		layoutBillingMethod.setVisibility(View.VISIBLE);
		layoutCirculatingInv.setVisibility(View.VISIBLE);
		layoutWash.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);
		
		//Show/populate the insurance fields
		showAndPopulateInsuranceFields();
		
		//(Prepare Full Processing section) 
		deliveryFullProcessing.showRequiredFields();

	}
	
	@Override
	protected void createBillingTransaction(){
		try {
			// Running inside one transaction means the customer product insert and the transaction
			// write commit together, or both roll back if either throws.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				public Void call() throws Exception {
					// Must run first, since the customerProductDTO values read below are set
					// there.
					createCustomerProduct();
					TransactionDTO trDTO = createNewBillingTransaction();
					// Fields are stored in pairs of contract value then entered value: 9 and 10
					// for wash, 3 and 4 for replacement, 7 and 8 for SRC.
					trDTO.setDouble9(currentContractProd.getWashPrice());
					trDTO.setDouble10(customerProductDTO.getWashPrice());
					trDTO.setDouble3(currentContractProd.getReplacementPrice());
					trDTO.setDouble4(customerProductDTO.getReplacementPrice());
					
					trDTO.setDouble7(currentContractProd.getSRC());
					trDTO.setDouble8(customerProductDTO.getSysReplPerc());

					DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(trDTO);
					return null;
			}});
		} catch (Exception ex) {
			// The failure is logged and rethrown unchecked, so the caller sees the error after the
			// rollback.
			RaLog.e("", ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}
	
	
	@Override
	protected void createCustomerProduct(){
		createCustomerProductObjectWithMinData();
		
		// Each saved value comes from getCorrectPrice, given the contract value and the parsed
		// entry; the SRC entry is stored as the system replacement percentage.
		customerProductDTO.setWashPrice(getCorrectPrice(currentContractProd.getWashPrice(),Utils.getDouble(editWash.getText().toString())));
		customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(),Utils.getDouble(editReplacementAmount.getText().toString())));
		customerProductDTO.setSysReplPerc(getCorrectPrice(currentContractProd.getSRC(),Utils.getDouble(editSrc.getText().toString())));
		
		// When called from createBillingTransaction, this insert belongs to the same database
		// transaction as the transaction row.
		DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
	}
	
	@Override
	protected boolean areAllFieldsFilled(){
		// Exact string comparison: empty text or a literal "0" counts as unfilled, and any other
		// text, such as "12", goes on to the delivery section check.
		if ("0".equals(editCirculatingInv.getText().toString())||"".equals(editCirculatingInv.getText().toString())){
			return false;
		}
		if (! deliveryFullProcessing.areAllFieldsFilled()){
			return false;
		}
		return true;
	}
	
	public long getCircInventory(){
		// Returns 0 for non-numeric text, so "" gives 0 and "15" gives 15.
		return Utils.isNumber(editCirculatingInv.getText().toString())?Long.parseLong(editCirculatingInv.getText().toString()):0;
	}

}
