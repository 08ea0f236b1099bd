package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.beans.DeliveryDayData;
import abs.ra.activity.contract.beans.DeliveryScreenDefinitionEnum;
import abs.ra.activity.contract.beans.ReturnSchedulesEnum;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumpPointProdDelDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.FirstDeliverySchemeDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.DatePickerFragment;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.UIContractFactory;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.time.LocalDate;

import java.util.List;
import java.util.concurrent.Callable;

/**Full delivery processing. All these methods are the same,
 * it doesn't matter if you are creating a sales, garments or a straight
 * even exchange delivery.
 * */
public class DeliveryFullProcessing {
	
	//The maintenance types that reuse this functionality
	public static final int STRAIGHT_EVEN_EXCHANGE = 1;
	public static final int DELAYED_EXCHANGE = 2;
	public static final int STANDARD_QUANTITIES = 3;
	public static final int SALES = 4;
	public static final int GARMENTS= 5;
	//The UI for each maintenance type is different
	private int currentDeliveryType;

	//****Labels Delivery****
	private LinearLayout layoutDelivery;
	//****Labels Delivery****
	//**Labels Delivery Delivery Scheme**
	private TextView txtDeliveryScreenDescription;
	private EditText txtDeliveryComment;//editDeliveryRemark
	private LinearLayout layoutDeliveryStartDate;
	//**Labels Delivery Delivery Scheme**
	//**Labels Delivery Return**
	private LinearLayout layoutDeliveryReturn,layoutDeliveryFrequency,layoutDeliveryDays,layoutInstallScheme;
	private TextView txtDeliveryConsumptionPoint, txtDeliveryDepartment, txtDeliveryFrequency,txtInstallScheme;
	private Spinner spinnerDeliveryConsumptionPoint,spinnerDeliveryDepartment, spinnerDeliveryReturn, spinnerDeliveryFrequency,spinnerInstallScheme;
	private ArrayAdapter<ConsumptionPointDTO> adapterConsumptionPoint;
	private ArrayAdapter<ReturnSchedulesEnum> adapterReturn;
	private ArrayAdapter<DeliveryFrequencyDTO> adapterFrequency;
	private ArrayAdapter<DepartmentDTO> adapterDepartment;
	private ArrayAdapter<FirstDeliverySchemeDTO> adapterInstallScheme; //Only delayed exchange
	//**Labels Delivery Return**
	private TextView txtDeliveryStartDate;
	private ImageButton btnSelectDate;
	//****Delivery Days****
	private List<DepartmentDTO> customerDepartmentsList;
	private DepartmentDTO selectedDepartment;
	private ConsumptionPointDTO selectedConsumptionPoint;
	
	private Activity currentActivity;
	private LocalDate startDate;
	//Sparse Array: value type to reduce size compared with HashMap
	//For low sized values.
	//In this case the key describes one of the 7 days in a week...
	private SparseArray<DeliveryDayData> deliveryDayData = new SparseArray<DeliveryDayData>();
	private DatePickerFragment datePickerFragment;
	private List<ConsumptionPointDTO> departmentConsumptionPointsList;
	//Optional fields in some cases
	private Long selectedDeliveryReturnId;
	//According to the contract formula value delivery frequency is selected or not
	private int selectedDeliveryFrequency;
	private List<FirstDeliverySchemeDTO> customerFirstDeliverySchemes; //Only delayed exchange
	private FirstDeliverySchemeDTO selectedFirstDeliveryScheme;//Only delayed exchange
	private CustomerDTO currentCustomer;
	//The contract product that is necessary to do amendment, add delivery, etc
	private RSContractProdDTO rsContractProdDTO;
	
	/**
	 * Views are looked up in the activity, so its layout must already be inflated before this
	 * runs. Data and views are initialised before the listeners, because the listeners use the
	 * date picker and spinners created there.
	 */
	public DeliveryFullProcessing(Activity currentActivity,
			int currentDeliveryType) {
		this.currentActivity=currentActivity;
		this.currentDeliveryType=currentDeliveryType;
		initViewAndData();
		initListeners();
	}


