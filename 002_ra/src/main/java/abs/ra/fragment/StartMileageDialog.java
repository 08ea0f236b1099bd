/*
 * Shows the start-mileage dialog for the current route. The field is prefilled from the route's
 * stored type-100 transaction or, if that has no mileage, from the server mileage passed in the
 * arguments. onCreate captures the host activity and the server value, and onCreateView loads the
 * route and its transaction through DatabaseHelper and wires the buttons and the date picker. The
 * OK button saves the mileage and start time through saveRouteStartTransaction before calling back
 * the host. A picked driving date is written at once to the route and to the existing transaction,
 * and saveRouteStartTransaction copies the route's driving date into the transaction, so a date
 * picked before OK is kept. The host must implement StartMileageDialogListener and the calling
 * activity must be a RouteDetailsActivity, since both are cast on click.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.DecimalsFormat;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class StartMileageDialog extends DialogFragment {
    private Button btnOk;
    private Button btnClose;
    private  ImageButton btnSelectDrivingDate;
    private TextView txtTitle;
    private EditText txtStartMileage;
    private RouteDTO routeDTO;
    private TransactionDTO transactionStartDTO;
    /**
     * Server-provided mileage read from the "originalStartMileageFromServer" argument; it is used
     * as the prefill only when no stored mileage above zero exists.
     */
    private double originalStartMileageFromServer;
    private Activity routeActivity;
    /**
     * Activity that receives the click outcome through setClicked; it stays the host activity
     * unless setCallingActivity supplies another.
     */
    private Activity callingActivity;
    /**
     * Start time shown in the dialog and saved on OK: the stored transaction's longDate1 when that
     * converts, otherwise the moment the view was built.
     */
    private LocalDateTime startTime;
    private TextView tStartTime;
    private TextView txtDrivingDate;
    private TextView lblDrivingDate;

    public void setCallingActivity(Activity callingActivity) {
        this.callingActivity = callingActivity;
    }

    /**
     * When creating, retrieve the original start mileage from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog must be created with an arguments bundle; getDouble returns 0.0 when the key
        // is absent.
        originalStartMileageFromServer = getArguments().getDouble("originalStartMileageFromServer");
        routeActivity = getActivity();
        // The host is filled in only if no other activity was set, so a value given through
        // setCallingActivity before onCreate is kept.
        if (callingActivity == null) {
            callingActivity = routeActivity;
        }


    }

    /**
     * The system calls this to get the DialogFragment's layout, regardless of whether it's being displayed as a
     * dialog or an embedded fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The route and its first type-100 transaction are re-read each time the view is built, so
        // the prefill reflects what is currently in the database.
        routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        transactionStartDTO = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(routeDTO.getId(), 100);
        // requestFeature must run before the dialog's content is attached, which is why it comes
        // before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(new ContextThemeWrapper(routeActivity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_startmileage,
                null);
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtTitle.setText(routeDTO.getRouteDescription());
        txtStartMileage = (EditText) view.findViewById(R.id.editStartMileage);
        // setFilters replaces any filters declared in the layout, so this decimal filter is the
        // only one on the field.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new DecimalDigitsInputFilter(9,1);
        txtStartMileage.setFilters(FilterArray);
        // A stored mileage of 0.0 counts as not entered. For example, stored 0.0 with server
        // 1520.5 shows 1520.5, selected on focus and with the keyboard requested so typing
        // overwrites it. Stored 1600.0 shows 1600.0 with no forced keyboard.
        if (transactionStartDTO != null && transactionStartDTO.getDouble1() > 0.0) {
            txtStartMileage.setText(String.valueOf(transactionStartDTO.getDouble1()));
        } else {
            txtStartMileage.setText(String.valueOf(originalStartMileageFromServer));
            txtStartMileage.setSelectAllOnFocus(true);
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // The watcher is added after the initial setText, so it only sees later edits.
        TextWatcher textWatcher = new DecimalsFormat();
        txtStartMileage.addTextChangedListener(textWatcher);

        if (transactionStartDTO != null) {
            startTime = ABSDateUtils.fromLongToLocalDateTime(transactionStartDTO.getLongDate1());
        }
        // Covers both a missing transaction and a stored value that converts to null.
        if (startTime == null) {
            startTime = ABSDateUtils.getLocalDateTime();
        }
        String timeToDisplay = ABSDateUtils.formatCurrentTimeUsingDeviceSettings(routeActivity, startTime);
        tStartTime = (TextView) view.findViewById(R.id.time);
        tStartTime.setText(timeToDisplay);

        txtDrivingDate = (TextView) view.findViewById(R.id.txtDrivingDateValue);
        lblDrivingDate = (TextView) view.findViewById(R.id.txtDrivingDate);
        // The label shows the short day name followed by the date formatted per the device
        // settings.
        txtDrivingDate.setText(ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate())) + " " + ABSDateUtils.formatDateUsingDeviceSettings(routeActivity, ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate()).atStartOfDay(), false));
        // Red marks a driving date that differs from the route's original date; grey means they
        // match.
        if (ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate()).compareTo(ABSDateUtils.fromLongToLocalDate(routeDTO.getOriginalDrivingDate())) != 0) {
            txtDrivingDate.setTextColor(Utils.getColor(R.color.textColorRed));
        }
        else
        {
            txtDrivingDate.setTextColor(Utils.getColor(R.color.textColorGrey));
        }
        btnOk = (Button) view.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable mileageValueEditable = txtStartMileage.getText();
                String mileageValue = mileageValueEditable.toString().trim();

                // This local shadows the callingActivity field: the mileage callback goes to the
                // host activity, while setClicked below goes to the field through
                // StartMileageDialog.this.
                StartMileageDialogListener callingActivity = ((StartMileageDialogListener) routeActivity);
                double mileage = 0;

                // Empty text, a lone minus sign or a lone dot cannot be parsed, so they are saved
                // as 0. For example, "1520.5" gives 1520.5 and "." gives 0.0.
                if (!mileageValue.isEmpty() && !mileageValue.equals("-") && !mileageValue.equals(".")) {
                    mileage = Double.parseDouble(mileageValue);
                } else {
                    mileageValue = "0";
                    mileage = Double.parseDouble(mileageValue);
                }

                // Saving comes first, so the transaction is already stored when onOKStartMileage
                // runs.
                saveRouteStartTransaction(mileage, startTime);

                callingActivity.onOKStartMileage(mileage, startTime);
                txtStartMileage.setEnabled(false);
                txtStartMileage.setEnabled(true); // removes the typing focus from the mileage field
                ((RouteDetailsActivity) StartMileageDialog.this.callingActivity).setClicked(true);
                StartMileageDialog.this.dismiss();
            }
        });

        btnClose = (Button) view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing saves nothing and reports false through setClicked, unlike OK.
                txtStartMileage.setEnabled(false);
                txtStartMileage.setEnabled(true); // removes the typing focus from the mileage field
                ((RouteDetailsActivity) callingActivity).setClicked(false);
                StartMileageDialog.this.dismiss();
            }
        });

        btnSelectDrivingDate = view.findViewById(R.id.btnSelectRouteDateDialog);
        ConfigurationDTO config = RouteAssistantApp.getConfigurationObject("PDASELECTDRIVINGDATE");
        // Boolean.valueOf is true only for "true" in any letter case, so any other stored value
        // hides the three date controls. A missing configuration leaves them shown.
        if (config != null && !Boolean.valueOf(config.getPropertyValue())) {
            btnSelectDrivingDate.setVisibility(View.GONE);
            txtDrivingDate.setVisibility(View.GONE);
            lblDrivingDate.setVisibility(View.GONE);
        }
        // One picker instance is made per view and shown again on each click; its callback goes to
        // onDatePicked.
        DatePickerFragment datePrickerFragment = new DatePickerFragment();
        datePrickerFragment.setDatePickerListener((year, monthOfYear, dayOfMonth) -> onDatePicked(year, monthOfYear, dayOfMonth));
        btnSelectDrivingDate.setOnClickListener((v) -> datePrickerFragment.show(getFragmentManager(), "datePicker"));


        return view;
    }

    /**
     * Applies a picked date at once: recolours the label against the original driving date, stores
     * the date in longDate2 of the first type-100 transaction if one exists, sets it on the route,
     * redraws the label and updates the route row. LocalDate.of expects a month from 1 to 12 and a
     * valid day, and throws DateTimeException otherwise.
     */
    private void onDatePicked ( int year,  int monthOfYear,  int dayOfMonth){
        LocalDate date = LocalDate.of(year, monthOfYear, dayOfMonth);
        if (date.compareTo(ABSDateUtils.fromLongToLocalDate(routeDTO.getOriginalDrivingDate())) != 0) {
            txtDrivingDate.setTextColor(Utils.getColor(R.color.textColorRed));
        }
        else
        {
            txtDrivingDate.setTextColor(Utils.getColor(R.color.textColorGrey));
        }
        //save the new data of drivingdate in the transaction
        TransactionDTO  transaction = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(routeDTO.getId(), 100);
        if (transaction != null) {
            transaction.setLongDate2(ABSDateUtils.fromLocalDateToLong(date));
            DatabaseHelper.getInstance().getTransactionDBManager().update(transaction);
        }
        // save new DrivingDate on route
        routeDTO.setDrivingDate(ABSDateUtils.fromLocalDateToLong(date));

        // The label is rebuilt from routeDTO after the set, so it shows the date in its stored
        // form.
        txtDrivingDate.setText(ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate())) + " " + ABSDateUtils.formatDateUsingDeviceSettings(routeActivity, ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate()).atStartOfDay(), false));

        DatabaseHelper.getInstance().getRouteDbMgr().update(routeDTO);
    }
    /**
     * All dialogs which need to alter the flow of the application must implement
     * dialog callback.
     */
    public interface StartMileageDialogListener {
        void onOKStartMileage(double mileage, LocalDateTime startTime);
    }

    /**
     * Saves the first transaction of the current route
     */
    public final void saveRouteStartTransaction(double mileage, LocalDateTime startTime) {
        if (routeDTO != null) {
            TransactionDTO transactionStartDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByRouteAndType(routeDTO.getId(), 100);

            if (transactionStartDTO == null) {
                transactionStartDTO = new TransactionDTO();
            }
            transactionStartDTO.setRouteDto(routeDTO);
            // The stored route ID is the route's original ID, while the lookup above uses the
            // local getId().
            transactionStartDTO.setRouteID(routeDTO.getOriginalRouteID());
            transactionStartDTO.setType(100);
            transactionStartDTO.setStatus(1);
            transactionStartDTO.setMobileDeviceData(routeDTO.getMobileDeviceData());
            transactionStartDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionStartDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transactionStartDTO.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(startTime));
            transactionStartDTO.setDouble1(mileage);
            // Copies the route's current driving date, including one picked in this dialog.
            transactionStartDTO.setLongDate2(routeDTO.getDrivingDate());
            DatabaseHelper.getInstance().getTransactionDBManager().create(transactionStartDTO);
        }
    }
}
