/*
 * Binds a list of safety-check transactions to rows, each with a description and two mutually
 * exclusive check boxes, "ok" and "needs maintenance". Each box's click listener writes the answer
 * straight into the row's TransactionDTO: string3 becomes "Y" or "N", and status becomes 1 once
 * answered and 0 when both boxes are clear. The listener then asks the hosting Activity to rebuild
 * its options menu. areAllItemsEnabled reports whether no item still has status 0, and the
 * activity uses that to enable or dim its submit action.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.TransactionDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

public class SafetyAdapter extends BaseAdapter {
	/**
	 * Held by reference from the caller, so every edit the listeners make lands in the caller's
	 * own objects.
	 */
	List<TransactionDTO> safetyChecksList;
	LayoutInflater inflater;
	Context context;
	/**
	 * Holds the holder of the row bound most recently and is reassigned on every getView call.
	 */
	ViewHolder holder;

	public SafetyAdapter() {
		super();
	}

	/**
	 * The context is later cast to Activity to invalidate the options menu, so it must be an
	 * Activity; the inflater comes from the activity argument.
	 */
	public SafetyAdapter(Context context, Activity activity,
			List<TransactionDTO> safetyChecksList) {
		super();
		this.context = context;
		this.safetyChecksList = safetyChecksList;
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returns false as soon as one item has status 0 (unanswered); a null or empty list counts
		// as complete.
		if (safetyChecksList != null && safetyChecksList.size() > 0) {
			for (TransactionDTO dto : safetyChecksList) {
				if (dto.getStatus() == 0) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int getCount() {
		return safetyChecksList.size();
	}

	@Override
	public TransactionDTO getItem(int position) {
		// A position at or past the end gives null instead of throwing.
		return safetyChecksList.size() > position ? safetyChecksList
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		TransactionDTO item = getItem(position);
		// A missing item maps to id 0.
		return item != null ? item.getId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.list_safetychecks, null);
			holder = new ViewHolder();
			holder.description = (TextView) view
					.findViewById(R.id.safetycheck);
			holder.needsMaintenance = (CheckBox) view
					.findViewById(R.id.needsMaintenance);
			holder.ok = (CheckBox) view.findViewById(R.id.ok);
			view.setTag(holder);

			// Listeners are attached only when a row is first inflated. They read the item from
			// the view tag set at the end of getView, so a recycled row acts on whichever item it
			// shows now.
			holder.ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					TransactionDTO safety = (TransactionDTO) v.getTag();
					safety.setString3(cb.isChecked() ? "Y" : "N");
					if (cb.isChecked()) {
						// The box's grandparent is taken as the row, where the sibling box is
						// looked up, so this depends on the layout nesting. setChecked does not
						// fire the sibling's click listener, so the item is changed only here.
						View checkbox = (View) v.getParent().getParent();
						ViewHolder holder = new ViewHolder();
						holder.needsMaintenance = (CheckBox) checkbox
								.findViewById(R.id.needsMaintenance);
						holder.needsMaintenance.setChecked(false);
						safety.setStatus(1);
					} else {
						// Unticking ok resets status to 0 only when needs-maintenance is also
						// clear; with both boxes off the item counts as unanswered again.
						View checkbox = (View) v.getParent().getParent();
						ViewHolder holder = new ViewHolder();
						holder.needsMaintenance = (CheckBox) checkbox
								.findViewById(R.id.needsMaintenance);
						if (!holder.needsMaintenance.isChecked()) {
							safety.setStatus(0);
						}
					}
					((Activity) context).invalidateOptionsMenu();
				}
			});
			holder.needsMaintenance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					TransactionDTO safety = (TransactionDTO) v.getTag();
					// string3 is inverted here: ticking needs-maintenance stores "N" and unticking
					// stores "Y". Status is set to 1 first and is lowered below only when ok is
					// also clear.
					safety.setString3(cb.isChecked() ? "N" : "Y");
					safety.setStatus(1);
					if (cb.isChecked()) {
						View checkbox = (View) v.getParent().getParent();
						ViewHolder holder = new ViewHolder();
						holder.ok = (CheckBox) checkbox.findViewById(R.id.ok);
						holder.ok.setChecked(false);
						safety.setStatus(1);
					} else {
						View checkbox = (View) v.getParent().getParent();
						ViewHolder holder = new ViewHolder();
						holder.ok = (CheckBox) checkbox.findViewById(R.id.ok);
						if (!holder.ok.isChecked()) {
							safety.setStatus(0);
						}
					}
					((Activity) context).invalidateOptionsMenu();
				}
			});
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Unlike getItem, this index is not range-checked.
		TransactionDTO item = safetyChecksList.get(position);
		if (item == null) {
			return view;
		}
		holder.description.setText(String.valueOf(item.getString2()));

		// Only answered items (status 1) show their stored answer, so string3 must be non-null for
		// them. Otherwise both boxes are cleared, so a recycled row keeps no old ticks.
		if (item.getStatus() == 1) {
			holder.needsMaintenance.setChecked(item.getString3().equals("N"));
			holder.ok.setChecked(item.getString3().equals("Y"));
		} else {
			holder.needsMaintenance.setChecked(false);
			holder.ok.setChecked(false);
		}

		// These tags link the boxes to the item bound now, and the click listeners depend on them.
		holder.needsMaintenance.setTag(item);
		holder.ok.setTag(item);
		return view;
	}

	static class ViewHolder {
		TextView description;
		CheckBox needsMaintenance;
		CheckBox ok;
	}
}
