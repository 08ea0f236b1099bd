/*
 * Shows the current customer's latest statement, its lines and total, and lets the user queue or
 * withdraw an e-mail of that statement. onCreate binds the views and attaches the button listener
 * once. Each onResume calls refreshData, which reloads customer, route, stop and statement through
 * IDs held by RouteAssistantApp, rebuilds the line list, picks the recipient address and then sets
 * the button state. The stored e-mail transaction for the statement lives in a field shared by
 * refreshButtonState, the click listener and the create and delete methods.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StatementDTO;
import abs.ra.dao.StatementLineDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.UIFactory;
import abs.ra.util.Utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class LastStatementActivity extends Activity{

	private static final String TAG = LastStatementActivity.class.getName();

	private TextView txtStatementNumber, txtDate, txtTotalAmount, txtCustomerName, txtAccountNumber, txtEmailOf, txtContactPerson, txtEmail;

	private LinearLayout layoutLastStatement;

	private CustomerDTO currentCustomer;
	private StatementDTO currentStatement;
	private List<StatementLineDTO> statementLineList;
	private RouteDTO currentRoute;
	private StopDTO currentStop;

	private Button btnEmailLastStatement;
	/**
	 * Null when no e-mail transaction exists for the current statement; refreshButtonState reloads
	 * it and the click listener tests it to choose between creating and deleting.
	 */
	private TransactionDTO emailLastStatementTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Any exception from inflating the layout or binding views is logged and not rethrown, so
		// the activity stays open.
		try {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_last_statement);
			initComponents();

		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume makes the screen reflect database changes made while another
		// screen was in front.
		refreshData();
	}

	private void initComponents() {

		txtStatementNumber = (TextView) findViewById(R.id.txtStatementValue);
		txtDate = (TextView) findViewById(R.id.txtDateValue);
		txtTotalAmount = (TextView) findViewById(R.id.txtTotalAmount);
		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtAccountNumber = (TextView) findViewById(R.id.txtAccountNoHeader);
		layoutLastStatement = (LinearLayout) findViewById(R.id.layoutLastStatement);

		txtEmailOf = (TextView) findViewById(R.id.txtEmailOf);
		txtContactPerson = (TextView) findViewById(R.id.txtContactPerson);
		txtEmail = (TextView) findViewById(R.id.txtEmail);

		btnEmailLastStatement = (Button) findViewById(R.id.btnEmailLastStatement);

		initListeners();

	}

	/**
	 * The statement fields and lines are filled only when both statement and customer exist;
	 * setEmail and refreshButtonState run in either case.
	 */
	private void refreshData() {

		View v;

		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentStatement = DatabaseHelper.getInstance().getStatementDBManager().getStatementForCurrentCustomer();

		if (currentStatement != null && currentCustomer != null) {

			txtCustomerName.setText(currentCustomer.getCustomerName());
			txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
			txtStatementNumber.setText(String.valueOf(currentStatement.getStatementNumber()));

			txtDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(this, ABSDateUtils.fromLongToLocalDate(currentStatement.getStatementDate()).atStartOfDay(), false));

			// Clearing first keeps repeated onResume calls from appending the same lines twice.
			layoutLastStatement.removeAllViews();

			statementLineList = DatabaseHelper.getInstance().getStatementLineDBManager().getStatementLineList(currentStatement.getId());
			if (statementLineList != null && !statementLineList.isEmpty()) {
				for (StatementLineDTO sl : statementLineList) {
					String transactionDesc = sl.getStatementLineDesc();
					Double amount = sl.getAmount();
					// Zero counts as non-negative, so an amount of -5.0 is drawn red while 0.0 and
					// 12.5 are drawn blue.
					int color = sl.getAmount() < 0 ? R.color.textColorRed : R.color.textColorBlue;

					v = UIFactory.createNewLine(LastStatementActivity.this, transactionDesc, ABSDateUtils.fromLongToLocalDate(sl.getTransactionDate()), amount, color);
					layoutLastStatement.addView(v);
				}
			}

			// The header total comes from the statement's prebilled amount, not from a sum of the
			// lines just listed.
			txtTotalAmount.setText(Utils.formatDouble(currentStatement.getPrebilledAmount(), RouteAssistantApp.getNoOfAmountDecimals()));

		}

		setEmail();

		refreshButtonState();
	}

	/**
	 * Starts with the customer's own address. A non-empty invoice contact address replaces it and
	 * also shows that contact's name, so txtEmail ends up holding whichever address will be sent.
	 */
	private void setEmail() {

		ContactPersonDTO invoiceContactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr().getInvoiceContactPerson();
		txtEmail.setText(currentCustomer.getEmail());

		if (invoiceContactPerson != null && (invoiceContactPerson.getEmail() != null && !"".equalsIgnoreCase(invoiceContactPerson.getEmail()))) {
			txtEmailOf.setText(getResources().getString(R.string.txtEmailOf));
			txtContactPerson.setVisibility(View.VISIBLE);
			txtContactPerson.setText(invoiceContactPerson.getName());
			txtEmail.setText(invoiceContactPerson.getEmail());
		}

	}

	private void refreshButtonState() {

		// When the feature is off, nothing here touches the button.
		if (RouteAssistantApp.isEmailStatementActive()) {

			// The button is disabled before any check, so each early exit or failed condition
			// leaves it disabled.
			btnEmailLastStatement.setVisibility(View.VISIBLE);
			btnEmailLastStatement.setEnabled(false);

			// Without a statement for the current customer the button stays disabled.
			if (currentStatement == null)
				return;
			// The statement id is the key for the lookup; createEmailLastStatementTransaction
			// stores that same id as the invoice ID.
			emailLastStatementTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getEmailStatementTransaction(currentStatement.getId());

			// status 2 leaves the button disabled; status 1 can still be undone
			if (!"".equalsIgnoreCase(txtEmail.getText().toString()) && (emailLastStatementTransaction == null || emailLastStatementTransaction.getStatus().intValue() != 2)) {

				btnEmailLastStatement.setEnabled(true);
				btnEmailLastStatement.setText(getResources().getString(R.string.btnEmailLastStatement));

				// Status 1 marks a queued e-mail, so the same button becomes an undo.
				if (emailLastStatementTransaction != null && emailLastStatementTransaction.getStatus().intValue() == 1)
					btnEmailLastStatement.setText(getResources().getString(R.string.btnUndoEmailLastStatemet));

			}
		}
	}

	private void initListeners() {

		btnEmailLastStatement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Any status other than 1 on an existing transaction makes a click do nothing but
				// refresh the button.
				if (emailLastStatementTransaction == null)
					createEmailLastStatementTransaction();
				else if (emailLastStatementTransaction.getStatus().intValue() == 1)
					deleteEmailLastStatementTransaction();

				// Re-evaluating after the change switches the label, for example from send to undo
				// once a status 1 transaction exists.
				refreshButtonState();
			}

		});
	}

	private void deleteEmailLastStatementTransaction() {

		try {

			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {

					DatabaseHelper.getInstance().getTransactionDBManager().deleteById(emailLastStatementTransaction.getId());
					// Clearing the field lets the next click create a new transaction rather than
					// try to delete the removed one.
					emailLastStatementTransaction = null;

					CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgNoEmailSend));

					return null;
				}
			});

		} catch (Exception e) {
			// A failed delete is only logged; the button is still refreshed from the database
			// afterwards.
			RaLog.e(TAG, "", e);
		}

	}

	private void createEmailLastStatementTransaction() {

		try {

			// Building and inserting the record run in one database transaction, so a failure
			// rolls back the insert and is only logged.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {

					emailLastStatementTransaction = new TransactionDTO();
					emailLastStatementTransaction.setRouteDto(currentRoute);
					emailLastStatementTransaction.setRouteID(currentRoute.getOriginalRouteID());

					emailLastStatementTransaction.setCustomerID(currentCustomer.getId());

					// Stop data is attached only on a normal route run; in off-cycle mode the
					// transaction carries route and customer but no stop.
					if (!RouteAssistantApp.isOffCycleMode()) {
						emailLastStatementTransaction.setStopDto(currentStop);
						emailLastStatementTransaction.setStopID(currentStop.getOriginal_id());
					}

					// transaction type for e-mailing the statement
					emailLastStatementTransaction.setType(750);
					emailLastStatementTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());

					// Status 1 is the state the undo path looks for, so a newly queued e-mail can
					// be withdrawn until its status changes.
					emailLastStatementTransaction.setStatus(1);
					emailLastStatementTransaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
					emailLastStatementTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

					emailLastStatementTransaction.setInvoiceID(currentStatement.getId());
					// The recipient is the address shown on screen, as chosen by setEmail.
					emailLastStatementTransaction.setString5(txtEmail.getText().toString());

					DatabaseHelper.getInstance().getTransactionDBManager().create(emailLastStatementTransaction);

					CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgEmailSend));

					return null;
				}
			});

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

	}

}
