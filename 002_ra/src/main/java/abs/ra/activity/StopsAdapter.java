/*
 * Binds a list of stops to list rows and lets the shown rows be narrowed by a text filter. The
 * full list lives in stopsList, and the rows on screen come from temporarylist. The filter's
 * publishResults swaps temporarylist and triggers a redraw. getView fills a shared ViewHolder,
 * then calls setStatusColor and setImageForStopType, which write into that same holder, so they
 * must run only after holder points at the row being bound. Some row parts depend on application
 * modules and configuration read once in the constructor, and some need database lookups for every
 * bound row.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomerCode;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class StopsAdapter extends BaseAdapter implements Filterable {

    Context context;
    /**
     * Both lists start as the same reference; after a filter publishes, temporarylist is either
     * this list again (empty query) or a new list of matches.
     */
    List<StopDTO> stopsList;
    List<StopDTO> temporarylist;
    LayoutInflater inflater;

    /**
     * Reassigned on every getView call, so it always refers to the row most recently bound.
     */
    ViewHolder holder;

    Resources res;

    private boolean hasRouteSorting;
    /**
     * Returned by getItemId for positions outside the shown list.
     */
    private final static int INVALID_ID = -1;
    private int routeCodeCheck;

    public StopsAdapter() {
        super();
    }


    public StopsAdapter(Context context, Activity mainAct, List<StopDTO> listStops) {
        super();

        this.context = context;
        this.stopsList = listStops;
        this.temporarylist = listStops;
        inflater = (LayoutInflater) mainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = context.getResources();
        // Read only here, so module or configuration changes after construction do not affect an
        // existing adapter.
        hasRouteSorting = RouteAssistantApp.hasModule("ROUTESORTING");
        routeCodeCheck = RouteAssistantApp.getIntegerConfigurationValue("ROUTECODECHECK");
    }

    public int getCount() {
        return temporarylist != null ? temporarylist.size() : 0;
    }

    public StopDTO getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return temporarylist.size() > position ? temporarylist.get(position) : null;
    }

    public long getItemId(int position) {
        // A valid position holding a null entry yields 0, while an out-of-range position yields
        // INVALID_ID (-1).
        if (position >= 0 && position < temporarylist.size()) {
            StopDTO item = getItem(position);
            return item != null ? item.getId() : 0;
        } else {
            return INVALID_ID;
        }

    }

    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = inflater.inflate(R.layout.list_stops, null);
            holder = new ViewHolder();

            holder.stopNr = (TextView) view.findViewById(R.id.txtStopNr);
            holder.customerName = (TextView) view.findViewById(R.id.txtCustomer);
            holder.stopStatus = (TextView) view.findViewById(R.id.txtLocationStatus);
            holder.routeStopCode = (TextView) view.findViewById(R.id.txtRouteStopCode);
            holder.address = (TextView) view.findViewById(R.id.txtAdress);
            holder.address2 = (TextView) view.findViewById(R.id.txtAdress2);
            holder.txtZipCode = (TextView) view.findViewById(R.id.txtZipCode);
            holder.incompleteDeliv = (TextView) view.findViewById(R.id.txtStopIncompleDeliv);
            holder.imgStopType = (ImageView) view.findViewById(R.id.imgStopType);

            // The holder travels with the view, so a recycled view skips the findViewById lookups.
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();

        }

        StopDTO tempValues = temporarylist.get(position);
        // A null entry returns the view without rebinding, so a recycled view keeps whatever the
        // previous row set.
        if (tempValues == null) {
            return view;
        }

        holder.stopNr.setText(String.valueOf(tempValues.getStopmumber()));
        holder.customerName.setText(tempValues.getCustomername());
        holder.stopStatus.setText(tempValues.getStatusDescription(context));
        setStatusColor(tempValues.getStatus());

        // The route stop code appears only when all three hold: the ROUTESORTING module is on,
        // ROUTECODECHECK is 2, and the stop has a code.
        if (hasRouteSorting && routeCodeCheck == 2 && tempValues.getRouteStopCode() != null) {

            // codes of length 5 or 6 already contain the route code
            boolean preCode = tempValues.getRouteStopCode().length() == 5 || tempValues.getRouteStopCode().length() == 6;
            String routeCode;
            if (preCode) {
                routeCode = tempValues.getRouteStopCode();
            } else {
                // Shorter or longer codes get the current route's code prepended, e.g. route code
                // "R7" and stop code "015" (length 3) show "R7015"; this costs a database query
                // per row.
                routeCode = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID()).getRouteCode()
                        + tempValues.getRouteStopCode();
            }
            holder.routeStopCode.setText(routeCode);
            holder.routeStopCode.setVisibility(View.VISIBLE);
        } else {
            holder.routeStopCode.setVisibility(View.GONE);
        }

        holder.address.setText(tempValues.getAddress1());
        // The second address line is hidden when null, empty or a single "-".
        if (tempValues.getAddress2() != null && !"-".equals(tempValues.getAddress2()) && !tempValues.getAddress2().isEmpty()) {
            holder.address2.setVisibility(View.VISIBLE);
            holder.address2.setText(tempValues.getAddress2());

        } else {
            holder.address2.setVisibility(View.GONE);
        }

        if (RouteAssistantApp.hasModule("SETTLEMENTACTIVE")) {
            // With SETTLEMENTACTIVE the order is city, state, zip, e.g. "Lyon", "X", "123" gives
            // "Lyon  X 123" (two spaces, since a space is appended before " X"); otherwise it is
            // zip first, giving "123 Lyon X".
            holder.txtZipCode.setText(tempValues.getCustomerCity() + " "
                    + (tempValues.getCustomerState() != null ? " " + tempValues.getCustomerState() : "")
                    + (tempValues.getCustomerZipcode() != null ? " " + tempValues.getCustomerZipcode() : ""));
        } else {
            holder.txtZipCode.setText((tempValues.getCustomerZipcode() != null ? tempValues.getCustomerZipcode() + " " : "") + tempValues.getCustomerCity()
                    + (tempValues.getCustomerState() != null ? " " + tempValues.getCustomerState() : ""));
        }

        // The incomplete-delivery label needs status 1, the laundry code equal to the DFD code,
        // transport items still to scan for this stop, and an access mode other than 2.
        if (tempValues.getStatus() == 1 && CustomerCode.DFD.getCode().equals(RouteAssistantApp.getLaundryCode())) {
            if (DatabaseHelper.getInstance().getTransportItemsDBManager().existTransportItemsStillToScan(tempValues.getId()) && tempValues.getAccessMode() != 2) {
                holder.incompleteDeliv.setVisibility(View.VISIBLE);
                holder.incompleteDeliv.setText(res.getString(R.string.txtIncompleteDelivery));
            } else {
                holder.incompleteDeliv.setVisibility(View.GONE);
            }
        } else {
            holder.incompleteDeliv.setVisibility(View.GONE);
        }
        setImageForStopType(tempValues.getId());

        return view;
    }

    /**
     * Statuses 0 and 3 share grey. Values outside 0–4 leave the text color unchanged, so a
     * recycled row keeps its previous color.
     */
    private void setStatusColor(int status) {

        if (status == 1) {
            holder.stopStatus.setTextColor(res.getColor(
                    R.color.textColorGreen));
        } else if (status == 2) {
            holder.stopStatus.setTextColor(res.getColor(
                    R.color.textColorOrange));
        } else if (status == 0) {
            holder.stopStatus.setTextColor(res.getColor(
                    R.color.textColorGrey));
        } else if (status == 3) {
            holder.stopStatus.setTextColor(res.getColor(
                    R.color.textColorGrey));
        } else if (status == 4) {
            holder.stopStatus.setTextColor(res.getColor(
                    R.color.textColorBlue));
        }

    }

    private void setImageForStopType(long stopGuid) {
        // Stop type comes from a separate stop-data lookup by stop id: 1 shows a right arrow, 2 a
        // left arrow, 4 a shuffle icon, and any other value clears the image.
        int stopType = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(stopGuid).getStopType();

        switch (stopType) {

            case 1: {
                holder.imgStopType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_arrow_right_tab));
                break;
            }

            case 2: {
                holder.imgStopType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_arrow_left_tab));
                break;
            }

            case 4: {
                holder.imgStopType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_shuffle));
                break;
            }

            default: {
                holder.imgStopType.setImageDrawable(null);
            }
        }
    }


    /**
     * Ids come from each stop's getId, so they follow the stop rather than its position.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    static class ViewHolder {

        TextView stopNr;
        TextView customerName;
        TextView address;
        TextView address2;
        TextView txtZipCode;
        TextView stopStatus;
        TextView incompleteDeliv;
        TextView routeStopCode;
        ImageView imgStopType;

    }

    @Override
    public Filter getFilter() {

        // Each call builds a new Filter, sharing this adapter's lists.
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Android runs this on the UI thread, so replacing temporarylist and notifying
                // happen together before the list redraws.
                temporarylist = (List<StopDTO>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<StopDTO> filteredStopList = new ArrayList<StopDTO>();
                // A null or empty query restores the full list by reference rather than copying
                // it.
                if (constraint == null || constraint.length() == 0) {
                    filterResults.values = stopsList;
                    filterResults.count = stopsList.size();

                } else {
                    for (int i = 0; i < stopsList.size(); i++) {
                        StopDTO originalStop = stopsList.get(i);
                        // The five fields are joined without separators, so a query can match
                        // across a field boundary. For example, customer "Ann" with stop number 5
                        // gives "Ann5…", which matches "n5". A null field is appended as the text
                        // "null".
                        StringBuilder tempstopinfo = new StringBuilder();
                        tempstopinfo.append(originalStop.getCustomername());
                        tempstopinfo.append(originalStop.getStopmumber());
                        tempstopinfo.append(originalStop.getCustomerCity());
                        tempstopinfo.append(originalStop.getAddress1());
                        tempstopinfo.append(originalStop.getAddress2());
                        // The match is a case-insensitive substring test using the default
                        // locale's lowercasing.
                        if (tempstopinfo.toString().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredStopList.add(originalStop);
                        }
                    }
                    filterResults.values = filteredStopList;
                    filterResults.count = filteredStopList.size();

                }
                return filterResults;
            }

        };

        return filter;
    }


}
