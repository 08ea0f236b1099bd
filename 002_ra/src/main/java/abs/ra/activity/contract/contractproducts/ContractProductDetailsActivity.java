/*
 * Drives a screen for editing one contract customer product's billing prices, insurance values and
 * delivery start date, and for quitting the product or cancelling pending changes on one of its
 * consumption points. Values load from DatabaseHelper managers in initViewAndData and onResume.
 * Text watchers keep the derived costs and the struck-through "original value" labels in step with
 * each edit, and isAnyFieldChanged gates the save menu item. Saving builds or reuses a type 504
 * transaction and writes it with the updated customer product inside one ORMLite database
 * transaction; quitting writes a 501 billing transaction plus 506, and optionally 507, delivery
 * transactions for each consumption point. Subclasses supply refreshData and updateFields and may
 * extend the saved transaction through addOnTransactionParticularPerScreen, while the two yes/no
 * dialogs share actionYes and are told apart only by returnAllInventoryOnQuitProduct.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RecyclerItemClickListener;
import abs.ra.activity.contract.additionalproducts.BM1DeliveredActivity;
import abs.ra.activity.contract.additionalproducts.BM1GarmentsActivity;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.processes.QMGMaximumCheckProcess;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.CustomerProdInsPDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.DatePickerFragment;
import abs.ra.fragment.QuestionReasonCodeContractDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.DividerItemDecoration;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.misc.TransactionManager;

import java.time.LocalDate;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base for the per-billing-screen product detail screens. It listens to two dialogs: the
 * reason-code dialog that confirms a quit, and the yes/no dialog used both for cancelling a row's
 * transactions and for asking whether to return all inventory. Subclasses must supply refreshData
 * and updateFields and decide which of the shared layouts are visible.
 */
public abstract class ContractProductDetailsActivity extends Activity implements QuestionReasonCodeContractDialog.QuestionReasonCodeDialogListener, QuestionYesNoDialog.QuestionYesNoDialogListener {

	protected EditText editRentalAmount, editCirculatingInv, editWash, editReplacementAmount, editSrc, editBillingQty,
			editTotalCostAmount, editMinUsage, editMinimumCost, editSale, editRentalCost;
    protected TextView editBillingComment, txtProductDesc, txtBillingMethod, txtOriginalRental, txtOriginalReplacement,
			txtOriginalSrc, txtOriginalWash, txtOriginalMinUsage, txtCircInvStar, txtBillingQtyStar,txtSurcharge,
            txtOriginalSale, txtDeliveryStartDate;
	protected LinearLayout layoutBillingMethod, layoutRental, layoutGainReason , layoutWash,layoutReplacement , layoutSrc,
			layoutBillingQty, layoutTotalCost, layoutMinimumUsage, layoutRentalCost, layoutMinimumCost, layoutChanges,
            layoutChangesRent, layoutFrequency, layoutCirculatingInv, layoutSale, layoutBtnAddChanges;
    protected ImageButton btnAddChanges, btnAddConsumPoint, btnAddFrequency;
    private ImageButton btnSelectDate;
	protected RecyclerView recyclerConsPoint;
	protected Spinner spinnerFrequency;

    private DatePickerFragment datePickerFragment;

    /**
     * Consumption-point products shown in the list. Loaded in initViewAndData and replaced on
     * every populateRecycleView, it is walked by the star checks and by
     * quitAllDeliveryConsPointProducts.
     */
    protected List<ConsumpPointProdDTO> consumptionPointProdList;
    /**
     * Consumption points that have no product yet; a null or empty list hides the add button in
     * refreshBtnAddConsumPointVisibility.
     */
    protected List<ConsumptionPointDTO> consPointWithoutProducts;
    protected List<RSContractProdDelFDTO> remainedRSContractProdDelFreq;

    protected ContractProductConsPointAdapter contractProductConsPointAdapter;

	protected CustomerDTO currentCustomer;
	protected RouteDTO currentRoute;
	protected StopDTO currentStop;
	protected CustomerProductDTO currentCustomerProduct;

    protected ArrayAdapter<CustomerProdDelFDTO> adapter;
	/**
	 * Frequency currently chosen in the spinner, or null when none is selected. When set, its rent
	 * price takes precedence over the customer product's own rent price in cost checks, change
	 * detection and the original-value labels.
	 */
	protected CustomerProdDelFDTO currentDeliveryFrequency;
    /**
     * Frequency named by the "defaultFrequency" intent extra and reloaded in onResume;
     * fillSpinnerFrequency preselects it when the spinner holds more than one entry.
     */
    protected CustomerProdDelFDTO defaultCustomerProdDelFDTO;
	/**
	 * Row last long-pressed in the list. cancelTransactions and the cancel branch of actionYes
	 * both read it, so it must be set before either runs.
	 */
	protected ConsumpPointProdDTO selectedConsPointProduct;

	/**
	 * Edit permissions read once at creation. Billing gates change detection for rent,
	 * replacement, sale and wash; logistic gates SRC; insurance enables the per-price insurance
	 * fields.
	 */
	protected boolean isBillingEditable;
	protected boolean isLogisticEditable;
    protected boolean isInsuranceEditable;

	/**
	 * Latest contract transaction stored for this customer product, or null. It is reloaded in
	 * onResume and after a cancel. Its values feed the original labels and the comment check, and
	 * its type decides whether save reuses it and whether delete is offered.
	 */
	protected TransactionDTO currentTransactionForCustomerProduct;

	/**
	 * Requested start date for the billing change. It defaults to tomorrow, changes only through
	 * onDatePicked, and is written as longDate1 of the saved transaction and as the product's
	 * active date.
	 */
	private LocalDate startDate;

	// insurance
	protected LinearLayout layoutProductInsuranceType;
	protected EditText editMMP, editGSP, editGMP, editGLP, editGRP, editMLP, editImageCareIns;
	protected TextView txtOriginalMMP, txtOriginalGSP, txtOriginalGMP, txtOriginalGLP, txtOriginalGRP,
			txtOriginalImageCreIns, txtImageCareInsuranceType, txtOriginalMLP;
	protected LinearLayout layoutGarmentSetupProtection, layoutGarmentLossProtection, layoutMaterialMaintenanceProtection,
			layoutGarmentRepairProtection, layoutGarmentMaintenanceProtection, layoutImageCareInsurance,
			layoutMaterialLossProtection;

	/**
	 * Stored insurance values captured by showAndPopulateInsuranceFields. They are the baseline
	 * for the insurance watchers' original labels, and the old value that populateInsuranceType
	 * writes for every code except MMP and MLP.
	 */
	protected double mmpPrice, gspPrice, gmpPrice, glpPrice, grpPrice, imageCarePrice, mlpPrice;
	protected List<CustomerProdInsPDTO> customerProdInsPList;

    /**
     * Contract quantity limit for the customer's QMG group and this contract product. It is
     * reloaded in onResume and passed to QMGMaximumCheckProcess before a cancel is allowed.
     */
    protected RSContractProdQMGLDTO currentCustomerProdQMGLimit;

    /**
     * Id of the transaction written by the last successful save, read after the refresh so the
     * database id is present.
     */
    protected long editTransactionID;

	/**
	 * Tells actionYes which dialog answered. It is true while a quit is in progress (set in
	 * askQuitTransactionQuestion) and false in the cancel-transaction flow. A yes on the
	 * return-inventory dialog leaves it true, so quitAllDeliveryConsPointProducts returns all
	 * remaining inventory; actionNo or the end of a quit resets it.
	 */
	protected boolean returnAllInventoryOnQuitProduct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViewAndData has to run first: it binds every view and loads currentCustomerProduct,
		// which onResume and the menu callbacks dereference.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contract_product_details);
		initViewAndData();
		refreshData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_billing_delivery_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The save item is enabled only while isAnyFieldChanged reports an edit. The watchers call
		// invalidateOptionsMenu, so this runs again after edits.
		MenuItem item = menu.findItem(R.id.action_saveProduct);
		if (!isAnyFieldChanged()) {
			item.setEnabled(false);
			Drawable mDrawable = item.getIcon();
			// mutate gives this item its own drawable state, so lowering the alpha to 70 of 255
			// dims only this icon and not other users of the same resource. The enabled branch
			// loads a fresh drawable instead of restoring the alpha.
			mDrawable.mutate().setAlpha(70);
			item.setIcon(mDrawable);
		} else {
			item.setEnabled(true);
			item.setIcon(ContextCompat.getDrawable(this, R.drawable.check256));
		}

        MenuItem itemDeleteProduct = menu.findItem(R.id.action_deleteProduct);
        // Delete (quit) is hidden for billing screen 11, when the pending transaction has type 500
        // or 505, for merchandise type 2, or when the PDAALLOWQUITCONTRACT module is absent;
        // otherwise the item keeps the visibility the menu resource gives it.
        if (currentCustomerProduct.getBillingScreenId() == 11L) {
            itemDeleteProduct.setVisible(false);
        } else if ((currentTransactionForCustomerProduct != null &&
                (currentTransactionForCustomerProduct.getType() == 500 || currentTransactionForCustomerProduct.getType() == 505)) ||
                currentCustomerProduct.getProductDTO().getTypeOfMerchandise() == 2 ||
                !RouteAssistantApp.hasModule("PDAALLOWQUITCONTRACT")) {
            itemDeleteProduct.setVisible(false);
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// Add opens the frequency or changes screen, delete starts the quit flow, and save
		// persists the edits and closes the screen.
		case R.id.action_addFrequencyChanges:
			addNewFreqOrChanges();
			return true;
		case R.id.action_deleteProduct:
			askQuitTransactionQuestion();
			return true;
		case R.id.action_saveProduct:
			createEditBillingTransaction();
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded each time the screen comes back to the front, because child screens opened from
		// here may have written or removed transactions. populateOriginalValues below reads it, so
		// this must run first.
		currentTransactionForCustomerProduct = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForCustomerProductForContracts(currentCustomerProduct.getId());

		// Refresh pulls the stored columns back into the same object the whole screen holds,
		// rather than replacing the reference.
		DatabaseHelper.getInstance().getCustProdDBMgr().refresh(currentCustomerProduct);

        // A missing extra falls back to id 0.
        defaultCustomerProdDelFDTO = DatabaseHelper.getInstance().getCustomerProdDelFDBManager().queryForId(getIntent().getLongExtra("defaultFrequency", 0L));

        currentCustomerProdQMGLimit = DatabaseHelper.getInstance().getRSContractProdQmglDBManager()
                .retrieveContractProdQMGroupLimit(currentCustomer.getContractQMGroupId(), currentCustomerProduct.getContractProductId());

		// Order matters: the list first, then the original labels, then the subclass's field
		// values, so updateFields works on current data.
		populateRecycleView();
		populateOriginalValues();
		updateFields();
	}

