/*
 * Adapts a list of contract DTOs to a RecyclerView, inflating one row layout per item and showing
 * each item's description. The list is held by reference, so callers change rows by editing or
 * replacing that list and then notifying the adapter. Item ids come from each DTO's id.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.dao.RSContractDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ProductListsAdapter extends RecyclerView.Adapter<ProductListsAdapter.ViewHolder> {

	/**
	 * The caller's list itself, not a copy; may be null, in which case the adapter reports no
	 * rows.
	 */
	public List<RSContractDTO> temporarylist;

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_product_lists, parent, false);
		return new ViewHolder(itemView);
	}
	
	static class ViewHolder extends RecyclerView.ViewHolder {
		TextView productListDescription;

		public ViewHolder( View view) {
			super(view);
			productListDescription = (TextView) view.findViewById(R.id.txtProductListDescription);
		}
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// A null entry in the list leaves the recycled row showing whatever text it last held.
		RSContractDTO rsContractDTO = temporarylist.get(position);

		if(rsContractDTO != null){
			holder.productListDescription.setText(rsContractDTO.getDescription());
		}
	}


	/**
	 * Only the list is kept; the context and activity arguments are not stored.
	 */
	public ProductListsAdapter(Context context, Activity activity, List<RSContractDTO> productListDescriptions) {
		super();
		this.temporarylist = productListDescriptions;
	}


	public RSContractDTO getItem(int position) {
		// Positions at or past the end give null instead of throwing, e.g. position 3 on a 3-item
		// list returns null.
		return this.temporarylist.size() > position ? this.temporarylist.get(position) : null;
	}


	@Override
	public long getItemId(int position) {
		RSContractDTO rSContractDTO = getItem(position);
		// Falls back to 0 when there is no item at the position.
		return rSContractDTO != null ? rSContractDTO.getId() : 0;
	}

	@Override
	public int getItemCount() {
		return this.temporarylist != null ? temporarylist.size() : 0;
	}
}
