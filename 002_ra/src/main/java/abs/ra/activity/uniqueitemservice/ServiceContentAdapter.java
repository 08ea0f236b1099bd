package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Binds the content lines of the current unique item service to RecyclerView rows: the content
 * product and a quantity column. In order mode the column holds the top-up quantity ordered for the
 * content (type 850 transaction), editable while ordering is allowed; in removal mode there is no
 * quantity column; in delivery mode it holds the quantity delivered from the item's delivery note,
 * editable once delivery editing is switched on.
 */
public class ServiceContentAdapter extends RecyclerView.Adapter<ServiceContentAdapter.ViewHolder> {

	private final Context context;
	private final List<UISContentDTO> contentList;

	/** Quantity can be typed in. */
	private final boolean isEditable;
	/** Removal screen: contents only, no quantity column. */
	private final boolean isRemoval;
	/** Delivery screen: the column holds the delivered quantity. */
	private final boolean isDelivery;

	/**
	 * Order or removal mode.
	 *
	 * @param isEditable the top-up quantity can be changed
	 * @param isRemoval  the screen removes the item, no quantity column is shown
	 */
	public ServiceContentAdapter(Context context, List<UISContentDTO> contentList, boolean isEditable, boolean isRemoval) {
		this.context = context;
		this.contentList = contentList;
		this.isEditable = isEditable && !isRemoval;
		this.isRemoval = isRemoval;
		this.isDelivery = false;
	}

	/**
	 * Delivery mode.
	 *
	 * @param isDelivery         the column holds the delivered quantity
	 * @param enableEditDelivery 1 lets the delivered quantity be changed
	 */
	public ServiceContentAdapter(Context context, List<UISContentDTO> contentList, boolean isDelivery, int enableEditDelivery) {
		this.context = context;
		this.contentList = contentList;
		this.isDelivery = isDelivery;
		this.isEditable = enableEditDelivery == 1;
		this.isRemoval = false;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
		View itemView = LayoutInflater.from(vg.getContext()).inflate(R.layout.list_service_content, vg, false);
		final ViewHolder holder = new ViewHolder(itemView);
		holder.etQuantity.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text set while binding is not an edit by the user.
				if (holder.isBinding) {
					return;
				}
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION && position < contentList.size()) {
					quantityChanged(contentList.get(position), s.toString());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		UISContentDTO content = contentList.get(position);
		holder.isBinding = true;

		holder.txtContent.setText(DatabaseHelper.getInstance().getProductDbMgr()
				.getProductDescriptionForProductID(content.getContentProductId()));

		if (isRemoval) {
			holder.txtQuantity.setVisibility(View.GONE);
			holder.etQuantity.setVisibility(View.GONE);
			holder.isBinding = false;
			return;
		}

		String quantity = isDelivery ? getDeliveredQuantity(content) : String.valueOf(getOrderedQuantity(content));
		if (isEditable) {
			holder.txtQuantity.setVisibility(View.GONE);
			holder.etQuantity.setVisibility(View.VISIBLE);
			holder.etQuantity.setText(quantity);
		} else {
			holder.etQuantity.setVisibility(View.GONE);
			holder.txtQuantity.setVisibility(View.VISIBLE);
			holder.txtQuantity.setText(quantity);
		}
		holder.isBinding = false;
	}

	/**
	 * A typed quantity is kept right away: in delivery mode on the content's delivery line, in
	 * order mode as the top-up order of the content.
	 */
	private void quantityChanged(UISContentDTO content, String text) {
		int quantity = Utils.isNumber(text) ? Utils.getInteger(text) : 0;
		if (isDelivery) {
			if (content.getDeliveryPickUpDTO() != null) {
				content.getDeliveryPickUpDTO().setToDeliverQty(String.valueOf(Math.max(quantity, 0)));
			}
		} else if (context instanceof ScanServiceActivity) {
			((ScanServiceActivity) context).createOrderingTopUpTransaction(content, Math.max(quantity, 0));
		}
	}

	private String getDeliveredQuantity(UISContentDTO content) {
		if (content.getDeliveryPickUpDTO() == null || content.getDeliveryPickUpDTO().getToDeliverQty() == null) {
			return "0";
		}
		return content.getDeliveryPickUpDTO().getToDeliverQty();
	}

	/**
	 * The quantity of the top-up already ordered for this content of the current item, 0 if none.
	 */
	private long getOrderedQuantity(UISContentDTO content) {
		if (!(context instanceof ScanServiceActivity)) {
			return 0;
		}
		TransactionDTO order = ((ScanServiceActivity) context).getTopUpOrderTransaction(content);
		return order != null && order.getLong2() != null ? order.getLong2() : 0;
	}

	@Override
	public int getItemCount() {
		return contentList != null ? contentList.size() : 0;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		private TextView txtContent;
		private TextView txtQuantity;
		private EditText etQuantity;
		private boolean isBinding;

		public ViewHolder(View itemView) {
			super(itemView);
			txtContent = itemView.findViewById(R.id.sc_txtServiceContentProduct);
			txtQuantity = itemView.findViewById(R.id.sc_txtServiceContentQty);
			etQuantity = itemView.findViewById(R.id.sc_etServiceContentQty);
		}
	}
}
