/*
 * Shows a general yes/no question whose message is rendered as HTML, and passes the answer to the
 * host activity. The title and message come from fragment arguments read in onCreateDialog, which
 * runs before onCreateView renders the message. Button labels come from the setters and are read
 * only while the view is built, so they must be set before showing. Each button casts the cached
 * activity to QuestionYesNoDialogListener, calls it and then dismisses. The dialog cannot be
 * cancelled, so one of the two buttons must be pressed.
 */
package abs.ra.fragment;

import abs.ra.R;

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
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.Objects;

public class QuestionYesNoDialog extends DialogFragment {

	public static final String PARAM_TITLE = "PARAM_TITLE";

	public static final String PARAM_MESSAGE = "PARAM_MESSAGE";

	private Activity activity;

	private TextView txtMessage;

	private Button btnYes;
	private Button btnNo;

	/**
	 * Optional label overrides. A null or empty value keeps the layout's text.
	 */
	private String bntNoMessage;
	private String bntYesMessage;

	private String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached for the themed context and as the callback target.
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
		// requireNonNull throws if the dialog has no window. Otherwise the window background is
		// set to the content background color.
		Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.color.contentBackColor);
		// With back and outside taps blocked, the host always receives exactly one of actionYes or
		// actionNo.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_question_yes_no, null);

		txtMessage = (TextView) view.findViewById(R.id.txtMessageYesNo);
		// The message text is parsed as HTML in legacy mode, so tags in it render as formatting.
		txtMessage.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));

		btnYes = (Button) view.findViewById(R.id.btnY);
		// Checking for the empty string keeps an empty override from blanking the button.
		if (bntYesMessage != null && !bntYesMessage.equals("")) {
			btnYes.setText(bntYesMessage);
		}
		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((QuestionYesNoDialogListener) activity).actionYes();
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
				((QuestionYesNoDialogListener) activity).actionNo();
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
	 * Implemented by the host activity to receive the user's answer.
	 */
	public interface QuestionYesNoDialogListener {
		void actionYes();

		void actionNo();
	}

}
