/*
 * Runs the screen where the current invoice is settled. It loads the stop, route and invoice. It
 * shows the amount due, and optionally the total to pay and previous payments. It collects the
 * amount, payment method, check number, signer name and a drawn signature. On OK it writes a
 * type-700 transaction and marks the invoice settled, in one database transaction, before going
 * back to the invoice or stop screen. enableSignatureForm is the central gate: text watchers,
 * gesture and radio listeners call it again to decide whether the signature pad, Clear and OK can
 * be used. Confirmation of the collected amount follows the route's payment collection setting.
 * The shared yes/no callbacks are routed by the isFromConfirmCollected and
 * isFromOtherInvoicesMarked flags. onCreate binds views and data before it registers listeners,
 * and onResume then recomputes the amounts.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.emailinvoices.MarkOtherInvoicesActivity;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;
import abs.ra.fragment.PaymentCompletionDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.CustomerCode;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every QuestionYesNoDialog shown here reports back through actionYes and actionNo: cancel, amount
 * confirmation and the unmarked-other-invoices prompt.
 */
public class SettleActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

	private static final String DOT = ".";
	/**
	 * Request code passed to startActivityForResult in openMarkOtherInvoicesActivity and matched
	 * in onActivityResult.
	 */
	public static final int LAUNCH_MARK_OTHER_INVOICES = 1;
	/**
	 * Extra read in initViewsAndData and forwarded unchanged to InvoicesActivity by
	 * returnToScreen.
	 */
	public static final String PARAM_CALLED_FROM_BTN_SETTLED = "PARAM_CALLED_FROM_BTN_SETTLED";
	public static final String PARAM_SIGNATURE_REQUIRED = "PARAM_SIGNATURE_REQUIRED";

	GestureOverlayView gestureView;
	/**
	 * Null means the text now in the amount field has not been confirmed yet; actionYes sets it
	 * and the focus and editor handlers reset it when the text differs.
	 */
	private Double collectedAmountConfirmed;
	private boolean signatureRequired;
	private boolean isCalledFromBtnSettled;
	private InvoiceDTO currentInvoice;
	private StopDTO currentStop;
	private RouteDTO currentRoute;
	private boolean showPaymentBy;
	private boolean isCustomerAMM;
	TextView txtDate;
	TextView txtInvoiceNumber;
	TextView txtAmountValue;
	TextView txtPayThisAmount;
	TextView txtTotalToPayValue;
	TextView txtNextCreditCardPaymentInfo;
	private long nextCreditCardPaymentDate;
	TextView txtPreviousPaymentValue;
	TextView txtPleaseSignHere;
	TextView textSignedBy;
	RadioButton rbCreditCard;
	RadioButton rbCash;
	RadioButton rbCheck;
	EditText editCheck;
	EditText editSignedBy;
	EditText editAmountCollected;
	RadioGroup rgPayment;
	Button btnClear;
	Button btnOk;
	Button btnCancel;
	Button btnMarkOtherInvoices;
	/**
	 * Rounded prebilled amount plus total adjustment, forced to 0 when a full credit transaction
	 * exists for the invoice.
	 */
	double totalDueCurrentInvoice;
	String checkNumber, signedBy;
	/**
	 * Holds -1 when the amount field is empty or unparsable, so checks such as "> 0" and "> -1"
	 * can tell an empty field from a typed zero.
	 */
	double amountCollected;
	/**
	 * Toggled on every onTextChanged call so that only alternate events run the apply-payment
	 * check, including the event caused by restoring the old text.
	 */
	boolean flag;
	private boolean enableMarkOtherInvoices;
	private List<OpenInvoiceDTO> openInvoiceList;
	private int raShowTotalToPay;
	private boolean hasModuleUNFCUSTOM;
	private TransactionDTO transactionDTO;
	/**
	 * Set after the IME Done action so that the focus loss that follows does not run the
	 * confirmation a second time.
	 */
	private boolean isConfirmedFromEditor;
	private boolean existsFullCreditTrans;
	private boolean hasModuleVertexTax;
	private boolean markOtherInvoicesClicked;
	/**
	 * Type-752 transaction of this invoice, reloaded in refreshData; while non-null, edits to the
	 * amount are rejected by the text watcher.
	 */
	private TransactionDTO applyPaymentTransaction;
	private int raAutoUseCodOpenPayment;
	LinearLayout layoutPreviousPayment;
	LinearLayout layoutTotalToPay;
	private double previousPaymentValue;
	private boolean isFromConfirmCollected;
	/**
	 * Amount handed back by MarkOtherInvoicesActivity; when nonzero it replaces the field value on
	 * the next refresh.
	 */
	private double collectedAmountAfterOpeningMarkOtherInvoices;
	private boolean shouldShowMarkOtherInvoices;
	LinearLayout layoutPaymentType;
	private boolean isFromOtherInvoicesMarked;
	/**
	 * Last accepted amount, formatted, used to restore the field when an edit is rejected; an
	 * empty string when the field is empty.
	 */
	private String oldCashCollected;
	/**
	 * -1 means no amount has been typed for a COD invoice yet; otherwise the last typed COD
	 * amount, so a refresh does not overwrite it with the computed total.
	 */
	private double totalToPayCached=-1;


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_settle);

		// Views and data must be bound before initListeners, which registers handlers on those
		// same fields.
		initViewsAndData();
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Recomputed on every resume so that changes made in MarkOtherInvoicesActivity, such as
		// the returned amount, show up here.
		refreshData();
	}


	public void refreshData() {


		txtDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(this, ABSDateUtils.fromLongToLocalDate(currentInvoice.getInvoiceDate()).atStartOfDay(), false));
		txtInvoiceNumber.setText(currentInvoice.getInvoiceNumber() + " " + currentInvoice.getPaymentTypeDescription());
		
		// For example a prebilled amount of 100.00 with an adjustment of -5.25 gives 94.75 after
		// rounding to the configured decimals.
		totalDueCurrentInvoice = Utils.round(currentInvoice.getPrebilledAmount() + currentInvoice.getTotalAdjustment(), RouteAssistantApp.getNoOfAmountDecimals());
		totalDueCurrentInvoice = this.existsFullCreditTrans ? 0: totalDueCurrentInvoice;
		txtAmountValue.setText(Utils.formatDouble(totalDueCurrentInvoice, RouteAssistantApp.getNoOfAmountDecimals()));
		// Previous payments are loaded only when they are shown; otherwise 0, so the subtraction
		// in the total to pay changes nothing.
		previousPaymentValue= isToShowPreviousPayment()?DatabaseHelper.getInstance().getOpenInvoiceDBManager().getTotalPreviousPaymentValueAmounts():0.0;
		// txtPreviousPaymentValue is bound only under this same condition, so the guard keeps the
		// view from being used unbound.
		if(isToShowPreviousPayment()) {
			txtPreviousPaymentValue.setText(Utils.formatDouble(previousPaymentValue, RouteAssistantApp.getNoOfAmountDecimals()));
		}
		// Runs after previousPaymentValue is set, because the total to pay subtracts it.
		refreshEditAmounts();
		// The flag is reset before the apply-payment transaction is reloaded, so the next text
		// change is again checked against it.
		if(enableMarkOtherInvoices){
		this.flag=false;
		this.applyPaymentTransaction = DatabaseHelper.getInstance()
				.getTransactionDBManager()
				.getInvoiceTransactionByType(currentInvoice.getId(), 752);
		}
		
		// Re-evaluates the pad and OK button against the amounts just written.
		enableSignatureForm();
	}
	


	private void refreshEditAmounts() {
		// Order matters: the total to pay may fill the field first; a COD invoice with UNFCUSTOM
		// then clears it; an amount returned from other invoices wins over both; last,
		// amountCollected and oldCashCollected are synced to the result.
		refreshAmountsBasedOnRaShowTotalToPay();
		if(isCOD()  && hasModuleUNFCUSTOM )
			editAmountCollected.setText("");
		
		if(this.collectedAmountAfterOpeningMarkOtherInvoices!=0) {
			editAmountCollected.setText(Utils.formatDouble(collectedAmountAfterOpeningMarkOtherInvoices,RouteAssistantApp.getNoOfAmountDecimals()));
		}
		updateCashCollected();
		
	}

	private void refreshAmountsBasedOnRaShowTotalToPay() {
		// The total-to-pay views are bound only when RASHOWTOTALTOPAY is 1, so nothing else here
		// may run otherwise.
		if(this.raShowTotalToPay!=1)
			return;
	txtPayThisAmount.setText(getResources().getString(R.string.txtPayThisAmount));
	double totalToPay=0.0;
	// Charge invoices (payment type 2) keep a total of 0; others add open invoice totals and
	// subtract previous payments, e.g. 50 + 30 - 20 = 60.
	if(currentInvoice.getPaymentType() != 2) {
		totalToPay = totalDueCurrentInvoice + DatabaseHelper.getInstance().getOpenInvoiceDBManager().getTotalToPay()- previousPaymentValue;			
	}
	totalToPay = this.existsFullCreditTrans ? 0: totalToPay;
	txtTotalToPayValue.setText(Utils.formatDouble(totalToPay, RouteAssistantApp.getNoOfAmountDecimals()));
	// For COD the field shows the cached typed amount if one exists, else the computed total.
	if(isCOD()) 
		editAmountCollected.setText(Utils.formatDouble((this.totalToPayCached != -1)?this.totalToPayCached: totalToPay, RouteAssistantApp.getNoOfAmountDecimals()));
	}

	
	private boolean isToShowPreviousPayment() {
		
		// Previous payments apply only to invoice type 1 paid COD with RAAUTOUSECODOPENPAYMENT set
		// to 1; the null check allows calls before an invoice is loaded.
		return currentInvoice!= null && currentInvoice.getInvoiceType() == 1 &&
				isCOD()&&(this.raAutoUseCodOpenPayment==1);
	}

	public void initViewsAndData() {

		Bundle extras = this.getIntent().getExtras();
		// With no extras, both signatureRequired and isCalledFromBtnSettled stay false.
		if (extras != null) {
			this.signatureRequired = extras.getBoolean(PARAM_SIGNATURE_REQUIRED);
			this.isCalledFromBtnSettled = extras.getBoolean(PARAM_CALLED_FROM_BTN_SETTLED);
		}

		this.showPaymentBy = RouteAssistantApp.hasModule("PDAALLOWCASHPAYMENT");
		this.isCustomerAMM = CustomerCode.AMM.getCode().equals(RouteAssistantApp.getLaundryCode());
		this.raShowTotalToPay=RouteAssistantApp.getIntegerConfigurationValue("RASHOWTOTALTOPAY");
		this.raAutoUseCodOpenPayment=RouteAssistantApp.getIntegerConfigurationValue("RAAUTOUSECODOPENPAYMENT");
		this.hasModuleUNFCUSTOM = RouteAssistantApp.hasModule("UNFCUSTOM");
		enableMarkOtherInvoices =CustomerCode.CUS.getCode().equals(RouteAssistantApp.getLaundryCode())||hasModuleUNFCUSTOM;
		this.hasModuleVertexTax = RouteAssistantApp.hasModule("VERTEXTAX");
		
		if (currentStop == null) {
			this.currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		}

		if (currentRoute == null) {
			this.currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		}

		// -1 means no invoice was picked, so the stop's invoice is looked up; currentStop must
		// already be loaded here.
		if (RouteAssistantApp.getCurrentInvoiceID() == -1) {
			this.currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().getInvoicePerStop(currentStop.getId());
		} else {
			this.currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceID());
		}

		this.existsFullCreditTrans = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(currentInvoice.getId());
		btnClear = (Button) findViewById(R.id.btnSettleClear);
		btnOk = (Button) findViewById(R.id.btnSettleOk);
		btnCancel = (Button) findViewById(R.id.btnSettleCancel);

		gestureView = (GestureOverlayView) findViewById(R.id.signaturePad);

		txtDate = (TextView) findViewById(R.id.txtDate);
		txtInvoiceNumber = (TextView) findViewById(R.id.txtInvoiceNumber);
		txtAmountValue = (TextView) findViewById(R.id.txtAmountValue);
		// These views stay null unless the setting is 1; every later use must check
		// raShowTotalToPay first.
		if(this.raShowTotalToPay==1) {
			txtPayThisAmount=(TextView) findViewById(R.id.txtPayThisAmount);
			layoutTotalToPay = (LinearLayout) findViewById(R.id.layoutTotalToPay);
			layoutTotalToPay.setVisibility(View.VISIBLE);
			txtTotalToPayValue = (TextView) findViewById(R.id.txtTotalToPayValue);
		}
		// Safe to evaluate here because currentInvoice was loaded above.
		if( isToShowPreviousPayment()) {
			layoutPreviousPayment = (LinearLayout)findViewById(R.id.layoutPreviousPayment);
			layoutPreviousPayment.setVisibility(View.VISIBLE);
			txtPreviousPaymentValue= (TextView) findViewById(R.id.txtPreviousPaymentValue);
		}
		editAmountCollected = (EditText) findViewById(R.id.editSettleAmountCollected);
		editAmountCollected.setSelectAllOnFocus(true);
		editAmountCollected.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfAmountDecimals()) });

		editCheck = (EditText) findViewById(R.id.editSettleCheckNo);

		textSignedBy = (TextView) findViewById(R.id.txtSignedBy);

		txtPleaseSignHere = (TextView) findViewById(R.id.txtPleaseSignHere);

		editSignedBy = (EditText) findViewById(R.id.editSettleSignedBy);

		// -1 means no next credit card payment; only otherwise are the info line and the credit
		// card radio button bound and shown.
		nextCreditCardPaymentDate = currentStop.getNextCreditCardPayment();
		if (nextCreditCardPaymentDate != -1) {
			txtNextCreditCardPaymentInfo = (TextView) findViewById(R.id.txtNextCreditCardPaymentInfo);

			txtNextCreditCardPaymentInfo.setVisibility(View.VISIBLE);
			txtNextCreditCardPaymentInfo.setText(getResources().getString(R.string.nextCreditCardPaymentInfo) + "\n"
					+ getResources().getString(R.string.nextCreditCardPaymentInfo2) + " "
					+ ABSDateUtils.formatDateUsingDeviceSettings(this, ABSDateUtils.fromLongToLocalDate(nextCreditCardPaymentDate).atStartOfDay(), false));
		}
		
		this.layoutPaymentType=(LinearLayout) findViewById(R.id.layoutPaymentType);
		// Without this module rgPayment, rbCash, rbCheck and rbCreditCard stay null, so every use
		// of them is guarded by showPaymentBy.
		if (showPaymentBy) {

			rgPayment = (RadioGroup) findViewById(R.id.rgPaymentBy);

			if (nextCreditCardPaymentDate != -1) {
				rbCreditCard = (RadioButton) findViewById(R.id.rbSettleCreditCard);
				rbCreditCard.setVisibility(View.VISIBLE);
			}
			rbCash = (RadioButton) findViewById(R.id.rbSettleCash);
			rbCheck = (RadioButton) findViewById(R.id.rbSettleCheck);
		} else {
			this.layoutPaymentType.setVisibility(View.GONE);
		}
		
		if(this.enableMarkOtherInvoices) {
		
			btnMarkOtherInvoices = (Button) findViewById(R.id.btnMarkOtherInvoices);
			btnMarkOtherInvoices.setVisibility(View.VISIBLE);
		}

		//
		// Customer specific requirements
		//
		if (isCustomerAMM && signatureRequired) {
			
			// For AMM with a signature required, the keyboard starts hidden, which keeps the
			// signature pad uncovered.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		if (!signatureRequired) {
			textSignedBy.setVisibility(View.GONE);
			editSignedBy.setVisibility(View.GONE);
			gestureView.setVisibility(View.GONE);
			txtPleaseSignHere.setText(getResources().getString(R.string.txtNoSignatureRequired));
			btnClear.setVisibility(View.GONE);

		} else {
			textSignedBy.setVisibility(View.VISIBLE);
			editSignedBy.setVisibility(View.VISIBLE);
			gestureView.setVisibility(View.VISIBLE);
			txtPleaseSignHere.setText(getResources().getString(R.string.pleaseSignHere));
			btnClear.setVisibility(View.VISIBLE);
		}

		// Computed here as well because refreshData has not run yet and
		// updateTextForEditAmountCollected needs the value.
		totalDueCurrentInvoice = this.existsFullCreditTrans ? 0 : Utils.round(currentInvoice.getPrebilledAmount() + currentInvoice.getTotalAdjustment(), RouteAssistantApp.getNoOfAmountDecimals());
		updateTextForEditAmountCollected();
		
		editAmountCollected.selectAll();
		// The open invoice list is read once per creation; the Mark Other Invoices button stays
		// disabled while it is empty.
		this.openInvoiceList=DatabaseHelper.getInstance().getOpenInvoiceDBManager().getAllOpenInvoices(true);
		// Runs before initListeners, so checking a radio button here does not fire the radio
		// handlers.
		defaultValues();
	}

	private void updateTextForEditAmountCollected() {
		// Fills the field only when it is empty, so typed or restored text is kept.
		if(!isAmountCollectedEmpty())
			return;
		if(isCOD()  && hasModuleUNFCUSTOM ) {
			this.editAmountCollected.setText("");
			return;
		}
		// Charge invoices start at 0; COD invoices start at the due amount clamped at 0 (a due of
		// -3.50 shows 0.00); other payment types are left empty.
		if (currentInvoice.getPaymentType() == 2) {
			editAmountCollected.setText(Utils.formatDouble(0.0, RouteAssistantApp.getNoOfAmountDecimals()));
		}else if(isCOD()) 
		editAmountCollected.setText(Utils.formatDouble(totalDueCurrentInvoice>=0?totalDueCurrentInvoice:0, RouteAssistantApp.getNoOfAmountDecimals()));
	}

	private boolean isAmountCollectedEmpty() {
		
		return "".equals(this.editAmountCollected.getText().toString().trim());
	}

	private boolean isCOD() {
		
		return currentInvoice.getPaymentType() == 1;
	}
	
	private boolean isCharge() {
		
		return currentInvoice.getPaymentType() == 2;
	}

	public void defaultValues() {
		// Credit card is preselected when a next credit card payment date exists, otherwise cash;
		// in both cases the check number starts disabled.
		if (showPaymentBy) {
			if (nextCreditCardPaymentDate != -1) {
				rbCreditCard.setChecked(true);
			} else {
				rbCash.setChecked(true);
			}
			editCheck.setEnabled(false);
			editSignedBy.setEnabled(false);
		} else {
			editCheck.setEnabled(true);
			editSignedBy.setEnabled(false);
		}
		// When first called from initViewsAndData, amountCollected still holds its field default
		// of 0, so the button starts disabled until a text change re-evaluates it.
		if(enableMarkOtherInvoices)
		btnMarkOtherInvoices.setEnabled(isEnabledMarkOtherInvoices());
		

	}


	private boolean isEnabledMarkOtherInvoices() {
		// Enabled only when no previous payment was auto-applied, no apply-payment transactions
		// exist for other invoices, the amount is above 0 and open invoices exist.
		return !(this.raAutoUseCodOpenPayment==1&&previousPaymentValue!=0)&&
				!DatabaseHelper.getInstance().getTransactionDBManager().existsApplyPaymentTransactionsForOtherInvoices() &&
				this.amountCollected >0&&!openInvoiceList.isEmpty();
	}

	public void openMarkOtherInvoicesActivity(){
		Intent intent = new Intent(getApplicationContext(), MarkOtherInvoicesActivity.class);		
		// Text that is not a number is sent as 0.
		double collectedAmount = (Utils.isNumber(editAmountCollected.getText().toString())) ? Double
				.parseDouble(editAmountCollected.getText().toString()) : 0.0D;
		intent.putExtra("collectedAmount", collectedAmount);
		startActivityForResult(intent, LAUNCH_MARK_OTHER_INVOICES);
	}
	
	public void initListeners() {
		// The listener is registered only when the button was bound in initViewsAndData.
		if(this.enableMarkOtherInvoices)
		btnMarkOtherInvoices.setOnClickListener(v -> {
			checkAndOpenMarkOtherInvoicesActivity();
		});

		btnClear.setOnClickListener(v -> {
			GestureOverlayView gestureLib = (GestureOverlayView) findViewById(R.id.signaturePad);
			clearAction();

		});

		btnOk.setOnClickListener(v -> {
			// it is not necessary to check whether the amount is empty because
			// if the field is empty, the Ok button is disabled

			// it is necessary to check if the amount is empty just if payment
			// collected is check
			btnOk.setEnabled(false);
			// An existing type-700 transaction for this invoice means no new settlement
			// transaction is created further on.
			TransactionDTO transactionUsingOpenPayment = DatabaseHelper.getInstance()
					.getTransactionDBManager()
					.getInvoiceTransactionByType(currentInvoice.getId(), 700);
			// A check payment needs a nonzero amount; otherwise a toast is shown and the signature
			// is cleared, and OK stays off until enableSignatureForm re-enables it. rbCheck is
			// read only after showPaymentBy is checked, so it is never null there.
			if (showPaymentBy
					&& rbCheck.isChecked()
					&& (editAmountCollected.getText().toString().isEmpty() || (Double.parseDouble(editAmountCollected
							.getText().toString()) == 0))) {

				CustomToast.showLong(getApplicationContext(), R.string.msgCollectedAmount);
				editAmountCollected.requestFocus();
				clearAction();

			} else {
				settleRouteWithOrWithoutMarkOtherInvoices(transactionUsingOpenPayment);
			}

		});

		btnCancel.setOnClickListener(v -> {
			showCancelSignatureQuestion();
		});

		// there are two ways to leave edit Amount collected.
		// 1- By focus out
		// 2- By pressing Enter key
		editAmountCollected.setOnFocusChangeListener((v, hasFocus) -> {
			
			confirmCollectedAmountOnFocusChange(v, hasFocus);
		});

		editAmountCollected.setOnEditorActionListener((v, action, event) -> {
			
			return confirmCollectedAmountOnEditorAction(v, action, event);
		});	

		editAmountCollected.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {			
				// The red required hint on the check number follows whether the amount has text
				// while check entry is enabled.
				if ((s.length() > 0) && editCheck.isEnabled()) {
					editCheck.setHint(R.string.requiredFieldRed);
				} else {
					editCheck.setHint("");
				}
				if (flag) {// only every other change event is handled
					flag = false;
					return;
				}
				flag = true;

				// When an apply-payment transaction exists, the edit is refused and the previous
				// value is put back; that restore fires onTextChanged again and lands on the
				// skipped alternate event.
				if (enableMarkOtherInvoices && applyPaymentTransaction != null) {// There is a transaction equals
																					// to Apply Payment created by the
																					// user					
					showSimpleMessageDialog();
					editAmountCollected.setText(oldCashCollected);
				}					
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				enableSignatureForm();
				if(enableMarkOtherInvoices) {
				btnMarkOtherInvoices.setEnabled(isEnabledMarkOtherInvoices());				
				}
				// Only COD amounts are cached, so a later refresh keeps what was typed instead of
				// the computed total.
				if(!SettleActivity.this.editAmountCollected.getText().toString().isEmpty()&&isCOD()  ) {
				totalToPayCached=Double.parseDouble(editAmountCollected.getText().toString());	
				}
				

			}
		});

	
		editCheck.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
			}

			@Override
			public void afterTextChanged(Editable s) {
				enableSignatureForm();
			}
		});

		editSignedBy.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				enableSignatureForm();
			}
		});

		gestureView.addOnGestureListener(new GestureOverlayView.OnGestureListener() {

			@Override
			public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {

				// Stops parent views from taking over the touch stream while a stroke is being
				// drawn.
				gestureView.getParent().requestDisallowInterceptTouchEvent(true);
			}

			@Override
			public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {

				// Hands touch handling back to the parent once the stroke ends.
				gestureView.getParent().requestDisallowInterceptTouchEvent(false);
			}

			@Override
			public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
	

			}

			@Override
			public void onGesture(GestureOverlayView overlay, MotionEvent event) {

				// While the user signs, the amount collected and the payment method are locked;
				// the Clear button unlocks them again
				editAmountCollected.setEnabled(false);
				// Locking these while drawing keeps the signature tied to the amount and method
				// shown; clearAction unlocks them again.
				editCheck.setEnabled(false);
				if (showPaymentBy) {
					if (nextCreditCardPaymentDate != -1) {
						rbCreditCard.setEnabled(false);
					}
					rbCash.setEnabled(false);
					rbCheck.setEnabled(false);
				}

				enableSignatureForm();
			}
		});

		if (showPaymentBy) {
			if (nextCreditCardPaymentDate != -1) {

				// Credit card payment forces the amount to 0 and turns off check entry; without a
				// signature, OK can be used at once.
				rbCreditCard.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if (isChecked) {
						
						editAmountCollected.setText(Utils.formatDouble(0.0, RouteAssistantApp.getNoOfAmountDecimals()));
						editAmountCollected.setEnabled(false);
						editCheck.setText("");
						editCheck.setHint("");
						editCheck.setEnabled(false);
						if (signatureRequired) {
							gestureView.setEnabled(true);
						} else {
							btnOk.setEnabled(true);
						}
					}

				});
			}

			rbCash.setOnCheckedChangeListener((button, isChecked) -> {
				
				if (isChecked) {
			
					editCheck.setText("");
					editCheck.setHint("");
					editCheck.setEnabled(false);
					editAmountCollected.setEnabled(true);
					editAmountCollected.requestFocus();
					

					// OK or the pad is enabled only when an amount is present.
					if(!isAmountCollectedEmpty()) {
					if (signatureRequired) {
						gestureView.setEnabled(true);
					} else {
						btnOk.setEnabled(true);
					}
				  }
				}
			});

			// Choosing check unlocks both fields, marks the check number as required and re-runs
			// the gate.
			rbCheck.setOnCheckedChangeListener( (buttonView, isChecked)-> {
				
				if (isChecked) {
					editAmountCollected.setEnabled(true);
					editCheck.setEnabled(true);
					editCheck.setHint(R.string.requiredFieldRed);
					editCheck.requestFocus();
				
					enableSignatureForm();
				}
			});
		}

		gestureView.setOnClickListener(v -> {
			enableSignatureForm();
		});

	}

	private void checkAndOpenMarkOtherInvoicesActivity() {
		// Both flags are set before confirming. confirmCollectedAmountAction clears
		// shouldShowMarkOtherInvoices when it opens a dialog, so the activity opens only when the
		// amount is already confirmed or needs no dialog.
		this.setShouldShowMarkOtherInvoices(true);
		setMarkOtherInvoicesClicked(true);
		confirmCollectedAmountAction();
		if(isShouldShowMarkOtherInvoices())
		openMarkOtherInvoicesActivity();
		
	}

	private void settleRouteWithOrWithoutMarkOtherInvoices(TransactionDTO transactionUsingOpenPayment) {
		TransactionDTO transactionDebit = DatabaseHelper.getInstance()
				.getTransactionDBManager()
				.getInvoiceTransactionByType(currentInvoice.getId(), 752);
		// The prompt about unmarked other invoices appears for charge invoices when the Mark Other
		// Invoices button is enabled and there is no type-752 transaction. A Yes creates the
		// settlement only when no type-700 transaction exists; otherwise actionYes takes its
		// cancel path.
		if(this.btnMarkOtherInvoices!=null&&this.btnMarkOtherInvoices.isEnabled()&&isCharge()&&transactionDebit==null ) {
			this.isFromOtherInvoicesMarked=!(transactionUsingOpenPayment!=null);
			FragmentManager fm = getFragmentManager();
			Bundle params = new Bundle();
			QuestionYesNoDialog questionYesNoDialog=new QuestionYesNoDialog();
			questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
			questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
			params.putString("PARAM_TITLE", getResources().getString(R.string.titleInfo));
			params.putString("PARAM_MESSAGE", getResources().getString(R.string.msgOtherInvoicesNotMarkedForPayment));
			questionYesNoDialog.setArguments(params);
			questionYesNoDialog.show(fm, "");
		
	}else {
		// The settlement is written only once: if a type-700 transaction exists, the screen just
		// navigates away.
		if(transactionUsingOpenPayment==null) {
			createSettlementTransaction();
			// A null transactionDTO signals that createSettlementTransaction failed; an error is
			// shown and OK is enabled again for a retry.
			if (transactionDTO == null) {
				Utils.showSimpleMessageDialog(this, R.string.CODE_UNEXPECTED, null);
				btnOk.setEnabled(true);
				return;
			}
		}
		returnToScreen();
		finish();	
	}
	}


	private void confirmCollectedAmountOnFocusChange(View v, boolean hasFocus) {
		// Empty text and a lone "." are ignored. If the text differs from the confirmed value, the
		// confirmation is reset so the dialog shows again: with 20.0 confirmed, "20" is equal and
		// keeps it, "25" resets it.
		if ((!hasFocus) && !isConfirmedFromEditor&&(!"".equals(this.editAmountCollected.getText().toString().trim()))&&(!".".equals(this.editAmountCollected.getText().toString().trim()))) {
			if(!Double.valueOf(this.editAmountCollected.getText().toString()).equals(getCollectedAmountConfirmed()))
				setCollectedAmountConfirmed(null);	
			confirmCollectedAmountAction();
		}else
			isConfirmedFromEditor = false;// This flag is used to call confirmCollectedAmountAction just once.
		
	}

	private boolean confirmCollectedAmountOnEditorAction(TextView v, int action, KeyEvent event) {
		// The Done action is always consumed, even when the field is empty, and it sets the flag
		// that the following focus loss checks.
		if ((action == EditorInfo.IME_ACTION_DONE)) {
			if ((!Utils.isEmptyString(this.editAmountCollected.getText().toString()))&&(!".".equals(this.editAmountCollected.getText().toString()))) {
				if(!Double.valueOf(this.editAmountCollected.getText().toString()).equals(getCollectedAmountConfirmed()))
					setCollectedAmountConfirmed(null);
				confirmCollectedAmountAction();
			}
			isConfirmedFromEditor=true;
			return true;
		}
		return false;
	}

	private void confirmCollectedAmountAction() {
		
		// An amount already confirmed is not asked about again.
		if(getCollectedAmountConfirmed()!=null) {
			return;
		}
	    // Setting 0 only syncs the amount, except for COD invoices with UNFCUSTOM, which reach
	    // neither dialog branch and so do nothing here.
	    if( (this.currentRoute.getPaymentCollectionConf()==0)&&(!isCOD()  || !hasModuleUNFCUSTOM )){
	    	updateCashCollected();
			return;
		}
		if (this.currentRoute.getPaymentCollectionConf() == 1) {
			// Marks that the coming yes/no answer belongs to the amount confirmation, which
			// actionYes and actionNo check first.
			this.isFromConfirmCollected=true;
			setShouldShowMarkOtherInvoices(false);
			FragmentManager fm = getFragmentManager();
			Bundle params = new Bundle();
			QuestionYesNoDialog questionYesNoDialog=new QuestionYesNoDialog();
			questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
			questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
			
			
			
			
			// Amounts are compared as formatted strings, so rounding differences vanish; for
			// example 45 and 45.00 both format to the same text at two decimals.
			String amountToCollectFormated = Utils.formatDouble(getAmountToCollect(), RouteAssistantApp.getNoOfAmountDecimals());
			String collectedAmount= Utils.formatDouble(Double.valueOf(editAmountCollected.getText().toString().trim()), RouteAssistantApp.getNoOfAmountDecimals());
			// Charge invoices always get the informational same-amount message; for other types
			// amountCollected > -1 excludes an empty field before the strings are compared.
			if (isCharge()) {
				params.putString("PARAM_TITLE", getResources().getString(R.string.titleInfo));
				String message = getResources().getString(R.string.msgSameCollectedAmount,collectedAmount );
				params.putString("PARAM_MESSAGE", message);
			
			}else	if ((amountCollected > -1) && (amountToCollectFormated.equals(collectedAmount))) {
				params.putString("PARAM_TITLE", getResources().getString(R.string.titleInfo));
				params.putString("PARAM_MESSAGE", getResources().getString(R.string.msgSameCollectedAmount,collectedAmount));
			} else {
				params.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
				params.putString("PARAM_MESSAGE", getResources().getString(R.string.msgDifferentCollectedAmount, collectedAmount,amountToCollectFormated));
					
			}

			questionYesNoDialog.setArguments(params);
			questionYesNoDialog.show(fm, getResources().getString(R.string.titleConfirmCollectedAmount));
		}
		// Setting 2 opens the payment completion dialog, except for a charge invoice with a
		// collected amount of exactly 0.
		if ((this.currentRoute.getPaymentCollectionConf() == 2)&&!(isCharge()&&amountCollected==0)) {
			setShouldShowMarkOtherInvoices(false);
			FragmentManager fm = getFragmentManager();
			PaymentCompletionDialog paymentCompletionDialog = new PaymentCompletionDialog();
			Bundle params = new Bundle();
			params.putString("PARAM_TITLE", this.getString(R.string.txtPaymentVerification));
			params.putString("COLLECTED_AMOUNT", this.editAmountCollected.getText().toString());

			// place the dialog below the amount collected layout
			View viewLayout = findViewById(R.id.layoutAmountCollected);
			
			// The dialog's vertical position is 10 pixels below the bottom of the amount layout.
			params.putInt("POSITION_RELATIVE_TO_COMPONENT_VERTICAL", viewLayout.getBottom() + 10);
			paymentCompletionDialog.setArguments(params);
			paymentCompletionDialog.show(fm, "");
		}
	}

	private void updateCashCollected() {
		if (isAmountCollectedEmpty()) {
			// -1 and an empty string mark an empty field for the checks elsewhere.
			amountCollected = -1;
			oldCashCollected = "";
			return;
		}
		amountCollected = Double.parseDouble(editAmountCollected.getText().toString().trim());
		this.oldCashCollected= Utils.formatDouble(amountCollected, RouteAssistantApp.getNoOfAmountDecimals());			
	}

	private void clearAction() {
		// Clearing the signature also unlocks the amount and the payment method that onGesture
		// locked.
		gestureView.clear(false);
		editSignedBy.setEnabled(false);
		if (!"".equals(editSignedBy.getText().toString().trim())) {
			editSignedBy.setText("");
		}
			editAmountCollected.setEnabled(true);
			if (showPaymentBy) {
				if (nextCreditCardPaymentDate != -1) {
					rbCreditCard.setEnabled(true);
					// A checked credit card keeps the amount locked at its forced 0.
					if(rbCreditCard.isChecked())
						editAmountCollected.setEnabled(false);
				}
				rbCheck.setEnabled(true);
				rbCash.setEnabled(true);
				if (rbCheck.isChecked()) {
					editCheck.setEnabled(true);
					editCheck.setHint(R.string.requiredFieldRed);
				}
			} else {
				editCheck.setEnabled(true);
			}
	}


	/**
	 * This method enable or disable the OK button depending on if an signature
	 * have been set by the operator.
	 */
	public void enableSignatureForm() {

		boolean enable = false;
		
		try {
			// Unparsable text yields -1, the same value used for an empty field.
			amountCollected = Double.parseDouble(editAmountCollected.getText().toString().trim());
		} catch (Exception e) {
			amountCollected = -1;
		}
		
		checkNumber = editCheck.getText().toString().trim();
		signedBy = editSignedBy.getText().toString().trim();
		boolean empty = false;
		
		gestureView.setDrawingCacheEnabled(true);
		if (signatureRequired) {
			GestureStroke gestStroke;
			ArrayList<GestureStroke> strokes;
			// the signature is empty until a stroke with some length is found
			empty = true;
		
			if (gestureView.getGesture() != null && gestureView.getGesture().getStrokes() != null) {
				strokes = gestureView.getGesture().getStrokes();
				
				if (strokes.size() > 0)
					for (Iterator<GestureStroke> iter = strokes.iterator(); iter.hasNext();) {
						gestStroke = iter.next();
						
						if (gestStroke.length > 0) {
							empty = false;
							break;
						}
					}
			}
		}

		// Here true means the form is blocked. This first step is true only with no full payment
		// on delivery, no payment-by choice and an amount of 0 or less.
		enable = (currentStop.isFullPaymentOnDelivery()||showPaymentBy||amountCollected > 0)? false:true;
		
		// Blocks for an amount below the due under full payment on delivery, or a blank check
		// number when check is chosen or payment-by is hidden, but only if the first step was
		// false. Example without payment-by: an amount of 0.00 with a blank check is not blocked,
		// but 10 with a blank check is.
		enable = (!enable && ((currentStop.isFullPaymentOnDelivery() && (amountCollected < totalDueCurrentInvoice))||			
					( ( showPaymentBy && rbCheck.isChecked()) || !showPaymentBy ) &&
					checkNumber.length() <= 0));
		
		// Under full payment on delivery, an amount below the displayed amount to collect also
		// blocks.
		enable = (enable || ((currentStop.isFullPaymentOnDelivery()&&(Double.compare(amountCollected, getAmountToCollect()) < 0))));
		
		// An empty field always blocks.
		enable =( enable || (isAmountCollectedEmpty()));
			
		
		// A blocked form disables OK, Clear and the pad, and discards any drawn signature and
		// signer name.
		if (enable) {
			btnClear.setEnabled(false);
			btnOk.setEnabled(false);
			gestureView.setEnabled(false);
			gestureView.clear(false);
			editSignedBy.setEnabled(false);
			if (!signedBy.equals("")) {
				editSignedBy.setText("");
			}
		} else if (!gestureView.isEnabled() && empty) {
			gestureView.setEnabled(true);

		} else if (gestureView.getGesture() == null) {
			if (!signedBy.equals("")) {
				editSignedBy.setText("");
			}
			if (!signatureRequired) 
				btnOk.setEnabled(true);
			else if(signatureRequired) {
				if(signedBy == null || signedBy.equals("") || empty)
					btnOk.setEnabled(false);
				else
					btnOk.setEnabled(true);
			}else
				btnOk.setEnabled(false);

		} else {
			// Once a stroke exists, the signer name and Clear are unlocked; with a signature
			// required, OK also needs a non-blank signer name.
			editSignedBy.setEnabled(true);
			btnClear.setEnabled(true);

			if (!signatureRequired){
				btnOk.setEnabled(true);				
			}else if(signatureRequired) {
				if(signedBy == null || signedBy.equals("") || empty)
					btnOk.setEnabled(false);
				else
					btnOk.setEnabled(true);
			}else
				btnOk.setEnabled(false);
		}

	}

	
	

	private Double getAmountToCollect() {
		Double amountToCollect;
		try {
			// Reads the displayed text rather than a field: the total to pay when RASHOWTOTALTOPAY
			// is 1, else the invoice amount; text that does not parse gives -1.
			String amountText=(raShowTotalToPay==1)?txtTotalToPayValue.getText().toString():txtAmountValue.getText().toString();
			amountToCollect = Double.valueOf(amountText.trim());
		} catch (Exception e) {
			amountToCollect = Double.valueOf(-1);
		}

		return amountToCollect;
	}


	private void createSettlementTransaction() {
		try {
			gestureView.setDrawingCacheEnabled(true);
			Bitmap bitmap;
			byte[] byteArray=null;
			// The signature image is captured only when a signature is required and the drawing
			// cache exists; it is scaled to 235 by 71 and stored as PNG.
			if(gestureView.getDrawingCache()!=null&&signatureRequired) {
				bitmap = Bitmap.createScaledBitmap(gestureView.getDrawingCache(), 235, 71, false);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, stream);
				byteArray = stream.toByteArray();
			}

		
			transactionDTO=new TransactionDTO();
			transactionDTO.setType(700);
			transactionDTO.setStatus(0);
			transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			transactionDTO.setInvoiceID(currentInvoice.getOriginal_id());
			transactionDTO.setInvoiceDTO(currentInvoice);
			transactionDTO.setStopID(currentStop.getOriginal_id());
			transactionDTO.setStopDto(currentStop);
			transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
			transactionDTO.setRouteDto(currentRoute);
			// With VERTEXTAX the due amount goes in double6, otherwise in double1.
			if(hasModuleVertexTax) {
				transactionDTO.setDouble6(Utils.round(totalDueCurrentInvoice,RouteAssistantApp.getNoOfAmountDecimals()));
			}else {
				transactionDTO.setDouble1(Utils.round(totalDueCurrentInvoice,RouteAssistantApp.getNoOfAmountDecimals()));
			}
			// An empty or negative amount, held as -1, is stored as 0.
			transactionDTO.setDouble2(amountCollected > 0 ? amountCollected : 0);
			transactionDTO.setString1(currentInvoice.getPaymentTypeDescription());
			// A blank check number is stored as null rather than an empty string.
			checkNumber = ((checkNumber == null || checkNumber.equals("")) ? null : checkNumber);
			transactionDTO.setString2(checkNumber);
			transactionDTO.setString3(signedBy);
			transactionDTO.setLongDate1(currentInvoice.getInvoiceDate());
			// The previous payment applied is capped at the due amount: 30 previous against 20 due
			// stores 20.
			if((this.raAutoUseCodOpenPayment==1))
				transactionDTO.setDouble3((previousPaymentValue>=totalDueCurrentInvoice)?totalDueCurrentInvoice:previousPaymentValue);
			
			if(byteArray!=null)
				transactionDTO.setImageSignature(byteArray);

			// Call method below to perform the needed database transactions within the same context
			try {
				// ORMLite's callInTransaction commits the transaction row and the invoice status
				// update together, or rolls both back if the callable throws.
				TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {

								DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);

								// Update invoice to state Settled.
								currentInvoice.setStatus(1);

								// Persist the invoice status change
								DatabaseHelper.getInstance().getInvoiceDbMgr().update(currentInvoice);

								return null;
							}

						});

			} catch (Exception e) {
				// Setting transactionDTO to null is the failure signal that the callers check.
				transactionDTO = null;
				RaLog.e(TransactionDBManager.class.getName(), "exception during create Settlement Transaction", e);
			}
		} catch (Exception e) {
			transactionDTO = null;
			RaLog.e("Gestures", e.getMessage(), e);
		}
	}

	@Override
	public void actionYes() {
		// The confirmation flag is checked first, then the other-invoices flag; any other Yes
		// comes from the cancel question.
		if(this.isFromConfirmCollected) {
			this.isFromConfirmCollected=false;
			try {
				updateCashCollected();
				// Storing the confirmed amount stops the focus and editor handlers from asking
				// again while the text stays the same.
				setCollectedAmountConfirmed(amountCollected);
			}catch(Exception e) {
				amountCollected=-1;
			}
			return;
		}
		if(this.isFromOtherInvoicesMarked) {
			this.isFromOtherInvoicesMarked=false;
			createSettlementTransaction();
			if (transactionDTO == null) {
				Utils.showSimpleMessageDialog(this, R.string.CODE_UNEXPECTED, null);
				btnOk.setEnabled(true);
				return;
			}
			returnToScreen();
			finish();	
			return;
		}		
		// Cancel confirmed: the invoice's type-752 transaction is deleted and the screen closes
		// without settling.
		DatabaseHelper.getInstance().getTransactionDBManager().deleteInvoiceTransactionByType(currentInvoice.getId(), 752);
		finish();
	}

	@Override
	public void actionNo() {
		if(this.isFromConfirmCollected) {
		// Rejecting the amount empties the field for new input and keeps Mark Other Invoices from
		// opening.
		editAmountCollected.setText("");
		editAmountCollected.setSelectAllOnFocus(true);
		editAmountCollected.setEnabled(true);
		this.isFromConfirmCollected=false;
		this.setShouldShowMarkOtherInvoices(false);
		}else if(this.isFromOtherInvoicesMarked) {
			this.isFromOtherInvoicesMarked=false;
		}
		
	}

	public void showCancelSignatureQuestion() {
		// Shows Cancel Signature Question popup
		FragmentManager fm = getFragmentManager();
		Bundle params = new Bundle();
		QuestionYesNoDialog dialog = new QuestionYesNoDialog();
		dialog.setBntNoMessage(getResources().getString(R.string.msgNo));
		dialog.setBntYesMessage(getResources().getString(R.string.msgYes));
		params.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
		params.putString("PARAM_MESSAGE", getResources().getString(R.string.msgCancelSignature));
		dialog.setArguments(params);

		dialog.show(fm, getResources().getString(R.string.titleCancelSignature));
	}

	@Override
	public void onBackPressed() {

		// Back asks the same question as the Cancel button.
		showCancelSignatureQuestion();
	}

	private void returnToScreen() {
		Intent intent;
		// if has invoice not settled return to the invoices screen
		long invoiceCountNotSettled = DatabaseHelper.getInstance().getInvoiceDbMgr().countInvoicesNotSettledByStop(currentStop.getId());

		if (invoiceCountNotSettled >= 1) {
			intent = new Intent(getApplicationContext(), InvoicesActivity.class);
			intent.putExtra(PARAM_CALLED_FROM_BTN_SETTLED, isCalledFromBtnSettled);
		} else {
			intent = new Intent(getApplicationContext(), StopActionsActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	private void showSimpleMessageDialog() {

		FragmentManager fm = getFragmentManager();
		SimpleMessageDialog dialog = new SimpleMessageDialog();

		Bundle params = new Bundle();
		params.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
		params.putString("PARAM_MESSAGE", getResources().getString(R.string.msgMultipleInvoicesAppliedWithCurrentPayment));

		dialog.setArguments(params);

		dialog.show(fm, "");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==LAUNCH_MARK_OTHER_INVOICES) {			
			setMarkOtherInvoicesClicked(false);
			// A missing extra yields 0, which leaves the field alone; refreshEditAmounts applies
			// this amount on the following onResume.
			this.collectedAmountAfterOpeningMarkOtherInvoices=data.getDoubleExtra("collectedAmount",0);		
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void clearCollectedAmount() {
		// Emptying the field fires the text watcher, which recomputes the form state and blocks
		// OK.
		this.editAmountCollected.setText("");
		editAmountCollected.requestFocus();
		
	}

	public Double getCollectedAmountConfirmed() {
		return collectedAmountConfirmed;
	}

	public void setCollectedAmountConfirmed(Double collectedAmountConfirmed) {
		this.collectedAmountConfirmed = collectedAmountConfirmed;
	}

	public boolean isMarkOtherInvoicesClicked() {
		return markOtherInvoicesClicked;
	}

	public boolean isShouldShowMarkOtherInvoices() {
		return shouldShowMarkOtherInvoices;
	}

	public void setShouldShowMarkOtherInvoices(boolean shouldShowMarkOtherInvoices) {
		this.shouldShowMarkOtherInvoices = shouldShowMarkOtherInvoices;
	}

	public void setMarkOtherInvoicesClicked(boolean markOtherInvoicesClicked) {
		this.markOtherInvoicesClicked = markOtherInvoicesClicked;
	}

}
