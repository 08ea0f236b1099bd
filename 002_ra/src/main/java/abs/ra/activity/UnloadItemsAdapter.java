/*
 * Fills the rows of the unload overview list, one row per container type in the given list, for
 * the stop whose id it is given. Each row shows the description, the amount to deliver, the amount
 * already scanned for that stop and the amount still to do. The scanned count comes from a
 * database query made in getView each time a row is drawn. getItem, getItemId and getView all read
 * the same containerTypes list, which the adapter keeps but never changes.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.dao.ContainerTypeDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;

/**
 * UnloadItemsAdapter is responsible for filling the list view in the unload overview screen
 */
public class UnloadItemsAdapter extends BaseAdapter {

	Context context;
	/**
	 * Shared by every getView call, and overwritten on each call with the holder of the row being
	 * drawn.
	 */
	ViewHolder holder;
	LayoutInflater inflater;
	List<ContainerTypeDTO> containerTypes;
	/**
	 * Stop whose scanned items are counted in getView.
	 */
	long stop_id;

	public UnloadItemsAdapter() {
		super();

	}

	public UnloadItemsAdapter(Context context, Activity act, List<ContainerTypeDTO> containerTypes, long stop_id) {

		this.context = context;
		this.containerTypes = containerTypes;
		this.inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.stop_id = stop_id;
	}

	@Override
	public int getCount() {
		return containerTypes.size();
	}

	@Override
	public ContainerTypeDTO getItem(int position) {
		// A position past the end of the list gives null instead of an exception.
		return containerTypes.size() > position ? containerTypes.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		ContainerTypeDTO containerType = getItem(position);
		// A missing item gets the id 0.
		return containerType != null ? containerType.getId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// A new row is built only when there is no recycled view; its TextViews are found once
			// and kept in the tag, so recycled rows skip findViewById.
			convertView = inflater.inflate(R.layout.list_items_unload, null);

			holder = new ViewHolder();
			holder.txtItemUnloadList = (TextView) convertView.findViewById(R.id.txtItemUnloadList);
			holder.txtItemToDeliverList = (TextView) convertView.findViewById(R.id.txtItemToDeliverList);
			holder.txtItemScannedUnloadList = (TextView) convertView.findViewById(R.id.txtItemScannedUnloadList);
			holder.txtItemTodoList = (TextView) convertView.findViewById(R.id.txtItemTodoList);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ContainerTypeDTO containerType = containerTypes.get(position);

		if (containerType == null) {
			return convertView;
		}

		int todo = 0;
		int scanned = 0;

		if (containerType.getToDeliver() > 0) {
			try {
				scanned = DatabaseHelper.getInstance().getContainerTypeDBManager()
						.getNrOfItemsForContainerType(stop_id, containerType.getId());

				todo = containerType.getToDeliver() - scanned;

			} catch (SQLException e) {
				RaLog.e(this.getClass().getName(), e.getMessage());
				todo = containerType.getToDeliver();
			}

		} else {
			try {
				// unscheduled items are counted for the fixed container type 212
				scanned = DatabaseHelper.getInstance().getContainerTypeDBManager()
						.getNrOfItemsForContainerTypeUnscheduled(stop_id, 212L);

			} catch (SQLException e) {
				RaLog.e(this.getClass().getName(), e.getMessage());
			}
		}

		holder.txtItemUnloadList.setText(containerType.getDescription());
		holder.txtItemToDeliverList.setText(String.valueOf(containerType.getToDeliver()));
		holder.txtItemScannedUnloadList.setText(String.valueOf(scanned));
		holder.txtItemTodoList.setText(String.valueOf(todo));

		if (todo > 0) {
			holder.txtItemTodoList.setTextColor(context.getResources().getColor(R.color.textColorRed));
		} else {
			holder.txtItemTodoList.setTextColor(context.getResources().getColor(R.color.textColorBlue));
		}
		return convertView;
	}

	static class ViewHolder {
		TextView txtItemUnloadList;
		TextView txtItemToDeliverList;
		TextView txtItemScannedUnloadList;
		TextView txtItemTodoList;
	}

	@Override
	public boolean isEnabled(int position) {

		return true;
	}

}
