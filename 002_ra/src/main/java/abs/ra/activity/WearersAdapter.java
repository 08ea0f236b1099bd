/*
 * Backs the wearer list with two lists: wearersList holds every wearer given by the activity, and
 * temporarylist holds what is currently shown. Filter results replace temporarylist, and count,
 * items and IDs all read it, so list positions always refer to the filtered view. getView builds
 * each row from one wearer, greys out inactive wearers, and shows the status, locker, function and
 * admin number only when they are present.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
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

public class WearersAdapter extends BaseAdapter implements Filterable {

	/**
	 * The unfiltered source for filtering; the activity also assigns it directly after
	 * construction.
	 */
	List<WearerDTO> wearersList;
	public List<WearerDTO> temporarylist;
	LayoutInflater inflater;
	ViewHolder holder;
	public boolean raShowDepartment;

	Resources res;

	public WearersAdapter(){}
	public WearersAdapter(Context appContext, Activity activity, List<WearerDTO> itemsList, boolean raShowDepartment) {

		this.wearersList = itemsList;
		this.raShowDepartment = raShowDepartment;
		// Both lists start as the same reference, so before any filtering the shown list is the
		// full list.
		this.temporarylist = itemsList;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		res = appContext.getResources();

	}

	@Override
	public int getCount() {
		return (temporarylist != null ? temporarylist.size() : 0);
	}

	@Override
	public WearerDTO getItem(int position) {
		// Returns null instead of throwing for a position past the end, and getItemId then yields
		// 0.
		return temporarylist.size() > position ? temporarylist.get(position) : null;

	}

	@Override
	public long getItemId(int position) {
		WearerDTO wearerItem = (WearerDTO) getItem(position);
		return (wearerItem != null ? wearerItem.getId() : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only when
		// none is supplied, so every field below must be set on each call to overwrite values left
		// by the previous wearer.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_wearers, null);
			holder = new ViewHolder();

			holder.wearerDeptAndNrAndName = (TextView) convertView.findViewById(R.id.txtWearerDeptAndNrAndName);
			holder.wearerStatus = (TextView) convertView.findViewById(R.id.txtWearerStatus);
			holder.lockerLabelAndValue = (TextView) convertView.findViewById(R.id.txtLockerLabelAndValue);
			holder.wearerFunction = (TextView) convertView.findViewById(R.id.txtWearerFunction);
			holder.adminLabelAndValue = (TextView) convertView.findViewById(R.id.txtAdminLabelAndValue);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		WearerDTO wearer = temporarylist.get(position);
		if (wearer == null)
			return convertView;

		// For department 5, wearer 12 and name "A B" the line reads "5 - 12 A B"; without
		// departments it reads "12 A B".
		if(raShowDepartment){
			holder.wearerDeptAndNrAndName.setText(String.valueOf(wearer.getDepartmentNumber()) + " - " 
					+ String.valueOf(wearer.getWearerNumber() + " " + wearer.getFullName()));
		} else {
			holder.wearerDeptAndNrAndName.setText(String.valueOf(wearer.getWearerNumber() + " " + wearer.getFullName()));
		}

			// A wearer whose inactive date is today or earlier is drawn entirely in the disabled
			// color.
			if(wearer.getDateInactive() <= ABSDateUtils.getLocalDateLong()){
			holder.wearerDeptAndNrAndName.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
			holder.lockerLabelAndValue.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
			holder.wearerFunction.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
			holder.adminLabelAndValue.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
		}else{
			holder.wearerDeptAndNrAndName.setTextColor(Utils.getColor(R.color.listTextLine1Color));
			holder.lockerLabelAndValue.setTextColor(Utils.getColor(R.color.listTextLine2Color));
			holder.wearerFunction.setTextColor(Utils.getColor(R.color.listTextLine2Color));
			holder.adminLabelAndValue.setTextColor(Utils.getColor(R.color.listTextLine2Color));
		}

		// The status label takes no space when no transaction is pending and shows a colored word
		// per type otherwise.
		if(wearer.getTransaction() == null){
			holder.wearerStatus.setVisibility(View.GONE);
		}else{
			holder.wearerStatus.setVisibility(View.VISIBLE);
			// 300 add, 311 edit, 301 quit, 350 transfer
			if(wearer.getTransaction().getType() == 300){
				holder.wearerStatus.setText(res.getString(R.string.textWearerStatusAdded));
				holder.wearerStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
			}
			if(wearer.getTransaction().getType() == 311){
				holder.wearerStatus.setText(res.getString(R.string.textWearerStatusUpdated));
				holder.wearerStatus.setTextColor(Utils.getColor(R.color.textColorBlue));
			}
			if(wearer.getTransaction().getType() == 301){
				holder.wearerStatus.setText(res.getString(R.string.textWearerStatusQuit));
				holder.wearerStatus.setTextColor(Utils.getColor(R.color.textColorRed));
			}
			if(wearer.getTransaction().getType() == 350){
				holder.wearerStatus.setText(res.getString(R.string.textWearerStatusTransfer));
				holder.wearerStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
			}
		}
		
		// With bank code B1 and locker 7 the line reads the locker label, then "B1/7"; without a
		// bank code only the locker code follows the label.
		if(wearer.getLockerCode() != null && !wearer.getLockerCode().equals("")){

			holder.lockerLabelAndValue.setVisibility(View.VISIBLE);
			if(wearer.getBankCode() != null && !"".equals(wearer.getBankCode())){
				holder.lockerLabelAndValue.setText(res.getString(R.string.locker) + " " + wearer.getBankCode() +
						("".equals(wearer.getLockerCode()) ? "" : "/"+wearer.getLockerCode()));
			}else{
				holder.lockerLabelAndValue.setText(res.getString(R.string.locker) + " " + wearer.getLockerCode());
			}
		} else {
			holder.lockerLabelAndValue.setText("");
			// INVISIBLE, unlike GONE, keeps the view's space, so rows stay the same height whether
			// or not these details exist.
			holder.lockerLabelAndValue.setVisibility(View.INVISIBLE);
		}
		
		if(wearer.getFunctionID() > 0){
			holder.wearerFunction.setVisibility(View.VISIBLE);
			holder.wearerFunction.setText(wearer.getFunctionDescription());
		} else {
			holder.wearerFunction.setText("");
			holder.wearerFunction.setVisibility(View.INVISIBLE);
		}
		
		// Any non-empty admin number is shown after the admin label and "# ".
		if(!wearer.getAdminNumber().equals("")){
			holder.adminLabelAndValue.setVisibility(View.VISIBLE);
			holder.adminLabelAndValue.setText(res.getString(R.string.lblWearerAdmin) + "# " + wearer.getAdminNumber());
		} else {
			holder.adminLabelAndValue.setText("");
			holder.adminLabelAndValue.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView wearerDeptAndNrAndName;
		TextView wearerStatus;
		TextView lockerLabelAndValue;
		TextView wearerFunction;
		TextView adminLabelAndValue;
	}


	public Filter getFilter() {
		// Each call returns a new Filter; Android runs performFiltering on a worker thread and
		// publishResults on the UI thread, where the shown list is swapped.
		return new Filter() {

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				temporarylist = (List<WearerDTO>) results.values;
				notifyDataSetChanged();
			}

			// matches name, wearer number, function, bank/locker code and admin number
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				List<WearerDTO> filtered = new ArrayList<WearerDTO>();

				

				// A null or empty query restores the full list.
				if (constraint == null || constraint.length() == 0) {

					results.values = wearersList;
					results.count = wearersList.size();

				} else {


					for (int i = 0; i < wearersList.size(); i++) {
						WearerDTO w = wearersList.get(i);
						WearerFunctionDTO wf = DatabaseHelper.getInstance().getWearerFunctionDBMgr().queryForId(w.getFunctionID());
						String functionDesc = wf != null ? wf.getFunctionDescription() : "";
						// Matching is a case-insensitive substring test on one joined string; the
						// bank and locker codes appear both run together and as "bank/locker", so
						// a query such as "b1/7" finds bank B1, locker 7.
						String lookedValue = w.getFullName() + String.valueOf(w.getWearerNumber()) + functionDesc
								+w.getBankCode()+w.getLockerCode()+w.getBankCode()+"/"+w.getLockerCode()+w.getAdminNumber();
						if (lookedValue.toLowerCase()
								.contains(constraint.toString().toLowerCase()))
							filtered.add(w);
					}

					results.values = filtered;
					results.count = filtered.size();
				}

				return results;
			}
		};
	}

}
