/*
 * Fills a list with one QuestionnaireLogView row per answered questionnaire in a shared Vector,
 * reusing recycled rows. Each row shows a 1-based number, the answer time shifted by the selected
 * event's timezone offset, and the questionnaire title.
 */
package ralmetix.Questionnaires.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.model.AnsweredQuestionnaire;
import ralmetix.Questionnaires.widgets.QuestionnaireLogView;

import java.util.Vector;

public class QuestionnaireLogAdapter extends BaseAdapter {
	public	QuestionnaireLogAdapter(Context context, Vector<AnsweredQuestionnaire> qLogInfo){
		this.context = context;
		// The Vector is kept by reference, so size and rows follow changes the caller makes to it.
		answeredQuestionnaires = qLogInfo;
	}

	@Override
	public int getCount() {
		return answeredQuestionnaires.size();
	}

	@Override
	public AnsweredQuestionnaire getItem(int position) {
		return answeredQuestionnaires.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnsweredQuestionnaire	qInfo = answeredQuestionnaires.elementAt(position);
		QuestionnaireLogView	qView;
		if (convertView == null) 
			qView = new QuestionnaireLogView(context);
		else
			qView = (QuestionnaireLogView)convertView;
		
		// Rows are numbered from 1, so position 0 shows as 1.
		qView.setPosition(position + 1);
		// Needs a selected event from CommonHelper whenever a row is drawn, since its timezone
		// offset shifts the stored answer time.
		qView.setAnsweredOn(CommonHelper.adjustTime(qInfo.getDateAnswered(), CommonHelper.getSelectedEvent().getTimezoneOffset()));
		if(qInfo.getQuestionnaireTitle() != null)
			qView.setSurveyName(qInfo.getQuestionnaireTitle());
		else
			qView.setSurveyName(null);
		
	    return qView;
	}

	private Context									context;
	private	Vector<AnsweredQuestionnaire>			answeredQuestionnaires;
}
