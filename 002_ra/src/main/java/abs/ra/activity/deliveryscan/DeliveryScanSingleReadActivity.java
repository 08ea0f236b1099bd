/*
 * Lets the user scan or type garment ID codes for the current stop, checks each code against the
 * database, records a delivery scan transaction, and shows a timed result while a list of products
 * tracks scanned against due quantities. onCreate wires the views first, then the listeners, then
 * loads the stop, route and product list, and draws the list and the progress circle. A code
 * arrives through the editor action or a line break caught by EditTextWatcher; scanAction
 * validates it on a new thread and posts every view change to the main thread. The product list is
 * shared with the adapter and changed in place. The field stays disabled until a two-second result
 * timer re-enables it.
 */
package abs.ra.activity.deliveryscan;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.customviews.CircularProgressBar;
import abs.ra.dao.GarmentDeliveryProduct;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Delivery Scan Single Read Activity
 *
 */
public class DeliveryScanSingleReadActivity extends Activity {

    private TextView txtCustomerName;
    private TextView txtAccountNumber;
    private TextView txtCircleLeftToBeScanned;
    private EditText etIDCode;
    private ImageView keyboardImage;
    
    private RecyclerView garmentDeliveryList;
    private LinearLayout msgScanningLayout;
    private TextView txtScanningStatus;
    private CircularProgressBar progressBarTotal;
    private ImageView ivStatus;
    private TextView txtLastScannedIDValue;

    /**
     * The same list object is handed to the adapter, so it is changed in place and the adapter is
     * told with notifyDataSetChanged.
     */
    private List<GarmentDeliveryProduct> garmentDeliveryProducts;
    private GarmentDeliveryScanAdapter garmentScanAdapter;

    private StopDTO currentStop;
    private RouteDTO currentRoute;

    /**
     * Holds only the most recently started scan thread.
     */
    private Thread scanningThread;
    