	/**
	 * Called at the end of every onResume, after the list and the original labels are refreshed;
	 * subclasses set visible layouts and field values here.
	 */
	protected abstract void updateFields();

    /**
     * Called once from onCreate, right after the views and data are bound and before the first
     * onResume.
     */
    protected abstract void refreshData();

    /**
     * Opens the screen for adding a frequency or change. BM1D products go to BM1DeliveredActivity,
     * BM1G products to BM1GarmentsActivity, and any other billing screen does nothing.
     */
    protected void addNewFreqOrChanges() {
        Intent intent = null;

        if (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1D.getScreenId()) {
            intent = new Intent(getApplicationContext(), BM1DeliveredActivity.class);

        } else if (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1G.getScreenId()) {
            intent = new Intent(getApplicationContext(), BM1GarmentsActivity.class);
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Starts the quit flow. The reason-code dialog decides whether the quit happens (see
     * onOkReasonCodeDialog). When circulating inventory is positive, a yes/no dialog about
     * returning all inventory is also shown, and its answer sets returnAllInventoryOnQuitProduct
     * before the quit is written.
     */
    protected void askQuitTransactionQuestion() {
        FragmentManager fragMgr = getFragmentManager();
        QuestionReasonCodeContractDialog questionReasonCodeContractDialog = new QuestionReasonCodeContractDialog();
        Bundle params = new Bundle();
        String wearerStatusQuit = getResources().getString(R.string.textWearerStatusQuit);
        // Sentence-cases the resource text (first letter upper, the rest lower, so "ABC" becomes
        // "Abc") and appends the product's short description.
        params.putString("PARAM_TITLE", wearerStatusQuit.substring(0, 1).toUpperCase() + wearerStatusQuit.substring(1).toLowerCase() +
                " " + currentCustomerProduct.getCustomerProductMinDesc());
        params.putString("PARAM_MESSAGE", getResources().getString(R.string.txtPleaseSelectReasonCodeQuit));
        questionReasonCodeContractDialog.setArguments(params);
        questionReasonCodeContractDialog.show(fragMgr, getResources().getString(R.string.txtPleaseSelectReasonCodeQuit));

        // Non-numeric or empty text counts as zero. In that case no inventory question is asked
        // and the flag stays true, so the quit takes the return-all path.
        int currentQty = Utils.isNumber(editCirculatingInv.getText().toString()) ? Integer.parseInt(editCirculatingInv.getText().toString()) : 0;
        returnAllInventoryOnQuitProduct = true;
        if (currentQty > 0) {
            askReturnAllInventoryOnQuit();
        }
	}

	/**
	 * Binds views; loads the customer, product, route, stop, edit permissions and lists; and sets
	 * the default start date. Order matters: views must be bound before fields are filled.
	 * initInsuranceFields must run before initListeners because initInsuranceListeners attaches to
	 * the insurance fields, and datePickerFragment must exist before its listener is set.
	 */
	protected void initViewAndData() {
		layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
		layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
        layoutCirculatingInv = (LinearLayout) findViewById(R.id.layoutCirculatingInv);
        layoutRentalCost = (LinearLayout) findViewById(R.id.layoutRentalCost);
		layoutWash = (LinearLayout) findViewById(R.id.layoutWash);
		layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);
		layoutSrc = (LinearLayout) findViewById(R.id.layoutSrc);
		layoutFrequency = (LinearLayout) findViewById(R.id.layoutFrequency);
		layoutBillingQty = (LinearLayout) findViewById(R.id.layoutBillingQty);
		layoutTotalCost = (LinearLayout) findViewById(R.id.layoutTotalCost);
		layoutMinimumUsage = (LinearLayout) findViewById(R.id.layoutMinUsage);
		layoutMinimumCost = (LinearLayout) findViewById(R.id.layoutMinimumCost);
		layoutGainReason = (LinearLayout) findViewById(R.id.layoutGainReason);
		layoutChanges = (LinearLayout) findViewById(R.id.layoutChanges);
		layoutChangesRent = (LinearLayout) findViewById(R.id.layoutChangesRent);
        layoutBtnAddChanges = (LinearLayout) findViewById(R.id.layoutBtnAddChanges);
        layoutSale = (LinearLayout) findViewById(R.id.layoutSale);


		txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
		txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
		txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
		txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);
		txtOriginalSrc = (TextView) findViewById(R.id.txtOriginalSRC);
		txtOriginalWash = (TextView) findViewById(R.id.txtOriginalWash);
		txtCircInvStar = (TextView) findViewById(R.id.txtCircInvStar);
        txtDeliveryStartDate = (TextView) findViewById(R.id.txtDeliveryStartDate);

		editRentalAmount = (EditText) findViewById(R.id.editRentalAmount);
        // All price fields share one DecimalDigitsInputFilter configuration built from the app's
        // configured price decimals. setFilters replaces any filters declared in the layout.
        editRentalAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editRentalCost = (EditText) findViewById(R.id.editRentalCost);
        editRentalCost.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		editCirculatingInv = (EditText) findViewById(R.id.editCirculatingInv);
		editWash = (EditText) findViewById(R.id.editWash);
        editWash.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		editReplacementAmount = (EditText) findViewById(R.id.editReplacementAmount);
        editReplacementAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		editSrc = (EditText) findViewById(R.id.editSrc);
        // SRC uses a fixed 2 instead of the price decimals, matching the 2-decimal comparisons in
        // its watcher, in isAnyFieldChanged and in populateOriginalValues.
        editSrc.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, 2)});

		editBillingQty = (EditText) findViewById(R.id.editBillingQty);
        editTotalCostAmount = (EditText) findViewById(R.id.editTotalCostAmount);
        editTotalCostAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editMinUsage = (EditText) findViewById(R.id.editMinUsage);
		editMinimumCost = (EditText) findViewById(R.id.editMinimumCost);
        editMinimumCost.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editSale = (EditText) findViewById(R.id.editSale);
        editSale.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		editBillingComment = (TextView) findViewById(R.id.editBillingComment);

		txtOriginalMinUsage = (TextView) findViewById(R.id.txtOriginalMinUsage);

		recyclerConsPoint = (RecyclerView) findViewById(R.id.recyclerConsPoint);
		spinnerFrequency = (Spinner) findViewById(R.id.spinnerFrequency);

		btnAddConsumPoint = (ImageButton) findViewById(R.id.btnAddConsumPoint);
		txtBillingQtyStar = (TextView) findViewById(R.id.txtBillingQtyStar);
		txtSurcharge = (TextView) findViewById(R.id.txtSurcharge);
        btnAddChanges = (ImageButton) findViewById(R.id.btnAddChanges);
        txtOriginalSale = (TextView) findViewById(R.id.txtOriginalSale);
        btnSelectDate = (ImageButton) findViewById(R.id.btnSelectDate);
        btnAddFrequency = (ImageButton) findViewById(R.id.btnAddFrequency);

		// The current product and customer ids come from RouteAssistantApp state, not from the
		// intent.
		consumptionPointProdList = DatabaseHelper.getInstance().getConsumpPointProdDBManager().getConsumptionPointProducts();
        currentCustomerProduct = DatabaseHelper.getInstance().getCustProdDBMgr()
                .queryForId(RouteAssistantApp.getCurrentCustomerProductId());
		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		currentRoute = RouteAssistantApp.getCurrentRoute();
		currentStop = RouteAssistantApp.getCurrentStop();

		isBillingEditable = DatabaseHelper.getInstance().getRSCPerCustomerDBManager().isBillingEditable();
		isLogisticEditable = DatabaseHelper.getInstance().getRSCPerCustomerDBManager().isLogisticEditable();
		isInsuranceEditable = DatabaseHelper.getInstance().getRSCPerCustomerDBManager().isInsuranceEditable();

        consPointWithoutProducts = DatabaseHelper.getInstance().getConsumptionPointDBManager().getConsumptionPointsWithoutProducts();
        datePickerFragment = new DatePickerFragment();
        // The default start date is tomorrow, the earliest date onDatePicked accepts.
        startDate = ABSDateUtils.getLocalDate().plusDays(1);
        txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(getApplicationContext(), startDate.atStartOfDay(), false));

        txtProductDesc.setText(currentCustomerProduct.getCustomerProductMinDesc());
		// Loaded here as well as in onResume so that refreshData, which runs before onResume, can
		// already see it.
		currentTransactionForCustomerProduct = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForCustomerProductForContracts(currentCustomerProduct.getId());
		initInsuranceFields();

		initListeners();
	}

    /**
     * Common visibility setup for subclasses: the add-point button follows current data, the gain
     * reason is hidden, and the insurance rows are filled.
     */
    protected void showRequiredFields() {
        refreshBtnAddConsumPointVisibility();
        layoutGainReason.setVisibility(View.GONE);
        showAndPopulateInsuranceFields();
    }

	protected void initListeners() {
		// Tapping a row opens its delivery screen in edit mode; long-pressing a row starts the
		// cancel-transactions checks.
		recyclerConsPoint.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                // Rows that already carry a 506 transaction, the type createQuitProdDeliveryTrans
                // writes, are not opened.
                TransactionDTO transactionForConsPointProduct = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForConsPointProduct(contractProductConsPointAdapter.getItemId(position));
                if (transactionForConsPointProduct != null && transactionForConsPointProduct.getType() == 506) {
                    return;
                }

				// The selected row reaches the delivery screen through RouteAssistantApp rather
				// than the intent. The frequency is passed only when one is selected.
				RouteAssistantApp.setCurrentConsumpPointProductId(contractProductConsPointAdapter.getItemId(position));
				Intent intent = new Intent(getApplicationContext(), ContractProductsDeliveryActivity.class);
				intent.putExtra("isAddMode", false);
				if (currentDeliveryFrequency != null) {
					intent.putExtra("billingScreenFrequency", currentDeliveryFrequency.getDeliveryFrequency());
				}
				startActivity(intent);
			}

			@Override
			public void onItemLongPress(View view, int position) {

				selectedConsPointProduct = contractProductConsPointAdapter.getItem(position);
                cancelTransactions();

			}
		}));

		// Edits to rent, billing quantity, minimum usage and circulating inventory all recompute
		// the derived cost fields through updateCostAmount.
		editRentalAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateCostAmount();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editBillingQty.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCostAmount();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editReplacementAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the struck-through original when a stored replacement price exists and the
				// entry differs from it rounded to the price decimals, or when none is stored and
				// the entry is positive. For example, a stored 10 with 2 decimals formats to
				// "10.00", so typing 10 keeps the label hidden and typing 10.5 shows it.
				double replacementAmount = Utils.getDouble(editReplacementAmount.getText().toString());
				txtOriginalReplacement
						.setVisibility((currentCustomerProduct.getReplacementPrice() != null && replacementAmount != Double.valueOf(Utils
                                .formatDouble(currentCustomerProduct.getReplacementPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals())) || currentCustomerProduct.getReplacementPrice() == null && replacementAmount > 0) ? View.VISIBLE : View.INVISIBLE);
				invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// This is one of two watchers on circulating inventory, and both run on each edit. The
		// second watcher's updateCostAmount then rewrites editRentalCost in formatted form after
		// this unformatted value.
		editCirculatingInv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				editRentalCost.setText(String.valueOf(getRentalCost()));
				invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editMinUsage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCostAmount();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editSrc.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double src = Utils.getDouble(editSrc.getText().toString());
                // When no SRC is stored, the label and the menu are left alone; the comparison
                // uses a fixed 2 decimals.
                if (currentCustomerProduct.getSysReplPerc() != null) {
                    txtOriginalSrc
                            .setVisibility((src != Double
                                    .valueOf(Utils.formatDouble(currentCustomerProduct.getSysReplPerc().doubleValue(), 2))) ?
                                    View.VISIBLE : View.INVISIBLE);
                    invalidateOptionsMenu();
                }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Second circulating-inventory watcher; it recomputes all derived costs and refreshes the
		// menu.
		editCirculatingInv.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCostAmount();
				invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editWash.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same rule as the replacement watcher, applied against the stored wash price.
				double wash = Utils.getDouble(editWash.getText().toString());
                txtOriginalWash.setVisibility(
                        (currentCustomerProduct.getWashPrice() != null && wash != Double.valueOf(Utils.formatDouble(currentCustomerProduct.getWashPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals())) || currentCustomerProduct
                                .getWashPrice() == null && wash > 0) ? View.VISIBLE : View.INVISIBLE);
                invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

        // Opens the delivery screen in add mode for a new consumption point.
        btnAddConsumPoint.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), ContractProductsDeliveryActivity.class);
            intent.putExtra("isAddMode", true);
            if (currentDeliveryFrequency != null) {
                intent.putExtra("billingScreenFrequency", currentDeliveryFrequency.getDeliveryFrequency());
            }
            startActivity(intent);
        });

        // The menu refresh here happens as the picker opens; the refresh after a date is chosen
        // comes from onDatePicked.
        btnSelectDate.setOnClickListener(v -> {
            datePickerFragment.show(getFragmentManager(), "datePicker");
            invalidateOptionsMenu();
        });

        datePickerFragment.setDatePickerListener((year, month, day) -> onDatePicked(year, month, day));

        // The menu is refreshed only when a frequency was already selected. The new selection then
        // reloads the rent and replacement values.
        spinnerFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (currentDeliveryFrequency != null) {
                    invalidateOptionsMenu();
                }
                // The spinner's adapter holds CustomerProdDelFDTO items from fillSpinnerFrequency,
                // so the cast holds.
                currentDeliveryFrequency = (CustomerProdDelFDTO) (spinnerFrequency.getItemAtPosition(position));
                updateFieldsForFrequency();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The comment field only affects change detection, where isAnyFieldChanged compares it
        // with the pending transaction's comment.
        editBillingComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                invalidateOptionsMenu();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Stores the contract product in RouteAssistantApp before opening BM1DeliveredActivity,
        // which is launched without extras.
        btnAddFrequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteAssistantApp.setCurrentContractProduct(
                        DatabaseHelper.getInstance().getContractProdDBManager().getContractProductForCustomerProductId());
                Intent intent = new Intent(getApplicationContext(), BM1DeliveredActivity.class);
                startActivity(intent);
            }
		});
		initInsuranceListeners();
	}

    /**
     * Accepts only a date strictly after today. LocalDate.compareTo is positive when the picked
     * date is later; today or an earlier day instead shows a toast naming today and keeps the
     * previous startDate. LocalDate.of needs a 1-based month and throws on an invalid date.
     */
    private void onDatePicked(int year, int month, int day) {
        LocalDate pickedDate = LocalDate.of(year, month, day);
        if (pickedDate.compareTo(ABSDateUtils.getLocalDate()) >= 1) {
            txtDeliveryStartDate.setText(
                    ABSDateUtils.formatDateUsingDeviceSettings(getApplicationContext(), pickedDate.atStartOfDay(), false));
            startDate = pickedDate;
        } else {
            CustomToast.showLong(getApplicationContext(), getApplicationContext().getResources().getString(R.string.msgDateHigher)
                    + " " + ABSDateUtils.formatDateUsingDeviceSettings(getApplicationContext(), ABSDateUtils.getLocalDate().atStartOfDay(), false));
        }
        invalidateOptionsMenu();
    }

    /**
     * Resets replacement to the stored value (0 when none) and rent to the frequency's price
     * (empty when none). Each setText fires the watchers, so costs and the menu update before the
     * original labels are redrawn.
     */
    protected void updateFieldsForFrequency() {
        editReplacementAmount.setText(Utils.formatDouble(currentCustomerProduct.getReplacementPrice() != null ? currentCustomerProduct.getReplacementPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals
                ()));
        if (currentDeliveryFrequency != null) {
            editRentalAmount.setText((currentDeliveryFrequency.getRentPrice() != null) ?
                    Utils.formatDouble(currentDeliveryFrequency.getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        }
        populateOriginalValues();
    }

	/**
	 * Re-queries the list and builds a new adapter on each call, so the list reflects the database
	 * after child screens or cancels.
	 */
	protected void populateRecycleView() {
		recyclerConsPoint.setHasFixedSize(true);
        consumptionPointProdList = DatabaseHelper.getInstance().getConsumpPointProdDBManager().getConsumptionPointProducts();
        contractProductConsPointAdapter = new ContractProductConsPointAdapter(ContractProductDetailsActivity.this, consumptionPointProdList);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerConsPoint.setLayoutManager(mLayoutManager);
		recyclerConsPoint.setItemAnimator(new DefaultItemAnimator());
		// The divider is added only once, so repeated refreshes reuse the same decoration.
		if (recyclerConsPoint.getItemDecorationCount() == 0) recyclerConsPoint.addItemDecoration(new DividerItemDecoration(ContractProductDetailsActivity.this, LinearLayoutManager.VERTICAL));
		recyclerConsPoint.setAdapter(contractProductConsPointAdapter);
		// runOnUiThread runs the block at once when already on the UI thread, which is where the
		// lifecycle and dialog callbacks call this from.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contractProductConsPointAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Total taken from the database, not from the edit field; used to reset the visible field
	 * after a cancel or an inventory answer.
	 */
	protected int getSumOfCircInventory() {
		return DatabaseHelper.getInstance().getConsumpPointProdDBManager().getSumOfCircInventoryQty(currentCustomerProduct.getId(), false, false);
	}

	/**
	 * SAL products sum with the sales-specific query; every other billing screen uses the regular
	 * one.
	 */
	protected int getSumOfBillingQty() {
        if (currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId()) {
            return DatabaseHelper.getInstance().getConsumpPointProdDBManager().getSumOfBillingQty(currentCustomerProduct.getId(), false);
        } else {
            return DatabaseHelper.getInstance().getConsumpPointProdDBManager().getSumOfBillingQtyForSales(currentCustomerProduct.getId(), false);
        }
	}

	/**
	 * True when any row has a future circulating-inventory change; a null or empty list gives
	 * false.
	 */
	protected boolean showCircInvStar() {
		if (consumptionPointProdList != null) {
			for (ConsumpPointProdDTO consumptionPointProd : consumptionPointProdList) {
				if (consumptionPointProd.isFutureCIChange()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same check for future billing-quantity changes.
	 */
	protected boolean showBillingQtyStar() {
		if (consumptionPointProdList != null) {
			for (ConsumpPointProdDTO consumptionPointProd : consumptionPointProdList) {
				if (consumptionPointProd.isFutureBQChange()) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Recomputes total cost, minimum cost and rental cost from the current fields, and updates the
     * rental and minimum-usage original labels. Non-numeric quantity text counts as 0, and rent
     * text goes through Utils.getDouble.
     */
    protected void updateCostAmount() {
        double rentalAmount;
        int billingQty, circInv, minUsage;
        double minCost;

        rentalAmount = Utils.getDouble(editRentalAmount.getText().toString());
        if (Utils.isNumber(editBillingQty.getText().toString())) {
            billingQty = Integer.parseInt(editBillingQty.getText().toString());
        } else {
            billingQty = 0;
        }
        // Provisional total, overwritten below by getTotalCost, which uses circulating inventory
        // instead of billing quantity for BM3R.
        editTotalCostAmount.setText(Utils.formatDouble(billingQty * rentalAmount, RouteAssistantApp.getNoOfPriceDecimals()));

        // With a frequency selected, the rent baseline is the frequency's price. Without one, BM1F
        // leaves the label as it is and other screens compare against the product's own rent
        // price.
        if (currentDeliveryFrequency != null) {
            txtOriginalRental.setVisibility((currentDeliveryFrequency
                    .getRentPrice() != null && rentalAmount != Double.parseDouble(Utils.formatDouble(currentDeliveryFrequency.getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()))
                    || currentDeliveryFrequency.getRentPrice() == null && rentalAmount > 0) ? View.VISIBLE : View.INVISIBLE);
        } else {
            if (currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.BM1F.getScreenId()) {
                txtOriginalRental.setVisibility((currentCustomerProduct.getRentPrice() != null && rentalAmount != Double.parseDouble(Utils.formatDouble(currentCustomerProduct.getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()))
                        || currentCustomerProduct.getRentPrice() == null && rentalAmount > 0) ? View.VISIBLE : View.INVISIBLE);
            }
        }

        if (Utils.isNumber(editCirculatingInv.getText().toString())) {
            circInv = Integer.parseInt(editCirculatingInv.getText().toString());
        } else {
            circInv = 0;
        }
        if (Utils.isNumber(editMinUsage.getText().toString())) {
            minUsage = Integer.parseInt(editMinUsage.getText().toString());
        } else {
            minUsage = 0;
        }
        // Minimum usage is a percentage. For example, rent 2.50, circulating 40 and minimum usage
        // 80 give 2.50 × 40 × 80 / 100 = 80.00.
        minCost = rentalAmount * circInv * minUsage / 100.0;
        editMinimumCost.setText(Utils.formatDouble(minCost, RouteAssistantApp.getNoOfPriceDecimals()));
        editTotalCostAmount.setText(Utils.formatDouble(getTotalCost(), RouteAssistantApp.getNoOfPriceDecimals()));
        editRentalCost.setText(Utils.formatDouble(getRentalCost(), RouteAssistantApp.getNoOfPriceDecimals()));

        // The label shows whenever the entered minimum usage differs from the stored minimum
        // turnaround; an empty entry counts as 0.
        txtOriginalMinUsage.setVisibility(minUsage == currentCustomerProduct.getMinimumTurnAround() ? View.INVISIBLE : View.VISIBLE);

        invalidateOptionsMenu();
    }

	/**
	 * Fills the frequency spinner from the customer's product frequencies. With exactly one entry,
	 * the spinner is disabled and that entry is taken. Otherwise the default frequency is
	 * preselected when present, and the spinner's selected item becomes current (null when the
	 * list is empty).
	 */
	protected void fillSpinnerFrequency() {

		List<CustomerProdDelFDTO> freqForSpinner = DatabaseHelper.getInstance().getCustomerProdDelFDBManager().getCustomerProductDelFreqs(currentCustomer);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, freqForSpinner);
		spinnerFrequency.setAdapter(adapter);

		if (freqForSpinner.size() == 1) {
			spinnerFrequency.setEnabled(false);
			currentDeliveryFrequency = (CustomerProdDelFDTO) freqForSpinner.get(0);
		} else {
            if (defaultCustomerProdDelFDTO != null) {
                // getPosition finds the default by equality with the spinner's entries.
                spinnerFrequency.setSelection(adapter.getPosition(defaultCustomerProdDelFDTO));
            }
			currentDeliveryFrequency = (CustomerProdDelFDTO) spinnerFrequency.getSelectedItem();
		}
	}

	/**
	 * BM3R multiplies rent by circulating inventory through Utils.multiplyDoubles; other screens
	 * multiply rent by billing quantity. Empty or non-numeric text makes Double.parseDouble throw
	 * NumberFormatException, which returns 0.
	 */
	protected double getTotalCost() {
		double price;
		try {
            if (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM3R.getScreenId()) {
                price = Utils.multiplyDoubles(Double.parseDouble(editRentalAmount.getText().toString()),
                        Double.parseDouble(editCirculatingInv.getText().toString()));
            } else {
                price = Utils.multiplyDoubles(Double.parseDouble(editRentalAmount.getText().toString()),
                        Double.parseDouble(editBillingQty.getText().toString()));
            }
		} catch (NumberFormatException e) {
			return 0;
		}

		return price;
	}

	/**
	 * Rent times circulating inventory, or 0 when either field is empty or not a number; for
	 * example, 2.5 and 40 give 100.0.
	 */
	protected double getRentalCost() {
		double rentalAmount;
		double circInv;
		try {
            rentalAmount = Double.parseDouble(editRentalAmount.getText().toString());
            circInv = Double.parseDouble(editCirculatingInv.getText().toString());
		} catch (NumberFormatException e) {
			return 0;
		}

		return rentalAmount * circInv;
	}

	/**
	 * Reuses the pending transaction when its type is 500 or 504, so repeated saves update one
	 * record. Otherwise it builds a new, unsaved 504 transaction with a null id, which
	 * createEditBillingTransaction uses to recognise a first save.
	 */
	protected TransactionDTO createNewEditBillingTransaction() {
        if (currentTransactionForCustomerProduct != null &&
                (currentTransactionForCustomerProduct.getType() == 500 || currentTransactionForCustomerProduct.getType() == 504)) {
            return currentTransactionForCustomerProduct;
        }

		TransactionDTO transaction = new TransactionDTO();
		transaction.setRouteDto(currentRoute);
		transaction.setRouteID(currentRoute.getOriginalRouteID());
		// In off-cycle mode no stop is attached and the status is 1; on a route the stop is set
		// and the status is 0. Every transaction built in this class follows the same pattern.
		if (!RouteAssistantApp.isOffCycleMode()) {
			transaction.setStopID(currentStop.getOriginal_id());
			transaction.setStopDto(currentStop);
		}
		transaction.setType(504);
		transaction.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
		transaction.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setExportedTimestamp(null);
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
		transaction.setCustomerProductDTO(currentCustomerProduct);
		transaction.setLongDate1(ABSDateUtils.fromLocalDateToLong(startDate));
		transaction.setLong1(currentCustomerProduct.getPlpc_id());
        transaction.setLong2(currentCustomerProduct.getBillingScreenId());
		transaction.setString1(editBillingComment.getText().toString());
		return transaction;
	}

	/**
	 * Writes one 506 transaction per consumption point and, when returning all inventory, a 507
	 * transaction after it. The flag is cleared at the end so a later yes answer is read as a
	 * cancel confirmation.
	 */
	public void quitAllDeliveryConsPointProducts() {
		for (ConsumpPointProdDTO consumptionPointProd : consumptionPointProdList) {
			createQuitProdDeliveryTrans(consumptionPointProd, returnAllInventoryOnQuitProduct);
			if (returnAllInventoryOnQuitProduct) {
				createModifyProdDeliveryTrans(consumptionPointProd);
			}
		}
		returnAllInventoryOnQuitProduct = false;
	}

	/**
	 * long11 carries the inventory left at the point: 0 when everything is returned, otherwise the
	 * row's current circulating inventory. The transaction is dated today, not startDate.
	 */
	private void createQuitProdDeliveryTrans(ConsumpPointProdDTO consPointProd, boolean returnAllInventory) {
		TransactionDTO transaction = new TransactionDTO();
		transaction.setRouteID(currentRoute.getOriginalRouteID());
		if (!RouteAssistantApp.isOffCycleMode()) {
			transaction.setStopID(currentStop.getOriginal_id());
			transaction.setStopDto(currentStop);
		}
		transaction.setType(506);
		transaction.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
		transaction.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
		transaction.setCustomerProductDTO(currentCustomerProduct);
		transaction.setConsumpPointProdDTO(consPointProd);
		transaction.setLongDate1(ABSDateUtils.getLocalDateLong());
		transaction.setLong1(consPointProd.getConsumptionPoint().getId());
		transaction.setLong2(currentCustomerProduct.getPlpc_id());
		transaction.setLong3(consPointProd.getPlpdId());
		transaction.setLong4(currentCustomerProduct.getDeliveryScreenId());

		transaction.setLong8((long) 0);
		if (returnAllInventory) {
			transaction.setLong11((long) 0);
		} else {
			transaction.setLong11((long) consPointProd.getCircInventory());
		}

		transaction.setLong13((long) 0);

		transaction.setString1(editBillingComment.getText().toString());
		DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transaction);

	}

	/**
	 * Builds a 507 delivery-change transaction dated today for one consumption point. Which fields
	 * are filled depends on the product's delivery screen id and billing screen id.
	 */
	public void createModifyProdDeliveryTrans(ConsumpPointProdDTO consumptionPointProduct) {

		TransactionDTO transaction = new TransactionDTO();
		transaction.setRouteDto(currentRoute);
		transaction.setRouteID(currentRoute.getOriginalRouteID());
		if (!RouteAssistantApp.isOffCycleMode()) {
			transaction.setStopID(currentStop.getOriginal_id());
			transaction.setStopDto(currentStop);
		}
		transaction.setType(507);
		transaction.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
		transaction.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
		transaction.setLongDate1(ABSDateUtils.getLocalDateLong());
		transaction.setLong1(currentCustomerProduct.getContractProductId());
		transaction.setLong2(consumptionPointProduct.getConsumptionPoint().getId());
		transaction.setLong3(consumptionPointProduct.getPlpdId());
		transaction.setLong4(currentCustomerProduct.getSizeDTO().getId());
		transaction.setLong5((long) currentCustomerProduct.getDeliveryScreenId());

		// Delivery screens 1, 3 and 4 carry the selected frequency in long9 (0 when none); screens
		// 2 and 5 carry the return schedule in long14 further down.
		switch ((int) currentCustomerProduct.getDeliveryScreenId()) {
		case 1:
		case 3:
		case 4:
			transaction.setLong9(currentDeliveryFrequency != null ? (long) currentDeliveryFrequency.getDeliveryFrequency() : 0);
			break;
		case 2:
		case 5:
		default:
			// do nothing
			break;
		}

        // For every billing screen except BM1M and SAL, long10 records the point's current
        // circulating inventory and long11 a new quantity of 0.
        if (currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.BM1M.getScreenId()
                && currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId()) {
			transaction.setLong10((long) consumptionPointProduct.getCircInventory());
			transaction.setLong11((long) 0);
		}

        // BM1F, BM1M and BM1D record the point's old billing quantity in long12 and the screen's
        // billing quantity in long13, which is 0 when that text is not a number.
        if ((currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1F.getScreenId())
                || (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1M.getScreenId())
                || (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1D.getScreenId())) {
			transaction.setLong12((long) consumptionPointProduct.getBillingQty());
			transaction.setLong13(Utils.isNumber(editBillingQty.getText().toString()) ? Long.parseLong(editBillingQty.getText().toString()) : 0);
		}

		switch ((int) currentCustomerProduct.getDeliveryScreenId()) {
		case 2:
		case 5:
			transaction.setLong14((long) currentCustomerProduct.getReturnSchedule());
			break;
		case 1:
		case 3:
		case 4:
		default:
			// do nothing
			break;
		}
		transaction.setString1(editBillingComment.getText().toString());
		transaction.setConsumpPointProdDTO(consumptionPointProduct);
		transaction.setCustomerProductDTO(currentCustomerProduct);
		DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transaction);
	}

    /**
     * Runs the checks for cancelling a row's pending transactions. Nothing happens when the row
     * has none. A warning is shown when cancelling would exceed the contract maximum, or when
     * another row holds a transaction for the same frequency; otherwise the yes/no question is
     * asked.
     */
    private void cancelTransactions() {
        if (!DatabaseHelper.getInstance().getTransactionDBManager().existsTransactionsForConsPointProduct(selectedConsPointProduct.getId())) {
            return;
        }

        // The row id is published in RouteAssistantApp before the maximum check runs.
        RouteAssistantApp.setCurrentConsumpPointProductId(selectedConsPointProduct.getId());

        boolean isMaxQuantityExceededOnComplete = new QMGMaximumCheckProcess(
                ContractProductDetailsActivity.this, currentCustomerProdQMGLimit, currentCustomerProduct, true)
                .isMaxContractQtyExceeded(selectedConsPointProduct);
        if (isMaxQuantityExceededOnComplete) {
            showCannotCancelTransactionWarning(R.string.msgCannotCancelAsQtyExceeded);
        } else {
            if (DatabaseHelper.getInstance().getTransactionDBManager().existsTransactionForDifCPPSameFrequency(selectedConsPointProduct)) {
                showCannotCancelTransactionWarning(R.string.msgCannotCancelAsSameFrequency);
            } else {
                askCancelTransactionQuestion();
            }
        }
    }

    /**
     * Modal warning with a single OK button; setCancelable(false) keeps back or an outside tap
     * from dismissing it.
     */
    private void showCannotCancelTransactionWarning(int msgNo) {
        AlertDialog.Builder adb = new AlertDialog.Builder(ContractProductDetailsActivity.this);
        adb.setTitle(getResources().getString(R.string.titleWarning));
        adb.setMessage(getResources().getString(msgNo));
        adb.setCancelable(false);
        adb.setNeutralButton(getResources().getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
        }).show();
    }

    /**
     * Resets the visible quantity fields to the database sums; hidden fields are left unchanged.
     * Each setText fires the watchers, so costs and the menu follow.
     */
    public void updateFieldsBillingQtyAndCircInvQty() {
        if (editCirculatingInv.getVisibility() == View.VISIBLE) {
            editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
        }
        if (editBillingQty.getVisibility() == View.VISIBLE) {
            editBillingQty.setText(String.valueOf(getSumOfBillingQty()));
        }
    }

    /**
     * A yes here reaches actionYes while returnAllInventoryOnQuitProduct is false, which selects
     * the cancel branch.
     */
    private void askCancelTransactionQuestion() {
        FragmentManager fragMgr = getFragmentManager();
        QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
        questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        Bundle params = new Bundle();
        params.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        params.putString("PARAM_MESSAGE", getResources().getString(R.string.msgAreyouSureCancelTransactionForProduct));
        questionYesNoDialog.setArguments(params);
        questionYesNoDialog.show(fragMgr, getResources().getString(R.string.msgAreyouSureCancelTransactionForProduct));
    }

	/**
	 * The answer sets the flag the quit reads: yes leaves it true, no clears it in actionNo.
	 */
	private void askReturnAllInventoryOnQuit() {
		FragmentManager fragMgr = getFragmentManager();
		QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
		questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
		questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
		Bundle params = new Bundle();
		String wearerStatusQuit = getResources().getString(R.string.textWearerStatusQuit);
		params.putString("PARAM_TITLE", wearerStatusQuit.substring(0, 1).toUpperCase() + wearerStatusQuit.substring(1).toLowerCase() + " "
				+ currentCustomerProduct.getCustomerProductMinDesc());
		params.putString("PARAM_MESSAGE", getResources().getString(R.string.titleReturnAllInventoryOnQuit));
		questionYesNoDialog.setArguments(params);
		questionYesNoDialog.show(fragMgr, getResources().getString(R.string.titleReturnAllInventoryOnQuit));
	}

	/**
	 * Shared by both yes/no dialogs. With the flag false, it deletes every transaction of the
	 * selected row and then reloads the pending transaction, the list and the add button. In both
	 * cases the quantity fields are reset from the database.
	 */
	@Override
	public void actionYes() {
        if (!returnAllInventoryOnQuitProduct) {
            List<TransactionDTO> transactionsForCPP =
                    DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForConsPointProduct(selectedConsPointProduct.getId());

            for (TransactionDTO transaction : transactionsForCPP) {
                // For a 505 transaction, its consumption point product is deleted as well.
                if (transaction.getType() == 505) {
                    ConsumpPointProdDTO consPointProdToDelete = transaction.getConsumpPointProdDTO();
                    DatabaseHelper.getInstance().getConsumpPointProdDBManager().delete(consPointProdToDelete);
                }
                if (transaction.getType() == 507) {
                    if (transaction.getLong6() != null) {
                        // remove the consumption point delivery together with the transaction if it was newly added
                        DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().deleteConsPointProdDelIfNewlyAdded(transaction);
                    }
                }
                DatabaseHelper.getInstance().getTransactionDBManager().delete(transaction);
            }

            currentTransactionForCustomerProduct =
                    DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForCustomerProductForContracts(currentCustomerProduct.getId());
            populateRecycleView();
            refreshBtnAddConsumPointVisibility();
        }
		updateFieldsBillingQtyAndCircInvQty();
	}

	/**
	 * A no to either dialog clears the return-all flag, so a quit keeps each point's circulating
	 * inventory in long11; the quantity fields are also reset.
	 */
	@Override
	public void actionNo() {
        returnAllInventoryOnQuitProduct = false;
		updateFieldsBillingQtyAndCircInvQty();
	}

    /**
     * Re-queries instead of using the cached list, since a cancel or a child screen may have
     * changed which points have products.
     */
    protected void refreshBtnAddConsumPointVisibility() {
        consPointWithoutProducts = DatabaseHelper.getInstance().getConsumptionPointDBManager().getConsumptionPointsWithoutProducts();
        if (consPointWithoutProducts == null || consPointWithoutProducts.size() == 0) {
            btnAddConsumPoint.setVisibility(View.GONE);
        } else {
            btnAddConsumPoint.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Declining the reason code writes nothing and keeps the screen open.
	 */
	@Override
	public void onNoReasonCodeDialog() {
	}

	/**
	 * Writes the quit in one ORMLite database transaction, so an exception rolls all of it back;
	 * the error is logged and the screen finishes either way. The order is: the 501 billing
	 * transaction, then the existing 507 transactions redated to today, then the per-point 506 and
	 * 507 transactions.
	 */
	@Override
	public void onOkReasonCodeDialog(final ReasonCodeDTO reasonCode) {
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					createQuitProdBillingTrans(reasonCode);
					changeDateofModifyProductDeliveryTransToMatchProductQuitDate();
					quitAllDeliveryConsPointProducts();
					return null;
				}
			});
		} catch (Exception e) {
			RaLog.e("", e.getMessage(), e);
		}

		finish();
	}

	/**
	 * Quit billing transaction of type 501, dated today, carrying the plpc id, the billing screen
	 * id and the chosen reason code. It is always a fresh object, so create is used rather than
	 * createOrUpdate.
	 */
	private void createQuitProdBillingTrans(ReasonCodeDTO reasonCode) {
		TransactionDTO transaction = new TransactionDTO();
		transaction.setRouteDto(currentRoute);
		transaction.setRouteID(currentRoute.getOriginalRouteID());
		if (!RouteAssistantApp.isOffCycleMode()) {
			transaction.setStopID(currentStop.getOriginal_id());
			transaction.setStopDto(currentStop);
		}
		transaction.setType(501);
		transaction.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
		transaction.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setExportedTimestamp(null);
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
		transaction.setCustomerProductDTO(currentCustomerProduct);
		transaction.setLongDate1(ABSDateUtils.getLocalDateLong());
		transaction.setLong1(currentCustomerProduct.getPlpc_id());
        transaction.setLong2(currentCustomerProduct.getBillingScreenId());
		transaction.setLong3(reasonCode.getReasonCodeID());
		DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
	}

	/**
	 * Moves every existing 507 transaction of this product to today, matching the date of the
	 * quit.
	 */
	private void changeDateofModifyProductDeliveryTransToMatchProductQuitDate() {
		List<TransactionDTO> transactionForCustomerProduct = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForCustomerProductAndType(currentCustomerProduct.getId(), 507);
		for (TransactionDTO transactionDTO : transactionForCustomerProduct) {
			transactionDTO.setLongDate1(ABSDateUtils.getLocalDateLong());
			DatabaseHelper.getInstance().getTransactionDBManager().update(transactionDTO);
		}
	}

	/**
	 * Decides whether save is enabled. A price counts as changed when nothing is stored but the
	 * field is shown and non-empty, or when the field is editable and numeric and differs from the
	 * stored value once both are formatted to the price decimals. For example, a stored 12.5 and a
	 * typed "12.50" both format to "12.50", so there is no change.
	 */
	protected boolean isAnyFieldChanged() {

        Double rentPrice = getCurrentCustomerProductRentPrice();
        if (rentPrice == null && editRentalAmount.isShown() && !"".equals(editRentalAmount.getText().toString())
                || isBillingEditable && Utils.isNumber(editRentalAmount.getText().toString()) && !"".equals(editRentalAmount.getText().toString())
                && !Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()).equals(Utils.formatDouble(Double.parseDouble(editRentalAmount.getText().toString()), RouteAssistantApp.getNoOfPriceDecimals()))) {
            return true;
        }

		if (currentCustomerProduct.getReplacementPrice() == null && editReplacementAmount.isShown() && !"".equals(editReplacementAmount.getText().toString())
				|| isBillingEditable && Utils.isNumber(editReplacementAmount.getText().toString()) && !"".equals(editReplacementAmount.getText().toString())
				&& !Utils.formatDouble(currentCustomerProduct.getReplacementPrice(), RouteAssistantApp.getNoOfPriceDecimals())
                .equals(Utils.formatDouble(
                        Double.parseDouble(editReplacementAmount.getText().toString()), RouteAssistantApp.getNoOfPriceDecimals()))) {
			return true;
		}
        if (currentCustomerProduct.getSalesPrice() == null && editSale.isShown() && !"".equals(editSale.getText().toString())
                || isBillingEditable && Utils.isNumber(editSale.getText().toString()) && !"".equals(editSale.getText().toString())
                && !Utils.formatDouble(currentCustomerProduct.getSalesPrice(), RouteAssistantApp.getNoOfPriceDecimals()).equals(Utils.formatDouble(
                Double.parseDouble(editSale.getText().toString()), RouteAssistantApp.getNoOfPriceDecimals()))) {
			return true;
		}

		if (currentCustomerProduct.getWashPrice() == null && editWash.isShown() && !"".equals(editWash.getText().toString())
				|| isBillingEditable && Utils.isNumber(editWash.getText().toString()) && !"".equals(editWash.getText().toString())
				&& !Utils.formatDouble(currentCustomerProduct.getWashPrice(), RouteAssistantApp.getNoOfPriceDecimals())
                .equals(Utils.formatDouble(Double.parseDouble(editWash.getText().toString()), RouteAssistantApp.getNoOfPriceDecimals()))) {
			return true;
		}

		// getSysReplPerc
		if (currentCustomerProduct.getSysReplPerc() == null && editSrc.isShown() || isLogisticEditable && Utils.isNumber(editSrc.getText().toString()) && !"".equals(editSrc.getText().toString())
				&& !Utils.formatDouble(currentCustomerProduct.getSysReplPerc(), 2)
				.equals(Utils.formatDouble(Double.parseDouble(editSrc.getText().toString()), 2))) {
			return true;
		}

		// Insurance is compared when insurance is editable or when either read-only module is
		// missing.
		if ((isInsuranceEditable || !RouteAssistantApp.hasModule("INSURANCEMMPREADONLY") || !RouteAssistantApp.hasModule("INSURANCEMLPREADONLY")) && isInsuranceModified()) {
			return true;
		}
		// Without a pending transaction, any comment counts as a change; with one, the text must
		// differ from its stored comment.
		if (currentTransactionForCustomerProduct == null && !"".equals(editBillingComment.getText().toString())) {
			return true;
		} else if (currentTransactionForCustomerProduct != null && !currentTransactionForCustomerProduct.getString1().equals(editBillingComment.getText().toString()))
        {
            return true;
        }

		return false;
	}

    /**
     * Rent baseline: the selected frequency's price if there is one, else the product's own.
     */
    private Double getCurrentCustomerProductRentPrice() {
        if (currentDeliveryFrequency != null) {
            return currentDeliveryFrequency.getRentPrice();
        } else {
            return currentCustomerProduct.getRentPrice();
        }
    }

	/**
	 * Saves the edits in one ORMLite database transaction and always finishes the screen; on
	 * failure the exception is logged and everything rolls back. Insurance values, rent and
	 * replacement go into the transaction's old/new slots and onto the customer product. The
	 * subclass hook may then adjust the transaction before both are written, and the refresh
	 * reloads the saved row so its id can be kept.
	 */
	protected void createEditBillingTransaction() {
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					TransactionDTO transaction = createNewEditBillingTransaction();
					populateInsuranceType(transaction);
					setRentPriceForTransAndCustProd(transaction);
					// Only a new transaction records the old replacement price in double3, so
					// repeated saves keep the value from before the first edit.
					if (transaction.getId() == null) {
						transaction.setDouble3(currentCustomerProduct.getReplacementPrice());
					}
					// double4 keeps the stored value when the entry matches it after rounding, so
					// an unchanged field does not lose precision.
					transaction.setDouble4(getCorrectPrice(transaction.getDouble3(), Utils.getDouble(editReplacementAmount.getText().toString())));
					currentCustomerProduct.setReplacementPrice(transaction.getDouble4());
                    transaction.setLongDate1(ABSDateUtils.fromLocalDateToLong(startDate));
                    currentCustomerProduct.setDateActive(ABSDateUtils.fromLocalDateToLong(startDate));
					transaction.setString1(editBillingComment.getText().toString());
					currentCustomerProduct.setBillingComment(editBillingComment.getText().toString());
                    TransactionDTO updatedTransaction = addOnTransactionParticularPerScreen(transaction);
					DatabaseHelper.getInstance().getCustProdDBMgr().update(currentCustomerProduct);
                    DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(updatedTransaction);
                    DatabaseHelper.getInstance().getTransactionDBManager().refresh(updatedTransaction);
                    editTransactionID = updatedTransaction.getId();

					return null;
				}
			});
		} catch (Exception e) {
			RaLog.e("", e.getMessage(), e);
		}

		finish();
	}

	private void setRentPriceForTransAndCustProd(TransactionDTO transaction) {
        if (currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.BM3W.getScreenId()
                || currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId()
                || currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.BM4W.getScreenId()
                || currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.BM1D.getScreenId()) {
			// Same pattern for rent: double1 holds the price from before the first edit, and
			// double2 the new price, which is also written to the product.
			if (transaction.getId() == null) {
				transaction.setDouble1(currentCustomerProduct.getRentPrice());
			}
			transaction.setDouble2(getCorrectPrice(transaction.getDouble1(), Utils.getDouble(editRentalAmount.getText().toString())));
			currentCustomerProduct.setRentPrice(transaction.getDouble2());
		}
	}

	/**
	 * Returns null for a null edit, the stored price when the edit equals it rounded to the price
	 * decimals, and otherwise the edit. For example, a stored 12.504 with 2 decimals rounds to
	 * 12.50, so an entry of 12.5 returns 12.504.
	 */
	protected Double getCorrectPrice(Double price, Double editedPrice) {
		if (editedPrice == null) {
			return null;
		} else if (price != null
				&& Double.parseDouble(Utils.formatDouble(price.doubleValue(), RouteAssistantApp.getNoOfPriceDecimals())) == editedPrice) {
			return price;
		}
		return editedPrice;
	}

	/**
	 * Shows the insurance block only for a non-empty list and fills one row per insurance code.
	 * MMP and MLP show percentages and are editable unless their read-only module is present; MLP
	 * also needs the BUDGETPROTECTIONMLP module. GMP, GSP, GLP and GRP show prices and follow
	 * isInsuranceEditable. Any other non-empty code fills the image-care row with that code as its
	 * label, and the last such entry wins.
	 */
	protected void showAndPopulateInsuranceFields() {
        layoutProductInsuranceType.setVisibility(
                customerProdInsPList != null && !customerProdInsPList.isEmpty() ? View.VISIBLE : View.GONE);
		if (customerProdInsPList != null) {
			for (CustomerProdInsPDTO customerProdInsP : customerProdInsPList) {

				if (customerProdInsP.getInsuranceTypeCode().equals("MMP")) {
					layoutMaterialMaintenanceProtection.setVisibility(View.VISIBLE);
					mmpPrice = customerProdInsP.getPercentage();
					editMMP.setText(Utils.formatDouble(mmpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
					editMMP.setEnabled(!RouteAssistantApp.hasModule("INSURANCEMMPREADONLY"));

				} else if (RouteAssistantApp.hasModule("BUDGETPROTECTIONMLP") && customerProdInsP.getInsuranceTypeCode().equals("MLP")) {
					layoutMaterialLossProtection.setVisibility(View.VISIBLE);
					mlpPrice = customerProdInsP.getPercentage();
					editMLP.setText(Utils.formatDouble(mlpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
					editMLP.setEnabled(!RouteAssistantApp.hasModule("INSURANCEMLPREADONLY"));

				} else if (customerProdInsP.getInsuranceTypeCode().equals("GMP")) {
					layoutGarmentMaintenanceProtection.setVisibility(View.VISIBLE);
					gmpPrice = customerProdInsP.getPrice();
					editGMP.setText(Utils.formatDouble(gmpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
					editGMP.setEnabled(isInsuranceEditable);

				} else if (customerProdInsP.getInsuranceTypeCode().equals("GSP")) {
					layoutGarmentSetupProtection.setVisibility(View.VISIBLE);
					gspPrice = customerProdInsP.getPrice();
					editGSP.setText(Utils.formatDouble(gspPrice, RouteAssistantApp.getNoOfPriceDecimals()));
					editGSP.setEnabled(isInsuranceEditable);

				} else if (customerProdInsP.getInsuranceTypeCode().equals("GLP")) {
					layoutGarmentLossProtection.setVisibility(View.VISIBLE);
					glpPrice = customerProdInsP.getPrice();
					editGLP.setText(Utils.formatDouble(glpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
					editGLP.setEnabled(isInsuranceEditable);

				} else if (customerProdInsP.getInsuranceTypeCode().equals("GRP")) {
					layoutGarmentRepairProtection.setVisibility(View.VISIBLE);
					grpPrice = customerProdInsP.getPrice();
					editGRP.setText(Utils.formatDouble(grpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
					editGRP.setEnabled(isInsuranceEditable);

                } else {
                    if (customerProdInsP.getInsuranceTypeCode() != null && !customerProdInsP.getInsuranceTypeCode().isEmpty()) {
                        layoutImageCareInsurance.setVisibility(View.VISIBLE);
                        imageCarePrice = customerProdInsP.getPrice();
                        txtImageCareInsuranceType.setText(customerProdInsP.getInsuranceTypeCode());
                        editImageCareIns.setText(Utils.formatDouble(imageCarePrice, RouteAssistantApp.getNoOfPriceDecimals()));
                        editImageCareIns.setEnabled(isInsuranceEditable);
                    }
				}
			}
		}
		// The original labels are written after the loop so they use the values just captured.
		refreshInsuranceFieldsData();
	}

	/**
	 * Binds the insurance views and loads the product's insurance entries; called from
	 * initViewAndData before the listeners are attached.
	 */
	protected void initInsuranceFields() {
		layoutProductInsuranceType = (LinearLayout) findViewById(R.id.layoutProductInsuranceType);
		layoutMaterialMaintenanceProtection = (LinearLayout) findViewById(R.id.layoutMaterialMaintenanceProtection);
		layoutGarmentSetupProtection = (LinearLayout) findViewById(R.id.layoutGarmentSetupProtection);
		layoutGarmentMaintenanceProtection = (LinearLayout) findViewById(R.id.layoutGarmentMaintenanceProtection);
		layoutGarmentLossProtection = (LinearLayout) findViewById(R.id.layoutGarmentLossProtection);
		layoutGarmentRepairProtection = (LinearLayout) findViewById(R.id.layoutGarmentRepairProtection);
        layoutImageCareInsurance = (LinearLayout) findViewById(R.id.layoutImageCareInsurance);
		layoutMaterialLossProtection = (LinearLayout) findViewById(R.id.layoutMaterialLossProtection);

		editMMP = (EditText) findViewById(R.id.editMMP);
		editMMP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		editGSP = (EditText) findViewById(R.id.editGSP);
		editGSP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		editGMP = (EditText) findViewById(R.id.editGMP);
		editGMP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		editGLP = (EditText) findViewById(R.id.editGLP);
		editGLP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		editGRP = (EditText) findViewById(R.id.editGRP);
		editGRP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		editImageCareIns = (EditText) findViewById(R.id.editImageCareIns);
		editImageCareIns.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		editMLP = (EditText) findViewById(R.id.editMLP);
		editMLP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

		txtOriginalMMP = (TextView) findViewById(R.id.txtOriginalMMP);
		txtOriginalGSP = (TextView) findViewById(R.id.txtOriginalGSP);
		txtOriginalGMP = (TextView) findViewById(R.id.txtOriginalGMP);
		txtOriginalGLP = (TextView) findViewById(R.id.txtOriginalGLP);
		txtOriginalGRP = (TextView) findViewById(R.id.txtOriginalGRP);
		txtOriginalImageCreIns = (TextView) findViewById(R.id.txtOriginalImageCreIns);
		txtImageCareInsuranceType = (TextView) findViewById(R.id.txtImageCareInsuranceType);
		txtOriginalMLP = (TextView) findViewById(R.id.txtOriginalMLP);

        customerProdInsPList = DatabaseHelper.getInstance().getCustomerProdInsPDBManager().getCustProdInsPList();
	}

	/**
	 * Strikes through every original insurance label and writes its captured value, MMP and MLP
	 * with a percent prefix and the others with a dollar prefix. Values stay 0 for codes this
	 * product does not have.
	 */
	protected void refreshInsuranceFieldsData() {

		txtOriginalMMP.setPaintFlags(txtOriginalGSP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalGSP.setPaintFlags(txtOriginalGSP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalGMP.setPaintFlags(txtOriginalGMP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalGLP.setPaintFlags(txtOriginalGLP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalGRP.setPaintFlags(txtOriginalGRP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalImageCreIns.setPaintFlags(txtOriginalGRP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalMLP.setPaintFlags(txtOriginalGSP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		txtOriginalMMP.setText("% " + Utils.formatDouble(mmpPrice, RouteAssistantApp.getNoOfPriceDecimals()));

		txtOriginalGSP.setText("$ " + Utils.formatDouble(gspPrice, RouteAssistantApp.getNoOfPriceDecimals()));

		txtOriginalGMP.setText("$ " + Utils.formatDouble(gmpPrice, RouteAssistantApp.getNoOfPriceDecimals()));

		txtOriginalGLP.setText("$ " + Utils.formatDouble(glpPrice, RouteAssistantApp.getNoOfPriceDecimals()));

		txtOriginalGRP.setText("$ " + Utils.formatDouble(grpPrice, RouteAssistantApp.getNoOfPriceDecimals()));

        // ImageCare Insurance
		txtOriginalImageCreIns.setText("$ " + Utils.formatDouble(imageCarePrice, RouteAssistantApp.getNoOfPriceDecimals()));

		txtOriginalMLP.setText("% " + Utils.formatDouble(mlpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
	}

	/**
	 * Each insurance field shows its original label when the entry differs from the captured value
	 * rounded to the price decimals, and refreshes the menu.
	 */
	protected void initInsuranceListeners() {
		editMMP.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double mmp = Utils.getDouble(editMMP.getText().toString());
				txtOriginalMMP.setVisibility((mmp != Double.valueOf(Utils.formatDouble(mmpPrice, RouteAssistantApp.getNoOfPriceDecimals())))
						? View.VISIBLE : View.INVISIBLE);
				invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editGSP.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double gsp = Utils.getDouble(editGSP.getText().toString());
				txtOriginalGSP.setVisibility((gsp != Double.valueOf(Utils.formatDouble(gspPrice, RouteAssistantApp.getNoOfPriceDecimals())))
						? View.VISIBLE : View.INVISIBLE);
				invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editGMP.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double gmp = Utils.getDouble(editGMP.getText().toString());
				txtOriginalGMP.setVisibility((gmp != Double.valueOf(Utils.formatDouble(gmpPrice, RouteAssistantApp.getNoOfPriceDecimals())))
						? View.VISIBLE : View.INVISIBLE);
				invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editGLP.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double glp = Utils.getDouble(editGLP.getText().toString());
				txtOriginalGLP.setVisibility((glp != Double.valueOf(Utils.formatDouble(glpPrice, RouteAssistantApp.getNoOfPriceDecimals())))
						? View.VISIBLE : View.INVISIBLE);
				invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editGRP.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double grp = Utils.getDouble(editGRP.getText().toString());
				txtOriginalGRP.setVisibility((grp != Double.valueOf(Utils.formatDouble(grpPrice, RouteAssistantApp.getNoOfPriceDecimals())))
						? View.VISIBLE : View.INVISIBLE);
				invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

        editImageCareIns.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double imageCareIns = Utils.getDouble(editImageCareIns.getText().toString());
                txtOriginalImageCreIns
                        .setVisibility((imageCareIns != Double.valueOf(Utils.formatDouble(imageCarePrice,
                                RouteAssistantApp.getNoOfPriceDecimals()))) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This field refreshes the menu after the edit is applied rather than during
                // onTextChanged.
                invalidateOptionsMenu();
            }
        });

		editMLP.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double mlp = Utils.getDouble(editMLP.getText().toString());
				txtOriginalMLP.setVisibility((mlp != Double.valueOf(Utils.formatDouble(mlpPrice, RouteAssistantApp.getNoOfPriceDecimals())))
						? View.VISIBLE : View.INVISIBLE);
				invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Copies each insurance entry into the transaction as an old/new pair and writes the new value
	 * back to the entry, which is then persisted. MMP, GSP and image care share
	 * string2/double11/double12, and MLP and GMP share string3/double13/double14, so when two
	 * codes sharing slots both exist, the later entry in the list wins. MMP and MLP take the old
	 * value from the entry's percentage; the others take it from the captured price fields.
	 */
	protected void populateInsuranceType(TransactionDTO transaction) {
		if (customerProdInsPList != null) {
			for (CustomerProdInsPDTO customerProdInsP : customerProdInsPList) {
				if (customerProdInsP.getInsuranceTypeCode().equals("MMP")) {
					transaction.setString2(customerProdInsP.getInsuranceTypeCode());
					transaction.setDouble11(customerProdInsP.getPercentage());
					transaction.setDouble12(Utils.getDouble(editMMP.getText().toString()));
					// The entry now holds the edited value, so later calls to isInsuranceModified
					// compare against it.
					customerProdInsP.setPercentage(transaction.getDouble12());

				} else if (customerProdInsP.getInsuranceTypeCode().equals("MLP")) {
					transaction.setString3(customerProdInsP.getInsuranceTypeCode());
					transaction.setDouble13(customerProdInsP.getPercentage());
					transaction.setDouble14(Utils.getDouble(editMLP.getText().toString()));
					customerProdInsP.setPercentage(transaction.getDouble14());

				} else if (customerProdInsP.getInsuranceTypeCode().equals("GSP")) {
					transaction.setString2(customerProdInsP.getInsuranceTypeCode());
					transaction.setDouble11(gspPrice);
					transaction.setDouble12(Utils.getDouble(editGSP.getText().toString()));
					customerProdInsP.setPrice(transaction.getDouble12());

                } else if (customerProdInsP.getInsuranceTypeCode().equals("GMP")) {
                    transaction.setString3(customerProdInsP.getInsuranceTypeCode());
                    transaction.setDouble13(gmpPrice);
                    transaction.setDouble14(Utils.getDouble(editGMP.getText().toString()));
					customerProdInsP.setPrice(transaction.getDouble14());

				} else if (customerProdInsP.getInsuranceTypeCode().equals("GLP")) {
					transaction.setString4(customerProdInsP.getInsuranceTypeCode());
					transaction.setDouble15(glpPrice);
					transaction.setDouble16(Utils.getDouble(editGLP.getText().toString()));
					customerProdInsP.setPrice(transaction.getDouble16());

				} else if (customerProdInsP.getInsuranceTypeCode().equals("GRP")) {
					transaction.setString5(customerProdInsP.getInsuranceTypeCode());
					transaction.setDouble17(grpPrice);
					transaction.setDouble18(Utils.getDouble(editGRP.getText().toString()));
					customerProdInsP.setPrice(transaction.getDouble18());

                } else {
                    if (customerProdInsP.getInsuranceTypeCode() != null && !customerProdInsP.getInsuranceTypeCode().isEmpty()) {
                        transaction.setString2(customerProdInsP.getInsuranceTypeCode());
                        transaction.setDouble11(imageCarePrice);
                        transaction.setDouble12(Utils.getDouble(editImageCareIns.getText().toString()));
                        customerProdInsP.setPrice(transaction.getDouble12());
                    }
				}
				// Every entry is written back, including one whose code matched no branch and was
				// left unchanged.
				DatabaseHelper.getInstance().getCustomerProdInsPDBManager().update(customerProdInsP);
			}
		}
	}

	/**
	 * Returns true as soon as one insurance field's text differs from the stored value formatted
	 * to the price decimals. The comparison is textual: with 2 decimals, a stored 3.5 formats as
	 * "3.50", so typing "3.5" counts as changed.
	 */
	protected boolean isInsuranceModified() {
		if (customerProdInsPList != null) {
			boolean isDifferent = false;
			for (CustomerProdInsPDTO customerProdInsP : customerProdInsPList) {
				if (customerProdInsP.getInsuranceTypeCode().equals("MMP")) {
					isDifferent = !editMMP.getText().toString().equals(Utils.formatDouble(customerProdInsP.getPercentage(), RouteAssistantApp.getNoOfPriceDecimals()));
				} else if (customerProdInsP.getInsuranceTypeCode().equals("MLP")) {
					isDifferent = !editMLP.getText().toString().equals(Utils.formatDouble(customerProdInsP.getPercentage(), RouteAssistantApp.getNoOfPriceDecimals()));

				} else if (customerProdInsP.getInsuranceTypeCode().equals("GMP")) {
					isDifferent = !editGMP.getText().toString().equals(Utils.formatDouble(customerProdInsP.getPrice(), RouteAssistantApp.getNoOfPriceDecimals()));

				} else if (customerProdInsP.getInsuranceTypeCode().equals("GSP")) {
					isDifferent = !editGSP.getText().toString().equals(Utils.formatDouble(customerProdInsP.getPrice(), RouteAssistantApp.getNoOfPriceDecimals()));

				} else if (customerProdInsP.getInsuranceTypeCode().equals("GLP")) {
					isDifferent = !editGLP.getText().toString().equals(Utils.formatDouble(customerProdInsP.getPrice(), RouteAssistantApp.getNoOfPriceDecimals()));

				} else if (customerProdInsP.getInsuranceTypeCode().equals("GRP")) {
					isDifferent = !editGRP.getText().toString().equals(Utils.formatDouble(customerProdInsP.getPrice(), RouteAssistantApp.getNoOfPriceDecimals()));

                } else {
                    if (customerProdInsP.getInsuranceTypeCode() != null && !customerProdInsP.getInsuranceTypeCode().isEmpty()) {
                        isDifferent = !editImageCareIns.getText().toString().equals(Utils.formatDouble(customerProdInsP.getPrice(),
                                RouteAssistantApp.getNoOfPriceDecimals()));
                    }
				}

				if (isDifferent) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fills the struck-through original labels. With a pending transaction, they come from its
	 * stored values: rent from double2, replacement from double3, SRC from double7, minimum usage
	 * from double5, wash from double9, and double1 as sale for SAL or as wash for BM4W. Without
	 * one, they come from the product, with the selected frequency's rent taking precedence.
	 * Missing values show as 0.
	 */
	protected void populateOriginalValues() {
		txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalSrc.setPaintFlags(txtOriginalSrc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalWash.setPaintFlags(txtOriginalWash.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalMinUsage.setPaintFlags(txtOriginalMinUsage.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalSale.setPaintFlags(txtOriginalSale.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		if (currentTransactionForCustomerProduct != null) {
			// a different frequency than the one of the pending transaction shows the frequency's own rent price
			if (currentDeliveryFrequency != null
					&& currentTransactionForCustomerProduct.getLong4().longValue() != currentDeliveryFrequency.getDeliveryFrequency()) {
				txtOriginalRental.setText("$ " + Utils.formatDouble(currentDeliveryFrequency.getRentPrice() != null
						? currentDeliveryFrequency.getRentPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
			} else {
				txtOriginalRental.setText("$ " + Utils.formatDouble(currentTransactionForCustomerProduct.getDouble2() != null
						? currentTransactionForCustomerProduct.getDouble2() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
			}
			txtOriginalReplacement.setText("$ " + Utils.formatDouble(currentTransactionForCustomerProduct.getDouble3() != null
					? currentTransactionForCustomerProduct.getDouble3() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
			txtOriginalSrc.setText(Utils.formatDouble(currentTransactionForCustomerProduct.getDouble7() != null
					? currentTransactionForCustomerProduct.getDouble7() : 0.0, 2) + "%");
			// Minimum usage prints the raw double without rounding to the price decimals.
			txtOriginalMinUsage.setText(currentTransactionForCustomerProduct.getDouble5() != null
					? currentTransactionForCustomerProduct.getDouble5() + "%" : "0.0%");
			txtOriginalWash.setText("$ " + Utils.formatDouble(currentTransactionForCustomerProduct.getDouble9() != null
					? currentTransactionForCustomerProduct.getDouble9() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
			if (currentTransactionForCustomerProduct.getCustomerProductDTO().getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
				txtOriginalSale.setText("$ " + Utils.formatDouble(currentTransactionForCustomerProduct.getDouble1() != null
						? currentTransactionForCustomerProduct.getDouble1() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
			}
			if (currentTransactionForCustomerProduct.getCustomerProductDTO().getBillingScreenId() == BillingScreenDefinitionEnum.BM4W.getScreenId()) {
				txtOriginalWash.setText("$ " + Utils.formatDouble(currentTransactionForCustomerProduct.getDouble1() != null
						? currentTransactionForCustomerProduct.getDouble1() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
			}
		} else {
			if (currentDeliveryFrequency != null) {
				txtOriginalRental.setText("$ " + Utils.formatDouble(currentDeliveryFrequency.getRentPrice() != null
						? currentDeliveryFrequency.getRentPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
			} else {
				txtOriginalRental.setText("$ " + Utils.formatDouble(currentCustomerProduct.getRentPrice() != null
						? currentCustomerProduct.getRentPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
			}
			txtOriginalReplacement.setText("$ " + Utils.formatDouble(currentCustomerProduct.getReplacementPrice() != null
					? currentCustomerProduct.getReplacementPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
			txtOriginalMinUsage.setText(currentCustomerProduct.getMinimumTurnAround() + "%");
			txtOriginalSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc() != null
					? currentCustomerProduct.getSysReplPerc() : 0.0, 2) + "%");
			txtOriginalWash.setText("$ " + Utils.formatDouble(currentCustomerProduct.getWashPrice() != null
					? currentCustomerProduct.getWashPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
			txtOriginalSale.setText("$ " + Utils.formatDouble(currentCustomerProduct.getSalesPrice() != null
					? currentCustomerProduct.getSalesPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
		}
	}

    /**
     * A product with plpc id -1 shows its own active date. A pending transaction then overrides
     * the date label with its longDate1 and fills the comment. Only the label changes; startDate
     * keeps its value.
     */
    public void setStartDateAndComment() {
        if (currentCustomerProduct.getPlpc_id() == -1) {
            txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(getApplicationContext(),
                    ABSDateUtils.fromLongToLocalDate(currentCustomerProduct.getDateActive()).atStartOfDay(), false));
        }
        if (currentTransactionForCustomerProduct != null) {
            editBillingComment.setText(currentTransactionForCustomerProduct.getString1());
            txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(getApplicationContext(),
                    ABSDateUtils.fromLongToLocalDate(currentTransactionForCustomerProduct.getLongDate1().longValue()).atStartOfDay(), false));
        }
    }

    /**
     * The date the billing save writes as longDate1 and as the product's active date.
     */
    public LocalDate getStartDate() {
        return startDate;
	}

    /**
     * Hook for subclasses to add screen-specific values before the save. The returned transaction
     * is the one written, and the default returns its input unchanged.
     */
    protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO transDTO){
        return transDTO;
	}
}
