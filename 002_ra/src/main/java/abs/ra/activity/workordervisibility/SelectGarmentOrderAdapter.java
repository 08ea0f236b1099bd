/*
 * Turns work orders into rows showing the order number and the wearer's number and name, and
 * filters them by order number. Two references are kept: workOrdersList is the full list given to
 * the constructor, and temporarylist is what is shown. Both start as the same list. The filter
 * always builds its result from the full list, and publishResults swaps temporarylist, so count,
 * items and rows all follow the filtered list. An item's ID is its wearer's ID, not the order's
 * own ID.
 */
package abs.ra.activity.workordervisibility;

import abs.ra.R;
import abs.ra.dao.WorkOrderDTO;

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

public class SelectGarmentOrderAdapter extends BaseAdapter implements Filterable {

    List<WorkOrderDTO> workOrdersList;
    /**
     * The visible list: count, item lookups and row binding all read this one, not the full list.
     */
    List<WorkOrderDTO> temporarylist;
    LayoutInflater inflater;
    ViewHolder holder;

    public SelectGarmentOrderAdapter(Context context, Activity currentAct, List<WorkOrderDTO> workOrdersList) {
        super();
        this.workOrdersList = workOrdersList;
        this.temporarylist = workOrdersList;
        inflater = (LayoutInflater) currentAct
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return (temporarylist != null) ? temporarylist.size() : 0;
    }

    @Override
    public WorkOrderDTO getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return (temporarylist.size() > position) ? temporarylist.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        WorkOrderDTO item = getItem(position);
        // SelectGarmentOrderActivity stores this wearer ID as the current wearer when a row is
        // tapped.
        return (item != null) ? item.getWearer().getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.list_select_garment_order, null);
            holder = new ViewHolder();
            holder.txtWorkOrderNumber = (TextView) vi.findViewById(R.id.txtWorkOrderNumber);
            holder.txtWearerDetailsWO = (TextView) vi.findViewById(R.id.txtWearerDetailsWO);

            // Storing the holder in the tag lets a recycled row skip the view lookups.
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        WorkOrderDTO workOrder = temporarylist.get(position);
        if (workOrder == null) {
            return vi;
        } else {

            holder.txtWorkOrderNumber.setText(String.valueOf((workOrder.getWorkOrderNumber())));
            // The wearer number and full name are joined by one space, e.g. "42 " followed by the
            // name.
            holder.txtWearerDetailsWO.setText(workOrder.getWearer().getWearerNumber() + " " + workOrder.getWearer().getFullName());
        }

        return vi;
    }

    static class ViewHolder {
        TextView txtWorkOrderNumber, txtWearerDetailsWO;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence,
                                          Filter.FilterResults filterResults) {

                // Runs on the UI thread after filtering: it swaps in the result and then tells the
                // list to redraw.
                temporarylist = (List<WorkOrderDTO>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                // performFiltering runs off the UI thread and reads only the full list.
                Filter.FilterResults filterResults = new Filter.FilterResults();

                List<WorkOrderDTO> tempList = new ArrayList<WorkOrderDTO>();

                // A null or empty constraint returns the whole full list unchanged.
                if (constraint != null && constraint.length() != 0) {

                    for (int i = 0; i < workOrdersList.size(); i++) {
                        WorkOrderDTO filterableString = workOrdersList.get(i);

                        // Case-insensitive substring match on the order number in decimal, e.g.
                        // "12" matches 1123 and 512 but not 21.
                        if (String.valueOf((filterableString.getWorkOrderNumber())).toLowerCase()
                                .contains(constraint.toString().toLowerCase())) {
                            tempList.add(filterableString);
                        }
                    }

                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    filterResults.values = workOrdersList;
                    filterResults.count = workOrdersList.size();
                }

                return filterResults;
            }
        };
    }
}
