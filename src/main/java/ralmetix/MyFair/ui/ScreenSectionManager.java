/*
 * Steps through the questions of one Section and hands back the collected answers as a
 * SectionAnswer. onCreate builds a SectionWithQuestion from the launching intent, pairs earlier
 * answers with questions by ID, and starts a SectionQuestionFetcher. The fetcher picks the next or
 * previous question together with its neighbours that share its group number. onPostExecute opens
 * ScreenSection for one question or ScreenSectionMultipleQuestions for several. onActivityResult
 * stores the returned answers, updates sighting times, and then fetches again in the direction the
 * result code asks or finishes; the SectionWithQuestion is the state all of them share and is
 * retained across configuration changes.
 */
package ralmetix.MyFair.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;

import ralmetix.AndroidHelper.lang.TimeDuration;
import ralmetix.MyFair.GlobalVariables;
import ralmetix.MyFair.R;
import ralmetix.MyFair.model.Question;
import ralmetix.MyFair.model.QuestionItemAnswers;
import ralmetix.MyFair.model.QuestionnaireAnswer;
import ralmetix.MyFair.model.Section;
import ralmetix.MyFair.model.SectionAnswer;
import ralmetix.Questionnaires.QnAManager;

import java.util.Date;
import java.util.Vector;

public class ScreenSectionManager extends Activity {

	/**
	 * Request codes tell onActivityResult which kind of question screen returned, since the two
	 * send answers back in different shapes: one QuestionItemAnswers or an array of them.
	 */
	private static final int REQUEST_CODE_SHOW_SECTION_QUESTION = 1;
	private static final int REQUEST_CODE_SHOW_SECTION_MULTIPLE_QUESTIONS = 2;
	
	public static final String EXTRA_SECTION = "ralmetix.fieldservice.extra.section";
	public static final String EXTRA_SECTION_QUESTION_POSITION = "ralmetix.fieldservice.extra.sectionQuestionPosition";
	/**
	 * When true, the walk begins at the last group of the section and moves backward.
	 */
	public static final String EXTRA_START_FROM_END = "ralmetix.fieldservice.extra.startfromend";
	private boolean startFromEnd = false; 
	private SectionWithQuestion sectionedQuestion;
	/**
	 * Position to jump to on the next fetch instead of stepping by one; any returning question
	 * screen clears it, so it applies to the first fetch only.
	 */
	private Integer selectedPosition;
	/**
	 * Read from the EXTRA_IS_SUMMARY_EDIT extra and passed unchanged to every question screen this
	 * activity starts.
	 */
	private boolean isSummary;
	
	public static final String RETURN_EXTRA_SECTION_ANSWER = "ralmetix.fieldservice.extra.sectionanswers";
	

	/**
	 * Dropping these references does not affect the state handed over by
	 * onRetainNonConfigurationInstance, which the platform calls before onDestroy, so a recreated
	 * activity still receives it.
	 */
	@Override
	protected void onDestroy()
	{
		try
		{
			sectionedQuestion = null;
			selectedPosition = null;
		}
		catch (Exception ex)
		{
			//if the release wont succeed- we don't care.
			ex.printStackTrace();
		}
		System.gc();
		super.onDestroy();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.questionmanagerwaitscreen);
		
		super.onCreate(savedInstanceState);
		
		PackageInfo pInfo = null;
		
