/*
 * Binds contract products to RecyclerView rows, showing each product's min info and a "billing,
 * delivery" method line. Both list fields take the same list from the constructor. Rows and the
 * count come from one field, and getItem reads the other, returning null for a position past the
 * end.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.beans.DeliveryScreenDefinitionEnum;
import abs.ra.dao.RSContractProdDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * <p>Adapter class for new contract products list view</p>
 * @see RecyclerView.Adapter
 */
public class NewProductsAdapter extends RecyclerView.Adapter<NewProductsAdapter.ViewHolder> {
    //List that holds the contract products
    private List<RSContractProdDTO> newProductList;

    /**
     * <p>Class that instantiates the views</p>
     * @see RecyclerView.ViewHolder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txtRSProdCodeDesc;
        private TextView txtDeliveryBillingMethod;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            // Both views are looked up in each inflated list_newproducts row.
            txtRSProdCodeDesc = (TextView) itemLayoutView.findViewById(R.id.txtRSProdCodeDesc);
            txtDeliveryBillingMethod = (TextView) itemLayoutView.findViewById(R.id.txtDeliveryBillingMethod );
        }
    }

    //Temporary list for functionally for search purpose
    public List<RSContractProdDTO> temporarylist;

    public NewProductsAdapter(Context parent,Activity mainActivity, List<RSContractProdDTO> list) {
        this.newProductList = list;
        temporarylist=list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView;
        itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_newproducts, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final RSContractProdDTO newProduct = newProductList.get(position);

        viewHolder.txtRSProdCodeDesc.setText(newProduct.getContractProductMinInfo());
        // The billing text depends on both the billing screen id and the inventory billing type.
        viewHolder.txtDeliveryBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(newProduct.getBillingScreenId(), newProduct.getInventoryBillingType()) + ", " + DeliveryScreenDefinitionEnum.getDescription(newProduct.getDeliveryScreenId()));
    }

    public RSContractProdDTO getItem(int index){

        RSContractProdDTO availabeproductDTO = null;

        // An index at or past the end returns null instead of throwing.
        if (temporarylist.size() > index)
        {
            availabeproductDTO = temporarylist.get(index);
        }

        return availabeproductDTO;
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if(newProductList != null)
            return newProductList.size();
        else
            return 0;
    }
}
