/*
 * Asks what to do before deleting the current contact person, offering the other contact persons
 * returned by the database manager as replacements. onCreateDialog reads the title and message
 * from the arguments, then onCreateView loads the current contact person by the app-wide ID, fills
 * the spinner with the names of the others and wires the buttons. Yes reports the chosen person
 * through actionReplace, No calls actionNoDelete, and both then dismiss. The hosting activity must
 * implement OnDeleteContactPersonListener.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DeleteContactPersonDialog extends DialogFragment {
	
	/**
	 * Argument keys for the dialog title and for the message text shown above the spinner.
	 */
	public static final String PARAM_TITLE = "PARAM_TITLE";
	public static final String PARAM_MESSAGE = "PARAM_MESSAGE";

    public interface OnDeleteContactPersonListener {
        void actionReplace(long id, long absoluteId);
    	void actionNoDelete();
    }
    
    private Activity activity;
    /**
     * Optional button labels; they take effect only if set before onCreateView runs, and a null or
     * empty value keeps the layout's own text.
     */
    private String bntNoMessage;
    private String bntYesMessage;

    private TextView txtMessage;
    private String message;

    private Button btnNo;
    private Button btnYes;

    private Spinner spinnerContactPersons;
    ContactPersonDTO currentContactPerson;
    List<ContactPersonDTO> contactPersonsList;
    
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// DialogFragment builds the dialog before the content view, so message is already read by
    	// the time onCreateView puts it into txtMessage.
    	Dialog dialog = super.onCreateDialog(savedInstanceState);
    	Bundle bundle = getArguments();
    	if (bundle != null){
    		dialog.setTitle(bundle.getString(PARAM_TITLE));
    		message = bundle.getString(PARAM_MESSAGE);
    	}
		return dialog;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {

    	Context contextThemeWrapper = new ContextThemeWrapper( activity.getApplicationContext(), R.style.WhiteSimpleTheme);
    	View v = View.inflate(contextThemeWrapper, R.layout.dialog_delete_contactperson, null);

        txtMessage = (TextView) v.findViewById(R.id.txtMessageYesNo);
        txtMessage.setText(message);
		        
        // load the other contact persons into the spinner
        spinnerContactPersons = (Spinner) v.findViewById(R.id.spinnerContactPerson);
        
        currentContactPerson =  DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(RouteAssistantApp.getCurrentContactPersonID());
        contactPersonsList = DatabaseHelper.getInstance().getContactPersonDbMgr().getOtherContactPersons(currentContactPerson);
        // Names are added in the same order as contactPersonsList, so on Yes a spinner position
        // indexes straight back into that list.
        List<String> contactList = new ArrayList<String>();
        for(ContactPersonDTO personDTO : contactPersonsList){
        	contactList.add(personDTO.getName());
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, contactList);

        spinnerContactPersons.setAdapter(adapter);
        
        // button Yes
        btnYes = (Button) v.findViewById(R.id.btnY);
        if (bntYesMessage != null && !bntYesMessage.equals("")) {
        	btnYes.setText(bntYesMessage);
        }
        btnYes.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
						
				// Returns -1 (AdapterView.INVALID_POSITION) when nothing is selected, for example
				// when the list is empty.
				int index = spinnerContactPersons.getSelectedItemPosition();
				
				ContactPersonDTO contactPersonDTO = null;
				// The index is bounds-checked; when the list is empty contactPersonDTO stays
				// null and no replacement is reported.
				if(index >= 0 && contactPersonsList.size() > index)
					contactPersonDTO = contactPersonsList.get(index);
			
				if (contactPersonDTO != null)
					((OnDeleteContactPersonListener)activity).actionReplace(contactPersonDTO.getId(), contactPersonDTO.getAbssolute_id());
				dismiss();
			}
		});
        
        // button No
        btnNo = (Button) v.findViewById(R.id.btnN);
        if (bntNoMessage != null && !bntNoMessage.equals("")) {
        	btnNo.setText(bntNoMessage);
        }
        btnNo.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				((OnDeleteContactPersonListener)activity).actionNoDelete();
				dismiss();
			}
		});
        
        return v;
    }

    public String getBntNoMessage() {
        return bntNoMessage;
    }

    public void setBntNoMessage(String bntNoMessage) {
        this.bntNoMessage = bntNoMessage;
    }

    public String getBntYesMessage() {
        return bntYesMessage;
    }

    public void setBntYesMessage(String bntYesMessage) {
        this.bntYesMessage = bntYesMessage;
    }
    
}
