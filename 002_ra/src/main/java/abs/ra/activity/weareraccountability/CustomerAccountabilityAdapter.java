/*
 * Binds wearer accountability rows to list items that show the wearer number and name, an optional
 * admin number, and the in and out quantities. getView reuses recycled rows through the ViewHolder
 * stored as each row's tag. Each call therefore resets the fields it may change: the admin number
 * is hidden and the out colour set to the normal line colour before the conditions that change
 * them. getWearerId and getItemId return 0 for positions past the end of the list.
 */
package abs.ra.activity.weareraccountability;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.WearerAccountabilityInfo;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomerAccountabilityAdapter extends BaseAdapter {
    Context context;
    /**
     * Held by reference. A null list gives a count of 0.
     */
    List<WearerAccountabilityInfo> temporaryList;
    LayoutInflater inflater;
    /**
     * Shared across calls and valid only for the row being bound in the current getView.
     */
    ViewHolder holder;

    public CustomerAccountabilityAdapter(Context context, Activity activity, List<WearerAccountabilityInfo> temporaryList) {
        this.context = context;
        this.temporaryList = temporaryList;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

    public long getWearerId(int index) {
        WearerAccountabilityInfo wearerAccountabilityInfo = getItem(index);

        if (wearerAccountabilityInfo != null) {
            return wearerAccountabilityInfo.getWearerId();
        }

        return 0;
    }

    @Override
    public long getItemId(int index) {
        WearerAccountabilityInfo wearerAccountabilityInfo = getItem(index);

        if (wearerAccountabilityInfo != null) {
            // The item ID is the row's customer ID, so rows of the same customer share an ID.
            return wearerAccountabilityInfo.getCustomerId();
        }

        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null root, so the layout parameters of the row's XML root are not
            // applied.
            convertView = inflater.inflate(R.layout.list_customer_accountability_wearers, null);
            holder = new ViewHolder();
            /********************* Set Values **********************/
            holder.txtWearerNrAndName = (TextView) convertView.findViewById(R.id.txtWearerNrAndName);
            holder.txtWearerAdminNumber = (TextView) convertView.findViewById(R.id.txtWearerAdminNumber);
            holder.txtWearerIn = (TextView) convertView.findViewById(R.id.txtWearerIn);
            holder.txtWearerOut = (TextView) convertView.findViewById(R.id.txtWearerOut);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Unlike getItem, this reads the list directly, so the index must lie within it. A null
        // element returns the row with whatever it showed before.
        WearerAccountabilityInfo wearerAccountabilityInfo = temporaryList.get(index);

        if (wearerAccountabilityInfo == null) {
            return convertView;
        }

        /*************************** Set values from Database and Resource.String ****************/
        holder.txtWearerNrAndName.setText(wearerAccountabilityInfo.getWearerNumber() + " " + wearerAccountabilityInfo.getWearerFullName());
        // Hidden by default, so a recycled row that showed an admin number does not keep it.
        holder.txtWearerAdminNumber.setVisibility(View.INVISIBLE);

        // sort order 2: wearers sorted by admin number
        if (RouteAssistantApp.getIntegerConfigurationValue("RAWEARERSORTORDER") == 2 && !wearerAccountabilityInfo.getAdminNumber()
                                                                                                                 .isEmpty()) {
            // Shown only with sort order 2 and a non-empty admin number, formatted as the
            // lblWearerAdmin text, then "# ", then the number. In that sort order getAdminNumber
            // must not be null.
            holder.txtWearerAdminNumber.setVisibility(View.VISIBLE);
            holder.txtWearerAdminNumber.setText(context.getString(R.string.lblWearerAdmin) + "# " + wearerAccountabilityInfo.getAdminNumber());
        }

        holder.txtWearerIn.setText(String.valueOf(wearerAccountabilityInfo.getQtyIn()));
        holder.txtWearerOut.setText(String.valueOf(wearerAccountabilityInfo.getQtyOut()));

        // Reset to the normal colour first, because a recycled row may still be red.
        holder.txtWearerOut.setTextColor(Utils.getColor(R.color.listTextLine2Color));

        // An out count below the in count, for example 3 out against 5 in, turns the out text red.
        // An equal or higher out count keeps the normal colour.
        if (wearerAccountabilityInfo.getQtyOut() < wearerAccountabilityInfo.getQtyIn()) {
            holder.txtWearerOut.setTextColor(context.getResources()
                                                    .getColor(R.color.textColorRed));
        }

        return convertView;
    }

    static class ViewHolder {
        TextView txtWearerNrAndName;
        TextView txtWearerAdminNumber;
        TextView txtWearerIn;
        TextView txtWearerOut;
    }
}
