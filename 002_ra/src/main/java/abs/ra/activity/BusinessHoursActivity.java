/*
 * Shows the opening hours, optional break period and delivery days of the customer whose ID
 * RouteAssistantApp holds as current. All loading happens in mapObjectToView, which the base class
 * runs on each resume, so the screen is refilled from the database every time it returns to the
 * foreground. Each business-hours row is routed by its day number to one TextView, and the
 * customer's routeDays string is expanded into day names.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.BusinessHoursDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class BusinessHoursActivity extends BasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_businesshours);
        currentAct = this;
	}

	@Override
	public void init() {

	}

	@Override
	public void initListeners() {

	}

	@Override
	public Object mapViewToObject() {
		return null;
	}

	@Override
	public void mapObjectToView() {
		// Assumes the current customer ID resolves to a row; the name and number below are read
		// from it directly.
		CustomerDTO selectedCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		List<BusinessHoursDTO> businessHoursList = DatabaseHelper.getInstance().getBusinessHourDbManager().getBusinessHours();
        // Stays false unless a row with day number 0 appears, and that decides the break labels'
        // visibility after the loop.
        boolean isBreakHour = false;

        TextView txtCustomer = (TextView) findViewById(R.id.txtCustomerName);
        TextView txtAccountNo = (TextView) findViewById(R.id.txtAccountNo);

        txtCustomer.setText(selectedCustomer.getCustomerName());
        txtAccountNo.setText(String.valueOf(selectedCustomer.getCustomerNumber()));
		
		for (BusinessHoursDTO businessHours : businessHoursList)
		{
			TextView openingHours = null;
            // Day number 0 holds the break period from breakStart and breakEnd; 1 to 7 select the
            // Monday through Sunday fields.
            switch ((int) businessHours.getDayNumber()) {
                case 0:
                    openingHours = (TextView) findViewById(R.id.txtBreakOpenHours);
                    openingHours.setText(businessHours.getBreakStart() + " - " + businessHours.getBreakEnd());
                    if (!(((TextView) findViewById(R.id.txtBreakOpenHours)).getVisibility() == View.VISIBLE && (((TextView) findViewById(R.id.txtBreak)).getVisibility() == View.VISIBLE))) {
                        ((TextView) findViewById(R.id.txtBreakOpenHours)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.txtBreak)).setVisibility(View.VISIBLE);
                    }
                    isBreakHour = true;
                    break;
                case 1:
                    openingHours = (TextView) findViewById(R.id.txtMondayOpenHours);
                    break;
                case 2:
                    openingHours = (TextView) findViewById(R.id.txtTuesdayOpenHours);
                    break;
                case 3:
                    openingHours = (TextView) findViewById(R.id.txtWednesdayOpenHours);
                    break;
                case 4:
                    openingHours = (TextView) findViewById(R.id.txtThursdayOpenHours);
                    break;
                case 5:
                    openingHours = (TextView) findViewById(R.id.txtFridayOpenHours);
                    break;
                case 6:
                    openingHours = (TextView) findViewById(R.id.txtSaturdayOpenHours);
                    break;
                case 7:
                    openingHours = (TextView) findViewById(R.id.txtSundayOpenHours);
                    break;
                default:
                    break;
            }
            // Skips day 0, whose text was already set from the break times; e.g. a row with day
            // number 3, start 08:00 and end 17:00 puts "08:00 - 17:00" in the Wednesday field.
            if(businessHours.getDayNumber() > 0)
                openingHours.setText(businessHours.getStartTime() + " - " + businessHours.getEndTime());
		}
        // INVISIBLE rather than GONE keeps the layout space of the break labels.
        if (!isBreakHour) {
            // do not display break hours
            ((TextView) findViewById(R.id.txtBreakOpenHours)).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.txtBreak)).setVisibility(View.INVISIBLE);
        }

        // set delivery days
        showDeliveryDays(selectedCustomer.getRouteDays());
	}

    private void showDeliveryDays(String routeDays) {
        // An empty string leaves both delivery-day labels at their layout defaults.
        if ("".equals(routeDays)) {
            return;
        }

        TextView txtDeliveryDays = (TextView) findViewById(R.id.txtDeliveryDays);
        TextView lblDeliveryDays = (TextView) findViewById(R.id.lblDeliveryDays);
        // A single character selects the singular label; e.g. "3" shows one day name with no
        // trailing line breaks.
        if (routeDays.length() == 1) {
            lblDeliveryDays.setText(getResources().getString(R.string.txtDeliveryDay));
            txtDeliveryDays.setText(Utils.getDayOfTheWeek(routeDays));
        } else {
            lblDeliveryDays.setText(getResources().getString(R.string.txtDeliveryDays));
            StringBuilder sb = new StringBuilder("");
            // Each character is one day code; e.g. "25" yields two day names, each followed by two
            // line breaks.
            for (int i = 0; i < routeDays.length(); i++) {
                String routeDay = String.valueOf(routeDays.charAt(i));
                sb.append(Utils.getDayOfTheWeek(routeDay) + "\n\n");
            }
            txtDeliveryDays.setText(sb.toString());
        }
    }

}
