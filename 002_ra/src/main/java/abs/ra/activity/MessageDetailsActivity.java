/*
 * Shows one customer contact message with its follow-up notes and, when opened outside route
 * tasks, records that the message was viewed. onCreate binds the views, reads the intent extras
 * and loads the contact and its notes once. onResume reloads the route, stop and customer inside a
 * database transaction, updates the contact and fills the text fields. The options menu keeps a
 * reference to the reply item so onPrepareOptionsMenu can hide it, and leaving with back may clear
 * a flag on the contact. Every later method reads and writes the contact object loaded in
 * onCreate.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactFollowUpNoteDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.UIFactory;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

public class MessageDetailsActivity extends Activity {
	private TextView txtMessage, txtContactPerson;
	private TextView txtCustomerName;
	private TextView txtCustomerNr;
	private TextView txtCallNr;
	private TextView txtCategory;
	private TextView txtDateDesc, txtPriority;
	private LinearLayout layoutBanner;
	private LinearLayout layoutFollowUpNotes;
	private TextView txtFollowUpNotes;
	private static final String TAG = MessageDetailsActivity.class.getName();
	private RouteDTO currentRoute;
	private StopDTO currentStop;
	private CustomerDTO currentCustomer;
	private ContactDTO currentContact;
	private MenuItem item_replymessage;
	/**
	 * Set from intent extras. It stays false or 0 when the extra is absent, and refreshData uses
	 * it to choose between customerId and the app's current customer.
	 */
	private boolean calledFromRouteTasks;
	private long customerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagedetails);
		initViewsAndData();
	}

	private void initViewsAndData() {
		txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
		txtCustomerNr = (TextView) findViewById(R.id.customerNr);
		txtCallNr = (TextView) findViewById(R.id.callNr);
		txtDateDesc = (TextView) findViewById(R.id.date);
		txtCategory = (TextView) findViewById(R.id.category);
		txtMessage = (TextView) findViewById(R.id.message);
		txtContactPerson = (TextView) findViewById(R.id.contactPerson);
		txtPriority = (TextView) findViewById(R.id.prio);
		txtFollowUpNotes = (TextView) findViewById(R.id.txtFollowUpNotes);
		layoutBanner = (LinearLayout) findViewById(R.id.layoutBanner);

		if (getIntent().hasExtra("calledFromRouteTasks")) {
			calledFromRouteTasks = (boolean) getIntent().getSerializableExtra(
					"calledFromRouteTasks");
		}

		if (getIntent().hasExtra("customerId")) {
			customerId = (long) getIntent().getSerializableExtra(
					"customerId");
		}

		layoutFollowUpNotes = (LinearLayout) findViewById(R.id.layoutFollowUpNotes);

		// Loaded only here, so refreshData, the menu and onBackPressed all work on this same
		// instance and save its changes back through update.
		currentContact = DatabaseHelper.getInstance().getContactDBManager()
				.queryForId(RouteAssistantApp.getCurrentContactID());

		showFollowUpNotes();

	}

	/**
	 * Note rows are appended to the container. This runs only from onCreate, so resuming does not
	 * duplicate rows.
	 */
	private void showFollowUpNotes() {
		List<ContactFollowUpNoteDTO> followUpNotes = DatabaseHelper
				.getInstance().getContactFollowUpNoteDBManager()
				.getFollowUpNotes(
						currentContact.getAbssolute_id());

		for (ContactFollowUpNoteDTO contactFollowUpNoteDTO : followUpNotes) {
			LinearLayout followUpMessage = UIFactory
					.createFollowUpMessage(
							this,
							contactFollowUpNoteDTO.getUserFullName(),
							ABSDateUtils
									.formatMonthDayYearTimeFormat(contactFollowUpNoteDTO
											.getCreationTimestamp()),
							contactFollowUpNoteDTO.getNote());
			layoutFollowUpNotes.addView(followUpMessage);
		}

		// With no notes, both the header and the container become INVISIBLE rather than GONE, so
		// they still take up layout space.
		txtFollowUpNotes.setVisibility(followUpNotes.isEmpty() ? View.INVISIBLE
				: View.VISIBLE);
		layoutFollowUpNotes
				.setVisibility(!followUpNotes.isEmpty() ? View.VISIBLE
						: View.INVISIBLE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	private void refreshData() {
		try {
			// Route, stop and customer are reloaded on every resume, all in one database
			// transaction.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance()
					.getConnectionSource(), () -> {
				currentRoute = DatabaseHelper.getInstance().getRouteDbMgr()
						.queryForId(RouteAssistantApp.getCurrentRouteID());
				currentStop = DatabaseHelper.getInstance().getStopDbMgr()
						.queryForId(RouteAssistantApp.getCurrentStopID());

				currentCustomer = DatabaseHelper
						.getInstance()
						.getCustomerDBManager()
						.queryForId(
								calledFromRouteTasks ? customerId
										: RouteAssistantApp
												.getCurrentCustomerID());

				// Opened from route tasks, the contact is left untouched. Otherwise it is marked
				// viewed, and a viewed-message transaction is created only when the follow-up date
				// is 0 and none is linked yet. Once one is linked, later resumes skip the
				// creation.
				if (!calledFromRouteTasks) {
					currentContact.setMessageViewed(true);
					if (currentContact.getFollowUpDate() == 0
							&& currentContact.getTransaction() == null) {
						createViewedMessageTransaction();
					}
					DatabaseHelper.getInstance().getContactDBManager()
							.update(currentContact);
				}

				return null;
			});
		} catch (Exception e) {
			// A failure is only logged; the field filling below still runs with whatever was
			// loaded before it.
			RaLog.e(TAG, "", e);
		}

		// The banner shows only in preview route mode.
		layoutBanner
				.setVisibility(RouteAssistantApp
						.hasBooleanGlobalProperty("previewRouteMode") ? View.VISIBLE
						: View.GONE);
		txtCustomerName.setText(currentCustomer.getCustomerName());
		txtCustomerNr.setText(String.valueOf(currentCustomer
				.getCustomerNumber()));
		txtCallNr.setText(String.valueOf(currentContact.getNumber()));
		// The stored long is turned into a date at the start of its day before device-specific
		// formatting.
		txtDateDesc.setText(ABSDateUtils.formatDateUsingDeviceSettings(this,
				ABSDateUtils.fromLongToLocalDate(currentContact.getNewDate())
						.atStartOfDay(), false));
		txtCategory
				.setText(currentContact.getCategory() != null ? currentContact
						.getCategory().getDescription() : "");
		txtMessage.setText(currentContact.getContactNotes());
		txtContactPerson
				.setText(currentContact.getContactPerson() != null ? currentContact
						.getContactPerson().getName() : "");
		// Red is the default. A follow-up date of 0 shows the notification text in blue whatever
		// the priority; otherwise priority 3 shows the urgent text in red, and any other priority
		// hides the field.
		txtPriority.setTextColor(Utils.getColor(R.color.textColorRed));

		if (currentContact.getFollowUpDate() == 0) {
			txtPriority.setText(getResources().getString(
					R.string.msgNotification));
			txtPriority.setTextColor(Utils.getColor(R.color.textColorBlue));
		} else {
			if (currentContact.getPriority() == 3) {
				txtPriority.setText(getResources().getString(R.string.urgent));
			} else {
				txtPriority.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_viewmessage_menu, menu);
		// Kept so onPrepareOptionsMenu can change the item's visibility.
		item_replymessage = (MenuItem) menu.findItem(R.id.action_replymessage);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_replymessage) {
			// No extras are passed to the reply screen.
			Intent intent = new Intent(getApplicationContext(),
					ReplyMessageActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Outside off-cycle mode, reply is hidden when the stop's access mode is 3 or the
		// follow-up date is 0. In every other case it is hidden only when opened from route tasks;
		// for example, off-cycle mode and not from route tasks leaves it visible whatever the
		// access mode.
		if (!RouteAssistantApp.isOffCycleMode()
				&& (currentStop != null
				&& currentStop.getAccessMode() == 3
				|| currentContact.getFollowUpDate() == 0)) {
			item_replymessage.setVisible(false);
		} else {
			if (calledFromRouteTasks) {
				item_replymessage.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void createViewedMessageTransaction() {
		try {
			// Builds the transaction in memory first. Its generic long and string slots are filled
			// from the contact's person, category, cause, resolution and ids, along with fixed
			// type and status values.
			final TransactionDTO t = new TransactionDTO();
			t.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			t.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			t.setStatus(1);
			t.setType(205);

			t.setRouteID(currentRoute.getOriginalRouteID());
			t.setRouteDto(currentRoute);

			// Stop fields are filled only outside off-cycle mode.
			if (!RouteAssistantApp.isOffCycleMode()) {
				t.setStopID(currentStop.getOriginal_id());
				t.setStopDto(currentStop);
			}

			t.setCustomerID(currentCustomer.getId());
			t.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp
					.getCurrentMobileDeviceID()));

			if (currentContact.getContactPerson() != null)
				t.setLong1(currentContact.getContactPerson().getId());
	
			if (currentContact.getCategory() != null)
				t.setLong2(currentContact.getCategory().getContactCategoryID());
			if (currentContact.getCause() != null)
				t.setLong3(currentContact.getCause().getContactCauseID());
			if (currentContact.getResolution() != null)
				t.setLong4(currentContact.getResolution()
						.getContactResolutionID());
			t.setLong5(currentContact
					.getAbssolute_id());
			t.setLong6(4);
			t.setLong7(currentContact.getId());

			if (currentContact.getContactPerson() != null)
				t.setLong8(currentContact.getContactPerson()
						.getAbssolute_id());
			t.setString1(currentContact.getContactNotes());
			t.setString2("");

			try {
				// The transaction is saved, linked to the contact, and the contact is updated in
				// one database transaction. That link is what makes refreshData skip creating
				// another one.
				TransactionManager.callInTransaction(DatabaseHelper
						.getInstance().getConnectionSource(), () -> {
					DatabaseHelper.getInstance().getTransactionDBManager()
							.createOrUpdate(t);
					currentContact.setTransaction(t);
					DatabaseHelper.getInstance().getContactDBManager()
							.update(currentContact);
					return null;
				});
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
	}

	@Override
	public void onBackPressed() {
		// When opened from route tasks outside preview mode, leaving clears the contact's
		// check-before-route-start flag and saves it before the screen closes.
		if (calledFromRouteTasks
				&& !RouteAssistantApp
						.hasBooleanGlobalProperty("previewRouteMode")) {
			currentContact.setCheckBeforeRouteStart(false);
			DatabaseHelper.getInstance().getContactDBManager()
					.update(currentContact);
		}
		super.onBackPressed();
	}
}
