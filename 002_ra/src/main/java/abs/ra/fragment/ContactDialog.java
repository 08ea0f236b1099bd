/*
 * Shows the current stop's contact person in a dialog and hands dial and SMS requests back to the
 * hosting activity. onCreate captures the activity, and onCreateView loads the stop by the
 * app-wide current stop ID, fills in the name and numbers, hides the rows whose number is missing
 * or blank, and wires five click handlers. Each call or message handler casts the captured
 * activity to ContactDialogListener and passes it the stored number, so the host must implement
 * that interface.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ContactDialog extends DialogFragment {
	
	// Container Activity must implement this interface
	public interface ContactDialogListener {
		public void OnDialMobile(String number);
		public void OnDialWork(String number);
		public void onSmsMobile(String mobile);
		public void onSmsWork(String work);
	}
	//button close
	Button btnClose;
	/**
	 * Captured in onCreate and used both as the base for the themed context and as the listener
	 * target in every call and message handler.
	 */
	Activity stopDetailsActivity;
	
	StopDTO stopDTO;	
	private LinearLayout mobileLayout;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stopDetailsActivity = getActivity();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Loaded from the database each time the view is created, so the numbers displayed and the
		// numbers later passed to the listener come from the same row.
		stopDTO = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		getDialog().setTitle("Contact");
		// The layout is inflated against a white-themed wrapper of the application context rather
		// than through the inflater passed in, so the content takes that theme.
		Context contextThemeWrapper = new ContextThemeWrapper(stopDetailsActivity.getApplicationContext(), R.style.WhiteSimpleTheme);
		View v = View.inflate(contextThemeWrapper, R.layout.dialog_contact, null);
		
		mobileLayout = (LinearLayout) v.findViewById(R.id.layoutMobile);
		
		//set contact
		((TextView)v.findViewById(R.id.contactName)).setText(stopDTO.getContactPersonName());
		
		// Whitespace-only numbers count as empty: "  " trims to "" and the row is hidden instead
		// of being shown blank.
		if(stopDTO.getContactPersonMobile()!=null && !stopDTO.getContactPersonMobile().trim().equals("")) {
			((TextView)v.findViewById(R.id.mobile)).setText(stopDTO.getContactPersonMobile());
		}else {
			mobileLayout.setVisibility(View.GONE);		
		}

		// An empty work number hides the whole work row, leaving the mobile row as it is.
		if(stopDTO.getContactPersonPhone()!=null && !stopDTO.getContactPersonPhone().trim().equals("")) {
			((TextView)v.findViewById(R.id.work)).setText(stopDTO.getContactPersonPhone());
		}else {
			((View) v.findViewById(R.id.work).getParent()).setVisibility(View.GONE);
		}
		
		// dial the mobile number
		TextView callMobile = (TextView) v.findViewById(R.id.callMobile);	
		callMobile.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ContactDialogListener)stopDetailsActivity).OnDialMobile(stopDTO.getContactPersonMobile());
			}
		});		
		
		TextView callWork = (TextView) v.findViewById(R.id.callWork);	
		callWork.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ContactDialogListener)stopDetailsActivity).OnDialWork(stopDTO.getContactPersonPhone());
			}
		});

		// This handler sends the work number to onSmsWork, while mailMobile below sends the mobile
		// number to onSmsMobile.
		TextView mail = (TextView) v.findViewById(R.id.mail);	
		mail.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				((ContactDialogListener)stopDetailsActivity).onSmsWork(stopDTO.getContactPersonPhone());
			}
		});
		
		TextView mailMobile = (TextView) v.findViewById(R.id.mailMobile);	
		mailMobile.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				((ContactDialogListener)stopDetailsActivity).onSmsMobile(stopDTO.getContactPersonMobile());
			}
		});
				
		//set button close
		btnClose = (Button) v.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();			
			}
		});		
		
		return v;
	}
	

	
}
