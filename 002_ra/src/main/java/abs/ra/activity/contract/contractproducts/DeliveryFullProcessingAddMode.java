/*
 * Drives the delivery part of a screen that adds a consumption point product. It loads the
 * customer, the customer product, the departments and the QMG limit from the database, binds the
 * activity's views, and shows fields according to the delivery type (1 to 5) and the product's
 * billing screen. Per-day quantities reported by the day lines are kept in deliveryDayData under
 * keys 1 to 7. addNewConsumptionPointProduct then writes a consumption point product row and, for
 * each service day of the selected department with a positive quantity, a transaction and a
 * delivery row. initViewAndData must run before refreshData, initListeners or any save, since
 * those read the views and DTOs it sets. The two quantity fields are checked against the QMG
 * maximum when they lose focus.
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
import abs.ra.dao.ConsumptionPointDTO;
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
 * This class takes care of showing / hiding the views and setting some properties for the views.
 *
 */
public class DeliveryFullProcessingAddMode {

    //Department
    private List<DepartmentDTO> customerDepartmentsList;
    private ArrayAdapter<DepartmentDTO> adapterDepartment;
    private TextView txtDeliveryDepartment;
    private Spinner spinnerDeliveryDepartment;
    //Consumption Point
    private List<ConsumptionPointDTO> departmentConsumptionPointsList;
    private ArrayAdapter<ConsumptionPointDTO> adapterConsumptionPoint;
    private TextView txtDeliveryConsumptionPoint;
    private Spinner spinnerDeliveryConsumptionPoint;
    //Other Delivery screen fields
    public static final int STRAIGHT_EVEN_EXCHANGE = 1;
    /**
     * Values of currentDeliveryType. The methods below test the same values both by these names
     * and as the literals 1 to 5, so changing a number here means changing the literals too.
     */
    public static final int DELAYED_EXCHANGE = 2;
    public static final int STANDARD_QUANTITIES = 3;
    public static final int SALES = 4;
    public static final int GARMENTS = 5;

    /**
     * Quantities per weekday, keyed by day digit 1 to 7. They are filled with zero entries once
     * and kept when the department changes, so values already entered survive a department switch.
     * The loops over keys 1 to size rely on all seven keys being present.
     */
    private SparseArray<DeliveryDayData> deliveryDayData = new SparseArray<>();
    private int currentDeliveryType;
    /**
     * Frequency code shown as fixed text instead of the frequency spinner when the product's
     * billing screen is BM1F.
     */
    private int billingScreenFrequency;
    private LinearLayout layoutCirculatingInvDel;
    private LinearLayout layoutDelivery;
    private LinearLayout layoutDeliveryStartDate;
    private LinearLayout layoutDeliveryReturn;
    private LinearLayout layoutDeliveryDays;
    private EditText editDeliveryRemark;
    private TextView txtDeliveryStartDate;
    private Spinner spinnerDeliveryReturn;
    private ArrayAdapter<ReturnSchedulesEnum> adapterReturn;
    //Delivery Frequency
    private LinearLayout layoutDeliveryFrequency;
    private Spinner spinnerDeliveryFrequency;
    private TextView txtDeliveryFrequency;
    private ArrayAdapter<DeliveryFrequencyDTO> adapterFrequency;
    private List<DeliveryFrequencyDTO> deliveryFrequencyList;
    /**
     * Frequency code written to delivery rows and transactions. It stays 0 until a spinner item or
     * the single-entry text sets it, and createNewConsumpPointProdDel stores 0 as 1.
     */
    private int selectedDeliveryFrequency;
    /**
     * Id of the chosen return schedule, null until the return spinner reports a selection; it is
     * written as Long15 for types 2 and 5.
     */
    private Long selectedDeliveryReturnId;
    private EditText editBillingQtyDel;
    private EditText editCirculatingInvDel;
    /**
     * First delivery date. initViewAndData sets it to tomorrow, onDatePicked changes it, and a
     * change to any day quantity resets it to tomorrow; it is written as LongDate1 on each
     * transaction.
     */
    private LocalDate startDate;
    private CustomerDTO currentCustomer;
    private CustomerProductDTO customerProductDTO;
    private DepartmentDTO selectedDepartment;
    private Activity currentActivity;
    private TextView txtDeliveryScreenDescription;
    private ImageButton btnSelectDate;
    private DatePickerFragment datePickerFragment;
    /**
     * QMG limit for the customer's contract group and this contract product, handed to each
     * QMGMaximumCheckProcess built by isMaxContractQtyExceeded.
     */
    protected RSContractProdQMGLDTO currentCustomerProdQMGLimit;
    /**
     * Number of quantity checks that found the maximum exceeded since the last
     * clearFocusOnTextFields call.
     */
    protected int noOfMaxExceeded;