	/**
	 * Initialize views (edittext and spinners) and data modal (lists, DTOs)
	 */
	private void initViewAndData() {
		//Gets data
		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		rsContractProdDTO = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
		customerDepartmentsList = DatabaseHelper.getInstance().getDepartmentDBMgr().getAllDepartmentsPerCustomer(currentCustomer.getId());
		
		//Inits views
		datePickerFragment = new DatePickerFragment();
		//***Delivery Department & CP preloaded if possible
		txtDeliveryDepartment = (TextView) currentActivity.findViewById(R.id.txtDeliveryDepartment) ;
		spinnerDeliveryDepartment =  (Spinner) currentActivity.findViewById(R.id.spinnerDeliveryDepartment);
		layoutDeliveryDays =  (LinearLayout) currentActivity.findViewById(R.id.layoutDeliveryDays);
		txtDeliveryConsumptionPoint = (TextView) currentActivity.findViewById(R.id.txtDeliveryConsumptionPoint) ;
		spinnerDeliveryConsumptionPoint =  (Spinner) currentActivity.findViewById(R.id.spinnerDeliveryConsumptionPoint);
		//***Delivery Delivery Scheme that depends on delivery type and return schedule
		layoutDelivery = (LinearLayout) currentActivity.findViewById(R.id.layoutDelivery);
		txtDeliveryScreenDescription =  (TextView) currentActivity.findViewById(R.id.txtDeliveryScreenDescription);
		layoutDeliveryStartDate = (LinearLayout) currentActivity.findViewById(R.id.layoutDeliveryStartDate);
		txtDeliveryComment = (EditText) currentActivity.findViewById(R.id.editDeliveryRemark);
		btnSelectDate = (ImageButton) currentActivity.findViewById(R.id.btnSelectDate);
		txtDeliveryStartDate = (TextView) currentActivity.findViewById(R.id.txtDeliveryStartDate);
		//***optional layouts views...
		layoutDeliveryReturn = (LinearLayout) currentActivity.findViewById(R.id.layoutDeliveryReturn);
		spinnerDeliveryReturn =  (Spinner) currentActivity.findViewById(R.id.spinnerDeliveryReturn);
		layoutDeliveryFrequency = (LinearLayout) currentActivity.findViewById(R.id.layoutDeliveryFrequency);
		spinnerDeliveryFrequency =  (Spinner) currentActivity.findViewById(R.id.spinnerDeliveryFrequency);
		txtDeliveryFrequency = (TextView) currentActivity.findViewById(R.id.txtDeliveryFrequency);
		layoutInstallScheme = (LinearLayout) currentActivity.findViewById(R.id.layoutInstallScheme);
		spinnerInstallScheme =  (Spinner) currentActivity.findViewById(R.id.spinnerInstallScheme);
		txtInstallScheme = (TextView) currentActivity.findViewById(R.id.txtInstallScheme);
		//***
		
		loadDepartmentsAndShowDepartmentSpinner();
		// Consumption points are loaded only when a department was preselected above.
		if (selectedDepartment != null) {
			loadConsumptionPointsAndShowConsPointSpinner();
		}

		populateDeliveryDayButtons();
		if (selectedDepartment == null) {
			return;
		}
		if(currentDeliveryType != DELAYED_EXCHANGE && currentDeliveryType != GARMENTS) {
			// A department was preselected, so the department spinner has at least one item
			// and getSelectedItem is not null here.
			createDayLine(((DepartmentDTO) spinnerDeliveryDepartment
					.getSelectedItem()).getServiceDays(),false);
		}else{
			createDayLine(((DepartmentDTO) spinnerDeliveryDepartment
					.getSelectedItem()).getServiceDays(),true);
			//If there is one day then enter quantity automatically
			if (((DepartmentDTO) spinnerDeliveryDepartment.getSelectedItem()).getServiceDays().length() == 1) {
				// parseInt works here because a service-day string of length one is a single digit
				// that doubles as the deliveryDayData key.
				setDeliveryDayCheckedOrIncreased(Integer.parseInt(((DepartmentDTO) spinnerDeliveryDepartment.getSelectedItem()).getServiceDays()), 
						new DeliveryDayData(1));
			}
		}
	}
	
	
	/**
	 * Refresh customer data. Customer can change in real time in the delivery 
	 * screens
	 */
	@SuppressWarnings("unchecked")
	public void refreshData(){
		// Called when the customer can change while the screen is shown. The contract product is
		// reloaded, and the return, install scheme and frequency choices are rebuilt for the
		// current delivery type.
		showRequiredFields();
		rsContractProdDTO = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
		setDeliveryScreenDescription();
		//Reset the delivery return and first deliver scheme
		if (currentDeliveryType == DELAYED_EXCHANGE || currentDeliveryType == GARMENTS) {
		    // The return adapter is recreated on every refresh, and the customer default is
		    // applied again afterwards. This replaces any return choice the user made before.
		    adapterReturn = new ArrayAdapter<ReturnSchedulesEnum>(currentActivity, android.R.layout.simple_spinner_dropdown_item, ReturnSchedulesEnum.values());
			spinnerDeliveryReturn.setAdapter(adapterReturn);
			selectDefaultReturnSchedule();
		}
		
		if (currentDeliveryType == DELAYED_EXCHANGE) {
			customerFirstDeliverySchemes = DatabaseHelper.getInstance().getFirstDeliverySchemeDBManager().getAllActiveFirstDeliverySchemes();
			if (customerFirstDeliverySchemes != null && customerFirstDeliverySchemes.size() > 0) {
				adapterInstallScheme = new ArrayAdapter<FirstDeliverySchemeDTO>(currentActivity, android.R.layout.simple_spinner_dropdown_item, 
						customerFirstDeliverySchemes);
				spinnerInstallScheme.setAdapter(adapterInstallScheme);
				// The default scheme is preselected only when there is more than one scheme to
				// choose from. With a single scheme, the spinner still holds it at position 0, but
				// it is shown as plain text instead.
				if (customerFirstDeliverySchemes.size() > 1) {
					selectDefaultFirstDeliveryScheme();	
				}
				// selectedFirstDeliveryScheme is filled by the spinner listener, or directly
				// below when the spinner is hidden because there is a single scheme.
				if (customerFirstDeliverySchemes.size() == 1) {//No select show as text
					selectedFirstDeliveryScheme = customerFirstDeliverySchemes.get(0);
					txtInstallScheme.setVisibility(View.VISIBLE);
					txtInstallScheme.setText(customerFirstDeliverySchemes.get(0).getDescription());
					spinnerInstallScheme.setVisibility(View.GONE);
				}
			}else{
				layoutInstallScheme.setVisibility(View.GONE);
			}
		}
		//spinner to show all the options.
		if (currentDeliveryType == STRAIGHT_EVEN_EXCHANGE || currentDeliveryType == STANDARD_QUANTITIES 
				|| currentDeliveryType == SALES){
			populateDeliveryFrequency();
		}
	}
	
	
	/**
	 * If there is 1 possible delivery frequency value then only show this
	 * readonly value, without select. In other cases show full list
	 * */
	@SuppressWarnings("unchecked")
	private void populateDeliveryFrequency() {
		//if it is a BM1F contract form the delivery frequency is the same 
		//as the one in the contract product
		if (rsContractProdDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1F.getScreenId()) {
			populateFrequencyTextView(new DeliveryFrequencyDTO(selectedDeliveryFrequency));
		}else{
			List<DeliveryFrequencyDTO>  deliveryFrequencies;
			//if it is a combo contract only shows the frequency available in the combination combo otherwise shows all
			if(!DatabaseHelper.getInstance().getRSContractProdComplDelFreqDBManager()
					.getDeliveryFrequencyComplContractList(rsContractProdDTO.getId()).isEmpty()) {
				deliveryFrequencies = DatabaseHelper.getInstance().getDeliveryFrequencyDBManager().getDeliveryFrequency(currentCustomer.getMinDeliveryFrequency(),
					false, -1L, rsContractProdDTO.getId());
			} else {
				deliveryFrequencies = DatabaseHelper.getInstance().getDeliveryFrequencyDBManager().getDeliveryFrequency(currentCustomer.getMinDeliveryFrequency(),
						false, -1L, -1L);
			}
			//if sales then add a extra option
			if (currentDeliveryType == SALES) {
				// Sales get an extra frequency entry with value -1. Because of this, a sales list
				// always has at least two entries unless the query returns nothing.
				deliveryFrequencies.add(new DeliveryFrequencyDTO(-1));
			}
			// A single choice is written straight into selectedDeliveryFrequency by
			// populateFrequencyTextView, because no spinner event will fire for it.
			if (deliveryFrequencies.size() == 1) {//No select show as text
				populateFrequencyTextView((DeliveryFrequencyDTO)deliveryFrequencies.get(0));
			}else{
				adapterFrequency = new ArrayAdapter<DeliveryFrequencyDTO>(currentActivity, android.R.layout.simple_spinner_dropdown_item, 
						deliveryFrequencies);
				spinnerDeliveryFrequency.setAdapter(adapterFrequency);
			}
		}
		
	}
	
