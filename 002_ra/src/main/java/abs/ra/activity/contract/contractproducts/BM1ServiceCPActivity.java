/*
 * Edits a service customer product, where the billing quantity is relabelled as a service
 * quantity. That quantity starts as the number of UIS items already held for the stop, customer
 * and product. Saving refuses any value below that count. Otherwise it saves the edit billing
 * transaction, stamps the modify transaction with today's date, and creates one UIS item plus one
 * type 851 transaction per added unit. difference is computed only at save time, just before those
 * entries are created.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Activity to manage the Edit contract products screen for the Billing screen
 * BM1 custom product for service.
 * 
 * 
 */
public class BM1ServiceCPActivity extends ContractProductDetailsActivity {

    private LinearLayout layoutDeliveryCollection;
    private LinearLayout layoutDeliveryStartDate;
    /**
     * Number of existing UIS items when the screen opened; it is both the lowest allowed quantity
     * and the baseline for difference.
     */
    private int serviceQty;
    /**
     * Units added by the user at save, for example 3 existing and 5 entered gives 2.
     */
    private int difference;
    private View divider;
    private View divider2;
    
    @Override
    protected void initViewAndData() {
        super.initViewAndData();
        // The customer product and customer are reloaded from the ids held in the app state after
        // the base class initialises.
        currentCustomerProduct = DatabaseHelper.getInstance().getCustProdDBMgr().queryForId(RouteAssistantApp.getCurrentCustomerProductId());
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        // Counts the ids returned for the current stop, which the base initialisation must already
        // have set.
        serviceQty = DatabaseHelper.getInstance().getUISItemDBManager().getQuantityIDsForCustomerProduct(currentStop.getId(), currentCustomer.getId(), currentCustomerProduct).size();
        layoutDeliveryStartDate = (LinearLayout) findViewById(R.id.layoutDeliveryStartDate);
        layoutDeliveryCollection = (LinearLayout) findViewById(R.id.layoutDeliveryCollectionTitle);
        divider = (View)findViewById(R.id.dividerContractProduct);
        divider2 = (View)findViewById(R.id.divider2ContractProduct);
        TextView qty = (TextView) findViewById(R.id.billingQuantity);
        qty.setText(getApplicationContext().getResources().getString(R.string.serviceQty));
        // The field starts at the existing count, so saving without editing adds no entries.
        editBillingQty.setText(String.valueOf(serviceQty));
        // The consumption point list is hidden but keeps its space.
        if (recyclerConsPoint != null) {
        	recyclerConsPoint.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void updateFields() {
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(), currentCustomerProduct.getInventoryBillingType()));
        editRentalAmount.setText(currentCustomerProduct.getRentPrice() != null ? Utils.formatDouble(currentCustomerProduct.getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        editRentalAmount.setEnabled(isBillingEditable);
        editBillingQty.setEnabled(false);
        // The later call sets the final state, so the quantity field is editable exactly when
        // isLogisticEditable is true.
        editBillingQty.setEnabled(isLogisticEditable);
    }

    @Override
    protected void refreshData() {
        showRequiredFields();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    /**
     * The base showRequiredFields is not called, so only these layouts change; INVISIBLE hides
     * them but keeps their space.
     */
    @Override
    protected void showRequiredFields() {
        // Billing Method
        layoutBillingMethod.setVisibility(View.VISIBLE);
        // Rental Amount
        layoutRental.setVisibility(View.VISIBLE);
        // Billing Qty
        layoutBillingQty.setVisibility(View.VISIBLE);
        // Total cost 
        layoutTotalCost.setVisibility(View.VISIBLE);
        // divider's
        divider.setVisibility(View.INVISIBLE);
        divider2.setVisibility(View.INVISIBLE);
        // Delivery Collection layouts
        layoutDeliveryStartDate.setVisibility(View.INVISIBLE);
        editBillingComment.setVisibility(View.INVISIBLE);
        layoutDeliveryCollection.setVisibility(View.INVISIBLE);
        layoutGainReason.setVisibility(View.INVISIBLE);
	}

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
   		case R.id.action_saveProduct:
   		    // A reduction below the existing count only shows a toast and saves nothing.
   		    if (Integer.parseInt(editBillingQty.getText().toString()) < serviceQty) {
   		    	CustomToast.showLong(getApplicationContext(), getApplicationContext().getResources().getString(R.string.msgReductions));
   		    } else {
	    		// For example 3 existing and 5 entered gives difference 2.
	    		difference = Integer.parseInt(editBillingQty.getText().toString())-serviceQty;
    			createEditBillingTransaction();
    			modifyDateForEditBillingTransaction();
    			createUISItemDTOAndTransactionEntries();
   		    }
   			// The menu event counts as handled whether or not anything was saved.
   			return true;
    	case R.id.action_deleteProduct: 
            // Deleting first asks the user to confirm via askQuitTransactionQuestion.
            askQuitTransactionQuestion();
            return true;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    }
    
    private void modifyDateForEditBillingTransaction() {
		// The modify transaction is refreshed before update so its other fields are written back
		// unchanged, with longDate1 set to today.
		TransactionDTO dto = DatabaseHelper.getInstance().getTransactionDBManager().getModifyTransactionForCustomerProduct(currentCustomerProduct.getId());
		if (dto != null) {
			DatabaseHelper.getInstance().getTransactionDBManager().refresh(dto);
			dto.setLongDate1(ABSDateUtils.fromLocalDateToLong(ABSDateUtils.getLocalDate()));
			DatabaseHelper.getInstance().getTransactionDBManager().update(dto);
		}
	}

	@Override
    protected void updateCostAmount() {
        // Total cost
	    double totalCost = Utils.getDouble(editRentalAmount.getText().toString()) * (Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0);
        editTotalCostAmount.setText(Utils.formatDouble(totalCost, RouteAssistantApp.getNoOfPriceDecimals()));
        // The original rental label shows when the entered rental differs from the stored one, or
        // when none is stored and the entered value is above zero.
        boolean isRentalChange = (currentCustomerProduct.getRentPrice() != null && Utils.getDouble(editRentalAmount.getText().toString()) != currentCustomerProduct.getRentPrice())
        		|| (currentCustomerProduct.getRentPrice() == null && Utils.getDouble(editRentalAmount.getText().toString()) > 0);
        txtOriginalRental.setVisibility(isRentalChange ? View.VISIBLE : View.INVISIBLE);
        // Rebuilds the options menu so it reflects the new values.
        invalidateOptionsMenu();
    }
	
	@Override
	protected boolean isAnyFieldChanged() {
		boolean changed;
		// Checks run in order: a rental entered where none is stored, then an editable rental that
		// differs once both are formatted to price decimals, then a quantity that differs from
		// serviceQty. An empty quantity counts as unchanged.
		if (currentCustomerProduct.getRentPrice() == null && editRentalAmount.isShown() && !"".equals(editRentalAmount.getText().toString())) {
		    changed = true;
		} else if (isBillingEditable && Utils.isNumber(editRentalAmount.getText().toString()) && !"".equals(editRentalAmount.getText().toString()) && !Utils.formatDouble(currentCustomerProduct.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()).equals(Utils.formatDouble(Double.parseDouble(editRentalAmount.getText().toString()), RouteAssistantApp.getNoOfPriceDecimals()))) {
		    changed =  true;
		} else {
			if (!"".equals(editBillingQty.getText().toString())) {
				changed = Integer.parseInt(editBillingQty.getText().toString())-serviceQty != 0;
			} else {
				changed =  Boolean.FALSE;
			}
		}
		return changed;
	}
	
	/**
	 * Create UISItem and transactionDTO entries for each service quantity to be charged
	 */
	private void createUISItemDTOAndTransactionEntries() {
	        TransactionDTO transactionDTO;
	        // Customer, customer product and product are refreshed so the new entries reference
	        // fully loaded objects.
	        DatabaseHelper.getInstance().getCustomerDBManager().refresh(currentCustomer);
	        DatabaseHelper.getInstance().getCustProdDBMgr().refresh(currentCustomerProduct);
	        DatabaseHelper.getInstance().getProductDbMgr().refresh(currentCustomerProduct.getProductDTO());
	        // A difference of zero creates nothing.
	        for (int i=0; i<difference; i++) {
		        UISItemDTO uisItemDTO = new UISItemDTO();
		        uisItemDTO.setCustomerDTO(currentCustomer);
		        uisItemDTO.setIdCode(null);
		        uisItemDTO.setLocation(currentCustomerProduct.getProductDTO().getProductDescription());
		        uisItemDTO.setProductDTO(currentCustomerProduct.getProductDTO());
		        uisItemDTO.setPlpcId(currentCustomerProduct.getPlpc_id());
		        uisItemDTO.setStatusCode("2");
		        uisItemDTO.setServiceStatusCode("23");
		        uisItemDTO.setMobileDeviceDataDTO(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		        DatabaseHelper.getInstance().getUISItemDBManager().create(uisItemDTO);
		        // The refresh after create gives the item its generated id, which long16 of the
		        // transaction stores.
		        DatabaseHelper.getInstance().getUISItemDBManager().refresh(uisItemDTO);
		        transactionDTO = new TransactionDTO();
		        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
		        transactionDTO.setRouteDto(currentRoute);
		        transactionDTO.setStopID(currentStop.getOriginal_id());
		        transactionDTO.setStopDto(currentStop);
		        transactionDTO.setCustomerID(currentStop.getCustomerID());
		        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		        transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		        // Each type 851 transaction records the product, size and financial method ids,
		        // the edit transaction id in long14 and the new UIS item id in long16.
		        transactionDTO.setType(851);
		        transactionDTO.setString1(null);
		        transactionDTO.setString2(null);
		        transactionDTO.setString3(null);
		        transactionDTO.setStatus(0);
		        transactionDTO.setLong1(currentCustomerProduct.getProductDTO().getId());
		        transactionDTO.setLong2(currentCustomerProduct.getSizeDTO().getId());
		        transactionDTO.setLong3(currentCustomerProduct.getFinMethodDTO().getID());
		        transactionDTO.setLong14(editTransactionID);
		        transactionDTO.setLong16(uisItemDTO.getId());
		        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
	        }
	    }
}
