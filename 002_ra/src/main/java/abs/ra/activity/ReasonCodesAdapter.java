/*
 * Shows reason codes as rows of descriptions in a list and narrows them by typed text. Two lists
 * are kept: the full list from the constructor, and the list now shown, which getCount, getItem
 * and getView read. The Filter from getFilter builds a new list and swaps it in as the shown list,
 * then tells the list to redraw.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ReasonCodeDTO;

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

public class ReasonCodesAdapter extends BaseAdapter implements Filterable{	
	LayoutInflater inflater; 
	List<ReasonCodeDTO> reasonCodeList;
	/**
	 * The rows now shown: the full list at first, then whatever the last filter run returned.
	 */
	public List<ReasonCodeDTO> temporarylist;
	ViewHolder holder;	
	public ReasonCodesAdapter() {
		
	}
	public ReasonCodesAdapter(Context context , Activity activity , List<ReasonCodeDTO> reasonCodeList) {
		this.reasonCodeList = reasonCodeList;
		// Both fields point to the same list until a filter result replaces the shown list.
		this.temporarylist = reasonCodeList;
		inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {		
		// A null shown list gives zero rows.
		return temporarylist != null ? temporarylist.size():0;
	}

	@Override
	public ReasonCodeDTO getItem(int position) {	
		// A position at or past the end gives null instead of an exception, e.g. size 3 and
		// position 3 give null.
		if(temporarylist.size() > position){
			return temporarylist.get(position) ;
		}else{
			return null;
		}	
	}

	@Override
	public long getItemId(int position) {
		ReasonCodeDTO obj = (ReasonCodeDTO) getItem(position);
		// Falls back to id 0 when getItem found no row.
		return obj != null ? obj.getReasonCodeID():0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views carry their ViewHolder as a tag, so the text view lookup runs only when a
		// row is first inflated.
		if (null == convertView) {
			convertView = inflater.inflate(
					R.layout.list_flags, null);
			holder = new ViewHolder();
			holder.flagDescription = (TextView) convertView
					.findViewById(R.id.txtFlagDescription);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ReasonCodeDTO reasonCode = (ReasonCodeDTO) temporarylist.get(position);
		if(reasonCode == null)
			return convertView;
		holder.flagDescription.setText(reasonCode.getDescription());
		return convertView;
	}
	static class ViewHolder {
		TextView flagDescription;
	}
	@Override
	public Filter getFilter() {		
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,FilterResults results) {				
				// Swaps the shown list for the filtered one, and the notify call makes the list
				// redraw with the new count.
				temporarylist = (List<ReasonCodeDTO>) results.values;
				notifyDataSetChanged();
			}
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<ReasonCodeDTO> filterArrayList = new ArrayList<ReasonCodeDTO>();
				// An empty or null constraint brings back the full list.
				if (constraint == null || constraint.length() == 0) {
					results.values = reasonCodeList;
					results.count = reasonCodeList.size();
					
				}else {
					for (int i = 0; i < reasonCodeList.size(); i++) {
						ReasonCodeDTO dto = reasonCodeList.get(i);
						// Case-insensitive substring match, so "dam" matches a description
						// "Damaged Goods".
						if (dto.getDescription().toLowerCase().contains(constraint.toString().toLowerCase())) {
							filterArrayList.add(dto);
						}
					}
					results.values = filterArrayList;
					results.count = filterArrayList.size();
				}
				return results;
			}
		};
		return filter;
	}	
	@Override
	 public boolean isEnabled(int position) { 
	       // Every row stays clickable, whatever its contents.
	       return true; 
	}
}
