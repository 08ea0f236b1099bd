/*
 * Lets the user credit a wearer's whole prebilled amount on the current invoice. The screen shows
 * the wearer's summarized prebilled and to-be-credited amounts and takes a reason code from a
 * spinner. On save it writes one 701/702 adjustment transaction per invoice line of that wearer.
 * onCreate reads the wearer number and invoice id from the intent. onResume then loads the stop,
 * route and invoice that transaction creation later dereferences. Each line reuses fields such as
 * currentTransaction and the loss/damage transactions, so one line's steps must finish before the
 * next line starts.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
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
import abs.ra.util.Utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class WearerFullCreditActivity extends Activity {

	public static final String TAG = WearerFullCreditActivity.class.getName();
	private TextView txtWearerName;
	private TextView txtWearerNumber;
	private TextView txtPrebilledAmount;
	private TextView txtToBeCreditedAmount;
	private Spinner spReasonCode;
	private ArrayAdapter<ReasonCodeDTO> reasonCodeAdapater;
	/**
	 * Both ids come from intent extras in initViewsAndData. If an extra is missing, the id stays 0
	 * and is still used by the queries in refreshData.
	 */
	private long wearerNumber;
	private long invoiceID;
	/**
	 * First row of the wearer's summarized lines, used only to fill the header views.
	 */
	private InvoiceLineDTO summarizedInvoiceLinePerWearer;
	private StopDTO currentStop;
	private RouteDTO currentRoute;
	private InvoiceDTO currentInvoice;
	private ReasonCodeDTO adjustReason;
	private boolean hasModuleVertexTax;
	/**
	 * Holds the transaction for the invoice line being credited. creditInvoiceLine sets it, and
	 * the Callable, fillAdjustmentTransactionWithDetails and recalculateAutoReplacementLine read
	 * it, so it is only valid during one line's processing.
	 */
	private TransactionDTO currentTransaction;
	/**
	 * Lines looped over on save. It is reloaded on every resume, so the list reflects the database
	 * at the time the screen was last shown.
	 */
	private List<InvoiceLineDTO> wearerInvoiceLines;

	/**
	 * Rebuilt per line by computeLossReturnedAdjustmentTransactions from the 703/704 transactions
	 * plus any 705 damage transaction. Both single-transaction fields below are reset to null
	 * first, so a previous line's values never carry over.
	 */
	private List<TransactionDTO> lossReturnedAdjustmentTransactions;
	private TransactionDTO billForLossAdjustmentTransaction;
	private TransactionDTO billDamageAdjustmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wearer_full_credit);
		initViewsAndData();
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	/**
	 * Runs on every resume, so the header and line list are reloaded after returning from another
	 * screen. The stop, route and invoice loaded here must be non-null before save, because
	 * createNewTransaction dereferences them.
	 */
	private void refreshData() {
		currentStop = DatabaseHelper.getInstance().getStopDbMgr()
				.queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr()
				.queryForId(RouteAssistantApp.getCurrentRouteID());
		currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr()
				.queryForId(RouteAssistantApp.getCurrentInvoiceID());
		int i_no_of_amount_decimals = RouteAssistantApp
				.getNoOfAmountDecimals();

		// Expects at least one summarized row for this invoice and wearer; get(0) on an empty list
		// throws IndexOutOfBoundsException.
		summarizedInvoiceLinePerWearer = (InvoiceLineDTO) DatabaseHelper.getInstance()
				.getInvoiceLineDbMgr()
				.getAllWearerSummarizedInvoices(invoiceID, wearerNumber).get(0);
		wearerInvoiceLines = DatabaseHelper.getInstance().getInvoiceLineDbMgr()
				.getAllLinesPerWearer(wearerNumber);
		txtWearerNumber
				.setText(String.valueOf(summarizedInvoiceLinePerWearer
						.getWearerNumber()));
		txtWearerName.setText(String.valueOf(summarizedInvoiceLinePerWearer
				.getWearerName()));
		txtPrebilledAmount.setText(Utils.formatDouble(
				summarizedInvoiceLinePerWearer.getPrebilledAmt(),
				i_no_of_amount_decimals));
		// The credited amount is the prebilled amount plus the wearer's extra adjustment. For
		// example, 12.00 + 1.50 with 2 decimals shows 13.50.
		txtToBeCreditedAmount.setText(Utils.formatDouble(
				summarizedInvoiceLinePerWearer.getPrebilledAmt()
						+ summarizedInvoiceLinePerWearer.getWearerExtraAdjustment(),
				i_no_of_amount_decimals));
	}

	private void initListeners() {
		spReasonCode
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Keeps the chosen reason for the save check and for every transaction
						// written. It stays null until the spinner reports a selection, for
						// example when no reason codes were loaded.
						adjustReason = (ReasonCodeDTO) spReasonCode
								.getItemAtPosition(position);
					}
				});
	}

	private void initViewsAndData() {
		txtWearerNumber = (TextView) findViewById(R.id.txtWearerNumber);
		txtWearerName = (TextView) findViewById(R.id.txtWearerName);
		txtPrebilledAmount = (TextView) findViewById(R.id.txtPrebilledAmount);
		txtToBeCreditedAmount = (TextView) findViewById(R.id.txtToBeCreditedAmount);
		spReasonCode = (Spinner) findViewById(R.id.spReasonCode);

		// get the reason codes available for adjustment type 701
		List<ReasonCodeDTO> listOfReasonCode = DatabaseHelper
				.getInstance()
				.getAdjustmentReasonDBManager()
				.getAllReasonCodeForAdjust(true, false, false, false,
						701);

		reasonCodeAdapater = new ArrayAdapter<ReasonCodeDTO>(this,
				android.R.layout.simple_spinner_dropdown_item,
				listOfReasonCode);
		spReasonCode.setAdapter(reasonCodeAdapater);

		// Extras are read as Serializable and cast to Long, so the caller must put boxed Long
		// values under these exact keys.
		if (getIntent().hasExtra("wearerNumber")) {
			wearerNumber = ((Long) getIntent()
					.getSerializableExtra("wearerNumber")).longValue();
		}
		if (getIntent().hasExtra("invoice_id")) {
			invoiceID = ((Long) getIntent().getSerializableExtra("invoice_id"))
					.longValue();
		}
		// When the VERTEXTAX module is present, each adjustment also records new and old tax in
		// double6 and double7.
		hasModuleVertexTax = RouteAssistantApp.hasModule("VERTEXTAX");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_wearer_full_credit_menu,
				menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// A missing reason returns true to consume the click and keeps the screen open. Otherwise
		// every line is credited and the activity finishes, even if a line's database work failed
		// and was only logged.
		if (item.getItemId() == R.id.action_save) {

			// check first if there is a reason code available
			if (adjustReason == null) {
				CustomToast.showLong(this,
						R.string.msgWearerFullCreditReasonNotAvailable);
			    return true;
			}
			
			creditAllInvoiceLines();

			finish();

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * entire loop for all invoice lines
	 */
	public void creditAllInvoiceLines() {
		// Lines are handled one at a time because each call overwrites the shared transaction
		// fields.
		for (InvoiceLineDTO invLine : wearerInvoiceLines) {
			creditInvoiceLine(invLine);
		}
	}

	/**
	 * deal per invoice line with adjustment
	 */
	public void creditInvoiceLine(final InvoiceLineDTO invoiceLineDTO) {

		// get existing transaction for the invoiceID and invoice line id
		TransactionDTO invoiceLineTransaction = DatabaseHelper.getInstance()
				.getTransactionDBManager()
				.getInvoiceLineTransactionByTypes(invoiceLineDTO.getInvoice().getId(),
						invoiceLineDTO.getId(),
						701,
						702);

		// An existing 701 or 702 transaction for this line is reused and overwritten, so a second
		// save replaces the earlier adjustment instead of adding another. Its old amount, or 0
		// when none exists, is passed to recalculateInvoice as the previous adjustment.
		currentTransaction = invoiceLineTransaction;
		final double i_oldAdjAmount = invoiceLineTransaction != null ? invoiceLineTransaction.getDouble1(): 0;

		// A full credit negates the prebilled quantity. For example, 3 pieces at 2.50 with 2
		// decimals give quantity -3 and amount -7.50.
		long i_adjQty = -invoiceLineDTO.getPrebilledQty();
		double i_adjAmt = 0;

		// create the transaction for invoiceline
		if (currentTransaction == null) {
			currentTransaction = createNewTransaction();
			currentTransaction.setInvoiceLineDTO(invoiceLineDTO);
			currentTransaction.setInvoiceLineID(invoiceLineDTO.getOriginal_id());
		}

		computeLossReturnedAdjustmentTransactions();

		currentTransaction.setReasonCodeDTO(adjustReason);
		currentTransaction.setLong1(i_adjQty); // adjusted qty

		currentTransaction.setDouble1(i_adjAmt); // adjusted amt

		// With zero price or zero quantity the amount stays 0.0 and no tax fields are set.
		if (invoiceLineDTO.getPrice() * i_adjQty != 0) {
			
			//if activated also in the Module table, add the default values for vertex tax
			if (hasModuleVertexTax){
				// New tax uses prebilled plus adjusted quantity, which is 0 here, so the new tax
				// is always 0 and double7 keeps the line's old total tax.
				currentTransaction.setDouble6(Utils.round(((invoiceLineDTO.getPrebilledQty() + i_adjQty) * invoiceLineDTO.getPrice() * invoiceLineDTO.getTaxPercentage()), RouteAssistantApp.getNoOfAmountDecimals())); //Tax on new Qty (Old Qty + Adj. Qty)
				currentTransaction.setDouble7(invoiceLineDTO.getTotalTax());//Old Tax
			}
			
			i_adjAmt = (i_adjQty * invoiceLineDTO.getPrice());
			i_adjAmt = Utils.round(i_adjAmt, RouteAssistantApp.getNoOfAmountDecimals());
			currentTransaction.setDouble1(i_adjAmt);
		} else {
			currentTransaction.setDouble1(0.0);
		}

		currentTransaction.setLong2(0L);

		currentTransaction.setMobileDeviceData(DatabaseHelper.getInstance()
				.getMobileDeviceDataDbManager()
				.queryForId(RouteAssistantApp.getCurrentMobileDeviceID()));
		currentTransaction.setCreationTimestamp(ABSDateUtils
				.getLocalDateTimeLong());
		// With a positive price and quantity the amount is negative, so full credits are stored as
		// type 701; only a positive amount gives 702.
		currentTransaction.setType((currentTransaction.getDouble1() > 0) ? 702 : 701);
		
		// reset status -1 to 0
		if (currentTransaction.getStatus() == -1)
			currentTransaction
					.setStatus(0);

		// All writes for one line commit or roll back together. An exception is logged and
		// swallowed, so the loop continues with the next line.
		try {
			TransactionManager
					.callInTransaction(DatabaseHelper.getInstance()
							.getConnectionSource(),
							new Callable<Void>() {
								@Override
								public Void call() {
									
									// A 705 damage transaction takes precedence over a 703
									// bill-for-loss one as the source of the strings and wearer
									// references copied onto this transaction.
									if(billDamageAdjustmentTransaction != null)
										fillAdjustmentTransactionWithDetails(billDamageAdjustmentTransaction);
									else 
										if (billForLossAdjustmentTransaction != null)
											fillAdjustmentTransactionWithDetails(billForLossAdjustmentTransaction);
										
									DatabaseHelper
											.getInstance()
											.getTransactionDBManager()
											.createOrUpdate(
													currentTransaction);
									
									// Lines of type 8 are only stored. Invoice recalculation, the
									// auto-replacement update and the wearer inventory update are
									// skipped for them.
									if(currentTransaction.getInvoiceLineDTO().getLineType() != 8){
										final InvoiceLineAdjustmentProcess invoiceLineAdjustmentProcess = new InvoiceLineAdjustmentProcess();
										invoiceLineAdjustmentProcess
												.setValues(currentInvoice,
														invoiceLineDTO,
														currentRoute,
														currentStop);
										invoiceLineAdjustmentProcess.recalculateInvoice(
												currentTransaction,
												i_oldAdjAmount, true, false);

										recalculateAutoReplacementLine(invoiceLineAdjustmentProcess, invoiceLineDTO);

										// Long1 is the negated prebilled quantity, so for type 9
										// lines the quantity to be returned becomes prebilled +
										// (-prebilled) = 0.
										updateWIQtyToBeReturned(currentTransaction.getLong1().intValue(), invoiceLineDTO);

									}
									
									return null;
								}
							});
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
	}

	/**
	 * This runs only for lines with source method 4 on invoices whose type is not 2. The
	 * auto-replacement line's transaction is resized to match the credited source line, and the
	 * invoice is recalculated again.
	 */
	private void recalculateAutoReplacementLine(
			final InvoiceLineAdjustmentProcess invoiceLineAdjustmentProcess,
			final InvoiceLineDTO invoiceLineDTO) {

		// get the auto replacement invoice line
		if (currentInvoice.getInvoiceType() != 2
				&& invoiceLineDTO.getSrcMethod() == 4) {

			InvoiceLineDTO autoReplacementInvoiceLine = DatabaseHelper
					.getInstance().getInvoiceLineDbMgr()
					.getAutoReplacementInvoiceLine();

			if (autoReplacementInvoiceLine != null) {

				// create adjustment
				TransactionDTO autoReplacementTrans = null;

				// get transaction for auto replacement line
				autoReplacementTrans = DatabaseHelper.getInstance()
						.getTransactionDBManager()
						.getInvoiceLineTransactionByTypes(
								RouteAssistantApp.getCurrentInvoiceID(),
								autoReplacementInvoiceLine.getId(),
								701,
								702);

				double oldAutoReplAmount = autoReplacementTrans != null && autoReplacementTrans.getDouble1() != null ? autoReplacementTrans.getDouble1() : 0;

				// create if not present
				if (autoReplacementTrans == null) {
					autoReplacementTrans = createNewTransaction();
					autoReplacementTrans
							.setInvoiceLineDTO(autoReplacementInvoiceLine);
					autoReplacementTrans
							.setInvoiceLineID(autoReplacementInvoiceLine
									.getOriginal_id());
				}

				// recalculate quantity

				long roundUpQty = Utils.roundUpAutoReplQty((invoiceLineDTO.getPrebilledQty() + currentTransaction
						.getLong1()) *
						invoiceLineDTO.getSrcPercentage() // = srcQty *
											// percentage
						/ 100.0);

				// amount field
				double roundedAmount = Utils.round((roundUpQty - autoReplacementInvoiceLine.getPrebilledQty()) * autoReplacementInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals());

				// set the auto replacement qty and amount fields
				autoReplacementTrans.setLong1(roundUpQty
						- autoReplacementInvoiceLine.getPrebilledQty()); // adjusted
																			// qty
				autoReplacementTrans.setDouble1(roundedAmount); // adjusted amt
				
				//if activated also in the Module table, add the default values for vertex tax
				if (hasModuleVertexTax){
					// The tax base here is the adjustment amount plus the replacement line's
					// prebilled amount, so it is the line's total after the change.
					autoReplacementTrans.setDouble6(Utils.round(((roundUpQty - autoReplacementInvoiceLine.getPrebilledQty()) * autoReplacementInvoiceLine.getPrice() + autoReplacementInvoiceLine.getPrebilledAmt()) * autoReplacementInvoiceLine.getTaxPercentage(), RouteAssistantApp.getNoOfAmountDecimals())); //Tax on new Qty (New Qty Calculated for AutoRepl. Line)
					autoReplacementTrans.setDouble7(autoReplacementInvoiceLine.getTotalTax());//Old Tax
				}
				
				autoReplacementTrans.setReasonCodeDTO(adjustReason);
				autoReplacementTrans.setMobileDeviceData(DatabaseHelper
						.getInstance().getMobileDeviceDataDbManager()
						.queryForId(RouteAssistantApp.getCurrentMobileDeviceID()));
				autoReplacementTrans.setCreationTimestamp(ABSDateUtils
						.getLocalDateTimeLong());
				autoReplacementTrans
						.setType((autoReplacementTrans.getDouble1() > 0) ? 702 : 701);

				// reset status -1 to 0
				if (autoReplacementTrans.getStatus() == -1)
					autoReplacementTrans
							.setStatus(0);

				DatabaseHelper.getInstance().getTransactionDBManager()
						.createOrUpdate(autoReplacementTrans);

				invoiceLineAdjustmentProcess.setValues(currentInvoice,
						invoiceLineDTO, currentRoute, currentStop);
				// The amount this transaction held before the update is passed as the old
				// adjustment amount, as in creditInvoiceLine.
				invoiceLineAdjustmentProcess.recalculateInvoice(
						autoReplacementTrans, oldAutoReplAmount, true, false);
			}

		}

	}

	/**
	 * The queries use the app's current invoice id and the invoice line of currentTransaction,
	 * which must be set before this is called.
	 */
	private void computeLossReturnedAdjustmentTransactions() {

		// get all transactions with transaction type 703 and 704
		billForLossAdjustmentTransaction = null;
		billDamageAdjustmentTransaction = null;
		
		lossReturnedAdjustmentTransactions = DatabaseHelper
				.getInstance()
				.getTransactionDBManager()
				.getInvoiceLineTransactionsByTypes(
						RouteAssistantApp.getCurrentInvoiceID(),
						currentTransaction.getInvoiceLineDTO().getId(),
						703, 704);

		// Only a non-null list is searched for a 703 entry. The 705 transaction is appended
		// afterwards, so the list exists whenever either kind was found.
		if (lossReturnedAdjustmentTransactions != null) {
			billForLossAdjustmentTransaction = getBillForLossAdjustmentTransactionFromList();
		}
		
		billDamageAdjustmentTransaction = DatabaseHelper.getInstance().
				getTransactionDBManager().
					getInvoiceLineTransactionByType(RouteAssistantApp.getCurrentInvoiceID(), 
							currentTransaction.getInvoiceLineDTO().getId(), 705);

		if(billDamageAdjustmentTransaction != null){
			if(lossReturnedAdjustmentTransactions == null)
				lossReturnedAdjustmentTransactions = new ArrayList<TransactionDTO>();
			
			lossReturnedAdjustmentTransactions.add(billDamageAdjustmentTransaction);
		}
			
		
	}
	
	/**
	 * Returns the first 703 in query order, or null when only 704 entries exist.
	 */
	private TransactionDTO getBillForLossAdjustmentTransactionFromList() {
		for (TransactionDTO transactionDTO : lossReturnedAdjustmentTransactions) {
			if(transactionDTO.getType() == 703)
				return transactionDTO;
		}
		
		return null;
	}
	
	/**
	 * Copies only the string fields and the wearer and wearer inventory references. Quantity,
	 * amount and type on currentTransaction are left as computed.
	 */
	private void  fillAdjustmentTransactionWithDetails(TransactionDTO billForLossAdjustmentTransactionParam){
		currentTransaction.setString1(billForLossAdjustmentTransactionParam.getString1());
		currentTransaction.setString2(billForLossAdjustmentTransactionParam.getString2());
		currentTransaction.setString3(billForLossAdjustmentTransactionParam.getString3());
		currentTransaction.setWearerDto(billForLossAdjustmentTransactionParam.getWearerDto());
		currentTransaction.setWearerID(billForLossAdjustmentTransactionParam.getWearerID());
		currentTransaction.setWearerInvDto(billForLossAdjustmentTransactionParam.getWearerInvDto());
		currentTransaction.setWearerInvID(billForLossAdjustmentTransactionParam.getWearerInvID());
	}

	protected void updateWIQtyToBeReturned(int difference, InvoiceLineDTO invoiceLineDTO) {

		if(invoiceLineDTO != null && invoiceLineDTO.getLineType() == 9){

			final WearerInventoryDTO wiDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(invoiceLineDTO.getWearerInventoryID());

			if(wiDTO != null){
				// The difference is added to the prebilled quantity, not to the current quantity
				// to be returned, so repeated saves give the same result. A missing inventory row
				// is skipped silently.
				wiDTO.setQtyToBeReturned(invoiceLineDTO.getPrebilledQty() + difference);
				
				DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wiDTO);
			}
		}
	}
	
	/**
	 * Builds an unsaved transaction with status 0. Route, stop and invoice ids use their original
	 * ids, the device comes from the route, and longDate1 is the current local time. Callers set
	 * the line, type and amounts.
	 */
	public TransactionDTO createNewTransaction() {

		TransactionDTO newInv = new TransactionDTO();

		newInv.setRouteDto(currentRoute);
		newInv.setRouteID(currentRoute.getOriginalRouteID());
		newInv.setStopDto(currentStop);
		newInv.setStopID(currentStop.getOriginal_id());
		newInv.setStatus(0);
		newInv.setInvoiceDTO(currentInvoice);
		newInv.setInvoiceID(currentInvoice.getOriginal_id());
		newInv.setMobileDeviceData(currentRoute.getMobileDeviceData());
		newInv.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		newInv.setLongDate1(ABSDateUtils
				.fromLocalDateTimeToLong(ABSDateUtils.getLocalDateTime()));

		return newInv;
	}

}
