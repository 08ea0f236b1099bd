/*
 * Lets the user spread the surplus of a collected payment over a customer's open invoices. Each
 * chosen split is saved as a transaction of type 752 that links the current invoice to one open
 * invoice. On every resume, refreshData reloads the data, works out the amount available, restores
 * saved splits onto the list and, on the first visit, pre-fills splits automatically before it
 * rebuilds the adapter. The adapter edits the same OpenInvoiceDTO objects and calls back into
 * updateAppliedQuantities and refreshButtonState, which keeps the list, the button and the
 * database in step. Leaving with unsaved differences asks a yes/no question, and the answer saves
 * or discards them.
 */
package abs.ra.activity.emailinvoices;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class MarkOtherInvoicesActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

    /**
     * Shared by reference with the adapter, which changes checked flags and applied amounts on
     * these same objects; the activity reads them back when saving or leaving.
     */
    private List<OpenInvoiceDTO> openInvoiceList;
    private static final String TAG = MarkOtherInvoicesActivity.class.getName();
    private InvoiceDTO currentInvoice;
    private Button btnApplyInvoices;
    private TextView txtAppliedAmount;
    private RecyclerView mRecyclerView;
    private CustomerDTO currentCustomer;
    /**
     * Prebilled amount plus total adjustment of the current invoice, rounded to the configured
     * number of amount decimals.
     */
    private double totalDue;
    private TransactionDTO transactionDTO;
    private double collectedAmount;
    private List<TransactionDTO> applyPaymentTransactionsList;
    /**
     * Set by refreshButtonText when at least one checked invoice has no saved transaction yet. It
     * decides whether saveAction syncs the selections or removes every saved transaction.
     */
    private boolean btnApply;
    /**
     * Amount the user may spread over the open invoices; the adapter also uses it as the cap for
     * its running total.
     */
    private double totalToApply;
    private TextView txtTotalAmountApplied;
    private TextView txtStillToApply;
    private RouteDTO currentRoute;
    private StopDTO currentStop;
    /**
     * True only until the first refreshData finishes, so automatic pre-filling happens at most
     * once per instance even though refreshData runs on every resume and after each save.
     */
    private boolean openedScreen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_other_invoices);
        initComponents();
        initListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    private void initComponents() {
        txtAppliedAmount = (TextView) findViewById(R.id.txtAppliedAmount);
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        btnApplyInvoices = (Button) findViewById(R.id.btnApplyInvoices);
        txtTotalAmountApplied = (TextView) findViewById(R.id.txtTotalAmountApplied);
        txtStillToApply = (TextView) findViewById(R.id.txtStillToApply);
        mRecyclerView.setHasFixedSize(true);

        // When the extra is absent, collectedAmount stays 0, so totalToApply becomes minus
        // totalDue, or 0 under UNFCUSTOM.
        Intent incomingIntent = getIntent();
        if (incomingIntent.hasExtra("collectedAmount")) {
            collectedAmount = (Double) incomingIntent.getSerializableExtra("collectedAmount");
        }
    }

    private void initListeners() {
        btnApplyInvoices.setOnClickListener(v -> saveAction());
    }

    private void refreshData() {
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        openInvoiceList = DatabaseHelper.getInstance().getOpenInvoiceDBManager().getAllOpenInvoices(true);
        applyPaymentTransactionsList = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForCustomerByType(752);
        // An ID of -1 means no invoice is selected, so the invoice attached to the current stop is
        // used instead.
        if (RouteAssistantApp.getCurrentInvoiceID() == -1) {
            currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().getInvoicePerStop(currentStop.getId());
        } else {
            currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceID());
        }
        double totalCredit = currentInvoice.getTotalAdjustment();
        totalDue = Utils.round(currentInvoice.getPrebilledAmount() + totalCredit, RouteAssistantApp.getNoOfAmountDecimals());
        // Example: collected 100, prebilled 70 and adjustment -10 give totalDue 60 and 40 to
        // apply; with UNFCUSTOM the full 100 is available.
        if (RouteAssistantApp.hasModule("UNFCUSTOM")) {
            totalToApply = collectedAmount;
        } else {
            totalToApply = Utils.subtractDoubles(collectedAmount, totalDue);
        }

        // A zero or negative surplus is shown as 0.00 rather than as a negative amount.
        if (totalToApply > 0)
            txtAppliedAmount.setText(Utils.formatDouble(totalToApply, RouteAssistantApp.getNoOfAmountDecimals()));
        else
            txtAppliedAmount.setText("0.00");

        // Must run before applyAmountAutomatically and populateRecycleView so the saved splits are
        // on the list objects the adapter totals.
        setAppliedAmount();

        //Daca nu exista tranzactii de aplicare a platii si este prima data cand se acceseaza ecranul, incercam sa aplicam automat suma disponibila pe facturi
        if (applyPaymentTransactionsList.size() == 0 && openedScreen) {
            applyAmountAutomatically();
        }
        openedScreen = false;
        populateRecycleView();
        refreshButtonState();
    }

    /**
     * A fresh adapter is built each time, so its running total restarts from the applied amounts
     * currently on the list.
     */
    private void populateRecycleView() {
        MarkOtherInvoicesAdapter mAdapter = new MarkOtherInvoicesAdapter(this, openInvoiceList, totalToApply, true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mRecyclerView.setAdapter(mAdapter);

    }


    /**
     * Builds one transaction for a single open invoice, with long1 holding the open invoice ID and
     * double1 the amount applied to it; setAppliedAmount and the lookup by open invoice ID read
     * these two fields back. Route and stop are stored by their original IDs, and the invoice by
     * its original_id. A failed insert is only logged and is not reported to the caller.
     */
    private void createApplyPaymentTransaction(OpenInvoiceDTO openInvoiceDTO) {
        transactionDTO = new TransactionDTO();
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setStopID(currentStop.getOriginal_id());
        transactionDTO.setStopDto(currentStop);
        transactionDTO.setCustomerID(currentCustomer.getId());
        transactionDTO.setType(752);
        transactionDTO.setStatus(0);
        transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionDTO.setInvoiceDTO(currentInvoice);
        transactionDTO.setInvoiceID(currentInvoice.getOriginal_id());
        transactionDTO.setLong1(openInvoiceDTO.getId());
        transactionDTO.setDouble1(openInvoiceDTO.getAppliedAmount());

        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Finds the saved transaction linked to this open invoice ID and deletes it.
     */
    private void deleteApplyPaymentTransaction(long openInvoiceID) {
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getApplyPaymentTransactionByOpenInvoiceID(openInvoiceID);
        DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);
    }

    /**
     * Copies saved splits onto the list: an invoice whose ID matches a transaction's long1 is
     * checked and gets that transaction's double1. Each non-matching transaction seen before the
     * match resets the amount to 0, and an invoice that matches none ends at 0 but keeps its
     * checked flag. With no saved transactions the inner loop never runs, so the amounts stay as
     * loaded.
     */
    private void setAppliedAmount() {
        for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
            for (TransactionDTO transactionDTO : applyPaymentTransactionsList) {
                if (transactionDTO.getLong1().longValue() == openInvoiceDTO.getId()) {
                    openInvoiceDTO.setChecked(true);
                    openInvoiceDTO.setAppliedAmount(transactionDTO.getDouble1());
                    break;
                } else {
                    openInvoiceDTO.setAppliedAmount(0.0);
                }
            }
        }
    }

    /**
     * Greedy fill in list order: each invoice with a positive open amount takes as much as
     * remains, until the total runs out. Example: 40 to apply over open amounts 25 and 30 gives 25
     * and then 15, and both are checked. Invoices with zero or negative open amounts are skipped.
     */
    private void applyAmountAutomatically() {
        double totalAmount = totalToApply;
        for (OpenInvoiceDTO invoiceDTO : openInvoiceList) {
            if (!(totalAmount > 0)) {
                break;
            }
            if (invoiceDTO.getOpenAmount() > 0) {
                if (totalAmount <= invoiceDTO.getOpenAmount()) {
                    invoiceDTO.setAppliedAmount(totalAmount);
                    totalAmount = 0.0;
                } else {
                    invoiceDTO.setAppliedAmount(invoiceDTO.getOpenAmount());
                    totalAmount = Utils.subtractDoubles(totalAmount, invoiceDTO.getOpenAmount());
                }
                invoiceDTO.setChecked(true);
            }
        }
    }

    private void showPaymentMessage(boolean paymentCreated) {
        if (paymentCreated)
            Toast.makeText(getApplicationContext(), R.string.msgPaymentApplied, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getApplicationContext(), R.string.msgPaymentUnapplied, Toast.LENGTH_LONG).show();
    }

    /**
     * Combines two facts: whether any invoice is checked and whether any transactions of type 752
     * exist. The button is disabled only when neither holds. changeText reduces to "nothing
     * checked", which picks the apply label; otherwise the unapply label is used, and
     * refreshButtonText may still override it.
     */
    public void refreshButtonState() {
        boolean isSelected = false;
        boolean buttonState = false;
        for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
            if (openInvoiceDTO.isChecked()) {
                isSelected = true;
                break;
            }
        }

        if (!isSelected && existsApplyPaymentTransactions()) {
            buttonState = true;
        }

        boolean changeText = (!isSelected && !existsApplyPaymentTransactions()) || buttonState;

        boolean enableButton = !isSelected && !buttonState;
        btnApplyInvoices.setEnabled(!enableButton);
        refreshButtonText(changeText);
    }

    /**
     * The label chosen from the flag is provisional. Any checked invoice without a saved
     * transaction forces the apply label and sets btnApply, which saveAction and the adapter read.
     * Example: with nothing checked but transactions saved, the label reads apply while btnApply
     * is false, so a press removes every saved transaction.
     */
    private void refreshButtonText(boolean isCheckedList) {
        if (isCheckedList) {
            btnApplyInvoices.setText(R.string.txtApplyInvoices);
        } else {
            btnApplyInvoices.setText(R.string.txtUnapplyInvoices);
        }
        btnApply = false;
        for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
            if (openInvoiceDTO.isChecked() && !existsApplyPaymentTransaction(openInvoiceDTO.getId())) {
                btnApplyInvoices.setText(R.string.txtApplyInvoices);
                btnApply = true;
                break;
            }
        }
    }

    /**
     * When btnApply is set, brings the database in line with the list: it creates transactions for
     * checked invoices that lack one, deletes them for unchecked invoices that have one, and
     * leaves checked invoices that are already saved alone. Otherwise it removes the transaction
     * of every open invoice. The toast reports applied only if at least one transaction was
     * created, and refreshData then reloads the list.
     */
    private void saveAction() {
        boolean messageApply = false;
        if (btnApply) {
            for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
                if (openInvoiceDTO.isChecked()) {
                    if (!existsApplyPaymentTransaction(openInvoiceDTO.getId())) {
                        createApplyPaymentTransaction(openInvoiceDTO);
                        messageApply = true;
                        continue;
                    }
                }

                if (!openInvoiceDTO.isChecked()) {
                    if (existsApplyPaymentTransaction(openInvoiceDTO.getId())) {
                        deleteApplyPaymentTransaction(openInvoiceDTO.getId());
                    }
                }
            }
        } else {
            for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
                deleteApplyPaymentTransaction(openInvoiceDTO.getId());
            }
        }
        showPaymentMessage(messageApply);
        refreshData();
    }

    @Override
    public void onBackPressed() {
        // The result is set before any question is asked, so collectedAmount goes back to the
        // caller whichever way the screen closes.
        setIntentForSettleActivity();
        boolean close = true;
        for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
            // A difference is a checked invoice with no saved transaction, or an unchecked invoice
            // with one. The first difference found stops the loop and shows the question instead
            // of closing.
            if ((openInvoiceDTO.isChecked() && !existsApplyPaymentTransaction(openInvoiceDTO.getId()))
                    || (!openInvoiceDTO.isChecked() && existsApplyPaymentTransaction(openInvoiceDTO.getId()))) {
                showMarkInvoiceQuestion();
                close = false;
                break;
            }
        }
        if (close)
            finish();
    }

    private void setIntentForSettleActivity() {
        Intent intent = new Intent();
        intent.putExtra("collectedAmount", collectedAmount);
        setResult(1, intent);
    }

    /**
     * The dialog answers through actionYes or actionNo on this activity.
     */
    private void showMarkInvoiceQuestion() {
        FragmentManager fm = getFragmentManager();
        Bundle args = new Bundle();
        QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
        questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));

        args.putString("PARAM_TITLE", getResources().getString(R.string.titleQuestion));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgApplyInvoices));

        questionYesNoDialog.setArguments(args);
        questionYesNoDialog.show(fm, getResources().getString(R.string.titleQuestion));
    }

    /**
     * Called by the adapter on every bind and every check change. The amount still to apply is
     * totalToApply minus totalApplied, so 40 and 25 show 15.
     */
    public void updateAppliedQuantities(double totalApplied) {
        txtTotalAmountApplied.setText(Utils.formatDouble(totalApplied, RouteAssistantApp.getNoOfAmountDecimals()));
        txtStillToApply.setText(Utils.formatDouble(Utils.subtractDoubles(totalToApply, totalApplied), RouteAssistantApp.getNoOfAmountDecimals()));
    }

    /**
     * Queries the database on each call, and the loops above call it once or twice per invoice.
     */
    private boolean existsApplyPaymentTransaction(long openInvoice) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getApplyPaymentTransactionByOpenInvoiceID(openInvoice) != null;
    }

    private boolean existsApplyPaymentTransactions() {
        return DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForCustomerByType(752).size() > 0;
    }

    public boolean isBtnApply() {
        return btnApply;
    }

    @Override
    public void actionYes() {
        for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
            if (openInvoiceDTO.isChecked() && !existsApplyPaymentTransaction(openInvoiceDTO.getId())) {
                createApplyPaymentTransaction(openInvoiceDTO);
            } else if (!openInvoiceDTO.isChecked() && existsApplyPaymentTransaction(openInvoiceDTO.getId())) {
                deleteApplyPaymentTransaction(openInvoiceDTO.getId());
            }
        }
        finish();
    }

    @Override
    public void actionNo() {
        finish();
    }
}
