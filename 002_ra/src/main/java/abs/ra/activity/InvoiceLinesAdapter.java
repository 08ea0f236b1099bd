/*
 * Binds invoice lines to rows of an Android list and lets the user narrow them with a text filter.
 * The constructor reads display settings. For a non-empty list it also checks whether a
 * full-credit transaction exists for the current invoice. getView reuses or inflates a row, lays
 * it out by line type, and finishes every non-summary row with an amount and a colour for the
 * code. Amounts combine each line's prebilled value with adjustments read from the transaction
 * database, or from the Vertex tax helper for tax lines when that module is present. The filter
 * swaps the list that getCount, getItem and getView read, and leaves the full list untouched.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.helpers.VertexTaxHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class InvoiceLinesAdapter extends BaseAdapter implements Filterable {

	public static final String NUMBER = "#";
	/**
	 * Separator between the parts of the text that the filter searches.
	 */
	public static final String COMMA = ",";
	/**
	 * Holder of the row bound most recently in getView; showZeroAdjAmount and showAdjustmentAmount
	 * write through this field, so they must run only after getView has set it for the current
	 * row.
	 */
	ViewHolder holder;
	/**
	 * Full, unfiltered lines; every filter pass starts from this list.
	 */
	List<InvoiceLineDTO> invoiceLinesList;
	/**
	 * Lines currently displayed; starts as the same list object as invoiceLinesList and is
	 * replaced by each published filter result.
	 */
	List<InvoiceLineDTO> temporarylist;

	LayoutInflater inflater;

	/**
	 * These two-decimal defaults are replaced in the constructor by the app settings.
	 */
	int nrOfAmountDecimals = 2;
	int nrOfPriceDecimals = 2;

	/**
	 * Pattern 0 prints quantities as whole numbers, e.g. 9 prints as 9.
	 */
	public DecimalFormat qtyForm = new DecimalFormat("0");
	/**
	 * Read once in the constructor; when true, every row shows a zero adjusted amount instead of
	 * its computed total.
	 */
	boolean existsFullCreditTrans = false;
	Resources res;

	private boolean hasModuleVertexTax;


	public InvoiceLinesAdapter(Context actContext, Activity act, List<InvoiceLineDTO> objects) {

		invoiceLinesList = objects;
		temporarylist = invoiceLinesList;
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		res = actContext.getResources();

		// The credit lookup uses the app's current invoice id, not the lines, and is skipped for
		// an empty list, so the flag stays false then.
		if (!objects.isEmpty()) {
			existsFullCreditTrans = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(RouteAssistantApp.getCurrentInvoiceID());
		}

		nrOfAmountDecimals = RouteAssistantApp.getNoOfAmountDecimals();
		nrOfPriceDecimals = RouteAssistantApp.getNoOfPriceDecimals();

		hasModuleVertexTax = RouteAssistantApp.hasModule("VERTEXTAX");

	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return temporarylist != null ? temporarylist.size() : 0;
	}


	@Override
	public InvoiceLineDTO getItem(int position) {
		// Positions past the end yield null instead of an exception; getItemId turns that null
		// into id 0.
		return temporarylist.size() > position ? temporarylist.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		InvoiceLineDTO obj = getItem(position);
		return obj != null ? obj.getId() : 0;
	}


	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		View v = convertView;
		if (v == null) {
			// A row is inflated only when the list offers no recycled view; its child lookups are
			// cached in a ViewHolder stored as the view's tag, so later binds skip findViewById.
			v = inflater.inflate(R.layout.list_invoicelines, null);
			holder = new ViewHolder();
			holder.invoiceLineCode = (TextView) v.findViewById(R.id.invoiceLineCode);
			holder.layoutInvoiceLineDesc = (LinearLayout) v.findViewById(R.id.layoutInvoiceLineDesc);
			holder.invoiceLineDesc = (TextView) v.findViewById(R.id.invoiceLineDesc);
			holder.invoiceLineFuture = (TextView) v.findViewById(R.id.invoiceLineFuture);
			holder.invoiceLineNo = (TextView) v.findViewById(R.id.invoiceLineNo);
			holder.txtBillQty = (TextView) v.findViewById(R.id.txtBillQty);
			holder.billQty = (TextView) v.findViewById(R.id.valBillQty);
			holder.price = (TextView) v.findViewById(R.id.valPrice);
			holder.invoiceLineAmount = (TextView) v.findViewById(R.id.valPrebilledAmt);
			// txtQty and txtBillQty are bound to the same view id, so both names refer to one
			// label.
			holder.txtQty = (TextView) v.findViewById(R.id.txtBillQty);
			holder.txtPrice = (TextView) v.findViewById(R.id.txtPrice);
			holder.txtAmt = (TextView) v.findViewById(R.id.txtPrebilledAmt);
			holder.txtLockerNumber = (TextView) v.findViewById(R.id.txtLockerNumber);
			// The description's colours from the layout are saved so that each bind can restore
			// them after a row has turned the text green.
			holder.invoiceLineDescColors = holder.invoiceLineDesc.getTextColors();
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		InvoiceLineDTO invoiceLine = temporarylist.get(position);
		if (invoiceLine == null)
			return v;

		double adjAmt = 0;
		// The description colour is restored before any branch, because a recycled view may still
		// carry the green of a previous-payment row.
		holder.invoiceLineDesc.setTextColor(holder.invoiceLineDescColors);

		// wearer summary row
		if (invoiceLine.isWearerSummarized()) {

			// A wearer summary row shows the wearer number and name in grey and hides the quantity
			// and price views while keeping their space. It then returns early, so the line-type
			// switch and the colour step at the end never run for it.
			holder.invoiceLineNo.setText(String.valueOf(invoiceLine.getWearerNumber()));
			holder.invoiceLineNo.setVisibility(View.VISIBLE);
			holder.txtLockerNumber.setVisibility(View.GONE);
			holder.invoiceLineCode.setTextColor(Utils.getColor(R.color.textColorGrey));
			holder.invoiceLineNo.setTextColor(Utils.getColor(R.color.textColorGrey));
			holder.invoiceLineCode.setText(invoiceLine.getWearerName());
			setBillityAndPriceVisibility(holder.txtBillQty, View.INVISIBLE, holder.price, holder.txtPrice, holder.billQty);
			// Both branches below overwrite this amount text, so the row ends with either zero or
			// the prebilled amount plus the wearer's extra adjustment, e.g. 40.00 and 5.00 give
			// 45.00.
			holder.invoiceLineAmount.setText(Utils.formatDouble(invoiceLine.getPrebilledAmt(), nrOfAmountDecimals));
			holder.invoiceLineDesc.setText("");

			if (existsFullCreditTrans) {
				showZeroAdjAmount();
			} else {
				adjAmt = invoiceLine.getWearerExtraAdjustment();
				showAdjustmentAmount(invoiceLine, adjAmt);
			}

			return v;
		}

		// Normal rows first make the four quantity and price views visible again, undoing what a
		// recycled summary row may have left; the cases below hide them as needed.
		setBillityAndPriceVisibility(holder.txtBillQty, View.VISIBLE, holder.price, holder.txtPrice, holder.billQty);
		holder.invoiceLineNo.setText(NUMBER + String.valueOf(invoiceLine.getLineNumber()));
		// The future label shows unless the line is marked extended.
		holder.invoiceLineFuture.setVisibility(invoiceLine.isExtend() ? View.GONE : View.VISIBLE);
		holder.txtLockerNumber.setVisibility(View.GONE);

		switch (invoiceLine.getLineType()) {

		// percentage of a base amount
		case 13:
			holder.invoiceLineNo.setVisibility(View.VISIBLE);
			holder.invoiceLineCode.setText(invoiceLine.getDescription());
			holder.invoiceLineDesc.setVisibility(View.GONE);

			// Rate and base take the place of quantity and price: the percentage followed by %,
			// and the line's over amount with amount decimals.
			setBillityAndPriceVisibility(holder.txtQty, View.VISIBLE, holder.billQty, holder.txtPrice, holder.price);
			holder.txtQty.setText(res.getString(R.string.rate));
			holder.txtQty.setTextColor(Utils.getColor(R.color.textColorGrey));
			holder.billQty.setText(invoiceLine.getPercentage() + "%");
			holder.txtPrice.setText(res.getString(R.string.base));
			holder.price.setText(Utils.formatDouble(invoiceLine.getOverAmt(), nrOfAmountDecimals));

			break;

		// cash line
		case 14:
			holder.invoiceLineNo.setVisibility(View.VISIBLE);
			// A positive transaction date adds the short day name after the invoice code;
			// otherwise only Inv.# and the code are shown.
			if (invoiceLine.getTransactionDate() > 0) {
				holder.invoiceLineCode.setText("Inv.#" + invoiceLine.getCode() + " " + ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(invoiceLine.getTransactionDate())));
			} else {
				holder.invoiceLineCode.setText("Inv.#" + invoiceLine.getCode());
			}
			holder.invoiceLineDesc.setVisibility(View.VISIBLE);
			holder.invoiceLineDesc.setText(res.getString(R.string.cashDelay));

			// A negative prebilled amount replaces the cash text with the previous-payment text in
			// green; the colour is reset for other rows that reuse this view.
			if (invoiceLine.getPrebilledAmt() < 0) {
				holder.invoiceLineDesc.setText(res.getString(R.string.previous_payment));
				holder.invoiceLineDesc.setTextColor(Utils.getColor(R.color.textColorGreen));
			}

			// Cash lines keep the quantity and price views in the layout but hidden.
			setBillityAndPriceVisibility(holder.txtQty, View.INVISIBLE, holder.billQty, holder.txtPrice, holder.price);

			break;
		// minimum invoice amount
		case 17:
			holder.invoiceLineNo.setVisibility(View.GONE);
			holder.invoiceLineCode.setText(invoiceLine.getDescription());
			// The minimum amount comes from the invoice record fetched by the line's invoice id
			// and is shown after a $ sign.
			InvoiceDTO inv = DatabaseHelper.getInstance().getInvoiceDbMgr()
					.queryForId(invoiceLine.getInvoice().getId());

			holder.invoiceLineDesc.setVisibility(View.VISIBLE);
			holder.invoiceLineDesc.setText(res.getString(R.string.accountMinInvAmount) + " $ "
					+ Utils.formatDouble(inv.getMinInvoiceAmount(), RouteAssistantApp.getNoOfAmountDecimals()));

			setBillityAndPriceVisibility(holder.txtQty, View.INVISIBLE, holder.billQty, holder.txtPrice, holder.price);
			break;

		// tax line
		case 18:

			holder.invoiceLineNo.setVisibility(View.GONE);
			// With the Vertex module, a tax row shows only its description; the description view
			// is INVISIBLE rather than GONE, so the layout that holds it stays visible.
			if (hasModuleVertexTax) {
				holder.invoiceLineCode.setText(invoiceLine.getDescription());
				holder.invoiceLineDesc.setVisibility(View.INVISIBLE);
				holder.txtQty.setVisibility(View.INVISIBLE);
				holder.billQty.setVisibility(View.INVISIBLE);
				holder.txtPrice.setVisibility(View.INVISIBLE);
				holder.price.setVisibility(View.INVISIBLE);
			} else {
				// The code is added in front only when the description does not already start with
				// it: code ST with description ST Sales shows ST Sales, while description State
				// shows ST State.
				if (invoiceLine.getDescription().startsWith(invoiceLine.getCode())) {
					holder.invoiceLineCode.setText(invoiceLine.getDescription());
				} else {
					holder.invoiceLineCode.setText(invoiceLine.getCode() + " " + invoiceLine.getDescription());
				}

				holder.invoiceLineDesc.setVisibility(View.VISIBLE);
				// Only tax types 1, 2 and 3 set a label text here.
				if (invoiceLine.getTaxType() == 1) {
					holder.invoiceLineDesc.setText(res.getString(R.string.salesTax));

				} else if (invoiceLine.getTaxType() == 2) {
					holder.invoiceLineDesc.setText(res.getString(R.string.rentTax));
				} else if (invoiceLine.getTaxType() == 3) {
					holder.invoiceLineDesc.setText(res.getString(R.string.miscTax));
				}

				holder.txtQty.setText(res.getString(R.string.rate));
				holder.txtQty.setTextColor(Utils.getColor(R.color.textColorGrey));
				holder.billQty.setText(invoiceLine.getPercentage() + "%");

				// transaction carrying the adjusted base amount
				TransactionDTO invoiceLineTransaction = DatabaseHelper.getInstance().getTransactionDBManager()
						.getInvoiceLineTransactionByTypes(invoiceLine.getInvoice().getId(), invoiceLine.getId(),
								701,
								702);

				// The base comes from the second double value of a matching line transaction of
				// either listed type when one exists, and otherwise from the line's over amount.
				double taxNewBase = 0;

				if (invoiceLineTransaction != null) {
					taxNewBase = invoiceLineTransaction.getDouble2();
				} else {
					taxNewBase = invoiceLine.getOverAmt();
				}

				holder.txtPrice.setText(res.getString(R.string.base));
				holder.price.setText(Utils.formatDouble(taxNewBase, nrOfAmountDecimals));

				// Rate and base are hidden only when both the percentage and the base are zero; a
				// zero rate with a non-zero base still shows.
				if (invoiceLine.getPercentage() == 0.0 && taxNewBase == 0.0) {
					setBillityAndPriceVisibility(holder.txtQty, View.INVISIBLE, holder.billQty, holder.txtPrice, holder.price);

				} else {
					setBillityAndPriceVisibility(holder.txtQty, View.VISIBLE, holder.billQty, holder.txtPrice, holder.price);
				}
			}

			break;
		// security deposit
		case 16:
			holder.invoiceLineNo.setVisibility(View.GONE);
			holder.invoiceLineCode.setText(invoiceLine.getCode() + " " + invoiceLine.getDescription());
			holder.invoiceLineDesc.setVisibility(View.VISIBLE);
			holder.invoiceLineDesc.setText(invoiceLine.getLineTypeDesc());
			setBillityAndPriceVisibility(holder.txtQty, View.VISIBLE, holder.billQty, holder.txtPrice, holder.price);

			// transaction carrying the adjusted base amount
			TransactionDTO depositLineTransaction = DatabaseHelper.getInstance().getTransactionDBManager()
					.getInvoiceLineTransactionByTypes(invoiceLine.getInvoice().getId(), invoiceLine.getId(),
							701,
							702);

			// As for tax lines, a matching transaction supplies the base, but here a null value in
			// it counts as 0.0 instead of falling back to the over amount.
			double softCapNewBase = 0.0;

			if (depositLineTransaction != null) {
				if (depositLineTransaction.getDouble2() != null) {
					softCapNewBase = depositLineTransaction.getDouble2();
				} else {
					softCapNewBase = 0.0;
				}
			} else {
				softCapNewBase = invoiceLine.getOverAmt();
			}

			// A positive percentage shows rate and base, the base only when non-zero; otherwise
			// the row shows a quantity and a unit price.
			if (invoiceLine.getPercentage() > 0.0) {
				holder.txtQty.setText(res.getString(R.string.rate));
				holder.txtQty.setTextColor(Utils.getColor(R.color.textColorGrey));
				holder.billQty.setText(String.valueOf(invoiceLine.getPercentage()) + "%");
				holder.txtPrice.setText(res.getString(R.string.base));

				if (softCapNewBase == 0) {
					holder.txtPrice.setVisibility(View.INVISIBLE);
					holder.price.setVisibility(View.INVISIBLE);
				} else {
					holder.price.setText(Utils.formatDouble(softCapNewBase, nrOfPriceDecimals));
					// This second call overwrites the first, so the base shows with amount
					// decimals.
					holder.price.setText(Utils.formatDouble(softCapNewBase, nrOfAmountDecimals));
					holder.txtPrice.setVisibility(View.VISIBLE);
					holder.price.setVisibility(View.VISIBLE);
				}

			} else {
				// The database adjustment total is cast to int, which drops any fraction toward
				// zero; a non-zero total switches the label to adjusted quantity in red.
				int adjQty = (int) DatabaseHelper.getInstance().getTransactionDBManager()
						.computeAdjustmentQtyPerInvoiceLine(invoiceLine.getId());
				if (adjQty == 0) {
					holder.txtQty.setText(res.getString(R.string.qty));
					holder.txtQty.setTextColor(Utils.getColor(R.color.textColorGrey));
				} else {
					holder.txtQty.setText(res.getString(R.string.adjqty));
					holder.txtQty.setTextColor(Utils.getColor(R.color.textColorRed));
				}
				// The shown quantity adds the prebilled quantity, the database adjustments and the
				// line's own adjustment, e.g. 10 + (-2) + 1 = 9; a zero result hides the quantity.
				int adjustedQty = invoiceLine.getPrebilledQty() + adjQty + invoiceLine.getAdjQty();

				if (adjustedQty == 0) {
					holder.txtQty.setVisibility(View.INVISIBLE);
					holder.billQty.setVisibility(View.INVISIBLE);

				} else {
					holder.billQty.setText(qtyForm.format(adjustedQty));
					holder.txtQty.setVisibility(View.VISIBLE);
					holder.billQty.setVisibility(View.VISIBLE);
				}

				// A zero unit price hides the price label and value.
				if (invoiceLine.getPrice() == 0) {

					holder.txtPrice.setVisibility(View.INVISIBLE);
					holder.price.setVisibility(View.INVISIBLE);
				} else {
					holder.txtPrice.setText(res.getString(R.string.txtPrice));
					holder.price.setText(Utils.formatDouble(invoiceLine.getPrice(), nrOfPriceDecimals));

					holder.txtPrice.setVisibility(View.VISIBLE);
					holder.price.setVisibility(View.VISIBLE);
				}

			}

			break;
		default:
			// Here the helper's four views are the line number, the description, the quantity
			// label and the quantity, all made visible; the price pair is set separately.
			setBillityAndPriceVisibility(holder.invoiceLineNo, View.VISIBLE, holder.invoiceLineDesc, holder.txtQty, holder.billQty);
			holder.txtPrice.setVisibility(View.VISIBLE);
			holder.price.setVisibility(View.VISIBLE);
			// Lines without a positive wearer number show code, description and size; a size code
			// of - is left out.
			if (invoiceLine.getWearerNumber() <= 0) {
				String wearer = "-".equals(invoiceLine.getSizeCode()) ? "" : invoiceLine.getSizeCode();
				holder.invoiceLineCode.setText(invoiceLine.getCode() + " " + invoiceLine.getDescription() + " " + wearer);
				holder.invoiceLineDesc.setText(invoiceLine.getLineTypeDesc());

			} else {
				holder.invoiceLineCode.setText(String.valueOf(invoiceLine.getWearerNumber()) + " " + invoiceLine.getWearerName());
				String size = "-".equals(invoiceLine.getSizeCode()) ? "" : invoiceLine.getSizeCode();
				holder.invoiceLineDesc.setText(invoiceLine.getLineTypeDesc() + " " + invoiceLine.getCode() + " " + invoiceLine.getDescription() + " " + size);

				// The locker number appears only when the sort-order setting is 2 and the locker
				// is non-empty, while the filter searches lockers whenever that setting is
				// non-zero.
				if (RouteAssistantApp.getIntegerConfigurationValue("RAINVOICELINESORTORDER").intValue() == 2) {
					if (invoiceLine.getWearerLocker() != null && !"".equals(invoiceLine.getWearerLocker())) {
						holder.txtLockerNumber.setVisibility(View.VISIBLE);
						holder.txtLockerNumber.setText(res.getText(R.string.locker) + " # " + invoiceLine.getWearerLocker());
					}

				}
			}
			// Unlike the deposit case, the quantity here is the prebilled quantity plus database
			// adjustments only, without the line's own adjustment, e.g. 12 and -3 show 9.
			int qtyAdjustments = (int) DatabaseHelper.getInstance().getTransactionDBManager()
					.computeAdjustmentQtyPerInvoiceLine(invoiceLine.getId());
			if (qtyAdjustments == 0) {
				holder.txtQty.setText(res.getString(R.string.qty));
				holder.txtQty.setTextColor(Utils.getColor(R.color.textColorGrey));
			} else {
				holder.txtQty.setText(res.getString(R.string.adjqty));
				holder.txtQty.setTextColor(Utils.getColor(R.color.textColorRed));
			}
			holder.billQty.setText(qtyForm.format(invoiceLine.getPrebilledQty() + qtyAdjustments));

			// For line type 34 a zero price hides the price pair; the price text below is still
			// written for every line.
			if (invoiceLine.getLineType() == 34 && invoiceLine.getPrice() == 0) {

				holder.txtPrice.setVisibility(View.INVISIBLE);
				holder.price.setVisibility(View.INVISIBLE);
			} else {

				holder.txtPrice.setText(res.getString(R.string.txtPrice));

				holder.price.setText(Utils.formatDouble(invoiceLine.getPrice(), nrOfPriceDecimals));

			}

			holder.price.setText(Utils.formatDouble(invoiceLine.getPrice(), nrOfPriceDecimals));
			break;
		}

		// set visibility of layout containing invoiceLineFuture and invoiceLineDesc
		holder.layoutInvoiceLineDesc.setVisibility(
				holder.invoiceLineFuture.getVisibility() == View.GONE && holder.invoiceLineDesc.getVisibility() == View.GONE
						? View.GONE : View.VISIBLE);

		// Vertex tax lines take their adjusted amount from the tax helper, which is given no line;
		// every other line sums its adjustment transactions from the database.
		if (hasModuleVertexTax && invoiceLine.getLineType() == 18) {
			adjAmt = VertexTaxHelper.getInstance().calculateNewTaxAmount();
		} else {
			adjAmt = DatabaseHelper.getInstance().getTransactionDBManager()
					.computeAdjustmentAmountPerInvoiceLine(invoiceLine.getId());

		}

		// A full-credit transaction on the invoice replaces any computed adjustment with zero.
		if (existsFullCreditTrans) {
			showZeroAdjAmount();
		} else {
			showAdjustmentAmount(invoiceLine, adjAmt);
		}

		// these line types are highlighted in red
		if (invoiceLine.getLineType() == 9 || invoiceLine.getLineType() == 10
				|| invoiceLine.getLineType() == 14) {
			holder.invoiceLineCode.setTextColor(Utils.getColor(R.color.textColorRed));
			holder.invoiceLineNo.setTextColor(Utils.getColor(R.color.textColorRed));
		} else {
			holder.invoiceLineCode.setTextColor(Utils.getColor(R.color.textColorGrey));
			holder.invoiceLineNo.setTextColor(Utils.getColor(R.color.textColorGrey));
		}

		return v;
	}


	/**
	 * Labels the amount as adjusted in red and shows zero with amount decimals, whatever the
	 * line's own amounts are.
	 */
	private void showZeroAdjAmount() {
		holder.txtAmt.setText(res.getString(R.string.adjamt));
		holder.txtAmt.setTextColor(Utils.getColor(R.color.textColorRed));
		holder.invoiceLineAmount.setText(Utils.formatDouble(0, nrOfAmountDecimals));
	}


	/**
	 * The label reads as a plain amount when the adjustment is exactly zero, and as an adjusted
	 * amount in red otherwise.
	 */
	private void showAdjustmentAmount(InvoiceLineDTO invoiceLine, double adjAmt) {
		if (adjAmt == 0) {
			holder.txtAmt.setText(res.getString(R.string.amt));
			holder.txtAmt.setTextColor(Utils.getColor(R.color.textColorGrey));
		} else {
			holder.txtAmt.setText(res.getString(R.string.adjamt));
			holder.txtAmt.setTextColor(Utils.getColor(R.color.textColorRed));
		}

		// For Vertex tax lines the value passed in is the new tax amount and is shown alone; other
		// lines show the prebilled amount plus the adjustment, rounded, e.g. 12.50 and -2.25 show
		// 10.25.
		if (hasModuleVertexTax && invoiceLine.getLineType() == 18) {
			holder.invoiceLineAmount.setText(Utils.formatDouble(adjAmt, nrOfAmountDecimals));

		} else {
			holder.invoiceLineAmount.setText(
					Utils.formatDouble(Utils.round(invoiceLine.getPrebilledAmt()
							+ adjAmt, nrOfAmountDecimals), nrOfAmountDecimals));
		}

	}

	/**
	 * Gives one visibility value to four views; callers pass different views in each slot, so all
	 * four are treated alike whatever their parameter names.
	 */
	private void setBillityAndPriceVisibility(TextView txtBillQty, int invisible, TextView price2, TextView txtPrice, TextView price) {
		txtBillQty.setVisibility(invisible);
		price2.setVisibility(invisible);
		txtPrice.setVisibility(invisible);
		price.setVisibility(invisible);
	}

	/**
	 * Filters the lines by their searchable values and their description.
	 */
	@Override
	public Filter getFilter() {

		// Android runs performFiltering off the UI thread and publishResults on it, so the shown
		// list is swapped only on the UI thread.
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				temporarylist = (List<InvoiceLineDTO>) results.values;
				// Notifying after the swap makes the list re-read the count and rows from the new
				// list.
				notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults filterResults = new FilterResults();
				List<InvoiceLineDTO> filterList = new ArrayList<InvoiceLineDTO>();
				// A null or empty query restores the full list object itself, not a copy.
				if (constraint == null || constraint.length() == 0) {
					filterResults.values = invoiceLinesList;
					filterResults.count = invoiceLinesList.size();
				} else {
					String matchValue = "";
					for (int i = 0; i < invoiceLinesList.size(); i++) {
						InvoiceLineDTO invoiceLine = invoiceLinesList.get(i);

						// Matching is a case-insensitive substring test on the searchable text
						// first; continue keeps a line that matches both texts from being added
						// twice.
						matchValue = getSearchableValueForInvoiceLine(invoiceLine);
						if (matchValue.toLowerCase().contains(constraint.toString().toLowerCase())) {
							filterList.add(invoiceLine);
							continue;
						}
						// for matching description
						matchValue = getDescriptionOfInvoiceLine(invoiceLine);
						// A line that misses on its searchable text can still match on the
						// description label shown for it, such as the tax type or the cash text.
						if (matchValue.toLowerCase().contains(constraint.toString().toLowerCase())) {
							filterList.add(invoiceLine);
						}

					}

					filterResults.values = filterList;
					filterResults.count = filterList.size();
				}
				return filterResults;
			}

		};

		return filter;
	}

	private String getSearchableValueForInvoiceLine(InvoiceLineDTO invoiceLine) {
		String matchValue = "";
		// Summary rows search only the wearer number and name, joined by a comma.
		if (invoiceLine.isWearerSummarized()) {
			matchValue = invoiceLine.getWearerNumber() + COMMA
					+ invoiceLine.getWearerName();

		} else {
			// Other lines join description, code, wearer name and line number with commas; Java
			// string joining writes a null part as the text null.
			matchValue = invoiceLine.getDescription() + COMMA
					+ invoiceLine.getCode() + COMMA
					+ invoiceLine.getWearerName() + COMMA
					+ invoiceLine.getLineNumber();
			// The locker is appended whenever the sort-order setting is non-zero.
			if (RouteAssistantApp.getIntegerConfigurationValue("RAINVOICELINESORTORDER").intValue() != 0) {
				matchValue = matchValue + COMMA
						+ invoiceLine.getWearerLocker();
			}
		}

		return matchValue;
	}

	/**
	 * Gives the description text as getView labels the line, without touching any view, so the
	 * filter can match on it; summary rows and a null line give an empty string.
	 */
	public String getDescriptionOfInvoiceLine(InvoiceLineDTO invoiceLine) {
		String lineDesc = "";
		if (invoiceLine != null) {
			if (invoiceLine.isWearerSummarized()) {
				return lineDesc;
			}

			// Tax types 1, 2 and 3 map to their labels and other types give an empty string; the
			// Vertex module is not checked here, unlike in getView.
			if (invoiceLine.getLineType() == 18) {
				if (invoiceLine.getTaxType() == 1) {
					lineDesc = res.getString(R.string.salesTax);
				} else if (invoiceLine.getTaxType() == 2) {
					lineDesc = res.getString(R.string.rentTax);
				} else if (invoiceLine.getTaxType() == 3) {
					lineDesc = res.getString(R.string.miscTax);
				}
			} else {
				// Cash lines always give the cash text, not the previous-payment text that getView
				// shows for a negative prebilled amount.
				if (invoiceLine.getLineType() == 14) {
					lineDesc = res.getString(R.string.cashDelay);
				} else {
					lineDesc = invoiceLine.getLineTypeDesc();
				}
			}
		}
		return lineDesc;

	}

	// ViewHolder pattern
	static class ViewHolder {

		TextView invoiceLineCode;
		LinearLayout layoutInvoiceLineDesc;
		TextView invoiceLineDesc;
		TextView invoiceLineFuture;
		TextView invoiceLineNo;
		TextView invoiceLineAmount;
		TextView billQty;
		TextView price;
		TextView txtQty;
		TextView txtPrice;
		TextView txtAmt;
		TextView txtBillQty;
		TextView txtLockerNumber;
		/**
		 * Original text colours of the description, captured when the row was inflated and
		 * reapplied on every bind.
		 */
		ColorStateList invoiceLineDescColors;
	}
}
