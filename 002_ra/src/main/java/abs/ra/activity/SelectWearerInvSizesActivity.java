/*
 * Drives the screen where each inventory item for a wearer gets a size chosen before the new
 * wearer or items are saved. On create, init loads the current wearer, stop, customer and route
 * from the database by the ids held in RouteAssistantApp, then fills the list from either a parent
 * wearer's active inventory or the standard inventory for a function. Tapping a row stores the row
 * position and its old size id, clears that size and opens SelectSizeActivity. Every onResume then
 * calls refreshData, which puts the size for selectedSizeID on that row. Saving checks the rows,
 * writes everything in one database transaction and returns to WearersActivity.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

public class SelectWearerInvSizesActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

	private static final String TAG = SelectWearerInvSizesActivity.class.getName();

	private ListView listView;

	private WearerDTO currentWearer;

	private StopDTO currentStop;

	private ReasonCodeDTO selectedReasonCode;

	private WearerInventoriesSelectSizesAdapter wearerInventoriesAdapter;

	private List<WearerInventoryDTO> inventoryList;

	/**
	 * Position in the adapter of the row last tapped, or -1 when no row is waiting for a size;
	 * refreshData only assigns a size when this is not -1.
	 */
	private int wearerInventorySelected = -1;

	/**
	 * Static and package-visible, so its value outlives this instance and can be written from
	 * outside it; refreshData looks up this id and assigns the result to the tapped row.
	 */
	static long selectedSizeID = -1;

	/**
	 * ui compo.
	 */
	TextView txtAccountNumber, txtWearerNumber, txtWearerName, txtCustomerName;

	/** bottom divider */
	View devider;

	/** route dto */
	private RouteDTO currentRoute;

	@SuppressWarnings("deprecation")
	public void init() {
		txtCustomerName = (TextView) findViewById(R.id.txtSelectSizesCustomerName);
		txtAccountNumber = (TextView) findViewById(R.id.txtSelectSizesAccountNumber);
		txtWearerNumber = (TextView) findViewById(R.id.txtSelectSizesWearerNumber);
		txtWearerName = (TextView) findViewById(R.id.txtSelectSizesWearerName);
		devider = findViewById(R.id.dividerBottom);

		// Both ids stay -1 when their extra is absent: casting a missing extra gives null,
		// unboxing it into a long throws NullPointerException, and the empty catch swallows it.
		long parentWearerID = -1;
		long wearerFunctionID = -1;
		Intent intent = getIntent();

		try {
			parentWearerID = (Long) intent.getSerializableExtra("parentWearerID");
		} catch (Exception e) {

		}
		if (intent.hasExtra("reasonCodeID")) {
			long reasonCodeID = (Long) intent.getSerializableExtra("reasonCodeID");
			selectedReasonCode = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().queryForId(reasonCodeID);
		}

		currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());

		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

		// Reset so the first refreshData after onCreate does not touch any row.
		wearerInventorySelected = -1;
		// The header is filled only when both the wearer and the customer were found; otherwise
		// the text views keep their layout defaults.
		if (currentWearer != null && currentCustomer != null) {
			txtCustomerName.setText(currentCustomer.getCustomerName());
			txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
			txtWearerNumber.setText(String.valueOf(currentWearer.getWearerNumber()));
			txtWearerName.setText(currentWearer.getFullName());
		}

		// Add-a-like copies the active inventory of the parent wearer, but only for a positive
		// parent id; the default -1 skips the lookup.
		if (RouteAssistantApp.isAddALikeMode() && parentWearerID > 0) {
			inventoryList = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
					.getActiveWearerInventoriesForWearer(parentWearerID);
		}

		// Add-by-function runs after the add-a-like branch, so when both modes are set its
		// standard inventory list replaces the parent's list.
		if (RouteAssistantApp.isAddByFunctionMode()) {
			try {
				wearerFunctionID = (Long) intent.getSerializableExtra("wearerFunctionID");
			} catch (Exception e) {

			}
			inventoryList = DatabaseHelper.getInstance().getStandardInventoryDBMgr()
					.getActiveStandardInventoriesForCustomer(wearerFunctionID, currentCustomer.getId());
		}
		// With no mode set, or an empty result, no list view is set up here; refreshData then
		// builds the adapter from whatever inventoryList holds.
		if (inventoryList != null && inventoryList.size() > 0)
			initInventoryListView(inventoryList);

	}

	private void initInventoryListView(List<WearerInventoryDTO> wearerInventoryList) {
		wearerInventoriesAdapter = new WearerInventoriesSelectSizesAdapter(getApplicationContext(), SelectWearerInvSizesActivity.this,
				wearerInventoryList);
		wearerInventoriesAdapter.notifyDataSetChanged();

		listView = (ListView) findViewById(R.id.listSelectSizes);
		listView.setAdapter(wearerInventoriesAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The old size id is saved before the size is cleared. Clearing it means the
				// tapped row counts as unsized until refreshData assigns a new one, and it leaves
				// this row out of the listWI string sent to the size picker.
				WearerInventoryDTO wearerInModel = wearerInventoriesAdapter.getItem(position);
				if (wearerInModel != null) {
					wearerInventorySelected = position;
					selectedSizeID = -1;
					if (wearerInModel.getSizeDTO() != null)
						selectedSizeID = wearerInModel.getSizeDTO().getId();
					wearerInModel.setSizeDTO(null);
					Intent intent = new Intent(getApplicationContext(), SelectSizeActivity.class);
					intent.putExtra("productID", wearerInModel.getProductDTO().getId());
					// Example: rows with product 5 and size 12, product 7 and size 3, plus the
					// tapped product 9, give ", 5/12, 7/3".
					intent.putExtra("listWI", listWearerInventoryWithSize());
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}

			}

		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_selectsizes);

			init();
		} catch (Exception e) {
			RaLog.e(TAG, " ", e);
		}
	}

	@Override
	protected void onResume() {

		// Runs right after onCreate and again on each return from SelectSizeActivity, which is
		// when the chosen size is applied to the tapped row.
		refreshData();
		super.onResume();
	}

	@Override
	public void onBackPressed() {

		// super.onBackPressed is never called, so the back key only asks for confirmation;
		// actionYes closes the screen and actionNo leaves it open.
		FragmentManager fm = getFragmentManager();
		Bundle args = new Bundle();
		QuestionYesNoDialog mQuestionYesNoDialog = new QuestionYesNoDialog();
		mQuestionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
		mQuestionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
		args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
		args.putString("PARAM_MESSAGE",
				getResources().getString(R.string.msgAreYouSureYouCancelThisTrans));
		mQuestionYesNoDialog.setArguments(args);
		mQuestionYesNoDialog.show(fm, getResources().getString(R.string.titleCancelTransaction));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_selectsizes_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_selectsizes_save:
			// The checks run in this order: first every row must have a size, then no two rows may
			// be equal. Only then are the records written. isSizeFilledForAllProducts returns true
			// for a null or empty list, so a screen with no inventory goes straight to saving the
			// wearer transaction.
			if(isSizeFilledForAllProducts()){
				if(!existsDuplicateProductSize()){
					try {
						saveWearerAndWearerInventoryAndTransaction();
					} catch (RuntimeException e) {
						CustomToast.showLong(getApplicationContext(),
								getResources().getString(R.string.CODE_UNEXPECTED));
						return true;
					}
					
					// Unselect add a like mode
					RouteAssistantApp.setAddALikeMode(false);
					
					RouteAssistantApp.setAddByFunctionMode(false);
					
					Intent intent = new Intent(getApplicationContext(),
							WearersActivity.class);
					// CLEAR_TOP removes the activities above an existing WearersActivity in the
					// task, so this screen is not left on the back stack.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}else{
					CustomToast.showLong(getApplicationContext(), 
							getResources().getString(R.string.msgDistinctSizes));
				}
			}else{
				CustomToast.showLong(getApplicationContext(), 
						getResources().getString(R.string.msgSelectSizesForAllProduct));
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * action For yes event
	 */
	@Override
	public void actionYes() {

		// The static size id and the selection are reset before finishing, so a later visit to
		// this screen does not apply a stale size.
		selectedSizeID = -1;
		wearerInventorySelected = -1;
		finish();

	}

	/**
	 * Action for no event<br/>
	 */
	@Override
	public void actionNo() {

	}

	private void refreshData() {
		// The tapped row gets whatever the size lookup returns for selectedSizeID. It is
		// re-applied on every resume while wearerInventorySelected still points at that row.
		if (inventoryList != null && inventoryList.size() > 0 && wearerInventorySelected != -1) {
			WearerInventoryDTO wearerInventoryDTO = wearerInventoriesAdapter.getItem(wearerInventorySelected);
			if (wearerInventoryDTO != null) {
				wearerInventoryDTO.setSizeDTO(DatabaseHelper.getInstance().getSizeDBMgr().queryForId(selectedSizeID));
			}
		}
		// When init found no list, the adapter is first created here; the list view is then wired
		// without the click listener from initInventoryListView.
		if (wearerInventoriesAdapter == null) {
			wearerInventoriesAdapter = new WearerInventoriesSelectSizesAdapter(getApplicationContext(),
					SelectWearerInvSizesActivity.this, inventoryList);
			listView = (ListView) findViewById(R.id.listSelectSizes);
			listView.setAdapter(wearerInventoriesAdapter);
		}
		// The adapter's list field is reassigned directly before notifying, so the adapter always
		// shows the activity's current inventoryList.
		wearerInventoriesAdapter.wearerInventoriesList = inventoryList;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				wearerInventoriesAdapter.notifyDataSetChanged();
			}
		});
		// Rebuilds the options menu after every refresh.
		invalidateOptionsMenu();
	}

	private boolean existsDuplicateProductSize() {
		if (inventoryList != null && inventoryList.size() > 0) {

			// Equality comes from WearerInventoryDTO's equals and hashCode. Example: three rows
			// where two compare equal give a set of 2, and 2 < 3 returns true.
			HashSet<WearerInventoryDTO> inventoryHashSet = new HashSet<WearerInventoryDTO>(inventoryList);
			if(inventoryHashSet.size() < inventoryList.size())
				return true;
		}
		return false;
	}

	private boolean isSizeFilledForAllProducts() {
		if (inventoryList != null && inventoryList.size() > 0) {
			for (WearerInventoryDTO wearerInventory : inventoryList) {
				if (wearerInventory.getSizeDTO() == null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns true when some row has both this product id and this size id; rows without a size
	 * never match.
	 */
	private boolean existsWearerInventory(long productID, long sizeID) {
		if (inventoryList != null && inventoryList.size() > 0) {
			for (WearerInventoryDTO wearerInventory : inventoryList) {
				if (wearerInventory.getSizeDTO() != null && wearerInventory.getProductDTO().getId() == productID
						&& wearerInventory.getSizeDTO().getId() == sizeID)
					return true;
			}

		}
		return false;

	}

	private void saveWearerAndWearerInventoryAndTransaction() {
		try {
			// ORMLite commits when call returns normally and rolls back when it throws. A failure
			// while creating the inventory rows or their transactions is rethrown, so the whole
			// save rolls back and the screen stays open.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// The wearer is activated only for transaction type 300.
							if (RouteAssistantApp.getCurrentTransactionType() == 300) {
								updateCurrentNewWearer();
							}
							// One transaction is created per inventory row. When there are no
							// rows, a single transaction is written for the wearer alone.
							if (inventoryList != null && inventoryList.size() > 0) {
								createWearerInventory(inventoryList);
							}else {
								// no inventory: save only the wearer transaction
								createWearerTransaction();
							}
							return null;
						}
					});
		} catch (Exception e) {
			RaLog.e("", e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	private void updateCurrentNewWearer() {
		try {

			// Reloaded from the database rather than taken from currentWearer, so the update works
			// on a fresh copy of the row.
			WearerDTO currentNewWearer = DatabaseHelper.getInstance().getWearerDBMgr()
					.queryForId(RouteAssistantApp.getCurrentWearerID());
			if (currentNewWearer != null) {
				currentNewWearer.setActiveYN(true);
				// Takes the earlier of the route's driving date and today. Example: a driving date
				// after today uses today, and a past driving date is kept as it is.
				currentNewWearer.setDateActive(
						currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
				DatabaseHelper.getInstance().getWearerDBMgr().update(currentNewWearer);
				currentWearer = currentNewWearer;
			}
		} catch (Exception e) {
			RaLog.e("", e.getMessage(), e);

		}
	}

	private void createWearerInventory(List<WearerInventoryDTO> wearerInventories) {

		try {
			if (wearerInventories != null && wearerInventories.size() > 0) {

				for (WearerInventoryDTO wearerInventory : wearerInventories) {
					wearerInventory.setCustomerID(currentCustomer.getId());
					wearerInventory.setWearerDTO(currentWearer);
					wearerInventory.setWearerEmploymentID(currentWearer.getWearerEmploymentID());
					// A zero wearerInventoryID is written on every new row, and the same list
					// objects are stored, so a second save would create them again.
					wearerInventory.setWearerInventoryID(0L);
					wearerInventory.setDateActive(
							currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
					// Each row becomes active from the earlier of the driving date and today and
					// stays open until ABSDateUtils.getMaxDateLong.
					wearerInventory.setDateInactive(ABSDateUtils.getMaxDateLong());
					wearerInventory.setActiveYN(true);

					// Create the wearer inventory record
					DatabaseHelper.getInstance().getWearerInventoryDBMgr().create(wearerInventory);
					// save the current wearer inventory's recent id.
					RouteAssistantApp.setCurrentWearerInventoryID(wearerInventory.getId());
					createInventoryTransaction();
				}
			}
		} catch (Exception e) {
			RaLog.e("", e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The customer loaded in init. It supplies the customer id for the standard inventory lookup,
	 * the inventory rows and the transactions.
	 */
	private CustomerDTO currentCustomer;

	private String listWearerInventoryWithSize() {
		// Every entry starts with ", ", so a non-empty result has a leading separator; rows
		// without a size are skipped, and with none the string is empty.
		String listWearerInventory = "";
		if (inventoryList != null && inventoryList.size() > 0) {
			for (WearerInventoryDTO wearerInventoryDTO : inventoryList) {
				if (wearerInventoryDTO.getSizeDTO() != null) {
					listWearerInventory = listWearerInventory
							.concat(", " + wearerInventoryDTO.getProductDTO().getId() + "/" + wearerInventoryDTO.getSizeDTO().getId());
				}
			}
		}
		return listWearerInventory;
	}

	/**
	 * insert Transaction
	 */

	private void createInventoryTransaction() {
		try {
			// Loads the inventory row just created, using the id stored by createWearerInventory.
			WearerInventoryDTO wearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
					.queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
			TransactionDTO mTransactionDTO = new TransactionDTO();

			mTransactionDTO.setType(RouteAssistantApp.getCurrentTransactionType());
			mTransactionDTO.setStatus(1);
			mTransactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			// In off-cycle mode no stop is written on the transaction.
			if (!RouteAssistantApp.isOffCycleMode()) {
				mTransactionDTO.setStopID(currentStop.getOriginal_id());
				mTransactionDTO.setStopDto(currentStop);
			}

			mTransactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			mTransactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			mTransactionDTO.setRouteID(currentRoute.getOriginalRouteID());
			mTransactionDTO.setRouteDto(currentRoute);
			mTransactionDTO.setCustomerID(currentCustomer.getId());
			mTransactionDTO.setWearerDto(currentWearer);

			mTransactionDTO.setWearerID(currentWearer.getWearerID());
			mTransactionDTO.setWearerInvDto(wearerInventory);
			mTransactionDTO.setWearerInvID(wearerInventory.getWearerInventoryID());

			if (selectedReasonCode != null) {
				mTransactionDTO.setReasonCodeDTO(selectedReasonCode);
			}

			mTransactionDTO.setLongDate1(
					currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
			mTransactionDTO.setLongDate2(ABSDateUtils.getMaxDateLong());

			mTransactionDTO.setString1(currentWearer.getFullName());
			mTransactionDTO.setString2(currentWearer.getEmblemName());
			mTransactionDTO.setString3(currentWearer.getLastName());
			mTransactionDTO.setString4(currentWearer.getFirstName());

			mTransactionDTO.setString5(currentWearer.getRemark());
			mTransactionDTO.setString7(wearerInventory.getRemark());

			mTransactionDTO.setString8(currentWearer.getAdminNumber());
			mTransactionDTO.setString9(currentWearer.getBankCode());
			mTransactionDTO.setString10(currentWearer.getLockerCode());

			// The numbered long fields take, in order: max inventory, changes per week, then the
			// product, size, finishing method and emblem template ids. The size must be set here,
			// which the save checks enforce before this runs.
			mTransactionDTO.setLong1((long) wearerInventory.getMaxInv());
			mTransactionDTO.setLong2((long) wearerInventory.getChangesPerWeek());
			mTransactionDTO.setLong3(wearerInventory.getProductDTO().getId());
			mTransactionDTO.setLong4(wearerInventory.getSizeDTO().getId());
			mTransactionDTO.setLong5(wearerInventory.getFinishingMethodDTO() != null ? wearerInventory.getFinishingMethodDTO().getID() : null);
			mTransactionDTO
					.setLong6(wearerInventory.getEmblemTemplateDTO() != null ? wearerInventory.getEmblemTemplateDTO().getId() : null);

			mTransactionDTO.setLong7(currentWearer.getWearerNumber());
			mTransactionDTO.setLong8(currentWearer.getDepartmentID());
			mTransactionDTO.setLong9(1l);
			mTransactionDTO.setLong10(currentWearer.getFunctionID());

			// Long11 gets the consumption point id only when that feature is shown and the
			// transaction type is 300.
			if (RouteAssistantApp.showWearerConsumptionPoint()) {
				if (RouteAssistantApp.getCurrentTransactionType() == 300) {
					mTransactionDTO.setLong11(RouteAssistantApp.getCurrentConsumptionPointID());
				}
			}

			mTransactionDTO.setDouble2((double) currentWearer.getLockerID());

			// save/Create transaction
			DatabaseHelper.getInstance().getTransactionDBManager().create(mTransactionDTO);
			// For type 302 the wearer is not linked to the new transaction. The inventory row is
			// always linked, as the lines after show.
			if (RouteAssistantApp.getCurrentTransactionType() != 302) {
				currentWearer.setTransaction(mTransactionDTO);
				DatabaseHelper.getInstance().getWearerDBMgr().update(currentWearer);
			}

			wearerInventory.setTransaction(mTransactionDTO);
			DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventory);

		} catch (Exception ex) {
			RaLog.e(TAG, "", ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Builds the same wearer and route fields as createInventoryTransaction but no inventory
	 * fields. It always links the wearer to the new transaction, whatever the type.
	 */
	private void createWearerTransaction() {
		try {
			TransactionDTO mTransactionDTO = new TransactionDTO();

			mTransactionDTO.setType(RouteAssistantApp.getCurrentTransactionType());
			mTransactionDTO.setStatus(1);
			mTransactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			if (!RouteAssistantApp.isOffCycleMode()) {
				mTransactionDTO.setStopID(currentStop.getOriginal_id());
				mTransactionDTO.setStopDto(currentStop);
			}

			mTransactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			mTransactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			mTransactionDTO.setRouteID(currentRoute.getOriginalRouteID());
			mTransactionDTO.setRouteDto(currentRoute);
			mTransactionDTO.setCustomerID(currentCustomer.getId());
			mTransactionDTO.setWearerDto(currentWearer);

			mTransactionDTO.setWearerID(currentWearer.getWearerID());

			if (selectedReasonCode != null) {
				mTransactionDTO.setReasonCodeDTO(selectedReasonCode);
			}

			mTransactionDTO.setLongDate1(
					currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
			mTransactionDTO.setLongDate2(ABSDateUtils.getMaxDateLong());

			mTransactionDTO.setString1(currentWearer.getFullName());
			mTransactionDTO.setString2(currentWearer.getEmblemName());
			mTransactionDTO.setString3(currentWearer.getLastName());
			mTransactionDTO.setString4(currentWearer.getFirstName());

			mTransactionDTO.setString5(currentWearer.getRemark());

			mTransactionDTO.setString8(currentWearer.getAdminNumber());
			mTransactionDTO.setString9(currentWearer.getBankCode());
			mTransactionDTO.setString10(currentWearer.getLockerCode());

			mTransactionDTO.setLong7(currentWearer.getWearerNumber());
			mTransactionDTO.setLong8(currentWearer.getDepartmentID());
			mTransactionDTO.setLong9(1l);
			mTransactionDTO.setLong10(currentWearer.getFunctionID());

			if (RouteAssistantApp.showWearerConsumptionPoint()) {
				if (RouteAssistantApp.getCurrentTransactionType() == 300) {
					mTransactionDTO.setLong11(RouteAssistantApp.getCurrentConsumptionPointID());
				}
			}

			mTransactionDTO.setDouble2((double) currentWearer.getLockerID());
			// save/Create transaction
			DatabaseHelper.getInstance().getTransactionDBManager().create(mTransactionDTO);
			currentWearer.setTransaction(mTransactionDTO);
			DatabaseHelper.getInstance().getWearerDBMgr().update(currentWearer);
		} catch (Exception ex) {
			RaLog.e(TAG, "", ex);
			throw new RuntimeException(ex);
		}
	}

}
