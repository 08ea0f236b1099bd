package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * Question dialog that answers through the host's
 * QuestionReasonCodeDialog.QuestionReasonCodeDialogListener, so the host activity must implement
 * that interface.
 */
public class MerchandiseBuyoutChargeDialog extends DialogFragment {

    public static final String PARAM_TITLE   = "PARAM_TITLE";
    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";

    private Activity currentActivity;
    private String message;

    // Views
    private TextView txtMessage;
    private Spinner spinnerReasonCode;
    private Button btnNoGarments;
    private Button btnNo;

    // Data
    private List<ReasonCodeDTO> orderingReasons;
    private ReasonCodeDTO reasonCode;
    /**
     * This is never set to true in this class, so the spinner is always shown and the No Garments
     * button always depends on a reason code.
     */
    private boolean comesFromExchOrIncrActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.RaDialogStyle);
        currentActivity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            dialog.setTitle(bundle.getString(PARAM_TITLE));
            message       = bundle.getString(PARAM_MESSAGE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ContextThemeWrapper ctw = new ContextThemeWrapper(currentActivity.getApplicationContext(),R.style.WhiteSimpleTheme);
        View view = View.inflate(ctw, R.layout.dialog_merchandisebuyoutcharge, null);

        initViewAndData(view);
        initListeners();
        // This runs after initListeners so that setting the adapter can trigger onItemSelected.
        // That callback assigns reasonCode and re-evaluates the buttons.
        refreshData();

        return view;
    }

    /**
     * Initialize view
     * @param view
     */
    public void initViewAndData(View view){

        btnNoGarments      = view.findViewById(R.id.btnMBYONoGarments);
        btnNo              = view.findViewById(R.id.btnMBYONo);
        spinnerReasonCode  = view.findViewById(R.id.spinnerReasonCode);
        txtMessage         = view.findViewById(R.id.txtQuestion);
    }

    /**
     * Initialize listeners
     */
    public void initListeners(){

        btnNoGarments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QuestionReasonCodeDialog.QuestionReasonCodeDialogListener) currentActivity).onOkReasonCodeDialog(reasonCode, false);
                MerchandiseBuyoutChargeDialog.this.dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QuestionReasonCodeDialog.QuestionReasonCodeDialogListener) currentActivity).onNoReasonCodeDialog();
                MerchandiseBuyoutChargeDialog.this.dismiss();
            }
        });

        spinnerReasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // When the list is empty, the spinner holds a String adapter instead. Its only
                // item is then not a reason code, so no reason code is chosen.
                Object item = spinnerReasonCode.getItemAtPosition(i);
                reasonCode = item instanceof ReasonCodeDTO ? (ReasonCodeDTO) item : null;
                enableOkButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Refresh data
     */
    public void refreshData() {

        txtMessage.setText(message);

        // Get list of ordering reasons
        orderingReasons = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());

        // This first call runs before the spinner is filled, so No Garments starts disabled until
        // a reason code is selected.
        enableOkButton();
        initSpinnerReasonCode();
    }

    /**
     * Will put spinnerReasonCode visible or not according to activity used
     */
    private void initSpinnerReasonCode() {
        // Show message in spinner
        if(orderingReasons == null || orderingReasons.size() == 0){

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
            spinnerArrayAdapter.add(getResources().getString(R.string.txtNoReasonDefined));

            spinnerReasonCode.setAdapter(spinnerArrayAdapter);
            spinnerReasonCode.setSelection(0); // Sets the selected to the first one
        }
        else{
            ArrayAdapter<ReasonCodeDTO> spinnerReasonCodesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, orderingReasons);
            spinnerReasonCode.setAdapter(spinnerReasonCodesAdapter);

            // A single reason code is selected directly. With several codes, the spinner's default
            // first item is reported through onItemSelected instead.
            if(orderingReasons != null && orderingReasons.size() == 1) {
                spinnerReasonCode.setSelection(spinnerReasonCodesAdapter.getCount() - 1); // Sets the selected to the last one
                enableOkButton();
            }
        }

        spinnerReasonCode.setVisibility(comesFromExchOrIncrActivity ?  View.GONE : View.VISIBLE);
    }

    /**
     * Call to set enabled or not the ok button depending on reason code choice
     */
    private void enableOkButton(){

        final boolean isEnabled;

        if(comesFromExchOrIncrActivity) {
            isEnabled = true;
        }
        else {
            // An empty description counts as no choice. A null description passes this check.
            isEnabled = orderingReasons != null && orderingReasons.size() >= 1 && reasonCode != null && !"".equals(reasonCode.getDescription());
        }

        btnNoGarments.setEnabled(isEnabled);
        // No stays available so the user can always decline.
        btnNo.setEnabled(true);
    }

    /************************/
    /*** Setters & Getters **/
    /************************/

    public ReasonCodeDTO getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCodeDTO reasonCode) {
        this.reasonCode = reasonCode;
    }
}
