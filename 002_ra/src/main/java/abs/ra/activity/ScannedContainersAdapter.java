/*
 * Binds a list of scanned container transactions to rows that show each one's ID code and
 * container type, and narrows that list with a text filter. The adapter keeps two list references.
 * transactionList is the full source that the filter searches. temporarylist is what getCount,
 * getItem and getView read. The filter's background step builds a match list, and its publish step
 * swaps it into temporarylist and refreshes the view.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.TransactionDTO;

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

public class ScannedContainersAdapter extends BaseAdapter implements Filterable{

	public String	TAG	= ScannedContainersAdapter.class.getName();

	Context	context;

	List<TransactionDTO>	transactionList;

	LayoutInflater			inflater;

	/**
	 * Starts as the same reference as transactionList and is replaced on each filter result, so
	 * row positions always refer to this list rather than the source.
	 */
	public List<TransactionDTO>	temporarylist;

	/**
	 * Shared by every getView call and reassigned each time, so it only describes the row
	 * currently being bound.
	 */
	ViewHolder	holder;

	Resources	res	= null;

	static class ViewHolder {
		TextView		containerID;
		TextView		containerType;
	}

	public ScannedContainersAdapter() {
	}

	public ScannedContainersAdapter(Context c, Activity activity, List<TransactionDTO> list) {

		context = c;
		transactionList = list;
		temporarylist = list;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		res = c.getResources();
	}

	@Override
	public int getCount() {

		return temporarylist != null ? temporarylist.size() : 0;
	}

	@Override
	public TransactionDTO getItem(int i) {

		// Only the upper bound is checked, so a position at or past the end gives null instead of
		// throwing.
		return temporarylist.size() > i ? temporarylist.get(i) : null;
	}

	@Override
	public long getItemId(int i) {

		TransactionDTO item = getItem(i);
		// Falls back to 0 when the position is out of range or the transaction has no id.
		return item != null && item.getId() != null ? item.getId() : 0;
	}

	@Override
	public boolean isEnabled(int position) {

		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated only when there is no recycled view, and the holder is stored in
		// the tag so later reuse skips the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_containers_scanned, null);
			holder = new ViewHolder();
			holder.containerID = (TextView) (convertView.findViewById(R.id.txtIDCodeScanned));
			holder.containerType = (TextView) (convertView.findViewById(R.id.txtContainerType));
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		TransactionDTO item = temporarylist.get(position);
		if (item == null) {
			return convertView;
		}

		holder.containerID.setText(item.getString1());
		holder.containerType.setText(item.getString2());

		return convertView;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Filter runs this on the UI thread after performFiltering, so the list swap and
				// the refresh happen together.
				temporarylist = (List<TransactionDTO>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<TransactionDTO> filteredArray = new ArrayList<TransactionDTO>();

				// A null or empty constraint takes the else branch and restores the whole source
				// list.
				if (constraint != null && constraint.length() != 0) {
					for (int i = 0; i < transactionList.size(); i++) {
						TransactionDTO t = transactionList.get(i);
						String combinedInfo = "";
						String s1 = t.getString1();
						String s2 = t.getString2();
						String s3 = t.getString3();

						// The three fields are joined with no separator and lower-cased, so a
						// match can span field boundaries. For example "C12" + "Tote" + null gives
						// "c12totenull", which contains "2to" and "TOTE" once that is lower-cased.
						combinedInfo = combinedInfo + s1;
						combinedInfo = combinedInfo + s2;
						combinedInfo = combinedInfo + s3;
						combinedInfo = combinedInfo.toLowerCase();

						if (combinedInfo.contains(constraint.toString().toLowerCase())) {
							filteredArray.add(t);
						}
					}
					results.values = filteredArray;
					results.count = filteredArray.size();
				} else {
					// This hands back the source reference itself rather than a copy, so
					// temporarylist and transactionList become the same list again.
					results.values = transactionList;
					results.count = transactionList.size();
				}
				return results;
			}
		};
		return filter;
	}
}
