/*
 * Collects an encryption key twice and, once both entries match and storage permission is
 * available, hands the key to the hosting SettingsActivity to export the database. onCreateDialog
 * takes the title and message from the arguments, and onCreateView inflates the themed layout,
 * binds the views, shows the message and wires the buttons. Export validates the two fields, then
 * goes through PermissionsUtil with this fragment as its listener. onPermissionGranted starts the
 * export and dismisses, and permission results are passed back through onRequestPermissionsResult.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.activity.SettingsActivity;
import abs.ra.util.CustomToast;
import abs.ra.util.PermissionsUtil;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class ExportDatabaseDialog extends DialogFragment implements PermissionsUtil.PermissionListener {

    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";

    private Activity activity;

    private TextView txtExport;
    /**
     * Set in onCreateDialog, which DialogFragment calls before onCreateView, so initData has it to
     * show.
     */
    protected String message;

    private EditText etPassword;
    private EditText etConfirmPassword;
    private ImageView imageViewShowHidePassword;
    private ImageView imageViewShowHideConfirmPassword;

    private Button btnExport;
    private Button btnCancel;

    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context contextThemeWrapper = new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme);
        view = View.inflate(contextThemeWrapper, R.layout.dialog_export_database, null);
        initComponents(view);
        initListeners();
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            dialog.setTitle(bundle.getString(PARAM_TITLE));
            message = bundle.getString(PARAM_MESSAGE);
        }
        return dialog;
    }

    private void initComponents(View view) {
        txtExport = (TextView) view.findViewById(R.id.txtExport);

        etPassword = (EditText) view.findViewById(R.id.etPassword);
        etConfirmPassword = (EditText) view.findViewById(R.id.etConfirmPassword);
        imageViewShowHidePassword = (ImageView) view.findViewById(R.id.showHidePassword);
        imageViewShowHideConfirmPassword = (ImageView) view.findViewById(R.id.showHideConfirmedPassword);

        btnExport = (Button) view.findViewById(R.id.btnExport);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);

        initData();
    }

    private void initData() {
        txtExport.setText(message);
    }

    private void initListeners() {
        // Each eye icon toggles only its own field, so the key and its confirmation can be shown
        // or masked independently.
        imageViewShowHidePassword.setOnClickListener(v -> showHidePassword(etPassword, imageViewShowHidePassword));
        imageViewShowHideConfirmPassword.setOnClickListener(v -> showHidePassword(etConfirmPassword, imageViewShowHideConfirmPassword));
        btnExport.setOnClickListener(v -> checkEnteredKeysAndPermissionAndDoAction());
        btnCancel.setOnClickListener(v -> dismiss());
    }

    private void checkEnteredKeysAndPermissionAndDoAction() {
        // The checks run in order and stop at the first failure, each with its own toast: empty
        // key, then empty confirmation, then mismatch.
        if (etPassword.getText().toString().isEmpty()) {
            CustomToast.showLong(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.msgEnterPassword));
        } else if (etConfirmPassword.getText().toString().isEmpty()) {
            CustomToast.showLong(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.confirmEncryptionKey));
        } else if (!etConfirmPassword.getText().toString().equals(etPassword.getText().toString())) {
            CustomToast.showLong(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.msgConfirmedKeyIsNotTheSame));
        } else {
            // Only onPermissionGranted below starts the export, so nothing is exported from here
            // unless that callback runs.
            PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_STORAGE);
        }
    }

    /**
     * If the current transformation method of {@code editText} is PasswordTransformationMethod
     * then set the transformation method of editText to SingleLineTransformationMethod
     * <p>
     * else set the transformation method of editText to PasswordTransformationMethod
     *
     * @param editText
     * @param imageViewShowHidePassword
     */
    private void showHidePassword(EditText editText, ImageView imageViewShowHidePassword) {
        // Matches on the class's simple name, so the field counts as masked only when its
        // transformation is a class named exactly PasswordTransformationMethod; any other method
        // is treated as visible, and the next tap masks the field.
        if ("PasswordTransformationMethod".equals(editText.getTransformationMethod().getClass().getSimpleName())) {
            editText.setTransformationMethod(new SingleLineTransformationMethod());
            imageViewShowHidePassword.setImageResource(R.drawable.hide_password256);
        } else {
            editText.setTransformationMethod(new PasswordTransformationMethod());
            imageViewShowHidePassword.setImageResource(R.drawable.view256);
        }

        // move cursor to end of text
        editText.setSelection(editText.getText().length());
    }

    private void exportDatabase() {
        // The key is read unchanged from the first field, which the checks above have already
        // matched against the confirmation.
        String keyForEncryption = etPassword.getText().toString();
        ((SettingsActivity) activity).startExportingDatabase(keyForEncryption);

        // Dismissed right after handing off the key, so the export itself runs in the activity,
        // which must be a SettingsActivity or the cast fails.
        dismiss();
    }

    // region PermissionListener methods
    @Override
    public void onPermissionGranted(PermissionsUtil permissionsUtil) {
        exportDatabase();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the same REQUEST_STORAGE code that was passed when the check started, so both calls
        // refer to the same request.
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_STORAGE);
    }
    // endregion PermissionListener methods
}
