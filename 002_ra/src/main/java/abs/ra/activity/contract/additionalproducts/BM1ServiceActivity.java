/*
 * Bills a service-type contract product: it shows the contract rent, lets the user enter a rent
 * and a service quantity, and shows the total cost as rent times quantity. initViewAndData loads
 * the current stop, route, contract product and customer and binds the views, and onResume then
 * shows the billing fields and fills the labels. Each edit of rent or quantity recomputes the
 * total and rebuilds the options menu. On save, one database transaction creates a customer
 * product, a billing transaction, then one item plus one linked transaction per service unit, with
 * billingTransactionID carrying the billing row's id from the second step to the third.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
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
import com.j256.ormlite.support.ConnectionSource;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

public class BM1ServiceActivity extends BMGeneralActivity {

	private static final String TAG = BM1ServiceActivity.class.getName();

	private LinearLayout layoutBillingMethod;
	private LinearLayout layoutRental;
	private LinearLayout layoutBillingQty;
	private EditText editRentalAmount;
	private TextView txtProductDesc;
	private TextView txtOriginalRental;
	private TextView txtBillingMethod;

	private LinearLayout layoutDelivery;
	
	private EditText editTotalCostAmount;

	private LinearLayout layoutTotalCost;
	private View divider;

	private RouteDTO currentRoute;
	private StopDTO currentStop;
	
	/**
	 * Set by createBillingTrans and read by createUISItemDTOAndTransactionEntries, so the billing
	 * transaction must be created before the per-unit entries or they would link to a stale or
	 * zero id.
	 */
	private long billingTransactionID;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so labels, the struck-through original rent and the rent field's
		// enabled state are reapplied from currentContractProd each time the screen returns.
		refreshData();
	}
	
	private void refreshData() {
		showRequiredFields();
		updateFields();
	}

	@Override
	protected void initViewAndData() {
		currentStop = RouteAssistantApp.getCurrentStop();
		currentRoute = RouteAssistantApp.getCurrentRoute();
		// The code below dereferences currentContractProd without a null check, so the stored
		// contract product id must match an existing row.
		currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
		currentCustomerDTO = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		// Reloads the product row into the contract product's product object, so its stored fields
		// are filled before the screen and the created rows use them.
		DatabaseHelper.getInstance().getProductDbMgr().refresh(currentContractProd.getProductDTO());
		setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId()));
		
		layoutBillingMethod = (LinearLayout) this.findViewById(R.id.layoutBilling);
		
		final TextView billingQuantityLabel = (TextView) this.findViewById(R.id.billingQuantity);
		billingQuantityLabel.setText(getApplicationContext().getResources().getString(R.string.serviceQty));
		
		txtBillingMethod = (TextView) this.findViewById(R.id.txtBillingMethod);
		txtProductDesc = (TextView) this.findViewById(R.id.txtProductDesc);
		layoutRental = (LinearLayout) this.findViewById(R.id.layoutRent);
		layoutBillingQty = (LinearLayout) this.findViewById(R.id.layoutBillingQty);
		layoutTotalCost = (LinearLayout) this.findViewById(R.id.layoutTotalCost);
		editRentalAmount = (EditText) this.findViewById(R.id.editRentalAmount);
		editBillingQty = (EditText) this.findViewById(R.id.editBillingQty);
		layoutDelivery = (LinearLayout) this.findViewById(R.id.layout_delivery);
		divider = this.findViewById(R.id.dividerBillingDelivery);
		layoutGainReason = (LinearLayout) findViewById(R.id.layoutGainReason);
		editRentalAmount.setFilters(new InputFilter[] {
                new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
		Double originalRent = currentContractProd.getRentPrice();
		// A missing contract rent is shown as zero, formatted to the app's number of price
		// decimals.
		String rent = Utils.formatDouble((originalRent != null ? originalRent.doubleValue() : 0), RouteAssistantApp.getNoOfPriceDecimals());
		editRentalAmount.setText(rent);
		txtOriginalRental = (TextView) this.findViewById(R.id.txtOriginalRental);
		editTotalCostAmount = (EditText) this.findViewById(R.id.editTotalCostAmount);
		// The total cost field gets the same digit limits as the rent field.
		editTotalCostAmount.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
	}

	@Override
	protected void initListeners() {
		
		// Both watchers fire on every text change, including changes made in code, and recompute
		// the total from the current contents of both fields.
		editBillingQty.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				updateTotalCostAmount();
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		
		editRentalAmount.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				updateTotalCostAmount();
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
	}
	
	@Override
	protected boolean areAllFieldsFilled() {
		// Only emptiness is checked here; a quantity that is not a number still passes and is
		// later counted as zero.
		return !("".equals(editRentalAmount.getText().toString())) && !("".equals(editBillingQty.getText().toString()));
	}
	
	@Override
	protected void createBillingTransaction() {
		try {
			final ConnectionSource connectionSource = DatabaseHelper.getInstance().getConnectionSource();
			// Steps run in order: the customer product must exist before createBillingTrans reads
			// its replacement price, and the billing row must exist before its id is stored on
			// each per-unit transaction.
			Callable<Void> callable = new Callable<Void>() {
	
				@Override
				public Void call() {
					createCustomerProduct();
					createBillingTrans();
					createUISItemDTOAndTransactionEntries();
					return null;
				}
			};
	
			// All three steps run in one database transaction, so a failure in any of them rolls
			// back the rows already written by the others; the failure is logged and rethrown, so
			// createTransactions stops the save and shows an error.
			TransactionManager.callInTransaction(connectionSource, callable);
		} catch (Exception e) {
			RaLog.e(TAG, e);
			throw new RuntimeException(e);
		}
	}
	
	private void updateFields() {
		// The billing method label is chosen from both the contract product's billing screen id
		// and its inventory billing type.
		txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));
		txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
		Double originalRent = currentContractProd.getRentPrice();
		String rent = Utils.formatDouble((originalRent != null ? originalRent.doubleValue() : 0), RouteAssistantApp.getNoOfPriceDecimals());
		// OR-ing keeps the view's existing paint flags while adding strike-through.
		txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalRental.setText("$ " + rent);
		// The rent can be overridden only when the contract allows billing edits; otherwise the
		// loaded contract rent stays.
		editRentalAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());
	}

	private void showRequiredFields() {
		layoutBillingMethod.setVisibility(View.VISIBLE);
		layoutRental.setVisibility(View.VISIBLE);
		layoutBillingQty.setVisibility(View.VISIBLE);
		layoutTotalCost.setVisibility(View.VISIBLE);
		// INVISIBLE hides these views but keeps their layout space, unlike GONE.
		divider.setVisibility(View.INVISIBLE);
		layoutDelivery.setVisibility(View.INVISIBLE);
		layoutGainReason.setVisibility(View.INVISIBLE);

	}

	@Override
	protected void updateTotalCostAmount() {
		double rentalAmount = Utils.getDouble(editRentalAmount.getText().toString());
		int billingQty = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;
		// For example, a rent of 12.50 and a quantity of 3 give 37.5, formatted to the price
		// decimals. With no contract rent, an entered 0 hides the original rent and an entered 5
		// shows it; with a contract rent of 10, entering 10 hides it and 11 shows it.
		editTotalCostAmount.setText(Utils.formatDouble(rentalAmount * billingQty, RouteAssistantApp.getNoOfPriceDecimals()));
		// the struck-through original rent is shown only when the entered rent differs from it
		txtOriginalRental.setVisibility((currentContractProd.getRentPrice() == null || rentalAmount == currentContractProd.getRentPrice().doubleValue()) 
										&& !(currentContractProd.getRentPrice() == null && rentalAmount > 0) ? View.INVISIBLE : View.VISIBLE);
		// The options menu is rebuilt so it reflects the new field values.
		invalidateOptionsMenu();
	}

	@Override
	protected void createCustomerProduct() {
		createCustomerProductObjectWithMinData();
		// The stored rent comes from getCorrectPrice given both the contract rent and the rent
		// typed by the user.
		customerProductDTO.setRentPrice(getCorrectPrice(currentContractProd.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));
		DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
	}

	private void createBillingTrans() {
		TransactionDTO billingTransaction = createNewBillingTransaction();
		// The billing row keeps contract and entered rent in double1 and double2, and contract and
		// customer product replacement prices in double3 and double4.
		billingTransaction.setDouble1(currentContractProd.getRentPrice());
		billingTransaction.setDouble2(Utils.getDouble(editRentalAmount.getText().toString()));
		billingTransaction.setDouble3(currentContractProd.getReplacementPrice());
		billingTransaction.setDouble4(customerProductDTO.getReplacementPrice());
		billingTransaction.setLongDate1(ABSDateUtils.fromLocalDateToLong(ABSDateUtils.getLocalDate()));
		DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(billingTransaction);
		// The refreshed object supplies the stored id, which is kept for linking the per-unit
		// transactions.
		DatabaseHelper.getInstance().getTransactionDBManager().refresh(billingTransaction);
		billingTransactionID = billingTransaction.getId();
	}

	private void createUISItemDTOAndTransactionEntries() {
		// Parsed the same way as in updateTotalCostAmount, so an empty or non-numeric quantity
		// creates no items and no per-unit transactions.
		int billingQty = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;
		UISItemDTO item;
		TransactionDTO tran;
		for (int i = 0; i < billingQty ; i++) {
			item = new UISItemDTO();
			item.setCustomerDTO(currentCustomerDTO);
			item.setIdCode(null);
			item.setLocation(currentContractProd.getProductDescription());
			item.setProductDTO(currentContractProd.getProductDTO());
			item.setPlpcId(new Long(-1));
			item.setStatusCode("2");
			item.setServiceStatusCode("23");
			item.setMobileDeviceDataDTO(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			DatabaseHelper.getInstance().getUISItemDBManager().create(item);
			// item.getId() is read below to link the per-unit transaction to this item.
			DatabaseHelper.getInstance().getUISItemDBManager().refresh(item);
			
			tran = new TransactionDTO();
			// Route and stop are recorded both as original ids and as object references.
			tran.setRouteID(currentRoute.getOriginalRouteID());
			tran.setRouteDto(currentRoute);
			tran.setStopID(currentStop.getOriginal_id());
			tran.setStopDto(currentStop);
			tran.setCustomerID(currentStop.getCustomerID());
			tran.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			tran.setStatus(0);
			tran.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			tran.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			tran.setType(851);
			tran.setString1(null);
			tran.setString2(null);
			tran.setString3(null);
			// Product, size and finishing method ids are read without null checks, so the contract
			// product must have all three set or the whole transaction rolls back.
			tran.setLong1(currentContractProd.getProductDTO().getId());
			tran.setLong2(currentContractProd.getSizeDTO().getId());
			tran.setLong3(currentContractProd.getFinishingMethodDTO().getID());
			// links to the billing transaction and the newly created item
			tran.setLong15(billingTransactionID);
			tran.setLong16(item.getId());
			DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(tran);
		}
	}
	
}
