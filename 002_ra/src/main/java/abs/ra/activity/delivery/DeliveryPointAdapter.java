/*
 * Supplies rows for the list of delivery points, each showing the point's description and a status
 * text coloured by status. Rows are recycled through a ViewHolder kept as the view's tag, so child
 * views are looked up only when a row is inflated.
 */
package abs.ra.activity.delivery;

import abs.ra.R;
import abs.ra.dao.DeliveryPointDTO;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DeliveryPointAdapter  extends BaseAdapter {
	Context context;
    List<DeliveryPointDTO> temporarylist;
    LayoutInflater inflater;
    Resources res;

    public DeliveryPointAdapter(Context context, Activity activity, List<DeliveryPointDTO> list){
    	this.context = context;
    	this.temporarylist = list;
    	inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	res = context.getResources();
    }
    
    static class ViewHolder {

		TextView txtDelivPointDesc;
		TextView txtDelivPointStatus;
	}
    
    /**
     * A single field shared by all getView calls, holding the holder of the row being bound.
     */
    ViewHolder holder;
	@Override
	public int getCount() {
		return temporarylist != null ? temporarylist.size() : 0;
	}

	@Override
	public DeliveryPointDTO getItem(int position) {
		// Returns null instead of throwing when the position is past the end of the list.
		return temporarylist.size() > position ? temporarylist.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		DeliveryPointDTO item = getItem(position);
		// Returns the delivery point ID, which DeliveryPointsActivity stores as the current
		// delivery point; 0 when there is no item.
		return item != null ? item.getDeliveryPointID() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_deliverypoint, null);
			holder = new ViewHolder();
			holder.txtDelivPointDesc = (TextView)convertView
						.findViewById(R.id.txtDeliveryPointDesc);
			holder.txtDelivPointStatus = (TextView)convertView
						.findViewById(R.id.txtDeliveryPointStatus);
			
			// Lets a recycled row skip the findViewById lookups.
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
		DeliveryPointDTO dep = temporarylist.get(position);
		// A null entry leaves the row as it was.
		if(dep == null)
			return convertView;
		
		holder.txtDelivPointDesc.setText(dep.getDeliveryPointDescription());
		holder.txtDelivPointStatus.setText(dep.getStatusDescription(context));
		
		// Status: 0 = not done, 1 = partially done, 2 = done
		if(dep.getStatus() == 0){
    		holder.txtDelivPointStatus.setTextColor(res.getColor(R.color.textColorRed));
    	} else if(dep.getStatus() == 1){
    		holder.txtDelivPointStatus.setTextColor(res.getColor(R.color.textColorOrange));
    	}else if(dep.getStatus() == 2){
    		holder.txtDelivPointStatus.setTextColor(res.getColor(R.color.textColorGreen));
    	}
		
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Every row can be clicked, including points already done.
		return true;
	}

}
