/*
 * Row view for a list of answered questionnaires, filling three labels with a numbered position,
 * the time of answering and the questionnaire name.
 */
package ralmetix.Questionnaires.widgets;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralmetix.MyFair.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QuestionnaireLogView extends LinearLayout {

	private TextView lblPosition;
	private TextView lblAnsweredOn;
	private TextView lblSurvey;
	
	public QuestionnaireLogView(Context context) {
		super(context);
		View.inflate(context, R.layout.questionlogview, this);
		
		lblPosition = (TextView)findViewById(R.id.lblOrder);
		lblAnsweredOn = (TextView)findViewById(R.id.lblAnsweredOn);
		lblSurvey = (TextView)findViewById(R.id.lblSurvey);
	}

	public void setPosition(int position)
	{
		// Appends a dot to the number, so position 3 shows as "3.".
		lblPosition.setText(String.valueOf(position) + ".");
	}
	
	public void setAnsweredOn(Date answeredOn)
	{
		try
		{
			// Formats as day/month/year followed by 24-hour hours and minutes in the default time
			// zone. A null date fails inside format and is caught, so the label keeps its previous
			// text.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			lblAnsweredOn.setText(sdf.format(answeredOn));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void setSurveyName(String title)
	{
		// A null or empty title shows "-", so this label is never left blank.
		if(title == null || title.equalsIgnoreCase(""))
			lblSurvey.setText("-");
		else
			lblSurvey.setText(title);
	}
}
