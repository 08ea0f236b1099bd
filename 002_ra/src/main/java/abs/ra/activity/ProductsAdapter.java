/*
 * Adapts a list of delivery products to a ListView using the stop-details row layout. Each row
 * shows the size and product description, the product code, the two quantities, and a tube line
 * only for the laundry whose code matches CustomerCode.BDE. Rows are reused through a ViewHolder
 * stored in each view's tag.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryProduct;
import abs.ra.util.CustomerCode;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ProductsAdapter extends BaseAdapter {

	/**
	 * Used only to read the tube label string in getView.
	 */
	Context context;
	List<DeliveryProduct> temporarylist;
	LayoutInflater inflater;
	ViewHolder holder;


	/**
	 * Leaves every field unset. getCount then reports 0.
	 */
	public ProductsAdapter() {

	}

	public ProductsAdapter(Context context, Activity activity, List<DeliveryProduct> list) {
		super();
		this.context = context;
		this.temporarylist = list;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		if (temporarylist != null) {
			return temporarylist.size();
		}
		return 0;
	}

	public DeliveryProduct getItem(int pos) {
		// Unlike getCount, this does not check for a null list, and a position past the end
		// returns null.
		if (temporarylist.size() > pos) {
			return temporarylist.get(pos);
		}
		return null;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		// A new row is inflated and its five text views are cached only when no view is given to
		// reuse.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_stopdetails, null);
			holder = new ViewHolder();

			holder.txtDelivProdSizeDesc = (TextView) vi.findViewById(R.id.txtStopDetailsProdSizeDesc);
			holder.txtDelivProdCode = (TextView) vi.findViewById(R.id.txtStopDetailsProdCode);
			holder.txtDelivTube = (TextView) vi.findViewById(R.id.txtStopDetailsTube);
			holder.txtDelivQty = (TextView) vi.findViewById(R.id.txtStopDetailsDelivQty);
			holder.txtDelivPickUpQty = (TextView) vi.findViewById(R.id.txtStopDetailsDelivPickUpQty);

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		DeliveryProduct stopProduct = temporarylist.get(position);
		// A null entry returns the row as it is, still showing its previous contents.
		if (stopProduct == null) {
			return vi;
		}

		// A size description of "-" or "." stands for no size, so only the product description is
		// shown. Otherwise the two are joined with a space, for example "XL" and "Shirt" give "XL
		// Shirt".
		if ("-".equals(stopProduct.getSizeDescription()) || ".".equals(stopProduct.getSizeDescription())) {
			holder.txtDelivProdSizeDesc.setText(stopProduct.getProductDescription());
		} else {
			holder.txtDelivProdSizeDesc.setText(stopProduct.getSizeDescription() + " " + stopProduct.getProductDescription());
		}

		holder.txtDelivProdCode.setText(stopProduct.getProductCode());

		// The tube line is hidden for every laundry code except the BDE one. There it reads the
		// tube label, a space and the product's tube value.
		if (!CustomerCode.BDE.getCode().equals(RouteAssistantApp.getLaundryCode())){
			holder.txtDelivTube.setVisibility(View.GONE);
		} else {
			holder.txtDelivTube.setVisibility(View.VISIBLE);
			holder.txtDelivTube.setText(context.getResources().getString(R.string.txtTube) +" "+ stopProduct.getTube());
		}
		// getToDeliverQty fills the pick-up view and getToPickUpQty fills the delivery view.
		holder.txtDelivPickUpQty.setText(stopProduct.getToDeliverQty());
		holder.txtDelivQty.setText(stopProduct.getToPickUpQty());

		return vi;
	}

	static class ViewHolder {
		TextView txtDelivProdSizeDesc, txtDelivProdCode, txtDelivTube, txtDelivQty, txtDelivPickUpQty;
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
}
