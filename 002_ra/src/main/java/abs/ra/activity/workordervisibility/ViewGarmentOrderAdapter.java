/*
 * Turns work order lines into rows showing product description and code, size, and quantities
 * ordered, issued and still to do. Like the order list adapter, it keeps the full list and a
 * visible list that start as the same list. Its filter matches product descriptions as a
 * case-insensitive substring and swaps the visible list when done. An item's ID is the line's own
 * ID, and 0 when the position is out of range.
 */
package abs.ra.activity.workordervisibility;

import abs.ra.R;
import abs.ra.dao.WorkOrderLineDTO;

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

public class ViewGarmentOrderAdapter extends BaseAdapter implements Filterable {

    /**
     * The full list, read only by the filter; it is never changed after construction.
     */
    List<WorkOrderLineDTO> workOrdersLineList;
    /**
     * The visible list that getCount, getItem and getView read; publishResults replaces it.
     */
    List<WorkOrderLineDTO> temporarylist;
    LayoutInflater inflater;
    ViewHolder holder;

    public ViewGarmentOrderAdapter(Context context, Activity currentAct, List<WorkOrderLineDTO> workOrdersLineList) {
        super();
        this.workOrdersLineList = workOrdersLineList;
        this.temporarylist = workOrdersLineList;
        // Inflating with the activity gives rows the activity's theme.
        inflater = (LayoutInflater) currentAct
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (temporarylist != null) ? temporarylist.size() : 0;
    }

    @Override
    public WorkOrderLineDTO getItem(int position) {
        // With 4 lines, position 4 and above return null.
        return (temporarylist.size() > position) ? temporarylist.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        WorkOrderLineDTO item = getItem(position);
        // Returns the line's own ID, and 0 when there is no item.
        return (item != null) ? item.getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.list_view_garment_order, null);
            holder = new ViewHolder();
            holder.txtProductDesc = (TextView) vi.findViewById(R.id.txtProductDesc);
            holder.txtProductCode = (TextView) vi.findViewById(R.id.txtProductCode);
            holder.txtSizeDesc = (TextView) vi.findViewById(R.id.txtSizeDesc);
            holder.txtOrdered = (TextView) vi.findViewById(R.id.txtOrdered);
            holder.txtIssued = (TextView) vi.findViewById(R.id.txtIssued);
            holder.txtToDo = (TextView) vi.findViewById(R.id.txtToDo);

            // The tagged holder lets recycled rows skip the findViewById calls.
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // A null entry returns the row without binding any data.
        WorkOrderLineDTO workOrderProducts = temporarylist.get(position);
        if (workOrderProducts == null) {
            return vi;
        } else {

            // Each line must have a product and a size; both are read without null checks.
            holder.txtProductDesc.setText(workOrderProducts.getProduct().getProductDescription());
            holder.txtProductCode.setText(workOrderProducts.getProduct().getProductCode());
            holder.txtSizeDesc.setText(workOrderProducts.getSize().getSizeDescription());
            holder.txtOrdered.setText(String.valueOf((workOrderProducts.getQtyOrdered())));
            // The Issued column shows the filled quantity.
            holder.txtIssued.setText(String.valueOf((workOrderProducts.getQtyFilled())));
            // The to-do quantity is shown as stored and is not worked out from ordered and filled
            // here.
            holder.txtToDo.setText(String.valueOf((workOrderProducts.getQtyToDo())));
        }

        return vi;
    }

    static class ViewHolder {
        TextView txtProductDesc, txtProductCode, txtSizeDesc, txtOrdered, txtIssued, txtToDo;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence,
                                          FilterResults filterResults) {

                // Runs on the UI thread; the list redraws from the new visible list.
                temporarylist = (List<WorkOrderLineDTO>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Runs off the UI thread and reads only the full list, so repeated filters do not
                // narrow an already filtered result.
                FilterResults filterResults = new FilterResults();

                List<WorkOrderLineDTO> tempList = new ArrayList<WorkOrderLineDTO>();

                // A null or empty constraint brings back the full list.
                if (constraint != null && constraint.length() != 0) {

                    for (int i = 0; i < workOrdersLineList.size(); i++) {
                        WorkOrderLineDTO filterableString = workOrdersLineList.get(i);

                        // String.valueOf turns a null description into "null"; e.g. "shirt"
                        // matches "Work Shirt" in any case.
                        if (String.valueOf((filterableString.getProduct().getProductDescription())).toLowerCase()
                                .contains(constraint.toString().toLowerCase())) {
                            tempList.add(filterableString);
                        }
                    }

                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    // The full list object itself is returned, not a copy.
                    filterResults.values = workOrdersLineList;
                    filterResults.count = workOrdersLineList.size();
                }

                return filterResults;
            }
        };
    }
}