		try
		{
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		String title = getString(R.string.app_name);
		setTitle(title + " " + (pInfo != null ? pInfo.versionName : ""));
		
		if(savedInstanceState == null)
		{
			sectionedQuestion = new SectionWithQuestion();
			
			// The section extra is required, because its question array is read right below.
			sectionedQuestion.currentSection = (Section)getIntent().getParcelableExtra(EXTRA_SECTION);
			try
			{
				startFromEnd = getIntent().getBooleanExtra(EXTRA_START_FROM_END,false);
				isSummary = getIntent().getBooleanExtra("EXTRA_IS_SUMMARY_EDIT",false);
				// Stays null when the extra is absent, so the first fetch steps normally instead
				// of jumping.
				selectedPosition = (Integer)getIntent().getSerializableExtra(EXTRA_SECTION_QUESTION_POSITION);				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			
			// One slot per question, indexed like the section's question array; a slot stays null
			// until an answer for that question is found here or returned by a question screen.
			sectionedQuestion.questionItemAnswers = new QuestionItemAnswers[sectionedQuestion.currentSection.getQuestions().length];
			
			Question questions[] = sectionedQuestion.currentSection.getQuestions();
			QuestionnaireAnswer answer = sectionedQuestion.currentSection.getAnswerOfQuestion();
			if(answer !=null && answer instanceof SectionAnswer)
			{
				SectionAnswer answers = (SectionAnswer)sectionedQuestion.currentSection.getAnswerOfQuestion();
				QuestionItemAnswers itemAnswer[] = answers.getAnswers();
				
				// Saved answers are paired with questions by ID, not by order: for questions [A,B]
				// and saved answers [answer of B], slot 1 receives it and slot 0 stays null. If
				// two answers share an ID, the later one wins, because the inner loop does not
				// stop at a match.
				for(int i = 0; i < questions.length; i++)
				{
					Question question = questions[i];
					
					for(QuestionItemAnswers questionItemAnswer: itemAnswer)
					{
						if(questionItemAnswer!=null && questionItemAnswer.getQuestionID().equals(question.getID()))
							sectionedQuestion.questionItemAnswers[i] = questionItemAnswer;
					}
				}
			}
			
			// Both positions are set one past the end so the backward fetch steps to the last
			// index: with 6 questions, min(6,6)=6, minus one gives position 5.
			if(startFromEnd)
			{
				sectionedQuestion.currentQuestionPosition = sectionedQuestion.currentSection.getQuestions().length;
				sectionedQuestion.lastQuestionPosition = sectionedQuestion.currentSection.getQuestions().length;

				
				SectionQuestionFetcher questionfetcher = new SectionQuestionFetcher();
				questionfetcher.execute(false);
			}
			else
			{
				
				// Both positions start at -1, so this forward fetch steps to position 0 unless
				// selectedPosition overrides it.
				SectionQuestionFetcher questionfetcher = new SectionQuestionFetcher();
				questionfetcher.execute(true);
			}
		}
		else
		{
			// After a configuration change the retained state is reused instead of being rebuilt
			// from the intent. Without it, no screen is started.
			// While a question screen is still open its result continues the section, so no
			// screen is started here.
			sectionedQuestion = getLastNonConfigurationInstance();
			if(sectionedQuestion!=null && !sectionedQuestion.questionScreenOpen)
			{
				try
				{
					startFromEnd = getIntent().getBooleanExtra(EXTRA_START_FROM_END,false);
				}
				catch (Exception ex)
				{
					
				}
								
				SectionQuestionFetcher questionfetcher = new SectionQuestionFetcher();
				questionfetcher.execute(true);
			}
		}
		
		
	}
	
	/**
	 * Hands the shared state to the platform across a configuration change; onCreate gets it back
	 * through getLastNonConfigurationInstance.
	 */
	@Override
	public SectionWithQuestion onRetainNonConfigurationInstance() {
	
		return sectionedQuestion;
	}
	
	@Override
	public SectionWithQuestion getLastNonConfigurationInstance() {
		
        return (SectionWithQuestion) super.getLastNonConfigurationInstance();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Clearing it here limits the jump target to the first fetch after launch; later fetches
		// step from the stored positions.
		selectedPosition = null;
		if (sectionedQuestion != null)
			sectionedQuestion.questionScreenOpen = false;
		
		 // Runs before the result is handled, so the times are booked on the question at
		 // currentQuestionPosition, which still points into the screen that just returned.
		 updateQuestionTimeStamps(data);

		switch(requestCode)
		{
			case REQUEST_CODE_SHOW_SECTION_QUESTION:
			{
				// A single-question screen returns one QuestionItemAnswers, which replaces the
				// slot of the question it showed; data must be present here.
				QuestionItemAnswers questionAnswers = data.getParcelableExtra("ralmetix.fieldservice.extra.returnanswers");
				
				sectionedQuestion.questionItemAnswers[sectionedQuestion.currentQuestionPosition] = questionAnswers;
				//need to see if we need to go to the previous or next question
				switch(resultCode)
				{
					// RESULT_OK and RESULT_CANCELED fetch forward or backward. 11 and 12 finish
					// with the section answer in a new intent, and 1 finishes with no data. 34 and
					// 88 add the section answer to the returned intent, so its other extras travel
					// on to this activity's caller.
					case Activity.RESULT_OK:
					{
						SectionQuestionFetcher questionfetcher = new SectionQuestionFetcher();
						questionfetcher.execute(true);
						break;
					}
					case Activity.RESULT_CANCELED:
					{
						SectionQuestionFetcher questionfetcher = new SectionQuestionFetcher();
						questionfetcher.execute(false);
						break;
					}
					
					case 11:
					case 12:{
						
						setResultAndFinish(resultCode);
						break;
					}
					
					case 1:{
						
						setResult(resultCode);
						finish();
						
						break;
					}
					case 34:
					case 88:
					{
						SectionAnswer answer = new SectionAnswer();
						answer.setSectionID(sectionedQuestion.currentSection.getID());
						answer.setAnswers(sectionedQuestion.questionItemAnswers);
						
						data.putExtra("ralmetix.fieldservice.extras.answer", answer);
						
						setResult(resultCode, data);
						finish();
						break;
					}
				
				}
				break;
			}
			case REQUEST_CODE_SHOW_SECTION_MULTIPLE_QUESTIONS:
			{
				Parcelable[] parcelableExtra = data.getParcelableArrayExtra("ralmetix.fieldservice.extra.returnanswers");
				if (parcelableExtra != null) {
					// The array is copied element by element into a typed array, since a
					// Parcelable[] instance cannot be cast to QuestionItemAnswers[].
					QuestionItemAnswers[] questionMultipleAnswers = new QuestionItemAnswers[parcelableExtra.length];
					System.arraycopy(parcelableExtra, 0, questionMultipleAnswers, 0, parcelableExtra.length);
					// Each returned answer is placed by matching its question ID against the whole
					// section, so the order of the returned array does not matter.
					for (QuestionItemAnswers questionItemAnswer : questionMultipleAnswers) {
						for (int i = 0; i < sectionedQuestion.currentSection.getQuestions().length; i++) {
							Question question = sectionedQuestion.currentSection.getQuestions()[i];
							if (question.getID().equals(questionItemAnswer.getQuestionID())) {
								sectionedQuestion.questionItemAnswers[i] = questionItemAnswer;
							}
						}
					}
					switch (resultCode) {
						case Activity.RESULT_OK:{//Next
							SectionQuestionFetcher questionfetcher = new SectionQuestionFetcher();
							questionfetcher.execute(true);
							break;
						}
						case Activity.RESULT_CANCELED:{//Back
							SectionQuestionFetcher questionfetcher = new SectionQuestionFetcher();
							questionfetcher.execute(false);
							break;
						}
						case 11:
						case 12: {
							setResultAndFinish(resultCode);
							break;
						}
					}
				}
				// These codes are handled even when no answers array was returned.
				if (resultCode == 1) {
					setResult(resultCode);
					finish();
				} else if (resultCode == 88 || resultCode == 34) {
					SectionAnswer answer = new SectionAnswer();
					answer.setSectionID(sectionedQuestion.currentSection.getID());
					answer.setAnswers(sectionedQuestion.questionItemAnswers);
					data.putExtra("ralmetix.fieldservice.extras.answer", answer);
					setResult(resultCode, data);
					finish();
				}
			}
		
	
		}
		
		
	}
	
	/**
	 * The back key is ignored, so the section ends only through a question screen's result code or
	 * by stepping past either end of the question list.
	 */
	@Override
	public void onBackPressed() {
		
		//do nothing.
	
	}
	/**
	 * set the result(both internal and when we are done showing the questions
	 * @param result- the result
	 */
	private void setResultAndFinish(int result)
	{
		SectionAnswer answer = new SectionAnswer();
		answer.setSectionID(sectionedQuestion.currentSection.getID());
		answer.setAnswers(sectionedQuestion.questionItemAnswers);
		Intent dataReturn = new Intent();
		dataReturn.putExtra("ralmetix.fieldservice.extras.answer", answer);
		
		setResult(result, dataReturn);
		finish();
	}
	
	/**
	 * Update the times stamps of the question/sections after the question returned.
	 * @param dataReturn the intent returned by the question screen
	 */
	private void updateQuestionTimeStamps(Intent dataReturn)
	{
		long openingIntentMillis = 0;
		long closingIntentMillis = 0;
		// Any exception, such as from a null intent or a position outside the question array, is
		// printed and leaves the times wholly or partly unchanged.
		try
		{
			if(sectionedQuestion.currentSection.getQuestions()[sectionedQuestion.currentQuestionPosition] instanceof Question)
			{
				if( dataReturn.hasExtra("openingDate"))		//if we have an opening date, we need to update the first sighting.
				{
					openingIntentMillis =  dataReturn.getLongExtra("openingDate",GlobalVariables.GetCurrentDBTime().getTime());
					Date openingIntentDate = new Date(openingIntentMillis);
					Date openingCurrentDate = sectionedQuestion.currentSection.getQuestions()[sectionedQuestion.currentQuestionPosition].getFirstSighting();
					if(openingCurrentDate == null)		//first question sighting
					{
						sectionedQuestion.currentSection.getQuestions()[sectionedQuestion.currentQuestionPosition].setFirstSighting(openingIntentDate);
					}
				}
				if( dataReturn.hasExtra("closingDate"))		//if we have a closing date, we need to update the last sighting.
				{	
					closingIntentMillis = dataReturn.getLongExtra("closingDate",GlobalVariables.GetCurrentDBTime().getTime());
					Date closingIntentDate = new Date(closingIntentMillis);
					sectionedQuestion.currentSection.getQuestions()[sectionedQuestion.currentQuestionPosition].setLastSighting(closingIntentDate);
				}
				
			
				long currentDuration =  sectionedQuestion.currentSection.getQuestions()[sectionedQuestion.currentQuestionPosition].getSightingDuration();
				
				//the duration between the closing and opening dates of the question. in milliseconds
				long timeDifferenceMillis = closingIntentMillis - openingIntentMillis;
						
				//update the complete Questionnaire Duration (each question duration make up the total questionnaire duration
				QnAManager.questionnaireDuration+= timeDifferenceMillis;
				
				// With openingDate 10,000 ms and closingDate 25,500 ms, 15,500 ms is added to the
				// questionnaire total, and the same span, turned into seconds by TimeDuration, is
				// added to the question's stored duration. A missing extra leaves its side at 0.
				TimeDuration td = new TimeDuration(timeDifferenceMillis);
				long timeDiffSeconds = td.getDurationInSeconds();
				//add the new duration
				sectionedQuestion.currentSection
					.getQuestions()[sectionedQuestion.currentQuestionPosition]
							.setSightingDuration(currentDuration + timeDiffSeconds);
				
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Chooses the next screen's questions on a background thread by changing
	 * currentQuestionPosition and lastQuestionPosition in the shared state; onPostExecute then
	 * reads those positions on the main thread to launch a screen or finish. The argument is true
	 * for forward and false for backward.
	 */
	private class SectionQuestionFetcher extends AsyncTask<Boolean, Void, Question[]> 
	{

		@Override
		protected Question[] doInBackground(Boolean... next) {
			
			// Highest valid index; a position outside 0..questionCount means the walk has left the
			// section.
			int questionCount = sectionedQuestion.currentSection.getQuestions().length - 1;
			
			// Take group numbers [5,5,7,7,7,9]. The first forward fetch lands on 0 and gathers 0
			// and 1 (current=0, last=1). The next forward fetch starts from max(1,0)=1 and gathers
			// 2, 3 and 4 (current=2, last=4). A backward fetch then starts from min(4,2)=2, steps
			// to 1 and gathers 1 and 0 (current=1, last=0).
			if (next[0])
				//Questions with the same group id were shown together, sync with the last shown question number
				sectionedQuestion.currentQuestionPosition = sectionedQuestion.lastQuestionPosition > sectionedQuestion.currentQuestionPosition  ? sectionedQuestion.lastQuestionPosition : sectionedQuestion.currentQuestionPosition;
			else
				sectionedQuestion.currentQuestionPosition = sectionedQuestion.lastQuestionPosition < sectionedQuestion.currentQuestionPosition  ? sectionedQuestion.lastQuestionPosition : sectionedQuestion.currentQuestionPosition;
			
			int position;
			
			if (next[0])
				position = sectionedQuestion.currentQuestionPosition+1;
			else
				position = sectionedQuestion.currentQuestionPosition-1;
			
			// An explicit target replaces the step, but the group is still gathered from it in the
			// chosen direction.
			if(selectedPosition != null)
				position = selectedPosition;
				
			sectionedQuestion.currentQuestionPosition = position;
			
			// Returning null makes onPostExecute finish the section; the stored position is kept
			// so it can tell a walk off the front from a walk off the back.
			if(position < 0 || position > questionCount)
				return null;
			else
			{
				Question[] sectionQuestions = sectionedQuestion.currentSection.getQuestions();
				Vector<Integer> sameGroupQuestionsPositions = new Vector<Integer>();
				sameGroupQuestionsPositions.add(position);
				Integer firstQuestionGroupID = sectionQuestions[position].getGroupNumber();
				
				Question[] questions;
				
				if (next[0])
				{
					// Gathers following questions while their group number matches and stops at
					// the first that differs. The == test also matches two null group numbers, so
					// adjacent questions without one are gathered together; equals covers equal
					// values held in different Integer objects.
					for (int i = position + 1;i<sectionQuestions.length; i++)
					{
						if (firstQuestionGroupID == sectionQuestions[i].getGroupNumber())
							sameGroupQuestionsPositions.add(i);
						else if (firstQuestionGroupID != null && firstQuestionGroupID.equals(sectionQuestions[i].getGroupNumber()))
							sameGroupQuestionsPositions.add(i);
						else
							break;
					}
					
					questions = new Question[sameGroupQuestionsPositions.size()];
					
					for (int i = 0; i < sameGroupQuestionsPositions.size(); i++)
					{
						questions[i] = sectionQuestions[sameGroupQuestionsPositions.get(i)];
					}
					
					// The far end of the gathered run; the next fetch syncs its starting point
					// from it.
					sectionedQuestion.lastQuestionPosition = sameGroupQuestionsPositions.lastElement();
					
					return questions;
				}
				else
				{
					for (int i = position - 1;i>-1; i--)
					{
						if (firstQuestionGroupID == sectionQuestions[i].getGroupNumber())
							sameGroupQuestionsPositions.add(i);
						else if (firstQuestionGroupID != null && firstQuestionGroupID.equals(sectionQuestions[i].getGroupNumber()))
							sameGroupQuestionsPositions.add(i);
						else
							break;
					}
					
					questions = new Question[sameGroupQuestionsPositions.size()];
					
					// Positions were gathered in descending order, so they are read back reversed
					// to hand the questions over in section order.
					for (int i = 0; i < sameGroupQuestionsPositions.size(); i++)
					{
						questions[i] = sectionQuestions[sameGroupQuestionsPositions.get(sameGroupQuestionsPositions.size() - 1 - i)];
					}
					
					// After a backward fetch the far end is the lowest index, while
					// currentQuestionPosition keeps the highest.
					sectionedQuestion.lastQuestionPosition = sameGroupQuestionsPositions.lastElement();
					
					return questions;
				}
				
			}
		}
		
		@Override
		protected void onPostExecute(Question[] result) {
			if (result != null) {
				if (result.length > 1) {
					Intent intent = new Intent(ScreenSectionManager.this,ScreenSectionMultipleQuestions.class);
					
					// updateQuestionTimeStamps later looks for openingDate and closingDate in the
					// intent that comes back.
					intent.putExtra("openingDate", GlobalVariables.GetCurrentDBTime().getTime());
					intent.putExtra("ralmetix.fieldservice.extra.questions", result);
					intent.putExtra("ralmetix.fieldservice.extra.items", sectionedQuestion.currentSection.getItems());
					intent.putExtra("ralmetix.fieldservice.extra.sectionname", sectionedQuestion.currentSection.getTitle());
					intent.putExtra("ralmetix.fieldservice.extra.sectionposition", sectionedQuestion.currentSection.getPosition());
					// The whole answers array is passed, since this screen covers several slots.
					intent.putExtra("ralmetix.fieldservice.extra.questionanswers", sectionedQuestion.questionItemAnswers);
					
					// The lowest index of the run: currentQuestionPosition after a forward fetch,
					// lastQuestionPosition after a backward one.
					intent.putExtra("ralmetix.fieldservice.extra.current_position_in_section", Math.min(sectionedQuestion.currentQuestionPosition, sectionedQuestion.lastQuestionPosition));
					
					// If questionnaire has branching, and we are in edit mode, set the
					// corresponding answer of all questions, if exists
					if(QnAManager.getCurrentQuestionnaire().getHasBranching() !=null && QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.inEditBranchMode && sectionedQuestion.currentSection.getEditedAnswer()!=null){
						intent.putExtra("ralmetix.fieldservice.extra.questionanswers", ((SectionAnswer) sectionedQuestion.currentSection.getEditedAnswer()).getAnswers());
					}
					
					intent.putExtra("EXTRA_IS_SUMMARY_EDIT", isSummary);
					
					// Setting the intent's action to be VIEW and then starting the activity
					intent.setAction(Intent.ACTION_VIEW);
					// Set before starting, so a configuration change while the screen is open does
					// not launch a second screen from onCreate.
					sectionedQuestion.questionScreenOpen = true;
					startActivityForResult(intent, REQUEST_CODE_SHOW_SECTION_MULTIPLE_QUESTIONS);
				} else {
					Intent intent = new Intent(ScreenSectionManager.this,ScreenSection.class);
					
					intent.putExtra("openingDate", GlobalVariables.GetCurrentDBTime().getTime());
					
					intent.putExtra("ralmetix.fieldservice.extra.question", result[0]);
					intent.putExtra("ralmetix.fieldservice.extra.items", sectionedQuestion.currentSection.getItems());
					intent.putExtra("ralmetix.fieldservice.extra.sectionname", sectionedQuestion.currentSection.getTitle());
					intent.putExtra("ralmetix.fieldservice.extra.sectionposition", sectionedQuestion.currentSection.getPosition());
					// Only the slot at currentQuestionPosition is passed.
					intent.putExtra("ralmetix.fieldservice.extra.questionanswers", sectionedQuestion.questionItemAnswers[sectionedQuestion.currentQuestionPosition]);
					
					intent.putExtra("ralmetix.fieldservice.extra.current_question_position", sectionedQuestion.currentQuestionPosition);
					
					// If questionnaire has branching, and we are in edit mode, set the
					// corresponding answer of the current question, if exists
					if(QnAManager.getCurrentQuestionnaire().getHasBranching() !=null && QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.inEditBranchMode && sectionedQuestion.currentSection.getEditedAnswer()!=null){
						intent.putExtra("ralmetix.fieldservice.extra.questionanswers", ((SectionAnswer) sectionedQuestion.currentSection.getEditedAnswer()).getAnswers()[sectionedQuestion.currentQuestionPosition]);
					}
					
					intent.putExtra("EXTRA_IS_SUMMARY_EDIT", isSummary);
					
					// Setting the intent's action to be VIEW and then starting the activity
					intent.setAction(Intent.ACTION_VIEW);
					sectionedQuestion.questionScreenOpen = true;
					startActivityForResult(intent, REQUEST_CODE_SHOW_SECTION_QUESTION);
				}
			} else {
				// A negative position, as after stepping back from index 0, finishes with
				// RESULT_CANCELED; a position past the end finishes with RESULT_OK.
				if(sectionedQuestion.currentQuestionPosition<0)
					setResultAndFinish(Activity.RESULT_CANCELED);
				else
					setResultAndFinish(Activity.RESULT_OK);
			}
		}
	}
	

	/**
	 * Kept as one object so the platform can retain it across configuration changes. The -1
	 * starting positions let the first forward step land on 0, and questionItemAnswers runs
	 * parallel to currentSection's question array.
	 */
	public class SectionWithQuestion
	{
		public Section currentSection;
		public int currentQuestionPosition = -1;
		public int lastQuestionPosition = -1;
		public QuestionItemAnswers questionItemAnswers[];
		public boolean questionScreenOpen;
	}

}
