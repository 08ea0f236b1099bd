/*
 * Shows the chosen customer's header and a grid of action buttons while working off-cycle, and
 * opens the matching screen when a button is tapped. onCreate loads icons and titles once.
 * onResume then rebuilds the button list from the database and the licensed modules, so changes
 * made on child screens show up when the user returns. Each button carries a numeric code, and the
 * click listener switches on that code to start the target activity, sometimes setting shared
 * RouteAssistantApp state first. The options menu leaves off-cycle mode by returning to whichever
 * screen the app recorded as the caller.
 */
package abs.ra.activity.offcyclecustomer;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.BusinessHoursActivity;
import abs.ra.activity.ContactsActivity;
import abs.ra.activity.FinancialDetailsActivity;
import abs.ra.activity.InfoActivity;
import abs.ra.activity.MessagesActivity;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.RoutesActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.StopActionsButton;
import abs.ra.activity.StopActionsGridViewAdapter;
import abs.ra.activity.StopDetailsActivity;
import abs.ra.activity.StopsActivity;
import abs.ra.activity.WearersActivity;
import abs.ra.activity.contract.additionalproducts.NewProductsActivity;
import abs.ra.activity.contract.additionalproducts.SelectProductListActivity;
import abs.ra.activity.contract.contractproducts.ContractProductsActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class OffCycleCustomerActionActivity extends Activity {

	/**
	 * Used as the log tag when setup in onCreate fails.
	 */
	private String TAG = OffCycleCustomerActionActivity.class.getName();

	private GridView gridView;

	private StopActionsGridViewAdapter offCycleGridAdapter;

	private boolean hasContactManagerModule;
	private boolean hasRasModule;
	private boolean settlementActive;
	private boolean garmentOrderingActive;

	/**
	 * Shared with the grid adapter. It is cleared and refilled on every refreshData, and the order
	 * of the add calls sets the order of the grid cells.
	 */
	private ArrayList<StopActionsButton> gridButtons = new ArrayList<StopActionsButton>();

	/**
	 * Rebuilt on every refresh. A button is created even when its module check keeps it out of
	 * gridButtons.
	 */
	private StopActionsButton messagesBtn;
	private StopActionsButton infoBtn;
	private StopActionsButton openHrsBtn;
	private StopActionsButton contactsBtn;
	private StopActionsButton wearersBtn;
	private StopActionsButton balanceBtn;
	private StopActionsButton additionalProductsBtn;
	private StopActionsButton contractProductsBtn;

	/**
	 * Icon and title pairs are built once in initViewAndData and reused by every refresh, so
	 * refreshData relies on initViewAndData having run first.
	 */
	private Drawable infoIcon;
	private TextView infoTitle;
	private Drawable messagesIcon;
	private TextView messagesTitle;
	private Drawable contactsIcon;
	private TextView contactsTitle;
	private Drawable wearersIcon;
	private TextView wearersTitle;
	private Drawable openHrsIcon;
	private TextView openHrsTitle;
	private Drawable balanceIcon;
	private TextView balanceTitle;
	private Drawable additionalProductsIcon;
	private TextView additionalProductsTitle;
	private Drawable contractProductsIcon;
	private TextView contractProductsTitle;

	/**
	 * Set only when the customer lookup succeeds; otherwise it keeps its previous value, which is
	 * false on the first pass.
	 */
	private boolean isOpenHoursScreenEnabled;

	/**
	 * Display current customer details
	 */
	private TextView txtCustomerName;
	private TextView txtAccountNumber;
	private TextView txtAccountRank;

	private CustomerDTO currentCustomer;

	private MenuItem menuExitOffCycle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is logged and swallowed, so the activity still opens even if
		// a later setup step did not run.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_off_cycle_customer_action);
			// initViewAndData must come first, because initListeners attaches to the gridView that
			// it looks up.
			initViewAndData();
			initListeners();
		} catch (Exception e) {
			RaLog.e(TAG, "Failed to start OffCycleCustomerActionActivity", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here rather than once in onCreate means each return from a child screen
		// re-reads the customer, the module flags and the database counts.
		refreshData();
	}

	private void initViewAndData() {
		txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
		txtAccountNumber = (TextView) findViewById(R.id.accountNumberValue);
		txtAccountRank = (TextView) findViewById(R.id.txtAccountRank);
		gridView = (GridView) findViewById(R.id.gridViewOffCycleAction);
		messagesIcon = getApplicationContext().getResources().getDrawable(
				R.drawable.message_6);
		// The title TextViews are created in code with the application context rather than
		// inflated from the layout; they are handed to StopActionsButton as its title views.
		messagesTitle = new TextView(getApplicationContext());
		messagesTitle.setText(getString(R.string.btnMessages));
		infoIcon = getApplicationContext().getResources().getDrawable(
				R.drawable.info256);
		infoTitle = new TextView(getApplicationContext());
		infoTitle.setText(getString(R.string.btnInfo));
		openHrsIcon = getApplicationContext().getResources().getDrawable(
				R.drawable.open256);
		openHrsTitle = new TextView(getApplicationContext());
		openHrsTitle.setText(getString(R.string.btnClock));
		// Contacts
		contactsIcon = getApplicationContext().getResources().getDrawable(
				R.drawable.contact_6);
		contactsTitle = new TextView(getApplicationContext());
		contactsTitle.setText(getString(R.string.btnContacts));
		// Wearers
		wearersIcon = getApplicationContext().getResources().getDrawable(
				R.drawable.shirt);
		wearersTitle = new TextView(getApplicationContext());
		wearersTitle.setText(getString(R.string.btnGarments));
		// Balance
		balanceIcon = getApplicationContext().getResources().getDrawable(
				R.drawable.due);
		balanceTitle = new TextView(getApplicationContext());
		balanceTitle.setText(getString(R.string.btnFinancialDetails));

		additionalProductsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.additional_products256);
		additionalProductsTitle = new TextView(getApplicationContext());
		additionalProductsTitle.setText(getString(R.string.btnAdditionalProducts));

		contractProductsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.contract_products256);
		contractProductsTitle = new TextView(getApplicationContext());
		contractProductsTitle.setText(getString(R.string.btncontractProducts));
	}

	private void refreshData() {
		// Clearing first stops buttons from piling up across repeated resumes.
		gridButtons.clear();
		// The customer id is stored in RouteAssistantApp by OffCycleCustomerActivity just before
		// this screen is started.
		currentCustomer = DatabaseHelper
				.getInstance()
				.getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());
		// The header fields change only when a customer is found. A null ranking is shown as an
		// empty string, not as the text "null".
		if (currentCustomer != null) {
			isOpenHoursScreenEnabled = DatabaseHelper
					.getInstance()
					.getBusinessHourDbManager()
					.hasBusinessHoursDefined(currentCustomer.getId());
			txtCustomerName.setText(currentCustomer.getCustomerName());
			txtAccountNumber.setText(String.valueOf(currentCustomer
					.getCustomerNumber()));
			txtAccountRank
					.setText(currentCustomer.getCustomerRanking() != null ? currentCustomer
							.getCustomerRanking() : "");
		} else {
			// Without its customer the screen has no buttons to build, so it closes.
			finish();
			return;
		}
		// Module flags are read again on each refresh rather than cached from onCreate.
		this.hasContactManagerModule = RouteAssistantApp
				.hasModule("CONTACTMANAGER");
		this.hasRasModule = RouteAssistantApp
				.hasModule("RAS");
		this.settlementActive = RouteAssistantApp.getSettlementActive();
		this.garmentOrderingActive = RouteAssistantApp
				.hasModule("PDAGARMENTORDER");

		// Button codes: 1 messages, 2 info, 3 business hours, 4 contacts,
		// 7 balance, 11 wearers, 19 additional products, 20 contract products.
		// Button states: 1 enabled, 2 disabled.
		messagesBtn = new StopActionsButton(getApplicationContext(),
				messagesIcon, messagesTitle, null, null, 1,
				1);
		// Messages appear only with the CONTACTMANAGER module and are always enabled.
		if (this.hasContactManagerModule) {
			gridButtons.add(messagesBtn);
		}

		// View Header Available For All Modules
		infoBtn = new StopActionsButton(getApplicationContext(), infoIcon,
				infoTitle, null, null, 2,
				1);
		gridButtons.add(infoBtn);

		// Business hours are always listed, but the button is enabled only when hours exist for
		// this customer. For example, a customer with no hours gets state 2.
		openHrsBtn = new StopActionsButton(getApplicationContext(),
				openHrsIcon, openHrsTitle, null, null,
				3,
				isOpenHoursScreenEnabled ? 1
						: 2);
		gridButtons.add(openHrsBtn);

		contactsBtn = new StopActionsButton(getApplicationContext(),
				contactsIcon, contactsTitle, null, null,
				4,
				1);
		gridButtons.add(contactsBtn);

		// the wearersBtn is enabled when the customer has wearers or garments,
		// and shown only when garment ordering is available
		boolean hasWearers = DatabaseHelper
				.getInstance()
				.getWearerDBMgr()
				.hasCurrentStopWearers(currentCustomer.getId(), false)
				||
				DatabaseHelper
				.getInstance()
				.getCustProdDBMgr()
				.hasCustomerGarments(currentCustomer.getId())
				;
		wearersBtn = new StopActionsButton(
				getApplicationContext(),
				wearersIcon,
				wearersTitle,
				null,
				null,
				11,
				hasWearers ? 1 : 2);
		// Here the button is built with a state but is added only when PDAGARMENTORDER is
		// licensed, so its enabled state matters only in that case.
		if (this.garmentOrderingActive) {
			gridButtons.add(wearersBtn);
		}

		balanceBtn = new StopActionsButton(getApplicationContext(),
				balanceIcon, balanceTitle, null, null,
				7,
				1);
		// Both conditions are required. For example, RAS without active settlement hides the
		// balance button.
		if (this.hasRasModule && this.settlementActive) {
			gridButtons.add(balanceBtn);
		}
		boolean hasContractModule = RouteAssistantApp.hasModule("ROUTEASSISTANTCONTRACT");
		boolean existRecordsForCustomer = DatabaseHelper.getInstance().getRSCPerCustomerDBManager().existRecordsForCustomer(currentCustomer.getId());
		boolean existRecordsWithRouteServiceContract = DatabaseHelper.getInstance().getContractDBManager().existRecordsWithRouteServiceContract();
		boolean existRecordsForCustomerProducts = DatabaseHelper.getInstance().getCustProdDBMgr().existRecordsForCustomer(currentCustomer.getId());
		// Returns the contracts that decide whether the additional products button is enabled. The
		// same query is run again at click time.
		List<RSContractDTO> contractForDistributor = DatabaseHelper.getInstance().getContractDBManager().getAllContractForCustomerID(
				currentCustomer.getId(), currentCustomer.isAllowNonContractProducts());
		// True when at least one contract is returned.
		boolean hasContracts = contractForDistributor.isEmpty() ? false : true;

		additionalProductsBtn =
				new StopActionsButton(getApplicationContext(),
						additionalProductsIcon, additionalProductsTitle, null,
						null, 19,
						hasContracts
								? 1
								: 2);
		// Visibility and enablement are decided separately. The button shows when the contract
		// module is present and either per-customer records or any route service contract records
		// exist, but it stays disabled (state 2) when the contract list is empty.
		if (hasContractModule && (existRecordsForCustomer || existRecordsWithRouteServiceContract)) {
			gridButtons.add(additionalProductsBtn);
		}

		contractProductsBtn = new StopActionsButton(getApplicationContext(),
				contractProductsIcon, contractProductsTitle, null,
				null, 20,
				1
			);
		// Contract products are always enabled once shown; showing them needs the contract module
		// plus customer product records.
		if (hasContractModule && existRecordsForCustomerProducts) {
			gridButtons.add(contractProductsBtn);
		}

		// A new adapter is made on every refresh over the same gridButtons list.
		offCycleGridAdapter = new StopActionsGridViewAdapter(this,
				R.layout.activity_stopactions_row_grid, gridButtons);
		gridView.setAdapter(offCycleGridAdapter);
	}

	private void initListeners() {
		// Attached once in onCreate. It reads the offCycleGridAdapter field at click time, so it
		// always uses the adapter from the latest refresh.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Get item at position
				StopActionsButton item = offCycleGridAdapter.getItem(position);
				// Set appropriate intent
				switch (item.getCode()) {
				// Each case matches a code given to a button in refreshData. A code with no case
				// does nothing.
				case 2:
					Intent infoIntent = new Intent(getApplicationContext(),
							InfoActivity.class);
					startActivity(infoIntent);
					break;
				case 4:
					Intent contactsIntent = new Intent(
							getApplicationContext(), ContactsActivity.class);
					startActivity(contactsIntent);
					break;
				case 3:
					Intent hoursrIntent = new Intent(getApplicationContext(),
							BusinessHoursActivity.class);
					startActivity(hoursrIntent);
					break;
				case 1:
					Intent messagesIntent = new Intent(
							getApplicationContext(), MessagesActivity.class);
					startActivity(messagesIntent);
					break;
				case 11:
					Intent wearersIntent = new Intent(getApplicationContext(),
							WearersActivity.class);
					// The selected wearer index is reset so the wearers screen starts at the first
					// entry instead of one chosen earlier.
					RouteAssistantApp.setSelectedWearerIndex(0);
					startActivity(wearersIntent);
					break;
				case 7:
					Intent settlementIntent = new Intent(
							getApplicationContext(),
							FinancialDetailsActivity.class);
					startActivity(settlementIntent);
					break;
				case 19:
					// Contracts are queried again at the moment of the click. More than one
					// contract opens the list for picking one. Exactly one is stored as the
					// current contract, and new products opens directly. Zero starts nothing.
					List<RSContractDTO> contractForDistributor = DatabaseHelper.getInstance().getContractDBManager().
							getAllContractForCustomerID(currentCustomer.getId(), currentCustomer.isAllowNonContractProducts());
					if (contractForDistributor.size() > 1) {
						Intent selectProductCategoryIntent = new Intent(getApplicationContext(), SelectProductListActivity.class);
						startActivity(selectProductCategoryIntent);
					} else if (contractForDistributor.size() == 1) {
						Intent newProductIntent = new Intent(getApplicationContext(), NewProductsActivity.class);
						RouteAssistantApp.setCurrentContract(contractForDistributor.get(0).getId());
						startActivity(newProductIntent);
					}
					break;
				case 20:
					// Stores -1 as the current customer product id before the screen opens,
					// replacing any id left from earlier.
					RouteAssistantApp.setCurrentCustomerProductId(-1L);
					Intent contractsProductsIntent = new Intent(getApplicationContext(), ContractProductsActivity.class);
					startActivity(contractsProductsIntent);
					break;
				}
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_off_cycle_customer_action_menu, menu);
		this.menuExitOffCycle = menu.findItem(R.id.action_exitOffCycleMode);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_exitOffCycleMode) {
			// The stored caller is matched against fully-qualified class names. A name not in this
			// chain starts no activity, yet the menu item is still reported as handled.
			String calledFrom = RouteAssistantApp.getOffCycleCalledFromActivity();
			Intent intent = null;
			if (calledFrom.equals(RoutesActivity.class.getName())) {
				intent = new Intent( getApplicationContext(), RoutesActivity.class );
			} else if (calledFrom.equals(RouteDetailsActivity.class.getName())) {
				intent = new Intent( getApplicationContext(), RouteDetailsActivity.class );
			} else if (calledFrom.equals(StopsActivity.class.getName())) {
				intent = new Intent( getApplicationContext(), StopsActivity.class );
			} else if (calledFrom.equals(StopDetailsActivity.class.getName())) {
				intent = new Intent( getApplicationContext(), StopDetailsActivity.class );
			} else if (calledFrom.equals(StopActionsActivity.class.getName())) {
				intent = new Intent( getApplicationContext(), StopActionsActivity.class );
			}
			if (intent != null ) {
				// If the target is already in the back stack, CLEAR_TOP finishes every activity
				// above it, including this one. The user lands back on the earlier screen rather
				// than on a new copy of it.
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity(intent);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
