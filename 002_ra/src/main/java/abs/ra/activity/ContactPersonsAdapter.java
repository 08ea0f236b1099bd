/*
 * Backs a list view with contact persons, filling each list_contacts row with the name, function,
 * mobile and work numbers and a coloured status label. Rows are recycled through a ViewHolder kept
 * in the view's tag. A null list is treated as empty for counting and item lookup, and the status
 * label is chosen from the person's abssolute_id and transaction type.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPersonFunctionDTO;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ContactPersonsAdapter extends BaseAdapter {

	List<ContactPersonDTO> contactPersonsList;
	LayoutInflater inflater;
	ViewHolder holder;
	Resources res;

    /**
     * Placeholder shown in place of a missing phone number.
     */
    String emptyNumber = "-";
	
	public ContactPersonsAdapter() {
	}
	
	public ContactPersonsAdapter(Context c, Activity a, List<ContactPersonDTO> contactPersonsDTO) {
		contactPersonsList = contactPersonsDTO;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Resources are kept for the status colours and strings looked up in getView.
		res = c.getResources();
	}

	@Override
	public int getCount() {
		return contactPersonsList != null ? contactPersonsList.size() : 0;
	}

	public ContactPersonDTO getItem(int position) {
		// Null for a missing list or a position past its end; getItemId then returns 0.
		return contactPersonsList != null && contactPersonsList.size() > position ? contactPersonsList.get(position) : null;
	}

	public long getItemId(int position) {
		ContactPersonDTO contactPersonDTO = getItem(position);
		return contactPersonDTO != null ? contactPersonDTO.getId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.list_contacts, null);
			holder = new ViewHolder();
			holder.contactPerson = (TextView) convertView.findViewById(R.id.contactPerson);
			holder.function = (TextView) convertView.findViewById(R.id.contactPersonFunction);
			holder.mobile = (TextView) convertView.findViewById(R.id.mobilenr);
            holder.work = (TextView) convertView.findViewById(R.id.worknr);
			holder.status = (TextView) convertView.findViewById(R.id.txtStatus);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag(); 
		}
		
		// Reads the list directly rather than through getItem, so the position must lie within a
		// non-null list.
		ContactPersonDTO contactPeronDTO = contactPersonsList.get(position);
        
        if(contactPeronDTO == null) {
        	return convertView;
        }
        
        holder.contactPerson.setText(contactPeronDTO.getName());
        
        // Without a function the row's function text is cleared.
        ContactPersonFunctionDTO contactPersonFunctionDTO = contactPeronDTO.getContactPersonFunction();
        if(contactPersonFunctionDTO != null)
            holder.function.setText(contactPersonFunctionDTO.getFunctionDescription());
        else
            holder.function.setText("");

        // Null and empty mobile numbers both show the placeholder.
        if(contactPeronDTO.getMobileNumber() != null && !contactPeronDTO.getMobileNumber().equals(""))
            holder.mobile.setText(contactPeronDTO.getMobileNumber());
        else
            holder.mobile.setText(emptyNumber);

        // Only null is replaced here; an empty work number is shown as empty text.
        if(contactPeronDTO.getPhoneNumber() != null)
            holder.work.setText(contactPeronDTO.getPhoneNumber());
        else
            holder.work.setText(emptyNumber);
        
        // A person whose getAbssolute_id() is 0 or less always gets the green added status,
        // whatever its transaction.
        if(contactPeronDTO.getAbssolute_id() > 0) {
            // Transaction type 216 gives the red replaced status and 215 the grey updated status;
            // any other type, or no transaction, clears the text without changing its colour.
            if(contactPeronDTO.getTransaction() != null && contactPeronDTO.getTransaction().getType() == 216) {
                holder.status.setTextColor(res.getColor(R.color.textColorRed));
                holder.status.setText(res.getString(R.string.textContactPersStatusReplaced));
            }
            else if(contactPeronDTO.getTransaction() != null && contactPeronDTO.getTransaction().getType() == 215) {
                holder.status.setTextColor(res.getColor(R.color.textColorGrey));
                holder.status.setText(res.getString(R.string.textWearerStatusUpdated));
            }
            else
                holder.status.setText("");

        } else {
            holder.status.setTextColor(res.getColor(R.color.textColorGreen));
            holder.status.setText(res.getString(R.string.textWearerStatusAdded));
        }
        
		return convertView;
	}
	
	static class ViewHolder {		
		TextView contactPerson;
		TextView function;
        TextView mobile;
        TextView work;
		TextView status;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

    
}
