/*
 * Shows the signing screen for the current stop and saves the customer's signature as a
 * transaction. onCreate loads the stop, route and stop data by the IDs held in RouteAssistantApp
 * and reads two configuration flags. It then shows the signature pad only when the stop data
 * requires a signature. Typing in the name field and finishing a pen stroke both call
 * enableSignatureForm, which decides whether OK, Clear and the no-signature menu item are enabled.
 * OK calls createSignTransaction and finishes. The menu item opens ProofOfVisitActivity instead,
 * and Back asks for confirmation through QuestionYesNoDialog, whose yes answer finishes without
 * saving.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ContainerTransactionDTO;
import abs.ra.dao.DeliveryNoteDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.UIFactory;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class SignActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

	/**
	 * Built by createSignTransaction and kept in a field so the anonymous Callable that persists
	 * it can reach it.
	 */
	private TransactionDTO transactionDTO;
	/**
	 * Trimmed signer name, refreshed on every enableSignatureForm call; createSignTransaction
	 * stores whatever value that last call left here.
	 */
	private String signedBy;
	private StopDTO currentStop;
	private RouteDTO currentRoute;
	private StopDataDTO currentStopData;
	/**
	 * Loaded by initDeliveryNoteListView and may be null; createSignTransaction also joins its
	 * note numbers into the transaction.
	 */
	private List<DeliveryNoteDTO> deliveryNotes;
	private ListView listView;
	private DeliveryNotesAdapter deliveryNotesAdapter;
	/**
	 * Controls whether the no-signature menu item is visible; it is true unless the
	 * PDANOSIGNATUREBUTTON configuration says otherwise.
	 */
	private boolean noSignatureButton;

	private static final String TAG = SignActivity.class.getName();

	/**
	 * Null until the menu callbacks assign it; setEnabledMenuItem dereferences it, so that method
	 * relies on the menu having been created.
	 */
	MenuItem itemNoSignature = null;

	EditText editSignedBy;
	TextView txtSignedBy;
	TextView txtPleaseSignHere;
	TextView txtNrOfDeliveryNotes;

	// Buttons
	Button btnClear;
	Button btnOk;
	
	GestureOverlayView gestureView;
	
	public static final String PARAM_SIGNATURE_REQUIRED = "PARAM_SIGNATURE_REQUIRED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// A failure at any set-up step is only logged, so every step after the failing one is
		// skipped and the screen stays partly initialised.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_sign);

			// Activity Header
			TextView txtCustomerNameHeader = (TextView) this
					.findViewById(R.id.txtCustomerNameHeader);
			TextView txtAccountNumberHeader = (TextView) this
					.findViewById(R.id.txtAccountNoHeader);

			btnClear = (Button) findViewById(R.id.btnSignClear);
			
			btnOk = (Button) findViewById(R.id.btnSignOk);

			gestureView = (GestureOverlayView) this
					.findViewById(R.id.signActivitySignaturePad);
			editSignedBy = (EditText) this.findViewById(R.id.editSignedBy);
			txtSignedBy = (TextView) this.findViewById(R.id.txtSignActivitySignedBy);
			txtPleaseSignHere = (TextView) this.findViewById(R.id.txtSignActivityPleaseSignBelow);
			txtNrOfDeliveryNotes = (TextView) this.findViewById(R.id.txtNrOfDeliveryNotes);

			// Later code dereferences currentStop and currentStopData without null checks, so both
			// rows must exist for the IDs held by RouteAssistantApp.
			currentStop = DatabaseHelper.getInstance().getStopDbMgr()
					.queryForId(RouteAssistantApp.getCurrentStopID());
			currentRoute = DatabaseHelper.getInstance().getRouteDbMgr()
					.queryForId(RouteAssistantApp.getCurrentRouteID());
			currentStopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
			
			
			noSignatureButton = true;
			
			try {
				ConfigurationDTO configurationDTO_noSignatureButton = RouteAssistantApp
						.getConfigurationObject("PDANOSIGNATUREBUTTON");
				if (configurationDTO_noSignatureButton != null) {
					// Boolean.valueOf gives true only for "true" in any letter case; for example
					// "TRUE" shows the menu item, while "yes" or a null value hides it.
					noSignatureButton = Boolean
							.valueOf(configurationDTO_noSignatureButton
									.getPropertyValue());
				}

			} catch (Exception e) {
				// A failed lookup falls back to showing the menu item, the same as when no
				// configuration row exists.
				noSignatureButton = true;
				RaLog.e(TAG, e.getMessage(), e);
			}
			
			// Unlike the menu flag, this one defaults to false, and an exception leaves it false,
			// so the container section stays hidden.
			boolean scanContainerActive = false;
			
			try {
				ConfigurationDTO config = RouteAssistantApp.getConfigurationObject("SCAN_CONTAINER_ACTIVE");
				if (config != null) {
					scanContainerActive = Boolean.valueOf(config
							.getPropertyValue());
				}
			} catch (Exception e) {
				RaLog.e(TAG, e.getMessage(), e);
			}
			
			txtCustomerNameHeader.setText(currentStop.getCustomername());
			txtAccountNumberHeader.setText(String.valueOf(currentStop
					.getCustomerNumber()));

			// When no signature is needed, the pad, name field and Clear button are hidden and OK
			// is not disabled here, so the stop can be confirmed straight away.
			if (!currentStopData.isSignatureRequired()) {
				txtSignedBy.setVisibility(View.GONE);
				editSignedBy.setVisibility(View.GONE);
				gestureView.setVisibility(View.GONE);
				txtPleaseSignHere.setText(getResources().getString(R.string.txtNoSignatureRequired));
				btnClear.setVisibility(View.GONE);
			} else {
				txtSignedBy.setVisibility(View.VISIBLE);
				editSignedBy.setVisibility(View.VISIBLE);
				gestureView.setVisibility(View.VISIBLE);
				txtPleaseSignHere.setText(getResources().getString(R.string.pleaseSignHere));
				btnClear.setVisibility(View.VISIBLE);
				editSignedBy.setEnabled(true);
				// OK and Clear start disabled; only enableSignatureForm turns them on once a name
				// and a drawn stroke exist.
				btnOk.setEnabled(false);
				btnClear.setEnabled(false);
				gestureView.setFocusableInTouchMode(true);
			}
			
			if (scanContainerActive) {
				initContainersListView();
			}
			
			initDeliveryNoteListView();
			
			initListener();
			

		} catch (Exception e) {
			RaLog.e(TAG, "Failed to start SignActivity", e);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	private void initDeliveryNoteListView() {

		// A null result yields a count of 0, and the null list is still handed to the adapter.
		deliveryNotes = DatabaseHelper.getInstance().getDeliveryNoteDBManager().getAllDeliveryNotesForStop(currentStop);
		int nrOfNotes = 0;
		if (deliveryNotes != null) {
			nrOfNotes = deliveryNotes.size();
		}
		
		txtNrOfDeliveryNotes.setText(String.valueOf(nrOfNotes));

		deliveryNotesAdapter = new DeliveryNotesAdapter(getApplicationContext(), this, deliveryNotes);
		listView = (ListView) this.findViewById(R.id.listDeliveryNotes);
		listView.setAdapter(deliveryNotesAdapter);
		
		Utils.setListViewHeightBasedOnChildren(listView);

		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_sign_menu, menu);

		itemNoSignature = menu.findItem(R.id.action_noSignature);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every menu item is reported as handled, including ones not matched by the switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.action_noSignature:
			Intent intent = new Intent(getApplicationContext(),
					ProofOfVisitActivity.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// This path finishes the screen without creating a signature transaction.
			finish();

			return true;
		default:
			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Enabled only when a signature is required and the stop's POV barcode is not the empty
		// string; a null barcode also counts as non-empty because "".equals(null) is false.
		itemNoSignature = menu.findItem(R.id.action_noSignature);
		itemNoSignature.setVisible(noSignatureButton);
		setEnabledMenuItem(currentStopData.isSignatureRequired() && !"".equals(currentStop.getPovBarCode()));

		return super.onPrepareOptionsMenu(menu);
	}

	private void initListener() {

		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Passing false clears the pad without the fade-out animation.
				gestureView.clear(false);

				btnClear.setEnabled(false);
				setEnabledMenuItem(currentStopData.isSignatureRequired() && !"".equals(currentStop.getPovBarCode()));

				// Changing the text fires afterTextChanged, which runs enableSignatureForm again;
				// a whitespace-only name trims to empty and is left untouched.
				if (!"".equals(editSignedBy.getText().toString().trim())) {
					editSignedBy.setText("");
				}

			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling OK before saving keeps a second tap from creating a second transaction
				// before finish takes effect.
				btnOk.setEnabled(false);
				createSignTransaction();

				if (transactionDTO != null) {
					finish();
				} else {
					Utils.showSimpleMessageDialog(SignActivity.this, R.string.CODE_UNEXPECTED, null);
					btnOk.setEnabled(true);
				}
			}
		});

		editSignedBy.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				enableSignatureForm();
			}
		});

		gestureView.addOnGestureListener(new GestureOverlayView.OnGestureListener() {

			public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
				// Stops parent views from intercepting the touch stream, so a scrolling container
				// does not take over a signature stroke; onGestureEnded gives interception back.
				gestureView.getParent()
						.requestDisallowInterceptTouchEvent(true);
			}

			public void onGesture(GestureOverlayView overlay, MotionEvent event) {

			}

			public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
				enableSignatureForm();
				gestureView.getParent().requestDisallowInterceptTouchEvent(
						false);
			}

			public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {

			}
		});

	}

	/**
	 * Recomputes the form state from the trimmed name and the pad's strokes, and is called after
	 * every text change and every finished stroke.
	 */
	public void enableSignatureForm() {
		signedBy = editSignedBy.getText().toString().trim();
		
		boolean signatureIsEmpty = false;
		
		gestureView.setDrawingCacheEnabled(true);
		
		// A required signature counts as empty until some stroke has a length
		if (currentStopData.isSignatureRequired()) {
			// A stroke of length 0, such as a single tap, leaves the signature counted as empty;
			// for example, strokes of length 0 and 14 make it non-empty at the second stroke.
			signatureIsEmpty = true;
			if (gestureView.getGesture() != null) {
				if (gestureView.getGesture().getStrokes() != null) {
					ArrayList<GestureStroke> strokes = gestureView.getGesture()
							.getStrokes();
					if (strokes.size() > 0) {
						for (GestureStroke gestureStroke : strokes) {
							if (gestureStroke.length > 0) {
								signatureIsEmpty = false;
								break;
							}
						}
					}
				}

			}
		}
		
		// Only a disabled, empty pad is re-enabled; in that case the name field is locked and the
		// menu item is re-evaluated.
		if (!gestureView.isEnabled() && signatureIsEmpty) {
			gestureView.setEnabled(true);
			editSignedBy.setEnabled(false);
			setEnabledMenuItem(currentStopData.isSignatureRequired() && !"".equals(currentStop.getPovBarCode()));
		}
		else {
			// Once something has been drawn, the name field and Clear are enabled and the
			// no-signature menu item is disabled. When a signature is required, OK needs both a
			// name and a stroke with a length: name "Ann" with a 12-long stroke enables OK, while
			// an empty name disables it.
			if (gestureView.getGesture() != null) {

				editSignedBy.setEnabled(true);
				btnClear.setEnabled(true);
				setEnabledMenuItem(false);

				if (currentStopData.isSignatureRequired()) {
					if (!currentStopData.isSignatureRequired()) {
						btnOk.setEnabled(false);
					} else {
						if (signedBy == null || signedBy.equals("")
								|| signatureIsEmpty) {
							btnOk.setEnabled(false);
						} else {
							btnOk.setEnabled(true);
						}
					}
				} else {
					btnOk.setEnabled(true);
				}

			}
			else {
				if (currentStopData.isSignatureRequired()) {
					if (!currentStopData.isSignatureRequired()) {
						btnOk.setEnabled(false);
					} else {
						if (signedBy == null || signedBy.equals("")
								|| signatureIsEmpty) {
							btnOk.setEnabled(false);
						} else {
							btnOk.setEnabled(true);
						}
					}
				} else {
					btnOk.setEnabled(true);
				}
			}
		}
	}

	private void createSignTransaction() {
		try {

			byte[] imageAsByteArray = null;

			// The pad's drawing cache supplies the bitmap of the signature; when it is null, no
			// image is attached.
			gestureView.setDrawingCacheEnabled(true);

			if (gestureView.getDrawingCache() != null) {
				Bitmap original = gestureView.getDrawingCache();
				
				// The pad image is scaled to exactly 235 by 71 pixels without filtering, whatever
				// the on-screen size.
				Bitmap bitmap = Bitmap.createScaledBitmap
			            (original, 235, 71, false);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The PNG bytes become the signature image stored on the transaction.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
				imageAsByteArray = out.toByteArray();
			}

			transactionDTO = new TransactionDTO();
			transactionDTO.setType(207);
			transactionDTO.setRouteDto(currentRoute);
			transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
			transactionDTO.setStopDto(currentStop);
			transactionDTO.setStopID(currentStop.getOriginal_id());
			transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			transactionDTO.setStatus(0);
			transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			// Timestamps come from two separate calls, so the creation time and longDate1 may
			// differ slightly.
			transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
			transactionDTO.setString1(signedBy);
			
			StringBuilder sb = new StringBuilder("");
			if (deliveryNotes != null) {
				for (DeliveryNoteDTO deliveryNoteDTO : deliveryNotes) {
					sb.append(deliveryNoteDTO.getNoteNumber());
					sb.append(",");
				}
			}
			
			String deliveryNotesAsString = "";
			if ((sb.length() != 0) && (!"".equals(sb.toString()))) {
				deliveryNotesAsString = sb.substring(0, sb.length() - 1);
			}
			
			transactionDTO.setString2(deliveryNotesAsString);
			
			if (imageAsByteArray != null) {
				transactionDTO.setImageSignature(imageAsByteArray);
			}
			
			// The row is created inside an ORMLite database transaction. A failure is logged and
			// clears transactionDTO, so the OK handler keeps the screen open for another attempt.
			try {
				TransactionManager.callInTransaction(
						DatabaseHelper.getInstance().getConnectionSource(),
						new Callable<Void>() {
							public Void call() throws Exception {
								DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
								return null;
							}
						});
				
			} catch (Exception e) {
				transactionDTO = null;
				RaLog.e(TransactionDBManager.class.getName(), "exception during create Settlement Transaction", e);
			}

		} catch (Exception e) {
			transactionDTO = null;
			RaLog.e("Gestures", e.getMessage(), e);
		}

	}

	/**
	 * Disabling dims the icon to alpha 95 of 255; mutate keeps other users of the same drawable
	 * unaffected. Enabling reloads nosignature256, which restores full opacity.
	 */
	public void setEnabledMenuItem(boolean bool) {

		itemNoSignature.setEnabled(bool);
		
		if (!bool) {
			Drawable drawable = itemNoSignature.getIcon();
			drawable.mutate().setAlpha(95);
			itemNoSignature.setIcon(drawable);
		} else {
			itemNoSignature.setIcon(R.drawable.nosignature256);
		}

	}

	/**
	 * Confirming the cancel question closes the screen without creating a transaction.
	 */
	@Override
	public void actionYes() {
		finish();
	}

	/**
	 * Declining leaves the screen as it was.
	 */
	@Override
	public void actionNo() {
	}
	
	/**
	 * The dialog reads its title and message from the PARAM_TITLE and PARAM_MESSAGE arguments; the
	 * title string also serves as the fragment tag.
	 */
	public void showCancelSignatureQuestion() {
			
		FragmentManager fm = getFragmentManager();
		Bundle args = new Bundle();
		QuestionYesNoDialog alertDialog = new QuestionYesNoDialog();
		alertDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
		alertDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
		
		args.putString("PARAM_TITLE",
				getResources().getString(R.string.titleWarning));
		args.putString("PARAM_MESSAGE",
				getResources().getString(R.string.msgCancelSignature));
		alertDialog.setArguments(args);
		alertDialog.show(fm, getResources().getString(R.string.titleCancelSignature));
	}
	
	/**
	 * Back never closes the screen directly; only a yes answer in the dialog does.
	 */
	@Override
	public void onBackPressed() {
		showCancelSignatureQuestion();
	}
	
	/**
	 * The container header, list and dividers become visible only when getDeliveryAndPickUpData
	 * returns at least one row, and that result must be an ArrayList for the cast to succeed.
	 */
	public void initContainersListView() {

		ArrayList<ContainerTransactionDTO> items = (ArrayList<ContainerTransactionDTO>) DatabaseHelper.getInstance().getTransactionDBManager().getDeliveryAndPickUpData();
		
		if (items != null && items.size() > 0) {
			
			LinearLayout layoutHeaderContainers = (LinearLayout) this.findViewById(R.id.layoutHeaderContainers);
			LinearLayout layoutListContainers = (LinearLayout) this.findViewById(R.id.layoutListContainers);
			View divider3 = this.findViewById(R.id.divider3);
			View divider4 = this.findViewById(R.id.divider4);
			
			layoutHeaderContainers.setVisibility(View.VISIBLE);
			layoutListContainers.setVisibility(View.VISIBLE);
			divider3.setVisibility(View.VISIBLE);
			divider4.setVisibility(View.VISIBLE);
			
			LinearLayout layoutListContainers2 = (LinearLayout) this.findViewById(R.id.layoutListContainers);
			for (Iterator<ContainerTransactionDTO> iterator = items.iterator(); iterator
					.hasNext();) {
				
				ContainerTransactionDTO containerTypeDTO = (ContainerTransactionDTO) iterator.next();
				
				layoutListContainers2.addView(createNewContainerTypeLine(containerTypeDTO));
			}
		}
	}
	
	/**
	 * Each row shows the container type, then the picked quantity, then the delivered quantity;
	 * the values 3f, 1f and 1f add up to the row's weight sum of 5.
	 */
	private View createNewContainerTypeLine(ContainerTransactionDTO containerTypeDTO) {
		LinearLayout containerTypeLineLayout = createContainerLineLayout();
		TextView textView1 = UIFactory.createTextView(this, containerTypeDTO.getContainerType(), R.style.textViewListLine2Style, 3f, Gravity.LEFT);
		TextView textView2 = UIFactory.createTextView(this, String.valueOf(containerTypeDTO.getQuantityPicked()), R.style.textViewListLine2BlueStyle, 1f, Gravity.RIGHT);
		TextView textView3 = UIFactory.createTextView(this, String.valueOf(containerTypeDTO.getQuantityDelivered()), R.style.textViewListLine2BlueStyle, 1f, Gravity.RIGHT);

		containerTypeLineLayout.addView(textView1);
		containerTypeLineLayout.addView(textView2);
		containerTypeLineLayout.addView(textView3);

		return containerTypeLineLayout;
	}

	private LinearLayout createContainerLineLayout() {

		LinearLayout requestLineLayout = new LinearLayout(this);
		requestLineLayout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams stopLinelayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Margins here are in pixels, so the left inset is 15 px regardless of screen density.
		stopLinelayoutParams.setMargins(15, 0, 0, 0);
		requestLineLayout.setLayoutParams(stopLinelayoutParams);
		requestLineLayout.setWeightSum(5f);

		return requestLineLayout;
	}

}
