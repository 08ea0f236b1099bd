/*
 * Lets the user adjust one invoice line's billed quantity, billed amount and, for some line types,
 * delivered quantity, then saves the result as an adjustment transaction. mapObjectToView loads
 * the current stop, route, invoice and line using IDs held by RouteAssistantApp. It also loads any
 * existing 701/702 transaction for the line and the 703–706 transactions that feed the
 * billed/returned-now row. Text watchers keep the totals, the derived amount, the
 * delivered-adjusted value and the reason spinner in step while the user types. The save menu item
 * writes or deletes the transaction in one database transaction, recalculates the invoice through
 * InvoiceLineAdjustmentProcess, may update an auto replacement line and wearer inventory, and then
 * finishes the activity.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.CustomerCode;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class InvoiceLineAdjustmentActivity extends BasicActivity {
	private static final String TAG = InvoiceLineAdjustmentActivity.class.getName();
	Spinner cmbReasonCode;
	TextView txtInvLineNumber, txtInvLineType, txtInvLineDesc, txtWearerNumber, txtWearerName,
         txtQuantity, txtPrice, txtPrebilledQty, txtPrebilledAmount, txtTotalQty, txtTotalAmount,
         txtBilledNowQty, txtBilledNowAmount, txtDeliveredQty, lblDeliveredAdjustmentQty, valDeliveredAdjustedQty,
         lblDeliveredAdjustedQty, lblBilledNow, txtDeliveryAdjustment, txtPriceDescription;
	EditText editDeliveredAdjustmentQty, editBilledAdjustmentQty, editBilledAdjustmentAmount;
	LinearLayout wearerLayout, layoutHeaderDeliveryAdjustment, layoutDelivered;
	LinearLayout billedReturnedLayout;
	private static final String EMPTY_STRING = "";
	private static final String DOT = ".";
	private static final String DASH = "-";
	ArrayAdapter<ReasonCodeDTO> adapter;
	/**
	 * Set only by the reason spinner's selection listener; save refuses to continue while it is
	 * null.
	 */
	private ReasonCodeDTO adjustReason;

	/**
	 * Loaded in mapObjectToView; currentTransaction is the line's existing 701/702 transaction, or
	 * null until a save creates one.
	 */
	private InvoiceLineDTO currentInvoiceLine;
	private TransactionDTO currentTransaction;
	private StopDTO currentStop;
	private RouteDTO currentRoute;
	private InvoiceDTO currentInvoice;
	/**
	 * Both default to 2 and are replaced by the AMOUNTDECIMALS and PRICEDECIMALS configuration
	 * values when those parse as integers.
	 */
	private int noOfDecimalsAmount = 2;
	private int noOfDecimalsPrice = 2;
	/**
	 * Read from SETTLEMENTADJDELIVERQTY; when false, the delivered adjustment field is shown but
	 * disabled.
	 */
	private boolean allowAdjDelQty = false;
	/**
	 * True for line types 1, 2 and 4; it gates the delivered adjustment field, its mirroring and
	 * whether Long2 is saved.
	 */
	private boolean isDeliveredAdjVisible = false;
	private boolean updateBillAmount = false;
	/**
	 * Once true, typing a billed quantity no longer copies that quantity into the delivered
	 * adjustment field.
	 */
	private boolean isDeliveredQtyManuallyAdjusted = false;
	private String laundryCode = null;
	// FIELDS for BILLED RETURNED NOW
	private List<TransactionDTO> lossReturnedAdjustmentTransactions;
	private TransactionDTO billForLossAdjustmentTransaction;
	private TransactionDTO billDamageAdjustmentTransaction;
	private TransactionDTO billLossReplaceAdjustmentTransaction;

	/**
	 * True when the UNFCUSTOM module is present and the line type is 9; the billed amount field is
	 * then kept disabled.
	 */
	boolean hasUNFCUSTOMandInvoiceLineTypeIsLoss;

	/**
	 * Set by the amount watcher when the typed amount differs from quantity × price; on save it
	 * makes the typed amount win over the derived one.
	 */
	boolean adjustedAmountManuallyAdded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        try {
            // BasicActivity receives the layout and drives init, initListeners and
            // mapObjectToView; a failure here is logged and the screen is closed.
            super.onCreate(savedInstanceState, R.layout.activity_invoicelineadjustment);
        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start InvoiceLineAdjustmentActivity", e);
            finish();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_invoicelineadjustment_menu,menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean hasVertexTax = RouteAssistantApp.hasModule("VERTEXTAX");
		
		switch (item.getItemId()) {
		case R.id.action_saveAdjustment:
			// Captured before the transaction is overwritten, so recalculateInvoice can receive
			// the previous amount.
			double oldAdjAmount = currentTransaction != null ? currentTransaction.getDouble1() : 0;

			// True when none of the fields holds a nonzero number (the delivered field counts only
			// when visible). Example: quantity "0" and amount "" give true.
			boolean invalidValuesAreFilled = !(hasValidValue(editBilledAdjustmentQty.getText())
					|| hasValidValue(editBilledAdjustmentAmount.getText())
					|| (isDeliveredAdjVisible && hasValidValue(editDeliveredAdjustmentQty.getText())));

			// With nothing entered and no existing transaction, nothing is written and the
			// activity simply closes below.
			if (!invalidValuesAreFilled || currentTransaction != null) {
				if (adjustReason == null) {
					// A missing reason keeps the screen open; returning true consumes the menu
					// event.
					CustomToast.showLong(InvoiceLineAdjustmentActivity.this, R.string.msgAdjustReasonNotAvailable);
					return true;
				}

				// A new transaction is bound to the line by its original id, not its local id.
				if (currentTransaction == null) {
					currentTransaction = getNewTransactionDTO();
					currentTransaction.setInvoiceLineDTO(currentInvoiceLine);
					currentTransaction.setInvoiceLineID(currentInvoiceLine.getOriginal_id());
				}

				//Set values and Amounts
				currentTransaction.setReasonCodeDTO(adjustReason);
				// Long1 holds the billed quantity; an empty field, "-" or "." stores 0.
				currentTransaction.setLong1(editBilledAdjustmentQty.getText() != null &&
						!editBilledAdjustmentQty.getText().toString().equals(EMPTY_STRING) &&
						!editBilledAdjustmentQty.getText().toString().equals(DASH) &&
						!editBilledAdjustmentQty.getText().toString().equals(DOT) ? Long.parseLong(editBilledAdjustmentQty.getText().toString()) : 0);

				if (editBilledAdjustmentAmount.getText() != null &&
						!editBilledAdjustmentAmount.getText().toString().equals(EMPTY_STRING) &&
						!editBilledAdjustmentAmount.getText().toString().equals(DASH) &&
						!editBilledAdjustmentAmount.getText().toString().equals(DOT)) {
					// With Vertex tax, changing a nonzero earlier amount moves the invoice totals
					// by the difference times the tax percentage. Example: old 10, new 15, rate
					// 0.1 gives 0.5, added to the plus total for 702/703/705/706 with Double6 set,
					// subtracted from the minus total for 701/704.
					if(hasVertexTax){
						if(null != currentTransaction.getDouble1()
								&& currentTransaction.getDouble1() != 0.0
								&& !(Double.valueOf(editBilledAdjustmentAmount.getText().toString())).equals(currentTransaction.getDouble1())) {
							double taxableAmountIncreased = (Double.valueOf(editBilledAdjustmentAmount.getText().toString()) - currentTransaction.getDouble1()) *
									currentInvoiceLine.getTaxPercentage();

							if(currentTransaction.getInvoiceLineDTO() != null &&
								(currentTransaction.getType() == 702
									|| currentTransaction.getType() == 703
									|| currentTransaction.getType() == 705
									|| currentTransaction.getType() == 706)
								&& currentTransaction.getDouble6() != null) {
								currentInvoice.setTotalPlusAdjustment(currentInvoice.getTotalPlusAdjustment() + taxableAmountIncreased);
							} else if(currentTransaction.getInvoiceLineDTO() != null && 
								(currentTransaction.getType() == 701 ||
								currentTransaction.getType() == 704)) {
								currentInvoice.setTotalMinusAdjustment(currentInvoice.getTotalMinusAdjustment() - taxableAmountIncreased);
							}
						}
						double billForLossReplacedAmount = 0.0;

						// Sums the amounts of the line's 704 and 706 transactions so they are part
						// of the taxable base below.
						List<TransactionDTO> billedReturnedNowTransactions = getInvoiceLineTransactionsByTypes(704, 706);
						if(!Utils.isEmptyList(billedReturnedNowTransactions))
							billForLossReplacedAmount = Utils.round(billedReturnedNowTransactions.stream()
																	.mapToDouble(TransactionDTO::getDouble1)
																	.sum(), RouteAssistantApp.getNoOfAmountDecimals());

						// Example: typed 20, prebilled 100, billed-for-loss 5, rate 0.08 gives (20
						// + 100 + 5) × 0.08 = 10.00.
						currentTransaction.setDouble6(Utils.round((Double.valueOf(editBilledAdjustmentAmount.getText().toString()) + currentInvoiceLine.getPrebilledAmt() + billForLossReplacedAmount) * currentInvoiceLine.getTaxPercentage(),
								RouteAssistantApp.getNoOfAmountDecimals())); // Taxable Amount, total of prebilled,new adjustments and billed for return/loss
						currentTransaction.setDouble7(currentInvoiceLine.getTotalTax());
						currentTransaction.setDouble20(0.0);
					}

					// The typed amount is stored when no quantity is entered or the amount was
					// edited by hand; otherwise the amount is quantity × price, e.g. 3 × 2.50 =
					// 7.50.
					if (editBilledAdjustmentQty.getText() == null ||
							editBilledAdjustmentQty.getText().toString().equals(EMPTY_STRING) ||
							editBilledAdjustmentQty.getText().toString().equals(DASH) ||
							editBilledAdjustmentQty.getText().toString().equals(DOT) ||
							adjustedAmountManuallyAdded == true) {
						currentTransaction.setDouble1(Double.valueOf(editBilledAdjustmentAmount.getText().toString()));
					} else {
						currentTransaction.setDouble1(Utils.round(Double.valueOf(editBilledAdjustmentQty.getText().toString()) * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals()));
					}
				} else {
					// No usable amount text stores a zero amount.
					currentTransaction.setDouble1(0.0);
				}

				// Long2 holds the delivered adjustment only when that field is visible, else 0.
				currentTransaction.setLong2(isDeliveredAdjVisible && editDeliveredAdjustmentQty.getText() != null &&
						!editDeliveredAdjustmentQty.getText().toString().equals(EMPTY_STRING) &&
						!editDeliveredAdjustmentQty.getText().toString().equals(DASH) ?
						Long.parseLong(editDeliveredAdjustmentQty.getText().toString()) : 0);
				currentTransaction.setMobileDeviceData(DatabaseHelper.getInstance().getMobileDeviceDataDbManager().queryForId(RouteAssistantApp.getCurrentMobileDeviceID()));
				currentTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
				// The type follows the amount's sign, so a zero amount is saved as 701.
				currentTransaction.setType(currentTransaction.getDouble1() > 0.0 ? 702 : 701);
				if(currentTransaction.getStatus() == -1)
					currentTransaction.setStatus(0);

				try {
					double finalOldAdjAmount = oldAdjAmount;
					// Every database write inside call runs in one ORMLite transaction, so an
					// exception rolls them all back; it is then logged, and the activity still
					// finishes.
					TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>(){

						@Override
						public Void call() throws Exception {

							// With a nonzero value, wearer and string details are copied from the
							// first of the 705, 703 or 706 transactions found before saving.
							// Otherwise the branch is reached only with an existing transaction,
							// which is deleted.
							if(!invalidValuesAreFilled) {
								// Copy the wearer details of an existing billed now adjustment
								if(billDamageAdjustmentTransaction != null){
									fillAdjustmentTransactionWithDetails(billDamageAdjustmentTransaction);
								} else if(billForLossAdjustmentTransaction != null){
									fillAdjustmentTransactionWithDetails(billForLossAdjustmentTransaction);
								} else if(billLossReplaceAdjustmentTransaction != null) {
									fillAdjustmentTransactionWithDetails(billLossReplaceAdjustmentTransaction);
								}
								//save new Current Transaction
								DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(currentTransaction);
							} else {
								DatabaseHelper.getInstance().getTransactionDBManager().deleteById(currentTransaction.getId());
							}

							InvoiceLineAdjustmentProcess invLineAdjustmentProcess = new InvoiceLineAdjustmentProcess();

							// For UNFCUSTOM line type 16, the line's manual flag is true when the
							// amount field is empty or nonzero, and it is stored before
							// recalculation.
							if(RouteAssistantApp.hasModule("UNFCUSTOM") && currentInvoiceLine.getLineType() == 16) {
								currentInvoiceLine.setManualAdjusted(isInvalidBilledAdjustmentAmount());
								DatabaseHelper.getInstance().getInvoiceLineDbMgr().update(currentInvoiceLine);
							}

							invLineAdjustmentProcess.setValues(currentInvoice, currentInvoiceLine, currentRoute, currentStop);
							// The third argument is false only for invoice line subtype 40.
							invLineAdjustmentProcess.recalculateInvoice(currentTransaction, finalOldAdjAmount, currentInvoiceLine.getInvoiceLineSubtype() != 40, false);


							//check for auto replacement min trans qty, if current invoiceline adjustment increments
							if (currentInvoice.getInvoiceType() != 2 && currentInvoiceLine.getSrcMethod() == 4) {
								InvoiceLineDTO aRInvoiceLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAutoReplacementInvoiceLine();
								if (aRInvoiceLine != null) {
									TransactionDTO aRTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByTypes(
											RouteAssistantApp.getCurrentInvoiceID(), aRInvoiceLine.getId(),
											701, 702);

									if (aRTransaction == null) {
										aRTransaction = getNewTransactionDTO();
										aRTransaction.setInvoiceLineDTO(aRInvoiceLine);
										aRTransaction.setInvoiceLineID(aRInvoiceLine.getOriginal_id());
									}
									
									// Target quantity is (prebilled + adjusted quantity) × source
									// percentage / 100, passed through Utils.roundUpAutoReplQty.
									// Example: (8 + 2) × 15 / 100 = 1.5; the resulting whole
									// quantity minus the auto replacement line's prebilled
									// quantity becomes its adjustment.
									long nearestQtyToRound = Utils.roundUpAutoReplQty(((currentInvoiceLine.getPrebilledQty() + (currentTransaction != null ? currentTransaction.getLong1() : 0)) * (currentInvoiceLine.getSrcPercentage()) / 100.0));
									double aRTransQty = nearestQtyToRound - aRInvoiceLine.getPrebilledQty();
									
									double aRTransAmt = Utils.round((aRTransQty * aRInvoiceLine.getPrice()), RouteAssistantApp.getNoOfAmountDecimals());
									double oldARTransAmt = aRTransaction.getDouble1() != null ? aRTransaction.getDouble1() : 0;
									aRTransaction.setLong1((long)aRTransQty);
									aRTransaction.setDouble1(aRTransAmt);
									if(hasVertexTax) {
										aRTransaction.setDouble6(Utils.round(((aRTransQty * aRInvoiceLine.getPrice()) + aRInvoiceLine.getPrebilledAmt()) * aRInvoiceLine.getTaxPercentage(), RouteAssistantApp.getNoOfAmountDecimals()));
										aRTransaction.setDouble7(currentInvoiceLine.getTotalTax());
									}
									
									aRTransaction.setReasonCodeDTO(adjustReason);
									aRTransaction.setMobileDeviceData(DatabaseHelper.getInstance().getMobileDeviceDataDbManager().queryForId(RouteAssistantApp.getCurrentMobileDeviceID()));
									aRTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
									// The same sign rule as the main transaction: a positive
									// amount gives 702, otherwise 701.
									aRTransaction.setType(aRTransaction.getDouble1() > 0.0 ? 702 : 701);
									
									if(aRTransaction.getStatus() == -1)
										aRTransaction.setStatus(0);
									
									DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(aRTransaction);

									invLineAdjustmentProcess.setValues(currentInvoice, currentInvoiceLine, currentRoute, currentStop);
									invLineAdjustmentProcess.recalculateInvoice(aRTransaction, oldARTransAmt, true, false);
								}

							}
							// The wearer inventory is updated with the billed quantity just saved;
							// updateWIQtyToBeReturned acts only on type 9 lines.
							if(currentTransaction != null)
								updateWIQtyToBeReturned(currentTransaction.getLong1().intValue());
							return null;
						}
					});
				} catch (Exception e) {
					RaLog.e(TAG, "Error while adjusting", e);
				}
				
	
			}

            // Every path past the reason check ends here, including a failed transaction and the
            // case where nothing was saved.
            Utils.closeKeyboard(currentAct);
            finish();
            return true;
		}
		
		// Other menu items are handled by BasicActivity.
		return super.onOptionsItemSelected(item);
	}

	private boolean isInvalidBilledAdjustmentAmount() {
		// Returns false only for a parsable zero such as "0.00"; empty, "-", "." and any nonzero
		// amount give true.
		return editBilledAdjustmentAmount.getText() == null ||
				editBilledAdjustmentAmount.getText().toString().equals(EMPTY_STRING) ||
				editBilledAdjustmentAmount.getText().toString().equals(DASH) ||
				editBilledAdjustmentAmount.getText().toString().equals(DOT) ||
                Double.valueOf(editBilledAdjustmentAmount.getText().toString()) != 0;
	}

	// Copies the string and wearer details of the given transaction onto the current one
	private void fillAdjustmentTransactionWithDetails(TransactionDTO transactionDTO) {
		currentTransaction.setString1(transactionDTO.getString1());
		currentTransaction.setString2(transactionDTO.getString2());
		currentTransaction.setString3(transactionDTO.getString3());
		currentTransaction.setWearerDto(transactionDTO.getWearerDto());
		currentTransaction.setWearerID(transactionDTO.getWearerID());
		currentTransaction.setWearerInvDto(transactionDTO.getWearerInvDto());
		currentTransaction.setWearerInvID(transactionDTO.getWearerInvID());
	}

	/**
	 * Only type 9 lines touch wearer inventory. Example: prebilled 2 and a new quantity of 3 set
	 * the quantity to be returned to 5.
	 */
	protected void updateWIQtyToBeReturned(int newQtyToReturn) {
        if (currentInvoiceLine != null && currentInvoiceLine.getLineType() == 9) {
		  WearerInventoryDTO wearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(currentInvoiceLine.getWearerInventoryID());
		  if(wearerInventory != null){
			  wearerInventory.setQtyToBeReturned(currentInvoiceLine.getPrebilledQty() + newQtyToReturn);
			  DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventory);
		  }
	    }
	}
	
	public boolean hasValidValue(Editable value) {
	    // True only for a nonzero number; "", "-" and "." give false, and other non-numeric text
	    // makes Double.parseDouble throw.
	    return value != null &&
				!value.toString().equals(EMPTY_STRING) &&
				!value.toString().trim().equals(DASH) &&
				!value.toString().trim().equals(DOT) &&
				Double.parseDouble(value.toString()) != 0;
	}

	@Override
	public void init() {
		// Binds every view field; the watchers and mapObjectToView depend on these being assigned
		// first.
		txtInvLineNumber = (TextView) findViewById(R.id.lineNumber);
		txtInvLineType = (TextView) findViewById(R.id.lineType);
		txtInvLineDesc = (TextView) findViewById(R.id.lineDescription);
		wearerLayout = (LinearLayout) findViewById(R.id.layoutInvoiceLineWearer);
		txtWearerNumber = (TextView) findViewById(R.id.wearerNumber);
		txtWearerName = (TextView) findViewById(R.id.wearerName);
		cmbReasonCode = (Spinner) findViewById(R.id.cmbReasonCode);

		txtPrebilledQty = (TextView) findViewById(R.id.prebilledQty);
		txtPrice = (TextView) findViewById(R.id.price);
		txtPrebilledAmount = (TextView) findViewById(R.id.prebilledAmount);

		editBilledAdjustmentQty = (EditText) findViewById(R.id.adjustmentQty);
		editBilledAdjustmentAmount = (EditText) findViewById(R.id.adjustmentAmount);
		// The amount field accepts up to 7 digits and the app's number of amount decimals.
		editBilledAdjustmentAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfAmountDecimals())});

		txtTotalQty = (TextView) findViewById(R.id.totalQty);
		txtTotalAmount = (TextView) findViewById(R.id.totalAmount);
		txtDeliveredQty = (TextView) findViewById(R.id.deliveredQty);
		lblDeliveredAdjustmentQty = (TextView) findViewById(R.id.txtDeliveredAdjustment);
		txtDeliveryAdjustment = (TextView) findViewById(R.id.deliveryAdjustmentHeader);
		editDeliveredAdjustmentQty = (EditText) findViewById(R.id.deliveredAdjustment);
		lblDeliveredAdjustedQty = (TextView) findViewById(R.id.txtDeliveredAdjusted);
		valDeliveredAdjustedQty = (TextView) findViewById(R.id.deliveredAdjusted);
		billedReturnedLayout = (LinearLayout) findViewById(R.id.layoutBilledNow);
		txtBilledNowQty = (TextView) findViewById(R.id.billedQty);
		txtBilledNowAmount = (TextView) findViewById(R.id.billedAmount);
		lblBilledNow = (TextView) findViewById(R.id.txtBilledNow);
		
		layoutHeaderDeliveryAdjustment = (LinearLayout) findViewById(R.id.layoutHeaderDeliveryAdjustment);
		layoutDelivered = (LinearLayout) findViewById(R.id.layoutDelivered);
		
		// These views are bound only under UNFCUSTOM, and updateVisibility reads them only under
		// the same module check.
		if(RouteAssistantApp.hasModule("UNFCUSTOM")) {
			txtQuantity = (TextView) findViewById(R.id.txtQuantity);
			txtPriceDescription = (TextView) findViewById(R.id.txtPrice);
			divider2 = (View) findViewById(R.id.divider2);
		}
	}

	/**
	 * Assigned only in init when UNFCUSTOM is present.
	 */
	View divider2;
	@Override
	public void initListeners() {

        AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener(){

        	@Override
        	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
        			long arg3) {
                // The amount field stays disabled for UNFCUSTOM loss lines; the quantity field is
                // always re-enabled.
                editBilledAdjustmentAmount.setEnabled(!hasUNFCUSTOMandInvoiceLineTypeIsLoss);
                editBilledAdjustmentQty.setEnabled(true);
                if(isDeliveredAdjVisible)
                	editDeliveredAdjustmentQty.setEnabled(true);
        		
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> arg0) { }
        	
        };

		cmbReasonCode.setOnItemSelectedListener(selectedListener);
				
		cmbReasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

        	@Override
        	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
        			long arg3) {
        		// adjustReason follows the selected spinner item, so it changes whenever a new
        		// reason list is loaded.
        		adjustReason = (ReasonCodeDTO) cmbReasonCode.getItemAtPosition(arg2);        		
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> arg0) { }
        	
        });
        
		editBilledAdjustmentQty.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// The billed-now quantity comes from the text set by
				// showBilledReturnedNowAndTotalLayout or the layout.
				int qtyNow = Integer.parseInt((String)txtBilledNowQty.getText());
				int qtyConsumed = 0;
				try {
					// A prebilled quantity that does not parse counts as 0.
					qtyConsumed = Integer.parseInt(txtPrebilledQty.getText().toString());
				} catch (NumberFormatException e) { }
				
				// Example: prebilled 5, typed -2 and billed now 1 show a total quantity of 4.
				if(s != null && !s.toString().equals(EMPTY_STRING) && !s.toString().equals(DASH) && !("+".equals(s.toString()))){
					int newAdjustedQty = Integer.parseInt(s.toString());
					txtTotalQty.setText(String.valueOf(qtyConsumed + newAdjustedQty + qtyNow));
					
					// The typed quantity is copied into the delivered adjustment field unless the
					// user has set that field by hand.
					if(isDeliveredAdjVisible) {
						if(!isDeliveredQtyManuallyAdjusted)
							editDeliveredAdjustmentQty.setText(String.valueOf(newAdjustedQty));
					}
					
					double billedAmt = 0;
					try {
						// The amount is price × quantity, rounded to the configured amount
						// decimals.
						billedAmt = Utils.round(currentInvoiceLine.getPrice() * newAdjustedQty, noOfDecimalsAmount);
					} catch (NumberFormatException e) { }

					// For a zero price with a prebilled amount, the average prebilled unit price
					// is used. Example: 30 over 3 gives 10, so 2 typed gives 20.
					if (billedAmt == 0.0 && currentInvoiceLine.getPrebilledAmt() != 0.0 && currentInvoiceLine.getPrice() == 0.0 && currentInvoiceLine.getPrebilledQty() != 0)
						billedAmt = Utils.round(newAdjustedQty * (currentInvoiceLine.getPrebilledAmt() / currentInvoiceLine.getPrebilledQty()), noOfDecimalsAmount);
					
					// A negative total shows a toast, resets the quantity to 0 (which runs this
					// watcher again with "0") and returns before the amount is changed.
					if(qtyConsumed + newAdjustedQty + qtyNow < 0) {
						CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.NegativeAdjustmentsNotAllowed));
						// For the AUS laundry code the manual delivered flag is kept.
						if (!CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode()))
							isDeliveredQtyManuallyAdjusted = false;
						editBilledAdjustmentQty.setText(String.valueOf(0));
						editBilledAdjustmentAmount.selectAll();
						editBilledAdjustmentQty.selectAll();

						if(isDeliveredAdjVisible && allowAdjDelQty)
							editDeliveredAdjustmentQty.selectAll();

						return;
					}
					
					// Setting the amount fires the amount watcher. With a zero price it sees
					// quantity × price = 0, which differs from this amount, so it treats the
					// amount as entered by hand.
					editBilledAdjustmentAmount.setText(Utils.formatDouble(billedAmt, RouteAssistantApp.getNoOfAmountDecimals()));
					// The reason list is reloaded for the sign: a negative quantity loads 701
					// reasons, otherwise 702.
					fillSpinnerReasonCode(newAdjustedQty < 0 ? 701 : 702);
					
				} else {
					// Empty, "-" or "+" clears the derived amount and removes the reason list, so
					// no reason can be chosen until a value is typed.
					if(isDeliveredAdjVisible) {
						if(!isDeliveredQtyManuallyAdjusted)
							editDeliveredAdjustmentQty.setText(EMPTY_STRING);
					}
					editBilledAdjustmentAmount.setText(EMPTY_STRING);
					txtTotalQty.setText(String.valueOf(qtyConsumed + qtyNow));
					cmbReasonCode.setAdapter(null);
				}
				
				
			}
		});
		
		
		editBilledAdjustmentAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				int qtyNow = Integer.parseInt((String)txtBilledNowQty.getText());
				
				
				double prebilledAmt = 0;
				double manualAdjAmount = 0;
				double deliveredQty = 0;
				try {
					prebilledAmt = Double.parseDouble(txtPrebilledAmount.getText().toString());
				} catch (NumberFormatException e) {}
				
				try {
					// deliveredQty here holds the billed adjustment quantity field, not the
					// delivered one.
					deliveredQty = Double.parseDouble(editBilledAdjustmentQty.getText().toString());
				} catch (NumberFormatException e) {}
				

				if(s!=null && !s.toString().equals(EMPTY_STRING) ){
					try {
						manualAdjAmount = Double.parseDouble(s.toString());
					} catch (NumberFormatException e) {}
					
					// Example: prebilled 10, typed -15 and nothing billed now give -5, which is
					// rejected with the same reset as the quantity watcher.
					if(Utils.sumDoubles(prebilledAmt, manualAdjAmount, Utils.round(qtyNow * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals())) < 0) {

						CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.NegativeAdjustmentsNotAllowed));
						if (!CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode()))
							isDeliveredQtyManuallyAdjusted = false;
						editBilledAdjustmentQty.setText(String.valueOf(0));
						editBilledAdjustmentAmount.selectAll();
						editBilledAdjustmentQty.selectAll();
						if(isDeliveredAdjVisible && allowAdjDelQty)
							editDeliveredAdjustmentQty.selectAll();

						return;
					}
					
					// Example: quantity 2 at price 5 and a typed 12 set the flag, because 10
					// differs from 12.
					adjustedAmountManuallyAdded = Utils.round(deliveredQty * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals()) != manualAdjAmount;


					// The total amount uses the typed amount when it was entered by hand,
					// otherwise quantity × price.
					if(adjustedAmountManuallyAdded)
						txtTotalAmount.setText(Utils.formatDouble(Utils.sumDoubles(prebilledAmt, manualAdjAmount,
								Utils.round(qtyNow * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals())),
								RouteAssistantApp.getNoOfAmountDecimals()));
					else
						txtTotalAmount.setText(Utils.formatDouble(Utils.sumDoubles(prebilledAmt,
								Utils.round(qtyNow * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals()),
								Utils.round(deliveredQty * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals())),
								RouteAssistantApp.getNoOfAmountDecimals()));

					// The reason list follows the amount's sign: negative loads 701 reasons,
					// otherwise 702.
					fillSpinnerReasonCode(manualAdjAmount < 0 ? 701 : 702);
					
				} else {
					// With an empty amount the total is prebilled plus billed now; the reason list
					// is cleared only when the quantity is also 0.
					txtTotalAmount.setText(Utils.formatDouble(prebilledAmt + Utils.round(qtyNow * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals()),
							RouteAssistantApp.getNoOfAmountDecimals()));
					if(deliveredQty == 0.0) {
						cmbReasonCode.setAdapter(null);
                    }
				}

							
			}
		});
        
        editDeliveredAdjustmentQty.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Non-numeric text, including empty text, becomes 0 and is written back as "0",
				// except a lone "-" that is kept while a negative value is typed.
				int adjustedQty = 0;
				try {
					adjustedQty = Integer.parseInt(String.valueOf(s));
				} catch (NumberFormatException e) { }
				
				// Clamps so delivered plus adjustment never drops below zero. Example: delivered 4
				// and typed -6 become -4.
				if ((currentInvoiceLine.getDelQty() + adjustedQty) < 0) {		
					adjustedQty = currentInvoiceLine.getDelQty() != 0 ? -(currentInvoiceLine.getDelQty()) : 0;
				}
				// The watcher is detached around setText so rewriting the field does not call it
				// again.
				String deliveredText = String.valueOf(s);
				if (!DASH.equals(deliveredText) && !deliveredText.equals(String.valueOf(adjustedQty))) {
				editDeliveredAdjustmentQty.removeTextChangedListener(this);
				editDeliveredAdjustmentQty.setText(String.valueOf(adjustedQty));				
				editDeliveredAdjustmentQty.setSelection(editDeliveredAdjustmentQty.getText().length());
				editDeliveredAdjustmentQty.addTextChangedListener(this);
				}
				// Shows the delivered quantity after the adjustment.
				valDeliveredAdjustedQty.setText(String.valueOf(currentInvoiceLine.getDelQty() + adjustedQty));
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!hasValidValue(editDeliveredAdjustmentQty.getText())) {
                }
			}
        });
        
        editDeliveredAdjustmentQty.setOnFocusChangeListener((v,  hasFocus) -> {
            // When delivered adjustment is not allowed, the manual flag stays false, so billed
            // quantity keeps mirroring.
            if (!allowAdjDelQty) {
                isDeliveredQtyManuallyAdjusted = false;
            } else {
                int deliveredQty = 0;
                try {
                    deliveredQty = Integer.parseInt(editDeliveredAdjustmentQty.getText().toString());
                } catch (NumberFormatException e) { }

                // Leaving the field with an invalid or zero value writes "0".
                if (!hasFocus && !hasValidValue(editDeliveredAdjustmentQty.getText())) {
                    editDeliveredAdjustmentQty.setText(String.valueOf(0));
                }

                // The flag uses the value read before that rewrite, so a nonzero entry marks the
                // field as set by hand.
                isDeliveredQtyManuallyAdjusted = deliveredQty != 0;
            }
        });

	}

	@Override
	public void mapObjectToView() {
		ConfigurationDTO conf;
		try {
			conf = RouteAssistantApp.getConfigurationObject("AMOUNTDECIMALS");
			if (conf != null)
				this.noOfDecimalsAmount = Integer.parseInt(conf.getPropertyValue());
		} catch (NumberFormatException e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		
		try {
			conf = RouteAssistantApp.getConfigurationObject("PRICEDECIMALS");
			if (conf != null)
				this.noOfDecimalsPrice = Integer.parseInt(conf.getPropertyValue());
		} catch (NumberFormatException e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		
		try {
            conf = RouteAssistantApp.getConfigurationObject("SETTLEMENTADJDELIVERQTY");
            // Boolean.parseBoolean gives false for anything other than "true", ignoring case.
            if (conf != null)
                this.allowAdjDelQty = Boolean.parseBoolean(conf.getPropertyValue());
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
		this.laundryCode = RouteAssistantApp.getLaundryCode();

		// Stop, route and invoice are loaded only while null; the line and its transaction are
		// reloaded on every call.
		if (currentStop == null)
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		if (currentRoute == null)
			currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		if (currentInvoice == null)
			currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceID());
		currentInvoiceLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceLineID());
		currentTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByTypes(RouteAssistantApp.getCurrentInvoiceID(), RouteAssistantApp.getCurrentInvoiceLineID(), 701, 702);

		// Must run before showBilledReturnedNowAndTotalLayout, which reads the list it fills.
		computeLossReturnedAdjustmentTransactions();
		
		isDeliveredAdjVisible = currentInvoiceLine.getLineType() == 1 || currentInvoiceLine.getLineType() == 2 || currentInvoiceLine.getLineType()==4;
		updateBillAmount = currentInvoiceLine.getLineType() == 1 && currentInvoiceLine.getBillingMethod() == 2
				&& (currentInvoiceLine.getMinFreq() == 2 || currentInvoiceLine.getMinFreq() == 4);


		if (currentInvoiceLine != null) {
			hasUNFCUSTOMandInvoiceLineTypeIsLoss = RouteAssistantApp.hasModule("UNFCUSTOM") && currentInvoiceLine.getLineType() == 9;

			txtInvLineNumber.setText(String.valueOf(currentInvoiceLine.getLineNumber()));
			txtInvLineType.setText(currentInvoiceLine.getLineTypeDesc());
			txtInvLineDesc.setText(String.valueOf(currentInvoiceLine.getDescription()));

			if (currentInvoiceLine.getWearerName() != null &&
					!currentInvoiceLine.getWearerName().equals(EMPTY_STRING)) {
				txtWearerName.setText(currentInvoiceLine.getWearerName());
				txtWearerNumber.setText(String.valueOf(currentInvoiceLine.getWearerNumber()));
			} else {
				wearerLayout.setVisibility(View.GONE);
			}

			txtPrebilledQty.setText(String.valueOf(currentInvoiceLine.getPrebilledQty()));
			
			// For the AUS laundry code, a zero price is replaced on the in-memory line by the
			// average prebilled unit price. Example: 45 over 3 gives 15, and the watchers use that
			// price.
			if (laundryCode != null && CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())
					&& currentInvoiceLine.getPrebilledQty() != 0
					&& currentInvoiceLine.getPrice() == 0.0
					&& currentInvoiceLine.getPrebilledAmt() != 0.0)
				currentInvoiceLine.setPrice(Utils.round((currentInvoiceLine.getPrebilledAmt() / currentInvoiceLine.getPrebilledQty()), noOfDecimalsPrice));
			
			txtPrice.setText(Utils.formatDouble(currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
			txtPrebilledAmount.setText(Utils.formatDouble(currentInvoiceLine.getPrebilledAmt(), RouteAssistantApp.getNoOfAmountDecimals()));
			txtDeliveredQty.setText(String.valueOf(currentInvoiceLine.getDelQty()));

			if (isDeliveredAdjVisible) {
				valDeliveredAdjustedQty.setText(String.valueOf(currentInvoiceLine.getDelQty()));
			}

			// Runs after the price and prebilled texts are set, because it parses them.
			showBilledReturnedNowAndTotalLayout();

			// Setting the quantity text fires the quantity watcher, which writes a derived amount.
			// The stored amount set next then replaces it, so this order keeps the saved value on
			// screen.
			if (currentTransaction != null) {

				if(currentTransaction.getReasonCodeDTO() != null)
					cmbReasonCode.setSelection(Utils.getIndex(cmbReasonCode, currentTransaction.getReasonCodeDTO().getDescription()));
				else 
					cmbReasonCode.setSelection(0);
			
				editBilledAdjustmentQty.setText(currentTransaction.getLong1() != null ? String.valueOf(currentTransaction.getLong1()) : EMPTY_STRING);
				editBilledAdjustmentAmount.setText(Utils.formatDouble(currentTransaction.getDouble1(), RouteAssistantApp.getNoOfAmountDecimals()));
				if(isDeliveredAdjVisible) {
					editDeliveredAdjustmentQty.setText(String.valueOf(currentTransaction.getLong2()));
				}
				// The watchers above have loaded the reason list, so the stored reason is selected
				// in it now.
				if(currentTransaction.getReasonCodeDTO() != null)
					cmbReasonCode.setSelection(Utils.getIndex(cmbReasonCode, currentTransaction.getReasonCodeDTO().getDescription()));
			}
			
			// Line type 8 hides the whole delivery section; other line types without delivered
			// adjustment hide only the adjustment fields.
			if(!isDeliveredAdjVisible) {
				if(currentInvoiceLine.getLineType() == 8){
					txtDeliveryAdjustment.setVisibility(View.INVISIBLE);
					layoutHeaderDeliveryAdjustment.setVisibility(View.INVISIBLE);
					layoutDelivered.setVisibility(View.INVISIBLE);
				} else {
				lblDeliveredAdjustmentQty.setVisibility(View.INVISIBLE);
				editDeliveredAdjustmentQty.setVisibility(View.INVISIBLE);
				lblDeliveredAdjustedQty.setVisibility(View.INVISIBLE);
				valDeliveredAdjustedQty.setVisibility(View.INVISIBLE);
			    }
			}
			
			if(!this.allowAdjDelQty && isDeliveredAdjVisible){
				editDeliveredAdjustmentQty.setEnabled(false);
			}

            editBilledAdjustmentAmount.setEnabled(!hasUNFCUSTOMandInvoiceLineTypeIsLoss);
			updateVisibility();
		}


		// Focused fields are fully selected so typing replaces the existing value; the keyboard is
		// then forced visible.
		if(editBilledAdjustmentQty.hasFocus() && editBilledAdjustmentQty.getVisibility() != View.INVISIBLE){
			editBilledAdjustmentQty.selectAll();
		}
		if(editBilledAdjustmentAmount.hasFocus()){
			editBilledAdjustmentAmount.selectAll();
		}
		if(editDeliveredAdjustmentQty.hasFocus()){
			editDeliveredAdjustmentQty.selectAll();
		}

		this.currentAct.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	private void updateVisibility() {
		// UNFCUSTOM line type 16 is adjusted by amount only, so every quantity, price and delivery
		// view is hidden.
		if(RouteAssistantApp.hasModule("UNFCUSTOM") && currentInvoiceLine.getLineType() == 16) {
			txtQuantity.setVisibility(View.INVISIBLE);
			txtPriceDescription.setVisibility(View.INVISIBLE);
			divider2.setVisibility(View.GONE);
			txtPrebilledQty.setVisibility(View.INVISIBLE);
			txtPrice.setVisibility(View.INVISIBLE);
			editBilledAdjustmentQty.setVisibility(View.INVISIBLE);
			txtTotalQty.setVisibility(View.INVISIBLE);
			txtBilledNowQty.setVisibility(View.INVISIBLE);
			txtDeliveryAdjustment.setVisibility(View.INVISIBLE);
			layoutHeaderDeliveryAdjustment.setVisibility(View.GONE);
			layoutDelivered.setVisibility(View.GONE);
		}
	}

	private void computeLossReturnedAdjustmentTransactions() {
		// Fetched together with the 703 transaction; if the list is null, the 705 and 706 fields
		// stay at their earlier values.
		lossReturnedAdjustmentTransactions = getInvoiceLineTransactionsByTypes(703, 704);

		if(lossReturnedAdjustmentTransactions != null) {
			billForLossAdjustmentTransaction = getBillForLossAdjustmentTransactionFromList();
			billDamageAdjustmentTransaction = getInvoiceLineTransactionByType(705);
			// 705 and 706 transactions are appended so the billed-now totals include them.
			if(billDamageAdjustmentTransaction != null) lossReturnedAdjustmentTransactions.add(billDamageAdjustmentTransaction);
			billLossReplaceAdjustmentTransaction = getInvoiceLineTransactionByType(706);
			if(billLossReplaceAdjustmentTransaction != null) lossReturnedAdjustmentTransactions.add(billLossReplaceAdjustmentTransaction);
		}
	}

	private List<TransactionDTO> getInvoiceLineTransactionsByTypes(int type1, int type2){
		return DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionsByTypes(RouteAssistantApp.getCurrentInvoiceID(),
				RouteAssistantApp.getCurrentInvoiceLineID(), type1, type2);
	}

	private TransactionDTO getInvoiceLineTransactionByType(int type){
		return DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByType(RouteAssistantApp.getCurrentInvoiceID(), RouteAssistantApp.getCurrentInvoiceLineID(), type);
	}

	/**
	 * The row stays hidden when there are no loss, returned or damage transactions.
	 */
	protected void showBilledReturnedNowAndTotalLayout() {
		billedReturnedLayout.setVisibility(View.GONE);
		if (lossReturnedAdjustmentTransactions != null && !lossReturnedAdjustmentTransactions.isEmpty()) {
			billedReturnedLayout.setVisibility(View.VISIBLE);
			
			int sumQtyBilledNow = 0;
			double sumAmountBilledNow = 0;
			String caption = "";
			// The caption is overwritten each pass: "returned" for 704, "billed now" for 703, 705
			// and 706. Exactly two entries switch it to the combined caption.
			for (TransactionDTO transaction : lossReturnedAdjustmentTransactions) {
				sumQtyBilledNow += transaction.getLong1();
				sumAmountBilledNow += transaction.getDouble1();
				caption = getResources().getString(R.string.returned);
				
				if(transaction.getType() == 703 || transaction.getType() == 705
						|| transaction.getType() == 706) 
					caption = getResources().getString(R.string.billedNow);
			}
			if (lossReturnedAdjustmentTransactions.size() == 2) 
				caption = getResources().getString(R.string.billedReturnedNow);

			// BILL FOR LOSS by default
			if(sumAmountBilledNow == 0.0 && Double.parseDouble(txtPrice.getText().toString()) != 0.0 && Integer.parseInt(txtPrebilledQty.getText().toString()) == 0) {
				sumQtyBilledNow = 1;
				sumAmountBilledNow = 1 * Double.parseDouble(txtPrice.getText().toString());
			}
			lblBilledNow.setText(caption);
			// Totals are prebilled values plus the billed-now sums; the watchers later add the
			// typed adjustment on top.
			txtTotalQty.setText(String.valueOf(currentInvoiceLine.getPrebilledQty() + sumQtyBilledNow));
			txtTotalAmount.setText(Utils.formatDouble(currentInvoiceLine.getPrebilledAmt() + sumAmountBilledNow, RouteAssistantApp.getNoOfAmountDecimals()));
			txtBilledNowQty.setText(String.valueOf(sumQtyBilledNow));
			
			txtBilledNowAmount.setText(Utils.formatDouble(sumAmountBilledNow, RouteAssistantApp.getNoOfAmountDecimals()));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// currentAct is set only between onStart and onStop; closeKeyboard and the soft-input
		// setting use it.
		this.currentAct = this;
	}

	@Override
	protected void onStop() {
		this.currentAct = null;
		super.onStop();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restoring state calls onResume directly, without the superclass restore.
		onResume();
	}

	/**
	 * Requires the current route, stop and invoice to be loaded; IDs are taken from their original
	 * ids, and the status starts at 0.
	 */
	public TransactionDTO getNewTransactionDTO() {
		TransactionDTO trx = new TransactionDTO();
			trx.setRouteDto(currentRoute);
			trx.setRouteID(currentRoute.getOriginalRouteID());
			trx.setStopDto(currentStop);
			trx.setStopID(currentStop.getOriginal_id());
			trx.setStatus(0);
			trx.setInvoiceDTO(currentInvoice);
			trx.setInvoiceID(currentInvoice.getOriginal_id());
			trx.setMobileDeviceData(currentRoute.getMobileDeviceData());
			trx.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			trx.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(ABSDateUtils.getLocalDateTime()));
			
		return trx;
	}
	
	/**
	 * The reason filter depends on the line type (1–2, 7–9 or any other), with the sign passed
	 * through. The new adapter replaces the spinner's previous list.
	 */
	public void fillSpinnerReasonCode(int adjustmentSign) {
		if (this.currentInvoiceLine != null) {
			ArrayList<ReasonCodeDTO> listOfReasons = null;
			if (this.currentInvoiceLine.getLineType() >= 1 && this.currentInvoiceLine.getLineType() <= 2) {
				listOfReasons = (ArrayList<ReasonCodeDTO>) DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodeForAdjust(Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE, adjustmentSign);
            } else if(this.currentInvoiceLine.getLineType() >= 7 && this.currentInvoiceLine.getLineType() <= 9) {
				listOfReasons = (ArrayList<ReasonCodeDTO>) DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodeForAdjust(Boolean.TRUE, Boolean.FALSE, null, null, adjustmentSign);
            } else {
				listOfReasons = (ArrayList<ReasonCodeDTO>) DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodeForAdjust(Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, adjustmentSign);
			}
			this.adapter = new ArrayAdapter<ReasonCodeDTO>(this, android.R.layout.simple_spinner_dropdown_item, listOfReasons);
			cmbReasonCode.setAdapter(this.adapter);
		}
	}

	private TransactionDTO getBillForLossAdjustmentTransactionFromList() {
		// Returns the first 703 transaction, or null when there is none.
		for(TransactionDTO transaction : lossReturnedAdjustmentTransactions){
			if(transaction.getType() == 703){
				return transaction;
			}
		}
		return null;
	}

	@Override
	public Object mapViewToObject() {
		// Returns null; saving is done in onOptionsItemSelected instead.
		return null;
	}
}
