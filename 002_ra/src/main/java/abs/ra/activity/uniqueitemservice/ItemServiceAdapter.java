/*
 * Binds unique item service rows in a RecyclerView. Each row shows the location, the id code or a
 * placeholder, the product description and a status. Product and status are looked up in the
 * database each time a row is bound. The service status text and colour replace the item status
 * when the service status is found.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.dao.StatusDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Binds the unique item services of the current customer to RecyclerView rows: location, id code
 * (a new item has none yet), product and the item's status, coloured as the details screen does.
 */
public class ItemServiceAdapter extends RecyclerView.Adapter<ItemServiceAdapter.ViewHolder> {

	/**
	 * Held by reference; a null list gives a count of zero.
	 */
	private List<UISItemDTO> itemsList;

	public ItemServiceAdapter(List<UISItemDTO> itemsList) {
		this.itemsList = itemsList;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
		View itemView = LayoutInflater.from(vg.getContext()).inflate(R.layout.list_item_services, vg, false);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		UISItemDTO item = itemsList.get(position);

		holder.txtLocation.setText(item.getLocation());
		// An item with no id code yet shows the placeholder string.
		holder.txtIdCode.setText(item.getIdCode() != null ? item.getIdCode()
				: holder.itemView.getContext().getString(R.string.sc_serviceNoIdCode));

		// Stays empty when the item has no product, so a recycled row does not keep an old
		// description.
		String productDescription = "";
		if (item.getProductDTO() != null) {
			productDescription = DatabaseHelper.getInstance().getProductDbMgr()
					.getProductDescriptionForProductID(item.getProductDTO().getId());
		}
		holder.txtProduct.setText(productDescription);

		// The service status wins over the item status when both are known.
		holder.txtStatus.setText("");
		// Status text and colour are reset first because views are recycled; a row with neither
		// status found shows no text in the default colour.
		holder.txtStatus.setTextColor(Utils.getColor(R.color.listTextLine2Color));
		// Both codes are looked up with the same type "US". The item status is set first, and a
		// found service status then overwrites it.
		StatusDTO itemStatus = DatabaseHelper.getInstance().getStatusDBManager().findStatusByCodeAndType(item.getStatusCode(), "US");
		if (itemStatus != null) {
			holder.txtStatus.setText(itemStatus.getStatusDescription());
		}
		StatusDTO serviceStatus = DatabaseHelper.getInstance().getStatusDBManager().findStatusByCodeAndType(item.getServiceStatusCode(), "US");
		if (serviceStatus != null) {
			holder.txtStatus.setText(serviceStatus.getStatusDescription());
			// Worked cases: service 20 or 23 gives orange. Service 22 gives green, and so does
			// item status 5 with any other found service code, for example 21. Service 21 with
			// item status 3 gives red.
			if ("20".equals(item.getServiceStatusCode()) || "23".equals(item.getServiceStatusCode())) {
				holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorOrange));
			} else if ("22".equals(item.getServiceStatusCode()) || "5".equals(item.getStatusCode())) {
				holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
			} else {
				holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorRed));
			}
		}
	}

	/**
	 * The item at the position, or null past the end.
	 */
	public UISItemDTO getItem(int position) {
		// Unlike onBindViewHolder, this checks for a null list and a position past the end.
		return itemsList != null && itemsList.size() > position ? itemsList.get(position) : null;
	}

	@Override
	public int getItemCount() {
		return itemsList != null ? itemsList.size() : 0;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		private TextView txtLocation;
		private TextView txtIdCode;
		private TextView txtProduct;
		private TextView txtStatus;

		public ViewHolder(View itemView) {
			super(itemView);
			txtLocation = itemView.findViewById(R.id.sc_txtItemServiceLocation);
			txtIdCode = itemView.findViewById(R.id.sc_txtItemServiceIdCode);
			txtProduct = itemView.findViewById(R.id.sc_txtItemServiceProduct);
			txtStatus = itemView.findViewById(R.id.sc_txtItemServiceStatus);
		}
	}
}
