/*
 * An EditText that selects all of its text whenever it gains focus; each of the three constructors
 * turns this on after the superclass setup.
 */
package ralmetix.AndroidHelper.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SelectAllEditText extends EditText {

	public SelectAllEditText(Context context) {
		super(context);
		setSelectAllOnFocus(true);
	}

	public SelectAllEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSelectAllOnFocus(true);
	}

	public SelectAllEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSelectAllOnFocus(true);
	}

}
