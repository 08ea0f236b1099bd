/*
 * Lets the user confirm with a loss reason code or cancel, and reports the result to the host
 * activity through QuestionReasonCodeDialogListener. onCreateView loads the reasons of type "L"
 * from the database, and the number returned decides the layout. With none, the spinner is hidden
 * and OK stays disabled. With one, it is chosen silently and the message changes to a
 * confirmation. With several, the spinner's selection updates reasonCode. enableOkButton
 * recomputes the OK state after every change. No setCancelable call is made, so the dialog keeps
 * the default cancelable behavior and a back press closes it without either callback.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.db.DatabaseHelper;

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

import java.util.List;

public class QuestionReasonCodeContractDialog extends DialogFragment {

	public static final String PARAM_TITLE = "PARAM_TITLE";

	public static final String PARAM_MESSAGE = "PARAM_MESSAGE";

	private Activity currentActivity;
	private TextView txtMessage;
	private Button btnOkay;
	private Button btnCancel;
	private Spinner spinnerReasonCode;
	private ArrayAdapter<ReasonCodeDTO> adapter;
	/**
	 * The loaded reasons. They are also read by enableOkButton, so they must be loaded before its
	 * first call that can enable OK.
	 */
	List<ReasonCodeDTO> gainLossReason;

	/**
	 * The reason handed to onOkReasonCodeDialog. It is null until the one-reason branch or the
	 * spinner listener assigns it.
	 */
	private ReasonCodeDTO reasonCode;

	private String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set in onCreate, before onCreateDialog builds the dialog, for
		// RaDialogStyle to apply.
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Themed inflation with a null parent, so WhiteSimpleTheme styles the view and no
		// container params are used.
		View view = View.inflate(new ContextThemeWrapper(currentActivity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_question_reasoncodecontract, null);

		// Buttons
		btnOkay = (Button) view.findViewById(R.id.btnReasonCodeOk);
		btnCancel = (Button) view.findViewById(R.id.btnReasonCodeCancel);
		spinnerReasonCode = (Spinner) view.findViewById(R.id.spinnerReasonCode);

		txtMessage = (TextView) view.findViewById(R.id.txtQuestion);
		txtMessage.setText(message);
		btnOkay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((QuestionReasonCodeDialogListener) currentActivity).onOkReasonCodeDialog(reasonCode);
				dismiss();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((QuestionReasonCodeDialogListener) currentActivity).onNoReasonCodeDialog();
				// Cancel reports without a reason and closes the dialog.
				dismiss();
			}
		});

		// Only reasons of type "L" are offered. A null result is treated the same as an empty list
		// below.
		gainLossReason = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllGainLostReasonsByType("L");

		// Runs before any reason is chosen, so OK starts disabled.
		enableOkButton();

		// With no reasons the spinner is hidden and OK stays disabled.
		if (gainLossReason == null || gainLossReason.size() == 0) {
			spinnerReasonCode.setVisibility(View.GONE);
		} else {

			adapter = new ArrayAdapter<ReasonCodeDTO>(getActivity(), android.R.layout.simple_spinner_dropdown_item, gainLossReason);
			spinnerReasonCode.setAdapter(adapter);

			// Single reason: the question becomes a fixed confirmation text, the one reason is
			// preselected and the spinner is hidden. Example: the lone reason has description
			// "Damaged", so enableOkButton sees a list of size 1, a non-null reason and a
			// non-empty description, and enables OK.
			if (gainLossReason != null && gainLossReason.size() == 1) {

				txtMessage.setText(getResources().getString(R.string.msgAreYouSureYouWantToQuitCProduct));

				reasonCode = gainLossReason.get(0);
				spinnerReasonCode.setVisibility(View.GONE);
				enableOkButton();
			} else {

				// Two or more reasons: reasonCode stays null, and OK stays disabled, until the
				// listener below reports a selection.
				adapter = new ArrayAdapter<ReasonCodeDTO>(getActivity(), android.R.layout.simple_spinner_dropdown_item, gainLossReason);
				spinnerReasonCode.setAdapter(adapter);
				spinnerReasonCode.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
						if (gainLossReason != null && !gainLossReason.isEmpty()) {
							// The spinner's item at the reported position is the ReasonCodeDTO
							// from gainLossReason that the adapter wraps.
							reasonCode = (ReasonCodeDTO) spinnerReasonCode.getItemAtPosition(position);
						} else {
							reasonCode = null;
						}
						enableOkButton();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {

					}

				});
			}
		}

		return view;

	}

	/**
	 * Worked cases: a reason with description "" keeps OK disabled. A null description enables OK,
	 * because "".equals(null) is false.
	 */
	private void enableOkButton() {
		// OK cannot be pressed until a reason with a non-empty description is picked; Cancel
		// stays available so the user can always decline.
		boolean enable = gainLossReason != null && gainLossReason.size() >= 1 && reasonCode != null && !"".equals(reasonCode.getDescription());
		btnOkay.setEnabled(enable);
		btnCancel.setEnabled(true);
	}

	public ReasonCodeDTO getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCodeDTO reasonCode) {
		this.reasonCode = reasonCode;
	}

	/**
	 * Implemented by the host activity. It receives either the chosen reason or the cancel.
	 */
	public interface QuestionReasonCodeDialogListener {
		void onOkReasonCodeDialog(ReasonCodeDTO reasonCode);

		void onNoReasonCodeDialog();
	}

}
