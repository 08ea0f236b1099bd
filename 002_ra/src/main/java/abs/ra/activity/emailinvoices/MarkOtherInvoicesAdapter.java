/*
 * Shows the open invoices as a list with one checkbox each and edits their checked flag and
 * applied amount directly on the objects the activity holds. It keeps a running total of applied
 * amounts against a fixed cap, along with the remainder still free. Checking an invoice gives it
 * as much of the remainder as its open amount allows, and unchecking returns its amount. After
 * each change it calls the activity to update the totals and the button, then rebinds every row so
 * checkbox enablement follows the new total.
 */
package abs.ra.activity.emailinvoices;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MarkOtherInvoicesAdapter extends RecyclerView.Adapter<MarkOtherInvoicesAdapter.ViewHolder> {

    private List<OpenInvoiceDTO> openInvoiceList;
    private Context context;
    /**
     * Running sum of applied amounts, seeded from the list at construction and adjusted by each
     * check change.
     */
    private double totalApplied;
    /**
     * Amount still free to apply; it is recalculated from the cap each time a box is checked.
     */
    private double m_toApply;
    /**
     * Fixed cap taken from the constructor argument; it never changes afterwards.
     */
    private double m_TotalToApply;

    /**
     * Despite its name, totalApplied here is the amount available to apply. It seeds both the cap
     * and the remainder, while the field of the same name is summed from the list.
     */
    public MarkOtherInvoicesAdapter(Context context, List<OpenInvoiceDTO> openInvoiceList, double totalApplied, boolean isProfilePreview) {
        this.openInvoiceList = openInvoiceList;
        this.context = context;
        this.m_toApply = totalApplied;
        m_TotalToApply = totalApplied;
        this.totalApplied = getTotalApplied();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        private CheckBox chkInvoice;
        private TextView txtInvoiceNr;
        private TextView txtInvoiceDate;
        private TextView txtOpenAmount;
        private TextView txtAppliedAmount;

        public ViewHolder(View itemView) {
            super(itemView);
            chkInvoice = (CheckBox) itemView.findViewById(R.id.chkInvoice);
            txtInvoiceNr = (TextView) itemView.findViewById(R.id.txtInvoiceNr);
            txtInvoiceDate = (TextView) itemView.findViewById(R.id.txtInvoiceDate);
            txtOpenAmount = (TextView) itemView.findViewById(R.id.txtInvoiceAmount);
            txtAppliedAmount = (TextView) itemView.findViewById(R.id.txtAppliedAmount);
        }
    }

    @Override
    public MarkOtherInvoicesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_applied_invoices, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Cleared first because a recycled holder still carries the previous row's listener, and
        // setChecked below would otherwise fire it against the wrong invoice.
        holder.chkInvoice.setOnCheckedChangeListener(null);
        final OpenInvoiceDTO openInvoice = openInvoiceList.get(position);
        holder.txtInvoiceNr.setText(openInvoice.getDescription());
        holder.txtInvoiceDate.setText(String.valueOf(ABSDateUtils.fromLongToLocalDate(openInvoice.getTransactionDate())));
        holder.txtOpenAmount.setText(Utils.formatDouble(openInvoice.getOpenAmount(), RouteAssistantApp.getNoOfAmountDecimals()));
        holder.txtAppliedAmount.setText(Utils.formatDouble(openInvoice.getAppliedAmount(), RouteAssistantApp.getNoOfAmountDecimals()));
        holder.chkInvoice.setChecked(openInvoice.isChecked());
        // Invoices with nothing open hide their checkbox but keep its space, and their open amount
        // turns red.
        holder.chkInvoice.setVisibility(openInvoice.getOpenAmount() > 0 ? View.VISIBLE : View.INVISIBLE);
        holder.txtOpenAmount.setTextColor(Utils.getColor(openInvoice.getOpenAmount() > 0 ? R.color.textColorBlue : R.color.textColorRed));
        holder.chkInvoice.setEnabled(true);
        // When the cap is reached, every checkbox is disabled except checked ones while the
        // activity's btnApply is set.
        if (totalApplied == m_TotalToApply) {//check if it's already applied the maximum amount
            holder.chkInvoice.setEnabled(false);
            if (openInvoice.isChecked() && ((MarkOtherInvoicesActivity) context).isBtnApply()) {
                holder.chkInvoice.setEnabled(true);
            }
        }
        ((MarkOtherInvoicesActivity) context).updateAppliedQuantities(totalApplied);
        CompoundButton.OnCheckedChangeListener mOnCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Example: with a cap of 40, 25 applied and an invoice open for 30, the remainder
                // of 15 fits, so 15 is applied and the total becomes 40. If the remainder is zero
                // or less, the invoice is still checked and its current applied amount is added to
                // the total.
                if (isChecked) {
                    m_toApply = Utils.subtractDoubles(m_TotalToApply, getTotalApplied());
                    openInvoice.setChecked(true);
                    if (m_toApply > 0) {
                        //Daca se poate aplica toata suma la aceasta factura inchid accesarea de mai jos
                        if (m_toApply <= openInvoice.getOpenAmount()) {
                            openInvoice.setAppliedAmount(m_toApply);
                            m_toApply = 0;
                        } else {//altfel pot aplica pe mai multe, dar totual aplicat trebuie sa fie egal cu totalToApply
                            openInvoice.setAppliedAmount(openInvoice.getOpenAmount());
                            m_toApply = Utils.subtractDoubles(m_toApply, openInvoice.getOpenAmount());
                        }
                    }
                    totalApplied = Utils.sumDoubles(totalApplied, openInvoice.getAppliedAmount());
                } else {
                    // Unchecking hands the invoice's amount back to the remainder before zeroing
                    // it.
                    totalApplied = Utils.subtractDoubles(totalApplied, openInvoice.getAppliedAmount());
                    m_toApply = Utils.sumDoubles(m_toApply, openInvoice.getAppliedAmount());
                    openInvoice.setChecked(false);
                    openInvoice.setAppliedAmount(0);
                }
                // The listener is detached around setChecked so that resyncing the box does not
                // re-enter this handler.
                holder.chkInvoice.setOnCheckedChangeListener(null);//unset listener
                ((MarkOtherInvoicesActivity) context).updateAppliedQuantities(totalApplied);
                holder.chkInvoice.setChecked(openInvoice.isChecked());
                holder.txtAppliedAmount.setText(Utils.formatDouble(openInvoice.getAppliedAmount(), RouteAssistantApp.getNoOfAmountDecimals()));
                holder.chkInvoice.setOnCheckedChangeListener(this);//set the listener
                ((MarkOtherInvoicesActivity) context).refreshButtonState();
                // Rebinds all rows so the cap check re-evaluates enablement for every checkbox.
                notifyDataSetChanged();
            }
        };
        holder.chkInvoice.setOnCheckedChangeListener(mOnCheckedListener);
    }


    @Override
    public int getItemCount() {
        return openInvoiceList != null ? openInvoiceList.size() : 0;
    }

    /**
     * Only positive amounts are counted, so zero or negative applied amounts never lower the
     * total.
     */
    private double getTotalApplied() {
        double totalApplied = 0;
        for (OpenInvoiceDTO invoiceDTO : openInvoiceList) {
            if (invoiceDTO.getAppliedAmount() > 0) {
                totalApplied = Utils.sumDoubles(totalApplied, invoiceDTO.getAppliedAmount());
            }
        }
        return totalApplied;
    }
}
