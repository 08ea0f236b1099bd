/*
 * Lets the user view and edit the current route's seven expense amounts, then saves them back to
 * the route record. init loads the route by the app's current route ID and fills the header
 * labels, the fields and the total. It makes the fields read-only when the route has a type 101
 * transaction. Leaving a field runs refreshTotal, which parses every field into the d* fields and
 * rewrites each field and the total. Any text change enables the Save menu item, which
 * onPrepareOptionsMenu dims; Save copies the parsed values into the route, updates it and closes
 * the screen.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.concurrent.Callable;

public class ExpensesActivity extends BasicActivity
{
    private static final String TAG = ExpensesActivity.class.getName();

    TextView txtTotal;
    EditText editParking;
    /**
     * Each d* field holds the value parsed from its EditText by the last refreshTotal call. Save
     * writes these values, not the field text, so refreshTotal must run before they are read.
     */
    double   dParking = 0;
    EditText editTolls;
    double   dTolls   = 0;
    EditText editFuel;
    double   dFuel    = 0;
    EditText editRepair;
    double   dRepair  = 0;
    EditText editFood;
    double   dFood    = 0;
    EditText editLodging;
    double   dLodging = 0;
    EditText editOther;
    /**
     * Backs the Other field; on save its value is stored as the route's voucher amount.
     */
    double   dOther   = 0;

    private TextView        txtRouteNrDescr, txtRouteDate;
    MenuItem                itemSave;
    /**
     * Starts at 2; init replaces it with the app's amount-decimals setting before building the
     * input filters and formatting any amount.
     */
    int                     noOfDecimals = 2;

    /**
     * Loaded once in init; save changes its seven amounts in place and passes the same object to
     * the update.
     */
    private RouteDTO routeDTO;

    /**
     * Set in init; when it is not null the route already has a type 101 transaction and the amount
     * fields are disabled.
     */
    private TransactionDTO transactionEndDTO;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.activity_expenses);
        // Kept so the save handler can close the keyboard for this activity.
        this.currentAct = this;
    }

    /**
     * Finds the views, loads the route and shows its stored amounts. Everything after the query
     * reads routeDTO, so the route for the current route ID must exist.
     */
    public void init()
    {
        txtRouteNrDescr = (TextView) findViewById(R.id.txtRouteNrDescr);
        txtRouteDate = (TextView) findViewById(R.id.txtRouteDate);

        editParking = (EditText) findViewById(R.id.editParking);
        editParking.setSelectAllOnFocus(true);
        // Allows up to 7 integer digits with the app's number of amount decimals.
        noOfDecimals = RouteAssistantApp.getNoOfAmountDecimals();
        editParking.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });

        editTolls = (EditText) findViewById(R.id.editTolls);
        editTolls.setSelectAllOnFocus(true);
        editTolls.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });

        editFuel = (EditText) findViewById(R.id.editFuel);
        editFuel.setSelectAllOnFocus(true);
        editFuel.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });

        editRepair = (EditText) findViewById(R.id.editRepair);
        editRepair.setSelectAllOnFocus(true);
        editRepair.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });

        editFood = (EditText) findViewById(R.id.editFood);
        editFood.setSelectAllOnFocus(true);
        editFood.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });

        editLodging = (EditText) findViewById(R.id.editLodging);
        editLodging.setSelectAllOnFocus(true);
        editLodging.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });

        editOther = (EditText) findViewById(R.id.editOther);
        editOther.setSelectAllOnFocus(true);
        editOther.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });

        txtTotal = (TextView) findViewById(R.id.total);
        try
        {
            // The query runs inside an ORMLite transaction on the shared connection source. An
            // exception is only logged, so routeDTO keeps whatever value it had before.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>()
            {
                public Void call() throws Exception
                {
                    routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
                    return null;
                }
            });
        }
        catch (Exception e)
        {
            RaLog.e(TAG, "", e);
        }
        
        // Builds the header text as the route label string, the route number and the description,
        // joined by single spaces.
        String routeNrDescr = getResources().getString(R.string.msgRoute) + " " + Integer.toString(routeDTO.getRouteNumber()) + " "
                + routeDTO.getRouteDescription();
        // The driving date is stored as a long and converted to a LocalDate twice. Its short day
        // name is then put in front of the formatted date for the second header label.
        String dayName = ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate()));
        String drivingDate = ABSDateUtils.formatDateUsingDeviceSettings(this, ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate()).atStartOfDay(), false);
        drivingDate = dayName + " " + drivingDate;

        txtRouteNrDescr.setText(routeNrDescr);
        txtRouteDate.setText(drivingDate);

        // Each field shows the stored amount with noOfDecimals decimals; the Other field is filled
        // from the voucher amount.
        editParking.setText(Utils.formatDouble(this.routeDTO.getParking(), noOfDecimals));
        editTolls.setText(Utils.formatDouble(this.routeDTO.getTolls(), noOfDecimals));
        editFuel.setText(Utils.formatDouble(this.routeDTO.getFuel(), noOfDecimals));
        editRepair.setText(Utils.formatDouble(this.routeDTO.getRepair(), noOfDecimals));
        editFood.setText(Utils.formatDouble(this.routeDTO.getFood(), noOfDecimals));
        editLodging.setText(Utils.formatDouble(this.routeDTO.getLodging(), noOfDecimals));
        editOther.setText(Utils.formatDouble(this.routeDTO.getVoucherAmount(), noOfDecimals));

        // This first total is summed from the stored route values, not from the field text;
        // refreshTotal later sums the parsed field values instead.
        double dTotal = (double) (this.routeDTO.getParking() + this.routeDTO.getTolls() + this.routeDTO.getFuel() + this.routeDTO.getRepair() + this.routeDTO.getFood() + this.routeDTO.getLodging() + this.routeDTO.getVoucherAmount());
        txtTotal.setText(Utils.formatDouble(dTotal, noOfDecimals));
        // a transaction of type 101 marks the route as finalized; its expenses are then read-only
        transactionEndDTO = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(routeDTO.getId(), 101);
        if (transactionEndDTO != null) 
        {
            // Passing false disables all seven amount fields, so no value can be typed in for a
            // finalized route.
            disableEnableFields(false); 
        }
        
    }

    /**
     * Every amount field recomputes the total when it loses focus, and that also normalizes the
     * text of the field just left.
     */
    public void initListeners()
    {
        this.editParking.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    refreshTotal();
                }
            }
        });
        this.editTolls.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    refreshTotal();
                }
            }
        });
        this.editFuel.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    refreshTotal();
                }
            }
        });
        this.editRepair.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    refreshTotal();
                }
            }
        });
        this.editFood.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    refreshTotal();
                }
            }
        });
        this.editLodging.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    refreshTotal();
                }
            }
        });
        this.editOther.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    refreshTotal();
                }
            }
        });
    }

    /**
     * Recomputes the total, then selects all text again in whichever field has focus. refreshTotal
     * replaced that text, so typing would otherwise not overwrite the whole value.
     */
    @Override
    public void mapObjectToView()
    {
        refreshTotal();
        if (editParking.hasFocus())
        {
            editParking.selectAll();
        }
        if (editTolls.hasFocus())
        {
            editTolls.selectAll();
        }
        if (editFuel.hasFocus())
        {
            editFuel.selectAll();
        }
        if (editRepair.hasFocus())
        {
            editRepair.selectAll();
        }
        if (editFood.hasFocus())
        {
            editFood.selectAll();
        }
        if (editLodging.hasFocus())
        {
            editLodging.selectAll();
        }
        if (editOther.hasFocus())
        {
            editOther.selectAll();
        }
    }

    /**
     * Returns null; the edited values reach routeDTO in onOptionsItemSelected instead.
     */
    @Override
    public Object mapViewToObject()
    {
        return null;
    }

    /**
     * Registers a watcher on each amount field so that any text change enables Save.
     * enableItemSave uses itemSave, which is only assigned in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.editParking.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                enableItemSave();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        this.editTolls.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                enableItemSave();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        this.editFuel.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                enableItemSave();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        this.editRepair.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                enableItemSave();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        this.editFood.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                enableItemSave();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        this.editLodging.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                enableItemSave();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        this.editOther.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                enableItemSave();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        return super.onCreateOptionsMenu(R.menu.activity_expenses_menu, menu);
    }

    /**
     * Captures the Save item and dims it each time the menu is prepared, so Save stays disabled
     * until the next text change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        itemSave = menu.findItem(R.id.action_save);
        disableItemSave();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_save)
        {
            // Parses the current text first, so a value typed into the still-focused field is
            // included even though that field never lost focus.
            refreshTotal();
            this.routeDTO.setParking(this.dParking);
            this.routeDTO.setTolls(this.dTolls);
            this.routeDTO.setFuel(this.dFuel);
            this.routeDTO.setRepair(this.dRepair);
            this.routeDTO.setFood(this.dFood);
            this.routeDTO.setLodging(this.dLodging);
            this.routeDTO.setVoucherAmount(this.dOther);
            // Writes the whole route record, including the seven amounts. Then the keyboard is
            // closed and the activity finishes.
            DatabaseHelper.getInstance().getRouteDbMgr().update(this.routeDTO);
            Utils.closeKeyboard(currentAct);
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses each field into its d* value, rewrites the field in normalized form and shows the
     * sum. For example, "12,5" in Parking and "3" in Tolls with the other fields empty give 12.5 +
     * 3 = 15.5.
     */
    public void refreshTotal()
    {
        try
        {
            // The comma is replaced by a dot so that input with a decimal comma, such as "4,75",
            // parses as 4.75.
            dParking = Double.parseDouble(editParking.getText().toString().replace(',', '.'));
        }
        catch (Exception e)
        {
            // Empty or unparsable text, such as "", counts as 0 and is rewritten as a formatted
            // zero.
            dParking = 0;
        }
        // setText fires this field's text watcher, so once the watchers are registered, each
        // refresh enables Save even when the value is unchanged.
        editParking.setText(Utils.formatDouble(dParking, noOfDecimals));
        try
        {
            dTolls = Double.parseDouble(editTolls.getText().toString().replace(',', '.'));
        }
        catch (Exception e)
        {
            dTolls = 0;
        }
        editTolls.setText(Utils.formatDouble(dTolls, noOfDecimals));

        try
        {
            dFuel = Double.parseDouble(editFuel.getText().toString().replace(',', '.'));
        }
        catch (Exception e)
        {
            dFuel = 0;
        }
        editFuel.setText(Utils.formatDouble(dFuel, noOfDecimals));

        try
        {
            dRepair = Double.parseDouble(editRepair.getText().toString().replace(',', '.'));
        }
        catch (Exception e)
        {
            dRepair = 0;
        }
        editRepair.setText(Utils.formatDouble(dRepair, noOfDecimals));

        try
        {
            dFood = Double.parseDouble(editFood.getText().toString().replace(',', '.'));
        }
        catch (Exception e)
        {
            dFood = 0;
        }
        editFood.setText(Utils.formatDouble(dFood, noOfDecimals));

        try
        {
            dLodging = Double.parseDouble(editLodging.getText().toString().replace(',', '.'));
        }
        catch (Exception e)
        {
            dLodging = 0;
        }
        editLodging.setText(Utils.formatDouble(dLodging, noOfDecimals));

        try
        {
            dOther = Double.parseDouble(editOther.getText().toString().replace(',', '.'));
        }
        catch (Exception e)
        {
            dOther = 0;
        }
        editOther.setText(Utils.formatDouble(dOther, noOfDecimals));

        // The total is the plain sum of the seven parsed values and is formatted with the app's
        // amount-decimals setting.
        double dTotal = dParking + dTolls + dFuel + dRepair + dFood + dLodging + dOther;
        txtTotal.setText(Utils.formatDouble(dTotal, RouteAssistantApp.getNoOfAmountDecimals()));
    }

    /**
     * Turns Save on and shows its icon at full opacity.
     */
    private void enableItemSave()
    {
        this.itemSave.setEnabled(true);
        Drawable icon = this.itemSave.getIcon();
        // mutate() gives this icon its own state, so the alpha change does not spread to other
        // uses of the same drawable resource.
        icon.mutate().setAlpha(255);
        this.itemSave.setIcon(icon);
    }

    private void disableItemSave()
    {
        this.itemSave.setEnabled(false);
        Drawable icon = this.itemSave.getIcon();
        // An alpha of 70 out of 255 shows the icon dimmed while Save is disabled.
        icon.mutate().setAlpha(70);
        this.itemSave.setIcon(icon);
    }
    
    /**
     * true enables all seven amount fields and false disables them; init calls it only with false.
     */
    private void disableEnableFields(boolean field)
    {
        this.editFood.setEnabled(field);
        this.editFuel.setEnabled(field);
        this.editLodging.setEnabled(field);
        this.editParking.setEnabled(field);
        this.editTolls.setEnabled(field);
        this.editOther.setEnabled(field);
        this.editRepair.setEnabled(field);
    }


}
