/*
 * Binds route accountability rows to list items that show customer name, account number,
 * department number and in and out quantities. getView reuses recycled rows through the ViewHolder
 * kept as each row's tag. On every call it resets the out colour before deciding whether the out
 * count turns red. Item IDs are customer IDs, with 0 for positions past the end of the list.
 */
package abs.ra.activity.weareraccountability;

import abs.ra.R;
import abs.ra.dao.WearerAccountabilityInfo;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class RouteAccountabilityAdapter extends BaseAdapter {
    Context context;
    List<WearerAccountabilityInfo> temporaryList;
    LayoutInflater inflater;
    ViewHolder holder;
    /**
     * Taken once from the context and used for the account number label.
     */
    Resources res;

    public RouteAccountabilityAdapter(Context context, Activity activity, List<WearerAccountabilityInfo> temporaryList) {
        this.context = context;
        this.temporaryList = temporaryList;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.res = context.getResources();
    }

    @Override
    public int getCount() {
        return temporaryList != null ? temporaryList.size() : 0;
    }

    @Override
    public WearerAccountabilityInfo getItem(int index) {
        // An index below the size returns that row. A larger index returns null instead of
        // throwing.
        return temporaryList.size() > index ? temporaryList.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        WearerAccountabilityInfo wearerAccountabilityInfo = getItem(index);

        if (wearerAccountabilityInfo != null) {
            return wearerAccountabilityInfo.getCustomerId();
        }

        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_route_accountability, null);
            holder = new ViewHolder();
            /********************* Set Values **********************/
            holder.txtCustomerName = (TextView) convertView.findViewById(R.id.txtCustomerName);
            holder.txtAccountNumber = (TextView) convertView.findViewById(R.id.txtAccountNumber);
            holder.txtDeptNr = (TextView) convertView.findViewById(R.id.txtDeptNr);
            holder.txtIn = (TextView) convertView.findViewById(R.id.txtIn);
            holder.txtOut = (TextView) convertView.findViewById(R.id.txtOut);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reads the list directly, so the index must be in range. A null element leaves the
        // recycled row's old contents in place.
        WearerAccountabilityInfo wearerAccountabilityInfo = temporaryList.get(index);

        if (wearerAccountabilityInfo == null) {
            return convertView;
        }

        /*************************** Set values from Database and Resource.String ****************/
        holder.txtCustomerName.setText(wearerAccountabilityInfo.getCustomerName());
        // The account number is prefixed by the accountnr string and a space.
        holder.txtAccountNumber.setText(res.getString(R.string.accountnr) + " " + wearerAccountabilityInfo.getCustomerNumber());
        holder.txtDeptNr.setText(String.valueOf(wearerAccountabilityInfo.getDepartmentNr()));
        holder.txtIn.setText(String.valueOf(wearerAccountabilityInfo.getQtyIn()));
        holder.txtOut.setText(String.valueOf(wearerAccountabilityInfo.getQtyOut()));
        // Reset on every bind, so a recycled row that was red goes back to the normal colour.
        holder.txtOut.setTextColor(Utils.getColor(R.color.listTextLine2Color));

        // An out count below the in count, for example 2 out against 4 in, shows the out text in
        // Color.RED rather than a colour resource.
        if (wearerAccountabilityInfo.getQtyOut() < wearerAccountabilityInfo.getQtyIn()) {
            holder.txtOut.setTextColor(Color.RED);
        }

        return convertView;
    }

    /**
     * Caches the five text views of one row, so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        TextView txtCustomerName;
        TextView txtAccountNumber;
        TextView txtDeptNr;
        TextView txtIn;
        TextView txtOut;
    }
}
