/*
 * Lets the user edit the rent of each change line of a garments customer product, and the
 * product's replacement price. refreshData runs on every resume and loads three things: the
 * remaining contract changes, the saved customer product changes and this product's transactions.
 * Each change takes its new rent from a matching transaction of type 500 or 504, gets one rent
 * line and is recorded in changesList. createEditBillingTransaction walks changesList inside one
 * database transaction. For each change it finds or creates a transaction, writes the old and new
 * rent and the replacement prices, then saves the customer product and closes the screen.
 * transactionList must already be loaded when saving.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.additionalproducts.BM1GarmentsActivity;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.RSContractProdChngDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.UIContractFactory;
import abs.ra.util.Utils;

import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Activity to manage the Edit contract products screen for the Billing screen
 * BM1.
 * 
 */
public class BM1GarmentsCPActivity extends ContractProductDetailsActivity {
    /**
     * Remaining contract product changes. The add button is shown only when this list holds a real
     * change, and its first element supplies the contract product opened by that button.
     */
    private List<RSContractProdChngDTO> contractProdChngs;
    private List<CustomerProdChngDTO> customerProdChanges;
    /**
     * Reloaded on every refresh; used both to recover new rent prices for display and to find the
     * transaction to reuse on save.
     */
    private List<TransactionDTO> transactionList;
    // customer product changes edited by the user, keyed by their changes
    // number
    private SparseArray<CustomerProdChngDTO> changesList = new SparseArray<CustomerProdChngDTO>();

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume rebuilds the rent lines after returning from the add-change
        // screen.
        refreshData();
    }
    
    @Override
    protected void showRequiredFields() {
        super.showRequiredFields();
        // Billing Method
        layoutBillingMethod.setVisibility(View.VISIBLE);
        layoutChanges.setVisibility(View.VISIBLE);
        // Changes Rent
        layoutChangesRent.setVisibility(View.VISIBLE);
        // Hidden by default; refreshData shows it again only when there are remaining changes to
        // add.
        layoutBtnAddChanges.setVisibility(View.GONE);
        // Replacement
        layoutReplacement.setVisibility(View.VISIBLE);
        // Surcharge Amount
        txtSurcharge.setVisibility(currentCustomer.isSizeBillingGroup() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void updateFields() {
        setStartDateAndComment();
    }

    @Override
    protected void refreshData() {
        showRequiredFields();
        // Load Changes
        contractProdChngs = DatabaseHelper.getInstance().getContractProdChngDBManager().getRemainingContractProdChng(currentCustomerProduct,  currentCustomer.isAllowNonContractProducts());
        customerProdChanges = DatabaseHelper.getInstance().getCustomerProdChngDBManager().getCustomerProductChanges(RouteAssistantApp.getCurrentCustomerProductId());
        transactionList = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForCustomerProduct(RouteAssistantApp.getCurrentCustomerProductId());
    	txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(), currentCustomerProduct.getInventoryBillingType()));
        // Load additional products.
        layoutChangesRent.removeAllViews();
        // A list holding only one entry with changes -1 keeps the button hidden: [{-1}] stays
        // hidden, while [{-1},{3}] or [{3}] shows it.
        if (contractProdChngs != null && !contractProdChngs.isEmpty() && !(contractProdChngs.size() == 1 && contractProdChngs.get(0).getChanges() == -1)) {
            layoutBtnAddChanges.setVisibility(View.VISIBLE);
        }
        
        // With no saved changes, one line is shown with the customer product's own rent price, and
        // nothing is put in changesList.
        if (customerProdChanges.size() == 0) {
        	View view = UIContractFactory.createNewRentLineCP(this, null, isBillingEditable, currentCustomerProduct.getRentPrice());
        	layoutChangesRent.addView(view);
        }
        
        for (CustomerProdChngDTO customerProdChngDTO : customerProdChanges) {
        	loadDataFromTransactions(customerProdChngDTO);
        	// Rent precedence is the new rent price (possibly just copied from a transaction),
        	// then the stored rent price, then 0; for example new null and rent 12.5 shows 12.5.
        	double rentalPrice = 0.00D;
        	if (customerProdChngDTO.getNewRentPrice() != null) {
        		rentalPrice = customerProdChngDTO.getNewRentPrice();
        	}
        	else if (customerProdChngDTO.getRentPrice() != null) {
        		rentalPrice = customerProdChngDTO.getRentPrice();
        	}
        	View view = UIContractFactory.createNewRentLineCP(this, customerProdChngDTO, isBillingEditable,rentalPrice);
        	// Keyed by changes number, so a second change with the same number replaces the first
        	// in the map.
        	changesList.put(customerProdChngDTO.getChanges(), customerProdChngDTO);
            layoutChangesRent.addView(view);
        }
        // Initialize Replacement Amount
        editReplacementAmount.setText(currentCustomerProduct.getReplacementPrice() != null ? Utils.formatDouble(currentCustomerProduct.getReplacementPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()) : Utils.formatDouble(0.00D, RouteAssistantApp.getNoOfPriceDecimals()));
        editReplacementAmount.setEnabled(isBillingEditable);
    }
    
    /**
     * Copies double2 of every type 500 or 504 transaction whose long4 equals the change number
     * into the new rent price; if several match, the last one in the list wins.
     */
    private void loadDataFromTransactions(CustomerProdChngDTO customerProdChngDTO) {
		for(TransactionDTO transactionDTO : transactionList) {
			if ((transactionDTO.getType() == 500 || 
					transactionDTO.getType() == 504) 
					&& transactionDTO.getLong4() != null && transactionDTO.getLong4() == customerProdChngDTO.getChanges()) {
				customerProdChngDTO.setNewRentPrice(transactionDTO.getDouble2());
			}
		}
	}
    
	@Override
    protected void initListeners() {
        super.initListeners();
        btnAddChanges.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), BM1GarmentsActivity.class);
                // Uses the first remaining change's contract product; the button is only made
                // visible when that list is non-empty.
                RouteAssistantApp.setCurrentContractProduct(contractProdChngs.get(0).getContractProdDTO().getId());
                RouteAssistantApp.setCurrentCustomerProductId(currentCustomerProduct.getId());
                startActivity(myIntent);
            }
        });
        
    }
    
    /**
     * Returns the first type 500 or 504 transaction tied to the change. A null long4 matches the
     * change numbered -1, otherwise long4 must equal the change number. A null or empty list
     * yields a freshly built edit-billing transaction instead.
     */
    private TransactionDTO getTransactionForChange(CustomerProdChngDTO customerProdChangeDTO) {
    	TransactionDTO dto = null;
		if (transactionList != null && !transactionList.isEmpty()) {
			for(TransactionDTO transactionDTO : transactionList) {
				if ((transactionDTO.getType() == 500 || 
						transactionDTO.getType() == 504)
						&& ((transactionDTO.getLong4() == null && customerProdChangeDTO.getChanges() == -1) 
								|| (transactionDTO.getLong4() != null && transactionDTO.getLong4() == customerProdChangeDTO.getChanges()))) {
					dto = transactionDTO;
					break;
				}
			}
		}
		else {
			return createNewEditBillingTransaction();
		}
    	return dto;
	}
    	
    @Override
    protected void createEditBillingTransaction() {
    	try {
	    	// All writes run in one database transaction so a failure rolls back every change; the
	    	// exception is only logged.
	    	TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),new Callable<Void>() {
	            @Override
	            public Void call() throws Exception {
	            	// SparseArray keys iterate in ascending order, so the change with the highest
	            	// number is handled last.
	            	for(int i = 0; i < changesList.size(); i++) {
	            		CustomerProdChngDTO customerProdChangeDTO = changesList.get(changesList.keyAt(i));
	            		TransactionDTO transactionDTO = getTransactionForChange(customerProdChangeDTO);
	            		populateInsuranceType(transactionDTO);
	            		// Real changes are saved as customer product changes and linked to the
	            		// transaction through long4. The -1 entry instead writes its new rent onto
	            		// the customer product itself.
	            		if (customerProdChangeDTO.getChanges() != -1) {
	            			DatabaseHelper.getInstance().getCustomerProdChngDBManager().createOrUpdate(customerProdChangeDTO);
	            			transactionDTO.setLong4((long)customerProdChangeDTO.getChanges());
	            		}
	            		else {
	            			currentCustomerProduct.setRentPrice(customerProdChangeDTO.getNewRentPrice());
	            			DatabaseHelper.getInstance().getCustProdDBMgr().update(currentCustomerProduct);
	            		}
	            		// The old rent goes into double1 only for a new transaction, so a reused
	            		// one keeps the rent it first recorded.
	            		if (transactionDTO.getId() == null) {
	            	        transactionDTO.setDouble1(customerProdChangeDTO.getRentPrice());
	            		}
            	        transactionDTO.setDouble2(customerProdChangeDTO.getNewRentPrice());
            	        if (transactionDTO.getDouble2() != null) {
            	        	// After saving, the new rent becomes the change's rent price, so a
            	        	// later isAnyFieldChanged compares against the saved value.
            	        	customerProdChangeDTO.setRentPrice(transactionDTO.getDouble2());
            	        }
            	        DatabaseHelper.getInstance().getCustomerProdChngDBManager().update(customerProdChangeDTO);
            	        // double3 holds the replacement price as it was before the first edit; an
            	        // existing transaction keeps its value.
            	        if (transactionDTO.getId() == null) {
	            	        transactionDTO.setDouble3(currentCustomerProduct.getReplacementPrice());
            	        }
            	        // double4 is the replacement price to store, chosen by getCorrectPrice
            	        // from the original and the edited field.
            	        transactionDTO.setDouble4(getCorrectPrice(transactionDTO.getDouble3(), Utils.getDouble(editReplacementAmount.getText().toString())));
	            		// The customer product takes the replacement price from the last change
	            		// handled.
	            		if (i == changesList.size() - 1) {
	            	        // Update the replacement price in customer product
	            			currentCustomerProduct.setReplacementPrice(transactionDTO.getDouble4());
	            		}
            	        transactionDTO.setLongDate1(ABSDateUtils.fromLocalDateToLong(getStartDate()));
            	        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
	            	}
		            // A final update persists the replacement price and any rent written for the
		            // -1 entry.
		            DatabaseHelper.getInstance().getCustProdDBMgr().update(currentCustomerProduct);
	                return null;
	            }
	        });
    	} catch (Exception e) {
    		RaLog.e("", e.getMessage(), e);
    	}
        // The screen closes whether or not the save succeeded.
        finish();
    }
    
    /**
     * Adds the new value of the changes to the map list
     * 
     * @param customerProdChgn
     *            Customer product change to be added
     */
    public void setChangesValue(CustomerProdChngDTO customerProdChgn) {
        // Replaces any earlier entry with the same changes number.
        changesList.put(customerProdChgn.getChanges(), customerProdChgn);
    }
    
    @Override
	protected boolean isAnyFieldChanged() {
		for(int i = 0; i < changesList.size(); i++) {
			CustomerProdChngDTO customerProdChngDTO = changesList.get(changesList.keyAt(i));
			// Compares the stored rent price with the new rent after formatting it to the price
			// decimals and parsing it back.
			if (customerProdChngDTO.getNewRentPrice() != null && customerProdChngDTO.getRentPrice() != Double.parseDouble(Utils.formatDouble(customerProdChngDTO.getNewRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()))) {
				return true;
			}
			
		}
		// Without a rent change, the base class decides.
		return super.isAnyFieldChanged();
	}
    
}
