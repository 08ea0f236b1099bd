/*
 * Lets the user edit the remark of one transaction, kept in its string2 field, with the garment
 * name shown beside it. onCreateDialog reads the garment name, transaction id and title from the
 * arguments and loads the transaction from the database. onCreateView, which runs afterwards, uses
 * that loaded record to prefill the edit field. OK writes the edited text back to the transaction
 * and updates its database row. OK and Close both hide the soft keyboard and dismiss the dialog.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FlagRemarksDialog extends DialogFragment {

    public static final String PARAM_GARMENT_NAME = "garmentName";
    public static final String PARAM_TRANSACTION_ID = "transactionID";
    public static final String PARAM_TITLE = "dialogTitle";
    private String garmentName;
    private long transactionID;
    private EditText remarks;
    private Button btnOk;
    private Button btnClose;
    private TextView txtGarmentName;
    /**
     * The activity is captured in onCreate so onCreateView can take its application context for
     * the themed inflater.
     */
    private Activity activity;
    private TransactionDTO tansaction;
    private String dialogTitle;

    public interface FlagRemarksDialogListener {
        void onOKFlagRemark(TransactionDTO tansaction);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            garmentName = args.getString(PARAM_GARMENT_NAME);
            transactionID = args.getLong(PARAM_TRANSACTION_ID);
            dialogTitle = args.getString(PARAM_TITLE);
            // The record is fetched by id here, ahead of onCreateView, because the view reads its
            // string2 at once to prefill the remark.
            tansaction = DatabaseHelper.getInstance().getTransactionDBManager().queryForId(transactionID);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is applied here rather than in onCreateDialog, using the value that method
        // read from the arguments.
        getDialog().setTitle(dialogTitle);

        Context contextThemeWrapper = new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme);
        View root = View.inflate(contextThemeWrapper, R.layout.dialog_flag_remarks, null);

        remarks = root.findViewById(R.id.editFLagRemark);
        remarks.setText(tansaction.getString2());

        txtGarmentName = root.findViewById(R.id.txtGarmentName);
        txtGarmentName.setText(garmentName);

        // Selecting all on focus means typing replaces the old remark, and the soft keyboard is
        // asked to show as soon as the window appears.
        remarks.setSelectAllOnFocus(true);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        btnOk = root.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String remarkStr = remarks.getText().toString();
                // The edited text overwrites string2 on the loaded record, and the whole record is
                // then written back through the transaction manager.
                tansaction.setString2(remarkStr);
                DatabaseHelper.getInstance().getTransactionDBManager().update(tansaction);
                if (remarks != null) {
                    // The keyboard is hidden before dismissing, using the edit field's window
                    // token to identify the window it belongs to.
                    closeKeyboard(getActivity(), remarks.getWindowToken());
                }
                dismiss();
            }
        });

        btnClose = root.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (remarks != null) {
                    closeKeyboard(getActivity(), remarks.getWindowToken());
                }
                dismiss();
            }
        });

        return root;
    }

    /**
     * Hides the soft keyboard attached to the given window token; flag 0 requests no special hide
     * behaviour.
     */
    public static void closeKeyboard(Context c, IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }
}
