package ralmetix.Questionnaires.widgets;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralmetix.MyFair.R;

/**
 * One option row of a question list, inflated from the given answerview_choice_* layout. The
 * list's choice mode checks the row through Checkable, which is handed on to the row's check
 * widget.
 */
public class AnswerView extends LinearLayout implements Checkable {

	private TextView answerTitle;
	private Checkable checkItem;

	public AnswerView(Context context, int layoutResId) {
		super(context);
		inflate(context, layoutResId, this);
		answerTitle = (TextView) findViewById(R.id.answerTitle);
		View check = findViewById(R.id.checkItem);
		if (check instanceof Checkable) {
			// The row, not the check widget, takes the clicks, so the list's item click fires.
			check.setFocusable(false);
			check.setClickable(false);
			checkItem = (Checkable) check;
		}
	}

	public void setAnswerTitle(String title) {
		answerTitle.setText(title);
	}

	@Override
	public boolean isChecked() {
		return checkItem != null && checkItem.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		if (checkItem != null)
			checkItem.setChecked(checked);
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}
}
