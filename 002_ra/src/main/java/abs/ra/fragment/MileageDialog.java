/*
 * Shows a dialog where the driver enters the end mileage for the current route, checks it against
 * the recorded start mileage and stores it. onCreateView loads the route and its type 100 and type
 * 101 transactions, fills the views and wires the buttons. initListeners adds the watcher that
 * keeps the total in step with the typed value. On OK, a value above the start mileage is written
 * by saveRouteEndTransaction and passed to the hosting activity through MileageDialogListener, and
 * then the dialog closes; any other value shows an error alert and leaves the dialog open.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.DecimalsFormat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDateTime;

import java.math.BigDecimal;

public class MileageDialog extends DialogFragment {
	private TextView txtStartMileage;
	private TextView totalMileagetv;
	private TextView tEndTime;
	private EditText editEndMileage;
	private Button btnOk;
	private Button btnClose;
	private Activity routeActivity;
	private RouteDTO routeDTO;
	/**
	 * Recomputed by the text watcher as end minus start, and 0.0 whenever the typed value is not a
	 * number above the start mileage.
	 */
	private Double totalMileage;
	/**
	 * Start reading copied from the type 100 transaction; OK accepts only end values strictly
	 * greater than this.
	 */
	private Double startMileage;
	private TransactionDTO transactionEndDTO;
	private TransactionDTO transactionStartDTO;
	/**
	 * Time stored with the end reading: taken from an existing type 101 transaction when there is
	 * one, otherwise the time the view was built.
	 */
	private LocalDateTime endTime;
	public MileageDialog() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the button handlers can build alerts and call back to the activity while this
		// fragment is attached.
		routeActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

	   // The route comes from the app-wide current route ID; the lookups below need its ID, so
	   // this must run first.
	   routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
	   getDialog().setTitle(routeDTO.getRouteDescription());
	   transactionEndDTO = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(routeDTO.getId(), 101);
	   // transactionStartDTO is read below without a null check, so a type 100 transaction must
	   // already exist for the route.
	   transactionStartDTO = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(routeDTO.getId(), 100);
	   
	   Context contextThemeWrapper = new ContextThemeWrapper( routeActivity.getApplicationContext(), R.style.WhiteSimpleTheme);
	   View view = View.inflate (contextThemeWrapper, R.layout.dialog_mileage, null);

	   txtStartMileage = (TextView)view.findViewById(R.id.startMileage);
	   startMileage = transactionStartDTO.getDouble1();
	   txtStartMileage.setText(String.format("%.1f", transactionStartDTO.getDouble1()));
	   editEndMileage = (EditText)view.findViewById(R.id.editEndMileage);
	   editEndMileage.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(9,1) });
	   // A stored end reading of zero or less is treated as not yet entered and leaves the field
	   // empty.
	   if(transactionEndDTO != null && transactionEndDTO.getDouble1() > 0) {
		   editEndMileage.setText(String.valueOf(transactionEndDTO.getDouble1()));
	   } else {
		   editEndMileage.setText("");
	   }
	   DecimalsFormat decTextChangeListener = new DecimalsFormat();
	   editEndMileage.addTextChangedListener(decTextChangeListener);

	   totalMileage = 0.0;

	   totalMileagetv = (TextView)view.findViewById(R.id.totalMileage);
	   // The watcher from initListeners is added only at the end of this method, after the field
	   // text is set, so a pre-filled end reading still shows a total of 0.0 until the user edits
	   // it.
	   totalMileagetv.setText(String.valueOf(totalMileage));
	   
	   if(transactionEndDTO != null) {
       endTime = ABSDateUtils.fromLongToLocalDateTime(transactionEndDTO.getLongDate1());
	   }
	   // Covers both the case with no end transaction and a stored date that converts to null.
	   if(endTime == null){
	     endTime = ABSDateUtils.getLocalDateTime();
	   }					
	   String time = ABSDateUtils.formatHoursMintuesSeconds(endTime);
     tEndTime = (TextView)view.findViewById(R.id.time);
     tEndTime.setText(time);

	   btnOk = (Button) view.findViewById(R.id.btnOK);    
	   btnOk.setOnClickListener( new View.OnClickListener() {
        public void onClick(View v) {
        	String endMile = editEndMileage.getText().toString();
          // Partial input such as "", "-" or "." is mapped to 0 so parseDouble does not throw; 0
          // then fails the check below for any non-negative start and shows the error. For
          // example, with a start of 1200.5 a typed 1180 fails, while 1250.3 saves.
          double endMileage =  Double.parseDouble((endMile.isEmpty() || endMile.equals("-")|| endMile.equals("."))?"0":endMile);
        	if(endMileage > startMileage){
            // Persisting happens before the callback, so the stored type 101 transaction is
            // already written when the activity is notified.
            saveRouteEndTransaction(endMileage, endTime);
            ((MileageDialogListener)routeActivity).onOkEndMileage(endMileage, endTime);
          
            // toggle the enabled state to reset the input field
            editEndMileage.setEnabled(false);
            editEndMileage.setEnabled(true);

            dismiss();
             
          } else {
    	      //Error Message
    		    AlertDialog.Builder builder = new AlertDialog.Builder(routeActivity);
            builder.setMessage(getResources().getString(R.string.endMileAgeShouldBeMore));
            builder.setTitle("Error Message...");
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.create().show();

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
            	 
              }
            });
          }      	           
        }
     });

        btnClose = (Button) view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        // toggle the enabled state to reset the input field
        editEndMileage.setEnabled(false);
        editEndMileage.setEnabled(true);
        dismiss();
			}
		});
        initListeners();
	     return view;
	}
      
	/**
	 * Reuses the route's type 101 transaction object when one is found, otherwise builds a new
	 * one, then fills in the end time, the end mileage and the route's parking, tolls, fuel,
	 * repair, food, lodging and voucher amounts in the numbered fields before passing it to
	 * create. Nothing is written when routeDTO is null.
	 */
	public final void saveRouteEndTransaction(double endMileage, LocalDateTime endTime) {
    if (routeDTO != null) { 
      TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByRouteAndType(routeDTO.getId(), 101);
      if (transactionDTO == null){
    	  transactionDTO = new TransactionDTO();
      }
      transactionDTO.setRouteDto(routeDTO);
      transactionDTO.setRouteID(routeDTO.getOriginalRouteID());
      transactionDTO.setType(101);
      transactionDTO.setStatus(1);
      transactionDTO.setMobileDeviceData(routeDTO.getMobileDeviceData());
      transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
      transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
      transactionDTO.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(endTime));
	  transactionDTO.setDouble1(endMileage);
	  transactionDTO.setDouble2(routeDTO.getParking());
      transactionDTO.setDouble3(routeDTO.getTolls());
      transactionDTO.setDouble4(routeDTO.getFuel());
      transactionDTO.setDouble5(routeDTO.getRepair());
      transactionDTO.setDouble6(routeDTO.getFood());
      transactionDTO.setDouble7(routeDTO.getLodging());
      transactionDTO.setDouble8(routeDTO.getVoucherAmount());
      // Without a relief driver, both long fields are set to -1.
      transactionDTO.setLong1(routeDTO.getReliefDriver() != null ? routeDTO.getReliefDriver().getOriginalID() : -1L);
      transactionDTO.setLong2(routeDTO.getReliefDriver() != null ? (long) routeDTO.getReliefDriver().getDriverNumber() : -1L);
      DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
    } 
  }
    
    public void initListeners() {
 
      editEndMileage.addTextChangedListener(new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Any value not above the start mileage shows a total of 0.0. Input such as "." or "-"
			// that is not yet a number also shows 0.0.
			try {
			// The field text is parsed again here; text that is not a number makes parseDouble
			// throw, and the catch then shows 0.0 just as the else branch does.
			if(transactionStartDTO!=null && editEndMileage.getText().toString() != null && !editEndMileage.getText().toString().matches("") && (Double.parseDouble(editEndMileage.getText().toString()) > transactionStartDTO.getDouble1())) {
		        // BigDecimal.valueOf works from each double's decimal string form, so 1250.3 minus
		        // 1200.5 gives exactly 49.8 before it is formatted to one decimal place.
		        BigDecimal bigDb = BigDecimal.valueOf(Double.parseDouble(editEndMileage.getText().toString()));
		        BigDecimal startDb = BigDecimal.valueOf(transactionStartDTO.getDouble1());
		        totalMileage = bigDb.subtract(startDb).doubleValue();
				totalMileagetv.setText(String.format("%.1f", totalMileage));
			} else {
				totalMileage = 0.0;
				totalMileagetv.setText(String.valueOf(totalMileage));
			}
			} catch (NumberFormatException e) {
				totalMileage = 0.0;
				totalMileagetv.setText(String.valueOf(totalMileage));
			}
		}

		@Override
		public void afterTextChanged(Editable s) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) { }
      });
    }
  
  /**
   * Activity must implement this interface.
   */
  public interface MileageDialogListener {
    void onOkEndMileage(double endMileage, LocalDateTime endTime);
  }

}
