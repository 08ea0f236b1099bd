/*
 * Lists every relief driver in the database and returns the tapped one to the calling activity as
 * the reliefDriver extra. This code sets three results: RESULT_FIRST_USER with the chosen driver,
 * RESULT_FIRST_USER with a null driver when back is pressed, and RESULT_CANCELED with an empty
 * Intent when start-up throws. onCreate builds the list when drivers exist, and refreshData then
 * reloads them into the adapter.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.dao.ReliefDriverDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class SelectReliefDriverActivity extends Activity {
	
	private static final String TAG = SelectReliefDriverActivity.class.getName();
	
	private ReliefDriversAdapter reliefDriversAdapter;
	/*
	 * List view, the items of which are <ReliefDriverDTO>, used for output;
	 */
	private ListView listViewReliefDrivers;

	/*
	 * The contents of listViewReliefdrivers
	 */
	private List<ReliefDriverDTO> reliefDrivers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_select_relief_driver);
				
			reliefDrivers = DatabaseHelper.getInstance().getReliefDriverDBManager().queryForAll();
	
			// With no drivers this is skipped, and refreshData creates the adapter itself without
			// an item click listener.
			if (reliefDrivers != null && reliefDrivers.size() > 0) {
				this.initReliefDriversListView();
			}	
			refreshData();
		} catch (Exception e) {
			RaLog.e(TAG, "Failed to start SelectReliefDriverActivity", e);
			CustomToast.showLong(getApplicationContext(), R.string.CODE_UNEXPECTED);
			// The caller reads the result Intent without a null check, so one is always given.
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}

	// the adapter for interaction with listViewReliefDrivers
	private void initReliefDriversListView() {

		reliefDriversAdapter = new ReliefDriversAdapter(getApplicationContext(), this, this.reliefDrivers);
		listViewReliefDrivers = (ListView) this.findViewById(R.id.listReliefDrivers);
		listViewReliefDrivers.setAdapter(reliefDriversAdapter);

		listViewReliefDrivers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				final ReliefDriverDTO dto = (ReliefDriverDTO) listViewReliefDrivers.getItemAtPosition(position);
				Intent result = new Intent();
				// putExtra only accepts the DTO through its Serializable or Parcelable overload,
				// so ReliefDriverDTO must implement one of them.
				result.putExtra("reliefDriver", dto);
				// A pick and a back press both use RESULT_FIRST_USER, so only the extra's value, a
				// driver or null, tells them apart.
				setResult(RESULT_FIRST_USER, result);
				finish();

			}
		});

	}

	private void refreshData() {
		List<ReliefDriverDTO> rddatafresh = null;
		rddatafresh = DatabaseHelper.getInstance().getReliefDriverDBManager().queryForAll();

		if(reliefDriversAdapter == null) {
			reliefDriversAdapter = new ReliefDriversAdapter(getApplicationContext(), this, rddatafresh);
			listViewReliefDrivers = (ListView) this.findViewById(R.id.listReliefDrivers);
			listViewReliefDrivers.setAdapter(reliefDriversAdapter);
		}

		// The adapter's reliefDriversList field is swapped directly, so notifyDataSetChanged is
		// what makes the list redraw.
		reliefDriversAdapter.reliefDriversList = rddatafresh;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reliefDriversAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Returns a null relief driver with RESULT_FIRST_USER when the user leaves
	 * without selecting one.
	 */
	@Override
	public void onBackPressed() {
		Intent result = new Intent();
		// The cast chooses a single putExtra overload; a bare null would be ambiguous among its
		// reference-typed overloads and would not compile.
		result.putExtra("reliefDriver", (ReliefDriverDTO) null);
		setResult(RESULT_FIRST_USER, result);
		finish();
	}

}
