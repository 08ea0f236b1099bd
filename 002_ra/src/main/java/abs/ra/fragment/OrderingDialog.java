/*
 * Shows a dialog for entering an ordered quantity and a reason for the current invoice line,
 * stored as a type 310 transaction. onCreate loads the current invoice line, the invoice and any
 * existing type 310 transaction for that pair from the app-wide current IDs. onCreateView reads
 * the product text from the arguments. Then init binds the views and loads the reason codes,
 * initListeners tracks the quantity and reason to enable OK, and mapObjectToView fills the fields.
 * OK calls saveOrdering, which deletes, updates or creates the transaction, then hides the
 * keyboard and closes the dialog.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class OrderingDialog extends DialogFragment {
	
	public static final String PARAM_SIZE_CODE = "PARAM_SIZE_CODE";
	public static final String PARAM_LINE_DESC = "PARAM_LINE_DESC";
	public static final String PARAM_LINE_CODE = "PARAM_LINE_CODE";
	public static final String PARAM_ROUTE_ID = "PARAM_ROUTE_ID";
	public static final String PARAM_STOP_ID = "PARAM_STOP_ID";
	public static final String PARAM_INVOICE_ID = "PARAM_INVOICE_ID";
	public static final String PARAM_INVOICELINE_ID = "PARAM_INVOICELINE_ID";
	private static final String TAG = OrderingDialog.class.getName();
	private String sizeCode;
	private String invoiceLineCode;
	private String lineDescription;
	private TransactionDTO transactionDTO;
	Spinner spinnerOrderReason;
	TextView txtProductDesc;
	Button btnOk;
	Button btnClose;
	Activity currentActivity;
	ArrayAdapter<ReasonCodeDTO> adapter;
	EditText editOrderQty;
	EditText startMileage;
	/**
	 * Last parsed quantity; Integer.MAX_VALUE marks an entry that could not be parsed as an int
	 * and keeps OK disabled.
	 */
	long orderedQTY;
	/**
	 * Reason chosen in the spinner; null until the spinner reports a selection.
	 */
	ReasonCodeDTO orderReason;
	private InvoiceLineDTO currentInvoiceLine;
	private InvoiceDTO currentInvoice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.RaDialogStyle);
		currentActivity = getActivity();
		// Invoice and line already set on this instance are kept; otherwise each is loaded from
		// its current ID.
		if(currentInvoiceLine == null) {
		   currentInvoiceLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceLineID());
		}
		if(currentInvoice == null) {
		   currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceID());
		}
		// Both lookups above must succeed, since their IDs are read here without null checks; a
		// missing transaction just leaves the form empty.
		transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByType(currentInvoice.getId(), currentInvoiceLine.getId(), 310);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Bundle arguments = getArguments();
		
     	if (null != arguments)
    	   {
				this.lineDescription = arguments
						.getString(PARAM_LINE_DESC);
			
				this.invoiceLineCode = arguments
						.getString(PARAM_LINE_CODE);
			
				this.sizeCode = arguments
						.getString(PARAM_SIZE_CODE);
		 }			
		 // Reset before the views are built so enableOkButton treats the form as incomplete until
		 // a parseable quantity is typed or restored.
		 orderedQTY = Integer.MAX_VALUE;
		 orderReason = null;
     getDialog().setTitle(R.string.ordering);

	   Context contextThemeWrapper = new ContextThemeWrapper( currentActivity.getApplicationContext(), R.style.WhiteSimpleTheme);
	   View view = View.inflate (contextThemeWrapper, R.layout.dialog_ordering, null);
	   
	     // Order matters: init binds the views and the spinner adapter that initListeners and
	     // mapObjectToView use. Listeners are attached before mapObjectToView sets the text, so a
	     // restored quantity updates orderedQTY and the OK state.
	     init(view);
	     initListeners();
	     mapObjectToView();
	     return view;
	}
	
	private void mapObjectToView() {

     // sizeCode must be non-null, so the size argument is required; a size of "-" is left out, so
     // code A12, description Shirt and size "-" give "A12 Shirt ".
     String lineCodedesc = invoiceLineCode + " " + lineDescription + " " + (!sizeCode.equals("-") ? sizeCode : "");
	   txtProductDesc.setText(lineCodedesc);
	   
	   if(transactionDTO != null) {
		   // The stored reason is matched by its description against the text of the spinner
		   // items.
		   spinnerOrderReason.setSelection(getIndex(spinnerOrderReason, transactionDTO.getReasonCodeDTO().getDescription()));
		   editOrderQty.setText(String.valueOf(transactionDTO.getLong1()));
	   }	
		   editOrderQty.setSelectAllOnFocus(true);
		   getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/**
	 * Scans every item and keeps the last position whose toString equals the given text, returning
	 * 0 when none match, so an unknown reason falls back to the first entry.
	 */
	private int getIndex(Spinner spinner, String myString) {
		int index = 0;
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(myString)) {
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * Static helper, so it can be called with any context and the window token of the focused
	 * field.
	 */
	public static void closeKeyboard(Context c, IBinder windowToken) {
		InputMethodManager mgr = (InputMethodManager) c
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(windowToken, 0);
	}
	
	public void init(View view ){
		btnOk = (Button) view.findViewById(R.id.btnSaveOrder);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveOrdering();
				// hide keyboard
				if (editOrderQty != null){
					closeKeyboard(getActivity(), editOrderQty.getWindowToken());
				}
				dismiss();
			}
		});

		btnClose = (Button) view.findViewById(R.id.btnCancelOrder);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		 txtProductDesc = (TextView)view.findViewById(R.id.txtProductDesc);
         editOrderQty = (EditText)view.findViewById(R.id.editOrderQty);
		 // Only when the laundry code equals the literal shown is the quantity limited to unsigned
		 // digits; otherwise a leading minus sign is allowed, so negative quantities can be
		 // entered.
		 if ("AUS".equals(RouteAssistantApp.getLaundryCode())){
          editOrderQty.setInputType(InputType.TYPE_CLASS_NUMBER);
		 } else {
          editOrderQty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		 }

	     spinnerOrderReason = (Spinner) view.findViewById(R.id.spinnerOrderReason);
		// Reason codes are those defined for transaction type 310; the cast requires the manager
		// to return an ArrayList.
		ArrayList<ReasonCodeDTO> reasonCodes = (ArrayList<ReasonCodeDTO>) DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(310L);
		adapter = new ArrayAdapter<ReasonCodeDTO>(getActivity(),android.R.layout.simple_spinner_dropdown_item, reasonCodes);
		spinnerOrderReason.setAdapter(adapter);
	}
	
	public void initListeners() {
	      editOrderQty.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					// Parses as an int, so text outside int range, such as 3000000000, falls back
					// to the MAX_VALUE marker and disables OK.
					try {
						orderedQTY = Integer.parseInt(editOrderQty.getText().toString().trim());
					} catch (Exception e) {
						orderedQTY = Integer.MAX_VALUE;
					}
					enableOkButton();
				}
			});
	      spinnerOrderReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					orderReason = (ReasonCodeDTO)spinnerOrderReason.getItemAtPosition(position);
					
					enableOkButton();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
	}
	
	private void enableOkButton() {
		  
		// OK needs a quantity that parsed as an int and a reason with a non-empty description; a
		// disabled button is dimmed to alpha 70/255, about 0.27.
		if((orderedQTY != Integer.MAX_VALUE) && (orderReason != null) && (!"".equals(orderReason.getDescription()))) {
            btnOk.setEnabled(true);
            btnOk.setAlpha(1f);
		} else {
			btnOk.setEnabled(false);
		           btnOk.setAlpha(70 / 255f);
        }
	}

	/**
	 * Re-reads the field as a long instead of using orderedQTY; text that cannot be parsed counts
	 * as 0.
	 */
	private void saveOrdering() {
		try {
			orderedQTY = Long.parseLong(editOrderQty.getText().toString().trim());
		} catch (Exception e) {
			orderedQTY = 0;
		}
		// An empty or zero quantity means no order: the existing transaction, if any, is deleted
		// and nothing new is created.
		if (editOrderQty.getText().toString().trim().equals("")
				|| orderedQTY == 0) {
			if (transactionDTO != null) {
				DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);
			}
		} else {
			StopDTO currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
			// The reason is read again from the spinner's current position rather than relying on
			// the last selection event.
			orderReason = (ReasonCodeDTO)spinnerOrderReason.getItemAtPosition(spinnerOrderReason.getSelectedItemPosition());
      
      // An existing transaction only gets its quantity and reason replaced; its status is raised
      // to 1 for a non-zero access mode but never set back to 0.
      if (transactionDTO != null) {
        transactionDTO.setLong1(orderedQTY);
        transactionDTO.setReasonCodeDTO(orderReason);
		// stops with an access mode other than 0 get status 1
		if(currentStop.getAccessMode() != 0) {
			transactionDTO.setStatus(1);
		}
   	  } else {

        // A new transaction links the current invoice, line, stop and route both by their original
        // IDs and by their objects, and records the current device and user.
        RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
	  	  transactionDTO = new TransactionDTO();
	  	  transactionDTO.setType(310);
	  	  
	  	  // stops with an access mode other than 0 get status 1
	  	  if(currentStop.getAccessMode() == 0) {
			  transactionDTO.setStatus(0); 
		  } else if(currentStop.getAccessMode() != 0) {
		  	transactionDTO.setStatus(1);
		  }
	  	  transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
	  	  transactionDTO.setInvoiceID(currentInvoice.getOriginal_id());
	  	  transactionDTO.setInvoiceDTO(currentInvoice);
	  	  transactionDTO.setInvoiceLineID(currentInvoiceLine.getOriginal_id());
	  	  transactionDTO.setInvoiceLineDTO(currentInvoiceLine);
	  	  transactionDTO.setStopID(currentStop.getOriginal_id());
	  	  transactionDTO.setStopDto(currentStop);
	  		transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
	  	  transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
	  	  transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
	  	  transactionDTO.setRouteDto(currentRoute);
	  	  transactionDTO.setLong1(orderedQTY);
	  	  transactionDTO.setReasonCodeDTO(orderReason);
	     }
	     // createOrUpdate stores both an edited and a new transaction.
	     DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
	  }
 } 
}
