/*
 * Shows the current route's safety checks as a list of type-102 transactions and saves the
 * answers. mapObjectToView loads the route and builds the list. It reuses transactions already
 * saved for the route, or else creates one unanswered transaction per safety check defined for the
 * route. SafetyAdapter edits those transactions in place as boxes are ticked and then invalidates
 * the menu, so onPrepareOptionsMenu enables submit only once every check is answered. Submitting
 * stamps each item, writes them all in one batch and closes the screen.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SafetyDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.RemarksDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.webservice.AsyncTaskManager;

import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SafetyChecksActivity extends BasicActivity implements
		RemarksDialog.RemarksDialogListener {
	private static final String TAG = SafetyChecksActivity.class.getName();
	private SafetyAdapter safetyAdapter;
	private List<TransactionDTO> safetyCheckTransactions;
	private List<SafetyDTO> safetyChecks;
	private TextView truckSafetyCheck;
	private RouteDTO routeDTO;
	private AsyncTaskManager taskManager;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// If creating the screen throws, the error is logged and the activity closes.
			super.onCreate(savedInstanceState, R.layout.activity_safetychecks);
		} catch (Exception e) {
			RaLog.e(TAG, "Failed to start SettingsActivity", e);
			finish();
		}
	}

	private void initSafetyChecksListView() {
		// The header takes list position 0, which shifts data positions by one; mapViewToObject
		// relies on this.
		View header = View.inflate(this, R.layout.safetychecksheader, null);
		listView = (ListView) findViewById(R.id.listSafetyChecks);
		listView.addHeaderView(header);

		truckSafetyCheck = (TextView) findViewById(R.id.truckSafetyCheck);
		truckSafetyCheck.setText(routeDTO.getTruckCode() + " "
				+ routeDTO.getTruckDescription());

		// 102 is the transaction type of safety checks, the same type given to the records built
		// below.
		safetyCheckTransactions = DatabaseHelper
				.getInstance()
				.getTransactionDBManager()
				.getAllTransactionsForRoute(
						RouteAssistantApp.getCurrentRouteID(),
						102, -1);

		// New checks are built only when none are saved yet, so answers saved earlier show again
		// when the screen reopens.
		if (safetyCheckTransactions == null
				|| !(safetyCheckTransactions.size() > 0)) {

			safetyChecks = DatabaseHelper
					.getInstance()
					.getSafetyDbMgr()
					.getAllSafetyChecksForRoute(
							RouteAssistantApp.getCurrentRouteID());
			if (safetyChecks != null && safetyChecks.size() > 0) {
				for (SafetyDTO safetyDTO : safetyChecks) {
					TransactionDTO safetycheck = new TransactionDTO();

					safetycheck.setRouteDto(routeDTO);
					// This uses the route's original route id, not the current route id that the
					// queries use.
					safetycheck.setRouteID(routeDTO.getOriginalRouteID());
					safetycheck.setType(102);
					// Status 0 marks the check unanswered even though string3 below is prefilled
					// from the check's default; the adapter ignores string3 until status becomes
					// 1.
					safetycheck.setStatus(0);
					safetycheck
							.setMobileDeviceData(new MobileDeviceDataDTO(
									RouteAssistantApp.getCurrentMobileDeviceID()));
					safetycheck.setString1(safetyDTO.getCode());
					safetycheck.setString2(safetyDTO.getDescription());
					safetycheck.setString3(safetyDTO.isOk() ? "Y" : "N");
					safetycheck.setSystemUserID(RouteAssistantApp
							.getCurrentSystemUserID());
					safetyCheckTransactions.add(safetycheck);
				}
			}
		}

		// The adapter is created once, and only when there are checks to show; with none,
		// safetyAdapter stays null and submit stays disabled.
		if (safetyAdapter == null) {
			if (safetyCheckTransactions != null
					&& safetyCheckTransactions.size() > 0) {
				safetyAdapter = new SafetyAdapter(this, this,
						safetyCheckTransactions);
				listView.setAdapter(safetyAdapter);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_safety_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.action_submit);
		// A disabled submit icon is dimmed to alpha 70 of 255; mutate keeps that change off the
		// drawable shared with other users.
		if (safetyAdapter == null || !safetyAdapter.areAllItemsEnabled()) {
			item.setEnabled(false);
			Drawable icon = item.getIcon();
			icon.mutate().setAlpha(70);
			item.setIcon(icon);
		} else {
			item.setEnabled(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_close:
			finish();
			return true;
		case R.id.action_submit:
			// Answers are saved before finishing; action_close finishes without saving the edits
			// held in memory.
			mapViewToObject();
			finish();
			return true;
		case R.id.action_remarks:
			FragmentManager fm = getFragmentManager();
			RemarksDialog remarks = new RemarksDialog();
			remarks.show(fm, "Remarks");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void init() {
	}

	@Override
	public void initListeners() {
	}

	@Override
	public void onOKRemarks(TransactionDTO transactionDto) {
		TransactionDTO transaction = transactionDto;
		transaction
				.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		DatabaseHelper.getInstance().getTransactionDBManager()
				.createOrUpdate(transactionDto);
	}

	@Override
	public void mapObjectToView() {
		// The route must be loaded before the list is built, since initSafetyChecksListView reads
		// its truck fields and ids.
		routeDTO = DatabaseHelper.getInstance().getRouteDbMgr()
				.queryForId(RouteAssistantApp.getCurrentRouteID());
		initSafetyChecksListView();
	}

	@Override
	public Object mapViewToObject() {
		List<TransactionDTO> records = new ArrayList<>();
		// save all status to database
		try {
			// position 0 is the list header
			for (int i = 1; i < listView.getAdapter().getCount(); i++) {
				// With the header, the adapter count includes it, so i from 1 to count-1 covers
				// each check once; for example, 5 checks give a count of 6 and i runs 1 to 5.
				TransactionDTO item = (TransactionDTO) listView
						.getItemAtPosition(i);
				item = (TransactionDTO) listView.getAdapter().getItem(i);
				// Each item is stamped at save time whether or not it was changed.
				item.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
				records.add(item);
			}

			// Everything is written in one batch call. Any exception, including one from a list
			// with no adapter, is only logged, and the caller still finishes the activity.
			DatabaseHelper.getInstance().getTransactionDBManager()
					.createOrUpdateListOfRecordsInBatch(records);
		} catch (Exception e) {
			RaLog.e(TAG, "Failed to start SettingsActivity", e);
		}
		return null;
	}

}
