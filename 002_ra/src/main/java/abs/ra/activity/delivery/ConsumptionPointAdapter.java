/*
 * Supplies rows for a list of consumption points. Each row shows the department and point
 * description, a proof-of-visit scan icon, driver instructions and a colour-coded status. Rows are
 * recycled through a ViewHolder stored as the row's tag, so child views are looked up only when a
 * row is inflated.
 */
package abs.ra.activity.delivery;

import abs.ra.R;
import abs.ra.dao.ConsumptionPointDTO;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ConsumptionPointAdapter extends BaseAdapter{
	Context context;
    List<ConsumptionPointDTO> temporarylist;
    LayoutInflater inflater;
    Resources res;
    /**
     * Leaves every field null, so getCount reports 0 rows.
     */
    public ConsumptionPointAdapter(){
    	
    }
    public ConsumptionPointAdapter(Context context, Activity activity, List<ConsumptionPointDTO> list){
    	this.context = context;
    	this.temporarylist = list;
    	inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	res = context.getResources();
    }
    
    static class ViewHolder {

		TextView txtDepAndConsPointDesc;
		ImageView imgScanPOV;
		TextView txtConsPointInstructions;
		TextView txtConsPointStatus;
	}
    
    /**
     * Shared by every getView call; it holds only the holder of the row currently being bound.
     */
    ViewHolder holder;
	@Override
	public int getCount() {
		return temporarylist != null ? temporarylist.size() : 0;
	}

	@Override
	public ConsumptionPointDTO getItem(int position) {
		// A position past the end gives null instead of an exception.
		return temporarylist.size() > position ? temporarylist.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		ConsumptionPointDTO item = getItem(position);
		// Gives the consumption point ID, or 0 when there is no item at the position.
		return item != null ? item.getId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_consumption_point, null);
			holder = new ViewHolder();
			holder.txtDepAndConsPointDesc = (TextView) convertView
						.findViewById(R.id.txtDepAndConsPointDesc);
			holder.txtConsPointStatus = (TextView)convertView
						.findViewById(R.id.txtConsPointStatus);
			holder.txtConsPointInstructions = (TextView)convertView
						.findViewById(R.id.txtConsPointInstructions);
			holder.imgScanPOV = (ImageView)convertView.findViewById(R.id.imgPOVScan);
			
			// Stored so that a recycled row can reuse the cached views in the else branch.
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
		ConsumptionPointDTO dep = temporarylist.get(position);
		// A null entry returns the row unchanged, so a recycled row keeps whatever it showed
		// before.
		if(dep == null)
			return convertView;
		
		holder.txtDepAndConsPointDesc.setText(dep.getDepartment().getDepartmentDescription() + " " + dep.getConsPointDescription());
		// The scan icon appears only when the point has a non-null, non-empty POV barcode.
		if(dep.getPovBarcode() != null && !dep.getPovBarcode().equals("")){
			holder.imgScanPOV.setVisibility(View.VISIBLE);
		} else {
			holder.imgScanPOV.setVisibility(View.GONE);
		}
		
		holder.txtConsPointInstructions.setText(dep.getDriverInstruction());
		holder.txtConsPointStatus.setText(dep.getStatusDescription(context));
		// Status: 0 = not done, 1 = partially done, 2 = done
		if(dep.getStatus() == 0){
    		holder.txtConsPointStatus.setTextColor(res.getColor(R.color.textColorRed));
    	} else if(dep.getStatus() == 1){
    		holder.txtConsPointStatus.setTextColor(res.getColor(R.color.textColorOrange));
    	}else if(dep.getStatus() == 2){
    		holder.txtConsPointStatus.setTextColor(res.getColor(R.color.textColorGreen));
    	}
		
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Every row accepts clicks, whatever its status.
		return true;
	}

}
