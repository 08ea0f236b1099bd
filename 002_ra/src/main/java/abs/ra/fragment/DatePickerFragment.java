package abs.ra.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.time.LocalDate;

/**
 * Shows a calendar-style date picker opened on today's date and reports the chosen date to the
 * listener registered through setDatePickerListener, converting the dialog's zero-based month to
 * the range 1 to 12.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DatePickerListener {
        void onDateChanged(int year, int month, int day);
    }

    private DatePickerListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get today's date
        LocalDate today = LocalDate.now();

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                this,
                today.getYear(),
                today.getMonthValue() - 1,
                today.getDayOfMonth()
        );

        datePickerDialog.getDatePicker().setCalendarViewShown(true);
        datePickerDialog.getDatePicker().setSpinnersShown(false);

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Converts back, so picking March delivers 3; the listener must be set before a date is
        // confirmed, since it is called without a null check.
        listener.onDateChanged(year, monthOfYear + 1, dayOfMonth);
    }

    public void setDatePickerListener(DatePickerListener listener) {
        this.listener = listener;
    }
}
