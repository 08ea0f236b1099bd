/*
 * Shows a list of wearers, one row each, with number and name, locker code and, if present,
 * function description. Rows are read from temporaryWearersList, which starts as the same list
 * object passed to the constructor and can be reassigned from outside because it is public. Rows
 * whose inactive date is at or before the current local date are drawn in the disabled colour.
 * Each view's TextView lookups are cached in a ViewHolder tag.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.dao.WearerDTO;
import abs.ra.util.ABSDateUtils;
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

public class WearersForSmartBarcodeAdapter extends BaseAdapter {

	/**
	 * The full wearer list as given to the constructor; the adapter methods shown here read only
	 * temporaryWearersList.
	 */
	List<WearerDTO> wearersList;
	/**
	 * The list the adapter actually displays; getCount, getItem and getView all read it, so
	 * assigning a new list here changes what is shown.
	 */
	public List<WearerDTO> temporaryWearersList;
	Resources res;
	LayoutInflater inflater;
	/**
	 * Overwritten on every getView call with the holder of the row being bound, so it only refers
	 * to the current row during that call.
	 */
	ViewHolder holder;

	public WearersForSmartBarcodeAdapter(Context context, Activity activity, List<WearerDTO> wearers) {
		wearersList = wearers;
		// Assigns the same reference, not a copy, so both fields point to one list until
		// temporaryWearersList is replaced.
		temporaryWearersList = wearersList;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		res = context.getResources();
	}

	@Override
	public int getCount() {
		return temporaryWearersList != null ? temporaryWearersList.size() : 0;
	}

	@Override
	public WearerDTO getItem(int position) {
		// A position at or past the end gives null instead of an exception.
		return temporaryWearersList.size() > position ? temporaryWearersList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		WearerDTO wearersDTO = getItem(position);
		if (wearersDTO != null) {
			return wearersDTO.getId();
		}
		// Out-of-range positions get id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates without a parent, so layout params come from the inflated layout itself
			// rather than the list.
			convertView = inflater.inflate(R.layout.list_wearers_for_smart_barcode, null);
			holder = new ViewHolder();
			holder.wearerDeptAndNrAndName = (TextView) convertView.findViewById(R.id.txtWearerDeptAndNrAndNameForSmartBarcode);
			holder.lockerLabelAndValue = (TextView) convertView.findViewById(R.id.txtLockerLabelAndValueForSmartBarcode);
			holder.wearerFunction = (TextView) convertView.findViewById(R.id.txtWearerFunctionForSmartBarcode);

			convertView.setTag(holder);
		} else {
			// Recycled rows carry their holder as the view tag, avoiding repeated findViewById
			// calls.
			holder = (ViewHolder) convertView.getTag();
		}

		// Reads the list directly, not through getItem, so a null entry returns the row with the
		// values it was recycled with.
		WearerDTO wearerDTO = temporaryWearersList.get(position);
		if (wearerDTO == null)
			return convertView;

		String wearerAndDept = wearerDTO.getWearerNumber() + " " + wearerDTO.getFullName();
		holder.wearerDeptAndNrAndName.setText(wearerAndDept);
		// if wearer has a leaving date, the text color is different for all
		long wearerLeavingdate = wearerDTO.getDateInactive();
		long currentdate = ABSDateUtils.getLocalDateLong();
		// An inactive date equal to the current value already counts as gone; otherwise each field
		// gets its normal line colour, which also resets recycled rows.
		if (wearerLeavingdate <= currentdate) {
			holder.wearerDeptAndNrAndName.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
			holder.lockerLabelAndValue.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
			holder.wearerFunction.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
		} else {
			holder.wearerDeptAndNrAndName.setTextColor(Utils.getColor(R.color.listTextLine1Color));
			holder.lockerLabelAndValue.setTextColor(Utils.getColor(R.color.listTextLine2Color));
			holder.wearerFunction.setTextColor(Utils.getColor(R.color.listTextLine2Color));
		}

		holder.lockerLabelAndValue.setVisibility(View.VISIBLE);
		String lockerLabel = res.getString(R.string.locker) + " " + wearerDTO.getLockerCode();
		holder.lockerLabelAndValue.setText(lockerLabel);

		// A function id of 0 or less means no function; the text is cleared and the view is made
		// INVISIBLE, keeping its space in the row.
		if (wearerDTO.getFunctionID() > 0) {
			holder.wearerFunction.setVisibility(View.VISIBLE);
			holder.wearerFunction.setText(wearerDTO.getFunctionDescription());
		} else {
			holder.wearerFunction.setText("");
			holder.wearerFunction.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView wearerDeptAndNrAndName;
		TextView lockerLabelAndValue;
		TextView wearerFunction;
	}
}
