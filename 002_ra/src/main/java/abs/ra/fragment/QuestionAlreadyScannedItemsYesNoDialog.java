/*
 * Asks a yes/no question about items that were already scanned and passes the answer to the host
 * activity. The title and message come from fragment arguments read in onCreateDialog, which runs
 * before onCreateView uses the message. Button labels come from the setters and are read only
 * while the view is built, so they must be set before the dialog is shown. Each button casts the
 * cached activity to QuestionAlreadyScannedYesNoListener, calls its method and then dismisses.
 * Because the dialog is not cancelable, one of the two buttons must be pressed.
 */
package abs.ra.fragment;

import abs.ra.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class QuestionAlreadyScannedItemsYesNoDialog extends DialogFragment {

	public static final String PARAM_TITLE = "PARAM_TITLE";
	public static final String PARAM_MESSAGE = "PARAM_MESSAGE";

	private Activity activity;

	/**
	 * Optional label overrides. A null or empty value keeps the label defined in the layout.
	 */
	private String bntNoMessage;
	private String bntYesMessage;
	private TextView txtMessage;
	private Button btnYes;
	private Button btnNo;
	private String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here and used later both as the source of the themed context and as the target of
		// the listener callbacks.
		activity = getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null) {
			dialog.setTitle(arguments.getString(PARAM_TITLE));
			message = arguments.getString(PARAM_MESSAGE);
		}
		// Back and outside taps are blocked, so the activity always gets exactly one of the two
		// callbacks.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_question_yes_no, null);

		txtMessage = (TextView) view.findViewById(R.id.txtMessageYesNo);
		txtMessage.setText(message);

		btnYes = (Button) view.findViewById(R.id.btnY);
		// The check for an empty string means "" falls back to the layout text instead of blanking
		// the button.
		if (bntYesMessage != null && !bntYesMessage.equals("")) {
			btnYes.setText(bntYesMessage);
		}
		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((QuestionAlreadyScannedYesNoListener) activity).actionAlreadyScannedYes();
				dismiss();
			}
		});

		btnNo = (Button) view.findViewById(R.id.btnN);
		if (bntNoMessage != null && !bntNoMessage.equals("")) {
			btnNo.setText(bntNoMessage);
		}
		btnNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((QuestionAlreadyScannedYesNoListener) activity).actionAlreadyScannedNo();
				dismiss();
			}
		});

		return view;

	}

	public String getBntNoMessage() {
		return bntNoMessage;
	}

	public void setBntNoMessage(String bntNoMessage) {
		this.bntNoMessage = bntNoMessage;
	}

	public String getBntYesMessage() {
		return bntYesMessage;
	}

	public void setBntYesMessage(String bntYesMessage) {
		this.bntYesMessage = bntYesMessage;
	}

	/**
	 * Implemented by the host activity to receive the answer: yes or no.
	 */
	public interface QuestionAlreadyScannedYesNoListener {
		void actionAlreadyScannedYes();

		void actionAlreadyScannedNo();
	}
}
