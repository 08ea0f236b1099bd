/*
 * Runs the screen that swaps one wearer inventory item for the same product in a new size.
 * onCreate loads the wearer, stop, customer, route and inventory item by the ids held in
 * RouteAssistantApp, takes the new size and an optional replace quantity from the intent, and
 * fills the reason, grade and emblem template spinners. mapObjectToView writes the loaded data to
 * the screen. Saving checks the reason and then opens either a buyout charge dialog or a yes/no
 * question dialog. A yes answer runs processSizeExchange, which in one database transaction
 * creates the new inventory row and its transaction and marks the old row for return. The
 * selection fields are set by the spinner listeners and read again on that write path.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.MerchandiseBuyoutChargeDialog;
import abs.ra.fragment.QuestionReasonCodeDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.util.WearerUtils;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the question dialog's listener, so the dialog's answers come back through
 * onOkReasonCodeDialog and onNoReasonCodeDialog.
 */
public class ExchangeSizeActivity extends BasicActivity
		implements QuestionReasonCodeDialog.QuestionReasonCodeDialogListener {

	private static final String TAG = ExchangeSizeActivity.class.getName();

	private TextView txtCustomerName;
	private TextView txtAccountNumber;
	private TextView txtWearerNrAndName;
	private TextView txtProductDesc;
	private TextView txtCurrentSize;
	private TextView txtNewSize;
	private TextView txtFinMethod;
	private TextView txtChgWeek;
	private TextView txtMaxInv;
	private EditText editRemark;
	private Spinner spinnerReason;
	private Spinner spinnerGrade;
	private Spinner spinnerEmblemTemplate;

	/**
	 * These lists back the spinners; when no template was chosen before,
	 * refreshEmblemTemplateCombo adds a blank entry to emblemTemplateList.
	 */
	private List<ReasonCodeDTO> reasonCodeList;
	private List<GradeDTO> gradeList;
	private List<EmblemTemplateDTO> emblemTemplateList;

	/**
	 * Set by the reason spinner listener and read again from the spinner when the transaction is
	 * built; determineDefaultGrade also takes it as input.
	 */
	private ReasonCodeDTO selectedReasonCode;
	private GradeDTO selectedGrade;
	/**
	 * Computed by determineAndSelectDefaultGrade; the transaction records a grade only when the
	 * chosen grade's id differs from this one.
	 */
	private GradeDTO defaultGrade;
	/**
	 * The new size, loaded from the sizeID extra; it stays null when that extra is absent.
	 */
	private SizeDTO selectedSize;
	/**
	 * Set by the emblem spinner listener; createNewWearerInventory stores it only when its id is
	 * zero or more.
	 */
	private EmblemTemplateDTO selectedEmbTempl;

	private StopDTO currentStop;
	private RouteDTO currentRoute;
	private CustomerDTO currentCustomer;
	private WearerDTO currentWearer;
	private ProductDTO currentProduct;
	private SizeDTO currentSize;
	private FinishingMethodDTO currentFinishingMethod;
	private WearerInventoryDTO currentWearerInventory;
	/**
	 * The template recorded by an existing modify transaction for this inventory item; it takes
	 * precedence over the item's own template when the spinner's preselection is chosen.
	 */
	private EmblemTemplateDTO emblemTemplateIfTransactionExists;

	private ArrayAdapter<ReasonCodeDTO> adapterReasonCode;
	private ArrayAdapter<GradeDTO> adapterGrade;

	/**
	 * Starts as the item's stored remark and follows every edit through the text watcher, so
	 * mapObjectToView puts the typed text back.
	 */
	private String currentRemark = "";

	private WearerFunctionDTO wearerFunctionDTO;

	/**
	 * Stays true unless the MERCHANDISEBUYOUTCHARGE module is on and the customer product is a
	 * buyout product; it decides which dialog save opens.
	 */
	private boolean existNonMBYO;
	private boolean hasMerchandiseBuyoutCharge;
	/**
	 * Computed inside processSizeExchange before createInventoryTransaction runs, because that
	 * method reads it for long9 and long10.
	 */
	private boolean isMBYO;
	/**
	 * -1 means no quantity was passed, so the current item's max inventory is used: with a
	 * replaceQty extra of 3 the new item gets 3, and without it a current max of 5 gives 5.
	 */
	private int replaceQty = -1;

	@Override
	public void init() {
	}

	@Override
	public void initListeners() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_size_exchange);

		// Read once here; it drives both the choice of dialog and the buyout handling when the
		// exchange is written.
		hasMerchandiseBuyoutCharge = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE");

		// retrieve new size id
		Intent intent = getIntent();
		// -1 marks that no new size id arrived; the cast needs the extra to have been put as a
		// Long.
		long sizeId;
		if (intent.hasExtra("sizeID")) {
			sizeId = (Long) intent.getSerializableExtra("sizeID");
		} else {
			sizeId = -1L;
		}
		// retrieve new replace quantity
		if (intent.hasExtra("replaceQty")) {
			// The extra must be an Integer; when it is absent the -1 default stays.
			replaceQty = (Integer) intent.getSerializableExtra("replaceQty");
		}

		// get view references
		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtAccountNumber = (TextView) findViewById(R.id.txtAccountNoHeader);
		txtWearerNrAndName = (TextView) findViewById(R.id.txtSizeExchangeWearerNr);
		txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
		txtCurrentSize = (TextView) findViewById(R.id.txtCurrentSize);
		txtNewSize = (TextView) findViewById(R.id.txtNewSize);
		txtFinMethod = (TextView) findViewById(R.id.txtFinMethod);
		spinnerEmblemTemplate = (Spinner) findViewById(R.id.spinnerExchangeSizeEmblemTemplate);
		txtChgWeek = (TextView) findViewById(R.id.txtChgWeek);
		txtMaxInv = (TextView) findViewById(R.id.txtMaxInv);
		spinnerReason = (Spinner) findViewById(R.id.spinnerSizeExchangeStyleReason);
		spinnerGrade = (Spinner) findViewById(R.id.spinnerExchangeSizeGrade);
		editRemark = (EditText) findViewById(R.id.editSizeExchangeStyleRemark);

		// get wearer
		currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());

		// get stop
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());

		// get customer
		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());

		// get route
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

		// get wearerinventory
		currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
				.queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

		// get product and size
		currentProduct = currentWearerInventory.getProductDTO();
		// Product, size and finishing method come from the stored inventory item; only the new
		// size comes from the intent.
		currentSize = currentWearerInventory.getSizeDTO();

		// get wearer function
		wearerFunctionDTO = DatabaseHelper.getInstance().getWearerFunctionDBMgr()
				.queryForId(currentWearer.getFunctionID());

		// store in variable
		currentRemark = currentWearerInventory.getRemark();

		// retrieve new size if the id has been received
		if (sizeId != -1) {
			// Queried only when an id arrived, so selectedSize is null otherwise.
			selectedSize = DatabaseHelper.getInstance().getSizeDBMgr().queryForId(sizeId);
		}

		// retrieve existing finishing method
		currentFinishingMethod = currentWearerInventory.getFinishingMethodDTO();

		// retrieve all emblem templates for current customer
		emblemTemplateList = DatabaseHelper.getInstance().getEmblemTemplateDBMgr()
				.getAllActiveEmblemTemplatesForCustomer(currentCustomer.getId());
		// Loaded before the spinner is built because refreshEmblemTemplateCombo uses it to choose
		// the preselected entry.
		emblemTemplateIfTransactionExists = DatabaseHelper.getInstance().getEmblemTemplateDBMgr()
				.getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(),
						currentWearerInventory.getId());

		// hide emblem template layout if no templates
		if (emblemTemplateList.isEmpty()) {
			((LinearLayout) findViewById(R.id.layoutEmblemTemplate)).setVisibility(View.GONE);
		} else {
			// initialize the emblem template spinner
			refreshEmblemTemplateCombo();
		}

		// retrieve all reason codes from db
		reasonCodeList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
				.getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());

		// if reason codes available, fill the spinner
		if (reasonCodeList.isEmpty()) {
			// With no reason codes the spinner holds one string, so isObjectValid's ReasonCodeDTO
			// check fails and save is refused. adapterReasonCode also stays null in this case.
			ArrayAdapter<String> adap = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
			adap.add(this.getResources().getString(R.string.txtNoReasonDefined));
			spinnerReason.setAdapter(adap);
			// select first item
			spinnerReason.setSelection(0);
		} else {
			// Every change of reason recomputes the default grade, because the database lookup of
			// the default grade depends on the reason code.
			adapterReasonCode = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, reasonCodeList);
			spinnerReason.setAdapter(adapterReasonCode);
			spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// The instanceof guard clears the selection when the item at that position is
					// not a reason code.
					if (spinnerReason.getItemAtPosition(arg2) instanceof ReasonCodeDTO) {
						selectedReasonCode = (ReasonCodeDTO) spinnerReason.getItemAtPosition(arg2);
					} else {
						selectedReasonCode = null;
					}

					// determine grade
					determineAndSelectDefaultGrade();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// do nothing
				}
			});
		}

		// retrieve all grades
		gradeList = DatabaseHelper.getInstance().getGradeDBManager().getAllGradesOrderByPriority();

		// if grades available, fill the spinner
		if (gradeList.isEmpty()) {
			// With no grades adapterGrade stays null, and determineAndSelectDefaultGrade checks
			// for that before moving the spinner.
			ArrayAdapter<String> adap = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
			adap.add(this.getResources().getString(R.string.txtNoGradeDefined));
			spinnerGrade.setAdapter(adap);
			spinnerGrade.setSelection(0);
		} else {
			adapterGrade = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, gradeList);
			spinnerGrade.setAdapter(adapterGrade);
			spinnerGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Tracks the user's pick; createNewWearerInventory and
					// createInventoryTransaction read the spinner again anyway when saving.
					selectedGrade = (GradeDTO) spinnerGrade.getItemAtPosition(arg2);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					/* CODE INTENTIONALLY LEFT BLANK */
				}
			});
		}

		// setup remark watcher
		TextWatcher remarkWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads the EditText's full text rather than the changed slice, so currentRemark
				// always holds the whole remark.
				currentRemark = editRemark.getText().toString();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		};
		editRemark.addTextChangedListener(remarkWatcher);
		// The default true means the question dialog is used whenever the buyout module is off;
		// the database is queried only when the module is on.
		existNonMBYO = true;
		if (hasMerchandiseBuyoutCharge) {
			existNonMBYO = !DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(
					currentWearerInventory.getCustomerID(), currentWearerInventory.getProductDTO().getId());
			if (existNonMBYO) {
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that holds the save action handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.activity_size_exchange_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see abs.ra.activity.BasicActivity#mapObjectToView()
	 */
	@Override
	public void mapObjectToView() {
		// map data to view
		if (currentWearer != null && currentCustomer != null) {
			// put customer
			txtCustomerName.setText(currentCustomer.getCustomerName());
			// Converted with String.valueOf because TextView.setText(int) would treat a number as
			// a resource id; the changes per week and max inventory lines use + "" for the same
			// reason.
			txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
			// put wearer
			txtWearerNrAndName.setText(String.valueOf(currentWearer.getWearerNumber()) + " "
					+ currentWearer.getFullName());
			// put product
			txtProductDesc.setText(currentProduct.getProductDescription());
			// put size
			txtCurrentSize.setText(currentSize.getSizeDescription());
			// Left blank when no new size id was passed in.
			txtNewSize.setText(selectedSize != null ? selectedSize.getSizeDescription() : "");
			// put finishing method
			txtFinMethod.setText(currentFinishingMethod != null ? currentFinishingMethod.getFinishingMethodDescription()
					: "");
			// put changes per week value
			txtChgWeek.setText(currentWearerInventory.getChangesPerWeek() + "");
			// put max replace
			txtMaxInv.setText(replaceQty != -1 ? replaceQty + "" : currentWearerInventory.getMaxInv() + "");

			// selectedReasonCode is set only through adapterReasonCode's listener, so when it is
			// non-null the adapter exists. Once a reason is held, the spinner is moved to it and
			// locked.
			if (selectedReasonCode != null) {
				spinnerReason.setSelection(adapterReasonCode.getPosition(selectedReasonCode));
				spinnerReason.setEnabled(false);
			}

			// Under AUSCUSTOM the default grade is always applied again and the user's pick is
			// ignored.
			if (selectedGrade != null && !RouteAssistantApp.hasModule("AUSCUSTOM")) {
				spinnerGrade.setSelection(adapterGrade.getPosition(selectedGrade));
			} else {
				determineAndSelectDefaultGrade();
			}

			// Setting the text fires the remark watcher, which writes the same text back into
			// currentRemark.
			editRemark.setText(currentRemark);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see abs.ra.activity.BasicActivity#mapViewToObject()
	 */
	@Override
	public Object mapViewToObject() {
		// unused for this activity
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_save:
			if (isObjectValid()) {
				// Buyout products under the MERCHANDISEBUYOUTCHARGE module get the buyout charge
				// dialog. All others get the question dialog, whose yes answer starts
				// processSizeExchange.
				if (hasMerchandiseBuyoutCharge && !existNonMBYO) {
					showMerchaniseBuyoutChargeDialog();
				} else {
					showQuestionReasonCodeDialog();
				}
			}
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * All writes run inside one ORMLite transaction, so an exception in any step rolls the whole
	 * exchange back. The exception is logged and false is returned, so the caller stays on this
	 * screen.
	 */
	protected boolean processSizeExchange() {
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							// create the new WearerInventory
							WearerInventoryDTO newWearerInventoryItem = createNewWearerInventory();

							// Must be set before createInventoryTransaction, which reads isMBYO
							// when filling long9 and long10.
							isMBYO = DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(
									currentWearerInventory.getCustomerID(),
									currentWearerInventory.getProductDTO().getId());
							// create the transaction
							TransactionDTO transaction = createInventoryTransaction(newWearerInventoryItem);
							// The new row is saved first without a transaction, because the
							// transaction references it. It is then updated with the link, so it
							// is written twice.
							newWearerInventoryItem.setTransaction(transaction);
							DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(newWearerInventoryItem);
							currentWearerInventory.setTransaction(transaction);
							// Buyout products are neither lost nor returned. Otherwise the old row
							// gets loss status 1 and everything in circulation is due back: a
							// circInv of 4 gives qtyToBeReturned 4.
							if (hasMerchandiseBuyoutCharge && isMBYO) {
								// no loss status and nothing to be returned for buyout products
								currentWearerInventory.setLossStatus(0);
								currentWearerInventory.setQtyToBeReturned(0);
							} else {
								currentWearerInventory.setLossStatus(1);
								currentWearerInventory.setQtyToBeReturned(currentWearerInventory.getCircInv());
							}
							DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);

							// update any related repl damaged sequence (DAMAGE LINK) as returned
							WearerUtils.processDamagedItemsAsReturned(currentWearerInventory);

							return null;
						}
					});

		} catch (Exception e) {
			RaLog.e(TAG, e);
			return false;
		}
		return true;
	}

	/**
	 * Builds the replacement row from the current item plus the screen's choices: the new size,
	 * grade, emblem template, remark and max quantity. It saves the row and returns it. Called
	 * only from within processSizeExchange's transaction.
	 */
	public WearerInventoryDTO createNewWearerInventory() {
		// create a new wearer inventory record instead of replacing one
		WearerInventoryDTO newWearerInventoryItem = new WearerInventoryDTO();

		newWearerInventoryItem.setCustomerID(currentCustomer.getId());
		newWearerInventoryItem.setWearerDTO(currentWearer);
		newWearerInventoryItem.setWearerEmploymentID(currentWearer.getWearerEmploymentID());
		newWearerInventoryItem.setWearerInventoryID(0L);
		newWearerInventoryItem.setProductDTO(currentProduct);
		newWearerInventoryItem.setSizeDTO(selectedSize);
		newWearerInventoryItem.setFinishingMethodDTO(currentFinishingMethod);
		// set EmblemTemplate
		if (selectedEmbTempl != null && selectedEmbTempl.getId() >= 0) {
			newWearerInventoryItem.setEmblemTemplateDTO(selectedEmbTempl);
		} else {
			newWearerInventoryItem.setEmblemTemplateDTO(null);
		}
		int replinq = replaceQty == -1 ? currentWearerInventory.getMaxInv() : replaceQty;

		newWearerInventoryItem.setMaxInv(replinq);
		// The new item starts with nothing in circulation.
		newWearerInventoryItem.setCircInv(0);
		newWearerInventoryItem.setChangesPerWeek(currentWearerInventory.getChangesPerWeek());
		// Active from the earlier of the route's driving date and today: a driving date of
		// tomorrow gives today, and one of yesterday gives yesterday.
		newWearerInventoryItem
				.setDateActive((currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong())
						? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
		// Open-ended: the row stays active until the maximum date.
		newWearerInventoryItem.setDateInactive(ABSDateUtils.getMaxDateLong());
		// A grade is stored only when the spinner holds a real GradeDTO, not the no-grade
		// placeholder.
		if (spinnerGrade.getSelectedItem() instanceof GradeDTO) {
			selectedGrade = (GradeDTO) spinnerGrade.getSelectedItem();
			newWearerInventoryItem.setSpecialGrade(selectedGrade);
		}

		newWearerInventoryItem.setRemark(editRemark.getText().toString());
		newWearerInventoryItem.setActiveYN(true);
		// save wearer inventory in db
		DatabaseHelper.getInstance().getWearerInventoryDBMgr().create(newWearerInventoryItem);
		return newWearerInventoryItem;
	}

	/**
	 * Builds and saves the transaction for the exchange. The old row is re-read by the current
	 * inventory id, and its id goes into wearerInvID while the new row is attached as
	 * WearerInvDto. Any exception is logged and rethrown, so the surrounding transaction rolls back.
	 */
	private TransactionDTO createInventoryTransaction(WearerInventoryDTO newWearerInventoryItem) {
		try {
			// get old wearer inventory
			WearerInventoryDTO oldWearerInventoryItem = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
					.queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

			// get customer product
			CustomerProductDTO customerProduct = DatabaseHelper.getInstance().getCustProdDBMgr()
					.getCustomerProduct(RouteAssistantApp.getCurrentCustomerID(), newWearerInventoryItem);

			TransactionDTO transaction = new TransactionDTO();

			transaction.setType(RouteAssistantApp.getCurrentTransactionType());
			transaction.setStatus(1);
			transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

			// In off-cycle mode the transaction carries no stop.
			if (!RouteAssistantApp.isOffCycleMode()) {
				transaction.setStopID(currentStop.getOriginal_id());
				transaction.setStopDto(currentStop);
			}
			transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			transaction.setRouteID(currentRoute.getOriginalRouteID());
			transaction.setRouteDto(currentRoute);
			transaction.setCustomerID(currentCustomer.getId());
			transaction.setWearerDto(currentWearer);
			transaction.setWearerID(currentWearer.getWearerID());
			transaction.setWearerInvDto(newWearerInventoryItem);
			transaction.setWearerInvID(oldWearerInventoryItem.getWearerInventoryID());
			// set reason code
			if (spinnerReason.getSelectedItem() instanceof ReasonCodeDTO) {
				selectedReasonCode = (ReasonCodeDTO) spinnerReason.getSelectedItem();
			}
			transaction.setReasonCodeDTO(selectedReasonCode);

			// The same earlier-of-driving-date-and-today rule as the new row's active date, so the
			// two agree.
			transaction
					.setLongDate1((currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong())
							? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
			transaction.setLongDate2(ABSDateUtils.getMaxDateLong());

			// financial stuff
			transaction.setDouble1(customerProduct != null && customerProduct.getRentPrice() != null
					? customerProduct.getRentPrice().doubleValue() : 0d);
			transaction.setString7(newWearerInventoryItem.getRemark());

			// The long fields copy the new row's max quantity, changes per week, and product,
			// size, finishing method and emblem template ids; long6 is null when there is no
			// template.
			transaction.setLong1((long) newWearerInventoryItem.getMaxInv());
			transaction.setLong2((long) newWearerInventoryItem.getChangesPerWeek());
			transaction.setLong3(newWearerInventoryItem.getProductDTO().getId());
			transaction.setLong4(newWearerInventoryItem.getSizeDTO().getId());
			transaction.setLong5(newWearerInventoryItem.getFinishingMethodDTO() != null
					? newWearerInventoryItem.getFinishingMethodDTO().getID() : null);
			transaction.setLong6(newWearerInventoryItem.getEmblemTemplateDTO() != null
					? newWearerInventoryItem.getEmblemTemplateDTO().getId() : null);
			// Buyout products record 0 for both the quantity to return and the loss status.
			transaction.setLong9(hasMerchandiseBuyoutCharge && isMBYO ? 0
					: Long.valueOf(newWearerInventoryItem.getQtyToBeReturned()));
			transaction.setLong10(hasMerchandiseBuyoutCharge && isMBYO ? 0
					: Long.valueOf(newWearerInventoryItem.getLossStatus()));

			// double3 carries the grade id only when the grade is not the default, compared by id;
			// a default grade leaves it unset.
			if (spinnerGrade.getSelectedItem() instanceof GradeDTO) {
				selectedGrade = (GradeDTO) spinnerGrade.getSelectedItem();
				if (selectedGrade.getId() != defaultGrade.getId()) {
					transaction.setDouble3((double) selectedGrade.getId());
				}
			}
			DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
			return transaction;
		} catch (Exception e) {
			RaLog.e(TAG, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only the reason is checked: it must be a real ReasonCodeDTO. When spinnerReason is null the
	 * check is skipped and the form passes.
	 */
	public boolean isObjectValid() {
		// check reason selection
		if (spinnerReason != null && !(spinnerReason.getSelectedItem() instanceof ReasonCodeDTO)) {
			CustomToast.showLong(getApplicationContext(), this.getResources().getString(R.string.msgReasonCode));
			return false;
		}
		// valid
		return true;
	}

	/**
	 * Writes the exchange first, then either opens the returned-items scan for the old row or goes
	 * back to the wearer inventory screen. A failed write shows an error and stays here.
	 */
	@Override
	public void onOkReasonCodeDialog(ReasonCodeDTO reason, boolean scanReturnedItems) {
		// process the transaction
		if (!processSizeExchange()) {
			CustomToast.showLong(getApplicationContext(), R.string.CODE_UNEXPECTED);
			return;
		}

		// codes specific for return processing
		if (scanReturnedItems) {
			// force switch to return mode
			RouteAssistantApp.setCurrentTransactionType(804);

			// show scan returned items activity
			Intent intent = new Intent(getApplicationContext(), ScanReturnedItemsActivity.class);
			// The old row's wearerInventoryID is passed so the scan screen can tie returned items
			// to the replaced inventory item.
			intent.putExtra("backToWearerActivity", true);
			intent.putExtra("scanReturnedItems", true);
			intent.putExtra("wearerInventoryForSmartBarcode", currentWearerInventory.getWearerInventoryID());
			startActivity(intent);
		} else {
			openWearerScreen();
		}
	}

	/**
	 * The exchange is not written. Only the item's repl damage transactions are set to status 0,
	 * and the screen returns to the product view. CLEAR_TOP removes the activities above that
	 * screen, and finish closes this one.
	 */
	@Override
	public void onNoReasonCodeDialog() {
		// do not scan damage items
		WearerUtils.updateReplDamageTransactionsWithStatus(currentWearerInventory, 0);
		// open wearer
		Intent intent = new Intent(getApplicationContext(), ViewWearerProductActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * The question names both sizes and the wearer. In off-cycle mode the "yes, scan now" button
	 * is hidden, so only "scan later" or "no" can be chosen.
	 */
	public void showQuestionReasonCodeDialog() {
		// Create the fragment and show it as a dialog
		FragmentManager fm = getFragmentManager();
		QuestionReasonCodeDialog questionReasonCodeDialog = new QuestionReasonCodeDialog();
		questionReasonCodeDialog.setComesFromExchOrIncrActivity(true);
		questionReasonCodeDialog.setBtnNoMessage(getResources().getString(R.string.msgNo));
		questionReasonCodeDialog.setBtnYesScanNowMessage(getResources().getString(R.string.btnYesScanNowMessage));
		questionReasonCodeDialog.setBtnYesScanLaterMessage(getResources().getString(R.string.btnYesScanLaterMessage));
		questionReasonCodeDialog.setShowBtnYesScanNow(!RouteAssistantApp.isOffCycleMode());
		Bundle bdl = new Bundle();
		bdl.putString("PARAM_TITLE", getResources().getString(R.string.titleExchangeSize));
		bdl.putString("PARAM_MESSAGE",
				getResources().getString(R.string.questionExchange) + " size " + currentSize.getSizeDescription()
						+ " with size " + (selectedSize != null ? selectedSize.getSizeDescription() : "") + " for "
						+ currentWearer.getFullName() + "?");
		questionReasonCodeDialog.setArguments(bdl);
		questionReasonCodeDialog.show(fm, getResources().getString(R.string.titleExchangeStyle));
	}

	/**
	 * Shows the same exchange message as the question dialog, without the question mark, in the
	 * buyout charge dialog.
	 */
	public void showMerchaniseBuyoutChargeDialog() {
		FragmentManager fm = getFragmentManager();
		MerchandiseBuyoutChargeDialog merchandiseBuyoutChargeDialog;

		merchandiseBuyoutChargeDialog = new MerchandiseBuyoutChargeDialog();

		Bundle bdl = new Bundle();
		bdl.putString("PARAM_TITLE", getResources().getString(R.string.titleExchangeSize));
		bdl.putString("PARAM_MESSAGE", getResources().getString(R.string.questionExchange)
				+ " size " + currentSize.getSizeDescription() + " with size "
				+ (selectedSize != null ? selectedSize.getSizeDescription() : "") + " for " + currentWearer.getFullName());
		merchandiseBuyoutChargeDialog.setArguments(bdl);

		merchandiseBuyoutChargeDialog.show(fm, getResources().getString(R.string.titleExchangeStyle));
	}

	/**
	 * CLEAR_TOP with finish returns to the wearer inventory screen without leaving this screen
	 * behind it.
	 */
	public void openWearerScreen() {
		Intent intent = new Intent(getApplicationContext(), WearerInventoryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * The item's own special grade wins. Otherwise the grade manager derives a default from the
	 * customer, the current reason, the wearer's function and the inventory item. The spinner is
	 * moved to the result, and selectedGrade follows it.
	 */
	public void determineAndSelectDefaultGrade() {
		if (currentWearerInventory.getSpecialGrade() != null) {
			defaultGrade = currentWearerInventory.getSpecialGrade();
		} else {
			defaultGrade = DatabaseHelper.getInstance().getGradeDBManager().determineDefaultGrade(currentCustomer,
					selectedReasonCode, wearerFunctionDTO, currentWearerInventory);
		}

		// the grade adapter only exists when grades are defined
		if (adapterGrade != null) {
			spinnerGrade.setSelection(adapterGrade.getPosition(defaultGrade));
		}
		selectedGrade = defaultGrade;

		// disable spinner for auscustom
		if (RouteAssistantApp.hasModule("AUSCUSTOM")) {
			// Under AUSCUSTOM the grade is fixed to the default, and the spinner is disabled with
			// its background removed.
			spinnerGrade.setEnabled(false);
			spinnerGrade.setBackground(null);
		}
	}

	/**
	 * Puts the emblem template list in the spinner and selects the one that was previously chosen, if any
	 */
	private void refreshEmblemTemplateCombo() {
		// -1 means no previous template, either from a pending transaction or on the inventory
		// item.
		long emblemTemplateId = -1;

		// if we had new transaction
		if (emblemTemplateIfTransactionExists != null) {
			// get latest emblem template id
			emblemTemplateId = emblemTemplateIfTransactionExists.getId();
		} else {
			// check if wearer inventory has emblem template id
			if (currentWearerInventory.getEmblemTemplateDTO() != null) {
				emblemTemplateId = currentWearerInventory.getEmblemTemplateDTO().getId();
			}
		}

		// Adds a blank entry so the spinner can show that no template is set; this is done only
		// when no previous template exists.
		if (emblemTemplateId == -1) {
			emblemTemplateList.add(new EmblemTemplateDTO());
		}

		// Finds the index of the previous template, falling back to 0: a previous id found third
		// in the list gives position 2.
		int count = 0;
		int selectedItemPosition = 0;
		for (EmblemTemplateDTO emb : emblemTemplateList) {
			if (emb.getId() == emblemTemplateId) {
				selectedItemPosition = count;
				break;
			}
			count++;
		}

		ArrayAdapter<EmblemTemplateDTO> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, emblemTemplateList);
		spinnerEmblemTemplate.setAdapter(adapter);
		spinnerEmblemTemplate.setSelection(selectedItemPosition);

		if (RouteAssistantApp.hasModule("UNFCUSTOM")) {
			boolean showInOrange = true;
			// Under UNFCUSTOM, an empty product sort group or group 3 turns the highlight off.
			// Otherwise the spinner is shown in orange when no template was chosen before, to draw
			// attention to it.
			if ("".equals(currentProduct.getProductSortGroup())
					|| Integer.valueOf(currentProduct.getProductSortGroup()) == 3) {
				showInOrange = false;
			}
			if (!emblemTemplateList.isEmpty() && showInOrange) {
				if (emblemTemplateId == -1l) {
					((RelativeLayout) findViewById(R.id.relativeLayoutSpinnerEmblemTemplate))
							.setBackgroundColor(Utils.getColor(R.color.textColorOrange));
				}
			}
		}

		// Stores each pick in selectedEmbTempl, which createNewWearerInventory reads when it
		// builds the new row.
		spinnerEmblemTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// set selected item
				selectedEmbTempl = (EmblemTemplateDTO) spinnerEmblemTemplate.getItemAtPosition(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}
		});
	}
}