    public DeliveryFullProcessingAddMode(Activity activity, int currentDeliveryType,
                                         int billingScreenFrequency) {
        // Only stores the arguments; no view or database access happens until initViewAndData.
        currentActivity = activity;
        this.currentDeliveryType = currentDeliveryType;
        this.billingScreenFrequency = billingScreenFrequency;
    }

    public void initViewAndData() {

        // The customer and customer product are loaded first because the QMG limit query below
        // needs the customer's contract QMG group and the product's contract product id.
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(
                RouteAssistantApp.getCurrentCustomerID());
        customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr().queryForId(
                RouteAssistantApp.getCurrentCustomerProductId());
        customerDepartmentsList = DatabaseHelper.getInstance().getDepartmentDBMgr().getDepartmentsForDeliveryCP();
        currentCustomerProdQMGLimit = DatabaseHelper.getInstance().getRSContractProdQmglDBManager()
                .retrieveContractProdQMGroupLimit(currentCustomer.getContractQMGroupId(),
                        customerProductDTO.getContractProductId());
        // The picker is created here, so initListeners must run after this method or it would
        // register its date listener on null.
        datePickerFragment = new DatePickerFragment();
        txtDeliveryDepartment = (TextView) currentActivity.findViewById(R.id.txtDeliveryDepartment);
        spinnerDeliveryDepartment = (Spinner) currentActivity.findViewById(
                R.id.spinnerDeliveryDepartment);
        layoutDeliveryDays = (LinearLayout) currentActivity.findViewById(R.id.layoutDeliveryDays);
        txtDeliveryConsumptionPoint = (TextView) currentActivity.findViewById(
                R.id.txtDeliveryConsumptionPoint);
        spinnerDeliveryConsumptionPoint = (Spinner) currentActivity.findViewById(
                R.id.spinnerDeliveryConsumptionPoint);
        layoutDelivery = (LinearLayout) currentActivity.findViewById(R.id.layoutDelivery);
        txtDeliveryScreenDescription = (TextView) currentActivity.findViewById(
                R.id.txtDeliveryScreenDescription);
        layoutCirculatingInvDel = (LinearLayout) currentActivity.findViewById(
                R.id.layoutCirculatingInvDel);
        layoutDeliveryStartDate = (LinearLayout) currentActivity.findViewById(
                R.id.layoutDeliveryStartDate);
        editDeliveryRemark = (EditText) currentActivity.findViewById(R.id.editDeliveryRemark);
        btnSelectDate = (ImageButton) currentActivity.findViewById(R.id.btnSelectDate);
        txtDeliveryStartDate = (TextView) currentActivity.findViewById(R.id.txtDeliveryStartDate);
        editCirculatingInvDel = (EditText) currentActivity.findViewById(R.id.editCirculatingInvDel);
        editBillingQtyDel = (EditText) currentActivity.findViewById(R.id.editBillingQtyDel);
        layoutDeliveryReturn = (LinearLayout) currentActivity.findViewById(
                R.id.layoutDeliveryReturn);
        spinnerDeliveryReturn = (Spinner) currentActivity.findViewById(R.id.spinnerDeliveryReturn);
        layoutDeliveryFrequency = (LinearLayout) currentActivity.findViewById(
                R.id.layoutDeliveryFrequency);
        spinnerDeliveryFrequency = (Spinner) currentActivity.findViewById(
                R.id.spinnerDeliveryFrequency);
        txtDeliveryFrequency = (TextView) currentActivity.findViewById(R.id.txtDeliveryFrequency);
        setDepartmentAndConsPointsVisibility(View.VISIBLE);
        // Setting a non-empty adapter makes the first department the selected item, which the
        // check below relies on.
        loadDepartmentsAndShowDepartmentSpinner();
        // With no departments the spinner is empty and getSelectedItem() returns null, so the
        // consumption points and the day lines are loaded only when a department is selected.
        boolean departmentSelected = spinnerDeliveryDepartment.getSelectedItem() != null;
        if (departmentSelected) {
            loadConsumptionPointsAndShowConsPointSpinner();
        }
        // Creates the seven zero day entries before any day line is built or read.
        populateDeliveryDayButtons();
        // Types 2 (delayed exchange) and 5 (garments) get non-modifiable day lines; all others get
        // modifiable ones.
        if (departmentSelected) {
            if (currentDeliveryType == 2 || currentDeliveryType == 5) {
                createDayLine(((DepartmentDTO) spinnerDeliveryDepartment.getSelectedItem()).
                        getServiceDays(), true);
            } else {
                createDayLine(((DepartmentDTO) spinnerDeliveryDepartment.getSelectedItem()).
                        getServiceDays(), false);
            }
        }
        // The default start date is today plus one day, which also matches the rule in
        // onDatePicked that only later dates than today are accepted.
        startDate = ABSDateUtils.getLocalDate().plusDays(1);
        txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(currentActivity,
                startDate.atStartOfDay(), false));
    }

    /**
     * Must follow initViewAndData because it reads the bound views and customerProductDTO; calling
     * it again builds new return and frequency adapters.
     */
    public void refreshData() {
        showRequiredFields();
        setDeliveryScreenDescription();

        // Types 2 and 5 get a return schedule spinner over every ReturnSchedulesEnum value,
        // preselected from the customer product.
        if (currentDeliveryType == 2 || currentDeliveryType == 5) {
            //Returns. Delayed Even Exchange and Garments
            adapterReturn = new ArrayAdapter<>(currentActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    ReturnSchedulesEnum.values());
            spinnerDeliveryReturn.setAdapter(adapterReturn);
            selectDefaultReturnSchedule();
        }
        // Types 1, 3 and 4 get a delivery frequency instead, shown either as text or as a spinner.
        if (currentDeliveryType == 1 || currentDeliveryType == 3 || currentDeliveryType == 4) {
            populateDeliveryFrequency();
        }
        //Billing Qty is not editable for SAL
        editBillingQtyDel.setEnabled((customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId() ? false : true));
    }

    /**
     * BM1F shows billingScreenFrequency as text. Other billing screens query frequencies with the
     * customer's minimum delivery frequency; a list of exactly one entry is shown as text, and a
     * longer list fills the spinner, whose listener then sets selectedDeliveryFrequency.
     */
    private void populateDeliveryFrequency() {
        //BM1F: disable spinner and show Frequency from Billing Screen
        if (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1F.
                getScreenId()) {
            populateFrequencyTextView(new DeliveryFrequencyDTO(billingScreenFrequency));
        } else {
            //BM1M: enable frequency spinner
            //SAL: enable frequency on screen. frequency of Consumption Point Product
            deliveryFrequencyList = DatabaseHelper.getInstance().getDeliveryFrequencyDBManager().
                    getDeliveryFrequency(currentCustomer.getMinDeliveryFrequency(),
                            false, -1, -1);
            // SALES adds an entry with code -1. For example, one database row plus this entry
            // gives two items and a spinner, while zero rows leave only the -1 entry, shown as
            // text.
            if(currentDeliveryType == SALES){
            	deliveryFrequencyList.add(new DeliveryFrequencyDTO(-1));
            }
            if (deliveryFrequencyList.size() == 1) {
                populateFrequencyTextView(deliveryFrequencyList.get(0));
            } else {
                adapterFrequency = new ArrayAdapter<>(currentActivity,
                        android.R.layout.simple_spinner_dropdown_item, deliveryFrequencyList);
                spinnerDeliveryFrequency.setAdapter(adapterFrequency);
            }
        }
    }

    /**
     * Records the code as well as showing it, since on this path no spinner selection will set
     * selectedDeliveryFrequency.
     */
    private void populateFrequencyTextView(DeliveryFrequencyDTO deliveryFrequencyDTO) {
        spinnerDeliveryFrequency.setVisibility(View.GONE);
        txtDeliveryFrequency.setVisibility(View.VISIBLE);
        txtDeliveryFrequency.setText(DeliveryFrequencyDTO.
                getDescription(deliveryFrequencyDTO.getDelf()));
        selectedDeliveryFrequency = deliveryFrequencyDTO.getDelf();
    }

    /**
     * Maps the delivery type to the screen description; a type outside 1 to 5 leaves the text as
     * it was.
     */
    private void setDeliveryScreenDescription() {
        switch (currentDeliveryType) {
            case STRAIGHT_EVEN_EXCHANGE:
                txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.SER
                        .getDescription());
                break;
            case DELAYED_EXCHANGE:
                //Even Exchanges: DEX
                txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.DEX
                        .getDescription());
                break;
            case STANDARD_QUANTITIES:
                //Standing Orders: STO
                txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.STO
                        .getDescription());
                break;
            case SALES:
                //SAL: SAL
                txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.SAL
                        .getDescription());
                break;
            case GARMENTS: {
                //GAR: GARM
                txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.GARM
                        .getDescription());
            }
        }
    }

    /**
     * Wires user input back into the fields of this object; it needs the picker and views that
     * initViewAndData sets up.
     */
    public void initListeners() {

        btnSelectDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerFragment.show(currentActivity.getFragmentManager(), "datePicker");
                // Each input change invalidates the options menu so the activity rebuilds it from
                // the new state.
                currentActivity.invalidateOptionsMenu();
            }
        });
        datePickerFragment.setDatePickerListener(this::onDatePicked);

        spinnerDeliveryDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int i, long l) {
                // Old lines are cleared before rebuilding, so a department change or a repeated
                // selection event does not stack day lines; the stored day values are kept.
                layoutDeliveryDays.removeAllViews();
                populateDeliveryDayButtons();
                selectedDepartment = (DepartmentDTO) spinnerDeliveryDepartment.getSelectedItem();
                //Exchange Type VS other type of delivery day layout
                if (currentDeliveryType == 2 || currentDeliveryType == 5) {
                    createDayLine(selectedDepartment.getServiceDays(), true);
                } else {
                    createDayLine(selectedDepartment.getServiceDays(), false);
                }

                // The consumption point list depends on the selected department, so it is queried
                // again on each change.
                loadConsumptionPointsAndShowConsPointSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        spinnerDeliveryFrequency.setOnItemSelectedListener(new AdapterView.
                OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int i, long l) {
                final DeliveryFrequencyDTO delivFreq = (DeliveryFrequencyDTO) spinnerDeliveryFrequency.
                        getItemAtPosition(i);
                // Used only when the frequency list had more than one entry and the spinner was
                // filled.
                selectedDeliveryFrequency = delivFreq.getDelf();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        spinnerDeliveryReturn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int i, long l) {
                final ReturnSchedulesEnum returnSchedule = (ReturnSchedulesEnum)
                        spinnerDeliveryReturn.getItemAtPosition(i);
                // Stores the enum's schedule id, which transactions of types 2 and 5 carry as
                // Long15.
                selectedDeliveryReturnId = returnSchedule.getReturnScheduleID();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        editCirculatingInvDel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentActivity.invalidateOptionsMenu();
            }
        });
        editBillingQtyDel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentActivity.invalidateOptionsMenu();
            }
        });

        //QMG Validation
        editBillingQtyDel.setOnFocusChangeListener((v, hasFocus) -> {
            // When the field loses focus and the customer has a contract QMG group (id above 0),
            // the billing quantity is checked with second argument 1 and reset to 0 if it exceeds
            // the maximum; the reset also fires the text watcher.
            int oldQuantity = Utils.getInteger(editBillingQtyDel.getText().toString());
            if(!hasFocus && currentCustomer.getContractQMGroupId() > 0
					  && isMaxContractQtyExceeded(oldQuantity, 1)){
				editBillingQtyDel.setText(String.valueOf(0));
			}
        });
        editCirculatingInvDel.setOnFocusChangeListener((v, hasFocus) -> {
            // Same check for circulating inventory, with second argument 2.
            int circInv = Utils.getInteger(editCirculatingInvDel.getText().toString());
            if(!hasFocus && currentCustomer.getContractQMGroupId() > 0 
					  && isMaxContractQtyExceeded(circInv, 2)){
				editCirculatingInvDel.setText(String.valueOf(0));
			}
        });
    }

    /**
     * Accepts only dates after today. LocalDate.compareTo is positive for a later date, so picking
     * today gives 0 and is rejected with a toast showing today's date, leaving startDate and the
     * text unchanged.
     */
    private void onDatePicked(int year, int month, int day) {
        final LocalDate currentDate = LocalDate.of(year, month, day);
        if (currentDate.compareTo(ABSDateUtils.getLocalDate()) >= 1) {
            txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(
                    currentActivity, currentDate.atStartOfDay(), false));
            startDate = currentDate;
        } else {
            CustomToast.showLong(currentActivity, currentActivity.getResources().getString(
                    R.string.msgDateHigher) + " " + ABSDateUtils.formatDateUsingDeviceSettings(
                    currentActivity, ABSDateUtils.getLocalDate().atStartOfDay(), false));
        }
        // Runs in both branches so the menu reflects the outcome either way.
        currentActivity.invalidateOptionsMenu();
    }

    /**
     * Only turns views visible, or circulating inventory gone; it never hides the return or
     * frequency layouts itself.
     */
    public void showRequiredFields() {
        layoutDelivery.setVisibility(View.VISIBLE);
        layoutDeliveryStartDate.setVisibility(View.VISIBLE);
        editDeliveryRemark.setVisibility(View.VISIBLE);
        if (currentDeliveryType == 2 || currentDeliveryType == 5) {
            layoutDeliveryReturn.setVisibility(View.VISIBLE);
        }
        if (currentDeliveryType == 1 || currentDeliveryType == 3 || currentDeliveryType == 4) {
            layoutDeliveryFrequency.setVisibility(View.VISIBLE);
            
        }
        //Hide Circulating Inventory for SAL and BM1M
        if (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1M.
                getScreenId() || customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.
                SAL.getScreenId()) {
            // BM1M and SAL products hide circulating inventory, which matches
            // createNewConsumptionPointProductTransaction writing Long11 only for other billing
            // screens.
            layoutCirculatingInvDel.setVisibility(View.GONE);
        }
    }

    /**
     * The regex (?!^) splits before every character except the first, so service days "135" yield
     * "1", "3" and "5" and one line per digit. exchangeRule true builds delivery day lines through
     * createNewDeliveryDayLine with false; false builds modifiable lines.
     */
    private void createDayLine(String departmentServiceDays, boolean exchangeRule) {
        String[] dayValues = departmentServiceDays.split("(?!^)");
        for (int i = 0; i < dayValues.length; i++) {
            View dayLine;
            if (exchangeRule) {
                dayLine = UIContractFactory.createNewDeliveryDayLine(currentActivity, dayValues[i],
                        false);
            } else {
                dayLine = UIContractFactory.createNewModifiableDayLine(currentActivity,
                        dayValues[i]);
            }
            layoutDeliveryDays.addView(dayLine);
        }
    }

    private void loadDepartmentsAndShowDepartmentSpinner() {
        // Needs customerDepartmentsList, which initViewAndData queries before calling this.
        adapterDepartment = new ArrayAdapter<>(currentActivity,
                android.R.layout.simple_spinner_dropdown_item,
                customerDepartmentsList);
        spinnerDeliveryDepartment.setAdapter(adapterDepartment);
    }

    private void loadConsumptionPointsAndShowConsPointSpinner() {
        // Reads the department from the spinner, so a department must be selected before this
        // runs.
        departmentConsumptionPointsList = DatabaseHelper.getInstance().
                getConsumptionPointDBManager().
                getConsumptionPointsForDepartmentCP(((DepartmentDTO)spinnerDeliveryDepartment.
                        getSelectedItem()).getId());
        adapterConsumptionPoint = new ArrayAdapter<>(currentActivity,
                android.R.layout.simple_spinner_dropdown_item,
                departmentConsumptionPointsList);
        spinnerDeliveryConsumptionPoint.setAdapter(adapterConsumptionPoint);
    }

    public void selectDefaultReturnSchedule() {
        // Treats the customer product's return schedule as a 1-based position; for example,
        // schedule 2 selects the second enum value in the adapter built by refreshData.
        spinnerDeliveryReturn.setSelection(customerProductDTO.getReturnSchedule() - 1);
    }

    public void setDepartmentAndConsPointsVisibility(int visibility) {
        txtDeliveryDepartment.setVisibility(visibility);
        spinnerDeliveryDepartment.setVisibility(visibility);
        txtDeliveryConsumptionPoint.setVisibility(visibility);
        spinnerDeliveryConsumptionPoint.setVisibility(visibility);
    }

    /**
     * Entries 1 to 7 are created with value 0 only when the array is empty, so later calls keep
     * the values already entered.
     */
    private void populateDeliveryDayButtons() {
        //When the deliveryDays changes only the current delivery day values are kept
        if (deliveryDayData.size() == 0) {
            for (int i = 1; i <= 7; i++) {
                deliveryDayData.put(i, new DeliveryDayData(0));
            }
        }
    }

    public void setDeliveryDayCheckedOrIncreased(int selectedDayDigit, DeliveryDayData data) {
        // After storing the day's data, startDate is reset to tomorrow if it is null or any other
        // date, so a date chosen in the picker is replaced by tomorrow as soon as a day quantity
        // changes.
        deliveryDayData.put(selectedDayDigit, data);
        final LocalDate nextDay = ABSDateUtils.getLocalDate().plusDays(1);
        
        if (startDate == null || startDate.compareTo(nextDay) != 0) {
            startDate = nextDay;
            final String dateString = nextDay != null ? ABSDateUtils
                  .formatDateUsingDeviceSettings(currentActivity, nextDay.atStartOfDay(), false) : null;
            txtDeliveryStartDate.setText(dateString);
            txtDeliveryStartDate.setVisibility(startDate == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void addNewConsumptionPointProduct() {
        // The consumption point product is written before its per-day rows, since each delivery
        // row copies its plpd id from this object. Text that Utils.isNumber rejects is stored as 0
        // for both quantities, and this row's own delivery frequency is set to 1.
        ConsumpPointProdDTO consumPointProdDTO = new ConsumpPointProdDTO();
        consumPointProdDTO.setConsumptionPoint((ConsumptionPointDTO) spinnerDeliveryConsumptionPoint.
                getSelectedItem());
        consumPointProdDTO.setCustomerProduct(customerProductDTO);
        consumPointProdDTO.setCircInventory(Utils.isNumber(editCirculatingInvDel.getText().
                toString()) ? Integer.parseInt(editCirculatingInvDel.getText().toString()) : 0);
        consumPointProdDTO.setBillingQty(Utils.isNumber(editBillingQtyDel.getText().
                                toString()) ? Integer.parseInt(editBillingQtyDel.getText().
                toString()) : 0);
        consumPointProdDTO.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        consumPointProdDTO.setDeliveryFreq(1);
        DatabaseHelper.getInstance().getConsumpPointProdDBManager().createOrUpdate(consumPointProdDTO);
        createDeliveryDaysTrans(consumPointProdDTO);
    }

    /**
     * Walks the selected department's service-day digits and writes a transaction and a delivery
     * row for each day whose new value is above 0. For example, days "135" with day 3 at 4 and the
     * others at 0 give one transaction with Long6 3 and Long8 4, and one delivery row for day 3
     * with quantity 4.
     */
    private void createDeliveryDaysTrans(ConsumpPointProdDTO consumPointProdDTO) {
        String[] dayValues = ((DepartmentDTO)spinnerDeliveryDepartment.getSelectedItem()).
                getServiceDays().split("(?!^)");
        for (int i = 0; i < dayValues.length; i++) {
            DeliveryDayData dayData = deliveryDayData.get(Integer.parseInt(dayValues[i]));
            if (dayData.getNewValue() > 0) {
                createNewConsumptionPointProductTransaction(consumPointProdDTO,
                        Long.parseLong(dayValues[i]), dayData);
                createNewConsumpPointProdDel(consumPointProdDTO, Integer.parseInt(dayValues[i]),
                        dayData.getNewValue());
            }
        }
    }

    public DeliveryDayData getDeliveryDayData(int dayDigit) {
        // Before the array is filled, a new zero entry is returned instead of null; after that,
        // SparseArray.get returns null for a digit outside 1 to 7.
        if(deliveryDayData == null || deliveryDayData.size() == 0){
            return new DeliveryDayData(0);
        }
        return deliveryDayData.get(dayDigit);
    }

    /**
     * Check if at least one delivery day is set.
     *
     * @return boolean
     */
    public boolean isThereAtLeastOneDeliveryDay() {
        if(deliveryDayData == null || deliveryDayData.size() == 0){
            return false;
        }
        // A day counts only when its new value is non-zero and differs from its original: original
        // 0 and new 2 counts, original 3 and new 3 does not.
        for(int i=1; i <= deliveryDayData.size(); i++){
            final DeliveryDayData data = deliveryDayData.get(i);
            if(data.getNewValue() != 0 && data.getNewValue() != data.getOriginalValue()){
                return true;
            }
        }
        return false;
    }

    public boolean areAllFieldsFilled() {
        // Also requires a non-empty start date text.
        if(!isThereAtLeastOneDeliveryDay()){
            return false;
        }
        return !"".equals(txtDeliveryStartDate.getText().toString());
    }

    public void setBillingQty() {
        //if SAL, the Billing Qty is the sum of all the deliveries for the presented week
        if (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
            // Only SAL products get the sum written, since refreshData disables manual entry for
            // them.
            editBillingQtyDel.setText(String.valueOf(getBillingQty()));
        }
    }

    public int getBillingQty() {
        int billingQty = 0;
        // Sums the new values of all seven days, regardless of the department's service days; for
        // example, 5 on day 1 and 2 on day 3 give 7.
        for (int i = 1; i <= deliveryDayData.size(); i++) {
            final DeliveryDayData data = deliveryDayData.get(i);
            billingQty += data.getNewValue();
        }
        return billingQty;
    }

    /**
     * Stores the delivery quantity of one day for the consumption point product.
     * A delivery frequency of 0 is stored as 1.
     */
    public void createNewConsumpPointProdDel(ConsumpPointProdDTO p_consumPointProdDTO, int dayId, int quantity){
        ConsumpPointProdDelDTO consumPointProdDelDTO = new ConsumpPointProdDelDTO();
        // Copies the plpd id from the parent row, which addNewConsumptionPointProduct writes
        // before calling this.
        consumPointProdDelDTO.setPlpdId(p_consumPointProdDTO.getPlpdId());
        consumPointProdDelDTO.setConsumptionPointProd(p_consumPointProdDTO);
        consumPointProdDelDTO.setDeliveryFreq(selectedDeliveryFrequency == 0 ? 
                1 : selectedDeliveryFrequency);
        consumPointProdDelDTO.setDayId(dayId);
        consumPointProdDelDTO.setQuantity(quantity);
        DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().createOrUpdate(consumPointProdDelDTO);
    }

    public void createNewConsumptionPointProductTransaction(ConsumpPointProdDTO consumPointProdDTO,
                                                            long dayId, DeliveryDayData dayData) {
        // Builds one transaction of type 505 for a delivery day. Route data is set in every case.
        // Stop data is set only outside off-cycle mode, where the status is 0; off-cycle
        // transactions get status 1 and no stop.
        TransactionDTO transactionDTO = new TransactionDTO();
        RouteDTO currentRoute = RouteAssistantApp.getCurrentRoute();
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
        if (!RouteAssistantApp.isOffCycleMode()) {
            StopDTO currentStop = RouteAssistantApp.getCurrentStop();
            transactionDTO.setStopID(currentStop.getOriginal_id());
            transactionDTO.setStopDto(currentStop);
        }
        transactionDTO.setType(505);
        transactionDTO.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
        transactionDTO.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        transactionDTO.setLongDate1(ABSDateUtils.fromLocalDateToLong(startDate));
        //If is Exchange Rule, retrieve original service or contract 
        if(customerProductDTO.getPlpc_id() == -1){
        	// A plpc id of -1 takes Long1 from an existing contract transaction for this customer
        	// product, and falls back to the contract product id when the query returns null.
        	TransactionDTO exchangeRuleDTO = DatabaseHelper.getInstance().getTransactionDBManager().
                    getTransactionForCustomerProductForContracts(customerProductDTO.getId());
        	transactionDTO.setLong1(exchangeRuleDTO != null ? exchangeRuleDTO.getLong1() : 
        		customerProductDTO.getContractProductId());
        }else{
        	transactionDTO.setLong1(customerProductDTO.getContractProductId());
        }
        
        // Negative plpc ids are stored as null in Long3.
        transactionDTO.setLong3(customerProductDTO.getPlpc_id() < 0 ? null : 
            customerProductDTO.getPlpc_id());
        transactionDTO.setLong2(((ConsumptionPointDTO) spinnerDeliveryConsumptionPoint.
                getSelectedItem()).getId());
        transactionDTO.setLong4(customerProductDTO.getSizeDTO().getId());
        transactionDTO.setLong5(customerProductDTO.getDeliveryScreenId());
        // Long6 holds the day digit and Long8 that day's new quantity.
        transactionDTO.setLong6(dayId);
        transactionDTO.setLong8(dayData != null ? (long) dayData.getNewValue() : null);
        // The frequency goes in Long9 only for types 1, 3 and 4, the types that show the frequency
        // field.
        if (currentDeliveryType == 1 || currentDeliveryType == 3 || currentDeliveryType == 4) {
            transactionDTO.setLong9((long) selectedDeliveryFrequency);
        }
        if (customerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.BM1M.
                getScreenId() && customerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.
                SAL.getScreenId()) {
            transactionDTO.setLong11(Utils.isNumber(editCirculatingInvDel.getText().toString()) ?
                    Long.parseLong(editCirculatingInvDel.getText().toString()) : 0);
        }
        // The billing quantity goes in Long13 only for the BM1F, BM1M and BM1D billing screens;
        // non-numeric text is stored as 0.
        if (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.
                BM1F.getScreenId() || customerProductDTO.getBillingScreenId() ==
                BillingScreenDefinitionEnum.BM1M.getScreenId() || customerProductDTO.
                getBillingScreenId() == BillingScreenDefinitionEnum.BM1D.getScreenId()) {
            transactionDTO.setLong13(Utils.isNumber(editBillingQtyDel.getText().toString()) ?
                    Long.parseLong(editBillingQtyDel.getText().toString()) : 0);
        }
        // Types 2 and 5 store the product's return schedule and the chosen return id, which is
        // null if the return spinner never reported a selection.
        if (currentDeliveryType == 2 || currentDeliveryType == 5) {
            transactionDTO.setLong14((long) customerProductDTO.getReturnSchedule());
            transactionDTO.setLong15(selectedDeliveryReturnId);
        }
        transactionDTO.setString1(editDeliveryRemark.getText().toString());
        transactionDTO.setConsumpPointProdDTO(consumPointProdDTO);
        transactionDTO.setCustomerProductDTO(consumPointProdDTO.getCustomerProduct());
        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
    }

    public boolean isMaxContractQtyExceeded(Integer enteredQty, int QtyLfContractOrdDl) {
		// Builds a new check process on each call with the loaded QMG limit, passing both
		// arguments through unchanged, and counts each exceeded result in noOfMaxExceeded.
		boolean returnValue = new QMGMaximumCheckProcess(currentActivity, 
				  currentCustomerProdQMGLimit, customerProductDTO, false)
				  .isMaxContractQtyExceeded(enteredQty, QtyLfContractOrdDl);
		if(returnValue){
			noOfMaxExceeded++;
		}
		return returnValue;
	}

	public void clearFocusOnTextFields() {
		// The counter is reset before focus is cleared, because clearing focus fires the focus
		// listeners, whose checks may add to the count for this pass.
		noOfMaxExceeded = 0;
    	if (editBillingQtyDel != null){
			editBillingQtyDel.clearFocus();
		}
		if(editCirculatingInvDel != null) {
			editCirculatingInvDel.clearFocus();
		}
		// For each day line with exactly four children, focus is cleared on the child at index 2.
		for (int i = 0; i < layoutDeliveryDays.getChildCount(); i++) {
            LinearLayout dayLine = (LinearLayout) layoutDeliveryDays.getChildAt(i);
            if (dayLine.getChildCount() == 4) {
                dayLine.getChildAt(2).clearFocus();
            }
        }
	}
}
