/*
 * Shows the current invoice's lines with its number, status, prebilled amount, adjustment and
 * total due, and lets the user open a line, search the list or go on to settle the stop.
 * mapObjectToView reads the invoice, its lines, the stop and the stop data through the IDs held in
 * RouteAssistantApp, sorts the lines, and fills the header and list. When the VERTEXTAX module is
 * on, the list shown is a second copy in which all type 18 tax lines are merged into one total
 * line. mapObjectToView relies on init having found the text views and set hasModuleVertexTax.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.comparators.InvoiceLineComparatorByLockerNumberAndLineNumber;
import abs.ra.comparators.InvoiceLineComparatorByWearerNumberAndLineNumber;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Comparator;
import java.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class InvoiceLinesActivity extends BasicActivity {

	private static final String TAG = InvoiceLinesActivity.class.getName();
	private ListView listView;
	private InvoiceLinesAdapter invoiceLinesAdapter;
	private List<InvoiceLineDTO> invoiceLines;
	/**
	 * Built only by groupInvoiceByTaxType, so it stays null when the module is off or the invoice
	 * has no lines; the adapter reads it only in the first case.
	 */
	private List<InvoiceLineDTO> invoiceLinesForVertex;
	View invoiceView;
	View invoiceView2;
	View divider;
	AutoCompleteTextView editSearch;
	private TextWatcher searchWatcher;

	TextView txtValPrebilled;
	TextView txtValAdjustment;
	TextView txtValTotalDue;
	TextView txtInvoiceNumber;
	TextView txtInvoiceStatus;
	private InvoiceDTO currentInvoice;
	private StopDTO currentStop;
	private StopDataDTO currentStopData;
	private boolean hasModuleVertexTax = false;
	/**
	 * Prefix put before the invoice number in the header.
	 */
	public static final String NUMBER = "#";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState, R.layout.activity_invoicelines);
			// These three views form the header that the search action hides while it is expanded.
			invoiceView = findViewById(R.id.invoiceInfo);
			invoiceView2 = findViewById(R.id.invoiceInfo2);
			divider = findViewById(R.id.dividerBottom);
		} catch (Exception exc) {
			RaLog.e(TAG, exc);
			finish();
		}
	}

	private void initInvoicesListView() {
		// The module flag picks the list, and the click handler reads lines back through this same
		// adapter, so positions match what is on screen.
		invoiceLinesAdapter = new InvoiceLinesAdapter(getApplicationContext(), this, hasModuleVertexTax ? invoiceLinesForVertex : invoiceLines);

		invoiceLinesAdapter.notifyDataSetChanged();

		listView = (ListView) findViewById(R.id.listInvoicelines);
		listView.setAdapter(invoiceLinesAdapter);
		// Index 0 is taken to mean no saved position, since the list already opens at the top.
		if (RouteAssistantApp.getSelectedInvoiceLineIndex()!=0) {
			listView.smoothScrollToPosition(RouteAssistantApp.getSelectedInvoiceLineIndex());
			listView.setSelection(RouteAssistantApp.getSelectedInvoiceLineIndex());
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent;

				// Summarized wearer lines open the per-wearer screen with the wearer number; every
				// other line opens the line detail screen.
				if (invoiceLinesAdapter.getItem(position).isWearerSummarized()){
					intent = new Intent(getApplicationContext(), InvoiceLinesPerWearerActivity.class);
					intent.putExtra("wearerNumber", invoiceLinesAdapter.getItem(position).getWearerNumber());
				}else {
					intent = new Intent(getApplicationContext(), InvoiceLineDetailsActivity.class);
				}
				// The ID and position are stored even when no screen is started, so a type 18
				// total line still becomes the saved scroll position.
				RouteAssistantApp.setCurrentInvoiceLineID(invoiceLinesAdapter
						.getItemId(position));
				RouteAssistantApp.setSelectedInvoiceLineIndex(position);
				// Total tax lines (type 18) are not opened when the Vertex tax module is active
				if (!hasModuleVertexTax || invoiceLinesAdapter.getItem(position).getLineType() != 18) {
					startActivity(intent);
				}
			}
		});
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.action_adjustAll);
		// Adjust-all is disabled when the stop's access mode is not 0 or the invoice status is 1;
		// mutate() lets the icon be dimmed to alpha 70 of 255 without changing other uses of that
		// drawable.
		if ((currentStop!=null && currentStop.getAccessMode() != 0) || (currentInvoice!=null && currentInvoice.getStatus()==1	)) {
			menuItem.setEnabled(false);
			Drawable drawable = menuItem.getIcon();
			drawable.mutate().setAlpha(70);
			menuItem.setIcon(drawable);
		}else{
			menuItem.setEnabled(true);
		}
		return true;

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuItem menuItem;

		getMenuInflater().inflate(R.menu.activity_invoicelines_menu, menu);
		menuItem = menu.findItem(R.id.action_seach);
		// Expanding the search hides the header and filters on every text change; collapsing
		// clears the text, reruns the filter with null and hides the keyboard.
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				invoiceView.setVisibility(View.VISIBLE);
				invoiceView2.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);

				editSearch = (AutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
				editSearch.setText("");
				if (invoiceLinesAdapter != null) {
					invoiceLinesAdapter.getFilter().filter(null);
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus() can return null if no view holds focus, so it is checked first.
				View focus = getCurrentFocus();
				if (focus != null) {
					imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				invoiceView.setVisibility(View.GONE);
				invoiceView2.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);

				editSearch = (AutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
				if (searchWatcher != null) {
					editSearch.removeTextChangedListener(searchWatcher);
				}
				searchWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
						if (invoiceLinesAdapter != null) {
							invoiceLinesAdapter.getFilter().filter(charSequence);
						}
					}

					@Override
					public void afterTextChanged(Editable editable) {
					}

					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
					}
				};
				editSearch.addTextChangedListener(searchWatcher);
				editSearch.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				return true; // Indicates expand action succeeded
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_adjustAll:
			Intent intent = new Intent(getApplicationContext(),
					SettleActivity.class);
			// currentStopData is set in mapObjectToView, so this item works only after the data
			// has been loaded.
			intent.putExtra("PARAM_SIGNATURE_REQUIRED",
					currentStopData.isSignatureRequired());
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void init() {
		txtValPrebilled = (TextView) findViewById(R.id.valPrebilled);
		txtValAdjustment = (TextView) findViewById(R.id.valAdjustment);
		txtValTotalDue = (TextView) findViewById(R.id.valTotalDue);
		txtInvoiceNumber = (TextView) findViewById(R.id.invoiceNumber);
		txtInvoiceStatus = (TextView) findViewById(R.id.txtInvoiceStatus);
		// The module flag is read once here and decides both the grouping and which list the
		// adapter shows.
		hasModuleVertexTax = RouteAssistantApp.hasModule("VERTEXTAX");
		
	}

	@Override
	public void initListeners() {

	}

	@Override
	public void mapObjectToView() {

		int maxAmountNoOfDecimals = RouteAssistantApp.getNoOfAmountDecimals();

		// Despite its name this holds the current invoice ID, and it keys both the invoice and its
		// lines.
		long stopID = RouteAssistantApp.getCurrentInvoiceID();
		currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(stopID);
		// Configuration value 2 loads summarized lines; sortInvoiceLines then skips the locker
		// order.
		if (RouteAssistantApp.getIntegerConfigurationValue("RAWEARERINVOICESUMMARY").intValue() == 2) {
			invoiceLines = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getSummarizedInvoiceLines(stopID);
		} else {
			invoiceLines = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllLinesPerInvoice(stopID);
		}

		// Grouping runs before invoiceLines is sorted and sorts its own copy, so both lists end up
		// in the configured order.
		if(hasModuleVertexTax && !invoiceLines.isEmpty()){
			groupInvoiceByTaxType();
		}
		invoiceLines = sortInvoiceLines(invoiceLines,RouteAssistantApp.getIntegerConfigurationValue("RAINVOICELINESORTORDER"));

		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentStopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());

		// With no lines, neither the list nor the header is filled, but the menu is still
		// refreshed below.
		if (!invoiceLines.isEmpty()) {
			initInvoicesListView();
			txtInvoiceNumber.setText(NUMBER + String.valueOf(currentInvoice.getInvoicenumber()));
			txtInvoiceStatus.setText(currentInvoice.getStatusDescription(getApplicationContext()));
			if(currentInvoice.getStatus() == 0){
				txtInvoiceStatus.setTextColor(getApplicationContext().getResources().getColor(R.color.textColorOrange));
			}else if(currentInvoice.getStatus() == 1){
				txtInvoiceStatus.setTextColor(getApplicationContext().getResources().getColor(R.color.textColorGreen));
			}
			txtValPrebilled.setText(Utils.formatDouble(currentInvoice.getPrebilledAmount(), maxAmountNoOfDecimals));
			
			double adjustmentAmount = currentInvoice.getTotalAdjustment();
			boolean fullCredit = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(currentInvoice.getId());
			// A full credit shows the adjustment as minus the prebilled amount and the total as 0;
			// for example, prebilled 120.50 shows -120.50 and 0.00, while without it an adjustment
			// of -20.00 gives a total of 100.50.
			if(fullCredit){
				// Set reversal amount
				txtValAdjustment.setText(Utils.formatDouble(-currentInvoice.getPrebilledAmount(), maxAmountNoOfDecimals));
			}else{
				txtValAdjustment.setText(Utils.formatDouble(adjustmentAmount, maxAmountNoOfDecimals));
			}
			
			// prebilled + adjustments
			
			if(fullCredit){
				txtValTotalDue.setText(Utils.formatDouble(0.0, maxAmountNoOfDecimals));
			}else{
				double totalDue = currentInvoice.getPrebilledAmount() + adjustmentAmount;
				txtValTotalDue.setText(Utils.formatDouble(totalDue, maxAmountNoOfDecimals));
			}
		}
		// Rebuilds the menu so onPrepareOptionsMenu sees the stop and invoice just loaded.
		invalidateOptionsMenu();
	}

	/**
	 * Option 0 returns a new list ordered by sequence; options 1 and 2 sort the given list in
	 * place; any other value, or 2 in summary mode 2, keeps the database order. Callers must use
	 * the returned list.
	 */
	private List<InvoiceLineDTO> sortInvoiceLines(List<InvoiceLineDTO> list, int sortOption) {
		if (sortOption == 0) {
			list = list.stream().sorted(Comparator.comparing(InvoiceLineDTO::getSequence)).collect(Collectors.toList());
		} else if (sortOption == 1) {
			Collections.sort(list, new InvoiceLineComparatorByWearerNumberAndLineNumber());
		} else if (sortOption == 2 && RouteAssistantApp.getIntegerConfigurationValue("RAWEARERINVOICESUMMARY").intValue() != 2) {
			Collections.sort(list, new InvoiceLineComparatorByLockerNumberAndLineNumber());
		}
		return list;
	}

	private void groupInvoiceByTaxType() {
		List<InvoiceLineDTO> taxLines = new ArrayList<InvoiceLineDTO>();
		invoiceLinesForVertex = new ArrayList<InvoiceLineDTO>();
		for(InvoiceLineDTO invoiceLineDTO:invoiceLines){
			// Lines go through clone() into a separate list, which the merge below edits and
			// sorts, while invoiceLines keeps its own list.
			invoiceLinesForVertex.add((InvoiceLineDTO)invoiceLineDTO.clone());
		}
		Iterator<InvoiceLineDTO> iter = invoiceLinesForVertex.iterator();
		while (iter.hasNext()) {
			InvoiceLineDTO invoiceLineVertex = iter.next();
			// Type 18 lines are removed with the iterator, which avoids a
			// ConcurrentModificationException during the loop.
			if (invoiceLineVertex.getLineType() == 18) {
				taxLines.add(invoiceLineVertex);
				iter.remove();
			}
		}
		if(!taxLines.isEmpty()){
			// The first tax line collects the sum of all of them; for example, amounts 1.20, 0.80
			// and 0.50 give one line of 2.50, relabelled with the total tax texts and appended
			// before sorting.
			InvoiceLineDTO totalTaxLine = taxLines.get(0);
			for (int i = 1; i < taxLines.size(); i++) {
				totalTaxLine.setPrebilledAmt(totalTaxLine.getPrebilledAmt() + taxLines.get(i).getPrebilledAmt());
			}
			totalTaxLine.setDescription(getApplicationContext().getResources().getString(R.string.totalTax));
			totalTaxLine.setCode(getApplicationContext().getResources().getString(R.string.tax));
			invoiceLinesForVertex.add(totalTaxLine);
		}

		invoiceLinesForVertex =  sortInvoiceLines(invoiceLinesForVertex,RouteAssistantApp.getIntegerConfigurationValue("RAINVOICELINESORTORDER"));

	}

	@Override
	public Object mapViewToObject() {
		// Nothing on this screen is read back into an object.
		return null;
	}
}
