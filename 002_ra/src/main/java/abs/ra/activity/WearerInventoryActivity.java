/*
 * Shows one wearer's inventory lines for the current stop and customer, and lets the user start
 * changes on them or undo pending ones. The stop, wearer and customer IDs come from
 * RouteAssistantApp: onCreate loads those records, and onResume rebuilds the header, the list and
 * its listeners. refreshData reloads the wearer and its lines and then invalidates the options
 * menu, so the menu's enabled states follow the data. Menu items either open other screens or
 * start the quit flow, which ends in a dialog callback that writes the quit transactions inside
 * one database transaction. A long click on a line with a pending transaction stores that line's
 * ID and transaction type in RouteAssistantApp and asks for confirmation; actionYes reads both
 * values back to undo that transaction.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.InvoiceLineCreationProcess;
import abs.ra.activity.returntostock.ReturnItemsProcess;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.activity.weareraccountability.WearerAccountabilityActivity;
import abs.ra.activity.workordervisibility.SelectGarmentOrderActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.MerchandiseBuyoutChargeDialog;
import abs.ra.fragment.QuestionReasonCodeDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.util.WearerUtils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements both dialog listeners, so the quit dialog and the cancel-confirmation dialog report
 * back to this activity. The ID of the line being acted on and the chosen transaction type pass
 * between the methods through RouteAssistantApp rather than through parameters.
 */
