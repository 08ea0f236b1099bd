/*
 * Lists sizes in a ListView and filters them by description. sizesList holds the full list and
 * temporarylist the rows currently shown; the filter swaps temporarylist and refreshes the view.
 * getView re-reads each size from the database by ID to get the description it displays.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.SizeDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SizesAdapter extends BaseAdapter {

	ViewHolder 		holder;
	List<SizeDTO> 	sizesList; 
    LayoutInflater 	inflater;
    /**
     * Starts as the same list reference as sizesList and is replaced by each filter result.
     */
    List<SizeDTO> 		temporarylist;
    
	/**
	 * Leaves every field null, so getCount returns 0.
	 */
	public SizesAdapter() { }

	public SizesAdapter(Context context, Activity activity, List<SizeDTO> sizesList) {

		this.sizesList = sizesList;
		temporarylist = sizesList;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return temporarylist != null ? temporarylist.size() : 0;
	}


	@Override
	public SizeDTO getItem(int position) {
		// Positions at or past the end return null instead of throwing.
		return temporarylist.size() > position ? temporarylist.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		SizeDTO item = getItem(position);
		// A missing item is reported with ID 0.
		return item != null ? item.getId() : 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup inflatedView) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_sizes, null);
			holder = new ViewHolder();
			holder.txtSizeDescription = (TextView) convertView.findViewById(R.id.txtSizeDesc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SizeDTO item = (SizeDTO) temporarylist.get(position);
		if (item == null) {
			return convertView;
		}

		// The description comes from the database row with the item's ID rather than from the item
		// held in the list.
		SizeDTO itemFromDb = DatabaseHelper.getInstance().getSizeDBMgr().queryForId(item.getId());

		holder.txtSizeDescription.setText(itemFromDb.getSizeDescription());

		return convertView;
	}

	public Filter getFilter() {
	    return new Filter() {

	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	        	// Runs on the UI thread, then makes the list redraw from the new temporarylist.
	        	temporarylist = (List<SizeDTO>)results.values;
	            notifyDataSetChanged();
	        }

	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	        	FilterResults oReturn = new FilterResults();
	            List<SizeDTO> results = new ArrayList<SizeDTO>();
	            if (constraint != null && constraint.length() != 0){
	                for (int i = 0; i < sizesList.size(); i++) {
	                	SizeDTO data = (SizeDTO) sizesList.get(i);
	                    if (data.getSizeDescription().toLowerCase().contains(constraint.toString().toLowerCase())) {
	                        results.add(data);
	                    }
	                }
	                oReturn.values = results;
	                oReturn.count = results.size();
	            }
	            else{
	                oReturn.values = sizesList; 
	                oReturn.count = sizesList.size();
	            }
	            return oReturn;
	        }
	    };

	}
	
	static class ViewHolder {
		TextView txtSizeDescription;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
