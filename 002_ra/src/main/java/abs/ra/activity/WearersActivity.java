/*
 * Lists the current customer's wearers at the current stop and shows how many are active. From
 * here the user can open a wearer's inventory, add a wearer, open work orders or accountability,
 * or cancel a wearer's pending transaction. onCreate loads the stop, the customer and the
 * configuration flags once. onResume rebuilds the list through refreshData each time the screen
 * returns, so changes made in other screens appear. The chosen wearer, its list index and the
 * transaction type are passed through RouteAssistantApp's static state; a long click stores the
 * type that actionYes reads after the user confirms the QuestionYesNoDialog.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.ReturnItemsProcess;
import abs.ra.activity.weareraccountability.CustomerAccountabilityActivity;
import abs.ra.activity.workordervisibility.SelectGarmentOrderActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class WearersActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener {
	
	private final static String TAG = WearersActivity.class.getName();

	private ListView listView;
	private TextView txtNrOfWearers;
	private WearersAdapter wearersAdapter;
	/**
	 * True when the work order manager reports work orders for this customer; together with
	 * numberOfActiveWearers it decides whether the work order menu item is enabled.
	 */
	private boolean hasWorkOrders;
	private boolean hasShowWO;
	/**
	 * Parsed from SHOWWOFORLASTDAYS in onCreate; stays 0 when that configuration is absent.
	 */
	private int woForLastDays;
	private boolean showAccountability;
	private boolean raShowDepartment;
	
	
	/**
	 * Set in onStart and cleared in onStop, so it refers to this activity only while it is
	 * visible; the long-click toasts use it.
	 */
	protected Activity currentAct;
	private CustomerDTO currentCustomer;
	private StopDTO currentStop;

	/**
	 * Computed in refreshData; onPrepareOptionsMenu disables the work order item when it is zero.
	 */
	private int numberOfActiveWearers;
	AutoCompleteTextView editSearch;
	private TextWatcher searchWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any setup exception is logged and swallowed so the screen still opens; fields not yet
		// assigned keep their defaults of false, 0 or null.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_wearers);
	
			TextView txtCustomerNameHeader = (TextView)this.findViewById(R.id.txtCustomerNameHeader);
			TextView txtAccountNoHeader = (TextView)this.findViewById(R.id.txtAccountNoHeader);
		 
			
			txtNrOfWearers = (TextView)this.findViewById(R.id.txtNrOfWearers);
	
			// Stop and customer are looked up by the IDs held in RouteAssistantApp, so those IDs
			// must be set before this screen starts.
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
			currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
	
			txtCustomerNameHeader.setText(currentCustomer.getCustomerName());
			txtAccountNoHeader.setText(String.valueOf(currentCustomer.getCustomerNumber()));
			
			// A failing SHOWWO lookup only turns the work order item off and lets the rest of
			// setup continue; Boolean.valueOf yields true only for "true", in any case.
			try{
				ConfigurationDTO configShowWO = RouteAssistantApp.getConfigurationObject("SHOWWO");
				if(configShowWO != null){
					hasShowWO = Boolean.valueOf(configShowWO.getPropertyValue());
				}
			}catch (Exception e) {
				hasShowWO = false;
				RaLog.e(TAG,"",e);
			}
			
			// parseInt throws on a non-numeric value, which jumps to the outer catch and skips the
			// work order and module checks below, leaving those flags false.
			ConfigurationDTO config = RouteAssistantApp.getConfigurationObject("SHOWWOFORLASTDAYS");
			if(config != null){
				woForLastDays = Integer.parseInt(config.getPropertyValue());
			}
			hasWorkOrders = DatabaseHelper.getInstance().getWorkOrderDBManager().hasWorkOrders(currentCustomer.getId(), -1L);
			
			showAccountability = RouteAssistantApp.hasModule("SHOWACCOUNTABILITY");
			raShowDepartment = RouteAssistantApp.hasModule("RASHOWDEPARTMENT");
		} catch (Exception e) {
			RaLog.e(TAG,"",e);
		}
	}

	@Override
	protected void onResume() {
		initWearerListView();
		
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initWearerListView() {
		
		 // refreshData builds a new adapter and assigns listView, so the listeners can only be
		 // attached after it.
		 refreshData();
		 
		 listView.setOnItemClickListener((parent,view,position,id) -> {
			 	onClickListView(position);
		 
		 });
		
		 listView.setOnItemLongClickListener((parent,view,position,id) -> {
			 return onLongClickListView(parent, position);
		 });
		
	}

	/**
	 * Clears the background of every visible row, records the wearer, then asks whether to cancel
	 * its pending transaction; it returns true on every path, so the long press is consumed.
	 */
	private boolean onLongClickListView(final AdapterView<?> parent, int position) {
		for(int i=0; i<parent.getChildCount(); i++){
			View av = parent.getChildAt(i);
			av.setBackgroundColor(0);
		}
		
		RouteAssistantApp.setCurrentWearerID(wearersAdapter.getItemId(position));
		RouteAssistantApp.setSelectedWearerIndex(position);
		WearerDTO wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
		DatabaseHelper.getInstance().getWearerDBMgr().refresh( wearer );
		// A wearer with no pending transaction has nothing to cancel, so the long click ends here.
		if(wearer.getTransaction() == null){
			return true;
		}
		// In normal mode a stop whose access mode is 3 blocks cancellation; in off-cycle mode a
		// wearer with RTS transactions is blocked instead.
		if( RouteAssistantApp.isOffCycleMode()==false ){
			if(currentStop.getAccessMode() == 3){
				CustomToast.showLong(currentAct, getResources().getString(R.string.msgTransactionRouteCompleted));
				return true;
			}
		} else {
			if( DatabaseHelper.getInstance().getTransactionDBManager().existsRTSTransactions( wearer.getId() ) ) {
				CustomToast.showLong(currentAct, getResources().getString(R.string.msgOffCycleWearer));
				return true;
			}
		}
		// A transaction with status 2 is not offered for cancellation; the user only gets a toast.
		if(wearer.getTransaction() != null && wearer.getTransaction().getStatus().intValue() == 2){
			CustomToast.showLong(currentAct, getResources().getString(R.string.msgTransactionCancelUpload));
			return true;
		}
		
		TransactionDTO trans = wearer.getTransaction();
		// Stored globally because actionYes, called later by the dialog, reads it to choose which
		// cancel operation to run.
		RouteAssistantApp.setCurrentTransactionType( trans.getType() );
		FragmentManager fm = getFragmentManager();
		QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
		questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
		questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
		
		// An unmatched type leaves the title empty; for type 301 the question reads as the cancel
		// message, a space, the quitWearer text and "?".
		String titleDialog = "";

		// 300 add, 301 quit, 311 edit, 350 transfer
		switch (trans.getType()){
				case 300:
					titleDialog = getResources().getString(R.string.addWearer);
					break;
				case 301:
					titleDialog = getResources().getString(R.string.quitWearer);
					break;
				case 311:
					titleDialog = getResources().getString(R.string.modifyWearer);
					break;
				case 350:
					titleDialog = getResources().getString(R.string.titleWearerTransfer);
					break;
		}

		Bundle parameters = new Bundle();
		parameters.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
		parameters.putString("PARAM_MESSAGE", getResources().getString(R.string.msgAreyouSureCancelTransaction) + " " + titleDialog + "?");

		questionYesNoDialog.setArguments(parameters);
		// The question text doubles as the fragment tag.
		questionYesNoDialog.show(fm, getResources().getString(R.string.msgAreyouSureCancelTransaction)+ " " + titleDialog + "?");

		return true;
	}

	/**
	 * The ID and index are stored before the inventory screen starts; refreshData also uses the
	 * index to scroll back to this wearer.
	 */
	private void onClickListView(int position) {
		Intent intent = new Intent(getApplicationContext(), WearerInventoryActivity.class);
		RouteAssistantApp.setCurrentWearerID(wearersAdapter.getItemId(position));
		RouteAssistantApp.setSelectedWearerIndex(position);
		startActivity(intent);

	}
	@Override
	protected void onStart() {
		super.onStart();
		currentAct = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		currentAct = null;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_wearers_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_seach);
		// Expanding the search view filters the adapter on every keystroke and forces the keyboard
		// open; collapsing it clears the text, restores the full list and hides the keyboard.
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener(){
		
			public boolean onMenuItemActionCollapse(MenuItem item) {
				//CLOSE SEARCH -> UPDATE COMPLETE LISTCONTENT
				editSearch = (AutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
				editSearch.setText("");
				// A null constraint makes performFiltering return the full wearersList.
				wearersAdapter.getFilter().filter(null);
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				// getCurrentFocus() can return null if no view holds focus, so it is checked first.
				View focus = getCurrentFocus();
				if (focus != null) {
					inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return true;
			}
		
			public boolean onMenuItemActionExpand(MenuItem item) {
				//OPEN SEARCH
				editSearch = (AutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
				if (searchWatcher != null) {
					editSearch.removeTextChangedListener(searchWatcher);
				}
				searchWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					wearersAdapter.getFilter().filter(s);
				}

				@Override
				public void afterTextChanged(Editable s) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
			};
			editSearch.addTextChangedListener(searchWatcher);
			editSearch.requestFocus();
			
			InputMethodManager imm1 = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm1.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
			
			return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_wearer:
			// When the customer must use lockers, adding a wearer is refused unless at least one
			// of its lockers is free.
			if(currentCustomer.isUseLockerObligated() && !DatabaseHelper.getInstance().getLockerDBMgr().hasCustomerAnyFreeLockers(currentCustomer.getId())) {
				CustomToast.showLong(getApplicationContext(), getString(R.string.msgNoAvailableLockers));
			} else {
				startAddWearer();
			}
			break;
		case R.id.action_show_work_orders:
			startActivity(new Intent(getApplicationContext(),SelectGarmentOrderActivity.class));
			break;	
		case R.id.action_customer_accountability:
			startActivity(new Intent(getApplicationContext(), CustomerAccountabilityActivity.class));
			break;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem miShowWorkOrder = menu.findItem(R.id.action_show_work_orders);
		miShowWorkOrder.setVisible(hasShowWO);
		// A visible work order item is still disabled when no wearer is active or the customer has
		// no work orders; mutate() keeps the alpha change of 70 out of 255 from reaching other
		// users of the same drawable.
		if(numberOfActiveWearers == 0 || !hasWorkOrders){
			miShowWorkOrder.setEnabled(false);	
			Drawable showWOIcon = miShowWorkOrder.getIcon();
			showWOIcon.mutate().setAlpha(70);
			miShowWorkOrder.setIcon(showWOIcon);
		} else {
			miShowWorkOrder.setEnabled(true);
			miShowWorkOrder.getIcon().mutate().setAlpha(255);
		}
		
		MenuItem mAddWearer = menu.findItem(R.id.action_add_wearer);
		mAddWearer.setEnabled(true);
		mAddWearer.getIcon().mutate().setAlpha(255);
		// Adding is blocked only in normal mode, for a stop with access mode 3, the same condition
		// that blocks cancelling on a long click.
		if(RouteAssistantApp.isOffCycleMode()==false){
			if(currentStop.getAccessMode() == 3){
				mAddWearer.setEnabled(false);	
				Drawable showWOIcon = mAddWearer.getIcon();
				showWOIcon.mutate().setAlpha(70);
				mAddWearer.setIcon(showWOIcon);
			}
		}
		
		MenuItem miCAccountability = menu.findItem(R.id.action_customer_accountability);
		miCAccountability.setVisible(showAccountability);
		// Accountability is disabled in off-cycle mode or when no wearer accountability matching
		// these arguments exists.
		if(RouteAssistantApp.isOffCycleMode()
				|| DatabaseHelper.getInstance().getWearerAccountabilityDBManager().existsWearerAccountability(null, false, true) == false ){
			miCAccountability.setEnabled(false);	
			Drawable showWOIcon = miCAccountability.getIcon();
			showWOIcon.mutate().setAlpha(70);
			miCAccountability.setIcon(showWOIcon);
		} else {
			miCAccountability.setEnabled(true);
			miCAccountability.getIcon().mutate().setAlpha(255);
		}
		
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	/**
	 * Loads the wearers, counts the active ones, installs a fresh adapter and restores the scroll
	 * position.
	 */
	private void refreshData() {
		List<WearerDTO> wearers = DatabaseHelper.getInstance().getWearerDBMgr().getAllWearersForCustomer(currentCustomer.getId(), raShowDepartment);
		
		numberOfActiveWearers = wearers.size();
		if(wearers != null && wearers.size() > 0){
			for(WearerDTO wearer : wearers){
				// quit (301) or already inactive wearers are not counted as active
				if( wearer != null && wearer.getTransaction() != null && wearer.getTransaction().getType() == 301
						|| wearer.getDateInactive() < ABSDateUtils.getLocalDateLong() ) {
					numberOfActiveWearers--;
				}
			}
		}
		
		txtNrOfWearers.setText(String.valueOf(numberOfActiveWearers));
	
		wearersAdapter = new WearersAdapter(getApplicationContext(), this, wearers, raShowDepartment);
		listView = (ListView) findViewById(R.id.listWearers);
		listView.setAdapter(wearersAdapter);
		
		// Index 0 counts as no saved selection; any other index scrolls back to the last wearer
		// the user picked.
		if(RouteAssistantApp.getSelectedWearerIndex() != 0){
			listView.smoothScrollToPosition(RouteAssistantApp.getSelectedWearerIndex());
			listView.setSelection( RouteAssistantApp.getSelectedWearerIndex() );
		}
		
		wearersAdapter.wearersList = wearers;
		runOnUiThread(()-> wearersAdapter.notifyDataSetChanged());

	}


	@Override
	public void actionYes() {
		// Runs the cancel matching the type stored on the long click and then reloads the list; a
		// quit is not cancelled, only toasted, once billing of the wearer's return items has
		// begun.
		switch (RouteAssistantApp.getCurrentTransactionType()) {
			case 300:{
				DatabaseHelper.getInstance().getTransactionDBManager().cancelAddWearerTrans(RouteAssistantApp.getCurrentWearerID());
				break;
			}
			case 301:{
				boolean isBillingInitiated = ReturnItemsProcess.getBilledStatus(DatabaseHelper.getInstance().getWearerDBMgr()
						.getReturnItems(RouteAssistantApp.getCurrentWearerID(), currentCustomer.getId()));
				if(isBillingInitiated) {
					Toast.makeText(this, getResources().getString(R.string.msgUndoBillForCancelWearerTransaction), Toast.LENGTH_SHORT).show();
				} else {
					DatabaseHelper.getInstance().getTransactionDBManager().cancelQuitWearerTrans(RouteAssistantApp.getCurrentWearerID());
				}
				break;
			}
			case 311:{
				DatabaseHelper.getInstance().getTransactionDBManager().cancelEditWearerTrans(RouteAssistantApp.getCurrentWearerID(),
																	-311,
																	311);
				break;
			}
			case 350:{
				DatabaseHelper.getInstance().getTransactionDBManager().cancelTransferWearerTrans();
				break;
			}
		}
		refreshData();
	}

	@Override
	public void actionNo() {
		// Resets the stored type to -1 so no cancel is left pending.
		RouteAssistantApp.setCurrentTransactionType(-1);
	}
	
	private void startAddWearer() {
		// Sets the add type, turns add-a-like mode off and clears the wearer and inventory IDs to
		// -1 before WearerActivity starts.
		RouteAssistantApp.setCurrentTransactionType(300);
		RouteAssistantApp.setAddALikeMode(false);
		RouteAssistantApp.setCurrentWearerID(-1);
		RouteAssistantApp.setCurrentWearerInventoryID(-1);
		startActivity(new Intent(getApplicationContext(),WearerActivity.class));
		
	}
		
}
