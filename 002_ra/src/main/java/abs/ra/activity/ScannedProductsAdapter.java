/*
 * Shows a wearer's scanned products as a flat list in which some entries act as section headers.
 * An entry whose id is -1 is drawn as a header line with the wearer number and name. Every other
 * entry is drawn as a product line with its size, description, code and scanned count. Both kinds
 * share one row layout, and getView switches which part is visible.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ScannedProductsAdapter extends BaseAdapter implements Filterable{
	
	LayoutInflater							inflater;
	/**
	 * The adapter displays this list directly and keeps no separate source list.
	 */
	public List<WearerInventoryDTO>			temporarylist;
	ViewHolder								holder;
	/**
	 * Set whenever a header row is bound. It therefore holds the wearer of the header most
	 * recently drawn, which follows scroll order rather than list position.
	 */
	WearerDTO								currentWearerDTO = null;
	
	/**
	 * Scanned Products Adapter Constructor
	 */
	public ScannedProductsAdapter(Context c, Activity activity, List<WearerInventoryDTO> list){
		temporarylist = list;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount(){
		return temporarylist != null ? temporarylist.size() : 0;
	}

	@Override
	public WearerInventoryDTO getItem(int i){
		// A position past the end gives null, and getItemId then returns 0.
		return temporarylist.size() > i ? temporarylist.get(i) : null;
	}

	@Override
	public long getItemId(int i){
		WearerInventoryDTO item  = getItem(i);
		// Header entries report their id of -1 here as well.
		return item != null ? item.getId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		if(convertView == null){
			convertView = inflater.inflate(R.layout.list_scanned_products, null);
			holder = new ViewHolder();
			holder.txtWearerNoAndName = (TextView) (convertView.findViewById(R.id.txtWearerNoAndName));
			holder.txtProductDesc = (TextView) (convertView.findViewById(R.id.txtProductDesc));
			holder.txtProductCode = (TextView) (convertView.findViewById(R.id.txtProductCode));
			holder.txtSoilCountValue = (TextView) (convertView.findViewById(R.id.txtSoilCountValue));
			holder.layoutWearerInventory = (LinearLayout) (convertView.findViewById(R.id.layoutWearerInventory));
			convertView.setTag(holder);
		}else
			holder = (ViewHolder) convertView.getTag();
		
		WearerInventoryDTO wearerInventoryDTO = temporarylist.get(position);
		if(wearerInventoryDTO == null)
			return convertView;
		
		// Both parts are made visible first because a recycled row may have had either one hidden.
		// Each branch then hides the part it does not use.
		holder.txtWearerNoAndName.setVisibility(View.VISIBLE);
		holder.layoutWearerInventory.setVisibility(View.VISIBLE);
		// An id of -1 marks a wearer header row
		if(wearerInventoryDTO.getId() == -1){
			currentWearerDTO = wearerInventoryDTO.getWearerDTO();
			holder.txtWearerNoAndName.setText(String.valueOf(currentWearerDTO.getWearerNumber() + " " + currentWearerDTO.getFullName()));
			holder.layoutWearerInventory.setVisibility(View.GONE);
		}else{
			holder.txtWearerNoAndName.setVisibility(View.GONE);
			// The row text is the size description followed by the product description, separated
			// by a space.
			holder.txtProductDesc.setText(wearerInventoryDTO.getSizeDTO().getSizeDescription() + " " + wearerInventoryDTO.getProductDTO().getProductDescription());
			// The scanned count is turned into a string so that setText treats it as text rather
			// than as a resource id.
			holder.txtSoilCountValue.setText(String.valueOf(wearerInventoryDTO.getNoOfScannedProducts()));
			holder.txtProductCode.setText(wearerInventoryDTO.getProductDTO().getProductCode());
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView									txtWearerNoAndName;
		TextView									txtProductDesc;
		TextView									txtProductCode;
		TextView									txtSoilCountValue;
		LinearLayout								layoutWearerInventory;
	}

	@Override
	public Filter getFilter(){
		return null;
	}
}
