/*
 * Binds a wearer's inventory lines to list rows. getView reuses row views through a ViewHolder
 * kept in each row's tag and fills product, size and maximum inventory. It then shows a status
 * line only when the line has a pending transaction whose type maps to a text in
 * getTransactionText. A buyout mark appears only when the module is active and the customer
 * product is flagged, which means one database query per bound row.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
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
 * Lists the inventory lines of a wearer: product, size, maximum inventory, the pending
 * transaction of the line (if any) and the merchandise buyout mark.
 */
public class WearerInventoriesAdapter extends BaseAdapter {

	Context context;
	Resources res;
	LayoutInflater inflater;
	/**
	 * Shared by all rows and overwritten on each getView call, so it only refers to the row
	 * currently being bound.
	 */
	ViewHolder holder;

	List<WearerInventoryDTO> wearerInventoriesList;

	public WearerInventoriesAdapter(Context context, Activity activity, List<WearerInventoryDTO> wearerInventoriesList) {
		this.context = context;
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
		// A position past the end returns null instead of throwing; getView then returns the row
		// view without filling it.
		return wearerInventoriesList != null && wearerInventoriesList.size() > position ? wearerInventoriesList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		WearerInventoryDTO item = getItem(position);
		// Rows without an item report id 0.
		return item != null ? item.getId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_wearer_inventories, null);
			holder = new ViewHolder();
			holder.txtProduct = (TextView) convertView.findViewById(R.id.sc_txtWearerInvProduct);
			holder.txtSize = (TextView) convertView.findViewById(R.id.sc_txtWearerInvSize);
			holder.txtMaxInv = (TextView) convertView.findViewById(R.id.sc_txtWearerInvMaxInv);
			holder.txtStatus = (TextView) convertView.findViewById(R.id.sc_txtWearerInvStatus);
			holder.txtMBYO = (TextView) convertView.findViewById(R.id.sc_txtWearerInvMBYO);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		WearerInventoryDTO item = getItem(position);
		if (item == null) {
			return convertView;
		}

		holder.txtProduct.setText(item.getProductDTO() != null
				? item.getProductDTO().getProductCode() + " " + item.getProductDTO().getProductDescription() : "");
		holder.txtSize.setText(item.getSizeDTO() != null ? item.getSizeDTO().getSizeDescription() : "");
		// The maximum inventory is passed as the format argument of the short label string.
		holder.txtMaxInv.setText(res.getString(R.string.sc_maxInvShort, item.getMaxInv()));

		// Every optional view is reset first, since rows are recycled.
		String status = item.getTransaction() != null ? getTransactionText(item.getTransaction().getType()) : "";
		if (status.isEmpty()) {
			holder.txtStatus.setVisibility(View.GONE);
		} else {
			holder.txtStatus.setVisibility(View.VISIBLE);
			holder.txtStatus.setText(status);
			// Type 303 is shown in red and every other type with a text in blue, e.g. 302 appears
			// blue.
			holder.txtStatus.setTextColor(Utils.getColor(item.getTransaction().getType() == 303
					? R.color.textColorRed : R.color.textColorBlue));
		}

		// The module check comes first, so no database query runs when the module is off or the
		// line has no product.
		boolean isMBYO = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE") && item.getProductDTO() != null
				&& DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(item.getCustomerID(), item.getProductDTO().getId());
		if (isMBYO) {
			holder.txtMBYO.setVisibility(View.VISIBLE);
			holder.txtMBYO.setText(R.string.wearerProdMBYO);
			holder.txtMBYO.setTextColor(Utils.getColor(R.color.textColorRed));
		} else {
			holder.txtMBYO.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * The text of a pending inventory transaction, as the screen names it when cancelling;
	 * "" for types without one.
	 */
	private String getTransactionText(Integer type) {
		// A transaction without a type yields "", which hides the status view in getView.
		if (type == null) {
			return "";
		}
		switch (type) {
			case 302:
				return res.getString(R.string.txtAddWearerInvAddProduct);
			case 303:
				return res.getString(R.string.txtAddWearerInvQuitProduct);
			case 304:
				return res.getString(R.string.txtAddWearerInvExchangeProduct);
			case 305:
				return res.getString(R.string.txtAddWearerInvExchangeSize);
			case 306:
				return res.getString(R.string.txtAddWearerInvDecreaseInv);
			case 307:
				return res.getString(R.string.txtAddWearerInvIncreaseInv);
			case 312:
				return res.getString(R.string.txtAddWearerInvReplaceWIL);
			case 313:
				return res.getString(R.string.wearerProdBtnReplaceLoss);
			case 314:
				return res.getString(R.string.titleModifyWearerInventory);
			// Any type not listed, e.g. 308, yields "" and the status view stays hidden.
			default:
				return "";
		}
	}

	static class ViewHolder {
		TextView txtProduct;
		TextView txtSize;
		TextView txtMaxInv;
		TextView txtStatus;
		TextView txtMBYO;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
