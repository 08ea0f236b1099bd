/*
 * Lists the invoices of the current stop, shows the stop's pay total and collected cash, and sends
 * a tapped invoice either to the settle screen or to the details screen, depending on an intent
 * flag. mapObjectToView loads the stop, its data and its invoices, sums the amounts of fully
 * credited invoices, builds the list and fills in the totals; it expects init to have already
 * found the total TextViews. When the stop has exactly one invoice and nothing is fully credited,
 * the details screen opens at once and onResume finishes this activity. A long press on a credited
 * invoice asks, through QuestionYesNoDialog, whether to delete the full-credit transaction, and
 * actionYes carries out the deletion.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * @note Use this activity to display the invoices of the current stop.
 */
public class InvoicesActivity extends BasicActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {
    private static final String TAG = InvoicesActivity.class.getName();

    private ListView listView;
    private InvoicesAdapter invoicesAdapter;
    private List<InvoiceDTO> invoicesPerStop;
    /**
     * Taken from the intent extra and decides which screen a row tap opens.
     */
    boolean isCalledFromBtnSettled;

    TextView txtValPayTotal;
    TextView txtValTotalCash;

    InvoiceDTO selectedInvoiceDTO;

    private AsyncTaskManager taskManager;

    StopDTO currentStop;
    StopDataDTO currentStopData;
    public static final String PARAM_CALLED_FROM_BTN_SETTLED = "PARAM_CALLED_FROM_BTN_SETTLED";
    /**
     * True when the invoices of the stop that have a full-credit transaction add up to a non-zero
     * amount.
     */
    boolean existsFullCreditTrans;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Any exception from the base class startup, including the hook methods it runs, is
            // logged here and the screen is closed, so it never stays open half-initialised.
            super.onCreate(savedInstanceState, R.layout.activity_invoices);
        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start InvoicesActivity", e);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In the single-invoice case the details screen has already been opened from
        // initInvoicesListView, so this activity closes itself whenever it resumes in that state.
        if (!existsFullCreditTrans && invoicesPerStop.size() == 1)
            finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Initializes the invoices list view
     */
    private void initInvoicesListView() {
        // initialize adapter
        invoicesAdapter = new InvoicesAdapter(getApplicationContext(), this, invoicesPerStop);
        invoicesAdapter.notifyDataSetChanged();
        listView = (ListView) findViewById(R.id.listInvoices);
        listView.setAdapter(invoicesAdapter);

        // Skips the list entirely when there is only one invoice and none is fully credited.
        if (!existsFullCreditTrans && invoicesPerStop.size() == 1)
            startInvoiceDetailsActivity();

        // Returning false for status 1 leaves the long press unconsumed. Any other status consumes
        // it, even when there is no full-credit transaction to delete. The selected invoice is
        // kept in a field because actionYes reads it later.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            selectedInvoiceDTO = (InvoiceDTO) parent.getItemAtPosition(position);
            if (selectedInvoiceDTO.getStatus() != 1) {
                boolean existsFullCreditTrans = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(selectedInvoiceDTO.getId());
                if (existsFullCreditTrans)
                    deleteFullCreditTrans();
            } else
                return false;
            return true;
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (isCalledFromBtnSettled) {
                    Intent intent = new Intent(getApplicationContext(), SettleActivity.class);
                    intent.putExtra(PARAM_CALLED_FROM_BTN_SETTLED, isCalledFromBtnSettled);
                    intent.putExtra("PARAM_SIGNATURE_REQUIRED", currentStopData.isSignatureRequired());
                    // The target screens read the current invoice from RouteAssistantApp, so it
                    // must be set before startActivity.
                    RouteAssistantApp.setCurrentInvoiceID(invoicesAdapter.getItemId(position));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), InvoiceDetailsActivity.class);
                    RouteAssistantApp.setCurrentInvoiceID(invoicesAdapter.getItemId(position));
                    startActivity(intent);
                }
            }

        });
    }

    private void startInvoiceDetailsActivity(){
        Intent intent = new Intent(getApplicationContext(), InvoiceDetailsActivity.class);
        // Always opens the invoice in adapter row 0.
        RouteAssistantApp.setCurrentInvoiceID(invoicesAdapter.getItemId(0));
        startActivity(intent);
    }

    /**
     * Only shows the confirmation dialog; the deletion happens in the actionYes callback.
     */
    private void deleteFullCreditTrans() {
        FragmentManager fm = getFragmentManager();
        QuestionYesNoDialog dialog = new QuestionYesNoDialog();
        dialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        dialog.setBntNoMessage(getResources().getString(R.string.msgNo));

        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.msgDeleteFullCreditTransaction));
        dialog.setArguments(bundle);
        dialog.show(fm, null);
    }

    @Override
    public void init() {
        txtValPayTotal = (TextView) findViewById(R.id.valPayTotal);
        txtValTotalCash = (TextView) findViewById(R.id.valTotalCash);
    }

    @Override
    public void mapObjectToView() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isCalledFromBtnSettled = bundle.getBoolean(PARAM_CALLED_FROM_BTN_SETTLED);
        }
        long currentStopID = RouteAssistantApp.getCurrentStopID();
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(currentStopID);
        try {
            currentStopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(currentStopID);
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }

        // get all invoices of current stop
        invoicesPerStop = DatabaseHelper.getInstance().getInvoiceDbMgr().getAllInvoicesPerStop(currentStopID);

        // Sums getTotalMinusAdjustment over the invoices that have a full-credit transaction. For
        // example, with invoice A at 40.00 credited and invoice B at 25.00 not credited, the sum
        // is 40.00.
        double fullCreditedAmount = invoicesPerStop.stream()
                .filter(dtoInvoice -> DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(dtoInvoice.getId()))
                .mapToDouble(InvoiceDTO::getTotalMinusAdjustment)
                .sum();

        // The flag depends on the sum and not on the count, so a credited invoice whose amount is
        // 0 does not set it.
        existsFullCreditTrans = fullCreditedAmount != 0;

        // init list of invoices
        if (invoicesPerStop.isEmpty())
            return;

        initInvoicesListView();

        // compute and display the stop totals
        try {
            // The total queries run inside one ORMLite transaction. An exception rolls it back and
            // is logged below, and any total not yet set keeps its previous text.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // query payment and adjust amount
                    double amount = DatabaseHelper.getInstance().getInvoiceDbMgr().computePrebilledAmountPerStop(currentStopID) +
                            DatabaseHelper.getInstance().getTransactionDBManager().computeAdjustmentAmountPerStop(currentStopID);

                    // display pay total
                    txtValPayTotal.setText(Utils.formatDouble(amount-fullCreditedAmount , RouteAssistantApp.getNoOfAmountDecimals()));

                    // query and display total cash
                    double totalCash = DatabaseHelper.getInstance().getTransactionDBManager().computeTotalCashCollectedByStop(currentStopID);
                    txtValTotalCash.setText(Utils.formatDouble(totalCash, RouteAssistantApp.getNoOfAmountDecimals()));
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    @Override
    public void initListeners() {

    }

    @Override
    public Object mapViewToObject() {
        return null;
    }

    @Override
    public void actionYes() {
        // The transaction is deleted by the invoice's original id. Setting totalMinusAdjustment to
        // zero and saving the invoice keeps it out of the credited sum the next time
        // mapObjectToView runs.
        DatabaseHelper.getInstance().getTransactionDBManager().deleteFullCreditTransaction(selectedInvoiceDTO.getOriginal_id());
        selectedInvoiceDTO.setTotalMinusAdjustment(0.0);
        DatabaseHelper.getInstance().getInvoiceDbMgr().update(selectedInvoiceDTO);
        Intent intent = new Intent(getApplicationContext(), InvoiceDetailsActivity.class);
        RouteAssistantApp.setCurrentInvoiceID(selectedInvoiceDTO.getId());
        startActivity(intent);
    }

    @Override
    public void actionNo() {

    }
}
