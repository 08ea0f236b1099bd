/*
 * Shows the current stop of the current route (customer, address, instructions, payment and proof
 * flags, today's opening and break hours, products), reloaded from DatabaseHelper on every resume,
 * and lets the driver record arrival there. The arrive button branches on the stop's status. It
 * may write a type-200 arrival transaction, set the stop to status 4 and open StopActionsActivity,
 * offer to cancel a type-202 stop transaction, or just show a toast. The options menu opens the
 * undeliverable and contact dialogs, the map and the off-cycle customer screen, and is re-prepared
 * after each refresh. Phone calls, map opening and GPS capture all wait on PermissionsUtil, so
 * phoneNr and checkLocationPermission carry the pending intent until onPermissionGranted runs.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.locationpicture.LocationPicturesActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.dao.BusinessHoursDTO;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DeliveryProduct;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;
import abs.ra.fragment.ContactDialog;
import abs.ra.fragment.UndeliverableStopDialog;
import abs.ra.gps.LocationCapture;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.PermissionsUtil;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import java.util.List;

/**
 * Implements the two dialog listener interfaces and PermissionsUtil.PermissionListener so that
 * dialog buttons and permission results call back into this activity.
 */
public class StopDetailsActivity extends Activity implements ContactDialog.ContactDialogListener, UndeliverableStopDialog.UndeliverableStopDialogListener, PermissionsUtil.PermissionListener {
	private static final String TAG = StopDetailsActivity.class.getName();

	/**
	 * Null until refreshData first runs. refreshData, isUndeliverableScreenEnabled and
	 * isContactPersonScreenEnabled all reassign it from the database by
	 * RouteAssistantApp.getCurrentStopID().
	 */
	private StopDTO currentStop;
	private ListView listViewProducts;
	private Button btnArrive;
	private LinearLayout layoutBanner;
	private Button btnLocationPictures;

