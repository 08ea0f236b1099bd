/*
 * Builds one row per soil count product: description with size, product code, then soil, ruin and
 * lost counts taken from the product's attached transaction, with "-" for any missing value. An
 * autosoil marker appears only when the mandatory soil count setting is 1, settlement is active,
 * the product is auto soil and no soil count transaction exists for it yet. Rows are recycled
 * through a tagged view holder.
 */
package abs.ra.activity.soilcount;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.SoilCountProduct;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SoilCountProductAdapter extends BaseAdapter
{
	/**
	 * The list reference is kept as the caller passed it. The activity holds the same list.
	 */
	List<SoilCountProduct> temporaryList;
	/**
	 * Reassigned on every getView call, so it only refers to the row currently being bound.
	 */
	ViewHolder holder;
	LayoutInflater inflater;
	/**
	 * Read once, in the constructor. The activity builds a new adapter on every resume, which is
	 * when a changed setting takes effect.
	 */
	boolean isSoilCountLoss;

	public SoilCountProductAdapter(Context context, Activity activity, List<SoilCountProduct> products)
	{
		this.temporaryList = products;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		isSoilCountLoss = RouteAssistantApp.getBooleanConfigurationValue("SOILCOUNTLOSS");
	}

	@Override
	public int getCount()
	{
		// A null list shows zero rows rather than throwing.
		return temporaryList != null ? temporaryList.size() : 0;
	}

	@Override
	public SoilCountProduct getItem(int position)
	{
		// A position at or past the end gives null instead of an index exception.
		return temporaryList.size() > position ? temporaryList.get(position) : null;
	}


	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_soil_count_products, null);
			holder = new ViewHolder();
			holder.txtProductDescAndSize = convertView.findViewById(R.id.txtProductDesc);
			holder.txtProductCode = convertView.findViewById(R.id.txtProductCode);
			holder.txtSoilCount = convertView.findViewById(R.id.txtSoilCountValue);
			holder.txtProductAutosoil = convertView.findViewById(R.id.txtProductAutosoil);
			holder.txtRuin = convertView.findViewById(R.id.txtRuinCountValue);
			holder.txtLost = convertView.findViewById(R.id.txtLostCountValue);

			// Storing the holder in the view's tag lets recycled rows skip the findViewById
			// lookups.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		SoilCountProduct product = temporaryList.get(position);

		// A null entry returns the view without setting any of its text.
		if (product == null)
			return convertView;

		// A size of "-" or "." is left out. For example, "Towel" with size "XL" shows "Towel XL",
		// while "Towel" with size "-" shows just "Towel".
		if("-".equals(product.getSizeDescription()) || ".".equals(product.getSizeDescription()))
		{
			holder.txtProductDescAndSize.setText(product.getProductDescription());
		}
		else
		{
			holder.txtProductDescAndSize.setText(product.getProductDescription() + " " + product.getSizeDescription());
		}

		holder.txtProductCode.setText(product.getProductCode());

		holder.txtRuin.setVisibility(isSoilCountLoss ? View.VISIBLE : View.GONE);
		holder.txtLost.setVisibility(isSoilCountLoss ? View.VISIBLE : View.GONE);

		if(product.getTransactionDTO() != null) {
			// long2, long3 and long4 feed the soil, ruin and lost columns. For example, long2 = 12
			// with long3 null shows "12" and "-". When the loss flag is off, ruin and lost get "-"
			// but stay hidden.
			holder.txtSoilCount.setText(product.getTransactionDTO().getLong2() != null ? String.valueOf(product.getTransactionDTO().getLong2()) : "-");
			holder.txtRuin.setText(isSoilCountLoss && product.getTransactionDTO().getLong3() != null ? String.valueOf(product.getTransactionDTO().getLong3()) : "-");
			holder.txtLost.setText(isSoilCountLoss && product.getTransactionDTO().getLong4() != null ? String.valueOf(product.getTransactionDTO().getLong4()) : "-");
		}
		else{
			holder.txtSoilCount.setText("-");
			holder.txtRuin.setText("-");
			holder.txtLost.setText("-");
		}

		// This is a database query that runs every time a row is bound, including when a row is
		// recycled during scrolling.
		boolean existsASoilCountTransaction = DatabaseHelper.getInstance().getTransactionDBManager().existsSoilCountPerSoilTicketTransaction(product.getId());

		// All four conditions must hold for the marker to show. Once a soil count transaction
		// exists for the product, the marker is hidden.
		if (RouteAssistantApp.getIntegerConfigurationValue("RAMANDATORYSOILCOUNT") == 1 &&
				RouteAssistantApp.getSettlementActive()  &&
				(product.isAutoSoil()&&
						!existsASoilCountTransaction))
		{
			holder.txtProductAutosoil.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.txtProductAutosoil.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder
	{
		TextView txtProductDescAndSize;
		TextView txtProductCode;
		TextView txtProductAutosoil;
		TextView txtSoilCount;
		TextView txtRuin;
		TextView txtLost;
	}
}
