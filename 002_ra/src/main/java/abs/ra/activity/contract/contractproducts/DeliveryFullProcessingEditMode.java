/*
 * Drives the edit-mode delivery panel of an Android activity for one consumption point product.
 * initViewAndData loads the current customer, customer product, consumption point product, its
 * per-day delivery rows and its existing transactions through DatabaseHelper, and binds the views.
 * It must run before refreshData and initListeners, because both use those views and that data.
 * refreshData fills the panel from the stored product and then lets saved transactions override
 * it. The panel's state lives in deliveryDayData (days 1 to 7), startDate,
 * selectedDeliveryFrequency, selectedDeliveryReturnId and contractId. addNewModifyTransaction and
 * quitDeliveryConsPointProduct turn that state into TransactionDTO rows and per-day delivery rows.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.beans.DeliveryDayData;
import abs.ra.activity.contract.beans.DeliveryScreenDefinitionEnum;
import abs.ra.activity.contract.beans.ReturnSchedulesEnum;
import abs.ra.activity.contract.processes.QMGMaximumCheckProcess;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumpPointProdDelDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.DatePickerFragment;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.UIContractFactory;
import abs.ra.util.Utils;

import android.app.Activity;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;

import java.util.List;

/**
 * Holds one panel's view references and edit state; every DB access goes through the
 * DatabaseHelper singleton, and the current ids, route and stop come from RouteAssistantApp.
 */
public class DeliveryFullProcessingEditMode {
    // @formatter:off
    public static final int STRAIGHT_EVEN_EXCHANGE = 1;
    /**
     * Delivery type codes compared with currentDeliveryType: DELAYED_EXCHANGE and GARMENTS get the
     * checkbox-style day line and a return schedule, while STRAIGHT_EVEN_EXCHANGE,
     * STANDARD_QUANTITIES and SALES get the frequency selector.
     */
    public static final int DELAYED_EXCHANGE = 2;
    public static final int STANDARD_QUANTITIES =3;
    public static final int SALES = 4;
    public static final int GARMENTS = 5;

    /**
     * Loaded once in initViewAndData for the customer's contract QM group and the contract
     * product, then handed to every QMGMaximumCheckProcess built in isMaxContractQtyExceeded.
     */
    protected RSContractProdQMGLDTO currentCustomerProdQMGLimit;
    /**
     * Counts the max checks that reported an excess; clearFocusOnTextFields sets it back to 0.
     */
    protected int noOfMaxExceeded;

    /**
     * Starts as tomorrow and can be replaced by a picked date later than today or by a
     * transaction's longDate1. It is reset to tomorrow on any day change and becomes longDate1 of
     * created and updated transactions.
     */
    private LocalDate startDate;

    // @formatter:on

    private LinearLayout layoutDeliveryDays, layoutDelivery, layoutDeliveryStartDate, layoutCirculatingInvDel,
            layoutDeliveryReturn, layoutDeliveryFrequency;

    private ImageButton btnSelectDate;
    private TextView txtDeliveryStartDate, txtOriginalCircInv, txtOriginalBillingQty, txtDeliveryScreenDescription;
    private EditText editCirculatingInvDel, editBillingQtyDel, editDeliveryRemark;
    private Spinner spinnerDeliveryReturn, spinnerDeliveryFrequency;
    /**
     * Keyed by day id 1 to 7 once populateDeliveryDayButtons has run; getBillingQty and
     * isThereAtLeastOneDeliveryDayChanged walk keys 1..size(), so they rely on these contiguous
     * keys.
     */
    private SparseArray<DeliveryDayData> deliveryDayData = new SparseArray<>();
    private ArrayAdapter<ReturnSchedulesEnum> adapterReturn;
    private ArrayAdapter<DeliveryFrequencyDTO> adapterFrequency;
    private DatePickerFragment datePickerFragment;
    private Activity currentActivity;
    private EditText txtDeliveryComment;
    private ConsumpPointProdDTO consumpPointProdDTO;
    private CustomerProductDTO customerProductDTO;
    private List<ConsumpPointProdDelDTO> consumpPointProdDelDTOS;
    private List<TransactionDTO> consumpPointProdTrans;
    /**
     * Stays 0 until populateFrequencyTextView or the frequency spinner listener sets it;
     * isAnyFieldModified compares it with the product's delivery frequency, and
     * createConsumpPointProdDelIfNotExists stores 0 as 1.
     */
    private int selectedDeliveryFrequency;
    private CustomerDTO currentCustomer;
    private DepartmentDTO departmentDTO;
    private TextView txtDeliveryFrequency;
    private List<DeliveryFrequencyDTO> deliveryFrequencyList;
    /**
     * Set only by the return spinner listener and null until that listener fires; written to
     * long15 for delayed-exchange and garment transactions.
     */
    private Long selectedDeliveryReturnId;

    /**
     * Taken from long1 of a type-505 transaction, or -1 when that long1 is null. It stays 0 when
     * no such transaction was loaded, and it is used as long1 for new 505 transactions when
     * plpc_id is -1.
     */
    private long contractId;

    /**
     * billingScreenFrequency is read only when the customer product uses the BM1F billing screen.
     */
    private int currentDeliveryType, billingScreenFrequency;

    /**
     * Only stores its arguments; no view lookup or DB access happens until initViewAndData.
     */
    public DeliveryFullProcessingEditMode(Activity activity, int currentDeliveryType, int billingScreenFrequency) {
        currentActivity = activity;
        this.currentDeliveryType = currentDeliveryType;
        this.billingScreenFrequency = billingScreenFrequency;
    }

