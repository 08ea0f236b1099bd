/*
 * Shows one row per garment delivery product, with its name, size, scanned count, due count and a
 * completion tick. It keeps the caller's list reference, so rows follow changes the caller makes
 * after notifyDataSetChanged.
 */
package abs.ra.activity.deliveryscan;

import abs.ra.R;
import abs.ra.dao.GarmentDeliveryProduct;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Garment Delivery Scan Adapter
 * 
 */
public class GarmentDeliveryScanAdapter extends RecyclerView.Adapter<GarmentDeliveryScanAdapter.GarmentScanViewHolder> {


    /**
     * View holder of a garment delivery row
     */
    static class GarmentScanViewHolder extends RecyclerView.ViewHolder {

        /**
         * Row views are looked up once per holder so binding does not search the layout again.
         */
        private TextView txtGarmentName;
        private TextView txtGarmentSize;
        private TextView txtScanned;
        private TextView txtToDo;
        private ImageView ivTick;

        /**
         *
         * @param rowView view
         */
        GarmentScanViewHolder(View rowView) {
            super(rowView);
            txtGarmentName = rowView.findViewById(R.id.txtGarmentName);
            txtGarmentSize = rowView.findViewById(R.id.txtGarmentSize);
            txtScanned = rowView.findViewById(R.id.txtScanned);
            txtToDo = rowView.findViewById(R.id.txtToDo);
            ivTick = rowView.findViewById(R.id.ivTick);
        }
    }
    
    private List<GarmentDeliveryProduct> customerProductList;

    /**
     * Constructor
     * @param customerProductList customer product list
     */
    GarmentDeliveryScanAdapter(List<GarmentDeliveryProduct> customerProductList) {
        // Stores the reference without copying it.
        this.customerProductList = customerProductList;
    }


	@Override
	public GarmentScanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout parameters; false leaves it to the RecyclerView to attach the
        // row.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_garment_delivery, parent, false);

        return new GarmentScanViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(GarmentScanViewHolder holder, int position) {
        // Rows follow the list order, which is the sort order the caller applied.
        GarmentDeliveryProduct customerProduct = customerProductList.get(position);

        holder.txtGarmentName.setText(customerProduct.getGarmentName());
        holder.txtGarmentSize.setText(customerProduct.getGarmentSize());
        holder.txtScanned.setText(String.valueOf(customerProduct.getScannedQuantity()));
        // Counts are turned into strings because setText with an int would be read as a resource
        // ID.
        holder.txtToDo.setText(String.valueOf(customerProduct.getToBeDeliveredQuantity()));
        // The tick appears once every due item was scanned, for example 2 scanned against 2 due.
        holder.ivTick.setVisibility(customerProduct.getToBeDeliveredQuantity() - customerProduct.getScannedQuantity() <= 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount() {
		// A null list shows as empty instead of throwing.
		return customerProductList != null ? customerProductList.size() : 0;
	}

}
