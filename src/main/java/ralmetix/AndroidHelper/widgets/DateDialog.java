package ralmetix.AndroidHelper.widgets;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * Date picker dialog that starts at the given date.
 */
public class DateDialog extends DatePickerDialog {

	public DateDialog(Calendar calendar, Context context, DatePickerDialog.OnDateSetListener listener) {
		super(context, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}
}
