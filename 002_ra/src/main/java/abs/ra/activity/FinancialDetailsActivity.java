/*
 * Shows the current customer's payment type, aged balances, open credit, derived open balance and
 * last payment. onResume reloads the customer by the app's current customer ID through refreshData
 * each time the screen comes to the foreground. Two buttons start the last-statement and
 * open-invoices screens, and each is enabled only when the matching database check reports data.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Financial details view
 */
public class FinancialDetailsActivity extends Activity
{
    /**
     * Payment method codes compared in refreshData; any other code leaves the payment type label
     * unchanged.
     */
    public static final int CASH_ON_DELIVERY = 1;
    public static final int CHARGE = 2;

    private static final String TAG = FinancialDetailsActivity.class.getName();
    private TextView txtCustomerName;
    private TextView txtAccountNumber;
    private TextView txtPaymentType;
    private TextView txtCurrentAmount;
    private TextView txt30Amount;
    private TextView txt60Amount;
    private TextView txt90Amount;
    private TextView txt120Amount;
    private TextView txtOpenCreditAmount;
    private TextView txtOpenBalanceAmount;
    private TextView txtLastPaymentAmount;
    private TextView txtLastPaymentDate;
    private TextView txtLastPaymentReference;
    private Button   btnLastStatement;
    private Button   btnAllOpenInvoices;
    private int      noOfDecimals = 2;

    private CustomerDTO currentCustomer;

    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // Any exception during setup, including from the layout or the view lookups, is logged
            // rather than thrown.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_financialdetails);
            initComponents();
        }
        catch (Exception e)
        {
            RaLog.e(TAG, "Failed to start FinancialDetailsActivity", e);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading here refreshes the values each time the user returns from another screen, such
        // as the statement or invoice list.
        refreshData();
    }

    private void initComponents()
    {
        txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        txtAccountNumber = (TextView) findViewById(R.id.accountNumber);
        txtPaymentType = (TextView) findViewById(R.id.txtPaymentType);
        txtCurrentAmount = (TextView) findViewById(R.id.txtCurrentAmount);
        txt30Amount = (TextView) findViewById(R.id.txt30Amount);
        txt60Amount = (TextView) findViewById(R.id.txt60Amount);
        txt90Amount = (TextView) findViewById(R.id.txt90Amount);
        txt120Amount = (TextView) findViewById(R.id.txt120Amount);
        txtOpenCreditAmount = (TextView) findViewById(R.id.txtOpenCreditAmount);
        txtOpenBalanceAmount = (TextView) findViewById(R.id.txtOpenBalanceAmount);
        txtLastPaymentAmount = (TextView) findViewById(R.id.lastPaymentAmount);
        txtLastPaymentDate = (TextView) findViewById(R.id.lastPaymentDate);
        txtLastPaymentReference = (TextView) findViewById(R.id.lastPaymentReference);

        btnLastStatement = (Button) findViewById(R.id.btnLastStatement);
        btnAllOpenInvoices = (Button) findViewById(R.id.btnAllOpenInvoices);

        // Called after the buttons are found, because the listeners attach to them.
        initListeners();
    }

    /**
     * Reads the amount-decimals setting and the current customer fresh, then fills every label.
     * The customer for the current ID must exist, since its getters are called without a null
     * check.
     */
    public void refreshData()
    {
        noOfDecimals = RouteAssistantApp.getNoOfAmountDecimals();

        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        txtCustomerName.setText(currentCustomer.getCustomerName());
        // Only codes 1 and 2 set the label.
        if (currentCustomer.getPaymentMethod() == CASH_ON_DELIVERY)
        {
            txtPaymentType.setText(getString(R.string.cashOnDelivery));
        }
        else if (currentCustomer.getPaymentMethod() == CHARGE)
        {
            txtPaymentType.setText(getString(R.string.charge));
        }
        txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
        txtCurrentAmount.setText(Utils.formatDouble(currentCustomer.getAgingCurrent(), noOfDecimals));
        txt30Amount.setText(Utils.formatDouble(currentCustomer.getAging30(), noOfDecimals));
        txt60Amount.setText(Utils.formatDouble(currentCustomer.getAging60(), noOfDecimals));
        txt90Amount.setText(Utils.formatDouble(currentCustomer.getAging90(), noOfDecimals));
        txt120Amount.setText(Utils.formatDouble(currentCustomer.getAging120(), noOfDecimals));
        txtOpenCreditAmount.setText(Utils.formatDouble(currentCustomer.getOpenCredit(), noOfDecimals));
        // Open balance is the sum of the five aging buckets minus open credit. For example,
        // current 100, 30 days 50, the rest 0 and credit 20 give 100 + 50 − 20 = 130.
        double openBalanceAmount = currentCustomer.getAgingCurrent() + currentCustomer.getAging30() + currentCustomer.getAging60() + currentCustomer.getAging90()
                + currentCustomer.getAging120() - currentCustomer.getOpenCredit();
        txtOpenBalanceAmount.setText(Utils.formatDouble(openBalanceAmount, noOfDecimals));

        // The last payment amount is stored as a string. A null amount shows an empty label;
        // empty or non-numeric text also shows an empty label.
        try
        {
            txtLastPaymentAmount.setText((currentCustomer.getLastPaymentAmount() != null ? Utils.formatDouble(Double.parseDouble(currentCustomer.getLastPaymentAmount()), noOfDecimals) : null ));
        }
        catch (NumberFormatException e)
        {
            RaLog.e(TAG, "Invalid last payment amount", e);
            txtLastPaymentAmount.setText("");
        }
        
        String dateFormatted = "";
        // A date of 0 or less is treated as no payment and leaves the label empty; otherwise the
        // long is converted to a date and formatted per device settings.
        if(currentCustomer.getLastPaymentDate()>0)
            dateFormatted = ABSDateUtils.formatDateUsingDeviceSettings(this, ABSDateUtils.fromLongToLocalDate(currentCustomer.getLastPaymentDate()).atStartOfDay(), false);
        txtLastPaymentDate.setText(dateFormatted);
        
        txtLastPaymentReference.setText(String.valueOf(currentCustomer.getLastPaymentNumber()));

        // Both checks take no customer argument. The ternaries only pass their boolean result
        // through to setEnabled.
        btnLastStatement.setEnabled(DatabaseHelper.getInstance().getStatementDBManager().existsStatementForCustomer() ? true : false);
        btnAllOpenInvoices.setEnabled(DatabaseHelper.getInstance().getOpenInvoiceDBManager().existsOpenInvoicesForCustomer() ? true : false);
    }

    public void initListeners()
    {
        btnLastStatement.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both target screens are started without extras.
                Intent intent = new Intent(getApplicationContext(), LastStatementActivity.class);
                startActivity(intent);
            }
        });

        btnAllOpenInvoices.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), OpenInvoicesActivity.class);
                startActivity(intent);
            }
        });

    }
}
