/*
 * Asks whether to go ahead with a reason code drawn from the current transaction type, and reports
 * one of three answers to the host activity through QuestionReasonCodeDialogListener: yes and scan
 * now, yes and scan later, or no. The setters set custom labels, hide the scan-now button or
 * switch on the comesFromExchOrIncrActivity mode. All of these are read in onCreateView, so they
 * must be called before the dialog is shown. enableOkButton controls both yes buttons and is rerun
 * after each selection. The mode flag bypasses it, hides the spinner and leaves both yes buttons
 * enabled.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.db.DatabaseHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class QuestionReasonCodeDialog extends DialogFragment {

	public static final String PARAM_TITLE = "PARAM_TITLE";

	public static final String PARAM_MESSAGE = "PARAM_MESSAGE";

	private Activity currentActivity;

	private TextView txtMessage;

	private Button btnYesScanNow;
	private Button btnYesScanLater;
	private Button btnClose;

	private Spinner spinnerReasonCode;
	private ArrayAdapter<ReasonCodeDTO> adapter;
	ArrayList<ReasonCodeDTO> orderingReasons;

	private ReasonCodeDTO reasonCode;

	private String message;

	private String btnNoMessage;
	private String btnYesScanNowMessage;
	private String btnYesScanLaterMessage;

	// when false, the "scan now" button is hidden
	private boolean showBtnYesScanNow = true;
	/**
	 * When true, the spinner is hidden and both yes buttons stay enabled, so reasonCode may still
	 * be null when a callback is sent.
	 */
	private boolean comesFromExchOrIncrActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate so that RaDialogStyle applies when onCreateDialog builds the dialog.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.RaDialogStyle);
		currentActivity = getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null) {
			dialog.setTitle(arguments.getString(PARAM_TITLE));
			message = arguments.getString(PARAM_MESSAGE);
		}

		return dialog;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = View.inflate(new ContextThemeWrapper(currentActivity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_question_reasoncode, null);

		// Buttons
		btnYesScanNow = (Button) view.findViewById(R.id.btnReasonCodeReturnNow);
		// Only null falls back to the string resource. An empty custom label is shown as an empty
		// button.
		btnYesScanNow.setText(btnYesScanNowMessage != null ? btnYesScanNowMessage : getResources().getString(R.string.btnYesScanNowMessage));

		btnYesScanLater = (Button) view.findViewById(R.id.btnReasonCodeReturnLater);
		btnYesScanLater.setText(btnYesScanLaterMessage != null ? btnYesScanLaterMessage : getResources().getString(R.string.btnYesScanLaterMessage));

		btnClose = (Button) view.findViewById(R.id.btnReasonCodeClose);
		spinnerReasonCode = (Spinner) view.findViewById(R.id.spinnerReasonCode);
		btnClose.setText(btnNoMessage != null ? btnNoMessage : getResources().getString(R.string.msgNo));
		txtMessage = (TextView) view.findViewById(R.id.txtQuestion);
		txtMessage.setText(message);

		// Hiding scan now also relabels the later button as a plain "yes", which replaces any
		// custom later label set above.
		if (!showBtnYesScanNow) {
			btnYesScanNow.setVisibility(View.GONE);
			btnYesScanLater.setText(getResources().getString(R.string.msgYes));
		}

		btnYesScanNow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((QuestionReasonCodeDialogListener) currentActivity).onOkReasonCodeDialog(reasonCode, true);
				dismiss();
			}
		});
		btnYesScanLater.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((QuestionReasonCodeDialogListener) currentActivity).onOkReasonCodeDialog(reasonCode, false);
				dismiss();
			}
		});

		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((QuestionReasonCodeDialogListener) currentActivity).onNoReasonCodeDialog();
				// No stays enabled in every case, so the user can always decline.
				dismiss();
			}
		});

		// Reasons come from the transaction type current in RouteAssistantApp when the view is
		// built.
		orderingReasons = (ArrayList<ReasonCodeDTO>) DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());

		// First run: unless the mode flag is set or a reason was preset through setReasonCode,
		// reasonCode is null and both yes buttons start disabled.
		enableOkButton();

		spinnerReasonCode.setVisibility(!comesFromExchOrIncrActivity ? View.VISIBLE : View.GONE);

		// No reasons: a single placeholder text item is shown and no selection listener is
		// attached, so reasonCode never changes and the yes buttons stay disabled unless the mode
		// flag is set.
		if (orderingReasons == null || orderingReasons.size() == 0) {
			ArrayAdapter<String> noReasonAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
			noReasonAdapter.add(getResources().getString(R.string.txtNoReasonDefined));
			spinnerReasonCode.setAdapter(noReasonAdapter);
			spinnerReasonCode.setSelection(0);
		} else {
			adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, orderingReasons);
			spinnerReasonCode.setAdapter(adapter);
			if (orderingReasons != null && orderingReasons.size() == 1) {
				// With one item, getCount() - 1 is 0, so the lone reason is selected. reasonCode
				// is filled only when the listener attached below reports that selection, so this
				// enableOkButton call alone does not enable the buttons.
				spinnerReasonCode.setSelection(adapter.getCount() - 1);
				enableOkButton();
			}

			spinnerReasonCode.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					// Every reported selection, including the first, replaces reasonCode and
					// re-evaluates both yes buttons.
					reasonCode = (ReasonCodeDTO) spinnerReasonCode.getItemAtPosition(position);
					enableOkButton();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {

				}

			});

		}

		return view;

	}

	/**
	 * Example: flag false, three reasons, none reported yet, so reasonCode is null and both yes
	 * buttons are disabled. With the flag true they are enabled whatever the list holds. A reason
	 * whose description is "" keeps them disabled.
	 */
	private void enableOkButton() {
		boolean enable = comesFromExchOrIncrActivity || (orderingReasons != null && orderingReasons.size() >= 1 && reasonCode != null && !"".equals(reasonCode.getDescription()));
		btnYesScanNow.setEnabled(enable);
		btnYesScanLater.setEnabled(enable);
	}

	public ReasonCodeDTO getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCodeDTO reasonCode) {
		this.reasonCode = reasonCode;
	}

	public void setBtnNoMessage(String btnNoMessage) {
		this.btnNoMessage = btnNoMessage;
	}

	public void setBtnYesScanNowMessage(String btnYesScanNowMessage) {
		this.btnYesScanNowMessage = btnYesScanNowMessage;
	}

	public void setBtnYesScanLaterMessage(String btnYesScanLaterMessage) {
		this.btnYesScanLaterMessage = btnYesScanLaterMessage;
	}

	public void setShowBtnYesScanNow(boolean showBtnYesScanNow) {
		this.showBtnYesScanNow = showBtnYesScanNow;
	}

	public void setComesFromExchOrIncrActivity(boolean comesFromExchOrIncrActivity) {
		this.comesFromExchOrIncrActivity = comesFromExchOrIncrActivity;
	}

	/**
	 * Implemented by the host activity. scanNow is true only for the scan-now button.
	 */
	public interface QuestionReasonCodeDialogListener {
		void onOkReasonCodeDialog(ReasonCodeDTO reasonCode, boolean scanNow);

		void onNoReasonCodeDialog();
	}

}