    /**
     * Tracks what the keyboard button last did, not whether the keyboard is really visible.
     */
    private boolean keyboardDisplayed;
    /**
     * Written on the scan thread in validateIDCode and read in showScanMessage to show when the
     * code was first scanned.
     */
    private TransactionDTO existingTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_scan_single_read);
        // The window is neither resized nor panned when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        
        // Views must be found before the listeners and initData use them, and initData must fill
        // the product list before refreshData reads it.
        initViews();
        initListeners();
        
        initData();
        refreshData();
    }

    @Override
    protected void onDestroy() {
		// Interrupts the last scan thread when the activity is destroyed.
		if ((scanningThread != null) && !scanningThread.isInterrupted()) {
			scanningThread.interrupt();
		}
		super.onDestroy();
    }

    /**
     * Load the current stop, route and products and fill the header
     */
	private void initData() {
		
        // Both IDs come from the application class, so the stop and route must be chosen before
        // this screen opens.
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        
        garmentDeliveryProducts = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getGarmentDeliveryProducts();
        // Sorted once here and sorted again after each accepted scan in updateProductsList.
        DeliveryScanHelper.sortProductList(garmentDeliveryProducts);

        // The result panel stays hidden until the first scan result is shown.
        msgScanningLayout.setVisibility(View.INVISIBLE);

        txtCustomerName.setText(currentStop.getCustomername());
        txtAccountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));

        etIDCode.setText(null);
        // scanning input is disabled for access mode 3
        etIDCode.setEnabled(currentStop.getAccessMode() != 3 ? true : false);
	}

	/**
     * Initialize UI view elements
     */
    private void initViews() {
        // find header views
        txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
        txtAccountNumber = (TextView) findViewById(R.id.txtAccountNoHeader);
        txtCircleLeftToBeScanned = (TextView) findViewById(R.id.txtCircleLeftToBeScanned);
        etIDCode = (EditText) findViewById(R.id.etIDCode);
        
        garmentDeliveryList = (RecyclerView) findViewById(R.id.garmentDeliveryList);
        msgScanningLayout = (LinearLayout) findViewById(R.id.msgScanningLayout);
        txtScanningStatus = (TextView) findViewById(R.id.txtScanningStatus);
        keyboardImage = (ImageView) findViewById(R.id.keyboardImage);
        progressBarTotal = (CircularProgressBar) findViewById(R.id.progressBarTotal);
        ivStatus = (ImageView) findViewById(R.id.ivStatus);
        txtLastScannedIDValue = (TextView) findViewById(R.id.txtLastScannedIDValue);
        
        // The adapter is attached later, in populateGarmentDeliveryList.
        initGarmentDeliveryRecyclerView();
    }

    /**
     * Initialize garments delivery list
     */
    private void initGarmentDeliveryRecyclerView() {
    	// Tells the RecyclerView that its own size does not change with the adapter's contents.
    	garmentDeliveryList.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        garmentDeliveryList.setLayoutManager(mLayoutManager);
        garmentDeliveryList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        garmentDeliveryList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Initialize listeners
     */
    private void initListeners() {
    	etIDCode.addTextChangedListener(new EditTextWatcher());
        // The editor action scans the text with all whitespace removed, for example " AB 12 "
        // becomes "AB12". It returns false, so the default action handling still runs.
        etIDCode.setOnEditorActionListener((v, actionId, event) -> {
        	scanAction(etIDCode.getText().toString().replaceAll("\\s",""));
        	return false;
        });
        
        // Focus starts on the field so typed input lands there without a tap.
        etIDCode.requestFocus();
        

        // Toggles the soft keyboard. The flag is set to true here and cleared in hideKeyboard.
        keyboardImage.setOnClickListener((View v) -> {
			if (!keyboardDisplayed) {
				Utils.showKeyboardForced(DeliveryScanSingleReadActivity.this);
				keyboardDisplayed = true;
			} else {
				hideKeyboard();
			}
		});
    }

	/**
	 * Hide the soft keyboard
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Any view's window token identifies this window; the keyboard button's is used. The
			// flag is cleared even when no input manager is available.
			imm.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0);
		}
		keyboardDisplayed = false;
	}
    
    /**
     * Refresh the product list and the progress
     */
    private void refreshData() {
    	// A new adapter is built over the same list before the counts are drawn.
    	populateGarmentDeliveryList();
    	refreshProgress();
    	txtCircleLeftToBeScanned.setText(String.valueOf(DeliveryScanHelper.getNumberLeftToScan(garmentDeliveryProducts)));
    }

    /**
     * Refresh the progress
     */
    private void refreshProgress() {
    	int totalItems = DeliveryScanHelper.getTotalNumberOfToBeDelivered(garmentDeliveryProducts);
    	int scannedItems = DeliveryScanHelper.getNumberOfScannedItems(garmentDeliveryProducts);

    	// Zero due items skips the division; for example, 3 scanned of 4 due gives 75.0.
    	if (totalItems == 0) {
	    	progressBarTotal.setProgressWithAnimation(0.0f);
    	} else {
	    	progressBarTotal.setProgressWithAnimation(scannedItems/(float)totalItems * 100);
    	}
    	
    	// Also true for 0 of 0, so an empty delivery shows as complete at once.
    	if (scannedItems >= totalItems) {
        	progressBarTotal.setVisibility(View.INVISIBLE);
        	txtCircleLeftToBeScanned.setVisibility(View.INVISIBLE);

        	ivStatus.setVisibility(View.VISIBLE);
        	ivStatus.setImageResource(ScanStatusMessage.MESSAGE_ALL_SCANNED.getCircleImageResourceID());
    	}
    	txtCircleLeftToBeScanned.setText(String.valueOf(DeliveryScanHelper.getNumberLeftToScan(garmentDeliveryProducts)));
    }
    
    /**
     * Update customer garment delivery product list
     */
    private void populateGarmentDeliveryList() {
    	// The adapter keeps this list reference rather than a copy.
    	garmentScanAdapter = new GarmentDeliveryScanAdapter(garmentDeliveryProducts);
    	garmentDeliveryList.setAdapter(garmentScanAdapter);
    }

    /**
     * Scan Action
     */
    private void scanAction(String idCode) {
    	// Each scan gets its own thread so the database work stays off the main thread. The field
    	// is disabled first and stays disabled until the result timer finishes.
    	scanningThread = new Thread() {
			@Override
			public void run() {
				runOnUiThread(() -> {
						hideKeyboard();
				    	etIDCode.setEnabled(false);
				});

				// Runs on the scan thread. The list update it posts is queued before the result
				// below, so the list changes first.
				ScanStatusMessage scanMessage = validateIDCode(idCode); 
				
				runOnUiThread(() -> {
					showScanMessage(scanMessage);
				});
				
			}
    	};
    	
    	scanningThread.start();
    	
    }     
    
    /** 
     * Validate the garment ID code input by the user
     * 
     * @param idCode
     * 			garment ID code 
     * @return
     * 			the scan message
     */
    private ScanStatusMessage validateIDCode(String idCode) {

    	// Shows the raw code even when it later turns out invalid.
    	updateLastScannedID(idCode);

    	// A code of the wrong length gives NOT_FOUND with no database lookup.
    	boolean idCodeLengthValid = DeliveryScanHelper.isIDCodeLengthValid(idCode);
    	if (!idCodeLengthValid) {
    		return ScanStatusMessage.MESSAGE_NOT_FOUND;
    	} else {
    		// garment ID code length is correct
    		GarmentIDDTO garmentIDDto = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCode(idCode, currentStop.getCustomerID(), true);
    		// No garment with this code for the stop's customer.
    		if (garmentIDDto == null) {
    			return ScanStatusMessage.MESSAGE_NOT_FOUND; 
    		} else {
    			// garment with ID code has been found
    			TransactionDTO deliveryScanTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getDeliveryScanTransactionByIDCode(idCode);
    			// Null means no delivery scan has been recorded for this code yet.
    			if (deliveryScanTransaction == null) {
    				// the ID code has not been scanned yet
    				WearerInventoryDTO wearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getWearerInventoryById(garmentIDDto.getWearerInventoryID());
    				
    				// The transaction is written whether or not the scan was expected; the flag
    				// marks which case it is.
    				boolean scanExpected = DeliveryScanHelper.isScanExpected(garmentDeliveryProducts, wearerInventory);
    				DeliveryScanHelper.createScanTransaction(currentRoute, currentStop, idCode, wearerInventory, scanExpected);
    				
    				// Runs for expected and unexpected scans alike. A null inventory skips the
    				// add, but the list is still sorted again.
    				updateProductsList(wearerInventory);

    				if (!scanExpected) {
    					return ScanStatusMessage.MESSAGE_UNEXPECTED;
    				}
    				
    				 return ScanStatusMessage.MESSAGE_OK;
    				
    			} else {
    				// the ID code has been scanned
    				existingTransaction = deliveryScanTransaction;
    				// No new transaction is written for a repeat scan; the earlier one is kept so
    				// its time can be shown.
    				return ScanStatusMessage.MESSAGE_ALREADY_SCANNED;
    			}
    		} 
    	}        	
    }

    /**
     * Update the the last scanned id code
     * 
     * @param idCode
     * 			garment ID code
     */
	private void updateLastScannedID(String idCode) {
    	// Posted because this method runs on the scan thread.
    	runOnUiThread(() -> {
    		txtLastScannedIDValue.setText(idCode);
    	});
	}

    /**
     * Add the scanned item to the product list, re-sort it and refresh the list
     * @param wearerInventory the wearer inventory object
     */
    private void updateProductsList(WearerInventoryDTO wearerInventory) {
        
		// The list is changed on the main thread because the adapter reads the same list when
		// binding rows.
		runOnUiThread(() -> {
			if (wearerInventory != null) {
				DeliveryScanHelper.addScannedItemToList(wearerInventory, garmentDeliveryProducts);
			}
			DeliveryScanHelper.sortProductList(garmentDeliveryProducts);
			garmentScanAdapter.notifyDataSetChanged(); //update screen
		});

	}

    /**
     * Show the scan message
     * 
     * @param message
     * 			scan message
     */
    private void showScanMessage(ScanStatusMessage message) {
        // The result panel and status icon replace the progress circle until the timer ends.
        msgScanningLayout.setVisibility(View.VISIBLE);
        progressBarTotal.setVisibility(View.INVISIBLE);
        txtCircleLeftToBeScanned.setVisibility(View.INVISIBLE);

        ivStatus.setVisibility(View.VISIBLE);
        ivStatus.setImageResource(message.getCircleImageResourceID());

        // Only this message takes a format argument: the hours and minutes of the earlier
        // transaction's creation time.
        if (message == ScanStatusMessage.MESSAGE_ALREADY_SCANNED) {
        	txtScanningStatus.setText(getString(message.getMessageResourceID(), 
        			ABSDateUtils.formatTimeHoursMinutes(ABSDateUtils.fromLongToLocalDateTime(existingTransaction.getCreationTimestamp()).toLocalTime())));
        } else {
        	txtScanningStatus.setText(message.getMessageResourceID());
        }

        txtScanningStatus.setBackgroundResource(message.getMessageBackgroundID());

        // prepare timer to clear scanning results after defined time
        new CountDownTimer(2000, 1000) {
            // Ticks are ignored; only the finish after 2000 ms matters.
            public void onTick(long millisUntilFinished) {
            }

            // Restores the progress circle. refreshProgress hides it again if every due item is
            // now scanned.
            public void onFinish() {
                msgScanningLayout.setVisibility(View.INVISIBLE);
                progressBarTotal.setVisibility(View.VISIBLE);
                txtCircleLeftToBeScanned.setVisibility(View.VISIBLE);
                ivStatus.setVisibility(View.INVISIBLE);
            	refreshProgress();

            	// Clearing the field fires the watcher, but with no line break it starts no scan.
            	etIDCode.setText("");
				etIDCode.setEnabled(true);
				etIDCode.requestFocus();
            }
        }.start();

    }

    /**
     * The edit text watcher which listen to any change to the text
     * and starts a scan when a line break is entered
     */
    class EditTextWatcher implements TextWatcher {

        /**
         * Only afterTextChanged is used.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (etIDCode.getText().toString().contains("\n") || etIDCode.getText().toString().contains("\r\n")) {
            	// The last character (the terminator) is removed, any "\r" is dropped, and only
            	// the part before the first "\n" is kept.
            	String code= etIDCode.getText().toString().substring(0, etIDCode.getText().toString().length() - 1);
            	// The watcher is taken off while the text is replaced so its own setText does not
            	// call it again.
            	etIDCode.removeTextChangedListener(this);
            	// For example "AB12\r\n" is cut to "AB12\r", split to "AB12\r", and cleaned to
            	// "AB12". Unlike the editor action, other whitespace is kept.
            	String[] split = code.split("\n");
            	if (split.length > 0) {
            		code = split[0].replace("\r", "");
            	}
            	etIDCode.setText(code);
            	etIDCode.addTextChangedListener(this);
            	scanAction(etIDCode.getText().toString());
            }
        }
        
    }
}
