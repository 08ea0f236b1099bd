/*
 * Shows one delivery or pick-up product of the current stop at a time, lets the user adjust its
 * delivered and picked-up quantities with text fields and plus/minus buttons, and stores them as
 * one transaction row per product. onCreate loads the stop, its product list, the delivery point
 * and the consumption point from the database, then initProduct fills the screen for the product
 * at the position passed in the intent. Moving with Previous or Next, or saving from the menu,
 * first writes the shown quantities through createOrUpdatePickUpDeliveryTrans, which reads the
 * fields via updateActualQty. On the last product or on save, checkIfAllProductsWereConfirmed
 * picks the next screen once every product of the stop has a transaction.
 */
package abs.ra.activity.delivery;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopActionsActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DeliveryPickUpDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.DeliveryProduct;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The position field and currentDeliveryPickUp must point at the same list element; initProduct
 * sets the product and every navigation path goes through it.
 */
public class EnterPickedUpDeliverQtyActivity extends Activity {

	private static final String		TAG	= EnterPickedUpDeliverQtyActivity.class.getName();

	// data components
	private List<DeliveryProduct>	deliveryPickUpProducts; //list with all products of the current stop
	/**
	 * Set only by initProduct; read when saving to find or create the transaction row keyed by
	 * this product's id.
	 */
	private DeliveryProduct			currentDeliveryPickUp; //current delivery/pick_up info
	private StopDTO					currentStop; //current stop
	private DeliveryPointDTO		currentDeliveryPoint; //current delivery point
	private ConsumptionPointDTO		currentLocation; //current department and dept location if applies
	/**
	 * Parsed field values, with -1 meaning the text did not parse; updateActualQty refreshes them
	 * just before each save, and the save writes -1 as null.
	 */
	private int						actualDeliveredQty, actualPickedUpQty;
	/**
	 * Index into deliveryPickUpProducts, starting from the intent's position extra (default 0);
	 * Previous and Next move it by one.
	 */
	private int						position;								//current position in product list

	// UI components
	private TextView				txtProdDescription, txtSizeDescription, txtProdCode, txtTube, txtTubeValue,
			txtDeliveryScheme, txtPlannedDeliveryQty, txtPlannedPickedUpQty;
	private EditText				editDeliveredQty, editPickedUpQty;
	private Button					btnMinusDeliveredQty, btnPlusDeliveredQty, btnMinusPickedUpQty,
			btnPlusPickedUpQty, btnPrevious, btnNext;
	private InputMethodManager		inputMethodManager;
	/**
	 * Holds the pick-up quantity widgets; initProduct hides it when the product has neither flag
	 * set, and its visibility then decides which field gets focus.
	 */
	private LinearLayout			pickUpLayout;
	private View					horizontalLine;

