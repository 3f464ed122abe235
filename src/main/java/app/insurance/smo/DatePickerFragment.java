/*
 * Date-picker dialog that opens on a date passed as "dateStr" in dd.MM.yyyy form, or on today
 * otherwise. It reports the picked day to the host activity through OnDateSelectListener. onAttach
 * requires the host to implement that interface and throws at once if it does not.
 */
package app.insurance.smo;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import androidx.fragment.app.DialogFragment;

public class DatePickerFragment extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {
    private OnDateSelectListener listener;

    public interface OnDateSelectListener {
        void onDateSelected(Calendar date);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        Bundle bundle = getArguments();
        // Null arguments, a missing key or an empty string all fall back to today.
        if (null != bundle && null != bundle.getString("dateStr") && bundle.getString("dateStr").length() > 0) {
            String dateStr = bundle.getString("dateStr");
            DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

            try {
                // An unparsable string is swallowed and today stays selected; SimpleDateFormat is
                // lenient by default, so day 32 of a month rolls into the next month instead of
                // failing.
                c.setTime(df.parse(dateStr));
            } catch (ParseException e) {
            }
        }
        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based and DatePickerDialog takes and returns them the same way,
        // so no shift is needed.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnDateSelectListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDateSelectListener");
        }

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        final Calendar selectedDate = Calendar.getInstance();
        // The Calendar starts from the current time, so its hours, minutes and seconds are those
        // at the moment of selection, not midnight.
        selectedDate.set(year, month, day);
        listener.onDateSelected(selectedDate);
    }
}
