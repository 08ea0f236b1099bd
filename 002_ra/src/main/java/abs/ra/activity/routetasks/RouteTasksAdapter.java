/*
 * Binds route tasks to list rows showing stop number, customer, message, priority or notification
 * label, due date or overdue marker, and a departure-block marker. A tapped row saves its contact
 * id in the global app state and opens MessageDetailsActivity, passing the customer id and a
 * calledFromRouteTasks flag. The list is the same object the activity refills, so this adapter
 * only reads it.
 */
package abs.ra.activity.routetasks;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.MessageDetailsActivity;
import abs.ra.dao.RouteTaskDTO;
import abs.ra.util.ABSDateUtils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;

import java.util.List;

public class RouteTasksAdapter extends RecyclerView.Adapter<RouteTasksAdapter.ViewHolder> {
    private Context context;
    private List<RouteTaskDTO> routeTaskList;
    
    public RouteTasksAdapter(Context context, List<RouteTaskDTO> routeTaskList) {
        this.context = context;
        this.routeTaskList = routeTaskList;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_route_tasks, viewGroup, false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, int i) {
        final RouteTaskDTO routeTaskDTO = routeTaskList.get(i);
        // Any nonzero follow-up date counts as having one; the priority label below uses the
        // stricter test of greater than zero.
        boolean hasfollowUpDate = routeTaskDTO.getContactDTO().getFollowUpDate() != 0;
        holder.txtStopNr.setText(String.valueOf(routeTaskDTO.getStopDTO().getStopmumber()));
        holder.txtCustomer.setText(routeTaskDTO.getCustomerDTO().getCustomerName());
        holder.txtMessage.setText(routeTaskDTO.getContactDTO().getContactNotes());
        // Tasks without a positive follow-up date show the notification label instead of a
        // priority.
        holder.txtPriority.setText( routeTaskDTO.getContactDTO().getFollowUpDate() > 0? getPriority(routeTaskDTO.getContactDTO().getPriority()) : context.getString(R.string.msgNotification) );
        // Only priority 3 is red; every other value, including those without a follow-up date, is
        // blue.
        holder.txtPriority.setTextColor(context.getResources().getColor(routeTaskDTO.getContactDTO().getPriority() == 3? R.color.textColorRed : R.color.textColorBlue));
        // INVISIBLE rather than GONE keeps the row layout the same whether or not a due date
        // exists.
        holder.txtDue.setVisibility(hasfollowUpDate ? View.VISIBLE : View.INVISIBLE);
        holder.txtDueDate.setVisibility(hasfollowUpDate ? View.VISIBLE : View.INVISIBLE);

        if (hasfollowUpDate) {
            // LocalDate.compareTo is positive when today is later than the follow-up day. For
            // example, a follow-up yesterday gives a positive result and shows overdue in red,
            // while today or a later day shows the formatted date in blue.
            if( LocalDate.now().compareTo(ABSDateUtils.fromLongToLocalDate(routeTaskDTO.getContactDTO().getFollowUpDate())) >= 1 ){
                holder.txtDueDate.setTextColor(context.getResources().getColor(R.color.textColorRed));
                holder.txtDueDate.setText(context.getString(R.string.txtOverdue));
            } else {
                holder.txtDueDate.setTextColor(context.getResources().getColor(R.color.textColorBlue));
                holder.txtDueDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(context, ABSDateUtils.fromLongToLocalDate(routeTaskDTO.getContactDTO().getFollowUpDate()).atStartOfDay(), false));
            }
        }
        // Shown only for tasks that must be checked before the route starts, which are the same
        // tasks that keep the activity's button disabled.
        holder.txtBlockDeparture.setVisibility( routeTaskDTO.getContactDTO().isCheckBeforeRouteStart()? View.VISIBLE : View.GONE );
        holder.itemView.setOnClickListener( (e) -> {
            Intent intent = new Intent(context, MessageDetailsActivity.class);
            intent.putExtra("calledFromRouteTasks",true);
            intent.putExtra("customerId", routeTaskDTO.getCustomerDTO().getId());
            // The contact id goes through global app state, not the intent, and is set when the
            // row is tapped, not when it is bound.
            RouteAssistantApp.setCurrentContactID(routeTaskDTO.getContactDTO().getId());
            context.startActivity(intent);
        });
    }
    private String getPriority( int priority ){
        // Maps 1, 2 and 3 to low, medium and high; any other value gives an empty string.
        switch (priority){
            case 1:
                return context.getString(R.string.txtLow);
            case 2:
                return  context.getString(R.string.txtMedium);
            case 3:
                return  context.getString(R.string.txtHigh);
        }
        return "";
    }
    @Override
    public int getItemCount() {
        return routeTaskList.size();
    }
    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView txtStopNr, txtCustomer, txtMessage, txtPriority, txtDue, txtDueDate, txtBlockDeparture;
        ViewHolder(View itemView) {
            super(itemView);
            txtStopNr = (TextView)itemView.findViewById(R.id.txtStopNr);
            txtCustomer = (TextView)itemView.findViewById(R.id.txtCustomer);
            txtMessage = (TextView)itemView.findViewById(R.id.txtMessage);
            txtPriority = (TextView)itemView.findViewById(R.id.txtPriority);
            txtDue = (TextView)itemView.findViewById(R.id.txtDue);
            txtDueDate = (TextView)itemView.findViewById(R.id.txtDueDate);
            txtBlockDeparture = (TextView)itemView.findViewById(R.id.txtBlockDeparture);
        }
    }
}