	/**
	 * Everything runs inside one try block, so a failed lookup, such as a position beyond the
	 * product list, is only logged and the screen stays as far as it got, possibly without
	 * listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_enter_picked_up_deliver_qty);

			// basic components
			txtProdDescription = (TextView) findViewById(R.id.txtProdDescription);
			txtSizeDescription = (TextView) findViewById(R.id.txtSizeDescription);
			txtProdCode = (TextView) findViewById(R.id.txtProdCode);
			txtTube = (TextView) findViewById(R.id.txtTube);
			txtTubeValue = (TextView) findViewById(R.id.txtTubeValue);
			txtDeliveryScheme = (TextView) findViewById(R.id.txtDeliveryScheme);
			txtPlannedDeliveryQty = (TextView) findViewById(R.id.txtPlannedDeliveryQty);

			// delivered quantity components
			btnMinusDeliveredQty = (Button) findViewById(R.id.btnMinusDeliveredQty);
			editDeliveredQty = (EditText) findViewById(R.id.editDeliveredQty);
			btnPlusDeliveredQty = (Button) findViewById(R.id.btnPlusDeliveredQty);

			// picked up quantity components
			txtPlannedPickedUpQty = (TextView) findViewById(R.id.txtPlannedPickedUpQty);
			btnMinusPickedUpQty = (Button) findViewById(R.id.btnMinusPickedUpQty);
			editPickedUpQty = (EditText) findViewById(R.id.editPickedUpQty);
			btnPlusPickedUpQty = (Button) findViewById(R.id.btnPlusPickedUpQty);

			// previous and next buttons
			btnPrevious = (Button) findViewById(R.id.btnPrevious);
			btnNext = (Button) findViewById(R.id.btnNext);

			horizontalLine = findViewById(R.id.dividerDeliveryPickedUp);
			pickUpLayout = (LinearLayout) findViewById(R.id.layoutPickedUpQty);

			// keyboard
			inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			// get current position in product list
			position = getIntent().getIntExtra("position", 0);

			// The stop, delivery point and consumption point come from ids held by
			// RouteAssistantApp, while the product list is looked up by the stop's original id
			// rather than its local id.
			currentStop = DatabaseHelper.getInstance().getStopDbMgr()
					.queryForId(RouteAssistantApp.getCurrentStopID());
			deliveryPickUpProducts = DatabaseHelper.getInstance().getDeliveryPickUpDBManager()
					.getDeliveryPickProducts(currentStop.getOriginal_id());
			currentDeliveryPoint = DatabaseHelper.getInstance().getDeliveryPointDBManager()
					.queryForId(RouteAssistantApp.getCurrentDeliveryPointID());
			currentLocation = DatabaseHelper.getInstance().getConsumptionPointDBManager()
					.queryForId(RouteAssistantApp.getCurrentConsumptionPointID());

			// get currentDeliveryPickUp based on position value
			currentDeliveryPickUp = deliveryPickUpProducts.get(position);

			// initProduct must run before enableDisableButtons, because the latter reads the
			// product's type and the quantity texts that initProduct writes.
			initProduct(currentDeliveryPickUp);

			addButtonsListeners();
			enableDisableButtons();

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_enter_delivery_pickup_qty, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The current product is saved first so the confirmation check sees its transaction;
		// finish then closes this screen whether or not the check already started another
		// activity.
		if (id == R.id.action_save) {
			// save current information and finish activity

			createOrUpdatePickUpDeliveryTrans();
			checkIfAllProductsWereConfirmed("save");
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Wires the steppers, the text watchers that keep their enabled state inside 0..9999, and the
	 * navigation buttons; it is called once from onCreate, since each further call would add
	 * another watcher to the same fields.
	 */
	public void addButtonsListeners() {
		btnMinusDeliveredQty.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The text watcher disables this button whenever the text is empty, not a number
				// or 0, so a press normally lowers a positive value by one, for example 3 to 2.
				// Focus moves first so selection and keyboard follow the field.
				editDeliveredQty.requestFocus();
				editDeliveredQty.setText(String.valueOf(Integer.parseInt(editDeliveredQty.getText()
						.toString()) - 1));
			}
		});

		btnPlusDeliveredQty.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				editDeliveredQty.requestFocus();

				// Empty or non-numeric text counts as 0 here, so the first press on an empty field
				// gives 1.
				Editable text = editDeliveredQty.getText();
				int value = 0;

				if (text != null) {
					try {
						value = Integer.parseInt(editDeliveredQty.getText().toString());
					} catch (NumberFormatException e) {
						value = 0;
					}
				}

				value++;
				editDeliveredQty.setText(String.valueOf(value));
			}
		});

		btnMinusPickedUpQty.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Same stepping as the delivered minus button, applied to the picked-up field.
				editPickedUpQty.requestFocus();
				editPickedUpQty.setText(String.valueOf(Integer.parseInt(editPickedUpQty.getText()
						.toString()) - 1));
			}
		});

		btnPlusPickedUpQty.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				editPickedUpQty.requestFocus();

				// Same fallback as the delivered plus button: unparsable text starts from 0.
				Editable text = editPickedUpQty.getText();
				int value = 0;

				if (text != null) {
					try {
						value = Integer.parseInt(editPickedUpQty.getText().toString());
					} catch (NumberFormatException e) {
						value = 0;
					}
				}

				value++;
				editPickedUpQty.setText(String.valueOf(value));
			}
		});

		editDeliveredQty.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// empty or invalid text counts as -1
				int intValue = -1;

				try {
					intValue = Integer.parseInt(editDeliveredQty.getText().toString());
				} catch (NumberFormatException e) {

				}

				// Minus is enabled only above 0 and plus only below 9999, so stepping keeps the
				// value in 0..9999, while typed text can still go beyond it. Example: 9999
				// disables plus, 0 disables minus, and empty text (-1) disables minus but leaves
				// plus enabled.
				btnMinusDeliveredQty.setEnabled(intValue > 0 ? true : false);
				btnPlusDeliveredQty.setEnabled(intValue < 9999 ? true : false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		editPickedUpQty.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// empty or invalid text counts as -1
				int intValue = -1;

				try {
					intValue = Integer.parseInt(editPickedUpQty.getText().toString());
				} catch (NumberFormatException e) {

				}

				// Same 0..9999 bounds for the picked-up field's buttons.
				btnMinusPickedUpQty.setEnabled(intValue > 0 ? true : false);
				btnPlusPickedUpQty.setEnabled(intValue < 9999 ? true : false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		btnPrevious.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectPrevious();

			}
		});

		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// On the last product Next acts as Done: it saves, runs the confirmation routing
				// with the done action and closes; otherwise it moves on by one. Example: with 5
				// products, position 4 takes the first branch.
				if (position >= deliveryPickUpProducts.size() - 1) {
					createOrUpdatePickUpDeliveryTrans();
					checkIfAllProductsWereConfirmed("done");
					finish();
				} else {
					selectNext();
				}
			}
		});

	}

	private void createOrUpdatePickUpDeliveryTrans() {
		try {
			// Reading the fields and writing the row run inside one ORMLite database transaction,
			// so the lookup and createOrUpdate are applied together; any exception is only logged
			// and the user is not told.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							// A row is written only when at least one field holds a number, so
							// leaving both fields empty creates and changes nothing.
							updateActualQty();
							if (currentDeliveryPickUp != null) {
								if (actualPickedUpQty != -1 || actualDeliveredQty != -1) {

									// An existing transaction for this stop's local id and product
									// id is reused, so moving back and forth keeps updating the
									// same row for a product instead of adding new ones.
									TransactionDTO deliveryPickupTransForProduct = DatabaseHelper
											.getInstance()
											.getTransactionDBManager()
											.getDeliveryPickupTransForProduct(currentStop.getId(),
													currentDeliveryPickUp.getId());

									if (deliveryPickupTransForProduct == null) {
										deliveryPickupTransForProduct = new TransactionDTO();
									}

									// Both the DTO references and the original ids of route and
									// stop are stored; the creation timestamp and user are set
									// again on every save, not only the first.
									RouteDTO route = DatabaseHelper.getInstance().getRouteDbMgr()
											.queryForId(RouteAssistantApp.getCurrentRouteID());

									deliveryPickupTransForProduct.setRouteDto(route);
									deliveryPickupTransForProduct.setRouteID(route
											.getOriginalRouteID());
									deliveryPickupTransForProduct.setStopDto(currentStop);
									deliveryPickupTransForProduct.setStopID(currentStop
											.getOriginal_id());
									// Type 400 and status 1 are the same for every row this screen
									// writes.
									deliveryPickupTransForProduct
											.setType(400);
									deliveryPickupTransForProduct
											.setStatus(1);
									deliveryPickupTransForProduct.setMobileDeviceData(new MobileDeviceDataDTO(
											RouteAssistantApp.getCurrentMobileDeviceID()));
									deliveryPickupTransForProduct
											.setCreationTimestamp(ABSDateUtils
													.getLocalDateTimeLong());
									deliveryPickupTransForProduct
											.setSystemUserID(RouteAssistantApp
													.getCurrentSystemUserID());

									// The generic long columns carry the product id, its
									// deliver/pick-up type and source id, then delivered quantity
									// in long4, picked-up quantity in long5 and delivery scheme id
									// in long6; initProduct reads long4 and long5 back to refill
									// the fields.
									deliveryPickupTransForProduct.setLong1(currentDeliveryPickUp
											.getId());
									deliveryPickupTransForProduct.setLong2(currentDeliveryPickUp
											.getDeliverPickUpType());
									deliveryPickupTransForProduct.setLong3(currentDeliveryPickUp
											.getSourceID());

									// A -1 quantity becomes null, so the row tells an empty field
									// apart from an entered 0; e.g. delivered 3 with an empty
									// pick-up field stores long4=3 and long5=null.
									if (actualDeliveredQty > -1) {
										deliveryPickupTransForProduct
												.setLong4((long) actualDeliveredQty);
									} else {
										deliveryPickupTransForProduct.setLong4(null);
									}
									if (actualPickedUpQty > -1) {
										deliveryPickupTransForProduct
												.setLong5((long) actualPickedUpQty);
									} else {
										deliveryPickupTransForProduct.setLong5(null);
									}

									// The delivery scheme id comes from the DeliveryPickUpDTO row
									// with the product's id, not from the DeliveryProduct itself.
									DeliveryPickUpDTO deliveryPickupDto = (DeliveryPickUpDTO) DatabaseHelper
											.getInstance()
											.getDeliveryPickUpDBManager()
											.queryForId(currentDeliveryPickUp.getId());

									deliveryPickupTransForProduct.setLong6(deliveryPickupDto
											.getDeliverySchemeId());

									DatabaseHelper.getInstance().getTransactionDBManager()
											.createOrUpdate(deliveryPickupTransForProduct);
								}
							}
							return null;
						}
					});

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
	}

	/**
	 * Sets the navigation buttons for the current position and the steppers for the current
	 * product; run after initProduct so the texts it parses belong to the shown product. Example:
	 * with 3 products, position 0 disables Previous and position 2 labels Next as Done.
	 */
	private void enableDisableButtons() {

		if (position == 0) {
			btnPrevious.setEnabled(false);
		} else {
			btnPrevious.setEnabled(true);
		}

		if (position == deliveryPickUpProducts.size() - 1) {
			btnNext.setText(getResources().getString(R.string.lblDone));
		} else {
			btnNext.setText(getResources().getString(R.string.btnNext));
		}

		// delivered
		if (currentDeliveryPickUp.getDeliverPickUpType() == 1) { // delivery
			// For a delivery product the delivered steppers follow the field text; when the text
			// is empty only minus is disabled and plus keeps its previous state.
			if (editDeliveredQty.getText() == null || "".equals(editDeliveredQty.getText().toString())) {
				btnMinusDeliveredQty.setEnabled(false);
			} else {
				btnMinusDeliveredQty.setEnabled(Long.parseLong(editDeliveredQty.getText().toString()) > 0 ? true
						: false);
				btnPlusDeliveredQty.setEnabled(Long.parseLong(editDeliveredQty.getText().toString()) < 9999 ? true
						: false);
			}
		} else { //pick up

			// For any other type the delivered field and its buttons are disabled, and when the
			// pick-up section is on screen the keyboard is raised for the picked-up field.
			editDeliveredQty.setEnabled(false);
			btnMinusDeliveredQty.setEnabled(false);
			btnPlusDeliveredQty.setEnabled(false);

			if (pickUpLayout.isShown()) {
				// showKeyboard
				editPickedUpQty.requestFocus();
				editPickedUpQty.selectAll();
				inputMethodManager.showSoftInput(editPickedUpQty, InputMethodManager.SHOW_IMPLICIT);
			}
		}

		// picked up
		if (editPickedUpQty.getText() == null || "".equals(editPickedUpQty.getText().toString())) {
			// The picked-up buttons get the same bounds as the text watcher: minus above 0, plus
			// below 9999.
			btnMinusPickedUpQty.setEnabled(false);
		} else {
			btnMinusPickedUpQty.setEnabled(Long.parseLong(editPickedUpQty.getText().toString()) > 0 ? true
					: false);
			btnPlusPickedUpQty.setEnabled(Long.parseLong(editPickedUpQty.getText().toString()) < 9999 ? true
					: false);
		}

	}

	private void selectNext() {
		// Saves the shown product before moving, so edits are kept when navigating. There is no
		// upper bound check here; the Next listener only calls this when position is below the
		// last index.
		createOrUpdatePickUpDeliveryTrans();

		position++;
		initProduct(deliveryPickUpProducts.get(position));
		enableDisableButtons();
	}

	private void selectPrevious() {
		// Also saves first; at position 0 the position stays 0 and the same product is reloaded,
		// though btnPrevious is disabled there.
		createOrUpdatePickUpDeliveryTrans();

		if (position > 0) {
			position--;
		}
		initProduct(deliveryPickUpProducts.get(position));
		enableDisableButtons();

	}

	private void initProduct(DeliveryProduct deliveryPickUp) {
		// Makes the given product current and refills every widget from it, preferring a stored
		// transaction over planned quantities. If the stop, delivery point, consumption point or
		// product is null it returns after setting only currentDeliveryPickUp, so the previous
		// product's values stay on screen.
		currentDeliveryPickUp = deliveryPickUp;
		if (currentStop == null || currentDeliveryPoint == null || currentLocation == null
				|| currentDeliveryPickUp == null) {
			return;
		}

		txtProdDescription.setText(currentDeliveryPickUp.getProductDescription());

		// A size description of only - or . is shown as blank.
		if ("-".equals(currentDeliveryPickUp.getSizeDescription())
				|| ".".equals(currentDeliveryPickUp.getSizeDescription())) {
			txtSizeDescription.setText("");
		} else {
			txtSizeDescription.setText(currentDeliveryPickUp.getSizeDescription());
		}
		txtProdCode.setText(currentDeliveryPickUp.getProductCode());

		// The tube row is shown only when the laundry code equals BDE, ignoring case.
		if (!"BDE".equalsIgnoreCase(RouteAssistantApp.getLaundryCode())) {
			txtTube.setVisibility(View.GONE);
			txtTubeValue.setVisibility(View.GONE);
		} else {
			txtTube.setVisibility(View.VISIBLE);
			txtTubeValue.setVisibility(View.VISIBLE);
			txtTubeValue.setText(String.valueOf(currentDeliveryPickUp.getTube()));
		}
		txtDeliveryScheme.setText(String.valueOf(currentDeliveryPickUp.getDeliverySchemeCode()));

		txtPlannedDeliveryQty.setText(String.valueOf(currentDeliveryPickUp.getToDeliverQty()));

		// Looked up once and used for both fields: a stored transaction wins over planned
		// quantities, and a stored null shows an empty field.
		TransactionDTO deliveryPickupTransForProduct = DatabaseHelper.getInstance()
				.getTransactionDBManager()
				.getDeliveryPickupTransForProduct(currentStop.getId(), currentDeliveryPickUp.getId());

		// get configuration for (DELIVERED QUANTITY); hidden when not configured
		ConfigurationDTO config = RouteAssistantApp.getConfigurationObject("PDAEDITDELIVERQTY");
		boolean configEnabled = false;
		if (config != null) {
			// Boolean.valueOf gives true only for the text true in any letter case, so any other
			// value, like a missing entry, keeps the delivered quantity hidden.
			configEnabled = Boolean.valueOf(config.getPropertyValue());
		}

		// DELIVERED QUANTITY
		if (!configEnabled) {

			// hide components
			btnMinusDeliveredQty.setVisibility(View.GONE);
			btnPlusDeliveredQty.setVisibility(View.GONE);
			editDeliveredQty.setVisibility(View.GONE);

			// Clearing the hidden field makes updateActualQty read it as -1, so a hidden delivered
			// quantity is saved as null.
			editDeliveredQty.setText(null);

		} else {
			btnMinusDeliveredQty.setVisibility(View.VISIBLE);
			btnPlusDeliveredQty.setVisibility(View.VISIBLE);
			editDeliveredQty.setVisibility(View.VISIBLE);
			editDeliveredQty.setEnabled(true);

			if (deliveryPickupTransForProduct != null) {
				if (deliveryPickupTransForProduct.getLong4() != null) {
					editDeliveredQty.setText(String.valueOf(deliveryPickupTransForProduct.getLong4()));
				} else {
					editDeliveredQty.setText("");
				}

			} else {
				// Without a transaction the planned delivery quantity is prefilled, so saving it
				// unchanged records the planned amount.
				editDeliveredQty.setText(String.valueOf(deliveryPickUp.getToDeliverQty()));
			}

		}

		// Both are made visible first, because an earlier product may have hidden them; only the
		// branch for neither flag hides them again.
		horizontalLine.setVisibility(View.VISIBLE);
		pickUpLayout.setVisibility(View.VISIBLE);
		editPickedUpQty.setVisibility(View.VISIBLE);
		btnPlusPickedUpQty.setVisibility(View.VISIBLE);
		btnMinusPickedUpQty.setVisibility(View.VISIBLE);

		// PICK UP QUANTITY

		if (currentDeliveryPickUp.isStraightEvenReturnYN()
				&& currentDeliveryPickUp.isEnterPickYN()) { // straightEven and enterPick
			// are both true

			// show components
			txtPlannedPickedUpQty.setVisibility(View.VISIBLE);

			// With both flags set, the planned pick-up quantity is shown and, when there is no
			// transaction yet, also prefilled as the entered value.
			txtPlannedPickedUpQty.setText(String.valueOf(deliveryPickUp.getToPickUpQty()));

			if (deliveryPickupTransForProduct != null) {
				if (deliveryPickupTransForProduct.getLong5() != null) {
					editPickedUpQty.setText(String.valueOf(deliveryPickupTransForProduct.getLong5()));
				} else {
					editPickedUpQty.setText("");
				}

			} else { // transaction not created yet
				editPickedUpQty.setText(String.valueOf(deliveryPickUp.getToPickUpQty()));
			}

		} else if (!currentDeliveryPickUp.isStraightEvenReturnYN()
				&& currentDeliveryPickUp.isEnterPickYN()) { // straightEven is false but
			// enterPick is true
			// hide planned pick up quantity
			txtPlannedPickedUpQty.setVisibility(View.INVISIBLE);

			// Without even return the planned pick-up quantity is hidden and, with no transaction
			// yet, the field starts empty, so the user types the value.
			if (deliveryPickupTransForProduct != null) {
				if (deliveryPickupTransForProduct.getLong5() != null) {
					editPickedUpQty.setText(String.valueOf(deliveryPickupTransForProduct.getLong5()));
				} else {
					editPickedUpQty.setText("");
				}

			} else { // transaction not created yet
				editPickedUpQty.setText("");
			}

		} else if (!currentDeliveryPickUp.isStraightEvenReturnYN()
				&& !currentDeliveryPickUp.isEnterPickYN()) { // straightEven and enterPick are false
			// With neither flag the whole pick-up section is hidden and the field cleared, so the
			// picked-up quantity saves as null.
			pickUpLayout.setVisibility(View.GONE);
			horizontalLine.setVisibility(View.GONE);

			editPickedUpQty.setText(null);
		} else { // straightEven is true but enterPick is false
			// show planned pick up quantity
			// hide components
			txtPlannedPickedUpQty.setVisibility(View.VISIBLE);

			// Even return without enter pick shows the planned quantity and hides the field and
			// its buttons.
			txtPlannedPickedUpQty.setText(String.valueOf(deliveryPickUp.getToPickUpQty()));

			editPickedUpQty.setVisibility(View.GONE);
			btnPlusPickedUpQty.setVisibility(View.GONE);
			btnMinusPickedUpQty.setVisibility(View.GONE);
			editPickedUpQty.setText(null);

		}

		// Focus and the soft keyboard go to the picked-up field when its section is visible,
		// otherwise to the delivered field, with the text selected so typing replaces it.
		if (pickUpLayout.getVisibility() == View.VISIBLE) {
			editPickedUpQty.requestFocus();
			editPickedUpQty.selectAll();
			inputMethodManager.showSoftInput(editPickedUpQty, InputMethodManager.SHOW_IMPLICIT);
		} else {
			editDeliveredQty.requestFocus();
			editDeliveredQty.selectAll();
			inputMethodManager.showSoftInput(editDeliveredQty, InputMethodManager.SHOW_IMPLICIT);
		}

	}

	/**
	 * Updates the actual picked up and delivered quantity
	 */
	private void updateActualQty() {
		// Each field gives its integer value, or -1 when the text does not parse, which covers
		// empty text; -1 is the marker the save step turns into null. Example: "12" gives 12, ""
		// gives -1.
		if (editDeliveredQty.getText() != null && !"".equals(editDeliveredQty)) {
			try {
				actualDeliveredQty = Integer.parseInt(editDeliveredQty.getText().toString());
			} catch (NumberFormatException e) {
				actualDeliveredQty = -1;
			}
		} else {
			actualDeliveredQty = -1;
		}

		if (editPickedUpQty.getText() != null && !"".equals(editPickedUpQty)) {
			try {
				actualPickedUpQty = Integer.parseInt(editPickedUpQty.getText().toString());
			} catch (NumberFormatException e) {
				actualPickedUpQty = -1;
			}
		} else {
			actualPickedUpQty = -1;
		}
	}

	/**
	 * @return - the products of the current stop that have no transaction yet
	 */
	private List<DeliveryProduct> getProductsWithoutTransaction() {

		// Reads the product list from the database again instead of using deliveryPickUpProducts,
		// so it reflects the stored state when called rather than the list loaded in onCreate.
		List<DeliveryProduct> deliveryPickProducts = DatabaseHelper.getInstance()
				.getDeliveryPickUpDBManager().getDeliveryPickProducts(currentStop.getOriginal_id());

		List<DeliveryProduct> productsWithoutTrans = new ArrayList<DeliveryProduct>();

		for (DeliveryProduct deliveryProduct : deliveryPickProducts) {
			// A product counts as unconfirmed while its transaction id is null.
			if (deliveryProduct.getTransactionID() == null) {
				productsWithoutTrans.add(deliveryProduct);
			}
		}

		return productsWithoutTrans;
	}

	/**
	 * @return - true if, after confirming one product quantity, there are still products to be
	 * confirmed
	 */
	private boolean existsProductsNotConfirmed() {

		List<DeliveryProduct> productsWithoutTransaction = getProductsWithoutTransaction();
		return (productsWithoutTransaction != null && productsWithoutTransaction.size() > 0) ? true
				: false;
	}

	private boolean hasConsPointsNotDone() {
		// Covers the consumption points of this stop and the current delivery point; it returns
		// true at the first entry whose status is not 2, and false for an empty list.
		List<ConsumptionPointDTO> departmentConsPointAndStatus = DatabaseHelper.getInstance()
				.getDeliveryPickUpDBManager()
				.getDepartmentConsPointAndStatus(currentStop.getOriginal_id(),
						RouteAssistantApp.getCurrentDeliveryPointID());
		for (ConsumptionPointDTO consumptionPointDTO : departmentConsPointAndStatus) {
			// status 2 means done
			if (consumptionPointDTO.getStatus() != 2) {
				return true;
			}
		}
		return false;
	}

	private boolean hasDeliveryPointsNotDone() {
		// Same check over all delivery points of the stop.
		List<DeliveryPointDTO> deliveryPointsAndStatus = DatabaseHelper.getInstance()
				.getDeliveryPickUpDBManager().getDeliveryPointsAndStatus(currentStop.getOriginal_id());
		for (DeliveryPointDTO deliveryPointDTO : deliveryPointsAndStatus) {
			// status 2 means done
			if (deliveryPointDTO.getStatus() != 2) {
				return true;
			}
		}
		return false;
	}

	private void checkIfAllProductsWereConfirmed(String action) {

		// Routes onward only when every product of the stop has a transaction; otherwise nothing
		// happens here and the caller just finishes. The done action also requires Next to show
		// the Done label; save needs nothing more.
		long countOfDeliveryPoints = DatabaseHelper.getInstance().getDeliveryPickUpDBManager()
				.countOfDeliveryPoints(currentStop.getOriginal_id());
		long countOfConsumptionPoints = DatabaseHelper.getInstance().getDeliveryPickUpDBManager()
				.countOfConsumptionPoints(currentStop.getOriginal_id(), false);

		if (!existsProductsNotConfirmed()) {
			if (action.equals("done")
					&& btnNext.getText().equals(getResources().getString(R.string.lblDone))
					|| action.equals("save")) {
				// With at most one consumption point and one delivery point there is nothing to
				// choose, so it returns to StopActionsActivity; e.g. counts 1 and 1 go there
				// directly.
				if (countOfConsumptionPoints <= 1 && countOfDeliveryPoints <= 1) {
					finish();
					Intent intent = new Intent(getApplicationContext(), StopActionsActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target in the
					// task to the front and closes the activities above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else if (hasConsPointsNotDone()) {
					// Any consumption point not done sends the user to ConsumptionPointsActivity.
					finish();
					Intent intent = new Intent(getApplicationContext(), ConsumptionPointsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					// With all consumption points done, a single delivery point returns to stop
					// actions; with several, DeliveryPointsActivity opens only while one is not
					// done. Example: 3 consumption points all done and 2 delivery points with one
					// open leads to DeliveryPointsActivity.
					if (countOfDeliveryPoints <= 1) {
						finish();
						Intent intent = new Intent(getApplicationContext(), StopActionsActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						if (hasDeliveryPointsNotDone()) {
							finish();
							Intent intent = new Intent(getApplicationContext(),
									DeliveryPointsActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							finish();
							Intent intent = new Intent(getApplicationContext(), StopActionsActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}
				}
			}
		}
	}
}