    public void initViewAndData() {
    	currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
    	customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr().queryForId(RouteAssistantApp.getCurrentCustomerProductId());
        consumpPointProdDTO = DatabaseHelper.getInstance().getConsumpPointProdDBManager().queryForId(RouteAssistantApp.getCurrentConsumpPointProductId());
        consumpPointProdDelDTOS = DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().getConsumpPointProdDelList();
        // The consumption point is refreshed before the next line reads its department, and the
        // department is refreshed afterwards, so the service days used for the day line come from
        // loaded rows.
        DatabaseHelper.getInstance().getConsumptionPointDBManager().refresh(consumpPointProdDTO.getConsumptionPoint());
        departmentDTO = consumpPointProdDTO.getConsumptionPoint().getDepartment();
        // The limit is looked up by the customer's contract QM group id and the customer product's
        // contract product id.
        currentCustomerProdQMGLimit = DatabaseHelper.getInstance().getRSContractProdQmglDBManager().retrieveContractProdQMGroupLimit(currentCustomer.getContractQMGroupId(), customerProductDTO.getContractProductId());

        DatabaseHelper.getInstance().getDepartmentDBMgr().refresh(departmentDTO);

        // Created here rather than in initListeners, because initListeners attaches its date
        // callback to this instance.
        datePickerFragment = new DatePickerFragment();

        layoutDeliveryDays = (LinearLayout) currentActivity.findViewById(R.id.layoutDeliveryDays);

        layoutDelivery = (LinearLayout) currentActivity.findViewById(R.id.layoutDelivery);
        txtDeliveryScreenDescription = (TextView) currentActivity.findViewById(R.id.txtDeliveryScreenDescription);


        layoutDeliveryStartDate = (LinearLayout) currentActivity.findViewById(R.id.layoutDeliveryStartDate);

        txtDeliveryComment = (EditText) currentActivity.findViewById(R.id.editDeliveryRemark);

        btnSelectDate = (ImageButton) currentActivity.findViewById(R.id.btnSelectDate);

        txtDeliveryStartDate = (TextView) currentActivity.findViewById(R.id.txtDeliveryStartDate);

        editCirculatingInvDel = (EditText) currentActivity.findViewById(R.id.editCirculatingInvDel);

        layoutCirculatingInvDel = (LinearLayout) currentActivity.findViewById(R.id.layoutCirculatingInvDel);

        txtOriginalCircInv = (TextView) currentActivity.findViewById(R.id.txtOriginalCircInv);

        editBillingQtyDel = (EditText) currentActivity.findViewById(R.id.editBillingQtyDel);

        txtOriginalBillingQty = (TextView) currentActivity.findViewById(R.id.txtOriginalBillingQty);

        editDeliveryRemark = (EditText) currentActivity.findViewById(R.id.editDeliveryRemark);

        spinnerDeliveryFrequency = (Spinner) currentActivity.findViewById(R.id.spinnerDeliveryFrequency);

        txtDeliveryFrequency = (TextView) currentActivity.findViewById(R.id.txtDeliveryFrequency);

        layoutDeliveryReturn = (LinearLayout) currentActivity.findViewById(R.id.layoutDeliveryReturn);

        spinnerDeliveryReturn = (Spinner) currentActivity.findViewById(R.id.spinnerDeliveryReturn);

        layoutDeliveryFrequency = (LinearLayout) currentActivity.findViewById(R.id.layoutDeliveryFrequency);

       

        // Kept in a field so refreshData, refreshBillingQty and refreshCirculatingInv can overlay
        // the same saved values later.
        consumpPointProdTrans = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForConsPointProduct(consumpPointProdDTO.getId());


        // Must come before checkProdDelButtons, which calls get(dayId).setValues(...) on the
        // entries created here.
        populateDeliveryDayButtons();

        // The checkbox-style types mark each existing delivery day as 1; the other types load the
        // stored quantity.
        checkProdDelButtons(currentDeliveryType == DELAYED_EXCHANGE || currentDeliveryType == GARMENTS);

        // Builds a first day line from the department's service days; updateValuesFromTransaction
        // rebuilds it after saved values are applied.
        createDayLine(departmentDTO.getServiceDays(), currentDeliveryType == DELAYED_EXCHANGE || currentDeliveryType == GARMENTS);

        // Defaults the start date to tomorrow, the earliest date onDatePicked accepts.
        startDate = ABSDateUtils.getLocalDate().plusDays(1);
        txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(currentActivity, startDate.atStartOfDay(), false));

    }

    /**
     * Seeds both values of each day from the product's delivery rows, skipping rows whose
     * frequency differs from the product's. For example, a row for day 3 with quantity 4 gives day
     * 3 the values 4 and 4, or 1 and 1 when isChecked is true.
     */
    private void checkProdDelButtons(boolean isChecked) {
        for (ConsumpPointProdDelDTO consumpPointProdDel : consumpPointProdDelDTOS) {
            if (consumpPointProdDel.getDeliveryFreq() != consumpPointProdDTO.getDeliveryFreq()) {
                continue;
            }

            if (isChecked) {
                deliveryDayData.get((int) consumpPointProdDel.getDayId()).setValues(1, 1);
            } else {
                deliveryDayData.get((int) consumpPointProdDel.getDayId()).setValues(consumpPointProdDel.getQuantity(), consumpPointProdDel.getQuantity());
            }
        }
    }

    /**
     * The order matters: sections are shown and adapters built first, then fields take the stored
     * product values, and only then do transactions override them. updateValuesFromTransaction
     * needs adapterReturn and deliveryFrequencyList already set.
     */
    public void refreshData() {
    	
        showRequiredFields();
        setDeliveryScreenDescription();

        if (currentDeliveryType == DELAYED_EXCHANGE || currentDeliveryType == GARMENTS) {
            adapterReturn = new ArrayAdapter<ReturnSchedulesEnum>(currentActivity,
                    android.R.layout.simple_spinner_dropdown_item, ReturnSchedulesEnum.values());
            spinnerDeliveryReturn.setAdapter(adapterReturn);
            // Picks the customer product's own schedule before any saved transaction can move the
            // selection.
            selectDefaultReturnSchedule();
        }

        if (currentDeliveryType == STRAIGHT_EVEN_EXCHANGE || currentDeliveryType == STANDARD_QUANTITIES
                || currentDeliveryType == SALES) {
            populateDeliveryFrequency();
        }

        // These write the stored values first so that updateValuesFromTransaction can replace them
        // with values from saved transactions.
        updateCircInventory();
        updateBillingQty();
        updateValuesFromTransaction();
       

    }

    /**
     * For the BM1F screen the frequency passed to the constructor is shown as fixed text and
     * deliveryFrequencyList stays null. Otherwise the list comes from the DB, filtered by the
     * customer's minimum frequency and the consumption point.
     */
    private void populateDeliveryFrequency() {
          if(customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1F.getScreenId()) {
            // then we set the frequency based on the one selected from the card
            populateFrequencyTextView(new DeliveryFrequencyDTO(billingScreenFrequency));
        }
          // if it is anything else, select based on customer record
          else {
             
        deliveryFrequencyList = DatabaseHelper.getInstance().getDeliveryFrequencyDBManager()
                .getDeliveryFrequency(currentCustomer.getMinDeliveryFrequency(),
                		true, consumpPointProdDTO.getConsumptionPoint().getId(), -1L);

        if (currentDeliveryType == SALES
            ) {
            // SALES gets an extra choice with frequency -1; a single DB result therefore still
            // yields two entries and a spinner.
            deliveryFrequencyList.add(new DeliveryFrequencyDTO(-1));
        }

        // With one choice nothing can be picked, so it is shown as text. With several, the spinner
        // preselects the product's current frequency, falling back to position 0, and
        // selectedDeliveryFrequency is then set by the spinner listener.
        if (deliveryFrequencyList.size() == 1) {
            populateFrequencyTextView(deliveryFrequencyList.get(0));
        } else {
            adapterFrequency = new ArrayAdapter<DeliveryFrequencyDTO>(currentActivity,
                    android.R.layout.simple_spinner_dropdown_item, deliveryFrequencyList);
            spinnerDeliveryFrequency.setAdapter(adapterFrequency);
            spinnerDeliveryFrequency.setSelection(getArrayAdapterObjectPosition(consumpPointProdDTO.getDeliveryFreq()));
          }
        }
    }


    /**
     * Besides the spinner listener, this is the only place that sets selectedDeliveryFrequency.
     */
    private void populateFrequencyTextView(DeliveryFrequencyDTO delf) {
        spinnerDeliveryFrequency.setVisibility(View.GONE);
        txtDeliveryFrequency.setVisibility(View.VISIBLE);

        txtDeliveryFrequency.setText(DeliveryFrequencyDTO.getDescription(delf.getDelf()));
        selectedDeliveryFrequency = delf.getDelf();
    }

    /**
     * Shows the description of the matching DeliveryScreenDefinitionEnum; an unknown type leaves
     * the text unchanged.
     */
    private void setDeliveryScreenDescription() {
       
        switch (currentDeliveryType) {
        
        case STRAIGHT_EVEN_EXCHANGE:
            txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.SER.getDescription());
            break;

        case DELAYED_EXCHANGE:
            txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.DEX.getDescription());
            break;

        case STANDARD_QUANTITIES:
            txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.STO.getDescription());
            break;

        case SALES:
            txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.SAL.getDescription());
            break;

        case GARMENTS:
            txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.GARM.getDescription());
            break;
       
         

        default:
            break;
        }

        
    }

    /**
     * Needs initViewAndData first: every view used here, and datePickerFragment, is assigned
     * there.
     */
    public void initListeners() {

        btnSelectDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                datePickerFragment.show(currentActivity.getFragmentManager(), "datePicker");
                // Asks the activity to rebuild its options menu, as the text watchers and
                // onDatePicked also do after a change.
                currentActivity.invalidateOptionsMenu();

            }
        });

        // Routes picked dates to onDatePicked, which validates them before storing startDate.
        datePickerFragment.setDatePickerListener(DeliveryFullProcessingEditMode.this
                ::onDatePicked);

        spinnerDeliveryReturn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ReturnSchedulesEnum returnSchd = (ReturnSchedulesEnum) spinnerDeliveryReturn
                        .getItemAtPosition(position);
                // Keeps the picked schedule's id for long15 of the transactions written later.
                selectedDeliveryReturnId = returnSchd.getReturnScheduleID();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        spinnerDeliveryFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DeliveryFrequencyDTO deliveryFrequencyDTO = (DeliveryFrequencyDTO) spinnerDeliveryFrequency
                        .getItemAtPosition(position);

                // Mirrors the spinner choice into selectedDeliveryFrequency, which
                // isAnyFieldModified and the transaction builders read.
                selectedDeliveryFrequency = deliveryFrequencyDTO.getDelf();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        editCirculatingInvDel.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The struck-through original shows only while the entry differs from the stored
                // value: with a stored 10, typing 12 shows it and typing 10 again hides it.
                double newValue = Utils.getDouble(editCirculatingInvDel.getText().toString());
                txtOriginalCircInv.setVisibility(newValue != consumpPointProdDTO.getCircInventory() ? View.VISIBLE
                        : View.GONE);
                currentActivity.invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editBillingQtyDel.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same show-when-different rule, applied to the billing quantity.
                double newValue = Utils.getDouble(editBillingQtyDel.getText().toString());
                txtOriginalBillingQty
                        .setVisibility(newValue != consumpPointProdDTO.getBillingQty() ? View.VISIBLE : View.GONE);
                currentActivity.invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // column 1: billing quantity
        editBillingQtyDel.setOnFocusChangeListener((v, hasFocus) -> {
            // Checked only when focus leaves the field, the customer has a contract QM group id
            // above 0 and the value differs from the stored one. Column code 1 marks billing
            // quantity, and an excess puts the saved value back.
            int billingQtyText = Utils.getInteger(editBillingQtyDel.getText().toString());
            if (!hasFocus && currentCustomer.getContractQMGroupId() > 0
                    && (billingQtyText != consumpPointProdDTO.getBillingQty())) {
                if (isMaxContractQtyExceeded(billingQtyText, 1)) {
                    refreshBillingQty();
                }
            }
        });

        // column 2: circulating inventory
        editCirculatingInvDel.setOnFocusChangeListener((v, hasFocus) -> {
            // Same rule for circulating inventory with column code 2; an excess restores the value
            // through refreshCirculatingInv.
            int circulatinInvText = Utils.getInteger(editCirculatingInvDel.getText().toString());
            if (!hasFocus && currentCustomer.getContractQMGroupId() > 0
                    && (circulatinInvText != consumpPointProdDTO.getCircInventory())) {
                if (isMaxContractQtyExceeded(circulatinInvText, 2)) {
                    refreshCirculatingInv();
                }
            }
        });

    }

    private void onDatePicked(int year, int month, int day) {
        // LocalDate.of takes months 1 to 12 and throws on values outside that range.
        LocalDate date = LocalDate.of(year, month, day);
        // LocalDate.compareTo is positive only for a later date, so today is rejected: with today
        // the 10th, picking the 10th shows the toast and picking the 11th is accepted.
        if (date.compareTo(ABSDateUtils.getLocalDate()) >= 1) {
            txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(currentActivity, date.atStartOfDay(), false));
            startDate = date;
        } else {
            CustomToast.showLong(currentActivity, currentActivity.getResources().getString(R.string.msgDateHigher) + " "
                    + ABSDateUtils.formatDateUsingDeviceSettings(currentActivity, ABSDateUtils.getLocalDate().atStartOfDay(), false));
        }

        // Runs for both accepted and rejected dates.
        currentActivity.invalidateOptionsMenu();

    }

    /**
     * Only makes sections visible, apart from circulating inventory, which is hidden for BM1M and
     * SAL.
     */
    public void showRequiredFields() {
      
        layoutDelivery.setVisibility(View.VISIBLE);

        // common fields for all delivery screens
        layoutDeliveryStartDate.setVisibility(View.VISIBLE);
        txtDeliveryComment.setVisibility(View.VISIBLE);

        if (currentDeliveryType == DELAYED_EXCHANGE || currentDeliveryType == GARMENTS) {
            layoutDeliveryReturn.setVisibility(View.VISIBLE);
        }

        if (currentDeliveryType == STRAIGHT_EVEN_EXCHANGE || currentDeliveryType == STANDARD_QUANTITIES
                || currentDeliveryType == SALES) {
            layoutDeliveryFrequency.setVisibility(View.VISIBLE);
        }

        // Matches the transaction builders, which skip the circulating inventory fields (long10
        // and long11) for these two screens.
        if (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1M.getScreenId()
                || customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
            layoutCirculatingInvDel.setVisibility(View.GONE);
        }

         // The original values are struck through; the text watchers show them only beside a
         // changed entry.
         txtOriginalCircInv.setPaintFlags(txtOriginalCircInv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        txtOriginalBillingQty.setPaintFlags(txtOriginalBillingQty.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

    }

    /**
     * Based on the current consumption point service days, populate the day
     * line
     * 
     * @param serviceDays
     * @param isDeliveryReturn
     */
    private void createDayLine(String serviceDays, boolean isDeliveryReturn) {
        // Clears old lines so that calling this both in initViewAndData and after transactions
        // does not duplicate them.
        layoutDeliveryDays.removeAllViews();

        if (serviceDays != null) {
            // The regex splits before every character except the first, so "135" becomes "1", "3"
            // and "5", one day id each; null service days leave the line empty.
            String[] dayArray = serviceDays.split("(?!^)");

            for (int position = 0; position < dayArray.length; position++) {

                View dayLine;

                // Checkbox-style types get delivery day lines; the others get modifiable day
                // lines.
                if (isDeliveryReturn) {
                    dayLine = UIContractFactory.createNewDeliveryDayLine(currentActivity, dayArray[position], false);

                } else {
                    dayLine = UIContractFactory.createNewModifiableDayLine(currentActivity, dayArray[position]);
                }

                layoutDeliveryDays.addView(dayLine);
            }
        }

    }

    public void selectDefaultReturnSchedule() {
        // Position is the return schedule minus one, so schedule 1 selects the first
        // ReturnSchedulesEnum value.
        spinnerDeliveryReturn.setSelection(customerProductDTO.getReturnSchedule() - 1);
    }

    private void populateDeliveryDayButtons() {

        // Fills days 1 to 7 with zero only when empty, so a second call keeps the edits already
        // made.
        if (deliveryDayData.size() == 0) {
            for (int position = 1; position <= 7; position++) {

                deliveryDayData.put(position, new DeliveryDayData(0));
            }
        }

    }

    public void setDeliveryDayCheckedOrIncreased(int key, DeliveryDayData deliveryDayData) {
        // Besides storing the day, any day change resets startDate to tomorrow. A date picked five
        // days out is replaced, while one already equal to tomorrow is kept without touching the
        // view.
        this.deliveryDayData.put(key, deliveryDayData);

        LocalDate todaysDate = ABSDateUtils.getLocalDate().plusDays(1);
        if (startDate.compareTo(todaysDate) != 0) {
            startDate = todaysDate;
            txtDeliveryStartDate.setText(
                    ABSDateUtils.formatDateUsingDeviceSettings(currentActivity, startDate.atStartOfDay(), false));
            txtDeliveryStartDate.setVisibility(View.VISIBLE);
        }

    }

    public DeliveryDayData getDeliveryDayData(int position) {

        // An empty map yields a fresh zero entry; otherwise a key that was never stored yields
        // null from SparseArray.get.
        if (deliveryDayData != null && deliveryDayData.size() != 0) {
            return deliveryDayData.get(position);
        } else {
            return new DeliveryDayData(0);
        }

    }

    private boolean isThereAtLeastOneDeliveryDayChanged() {

        if (deliveryDayData != null && deliveryDayData.size() != 0) {
            // With the seven seeded entries this walks days 1 to 7 and stops at the first day
            // whose new value differs from its original.
            for (int position = 1; position <= deliveryDayData.size(); position++) {
                DeliveryDayData deliveryDayData = this.deliveryDayData.get(position);

                // A day counts as changed when its new value differs from the original, a day
                // cleared to 0 included.
                if (deliveryDayData.getNewValue() == deliveryDayData.getOriginalValue()) {
                    continue;
                }

                return true;
            }
        }

        return false;
    }

    private boolean isAnyFieldModified() {
        // The fields are compared as text with the stored numbers, so any textual difference
        // counts as a change. Day changes and a frequency other than the product's also count.
        return (!editCirculatingInvDel.getText().toString().equals(String.valueOf(consumpPointProdDTO.getCircInventory())))
                || (!editBillingQtyDel.getText().toString().equals(String.valueOf(consumpPointProdDTO.getBillingQty())))
                || isThereAtLeastOneDeliveryDayChanged() || selectedDeliveryFrequency != consumpPointProdDTO.getDeliveryFreq();
    }

    private void updateCircInventory() {
        // The editable field and the struck-through original start out equal, which keeps the
        // original hidden.
        editCirculatingInvDel.setText(String.valueOf(consumpPointProdDTO.getCircInventory()));
        txtOriginalCircInv.setText(String.valueOf(consumpPointProdDTO.getCircInventory()));
    }

    private void updateBillingQty() {
        editBillingQtyDel.setText(String.valueOf(consumpPointProdDTO.getBillingQty()));
        txtOriginalBillingQty.setText(String.valueOf(consumpPointProdDTO.getBillingQty()));

        // The SAL screen cannot be typed in; setBillingQty fills it with the sum of the day values
        // instead.
        editBillingQtyDel.setEnabled(customerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId());
    }

    /**
     * Applies each saved transaction in list order, so for single-valued fields the last
     * transaction wins. long6 selects the day and long8 gives its new value, and long11 and long13
     * fill the two quantity fields. longDate1 gives the start date, string1 the remark, long15 the
     * return schedule and long9 the frequency.
     */
    private void updateValuesFromTransaction() {
    	
        if (consumpPointProdTrans != null) {
            for (TransactionDTO transactionDTO : consumpPointProdTrans) {
                if (transactionDTO.getLong6() != null && deliveryDayData.get(transactionDTO.getLong6().intValue()) != null) {
                    // A missing long8 sets the day to -1; a long6 with no matching day entry is
                    // ignored.
                    deliveryDayData.get(transactionDTO.getLong6().intValue()).setNewValue(transactionDTO.getLong8() != null ? transactionDTO.getLong8().intValue() : -1);
                }

                // A missing long11 shows as 0.
                editCirculatingInvDel.setText(transactionDTO.getLong11() != null ? String.valueOf(transactionDTO.getLong11()) : String.valueOf(0));

                if (transactionDTO.getLong13() == null) {
                    // With no saved billing quantity, only the SAL screen changes: it gets the sum
                    // of the day values.
                    setBillingQty();
                } else {
                    editBillingQtyDel.setText(String.valueOf(transactionDTO.getLong13()));
                }

                startDate = ABSDateUtils.fromLongToLocalDate(transactionDTO.getLongDate1());
                txtDeliveryStartDate
                        .setText(ABSDateUtils.formatDateUsingDeviceSettings(currentActivity, startDate.atStartOfDay(), false));

                editDeliveryRemark.setText(transactionDTO.getString1());

                if ((currentDeliveryType == DELAYED_EXCHANGE || currentDeliveryType == GARMENTS)
                        && adapterReturn != null) {
                    // Selects the adapter entry whose return schedule id equals long15; no match
                    // leaves the current selection.
                    for (int i = 0; i < adapterReturn.getCount(); i++) {
                        long returnScheduleID = adapterReturn.getItem(i).getReturnScheduleID();
                        if (transactionDTO.getLong15() != null
                                && transactionDTO.getLong15().longValue() == returnScheduleID) {
                            spinnerDeliveryReturn.setSelection(i);
                            break;
                        }
                    }
                }

                // A quit transaction (506) carries no frequency in long9.
                if ((currentDeliveryType == STANDARD_QUANTITIES || currentDeliveryType == SALES)
                        && deliveryFrequencyList != null && transactionDTO.getLong9() != null) {
                    // getArrayAdapterObjectPosition falls back to position 0 when long9 matches no
                    // listed frequency.
                    spinnerDeliveryFrequency.setSelection(getArrayAdapterObjectPosition(transactionDTO.getLong9().intValue()));
                }

                if (transactionDTO.getType() == 505) {
                    // Only a 505 transaction supplies contractId, which new 505 transactions then
                    // reuse.
                    contractId = transactionDTO.getLong1() != null ? transactionDTO.getLong1() : -1;
                }

            }

            // Set delivery days at end when checking after transactions or
            // contract
            createDayLine(departmentDTO.getServiceDays(),
                    currentDeliveryType == DELAYED_EXCHANGE || currentDeliveryType == GARMENTS ? true : false);
        }
    }

    public void addNewModifyTransaction() {
        // Nothing is written unless a field, a day or the frequency changed.
        if (isAnyFieldModified()) {
            if (currentDeliveryType == DELAYED_EXCHANGE
                    || currentDeliveryType == GARMENTS) {
                createNewModifyTransactionForDeliveryDaysChecked();
            } else {
                createNewModifyTransactionForDeliveryDays();
            }
        }
    }

    private void createNewModifyTransactionForDeliveryDaysChecked() {
        // For each service day it looks up the saved transaction for this product and day, plus
        // the day's delivery row. Days that are neither checked now nor unchecked from 1 are left
        // alone.
        String[] dayArray = departmentDTO.getServiceDays().split("(?!^)");
        for (int i = 0; i < dayArray.length; i++) {
            DeliveryDayData ddd = deliveryDayData.get(Integer.parseInt(dayArray[i]));
            TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager()
                    .getTransactionForConsPointProdAndDay(consumpPointProdDTO.getId(), Long.parseLong(dayArray[i]));
            ConsumpPointProdDelDTO consumpPointProdDelDTO = getConsumpPointProdDelDTO(dayArray[i]);

            // A checked day updates its saved transaction, or else gets a new transaction and a
            // delivery row when it has none.
            if (ddd.getNewValue() > 0) {
                if (transactionDTO != null) {
                    // existing day check
                    updateTransactionFields(transactionDTO);
                } else {
                    // New Delivery day check
                    createOrModifyConsumptionPointProductTransaction(consumpPointProdDTO,
                            Long.parseLong(dayArray[i]), deliveryDayData.get(Integer.parseInt(dayArray[i])), false);
                }
            }

            // A day unchecked from 1 deletes its transaction and delivery row when the product's
            // plpdId is 0. Otherwise the transaction is updated, then both are deleted if the
            // row's plpdId is 0. With no saved transaction a new one records the change.
            if (ddd.getNewValue() == 0
                    && ddd.getOriginalValue() == 1) {

                if (transactionDTO != null) {
                    if (consumpPointProdDTO.getPlpdId() == 0) {
                        DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);

                        if (consumpPointProdDelDTO != null) {
                            DatabaseHelper.getInstance().getConsumpPointProdDelDBManager()
                                    .delete(consumpPointProdDelDTO);
                        }
                    } else {
                        updateTransactionFields(transactionDTO);

                        if (consumpPointProdDelDTO != null && consumpPointProdDelDTO.getPlpdId() == 0) {
                            DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);

                            DatabaseHelper.getInstance().getConsumpPointProdDelDBManager()
                                    .delete(consumpPointProdDelDTO);
                        }
                    }
                } else {
                    createOrModifyConsumptionPointProductTransaction(consumpPointProdDTO,
                            Long.parseLong(dayArray[i]), deliveryDayData.get(Integer.parseInt(dayArray[i])), false);
                }
            }

        }
    }

    /**
     * Returns the first delivery row for the day whatever its frequency, or null when there is
     * none.
     */
    private ConsumpPointProdDelDTO getConsumpPointProdDelDTO(String day) {
        for (ConsumpPointProdDelDTO consumpPointProdDel : consumpPointProdDelDTOS) {
            if (consumpPointProdDel.getDayId() == Long.parseLong(day)) {
                return consumpPointProdDel;
            }
        }

        return null;
    }

    /**
     * Transactions are loaded once. When the product has any transaction, each service day updates
     * only the type-507 transactions whose long6 is that day. When it has none, a new transaction
     * is created for every service day.
     */
    private void createNewModifyTransactionForDeliveryDays() {
        List<TransactionDTO> currentTransactions = DatabaseHelper.getInstance().getTransactionDBManager()
                .getTransactionsForConsPointProduct(
                        consumpPointProdDTO.getId());
        String[] dayArray = departmentDTO.getServiceDays().split("(?!^)");

        for (int i = 0; i < dayArray.length; i++) {
            DeliveryDayData ddd = deliveryDayData.get(Integer.parseInt(dayArray[i]));
            if (isAnyFieldModified()) {
                if (currentTransactions != null && currentTransactions.size() > 0) {
                    for (TransactionDTO transactionDTO : currentTransactions) {
                        if (transactionDTO.getType() == 507
                                && transactionDTO.getLong6() == Long.parseLong(dayArray[i])) {
                            updateTransactionFields(transactionDTO);
                        }
                    }
                } else {
                    createOrModifyConsumptionPointProductTransaction(consumpPointProdDTO,
                            Long.parseLong(dayArray[i]), ddd, false);
                }

            }

        }

    }

    public void updateTransactionFields(TransactionDTO transactionDTO) {
        // Rewrites an existing transaction from the current panel state and saves it. The
        // original-value columns long7, long10 and long12 are not set here, so they keep what was
        // recorded when the transaction was created.
        transactionDTO.setLongDate1(ABSDateUtils.fromLocalDateToLong(startDate));

        // A 505 transaction keeps its own long1 when plpc_id is -1; every other case takes the
        // contract product id.
        transactionDTO.setLong1((transactionDTO.getType() == 505
                && customerProductDTO.getPlpc_id() == -1L)
                        ? transactionDTO.getLong1() : customerProductDTO.getContractProductId());
        transactionDTO.setLong2(consumpPointProdDTO.getConsumptionPoint().getId());
        if (transactionDTO.getType() == 505) {
            // For 505, long3 is the plpc_id, or null when it is negative; other types store the
            // product's plpdId.
            transactionDTO.setLong3(customerProductDTO.getPlpc_id() < 0 ? null : Long.valueOf(customerProductDTO.getPlpc_id()));
        } else {
            transactionDTO.setLong3(consumpPointProdDTO.getPlpdId());
        }
        transactionDTO.setLong4(customerProductDTO.getSizeDTO().getId());
        transactionDTO.setLong5(customerProductDTO.getDeliveryScreenId());
        // long8 is the new value of the day named by long6, so long6 must already be set on the
        // transaction.
        transactionDTO.setLong8(deliveryDayData != null && deliveryDayData.get(transactionDTO.getLong6().intValue()) != null
                ? (long) deliveryDayData.get(transactionDTO.getLong6().intValue()).getNewValue()
                : null);

        if (currentDeliveryType == STRAIGHT_EVEN_EXCHANGE
                || currentDeliveryType == STANDARD_QUANTITIES
                || currentDeliveryType == SALES) {
            transactionDTO.setLong9((long) selectedDeliveryFrequency);
        }

        if (customerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.BM1M.getScreenId()
                && customerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId()) {
            transactionDTO.setLong11(
                    Utils.isNumber(editCirculatingInvDel.getText().toString()) ? Long.parseLong(editCirculatingInvDel.getText().toString()) : 0L);
        }

        if (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1F.getScreenId()
                || customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1M.getScreenId()
                || customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1D.getScreenId()) {
            transactionDTO.setLong13(
                    Utils.isNumber(editBillingQtyDel.getText().toString()) ? Long.parseLong(editBillingQtyDel.getText().toString()) : 0L);
        }

        transactionDTO.setString1(editDeliveryRemark.getText().toString());

        if (currentDeliveryType == DELAYED_EXCHANGE
                || currentDeliveryType == GARMENTS) {
            transactionDTO.setLong14((long) customerProductDTO.getReturnSchedule());
            transactionDTO.setLong15(selectedDeliveryReturnId);
        }

        
            transactionDTO.setConsumpPointProdDTO(consumpPointProdDTO);
            transactionDTO.setCustomerProductDTO(customerProductDTO);

        // This replaces the customer product set two lines above with the consumption point
        // product's own customer product before saving.
        transactionDTO.setCustomerProductDTO(consumpPointProdDTO.getCustomerProduct());
        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);

    }

    public void createOrModifyConsumptionPointProductTransaction(ConsumpPointProdDTO consumpPointProdDTO, long dayId,
            DeliveryDayData ddd, boolean isQuitOrStart) {
        // Always builds a fresh transaction. The type is 505 when the product's plpdId is 0 and
        // 507 otherwise, and the status is 1 in off-cycle mode and 0 otherwise. The stop is
        // attached only outside off-cycle mode.
        TransactionDTO transactionDTO = new TransactionDTO();
        RouteDTO currentRoute = RouteAssistantApp.getCurrentRoute();
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
        if (!RouteAssistantApp.isOffCycleMode()) {
            StopDTO currentStop = RouteAssistantApp.getCurrentStop();
            transactionDTO.setStopID(currentStop.getOriginal_id());
            transactionDTO.setStopDto(currentStop);
        }
        transactionDTO.setType(consumpPointProdDTO.getPlpdId() == 0 ? 505
                : 507);
        transactionDTO.setStatus(
                RouteAssistantApp.isOffCycleMode() ? 1 : 0);
        transactionDTO.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());

        // Quit or start calls date the transaction today instead of startDate.
        transactionDTO.setLongDate1(isQuitOrStart ? ABSDateUtils.getLocalDateLong()
                : ABSDateUtils.fromLocalDateToLong(startDate));

        // A 505 transaction whose customer product has plpc_id -1 takes contractId, which is 0, -1
        // or a loaded long1, instead of the contract product id.
        transactionDTO.setLong1((transactionDTO.getType() == 505
                && customerProductDTO.getPlpc_id() == -1L) ? contractId
                        : customerProductDTO.getContractProductId());
        transactionDTO.setLong2(consumpPointProdDTO.getConsumptionPoint().getId());
        transactionDTO.setLong3(transactionDTO.getType() == 505
                ? customerProductDTO.getPlpc_id() : consumpPointProdDTO.getPlpdId());
        transactionDTO.setLong4(customerProductDTO.getSizeDTO().getId());
        transactionDTO.setLong5(customerProductDTO.getDeliveryScreenId());
        transactionDTO.setLong6(dayId);
        // long7 and long8 hold the day's original and new values, both null when no day data is
        // passed, as in the quit path.
        transactionDTO.setLong7(ddd != null ? (long) ddd.getOriginalValue() : null);
        transactionDTO.setLong8(ddd != null ? (long) ddd.getNewValue() : null);

        if (currentDeliveryType == STRAIGHT_EVEN_EXCHANGE
                || currentDeliveryType == STANDARD_QUANTITIES
                || currentDeliveryType == SALES) {
            transactionDTO.setLong9((long) selectedDeliveryFrequency);
        }

        if (customerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.BM1M.getScreenId()
                && customerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId()) {
            // Each quantity is stored as a pair: long10 or long12 holds the stored value and
            // long11 or long13 the entered one. Entered text that Utils.isNumber rejects is stored
            // as 0.
            transactionDTO.setLong10((long) consumpPointProdDTO.getCircInventory());
            transactionDTO.setLong11(
                    Utils.isNumber(editCirculatingInvDel.getText().toString()) ? Long.parseLong(editCirculatingInvDel.getText().toString()) : 0L);
        }

        if (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1F.getScreenId()
                || customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1M.getScreenId()
                || customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1D.getScreenId()) {
            transactionDTO.setLong12((long) consumpPointProdDTO.getBillingQty());
            transactionDTO.setLong13(
                    Utils.isNumber(editBillingQtyDel.getText().toString()) ? Long.parseLong(editBillingQtyDel.getText().toString()) : 0L);
        }

        if (currentDeliveryType == DELAYED_EXCHANGE
                || currentDeliveryType == GARMENTS) {
            transactionDTO.setLong14((long) customerProductDTO.getReturnSchedule());
            transactionDTO.setLong15(selectedDeliveryReturnId);
        }

        transactionDTO.setString1(editDeliveryRemark.getText().toString());

        
            transactionDTO.setConsumpPointProdDTO(consumpPointProdDTO);
            transactionDTO.setCustomerProductDTO(customerProductDTO);

        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);

        // Every created transaction is followed by a delivery row for its day unless one already
        // exists.
        createConsumpPointProdDelIfNotExists(consumpPointProdDTO, dayId, ddd);
    }

    private void createConsumpPointProdDelIfNotExists(ConsumpPointProdDTO consumpPointProdDTO, long dayId,
            DeliveryDayData ddd) {
        // Only the rows loaded in initViewAndData are searched; any row for the same day, at any
        // frequency, counts as existing.
        for (ConsumpPointProdDelDTO consumpPointProdDelDTO : consumpPointProdDelDTOS) {
            if (consumpPointProdDelDTO.getDayId() == dayId) {
                return;
            }
        }

        ConsumpPointProdDelDTO consumpPointProdDelDTO = new ConsumpPointProdDelDTO();

        // New rows get plpdId 0, the value createNewModifyTransactionForDeliveryDaysChecked checks
        // before deleting a row. A frequency of 0 is stored as 1, and a missing day gives quantity
        // 0.
        consumpPointProdDelDTO.setPlpdId(0);
        consumpPointProdDelDTO.setConsumptionPointProd(consumpPointProdDTO);
        consumpPointProdDelDTO.setDeliveryFreq(selectedDeliveryFrequency == 0 ? 1 : selectedDeliveryFrequency);
        consumpPointProdDelDTO.setDayId(dayId);
        consumpPointProdDelDTO.setQuantity(ddd != null ? ddd.getNewValue() : 0);

        DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().create(consumpPointProdDelDTO);

    }

    public void quitDeliveryConsPointProduct(boolean zeroCirculatingInv) {

        // The quit transaction is written in every case; the zeroing flag adds a second
        // transaction.
        createQuitProdDeliveryTrans(zeroCirculatingInv);

        if (zeroCirculatingInv) {
            // The field is cleared first because the transaction builder reads long11 from it. Day
            // id 0 and null day data give a today-dated transaction with null long7 and long8,
            // plus a day-0 delivery row if none exists.
            editCirculatingInvDel.setText(String.valueOf(0));
            createOrModifyConsumptionPointProductTransaction(consumpPointProdDTO, 0, null, zeroCirculatingInv);
        }

    }

    public void createQuitProdDeliveryTrans(boolean zeroCirculatingInv) {
        // Quit transactions (type 506) use their own column layout. long1 is the consumption point
        // id, long2 the plpc_id, long3 the plpdId and long4 the delivery screen id, while long8
        // and long13 are 0. long9 is never set.
        TransactionDTO transactionDTO = new TransactionDTO();
        RouteDTO currentRoute = RouteAssistantApp.getCurrentRoute();
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
        if (!RouteAssistantApp.isOffCycleMode()) {
            StopDTO currentStop = RouteAssistantApp.getCurrentStop();
            transactionDTO.setStopID(currentStop.getOriginal_id());
            transactionDTO.setStopDto(currentStop);
        }
        transactionDTO.setType(506);
        transactionDTO.setStatus(
                RouteAssistantApp.isOffCycleMode() ? 1 : 0);
        transactionDTO.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        transactionDTO.setCustomerProductDTO(customerProductDTO);

        
            transactionDTO.setConsumpPointProdDTO(consumpPointProdDTO);

        transactionDTO.setLongDate1(ABSDateUtils.getLocalDateLong());
        transactionDTO.setLong1(consumpPointProdDTO.getConsumptionPoint().getId());
        transactionDTO.setLong2(customerProductDTO.getPlpc_id());
        transactionDTO.setLong3(consumpPointProdDTO.getPlpdId());
        transactionDTO.setLong4(customerProductDTO.getDeliveryScreenId());
        transactionDTO.setLong8((long) 0);
        transactionDTO.setLong13((long) 0);
        transactionDTO.setString1(editDeliveryRemark.getText().toString());

        // long11 records either the cleared inventory or the stored circulating inventory.
        if (zeroCirculatingInv) {
            transactionDTO.setLong11((long) 0);
        } else {
            transactionDTO.setLong11((long) consumpPointProdDTO.getCircInventory());
        }

        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);

    }

    public void setBillingQty() {
        // Only the SAL screen derives its billing quantity; other screens keep whatever the field
        // holds.
        if (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
            editBillingQtyDel.setText(String.valueOf(getBillingQty()));
        }

    }

    public int getBillingQty() {
        int billingQty = 0;
        // Sums the new values of keys 1..size(): day values 2, 0, 3, 0, 0, 1 and 0 give 6.
        for (int i = 1; i <= deliveryDayData.size(); i++) {
            billingQty += deliveryDayData.get(i).getNewValue();
        }

        return billingQty;
    }

    private int getArrayAdapterObjectPosition(int delf) {
        // Returns the first index whose frequency matches, or 0, which selects the first entry. It
        // requires deliveryFrequencyList to be set, which never happens on the BM1F path.
        for (int i = 0; i < deliveryFrequencyList.size(); i++) {
            if (deliveryFrequencyList.get(i).getDelf() == delf) {
                return i;
            }
        }

        return 0;
    }

  

    // Check if max contact quantity is exceeded
    public boolean isMaxContractQtyExceeded(Integer contractMaxQty, int maxContactQty) {
        // A new check process is built for each call, with the limit loaded in initViewAndData;
        // the second argument is the column code, 1 for billing quantity and 2 for circulating
        // inventory.
        QMGMaximumCheckProcess qmglProcess = new QMGMaximumCheckProcess(currentActivity, currentCustomerProdQMGLimit, customerProductDTO, true);
        boolean isMaxExceeded = qmglProcess.isMaxContractQtyExceeded(contractMaxQty.intValue(), maxContactQty);

        if (isMaxExceeded) {
            // Counts excesses since the last clearFocusOnTextFields.
            noOfMaxExceeded += 1;
        }

        return isMaxExceeded;
    }

    public void clearFocusOnTextFields() {
        // The counter is reset before focus is cleared. A field losing focus runs its focus
        // listener, so checks triggered by this call count anew.
        noOfMaxExceeded = 0;


        if (editBillingQtyDel != null) {
            editBillingQtyDel.clearFocus();
        }

        if (editCirculatingInvDel != null) {
            editCirculatingInvDel.clearFocus();
        }
        
       
        // Walks the current day lines; a line whose child count is not 4 is skipped, and otherwise
        // its child at index 2 loses focus.
        for (int i = 0; i < layoutDeliveryDays.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) layoutDeliveryDays.getChildAt(i);

            if (linearLayout.getChildCount() == 4) {
                linearLayout.getChildAt(2).clearFocus();
            }

        }

    }

    public void refreshBillingQty() {
        // Puts the stored value back, then each saved transaction's long13 overwrites it in turn,
        // so the last transaction wins.
        updateBillingQty();

        if (consumpPointProdTrans != null) {

            for (TransactionDTO transactionDTO : consumpPointProdTrans) {
                editBillingQtyDel.setText(String.valueOf(transactionDTO.getLong13()));
            }
        }

    }

    private void refreshCirculatingInv() {
        // Same as refreshBillingQty for circulating inventory, except that a missing long11 shows
        // as 0.
        updateCircInventory();

        if (consumpPointProdTrans != null) {

            for (TransactionDTO transactionDTO : consumpPointProdTrans) {
                editCirculatingInvDel.setText(
                        transactionDTO.getLong11() != null ? String.valueOf(transactionDTO.getLong11()) : String.valueOf(0));
            }
        }

    }

}
