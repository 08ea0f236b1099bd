/*
 * Shows the contract products a customer can add, lets the user search and pick one, and opens the
 * billing-method screen for it. On every resume, refreshData loads the products for one of two
 * sources: the single current contract, or, when the current contract id is the -999 marker, every
 * id in the comma-separated "contractIds" extra. The selection lives in selectedContractProdDTO.
 * It is copied into RouteAssistantApp's current contract product whenever a list tap, a search or
 * a refresh changes it. populateProductDetails fills the detail panel, and its three shared change
 * rows are written in turn by the product-change, delivery-frequency, rent/wash and sale-price
 * steps, so later steps overwrite earlier ones. The Select button opens one of eleven screens,
 * chosen by the product's billing screen id.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.LastStatementActivity;
import abs.ra.activity.RecyclerItemClickListener;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.beans.DeliveryScreenDefinitionEnum;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.RSContractProdChngDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.DividerItemDecoration;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the information for the contract products
 */
public class NewProductsActivity extends Activity {
    //Contract id value meaning no single current contract is set
    private static final int CONTRACT_PRODUCT_ADD_ID = -999;
    //Tag used for logging.
    private static final String TAG = LastStatementActivity.class.getName();
    //AutoComplete text view to search for products
    AutoCompleteTextView editSearch;
    /**
     * Kept so that each expansion of the search view removes the watcher added by the previous
     * expansion before adding a new one. Without that, every keystroke would run the filter once
     * per earlier expansion.
     */
    private TextWatcher searchWatcher;
    //Variables for contract details
    private TextView txtRSProdCodeDesc;
    private TextView valueRSDelivery;
    private TextView valueRSBilling;
    private TextView valueRSList;
    private TextView valueRSFinishing;
    private LinearLayout finishingLayout;
    /**
     * The three change rows are shared. populateProductDetails hides them, then the change,
     * delivery-frequency, rent/wash and sale-price steps each write into rows 1 to 3 in that
     * order, so a later step's text replaces an earlier one's.
     */
    private LinearLayout layoutChanges1;
    private LinearLayout layoutChanges2;
    private LinearLayout layoutChanges3;
    private TextView txtRSChanges1;
    private TextView valueRSChanges1;
    private TextView txtRSChanges2;
    private TextView valueRSChanges2;
    private TextView txtRSChanges3;
    private TextView valueRSChanges3;
    //Button for select new contract product
    private Button btnSelect;
    //Recyclerview and adapter for new contract products list
    private RecyclerView recycleView;
    /**
     * Replaced on every refresh and on every search keystroke. The row click handler reads this
     * field at click time, so a tapped position always indexes the list currently on screen,
     * whether filtered or not.
     */
    private NewProductsAdapter recycleViewAdapter;
    private CustomerDTO currentCustomer;
    private RSContractDTO currentContractDTO;
    /**
     * The current selection, read by the Select button and by every populate method. It survives a
     * resume and is kept when the reloaded list still contains it.
     */
    private RSContractProdDTO selectedContractProdDTO;
    /**
     * The full list from the last refreshData. Searches always filter this list rather than the
     * previous result, so deleting characters widens the result again.
     */
    private List<RSContractProdDTO> contractProdList;
    /**
     * Reloaded each time details are shown, by populateProductDelFreqDetails and
     * populateProductChangesDetails. populateProductRentWashPrice reads both lists and shows plain
     * prices only when both are null or empty.
     */
    private List<RSContractProdDelFDTO> prodDelList;
    private List<RSContractProdChngDTO> prodChangeList;
    /**
     * Comma-separated contract ids from the "contractIds" extra. Used only when the current
     * contract id equals the -999 marker, and left at its initial value when the extra is absent.
     */
    private String contractIDs = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup, including layout inflation, is logged and not rethrown.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_newproducts);

            if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("contractIds")){
                contractIDs = getIntent().getExtras().getString("contractIds");
            }

            // Must run before onResume, because refreshData writes into the views and the
            // RecyclerView that initViews looks up.
            initViews();
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so the products and the selection are re-read from the database
        // whenever the screen returns to the foreground.
        refreshData();
    }

    //Inflate the search product view
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_selectaddproduct_menu, menu);

        //Search Functionality
        MenuItem searchItem = menu.findItem(R.id.action_seach);
        // Expanding the search item attaches the text filter and opens the keyboard. Collapsing it
        // clears the text, which runs the filter once more.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                View view = item.getActionView();
                editSearch = (AutoCompleteTextView) view
                        .findViewById(R.id.actvSearch);
                if (searchWatcher != null) {
                    editSearch.removeTextChangedListener(searchWatcher);
                }
                searchWatcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Runs on every character change, including changes made by setText.
                        filterProductList(s);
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
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which the
                // collapse handler does.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                View view = item.getActionView();
                editSearch = (AutoCompleteTextView) view
                        .findViewById(R.id.actvSearch);
                // Clearing the text fires the still-attached watcher with no search text, which
                // matches every product. The full list therefore returns, and its first product
                // becomes the selection.
                editSearch.setText("");


                InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                // getCurrentFocus can be null when no view holds focus, so it is checked first.
                View focus = getCurrentFocus();
                if (focus != null) {
                    // Hides the keyboard opened on expand, using whichever view holds focus.
                    inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    //Adapter list for searching value
    private void filterProductList(CharSequence s) {
        // Matching is a case-insensitive substring test on each product's min info. For example,
        // "sh" matches both "Shirt 12" and "Towel SHELF".
        String value = s.toString().toLowerCase();

        List<RSContractProdDTO> filteredList = new ArrayList<>();

        for (int i = 0; i < contractProdList.size(); i++) {
            final RSContractProdDTO prod = contractProdList.get(i);
            if (prod.getContractProductMinInfo().toLowerCase().contains(value.toString().toLowerCase())) {
                filteredList.add(prod);
            }
        }
        // A new layout manager and a new adapter are built for each keystroke instead of updating
        // the existing adapter.
        recycleView.setLayoutManager(new LinearLayoutManager(this));
        recycleViewAdapter = new NewProductsAdapter(getApplicationContext(), this, filteredList);
        recycleView.setAdapter(recycleViewAdapter);
        recycleViewAdapter.notifyDataSetChanged();

        // When nothing matches, the list is empty and the previous selection and its detail panel
        // stay as they were, even though that product is no longer listed.
        if (!filteredList.isEmpty()) {
            selectedContractProdDTO = filteredList.get(0);
            // The first match becomes the selection and is published app-wide, so the Select
            // button acts on it without a tap.
            RouteAssistantApp.setCurrentContractProduct(selectedContractProdDTO.getId());
            populateProductDetails();
        }
    }

    /**
     * Initialize the data from the views
     */
    private void initViews() {
        txtRSProdCodeDesc = (TextView) findViewById(R.id.txtRSProdCodeDesc);
        valueRSDelivery = (TextView) findViewById(R.id.valueRSDelivery);
        valueRSBilling = (TextView) findViewById(R.id.valueRSBilling);
        valueRSList = (TextView) findViewById(R.id.valueRSList);

        valueRSFinishing = (TextView) findViewById(R.id.valueRSFinishing);

        txtRSChanges1 = (TextView) findViewById(R.id.txtRSChanges1);
        valueRSChanges1 = (TextView) findViewById(R.id.valueRSChanges1);

        txtRSChanges2 = (TextView) findViewById(R.id.txtRSChanges2);
        valueRSChanges2 = (TextView) findViewById(R.id.valueRSChanges2);

        txtRSChanges3 = (TextView) findViewById(R.id.txtRSChanges3);
        valueRSChanges3 = (TextView) findViewById(R.id.valueRSChanges3);

        btnSelect = (Button) findViewById(R.id.btnSelect);

        finishingLayout = (LinearLayout) findViewById(R.id.finishingLayout);
        layoutChanges1 = (LinearLayout) findViewById(R.id.layoutChanges1);
        layoutChanges2 = (LinearLayout) findViewById(R.id.layoutChanges2);
        layoutChanges3 = (LinearLayout) findViewById(R.id.layoutChanges3);

        // The click listener for this list is added later, on the first populateRecycleView, not
        // in initListeners.
        recycleView = (RecyclerView) findViewById(R.id.listNewProducts);

        initListeners();
    }

    /**
     * Initializes the button listener
     */
    private void initListeners() {
        btnSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Requires a selection. selectedContractProdDTO is set only after refreshData or a
                // search has found at least one product.
                RouteAssistantApp.setCurrentContractProduct(selectedContractProdDTO.getId());
                // -1 clears any customer product id left from earlier, before the billing screen
                // opens.
                RouteAssistantApp.setCurrentCustomerProductId(-1L);

                goToNextScreen();
            }
        });
    }

    /**
     * Navigates to the next screen based on the billing method of the contract product
     */
    private void goToNextScreen() {
        Intent nextScreenIntent = null;
        // The billing screen id, narrowed to int, picks the screen. Ids 1 to 3, 10 and 11 open BM1
        // screens, 4 opens BM2, 5 to 7 open BM3 and 8 to 9 open BM4; for example, id 6 opens
        // BM3RentAndWashActivity. There is no default case, so any other id leaves the intent
        // null.
        switch ((int)selectedContractProdDTO.getBillingScreenId()) {
            case 1:
                nextScreenIntent = new Intent(getApplicationContext(), BM1DeliveredActivity.class);
                break;
            case 2:
                nextScreenIntent = new Intent(getApplicationContext(), BM1MountedActivity.class);
                break;
            case 3:
                nextScreenIntent = new Intent(getApplicationContext(), BM1GarmentsActivity.class);
                break;
            case 4:
                nextScreenIntent = new Intent(getApplicationContext(), BM2RentBasedOnMinimumActivity.class);
                break;
            case 5:
                nextScreenIntent = new Intent(getApplicationContext(), BM3RentActivity.class);
                break;
            case 6:
                nextScreenIntent = new Intent(getApplicationContext(), BM3RentAndWashActivity.class);
                break;
            case 7:
                nextScreenIntent = new Intent(getApplicationContext(), BM3WashActivity.class);
                break;
            case 8:
                nextScreenIntent = new Intent(getApplicationContext(), BM4SalesActivity.class);
                break;
            case 9:
                nextScreenIntent = new Intent(getApplicationContext(), BM4WashActivity.class);
                break;
            case 10:
                nextScreenIntent = new Intent(getApplicationContext(), BM1DeliveredNoFrequencyActivity.class);
                break;
            case 11:
                nextScreenIntent = new Intent(getApplicationContext(), BM1ServiceActivity.class);
                break;
        }

        startActivity(nextScreenIntent);
    }

    /**
     * Refresh the data on the screen
     */
    private void refreshData() {
        // The customer comes from the app-wide current customer id. It is also the key for the
        // delivery-frequency query and the fallback contract lookup.
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        String[] contractIdsArray;

        // A real current contract limits the list to that contract's products. The -999 marker
        // instead lists products of every id in contractIDs; for example, "12,15" becomes
        // {"12","15"}.
        if(RouteAssistantApp.getCurrentContractId() != CONTRACT_PRODUCT_ADD_ID){
            currentContractDTO = DatabaseHelper.getInstance().getContractDBManager().queryForId(RouteAssistantApp.getCurrentContractId());
            contractIdsArray = new String[] {String.valueOf(currentContractDTO.getId())};
        } else {
            contractIdsArray = contractIDs.split(",");
        }

        contractProdList = DatabaseHelper.getInstance().getContractProdDBManager().getContractProducts(contractIdsArray);

        if (contractProdList != null && !contractProdList.isEmpty()) {
            // The previous selection is kept if the list's contains check still finds it, and in
            // that case the detail panel is not repopulated here. Otherwise the first product is
            // selected, published and shown.
            if (selectedContractProdDTO == null || !contractProdList.contains(selectedContractProdDTO)) {
                selectedContractProdDTO = contractProdList.get(0);
                RouteAssistantApp.setCurrentContractProduct(selectedContractProdDTO.getId());
                populateProductDetails();
            }
            // This runs on every resume; the divider decoration and the item touch listener are
            // added to the RecyclerView only the first time.
            populateRecycleView();
        } else if(contractProdList != null && RouteAssistantApp.getCurrentContractId() != CONTRACT_PRODUCT_ADD_ID) {
            // This runs only with a real contract and a non-null empty list: the customer's first
            // contract becomes current and the screen closes. With the -999 marker, an empty list
            // leaves the screen open and empty.
            setLastContractAsCurrentContract();
            finish();
        }
    }

    /**
     * Adds the data to the recycle view and populates the product details based on selection
     */
    private void populateRecycleView() {
        recycleView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recycleView.setLayoutManager(linearLayoutManager);
        // Relies on no other decoration being added to this RecyclerView, since the count is zero
        // only before the first divider goes in.
        boolean firstSetup = recycleView.getItemDecorationCount() == 0;
        if (firstSetup) recycleView.addItemDecoration(new DividerItemDecoration(this, 1));
        recycleView.setItemAnimator(new DefaultItemAnimator());

        // A fresh adapter over the full list replaces any filtered adapter left over from a
        // search.
        recycleViewAdapter = new NewProductsAdapter(getApplicationContext(), this, contractProdList);
        recycleView.setAdapter(recycleViewAdapter);

        // implement setOnItemClickListener event on RecyclerView
        if (firstSetup) recycleView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes whichever adapter is current at click time.
                selectedContractProdDTO = recycleViewAdapter.getItem(position);
                RouteAssistantApp.setCurrentContractProduct(selectedContractProdDTO.getId());
                // Stored app-wide so that the next populateRecycleView scrolls back to this row.
                RouteAssistantApp.setSelectedContractProductIndex(position);

                populateProductDetails();
            }
            @Override public void onItemLongPress(View childView, int position) { }
        }));

        // Restores the scroll to the last tapped row. In this class the stored index is set only
        // by a row tap, not by searches or by refreshData's own choice of selection.
        recycleView.getLayoutManager().scrollToPosition(RouteAssistantApp.getSelectedContractProductIndex());
    }

    /**
     * Populates the product details and product changes.
     */
    private void populateProductDetails() {
        txtRSProdCodeDesc.setText(selectedContractProdDTO.getContractProductMinInfo());

        finishingLayout.setVisibility(View.GONE);
        // Reset to GONE first so a previous product's finishing row does not linger. A description
        // of "-" keeps the row hidden.
        if (!"-".equals(selectedContractProdDTO.getFinishingMethodDTO().getFinishingMethodDescription())) {
            finishingLayout.setVisibility(View.VISIBLE);
            valueRSFinishing.setText(selectedContractProdDTO.getFinishingMethodDTO().getFinishingMethodDescription());
        }

        valueRSDelivery.setText(DeliveryScreenDefinitionEnum.getDescription(selectedContractProdDTO.getDeliveryScreenId()));
        valueRSBilling.setText(BillingScreenDefinitionEnum.getDescription(selectedContractProdDTO.getBillingScreenId(), selectedContractProdDTO.getInventoryBillingType()));
        valueRSList.setText(selectedContractProdDTO.getContractDTO().getDescription());

        // INVISIBLE rather than GONE, so the three rows keep their space while the steps below
        // decide which ones to show.
        layoutChanges1.setVisibility(View.INVISIBLE);
        layoutChanges2.setVisibility(View.INVISIBLE);
        layoutChanges3.setVisibility(View.INVISIBLE);

        // Order matters. The rent/wash step reads prodChangeList and prodDelList, which the first
        // two calls reload, and the sale-price step runs last so it can overwrite row 1.
        populateProductChangesDetails();
        populateProductDelFreqDetails();
        populateProductRentWashPrice();
        populateProductSalePrice();
    }

    /**
     * Populates the sale price for products that have the type of merchandise as sales.
     */
    private void populateProductSalePrice() {
        // Merchandise type 3 shows the sale price in row 1, replacing whatever an earlier step put
        // there.
        if (3 == selectedContractProdDTO.getProductDTO().getTypeOfMerchandise()) {
            layoutChanges1.setVisibility(View.VISIBLE);
            txtRSChanges1.setText(getResources().getString(R.string.txtSale));
            // Formatted with the app-wide number of price decimals, like every other price on this
            // screen.
            valueRSChanges1.setText(Utils.formatDouble(selectedContractProdDTO.getSalesPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()));
        }
    }

    /**
     * Populates the rent and wash prices when there are no product changes or delivery frequencies.
     */
    private void populateProductRentWashPrice() {
        // Plain prices show only when the loaded change and delivery-frequency lists are both null
        // or empty. A null or zero price counts as absent. For example, rent 4.5 with wash 0 puts
        // Rental 4.5 in row 1, both non-zero fills rows 1 and 2, and both absent leaves the rows
        // hidden.
        if ((prodChangeList == null || prodChangeList.size() == 0) && (prodDelList == null || prodDelList.size() == 0)) {
            if (selectedContractProdDTO.getRentPrice() != null && selectedContractProdDTO.getRentPrice().doubleValue() != 0.0 && selectedContractProdDTO.getWashPrice() != null && selectedContractProdDTO.getWashPrice().doubleValue() != 0.0) {
                //Set the rent and wash price.
                layoutChanges1.setVisibility(View.VISIBLE);
                layoutChanges2.setVisibility(View.VISIBLE);

                txtRSChanges1.setText(getResources().getString(R.string.txtRental));
                valueRSChanges1.setText(Utils.formatDouble(selectedContractProdDTO.getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()));
                txtRSChanges2.setText(getResources().getString(R.string.txtWash));
                valueRSChanges2.setText(Utils.formatDouble(selectedContractProdDTO.getWashPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()));
            } else if (selectedContractProdDTO.getRentPrice() != null && selectedContractProdDTO.getRentPrice().doubleValue() != 0.0) {
                //Set only the rent price.
                layoutChanges1.setVisibility(View.VISIBLE);

                txtRSChanges1.setText(getResources().getString(R.string.txtRental));
                valueRSChanges1.setText(Utils.formatDouble(selectedContractProdDTO.getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()));
            } else if (selectedContractProdDTO.getWashPrice() != null && selectedContractProdDTO.getWashPrice().doubleValue() != 0.0) {
                //Set only the wash price.
                layoutChanges1.setVisibility(View.VISIBLE);

                txtRSChanges1.setText(getResources().getString(R.string.txtWash));
                valueRSChanges1.setText(Utils.formatDouble(selectedContractProdDTO.getWashPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()));
            }
        }
    }

    /**
     * Populates the product delivery frequencies
     */
    private void populateProductDelFreqDetails() {
        // The query is keyed by the current customer, not by the selected product. It rewrites
        // rows that the change step may already have filled.
        prodDelList = DatabaseHelper.getInstance().getContractProdDelFDBManager().getContractProductDelFreqs(currentCustomer);
        if (prodDelList != null && !prodDelList.isEmpty()) {
            layoutChanges1.setVisibility(View.VISIBLE);

            // The first entry always fills row 1. Rows 2 and 3 are shown first and hidden again by
            // the caught IndexOutOfBoundsException when their entry is missing, so two entries
            // leave row 3 hidden. Entries after the third are never shown.
            txtRSChanges1.setText(DeliveryFrequencyDTO.getDescription(prodDelList.get(0).getDeliveryFrequency()));
            valueRSChanges1.setText(Utils.formatDouble(prodDelList.get(0).getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()));

            try {
                layoutChanges2.setVisibility(View.VISIBLE);

                txtRSChanges2.setText(DeliveryFrequencyDTO.getDescription(prodDelList.get(1).getDeliveryFrequency()));
                valueRSChanges2.setText(Utils.formatDouble(prodDelList.get(1).getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()));
            } catch (IndexOutOfBoundsException e) {
                layoutChanges2.setVisibility(View.INVISIBLE);
            }
            try {
                layoutChanges3.setVisibility(View.VISIBLE);

                txtRSChanges3.setText(DeliveryFrequencyDTO.getDescription(prodDelList.get(2).getDeliveryFrequency()));
                valueRSChanges3.setText(Utils.formatDouble(prodDelList.get(2).getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()));
            } catch (IndexOutOfBoundsException e) {
                layoutChanges3.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Populates the product changes details
     */
    private void populateProductChangesDetails() {

        prodChangeList = DatabaseHelper.getInstance().getContractProdChngDBManager().getContractProductChanges();
        if (prodChangeList != null && !prodChangeList.isEmpty()) {
            // With more than three changes, row 1 shows the first change, row 2 shows an ellipsis
            // with its value hidden, and row 3 shows the last change. For example, five changes
            // show entries 0 and 4.
            if (prodChangeList.size() > 3) {
                layoutChanges1.setVisibility(View.VISIBLE);
                layoutChanges2.setVisibility(View.VISIBLE);
                layoutChanges3.setVisibility(View.VISIBLE);

                // A change count of -1 is shown as the txtAll text. Any other count is shown as
                // the number followed by txtRSChanges, so 3 gives "3 " plus that text.
                String prodChngDetails = prodChangeList.get(0).getChanges() == -1 ? getResources().getString(R.string.txtAll) : prodChangeList.get(0).getChanges() + " " + getResources().getString(R.string.txtRSChanges);
                txtRSChanges1.setText(prodChngDetails);
                double rentPrice = prodChangeList.get(0).getRentPrice();
                valueRSChanges1.setText(Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));

                txtRSChanges2.setText("....");
                valueRSChanges2.setVisibility(View.GONE);

                String prodChngDetails3 = prodChangeList.get(prodChangeList.size() - 1).getChanges() == -1 ? getResources().getString(R.string.txtAll) : prodChangeList.get(prodChangeList.size() - 1).getChanges() + " " + getResources().getString(R.string.txtRSChanges);
                txtRSChanges3.setText(prodChngDetails3);
                rentPrice = prodChangeList.get(prodChangeList.size() - 1).getRentPrice();
                valueRSChanges3.setText(Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));
            } else {
                // With one to three changes, the rows fill in list order. A row whose entry is
                // missing is hidden again by the caught IndexOutOfBoundsException.
                layoutChanges1.setVisibility(View.VISIBLE);

                String prodChngDetails = prodChangeList.get(0).getChanges() == -1 ? getResources().getString(R.string.txtAll) : prodChangeList.get(0).getChanges() + " " + getResources().getString(R.string.txtRSChanges);
                txtRSChanges1.setText(prodChngDetails);

                double rentPrice = prodChangeList.get(0).getRentPrice();
                valueRSChanges1.setText(Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));

                try {
                    layoutChanges2.setVisibility(View.VISIBLE);

                    prodChngDetails = prodChangeList.get(1).getChanges() == -1 ? getResources().getString(R.string.txtAll) : prodChangeList.get(1).getChanges() + " " + getResources().getString(R.string.txtRSChanges);
                    txtRSChanges2.setText(prodChngDetails);

                    rentPrice = prodChangeList.get(1).getRentPrice();
                    valueRSChanges2.setText(Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                } catch (IndexOutOfBoundsException e) {
                    layoutChanges2.setVisibility(View.INVISIBLE);
                }
                try {
                    layoutChanges3.setVisibility(View.VISIBLE);

                    prodChngDetails = prodChangeList.get(2).getChanges() == -1 ? getResources().getString(R.string.txtAll) : prodChangeList.get(2).getChanges() + " " + getResources().getString(R.string.txtRSChanges);
                    txtRSChanges3.setText(prodChngDetails);

                    rentPrice = prodChangeList.get(2).getRentPrice();
                    valueRSChanges3.setText(Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                } catch (IndexOutOfBoundsException e) {
                    layoutChanges3.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Returns the delivery frequencies loaded for the current customer.
     * @return the list of contract product delivery frequencies.
     */
    public List<RSContractProdDelFDTO> getProdDelList() {
        // Holds the list from the latest populateProductDelFreqDetails call, and is null until a
        // product's details have been shown.
        return prodDelList;
    }

    private void setLastContractAsCurrentContract() {
        // The first contract returned for the customer becomes current; the query is also given
        // the customer's non-contract-products flag. When the customer has no contracts, the
        // current contract is left unchanged.
        List<RSContractDTO> contractForCustomerID = DatabaseHelper.getInstance().getContractDBManager().getAllContractForCustomerID(currentCustomer.getId(), currentCustomer.isAllowNonContractProducts());
        if (contractForCustomerID != null && !contractForCustomerID.isEmpty()) {
            RouteAssistantApp.setCurrentContract(contractForCustomerID.get(0).getId());
        }
    }
}
