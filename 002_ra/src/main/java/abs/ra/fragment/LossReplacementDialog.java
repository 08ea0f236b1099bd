/*
 * Records a loss replacement for one wearer inventory item: the user picks a reason code, enters a
 * lost quantity and an optional remark, and OK saves them. The caller sets the item with
 * setWearerInventory before the view is built. onCreateView then loads the reason codes, customer
 * product, route and stop, and works out how many more items may be replaced. On OK, a transaction
 * is created and linked to the wearer inventory. When the product is chargeable for loss, an
 * invoice line is also billed, all inside one database transaction, and the wearer inventory
 * screen is then brought back.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.WearerInventoryActivity;
import abs.ra.activity.returntostock.InvoiceLineCreationProcess;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.List;

public class LossReplacementDialog extends DialogFragment {

	public static final String PARAM_TITLE   = "PARAM_TITLE";
	public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
	private static final String TAG = LossReplacementDialog.class.getName();

	private Activity currentActivity;
	private WearerInventoryDTO currentWearerInventory;
	private CustomerProductDTO customerProductDTO;
	/**
	 * Set from the arguments in onCreateDialog, which the dialog fragment runs before
	 * onCreateView, so it is ready when initViewAndData shows it.
	 */
	private String message;

	private Button btnOk;
	private Button btnCancel;
	private EditText editRemark;
	private EditText editLossQuantity;
	private Spinner spinnerReasonCode;

	private List<ReasonCodeDTO> reasonCodes;
	private RouteDTO currentRoute;
	private StopDTO currentStop;

	/**
	 * Holds the transaction saved by the current OK press; null when the save failed, which
	 * actionOk checks before leaving the dialog.
	 */
	private TransactionDTO currentLossReplaceTransaction;

	/**
	 * After refreshData this holds the remaining allowance: the item's max inventory minus the
	 * distinct transactions already done for it at this stop.
	 */
	private int numberOfTransactionForWI;

	public LossReplacementDialog() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, R.style.RaDialogStyle);
		currentActivity = getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			dialog.setTitle(bundle.getString(PARAM_TITLE));
			message       = bundle.getString(PARAM_MESSAGE);
		}

		return dialog;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(currentActivity.getApplicationContext(),R.style.WhiteSimpleTheme);
		View view = View.inflate(ctw, R.layout.dialog_loss_replacement, null);

		// Order matters: refreshData must run before initElements and checkAndSetOkBtnText, which
		// read the reason codes, customer product and stop it loads.
		initViewAndData(view);
		refreshData();
		initElements();
		checkAndSetOkBtnText();
		initListeners();

		return view;
	}

	/**
	 * Must be called before the view is created, since refreshData reads this item at once.
	 */
	public void setWearerInventory(WearerInventoryDTO wearerInventory) {
		this.currentWearerInventory = wearerInventory;
	}

	private void initViewAndData(View view) {
		TextView txtLossReplacement = view.findViewById(R.id.txtLossReplacement);
		txtLossReplacement.setText(message);

		editRemark = view.findViewById(R.id.editRemark);
		editRemark.clearFocus();

		editLossQuantity = view.findViewById(R.id.editLoss);
		editLossQuantity.clearFocus();

		btnOk          = view.findViewById(R.id.btnLossOk);
		btnCancel      = view.findViewById(R.id.btnLossCancel);
		spinnerReasonCode = view.findViewById(R.id.spinerReasonCode);
	}

	private void refreshData() {
		// Reason codes are filtered by the same transaction type, 313, that
		// createOrderReplaceTransaction gives the new transaction.
		reasonCodes    = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(313L);
		customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(currentWearerInventory.getCustomerID(), currentWearerInventory);

		long currentRouteID = RouteAssistantApp.getCurrentRouteID();
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(currentRouteID);
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().getStopDTOforCustomer(currentWearerInventory.getCustomerID());

		numberOfTransactionForWI = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfDistinctTransactionsDoneForWiUniqueIDs(currentStop, currentWearerInventory);
		// Example: max inventory 5 with 2 transactions done leaves 3, so actionOk accepts a loss
		// of 1 to 3.
		numberOfTransactionForWI = currentWearerInventory.getMaxInv() - numberOfTransactionForWI;
	}

	private void initElements() {
		editLossQuantity.setHint(getResources().getString(R.string.txtEnterLossQuantity));
		initReasonCodeSpinner();
		enableOkButton();
	}

	private void initListeners() {
		btnOk.setOnClickListener(v -> actionOk());
		editLossQuantity.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				enableOkButton();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		btnCancel.setOnClickListener(v -> getDialog().dismiss());

		spinnerReasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				enableOkButton();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	private void actionOk() {
		String replaceQuantity = editLossQuantity.getText().toString();

		// Integer.MAX_VALUE has 10 digits, so only inputs of at most 9 characters are parsed, and
		// any 9-digit number fits in an int.
		if (replaceQuantity.length() < String.valueOf(Integer.MAX_VALUE).length()) {
			int loss = Integer.parseInt(replaceQuantity);
			// Zero or negative quantities get the same message as too large ones, which shows the
			// allowed maximum.
			if (loss <= numberOfTransactionForWI && loss > 0) {
				// Any failure inside the database transaction is logged and clears
				// currentLossReplaceTransaction, so the dialog stays open with an error after a
				// rolled-back save.
				createOrderReplaceTransaction();
				if (currentLossReplaceTransaction == null) {
					CustomToast.showLong(currentActivity.getApplicationContext(), getResources().getString(R.string.CODE_UNEXPECTED));
					return;
				}

				Intent intent = new Intent(currentActivity.getApplicationContext(), WearerInventoryActivity.class);
				// CLEAR_TOP returns to an existing wearer inventory screen and closes the screens
				// stacked above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			else{
				String message = getResources().getString(R.string.exceededMaxValue) + " " + numberOfTransactionForWI;
				CustomToast.showLong(currentActivity.getApplicationContext(), message);
			}
		}
		else{
			CustomToast.showLong(currentActivity.getApplicationContext(), getResources().getString(R.string.messageEnterValidNumber));
		}
	}

	private void checkAndSetOkBtnText() {

		// The label tells the user whether OK will also bill the loss, using the same test that
		// createBillLossReplaceInvoiceLine applies when saving.
		boolean shouldProductBeBilled = isProductEligibleToBeChargedForLoss();

		if(shouldProductBeBilled){
			btnOk.setText(getResources().getString(R.string.chargeLossNow));
		}
		else {
			btnOk.setText(getResources().getString(R.string.yes));
		}
	}

	private boolean isProductEligibleToBeChargedForLoss() {

		long lossInsurance = customerProductDTO.getLossInsurance();
		String chargeForLoss = currentStop.getChargeForLoss();

		// Chargeable only when the customer product has no loss insurance (0) and the stop's flag
		// is exactly "Y"; any other flag, including null, means no charge.
		return lossInsurance == 0 && "Y".equals(chargeForLoss);
	}

	private void enableOkButton(){
		ReasonCodeDTO reasonCodeDTO = (ReasonCodeDTO)spinnerReasonCode.getSelectedItem();
		String quantity = editLossQuantity.getText().toString();
		// The -1 ID marks the placeholder "select" entry added by initReasonCodeSpinner. If the
		// reason code list is empty or null, the spinner has no adapter, getSelectedItem returns
		// null, and OK stays disabled.
		btnOk.setEnabled(reasonCodeDTO != null && reasonCodeDTO.getReasonCodeID() != -1 && !quantity.isEmpty());
	}

	private void initReasonCodeSpinner() {
		if(reasonCodes != null){
			// With one code the spinner selects it by default, so OK needs only a quantity.
			if(reasonCodes.size() == 1){
				ArrayAdapter<ReasonCodeDTO> spinnerReasonCodesAdapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item, reasonCodes);
				spinnerReasonCode.setAdapter(spinnerReasonCodesAdapter);
			}
			else if(reasonCodes.size() > 1) {
				// With several codes, a placeholder with ID -1 is appended and selected, so
				// enableOkButton keeps OK disabled until a real code is chosen.
				ReasonCodeDTO reasonCodeThatIndicatesNoSelection = new ReasonCodeDTO(-1);
				reasonCodeThatIndicatesNoSelection.setDescription(getResources().getString(R.string.SelectReasonCodes));
				reasonCodes.add(reasonCodeThatIndicatesNoSelection);
				ArrayAdapter<ReasonCodeDTO> spinnerReasonCodesAdapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item, reasonCodes);
				spinnerReasonCode.setAdapter(spinnerReasonCodesAdapter);
				spinnerReasonCode.setSelection(spinnerReasonCodesAdapter.getCount() - 1); // Sets the selected to the last one
			}
		}
		spinnerReasonCode.requestFocus();
	}

	private void createOrderReplaceTransaction() {
		try{
			ConnectionSource connectionSource = DatabaseHelper.getInstance().getConnectionSource();
			// The steps run in this order because the transaction row must exist before the wearer
			// inventory and the invoice line can refer to it; a failure in any step rolls back all
			// of them.
			TransactionManager.callInTransaction(connectionSource, () -> {
				createOrderReplaceTransaction(currentWearerInventory);
				updateCurrentWearerInventoryWithTransaction();
				createBillLossReplaceInvoiceLine();
				return null;
			});
		}
		catch(Exception e){
			RaLog.e(TAG, "", e);
			currentLossReplaceTransaction = null;
		}
	}

	private void updateCurrentWearerInventoryWithTransaction() {
		// Relies on createOrderReplaceTransaction having set the field earlier in the same
		// database transaction.
		currentWearerInventory.setTransaction(currentLossReplaceTransaction); // Update WI with transaction
		DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);
	}

	private void createOrderReplaceTransaction(WearerInventoryDTO wi) {

		TransactionDTO transactionReplace = new TransactionDTO();
		transactionReplace.setRouteDto(currentRoute);
		// The stored route and stop IDs are their original IDs, while the DTO fields keep the
		// local objects.
		transactionReplace.setRouteID(currentRoute.getOriginalRouteID());
		transactionReplace.setStopDto(currentStop);
		transactionReplace.setStopID(currentStop.getOriginal_id());
		transactionReplace.setType(313);
		transactionReplace.setStatus(1);
		transactionReplace.setExportedTimestamp(null);
		transactionReplace.setWearerID(wi.getWearerDTO().getWearerID());
		transactionReplace.setWearerDto(wi.getWearerDTO());
		transactionReplace.setWearerInvID(wi.getWearerInventoryID());
		transactionReplace.setWearerInvDto(wi);
		transactionReplace.setCustomerID(currentStop.getCustomerID());
		transactionReplace.setCustomerProductDTO(customerProductDTO);
		transactionReplace.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transactionReplace.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transactionReplace.setReasonCodeDTO((ReasonCodeDTO) spinnerReasonCode.getSelectedItem());
		// actionOk already parsed and range-checked this text, so this parse gets the same number.
		transactionReplace.setLong1(Long.parseLong(editLossQuantity.getText().toString()));
		// The start date is the earlier of the route's driving date and today; the end date is the
		// maximum date.
		transactionReplace.setLongDate1(Math.min(currentRoute.getDrivingDate(), ABSDateUtils.getLocalDateLong()));
		transactionReplace.setLongDate2(ABSDateUtils.getMaxDateLong());
		transactionReplace.setString7(editRemark.getText().toString());

		DatabaseHelper.getInstance().getTransactionDBManager().create(transactionReplace);

		// Later steps in the same database transaction read the saved transaction from this field.
		this.currentLossReplaceTransaction = transactionReplace;
	}

	private void createBillLossReplaceInvoiceLine() {
		boolean shouldProductBeBilled = isProductEligibleToBeChargedForLoss();

		// Billing creates an invoice line for the loss quantity, then stores the link on the
		// transaction, so the transaction row is written a second time.
		if(shouldProductBeBilled && currentLossReplaceTransaction != null) {
			InvoiceLineCreationProcess invoiceLineCreationProcess = new InvoiceLineCreationProcess(706, 9);
			invoiceLineCreationProcess.setValues(this.currentRoute, this.currentStop, null /*InvoiceDTO*/, (ReasonCodeDTO) spinnerReasonCode.getSelectedItem(), customerProductDTO);
			InvoiceLineDTO invoiceLineCreated = invoiceLineCreationProcess.createBillLossReplaceInvoiceLine(currentWearerInventory, Integer.parseInt(editLossQuantity.getText().toString()));

			updateTransactionWithInvoiceLine(currentLossReplaceTransaction, invoiceLineCreated);
		}
	}

	private void updateTransactionWithInvoiceLine(TransactionDTO transaction, InvoiceLineDTO invoiceLine) {
		if(transaction == null) {
			// No transaction to link the invoice line to
			return;
		}
		transaction.setInvoiceLineDTO(invoiceLine);
		DatabaseHelper.getInstance().getTransactionDBManager().update(transaction);
	}

}
