/*
 * Shows relief drivers as rows of names in a list and narrows them by typed text. The
 * constructor's list is kept whole, while a second list holds the rows now shown, which getCount,
 * getItem and getView read. The Filter from getFilter builds a list of matches and publishes it as
 * the shown list, then asks the list to redraw.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ReliefDriverDTO;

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

public class ReliefDriversAdapter extends BaseAdapter implements Filterable{	
	LayoutInflater inflater; 
	List<ReliefDriverDTO> reliefDriversList;
	/**
	 * The rows now shown: the full list at first, then the last filter result.
	 */
	public List<ReliefDriverDTO> temporarylist;
	ViewHolder holder;	
	public ReliefDriversAdapter() {
		
	}
	public ReliefDriversAdapter(Context context , Activity activity , List<ReliefDriverDTO> reliefDriversList) {
		this.reliefDriversList = reliefDriversList;
		// The shown list and the full list are the same object until a filter publishes a result.
		this.temporarylist = reliefDriversList;
		inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {		
		// Zero rows when the shown list is null.
		return temporarylist != null ? temporarylist.size():0;
	}

	@Override
	public ReliefDriverDTO getItem(int position) {	
		// Positions at or past the end give null, e.g. two drivers and position 5 give null.
		if(temporarylist.size() > position){
			return temporarylist.get(position) ;
		}else{
			return null;
		}	
	}

	@Override
	public long getItemId(int position) {
		ReliefDriverDTO obj = (ReliefDriverDTO) getItem(position);
		// The row id is the driver's getOriginalID value, or 0 when getItem found no driver.
		return obj != null ? obj.getOriginalID():0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row and its tagged ViewHolder, so the name view is looked up only on
		// first inflate.
		if (null == convertView) {
			convertView = inflater.inflate(
					R.layout.list_relief_drivers, null);
			holder = new ViewHolder();
			holder.reliefDriverName = (TextView) convertView.findViewById(R.id.txtReliefDriverName);			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ReliefDriverDTO reliefDriver = (ReliefDriverDTO) temporarylist.get(position);
		if(reliefDriver == null)
			return convertView;
		holder.reliefDriverName.setText(reliefDriver.getName());
		return convertView;
	}
	static class ViewHolder {
		TextView reliefDriverName;
	}
	@Override
	public Filter getFilter() {		
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,FilterResults results) {				
				// Replaces the shown list with the filter result and asks the list view to redraw.
				temporarylist = (List<ReliefDriverDTO>) results.values;
				notifyDataSetChanged();
			}
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<ReliefDriverDTO> filterArrayList = new ArrayList<ReliefDriverDTO>();
				// An empty or null constraint restores every driver.
				if (constraint == null || constraint.length() == 0) {
					results.values = reliefDriversList;
					results.count = reliefDriversList.size();
					
				}else {
					for (int i = 0; i < reliefDriversList.size(); i++) {
						ReliefDriverDTO dto = reliefDriversList.get(i);
						// Matches names case-insensitively by substring, so "ann" keeps "Joanne".
						if (dto.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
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
	       // All rows can be selected.
	       return true; 
	}
}
