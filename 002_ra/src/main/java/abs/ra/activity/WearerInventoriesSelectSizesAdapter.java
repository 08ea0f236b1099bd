/*
 * Each row stands for one WearerInventoryDTO at the same index of the list given to the
 * constructor. A null list counts as empty, and a position past its end gives no item and id 0.
 * getView reuses a row's ViewHolder through the view tag, so rows are recycled without new
 * lookups. The row shows the product line, the maximum inventory formatted by a string resource,
 * and either the size description or a red prompt.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the inventory lines of a new wearer while a size is chosen for each: product, maximum
 * inventory and the chosen size, or a red prompt while the line has none.
 */
public class WearerInventoriesSelectSizesAdapter extends BaseAdapter {

	Resources res;
	LayoutInflater inflater;
	/**
	 * Shared by all rows and reassigned on every getView call, so it only refers to the row being
	 * bound at that moment.
	 */
	ViewHolder holder;

	/**
	 * Kept as passed in, not copied, so changes the caller makes to this list are read on the next
	 * count or bind.
	 */
	List<WearerInventoryDTO> wearerInventoriesList;

	public WearerInventoriesSelectSizesAdapter(Context context, Activity activity, List<WearerInventoryDTO> wearerInventoriesList) {
		this.res = context.getResources();
		this.wearerInventoriesList = wearerInventoriesList;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return wearerInventoriesList != null ? wearerInventoriesList.size() : 0;
	}

	@Override
	public WearerInventoryDTO getItem(int position) {
		// A position at or past the end gives null rather than an exception; for example, position
		// 3 on a 3-item list returns null.
		return wearerInventoriesList != null && wearerInventoriesList.size() > position ? wearerInventoriesList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		WearerInventoryDTO item = getItem(position);
		return item != null ? item.getId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent; the tag set below is what later recycling relies on.
			convertView = inflater.inflate(R.layout.list_wearer_inventories_select_sizes, null);
			holder = new ViewHolder();
			holder.txtProduct = (TextView) convertView.findViewById(R.id.sc_txtSelectSizesProduct);
			holder.txtMaxInv = (TextView) convertView.findViewById(R.id.sc_txtSelectSizesMaxInv);
			holder.txtSize = (TextView) convertView.findViewById(R.id.sc_txtSelectSizesSize);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		WearerInventoryDTO item = getItem(position);
		// A recycled row keeps the texts of whatever item it showed before.
		if (item == null) {
			return convertView;
		}

		// A line without a product shows empty text instead of the previous row's product.
		holder.txtProduct.setText(item.getProductDTO() != null
				? item.getProductDTO().getProductCode() + " " + item.getProductDTO().getProductDescription() : "");
		holder.txtMaxInv.setText(res.getString(R.string.sc_maxInvShort, item.getMaxInv()));

		// Both branches set the colour because rows are recycled; without that, a red prompt
		// colour would carry over to a row that has a size.
		if (item.getSizeDTO() != null) {
			holder.txtSize.setText(item.getSizeDTO().getSizeDescription());
			holder.txtSize.setTextColor(Utils.getColor(R.color.listTextLine2Color));
		} else {
			holder.txtSize.setText(R.string.sc_selectSize);
			holder.txtSize.setTextColor(Utils.getColor(R.color.textColorRed));
		}

		return convertView;
	}

	static class ViewHolder {
		TextView txtProduct;
		TextView txtMaxInv;
		TextView txtSize;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
