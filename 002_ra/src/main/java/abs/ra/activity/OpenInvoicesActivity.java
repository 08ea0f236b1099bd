/*
 * Shows the current customer's open invoices with their total and lets the user queue or withdraw
 * invoice email transactions. On every resume, refreshData reloads the route, stop, customer,
 * invoices and invoice contact person from the database, then rebuilds the email fields, the list,
 * the total and the button state. The single email button works in two modes chosen by
 * refreshButtonText through the btnSend flag: queue checked invoices, or undo queued ones. Leaving
 * with checked invoices that are not yet queued opens a yes/no dialog, whose actionYes or actionNo
 * callback settles the transactions and closes the screen.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.emailinvoices.OpenInvoiceRecycleAdapter;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.OpenInvoiceDBManager;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Class representing the open invoices activity (the page that shows the list
 * of invoices).
 */
public class OpenInvoicesActivity extends Activity
	implements QuestionYesNoDialog.QuestionYesNoDialogListener {

	private static final String TAG = OpenInvoicesActivity.class.getName();

	/**
	 * Sum of the open amounts of openInvoiceList, reset and recomputed by calculateTotalAmount on
	 * each refresh.
	 */
	private double totalAmount = 0.0;

	private TransactionDTO transactionDTO;

	private TextView txtTotalAmount;
	private TextView txtCustomerName;
	private TextView txtAccountNumber;
	private TextView txtInvoiceCP;
	private TextView txtEmailOf;
	private TextView txtMissing;
	private TextView txtEmail;
	private Button btnEmail;


	private RecyclerView mRecyclerView;

	/**
	 * Set by refreshButtonText: true when at least one checked invoice has no email transaction
	 * yet. It decides which branch saveAction takes.
	 */
	private boolean btnSend;

	private RouteDTO currentRoute ;
	private StopDTO currentStop;
	private CustomerDTO currentCustomer;
	private List<OpenInvoiceDTO> openInvoiceList;

	private ContactPersonDTO contactPerson;
	/**
	 * Address written into each new email transaction. populateEmailFields sets it from the
	 * invoice contact person first and the customer second, and leaves it unchanged when neither
	 * has one.
	 */
	private String email;
	private boolean hasContactEmail;
	private boolean hasCustomerEmail;
	/**
	 * Read once in initComponents. It gates the email button's visibility and whether the list's
	 * checkboxes are enabled.
	 */
	private boolean hasEMAILINVOICESYN;

	private OpenInvoiceRecycleAdapter openInvoiceRecycleAdapter;


    @Override
	protected void onCreate(Bundle savedInstanceState) {

    	// Any failure during setup is only logged, so the activity stays open.
    	try {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_open_invoices);

			// Init main ui components
			initComponents();

			// Init listeners
			initListeners();

		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Reloading here means changes made on other screens show whenever this screen comes back to
	 * the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// refresh db data and refresh ui
		refreshData();
	}
	private void initComponents() {

		txtTotalAmount = (TextView) findViewById(R.id.txtTotalAmount);
		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtAccountNumber = (TextView) findViewById(R.id.txtAccountNoHeader);
		txtInvoiceCP = (TextView) findViewById(R.id.txtInvoiceCP);
		txtEmailOf = (TextView) findViewById(R.id.txtEmailOf);
		txtMissing = (TextView) findViewById(R.id.txtMissing);
		txtEmail = (TextView) findViewById(R.id.txtEmail);
		btnEmail = (Button) findViewById(R.id.btnEmail);

		mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
		mRecyclerView.setHasFixedSize(true);

		hasEMAILINVOICESYN = RouteAssistantApp.hasModule("EmailInvoicesYN");

	}


	/**
	 * Everything is re-read by the IDs held in RouteAssistantApp, so the fields always match the
	 * current selection after a return from another screen.
	 */
	private void refreshData() {

		// Refresh current route, stop and customer; child activities may have changed them.
		currentRoute = (RouteDTO) DatabaseHelper.getInstance().getRouteDbMgr()
				.queryForId(RouteAssistantApp.getCurrentRouteID());
		currentStop = (StopDTO) DatabaseHelper.getInstance()
				.getStopDbMgr()
				.queryForId(RouteAssistantApp.getCurrentStopID());
		currentCustomer = (CustomerDTO) DatabaseHelper.getInstance()
				.getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());

		OpenInvoiceDBManager openInvoiceDBManager = DatabaseHelper.getInstance().getOpenInvoiceDBManager();
		openInvoiceList = openInvoiceDBManager.getAllOpenInvoices(false);

		// Load the invoice contact person first so hasContactEmail reflects the current one.
		contactPerson = DatabaseHelper.getInstance()
				.getContactPersonDbMgr()
				.getInvoiceContactPerson();
		// These flags must be computed before populateEmailFields and the button checks below,
		// because both branch on them. An empty string counts the same as no email.
		hasContactEmail =  contactPerson != null
				&& contactPerson.getEmail() != null && !contactPerson.getEmail().isEmpty();
		hasCustomerEmail = currentCustomer != null
				&& currentCustomer.getEmail() != null && !currentCustomer.getEmail().isEmpty();


		// With no current customer, none of the views, the list or the total are updated.
		if (currentCustomer != null) {

			txtCustomerName.setText(currentCustomer.getCustomerName());
			txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));

			populateEmailFields();
			populateRecycleView();

			calculateTotalAmount();
			// For example, open amounts 10.5 and 4.25 give a total of 14.75, formatted with the
			// app's configured number of amount decimals.
			txtTotalAmount.setText(Utils.formatDouble(totalAmount, RouteAssistantApp.getNoOfAmountDecimals()));

			// Visible only when the module is on and either the contact person or the customer has
			// an email.
			btnEmail.setVisibility(hasEMAILINVOICESYN && (hasContactEmail || hasCustomerEmail) ? View.VISIBLE : View.GONE);
			btnEmail.setEnabled(email != null && !email.isEmpty());

			// This runs after the line above and sets the enabled state again, so its result is
			// the one that counts.
			refreshButtonState();
		}
	}


	private void initListeners() {

		// Listener for the email button.
		btnEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveAction();
			}
		});

	}

	/**
	 * Chooses where the email comes from and fills the header views. The contact person is looked
	 * up again here, but the branch taken depends on the flags already set in refreshData.
	 */
	private void populateEmailFields() {

		//check if there is an active contact person with a valid email
			contactPerson = DatabaseHelper.getInstance()
					.getContactPersonDbMgr()
					.getInvoiceContactPerson();

			// The missing-email notice is hidden by default and shown only in the last branch.
			txtMissing.setVisibility(View.GONE);
			if (hasContactEmail) {
				email = contactPerson.getEmail();
				txtInvoiceCP.setText(contactPerson.getName());
				txtEmail.setText(email);

			} else if (hasCustomerEmail){
				email = currentCustomer.getEmail();
				txtEmailOf.setText(getString(R.string.txtEmail));
				txtEmail.setText(email);

			} else {
				// With no address at all, the view still shows who would receive the mail: the
				// contact person's name if one exists, otherwise the generic email label.
				if (contactPerson != null)
					txtInvoiceCP.setText(contactPerson.getName());
				else
					txtEmailOf.setText(getString(R.string.txtEmail));
				txtMissing.setVisibility(View.VISIBLE);
			}

	}

	private void calculateTotalAmount() {

		// Reset first because the total is rebuilt on every refresh.
		totalAmount = 0.0;
		for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
			totalAmount = totalAmount + openInvoiceDTO.getOpenAmount();
		}
	}

	/**
	 * The dialog reads its title and message from the "PARAM_TITLE" and "PARAM_MESSAGE" arguments,
	 * and the title string also serves as the fragment tag. The answer comes back through
	 * actionYes or actionNo.
	 */
	private void showEmailQuestion() {

		FragmentManager fm = getFragmentManager();
		Bundle args = new Bundle();

		QuestionYesNoDialog YesNoDialog = (QuestionYesNoDialog) new QuestionYesNoDialog();
		YesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
		YesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
		args.putString("PARAM_TITLE", getResources().getString(R.string.titleQuestion));
		args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgEmailSelectedInvoices));
		YesNoDialog.setArguments(args);
		YesNoDialog.show(fm, getResources().getString(R.string.titleQuestion));

	}

	/**
	 * For example, a checked invoice with no transaction gets one created. An unchecked invoice
	 * with a status 1 transaction keeps it. An unchecked invoice with no transaction at all still
	 * goes through deleteEmailTransaction.
	 */
	@Override
	public void actionYes() {
		// Checked invoices without a queued email get one. Any other invoice loses its email
		// transaction unless that transaction already has status 1 or 2.
		for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {

			if (openInvoiceDTO.isChecked() && !existsEmailTransaction(openInvoiceDTO.getId())) {
				createEmailTransaction(openInvoiceDTO);
			} else {
				if (!existsEmailTransactionReadyForExport(openInvoiceDTO.getId())
						&& !existsEmailTransactionExported(openInvoiceDTO.getId()))
					deleteEmailTransaction(openInvoiceDTO.getId());
			}
		}
		// The screen closes whether the user answers yes or no.
		this.finish();
	}

	@Override
	public void actionNo(){
		this.finish();
	}

	/**
	 * Builds an email transaction of type 751 with status 1 for one invoice. Long1 holds the
	 * invoice id and String5 the address. It needs currentRoute and currentCustomer to be
	 * non-null, and currentStop too unless the app is in off-cycle mode, where the stop is left
	 * unset.
	 */
	private void createEmailTransaction(OpenInvoiceDTO openInvoiceDTO) {

		// Transaction
		transactionDTO = new TransactionDTO();
		transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
		transactionDTO.setRouteDto(currentRoute);
		if (! RouteAssistantApp.isOffCycleMode()) {
			transactionDTO.setStopID(currentStop.getOriginal_id());
			transactionDTO.setStopDto(currentStop);
		}
		transactionDTO.setCustomerID(currentCustomer.getId());
		transactionDTO.setType(751);
		transactionDTO.setStatus(1);
		transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transactionDTO.setLong1(openInvoiceDTO.getId());
		transactionDTO.setString5(email);

		// The insert runs inside an ORMLite transaction, so a failed create is rolled back. The
		// exception is only logged, so callers go on with their remaining invoices.
		try {
			// Add call back routine to TransactionManager to call atomically i.e. rollback on failure.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
							return null;
						}
					});

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
	}

	/**
	 * Finds the email transaction linked to the given open invoice id and deletes it.
	 */
	private void deleteEmailTransaction(long openInvoiceID) {

		TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getEmailTransactionByOpenInvoiceID(openInvoiceID);
		DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);
	}

	/**
	 * A new adapter is built on every refresh. Checkboxes are enabled only when the module is on
	 * and a non-empty email was found.
	 */
	private void populateRecycleView() {

		List<OpenInvoiceDTO> openInvoices = openInvoiceList;

		boolean enableCheckBox = false;
		if (hasEMAILINVOICESYN && email != null && !email.isEmpty())
			enableCheckBox = true;

		openInvoiceRecycleAdapter= new OpenInvoiceRecycleAdapter(this,
				openInvoices, enableCheckBox);

		Context context = getApplicationContext();
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		mRecyclerView.setLayoutManager(layoutManager);

		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		mRecyclerView.setAdapter(openInvoiceRecycleAdapter);

	}

	/**
	 * Send mode creates transactions for checked invoices that have none, and shows the "sent"
	 * toast only if at least one was created. Undo mode works only on checked invoices: it deletes
	 * a status 1 transaction, or creates one when none is exported, unchecking the invoice in both
	 * cases. It then always shows the "not sent" toast.
	 */
	private void saveAction() {

		if (btnSend) {
			boolean createEmail = false;
			for (final OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {

				if (openInvoiceDTO.isChecked() && !existsEmailTransaction(openInvoiceDTO.getId())) {
					createEmailTransaction(openInvoiceDTO);
					createEmail = true;

				}else {
					// A checked invoice keeps its queued transaction and a status 2 one is kept;
					// an unchecked invoice loses its status 1 transaction.
					if (!openInvoiceDTO.isChecked() && !existsEmailTransactionExported(openInvoiceDTO.getId())) {
						deleteEmailTransaction(openInvoiceDTO.getId());
					}
				}
			}

			if (createEmail)
				showEmailMessage(true);

			// A reload recomputes the list, the button text and the btnSend mode from the new
			// database state.
			refreshData();

		} else {
			for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {

				if (openInvoiceDTO.isChecked()) {
					// A checked invoice whose transaction has status 2 is left unchanged and stays
					// checked.
					if (existsEmailTransactionReadyForExport(openInvoiceDTO.getId())) {
						deleteEmailTransaction(openInvoiceDTO.getId());
						openInvoiceDTO.setChecked(false);
					} else {
						if (!existsEmailTransactionExported(openInvoiceDTO.getId())) {
							createEmailTransaction(openInvoiceDTO);
							openInvoiceDTO.setChecked(false);
						}
					}

				}
			}
			refreshData();
			showEmailMessage(false);
		}
	}

	private void showEmailMessage(boolean sendEmail) {
		if (sendEmail)
			CustomToast.showLong(getApplicationContext(), R.string.msgEmailSend);
		else
			CustomToast.showLong(getApplicationContext(), R.string.msgNoEmailSend);
	}

	/**
	 * The button defaults to the undo text with btnSend false, and switches to the send text as
	 * soon as one checked invoice is found with no email transaction.
	 */
	private void refreshButtonText() {

		btnEmail.setText(R.string.txtUndoEmailInvoices);
		btnSend = false;
		for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
			if (openInvoiceDTO.isChecked() && !existsEmailTransaction(openInvoiceDTO.getId())) {     //selected invoice not yet queued for email
				btnEmail.setText(R.string.txtEmailInvoices);
				btnSend = true;
				break;
			}
		}
	}

	/**
	 * The button is enabled when any status 1 email transaction exists, found by a query not
	 * limited to the listed invoices, or when some checked invoice is still unqueued. In this
	 * method, isDisabled being true is what enables the button.
	 */
	public void refreshButtonState() {

		refreshButtonText();

		boolean isDisabled = false;
		for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
			if (openInvoiceDTO.isChecked() && !existsEmailTransaction(openInvoiceDTO.getId())) {     //selected invoice not yet queued for email
				isDisabled = true;
				break;
			}
		}

		btnEmail.setEnabled(existEmailTransactionWithStatusReadyForExport() || isDisabled);

	}

	/**
	 * Closes at once unless some checked invoice has no email transaction yet. In that case it
	 * asks first, and the dialog's callbacks close the screen.
	 */
	@Override
	public void onBackPressed() {

		boolean isDisabled = true;
		for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
			if (openInvoiceDTO.isChecked() && !existsEmailTransaction(openInvoiceDTO.getId())) {     //selected invoice not yet queued for email
				isDisabled = false;
				break;
			}
		}

		if (isDisabled)
			finish();
		else
			showEmailQuestion();

	}

	/**
	 * True when any email transaction is linked to the invoice, whatever its status.
	 */
	private boolean existsEmailTransaction(long emailInvoiceId) {
		return DatabaseHelper.getInstance().getTransactionDBManager().getEmailTransactionByOpenInvoiceID(emailInvoiceId) != null;
	}

	private boolean existEmailTransactionWithStatusReadyForExport() {
		return DatabaseHelper.getInstance().getTransactionDBManager().existSentEmailTransactionWithStatus(1);
	}

	/**
	 * Status 1 is the state createEmailTransaction writes.
	 */
	private boolean existsEmailTransactionReadyForExport(long emailInvoiceId) {
		return DatabaseHelper.getInstance().getTransactionDBManager().getEmailTransactionWithStatusForID(emailInvoiceId, 1) != null;
	}

	private boolean existsEmailTransactionExported(long emailInvoiceId) {
		return DatabaseHelper.getInstance().getTransactionDBManager().getEmailTransactionWithStatusForID(emailInvoiceId, 2) != null;
	}


}
