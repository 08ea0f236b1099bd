package abs.ra.activity.emailinvoices;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.OpenInvoicesActivity;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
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

/**
 * Lists open invoices; when enabled, an invoice row gets a checkbox whose state is written back to
 * its OpenInvoiceDTO.
 */
public class OpenInvoiceRecycleAdapter extends RecyclerView.Adapter<OpenInvoiceRecycleAdapter.ViewHolder>{

    private List<OpenInvoiceDTO> openInvoiceList;

    private Context context;

    private boolean shouldCheckBoxInvoiceBeVisible;

    private List<TransactionDTO> emailTransactionsList;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox chkInvoice;

        private TextView txtInvoiceNr;

        private TextView txtInvoiceDate;

        private TextView txtInvoiceAmount;

        public ViewHolder(View view) {
            super(view);
            chkInvoice = view.findViewById(R.id.chkInvoice);
            txtInvoiceNr = view.findViewById(R.id.txtInvoiceNr);
            txtInvoiceDate = view.findViewById(R.id.txtInvoiceDate);
            txtInvoiceAmount = view.findViewById(R.id.txtInvoiceAmount);
        }
    }

    public OpenInvoiceRecycleAdapter(Context context, List<OpenInvoiceDTO> openInvoiceList, boolean shouldCheckBoxInvoiceBeVisible)  {
        this.openInvoiceList = openInvoiceList;
        this.context = context;
        this.shouldCheckBoxInvoiceBeVisible = shouldCheckBoxInvoiceBeVisible;

        // Email transactions are loaded once here, so transactions created after construction are
        // not reflected until a new adapter is built.
        this.emailTransactionsList = getEmailTransactionsList();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public OpenInvoiceRecycleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_open_invoices, parent, false);
        OpenInvoiceRecycleAdapter.ViewHolder holder = new OpenInvoiceRecycleAdapter.ViewHolder(view);
        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final OpenInvoiceDTO openInvoice = openInvoiceList.get(position);
        holder.txtInvoiceNr.setText(openInvoice.getDescription());
        holder.txtInvoiceDate.setText(String.valueOf(ABSDateUtils.fromLongToLocalDate(openInvoice.getTransactionDate())));

        holder.txtInvoiceAmount.setText(Utils.formatDouble(openInvoice.getOpenAmount(), RouteAssistantApp.getNoOfAmountDecimals()));

        // The checkbox is shown only when enabled for this adapter and the entry is an invoice
        if (this.shouldCheckBoxInvoiceBeVisible && openInvoice.isInvoiceYN()){

            // The listener is set before setChecked below, so the programmatic checks also fire it
            // and mark the DTO checked. Rows are recycled, so it must be replaced on every bind.
            holder.chkInvoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    openInvoice.setChecked(isChecked);

                    // Refresh button state
                    // Should happen only if this adapter was set up from the Open Invoices Screen
                    if (context instanceof OpenInvoicesActivity) {
                        ((OpenInvoicesActivity) context).refreshButtonState();
                    }
                }
            });

            if (openInvoice.isInvoiceYN()) {
                holder.chkInvoice.setVisibility(View.VISIBLE);
                holder.chkInvoice.setChecked(openInvoice.isChecked());
                holder.chkInvoice.setEnabled(true);

                // Check the box if an email transaction exists for this invoice; disable it when that transaction has status 2
                for (TransactionDTO emailTransaction : emailTransactionsList) {
                    // Matches on the invoice id kept in long1. Only the first match counts because
                    // of the break.
                    if (emailTransaction.getLong1() == openInvoice.getId()) {
                        // Status 2 leaves the box checked but locked; any other status keeps it
                        // editable.
                        holder.chkInvoice.setEnabled(emailTransaction.getStatus() != 2);
                        holder.chkInvoice.setChecked(true);
                        break;
                    }
                }

            }
        } else {
            // INVISIBLE rather than GONE keeps the row layout aligned with rows that show the box.
            // The old listener stays attached to the recycled holder.
            holder.chkInvoice.setVisibility(View.INVISIBLE);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return openInvoiceList != null ? openInvoiceList.size() : 0;
    }

    private List<TransactionDTO> getEmailTransactionsList() {
        // Type 751 selects the email transactions matched against invoices in onBindViewHolder.
        return DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForCustomerByType(751);
    }

}
