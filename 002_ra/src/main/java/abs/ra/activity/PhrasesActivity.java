/*
 * Lets the user pick one predefined contact phrase from a list and returns its text to the calling
 * activity as a result. It fills the BasicActivity hooks: init finds the list view,
 * mapObjectToView loads the phrases and attaches a PhrasesAdapter, and initListeners handles the
 * click. On each resume, refreshData reloads the phrases into that same adapter.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactPhraseDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.webservice.AsyncTaskManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Class representing the Phrases View which shows the list of predefined phrases
 * to select from.
 */
public class PhrasesActivity extends BasicActivity {

	private static final String TAG = SafetyChecksActivity.class.getName();
	private List<ContactPhraseDTO> phrasesList;
	private PhrasesAdapter phrasedapter;

	// ui components
	private ListView listView;

	private AsyncTaskManager taskManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// If the base setup throws, the error is logged and the activity closes instead of
			// showing a half-built screen.
			super.onCreate(savedInstanceState, R.layout.activity_phrases);
		} catch (Exception e) {
			RaLog.e(TAG, "Failed to start PhrasesActivity", e);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// refresh db data and refresh ui
		refreshData();
	}

	/**
	 * phrasedapter is assigned only in mapObjectToView, so that must have run before this. Nothing
	 * reloads while the current mobile device ID is -1.
	 */
	private void refreshData() {

		// Update the adapter's phrase list
		if (RouteAssistantApp.getCurrentMobileDeviceID() != -1) {

			List<ContactPhraseDTO> allPhrases = DatabaseHelper.getInstance().getContactPhraseDBManager().getAllPhrases();
			// The adapter's list field is replaced directly. The activity's own phrasesList still
			// points to the list loaded in mapObjectToView.
			phrasedapter.phrasesList = allPhrases;

			this.runOnUiThread(new Runnable() {
				public void run() {
					phrasedapter.notifyDataSetChanged();
				}
			});
		}
	}


	@Override
	public void initListeners() {
		//List listener
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The phrase is read from the clicked row's text view, not from the adapter's
				// data.
				TextView txtDescription = (TextView) view.findViewById(R.id.txtPhrase);
				// Return the selected phrase to the caller.
				Intent returnIntent = new Intent();
				// The caller reads the chosen text from the "someValue" extra, returned with
				// RESULT_OK.
				returnIntent.putExtra("someValue",txtDescription.getText());
				setResult(RESULT_OK,returnIntent);
				PhrasesActivity.this.finish();

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void init() {
		listView = (ListView) findViewById(R.id.listPhrases);
	}

	@Override
	public void mapObjectToView() {
		phrasesList = DatabaseHelper.getInstance().getContactPhraseDBManager().getAllPhrases();
		phrasedapter = new PhrasesAdapter(getApplicationContext(), this, phrasesList);
		phrasedapter.notifyDataSetChanged();
		// set list adapter
		RaLog.d("BEFORE", "<<------------- Before SetAdapter-------------->>");
		listView.setAdapter(phrasedapter);
		RaLog.d("AFTER", "<<------------- After SetAdapter-------------->>");

	}

	@Override
	public Object mapViewToObject() {
		return null;
	}

}
