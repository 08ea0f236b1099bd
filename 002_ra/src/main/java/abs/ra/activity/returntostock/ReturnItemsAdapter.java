/*
 * Binds per-wearer return items to list rows and filters them by a search string. The full list is
 * kept in returnItemsDataList, while rows are drawn from temporaryList, which the filter replaces
 * with its matches before telling the list to redraw. Each row shows the wearer details and,
 * depending on a flag fixed at construction, either the pieces to be returned or the loss-charge
 * amount, coloured by loss status. ReturnItemsActivity passes getItemId to setCurrentWearerID when
 * a row is tapped and drives the filter from its search field.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReturnItemsData;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ReturnItemsAdapter extends BaseAdapter implements Filterable {
	/**
	 * ListView holder Start
	 * 
	 */

	public static class ViewHolder {
		TextView txtWearerDetails;
		TextView txtQuantityAmount;
		TextView txtBankLocker;
		TextView txtWearerAdminNumber;

		public TextView getTxtWearerDetails() {
			return txtWearerDetails;
		}

		public TextView getTxtBankLocker() {
			return txtBankLocker;
		}

		public TextView getTxtQuantityAmount() {
			return txtQuantityAmount;
		}

	}

	/**
	 * ListView holder End
	 * 
	 */
	private boolean isPiecesShown;
	private List<ReturnItemsData> returnItemsDataList;
	/**
	 * Starts as the same list object as returnItemsDataList and is swapped for each filter result.
	 */
	private List<ReturnItemsData> temporaryList;
	private LayoutInflater inflater;
	private Resources res;
	/**
	 * Read once at construction from the RAWEARERSORTORDER configuration value; 2 shows the admin
	 * number on every row.
	 */
	private int raWearerSortOrder;

	/**
	 * Adapter constructor
	 * 
	 * 
	 * @param context
	 * @param activity
	 * @param returnItemsDataList
	 * @param isPiecesShown
	 */
	public ReturnItemsAdapter(Context context, Activity activity,
			List<ReturnItemsData> returnItemsDataList, boolean isPiecesShown) {
		this.returnItemsDataList = returnItemsDataList;
		this.temporaryList = returnItemsDataList;
		this.isPiecesShown = isPiecesShown;
		this.raWearerSortOrder = RouteAssistantApp.getIntegerConfigurationValue("RAWEARERSORTORDER");

		inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		res = context.getResources();

	}

	@Override
	public int getCount() {
		return (temporaryList != null) ? temporaryList.size() : 0;
	}

	@Override
	public ReturnItemsData getItem(int position) {
		return temporaryList.size() > position ? temporaryList.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		ReturnItemsData uinv = getItem(position);
		// Gives the row's wearer id, or 0 when the position is past the end.
		return uinv != null ? uinv.getWearerDTO_id() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_returnitems, null);
			holder = new ViewHolder();
			holder.txtWearerDetails = (TextView) convertView
					.findViewById(R.id.txtWearerDetailsRTS);
			holder.txtBankLocker = (TextView) convertView
					.findViewById(R.id.txtBankLockerRTS);
			holder.txtWearerAdminNumber = (TextView) convertView
					.findViewById(R.id.txtWearerAdminNumber);
			holder.txtQuantityAmount = (TextView) convertView
					.findViewById(R.id.txtQuantityAmountRTS);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ReturnItemsData info = temporaryList.get(position);
		if (info == null) {
			return convertView;
		}

		// With the RASHOWDEPARTMENT module, a department number such as 12 prefixes the details as
		// "12 - "; otherwise the prefix is empty.
		String departmentNumber = RouteAssistantApp.hasModule("RASHOWDEPARTMENT") ? info.getDepartmentNumber() + " - " : "";
		holder.txtWearerDetails.setText(res.getString(
				R.string.txtWearerDetailsReturnItems,
				departmentNumber,
				info.getWearerNumber(),
				info.getWearerName()));

		// hide the bank and locker by default
		holder.txtBankLocker.setVisibility(View.INVISIBLE);
		// hide the admin number by default
		holder.txtWearerAdminNumber.setVisibility(View.INVISIBLE);


		// show the bank and locker only if both are set
		if (!"".equals(info.getBank()) && !"".equals(info.getLocker())) {
			// Only runs when neither bank nor locker is an empty string; bank "B" and locker "4"
			// show the locker label followed by "B / 4". Both views were hidden just above, so a
			// recycled row never keeps the previous wearer's values.
			holder.txtBankLocker.setVisibility(View.VISIBLE);
			holder.txtBankLocker.setText(res.getString(R.string.locker) + " "
					+ info.getBank() + " / " + info.getLocker());
		}
		
		// Shown only for sort order 2; otherwise it stays hidden from the reset above.
		if (raWearerSortOrder == 2) {
			holder.txtWearerAdminNumber.setVisibility(View.VISIBLE);
			holder.txtWearerAdminNumber.setText(res.getString(R.string.lblWearerAdmin) + "# " + info.getAdminNumber());
		}

		// Pieces mode shows the integer quantity; amount mode formats the computed amount with the
		// app's configured number of decimals.
		if (isPiecesShown) {
			holder.txtQuantityAmount.setText(info.getQtyToBeReturned() + "");
		} else {
			holder.txtQuantityAmount.setText(Utils.formatDouble(info
					.computeAmountBasedOnLossChargeInventoryType(),
					RouteAssistantApp.getNoOfAmountDecimals()));
		}

		int minStatus = info.getMinLossStatus();
		int maxStatus = info.getMaxLossStatus();
		// Stays black unless the min and max loss status are equal to 1, 2 or 3; for example, min
		// 1 and max 3 stays black. The colour is always set, so recycled rows never keep an old
		// colour.
		int colorId = R.color.textColorBlack;

		// loss status 1, 2, 3 map to green, orange, red
		if (minStatus == 1
				&& maxStatus == 1) {
			colorId = R.color.textColorGreen;
		} else if (info.getMinLossStatus() == 2
				&& info.getMaxLossStatus() == 2) {
			colorId = R.color.textColorOrange;
		} else if (info.getMinLossStatus() == 3
				&& info.getMaxLossStatus() == 3) {
			colorId = R.color.textColorRed;
		}

		holder.txtQuantityAmount.setTextColor(Utils.getColor(colorId));

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// A new Filter is created on each call; under the Filter contract, performFiltering runs
		// off the UI thread and publishResults runs on it.
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Shows the matches, or the full list, then redraws the rows.
				temporaryList = (List<ReturnItemsData>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<ReturnItemsData> filteredItems = new ArrayList<ReturnItemsData>();
				// A null or empty constraint restores the full list, which is what collapsing the
				// search does. Otherwise each item matches case-insensitively on wearer number,
				// name, bank, " / " and locker joined together; for example, "105", "Smith", "B"
				// and "4" give "105SmithB / 4", which "smithb" matches.
				if (constraint != null && constraint.length() != 0) {
					for (int i = 0; i < returnItemsDataList.size(); i++) {
						ReturnItemsData item = returnItemsDataList.get(i);
						String concatItem = item.getWearerNumber()
								+ item.getWearerName() + item.getBank() + " / "
								+ item.getLocker();
						if (concatItem.toLowerCase().contains(
								constraint.toString().toLowerCase())) {
							filteredItems.add(item);
						}
					}
					results.values = filteredItems;
					results.count = filteredItems.size();
				} else {
					results.values = returnItemsDataList;
					results.count = returnItemsDataList.size();
				}
				return results;
			}
		};
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
