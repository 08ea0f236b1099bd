/*
 * Lists the flags returned by the flag manager's query for type 1 under a header naming the
 * current stop's customer, and opens ScanItemActivity for the tapped flag. onCreate reads the stop
 * whose ID RouteAssistantApp holds and fills the header. It then loads the flags and, when there
 * are any, builds the list with its click handler; refreshData then queries again and puts the
 * fresh list into the adapter. An exception during start-up is only logged, so the screen stays
 * open with whatever was filled before it.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.FlagDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SelectFlagActivity extends Activity {

	private static final String TAG = SelectFlagActivity.class.getName();

	private FlagsAdapter flagsAdapter;
	/*
	 * List view, the items of which are <FlagDTO>, used for output;
	 */
	private ListView listViewFlags;

	/*
	 * The contents of listViewFlags
	 */
	private List<FlagDTO> flags;

	private TextView txtCustomerName;
	private TextView txtAccountNr;

	private StopDTO currentStop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_select_flag);
			txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
			txtAccountNr = (TextView) findViewById(R.id.txtAccountNoHeader);

			// The stop ID must already be set in RouteAssistantApp; a null stop makes the next
			// line throw, and the catch below logs it.
			currentStop = DatabaseHelper.getInstance().getStopDbMgr()
					.queryForId(RouteAssistantApp.getCurrentStopID());

			txtCustomerName.setText(currentStop.getCustomername());
			txtAccountNr.setText(String.valueOf(currentStop.getCustomerNumber()));

			flags = DatabaseHelper.getInstance().getFlagDBMgr()
					.getFlagsForSpecificType(1, true);
			if (flags != null && flags.size() > 0) {
				initFlagsListView();
			}
			// When the first query gave no flags, initFlagsListView was skipped, and refreshData
			// creates the adapter itself on a path that sets no item click listener.
			refreshData();
		} catch (Exception e) {
			RaLog.e(TAG, "Failed to start WearersActivity", e);
		}
	}

	// the adapter for interaction with listViewFlags
	private void initFlagsListView() {

		flagsAdapter = new FlagsAdapter(getApplicationContext(), this, this.flags);
		listViewFlags = (ListView) this.findViewById(R.id.listFlags);
		listViewFlags.setAdapter(flagsAdapter);

		listViewFlags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intentSize = new Intent(SelectFlagActivity.this,
						ScanItemActivity.class);
				// The transaction type and flag ID go into RouteAssistantApp rather than onto the
				// Intent, which carries no extras.
				RouteAssistantApp.setCurrentTransactionType(800);
				final FlagDTO dto = (FlagDTO) listViewFlags.getItemAtPosition(position);
				RouteAssistantApp.setCurrentScanFlagID(dto.getID());
				startActivity(intentSize);

			}
		});

	}

	private void refreshData() {
		List<FlagDTO> rddatafresh = null;
		rddatafresh = DatabaseHelper.getInstance().getFlagDBMgr()
				.getFlagsForSpecificType(1, true);

		if(flagsAdapter == null) {
			flagsAdapter = new FlagsAdapter(getApplicationContext(), this, rddatafresh);
			listViewFlags = (ListView) this.findViewById(R.id.listFlags);
			listViewFlags.setAdapter(flagsAdapter);
		}

		// The adapter's flagsList field is swapped directly, so notifyDataSetChanged is what makes
		// the list view redraw with the new rows.
		flagsAdapter.flagsList = rddatafresh;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				flagsAdapter.notifyDataSetChanged();
			}
		});
	}

}
