package ralmetix.MyFair.ui;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import ralmetix.AndroidHelper.DisplayablesHelper;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.AndroidHelper.webservices.GsonUtils;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.R;
import ralmetix.MyFair.db.MyFairQueueManager;
import ralmetix.MyFair.db.MyFairQueueMonitor;
import ralmetix.MyFair.model.Answer;
import ralmetix.MyFair.model.DBQuestionnaireAnswer;
import ralmetix.MyFair.model.PhotoAnswer;
import ralmetix.MyFair.model.QuestionnaireAnswer;
import ralmetix.MyFair.model.QuestionnaireAnswers;
import ralmetix.MyFair.model.QuestionnaireItem;
import ralmetix.MyFair.model.QuestionnaireQuestion;
import ralmetix.MyFair.model.SectionAnswer;
import ralmetix.Questionnaires.QnAManager;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.cordova.DroidGap;

/**
 * This class is used to manage the survey page activity in which the survey questions related to a scanned contact are filled in, using web markup components.
 *
 */
public class ScreenSurveyPage extends DroidGap
{
	/**
	 * Badge ID intent extra identifier.
	 */
	public static final String EXTRA_BADGE_ID = "EXTRA_BADGE_ID";
	/**
	 * Scan ID intent extra identifier.
	 */
	public static final String EXTRA_SCAN_ID = "EXTRA_SCAN_ID";
	/**
	 * Web service submit progress dialog identifier.
	 */
	public static final int WS_SUBMIT_PROGRESS_DIALOG_ID = 33;
	/**
	 * Badge ID to be used for storing answers.
	 */
	private String badgeID;
	/**
	 * The flag to check if the Questionnaires should display the question number header or not.
	 */
	private boolean showQuestionNumber = false;
	/**
	 * Reference to the NFC Adapter on the mobile device.
	 */
	private NfcAdapter nfcAdapter;
	/**
	 * Pending intent to be used as the NFC intent.
	 */
	private PendingIntent nfcPendingIntent;
	
	/**
	 * The scan ID used for the current answers.
	 */
	private UUID scanID;
	
	/**
	 * This method is used to create any required views on the screen.
	 * The following operations are performed on creation:
	 * <ul>
	 * <li>load the landing page URL to be displayed.</li>
	 * <li>Retrieve the badge ID and scan ID passed through to the screen.</li>
	 * <li>Start a background thread to save the current questionnaire to the database.</li>
	 * <li>Create the pending intent used to receive NFC tag intents.</li>
	 * </ul>
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setIntegerProperty("splashscreen", R.drawable.loading_back);
        super.loadUrl("file:///android_asset/www/index.html", 5000);
        
        badgeID = getIntent().getStringExtra(EXTRA_BADGE_ID);
        // This may be null. The submitted answers then carry no scan ID.
        scanID = (UUID)getIntent().getSerializableExtra(EXTRA_SCAN_ID);
       
        try
        {
            // If the preference cannot be read, the default of false is kept.
            showQuestionNumber = PreferenceHelper.getPreferenceBooleanValue(this.getApplicationContext(), "showQuestionNumber");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        InitialisationTask loader = new InitialisationTask();
        loader.execute();
        
        //Create a new Thread to ensure the main screen remains responsive.
        Thread saveThread = new Thread(new Runnable() 
        {
			@Override
			public void run() 
			{
				try
				{
					// This runs off the main thread alongside the initialisation task, and a
					// failure is only logged.
					QnAManager.saveQuestionnaireToDatabase(getApplicationContext(), badgeID, QnAManager.getCurrentQuestionnaire(), scanID);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
        
        saveThread.start();
        
        //RFID/NFC pending intent creation.
        if(Build.VERSION.SDK_INT >= 10)
        {
        	nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        	// SINGLE_TOP delivers tag intents to this running instance instead of starting a new
        	// one.
        	nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }
	
	/**
	 * Inherited method from {@link DroidGap}. Extra adjustments made to handle any NFC enabled devices and disable the receival of NFC-related intents.
	 */
	@Override
	protected void onPause() 
	{
		if(nfcAdapter != null)
		{
			// Foreground dispatch must be turned off while paused, mirroring onResume.
			nfcAdapter.disableForegroundDispatch(this);
		}
		
		super.onPause();
	}
	
