/*
 * Builds the detail rows of one answered questionnaire, one QuestionnaireLogDetailsView per
 * question. setSectionsAndAnswers clears and refills a row with the section, the question and its
 * answers. Questions with items get one line per item that has a matching answer, through
 * setItemWithAnswer. Other questions show their first answer through setSimpleAnswer. Photo and
 * multi-photo widgets are removed unless the answer calls for them, because recycled rows may
 * still hold them.
 */
package ralmetix.Questionnaires.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ralmetix.MyFair.R;
import ralmetix.MyFair.model.AnswerSetAnswer;
import ralmetix.MyFair.model.Info;
import ralmetix.MyFair.model.QuestionnaireLogDetailsInfo;
import ralmetix.Questionnaires.widgets.QuestionnaireLogDetailsView;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.Vector;

public class QuestionnaireLogDetailsAdapter extends BaseAdapter {
	private Context										context;
	private Vector<QuestionnaireLogDetailsInfo>			qLogDetailInfos;
	/**
	 * Passed as the negated flag to addPhoto for photo answers.
	 */
	private boolean										fromLog;
	
	public QuestionnaireLogDetailsAdapter(Context context, Vector<QuestionnaireLogDetailsInfo> qLogDetailsInfo, boolean fromLog){
		this.context = context;
		qLogDetailInfos = qLogDetailsInfo;
		this.fromLog = fromLog;
	}

	@Override
	public int getCount() {
		return qLogDetailInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return qLogDetailInfos.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QuestionnaireLogDetailsInfo			qInfo = qLogDetailInfos.elementAt(position);
		QuestionnaireLogDetailsView			qDetails;
		if(convertView == null)
			qDetails = (new SoftReference<QuestionnaireLogDetailsView>(new QuestionnaireLogDetailsView(context))).get();
		else
			qDetails = (QuestionnaireLogDetailsView) convertView;
		setSectionsAndAnswers(qInfo, qDetails);
		return qDetails;
	}
	
	/**
	 * Any exception while filling a row is printed and leaves the row partly filled.
	 */
	private void setSectionsAndAnswers(QuestionnaireLogDetailsInfo qInfo, QuestionnaireLogDetailsView answerView){
		try{
			if(qInfo.getSection() != null){
				// Both branches show the section line. A question with no section just gets an
				// empty title.
				answerView.setSectionVisibility(true);
				answerView.setSectionTitle(qInfo.getSection().getText());
			}
			else{
				answerView.setSectionVisibility(true);
				answerView.setSectionTitle("");
			}
			answerView.setQuestionTitle(qInfo.getQuestion().getText());
			// Recycled rows still hold the answers of their last question, so they are cleared
			// before new ones are added.
			answerView.removeAnswers();
			if(qInfo.getItems() != null){
				// Each item is matched to answers by comparing item ids as strings, ignoring case.
				// An item with several matching answers gets a line for each. Items with no match
				// add nothing.
				for(Info<UUID> item: qInfo.getItems()){
					if(qInfo.getAnswers() != null){
						for(AnswerSetAnswer answer: qInfo.getAnswers()){
							if(answer.getItemID().toString().equalsIgnoreCase(item.getiD().toString()))
								setItemWithAnswer(answerView, item, answer);
						}
					}
				}
				answerView.removePhoto();
				answerView.removeMultiPhotoIndicator();
			}
			else if(qInfo.getAnswers() != null && qInfo.getAnswers().length > 0)
				setSimpleAnswer(answerView, qInfo.getAnswers()[0]);
			else{
				answerView.removePhoto();
				answerView.removeMultiPhotoIndicator();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Takes the first non-null of text, numeric, date and boolean, in that order. An answer with
	 * none of these adds no line.
	 */
	private void setItemWithAnswer(QuestionnaireLogDetailsView answerView, Info<UUID> item, AnswerSetAnswer answer){
		try{
			String						answerValue = null;
	
			// The numeric value is shown through intValue, so a value such as 3.7 shows as "3".
			if(answer.getTextValue() != null)
				answerValue = answer.getTextValue();
			else if(answer.getNumericValue() != null)
				answerValue = String.valueOf(answer.getNumericValue().intValue());
			else if(answer.getDateValue() != null){
				SimpleDateFormat	sdf = new SimpleDateFormat("dd/MM/yyyy");
				answerValue = sdf.format(answer.getDateValue());
			}
			else if(answer.getBooleanValue() != null){
				if(answer.getBooleanValue() == true)
					answerValue = context.getString(R.string.YES);
				else
					answerValue = context.getString(R.string.NO);
			}
			if(answerValue != null)
				answerView.addItemWithAnswer(item.getText(), answerValue);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shows one answer by precedence. Text comes first. A photo count above 0 with no binary value
	 * shows the multi-photo indicator. Binary data is shown only for question type 40. Number,
	 * date and boolean follow. Multiple choices are always added after that.
	 */
	private void setSimpleAnswer(QuestionnaireLogDetailsView answerView, AnswerSetAnswer answer){
		try{
			if(answer.getTextValue() != null)
				answerView.addAnswer(answer.getTextValue());
			else if(answer.getNumberOfPhotos() != null && answer.getNumberOfPhotos()>0 && answer.getBinaryValue() == null)
				answerView.showMultiPhotoIndicator(answer.getNumberOfPhotos());
			else if(answer.getBinaryValue() != null){
				switch (answer.getQuestion().getQuestionType()) {
				case 40:	// photo question
					answerView.addPhoto(answer.getBinaryValue(), !fromLog);
					break;
				}
			}
			else if(answer.getNumericValue() != null)
				answerView.addAnswer(String.valueOf(answer.getNumericValue().intValue()));
			else if(answer.getDateValue() != null){
				SimpleDateFormat	sdf = new SimpleDateFormat("dd/MM/yyyy");
				answerView.addAnswer(sdf.format(answer.getDateValue()));
			}
			else if(answer.getBooleanValue() != null){
				String		boolAnswer;
				if(answer.getBooleanValue() == true)
					boolAnswer = context.getString(R.string.YES);
				else
					boolAnswer = context.getString(R.string.NO);
				answerView.addAnswer(boolAnswer);
			}
			
			if(answer.getMultipleChoices() != null && answer.getMultipleChoices().length > 0){
				for(int i=0;i<answer.getMultipleChoices().length;i++){
					// Rankings are prefixed only when there is exactly one per choice, giving a
					// line such as "2 - Red". Otherwise the choices are listed plain.
					if(answer.getRankings() != null && answer.getRankings().length == answer.getMultipleChoices().length)
						answerView.addAnswer(String.valueOf((int)answer.getRankings()[i]) + " - " + answer.getMultipleChoices()[i]);
					else
						answerView.addAnswer(answer.getMultipleChoices()[i]);
				}
			}
			
			// Photo and multi-photo widgets are cleared for every other question type, so a
			// recycled row does not keep a previous question's photo. Type 110 is the one that
			// keeps the multi-photo indicator.
			if(answer.getQuestion().getQuestionType() != 40)
				answerView.removePhoto();
			if(answer.getQuestion().getQuestionType() != 110)
				answerView.removeMultiPhotoIndicator();
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e("QUESTIONNAIRE_LOG_DETAILS_ADAPTER", "Error on setting simple answer - non-itemed.");
		}
	}
}
