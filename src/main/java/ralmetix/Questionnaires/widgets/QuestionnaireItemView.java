/*
 * Row view for the questionnaire map: it inflates a layout holding a position label and a title
 * label inside an inner linear layout. Its setters fill the labels, indent the block for questions
 * inside a section and colour section headings differently. A recycled row keeps its earlier state
 * until each setter is called again.
 */
package ralmetix.Questionnaires.widgets;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralmetix.MyFair.R;

public class QuestionnaireItemView extends RelativeLayout{

	private TextView txtQuestionPosition;
	private TextView txtQuestionTitle;
	private LinearLayout qItemLayout;
	
	public QuestionnaireItemView(Context context) {
		super(context);
		
		inflate(context, R.layout.questionnaireitem_view, this);
		
		qItemLayout = (LinearLayout)findViewById(R.id.qItemLayout);
		txtQuestionPosition = (TextView)findViewById(R.id.txtQuestionPosition);
		txtQuestionTitle = (TextView)findViewById(R.id.txtQuestionTitle);
	}
	
	public void setQuestionPosition(int position)
	{
		txtQuestionPosition.setText(String.valueOf(position) + ".");
	}
	
	public void setQuestionTitle(String title)
	{
		txtQuestionTitle.setText(title);
	}
	
	public void setQuestionInSection(boolean inSection)
	{
		// A new LayoutParams replaces the old one on every call, so margins from an earlier bind
		// do not carry over.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Questions inside a section get a 40-pixel left indent and 10 pixels on top; other rows
		// get 20 pixels above and below with no indent.
		if(inSection)
			params.setMargins(40, 10, 0, 0);
		else
			params.setMargins(0, 20, 0, 20);
		
		qItemLayout.setLayoutParams(params);
	}
	
	public void setTextColor(boolean isSection)
	{
		try
		{
			// Only the title colour depends on the flag, blue for sections and white otherwise;
			// the position label is blue in both cases.
			if(isSection)
			{
				txtQuestionPosition.setTextColor(getContext().getResources().getColor(R.color.reader_blue));
				txtQuestionTitle.setTextColor(getContext().getResources().getColor(R.color.reader_blue));
			}
			else
			{
				txtQuestionPosition.setTextColor(getContext().getResources().getColor(R.color.reader_blue));
				txtQuestionTitle.setTextColor(getContext().getResources().getColor(R.color.white));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
