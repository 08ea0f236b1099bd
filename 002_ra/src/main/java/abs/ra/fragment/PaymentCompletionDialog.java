/*
 * Shows a dialog in which the user types the collected amount again to confirm it against the
 * amount passed in the arguments, and reports the outcome to the hosting SettleActivity.
 * onCreateDialog reads the arguments and may pin the window to a vertical offset; onCreateView
 * forces the keyboard, filters the input and handles the confirm button. A matching amount is
 * confirmed on the activity and may open the mark-other-invoices screen, while a mismatch clears
 * the collected amount. onDismiss resets the activity's mark-other-invoices flag whenever the
 * dialog closes.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.SettleActivity;
import abs.ra.util.CustomToast;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class PaymentCompletionDialog extends DialogFragment {
    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String COLLECTED_AMOUNT = "COLLECTED_AMOUNT";
    public static final String POSITION_RELATIVE_TO_COMPONENT_VERTICAL = "POSITION_RELATIVE_TO_COMPONENT_VERTICAL";
    private String collectedAmount;
    private int positionRelativeToComponentVertical;
    private Activity activity;
    private DialogFragment thisFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisFragment = this;
        activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            collectedAmount = arguments.getString(COLLECTED_AMOUNT);
            positionRelativeToComponentVertical = arguments.getInt(POSITION_RELATIVE_TO_COMPONENT_VERTICAL);
            dlg.setTitle(arguments.getString(PARAM_TITLE));
        }
        // Without arguments, or with an offset of 0, the dialog keeps the default window position;
        // otherwise it is anchored to the top with y as the offset in pixels.
        if (positionRelativeToComponentVertical != 0) {
            Window window = dlg.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.y = positionRelativeToComponentVertical;
            wlp.gravity = Gravity.TOP;
            window.setAttributes(wlp);

        }
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context contextThemeWrapper = new ContextThemeWrapper(activity.getApplicationContext(), R.style.WhiteSimpleTheme);
        View view = View.inflate(contextThemeWrapper, R.layout.dialog_payment_completion, null);

        EditText editAmountCollected = (EditText) view.findViewById(R.id.editAmountCollected);

        editAmountCollected.requestFocus();
        Utils.showKeyboardForced(thisFragment.getActivity());

        // The number of decimals allowed comes from the app setting for amount decimals, so typed
        // amounts cannot carry more than that.
        editAmountCollected.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfAmountDecimals())});

        Button done = (Button) view.findViewById(R.id.btnConfirmAmount);
        done.setOnClickListener(view1 -> {
            // An empty field or a lone "." is rejected before parsing, since parseDouble would
            // throw on either.
            if (editAmountCollected.getText().toString().isEmpty() || ".".equals(editAmountCollected.getText().toString())) {
                CustomToast.showLong(activity, R.string.msgCollectedAmountNotEmpty);
            } else {
                // Compared as doubles, so "12.50" passed in and "12.5" typed count as equal;
                // collectedAmount must be a parseable string, so the COLLECTED_AMOUNT argument is
                // required.
                if (Double.parseDouble(collectedAmount) != Double.parseDouble(editAmountCollected.getText().toString())) {
                    CustomToast.showLong(activity, R.string.msgPaymentVerification);
                    ((SettleActivity) activity).clearCollectedAmount();
                    thisFragment.dismiss();
                } else {

                    thisFragment.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    ((SettleActivity) activity).setShouldShowMarkOtherInvoices(false);
                    ((SettleActivity) activity).setCollectedAmountConfirmed(Double.parseDouble(editAmountCollected.getText().toString()));
                    // A pending mark-other-invoices request is carried out only after the amount
                    // is confirmed, and the flag is cleared first so it fires once.
                    if (((SettleActivity) activity).isMarkOtherInvoicesClicked()) {
                        ((SettleActivity) activity).setMarkOtherInvoicesClicked(false);
                        ((SettleActivity) activity).openMarkOtherInvoicesActivity();
                    }

                    thisFragment.dismiss();
                }
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((SettleActivity) activity).setMarkOtherInvoicesClicked(false);
        // Runs on every dismissal, whether after a match, a mismatch or any other close, so a
        // pending mark-other-invoices request never outlives the dialog.
        super.onDismiss(dialog);
    }
}
