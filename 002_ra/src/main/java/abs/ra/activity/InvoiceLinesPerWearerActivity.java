/*
 * Shows the invoice lines of one wearer, whose number arrives as an intent extra, and lets the
 * user open a line's details, filter the list through a search action view, or open a full-credit
 * screen for the wearer. onCreate only finds views and reads the wearer number; the data itself is
 * loaded in refreshData, which runs on every onResume so changes made on the screens launched from
 * here appear on return. refreshData ends by invalidating the options menu, so
 * onPrepareOptionsMenu re-checks whether the full-credit action may be enabled. The selected row
 * index is kept in RouteAssistantApp: the click handler writes it, refreshData scrolls back to it
 * and onDestroy resets it to -1.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public class InvoiceLinesPerWearerActivity extends Activity {

    private static final String TAG = InvoiceLinesPerWearerActivity.class.getName();

    private ListView listView;
    private AutoCompleteTextView editSearch;
    private TextWatcher searchWatcher;
    /**
     * Replaced on every refreshData with the wearer's lines as currently stored in the database.
     */
    private List<InvoiceLineDTO> invoiceLines;
    /**
     * Null whenever the last refreshData found no lines; the search callbacks and the
     * full-credit action read it.
     */
    private InvoiceLinesAdapter invoiceLinesAdapter;
    private LinearLayout layoutTotal;
    private View invoiceView;
    private View invoiceView2;
    private StopDTO currentStop;
    private InvoiceDTO currentInvoice;
    private View devider;
    /**
     * Stays -1 when the intent has no "wearerNumber" extra, and is passed as is to the database
     * queries.
     */
    private long wearerNumber = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoicelines);

        initViewsAndData();
        initListeners();
    }

    /**
     * Initialize all listeners
     */
    private void initListeners() {

        // Stores the row's id as the current invoice line and its position as the selected wearer
        // line index before starting the details screen; refreshData scrolls back to this index
        // when the activity resumes.
        listView.setOnItemClickListener((adapterView, itemSelected, selectedItemPosition, selectedId) -> {
            Intent intent = new Intent(getApplicationContext(), InvoiceLineDetailsActivity.class);

            RouteAssistantApp.setCurrentInvoiceLineID(invoiceLinesAdapter.getItemId(selectedItemPosition));
            RouteAssistantApp.setSelectedWearerInvoiceLineIndex(selectedItemPosition);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    /**
     * Initialize the elements to be displayed
     */
    public void initViewsAndData() {
        invoiceView = findViewById(R.id.invoiceInfo);
        invoiceView2 = findViewById(R.id.invoiceInfo2);
        devider = findViewById(R.id.dividerBottom);
        listView = (ListView) findViewById(R.id.listInvoicelines);
        layoutTotal = (LinearLayout) findViewById(R.id.layoutTotal);

        /* Get extras from intent */
        if (getIntent().hasExtra("wearerNumber")) {
            // The extra must have been put as a Long, since it is cast and then unboxed into the
            // primitive field.
            wearerNumber = (Long) getIntent().getSerializableExtra("wearerNumber");
        }

    }

    private void initInvoicesListView() {
        // initialize adapter
        invoiceLinesAdapter = new InvoiceLinesAdapter(getApplicationContext(), this, invoiceLines);
        invoiceLinesAdapter.notifyDataSetChanged();
        listView.setAdapter(invoiceLinesAdapter);

        // view scrolling to the selected row
        int selectedPosition = RouteAssistantApp.getSelectedInvoiceLineIndex();
        // Position 0 is skipped because a new list already starts at the top. This uses the
        // app-wide invoice line index; refreshData then applies the wearer line index afterwards,
        // so when both are non-zero the later setSelection decides where the list ends up.
        if (selectedPosition != 0) {
            listView.smoothScrollToPosition(RouteAssistantApp.getSelectedInvoiceLineIndex());
            listView.setSelection(RouteAssistantApp.getSelectedInvoiceLineIndex());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_adjustAll);

        //disable adjustAll for paid invoices, non-editable stops and invoices already fully credited
        if (((currentStop == null || currentStop.getAccessMode() == 0)
                && (currentInvoice == null || currentInvoice.getStatus() != 1)
                && existInvoicesNotFullyCredited())
                ) {
            item.setEnabled(true);
        } else {
            item.setEnabled(false);
            Drawable icon = item.getIcon();
            // mutate() gives this item its own drawable state, so lowering the alpha to 70 out of
            // 255 dims only this icon and not other users of the same drawable.
            icon.mutate().setAlpha(70);
            item.setIcon(icon);
        }

        // Visibility is controlled by the configuration flag alone, independently of the enabled
        // state set above.
        item.setVisible(RouteAssistantApp.getBooleanConfigurationValue("RAALLOWWEARERFULLCREDIT"));

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_invoicelines_per_wearer, menu);

		/* Search menu view */
        MenuItem itemSearch = (MenuItem) menu.findItem(R.id.action_seach);
        // Expanding the search hides the invoice header views and the divider, then filters the
        // adapter on every keystroke. Collapsing restores those views, clears the text, resets the
        // filter and hides the keyboard.
        itemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                invoiceView.setVisibility(View.VISIBLE);
                invoiceView2.setVisibility(View.VISIBLE);
                devider.setVisibility(View.VISIBLE);
                editSearch = (AutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
                editSearch.setText(""); // must clear search text otherwise the filtered list is persisted after collapse
                if (invoiceLinesAdapter != null)
                    invoiceLinesAdapter.getFilter().filter(null);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus() can return null if no view holds focus, so it is checked first.
                View focus = getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                invoiceView.setVisibility(View.GONE);
                invoiceView2.setVisibility(View.GONE);
                devider.setVisibility(View.GONE);

                editSearch = (AutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
                if (searchWatcher != null) {
                    editSearch.removeTextChangedListener(searchWatcher);
                }
                searchWatcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (invoiceLinesAdapter != null)
                            invoiceLinesAdapter.getFilter().filter(s);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                editSearch.addTextChangedListener(searchWatcher);
                editSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_adjustAll) {
            Intent intent = new Intent(getApplicationContext(), WearerFullCreditActivity.class);
            // pass wearer number and invoice id
            intent.putExtra("wearerNumber", invoiceLinesAdapter.getItem(0).getWearerNumber());
            intent.putExtra("invoice_id", invoiceLinesAdapter.getItem(0).getInvoice().getId());
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the stop, the invoice and the wearer's lines so that edits made on other screens are
     * shown on return.
     */
    public void refreshData() {
        currentStop = DatabaseHelper.getInstance().getStopDbMgr()
                .queryForId(RouteAssistantApp.getCurrentStopID());
        currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr()
                .queryForId(RouteAssistantApp.getCurrentInvoiceID());

        // hide invoice total
        layoutTotal.setVisibility(View.GONE);

        // get all invoice lines of the wearer
        invoiceLines = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllLinesPerWearer(wearerNumber);

        // When the query returns null, the adapter is not rebuilt and the list keeps whatever
        // adapter it already had. An empty list clears the adapter.
        if (invoiceLines != null) {
            if (!invoiceLines.isEmpty())
                initInvoicesListView();
            else {
                invoiceLinesAdapter = null;
                listView.setAdapter(null);
            }
        }

        // scroll to selected item
        int selectedItemPosition = RouteAssistantApp.getSelectedWearerInvoiceLineIndex();
        if (selectedItemPosition != 0) {
            listView.smoothScrollToPosition(RouteAssistantApp.getSelectedWearerInvoiceLineIndex());
            listView.setSelection(RouteAssistantApp.getSelectedWearerInvoiceLineIndex());
        }

        // Makes onPrepareOptionsMenu run again with the freshly loaded stop and invoice.
        invalidateOptionsMenu();
    }

    /**
     * Reads the first summarized row for the current invoice and this wearer. It returns true only
     * when prebilled amount plus extra adjustment is positive and the current invoice has no
     * full-credit transaction. For example, 10.00 plus -3.00 gives 7.00, so the result is true,
     * whereas 12.50 plus -12.50 gives 0 and the result is false.
     */
    public boolean existInvoicesNotFullyCredited() {
        List<InvoiceLineDTO> allInvoicesPerWearer = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllWearerSummarizedInvoices(RouteAssistantApp.getCurrentInvoiceID(), wearerNumber);
        if (allInvoicesPerWearer == null || allInvoicesPerWearer.isEmpty())
            return false;
        InvoiceLineDTO wearerSummarizeInvoice = allInvoicesPerWearer.get(0);
        boolean existsFullCreditTrans = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(RouteAssistantApp.getCurrentInvoiceID());
        return ((wearerSummarizeInvoice.getPrebilledAmt() + wearerSummarizeInvoice.getWearerExtraAdjustment()) > 0) && !existsFullCreditTrans;
    }

    @Override
    protected void onDestroy() {
        // Resets the shared index so the next wearer's list does not scroll to this wearer's row.
        RouteAssistantApp.setSelectedWearerInvoiceLineIndex(-1);

        super.onDestroy();
    }

}
