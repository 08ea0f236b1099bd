/*
 * Asks a yes/no/cancel question in a dialog whose text is the "routeManName" argument, unless
 * PARAM_MESSAGE in the same arguments replaces it in onCreateDialog. The message is read in
 * onCreate, may be replaced in onCreateDialog and is shown in onCreateView, so the user sees the
 * last value set. Yes and No pass the answer to the hosting activity through
 * QuestionReliefDriverDialogListener and then dismiss, while Cancel only dismisses.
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

public class ReliefDriverQuestionDialog extends DialogFragment {

    public final static String PARAM_TITLE = "PARAM_TITLE";

    /** Arguments (optional arguments) */
    public final static String PARAM_MESSAGE = "PARAM_MESSAGE";

    /**
     * Captured in onCreate; the click handlers cast it to the listener, and the view is themed
     * from its application context.
     */
    protected Activity activity = null;

    protected Button btnYes = null;
    protected Button btnNo = null;
    protected Button btnCancel = null;

    protected String message = null;
    protected TextView txtMessage = null;

    /**
     * The host activity must implement this, since Yes and No cast the activity to it without a
     * check and a ClassCastException follows otherwise.
     */
    public interface QuestionReliefDriverDialogListener {

        void  actionReliefDriverYes();
        void  actionReliefDriverNo();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        // Arguments must be set before the fragment is created, because getArguments() is
        // dereferenced here; a missing key leaves message null.
        this.message = getArguments().getString("routeManName");
    }

    /**
     * Sets the title from PARAM_TITLE. It also takes the message from PARAM_MESSAGE, keeping the
     * earlier value when that key is missing.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle extras = getArguments();

        if (extras != null) {
            dialog.setTitle(extras.getString(PARAM_TITLE));
            message = extras.getString(PARAM_MESSAGE, message);
        }

        return dialog;
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // WhiteSimpleTheme is applied by wrapping the application context, so the layout does not
        // take the activity's theme.
        final View viewYesNo = View.inflate(new ContextThemeWrapper(this.activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_relief_driver_question, null);


        this.txtMessage = (TextView) viewYesNo.findViewById(R.id.txtMessageYesNo);
        this.txtMessage.setText(this.message);

        this.btnYes = (Button) viewYesNo.findViewById(R.id.btnY);
        this.btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                QuestionReliefDriverDialogListener questionReliefDriverDialogListener = (QuestionReliefDriverDialogListener) activity;
                questionReliefDriverDialogListener.actionReliefDriverYes();
                dismiss();
            }
        });

        this.btnNo = (Button) viewYesNo.findViewById(R.id.btnN);
        this.btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                QuestionReliefDriverDialogListener questionReliefDriverDialogListener = (QuestionReliefDriverDialogListener) activity;
                questionReliefDriverDialogListener.actionReliefDriverNo();
                dismiss();
            }
        });

        this.btnCancel = (Button) viewYesNo.findViewById(R.id.btnCancel);
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel calls neither callback, so the activity receives no answer.
                dismiss();
            }
        });


        return viewYesNo;
    }
}
