/*
 * Runs the screen for adding or editing one customer product's delivery setup and hands most field
 * handling to a helper. The intent's isAddMode flag decides whether the add-mode or the edit-mode
 * processor is built. onCreate loads the current customer product and consumption-point product
 * from the ids held by RouteAssistantApp and builds exactly one helper, leaving the other null;
 * later methods tell the modes apart by that null check. onResume refreshes the visible fields
 * through the helper. The options menu saves the product, or in edit mode quits it after a yes/no
 * dialog, and then closes the screen with super.onBackPressed.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/***
 * ContractProductsDeliveryActivity.java
 * Activity used to add or edit a Customer Product and it's inventory items for given Delivery Screen for
 * the current Customer.
 */
public class ContractProductsDeliveryActivity extends Activity implements
        QuestionYesNoDialog.QuestionYesNoDialogListener {

    /**
     * Set in onCreate and read by every menu action to choose the add or edit path.
     */
    private boolean isAddMode;
    /**
     * Stays 0 when the intent carries no billingScreenFrequency extra; it is passed unchanged to
     * whichever helper is built.
     */
    private int billingScreenFrequency;

    /**
     * Loaded in initViewAndData; every later method reads it without a null check.
     */
    protected CustomerProductDTO currentCustomerProduct;
    protected ConsumpPointProdDTO consumpPointProdDTO;

    protected TextView txtProductDesc;
    private LinearLayout layoutCirculatingInvDel;
    private LinearLayout layoutBillingQtyDel;

    /**
     * Only one of these two fields is assigned, depending on isAddMode.
     */
    protected DeliveryFullProcessingAddMode deliveryFullProcessingAddMode;
    protected DeliveryFullProcessingEditMode deliveryFullProcessingEditMode;


    /***
     * onCreate() needed to receive information from the intent previous activity, and make proper initialisation
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_products_delivery);


        // Is this AddProduct (true) or EditProduct (false) ?
        isAddMode = getIntent().getExtras().getBoolean("isAddMode");
        if(getIntent().hasExtra("billingScreenFrequency")){
            billingScreenFrequency = getIntent().getExtras().getInt("billingScreenFrequency");

        }
        // Must run before onResume, because refreshData uses the views and the helper set up here.
        this.initViewAndData();
    }

    /***
     * The onResume() method is called after onCreate(). It is important to use onResume() to ensure
     * that the data that is displayed is always relevant, even when the activity is reactivated
     * */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the foreground, so the fields are refreshed after
        // every return and not only on first display.
        refreshData();
    }

    /***
     * Method used to create the top menu, using a XML resource layout for options display
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_billing_delivery_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /***
     * Method invoked when an item from the menu was selected.
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Quitting applies only to an existing product; in add mode the selection is consumed
            // and nothing happens.
            case R.id.action_deleteProduct:
                if (!isAddMode) {
                    askReturnAllInventoryOnQuit();

                }
                return true;
            case R.id.action_saveProduct:
                // Clearing focus first lets the text watchers take the last typed value before it
                // is saved.
                clearFocusOnTextFields();
                if (isAddMode) {
                    // A non-zero noOfMaxExceeded blocks the save and keeps the user on the screen;
                    // otherwise the helper writes its record and the screen closes.
                    if (deliveryFullProcessingAddMode.noOfMaxExceeded == 0) {
                        deliveryFullProcessingAddMode.addNewConsumptionPointProduct();
                        super.onBackPressed();
                    }
                } else {
                    if (deliveryFullProcessingEditMode.noOfMaxExceeded == 0) {
                        deliveryFullProcessingEditMode.addNewModifyTransaction();
                        super.onBackPressed();
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /***
     * When the product is quit, show a dialog asking the user if he wants to return all the inventory or he wants
     * to keep the items added
     *
     */
    private void askReturnAllInventoryOnQuit() {

        FragmentManager fragmentManager = this.getFragmentManager();
        QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
        questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        Bundle args = new Bundle();
        //capitalize text
        String txtmessage = getResources().getString(R.string.textWearerStatusQuit);
        // Builds the dialog title; for example, a label "aBC" becomes "Abc", followed by a space
        // and the product description. An empty label would make substring(0, 1) throw.
        txtmessage = txtmessage.substring(0, 1).toUpperCase() + txtmessage.substring(1).toLowerCase() + " " + currentCustomerProduct.getCustomerProductMinDesc();
        args.putString("PARAM_TITLE", txtmessage);
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.titleReturnAllInventoryOnQuit));
        questionYesNoDialog.setArguments(args);
        // The message string also serves as the fragment tag.
        questionYesNoDialog.show(fragmentManager,
                getResources().getString(R.string.titleReturnAllInventoryOnQuit));
    }

    /***
     * interface implementation to wait for an action. Yes = there is method called and the BACK button is simulated
     */
    @Override
    public void actionYes() {
        // Both answers quit the product. The flag tells the helper whether all inventory is
        // returned, and the screen then closes.
        deliveryFullProcessingEditMode.quitDeliveryConsPointProduct(true);
        super.onBackPressed();
    }


    /***
     * interface implementation to wait for an action. No = there is method called and the BACK button is simulated
     */
    @Override
    public void actionNo() {
        // Quits while keeping the items already added, then closes the screen.
        deliveryFullProcessingEditMode.quitDeliveryConsPointProduct(false);
        super.onBackPressed();
    }



    /***
     * Called whenever we call invalidateOptionsMenu() Enable or disable the save and delete product options
     * depending on the filled fields, the modules and existing transactions
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem addProduct = menu.findItem(R.id.action_saveProduct);
        MenuItem deleteProduct = menu.findItem(R.id.action_deleteProduct);

        // Disabled items get their icon's alpha set to 70 out of 255. mutate() gives the icon its
        // own state, so other users of the same drawable stay opaque.
        if (areAllFieldsFilled()) {
            addProduct.setEnabled(true);
            // Setting a fresh check icon restores full opacity after an earlier dimmed pass, since
            // this method runs again on every invalidateOptionsMenu.
            addProduct.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.check256));
        } else {
            addProduct.setEnabled(false);
            Drawable icon = addProduct.getIcon();
            icon.mutate().setAlpha(70);
            addProduct.setIcon(icon);
        }

        // Without this module the delete item is hidden in both modes.
        if (!RouteAssistantApp.hasModule("PDAALLOWQUITCONTRACT")) {
            deleteProduct.setVisible(false);
        }

        // In add mode the short-circuit skips the transaction query, so consumpPointProdDTO is not
        // read there. In edit mode, any existing transaction for the consumption-point product
        // disables delete.
        if (isAddMode || DatabaseHelper.getInstance()
                .getTransactionDBManager()
                .getTransactionForConsPointProduct(consumpPointProdDTO.getId()) != null) {
            deleteProduct.setEnabled(false);
            Drawable icon = deleteProduct.getIcon();
            icon.mutate().setAlpha(70);
            deleteProduct.setIcon(icon);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /***
     * Method used to initialise visual elements obtained from activity_contract_products_delivery.xml
     */
    public void initViewAndData() {
        txtProductDesc = findViewById(R.id.txtProductDesc);
        layoutCirculatingInvDel = findViewById(R.id.layoutCirculatingInvDel);
        layoutBillingQtyDel = findViewById(R.id.layoutBillingQtyDel);

        // Both records are fetched by ids read from RouteAssistantApp, not from the intent extras.
        currentCustomerProduct = (DatabaseHelper.getInstance().getCustProdDBMgr())
                .queryForId(RouteAssistantApp.getCurrentCustomerProductId());
        consumpPointProdDTO = DatabaseHelper.getInstance()
                .getConsumpPointProdDBManager()
                .queryForId(RouteAssistantApp.getCurrentConsumpPointProductId());

        if (isAddMode) {
            // The delivery screen id is narrowed to int for the helper, and the helper's views and
            // data are set up before its listeners are attached.
            deliveryFullProcessingAddMode = new DeliveryFullProcessingAddMode(this, (int)currentCustomerProduct.getDeliveryScreenId(), billingScreenFrequency);
            deliveryFullProcessingAddMode.initViewAndData();
            deliveryFullProcessingAddMode.initListeners();

        } else {
            deliveryFullProcessingEditMode = new DeliveryFullProcessingEditMode(this, (int)currentCustomerProduct.getDeliveryScreenId(), billingScreenFrequency);
            deliveryFullProcessingEditMode.initViewAndData();
            deliveryFullProcessingEditMode.initListeners();
        }
    }

    /***
     * Initiate data on the screen and some fields that should be displayed depending on some situations.
     */
    private void refreshData() {
        //Ensure the correct Fields are shown (or hidden)
        showRequiredFields();

        //Set the product description at the top of the screen
        txtProductDesc.setText(currentCustomerProduct.getCustomerProductMinDesc());

        if (isAddMode) {
            deliveryFullProcessingAddMode.refreshData();
        } else {
            deliveryFullProcessingEditMode.refreshData();
        }
    }

    /***
     * Ensure the correct Fields are shown (or hidden)
     */
    private void showRequiredFields() {
        // Circulating inventory is always shown. Billing quantity is made visible only for the
        // four billing screens listed and is otherwise left at its layout setting.
        layoutCirculatingInvDel.setVisibility(View.VISIBLE);

        if (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1F.getScreenId()
                || currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1M.getScreenId()
                || currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1D.getScreenId()
                || currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
            layoutBillingQtyDel.setVisibility(View.VISIBLE);
        }

        // The active helper then shows or hides its own fields.
        if (isAddMode) {
            deliveryFullProcessingAddMode.showRequiredFields();
        } else {
            deliveryFullProcessingEditMode.showRequiredFields();
        }
    }

    /**
     * Check is all cards are filled if there is no min to comply aspect
     * @return
     */
    protected boolean areAllFieldsFilled() {
        //Always true in edit mode
        return  getDeliveryFullProcessingAddMode() != null && getDeliveryFullProcessingAddMode().areAllFieldsFilled() ||
                getDeliveryFullProcessingEditMode() != null;
    }


    /**
     * Get the focus out of text field so the textwatcher pick up new value without pressing save
     */
    protected void clearFocusOnTextFields() {
        // Add mode is checked first; since only one helper exists, at most one branch runs.
        if (getDeliveryFullProcessingAddMode() != null) {
            getDeliveryFullProcessingAddMode().clearFocusOnTextFields();
        } else if (getDeliveryFullProcessingEditMode() != null) {
            getDeliveryFullProcessingEditMode().clearFocusOnTextFields();
        }
    }


    /**
     * Returns null in edit mode, as the edit-mode getter does in add mode.
     */
    public DeliveryFullProcessingAddMode getDeliveryFullProcessingAddMode() {
        return deliveryFullProcessingAddMode;
    }

    public DeliveryFullProcessingEditMode getDeliveryFullProcessingEditMode() {
        return deliveryFullProcessingEditMode;
    }
}
