package ralmetix.AndroidHelper.widgets;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Writes the picked date into a text view in the locale's date format, then hands the date on to
 * the given listener, if any.
 */
public class DateSetListenerWithTextSetter implements DatePickerDialog.OnDateSetListener {

	private final TextView viewEdit;
	private final DatePickerDialog.OnDateSetListener listener;

	public DateSetListenerWithTextSetter(TextView viewEdit, DatePickerDialog.OnDateSetListener listener) {
		this.viewEdit = viewEdit;
		this.listener = listener;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.set(year, monthOfYear, dayOfMonth);
		viewEdit.setText(DateFormat.getDateInstance().format(c.getTime()));
		if (listener != null) {
			listener.onDateSet(view, year, monthOfYear, dayOfMonth);
		}
	}
}
