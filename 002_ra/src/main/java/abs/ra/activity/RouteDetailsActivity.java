/*
 * Shows one route's details: its mileage, stop counts, charges and collections, and drives the
 * route through its lifecycle from start to completion and upload. onResume calls refresh, which
 * reads the current route, its type-100 and type-101 transactions and the per-route totals in one
 * database transaction, then fills every tab and rebuilds the options menu. Starting the route
 * chains dialogs: start mileage, then an optional safety-check question or relief-driver question,
 * then the tasks or stops screen. Entering the end mileage sets the route's status to 2 and can
 * trigger a connection test followed by a transaction upload, by REST or SOAP.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.activity.routetasks.RouteTasksActivity;
import abs.ra.activity.weareraccountability.RouteAccountabilityActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ReliefDriverDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SafetyDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.DatePickerFragment;
import abs.ra.fragment.MileageDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.ReliefDriverQuestionDialog;
import abs.ra.fragment.StartMileageDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.UploadWorkerProcess;
import abs.ra.webservices.rest.AbsRetrofitCallback;
import abs.ra.webservices.rest.RetrofitClient;
import abs.ra.webservices.soap.ErrorCodesEnum;
import abs.ra.webservices.soap.TestConnectionWebService;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.time.LocalDate;
import java.time.LocalDateTime;

import java.util.List;
import java.util.concurrent.Callable;

import org.ksoap2.serialization.SoapObject;

/**
 * Implements four dialog listener interfaces, so each dialog reports its result back through these
 * callbacks on this activity. routeDTO is shared state: refresh, existsStopsNotVisited and the
 * relief-driver handlers replace or change it, and most handlers persist it straight away.
 */
