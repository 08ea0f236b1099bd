/*
 * Lets the user open SettingsActivity in view or edit mode. View mode needs no password and starts
 * the activity with PARAM_ACCESS_MODE 1. Edit mode compares the typed text with the
 * PDASETTINGSPASSWORD configuration value and starts it with mode 2 only on a match; a mismatch
 * keeps the dialog open and shows a toast. The radio buttons enable or disable the password field
 * and show or hide the keyboard.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.SettingsActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class SettingsPasswordDialog extends DialogFragment {

    public final static String PARAM_TITLE = "PARAM_TITLE";

    private Activity activity = null;
    /**
     * Self reference for the anonymous listeners, where this refers to the listener rather than
     * the fragment.
     */
    private DialogFragment thisFragment = null;

    private EditText editPassword = null;
    private RadioButton radioViewMode = null;
    private RadioButton radioEditMode = null;
    private Button btnOk = null;
    private Button btnCancel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisFragment = this;
        activity = getActivity();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle extras = getArguments();

        if (extras != null) {
            // The title is set only when arguments exist; a missing PARAM_TITLE gives a null
            // title.
            dialog.setTitle(extras.getString(PARAM_TITLE));
        }

        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layoutPasswordDialog = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_settings_password, null);

        radioViewMode = (RadioButton) layoutPasswordDialog.findViewById(R.id.radioViewMode);
        radioEditMode = (RadioButton) layoutPasswordDialog.findViewById(R.id.radioEditMode);

        // Password EditText
        editPassword = (EditText) layoutPasswordDialog.findViewById(R.id.passwordSettings);
        // The initial enabled state follows the edit radio's checked state from the layout, before
        // any click.
        editPassword.setEnabled(radioEditMode.isChecked() ? true : false);

        // Radio for  view Mode
        radioViewMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editPassword.setEnabled(false);
                // Clearing the text means a password typed in edit mode is not kept after
                // switching to view mode.
                editPassword.setText(null);
                thisFragment.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        });

        // Radio for edit Mode
        radioEditMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editPassword.setEnabled(true);
                // Focus is requested first so the forced keyboard types into the password field.
                editPassword.requestFocus();
                Utils.showKeyboardForced(thisFragment.getActivity());
            }
        });

        // OK Button
        btnOk = (Button) layoutPasswordDialog.findViewById(R.id.btnQYes);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // View mode skips the password check entirely.
                if (radioViewMode.isChecked()) {
                    dismiss();
                    // launch Settings in View mode
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    intent.putExtra("PARAM_ACCESS_MODE", 1);
                    startActivity(intent);
                } else {
                    // Check password
                    String currentPassword = "";
                    // Starts empty and stays empty if device preferences are not loaded or no
                    // password is configured; the check below rejects an empty stored value, so
                    // edit mode then cannot be entered.
                    ConfigurationDTO devicePrefences;

                    if (RouteAssistantApp.getDevicePreferences() != null) {
                        devicePrefences = RouteAssistantApp.getConfigurationObject("PDASETTINGSPASSWORD");
                        if (devicePrefences != null && devicePrefences.getPropertyValue() != null) {
                            // The typed text is trimmed before an exact, case-sensitive
                            // comparison, while the stored value is not; typing " abc " matches a
                            // stored "abc".
                            currentPassword = String.valueOf(devicePrefences.getPropertyValue());
                        }
                    }

                    // Check entered password vs saved password
                    if (currentPassword.equals("") || !editPassword.getText().toString().trim().equals(currentPassword)) {
                        // Wrong password...
                        CustomToast.showLong(activity, R.string.msgInvalidPassword);
                    } else {
                        // Correct password, launch Settings in Edit mode
                        thisFragment.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        // The keyboard is hidden and the dialog dismissed before Settings starts
                        // in edit mode.
                        dismiss();
                        Intent intent = new Intent(activity, SettingsActivity.class);
                        intent.putExtra("PARAM_ACCESS_MODE", 2);
                        startActivity(intent);
                    }
                }
            }
        });

        // Cancel Button
        btnCancel = (Button) layoutPasswordDialog.findViewById(R.id.btnQNo);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel starts nothing; it disables the field and hides the keyboard before
                // dismissing.
                editPassword.setEnabled(false);
                thisFragment.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                thisFragment.dismiss();
            }
        });

        return layoutPasswordDialog;
    }
}
