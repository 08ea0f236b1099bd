/*
 * Shows a read-only summary of the current customer and stop: name, account number, delivery
 * instructions, ranking, today's opening and break hours, and flags for cash on delivery,
 * signature, proof of visit and full payment. onCreate inflates the layout and binds the text
 * views once. onResume then reloads every record from DatabaseHelper using the customer and stop
 * IDs held in RouteAssistantApp, so returning to this screen reflects changes made elsewhere. The
 * views must be bound before refreshData runs, which the onCreate-then-onResume lifecycle order
 * ensures.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.BusinessHoursDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class InfoActivity extends Activity {
	private TextView txtCustomerName;
	private TextView txtAccountNumber;
	private TextView txtDeliveryInstructions;
	private TextView txtAccountRank;
	private TextView txtAccountRankValue;
	private TextView txtBreakHoursInfo;
	private CustomerDTO currentCustomer;
	private StopDTO currentStop;
	private TextView txtCashOnDelivery;
	private TextView txtSignatureRequired;
	private TextView txtProofOfVisitRequired;
	StopDataDTO stopDataDTO;
	private TextView txtOpenInfo;
	private TextView txtFullPaymentOfDelivery;
	private BusinessHoursDTO businessHoursDTO;
	private String breakHoursString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		// Binding must follow setContentView, because findViewById searches the inflated layout
		// and would otherwise return null.
		initComponents();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume, not only on creation, keeps the screen in step when the
		// current customer or stop changes while this activity is in the background.
		refreshData();
	}
	private void initComponents() {
		txtCustomerName = (TextView) findViewById(R.id.customerName);
		txtAccountNumber = (TextView) findViewById(R.id.accountNumber);
		txtDeliveryInstructions = (TextView) findViewById(R.id.deliveryInstructions);
		txtAccountRank = (TextView) findViewById(R.id.txtAccountRank);
		txtAccountRankValue = (TextView) findViewById(R.id.accountRank);
		txtOpenInfo = (TextView) findViewById(R.id.txtOpenInfo);
		txtBreakHoursInfo = (TextView) findViewById(R.id.breakHoursInfo);
		txtCashOnDelivery = (TextView) findViewById(R.id.cashOnDelivery);
		txtSignatureRequired = (TextView) findViewById(R.id.signatureRequired);
		txtProofOfVisitRequired = (TextView) findViewById(R.id.proofOfVistRequired);
		txtFullPaymentOfDelivery = (TextView) findViewById(R.id.fullPaymentOnDelivery);
	}

	/**
	 * Rows are hidden with GONE when their data is absent and set back to VISIBLE when it is present,
	 * so each refresh follows the current customer and stop.
	 */
	private void refreshData() {
		// currentCustomer is dereferenced below without a null check, so the current customer ID
		// must match a stored customer. The stop, stop data, business hours and break hours may
		// all be absent.
		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		stopDataDTO = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
		businessHoursDTO = DatabaseHelper.getInstance().getBusinessHourDbManager().getTodayBusinessHours(RouteAssistantApp.getCurrentCustomerID());
		breakHoursString = DatabaseHelper.getInstance().getBusinessHourDbManager().getBreakingHours(RouteAssistantApp.getCurrentCustomerID());
		txtCustomerName.setText(currentCustomer.getCustomerName());
		txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
		if (currentStop != null) {
			if (currentStop.getDeliveryInstructions() != null) {
				txtDeliveryInstructions.setText(currentStop.getDeliveryInstructions());
				txtDeliveryInstructions.setVisibility(View.VISIBLE);
			} else {
				txtDeliveryInstructions.setVisibility(View.GONE);
			}
			// Null and an empty barcode both hide the proof-of-visit row; only a non-empty barcode
			// shows it.
			if (currentStop.getPovBarCode() == null || currentStop.getPovBarCode().equals("")) {
				txtProofOfVisitRequired.setVisibility(View.GONE);
			} else {
				txtProofOfVisitRequired.setVisibility(View.VISIBLE);
			}
		} else {
			txtDeliveryInstructions.setVisibility(View.GONE);
			txtProofOfVisitRequired.setVisibility(View.GONE);
		}
		// The label and value rows are toggled together, so a missing or empty ranking leaves no
		// orphan label.
		if (currentCustomer.getCustomerRanking() == null || currentCustomer.getCustomerRanking().isEmpty()) {
			txtAccountRank.setVisibility(View.GONE);
			txtAccountRankValue.setVisibility(View.GONE);
		} else {
			txtAccountRank.setVisibility(View.VISIBLE);
			txtAccountRankValue.setVisibility(View.VISIBLE);
			txtAccountRank.setText(getString(R.string.txtRanking));
			txtAccountRankValue.setText(currentCustomer.getCustomerRanking());
		}
		if (businessHoursDTO != null) {
			// For example, if the start and end times print as 08:00 and 17:00, the row reads the
			// Open string followed by " 08:00 - 17:00".
			txtOpenInfo.setText(getResources().getString(R.string.Open) + " " + businessHoursDTO.getStartTime() + " - " + businessHoursDTO.getEndTime());
			txtOpenInfo.setVisibility(View.VISIBLE);
		} else {
			txtOpenInfo.setVisibility(View.GONE);
		}
		// A null or empty break-hours string hides the row; otherwise the breakTime label is
		// prefixed with a space.
		if (breakHoursString == null || breakHoursString.equals("")) {
			txtBreakHoursInfo.setVisibility(View.GONE);
		} else {
			txtBreakHoursInfo.setText(getResources().getString(R.string.breakTime) + " " + breakHoursString);
			txtBreakHoursInfo.setVisibility(View.VISIBLE);
		}
		// Only a payment method of exactly 1 shows the cash-on-delivery row; every other value
		// hides it.
		if (currentCustomer.getPaymentMethod() == 1) {
			txtCashOnDelivery.setText(R.string.cashOnDelivery);
			txtCashOnDelivery.setVisibility(View.VISIBLE);
		} else {
			txtCashOnDelivery.setVisibility(View.GONE);
		}
		// The signature row is shown only when stop data exists and reports that a signature is
		// required.
		if (stopDataDTO != null) {
			if (!stopDataDTO.isSignatureRequired()) {
				txtSignatureRequired.setVisibility(View.GONE);
			} else {
				txtSignatureRequired.setVisibility(View.VISIBLE);
			}
		} else {
			txtSignatureRequired.setVisibility(View.GONE);
		}
		// Like the other rows, this one is set both ways on each refresh; when there is no stop
		// it keeps whatever visibility it had.
		if (currentStop != null) {
			txtFullPaymentOfDelivery.setVisibility(currentStop.isFullPaymentOnDelivery() ? View.VISIBLE : View.GONE);
		}
	}

}
