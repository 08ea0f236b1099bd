/*
 * Shows one invoice's amounts per line type, with pre-billed extended, pre-billed not-extended and
 * adjusted columns, and lets the user open the line list or start a full credit. Each onResume
 * calls refreshData, which runs init inside one database transaction. init loads the current
 * invoice and stop by the ids held in RouteAssistantApp, builds one row per line type through
 * createNewInvoiceLineSumView, and fills the tax, sub-total and total fields. It then calls
 * invalidateOptionsMenu, so onPrepareOptionsMenu re-evaluates the Credit All item against the
 * freshly loaded invoice, stop and existsFullCreditTrans.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.CreditInFullDialog;
import abs.ra.helpers.VertexTaxHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.UIFactory;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Display extended info about this Invoice
 * Including also all invoice lines grouped by line type
 * Also actions for this Invoice like View Lines and Credit All only if functionality is enabled
 */

public class InvoiceDetailsActivity extends Activity {

    /**
     * Log tag, taken from the fully qualified class name.
     */
    private static final String TAG = InvoiceDetailsActivity.class.getName();

    private TextView txtInvDetPrebSubTotalExtend;    // value for pre-billed extended Sub-Total attribute
    private TextView txtInvDetPrebSubTotalNotExtend;    // value for pre-billed non-extended Sub-Total attribute
    private TextView txtInvDetAdjustedSubTotal;   // value for adjusted Sub-Total attribute
    private TextView txtInvDetPrebTax;       // value for pre-billed Tax value attribute
    private TextView txtInvDetAdjustedTax;       // value for adjusted Tax value attribute
    private TextView txtInvDetPrebTotalExtend;       // value for pre-billed extended Total attribute
    private TextView txtInvDetPrebTotalNotExtend;       // value for pre-billed non-extended Total attribute
    private TextView txtInvDetAdjustedTotal;      // value for adjusted Total attribute
    private LinearLayout layoutAllInvoiceLinesSums;

    private TextView txtInvDetInvNr;
    private TextView txtInvDetDrivingDate;

    private Button btnInvDetViewLines;
    private LinearLayout layoutInvDetTax;

    /**
     * Starts at 2 and is replaced in init by the app's configured number of amount decimals, which
     * every formatDouble call in this class uses.
     */
    int nrOfAmountDecimals = 2;

