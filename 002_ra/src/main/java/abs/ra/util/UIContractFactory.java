/*
 * Builds the Android row views that contract screens use to edit a product's rent price and its
 * delivery days, and routes every edit from those rows back into whichever activity hosts them.
 * The row builders read their starting values from the DTOs passed in or from the host activity's
 * delivery processing object, fill the widgets, and only then attach listeners. Each listener
 * writes the edited value back into a DTO or a DeliveryDayData, recalculates billing quantity
 * where relevant, and calls invalidateOptionsMenu so the host menu reflects the new state. The
 * host is never typed: the private helpers below test the Context with ordered instanceof chains
 * and cast it, so a context that none of the chains list gets a no-op, 0, or an empty
 * DeliveryDayData.
 */
package abs.ra.util;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.additionalproducts.BM1DeliveredActivity;
import abs.ra.activity.contract.additionalproducts.BM1DeliveredNoFrequencyActivity;
import abs.ra.activity.contract.additionalproducts.BM1GarmentsActivity;
import abs.ra.activity.contract.additionalproducts.BM1MountedActivity;
import abs.ra.activity.contract.additionalproducts.BM2RentBasedOnMinimumActivity;
import abs.ra.activity.contract.additionalproducts.BM3RentActivity;
import abs.ra.activity.contract.additionalproducts.BM3RentAndWashActivity;
import abs.ra.activity.contract.additionalproducts.BM3WashActivity;
import abs.ra.activity.contract.additionalproducts.BM4SalesActivity;
import abs.ra.activity.contract.additionalproducts.BM4WashActivity;
import abs.ra.activity.contract.additionalproducts.BMGeneralActivity;
import abs.ra.activity.contract.beans.DeliveryDayData;
import abs.ra.activity.contract.contractproducts.BM1GarmentsCPActivity;
import abs.ra.activity.contract.contractproducts.ContractProductsDeliveryActivity;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.RSContractProdChngDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stateless holder of static factories and dispatch helpers; every piece of row state lives in
 * listener closures or in the host activity, never in fields here.
 */
public class UIContractFactory {

    /**
     * Builds one rent row: a changes label, a blank spacer, a checkbox, a currency sign, an
     * editable amount and a hidden struck-through copy of the starting price. When
     * rsContractProdChngDTO is null, edits and checkbox toggles go into a fresh DTO created here
     * instead.
     */
    public static View createNewRentLine(Context context, final RSContractProdChngDTO rsContractProdChngDTO, final RSContractProdDTO rsContractProdDTO, boolean collectRentAllDays) {
        LinearLayout linearLayoutCPEditModeRent = UIFactory.createLinearLayout(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, 0, 0, 0, 8.2f);

        // A changes value of -1 is shown as the txtAll string, so both a null DTO and a DTO
        // holding -1 give "All", while a DTO holding 3 shows "3".
        TextView txtViewDayName = UIFactory.createTextView(context, rsContractProdChngDTO != null && rsContractProdChngDTO.getChanges() != -1 ?
                        String.valueOf(rsContractProdChngDTO.getChanges()) : context.getString(R.string.txtAll),
                R.style.textViewGeneralValueStyle,
                2.2f,
                Gravity.CENTER);

        TextView emptyTxt = UIFactory.createTextView(context, "", R.style.textViewGeneralValueStyle, 0.7f,
                Gravity.CENTER);

        // The checkbox starts with whatever state newCheckBox gives it; its listener is attached
        // only at the end of this method.
        CheckBox checkBox = UIFactory.newCheckBox(context, "", 1L, 0.8f);

        TextView txtViewCurrency = UIFactory.createTextView(context, "$", R.style.textViewGeneralValueStyle, 0.4f,
                Gravity.CENTER);
        final EditText editRentAmount = UIFactory.newEditText(context, 1.8f);
        // Starting price order: the change DTO's own rent price first, then the contract product's
        // price only when collectRentAllDays is true, otherwise 0.0. So a null change DTO with
        // collectRentAllDays false always starts at 0.
        Double rentPrice = 0.0;
        if (rsContractProdChngDTO != null) {
            rentPrice = rsContractProdChngDTO.getRentPrice();
        } else if (rsContractProdDTO != null && collectRentAllDays) {
            rentPrice = rsContractProdDTO.getRentPrice();
        }

        // The text is set before the TextWatcher is added further down, so filling in the starting
        // price never runs setRentPrice or setChangesValue.
        editRentAmount.setText(Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));
        // Input is limited through DecimalDigitsInputFilter with 7 and the app's price decimal
        // count, and the input type accepts signed decimals.
        editRentAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editRentAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        editRentAmount.setGravity(Gravity.RIGHT);
        editRentAmount.setSelectAllOnFocus(true);

