/*
 * Backs the customer list with two lists: the full list and a visible list. Both start as the same
 * list. The filter replaces the visible list with matches while the full list stays unchanged as
 * the search source. Rows show the name with the number, and the address line, using a ViewHolder
 * kept in each recycled row's tag.
 */
package abs.ra.activity.offcyclecustomer;

import abs.ra.R;
import abs.ra.dao.CustomerDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OffCycleCustomerAdapter extends BaseAdapter implements Filterable {

	LayoutInflater inflater;
	List<CustomerDTO> customersList;
	/**
	 * getCount, getItem and getView all read this list, so they reflect the current filter result.
	 */
	List<CustomerDTO> temporaryList;
	/**
	 * Holds the holder of the row most recently bound; each getView call overwrites it.
	 */
	ViewHolder holder;

	public OffCycleCustomerAdapter(Context context, Activity parentActivity, List<CustomerDTO> customersList) {
		this.customersList = customersList;
		this.temporaryList = customersList;
		inflater = (LayoutInflater) parentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return temporaryList != null ? temporaryList.size() : 0;
	}

	@Override
	public CustomerDTO getItem(int position) {
		CustomerDTO item = null;
		// A position past the end of the visible list yields null rather than an exception.
		if (temporaryList.size() > position) {
			item = temporaryList.get(position);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		CustomerDTO item = getItem(position);
		// A missing item reports id 0.
		return item != null ? item.getId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when there is no recycled view; recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_customers, null);
			holder = new ViewHolder();
			holder.txtCustomerNameAndNr = (TextView) convertView
					.findViewById(R.id.txtCustomerNrAndName);
			holder.txtAddress = (TextView) convertView
					.findViewById(R.id.txtAddress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CustomerDTO item = temporaryList.get(position);
		if (item == null) {
			return convertView;
		}
		holder.txtCustomerNameAndNr.setText(item.getCustomerName() + " ("
				+ item.getCustomerNumber() + ")");
		holder.txtAddress.setText(item.getCustomerAddress1() + ", "
				+ item.getCustomerCity() + ", " + item.getCustomerZipCode());

		return convertView;
	}

	@Override
	public Filter getFilter() {

		return new Filter() {

			@Override
			protected void publishResults(CharSequence constraint,
										  FilterResults results) {
				// Set the new list
				temporaryList = (List<CustomerDTO>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				List<CustomerDTO> filteredCustomerlist = new ArrayList<CustomerDTO>();
				// A null or empty constraint restores the full list. Otherwise matching is a
				// case-insensitive substring test over number, name, address, city and zip code
				// joined by spaces. For example, "main" keeps any customer whose street or city
				// contains "Main".
				if (constraint != null && constraint.length() != 0) {
					for (int i = 0; i < customersList.size(); i++) {
						CustomerDTO item = customersList.get(i);
						String fullString;
						// add customer attributes
						fullString = item.getCustomerNumber() + " " + item.getCustomerName() + " "
								+ item.getCustomerAddress1() + " " + item.getCustomerCity() + " " + item.getCustomerZipCode();
						if (fullString.toLowerCase().contains(constraint.toString().toLowerCase())) {
							filteredCustomerlist.add(item);
						}
					}
					results.values = filteredCustomerlist;
					results.count = filteredCustomerlist.size();

				} else {
					results.values = customersList;
					results.count = customersList.size();
				}
				return results;
			}
		};
	}

	static class ViewHolder {
		TextView txtCustomerNameAndNr;
		TextView txtAddress;
	}

}