    /**
     * Loaded in init from RouteAssistantApp.getCurrentInvoiceID(). It stays null until init runs,
     * which is why onPrepareOptionsMenu tests it for null.
     */
    private InvoiceDTO currentInvoice;
    private StopDTO currentStop;
    /**
     * Set to this in init and passed as the context for date formatting.
     */
    Activity currentAct;
    /**
     * Read once per init. When true, init and createNewInvoiceLineSumView overwrite every adjusted
     * figure with 0 in red, and the Credit All item is disabled.
     */
    private boolean existsFullCreditTrans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated here only; views are looked up in init, which runs from onResume
        // after this method.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_invoicedetails);
        } catch (Exception e) {
            // A failure is only logged; onResume still runs afterwards.
            RaLog.e(TAG, "Failed to start InvoiceDetailsActivity", e);

        }
    }

    /**
     * Perform data fetching after the screen is shown
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so the amounts are reloaded when the user
        // comes back from InvoiceLinesActivity. refreshData must run first because it looks up the
        // button that initListeners uses.
        refreshData();
        initListeners();
    }

    public void refreshData() {
        try {
            // ORMLite's callInTransaction runs init inside a single transaction and rolls it back
            // if init throws, so all the queries in init see one consistent state.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                public Void call() throws Exception {
                    init();
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
            // The exception is swallowed, but the button is still looked up so initListeners,
            // which onResume calls next, has a view to attach its listener to.
            btnInvDetViewLines = findViewById(R.id.btnInvDetViewLines);
        }
    }

    /**
     * Totals are built by adding per-type amounts. Extended pre-billed amounts, including tax, go
     * into allLinesPrebValueExt, and not-extended ones go into allLinesPrebValueNotExt. Both start
     * as null, so a column with no contributing lines shows blank instead of 0. Example: type 2
     * extended 100.00 and tax 8.00 give an extended total of 108.00; with a total adjustment of
     * -10.00 the adjusted total is 98.00.
     */
    public void init() {
        txtInvDetPrebSubTotalExtend = findViewById(R.id.txtInvDetPrebSubTotalExtend);
        txtInvDetPrebSubTotalNotExtend = findViewById(R.id.txtInvDetPrebSubTotalNotExtend);
        txtInvDetAdjustedSubTotal = findViewById(R.id.txtInvDetAdjustedSubTotal);

        txtInvDetPrebTax = findViewById(R.id.txtInvDetPrebTax);
        txtInvDetAdjustedTax = findViewById(R.id.txtInvDetAdjustedTax);

        txtInvDetPrebTotalExtend = findViewById(R.id.txtInvDetPrebTotalExtend);
        txtInvDetPrebTotalNotExtend = findViewById(R.id.txtInvDetPrebTotalNotExtend);
        txtInvDetAdjustedTotal = findViewById(R.id.txtInvDetAdjustedTotal);

        layoutAllInvoiceLinesSums = findViewById(R.id.layoutAllInvoiceLinesSums);

        txtInvDetInvNr = findViewById(R.id.txtInvDetInvNr);
        txtInvDetDrivingDate = findViewById(R.id.txtInvDetDrivingDate);
        layoutInvDetTax = findViewById(R.id.layoutInvDetTax);

        // Rows are added again on each resume, so clearing first keeps them from piling up.
        layoutAllInvoiceLinesSums.removeAllViews();

        nrOfAmountDecimals = RouteAssistantApp.getNoOfAmountDecimals();
        currentAct = this;
        long invoiceId = RouteAssistantApp.getCurrentInvoiceID();
        currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(invoiceId);
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());

        // Needs currentInvoice to be non-null; a missing invoice throws here, and refreshData
        // catches it.
        existsFullCreditTrans = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(currentInvoice.getId());

        // display inv details Nr, Date etc
        txtInvDetDrivingDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(currentAct, ABSDateUtils.fromLongToLocalDate(currentInvoice.getInvoiceDate()).atStartOfDay(), false));
        txtInvDetInvNr.setText(String.valueOf(currentInvoice.getInvoiceNumber()));

        // get all Invoice Line Types related to current Invoice using a TreeMap to be ordered
        Map<Integer, String> lineTypeslAllSorted = new TreeMap<>();
        List<InvoiceLineDTO> invoiceLinesList = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllLinesPerInvoice(invoiceId);
        for (InvoiceLineDTO invLine : invoiceLinesList) {
            if (!lineTypeslAllSorted.containsKey(invLine.getLineType())) {
                lineTypeslAllSorted.put(invLine.getLineType(), invLine.getLineTypeDesc());
            }
        }

        // loop through invoice line types present in this invoice
        Double allLinesPrebValueExt = null;
        Double allLinesPrebValueNotExt = null;

        // Stay 0 when the invoice has no type-18 line, so the sub-total subtractions later take
        // nothing away.
        double prebTaxValue = 0;
        double adjustedTaxValue = 0;
        boolean displayTax = false;
        for (Map.Entry<Integer, String> type : lineTypeslAllSorted.entrySet()) {
            int gloLineType = type.getKey();
            String lineTypeDesc = type.getValue();
            // line type 18 holds the tax
            if (gloLineType != 18) {
                Double prebAmountExt = null;
                Double prebAmountNotExt = null;
                // Type 1 is split into two rows. The first covers lines with a wearer, labelled
                // Rent Garments, and the second covers lines without one, labelled Flat Goods.
                // Each row gets its own extended and not-extended queries.
                if (gloLineType == 1) {
                    boolean rentExist = false;
                    // has Rent Garments wearers
                    if (DatabaseHelper.getInstance().getInvoiceLineDbMgr().hasRentLinesForGarmentsOrFlatGoods(invoiceId, true, true)) {
                        //check if has extendInvDay
                        prebAmountExt = DatabaseHelper.getInstance().getInvoiceLineDbMgr().computePrebilledInvAmountPerLineTypeWithWearer(invoiceId, gloLineType, true);
                        // Null means nothing has been added yet, so the first contribution
                        // replaces the null and later ones are added to it.
                        allLinesPrebValueExt = prebAmountExt + (allLinesPrebValueExt != null ? allLinesPrebValueExt : 0);
                        rentExist = true;
                    }
                    if (DatabaseHelper.getInstance().getInvoiceLineDbMgr().hasRentLinesForGarmentsOrFlatGoods(invoiceId, true, false)) {
                        //check if has not ExtendInvDay
                        prebAmountNotExt = DatabaseHelper.getInstance().getInvoiceLineDbMgr().computePrebilledInvAmountPerLineTypeWithWearer(invoiceId, gloLineType, false);
                        allLinesPrebValueNotExt = prebAmountNotExt + (allLinesPrebValueNotExt != null ? allLinesPrebValueNotExt : 0);
                        rentExist = true;
                    }
                    if (rentExist) {
                        // The adjusted amount is the extended pre-billed amount plus the stored
                        // adjustment amounts for wearer lines. Not-extended amounts are not part
                        // of it.
                        double lineAdjustedAmount = (prebAmountExt != null ? prebAmountExt : 0) + DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAmountsForInvoiceAndLineTypeWithWearer(invoiceId, gloLineType);
                        layoutAllInvoiceLinesSums.addView(createNewInvoiceLineSumView(gloLineType, getResources().getString(R.string.lineTypeRentGarments), prebAmountExt, prebAmountNotExt, lineAdjustedAmount));
                    }
                    // Reset so the Flat Goods row does not carry the values computed for the Rent
                    // Garments row.
                    rentExist = false;
                    prebAmountExt = null;
                    prebAmountNotExt = null;
                    // has Flat Goods (lines without wearer)
                    if (DatabaseHelper.getInstance().getInvoiceLineDbMgr().hasRentLinesForGarmentsOrFlatGoods(invoiceId, false, true)) {
                        //check if has extendInvDay
                        prebAmountExt = DatabaseHelper.getInstance().getInvoiceLineDbMgr().computePrebilledInvAmountPerLineTypeWithoutWearer(invoiceId, gloLineType, true);
                        allLinesPrebValueExt = prebAmountExt + (allLinesPrebValueExt != null ? allLinesPrebValueExt : 0);
                        rentExist = true;
                    }
                    if (DatabaseHelper.getInstance().getInvoiceLineDbMgr().hasRentLinesForGarmentsOrFlatGoods(invoiceId, false, false)) {
                        //check if has not ExtendInvDay
                        prebAmountNotExt = DatabaseHelper.getInstance().getInvoiceLineDbMgr().computePrebilledInvAmountPerLineTypeWithoutWearer(invoiceId, gloLineType, false);
                        allLinesPrebValueNotExt = prebAmountNotExt + (allLinesPrebValueNotExt != null ? allLinesPrebValueNotExt : 0);
                        rentExist = true;
                    }
                    if (rentExist) {
                        double lineAdjustedAmount = (prebAmountExt != null ? prebAmountExt : 0) + DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAmountsForInvoiceAndLineTypeWithoutWearer(invoiceId, gloLineType);
                        layoutAllInvoiceLinesSums.addView(createNewInvoiceLineSumView(gloLineType, getResources().getString(R.string.lineTypeFlatGoods), prebAmountExt, prebAmountNotExt, lineAdjustedAmount));
                    }
                } else {
                    // Every other type always adds a row, even when neither query finds lines. In
                    // that case both pre-billed values are null, so the row shows blank amounts
                    // and no adjusted column.
                    if (DatabaseHelper.getInstance().getInvoiceLineDbMgr().hasLinesTypeWithOrNoExtend(invoiceId, gloLineType, true)) {
                        //check if has extendInvDay
                        prebAmountExt = DatabaseHelper.getInstance().getInvoiceLineDbMgr().computePrebilledInvAmountPerLineType(invoiceId, gloLineType, true);
                        allLinesPrebValueExt = prebAmountExt + (allLinesPrebValueExt != null ? allLinesPrebValueExt : 0);
                    }
                    if (DatabaseHelper.getInstance().getInvoiceLineDbMgr().hasLinesTypeWithOrNoExtend(invoiceId, gloLineType, false)) {
                        //check if has not extendInvDay
                        prebAmountNotExt = DatabaseHelper.getInstance().getInvoiceLineDbMgr().computePrebilledInvAmountPerLineType(invoiceId, gloLineType, false);
                        allLinesPrebValueNotExt = prebAmountNotExt + (allLinesPrebValueNotExt != null ? allLinesPrebValueNotExt : 0);
                    }
                    // rounded to resolve rounding errors
                    double lineAdjustedAmount = Utils.round((prebAmountExt != null ? prebAmountExt : 0) + DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAmountsForInvoiceAndLineType(invoiceId, gloLineType), RouteAssistantApp.getNoOfAmountDecimals());
                    layoutAllInvoiceLinesSums.addView(createNewInvoiceLineSumView(gloLineType, lineTypeDesc, prebAmountExt, prebAmountNotExt, lineAdjustedAmount));
                }
            } else {
                // display Tax related fields: pre-billed value, adjusted value
                prebTaxValue = DatabaseHelper.getInstance().getInvoiceLineDbMgr().computePrebilledInvAmountPerLineType(invoiceId, gloLineType);
                allLinesPrebValueExt = (allLinesPrebValueExt != null ? allLinesPrebValueExt : 0) + prebTaxValue;
                // With the VERTEXTAX module the adjusted tax comes from VertexTaxHelper rather
                // than from the pre-billed tax plus its stored adjustment lines.
                if (RouteAssistantApp.hasModule("VERTEXTAX")) {
                    adjustedTaxValue = VertexTaxHelper.getInstance().calculateNewTaxAmount();
                } else {
                    double adjTax = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAmountsForInvoiceAndLineType(invoiceId, gloLineType);
                    adjustedTaxValue = Utils.round(prebTaxValue + adjTax, RouteAssistantApp.getNoOfAmountDecimals());
                }

                //Change color depending on difference between Prebilled and Adjusted values
                if (adjustedTaxValue < prebTaxValue) {
                    txtInvDetAdjustedTax.setTextColor(Utils.getColor(R.color.textColorRed));
                } else if (adjustedTaxValue > prebTaxValue) {
                    txtInvDetAdjustedTax.setTextColor(Utils.getColor(R.color.textColorGreen));
                } else {
                    txtInvDetAdjustedTax.setTextColor(Utils.getColor(R.color.textColorBlue));
                }
                txtInvDetPrebTax.setText(Utils.formatDouble(prebTaxValue, nrOfAmountDecimals));
                txtInvDetAdjustedTax.setText(Utils.formatDouble(adjustedTaxValue, nrOfAmountDecimals));
                displayTax = true;
            }
        }
        // The tax block is shown only if a type-18 line exists.
        if (displayTax) {
            layoutInvDetTax.setVisibility(View.VISIBLE);
        } else {
            layoutInvDetTax.setVisibility(View.GONE);
        }


        // compute Total Value
        double allLinesPrebVal = (allLinesPrebValueExt != null ? allLinesPrebValueExt : 0);
        // The adjusted total is the extended pre-billed total plus the invoice's total adjustment.
        // With no lines at all it is just the rounded total adjustment.
        double allLinesAdjustVal = Utils.round((allLinesPrebVal + currentInvoice.getTotalAdjustment()), RouteAssistantApp.getNoOfAmountDecimals());

        //Change color depending on difference between Pre-billed and Adjusted values
        if (allLinesAdjustVal < allLinesPrebVal) {
            txtInvDetAdjustedTotal.setTextColor(Utils.getColor(R.color.textColorRed));
        } else if (allLinesAdjustVal > allLinesPrebVal) {
            txtInvDetAdjustedTotal.setTextColor(Utils.getColor(R.color.textColorGreen));
        } else {
            txtInvDetAdjustedTotal.setTextColor(Utils.getColor(R.color.textColorBlue));
        }

        if (allLinesPrebValueExt != null) {
            txtInvDetPrebTotalExtend.setText(Utils.formatDouble(allLinesPrebValueExt, nrOfAmountDecimals));
        } else {
            txtInvDetPrebTotalExtend.setText("");
        }
        if (allLinesPrebValueNotExt != null) {
            txtInvDetPrebTotalNotExtend.setText(Utils.formatDouble(allLinesPrebValueNotExt, nrOfAmountDecimals));
        } else {
            txtInvDetPrebTotalNotExtend.setText("");
        }
        txtInvDetAdjustedTotal.setText(Utils.formatDouble(allLinesAdjustVal, nrOfAmountDecimals));

        Double allLinesPrebSubTotalTaxable = null;
        // Example: an extended total of 108.00 with tax 8.00 gives a pre-billed sub-total of
        // 100.00. If there is neither an extended total nor tax, the field is left blank.
        if (allLinesPrebValueExt != null || displayTax) {
            allLinesPrebSubTotalTaxable = (allLinesPrebValueExt != null ? allLinesPrebValueExt : 0) - prebTaxValue;
        }

        // Example: an adjusted total of 98.00 minus an adjusted tax of 7.50 gives 90.50. Against a
        // pre-billed sub-total of 100.00 it is shown in red.
        double allLinesAdjustedSubTotal = allLinesAdjustVal - adjustedTaxValue;

        // Same value as the displayed pre-billed sub-total, but it treats a missing extended total
        // as 0 so the colour comparison always has a number.
        double allLinesPrebilledSubTotal = allLinesPrebVal - prebTaxValue;
        if (allLinesAdjustedSubTotal < allLinesPrebilledSubTotal) {
            txtInvDetAdjustedSubTotal.setTextColor(Utils.getColor(R.color.textColorRed));
        } else if (allLinesAdjustedSubTotal > allLinesPrebilledSubTotal) {
            txtInvDetAdjustedSubTotal.setTextColor(Utils.getColor(R.color.textColorGreen));
        } else {
            txtInvDetAdjustedSubTotal.setTextColor(Utils.getColor(R.color.textColorBlue));
        }

        if (allLinesPrebSubTotalTaxable != null) {
            txtInvDetPrebSubTotalExtend.setText(Utils.formatDouble(allLinesPrebSubTotalTaxable, nrOfAmountDecimals));
        } else {
            txtInvDetPrebSubTotalExtend.setText("");
        }
        // The not-extended sub-total equals the not-extended total, because tax is never added to
        // that column.
        if (allLinesPrebValueNotExt != null) {
            txtInvDetPrebSubTotalNotExtend.setText(Utils.formatDouble(allLinesPrebValueNotExt, nrOfAmountDecimals));
        } else {
            txtInvDetPrebSubTotalNotExtend.setText("");
        }
        txtInvDetAdjustedSubTotal.setText(Utils.formatDouble(allLinesAdjustedSubTotal, nrOfAmountDecimals));


        // If Full Credit all adjusted values set to 0
        if (existsFullCreditTrans) {

            txtInvDetAdjustedSubTotal.setTextColor(Utils.getColor(R.color.textColorRed));
            txtInvDetAdjustedSubTotal.setText(Utils.formatDouble(0, nrOfAmountDecimals));
            txtInvDetAdjustedTax.setTextColor(Utils.getColor(R.color.textColorRed));
            txtInvDetAdjustedTax.setText(Utils.formatDouble(0, nrOfAmountDecimals));
            txtInvDetAdjustedTotal.setTextColor(Utils.getColor(R.color.textColorRed));
            txtInvDetAdjustedTotal.setText(Utils.formatDouble(0, nrOfAmountDecimals));

        }

        // Looked up at the end of init so initListeners can attach the click handler.
        btnInvDetViewLines = findViewById(R.id.btnInvDetViewLines);

        // Forces onPrepareOptionsMenu to run again now that the invoice, stop and full-credit
        // state are known.
        invalidateOptionsMenu();

    }

    /**
     * Add listeners for the UI controls
     */
    public void initListeners() {
        // open InvoiceLinesActivity with all related invoice lines
        btnInvDetViewLines.setOnClickListener(new View.OnClickListener() {
            // The intent carries no extras.
            @Override
            public void onClick(View view) {
                Intent intentInvoicesActivity = new Intent(getApplicationContext(), InvoiceLinesActivity.class);
                startActivity(intentInvoicesActivity);
            }
        });

    }

    /**
     * Create a layout displaying the aggregated invoice line amounts for one line type
     */
    private View createNewInvoiceLineSumView(int lineType, String description, Double
            prebAmountExt, Double prebAmountNotExt, Double totalAmount) {

        // Builds one horizontal row: a label, the extended value, the not-extended value and, only
        // when prebAmountExt is non-null, the adjusted total. The float arguments passed to the
        // text views, 1.4 plus three times 1.2, add up to the row's weight sum of 5.
        LinearLayout dataLayout = createLineAmountsLayout();

        String displayedLabel = description;
        // For type 11, the description from the database is replaced by the insurance label.
        if (lineType == 11) {
            displayedLabel = getResources().getString(R.string.lblInsurance);
        }

        TextView prebAmountLbl = UIFactory.createTextView(this, displayedLabel, R.style.textViewListLine3Style, 1.4f, 3);

        TextView prebAmountExtValue = null;
        if (prebAmountExt != null) {
            prebAmountExtValue = UIFactory.createTextView(this, Utils.formatDouble(prebAmountExt, nrOfAmountDecimals), R.style.textViewGeneralValueStyle, 1.2f, 5);
        } else {
            prebAmountExtValue = UIFactory.createTextView(this, "", R.style.textViewGeneralValueStyle, 1.2f, 5);
        }
        TextView prebAmountNotExtValue = null;
        if (prebAmountNotExt != null) {
            prebAmountNotExtValue = UIFactory.createTextView(this, Utils.formatDouble(prebAmountNotExt, nrOfAmountDecimals), R.style.textViewGeneralValueStyle, 1.2f, 5);
        } else {
            prebAmountNotExtValue = UIFactory.createTextView(this, "", R.style.textViewGeneralValueStyle, 1.2f, 5);
        }
        TextView totalAmountValue = null;
        // The adjusted column depends on the extended amount, not on totalAmount. A row with only
        // a not-extended amount gets three columns.
        if (prebAmountExt != null) {
            totalAmountValue = UIFactory.createTextView(this, Utils.formatDouble(totalAmount, nrOfAmountDecimals), R.style.textViewGeneralValueStyle, 1.2f, 5);
        }

        // Change color to red for Total lines (Payment, Credit)
        if (lineType == 9
                || lineType == 7
                || lineType == 14) {
            prebAmountLbl.setTextColor(Utils.getColor(R.color.textColorRed));
            prebAmountExtValue.setTextColor(Utils.getColor(R.color.textColorRed));
            prebAmountNotExtValue.setTextColor(Utils.getColor(R.color.textColorRed));
            // For type 14, a negative not-extended amount is relabelled as a previous payment and
            // coloured green.
            if (lineType == 14 && prebAmountNotExt != null && prebAmountNotExt < 0) {
                prebAmountLbl.setText(getResources().getString(R.string.previous_payment));
                prebAmountLbl.setTextColor(Utils.getColor(R.color.textColorGreen));
                prebAmountNotExtValue.setTextColor(Utils.getColor(R.color.textColorGreen));
            }
        }

        if (totalAmountValue != null) {
            // The adjusted value is compared with the extended pre-billed value, counted as 0 when
            // null. When they are equal it keeps the colour from its style.
            if (totalAmount < (prebAmountExt != null ? prebAmountExt : 0)) {
                totalAmountValue.setTextColor(Utils.getColor(R.color.textColorRed));
            } else if (totalAmount > (prebAmountExt != null ? prebAmountExt : 0)) {
                totalAmountValue.setTextColor(Utils.getColor(R.color.textColorGreen));
            }
        }

        dataLayout.addView(prebAmountLbl);
        dataLayout.addView(prebAmountExtValue);
        dataLayout.addView(prebAmountNotExtValue);
        if (totalAmountValue != null) {
            dataLayout.addView(totalAmountValue);
        }

        // If Full Credit, the adjusted value is shown as 0 in red
        if (totalAmountValue != null && existsFullCreditTrans) {
            totalAmountValue.setTextColor(Utils.getColor(R.color.textColorRed));
            totalAmountValue.setText(Utils.formatDouble(0, nrOfAmountDecimals));
        }

        return dataLayout;

    }

    /**
     * Inflate options menu and add menu item to perform credit for Invoices
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_invoice_details_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Enable or disable Credit menu item depending on stop access mode, invoice status and credit state
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // When ROUTEASSISTANTFULLCREDIT is off, the item keeps its visibility from the menu
        // resource.
        if (RouteAssistantApp.getBooleanConfigurationValue("ROUTEASSISTANTFULLCREDIT")) {
            MenuItem miCreditAll = menu.findItem(R.id.action_creditAll);
            miCreditAll.setVisible(true);
            // All conditions must hold for the item to be enabled. The stop must be missing or
            // have access mode 0, and the invoice must be missing or have a status other than 1.
            // Some invoice lines must still be uncredited, the invoice must not be a credit
            // invoice, and no full credit transaction may exist yet.
            if ((currentStop == null || currentStop.getAccessMode() == 0)
                    && (currentInvoice == null || currentInvoice.getStatus() != 1)
                    && existInvoicesNotFullyCredited()
                    && !isCreditInvoice() && !existsFullCreditTrans) {
                miCreditAll.setEnabled(true);
            } else {
                miCreditAll.setEnabled(false);

                Drawable drawable = miCreditAll.getIcon();
                // mutate() gives this item its own drawable state, so lowering the alpha to 70 of
                // 255 dims only this icon and not other users of the same drawable.
                drawable.mutate().setAlpha(70);
                miCreditAll.setIcon(drawable);
            }
        }
        return true;
    }

    /**
     * Check if this Invoice is a Credit Invoice: with the UNFCUSTOM module, its pre-billed amount is negative
     *
     * @return true if Invoice amount is negative, false otherwise
     */
    private boolean isCreditInvoice() {
        // Without the UNFCUSTOM module this is always false, whatever the amount.
        return (RouteAssistantApp.hasModule("UNFCUSTOM") && currentInvoice != null && currentInvoice.getPrebilledAmount() < 0.0);
    }

    /**
     * Check if there are invoice lines not yet credited
     *
     * @return true if there is still something to credit; false otherwise
     */
    private boolean existInvoicesNotFullyCredited() {
        // The query is called without an invoice id.
        return DatabaseHelper.getInstance().getInvoiceLineDbMgr().existsLinesNotCredited();
    }

    /**
     * Add Menu button functionality to open CreditInFullDialog
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_creditAll) {
            //check loss lines.
            if (DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionTypesForStop(703, 704, 705, 706).isEmpty()) {
                // Create an instance of the dialog fragment and show it
                FragmentManager fm = getFragmentManager();
                CreditInFullDialog creditDialog = new CreditInFullDialog();
                Bundle args = new Bundle();
                // The dialog receives the invoice id and its original id under the keys invoiceID
                // and invoiceOriginalID; CreditInFullDialog reads them by these keys.
                args.putLong("invoiceID", currentInvoice.getId());
                args.putLong("invoiceOriginalID", currentInvoice.getOriginal_id());
                creditDialog.setArguments(args);
                creditDialog.show(fm, "CreditInFullDialog");
            } else {
                CustomToast.showLong(getApplicationContext(), R.string.msgLossLines);
            }
            // Returning true marks the selection as handled, so it is not passed on to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Create a layout for each row/invoice line type to be displayed
     *
     * @return created horizontal linear layout for ILine Amounts
     */
    private LinearLayout createLineAmountsLayout() {
        LinearLayout dataLayout = new LinearLayout(this);
        dataLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams linLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin of 15 is in pixels, because setMargins takes raw pixels. It puts a gap above
        // each row.
        linLayoutParams.setMargins(0, 15, 0, 0);
        dataLayout.setLayoutParams(linLayoutParams);
        // A weight sum of 5 matches the weights of the label and the three value columns that
        // createNewInvoiceLineSumView adds.
        dataLayout.setWeightSum(5);

        return dataLayout;
    }


}
