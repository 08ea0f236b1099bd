/*
 * Screen for adding a new wearer, editing an existing one, or creating a new wearer modeled on
 * another (make-alike) for the current customer. init picks the mode from the global transaction
 * type: type 300 gives add or make-alike, and any other type gives edit. It then loads the route,
 * stop, customer and wearer and fills the function, department, reason, consumption point and
 * bank/locker controls. mapObjectToView copies the loaded wearer into the fields, and
 * mapViewToObject reads them back into the same or a fresh WearerDTO. In add and make-alike mode
 * the add-product button validates, stores the wearer and opens product or size selection. In edit
 * mode the save menu item writes a -311 transaction with the old values and a 311 transaction with
 * the new ones, and updates the wearer, all inside one database transaction.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.LockerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implementation of activity to add, modify or make-alike a wearer.
 *
 */
public class WearerActivity extends BasicActivity {

	/**
	 * In edit mode txtLastName holds the full name instead of the last name, and txtBank/txtLocker
	 * are only looked up when locker management is off.
	 */
	private EditText txtNumber, txtLastName, txtFirstName, txtEmblemName, txtLocker, txtBank, txtRemark, txtAdmin;
	private Spinner spinnerBank;
	private Spinner spinnerLocker;
	private LinearLayout layoutWearerBankLocker, layoutWearerConsPoint, layoutCmbWearerBankLocker;
	private ArrayList<String> wearerBanksList;
	List<String> wearerLockersListPerBank;
	private ArrayAdapter<String> adapterBank, adapterLockerPerBank;
	private WearerFunctionDTO wearerFunction = null;
	private DepartmentDTO wearerDepartment = null;
	/**
	 * 0 = add, 1 = modify (edit), 2 = make-alike; set in init and read by every listener, the
	 * mapping methods and the options menu.
	 */
	private Integer mode = 0;
	private WearerDTO wearerDTO = null;
	private StopDTO currentStop = null;
	private CustomerDTO currentCustomer;
	private RouteDTO currentRoute;
	private TextView txtWearerFunction, txtViewReason, txtViewWearerRemark, txtViewWearerConsPoint, lastName;
	private Spinner spinnerReasonCode, spinnerFunction, spinnerDepartment, spinnerConsPoint;
	private ArrayAdapter<ReasonCodeDTO> adapterReasonCode;
	private ArrayAdapter<DepartmentDTO> adapterDepartment;
	private ArrayAdapter<WearerFunctionDTO> adapterFunction;
	private ArrayAdapter<ConsumptionPointDTO> adapterConsPoint;
	List<ReasonCodeDTO> wearerReasonCodesList;
	List<DepartmentDTO> wearerDepartmentsList;
	List<WearerFunctionDTO> wearerFunctionsList;
	private Button btnWearerAddProduct;
	/**
	 * The wearer's -311 transaction, which holds its values before the first edit; loaded only
	 * when exactly one exists, and its string10 (the locker code) is offered again in the locker
	 * spinner.
	 */
	private TransactionDTO oldWearerValues = null;
	private List<ConsumptionPointDTO> wearerConsPointsList;
	/**
	 * Stays -1 for transaction type 311; 0 means no number is proposed and the field is left
	 * empty.
	 */
	private long defaultWearerNr = -1;
	/**
	 * Source wearer ID for make-alike, passed to the size selection screen as parentWearerID;
	 * stays -1 when no wearer was loaded.
	 */
	private long parentWearerId = -1;
	/**
	 * Any nonzero value from the LOCKERNUMBERNUMERIC setting switches the free-text locker field
	 * to numeric input.
	 */
	private long lockerNumberNumeric = 0;
	/**
	 * Maps each required field to the message for when it is empty; the locker field is added and
	 * removed at runtime by textChangedForBank.
	 */
	private Map<EditText, String> requiredFields;
	/**
	 * Stays 0 when the intent has no originalWearerID extra; read only in make-alike mode to copy
	 * the department of the original wearer.
	 */
	private long makeAlikeOriginalWearerID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_wearer_add);

		if (getIntent().hasExtra("originalWearerID")) {
			// The extra is cast to Long and unboxed, so it must have been put as a long value.
			this.makeAlikeOriginalWearerID = (Long) getIntent().getSerializableExtra("originalWearerID");
		}
		// Builds the map from txtNumber and txtLastName and from the mode value as they are when
		// this line runs.
		createRequiredFieldsMap();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_wearer_add_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The save (done) item is shown only in modify mode; in add and make-alike mode the
	 * add-product button moves the flow forward instead.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_wearerSave);

		if (mode != 1) {
			item.setVisible(false);
		} else {
			item.setVisible(true);
		}
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public void init() {
		// Determine the current mode.
		if (RouteAssistantApp.getCurrentTransactionType() == 300) {
			// Type 300 means a new wearer: the global add-alike flag chooses between make-alike
			// (2) and plain add (0).
			mode = RouteAssistantApp.isAddALikeMode() ? 2 : 0;

		} else {
			// Any other transaction type, such as 311, opens the screen in modify mode.
			mode = 1;
		}

		long wearerID = RouteAssistantApp.getCurrentWearerID();
		// Looks only at -311 transactions, which createEditWearerTransaction writes with a
		// wearer's values before an edit.
		ArrayList<TransactionDTO> trans = (ArrayList<TransactionDTO>) DatabaseHelper.getInstance()
				.getTransactionDBManager()
				.getTransactionDTOforWearerIDAndTransactionTypes(wearerID, -311);

		// With zero or several matches oldWearerValues stays null and no standby locker is
		// offered.
		if (trans != null && trans.size() == 1) {
			this.oldWearerValues = trans.get(0);
		}
		this.currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		this.currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		this.currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());

		TextView txtLastNameHeader = (TextView) findViewById(R.id.txtCustomerNameHeader);
		TextView txtAccountNoHeader = (TextView) findViewById(R.id.txtAccountNoHeader);

		if (currentCustomer != null) {
			txtLastNameHeader.setText(currentCustomer.getCustomerName());
			txtAccountNoHeader.setText(String.valueOf(currentCustomer.getCustomerNumber()));
		}
		// The same ID is used for the route, stop and customer lookups; a missing wearer leaves
		// wearerDTO null, and mapObjectToView then skips filling the fields.
		this.wearerDTO = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(wearerID);

		if (wearerDTO != null) {
			// Captured before deleteTemporaryWearersForThisCustomer, which for type 300 resets the
			// global current wearer ID to -1.
			this.parentWearerId = RouteAssistantApp.getCurrentWearerID();
			deleteTemporaryWearersForThisCustomer();
			wearerFunction = DatabaseHelper.getInstance().getWearerFunctionDBMgr()
					.queryForId(wearerDTO.getFunctionID());
			wearerDepartment = DatabaseHelper.getInstance().getDepartmentDBMgr()
					.queryForId(wearerDTO.getDepartmentID());
		}

		txtNumber = (EditText) findViewById(R.id.txtWearerNr);

		// Propose a default wearer number.
		if (RouteAssistantApp.getCurrentTransactionType() != 311) {
			// A number is proposed for add and make-alike, and for any type other than 311; in
			// edit (311) the wearer's own number is shown by mapObjectToView.
			ConfigurationDTO wearerDefaultIdConfig = RouteAssistantApp
					.getConfigurationObject("DEFAULTWEARERNR");
			defaultWearerNr = DatabaseHelper.getInstance().getWearerDBMgr().getDefaultNewWearerNumber(
					Integer.parseInt(wearerDefaultIdConfig.getPropertyValue()), currentCustomer.getId());

			if (defaultWearerNr != 0) {
				// With setting value 2 the returned number is incremented, for example 57 becomes
				// 58; with any other value 57 is proposed as is. A result of 0 stays 0 and leaves
				// the field blank.
				defaultWearerNr = Integer.parseInt(wearerDefaultIdConfig.getPropertyValue()) == 2 ? defaultWearerNr + 1
						: defaultWearerNr;
			}
			txtNumber.setText(defaultWearerNr == 0 ? "" : "" + defaultWearerNr);

		}
		ConfigurationDTO lockerNumberNumericConfig = RouteAssistantApp
				.getConfigurationObject("LOCKERNUMBERNUMERIC");
		// The setting is optional; without it lockerNumberNumeric keeps its default 0 and the
		// locker field accepts any text.
		if (lockerNumberNumericConfig != null) {
			lockerNumberNumeric = Integer.parseInt(lockerNumberNumericConfig.getPropertyValue());
		}
		lastName = (TextView) findViewById(R.id.labelWearerLastName);
		if (mode == 1) {
			// In modify mode the last-name field edits the full name, so its label changes to
			// match.
			lastName.setText(getResources().getString(R.string.txtFullName));
		}
		txtFirstName = (EditText) findViewById(R.id.txtWearerFirstName);
		txtLastName = (EditText) findViewById(R.id.txtWearerLastName);
		txtEmblemName = (EditText) findViewById(R.id.txtWearerEmblemName);
		txtWearerFunction = (TextView) findViewById(R.id.txtWearerFunction);
		this.spinnerFunction = (Spinner) findViewById(R.id.cmbWearerFunction);

		wearerFunctionsList = DatabaseHelper.getInstance().getWearerFunctionDBMgr()
				.getAllWearerFunctionPerCustomer(currentCustomer.getId());

		// A blank function is put first so the user can choose no function; the listeners treat
		// any function with id <= 0 as no function.
		if (wearerFunctionsList != null && wearerFunctionsList.size() > 0) {
			wearerFunctionsList.add(0, new WearerFunctionDTO());
		}
		adapterFunction = new ArrayAdapter<WearerFunctionDTO>(this, android.R.layout.simple_spinner_dropdown_item,
				wearerFunctionsList);
		this.spinnerFunction.setAdapter(adapterFunction);

		// With no functions for this customer, the label and spinner are hidden and the spinner
		// has no selection.
		if (wearerFunctionsList == null || wearerFunctionsList.size() == 0) {
			txtWearerFunction.setVisibility(View.GONE);
			this.spinnerFunction.setVisibility(View.GONE);
		}

		this.spinnerDepartment = (Spinner) findViewById(R.id.cmbWearerDepartment);

		// Departments get no blank entry, so the first department is selected unless
		// mapObjectToView picks another.
		wearerDepartmentsList = DatabaseHelper.getInstance().getDepartmentDBMgr()
				.getAllDepartmentsPerCustomer(currentCustomer.getId());
		adapterDepartment = new ArrayAdapter<DepartmentDTO>(this, android.R.layout.simple_spinner_dropdown_item,
				wearerDepartmentsList);
		this.spinnerDepartment.setAdapter(adapterDepartment);

		this.layoutWearerConsPoint = (LinearLayout) findViewById(R.id.layoutWearerConsPointEdit);
		this.spinnerConsPoint = (Spinner) findViewById(R.id.cmbWearerConsPoint);

		// Must run after mode is set and spinnerConsPoint is found, because it reads both.
		initConsumptionPoint();

		this.layoutWearerBankLocker = (LinearLayout) findViewById(R.id.layoutWearerBankLocker);
		this.layoutCmbWearerBankLocker = (LinearLayout) findViewById(R.id.layoutCmbWearerBankLocker);
		txtAdmin = (EditText) findViewById(R.id.txtWearerAddAdminNr);
		// Also assign the firstname to the emblem name as by default.
		txtFirstName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change to the first name overwrites the emblem name, so the emblem name
				// must be set after the first name when filling the form.
				txtEmblemName.setText(txtFirstName.getText());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Nothing to do here.
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Nothing to do here.
			}
		});

		txtViewReason = (TextView) findViewById(R.id.txtWearerViewReason);
		this.spinnerReasonCode = (Spinner) findViewById(R.id.cmbWearerReason);
		// Presume the wearer reason code has type order (300) also
		wearerReasonCodesList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
				.getAllReasonCodesByTransactionType(300L);

		// Without reason codes, a single text placeholder is shown; isObjectValid rejects it
		// because it is not a ReasonCodeDTO, which stops the add-product button from casting it.
		if (wearerReasonCodesList == null || wearerReasonCodesList.size() == 0) {
			ArrayAdapter<String> adapterReasonCodeNoData = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			adapterReasonCodeNoData.add(getResources().getString(R.string.txtNoReasonDefined));
			this.spinnerReasonCode.setAdapter(adapterReasonCodeNoData);
			this.spinnerReasonCode.setSelection(0);
		} else {
			adapterReasonCode = new ArrayAdapter<ReasonCodeDTO>(this, android.R.layout.simple_spinner_dropdown_item,
					wearerReasonCodesList);
			this.spinnerReasonCode.setAdapter(adapterReasonCode);
		}

		txtViewWearerRemark = (TextView) findViewById(R.id.txtWearerTextRemark);
		txtRemark = (EditText) findViewById(R.id.txtWearerRemark);
		btnWearerAddProduct = (Button) findViewById(R.id.btnWearerAddProduct);

		// Determine whether or not locker management is activated for this customer.
		if (currentCustomer.isLockerManagement()) {
			// With locker management, bank and locker are chosen from spinners fed by the locker
			// table, and the free-text fields stay unassigned (null).
			layoutWearerBankLocker.setVisibility(View.GONE);
			spinnerBank = (Spinner) findViewById(R.id.cmbWearerBank);
			// In modify mode the wearer's current bank is listed first even if it has no free
			// locker. This applies when the bank code is non-empty, or when it is empty but the
			// wearer has a locker code.
			if (mode == 1 && wearerDTO != null && wearerDTO.getBankCode() != null
					&& (!"".equals(wearerDTO.getBankCode())
							|| ("".equals(wearerDTO.getBankCode())
									&& (wearerDTO.getLockerCode() != null && !"".equals(wearerDTO.getLockerCode()))))) {
				wearerBanksList = new ArrayList<String>();
				wearerBanksList.add(wearerDTO.getBankCode());
			}

			// Adds each bank that still has free lockers, skipping banks already in the list.
			List<LockerDTO> wearerBanksListPerCustomer = DatabaseHelper.getInstance().getLockerDBMgr()
					.getAllBanksWithFreeLockers(currentCustomer.getId());
			if (wearerBanksListPerCustomer != null) {
				if (wearerBanksList == null) {
					wearerBanksList = new ArrayList<String>();
				}
				for (LockerDTO l : wearerBanksListPerCustomer) {
					if (!wearerBanksList.contains(l.getBank())) {
						wearerBanksList.add(l.getBank());
					}
				}
			}

			if (wearerBanksList != null) {
				// The blank entry is the empty string, which sorts before any other bank. For
				// example, "", "B2" and "A1" sort to "", "A1" and "B2".
				wearerBanksList.add(""); // Add empty spinner item.
				Collections.sort(wearerBanksList);
			}

			String banck = null;
			if (wearerBanksList != null && wearerBanksList.size() > 0) {
				adapterBank = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
						wearerBanksList);
				spinnerBank.setAdapter(adapterBank);
				// Right after setAdapter the first sorted entry, the blank bank, is selected, so
				// the first locker list is built for it.
				banck = ((String) spinnerBank.getSelectedItem());
			}

			spinnerLocker = (Spinner) findViewById(R.id.cmbWearerLocker);
			// spinnerLocker must be found before this call, because refreshLockerCmb sets its
			// adapter.
			refreshLockerCmb(banck);

			if (mode == 1 && wearerDTO != null && wearerBanksList != null && wearerBanksList.size() > 0
					&& wearerLockersListPerBank != null && wearerLockersListPerBank.size() > 0) {

				int selectedIndexBank = -1;
				// This loops over the bank list to find the bank index. If
				// nothing matches, the index ends on the last element.
				for (String s : wearerBanksList) {
					++selectedIndexBank;
					if (s.equals(wearerDTO.getBankCode())) {
						break;
					}
				}

				if (spinnerBank != null && spinnerBank.getVisibility() == View.VISIBLE)
					spinnerBank.setSelection(selectedIndexBank);

				// Like the bank search, this index ends on the last locker when the wearer's
				// locker code is not in the list.
				int selectedIndexLocker = -1;
				for (String s : wearerLockersListPerBank) {
					selectedIndexLocker++;
					if (s.equals(wearerDTO.getLockerCode())) {
						break;
					}
				}

				if (spinnerLocker != null && spinnerLocker.getVisibility() == View.VISIBLE)
					spinnerLocker.setSelection(selectedIndexLocker);

			}

		} else {

			// Without locker management the user types bank and locker; the spinners stay null,
			// which the mapping methods use to choose the text fields.
			layoutCmbWearerBankLocker.setVisibility(View.GONE);

			txtBank = (EditText) findViewById(R.id.txtWearerBank);
			txtLocker = (EditText) findViewById(R.id.txtWearerLocker);
			// Numeric input applies only to the typed locker field, not to the locker spinner.
			if (lockerNumberNumeric != 0) {
				txtLocker.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
		}

		// The title and the add-product button text depend on the mode; modify mode hides the
		// reason, the remark and the button, and relies on the save menu item instead.
		switch (mode) {
		case 0:
			this.setTitle(R.string.addWearer);
			this.btnWearerAddProduct.setText(R.string.btnAddProduct);
			break;
		case 1:
			this.setTitle(R.string.modifyWearer);
			txtViewReason.setVisibility(View.GONE);
			spinnerReasonCode.setVisibility(View.GONE);
			txtViewWearerRemark.setVisibility(View.GONE);
			txtRemark.setVisibility(View.GONE);
			this.btnWearerAddProduct.setVisibility(View.GONE);
			// Action bar item save (done) is added at this moment.
			break;
		case 2:
			this.setTitle(R.string.makeLikeWearer);
			this.btnWearerAddProduct.setText(R.string.btnSelectSizes);
			break;

		}
	}

	/**
	 * The consumption point list starts empty and is filled by the department listener. It is set
	 * up only for add and make-alike mode and only when the setting is on, so adapterConsPoint
	 * stays null otherwise.
	 */
	private void initConsumptionPoint() {
		// Special feature to configure consumption point for new
		// wearer
		if (RouteAssistantApp.showWearerConsumptionPoint() && mode != 1) {
			this.wearerConsPointsList = new ArrayList<ConsumptionPointDTO>();

			adapterConsPoint = new ArrayAdapter<ConsumptionPointDTO>(this, android.R.layout.simple_spinner_dropdown_item,
					wearerConsPointsList);
			this.spinnerConsPoint.setAdapter(adapterConsPoint);
			this.layoutWearerConsPoint.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The listeners use the fields set in init, so this must run after init. Each listener is
	 * registered only when its control exists.
	 */
	@Override
	public void initListeners() {

		if (spinnerBank != null) {
			spinnerBank.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					// Each bank change rebuilds the locker list for the selected bank, replacing
					// the locker spinner's adapter.
					refreshLockerCmb((String) spinnerBank.getSelectedItem());

					// When locker is set by default from existing wearer
					if (mode == 1 && wearerDTO != null && wearerLockersListPerBank != null
							&& wearerLockersListPerBank.size() > 0) {

						// Selects the wearer's current locker again; with no match the last locker
						// stays selected.
						int selectedIndexLocker = -1;
						for (String s : wearerLockersListPerBank) {
							selectedIndexLocker++;
							if (s.equals(wearerDTO.getLockerCode())) {
								break;
							}
						}

						if (spinnerLocker != null && spinnerLocker.getVisibility() == View.VISIBLE)
							spinnerLocker.setSelection(selectedIndexLocker);

					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}

		// LISTENER 'ADD A PRODUCT'
		if (btnWearerAddProduct != null) {
			// Only add (0) and make-alike (2) do work here; the button is hidden in modify mode.
			btnWearerAddProduct.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					switch (mode) {
					case 0:
						if (!isObjectValid()) {
							return;
						}
						// mapViewToObject runs only after validation, because it parses the wearer
						// number and would throw on an empty field.
						WearerDTO w = (WearerDTO) mapViewToObject();
						// This cast is safe here because isObjectValid has already confirmed that
						// a ReasonCodeDTO is selected.
						long reasonCodeID = ((ReasonCodeDTO) spinnerReasonCode.getSelectedItem()).getReasonCodeID();
						if (RouteAssistantApp.showWearerConsumptionPoint()) {
							RouteAssistantApp.setCurrentConsumptionPointID(
									((ConsumptionPointDTO) spinnerConsPoint.getSelectedItem()).getId());
						}
						// Stores the wearer and makes it the current wearer before the next screen
						// starts, so that screen works on the new record.
						if (w != null) {
							createOrUpdateNewWearer(w);
						}

						// SELECT FUNCTION
						WearerFunctionDTO wf = (WearerFunctionDTO) spinnerFunction.getSelectedItem();
						if (wf == null || wf.getId() <= 0) {
							// NO function.
							// No function then no standard inventory.
							// Adding a product to a new wearer.
							// Start a Select/add product activity.
							RouteAssistantApp.setAddByFunctionMode(false);
							Intent storesIntent = new Intent(getApplicationContext(), SelectProductActivity.class);
							storesIntent.putExtra("reasonCodeID", reasonCodeID);
							startActivity(storesIntent);
						} else {

							// Selected function.

							// HAS STANDARD INVENTORY ?
							boolean has = DatabaseHelper.getInstance().getStandardInventoryDBMgr()
									.hasStandardInventoriesAssigned(wf.getId());
							// A function without standard inventory falls back to free product
							// selection; the reason code is attached only while the transaction
							// type is 300.
							if (!has) {
								// Select/add products.
								RouteAssistantApp.setAddByFunctionMode(false);
								Intent intent = new Intent(getApplicationContext(), SelectProductActivity.class);
								if (RouteAssistantApp.getCurrentTransactionType() == 300) {
									intent.putExtra("reasonCodeID", reasonCodeID);
								}
								startActivity(intent);
							} else {
								// Select sizes.
								RouteAssistantApp.setAddByFunctionMode(true);
								// With standard inventory, the sizes screen takes the function's
								// items, and addByFunctionMode is set to true to mark that flow.
								Intent intent = new Intent(getApplicationContext(), SelectWearerInvSizesActivity.class);
								intent.putExtra("wearerFunctionID", wf.getId());
								intent.putExtra("reasonCodeID", reasonCodeID);
								startActivity(intent);
							}
						}

						break;
					// Make-alike always goes to size selection with the source wearer ID; the new
					// wearer is stored before the next screen starts.
					case 2:

						if (!isObjectValid()) {
							return;
						}

						Intent intent = new Intent(getApplicationContext(), SelectWearerInvSizesActivity.class);
						intent.putExtra("parentWearerID", parentWearerId);
						WearerDTO wo = (WearerDTO) mapViewToObject();
						reasonCodeID = ((ReasonCodeDTO) spinnerReasonCode.getSelectedItem()).getReasonCodeID();
						intent.putExtra("reasonCodeID", reasonCodeID);
						if (wo != null) {
							createOrUpdateNewWearer(wo);
						}
						if (RouteAssistantApp.showWearerConsumptionPoint()) {
							RouteAssistantApp.setCurrentConsumptionPointID(
									((ConsumptionPointDTO) spinnerConsPoint.getSelectedItem()).getId());
						}
						startActivity(intent);
						break;

					default:
						break;
					}
				}

			});
		}
		if (spinnerFunction != null) {
			// Keeps the button label in step with where the add-product click will go: select
			// sizes for a function with standard inventory or for any make-alike, add product
			// otherwise.
			spinnerFunction.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					WearerFunctionDTO wf = (WearerFunctionDTO) spinnerFunction.getSelectedItem();
					if (wf == null || wf.getId() <= 0) {
						// No function.
						btnWearerAddProduct.setText(mode == 2 ? R.string.btnSelectSizes : R.string.btnAddProduct);
					} else {
						// HAS STANDARD INVENTORY ?
						boolean has = DatabaseHelper.getInstance().getStandardInventoryDBMgr()
								.hasStandardInventoriesAssigned(wf.getId());
						if (!has) {
							// Add products.
							btnWearerAddProduct.setText(mode == 2 ? R.string.btnSelectSizes : R.string.btnAddProduct);
						} else {
							// Add sizes.
							btnWearerAddProduct.setText(R.string.btnSelectSizes);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
		}
		if (txtBank != null && txtLocker != null) {
			// Only registered in free-text bank/locker mode; typing a bank makes the locker
			// required.
			txtBank.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					textChangedForBank(s);

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Nothing to do here.
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Nothing to do here.
				}
			});
		}

		if (spinnerDepartment != null) {
			// When consumption points are enabled, choosing a department replaces the consumption
			// point list with that department's points.
			spinnerDepartment.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					DepartmentDTO d = (DepartmentDTO) spinnerDepartment.getSelectedItem();
					// Special feature - when consumption point is enabled then
					// "reload" consumption points when department changed.
					if (RouteAssistantApp.showWearerConsumptionPoint() && d != null && d.getId() > 0
							&& mode != 1) {
						// adapterConsPoint exists under the same setting and mode condition
						// checked above, because initConsumptionPoint created it under that
						// condition.
						adapterConsPoint.clear();
						// The field is replaced by the query result, while the adapter keeps its
						// own backing list, which is filled through addAll.
						wearerConsPointsList = DatabaseHelper.getInstance().getConsumptionPointDBManager()
								.getAllConsumptionPointsPerDepartment(d.getId());
						adapterConsPoint.addAll(wearerConsPointsList);
						adapterConsPoint.notifyDataSetChanged();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

		}
	}

	/**
	 * A non-empty bank adds a required-locker rule with its message, and the containsKey check
	 * keeps it from being added twice. Clearing the bank removes the rule and also clears the
	 * locker text, so a locker is never kept without a bank.
	 */
	private void textChangedForBank(CharSequence s) {
		if (s.length() > 0) {
			txtLocker.setHint(R.string.requiredFieldRed);
			if (!requiredFields.containsKey(txtLocker)) {
				requiredFields.put(txtLocker, getResources().getString(R.string.emptyLockerNotAllowed));
			}
		} else {
			requiredFields.remove(txtLocker);
			txtLocker.setText("");
			txtLocker.setHint("");
		}
	}

	/**
	 * Rebuilds the locker choices for one bank and installs a new adapter on spinnerLocker.
	 */
	public void refreshLockerCmb(String bank) {

		// Clears the previous list, which is still the backing list of the current adapter, before
		// building a new one.
		if (wearerLockersListPerBank != null) {
			wearerLockersListPerBank.clear();
		}

		wearerLockersListPerBank = new ArrayList<String>();

		// In modify mode, for the wearer's own bank, the wearer's current locker and its pre-edit
		// locker from oldWearerValues are listed even though they are occupied. This lets the user
		// keep either one.
		if (mode == 1 && wearerDTO != null && wearerDTO.getLockerCode() != null
				&& !wearerDTO.getLockerCode().equals("")) {

			// bank is compared with equals, so it must not be null when the wearer has a locker
			// code.
			if (bank.equals(wearerDTO.getBankCode())) {
				wearerLockersListPerBank.add(wearerDTO.getLockerCode());

				// Add the standby lockers when adding bank.
				if (oldWearerValues != null) {
					if (!wearerLockersListPerBank.contains(oldWearerValues.getString10())
							&& !"".equals(oldWearerValues.getString10())) {
						wearerLockersListPerBank.add(oldWearerValues.getString10());
					}
				}
			}
		}

		// Adds the lockers the database returns for this customer and bank, skipping duplicates. A
		// null result adds a single blank entry.
		List<LockerDTO> wearerLockersListPerSelectedBank = DatabaseHelper.getInstance().getLockerDBMgr()
				.getAlllockerForCustomerAndBank(currentCustomer.getId(), bank);
		if (wearerLockersListPerSelectedBank != null) {
			for (LockerDTO locker : wearerLockersListPerSelectedBank) {
				if (!wearerLockersListPerBank.contains(locker.getLocker())) {
					wearerLockersListPerBank.add(locker.getLocker());
				}
			}
		} else {
			// Add empty item
			wearerLockersListPerBank.add("");
		}

		// The sort is by string order, not numeric. For example, wearer locker "12", old locker
		// "07" and database lockers "03" and "12" become "03", "07", "12", while "9" would sort
		// after "10".
		if (wearerLockersListPerBank != null) {

			// Be sure to sort them.
			Collections.sort(wearerLockersListPerBank);
		}
		// The adapter is replaced only when at least one locker is listed.
		if (wearerLockersListPerBank != null && wearerLockersListPerBank.size() > 0) {
			adapterLockerPerBank = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
					wearerLockersListPerBank);
			spinnerLocker.setAdapter(adapterLockerPerBank);

		}
	}

	/**
	 * Fills the form from wearerDTO; without a loaded wearer the fields keep what init put there.
	 */
	@Override
	public void mapObjectToView() {
		if (wearerDTO == null) {
			return;
		}
		// For any type other than 311 the proposed new number is shown, not the loaded wearer's,
		// so add and make-alike never reuse the source wearer's number.
		txtNumber
				.setText(RouteAssistantApp.getCurrentTransactionType() != 311
						? (defaultWearerNr == 0 ? "" : String.valueOf(defaultWearerNr))
						: String.valueOf(wearerDTO.getWearerNumber()));
		// If "Make-Like-Mode" - do not map the wearer name.
		if (mode != 2) {
			txtFirstName.setText(wearerDTO.getFirstName());
			txtLastName.setText(mode == 1 ? wearerDTO.getFullName() : wearerDTO.getLastName());
			// Set after the first name, because setting the first name fires the listener that
			// copies it into the emblem field.
			txtEmblemName.setText(wearerDTO.getEmblemName());
		}

		// The function is matched by id; when no match is found, the first (blank) entry is
		// selected.
		if (wearerFunction != null && this.spinnerFunction != null) {
			spinnerFunction.setSelection(getIndexForWearerFunction((Spinner) spinnerFunction, wearerFunction));
		}
		if (mode == 2) {
			// The department comes from the original wearer, loaded by its ID through refresh, and
			// is matched to the spinner by department ID with a fallback to the first entry.
			WearerDTO origWearer = new WearerDTO(makeAlikeOriginalWearerID);
			DatabaseHelper.getInstance().getWearerDBMgr().refresh(origWearer);
			spinnerDepartment.setSelection(getIndexForDepartment((Spinner) spinnerDepartment,
					origWearer.getDepartmentID()));
		}
		// Make-alike clears the typed bank and locker so the new wearer does not get the source
		// wearer's locker.
		if (txtBank != null && txtLocker != null) {
			txtBank.setText(mode != 2 ? wearerDTO.getBankCode() : "");
			txtLocker.setText(mode != 2 ? wearerDTO.getLockerCode() : "");
		} else if (spinnerBank != null && spinnerLocker != null) {
			// Spinner entries are matched case-insensitively by text; a missing or null code
			// selects index 0, which is the blank bank after sorting.
			spinnerBank.setSelection(getIndex(spinnerBank, wearerDTO.getBankCode()));
			spinnerLocker.setSelection(getIndex(spinnerLocker, wearerDTO.getLockerCode()));
		}
		// The admin number is copied in every mode, make-alike included.
		txtAdmin.setText(wearerDTO.getAdminNumber());

		if (txtRemark != null) {
			txtRemark.setText(wearerDTO.getRemark());
		}
	}

	/**
	 * Writes the form into a WearerDTO and returns it; in modify mode the same loaded object is
	 * changed in place.
	 */
	@Override
	public Object mapViewToObject() {
		// Make-alike always starts from a fresh WearerDTO, so the source wearer's record is never
		// overwritten.
		if (wearerDTO == null || mode == 2) {
			wearerDTO = new WearerDTO();
		}
		// Throws NumberFormatException for an empty or non-numeric field, so callers run
		// isObjectValid first.
		wearerDTO.setWearerNumber(Long.parseLong(txtNumber.getText().toString()));
		wearerDTO.setFirstName(txtFirstName.getText().toString());
		wearerDTO.setLastName(mode == 1 ? "" : txtLastName.getText().toString());
		// In modify mode the single name field becomes the full name and the last name is cleared.
		// Otherwise the full name is first + " " + last, for example "Ann" and "Lee" give "Ann
		// Lee".
		wearerDTO.setFullName(mode == 1 ? txtLastName.getText().toString()
				: txtFirstName.getText().toString() + " " + wearerDTO.getLastName());
		wearerDTO.setEmblemName(txtEmblemName.getText().toString());

		// Choosing the blank function stores that entry's id as the function ID.
		if (spinnerFunction != null) {
			WearerFunctionDTO wf = (WearerFunctionDTO) spinnerFunction.getSelectedItem();
			if (wf != null) {
				wearerDTO.setFunctionID(wf.getId());
			}
		}

		DepartmentDTO d = (DepartmentDTO) spinnerDepartment.getSelectedItem();
		if (d != null) {
			wearerDTO.setDepartmentID(d.getId());
		}

		if (this.spinnerLocker != null && this.spinnerBank != null) {
			wearerDTO.setLockerCode((String) this.spinnerLocker.getSelectedItem());
			wearerDTO.setBankCode((String) this.spinnerBank.getSelectedItem());
			// The locker ID is looked up by bank and locker code for the stop's customer; when
			// nothing matches, the previous locker ID is kept.
			LockerDTO lockerDTO = DatabaseHelper.getInstance().getLockerDBMgr().getLockerByBankAndLockerCodes(
					wearerDTO.getBankCode(), wearerDTO.getLockerCode(), currentStop.getCustomerID());
			if (lockerDTO != null) {
				wearerDTO.setLockerID(lockerDTO.getId());
			}
		} else if (txtLocker != null && txtBank != null) {
			// Typed bank and locker are stored only as codes; no locker ID is looked up.
			wearerDTO.setLockerCode(txtLocker.getText().toString());
			wearerDTO.setBankCode(txtBank.getText().toString());
		}

		// Admin number and remark are read even when their fields are hidden, as the remark field
		// is in modify mode.
		wearerDTO.setAdminNumber(txtAdmin.getText().toString());
		wearerDTO.setRemark(txtRemark.getText().toString());
		return wearerDTO;
	}

	/**
	 * Runs the checks in order and stops at the first failure, showing its message; it does not
	 * change wearerDTO.
	 */
	public boolean isObjectValid() {
		// Check that all required fields are filled.
		if (!Utils.areAllRequiredFieldsFilled(requiredFields)) {
			return false;
		}

		// The lookup passes the current wearer ID, so the wearer keeps its own number when edited.
		long newWearerNumber = Long.parseLong(txtNumber.getText().toString());
		// Verify whether the wearer number is available.
		if (DatabaseHelper.getInstance().getWearerDBMgr().isWearerNumberAlreadyInUse(currentCustomer.getId(),
				RouteAssistantApp.getCurrentWearerID(), newWearerNumber)) {
			CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.wearerNumberAlreadyInUse));
			return false;
		}

		// Matches the full name built in mapViewToObject: first + space + last must be at most 40
		// characters. For example, 19 + 1 + 20 = 40 passes. In modify mode the full name field alone is counted.
		int addedFullnameLength = mode == 1 ? txtLastName.getText().toString().length()
				: txtFirstName.getText().toString().length() + txtLastName.getText().toString().length()
				+ 1; // 1 for space between
						// firstname +
						// lastname
		if (addedFullnameLength > 40) {
			CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.firstNameAndLastNameSizeCheck));
			return false;
		}

		// Add and make-alike need a real reason code; the no-reason placeholder is a String and
		// fails the instanceof check.
		if (this.mode != 1 && spinnerReasonCode != null) {
			Object reason = this.spinnerReasonCode.getSelectedItem();
			if (reason == null || !(reason instanceof ReasonCodeDTO)) {

				CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgReasonCode));
				return false;
			}
		}

		// Only checked when both fields are typed; the wearer's own wearer ID is passed, or -1
		// when no wearer is loaded.
		if (txtBank != null && txtLocker != null && (!txtBank.getText().toString().equals(""))
				&& (!txtLocker.getText().toString().equals(""))) {
			if (DatabaseHelper.getInstance().getWearerDBMgr().isBankAndLockerOccupied(txtBank.getText().toString(),
					txtLocker.getText().toString(), currentCustomer.getId(), wearerDTO != null ? wearerDTO.getWearerID()
							: -1L)) {
				CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgAlreadyUsedLocker));
				return false;
			}
		}

		// When consumption points are enabled, add and make-alike need one to be selected.
		if (RouteAssistantApp.showWearerConsumptionPoint() && this.mode != 1) {
			if (this.spinnerConsPoint != null && this.spinnerConsPoint.getSelectedItem() == null) {
				CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgRConsumptionPoint));
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_wearerSave) {

			// In add or make-alike mode the item is hidden; a click there only closes the
			// keyboard.
			if (mode == 1) {
				try {
					// Operations to be executed
					// inside a transaction...
					TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
							new Callable<Void>() {
								public Void call() throws Exception {
									if (isObjectValid()) {
										TransactionDTO trans = null;
										TransactionDTO transIn = null;

										// Fetches both the pre-edit (-311) and the edit (311)
										// transactions for this wearer; if several of a type
										// exist, the last one in the list is used.
										List<TransactionDTO> trans2 = DatabaseHelper.getInstance()
												.getTransactionDBManager()
												.getTransactionDTOforWearerIDAndTransactionTypes(wearerDTO.getId(),
														-311, 311);

										if (trans2 != null && trans2.size() > 0) {
											for (TransactionDTO t : trans2) {
												if (t.getType() == -311) {
													transIn = t;
												} else if (t.getType() == 311) {
													trans = t;
												}
											}
										}

										// The pre-edit snapshot is written only once. wearerDTO
										// still holds the stored values here because
										// mapViewToObject has not run yet.
										if (transIn == null) {

											// createEditWearerTransaction reads the global
											// transaction type, so the type must be set before
											// each call.
											RouteAssistantApp.setCurrentTransactionType(-311);
											TransactionDTO tranDTO = new TransactionDTO();
											createEditWearerTransaction(tranDTO, wearerDTO);

										}
										RouteAssistantApp.setCurrentTransactionType(311);

										// In modify mode this changes the loaded wearerDTO in
										// place with the user's input.
										wearerDTO = (WearerDTO) mapViewToObject();
										if (wearerDTO != null) {
											// Reuses the existing 311 transaction when there is
											// one, so repeated edits update one record instead of
											// adding new ones.
											createEditWearerTransaction(trans, wearerDTO);
											DatabaseHelper.getInstance().getWearerDBMgr().update(wearerDTO);
										}
										// The screen closes only after a successful save; a failed
										// validation leaves it open with the message shown.
										currentAct.finish();
									}
									// null is the only valid value for a
									// Callable<Void>
									return null;
								}
							});
				} catch (Exception e) {
					// Errors inside createEditWearerTransaction and createOrUpdateNewWearer are
					// logged there and do not reach callInTransaction; only other exceptions are
					// logged here.
					RaLog.e("", e.getMessage(), e);
				}
			}

			Utils.closeKeyboard(currentAct);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returns the first position whose text equals myString ignoring case, or 0 when none does or
	 * myString is null.
	 */
	private int getIndex(Spinner spinner, String myString) {
		int index = 0;
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Matches by function id; every spinner item must be a WearerFunctionDTO. Returns 0 when
	 * nothing matches.
	 */
	private int getIndexForWearerFunction(Spinner spinner, WearerFunctionDTO myObject) {
		int index = 0;
		for (int i = 0; i < spinner.getCount(); i++) {
			if (((WearerFunctionDTO) spinner.getItemAtPosition(i)).getId() == myObject.getId()) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns the first department with the given ID, or 0, the first department, when none
	 * matches.
	 */
	private int getIndexForDepartment(Spinner spinner, long departmentId) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (((DepartmentDTO) spinner.getItemAtPosition(i)).getId() == departmentId) {
				return i;
			}
		}
		return 0;
	}

	// create and update new wearer entity
	private void createOrUpdateNewWearer(WearerDTO w) {

		// Prepares a new or make-alike wearer for this customer and device and stores it. Errors
		// are logged, and the current wearer ID is then left unchanged.
		try {

			w.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			w.setCustomerID(currentCustomer.getId());
			w.setWearerEmploymentID(-1);
			// Sets the wearer ID and employment ID fields, not the record key w.getId(), which
			// decides create or update.
			w.setWearerID(-1);
			// Records that have not been stored yet are saved as inactive.
			if (w.getId() < 1) {
				w.setActiveYN(false);
			}

			// The active date is the earlier of the route's driving date and today. A route driven
			// tomorrow gives today; a route driven yesterday gives yesterday.
			w.setDateActive(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong()
					? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
			w.setDateInactive(ABSDateUtils.getMaxDateLong());

			// After createOrUpdate the record has its key, which becomes the global current wearer
			// ID for the next screens.
			DatabaseHelper.getInstance().getWearerDBMgr().createOrUpdate(w);

			// set current wearer ID for Transaction Management
			RouteAssistantApp.setCurrentWearerID(w.getId());

		} catch (Exception e) {
			RaLog.e("", e.getMessage(), e);
		}
	}

	/**
	 * Fills a transaction with route, stop, user, customer and the wearer's values and stores it;
	 * the type is the global current transaction type. Errors are logged, not thrown.
	 */
	private void createEditWearerTransaction(TransactionDTO t, WearerDTO w) {

		try {

			if (t == null) {
				t = new TransactionDTO();
			}
			// The transaction keeps both the route object and the route's original ID.
			t.setRouteDto(currentRoute);
			t.setRouteID(currentRoute.getOriginalRouteID());

			// In off-cycle mode no stop is linked to the transaction.
			if (!RouteAssistantApp.isOffCycleMode()) {
				t.setStopDto(currentStop);
				t.setStopID(currentStop.getOriginal_id());
			}
			t.setType(RouteAssistantApp.getCurrentTransactionType());
			t.setStatus(1);
			t.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			t.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			// Each save sets a fresh creation time and clears the export timestamp.
			t.setExportedTimestamp(null);
			t.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			t.setCustomerID(currentCustomer.getId());
			t.setWearerDto(w);
			t.setWearerID(w.getWearerID());
			t.setWearerInvDto(null);
			t.setReasonCodeDTO(null);
			t.setString1(w.getFullName());
			t.setString2(w.getEmblemName());
			// string3 holds at most the first 20 characters of the full name; for example, a
			// 25-character name is cut to 20.
			t.setString3(w.getFullName().length() >= 20 ? w.getFullName().substring(0, 20) : w.getFullName());
			t.setString4(w.getFirstName());
			t.setString5(w.getRemark());
			t.setString6(null);
			t.setString7(null);
			t.setString8(w.getAdminNumber());
			t.setString9(w.getBankCode());
			// string10 keeps the locker code, which refreshLockerCmb later reads from the -311
			// transaction.
			t.setString10(w.getLockerCode());
			t.setLong7(w.getWearerNumber());
			t.setLong8(w.getDepartmentID());
			t.setLong9(1);
			t.setLong10(w.getFunctionID());
			t.setDouble2(w.getLockerID());
			DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(t);

			// For edit (311) transactions, the loaded wearer is linked to this transaction and
			// stored again.
			if (RouteAssistantApp.getCurrentTransactionType() == 311) {
				wearerDTO.setTransaction(t);
				DatabaseHelper.getInstance().getWearerDBMgr().update(wearerDTO);
			}
		} catch (Exception e) {
			RaLog.e("", e.getMessage(), e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super, so the temporary wearers of a new-wearer flow are removed even as the
		// screen is leaving.
		this.deleteTemporaryWearersForThisCustomer();

		// Make-alike also clears the global add-alike flag and returns to the wearer list,
		// clearing the screens above it.
		if (this.mode == 2) {
			RouteAssistantApp.setAddALikeMode(false);
			// Redirect to the 'WearersList' activity.
			Intent intent = new Intent(getApplicationContext(), WearersActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	}

	/**
	 * Delete the temporary wearers of the current customer.<br/>
	 * Only delete if the current transaction is a new wearer transaction.
	 */
	private void deleteTemporaryWearersForThisCustomer() {

		// With no customer, or any transaction type other than 300, nothing is deleted and the
		// current wearer ID stays as it is.
		if (currentCustomer != null
				&& RouteAssistantApp.getCurrentTransactionType() == 300) {

			DatabaseHelper.getInstance().getWearerDBMgr()
					.deleteTemporaryWearersForCustomer(currentCustomer.getId());
			RouteAssistantApp.setCurrentWearerID(-1L);
		}
	}

	/**
	 * The LinkedHashMap keeps the fields in insertion order: wearer number first, then the name
	 * field.
	 */
	private void createRequiredFieldsMap() {
		requiredFields = new LinkedHashMap<EditText, String>();
		// The name message depends on mode, since in modify mode the same field holds the full
		// name.
		requiredFields.put(txtNumber, getResources().getString(R.string.emptyWearerNumberNotAllow));
		requiredFields.put(txtLastName,
				mode == 1 ? getResources().getString(R.string.msgFullNameFilled) : getResources().getString(R.string.msgLastNameFilled));
	}

}
