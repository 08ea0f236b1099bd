/*
 * Renders one list row per InvoiceDTO, showing its number, type, status, payment type and amount.
 * Row views are reused by keeping a ViewHolder in each view's tag. Every getView asks the database
 * whether the invoice has a full-credit transaction, and that answer chooses the status label, its
 * colour and how the amount is calculated.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for Invoices activity
 */
public class InvoicesAdapter extends BaseAdapter {

    public static final String NUMBER = "#";
    ViewHolder holder;
    Context context;
    /**
     * The default of 2 is replaced by the app setting in the full constructor; the no-argument
     * constructor leaves the list and inflater null.
     */
    int nrOfAmountDecimals = 2;
    List<InvoiceDTO> invoicesList;
    LayoutInflater inflater;
    Resources res;

    public InvoicesAdapter() {
    }

    public InvoicesAdapter(Context context, Activity activity, List<InvoiceDTO> invoices) {
        this.context = context;
        this.invoicesList = invoices;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = context.getResources();
        nrOfAmountDecimals = RouteAssistantApp.getNoOfAmountDecimals();
    }

    @Override
    public int getCount() {
        return invoicesList.size();
    }

    @Override
    public InvoiceDTO getItem(int index) {
        // An index past the end yields null instead of throwing, and getItemId turns that null
        // into 0.
        return invoicesList.size() > index ? invoicesList.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        InvoiceDTO item = getItem(index);
        return item != null ? item.getId() : 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_invoices, null);

            holder = new ViewHolder();
            holder.invoiceNumber = (TextView) convertView.findViewById(R.id.invoiceNumber);
            holder.invoiceType = (TextView) convertView.findViewById(R.id.invoiceType);
            holder.status = (TextView) convertView.findViewById(R.id.txtInvoiceStatus);
            holder.defaultStatusColors = holder.status.getTextColors();
            holder.paymentType = (TextView) convertView.findViewById(R.id.paymentType);
            holder.payThisAmount = (TextView) convertView.findViewById(R.id.valPayThisAmount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        InvoiceDTO invoice = invoicesList.get(position);
        if (invoice == null)
            return convertView;

        boolean existsFullCreditTrans = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(invoice.getId());

        holder.invoiceNumber.setText(NUMBER + String.valueOf(invoice.getInvoicenumber()));
        holder.invoiceType.setText(invoice.getInvoiceTypeDescription(context));
        holder.status.setText(invoice.getStatusDescription(context));
        // A credited invoice whose status is not 1 shows the credited label in red. Otherwise
        // status 0 is shown in orange and status 1 in green, and any other status gets the layout's colour.
        if (existsFullCreditTrans && invoice.getStatus() != 1){
            holder.status.setText(convertView.getContext().getResources().getString(R.string.invoiceStatusCredited));
            holder.status.setTextColor(Utils.getColor(R.color.textColorRed));
        } else if (invoice.getStatus() == 0) {
            holder.status.setTextColor(res.getColor(R.color.textColorOrange));
        } else if (invoice.getStatus() == 1) {
            holder.status.setTextColor(res.getColor(R.color.textColorGreen));
        } else {
            holder.status.setTextColor(holder.defaultStatusColors);
        }
        holder.paymentType.setText(invoice.getPaymentTypeDescription());
        // With a full credit the row shows payThisAmount minus totalMinusAdjustment, so 50.00
        // minus 50.00 gives 0.00. Otherwise it shows payThisAmount plus totalAdjustment, so 50.00
        // plus -5.00 gives 45.00.
        if (existsFullCreditTrans) {
            holder.payThisAmount.setText(Utils.formatDouble(invoice.getPayThisAmount() - invoice.getTotalMinusAdjustment(), nrOfAmountDecimals));
        } else {
            holder.payThisAmount.setText(Utils.formatDouble(invoice.getPayThisAmount() + invoice.getTotalAdjustment(), nrOfAmountDecimals));
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Caches the row's TextViews so that recycled views skip findViewById.
     */
    static class ViewHolder {
        TextView invoiceNumber;
        TextView invoiceType;
        TextView status;
        ColorStateList defaultStatusColors;
        TextView paymentType;
        TextView payThisAmount;
    }
}