	/**
	 * Inherited method from {@link DroidGap}. Extra adjustments made to handle any NFC enabled devices and enable the receival of NFC-related intents.
	 */
	@Override
	protected void onResume()
	{
		try
		{
			if(nfcAdapter != null)
			{
				// Null filters and tech lists send every discovered tag to this activity.
				nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
			}
			
			super.onResume();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Overridden method from {@link Activity} to create a dialog given a specified ID.
	 * The following dialogs can be requested by this activity:
	 * <ul>
	 * <li>Web-Service submit progress dialog.</li>
	 * </ul>
	 * 
	 * If the dialog constant is not recognised as any of the built in dialogs, a null value is returned.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;
		
		switch(id)
		{
			case WS_SUBMIT_PROGRESS_DIALOG_ID:
				d = DisplayablesHelper.createProgressDialog(this, getString(R.string.PROGRESS_DIALOG_QUESTIONNAIRE_SUBMISSION_TITLE), getString(R.string.PROGRESS_DIALOG_QUESTIONNAIRE_SUBMISSION_PROMPT), true);
				break;
		}
		
		return d;
	}
	
	/**
	 * This method allows for the submission of the whole questionnaire after the completion of all questions.
	 * @param answers The possible answers created by the user.
	 */
	public void submitQuestionnaire(QuestionnaireAnswer[] answers)
	{
		try
		{
			//Determine if submission is allowed based on the event's running dates, with two days of tolerance on each side.
			Date startDate = CommonHelper.getSelectedEvent().getStartDate();
			Date endDate = CommonHelper.getSelectedEvent().getEndDate();
			Date now = new Date();
			
			// If either event date is missing, no date check applies.
			if(startDate != null && endDate != null)
			{
				// The window is widened by two days on each side. An event ending on a given day
				// still accepts submissions until two days later at the same time of day.
				startDate = DateUtils.addDays(startDate, -2);
				endDate = DateUtils.addDays(endDate, 2);
				
				// The allowOnlineSubmission preference lets submission through even outside the
				// window.
				if( (now.before(startDate) || now.after(endDate)) && !PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "allowOnlineSubmission") )
				{
					Toast.makeText(getApplicationContext(), "Submission not allowed outside this event's running dates", Toast.LENGTH_LONG).show();
					// The page closes without queueing or storing the answers.
					finish();
				}
				else
				{
					QuestionnaireSubmitter submitter = new QuestionnaireSubmitter();
					submitter.execute(answers);
				}
			}
			else
			{
				QuestionnaireSubmitter submitter = new QuestionnaireSubmitter();
				submitter.execute(answers);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Local helper method used to check the Queue initialisation.
	 * @return Whether the queue has been initialised successfully.
	 */
	private boolean isQueueActive()
	{
		boolean isActive = false;
		
		try
		{
			// The monitor and manager threads are started only when their shared static references
			// are null, so later submissions reuse the running threads. Both are given the same
			// "lock" name.
			if(CommonHelper.queueMonitor == null)
			{
	    		CommonHelper.queueMonitor = new MyFairQueueMonitor("lock", 5000L);
				Thread monitorThread = new Thread(CommonHelper.queueMonitor);
				monitorThread.setName("QueueMonitor");
				monitorThread.start();
			}
			
	        if(CommonHelper.queueManager == null)
	        {
	        	CommonHelper.queueManager = new MyFairQueueManager(CommonHelper.getDBManager(this.getApplicationContext()), "lock", this.getApplicationContext());
	        	Thread managerThread = new Thread(CommonHelper.queueManager);
	        	managerThread.setName("QueueManager");
				managerThread.start();
	        }
	        
	        // This is reached only if neither creation step threw.
	        isActive = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return isActive;
	}
	
	/**
	 * <p>Sends the JSON data of the question following the given index to the web view, if such a question exists.</p>
	 * 
	 * 
	 * @param lastIndex The index of the last question appended or popped off the user's view.
	 */
	public void appendQuestion(final int lastIndex)
	{
		Thread appendThread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					//Create a small sleep to make the UI feel smoother.
					Thread.sleep(150);
					
					String qJSON = "";
										
					// Only the single item after lastIndex is sent. With five items, lastIndex 3
					// sends item 4 and lastIndex 4 sends nothing. A one-item questionnaire never
					// appends anything.
					if(QnAManager.InitiallyFetchedQuestionnaire.size() > 1 && (lastIndex + 1) < QnAManager.InitiallyFetchedQuestionnaire.size())
					{
						// This view covers exactly one element, so the web view receives a
						// one-element array plus that element's index.
						List<QuestionnaireItem> qItems = QnAManager.InitiallyFetchedQuestionnaire.subList((lastIndex+1), (lastIndex + 2));
						qJSON = GsonUtils.createGson().toJson(qItems.toArray(new QuestionnaireItem[0]));
						sendJavascript("appendQuestion(" + qJSON + "," + String.valueOf(lastIndex+1) + ");");
					}					
					
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		
		appendThread.start();
	}
		
	/**
	 * Submits the relevant answer and answer item to the database.
	 * @param qAnswer The answer to commit to the database.
	 */
	private void submitAnswersToDatabase(QuestionnaireAnswer qAnswer)
	{
		try
		{
			UUID qID = null;
			List<QuestionnaireQuestion> qqList = null;
			
			// Only Answer and SectionAnswer carry an item ID. Other answer types are not stored.
			if(qAnswer instanceof Answer)
			{
				qID = ((Answer)qAnswer).getQuestionID();
			}
			else if(qAnswer instanceof SectionAnswer)
			{
				qID = ((SectionAnswer)qAnswer).getSectionID();
			}
			
			if(qID != null)
			{
				// The question row is found by the current questionnaire and item ID, and only the
				// first match is used.
				qqList = CommonHelper.getDBManager(this.getApplicationContext()).getQuestionnaireQuestionDao().queryBuilder().where().eq("QuestionnaireID", QnAManager.getCurrentQuestionnaire().getID()).and().eq("QuestionnaireItemID", qID).query();
			}
			
			if(qqList != null && qqList.size() > 0)
			{
				List<DBQuestionnaireAnswer> prevAnswers = CommonHelper.getDBManager(this.getApplicationContext()).getDbQuestionnaireAnswerDao().queryBuilder().where().eq("AnswerSetID", CommonHelper.currentAnswerSet.getAnswerSetID()).and().eq("QuestionnaireQuestionID", qqList.get(0).getQuestionnaireQuestionID()).query();
				
				// An existing row for this answer set and question is overwritten, so resubmitting
				// updates rather than duplicates.
				if(prevAnswers != null && prevAnswers.size() > 0)
				{
					//Only update the question if its content actually exists.
					
					if(qAnswer != null)
					{
						prevAnswers.get(0).setQuestionnaireAnswerContent(GsonUtils.createGson().toJson(qAnswer));
						prevAnswers.get(0).setDateUpdated(new Date());
						CommonHelper.getDBManager(this.getApplicationContext()).getDbQuestionnaireAnswerDao().createOrUpdate(prevAnswers.get(0));
					}
				}
				else
				{
					//Only insert the question if its content actually exists.
					
					if(qAnswer != null)
					{
						DBQuestionnaireAnswer answer = new DBQuestionnaireAnswer();
						// New rows get a random ID and a creation date, but no update date.
						answer.setQuestionnaireAnswerID(UUID.randomUUID());
						answer.setQuestionnaireQuestion(qqList.get(0));
						answer.setAnswerSet(CommonHelper.currentAnswerSet);
						answer.setDateCreated(new Date());
						answer.setQuestionnaireAnswerContent(GsonUtils.createGson().toJson(qAnswer));
						CommonHelper.getDBManager(this.getApplicationContext()).getDbQuestionnaireAnswerDao().createOrUpdate(answer);
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Overridden method from {@link DroidGap}. Release any references used in this screen.
	 */
	@Override
	public void onDestroy()
	{
		try
		{
			badgeID = null;			
			scanID = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Async Task which pre-fetches the first question and displays it on screen.
	 */
	private class InitialisationTask extends AsyncTask<Void, Void, QuestionnaireItem[]>
	{
		@Override
		protected QuestionnaireItem[] doInBackground(Void... params) 
		{
			QuestionnaireItem[] initialItems = null;
			
			try
			{
				Thread.sleep(600);

				// An empty questionnaire makes this throw, so null is returned and onPostExecute
				// sends nothing to the page.
				List<QuestionnaireItem> initialQuestions = QnAManager.InitiallyFetchedQuestionnaire.subList(0, 1);
				
				initialItems = initialQuestions.toArray(new QuestionnaireItem[0]);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return initialItems;
		}
		
		@Override
		protected void onPostExecute(QuestionnaireItem[] items)
		{
			try
			{
				if(items != null)
				{
					// This time becomes the answer set's started time at submission.
					QnAManager.startedDate = new Date();
					
					String jString = GsonUtils.createGson().toJson(items);
					// Arguments are the title, the first-item array, the total item count,
					// scanActionMode and showQuestionNumber. showQuestionNumber is read again from
					// preferences, not from the field. The title sits inside single quotes, so it
					// is escaped first.
					sendJavascript("handleJSON('" + StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeXml(QnAManager.getCurrentQuestionnaire().getTitle())) + "'," + jString + "," + String.valueOf(QnAManager.InitiallyFetchedQuestionnaire.size()) + "," + String.valueOf(PreferenceHelper.getPreferenceIntegerValue(getApplicationContext(), "scanActionMode")) + "," + String.valueOf(PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "showQuestionNumber")) + ");");
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				super.onPostExecute(items);
			}
		}
	}
	
	/**
	 * Async Task which adds the QuestionnaireAnswers object to the submission queue. Also queues any answers containing a stored photograph.
	 *
	 */
	private class QuestionnaireSubmitter extends AsyncTask<QuestionnaireAnswer[], Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			// The progress dialog is created through onCreateDialog. removeDialog afterwards makes
			// it be rebuilt on each submission.
			showDialog(WS_SUBMIT_PROGRESS_DIALOG_ID);
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(QuestionnaireAnswer[]... params) 
		{
			boolean success = false;
			
			try
			{
				// A null or empty answers array skips all queueing and database writes, yet still
				// returns true. The user then sees "Survey submitted." and the page closes.
				if(params[0] != null && params[0].length > 0)
				{
					Date completionDate = new Date();

					//Create the questionnaire answers object.
					QuestionnaireAnswers qAnswers = new QuestionnaireAnswers();
					qAnswers.setID(CommonHelper.currentAnswerSet.getAnswerSetID());
					qAnswers.setQuestionnaireID(QnAManager.getCurrentQuestionnaire().getID());
					qAnswers.setBCardChip(CommonHelper.currentAnswerSet.getBCardChip());
					qAnswers.setEventID(CommonHelper.getSelectedEvent().getEventID());
					if(scanID != null)
						qAnswers.setScanID(scanID.toString());
					qAnswers.setStartedTime(QnAManager.startedDate);
					qAnswers.setEndedTime(completionDate);
					qAnswers.setAnswers(params[0]);
					qAnswers.setSkippedQuestions(null);
					qAnswers.setActivationCode(CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());
					
					
					String json = GsonUtils.createGson().toJson(qAnswers);
					
					QueueItem item = new QueueItem(CommonHelper.CompanyID, json, 50, new Date(), null, MyFairQueueManager.QUESTIONNAIRE_ANSWERS_TYPE, false);

					// When the queue cannot be started, the exception below returns false. The
					// answer set is then not marked as sent, and the page stays open so the user
					// can submit again.
					if(isQueueActive())
					{
						if(item == null)
						{
							item = new QueueItem();
        	    			item.setCompanyName(CommonHelper.CompanyID);
        	    			item.setContent(json);
        	    			item.setPriority(50);
        	    			item.setCreateDate(new Date());
        	    			item.setItemType(MyFairQueueManager.QUESTIONNAIRE_ANSWERS_TYPE);
        	    			item.setProcessed(false);
						}
						
						CommonHelper.queueManager.addToQueue(item);
					}
					else
					{
						throw new Exception("Problem with re-instantiating queue during final submission.");
					}
					
					
					//Upload photograph answers if they exist.
					for(QuestionnaireAnswer qAnswer : qAnswers.getAnswers())
					{	
						if(!(qAnswer instanceof Answer))
						{
							continue;
						}
						
						try
						{
							if(((Answer)qAnswer).getPhotoFileNames() != null && ((Answer)qAnswer).getPhotoFileNames().size() > 0)
							{
								
								for(String fileName : ((Answer)qAnswer).getPhotoFileNames())
								{
									//The photo's capture time is encoded between the underscore and the extension of its file name.
									long dateEpoch = Long.parseLong((String)fileName.subSequence(fileName.indexOf("_")+1, fileName.indexOf(".")));
									PhotoAnswer photoItem = new PhotoAnswer(CommonHelper.currentAnswerSet.getAnswerSetID(), ((Answer)qAnswer).getQuestionID(), new Date(dateEpoch), fileName);
									photoItem.setActivationCode(CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());
									
									String pJSON = GsonUtils.createGson().toJson(photoItem);
									// Photo items are queued after the questionnaire item, with
									// priority 49 against its 50.
									QueueItem phItem = new QueueItem(CommonHelper.CompanyID, pJSON, 49, new Date(), null, MyFairQueueManager.PHOTO_ANSWER_TYPE, false);

									CommonHelper.queueManager.addToQueue(phItem);
								}
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
					
					//Mark the answer set as completed in the database.
					CommonHelper.currentAnswerSet.setHasBeenSent(true);
					CommonHelper.currentAnswerSet.setIsCompleted(true);
					CommonHelper.currentAnswerSet.setDateSubmitted(new Date());
					CommonHelper.getDBManager(getApplicationContext()).getAnswerSetDao().update(CommonHelper.currentAnswerSet);

					//Submit the questionnaire to database for backup purposes.
					for(QuestionnaireAnswer ans : params[0])
					{
						submitAnswersToDatabase(ans);
					}
				}
				
				success = true;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				success = false;
			}
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			removeDialog(WS_SUBMIT_PROGRESS_DIALOG_ID);
			
			//If the result is positive, display a message informing the user that the survey has been submitted and finish the activity.
			if(result)
			{
				Toast.makeText(getApplicationContext(), "Survey submitted.", Toast.LENGTH_LONG).show();
				finish();
			}
			else
			{
				Toast.makeText(getApplicationContext(), getString(R.string.SUBMIT_ANSWERS_ERROR_MSG), Toast.LENGTH_LONG).show();
			}
		}
	}
}
