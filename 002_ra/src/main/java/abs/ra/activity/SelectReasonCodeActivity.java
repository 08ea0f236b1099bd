/*
 * Shows the reason codes stored for the current global transaction type under a header naming the
 * current stop's customer. A tap records the code's ID in RouteAssistantApp and starts
 * ScanItemActivity. onCreate sets the layout, the title for type 806 and the header, and onResume
 * loads the codes and builds the list. No exception is caught here, so a missing stop or a failed
 * query propagates out of the lifecycle method.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReasonCodeDTO;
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

public class SelectReasonCodeActivity extends Activity {

	private static final String TAG = SelectReasonCodeActivity.class.getName();

	/*
	 * List view, the items of which are <ReasonCodeDTO>;
	 * used for output
	 */
	private ListView listViewReasonCodes;
	private ReasonCodesAdapter reasonCodesAdapter;

	private TextView txtCustomerName;
	private TextView txtAccountNr;

	private List<ReasonCodeDTO> reasonCodes;
	private StopDTO currentStop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_reason_code);
		initViewAndData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	/**
	 * Fill the customer name and account field
	 */
	private void initData() {
		currentStop = DatabaseHelper.getInstance().getStopDbMgr()
				.queryForId(RouteAssistantApp.getCurrentStopID());

		// currentStop is used without a null check, so the current stop ID must already point to a
		// stored stop.
		txtCustomerName.setText(currentStop.getCustomername());
		txtAccountNr.setText(String.valueOf(currentStop.getCustomerNumber()));
	}

	private void initViewAndData() {

		// Only type 806 changes the title; every other type keeps the default one.
		if (RouteAssistantApp.getCurrentTransactionType() == 806) {
			setTitle(R.string.titleSelectAbuseReasonActivity);
		}

		txtCustomerName = (TextView) this.findViewById(R.id.txtCustomerNameHeader);

		txtAccountNr = (TextView) this.findViewById(R.id.txtAccountNoHeader);
		listViewReasonCodes = (ListView) this.findViewById(R.id.listReasonCodes);

		initData();
	}

	/*
	 * The adapter which is used for interaction with listViewReasonCodes
	 */
	private void initReasonCodeList() {

		// A new adapter and click listener are created on each call, and refreshData calls this on
		// every resume that finds codes.
		this.reasonCodesAdapter = new ReasonCodesAdapter(getApplicationContext(),
				this, this.reasonCodes);

		this.listViewReasonCodes.setAdapter(this.reasonCodesAdapter);
		this.listViewReasonCodes
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {

						final ReasonCodeDTO dto = (ReasonCodeDTO) listViewReasonCodes
								.getItemAtPosition(position);
						actionSelectReasonCode(dto);
					}
				});

	}

	private void actionSelectReasonCode(ReasonCodeDTO dto) {

		Intent intentSize = new Intent(getApplicationContext(), ScanItemActivity.class);
		// The reason code goes into RouteAssistantApp rather than the Intent, which carries no
		// extras.
		RouteAssistantApp.setCurrentReasonCodeID(dto.getReasonCodeID());
		this.startActivity(intentSize);

	}

	private void refreshData() {
		List<ReasonCodeDTO> rddatafresh = null;
		rddatafresh = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
				.getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());

		reasonCodes = rddatafresh;
		// A null or empty result leaves the list as it was: without an adapter on the first
		// resume, or with the last one built.
		if (reasonCodes != null && !reasonCodes.isEmpty()) {
			initReasonCodeList();
			this.runOnUiThread(() -> {
				reasonCodesAdapter.notifyDataSetChanged();
			});
		}
	}
}
