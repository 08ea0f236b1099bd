/*
 * Turns a list of RouteDTO into list rows showing route number, description, weekday and date, a
 * colour-coded status, optionally a route code, the count of stops still to visit, and the last
 * upload time. RoutesActivity builds it from its route list and later replaces routesList
 * directly, then calls notifyDataSetChanged. Row views are reused through a ViewHolder kept in
 * each row's tag.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.util.ABSDateUtils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class RoutesAdapter extends BaseAdapter{


	Context context;
	// Layout Inflater
	LayoutInflater inflater;
	Resources res;

	/**
	 * A single holder field shared by all rows; each getView call overwrites it with the holder of
	 * the row being bound.
	 */
	ViewHolder holder;
	
	List<RouteDTO> routesList;
	
	// Identifies view wrapper pattern
    static class ViewHolder{
    	TextView routeCode;
    	TextView routeDesc;
    	TextView routeStatus;
    	TextView nrOfStops;
    	TextView lastUpload;
    }
	
    /** Constructor */
    public RoutesAdapter(){
    }
    
    /**
	 * Creates the adapter for the given routes
	 * @param context
	 * @param activity
	 * @param routesList
	 */
    public RoutesAdapter(Context context, Activity activity, List<RouteDTO> routesList) {
    		super();
    		
    		this.context = context;
    		this.routesList = routesList;
    		inflater  = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
   		    res = context.getResources();
   		 // Read once at construction, so a change to the ROUTESORTING module takes effect only
   		 // when a new adapter is built.
   		 hasRouteSorting = RouteAssistantApp.hasModule("ROUTESORTING");

    }
    
    @Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows.
		return ((routesList != null)?routesList.size():0);
	}

	@Override
	public RouteDTO getItem(int position) {
		// Returns null for a position past the end rather than throwing.
		return ((routesList != null) && (routesList.size() > position) ? routesList.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		RouteDTO item = getItem(position);
		// A missing item gives ID 0, which RoutesActivity would then store as the current route
		// ID.
		return (item != null ? item.getId() : 0);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		// A new row is inflated and its views looked up once; recycled rows take the holder back
		// from their tag.
		if(rowView == null){
	        rowView = inflater.inflate(R.layout.list_routes, null); 
	        holder = new ViewHolder();
	        holder.routeDesc = (TextView) rowView.findViewById(R.id.txtRoute);
	        holder.routeStatus = (TextView) rowView.findViewById(R.id.txtRouteStatus);
			// The route code view is looked up only when route sorting is enabled, and it is
			// filled only under the same check further down.
			if(hasRouteSorting){
				holder.routeCode = (TextView) rowView.findViewById(R.id.txtRouteCode);
			}

	        holder.nrOfStops = (TextView)rowView.findViewById(R.id.nrOfStops);
	        holder.lastUpload = (TextView)rowView.findViewById(R.id.lastUploadTimestamp);

	        rowView.setTag(holder);
		}else{
			holder = (ViewHolder) rowView.getTag();
		}

        RouteDTO route= routesList.get(position);
        if(route == null){
        	return rowView;
        }

        holder.routeStatus.setText(route.getRouteStatusDescription(context));
        
        // Status 1 shows blue, status 2 green, and any other value the default second-line colour.
        if(route.getRouteStatus() == 1) {
        	holder.routeStatus.setTextColor(res.getColor(R.color.textColorBlue));
        } else if(route.getRouteStatus() == 2) {
        	holder.routeStatus.setTextColor(res.getColor(R.color.textColorGreen));

        }else {
        	holder.routeStatus.setTextColor(res.getColor(R.color.listTextLine2Color));
        }

		// The driving date is read as a day and then taken at start of day, so only the date part
		// is printed.
		holder.routeDesc.setText(Integer.toString(route.getRouteNumber()) + " " + route.getRouteDescription() + ", "+ ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(route.getDrivingDate())) + " " +
				ABSDateUtils.formatDateUsingDeviceSettings(context, ABSDateUtils.fromLongToLocalDate(route.getDrivingDate()).atStartOfDay(), false));
        if(hasRouteSorting){
			holder.routeCode.setText(context.getResources().getString(R.string.routeCode)+": "+ route.getRouteCode());
			holder.routeCode.setVisibility(View.VISIBLE);
		}
		// Stops still to visit; for example 10 total, 6 settled and 1 undeliverable leave 3.
		int newStops = (route.getTotalStops() - route.getSettledStops() - route.getUndeliverableStops());
        holder.nrOfStops.setText(context.getResources().getString(R.string.numberOfStopsToBeVisited) + " "+newStops +" ");
        // A timestamp of -1 prints the not-yet-uploaded text instead of a date.
        if(route.getLastUploadTimeStamp() == -1) {
            holder.lastUpload.setText(context.getResources().getString(R.string.lastUploadTimestamp) +" "
                +context.getResources().getString(R.string.notUploadedYet));
        }else {
            holder.lastUpload.setText(context.getResources().getString(R.string.lastUploadTimestamp)+" "+
                    ABSDateUtils.formatDateUsingDeviceSettings(context, ABSDateUtils.fromLongToLocalDateTime(route.getLastUploadTimeStamp()), true));
        }

		return rowView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}


    private boolean hasRouteSorting;
}
