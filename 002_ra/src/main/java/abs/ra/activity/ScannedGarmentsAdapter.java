/*
 * Binds scanned garment transactions to rows and filters them by text in the same way as the
 * container adapter. getView inflates or recycles a row, stores its holder in the shared holder
 * field, and then calls populateViewHolder. That method reads the holder, so it must run only
 * after getView has set it. populateViewHolder takes the current transaction type and module flags
 * from RouteAssistantApp. Under type 806 it shows the reason code and a bill-now amount worked out
 * from the customer product's price and insurance, and under other types it shows string10
 * instead. When double3 is set, it is used as a grade id for a database lookup.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ScannedGarmentsAdapter extends BaseAdapter implements Filterable{

	Context	context;

	List<TransactionDTO>	transactionList;

	LayoutInflater			inflater;

	/**
	 * This is the list that rows are read from. The filter replaces it, while transactionList
	 * stays as the full source to search.
	 */
	public List<TransactionDTO>	temporarylist;

	ViewHolder	holder;

	public ScannedGarmentsAdapter(Context c, Activity activity, List<TransactionDTO> list) {

		transactionList = list;
		temporarylist = list;
		context = c;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return temporarylist != null ? temporarylist.size() : 0;
	}

	@Override
	public TransactionDTO getItem(int i) {

		// A position past the end yields null, and getItemId then reports 0.
		return temporarylist.size() > i ? temporarylist.get(i) : null;
	}

	@Override
	public long getItemId(int i) {

		TransactionDTO item = getItem(i);
		return item != null && item.getId() != null ? item.getId() : 0;
	}

	@Override
	public boolean isEnabled(int position) {

		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Seven views are looked up once per inflated row and kept in the tag so that recycled
			// rows reuse them.
			convertView = inflater.inflate(R.layout.list_items_scanned, null);
			holder = new ViewHolder();
			holder.garmentName = (TextView) (convertView.findViewById(R.id.txtItemScannedDescription));
			holder.idCode = (TextView) (convertView.findViewById(R.id.txtItemScannedIDCode));
			holder.flagDescription = (TextView) (convertView.findViewById(R.id.txtFlagDescription));
			holder.txtGradeNew = (TextView) (convertView.findViewById(R.id.txtNewItemGrade));
			holder.txtGrade = (TextView) (convertView.findViewById(R.id.txtItemGrade));
			holder.txtBillNow = (TextView) convertView.findViewById(R.id.txtBillNow);
			holder.txtMBYO = (TextView) convertView.findViewById(R.id.txtMBYO);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		TransactionDTO item = temporarylist.get(position);
		if (item == null) {
			return convertView;
		}

		// populateViewHolder writes through the holder field that the branch above has just set.
		this.populateViewHolder(item);

		return convertView;
	}
	
	
	
	private void populateViewHolder(TransactionDTO transaction)
	{
		// 806 = soil transaction, status 2 = replacement needed
		boolean isReturned = RouteAssistantApp.getCurrentTransactionType() == 806 
				&& transaction.getStatus().intValue() == 2 && transaction.getExportedTimestamp() == null;
		
		// A returned row gets the resource text upper-cased after a " - " separator, and every
		// other row gets an empty suffix.
		String returned = isReturned ? " - " + context.getResources().getString(R.string.returned) :"";
		returned = returned.toUpperCase();
		
		// Recycled rows can still carry visible grade and buyout views from an earlier item, so
		// these are hidden first and shown again only when this item qualifies.
		holder.txtGradeNew.setVisibility(View.GONE);		
		holder.txtGrade.setVisibility(View.GONE);
		holder.txtMBYO.setVisibility(View.GONE);
		
		String name = "";
		String prodDesc = "";
		CustomerProductDTO customerProduct = null;
		ReasonCodeDTO reasonCode = null;
		
		if(transaction.getWearerDto() != null)
			name = transaction.getWearerDto().getFullName();
		
		if(transaction.getWearerInvDto() != null)
			prodDesc = transaction.getWearerInvDto().getProductDTO().getProductDescription();
		
		if(transaction.getCustomerProductDTO() != null)
			customerProduct = transaction.getCustomerProductDTO();
		
		if(transaction.getReasonCodeDTO() != null)
			reasonCode = transaction.getReasonCodeDTO();
		
		// Concatenation turns a null string1 into the text "null".
		holder.idCode.setText(transaction.getString1() + returned);  
		holder.garmentName.setText(name + " " + prodDesc);
		
		// Show Merchandise buyout charge only when module enabled
		if (RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE") && transaction.getCustomerProductDTO() != null && transaction.getCustomerProductDTO().isMerchandiseBuyoutCharge())
		{
			holder.txtMBYO.setVisibility(View.VISIBLE);
			holder.txtMBYO.setText(R.string.wearerProdMBYO);
			holder.txtMBYO.setTextColor(Utils.getColor(R.color.textColorRed));
		}
		
		// The default colour is set before the red override so that a recycled row that was red
		// does not stay red.
		holder.idCode.setTextColor(Utils.getColor(R.color.listTextLine2Color));
		if(isReturned)
			holder.idCode.setTextColor(Utils.getColor(R.color.textColorRed));

		
		// Hidden for every row and made visible again only in the 806 branch.
		holder.txtBillNow.setVisibility(View.GONE);
		
		if(RouteAssistantApp.getCurrentTransactionType() == 806){
			holder.flagDescription.setText(transaction.getReasonCodeDTO().getDescription());
			// A weight of 1 here, against 1.5 in the other branch, leaves room for the bill-now
			// amount that sits beside it.
			holder.flagDescription.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			holder.txtBillNow.setVisibility(View.VISIBLE);
			double totalCost = 0;
			
			// totalCost stays 0 unless both a customer product and a reason code are present and a
			// replacement price exists. With price 12.5 and damageInsurance 1, the cost is 0 when
			// the reason code does not bypass insurance and 12.5 when it does. With
			// damageInsurance 0, the cost is 12.5 either way.
			if(customerProduct != null && reasonCode != null)
			{
				if(customerProduct.getReplacementPrice() != null)
				{
					if(customerProduct.getDamageInsurance() == 1 && !reasonCode.isByPassCustomerInsurance())
						totalCost = 0;
					else
						totalCost = customerProduct.getReplacementPrice();
					
				} else
				{
					if(customerProduct.getDamageInsurance() == 1)
					{
						if(!reasonCode.isByPassCustomerInsurance())
						{
							// Insurance has been paid
						} 
					}
				}
					
			}
			
			// The amount is formatted with the app-wide number of price decimals.
			holder.txtBillNow.setText("$ " + Utils.formatDouble(totalCost, RouteAssistantApp.getNoOfPriceDecimals()));
		}
		else{
			holder.flagDescription.setText(transaction.getString10());
			holder.flagDescription.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float)1.5));
		}
		
		if(transaction.getDouble3() != null){
			// double3 is read as a grade id and truncated to a long. This database lookup runs
			// each time a row is bound.
			GradeDTO grade = DatabaseHelper.getInstance().getGradeDBManager().queryForId(transaction.getDouble3().longValue());
			if(grade != null){
				holder.txtGradeNew.setVisibility(View.VISIBLE);
				holder.txtGrade.setVisibility(View.VISIBLE);
				holder.txtGrade.setText(grade.getGradeCode() + "-" + grade.getGradeDescription());
			}
		}
	}
	
	static class ViewHolder {
		TextView		garmentName;
		TextView		idCode;
		TextView		flagDescription;
		TextView		txtGrade;
		TextView		txtGradeNew;
		TextView		txtBillNow;
		TextView		txtMBYO;	//Merchandise Buyout Charge
	}

	/**
	 * Same matching rule as the container adapter: string1, string2 and string3 are joined,
	 * lower-cased and searched for the lower-cased constraint.
	 */
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				temporarylist = (List<TransactionDTO>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<TransactionDTO> filteredArray = new ArrayList<TransactionDTO>();

				if (constraint != null && constraint.length() != 0) {
					for (int i = 0; i < transactionList.size(); i++) {
						TransactionDTO t = transactionList.get(i);
						String combinedInfo = "";
						String s1 = t.getString1();
						String s2 = t.getString2();
						String s3 = t.getString3();

						combinedInfo = combinedInfo + s1;
						combinedInfo = combinedInfo + s2;
						combinedInfo = combinedInfo + s3;
						combinedInfo = combinedInfo.toLowerCase();

						if (combinedInfo.contains(constraint.toString().toLowerCase())) {
							filteredArray.add(t);
						}
					}
					results.values = filteredArray;
					results.count = filteredArray.size();
				} else {
					// An empty or null constraint publishes the source reference itself, which
					// makes the displayed list and the source the same object again.
					results.values = transactionList;
					results.count = transactionList.size();
				}
				return results;
			}
		};
		return filter;
	}
}
