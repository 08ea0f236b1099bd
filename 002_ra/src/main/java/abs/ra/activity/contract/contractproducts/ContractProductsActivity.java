/*
 * Shows the current customer's contract products in a RecyclerView, opens the billing screen that
 * matches a tapped product, and on long press offers to undo that product's transactions.
 * refreshData runs on every resume and again after a confirmed cancel; it reloads the products,
 * the customer and the contract lists from DatabaseHelper and rebuilds the adapter. Taps and long
 * presses store the chosen product id, its delivery-frequency id and its list position in
 * RouteAssistantApp, so later screens and the scroll restore can read them. A long press first
 * loads either the product's delivery-frequency row or its change rows, and actionYes uses that
 * data to restore rent prices while it deletes the transactions. The options menu adds a search
 * field that filters the list, and an add-product action whose target depends on how many contract
 * lists exist.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RecyclerItemClickListener;
import abs.ra.activity.contract.additionalproducts.NewProductsActivity;
import abs.ra.activity.contract.additionalproducts.SelectProductListActivity;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.CustomToast;
import abs.ra.util.DividerItemDecoration;

import android.app.Activity;
import android.app.FragmentManager;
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ContractProductsActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener{

    /**
     * Unfiltered product list loaded by refreshData; filterProductList always filters from this
     * list, so each search starts from all products rather than from the previous result.
     */
    private List<CustomerProductDTO> customerProductList;
    private ContractProductsAdapter recycleViewAdapter;
    private RecyclerView recycleView;
    /**
     * Set by a tap, a long press or the first search match; actionYes and every restore or delete
     * helper act on this product.
     */
    private CustomerProductDTO selectedCustomerProductDTO;
    /**
     * Only one of this and selectedChanges is loaded per long press; the other stays null, and
     * actionYes uses that to choose which restore to run.
     */
    private CustomerProdDelFDTO selectedDeliveryFrequency;
    private List<CustomerProdChngDTO> selectedChanges;
    private CustomerDTO currentCustomer;
    private AutoCompleteTextView editSearch;
    private TextWatcher searchWatcher;
    /**
     * Stays null until the first refreshData, which is why onPrepareOptionsMenu checks it for
     * null.
     */
    private List<RSContractDTO> productLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contractproducts);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes edits done on a billing screen or the add-product
        // screens appear when the user comes back.
        refreshData();
    }

    private void refreshData() {
        customerProductList = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProductList();
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        recycleView = (RecyclerView) findViewById(R.id.listContractProducts);
        populateRecycleView();

        CustomerDTO currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        // Passes the customer's allowNonContractProducts flag, so the contract lists, and with
        // them the add-product menu behaviour, depend on it.
        productLists = DatabaseHelper.getInstance().getContractDBManager().getAllContractForCustomerID
                (currentCustomer.getId(), currentCustomer.isAllowNonContractProducts());
    }

    private void populateRecycleView(){
        recycleView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recycleView.setLayoutManager(mLayoutManager);
        boolean firstSetup = recycleView.getItemDecorationCount() == 0;
        if (firstSetup) recycleView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recycleView.setItemAnimator(new DefaultItemAnimator());
        // Adapter gets the current customer loaded just above, so refreshData must set
        // currentCustomer before calling this method.
        recycleViewAdapter = new ContractProductsAdapter(getApplicationContext(), customerProductList, currentCustomer);
        recycleView.setAdapter(recycleViewAdapter);

        if (firstSetup) recycleView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectedCustomerProductDTO = recycleViewAdapter.getItem(position);
                // A product whose latest transaction is a quit type is blocked here and never
                // reaches goToNextScreen.
                if(customerProductWasQuited()){
                    // Show custom toast message
                    CustomToast.showLong(getApplicationContext(), getResources().
                            getString(R.string.msgCannotEditQuitTrans));
                    return;
                }
                // These ids are stored before navigating because the billing screens read them
                // from RouteAssistantApp rather than from the intent.
                RouteAssistantApp.setCurrentCustomerProductId(selectedCustomerProductDTO.getId());
                RouteAssistantApp.setCurrentCustomerProductDelFId(selectedCustomerProductDTO.getDeliveryFrequencyId());
                RouteAssistantApp.setSelectedContractProductIndex(position);
                goToNextScreen();
            }

            @Override
            public void onItemLongPress(View view, int position) {
                selectedCustomerProductDTO = recycleViewAdapter.getItem(position);
                RouteAssistantApp.setCurrentCustomerProductId(selectedCustomerProductDTO.getId());
                RouteAssistantApp.setCurrentCustomerProductDelFId(selectedCustomerProductDTO.getDeliveryFrequencyId());
                RouteAssistantApp.setSelectedContractProductIndex(position);
                // Must run before cancelTransactions: the dialog's later actionYes callback relies
                // on selectedDeliveryFrequency or selectedChanges loaded here.
                retrieveMinimalDataForCancelTransactions();
                cancelTransactions();
            }
        }));

        // Restores the last tapped or long-pressed position, so returning from a billing screen
        // keeps the list where the user left it.
        recycleView.getLayoutManager().scrollToPosition(RouteAssistantApp.getSelectedContractProductIndex());

    }

    private void retrieveMinimalDataForCancelTransactions(){
        // Both are reset so data from an earlier long press on another product cannot reach
        // actionYes.
        selectedChanges = null;
        selectedDeliveryFrequency = null;
        // A delivery-frequency id of 0 sends the code to the change rows instead; for example, a
        // product with id 0 here leaves selectedDeliveryFrequency null and fills selectedChanges.
        if(selectedCustomerProductDTO.getDeliveryFrequencyId() != 0){
            selectedDeliveryFrequency = DatabaseHelper.getInstance().getCustomerProdDelFDBManager()
                    .queryForId(selectedCustomerProductDTO.getDeliveryFrequencyId());
        }
        else{
            selectedChanges = DatabaseHelper.getInstance().getCustomerProdChngDBManager()
                    .getCustomerProductChanges(selectedCustomerProductDTO.getId());
        }
    }

    private void cancelTransactions() {
        // With no transactions for the product, the long press ends silently with no dialog.
        if (!DatabaseHelper.getInstance().getTransactionDBManager().existsTransactionsForCustomerProduct(selectedCustomerProductDTO.getId()))
            return;
        //show an alert with yes/no button that will confirm if answer was yes
        askCancelTransactionQuestion();
    }

    private void askCancelTransactionQuestion() {
        FragmentManager fm = this.getFragmentManager();
        QuestionYesNoDialog alertDialog = new QuestionYesNoDialog();

        alertDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        alertDialog.setBntNoMessage(getResources().getString(R.string.msgNo));

        // Title and message go in through the fragment's arguments; the user's answer comes back
        // through actionYes or actionNo of the listener interface this activity implements.
        Bundle params = new Bundle();
        params.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        params.putString("PARAM_MESSAGE", getResources().getString(R.string.msgAreyouSureCancelTransactionForProduct));

        alertDialog.setArguments(params);
        // The message string also serves as the fragment tag.
        alertDialog.show(fm, getResources().getString(R.string.msgAreyouSureCancelTransactionForProduct));
    }

    private void goToNextScreen(){

        Intent intent = null;
        // The billing screen id, cast to int, picks the activity; for example, id 4 opens
        // BM2RentBasedOnMinimumCPActivity and id 11 opens BM1ServiceCPActivity.
        switch ((int)selectedCustomerProductDTO.getBillingScreenId()){
            case 1 :
                intent = new Intent(getApplicationContext(), BM1DeliveredCPActivity.class);
                break;
            case 2:
                intent = new Intent(getApplicationContext(), BM1MountedCPActivity.class);
                break;
            case 3:
                intent = new Intent(getApplicationContext(), BM1GarmentsCPActivity.class);
                break;
            case 4:
                intent = new Intent(getApplicationContext(), BM2RentBasedOnMinimumCPActivity.class);
                break;
            case 5:
                intent = new Intent(getApplicationContext(), BM3RentCPActivity.class);
                break;
            case 6:
                intent = new Intent(getApplicationContext(), BM3RentAndWashCPActivity.class);
                break;
            case 7:
                intent = new Intent(getApplicationContext(), BM3WashCPActivity.class);
                break;
            case 8:
                intent = new Intent(getApplicationContext(), BM4SalesCPActivity.class);
                break;
            case 9:
                intent = new Intent(getApplicationContext(), BM4WashCPActivity.class);
                break;
            case 10:
                intent = new Intent(getApplicationContext(), BM1DeliveredNoFrequencyCPActivity.class);
                break;
            case 11:
                intent = new Intent(getApplicationContext(), BM1ServiceCPActivity.class);
                break;
            default:
                break;
        }
        // Passes the same delivery-frequency id that was stored in RouteAssistantApp, under the
        // extra name defaultFrequency.
        intent.putExtra("defaultFrequency", selectedCustomerProductDTO.getDeliveryFrequencyId());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_contractproducts_menu, menu);
        menu.findItem(R.id.action_seach).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // When the action is toggled
                editSearch = (AutoCompleteTextView)item.getActionView().findViewById(R.id.actvSearch);
                // Android calls a TextWatcher's onTextChanged on setText, so clearing the field
                // runs filterProductList with an empty string; an empty string is contained in
                // every item text, so the full list comes back.
                editSearch.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the window token of whichever view currently has focus;
                // getCurrentFocus() can return null if no view holds focus, so it is checked first.
                View focus = getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // When the action is toggled
                editSearch = (AutoCompleteTextView)item.getActionView().findViewById(R.id.actvSearch);
                // Every keystroke rebuilds the adapter through filterProductList.
                if (searchWatcher != null) {
                    editSearch.removeTextChangedListener(searchWatcher);
                }
                searchWatcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        filterProductList(s);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {}
                };
                editSearch.addTextChangedListener(searchWatcher);
                editSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open so the user can type right after expanding the
                // search.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_addProduct) {
            // With 3 contract lists the user picks one on SelectProductListActivity; with exactly
            // 1 that contract becomes current and NewProductsActivity opens directly; with 0
            // nothing starts, yet the click still counts as handled.
            if(productLists.size() > 1){
                Intent intent = new Intent(getApplicationContext(), SelectProductListActivity.class);
                startActivity(intent);
            } else if (productLists.size() == 1) {
                Intent intent = new Intent(getApplicationContext(), NewProductsActivity.class);
                RouteAssistantApp.setCurrentContract(productLists.get(0).getId());
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = (MenuItem)menu.findItem(R.id.action_addProduct);
        // An empty list disables the action and dims its icon to alpha 70 out of 255; mutate keeps
        // the dimming from spreading to other users of the same drawable; a null list falls
        // through to the enabled branch.
        if(productLists != null && productLists.isEmpty()){
            item.setEnabled(false);
            Drawable newIcon = (Drawable) item.getIcon();
            newIcon.mutate().setAlpha(70);
            item.setIcon(newIcon);
        }else{
            item.setEnabled(true);
            item.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.addcontractproduct256));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void actionYes() {
        // Every transaction of the product is undone, each one going through the restore and
        // delete steps below in this order.
        List<TransactionDTO> transactions = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForCustomerProduct(selectedCustomerProductDTO.getId());
        for(TransactionDTO transactionDTO : transactions) {
            // Cancel the transactions and restore old values for adding products; additional checks for PLPC_ID
            if (selectedCustomerProductDTO.getPlpc_id() != -1) {
                if (selectedDeliveryFrequency != null)
                    updateDeliveryFrequency(transactionDTO);
                else if (selectedChanges != null && !selectedChanges.isEmpty())
                    updateChanges(transactionDTO);
                else if ((transactionDTO.getType() == 500) || (transactionDTO.getType() == 504))
                    updateCustomerProduct(transactionDTO);
            }

            // BM1S products remove the transaction through the service cleanup, which may keep it;
            // all others delete it directly.
            if(selectedCustomerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1S.getScreenId()){
                deleteServiceEntriesAndTransactions(transactionDTO);
            }
            else{
                DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);
            }

            // For type 500 with long4 set, change rows created for that value are removed as well.
            if ((transactionDTO.getType() == 500) && (transactionDTO.getLong4() != null))
                DatabaseHelper.getInstance().getCustomerProdChngDBManager().deleteNewChangesCreated(selectedCustomerProductDTO.getId(), transactionDTO.getLong4());

            // The product row itself is deleted only when plpc_id is -1, the type is 500 or 505,
            // and the product is not BM1S, which deleteServiceEntriesAndTransactions handles.
            if (((transactionDTO.getType() == 500) || (transactionDTO.getType() == 505)) && (selectedCustomerProductDTO.getPlpc_id() == -1) && (selectedCustomerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.BM1S.getScreenId()))
                DatabaseHelper.getInstance().getCustProdDBMgr().delete(selectedCustomerProductDTO);

            ConsumpPointProdDTO consPointProd = transactionDTO.getConsumpPointProdDTO();
            // For type 505, the consumption point product linked to the transaction is deleted
            // when its plpdId is 0.
            if ((transactionDTO.getType() == 505) && (consPointProd.getPlpdId() == 0))
                DatabaseHelper.getInstance().getConsumpPointProdDBManager().delete(consPointProd);

            if ((transactionDTO.getType() == 507) && (transactionDTO.getLong6() != null))
                DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().deleteConsPointProdDelIfNewlyAdded(transactionDTO);
        }

        // Rebuilds the list so deleted products vanish and restored prices show.
        refreshData();
    }

    private void deleteServiceEntriesAndTransactions(TransactionDTO transactionDTO){
        // Reloads the product from the database so values written by earlier loop iterations are
        // picked up.
        DatabaseHelper.getInstance().getCustProdDBMgr().refresh(selectedCustomerProductDTO);
        // The current customer is set to the product's customer before the quantity lookup, which
        // also uses the current stop.
        RouteAssistantApp.setCurrentCustomerID(selectedCustomerProductDTO.getCustomer_id());
        //Get list of all "Quantities" (used as primary keys for TBL_UI_SITEMS) associated to current Customer Product
        List<Long> quantitiesInSupply = DatabaseHelper.getInstance().getUISItemDBManager().
                getQuantityIDsForCustomerProduct(RouteAssistantApp.getCurrentStop().getId(), selectedCustomerProductDTO.getCustomer_id(), selectedCustomerProductDTO);
        //Get a list of the newly added entries because the quantities for the transactions should not start from these
        List<Long> newEntries = DatabaseHelper.getInstance().getUISItemDBManager().
                getNewUISItemIDs(selectedCustomerProductDTO);
        //Delete the new entries together with their add/modify service transactions
        deleteEmptyServiceCabinets(newEntries);
        //Delete all quantities from currently found quantities in TBL_UI_SITEMS which are new
        quantitiesInSupply.removeAll(newEntries);
        //Check if they exist transactions which have any of the quantities in their history
        if(!quantitiesInSupply.isEmpty()){
            List<TransactionDTO> remainingTrans = DatabaseHelper.getInstance().getTransactionDBManager().getAllRemainingServiceTransactions(quantitiesInSupply);
            //If no transactions with the given quantities exists it is safe to delete all products with those quantity also
            if(remainingTrans == null || remainingTrans.isEmpty()){
                DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);
                if (selectedCustomerProductDTO.getPlpc_id() == -1)
                    DatabaseHelper.getInstance().getCustProdDBMgr().delete(selectedCustomerProductDTO);
            }
        }
        else{
            // No older quantities left means every entry was new and already removed, so the
            // transaction and the product are deleted whatever plpc_id is.
            DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);
            DatabaseHelper.getInstance().getCustProdDBMgr().delete(selectedCustomerProductDTO);
        }
    }

    private void deleteEmptyServiceCabinets(List<Long> newEntries) {
        // Each new entry id is deleted together with that customer's add/modify service
        // transaction for the same id.
        for(Long quantityId : newEntries){
            DatabaseHelper.getInstance().getUISItemDBManager().deleteById(quantityId);
            DatabaseHelper.getInstance().getTransactionDBManager().deleteAddOrModifyServiceTransaction(quantityId, selectedCustomerProductDTO.getCustomer_id());
        }
    }

    private void updateCustomerProduct(TransactionDTO transactionDTO) {
        // Refresh first so the update below writes over the current stored row.
        DatabaseHelper.getInstance().getCustProdDBMgr().refresh(selectedCustomerProductDTO);
        // Rent price is restored from double1 except for SAL, BM4W and BM1D screens.
        if((selectedCustomerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId())&&
		(selectedCustomerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.BM4W.getScreenId())&&
		(selectedCustomerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.BM1D.getScreenId()))
			selectedCustomerProductDTO.setRentPrice(transactionDTO.getDouble1());
        selectedCustomerProductDTO.setReplacementPrice(transactionDTO.getDouble3());
        selectedCustomerProductDTO.setSysReplPerc(transactionDTO.getDouble7());
        // A null double5 becomes 0; other values are truncated, so 2.9 becomes 2.
        selectedCustomerProductDTO.setMinimumTurnAround(transactionDTO.getDouble5() != null ? transactionDTO.getDouble5().intValue() : 0);
        // SAL restores the sales price from double9; BM4W takes the wash price from double1, and
        // every other screen takes it from double9.
        if(selectedCustomerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId())
            selectedCustomerProductDTO.setSalesPrice(transactionDTO.getDouble9());
        else if(selectedCustomerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM4W.getScreenId())
            selectedCustomerProductDTO.setWashPrice(transactionDTO.getDouble1());
        else
            selectedCustomerProductDTO.setWashPrice(transactionDTO.getDouble9());
        DatabaseHelper.getInstance().getCustProdDBMgr().update(selectedCustomerProductDTO);
    }

    private void updateChanges(TransactionDTO transactionDTO) {
        for(CustomerProdChngDTO prodChange : selectedChanges){
            // Only the first change row whose changes value matches long4 gets the rent price
            // back; unmatched rows are untouched.
            if(transactionDTO.getLong4() == (prodChange.getChanges())){
                prodChange.setRentPrice(transactionDTO.getDouble1());
                DatabaseHelper.getInstance().getCustomerProdChngDBManager().update(prodChange);
                break;
            }
        }
    }

    private void updateDeliveryFrequency(TransactionDTO transactionDTO) {
         // When long3 does not match the loaded frequency, the transaction leaves the delivery
         // frequency unchanged.
         if(transactionDTO.getLong3() == (selectedDeliveryFrequency.getDeliveryFrequency())){
            selectedDeliveryFrequency.setRentPrice(transactionDTO.getDouble1());
            DatabaseHelper.getInstance().getCustomerProdDelFDBManager().update(selectedDeliveryFrequency);
        }
    }

    public boolean customerProductWasQuited() {
        // The decision rests on the single transaction type the manager returns for this product.
        long transType = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionTypeForCustomerProduct(selectedCustomerProductDTO.getId());
        // 501 and 506 are the quit transaction types
        return transType == 501L || transType == 506L;
    }

    private void filterProductList(CharSequence s) {
        // Make the search case-insensitive
        CharSequence charSequence = (s.toString().toLowerCase());
        final List<CustomerProductDTO> filteredList = new ArrayList<>();
        // Take each item from item list and filter
        for (int i = 0; i < customerProductList.size(); i++) {
            CustomerProductDTO item = customerProductList.get(i);
            // Search text joins code, description and size description, dropping the size when it
            // is star or nothing; for example, typing abc matches ABC123 Towel L.
            String itemText = item.getProductDTO().getProductCode() + " "+ item.getProductDTO().getProductDescription() + " "+ (item.getSizeDTO().isSizeStarOrNothing() ? "" :item.getSizeDTO().getSizeDescription()) ;
            // Perform filtering and show results
            if(itemText.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                filteredList.add(item);
            }
        }

        // Set View data
        recycleView.setLayoutManager(new LinearLayoutManager(this));
        recycleViewAdapter = new ContractProductsAdapter(getApplicationContext(), filteredList, currentCustomer);
        recycleView.setAdapter(recycleViewAdapter);

        // Set real-time changes
        runOnUiThread(() ->
                recycleViewAdapter.notifyDataSetChanged());
        // The first match becomes the selected product and current contract product; an empty
        // result keeps the previous selection.
        if(!filteredList.isEmpty()){
            selectedCustomerProductDTO = filteredList.get(0);
            RouteAssistantApp.setCurrentContractProduct(selectedCustomerProductDTO.getId());
        }
    }

    /**
     * Answering No leaves the long-pressed product selected and changes no data.
     */
    @Override
    public void actionNo() {}

}
