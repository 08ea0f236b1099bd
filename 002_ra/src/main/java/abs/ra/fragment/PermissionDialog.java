/*
 * Shows a fixed warning dialog that explains how to grant a named permission, with the name
 * inserted into the title and into the text of step 4. The name arrives as a fragment argument and
 * is read in onCreateDialog, which the framework calls before onCreateView, so the view code sees
 * it. The dialog can only be closed with its OK button, and it reports nothing back to the
 * activity.
 */
package abs.ra.fragment;

import abs.ra.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class PermissionDialog extends DialogFragment {

	/**
	 * Argument key for the permission name. A missing key leaves permissionName null, and it is
	 * then formatted into both texts as null.
	 */
	public static final String PARAM_PERMISSION_NAME = "PARAM_PERMISSION_NAME";

	private String permissionName;
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getResources().getString(R.string.titleWarning));

		Bundle arguments = getArguments();
		if (arguments != null) {
			permissionName = arguments.getString(PARAM_PERMISSION_NAME);
		}

		// Turning off both back-button and outside-touch cancelling leaves OK as the only way out.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflates through a themed wrapper around the application context, not the supplied
		// inflater, so WhiteSimpleTheme styles the views; the null parent means no container
		// layout params apply.
		View view = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_permission, null);

		// Title
		TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);

		// Text point 4
		TextView txtPoint4 = (TextView) view.findViewById(R.id.txtPoint4);

		// Buttons
		Button btnOk = (Button) view.findViewById(R.id.btnOk);

		// Texts
		txtTitle.setText(getString(R.string.msgRaPermission, permissionName));

		// The formatted string is parsed as HTML, so markup in the resource renders as styled
		// text.
		txtPoint4.setText(Html.fromHtml(getString(R.string.msgPermissionStep4, permissionName)));

		// Dismisses only; no callback is sent to the host.
		btnOk.setOnClickListener(view1 -> dismiss());

		return view;

	}
}
