/*
 * Edits an additional garment product on a contract. It shows the product's billing and finishing
 * details, lists rent-change rows the user can tick and accepts a replacement price, then writes
 * the result to the database. initViewAndData loads the contract product and customer and sets up
 * the delivery and insurance fields. onResume then calls refreshData, which rebuilds the change
 * rows each time. Ticked rows arrive through setChangesValue and are held in changesList, which
 * areAllFieldsFilled requires to be non-empty. createBillingTransaction reads that list and the
 * replacement field, creates or updates the customer product, and writes one billing transaction
 * per ticked row.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractProdChngDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.UIContractFactory;
import abs.ra.util.Utils;

import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class BM1GarmentsActivity extends BMGeneralActivity {

    private LinearLayout layoutBillingMethod, layoutFinishing, layoutChanges, layoutChangesRent, layoutReplacement;
    private TextView txtProductDesc, txtSurcharge, txtBillingMethod, txtFinishingMethod, txtOriginalReplacement;
    private EditText editReplacementAmount;

    /**
     * Change rows offered for this product. refreshData reloads them on every resume, and
     * getRsContractProdChngList exposes them.
     */
    private List<RSContractProdChngDTO> rsContractProdChngList;

    /**
     * Ticked change rows keyed by their getChanges() value, so two rows with the same value keep
     * only the last one ticked. A key of -1 marks a row that alters the customer product's own
     * rent instead of adding a change record.
     */
    private SparseArray<RSContractProdChngDTO> changesList = new SparseArray<RSContractProdChngDTO>();

    private CustomerDTO currentCustomer;

    @Override
    protected void initListeners() {
        editReplacementAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double dReplacementAmount = Utils.getDouble(editReplacementAmount.getText().toString());
                // The struck-through original price shows only when the typed amount differs from
                // the contract's replacement price, or when the contract has none and the amount
                // is above zero. For example, with a contract price of 12.50, typing 10 shows it
                // and typing 12.5 hides it.
                txtOriginalReplacement.setVisibility((currentContractProd.getReplacementPrice() != null && (dReplacementAmount != currentContractProd.getReplacementPrice())) || (currentContractProd.getReplacementPrice() == null && dReplacementAmount > 0) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        initInsuranceListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the change rows are rebuilt and the replacement field is reset
        // to the contract's price each time.
        refreshData();
    }

    @Override
    protected void initViewAndData() {
        //controls
        layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
        layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);
        layoutChanges = (LinearLayout) findViewById(R.id.layoutChanges);
        layoutChangesRent = (LinearLayout) findViewById(R.id.layoutChangesRent);
        layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);
        txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
        txtSurcharge = (TextView) findViewById(R.id.txtSurcharge);
        txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
        txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);


        editReplacementAmount = (EditText) findViewById(R.id.editReplacementAmount);
        txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);

        //data source
        currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
        // refreshData and showRequiredFields both dereference the customer, so it must be loaded
        // here.
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        // The delivery screen is picked by the contract product's delivery screen id. Refresh and
        // visibility work are delegated to it, and areAllFieldsFilled requires its fields.
        setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId()));
        initInsuranceFields();


        initAndPopulateGainReason();
    }

    private void refreshData() {
        showRequiredFields();

        // An id of -1 means no customer product exists yet, so every contract product change is
        // offered. Otherwise only the changes still remaining for that customer product are
        // offered, filtered by whether the customer allows non-contract products.
        if (RouteAssistantApp.getCurrentCustomerProductId() == -1) {
            rsContractProdChngList = DatabaseHelper.getInstance().getContractProdChngDBManager().getContractProductChanges();
        } else {
            // createBillingTransaction later updates this loaded object for an existing product.
            customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr().queryForId(RouteAssistantApp.getCurrentCustomerProductId());
            rsContractProdChngList = DatabaseHelper.getInstance().getContractProdChngDBManager().getRemainingContractProdChng(customerProductDTO, currentCustomer.isAllowNonContractProducts());
        }

        txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));
        // A description of "-" means no finishing method, so the finishing row is left at its
        // layout default.
        if (!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())) {
            layoutFinishing.setVisibility(View.VISIBLE);
            txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
        }


        //create rows in changes for rent layout
        if (layoutChangesRent.getChildCount() > 0)
            layoutChangesRent.removeAllViews();

        // Rows are cleared above because this runs on every resume. With no changes, a single row
        // is added with a null change and the true flag in place of the list rows.
        if (rsContractProdChngList.size() == 0) {
            View view = UIContractFactory.createNewRentLine(this, null, currentContractProd, true);
            layoutChangesRent.addView(view);
        }
        for (RSContractProdChngDTO rsContractProdChngDTO : rsContractProdChngList) {
            View view = UIContractFactory.createNewRentLine(this, rsContractProdChngDTO, currentContractProd, false);
            layoutChangesRent.addView(view);
        }

        refreshInsuranceFieldsData();

        // insurance fields of an existing customer product with a plpc id stay read-only
        if (RouteAssistantApp.getCurrentCustomerProductId() != -1 && customerProductDTO != null) {
            if (customerProductDTO.getPlpc_id() != -1) {
                disableInsuranceFieldsData();
            }
        }

        //editReplacementAmount
        txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // The editable amount and the struck-through original both start at the contract's
        // replacement price, or 0 when there is none, formatted to the app's price decimals.
        editReplacementAmount.setText(Utils.formatDouble(currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalReplacement.setText("$ " + Utils.formatDouble(currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
        // Only a contract marked as billing-editable lets the user change the replacement price.
        editReplacementAmount.setEnabled(currentContractProd.getContractDTO().isBillingEditable());


        deliveryFullProcessing.refreshData();
    }

    private void disableInsuranceFieldsData() {
        editMMP.setEnabled(false);
        editGSP.setEnabled(false);
        editGMP.setEnabled(false);
        editGLP.setEnabled(false);
        editGRP.setEnabled(false);
        editImageCareIns.setEnabled(false);
    }


    private void showRequiredFields() {
        layoutBillingMethod.setVisibility(View.VISIBLE);
        layoutChanges.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);
        // The surcharge label shows only when both the customer and the contract product are in a
        // size billing group. If either is not, it is GONE.
        txtSurcharge.setVisibility((!currentCustomer.isSizeBillingGroup() || !currentContractProd.isSizeBillingGroup()) ? View.GONE : View.VISIBLE);
        showAndPopulateInsuranceFields();
        deliveryFullProcessing.showRequiredFields();
    }

    /**
     * Everything below runs in one database transaction. Any exception rolls back all the writes
     * and is logged and rethrown, so the caller learns that the save failed.
     */
    @Override
    protected void createBillingTransaction() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource()
                    , new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    // With no customer product yet, createCustomerProduct makes the one the loop
                    // below attaches changes to. Otherwise only the replacement price of the
                    // product loaded in refreshData is updated.
                    if (RouteAssistantApp.getCurrentCustomerProductId() == -1) {
                        createCustomerProduct();
                    } else {
                        //replacement price
                        customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));

                        DatabaseHelper.getInstance().getCustProdDBMgr().update(customerProductDTO);
                    }

                    // SparseArray keyAt walks keys in ascending order, so transactions are written
                    // in order of their change value.
                    for (int i = 0; i < changesList.size(); i++) {
                        TransactionDTO newTransaction = createNewBillingTransaction();

                        RSContractProdChngDTO rsContractProdChngDTO = changesList.get(changesList.keyAt(i));
                        // A change value of -1 sets the customer product's own rent price instead
                        // of creating a change record, and leaves long4 unset.
                        if (rsContractProdChngDTO.getChanges() != -1) {
                            createCustomerProdChng(rsContractProdChngDTO);
                            // long4 records which change value this transaction is for.
                            newTransaction.setLong4((long) rsContractProdChngDTO.getChanges());
                        } else {
                            //change customer product rent
                            customerProductDTO.setRentPrice(rsContractProdChngDTO.getNewRentPrice() != null ? rsContractProdChngDTO.getNewRentPrice() : rsContractProdChngDTO.getRentPrice());
                            DatabaseHelper.getInstance().getCustProdDBMgr().update(customerProductDTO);
                        }

                        //rent price
                        newTransaction.setDouble1(rsContractProdChngDTO.getRentPrice());
                        // double1 holds the row's original rent and double2 the new rent, falling
                        // back to the original when none was entered. For example, rent 5.00 with
                        // no new price stores 5.00 in both.
                        newTransaction.setDouble2(rsContractProdChngDTO.getNewRentPrice() != null ? rsContractProdChngDTO.getNewRentPrice() : rsContractProdChngDTO.getRentPrice());
                        //replacement price
                        newTransaction.setDouble3(currentContractProd.getReplacementPrice());
                        // double3 is the contract's replacement price and double4 the one saved on
                        // the customer product earlier in this transaction.
                        newTransaction.setDouble4(customerProductDTO.getReplacementPrice());
                        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(newTransaction);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void createCustomerProduct() {
        createCustomerProductObjectWithMinData();
        customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));

        DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
    }


    /**
     * create a new customer product change in DB
     */
    private void createCustomerProdChng(RSContractProdChngDTO rsContractProdChngDTO) {
        CustomerProdChngDTO customerProdChngDTO = new CustomerProdChngDTO();
        customerProdChngDTO.setCustomerProduct(customerProductDTO);
        customerProdChngDTO.setChanges(rsContractProdChngDTO.getChanges());
        // The stored rent is the new rent when one was entered and differs from the original,
        // otherwise the original. For example, original 4.00 with new 4.50 stores 4.50, and new
        // 4.00 stores 4.00. getRentPrice must be non-null whenever a new rent is set, since it is
        // unboxed for the comparison.
        customerProdChngDTO.setRentPrice(rsContractProdChngDTO.getNewRentPrice() != null && rsContractProdChngDTO.getNewRentPrice().doubleValue() != rsContractProdChngDTO.getRentPrice().doubleValue() ? rsContractProdChngDTO.getNewRentPrice() : rsContractProdChngDTO.getRentPrice());
        DatabaseHelper.getInstance().getCustomerProdChngDBManager().create(customerProdChngDTO);
    }


    @Override
    protected boolean areAllFieldsFilled() {
        if (deliveryFullProcessing.areAllFieldsFilled()) {
            // Saving needs the delivery fields filled and at least one ticked change.
            if (changesList != null && changesList.size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called with a row's tick state. Unticking removes the entry by change value; ticking adds or
     * replaces the entry for that value.
     */
    public void setChangesValue(boolean bChecked, RSContractProdChngDTO rsContractProdChngDTO) {
        if (!bChecked)
            changesList.remove(rsContractProdChngDTO.getChanges());
        else
            changesList.put(rsContractProdChngDTO.getChanges(), rsContractProdChngDTO);
    }

    public List<RSContractProdChngDTO> getRsContractProdChngList() {
        return rsContractProdChngList;
    }
}
