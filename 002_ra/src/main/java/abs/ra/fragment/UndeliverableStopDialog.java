/*
 * Marks the current stop as undeliverable with a reason picked from a spinner of reason codes in
 * the "undeliverableReason" category. OK is enabled only once a reason with a non-empty
 * description is selected. On click, a CAPTUREGPSLOCATION setting of 2 sends the flow through a
 * location permission check and a LocationCapture callback; otherwise it proceeds without a
 * location. actionOK then writes a type-202 transaction, sets the stop's status and raises the
 * route's undeliverable count in one database transaction, notifies the host through
 * UndeliverableStopDialogListener and dismisses. The host must implement that listener, as it is
 * cast without a check.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;
import abs.ra.gps.LocationCapture;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.PermissionsUtil;

import android.app.Activity;
import android.app.DialogFragment;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

public class UndeliverableStopDialog extends DialogFragment implements PermissionsUtil.PermissionListener {
    private Button btnOk;
    private Spinner spinnerUndeliverableReasonCode;
    /**
     * Reason chosen in the spinner; it is null until the spinner reports a selection, which keeps
     * OK disabled.
     */
    private ReasonCodeDTO undeliverableReason;
    private StopDTO currentStop;
    private Activity routeActivity;
    List<ReasonCodeDTO> orderingReasons;

    /**
     * When creating, keep the hosting activity and load the current stop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.RaDialogStyle);

        routeActivity = getActivity();

        // Loads the stop only when none is set yet, using the app's current stop ID.
        if (currentStop == null) {
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        }

    }

    /**
     * The system calls this to get the DialogFragment's layout, regardless of whether it's being displayed as a
     * dialog or an embedded fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(R.string.undeliverable);
        View view = View.inflate(new ContextThemeWrapper(routeActivity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_undeliverablestop, null);
        // init must run before initListeners, which uses the button, spinner and reason list that
        // init creates.
        init(view);
        initListeners();
        return view;
    }

    public void init(View view) {

        btnOk = view.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(clicked -> {
            // A value of 2 sends OK through the permission flow; the location then arrives through
            // onPermissionGranted rather than here.
            if (RouteAssistantApp.getIntegerConfigurationValue("CAPTUREGPSLOCATION").intValue() == 2) {
                PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_LOCATION);
            } else {
                actionOK(null);
            }
        });

        Button btnClose = view.findViewById(R.id.btnClose);
        // Closing writes nothing and does not call the listener.
        btnClose.setOnClickListener(clicked -> dismiss());

        spinnerUndeliverableReasonCode = view.findViewById(R.id.spUndelivReasonCode);
        orderingReasons = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllCategoryReasons("undeliverableReason");

        ArrayAdapter<ReasonCodeDTO> adapter = new ArrayAdapter<ReasonCodeDTO>(getActivity(), android.R.layout.simple_spinner_dropdown_item, orderingReasons);
        spinnerUndeliverableReasonCode.setAdapter(adapter);
    }

    /**
     * Runs with a null location when GPS capture is not set to 2, and with the captured fix
     * otherwise. The listener and dismiss run even if the database work failed, because
     * createUndeliverableTransaction only logs its exception.
     */
    private void actionOK(Location location) {
        createUndeliverableTransaction(location);
        ((UndeliverableStopDialogListener) routeActivity).onOKUndeliverableStop();
        dismiss();

    }

    public void initListeners() {
        // Called before the listener is attached, so OK starts disabled.
        enableOkButton();
        spinnerUndeliverableReasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                undeliverableReason = (ReasonCodeDTO) spinnerUndeliverableReasonCode.getItemAtPosition(position);
                enableOkButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void enableOkButton() {
        // The disabled state also dims the button to alpha 70/255, about 0.27. A null or empty
        // list, a missing selection or a reason with an empty description each count as no usable
        // reason.
        if (orderingReasons == null || orderingReasons.isEmpty() || undeliverableReason == null || "".equals(undeliverableReason.getDescription())) {
            btnOk.setEnabled(false);
            btnOk.setAlpha(70 / 255f);
        } else {
            btnOk.setEnabled(true);
            btnOk.setAlpha((float) 1.0);
        }
    }

    /**
     * All dialogs which need to alter the flow of the application must implement dialog callback.
     */
    public interface UndeliverableStopDialogListener {
        /**
         * Called after the current stop has been marked as undeliverable
         */
        void onOKUndeliverableStop();
    }

    private void createUndeliverableTransaction(Location location) {
        try {
            // callInTransaction commits only if the lambda returns normally and rolls back on an
            // exception, so the deletion, the new transaction, the stop status and the route count
            // change together.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    () -> {

                        //first, delete the current stop's transactions except those from the server
                        DatabaseHelper.getInstance().getTransactionDBManager().deleteAllTransactionsForStopExceptServerOrigin(currentStop.getId());

                        //then create new transactions
                        RouteDTO route = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
                        TransactionDTO transactionDTO = getTransaction(route);
                        // Coordinates are stored as decimal strings in string1 and string2, and
                        // only when a location was captured.
                        if (location != null) {
                            transactionDTO.setString1(String.valueOf(location.getLatitude()));
                            transactionDTO.setString2(String.valueOf(location.getLongitude()));
                        }
                        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);

                        //update current stop status
                        currentStop.setStatus(2);
                        //update route to keep number of undeliverable stops
                        route.setUndeliverableStops(route.getUndeliverableStops() + 1);

                        // Both rows are updated after their in-memory changes; for example, a
                        // route at 3 undeliverable stops is saved with 4.
                        DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
                        DatabaseHelper.getInstance().getRouteDbMgr().update(route);
                        // Set last, so it changes only after both updates have run without
                        // throwing.
                        RouteAssistantApp.setPreviousStopID(currentStop.getId());
                        return null;
                    }
            );
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the caller continues either way.
            RaLog.e(TransactionDBManager.class.getName(), "exception during create Stop Undeliverable Transaction", e);
        }
    }

    /**
     * Builds the unsaved type-202 transaction. Its stop and route IDs are the original IDs, while
     * the DTO links point to the local objects, and long1 holds the route's travel minutes up to
     * now as computed by the transaction manager.
     */
    private TransactionDTO getTransaction(RouteDTO route) {
        TransactionDTO transactionDTO = new TransactionDTO();
        transactionDTO.setType(202);
        transactionDTO.setStatus(0);
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setStopID(currentStop.getOriginal_id());
        transactionDTO.setStopDto(currentStop);
        transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionDTO.setRouteID(route.getOriginalRouteID());
        transactionDTO.setRouteDto(route);
        transactionDTO.setReasonCodeDTO(undeliverableReason);
        transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setLong1(DatabaseHelper.getInstance().getTransactionDBManager().getTravelMinutes(route.getId(), ABSDateUtils.getLocalDateTime()));
        return transactionDTO;
    }

    @Override
    public void onPermissionGranted(PermissionsUtil permission) {
        // Only the location permission continues the flow; once LocationCapture delivers a fix,
        // actionOK runs with it.
        if (permission == PermissionsUtil.REQUEST_LOCATION) {
            new LocationCapture(routeActivity, location -> this.actionOK(location));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system's permission result to PermissionsUtil for the location request.
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_LOCATION);
    }
}
