/*
 * Binds garments that have not been returned to list rows, showing each garment's id code and,
 * when present, its secondary id. Each row also has a return message that is visible when the
 * garment is flagged to be returned or when the exchange flag passed to the constructor is true.
 * Row views are recycled through a ViewHolder kept in the view's tag.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.dao.GarmentIDDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class NotReturnedItemsAdapter extends BaseAdapter{
LayoutInflater inflater;
List<GarmentIDDTO> notReturnedItemsList;
List<GarmentIDDTO> temporarylist;
ViewHolder holder;
/**
 * When true, every row shows the return message whatever the garment's own flag says.
 */
boolean existsInventoryTransactionsForExchange;

	public NotReturnedItemsAdapter(Context context, Activity activity,
			List<GarmentIDDTO> notReturnedItemsList, boolean existsInventoryTransactionsForExchange) {
		this.notReturnedItemsList = notReturnedItemsList;
		// temporarylist starts as the same list object, and every count, lookup and row bind reads
		// from temporarylist.
		this.temporarylist = notReturnedItemsList;
		this.existsInventoryTransactionsForExchange = existsInventoryTransactionsForExchange;
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return (temporarylist != null) ? temporarylist.size() : 0;
	}

	@Override
	public GarmentIDDTO getItem(int position) {
		// A position at or past the end returns null instead of throwing.
		return temporarylist.size() > position ? temporarylist.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A view is inflated and its TextViews looked up only when no recycled view is supplied; a
		// reused view gets its holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_notreturned_items,
					null);
			holder = new ViewHolder();
			holder.txtGarmentID = (TextView) convertView
					.findViewById(R.id.txtGarmentID);
			holder.txtGarmentReturnMessage = (TextView) convertView
					.findViewById(R.id.txtGarmentReturnMessage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GarmentIDDTO info = temporarylist.get(position);
		if (info == null) {
			return convertView;
		}
		
		//show wearers garment id and secondary id
		String idCode = info.getIdCode();
		String secondaryidCode = info.getSecondaryidCode();
		// For example, id "A12" with secondary "7" shows "A12 / 7", and a null or empty secondary
		// shows just "A12".
		holder.txtGarmentID.setText(idCode + ((secondaryidCode == null || "".equals(secondaryidCode))? "" : " / " + secondaryidCode));
		
		if("Y".equals(info.getTobereturned()) || existsInventoryTransactionsForExchange) {
			holder.txtGarmentReturnMessage.setVisibility(View.VISIBLE);
		} else {
			// Visibility is set in both branches because a recycled row may still show the
			// previous garment's message; INVISIBLE keeps the message's space in the layout.
			holder.txtGarmentReturnMessage.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	static class ViewHolder {
	TextView txtGarmentID;
	TextView txtGarmentReturnMessage;
	}

}
