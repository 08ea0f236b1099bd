/*
 * Turns a list of wearer accountability records into ListView rows showing product, size,
 * quantities in and out, and delivery date. Rows are recycled, and a ViewHolder kept in each row's
 * tag saves repeated view lookups. A null list counts as empty, and positions past the end give a
 * null item and an ID of 0. The out quantity is drawn in red when it is lower than the in
 * quantity.
 */
package abs.ra.activity.weareraccountability;

import abs.ra.R;
import abs.ra.dao.WearerAccountabilityInfo;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class WearerAccountabilityAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    List<WearerAccountabilityInfo> temporaryList;
    /**
     * Shared across calls: each getView call reassigns it to the holder of the row it is binding,
     * so it is only valid during that call.
     */
    ViewHolder holder;

    public WearerAccountabilityAdapter(Context context,
                                       Activity currentAct, List<WearerAccountabilityInfo> temporaryList) {
        super();
        this.context = context;
        this.temporaryList = temporaryList;

        // The inflater comes from the activity rather than the application context, so inflated
        // rows use the activity's theme.
        inflater = (LayoutInflater) currentAct
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of throwing.
        return (temporaryList != null) ? temporaryList.size() : 0;
    }

    @Override
    public WearerAccountabilityInfo getItem(int position) {
        // Only the upper bound is checked; with 3 items, position 3 returns null.
        return (temporaryList.size() > position) ? temporaryList.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        WearerAccountabilityInfo item = getItem(position);
        // 0 is returned when there is no item at that position.
        return (item != null) ? item.getProductId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.list_wearer_accountability, null);

            holder = new ViewHolder();
            holder.txtProductDesc = (TextView) vi
                    .findViewById(R.id.txtProductDesc);
            holder.txtProductCode = (TextView) vi
                    .findViewById(R.id.txtProductCode);
            holder.txtSize = (TextView) vi.findViewById(R.id.txtSize);
            holder.txtIn = (TextView) vi.findViewById(R.id.txtIn);
            holder.txtOut = (TextView) vi.findViewById(R.id.txtOut);
            holder.txtDate = (TextView) vi.findViewById(R.id.txtDate);


            // Storing the holder in the tag lets a recycled row skip the findViewById calls in the
            // branch below.
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // Reads the list directly, so the position must be in range; a null entry returns the row
        // without binding any data.
        WearerAccountabilityInfo info = temporaryList.get(position);
        if (info == null) {
            return vi;
        }


        holder.txtProductDesc.setText(info.getProductDesc());
        holder.txtProductCode.setText(info.getProductCode());
        // Spaces are removed from the size, so "32 W" shows as "32W"; the size must not be null.
        holder.txtSize.setText(info.getSize().replaceAll(" ", ""));
        holder.txtIn.setText(String.valueOf(info.getQtyIn()));
        holder.txtOut.setText(String.valueOf(info.getQtyOut()));
        // The delivery date is held as a long, turned into a local date, then formatted as month
        // and day.
        holder.txtDate.setText(ABSDateUtils.formatDateMonthDay(ABSDateUtils.fromLongToLocalDate(info.getDeliveryDate())));

        // The colour is reset on every bind because a recycled row may still be red from an
        // earlier item; without this reset, the red would carry over.
        holder.txtOut.setTextColor(Utils.getColor(R.color.listTextLine2Color));
        // Highlight items that have come back in short
        if (info.getQtyOut() < info.getQtyIn()) {
            // With 5 in and 3 out the row turns red; with 5 out or more it keeps the default
            // colour.
            holder.txtOut.setTextColor(Color.RED);
        }

        return vi;
    }

    static class ViewHolder {
        TextView txtProductDesc;
        TextView txtProductCode;
        TextView txtSize;
        TextView txtIn;
        TextView txtOut;
        TextView txtDate;
    }

}
