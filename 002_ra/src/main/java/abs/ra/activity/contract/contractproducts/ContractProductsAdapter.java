/*
 * Binds a list of customer products to RecyclerView rows. Each row shows the product's
 * description, a status label, a finishing-method and delivery-frequency caption, its circulating
 * inventory total and a chosen price. Every bind runs several database lookups through the
 * DatabaseHelper singleton, so a row reflects the database as it is when the row is bound. The
 * list passed to the constructor supplies both the row count and the bound data, and getItem maps
 * a position back to its product.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ContractProductsAdapter extends RecyclerView.Adapter<ContractProductsAdapter.ViewHolder> {

    private Resources res;

    /**
     * Supplies both getItemCount and onBindViewHolder; a null list yields zero rows.
     */
    private List<CustomerProductDTO> contractProductList;
    /**
     * Holds the same list reference as contractProductList, so getItem reads exactly the rows
     * being shown.
     */
    private List<CustomerProductDTO> temporaryList;
    /**
     * Passed to the delivery-frequency query so that only this customer's frequencies for the
     * product are returned.
     */
    private CustomerDTO currentCustomer;

    public ContractProductsAdapter(Context ctx, List<CustomerProductDTO> contractProductList, CustomerDTO currentCustomer) {
        this.contractProductList = contractProductList;
        this.currentCustomer = currentCustomer;
        this.temporaryList = contractProductList;
        // Resources are taken once from the constructor context so that string lookups during
        // binding need no context.
        res = ctx.getResources();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup vg, int i) {
        Context ctx = vg.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);

        // Passing false leaves attaching the row to the RecyclerView.
        View itemView = inflater.inflate(R.layout.list_contractproducts, vg, false);
        ViewHolder holder = new ViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        holder.itemView.setLongClickable(true);
        CustomerProductDTO contractProduct = contractProductList.get(i);
        holder.txtCustomerProdCodeDescr.setText(contractProduct.getCustomerProductMinDesc());
        // The status is set before, and independently of, the caption and price logic below.
        setStatus(holder, contractProduct);

        // The caption starts empty. When the finishing code is "-" it is skipped, so the caption
        // then begins with the space added below.
        StringBuilder weekly = new StringBuilder("");
        String priceWeekly = "0.00";
        if (!"-".equals(contractProduct.getFinMethodDTO().getFinishingMethodCode())) {
            weekly.append(contractProduct.getFinMethodDTO().getFinishingMethodCode());
        }
        CustomerProdDelFDTO delFreq = DatabaseHelper
                .getInstance()
                .getCustomerProdDelFDBManager()
                .queryForId(contractProduct.getDeliveryFrequencyId());
        if (delFreq != null) {
            // A frequency of 1 omits the number, giving just the weekly text, while a frequency of
            // 2 gives "2" followed by that text.
            weekly.append(" ").append(delFreq.getDeliveryFrequency() == 1 ? "" : delFreq.getDeliveryFrequency()).append(res.getString(R.string.txtWeekly));
            // This is the fallback price if none of the later sources applies; without a frequency
            // record it stays "0.00".
            priceWeekly = Utils.formatDouble(delFreq.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals());
        }

        holder.txtWeekly.setText(weekly.toString());
        // Totals circulating inventory for this product id with both boolean arguments false.
        holder.txtContractProductCirc.setText(String.valueOf(DatabaseHelper
                .getInstance()
                .getConsumpPointProdDBManager()
                .getSumOfCircInventoryQty(contractProduct.getId(), false, false)));
        List<CustomerProdDelFDTO> contractProdDelFreqs = DatabaseHelper
                .getInstance()
                .getCustomerProdDelFDBManager()
                .getCustomerProductDelFreqs(currentCustomer, contractProduct.getId());

        List<CustomerProdChngDTO> customerProdChanges = DatabaseHelper
                .getInstance()
                .getCustomerProdChngDBManager()
                .getCustomerProductChanges(contractProduct.getId());
        // Price precedence: exactly one recorded change wins; otherwise the matching frequency of
        // this customer for the product; otherwise the first non-null, non-zero of rent, wash and sales
        // price. For example, with no changes, no frequencies, rent 0 and wash 3.5, the wash price
        // is shown, formatted to the app's number of price decimals.
        if (customerProdChanges.size() == 1) {
            priceWeekly = Utils.formatDouble(customerProdChanges.get(0).getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals());
        } else if (contractProdDelFreqs.indexOf(delFreq) >= 0) {
            // Picks the list entry equal to the frequency fetched above and shows its rent price.
            delFreq = contractProdDelFreqs.get(contractProdDelFreqs.indexOf(delFreq));
            priceWeekly = Utils.formatDouble(delFreq.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals());
        } else if (contractProduct.getRentPrice() != null && contractProduct.getRentPrice() != 0) {
            priceWeekly = Utils.formatDouble(contractProduct.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals());
        } else if (contractProduct.getWashPrice() != null && contractProduct.getWashPrice() != 0) {
            priceWeekly = Utils.formatDouble(contractProduct.getWashPrice(), RouteAssistantApp.getNoOfPriceDecimals());
        } else if(contractProduct.getSalesPrice() != null && contractProduct.getSalesPrice() != 0) {
            priceWeekly = Utils.formatDouble(contractProduct.getSalesPrice(), RouteAssistantApp.getNoOfPriceDecimals());
        }
        holder.txtContractProductPrice.setText(priceWeekly);

    }

    /**
     * Set the status of current product
     *
     * @param holder          which represent the row with the information of current product
     * @param contractProduct to get information about current product
     */
    private void setStatus(ViewHolder holder, CustomerProductDTO contractProduct) {
        // Clearing first matters because holders are reused, so a previous row's label would
        // otherwise stay.
        holder.txtCustomerProdStatus.setText("");
        // A product whose active date lies after today is labelled as a future increase in dark
        // blue.
        if (contractProduct.getDateActive() > ABSDateUtils.getLocalDateLong()) {
            holder.txtCustomerProdStatus.setText(res.getString(R.string.txtIncreaseInvFuture).toUpperCase());
            holder.txtCustomerProdStatus.setTextColor(Utils.getColor(R.color.textColorDarkBlue));
        }
        int transactionType = DatabaseHelper
                .getInstance()
                .getTransactionDBManager()
                .getTransactionTypeForCustomerProduct(contractProduct.getId());
        // transaction type codes for added, quit and updated customer products
        switch (transactionType) {
            // Each pair of codes shares one label and colour. A type outside these six leaves the
            // future-date label, or the empty text, in place.
            case 500:
            case 505:
                holder.txtCustomerProdStatus.setText(res.getString(R.string.textWearerStatusAdded));
                holder.txtCustomerProdStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
                break;
            case 501:
            case 506:
                holder.txtCustomerProdStatus.setText(res.getString(R.string.textWearerStatusQuit));
                holder.txtCustomerProdStatus.setTextColor(Utils.getColor(R.color.textColorRed));
                break;
            case 504:
            case 507:
                holder.txtCustomerProdStatus.setText(res.getString(R.string.textWearerStatusUpdated));
                holder.txtCustomerProdStatus.setTextColor(Utils.getColor(R.color.textColorBrown));
                break;
        }
    }

    /**
     * Return the item at the given position
     */
    public CustomerProductDTO getItem(int position) {
        // Returns null when position is at or beyond the list size.
        CustomerProductDTO dto = null;

        if (temporaryList.size() > position) {
            dto = temporaryList.get(position);
        }

        return dto;
    }

    @Override
    public int getItemCount() {
        return contractProductList != null ? contractProductList.size() : 0;
    }

    /**
     * Viewholder used by the adapter, it refers all the needed views
     */

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder, so binding does no view searches.
         */
        private TextView txtCustomerProdCodeDescr;
        private TextView txtCustomerProdStatus;
        private TextView txtWeekly;
        private TextView txtContractProductCirc;
        private TextView txtContractProductPrice;

        public ViewHolder(View itemView) {
            super(itemView);
            this.txtCustomerProdCodeDescr = itemView.findViewById(R.id.txtCustomerProdCodeDescr);
            this.txtCustomerProdStatus = itemView.findViewById(R.id.txtCustomerProdStatus);
            this.txtWeekly = itemView.findViewById(R.id.txtWeekly);
            this.txtContractProductCirc = itemView.findViewById(R.id.txtContractProductCirc);
            this.txtContractProductPrice = itemView.findViewById(R.id.txtContractProductPrice);
        }
    }
}
