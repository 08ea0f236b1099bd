package abs.ra.fragment;

import abs.ra.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Simple message dialog with a custom theme and an OK button that closes it.
 * Title and message are read from the arguments <code>PARAM_TITLE</code> and <code>PARAM_MESSAGE</code>.
 */
public class SimpleMessageDialog extends DialogFragment {
    /**
     * Bound in onCreateView. The OK button is its only way out, because the dialog cannot be
     * cancelled.
     */
    protected Button btnOk;
    /**
     * Filled from the arguments in onCreateDialog. DialogFragment builds the dialog before it asks
     * for the view, so this is set before line 50 reads it. Without arguments it stays null and
     * the text is left empty.
     */
    protected String message;
    protected TextView txtMessage;
    protected Activity activity;

    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
    public static final String PARAM_TITLE = "PARAM_TITLE";


    /**
     * When creating, keep a reference to the hosting activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    /**
     * The system calls this to get the DialogFragment's layout, regardless of whether it's being displayed as a
     * dialog or an embedded fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated through a themed wrapper of the application context, so it takes
        // WhiteSimpleTheme rather than the activity theme.
        View view = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_message_box, null);
        txtMessage = (TextView) view.findViewById(R.id.txtMessageYesNo);
        txtMessage.setText(message);

        btnOk = (Button) view.findViewById(R.id.btnY);
        // A touch listener fires on the first touch event (the press), not on release, and
        // returning true consumes the event. So the dialog closes as soon as the button is
        // touched.
        btnOk.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SimpleMessageDialog.this.dismiss();
                return true;
            }
        });
        return view;
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            dialog.setTitle(args.getString(PARAM_TITLE));
            message = args.getString(PARAM_MESSAGE);
        }
        // With both flags off, neither back nor an outside tap closes the dialog. Only the OK
        // button does.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public interface QuestionYesNoDialogListener {
        /**
         * Handles the YES action
         */
        public void actionYes();
    }

}
