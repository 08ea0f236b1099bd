/*
 * Passes the user's choice between the max inventory and the circulating inventory to the host
 * activity, which must implement MaxInvCheckDialogListener. Each button casts the activity, calls
 * its matching callback, then dismisses the dialog. The message is built in onCreateDialog from
 * the two counts passed as arguments, and onCreateView then shows it.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks whether to replace by the max inventory or by the circulating inventory.
 */
public class MaxInvCheckDialog extends DialogFragment {

	public static final String PARAM_TITLE = "PARAM_TITLE";
	/**
	 * Read with getLong, so a missing key gives 0.
	 */
	public static final String PARAM_MAX_INV = "PARAM_MAX_INV";
	public static final String PARAM_CIRC_INV = "PARAM_CIRC_INV";

	private Activity routeActivity;
	private String message;

	private TextView editMessage;
	private Button btnReplaceMax;
	private Button btnReplaceCirc;
	private Button btnCancel;

	public MaxInvCheckDialog() {
		super();
	}

	/**
	 * Each callback matches one button and runs just before the dialog closes.
	 */
	public interface MaxInvCheckDialogListener {
		void onPressReplaceMax();
		void onPressReplaceCirc();
		void onPressCancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		routeActivity = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ContextThemeWrapper ctw = new ContextThemeWrapper(routeActivity.getApplicationContext(),R.style.WhiteSimpleTheme);
		View view = View.inflate(ctw, R.layout.dialog_max_inv_check, null);

		editMessage = view.findViewById(R.id.txtDialogMaxCircMessage);
		editMessage.setText(message);

		btnReplaceMax = view.findViewById(R.id.btnReplaceMax);
		btnReplaceMax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MaxInvCheckDialogListener) routeActivity).onPressReplaceMax();
				MaxInvCheckDialog.this.dismiss();
			}
		});

		btnReplaceCirc = view.findViewById(R.id.btnReplaceCirc);
		btnReplaceCirc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MaxInvCheckDialogListener) routeActivity).onPressReplaceCirc();
				MaxInvCheckDialog.this.dismiss();
			}
		});

		btnCancel = view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MaxInvCheckDialogListener) routeActivity).onPressCancel();
				MaxInvCheckDialog.this.dismiss();
			}
		});

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			dialog.setTitle(bundle.getString(PARAM_TITLE));
			long maxInv = bundle.getLong(PARAM_MAX_INV);
			long circInv = bundle.getLong(PARAM_CIRC_INV);
			message = getResources().getString(R.string.messageMaxInv);
			// Example: maxInv 10 and circInv 8 give the messageMaxInv text, 10, the
			// messageDifferentThan text and "8.", joined by single spaces.
			message = message + " " + maxInv + " " + getResources().getString(R.string.messageDifferentThan) + " " + circInv + ".";
		}

		return dialog;
	}
}
