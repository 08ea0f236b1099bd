/*
 * Shows the return items of one wearer in a ListView, one row for each ReturnItemsData. getView
 * reuses each row view through the holder kept in its tag. It loads the wearer inventory by the
 * row's id to get the product and the size. It then shows either the pieces to return or the loss
 * charge amount, depending on a flag fixed when the adapter is built. Last, it colours that column
 * by the row's loss status.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReturnItemsData;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the return items of one wearer, one row per wearer inventory: product, size and the
 * pieces to return or their loss charge, coloured by loss status as the stop list does.
 */
public class ReturnWearerItemsAdapter extends BaseAdapter {

	static class ViewHolder {
		TextView txtProduct;
		TextView txtSize;
		TextView txtQuantityAmount;
	}

	/**
	 * Set once in the constructor, so every row shows the same kind of value: whole pieces when
	 * true, a formatted loss charge amount when false.
	 */
	private boolean isPiecesShown;
	private List<ReturnItemsData> returnItemsDataList;
	private LayoutInflater inflater;

	public ReturnWearerItemsAdapter(Context context, Activity activity, List<ReturnItemsData> returnItemsDataList,
			boolean isPiecesShown) {
		this.returnItemsDataList = returnItemsDataList;
		this.isPiecesShown = isPiecesShown;
		// Only the activity is used to get the inflater that every getView call uses.
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return returnItemsDataList != null ? returnItemsDataList.size() : 0;
	}

	@Override
	public ReturnItemsData getItem(int position) {
		// A position at or past the end gives null, and getItemId and getView check for that
		// instead of failing.
		return returnItemsDataList.size() > position ? returnItemsDataList.get(position) : null;
	}

	/**
	 * Rows stand for wearer inventories; 0 for positions out of range.
	 */
	@Override
	public long getItemId(int position) {
		ReturnItemsData item = getItem(position);
		return item != null ? item.getWearerInventoryDTO_id() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row finds its three text views once and stores them in its tag, so a recycled row
		// skips the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_return_wearer_items, null);
			holder = new ViewHolder();
			holder.txtProduct = (TextView) convertView.findViewById(R.id.sc_txtReturnWearerItemProduct);
			holder.txtSize = (TextView) convertView.findViewById(R.id.sc_txtReturnWearerItemSize);
			holder.txtQuantityAmount = (TextView) convertView.findViewById(R.id.sc_txtReturnWearerItemQtyAmount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ReturnItemsData info = getItem(position);
		if (info == null) {
			return convertView;
		}

		// The row carries only the wearer inventory id; product and size come from that line.
		WearerInventoryDTO wearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
				.queryForId(info.getWearerInventoryDTO_id());
		// Product and size stay empty when the inventory line, its product or its size is missing,
		// so a recycled row never keeps another row's text.
		String product = "";
		String size = "";
		if (wearerInventory != null) {
			if (wearerInventory.getProductDTO() != null) {
				product = wearerInventory.getProductDTO().getProductCode() + " " + wearerInventory.getProductDTO().getProductDescription();
			}
			if (wearerInventory.getSizeDTO() != null) {
				size = wearerInventory.getSizeDTO().getSizeDescription();
			}
		}
		holder.txtProduct.setText(product);
		holder.txtSize.setText(size);

		if (isPiecesShown) {
			holder.txtQuantityAmount.setText(String.valueOf(info.getQtyToBeReturned()));
		} else {
			// The amount uses the app's number of amount decimals, so with 2 decimals a charge of
			// 12.5 shows as formatted to two places.
			holder.txtQuantityAmount.setText(Utils.formatDouble(info.computeAmountBasedOnLossChargeInventoryType(),
					RouteAssistantApp.getNoOfAmountDecimals()));
		}

		// loss status 1, 2, 3 map to green, orange, red
		int colorId = R.color.textColorBlack;
		// Min and max must both equal the same status. A mixed row, for example min 1 and max 3,
		// stays black.
		if (info.getMinLossStatus() == 1 && info.getMaxLossStatus() == 1) {
			colorId = R.color.textColorGreen;
		} else if (info.getMinLossStatus() == 2 && info.getMaxLossStatus() == 2) {
			colorId = R.color.textColorOrange;
		} else if (info.getMinLossStatus() == 3 && info.getMaxLossStatus() == 3) {
			colorId = R.color.textColorRed;
		}
		holder.txtQuantityAmount.setTextColor(Utils.getColor(colorId));

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