        // Editing needs both a contract product DTO and a contract whose billing is editable; with
        // rsContractProdDTO null the field stays disabled whatever collectRentAllDays says.
        editRentAmount.setEnabled(rsContractProdDTO != null && rsContractProdDTO.getContractDTO().isBillingEditable());

        linearLayoutCPEditModeRent.addView(txtViewDayName);
        linearLayoutCPEditModeRent.addView(emptyTxt);
        linearLayoutCPEditModeRent.addView(checkBox);
        linearLayoutCPEditModeRent.addView(txtViewCurrency);
        linearLayoutCPEditModeRent.addView(editRentAmount);


        // Fallback DTO used only when no change DTO was passed; it starts with changes -1, the
        // same value the label shows as "All".
        final RSContractProdChngDTO newRSContractProdChngDTO = new RSContractProdChngDTO();
        newRSContractProdChngDTO.setChanges(-1);
        newRSContractProdChngDTO.setRentPrice(rentPrice);

        // The struck-through label keeps the starting price as text and is never rewritten here;
        // setRentPrice only toggles whether it is visible.
        final TextView txtOriginalRentPrice = UIFactory.createTextView(context, "$ " + Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()),
                R.style.textViewGeneralValueStyle, 3.2f, Gravity.CENTER);

        txtOriginalRentPrice.setTextColor(Utils.getColor(R.color.textColorRed));
        txtOriginalRentPrice.setPaintFlags(txtOriginalRentPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // INVISIBLE rather than GONE keeps the label's space in the row, so the row's layout does
        // not shift when a price edit shows it.
        txtOriginalRentPrice.setVisibility(View.INVISIBLE);

        // Runs on every keystroke, including when the text is cleared, so a blank field is
        // recorded as a new price of 0.0.
        editRentAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (rsContractProdChngDTO != null) {
                    setRentPrice(rsContractProdChngDTO, editRentAmount, txtOriginalRentPrice);

                } else {

                    // Without a passed DTO, any edit also pushes the fallback DTO to the host as
                    // checked (true), whatever the checkbox currently shows.
                    setRentPrice(newRSContractProdChngDTO, editRentAmount, txtOriginalRentPrice);

                    setChangesValue(context, true, newRSContractProdChngDTO);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        linearLayoutCPEditModeRent.addView(txtOriginalRentPrice);

        // Toggling the checkbox forwards the state to the host; only BM1GarmentsActivity acts on
        // it, because setChangesValue ignores every other context.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rsContractProdChngDTO != null) {

                    setChangesValue(context, isChecked, rsContractProdChngDTO);
                } else {

                    // Rebuilds the fallback DTO from the current text so that its rent price and
                    // new rent price match: typing "12.5" and then checking stores 12.5 for both.
                    // Non-numeric text stores 0.0 for both.
                    newRSContractProdChngDTO.setChanges(-1);
                    newRSContractProdChngDTO.setRentPrice(Utils.isNumber(editRentAmount.getText().toString()) ? Double.parseDouble(editRentAmount.getText().toString()) :
                            0.0);
                    newRSContractProdChngDTO.setNewRentPrice(newRSContractProdChngDTO.getRentPrice());

                    setChangesValue(context, isChecked, newRSContractProdChngDTO);
                }
                // Refreshes the host menu after every toggle, for both the passed DTO and the
                // fallback DTO.
                UIContractFactory.invalidateOptionsMenu(context);
            }
        });

        return linearLayoutCPEditModeRent;
    }

    /**
     * Stores the typed value as the DTO's new rent price and shows the struck-through original
     * only when it differs from the DTO's rent price. With a rent price of 10.0, typing "10" hides
     * the label and typing "12.5" shows it.
     */
    protected static void setRentPrice(RSContractProdChngDTO rsContractProdChngDTO, EditText editRentAmount, TextView txtOriginalRentPrice) {

        // Text that Utils.isNumber rejects, such as an empty field or a lone "-", is stored as 0.0
        // rather than left at its previous value.
        rsContractProdChngDTO.setNewRentPrice(Utils.isNumber(editRentAmount.getText().toString()) ? Double.parseDouble(editRentAmount.getText().toString()) :
                0.0);

        double rentPrice = rsContractProdChngDTO.getRentPrice();
        // The new price is passed through Utils.formatDouble with the price decimal count and
        // parsed back, so the comparison below is made against the formatted value rather than the
        // raw parse.
        double newRentPrice = Double.parseDouble(Utils.formatDouble(rsContractProdChngDTO.getNewRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()));

        // The comparison is an exact double comparison between the stored rent price and the
        // formatted new price.
        if (rentPrice != newRentPrice) {
            txtOriginalRentPrice.setVisibility(View.VISIBLE);
        } else {
            txtOriginalRentPrice.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only a BM1GarmentsActivity host receives the change; with any other context this method does
     * nothing.
     */
    private static void setChangesValue(Context context, boolean isChecked, RSContractProdChngDTO RSContractProdChngDTO)
    {
        if (context instanceof BM1GarmentsActivity) {
            ((BM1GarmentsActivity)context).setChangesValue(isChecked, RSContractProdChngDTO);
        }
    }

    /**
     * Same flow as the RSContractProdChngDTO overload, but it also rewrites the result label with
     * the DTO's rent price formatted to price decimals before deciding whether to show it.
     */
    protected static void setRentPrice(CustomerProdChngDTO customerProdChngDTO, EditText newRentPriceEditText, TextView txtResultRentPrice) {

        customerProdChngDTO.setNewRentPrice(Utils.isNumber(newRentPriceEditText.getText().toString()) ? Double.parseDouble(newRentPriceEditText.getText().toString()) :
                0.0);

        // This overwrites the text that createNewRentLineCP put on the label, which may have come
        // from a transaction and used amount decimals; after the first edit the label shows the
        // DTO's rent price.
        txtResultRentPrice.setText(Utils.formatDouble(customerProdChngDTO.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()));

        double rentPrice = customerProdChngDTO.getRentPrice();
        // As in the other overload, the new price is formatted and parsed back before the exact
        // comparison.
        double newRentPrice = Double.parseDouble(Utils.formatDouble(customerProdChngDTO.getNewRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()));

        if (rentPrice != newRentPrice) {
            txtResultRentPrice.setVisibility(View.VISIBLE);
        } else {
            txtResultRentPrice.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the contract-product rent row, which has no checkbox. The context must be a
     * BM1GarmentsCPActivity, because the listeners and the null-DTO branch cast it without a
     * check.
     */
    public static View createNewRentLineCP(final Context context, CustomerProdChngDTO customerProdChngDTO, boolean collectRentAllDays, Double defaultRentPrice) {

        final LinearLayout linearLayoutCPEditModeRent = UIFactory
                .createLinearLayout(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 0, 0, 0, 7.2f);

        // Any negative changes value shows "All", not just -1, so -2 also shows "All" while 0
        // shows "0".
        TextView txtViewDayName = UIFactory.createTextView(context, customerProdChngDTO != null && customerProdChngDTO.getChanges() >= 0 ?
                        String.valueOf(customerProdChngDTO.getChanges()) : context.getString(R.string.txtAll),
                R.style.textViewGeneralValueStyle,
                2.2f,
                Gravity.CENTER);

        TextView emptyTxt = UIFactory.createTextView(context, "", R.style.textViewGeneralValueStyle, 0.7f,
                Gravity.CENTER);

        TextView txtViewCurrency = UIFactory.createTextView(context, "$", R.style.textViewGeneralValueStyle, 0.4f,
                Gravity.CENTER);

        final EditText editRentAmount = UIFactory.newEditText(context, 1.8f);
        // Starting price order: the DTO's new rent price if set, else its rent price, else
        // defaultRentPrice when there is no DTO. A null result is displayed as 0.
        Double rentPrice = null;
        if (customerProdChngDTO != null) {
            if (customerProdChngDTO.getNewRentPrice() != null) {
                rentPrice = customerProdChngDTO.getNewRentPrice();
            } else {
                rentPrice = customerProdChngDTO.getRentPrice();
            }
        } else {
            rentPrice = defaultRentPrice;
        }

        editRentAmount.setText(Utils.formatDouble(rentPrice != null ? rentPrice : 0, RouteAssistantApp.getNoOfPriceDecimals()));
        // Unlike the contract row, editability depends only on collectRentAllDays.
        editRentAmount.setEnabled(collectRentAllDays);
        editRentAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editRentAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        editRentAmount.setGravity(Gravity.RIGHT);
        editRentAmount.setSelectAllOnFocus(true);

        linearLayoutCPEditModeRent.addView(txtViewDayName);
        linearLayoutCPEditModeRent.addView(emptyTxt);
        linearLayoutCPEditModeRent.addView(txtViewCurrency);
        linearLayoutCPEditModeRent.addView(editRentAmount);

        // Fallback DTO with changes -1, used when customerProdChngDTO is null; it is registered
        // with the host at build time further down.
        final CustomerProdChngDTO newCustomerProdChgnDTO = new CustomerProdChngDTO();
        newCustomerProdChgnDTO.setChanges(-1);
        newCustomerProdChgnDTO.setRentPrice(defaultRentPrice != null ? defaultRentPrice : 0.0);

        // The struck-through label defaults to the starting price; a matching transaction below
        // replaces it.
        double rentPrice2 = rentPrice != null ? rentPrice.doubleValue() : 0.0;
        if (customerProdChngDTO != null) {
            // Looks up a transaction by the DTO's customer product id and changes value; this runs
            // a database query each time a row is built for an existing DTO.
            TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForChange(customerProdChngDTO.getCustomerProduct().getId(),
                    customerProdChngDTO.getChanges());
            if (transactionDTO != null) {
                // When a transaction exists its getLong4 value becomes the struck-through price,
                // converted from its boxed value to a double.
                rentPrice2 = transactionDTO.getLong4().doubleValue();
            }
        }

        // Formatted with the amount decimal count, unlike the editable field, which uses the price
        // decimal count.
        final TextView txtOriginalRentPrice = UIFactory.createTextView(context, "$ " + Utils.formatDouble(rentPrice2, RouteAssistantApp.getNoOfAmountDecimals()),
                R.style.textViewGeneralValueStyle, 3.2f, Gravity.CENTER);

        txtOriginalRentPrice.setTextColor(context.getResources().getColor(R.color.textColorRed));
        txtOriginalRentPrice.setPaintFlags(txtOriginalRentPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        txtOriginalRentPrice.setVisibility(View.INVISIBLE);

        // Every edit refreshes the host menu. In the null-DTO case it also re-sends the fallback
        // DTO to the host, so the host always sees the latest typed price.
        editRentAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (customerProdChngDTO != null) {
                    setRentPrice(customerProdChngDTO, editRentAmount, txtOriginalRentPrice);

                } else {

                    // With no passed DTO, the fallback DTO carries the edit; its rent price is
                    // the default rent price set above, or 0 when there is none.
                    setRentPrice(newCustomerProdChgnDTO, editRentAmount, txtOriginalRentPrice);

                    ((BM1GarmentsCPActivity) context).setChangesValue(newCustomerProdChgnDTO);
                }
                ((BM1GarmentsCPActivity) context).invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Registers the fallback DTO before any edit, so the host holds a change entry as soon as
        // a row without a DTO is shown.
        if (customerProdChngDTO == null) {

            ((BM1GarmentsCPActivity) context).setChangesValue(newCustomerProdChgnDTO);
        }

        linearLayoutCPEditModeRent.addView(txtOriginalRentPrice);
        return linearLayoutCPEditModeRent;
    }

    /**
     * Builds a weekday row with a checkbox for choosing delivery days. dayInWeek must parse as an
     * int, because it is used both for the label and as the index into the host's delivery day
     * data.
     */
    public static View createNewDeliveryDayLine(Context context, final String dayInWeek, boolean daysCheckedFromAddMode) {
        LinearLayout linearLayoutModifiesDays = UIFactory
                .createLinearLayout(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 0, 0, 0, 7f);
        TextView txtViewDayName = UIFactory.createTextView(context, Utils.getDayOfTheWeek(dayInWeek),
                R.style.textViewGeneralValueStyle,
                2.9f,
                Gravity.LEFT);
        CheckBox checkBox = UIFactory.newCheckBox(context, "", 1L, 2f);
        linearLayoutModifiesDays.addView(txtViewDayName);
        linearLayoutModifiesDays.addView(checkBox);
        // Captured once; the listener later mutates this same DeliveryDayData object and hands it
        // back to the host with each toggle.
        final DeliveryDayData deliveryDayData = getDeliveryDayData(context, Integer.parseInt(dayInWeek));
        // The box starts checked when the stored new value is 1 or when daysCheckedFromAddMode is
        // true. Setting it before the listener is attached means this initial state is never
        // written back to the host.
        checkBox.setChecked(deliveryDayData.getNewValue() == 1 || daysCheckedFromAddMode);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The stored value is 1 for checked and 0 for unchecked, matching the test used
                // for the initial state.
                deliveryDayData.setNewValue(isChecked ? 1 : 0);

                setDeliveryDayValue(context, Integer.parseInt(dayInWeek), deliveryDayData);
                invalidateOptionsMenu(context);

            }
        });
        return linearLayoutModifiesDays;
    }

    /**
     * Builds a weekday row with minus and plus buttons around a quantity field. Every change is
     * sent to the host as a new DeliveryDayData pairing the day's starting value with the current
     * quantity, after which billing quantity and the menu are refreshed.
     */
    public static View createNewModifiableDayLine(Context context, final String dayInWeek) {
        // Linear layout for a single row

        LinearLayout linearLayoutModifiesDays = UIFactory
                .createLinearLayout(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 5, 0, 5, 7f);

        // Text view for the weekday (i.e. Monday)
        TextView txtViewDayName = UIFactory.createTextView(context, Utils.getDayOfTheWeek(dayInWeek),
                R.style.textViewGeneralValueStyle,
                3.08f,
                Gravity.LEFT);

        final Button btnIncreasePickupQty = UIFactory.createNewButton(context, 1, R.drawable.button_selector, "+",
                12, Gravity.CENTER_HORIZONTAL);
        final EditText editQtyChanges = UIFactory
                .newEditText(context, 1.3f);
        editQtyChanges.setGravity(Gravity.CENTER);
        // At most five characters, so a signed input allows values such as "-9999" or "99999".
        editQtyChanges.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        editQtyChanges
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editQtyChanges.setSelectAllOnFocus(true);
        // The hint appears only while the field is empty, which is how a starting value of 0 is
        // displayed.
        editQtyChanges.setHint(R.string.requiredFieldRed);

        final Button btnReduceQuantity = UIFactory.createNewButton(context, 1, R.drawable.button_selector, "-",
                12, Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnIncreasePickupQty.setLayoutParams(linearLayoutParam);
        btnReduceQuantity.setLayoutParams(linearLayoutParam);

        LinearLayout llayoutPlusButton = new LinearLayout(context);
        LinearLayout llayoutMinusButton = new LinearLayout(context);

        linearLayoutParam = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f);

        llayoutPlusButton.setLayoutParams(linearLayoutParam);
        llayoutMinusButton.setLayoutParams(linearLayoutParam);

        llayoutPlusButton.addView(btnIncreasePickupQty);
        llayoutMinusButton.addView(btnReduceQuantity);

        // add the created components to the row
        linearLayoutModifiesDays.addView(txtViewDayName);
        // Children are added as label, minus, quantity, plus, so the decrement button sits to the
        // left of the field.
        linearLayoutModifiesDays.addView(llayoutMinusButton);
        linearLayoutModifiesDays.addView(editQtyChanges);
        linearLayoutModifiesDays.addView(llayoutPlusButton);

        // Read once from the host; every later DeliveryDayData built by this row keeps this value
        // as its first argument, however many times the quantity changes.
        int originalValue = getDeliveryDayData(context, Integer.parseInt(dayInWeek)).getNewValue();
        editQtyChanges.getId();
        // A starting value of 0 is shown as empty text rather than "0". The text is set before the
        // watcher is added, so this does not send a value back to the host.
        editQtyChanges.setText(originalValue == 0 ? "" : String.valueOf(originalValue));

        // With nothing to subtract from, the minus button starts disabled and the menu is
        // refreshed.
        if (originalValue == 0) {
            btnReduceQuantity.setEnabled(false);
            invalidateOptionsMenu(context);
        }
        // Fires for typing and also for the setText calls made by the buttons and the focus
        // handler.
        editQtyChanges.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String entered = editQtyChanges.getText().toString();

                // A positive number enables minus and is stored as the new quantity; zero or a
                // negative number disables minus but is still stored as typed.
                if (Utils.isNumber(entered)) {
                    btnReduceQuantity.setEnabled(Integer.parseInt(entered) > 0 ? true : false);
                    setDeliveryDayValue(context, Integer.parseInt(dayInWeek), new DeliveryDayData( originalValue, Integer.parseInt(editQtyChanges.getText().toString())));

                } else {
                    // Non-numeric text, such as an empty field, is stored as a quantity of 0.
                    btnReduceQuantity.setEnabled(false);
                    setDeliveryDayValue(context, Integer.parseInt(dayInWeek), new DeliveryDayData( originalValue, 0));

                }
                // Billing quantity is recalculated before the menu refresh, so the menu sees the
                // updated totals.
                setBillingQty(context);
                invalidateOptionsMenu(context);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // When the field loses focus with the host reporting its maximum contract quantity
        // exceeded, the field is put back to the starting value; that setText fires the watcher,
        // which sends the restored value to the host.
        editQtyChanges.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                boolean maxQtyHasBeenExceeded = UIContractFactory.maxQtyHasBeenExceeded(context);
                if (maxQtyHasBeenExceeded) {
                    // A starting value of 0 is written back as "0" here, not as the empty text the
                    // row started with.
                    editQtyChanges.setText(String.valueOf(originalValue));
                }
            }
        });

        // Focus is moved to the field first, so a later loss of focus runs the maximum-quantity
        // check above.
        btnIncreasePickupQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                editQtyChanges.requestFocus();
                String entered = editQtyChanges.getText().toString();

                // "3" becomes "4"; empty or non-numeric text becomes "1".
                if (Utils.isNumber(entered)) {
                    editQtyChanges.setText(String.valueOf(Integer.parseInt(entered) + 1));
                } else {
                    editQtyChanges.setText("1");
                }
                // setText above has already fired the watcher with the same quantity; these calls
                // then send it to the host again and refresh billing and the menu.
                setDeliveryDayValue(context, Integer.parseInt(dayInWeek), new DeliveryDayData( originalValue, Integer.parseInt(editQtyChanges.getText().toString())));
                setBillingQty(context);
                invalidateOptionsMenu(context);
            }
        });

        // Mirrors the plus button, but it lowers the quantity only while it is above 0.
        btnReduceQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                editQtyChanges.requestFocus();
                String entered = editQtyChanges.getText().toString();

                // "3" becomes "2"; "0" and negative values are left unchanged.
                if (Utils.isNumber(entered) && Integer.parseInt(entered) > 0) {
                    editQtyChanges.setText(String.valueOf(Integer.parseInt(entered) - 1));
                }
                // Parses the field text directly, so the text must be numeric at this point.
                setDeliveryDayValue(context, Integer.parseInt(dayInWeek), new DeliveryDayData( originalValue, Integer.parseInt(editQtyChanges.getText().toString())));
                setBillingQty(context);
                invalidateOptionsMenu(context);
            }
        });
        return linearLayoutModifiesDays;
    }

    /**
     * Asks the host to recalculate billing quantity. For ContractProductsDeliveryActivity the
     * add-mode processor is used when present, otherwise the edit-mode one; other contexts are
     * ignored.
     */
    private static void setBillingQty(Context context) {
        if (context instanceof BMGeneralActivity) {
            ((BMGeneralActivity)context).setBillingQty();
        }
        else if (context instanceof ContractProductsDeliveryActivity) {
            ContractProductsDeliveryActivity contractProductsDeliveryActivity = ((ContractProductsDeliveryActivity)context);
            if (contractProductsDeliveryActivity.getDeliveryFullProcessingAddMode() != null) {
                contractProductsDeliveryActivity.getDeliveryFullProcessingAddMode().setBillingQty();
            }
            else {
                contractProductsDeliveryActivity.getDeliveryFullProcessingEditMode().setBillingQty();
            }
        }
    }

    /**
     * Returns the billing quantity from the same processor setBillingQty updates, or 0 for any
     * other context.
     */
    private static int getAllUserEnteredDeliveredQty(Context context)
    {
        int qty = 0;

        if (context instanceof BMGeneralActivity) {
            qty = ((BMGeneralActivity)context).getDeliveryFullProcessing().getBillingQty();
        }
        else if (context instanceof ContractProductsDeliveryActivity) {
            ContractProductsDeliveryActivity contractProductsDeliveryActivity = ((ContractProductsDeliveryActivity)context);
            if (contractProductsDeliveryActivity.getDeliveryFullProcessingAddMode() != null) {
                qty = contractProductsDeliveryActivity.getDeliveryFullProcessingAddMode().getBillingQty();
            }
            else {
                qty = contractProductsDeliveryActivity.getDeliveryFullProcessingEditMode().getBillingQty();
            }
        }
        return qty;
    }

    /**
     * Passes the current billing quantity and the fixed argument 3 to the host's
     * isMaxContractQtyExceeded, using the same add-mode-then-edit-mode choice; unlisted contexts
     * give false, so the field is never reset for them.
     */
    private static boolean maxQtyHasBeenExceeded(Context context)
    {
        int allUserEnteredDeliveredQty = getAllUserEnteredDeliveredQty(context);

        if (context instanceof BMGeneralActivity) {
            return ((BMGeneralActivity)context).isMaxContractQtyExceeded(allUserEnteredDeliveredQty, 3);
        }
        else if (context instanceof ContractProductsDeliveryActivity) {
            ContractProductsDeliveryActivity contractProductsDeliveryActivity = ((ContractProductsDeliveryActivity)context);
            if (contractProductsDeliveryActivity.getDeliveryFullProcessingAddMode() != null) {
                return contractProductsDeliveryActivity.getDeliveryFullProcessingAddMode().isMaxContractQtyExceeded(allUserEnteredDeliveredQty, 3);
            }
            else {
                return contractProductsDeliveryActivity.getDeliveryFullProcessingEditMode().isMaxContractQtyExceeded(allUserEnteredDeliveredQty, 3);
            }
        }
        else {
            return false;
        }
    }

    /**
     * Sends one day's DeliveryDayData to the host's delivery processing object at the given index.
     * Contexts not listed are silently ignored, so the value is lost for them.
     */
    private static void setDeliveryDayValue(Context context, int index, DeliveryDayData deliveryDayData)
    {
        if (context instanceof BM1DeliveredActivity) {
            ((BM1DeliveredActivity)context).getDeliveryFullProcessing().setDeliveryDayCheckedOrIncreased(index, deliveryDayData);
        }
        else if (context instanceof BM1DeliveredNoFrequencyActivity) {
            ((BM1DeliveredNoFrequencyActivity)context).getDeliveryFullProcessing().setDeliveryDayCheckedOrIncreased(index, deliveryDayData);
        }
        else if (context instanceof  BM1GarmentsActivity) {
            ((BM1GarmentsActivity)context).getDeliveryFullProcessing().setDeliveryDayCheckedOrIncreased(index, deliveryDayData);
        }
        else if (context instanceof  BM1MountedActivity) {
            ((BM1MountedActivity)context).getDeliveryFullProcessing().setDeliveryDayCheckedOrIncreased(index, deliveryDayData);
        }
        else if (context instanceof  BM2RentBasedOnMinimumActivity) {
            ((BM2RentBasedOnMinimumActivity)context).getDeliveryFullProcessing().setDeliveryDayCheckedOrIncreased(index, deliveryDayData);
        }
        else if (context instanceof  BM3RentActivity) {
            ((BM3RentActivity)context).getDeliveryFullProcessing().setDeliveryDayCheckedOrIncreased(index, deliveryDayData);
        }
        else if (context instanceof  BM3RentAndWashActivity) {
            ((BM3RentAndWashActivity)context).getDeliveryFullProcessing().setDeliveryDayCheckedOrIncreased(index, deliveryDayData);
        }
        else if (context instanceof  BM3WashActivity) {
            ((BM3WashActivity)context).getDeliveryFullProcessing().setDeliveryDayCheckedOrIncreased(index, deliveryDayData);
        }
        else if (context instanceof  BM4SalesActivity) {
            ((BM4SalesActivity)context).getDeliveryFullProcessing().setDeliveryDayCheckedOrIncreased(index, deliveryDayData);
        }
        else if (context instanceof  BM4WashActivity) {
            ((BM4WashActivity)context).getDeliveryFullProcessing().setDeliveryDayCheckedOrIncreased(index, deliveryDayData);
        }
        else if (context instanceof  ContractProductsDeliveryActivity) {
            ContractProductsDeliveryActivity contractProductsDeliveryActivity = (ContractProductsDeliveryActivity)context;
            // The add-mode processor takes priority; the edit-mode getter is used only when the
            // add-mode one is null.
            if (contractProductsDeliveryActivity.getDeliveryFullProcessingAddMode() != null) {
                contractProductsDeliveryActivity.getDeliveryFullProcessingAddMode().setDeliveryDayCheckedOrIncreased(index, deliveryDayData);
            }
            else {
                contractProductsDeliveryActivity.getDeliveryFullProcessingEditMode().setDeliveryDayCheckedOrIncreased(index, deliveryDayData);
            }
        }
    }

    /**
     * Public accessor for the host's billing quantity; only the four activities listed answer, all
     * others return 0.
     */
    public static long getBillingQty(Context context)
    {
        if (context instanceof BM1DeliveredActivity) {
            return ((BM1DeliveredActivity)context).getBillingQty();
        }
        else if (context instanceof BM1DeliveredNoFrequencyActivity) {
            return ((BM1DeliveredNoFrequencyActivity)context).getBillingQty();
        }
        else if (context instanceof BM1MountedActivity) {
            return ((BM1MountedActivity)context).getBillingQty();
        }
        else if (context instanceof BM4SalesActivity) {
            return ((BM4SalesActivity)context).getBillingQty();
        }
        else {
            return 0;
        }

    }

    /**
     * Public accessor for the host's circulating inventory count; unlisted contexts return 0.
     */
    public static long getCircInventoryQty(Context context)
    {
        if (context instanceof BM1DeliveredActivity) {
            return ((BM1DeliveredActivity)context).getCircInventory();
        }
        else if (context instanceof BM1DeliveredNoFrequencyActivity) {
            return ((BM1DeliveredNoFrequencyActivity)context).getCircInventory();
        }
        else if (context instanceof BM2RentBasedOnMinimumActivity) {
            return ((BM2RentBasedOnMinimumActivity)context).getCircInventory();
        }
        else if (context instanceof BM3RentActivity) {
            return ((BM3RentActivity)context).getCircInventory();
        }
        else if (context instanceof BM3RentAndWashActivity) {
            return ((BM3RentAndWashActivity)context).getCircInventory();
        }
        else if (context instanceof BM3WashActivity) {
            return ((BM3WashActivity)context).getCircInventory();
        }
        else if (context instanceof BM4WashActivity) {
            return ((BM4WashActivity)context).getCircInventory();
        }
        else {
            return 0;
        }
    }

    /**
     * Refreshes the options menu of any listed host activity; for other contexts it does nothing,
     * so those menus do not update after row edits.
     */
    public static void invalidateOptionsMenu(Context context) {
        if (context instanceof BM1DeliveredActivity) {
            ((BM1DeliveredActivity) context).invalidateOptionsMenu();
        }
        else if (context instanceof BM1GarmentsActivity) {
            ((BM1GarmentsActivity) context).invalidateOptionsMenu();
        }
        else if (context instanceof BM1MountedActivity) {
            ((BM1MountedActivity) context).invalidateOptionsMenu();
        }
        else if (context instanceof BM2RentBasedOnMinimumActivity) {
            ((BM2RentBasedOnMinimumActivity) context).invalidateOptionsMenu();
        }
        else if (context instanceof BM3RentActivity) {
            ((BM3RentActivity) context).invalidateOptionsMenu();
        }
        else if (context instanceof BM3RentAndWashActivity) {
            ((BM3RentAndWashActivity) context).invalidateOptionsMenu();
        }
        else if (context instanceof BM3WashActivity) {
            ((BM3WashActivity) context).invalidateOptionsMenu();
        }
        else if (context instanceof BM4SalesActivity) {
            ((BM4SalesActivity) context).invalidateOptionsMenu();
        }
        else if (context instanceof BM4WashActivity) {
            ((BM4WashActivity) context).invalidateOptionsMenu();
        }
        else if (context instanceof BM1DeliveredNoFrequencyActivity) {
            ((BM1DeliveredNoFrequencyActivity) context).invalidateOptionsMenu();
        }
        else if (context instanceof  ContractProductsDeliveryActivity) {
            ((ContractProductsDeliveryActivity) context).invalidateOptionsMenu();
        }
    }

    /**
     * Returns the stored DeliveryDayData for a day index from the host. A listed activity whose
     * delivery processing object is still null returns a fresh DeliveryDayData(0), so row builders
     * can run before that object exists.
     */
    public static DeliveryDayData getDeliveryDayData(Context context, int index)
    {
        if (context instanceof  BM1DeliveredActivity) {
            BM1DeliveredActivity activity = (BM1DeliveredActivity)context;
            return activity.getDeliveryFullProcessing() != null ? activity.getDeliveryFullProcessing().getDeliveryDayData(index) :
                    new DeliveryDayData( 0);
        }
        else if (context instanceof BM1GarmentsActivity) {
            BM1GarmentsActivity activity = (BM1GarmentsActivity)context;
            return activity.getDeliveryFullProcessing() != null ? activity.getDeliveryFullProcessing().getDeliveryDayData(index) :
                    new DeliveryDayData(0);
        }
        else if (context instanceof BM1MountedActivity) {
            BM1MountedActivity activity = (BM1MountedActivity)context;
            return activity.getDeliveryFullProcessing() != null ? activity.getDeliveryFullProcessing().getDeliveryDayData(index) :
                    new DeliveryDayData( 0);
        }
        else if (context instanceof BM2RentBasedOnMinimumActivity) {
            BM2RentBasedOnMinimumActivity activity = (BM2RentBasedOnMinimumActivity)context;
            return activity.getDeliveryFullProcessing() != null ? activity.getDeliveryFullProcessing().getDeliveryDayData(index) :
                    new DeliveryDayData( 0);
        }
        else if (context instanceof BM3RentActivity) {
            BM3RentActivity activity = (BM3RentActivity)context;
            return activity.getDeliveryFullProcessing() != null ? activity.getDeliveryFullProcessing().getDeliveryDayData(index) :
                    new DeliveryDayData( 0);
        }
        else if (context instanceof BM3RentAndWashActivity) {
            BM3RentAndWashActivity activity = (BM3RentAndWashActivity)context;
            return activity.getDeliveryFullProcessing() != null ? activity.getDeliveryFullProcessing().getDeliveryDayData(index) :
                    new DeliveryDayData( 0);
        }
        else if (context instanceof BM3WashActivity) {
            BM3WashActivity activity = (BM3WashActivity)context;
            return activity.getDeliveryFullProcessing() != null ? activity.getDeliveryFullProcessing().getDeliveryDayData(index) :
                    new DeliveryDayData( 0);
        }
        else if (context instanceof BM4SalesActivity) {
            BM4SalesActivity activity = (BM4SalesActivity)context;
            return activity.getDeliveryFullProcessing() != null ? activity.getDeliveryFullProcessing().getDeliveryDayData(index) :
                    new DeliveryDayData( 0);
        }
        else if (context instanceof BM4WashActivity) {
            BM4WashActivity activity = (BM4WashActivity)context;
            return activity.getDeliveryFullProcessing() != null ? activity.getDeliveryFullProcessing().getDeliveryDayData(index) :
                    new DeliveryDayData( 0);
        }
        else if (context instanceof  ContractProductsDeliveryActivity) {
            ContractProductsDeliveryActivity contractProductsDeliveryActivity = (ContractProductsDeliveryActivity)context;
            // Unlike the BM branches, this branch has no null fallback: when the add-mode
            // processor is null, the edit-mode processor is used without a check.
            if (contractProductsDeliveryActivity.getDeliveryFullProcessingAddMode() != null) {
                return contractProductsDeliveryActivity.getDeliveryFullProcessingAddMode().getDeliveryDayData(index);
            }
            else {
                return contractProductsDeliveryActivity.getDeliveryFullProcessingEditMode().getDeliveryDayData(index);
            }
        }
        else {
            // Unlisted contexts also get DeliveryDayData(0), whose new value 0 leaves a checkbox
            // unchecked and a quantity field empty.
            return new DeliveryDayData(0);
        }
    }
}
