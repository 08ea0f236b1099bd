/*
 * Turns a list of ContactDTO messages into rows of the list_messages layout, with status,
 * follow-up date, category, contact person, reply, notes and priority. The owning activity
 * replaces messagesList directly and then calls notifyDataSetChanged. getCount, getItem and
 * getItemId tolerate a null list and return 0 or null in that case. getView reuses recycled rows
 * through a ViewHolder stored in each row's tag. It sets each view's text or visibility on every
 * call, because a recycled row still shows its previous item.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ContactCategoryDTO;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.util.ABSDateUtils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.time.LocalDate;

import java.util.List;

/**
 * Class managing the list of Messages displayed to workers that contains some details about the message
 *
 */
public class MessagesAdapter extends BaseAdapter {
	/**
	 * Holds the holder of the most recently bound row, not one per position; getHolder exposes it.
	 */
	ViewHolder holder;
	Context context;
	/**
	 * Package-visible so MessagesActivity can swap in a reloaded list without building a new
	 * adapter.
	 */
	List<ContactDTO> messagesList;
	LayoutInflater inflater;
	Resources res;

	/**
	 * Parameterized Constructor
	 * 
	 * @param context
	 * @param activity
	 * @param messagesList
	 */
	public MessagesAdapter(Context context,Activity activity, List<ContactDTO> messagesList) {
		this.context = context;
		this.messagesList = messagesList;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		res = context.getResources();
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of an exception.
		return messagesList != null ? messagesList.size() : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public ContactDTO getItem(int position) {
		// A position at or past the end returns null; for example, position 3 in a two-item list
		// gives null.
		return messagesList != null && messagesList.size() > position ? messagesList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Returns the contact's database ID, or 0 when no item exists; the activity queries
		// contacts by this value.
		ContactDTO contactDTO = getItem(position);
		if (contactDTO != null) {
			return contactDTO.getId();
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			// Only a newly inflated row gets its eight views looked up; recycled rows reuse the
			// holder stored in their tag.
			convertView = inflater.inflate(R.layout.list_messages, null);
			holder = new ViewHolder();
			holder.category = (TextView) convertView.findViewById(R.id.txtCategory);
			holder.repliedYN = (TextView) convertView.findViewById(R.id.txtStatus);
			holder.message = (TextView) convertView.findViewById(R.id.txtMessage);
			holder.replyMessage = (TextView) convertView.findViewById(R.id.txtResponse);
			holder.contactPerson = (TextView) convertView.findViewById(R.id.txtContactPerson);
			holder.date = (TextView) convertView.findViewById(R.id.txtDate);
			holder.priority = (TextView) convertView.findViewById(R.id.txtPriority);
			holder.txtBlockDeparture = (TextView) convertView.findViewById(R.id.txtBlockDeparture);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null entry leaves the row exactly as it was inflated or recycled, without rebinding
		// any view.
		ContactDTO contactDTO = messagesList.get(position);
		if(contactDTO == null) {
			return convertView;
		}
		// Status trace: abssolute_id above 0 with a transaction shows green "replied" or "viewed"
		// depending on the follow-up date. Above 0 without a transaction, it shows blue "to reply"
		// only for a positive follow-up date. At 0 or below, it shows green "new" when a
		// transaction exists.
		if (contactDTO.getAbssolute_id() > 0) {
			// Transaction
			if(contactDTO.getTransaction() != null) {
				holder.repliedYN.setTextColor(res.getColor(R.color.textColorGreen));
				holder.repliedYN.setText(res.getString(contactDTO.getFollowUpDate() > 0 ? R.string.replied : R.string.viewed));

				holder.txtBlockDeparture.setVisibility(View.GONE);
			} else {
				// The block-departure marker appears only for rows with abssolute_id above 0 and
				// no transaction; every other branch hides it.
				holder.txtBlockDeparture.setVisibility(contactDTO.isBlockDepartureOnStop() ? View.VISIBLE : View.GONE);

				// a positive follow-up date means a reply is expected
				if (contactDTO.getFollowUpDate() > 0) {
					holder.repliedYN.setTextColor(res.getColor(R.color.textColorBlue));
					holder.repliedYN.setText(res.getString(R.string.toreply));
				} else {
					holder.repliedYN.setText("");
				}
			}
		} else {
			holder.txtBlockDeparture.setVisibility(View.GONE);
			// For new contact that are not yet sent
			if (contactDTO.getTransaction() != null) {
				holder.repliedYN.setText(res.getString(R.string.snew));
				holder.repliedYN.setTextColor(res.getColor(R.color.textColorGreen));
			} else {
				holder.repliedYN.setText("");
			}
		}

		// Format date
		if (contactDTO.getFollowUpDate() > 0) {
			// The text is the short day name followed by the follow-up date, formatted by device
			// settings at the start of that day.
			String strFollowUpDate = ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(contactDTO.getFollowUpDate())) + " "
									+ ABSDateUtils.formatDateUsingDeviceSettings(context, ABSDateUtils.fromLongToLocalDate(contactDTO.getFollowUpDate()).atStartOfDay(), false);
			holder.date.setText(strFollowUpDate);
			// compareTo returns a positive value when today is after the follow-up date. A date of
			// yesterday turns red, while today's date gives 0 and keeps the normal color.
			if (LocalDate.now().compareTo(ABSDateUtils.fromLongToLocalDate(contactDTO.getFollowUpDate())) >= 1) {
				holder.date.setTextColor(res.getColor(R.color.textColorRed));
			} else {
				holder.date.setTextColor(res.getColor(R.color.listTextLine1Color));
			}

		} else {
			// With no follow-up date, the notification text replaces the date in blue.
			holder.date.setText(res.getString(R.string.msgNotification));
			holder.date.setTextColor(res.getColor(R.color.textColorBlue)); // set color for date sent for viewer
		}

		ContactCategoryDTO contactCategoryDTO = contactDTO.getCategory();
		holder.category.setText(contactCategoryDTO != null ? contactCategoryDTO.getDescription() : "");
		ContactPersonDTO contactPersonDTO = contactDTO.getContactPerson();
		
		// Contact Person
		holder.contactPerson.setVisibility(View.VISIBLE);
		if (contactPersonDTO != null) {
			// Visibility is first reset to VISIBLE because a recycled row may have hidden this
			// view.
			holder.contactPerson.setText(contactDTO.getContactPerson().getName());
		} else {
			holder.contactPerson.setVisibility(View.GONE);
		}
		
		// Reply message
		holder.replyMessage.setVisibility(View.VISIBLE);
		// The reply shows only for rows with abssolute_id above 0 that have a transaction and
		// notes other than the empty string.
		if (contactDTO.getAbssolute_id() > 0 && contactDTO.getTransaction() != null && !"".equals(contactDTO.getFollowUpNotes())) {
			holder.replyMessage.setText(contactDTO.getFollowUpNotes());
		} else {
			holder.replyMessage.setVisibility(View.GONE);
		}
		
		// set message notes
		if (contactDTO.getAbssolute_id() > 0) {
			holder.message.setTextColor(res.getColor(R.color.textColorBlack));

		} else {
			holder.message.setTextColor(res.getColor(R.color.textColorBlue)); // blue for message not uploaded
		}
		// Notes are set on every row; only their color depends on abssolute_id.
		holder.message.setText(contactDTO.getContactNotes());

		// Priority
		holder.priority.setTextColor(res.getColor(R.color.textColorRed));
		// Only priority 3 shows the urgent label; every other value clears it so recycled rows
		// lose old text.
		if (contactDTO.getPriority() == 3) {
			holder.priority.setText(res.getString(R.string.urgent));
		} else {
			holder.priority.setText("");
		}

		return convertView;
	}

	/**
	 * Returns the holder of the last row bound by getView, or null before any row has been bound.
	 */
	public ViewHolder getHolder() {
		return holder;
	}

	/**
	 * Caches a row's TextViews so getView avoids findViewById on recycled rows; txtBlockDeparture
	 * has no getter.
	 */
	public static class ViewHolder {
		private TextView repliedYN;
		private TextView category;
		private TextView contactPerson;
		private TextView replyMessage;
		private TextView message;
		private TextView date;
		private TextView priority;
		private TextView txtBlockDeparture;
		
		public TextView getRepliedYN() {
			return repliedYN;
		}
		
		public TextView getCategory() {
			return category;
		}
		
		public TextView getContactPerson() {
			return contactPerson;
		}
		
		public TextView getReplyMessage() {
			return replyMessage;
		}
		
		public TextView getMessage() {
			return message;
		}
		
		public TextView getDate() {
			return date;
		}
		
		public TextView getPriority() {
			return priority;
		}
	}
}
