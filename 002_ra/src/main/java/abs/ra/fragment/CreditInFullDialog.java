/*
 * Confirms crediting an invoice in full, asks for a reason code, and on confirmation writes the
 * credit in a background task. onCreateView inflates the themed layout, fills the reason spinner
 * from the database, wires the buttons and reads the two invoice IDs from the fragment arguments.
 * Pressing Yes starts CreditInvoiceLines and dismisses the dialog. The task deletes the invoice's
 * type 702 and 701 transactions, stores a new type 707 transaction, sets the invoice's
 * total-minus-adjustment to its prebilled amount, then asks the hosting InvoiceDetailsActivity to
 * refresh.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.InvoiceDetailsActivity;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.List;

public class CreditInFullDialog extends DialogFragment {
    public final static String TAG = CreditInFullDialog.class.getName();

    /**
     * Both IDs must be passed as arguments under the keys read in onCreateView; a missing key
     * reads back as 0 from Bundle.getLong.
     */
    private long currentInvoiceID;
    private long currentInvoiceOriginalID;
    /**
     * Kept in a field so onPostExecute can still reach the host after the dialog itself has been
     * dismissed.
     */
    private Activity currentActivity;

    private Button btnYes;
    private Button btnNo;

    private Spinner spinnerAdjustmentReason;
    private ArrayAdapter<ReasonCodeDTO> reasonCodeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.txtCreditInFull);

        currentActivity = getActivity();

        Context contextThemeWrapper = new ContextThemeWrapper(currentActivity.getApplicationContext(), R.style.WhiteSimpleTheme);
        View v = View.inflate(contextThemeWrapper, R.layout.dialog_creditinfull, null);

        initViewAndData(v);
        initListeners();

        currentInvoiceID = getArguments().getLong("invoiceID");
        currentInvoiceOriginalID = getArguments().getLong("invoiceOriginalID");

        return v;
    }

    private void initListeners() {
        // execute runs onPreExecute on this thread before returning, so the progress dialog is
        // built from getActivity() and getResources() while the fragment is still attached;
        // dismiss comes only after that.
        btnYes.setOnClickListener(v -> {
            CreditInvoiceLines creditInvoiceLines = new CreditInvoiceLines();
            creditInvoiceLines.execute();

            dismiss();
        });

        btnNo.setOnClickListener(v -> dismiss());
    }

    private void initViewAndData(View v) {
        btnYes = (Button) v.findViewById(R.id.btnYes);
        btnNo = (Button) v.findViewById(R.id.btnNo);

        spinnerAdjustmentReason = (Spinner) v.findViewById(R.id.spinnerAdjustmentReason);

        populateSpinner();

        // With no reasons available the Yes button stays disabled, because the new transaction
        // takes its reason from the spinner's selected item.
        btnYes.setEnabled(reasonCodeAdapter != null && !reasonCodeAdapter.isEmpty());
    }

    private void populateSpinner() {
        List<ReasonCodeDTO> listReason = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllBillingAdjustmentReasonsForCreditInFull();

        reasonCodeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, listReason);

        spinnerAdjustmentReason.setAdapter(reasonCodeAdapter);
    }

    private class CreditInvoiceLines extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(String... params) {
            // Deletion runs before creation, so afterwards the invoice has none of the earlier
            // type 702 or 701 transactions, only the new full credit.
            deleteAllAdjustmentTransForInvoice();
            createFullInvoiceCreditTrans();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the progress dialog, then refreshes through the captured activity, which must
            // be an InvoiceDetailsActivity or the cast fails.
            progressDialog.dismiss();

            ((InvoiceDetailsActivity) currentActivity).refreshData();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.txtCreditInFull), getResources().getString(R.string.txtCreditingInvoiceInFull));
        }

        private void createFullInvoiceCreditTrans() {
            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setType(707);
            transactionDTO.setInvoiceID(currentInvoiceOriginalID);
            transactionDTO.setStatus(1);
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setRouteID(RouteAssistantApp.getCurrentRouteID());

            // The invoice is loaded by the local ID, attached to the new transaction, and updated
            // only after that transaction has been stored.
            InvoiceDTO invoiceDTO = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(currentInvoiceID);
            transactionDTO.setRouteID(RouteAssistantApp.getCurrentRoute().getOriginalRouteID());
            transactionDTO.setStopID(RouteAssistantApp.getCurrentStop().getOriginal_id());
            transactionDTO.setInvoiceDTO(invoiceDTO);

            transactionDTO.setRouteDto(new RouteDTO(RouteAssistantApp.getCurrentRouteID()));
            transactionDTO.setStopDto(new StopDTO(RouteAssistantApp.getCurrentStopID()));
            transactionDTO.setReasonCodeDTO((ReasonCodeDTO) spinnerAdjustmentReason.getSelectedItem());

            DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);

            // Setting total-minus-adjustment equal to the prebilled amount credits the whole bill;
            // for example, a prebilled 120.00 gives a total-minus-adjustment of 120.00.
            invoiceDTO.setTotalMinusAdjustment(invoiceDTO.getPrebilledAmount());//credit in full
            DatabaseHelper.getInstance().getInvoiceDbMgr().update(invoiceDTO);

        }

        private void deleteAllAdjustmentTransForInvoice() {
            DatabaseHelper.getInstance().getTransactionDBManager().deleteInvoiceTransactionByType(currentInvoiceID, 702);
            DatabaseHelper.getInstance().getTransactionDBManager().deleteInvoiceTransactionByType(currentInvoiceID, 701);
        }
    }

}