public class WearerInventoryActivity extends Activity implements
		QuestionReasonCodeDialog.QuestionReasonCodeDialogListener,
		QuestionYesNoDialog.QuestionYesNoDialogListener {
	private static final String TAG = WearerInventoryActivity.class.getName();
	/**
	 * Assigned in onStart and used as the context for toasts shown from the long-click handler.
	 */
	protected Activity currentAct;
	private ListView listView;
	private WearerInventoriesAdapter wearerInventoriesAdapter;

	/**
	 * Loaded only when the wearer's transaction carries a Long11 value; populateTextViews shows it
	 * when the app setting also allows it.
	 */
	private ConsumptionPointDTO consPoint;
	private StopDTO currentStop;
	private WearerDTO currentWearer;
	private CustomerDTO currentCustomer;
	/**
	 * Set by onOkReasonCodeDialog just before the quit transactions are written, and read inside
	 * the database callable that creates them.
	 */
	private ReasonCodeDTO quitWearerReason;
	/**
	 * True only when the last createQuitWearerTransaction call committed its database transaction.
	 */
	private boolean quitWearerSaved;
	/**
	 * True once refreshData finds an inventory line whose product is not MBYO for its customer.
	 * The quit action uses it to choose between the buyout-charge dialog and the reason-code
	 * dialog.
	 */
	private boolean existNonMBYO;
	/**
	 * Read from the SHOWWO configuration value; it only sets whether the work-order menu item is
	 * visible.
	 */
	private boolean hasShowWO;
	/**
	 * Set once in onCreate. Together with isAddedWearer, it disables the work-order menu item.
	 */
	private boolean hasWorkOrders;
	private boolean isAddedWearer;
	/**
	 * Module flags read on each refreshFieldValues call, and only when both the customer and the
	 * wearer were loaded.
	 */
	private boolean showAccountability;
	private boolean hasMerchandiseBuyoutCharge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// If any lookup fails, the exception is only logged and the activity carries on with
		// whatever fields were loaded before the failure.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_wearer_inventory);
			currentStop = DatabaseHelper.getInstance().getStopDbMgr()
					.queryForId(RouteAssistantApp.getCurrentStopID());
			currentWearer = DatabaseHelper.getInstance().getWearerDBMgr()
					.queryForId(RouteAssistantApp.getCurrentWearerID());
			currentCustomer = DatabaseHelper.getInstance()
					.getCustomerDBManager()
					.queryForId(RouteAssistantApp.getCurrentCustomerID());
			// Computed once here from the wearer loaded above, and not recomputed on resume.
			isAddedWearer = DatabaseHelper.getInstance().getWearerDBMgr()
					.isAddedWearer(currentWearer.getId());
			hasWorkOrders = DatabaseHelper.getInstance()
					.getWorkOrderDBManager()
					.hasWorkOrders(currentCustomer.getId(), currentWearer.getId());
		} catch (Exception e) {
			RaLog.e(TAG, "Failed to start WearerInventoryActivity", e);
		}
	}

	@Override
	protected void onResume() {
		// Runs before super.onResume, so the views and listeners are rebuilt each time the user
		// comes back from a child screen where the data may have changed.
		refreshFieldValues();
		super.onResume();
	}

	public void refreshFieldValues() {
		TextView txtCustomerNameHeader = (TextView) findViewById(R.id.txtCustomerNameHeader);
		TextView txtAccountNoHeader = (TextView) findViewById(R.id.txtAccountNoHeader);
		LinearLayout layoutWearerQuitDate = (LinearLayout) findViewById(R.id.layoutWearerQuitDate);
		TextView txtWearerQuitDate = (TextView) findViewById(R.id.txtWearerQuitDate);
		LinearLayout layoutWearerConsPointView = (LinearLayout) findViewById(R.id.layoutWearerConsPointView);

		if (currentWearer != null) {
			WearerFunctionDTO wearerFunctionDto = DatabaseHelper.getInstance()
					.getWearerFunctionDBMgr()
					.queryForId(currentWearer.getFunctionID());
			DepartmentDTO departmentDto = DatabaseHelper.getInstance()
					.getDepartmentDBMgr()
					.queryForId(currentWearer.getDepartmentID());

			// Long11 of the wearer's own transaction holds the consumption point ID that is looked
			// up here.
			if (currentWearer.getTransaction() != null
					&& currentWearer.getTransaction().getLong11() != null) {
				consPoint = DatabaseHelper
						.getInstance()
						.getConsumptionPointDBManager()
						.queryForId(
								currentWearer.getTransaction().getLong11()
										.longValue());
			}
			// This call goes through refreshData, which reloads currentWearer. Everything below
			// this line therefore uses the freshly loaded wearer, while the function and
			// department above were looked up from the previous instance.
			initWearerInventoriesListView();

			if (currentCustomer != null && currentWearer != null) {
				txtCustomerNameHeader.setText(currentCustomer
						.getCustomerName());
				txtAccountNoHeader.setText(String.valueOf(currentCustomer
						.getCustomerNumber()));
				populateTextViews(layoutWearerConsPointView, wearerFunctionDto, departmentDto);

				try {
					// A missing SHOWWO entry leaves hasShowWO unchanged. A value that cannot be
					// read is logged and the flag becomes false.
					ConfigurationDTO config = RouteAssistantApp
							.getConfigurationObject("SHOWWO");
					if (config != null)
						hasShowWO = Boolean.valueOf(config.getPropertyValue());
				} catch (Exception e) {
					hasShowWO = false;
					RaLog.e(TAG, e.getMessage(), e);
				}
				showAccountability = RouteAssistantApp
						.hasModule("SHOWACCOUNTABILITY");
				hasMerchandiseBuyoutCharge = RouteAssistantApp
						.hasModule("MERCHANDISEBUYOUTCHARGE");
			}
			Button btnAddProduct = (Button) findViewById(R.id.btnAddProduct);
			// For a wearer who has quit, the quit date row is shown, built from the stored
			// date-inactive long at the start of that day and formatted with the device settings.
			if (isInactiveWearer()) {
				layoutWearerQuitDate.setVisibility(LinearLayout.VISIBLE);
				txtWearerQuitDate.setText(ABSDateUtils
						.formatDateUsingDeviceSettings(this,
								ABSDateUtils.fromLongToLocalDate(
										currentWearer.getDateInactive()).atStartOfDay(), false));
			} else {
				layoutWearerQuitDate.setVisibility(LinearLayout.GONE);
			}
			// Adding products is blocked when the wearer's transaction is type 301 (the type this
			// class gives quit transactions) or 350, when the wearer is inactive, or in end-route
			// view mode. The listener below is still attached, but a disabled button does not
			// deliver clicks.
			if (hasOneOfTransactions(301, 350) || isInactiveWearer() || isEndRouteViewMode()) {
				btnAddProduct.setEnabled(false);
			}
			// Button add product to wearer
			btnAddProduct.setOnClickListener((v) -> {
				actionAddProduct();
			});
		}
	}

	/**
	 * Fills the wearer detail fields. A function or department that was not found shows as an
	 * empty string rather than failing.
	 */
	private void populateTextViews(LinearLayout layoutWearerConsPointView, WearerFunctionDTO wearerFunctionDto, DepartmentDTO departmentDto) {
		((TextView) findViewById(R.id.txtWearerInventoryWearerNr)).setText(String.valueOf(currentWearer.getWearerNumber()));
		((TextView) findViewById(R.id.txtWearerAdminNr)).setText(currentWearer.getAdminNumber());
		((TextView) findViewById(R.id.txtWearerName)).setText(currentWearer.getFullName());
		((TextView) findViewById(R.id.txtInventoryWearerEmblemName)).setText(currentWearer.getEmblemName());
		((TextView) findViewById(R.id.txtWearerFunction)).setText(wearerFunctionDto != null ? wearerFunctionDto.getFunctionDescription() : "");
		((TextView) findViewById(R.id.txtWearerDepartment)).setText(departmentDto != null ? departmentDto.getDepartmentDescription() : "");
		if (RouteAssistantApp.showWearerConsumptionPoint() && consPoint != null) {
			layoutWearerConsPointView.setVisibility(LinearLayout.VISIBLE);
			((TextView) findViewById(R.id.txtWearerConsPoint)).setText(consPoint != null ? consPoint.getConsPointDescription() : "");
		}
		// Builds the bank/locker text. For example, bank "B1" with locker "L7" gives "B1/L7", bank
		// "B1" with no locker gives "B1", and with no bank the locker code is shown as it is,
		// which may be null or empty.
		String bankLocker = "";
		if (currentWearer.getBankCode() != null && !"".equals(currentWearer.getBankCode())
				&& currentWearer.getLockerCode() != null && !"".equals(currentWearer.getLockerCode())) {
			bankLocker = currentWearer.getBankCode() + "/" + currentWearer.getLockerCode();
		} else if (currentWearer.getBankCode() != null && !"".equals(currentWearer.getBankCode())) {
			if (currentWearer.getLockerCode() == null || "".equals(currentWearer.getLockerCode())) {
				bankLocker = currentWearer.getBankCode();
			}
		} else {
			bankLocker = currentWearer.getLockerCode();
		}
		((TextView) findViewById(R.id.txtWearerBankLocker)).setText(bankLocker);
	}

	/**
	 * When the wearer's own transaction is type 300 (the type startAddWearer sets for add-a-like),
	 * the product is added under that transaction and its reason code is passed along. In every
	 * other case, including a wearer with no transaction, type 302 is used.
	 */
	private void actionAddProduct() {
		Intent i = new Intent(getApplicationContext(),
				SelectProductActivity.class);
		if (currentWearer.getTransaction() != null
				&& currentWearer.getTransaction().getType().intValue() == 300) {
			RouteAssistantApp.setCurrentTransactionType(300);
			i.putExtra("addProduct", true);
			if (currentWearer.getTransaction().getReasonCodeDTO() != null)
				i.putExtra("reasonCodeID", currentWearer.getTransaction()
						.getReasonCodeDTO().getReasonCodeID());
		} else
			RouteAssistantApp
					.setCurrentTransactionType(302);
		startActivity(i);
	}

	/**
	 * Never true in off-cycle mode. Otherwise it depends only on the stop's access mode being 3.
	 */
	private boolean isEndRouteViewMode() {
		return !RouteAssistantApp.isOffCycleMode()
				&& currentStop.getAccessMode() == 3;
	}

	/**
	 * Like isEndRouteViewMode but for access mode 2. It is only used to disable the transfer menu
	 * item.
	 */
	private boolean isViewOnlyAccessMode() {
		return !RouteAssistantApp.isOffCycleMode()
				&& currentStop.getAccessMode() == 2;
	}

	/**
	 * Compares date longs, so a wearer whose date inactive equals today already counts as
	 * inactive, as does any earlier date.
	 */
	private boolean isInactiveWearer() {
		return currentWearer.getDateInactive() <= ABSDateUtils
				.getLocalDateLong();
	}

	/**
	 * refreshData must run first because it creates the adapter and assigns listView. Both
	 * listeners below depend on them.
	 */
	private void initWearerInventoriesListView() {
		refreshData();

		listView.setOnItemClickListener(
				(parent, view, position, id) -> { 
                // A short click stores the adapter item ID as the current wearer inventory ID; the
                // product screen reads the line from that shared state.
                Intent i = new Intent(
                        getApplicationContext(),
                        ViewWearerProductActivity.class);
                RouteAssistantApp
                        .setCurrentWearerInventoryID(wearerInventoriesAdapter
                                .getItemId(position));
                startActivity(i);});

		// The long-click handler always returns true, so the long press is consumed and the
		// short-click listener does not open the product screen as well.
		listView.setOnItemLongClickListener(
				(parent, view, position, id) -> 
				wearerInventoryListViewListener(parent, position));
	}

	/**
	 * Handles a long press by offering to cancel the selected line's pending transaction. Lines
	 * without a transaction, end-route view mode, off-cycle wearers that have RTS transactions,
	 * and transactions with status 2 all stop here, the last three with a toast. Otherwise it sets
	 * the current transaction type to the line's transaction type so actionYes can branch on it.
	 */
	private boolean wearerInventoryListViewListener(AdapterView<?> parent, int position) {
		// Clears the background of every visible row, which resets any highlight left by an
		// earlier selection.
		for (int i = 0; i < parent.getChildCount(); i++) {
			parent.getChildAt(i).setBackgroundColor(
					Color.TRANSPARENT);
		}
		// make the QuestionDialog to show and to do the change.
		RouteAssistantApp
				.setCurrentWearerInventoryID(wearerInventoriesAdapter
						.getItemId(position));
		WearerInventoryDTO wInvDTO = DatabaseHelper.getInstance()
				.getWearerInventoryDBMgr()
				.queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
		// No transaction means there is nothing to cancel. The current wearer inventory ID has
		// still been updated by the step above.
		if (wInvDTO.getTransaction()==null) {
			return true;
		}
		if (isEndRouteViewMode()) {
			CustomToast.showLong(currentAct, getResources().getString(
					R.string.msgTransactionRouteCompleted));
			return true;
		}
		if (RouteAssistantApp.isOffCycleMode()) {
			boolean exitsRTSTransactions = DatabaseHelper.getInstance()
					.getTransactionDBManager()
					.existsRTSTransactions(currentWearer.getId());
			if (exitsRTSTransactions) {
				CustomToast.showLong(currentAct, getResources().getString(
						R.string.msgOffCycleWearer));
				return true;
			}
		}
		if (wInvDTO.getTransaction() != null
				&& wInvDTO.getTransaction().getStatus().intValue() == 2) {
			CustomToast.showLong(currentAct, getResources().getString(
					R.string.msgTransactionCancelUpload));
			return true;
		}
		TransactionDTO trans = wInvDTO.getTransaction();
		RouteAssistantApp.setCurrentTransactionType(trans.getType());
		FragmentManager fragmentManager = getFragmentManager();

		QuestionYesNoDialog dialog = new QuestionYesNoDialog();
		dialog.setBntYesMessage(getResources().getString(R.string.msgYes));
		dialog.setBntNoMessage(getResources().getString(R.string.msgNo));
		String message = "";
		// Only these transaction types map to a message. Any other type, such as 301, leaves the
		// message empty, so no dialog is shown even though the current transaction type was
		// already changed.
		switch (trans.getType()) {
		case 314:
			message = getResources().getString(R.string.titleModifyWearerInventory);
			break;
		case 303:
			message = getResources().getString(R.string.txtAddWearerInvQuitProduct);
			break;
		case 304:
			message = getResources().getString(R.string.txtAddWearerInvExchangeProduct);
			break;
		case 305:
			message = getResources().getString(R.string.txtAddWearerInvExchangeSize);
			break;
		case 302:
			message = getResources().getString(R.string.txtAddWearerInvAddProduct);
			break;
		case 307:
			message = getResources().getString(R.string.txtAddWearerInvIncreaseInv);
			break;
		case 306:
			message = getResources().getString(R.string.txtAddWearerInvDecreaseInv);
			break;
		case 312:
			message = getResources().getString(R.string.txtAddWearerInvReplaceWIL);
			break;
		case 313:
			message = getResources().getString(R.string.wearerProdBtnReplaceLoss);
			break;
		}
		if (!"".equals(message)) {
			Bundle bundle = new Bundle();
			bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
			bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.msgAreyouSureCancelTransaction) + " " + message + "?");
			dialog.setArguments(bundle);
			// The confirmation text doubles as the fragment tag. Answering yes calls actionYes and
			// answering no calls actionNo.
			dialog.show(fragmentManager, getResources().getString(R.string.msgAreyouSureCancelTransaction) + " " + message + "?");
		}
		
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		currentAct = this;
	}

	/**
	 * Runs after each invalidateOptionsMenu from refreshData, so the enabled and visible states
	 * follow the latest wearer transaction and database state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_modify_wearer);
		// Modify is blocked when the wearer's transaction is type 300, 301, 350 or 313, when the
		// wearer is inactive, or in end-route view mode.
		if (hasOneOfTransactions(300, 301,
				350, 313) || isInactiveWearer() || isEndRouteViewMode()) {
			item.setEnabled(false);
			Drawable icon = item.getIcon();
			// mutate() gives this item its own drawable state before the alpha change, so the
			// dimming (95 out of 255) is not applied to other users of the same icon resource.
			icon.mutate().setAlpha(95);
			item.setIcon(icon);
		} else {
			item.setEnabled(true);
		}

		item = menu.findItem(R.id.action_quit_wearer);
		// Quit is blocked for transaction types 300, 301, 311 and 350, for an inactive wearer, and
		// in end-route view mode. This stops a second quit from being created over the first one.
		if (hasOneOfTransactions(300, 301,
				311, 350) || isInactiveWearer() || isEndRouteViewMode()) {
			item.setEnabled(false);
			Drawable icon = item.getIcon();
			icon.mutate().setAlpha(95);
			item.setIcon(icon);
		} else {
			item.setEnabled(true);
		}

		item = menu.findItem(R.id.action_make_a_like);
		// Only end-route view mode disables this item. The free-locker check happens when the item
		// is selected.
		if (isEndRouteViewMode()) {
			item.setEnabled(false);
			Drawable icon = item.getIcon();
			icon.mutate().setAlpha(95);
			item.setIcon(icon);
		}

		item = menu.findItem(R.id.action_show_work_orders);
		// Visibility follows the SHOWWO setting, and enabling is checked separately. A wearer
		// added on the device, or one with no work orders, sees a dimmed, disabled item.
		item.setVisible(hasShowWO);
		if (isAddedWearer || !hasWorkOrders) {
			item.setEnabled(false);
			Drawable icon = item.getIcon();
			icon.mutate().setAlpha(70);
			item.setIcon(icon);
		}

		item = menu.findItem(R.id.action_wi_route_accountability);
		item.setVisible(showAccountability);
		// Disabled in off-cycle mode, or when the accountability check with these arguments finds
		// no records.
		if (RouteAssistantApp.isOffCycleMode() || !DatabaseHelper.getInstance().getWearerAccountabilityDBManager()
				.existsWearerAccountability(null, true, false)) {
			item.setEnabled(false);
			Drawable icon = item.getIcon();
			icon.mutate().setAlpha(70);
			item.setIcon(icon);
		}
		
		item = menu.findItem(R.id.action_wearer_transfer);
		final MobileDeviceDataDTO deviceData = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
		String abssoluteVersion = deviceData != null ? deviceData.getAbssoluteVersion() : null;
		boolean isUNFSCT = RouteAssistantApp.hasModule("UNFCUSTOM");
		// The transfer item is shown only with the UNFCUSTOM module and a known server version.
		// The version string is reduced by Utils to an integer and compared with 90401.
		if(isUNFSCT && abssoluteVersion != null)  {
			int customerServerVersion = Utils.getAbssoluteServerVersionNoReleaseOrPatch(abssoluteVersion);
			item.setVisible(customerServerVersion >= 90401);
		} else {
			item.setVisible(false);
		}
		// Independent of visibility, the item is disabled when a transfer transaction already
		// exists for this wearer or the stop is in view-only access mode.
		if (DatabaseHelper.getInstance().getTransactionDBManager()
				.existsSpecificWearerTransferTransactionsForActiveWearer(currentWearer.getId()) ||
				isViewOnlyAccessMode()) {
			item.setEnabled(false);
			final Drawable icon = item.getIcon();
			icon.mutate().setAlpha(70);
			item.setIcon(icon);
		}
		
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_wearer_inventory_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Reloads the wearer and its inventory lines, recreates the adapter and asks for the options
	 * menu to be rebuilt. Several cancel paths call it again after they change data.
	 */
	private void refreshData() {
		currentWearer = DatabaseHelper.getInstance().getWearerDBMgr()
				.queryForId(RouteAssistantApp.getCurrentWearerID());
		List<WearerInventoryDTO> wearerInventoriesList = DatabaseHelper
				.getInstance().getWearerInventoryDBMgr()
				.getAllWearerInventoriesForWearer(currentWearer.getId());
		// Stops at the first product that is not MBYO. If every product is MBYO, the flag ends
		// false. Without the buyout module, the flag keeps whatever value it had before.
		if (hasMerchandiseBuyoutCharge) {
			for (WearerInventoryDTO invWearer : wearerInventoriesList) {
				existNonMBYO = !DatabaseHelper.getInstance().getCustProdDBMgr()
						.isCustomerProductMBYO(invWearer.getCustomerID(), invWearer.getProductDTO().getId());
				if (existNonMBYO) {
					break;
				}
			}
		}
		wearerInventoriesAdapter = new WearerInventoriesAdapter(
				getApplicationContext(), this, wearerInventoriesList);
		listView = (ListView) findViewById(R.id.listWearerInventory);
		listView.setAdapter(wearerInventoriesAdapter);
		wearerInventoriesAdapter.wearerInventoriesList = wearerInventoriesList;
		// Posts the notification to the UI thread, so this also works when refreshData is reached
		// from code that is not on it.
		runOnUiThread(() -> wearerInventoriesAdapter.notifyDataSetChanged());
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_quit_wearer:
			// Reloads first so existNonMBYO reflects the current lines before the dialog is
			// chosen. Type 301 is set so later screens see a quit in progress.
			refreshData();
			RouteAssistantApp
					.setCurrentTransactionType(301);
			RouteAssistantApp.setAddALikeMode(false);
			FragmentManager fragmentManager = getFragmentManager();
			// The buyout-charge dialog is used only when the module is on and every line is MBYO.
			// Otherwise the reason-code dialog is used, and it calls back into
			// onOkReasonCodeDialog.
			if (hasMerchandiseBuyoutCharge && !existNonMBYO) {
				return showMerchandiseBuyoutChargeDialog(fragmentManager);
			} else {
				return showQuestionReasonCodeDialog(fragmentManager);
			}
		case R.id.action_make_a_like:
			// When the customer requires lockers and has none free, add-a-like is refused with a
			// toast instead of opening the wearer screen.
			if (currentCustomer.isUseLockerObligated() && !DatabaseHelper.getInstance().getLockerDBMgr()
					.hasCustomerAnyFreeLockers(currentCustomer.getId())) {
				CustomToast.showLong(getApplicationContext(), getString(R.string.msgNoAvailableLockers));
			} else {
				startAddWearer();
			}
			return true;
		case R.id.action_modify_wearer:
			// Opens the wearer screen as a modify (type 311), with add-a-like mode cleared so it
			// does not copy from another wearer.
			Intent i = new Intent(getApplicationContext(), WearerActivity.class);
			RouteAssistantApp
			.setCurrentTransactionType(311);
			RouteAssistantApp.setAddALikeMode(false);
			startActivity(i);
			return true;
		case R.id.action_show_work_orders:
			Intent intent = new Intent(getApplicationContext(),
					SelectGarmentOrderActivity.class);
			intent.putExtra("isCalledFromViewWearerActivity", true);
			startActivity(intent);
			return true;
		case R.id.action_wearer_transfer:
			Intent wi = new Intent(getApplicationContext(),
					CreateMessageActivity.class);
			wi.putExtra("mode", "wearerTransfer");
			startActivity(wi);
			return true;
		case R.id.action_wi_route_accountability:
			startActivity(new Intent(getApplicationContext(), WearerAccountabilityActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Starts add-a-like: type 300, add-a-like mode on, and this wearer's ID passed as the source
	 * for the new wearer.
	 */
	private void startAddWearer() {
		Intent i = new Intent(getApplicationContext(),
				WearerActivity.class);
		RouteAssistantApp.setCurrentTransactionType(300);
		RouteAssistantApp.setAddALikeMode(true);
		i.putExtra("originalWearerID", currentWearer.getId());
		startActivity(i);
	}

	private boolean showMerchandiseBuyoutChargeDialog(FragmentManager fragmentManager) {
		MerchandiseBuyoutChargeDialog dialog = new MerchandiseBuyoutChargeDialog();
		Bundle bundle = new Bundle();
		bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
		bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.questionQuitWearer) + " " + currentWearer.getFullName() + "?");
		dialog.setArguments(bundle);
		dialog.show(fragmentManager, getResources().getString(R.string.quitWearer) + "?");
		return true;
	}

	/**
	 * The scan-now button is hidden in off-cycle mode, so in that mode the user can only choose to
	 * scan later.
	 */
	private boolean showQuestionReasonCodeDialog(FragmentManager fragmentManager) {
		QuestionReasonCodeDialog dialog = new QuestionReasonCodeDialog();
		dialog.setBtnNoMessage(getResources().getString(R.string.msgNo));

		dialog.setBtnYesScanNowMessage(getResources().getString(
				R.string.btnYesScanNowMessage));
		dialog.setBtnYesScanLaterMessage(getResources().getString(
				R.string.btnYesScanLaterMessage));
		dialog.setShowBtnYesScanNow(!RouteAssistantApp.isOffCycleMode());
		Bundle bundle = new Bundle();
		bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
		bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.questionQuitWearer) + " " + currentWearer.getFullName() + "?");
		dialog.setArguments(bundle);
		dialog.show(fragmentManager, getResources().getString(R.string.quitWearer) + "?");
		return true;
	}

	@Override
	public void onOkReasonCodeDialog(ReasonCodeDTO reasonCode, boolean scanNow) {
		this.quitWearerReason = reasonCode;
		createQuitWearerTransaction();
		if (!quitWearerSaved) {
			refreshData();
			CustomToast.showLong(getApplicationContext(), getString(R.string.CODE_UNEXPECTED));
			return;
		}
		if (scanNow) {
			RouteAssistantApp
					.setCurrentTransactionType(804);
			Intent scanNowIntent = new Intent(getApplicationContext(),
					ScanReturnedItemsActivity.class);
			scanNowIntent.putExtra("backToSelectWearerActivity", true);
			scanNowIntent.putExtra("scanReturnedItems", true);
			scanNowIntent.putExtra("wearerForSmartBarcode",
					currentWearer.getWearerID());
			startActivity(scanNowIntent);
		}
		finish();
	}

	@Override
	public void onNoReasonCodeDialog() {
		// Nothing to do when the user cancels.
	}

	/**
	 * Runs the three quit steps in one ORMLite database transaction. Pending line transactions are
	 * removed first so the quit transactions replace them, and damaged items are processed last
	 * against the updated lines. An exception rolls back all three steps and is only logged.
	 */
	private void createQuitWearerTransaction() {
		quitWearerSaved = false;
		try {
			TransactionManager
					.callInTransaction(DatabaseHelper.getInstance()
							.getConnectionSource(), new Callable<Object>() {

						@Override
						public Object call() throws Exception {
							deleteAllWearerInventoryTransactions();
							createQuitTransaction(quitWearerReason);
							processAllDamagedItemsAsReturned();
							return null;
						}
					});
			quitWearerSaved = true;
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
	}

	/**
	 * Processes the damaged items of the wearer as returned.
	 */
	private void processAllDamagedItemsAsReturned() {
		// Re-reads the lines so it sees the loss status and quantities that createQuitTransaction
		// has just written.
		List<WearerInventoryDTO> wearerProducts = DatabaseHelper
				.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(
						RouteAssistantApp.getCurrentWearerID());
		if (wearerProducts == null || wearerProducts.isEmpty()) {
			return;
		}

		for (WearerInventoryDTO inv : wearerProducts) {
			WearerUtils.processDamagedItemsAsReturned(inv);
		}
	}

	/**
	 * Writes quit transactions for the current wearer. A wearer with no lines gets one transaction
	 * linked to the wearer record. Otherwise each line gets its own transaction and is marked
	 * inactive from that transaction's date, while only the first transaction is linked to the
	 * wearer. Each line's loss status and quantity to return are set according to whether its
	 * product is MBYO under the buyout module.
	 */
	public final void createQuitTransaction(ReasonCodeDTO reasonCode) {
		List<WearerInventoryDTO> wearerProducts = DatabaseHelper
				.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(
						RouteAssistantApp.getCurrentWearerID());

		// Wearer with no products
		boolean firstTime = true;
		if (wearerProducts == null || wearerProducts.isEmpty()) {
			TransactionDTO transDTO = createQuitWearerTransaction(reasonCode);
			DatabaseHelper.getInstance().getTransactionDBManager()
					.create(transDTO);
			currentWearer.setTransaction(transDTO);
			DatabaseHelper.getInstance().getWearerDBMgr()
					.update(currentWearer);
		} else {
			// wearer with products
			for (WearerInventoryDTO inv : wearerProducts) {
				if (currentWearer != null && inv != null) {
					TransactionDTO transDTO = createQuitWearerTransaction(reasonCode);

					boolean isMBYO = DatabaseHelper.getInstance().getCustProdDBMgr()
							.isCustomerProductMBYO(inv.getCustomerID(), inv.getProductDTO().getId());
					// This runs before the line's loss status and quantity are changed below, so
					// Long9 and Long10 record the values the line had before the quit.
					fillQuitTransaction(inv, transDTO, isMBYO);
					DatabaseHelper.getInstance().getTransactionDBManager()
							.create(transDTO);
					inv.setTransaction(transDTO);
					// MBYO products under the buyout module are not returned: loss status 0 and
					// quantity 0. All others keep a loss status of 2 or 3, otherwise get 1, and
					// must return their full circulating inventory. For example, circInv 5 with
					// loss status 0 becomes status 1 with 5 to return.
					if (hasMerchandiseBuyoutCharge && isMBYO) {
						inv.setLossStatus(0);
						inv.setQtyToBeReturned(0);
					} else {
					if (!(inv.getLossStatus() == 2 || inv.getLossStatus() == 3)) {
					    inv.setLossStatus(1);
                    }
                    inv.setQtyToBeReturned(inv.getCircInv());
					}
					// inactive from the date of the quit transaction
					inv.setDateInactive(transDTO.getLongDate2());
					DatabaseHelper.getInstance().getWearerInventoryDBMgr()
							.update(inv);
					if (firstTime) {
						firstTime = false;
						// only the first transaction is linked to the wearer
						currentWearer.setTransaction(transDTO);
						DatabaseHelper.getInstance().getWearerDBMgr()
								.update(currentWearer);
					}
				}
			}
		}
	}

	/**
	 * Copies the line's current settings into the transaction fields: max inventory, changes per
	 * week, and the product, size and finishing IDs into Long1 to Long5. Long9 and Long10 are
	 * forced to 0 for an MBYO product under the buyout module.
	 */
	private void fillQuitTransaction(WearerInventoryDTO inv, TransactionDTO transDTO, boolean isMBYO) {
		transDTO.setWearerInvDto(inv);
		transDTO.setWearerInvID(inv.getWearerInventoryID());
		transDTO.setLong1((long) inv.getMaxInv());
		transDTO.setLong2((long) inv.getChangesPerWeek());
		transDTO.setLong3(inv.getProductDTO().getId());
		transDTO.setLong4(inv.getSizeDTO().getId());
		transDTO.setLong5(inv.getFinishingMethodDTO().getID());
		transDTO.setLong9(hasMerchandiseBuyoutCharge && isMBYO ? 0L : Long.valueOf(
				inv.getQtyToBeReturned()).longValue());
		transDTO.setLong10(hasMerchandiseBuyoutCharge && isMBYO ? 0L : Long.valueOf(inv.getLossStatus()).longValue());
	}

	/**
	 * Builds an unsaved transaction of type 301 with status 1 for the current route, customer,
	 * wearer, device and user. The stop is attached only outside off-cycle mode. Callers fill in
	 * any line-specific fields and then save it.
	 */
	public TransactionDTO createQuitWearerTransaction(ReasonCodeDTO reasonCode) {
		TransactionDTO transDTO = new TransactionDTO();
		RouteDTO route = DatabaseHelper
				.getInstance()
				.getRouteDbMgr()
				.queryForId(RouteAssistantApp.getCurrentRouteID());
		transDTO.setRouteDto(route);
		transDTO.setRouteID(route.getOriginalRouteID());
		if (!RouteAssistantApp.isOffCycleMode()) {
			transDTO.setStopDto(currentStop);
			transDTO.setStopID(currentStop.getOriginal_id());
		}
		transDTO.setCustomerID(currentCustomer.getId());
		transDTO.setType(301);
		transDTO.setStatus(1);
		transDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transDTO.setWearerDto(currentWearer);
		transDTO.setWearerID(currentWearer.getWearerID());
		// LongDate2 takes the earlier of the route's driving date and today's date. For example, a
		// driving date after today gives today's date, and an earlier driving date is used as it
		// is.
		transDTO.setLongDate2(route.getDrivingDate() > ABSDateUtils.getLocalDateLong()
				? ABSDateUtils.getLocalDateLong() : route.getDrivingDate());
		transDTO.setReasonCodeDTO(reasonCode);
		
		// With SMARTBARCODES, an existing garment-replace transaction for this wearer causes type
		// 801 transactions for the wearer to be cancelled. This is a database side effect of
		// building the transaction, even before it is saved.
		if (RouteAssistantApp.hasModule("SMARTBARCODES") &&
				DatabaseHelper.getInstance()
				.getTransactionDBManager()
				.existsGarmentReplaceTransactionForQuitedWearer(currentWearer.getWearerID())) {
			DatabaseHelper.getInstance()
			.getTransactionDBManager()
			.cancelTransactionForWearerIDAndTransactionType(currentWearer.getWearerID(), 801L);
		}
		
		return transDTO;
	}

	/*
	 * Cancel transactions
	 */
	@Override
	public void actionYes() {
		// The type was stored by the long-click handler, and the line by its current wearer
		// inventory ID. Both must still be set when the user confirms.
		int selectedTransactionType = RouteAssistantApp
				.getCurrentTransactionType();
		WearerInventoryDTO invt = DatabaseHelper.getInstance()
				.getWearerInventoryDBMgr()
				.queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
		
		WearerInventoryDTO foundInv = null;
		// For types 304 and 305, a wearer inventory ID below 1 marks the old-product entry of the
		// pair, so the partner line sharing the same transaction is looked up here.
		if ((selectedTransactionType == 304
				|| selectedTransactionType == 305)
				&& invt.getWearerInventoryID() < 1) {
			foundInv = DatabaseHelper.getInstance()
					.getWearerInventoryDBMgr()
					.findWearerIventoryWithSameTransID(
							invt.getTransaction().getId(), true);
		}
		
		boolean existsModifyTransaction = false;
		// The 314 lookup runs on the partner line when one was found. A 314 transaction with Long1
		// equal to -1 sets existsModifyTransaction, which after the cancel causes the line to be
		// relinked to that 314 transaction.
		TransactionDTO inventoryTransactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForWearerInventoryByType((foundInv != null) ? foundInv : invt, 314);
		if (inventoryTransactionDTO != null && inventoryTransactionDTO.getLong1().longValue() == -1L) {
			existsModifyTransaction = true;
		}
		
		switch (selectedTransactionType) {
		case 303:
			EmblemTemplateDTO modifyWearerTemplate = DatabaseHelper.getInstance()
			.getEmblemTemplateDBMgr().getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(), invt.getId());
			// The emblem template is read before the cancel, and the line is re-read afterwards,
			// so updateWearerInventoryTransaction works on the values the cancel has just stored.
			actionQuitWearerInventoryTransaction();
			if (modifyWearerTemplate != null || existsModifyTransaction){
				updateWearerInventoryTransaction(DatabaseHelper.getInstance()
					.getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID()));
			}
			break;
		case 302:
			// Undoing an added product removes the inventory line itself.
			DatabaseHelper
					.getInstance()
					.getWearerInventoryDBMgr()
					.deleteById(
							Long.valueOf(RouteAssistantApp.getCurrentWearerInventoryID()));
			break;
		case 304:
		case 305:
			// Exchange cancels are refused when returned garments are already billed. In that case
			// nothing is changed apart from the toast and the refresh below.
			if (noGarmentsBilledForLossTransactionExists()) {
				EmblemTemplateDTO modifyWearerTemplateEx = DatabaseHelper.getInstance()
						.getEmblemTemplateDBMgr()
						.getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(),
								(foundInv != null) ? foundInv.getId() : invt.getId());
				cancelStyleOrSizeExchangeTrans();
				if (modifyWearerTemplateEx != null || existsModifyTransaction) {
					// Relinks whichever of the pair has a wearer inventory ID above 1. Since
					// cancelStyleOrSizeExchangeTrans deletes the other entry, the one kept is
					// relinked.
					if (invt.getWearerInventoryID() > 1) {
						updateWearerInventoryTransaction(invt);
					} else if (foundInv != null
							&& foundInv.getWearerInventoryID() > 1) {
						updateWearerInventoryTransaction(foundInv);
					}
				}
			}
			break;

		case 307:
		case 306:
			actionIncreaseDecreaseWearerInventory();
			break;
		case 312:
			actionCancelReplaceTransaction();
			break;
		case 313:
			actionCancelLossReplaceTransaction();
			break;
		case 314:
				// The whole cancel of a 314 transaction is delegated to the transaction manager,
				// keyed by the current wearer inventory ID.
				DatabaseHelper
						.getInstance()
						.getTransactionDBManager()
						.cancelModifyWearerInventoryTrans(
								RouteAssistantApp
										.getCurrentWearerInventoryID(), false);
			break;
		default:
			break;
		}
		// Always refreshes, even when a guard refused the cancel, so the list and menu match the
		// database.
		refreshData();
	}

	/**
	 * The action wrappers below each check billing first; when a cancel does run, they refresh
	 * right away.
	 */
	private void actionQuitWearerInventoryTransaction() {
		if (noGarmentsBilledForLossTransactionExists()) {
			cancelQuitWearerInventoryTrans();
			refreshData();
		}
	}

	private void actionCancelReplaceTransaction() {
		if (noGarmentsBilledForLossTransactionExists()) {
			cancelReplaceTransaction();
			refreshData();
		}
	}

	private void actionCancelLossReplaceTransaction() {
		if (noGarmentsBilledForLossTransactionExists()) {
			cancelLossReplaceTransaction();
			refreshData();
		}
	}

	private void actionIncreaseDecreaseWearerInventory() {
		if (noGarmentsBilledForLossTransactionExists()) {
			cancelIncreaseDecreaseTrans();
			refreshData();
		}
	}

	/**
	 * Cancels the loss-replacement invoice lines before the transaction is deleted, while the line
	 * still references that transaction.
	 */
	private void cancelLossReplaceTransaction() {

		WearerInventoryDTO invt = DatabaseHelper.getInstance()
				.getWearerInventoryDBMgr()
				.queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
		if (invt.getTransaction() != null) {
			cancelLossReplaceInvoiceTransaction(invt);
			DatabaseHelper.getInstance().getTransactionDBManager()
					.deleteById(invt.getTransaction().getId());
		}
	}

	/**
	 * Returns false and shows a toast when the wearer's return items are already billed, which
	 * blocks any cancel of this wearer's line transactions.
	 */
	private boolean noGarmentsBilledForLossTransactionExists() {
		if (ReturnItemsProcess.getBilledStatus(DatabaseHelper
				.getInstance()
				.getWearerDBMgr()
				.getReturnItems(RouteAssistantApp.getCurrentWearerID(),
						currentCustomer.getId()))) {
			Toast.makeText(this,
					getResources().getString(R.string.msgUndoBillForCancelWearerTransaction),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private void cancelLossReplaceInvoiceTransaction(WearerInventoryDTO warInvDTO) {
		RouteDTO route = DatabaseHelper
				.getInstance()
				.getRouteDbMgr()
				.queryForId(RouteAssistantApp.getCurrentRouteID());
		// The invoice process gets the current route and stop before it cancels the lines for this
		// inventory entry.
		InvoiceLineCreationProcess invoiceLineCreationProcess =
				new InvoiceLineCreationProcess(
						706,
						9);
		invoiceLineCreationProcess.setValues(route, currentStop);
		invoiceLineCreationProcess.cancelLossReplaceInvoiceTransaction(warInvDTO);
	}

	/**
	 * Undoes a pending 303 line transaction. The line is restored to its values from before the
	 * transaction and the transaction row is deleted. Any return-garment transactions are
	 * cancelled, and the line's replacement and damage transactions are set to status 0.
	 */
	private void cancelQuitWearerInventoryTrans() {
		WearerInventoryDTO wearerInvDTO = DatabaseHelper
				.getInstance()
				.getWearerInventoryDBMgr()
				.queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
		if (wearerInvDTO.getTransaction() != null) {
			DatabaseHelper
					.getInstance()
					.getWearerInventoryDBMgr()
					.updateWearerInventoryToHisOriginalValues(wearerInvDTO,
							303, true);
			DatabaseHelper.getInstance().getTransactionDBManager()
					.deleteById(wearerInvDTO.getTransaction().getId());
		}
		DatabaseHelper.getInstance().getTransactionDBManager().cancelReturnGarmentTransactionsIfExist(wearerInvDTO);
		DatabaseHelper
				.getInstance()
				.getWearerInventoryDBMgr()
				.updateWearerInventoryToHisOriginalValues(
						wearerInvDTO, 303, true);
		WearerUtils.updateReplDamageTransactionsWithStatus(wearerInvDTO, 0);
	}

	@Override
	public void actionNo() {
		// nothing is cancelled, only the current transaction type is reset
		RouteAssistantApp.setCurrentTransactionType(-1);
	}

	/**
	 * Style and size exchanges use two inventory entries that share one transaction ID. Whichever
	 * entry was selected, the entry for the new product is restored and keeps living, and the
	 * other entry is deleted together with the transaction.
	 */
	private void cancelStyleOrSizeExchangeTrans() {
		WearerInventoryDTO inv = DatabaseHelper.getInstance()
				.getWearerInventoryDBMgr()
				.queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
		// first case: is the old product
		if (inv.getWearerInventoryID() < 1) {
			// search and retrieve new product
			WearerInventoryDTO newInv = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
					.findWearerIventoryWithSameTransID(
							inv.getTransaction().getId(), true);
			// return products
			DatabaseHelper
					.getInstance()
					.getTransactionDBManager()
					.cancelReturnGarmentTransactionsIfExist(newInv);
			DatabaseHelper
					.getInstance()
					.getWearerInventoryDBMgr()
					.updateWearerInventoryToHisOriginalValues(
							newInv,
							RouteAssistantApp.getCurrentTransactionType(),
							false); 
			DatabaseHelper
					.getInstance()
					.getTransactionDBManager()
					.delete(inv.getTransaction());
			DatabaseHelper
					.getInstance()
					.getWearerInventoryDBMgr()
					.delete(inv);
			/*
			 * setting the return garments for newInv (the new article). none of
			 * them should be returned
			 */
			WearerUtils.updateReplDamageTransactionsWithStatus(newInv, 0);
		} else {
			// else, is the new product
			WearerInventoryDTO oldInv = DatabaseHelper
					.getInstance()
					.getWearerInventoryDBMgr()
					.findWearerIventoryWithSameTransID(
							inv.getTransaction().getId(), false);
			// return products
			DatabaseHelper
					.getInstance()
					.getTransactionDBManager()
					.cancelReturnGarmentTransactionsIfExist(inv);
			DatabaseHelper
					.getInstance()
					.getWearerInventoryDBMgr()
					.updateWearerInventoryToHisOriginalValues(
							inv,
							RouteAssistantApp.getCurrentTransactionType(),
							false);
			DatabaseHelper
					.getInstance()
					.getTransactionDBManager()
					.delete(oldInv.getTransaction());
			DatabaseHelper
					.getInstance()
					.getWearerInventoryDBMgr()
					.delete(oldInv);
			/*
			 * setting the return garments for inv (the new article). none of
			 * them should be returned
			 */
			WearerUtils.updateReplDamageTransactionsWithStatus(inv, 0);
		}
	}

	/**
	 * Reverts an increase or decrease inside one database transaction. Long6 and Long7 of the
	 * pending transaction hold the previous max inventory and changes per week; these are copied
	 * back before the transaction is deleted, and a decrease also has its return-garment
	 * transactions undone. On failure everything rolls back and the error is logged.
	 */
	private void cancelIncreaseDecreaseTrans() {
		try {
			TransactionManager
					.callInTransaction(DatabaseHelper.getInstance()
							.getConnectionSource(), new Callable<Void>() {

						public Void call() throws Exception {
							WearerInventoryDTO warInvDTO = DatabaseHelper
									.getInstance()
									.getWearerInventoryDBMgr()
									.queryForId(
											RouteAssistantApp
													.getCurrentWearerInventoryID());
							if (warInvDTO.getTransaction() != null) {
								TransactionDTO transDTO = warInvDTO
										.getTransaction();
								// Whether this is a decrease is read before the transaction row is
								// deleted, because the later step depends on it.
								boolean isDecrease = transDTO.getType().intValue() == 306;
								int oldMaxInv = transDTO.getLong6().intValue();
								int oldChangesPerWeek = transDTO.getLong7().intValue();
								warInvDTO.setMaxInv(oldMaxInv);
								warInvDTO.setChangesPerWeek(oldChangesPerWeek);

								DatabaseHelper.getInstance()
										.getWearerInventoryDBMgr()
										.update(warInvDTO);
								// remove the transaction
								DatabaseHelper.getInstance()
										.getTransactionDBManager()
										.deleteById(transDTO.getId());
								if (isDecrease) {
									DatabaseHelper
											.getInstance()
											.getTransactionDBManager()
											.cancelReturnGarmentTransactionsIfExist(warInvDTO);
									DatabaseHelper
											.getInstance()
											.getWearerInventoryDBMgr()
											.updateWearerInventoryToHisOriginalValues(
													warInvDTO,
													308,
													false);
								}
							}
							return null;
						}

					});
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	/**
	 * Reverts a replace transaction. Return-garment transactions are cancelled, the transaction is
	 * deleted, and the line is restored using the current transaction type set by the long click.
	 */
	private void cancelReplaceTransaction() {
		WearerInventoryDTO warInvDTO = DatabaseHelper
				.getInstance()
				.getWearerInventoryDBMgr()
				.queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
		if (warInvDTO.getTransaction() != null) {
			DatabaseHelper
					.getInstance()
					.getTransactionDBManager()
					.cancelReturnGarmentTransactionsIfExist(warInvDTO);
			DatabaseHelper.getInstance().getTransactionDBManager()
					.delete(warInvDTO.getTransaction());
			DatabaseHelper
					.getInstance()
					.getWearerInventoryDBMgr()
					.updateWearerInventoryToHisOriginalValues(warInvDTO,
							RouteAssistantApp.getCurrentTransactionType(),
							false);
			WearerUtils.updateReplDamageTransactionsWithStatus(warInvDTO, 0);
		}
	}

	/*
	 * Removes the pending transactions of the wearer's inventory from the
	 * database instead of cancelling them.
	 */
	public void deleteAllWearerInventoryTransactions() {
		// Removes every pending line transaction of the current wearer before a quit, so only the
		// quit transactions remain. Lines without a transaction are skipped. Type 302 lines are
		// deleted outright, and for 304 and 305 only the old-product entries go.
		List<WearerInventoryDTO> wearerProducts = DatabaseHelper
				.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(
						RouteAssistantApp.getCurrentWearerID());
		if (wearerProducts == null) {
			return;
		}
		for (WearerInventoryDTO invt : wearerProducts) {
			if (invt.getTransaction() == null) {
				continue;
			}
			switch (invt.getTransaction().getType()) {
			case 314:
				DatabaseHelper.getInstance().getTransactionDBManager()
						.cancelModifyWearerInventoryTrans(invt.getId(), false);
				break;
			case 302:
				DatabaseHelper.getInstance().getWearerInventoryDBMgr()
						.deleteById(Long.valueOf(invt.getId()));
				break;
			case 303:
				DatabaseHelper.getInstance().getTransactionDBManager()
						.deleteById(invt.getTransaction().getId());
				DatabaseHelper.getInstance().getWearerInventoryDBMgr()
						.refresh(invt);
				break;
			case 304:
			case 305:
				// if < 1 this means that the entry is for the old product
				if (invt.getWearerInventoryID() < 1) {
					DatabaseHelper.getInstance().getTransactionDBManager()
							.deleteById(invt.getTransaction().getId());
					DatabaseHelper.getInstance().getWearerInventoryDBMgr()
							.deleteById(Long.valueOf(invt.getId()));
				}
				break;
			case 312:
				break;
			case 313:
					// cancelLossReplaceTransaction reads the line from the shared current wearer
					// inventory ID, so it is set here first. That ID stays pointing at this line
					// after the loop.
					RouteAssistantApp.setCurrentWearerInventoryID(invt.getId());
					cancelLossReplaceTransaction();
				break;
			case 307:
			case 306:
				// Same restore as cancelIncreaseDecreaseTrans, taken from Long6 and Long7. Unlike
				// that method, there is no return-garment step for decreases.
				int oldMaxInv = invt.getTransaction().getLong6().intValue();
				int oldChangesPerWeek = invt.getTransaction().getLong7().intValue();
				invt.setMaxInv(oldMaxInv);
				invt.setChangesPerWeek(oldChangesPerWeek);
				DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(invt);
				DatabaseHelper.getInstance().getTransactionDBManager().deleteById(invt.getTransaction().getId());
				DatabaseHelper.getInstance().getWearerInventoryDBMgr().refresh(invt);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns true when the wearer's own transaction has any of the given types. A wearer without
	 * a transaction always gives false.
	 */
	private boolean hasOneOfTransactions(int... transactionTypes) {
		if (currentWearer.getTransaction() != null) {
			for (int transactionType : transactionTypes) {
				if (currentWearer.getTransaction().getType().intValue() == transactionType) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * After a cancel, links the line back to its 314 transaction if one still exists, inside a
	 * database transaction. When none is found, the line is left as it is. Errors are logged and
	 * rolled back.
	 */
	private void updateWearerInventoryTransaction(
			final WearerInventoryDTO wearerInventoryDTO) {
		try {
			TransactionManager.callInTransaction(DatabaseHelper
					.getInstance().getConnectionSource(),
					() -> {TransactionDTO modifyTemplateTrans = DatabaseHelper
							.getInstance().getTransactionDBManager()
							.getTransactionForWearerInventoryByType(wearerInventoryDTO, 314);
					if (modifyTemplateTrans != null) {
						wearerInventoryDTO.setTransaction(modifyTemplateTrans);
						DatabaseHelper.getInstance()
							.getWearerInventoryDBMgr()
							.update(wearerInventoryDTO);
					}
					return null;});
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

}
