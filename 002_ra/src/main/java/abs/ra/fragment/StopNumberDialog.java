/*
 * Lets the user give one stop a new stop number inside a StopsActivity, which must be the host
 * because it is cast on every action. onCreateDialog reads the stop ID from the arguments before
 * onCreateView runs, so onCreateView can load that stop and the activity's list of numbers already
 * in use. OK stays disabled while the field is empty. On click, a numeric entry that is not yet
 * taken is stored through the activity, which then reorders its stops. Cancel, back and a
 * processed OK click each clear the activity's dialog-shown flag.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.activity.StopsActivity;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

/**
 * Class created to allow to insert a new stop number
 */
public class StopNumberDialog extends DialogFragment {
    public static final String PARAM_STOP = "PARAM_STOP";
    private Button btnOk;
    private Button btnCancel;
    private EditText editStopNr;
    private Activity currentActivity;
    private StopDTO stop;
    private TextView txtInsert;
    /**
     * Numbers already taken, fetched once when the view is built and not refreshed while the
     * dialog is open.
     */
    private List<Integer> stopNumberList;
    /**
     * Database ID of the stop to renumber; it stays 0 when no arguments were given.
     */
    private long stopID;

    /**
     * When creating, keep a reference to the hosting activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        currentActivity = getActivity();
        super.onCreate(savedInstanceState);
    }

    /**
     * The system calls this to get the DialogFragment's layout, regardless of whether it's being displayed as a
     * dialog or an embedded fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.titleWarning));
        View view = View.inflate(new ContextThemeWrapper(currentActivity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_change_stop_number, null);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        stopNumberList = ((StopsActivity) currentActivity).getStopsNumbers();

        // Relies on stopID having been set in onCreateDialog, which DialogFragment calls before
        // onCreateView.
        stop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(stopID);

        txtInsert = view.findViewById(R.id.txtInsert);
        editStopNr = view.findViewById(R.id.editStopNr);
        btnOk = view.findViewById(R.id.btnOK);
        //set the button not clickable until the number has been inserted
        btnOk.setEnabled(false);
        btnCancel = view.findViewById(R.id.btnCancel);


        // The message names the stop's customer through the msgInsert format string.
        String text = getResources().getString(R.string.msgInsert, stop.getCustomername());
        txtInsert.setText(text);

        initListeners();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An anonymous Dialog subclass, so that a back press also clears the activity's shown flag
        // and drops focus from the field.
        Dialog d = new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {

                ((StopsActivity) currentActivity).setChangeStopNrDialogShown(false);
                editStopNr.setEnabled(false);
                super.onBackPressed();
            }

        };
        Bundle args = getArguments();
        if (args != null) {
            stopID = args.getLong(PARAM_STOP);
        }

        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        return d;
    }


    private void initListeners() {
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Non-numeric text does nothing: no message is shown, the dialog stays open and
                // the shown flag is untouched.
                if (Utils.isNumber(String.valueOf(editStopNr.getText()))) {
                    int stopNumber = Integer.parseInt(String.valueOf(editStopNr.getText()));

                    // contains autoboxes the int, so it compares by value. With [1, 2, 5] in use,
                    // entering 2 shows the warning and leaves the dialog open, while 3 renumbers
                    // the stop, reorders and closes; the shown flag is cleared in both cases.
                    if (stopNumberList.contains(stopNumber)) {
                        ((StopsActivity) currentActivity).showSimpleMessageDialog(getString(R.string.msgStopNumber));
                    } else {
                        stop.setStopnumber(stopNumber);
                        ((StopsActivity) currentActivity).setStopNumber(stop);
                        ((StopsActivity) currentActivity).orderStopsByNumber();
                        editStopNr.setEnabled(false);
                        dismiss();
                    }
                    ((StopsActivity) currentActivity).setChangeStopNrDialogShown(false);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((StopsActivity) currentActivity).setChangeStopNrDialogShown(false);
                editStopNr.setEnabled(false);

                dismiss();
            }
        });

        editStopNr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Only emptiness is checked here, without trimming; whether the text is a number is
            // checked on click.
            @Override
            public void afterTextChanged(Editable s) {
                //set the button clickable only if the number has been inserted otherwise it cannot be clicked
                btnOk.setEnabled((!editStopNr.getText().toString().isEmpty()));
            }
        });
    }
}