	private TextView txtCustomerName;
	private TextView txtCustomerNr;
	private TextView txtDrivingInstruction;
	private TextView txtDeliveryInstructions;
	private TextView txtFullPaymentOnDelivery;
	private TextView txtStreet;
	private TextView txtCity;
	private TextView txtRanking;
	private TextView txtCashOnDelivery;
	private TextView txtSignatureRequired;
	private TextView txtProofOfVistRequired;
	private TextView txtOpen;
	private TextView txtBreakHours;
	/**
	 * Written by OnDialWork before the phone permission is requested, and read by openCallIntent
	 * once the grant arrives.
	 */
	private String phoneNr;
	/**
	 * Set to true only in createArriveAtStopTransaction; onPermissionGranted uses it to choose
	 * between GPS capture for arrival and opening the map, and clears it once used.
	 */
	private boolean checkLocationPermission;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stopdetailsheader);

		initViewAndData();
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here shows changes made on screens opened from this one when the user returns;
		// it also performs the first fill, since onResume follows onCreate.
		refreshData();
	}

	/**
	 * Only binds the views; all values are filled later by refreshData.
	 */
	public void initViewAndData() {
		btnArrive = (Button) findViewById(R.id.btnArrive);
		txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
		listViewProducts = (ListView) findViewById(R.id.listStopDetailsProducts);

		txtCustomerNr = (TextView) findViewById(R.id.customerNr);
		txtStreet = (TextView) findViewById(R.id.txtStreet);
		txtCity = (TextView) findViewById(R.id.txtCity);
		txtDrivingInstruction = (TextView) findViewById(R.id.txtDrivingInstruction);
		txtDeliveryInstructions = (TextView) findViewById(R.id.txtDeliveryInstructions);
		txtFullPaymentOnDelivery = (TextView) findViewById(R.id.txtFullPaymentOnDelivery);
		txtRanking = (TextView) findViewById(R.id.txtRanking);
		txtCashOnDelivery = (TextView) findViewById(R.id.txtCashOnDelivery);
		txtSignatureRequired = (TextView) findViewById(R.id.signatureRequired);
		txtProofOfVistRequired = (TextView) findViewById(R.id.proofOfVistRequired);
		txtOpen = (TextView) findViewById(R.id.txtOpen);
		txtBreakHours = (TextView) findViewById(R.id.breakHours);

		layoutBanner = (LinearLayout) findViewById(R.id.layoutBanner);
		btnLocationPictures = (Button)findViewById(R.id.btnLocationPictures);
	}

	public void initListeners() {
		btnArrive.setOnClickListener(view->actionArriveAtStop());
		btnLocationPictures.setOnClickListener(view->actionLocationPictures());
	}

	/**
	 * Opens the pictures screen only when a delivery point exists for the current stop, otherwise
	 * shows a toast. The button stays clickable even when initLocationPicturesView has dimmed it.
	 */
	private void actionLocationPictures() {
		if(isDeliveryPointDefined()) {
			Intent intent = new Intent(getApplicationContext(), LocationPicturesActivity.class);
			startActivity(intent);
		} else {
			CustomToast.showLong(getApplicationContext(), getString(R.string.msgDeliveryPointNotDefined));
		}
	}

	private void actionArriveAtStop() {
		if(currentStop != null){
			// For statuses 0 and 3, arrival is recorded only when this lookup for the current
			// route and stop returns null.
			StopDTO currentStopInProgress = DatabaseHelper.getInstance().getStopDbMgr().getStopAlreadyInProgress(RouteAssistantApp.getCurrentRouteID(), currentStop.getId());
			switch (currentStop.getStatus()){
				case 0:
				case 3:
					if (currentStopInProgress == null) {
						createArriveAtStopTransaction();
					}
					break;
				case 2:
					StopDetailsActivity context = this;
					// Looks up the type-202 transaction by the app's current stop ID, the same ID
					// refreshData used to load currentStop.
					TransactionDTO unDeliverableTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(RouteAssistantApp.getCurrentRouteID(), RouteAssistantApp.getCurrentStopID(), 202);
					// Access mode 3 wins over everything else: only a toast is shown, whatever
					// transactions exist.
					if (currentStop.getAccessMode() == 3) {
						CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgArriveAtUndeliveredStopRouteCompleted));
					} else if (unDeliverableTransaction != null && unDeliverableTransaction.getStatus().intValue() != 2) {
						if (currentStopInProgress != null) {
							Intent intent = new Intent(getApplicationContext(), StopActionsActivity.class);
							startActivity(intent);
						} else {
							context.askForCancelUndeliverable();
						}
					} else {
						CustomToast.showLong(getApplicationContext(), R.string.msgArriveAtUndeliveredStop);
					}
					break;
				// Statuses 1 and 4 skip recording arrival and open StopActionsActivity after
				// setting the current customer ID. Statuses not listed in the switch do nothing.
				case 1:
				case 4:
					Intent intent = new Intent(getApplicationContext(), StopActionsActivity.class);
					RouteAssistantApp.setCurrentCustomerID(currentStop.getCustomerID());
					startActivity(intent);
					break;
			}
		}
	}
	
	/**
	 * currentStop must be assigned first, because setCurrentStopData, hasPOVBarcodeDefined and
	 * initProductListView all read the field. The button label is changed only for statuses 1 and
	 * 4; otherwise it keeps its current text.
	 */
	public void refreshData(){
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		CustomerDTO customer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(currentStop.getCustomerID());
		StopDataDTO stopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
		BusinessHoursDTO activeBusinessHours = DatabaseHelper.getInstance().getBusinessHourDbManager().getTodayBusinessHours(currentStop.getCustomerID());
		btnArrive.setVisibility(RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode") ? View.GONE : View.VISIBLE);
		if (currentStop.getStatus() == 1) {
			btnArrive.setText(getResources().getString(R.string.btnView));
		}
		if (currentStop.getStatus() == 4) {
			btnArrive.setText(getResources().getString(R.string.btnContinue));
		}
		if(currentStop != null){
			setCurrentStopData(customer);
		}
		if(stopData != null){
			setStopDataValues(stopData, activeBusinessHours);
		}
		showPreviewBanner();
		initProductListView();
		// Makes the system call onPrepareOptionsMenu again, so menu items are enabled against the
		// freshly loaded stop.
		invalidateOptionsMenu();
		initLocationPicturesView();
	}

	private void initLocationPicturesView() {
        // Alpha 70 out of 255 dims the button. mutate() keeps the change from reaching other views
        // that share the same background drawable state.
        if (!isDeliveryPointDefined()) {
            btnLocationPictures.getBackground().mutate().setAlpha(70);
        }
    }

	private void showPreviewBanner(){
		layoutBanner.setVisibility(RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode") ? View.VISIBLE : View.GONE);
	}

	private void setCurrentStopData(CustomerDTO customer) {
		txtCustomerName.setText(currentStop.getCustomername());
		txtCustomerNr.setText(String.valueOf(currentStop.getCustomerNumber()));
		txtStreet.setText(currentStop.getAddress1());



		// For country codes US, CA and ME the second line reads "address2, city, state, zip".
		// Elsewhere address2 gets its own line, followed by "zip city". A null or empty address2
		// is left out in both layouts.
		if("US".equals(currentStop.getNavigationCountryCode()) || "CA".equals(currentStop.getNavigationCountryCode())
			||  "ME".equals(currentStop.getNavigationCountryCode())) {
			txtCity.setText(((currentStop.getAddress2() != null && !"".equals(currentStop.getAddress2())? currentStop.getAddress2() + ", " : "")) + currentStop.getCustomerCity() + ", " + currentStop.getCustomerState() + ", " + currentStop.getCustomerZipcode());
		} else {
			txtCity.setText(((currentStop.getAddress2() != null && !"".equals(currentStop.getAddress2())? currentStop.getAddress2() + "\n": "")) + currentStop.getCustomerZipcode() + " " + currentStop.getCustomerCity());
		}
		
		// Only null hides the view; an empty string leaves it visible and blank.
		if(currentStop.getDrivingInstructions() == null){
			txtDrivingInstruction.setVisibility(View.GONE);
		}else {
			txtDrivingInstruction.setText(currentStop.getDrivingInstructions());
		}

		if(currentStop.getDeliveryInstructions() == null){
			txtDeliveryInstructions.setVisibility(View.GONE);
		}else {
			txtDeliveryInstructions.setText(currentStop.getDeliveryInstructions());
		}



		txtFullPaymentOnDelivery.setVisibility(currentStop.isFullPaymentOnDelivery()? View.VISIBLE : View.GONE);

		// Without a customer row the ranking view keeps whatever text it already had.
		if(customer!=null) {
			txtRanking.setText(customer.getCustomerRanking());
		}
	}

	private void setStopDataValues(StopDataDTO stopData, BusinessHoursDTO activeBusinessHours) {
		// Cash on delivery is taken from the stop's invoices, not from stopData, while the
		// signature flag comes from stopData.
		boolean isCodVisible = DatabaseHelper.getInstance().getInvoiceDbMgr().hasCOD(RouteAssistantApp.getCurrentStopID());
		txtCashOnDelivery.setVisibility(isCodVisible ? View.VISIBLE : View.GONE);
		txtSignatureRequired.setVisibility(stopData.isSignatureRequired()? View.VISIBLE : View.GONE);
		txtProofOfVistRequired.setVisibility(hasPOVBarcodeDefined()? View.VISIBLE : View.GONE);

		if(activeBusinessHours != null) {
			txtOpen.setVisibility(View.VISIBLE);
			txtOpen.setText(getResources().getString(R.string.Open) + " " + activeBusinessHours.getStartTime() + " - " + activeBusinessHours.getEndTime());
		} else {
			txtOpen.setVisibility(View.GONE);
		}
		String breakHours = DatabaseHelper.getInstance().getBusinessHourDbManager().getBreakingHours(currentStop.getCustomerID());

		// An empty string from getBreakingHours hides the line; any other value is shown after the
		// "breakTime" label.
		if(!"".equals(breakHours)){
			txtBreakHours.setVisibility(View.VISIBLE);
			txtBreakHours.setText(getResources().getString(R.string.breakTime)+ " " + breakHours);
		} else {
			txtBreakHours.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_stopdetails_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true so the event is not passed on. Unknown IDs go to the
        // superclass.
        switch (item.getItemId()) {            
            case R.id.action_undeliverable:
                FragmentManager fm = getFragmentManager();
                UndeliverableStopDialog dialog = new UndeliverableStopDialog();
                dialog.show(fm, "Undeliverable");
                return true;
            case R.id.action_contact:
                FragmentManager contactFm = getFragmentManager();
                ContactDialog contactDialog = new ContactDialog();
                contactDialog.show(contactFm, "Contact");
                return true;
            case R.id.action_map_location:
				// The map opens only after the location grant reaches onPermissionGranted, and
				// then only while checkLocationPermission is false.
				PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_LOCATION);
                return true;
			case R.id.action_offCycleCustomer:
				// Off-cycle entry is refused while an autosync upload runs or after the current
				// route has been exported. Otherwise the global off-cycle mode and the calling TAG
				// are set before the screen starts.
				if(!RouteAssistantApp.isUploadWithAutosyncInProgress() && !DatabaseHelper.getInstance().getRouteDbMgr().isCurrentRouteExported(RouteAssistantApp.getCurrentRouteID())) {
					Intent intent = new Intent(getApplicationContext(), OffCycleCustomerActivity.class);
					RouteAssistantApp.setOffCycleMode(true);
					RouteAssistantApp.setOffCycleCalledFromActivity(TAG);
					startActivity(intent);
				}else{
					CustomToast.showLong(getApplicationContext(), getString(R.string.msgOffCycleSyncMessage));
				}
				return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	private void openMapActivity() {
		Intent intent = new Intent(this, MapActivity.class);
		startActivity(intent);
	}

	private void openCallIntent() {
		// ACTION_CALL places the call directly, which is why OnDialWork asks for the phone
		// permission first. phoneNr is whatever number was stored last.
		Intent worldIntent = new Intent(Intent.ACTION_CALL);
		worldIntent.setData(Uri.parse("tel:" + phoneNr));
		startActivity(worldIntent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
     	// Disabled items are also dimmed to alpha 70 on a mutated icon, so the shared icon
     	// drawable is not changed for other menus.
     	super.onPrepareOptionsMenu(menu);

        MenuItem itemUndeliverable = menu.findItem(R.id.action_undeliverable);
        if(!isUndeliverableScreenEnabled()){
        	itemUndeliverable.setEnabled(false);
        	Drawable iconUndeliverable = itemUndeliverable.getIcon();
        	iconUndeliverable.mutate().setAlpha(70);
        	itemUndeliverable.setIcon(iconUndeliverable);
		}

        MenuItem itemContactPerson = menu.findItem(R.id.action_contact);
        if(!isContactPersonScreenEnabled()){
        	itemContactPerson.setEnabled(false);
        	Drawable iconContactPerson = itemContactPerson.getIcon();
        	iconContactPerson.mutate().setAlpha(70);
        	itemContactPerson.setIcon(iconContactPerson);
        }

		MenuItem itemMap = menu.findItem(R.id.action_map_location);
		// The map item shows only when the GOOGLEMAPSNAVIGATION configuration entry exists and
		// parses to 1.
		if(!shouldGoogleMapsNavigationBeVisible()){
			itemMap.setVisible(false);
		}

		MenuItem itemOffCycleCustomer = menu.findItem(R.id.action_offCycleCustomer);
		itemOffCycleCustomer.setVisible(RouteAssistantApp.isLoadOffCycleCustomersActive());

		return true;
	}
	
	/**
	 * Enabled only when all of these hold: the stop exists, its status is not 2, its access mode
	 * is 0, no invoice of the stop is settled, and preview mode is off. With the UNFCUSTOM module,
	 * the stop's block-undeliverable flag can also disable it. As a side effect, currentStop is
	 * reloaded.
	 */
	private boolean isUndeliverableScreenEnabled() {
		long noStopsSettled = DatabaseHelper.getInstance().getInvoiceDbMgr().countInvoicesSettledByStop(RouteAssistantApp.getCurrentStopID());
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		boolean isUndeliverableScreenEnabled = currentStop != null && currentStop.getStatus() != 2 && currentStop.getAccessMode() == 0 && noStopsSettled < 1 && !RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode");
		if(RouteAssistantApp.hasModule("UNFCUSTOM")) {
			boolean blockUndeliverable = currentStop != null && currentStop.isBlockUndeliverable();
			return isUndeliverableScreenEnabled && !blockUndeliverable;
		}
		return isUndeliverableScreenEnabled;
	}
	
	private boolean isContactPersonScreenEnabled(){
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		// Both the contact phone and the contact mobile must be non-null and non-empty; if either
		// is missing, the contact item is disabled.
		boolean isContactPersonScreenEnabled = !(currentStop == null || currentStop.getContactPersonPhone() == null || "".equals(currentStop.getContactPersonPhone()) || currentStop.getContactPersonMobile() == null || "".equals(currentStop.getContactPersonMobile()));
		return isContactPersonScreenEnabled;
	}

	@Override
	public void OnDialMobile(String phoneNumber) {
		OnDialWork(phoneNumber);
	}

	@Override
	public void OnDialWork(String phoneNumber) {
		this.phoneNr = phoneNumber;
		PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_PHONE);
}

	@Override
	public void onSmsWork(String number) {
		onSmsMobile(number);
	}

	@Override
	public void onSmsMobile(String number) {
		// An smsto: URI with ACTION_VIEW opens a compose screen. It is started only when
		// Utils.isDefaultSmsAppEnabled reports a default SMS app; otherwise a toast is shown.
		String myUri = "smsto:" + number;

		Intent mySmsIntent = new Intent(Intent.ACTION_VIEW);
		mySmsIntent.setData(Uri.parse(myUri));

		if(Utils.isDefaultSmsAppEnabled(this)) {
			startActivity(mySmsIntent);
		} else {
			CustomToast.showLong(getApplicationContext(), getString(R.string.msgDefaultSmsAppNotFound));
		}
	}

	private void createArriveAtStopTransaction() {
		// GPS capture configured to happen on arrival at the stop
		if(RouteAssistantApp.getIntegerConfigurationValue("CAPTUREGPSLOCATION").intValue() == 2){
            checkLocationPermission = true;
            PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_LOCATION);
		} else {
			createTransactionAndStartActivity(null);
		}
	}

	/**
	 * Order matters: the arrival toast, the type-200 transaction, the route date shift, status 4
	 * on the stop, then StopActionsActivity. The next screen therefore finds the stop already in
	 * progress.
	 */
	private void createTransactionAndStartActivity(Location location) {
		LocalTime localtime = LocalTime.now();
		CustomToast.showLong(this, getResources().getString(R.string.arrivedAt) + " " + currentStop.getCustomername() + "\n\r\n\r" + ABSDateUtils.formatTimeHoursMinutes(localtime));
		saveArriveAtStopTransaction(location);
		updateRouteDateForArrivalAtFirstStop();
		updateStopStatusInProgress();
		Intent intent = new Intent(getApplicationContext(), StopActionsActivity.class);
		startActivity(intent);
	}

	private void updateRouteDateForArrivalAtFirstStop() {
		long todayLong = ABSDateUtils.fromLocalDateToLong(LocalDate.now());
		RouteDTO currentRoute = currentStop.getRoute();
		// The date moves only while the driving date still equals the original date and is not
		// today. Example: both dates are yesterday, so both the driving date and long2 of the
		// first type-100 route transaction become today. Later arrivals on the same route then
		// skip this step, because the driving date now differs from the original.
		if(currentRoute.getDrivingDate() == currentRoute.getOriginalDrivingDate() &&
				currentRoute.getDrivingDate() != todayLong){
			TransactionDTO routeActivatedTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(currentStop.getRoute().getId(), 100);
			routeActivatedTransaction.setLong2(todayLong);
			DatabaseHelper.getInstance().getTransactionDBManager().update(routeActivatedTransaction);
			currentStop.getRoute().setDrivingDate(todayLong);
			DatabaseHelper.getInstance().getRouteDbMgr().update(currentStop.getRoute());
		}
	}
	
	/**
	 * Builds a type-200 transaction with status 0. The ID fields take the stop's and route's
	 * original IDs, while the DTO references hold the local objects. long1 is the travel minutes
	 * computed from the route and the arrival time. Latitude and longitude go into string1 and
	 * string2 only when a location was captured. Nothing is written when currentStop is null.
	 */
	public final void saveArriveAtStopTransaction(Location location){
		if(currentStop != null){
			LocalDateTime currentDateTime = ABSDateUtils.getLocalDateTime();
			TransactionDTO trans = new TransactionDTO();
			trans.setStopDto(currentStop);
			trans.setStopID(currentStop.getOriginal_id());
			
			RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
			trans.setRouteDto(currentRoute);
			trans.setRouteID(currentRoute.getOriginalRouteID());
			
			trans.setType(200);
			trans.setStatus(0);
			trans.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			trans.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());

			trans.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			trans.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(currentDateTime));
			
			long travelMinutes = DatabaseHelper.getInstance().getTransactionDBManager().getTravelMinutes(currentRoute.getId(), currentDateTime);
			trans.setLong1(travelMinutes);
			
			if(location != null) {
				trans.setString1(String.valueOf(location.getLatitude()));
				trans.setString2(String.valueOf(location.getLongitude()));
			}
			DatabaseHelper.getInstance().getTransactionDBManager().create(trans);
		}
	}
	
	private void updateStopStatusInProgress() {
		if(currentStop == null) { return; }
		// Status 4 is the value refreshData labels "Continue" and actionArriveAtStop sends
		// straight to StopActionsActivity.
		currentStop.setStatus(4);
		DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
	}

	@Override
	public void onOKUndeliverableStop() {
		// CLEAR_TOP with NEW_TASK returns to an existing StopsActivity and removes the activities
		// stacked above it.
		startActivity(new Intent(getApplicationContext(), StopsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	public void cancelUndeliverable() {
		try {
			// All steps share one ORMLite transaction, so an exception rolls back the deletion,
			// the counter decrement and the other updates. The stop goes back to status 0 first:
			// in the GPS-capture configuration, createArriveAtStopTransaction only requests
			// permission here, and the arrival is saved later, outside this transaction.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
				DatabaseHelper.getInstance().getTransactionDBManager().deleteStopTransactionByType(currentStop.getId(), 202);
				currentStop.setStatus(0);
				DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
				createArriveAtStopTransaction();
				RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
				// The route's undeliverable-stops counter is decremented by one, matching the
				// removed type-202 transaction.
				currentRoute.setUndeliverableStops(currentRoute.getUndeliverableStops() - 1);
				DatabaseHelper.getInstance().getRouteDbMgr().update(currentRoute);
				DatabaseHelper.getInstance().getTransactionDBManager().updateStatusForServiceTransactionsLinkedToStop(currentStop.getId(), -1, 0);
				RouteAssistantApp.setPreviousStopID(currentStop.getId());
				return null;
			});
        } catch (Exception e) {
            // Failures are only logged; the user gets no message, and the stop screen keeps its
            // previous state.
            RaLog.e(TransactionDBManager.class.getName(), "exception during create Settlement Transaction", e);
        }
		
	}
	
	public void askForCancelUndeliverable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(currentStop.getCustomername());
		builder.setMessage(getResources().getString(R.string.msgCancelUndeliverableTransaction));
		// OK dismisses the dialog and then runs cancelUndeliverable; the negative button only
		// cancels the dialog.
		builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
			dialog.dismiss();
			cancelUndeliverable();
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.cancel());

		builder.show();
	}
	
	public void initProductListView() {
		// Products are looked up by the stop's original ID, not its local ID.
		List<DeliveryProduct> products = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getProductsDeliverStopDetails(currentStop.getOriginal_id());
		ProductsAdapter productsAdapter = new ProductsAdapter(getApplicationContext(), this, products);
		listViewProducts.setAdapter(productsAdapter);
	}

	private boolean hasPOVBarcodeDefined() {
		String consumptionPointPOV = DatabaseHelper.getInstance().getConsumptionPointDBManager().getPOVBarcode(currentStop.getId());
		// True when either the stop's own proof-of-visit barcode or its consumption point's
		// barcode is non-null and non-empty.
		return currentStop.getPovBarCode() != null && !"".equals(currentStop.getPovBarCode()) ||
				consumptionPointPOV != null && !"".equals(consumptionPointPOV);
	}

	private boolean shouldGoogleMapsNavigationBeVisible() {
		ConfigurationDTO property = RouteAssistantApp.getConfigurationObject("GOOGLEMAPSNAVIGATION");
		return property != null && Integer.parseInt(property.getPropertyValue()) == 1;
	}

	@Override
	public void onPermissionGranted(PermissionsUtil permission) {
		// A location grant means arrival capture if createArriveAtStopTransaction set
		// checkLocationPermission, and otherwise the map. A phone grant places the call to
		// phoneNr.
		if(PermissionsUtil.REQUEST_LOCATION == permission) {
			if(checkLocationPermission){
				checkLocationPermission = false;
				new LocationCapture(this, location -> createTransactionAndStartActivity(location));
			} else {
				openMapActivity();
			}
		} else if(PermissionsUtil.REQUEST_PHONE == permission){
			openCallIntent();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwards the result once for each permission type; PermissionsUtil matches the
		// requestCode and calls onPermissionGranted only for a matching grant.
		PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_LOCATION);
		PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_PHONE);
	}

    private boolean isDeliveryPointDefined() {
        return DatabaseHelper.getInstance().getDeliveryPointDBManager().existDeliveryPointDefined(RouteAssistantApp.getCurrentStopID());
    }
}
