/*
 * Products are shown through getShownList, which returns filteredList when a filter result is
 * stored and productsList otherwise. getCount, getItem and getView all read through it.
 * getFilter's Filter matches the lower-cased search text against each product's code and
 * description joined by a space. publishResults then stores the match list, or null when there is
 * no text, and calls notifyDataSetChanged. Android runs performFiltering off the main thread and
 * publishResults on it.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ProductDTO;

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

/**
 * Lists products (code and description) a wearer can get, and filters them by code or
 * description. productsList is the full list; the screens may replace it and notify.
 */
public class WearerProductsAdapter extends BaseAdapter implements Filterable {

	/**
	 * Not copied here; every filtering pass iterates this list as it is at that time.
	 */
	List<ProductDTO> productsList;

	/**
	 * Rows shown while a filter text is set; null shows productsList.
	 */
	List<ProductDTO> filteredList;

	LayoutInflater inflater;
	/**
	 * Shared field reassigned on each getView call; it only holds the row currently being bound.
	 */
	ViewHolder holder;

	public WearerProductsAdapter(Context context, Activity activity, List<ProductDTO> productsList) {
		this.productsList = productsList;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private List<ProductDTO> getShownList() {
		return filteredList != null ? filteredList : productsList;
	}

	@Override
	public int getCount() {
		// Either list may be null, which counts as no rows.
		return getShownList() != null ? getShownList().size() : 0;
	}

	@Override
	public ProductDTO getItem(int position) {
		List<ProductDTO> list = getShownList();
		// A position beyond the shown list gives null, which getView and getItemId both handle.
		return list != null && list.size() > position ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		ProductDTO item = getItem(position);
		return item != null ? item.getId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_wearer_products, null);
			holder = new ViewHolder();
			holder.txtProductCode = (TextView) convertView.findViewById(R.id.sc_txtWearerProductCode);
			holder.txtProductDescription = (TextView) convertView.findViewById(R.id.sc_txtWearerProductDescription);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ProductDTO item = getItem(position);
		// A null item leaves a recycled row showing its old texts.
		if (item == null) {
			return convertView;
		}

		holder.txtProductCode.setText(item.getProductCode());
		holder.txtProductDescription.setText(item.getProductDescription());

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// A new Filter is made on each call; it keeps no state of its own and writes only
		// filteredList.
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// A null value here restores the full productsList.
				filteredList = (List<ProductDTO>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null productsList also stores null, so getShownList falls back to
				// productsList, which is null, and the count is 0.
				if (constraint == null || constraint.length() == 0 || productsList == null) {
					// No text: the full list is shown again.
					results.values = null;
					results.count = productsList != null ? productsList.size() : 0;
					return results;
				}
				// Search text "12 sh" matches code "AB12" with description "Shirt", because the
				// joined text "ab12 shirt" contains it across the space.
				String search = constraint.toString().toLowerCase();
				List<ProductDTO> filtered = new ArrayList<>();
				for (ProductDTO product : productsList) {
					// A missing code or description counts as empty text, so a null field cannot
					// break the match.
					String combined = (product.getProductCode() != null ? product.getProductCode() : "") + " "
							+ (product.getProductDescription() != null ? product.getProductDescription() : "");
					if (combined.toLowerCase().contains(search)) {
						filtered.add(product);
					}
				}
				results.values = filtered;
				results.count = filtered.size();
				return results;
			}
		};
	}

	static class ViewHolder {
		TextView txtProductCode;
		TextView txtProductDescription;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
