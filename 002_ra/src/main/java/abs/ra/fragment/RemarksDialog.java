/*
 * Lets the user edit the free-text remark of the current route, which is held in string1 of a type
 * 103 transaction. onCreateView reuses the first such transaction found for the route, or builds a
 * new one filled with route, device and user data. OK copies the text into that object and hands
 * it to the host activity through RemarksDialogListener; the dialog itself does not save it. Close
 * leaves the transaction untouched and only hides the keyboard and dismisses.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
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

import java.util.ArrayList;

public class RemarksDialog extends DialogFragment {

    EditText remarks;
    /**
     * Host activity from onCreate; it must implement RemarksDialogListener, as OK casts it without
     * a check.
     */
    Activity safetyChecksActivity;
    Button btnOk;
    Button btnClose;

    TransactionDTO remarkTransaction;
    RouteDTO routeDTO;

    public interface RemarksDialogListener {
        void onOKRemarks(TransactionDTO remarkTransaction);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        safetyChecksActivity = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //* Get route related to current route.
        routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        // *Initialize remarks transaction (type 103), reuse the route's existing one if there is one
        // * otherwise create new transaction
        remarkTransaction = new TransactionDTO();
        // When several transactions match, only the first in the returned list is edited.
        ArrayList<TransactionDTO> routeTransaction = (ArrayList<TransactionDTO>) DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForRoute(RouteAssistantApp.getCurrentRouteID(), 103,-1);
        if (routeTransaction != null && routeTransaction.size() > 0) {
            remarkTransaction = routeTransaction.get(0);

        } else {
            remarkTransaction.setRouteDto(routeDTO);
            // The route ID comes from the route's original route ID rather than the current route
            // ID; routeDTO must exist because it is dereferenced here.
            remarkTransaction.setRouteID(routeDTO.getOriginalRouteID());
            remarkTransaction.setType(103);
            remarkTransaction.setStatus(1);
            remarkTransaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            remarkTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());


        }

        getDialog().setTitle("Remarks");

        /* Layout Start */
        View viewStartMileage = View.inflate(new ContextThemeWrapper(safetyChecksActivity.getApplicationContext(), R.style.WhiteSimpleTheme), R.layout.dialog_remarks, null);

        // Remarks field
        remarks = (EditText) viewStartMileage.findViewById(R.id.editStartMileage);

        // For a reused transaction the saved remark is pre-filled for editing.
        remarks.setText(remarkTransaction.getString1());

        // Selecting all on focus lets typing replace the whole previous remark.
        remarks.setSelectAllOnFocus(true);

        // Show keyboard
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // OK Button
        btnOk = (Button) viewStartMileage.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                String editedRemarks = remarks.getText().toString();
                // The object that was loaded or built is changed in place and passed on, so the
                // listener receives the edited text with every other field as it was.
                remarkTransaction.setString1(editedRemarks);

                RemarksDialogListener startMileageDialogListener = (RemarksDialogListener) safetyChecksActivity;
                startMileageDialogListener.onOKRemarks(remarkTransaction);
                if (remarks != null) {
                    // The edit field's window token identifies the window whose keyboard is
                    // hidden; this runs before dismiss() removes the view.
                    closeKeyboard(getActivity(), remarks.getWindowToken());
                }
                dismiss();
            }
        });

        // Close Button
        btnClose = (Button) viewStartMileage.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (remarks != null) {
                    closeKeyboard(getActivity(), remarks.getWindowToken());
                }
                dismiss();
            }
        });


        return viewStartMileage;
    }

    /**
     * Hides the soft keyboard for the given window token with no flags; the context only supplies
     * the InputMethodManager.
     */
    public static void closeKeyboard(Context c, IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }
}