public class RouteDetailsActivity extends Activity implements MileageDialog.MileageDialogListener, StartMileageDialog.StartMileageDialogListener,
		QuestionYesNoDialog.QuestionYesNoDialogListener, ReliefDriverQuestionDialog.QuestionReliefDriverDialogListener {

	private final static String TAG = RouteDetailsActivity.class.getName();

	/**
	 * Bundle key under which openStartMileageDialog passes the route's stored start mileage to
	 * StartMileageDialog; it is public so the dialog side can read the same key.
	 */
	public static final String originalStartMileage = "originalStartMileageFromServer";

	/**
	 * QuestionYesNoDialog is used for two questions, and these two values tell actionYes and
	 * actionNo which question was answered.
	 */
	private static final int CALLED_FROM_UPLOAD_OPTION = 0;
	private static final int CALLED_FROM_CONFIRM_SAFETY_CHECK = 1;

	/**
	 * Set right after a yes/no dialog is shown; the answer arrives later through actionYes or
	 * actionNo, which read it to decide what to do.
	 */
	private int yesNoDialogCalledFrom;

	private Button btnStartRoute;
	private Button btnPreviewRoute;
	private ImageButton btnExpenses,btnSelectReliefDriver, btnClearReliefDriver, btnSelectRouteDate;
	private TextView txtEndMileage, txtReliefDriver, txtTotalMilesValue, txtTotalsCharge, txtCashDelays, txtRouteNrDescr,  txtDrivingDate,
			txtRouteCode, txtStartMileage, txtToBeVisitedValue, txtVisitedValue, txtUndeliverableValue, txtTruck,
			txtPreBilledAmount, txtAdjustmentsCharge, txtUndeliveredCharge, txtTotalToCollect, txtCashCollected, txtChecks,
			txtTotalCollected, txtExpenses, txtTotalDeposit;
	private LinearLayout layoutCashDelays;
	private RelativeLayout chargesUSLayout;

	private double cashDelaysAmount, preBilledAmount, adjustmentAmount, checksCollectedAmount, cashCollectedAmount, originalPayThisAmount,
			expensesAmount, undeliveredAmount, adjustmentAmountForCODcustomers;

	/**
	 * clicked stops a second start-mileage dialog from opening, and only setClicked clears it
	 * again. autoSyncRoute comes from the PDAAUTOSYNCROUTE configuration, and hasMessages records
	 * whether the driving date has any route-task messages.
	 */
	private boolean clicked, autoSyncRoute, showAccountability, hasMessages;
	/**
	 * Created lazily in refresh and then reused for every SOAP call this activity makes.
	 */
	private AsyncTaskManager taskManager;
	private RouteDTO routeDTO;
	/**
	 * First type-100 transaction of the route; when present, its double1 takes the place of the
	 * route's own start mileage.
	 */
	private TransactionDTO transactionStartDTO;
	/**
	 * First type-101 transaction of the route; when it is non-null, the end mileage counts as
	 * entered, and its long1 and long2 hold the relief driver's original ID and driver number.
	 */
	private TransactionDTO transactionEndDTO;
	private DatePickerFragment datePickerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_routedetails);
		initViewsAndData();
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * Only binds the views and creates the date picker; data is loaded later by refresh, which
	 * onResume calls after onCreate.
	 */
	public void initViewsAndData() {
		btnStartRoute = findViewById(R.id.btnStartRoute);
		btnPreviewRoute = findViewById(R.id.btnPreviewRoute);
		btnExpenses = findViewById(R.id.btnSeeExpenses);
		txtReliefDriver = findViewById(R.id.txtReliefDriverName);
		layoutCashDelays = findViewById(R.id.layoutCashDelays);
		btnSelectReliefDriver = findViewById(R.id.btnSelectReliefDriver);
		btnClearReliefDriver = findViewById(R.id.btnClearReliefDriver);
		btnSelectRouteDate = findViewById(R.id.btnSelectRouteDate);
		txtDrivingDate = findViewById(R.id.txtRouteDate);
		txtRouteNrDescr =  findViewById(R.id.txtRouteNrDescr);
		txtRouteCode = findViewById(R.id.txtRouteCode);
		txtTruck = findViewById(R.id.truck);
		txtStartMileage = findViewById(R.id.txtStartMileageValue);
		txtEndMileage = findViewById(R.id.txtEndMileageValue);
		txtTotalMilesValue = findViewById(R.id.txtTotalMilesValue);
		txtToBeVisitedValue = findViewById(R.id.txtToBeVisitedValue);
		txtVisitedValue = findViewById(R.id.txtVisitedValue);
		txtUndeliverableValue = findViewById(R.id.txtUndeliverableValue);
		txtPreBilledAmount = findViewById(R.id.prebilledAmount);
		txtAdjustmentsCharge = findViewById(R.id.adjustmentsCharge);
		txtUndeliveredCharge = findViewById(R.id.undeliveredCharge);
		txtTotalsCharge = findViewById(R.id.totalsCharge);
		txtTotalToCollect = findViewById(R.id.totalToCollect);
		txtCashDelays = findViewById(R.id.cashDelays);
		txtCashCollected = findViewById(R.id.cashCollected);
		txtChecks = findViewById(R.id.checks);
		txtTotalCollected = findViewById(R.id.totalCollected);
		txtExpenses = findViewById(R.id.expenses);
		txtTotalDeposit = findViewById(R.id.totalDeposit);
		chargesUSLayout = findViewById(R.id.layoutCharges);
		datePickerFragment = new DatePickerFragment();
	}

	/**
	 * Rebuilds all screen state from the database, so it runs on every resume and after the end
	 * mileage is confirmed.
	 */
	public void refresh() {

		final int noOfAmountDecimals = RouteAssistantApp.getNoOfAmountDecimals();

		// leave preview mode
		RouteAssistantApp.setBooleanGlobalProperty("previewRouteMode", false);

		try {
			// Every read runs inside one ORMLite transaction, so all totals come from the same
			// database state. If any step throws, the exception is only logged and the fields keep
			// the values they held before the call.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				public Void call() throws Exception {
					routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
					transactionEndDTO = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(routeDTO.getId(),
							101);
					transactionStartDTO = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(routeDTO.getId(),
							100);
					preBilledAmount = DatabaseHelper.getInstance().getInvoiceDbMgr()
							.computePrebilledAmountPerRoute(RouteAssistantApp.getCurrentRouteID());
					adjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager()
							.computeAdjustmentAmountPerRoute(RouteAssistantApp.getCurrentRouteID());
					undeliveredAmount = DatabaseHelper.getInstance().getInvoiceDbMgr()
							.computeUndeliverableAmountPerRoute(RouteAssistantApp.getCurrentRouteID());
					originalPayThisAmount = DatabaseHelper.getInstance().getInvoiceDbMgr()
							.computeOriginalPayThisAmountPerRoute(RouteAssistantApp.getCurrentRouteID());
					adjustmentAmountForCODcustomers = DatabaseHelper.getInstance().getTransactionDBManager()
							.computeAdjustmentAmountForCODPerRoute(RouteAssistantApp.getCurrentRouteID());
					cashDelaysAmount = DatabaseHelper.getInstance().getTransactionDBManager()
							.computeCashDelayAmountForCODPerRoute(RouteAssistantApp.getCurrentRouteID());
					cashCollectedAmount = DatabaseHelper.getInstance().getTransactionDBManager()
							.computeCashCollectedAmountPerRoute(RouteAssistantApp.getCurrentRouteID());
					checksCollectedAmount = DatabaseHelper.getInstance().getTransactionDBManager()
							.computeCheckCollectedAmountPerRoute(RouteAssistantApp.getCurrentRouteID());

					// has messages at this route
					hasMessages = DatabaseHelper.getInstance().getContactDBManager().getRouteTaskMessages(routeDTO.getDrivingDate()).size() > 0;

					// Expenses are the sum of the route's seven cost fields; e.g. parking 5 +
					// tolls 3 + fuel 40 with the rest at zero gives 48.
					expensesAmount = routeDTO.getParking() + routeDTO.getTolls() + routeDTO.getFuel() + routeDTO.getRepair()
							+ routeDTO.getFood() + routeDTO.getLodging() + routeDTO.getVoucherAmount();
					return null;
				}
			});
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		showAccountability = RouteAssistantApp.hasModule("SHOWACCOUNTABILITY");

		// A recorded start transaction overrides the route's start mileage, so a value the driver
		// entered wins over the one stored on the route.
		double startMileage;
		if (null != transactionStartDTO) {
			startMileage = transactionStartDTO.getDouble1();
		} else {
			startMileage = routeDTO.getStartMileage();
		}

		// Zero marks an end mileage that was never entered; populateMileageTab relies on this to
		// show the "not entered" label and a blank total.
		double endMileage;
		if (null != transactionEndDTO) {
			endMileage = transactionEndDTO.getDouble1();
		} else {
			endMileage = 0;
		}

		// Route Nr
		txtRouteNrDescr.setText(getResources().getString(R.string.msgRoute) + " " + routeDTO.getRouteNumber() + " " + routeDTO.getRouteDescription());

		// Route code
		if (RouteAssistantApp.hasModule("ROUTESORTING")) {
			txtRouteCode.setText(getResources().getString(R.string.routeCode) + " " + routeDTO.getRouteCode());
			txtRouteCode.setVisibility(View.VISIBLE);
		}

		//Driving date
		LocalDate date = ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate());
		String pattern = ABSDateUtils.getDayNameShortOfWeek(date) + " " + ABSDateUtils.formatDateUsingDeviceSettings(this, date.atStartOfDay(), false);
		txtDrivingDate.setText(pattern);

		// The date turns red whenever the driving date differs from the route's original driving
		// date, and stays grey otherwise; onDatePicked applies the same rule.
		LocalDate origingalDrivingDate = ABSDateUtils.fromLongToLocalDate(routeDTO.getOriginalDrivingDate());
		int colorId = date.compareTo(origingalDrivingDate) != 0 ? R.color.textColorRed : R.color.textColorGrey;
		txtDrivingDate.setTextColor(Utils.getColor(colorId));


		//Truck code
		txtTruck.setText(routeDTO.getTruckCode() + " " + routeDTO.getTruckDescription());

		//Preview button
		btnPreviewRoute.setVisibility(RouteAssistantApp.getBooleanConfigurationValue("PREVIEWROUTE") && routeDTO.getRouteStatus() == 0
				? View.VISIBLE
				: View.GONE);

		populateMileageTab(startMileage, endMileage);

		populateStopsTab();

		populateChargesTab(noOfAmountDecimals);

		populateCollectionsTab(noOfAmountDecimals);

		setStartButtonText();

		chargesUSLayout.setVisibility(RouteAssistantApp.getSettlementActive() ? View.VISIBLE : View.GONE);

		ConfigurationDTO autosyncConfig = RouteAssistantApp.getConfigurationObject("PDAAUTOSYNCROUTE");

		// When the configuration entry is missing, autoSyncRoute keeps its previous value, which
		// is false on first load.
		if (null != autosyncConfig)
			autoSyncRoute = Boolean.valueOf(autosyncConfig.getPropertyValue());

		// Makes Android call onPrepareOptionsMenu again, so the enabled state of the menu items
		// follows the freshly loaded transactions.
		invalidateOptionsMenu();

		if (null == taskManager)
			taskManager = new AsyncTaskManager();

		displayReliefDriver();

		displayCashDelays();
	}

	/**
	 * Status 0 shows "start", 1 (set by onOKStartMileage) shows "continue", and 2 (set by
	 * onOkEndMileage) shows "view"; any other value falls back to "start".
	 */
	private void setStartButtonText() {
		switch (routeDTO.getRouteStatus()) {
		case 0:

			btnStartRoute.setText(getResources().getString(R.string.startRoute));
			break;
		case 1:

			btnStartRoute.setText(getResources().getString(R.string.continueRoute));
			break;
		case 2:

			btnStartRoute.setText(getResources().getString(R.string.viewRoute));
			break;
		default:
			btnStartRoute.setText(getResources().getString(R.string.startRoute));
			break;
		}
	}

	/**
	 * Fills the collections tab from the amounts loaded in refresh. Total to collect is the
	 * original pay-this amount plus the adjustments for COD customers, and the deposit is what was
	 * collected minus expenses.
	 */
	private void populateCollectionsTab(int noOfAmountDecimals) {
		/** Collections tab **/

		double totalToCollect = originalPayThisAmount + adjustmentAmountForCODcustomers;
		txtTotalToCollect.setText(Utils.formatDouble(totalToCollect, noOfAmountDecimals));

		txtCashDelays.setText(Utils.formatDouble(cashDelaysAmount, noOfAmountDecimals));

		txtCashCollected.setText(Utils.formatDouble(cashCollectedAmount, noOfAmountDecimals));

		txtChecks.setText(Utils.formatDouble(checksCollectedAmount, noOfAmountDecimals));

		double totalCollected = cashCollectedAmount + checksCollectedAmount;
		txtTotalCollected.setText(Utils.formatDouble(totalCollected, noOfAmountDecimals));

		txtExpenses.setText(Utils.formatDouble(expensesAmount, noOfAmountDecimals));

		// E.g. cash 50 + checks 30 = 80 collected; with 15 of expenses the deposit shown is 65,
		// and it goes negative when expenses exceed what was collected.
		double totalDeposit = totalCollected - expensesAmount;
		txtTotalDeposit.setText(Utils.formatDouble(totalDeposit, noOfAmountDecimals));
	}

	/**
	 * Fills the charges tab from the amounts loaded in refresh. The total is pre-billed plus
	 * adjustments minus undelivered.
	 */
	private void populateChargesTab(int noOfAmountDecimals) {
		/** Charges tab **/
		//Pre-billed
		txtPreBilledAmount.setText(Utils.formatDouble(preBilledAmount, noOfAmountDecimals));

		//Adjustments
		txtAdjustmentsCharge.setText(Utils.formatDouble(adjustmentAmount, noOfAmountDecimals));

		//Undelivered
		txtUndeliveredCharge.setText(Utils.formatDouble(undeliveredAmount, noOfAmountDecimals));

		//Totals
		double totalsAmount = preBilledAmount + adjustmentAmount - undeliveredAmount;
		// E.g. pre-billed 100, adjustments 20 and undelivered 30 give a total of 90.
		txtTotalsCharge.setText(Utils.formatDouble(totalsAmount, noOfAmountDecimals));
	}

	/**
	 * Uses one decimal, formatted with the default locale by String.format. An end mileage of 0
	 * means it was not entered: the end shows the notEntered text and the total stays blank.
	 */
	private void populateMileageTab(double startMileage, double endMileage) {
		/** Mileage tab **/

		//start mileage
		txtStartMileage.setText(String.format("%.1f", startMileage));
		//end mileage
		txtEndMileage.setText(endMileage == 0 ? getResources().getString(R.string.notEntered) : (String.format("%.1f", endMileage)));
		//total miles
		txtTotalMilesValue.setText(endMileage == 0 ? "" : String.format("%.1f", (endMileage - startMileage)));
	}

	/**
	 * Fills the stops tab from the counts stored on the route.
	 */
	private void populateStopsTab() {
		/** Stops tab **/

		//to be visited
		txtToBeVisitedValue.setText(String.valueOf(routeDTO.getTotalStops() - routeDTO.getSettledStops() - routeDTO.getUndeliverableStops()));
		//visited
		txtVisitedValue.setText(String.valueOf(routeDTO.getSettledStops()));
		//undeliverable
		txtUndeliverableValue.setText(String.valueOf(routeDTO.getUndeliverableStops()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_routedetails_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs after each invalidateOptionsMenu call and sets each item's state from the route's
	 * current transactions and global flags.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem end = menu.findItem(R.id.action_endMileage);
		// End mileage can be entered only when the start transaction exists, no end transaction
		// exists yet, and every stop is settled or undeliverable. existsStopsNotVisited also
		// reloads routeDTO as a side effect.
		if (null == transactionEndDTO && !existsStopsNotVisited() && null != transactionStartDTO) {
			end.setEnabled(true);
		} else {
			disableMenuItem(end);
		}

		MenuItem upload = menu.findItem(R.id.action_upload);
		// Upload needs at least one linked transaction ready to sync, and it stays disabled while
		// an autosync upload is running so two uploads do not overlap.
		if (!isUploadButtonEnabled() || RouteAssistantApp.isUploadWithAutosyncInProgress()) {
			disableMenuItem(upload);
		} else {
			upload.setEnabled(true);
		}

		MenuItem safety = menu.findItem(R.id.action_safety);
		List<SafetyDTO> lst = DatabaseHelper.getInstance().getSafetyDbMgr().getAllSafetyChecksForRoute(RouteAssistantApp.getCurrentRouteID());
		// Safety checks are disabled once the end transaction exists, or when the route has no
		// safety checks defined.
		if (null != transactionEndDTO || (null == lst || lst.size() <= 0)) {
			disableMenuItem(safety);
		} else {
			safety.setEnabled(true);
		}

		// OFF cycle menu
		MenuItem offCycleMenu = menu.findItem(R.id.action_rd_offCycleCustomer);
		offCycleMenu.setVisible(RouteAssistantApp.isLoadOffCycleCustomersActive());

		// Accountability menu
		MenuItem accountabilityMenu = menu.findItem(R.id.action_route_accountability);
		accountabilityMenu.setVisible(showAccountability);

		// Even when visible, the accountability item is dimmed if no wearer accountability record
		// exists for the route.
		if (!DatabaseHelper.getInstance().getWearerAccountabilityDBManager().existsWearerAccountability(routeDTO, false, false))
			disableMenuItem(accountabilityMenu);

		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Disables the item and dims its icon to an alpha of 95 out of 255. mutate() gives this
	 * drawable its own state, so the alpha change does not spread to other users of the same icon
	 * resource.
	 */
	private void disableMenuItem(MenuItem end) {
		end.setEnabled(false);
		Drawable drawable = end.getIcon();
		drawable.mutate();
		drawable.setAlpha(95);
		end.setIcon(drawable);
	}

	private boolean isUploadButtonEnabled() {
		// The upload item depends only on whether this count is above zero.
		return (DatabaseHelper.getInstance().getTransactionDBManager().getNrOfRouteLinkedTransReadyToSync(RouteAssistantApp.getCurrentRouteID())) > 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager fragmentManager = getFragmentManager();

		switch (item.getItemId()) {
		// Opens the end-mileage dialog; the result comes back in onOkEndMileage.
		case R.id.action_endMileage:
			MileageDialog mileageDialog = new MileageDialog();
			mileageDialog.show(fragmentManager, "Mileage");
			invalidateOptionsMenu();
			return true;
		case R.id.action_rd_offCycleCustomer:
			// Off-cycle customers cannot be added while an autosync upload is running or after the
			// route has been exported; a toast explains why and the screen stays open.
			if (RouteAssistantApp.isUploadWithAutosyncInProgress() || DatabaseHelper.getInstance().getRouteDbMgr().isCurrentRouteExported(RouteAssistantApp.getCurrentRouteID())) {
				CustomToast.showLong(getApplicationContext(), getString(R.string.msgOffCycleSyncMessage));

				return true;
			}
			Intent offCycleIntent = new Intent(getApplicationContext(), OffCycleCustomerActivity.class);
			// The global off-cycle mode and the caller's tag are set before the off-cycle screen
			// starts.
			RouteAssistantApp.setOffCycleMode(true);
			RouteAssistantApp.setOffCycleCalledFromActivity(TAG);
			startActivity(offCycleIntent);
			return true;
		case R.id.action_route_accountability:
			Intent accountabilityIntent = new Intent(getApplicationContext(), RouteAccountabilityActivity.class);
			startActivity(accountabilityIntent);
			return true;
		case R.id.action_safety:
			Intent safetyChecksIntent = new Intent(getApplicationContext(), SafetyChecksActivity.class);
			startActivity(safetyChecksIntent);
			return true;
		case R.id.action_upload:

			// Asks for confirmation before uploading. The answer arrives in actionYes, which
			// checks yesNoDialogCalledFrom, so that field is set here as well.
			QuestionYesNoDialog yesNoDialog = new QuestionYesNoDialog();
			Bundle bundleTrans = new Bundle();
			bundleTrans.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
			bundleTrans.putString("PARAM_MESSAGE", getResources().getString(R.string.uploadRouteTransaction));
			yesNoDialog.setArguments(bundleTrans);
			yesNoDialog.show(fragmentManager, getResources().getString(R.string.uploadRouteTransaction));

			yesNoDialogCalledFrom = CALLED_FROM_UPLOAD_OPTION;
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called by MileageDialog once the end mileage is confirmed. It marks undelivered stops ready
	 * to export, sets the route to status 2 and, with autosync on, starts the upload chain.
	 */
	@Override
	public void onOkEndMileage(double endMileage, LocalDateTime time) {

		// The in-progress flag is raised first, so the upload and off-cycle options are blocked
		// while the automatic upload runs.
		if (autoSyncRoute) {
			RouteAssistantApp.setUploadWithAutosyncInProgress(true);
			invalidateOptionsMenu();
		}

		// mark the undelivered stop transactions ready to export and complete the route
		try {
			// If any step throws, ORMLite rolls back the export marking and the status change
			// together. The exception is only logged and refresh still runs.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				public Void call() throws Exception {
					DatabaseHelper.getInstance().getTransactionDBManager().markReadyToExportAllUndeliveredStopsTransForRoute(routeDTO.getId());
					updateRouteStatus(2);
					// This only starts the connection test, which runs asynchronously; the upload
					// runs later from its callback.
					if (autoSyncRoute)
						callTestAndUploadWebService();

					return null;
				}
			});

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		refresh();
	}

	/**
	 * Called by StartMileageDialog. It sets the route to status 1 and then picks one next step:
	 * the safety-check question, the relief-driver question, or straight on to the next screen.
	 */
	@Override
	public void onOKStartMileage(double startMileage, LocalDateTime time) {

		updateRouteStatus(1);
		RouteAssistantApp.setShowRouteTasks(true);

		if (hasRouteSafetyChecksToBeDone()) {
			openConfirmSafetyCheckConfirmDialog();
		} else {
			if (RouteAssistantApp.isReliefDriver()) {
				showQuestionReliefDriver();
			} else {
				goToNextActivity();
			}
		}
	}

	/**
	 * Changes the in-memory route and writes it to the database at once, so the stored status
	 * always matches what the screen shows.
	 */
	private void updateRouteStatus(int status) {
		routeDTO.setRouteStatus(status);

		DatabaseHelper.getInstance().getRouteDbMgr().update(routeDTO);
	}

	/**
	 * Asks whether to perform the safety checks. Yes opens SafetyChecksActivity and No goes on to
	 * goToNextActivity through actionYes and actionNo. The No path does not ask the relief-driver
	 * question.
	 */
	private void openConfirmSafetyCheckConfirmDialog() {
		FragmentManager fragmentManager = getFragmentManager();
		QuestionYesNoDialog question = new QuestionYesNoDialog();
		question.setBntNoMessage(getResources().getString(R.string.msgNo));
		question.setBntYesMessage(getResources().getString(R.string.msgYes));

		Bundle b = new Bundle();
		b.putString("PARAM_TITLE", getResources().getString(R.string.titleQuestion));
		b.putString("PARAM_MESSAGE", getResources().getString(R.string.performSafetyCheck));
		question.setArguments(b);
		question.show(fragmentManager, getResources().getString(R.string.uploadRouteTransaction));

		yesNoDialogCalledFrom = CALLED_FROM_CONFIRM_SAFETY_CHECK;
	}

	/**
	 * Wires the click handlers. It runs once, from onCreate, before onResume has loaded routeDTO.
	 */
	public void initListeners() {

		btnStartRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRouteAction(false);
			}
		});

		txtStartMileage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStartMileageDialog();
			}
		});

		// Same end-mileage dialog as the menu item, but it cannot be dismissed, and it opens only
		// before status 2 and once every stop is accounted for.
		txtEndMileage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RouteDetailsActivity.this.routeDTO.getRouteStatus() != 2 && !RouteDetailsActivity.this.existsStopsNotVisited()) {
					FragmentManager fragmentManager = RouteDetailsActivity.this.getFragmentManager();
					MileageDialog mileageDialog = new MileageDialog();
					mileageDialog.setCancelable(false);
					mileageDialog.show(fragmentManager, "Mileage");
				}
			}
		});

		//see Expenses
		btnExpenses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ExpensesActivity.class);
				startActivity(intent);
			}
		});

		btnSelectReliefDriver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SelectReliefDriverActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		// Removes the relief driver, shows the route man's name again, and clears long1 and long2
		// on the end transaction, which onActivityResult fills with the driver's ID and number.
		btnClearReliefDriver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				routeDTO.setReliefDriver(null);
				txtReliefDriver.setText(routeDTO.getRouteManName());

				if (null != transactionEndDTO) {
					transactionEndDTO.setLong1(null);
					transactionEndDTO.setLong2(null);

					DatabaseHelper.getInstance().getTransactionDBManager().update(transactionEndDTO);
				}

				DatabaseHelper.getInstance().getRouteDbMgr().update(routeDTO);

				btnClearReliefDriver.setVisibility(View.GONE);
			}
		});

		ConfigurationDTO configurationDTO = RouteAssistantApp.getConfigurationObject("PDASELECTDRIVINGDATE");
		// routeDTO is not loaded yet at this point, so the route is queried here directly; an ID
		// of -1 or below means there is no current route.
		RouteDTO currentRoute = RouteAssistantApp.getCurrentRouteID() > -1 ? DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID()) : null;

		// The date button is hidden for a route with status 2, or when PDASELECTDRIVINGDATE is
		// present and not true. A missing configuration entry leaves the button visible.
		if ((null != currentRoute && currentRoute.getRouteStatus() == 2) || (null != configurationDTO && !Boolean.valueOf(configurationDTO.getPropertyValue()))) {
			btnSelectRouteDate.setVisibility(View.GONE);
		}

		btnSelectRouteDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePickerFragment.show(getFragmentManager(), "datePicker");
			}
		});

		//datePicker listener
		datePickerFragment.setDatePickerListener((year, month, day) -> RouteDetailsActivity.this.onDatePicked(year, month, day));

		// The flag is set after startRouteAction, but the new activity starts only after this
		// handler returns, so it sees preview mode already set. refresh clears the flag when this
		// screen resumes.
		btnPreviewRoute.setOnClickListener(v -> {
			startRouteAction(true);
			RouteAssistantApp.setBooleanGlobalProperty("previewRouteMode", true);
		});
	}

	/**
	 * Saves a newly picked driving date. It updates the text colour against the original date,
	 * stores the date as longDate2 on the start transaction if that transaction exists, and then
	 * saves it on the route.
	 */
	private void onDatePicked(int year, int monthOfYear,
							  int day) {

		LocalDate pickedDateTime = LocalDate.of(year, monthOfYear, day);
		LocalDate originalDate = ABSDateUtils.fromLongToLocalDate(routeDTO.getOriginalDrivingDate());
		//modify color on date change
		int colorId = pickedDateTime.compareTo(originalDate) != 0 ? R.color.textColorRed : R.color.textColorGrey;
		txtDrivingDate.setTextColor(Utils.getColor(colorId));

		TransactionDTO transactionStart = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(routeDTO.getId(),
				100);
		
		if(null != transactionStart){
			transactionStart.setLongDate2(ABSDateUtils.fromLocalDateToLong(pickedDateTime));
			DatabaseHelper.getInstance().getTransactionDBManager().update(transactionStart);
		}
		
		routeDTO.setDrivingDate(ABSDateUtils.fromLocalDateToLong(pickedDateTime));
		
		// The label is built from the value just stored on the route, in the same form refresh
		// uses.
		txtDrivingDate.setText(ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate())) + " "
				+ ABSDateUtils.formatDateUsingDeviceSettings(this, ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate()).atStartOfDay(), false));

		DatabaseHelper.getInstance().getRouteDbMgr().update(routeDTO);
	}

	/**
	 * Validates if a Route has stops not visited
	 *
	 * @return boolean
	 */
	private boolean existsStopsNotVisited() {
		boolean verification = false;

		routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

		if (null == routeDTO || (routeDTO.getSettledStops() + routeDTO.getUndeliverableStops() < routeDTO.getTotalStops())) {
			verification = true;
		}
		return verification;
	}

	/**
	 * Yes answer from QuestionYesNoDialog: it starts the upload chain for the upload question, or
	 * opens the safety checks for the safety question.
	 */
	@Override
	public void actionYes() {

		if (yesNoDialogCalledFrom == CALLED_FROM_UPLOAD_OPTION) {
			callTestAndUploadWebService();
		} else if (yesNoDialogCalledFrom == CALLED_FROM_CONFIRM_SAFETY_CHECK) {
			Intent safetyChecksIntent = new Intent(getApplicationContext(), SafetyChecksActivity.class);
			startActivity(safetyChecksIntent);
		}
		invalidateOptionsMenu();
	}

	/**
	 * True when the route has at least one safety check type and fewer type-102 transactions with
	 * status 1 than there are types. E.g. 3 types with 2 done gives true, 3 with 3 gives false,
	 * and 0 types always gives false.
	 */
	private boolean hasRouteSafetyChecksToBeDone() {
		long safetyTypes = DatabaseHelper.getInstance().getSafetyDbMgr().countSafetyChecksForRoute(routeDTO.getId());
		long routeSafetyChecks = DatabaseHelper.getInstance().getTransactionDBManager().countTransactionsForRouteByTypeAndStatus(routeDTO.getId(),
				102, 1);
		return safetyTypes > 0 && (routeSafetyChecks == 0 || routeSafetyChecks < safetyTypes);
	}

	@Override
	public void actionNo() {
		if (yesNoDialogCalledFrom == CALLED_FROM_CONFIRM_SAFETY_CHECK) {
			goToNextActivity();
		}
	}

	/**
	 * Shows the route tasks screen only when tasks are enabled and the driving date has messages;
	 * otherwise the stops list opens.
	 */
	private void goToNextActivity() {
		//whether to show route tasks page or not...
		if (RouteAssistantApp.isShowRouteTasks() && hasMessages) {
			Intent intent = new Intent(getApplicationContext(), RouteTasksActivity.class);
			startActivity(intent);
		} else {
			Intent i = new Intent(getApplicationContext(), StopsActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Both upload methods use the same query for the current route's transactions and do nothing
	 * when the list is empty. This one passes the autosync flags to UploadWorkerProcess with no
	 * progress message.
	 */
	private void uploadTransactionsForAutoSync() {
		List<TransactionDTO> transactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForRoute(RouteAssistantApp.getCurrentRouteID(), -1,
				1);
		if (!Utils.isEmptyList(transactions)) {
			UploadWorkerProcess.callUploadTransactionsWebService(this, taskManager, routeDTO, transactions, false, null, true);
		}
	}

	/**
	 * Manual upload: it passes flags that differ from the autosync call and shows the "uploading"
	 * message.
	 */
	private void uploadTransaction() {
		List<TransactionDTO> transactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForRoute(RouteAssistantApp.getCurrentRouteID(), -1,
				1);
		if (!Utils.isEmptyList(transactions)) {
			UploadWorkerProcess.callUploadTransactionsWebService(this, taskManager, routeDTO, transactions, true, getResources().getString(R.string.msgUploading), false);
		}
	}

	private void callTestAndUploadRestWebService() {
		// The loading message is null during autosync, so the automatic upload after the end
		// mileage shows no loading text.
		AbsRetrofitCallback<String> absCallback = new AbsRetrofitCallback<String>(this, (autoSyncRoute ? null : getResources().getString(R.string.loading))) {

			@Override
			public void onSuccessResponse(String data) {
				RaLog.d(TAG, data);
				// The upload starts only when the server answers with the OK code; any other reply
				// shows a toast and uploads nothing.
				if (data.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
					if (autoSyncRoute) {
						uploadTransactionsForAutoSync();
					} else {
						uploadTransaction();
					}
				} else {
					CustomToast.showLong(getApplicationContext(), getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
				}
			}
		};

		RetrofitClient.testConnection().enqueue(absCallback);
	}

	// chains the test connection task with the upload methods
	private void callTestAndUploadSoapWebService() {
		TestConnectionWebService task = new TestConnectionWebService(this);
		SoapObject request = null;
		try {
			request = task.createRequest();

			taskManager.executeTask(task, request, autoSyncRoute ? null : getResources().getString(R.string.loading), new OnAsyncTaskCompleteListener<String>() {

				@Override
				public void onTaskFailed(Exception e) {
					// When the test fails during autosync, the in-progress flag is cleared and the
					// menu rebuilt, so the upload option can be used again.
					ErrorCodes.showConnectionErrorsOnTaskFail(RouteDetailsActivity.this, e, false);
					if (autoSyncRoute) {
						RouteAssistantApp.setUploadWithAutosyncInProgress(false);
						invalidateOptionsMenu();
					}
				}

				@Override
				public void onTaskCompleteSuccess(String data) {
					RaLog.d(TAG, data);
					// The SOAP reply is compared with the literal "OK"; any other reply shows a
					// toast and uploads nothing.
					if (data.equals("OK")) {
						if (autoSyncRoute) {
							uploadTransactionsForAutoSync();
						} else {
							uploadTransaction();
						}
					} else {
						CustomToast.showLong(getApplicationContext(), getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
					}
				}
			});
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Single entry point for both the manual and the automatic upload; Utils.isRestWebservice
	 * picks the transport.
	 */
	private void callTestAndUploadWebService() {
		RaLog.d(TAG, "callTestAndDownloadWebService");
		Utils.closeKeyboard(this);

		if (Utils.isRestWebservice()) {
			callTestAndUploadRestWebService();
		} else {
			callTestAndUploadSoapWebService();
		}
	}

	/**
	 * Handles the result of SelectReliefDriverActivity. Request 1 comes from the select button and
	 * request 2 from answering No to the relief-driver question. Both save the chosen driver on
	 * the route and on the end transaction, if there is one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TransactionDTO transactionEnd = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(routeDTO.getId(),
				101);

		if (requestCode == 1) {
			// A cancelled result may carry no Intent; it chooses no driver.
			ReliefDriverDTO reliefDriver = null == data ? null : (ReliefDriverDTO) data.getSerializableExtra("reliefDriver");

			// With no driver chosen, nothing is saved and, for request 2, the flow does not move
			// on to the next screen.
			if (null == reliefDriver)
				return;

			routeDTO.setReliefDriver(reliefDriver);

			//update end transaction
			if (null != transactionEnd) {
				// After setReliefDriver these null checks always pass, so long1 gets the driver's
				// original ID and long2 the driver number.
				transactionEnd.setLong1(null != routeDTO.getReliefDriver() ? routeDTO.getReliefDriver().getOriginalID() : null);
				transactionEnd.setLong2(null != routeDTO.getReliefDriver() ? routeDTO.getReliefDriver().getDriverNumber() : null);
				DatabaseHelper.getInstance().getTransactionDBManager().update(transactionEnd);
			}

			//update route
			DatabaseHelper.getInstance().getRouteDbMgr().update(routeDTO);

			txtReliefDriver.setText(reliefDriver.getName());
			btnClearReliefDriver.setVisibility(View.VISIBLE);
		}

		// Request 2 belongs to the route-start flow, so after saving it goes on to the next screen
		// instead of updating the label.
		if (requestCode == 2) {

			ReliefDriverDTO reliefDriver = null == data ? null : (ReliefDriverDTO) data.getSerializableExtra("reliefDriver");

			if (null == reliefDriver)
				return;

			routeDTO.setReliefDriver(reliefDriver);

			//update end transaction
			if (null != transactionEnd) {
				transactionEnd.setLong1(null != routeDTO.getReliefDriver() ? routeDTO.getReliefDriver().getOriginalID() : null);
				transactionEnd.setLong2(null != routeDTO.getReliefDriver() ? routeDTO.getReliefDriver().getDriverNumber() : null);
				DatabaseHelper.getInstance().getTransactionDBManager().update(transactionEnd);
			}

			//update route
			DatabaseHelper.getInstance().getRouteDbMgr().update(routeDTO);

			goToNextActivity();
		}
	}

	//<editor-fold desc="ReliefDriver methods">
	private void showQuestionReliefDriver() {
		FragmentManager fragmentManager = getFragmentManager();

		Bundle bundle = new Bundle();

		String message = getResources().getString(R.string.msgAreYouTheDriverQuestion1) +
				" " + routeDTO.getRouteManName() + " " +
				getResources().getString(R.string.msgAreYouTheDriverQuestion2);

		bundle.putCharSequence("PARAM_TITLE", getResources().getString(R.string.titleQuestion));
		bundle.putCharSequence("PARAM_MESSAGE", message);

		ReliefDriverQuestionDialog reliefDriverQuestionDialog = new ReliefDriverQuestionDialog();
		reliefDriverQuestionDialog.setArguments(bundle);
		reliefDriverQuestionDialog.show(fragmentManager, "Start Mileage");
	}

	/**
	 * An unstarted route asks for the start mileage first. Continuing, or previewing, goes
	 * straight to the next screen, and preview also forces the route tasks page to be allowed.
	 */
	private void startRouteAction(boolean previewMode) {
		//initializes route settings
		if (routeDTO.getRouteStatus() == 0 && !previewMode) {
			openStartMileageDialog();
		} else {
			//when "continue route" is pressed
			if (previewMode)
				RouteAssistantApp.setShowRouteTasks(true);

			goToNextActivity();
		}
	}

	private void openStartMileageDialog() {
		// pass the route's start mileage to the dialog
		if (routeDTO.getRouteStatus() != 2 && !clicked) {
			FragmentManager fragmentManager = getFragmentManager();
			Bundle bundle = new Bundle();
			bundle.putDouble(originalStartMileage, routeDTO.getStartMileage());
			StartMileageDialog startMileageDialog = new StartMileageDialog();
			startMileageDialog.setArguments(bundle);
			startMileageDialog.setCallingActivity(this);
			// The dialog cannot be dismissed, so the route cannot start without a start mileage
			// entered through onOKStartMileage.
			startMileageDialog.setCancelable(false); // can't dismiss
			startMileageDialog.show(fragmentManager, "Start Mileage");
			clicked = true;
		}
	}

	@Override
	public void actionReliefDriverYes() {
		goToNextActivity();
	}

	@Override
	public void actionReliefDriverNo() {
		Intent intent = new Intent(getApplicationContext(), SelectReliefDriverActivity.class);
		startActivityForResult(intent, 2);
	}

	/**
	 * Shows the relief-driver name and buttons, but only when relief-driver mode is on. A stored
	 * driver with an original ID above 0 is reloaded from the database by that ID, and a route
	 * with status 2 hides both buttons.
	 */
	private void displayReliefDriver() {

		if (RouteAssistantApp.isReliefDriver()) {
			btnSelectReliefDriver.setVisibility(View.VISIBLE);

			if (null != routeDTO.getReliefDriver() && routeDTO.getReliefDriver().getOriginalID() > 0) {
				routeDTO.setReliefDriver(DatabaseHelper.getInstance().getReliefDriverDBManager().queryForId(routeDTO.getReliefDriver().getOriginalID()));

				txtReliefDriver.setText(routeDTO.getReliefDriver().getName());
				btnSelectReliefDriver.setVisibility(View.VISIBLE);
				btnClearReliefDriver.setVisibility(View.VISIBLE);

			} else {
				txtReliefDriver.setText(routeDTO.getRouteManName());
				btnClearReliefDriver.setVisibility(View.GONE);
			}

			if (routeDTO.getRouteStatus() == 2) {
				btnSelectReliefDriver.setVisibility(View.GONE);
				btnClearReliefDriver.setVisibility(View.GONE);
			}
		} else {
			btnSelectReliefDriver.setVisibility(View.GONE);
			btnClearReliefDriver.setVisibility(View.GONE);

			txtReliefDriver.setText(routeDTO.getRouteManName());
		}

	}

	/**
	 * The cash-delays row shows only when the route has stop data with payment type 1.
	 */
	private void displayCashDelays() {
		if (null != DatabaseHelper.getInstance().getStopDataDbMgr().getStopDataForRouteIDAndPaymentType(routeDTO.getId(), 1)) {
			layoutCashDelays.setVisibility(View.VISIBLE);
		} else {
			layoutCashDelays.setVisibility(View.GONE);
		}
	}

	//</editor-fold>


	public boolean isClicked() {
		return clicked;
	}

	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}

}
