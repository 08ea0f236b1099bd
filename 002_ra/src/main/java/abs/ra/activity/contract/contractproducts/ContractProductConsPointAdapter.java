package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Binds the consumption points of the current contract product to RecyclerView rows: department
 * and consumption point, delivery frequency, circulating inventory, billing quantity and the
 * status of the point's pending transaction (505 added, 506 quit, 507 updated). A "*" marks a
 * quantity that changes in the future.
 */
public class ContractProductConsPointAdapter extends RecyclerView.Adapter<ContractProductConsPointAdapter.ViewHolder> {

	private Resources res;

	private List<ConsumpPointProdDTO> consPointProductList;

	public ContractProductConsPointAdapter(Context ctx, List<ConsumpPointProdDTO> consPointProductList) {
		this.consPointProductList = consPointProductList;
		res = ctx.getResources();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
		View itemView = LayoutInflater.from(vg.getContext()).inflate(R.layout.list_contract_product_cons_points, vg, false);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.itemView.setLongClickable(true);
		ConsumpPointProdDTO consPointProduct = consPointProductList.get(position);

		ConsumptionPointDTO consumptionPoint = consPointProduct.getConsumptionPoint();
		String description = "";
		if (consumptionPoint != null) {
			if (consumptionPoint.getDepartment() != null) {
				DatabaseHelper.getInstance().getDepartmentDBMgr().refresh(consumptionPoint.getDepartment());
				description = consumptionPoint.getDepartment().getDepartmentDescription() + " ";
			}
			description += consumptionPoint.getConsPointDescription();
		}
		holder.txtConsPoint.setText(description);

		// A frequency of 1 shows only the weekly text, 2 shows "2" followed by it.
		holder.txtFrequency.setText((consPointProduct.getDeliveryFreq() == 1 ? "" : String.valueOf(consPointProduct.getDeliveryFreq()))
				+ res.getString(R.string.txtWeekly));
		holder.txtCircInventory.setText(consPointProduct.getCircInventory() + (consPointProduct.isFutureCIChange() ? "*" : ""));
		holder.txtBillingQty.setText(consPointProduct.getBillingQty() + (consPointProduct.isFutureBQChange() ? "*" : ""));

		setStatus(holder, consPointProduct);
	}

	/**
	 * Holders are reused, so the label is cleared before the status of this row is set.
	 */
	private void setStatus(ViewHolder holder, ConsumpPointProdDTO consPointProduct) {
		holder.txtStatus.setText("");
		TransactionDTO transaction = DatabaseHelper.getInstance().getTransactionDBManager()
				.getTransactionForConsPointProduct(consPointProduct.getId());
		if (transaction == null || transaction.getType() == null) {
			return;
		}
		switch (transaction.getType()) {
			case 505:
				holder.txtStatus.setText(res.getString(R.string.textWearerStatusAdded));
				holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
				break;
			case 506:
				holder.txtStatus.setText(res.getString(R.string.textWearerStatusQuit));
				holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorRed));
				break;
			case 507:
				holder.txtStatus.setText(res.getString(R.string.textWearerStatusUpdated));
				holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorBrown));
				break;
			default:
				break;
		}
	}

	/**
	 * The consumption point product at the position, or null past the end.
	 */
	public ConsumpPointProdDTO getItem(int position) {
		return consPointProductList != null && consPointProductList.size() > position ? consPointProductList.get(position) : null;
	}

	/**
	 * The id of the consumption point product at the position, 0 past the end.
	 */
	@Override
	public long getItemId(int position) {
		ConsumpPointProdDTO item = getItem(position);
		return item != null ? item.getId() : 0;
	}

	@Override
	public int getItemCount() {
		return consPointProductList != null ? consPointProductList.size() : 0;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		private TextView txtConsPoint;
		private TextView txtStatus;
		private TextView txtFrequency;
		private TextView txtCircInventory;
		private TextView txtBillingQty;

		public ViewHolder(View itemView) {
			super(itemView);
			txtConsPoint = itemView.findViewById(R.id.sc_txtConsPointDescription);
			txtStatus = itemView.findViewById(R.id.sc_txtConsPointStatus);
			txtFrequency = itemView.findViewById(R.id.sc_txtConsPointFrequency);
			txtCircInventory = itemView.findViewById(R.id.sc_txtConsPointCircInventory);
			txtBillingQty = itemView.findViewById(R.id.sc_txtConsPointBillingQty);
		}
	}
}