	public void populateFrequencyTextView(
			DeliveryFrequencyDTO deliveryFrequencyDTO) {
		spinnerDeliveryFrequency.setVisibility(View.GONE);
		txtDeliveryFrequency.setVisibility(View.VISIBLE);
		txtDeliveryFrequency.setText(DeliveryFrequencyDTO.getDescription(deliveryFrequencyDTO.getDelf()));
		selectedDeliveryFrequency = deliveryFrequencyDTO.getDelf();
		
	}


	/**
	 * Show the correct delivery screen definition
	 * */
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
				//Nothing
				break;
		}
		
	}

	private void initListeners() {
		btnSelectDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				datePickerFragment.show(currentActivity.getFragmentManager(), "datePicker");
				//Forces the IU to be refreshed
				currentActivity.invalidateOptionsMenu();
			}
		});

		datePickerFragment.setDatePickerListener((year, monthOfYear, dayOfMonth) -> onDatePicked(year, monthOfYear, dayOfMonth));
		
		spinnerDeliveryConsumptionPoint.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				selectedConsumptionPoint = (ConsumptionPointDTO) spinnerDeliveryConsumptionPoint
						.getSelectedItem();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerDeliveryDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// The old day lines are removed before new ones are created. Without this step,
				// lines for both departments would pile up in the layout.
				layoutDeliveryDays.removeAllViews();//Clears the day lines of the previous department
				populateDeliveryDayButtons();
				selectedDepartment = (DepartmentDTO) spinnerDeliveryDepartment
						.getSelectedItem();
				// Consumption points depend on the selected department, so they are reloaded after
				// selectedDepartment is set. This resets selectedConsumptionPoint to the first
				// point of the new department.
				loadConsumptionPointsAndShowConsPointSpinner();
				//Delayed exchange and garments use delivery day lines, the others modifiable ones
				if(currentDeliveryType != DELAYED_EXCHANGE && currentDeliveryType != GARMENTS){
					createDayLine(selectedDepartment.getServiceDays(), false);
				}else{
					createDayLine(selectedDepartment.getServiceDays(), true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerDeliveryFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				DeliveryFrequencyDTO deliveryFrequencyDTO = (DeliveryFrequencyDTO) spinnerDeliveryFrequency.getItemAtPosition(position);
				selectedDeliveryFrequency = deliveryFrequencyDTO.getDelf();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		if (spinnerDeliveryReturn != null){
			spinnerDeliveryReturn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					ReturnSchedulesEnum schedule = (ReturnSchedulesEnum) spinnerDeliveryReturn.getItemAtPosition(position);
					selectedDeliveryReturnId = schedule.getReturnScheduleID();
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
		}
		
		if (spinnerInstallScheme != null){
			spinnerInstallScheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					selectedFirstDeliveryScheme = (FirstDeliverySchemeDTO) spinnerInstallScheme.getItemAtPosition(position);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
		}
	}
	
	private void onDatePicked(int year, int monthOfYear, int dayOfMonth){
		// LocalDate.of takes a month from 1 to 12, so the listener must deliver a month that is
		// already 1-based. A 0-based month would shift the date by one month or throw for
		// December.
		LocalDate newDate = LocalDate.of(year, monthOfYear, dayOfMonth);
		//This encompasses a validation: the date can't be in the past to be updated.
		//the minimum date is tomorrow
		if (newDate.compareTo(ABSDateUtils.getLocalDate()) >= 1){
			txtDeliveryStartDate.setText(ABSDateUtils
					.formatDateUsingDeviceSettings(currentActivity, newDate.atStartOfDay(), false));
			startDate = newDate;
		}else{
			CustomToast.showLong(
							currentActivity,
							currentActivity.getResources().getString(
									R.string.msgDateHigher)
									+ " "
									+ ABSDateUtils
											.formatDateUsingDeviceSettings(currentActivity, 
													ABSDateUtils.getLocalDate().atStartOfDay(), false));
		}
	}
	
	/**Selected delivery type shows the possible options
	 * */
	public void showRequiredFields() {
		layoutDelivery.setVisibility(View.VISIBLE);
		layoutDeliveryStartDate.setVisibility(View.VISIBLE);
		txtDeliveryComment.setVisibility(View.VISIBLE);
		if (currentDeliveryType == DELAYED_EXCHANGE || currentDeliveryType == GARMENTS){
			layoutDeliveryReturn.setVisibility(View.VISIBLE);
		}
		if (currentDeliveryType == STRAIGHT_EVEN_EXCHANGE || currentDeliveryType == STANDARD_QUANTITIES 
				|| currentDeliveryType == SALES){
			layoutDeliveryFrequency.setVisibility(View.VISIBLE);
		}
		if (currentDeliveryType == DELAYED_EXCHANGE){
			layoutInstallScheme.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Creates one day line per service day, as a delivery day line or as a
	 * modifiable day line depending on validateContractStroked.
	 */
	private void createDayLine(String days, boolean validateContractStroked) {
		if (days.isEmpty()) {
			return;
		}
		
		// Splits the day string into single characters without a leading empty element, e.g. "135"
		// gives ["1","3","5"]. Each character is one service day key from 1 to 7.
		String [] daysArray = days.split("(?!^)");	
		for (int i=0; i<daysArray.length; i++) {
			View createdView;
			if (validateContractStroked) {
				createdView = UIContractFactory.createNewDeliveryDayLine(currentActivity, daysArray[i], daysArray.length == 1); 
			} else {
				createdView = UIContractFactory.createNewModifiableDayLine(currentActivity, daysArray[i]); 
			}
			layoutDeliveryDays.addView(createdView);
		}
	}
	
	private void loadDepartmentsAndShowDepartmentSpinner(){
		adapterDepartment = new ArrayAdapter<DepartmentDTO>(currentActivity, android.R.layout.simple_spinner_dropdown_item, 
				customerDepartmentsList);
		spinnerDeliveryDepartment.setAdapter(adapterDepartment);
		// The department label and spinner are shown only when there is more than one department
		// to choose from. With one department, it is used silently as the preselected one.
		txtDeliveryDepartment.setVisibility(customerDepartmentsList.size()>1 ? View.VISIBLE:View.GONE);
		spinnerDeliveryDepartment.setVisibility(customerDepartmentsList.size() > 1 ? View.VISIBLE : View.GONE);
		if(customerDepartmentsList.size() >= 1 ){
			selectedDepartment = customerDepartmentsList.get(0);
		}
	}
	
	private void loadConsumptionPointsAndShowConsPointSpinner(){
		departmentConsumptionPointsList= DatabaseHelper.getInstance().getConsumptionPointDBManager()
				.getAllConsumptionPointsPerDepartment(selectedDepartment.getId());
		adapterConsumptionPoint = new ArrayAdapter<ConsumptionPointDTO>(currentActivity, android.R.layout.simple_spinner_dropdown_item, 
				departmentConsumptionPointsList);
		spinnerDeliveryConsumptionPoint.setAdapter(adapterConsumptionPoint);
		showConsumptionPointSpinners();
	}
	
	private void showConsumptionPointSpinners(){
		txtDeliveryConsumptionPoint.setVisibility(departmentConsumptionPointsList.size()>1 ? View.VISIBLE:View.GONE);
		spinnerDeliveryConsumptionPoint.setVisibility(departmentConsumptionPointsList.size() > 1 ? View.VISIBLE : View.GONE);
		// With an empty list, the previously selected consumption point stays selected, and the
		// transaction then uses an ID from another department.
		if(departmentConsumptionPointsList.size() >= 1 ){
			selectedConsumptionPoint = departmentConsumptionPointsList.get(0);
		}
	}
	
	/**
	 * Selects the customer's default return schedule, linen or garment
	 * depending on the type of merchandise
	 * */
	public void selectDefaultReturnSchedule(){
		int defaultReturnSchedule;
		// Merchandise type 1 uses the customer's linen default, type 2 uses the garment default,
		// and any other type falls back to schedule 1.
		if (rsContractProdDTO.getProductDTO().getTypeOfMerchandise() == 1) {
			defaultReturnSchedule  = currentCustomer.getLinenDfltReturnSchedule();
		} else {
			if (rsContractProdDTO.getProductDTO().getTypeOfMerchandise() == 2) {
				defaultReturnSchedule  = currentCustomer.getGarmentDfltReturnSchedule();
			} else {
				defaultReturnSchedule  = 1;//Default value for other merchandise
			}
		}
		// Return schedules are stored 1-based while spinner positions are 0-based, e.g. schedule 3
		// selects position 2. A stored value of 0 or one larger than the enum count gives an
		// invalid position.
		spinnerDeliveryReturn.setSelection(defaultReturnSchedule - 1);
	}

	public void selectDefaultFirstDeliveryScheme() {
		for (FirstDeliverySchemeDTO firstDeliverySchemeDTO : customerFirstDeliverySchemes) {
			if (firstDeliverySchemeDTO.isDefaultDS()){
				spinnerInstallScheme.setSelection(customerFirstDeliverySchemes.
						indexOf(firstDeliverySchemeDTO));
				break;
			}
		}
	}
	/**
	 * Loads the 7 days with 0 quantities
	 * */
	private void populateDeliveryDayButtons(){
		// The seven days are filled only once. Switching department keeps the quantities already
		// entered for each day key, even though the day lines themselves are rebuilt.
		if (deliveryDayData.size() == 0) {
			for (int i=1; i<=7; i++) {
				deliveryDayData.put(i, new DeliveryDayData(0));
			}
		}
	}
	
	/**When a delivery quantity is added to a day of a week
	 * then happen 2 things:
	 * First: day is tagged as checked
	 * Second, if not set yet or in the past, Start date is filled with local date
	 * */
	public void setDeliveryDayCheckedOrIncreased(int whichDay, DeliveryDayData deliveryDayData) {
		this.deliveryDayData.put(whichDay, deliveryDayData);		
		LocalDate currentDate = ABSDateUtils.getLocalDate();
		// The start date is set to today when no date has been set yet or it lies in the past, so
		// a future date chosen earlier with the date picker is kept.
		if (startDate == null || startDate.compareTo(currentDate) < 0){
			startDate = currentDate;
			txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(currentActivity, currentDate.atStartOfDay(), false));
		}
	}
	
	/**
	 * Returns the total delivery day quantity (billing) for all possible 7 days in the week
	 * */
	public int getBillingQty() {
		int sumOfBillingQuantities=0;
		// This loop relies on the keys being exactly 1 to 7, as filled by
		// populateDeliveryDayButtons. Its upper bound is the number of entries, not the largest
		// key.
		for (int i=1; i<=deliveryDayData.size(); i++) {
			sumOfBillingQuantities += this.deliveryDayData.get(i).getNewValue();
		}
		return sumOfBillingQuantities;
	}
	/**
	 * When Complete buttons is pressed, means ADDDELIVERY maintenance
	 * DTOs are generated and saved in database.
	 * */
	public void createDeliveryTransaction(final CustomerProductDTO customerProductDTO) {
		//The transaction involves multiple DAOs. Attach in a single transaction call
		try {
			// Everything below runs in one database transaction, so if saving any delivery,
			// transaction or customer product update fails, all the saves are undone together. The
			// exception is logged and rethrown, so the caller knows that nothing was stored.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
				    new Callable<Void>() {
						@Override 
						public Void call() throws Exception {
							ConsumpPointProdDTO consumpPointProductDTO = createNewConsumptionPointProduct(customerProductDTO);
							//Creates the possible deliveries
							String [] selectedDepartmentDaysArray = selectedDepartment.getServiceDays().split("(?!^)");
							for (int i = 0; i < selectedDepartmentDaysArray.length; i++) {
						    	TransactionDTO transactionDTO = createTransactionDTO();
						    	transactionDTO.setCustomerProductDTO(customerProductDTO);
								int currentDay = Integer.parseInt(selectedDepartmentDaysArray[i]);
								// Only days with a positive new quantity produce a delivery row
								// and a transaction. A transaction DTO is still built for every
								// service day, but it is only saved inside this branch.
								if (deliveryDayData.get(currentDay).getNewValue() > 0) {
						    		createNewConsumpPointProdDel(consumpPointProductDTO, currentDay, deliveryDayData.get(currentDay).getNewValue());
						    		createTransactionInDB(transactionDTO, consumpPointProductDTO, currentDay, deliveryDayData.get(currentDay));
						    	}
								
							}
							//Possible return days. Only update when one was selected
					    	if (selectedDeliveryReturnId != null) {
					    		customerProductDTO.setReturnSchedule(selectedDeliveryReturnId.intValue());
					    		DatabaseHelper.getInstance().getCustProdDBMgr().update(customerProductDTO);	
					    	}
					    	return null; 
						} 
					});
		} catch (Exception e) {
			RaLog.e("", e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A delivery creates a transaction ADDCP 505
	 * @param transactionDTO: 
	 * @param delDayData: The delivery data of the day, which contains
	 * the delivery and the original value, in case it is modified
	 * */
	private void createTransactionInDB(TransactionDTO transactionDTO, 
			ConsumpPointProdDTO consumpPointProductDTO, long currentDay, DeliveryDayData delDayData) {
		transactionDTO.setLong6(currentDay);
		transactionDTO.setConsumpPointProdDTO(consumpPointProductDTO);
		/**Update the original qty and new qty in the transaction*/
		transactionDTO.setLong7(delDayData != null ?Long.valueOf(delDayData.getOriginalValue()) : null);
		
		// Long5 holds the delivery screen id set in createTransactionDTO. For DEX, the new
		// quantity is written as 0 rather than the entered value.
		if(transactionDTO.getLong5() == DeliveryScreenDefinitionEnum.DEX.getScreenId()){
			transactionDTO.setLong8(Long.valueOf(0));
		}else{
			transactionDTO.setLong8(delDayData != null ? Long.valueOf(delDayData.getNewValue()) : null);	
		}
		
		if (rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.DEX.getScreenId()) {
			transactionDTO.setLong16(selectedFirstDeliveryScheme != null ? Long.valueOf(selectedFirstDeliveryScheme.getId()) : null);//LONG16 
		}
		
		if (rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.SER.getScreenId() 
				|| rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.SAL.getScreenId()
				|| rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.STO.getScreenId()) {
			transactionDTO.setLong9((long) selectedDeliveryFrequency); 
		}
		transactionDTO.setLong10(null);//To be developed LONG10 
		transactionDTO.setLong11(Long.valueOf(UIContractFactory.getCircInventoryQty(currentActivity)));//LONG11 
		transactionDTO.setLong12(null);//To be developed LONG12
		transactionDTO.setLong13(Long.valueOf(UIContractFactory.getBillingQty(currentActivity))); //LONG13: Delivery Days Quantity
		
		if (rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.DEX.getScreenId() 
				|| rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.GARM.getScreenId()) {
			transactionDTO.setLong14(null);//To be developed LONG14
			transactionDTO.setLong15(selectedDeliveryReturnId); //LONG15: Delivery return days up to x days
		}
		transactionDTO.setString1(getDeliveryComment());//STRING1
		DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO); 
	}
	
	private TransactionDTO createTransactionDTO() {
		TransactionDTO transactionDTO = new TransactionDTO();
		RouteDTO currentRoute = RouteAssistantApp.getCurrentRoute();
		transactionDTO.setRouteDto(currentRoute);
		transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
		// Stop data is attached only on a route cycle. Off-cycle transactions have no stop and are
		// created with status 1 instead of 0.
		if (!RouteAssistantApp.isOffCycleMode()) {
			StopDTO currentStopInRoute = RouteAssistantApp.getCurrentStop();
			transactionDTO.setStopID(currentStopInRoute.getOriginal_id());
			transactionDTO.setStopDto(currentStopInRoute);
		}
		transactionDTO.setType(505);//Add Consumption Point
		transactionDTO.setStatus(RouteAssistantApp.isOffCycleMode()? 1 : 0);
		transactionDTO.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
		transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transactionDTO.setExportedTimestamp(null);
		transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transactionDTO.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
		// The start date is stored as a long. areAllFieldsFilled checks that the date text is not
		// empty before this is reached.
		transactionDTO.setLongDate1(ABSDateUtils.fromLocalDateToLong(getStartDate()));
		transactionDTO.setLong1(rsContractProdDTO.getId());//LONG1 RS-Contract-Product
		
		if (selectedConsumptionPoint != null) {
			transactionDTO.setLong2(selectedConsumptionPoint.getId());//LONG2 Consumption point ID
		}
		
		transactionDTO.setLong3(null);//To be developed
				
		transactionDTO.setLong4(rsContractProdDTO.getSizeDTO().getId());//LONG4
		transactionDTO.setLong5(rsContractProdDTO.getDeliveryScreenId());
		return transactionDTO;
	}
	
	public LocalDate getStartDate() {
		return startDate;
	}
	
	public String getDeliveryComment(){
		return txtDeliveryComment.getText().toString();
	}
	
	public DeliveryDayData getDeliveryDayData(int whichDay) {
		// Before the seven days are filled, any day reads as a zero quantity. After that, a key
		// outside 1 to 7 returns null.
		if (deliveryDayData == null || deliveryDayData.size() == 0) {
			return new DeliveryDayData(0);
		}
		return deliveryDayData.get(whichDay);
	}
	
	public boolean isThereAtLeastOneDeliveryDay() {
		if (deliveryDayData == null || deliveryDayData.size() == 0) {
			return false;
		}
		boolean thereIsOneDeliveryDay = false;
		// Same 1-to-size loop as getBillingQty. A day counts only when its new quantity is
		// non-zero and differs from the original quantity, so re-entering an unchanged value does
		// not count.
		for (int i=1; i<=deliveryDayData.size(); i++) {
			DeliveryDayData currentDayData = deliveryDayData.get(i);
			if (currentDayData.getNewValue() != 0 && 
					(currentDayData.getNewValue() != currentDayData.getOriginalValue())) {
				thereIsOneDeliveryDay = true;
				break;
			}
		}
		return thereIsOneDeliveryDay;
	}
	
	/**
	 *  Removes focus from text fields
	 */
	public void clearFocusOnTextFields() {
		for(int i=0; i < layoutDeliveryDays.getChildCount(); i++){
			LinearLayout excLayout = (LinearLayout) layoutDeliveryDays.getChildAt(i);
			// Only day lines with four children have an editable quantity field at child index 2,
			// so lines with any other layout are skipped.
			if (excLayout.getChildCount() == 4){
				View view = excLayout.getChildAt(2);
				view.clearFocus();
			}
		}
	}
	
	public boolean areAllFieldsFilled(){
		if(!isThereAtLeastOneDeliveryDay())
			return false;
		// The start date is checked through its displayed text, so a date set by either the picker
		// or a quantity entry satisfies it.
		if("".equals(txtDeliveryStartDate.getText().toString()))
			return false;
		return true;
	}
	
	/**
	 * Create new consumption point product, save it and return it
	 * 
	 * @return the saved consumption point product
	 */
	public ConsumpPointProdDTO createNewConsumptionPointProduct(CustomerProductDTO customerProductDTO){
		ConsumpPointProdDTO consumPointProdDTO = new ConsumpPointProdDTO();
		consumPointProdDTO.setConsumptionPoint(selectedConsumptionPoint);
		consumPointProdDTO.setCustomerProduct(customerProductDTO);
		consumPointProdDTO.setCircInventory((int) UIContractFactory.getCircInventoryQty(currentActivity));
		consumPointProdDTO.setBillingQty((int) UIContractFactory.getBillingQty(currentActivity));
		consumPointProdDTO.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
		// A frequency of 0 means none was chosen and is stored as 1. The same rule is applied to
		// each delivery row in createNewConsumpPointProdDel.
		consumPointProdDTO.setDeliveryFreq(selectedDeliveryFrequency == 0 ? 1 : selectedDeliveryFrequency);
		DatabaseHelper.getInstance().getConsumpPointProdDBManager().createOrUpdate(consumPointProdDTO);
		return consumPointProdDTO;
	}
	
	/**
	 * Create new consumption point product delivery and save it
	 */
	public void createNewConsumpPointProdDel(ConsumpPointProdDTO consumpPointProd, 
			int whichDay, int quantity){
		ConsumpPointProdDelDTO consumpPointProdDel = new ConsumpPointProdDelDTO();
		consumpPointProdDel.setPlpdId(consumpPointProd.getPlpdId());
		consumpPointProdDel.setConsumptionPointProd(consumpPointProd);
		consumpPointProdDel.setDeliveryFreq(selectedDeliveryFrequency == 0 ? 1 : selectedDeliveryFrequency);
		consumpPointProdDel.setDayId(whichDay);
		consumpPointProdDel.setQuantity(quantity);		
		DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().createOrUpdate(consumpPointProdDel);
	}


	public void setSelectedDeliveryFrequency(int selectedDeliveryFrequency) {
		this.selectedDeliveryFrequency = selectedDeliveryFrequency;
	}
	
}
