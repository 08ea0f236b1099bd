/*
 * Runs a continuous RFID soil scan for the current stop. A TSL reader linked over Bluetooth sends
 * tag reads to a ReadingHandler, which looks up each EPC not yet seen against garments and
 * existing soil-scan transactions, saves a transaction for each new valid one, and counts it as
 * approved, pool, already scanned or unknown. The lifecycle sets the order of work: onCreate loads
 * the stop and the starting counts, onStart wires the commander and starts the connect task and
 * two worker threads, onResume fills the header, and onStop shuts it all down. The handler and
 * ScanningThread share the scannedUIs list and its monitor, and the thread switches the status
 * label between Reading, Processing and Connected.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.reading.rfid.InventoryModel;
import abs.ra.reading.rfid.ReadingHandler;
import abs.ra.util.ABSDateUtils;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.misc.TransactionManager;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander.ConnectionState;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

public class MultiScanItemsActivity extends TSLBluetoothDeviceActivity {
	private static final String TAG = MultiScanItemsActivity.class.getName();
	private TextView txtCustomerName;
	private TextView txtAccountNumber;
	private TextView txtWorkingIndicator;
	private ImageView connectivityIndicator;
	private TextView txtScanned;
	private TextView txtApproved;
	private LinearLayout layoutPool;
	private TextView txtPool;
	private TextView txtAlreadyScanned;
	private TextView txtUnknown;
	/**
	 * Flipped on each doWhileConnecting call so the indicator and the Connecting label blink while
	 * the reader connects.
	 */
	private boolean green = false;
	/**
	 * Set by doAfterConnection and doAfterDisconnect and cleared by ScanningThread while
	 * processing; when no reads are pending it decides whether the label shows Connected or is
	 * hidden.
	 */
	private boolean connected;
	private boolean isCheckOnSiteSoilScan;

	protected GarmentIDDTO	 currentScannedGarment;
	private InventoryModel mModel;
	/**
	 * Time of the last sound, used to play at most one sound per 100 ms.
	 */
	private long lastSoundTimeout = 0;
	/**
	 * Time of the latest EPC read, including duplicates; ScanningThread only processes entries
	 * once 1000 ms have passed since this time.
	 */
	private long lastItemsScannedItemTime = 0;
	private boolean somethingScanned = false;
	/**
	 * The counters are changed on the handler's thread and only shown through runOnUiThread;
	 * scannedQty always equals approved plus pool plus already scanned plus unknown.
	 */
	private int scannedQty = 0;
	private int approvedQty	= 0;
	private int poolQty= 0;
	private int alreadyScannedQty= 0;
	private int unknownQty= 0;
	private StopDTO currentStop;
	private RouteDTO currentRoute;
	/**
	 * Barcodes of reads waiting for ScanningThread; its monitor also serves as the wake-up signal
	 * between the handler, ScanningThread and disconnectBluetoothDevice.
	 */
	private ArrayList<String> scannedUIs = new ArrayList<String>();
	private ArrayList<TransactionDTO> scannedProducts = new ArrayList<TransactionDTO>();
	private Semaphore sem = new Semaphore(1);

	protected long scanTimestamp;
	private ValidateAndProcessThread validateAndProcessThread;
	private ScanningThread scanningThread;

	private BluetoothAdapter mBluetoothAdapter = null;//<uses-permission android:name="android.permission.BLUETOOTH" />

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multireaditems);

		// Make sure the screen will remain on while this activity is shown
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		// Read before initComponents, because the starting counts depend on whether pool items are
		// counted.
		isCheckOnSiteSoilScan = RouteAssistantApp.getDevicePreferences().isCheckOnSiteSoilScan();
		
		initComponents();
	}

	@Override
	public void onStart() {
		super.onStart();
		this.configureCommanderAndStartConnectingThread();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.refreshData();
	}

	@Override
	public void onStop() {
		this.disconnectBluetoothDevice();
		
		super.onStop();
	}

	public void initComponents() {
		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtAccountNumber = (TextView) findViewById(R.id.txtAccountNoHeader);
		txtWorkingIndicator = (TextView) findViewById(R.id.workingIndicator);
		connectivityIndicator = (ImageView) findViewById(R.id.connectivityIndicator);
		txtScanned = (TextView) findViewById(R.id.txtScannedQty);
		txtApproved = (TextView) findViewById(R.id.txtApprovedQty);
		layoutPool = (LinearLayout) findViewById(R.id.layoutPool);	
		txtPool = (TextView) findViewById(R.id.txtPoolQty);
		txtAlreadyScanned = (TextView) findViewById(R.id.txtAlreadyScannedQty);
		txtUnknown = (TextView) findViewById(R.id.txtUnknownQty);
		
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		if(currentStop != null) {
			// Existing soil scans for this stop become the starting totals; with 10 scans of which
			// 3 are pool items, approved starts at 10 - 3 = 7 when pool items are counted.
			scannedQty	= DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfSoilScanTransactions(currentStop);			
			approvedQty = scannedQty;
			
			if(!isCheckOnSiteSoilScan) {
				poolQty = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfSoilScanTransactionsForPoolItems();
				approvedQty -= poolQty;
				txtPool.setText(String.valueOf(poolQty));
			}

			txtScanned.setText(String.valueOf(scannedQty));
			txtApproved.setText(String.valueOf(approvedQty));	
		}
		// Get BluetoothAdapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public void refreshData() {
		// The pool row only makes sense when pool items are counted, so on-site check mode hides
		// it.
		layoutPool.setVisibility(isCheckOnSiteSoilScan ? View.GONE : View.VISIBLE);
		currentStop =  DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

		if(currentStop != null) {
			txtCustomerName.setText(currentStop.getCustomername());
			txtAccountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));
		}

		if (!mBluetoothAdapter.isEnabled()) {
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.msgBluetooth), Toast.LENGTH_LONG).show();	
		}

		// The indicator is shown only when multiread is on and Bluetooth is enabled.
		connectivityIndicator.setVisibility( 
				( RouteAssistantApp.getDevicePreferences().isMultiread() && mBluetoothAdapter.isEnabled() ) ? 
						View.VISIBLE : View.INVISIBLE );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_multiscanitems_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.action_view_scanned_products);
		
		// the scanned products view is only offered for transaction type 803
		if(RouteAssistantApp.getCurrentTransactionType() == 803) {
			menuItem.setVisible(true);			
			// The view stays visible but is disabled and dimmed until at least one pool soil scan
			// exists; mutate keeps the alpha change from reaching other users of the same
			// drawable.
			if(DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfSoilScanTransactionsForPoolItems() >= 1) {
				menuItem.setEnabled(true);
			} else {
				menuItem.setEnabled(false);
				Drawable menuItemIcon = menuItem.getIcon();
				menuItemIcon.mutate().setAlpha(70);
				menuItem.setIcon(menuItemIcon);
			}			
		} else {
			menuItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_view_scanned_products) {
			Intent i = new Intent(getApplicationContext(), ViewScannedProductsActivity.class);
			startActivity(i);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void configureCommanderAndStartConnectingThread() {
		String blueToothDeviceAddress = RouteAssistantApp.getDevicePreferences().getBlueToothDeviceAddress();
		// Nothing is set up unless multiread is on and a non-blank device address is stored, so
		// mModel and both threads may stay null.
		if(RouteAssistantApp.getDevicePreferences().isMultiread() && blueToothDeviceAddress != null && !blueToothDeviceAddress.trim().equals("")) {
			AsciiCommander commander = this.getCommander();
			commander.addResponder(new LoggerResponder());
			commander.addSynchronousResponder();

			mModel = new InventoryModel();
			// The model gets the commander and this activity's handler, so every inventory
			// response arrives in getScannerHandler.
			mModel.setCommander(getCommander());
			mModel.setHandler(getScannerHandler());

			// Enabling the model allows the RFID reader to inventory continuously.
			mModel.setEnabled(true);

			// The worker threads start only if Bluetooth is on; otherwise they stay null and
			// disconnectBluetoothDevice skips them.
			if (mBluetoothAdapter.isEnabled()) {
				connectToTSLDevice();					

				TSLAsyncTaskConnecting connectThread = new TSLAsyncTaskConnecting();
				connectThread.execute();

				validateAndProcessThread = new ValidateAndProcessThread();
				validateAndProcessThread.setPriority(Thread.MIN_PRIORITY);
				validateAndProcessThread.start();

				scanningThread = new ScanningThread();
				// The scanning thread runs at top priority and the database worker at the lowest,
				// so label updates are not held up by draining.
				scanningThread.setPriority(Thread.MAX_PRIORITY);
				scanningThread.start();
			}
		}
	}

	@Override
	protected void doWhileConnecting() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( green ) {
					connectivityIndicator.setVisibility(View.VISIBLE);
					txtWorkingIndicator.setText( getResources().getString( R.string.lblConnecting ) );
					txtWorkingIndicator.setVisibility(View.VISIBLE);
					green = false;
				} else {
					connectivityIndicator.setVisibility(View.INVISIBLE);
					txtWorkingIndicator.setVisibility(View.INVISIBLE);
					green = true;
				}
			}});
	}

	@Override
	protected void doAfterConnection() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connected = true;
				connectivityIndicator.setVisibility(View.VISIBLE);
				txtWorkingIndicator.setText(getResources().getString( R.string.lblConnected ));
				txtWorkingIndicator.setVisibility(View.VISIBLE);	
				// The reader alerts and stops at once as a connect signal, then takes the antenna
				// power from preferences.
				alertOnDevice();
				stopAlertOnDevice();
				setOutputPower();
			}});
	}

	private void setOutputPower() {
		mModel.getCommand().setOutputPower(RouteAssistantApp.getDevicePreferences().getAntennaPower());
		// The power change only reaches the reader once updateConfiguration sends the model's
		// command.
		mModel.updateConfiguration();
	}
	
	@Override
	protected void doAfterDisconnect() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connected = false;
			}});
	}

	private ReadingHandler getScannerHandler() {
		return new ReadingHandler<MultiScanItemsActivity>(this) {
			@Override
			public void handleMessage(Message msg, MultiScanItemsActivity thisActivity) {
				switch (msg.what) 
				{
				// Wakes any thread waiting on the inherited reconnect monitor so it can see the
				// new connection state.
				case 1: // state changed
					System.err.println("STATE CHANGED");
					synchronized (reconnectThreadMonitor) {
						reconnectThreadMonitor.notifyAll();
					}
					break;
				case 2: // tag read
					String msgObj = (String)msg.obj;

					if(msgObj == null)
						break;

					// Only responses starting with "EPC:" count as tag reads; the time is stored
					// before the duplicate check, so repeated reads of the same tag also extend
					// the quiet period.
					if(msgObj.startsWith("EPC:")) {
						lastItemsScannedItemTime = System.currentTimeMillis();

						String scannedBarCode = getBarCode(msgObj);

						// A tag seen before ends the handling here, with no count, sound or list
						// entry.
						if(isAlreadyScanned(scannedBarCode)) {
							return;
						}
						
						// An invalid tag counts as unknown, a tag with a soil scan already counts
						// as already scanned, and any other tag gets a new transaction. That
						// transaction counts as approved in on-site check mode or when it has a
						// wearer, and as pool otherwise.
						if( isValid( scannedBarCode )) {							
							boolean alreadyScanned = DatabaseHelper.getInstance().getTransactionDBManager().existsSoilScanTransaction(scannedBarCode);						
							if(alreadyScanned) {
								alreadyScannedQty++;
							} else {
								TransactionDTO transaction = createScanTransaction(scannedBarCode);
								if(isCheckOnSiteSoilScan || transaction.getWearerID() != null) {
									approvedQty++;
								} else {
									poolQty++;
								}
							}							
						} else {
							unknownQty++;
						}

						// The barcode is added and notifyAll called under the list's lock, so
						// ScanningThread wakes from its wait and finds the entry.
						synchronized (scannedUIs) {
							scannedUIs.add(scannedBarCode);
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									txtWorkingIndicator.setText(getResources().getString( R.string.lblReading ));
									txtWorkingIndicator.setVisibility(View.VISIBLE);
								}
							});
							
							scannedUIs.notifyAll();
						}

						somethingScanned = true;
						// Every tag not seen before is counted here, whatever its class.
						scannedQty++;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								txtScanned.setText(String.valueOf(scannedQty));
								txtApproved.setText(String.valueOf(approvedQty));
								if(!isCheckOnSiteSoilScan) {
									txtPool.setText(String.valueOf(poolQty));
								}
								txtAlreadyScanned.setText(String.valueOf(alreadyScannedQty));
								txtUnknown.setText(String.valueOf(unknownQty));
							}
						});

						// With sound on, reads closer than 100 ms to the last sound stay silent.
						if(RouteAssistantApp.getDevicePreferences().isSoundNotification() && (System.currentTimeMillis() - lastSoundTimeout) > 100) {
							playSound();											
							lastSoundTimeout = System.currentTimeMillis();
						}
											
						addUniqueItemScanned(scannedBarCode);
					}
					break;
				}
			}
		};
	}


	/**
	 * Sets currentScannedGarment and scanTimestamp as side effects that createScanTransaction
	 * depends on, so it must run first for the same barcode. It returns false only in on-site
	 * check mode when no garment matches; otherwise a missing garment is still valid and becomes a
	 * pool item.
	 */
	protected boolean isValid(String barCode) {
		boolean garmentExistsAndInSystem = true;
		
		currentScannedGarment = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCode(barCode,  currentStop.getCustomerID(), true);	
		
		scanTimestamp = ABSDateUtils.getLocalDateTimeLong();
		
		if(currentScannedGarment == null && isCheckOnSiteSoilScan) { // si no encontro el RFID en el sistema.
			garmentExistsAndInSystem = false;
		}

		return garmentExistsAndInSystem;
	}

	protected TransactionDTO createScanTransaction(String barCode) {
		TransactionDTO transaction = new TransactionDTO();
		
		transaction.setRouteDto(currentRoute);						// route
		transaction.setRouteID(currentRoute.getOriginalRouteID()); 	// routeid
		transaction.setStopDto(currentStop);						// stop
		transaction.setStopID(currentStop.getOriginal_id());		// stopid
		transaction.setCustomerID(RouteAssistantApp.getCurrentCustomerID()); // customerid
		transaction.setType(RouteAssistantApp.getCurrentTransactionType()); // type
		
		// In on-site check mode isValid has already rejected unknown garments, so either way the
		// garment is non-null here; the wearer ID comes from the garment's wearer inventory
		// record.
		if(isCheckOnSiteSoilScan || currentScannedGarment != null) {
			transaction.setWearerID(DatabaseHelper.getInstance().getWearerInventoryDBMgr().getWearerInventoryById(currentScannedGarment.getWearerInventoryID()).getWearerDTO().getWearerID()); // wearerid

			transaction.setWearerInvID(currentScannedGarment.getWearerInventoryID()); // wearerinvnt id
		}

		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID()); // system user
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setString1(barCode);
		transaction.setStatus(1); // status	
		
		// Each transaction is stored at once on the handler's thread, not batched.
		DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
		
		// Makes onPrepareOptionsMenu run again, so the scanned products view can turn on after the
		// first pool item.
		invalidateOptionsMenu(); 
				
		return transaction;
	}



	/**
	 * The model is disabled first so no new reads arrive while the workers stop, then the reader
	 * is disconnected last.
	 */
	private void disconnectBluetoothDevice() {
		if(mModel != null) {
			mModel.setEnabled(false);
		}

		// The database worker drains what is left, then ends.
		if(validateAndProcessThread != null) {
			// This worker is not joined; it leaves its loop once the flag is set and its list is
			// empty.
			validateAndProcessThread.shouldStop = true;
			validateAndProcessThread = null;
		}

		if(scanningThread != null) {
			// The flag alone would leave the thread waiting up to one second, so notifyAll wakes
			// it before join waits for it to drain every pending entry.
			scanningThread.setShouldStop(true);
			try {
				synchronized (scannedUIs) {
					scannedUIs.notifyAll();
				}

				scanningThread.join();
			} catch (InterruptedException e) {
			}
			scanningThread = null;
		}

		scannedUIs.clear();

		if(RouteAssistantApp.getDevicePreferences().isMultiread() && RouteAssistantApp.getDevicePreferences().getBlueToothDeviceAddress() != null) {
			// A connected reader is disconnected directly, while one still connecting is handed to
			// a separate thread.
			if(getCommander().getConnectionState() == ConnectionState.CONNECTED) {
				disconnectDeviceNew();
			} else if(getCommander().getConnectionState() == ConnectionState.CONNECTING) {
				new DisconnectingThread().start();
			}
		}
	}


	private class ValidateAndProcessThread extends Thread {	
		/**
		 * Polling interval in milliseconds while there is nothing to drain.
		 */
		private final static int STABLE_COUNT_TIME = 100;
		private volatile boolean shouldStop;

		public ValidateAndProcessThread() {			
			super("VALIDATE AND PROCESS THREAD");
		}

		@Override
		public void run() {

			try {
				// The loop ends only when the stop flag is set and scannedProducts is empty, so
				// entries added before stopping are still drained.
				do {
					if(scannedProducts.isEmpty()) {
						sleep(STABLE_COUNT_TIME);
					}

					synchronized (scannedProducts) {	
						try {
							// Removal happens inside an ORMLite transaction and under the list's
							// lock; a SQLException is logged and the loop goes on.
							TransactionManager.callInTransaction(
									DatabaseHelper.getInstance().getConnectionSource(),
									new Callable<Void>() {
										@Override
										public Void call() throws Exception {
											while(scannedProducts.size() > 0) {								
												scannedProducts.remove(0);
											}
											return null;
										}
									});
						} catch (SQLException  e) {
							RaLog.e(TAG, e.getMessage(), e);
						}

					}

				} while (!shouldStop || !scannedProducts.isEmpty());

			} catch (InterruptedException e) {
				RaLog.e(TAG, "Validate and process thread interrupted", e);
			}
		}
	}
	
	@Override
	public void doAfterConnectionFailed() {
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.txtCheckStatus), Toast.LENGTH_LONG).show();
	}

	private class ScanningThread extends Thread {	
		private boolean shouldStop;

		public ScanningThread() {			
			super("SCANNING THREAD");
		}

		@Override
		public void run() {

			do {
				synchronized (scannedUIs) {
					// One entry is removed per pass, and only after one second with no reads;
					// passes then repeat without waiting, so the list empties quickly once reads
					// stop.
					if(scannedUIs.size() > 0 && (System.currentTimeMillis() - lastItemsScannedItemTime > 1000)) {
						try {
							// The semaphore allows one permit, so only one remover works on the
							// list at a time.
							sem.acquire();
							
							scannedUIs.remove(0);

						} catch (Exception e) {
							RaLog.e(TAG, e.getMessage(), e);
						} finally {
							sem.release();
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {								
								// Clearing the flag makes the idle branch hide the label
								// afterwards instead of showing Connected.
								connected = false;
								txtWorkingIndicator.setText( getString( R.string.lblProcessing ) );
								txtWorkingIndicator.setVisibility( View.VISIBLE );
							}
						});
					} else {
						try {
							// When the list is empty, data is refreshed once after a scan, and the
							// label then shows Connected or is hidden.
							if(scannedUIs.size() == 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(somethingScanned) {											
											somethingScanned = false;
											refreshData();
										}										
										
										if(connected) {
											txtWorkingIndicator.setVisibility(View.VISIBLE);
											txtWorkingIndicator.setText(getResources().getString( R.string.lblConnected ));
										} else {
											txtWorkingIndicator.setVisibility( View.INVISIBLE );
										}
									}
								});
							}
							// Waiting releases the lock; it ends on notifyAll from the handler or
							// disconnect, or after one second so the quiet period is checked
							// again.
							scannedUIs.wait(1000);
						} catch (InterruptedException e) {
							RaLog.e(TAG, e.getMessage(), e);
						}
					}
				}
			} while (!shouldStop || !scannedUIs.isEmpty());
		}

		/**
		 * Called by disconnectBluetoothDevice before it wakes the thread and joins it.
		 */
		public void setShouldStop(boolean shouldStop) {
			this.shouldStop = shouldStop;
		}
	}
}
