/*
 * Lets the user change a wearer inventory's maximum inventory and changes per week, then records
 * the change as a transaction and updates the inventory. onCreate loads the current stop, wearer,
 * inventory and customer from the app's current IDs and wires the plus/minus buttons, the link
 * toggle and text watchers. Editing the max field sets transactionType to 307 or 306 by comparing
 * it with the current max, and reloads the reason and grade spinners for that type. Saving
 * validates the entries and opens a buyout or reason-code dialog. The dialog calls back into
 * onOkReasonCodeDialog, which writes the transactions and navigates away.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.MerchandiseBuyoutChargeDialog;
import abs.ra.fragment.QuestionReasonCodeDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.CustomerCode;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * This activity is used for two purposes depending on the entered maximum inventory. First is for increasing wearer
 * inventory and second for decreasing.
 */
public class WearerIncreaseInventoryActivity extends Activity implements
		QuestionReasonCodeDialog.QuestionReasonCodeDialogListener {

	/**
	 * Current values are shown in the TextViews and new values are typed into the EditTexts.
	 * actionSave and the link logic parse the max and changes values back out of these views.
	 */
	private TextView		txtChangesCurrent, txtMaxCurrent, txtCircInv, txtCircInvReturned, txtEmblemTemplate;
	private EditText		editInvChanges, editInvMax, editRemark;
	private Button			btnMinusChanges, btnPlusChanges;
	private Button			btnMinusMaxInv, btnPlusMaxInv;
	private Spinner			spinnerReason, spinnerGrade;
	private ArrayAdapter<GradeDTO>		adapterGrade;
	private ArrayAdapter<ReasonCodeDTO>	adapter;

	/**
	 * Reason chosen in the reason spinner and stored on the transaction. It stays null until the
	 * user or the single-entry auto-selection picks one.
	 */
	private ReasonCodeDTO	reasonCode;
	private ReasonCodeDTO	selectedReasonCode;
	/**
	 * Grade the inventory would get without a user choice. A transaction stores a grade only when
	 * selectedGrade differs from it.
	 */
	private GradeDTO		defaultGrade;
	private GradeDTO		selectedGrade;

	private List<GradeDTO>	gradeList;

	private CustomerDTO				currentCustomer;
	private WearerDTO				currentWearer;
	private WearerInventoryDTO		currentWearerInventory;
	private StopDTO					currentStop;
	private ImageView				btnIncreaseInvLink;
	/**
	 * When true, the watchers keep max inventory at changes per week times two plus one, and max
	 * may not go below 3.
	 */
	private boolean					linkedState;
	/**
	 * Parsed target values written into the transaction. They are set to -1 when a field cannot be
	 * parsed or when linking is switched off.
	 */
	private int						futureMaxInv, futureChangesWeek;
	/**
	 * Stays 0 until the max-inventory watcher first sees a positive value. It is passed to
	 * fillSpinnerWithData and stored as the transaction type.
	 */
	private int						transactionType;
	private WearerFunctionDTO		wearerFunctionDTO;
	/**
	 * Set by validateAndSetFutureMaxInvAndChangesPerWeek. It decides which dialog is shown and
	 * whether the inventory's quantity to be returned and loss status are recalculated.
	 */
	private boolean					isDecreasedInventory;

	/**
	 * Maps each mandatory field to the message used when it is empty. LinkedHashMap iterates in
	 * insertion order, so changes per week comes before max inventory.
	 */
	private Map<EditText, String>	requiredFields;
	private static final String		TAG	= WearerIncreaseInventoryActivity.class.getName();

	/**
	 * True only when the MERCHANDISEBUYOUTCHARGE module is active.
	 */
	private boolean				hasMerchandiseBuyoutCharge;
	/**
	 * Defaults to true, so without the module a decrease never opens the buyout dialog.
	 */
	private boolean				existNonMBYO;

	/**
	 * Emblem template for the modify transaction. createModifyWearerInventoryTransaction writes
	 * nothing while it is null or has id -1.
	 */
	private EmblemTemplateDTO	selectedEmbTempl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_wearer_increase_inventory);
			// The module flag must be set before existNonMBYO is computed below.
			if (RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE")) {
				hasMerchandiseBuyoutCharge = true;
			}
			// initComponents must run first because the listeners and the required-field map use
			// the views and DTOs it loads. Any exception in this sequence is logged, and the
			// activity stays partly initialised.
			initComponents();
			addButtonsListeners();
			createRequiredFieldsMap();
			existNonMBYO = true;
			if (hasMerchandiseBuyoutCharge) {
				existNonMBYO = !DatabaseHelper.getInstance()
						.getCustProdDBMgr()
						.isCustomerProductMBYO(
								currentWearerInventory.getCustomerID(),
								currentWearerInventory.getProductDTO().getId());
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
	}

	private void initComponents() {
		TextView txtCustomerNameHeader = (TextView) findViewById(R.id.txtCustomerNameHeader);
		TextView txtAccountNoHeader = (TextView) findViewById(R.id.txtAccountNoHeader);
		TextView txtProdNrAndName = (TextView) findViewById(R.id.txtIncreaseInvProdNrAndName);
		TextView txtProdDescription = (TextView) findViewById(R.id.txtIncreaseInvProdDescription);
		txtChangesCurrent = (TextView) findViewById(R.id.txtIncreaseInvChangesCurrent);
		btnMinusChanges = (Button) findViewById(R.id.btnMinusChanges);
		editInvChanges = (EditText) findViewById(R.id.editIncreaseInvChanges);
		btnPlusChanges = (Button) findViewById(R.id.btnPlusChanges);
		txtMaxCurrent = (TextView) findViewById(R.id.txtIncreaseInvMaxCurrent);
		btnMinusMaxInv = (Button) findViewById(R.id.btnMinusMaxInv);
		editInvMax = (EditText) findViewById(R.id.editIncreaseInvMax);
		btnPlusMaxInv = (Button) findViewById(R.id.btnPlusMaxInv);
		txtCircInv = (TextView) findViewById(R.id.txtIncreaseCircInv);
		txtCircInvReturned = (TextView) findViewById(R.id.txtIncreaseCircInvReturned);
		btnIncreaseInvLink = (ImageView) findViewById(R.id.btnIncreaseInvLink);
		txtEmblemTemplate = (TextView) findViewById(R.id.txtEmblemTemplate);
		spinnerReason = (Spinner) findViewById(R.id.spinnerIncreaseInvReason);
		spinnerGrade = (Spinner) findViewById(R.id.spinnerGrade);
		editRemark = (EditText) findViewById(R.id.editIncreaseInvRemark);

		// Every record is looked up from the IDs the application holds as current, so the caller
		// must set those IDs before starting this activity.
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
		currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		wearerFunctionDTO = DatabaseHelper.getInstance().getWearerFunctionDBMgr().queryForId(currentWearer.getFunctionID());
		ProductDTO product = currentWearerInventory.getProductDTO();
		SizeDTO size = currentWearerInventory.getSizeDTO();

		txtCustomerNameHeader.setText(currentCustomer.getCustomerName());
		txtAccountNoHeader.setText(String.valueOf(currentCustomer.getCustomerNumber()));
		txtProdNrAndName.setText(String.valueOf(currentWearer.getWearerNumber()) + " " + currentWearer.getFullName());
		txtProdDescription.setText(size.getSizeDescription() + " " + product.getProductDescription());
		txtChangesCurrent.setText(String.valueOf(currentWearerInventory.getChangesPerWeek()));
		// The edit fields are filled before addButtonsListeners registers the watchers. No watcher
		// fires here, so no reason codes are loaded and transactionType stays 0 until the max
		// field is edited.
		editInvChanges.setText(String.valueOf(currentWearerInventory.getChangesPerWeek()));
		txtMaxCurrent.setText(String.valueOf(currentWearerInventory.getMaxInv()));
		editInvMax.setText(String.valueOf(currentWearerInventory.getMaxInv()));
		txtCircInv.setText(String.valueOf(currentWearerInventory.getCircInv()));
		// When items are already returned, the circulating count is struck through and the
		// remainder is shown beside it, for example circ inv 10 with 2 returned shows 8.
		if (currentWearerInventory.getNowReturned() != 0) {
			txtCircInv.setPaintFlags(txtCircInv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			txtCircInvReturned.setVisibility(View.VISIBLE);
			txtCircInvReturned.setText(String.valueOf(currentWearerInventory.getCircInv()
					- currentWearerInventory.getNowReturned()));
		}

		linkedState = false;
		// AUS customers are always in linked state
		if (CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())) {
			editInvChanges.setEnabled(false);
			btnIncreaseInvLink.setEnabled(false);
			linkedState = true;
		} else {
			// Otherwise linking is inferred from the stored values, for example 3 changes per week
			// with a max of 7 starts linked, while a max of 8 starts unlinked.
			linkedState = Integer.parseInt(txtMaxCurrent.getText().toString()) == (Integer.parseInt(txtChangesCurrent
					.getText().toString()) * 2 + 1);
		}

		btnIncreaseInvLink.setImageResource(linkedState ? R.drawable.link256 : R.drawable.unlink256);

		txtEmblemTemplate.setText(currentWearerInventory.getEmblemTemplateDTO() != null ? String
				.valueOf(currentWearerInventory.getEmblemTemplateDTO().getTemplateDescription()) : "");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Preparing menu options. In this case only one options is available to do the save.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_wearer_inventory_increase_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Here are defined the reactions on the options selected in the menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// The save action still falls through to the superclass, which decides the return
			// value.
			case R.id.action_save:
				actionSave();
				break;

		}
		return super.onOptionsItemSelected(item);
	}

	private void actionSave() {
		// isObjectValid rejects empty fields and a reason spinner that holds only the no-reason
		// placeholder string.
		if (isObjectValid()) {
			int currentMaxInv = Integer.parseInt(txtMaxCurrent.getText().toString());
			int enteredMaxInv = Integer.parseInt(editInvMax.getText().toString());

			String productCodeConverted = DatabaseHelper.getInstance().getCustProdDBMgr()
					.getProductCodeConverted(currentCustomer.getId(), currentWearerInventory.getProductDTO().getId());
			// A product marked for conversion may not be increased, but a decrease is still
			// allowed.
			if (productCodeConverted != null && enteredMaxInv > currentMaxInv) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.msgProductMarkedForConversion, productCodeConverted), Toast.LENGTH_LONG)
						.show();
				return;
			}

			// The values are parsed again here because the watchers only clamp their return values
			// and never write them back. Unparsable text becomes -1 and fails the checks below.
			if (editInvMax.getText() != null) {
				try {
					futureMaxInv = Integer.parseInt(editInvMax.getText().toString());
				} catch (NumberFormatException e) {
					futureMaxInv = -1;
				}
			}
			if (editInvChanges.getText() != null) {
				try {
					futureChangesWeek = Integer.parseInt(editInvChanges.getText().toString());
				} catch (NumberFormatException e) {
					futureChangesWeek = -1;
				}
			}
			if (linkedState) {
				// In linked mode the smallest valid pair is a max of 3 with 1 change per week. The
				// max error is reported first when both values are wrong.
				if (futureMaxInv < 3 || futureChangesWeek <= 0) {
					if (futureMaxInv < 3) {
						CustomToast.showLong(getApplicationContext(), R.string.msgMaxInvGreaterOrEqual3);
					} else {
						CustomToast.showLong(getApplicationContext(), R.string.msgChangesPerWeakGreaterOrEqual1);
					}
				} else {
					this.validateAndSetFutureMaxInvAndChangesPerWeek(futureMaxInv, currentMaxInv);
				}
			} else {
				if (futureMaxInv <= 0 || futureChangesWeek <= 0) {
					if (futureMaxInv <= 0) {
						CustomToast.showLong(getApplicationContext(), R.string.msgMaxInvGreaterOrEqual1);
					} else {
						CustomToast.showLong(getApplicationContext(), R.string.msgChangesPerWeakGreaterOrEqual1);
					}
				} else {
					this.validateAndSetFutureMaxInvAndChangesPerWeek(futureMaxInv, currentMaxInv);
				}
			}
		}
	}

	private void validateAndSetFutureMaxInvAndChangesPerWeek(int futureMaxInv, int currentMaxInv) {
		// An unchanged max is rejected even if changes per week differs, because increase or
		// decrease is decided only from the max.
		if (futureMaxInv == currentMaxInv) {
			CustomToast.showLong(getApplicationContext(), R.string.msgEnterdiffMaxQty);
		} else {
			this.isDecreasedInventory = (futureMaxInv < currentMaxInv);
			// The buyout dialog is used only for a decrease when the module is on and the customer
			// product is MBYO. Every other case goes through the reason-code dialog.
			if (hasMerchandiseBuyoutCharge && !existNonMBYO && isDecreasedInventory) {
				showMerchaniseBuyoutChargeDialog();
			} else {
				showQuestionReasonCodeDialog();
			}
		}
	}

	/**
	 * Reason codes loaded for the current transaction type. The list is replaced on every
	 * fillSpinnerWithData call.
	 */
	ArrayList<ReasonCodeDTO>	orderingReasons;

	/**
	 * Fills the reason code spinner for the given transaction type and the grade spinner.
	 */
	public void fillSpinnerWithData(int registerReasonCode) {
		// Clearing the adapter first means a failed lookup never leaves reasons from the other
		// transaction type selected.
		spinnerReason.setAdapter(null);
		if (!((orderingReasons = (ArrayList<ReasonCodeDTO>) DatabaseHelper.getInstance()
				.getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(registerReasonCode)).isEmpty())) {
			
			adapter = new ArrayAdapter<ReasonCodeDTO>(this, android.R.layout.simple_spinner_dropdown_item,
					orderingReasons);
			spinnerReason.setAdapter(adapter);
			// Select the reason if only one is used
			if (orderingReasons != null && orderingReasons.size() == 1) {
				spinnerReason.setSelection(adapter.getCount() - 1);
			}
			spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					reasonCode = (ReasonCodeDTO) spinnerReason.getItemAtPosition(pos);
					determineAndSelectDefaultGrade();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});
		} else {
			// The placeholder is a String, not a ReasonCodeDTO, so isObjectValid blocks saving
			// until a real reason exists.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter.add(getResources().getString(R.string.txtNoReasonDefined));
			spinnerReason.setAdapter(adapter);
			spinnerReason.setSelection(0);
		}
		// Grades are listed by priority. The spinner is rebuilt each time the max field changes.
		gradeList = DatabaseHelper.getInstance().getGradeDBManager().getAllGradesOrderByPriority();
		if (!gradeList.isEmpty()) {
			adapterGrade = new ArrayAdapter<GradeDTO>(WearerIncreaseInventoryActivity.this,
					android.R.layout.simple_spinner_dropdown_item, gradeList);
			spinnerGrade.setAdapter(adapterGrade);
			spinnerGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					selectedGrade = (GradeDTO) spinnerGrade.getItemAtPosition(pos);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter.add(getResources().getString(R.string.txtNoGradeDefined));
			spinnerGrade.setAdapter(adapter);
			spinnerGrade.setSelection(0);
		}

		// A grade the user already picked survives the reload unless the AUSCUSTOM module is
		// active, in which case the default grade is always reapplied.
		if (selectedGrade != null && !RouteAssistantApp.hasModule("AUSCUSTOM")) {
			spinnerGrade.setSelection(adapterGrade.getPosition(selectedGrade));
		} else {
			determineAndSelectDefaultGrade();
		}
	}

	/**
	 * Adds listeners to the plus and minus buttons, the link button and the inventory fields.
	 */
	public void addButtonsListeners() {
		// The minus button is disabled at 1 or below by retrieveValueChangedPerWeekAndEnableBtn,
		// so this decrement cannot go below 1 through the button.
		btnMinusChanges.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editInvChanges.requestFocus();
				editInvChanges.setText(String.valueOf(Integer.parseInt(editInvChanges.getText().toString()) - 1));
			}
		});

		btnPlusChanges.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editInvChanges.requestFocus();
				// Text that cannot be parsed counts as 0, so pressing plus on an empty field gives
				// 1.
				int changesPerWeek = 0;
				if (editInvChanges.getText() != null) {
					try {
						changesPerWeek = Integer.parseInt(editInvChanges.getText().toString());
					} catch (NumberFormatException e) {
					}
				}
				changesPerWeek++;
				editInvChanges.setText(String.valueOf(changesPerWeek));
			}
		});

		// Decrementing max is routed through a check for outstanding work orders.
		btnMinusMaxInv.setOnClickListener(v -> {
			actionBtnMinusMaxInv();
		});

		btnPlusMaxInv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editInvMax.requestFocus();
				int maxInv = 0;
				if (editInvMax.getText() != null) {
					try {
						maxInv = Integer.parseInt(editInvMax.getText().toString());
					} catch (NumberFormatException e) {
					}
				}
				maxInv++;
				editInvMax.setText(String.valueOf(maxInv));
			}
		});

		editInvChanges.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The returned value is clamped to at least 1, or is -1 when the field cannot be
				// parsed. The field text itself is not changed.
				int changes = retrieveValueChangedPerWeekAndEnableBtn();

				// The focus check means only the field the user is typing in drives the other one.
				// A programmatic setText on the other field therefore does not echo back. Example:
				// typing 4 gives max 9.
				if (linkedState && editInvChanges.hasFocus()) {
					int max = 0;
					if (changes >= 0) {
						max = changes * 2 + 1;
					}
					editInvChanges.removeTextChangedListener(this);
					editInvMax.setText(
							(changes > 0) ? String.valueOf(max) : "");
					editInvChanges.addTextChangedListener(this);
				}

				// The grade spinner is usable only for increases.
				spinnerGrade.setEnabled(transactionType == 307);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editInvMax.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int max = retrieveValueMaxInvAndEnableBtn();
				// This is the reverse of the linked rule. A max of 8 gives 4 changes, 7 gives 3,
				// and 1 or 2 give 1. Because max is already clamped to 3 in linked mode, the 0 and
				// 1–2 branches only matter for direct input.
				if (linkedState && editInvMax.hasFocus()) {
					int changes = 0;
					if (max == 0) {
						changes = 0;
					} else if (max <= 2) {
						changes = 1;
					} else if (max % 2 == 0) {
						changes = max / 2;
					} else {
						changes = (max - 1) / 2;
					}
					editInvMax.removeTextChangedListener(this);
					editInvChanges.setText((max > 0) ? String.valueOf(changes) : "");
					editInvMax.addTextChangedListener(this);
				}
				// Comparing with the displayed current max picks the transaction type, for example
				// a current max of 7 and a new max of 9 gives 307. The reason and grade spinners
				// are then reloaded for that type.
				if (max > 0) {
					String inventory = txtMaxCurrent.getText().toString();
					long currentMax = Long.parseLong(inventory);
					// 307 = increase inventory, 306 = decrease inventory
					transactionType = max > currentMax ? 307 : 306;
					fillSpinnerWithData(transactionType);
					editRemark.setEnabled(transactionType == 307);
					// Switching to a decrease clears and disables the remark, so no remark is
					// saved for a decrease.
					editRemark.setText(transactionType == 307 ? editRemark.getText() : "");
				} else {
					// When the max is empty or unparsable, the reason spinner is emptied.
					// isObjectValid then rejects saving.
					spinnerReason.setAdapter(null);
				}
				spinnerGrade.setEnabled(transactionType == 307);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		btnIncreaseInvLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlinking clears the future values and re-evaluates the minus buttons. The max
				// minus button then only needs a value above 1 instead of above 3.
				if (linkedState) {
					linkedState = false;
					futureChangesWeek = -1;
					futureMaxInv = -1;
					retrieveValueChangedPerWeekAndEnableBtn();
					retrieveValueMaxInvAndEnableBtn();
				} else {
					linkedState = true;
					if (editInvMax.getText() != null) {
						try {
							futureMaxInv = Integer.parseInt(editInvMax.getText().toString());
						} catch (NumberFormatException e) {
							futureMaxInv = -1;
						}
					}
					if (editInvChanges.getText() != null) {
						try {
							futureChangesWeek = Integer.parseInt(editInvChanges.getText().toString());
						} catch (NumberFormatException e) {
							futureChangesWeek = -1;
						}
					}
					// When linking, a parsable changes value takes priority and derives the max,
					// for example 4 changes give a max of 9. The max only drives the changes value
					// when changes cannot be parsed.
					if (futureChangesWeek >= 0) {
						futureMaxInv = futureChangesWeek * 2 + 1;
						editInvMax.setText(String.valueOf(futureMaxInv));
					} else if (futureMaxInv >= 0) {
						futureChangesWeek = 0;

						if (futureMaxInv == 0) {
							futureChangesWeek = 0;
						} else if (futureMaxInv <= 2) {
							futureChangesWeek = 1;
						} else if (futureMaxInv % 2 == 0) {
							futureChangesWeek = futureMaxInv / 2;
						} else {
							futureChangesWeek = (futureMaxInv - 1) / 2;
						}
						editInvChanges.setText(String.valueOf(futureChangesWeek));
					}
				}

				btnIncreaseInvLink.setImageResource(linkedState ? R.drawable.link256 : R.drawable.unlink256);
			}
		});
	}

	private int retrieveValueChangedPerWeekAndEnableBtn() {
		// The value -1 means unparsable. Any parsed value of 1 or less, other than -1, is clamped
		// to 1.
		int changesPerWeek = -1;
		try {
			changesPerWeek = Integer.parseInt(editInvChanges.getText().toString());
		} catch (NumberFormatException e) {
		}

		if (changesPerWeek <= 1 && changesPerWeek != -1) {
			changesPerWeek = 1;
		}

		btnMinusChanges.setEnabled(changesPerWeek > 1 ? true : false);
		return changesPerWeek;
	}

	private int retrieveValueMaxInvAndEnableBtn() {
		int max = -1;
		try {
			max = Integer.parseInt(editInvMax.getText().toString());
		} catch (NumberFormatException e) {
		}

		// In linked mode any parsed max of 3 or less is treated as 3. The minus button is enabled
		// only above the floor, which is 3 when linked and 1 otherwise.
		if (linkedState && (max <= 3 && max != -1)) {
			max = 3;
		}

		if (linkedState) {
			btnMinusMaxInv.setEnabled(max > 3 ? true : false);
		} else {
			btnMinusMaxInv.setEnabled(max > 1 ? true : false);
		}
		return max;
	}

	private void createIncrDecrTransaction() {
		try {
			// All reads and writes run in one ORMLite database transaction, so a thrown exception
			// rolls back both the new transaction row and the inventory update. The exception is
			// only logged, and onOkReasonCodeDialog still navigates afterwards.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							if (currentWearer != null && currentWearerInventory != null) {
								CustomerProductDTO customerProduct = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(RouteAssistantApp.getCurrentCustomerID(), currentWearerInventory);
								
								TransactionDTO transaction = new TransactionDTO();
								
								boolean isMBYO = DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(currentWearerInventory.getCustomerID(), currentWearerInventory.getProductDTO().getId());
								
								RouteDTO origRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
								transaction.setRouteDto(origRoute);
								// The stored route and stop IDs are the original IDs of the
								// current records. No stop is attached in off-cycle mode.
								transaction.setRouteID(origRoute.getOriginalRouteID());
								if (!RouteAssistantApp.isOffCycleMode()) {
									transaction.setStopDto(currentStop);
									transaction.setStopID(currentStop.getOriginal_id());
								}
								transaction.setCustomerID(currentCustomer.getId());
								transaction.setType(transactionType);
								transaction.setStatus(1);
								transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
								transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
								transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
								
								transaction.setWearerDto(currentWearer);
								transaction.setWearerID(currentWearer.getWearerID());
								transaction.setWearerInvDto(currentWearerInventory);
								transaction.setWearerInvID(currentWearerInventory.getWearerInventoryID());
								transaction.setReasonCodeDTO(reasonCode);
								transaction.setString7(editRemark.getText().toString());
								
								// long1 and long2 hold the new max and changes, and long3 to long5
								// hold product, size and finishing method IDs. long6 and long7
								// hold the old max and changes, captured here before setMaxInv and
								// setChangesPerWeek overwrite them below.
								transaction.setLong1((long)futureMaxInv);
								transaction.setLong2((long)futureChangesWeek);
								transaction.setLong3(currentWearerInventory.getProductDTO().getId());
								transaction.setLong4(currentWearerInventory.getSizeDTO().getId());
								transaction.setLong5(currentWearerInventory.getFinishingMethodDTO().getID());
								transaction.setLong6((long)currentWearerInventory.getMaxInv());
								transaction.setLong7((long)currentWearerInventory.getChangesPerWeek());

								// For MBYO products the quantity to be returned and the loss status are stored as 0.
								transaction.setLong9((hasMerchandiseBuyoutCharge && isMBYO) ? 0L : Long.valueOf(currentWearerInventory.getQtyToBeReturned()));
								transaction.setLong10((!(hasMerchandiseBuyoutCharge && isMBYO)) ? Long.valueOf(currentWearerInventory.getLossStatus()) : 0L);
								
								// A grade is recorded only for an increase where the user picked a
								// real GradeDTO that differs from the default. That grade also
								// becomes the inventory's special grade, so
								// determineAndSelectDefaultGrade uses it as the default next time.
								if (!isDecreasedInventory && spinnerGrade.getSelectedItem() instanceof GradeDTO && selectedGrade.getId() != defaultGrade.getId()) {
									transaction.setDouble3((double) selectedGrade.getId());
									
									// Store the selected grade as the special grade of the inventory
									currentWearerInventory.setSpecialGrade(selectedGrade);
									
								}
								
								// A missing customer product or rent price is stored as 0.
								transaction.setDouble1((customerProduct == null || customerProduct.getRentPrice()==null) ? 0d : customerProduct.getRentPrice().doubleValue());
								DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
								// The transaction row must be created before it is linked to the
								// inventory.
								currentWearerInventory.setTransaction(transaction);
								currentWearerInventory.setMaxInv(futureMaxInv);
								currentWearerInventory.setChangesPerWeek(futureChangesWeek);
								if (isDecreasedInventory) {
									if (hasMerchandiseBuyoutCharge && isMBYO) {
										currentWearerInventory.setQtyToBeReturned(0);
										currentWearerInventory.setLossStatus(0);
									} else {
										// For non-MBYO decreases, the quantity to return is the
										// base from getQtyToUse minus the new max, for example
										// circ inv 10 and new max 7 give 3. Loss statuses 2 and 3
										// are kept, and any other status becomes 1.
										currentWearerInventory.setQtyToBeReturned(getQtyToUse(transaction)
												- currentWearerInventory.getMaxInv());
										if (currentWearerInventory.getLossStatus() != 2
												&& currentWearerInventory.getLossStatus() != 3) {
											currentWearerInventory.setLossStatus(1);
										}
									}
								}
								DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);
								// The refresh reloads the inventory row from the database after
								// the update.
								DatabaseHelper.getInstance().getWearerInventoryDBMgr().refresh(currentWearerInventory);
							}
							return null;
						}

					});
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	private int getQtyToUse(TransactionDTO transaction) {
		// When this configuration value is 0, the current circulating inventory is the base.
		// Otherwise the base is the previous max stored in long6 of the transaction.
		if (RouteAssistantApp.getIntegerConfigurationValue("MAKECIRC=MAXONCHANGEMAX") == 0)
			return currentWearerInventory.getCircInv();

		return transaction.getLong6().intValue();
	}

	private void createModifyWearerInventoryTransaction() {
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {

						// Nothing is written unless an emblem template with an id other than -1
						// has been chosen.
						if (selectedEmbTempl != null && selectedEmbTempl.getId() != -1) {
							TransactionDTO transaction = setValuesOnModifyWITransaction();
							DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
							currentWearerInventory.setTransaction(transaction);

							DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);
						}
						return null;
					});
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	private TransactionDTO setValuesOnModifyWITransaction() {
		TransactionDTO transaction = new TransactionDTO();

		RouteDTO origRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		transaction.setRouteDto(origRoute);
		transaction.setRouteID(origRoute.getOriginalRouteID());
		if (!RouteAssistantApp.isOffCycleMode()) {
			transaction.setStopDto(currentStop);
			transaction.setStopID(currentStop.getOriginal_id());
		}
		transaction.setCustomerID(currentCustomer.getId());
		// Route, stop, customer, device, user and wearer fields are filled the same way as in
		// createIncrDecrTransaction.
		transaction.setType(314);
		transaction.setStatus(1);
		transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());

		transaction.setWearerDto(currentWearer);
		transaction.setWearerID(currentWearer.getWearerID());
		transaction.setWearerInvDto(currentWearerInventory);
		transaction.setWearerInvID(currentWearerInventory.getWearerInventoryID());

		// long1 is the new template ID, and long2 is the previous one, or -1 when the inventory
		// has none. long3 to long5 are always -1.
		transaction.setLong1(selectedEmbTempl.getId());
		transaction.setLong2(
				currentWearerInventory.getEmblemTemplateDTO() != null ? currentWearerInventory.getEmblemTemplateDTO()
						.getId() : -1L);
		transaction.setLong3(-1L);
		transaction.setLong4(-1L);
		transaction.setLong5(-1L);

		return transaction;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Checks that all required fields are filled and a reason code is selected.
	 * 
	 * @return true if all mandatory fields are filled, false otherwise
	 */
	public boolean isObjectValid() {
		// Mandatory Fields
		if (!Utils.areAllRequiredFieldsFilled(requiredFields)) {
			return false;
		}
		// Only a ReasonCodeDTO counts as a selection. The placeholder string and an empty adapter
		// both fail this check.
		if (spinnerReason != null && !(spinnerReason.getSelectedItem() instanceof ReasonCodeDTO)) {
			CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgReasonCode));
			return false;
		}
		return true;
	}


	@Override
	public void onOkReasonCodeDialog(ReasonCodeDTO returnReason, boolean isReturnReasonCancel) {
		// The emblem modify transaction is written only when the version check passes, and always
		// before the increase/decrease transaction.
		if(Utils.isABSSoluteVersionGreaterThan(90403)){
		createModifyWearerInventoryTransaction();
		}
		createIncrDecrTransaction();

		// When the cancel flag is set, transaction type 804 is set on the app and the scanning
		// screen opens for this wearer inventory. Otherwise the user returns to the wearer product
		// screen.
		if (isReturnReasonCancel) {
			RouteAssistantApp.setCurrentTransactionType(804);
			Intent intent = new Intent(getApplicationContext(), ScanReturnedItemsActivity.class);
			intent.putExtra("backToWearerActivity", true);
			intent.putExtra("scanReturnedItems", true);
			intent.putExtra("wearerInventoryForSmartBarcode", currentWearerInventory.getWearerInventoryID());
			startActivity(intent);

		} else {
			onNoReasonCodeDialog();
		}
	}

	@Override
	public void onNoReasonCodeDialog() {
		Intent intentBack = new Intent(getApplicationContext(), ViewWearerProductActivity.class);

		// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
		// ViewWearerProductActivity, including this one, from the back stack.
		intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentBack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intentBack);
	}

	/**
	 * Shows the MerchandiseBuyoutCharge dialog.
	 * 
	 */
	public void showMerchaniseBuyoutChargeDialog() {
		FragmentManager manager = getFragmentManager();
		MerchandiseBuyoutChargeDialog dialog = new MerchandiseBuyoutChargeDialog();

		Bundle args = new Bundle();
		// The dialog is shown only for decreases, so the title and message are always the decrease
		// texts. The title also serves as the fragment tag.
		args.putString("PARAM_TITLE", getResources().getString(R.string.titleDecreaseInventory));
		args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgDecreaseInventory)
				+ " " + currentWearer.getFullName());
		dialog.setArguments(args);
		dialog.show(manager, args.getString("PARAM_TITLE"));
	}

	/**
	 * Shows the dialog.
	 * 
	 */
	public void showQuestionReasonCodeDialog() {
		FragmentManager manager = getFragmentManager();
		QuestionReasonCodeDialog dialog = new QuestionReasonCodeDialog();
		dialog.setComesFromExchOrIncrActivity(true);
		dialog.setBtnYesScanNowMessage(getResources().getString(R.string.btnYesScanNowMessage));
		dialog.setBtnYesScanLaterMessage(getResources().getString(R.string.btnYesScanLaterMessage));
		dialog.setBtnNoMessage(getResources().getString(R.string.msgNo));
		// Scan now is offered only for decreases outside off-cycle mode.
		dialog.setShowBtnYesScanNow(!RouteAssistantApp.isOffCycleMode() && isDecreasedInventory);
		Bundle args = new Bundle();
		args.putString("PARAM_TITLE", isDecreasedInventory ? getResources().getString(
				R.string.titleDecreaseInventory) : getResources().getString(R.string.titleIncreaseInventory));
		args.putString("PARAM_MESSAGE", (isDecreasedInventory ? getResources().getString(
				R.string.msgDecreaseInventory) : getResources().getString(R.string.msgIncreaseInventory))
				+ " " + currentWearer.getFullName());
		dialog.setArguments(args);
		dialog.show(manager, args.getString("PARAM_TITLE"));
	}

	/**
	 * determine default grade for wearer inventory.
	 * 
	 */
	public void determineAndSelectDefaultGrade() {
		// An existing special grade on the inventory overrides the computed default.
		if (currentWearerInventory.getSpecialGrade() != null) {
			defaultGrade = currentWearerInventory.getSpecialGrade();
		} else {
			defaultGrade = DatabaseHelper.getInstance().getGradeDBManager()
					.determineDefaultGrade(currentCustomer, reasonCode, wearerFunctionDTO, currentWearerInventory);
		}
		// With no grades defined there is no adapterGrade, and the spinner keeps its placeholder.
		// selectedGrade is reset to the default either way.
		if (adapterGrade != null) {
			spinnerGrade.setSelection(adapterGrade.getPosition(defaultGrade));
		}
		selectedGrade = defaultGrade;

		// With the AUSCUSTOM module the grade is fixed to the default, and the spinner is disabled
		// and drawn without its background.
		if (RouteAssistantApp.hasModule("AUSCUSTOM")) {
			spinnerGrade.setEnabled(false);
			spinnerGrade.setBackground(null);
		}
	}
	private void createRequiredFieldsMap() {
		this.requiredFields = new LinkedHashMap<EditText, String>();
		this.requiredFields.put(editInvChanges, getResources().getString(R.string.msgChgWeekFilled));
		this.requiredFields.put(editInvMax, getResources().getString(R.string.msgMaxInvFilled));
		
	}

	public void actionBtnMinusMaxInv() {
		// Decreasing max is refused while the wearer has outstanding work orders for the same
		// product, size and finishing method. This check applies only to the button, not to typing
		// in the field.
		final boolean activeWorkOrderLines = DatabaseHelper.getInstance().getWorkOrderLineDBManager()
				.hasOutstandingWorkOrders(
						currentWearerInventory.getWearerDTO().getId(),
						currentWearerInventory.getProductDTO().getId(),
						currentWearerInventory.getSizeDTO().getId(),
						currentWearerInventory.getFinishingMethodDTO().getID());
		if (activeWorkOrderLines) {
			CustomToast.showLong(getApplicationContext(),
					getString(R.string.msgMaxInventoryDecreaseNotAllowedWhenWorkordersInProgress));
		} else {
			editInvMax.requestFocus();
			editInvMax.setText(String.valueOf(Integer.parseInt(editInvMax.getText().toString()) - 1));
		}
	}
}
